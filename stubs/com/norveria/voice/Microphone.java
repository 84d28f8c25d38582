package com.norveria.voice;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone: an AudioRecord source that gives a sine tone, or silence
 * at 0 Hz, paced in real time at 20 ms a 960-sample frame.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private static volatile int hertz;
    private long phase;
    private long due;

    public static void install() { ShadowAudioRecord.setSourceProvider(record -> new Microphone()); }

    public static void tone(int value) { hertz = value; }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        long now = System.nanoTime();
        due = Math.max(due, now) + size * 1_000_000_000L / VoiceWire.RATE;
        try { Thread.sleep(Math.max(0, (due - now) / 1_000_000)); } catch (InterruptedException e) { return 0; }
        int frequency = hertz;
        for (int i = 0; i < size; i++, phase++)
            data[offset + i] = (short) (frequency == 0 ? 0 : 8000 * Math.sin(2 * Math.PI * frequency * phase / VoiceWire.RATE));
        return size;
    }
}
