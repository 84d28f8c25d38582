/*
 * Runs end-to-end sessions. Each player is an Engine driving a MainActivity: it is enabled with a
 * launch token, then authenticated over the control channel with a session object, against a
 * VoiceServer loaded from a keystore. Sound is made by setting a Microphone tone and judged by the
 * counters that SpeakerShadow keeps. Server fields such as ttl and staleRevision steer renewals
 * and failures, and stop disables every player's voice before the server closes.
 */
package com.norveria.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selleto.multiworld.Engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice sessions of each protocol: two players, each a MainActivity, on the voice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSessionTest {
    /**
     * Microphone on, push-to-talk, speaking on the world channel.
     */
    static final String CONFIG = "{\"t\":\"config\",\"mic\":true,\"ptt\":true,\"speak\":\"world\"}";
    VoiceServer server;
    final List<Engine> players = new ArrayList<>();

    @Before
    public void start() throws Exception { server = new VoiceServer("target/voice-server.p12"); }

    @After
    public void stop() {
        // The tone is static, so it is reset first and the next test starts silent.
        Microphone.tone(0);
        for (Engine game : players) { game.activity.disableVoice(); game.close(); }
        Engine.pump();
        server.close();
    }

    static boolean state(JSONObject message, String state) {
        return message.optString("t").equals("status") && message.optString("state").equals(state);
    }

    /** A player whose game has enabled voice with its launch token. */
    Engine enabled(String token) throws Exception {
        Engine game = new Engine();
        players.add(game);
        game.activity.enableVoice(token);
        // enableVoice is posted to the UI thread, so the port shows up only after a wait, bounded
        // at 5 s.
        assertTrue(Engine.until(() -> game.port() != 0, 5000));
        return game;
    }

    Engine session(String session) throws Exception {
        // The player count makes each token distinct; the first is launch-token-0-0123456789.
        String token = "launch-token-" + players.size() + "-0123456789";
        Engine game = enabled(token);
        game.allowMicrophone();
        // Auth repeats the token given to enableVoice and carries the session object inline.
        game.send("{\"t\":\"auth\",\"token\":\"" + token + "\",\"session\":" + session + "}");
        assertNotNull(game.await(m -> state(m, "online"), 10000));
        return game;
    }

    Engine join(String name, String api) throws Exception {
        return session("{\"api\":\"" + api + "\",\"name\":\"" + name + "\",\"nonce\":\"nonce-" + name + "\"}");
    }

    Engine join(String name) throws Exception { return join(name, "https://voice.example/api/voice.php"); }

    /** The player's own relay id, once a status carries it. */
    static long id(Engine game) throws Exception {
        game.send("{\"t\":\"devices\"}");
        // The devices request provokes a status; only one with an id above 0 is taken.
        return game.await(m -> state(m, "online") && m.optLong("id") > 0, 5000).getLong("id");
    }

    static void talk(Engine game, boolean down) throws Exception { game.send("{\"t\":\"ptt\",\"down\":" + down + "}"); }

    /** Whether some speaker plays frames that are not silent within the time given. */
    static boolean sound(long millis) throws Exception {
        // The sounding counter must rise by more than 10 within the time given.
        long before = SpeakerShadow.sounding;
        return Engine.until(() -> SpeakerShadow.sounding > before + 10, millis);
    }

    static boolean silence() throws Exception {
        // Waits 800 ms for audio already under way to end, then requires 1.5 s without sound.
        Engine.until(() -> false, 800);
        return !sound(1500);
    }

    @Test
    public void sessionGoesOnlineWithRosterAndCapture() throws Exception {
        Engine alice = join("Alice");
        join("Bob");
        alice.send(CONFIG);
        // Online with capture ready and a roster of two peers; a status with capture set must
        // follow within 8 s.
        JSONObject status = alice.await(m -> state(m, "online") && m.optBoolean("captureReady")
                && m.optJSONObject("roster") != null && m.optJSONObject("roster").optJSONArray("peers").length() == 2, 5000);
        assertNotNull(status);
        assertTrue(status.has("ping"));
        assertNotNull(alice.await(m -> m.optBoolean("capture"), 8000));
    }

    @Test
    public void talkReachesTheOtherPlayersSpeaker() throws Exception {
        Engine alice = join("Alice"), bob = join("Bob");
        alice.send(CONFIG);
        bob.send(CONFIG);
        long aliceId = id(alice);
        Microphone.tone(440);
        talk(alice, true);
        assertTrue(sound(5000));
        // Bob's speakers list must name Alice's relay id while she talks.
        assertNotNull(bob.await(m -> m.optJSONArray("speakers") != null && m.optJSONArray("speakers").toString().contains("" + aliceId), 8000));
        talk(alice, false);
        assertTrue(silence());
    }

    @Test
    public void listenMaskAndMuteStopTheTalker() throws Exception {
        Engine alice = join("Alice"), bob = join("Bob");
        alice.send(CONFIG);
        // Bob listens with world off, so Alice is not heard. Sending CONFIG again, which has no
        // listen map, brings her back, and muting her id silences her once more.
        bob.send("{\"t\":\"config\",\"mic\":true,\"ptt\":true,\"speak\":\"world\",\"listen\":{\"world\":false}}");
        long aliceId = id(alice);
        Microphone.tone(440);
        talk(alice, true);
        assertTrue(silence());
        bob.send(CONFIG);
        assertTrue(sound(5000));
        bob.send("{\"t\":\"mute_peers\",\"ids\":[" + aliceId + "]}");
        assertTrue(silence());
    }

    @Test
    public void talkerToTheEastIsLouderOnTheRight() throws Exception {
        Engine alice = join("Alice"), bob = join("Bob");
        alice.send(CONFIG);
        bob.send(CONFIG);
        // Alice stands 4 tiles east of Bob at the same y and z. After 300 ms for the positions to
        // arrive, the right channel must exceed 1.5 times the left.
        alice.send("{\"t\":\"pos\",\"x\":104,\"y\":100,\"z\":7}");
        bob.send("{\"t\":\"pos\",\"x\":100,\"y\":100,\"z\":7}");
        Engine.until(() -> false, 300);
        Microphone.tone(440);
        talk(alice, true);
        assertTrue(sound(5000));
        Engine.until(() -> false, 500);
        assertTrue(SpeakerShadow.right > SpeakerShadow.left * 1.5);
    }

    @Test
    public void devicesRestartDisconnectAndBackground() throws Exception {
        // Without the permission a request is pending: going to the background keeps the session.
        Engine bob = enabled("launch-token-bob-0123456789");
        // Paused before the microphone is granted, the session keeps its port.
        bob.controller.pause();
        Engine.until(() -> false, 300);
        assertTrue(bob.port() != 0);
        bob.allowMicrophone();
        bob.controller.resume();
        bob.send("{\"t\":\"auth\",\"token\":\"launch-token-bob-0123456789\",\"session\":{\"api\":\"https://voice.example/api/voice.php\",\"name\":\"Bob\",\"nonce\":\"nonce-bob\"}}");
        bob.send(CONFIG);
        assertNotNull(bob.await(m -> m.optBoolean("capture"), 8000));
        // Once capture runs, going to the background stops voice and the port returns to 0.
        bob.controller.pause();
        assertTrue(Engine.until(() -> bob.port() == 0, 3000));

        Engine alice = join("Alice");
        alice.send("{\"t\":\"devices\"}");
        assertNotNull(alice.await(m -> m.optString("t").equals("devices"), 3000));
        alice.send("{\"t\":\"restart_audio\"}");
        alice.send(CONFIG);
        // A dropped status is made up by the next ping's, at most 5 s on.
        assertNotNull(alice.await(m -> state(m, "online") && m.optBoolean("playback"), 8000));
        alice.send("{\"t\":\"disconnect\"}");
        assertTrue(Engine.until(() -> alice.port() == 0, 3000));
    }

    @Test
    public void unservedApiGivesErrorAndRetries() throws Exception {
        Engine game = enabled("launch-token-x-0123456789");
        // No one serves this api path, so an error status comes first, then authorizing again as
        // the session retries.
        game.send("{\"t\":\"auth\",\"token\":\"launch-token-x-0123456789\",\"session\":{\"api\":\"https://voice.example/missing/voice.php\",\"name\":\"X\",\"nonce\":\"n\"}}");
        // A status that follows another at once may be dropped while the first is still being sent.
        assertNotNull(game.await(m -> state(m, "error"), 15000));
        assertNotNull(game.await(m -> state(m, "authorizing"), 15000));
    }

    static String p2(int character) {
        // The nonce ends in the character number, and engineSessionId is that number in 64 hex
        // digits, so 11 gives 62 zeros then 0b. The namespace, callId and world are shared by both
        // players.
        return "{\"protocol\":2,\"api\":\"https://voice.example/api/voice_v2.php\",\"nonce\":\"nonce-0123456789-" + character
                + "\",\"identityNamespace\":\"" + "a".repeat(64) + "\",\"engineSessionId\":\"" + String.format("%064x", character)
                + "\",\"callId\":\"" + "c".repeat(32) + "\",\"worldId\":\"golden\",\"characterId\":" + character + "}";
    }

    /** Each player talks in turn: the relay sends no one their own voice, so what plays is the other's. */
    static void hearEachOther(Engine first, Engine second) throws Exception {
        Microphone.tone(440);
        for (Engine talker : new Engine[] { first, second }) {
            talk(talker, true);
            assertTrue(sound(5000));
            talk(talker, false);
            assertTrue(silence());
        }
    }

    @Test
    public void protocol2CallStaysOnlineAcrossReauthentication() throws Exception {
        server.ttl = 12;
        Engine alice = session(p2(11)), bob = session(p2(12));
        // Both players speak in the private room that protocol 2 grants name.
        String config = "{\"t\":\"config\",\"mic\":true,\"ptt\":true,\"speak\":\"private\"}";
        alice.send(config);
        bob.send(config);
        // Two seconds in, the 12 s grant is inside its 10 s renewal window: a new ticket goes over [5]
        // and capture waits for the [133] answer.
        assertNotNull(alice.await(m -> state(m, "online") && !m.optBoolean("captureReady"), 8000));
        assertNotNull(alice.await(m -> state(m, "online") && m.optBoolean("captureReady"), 5000));
        hearEachOther(alice, bob);
    }

    @Test
    public void v3WorldSessionRenewsAndHearsBothWays() throws Exception {
        // The first leases last 6 s and are renewed halfway, for the 60 s ones that follow.
        server.ttl = 6;
        // An api on game.example with a worldId query makes the request protocol 3.
        String api = "https://game.example/api/voice.php?worldId=golden";
        Engine alice = join("Alice", api), bob = join("Bob", api);
        server.ttl = 60;
        alice.send(CONFIG);
        bob.send(CONFIG);
        for (Engine game : new Engine[] { alice, bob }) {
            // Each player passes through connecting before it is online with capture ready.
            assertNotNull(game.await(m -> state(m, "connecting"), 8000));
            assertNotNull(game.await(m -> state(m, "online") && m.optBoolean("captureReady"), 8000));
        }
        hearEachOther(alice, bob);
        // With staleRevision set, the config change that follows must end in an error status
        // within 5 s.
        server.staleRevision = true;
        bob.send("{\"t\":\"config\",\"mic\":true,\"ptt\":true,\"speak\":\"world\",\"listen\":{\"party\":false}}");
        assertNotNull(bob.await(m -> state(m, "error"), 5000));
    }
}
