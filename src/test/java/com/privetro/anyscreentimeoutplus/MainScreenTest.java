/*
 * Tests the main timeout screen, opened through the package's launch intent after
 * SCREEN_OFF_TIMEOUT has been set, so the activity shown is whatever the manifest resolves. The
 * screen edits a minutes and seconds pair. Only OK writes it to Settings.System, and OK also sends
 * the value in seconds to MyWidgetProvider. Timed behaviour such as holding a minute button is
 * driven by advancing the main looper clock. Other tests cover the four preset buttons kept in
 * "PRESETS", brightness, the battery line, the options menu, opening the other screens and keeping
 * the edit across recreate.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can recreate the activity or tear it down through its lifecycle.
     */
    ActivityController<AnyScreenTimeoutActivity> controller;
    AnyScreenTimeoutActivity activity;

    /**
     * The timeout is written before the activity is built because the screen reads it when
     * created; a second call replaces both controller and activity.
     */
    AnyScreenTimeoutActivity open(int timeoutMs) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is this activity.
        assertEquals(AnyScreenTimeoutActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(AnyScreenTimeoutActivity.class, launch).setup();
        return activity = controller.get();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int timeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
    }

    @Test
    public void opensShowingTheSystemTimeout() {
        // 150000 ms splits into 2 min and 30 sec; Integer.MAX_VALUE is shown as INF in both
        // fields.
        open(150000);
        assertEquals("2 min", text(R.id.tvMin));
        assertEquals("30 sec", text(R.id.tvSec));
        open(Integer.MAX_VALUE);
        assertEquals("INF", text(R.id.tvMin));
        assertEquals("INF", text(R.id.tvSec));
    }

    @Test
    public void okWritesTheEditedTimeoutAndTellsTheWidget() {
        open(150000);
        // Minutes step by 1 and seconds by 5: 2:30 becomes 3:30 and then 3:35, i.e. 215 s, written
        // as 215000 ms and sent as REMOTE_CURRVALUE 215.
        click(R.id.bnMinUP);
        click(R.id.bnSecUP);
        click(R.id.bnOK);
        assertEquals(215000, timeout());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MyWidgetProvider.class.getName(), sent.getComponent().getClassName());
        assertEquals(215, sent.getIntExtra("REMOTE_CURRVALUE", 0));
        assertTrue(activity.isFinishing());

        open(Integer.MAX_VALUE);
        // INF is written back as Integer.MAX_VALUE.
        click(R.id.bnOK);
        assertEquals(Integer.MAX_VALUE, timeout());
    }

    @Test
    public void withoutPermissionOkAsksForItAndCancelWritesNothing() {
        // With WRITE_SETTINGS denied, OK leaves the timeout untouched, opens the system's
        // write-settings screen and keeps this one open.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(150000);
        click(R.id.bnMinUP);
        click(R.id.bnOK);
        assertEquals(150000, timeout());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        open(150000);
        click(R.id.bnMinUP);
        // Cancel discards the edit and closes without writing.
        click(R.id.bnCancel);
        assertEquals(150000, timeout());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrapRulesOfTheTimeoutButtons() {
        // 30 s is 0:30. Minute down from 0 gives INF, and second up from INF gives 0:00. Minute
        // down again gives INF, and second down from INF lands on 999:55, the top of the range.
        // Second up from 55 wraps to 0 without carrying into the minutes.
        open(30000);
        click(R.id.bnMinDN);
        assertEquals("INF", text(R.id.tvMin));
        click(R.id.bnSecUP);
        assertEquals("0 min", text(R.id.tvMin));
        assertEquals("0 sec", text(R.id.tvSec));
        click(R.id.bnMinDN);
        click(R.id.bnSecDN);
        assertEquals("999 min", text(R.id.tvMin));
        assertEquals("55 sec", text(R.id.tvSec));
        click(R.id.bnSecUP);
        assertEquals("0 sec", text(R.id.tvSec));
        assertEquals("999 min", text(R.id.tvMin));
    }

    @Test
    public void holdingAMinuteButtonRepeatsInStepsOfTen() {
        open(150000);
        View up = activity.findViewById(R.id.bnMinUP);
        // The press alone changes nothing by 600 ms. After that, each repeat moves to the next
        // multiple of ten, 2 to 10 to 20, at 200 ms apart.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("2 min", text(R.id.tvMin));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("10 min", text(R.id.tvMin));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("20 min", text(R.id.tvMin));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The click that follows the release must not add another minute after a repeat, and no
        // repeat fires once released.
        up.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("20 min", text(R.id.tvMin));
    }

    @Test
    public void aCancelledTouchOrAClosedScreenStopsTheRepeat() {
        open(150000);
        View up = activity.findViewById(R.id.bnMinUP);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A cancelled touch stops the repeat as a release does, leaving 2 min.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2 min", text(R.id.tvMin));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A press left down when the screen closes must not fire after destruction.
        click(R.id.bnCancel);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2 min", text(R.id.tvMin));
    }

    @Test
    public void presetButtonsLoadAndWithOneTouchSave() {
        // P1 45 s and P2 90 s are stored, while P3 and P4 keep 8 min and INF. Labels read "N sec"
        // under a minute, "N min" for whole minutes, and "m:ss" otherwise.
        prefs().edit().putInt("P1", 45).putInt("P2", 90).commit();
        open(150000);
        assertEquals("45 sec", text(R.id.bnP1));
        assertEquals("1:30", text(R.id.bnP2));
        assertEquals("8 min", text(R.id.bnP3));
        assertEquals("INF", text(R.id.bnP4));

        // The box starts checked, so this click turns one-touch off: a preset then only loads into
        // the editor without writing or closing.
        click(R.id.cbOneTouch);
        click(R.id.bnP3);
        assertEquals("8 min", text(R.id.tvMin));
        assertEquals(150000, timeout());
        assertFalse(activity.isFinishing());

        // Checked again, a preset writes its 90 s as 90000 ms at once and closes the screen, and
        // the box state is saved.
        click(R.id.cbOneTouch);
        click(R.id.bnP2);
        assertEquals(90000, timeout());
        assertTrue(activity.isFinishing());
        assertTrue(prefs().getBoolean("OneTouch", false));
    }

    @Test
    public void brightnessSliderAndAutoBox() {
        open(150000);
        SeekBar bar = activity.findViewById(R.id.sbBrightness);
        // Progress 100 sets the window brightness to 1.0 right away; the system value 255 is
        // written only when tracking stops.
        bar.setProgress(100);
        assertEquals("100%", text(R.id.tvScreenBrightness));
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        // Auto mode stores 1 and disables the slider; unchecking stores 0 and enables it again.
        click(R.id.cbAutoB);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertFalse(bar.isEnabled());
        click(R.id.cbAutoB);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(bar.isEnabled());
    }

    @Test
    public void statusLineAndBatteryAlertRow() {
        // Level 45 of scale 50 is 90%, and the temperature is in tenths, so 287 reads 28.7°C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287));
        // The enabled low side shows its 20%, and the disabled high side shows "--".
        prefs().edit().putBoolean("b_enabledLo", true).putInt("levelLo", 20).commit();
        open(150000);
        assertTrue(text(R.id.tvTime), text(R.id.tvTime).contains("Battery: 90% 28.7°C"));
        assertEquals("20%", text(R.id.tvBatLo));
        assertEquals("--", text(R.id.tvBatHi));
    }

    @Test
    public void menuItems() {
        open(150000);
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.menuHelp, 0);
        assertEquals(app.getString(R.string.strHints), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        menu.performIdentifierAction(R.id.menuAbout, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.0\n\n"));

        // Battery info on the widget starts checked, and each menu action flips the stored flag.
        assertTrue(menu.findItem(R.id.menuBatInf).isChecked());
        menu.performIdentifierAction(R.id.menuBatInf, 0);
        assertFalse(prefs().getBoolean("BatInfoOnWidget", true));
        menu.performIdentifierAction(R.id.menuBatInf, 0);
        assertTrue(prefs().getBoolean("BatInfoOnWidget", false));

        // Rating first opens the market: URI, and the result is only recorded because activity
        // checks are still off.
        menu.performIdentifierAction(R.id.menuRateApp, 0);
        assertEquals("market://details?id=com.privetro.anyscreentimeoutplus",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With no store app, the web page instead
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.privetro.anyscreentimeoutplus"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        menu.performIdentifierAction(R.id.menuRateApp, 0);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void editorAndAlertOptionsOpenThroughTheManifest() {
        open(150000);
        // Both intents are resolved through the manifest, so the test checks each screen is
        // declared and reachable.
        click(R.id.bnPEdit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Presets.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        click(R.id.lyBatLevel);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatLevel_Options.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void rotationKeepsTheEdit() {
        open(150000);
        // 2:30 becomes 3:30, then 3:25; the edit must survive recreate, and OK then writes 205 s
        // as 205000 ms.
        click(R.id.bnMinUP);
        click(R.id.bnSecDN);
        controller.recreate();
        activity = controller.get();
        assertEquals("3 min", text(R.id.tvMin));
        assertEquals("25 sec", text(R.id.tvSec));
        click(R.id.bnOK);
        assertEquals(205000, timeout());
    }
}
