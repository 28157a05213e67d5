/*
 * Exercises BatLevelReceiver by sending broadcasts to the application and then running the main
 * looper, so delivery has happened before any assert. The battery state comes from a sticky
 * ACTION_BATTERY_CHANGED, and the alert switches and the show-on-status-bar flag come from the
 * "PRESETS" file. Results are read from notification id 5, the count of media players created, the
 * alarms scheduled and the latest toast. Levels no test writes show up at 25% and 85% in the
 * notification text.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatLevelReceiverTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
    /**
     * Counts MediaPlayers created, i.e. alert sounds started, while player keeps the shadow of the
     * most recent one.
     */
    int played;
    ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // A 200 ms duration lets the shadow players prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            played++;
            player = shadow;
        });
    }

    /**
     * With scale 100 the level is already a percent; plugged 0 means on battery, otherwise a
     * BatteryManager plug constant.
     */
    void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    void enable(boolean lo, boolean hi) {
        prefs.edit().putBoolean("b_enabledLo", lo).putBoolean("b_enabledHi", hi).commit();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String action) {
        // The explicit component reaches the receiver with the app's own action strings.
        send(new Intent(app, BatLevelReceiver.class).setAction(action));
    }

    Notification notification() {
        // The status line and the alerts share notification id 5, so each replaces the other; null
        // means nothing is posted under it.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
    }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void statusNotificationFollowsTheEnabledAlerts() {
        // 50% lies between 25 and 85, so no alert fires. Only the status line shows, with "--" for
        // a disabled side and an icon naming the enabled sides.
        battery(50, 0);
        enable(true, true);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("Low: 25% / High: 85%", shadowOf(notification()).getContentText());
        assertEquals(R.drawable.notif_inf_lo_hi, notification().getSmallIcon().getResId());
        enable(false, true);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("Low: -- / High: 85%", shadowOf(notification()).getContentText());
        assertEquals(R.drawable.notif_inf_hi, notification().getSmallIcon().getResId());
        // With show-on-status-bar off, the update removes the line entirely.
        prefs.edit().putBoolean("b_showOnSB", false).commit();
        send("UPDATE_BAT_LEVEL_NOTIFIER");
        assertNull(notification());
        prefs.edit().putBoolean("b_showOnSB", true).commit();
        enable(true, false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Low: 25% / High: --", shadowOf(notification()).getContentText());
        // With both alerts disabled no line is posted, even though showing it is enabled.
        enable(false, false);
        send("UPDATE_BAT_LEVEL_NOTIFIER");
        assertNull(notification());
    }

    @Test
    public void lowAlertOnBatteryAtOrBelowTheLevel() {
        // 20% on battery is at or below 25, giving the low alert, one sound and a BAT_LOW alarm
        // 900000 ms (15 min) out, checked to within 1 s.
        battery(20, 0);
        enable(true, false);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("[LOW] PRESS TO DISMISS", shadowOf(notification()).getContentTitle());
        assertEquals("Options", notification().actions[0].title);
        assertEquals(1, played);
        assertEquals(1, alarms().size());
        assertEquals("BAT_LOW", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        assertEquals(System.currentTimeMillis() + 900000L, alarms().get(0).triggerAtTime, 1000);

        // Back at 50%, the status line replaces the alert. No new sound plays and there is still
        // only one alarm.
        battery(50, 0);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("Low: 25% / High: --", shadowOf(notification()).getContentText());
        assertEquals(1, played);
        assertEquals(1, alarms().size());
    }

    @Test
    public void anUnreadableChosenToneReleasesItsPlayer() {
        // The data source throws IOException on setup; with the default-sound box off, the alert
        // must still post and the player must end released.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("")), new IOException());
        prefs.edit().putBoolean("b_defSndLo", false).commit();
        battery(20, 0);
        enable(true, false);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("[LOW] PRESS TO DISMISS", shadowOf(notification()).getContentTitle());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void highAlertWhilePluggedAtOrAboveTheLevel() {
        // At 90% on AC with both sides on, BAT_LOW finds nothing low but leaves a BAT_LOW alarm.
        // BAT_HIGH then posts the high alert, and the single alarm now carries BAT_HIGH 300000 ms
        // (5 min) ahead.
        battery(90, BatteryManager.BATTERY_PLUGGED_AC);
        enable(true, true);
        send("BAT_LOW");
        assertEquals("BAT_LOW", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        send("BAT_HIGH");
        assertEquals("[HIGH] PRESS TO DISMISS", shadowOf(notification()).getContentTitle());
        assertEquals(1, played);
        assertEquals(1, alarms().size());
        assertEquals("BAT_HIGH", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        assertEquals(System.currentTimeMillis() + 300000L, alarms().get(0).triggerAtTime, 1000);
    }

    @Test
    public void dismissStopsChecksUntilTheNextPlugOrUpdate() {
        battery(20, 0);
        enable(true, false);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // After dismiss no alarm is left; notifications are then cleared by hand so that a later
        // post can be seen.
        send("DIMSISSLOW");
        assertTrue(alarms().isEmpty());
        assertEquals("Dismissed until next\nplug/unplug or manual set", ShadowToast.getTextOfLatestToast());
        app.getSystemService(NotificationManager.class).cancelAll();
        // While dismissed, a BAT_LOW check posts and schedules nothing; the update action re-arms
        // it, so the alert and a second sound return.
        send("BAT_LOW");
        assertNull(notification());
        assertTrue(alarms().isEmpty());
        send("UPDATE_BAT_LEVEL_NOTIFIER");
        assertEquals("[LOW] PRESS TO DISMISS", shadowOf(notification()).getContentTitle());
        assertEquals(2, played);
    }

    @Test
    public void isPluggedIn() {
        // Before any battery broadcast this already reports true; every non-zero plug type counts
        // as plugged and 0 does not.
        assertTrue(BatLevelReceiver.isPluggedIn(app));
        battery(50, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(BatLevelReceiver.isPluggedIn(app));
        battery(50, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertTrue(BatLevelReceiver.isPluggedIn(app));
        battery(50, 0);
        assertFalse(BatLevelReceiver.isPluggedIn(app));
    }
}
