/*
 * Tests the preset editor, reached by clicking the main screen's edit button so it gets the intent
 * the app itself builds. Setup sets a 60 s system timeout and stores P2 as 30 s. The other presets
 * keep their defaults, which the asserts show as 180 s, 480 s and INF. OK writes all four, in
 * seconds, to "PRESETS" and to PresetStore's static fields, and the main screen shows them after
 * it resumes.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
    /**
     * Kept so the main screen can be paused and resumed after the editor saves.
     */
    ActivityController<AnyScreenTimeoutActivity> main;
    ActivityController<Presets> controller;
    Presets editor;

    @Before
    public void openFromTheMainScreen() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        prefs.edit().putInt("P2", 30).commit();
        main = Robolectric.buildActivity(AnyScreenTimeoutActivity.class).setup();
        main.get().findViewById(R.id.bnPEdit).performClick();
        controller = Robolectric.buildActivity(Presets.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        editor = controller.get();
    }

    void click(int id) {
        editor.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void okStoresThePresetsAndTheMainScreenShowsThem() {
        // P1 goes from 180 s by one minute to 240 s, and P4 goes from INF by seconds down to
        // 999:55, stored as 59995.
        click(R.id.bnP1MinUP);
        click(R.id.bnP4SecDN);
        click(R.id.bnPOK);
        assertTrue(editor.isFinishing());
        assertEquals(240, prefs.getInt("P1", 0));
        assertEquals(30, prefs.getInt("P2", 0));
        assertEquals(480, prefs.getInt("P3", 0));
        assertEquals(59995, prefs.getInt("P4", 0));
        assertEquals(240, PresetStore.preset1Seconds);
        assertEquals(59995, PresetStore.preset4Seconds);
        // Resuming the main screen is what makes its preset labels show the new values.
        main.pause().resume();
        assertEquals("4 min", ((TextView) main.get().findViewById(R.id.bnP1)).getText().toString());
        assertEquals("999:55", ((TextView) main.get().findViewById(R.id.bnP4)).getText().toString());
    }

    @Test
    public void cancelStoresNothing() {
        click(R.id.bnP1MinUP);
        // Cancel writes neither the preferences nor the static field, which keeps its 180.
        click(R.id.bnPCancel);
        assertTrue(editor.isFinishing());
        assertFalse(prefs.contains("P1"));
        assertEquals(180, PresetStore.preset1Seconds);
    }

    @Test
    public void wrapRules() {
        // For P2, minute down from 0:30 gives INF and minute up from INF gives 0:00. For P4,
        // second up from INF gives 0:05, unlike the main screen's 0:00.
        click(R.id.bnP2MinDN);
        assertEquals("INF", text(R.id.tvP2Min));
        assertEquals("INF", text(R.id.tvP2Sec));
        click(R.id.bnP2MinUP);
        assertEquals("0 min", text(R.id.tvP2Min));
        assertEquals("0 sec", text(R.id.tvP2Sec));
        click(R.id.bnP4SecUP);
        assertEquals("0 min", text(R.id.tvP4Min));
        assertEquals("5 sec", text(R.id.tvP4Sec));
        // P3's seconds go down one step and back up, returning to 0 sec.
        click(R.id.bnP3SecDN);
        click(R.id.bnP3SecUP);
        assertEquals("0 sec", text(R.id.tvP3Sec));
    }

    @Test
    public void holdRepeatsInTensAndRotationKeepsTheEdits() {
        View up = editor.findViewById(R.id.bnP1MinUP);
        // After 1000 ms held, P1 has repeated from 3 to 10 to 20 min; the release and its click
        // add nothing more.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("20 min", text(R.id.tvP1Min));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        up.performClick();
        assertEquals("20 min", text(R.id.tvP1Min));

        // The edit survives recreate, and OK then stores 20 min as 1200 s.
        controller.recreate();
        editor = controller.get();
        assertEquals("20 min", text(R.id.tvP1Min));
        click(R.id.bnPOK);
        assertEquals(1200, prefs.getInt("P1", 0));
    }

    @Test
    public void aCancelledTouchOrAClosedEditorStopsTheRepeat() {
        View up = editor.findViewById(R.id.bnP1MinUP);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A cancelled touch stops the repeat, and closing the editor with a press still down must
        // not let it fire later; P1 stays at 3 min.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("3 min", text(R.id.tvP1Min));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        click(R.id.bnPCancel);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("3 min", text(R.id.tvP1Min));
    }
}
