/*
 * Builds and shows a dialog describing the phone, the selected ear mode, the playing track's
 * current route and each output device Android lists. device() formats one output and uses name()
 * for its type label. show() applies device() to the current route and to each listed output. The
 * dialog's neutral button opens EarCheckActivity.
 */
package com.echo.music.purple;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.Arrays;

public final class AudioOutputDetails {
    private AudioOutputDetails() {}

    /**
     * Formats one output as type label, product name and reported channel counts; an empty count
     * array is shown as unrestricted.
     */
    static String device(AudioDeviceInfo device) {
        int[] counts = device.getChannelCounts();
        String reportedCounts =
                counts.length == 0
                        ? "Not restricted by reported capabilities"
                        : Arrays.toString(counts);
        // Mono is flagged only when at least one count is reported and every count is 1: [1] is
        // flagged, while [1, 2] and [] are not.
        boolean mono = counts.length > 0;
        for (int count : counts) {
            if (count != 1) {
                mono = false;
            }
        }
        return name(device.getType())
                + "\n"
                + device.getProductName()
                + "\nReported channel counts: "
                + reportedCounts
                + (mono ? "\nThis output reports mono only. Separate ears need a stereo output." : "");
    }

    /**
     * Maps known output types to readable labels; any other type shows its raw number so
     * unfamiliar devices still appear.
     */
    static String name(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Phone speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Wired headphones";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "Bluetooth call audio";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "Bluetooth media";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB-C headset / adapter";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB audio accessory";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB audio device / adapter";
            default: return "Audio device (type " + type + ")";
        }
    }

    /**
     * mode 1 selects the left ear, 2 the right, and any other value both; output may be null when
     * nothing has played.
     */
    public static void show(Context context, AudioTrack output, int mode) {
        StringBuilder text = new StringBuilder();
        text.append("App version 10.0")
                .append("\nPhone: ")
                .append(Build.MANUFACTURER)
                .append(" ")
                .append(Build.MODEL)
                .append("\nAndroid: ")
                .append(Build.VERSION.RELEASE)
                .append("\nSelected: ")
                .append(mode == 1 ? "Left ear" : mode == 2 ? "Right ear" : "Both ears");
        // Route details appear only while the track is playing; a null, paused or stopped track
        // gets a prompt instead.
        if (output != null && output.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            text.append("\nApp audio channels: ").append(output.getChannelCount());
            AudioDeviceInfo current = output.getRoutedDevice();
            // getRoutedDevice can return null before Android has picked a route, so a waiting
            // message is shown.
            text.append("\n\nCurrent output:\n").append(current == null ? "Waiting for Android to report the route" : device(current));
            // getDualMonoMode needs API 30. DUAL_MONO_MODE_OFF shows as Off and any other value
            // as Enabled.
            if (Build.VERSION.SDK_INT >= 30) text.append("\nTrack dual-mono mode: ").append(output.getDualMonoMode() == AudioTrack.DUAL_MONO_MODE_OFF ? "Off" : "Enabled");
        } else {
            text.append("\n\nStart playback to see the current output.");
        }
        // Available outputs are listed whether or not anything is playing.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        text.append("\n\nAvailable outputs:");
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            text.append("\n\n").append(device(device));
        }
        text.append("\n\nThese details cannot detect adapter wiring or measure sound at the earphones.");
        // The dialog is built on the given context, so it needs one that can show windows, such as
        // an activity.
        new AlertDialog.Builder(context)
                .setTitle("Audio output details")
                .setMessage(text.toString())
                .setPositiveButton("Close", null)
                .setNeutralButton("Ear check", (dialog, which) -> context.startActivity(new Intent(context, EarCheckActivity.class)))
                .show();
    }
}
