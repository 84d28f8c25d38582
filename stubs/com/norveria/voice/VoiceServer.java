package com.norveria.voice;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xnio.Pooled;

/**
 * Stand-in for the game's voice servers, which are not here: one HTTPS server on 127.0.0.1:443
 * (the hosts file points voice.example and game.example at it) serving the ticket API (POST under
 * /api/, other paths 404), the legacy binary relay (/relay for protocol 1, /voice-v2 for protocol
 * 2) and the v3 relay (/voice3). It issues tickets and room keys, accepts only its own tickets
 * and forwards audio to the members whose rx has the channel. Written from the client's code.
 */
public final class VoiceServer implements AutoCloseable {
    /** Grant lifetime in seconds (protocol 2 caps it at 30, v3 at 60); a test shortens it to see renewals. */
    public volatile int ttl = 60;
    /** When set, the next round of v3 states repeats the revisions before, which a client must refuse. */
    public volatile boolean staleRevision;
    private final SecureRandom random = new SecureRandom();
    private final String boot = hex(16);
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    private final Map<String, String> holders = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, Long> ids = new ConcurrentHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private long revisions;
    private final Undertow server;

    private static final class Member {
        final WebSocketChannel channel;
        final boolean v3;
        JSONObject grant;
        long id;
        int rx = 15, x, y;
        String[] rooms = new String[4];
        String lease, prefix, world, name;
        Object txName = JSONObject.NULL;
        JSONArray rxNames = new JSONArray();
        long revision, configRevision;

        Member(WebSocketChannel channel, boolean v3) { this.channel = channel; this.v3 = v3; }
    }

    public static void main(String[] args) throws Exception {
        new VoiceServer(args[0]);
        System.out.println("voice server stand-in on https://127.0.0.1:443 (voice.example, game.example)");
        Thread.currentThread().join();
    }

    public VoiceServer(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) { store.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = Undertow.builder().addHttpsListener(443, "127.0.0.1", tls)
                .setHandler(Handlers.path()
                        .addPrefixPath("/api/", this::api)
                        .addExactPath("/relay", Handlers.websocket((exchange, channel) -> join(channel, false)))
                        .addExactPath("/voice-v2", Handlers.websocket((exchange, channel) -> join(channel, false)))
                        .addExactPath("/voice3", Handlers.websocket((exchange, channel) -> join(channel, true))))
                .build();
        server.start();
    }

    @Override public void close() { server.stop(); }

    private byte[] bytes(int count) {
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    private String hex(int count) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes(count)) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** The key of a legacy room, or the id and secret of a v3 room, made once and shared by its members. */
    private String key(String room) {
        return keys.computeIfAbsent(room, name -> name.startsWith("v3:") ? hex(16) + hex(32) : Base64.getEncoder().encodeToString(bytes(32)));
    }

    // ---- ticket API ----

    private void api(HttpServerExchange exchange) {
        if (!exchange.getRequestMethod().toString().equals("POST")) { exchange.setStatusCode(405); exchange.endExchange(); return; }
        String world = exchange.getQueryParameters().containsKey("worldId") ? exchange.getQueryParameters().get("worldId").getFirst() : "";
        exchange.getRequestReceiver().receiveFullString((done, body) -> {
            JSONObject grant;
            try { grant = grant(new JSONObject(body), world); } catch (Exception refused) { grant = new JSONObject(Map.of("ok", false)); }
            done.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            done.getResponseSender().send(grant.toString());
        });
    }

    private synchronized JSONObject grant(JSONObject request, String world) throws Exception {
        if (!request.getString("action").equals("ticket") || request.getString("nonce").isEmpty()) throw new IllegalArgumentException("request");
        int protocol = request.optInt("protocol", 1);
        String ticket = hex(32);
        JSONObject grant = new JSONObject().put("ok", true).put("ticket", ticket);
        if (protocol == 3) {
            String name = request.getString("name");
            long id = ids.computeIfAbsent("3/" + world + "/" + name.toLowerCase(), k -> (long) ids.size() + 1);
            grant.put("protocol", 3).put("ttl", Math.min(ttl, 60)).put("redeem_seconds", 10)
                    .put("identity", new JSONObject().put("worldId", world).put("name", name).put("boot", boot)
                            .put("session", hex(16)).put("characterId", id))
                    .put("relay", relay("game.example", "/voice3"));
        } else if (protocol == 2) {
            JSONObject identity = new JSONObject();
            for (String field : new String[] { "identityNamespace", "worldId", "characterId", "engineSessionId", "callId" })
                identity.put(field, request.get(field));
            String room = "d2:" + request.getString("callId");
            int life = Math.min(ttl, 30);
            grant.put("protocol", 2).put("identity", identity).put("ttl", life)
                    .put("peerId", ids.computeIfAbsent("2/" + identity, k -> (long) ids.size() + 1))
                    .put("expiresAt", System.currentTimeMillis() / 1000 + life).put("membershipRevision", ++revisions)
                    .put("relay", relay("voice.example", "/voice-v2"))
                    .put("rooms", new JSONObject().put("private", room))
                    .put("keys", new JSONObject().put(room, new JSONObject().put("k", new JSONArray().put(key(room)))));
        } else {
            grant.put("ttl", ttl).put("peerId", ids.computeIfAbsent("1/" + request.getString("name"), k -> (long) ids.size() + 1))
                    .put("relay", relay("voice.example", "/relay"))
                    .put("rooms", new JSONObject().put("world", "world"))
                    .put("keys", new JSONObject().put("world", new JSONObject().put("k", new JSONArray().put(key("world")))));
        }
        tickets.put(ticket, grant);
        holders.put(ticket, request.optString("name", request.optString("characterId")));
        return grant;
    }

