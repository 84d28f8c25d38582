/*
 * Unit checks for the voice rules, with no relay involved: VoiceWire framing and opening,
 * VoicePolicy checks on sessions, requests, grants and acknowledgements, the port walk of
 * VoicePortSelector, and a live VoiceLocalControl WebSocket server on loopback. The helpers build
 * the inputs: incoming re-frames a client packet as the relay does, p1 and p2 make protocol 1 and
 * 2 sessions, and grant makes a protocol 2 grant matching p2. Every negative case goes through
 * refused, which counts only the named exception types as a refusal.
 */
package com.norveria.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under the voice jobs: framing, grants, the port walk and the control channel. */
public class VoiceRulesTest {
    /**
     * Two 32-byte keys that differ only in their first byte, so a packet sealed with KEY must not
     * open under OTHER.
     */
    static final byte[] KEY = new byte[32], OTHER = new byte[32];
    static { OTHER[0] = 1; }

    interface Check { void run() throws Exception; }

    /** The check throws: IllegalArgumentException for a broken rule, GeneralSecurityException or JSONException where named. */
    static void refused(Check check) {
        // Any other exception, such as a NullPointerException, fails the test rather than passing
        // as a refusal.
        try { check.run(); } catch (IllegalArgumentException | GeneralSecurityException | org.json.JSONException expected) { return; }
        catch (Exception other) { throw new AssertionError(other); }
        fail("accepted");
    }

    /** The relay's re-framing of a client audio packet, as the stand-in does it. */
    static byte[] incoming(byte[] audio, long speaker, int dx, int dy) {
        // The client's first five bytes become thirteen: 0x81, the channel byte, a 4-byte speaker,
        // client bytes 2 and 3 (read back below as the sequence), dx and dy as little-endian
        // shorts and a zero byte. The rest of the client packet follows unchanged, so a 36-byte
        // packet comes out as 44 bytes.
        return ByteBuffer.allocate(audio.length + 8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x81).put(audio[1])
                .putInt((int) speaker).put(audio, 2, 2).putShort((short) dx).putShort((short) dy).put((byte) 0)
                .put(audio, 5, audio.length - 5).array();
    }

    @Test
    public void wireFramesAndOpensAudio() throws Exception {
        byte[] audio = VoiceWire.audio(2, 70000, new byte[] { 9, 8, 7 }, KEY);
        // The three opus bytes grow by a fixed 33 bytes.
        assertEquals(17 + 3 + 16, audio.length);
        // Keys are tried in the order given: OTHER fails and KEY opens. Speaker 0xfffffff0 comes
        // back as a positive long, so it is read unsigned, and sequence 70000 keeps only its low
        // 16 bits, 4464.
        VoiceWire.Incoming in = VoiceWire.open(incoming(audio, 0xfffffff0L, -3, 5), new byte[][] { OTHER, KEY });
        assertEquals(0xfffffff0L, in.speaker);
        assertEquals(70000 & 0xffff, in.sequence);
        assertEquals(2, in.channel);
        assertEquals(-3, in.dx);
        assertEquals(5, in.dy);
        assertArrayEquals(new byte[] { 9, 8, 7 }, in.opus);
        refused(() -> VoiceWire.open(incoming(audio, 1, 0, 0), new byte[][] { OTHER }));
        byte[] badChannel = incoming(audio, 1, 0, 0);
        // Channel 4 is refused both when opening and when framing, while channel 2 above is
        // accepted.
        badChannel[1] = 4;
        refused(() -> VoiceWire.open(badChannel, new byte[][] { KEY }));
        refused(() -> VoiceWire.audio(4, 1, new byte[1], KEY));
        // An opus payload of 401 bytes is refused, as is a 16-byte key on the next line.
        refused(() -> VoiceWire.audio(0, 1, new byte[401], KEY));
        refused(() -> VoiceWire.audio(0, 1, new byte[1], new byte[16]));
        byte[] position = VoiceWire.position(-2, 300, 7);
        // x is a little-endian int right after the first byte, and z takes byte 9 on its own, so a
        // z of 256 is refused below.
        assertEquals(-2, ByteBuffer.wrap(position).order(ByteOrder.LITTLE_ENDIAN).getInt(1));
        assertEquals(7, position[9]);
        refused(() -> VoiceWire.position(0, 0, 256));
        refused(() -> VoiceWire.state(16, 0));
        // A state packet is the byte 3 followed by its two arguments; a first argument of 16 is
        // refused.
        assertArrayEquals(new byte[] { 3, 4, 13 }, VoiceWire.state(4, 13));
        assertEquals(9, VoiceWire.ping(5).length);
    }

