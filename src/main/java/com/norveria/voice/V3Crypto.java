/*
 * Seals and opens voice media packets with AES-GCM under a per-sender key derived from the room
 * value and a shared secret. A 56-byte header binds room, lease, epoch, sender, sequence, channel
 * and length as authenticated data. open rebuilds that header from this object's own context, so a
 * packet made under any other context fails. Sealing counts sequences upward, and opening tracks
 * the highest sequence and a set of recent ones to refuse replays.
 */
package com.norveria.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class V3Crypto implements AutoCloseable {
    private final byte[] key, room, lease, prefix;
    private final long epoch, sender;
    private final int channel;
    private long next;
    private long highest = -1;
    private final HashSet<Long> seen = new HashSet<>();
    private boolean closed;

    public V3Crypto(int protocol, int channel, byte[] room, byte[] leaseId, long epoch, long sender,
             byte[] noncePrefix, byte[] secret) throws GeneralSecurityException {
        if (protocol < 1 || protocol > 3 || channel < 0 || channel > 3
                || room.length != 16 || leaseId.length != 16 || epoch < 1 || epoch > 0xffffffffL
                || sender <= 0 || noncePrefix.length != 8 || secret.length != 32)
            throw new IllegalArgumentException("invalid voice crypto context");
        this.room = room.clone(); this.lease = leaseId.clone(); this.prefix = noncePrefix.clone();
        this.epoch = epoch; this.sender = sender; this.channel = channel;
        byte[] label = "GoldenVoice/v3/sender\0".getBytes(StandardCharsets.UTF_8);
        // After the label come 31 bytes: protocol and channel (1 each), lease (16), sender (8),
        // epoch (4) and a trailing 1.
        byte[] info = ByteBuffer.allocate(label.length + 31).order(ByteOrder.LITTLE_ENDIAN)
            .put(label).put((byte)protocol).put((byte)channel).put(leaseId).putLong(sender)
            .putInt((int)epoch).put((byte)1).array();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(room, "HmacSHA256"));
        // Two HMAC-SHA256 steps: room keys a MAC over the secret to give root, then root keys a
        // MAC over info to give the AES key. root is zeroed on both success and failure.
        byte[] root = mac.doFinal(secret);
        try {
            mac.init(new SecretKeySpec(root, "HmacSHA256")); key = mac.doFinal(info);
        } finally { Arrays.fill(root, (byte)0); }
    }

    private byte[] header(long sequence, int length) {
        // Layout: magic 4, room 16, lease 16, epoch 4, sender 8, sequence 4 at offset 48, channel
        // 1, zero 1, length 2 at offset 54.
        return ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN)
            .put(new byte[]{ 'G','V','3','A' }).put(room).put(lease).putInt((int)epoch)
            .putLong(sender).putInt((int)sequence).put((byte)channel).put((byte)0)
            .putShort((short)length).array();
    }
    /**
     * An 8-byte prefix plus a big-endian 32-bit sequence makes the 12-byte GCM nonce, so a
     * sequence must not repeat under one key.
     */
    private byte[] nonce(long sequence) { return ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).put(prefix).putInt((int)sequence).array(); }
    private Cipher cipher(int mode, long sequence, byte[] header) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce(sequence)));
        cipher.updateAAD(header); return cipher;
    }
    public synchronized byte[] seal(byte[] codec) throws GeneralSecurityException {
        // Refuses once the 32-bit sequence space is spent, and also refuses empty or oversized
        // codec data.
        if (closed || next > 0xffffffffL || codec.length < 1 || codec.length > VoiceWire.MAX_OPUS) throw new IllegalStateException("voice lease renewal required");
        byte[] header = header(next, codec.length);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, next, header).doFinal(codec); next++;
        return ByteBuffer.allocate(header.length + encrypted.length).put(header).put(encrypted).array();
    }
    public synchronized byte[] open(byte[] packet) throws GeneralSecurityException {
        // 56 header bytes plus at least 1 codec byte plus a 16-byte tag gives 73; 472 caps codec
        // data at 400 bytes.
        if (closed || packet.length < 73 || packet.length > 472) throw new GeneralSecurityException("media bounds");
        ByteBuffer wire = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int length = Short.toUnsignedInt(wire.getShort(54)); long sequence = Integer.toUnsignedLong(wire.getInt(48));
        // The replay window is 256 wide: with highest at 1000, an unseen 745 passes and 744 fails.
        if (length < 1 || length > VoiceWire.MAX_OPUS || packet.length != length + 72 || seen.contains(sequence) || (highest >= 0 && sequence < highest && highest - sequence >= 256))
            throw new GeneralSecurityException("media replay or length");
        byte[] expected = header(sequence, length);
        if (!Arrays.equals(expected, Arrays.copyOf(packet, 56))) throw new GeneralSecurityException("media context");
        byte[] codec = cipher(Cipher.DECRYPT_MODE, sequence, expected).doFinal(packet, 56, packet.length - 56);
        // State changes only after decryption succeeds, so a rejected packet leaves the window
        // unchanged; pruning keeps seen inside the window.
        highest = Math.max(highest, sequence); seen.removeIf(value -> value < highest && highest - value >= 256); seen.add(sequence);
        return codec;
    }
    @Override public synchronized void close() {
        // Zeroes the key; later seal and open calls throw.
        if (closed) return; closed = true; seen.clear(); Arrays.fill(key, (byte)0);
    }
}
