/*
 * Places MyWidgetProvider widgets through Robolectric's app widget manager and reads the views
 * they render. Before each test, a sticky battery broadcast sets 45 of 50 at 312 tenths of a
 * degree, and the timeout is set to 5 min. The provider's latest views sit in its static
 * remoteViews field, and delivered() pushes them to the placed widget after the looper runs. Tests
 * check the timeout label, which of four LEDs is lit, the battery text, the one-minute refresh
 * alarm, and the buttons that write presets or open the main screen.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Id of the widget placed by place(); view() and the helpers built on it read through this id.
     */
    int id;

    @Before
    public void setUp() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        setTimeout(300000);
    }

    void setTimeout(int ms) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ms);
    }

    void place() {
        id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
    }

    View view(int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    /**
     * Builds a decimal number from the 1-based indexes of LEDs drawn with led_on. Only LED2 gives
     * 2, LED1 and LED3 together would give 13, and none lit gives 0.
     */
    int lit() {
        int on = 0;
        int[] leds = {R.id.LED1, R.id.LED2, R.id.LED3, R.id.LED4};
        for (int i = 0; i < 4; i++) {
            if (shadowOf(((ImageView) view(leds[i])).getDrawable()).getCreatedFromResId() == R.drawable.led_on) {
                on = on * 10 + i + 1;
            }
        }
        return on;
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void placedShowsTimeoutLedBatteryAndStartsRefresh() {
        place();
        // The 300000 ms timeout shows as 5 min and lights LED2.
        assertEquals("5 min", text(R.id.bn_currValue));
        assertEquals(2, lit());
        // 45 of 50 is 90%, and 312 tenths is 31.2°C.
        assertEquals("90% 31.2°C", text(R.id.tvBat));
        assertEquals(1, alarms().size());
        // Placing a widget schedules a repeating UPDT_BATBINF refresh every 60000 ms.
        assertEquals(60000, alarms().get(0).interval);
        assertEquals("UPDT_BATBINF", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
    }

    void delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        // The phone's widget service hands the views that the provider pushed to each placed widget;
        // Robolectric's keeps them, so this stands in for it.
        AppWidgetManager.getInstance(app).updateAppWidget(id, MyWidgetProvider.remoteViews);
    }

    void click(int viewId) {
        view(viewId).performClick();
        delivered();
    }

    int timeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    @Test
    public void theSystemsUpdateKeepsTheShownFields() {
        place();
        // A home screen that starts again draws the views that the widget service last kept
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        delivered();
        assertEquals("5 min", text(R.id.bn_currValue));
        assertEquals(2, lit());
        assertEquals("90% 31.2°C", text(R.id.tvBat));
    }

    @Test
    public void withoutBatteryInfoNoTextAndNoRefresh() {
        // With battery info off, the text is empty and no refresh alarm is set.
        prefs.edit().putBoolean("BatInfoOnWidget", false).commit();
        place();
        assertEquals("", text(R.id.tvBat));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void buttonsWritePresetsAndOpenTheMainScreen() {
        place();
        // WP_1 writes 180000 ms and lights LED1; WP_4 writes Integer.MAX_VALUE, shows INF and
        // lights LED4.
        click(R.id.WP_1);
        assertEquals(180000, timeout());
        assertEquals("3 min", text(R.id.bn_currValue));
        assertEquals(1, lit());
        click(R.id.WP_4);
        assertEquals(Integer.MAX_VALUE, timeout());
        assertEquals("INF", text(R.id.bn_currValue));
        assertEquals(4, lit());
        // The label opens the main activity from the application context.
        view(R.id.bn_currValue).performClick();
        assertEquals(AnyScreenTimeoutActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSaveOnTheMainScreenUpdatesTheWidget() {
        place();
        // P3 on a fresh main screen with the default box state saves 8 min at once, and the widget
        // follows with LED3.
        Robolectric.buildActivity(AnyScreenTimeoutActivity.class).setup().get().findViewById(R.id.bnP3).performClick();
        delivered();
        assertEquals("8 min", text(R.id.bn_currValue));
        assertEquals(3, lit());
    }

    @Test
    public void refreshStopsWhenNoWidgetIsLeft() {
        // A refresh alarm is planted by hand with no widget placed; a save on the main screen then
        // leaves the alarm list empty.
        PendingIntent refresh = PendingIntent.getBroadcast(app, 0, new Intent(app, MyWidgetProvider.class).setAction("UPDT_BATBINF"), 0);
        app.getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC, 0, 60000, refresh);
        Robolectric.buildActivity(AnyScreenTimeoutActivity.class).setup().get().findViewById(R.id.bnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());

        place();
        assertEquals(1, alarms().size());
        // Placing a widget re-arms the refresh; the disabled broadcast, sent when the last widget
        // goes, cancels it.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void refreshAlarmShowsBatteryAndCurrentTimeout() {
        place();
        setTimeout(150000);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
        // Firing the refresh re-reads both values: 150000 ms shows as 2:30, and 30 of 100 at 250
        // tenths shows as 30% 25.0°C.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
        delivered();
        assertEquals("2:30", text(R.id.bn_currValue));
        assertEquals("30% 25.0°C", text(R.id.tvBat));
    }
}
