/*
 * Runs a settings screen for a low and a high battery-level alarm, each with an enable box, a
 * threshold and a default-or-custom sound. onCreate loads every control from the "PRESETS"
 * preferences and registers this activity as the click listener, so each click goes through
 * onClick to handleClick, keyed by view id. The step buttons change only the loLevel/hiLevel
 * fields and their text views. Those values and the checkboxes are written only when OK calls
 * savePreferences, while a picked tone is committed at once in onActivityResult. The test and OK
 * buttons talk to BatLevelReceiver by broadcasting action strings.
 */
package com.privetro.anyscreentimeoutplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BatLevel_Options extends AppCompatActivity implements View.OnClickListener {
	Button loInc5Button, loInc1Button, loDec5Button, loDec1Button;
	Button hiInc5Button, hiInc1Button, hiDec5Button, hiDec1Button;
	Button testLoButton, testHiButton, chooseHiButton, chooseLoButton;
	ImageButton volAlarmButton;
	TextView loLevelView, hiLevelView;
	CheckBox enableHiBox, enableLoBox;
	CheckBox defSndLoBox, defSndHiBox, showOnStatusBarBox;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Working copies of the thresholds: handleClick keeps loLevel in 0..99, hiLevel in 1..100, and
	 * loLevel below hiLevel after every step.
	 */
	int hiLevel, loLevel;

	/**
	 * Each step case first clamps the level it changed, then pushes the other level only when the
	 * step could break the lo < hi order.
	 */
	public void handleClick(int elId) {
		Intent i = new Intent(this, BatLevelReceiver.class);
		switch (elId) {

		case R.id.bnBatLoInc1:
			loLevel++;
			loLevel = clampLoLevel(loLevel);
			loLevelView.setText(String.valueOf(loLevel));
			// Raising lo to or past hi drags hi to lo + 1, e.g. lo 80, hi 82, +5 gives lo 85, hi
			// 86; since lo clamps at 99, hi never passes 100 here.
			if (loLevel >= hiLevel) {
				hiLevel = loLevel + 1;
				hiLevelView.setText(String.valueOf(hiLevel));
			}
			break;
		case R.id.bnBatLoInc5:
			loLevel += 5;
			loLevel = clampLoLevel(loLevel);
			loLevelView.setText(String.valueOf(loLevel));
			if (loLevel >= hiLevel) {
				hiLevel = loLevel + 1;
				hiLevelView.setText(String.valueOf(hiLevel));
			}
			break;
		// Lowering lo cannot reach hi, so hi is left alone.
		case R.id.bnBatLoDec1:
			loLevel--;
			loLevel = clampLoLevel(loLevel);
			loLevelView.setText(String.valueOf(loLevel));
			break;
		case R.id.bnBatLoDec5:
			loLevel -= 5;
			loLevel = clampLoLevel(loLevel);
			loLevelView.setText(String.valueOf(loLevel));
			break;

		// Raising hi keeps it above lo, so lo is left alone.
		case R.id.bnBatHiInc1:
			hiLevel++;
			hiLevel = clampHiLevel(hiLevel);
			hiLevelView.setText(String.valueOf(hiLevel));
			break;
		case R.id.bnBatHiInc5:
			hiLevel += 5;
			hiLevel = clampHiLevel(hiLevel);
			hiLevelView.setText(String.valueOf(hiLevel));
			break;
		case R.id.bnBatHiDec1:
			hiLevel--;
			hiLevel = clampHiLevel(hiLevel);
			hiLevelView.setText(String.valueOf(hiLevel));
			// Mirrors the lo case downward, e.g. hi 3, lo 2, -5 clamps hi to 1 and sets lo to 0.
			if (hiLevel <= loLevel) {
				loLevel = hiLevel - 1;
				loLevelView.setText(String.valueOf(loLevel));
			}
			break;
		case R.id.bnBatHiDec5:
			hiLevel -= 5;
			hiLevel = clampHiLevel(hiLevel);
			hiLevelView.setText(String.valueOf(hiLevel));
			if (hiLevel <= loLevel) {
				loLevel = hiLevel - 1;
				loLevelView.setText(String.valueOf(loLevel));
			}
			break;

		case R.id.bnTestSndLo:
			// Picks the test action from the checkbox as it is now on screen, not from the saved
			// preference.
			i.setAction(defSndLoBox.isChecked() ? "TEST_SND_DEF_LO"
			: "TEST_SND_CUSTOM_LO");
			sendBroadcast(i);
			break;

		case R.id.bnTestSndHi:
			i.setAction(defSndHiBox.isChecked() ? "TEST_SND_DEF_HI"
			: "TEST_SND_CUSTOM_HI");
			sendBroadcast(i);
			break;

		// The same enable rule is applied at startup at the end of onCreate.
		case R.id.cbDefSndHi:
			chooseHiButton.setEnabled(!defSndHiBox.isChecked());
			break;

		case R.id.cbDefSndLo:
			chooseLoButton.setEnabled(!defSndLoBox.isChecked());
			break;

		case R.id.bnChooseSndHi: {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
					"Select Tone");
			// Preselects the saved tone in the picker; with no saved tone the URI is parsed from
			// an empty string.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(prefs.getString("toneHi", "")));
			// Request codes 502 (high) and 501 (low) tell onActivityResult which preference key to
			// write.
			startActivityForResult(intent, 502);
		}
		break;

		case R.id.bnChooseSndLo: {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
					"Select Tone");
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(prefs.getString("toneLo", "")));
			startActivityForResult(intent, 501);
		}
		break;

		case R.id.bnVolAlarm:
			AudioManager am;
			am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_ALARM,
					AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			break;

		// Sends the update action, then commits levels and checkboxes, then closes.
		case R.id.bnBatLevelOk:
			i.setAction("UPDATE_BAT_LEVEL_NOTIFIER");
			sendBroadcast(i);
			savePreferences();
			finish();
			break;

		case R.id.bnBatLevelCancel:
			finish();
			break;

		}
	}

	/**
	 * Writes all seven values through the shared editor and commits synchronously; the tone keys
	 * are absent because onActivityResult commits them itself.
	 */
	public void savePreferences() {
		prefsEditor.putBoolean("b_showOnSB", showOnStatusBarBox.isChecked());
		prefsEditor.putBoolean("b_enabledLo", enableLoBox.isChecked());
		prefsEditor.putBoolean("b_enabledHi", enableHiBox.isChecked());
		prefsEditor.putBoolean("b_defSndLo", defSndLoBox.isChecked());
		prefsEditor.putBoolean("b_defSndHi", defSndHiBox.isChecked());
		prefsEditor.putInt("levelLo", loLevel);
		prefsEditor.putInt("levelHi", hiLevel);
		prefsEditor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the stored tone unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 501 || requestCode == 502) {
				Uri uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// Choosing no tone in the picker gives a null URI, which is stored as a null
				// string.
				String toneStr = null;
				if (uri != null) {
					toneStr = uri.toString();
				}
				if (requestCode == 501)
					prefsEditor.putString("toneLo", toneStr);
				else
					prefsEditor.putString("toneHi", toneStr);
				// Committed immediately, so a picked tone stays saved even if Cancel is pressed
				// afterwards.
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onClick(View v) {
		handleClick(v.getId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.batlevel_options);

		Button okButton = findViewById(R.id.bnBatLevelOk);
		Button cancelButton = findViewById(R.id.bnBatLevelCancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Same preferences file that MyWidgetProvider reads its presets from.
		prefs = getSharedPreferences("PRESETS", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		showOnStatusBarBox = findViewById(R.id.cbShowOnStatusBar);
		showOnStatusBarBox.setChecked(prefs.getBoolean("b_showOnSB", true));

		enableLoBox = findViewById(R.id.cbEnableLo);
		enableLoBox.setChecked(prefs.getBoolean("b_enabledLo", false));

		enableHiBox = findViewById(R.id.cbEnableHi);
		enableHiBox.setChecked(prefs.getBoolean("b_enabledHi", false));

		defSndLoBox = findViewById(R.id.cbDefSndLo);
		defSndLoBox.setChecked(prefs.getBoolean("b_defSndLo", true));

		defSndHiBox = findViewById(R.id.cbDefSndHi);
		defSndHiBox.setChecked(prefs.getBoolean("b_defSndHi", true));

		// Defaults of 25 and 85 apply when nothing has been saved yet.
		loLevel = prefs.getInt("levelLo", 25);
		hiLevel = prefs.getInt("levelHi", 85);

		loLevelView = findViewById(R.id.tvBatLo);
		loLevelView.setText(String.valueOf(loLevel));

		hiLevelView = findViewById(R.id.tvBatHi);
		hiLevelView.setText(String.valueOf(hiLevel));

		loInc5Button = findViewById(R.id.bnBatLoInc5);
		loInc1Button = findViewById(R.id.bnBatLoInc1);
		loDec5Button = findViewById(R.id.bnBatLoDec5);
		loDec1Button = findViewById(R.id.bnBatLoDec1);

		hiInc5Button = findViewById(R.id.bnBatHiInc5);
		hiInc1Button = findViewById(R.id.bnBatHiInc1);
		hiDec5Button = findViewById(R.id.bnBatHiDec5);
		hiDec1Button = findViewById(R.id.bnBatHiDec1);

		testLoButton = findViewById(R.id.bnTestSndLo);
		testHiButton = findViewById(R.id.bnTestSndHi);

		chooseHiButton = findViewById(R.id.bnChooseSndHi);
		chooseLoButton = findViewById(R.id.bnChooseSndLo);
		volAlarmButton = findViewById(R.id.bnVolAlarm);

		loInc5Button.setOnClickListener(this);
		loInc1Button.setOnClickListener(this);
		loDec5Button.setOnClickListener(this);
		loDec1Button.setOnClickListener(this);

		hiInc5Button.setOnClickListener(this);
		hiInc1Button.setOnClickListener(this);
		hiDec5Button.setOnClickListener(this);
		hiDec1Button.setOnClickListener(this);

		testLoButton.setOnClickListener(this);
		testHiButton.setOnClickListener(this);

		chooseHiButton.setOnClickListener(this);
		chooseLoButton.setOnClickListener(this);
		volAlarmButton.setOnClickListener(this);

		// The sound checkboxes also route clicks to handleClick, where they toggle their picker
		// button.
		defSndHiBox.setOnClickListener(this);
		defSndLoBox.setOnClickListener(this);
		chooseLoButton.setEnabled(!defSndLoBox.isChecked());
		chooseHiButton.setEnabled(!defSndHiBox.isChecked());
	}

	/**
	 * The lower bound of 1 always leaves room for loLevel = hiLevel - 1 to be at least 0.
	 */
	int clampHiLevel(int theHiLevel) {
		if (theHiLevel < 1)
			theHiLevel = 1;
		else if (theHiLevel > 100)
			theHiLevel = 100;
		return theHiLevel;
	}

	/**
	 * The upper bound of 99 always leaves room for hiLevel = loLevel + 1 to be at most 100.
	 */
	int clampLoLevel(int theLoLevel) {
		if (theLoLevel < 0)
			theLoLevel = 0;
		else if (theLoLevel > 99)
			theLoLevel = 99;
		return theLoLevel;
	}
}
