/*
 * Drives low and high battery alerts from broadcasts. Boot, power and settings broadcasts reset
 * the dismissal flags, refresh a status notification and start a check. Each BAT_LOW or BAT_HIGH
 * check reads the current level, plays a tone and posts a notification when its threshold is
 * crossed, then re-arms itself through AlarmManager. Tapping an alert sends a dismiss broadcast
 * that stops rechecks until the next reset. The static preferences and notification manager are
 * set at the start of onReceive, so the static helpers that use them rely on onReceive having run
 * first in the process.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Calendar;

public class BatLevelReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive call; scheduleAlarm and updateBatteryNotification read it without
	 * checking for null.
	 */
	static NotificationManager mNotificationManager;
	static SharedPreferences prefs;
	static boolean lowAlertEnabled;
	static boolean highAlertEnabled;
	/**
	 * When true, the low check neither alerts nor re-arms its alarm. It is cleared by the reset
	 * broadcasts, or when a check sees the level above the low threshold.
	 */
	static boolean lowDismissed;
	/**
	 * Same role for the high check. It is cleared by the reset broadcasts, or inside a check only
	 * when the level is at or below the low threshold, since that reset sits in the else branch of
	 * the low one.
	 */
	static boolean highDismissed;
	
	/**
	 * Shows the threshold summary as notification 5 when at least one alert is enabled and
	 * b_showOnSB is true, otherwise cancels it. With neither alert enabled the text stays empty
	 * and the icon 0, but then the cancel branch runs. The defaults are 25 and 85 percent, so with
	 * both enabled the text reads Low: 25% / High: 85%.
	 */
	static void updateBatteryNotification(Context con){
		boolean lo=prefs.getBoolean("b_enabledLo", false);
		boolean hi=prefs.getBoolean("b_enabledHi", false);
		int lolev=prefs.getInt("levelLo", 25);
		int hilev=prefs.getInt("levelHi", 85);
		String statusText=""; int icon=0;
		if(lo&&hi) {
			statusText="Low: "+lolev+"% / High: "+hilev+"%";
			icon=R.drawable.notif_inf_lo_hi;
		}else if(lo) {
			statusText="Low: "+lolev+"% / High: --";
			icon=R.drawable.notif_inf_lo;
		}else if(hi) {
			statusText="Low: -- / High: "+hilev+"%";
			icon=R.drawable.notif_inf_hi;
		}
		// Tapping the summary opens the options screen through this implicit activity action.
		PendingIntent optionsPending =  PendingIntent.getActivity(con, 0, new Intent("android.intent.action_plus.BATLEVELOPTIONS"), PendingIntent.FLAG_UPDATE_CURRENT);
		if((lo||hi)&&prefs.getBoolean("b_showOnSB", true)) {
    		
    		NotificationCompat.Builder builder= new NotificationCompat.Builder(con);
	        builder.setSmallIcon(icon);
	        Resources res=con.getResources();
	        Bitmap bpic= BitmapFactory.decodeResource(res, R.mipmap.ic_batnotif_s);
	        builder.setLargeIcon(bpic);
	        builder.setContentTitle("Battery Level Notifier");
	        builder.setContentText(statusText);
	        builder.setContentIntent(optionsPending);
	        mNotificationManager.notify(5,builder.build());
    		
        }else mNotificationManager.cancel(5);
	}
	// soundChoice: 0 follows the saved preference, 1 plays the built-in sound, 2 the custom tone
	public void playTone(Context context,int alertType,int soundChoice){
		// alertType 1 picks the low sound keys and raw bat_lo, 2 the high ones. Playback uses the
		// alarm stream, so it follows alarm volume.
		MediaPlayer player;
		player=new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
        Resources r=context.getResources();
        boolean useDefaultResource=false;
        Uri toneUri=null;
        if(alertType==2) {
            switch (soundChoice){
            case 0:
                // With the default-sound flag cleared, the stored tone string is parsed as the
                // source; otherwise the bundled resource is used.
                if(!prefs.getBoolean("b_defSndHi", true))
        		toneUri=Uri.parse(prefs.getString("toneHi", ""));
                else useDefaultResource=true;
                break;
            case 1:
                useDefaultResource=true;
                break;
            case 2:
                toneUri=Uri.parse(prefs.getString("toneHi", ""));
            }
        }else if(alertType==1) {
        	switch (soundChoice){
            case 0:
            	if(!prefs.getBoolean("b_defSndLo", true))
            		toneUri=Uri.parse(prefs.getString("toneLo", ""));
            	else useDefaultResource=true;
                break;
            case 1:
                useDefaultResource=true;
                break;
            case 2:
            	toneUri=Uri.parse(prefs.getString("toneLo", ""));
    		}
        }
		
		if(useDefaultResource) {
			AssetFileDescriptor afd;
			// Any alertType other than 1 falls to the high sound here.
			if(alertType==1) afd=r.openRawResourceFd(R.raw.bat_lo);
			else afd=r.openRawResourceFd(R.raw.bat_hi);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor is closed once the data source is set; prepare runs after that.
				afd.close();
				player.prepare();	
			} catch (IOException e) {e.printStackTrace(); player.release(); return;}
		}
		else try {
			// On an IOException from a custom tone the player is released and nothing plays; there
			// is no fallback to the bundled sound.
			player.setDataSource(context,toneUri);
			player.prepare();
    	}catch(IOException e){e.printStackTrace(); player.release(); return;}
		player.start();
		// The completion listener frees the player after one play, so each call creates and owns
		// its own player.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){@Override
			public void onCompletion(MediaPlayer mp) {mp.release();}});
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Refreshes the shared statics on each broadcast before any helper uses them.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = context.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
		
		if(intent.getAction()==null) return;
		
		// Reset path: boot, power changes and the UPDATE_BAT_LEVEL_NOTIFIER broadcast.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)||
				intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)||
				intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)||
				intent.getAction().equals("UPDATE_BAT_LEVEL_NOTIFIER")){	
			
			// Cancels both pending checks first so the branch below starts from a clean schedule.
			scheduleAlarm(context,0);
			lowDismissed=false;
			highDismissed=false;
			updateBatteryNotification(context);
			lowAlertEnabled = prefs.getBoolean("b_enabledLo", false);
			highAlertEnabled = prefs.getBoolean("b_enabledHi", false);
			// Runs the matching check at once by calling onReceive directly. Unplugged with low
			// enabled goes to BAT_LOW, plugged with high enabled to BAT_HIGH. If neither holds, no
			// check is scheduled until the next reset.
			if(lowAlertEnabled&&!isPluggedIn(context)){
				Intent i=new Intent(context, BatLevelReceiver.class);
				i.setAction("BAT_LOW");
				onReceive(context,i);
			}else if(highAlertEnabled&&isPluggedIn(context)){
				Intent i=new Intent(context, BatLevelReceiver.class);
				i.setAction("BAT_HIGH");
				onReceive(context,i);
			}
			
		}else if(intent.getAction().equals("BAT_LOW")||intent.getAction().equals("BAT_HIGH")){
			
			int levLow =prefs.getInt("levelLo", 25);
			int levHi =prefs.getInt("levelHi", 85);
			lowAlertEnabled = prefs.getBoolean("b_enabledLo", false);
			highAlertEnabled = prefs.getBoolean("b_enabledHi", false);
			PendingIntent optionsPending =  PendingIntent.getActivity(context, 0, new Intent("android.intent.action_plus.BATLEVELOPTIONS"), PendingIntent.FLAG_UPDATE_CURRENT);
    		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    		// A null receiver returns the sticky battery intent without registering anything.
    		Intent batteryStatus = context.registerReceiver(null, ifilter);
    		int level=-1;
    		if (batteryStatus!=null) {
    			int levelPre = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    			// The level becomes a percentage, e.g. 37 of scale 50 gives 74. Bad extras give 0,
    			// and a missing sticky intent leaves -1, which passes the low test and fails the
    			// high one.
    			if(levelPre >= 0 && scale > 0) level=levelPre*100/scale;
    			else level=0;
    			// With a low threshold of 25, a level of 30 clears lowDismissed. A level of 20 is
    			// not above 25 and, being under 85, clears highDismissed instead.
    			if(level>levLow) lowDismissed=false;
    			else if(level<levHi) highDismissed=false;
    		}
    		
			if(intent.getAction().equals("BAT_LOW")) {
				
				// All four conditions must hold; a plugged-in device never gets a low alert.
				if(!lowDismissed&&lowAlertEnabled&&level<=levLow&&!isPluggedIn(context)){
					
					playTone(context,1,0);
					Intent i = new Intent(context, BatLevelReceiver.class);
		        	i.setAction("DIMSISSLOW");
					// Request code 3 and the DIMSISSLOW action make this the dismiss broadcast
					// sent when the alert is tapped.
					PendingIntent pendingRequested = PendingIntent.getBroadcast(context, 3, i, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Builder builder= new NotificationCompat.Builder(context);
			        builder.setSmallIcon(R.drawable.notif_lo);
			        Resources res=context.getResources();
			        Bitmap bpic= BitmapFactory.decodeResource(res, R.mipmap.ic_batnotif_s);
			        builder.setLargeIcon(bpic);
			        builder.setContentTitle("[LOW] PRESS TO DISMISS");
			        NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
			        bigTextStyle.bigText("Low level ("+levLow+"%) reached!");
			        builder.setStyle(bigTextStyle);
			        builder.setContentIntent(pendingRequested);
			        builder.setAutoCancel(true);
			        builder.addAction(R.drawable.options, "Options",optionsPending);
			        // Uses id 5, so the alert replaces the threshold summary notification.
			        mNotificationManager.notify(5,builder.build());
					
			        
				}
				// Rechecks every 15 minutes until dismissed, even when this check did not alert.
				if(!lowDismissed) scheduleAlarm(context,1);
				
			}else { 
				
				// Mirror of the low check, requiring charging and a level at or above the high
				// threshold; request code 4 targets DIMSISSHIGH.
				if(!highDismissed&&highAlertEnabled&&level>=levHi&&isPluggedIn(context)){
					
					playTone(context,2,0);
					Intent i = new Intent(context, BatLevelReceiver.class);
			        i.setAction("DIMSISSHIGH");
					PendingIntent pendingRequested = PendingIntent.getBroadcast(context, 4, i, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder builder= new NotificationCompat.Builder(context);
			        builder.setSmallIcon(R.drawable.notif_hi);
			        Resources res=context.getResources();
			        Bitmap bpic= BitmapFactory.decodeResource(res, R.mipmap.ic_batnotif_s);
			        builder.setLargeIcon(bpic);
			        builder.setContentTitle("[HIGH] PRESS TO DISMISS");
			        NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
			        bigTextStyle.bigText("High level ("+levHi+"%) reached!");
			        builder.setStyle(bigTextStyle);
			        builder.setContentIntent(pendingRequested);
			        builder.setAutoCancel(true);
			        builder.setPriority(NotificationCompat.PRIORITY_MAX).setWhen(0);
			        builder.addAction(R.drawable.options, "Options",optionsPending);
			        mNotificationManager.notify(5,builder.build());
			        
				}
				// Rechecks every 5 minutes until dismissed.
				if(!highDismissed) scheduleAlarm(context,2);
				
			}
			
		}else if(intent.getAction().equals("DIMSISSLOW")){
			
			// Stops the low rechecks: the flag blocks alerts and re-arming, and scheduleAlarm(0)
			// cancels any pending check.
			lowDismissed=true;
			scheduleAlarm(context,0);
			Toast.makeText(context, "Dismissed until next\nplug/unplug or manual set", Toast.LENGTH_LONG).show();
			
		}else if(intent.getAction().equals("DIMSISSHIGH")){	
			
			highDismissed=true;
			scheduleAlarm(context,0);
			Toast.makeText(context, "Dismissed until next\nplug/unplug or manual set", Toast.LENGTH_LONG).show();
			
		}else if(intent.getAction().equals("TEST_SND_DEF_LO")||
				 intent.getAction().equals("TEST_SND_CUSTOM_LO")){
			
			// Test actions bypass thresholds and flags: DEF plays the bundled sound, CUSTOM the
			// stored tone.
			playTone(context,1,intent.getAction().equals("TEST_SND_DEF_LO")?1:2);
			
		}else if(intent.getAction().equals("TEST_SND_DEF_HI")||
					 intent.getAction().equals("TEST_SND_CUSTOM_HI")){
				
			playTone(context,2,intent.getAction().equals("TEST_SND_DEF_HI")?1:2);
			
		}
		
	}
	
	// which: 0 cancels both checks, 1 schedules the low check in 15 minutes, 2 the high check in 5 minutes
	public static void scheduleAlarm(Context con,int which) {
		
		AlarmManager alarmManager = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(con, BatLevelReceiver.class);
        i.setAction("BAT_LOW");
		// Both PendingIntents use request code 0 but differ by action, so they stay distinct and
		// each cancel or set reaches only its own check.
		PendingIntent pendingRequestedlo = PendingIntent.getBroadcast(con, 
			0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		i = new Intent(con, BatLevelReceiver.class);
		i.setAction("BAT_HIGH");
		PendingIntent pendingRequestedhi = PendingIntent.getBroadcast(con, 
			0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Scheduling one check cancels the other, so at most one of BAT_LOW and BAT_HIGH is
		// pending.
		switch (which) {
		case 0:
			alarmManager.cancel(pendingRequestedhi);
			alarmManager.cancel(pendingRequestedlo);
			mNotificationManager.cancel(1);
			mNotificationManager.cancel(2);
			break;
		case 1:
			alarmManager.cancel(pendingRequestedhi);
			Calendar calendar = Calendar.getInstance();
			// 900000 ms is 15 minutes; setExact is used from KitKat on, plain set before it.
			calendar.setTimeInMillis(System.currentTimeMillis() + 900000L);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) alarmManager.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), pendingRequestedlo);
			else alarmManager.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), pendingRequestedlo);
			break;
			case 2:
				alarmManager.cancel(pendingRequestedlo);
				calendar = Calendar.getInstance();
				// 300000 ms is 5 minutes.
				calendar.setTimeInMillis(System.currentTimeMillis() + 300000L);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) alarmManager.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), pendingRequestedhi);
				else alarmManager.set(AlarmManager.RTC_WAKEUP, 
						calendar.getTimeInMillis(), pendingRequestedhi);
				break;
		}
	}
	/**
	 * Counts AC, USB and, from API 17, wireless as plugged in; any other value, such as the -1
	 * default, means unplugged.
	 */
	public static boolean isPluggedIn(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// Any exception, including one from a null sticky intent, counts as plugged in, so low
		// alerts are held off while high checks can still proceed.
		try {
			int plugged = intent
					.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC
					|| plugged == BatteryManager.BATTERY_PLUGGED_USB;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) isPlugged |= plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
			return isPlugged;
		} catch (Exception e) {e.printStackTrace(); return true;}
	}
}
