/*
 * Drives a home-screen widget that shows the screen-off timeout, lights an LED for each of four
 * stored presets equal to it, and applies a preset when its button is tapped. It can also show
 * battery percent and temperature. Shared state sits in static fields, and updateState rebuilds it
 * and a fresh RemoteViews at the start of onUpdate and of each custom broadcast in onReceive.
 * showTimeout and updateBatteryInfo then fill those views, and the result is pushed to every
 * instance. Presets are kept in seconds and system settings in milliseconds. While battery info is
 * on, a repeating alarm sends "UPDT_BATBINF" back here once a minute.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Replaced on every updateState call, so showTimeout and updateBatteryInfo must run after it
     * for their text to be pushed.
     */
    static RemoteViews remoteViews;
    static AlarmManager alarmManager;
    static ContentResolver contentResolver;
    static Resources resources;

    static Intent settingsIntent;
    /**
     * Presets are in seconds; 60000 s is 1000 minutes, which showTimeout prints as INF and
     * applyPreset turns into Integer.MAX_VALUE.
     */
    static int preset1, preset2, preset3, preset4;
    /**
     * -1 means the battery has not been read in this process yet, which makes updateState read it
     * once.
     */
    static int batPercent = -1;
    static boolean batInfoOnWidget;
    /**
     * Degrees Celsius after dividing the system's tenths by ten.
     */
    float batTemperature = 20.0f;

    /**
     * Loads presets and the battery flag, then wires the four preset buttons to broadcasts
     * WP1..WP4 back to this provider and the value button to the settings activity.
     */
    void updateState(Context context) {
        contentResolver = context.getContentResolver();
        resources = context.getResources();
        final SharedPreferences prefs = context.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
        preset1 = prefs.getInt("P1", 180);
        preset2 = prefs.getInt("P2", 300);
        preset3 = prefs.getInt("P3", 480);
        preset4 = prefs.getInt("P4", 60000);
        batInfoOnWidget = prefs.getBoolean("BatInfoOnWidget", true);

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.WP_1,
                makePendingIntent(context, "WP1"));
        remoteViews.setOnClickPendingIntent(R.id.WP_2,
                makePendingIntent(context, "WP2"));
        remoteViews.setOnClickPendingIntent(R.id.WP_3,
                makePendingIntent(context, "WP3"));
        remoteViews.setOnClickPendingIntent(R.id.WP_4,
                makePendingIntent(context, "WP4"));
        settingsIntent = new Intent(context, AnyScreenTimeoutActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                settingsIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.bn_currValue, pendingIntent);

        if (batPercent == -1)
            updateBatteryInfo(context);
    }

    void updateBatteryInfo(Context context) {

        if (batInfoOnWidget) {
            // Registering a null receiver just returns the last sticky battery broadcast, or null
            // if there is none.
            Intent batteryIntent = context
                    .getApplicationContext()
                    .registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(
                        BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(
                        BatteryManager.EXTRA_SCALE, -1);
                // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2; a missing extra
                // gives -0.1.
                batTemperature = batteryIntent.getIntExtra(
                        BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f;
                // E.g. level 45 with scale 50 gives 90 percent; missing or invalid values show 0.
                if (level >= 0 && scale > 0)
                    batPercent = (level * 100) / scale;
                else
                    batPercent = 0;
                remoteViews.setTextViewText(
                        R.id.tvBat,
                        resources
                                .getString(R.string.strWidgetBat, batPercent, batTemperature)
                );
            } else
                remoteViews.setTextViewText(R.id.tvBat, "--");
        } else
            remoteViews.setTextViewText(R.id.tvBat, "");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Stops the battery alarm once the last widget instance is removed.
        scheduleBatteryUpdates(context, false);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        ComponentName componentName = new ComponentName(context,
                MyWidgetProvider.class);
        // Pushes whatever views the static field currently holds to all instances.
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The system's widget broadcasts are handled in super, where onUpdate pushes full views.
        // The fresh views below would blank them.
        if (intent.getAction().startsWith("android.appwidget.action."))
            return;
        // Rebuilds presets and views before acting on any custom action.
        updateState(context);

        if (intent.getAction().equals("WP1")) {
            applyPreset(1);
            updateBatteryInfo(context);
        } else if (intent.getAction().equals("WP2")) {
            applyPreset(2);
            updateBatteryInfo(context);
        } else if (intent.getAction().equals("WP3")) {
            applyPreset(3);
            updateBatteryInfo(context);
        } else if (intent.getAction().equals("WP4")) {
            applyPreset(4);
            updateBatteryInfo(context);
        } else if (intent.getAction().equals("UPDT_BATBINF")) {
            updateBatteryInfo(context);
            // SCREEN_OFF_TIMEOUT is in milliseconds, so the default of 60000 shows as 60 seconds.
            showTimeout(Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)/1000);
        } else if (intent.hasExtra("REMOTE_CURRVALUE")) {
            final ComponentName cn = new ComponentName(context, MyWidgetProvider.class);
            final AppWidgetManager awm = AppWidgetManager.getInstance(context);
            final int [] ids = awm.getAppWidgetIds(cn);
            if (ids.length > 0) {
                showTimeout(intent.getIntExtra("REMOTE_CURRVALUE", 0));
                updateBatteryInfo(context);
            } else
                scheduleBatteryUpdates(context, false);
        }
        // Every custom broadcast, including unrecognised ones, ends by pushing the freshly built
        // views.
        ComponentName cn = new ComponentName(context, MyWidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(cn, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateState(context); // Update widget state
        showTimeout(Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)/1000);
        updateBatteryInfo(context);
        // Starts or cancels the minute alarm to match the battery-info preference.
        scheduleBatteryUpdates(context, batInfoOnWidget);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    // ---------------------------------------------------------------------------

    public void showTimeout(int currValue) {
        String minToPrt;
        // E.g. 45 uses strPSec, 300 uses strPMin for 5 minutes, 90 uses strPMinSec for 1 min 30 s;
        // 1000 minutes or more prints INF.
        int min = currValue / 60;
        int sec = currValue % 60;
        if (min >= 1000)
            minToPrt = "INF";
        else {
            if (min == 0)
                minToPrt = resources.getString(R.string.strPSec, sec);
            else if (sec == 0)
                minToPrt = resources.getString(R.string.strPMin, min);
            else
                minToPrt = resources.getString(R.string.strPMinSec, min, sec);
        }
        remoteViews.setTextViewText(R.id.bn_currValue, minToPrt);
        // applyPreset stores Integer.MAX_VALUE milliseconds for the infinite preset, which reads
        // back as 2147483 seconds; mapping it to 60000 lets that preset's LED match.
        if (currValue == 2147483)
            currValue = 60000;
        // An LED lights only on an exact match, so presets holding the same value light together.
        if (preset1 == currValue)
            remoteViews.setImageViewResource(R.id.LED1, R.drawable.led_on);
        else
            remoteViews.setImageViewResource(R.id.LED1, R.drawable.led_off);
        if (preset2 == currValue)
            remoteViews.setImageViewResource(R.id.LED2, R.drawable.led_on);
        else
            remoteViews.setImageViewResource(R.id.LED2, R.drawable.led_off);
        if (preset3 == currValue)
            remoteViews.setImageViewResource(R.id.LED3, R.drawable.led_on);
        else
            remoteViews.setImageViewResource(R.id.LED3, R.drawable.led_off);
        if (preset4 == currValue)
            remoteViews.setImageViewResource(R.id.LED4, R.drawable.led_on);
        else
            remoteViews.setImageViewResource(R.id.LED4, R.drawable.led_off);
    }

    protected PendingIntent makePendingIntent(Context context, String whatToDo) {
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(whatToDo);
        // All intents use request code 0 and no flags; their differing actions keep the
        // PendingIntents distinct, and one built with the same action matches the earlier one,
        // which lets scheduleBatteryUpdates cancel it.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    // ---------------------------------------------------------------------------

    void applyPreset(int preset) {
        int pToApply;
        switch (preset) {
            case 1:
                pToApply = preset1;
                break;
            case 2:
                pToApply = preset2;
                break;
            case 3:
                pToApply = preset3;
                break;
            case 4:
                pToApply = preset4;
                break;
            default:
                pToApply = 0;
        }
        // Any preset from 60000 to 60059 seconds divides to 1000 and is stored as
        // Integer.MAX_VALUE; others become milliseconds, e.g. 180 gives 180000, and an unknown
        // preset number gives 0.
        if (pToApply / 60 == 1000)
            Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        else
            Settings.System.putInt(contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT, pToApply * 1000);
        // Updates the text and LEDs right away from the preset value instead of rereading the
        // setting.
        showTimeout(pToApply);
    }

    void scheduleBatteryUpdates(Context context, boolean enable) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps repeated calls from stacking alarms, and a false enable leaves
        // only the cancel.
        alarmManager.cancel(makePendingIntent(context, "UPDT_BATBINF"));
        if (enable) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            // The first battery update fires one second from now, then every 60000 ms on RTC,
            // which does not wake a sleeping device.
            cal.add(Calendar.SECOND, 1);
            alarmManager.setRepeating(AlarmManager.RTC,
                    cal.getTimeInMillis(), 60000,
                    makePendingIntent(context, "UPDT_BATBINF"));
        }
    }
}
