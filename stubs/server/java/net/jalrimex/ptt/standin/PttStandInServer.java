/*
 * Stand-in for the app's PTT server, which cannot be had here. A small Socket.IO v4 server
 * (websocket only, io.socket socket.io-server on Jetty 9.4) plus a UDP voice relay
 * (UdpVoiceRelay), on the loopback address only. It answers what the app sends: it proves its
 * identity with a server_challenge signed by the key in stubs/server/identity, checks the client's
 * ML-DSA proofs, keeps each client's DNI, keys, label, affiliation and scan list, and relays
 * calls, voice, messages and group keys between the connected clients. Run it with
 * StandInServerProcess, or: java -cp ... net.jalrimex.ptt.standin.PttStandInServer PORT IDENTITY_DIR
 */
package net.jalrimex.ptt.standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.identity.DniCalculator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PttStandInServer {

    /** A floor lapses this long after its grant or its holder's last voice frame. */
    static final long FLOOR_HOLD_MS = 2000;
    static final int SESSION_TOKEN_SECONDS = 3600;
    static final int UDP_TOKEN_MS = 12 * 3600 * 1000;

    static final SecureRandom RANDOM = new SecureRandom();

    /** What the server knows of one DNI; kept across its connections. */
    static final class Member {
        final String dni;
        String dsaPub = "";
        String kemPub = "";
        String label;
        /** Integer talkgroup, String peer DNI, or null. */
        Object target;
        final Set<Integer> scan = new HashSet<>();
        final Set<Integer> groups = new HashSet<>();
        /** Non-null while connected and authenticated. */
        SocketIoSocket socket;
        /** Events held until the member connects: {event, payload}. */
        final List<Object[]> inbox = new ArrayList<>();
        /** Group key deliveries not yet acknowledged with key_offer_ack, by inbox key. */
        final Map<String, JSONObject> keyInbox = new LinkedHashMap<>();
        String udpToken;
        byte[] skeKey;
        byte[] routeId;
        InetSocketAddress udpAddress;

        Member(String dni) {
            this.dni = dni;
            this.label = dni;
        }
    }

    /** One Socket.IO connection, with the identity its query claims. */
    static final class Conn {
        final SocketIoSocket socket;
        final String dni;
        final String dsaPub;
        final String kemPub;
        boolean proofOk;
        Member member;

        Conn(SocketIoSocket socket) {
            this.socket = socket;
            Map<String, String> q = socket.getInitialQuery();
            this.dni = q.getOrDefault("dni", "");
            this.dsaPub = q.getOrDefault("dsaPub", "");
            this.kemPub = q.getOrDefault("kemPub", "");
        }
    }

    interface Handler {
        void handle(Conn c, Object[] args) throws Exception;
    }

    final Map<String, Member> members = new HashMap<>();
    /** Session token → {dni, expiry ms}. */
    final Map<String, Object[]> sessionTokens = new HashMap<>();
    /** Floor key ("G<tg>" or "P<dni>:<dni>") → {holder DNI, last activity ms}. */
    final Map<String, Object[]> floors = new HashMap<>();
    /** "<sender DNI>:<talkspurt id>" → peer DNI of a granted private talkspurt (for UDP frames). */
    final Map<String, String> privateTalkspurts = new HashMap<>();

    private final int port;
    private final PrivateKey challengeKey;
    private final String challengeCert;
    private final String challengeChain;
    private UdpVoiceRelay udp;
    private Server jetty;

    PttStandInServer(int port, Path identityDir) throws Exception {
        this.port = port;
        String key = Files.readString(identityDir.resolve("challenge.key"));
        this.challengeKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBody(key)));
        String pem = Files.readString(identityDir.resolve("challenge.pem"));
        int end = pem.indexOf("-----END CERTIFICATE-----") + "-----END CERTIFICATE-----".length();
        this.challengeCert = pem.substring(0, end).trim() + "\n";
        this.challengeChain = pem.substring(end).trim();
    }

    public static void main(String[] args) throws Exception {
        PttStandInServer server = new PttStandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        log("listening on http://127.0.0.1:" + server.port + " and udp 127.0.0.1:" + server.port
                + " with identity " + args[1]);
        server.jetty.join();
    }

    void start() throws Exception {
        udp = new UdpVoiceRelay(this, port);
        EngineIoServer eio = new EngineIoServer(EngineIoServerOptions.newFromDefault());
        SocketIoServer sio = new SocketIoServer(eio);
        SocketIoNamespace ns = sio.namespace("/");
        ns.on("connection", a -> onConnection((SocketIoSocket) a[0]));

        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // Longer than the engine.io ping interval plus timeout (25 s + 20 s).
                factory.getPolicy().setIdleTimeout(60_000);
                factory.setCreator((req, resp) -> new JettyWebSocketHandler(eio));
            }
        }), "/socket.io/*");
        jetty.setHandler(ctx);
        jetty.start();
        udp.start();
    }

    // ─── Connection and trust ───────────────────────────────────────────────

    private synchronized void onConnection(SocketIoSocket s) {
        try {
            accept(new Conn(s));
        } catch (Exception e) {
            log("connection " + s.getId() + " failed: " + e);
            s.disconnect(true);
        }
    }

    private void accept(Conn c) throws Exception {
        SocketIoSocket s = c.socket;
        on(c, "client_proof", false, this::onClientProof);
        on(c, "authentication", false, this::onAuthentication);
        on(c, "resume_session", false, this::onResumeSession);
        on(c, "squawk", false, (cc, args) -> {
            log("squawk dni=" + cc.dni);
            ack(args, new JSONObject().put("ok", true));
        });
        on(c, "affiliate", true, this::onAffiliate);
        on(c, "group_join", true, (cc, args) -> cc.member.groups.add(((JSONObject) args[0]).getInt("id")));
        on(c, "affiliatescan", true, (cc, args) -> {
            cc.member.scan.add(talkgroupOf(args[0]));
            log("affiliatescan dni=" + cc.dni + " tg=" + args[0]);
        });
        on(c, "deaffiliatescan", true, (cc, args) -> {
            cc.member.scan.remove(talkgroupOf(args[0]));
            log("deaffiliatescan dni=" + cc.dni + " tg=" + args[0]);
        });
        on(c, "floor_request", true, this::onFloorRequest);
        on(c, "voice_data", true, this::onVoiceData);
        on(c, "dm", true, this::onDm);
        on(c, "dm_ack", true, this::onDmAck);
        on(c, "key_share_offer", true, this::onKeyShareOffer);
        on(c, "key_offer_ack", true, (cc, args) -> cc.member.keyInbox.remove(((JSONObject) args[0]).optString("inboxKey")));
        s.on("disconnect", a -> onDisconnect(c));
        log("connect " + s.getId() + " dni=" + c.dni);
        s.send("server_challenge", new JSONObject()
                .put("cert", challengeCert)
                .put("certChain", challengeChain)
                .put("sig", signChallenge(s.getId())));
    }

    /** SHA256withRSA over the 32-byte SHA-256 of the socket id, as ServerChallengeVerifier checks it. */
    private String signChallenge(String socketId) {
        try {
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(challengeKey);
            rsa.update(sha256(socketId.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(rsa.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** client_proof: the query's dsaPub derives the query's DNI and signed SHA-256(socket id). */
    private void onClientProof(Conn c, Object[] args) throws Exception {
        String sig = ((JSONObject) args[0]).optString("sig", "");
        c.proofOk = ownsDni(c.dni, c.dsaPub)
                && mlDsaVerify(c.dsaPub, sha256(c.socket.getId().getBytes(StandardCharsets.UTF_8)), sig);
        if (!c.proofOk) {
            log("client_proof rejected " + c.socket.getId() + " dni=" + c.dni);
            c.socket.send("unauthorized", "client_proof rejected");
            c.socket.disconnect(true);
        }
    }

    /** authentication: signed SHA-256(dni + socket id) with the same keys as the proof. */
    private void onAuthentication(Conn c, Object[] args) throws Exception {
        JSONObject a = (JSONObject) args[0];
        String dni = a.optString("dni", "");
        String dsaPub = a.optString("dsaPub", "");
        boolean ok = c.proofOk && dni.equals(c.dni) && dsaPub.equals(c.dsaPub) && ownsDni(dni, dsaPub)
                && mlDsaVerify(dsaPub, sha256((dni + c.socket.getId()).getBytes(StandardCharsets.UTF_8)),
                        a.optString("sig", ""));
        if (!ok) {
            log("authentication rejected " + c.socket.getId() + " dni=" + dni);
            c.socket.send("authenticated", new JSONObject().put("authenticated", false));
            return;
        }
        admit(c, a.optString("kemPub", ""));
    }

    /** A token this server issued to the same DNI and keys, not yet used or expired. */
    private void onResumeSession(Conn c, Object[] args) throws Exception {
        Object[] t = sessionTokens.remove(String.valueOf(args[0]));
        Member m = members.get(c.dni);
        if (t == null || !t[0].equals(c.dni) || (Long) t[1] < System.currentTimeMillis()
                || m == null || !m.dsaPub.equals(c.dsaPub)) {
            log("resume_session refused " + c.socket.getId() + " dni=" + c.dni);
            ack(args, new JSONObject().put("ok", false).put("reason", "UNKNOWN_TOKEN"));
            return;
        }
        ack(args, new JSONObject().put("ok", true));
        admit(c, c.kemPub);
    }

    private void admit(Conn c, String kemPub) throws Exception {
        Member m = members.computeIfAbsent(c.dni, Member::new);
        if (m.socket != null && m.socket != c.socket) {
            m.socket.disconnect(true);
        }
        m.dsaPub = c.dsaPub;
        m.kemPub = kemPub;
        m.socket = c.socket;
        c.member = m;
        log("authenticated " + c.socket.getId() + " dni=" + m.dni);
        String token = randomToken(32);
        sessionTokens.put(token, new Object[]{m.dni, System.currentTimeMillis() + SESSION_TOKEN_SECONDS * 1000L});
        c.socket.send("authenticated", new JSONObject().put("authenticated", true));
        c.socket.send("session_token", new JSONObject().put("token", token).put("expiresIn", SESSION_TOKEN_SECONDS));
        c.socket.send("ready");
        udp.issueToken(m);
        c.socket.send("udp_session_token", new JSONObject()
                .put("token", m.udpToken)
                .put("udpPort", port)
                .put("expiresIn", UDP_TOKEN_MS)
                .put("skeKey", base64Url(m.skeKey))
                .put("udpRouteId", base64Url(m.routeId)));
        for (Object[] held : m.inbox) {
            c.socket.send((String) held[0], held[1]);
        }
        m.inbox.clear();
        if (!m.keyInbox.isEmpty()) {
            c.socket.send("key_inbox_batch", new JSONArray(m.keyInbox.values()));
        }
    }

    private synchronized void onDisconnect(Conn c) {
        log("disconnect " + c.socket.getId() + " dni=" + c.dni);
        Member m = c.member;
        if (m == null || m.socket != c.socket) {
            return;
        }
        m.socket = null;
        udp.forget(m);
        floors.values().removeIf(f -> f[0].equals(m.dni));
    }

    // ─── Directory ──────────────────────────────────────────────────────────

    /** (target, dni, dni, key) from the service, (target, myLabel, key) from the dialer, ("0") to leave. */
    private void onAffiliate(Conn c, Object[] args) throws Exception {
        Member m = c.member;
        if (args.length == 3 && args[1] instanceof String && !((String) args[1]).isEmpty()) {
            m.label = (String) args[1];
        }
        String peer = args[0] instanceof String ? DniCalculator.normalize((String) args[0]) : null;
        if (peer != null) {
            callSetup(m, peer);
            return;
        }
        int tg = talkgroupOf(args[0]);
        if (tg <= 0) {
            m.target = null;
            return;
        }
        m.target = tg;
        m.socket.send("update_target", target(tg, "G", "TG " + tg, ""));
    }

    /** The peer learns the caller's keys; its ack carries the KEM key the caller gets. */
    private void callSetup(Member m, String peerDni) throws Exception {
        Member p = members.get(peerDni);
        if (p == null || p.socket == null || p == m) {
            m.socket.send("target_unavailable", peerDni, "OFFLINE");
            return;
        }
        String hash = hex(sha256(Base64.getDecoder().decode(m.dsaPub)));
        p.socket.send("ptt_call_setup", new Object[]{peerDni, m.dni, m.label, m.dsaPub, hash, "", m.kemPub},
                ackArgs -> {
                    synchronized (this) {
                        try {
                            onCallSetupAck(m, p, ackArgs);
                        } catch (Exception e) {
                            log("ptt_call_setup ack failed: " + e);
                        }
                    }
                });
    }

    private void onCallSetupAck(Member m, Member p, Object[] ackArgs) throws Exception {
        JSONObject r = ackArgs.length > 0 && ackArgs[0] instanceof JSONObject ? (JSONObject) ackArgs[0] : new JSONObject();
        if (m.socket == null) {
            return;
        }
        if (r.optInt("status_code", 0) != 200) {
            m.socket.send("target_unavailable", p.dni, r.optString("status_message", "REJECTED"));
            return;
        }
        m.target = p.dni;
        m.socket.send("update_target", target(p.dni, "P", p.label, r.optString("kemPub", r.optString("publicKey", ""))));
    }

    private static JSONObject target(Object id, String type, String label, String key) throws Exception {
        return new JSONObject()
                .put("targetTGID", id)
                .put("targetTGType", type)
                .put("targetTGLabel", label)
                .put("targetTGPublicKey", key)
                .put("targetTxEnabled", true)
                .put("targetTGLocked", false);
    }

    // ─── Floor and voice ────────────────────────────────────────────────────

    private void onFloorRequest(Conn c, Object[] args) throws Exception {
        Member m = c.member;
        JSONObject f = (JSONObject) args[0];
        String uuid = f.optString("talkspurtUUID", "");
        Object tgid = f.opt("tgid");
        String floor = floorKey(m, tgid);
        if (floor == null || !m.dni.equals(f.optString("srcDni")) || !m.dsaPub.equals(f.optString("srcPubKey"))
                || !mlDsaVerify(m.dsaPub, uuid.getBytes(StandardCharsets.UTF_8), f.optString("talkspurtSig", ""))) {
            ack(args, new JSONObject().put("ok", false).put("reason", "BAD_REQUEST"));
            return;
        }
        String peerDni = tgid instanceof String ? DniCalculator.normalize((String) tgid) : null;
        Member peer = peerDni != null ? online(peerDni) : null;
        if (peerDni != null && peer == null) {
            ack(args, new JSONObject().put("ok", false).put("reason", "TARGET_OFFLINE"));
            return;
        }
        if (!takeFloor(floor, m.dni)) {
            ack(args, new JSONObject().put("ok", false).put("reason", "FLOOR_BUSY"));
            return;
        }
        String key = f.optString("key", "");
        if (peer != null) {
            privateTalkspurts.put(m.dni + ":" + talkspurtId(uuid), peerDni);
            if (!key.isEmpty() && !key.startsWith("GRP:")) {
                peer.socket.send("floor_key_delivery", new Object[]{new JSONObject()
                        .put("senderDni", m.dni)
                        .put("talkspurtUUID", uuid)
                        .put("key", key)
                        .put("talkspurt", f.optInt("talkspurt", 0))},
                        ackArgs -> log("floor_key_delivery to " + peerDni + " acked " + java.util.Arrays.toString(ackArgs)));
            }
        }
        ack(args, new JSONObject().put("ok", true));
    }

    /** TCP voice: relayed unchanged to the addressed DNI or the talkgroup's other members. */
    private void onVoiceData(Conn c, Object[] args) throws Exception {
        JSONObject v = (JSONObject) args[0];
        Member m = c.member;
        Object tgid = v.opt("tgid");
        if (!m.dni.equals(DniCalculator.normalize(v.optString("srcDni", "")))
                || !takeFloor(floorKey(m, tgid), m.dni)) {
            return;
        }
        for (Member r : voiceRecipients(m, tgid)) {
            r.socket.send("voice_data", v);
        }
    }

    /** "G<tg>" for a talkgroup, "P<a>:<b>" (sorted DNIs) for a private call, null for neither. */
    static String floorKey(Member m, Object tgid) {
        String peer = tgid instanceof String ? DniCalculator.normalize((String) tgid) : null;
        if (peer != null) {
            return m.dni.compareTo(peer) < 0 ? "P" + m.dni + ":" + peer : "P" + peer + ":" + m.dni;
        }
        return tgid instanceof Number ? "G" + ((Number) tgid).intValue() : null;
    }

    /** Takes or keeps the floor for holderDni unless another DNI holds it and is still active. */
    boolean takeFloor(String key, String holderDni) {
        if (key == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        Object[] f = floors.get(key);
        if (f != null && !f[0].equals(holderDni) && now - (Long) f[1] < FLOOR_HOLD_MS) {
            return false;
        }
        floors.put(key, new Object[]{holderDni, now});
        return true;
    }

    /** The peer (a DNI string) if online, else the online members of the talkgroup except m. */
    List<Member> voiceRecipients(Member m, Object tgid) {
        List<Member> out = new ArrayList<>();
        String peer = tgid instanceof String ? DniCalculator.normalize((String) tgid) : null;
        if (peer != null) {
            Member p = online(peer);
            if (p != null) {
                out.add(p);
            }
            return out;
        }
        int tg = ((Number) tgid).intValue();
        for (Member r : members.values()) {
            if (r != m && r.socket != null
                    && (Integer.valueOf(tg).equals(r.target) || r.scan.contains(tg) || r.groups.contains(tg))) {
                out.add(r);
            }
        }
        return out;
    }

    Member online(String dni) {
        Member m = members.get(dni);
        return m != null && m.socket != null ? m : null;
    }

    // ─── Messages and keys ──────────────────────────────────────────────────

    private void onDm(Conn c, Object[] args) throws Exception {
        JSONObject d = (JSONObject) args[0];
        Member m = c.member;
        if (!m.dni.equals(d.optString("from"))) {
            ack(args, new JSONObject().put("ok", false).put("code", 403));
            return;
        }
        if ("email_outbound".equals(d.optString("msgtype"))) {
            onEmail(m, d, args);
            return;
        }
        String to = DniCalculator.normalize(d.optString("to", ""));
        if (to == null) {
            ack(args, new JSONObject().put("ok", false).put("code", 400));
            return;
        }
        ack(args, new JSONObject().put("ok", true).put("code", 200).put("relay", deliver(to, "dm", d)));
    }

    /**
     * No mail leaves this machine: an address whose local part is a DNI reaches that client as
     * an email_inbound dm from "<sender DNI>@<same domain>", so that a reply comes back the same way.
     */
    private void onEmail(Member m, JSONObject d, Object[] args) throws Exception {
        String to = d.optString("to", "");
        int at = to.indexOf('@');
        String dni = at > 0 ? DniCalculator.normalize(to.substring(0, at)) : null;
        if (dni == null) {
            ack(args, new JSONObject().put("ok", false).put("code", 404));
            return;
        }
        String from = m.dni + to.substring(at);
        JSONObject in = new JSONObject()
                .put("to", dni)
                .put("from", from)
                .put("emailFrom", from)
                .put("emailMsgId", d.optString("msgid"))
                .put("msgid", UUID.randomUUID().toString())
                .put("ts", d.optLong("ts", System.currentTimeMillis() / 1000))
                .put("msgtype", "email_inbound")
                .put("message", d.optString("message", ""));
        ack(args, new JSONObject().put("ok", true).put("code", 200).put("relay", deliver(dni, "dm", in)));
    }

    private void onDmAck(Conn c, Object[] args) throws Exception {
        JSONObject d = (JSONObject) args[0];
        String to = DniCalculator.normalize(d.optString("to", ""));
        if (to != null && c.member.dni.equals(d.optString("from"))) {
            deliver(to, "dm_ack", d);
        }
    }

    private void onKeyShareOffer(Conn c, Object[] args) throws Exception {
        JSONObject o = (JSONObject) args[0];
        String to = DniCalculator.normalize(o.optString("recipientDni", ""));
        if (to == null) {
            ack(args, new JSONObject().put("code", 400));
            return;
        }
        String inboxKey = randomToken(16);
        JSONObject d = new JSONObject()
                .put("senderDni", c.member.dni)
                .put("encryptedBlob", o.optString("encryptedBlob"))
                .put("signature", o.optString("signature"))
                .put("keyId", o.optString("keyId"))
                .put("inboxKey", inboxKey);
        Member r = members.computeIfAbsent(to, Member::new);
        r.keyInbox.put(inboxKey, d);
        if (r.socket != null) {
            r.socket.send("key_share_delivery", d);
        }
        ack(args, new JSONObject().put("code", 200));
    }

    /** Sends at once to a connected DNI, else holds the event until it authenticates. */
    private String deliver(String dni, String event, JSONObject payload) {
        Member r = members.computeIfAbsent(dni, Member::new);
        if (r.socket != null) {
            r.socket.send(event, payload);
            return "live";
        }
        r.inbox.add(new Object[]{event, payload});
        return "held";
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    /** Runs every handler under the server lock; events of unauthenticated sockets are refused. */
    private void on(Conn c, String event, boolean needsMember, Handler h) {
        c.socket.on(event, args -> {
            synchronized (this) {
                try {
                    if (needsMember && c.member == null) {
                        ack(args, new JSONObject().put("ok", false).put("code", 401));
                    } else {
                        h.handle(c, args);
                    }
                } catch (Exception e) {
                    log(event + " from " + c.dni + " failed: " + e);
                }
            }
        });
    }

    /** Answers the event's ack, if the client asked for one (it is the last argument). */
    private static void ack(Object[] args, Object reply) {
        if (args.length > 0 && args[args.length - 1] instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback) {
            ((SocketIoSocket.ReceivedByLocalAcknowledgementCallback) args[args.length - 1]).sendAcknowledgement(reply);
        }
    }

    /** A talkgroup id sent as a number or as decimal text; -1 for anything else. */
    private static int talkgroupOf(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean ownsDni(String dni, String dsaPubB64) {
        try {
            return dni.equals(DniCalculator.deriveFromRawKeyBytes(Base64.getDecoder().decode(dsaPubB64)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** ML-DSA-65, as the client's PttPQCrypto verifies it. */
    static boolean mlDsaVerify(String publicKeyB64, byte[] message, String signatureB64) {
        try {
            return PttPQCrypto.mlDsaVerify(Base64.getDecoder().decode(publicKeyB64), message,
                    Base64.getDecoder().decode(signatureB64));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The client's UDP talkspurt id: the first 8 UTF-8 bytes of the UUID, big-endian. */
    static long talkspurtId(String uuid) {
        byte[] b = uuid.getBytes(StandardCharsets.UTF_8);
        long id = 0;
        for (int i = 0; i < Math.min(8, b.length); i++) {
            id = (id << 8) | (b[i] & 0xffL);
        }
        return id;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String randomToken(int bytes) {
        return base64Url(randomBytes(bytes));
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String base64Url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] pemBody(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    static void log(String line) {
        System.out.println("[ptt-standin] " + line);
    }
}
