/*
 * Exercises ToneActivity's dial, frequency field, timer, volume and status details, plus
 * EarCheckActivity and the ToneSequence and ToneSamples generators. A ShadowAudioTrack listener
 * keeps only the first buffer written to each AudioTrack, so tap can return the samples a new
 * track started with. Taps land at fractions of the dial's radius from its centre after @Before
 * draws the dial, and @After stops any tone still playing.
 */
package com.echo.music.purple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A phone-sized screen, so that the dial gets room. */
@Config(qualifiers = "w411dp-h891dp")
public class ToneTest extends TestApp {
    ToneActivity tone;
    /**
     * A concurrent map, since the listener may run on the thread writing audio while the test
     * thread reads.
     */
    final Map<AudioTrack, short[]> first = new ConcurrentHashMap<>();

    @Before public void openTone() throws Exception {
        signIn("toner");
        // Decodes 16-bit little-endian PCM: the low byte is masked to 0..255 and the high byte is
        // sign-extended by the shift, so bytes 0x10, 0xFF give -240. putIfAbsent keeps each
        // track's first buffer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { short[] samples = new short[data.length / 2]; for (int i = 0; i < samples.length; i++) samples[i] = (short) ((data[2 * i] & 255) | data[2 * i + 1] << 8); first.putIfAbsent(track, samples); });
        tone = Robolectric.buildActivity(ToneActivity.class).setup().get();
        // Draws the dial once into an off-screen bitmap of its laid-out size before any tap reads
        // cx, cy and r.
        tone.dial.draw(new Canvas(Bitmap.createBitmap(tone.dial.getWidth(), tone.dial.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @After public void stopTone() { tone.stop(); }

    /** Taps the dial at (dx, dy) radii from its centre; returns the first samples of a track it started, or null. */
    short[] tap(float dx, float dy) throws InterruptedException {
        // The same track before and after the tap means no new tone started, whether because of
        // the centre, the stop quadrant or a bad frequency, so tap returns null.
        AudioTrack before = tone.track;
        tone.dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tone.dial.cx + dx * tone.dial.r, tone.dial.cy + dy * tone.dial.r, 0));
        AudioTrack track = tone.track;
        if (track == null || track == before) return null;
        // Waits until the listener has captured the new track's first buffer.
        await(() -> first.containsKey(track));
        return first.get(track);
    }

    /**
     * Samples are interleaved stereo: channel 0 (left) at even indices, channel 1 (right) at odd
     * ones.
     */
    static int peak(short[] samples, int channel) { int peak = 0; for (int i = channel; i < samples.length; i += 2) peak = Math.max(peak, Math.abs(samples[i])); return peak; }

    @Test public void checkButtonAppliesTheBaseOrShowsTheFieldError() throws Exception {
        // The check button applies the typed base and lists the four derived frequencies.
        tone.frequency.setText("4650");
        find(tone.getWindow().getDecorView(), Button.class, "✓").performClick();
        assertEquals("3549 Hz\n4177 Hz\n5120 Hz\n6513 Hz", tone.list.getText().toString());
        tone.frequency.setText("83");
        // 83 is just below the 84 Hz minimum, so the tap starts no track and the field shows the
        // range.
        assertNull(tap(-.5f, -.5f));
        assertEquals("Use a base frequency of 84–14317 Hz", tone.frequency.getError().toString());
        tone.frequency.setText("");
        assertNull(tap(-.5f, -.5f));
        assertEquals("Enter frequency in Hz", tone.frequency.getError().toString());
        assertFalse(tone.playing);
    }

    @Test public void dialQuadrantsPlayEachEarOrStop() throws Exception {
        // Screen y grows downward, so a negative dy is the upper half. Upper-left plays the left
        // ear only.
        short[] left = tap(-.5f, -.5f);
        assertTrue(peak(left, 0) > 0); assertEquals(0, peak(left, 1));
        assertEquals("4650 Hz · Left ear", tone.status.getText().toString());
        short[] right = tap(.5f, -.5f);
        assertEquals(0, peak(right, 0)); assertTrue(peak(right, 1) > 0);
        assertEquals("4650 Hz · Right ear", tone.status.getText().toString());
        short[] both = tap(.5f, .5f);
        assertTrue(peak(both, 0) > 0 && peak(both, 1) > 0);
        assertEquals("4650 Hz · Both ears", tone.status.getText().toString());
        // The centre starts no new track but leaves the tone playing.
        assertNull(tap(0, 0));
        assertTrue(tone.playing);
        // Lower-left stops the tone.
        assertNull(tap(-.5f, .5f));
        assertFalse(tone.playing);
        assertEquals("Stopped.", tone.status.getText().toString());
    }

    @Test public void timerStopsTheToneAtTheDeadline() throws Exception {
        // Spinner item 1 is a one-minute timer.
        find(tone.getWindow().getDecorView(), Spinner.class, null).setSelection(1);
        idle();
        tap(-.5f, -.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(tone.playing);
        // At 61 s the deadline has passed and the tone is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(tone.playing);
        assertEquals("Timer finished.", tone.status.getText().toString());
    }

    @Test public void volumeSetsTheWorkersGainAndRecentFrequenciesApply() throws Exception {
        find(tone.getWindow().getDecorView(), SeekBar.class, null).setProgress(100);
        short[] loud = tap(.5f, .5f);
        assertTrue(peak(loud, 0) > 3 * 983 && peak(loud, 0) <= 6554);
        // Applying 5000 puts it first in the recent list, ahead of 4650.
        tone.frequency.setText("5000");
        tone.apply();
        tone.list.performClick();
        assertArrayEquals(new CharSequence[]{"5000 Hz", "4650 Hz"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Picking item 1 restores 4650 in the field and its four frequencies in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("4650", tone.frequency.getText().toString());
        assertEquals("3549 Hz\n4177 Hz\n5120 Hz\n6513 Hz", tone.list.getText().toString());
    }

    @Test public void statusOpensOutputDetailsAndItsEarCheck() throws Exception {
        tap(-.5f, -.5f);
        tone.status.performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio output details", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().contains("Selected: Left ear"));
        // The neutral button opens EarCheckActivity.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(EarCheckActivity.class.getName(), next(tone));
    }

    @Test public void earCheckPlaysEachFileAndSaysWhenAudioIsBusy() throws Exception {
        // Each ear-check file lasts 5000 ms, so 6 s of clock reaches the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Map<MediaPlayer, ShadowMediaPlayer> players = new ConcurrentHashMap<>();
        // Records each new MediaPlayer's shadow so the test can see which raw file it played.
        ShadowMediaPlayer.setCreateListener(players::put);
        EarCheckActivity check = Robolectric.buildActivity(EarCheckActivity.class).setup().get();
        TextView state = find(check.getWindow().getDecorView(), TextView.class, "Ready");
        find(check.getWindow().getDecorView(), Button.class, "Test LEFT").performClick();
        assertEquals("Playing: Left ear (5 seconds)", state.getText().toString());
        assertEquals(R.raw.ear_check_left, players.values().iterator().next().getSourceResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Finished: Left ear", state.getText().toString());
        // Failing the next audio-focus request makes the following test report busy audio instead
        // of playing.
        shadowOf((AudioManager) check.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        find(check.getWindow().getDecorView(), Button.class, "Test RIGHT").performClick();
        assertEquals("Audio is busy. Try again.", state.getText().toString());
    }

    @Test public void musicFilesOpensTheLibraryAndStopsTheTone() throws Exception {
        tap(-.5f, -.5f);
        // Opening the library stops the tone and releases the track before MainActivity starts.
        find(tone.getWindow().getDecorView(), Button.class, "Music files").performClick();
        assertFalse(tone.playing);
        assertNull(tone.track);
        assertEquals(MainActivity.class.getName(), next(tone));
    }

    /** Zero crossings of the left channel over count frames from start, as Hz. */
    static double hz(short[] out, int start, int count) { int crossings = 0, last = 0; for (int f = start; f < start + count; f++) { int sign = Integer.signum(out[2 * f]); if (sign != 0) { if (last != 0 && sign != last) crossings++; last = sign; } } return crossings / 2.0 * ToneSequence.RATE / count; }

    @Test public void sequenceRulesAndSamples() {
        // Bases of 83 and 14400 are rejected by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new ToneSequence(83));
        assertThrows(IllegalArgumentException.class, () -> new ToneSequence(14400));
        // A seeded Random makes the note order repeatable.
        ToneSequence sequence = new ToneSequence(4650, new Random(3));
        // A slot is one note and its gap, and a round is four slots. The buffer holds three
        // rounds, the long gap and one note, doubled for two channels.
        int slot = ToneSequence.NOTE + ToneSequence.GAP, round = 4 * slot;
        short[] out = new short[2 * (3 * round + ToneSequence.LONG_GAP + ToneSequence.NOTE)];
        sequence.fill(out, .2f, 0);
        // Each round plays every one of the four frequencies, within 10 Hz, in whatever order the
        // Random gives.
        for (int r = 0; r < 3; r++) {
            boolean[] heard = new boolean[4];
            for (int n = 0; n < 4; n++) {
                double note = hz(out, r * round + n * slot, ToneSequence.NOTE);
                for (int i = 0; i < 4; i++) if (Math.abs(note - ToneSequence.frequencies(4650)[i]) < 10) heard[i] = true;
            }
            assertArrayEquals(new boolean[]{true, true, true, true}, heard);
        }
        // From the last gap of the third round through the long gap, the left channel is silent.
        for (int f = 3 * round - ToneSequence.GAP; f < 3 * round + ToneSequence.LONG_GAP; f++) assertEquals(0, out[2 * f]);
        // After the long gap a new note starts above 3000 Hz, below the lowest frequency of 3549.
        assertTrue(hz(out, 3 * round + ToneSequence.LONG_GAP, ToneSequence.NOTE) > 3000);

        short[] whole = new short[400], head = new short[200], tail = new short[200], joined = new short[400];
        ToneSamples.fill(whole, 0, 440, .5f, 2);
        // The value fill returns is passed to the next call, so two 200-sample fills equal one
        // 400-sample fill: the wave continues across buffers with no jump.
        ToneSamples.fill(tail, ToneSamples.fill(head, 0, 440, .5f, 2), 440, .5f, 2);
        System.arraycopy(head, 0, joined, 0, 200); System.arraycopy(tail, 0, joined, 200, 200);
        assertArrayEquals(whole, joined);
        // With the last argument 2, the left channel stays silent and the right carries the tone.
        assertEquals(0, peak(whole, 0)); assertTrue(peak(whole, 1) > 0);
        // A buffer of 3 shorts, not a whole number of stereo frames, is rejected here with a null
        // track.
        assertThrows(IllegalArgumentException.class, () -> StereoOutput.write(null, new short[3]));
    }
}
