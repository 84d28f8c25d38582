/*
 * Wraps one native encoder or decoder handle from the voicecodec library, which is loaded when the
 * class initializes. The constructor creates the handle, encode or decode use it under the
 * instance lock, and close frees it; after that both calls throw.
 */
package com.norveria.voice;

public final class VoiceCodec implements AutoCloseable {
  static { System.loadLibrary("voicecodec"); }

  private long handle;

  public VoiceCodec(boolean encoder) {
    handle = create(encoder);
    if (handle == 0) throw new IllegalStateException("Opus initialization failed");
  }

  public synchronized byte[] encode(short[] frame) {
    if (handle == 0 || frame.length != VoiceWire.SAMPLES) throw new IllegalStateException("encoder state");
    return encode(handle, frame);
  }

  public synchronized short[] decode(byte[] packet) {
    if (handle == 0 || packet.length < 1 || packet.length > VoiceWire.MAX_OPUS)
      throw new IllegalStateException("decoder state");
    return decode(handle, packet);
  }

  @Override public synchronized void close() {
    if (handle != 0) { destroy(handle); handle = 0; }
  }

  private static native long create(boolean encoder);
  private static native void destroy(long handle);
  private static native byte[] encode(long handle, short[] frame);
  private static native short[] decode(long handle, byte[] packet);
}
