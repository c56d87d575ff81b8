/*
 * Owns one DatagramChannel for voice transport, plus the session state that onSessionTokenReceived
 * sets: host, port, UST with expiry, and optional SKE key and route id. Opening the channel starts
 * a daemon receive thread. That thread unwraps SKE datagrams, sets reachability when a PROBE_ACK
 * carries this client's DNI, and passes type-3 voice frames to the Listener. Probes go out through
 * sendProbe; keepalives and voice are gated by getUdpTxBlockReason. All sends funnel through
 * sendPacket, which holds the object's monitor. The UST and its expiry change together under
 * mUstLock, and close() shuts everything down for good.
 */
package net.jalrimex.ptt.core.android.udp;

import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalrimex.ptt.core.android.crypto.AesGcmSkeOperations;
import net.jalrimex.ptt.core.udp.SkeOuterEnvelope;
import net.jalrimex.ptt.core.udp.UdpVoiceFrame;
import net.jalrimex.ptt.core.udp.UdpVoiceFrameBuilder;
import net.jalrimex.ptt.core.udp.UdpVoiceFrameParser;

/**
 * UDP socket for voice transport. Sends keepalive pings, probes
 * and voice packets to the server's UDP listener (host and UDP port from the session token).
 * <p>
 * Uses {@link DatagramChannel} for UDP. When an SKE key and route id are set,
 * outgoing packets are wrapped in the SKE outer envelope and incoming ones unwrapped.
 * Eligibility is checked before each send via {@link #getUdpTxBlockReason()}.
 * Can be temporarily disabled (e.g. after send failure).
 * Sends are serialized, so sendKeepalivePing() and sendVoicePacket() may be called from different threads.
 */
public final class UdpVoiceSocket {
    private static final String TAG = "UdpVoiceSocket";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Message type bytes, written at offset 1 of the four-byte header that always begins with
     * 0x01.
     */
    private static final int TYPE_KEEPALIVE = 0x02;
    private static final int TYPE_PROBE = 0x04;
    private static final int TYPE_PROBE_ACK = 0x05;

    private volatile String mServerHost;
    private volatile int mUdpPort;
    /** Current UDP session token. */
    private volatile String mCurrentUst;
    /** Wall-clock time (ms) at which the current UST expires. */
    private volatile long mUstExpiresAt;
    /** 32-byte SKE key, or null when SKE is off. */
    private volatile byte[] mSkeKey;
    /** 16-byte route id for the SKE envelope, or null when SKE is off. */
    private volatile byte[] mUdpRouteId;
    /**
     * Guards mCurrentUst and mUstExpiresAt as a pair, so readers never see a token from one
     * session with the expiry of another.
     */
    private final Object mUstLock = new Object();
    /**
     * Null is stored as an empty string. Probes, keepalives and PROBE_ACK matching all need
     * exactly 16 characters.
     */
    private String mMyDni16;
    private final Listener mListener;
    /** When voice frame is received, acquire this WakeLock to avoid "did not hold wakelock" when CPU is off. */
    private final PowerManager.WakeLock mRxBridgeWakeLock;

    /**
     * Wall-clock ms until which sends are blocked; the initial 0 means no cooldown.
     */
    private volatile long mUdpFallbackUntil;
    /**
     * Set only by close() and never cleared, so a closed instance cannot reopen its channel.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Replaced only when it is null or closed (ensureSocketOpen) or set to null by close().
     */
    private DatagramChannel mChannel;
    private Thread mReceiveThread;
    /**
     * Keeps the receive loop to one at a time. The loop clears it on exit, so a later
     * ensureSocketOpen can start another.
     */
    private final AtomicBoolean mReceiveRunning = new AtomicBoolean(false);
    /** True after we received TYPE_PROBE_ACK for our DNI (server saw our probe). */
    private volatile boolean mUdpReachable;
    /** Timestamp of last keepalive ping successfully sent. */
    private volatile long mLastKeepaliveSentMs = 0L;

    /** Cached InetSocketAddress from background DNS resolution to avoid blocking sendPacket(). */
    private volatile InetSocketAddress mCachedServerAddr = null;

    public UdpVoiceSocket(Listener listener, String myDni16, PowerManager.WakeLock rxBridgeWakeLock) {
        mListener = listener;
        mMyDni16 = myDni16 != null ? myDni16 : "";
        mRxBridgeWakeLock = rxBridgeWakeLock;
    }

