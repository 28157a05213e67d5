/*
 * Lets the user choose the system screen-off timeout, screen brightness and related options, and
 * writes them into the system settings. onCreate reads the current system values into
 * timeoutMinutes/secondsPart and the views, then starts refreshRunnable, which updates a clock,
 * free-storage and battery line every 200 ms and drives auto-repeat while a plus/minus button is
 * held. Clicks, held touches and preset taps all go through handleAction, which edits the
 * minutes/seconds pair and redraws it. Brightness and timeout writes first consult
 * canWriteSettings, which checkWriteSettingsPermission refreshes and
 * requestWriteSettingsPermission tries to obtain. saveTimeout writes the timeout, stores the
 * one-touch choice in the "PRESETS" preferences, notifies the widget provider by broadcast and
 * closes the activity; a minutes value of 1000 stands throughout for an infinite timeout, stored
 * as Integer.MAX_VALUE.
 */
package com.privetro.anyscreentimeoutplus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Calendar;

public class AnyScreenTimeoutActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Minutes part of the timeout being edited, 0..999, with 1000 as the sentinel for an infinite
     * timeout that is shown as "INF".
     */
    int timeoutMinutes = 0;
    /**
     * Seconds part of the timeout; the seconds buttons move it in steps of 5 and wrap within
     * 0..55, but a value read from the system setting can be anything from 0 to 59.
     */
    int secondsPart = 0;
    TextView minutesText;
    TextView secondsText;
    TextView brightnessText;
    TextView batteryLowText;
    TextView batteryHighText;
    Button preset1Button;
    Button preset2Button;
    Button preset3Button;
    Button preset4Button;
    Button presetEditButton;
    CheckBox stayOnCheckBox;
    CheckBox autoBrightnessCheckBox;
    CheckBox oneTouchCheckBox;

    /**
     * Static, so it is shared by every instance; onCreate assigns it, and all settings reads and
     * writes in this class go through it.
     */
    static ContentResolver contentResolver;
    Resources resources;
    Window window;
    WindowManager.LayoutParams windowParams;
    int timeoutSeconds;
    /**
     * Either 0 or 3; 3 sets both the AC (1) and USB (2) flags of STAY_ON_WHILE_PLUGGED_IN.
     */
    int stayOnMode;
    int autoBrightnessMode;
    int brightnessPercent;
    SeekBar brightnessSeekBar;
    SharedPreferences prefs;
    /**
     * When false, onCreate locks the activity to portrait; refreshRunnable also auto-repeats held
     * buttons only while this is true.
     */
    boolean allowLandscape = true;
    /**
     * Set to 1 once the refresh loop has been started, so onCreate starts it at most once per
     * instance.
     */
    private int initialized = 0;
    private Handler handler = new Handler();
    float freeSpaceMb = 0.0f;
    int batteryLevelPercent = 0;
    float batteryTemperature = 20.0f;
    int updateTicks = 0;
    /**
     * Id of the view that onTouch last saw pressed, or 0 once it was released; handleAction also
     * reads it to choose a step of 10 instead of 1.
     */
    int touchedViewId = 0;
    /**
     * Number of 200 ms ticks the current button has been held; refreshRunnable resets it to 0
     * whenever no button is held.
     */
    int holdCount = 0;
    boolean canWriteSettings;


    /**
     * Runs on the main thread through handler and reposts itself every 200 ms; only onDestroy's
     * removeCallbacks ends the loop.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            String[] sMonths = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            TextView myText = findViewById(R.id.tvTime);
            String freeSpaceString;
            // Fewer decimals as the number grows, e.g. 57.254 gives "57.25MB", 512.34 gives
            // "512.3MB" and 2048.6 gives "2049MB".
            if (freeSpaceMb < 100.0f) {
                freeSpaceString = String.format("%1$.2fMB", freeSpaceMb);
            }
            else if (freeSpaceMb < 1000.0f) {
                freeSpaceString = String.format("%1$.1fMB", freeSpaceMb);
            }
            else {
                freeSpaceString = String.format("%1$.0fMB", freeSpaceMb);
            }
            myText.setText(resources.getString(R.string.strTime, calendar.get(Calendar.DAY_OF_MONTH), sMonths[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), freeSpaceString, batteryLevelPercent, batteryTemperature));
            // Reposting before the remaining work keeps the cadence even if a later step changes
            // state.
            handler.postDelayed(this, 200L);
            // Auto-repeat while a button is held down
            if (touchedViewId > 0 && allowLandscape) {
                if (holdCount++ > 2) {
                    handleAction(touchedViewId);
                }
            }
            else {
                holdCount = 0;
            }
            updateTicks++;
            // The counter resets on reaching 151, so battery and storage are re-read about every
            // 151 × 200 ms ≈ 30 s.
            if (updateTicks > 150) {
                updateTicks = 0;
                refreshBatteryAndStorage();
            }
        }
    };


    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent without subscribing; level and temperature are read from it, then the free
     * space of the data partition is computed.
     */
    private void refreshBatteryAndStorage() {
        // Battery
        Intent iBatt = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (iBatt != null) {
            int iBatteryLevel = iBatt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int iBatteryScale = iBatt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The extra is in tenths of a degree, e.g. 287 becomes 28.7; a missing extra gives -1,
            // i.e. -0.1.
            batteryTemperature = (float) (iBatt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0);
            // Level is scaled to percent, e.g. level 45 of scale 100 gives 45; a missing level or
            // scale shows 50 instead.
            if (iBatteryLevel >= 0 && iBatteryScale > 0) {
                batteryLevelPercent = (iBatteryLevel * 100) / iBatteryScale;
            }
            else {
                batteryLevelPercent = 50;
            }
        }
        else {
            batteryLevelPercent = 0;
            batteryTemperature = 20.0f;
        }

        // Storage
        File dataDirectory = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDirectory.getPath());
        long iAvailableBlocks;
        long iBlockSize;
        // The long variants exist from API 18 and avoid int overflow of the block counts on large
        // partitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            iAvailableBlocks = statFs.getAvailableBlocksLong();
            iBlockSize = statFs.getBlockSizeLong();
        }
        else {
            iAvailableBlocks = statFs.getAvailableBlocks();
            iBlockSize = statFs.getBlockSize();
        }
        // Bytes to MiB, e.g. 2048 blocks × 4096 bytes = 8388608 bytes = 8.0.
        freeSpaceMb = (float) (iAvailableBlocks * iBlockSize / 1048576.0);
    }


    /**
     * Shared by single clicks (step 1, since onTouch has cleared touchedViewId by then) and by
     * auto-repeat from refreshRunnable (step 10, because the button is still pressed); after the
     * change it redraws the minutes and seconds texts and, for presets with one-touch on, saves at
     * once.
     */
    public void handleAction(int id) {
        int step = 1;
        boolean save = false;
        // Re-read every time because the user may have granted access in the system screen since
        // the last check.
        checkWriteSettingsPermission();
        if (touchedViewId > 0) {
            step = 10;
        }
        switch (id) {
            case R.id.bnMinUP: // <MIN>
                // Held up from 23 minutes: rounded down to 20, then +10 gives 30.
                if (step == 10) {
                    // Round to next lower 10 minutes
                    timeoutMinutes = timeoutMinutes - timeoutMinutes % 10;
                }
                timeoutMinutes += step;
                // 1000 itself is kept as infinity; e.g. 991 → 990 + 10 = 1000 shows "INF", while
                // 1000 + 1 or 1000 + 10 passes 1000 and wraps to 0.
                if (timeoutMinutes > 1000) { // if we've reached infinity going upwards reset to zero
                    timeoutMinutes = 0;
                }
                break;

            case R.id.bnMinDN: // <MIN>
                // Held down from 23: rounded up to 30, then −10 gives 20; from 5: up to 10, then
                // 0.
                if (step == 10) {
                    // Round to next higher 10 minutes
                    if ((timeoutMinutes % 10) > 0) {
                        timeoutMinutes += 10 - (timeoutMinutes % 10);
                    }
                }
                timeoutMinutes -= step;
                // E.g. 0 − 1 or 0 − 10 goes negative and becomes 1000, the infinite timeout.
                if (timeoutMinutes < 0) { // going below zero wraps around to infinity
                    timeoutMinutes = 1000;
                }
                break;

            case R.id.bnSecUP: // <SEC>
                // From infinity, seconds-up only leaves infinity for 0 minutes; secondsPart stays
                // at the 0 that the infinite display forces.
                if (timeoutMinutes == 1000) {
                    timeoutMinutes = 0;
                }
                else {
                    secondsPart += 5;
                }
                if (secondsPart > 55) {
                    secondsPart = 0;
                }
                break;

            case R.id.bnSecDN: // <SEC>
                // From infinity, seconds-down gives 999 minutes and 0 − 5 wraps the seconds to 55,
                // i.e. 999:55.
                if (timeoutMinutes == 1000) {
                    timeoutMinutes = 999;
                }
                secondsPart -= 5;
                if (secondsPart < 0) {
                    secondsPart = 55;
                }
                break;

            case R.id.bnP1:
                // Presets hold total seconds, e.g. 480 gives 8 min 0 s; the default 60000 for
                // preset 4 gives 1000 minutes, i.e. infinity.
                timeoutMinutes = PresetStore.preset1Seconds / 60;
                secondsPart = PresetStore.preset1Seconds % 60;
                save = true;
                break;

            case R.id.bnP2:
                timeoutMinutes = PresetStore.preset2Seconds / 60;
                secondsPart = PresetStore.preset2Seconds % 60;
                save = true;
                break;

            case R.id.bnP3:
                timeoutMinutes = PresetStore.preset3Seconds / 60;
                secondsPart = PresetStore.preset3Seconds % 60;
                save = true;
                break;

            case R.id.bnP4:
                timeoutMinutes = PresetStore.preset4Seconds / 60;
                secondsPart = PresetStore.preset4Seconds % 60;
                save = true;
                break;

            case R.id.bnPEdit:
                // Opens the preset editor through a custom action; onPostResume redraws the preset
                // labels from PresetStore when this activity comes back.
                startActivity(new Intent("android.intent.action_plus.PRESETS"));
                break;

            case R.id.bnOK: // <OK>
                if (canWriteSettings) {
                    // Activate the selected brightness, no matter what it was before
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, (int) (brightnessSeekBar.getProgress() * 2.55 + 0.5));
                    saveTimeout();
                }
                else {
                    requestWriteSettingsPermission();
                }
                break;

            case R.id.bnCancel: // <CANCEL>
                finish();
                break;

            case R.id.cbStayOn:
                // Written to the system only up to API 16; from API 17 the checkbox is hidden in
                // onCreate.
                stayOnMode = (stayOnMode == 0) ? 3 : 0;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    Settings.System.putInt(contentResolver, Settings.System.STAY_ON_WHILE_PLUGGED_IN, stayOnMode);
                }
                break;

            case R.id.cbAutoB:
                if (canWriteSettings) {
                    // 1 is automatic, 0 manual; the slider and its label are usable only in manual
                    // mode.
                    autoBrightnessMode = (autoBrightnessMode == 0) ? 1 : 0;
                    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                            autoBrightnessMode);
                    brightnessSeekBar.setEnabled(autoBrightnessMode == 0);
                    brightnessText.setEnabled(autoBrightnessMode == 0);
                    // On switching back to manual, the slider value is pushed to both the system
                    // setting and this window so the screen matches the slider at once.
                    if (autoBrightnessMode == 0) {
                        // Activate the current brightness
                        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, (int) (brightnessSeekBar.getProgress() * 2.55 + 0.5));
                        windowParams.screenBrightness = brightnessSeekBar.getProgress() / 100.0f;
                        window.setAttributes(windowParams);
                    }
                    break;
                }
                else {
                    requestWriteSettingsPermission();
                    break;
                }

            case R.id.lyBatLevel:
                startActivity(new Intent("android.intent.action_plus.BATLEVELOPTIONS"));
                break;
        }
        // The infinite state forces secondsPart to 0, so a later save broadcasts 1000 × 60 + 0 =
        // 60000 seconds.
        if (timeoutMinutes == 1000) {
            minutesText.setText("INF");
            secondsText.setText("INF");
            secondsPart = 0;
        }
        else {
            minutesText.setText(resources.getString(R.string.strMin, timeoutMinutes));
            secondsText.setText(resources.getString(R.string.strSec, secondsPart));
        }
        // With one-touch checked a preset tap saves immediately, and saveTimeout also closes the
        // activity.
        if (save && oneTouchCheckBox.isChecked()) {
            if (canWriteSettings) {
                saveTimeout();
            }
            else {
                requestWriteSettingsPermission();
            }
        }
    }


    /**
     * Shows the installed version name followed by the about text; if the package lookup fails, a
     * fixed message replaces the version line.
     */
    public void showAbout() {

        String sAbout;
        try {
            sAbout = "Version " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "\n\n" + this.resources.getString(R.string.strAbout);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sAbout = "Cannot load Version!";
        }

        new AlertDialog.Builder(this).setTitle(this.resources.getString(R.string.app_name)).setMessage(sAbout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }


    /**
     * Sets canWriteSettings: from API 23 the special WRITE_SETTINGS access is queried through
     * Settings.System.canWrite, below that the ordinary permission check is used.
     */
    void checkWriteSettingsPermission() {
        // Make sure we have permission to modify the settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
    }


    @Override
    public void onClick(View v) {
        // ACTION_UP clears touchedViewId before the click is delivered, but holdCount is still
        // above 3 after an auto-repeat. This skips the extra single step that the release would
        // otherwise add.
        if (holdCount <= 3) {
            handleAction(v.getId());
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) { // Configuration (orientation) changed
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Order matters here: views and prefs must be assigned before loadSettings, which writes into
     * the views and reads the battery thresholds from prefs.
     */
    @Override
    public void onCreate(Bundle instState) {

        super.onCreate(instState);

        if (!allowLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.main); // get the Layout file form the res folder...

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        window = getWindow();
        windowParams = window.getAttributes();
        resources = getResources();
        contentResolver = getContentResolver();

        // Read the current settings
        minutesText = findViewById(R.id.tvMin);
        secondsText = findViewById(R.id.tvSec);
        brightnessText = findViewById(R.id.tvScreenBrightness);
        brightnessSeekBar = findViewById(R.id.sbBrightness);
        batteryLowText = findViewById(R.id.tvBatLo);
        batteryHighText = findViewById(R.id.tvBatHi);
        stayOnCheckBox = findViewById(R.id.cbStayOn);
        autoBrightnessCheckBox = findViewById(R.id.cbAutoB);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stayOnCheckBox.setVisibility(View.GONE); // we don't need this now
        }
        // Single preference file shared with the menu toggle and saveTimeout.
        prefs = this.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);

        loadSettings();

        // The maximum int marks an infinite timeout, which maps to the 1000-minute sentinel.
        if (Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000) == Integer.MAX_VALUE) {
            timeoutMinutes = 1000;
            secondsPart = 0;
            minutesText.setText("INF");
            secondsText.setText("INF");
        }
        else {
            // Milliseconds to minutes and seconds, e.g. 150000 ms → 150 s → 2 min 30 s.
            timeoutSeconds = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000) / 1000;
            timeoutMinutes = timeoutSeconds / 60;
            secondsPart = timeoutSeconds - (timeoutMinutes * 60);
            minutesText.setText(resources.getString(R.string.strMin, timeoutMinutes));
            secondsText.setText(resources.getString(R.string.strSec, secondsPart));
        }
        oneTouchCheckBox = findViewById(R.id.cbOneTouch);

        Button minUpButton = findViewById(R.id.bnMinUP);
        Button minDownButton = findViewById(R.id.bnMinDN);
        Button secUpButton = findViewById(R.id.bnSecUP);
        Button secDownButton = findViewById(R.id.bnSecDN);
        preset1Button = findViewById(R.id.bnP1);
        preset2Button = findViewById(R.id.bnP2);
        preset3Button = findViewById(R.id.bnP3);
        preset4Button = findViewById(R.id.bnP4);
        presetEditButton = findViewById(R.id.bnPEdit);
        // Labels drawn here use whatever PresetStore holds now; the prefs are copied into
        // PresetStore further down, and onPostResume redraws the labels after that.
        updatePresetLabels();

        Button okButton = findViewById(R.id.bnOK);
        Button cancelButton = findViewById(R.id.bnCancel);
        LinearLayout lyBatLevel = findViewById(R.id.lyBatLevel);

        // Only the four plus/minus buttons get touch listeners, so only they auto-repeat while
        // held; the other views react to clicks alone.
        minUpButton.setOnClickListener(this);
        minUpButton.setOnTouchListener(this);
        minDownButton.setOnClickListener(this);
        minDownButton.setOnTouchListener(this);
        secUpButton.setOnClickListener(this);
        secUpButton.setOnTouchListener(this);
        secDownButton.setOnClickListener(this);
        secDownButton.setOnTouchListener(this);
        preset1Button.setOnClickListener(this);
        preset2Button.setOnClickListener(this);
        preset3Button.setOnClickListener(this);
        preset4Button.setOnClickListener(this);
        presetEditButton.setOnClickListener(this);
        stayOnCheckBox.setOnClickListener(this);
        autoBrightnessCheckBox.setOnClickListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        lyBatLevel.setOnClickListener(this);

        // Defaults in seconds: 3, 5 and 8 minutes, and 60000 s = 1000 minutes, the infinite
        // timeout.
        PresetStore.preset1Seconds = prefs.getInt("P1", 180);
        PresetStore.preset2Seconds = prefs.getInt("P2", 300);
        PresetStore.preset3Seconds = prefs.getInt("P3", 480);
        PresetStore.preset4Seconds = prefs.getInt("P4", 60 * 1000);

        oneTouchCheckBox.setChecked(prefs.getBoolean("OneTouch", true));

        // removeCallbacks avoids a second copy of the loop; the direct refreshBatteryAndStorage
        // call runs before the first tick, because the posted runnable only executes after
        // onCreate returns.
        if (initialized == 0) {
            initialized = 1;
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 0);
            refreshBatteryAndStorage();
        }

        checkWriteSettingsPermission();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // The battery-on-widget item starts checked unless the stored choice says otherwise.
        menu.findItem(R.id.menuBatInf).setChecked(prefs.getBoolean("BatInfoOnWidget", true));
        return true; //If you return false, no menu will be displayed
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 200 ms loop so it does not keep running against a destroyed activity.
        handler.removeCallbacks(refreshRunnable);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuHelp:
                showHelp();
                return true;
            case R.id.menuAbout:
                showAbout();
                return true;
            case R.id.menuBatInf:
                // Menu items do not toggle their check mark by themselves, so it is flipped here
                // and the new state is stored under "BatInfoOnWidget".
                item.setChecked(!item.isChecked());
                prefs = this.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("BatInfoOnWidget", item.isChecked());
                // apply writes asynchronously and exists from API 9; older devices use the
                // synchronous commit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    editor.apply();
                }
                else {
                    editor.commit();
                }
                return true;
            case R.id.menuOtherApps:
                // Any exception is caught so that a device without a store app does not crash
                // here.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Apps Publisher\"")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.menuRateApp:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
                catch (ActivityNotFoundException e) {
                    // When no app handles the store scheme, the same listing is opened as a web
                    // page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return true;
        }
        return false;
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Redraws the preset labels after returning from the preset editor or any other screen.
        updatePresetLabels();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Clamped to 1% so the window brightness never drops to 0.
        if (progress < 1) {
            progress = 1; // at least 1%
        }
        brightnessText.setText(String.format("%d%%", progress));
        // Only previews on this window, e.g. progress 40 gives 0.40; the system setting is written
        // in onStopTrackingTouch.
        windowParams.screenBrightness = progress / 100.0f;
        window.setAttributes(windowParams);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 123 is the request code used by requestWriteSettingsPermission.
            case 123:
                if (grantResults.length > 0) {
                    boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Keys match onSaveInstanceState; this runs after onCreate, so the restored pair replaces
        // the values onCreate read from the system.
        secondsPart = inState.getInt("timeout_s");
        timeoutMinutes = inState.getInt("timeout_m");
        minutesText.setText(resources.getString(R.string.strMin, timeoutMinutes));
        secondsText.setText(resources.getString(R.string.strSec, secondsPart));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads brightness, auto-brightness, stay-on and the battery thresholds, e.g. after
        // returning from a system settings screen.
        loadSettings();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("timeout_s", secondsPart);
        outState.putInt("timeout_m", timeoutMinutes);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The system brightness is written once, when the finger leaves the slider, not on every
        // progress step.
        if (canWriteSettings) {
            // Activate the selected brightness, no matter what it was before
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, (int) (brightnessSeekBar.getProgress() * 2.55 + 0.5));
        }
        else {
            requestWriteSettingsPermission();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any action other than UP or CANCEL, including MOVE, keeps the id set for auto-repeat.
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) { // if touched
            touchedViewId = v.getId();
        }
        else {
            touchedViewId = 0;
        }
        return false;
    }


    /**
     * Shows the hints text in a dialog whose OK button only closes it.
     */
    public void showHelp() {
        new AlertDialog.Builder(this).setTitle("Help").setMessage(resources.getString(R.string.strHints)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }


    /**
     * Loads the system display settings and the stored battery thresholds into the views; called
     * from onCreate and onResume.
     */
    public void loadSettings() {
        // 0..255 to percent with rounding, e.g. 102 / 2.55 + 0.5 = 40.5 → 40; the default 40 gives
        // 16.
        brightnessPercent = (int) (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 40) / 2.55 + 0.5);
        if (brightnessPercent < 1) {
            brightnessPercent = 1;
        }
        brightnessText.setText(String.format("%d%%", brightnessPercent));
        brightnessSeekBar.setProgress(brightnessPercent);
        // Stay-on is read only up to API 16, where its checkbox is visible.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            stayOnMode = Settings.System.getInt(contentResolver, Settings.System.STAY_ON_WHILE_PLUGGED_IN, 0);
            stayOnCheckBox.setChecked(stayOnMode > 0);
        }
        autoBrightnessMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        autoBrightnessCheckBox.setChecked(autoBrightnessMode > 0);
        brightnessSeekBar.setEnabled(autoBrightnessMode == 0);
        brightnessText.setEnabled(autoBrightnessMode == 0);
        // Battery thresholds come from prefs; a disabled threshold shows "--" instead of its
        // percent, e.g. enabled levelLo 25 shows "25%".
        boolean b_enabledLo = this.prefs.getBoolean("b_enabledLo", false);
        boolean b_enabledHi = this.prefs.getBoolean("b_enabledHi", false);
        int levelLo = this.prefs.getInt("levelLo", 25);
        int levelHi = this.prefs.getInt("levelHi", 85);
        this.batteryLowText.setText(b_enabledLo ? String.format("%d%%", levelLo) : "--");
        this.batteryHighText.setText(b_enabledHi ? String.format("%d%%", levelHi) : "--");
    }


    /**
     * Each preset label follows the same rule: 1000 minutes shows "INF", 0 minutes a seconds-only
     * label, 0 seconds a minutes-only label, otherwise both, e.g. 90 s gives 1 min 30 s.
     */
    public void updatePresetLabels() {
        int presetMinutes = PresetStore.preset1Seconds / 60;
        int presetSeconds = PresetStore.preset1Seconds % 60;
        if (presetMinutes == 1000) {
            preset1Button.setText("INF");
        }
        else if (presetMinutes == 0) {
            preset1Button.setText(resources.getString(R.string.strPSec, presetSeconds));
        }
        else if (presetSeconds == 0) {
            preset1Button.setText(resources.getString(R.string.strPMin, presetMinutes));
        }
        else {
            preset1Button.setText(resources.getString(R.string.strPMinSec, presetMinutes, presetSeconds));
        }
        presetMinutes = PresetStore.preset2Seconds / 60;
        presetSeconds = PresetStore.preset2Seconds % 60;
        if (presetMinutes == 1000) {
            preset2Button.setText("INF");
        }
        else if (presetMinutes == 0) {
            preset2Button.setText(resources.getString(R.string.strPSec, presetSeconds));
        }
        else if (presetSeconds == 0) {
            preset2Button.setText(resources.getString(R.string.strPMin, presetMinutes));
        }
        else {
            preset2Button.setText(resources.getString(R.string.strPMinSec, presetMinutes, presetSeconds));
        }
        presetMinutes = PresetStore.preset3Seconds / 60;
        presetSeconds = PresetStore.preset3Seconds % 60;
        if (presetMinutes == 1000) {
            preset3Button.setText("INF");
        }
        else if (presetMinutes == 0) {
            preset3Button.setText(resources.getString(R.string.strPSec, presetSeconds));
        }
        else if (presetSeconds == 0) {
            preset3Button.setText(resources.getString(R.string.strPMin, presetMinutes));
        }
        else {
            preset3Button.setText(resources.getString(R.string.strPMinSec, presetMinutes, presetSeconds));
        }
        presetMinutes = PresetStore.preset4Seconds / 60;
        presetSeconds = PresetStore.preset4Seconds % 60;
        if (presetMinutes == 1000) {
            preset4Button.setText("INF");
        }
        else if (presetMinutes == 0) {
            preset4Button.setText(resources.getString(R.string.strPSec, presetSeconds));
        }
        else if (presetSeconds == 0) {
            preset4Button.setText(resources.getString(R.string.strPMin, presetMinutes));
        }
        else {
            preset4Button.setText(resources.getString(R.string.strPMinSec, presetMinutes, presetSeconds));
        }
    }


    /**
     * From API 23 WRITE_SETTINGS must be granted in a system screen: when a rationale is due only
     * an explanatory dialog appears, otherwise a toast and the app's manage-write-settings page
     * are shown; earlier versions use the runtime permission request.
     */
    void requestWriteSettingsPermission() {
        // Request to modify the settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_SETTINGS)) {
                new AlertDialog.Builder(this).setTitle(resources.getString(R.string.app_name)).setMessage("Please allow this app to modify the system settings. It is useless otherwise.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
            else {
                Toast.makeText(this, "This app needs this permission. Please grant it.", Toast.LENGTH_LONG).show();
                Intent nextScreen = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                nextScreen.setData(Uri.parse("package:" + this.getPackageName()));
                // Request code 123 matches onRequestPermissionsResult; the new grant is picked up
                // by the checkWriteSettingsPermission call at the start of the next handleAction.
                startActivityForResult(nextScreen, 123);
            }
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, 123);
        }
    }


    /**
     * Writes the chosen timeout in milliseconds, e.g. 2 min 30 s gives (120 + 30) × 1000 = 150000;
     * infinity is stored as Integer.MAX_VALUE.
     */
    public void saveTimeout() {
        if (timeoutMinutes == 1000) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        }
        else {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, (timeoutMinutes * 60 + secondsPart) * 1000);
        }
        prefs = getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OneTouch", oneTouchCheckBox.isChecked());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        }
        else {
            editor.commit();
        }
        // Explicit broadcast to the widget provider carrying the total in seconds, 60000 for
        // infinity.
        Intent intent = new Intent(this, MyWidgetProvider.class);
        intent.setAction("customExtras");
        intent.putExtra("REMOTE_CURRVALUE", timeoutMinutes * 60 + secondsPart);
        sendBroadcast(intent);
        // The activity closes after every save, including one-touch preset saves.
        finish();
    }

}
