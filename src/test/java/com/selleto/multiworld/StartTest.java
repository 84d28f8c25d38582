/*
 * Robolectric tests for MainActivity's launch and its voice control port, plus an encode/decode
 * round trip through VoiceCodec. Engine starts the activity. enableVoice opens a local port that
 * the test talks to with send and await. pollVoice reports the voice status as JSON. stop shuts
 * voice down after every test, so a session does not stay open into the next test.
 */
package com.selleto.multiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norveria.voice.VoiceCodec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Engine game;

    @After
    public void stop() {
        // game stays null when the Engine constructor threw. The pump between disableVoice and
        // close lets queued shutdown work run first.
        if (game != null) { game.activity.disableVoice(); Engine.pump(); game.close(); }
    }

    @Test
    public void appStartsFromItsLauncher() {
        game = new Engine();
        assertTrue(game.activity.isResumed());
        Intent launch = game.activity.getPackageManager().getLaunchIntentForPackage("com.selleto.multiworld");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void voiceControlPortAuthenticatesWithTheLaunchToken() throws Exception {
        game = new Engine();
        // A 16-character token is accepted here, while "short" in the last test is refused.
        game.activity.enableVoice("0123456789abcdef");
        // 47811 unless an earlier run's connection still holds it; the selector then moves on.
        assertTrue(Engine.until(() -> game.port() >= 47811 && game.port() <= 47840, 5000));
        // The token differs only in its last character; a hello is still expected before the
        // denial.
        game.send("{\"t\":\"auth\",\"token\":\"0123456789abcdeX\"}");
        assertNotNull(game.await(m -> m.optString("t").equals("hello"), 3000));
        assertNotNull(game.await(m -> m.optString("t").equals("denied"), 3000));
        // The denied client was the one client: its close ends the session.
        assertTrue(Engine.until(() -> game.port() == 0, 3000));
        // Enabling again after the denied session must open a port anew.
        game.activity.enableVoice("0123456789abcdef");
        assertTrue(Engine.until(() -> game.port() != 0, 5000));
        game.send("{\"t\":\"auth\",\"token\":\"0123456789abcdef\"}");
        game.send("{\"t\":\"devices\"}");
        JSONObject devices = game.await(m -> m.optString("t").equals("devices"), 3000);
        assertEquals("Android default", devices.getString("mic"));
        game.activity.disableVoice();
        assertTrue(Engine.until(() -> game.port() == 0, 3000));
    }

    @Test
    public void shortTokenIsRefused() throws Exception {
        game = new Engine();
        game.activity.enableVoice("short");
        Engine.pump();
        JSONObject poll = new JSONObject(game.activity.pollVoice());
        assertEquals("voice_handshake_invalid", poll.getString("error"));
        assertEquals(0, poll.getInt("port"));
    }

    @Test
    public void codecRoundTripsATone() {
        // One frame is 960 samples, and the formula uses 48000 Hz, so each frame is 20 ms of a 440
        // Hz tone at amplitude 8000. The index frame * 960 + i keeps the phase continuous across
        // frames.
        short[] tone = new short[960];
        try (VoiceCodec encoder = new VoiceCodec(true); VoiceCodec decoder = new VoiceCodec(false)) {
            short[] decoded = null;
            // Only the last frame's output is compared, after four earlier frames have passed
            // through the same encoder and decoder.
            for (int frame = 0; frame < 5; frame++) {
                for (int i = 0; i < 960; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000));
                byte[] packet = encoder.encode(tone);
                assertTrue(packet.length > 2 && packet.length <= 400);
                decoded = decoder.decode(packet);
            }
            assertEquals(960, decoded.length);
            // The RMS of a sine at amplitude 8000 is about 8000 / √2 ≈ 5657, so the decoded level
            // must lie within about ±1697 of that.
            assertEquals(rms(tone), rms(decoded), rms(tone) * 0.3);
        }
    }

    private static double rms(short[] pcm) {
        double sum = 0;
        // The sum is kept in double: 960 samples of up to 32768² each can reach about 1.03e12, far
        // past the int range.
        for (short s : pcm) sum += s * (double) s;
        return Math.sqrt(sum / pcm.length);
    }
}
