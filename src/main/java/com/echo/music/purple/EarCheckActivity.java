/*
 * Plays one of two short stereo test clips so the user can tell whether each sounds in one ear or
 * both. The screen opens only with a valid session, stops PlaybackService, and builds its layout
 * in code. Each play stops any earlier clip, asks for transient audio focus, then creates a
 * MediaPlayer. stop() releases the player and focus and runs on completion, error, focus loss,
 * pause and destroy.
 */
package com.echo.music.purple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EarCheckActivity extends Activity {
    private MediaPlayer player;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private TextView state;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without a session the screen closes, and returning skips setup, so audio, focus and
        // state stay null.
        if (AuthStore.session(this) == null) { finish(); return; }
        // Stopping the playback service keeps its audio from mixing with the test clip.
        stopService(new Intent(this, PlaybackService.class));
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus-loss codes are negative, so any kind of loss, including a brief one, stops the
        // clip.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(StereoOutput.attributes())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) stop(); })
                .build();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels: at density 2.0 the padding is 48 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        page.setBackgroundColor(Color.WHITE);
        setContentView(page);
        TextView title = new TextView(this); title.setText("Wired ear check"); title.setTextColor(Color.BLACK); title.setTextSize(25); page.addView(title);
        TextView text = new TextView(this);
        text.setText("Use low phone volume.\n\nThese 5-second stereo files use a separate audio player. LEFT should be silent in the right ear. RIGHT should be silent in the left ear.\n\nTell us whether each plays in one ear or both.");
        text.setTextColor(Color.DKGRAY); text.setTextSize(17); page.addView(text);
        state = new TextView(this); state.setText("Ready"); state.setTextColor(Color.BLACK); page.addView(state);
        add(page, "Test LEFT", () -> play(R.raw.ear_check_left, "Left ear"));
        add(page, "Test RIGHT", () -> play(R.raw.ear_check_right, "Right ear"));
        add(page, "Stop", this::stop);
        add(page, "Back", this::finish);
    }
    private void add(LinearLayout page, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setOnClickListener(v -> action.run()); page.addView(button);
    }
    private void play(int resource, String label) {
        // Stopping first releases any previous player, so at most one exists, and focus is asked
        // for again.
        stop();
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            state.setText("Audio is busy. Try again."); return;
        }
        try {
            player = MediaPlayer.create(this, resource, StereoOutput.attributes(), 0);
            // create() returns null when the clip cannot be prepared; throwing sends that case to
            // the catch below.
            if (player == null) throw new IllegalStateException();
            // The finished text is set after stop() so it replaces the Stopped text that stop()
            // writes.
            player.setOnCompletionListener(done -> { stop(); state.setText("Finished: " + label); });
            player.setOnErrorListener((done, what, extra) -> {
                stop();
                state.setText("Audio check could not play.");
                // Returning true marks the error as handled, so the completion listener does not
                // also run.
                return true;
            });
            player.start();
            state.setText("Playing: " + label + " (5 seconds)");
        } catch (Exception error) {
            stop();
            state.setText("Audio check could not play.");
        }
    }
    private void stop() {
        if (player != null) { player.release(); player = null; }
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        // The null checks cover stop() from onPause or onDestroy after onCreate returned early
        // without building the views.
        if (state != null) state.setText("Stopped");
    }
    @Override protected void onPause() { stop(); super.onPause(); }
    @Override protected void onDestroy() { stop(); super.onDestroy(); }
}
