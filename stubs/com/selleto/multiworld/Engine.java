package com.selleto.multiworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.norveria.voice.VoiceCapture;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Stand-in for the game engine: starts MainActivity, makes the engine's calls and talks on the
 * loopback control socket as the game's client does. The main looper runs in step with real time.
 */
public final class Engine {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    public Consumer<String> printer = text -> { };
    private WebSocketClient control;
    private static long clock;

    /** Runs the main looper's due work, its clock advanced by the real time since the last call. */
    public static void pump() {
        long now = System.nanoTime();
        if (clock == 0) clock = now;
        long step = (now - clock) / 1_000_000;
        clock += step * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
    }

    /** Pumps until the condition holds, at most the given milliseconds. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump();
            Thread.sleep(2);
        }
        return true;
    }

    /** The control port that pollVoice reports, 0 when none. */
    public int port() {
        try { return new JSONObject(activity.pollVoice()).getInt("port"); } catch (Exception e) { return 0; }
    }

    /** Sends a control message, first connecting to the port that pollVoice reports. */
    public void send(String json) throws Exception {
        if (control == null || control.isClosed()) {
            int port = port();
            control = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
                @Override public void onOpen(ServerHandshake handshake) { }
                @Override public void onMessage(String text) {
                    printer.accept(text);
                    try { messages.add(new JSONObject(text)); } catch (Exception ignored) { }
                }
                @Override public void onClose(int code, String reason, boolean remote) { printer.accept("closed " + code + " " + reason); }
                @Override public void onError(Exception error) { printer.accept("error " + error); }
            };
            if (!control.connectBlocking()) throw new IllegalStateException("control port " + port + " refused");
        }
        control.send(json);
    }

    /** The next control message that matches, pumping while it waits; earlier ones are dropped. */
    public JSONObject await(Predicate<JSONObject> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            JSONObject message = messages.poll();
            if (message == null) { pump(); Thread.sleep(2); }
            else if (match.test(message)) return message;
        }
        return null;
    }

    /** The player allows the microphone in the system's permission dialog. */
    public void allowMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(VoiceCapture.PERMISSION_REQUEST,
                new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /**
     * The system's document picker answers the request that is waiting: the file as a content Uri,
     * or null for cancelled. False when no document was requested.
     */
    public boolean pick(File zip) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) return false;
        if (zip == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            Uri document = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(zip.getName()));
            shadowOf(activity.getContentResolver()).registerInputStream(document, new FileInputStream(zip));
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        }
        pump();
        return true;
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The player types the text into the dialog's field and presses one of its buttons. */
    public static void answer(String text, int button) {
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        pump();
    }

    /**
     * The browser opens a link: the VIEW intent goes to the activity of this app that the manifest
     * resolves it to. Gives the class of the activity that one then starts, or null.
     */
    public String openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
        if (target == null || !target.activityInfo.packageName.equals(activity.getPackageName())) return null;
        try {
            Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(type, view).setup().get();
            pump();
            Intent started = shadowOf(opened).getNextStartedActivity();
            return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        if (control != null) control.close();
    }
}
