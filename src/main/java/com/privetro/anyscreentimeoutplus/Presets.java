/*
 * Lets the user edit four timeout presets, each shown as a minutes label and a seconds label,
 * where a minutes value of 1000 is shown as INF. onCreate splits each PresetStore total into
 * minutes and seconds, wires the buttons and starts a runnable that ticks every 200 ms. onTouch
 * records which button is held, and the runnable then calls adjustPreset in steps of 10, while a
 * single tap goes through onClick in steps of 1. adjustPreset both changes the working fields and
 * redraws the labels of the preset it touched. Only OK writes the edits back, to PresetStore and
 * to the PRESETS shared preferences, and Cancel drops them. Across a recreate the edits are
 * carried in the saved instance state.
 */
package com.privetro.anyscreentimeoutplus;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Presets extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Labels and working values for preset 1. Minutes run from 0 to 1000, where 1000 is shown as
	 * INF, and the buttons move seconds in steps of 5 within 0 to 55; presets 2 to 4 below follow
	 * the same layout.
	 */
	TextView preset1SecView;
	TextView preset1MinView;
	int preset1Minutes;
	int preset1Secs;

	TextView preset2SecView;
	TextView preset2MinView;
	int preset2Minutes;
	int preset2Secs;

	TextView preset3SecView;
	TextView preset3MinView;
	int preset3Minutes;
	int preset3Secs;

	TextView preset4SecView;
	TextView preset4MinView;
	int preset4Minutes;
	int preset4Secs;

	Resources resources;
	/**
	 * Text put in both labels of a preset whose minutes equal 1000.
	 */
	String infinityText = "INF";
	
	/**
	 * Guards the start of repeatRunnable in onCreate.
	 */
	private int started = 0;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * the UI thread, and can touch views directly.
	 */
	private Handler handler = new Handler();
	/**
	 * Id of the button currently under a finger, set by onTouch, or 0 when none is held; a nonzero
	 * value makes adjustPreset use steps of 10.
	 */
	int pressedId = 0;
	/**
	 * Counts 200 ms ticks while a button is held. It is reset on the first tick after release, so
	 * onClick can still see it above 3 when the release click arrives.
	 */
	int holdCount = 0;	
	// Repeats the held button's action every 200 ms once it has been held long enough
	private Runnable repeatRunnable = new Runnable() {
        public void run() {
        	// Reposts itself before anything else, so the loop keeps ticking on every path until
        	// onDestroy removes it.
        	handler.postDelayed(this, 200);
        	if (pressedId > 0) {
        		// The post-increment makes the fourth tick of a hold the first to adjust. Counts
        		// 0, 1 and 2 fail the test and 3 passes, so repeating begins about 600 to 800 ms
        		// after the press.
        		if (holdCount++>2) adjustPreset(pressedId);
        	} else {
        		holdCount = 0;
        	}
        }
    };		
	
	/**
	 * Redraws all eight labels from the working fields, after onCreate loads them and after
	 * onRestoreInstanceState replaces them; a preset at 1000 minutes shows INF in both labels
	 * instead of numbers.
	 */
	public void refreshLabels() {
		preset1MinView.setText(preset1Minutes==1000?infinityText:resources.getString(R.string.strMin, preset1Minutes));
		preset1SecView.setText(preset1Minutes==1000?infinityText:resources.getString(R.string.strSec, preset1Secs));
		preset2MinView.setText(preset2Minutes==1000?infinityText:resources.getString(R.string.strMin, preset2Minutes));
		preset2SecView.setText(preset2Minutes==1000?infinityText:resources.getString(R.string.strSec, preset2Secs));
		preset3MinView.setText(preset3Minutes==1000?infinityText:resources.getString(R.string.strMin, preset3Minutes));
		preset3SecView.setText(preset3Minutes==1000?infinityText:resources.getString(R.string.strSec, preset3Secs));
		preset4MinView.setText(preset4Minutes==1000?infinityText:resources.getString(R.string.strMin, preset4Minutes));
		preset4SecView.setText(preset4Minutes==1000?infinityText:resources.getString(R.string.strSec, preset4Secs));		
	}
	
	@Override
	public void onClick(View view) {
		// Once a hold has repeated at least once, the count is 4 or more, so the click delivered
		// on release is dropped instead of adding one more unit step; only the next tick after
		// release clears holdCount.
		if (holdCount>3) return;
		adjustPreset(view.getId());
	}
	
	/**
	 * Applies one step of the button with this id to the working fields, then redraws the matching
	 * preset's labels; OK saves and closes, Cancel only closes. Called from onClick for taps and
	 * from repeatRunnable while a button is held.
	 */
	public void adjustPreset(int id) {
		int step = 1;
		// onTouch clears pressedId on ACTION_UP before the button handles that event and fires its
		// click, so taps step by 1 and only repeat ticks step by 10.
		if (pressedId>0) step = 10;
		
	    switch (id) {
	    
	        case R.id.bnPOK:
	        	// Rebuilds totals in seconds; a preset at INF becomes 1000*60 = 60000, since its
	        	// seconds are zeroed whenever its minutes reach 1000.
	        	PresetStore.preset1Seconds = preset1Minutes*60 + preset1Secs;
				PresetStore.preset2Seconds = preset2Minutes*60 + preset2Secs;
				PresetStore.preset3Seconds = preset3Minutes*60 + preset3Secs;
				PresetStore.preset4Seconds = preset4Minutes*60 + preset4Secs;
				
	        	// Stores the same totals under P1 to P4 in the private PRESETS file; commit writes
	        	// synchronously before finish closes the screen.
	        	SharedPreferences settings = getSharedPreferences("PRESETS", AppCompatActivity.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = settings.edit();
	    	    editor.putInt("P1",PresetStore.preset1Seconds);
	    	    editor.putInt("P2",PresetStore.preset2Seconds);
	    	    editor.putInt("P3",PresetStore.preset3Seconds);
	    	    editor.putInt("P4",PresetStore.preset4Seconds);
	    	    editor.commit();
	    	    finish();
	    	    break;
	        // Leaves PresetStore and the stored preferences as they were, discarding the edits.
	        case R.id.bnPCancel:
	        	finish();
	        	break;
	        case R.id.bnP1MinUP:
	        	// Snaps down to a multiple of 10 before adding, so held steps land on tens: 23
	        	// becomes 20, then 30.
	        	if (step==10) preset1Minutes = preset1Minutes-preset1Minutes%10;
	        	preset1Minutes += step;
	        	// Past 1000 the value wraps to 0, so a tap from 999 gives INF and the next tap
	        	// gives 0; a held step from 1000 gives 1010 and also wraps to 0.
	        	if (preset1Minutes > 1000) preset1Minutes = 0;
	        	break;
	        case R.id.bnP1MinDN:
	        	// Rounds up to the next multiple of 10 first, so a held step from 23 goes to 30
	        	// and then 20, landing on tens; values already on tens stay as they are.
	        	if (step==10 && preset1Minutes%10>0) preset1Minutes = preset1Minutes + (10 - preset1Minutes%10);
	        	preset1Minutes -= step;
	        	// Below 0 the value wraps to 1000, so stepping down from 0 gives INF.
	        	if (preset1Minutes < 0) preset1Minutes = 1000;
	        	break;
	        case R.id.bnP1SecUP:
	        	// Changing seconds from INF restarts minutes at 0, so pressing up at INF gives 0
	        	// min 5 s.
	        	if (preset1Minutes == 1000) preset1Minutes = 0;
	        	preset1Secs += 5;
	        	// Seconds move by 5 whether tapped or held, and wrap within 0 to 55.
	        	if (preset1Secs > 55) preset1Secs = 0;
	        	break;
	        case R.id.bnP1SecDN:
	        	// Stepping seconds down from INF moves to 999 minutes; the seconds were zeroed at
	        	// INF, so 0 - 5 wraps to 55, giving 999 min 55 s.
	        	if (preset1Minutes == 1000) preset1Minutes = 999;
	        	preset1Secs -= 5;
	        	if (preset1Secs < 0) preset1Secs = 55;
	        	break;
	        case R.id.bnP2MinUP:
	        	if (step==10) preset2Minutes = preset2Minutes-preset2Minutes%10;
	        	preset2Minutes += step;
	        	if (preset2Minutes > 1000) preset2Minutes = 0;
	        	break;
	        case R.id.bnP2MinDN:
	        	if (step==10 && preset2Minutes%10>0) preset2Minutes = preset2Minutes + (10 - preset2Minutes%10);
	        	preset2Minutes -= step;
	        	if (preset2Minutes < 0) preset2Minutes = 1000;
	        	break;
	        case R.id.bnP2SecUP:
	        	if (preset2Minutes == 1000) preset2Minutes = 0;
	        	preset2Secs += 5;
	        	if (preset2Secs > 55) preset2Secs = 0;
	        	break;
	        case R.id.bnP2SecDN:
	        	if (preset2Minutes == 1000) preset2Minutes = 999;
	        	preset2Secs -= 5;
	        	if (preset2Secs < 0) preset2Secs = 55;
	        	break;
	        case R.id.bnP3MinUP:
	        	if (step==10) preset3Minutes = preset3Minutes-preset3Minutes%10;
	        	preset3Minutes += step;
	        	if (preset3Minutes > 1000) preset3Minutes = 0;
	        	break;
	        case R.id.bnP3MinDN:
	        	if (step==10 && preset3Minutes%10>0) preset3Minutes = preset3Minutes + (10 - preset3Minutes%10);
	        	preset3Minutes -= step;
	        	if (preset3Minutes < 0) preset3Minutes = 1000;
	        	break;
	        case R.id.bnP3SecUP:
	        	if (preset3Minutes == 1000) preset3Minutes = 0;
	        	preset3Secs += 5;
	        	if (preset3Secs > 55) preset3Secs = 0;
	        	break;
	        case R.id.bnP3SecDN:
	        	if (preset3Minutes == 1000) preset3Minutes = 999;
	        	preset3Secs -= 5;
	        	if (preset3Secs < 0) preset3Secs = 55;
	        	break;
	        case R.id.bnP4MinUP:
	        	if (step==10) preset4Minutes = preset4Minutes-preset4Minutes%10;
	        	preset4Minutes += step;
	        	if (preset4Minutes > 1000) preset4Minutes = 0;
	        	break;
	        case R.id.bnP4MinDN:
	        	if (step==10 && preset4Minutes%10>0) preset4Minutes = preset4Minutes + (10 - preset4Minutes%10);
	        	preset4Minutes -= step;
	        	if (preset4Minutes < 0) preset4Minutes = 1000;
	        	break;
	        case R.id.bnP4SecUP:
	        	if (preset4Minutes == 1000) preset4Minutes = 0;
	        	preset4Secs += 5;
	        	if (preset4Secs > 55) preset4Secs = 0;
	        	break;
	        case R.id.bnP4SecDN:	        	
	        	if (preset4Minutes == 1000) preset4Minutes = 999;
	        	preset4Secs -= 5;
	        	if (preset4Secs < 0) preset4Secs = 55;
	        	break;
	        default:
	            break;
	    }
	    
	    // A second pass redraws only the preset the button belongs to; OK and Cancel fall through
	    // to default.
	    switch (id) {
	    
	        case R.id.bnP1MinUP:
	        case R.id.bnP1MinDN:
	        case R.id.bnP1SecUP:
	        case R.id.bnP1SecDN:
	        	// Zeroing the seconds keeps INF a single value, saved as 60000 seconds, and lets
	        	// later second steps start from 0.
	        	if (preset1Minutes == 1000) {
	        		preset1MinView.setText(infinityText);
	    	    	preset1SecView.setText(infinityText);
	    	    	preset1Secs = 0;
	        	} else {
	        		preset1MinView.setText(resources.getString(R.string.strMin, preset1Minutes));
	    	    	preset1SecView.setText(resources.getString(R.string.strSec, preset1Secs));
	        	}
	    	    break;
	        case R.id.bnP2MinUP:
	        case R.id.bnP2MinDN:
	        case R.id.bnP2SecUP:
	        case R.id.bnP2SecDN:
	        	if (preset2Minutes == 1000) {
	        		preset2MinView.setText(infinityText);
			    	preset2SecView.setText(infinityText);
			    	preset2Secs = 0;
	        	} else {
	        		preset2MinView.setText(resources.getString(R.string.strMin, preset2Minutes));
			    	preset2SecView.setText(resources.getString(R.string.strSec, preset2Secs));
	        	}
	    	    break;
	        case R.id.bnP3MinUP:
	        case R.id.bnP3MinDN:
	        case R.id.bnP3SecUP:
	        case R.id.bnP3SecDN:
	        	if (preset3Minutes == 1000) {
	        		preset3MinView.setText(infinityText);
			    	preset3SecView.setText(infinityText);
			    	preset3Secs = 0;
	        	} else {
	        		preset3MinView.setText(resources.getString(R.string.strMin, preset3Minutes));
			    	preset3SecView.setText(resources.getString(R.string.strSec, preset3Secs));
	        	}
	    	    break;
	        case R.id.bnP4MinUP:
	        case R.id.bnP4MinDN:
	        case R.id.bnP4SecUP:
	        case R.id.bnP4SecDN:
	        	if (preset4Minutes == 1000) {
	        		preset4MinView.setText(infinityText);
			    	preset4SecView.setText(infinityText);
			    	preset4Secs = 0;
	        	} else {
	        		preset4MinView.setText(resources.getString(R.string.strMin, preset4Minutes));
			    	preset4SecView.setText(resources.getString(R.string.strSec, preset4Secs));
	        	}
			    break;
	        default:
	            break;
	    } 
	    
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presets);
		// Splits the stored totals into working fields: 90 seconds gives 1 min 30 s, and 60000
		// gives 1000 minutes, shown as INF.
		preset1Minutes = PresetStore.preset1Seconds/60;
		preset1Secs = PresetStore.preset1Seconds%60;
		preset2Minutes = PresetStore.preset2Seconds/60;
		preset2Secs = PresetStore.preset2Seconds%60;
		preset3Minutes = PresetStore.preset3Seconds/60;
		preset3Secs = PresetStore.preset3Seconds%60;
		preset4Minutes = PresetStore.preset4Seconds/60;
		preset4Secs = PresetStore.preset4Seconds%60;
		
		resources = getResources();
		
		preset1MinView = findViewById(R.id.tvP1Min);
		preset1SecView = findViewById(R.id.tvP1Sec);
		preset2MinView = findViewById(R.id.tvP2Min);
		preset2SecView = findViewById(R.id.tvP2Sec);		
		preset3MinView = findViewById(R.id.tvP3Min);
		preset3SecView = findViewById(R.id.tvP3Sec);
		preset4MinView = findViewById(R.id.tvP4Min);
		preset4SecView = findViewById(R.id.tvP4Sec);
		
        // refreshLabels needs the resources and views fetched above, so it runs only after them.
        refreshLabels();
		
        Button bnP1MinUP = findViewById(R.id.bnP1MinUP);
        Button bnP1MinDN = findViewById(R.id.bnP1MinDN);
        Button bnP1SecUP = findViewById(R.id.bnP1SecUP);
        Button bnP1SecDN = findViewById(R.id.bnP1SecDN);
        Button bnP2MinUP = findViewById(R.id.bnP2MinUP);
        Button bnP2MinDN = findViewById(R.id.bnP2MinDN);
        Button bnP2SecUP = findViewById(R.id.bnP2SecUP);
        Button bnP2SecDN = findViewById(R.id.bnP2SecDN);
        Button bnP3MinUP = findViewById(R.id.bnP3MinUP);
        Button bnP3MinDN = findViewById(R.id.bnP3MinDN);
        Button bnP3SecUP = findViewById(R.id.bnP3SecUP);
        Button bnP3SecDN = findViewById(R.id.bnP3SecDN);
        Button bnP4MinUP = findViewById(R.id.bnP4MinUP);
        Button bnP4MinDN = findViewById(R.id.bnP4MinDN);
        Button bnP4SecUP = findViewById(R.id.bnP4SecUP);
        Button bnP4SecDN = findViewById(R.id.bnP4SecDN);
        Button bnPOK = findViewById(R.id.bnPOK);
        Button bnPCancel = findViewById(R.id.bnPCancel);
  
        // Each adjust button gets both listeners: clicks for single taps, and touches to track
        // holds for repeatRunnable.
        bnP1MinUP.setOnClickListener(this);
        bnP1MinUP.setOnTouchListener(this);
        bnP1MinDN.setOnClickListener(this);
        bnP1MinDN.setOnTouchListener(this);
        bnP1SecUP.setOnClickListener(this);
        bnP1SecUP.setOnTouchListener(this);
        bnP1SecDN.setOnClickListener(this);
        bnP1SecDN.setOnTouchListener(this);
        bnP2MinUP.setOnClickListener(this);
        bnP2MinUP.setOnTouchListener(this);
        bnP2MinDN.setOnClickListener(this);
        bnP2MinDN.setOnTouchListener(this);
        bnP2SecUP.setOnClickListener(this);
        bnP2SecUP.setOnTouchListener(this);
        bnP2SecDN.setOnClickListener(this);
        bnP2SecDN.setOnTouchListener(this);
        bnP3MinUP.setOnClickListener(this);
        bnP3MinUP.setOnTouchListener(this);
        bnP3MinDN.setOnClickListener(this);
        bnP3MinDN.setOnTouchListener(this);
        bnP3SecUP.setOnClickListener(this);
        bnP3SecUP.setOnTouchListener(this);
        bnP3SecDN.setOnClickListener(this);
        bnP3SecDN.setOnTouchListener(this);
        bnP4MinUP.setOnClickListener(this);
        bnP4MinUP.setOnTouchListener(this);
        bnP4MinDN.setOnClickListener(this);
        bnP4MinDN.setOnTouchListener(this);
        bnP4SecUP.setOnClickListener(this);
        bnP4SecUP.setOnTouchListener(this);
        bnP4SecDN.setOnClickListener(this);
        bnP4SecDN.setOnTouchListener(this);
        // OK and Cancel get no touch listener, so holding them never repeats.
        bnPOK.setOnClickListener(this);
        bnPCancel.setOnClickListener(this);
        
        // removeCallbacks before posting keeps a single copy of the loop queued; with zero delay
        // the first tick runs as soon as the looper is free.
        if (started==0) {
        	started = 1;
        	handler.removeCallbacks(repeatRunnable);
        	handler.postDelayed(repeatRunnable, 0);	
        }  
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  	  // Runs after onCreate, replacing the values just loaded from PresetStore with the unsaved
  	  // edits kept across the recreate, then redraws.
  	  preset1Minutes = savedInstanceState.getInt("P1m");
  	  preset1Secs = savedInstanceState.getInt("P1s");
	  preset2Minutes = savedInstanceState.getInt("P2m");
	  preset2Secs = savedInstanceState.getInt("P2s");
	  preset3Minutes = savedInstanceState.getInt("P3m");
	  preset3Secs = savedInstanceState.getInt("P3s");
	  preset4Minutes = savedInstanceState.getInt("P4m");
	  preset4Secs = savedInstanceState.getInt("P4s");
	  
	  refreshLabels();
	  
    }	
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Keeps the unconfirmed working values, not the PresetStore totals, so a rotation does not
      // lose edits made before OK.
      savedInstanceState.putInt("P1m", preset1Minutes);
      savedInstanceState.putInt("P1s", preset1Secs);
      savedInstanceState.putInt("P2m", preset2Minutes);
      savedInstanceState.putInt("P2s", preset2Secs);
      savedInstanceState.putInt("P3m", preset3Minutes);
      savedInstanceState.putInt("P3s", preset3Secs);      
      savedInstanceState.putInt("P4m", preset4Minutes);
      savedInstanceState.putInt("P4s", preset4Secs);  
    }	    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting loop, which would otherwise keep running on the handler after
		// the activity is gone.
		handler.removeCallbacks(repeatRunnable);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Any action other than ACTION_UP or ACTION_CANCEL counts as holding the touched button.
		if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
			pressedId = 0;
		} else {
			pressedId = view.getId();
		}
		// Returning false lets the button still handle the event itself, so it shows its pressed
		// state and fires onClick on release.
		return false;
	}
	
}
