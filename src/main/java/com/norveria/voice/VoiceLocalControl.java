/*
 * Runs a one-client WebSocket server on the loopback interface and passes JSON commands to a
 * Controller once the client proves it holds the launch token. The first text message must be an
 * auth command carrying the token, and a connection that does not authenticate within three
 * seconds is closed. onStart and onError report whether binding worked, onMessage forwards
 * commands, and onClose reports losing the client. publish pushes state back to the authenticated
 * client. Peer and authentication state are guarded by this object's monitor, which the deadline
 * thread also takes.
 */
package com.norveria.voice;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/** Loopback WebSocket control channel. Binds only to 127.0.0.1 and requires a launch token. */
public final class VoiceLocalControl extends WebSocketServer {
    /**
     * bound and failed report the outcome of binding the server socket; command and disconnected
     * follow the single client.
     */
    public interface Controller {
        void bound(int port);
        void failed(boolean portConflict);
        void command(JSONObject command);
        void disconnected();
    }

    /**
     * Upper bound in bytes for a frame in the draft and for the UTF-8 size of a text message.
     */
    private static final int MAX_MESSAGE = 16384;
    private final byte[] token;
    private final Controller controller;
    /**
     * The one accepted connection, or null when there is none; authenticated is reset whenever it
     * changes.
     */
    private WebSocket peer;
    private boolean authenticated;

    private static int checkedPort(int port) {
        // Same range that VoicePortSelector walks, so a port outside it fails before any socket is
        // created.
        if (port < 47811 || port > 47840) throw new IllegalArgumentException("local port");
        return port;
    }

    public VoiceLocalControl(int port, String sessionToken, Controller controller) {
        // Uses one decoder thread and a single RFC 6455 draft capped at MAX_MESSAGE; the empty
        // Protocol lets clients that request no subprotocol complete the handshake.
        super(new InetSocketAddress("127.0.0.1", checkedPort(port)), 1,
                Collections.<Draft>singletonList(new Draft_6455(Collections.singletonList(new DefaultExtension()),
                        Collections.<IProtocol>singletonList(new Protocol("")), MAX_MESSAGE)));
        if (sessionToken == null || sessionToken.length() < 16 || sessionToken.length() > 512) throw new IllegalArgumentException("handshake token");
        token = sessionToken.getBytes(StandardCharsets.UTF_8);
        this.controller = controller;
        // With address reuse off, a port already held elsewhere fails with BindException, which
        // onError reports as a port conflict.
        setReuseAddr(false);
        setConnectionLostTimeout(20);
    }

    @Override
    public synchronized void onOpen(WebSocket connection, ClientHandshake handshake) {
        // Refuses a second client, any handshake carrying an Origin header (as browser pages
        // send), and any non-loopback remote address.
        if (peer != null || handshake.hasFieldValue("Origin") || !connection.getRemoteSocketAddress().getAddress().isLoopbackAddress()) {
            connection.close(1008, "unavailable");
            return;
        }
        peer = connection;
        authenticated = false;
        connection.send("{\"t\":\"hello\",\"version\":\"1.1.2-android-candidate\",\"protocol\":1}");
        // The deadline thread locks this same object, so its check cannot interleave with
        // onMessage setting authenticated; the peer comparison keeps it from closing a later
        // connection.
        Thread deadline = new Thread(() -> {
            try { Thread.sleep(3000); } catch (InterruptedException ignored) { return; }
            synchronized (this) { if (peer == connection && !authenticated) connection.close(1008, "authentication required"); }
        }, "GoldenVoice-auth-deadline");
        deadline.setDaemon(true);
        deadline.start();
    }

    @Override
    public synchronized void onMessage(WebSocket connection, String message) {
        if (connection != peer) { connection.close(1008, "unavailable"); return; }
        // Size is counted in UTF-8 bytes, not chars, so 6000 three-byte characters (18000 bytes)
        // are rejected.
        if (message.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE) { connection.close(1009, "message size"); return; }
        try {
            JSONObject command = new JSONObject(message);
            String type = command.optString("t");
            if (!authenticated) {
                byte[] supplied = command.optString("token").getBytes(StandardCharsets.UTF_8);
                // MessageDigest.isEqual compares the whole arrays rather than stopping at the
                // first differing byte; a missing token becomes an empty array and fails.
                if (!type.equals("auth") || !MessageDigest.isEqual(token, supplied)) {
                    connection.send("{\"t\":\"denied\"}");
                    connection.close(1008, "denied");
                    return;
                }
                authenticated = true;
            }
            // The successful auth message is itself forwarded, so the Controller receives it as
            // the first command.
            controller.command(command);
        } catch (Exception error) {
            // Catches both JSON parse errors and exceptions thrown by the Controller.
            connection.close(1007, "invalid control message");
        }
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        connection.close(1003, "text required");
    }

    @Override
    public synchronized void onClose(WebSocket connection, int code, String reason, boolean remote) {
        if (connection == peer) { peer = null; authenticated = false; controller.disconnected(); }
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        // A null connection means a server-level error such as a failed bind.
        if (connection == null) controller.failed(error instanceof BindException);
        else connection.close(1011, "transport error");
    }

    @Override
    public void onStart() {
        controller.bound(getPort());
    }

    /** Sends state to the authenticated client, skipping it while earlier data is still buffered. */
    public synchronized void publish(JSONObject state) {
        // Dropping rather than queuing keeps a slow client from building a backlog; the next
        // publish carries fresh state anyway.
        if (!authenticated || peer == null || !peer.isOpen() || peer.hasBufferedData()) return;
        peer.send(state.toString());
    }
}
