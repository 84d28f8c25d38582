/*
 * Checks a session's API address and a relay grant against fixed expectations, returning the world
 * name or the remaining grant lifetime in milliseconds. supported treats any exception from world
 * as false.
 */
package com.norveria.voice;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONObject;

final class V3Policy {
    static String world(JSONObject session) {
        URI api = URI.create(session.optString("api"));
        V3State.require("https".equals(api.getScheme()) && "game.example".equals(api.getHost())
                && (api.getPort() == -1 || api.getPort() == 443)
                && api.getUserInfo() == null && api.getFragment() == null
                && "/api/voice.php".equals(api.getPath()));
        String query = api.getRawQuery();
        // The whole raw query must be worldId= followed by one of the three listed names, so any
        // extra parameter fails.
        V3State.require(query != null && query.startsWith("worldId="));
        String world = query.substring("worldId=".length());
        V3State.require(Arrays.asList("golden", "legendary", "nostalrius").contains(world));
        return world;
    }

    static boolean supported(JSONObject session) {
        try { world(session); return true; } catch (Exception ignored) { return false; }
    }

    static int grant(JSONObject grant, JSONObject session, long elapsed) throws Exception {
        String world = world(session);
        JSONObject identity = grant.getJSONObject("identity");
        JSONObject relay = grant.getJSONObject("relay");
        long protocol = V3State.integer(grant, "protocol", 3, 3);
        V3State.require(protocol == 3 && identity.getString("worldId").equals(world)
                && identity.getString("name").equalsIgnoreCase(session.getString("name"))
                && V3State.hex(identity.getString("boot"), 32)
                && V3State.hex(identity.getString("session"), 32)
                && V3State.hex(grant.getString("ticket"), 64));
        V3State.integer(identity, "characterId", 1, 4294967295L);
        long ttl = V3State.integer(grant, "ttl", 1, 60);
        long redeem = V3State.integer(grant, "redeem_seconds", 1, 10);
        // Elapsed milliseconds must fall below the shorter of ttl and redeem_seconds.
        V3State.require(elapsed >= 0 && elapsed < Math.min(ttl, redeem) * 1000L
                && relay.getString("host").equals("game.example")
                && V3State.integer(relay, "port", 443, 443) == 443
                && relay.getString("path").equals("/voice3")
                && Boolean.TRUE.equals(relay.get("tls")));
        // The remaining time counts from ttl, not from redeem_seconds: ttl 30, redeem 10 and
        // elapsed 4000 pass and return 26000.
        return (int)(ttl * 1000L - elapsed);
    }
}
