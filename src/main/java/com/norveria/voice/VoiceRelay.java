/*
 * Authorizes a voice session over HTTPS, then holds a relay WebSocket that sends encrypted
 * microphone frames and passes decrypted incoming audio to a Sink. Public methods copy their
 * inputs and queue tasks on one worker thread, and nearly all mutable state is read and written
 * only there. A one-second clock task queues maintenance, which handles retry backoff, welcome and
 * reauthentication timeouts, ticket expiry, pings and renewal. Two wire formats are supported: a
 * legacy binary one with per-room key chains and in-band protocol 2 reauthentication, and a v3 one
 * with JSON text control messages and V3State sealing. Three counters drop stale work:
 * sessionRevision for superseded connects, epoch for retired sockets and requests, and
 * receiveRevision for audio queued under an older mute or rx setting.
 */
package com.norveria.voice;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONObject;

/** Authorizes voice sessions over HTTPS and keeps the relay WebSocket connection. */
public final class VoiceRelay implements AutoCloseable {
    /**
     * Called mostly from the worker thread, but mute also calls forget on the caller's thread.
     */
    public interface Sink { void status(JSONObject status); void needSession(); void audio(VoiceWire.Incoming audio, int proximity); void forget(long id); void resetPlayback(); }

    /**
     * One thread with a 64-slot queue; AbortPolicy makes execute throw when the queue is full,
     * enqueue turns that into false, and callers react by disconnecting or closing the socket with
     * 1008.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64),
            r -> new Thread(r, "GoldenVoice-relay"), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs the maintenance tick and the five-second hard timeout of each authorization request.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "GoldenVoice-clock"));
    private final Sink sink;
    /**
     * Room index 0..3 to the key id named by the grant; keys maps that id to its decoded secret
     * chain, whose first entry seals outgoing legacy audio.
     */
    private final Map<Integer, String> rooms = new HashMap<>();
    private final Map<String, byte[][]> keys = new HashMap<>();
    /**
     * Worker-side copy of the muted speaker ids; requestedMuted is the caller-side copy that takes
     * effect at once.
     */
    private final Set<Long> muted = new HashSet<>();
    /**
     * epoch rises on every retire, socket open, disconnect and close, so callbacks and tasks that
     * captured an older value return without acting.
     */
    private final AtomicLong epoch = new AtomicLong(), sessionRevision = new AtomicLong();
    /**
     * Volatile so disconnect and close can abort a request that is blocking the worker.
     */
    private volatile HttpsURLConnection activeHttp;
    private volatile boolean closed;
    private JSONObject session, grant, pendingGrant, roster;
    private String reauth = "", state = "idle", message = "";
    /**
     * rx 15 sets all four room bits; backoff is in seconds.
     */
    private int rx = 15, proximity = 8, tx, sequence, ping, backoff = 2;
    private long expires, reauthDeadline, retryAt, lastPing, self, activeSessionRevision, welcomeDeadline;
    private WebSocketClient socket;

