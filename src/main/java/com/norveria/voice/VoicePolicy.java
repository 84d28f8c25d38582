/*
 * Validates voice session descriptions, builds ticket requests from them and checks the grants and
 * acknowledgements the relay returns, throwing IllegalArgumentException through require on any
 * mismatch. Protocol 1 sessions name any HTTPS API and a name. Protocol 2 sessions are pinned to
 * API and HOST and carry the IDENTITY fields, which the grant must echo. Numbers are read through
 * integer, so strings and fractional values are rejected.
 */
package com.norveria.voice;

import java.net.URI;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canonical relay-v2 request and grant authorization independent of Android I/O. */
public final class VoicePolicy {
    public static final String API = "https://voice.example/api/voice_v2.php";
    public static final String HOST = "voice.example";
    /**
     * Fields a protocol 2 session must carry and a grant must echo; characterId is numeric and the
     * rest are strings.
     */
    private static final String[] IDENTITY = {"identityNamespace", "worldId", "characterId", "engineSessionId", "callId"};

    private VoicePolicy() { }

    static void require(boolean value) {
        if (!value) throw new IllegalArgumentException("invalid voice grant");
    }

    /**
     * Accepts only JSON numbers that are finite, whole and within ±(2^53 − 1), the largest
     * magnitude a double holds exactly; 7.0 passes as 7, while 7.5 or "7" fails.
     */
    static long integer(JSONObject object, String name) {
        Object value = object.opt(name);
        require(value instanceof Number);
        Number number = (Number) value;
        double decimal = number.doubleValue();
        require(Double.isFinite(decimal) && decimal == Math.rint(decimal) && Math.abs(decimal) <= 9007199254740991D);
        return number.longValue();
    }

    /**
     * Only lowercase hex of the exact length passes, so 64 uppercase characters fail.
     */
    static boolean hex(String value, int length) { return value.length() == length && value.matches("[a-f0-9]+"); }

    public static int protocol(JSONObject session) {
        // A missing protocol field means protocol 1; any value other than 1 or 2 is rejected.
        long value = session.has("protocol") ? integer(session, "protocol") : 1L;
        require(value == 1L || value == 2L);
        return (int)value;
    }