    private static JSONObject relay(String host, String path) throws Exception {
        return new JSONObject().put("host", host).put("port", 443).put("path", path).put("tls", true);
    }

    // ---- relays ----

    private void join(WebSocketChannel channel, boolean v3) {
        Member member = new Member(channel, v3);
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override protected void onFullTextMessage(WebSocketChannel ignored, BufferedTextMessage message) {
                try { if (v3) text(member, new JSONObject(message.getData())); } catch (Exception e) { drop(member); }
            }
            @Override protected void onFullBinaryMessage(WebSocketChannel ignored, BufferedBinaryMessage message) {
                Pooled<ByteBuffer[]> data = message.getData();
                try {
                    ByteBuffer merged = WebSockets.mergeBuffers(data.getResource());
                    byte[] packet = new byte[merged.remaining()];
                    merged.get(packet);
                    if (v3) forwardV3(member, packet); else binary(member, packet);
                } catch (Exception e) {
                    drop(member);
                } finally {
                    data.free();
                }
            }
        });
        channel.addCloseTask(closed -> leave(member));
        channel.resumeReceives();
    }

    private static void send(Member member, byte[] packet) { WebSockets.sendBinary(ByteBuffer.wrap(packet), member.channel, null); }

    private static byte[] packet(int type, JSONObject body) {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(json.length + 1).put((byte) type).put(json).array();
    }

    private void drop(Member member) {
        try { member.channel.close(); } catch (Exception ignored) { }
    }

    private synchronized void leave(Member member) {
        if (members.remove(member)) announce(member);
    }

    /** Takes the ticket a member joins with: only one the API issued for this relay, else [132]. */
    private synchronized boolean admit(Member member, String ticket, boolean v3) throws Exception {
        JSONObject grant = tickets.get(ticket);
        if (grant == null || (grant.optInt("protocol", 1) == 3) != v3) {
            if (v3) drop(member); else send(member, packet(132, new JSONObject().put("error", "ticket")));
            return false;
        }
        member.grant = grant;
        member.name = holders.get(ticket);
        member.id = v3 ? grant.getJSONObject("identity").getLong("characterId") : grant.getLong("peerId");
        // A renewal's new connection replaces the member's old one.
        for (Member old : new ArrayList<>(members)) if (old.v3 == v3 && old.id == member.id) { members.remove(old); drop(old); }
        members.add(member);
        return true;
    }

    private synchronized void binary(Member member, byte[] packet) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int type = packet[0] & 0xff;
        if (type != 0 && !members.contains(member)) return;
        if (type == 0) { // hello
            JSONObject hello = new JSONObject(new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
            if (!admit(member, hello.getString("ticket"), false)) return;
            member.rx = hello.optInt("rx", 15);
            rooms(member);
            send(member, packet(128, new JSONObject().put("id", member.id).put("prox", 8)));
            announce(member);
        } else if (type == 3) { // transmit and receive masks: forwarding follows the receive mask
            member.rx = packet[2];
        } else if (type == 2) { // position
            member.x = in.getInt(1); member.y = in.getInt(5);
        } else if (type == 4) { // ping: the 8 bytes echoed
            send(member, ByteBuffer.allocate(17).put((byte) 131).put(packet, 1, 8).array());
        } else if (type == 1) { // audio, re-framed for each listener
            int channel = packet[1];
            String room = member.rooms[channel];
            if (room == null) return;
            for (Member listener : members) {
                if (listener == member || listener.v3 || (listener.rx & (1 << channel)) == 0 || !room.equals(listener.rooms[channel])) continue;
                send(listener, ByteBuffer.allocate(packet.length + 8).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) 129).put((byte) channel).putInt((int) member.id).putShort(in.getShort(2))
                        .putShort(clamp(member.x - listener.x)).putShort(clamp(member.y - listener.y)).put((byte) 0)
                        .put(packet, 5, packet.length - 5).array());
            }
        } else if (type == 5) { // reauthentication with a new ticket
            JSONObject request = new JSONObject(new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
            JSONObject grant = tickets.get(request.getString("ticket"));
            if (grant == null || grant.optLong("peerId") != member.id) { send(member, packet(132, new JSONObject().put("error", "ticket"))); return; }
            member.grant = grant;
            rooms(member);
            send(member, packet(133, new JSONObject().put("protocol", 2).put("id", member.id).put("requestId", request.getString("requestId"))
                    .put("membershipRevision", grant.get("membershipRevision")).put("expiresAt", grant.get("expiresAt"))));
        }
    }

    private static void rooms(Member member) throws Exception {
        JSONObject rooms = member.grant.getJSONObject("rooms");
        for (int channel = 0; channel < 4; channel++) member.rooms[channel] = rooms.optString(V3State.NAMES[channel], null);
    }

    private static short clamp(int value) { return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)); }

    /** Tells every member sharing a room with this one the new roster (legacy) or state (v3). */
    private void announce(Member changed) {
        for (Member member : members) {
            if (member.v3 != changed.v3) continue;
            try {
                if (member.v3) { if (Objects.equals(member.world, changed.world)) state(member); }
                else if (shares(member, changed)) roster(member);
            } catch (Exception e) {
                drop(member);
            }
        }
        staleRevision = false;
    }

    private static boolean shares(Member a, Member b) {
        for (int channel = 0; channel < 4; channel++) if (a.rooms[channel] != null && a.rooms[channel].equals(b.rooms[channel])) return true;
        return false;
    }

    private void roster(Member member) throws Exception {
        JSONArray peers = new JSONArray();
        for (Member other : members) if (!other.v3 && shares(member, other)) peers.put(new JSONObject().put("id", other.id).put("n", other.name));
        send(member, packet(130, new JSONObject().put("peers", peers)));
    }

    // ---- v3 ----

    private synchronized void text(Member member, JSONObject message) throws Exception {
        String type = message.getString("t");
        if (type.equals("hello")) {
            if (!admit(member, message.getString("ticket"), true)) return;
            JSONObject identity = member.grant.getJSONObject("identity");
            member.world = identity.getString("worldId");
            member.rx = 0;
            member.lease = hex(16);
            member.prefix = hex(8);
            announce(member);
        } else if (type.equals("config") && members.contains(member)) {
            member.configRevision = message.getLong("revision");
            member.rxNames = message.getJSONArray("rx");
            member.rx = 0;
            for (int i = 0; i < member.rxNames.length(); i++) member.rx |= 1 << Arrays.asList(V3State.NAMES).indexOf(member.rxNames.getString(i));
            member.txName = message.get("tx");
            announce(member);
        }
    }

    /** The member's own view: its lease and prefix, the world room and every other member as a peer. */
    private void state(Member member) throws Exception {
        String room = key("v3:" + member.world);
        JSONArray peers = new JSONArray();
        for (Member other : members) {
            if (other == member || !other.v3 || !Objects.equals(other.world, member.world)) continue;
            peers.put(new JSONObject().put("sender", other.id).put("lease", other.lease).put("prefix", other.prefix)
                    .put("name", other.name).put("channels", new JSONArray().put("world")).put("rx", other.rxNames)
                    .put("tx", other.txName).put("speaking", JSONObject.NULL).put("x", 0).put("y", 0).put("z", 7));
        }
        if (!staleRevision) member.revision++;
        JSONObject identity = member.grant.getJSONObject("identity");
        JSONObject state = new JSONObject().put("t", "state").put("v", 3).put("worldId", member.world).put("boot", boot)
                .put("session", identity.getString("session")).put("sender", member.id).put("lease", member.lease)
                .put("prefix", member.prefix).put("revision", member.revision).put("configRevision", member.configRevision)
                .put("expiresInMs", member.grant.getInt("ttl") * 1000).put("x", 0).put("y", 0).put("z", 7)
                .put("rooms", new JSONObject().put("world", new JSONObject().put("room", room.substring(0, 32))
                        .put("secret", room.substring(32)).put("epoch", 1)))
                .put("peers", peers);
        WebSockets.sendText(state.toString(), member.channel, null);
    }

    /** GV3A packets go unchanged to the other members whose rx has the channel. */
    private synchronized void forwardV3(Member member, byte[] packet) {
        if (!members.contains(member) || packet.length < 73 || packet[0] != 'G' || packet[1] != 'V' || packet[2] != '3' || packet[3] != 'A') return;
        int channel = packet[52];
        if (channel < 0 || channel > 3) return;
        for (Member listener : members)
            if (listener != member && listener.v3 && Objects.equals(listener.world, member.world) && (listener.rx & (1 << channel)) != 0)
                send(listener, packet);
    }
}