    public UdpVoiceSocket(Listener listener, String myDni16) {
        this(listener, myDni16, null);
    }

    /** Returns the timestamp of the last successfully sent keepalive ping (ms since epoch), 0 if none yet. */
    public long getLastKeepaliveSentMs() {
        return mLastKeepaliveSentMs;
    }

    /** Update the DNI used when sending keepalives and probes. */
    public void setMyDni(String myDni16) {
        mMyDni16 = myDni16 != null ? myDni16 : "";
    }

    /**
     * Call when udp_session_token received, without SKE. Resolves DNS in the background and opens the socket.
     */
    public void onSessionTokenReceived(String serverHost, int udpPort, String ust, long expiresInMs) {
        onSessionTokenReceived(serverHost, udpPort, ust, expiresInMs, null, null);
    }

    /**
     * Call when udp_session_token received. SKE is enabled only if the key is 32 bytes
     * and the route id is 16 bytes.
     */
    public void onSessionTokenReceived(
            String serverHost,
            int udpPort,
            String ust,
            long expiresInMs,
            byte[] skeKey,
            byte[] udpRouteId) {
        synchronized (mUstLock) {
            mCurrentUst = ust;
            // Expiry is now plus a relative duration. For example, expiresInMs=60000 at time T
            // expires at T+60000; zero or a negative value makes the UST expired at once.
            mUstExpiresAt = System.currentTimeMillis() + expiresInMs;
        }
        // A key or route id of the wrong length is dropped quietly. SKE is on only when both
        // survive.
        mSkeKey = skeKey == null || skeKey.length != 32 ? null : skeKey;
        mUdpRouteId = udpRouteId == null || udpRouteId.length != 16 ? null : udpRouteId;
        mServerHost = serverHost;
        mUdpPort = udpPort;
        // Cleared so an address resolved for an earlier host is not used while the new lookup
        // runs.
        mCachedServerAddr = null; // will be filled by background thread below
        // Resolve DNS on a background thread so the caller is not blocked.
        // sendPacket() falls back to new InetSocketAddress(serverHost, udpPort)
        // if mCachedServerAddr is not yet ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Constructing InetSocketAddress from a host name resolves it, which is why this
                // runs off the caller's thread.
                mCachedServerAddr = new InetSocketAddress(serverHost, udpPort);
            }
        }, "ptt-udp-dns").start();
        // On first use this also starts the receive thread.
        ensureSocketOpen();
        int ustLen = ust != null ? ust.length() : 0;
        DatagramChannel ch = mChannel;
        Log.d(TAG, "onSessionTokenReceived host=" + serverHost + " udpPort=" + udpPort
                + " expiresInMs=" + expiresInMs + " ustLen=" + ustLen
                + " ske=" + (mSkeKey != null ? "on" : "off")
                + " channelOpen=" + (ch != null && ch.isOpen())
                + " blockReason=" + getUdpTxBlockReason());
    }

    /**
     * Call when TCP socket disconnects. Clears UST, SKE state and reachability.
     */
    public void onSocketDisconnected() {
        // Only session state is reset here. The channel and receive thread stay up, and sends are
        // then blocked with no_ust until a new token arrives.
        synchronized (mUstLock) {
            mCurrentUst = null;
            mUstExpiresAt = 0L;
        }
        mSkeKey = null;
        mUdpRouteId = null;
        mUdpReachable = false;
        mLastKeepaliveSentMs = 0L;
        mCachedServerAddr = null;
    }

    /**
     * SKE needs both the key and the route id.
     */
    private boolean skeActive() {
        return mSkeKey != null && mUdpRouteId != null;
    }

    /** Wraps the packet in the SKE outer envelope when SKE is active; on failure sends it unwrapped. */
    private byte[] maybeSkeWrap(byte[] data) {
        if (!skeActive()) {
            return data;
        }
        try {
            return SkeOuterEnvelope.wrap(data, mUdpRouteId, mSkeKey, AesGcmSkeOperations.INSTANCE);
        } catch (Exception e) {
            Log.w(TAG, "SKE wrap failed", e);
            // A failed wrap falls back to sending the plain packet.
            return data;
        }
    }

    /**
     * Temporarily prevent UDP use (e.g. after send failure). durationMs to wait before retrying.
     */
    public void disableTemporarily(long durationMs) {
        // A negative duration is clamped to 0, which ends any cooldown now. For example, 5000
        // blocks sends for five seconds, and the block reason reads fallback_cooldown_ms=....
        mUdpFallbackUntil = System.currentTimeMillis() + Math.max(0, durationMs);
        Log.d(TAG, "disableTemporarily durationMs=" + durationMs + " untilWallMs=" + mUdpFallbackUntil);
    }

    /**
     * Why {@link #isReady()} is false, or {@code null} if UDP keepalive/voice may be sent.
     */
    public String getUdpTxBlockReason() {
        // Checks run in a fixed order and the first failure is returned. Closed comes first, then
        // cooldown, UST, host, port and channel, so an expired UST during a cooldown reports only
        // the cooldown.
        if (mClosed.get()) {
            return "socket_closed";
        }
        long now = System.currentTimeMillis();
        if (now < mUdpFallbackUntil) {
            return "fallback_cooldown_ms=" + (mUdpFallbackUntil - now);
        }
        // The UST and its expiry are read under one lock so both belong to the same token.
        synchronized (mUstLock) {
            if (mCurrentUst == null || mCurrentUst.length() == 0) {
                return "no_ust";
            }
            if (now >= mUstExpiresAt) {
                return "ust_expired_ago_ms=" + (now - mUstExpiresAt);
            }
        }
        if (mServerHost == null || mServerHost.length() == 0) {
            return "no_server_host";
        }
        if (mUdpPort <= 0) {
            return "bad_udp_port=" + mUdpPort;
        }
        DatagramChannel ch = mChannel;
        if (ch == null || !ch.isOpen()) {
            return "datagram_channel_not_open";
        }
        return null;
    }

    /**
     * Returns the current session UST if it is present and not expired, or
     * {@code null} if there is no UST or it has already expired.
     */
    public String getCurrentUstIfValid() {
        // Applies the same UST rules as getUdpTxBlockReason, but returns the token instead of a
        // reason.
        synchronized (mUstLock) {
            if (mCurrentUst == null || mCurrentUst.length() == 0) {
                return null;
            }
            if (System.currentTimeMillis() >= mUstExpiresAt) {
                return null;
            }
            return mCurrentUst;
        }
    }

    /**
     * Gives the same UST reason strings as getUdpTxBlockReason, without the socket and cooldown
     * checks.
     */
    public String getUstInvalidReason() {
        synchronized (mUstLock) {
            long now = System.currentTimeMillis();
            if (mCurrentUst == null || mCurrentUst.length() == 0) {
                return "no_ust";
            }
            if (now >= mUstExpiresAt) {
                return "ust_expired_ago_ms=" + (now - mUstExpiresAt);
            }
            return null;
        }
    }

    /**
     * True if {@link #getUdpTxBlockReason()} reports no reason to block sending.
     */
    public boolean isReady() {
        return getUdpTxBlockReason() == null;
    }

    /**
     * True after receiving TYPE_PROBE_ACK for our DNI (server saw our UDP probe).
     */
    public boolean isUdpReachable() {
        return mUdpReachable;
    }

    /**
     * Send TYPE_PROBE to the server; the server replies with PROBE_ACK.
     *
     * @param ust Voice session UST, used as probe tail.
     * @return true if the packet was sent.
     */
    public boolean sendProbe(String ust) {
        // Unlike keepalive and voice, probes skip isReady(). Cooldown and UST expiry are not
        // checked, and sendPacket checks only the channel, host and port.
        if (mClosed.get() || ust == null || ust.length() == 0 || mMyDni16 == null || mMyDni16.length() != 16) {
            return false;
        }
        byte[] ustBytes = ust.getBytes(UTF8);
        int ustLen = ustBytes.length;
        // The limit is in UTF-8 bytes, not characters, and keeps the length within the 2-byte
        // field.
        if (ustLen <= 0 || ustLen > 1024) {
            return false;
        }
        // 01 04 00 00 + 8B DNI + 2B ust_len + ust
        ByteBuffer buf = ByteBuffer.allocate(14 + ustLen).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x01);
        buf.put((byte) TYPE_PROBE);
        buf.put((byte) 0x00);
        buf.put((byte) 0x00);
        // The 16-character decimal DNI is packed into an 8-byte big-endian long.
        buf.putLong(UdpVoiceFrameBuilder.dniDecimalStringToLong(mMyDni16));
        buf.putShort((short) ustLen);
        buf.put(ustBytes);
        // The buffer is sized exactly, so array() is the whole packet.
        boolean sent = sendPacket(maybeSkeWrap(buf.array()));
        if (sent) {
            Log.d(TAG, "sendProbe ustLen=" + ustLen);
        } else {
            Log.v(TAG, "sendProbe failed (channel/host/port)");
        }
        return sent;
    }

    private void ensureSocketOpen() {
        if (mClosed.get()) return;
        try {
            DatagramChannel current = mChannel;
            if (current != null && current.isOpen()) return;
            DatagramChannel ch = DatagramChannel.open();
            // Binds to port 0 so the OS picks a free local port.
            ch.socket().bind(new InetSocketAddress(0));
            // In blocking mode the receive thread waits for each datagram instead of spinning.
            ch.configureBlocking(true);
            mChannel = ch;
            startReceiveThread();
        } catch (IOException e) {
            Log.e(TAG, "ensureSocketOpen failed", e);
            if (mListener != null) {
                // On failure mChannel is left unchanged and the listener gets the IOException.
                mListener.onUdpError(e);
            }
        }
    }

    private void startReceiveThread() {
        // getAndSet makes sure only one caller starts a loop.
        if (mReceiveRunning.getAndSet(true)) return;
        mReceiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reused for every datagram. Datagrams over 2048 bytes are cut short by
                // DatagramChannel.receive.
                ByteBuffer buf = ByteBuffer.allocateDirect(2048);
                // Ends when the object is closed or the channel is gone. Closing the channel makes
                // a blocked receive throw, which is caught, and then this condition stops the
                // loop.
                while (!mClosed.get() && mChannel != null && mChannel.isOpen()) {
                    try {
                        buf.clear();
                        SocketAddress from = mChannel.receive(buf);
                        if (from == null) continue;
                        buf.flip();
                        int len = buf.remaining();
                        if (len <= 0) continue;
                        byte[] data = new byte[len];
                        buf.get(data);
                        // The key is read once into a local so a concurrent reset cannot swap it
                        // mid-unwrap. The route id is only checked for presence.
                        byte[] skeKey = mSkeKey;
                        if (skeKey != null && mUdpRouteId != null) {
                            // With SKE on, only datagrams carrying the SKE envelope are accepted.
                            if (!SkeOuterEnvelope.looksLikeSke(data)) {
                                continue;
                            }
                            data = SkeOuterEnvelope.tryUnwrap(data, skeKey, AesGcmSkeOperations.INSTANCE);
                            if (data == null) {
                                continue;
                            }
                        }
                        // TYPE_PROBE_ACK: 01 05 00 00 + 8B DNI
                        if (data.length >= 12 && data[0] == 0x01 && data[1] == TYPE_PROBE_ACK && data[2] == 0 && data[3] == 0) {
                            if (mMyDni16 != null && mMyDni16.length() == 16) {
                                // Bytes 4 to 11 are read back as the big-endian DNI, the same
                                // encoding sendProbe uses.
                                ByteBuffer ackBuf = ByteBuffer.wrap(data, 4, 8).order(ByteOrder.BIG_ENDIAN);
                                long ackDni = ackBuf.getLong();
                                // The !mUdpReachable check fires the listener once per
                                // reachability cycle. onSocketDisconnected clears the flag and so
                                // allows another callback.
                                if (ackDni == UdpVoiceFrameBuilder.dniDecimalStringToLong(mMyDni16) && !mUdpReachable) {
                                    mUdpReachable = true;
                                    Log.d(TAG, "TYPE_PROBE_ACK matched DNI — UDP path reachable");
                                    if (mListener != null) {
                                        mListener.onUdpReachable();
                                    }
                                }
                            }
                            // PROBE_ACKs never reach the frame parser, even when the DNI does not
                            // match.
                            continue;
                        }
                        UdpVoiceFrame frame = UdpVoiceFrameParser.parse(data);
                        // Only type-3 frames are delivered; anything else that parses is dropped.
                        if (frame != null && frame.getType() == 3) {
                            if (mListener != null) {
                                if (mRxBridgeWakeLock != null) {
                                    // A timed acquire, so the lock lapses on its own after three
                                    // seconds while the listener handles the frame.
                                    mRxBridgeWakeLock.acquire(3_000L);
                                }
                                mListener.onVoiceFrameReceived(frame);
                            }
                        }
                    } catch (Exception e) {
                        // Errors caused by close() are not logged.
                        if (!mClosed.get()) {
                            Log.w(TAG, "receive loop", e);
                        }
                    }
                }
                // Cleared on exit so a later ensureSocketOpen can start a new loop.
                mReceiveRunning.set(false);
            }
        }, "ptt-udp-rx");
        // A daemon thread does not keep the process alive.
        mReceiveThread.setDaemon(true);
        mReceiveThread.start();
    }

    /**
     * Send keepalive ping to server. No-op if not ready.
     */
    public void sendKeepalivePing() {
        if (!isReady()) return;
        if (mMyDni16 == null || mMyDni16.length() != 16) return;
        long sender = UdpVoiceFrameBuilder.dniDecimalStringToLong(mMyDni16);
        // The 12-byte keepalive is the 4-byte header followed by the 8-byte DNI.
        ByteBuffer buf = ByteBuffer.allocate(12)
                .order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 0x01);
        buf.put((byte) TYPE_KEEPALIVE);
        buf.put((byte) 0x00);
        buf.put((byte) 0x00);
        buf.putLong(sender);
        if (sendPacket(maybeSkeWrap(buf.array()))) {
            // The time is recorded only after a successful send, so getLastKeepaliveSentMs ignores
            // failed or skipped pings.
            mLastKeepaliveSentMs = System.currentTimeMillis();
        }
    }

    /**
     * Send a voice packet over UDP. No-op if not ready.
     *
     * @param packet raw UDP payload
     * @return true if the packet was passed to the socket; false if skipped or send failed
     */
    public boolean sendVoicePacket(byte[] packet) {
        if (packet == null || packet.length == 0) {
            Log.v(TAG, "sendVoicePacket reject empty_packet");
            return false;
        }
        String block = getUdpTxBlockReason();
        if (block != null) {
            Log.v(TAG, "sendVoicePacket reject not_ready reason=" + block + " pktLen=" + packet.length);
            return false;
        }
        // The caller's payload is sent as is, wrapped only when SKE is active.
        return sendPacket(maybeSkeWrap(packet));
    }

    /** Sends one UDP datagram. Host and udpPort are set on session token. */
    private boolean sendPacket(byte[] data) {
        // Fields are copied into locals so a concurrent session update cannot change the target in
        // the middle of a send.
        DatagramChannel ch = mChannel;
        String host = mServerHost;
        int port = mUdpPort;
        if (ch == null || !ch.isOpen() || host == null || port <= 0) {
            return false;
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            InetSocketAddress addr = mCachedServerAddr;
            if (addr == null) {
                // This fallback resolves on the calling thread. An unresolved host raises
                // UnresolvedAddressException, which is caught below.
                addr = new InetSocketAddress(host, port);
            }
            // Holding the object's monitor lets keepalive, probe and voice sends from different
            // threads go out one at a time.
            synchronized (this) {
                ch.send(bb, addr);
            }
            return true;
        } catch (java.io.IOException | java.nio.channels.UnresolvedAddressException e) {
            Log.w(TAG, "sendPacket failed", e);
            if (mListener != null) {
                // Only the listener is told here; this method never calls disableTemporarily
                // itself.
                mListener.onUdpError(e);
            }
            return false;
        }
    }

    public void close() {
        // Set first so the receive loop and later sends stop, and so receive errors from the
        // shutdown are not logged.
        mClosed.set(true);
        if (mRxBridgeWakeLock != null && mRxBridgeWakeLock.isHeld()) {
            try {
                // Release can throw at runtime; the error is ignored so the rest of the teardown
                // still runs.
                mRxBridgeWakeLock.release();
            } catch (RuntimeException ignored) {
            }
        }
        synchronized (mUstLock) {
            mCurrentUst = null;
            mUstExpiresAt = 0L;
        }
        mSkeKey = null;
        mUdpRouteId = null;
        DatagramChannel ch = mChannel;
        mChannel = null;
        Thread t = mReceiveThread;
        mReceiveThread = null;
        if (t != null) {
            // Interrupting a thread blocked on an interruptible channel closes that channel and
            // wakes the thread; the close below covers the other cases.
            t.interrupt();
        }
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * onVoiceFrameReceived and onUdpReachable run on the receive thread. onUdpError runs on
     * whichever thread sent or opened the socket.
     */
    public interface Listener {
        void onVoiceFrameReceived(UdpVoiceFrame frame);

        void onUdpError(Exception e);

        /** Called once when we receive TYPE_PROBE_ACK for our DNI (server saw our probe). */
        void onUdpReachable();
    }
}
