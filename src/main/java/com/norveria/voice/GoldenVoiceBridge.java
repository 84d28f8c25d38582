/*
 * Connects an Android activity to a local control socket and a voice relay. enableFromUser starts
 * a port selector, and its listen callback creates a VoiceLocalControl. Commands arriving on that
 * control are replayed on the UI thread into command, which configures capture, playback and the
 * relay. Captured frames pass through frame to the relay, and relay audio passes into playback. A
 * lifecycle counter is bumped on each enable and disable; asynchronous callbacks capture it and
 * drop their work once it has moved, so late events from a finished session cannot reach a new
 * one.
 */
package com.norveria.voice;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoldenVoiceBridge implements VoiceLocalControl.Controller, VoiceRelay.Sink, VoiceCapture.Sink {
    public interface Host {
        void bound(int port);
        void error(String code);
        void stopped();
    }

    private final Activity activity;
    private final Host host;
    private final VoiceCapture capture;
    /**
     * Replaced with a fresh player on each enable, while the relay sink of that session keeps its
     * own reference to the instance it was created with.
     */
    private volatile VoicePlayback playback = new VoicePlayback();
    private VoiceRelay relay;
    private VoiceLocalControl local;
    private volatile boolean enabled;
    private boolean pttPressed;
    private volatile boolean foreground;
    private volatile boolean playing, capturing;
    /**
     * Bumped twice around each change to transmit settings, so it is odd while a change is being
     * applied and even once settled; frame only forwards frames tagged with the current even
     * value.
     */
    private final AtomicLong transmitRevision = new AtomicLong();
    private String transmitConfig = "";
    private int port;
    private volatile int channel;
    /**
     * Revision returned by relay.connect; relay status messages carrying any other sessionRevision
     * are ignored.
     */
    private long expectedRelayRevision;
    private VoicePortSelector selector;
    /**
     * Bitmask of listened channels, bit i for V3State.NAMES[i]; 15 means all four are on.
     */
    private int requestedRx = 15;
    /**
     * Generation counter that deferred callbacks compare against before acting.
     */
    private volatile long lifecycle;
    private String token = "", audioError = "";
    private JSONObject lastStatus = new JSONObject();

    public GoldenVoiceBridge(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.capture = new VoiceCapture(activity, this);
    }

    public void enableFromUser(String newToken) {
        // A second call while already enabled does nothing, and tokens shorter than 16 or longer
        // than 512 characters are refused before any state changes.
        if (enabled) return;
        if (newToken == null || newToken.length() < 16 || newToken.length() > 512) {
            host.error("voice_handshake_invalid");
            return;
        }
        enabled = true;
        expectedRelayRevision = 0;
        synchronized (this) { lastStatus = new JSONObject(); }
        token = newToken;
        // Every callback created below compares against this captured value, so after disable or a
        // later enable they turn into no-ops.
        final long generation = ++lifecycle;
        final VoicePlayback sessionPlayback = playback = new VoicePlayback();
        // This sink posts status and session requests to the UI thread but delivers audio
        // directly. It writes to sessionPlayback rather than the field, so audio from this relay
        // cannot reach a later session's player.
        relay = new VoiceRelay(new VoiceRelay.Sink() {
            @Override public void status(JSONObject status) { activity.runOnUiThread(() -> { if (generation == lifecycle) GoldenVoiceBridge.this.status(status); }); }
            @Override public void audio(VoiceWire.Incoming packet, int mode) {
                if (generation == lifecycle && enabled && foreground) sessionPlayback.deliver(packet, mode);
            }
            @Override public void needSession() {
                activity.runOnUiThread(() -> { if (generation == lifecycle) GoldenVoiceBridge.this.needSession(); });
            }
            @Override public void forget(long id) { sessionPlayback.forget(id); }
            @Override public void resetPlayback() { sessionPlayback.clear(); }
        });
        // Starting value only; ready replaces it with the port the selector actually allocated.
        port = 47811;
        selector = new VoicePortSelector((candidate, listener) -> listen(candidate, listener),
                new VoicePortSelector.Observer() {
            @Override public void ready(int allocated) {
                if (generation == lifecycle && enabled) {
                    port = allocated;
                    host.bound(allocated);
                }
            }
            @Override public void failed() {
                if (generation == lifecycle && enabled) {
                    host.error("voice_local_unavailable");
                    disable();
                }
            }
        });
        // Port selection and capture start here; the relay connects only later, when an auth or
        // session command arrives.
        selector.start();
        capture.enableFromUser();
    }

    /**
     * Opens one listening control on a candidate port and makes it the current local. Its
     * callbacks act only while both the generation and local still match, so a candidate the
     * selector has moved past stays silent. The returned Attempt stops that candidate.
     */
    private VoicePortSelector.Attempt listen(int candidate, VoicePortSelector.Listener listener) {
        final long generation = lifecycle;
        final VoiceLocalControl[] holder = new VoiceLocalControl[1];
        holder[0] = new VoiceLocalControl(candidate, token, new VoiceLocalControl.Controller() {
            @Override public void command(JSONObject msg) {
                activity.runOnUiThread(() -> {
                    if (generation == lifecycle && local == holder[0]) GoldenVoiceBridge.this.command(msg);
                });
            }
            @Override public void disconnected() {
                activity.runOnUiThread(() -> {
                    if (generation == lifecycle && local == holder[0]) GoldenVoiceBridge.this.disconnected();
                });
            }
            @Override public void bound(int boundPort) {
                activity.runOnUiThread(() -> {
                    if (generation == lifecycle && local == holder[0]) listener.ready();
                });
            }
            @Override public void failed(boolean occupied) {
                activity.runOnUiThread(() -> {
                    if (generation == lifecycle && local == holder[0]) listener.failed(occupied);
                });
            }
        });
        local = holder[0];
        local.start();
        // stop is called with a 1000 limit on its own thread, so the caller does not wait on it.
        return () -> new Thread(() -> {
            try { holder[0].stop(1000); } catch (Exception ignored) {}
        }, "GoldenVoice-port-retire").start();
    }

    public void foreground(boolean active) {
        foreground = active;
        capture.foreground(active);
        // Leaving the foreground ends the session, except while capture reports a permission
        // prompt pending.
        if (!active && enabled && !capture.permissionPending()) disable();
    }

    public void permissionResult() { capture.permissionResult(); }

    public void disable() {
        enabled = false;
        // Incremented before anything is closed, so every callback already posted for this session
        // is discarded.
        lifecycle++;
        capture.disable();
        playback.close();
        playing = false;
        if (selector != null) { selector.close(); selector = null; }
        VoiceRelay oldRelay = relay; relay = null;
        if (oldRelay != null) oldRelay.close();
        VoiceLocalControl oldLocal = local; local = null;
        // The old control is stopped on a separate thread so disable does not wait for it.
        if (oldLocal != null) new Thread(() -> { try { oldLocal.stop(1000); } catch (Exception ignored) {} }, "GoldenVoice-close").start();
        token = "";
        host.stopped();
    }

    @Override public void bound(int boundPort) {
        final long generation = lifecycle;
        activity.runOnUiThread(() -> {
            // Forwards a bind only if it is for the port the selector last reported.
            if (generation == lifecycle && enabled && boundPort == port) host.bound(boundPort);
        });
    }

    @Override public void failed(boolean occupied) {
        final long generation = lifecycle;
        activity.runOnUiThread(() -> {
            if (generation == lifecycle && enabled) {
                host.error("voice_local_unavailable");
                disable();
            }
        });
    }

    @Override public void disconnected() {
        final long generation = lifecycle;
        activity.runOnUiThread(() -> { if (generation == lifecycle && enabled) disable(); });
    }

    @Override public void command(JSONObject msg) {
        final long generation = lifecycle;
        activity.runOnUiThread(() -> {
        // Commands are dropped when stale, when disabled, when in the background without a pending
        // permission prompt, or before a relay exists.
        if (generation != lifecycle || !enabled || (!foreground && !capture.permissionPending())
                || relay == null) return;
        try {
            String t = msg.getString("t");
            if (t.equals("auth") || t.equals("session")) {
                JSONObject session = msg.optJSONObject("session");
                // A session message may carry the session nested or be the session itself, while
                // auth must nest it.
                if (session == null && t.equals("session")) session = msg;
                if (session == null) return;
                VoicePolicy.session(session);
                // Capture stays blocked until a status for the new relay revision reports
                // captureReady.
                capture.relayReady(false);
                playing = playback.start();
                // rebind defaults to true when absent.
                expectedRelayRevision = relay.connect(session, session.optBoolean("rebind", true));
            } else if (t.equals("config")) {
                String speak = msg.optString("speak", "world");
                // configShape covers only the fields that affect transmission, so repeating an
                // identical config leaves transmitRevision untouched.
                String configShape = speak + "|" + msg.optBoolean("mic", false)
                        + "|" + msg.optBoolean("ptt", true);
                boolean configChanged = !configShape.equals(transmitConfig);
                // Made odd here before capture and relay are reconfigured, then even again after
                // transmitConfig is stored, so frames tagged with the old or in-between revision
                // are refused by frame. Example: 4 becomes 5 here and 6 at the end.
                if (configChanged) transmitRevision.incrementAndGet();
                // Unknown speak values fall back to channel 0.
                channel = speak.equals("party") ? 1 : speak.equals("guild") ? 2
                        : speak.equals("private") ? 3 : 0;
                JSONObject listen = msg.optJSONObject("listen");
                int requestedRx = 0;
                // Bit i stands for V3State.NAMES[i]. Without a listen object all four bits are set,
                // giving 15, the same as the initial value. With {"party":false} the mask is 1|4|8 =
                // 13.
                for (int i = 0; i < 4; i++) if (listen == null || listen.optBoolean(V3State.NAMES[i], true))
                    requestedRx |= 1 << i;
                boolean mic = msg.optBoolean("mic", false);
                capture.config(mic, msg.optBoolean("ptt", true), (float) msg.optDouble("micGain", 1),
                        (float) msg.optDouble("vad", 0.015));
                playback.config((float) msg.optDouble("outGain", 1), msg.optBoolean("spatial", true));
                if (this.requestedRx != requestedRx) {
                    // Listen mask changed: drop buffered audio.
                    playback.clear();
                    this.requestedRx = requestedRx;
                }
                // The transmit mask holds only the bit of the speak channel while the mic is on
                // (guild gives 1<<2 = 4); otherwise it is 0.
                relay.config(mic ? 1 << channel : 0, requestedRx);
                transmitConfig = configShape;
                if (configChanged) transmitRevision.incrementAndGet();
            } else if (t.equals("ptt")) {
                boolean down = msg.optBoolean("down");
                // Same odd/even bracket as config, applied only when the press state actually
                // changes.
                boolean changed = down != pttPressed;
                if (changed) transmitRevision.incrementAndGet();
                capture.ptt(down);
                pttPressed = down;
                if (changed) transmitRevision.incrementAndGet();
            } else if (t.equals("pos")) {
                // z defaults to 7 when absent, and x and y to 0.
                relay.position(msg.optInt("x"), msg.optInt("y"), msg.optInt("z", 7));
            } else if (t.equals("mute_peers")) {
                Set<Long> ids = new HashSet<>();
                JSONArray rawIds = msg.optJSONArray("ids");
                if (rawIds != null) for (int i = 0; i < rawIds.length(); i++) {
                    long id = rawIds.optLong(i);
                    // Ids that are missing, non-numeric, zero, negative or above the unsigned
                    // 32-bit range are skipped instead of failing the command.
                    if (id > 0 && id <= 0xffffffffL) ids.add(id);
                }
                relay.mute(ids);
            } else if (t.equals("devices")) {
                publish(new JSONObject().put("t", "devices")
                        .put("mics", new JSONArray().put("Android default"))
                        .put("speakers", new JSONArray().put("Android default"))
                        .put("mic", "Android default").put("speaker", "Android default"));
            } else if (t.equals("restart_audio")) { playback.close(); playing = playback.start(); }
            else if (t.equals("disconnect") || t.equals("quit")) disable();
        } catch (Exception e) {
            // Any failure, such as a missing t, reports the error and ends the whole session.
            host.error("voice_control_invalid");
            disable();
        }
        });
    }

    private void publish(JSONObject msg) {
        VoiceLocalControl current = local;
        // Does nothing when no control is current, for example after disable.
        if (current != null) current.publish(msg);
    }

    @Override public void status(JSONObject msg) {
        // A missing sessionRevision reads as -1. Stale or foreign revisions are dropped before
        // they can mark capture ready.
        if (msg.optLong("sessionRevision", -1) != expectedRelayRevision) return;
        synchronized (this) { lastStatus = msg; }
        // Capture is allowed only while enabled and while the relay reports it is ready.
        capture.relayReady(enabled && msg.optBoolean("captureReady", false));
        synchronized (this) { publishStatus(); }
    }

    /**
     * Called with the capture's audio state; it shares the lock with the relay status path, so the
     * stored status and the audio fields are published together.
     */
    @Override public synchronized void status(boolean audio, String error) {
        capturing = audio;
        audioError = error;
        publishStatus();
    }

    private void publishStatus() {
        try {
            // lastStatus is copied through toString, so the added fields never modify the stored
            // relay status.
            JSONObject out = new JSONObject(lastStatus.toString()).put("t", "status")
                    .put("capture", capturing).put("playback", playing).put("audio", capturing || playing)
                    .put("audioError", audioError)
                    .put("mic", capture.level).put("speaking", capture.speaking)
                    .put("speakers", new JSONArray(playback.active()));
            publish(out);
        } catch (Exception ignored) {}
    }

    @Override
    public long transmitRevision() { return transmitRevision.get(); }

    @Override
    public void frame(byte[] packet, long revision) {
        VoiceRelay current = relay;
        // Only frames tagged with the current even revision are sent, and the revision getter is
        // handed to the relay along with the frame.
        if (current != null && enabled && foreground && (revision & 1) == 0
                && revision == transmitRevision.get()) {
            current.frame(channel, packet, revision, transmitRevision::get);
        }
    }
    /**
     * Unlike the per-session sink, this path checks no generation and uses whatever player the
     * field currently holds.
     */
    @Override public void audio(VoiceWire.Incoming packet, int mode) { if (enabled && foreground) playback.deliver(packet, mode); }
    @Override public void needSession() {
        try { publish(new JSONObject().put("t", "need_session")); } catch (Exception ignored) {}
    }
    @Override public void forget(long peer) { playback.forget(peer); }
    @Override public void resetPlayback() { playback.clear(); }
}
