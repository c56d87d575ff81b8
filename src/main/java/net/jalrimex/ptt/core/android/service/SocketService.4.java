package net.jalrimex.ptt.core.android.service;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.Socket;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.realtime.KeyShareManager;
import net.jalrimex.ptt.core.android.realtime.PttAndroidSocketTransportHost;
import net.jalrimex.ptt.core.android.realtime.PttAuthStateSocketRegistrar;
import net.jalrimex.ptt.core.android.realtime.PttDirectoryControlSocketRegistrar;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSession;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.android.storage.TextMessageHandler;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.CallSetupKeyVerifier;
import net.jalrimex.ptt.core.protocol.CallSetupVerificationOutcome;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;
import net.jalrimex.ptt.core.protocol.PttSocketPayloads;
import net.jalrimex.ptt.core.realtime.PttSocketMediaListeners;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;
import net.jalrimex.ptt.core.socketio.SocketIoArgNormalizer;
import net.jalrimex.ptt.core.socketio.SocketIoArgs;
import net.jalrimex.ptt.core.socketio.SocketIoChannels;
import net.jalrimex.ptt.core.udp.UdpVoiceFrame;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that owns the Socket.IO listeners, the UDP voice socket and the two playback
 * tracks fed by one playback thread.
 */
public class SocketService extends Service implements PttRealtimeForegroundService{

    private boolean initialized = false;

    private int encodeType = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 8000;
    private SharedPreferences myPreferences;

    private CallLogHandler callLogHandler;
    private TextMessageHandler textMessageHandler;
    private MessageDatabaseHandler mMessageDatabaseHandler;
    private TalkgroupHandler talkgroupHandler;
    private PttRealtimeSession mPttRealtimeSession;
    private PttRealtimeChannel mRealtimeChannel;
    private PttAndroidSocketTransportHost mSocketTransportHost;
    private UdpVoiceSocket mUdpVoiceSocket;
    private PowerManager.WakeLock mUdpRxBridgeWakeLock;
    private KeyShareManager keyShareManager;
    private String androidId;
    private String pttServer;
    private String mUdpTxTalkspurtUuid;
    private OpusDecoder opusDecoder;
    AudioTrack audioTrack0 = null;
    AudioTrack audioTrack1 = null;

    /**
     * One decoded PCM chunk. encoding picks the track it plays on, not its sample format.
     */
    private static final class PlaybackFrame {
        final byte[] pcm;
        final int encoding;
        PlaybackFrame(byte[] pcm, int encoding) { this.pcm = pcm; this.encoding = encoding; }
    }
    private LinkedBlockingQueue<PlaybackFrame> playbackQueue;
    private Thread playbackThread;
    private volatile boolean playbackThreadRunning = false;
    private volatile long mLastSocketConnectWallMs;
    private volatile long mLastSocketDisconnectWallMs;