    /**
     * A protocol 1 session has no protocol field at all.
     */
    static JSONObject p1() throws Exception {
        return new JSONObject().put("api", "https://voice.example/api/voice.php").put("name", "Alice").put("nonce", "n");
    }

    static JSONObject p2() throws Exception {
        return new JSONObject().put("protocol", 2).put("api", VoicePolicy.API).put("nonce", "0123456789abcdef")
                .put("identityNamespace", "a".repeat(64)).put("engineSessionId", "b".repeat(64)).put("callId", "c".repeat(32))
                .put("worldId", "golden").put("characterId", 5);
    }

    static JSONObject grant(String room, long now) throws Exception {
        JSONObject session = p2();
        String key = Base64.getEncoder().encodeToString(KEY);
        JSONObject identity = new JSONObject();
        // The grant's identity copies p2's five identity fields, so a change to any one of them
        // must make the grant fail.
        for (String field : new String[] { "identityNamespace", "worldId", "characterId", "engineSessionId", "callId" })
            identity.put(field, session.get(field));
        // expiresAt is now plus the 30-second ttl, the latest value the policy accepts. The keys
        // object holds KEY in base64 under the room that private maps to.
        return new JSONObject().put("ok", true).put("ticket", "t").put("protocol", 2).put("ttl", 30).put("identity", identity)
                .put("peerId", 7).put("expiresAt", now + 30).put("membershipRevision", 1)
                .put("relay", new JSONObject().put("host", "voice.example").put("port", 443).put("path", "/voice-v2").put("tls", true))
                .put("rooms", new JSONObject().put("private", room))
                .put("keys", new JSONObject().put(room, new JSONObject().put("k", new JSONArray().put(key))));
    }

    @Test
    public void sessionsAndRequestsFollowTheirProtocol() throws Exception {
        VoicePolicy.session(p1());
        VoicePolicy.session(p2());
        refused(() -> VoicePolicy.session(p1().put("api", "http://voice.example/api")));
        refused(() -> VoicePolicy.session(p1().put("api", "https://u@voice.example/api")));
        refused(() -> VoicePolicy.session(p1().put("name", "")));
        // The protocol must be an integral number: 1.5 and the string "1" are refused, while 2.0
        // counts as 2 further down.
        refused(() -> VoicePolicy.session(p1().put("protocol", 1.5)));
        refused(() -> VoicePolicy.session(p1().put("protocol", "1")));
        refused(() -> VoicePolicy.session(p2().put("nonce", "short")));
        refused(() -> VoicePolicy.session(p2().put("worldId", "nostalrius")));
        refused(() -> VoicePolicy.session(p2().put("callId", "C".repeat(32))));
        assertEquals(2, VoicePolicy.protocol(p2().put("protocol", 2.0)));

        // A protocol 1 session sends no protocol field. An api on game.example with a worldId
        // query turns the request into protocol 3, carrying the name.
        assertFalse(VoicePolicy.request(p1()).has("protocol"));
        JSONObject v3 = VoicePolicy.request(p1().put("api", "https://game.example/api/voice.php?worldId=golden"));
        assertEquals(3, v3.getInt("protocol"));
        assertEquals("Alice", v3.getString("name"));
        assertEquals("c".repeat(32), VoicePolicy.request(p2()).getString("callId"));

        // Identity ignores the nonce and compares characterId by value, so 5.0 matches 5; for
        // protocol 1, the name decides.
        assertTrue(VoicePolicy.sameIdentity(p2(), p2().put("characterId", 5.0).put("nonce", "another-nonce-0123")));
        assertFalse(VoicePolicy.sameIdentity(p2(), p2().put("characterId", 6)));
        assertFalse(VoicePolicy.sameIdentity(p1(), p1().put("name", "Bob")));
    }

