package net.jalrimex.ptt.core.android.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.crypto.spec.SecretKeySpec;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.realtime.PttFloorRequestListener;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import net.jalrimex.ptt.core.udp.UdpVoiceFrame;
import net.jalrimex.ptt.core.udp.UdpVoiceSessionPolicy;
import net.jalrimex.ptt.core.udp.VoiceUdpSendPlanner;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {

    private static final String TAG = "SocketService";

    private PttRealtimeChannel mRealtimeChannel;
    /** UDP voice v2 sender; null when socket not yet created. */
    private UdpVoiceSocket mUdpVoiceSocket;

    /**
     * This is set from seq-0 frames or by the floor grant, and it is read for every later UDP
     * frame of the talkspurt.
     */
    private String mUdpTxTalkspurtUuid;

    private TalkgroupHandler talkgroupHandler;
    private long lastRXMessage = 0;
    /**
     * This is volatile because the busy-UI throttle timestamp is read and written from the frame
     * handling path.
     */
    private volatile long lastRxBusyUiBroadcastMs = 0;

    /** Group RX key cached per sender DNI, resolved from the seq-0 group key header. */
    private final ConcurrentHashMap<String, SecretKeySpec> groupRxKeyByPeer = new ConcurrentHashMap<>();

    /**
     * Nothing is emitted unless the channel is connected and scan is enabled. The current target
     * talkgroup is skipped.
     */
    private void affiliateScanList() {
        if (mRealtimeChannel != null && mRealtimeChannel.connected() && ((PttSocketServiceApplication) this.getApplication()).isScanEnabled()) {
            for (Talkgroup tg : talkgroupHandler.getScanListTalkgroups()) {
                if (tg.getID() == ((PttSocketServiceApplication) this.getApplication()).getTargetTGID()) {
                    continue;
                }
                mRealtimeChannel.emit("affiliatescan", tg.getID());
                Log.d("IO_EMIT_AFFILIATESCAN", String.valueOf(tg.getID()));
            }
        }
    }

    /**
     * Unlike affiliation, this covers every scan-list talkgroup, with no connection or
     * scan-enabled check.
     */
    private void deaffiliateScanList() {
        for (Talkgroup tg : talkgroupHandler.getScanListTalkgroups()) {
            deaffiliateTG(tg.getID());
        }
    }

    /**
     * Emits {@code group_join} for each locally known group id in the range 0..59999.
     */
    private void joinServerGroupsForKnownTalkgroups() {
        if (mRealtimeChannel == null) {
            return;
        }
        // A single exception here ends the loop, so groups after the failing one are not joined.
        try {
            List<Talkgroup> tgs = talkgroupHandler.getAllTalkgroups();
            for (int i = 0; i < tgs.size(); i++) {
                int id = tgs.get(i).getID();
                // Both bounds are inclusive. Ids outside 0..59999 are skipped without a log entry.
                if (id < 0 || id > 59999) {
                    continue;
                }
                mRealtimeChannel.emit("group_join", new JSONObject().put("id", id));
            }
        } catch (Exception e) {
            Log.w(TAG, "joinServerGroupsForKnownTalkgroups", e);
        }
    }

    /** {@code G} / {@code g} / {@code B} / {@code b}-prefixed talkgroup or broadcast {@code dst_dni}. */
    private static boolean isGroupOrBroadcastVoice(String dst16) {
        // Null or empty input is never group or broadcast.
        if (dst16 == null || dst16.length() == 0) {
            return false;
        }
        char c = dst16.charAt(0);
        return c == 'G' || c == 'g' || c == 'B' || c == 'b';
    }

    /**
     * lastRXMessage is refreshed on every frame, even throttled ones, so the RX state stays busy.
     * When RX is already on, the UI refresh runs at most once per 400 ms. For example, frames 100
     * ms apart refresh it on every fourth frame.
     */
    private void signalGroupBroadcastEncryptedNoKeyBusy(PttSocketServiceApplication app) {
        app.setRxGroupEncryptedNoKey(true);
        lastRXMessage = System.currentTimeMillis();
        app.setLastRXMessage(lastRXMessage);
        if (!app.getRxStatus()) {
            new RXTask().execute();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastRxBusyUiBroadcastMs < 400L) {
            return;
        }
        lastRxBusyUiBroadcastMs = now;
        updateActivityFragment();
    }

    /**
     * The DNI wins only when it has exactly 16 characters and passes validation. Otherwise the
     * user name is used, then an empty string.
     */
    private static String rxPrivatePeerLabel(String srcDni16, String srcUserName) {
        if (srcDni16 != null && srcDni16.length() == 16 && DniCalculator.isValid(srcDni16)) {
            return DialerAddressFormat.formatDialDisplay(srcDni16);
        }
        if (srcUserName != null && !srcUserName.isEmpty()) {
            return srcUserName;
        }
        return "";
    }

    /**
     * Group RX label: the formatted dial address of the remote talker when its DNI is valid,
     * otherwise the group title.
     */
    private static String rxGroupRxLabel(String groupTitle, String srcDni16) {
        // A null title becomes an empty string.
        String title = groupTitle != null ? groupTitle : "";
        if (srcDni16 != null && srcDni16.length() == 16 && DniCalculator.isValid(srcDni16)) {
            return DialerAddressFormat.formatDialDisplay(srcDni16);
        }
        return title;
    }

    /**
     * Sets RX routing/header fields for a received voice_data.
     */
    private void applyRxDestinationLabels(
        PttSocketServiceApplication app,
        VoiceV2Routing.ParsedVoiceRoute pr,
        String mine,
        String srcUserName,
        String srcDni16,
        int tgid,
        String dstType) {
        // A route addressed to this device's own DNI is shown as a private call. A negative tgid
        // is stored as 0.
        if (pr.routeDni != null && pr.routeDni.equals(mine)) {
            app.setRxGroupChannelLabel("");
            app.setRXDestinationTGType("P");
            app.setRXDestinationTGID(tgid < 0 ? 0 : tgid);
            app.setRXDestinationTGLabel(rxPrivatePeerLabel(srcDni16, srcUserName));
        } else {
            app.setRXDestinationTGType(dstType != null ? dstType : "G");
            // A negative group is stored as 0. Group 0 skips the title lookup and is labelled "0",
            // as is any group without a title.
            int gid = pr.routeGroup >= 0 ? pr.routeGroup : 0;
            app.setRXDestinationTGID(gid);
            String ch = "";
            if (gid > 0) {
                ch = getTalkgroupLabel(gid);
            }
            if (ch == null || ch.isEmpty()) {
                ch = String.valueOf(gid);
            }
            app.setRxGroupChannelLabel(ch);
            app.setRXDestinationTGLabel(rxGroupRxLabel(ch, srcDni16));
        }
    }

    private static CallLog buildRxCallLog(
        int tgType,
        int tgID,
        int talkDuration,
        int direction,
        long datetime,
        String destinationName,
        org.json.JSONObject p) {
        // The source DNI is normalized from the envelope before it is stored in the call log.
        String src16 = VoiceV2Envelope.normalizedSrcDni16ForCallLog(p);
        return new CallLog(tgType, tgID, talkDuration, direction, datetime, destinationName, src16, "");
    }

    /**
     * On the first packet of a talkspurt, resolves {@code "GRP:v1:<hash>"} into a cached SecretKeySpec
     * for the sender.
     *
     * <p>Returns {@code true} when the remote group key was found, not expired, and cached; {@code false}
     * when the header is absent, the hash is not in inventory, or the key has expired.
     */
    private boolean handleGroupKeySeq0(String srcDni, String groupKeySeq0Field) {
        try {
            if (groupKeySeq0Field == null || !groupKeySeq0Field.startsWith("GRP:v1:")) {
                return false;
            }
            final String PREFIX = "GRP:v1:";
            // The hash is trimmed and lowercased before lookup, so " ABCD " and "abcd" find the
            // same inventory entry.
            String hashHex = groupKeySeq0Field.substring(PREFIX.length()).trim().toLowerCase();
            if (hashHex.length() == 0) {
                return false;
            }

            GroupKeyEntry remote = ((PttSocketServiceApplication) this.getApplication()).getGroupKeyInventory().get(hashHex);
            if (remote == null) {
                return false; // key not in inventory
            }

            // Check expiry before using.
            long now = System.currentTimeMillis();
            if (remote.isExpired(now)) {
                return false; // expired
            }

            // Cache the remote key for this sender
            groupRxKeyByPeer.put(srcDni, AESEncryption.keySpecFromRawBytes(remote.getKeyBytes()));
            ((PttSocketServiceApplication) this.getApplication()).setRxVoiceRemoteGroupKeyId(hashHex);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "handleGroupKeySeq0", e);
        }
        return false;
    }

    /** Best-effort host from a PTT server URL; ws/wss schemes are retried as http/https. */
    private static String hostFromPttServerUrl(String serverUrl) {
        if (serverUrl == null || serverUrl.length() == 0) {
            return null;
        }
        try {
            URI u = URI.create(serverUrl);
            String h = u.getHost();
            if (h != null && h.length() > 0) {
                return h;
            }
        } catch (Exception ignored) {
            // fall through
        }
        try {
            String s = serverUrl.trim();
            if (s.startsWith("ws://")) {
                s = "http://" + s.substring(5);
            } else if (s.startsWith("wss://")) {
                s = "https://" + s.substring(6);
            }
            URI u = URI.create(s);
            return u.getHost();
        } catch (Exception ignored) {
            // The result is null when neither attempt yields a host.
            return null;
        }
    }

    /**
     * Effective TCP port of a PTT server URL. When the URL has no port, 443 or 80 is inferred from the
     * scheme; otherwise 31000 is used.
     */
    private static int tcpPortFromPttServerUrl(String serverUrl) {
        int fallback = 31000;
        if (serverUrl == null || serverUrl.length() == 0) {
            return fallback;
        }
        try {
            URI u = URI.create(serverUrl);
            int p = u.getPort();
            if (p > 0) {
                return p;
            }
            String scheme = u.getScheme();
            if (scheme != null) {
                if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
                    return 443;
                }
                if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
                    return 80;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        try {
            String s = serverUrl.trim();
            if (s.startsWith("ws://")) {
                s = "http://" + s.substring(5);
            } else if (s.startsWith("wss://")) {
                s = "https://" + s.substring(6);
            }
            URI u = URI.create(s);
            int p = u.getPort();
            if (p > 0) {
                return p;
            }
            String scheme = u.getScheme();
            if (scheme != null) {
                if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
                    return 443;
                }
                if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
                    return 80;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return fallback;
    }

    /**
     * The UDP frame is turned into the same JSON envelope the TCP path uses, so handleVoiceDataV2
     * handles both transports. An empty IV becomes null rather than an empty string. A failing
     * frame is logged and dropped.
     */
    private void handleUdpVoiceFrame(UdpVoiceFrame f) {
        try {
            String mine = ((PttSocketServiceApplication) this.getApplication()).getMyDni();
            String payloadB64 = PttAndroidBase64.encodeNoWrap(f.getPayload());
            byte[] iv = f.getIv();
            String ivB64 = (iv != null && iv.length > 0) ? PttAndroidBase64.encodeNoWrap(iv) : null;
            JSONObject json = VoiceV2Envelope.fromUdpVoiceFrame(f, mine, payloadB64, ivB64);
            handleVoiceDataV2(json, "UDP");
        } catch (Exception e) {
            Log.e(TAG, "[UDP] handleUdpVoiceFrame", e);
        }
    }

    /**
     * Parsing here only feeds the seq-0 log line, so a parse failure still emits. The caller must
     * ensure mRealtimeChannel is non-null.
     */
    private void emitVoiceDataTcp(JSONObject pttMessage) {
        try {
            VoiceV2Envelope.VoiceV2MediaFields fields = VoiceV2Envelope.parseMediaFields(pttMessage);
            if (fields.seq == 0) {
                Log.d("IO_EMIT_VOICE_DATA", "transport=TCP seq=0");
            }
        } catch (JSONException ignored) {
        }
        mRealtimeChannel.emit("voice_data", pttMessage);
    }

    /**
     * The probe thread sends up to maxAttempts probes, 2000 ms apart. It stops early if the socket
     * is replaced, the thread is interrupted, or the policy says the wait is over. For example, 3
     * attempts take about 6 s.
     */
    private void scheduleUdpProbe(String sessionUuid, boolean udpPathAlreadyAvailable) {
        final UdpVoiceSocket sock = mUdpVoiceSocket;
        final PttSocketServiceApplication appProbe = (PttSocketServiceApplication) getApplication();
        if (sock == null || sessionUuid == null || sessionUuid.length() == 0) {
            return;
        }
        final String ust = sessionUuid;
        final int maxAttempts = UdpVoiceSessionPolicy.maxProbeAttempts(udpPathAlreadyAvailable);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < maxAttempts; i++) {
                    // This is an identity check against the socket captured at scheduling, so a
                    // newer socket ends this probe loop.
                    if (mUdpVoiceSocket != sock) {
                        return;
                    }
                    sock.sendProbe(ust);
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (UdpVoiceSessionPolicy.shouldStopProbeAfterRetryWait(
                        udpPathAlreadyAvailable,
                        appProbe.isUdpPathAvailable())) {
                        return;
                    }
                }
                if (!udpPathAlreadyAvailable && !appProbe.isUdpPathAvailable()) {
                    Log.d(TAG, "[UDP] probe: no ACK after " + maxAttempts + " attempts — staying on TCP");
                }
            }
        }, "ptt-udp-probe");
        // As a daemon thread, the probe never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void logUdpGateFail(int seq, String detail) {
        if (seq == 0) {
            Log.d(TAG, "[UDP-GATE] TCP fallback seq=0 " + detail);
        } else {
            Log.v(TAG, "[UDP-GATE] TCP fallback seq=" + seq + " " + detail);
        }
    }

    /**
     * Returns true only when the frame went out over UDP. It returns false when the frame went
     * over TCP, was dropped by the planner, or could not be sent because the channel is
     * disconnected.
     */
    @Override
    public boolean sendVoiceOrUdp(org.json.JSONObject pttMessage) {
        if (mRealtimeChannel == null || !mRealtimeChannel.connected()) {
            Log.v(TAG, "[UDP-GATE] skip emit (no TCP socket) connected=" + (mRealtimeChannel != null && mRealtimeChannel.connected()));
            return false;
        }
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        final VoiceV2Envelope.VoiceV2MediaFields fields;
        try {
            fields = VoiceV2Envelope.parseMediaFields(pttMessage);
        } catch (JSONException e) {
            Log.w(TAG, "[UDP-GATE] parseMediaFields failed — emit TCP", e);
            emitVoiceDataTcp(pttMessage);
            return false;
        }
        final int seq = fields.seq;
        // Only a seq-0 frame with a non-empty UUID replaces the stored talkspurt UUID. Later
        // frames in the talkspurt reuse it.
        if (seq == 0 && fields.talkspurtUUID != null && fields.talkspurtUUID.length() > 0) {
            mUdpTxTalkspurtUuid = fields.talkspurtUUID;
        }
        String talkspurtUuid = mUdpTxTalkspurtUuid;
        String myDni = app.getMyDni();
        Object envelopeTgid = VoiceV2Routing.voiceEnvelopeTgid(app.getTargetPeerDni(), app.getTargetTGID());
        // A missing IV is passed on as an empty array. A payload that fails Base64 decoding is
        // passed on as null.
        byte[] ivBytes = (fields.ivB64 != null && fields.ivB64.length() > 0) ? PttAndroidBase64.decodeNoWrap(fields.ivB64) : new byte[0];
        byte[] payloadBytes = null;
        if (fields.payloadB64 != null) {
            try {
                payloadBytes = PttAndroidBase64.decodeNoWrap(fields.payloadB64);
            } catch (IllegalArgumentException e) {
                payloadBytes = null;
            }
        }
        VoiceUdpSendPlanner.Result plan;
        try {
            plan = VoiceUdpSendPlanner.plan(
                true,
                seq,
                talkspurtUuid,
                myDni,
                app.isUdpPathAvailable(),
                mUdpVoiceSocket == null,
                mUdpVoiceSocket != null && mUdpVoiceSocket.isReady(),
                mUdpVoiceSocket != null ? mUdpVoiceSocket.getUdpTxBlockReason() : null,
                mUdpVoiceSocket != null ? mUdpVoiceSocket.getCurrentUstIfValid() : null,
                mUdpVoiceSocket != null ? mUdpVoiceSocket.getUstInvalidReason() : null,
                pttMessage,
                envelopeTgid,
                ivBytes,
                payloadBytes);
        } catch (Exception e) {
            Log.w(TAG, "[UDP-GATE] plan/build exception seq=" + seq + " — clearing UDP path flag, emitting TCP for this frame", e);
            app.setUdpPathAvailable(false);
            updateActivityFragment();
            emitVoiceDataTcp(pttMessage);
            return false;
        }
        // The planner may drop a frame outright, allowing neither UDP nor TCP.
        if (!plan.mayEmitTcp && plan.udpPacketOrNull == null) {
            return false;
        }
        if (plan.udpPacketOrNull != null) {
            try {
                boolean sent = mUdpVoiceSocket.sendVoicePacket(plan.udpPacketOrNull);
                if (sent) {
                    if (seq == 0) {
                        Log.d("IO_EMIT_VOICE_DATA", "transport=UDP seq=0");
                        Log.d(TAG, "[UDP-GATE] ok seq=0 pktLen=" + plan.udpPacketOrNull.length);
                    }
                    return true;
                }
                Log.w(TAG, "[UDP-GATE] sendVoicePacket_false seq=" + seq + " pktLen=" + plan.udpPacketOrNull.length
                    + " — clearing UDP path flag, emitting TCP for this frame");
            } catch (Exception e) {
                Log.w(TAG, "[UDP-GATE] UDP TX exception seq=" + seq
                    + " — clearing UDP path flag, emitting TCP for this frame", e);
            }
            // Both a false send and a UDP exception clear the UDP path flag. Following frames then
            // take TCP until the flag is set again, and this frame is resent over TCP.
            app.setUdpPathAvailable(false);
            updateActivityFragment();
            emitVoiceDataTcp(pttMessage);
            return false;
        }
        if (plan.udpNotReadyWarnOrNull != null) {
            Log.w(TAG, plan.udpNotReadyWarnOrNull);
        }
        if (plan.clearUdpPathBeforeTcp) {
            app.setUdpPathAvailable(false);
            updateActivityFragment();
        }
        if (plan.udpGateFailDetailOrNull != null) {
            logUdpGateFail(seq, plan.udpGateFailDetailOrNull);
        }
        emitVoiceDataTcp(pttMessage);
        return false;
    }


    @Override
    public void setUdpTxTalkspurtUuidForFloor(String talkspurtUuid) {
        mUdpTxTalkspurtUuid = talkspurtUuid;
    }

    /**
     * The listener gets exactly one result. A disconnected channel reports TARGET_OFFLINE at once
     * on the caller's thread. Otherwise the result comes on the main thread from whichever of the
     * ack or the 3000 ms timeout settles first. A null listener means no request is sent at all.
     */
    @Override
    public void emitFloorRequest(final JSONObject message, final PttFloorRequestListener listener) {
        if (listener == null) {
            return;
        }
        PttRealtimeChannel channel = mRealtimeChannel;
        if (channel == null || !channel.connected()) {
            listener.onFloorRequestResult(false, "TARGET_OFFLINE");
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        final AtomicBoolean settled = new AtomicBoolean(false);
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The compareAndSet here and in the ack makes the loser a no-op, so an ack
                // arriving after the timeout is ignored rather than reported a second time.
                if (!settled.compareAndSet(false, true)) {
                    return;
                }
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFloorRequestResult(false, "TARGET_OFFLINE");
                    }
                });
            }
        };
        ui.postDelayed(timeout, 3000L);
        channel.emitWithAck("floor_request", new PttEmitAck() {
            @Override
            public void call(Object... args) {
                if (!settled.compareAndSet(false, true)) {
                    return;
                }
                // Once the ack wins, the pending timeout is removed so it cannot fire later.
                ui.removeCallbacks(timeout);
                boolean ok = false;
                String reason = "INVALID_PAYLOAD";
                // An ack with no JSONObject as its first argument counts as a failure with reason
                // INVALID_PAYLOAD. A reply with ok=true reports an empty reason.
                if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
                    JSONObject reply = (JSONObject) args[0];
                    ok = reply.optBoolean("ok", false);
                    if (!ok) {
                        reason = reply.optString("reason", "INVALID_PAYLOAD");
                    } else {
                        reason = "";
                    }
                }
                final boolean okF = ok;
                final String reasonF = reason;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFloorRequestResult(okF, reasonF);
                    }
                });
            }
        }, message);
    }

}
