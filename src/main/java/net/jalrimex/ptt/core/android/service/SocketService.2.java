package net.jalrimex.ptt.core.android.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import java.security.PublicKey;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.spec.SecretKeySpec;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.realtime.PttAndroidSocketTransportHost;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSession;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSessionAndroidFactory;
import net.jalrimex.ptt.core.android.realtime.PttSocketReconnectDelegate;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.udp.AndroidUdpVoiceSessionCoordinator;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.connection.PttReconnectPolicy;
import net.jalrimex.ptt.core.floor.FloorKeyDeliveryReplayWindow;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;
import net.jalrimex.ptt.core.session.PttRealtimeSessionCallbacks;
import net.jalrimex.ptt.core.session.PttRealtimeSessionLogger;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;
import net.jalrimex.ptt.core.voice.PrivateVoiceRxKeyStore;

import okhttp3.HttpUrl;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService{

    private PowerManager.WakeLock mReconnectWakeLock;

    private TalkgroupHandler     talkgroupHandler;

    private String pttServer;

    private SharedPreferences myPreferences;

    private final PrivateVoiceRxKeyStore mPrivateVoiceRxKeyStore = new PrivateVoiceRxKeyStore();
    private final ConcurrentHashMap<String, SecretKeySpec>
            groupRxKeyByPeer = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, PublicKey> pubKeyCache =
            new ConcurrentHashMap<>();

    private UdpVoiceSocket mUdpVoiceSocket;
    private PttRealtimeSession mPttRealtimeSession;

    private PttAndroidSocketTransportHost mSocketTransportHost;
    private PttRealtimeChannel mRealtimeChannel;

    private final AtomicLong mConnManualAttemptSeq = new AtomicLong(0);

    /**
     * Handed to the realtime session so its inbound traffic also refreshes the staleness timestamp
     * checked in the reconnect tick.
     */
    private final PttSocketInboundMarker mSocketInboundMarker =
            () -> markSocketInboundActivity();

    /**
     * All per-session key material and the floor-key replay window are cleared together, so
     * nothing from an earlier session carries into the next one.
     */
    private void clearSessionCaches() {
        mPrivateVoiceRxKeyStore.clear();
        groupRxKeyByPeer.clear();
        pubKeyCache.clear();
        mFloorKeyReplay.clear();
    }

    /**
     * Built only once; later calls return early. The wake lock is read when the host is built, so
     * assigning mReconnectWakeLock afterwards never reaches an existing host.
     */
    private void ensureSocketTransportHost() {
        if (mSocketTransportHost != null) {
            return;
        }
        mSocketTransportHost =
                new PttAndroidSocketTransportHost(
                        new PttSocketReconnectDelegate() {
                            @Override
                            public boolean shouldContinueReconnectLoop() {
                                // The loop keeps going only while the application's socket-service
                                // state is true.
                                return ((PttSocketServiceApplication) getApplication()).getSocketServiceState();
                            }

                            @Override
                            public PttRealtimeChannel getRealtimeChannel() {
                                return mRealtimeChannel;
                            }

                            @Override
                            public boolean handleConnectedChannel(PttRealtimeChannel channel)
                                    throws InterruptedException {
                                // If authenticated (status 1) but no inbound traffic for 5 minutes,
                                // force a disconnect so the loop can start fresh.
                                PttSocketServiceApplication ppApp =
                                        (PttSocketServiceApplication) getApplication();
                                // Returns true in both branches; the stale branch only adds a
                                // disconnect first, and the connect itself is left to the loop.
                                if (ppApp != null
                                        && ppApp.getNetworkStatus() == 1
                                        && ppApp.isSocketSessionStaleWhileConnected(300000L)) {
                                    connLogW(
                                            "reconnect tick: inbound stale while authenticated,"
                                                    + " forcing disconnect "
                                                    + connSocketStateLine());
                                    try {
                                        // A failing disconnect is logged and the tick still pauses
                                        // and returns true, so one bad channel cannot stop the
                                        // loop.
                                        channel.disconnect();
                                    } catch (Exception ex) {
                                        connLogE("reconnect tick: disconnect() for stale session", ex);
                                    }
                                    // The sleep throws InterruptedException when
                                    // onNetworkAvailableForNudge interrupts the loop thread, so a
                                    // nudge cuts this pause short instead of waiting out the 500
                                    // ms.
                                    Thread.sleep(500L);
                                    return true;
                                }
                                // A healthy authenticated tick resets backoff, so the next failure
                                // starts again from the policy's shortest delay.
                                mSocketTransportHost.backoff().reset();
                                Thread.sleep(500L);
                                return true;
                            }

                            @Override
                            public void onReconnectConnectAttemptStarting() {
                                // 2 = connecting
                                connSetNetworkStatus(
                                        2,
                                        "reconnect-loop attempt");
                                connBroadcastConnectionState(
                                        "net.jalrimex.android.pttclient.SOCKET_CONNECTING",
                                        "reconnect-loop attempt");
                                updateActivityFragment();
                            }

                            @Override
                            public void performConnect(PttRealtimeChannel channel) {
                                channel.connect();
                            }

                            @Override
                            public void logDebug(String message) {
                                connLog(message);
                            }

                            @Override
                            public void logInfo(String message) {
                                connLogInfo(message);
                            }

                            @Override
                            public void logWarn(String message) {
                                connLogW(message);
                            }

                            @Override
                            public void logError(String message, Throwable error) {
                                // With an error, the message is logged without the "[conn]" prefix
                                // used by connLogE.
                                if (error != null) {
                                    Log.e("SocketService", message, error);
                                } else {
                                    connLogE(message, null);
                                }
                            }

                            @Override
                            public long nextManualAttemptNumber() {
                                // Strictly increasing per service instance; the first value is 1.
                                return mConnManualAttemptSeq.incrementAndGet();
                            }

                            @Override
                            public void onNetworkAvailableForNudge(Thread reconnectThread) {
                                // Interrupting wakes the loop thread from its sleep so it retries
                                // at once when the network returns.
                                if (reconnectThread != null) {
                                    reconnectThread.interrupt();
                                }
                            }

                            @Override
                            public void onNetworkLost(PttRealtimeChannel channel) {
                                // Disconnects only a live channel; any exception is dropped
                                // because the network is already gone.
                                if (channel != null && channel.connected()) {
                                    try {
                                        channel.disconnect();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        },
                        PttReconnectPolicy.DEFAULT,
                        mReconnectWakeLock,
                        30000L,
                        "ptt-reconnect-loop");
    }

    /**
     * Synchronized with startReconnectLoop so a start and a stop cannot interleave on the same
     * host.
     */
    private synchronized void stopReconnectLoop() {
        PttAndroidSocketTransportHost host = mSocketTransportHost;
        if (host != null) {
            host.stopReconnectLoop();
        }
    }

    @Override
    public void nudgeReconnect() {
        // Reads the field once and does nothing until the host has been built by
        // startReconnectLoop.
        PttAndroidSocketTransportHost host = mSocketTransportHost;
        if (host != null) {
            connLog("reconnect nudge from squawk alarm or network");
            host.nudgeReconnect();
        }
    }

    /**
     * 60000 ms is 60 s.
     */
    private void scheduleSquawkAlarm() {
        SessionKeepaliveReceiver.scheduleAlarm(
                this, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM",
                60000L);
    }

    private void cancelSquawkAlarm() {
        SessionKeepaliveReceiver.cancelAlarm(
                this, "net.jalrimex.android.pttclient.action.SQUAWK_ALARM");
    }

    /**
     * 25_000 ms is 25 s.
     */
    private void scheduleUdpKeepaliveAlarm() {
        SessionKeepaliveReceiver.scheduleAlarm(
                this, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM",
                25_000L);
    }

    private void cancelUdpKeepaliveAlarm() {
        SessionKeepaliveReceiver.cancelAlarm(
                this, "net.jalrimex.android.pttclient.action.UDP_KEEPALIVE_ALARM");
    }

    private void onScreenOn() {
        Log.d("SocketService", "[UDP] screen on");
        PttRealtimeChannel channel = mRealtimeChannel;
        // Refresh runs only with a connected channel, authenticated status and an existing UDP
        // socket; otherwise it returns without retrying.
        if (channel == null || !channel.connected()) {
            Log.d("SocketService", "[UDP] screen on: socket not connected, deferred");
            return;
        }
        PttSocketServiceApplication app =
                (PttSocketServiceApplication) getApplication();
        // 1 = authenticated
        if (app.getNetworkStatus() != 1) {
            Log.d("SocketService", "[UDP] screen on: not authenticated, deferred");
            return;
        }
        // The field is read once into a final local so all callbacks below act on the same socket,
        // even if mUdpVoiceSocket is replaced meanwhile.
        final UdpVoiceSocket screenOnUdpSocket = mUdpVoiceSocket;
        if (screenOnUdpSocket == null) {
            return;
        }
        AndroidUdpVoiceSessionCoordinator.onScreenOnUdpBindingRefresh(
                "SocketService",
                new AndroidUdpVoiceSessionCoordinator.UdpVoiceBindingHost() {
                    @Override
                    public long getLastKeepaliveSentMs() {
                        return screenOnUdpSocket.getLastKeepaliveSentMs();
                    }

                    @Override
                    public String getCurrentUstIfValid() {
                        return screenOnUdpSocket.getCurrentUstIfValid();
                    }

                    @Override
                    public void setUdpPathAvailable(boolean available) {
                        app.setUdpPathAvailable(available);
                    }

                    @Override
                    public void onUdpVoiceSocketDisconnected() {
                        screenOnUdpSocket.onSocketDisconnected();
                    }
                },
                new AndroidUdpVoiceSessionCoordinator.UdpProbeScheduler() {
                    @Override
                    public void scheduleUdpProbe(String ust, boolean udpPathAlreadyVerified) {
                        SocketService.this.scheduleUdpProbe(ust, udpPathAlreadyVerified);
                    }
                },
                55000L);
    }

    private void broadcastConnectionState(String action) {
        Intent i = new Intent(action);
        // Restricting the broadcast to this package keeps connection-state intents within the app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Maps known actions to short names for logs; any other action is returned unchanged.
     */
    private static String connActionToName(String action) {
        if ("net.jalrimex.android.pttclient.SOCKET_CONNECTED".equals(action)) {
            return "SOCKET_CONNECTED";
        }
        if ("net.jalrimex.android.pttclient.SOCKET_CONNECTING".equals(action)) {
            return "SOCKET_CONNECTING";
        }
        if ("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED".equals(action)) {
            return "SOCKET_DISCONNECTED";
        }
        return action;
    }

    private int connCurrentNetworkStatus() {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        // Integer.MIN_VALUE marks "no application" in logs, apart from any real status.
        return app != null ? app.getNetworkStatus() : Integer.MIN_VALUE;
    }

    private void connSetNetworkStatus(int next, String reason) {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        if (app == null) {
            connLogW(
                    "networkStatus set skipped (app null) target="
                            + next
                            + " reason="
                            + reason);
            return;
        }
        // Previous value is read only so the transition can be logged as prev -> next.
        int prev = app.getNetworkStatus();
        app.setNetworkStatus(next);
        connLogInfo(
                "networkStatus "
                        + prev
                        + " -> "
                        + next
                        + " reason="
                        + reason
                        + " "
                        + connSocketStateLine());
    }

    @SuppressWarnings("unused")
    private void broadcastActivityLogUpdated() {
        Intent i = new Intent("net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private void connBroadcastConnectionState(String action, String reason) {
        connLog(
                "broadcast "
                        + connActionToName(action)
                        + " reason="
                        + reason
                        + " net="
                        + connCurrentNetworkStatus()
                        + " "
                        + connSocketStateLine());
        broadcastConnectionState(action);
    }

    private void markSocketInboundActivity() {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        if (app != null) {
            app.markSocketInboundActivity();
        }
    }

    private void connLog(String msg) {
        Log.d("SocketService", "[conn] " + msg);
    }

    private void connLogInfo(String msg) {
        Log.i("SocketService", "[conn] " + msg);
    }

    private void connLogW(String msg) {
        Log.w("SocketService", "[conn] " + msg);
    }

    private void connLogE(String msg, Throwable e) {
        if (e != null) {
            Log.e("SocketService", "[conn] " + msg, e);
        } else {
            Log.e("SocketService", "[conn] " + msg);
        }
    }

    private String connEndpointSummary() {
        String raw = pttServer;
        if (raw == null || raw.isEmpty()) {
            return "(no pttServer)";
        }
        try {
            HttpUrl url = HttpUrl.parse(raw.contains("://") ? raw : "https://" + raw);
            if (url == null) {
                return raw;
            }
            String path = url.encodedPath();
            // A root path "/" is dropped so the summary ends at the host or port.
            if (path == null || path.length() <= 1) {
                path = "";
            }
            int p = url.port();
            // Omit the port when it is the scheme's default.
            int defaultPort = "https".equalsIgnoreCase(url.scheme()) ? 443 : 80;
            String portPart = (p > 0 && p != defaultPort) ? ":" + p : "";
            return url.scheme() + "://" + url.host() + portPart + path;
        } catch (Throwable ignored) {
            return raw;
        }
    }

    private String connSocketStateLine() {
        return connSocketStateLine(mRealtimeChannel);
    }

    private static String connSocketStateLine(PttRealtimeChannel socket) {
        if (socket == null) {
            return "socket=null";
        }
        String id = socket.id();
        return "connected=" + socket.connected() + " id=" + (id == null ? "null" : id);
    }

    /**
     * Each argument is written as its simple class name and text, joined by " | ". Text over 2000
     * characters is cut to 2000 plus "...", so a 2500-character message logs as 2003 characters.
     */
    private String formatConnectErrorArgs(Object[] args) {
        if (args == null || args.length == 0) {
            return "(no args)";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            Object a = args[i];
            if (a == null) {
                sb.append("null");
            } else {
                sb.append(a.getClass().getSimpleName()).append('=');
                String s = a.toString();
                if (s.length() > 2000) {
                    s = s.substring(0, 2000) + "...";
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Built once. Falls back to the default preferences when myPreferences has not been set yet.
     */
    private void ensurePttRealtimeSession() {
        if (mPttRealtimeSession != null) {
            return;
        }
        final PttSocketServiceApplication app =
                (PttSocketServiceApplication) getApplication();
        SharedPreferences prefs = myPreferences;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        PttRealtimeSessionCallbacks callbacks =
                new PttRealtimeSessionCallbacks() {
                    @Override
                    public void onAuthenticationEmitSuccess() {
                        PttRealtimeChannel mSocket = mRealtimeChannel;
                        if (mSocket != null) {
                            try {
                                // Cookie value has the form auth=<dni>|<socket id>; it is set only
                                // while a channel exists.
                                String cookie =
                                        "auth=" + app.getMyDni() + "|" + mSocket.id() + "; path=/";
                                String server = "http://192.168.50.201";
                                // Any failure setting the cookie is ignored so the authentication
                                // flow still completes.
                                CookieManager.getInstance().setCookie(server, cookie);
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    @Override
                    public void onAuthenticationEmitFailed() {
                    }

                    @Override
                    public void onAuthFlowFinished() {
                        updateActivityFragment();
                    }
                };
        PttRealtimeSessionLogger logger =
                new PttRealtimeSessionLogger() {
                    @Override
                    public void debug(String message) {
                        Log.d("SocketService", "SVRAUTH " + message);
                    }

                    @Override
                    public void info(String message) {
                        connLogInfo(message);
                    }

                    @Override
                    public void warn(String message) {
                        connLogW(message);
                    }

                    @Override
                    public void error(String message, Throwable error) {
                        connLogE(message, error);
                    }
                };
        mPttRealtimeSession =
                PttRealtimeSessionAndroidFactory.create(
                        this,
                        prefs,
                        app,
                        callbacks,
                        mSocketInboundMarker,
                        5000,
                        "SocketService",
                        logger);
    }

    /**
     * The host is created here on first start, so stop and nudge are no-ops before this has run
     * once.
     */
    private synchronized void startReconnectLoop() {
        ensureSocketTransportHost();
        connLogInfo(
                "reconnect loop starting endpoint="
                        + connEndpointSummary()
                        + " transport=websocket (engine reconnection disabled)");
        mSocketTransportHost.startReconnectLoop();
    }

    private PttSocketListener onUpdateDirectory = new PttSocketListener() {

        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            JSONObject data = (JSONObject) args[0];
            
            Log.d("IO_EVENT_UPD_DIRECTORY",data.toString());
            try {
                 // Talkgroup(int id, String label, long timestamp)
                 Talkgroup newTG = new Talkgroup(data.getInt("id"), data.getString("label"), System.currentTimeMillis()/1000);
                 newTG.setTgType(data.optString("tgType", "G"));
                 // A negative result is taken to mean the talkgroup already exists, so only its
                 // label is refreshed.
                 if (talkgroupHandler.addTalkgroup(newTG) < 0){
                     talkgroupHandler.updateTalkgroupLabel(data.getInt("id"), data.getString("label"));
                 }
            } catch (JSONException e) {
                 e.printStackTrace();
            }
            // Runs even when the payload failed to parse.
            updateActivityFragment();
        }
    };

    private PttSocketListener onUpdateTalkgroup = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            JSONObject data = (JSONObject) args[0];

            Log.d("IO_EVENT_UPDATE_TGID",data.toString());
        
            ((PttSocketServiceApplication) getApplication()).setVOXStatus(false);
            ((PttSocketServiceApplication) getApplication()).setTxStatus(false);
            ensureMyTalkgroupReflectsDni();

            try {
                if (data.has("targetTGID")){
                    PttSocketServiceApplication ppApp = (PttSocketServiceApplication) getApplication();
                    // Missing fields fall back to the app's current target type and label, or to
                    // "G" and "" when those are null.
                    String targetTgType = data.optString("targetTGType",
                            ppApp.getTargetTGType() != null ? ppApp.getTargetTGType() : "G");
                    String targetTgLabel = data.optString("targetTGLabel",
                            ppApp.getTargetTGLabel() != null ? ppApp.getTargetTGLabel() : "");
                    String targetTgPublicKey = data.optString("targetTGPublicKey", "");
                    boolean targetTxEnabled = data.optBoolean("targetTxEnabled", true);
                    boolean targetTGLocked = data.optBoolean("targetTGLocked", false);
                    applyUpdateTargetFromServerData(
                            data,
                            targetTgType,
                            targetTgLabel,
                            targetTgPublicKey,
                            targetTxEnabled,
                            targetTGLocked);
                }
            } catch (Exception ex) {
                Log.w("SocketService", "update_talkgroup failed", ex);
            }
            updateActivityFragment();
        }
    };

    /**
     * Unlike update_talkgroup, every target field is required here; one missing key throws
     * JSONException and the target is left unchanged, though the UI is still refreshed.
     */
    private PttSocketListener onUpdateTarget = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            JSONObject data = (JSONObject) args[0];
            Log.d("IO_EVENT_UPDATE_TARGET",data.toString());
            ((PttSocketServiceApplication) getApplication()).setVOXStatus(false);
            ((PttSocketServiceApplication) getApplication()).setTxStatus(false);

            try{
                applyUpdateTargetFromServerData(
                        data,
                        data.getString("targetTGType"),
                        data.getString("targetTGLabel"),
                        data.getString("targetTGPublicKey"),
                        data.getBoolean("targetTxEnabled"),
                        data.getBoolean("targetTGLocked"));
            } catch (JSONException e) {
                Log.w("SocketService", "update_target JSON error", e);
            } catch (Exception ex) {
                Log.e("SocketService", "update_target failed", ex);
            }
            updateActivityFragment();
        }
    };

    /**
     * Expects the room id at args[0] and the size at args[3], both Integer. A shorter array or
     * another type is caught and only printed. The size is kept only for the current target
     * talkgroup.
     */
    private PttSocketListener onRoomEvent = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            try {
                int roomId = (Integer) args[0];
                int flagSetTGSize = (Integer) args[3];

                if (roomId == ((PttSocketServiceApplication) getApplication()).getTargetTGID()) {
                    ((PttSocketServiceApplication) getApplication()).setTargetTGSize(flagSetTGSize);
                    Log.d("IO_EVENT_ROOM_EVENT", "targetTGSize=" + flagSetTGSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cleared together with the key caches in clearSessionCaches.
     */
    private final FloorKeyDeliveryReplayWindow mFloorKeyReplay =
            new FloorKeyDeliveryReplayWindow(300000L);

    /**
     * Accepts the target id as Integer, Long or anything else. A Long is narrowed with intValue(),
     * so values past the int range wrap, e.g. 4294967297L prints as "1".
     */
    private PttSocketListener onTargetUnavailable = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            // Throws ArrayIndexOutOfBoundsException when args is empty; nothing here catches it.
            String targetID = args[0] instanceof Integer
                    ? String.valueOf((Integer) args[0])
                    : args[0] instanceof Long
                            ? String.valueOf(((Long) args[0]).intValue())
                            : String.valueOf(args[0]);
            String detail = "";
            // The detail argument is optional; without it the toast shows the id followed by a
            // trailing space.
            if (args.length > 1 && args[1] != null) {
                detail = String.valueOf(args[1]);
            }
            Log.d("IO_EVENT_TARGET_NA", targetID);
            updateActivityFragment();
            showToast(targetID + " " + detail);
        }
    };

    private PttSocketListener onPTTInterrupt = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            // The interrupt flag is set and TX and VOX are cleared before the UI refresh and tone,
            // so both see the stopped state.
            markSocketInboundActivity();
            JSONObject data = (JSONObject) args[0];
            Log.d("IO_EVENT_PTT_INTERRUPT",data.toString());
            ((PttSocketServiceApplication) getApplication()).setPTTInterrupt(true);
            ((PttSocketServiceApplication) getApplication()).setTxStatus(false);
            ((PttSocketServiceApplication) getApplication()).setVOXStatus(false);
            updateActivityFragment();
            playProfileTone("TONE_PTT_INTERRUPT", 17, 200);
        }
    };

}
