/*
 * Builds the little-endian client packets (position, state, ping and encrypted audio) and opens
 * incoming audio packets. Audio payloads are sealed with AES-256-GCM under a fresh random 12-byte
 * IV, and open tries each supplied room key until one authenticates.
 */
package com.norveria.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Binary framing and authenticated encryption for voice packets. */
public final class VoiceWire {
    public static final int RATE = 48000;
    /**
     * 960 samples at 48000 Hz is one 20 ms frame.
     */
    public static final int SAMPLES = 960;
    public static final int MAX_OPUS = 400;
    private static final SecureRandom RANDOM = new SecureRandom();

    private VoiceWire() { }

    public static byte[] position(int x, int y, int floor) {
        if (floor < 0 || floor > 255) throw new IllegalArgumentException("floor");
        // Ten bytes: type 2, x and y as 32-bit ints, then the floor byte.
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte)2).putInt(x).putInt(y).put((byte)floor).array();
    }

    public static byte[] state(int speaking, int muted) {
        // Each mask holds at most four bits, so 0x10 is rejected.
        if ((speaking & ~0x0f) != 0 || (muted & ~0x0f) != 0) throw new IllegalArgumentException("mask");
        return new byte[] {3, (byte)speaking, (byte)muted};
    }

    public static byte[] ping(long nonce) {
        // Nine bytes: type 4 followed by the 64-bit nonce.
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte)4).putLong(nonce).array();
    }

    public static byte[] audio(int channel, int sequence, byte[] opus, byte[] key)
            throws GeneralSecurityException {
        if (channel < 0 || channel > 3 || opus.length < 1 || opus.length > MAX_OPUS)
            throw new IllegalArgumentException("audio bounds");
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key, iv, opus);
        // Layout is type 1, channel, 16-bit sequence, a zero byte, the IV, then the ciphertext
        // with its 16-byte tag, so a 100-byte frame gives 17 + 116 = 133 bytes; only the low 16
        // bits of sequence are kept.
        return ByteBuffer.allocate(17 + encrypted.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte)1).put((byte)channel).putShort((short)sequence).put((byte)0)
                .put(iv).put(encrypted).array();
    }

    public static final class Incoming {
        public final int channel;
        public final long speaker;
        public final int sequence;
        /**
         * dx and dy are signed 16-bit offsets read from the wire, which VoicePlayback uses for
         * distance and panning.
         */
        public final int dx;
        public final int dy;
        public final byte[] opus;

        Incoming(int channel, long speaker, int sequence, int dx, int dy, byte[] opus) {
            this.channel = channel; this.speaker = speaker; this.sequence = sequence;
            this.dx = dx; this.dy = dy; this.opus = opus;
        }
    }

    public static Incoming open(byte[] packet, byte[][] keys) throws GeneralSecurityException {
        // 25 header bytes plus the 16-byte tag set the bounds: 42 bytes carry 1 byte of Opus and
        // 441 carry MAX_OPUS.
        if (packet.length < 42 || packet.length > 441 || (packet[0] & 0xff) != 0x81 || (packet[1] & 0xff) > 3)
            throw new IllegalArgumentException("incoming bounds");
        // Bytes 2–11 hold speaker, sequence, dx and dy; the IV sits at 13–24 and the ciphertext
        // follows.
        byte[] iv = Arrays.copyOfRange(packet, 13, 25);
        byte[] encrypted = Arrays.copyOfRange(packet, 25, packet.length);
        // A wrong key fails the GCM tag check with a GeneralSecurityException, so the next key is
        // tried; this lets two key epochs overlap.
        for (byte[] key : keys) {
            try {
                byte[] opus = crypt(Cipher.DECRYPT_MODE, key, iv, encrypted);
                ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                // Speaker ids are u32 on the wire and may exceed INT_MAX.
                return new Incoming(packet[1], Integer.toUnsignedLong(buffer.getInt(2)),
                        Short.toUnsignedInt(buffer.getShort(6)), buffer.getShort(8), buffer.getShort(10), opus);
            } catch (GeneralSecurityException ignored) {
            }
        }
        throw new GeneralSecurityException("voice authentication failed");
    }

    private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        // The key must be 32 bytes, which selects AES-256; a new Cipher is created for each call.
        if (key.length != 32) throw new GeneralSecurityException("room key length");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(data);
    }
}
