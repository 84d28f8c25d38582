package com.norveria.voice;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker: takes the 16-bit stereo frames AudioTrack writes, in real
 * time, and measures them. sounding counts the written frames that are not silent; left and right
 * are the RMS levels of the last of them.
 */
@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {
    public static volatile long sounding;
    public static volatile double left, right;
    private long due;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        long now = System.nanoTime();
        due = Math.max(due, now) + size / 2 * 1_000_000_000L / VoiceWire.RATE;
        try { Thread.sleep(Math.max(0, (due - now) / 1_000_000)); } catch (InterruptedException e) { return 0; }
        double l = 0, r = 0;
        for (int i = offset; i + 1 < offset + size; i += 2) { l += data[i] * (double) data[i]; r += data[i + 1] * (double) data[i + 1]; }
        l = Math.sqrt(l / (size / 2)) / 32768; r = Math.sqrt(r / (size / 2)) / 32768;
        if (l + r > 0.002) { left = l; right = r; sounding++; }
        return size;
    }
}