    public VoiceRelay(Sink sink) {
        this.sink = sink;
        // Stops ticking once closed, because enqueue then returns false.
        timer.scheduleAtFixedRate(() -> enqueue(this::maintenance), 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Synchronized with disconnect and close, so a task is never handed to the worker after close
     * has marked it closed.
     */
    private synchronized boolean enqueue(Runnable task) {
        if (closed) return false;
        try { worker.execute(task); return true; } catch (RejectedExecutionException ignored) { return false; }
    }

    /**
     * The returned revision is echoed in status as sessionRevision once the task runs. An invalid
     * candidate disconnects right away.
     */
    public long connect(JSONObject candidate, boolean recovery) {
        long revision = sessionRevision.incrementAndGet();
        final JSONObject parsed;
        try { parsed = new JSONObject(candidate.toString()); VoicePolicy.session(parsed); } catch (Exception ignored) { disconnect(); return revision; }
        enqueue(() -> {
            // A later connect or disconnect has superseded this one.
            if (revision != sessionRevision.get()) return;
            activeSessionRevision = revision;
            // Same identity without recovery keeps the socket. Only in v3 mode does a changed
            // nonce cause a silent reauthorization.
            if (!recovery && session != null && VoicePolicy.sameIdentity(session, parsed)) {
                boolean reissued = v3Required && !session.optString("nonce").equals(parsed.optString("nonce"));
                session = parsed;
                if (reissued) authorize(true); else publish();
                return;
            }
            // A new identity may start on the legacy format again; the same identity stays pinned
            // to v3 once it was granted.
            if (session == null || !VoicePolicy.sameIdentity(session, parsed)) v3Required = false;
            retire(); session = parsed; authorize(false);
        });
        return revision;
    }

    /**
     * Clearing the queue discards pending frames and tasks, and cancelHttp unblocks an authorize
     * waiting on the network.
     */
    public synchronized void disconnect() {
        if (closed) return;
        sessionRevision.incrementAndGet();
        epoch.incrementAndGet(); cancelHttp(); worker.getQueue().clear();
        worker.execute(() -> { retire(); session = null; v3Required = false; status("idle", ""); });
    }

    public void config(int txMask, int rxMask) {
        VoiceWire.state(txMask, rxMask);
        // Bumping receiveRevision here, on the caller's thread, makes already queued incoming
        // audio from a room that was just disabled get dropped.
        if (requestedRx != rxMask) { receiveRevision.incrementAndGet(); requestedRx = rxMask; }
        // If the task cannot be queued, the whole session is dropped.
        if (!enqueue(() -> { tx = txMask; rx = rxMask; if (v3 != null) sendV3Config(); else send(VoiceWire.state(tx, rx)); })) disconnect();
    }

    /**
     * Position packets exist only in the legacy format.
     */
    public void position(int x, int y, int floor) { byte[] packet = VoiceWire.position(x, y, floor); enqueue(() -> { if (!v3Required) send(packet); }); }
    public void mute(Set<Long> ids) {
        Set<Long> copy = new HashSet<>(ids);
        if (!copy.equals(requestedMuted)) { receiveRevision.incrementAndGet(); requestedMuted = Collections.unmodifiableSet(copy); }
        // forget runs twice: at once for every id, then on the worker only for ids new to the
        // worker set, which covers audio decoded in between. Example: muted {1}, new set {1,2}: 1
        // and 2 are forgotten at once, and 2 again on the worker.
        for (long id : copy) sink.forget(id);
        enqueue(() -> { for (long id : copy) if (!muted.contains(id)) sink.forget(id); muted.clear(); muted.addAll(copy); });
    }
    /**
     * Frames are dropped rather than delayed. A queue of four or more tasks rejects the frame
     * before copying, and the audio is cloned because the caller may reuse its buffer.
     */
    public void frame(int room, byte[] audio, long generation, LongSupplier current) {
        long deadline = SystemClock.elapsedRealtime(), observedEpoch = epoch.get();
        if (worker.getQueue().size() >= 4) return;
        byte[] audioCopy = audio.clone();
        enqueue(() -> {
            // A frame older than 200 ms, from an old capture generation or epoch, or arriving
            // while not fully online, mid-reauth, expired, on a room outside tx or over a
            // congested socket is skipped.
            if (generation != current.getAsLong() || SystemClock.elapsedRealtime() - deadline > 200 || observedEpoch != epoch.get() || !state.equals("online") || !reauth.isEmpty() || SystemClock.elapsedRealtime() >= expires || (tx & (1 << room)) == 0 || socket == null || socket.hasBufferedData()) return;
            if (v3 != null) {
                // v3 audio waits until the server has acknowledged the current key material and
                // the last sent config matches tx and rx.
                if (v3AckMaterial != v3.revision || v3.configRevision != v3ConfigRevision || tx != v3SentTx || rx != v3SentRx) return;
                // Generation, epoch and age are checked again because sealing takes time.
                try { byte[] packet = v3.seal(room, audioCopy); if (packet != null && observedEpoch == epoch.get() && generation == current.getAsLong() && SystemClock.elapsedRealtime() - deadline <= 200) send(packet); } catch (Exception e) { fail("voice_crypto_unavailable"); }
                return;
            }
            byte[][] roomKeys = keys.get(rooms.get(room)); if (roomKeys == null) return;
            try {
                // The sequence rises once per sealed legacy frame, including frames later
                // discarded by the age check.
                byte[] packet = VoiceWire.audio(room, ++sequence, audioCopy, roomKeys[0]);
                if (generation == current.getAsLong() && SystemClock.elapsedRealtime() - deadline <= 200) send(packet);
            }
            catch (Exception e) { fail("voice_crypto_unavailable"); }
        });
    }

    /**
     * Blocks the worker for up to five seconds on HTTP. recovery keeps the current status visible
     * instead of showing authorizing.
     */
    private void authorize(boolean recovery) {
        if (session == null) return;
        if (!recovery) status("authorizing", "");
        long generation = epoch.get(), requestRevision = sessionRevision.get();
        try {
            long requested = SystemClock.elapsedRealtime();
            JSONObject next = post(session.getString("api"), VoicePolicy.request(session));
            // The request was overtaken by a retire, disconnect or new connect while it ran.
            if (generation != epoch.get() || requestRevision != sessionRevision.get()) return;
            // A refused grant asks for a new session, and the throw routes into the failure path.
            if (!next.optBoolean("ok")) { sink.needSession(); throw new IllegalStateException("grant refused"); }
            if (next.optInt("protocol") == 3) {
                // The lifetime is in milliseconds and renewal comes at half of it: 60000 gives a
                // renewal 30 s after the grant.
                int lifetime = V3Policy.grant(next, session, SystemClock.elapsedRealtime() - requested);
                retire(); grant = next; v3Required = true;
                JSONObject identity = next.getJSONObject("identity");
                v3 = new V3State(V3Policy.world(session), V3State.integer(identity, "characterId", 1L, 0xFFFFFFFFL), identity.getString("boot"), identity.getString("session"), sink::forget);
                expires = SystemClock.elapsedRealtime() + lifetime; v3RenewAt = SystemClock.elapsedRealtime() + lifetime / 2;
                // -1 for the sent masks forces the first config to be sent; -1 for the
                // acknowledged material blocks capture until an acknowledgement arrives.
                v3ConfigRevision = 0; v3AckMaterial = -1; v3SentRx = -1; v3SentTx = -1; v3QueuedControls = 0; v3BufferedSince = 0;
                openSocket(); return;
            }
            // Once v3 was granted for this identity, a legacy grant is rejected.
            VoicePolicy.require(!v3Required);
            VoicePolicy.grant(next, session, System.currentTimeMillis() / 1000);
            // Protocol 2 renews on the existing socket. The new keys are installed only when the
            // relay acknowledges the random request id within 5 s; until then capture stops
            // because reauth is not empty.
            if (recovery && VoicePolicy.protocol(session) == 2) {
                VoicePolicy.require(VoicePolicy.integer(next, "peerId") == self);
                pendingGrant = next; reauth = UUID.randomUUID().toString().replace("-", "");
                reauthDeadline = SystemClock.elapsedRealtime() + 5000; publish();
                // 5: reauthentication request
                send(jsonPacket(5, new JSONObject().put("protocol", 2).put("ticket", next.getString("ticket")).put("requestId", reauth)));
            } else {
                install(next); openSocket();
            }
        } catch (Exception ignored) {
            // Failures of superseded requests or after close are not reported.
            if (!closed && requestRevision == sessionRevision.get()) fail("voice_authorization_failed");
        }
    }

    /**
     * Old secrets are zeroed before the new grant is read.
     */
    private void install(JSONObject next) throws Exception {
        clearKeys(); grant = next;
        JSONObject allRooms = next.getJSONObject("rooms"), roomKeys = next.getJSONObject("keys");
        for (int room = 0; room < 4; ++room) if (allRooms.has(V3State.NAMES[room])) rooms.put(room, allRooms.getString(V3State.NAMES[room]));
        for (Iterator<String> keysIterator = roomKeys.keys(); keysIterator.hasNext();) {
            String kid = keysIterator.next(); JSONArray k = roomKeys.getJSONObject(kid).getJSONArray("k");
            byte[][] chain = new byte[k.length()][]; for (int i = 0; i < chain.length; ++i) chain[i] = Base64.getDecoder().decode(k.getString(i));
            keys.put(kid, chain);
        }
        // ttl is in seconds. For protocol 2 the result is clamped to the absolute expiresAt
        // converted to the monotonic clock: ttl 300 with expiresAt 120 s away gives 120 s.
        expires = SystemClock.elapsedRealtime() + VoicePolicy.integer(next, "ttl") * 1000;
        if (VoicePolicy.protocol(session) == 2) expires = Math.min(expires, SystemClock.elapsedRealtime() + (VoicePolicy.integer(next, "expiresAt") - System.currentTimeMillis() / 1000) * 1000);
        pendingGrant = null; reauth = "";
    }

    private void openSocket() throws Exception {
        // The epoch is bumped before the old socket is closed, so its onClose task sees a stale
        // generation and does not fail the new connection.
        epoch.incrementAndGet(); if (socket != null) socket.closeConnection(1000, "retired"); long generation = epoch.get();
        JSONObject transport = grant.getJSONObject("relay");
        URI uri = new URI("wss", null, transport.getString("host"), (int) VoicePolicy.integer(transport, "port"), transport.getString("path"), null, null);
        status("connecting", ""); welcomeDeadline = SystemClock.elapsedRealtime() + 10000;
        // Frames are limited to 256 KiB and the connect timeout is 5000 ms.
        socket = new WebSocketClient(uri, new Draft_6455(Collections.singletonList(new DefaultExtension()), Collections.singletonList(new Protocol("")), 256 * 1024), null, 5000) {
            // Makes the TLS layer check the relay certificate against the host name.
            @Override protected void onSetSSLParameters(SSLParameters parameters) { parameters.setEndpointIdentificationAlgorithm("HTTPS"); }
            // The v3 hello carries the ticket and capabilities. The legacy hello, type 0, is
            // followed by the current tx/rx state.
            @Override public void onOpen(ServerHandshake ignored) { enqueue(() -> { if (generation != epoch.get()) return; try {
                if (v3 != null) { sendV3(new JSONObject().put("t", "hello").put("v", 3).put("ticket", grant.getString("ticket")).put("caps", new JSONArray().put("gv3-aesgcm").put("gv3-ack").put("gv3-roster-delta"))); return; }
                JSONObject hello = new JSONObject().put("ticket", grant.getString("ticket")).put("rx", rx); if (VoicePolicy.protocol(session) == 2) hello.put("protocol", 2);
                // 0: hello
                send(jsonPacket(0, hello)); send(VoiceWire.state(tx, rx));
            } catch (Exception e) { fail("voice_handshake_failed"); } }); }
            // Text frames are valid only in v3. Each one is applied and acknowledged, then the
            // config is sent. v3 is checked again after each send, because control backpressure
            // can fail and retire the session.
            @Override public void onMessage(String text) { if (!enqueue(() -> { if (generation != epoch.get()) return; if (v3 == null) { fail("voice_binary_required"); return; } try { JSONObject acknowledgement = v3.apply(text, rx); sendV3(acknowledgement); if (v3 == null) return; v3AckMaterial = v3.revision; self = v3.self; roster = v3.roster; sendV3Config(); if (v3 == null) return; backoff = 2; status("online", ""); } catch (Exception e) { fail("voice_invalid_state"); } })) close(1008, "backpressure"); }
            // -127 is 0x81, a legacy audio packet
            @Override public void onMessage(ByteBuffer buffer) { if (buffer.remaining() > 256 * 1024) { close(1009, "message size"); return; } byte[] packet = new byte[buffer.remaining()]; buffer.get(packet); long controlRevision = receiveRevision.get(), deadline = SystemClock.elapsedRealtime(); if (packet.length > 0 && packet[0] == 71 && worker.getQueue().size() >= 8) return; if (!enqueue(() -> { if (generation != epoch.get()) return; if (v3 != null) { if (controlRevision != receiveRevision.get() || SystemClock.elapsedRealtime() - deadline > 200) return; receiveV3(packet, controlRevision); return; } if (packet.length == 0 || packet[0] != -127 || controlRevision == receiveRevision.get()) receive(packet); })) close(1008, "backpressure"); }
            // Closes caused by retire or openSocket carry an old generation and are ignored.
            @Override public void onClose(int code, String reason, boolean remote) { enqueue(() -> { if (generation == epoch.get()) fail("voice_disconnected"); }); }
            @Override public void onError(Exception ignored) { enqueue(() -> { if (generation == epoch.get()) fail("voice_transport_failed"); }); }
        };
        // The library pings and drops the connection after 20 seconds without a response.
        socket.setConnectionLostTimeout(20); socket.connect();
    }

    private void receive(byte[] packet) {
        if (packet.length == 0) return;
        try {
            int type = packet[0] & 0xFF;
            if (type == 129) { // audio
                // Legacy audio needs at least 42 bytes; byte 1 is the room, and bytes 2..5 hold
                // the unsigned little-endian speaker id.
                if (!state.equals("online") || !reauth.isEmpty() || SystemClock.elapsedRealtime() >= expires || packet.length < 42) return;
                int channel = packet[1] & 0xFF;
                if (channel > 3 || (rx & (1 << channel)) == 0 || (requestedRx & (1 << channel)) == 0) return;
                long controlRevision = receiveRevision.get(); long speaker = Integer.toUnsignedLong(ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(2));
                if (muted.contains(speaker) || requestedMuted.contains(speaker)) return;
                byte[][] roomKeys = keys.get(rooms.get(channel)); if (roomKeys == null) return;
                try {
                    VoiceWire.Incoming incoming = VoiceWire.open(packet, roomKeys);
                    // Packets that fail authentication are dropped silently, and the proximity
                    // comes from the welcome.
                    if (controlRevision == receiveRevision.get()) sink.audio(incoming, proximity);
                } catch (GeneralSecurityException ignored) {}
            } else if (type == 131) { // pong
                // The pong echoes our ping timestamp at offset 1; the round trip is clamped to
                // 0..60000 ms.
                if (packet.length < 17) return;
                ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                ping = (int) Math.max(0, Math.min(60000, SystemClock.elapsedRealtime() - buffer.getLong(1))); publish();
            } else {
                // Every other type carries UTF-8 JSON after the type byte; unknown types are
                // parsed and ignored.
                JSONObject message = new JSONObject(new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
                if (type == 128) { // welcome
                    // For protocol 2 the welcomed id must match the granted peerId; welcome resets
                    // the backoff.
                    self = VoicePolicy.integer(message, "id"); proximity = message.optInt("prox", 8);
                    if (VoicePolicy.protocol(session) == 2) VoicePolicy.require(self != 0 && self == VoicePolicy.integer(grant, "peerId"));
                    backoff = 2; status("online", "");
                }
                else if (type == 130) { roster = message; publish(); } // roster
                else if (type == 133) { VoicePolicy.require(pendingGrant != null && !reauth.isEmpty()); VoicePolicy.ack(message, reauth, pendingGrant, System.currentTimeMillis() / 1000); install(pendingGrant); publish(); } // reauthentication accepted
                else if (type == 132) { sink.needSession(); fail("voice_relay_refused"); } // error
            }
        } catch (Exception ignored) { fail("voice_invalid_message"); }
    }

    /**
     * Counts control messages sent while the socket still has buffered data; more than eight, or
     * over one second buffered, fails the session. An empty buffer resets the count to this
     * message.
     */
    private void sendV3(JSONObject message) throws Exception {
        if (socket == null || !socket.isOpen()) return;
        long now = SystemClock.elapsedRealtime();
        if (socket.hasBufferedData()) {
            if (v3BufferedSince == 0) v3BufferedSince = now;
            if (++v3QueuedControls > 8 || now - v3BufferedSince > 1000) { fail("voice_control_backpressure"); return; }
        } else { v3QueuedControls = 1; v3BufferedSince = 0; }
        socket.send(message.toString());
    }
    private void sendV3Config() {
        // Sends nothing before the lease has started, and nothing when the masks match the last
        // ones sent.
        if (v3 == null || v3.expires == 0 || socket == null || !socket.isOpen() || (v3SentTx == tx && v3SentRx == rx)) return;
        try {
            // At most one transmit room is allowed. tx 4 sends NAMES[2]; rx 5 sends NAMES[0] and
            // NAMES[2].
            V3State.require(Integer.bitCount(tx) <= 1); JSONArray receivers = new JSONArray();
            for (int room = 0; room < 4; ++room) if ((rx & (1 << room)) != 0) receivers.put(V3State.NAMES[room]);
            v3SentRx = rx; v3SentTx = tx;
            sendV3(new JSONObject().put("t", "config").put("revision", ++v3ConfigRevision).put("rx", receivers).put("tx", tx == 0 ? JSONObject.NULL : V3State.NAMES[Integer.numberOfTrailingZeros(tx)]));
        } catch (Exception e) { fail("voice_configuration_failed"); }
    }
    private void receiveV3(byte[] packet, long controlRevision) {
        // v3 audio is 73..472 bytes, with the room at offset 52 and a little-endian 64-bit speaker
        // id at offset 40.
        if (packet.length < 73 || packet.length > 472 || SystemClock.elapsedRealtime() >= expires || !state.equals("online")) return;
        int channel = packet[52] & 0xFF; if (channel > 3 || (requestedRx & (1 << channel)) == 0) return;
        long speaker = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getLong(40); if (requestedMuted.contains(speaker) || muted.contains(speaker)) return;
        // Mute and room are checked again after decryption; the proximity is fixed at 8.
        try { VoiceWire.Incoming incoming = v3.open(packet); if (incoming != null && controlRevision == receiveRevision.get() && !requestedMuted.contains(speaker) && (requestedRx & (1 << channel)) != 0) sink.audio(incoming, 8); }
        catch (GeneralSecurityException ignored) {}
        catch (Exception e) { fail("voice_crypto_unavailable"); }
    }
    /**
     * The order matters: error retries, then connecting times out after 10 s, and only an online
     * session goes on to reauth, expiry, lease and renewal checks.
     */
    private void maintenance() {
        long now = SystemClock.elapsedRealtime(); if (session == null) return;
        if (state.equals("error")) { if (now >= retryAt) authorize(false); return; }
        if (state.equals("connecting") && now >= welcomeDeadline) { fail("voice_welcome_timeout"); return; }
        if (!state.equals("online")) return;
        if (!reauth.isEmpty()) { if (now >= reauthDeadline) fail("voice_reauth_timeout"); return; }
        if (now >= expires) { fail("voice_ticket_expired"); sink.needSession(); return; }
        if (v3 != null) { if (v3.expires != 0 && now >= v3.expires) { fail("voice_native_lease_expired"); return; } if (now >= v3RenewAt) authorize(true); return; }
        if (now - lastPing >= 5000) { lastPing = now; send(VoiceWire.ping(now)); }
        // Protocol 2 renews 10 s before expiry; otherwise half the ttl, capped at two minutes: ttl
        // 60 gives 30000 ms, ttl 600 gives 120000.
        long renewalWindow = VoicePolicy.protocol(session) == 2 ? 10000 : Math.min(120000, VoicePolicy.integer(grant, "ttl") * 500);
        if (now >= expires - renewalWindow) authorize(true);
    }
    /**
     * Packets are silently dropped when no socket is open.
     */
    private void send(byte[] packet) { if (socket != null && socket.isOpen()) socket.send(packet); }
    /**
     * The error state publishes a fixed user-facing message, not the failure code.
     */
    private void status(String nextState, String nextMessage) { state = nextState; message = nextState.equals("error") ? "Servico de voz indisponivel. Tente novamente mais tarde." : nextMessage; publish(); }
    /**
     * captureReady repeats the conditions frame checks before sending.
     */
    private void publish() { try { sink.status(new JSONObject().put("t", "status").put("state", state).put("message", message).put("sessionRevision", activeSessionRevision).put("captureReady", state.equals("online") && reauth.isEmpty() && SystemClock.elapsedRealtime() < expires && socket != null && socket.isOpen() && (v3 == null || (v3AckMaterial == v3.revision && v3.configRevision == v3ConfigRevision))).put("ping", ping).put("id", self).put("roster", roster == null ? JSONObject.NULL : roster)); } catch (Exception ignored) {} }
    /**
     * Retry delays double from 2 s up to 30 s: 2, 4, 8, 16, 30, 30.
     */
    private void fail(String code) { retire(); retryAt = SystemClock.elapsedRealtime() + backoff * 1000L; backoff = Math.min(30, backoff * 2); status("error", code); }
    private void clearKeys() { for (byte[][] chain : keys.values()) for (byte[] secret : chain) Arrays.fill(secret, (byte) 0); keys.clear(); rooms.clear(); }
    /**
     * Keeps session so maintenance can reauthorize; everything from the grant is dropped and
     * playback is reset.
     */
    private void retire() { epoch.incrementAndGet(); if (socket != null) { socket.closeConnection(1000, "retired"); socket = null; } if (v3 != null) { v3.close(); v3 = null; } clearKeys(); grant = null; pendingGrant = null; reauth = ""; self = 0; roster = null; sink.resetPlayback(); }
    /**
     * The final retire still runs on the worker; shutdown lets that task finish.
     */
    @Override public synchronized void close() { if (closed) return; closed = true; epoch.incrementAndGet(); cancelHttp(); timer.shutdownNow(); worker.getQueue().clear(); worker.execute(() -> { try { retire(); } finally { session = null; muted.clear(); } }); worker.shutdown(); }
    /**
     * One type byte followed by UTF-8 JSON.
     */
    private static byte[] jsonPacket(int type, JSONObject value) { byte[] body = value.toString().getBytes(StandardCharsets.UTF_8); return ByteBuffer.allocate(body.length + 1).put((byte) type).put(body).array(); }
    /**
     * -1 marks nothing acknowledged or nothing sent yet.
     */
    private long v3RenewAt, v3BufferedSince, v3AckMaterial = -1; private long v3ConfigRevision; private int v3QueuedControls, v3SentRx = -1, v3SentTx = -1; private V3State v3; private boolean v3Required;
    /**
     * Written on callers' threads, read on the worker; volatile so changes are seen at once.
     */
    private volatile int requestedRx = 15;
    /**
     * Replaced whole as an unmodifiable snapshot, never changed in place.
     */
    private volatile Set<Long> requestedMuted = Collections.emptySet();
    private final AtomicLong receiveRevision = new AtomicLong();
    private void cancelHttp() { HttpsURLConnection current = activeHttp; if (current != null) current.disconnect(); }
    /**
     * Redirects are off. The timer disconnects after 5 s as an overall cap beside the connect and
     * read timeouts. Only status 200 is accepted, the body is limited to 256 KiB, and activeHttp
     * is cleared only if it still holds this connection.
     */
    private JSONObject post(String rawUrl, JSONObject body) throws Exception { URI uri = new URI(rawUrl); HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection(); synchronized (this) { if (closed) throw new IllegalStateException("closed"); activeHttp = connection; } ScheduledFuture<?> timeout = timer.schedule(connection::disconnect, 5, TimeUnit.SECONDS); long responseDeadline = SystemClock.elapsedRealtime() + 5000; connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true); byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(bytes.length); try { try (OutputStream output = connection.getOutputStream()) { output.write(bytes); } if (connection.getResponseCode() != 200) throw new IllegalStateException("ticket HTTP status"); try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; for (int length; (length = input.read(buffer)) != -1; ) { if (SystemClock.elapsedRealtime() >= responseDeadline || closed) throw new IllegalStateException("ticket deadline"); if (output.size() + length > 256 * 1024) throw new IllegalStateException("ticket size"); output.write(buffer, 0, length); } return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); } } finally { timeout.cancel(false); connection.disconnect(); if (activeHttp == connection) activeHttp = null; } }
}