    @Test
    public void grantsAndAcknowledgementsAreChecked() throws Exception {
        long now = 1000;
        // The protocol 2 room is d2: followed by the session's callId; a grant that names any
        // other room is refused.
        String room = "d2:" + "c".repeat(32);
        VoicePolicy.grant(grant(room, now), p2(), now);
        refused(() -> VoicePolicy.grant(grant("d2:other", now), p2(), now));
        // expiresAt must come after now and no later than now plus ttl. With now 1000 and ttl 30,
        // 1031 and 1000 are refused and 1030 passes.
        refused(() -> VoicePolicy.grant(grant(room, now).put("expiresAt", now + 31), p2(), now));
        refused(() -> VoicePolicy.grant(grant(room, now).put("expiresAt", now), p2(), now));
        // 4294967296 is one past the unsigned 32-bit range.
        refused(() -> VoicePolicy.grant(grant(room, now).put("peerId", 4294967296L), p2(), now));
        refused(() -> { JSONObject g = grant(room, now); g.getJSONObject("relay").put("host", "game.example"); VoicePolicy.grant(g, p2(), now); });
        refused(() -> { JSONObject g = grant(room, now); g.getJSONObject("identity").put("characterId", 6); VoicePolicy.grant(g, p2(), now); });
        // Protocol 1 takes any relay and rooms, within the shared bounds.
        JSONObject open = grant("world", now).put("ttl", 3600);
        open.getJSONObject("relay").put("host", "relay.example").put("path", "/relay");
        VoicePolicy.grant(open, p1(), now);
        refused(() -> VoicePolicy.grant(new JSONObject(open.toString()).put("ttl", 3601), p1(), now));
        refused(() -> { JSONObject g = new JSONObject(open.toString()); g.getJSONObject("relay").put("path", "//host/x"); VoicePolicy.grant(g, p1(), now); });
        refused(() -> { JSONObject g = new JSONObject(open.toString()); g.getJSONObject("relay").put("tls", false); VoicePolicy.grant(g, p1(), now); });
        refused(() -> { JSONObject g = new JSONObject(open.toString()); g.getJSONObject("keys").getJSONObject("world").put("k", new JSONArray().put("AAAA")); VoicePolicy.grant(g, p1(), now); });
        refused(() -> VoicePolicy.grant(new JSONObject(open.toString()).put("ok", false), p1(), now));

        JSONObject pending = grant(room, now);
        JSONObject ack = new JSONObject().put("protocol", 2).put("id", 7).put("requestId", "r1").put("membershipRevision", 1).put("expiresAt", now + 30);
        VoicePolicy.ack(ack, "r1", pending, now);
        refused(() -> VoicePolicy.ack(ack, "r2", pending, now));
        // An expiry one second short of the grant's 1030 is refused, and at now 1030 the grant
        // itself has run out.
        refused(() -> VoicePolicy.ack(new JSONObject(ack.toString()).put("expiresAt", now + 29), "r1", pending, now));
        refused(() -> VoicePolicy.ack(ack, "r1", pending, now + 30));
    }

    @Test
    public void portSelectorWalksOnlyPastConflicts() {
        List<Integer> tried = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        VoicePortSelector.Observer observer = new VoicePortSelector.Observer() {
            @Override public void ready(int port) { seen.add(port); }
            @Override public void failed() { seen.add("failed"); }
        };
        // 47811 and 47812 are taken, 47813 binds.
        new VoicePortSelector((port, listener) -> {
            tried.add(port);
            if (port < 47813) listener.failed(true); else listener.ready();
            return () -> { };
        }, observer).start();
        assertEquals(List.of(47811, 47812, 47813), tried);
        assertEquals(List.of(47813), seen);
        // Any other failure ends the walk at once; so does a conflict on 47840.
        seen.clear(); tried.clear();
        // A failure that is not a conflict stops the walk after the first port.
        new VoicePortSelector((port, listener) -> { tried.add(port); listener.failed(false); return () -> { }; }, observer).start();
        assertEquals(List.of(47811), tried);
        seen.clear(); tried.clear();
        // Thirty conflicts cover 47811 through 47840, after which the observer gets a single
        // failed call.
        new VoicePortSelector((port, listener) -> { tried.add(port); listener.failed(true); return () -> { }; }, observer).start();
        assertEquals(30, tried.size());
        assertEquals(List.of("failed"), seen);
        // A ready from an attempt that was closed is ignored.
        seen.clear();
        VoicePortSelector.Listener[] late = new VoicePortSelector.Listener[1];
        // The bind keeps its listener so the test can fire ready after close; the observer must
        // not hear it.
        VoicePortSelector selector = new VoicePortSelector((port, listener) -> { late[0] = listener; return () -> { }; }, observer);
        selector.start();
        selector.close();
        late[0].ready();
        assertTrue(seen.isEmpty());
    }

