/*
 * Exercises GoldenSocialSession's static calls against a Robolectric MainActivity. acquire and
 * release form a lock that save, load and begin depend on. save, load and clear keep a grant in a
 * file under the no-backup folder. begin starts a sign-in flow, a return link opened through
 * Engine.openLink completes it, and poll and resumePending read the result. The link tests expect
 * the challenge to be the unpadded base64url SHA-256 of the verifier. They also expect that any
 * malformed link leaves poll empty, and that a flow expires on cancel or after five minutes.
 */
package com.selleto.social;

import static com.selleto.social.GoldenSocialSession.acquire;
import static com.selleto.social.GoldenSocialSession.begin;
import static com.selleto.social.GoldenSocialSession.clear;
import static com.selleto.social.GoldenSocialSession.load;
import static com.selleto.social.GoldenSocialSession.poll;
import static com.selleto.social.GoldenSocialSession.release;
import static com.selleto.social.GoldenSocialSession.resumePending;
import static com.selleto.social.GoldenSocialSession.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selleto.multiworld.Engine;
import com.selleto.multiworld.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialSessionTest {
    /**
     * FLOW is 32 hex characters and CODE is 43; a 43-character run of 's' is used as the wrong
     * state.
     */
    static final String FLOW = "0123456789abcdef0123456789abcdef", CODE = "c".repeat(43);
    /**
     * Each test gets a fresh Engine; stop releases the lock so that a later acquire succeeds.
     */
    final Engine game = new Engine();
    final MainActivity app = game.activity;

    @After
    public void stop() { release(app); }

    static String link(String query) { return "https://social.example/client-return?" + query; }

    @Test
    public void storeKeepsTheGrantEncryptedUnderTheLock() throws Exception {
        // save fails without the lock, and a second acquire fails while the lock is held.
        assertFalse(save(app, "grant"));
        assertTrue(acquire(app));
        assertFalse(acquire(app));
        assertTrue(save(app, "grant-secret-text"));
        assertEquals("grant-secret-text", load(app));
        File file = new File(app.getNoBackupFilesDir(), "social-grant");
        // ISO-8859-1 maps every byte to a char, so any plaintext copy of the grant would show up
        // in this string.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("grant-secret"));
        release(app);
        // Once the lock is released, load gives "" even though the file remains; acquiring again
        // reads the grant back.
        assertEquals("", load(app));
        assertTrue(acquire(app));
        assertEquals("grant-secret-text", load(app));
        assertTrue(clear(app));
        assertFalse(file.exists());
        assertEquals("", load(app));
    }

    @Test
    public void returnLinkRelaunchesTheAppAndCompletesTheFlow() throws Exception {
        assertTrue(acquire(app));
        JSONObject flow = new JSONObject(begin(app));
        String verifier = flow.getString("verifier"), state = flow.getString("state");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), flow.getString("challenge"));
        assertEquals("https://social.example/client-return", flow.getString("redirectUri"));
        // poll gives "" while no return link has arrived.
        assertEquals("", poll(app));
        // openLink gives the class name of the activity that took the link, or null when the link
        // is refused.
        assertEquals(MainActivity.class.getName(), game.openLink(link("appFlow=" + FLOW + "&code=" + CODE + "&state=" + state)));
        JSONObject callback = new JSONObject(poll(app));
        assertEquals(FLOW, callback.getString("flowId"));
        assertEquals(CODE, callback.getString("code"));
        assertEquals(state, callback.getString("state"));
        // resumePending pairs the verifier from begin with the callback that poll returned.
        JSONObject pending = new JSONObject(resumePending(app));
        assertEquals(verifier, pending.getString("verifier"));
        assertEquals(callback.toString(), pending.getJSONObject("callback").toString());
    }

    @Test
    public void returnLinksThatBreakARuleChangeNothingAndFlowsExpire() throws Exception {
        // begin without the lock gives "".
        assertEquals("", begin(app));
        assertTrue(acquire(app));
        String state = new JSONObject(begin(app)).getString("state");
        String good = "appFlow=" + FLOW + "&code=" + CODE + "&state=" + state;
        // Each bad link breaks one rule: a wrong state, a repeated code, an extra parameter, a
        // 31-character flow, an explicit port, a fragment, or the http scheme.
        for (String bad : new String[] {
                link("appFlow=" + FLOW + "&code=" + CODE + "&state=" + "s".repeat(43)),
                link(good + "&code=" + CODE),
                link(good + "&extra=1"),
                link("appFlow=" + FLOW.substring(1) + "&code=" + CODE + "&state=" + state),
                "https://social.example:8443/client-return?" + good,
                link(good + "#fragment"),
                "http://social.example/client-return?" + good }) {
            assertNull(bad, game.openLink(bad));
            assertEquals(bad, "", poll(app));
        }
        // After cancel, poll reports expired once, and the good link is then refused.
        GoldenSocialSession.cancel(app);
        assertEquals("{\"error\":\"expired\"}", poll(app));
        assertNull(game.openLink(link(good)));

        state = new JSONObject(begin(app)).getString("state");
        // Advancing the main looper's clock by five minutes is expected to expire a flow that is
        // still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("{\"error\":\"expired\"}", poll(app));
        assertNull(game.openLink(link("appFlow=" + FLOW + "&code=" + CODE + "&state=" + state)));
        // An expired flow leaves nothing for resumePending.
        assertEquals("", resumePending(app));
    }
}
