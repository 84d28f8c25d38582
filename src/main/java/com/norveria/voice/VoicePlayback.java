/*
 * Mixes decoded Opus audio from up to 32 remote speakers into one stereo AudioTrack on a dedicated
 * render thread. deliver decodes each packet into that speaker's queue and sets its left and right
 * gains. render takes one frame per ready speaker each cycle, scales the sum by the shared gain
 * and writes it out. Both run under this object's monitor except during the blocking write. A
 * generation counter tells a render thread its session has ended, and the requested flag lets that
 * thread start a replacement if start was called while it was still winding down.
 */
package com.norveria.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** One playback path; each speaker keeps its own Opus state, bounded queue and spatial gains. */
public final class VoicePlayback implements AutoCloseable {
    /**
     * Per-speaker state: sequence is -1 until the first accepted packet, last is the
     * elapsedRealtime of the latest one, and priming holds playback until three frames are queued.
     */
    private static final class Stream {
        final VoiceCodec codec = new VoiceCodec(false);
        final ArrayDeque<short[]> queue = new ArrayDeque<>();
        int sequence = -1;
        long last;
        float left = 1F;
        float right = 1F;
        boolean priming = true;
    }

    private final Map<Long, Stream> streams = new HashMap<>();
    private AudioTrack output;
    private Thread worker;
    private float gain = 1F;
    private boolean spatial = true;
    private boolean requested;
    /**
     * Volatile because render reads it in its loop and write condition without holding the lock.
     */
    private volatile int generation;

    public synchronized void config(float requestedGain, boolean perSpeaker) {
        // Clamps to 0–2, so 3.5 becomes 2 and -1 becomes 0; NaN falls back to unity.
        gain = Float.isNaN(requestedGain) ? 1F : Math.max(0F, Math.min(2F, requestedGain));
        spatial = perSpeaker;
    }

