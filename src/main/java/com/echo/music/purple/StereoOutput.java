/*
 * Helpers for sending interleaved 16-bit stereo PCM to an AudioTrack with one side optionally
 * muted. attributes and configure turn off spatialization and dual-mono handling on API levels
 * that offer them. select sets per-side volume, and write copies frames into a per-thread direct
 * buffer and drains it with blocking writes.
 */
package com.echo.music.purple;

import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StereoOutput {
    /**
     * One direct buffer per thread, reused across writes and replaced only when a larger block
     * arrives.
     */
    private static final ThreadLocal<ByteBuffer> BUFFERS = new ThreadLocal<>();

    private StereoOutput() {
    }

    public static AudioAttributes attributes() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        if (Build.VERSION.SDK_INT >= 32) {
            builder.setSpatializationBehavior(
                    AudioAttributes.SPATIALIZATION_BEHAVIOR_NEVER);
        }
        return builder.build();
    }

    public static void configure(AudioTrack track) {
        if (Build.VERSION.SDK_INT >= 30) {
            track.setDualMonoMode(AudioTrack.DUAL_MONO_MODE_OFF);
        }
    }

    /**
     * Channel 1 plays left only, channel 2 right only, and any other value plays both at full
     * volume.
     */
    public static void select(AudioTrack track, int channel) {
        float left = channel == 2 ? 0f : 1f;
        float right = channel == 1 ? 0f : 1f;
        if (track.setStereoVolume(left, right) != AudioTrack.SUCCESS) {
            throw new IllegalStateException("Unable to select stereo output");
        }
    }

    public static void write(AudioTrack track, short[] frames) {
        // An odd count cannot form left/right pairs; 1023 samples are rejected.
        if ((frames.length & 1) != 0) {
            throw new IllegalArgumentException("Stereo frames required");
        }
        // For example, 2048 samples need 4096 bytes.
        int byteCount = frames.length * Short.BYTES;
        ByteBuffer buffer = BUFFERS.get();
        if (buffer == null || buffer.capacity() < byteCount) {
            buffer = ByteBuffer.allocateDirect(byteCount)
                    .order(ByteOrder.nativeOrder());
            BUFFERS.set(buffer);
        }
        buffer.clear();
        // The short view writes from byte 0 without moving the byte buffer's position, so the
        // limit must be set explicitly to mark the data's end.
        buffer.asShortBuffer().put(frames);
        buffer.limit(byteCount);
        // Each blocking write advances the buffer's position by the bytes it accepted, so the loop
        // ends once the whole block is consumed.
        while (buffer.hasRemaining()) {
            int written = track.write(buffer, buffer.remaining(),
                    AudioTrack.WRITE_BLOCKING);
            // A short or partial-frame write means the track failed
            if (written <= 0 || (written & 3) != 0) {
                throw new IllegalStateException("Stereo audio write failed");
            }
        }
    }
}