    static final class Client extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Set on the socket's callback thread and polled by waitClosed, hence volatile.
         */
        volatile int closed;
        Client(int port, String origin) throws Exception {
            // The Origin header is sent only when one is given, so the game's client sends none.
            super(new URI("ws://127.0.0.1:" + port), origin == null ? Collections.emptyMap() : Collections.singletonMap("Origin", origin));
        }
        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { received.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { closed = code; }
        @Override public void onError(Exception ex) { }
    }

    @Test
    public void controlChannelTakesOneAuthenticatedLoopbackClient() throws Exception {
        // Port 47810 is refused, and so is a 15-character token where 16 characters are accepted.
        refused(() -> new VoiceLocalControl(47810, "0123456789abcdef", null));
        refused(() -> new VoiceLocalControl(47830, "0123456789abcde", null));
        // A port still in TIME_WAIT from an earlier run is passed over, as the port selector does.
        int port = 47830;
        // Finds the first port from 47830 that binds without address reuse; try-with-resources
        // closes the probe before the control channel binds that port.
        for (;; port++) try (ServerSocket probe = new ServerSocket()) {
            probe.setReuseAddress(false); probe.bind(new InetSocketAddress("127.0.0.1", port)); break;
        } catch (IOException busy) { }
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        VoiceLocalControl control = new VoiceLocalControl(port, "0123456789abcdef", new VoiceLocalControl.Controller() {
            @Override public void bound(int port) { events.add(port); }
            @Override public void failed(boolean conflict) { events.add("failed " + conflict); }
            @Override public void command(JSONObject command) { events.add(command.optString("t")); }
            @Override public void disconnected() { events.add("disconnected"); }
        });
        control.start();
        try {
            assertEquals(port, events.poll(5, TimeUnit.SECONDS));
            Client browser = new Client(port, "https://page.example");
            browser.connectBlocking();
            // A client that sends an Origin header is closed with 1008, as is a second client
            // while one is connected.
            assertEquals(1008, waitClosed(browser));
            Client game = new Client(port, null);
            assertTrue(game.connectBlocking());
            // A hello arrives as soon as the game connects, before it authenticates.
            assertTrue(game.received.poll(5, TimeUnit.SECONDS).contains("hello"));
            Client second = new Client(port, null);
            second.connectBlocking();
            assertEquals(1008, waitClosed(second));
            game.send("{\"t\":\"auth\",\"token\":\"0123456789abcdef\"}");
            // The auth message itself is passed on to the controller as a command.
            assertEquals("auth", events.poll(5, TimeUnit.SECONDS));
            game.send("{\"t\":\"ptt\",\"down\":true}");
            assertEquals("ptt", events.poll(5, TimeUnit.SECONDS));
            control.publish(new JSONObject().put("t", "status"));
            assertNotNull(game.received.poll(5, TimeUnit.SECONDS));
            game.send(new byte[] { 1 });
            // A binary frame closes the client with 1003 and reports disconnected.
            assertEquals(1003, waitClosed(game));
            assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            control.stop(1000);
        }
    }

    static int waitClosed(Client client) throws InterruptedException {
        // Waits up to about 5 s in 10 ms steps, and returns 0 if no close came.
        for (int i = 0; i < 500 && client.closed == 0; i++) Thread.sleep(10);
        return client.closed;
    }
}