    public static void session(JSONObject session) {
        int protocol = protocol(session);
        String nonce = session.optString("nonce");
        require(nonce.length() >= 1 && nonce.length() <= 512);
        if (protocol == 1) {
            URI uri = URI.create(session.optString("api"));
            // The API must be HTTPS with a host and no user info or fragment.
            require("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null);
            require(!session.optString("name").isEmpty());
        } else {
            // Protocol 2 pins the API exactly and needs a nonce of at least 16 characters.
            require(protocol == 2 && API.equals(session.optString("api")) && nonce.length() >= 16);
            require(hex(session.optString("identityNamespace"), 64) && hex(session.optString("engineSessionId"), 64) && hex(session.optString("callId"), 32));
            require(session.optString("worldId").equals("golden") || session.optString("worldId").equals("legendary"));
            // characterId must fit a positive signed 32-bit integer.
            require(integer(session, "characterId") > 0 && integer(session, "characterId") <= 2147483647L);
        }
    }

    public static boolean sameIdentity(JSONObject current, JSONObject requested) {
        // protocol() throws on a malformed session instead of returning false.
        if (protocol(current) != protocol(requested) || !current.optString("api").equals(requested.optString("api"))) return false;
        if (protocol(current) == 1) return current.optString("name").equals(requested.optString("name"));
        for (String field : IDENTITY) {
            // Compared numerically, so 42 and 42.0 count as the same character.
            if (field.equals("characterId")) { if (integer(current, field) != integer(requested, field)) return false; }
            else if (!current.optString(field).equals(requested.optString(field))) return false;
        }
        return true;
    }

    public static JSONObject request(JSONObject session) throws Exception {
        session(session);
        JSONObject request = new JSONObject().put("action", "ticket").put("nonce", session.getString("nonce"));
        if (protocol(session) == 1) {
            request.put("name", session.getString("name"));
            // Protocol 3 and its capability list are offered only when V3Policy.supported accepts
            // the session.
            if (V3Policy.supported(session))
                request.put("protocol", 3).put("capabilities", new JSONArray().put("gv3-aesgcm").put("gv3-ack"));
            return request;
        }
        request.put("protocol", 2);
        // Copies each identity value as stored, which keeps characterId numeric.
        for (String field : IDENTITY) request.put(field, session.get(field));
        return request;
    }

    /**
     * Shared checks run first and protocol 1 returns after them; now must use the same units as
     * expiresAt.
     */
    public static void grant(JSONObject grant, JSONObject session, long now) throws Exception {
        session(session);
        require(grant.optBoolean("ok") && !grant.optString("ticket").isEmpty());
        JSONObject relay = grant.getJSONObject("relay");
        String relayHost = relay.getString("host");
        String path = relay.getString("path");
        long portValue = integer(relay, "port");
        require(portValue >= 1 && portValue <= 65535);
        int port = (int)portValue;
        // The relay must use TLS, and the path must begin with exactly one slash so "//host"
        // cannot be read as an authority.
        require(relay.optBoolean("tls") && port > 0 && port <= 65535 && path.startsWith("/") && !path.startsWith("//"));
        // Building the wss URI throws on malformed parts, and getHost is null when the host cannot
        // be parsed as a server name.
        require(new URI("wss", null, relayHost, port, path, null, null).getHost() != null);
        JSONObject rooms = grant.getJSONObject("rooms");
        JSONObject keys = grant.getJSONObject("keys");
        require(rooms.length() <= 4 && keys.length() <= 4);
        Iterator<String> keyIterator = keys.keys();
        while (keyIterator.hasNext()) {
            JSONArray epochs = keys.getJSONObject(keyIterator.next()).getJSONArray("k");
            require(epochs.length() >= 1 && epochs.length() <= 2);
            // Each key epoch must decode to exactly 32 bytes, the length crypt in VoiceWire
            // requires.
            for (int i = 0; i < epochs.length(); i++) require(Base64.getDecoder().decode(epochs.getString(i)).length == 32);
        }
        long ttl = integer(grant, "ttl"); require(ttl >= 1 && ttl <= 3600);
        if (protocol(session) == 1) return;
        require(integer(grant, "protocol") == 2);
        JSONObject identity = grant.getJSONObject("identity");
        for (String field : IDENTITY) {
            if (field.equals("characterId")) require(integer(identity, field) == integer(session, field));
            else require(identity.getString(field).equals(session.getString(field)));
        }
        long peerId = integer(grant, "peerId"); long expires = integer(grant, "expiresAt");
        // peerId must fit an unsigned 32-bit id, and expiresAt must lie in (now, now + 30].
        require(peerId > 0 && peerId <= 4294967295L && ttl <= 30 && expires > now && expires <= now + 30
                && integer(grant, "membershipRevision") >= 1);
        require(HOST.equals(relayHost) && port == 443 && path.equals("/voice-v2"));
        String room = "d2:" + session.getString("callId");
        // Exactly one room, keyed private, whose value is "d2:" followed by callId, with a single
        // key set stored under that same room name.
        require(rooms.length() == 1 && room.equals(rooms.optString("private")) && keys.length() == 1 && keys.has(room));
    }

    /**
     * session must already hold the granted peerId, membershipRevision and expiresAt, or integer
     * throws; the ack must match them, echo requestId and expire within 30 units of now.
     */
    public static void ack(JSONObject message, String requestId, JSONObject session, long now) {
        require(integer(message, "protocol") == 2 && integer(message, "id") == integer(session, "peerId")
                && requestId.equals(message.optString("requestId"))
                && integer(message, "membershipRevision") == integer(session, "membershipRevision")
                && integer(message, "expiresAt") == integer(session, "expiresAt")
                && integer(message, "expiresAt") > now && integer(message, "expiresAt") <= now + 30);
    }
}
