/*
 * Records microphone audio on a worker thread, applies gain, tracks a level meter and voice
 * activity, then encodes full frames and passes them to a Sink. Capture runs only while the user
 * has enabled it, the activity is in the foreground, the microphone is on in config, the relay is
 * ready and RECORD_AUDIO is granted. Every state change calls reconcile(), which either stops
 * capture or starts one worker. A generation counter ties the worker to its start: stop() bumps
 * it, the loop exits on a mismatch, and the worker's cleanup calls reconcile() again if the
 * generation moved. The worker reads volatile fields without the lock.
 */
package com.norveria.voice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

public final class VoiceCapture {
  public static final int PERMISSION_REQUEST = 47811;

  /**
   * transmitRevision() is polled on every read, and an odd value suppresses audio. frame()
   * receives the revision that was current when the frame's buffer started.
   */
  public interface Sink {
    long transmitRevision();
    void frame(byte[] opus, long transmitRevision);
    void status(boolean active, String reason);
  }

  private final Activity activity;
  private final Sink sink;
  private AudioRecord recorder;
  private Thread worker;
  private boolean enabled;
  private boolean foreground;
  private boolean permissionPending;
  private volatile boolean mic;
  private volatile boolean ptt = true;
  private volatile boolean down;
  public volatile boolean speaking;
  public volatile float level;
  private volatile float gain = 1f;
  private volatile float threshold = 0.015f;
  private volatile int generation;
  private boolean relayReady;

  public VoiceCapture(Activity activity, Sink sink) {
    this.activity = activity; this.sink = sink;
  }

