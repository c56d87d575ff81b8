/*
 * Acts as a second client: it creates its own post-quantum key pairs in a fresh temporary
 * directory, derives its DNI from the DSA public key, and talks to the server over a socket.io
 * websocket. connect has to run before next, poll, emitWithAck or acceptCallSetup. It registers a
 * listener for every name in EVENTS that appends each event's arguments to that name's blocking
 * queue, and next and poll drain those queues in arrival order. close disconnects and removes all
 * listeners.
 */
package net.jalrimex.android.ptttouch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.device.PttSoftwarePQDeviceKeys;
import net.jalrimex.ptt.core.identity.DniCalculator;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The other device of a test: a second client built from the project's own key classes that
 * connects to the stand-in server the way the app does (client_proof, authentication) and
 * queues every event it receives.
 */
final class PeerDevice implements AutoCloseable {

    /**
     * Only these event names are queued; any other event is dropped, so next on an unlisted name
     * can only time out.
     */
    static final String[] EVENTS = {"server_challenge", "authenticated", "session_token", "ready",
            "udp_session_token", "update_target", "ptt_call_setup", "floor_key_delivery", "voice_data",
            "dm", "dm_ack", "key_share_delivery", "key_inbox_batch", "target_unavailable", "ptt_peer_alert"};

    final PttSoftwarePQDeviceKeys.PQKeyPair keys;
    final String dni;
    Socket socket;
    /**
     * Socket threads write to these queues while the test thread reads them, hence the concurrent
     * map and blocking queues.
     */
    private final Map<String, BlockingQueue<Object[]>> received = new ConcurrentHashMap<>();

    PeerDevice() throws Exception {
        // A new directory each time gives every PeerDevice fresh keys, and so a DNI different from
        // the app's and from other peers'.
        File dir = Files.createTempDirectory("peer").toFile();
        keys = PttSoftwarePQDeviceKeys.ensureKeyPairs(dir);
        dni = DniCalculator.deriveFromRawKeyBytes(keys.dsaPublicKeyRawBytes);
    }

    String dsaPubB64() {
        return Base64.getEncoder().encodeToString(keys.dsaPublicKeyRawBytes);
    }

    String kemPubB64() {
        return Base64.getEncoder().encodeToString(keys.kemPublicKeyRawBytes);
    }

    String sign(byte[] message) throws Exception {
        return Base64.getEncoder().encodeToString(PttPQCrypto.mlDsaSign(keys.dsaPrivKey, message));
    }

    /** Connects and authenticates; returns once the server has said "ready". */
    PeerDevice connect() throws Exception {
        // forceNew and no reconnection give each peer its own connection that stays closed once
        // dropped; the Base64 keys are URL-encoded because they can contain +, / and =.
        IO.Options options = IO.Options.builder().setTransports(new String[]{"websocket"})
                .setReconnection(false).setForceNew(true)
                .setQuery("dni=" + dni + "&dsaPub=" + URLEncoder.encode(dsaPubB64(), "UTF-8")
                        + "&kemPub=" + URLEncoder.encode(kemPubB64(), "UTF-8") + "&v=pq1").build();
        socket = IO.socket(URI.create(RuntimeEnvironment.getApplication().getString(R.string.ptt_server)), options);
        for (String event : EVENTS) {
            socket.on(event, args -> queue(event).add(args));
        }
        // The connect queue is registered before connect is called, so the event cannot be missed.
        BlockingQueue<Object[]> up = queue(Socket.EVENT_CONNECT);
        socket.on(Socket.EVENT_CONNECT, args -> up.add(args));
        socket.connect();
        next(Socket.EVENT_CONNECT);
        // The proof signs the SHA-256 digest of the socket id that the server assigned, so it only
        // exists after the connect event.
        socket.emit("client_proof", new JSONObject().put("sig", sign(sha256(socket.id()))));
        next("server_challenge");
        // The authentication signature covers the DNI followed by the socket id, hashed with
        // SHA-256.
        socket.emit("authentication", new JSONObject().put("dni", dni).put("dsaPub", dsaPubB64())
                .put("kemPub", kemPubB64()).put("sig", sign(sha256(dni + socket.id()))).put("v", "pq1"));
        assertTrue(((JSONObject) next("authenticated")[0]).getBoolean("authenticated"));
        next("ready");
        return this;
    }

    private BlockingQueue<Object[]> queue(String event) {
        // computeIfAbsent makes the listener and the reader share one queue, whichever of them
        // asks first.
        return received.computeIfAbsent(event, e -> new LinkedBlockingQueue<>());
    }

    /** The arguments of the next event of that name; fails after 10 s. */
    Object[] next(String event) throws InterruptedException {
        // Blocks for up to 10 s without running the app's looper; a timeout fails with the event
        // name and the peer's DNI.
        Object[] args = queue(event).poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + event + " for peer " + dni, args);
        return args;
    }

    /** The arguments of the next event of that name within ms, or null. */
    Object[] poll(String event, long ms) throws InterruptedException {
        // Returns null on timeout; with 0 ms it returns at once.
        return queue(event).poll(ms, TimeUnit.MILLISECONDS);
    }

    /** Emits with an ack and returns the ack's arguments. */
    Object[] emitWithAck(String event, Object... args) throws InterruptedException {
        BlockingQueue<Object[]> acks = new LinkedBlockingQueue<>();
        // Each call gets its own ack queue, so concurrent emits cannot take each other's replies.
        socket.emit(event, args, (Ack) a -> acks.add(a));
        Object[] ack = acks.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ack for " + event, ack);
        return ack;
    }

    /**
     * Answers the server's next ptt_call_setup (someone affiliated this peer's DNI) as the app
     * does, with this device's KEM key; returns the call setup's arguments.
     */
    Object[] acceptCallSetup() throws Exception {
        // The last argument is the server's ack callback; the KEM key is sent both as kemPub and
        // as publicKey.
        Object[] setup = next("ptt_call_setup");
        ((Ack) setup[setup.length - 1]).call(new JSONObject().put("status_code", 200)
                .put("status_message", "OK").put("kemPub", kemPubB64()).put("publicKey", kemPubB64()));
        return setup;
    }

    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // socket is still null when connect never ran.
        if (socket != null) {
            socket.disconnect();
            // off removes every listener, so nothing is queued after close.
            socket.off();
        }
    }
}
