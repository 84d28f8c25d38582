package com.norveria.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The v3 rules: state updates, media sealing, strict JSON and the grant. */
@RunWith(RobolectricTestRunner.class)
public class V3RulesTest {
    static final String BOOT = "b".repeat(32), SESSION = "5".repeat(32), LEASE = "1".repeat(32), PREFIX = "2".repeat(16);
    static final String ROOM = "3".repeat(32), SECRET = "4".repeat(64);
    final List<Long> forgotten = new ArrayList<>();

    interface Check { void run() throws Exception; }

    static void refused(Check check) {
        try { check.run(); } catch (Exception expected) { return; }
        fail("accepted");
    }

    static JSONObject peer(long sender, String lease) throws Exception {
        return new JSONObject().put("sender", sender).put("lease", lease).put("prefix", "6".repeat(16)).put("name", "Peer" + sender)
                .put("channels", new JSONArray().put("world")).put("rx", new JSONArray().put("world")).put("tx", "world")
                .put("speaking", JSONObject.NULL).put("x", 10).put("y", 0).put("z", 7);
    }

    static JSONObject state(long revision, JSONObject... peers) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject peer : peers) list.put(peer);
        return new JSONObject().put("t", "state").put("v", 3).put("worldId", "golden").put("boot", BOOT).put("session", SESSION)
                .put("sender", 7).put("lease", LEASE).put("prefix", PREFIX).put("revision", revision).put("configRevision", 0)
                .put("expiresInMs", 60000).put("x", 0).put("y", 0).put("z", 7)
                .put("rooms", new JSONObject().put("world", new JSONObject().put("room", ROOM).put("secret", SECRET).put("epoch", 1)))
                .put("peers", list);
    }

    V3State v3() { return new V3State("golden", 7, BOOT, SESSION, forgotten::add); }

    @Test
    public void stateRevisionsLeasesRoomsAndPeersAreChecked() throws Exception {
        V3State v3 = v3();
        JSONObject ack = v3.apply(state(5, peer(8, "8".repeat(32))).toString(), 15);
        assertEquals(5, ack.getLong("revision"));
        assertEquals(LEASE, ack.getString("lease"));
        assertEquals(8, v3.roster.getJSONArray("peers").getJSONObject(0).getLong("id"));
        // Peers are listed only on the channels the mask lets speak.
        v3.apply(state(6, peer(8, "8".repeat(32))).toString(), 2);
        assertEquals(0, v3.roster.getJSONArray("peers").length());
        long material = v3.revision;
        // A revision that does not increase, a new lease, no world room, a lower epoch, a re-keyed equal epoch.
        refused(() -> v3.apply(state(6).toString(), 15));
        refused(() -> v3.apply(state(7).put("lease", "9".repeat(32)).toString(), 15));
        refused(() -> v3.apply(state(7).put("rooms", new JSONObject()).toString(), 15));
        refused(() -> { JSONObject s = state(7); s.getJSONObject("rooms").getJSONObject("world").put("secret", "7".repeat(64)); v3.apply(s.toString(), 15); });
        refused(() -> v3.apply(state(7, peer(9, LEASE)).toString(), 15));
        refused(() -> v3.apply(state(7, peer(8, "8".repeat(32)), peer(8, "a".repeat(32))).toString(), 15));
        refused(() -> v3.apply(state(7).put("configRevision", -1).toString(), 15));
        assertEquals(material, v3.revision);
        // A delta must build on the last revision and remove only known peers.
        refused(() -> v3.apply(state(7).put("peersBaseRevision", 5).put("peerRemovals", new JSONArray()).toString(), 15));
        refused(() -> v3.apply(state(7).put("peersBaseRevision", 6).put("peerRemovals", new JSONArray().put(9)).toString(), 15));
        refused(() -> v3.apply(state(7).put("peersBaseRevision", 6).toString(), 15));
        v3.apply(state(7).put("peersBaseRevision", 6).put("peerRemovals", new JSONArray().put(8)).toString(), 15);
        assertTrue(forgotten.contains(8L));
        // A new epoch with a new secret rotates the keys.
        JSONObject rotated = state(8);
        rotated.getJSONObject("rooms").getJSONObject("world").put("epoch", 2).put("secret", "7".repeat(64));
        v3.apply(rotated.toString(), 15);
        assertEquals(material + 1, v3.revision);
    }

    @Test
    public void sealedMediaOpensOnlyOnceInItsOwnContext() throws Exception {
        V3State sender = v3(), receiver = new V3State("golden", 8, BOOT, SESSION, forgotten::add);
        sender.apply(state(1, peer(8, "8".repeat(32))).toString(), 15);
        JSONObject mine = state(1, peer(7, LEASE).put("prefix", PREFIX)).put("sender", 8).put("lease", "8".repeat(32)).put("prefix", "6".repeat(16));
        receiver.apply(mine.toString(), 15);
        byte[] packet = sender.seal(0, new byte[] { 1, 2, 3 });
        VoiceWire.Incoming in = receiver.open(packet);
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.opus);
        assertEquals(7, in.speaker);
        assertEquals(10, in.dx);
        refused(() -> receiver.open(packet));
        assertNull(sender.seal(1, new byte[] { 1 }));
        byte[] other = packet.clone();
        other[20] ^= 1;
        refused(() -> receiver.open(other));

        byte[] room = new byte[16], lease = new byte[16], prefix = new byte[8], secret = new byte[32];
        V3Crypto seal = new V3Crypto(1, 0, room, lease, 1, 7, prefix, secret), open = new V3Crypto(1, 0, room, lease, 1, 7, prefix, secret);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i <= 1000; i++) packets.add(seal.seal(new byte[] { (byte) i }));
        assertNotNull(open.open(packets.get(1000)));
        refused(() -> open.open(packets.get(744)));
        assertNotNull(open.open(packets.get(745)));
        refused(() -> new V3Crypto(1, 1, room, lease, 1, 7, prefix, secret).open(packets.get(999)));
        refused(() -> seal.seal(new byte[401]));
        seal.close();
        refused(() -> seal.seal(new byte[1]));
        refused(() -> new V3Crypto(4, 0, room, lease, 1, 7, prefix, secret));
    }

    @Test
    public void longSessionsKeepSealing() throws Exception {
        V3State v3 = v3();
        // Peers come and go in one room and epoch; each one heard leaves a codec behind.
        byte[] heard = new byte[73];
        for (long sender = 100; sender < 4200; sender++) {
            v3.apply(state(sender, peer(sender, String.format("%032x", sender))).toString(), 15);
            heard[40] = (byte) sender;
            heard[41] = (byte) (sender >> 8);
            refused(() -> v3.open(heard));
        }
        // Each refreshed state moves the deadline on.
        v3.apply(state(4200).put("expiresInMs", 1000).toString(), 15);
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        v3.apply(state(4201).put("expiresInMs", 1000).toString(), 15);
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        assertNotNull(v3.seal(0, new byte[] { 1 }));
    }

    @Test
    public void jsonIsStrict() throws Exception {
        assertEquals(1, V3Json.parse("{\"a\":[1,-2.5e3,true,null,\"\\u00e9\"]}").length());
        for (String bad : new String[] { "{\"a\":1,\"a\":2}", "{} {}", "{\"a\":01}", "{\"a\":+1}", "{\"a\":1.}", "{\"a\":\"\\x\"}",
                "{\"a\":\"\u0001\"}", "{\"a\":NaN}", "{'a':1}", "{\"a\":1,}", "{\"a\":" + "[".repeat(13) + "]".repeat(13) + "}" })
            refused(() -> V3Json.parse(bad));
        V3Json.parse("{\"a\":" + "[".repeat(12) + "]".repeat(12) + "}");
    }

    static JSONObject grant() throws Exception {
        return new JSONObject().put("ok", true).put("protocol", 3).put("ticket", "f".repeat(64)).put("ttl", 60).put("redeem_seconds", 10)
                .put("identity", new JSONObject().put("worldId", "golden").put("name", "ALICE").put("boot", BOOT).put("session", SESSION).put("characterId", 7))
                .put("relay", new JSONObject().put("host", "game.example").put("port", 443).put("path", "/voice3").put("tls", true));
    }

    @Test
    public void v3GrantsAndWorldsArePinned() throws Exception {
        JSONObject session = new JSONObject().put("api", "https://game.example/api/voice.php?worldId=golden").put("name", "alice").put("nonce", "n");
        assertEquals("golden", V3Policy.world(session));
        assertEquals("nostalrius", V3Policy.world(new JSONObject().put("api", "https://game.example:443/api/voice.php?worldId=nostalrius")));
        for (String api : new String[] { "https://game.example/api/voice.php?worldId=golden&x=1", "https://game.example:8443/api/voice.php?worldId=golden",
                "https://voice.example/api/voice.php?worldId=golden", "http://game.example/api/voice.php?worldId=golden", "https://game.example/api/voice.php" })
            refused(() -> V3Policy.world(new JSONObject().put("api", api)));
        assertEquals(56000, V3Policy.grant(grant(), session, 4000));
        refused(() -> V3Policy.grant(grant(), session, 10000));
        refused(() -> V3Policy.grant(grant().put("ticket", "F".repeat(64)), session, 0));
        refused(() -> V3Policy.grant(grant().put("ttl", 61), session, 0));
        refused(() -> V3Policy.grant(grant().put("protocol", 3.0), session, 0));
        refused(() -> { JSONObject g = grant(); g.getJSONObject("relay").put("tls", "true"); V3Policy.grant(g, session, 0); });
        refused(() -> { JSONObject g = grant(); g.getJSONObject("identity").put("name", "Bob"); V3Policy.grant(g, session, 0); });
        refused(() -> { JSONObject g = grant(); g.getJSONObject("identity").put("worldId", "legendary"); V3Policy.grant(g, session, 0); });
    }
}