  /**
   * This resets relayReady, so capture waits for relayReady(true). Permission is requested at most
   * once while a request is pending, and only in the foreground.
   */
  public synchronized void enableFromUser() {
    enabled = true; relayReady = false;
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      if (!permissionPending && foreground) {
        permissionPending = true;
        activity.requestPermissions(
            new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSION_REQUEST);
      }
      sink.status(false, "permission_required");
      return;
    }
    reconcile();
  }

  /**
   * The grant is not checked here; reconcile() checks the permission again.
   */
  public synchronized void permissionResult() {
    permissionPending = false;
    if (enabled) reconcile();
  }

  public synchronized boolean permissionPending() { return permissionPending; }

  public synchronized void foreground(boolean value) {
    foreground = value;
    // Leaving the foreground also releases push-to-talk.
    if (!value) { down = false; stop(); } else { reconcile(); }
  }

  public synchronized void disable() {
    enabled = false; relayReady = false; down = false; stop();
  }

  public synchronized void relayReady(boolean value) {
    relayReady = value; if (!value) down = false; reconcile();
  }

  public synchronized void config(boolean enabledMicrophone, boolean pushToTalk,
      float microphoneGain, float microphoneThreshold) {
    mic = enabledMicrophone; ptt = pushToTalk;
    // NaN falls back to the default, and other values are clamped: a gain of 10 becomes 4, and a
    // threshold of 0.5 becomes 0.2.
    gain = Float.isNaN(microphoneGain) ? 1f : Math.max(0.1f, Math.min(4f, microphoneGain));
    threshold = Float.isNaN(microphoneThreshold) ? 0.015f
        : Math.max(0.002f, Math.min(0.2f, microphoneThreshold));
    if (!mic) down = false;
    reconcile();
  }

  /**
   * This call takes no lock and can hold push-to-talk only while the microphone is enabled.
   */
  public void ptt(boolean active) { down = active && mic; }

  /**
   * Every caller holds the instance lock.
   */
  private void reconcile() {
    if (!enabled || !foreground || !mic || !relayReady
        || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
      stop(); return;
    }
    // A worker that is still alive after stop() keeps this from starting another one. Its finally
    // block calls reconcile() once it has exited.
    if (worker != null && worker.isAlive()) return;
    int current = ++generation, rate = VoiceWire.RATE, channels = AudioFormat.CHANNEL_IN_MONO,
      encoding = AudioFormat.ENCODING_PCM_16BIT;
    AudioRecord next;
    try {
      int minimum = AudioRecord.getMinBufferSize(rate, channels, encoding);
      if (minimum <= 0) throw new IllegalStateException("format unsupported");
      next = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
          channels, encoding, Math.max(minimum, VoiceWire.SAMPLES * 8));
      if (next.getState() != AudioRecord.STATE_INITIALIZED) {
        next.release(); throw new IllegalStateException("capture unavailable");
      }
    } catch (RuntimeException e) {
      // A failed start leaves recorder and worker unchanged and reports capture_unavailable.
      sink.status(false, "capture_unavailable"); return;
    }
    recorder = next;
    worker = new Thread(() -> capture(next, current), "GoldenVoice-capture");
    worker.start();
  }

  private void capture(AudioRecord record, int current) {
    String reason = "";
    try (VoiceCodec codec = new VoiceCodec(true)) {
      synchronized (this) {
        // A stop between creating and running the thread prevents recording from starting.
        if (current != generation) return;
        record.startRecording(); sink.status(true, "");
      }
      // 20 ms of mono 48 kHz audio per Opus frame
      short[] pcm = new short[VoiceWire.SAMPLES];
      int filled = 0; long holdUntil = 0, revision = -1;
      while (current == generation) {
        long transmit = sink.transmitRevision();
        // A new transmit revision discards the partial frame and the voice hold.
        if (transmit != revision) { revision = transmit; filled = 0; holdUntil = 0; }
        int read = record.read(pcm, filled, pcm.length - filled, AudioRecord.READ_BLOCKING);
        if (read <= 0) break;
        // Odd transmit revision: drop buffered audio
        if ((transmit & 1) != 0) { filled = 0; holdUntil = 0; continue; }
        // If the revision changed during the blocking read, the samples are discarded.
        if (transmit != sink.transmitRevision()) { filled = 0; holdUntil = 0; continue; }
        filled += read;
        if (filled < pcm.length) continue;
        filled = 0;
        float currentGain = gain;
        double sum = 0;
        for (int index = 0; index < pcm.length; index++) {
          // Energy is summed from the raw samples, and each scaled sample is clamped to the short
          // range.
          sum += pcm[index] * (double) pcm[index];
          pcm[index] = (short) Math.max(Short.MIN_VALUE,
            Math.min(Short.MAX_VALUE, pcm[index] * currentGain));
        }
        // RMS is normalised to full scale and then scaled by gain: an RMS of 3277 with gain 2
        // gives about 0.2.
        float frameLevel = (float) Math.sqrt(sum / pcm.length) / 32768f * currentGain;
        // The meter jumps up at once and otherwise eases 18% toward the new frame.
        level = frameLevel > level ? frameLevel : (level * 0.82f + frameLevel * 0.18f);
        long now = SystemClock.elapsedRealtime();
        boolean transmitNow = mic && (!ptt || down);
        // Voice over the threshold holds transmission for 600 ms, and while held the threshold
        // drops to 55%, so 0.015 becomes 0.00825.
        if (transmitNow && frameLevel > (holdUntil > now ? threshold * 0.55f : threshold))
          holdUntil = now + 600;
        speaking = transmitNow && (down || holdUntil > now);
        if (!transmitNow || (!down && holdUntil <= now)) continue;
        byte[] opus = codec.encode(pcm);
        synchronized (this) {
          // State may change during encoding, so it is checked again under the lock, and packets
          // of 2 bytes or less are dropped.
          if (current != generation || !enabled || !foreground || !relayReady
              || !mic || (ptt && !down) || opus == null || opus.length <= 2) continue;
          sink.frame(opus, revision);
        }
      }
    } catch (RuntimeException | LinkageError e) {
      synchronized (this) {
        if (current == generation) sink.status(false, reason = "capture_unavailable");
      }
    } finally {
      synchronized (this) {
        try { record.stop(); } catch (RuntimeException ignored) {}
        record.release();
        // Shared fields are cleared only if no newer recorder has replaced this one.
        if (recorder == record) {
          recorder = null; worker = null; speaking = false; level = 0;
          sink.status(false, reason);
          if (current != generation) reconcile();
        }
      }
    }
  }

  private void stop() {
    // Bumping the generation ends the worker loop, and the worker releases the recorder.
    generation++; speaking = false; level = 0;
    if (recorder != null) {
      try { recorder.stop(); } catch (RuntimeException ignored) {}
    }
    sink.status(false, "");
  }
}
