/*
 * Drives the battery-alert options screen the way a user reaches it. Each test seeds the low and
 * high levels in the "PRESETS" preferences, builds the main activity and clicks its battery row,
 * then builds the options activity from the intent that click started. The helpers below only
 * click views and read TextViews of that options activity. Tests then check what the clicks left
 * behind: stored preferences, the broadcast to BatLevelReceiver, the ringtone picker requests, or
 * the media players created. Each test relies on starting from a preferences file with no alert
 * keys in it.
 */
package com.privetro.anyscreentimeoutplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatLevelOptionsTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app keeps its settings in this same file, so tests seed it before opening the screen and
     * read it back afterwards.
     */
    final SharedPreferences prefs = app.getSharedPreferences("PRESETS", Context.MODE_PRIVATE);
    /**
     * Set by open(); click() and text() act on it, so open() must run first, and a second open()
     * in one test swaps in a fresh screen.
     */
    BatLevel_Options options;

    void open(int lo, int hi) {
        // commit() writes synchronously, so the levels are stored before either activity is
        // created and reads them.
        prefs.edit().putInt("levelLo", lo).putInt("levelHi", hi).commit();
        AnyScreenTimeoutActivity main = Robolectric.buildActivity(AnyScreenTimeoutActivity.class).setup().get();
        main.findViewById(R.id.lyBatLevel).performClick();
        // getNextStartedActivity() takes the intent the battery-row click started, so the options
        // screen gets exactly what the app itself passes.
        options = Robolectric.buildActivity(BatLevel_Options.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    void click(int id) {
        options.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) options.findViewById(id)).getText().toString();
    }

    @Test
    public void okSavesLevelsAndBoxesAndUpdatesTheReceiver() {
        open(84, 85);
        // Low goes from 84 by +5 to 89, and high, which must stay above low, is carried from 85 to
        // 90, one above it.
        click(R.id.bnBatLoInc5);
        assertEquals("89", text(R.id.tvBatLo));
        assertEquals("90", text(R.id.tvBatHi));
        // Each box click flips its current state, and the asserts below show the starting states.
        // Both enable boxes start unchecked, while show-on-status-bar and default-sound-high start
        // checked. Default-sound-low ends true without being clicked.
        click(R.id.cbEnableLo);
        click(R.id.cbEnableHi);
        click(R.id.cbShowOnStatusBar);
        click(R.id.cbDefSndHi);
        click(R.id.bnBatLevelOk);
        assertTrue(options.isFinishing());
        assertEquals(89, prefs.getInt("levelLo", 0));
        assertEquals(90, prefs.getInt("levelHi", 0));
        assertTrue(prefs.getBoolean("b_enabledLo", false));
        assertTrue(prefs.getBoolean("b_enabledHi", false));
        assertFalse(prefs.getBoolean("b_showOnSB", true));
        assertTrue(prefs.getBoolean("b_defSndLo", false));
        assertFalse(prefs.getBoolean("b_defSndHi", true));
        // Index 0 is the first broadcast sent since the application started; it is addressed to
        // BatLevelReceiver by explicit component.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("UPDATE_BAT_LEVEL_NOTIFIER", sent.getAction());
        assertEquals(BatLevelReceiver.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void cancelSavesNothing() {
        open(25, 85);
        // These edits stay on screen only; Cancel finishes without writing, so levelLo keeps its
        // seeded 25 and the box key is never created.
        click(R.id.bnBatLoInc1);
        click(R.id.cbEnableLo);
        click(R.id.bnBatLevelCancel);
        assertTrue(options.isFinishing());
        assertEquals(25, prefs.getInt("levelLo", 0));
        assertFalse(prefs.contains("b_enabledLo"));
    }

    @Test
    public void levelClampsAndCoupling() {
        open(94, 95);
        // 94 + 5 gives 99, and the second +5 is held at 99 so high still has room. High is carried
        // to 100 and an extra +1 cannot pass 100.
        click(R.id.bnBatLoInc5);
        click(R.id.bnBatLoInc5);
        assertEquals("99", text(R.id.tvBatLo));
        assertEquals("100", text(R.id.tvBatHi));
        click(R.id.bnBatHiInc1);
        assertEquals("100", text(R.id.tvBatHi));
        open(2, 3);
        // From 2/3, high minus 5 would be -2; it stops at 1 and pushes low down to 0, which is the
        // floor for low.
        click(R.id.bnBatHiDec5);
        assertEquals("1", text(R.id.tvBatHi));
        assertEquals("0", text(R.id.tvBatLo));
        click(R.id.bnBatLoDec1);
        assertEquals("0", text(R.id.tvBatLo));
    }

    @Test
    public void chosenTonesAreStored() {
        open(25, 85);
        // The choose button stays disabled while the default-sound box is checked, so the box must
        // be cleared before picking.
        assertFalse(options.findViewById(R.id.bnChooseSndLo).isEnabled());
        click(R.id.cbDefSndLo);
        click(R.id.bnChooseSndLo);
        ShadowActivity.IntentForResult picker = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Request code 501 marks the low tone and 502 marks the high one, so the returned URI is
        // stored under the right key.
        assertEquals(501, picker.requestCode);
        // A cancelled result stores nothing, even though it carries a non-null intent.
        shadowOf(options).receiveResult(picker.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(prefs.contains("toneLo"));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(options).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("toneLo", null));

        click(R.id.cbDefSndHi);
        click(R.id.bnChooseSndHi);
        picker = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(502, picker.requestCode);
        shadowOf(options).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("toneHi", null));
    }

    @Test
    public void testButtonsPlayTheDefaultOrTheChosenTone() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Hooks go in before open() so every MediaPlayer the screen creates is captured; a 200 ms
        // media duration lets prepare succeed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Sounds opened from a raw resource's file descriptor are recorded as "raw@" plus their
        // offset, so the bundled tone can be recognised.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        long lowOffset = app.getResources().openRawResourceFd(R.raw.bat_lo).getStartOffset();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // A custom high tone is stored beforehand; unchecking high's default box below makes its
        // test button use it.
        prefs.edit().putString("toneHi", tone.toString()).commit();
        open(25, 85);
        click(R.id.bnTestSndLo);
        click(R.id.cbDefSndHi);
        click(R.id.bnTestSndHi);
        // The test buttons only broadcast; the action names whether the default or custom tone is
        // used and for which level.
        assertEquals("TEST_SND_DEF_LO", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("TEST_SND_CUSTOM_HI", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // The broadcasts are handled only when the main looper runs, so the players exist only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource("raw@" + lowOffset), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
        assertEquals(DataSource.toDataSource(app, tone), players.get(1).getDataSource());
        assertTrue(players.get(1).isReallyPlaying());
        // Robolectric records no volume panel; the click must only run through.
        click(R.id.bnVolAlarm);
    }
}
