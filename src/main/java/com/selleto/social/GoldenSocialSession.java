/*
 * Runs the device side of a browser sign-in round trip and keeps its secrets in small files
 * encrypted with a key held in the Android keystore. A caller first takes a cross-process file
 * lock with acquire, and save, load, clear and begin refuse to act without it. begin stores a
 * pending record with a random state and a PKCE verifier. receive later attaches the redirect's
 * code to that record, and poll or resumePending read it back until a five-minute, same-boot limit
 * runs out. release drops the lock.
 */
package com.selleto.social;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class GoldenSocialSession {
    /**
     * Keystore alias of the single AES key that protects every file written here; with a different
     * alias, existing files fail to decrypt and read as empty.
     */
    private static final String ALIAS = "SelleTo.social.session.v1";
    private static final SecureRandom random = new SecureRandom();
    /**
     * Application context set by init at each entry point; file paths and the boot-count lookup
     * depend on it, so private helpers assume an entry point ran first.
     */
    private static Context context;
    private static RandomAccessFile lockFile;
    /**
     * Non-null only while this process holds the lock; save, load, clear and begin check it.
     */
    private static FileLock lock;

    private GoldenSocialSession() {
    }

    private static void init(Context value) {
        context = value.getApplicationContext();
    }

    private static File file(String name) {
        return new File(context.getNoBackupFilesDir(), "social-" + name);
    }

    private static String encode(byte[] value) {
        // URL-safe, unpadded and single-line, so 32 random bytes become exactly 43 characters from
        // letters, digits, '-' and '_', the form receive later checks for.
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String randomToken(Activity activity) {
        init(activity);
        byte[] value = new byte[32];
        random.nextBytes(value);
        return encode(value);
    }

    /**
     * Creates a 256-bit AES-GCM key on first use. Randomized encryption is required, so each
     * encryption gets a fresh IV from the cipher rather than from the caller.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).setKeySize(256).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    private static boolean write(String name, String value) {
        // Caps input at 8192 chars; even at three UTF-8 bytes per char that is 24576 bytes plus 28
        // bytes of IV and tag, under read's 32768-byte limit.
        if (value == null || value.length() > 8 * 1024) return false;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The file name is part of the authenticated data, so a file copied under another name
            // fails the tag check on read.
            cipher.updateAAD(("SelleTo/" + name + "/v1").getBytes(StandardCharsets.UTF_8));
            byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            File destination = file(name);
            File next = file(name + ".tmp");
            // File layout: 12-byte IV followed by the ciphertext
            try (FileOutputStream output = new FileOutputStream(next)) {
                output.write(cipher.getIV());
                output.write(ciphertext);
                // Flushed to disk before the rename so the new name never points at unwritten
                // data.
                output.getFD().sync();
            }
            // The rename replaces the old file in one step, so readers see either the old record
            // or the new one, never a partial write.
            Os.rename(next.getAbsolutePath(), destination.getAbsolutePath());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String read(String name) {
        try {
            File source = file(name);
            // 28 bytes is the minimum, a 12-byte IV plus a 16-byte tag for empty plaintext; a
            // missing file has length 0 and reads as empty.
            if (source.length() < 28 || source.length() > 32768) return "";
            byte[] data = new byte[(int) source.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(source))) {
                input.readFully(data);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the 128-bit tag sits at the end; for example, a
            // 40-byte file decrypts 28 bytes into 12 plaintext bytes.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
            cipher.updateAAD(("SelleTo/" + name + "/v1").getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Any failure, such as a tag mismatch or a wrong name, reads as an empty string rather
            // than an exception.
            return "";
        }
    }

    /**
     * Returns false if this process already holds the lock. tryLock returns null when another
     * process holds it and throws on an overlap within this process; both paths close the file and
     * leave the fields null.
     */
    public static synchronized boolean acquire(Activity activity) {
        init(activity);
        if (lock != null) return false;
        try {
            lockFile = new RandomAccessFile(file("lock"), "rw");
            lock = lockFile.getChannel().tryLock();
            if (lock != null) return true;
        } catch (Exception ignored) {
        }
        try {
            if (lockFile != null) lockFile.close();
        } catch (Exception ignored) {
        }
        lockFile = null;
        return false;
    }

    /**
     * Needs no init and is harmless when nothing is held.
     */
    public static synchronized void release(Activity activity) {
        try {
            if (lock != null) lock.release();
        } catch (Exception ignored) {
        }
        try {
            if (lockFile != null) lockFile.close();
        } catch (Exception ignored) {
        }
        lock = null;
        lockFile = null;
    }

    public static synchronized boolean save(Activity activity, String value) {
        init(activity);
        return lock != null && write("grant", value);
    }

    public static synchronized String load(Activity activity) {
        init(activity);
        return lock == null ? "" : read("grant");
    }

    public static synchronized boolean clear(Activity activity) {
        init(activity);
        // Also reports success when the grant file is already absent.
        return lock != null && (!file("grant").exists() || file("grant").delete());
    }

    /**
     * The verifier is 32 random bytes and the challenge is the URL-safe SHA-256 of its ASCII text.
     * The record is returned only if it was persisted, otherwise an empty string.
     */
    public static synchronized String begin(Activity activity) {
        init(activity);
        if (lock == null) return "";
        try {
            JSONObject data = new JSONObject();
            String verifier = randomToken(activity);
            data.put("platform", "android");
            data.put("state", randomToken(activity));
            data.put("verifier", verifier);
            data.put("challenge", encode(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII))));
            data.put("redirectUri", "https://social.example/client-return");
            // Five minutes (300000 ms) on the since-boot clock; because that clock restarts at
            // boot, the boot count, or -1 when unavailable, is stored alongside.
            data.put("deadline", SystemClock.elapsedRealtime() + 5 * 60 * 1000);
            data.put("boot", Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1));
            return write("pending", data.toString()) ? data.toString() : "";
        } catch (Exception ex) {
            return "";
        }
    }

    private static JSONObject pending() throws Exception {
        // A missing or unreadable record reads as an empty string, which the JSON parser rejects,
        // so it also counts as expired.
        JSONObject data = new JSONObject(read("pending"));
        if (data.getLong("deadline") <= SystemClock.elapsedRealtime()
                || data.getInt("boot") != Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1))
            throw new Exception("Expired");
        return data;
    }

    public static synchronized String poll(Activity activity) {
        init(activity);
        try {
            JSONObject data = pending();
            // An empty string means still waiting; expiry or any read failure gives the error
            // object.
            return data.has("callback") ? data.getJSONObject("callback").toString() : "";
        } catch (Exception ex) {
            return "{\"error\":\"expired\"}";
        }
    }

    public static synchronized String resumePending(Activity activity) {
        init(activity);
        try {
            JSONObject data = pending();
            // Returns the full record, verifier included, only once a callback has arrived.
            return data.has("callback") ? data.toString() : "";
        } catch (Exception ex) {
            return "";
        }
    }

    public static synchronized void cancel(Activity activity) {
        init(activity);
        file("pending").delete();
    }

    static synchronized boolean receive(Context value, Uri uri) {
        init(value);
        try {
            // Accepts only the exact redirect address that begin stores: https, that host and
            // path, no explicit port, no fragment, and exactly three distinct query names.
            if (uri == null || !"https".equals(uri.getScheme()) || !"social.example".equals(uri.getHost())
                    || !"/client-return".equals(uri.getPath()) || uri.getPort() != -1 || uri.getFragment() != null
                    || uri.getQueryParameterNames().size() != 3) return false;
            String flow = uri.getQueryParameter("appFlow");
            String code = uri.getQueryParameter("code");
            String state = uri.getQueryParameter("state");
            if (flow == null || !flow.matches("[a-f0-9]{32}") || code == null || !code.matches("[A-Za-z0-9_-]{43}")
                    || state == null || !state.matches("[A-Za-z0-9_-]{43}")) return false;
            // getQueryParameter returns only the first value, so a repeated name is rejected here.
            for (String name : new String[] { "appFlow", "code", "state" })
                if (uri.getQueryParameters(name).size() != 1) return false;
            JSONObject data = pending();
            // Constant-time comparison against the stored state; unequal lengths fail.
            if (!MessageDigest.isEqual(state.getBytes(StandardCharsets.US_ASCII),
                    data.getString("state").getBytes(StandardCharsets.US_ASCII))) return false;
            JSONObject callback = new JSONObject();
            callback.put("flowId", flow);
            callback.put("code", code);
            callback.put("state", state);
            data.put("callback", callback);
            // Rewriting the pending record with the callback is what lets poll and resumePending
            // see it.
            return write("pending", data.toString());
        } catch (Exception ex) {
            return false;
        }
    }
}
