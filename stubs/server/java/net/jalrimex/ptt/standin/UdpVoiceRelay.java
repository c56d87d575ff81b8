/*
 * Stand-in for the UDP voice side of the app's PTT server (see PttStandInServer): on the loopback
 * address, it answers probes of a valid UDP session token with PROBE_ACK, learns each client's
 * address from its probes and keepalives, and forwards voice frames as type 3 to the members of
 * the talkgroup or to the private-call peer (over Socket.IO voice_data for a member without a UDP
 * address). Every datagram, both ways, is in the SKE envelope of the key and route id the client
 * got in its udp_session_token.
 */
package net.jalrimex.ptt.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.udp.UdpVoiceFrame;
import net.jalrimex.ptt.core.udp.UdpVoiceFrameParser;

final class UdpVoiceRelay {
    private static final byte[] SKE_HEADER = {'P', 'T', 'T', 'U', 1, 0};
    private static final int TYPE_KEEPALIVE = 2;
    private static final int TYPE_PROBE = 4;
    private static final int TYPE_PROBE_ACK = 5;
    private static final int TYPE_VOICE_IN = 1;
    private static final int TYPE_VOICE_OUT = 3;

    private final PttStandInServer server;
    private final DatagramSocket socket;
    /** Route id (Base64) → member, for the members that hold a UDP session token. */
    private final Map<String, PttStandInServer.Member> routes = new HashMap<>();

    UdpVoiceRelay(PttStandInServer server, int port) throws Exception {
        this.server = server;
        this.socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
    }

    void start() {
        Thread t = new Thread(this::receiveLoop, "ptt-standin-udp");
        t.setDaemon(true);
        t.start();
    }

    /** A fresh token, SKE key and route id; called with the server lock held. */
    void issueToken(PttStandInServer.Member m) {
        forget(m);
        m.udpToken = PttStandInServer.randomToken(24);
        m.skeKey = PttStandInServer.randomBytes(32);
        m.routeId = PttStandInServer.randomBytes(16);
        routes.put(Base64.getEncoder().encodeToString(m.routeId), m);
    }

    void forget(PttStandInServer.Member m) {
        if (m.routeId != null) {
            routes.remove(Base64.getEncoder().encodeToString(m.routeId));
        }
        m.udpToken = null;
        m.udpAddress = null;
    }

    private void receiveLoop() {
        byte[] buf = new byte[4096];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                synchronized (server) {
                    onDatagram(data, (InetSocketAddress) p.getSocketAddress());
                }
            } catch (Exception e) {
                PttStandInServer.log("udp: " + e);
            }
        }
    }

    private void onDatagram(byte[] data, InetSocketAddress from) throws Exception {
        if (data.length < 16) {
            return;
        }
        PttStandInServer.Member m = routes.get(Base64.getEncoder().encodeToString(Arrays.copyOf(data, 16)));
        byte[] in = m != null ? unwrap(m.skeKey, data) : null;
        if (in == null || in.length < 12 || in[0] != 1 || in[3] != 0
                || ByteBuffer.wrap(in, 4, 8).getLong() != Long.parseLong(m.dni)) {
            return;
        }
        int type = in[1];
        if (type == TYPE_PROBE && in.length >= 14) {
            int len = ByteBuffer.wrap(in, 12, 2).getShort() & 0xffff;
            if (in.length == 14 + len && new String(in, 14, len, StandardCharsets.UTF_8).equals(m.udpToken)) {
                m.udpAddress = from;
                byte[] ackBytes = Arrays.copyOf(in, 12);
                ackBytes[1] = TYPE_PROBE_ACK;
                send(m, ackBytes);
            }
        } else if (type == TYPE_KEEPALIVE && m.udpAddress != null) {
            m.udpAddress = from;
            PttStandInServer.log("udp keepalive dni=" + m.dni);
        } else if (type == TYPE_VOICE_IN) {
            onVoice(m, in);
        }
    }

    /**
     * A group frame names its talkgroup; a private one (tgid 0xFFFFFFFF) goes to the peer its
     * talkspurt was granted for. Members with a UDP address get the frame as type 3, the others
     * the voice_data envelope the client builds from such a frame.
     */
    private void onVoice(PttStandInServer.Member m, byte[] in) throws Exception {
        UdpVoiceFrame f = UdpVoiceFrameParser.parse(in);
        if (f == null) {
            return;
        }
        Object route = f.isPrivateRoute()
                ? server.privateTalkspurts.get(m.dni + ":" + f.getTalkspurtId64())
                : (Object) f.getTalkgroupIdU32();
        if (route == null || !server.takeFloor(PttStandInServer.floorKey(m, route), m.dni)) {
            return;
        }
        byte[] out = in.clone();
        out[1] = TYPE_VOICE_OUT;
        for (PttStandInServer.Member r : server.voiceRecipients(m, route)) {
            if (r.udpAddress != null) {
                send(r, out);
            } else {
                byte[] iv = f.getIv();
                r.socket.send("voice_data", VoiceV2Envelope.fromUdpVoiceFrame(f, r.dni,
                        Base64.getEncoder().encodeToString(f.getPayload()),
                        iv.length > 0 ? Base64.getEncoder().encodeToString(iv) : null));
            }
        }
    }

    private void send(PttStandInServer.Member r, byte[] inner) throws Exception {
        byte[] d = wrap(r.skeKey, r.routeId, inner);
        socket.send(new DatagramPacket(d, d.length, r.udpAddress));
    }

    /** routeId(16) | "PTTU" 01 00 | iv(12) | len u16 | AES-256-GCM(inner), AAD = the 6 header bytes. */
    static byte[] wrap(byte[] key, byte[] routeId, byte[] inner) throws Exception {
        byte[] iv = PttStandInServer.randomBytes(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(SKE_HEADER);
        byte[] ct = c.doFinal(inner);
        return ByteBuffer.allocate(16 + 6 + 12 + 2 + ct.length)
                .put(routeId).put(SKE_HEADER).put(iv).putShort((short) ct.length).put(ct).array();
    }

    /** The inner datagram, or null if the envelope is malformed or does not authenticate. */
    static byte[] unwrap(byte[] key, byte[] d) {
        if (d.length < 16 + 6 + 12 + 2 + 16 || !Arrays.equals(d, 16, 22, SKE_HEADER, 0, 6)
                || d.length != 36 + (ByteBuffer.wrap(d, 34, 2).getShort() & 0xffff)) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, d, 22, 12));
            c.updateAAD(SKE_HEADER);
            return c.doFinal(d, 36, d.length - 36);
        } catch (Exception e) {
            return null;
        }
    }
}