    public synchronized boolean start() {
        // Set before the worker check so a render thread still exiting after close will restart
        // playback.
        requested = true;
        if (worker != null) return true;
        try {
            int minimum = AudioTrack.getMinBufferSize(VoiceWire.RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) return false;
            // The buffer holds at least four 20 ms stereo 16-bit frames: 960 samples × 2 channels
            // × 2 bytes × 4 = 15360 bytes.
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(VoiceWire.RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimum, VoiceWire.SAMPLES * 4 * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) { track.release(); return false; }
            output = track;
            // The thread captures this generation, and any later increment ends its loop.
            int sessionGeneration = ++generation;
            worker = new Thread(() -> render(track, sessionGeneration), "GoldenVoice-playback");
            worker.start();
            return true;
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    public synchronized void deliver(VoiceWire.Incoming packet, int range) {
        if (output == null) return;
        Stream stream = streams.get(packet.speaker);
        if (stream == null) {
            // New speakers beyond 32 are ignored until one is forgotten or expires.
            if (streams.size() >= 32) return;
            stream = new Stream();
            streams.put(packet.speaker, stream);
        }
        if (stream.sequence >= 0) {
            // Sequence numbers wrap at 16 bits, and a forward step of 1 to 32767 is accepted.
            // Going from 65535 to 2 gives 3 and plays, from 10 to 5 gives 65531 and is dropped as
            // old, and a repeat gives 0 and is dropped.
            int distance = (packet.sequence - stream.sequence) & 0xFFFF;
            if (distance == 0 || distance > 32767) return;
        }
        // Recorded before decoding, so a packet that fails to decode still advances the sequence
        // and keeps the stream alive.
        stream.sequence = packet.sequence;
        stream.last = SystemClock.elapsedRealtime();
        short[] pcm = stream.codec.decode(packet.opus);
        if (pcm == null) return;
        stream.queue.add(pcm);
        while (stream.queue.size() > 8) stream.queue.remove();
        if (stream.queue.size() >= 3) stream.priming = false;

        stream.left = 1F;
        stream.right = 1F;
        // Only channel 0 is spatialized; other channels play at unity on both sides.
        if (spatial && packet.channel == 0) {
            double cap = Math.max(3, range);
            double distance = Math.hypot(packet.dx, packet.dy);
            // Loudness falls with distance relative to the range, floored at 0.12; at a distance
            // equal to cap the curve reaches 0 and the floor applies.
            double falloff = Math.max(0.12, Math.min(1.0, 1.0 - Math.pow(distance / cap, 1.4)));
            double side = Math.max(-1.0, Math.min(1.0, packet.dx / cap));
            // Negative (west) pans to the left, positive (east) to the right.
            double west = Math.sqrt((1.0 - side) * 0.5) * falloff;
            double east = Math.sqrt((1.0 + side) * 0.5) * falloff;
            // Constant-power panning scaled by about √2, so a centred speaker gets 0.707 × 1.414 ≈
            // 1.0 per side, while one at dx = cap gets left 0 and right about 0.17.
            stream.left = (float) (west * 1.414);
            stream.right = (float) (east * 1.414);
        }
    }

    public synchronized void forget(long speaker) {
        Stream stream = streams.remove(speaker);
        if (stream != null) stream.codec.close();
    }

    public synchronized void clear() {
        for (Stream stream : streams.values()) stream.codec.close();
        streams.clear();
    }

    public synchronized long[] active() {
        // Returns a fresh array of the current speaker ids.
        return streams.keySet().stream().mapToLong(Long::longValue).toArray();
    }

    private void render(AudioTrack track, int sessionGeneration) {
        try {
            // Checking inside the lock avoids playing a track whose session was already closed.
            synchronized (this) { if (sessionGeneration != generation) return; track.play(); }
            short[] shorts = new short[VoiceWire.SAMPLES * 2];
            float[] mix = new float[VoiceWire.SAMPLES * 2];
            while (sessionGeneration == generation) {
                Arrays.fill(mix, 0F);
                synchronized (this) {
                    if (sessionGeneration != generation) return;
                    Iterator<Stream> iterator = streams.values().iterator();
                    long now = SystemClock.elapsedRealtime();
                    while (iterator.hasNext()) {
                        Stream stream = iterator.next();
                        // Speakers silent for 15 seconds are dropped and their decoders closed.
                        if (now - stream.last > 15000) { stream.codec.close(); iterator.remove(); continue; }
                        if (stream.queue.isEmpty()) {
                            // After a 250 ms gap the stream re-primes and waits for three frames
                            // again, so a resumed talker does not stutter.
                            if (now - stream.last > 250) stream.priming = true;
                            continue;
                        }
                        if (stream.priming) continue;
                        short[] frame = stream.queue.remove();
                        for (int i = 0; i < VoiceWire.SAMPLES; i++) {
                            int base = i * 2;
                            // Each mono frame is added into both channels with that speaker's
                            // gains.
                            mix[base] += frame[i] * stream.left;
                            mix[base + 1] += frame[i] * stream.right;
                        }
                    }
                    for (int i = 0; i < shorts.length; i++) {
                        // Gain is applied after summing, then clamped to the 16-bit range, so
                        // overlapping talkers clip rather than wrap.
                        shorts[i] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i] * gain));
                    }
                }
                // The blocking write happens outside the lock so deliver can keep filling queues;
                // a generation change stops it partway through a frame.
                for (int offset = 0; offset < shorts.length && sessionGeneration == generation; ) {
                    int written = track.write(shorts, offset, shorts.length - offset, AudioTrack.WRITE_BLOCKING);
                    // A zero or negative result ends rendering, and the finally block releases the
                    // track.
                    if (written <= 0) return;
                    offset += written;
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            synchronized (this) {
                try { track.stop(); } catch (RuntimeException ignored) { }
                track.release();
                // Only the thread that owns the current output clears it; if its session ended but
                // playback is requested again, start builds a new track and worker.
                if (output == track) {
                    output = null; worker = null;
                    if (sessionGeneration != generation && requested) start();
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        requested = false;
        // Incrementing the generation stops the render loop; that thread, not this method,
        // releases the track.
        ++generation;
        clear();
        if (output != null) {
            // Pause and flush discard audio already queued in the track.
            try { output.pause(); output.flush(); } catch (RuntimeException ignored) { }
        }
    }
}