    private final Handler mKeyExpiryHandler = new Handler(Looper.getMainLooper());
    private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());
    /* Beeps again while unread non-alert messages remain. */
    private final Runnable mDmReminderRunnable = new Runnable() {
        @Override
        public void run() {
            if (textMessageHandler != null && textMessageHandler.getUnreadNonAlertCount() > 0) {
                playDmBeeps(true);
            }
        }
    };
    /**
     * Counts emits still waiting for an acknowledgement. A stop request is deferred while this is
     * above zero.
     */
    private final AtomicInteger mPendingEmitAcks = new AtomicInteger(0);
    private volatile boolean mStopRequested = false;
    private final Handler mStopTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets the shared media listeners record inbound socket activity the same way the listeners in
     * this class do.
     */
    private final PttSocketInboundMarker mSocketInboundMarker = new PttSocketInboundMarker() {
        @Override
        public void markInboundActivity() {
            markSocketInboundActivity();
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service. The service stops
        // instead of rebuilding its state without an action.
        if(intent == null){
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        // An intent with no action is ignored without stopping the service.
        if(action == null) {
            return Service.START_NOT_STICKY;
        }
        connLogInfo("onStartCommand action=" + action + " startId=" + startId + " flags=" + flags + " endpoint=" + connEndpointSummary() + " " + connSocketStateLine());
        if (action.equals("net.jalrimex.android.pttclient.action.startforeground")) {

            boolean serviceRunning = isServiceRunningInForeground(getApplicationContext(), SocketService.class);
            Log.i("SocketService", "Received Start Foreground Intent " + "isServiceRunningInForeground=" + serviceRunning);
            // If the service is already in the foreground, a second start request stops it and
            // returns before any listener is registered again.
            if(serviceRunning) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            PttSocketServiceApplication appState;

            Intent notificationIntent = new Intent(this, ((PttSocketServiceApplication) getApplication()).getMainActivityClass());
            notificationIntent.setAction("net.jalrimex.android.pttclient.action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = null;
            // From Android S onward a PendingIntent must declare its mutability explicitly. Older
            // versions get a one-shot immutable intent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

            // A placeholder notification goes up before the setup below, so the service is already
            // in the foreground while handlers, audio and the socket are built. Every
            // startForeground call here uses id 101, so the later calls replace this notification
            // instead of adding another.
            Notification notification = new NotificationCompat.Builder(this, "net.jalrimex.android.pttclient")
                    .setContentTitle(hostAppLabel())
                    .setContentText("Starting…")
                    .setSmallIcon(R.drawable.ic_home_black_24dp)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(101, notification, 512);
            } else {
                startForeground(101, notification);
            }

            initialized = true;
            androidId = Settings.Secure.getString(this.getContentResolver(),  Settings.Secure.ANDROID_ID);
            appState = (PttSocketServiceApplication)getApplication();
            callLogHandler = new CallLogHandler(this, appState);
            talkgroupHandler = new TalkgroupHandler(this, appState);
            textMessageHandler = new TextMessageHandler(this, appState);

            mMessageDatabaseHandler = new MessageDatabaseHandler(this, appState);
            // All three handlers get the same active system id, so call logs, talkgroups and
            // messages are scoped to one system.
            String activeSystemId = appState.getActiveSystemId();
            callLogHandler.setActiveSystemId(activeSystemId);
            talkgroupHandler.setActiveSystemId(activeSystemId);
            textMessageHandler.setActiveSystemId(activeSystemId);

            myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            pttServer = ((PttSocketServiceApplication)getApplication()).getPTTServer();
            /* Reset caches bound to the previously active community/server before connecting. */
            clearSessionCaches();
            // Worked numbers: a reported minimum of 640 bytes doubles to 1280 and is then raised
            // to the 4096 floor. A failed query falls back to 4096, which doubles to 8192.
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encodeType);
            if (minBufferSize <= 0) {
                // getMinBufferSize can report an error value; fall back to a fixed size.
                Log.w("SocketService", "AudioTrack.getMinBufferSize returned " + minBufferSize + "; using fallback buffer");
                minBufferSize = 4096;
            }
            // Use 2x minimum buffer size for smoother playback
            int bufferSizeInBytes = Math.max(minBufferSize * 2, 4096);

            // Two playback tracks; frames with encoding 1 go to audioTrack1, all others to audioTrack0.
            audioTrack0 = createPttPlaybackAudioTrack(bufferSizeInBytes);
            audioTrack1 = createPttPlaybackAudioTrack(bufferSizeInBytes);
            if (audioTrack0 != null) applyPreferredPlaybackOutput(audioTrack0);
            if (audioTrack1 != null) applyPreferredPlaybackOutput(audioTrack1);

            // The decoder uses the same 8000 Hz rate as the playback tracks. It can be null, and
            // only the log records that here.
            opusDecoder = OpusDecoder.create(8000, 1);
            Log.d("SocketService", "[rx-init] opusDecoder=" + (opusDecoder != null ? "ok" : "NULL — native Opus library failed to load"));

            // Small bounded playback queue of decoded frames.
            playbackQueue = new LinkedBlockingQueue<>(6);
            // The flag is set before start() so the loop's first check passes.
            playbackThreadRunning = true;
            playbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (playbackThreadRunning) {
                        try {
                            // Polling with a 200 ms timeout lets the loop notice
                            // playbackThreadRunning turning false. It also lets the loop detect
                            // silence: after 200 ms without a frame, playing tracks are paused and
                            // flushed, and the next frame restarts them with play().
                            PlaybackFrame frame = playbackQueue.poll(200, TimeUnit.MILLISECONDS);
                            if (frame == null) {
                                // Idle: pause and flush any track that is still playing.
                                if (audioTrack0 != null && audioTrack0.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    audioTrack0.pause(); audioTrack0.flush();
                                }
                                if (audioTrack1 != null && audioTrack1.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    audioTrack1.pause(); audioTrack1.flush();
                                }
                                continue;
                            }
                            // Only encoding 1 selects audioTrack1. Every other value, including 0
                            // and AudioFormat constants, plays on audioTrack0.
                            AudioTrack target = (frame.encoding == 1) ? audioTrack1 : audioTrack0;
                            // Null or empty frames are skipped before play() is called, so they
                            // never start a paused track.
                            if (target == null || frame.pcm == null || frame.pcm.length <= 0) {
                                continue;
                            }
                            if (target.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                target.play();
                            }
                            target.write(frame.pcm, 0, frame.pcm.length);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception e) {
                            Log.e("SocketService", "Playback error: " + e.toString());
                        }
                    }
                }
            }, "ptt-playback");
            playbackThread.start();

            Intent toMainAct = new Intent(this, ((PttSocketServiceApplication) getApplication()).getMainActivityClass());
            toMainAct.setAction("net.jalrimex.android.pttclient.action.main");
            toMainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                pendingIntent = PendingIntent.getActivity(this, 0, toMainAct, PendingIntent.FLAG_MUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 0, toMainAct, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }


            new Intent(this, SocketService.class).setAction("net.jalrimex.android.pttclient.action.prev");

            BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_camera);

            // The system-app variant has no DISCONNECT action. Otherwise the action sends the
            // stopforeground action back to this service, which the last branch of this method
            // handles.
            if(((PttSocketServiceApplication)getApplication()).getSystemAppFlag()){
                notification = new NotificationCompat.Builder(this, "net.jalrimex.android.pttclient")
                        .setContentTitle(hostAppLabel())
                        .setTicker(hostAppLabel())
                        .setContentText(foregroundNotificationSubtitle())
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(101, notification, 512);
                } else {
                    startForeground(101, notification);
                }
            }
            else{
                Intent stopSelfIntent = new Intent(this, SocketService.class);
                stopSelfIntent.setAction("net.jalrimex.android.pttclient.action.stopforeground");
                PendingIntent pendingStopSelfIntent = PendingIntent.getService(this, 123, stopSelfIntent, 201326592);

                notification = new NotificationCompat.Builder(this, "net.jalrimex.android.pttclient")
                        .setContentTitle(hostAppLabel())
                        .setTicker(hostAppLabel())
                        .setContentText(foregroundNotificationSubtitle())
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentIntent(pendingIntent)
                        .addAction( R.drawable.ic_home_black_24dp, "DISCONNECT", pendingStopSelfIntent)
                        .setOngoing(true).build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(101, notification, 512);
                } else {
                    startForeground(101, notification);
                }
            }
            PttSocketServiceApplication socketApp = (PttSocketServiceApplication)getApplication();
            io.socket.client.Socket socket = socketApp.getSocket();
            // An existing application socket is reused. Only when none exists are the HTTP client
            // and socket built for pttServer, in that order.
            if (socket == null) {
                // First start (or after error): create HTTP/socket stack
                connLogInfo("socket acquire: creating new stack (app socket was null) endpoint=" + connEndpointSummary());
                socketApp.initHttp(pttServer);
                socket = socketApp.initSocket(pttServer);
            } else {
                // Reuse the existing app socket instead of creating a new one.
                connLogInfo("socket acquire: reusing app singleton socket endpoint=" + connEndpointSummary() + " " + connSocketStateLine(SocketIoChannels.wrap(socket)));
            }
            // If the socket still cannot be created, the service stops and asks not to be
            // restarted.
            if (socket == null) {
                connLogE("socket init failed during STARTFOREGROUND_ACTION (rawSocket still null)", null);
                Log.e("SocketService", "Socket init failed during STARTFOREGROUND_ACTION");
                stopSelf();
                return START_NOT_STICKY;
            }
            mRealtimeChannel = SocketIoChannels.wrap(socket);
            /* UDP voice socket: the path is marked available once a probe is acknowledged. */
            PttSocketServiceApplication udpApp = (PttSocketServiceApplication) getApplication();
            // The UDP voice socket is created once and kept across start requests. A later start
            // only refreshes its DNI.
            if (mUdpVoiceSocket == null) {
                mUdpVoiceSocket = new UdpVoiceSocket(new UdpVoiceSocket.Listener() {
                    @Override
                    public void onVoiceFrameReceived(UdpVoiceFrame frame) {
                        handleUdpVoiceFrame(frame);
                    }
                    @Override
                    public void onUdpError(Exception e) {
                        Log.e("SocketService", "[UDP] socket error", e);
                    }
                    @Override
                    public void onUdpReachable() {
                        ((PttSocketServiceApplication) getApplication()).setUdpPathAvailable(true);
                        Log.d("SocketService", "[UDP] path verified (probe ACK); voice will use UDP when ready");
                        updateActivityFragment();
                    }
                }, udpApp.getMyDni(), mUdpRxBridgeWakeLock);
                ((PttSocketServiceApplication) getApplication()).setUdpVoiceSocket(mUdpVoiceSocket);
            } else {
                mUdpVoiceSocket.setMyDni(udpApp.getMyDni());
            }
            // The realtime session is attached before the listeners below are registered on the
            // same channel.
            ensurePttRealtimeSession();
            Log.d("SocketService", "SVRAUTH registering PttRealtimeSession listeners (connected=" + mRealtimeChannel.connected() + ")");
            mPttRealtimeSession.attach(mRealtimeChannel);

            /* Incoming call setup addressed to this device's DNI or talkgroup. */
            mRealtimeChannel.on("ptt_call_setup", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    Object targetRaw = args[0];
                    boolean isForMe = false;
                    PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
                    // A string target is compared to this device's DNI only after normalizing. A
                    // numeric target is compared to this device's talkgroup id. Any other type
                    // leaves isForMe false.
                    if (targetRaw instanceof String) {
                        String targetDni = DniCalculator.normalize((String) targetRaw);
                        if (targetDni != null && targetDni.equals(app.getMyDni())) {
                            isForMe = true;
                        }
                    } else if (targetRaw instanceof Number) {
                        int targetTgid = ((Number) targetRaw).intValue();
                        if (targetTgid == app.getMyTGID()) {
                            isForMe = true;
                        }
                    }
                    Object callerObj = args[1];
                    String callerDni = "";
                    int tgid = -1;
                    if (callerObj instanceof Number) {
                        tgid = ((Number) callerObj).intValue();
                    } else if (callerObj instanceof String) {
                        String callerNorm = DniCalculator.normalize((String) callerObj);
                        // A caller that normalizes to a 16-character DNI is a direct call, and its
                        // talkgroup id is Math.abs of the DNI's hashCode, so a caller always maps
                        // to the same id. Any other string is parsed as a decimal talkgroup id,
                        // and -1 is used when it does not parse.
                        if (callerNorm != null && callerNorm.length() == 16) {
                            callerDni = callerNorm;
                            tgid = Math.abs(callerNorm.hashCode());
                        } else {
                            try {
                                tgid = Integer.parseInt(((String) args[1]).trim());
                            } catch (NumberFormatException e) {
                                tgid = -1;
                            }
                        }
                    }
                    String srceTGLabel = args[2] instanceof String ? (String) args[2] : "";
                    String pubKeyB64 = args[3] instanceof String ? (String) args[3] : "";
                    String callerPKHash = (args.length >= 6 && args[4] instanceof String) ? (String) args[4] : null;
                    String callerJWT    = (args.length >= 6 && args[5] instanceof String) ? (String) args[5] : null;
                    String id = (args.length >= 8 && args[6] instanceof String) ? (String) args[6] : "";

                    PttEmitAck ack = SocketIoArgs.findAck(args);
                    Log.d("CALL_SETUP target", String.valueOf(targetRaw));
                    Log.d("CALL_SETUP callerDni", callerDni);
                    Log.d("CALL_SETUP peerTalkgroupId", String.valueOf(tgid));
                    Log.d("CALL_SETUP srceTGLabel", srceTGLabel);
                    Log.d("CALL_SETUP pubKeyB64", pubKeyB64);
                    Log.d("CALL_SETUP callerPKHash", String.valueOf(callerPKHash));
                    Log.d("CALL_SETUP callerJWT", callerJWT != null ? "present" : "null");
                    // The fields above are logged for every setup seen on the channel. The event
                    // is dropped here only after logging if it is not addressed to this device.
                    if (!isForMe) return;

                    Log.d("IO_EVENT_PTT_CALL_SETUP", targetRaw + "," + callerDni + "," + tgid + "," + srceTGLabel + "," + (pubKeyB64 != null ? "pk" : ""));
                    Talkgroup talkgroup = getTalkgroup(tgid);
                    // When the caller is not a 16-character DNI, verification gets an empty DNI
                    // and senderDni stays null, so the outcome relies on the talkgroup and key
                    // hash only.
                    String callerDniForVerify = (callerDni != null && callerDni.length() == 16) ? callerDni : "";
                    CallSetupVerificationOutcome verificationOutcome =
                            CallSetupKeyVerifier.verify(pubKeyB64, callerPKHash, callerDniForVerify, tgid, talkgroup);
                    Log.d("CALL_SETUP_OUTCOME", String.valueOf(verificationOutcome));
                    String senderDni = (callerDniForVerify.length() == 16) ? callerDniForVerify : null;
                    Log.d("CALL_SETUP_DNI_UUID", String.valueOf(senderDni));

                    String displayLabel = (callerDni != null && callerDni.length() == 16) ? callerDni : srceTGLabel;
                    handleCallSetupOutcome(verificationOutcome, tgid, displayLabel, pubKeyB64, senderDni, id, ack);
                }
            });

            mRealtimeChannel.on("connect", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    /* New Socket.IO session — do not report UDP reachable until probe succeeds. */
                    ((PttSocketServiceApplication) getApplication()).setUdpPathAvailable(false);
                    long now = System.currentTimeMillis();
                    // offlineMs is -1 until a disconnect has been seen. Example: a disconnect at
                    // 1000 ms and a connect at 4500 ms give 3500.
                    long offlineMs = mLastSocketDisconnectWallMs > 0 ? (now - mLastSocketDisconnectWallMs) : -1L;
                    mLastSocketConnectWallMs = now;
                    String sid = mRealtimeChannel.id();
                    Log.d("IO_EVENT_CONNECT", sid);
                    connLogInfo("EVENT_CONNECT socketId=" + (sid != null ? sid : "null") + " endpoint=" + connEndpointSummary()
                            + (offlineMs >= 0 ? (" msSinceLastDisconnect=" + offlineMs) : ""));
                    Log.d("SocketService", "SVRAUTH EVENT_CONNECT socket.id=" + sid + " (will wait for server_challenge)");
                    /* Reset reconnect backoff on a fresh connect. */
                    if (mSocketTransportHost != null) {
                        // Backoff is reset on both connect and disconnect.
                        mSocketTransportHost.backoff().reset();
                    }
                    // Network status is set to 2 on connect, 0 on disconnect and -1 on
                    // connect_error.
                    connSetNetworkStatus(2, "EVENT_CONNECT transport up");
                    // The broadcast reports CONNECTING, not connected, because the server
                    // challenge has not been answered yet.
                    connBroadcastConnectionState("net.jalrimex.android.pttclient.SOCKET_CONNECTING", "EVENT_CONNECT transport up");
                    ensureMyTalkgroupReflectsDni();
                    updateActivityFragment();
                    ensurePttRealtimeSession();
                    mPttRealtimeSession.onEngineConnect();
                }
            });

            mRealtimeChannel.on("disconnect", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    // Squawk and UDP keepalive alarms are cancelled first so neither fires against
                    // a dead socket.
                    cancelSquawkAlarm();
                    cancelUdpKeepaliveAlarm();
                    String reason = (args != null && args.length > 0 && args[0] != null) ? args[0].toString() : "unknown";
                    long nowDc = System.currentTimeMillis();
                    long sessionDurationMs = mLastSocketConnectWallMs > 0 ? (nowDc - mLastSocketConnectWallMs) : -1L;
                    mLastSocketDisconnectWallMs = nowDc;
                    Log.d("IO_EVENT_DISCONNECT", "disconnected reason=" + reason);
                    // verified is captured before onEngineDisconnect runs, so the LEAVE entry
                    // below depends on the session that just ended, not on anything that call
                    // changes.
                    boolean verified = mPttRealtimeSession != null && mPttRealtimeSession.isServerVerified();
                    connLogInfo("EVENT_DISCONNECT reason=" + reason + " endpoint=" + connEndpointSummary()
                            + " mServerVerified=" + verified
                            + (sessionDurationMs >= 0 ? (" sessionDurationMs=" + sessionDurationMs) : ""));
                    Log.d("SocketService", "SVRAUTH EVENT_DISCONNECT reason=" + reason + " mServerVerified=" + verified);
                    if (mPttRealtimeSession != null) {
                        mPttRealtimeSession.onEngineDisconnect();
                    }
                    connSetNetworkStatus(0, "EVENT_DISCONNECT reason=" + reason);
                    updateActivityFragment();
                    if (mSocketTransportHost != null) {
                        mSocketTransportHost.backoff().reset();
                    }
                    connBroadcastConnectionState("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_DISCONNECT reason=" + reason);
                    if (verified) {
                        if (callLogHandler != null && myPreferences != null) {
                            // targetTGID is read with -1 as the default, and a LEAVE entry is
                            // written only for a stored id of 0 or more.
                            int oldTgid = myPreferences.getInt("targetTGID", -1);
                            if (oldTgid >= 0) {
                                callLogHandler.addCallLog(new CallLog(0, 0, oldTgid, System.currentTimeMillis() / 1000, "LEAVE"));
                                broadcastActivityLogUpdated();
                            }
                        }
                    }
                    // Clearing the talkspurt id makes the next UDP transmission start a new
                    // talkspurt instead of continuing one from the dropped connection.
                    mUdpTxTalkspurtUuid = null;
                    ((PttSocketServiceApplication) getApplication()).setUdpPathAvailable(false);
                    if (mUdpVoiceSocket != null) mUdpVoiceSocket.onSocketDisconnected();
                    resetAudioOnSocketDisconnect();
                    playProfileTone("TONE_SOCKET_DISCONNECT", 95, 2000);
                }
            });

            mRealtimeChannel.on("connect_error", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    String detail = formatConnectErrorArgs(args);
                    Log.d("IO_EVENT_CONNECT_ERROR", "connection error: " + detail);
                    connLogW("EVENT_CONNECT_ERROR endpoint=" + connEndpointSummary() + " " + connSocketStateLine() + " detail=" + detail);
                    // TLS failures are recognised only by the substrings SSL, certificate or
                    // Handshake in the first argument's text.
                    if (args != null && args.length > 0 && args[0] != null) {
                        String err = args[0].toString();
                        if (err.contains("SSL") || err.contains("certificate") || err.contains("Handshake"))
                            Log.e("SocketService", "SRVAUTH_TLS_FAIL");
                        if (err.contains("SSL") || err.contains("certificate") || err.contains("Handshake")) {
                            connLogE("TLS/handshake failure (see EVENT_CONNECT_ERROR detail)", null);
                        }
                    }
                    connSetNetworkStatus(-1, "EVENT_CONNECT_ERROR");
                    updateActivityFragment();
                    connBroadcastConnectionState("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_CONNECT_ERROR");
                }
            });

            mRealtimeChannel.on("error", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    connLogW("EVENT_ERROR endpoint=" + connEndpointSummary() + " " + connSocketStateLine() + " detail=" + formatConnectErrorArgs(args));
                }
            });

            /* voice_data: voice frames received over the socket. */
            mRealtimeChannel.on("voice_data", PttSocketMediaListeners.voiceDataV2Tcp(mSocketInboundMarker,
                    new PttSocketMediaListeners.VoiceDataV2Handler() {
                        @Override
                        public void onVoiceDataV2(JSONObject json, String diag) {
                            try {
                                handleVoiceDataV2(json, diag);
                            } catch (Exception e) {
                                Log.e("SocketService", "voice_data dispatch error", e);
                            }
                        }
                    }));

            /* Floor key delivery via socket.io. */
            mRealtimeChannel.on("floor_key_delivery", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    PttEmitAck ack = SocketIoArgs.findAck(args);
                    JSONObject delivery = null;
                    if (args != null && args.length >= 1) {
                        // With no arguments, handleFloorKeyDelivery receives a null delivery and
                        // the ack found in args, if any.
                        delivery = SocketIoArgNormalizer.jsonObjectFromSocketEventArg(args[0]);
                    }
                    handleFloorKeyDelivery(delivery, ack);
                }
            });

            PttDirectoryControlSocketRegistrar.register(mRealtimeChannel, onUpdateTarget, onUpdateTalkgroup, onRoomEvent,
                    onUpdateDirectory, onTargetUnavailable, onPTTInterrupt);

            PttAuthStateSocketRegistrar.register(mRealtimeChannel, onAuthenticated, onUnauthorized, onReady);

            /* UDP session token from server: apply it to the UDP socket and schedule a probe. */
            mRealtimeChannel.on("udp_session_token", PttSocketMediaListeners.udpSessionTokenJson(mSocketInboundMarker,
                    new PttSocketMediaListeners.UdpSessionTokenJsonHandler() {
                        @Override
                        public void onUdpSessionTokenJson(JSONObject args0) {
                            // Tokens are ignored while no UDP socket exists.
                            if (mUdpVoiceSocket == null) return;
                            try {
                                PttSocketPayloads.UdpSessionTokenPayload payload = PttSocketPayloads.parseUdpSessionToken(args0,
                                        tcpPortFromPttServerUrl(pttServer));
                                String host = hostFromPttServerUrl(pttServer);
                                // Without a host parsed from pttServer, the token is not applied
                                // and no probe is scheduled.
                                if (host == null || host.length() == 0) {
                                    Log.w("SocketService", "[UDP] udp_session_token: could not parse host from pttServer");
                                    return;
                                }
                                mUdpVoiceSocket.onSessionTokenReceived(host, payload.udpPort, payload.token, payload.expiresIn, payload.skeKey, payload.routeId);
                                String udpBlock = mUdpVoiceSocket.getUdpTxBlockReason();
                                Log.d("SocketService", "[UDP] session token applied host=" + host + " port=" + payload.udpPort
                                        + " expiresIn=" + payload.expiresIn + " udpReady=" + (udpBlock == null)
                                        + (udpBlock != null ? (" blockReason=" + udpBlock) : ""));
                                boolean udpRx = ((PttSocketServiceApplication) getApplication()).isUdpPathAvailable();
                                // The probe is scheduled with the current path availability, which
                                // is false after any new connection until a probe is acknowledged.
                                scheduleUdpProbe(payload.token, udpRx);
                            } catch (Exception e) {
                                Log.e("SocketService", "[UDP] udp_session_token parse failed", e);
                            }
                        }
                    }));

            /* Server asks client to disable UDP for durationMs; client falls back to TCP for that time. */
            mRealtimeChannel.on("udp_fallback", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    // Only a JSONObject first argument is accepted. Anything else, or a payload
                    // that parses to null, leaves UDP enabled.
                    if (mUdpVoiceSocket == null || args == null || args.length < 1 || !(args[0] instanceof JSONObject)) return;
                    PttSocketPayloads.UdpFallbackPayload payload = PttSocketPayloads.parseUdpFallback((JSONObject) args[0]);
                    if (payload == null) {
                        return;
                    }
                    mUdpVoiceSocket.disableTemporarily(payload.durationMs);
                    ((PttSocketServiceApplication) getApplication()).setUdpPathAvailable(false);
                    Log.w("SocketService", "[UDP] server requested TCP fallback durationMs=" + payload.durationMs);
                    updateActivityFragment();
                }
            });

            mRealtimeChannel.on("register_ok", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    Log.d("SocketService", "IO_EVENT_REGISTER_OK");
                    updateActivityFragment();
                }
            });

            /* group_info: add the pushed talkgroup, or update its label if it already exists. */
            mRealtimeChannel.on("group_info", PttSocketMediaListeners.groupInfo(mSocketInboundMarker,
                    new PttSocketMediaListeners.GroupInfoHandler() {
                        @Override
                        public void onGroupInfo(PttSocketPayloads.GroupInfoPayload info) {
                            try {
                                Talkgroup tg = new Talkgroup(info.id, info.label, System.currentTimeMillis() / 1000L);
                                tg.setTgType(info.tgType);
                                // A negative result from addTalkgroup is treated as "already
                                // present", and only the label is updated then.
                                if (talkgroupHandler.addTalkgroup(tg) < 0) {
                                    talkgroupHandler.updateTalkgroupLabel(info.id, info.label);
                                }
                                updateActivityFragment();
                            } catch (Exception e) {
                                Log.w("SocketService", "group_info handler", e);
                            }
                        }
                    }));

            /* jwt_credential: store the JWT sent by the server. */
            mRealtimeChannel.on("jwt_credential", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    // The JWT is saved only when the first argument is a JSONObject and parses to
                    // a payload.
                    if (args == null || args.length < 1 || !(args[0] instanceof JSONObject)) return;
                    try {
                        PttSocketPayloads.SessionTokenPayload payload = PttSocketPayloads.parseSessionToken((JSONObject) args[0]);
                        if (payload != null) saveJWT(payload.token);
                    } catch (Exception e) {
                        Log.e("SocketService", "jwt_credential save failed", e);
                    }
                }
            });

            mRealtimeChannel.on("text_data", onTextData);

            /* Group keys: key_share_delivery offers are processed off the socket listener thread. */
            keyShareManager = new KeyShareManager(mRealtimeChannel, socketApp, talkgroupHandler, socketApp.getGroupKeyInventory());
            mRealtimeChannel.on("key_share_delivery", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    if (keyShareManager == null) return;
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() {
                            try {
                                JSONObject delivery = null;
                                // The first argument is used directly when it is a JSONObject.
                                // Otherwise its text is parsed, and a parse failure is caught and
                                // logged below.
                                if (args != null && args.length >= 1 && args[0] instanceof JSONObject) delivery = (JSONObject) args[0];
                                else if (args != null && args.length >= 1) delivery = new JSONObject(args[0].toString());
                                if (delivery != null) keyShareManager.processOffer(delivery, new KeyShareManager.KeyShareCallback() {
                                    @Override public void onAccepted(String sourceAlias, String keyScope) {
                                        onKeyDeliveryReceived(sourceAlias, keyScope, resolveActiveSystemId());
                                    }
                                    @Override public void onRejected(String sourceAlias, String reason) {
                                        android.util.Log.d("SocketService", "key_share_delivery rejected senderDni=" + sourceAlias + " reason=" + reason);
                                    }
                                });
                            } catch (Exception e) { android.util.Log.w("SocketService", "key_share_delivery", e); }
                        }
                    });
                }
            });
            /* key_inbox_batch: a JSON array of inbox entries, processed off the socket listener thread. */
            mRealtimeChannel.on("key_inbox_batch", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    if (keyShareManager == null) return;
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() {
                            try {
                                // Non-array arguments are parsed from their text as a JSON array,
                                // and failures are logged.
                                if (args != null && args.length >= 1 && args[0] instanceof JSONArray) {
                                    keyShareManager.processInboxBatch((JSONArray) args[0]);
                                } else if (args != null && args.length >= 1) {
                                    keyShareManager.processInboxBatch(new JSONArray(args[0].toString()));
                                }
                            } catch (Exception e) { Log.e("SocketService", "key_inbox_batch", e); }
                        }
                    });
                }
            });


            /* Inbound 1:1 DM, handled off the socket listener thread. */
            mRealtimeChannel.on("dm", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() { handleInboundDm(args); }
                    });
                }
            });
            /* DM receipts, handled off the socket listener thread. */
            mRealtimeChannel.on("dm_ack", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() { handleInboundDmAck(args); }
                    });
                }
            });
            mRealtimeChannel.on("ptt_peer_alert", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() {
                            try {
                                String from = "";
                                // A missing msgid or ts falls back to a random UUID and the
                                // current time in seconds. An alert with no sender is dropped.
                                String msgId = UUID.randomUUID().toString();
                                long ts = System.currentTimeMillis() / 1000;
                                if (args != null && args.length >= 1 && args[0] != null) {
                                    JSONObject o = args[0] instanceof JSONObject
                                            ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                                    from = o.optString("from", o.optString("srcDni", ""));
                                    msgId = o.optString("msgid", msgId);
                                    ts = o.optLong("ts", ts);
                                }
                                if (!from.isEmpty()) handleInboundAlert(from, msgId, ts, resolveActiveSystemId());
                            } catch (Exception e) {
                                Log.w("SocketService", "ptt_peer_alert legacy handler", e);
                            }
                        }
                    });
                }
            });

            ((PttSocketServiceApplication) getApplication()).setSocketServiceState(true);
            // The first key-expiry check runs 20 s after startup.
            mKeyExpiryHandler.postDelayed(mKeyExpiryRunnable, 20_000L);
            setupAudioFocusAndMediaControls();
            startReconnectLoop();
        } else if (action.equals("net.jalrimex.android.pttclient.action.change_talkgroup")) {
            // These actions are only logged and change no state.
            Log.i("SocketService", "Clicked CHANGETG_ACTION");

        } else if (action.equals("net.jalrimex.android.pttclient.action.play")) {
            Log.i("SocketService", "Clicked Play");

        } else if (action.equals("net.jalrimex.android.pttclient.action.next")) {
            Log.i("SocketService", "Clicked Next");

        } else if (action.equals("net.jalrimex.android.pttclient.action.stopforeground")) {
            Log.i("SocketService", "Received Stop Foreground Intent");
            connLogInfo("service stop: user STOPFOREGROUND endpoint=" + connEndpointSummary() + " " + connSocketStateLine());
            mMsgReminderHandler.removeCallbacks(mAlertReminderRunnable);
            mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
            // Stopping waits for outstanding emit acknowledgements, but at most 10 s, after which
            // performStop runs anyway. Reminder callbacks are removed in both cases.
            if (mPendingEmitAcks.get() > 0) {
                mStopRequested = true;
                mStopTimeoutHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        Log.w("SocketService", "service stop: ack timeout, forcing stop with " + mPendingEmitAcks.get() + " pending acks");
                        performStop();
                    }
                }, 10_000L);
                Log.i("SocketService", "service stop: deferred — waiting for " + mPendingEmitAcks.get() + " pending ack(s)");
            } else {
                performStop();
            }
        }
        // Every handled action, including stopforeground, returns START_STICKY.
        return Service.START_STICKY;
    }


}
