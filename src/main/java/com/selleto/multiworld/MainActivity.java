/*
 * Hosts the voice bridge inside the game activity. Lifecycle changes reach it as foreground flags,
 * and the engine's enable and disable calls are posted to the UI thread. The bridge's bound, error
 * and stopped callbacks update a port and an error code, which pollVoice returns as JSON.
 * Synchronized methods keep that pair consistent between the engine's thread and the callbacks.
 */
package com.selleto.multiworld;

import android.app.Activity;
import android.os.Bundle;

import com.norveria.voice.GoldenVoiceBridge;
import com.norveria.voice.VoiceCapture;

import org.json.JSONObject;

/** The game's activity: the engine calls enableVoice, disableVoice and pollVoice from its own thread. */
public class MainActivity extends Activity implements GoldenVoiceBridge.Host {
    private GoldenVoiceBridge voice;
    private int port;
    private String error = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voice = new GoldenVoiceBridge(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        voice.foreground(true);
    }

    @Override
    protected void onPause() {
        voice.foreground(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == VoiceCapture.PERMISSION_REQUEST) voice.permissionResult();
    }

    public void enableVoice(String token) { runOnUiThread(() -> voice.enableFromUser(token)); }

    public void disableVoice() { runOnUiThread(voice::disable); }

    public synchronized String pollVoice() {
        try {
            return new JSONObject().put("port", port).put("error", error).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @Override public synchronized void bound(int boundPort) { port = boundPort; }
    @Override public synchronized void error(String code) { error = code; }
    /**
     * Port 0 tells the poller nothing is bound; the error code stays until another error replaces
     * it.
     */
    @Override public synchronized void stopped() { port = 0; }
}
