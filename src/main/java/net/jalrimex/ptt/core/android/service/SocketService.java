package net.jalrimex.ptt.core.android.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import io.socket.client.Socket;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.AEADBadTagException;
import javax.crypto.spec.SecretKeySpec;
import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.audio.PttTonePlayer;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.AESEncryption;
import net.jalrimex.ptt.core.android.crypto.BundledPemTrustStore;
import net.jalrimex.ptt.core.android.crypto.MessageCrypto;
import net.jalrimex.ptt.core.android.crypto.PttAndroidRsaCrypto;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.KeyShareManager;
import net.jalrimex.ptt.core.android.realtime.PttAndroidSocketTransportHost;
import net.jalrimex.ptt.core.android.realtime.PttAuthStateSocketRegistrar;
import net.jalrimex.ptt.core.android.realtime.PttDirectoryControlSocketRegistrar;
import net.jalrimex.ptt.core.android.realtime.PttFloorRequestListener;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSession;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSessionAndroidFactory;
import net.jalrimex.ptt.core.android.realtime.PttSocketReconnectDelegate;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.android.storage.ProfileManager;
import net.jalrimex.ptt.core.android.storage.TextMessageHandler;
import net.jalrimex.ptt.core.android.udp.AndroidUdpVoiceSessionCoordinator;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.android.voice.PttVoiceRxDecryptRouter;
import net.jalrimex.ptt.core.android.voice.VoiceRxDecryptSideEffects;
import net.jalrimex.ptt.core.connection.PttReconnectPolicy;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.floor.FloorKeyDeliveryReplayWindow;
import net.jalrimex.ptt.core.floor.FloorKeySocketCoordinator;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.messaging.DirectMessage;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.messaging.TextMessage;
import net.jalrimex.ptt.core.protocol.CallSetupJwtClaims;
import net.jalrimex.ptt.core.protocol.CallSetupKeyVerifier;
import net.jalrimex.ptt.core.protocol.CallSetupVerificationOutcome;
import net.jalrimex.ptt.core.protocol.FloorRequestV2;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;
import net.jalrimex.ptt.core.protocol.PttSocketPayloads;
import net.jalrimex.ptt.core.protocol.Rs256X5cJwtVerifier;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import net.jalrimex.ptt.core.realtime.PttSocketMediaListeners;
import net.jalrimex.ptt.core.session.PttRealtimeSessionCallbacks;
import net.jalrimex.ptt.core.session.PttRealtimeSessionLogger;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;
import net.jalrimex.ptt.core.socketio.SocketIoArgNormalizer;
import net.jalrimex.ptt.core.socketio.SocketIoArgs;
import net.jalrimex.ptt.core.socketio.SocketIoChannels;
import net.jalrimex.ptt.core.udp.UdpVoiceFrame;
import net.jalrimex.ptt.core.udp.UdpVoiceSessionDefaults;
import net.jalrimex.ptt.core.udp.UdpVoiceSessionPolicy;
import net.jalrimex.ptt.core.udp.VoiceUdpSendPlanner;
import net.jalrimex.ptt.core.util.DataEncoder;
import net.jalrimex.ptt.core.voice.PrivateVoiceRxKeyStore;
import net.jalrimex.ptt.core.voice.VoicePendingPrivateFrame;
import net.jalrimex.ptt.core.voice.VoiceRxDecryptCiphertextResult;
import net.jalrimex.ptt.core.voice.VoiceRxDecryptRouter;
import okhttp3.HttpUrl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {

	private static final String LOG_TAG = "SocketService";

	/** Log tag for the UDP voice receive path. */
	private static final String V2_RX_TAG = "v2-rx";

	/** Preference key for the persisted JWT. */
	private static final String PREF_JWT = "ptt_jwt";
	/** Wall-clock time of the last socket connect. */
	private volatile long mLastSocketConnectWallMs;
	/** Wall-clock time of the last socket disconnect. */
	private volatile long mLastSocketDisconnectWallMs;
	/** Minimum interval between RX-busy UI broadcasts. */
	private static final long RX_BUSY_UI_BROADCAST_MIN_MS = 400L;
	/**
	 * Time of the last RX-busy UI refresh sent by signalGroupBroadcastEncryptedNoKeyBusy; with the
	 * 400 ms minimum, a refresh at 1000 ms blocks further refreshes until 1400 ms, so a stream of
	 * undecryptable frames does not flood the UI with broadcasts.
	 */
	private volatile long lastRxBusyUiBroadcastMs = 0L;

	/**
	 * Wall-clock time of the last accepted RX frame. RXTask keeps a transmission open while it is
	 * younger than lastRXMessageThreshold, and the priority arbitration in
	 * applyRxUiStateFromVoiceV2Frame and decryptAndEnqueueOneFrame uses the same window to decide
	 * whether a new route competes with the current one.
	 */
	private long lastRXMessage = 0L;
	/**
	 * Two seconds of silence ends a received transmission and also ends the arbitration window: a
	 * frame arriving 1.5 s after the last one competes with the active route, while one arriving
	 * 2.5 s later simply takes over.
	 */
	private long lastRXMessageThreshold = 2000L;
	/**
	 * PCM format used for both playback tracks; createPttPlaybackAudioTrack and getMinBufferSize
	 * read these two fields, so they must agree with the PCM that the Opus decoder hands to the
	 * playback thread.
	 */
	private int encodeType = AudioFormat.ENCODING_PCM_16BIT;
	private int sampleRate = 8000;

	private DataEncoder dataEncoder = new DataEncoder();
	private final IBinder binder = new LocalBinder();
	/**
	 * Set true once the STARTFOREGROUND_ACTION branch begins building the session; isRunning
	 * reports it to callers.
	 */
	private boolean initialized = false;
	/**
	 * Created in the STARTFOREGROUND_ACTION branch and released in onDestroy; it is null when the
	 * native Opus library fails to load, and the enqueue paths check both null and isReleased
	 * before decoding, so frames are then dropped rather than played.
	 */
	private OpusDecoder opusDecoder;


	Camera camera;
	PowerManager powerManager;
	Vibrator vibrator;
	/**
	 * Created in onCreate, unlike the other handlers below, which are created in the
	 * STARTFOREGROUND_ACTION branch of onStartCommand.
	 */
	private NotificationHandler notificationHandler;
	private TextMessageHandler textMessageHandler;                //For sending/receiving text messages
	private CallLogHandler callLogHandler;						  //For individual Call Logging
	private TalkgroupHandler talkgroupHandler;
	private MessageDatabaseHandler mMessageDatabaseHandler;
	/**
	 * Server endpoint string read from the application at start; it feeds the log summaries, the
	 * WebView auth cookie and the host and port used for the UDP voice socket.
	 */
	private String pttServer;
	private String androidId;
	private String websocketAPIKey;
	private AudioManager audioManager;
	private DeviceProfile deviceProfile;
	private KeyShareManager keyShareManager;
	private ToneGenerator musicToneGenerator;

	private int directoryStaleness = 300;


	// AudioTrack Components
	AudioTrack audioTrack0 = null;
	/**
	 * Two tracks share one format; the playback thread routes frames whose encoding is 1 to
	 * audioTrack1 and the rest to audioTrack0.
	 */
	AudioTrack audioTrack1 = null;

	/** Per-sender private voice RX keys. */
	private final PrivateVoiceRxKeyStore mPrivateVoiceRxKeyStore = new PrivateVoiceRxKeyStore();

	/** Group RX keys by peer. */
	private final ConcurrentHashMap<String, SecretKeySpec> groupRxKeyByPeer = new ConcurrentHashMap<>();


	/** Peer public keys by sender. */
	private final java.util.concurrent.ConcurrentHashMap<String, java.security.PublicKey> pubKeyCache = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Priority of the route currently being played; lower wins. 1 is voice addressed to this DNI,
	 * 2 is the selected target group or peer, 3 is a scanned group, and 999 means nothing is
	 * active, which RXTask restores when a transmission ends.
	 */
	private int activeRXPriority = 999;
	/**
	 * Hash id of the active route from routeHashId; reset to -1 by RXTask together with
	 * activeRXPriority.
	 */
	private int activeRXTGID = -1;

	/**
	 * Route key of the active transmission; at equal priority inside the arbitration window,
	 * frames on a different route key are dropped.
	 */
	private String activeVoiceRouteKey = "";

	/**
	 * Both handlers post to the main looper, so the reminder runnables, the beeps they schedule
	 * and the key expiry trigger run on the main thread; the expiry check itself is moved to the
	 * executor.
	 */
	private final Handler mKeyExpiryHandler = new Handler(Looper.getMainLooper());
	private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());
	/**
	 * Count of alert reminders already played; handleInboundAlert resets it to zero so a new alert
	 * restarts the back-off at one minute.
	 */
	private int mAlertReminderStep = 0;

	/** Repeats the alert beeps while unread alerts remain. */
	private final Runnable mAlertReminderRunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself only while unread alerts remain; once the count reaches
			// zero it simply does not reschedule, which ends the reminder chain without an
			// explicit cancel.
			if (textMessageHandler != null && textMessageHandler.getUnreadAlertCount() > 0) {
				playAlertBeeps(true);
				// Back off: 1 min for the first three reminders, then 5 min up to the fifteenth, then 15 min.
				long delayMs = mAlertReminderStep < 3 ? 60000L
						: mAlertReminderStep < 15 ? 300000L : 900000L;
				// The first reminder comes 60 s after the alert (posted by handleInboundAlert);
				// steps 0 to 2 then wait one minute each, steps 3 to 14 five minutes, and from
				// step 15 onward fifteen minutes.
				mAlertReminderStep++;
				mMsgReminderHandler.postDelayed(this, delayMs);
			}
		}
	};

	/**
	 * One-shot DM reminder: it does not repost itself. Each inbound DM, email or plaintext handler
	 * removes it and posts it again five minutes ahead, so it fires five minutes after the most
	 * recent message if that message is still unread.
	 */
	private final Runnable mDmReminderRunnable = new Runnable() {
		@Override
		public void run() {
			if (textMessageHandler != null && textMessageHandler.getUnreadNonAlertCount() > 0) {
				playDmBeeps(true);
			}
		}
	};

	/**
	 * Single worker thread, so key share offers, inbox batches, inbound DMs, outgoing sends, their
	 * ack handling and the key expiry check run one at a time in submission order, off the socket
	 * and main threads. onDestroy shuts it down and scheduleGroupKeyWork then drops new work.
	 */
	private final ExecutorService mGroupKeyExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ptt-group-key-work");
			// Priority 4 is one below Thread.NORM_PRIORITY, keeping this background work beneath
			// normal threads such as playback.
			thread.setPriority(4);
			return thread;
		}
	});

	/**
	 * Volatile loop flag read by the playback thread; onDestroy clears it and also interrupts the
	 * thread, which may be blocked in poll.
	 */
	private volatile boolean playbackThreadRunning = false;
	private Thread playbackThread;
	/**
	 * Bounded queue between the decode paths and the playback thread; writers drop the oldest
	 * frame when it is full, and a priority switch clears it so the old route's audio stops at
	 * once.
	 */
	private LinkedBlockingQueue<PlaybackFrame> playbackQueue;
	/**
	 * Six frames of backlog; when the seventh arrives, the enqueue code polls the oldest out and
	 * offers again, trading a small gap for bounded latency.
	 */
	private static final int PLAYBACK_QUEUE_CAPACITY = 6;
	private static final int SERVER_CHALLENGE_TIMEOUT_MS = 5000;
	/**
	 * Passed to PttVoiceRxDecryptRouter as the limit on encrypted frames it holds while a sender's
	 * key is still missing.
	 */
	private static final int PENDING_ENCRYPTED_FRAMES_CAP = 30;

	/** Max length for connect/auth errors logged or shown to UI. */
	private static final int CONN_ERR_ARG_MAX_LEN = 2000;
	public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "net.jalrimex.android.pttclient";
	public static final String NOTIFICATION_CHANNEL_ID_INFO = "net.jalrimex.android.pttclient.info";

	/**
	 * The three wake locks are created non-reference-counted in onCreate, so a single release
	 * drops them whatever number of acquires came before.
	 */
	private PowerManager.WakeLock mSquawkWakeLock;
	private PowerManager.WakeLock mReconnectWakeLock;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private WakeLockManager mAudioWakeLockManager;
	/**
	 * Typed as Object because SocketAudioFocusOreo creates and consumes it on API 26 and later;
	 * abandonAudioFocusInternal clears it after abandoning.
	 */
	private Object mAudioFocusRequest;
	/**
	 * Handle from SocketMediaSessionBridge, created in setupAudioFocusAndMediaControls and
	 * released in teardownAudioAndMedia.
	 */
	private Object mMediaSession;
	private ComponentName mMediaButtonReceiverComponent;
	private PowerManager.WakeLock mUdpRxBridgeWakeLock;


	/**
	 * Talkspurt UUID of the current outgoing transmission, captured from a seq-0 frame in
	 * sendVoiceOrUdp or set by setUdpTxTalkspurtUuidForFloor; later frames reuse it for UDP
	 * packets. onTxEnd and the disconnect listener clear it.
	 */
	private String mUdpTxTalkspurtUuid;
	private PttRealtimeSession mPttRealtimeSession;
	private PttRealtimeChannel mRealtimeChannel;
	private PttAndroidSocketTransportHost mSocketTransportHost;
	/**
	 * Set when a user stop arrives while emit acks are pending; decrementPendingAcks then
	 * completes the stop as soon as the count reaches zero.
	 */
	private volatile boolean mStopRequested = false;
	/** Ensures the stop sequence runs only once per service lifetime. */
	private final java.util.concurrent.atomic.AtomicBoolean mStopped = new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * Number of emitWithAck calls (DM, email, alert) still waiting for a reply. Incremented before
	 * each emit and decremented in the ack handler's finally block, or at once if emitting throws,
	 * so a stop request can wait for it to reach zero.
	 */
	private final java.util.concurrent.atomic.AtomicInteger mPendingEmitAcks =
			new java.util.concurrent.atomic.AtomicInteger(0);

	/**
	 * Carries the ten-second forced-stop timeout; decrementPendingAcks removes all its callbacks
	 * when the last ack arrives first.
	 */
	private final android.os.Handler mStopTimeoutHandler =
			new android.os.Handler(android.os.Looper.getMainLooper());

	/** Runs the key expiry check off the main thread and re-arms itself every six hours. */
	private final Runnable mKeyExpiryRunnable = new Runnable() {
		@Override
		public void run() {
			scheduleGroupKeyWork(new Runnable() {
				@Override
				public void run() {
					try {
						checkKeyExpiryNotifications();
					} catch (Exception e) {
						Log.w(LOG_TAG, "key expiry check", e);
					} finally {
						// Re-armed in finally so a failing check does not end the cycle; 21600000
						// ms is six hours. The first run is posted 20 s after the session starts.
						mKeyExpiryHandler.postDelayed(mKeyExpiryRunnable, 21600000L);
					}
				}
			});
		}
	};

	/**
	 * Three seconds; besides bounding the floor request wait, this constant is the delay of the
	 * fallback affiliation after authentication.
	 */
	private static final int FLOOR_REQUEST_TIMEOUT_MS = 3000;

	private UdpVoiceSocket mUdpVoiceSocket;

	/** Set after authentication; cleared by whichever of the ready event or the 3 s fallback affiliates first. */
	private final AtomicBoolean mReadyAffiliateNeeded = new AtomicBoolean(false);
	/**
	 * Talkgroup to affiliate once authenticated; written before mReadyAffiliateNeeded is set so
	 * the ready listener reads the matching value.
	 */
	private volatile int mReadyAffiliateTGID = 0;
	/**
	 * Monotonic counter handed to the transport host through nextManualAttemptNumber to number
	 * connect attempts.
	 */
	private final AtomicLong mConnManualAttemptSeq = new AtomicLong(0L);
	/**
	 * Reference count of audio events (transmit and receive), guarded by mAudioEventLock; focus is
	 * requested on 0 to 1 and abandoned on 1 to 0.
	 */
	private int mAudioEventRefCount = 0;
	private final Object mAudioEventLock = new Object();

	/**
	 * Default shared preferences, assigned in the STARTFOREGROUND_ACTION branch; several listeners
	 * check it for null because socket events could in principle arrive before that assignment.
	 */
	private SharedPreferences myPreferences;


	/**
	 * Simple local service for binding to UI
	 */
	public class LocalBinder extends Binder {
		/**
		 * To access service methods from outside it must be provided from here
		 * @return service instance
		 */
		public SocketService getService() {
			// Return this instance so clients can call public methods
			return SocketService.this;
		}
	}

	/**
	 * One decoded PCM chunk plus its encoding tag; the encoding only chooses which of the two
	 * AudioTracks plays it.
	 */
	private static class PlaybackFrame {
		final byte[] pcm;
		final int encoding;

		PlaybackFrame(byte[] pcm, int encoding) {
			this.pcm = pcm;
			this.encoding = encoding;
		}
	}


	/**
	 * Registered in onCreate (not exported on API 33 and later) for scan list changes, app config
	 * changes and alert requests coming from the app's own UI.
	 */
	private BroadcastReceiver genericIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(LOG_TAG, "genericIntentReceiver-getAction:" + action);

			if (PttRealtimeConstants.ACTION.UPDATE_SCAN_LIST.equals(action)) {
				// Joins the scan list (now holding the talkgroup) or leaves the talkgroup, only while scanning is enabled.
				boolean isScanEnabled = ((PttSocketServiceApplication) getApplication()).isScanEnabled();

				if (isScanEnabled) {
					// -1 stands for a missing extra, and the check below then ignores the intent.
					final int targetTGID = intent.getIntExtra("targetTGID", -1);

					// true = affiliate, false = deaffiliate
					final boolean isScan = intent.getBooleanExtra("isScan", false);

					// Note the asymmetry: joining re-sends the whole scan list through
					// affiliateScanList, while leaving removes just the one talkgroup.
					if (targetTGID != -1) {
						if (isScan) {
							affiliateScanList();
						} else deaffiliateTG(targetTGID);
					}
				}

			} else if (PttRealtimeConstants.ACTION.UPDATE_APP_CONFIG.equals(action)) {
					// Without the scanEnabled extra the config intent changes nothing here.
					if (intent.hasExtra("scanEnabled")) {
						// true = affiliate with the whole scan list, false = deaffiliate from it
						final boolean isScanEnabled = intent.getBooleanExtra("scanEnabled", false);

						if (isScanEnabled) affiliateScanList();
						else deaffiliateScanList();
					}

			} else if ("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT".equals(action)) {
				// Send an alert to the peer identified by the supplied DNI.
				final String peerDni = intent.getStringExtra("peerDni");
				// Only the length is checked here; sendAlert then queues the actual send on the
				// executor.
				if (peerDni != null && peerDni.length() == 16) {
					sendAlert(peerDni);
				}

			}
		}
	};

	/**
	 * Fired when the server reports the session ready. mReadyAffiliateTGID of 0 means no saved
	 * target, so nothing is affiliated.
	 */
	private PttSocketListener onReady = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			int targetTgid = mReadyAffiliateTGID;
			// compareAndSet lets exactly one of this listener and the three-second fallback
			// perform the affiliation; whichever runs second finds the flag already false.
			if (targetTgid != 0 && mReadyAffiliateNeeded.compareAndSet(true, false)) {
				connLog("ready event: affiliating tgid=" + targetTgid);
				affiliateTG(targetTgid);
				affiliateScanList();
			}
		}
	};
	/**
	 * Handles the server's authentication verdict: a rejection sets status 0 and disconnects so
	 * the reconnect loop starts over; acceptance sets status 1, logs a JOIN entry, refreshes
	 * groups, arms affiliation, schedules keepalive alarms and probes UDP.
	 */
	private PttSocketListener onAuthenticated = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			boolean authSuccess = true;
			// With no payload the event counts as success; with a payload PttSocketPayloads
			// decides, which covers both the JSON object and the legacy boolean form logged below.
			if (args != null && args.length > 0) {
				authSuccess = PttSocketPayloads.authenticatedEventOk(args[0]);
			}
			Log.d("IO_EVENT_AUTHENTICATED", String.valueOf(authSuccess));

			// Disconnecting the channel rather than just flagging the status hands control back to
			// the reconnect loop, which will try a fresh connection.
			if (!authSuccess) {
				connLogW("EVENT_AUTHENTICATED rejected endpoint=" + connEndpointSummary()
						+ " " + connSocketStateLine());
				connSetNetworkStatus(0, "EVENT_AUTHENTICATED rejected");
				connBroadcastConnectionState(PttRealtimeConstants.ACTION_SOCKET_DISCONNECTED, "EVENT_AUTHENTICATED rejected");
				updateActivityFragment();
				if (mRealtimeChannel != null) mRealtimeChannel.disconnect();
			} else {
				String serverSessionIdLogPart = "";
				// A JSONObject payload carries extra session detail for the log; anything else is
				// logged as the legacy boolean form.
				if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
					serverSessionIdLogPart = PttSocketPayloads.authenticatedEventMyTgIdLogPart((JSONObject) args[0]);
					connLogInfo("EVENT_AUTHENTICATED ok endpoint=" + connEndpointSummary()
							+ " " + serverSessionIdLogPart + " " + connSocketStateLine());
				} else {
					connLogInfo("EVENT_AUTHENTICATED ok endpoint=" + connEndpointSummary()
							+ " legacyBoolean=" + authSuccess + " " + connSocketStateLine());
				}
				connSetNetworkStatus(1, "EVENT_AUTHENTICATED accepted");
				connBroadcastConnectionState(PttRealtimeConstants.ACTION_SOCKET_CONNECTED, "EVENT_AUTHENTICATED accepted");

				// Write Call Log entry for log UI
				if (callLogHandler != null && myPreferences != null) {
					// A stored targetTGID below zero (the -1 default) means no target, so no JOIN
					// entry is written.
					int tgid = myPreferences.getInt("targetTGID", -1);
					if (tgid >= 0) {
						callLogHandler.addCallLog(new net.jalrimex.ptt.core.messaging.CallLog(
								0, 0, tgid,
								System.currentTimeMillis() / 1000L, "JOIN"));
						broadcastActivityLogUpdated();
					}
				}

				// Re-applies this device's DNI as its own talkgroup after each authentication; see
				// updateMyTalkgroup for the affiliation side effects this can have.
				ensureMyTalkgroupReflectsDni();

				updateActivityFragment();

				showToast("AUTHENTICATED");

				// Runs on its own thread because joinServerGroupsForKnownTalkgroups reads the
				// talkgroup store and emits one group_join per entry, which should not block the
				// socket listener.
				new Thread(new Runnable() {
					@Override
					public void run() {
						joinServerGroupsForKnownTalkgroups();
					}
				}, "ptt-join-server-groups").start();

				// The ready event normally affiliates; if it does not arrive, affiliate after three seconds.
				int targetTgid = myPreferences != null ? myPreferences.getInt("targetTGID", 0) : 0;
				// Here 0 (the default) means no target; the JOIN block above uses -1 as its
				// default, so a stored 0 writes a JOIN entry but skips affiliation.
				if (targetTgid != 0) {
					mReadyAffiliateTGID = targetTgid;
					mReadyAffiliateNeeded.set(true);
					final int lastTargetTGID = targetTgid;
					// Fallback in case the ready event never arrives; after three seconds it
					// affiliates unless onReady already cleared the flag.
					new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mReadyAffiliateNeeded.compareAndSet(true, false)) {
								connLog("ready fallback (3s) — affiliating tgid=" + lastTargetTGID);
								affiliateTG(lastTargetTGID);
								affiliateScanList();
							}
						}
					}, FLOOR_REQUEST_TIMEOUT_MS);
				}

				// Both alarms are cancelled by the disconnect listener, so they run just while a
				// session is authenticated.
				scheduleSquawkAlarm();
				scheduleUdpKeepaliveAlarm();

				// Probe the UDP path when a valid UST exists and the path is not yet known to work.
				PttSocketServiceApplication app = ((PttSocketServiceApplication) getApplication());
				// A probe is sent when a UDP session token is still valid and the path is not yet
				// marked available; a fresh connect clears that mark, so after reconnecting the
				// probe normally runs.
				if (mUdpVoiceSocket != null) {
					String ust = mUdpVoiceSocket.getCurrentUstIfValid();
					if (ust != null && !app.isUdpPathAvailable()) {
						scheduleUdpProbe(ust, false);
					}
				}

				// Purely diagnostic: the exemption state is logged, and nothing else changes when
				// it is missing.
				boolean batteryExempted = app.isBatteryOptimizationExempted();
				Log.i(LOG_TAG, "[SESSION] battery optimization exempted=" + batteryExempted);
				if (!batteryExempted) {
					Log.w(LOG_TAG, "[SESSION] WARNING: UDP keepalive may be suppressed during deep sleep. "
							+ "Incoming UDP calls may not ring through after ~30–120 s screen-off "
							+ "without battery optimization exemption.");
				}
			}
		}
	};

	/**
	 * Legacy text_data event: accepts a sender whose digits form a valid 16-digit DNI, treats an
	 * empty body as an alert and anything else as plaintext. Missing msgid and ts get a random
	 * UUID and the current time.
	 */
	private PttSocketListener onTextData = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			try {
				JSONObject message = (JSONObject) args[0];
				Log.d(LOG_TAG, "IO_EVENT_TEXT_DATA (legacy): " + message.toString());
				String rawFrom = message.optString("from", "");
				// Non-digits are stripped first, so a sender written as four groups of four digits
				// separated by dashes becomes the plain 16-digit DNI before validation.
				String senderDni = rawFrom.replaceAll("[^0-9]", "");
				if (senderDni.length() != 16 || !DniCalculator.isValid(senderDni)) {
					Log.w(LOG_TAG, "onTextData: invalid/missing from DNI, discarding");
					return;
				}
				// The random fallback msgid differs on every redelivery, so duplicate detection
				// downstream only works when the sender supplies msgid.
				String messageId = message.optString("msgid", java.util.UUID.randomUUID().toString());
				long timestamp = message.optLong("ts", System.currentTimeMillis() / 1000L);
				String body = message.optString("message", "");
				String systemId = resolveActiveSystemId();
				// An empty body is an alert
				if (body.length() == 0) {
					handleInboundAlert(senderDni, messageId, timestamp, systemId);
				} else {
					handleInboundPlaintext(senderDni, messageId, timestamp, body, systemId);
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "onTextData legacy handler error", ex);
			}
			updateActivityFragment();
		}
	};
	/**
	 * Sets status 0 and tells the UI the socket is disconnected; unlike a rejected
	 * EVENT_AUTHENTICATED, this listener does not call disconnect on the channel itself.
	 */
	private PttSocketListener onUnauthorized = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			String authErr = formatConnectErrorArgs(args);
			Log.d("IO_EVENT_UNAUTHORIZED", authErr);
			connLogW("EVENT_UNAUTHORIZED endpoint=" + connEndpointSummary() + " "
					+ connSocketStateLine() + " payload=" + authErr);
			// The payload is already truncated per argument by formatConnectErrorArgs, so a large
			// server error does not produce an oversized log line.
			connSetNetworkStatus(0, "EVENT_UNAUTHORIZED");
			connBroadcastConnectionState(PttRealtimeConstants.ACTION_SOCKET_DISCONNECTED, "EVENT_UNAUTHORIZED");

			updateActivityFragment();
		}
	};

	/**
	 * Keeps the application's wired-headset-with-mic flag in step with ACTION_HEADSET_PLUG
	 * broadcasts.
	 */
	private final android.content.BroadcastReceiver mHeadsetPlugReceiver = new android.content.BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, final Intent intent) {
			if (!android.media.AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
			int state = intent.getIntExtra("state", -1);
			int microphone = intent.getIntExtra("microphone", 0);
			// state 1 means plugged and microphone 1 means it has a mic; headphones without a mic
			// or an unplug both report false.
			boolean wiredWithMic = state == 1 && microphone == 1;
			((PttSocketServiceApplication) getApplication()).setWiredHeadsetWithMicConnected(wiredWithMic);
			Log.d(LOG_TAG, "HEADSET_PLUG state=" + state + " mic=" + microphone);
		}
	};

	/**
	 * Adapter handed to the realtime session and the media listener helpers so their events
	 * refresh the same inbound-activity time that the reconnect loop uses to detect a stale
	 * session.
	 */
	private final PttSocketInboundMarker mSocketInboundMarker = new PttSocketInboundMarker() {
		@Override
		public void markInboundActivity() {
			markSocketInboundActivity();
		}
	};

    /** Replay window for floor key deliveries (five minutes). */
    private final net.jalrimex.ptt.core.floor.FloorKeyDeliveryReplayWindow mFloorKeyReplay =
            new net.jalrimex.ptt.core.floor.FloorKeyDeliveryReplayWindow(300000L);

	/**
	 * Decrypt router for encrypted voice with no cached group key. It holds frames per sender (up
	 * to PENDING_ENCRYPTED_FRAMES_CAP) while a private key is missing and calls back into this
	 * service to signal busy, decrypt a frame, start RXTask or derive a key.
	 */
	private final VoiceRxDecryptRouter mVoiceRxDecryptRouter = new PttVoiceRxDecryptRouter(
			mPrivateVoiceRxKeyStore,
			PENDING_ENCRYPTED_FRAMES_CAP,
			new VoiceRxDecryptSideEffects() {
				@Override
				public boolean isGroupOrBroadcastVoice(String tgType) {
					return SocketService.isGroupOrBroadcastVoice(tgType);
				}
				@Override
				public void signalGroupBroadcastEncryptedNoKeyBusy() {
					PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
					SocketService.this.signalGroupBroadcastEncryptedNoKeyBusy(app);
				}

				@Override
				public void decryptAndEnqueueOneGcmFrame(JSONObject data, SecretKeySpec key) {
					decryptAndEnqueueOneFrame(data, key, false);
				}

				@Override
				public void ensureRxPlaybackStarted() {
					// Starts RXTask only if no transmission is already being tracked, so the
					// router cannot stack duplicate RX loops.
					if (!((PttSocketServiceApplication) getApplication()).getRxStatus()) {
						new RXTask().execute();
					}
				}

				@Override
				public void scheduleV2KeyDerivation(String voicePeerKey) {
					// Key derivation runs on a fresh thread named after the peer; deriveAndFlush
					// then decrypts that peer's held frames in arrival order.
					new Thread(() -> deriveAndFlush(voicePeerKey), "v2-derive-" + voicePeerKey).start();
				}
			},
			"SocketService",
			V2_RX_TAG);


	/**
	 * Screen-on triggers a UDP binding refresh; see onScreenOn for the conditions that defer it.
	 */
	private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent != null ? intent.getAction() : null;
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				onScreenOn();
			}
		}
	};

    /**
     * Called before connecting in the STARTFOREGROUND_ACTION branch so voice keys, cached peer
     * keys and floor replay entries from a previous server or community are not reused in the new
     * session.
     */
    private void clearSessionCaches() {
        mPrivateVoiceRxKeyStore.clear();
        groupRxKeyByPeer.clear();
        pubKeyCache.clear();
        mFloorKeyReplay.clear();
    }

    /**
     * Creates the transport host once; both registerNetworkCallback (from onCreate) and
     * startReconnectLoop go through here, so they share one host. onCreate builds
     * mReconnectWakeLock before calling registerNetworkCallback, so the host receives that lock.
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
                                // The loop keeps running while the application's service-state
                                // flag is true; it is set at the end of the start branch and
                                // cleared by performStop and onDestroy.
                                return ((PttSocketServiceApplication) getApplication()).getSocketServiceState();
                            }

                            @Override
                            public PttRealtimeChannel getRealtimeChannel() {
                                return mRealtimeChannel;
                            }

                            // Called on each loop tick while the channel is connected. Both
                            // branches sleep 500 ms and return true, so a connected loop polls
                            // about twice a second; the stale branch disconnects first so the next
                            // ticks reconnect.
                            @Override
                            public boolean handleConnectedChannel(PttRealtimeChannel channel)
                                    throws InterruptedException {
                                // If authenticated (status 1) but no inbound traffic for 5 minutes,
                                // force a disconnect so the loop can start fresh.
                                PttSocketServiceApplication ppApp =
                                        (PttSocketServiceApplication) getApplication();
                                // Status 1 is authenticated; a session that is authenticated yet
                                // has had no inbound event for SOCKET_STALE_MS is treated as dead
                                // even though the transport still reports connected.
                                if (ppApp != null
                                        && ppApp.getNetworkStatus() == 1
                                        && ppApp.isSocketSessionStaleWhileConnected(PttRealtimeConstants.SOCKET_STALE_MS)) {
                                    connLogW(
                                            "reconnect tick: inbound stale while authenticated,"
                                                    + " forcing disconnect "
                                                    + connSocketStateLine());
                                    try {
                                        channel.disconnect();
                                    } catch (Exception ex) {
                                        connLogE("reconnect tick: disconnect() for stale session", ex);
                                    }
                                    Thread.sleep(500L);
                                    return true;
                                }
                                // A healthy connected tick resets the backoff so a later drop
                                // starts with the shortest retry delay.
                                mSocketTransportHost.backoff().reset();
                                Thread.sleep(500L);
                                return true;
                            }

                            @Override
                            public void onReconnectConnectAttemptStarting() {
                                // 2 = connecting
                                connSetNetworkStatus(
                                        PttRealtimeConstants.NETWORK_STATUS_SESSION_PENDING,
                                        "reconnect-loop attempt");
                                connBroadcastConnectionState(
                                        PttRealtimeConstants.ACTION_SOCKET_CONNECTING,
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
                                if (error != null) {
                                    Log.e("SocketService", message, error);
                                } else {
                                    connLogE(message, null);
                                }
                            }

                            @Override
                            public long nextManualAttemptNumber() {
                                // Increments before returning, so the first attempt is numbered 1.
                                return mConnManualAttemptSeq.incrementAndGet();
                            }

                            @Override
                            public void onNetworkAvailableForNudge(Thread reconnectThread) {
                                // Interrupting the reconnect thread cuts its current backoff sleep
                                // short so a retry starts as soon as the network comes back.
                                if (reconnectThread != null) {
                                    reconnectThread.interrupt();
                                }
                            }

                            @Override
                            public void onNetworkLost(PttRealtimeChannel channel) {
                                // A lost network disconnects the channel at once instead of
                                // waiting for transport timeouts; errors from disconnect are
                                // ignored.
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
                        PttRealtimeConstants.RECONNECT_WAKELOCK_TIMEOUT_MS,
                        "ptt-reconnect-loop");
    }

    /**
     * Synchronized with startReconnectLoop so a start and a stop cannot interleave on the host.
     */
    private synchronized void stopReconnectLoop() {
        PttAndroidSocketTransportHost host = mSocketTransportHost;
        if (host != null) {
            host.stopReconnectLoop();
        }
    }

    /**
     * Called from the squawk alarm or network changes; without a host (before onCreate completes)
     * the nudge is silently ignored.
     */
    @Override
    public void nudgeReconnect() {
        PttAndroidSocketTransportHost host = mSocketTransportHost;
        if (host != null) {
            connLog("reconnect nudge from squawk alarm or network");
            host.nudgeReconnect();
        }
    }

    /**
     * Periodic squawk alarm, scheduled after authentication and cancelled on disconnect,
     * performStop and onDestroy.
     */
    private void scheduleSquawkAlarm() {
        SessionKeepaliveReceiver.scheduleAlarm(
                this, SessionKeepaliveReceiver.ACTION_SQUAWK,
                PttRealtimeConstants.SQUAWK_INTERVAL_MS);
    }

    private void cancelSquawkAlarm() {
        SessionKeepaliveReceiver.cancelAlarm(
                this, SessionKeepaliveReceiver.ACTION_SQUAWK);
    }

    private void scheduleUdpKeepaliveAlarm() {
        SessionKeepaliveReceiver.scheduleAlarm(
                this, SessionKeepaliveReceiver.ACTION_UDP_KEEPALIVE,
                PttRealtimeConstants.UDP_KEEPALIVE_INTERVAL_MS);
    }

    private void cancelUdpKeepaliveAlarm() {
        SessionKeepaliveReceiver.cancelAlarm(
                this, SessionKeepaliveReceiver.ACTION_UDP_KEEPALIVE);
    }

    /**
     * Refreshes the UDP binding when the screen turns on, but only with a connected, authenticated
     * socket and an existing UDP socket; otherwise it returns and the next screen-on or probe
     * handles it.
     */
    private void onScreenOn() {
        Log.d("SocketService", "[UDP] screen on");
        PttRealtimeChannel channel = mRealtimeChannel;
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
        // Captured into a final local so the callbacks below keep using this socket even if
        // onDestroy later nulls the field.
        final UdpVoiceSocket screenOnUdpSocket = mUdpVoiceSocket;
        if (screenOnUdpSocket == null) {
            return;
        }
        // The coordinator decides from the last keepalive time and UDP_BINDING_STALE_MS whether
        // the binding is stale; it may mark the path unavailable, reset the UDP socket and
        // schedule a new probe through the callbacks.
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
                PttRealtimeConstants.UDP_BINDING_STALE_MS);
    }

    /**
     * Package-scoped so connection state broadcasts reach only this app's receivers.
     */
    private void broadcastConnectionState(String action) {
        Intent i = new Intent(action);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Short names for the three socket state actions in logs; other actions are returned
     * unchanged.
     */
    private static String connActionToName(String action) {
        if (PttRealtimeConstants.ACTION_SOCKET_CONNECTED.equals(action)) {
            return "SOCKET_CONNECTED";
        }
        if (PttRealtimeConstants.ACTION_SOCKET_CONNECTING.equals(action)) {
            return "SOCKET_CONNECTING";
        }
        if (PttRealtimeConstants.ACTION_SOCKET_DISCONNECTED.equals(action)) {
            return "SOCKET_DISCONNECTED";
        }
        return action;
    }

    private int connCurrentNetworkStatus() {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        // Integer.MIN_VALUE in a log line means the application object was unavailable.
        return app != null ? app.getNetworkStatus() : Integer.MIN_VALUE;
    }

    /**
     * Every status change is logged with the previous value, the reason and the socket state,
     * which makes the status history readable from the log alone.
     */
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

    private void broadcastActivityLogUpdated() {
        Intent i = new Intent(PttRealtimeConstants.ACTION_ACTIVITY_LOG_UPDATED);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Logs the broadcast with the current status before sending it, so the log shows which state
     * the UI was told.
     */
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

    /**
     * Shared by nearly every listener: any inbound event counts as proof the session is alive for
     * the stale check in handleConnectedChannel.
     */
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
            // HttpUrl.parse returns null for input it cannot read; the raw string is then logged
            // unchanged.
            HttpUrl url = HttpUrl.parse(raw.contains("://") ? raw : "https://" + raw);
            if (url == null) {
                return raw;
            }
            String path = url.encodedPath();
            if (path == null || path.length() <= 1) {
                path = "";
            }
            int p = url.port();
            // Omit the port when it is the scheme's default.
            int defaultPort = "https".equalsIgnoreCase(url.scheme()) ? 443 : 80;
            // A port of 8443 under https prints as :8443; 443 under https, or 80 under anything
            // else, is omitted.
            String portPart = (p > 0 && p != defaultPort) ? ":" + p : "";
            return url.scheme() + "://" + url.host() + portPart + path;
        } catch (Throwable ignored) {
            return raw;
        }
    }

    private String connSocketStateLine() {
        return connSocketStateLine(mRealtimeChannel);
    }

    /**
     * Static overload so a socket that is not yet stored in mRealtimeChannel, such as a reused app
     * socket, can be described.
     */
    private static String connSocketStateLine(PttRealtimeChannel socket) {
        if (socket == null) {
            return "socket=null";
        }
        String id = socket.id();
        return "connected=" + socket.connected() + " id=" + (id == null ? "null" : id);
    }

    /**
     * Joins the event arguments as Type=value separated by " | ", writing null for null arguments;
     * with no arguments the result is "(no args)".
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
                // Each argument is cut to 2000 characters plus "...", so one huge payload cannot
                // make the line unbounded.
                if (s.length() > CONN_ERR_ARG_MAX_LEN) {
                    s = s.substring(0, CONN_ERR_ARG_MAX_LEN) + "...";
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Creates the realtime session once and reuses it across reconnects; onDestroy detaches and
     * clears it. Called from the start branch and again from the connect listener, so a connect
     * that somehow precedes setup still finds a session.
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
                        // After a successful auth emit, a cookie carrying this DNI and the socket
                        // id is set for pttServer in the WebView CookieManager; failures are
                        // ignored.
                        PttRealtimeChannel channel = mRealtimeChannel;
                        if (channel != null) {
                            try {
                                // Produces auth=<dni>|<socket id>; path=/ for the server URL.
                                String cookie =
                                        "auth=" + app.getMyDni() + "|" + channel.id() + "; path=/";
                                String server = pttServer;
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
        // The factory falls back to default preferences when myPreferences is still null, which is
        // handled just above.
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
     * Ensures the host exists, logs the endpoint, then starts the loop; the log notes that
     * reconnection is driven by this loop rather than by the socket engine.
     */
    private synchronized void startReconnectLoop() {
        ensureSocketTransportHost();
        connLogInfo(
                "reconnect loop starting endpoint="
                        + connEndpointSummary()
                        + " transport=websocket (engine reconnection disabled)");
        mSocketTransportHost.startReconnectLoop();
    }

    /**
     * Directory push: inserts the talkgroup or, when insertion reports it already exists, updates
     * its label; a missing id or label throws JSONException and changes nothing.
     */
    private PttSocketListener onUpdateDirectory = new PttSocketListener() {

        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            JSONObject data = (JSONObject) args[0];
            
            Log.d("IO_EVENT_UPD_DIRECTORY",data.toString());
            try {
                 // Talkgroup(int id, String label, long timestamp)
                 Talkgroup newTG = new Talkgroup(data.getInt("id"), data.getString("label"), System.currentTimeMillis()/1000);
                 // Entries without tgType default to G (group).
                 newTG.setTgType(data.optString("tgType", "G"));
                 // addTalkgroup returning a negative value is read as "already present", the same
                 // convention used in group_info, updateMyTalkgroup and updateTargetTalkgroup.
                 if (talkgroupHandler.addTalkgroup(newTG) < 0){
                     talkgroupHandler.updateTalkgroupLabel(data.getInt("id"), data.getString("label"));
                 }
            } catch (JSONException e) {
                 e.printStackTrace();
            }
            updateActivityFragment();
        }
    };

    /**
     * Talkgroup update: stops VOX and TX, refreshes this device's own talkgroup, then applies a
     * new target when targetTGID is present, with missing fields falling back to the application's
     * current values.
     */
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
                // Without targetTGID the event only resets the TX/VOX state and refreshes the UI.
                if (data.has("targetTGID")){
                    PttSocketServiceApplication ppApp = (PttSocketServiceApplication) getApplication();
                    // A missing type falls back to the current target type, and to G when that is
                    // also unset.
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
     * Target update: unlike onUpdateTalkgroup, the fields are read with strict getters, so a
     * single missing field throws and nothing is applied, although TX and VOX have already been
     * stopped.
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
                // Order matters here: all six getters run before applyUpdateTargetFromServerData
                // is called, so a partial payload cannot leave the target half-updated.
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
     * Room event with positional arguments: args[0] is the room id and args[3] the member count.
     * Counts for rooms other than the current target are ignored, and wrong argument types end in
     * the logged exception.
     */
    private PttSocketListener onRoomEvent = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            try {
                int roomId = (Integer) args[0];
                int tgSize = (Integer) args[3];

                // Only the current target's size is stored, so the UI shows the number of members
                // in the talkgroup being talked to.
                if (roomId == ((PttSocketServiceApplication) getApplication()).getTargetTGID()) {
                    ((PttSocketServiceApplication) getApplication()).setTargetTGSize(tgSize);
                    Log.d("IO_EVENT_ROOM_EVENT", "targetTGSize=" + tgSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows a toast with the unavailable target id and optional detail text.
     */
    private PttSocketListener onTargetUnavailable = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            // Accepts an Integer, a Long narrowed to int, or anything else via String.valueOf.
            String targetID = args[0] instanceof Integer
                    ? String.valueOf((Integer) args[0])
                    : args[0] instanceof Long
                            ? String.valueOf(((Long) args[0]).intValue())
                            : String.valueOf(args[0]);
            String detail = "";
            if (args.length > 1 && args[1] != null) {
                detail = String.valueOf(args[1]);
            }
            Log.d("IO_EVENT_TARGET_NA", targetID);
            updateActivityFragment();
            showToast(targetID + " " + detail);
        }
    };

    /**
     * Server interrupt of an ongoing transmission: flags the interrupt, clears TX and VOX,
     * refreshes the UI and plays the busy tone.
     */
    private PttSocketListener onPTTInterrupt = new PttSocketListener() {
        @Override
        public void call(Object... args) {
            markSocketInboundActivity();
            JSONObject data = (JSONObject) args[0];
            Log.d("IO_EVENT_PTT_INTERRUPT",data.toString());
            ((PttSocketServiceApplication) getApplication()).setPTTInterrupt(true);
            ((PttSocketServiceApplication) getApplication()).setTxStatus(false);
            ((PttSocketServiceApplication) getApplication()).setVOXStatus(false);
            updateActivityFragment();
            // playProfileTone resolves the tone through the active device profile, so the constant
            // passed here may be replaced by profile settings.
            playProfileTone("TONE_PTT_INTERRUPT", ToneGenerator.TONE_SUP_BUSY, 200);
        }
    };

	/**
	 * Emits affiliate with the talkgroup, this DNI twice and a Base64 public key; nothing is sent
	 * while the channel is missing or disconnected.
	 */
	private void affiliateTG(int tg) {
		if (mRealtimeChannel == null || !mRealtimeChannel.connected())
			return;
		try {
			PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
			String myDni = app.getMyDni();
			String dni = myDni != null ? myDni : "";
			byte[] dsaKey = app.getMyDsaPublicKeyRawBytes();
			// The raw DSA public key is preferred; without it the RSA public key's encoded form is
			// sent. If the key cannot be cast to RSAPublicKey, the exception is caught and no
			// affiliate is emitted.
			String b64 = PttAndroidBase64.encodeNoWrap(dsaKey != null
					? dsaKey : ((RSAPublicKey) app.getMyPublicKey()).getEncoded());
			// The DNI is sent in two argument slots; an unknown DNI is sent as an empty string
			// rather than null.
			mRealtimeChannel.emit("affiliate", tg, dni, dni, b64);
		} catch (Exception e) {
			Log.e("SocketService", "affiliateTG emit failed: " + e.getMessage());
		}
		Log.d("IO_EMIT_AFFILIATE", String.valueOf(tg));
	}

	/**
	 * Leaves a single talkgroup; the server event used for this is deaffiliatescan, which is also
	 * what deaffiliateScanList relies on.
	 */
	private void deaffiliateTG(int tg) {
		if (mRealtimeChannel == null || !mRealtimeChannel.connected())
			return;
		mRealtimeChannel.emit("deaffiliatescan", tg);
		Log.d("IO_EMIT_DEAFFILIATESCAN", String.valueOf(tg));
	}

	/**
	 * Prepares process-wide pieces: wake locks, device profile, tone generator, receivers,
	 * notification channels and the network callback. The socket session itself is built later in
	 * onStartCommand.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Wake locks are created before registerNetworkCallback below, because the transport host
		// created there receives mReconnectWakeLock.
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager != null) {
			mSquawkWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pttclient::SquawkWakeLock");
			// Non-reference-counted, so repeated acquires by the alarm path need one release.
			mSquawkWakeLock.setReferenceCounted(false);
			mReconnectWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pttclient::ReconnectWakeLock");
			mReconnectWakeLock.setReferenceCounted(false);
			mUdpRxBridgeWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pttclient::UdpRxBridgeWakeLock");
			mUdpRxBridgeWakeLock.setReferenceCounted(false);
		}

		((PttSocketServiceApplication) getApplication()).setSocketServiceRef(this);
		// Stores this service in the application before anything else can reach it through the
		// app.
		mAudioWakeLockManager = new WakeLockManager(this);
		notificationHandler = new NotificationHandler(getApplication());
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
		// The device profile is shared through the application: reused when another component
		// created it first, otherwise built, initialized and stored for them.
		DeviceProfile p = app.getDeviceProfile();
		if (p != null) {
			deviceProfile = p;
		} else {
			deviceProfile = new DeviceProfile();
			deviceProfile.init();
			app.setDeviceProfile(deviceProfile);
		}

		// On failure the generator stays null and is logged; tone playback elsewhere goes through
		// PttTonePlayer, while updateTargetTalkgroup uses this generator directly.
		try {
			musicToneGenerator = new ToneGenerator(deviceProfile.getAlarmToneStream(),
					deviceProfile.getAlarmToneVolume());
		} catch (Exception e) {
			Log.e("SocketService", e.toString());
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(PttRealtimeConstants.ACTION.UPDATE_SCAN_LIST);
		filter.addAction(PttRealtimeConstants.ACTION.UPDATE_APP_CONFIG);
		filter.addAction("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT");
		// On API 33 and later the receivers are registered as not exported, so these actions
		// cannot be sent by other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(genericIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(genericIntentReceiver, filter);
		}

		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mHeadsetPlugReceiver, headsetFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHeadsetPlugReceiver, headsetFilter);
		}

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mScreenOnReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mScreenOnReceiver, screenFilter);
		}

		// Channels must exist on API 26 and later before startForeground posts a notification to
		// them.
		initNotificationChannel();
		// Registers network callbacks early, so a network loss or return can affect the transport
		// host even before the reconnect loop starts.
		registerNetworkCallback();
	}

	/**
	 * Builds a mono streaming AudioTrack for incoming PTT audio; returns null if it cannot be created.
	 */
	private AudioTrack createPttPlaybackAudioTrack(int minBufferSizeBytes) {
		// Streaming mono track tagged as media usage with speech content, at the service's sample
		// rate and encoding; the buffer size comes from the caller so both tracks match.
		try {
			AudioAttributes aa = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();
			AudioFormat af = new AudioFormat.Builder()
					.setSampleRate(sampleRate)
					.setEncoding(encodeType)
					.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
					.build();
			return new AudioTrack.Builder()
					.setAudioAttributes(aa)
					.setAudioFormat(af)
					.setBufferSizeInBytes(minBufferSizeBytes)
					.setTransferMode(AudioTrack.MODE_STREAM)
					.build();
		} catch (Exception e) {
			Log.e("SocketService", "createPttPlaybackAudioTrack failed", e);
			return null;
		}
	}

	/** Prefers the built-in speaker, then wired/line outputs, then USB or A2DP, else the first output. */
	private void applyPreferredPlaybackOutput(AudioTrack track) {
		// Searches tiers in order and stops at the first match: built-in speaker, then wired
		// headset, headphones or line out, then USB or A2DP. When the device reports a built-in
		// speaker it is chosen even with a headset plugged in, since that tier is searched first;
		// with none matched, the first listed output is used.
		if (track == null || audioManager == null) return;
		try {
			AudioDeviceInfo[] outs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			if (outs == null || outs.length == 0) return;
			AudioDeviceInfo preferred = null;
			for (AudioDeviceInfo d : outs) {
				if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
					preferred = d;
					break;
				}
			}
			if (preferred == null) {
				for (AudioDeviceInfo d : outs) {
					int t = d.getType();
					if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
							|| t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
							|| t == AudioDeviceInfo.TYPE_LINE_ANALOG
							|| t == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
						preferred = d;
						break;
					}
				}
			}
			if (preferred == null) {
				for (AudioDeviceInfo d : outs) {
					int t = d.getType();
					if (t == AudioDeviceInfo.TYPE_USB_DEVICE
							|| t == AudioDeviceInfo.TYPE_USB_HEADSET
							|| t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
						preferred = d;
						break;
					}
				}
			}
			if (preferred == null) preferred = outs[0];
			track.setPreferredDevice(preferred);
		} catch (Exception e) {
			Log.w("SocketService", "applyPreferredPlaybackOutput skipped", e);
		}
	}

	private void registerNetworkCallback() {
		ensureSocketTransportHost();
		mSocketTransportHost.registerNetworkCallback(this);
	}

	/**
	 * Scans running services for this class name and reports whether it is in the foreground; used
	 * in onStartCommand to avoid building a second session.
	 */
	public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				if (service.foreground) {
					return true;
				}
			}
		}
		return false;
	}


    /**
     * Dispatches on the intent action; the main work is the STARTFOREGROUND_ACTION branch, which
     * builds the whole session, and STOPFOREGROUND_ACTION, which stops it, possibly after waiting
     * for acks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service; with no
        // action to act on, the service stops itself and asks not to be restarted.
        if(intent == null){
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        // An intent without an action is ignored and not restarted.
        if(action == null) {
            return Service.START_NOT_STICKY;
        }
        connLogInfo("onStartCommand action=" + action + " startId=" + startId + " flags=" + flags + " endpoint=" + connEndpointSummary() + " " + connSocketStateLine());
        if (action.equals(PttRealtimeConstants.ACTION.STARTFOREGROUND_ACTION)) {

            // The check asks the ActivityManager about this class, before startForeground is
            // called in this branch.
            boolean serviceRunning = isServiceRunningInForeground(getApplicationContext(), SocketService.class);
            Log.i("SocketService", "Received Start Foreground Intent " + "isServiceRunningInForeground=" + serviceRunning);
            // If the service is already in the foreground, this start calls stopSelf instead of
            // building a second socket session.
            if(serviceRunning) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            PttSocketServiceApplication appState;

            Intent notificationIntent = new Intent(this, ((PttSocketServiceApplication) getApplication()).getMainActivityClass());
            notificationIntent.setAction(PttRealtimeConstants.ACTION.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = null;
            // FLAG_MUTABLE on API 31 and later; older versions use one-shot immutable intents.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Placeholder notification so startForeground can be called at once; it is replaced
            // further down with the final text and actions.
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
                    .setContentTitle(hostAppLabel())
                    .setContentText("Starting…")
                    .setSmallIcon(R.drawable.ic_home_black_24dp)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
            // On API 29 and later the foreground service type is declared as remote messaging.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(PttRealtimeConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(PttRealtimeConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
            }

            // Marked running before the session is built, so isRunning reports true even if later
            // setup fails.
            initialized = true;
            androidId = Settings.Secure.getString(this.getContentResolver(),  Settings.Secure.ANDROID_ID);
            appState = (PttSocketServiceApplication)getApplication();
            // The handlers are created per start and bound to the application's active system id,
            // so stored logs, talkgroups and messages are kept per system.
            callLogHandler = new CallLogHandler(this, appState);
            talkgroupHandler = new TalkgroupHandler(this, appState);
            textMessageHandler = new TextMessageHandler(this, appState);

            mMessageDatabaseHandler = new MessageDatabaseHandler(this, appState);
            String activeSystemId = appState.getActiveSystemId();
            callLogHandler.setActiveSystemId(activeSystemId);
            talkgroupHandler.setActiveSystemId(activeSystemId);
            textMessageHandler.setActiveSystemId(activeSystemId);

            // From here on myPreferences is non-null, which several listeners depend on.
            myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            pttServer = ((PttSocketServiceApplication)getApplication()).getPTTServer();
            /* Reset caches bound to the previously active community/server before connecting. */
            clearSessionCaches();
            // Example: a minimum of 640 bytes becomes max(1280, 4096) = 4096; a negative error
            // value first becomes 4096 and then 8192.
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
            // Either track may be null if creation failed; the playback thread skips frames for a
            // missing track.
            audioTrack1 = createPttPlaybackAudioTrack(bufferSizeInBytes);
            if (audioTrack0 != null) applyPreferredPlaybackOutput(audioTrack0);
            if (audioTrack1 != null) applyPreferredPlaybackOutput(audioTrack1);

            // Uses the decoder's own sample rate and channel count constants, independent of the
            // sampleRate field used for the tracks.
            opusDecoder = OpusDecoder.create(OpusDecoder.SAMPLE_RATE, OpusDecoder.CHANNELS);
            Log.d("SocketService", "[rx-init] opusDecoder=" + (opusDecoder != null ? "ok" : "NULL — native Opus library failed to load"));

            // Small bounded playback queue of decoded frames.
            playbackQueue = new LinkedBlockingQueue<>(PLAYBACK_QUEUE_CAPACITY);
            // Set before the thread starts so its loop condition is already true on its first
            // check.
            playbackThreadRunning = true;
            // Playback thread: takes frames with a 200 ms timeout, writes them to the track chosen
            // by encoding, and pauses and flushes playing tracks whenever 200 ms pass with no
            // frame, so stale buffered audio is not played at the start of the next transmission.
            playbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (playbackThreadRunning) {
                        try {
                            // The timeout bounds how long the thread waits before it can notice
                            // playbackThreadRunning turned false or idle-pause the tracks.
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
                            // Encoding 1 goes to audioTrack1 and everything else to audioTrack0.
                            AudioTrack target = (frame.encoding == 1) ? audioTrack1 : audioTrack0;
                            if (target == null || frame.pcm == null || frame.pcm.length <= 0) {
                                continue;
                            }
                            // play is called lazily, undoing the idle pause on the first frame
                            // after a gap.
                            if (target.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                target.play();
                            }
                            // A stream-mode write blocks until the data fits the track buffer,
                            // which paces the loop to real playback speed.
                            target.write(frame.pcm, 0, frame.pcm.length);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and leaves the loop; onDestroy
                            // interrupts the thread to stop it.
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
            toMainAct.setAction(PttRealtimeConstants.ACTION.MAIN_ACTION);
            toMainAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                pendingIntent = PendingIntent.getActivity(this, 0, toMainAct, PendingIntent.FLAG_MUTABLE);
            }else{
                pendingIntent = PendingIntent.getActivity(this, 0, toMainAct, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

            // A system app gets a notification without a DISCONNECT action; other installs get a
            // DISCONNECT button that sends STOPFOREGROUND_ACTION back to this service.
            if(((PttSocketServiceApplication)getApplication()).getSystemAppFlag()){
                notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
                        .setContentTitle(hostAppLabel())
                        .setTicker(hostAppLabel())
                        .setContentText(foregroundNotificationSubtitle())
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(PttRealtimeConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                } else {
                    startForeground(PttRealtimeConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
                }
            }
            else{
                Intent stopSelfIntent = new Intent(this, SocketService.class);
                stopSelfIntent.setAction(PttRealtimeConstants.ACTION.STOPFOREGROUND_ACTION);
                // Request code 123 keeps this service PendingIntent distinct from the activity
                // one; FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
                PendingIntent pendingStopSelfIntent = PendingIntent.getService(this, 123, stopSelfIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
                        .setContentTitle(hostAppLabel())
                        .setTicker(hostAppLabel())
                        .setContentText(foregroundNotificationSubtitle())
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentIntent(pendingIntent)
                        .addAction( R.drawable.ic_home_black_24dp, "DISCONNECT", pendingStopSelfIntent)
                        .setOngoing(true).build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(PttRealtimeConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                } else {
                    startForeground(PttRealtimeConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
                }
            }
            PttSocketServiceApplication socketApp = (PttSocketServiceApplication)getApplication();
            // The application owns the raw socket, so a restarted service reuses it; only when it
            // is null are the HTTP and socket stacks created for pttServer.
            io.socket.client.Socket socket = socketApp.getSocket();
            if (socket == null) {
                // First start (or after error): create HTTP/socket stack
                connLogInfo("socket acquire: creating new stack (app socket was null) endpoint=" + connEndpointSummary());
                socketApp.initHttp(pttServer);
                socket = socketApp.initSocket(pttServer);
            } else {
                // Reuse the existing app socket instead of creating a new one.
                connLogInfo("socket acquire: reusing app singleton socket endpoint=" + connEndpointSummary() + " " + connSocketStateLine(SocketIoChannels.wrap(socket)));
            }
            // If socket creation still failed, the service stops itself here, before any listener
            // is registered.
            if (socket == null) {
                connLogE("socket init failed during STARTFOREGROUND_ACTION (rawSocket still null)", null);
                Log.e("SocketService", "Socket init failed during STARTFOREGROUND_ACTION");
                stopSelf();
                return START_NOT_STICKY;
            }
            // Every listener below is registered on this wrapper, and the other methods reach the
            // socket through it.
            mRealtimeChannel = SocketIoChannels.wrap(socket);
            /* UDP voice socket: the path is marked available once a probe is acknowledged. */
            PttSocketServiceApplication udpApp = (PttSocketServiceApplication) getApplication();
            // The UDP voice socket is created once per service instance and published to the
            // application; a later start only updates its DNI. Received frames are routed into the
            // same voice pipeline as socket voice.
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
            // The session must be attached before connecting so its auth listeners are in place
            // when the server challenge arrives.
            ensurePttRealtimeSession();
            Log.d("SocketService", "SVRAUTH registering PttRealtimeSession listeners (connected=" + mRealtimeChannel.connected() + ")");
            mPttRealtimeSession.attach(mRealtimeChannel);

            /* Incoming call setup addressed to this device's DNI or talkgroup. */
            mRealtimeChannel.on("ptt_call_setup", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    // Incoming call setup with positional arguments: target (DNI string or
                    // talkgroup number), caller (talkgroup number or DNI string), label, Base64
                    // public key, then optional key hash, JWT and KEM key; an ack callback may be
                    // among the arguments.
                    markSocketInboundActivity();
                    Object targetRaw = args[0];
                    boolean isForMe = false;
                    PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
                    // A string target is compared to this device's DNI after normalization, a
                    // number to this device's own talkgroup id.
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
                    // A numeric caller is used directly as the talkgroup id.
                    if (callerObj instanceof Number) {
                        tgid = ((Number) callerObj).intValue();
                    } else if (callerObj instanceof String) {
                        // A caller string that normalizes to a 16-digit DNI is a peer; its contact
                        // id is Math.abs of the DNI string's hashCode, the same derivation
                        // updateTargetTalkgroup uses for peer targets (which also maps 0 to 1).
                        String callerNorm = DniCalculator.normalize((String) callerObj);
                        if (callerNorm != null && callerNorm.length() == 16) {
                            callerDni = callerNorm;
                            // Example: a DNI whose String.hashCode is -123456 becomes contact id
                            // 123456.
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
                    // The key hash and JWT are read only when at least six arguments arrived.
                    String callerPKHash = (args.length >= 6 && args[4] instanceof String) ? (String) args[4] : null;
                    String callerJWT    = (args.length >= 6 && args[5] instanceof String) ? (String) args[5] : null;
                    // The caller's KEM key is read from index 6 only when at least eight arguments
                    // arrived; otherwise it is an empty string and no KEM key is persisted.
                    String callerKemPub = (args.length >= 8 && args[6] instanceof String) ? (String) args[6] : "";

                    // SocketIoArgs finds the ack callback among the arguments;
                    // handleCallSetupOutcome replies on it.
                    PttEmitAck ack = SocketIoArgs.findAck(args);
                    Log.d("CALL_SETUP target", String.valueOf(targetRaw));
                    Log.d("CALL_SETUP callerDni", callerDni);
                    Log.d("CALL_SETUP peerTalkgroupId", String.valueOf(tgid));
                    Log.d("CALL_SETUP srceTGLabel", srceTGLabel);
                    Log.d("CALL_SETUP pubKeyB64", pubKeyB64);
                    Log.d("CALL_SETUP callerPKHash", String.valueOf(callerPKHash));
                    Log.d("CALL_SETUP callerJWT", callerJWT != null ? "present" : "null");
                    // A setup meant for someone else returns here after logging, without calling
                    // the ack.
                    if (!isForMe) return;

                    Log.d("IO_EVENT_PTT_CALL_SETUP", targetRaw + "," + callerDni + "," + tgid + "," + srceTGLabel + "," + (pubKeyB64 != null ? "pk" : ""));
                    // The current contact entry for this id is looked up so the verifier can
                    // compare the offered key with the stored one.
                    Talkgroup talkgroup = getTalkgroup(tgid);
                    String callerDniForVerify = (callerDni != null && callerDni.length() == 16) ? callerDni : "";
                    // The verifier compares the offered key and hash against the stored contact
                    // and returns an outcome that handleCallSetupOutcome turns into storing keys,
                    // asking the user, or rejecting with 403.
                    CallSetupVerificationOutcome verificationOutcome =
                            CallSetupKeyVerifier.verify(pubKeyB64, callerPKHash, callerDniForVerify, tgid, talkgroup);
                    Log.d("CALL_SETUP_OUTCOME", String.valueOf(verificationOutcome));
                    String senderDni = (callerDniForVerify.length() == 16) ? callerDniForVerify : null;
                    Log.d("CALL_SETUP_DNI_UUID", String.valueOf(senderDni));

                    // Peers are shown by DNI, talkgroups by the label sent in the setup.
                    String displayLabel = (callerDni != null && callerDni.length() == 16) ? callerDni : srceTGLabel;
                    handleCallSetupOutcome(verificationOutcome, tgid, displayLabel, pubKeyB64, senderDni, callerKemPub, ack);
                }
            });

            // Transport-level connect: the session is not authenticated yet, so status goes to
            // pending and the realtime session is told to wait for the server challenge.
            mRealtimeChannel.on("connect", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    /* New Socket.IO session — do not report UDP reachable until probe succeeds. */
                    ((PttSocketServiceApplication) getApplication()).setUdpPathAvailable(false);
                    // Time offline is measured from the last disconnect and reported as -1 on the
                    // first connect of this service.
                    long now = System.currentTimeMillis();
                    long offlineMs = mLastSocketDisconnectWallMs > 0 ? (now - mLastSocketDisconnectWallMs) : -1L;
                    mLastSocketConnectWallMs = now;
                    String sid = mRealtimeChannel.id();
                    Log.d("IO_EVENT_CONNECT", sid);
                    connLogInfo("EVENT_CONNECT socketId=" + (sid != null ? sid : "null") + " endpoint=" + connEndpointSummary()
                            + (offlineMs >= 0 ? (" msSinceLastDisconnect=" + offlineMs) : ""));
                    Log.d("SocketService", "SVRAUTH EVENT_CONNECT socket.id=" + sid + " (will wait for server_challenge)");
                    /* Reset reconnect backoff on a fresh connect. */
                    if (mSocketTransportHost != null) {
                        mSocketTransportHost.backoff().reset();
                    }
                    // Pending (not 1) until EVENT_AUTHENTICATED arrives; onScreenOn and the stale
                    // check both require 1.
                    connSetNetworkStatus(PttRealtimeConstants.NETWORK_STATUS_SESSION_PENDING, "EVENT_CONNECT transport up");
                    connBroadcastConnectionState(PttRealtimeConstants.ACTION_SOCKET_CONNECTING, "EVENT_CONNECT transport up");
                    ensureMyTalkgroupReflectsDni();
                    updateActivityFragment();
                    ensurePttRealtimeSession();
                    mPttRealtimeSession.onEngineConnect();
                }
            });

            // Disconnect: cancels keepalive alarms, tells the session, sets status 0, logs a LEAVE
            // entry when the ended session had been server-verified, clears UDP state and audio
            // focus, and plays the disconnect tone.
            mRealtimeChannel.on("disconnect", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    // Cancelled first so no squawk or UDP keepalive fires into a dead session.
                    cancelSquawkAlarm();
                    cancelUdpKeepaliveAlarm();
                    String reason = (args != null && args.length > 0 && args[0] != null) ? args[0].toString() : "unknown";
                    long nowDc = System.currentTimeMillis();
                    // Session duration is -1 when no connect was recorded.
                    long sessionDurationMs = mLastSocketConnectWallMs > 0 ? (nowDc - mLastSocketConnectWallMs) : -1L;
                    mLastSocketDisconnectWallMs = nowDc;
                    Log.d("IO_EVENT_DISCONNECT", "disconnected reason=" + reason);
                    // Captured before onEngineDisconnect is called, so the log and the LEAVE
                    // decision describe the session that just ended.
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
                    connBroadcastConnectionState(PttRealtimeConstants.ACTION_SOCKET_DISCONNECTED, "EVENT_DISCONNECT reason=" + reason);
                    // LEAVE entries are written only for sessions that were verified, pairing with
                    // the JOIN written on authentication.
                    if (verified) {
                        if (callLogHandler != null && myPreferences != null) {
                            int oldTgid = myPreferences.getInt("targetTGID", -1);
                            if (oldTgid >= 0) {
                                callLogHandler.addCallLog(new CallLog(0, 0, oldTgid, System.currentTimeMillis() / 1000, "LEAVE"));
                                broadcastActivityLogUpdated();
                            }
                        }
                    }
                    // A talkspurt in progress cannot continue on a new session, so its UDP TX id
                    // is dropped.
                    mUdpTxTalkspurtUuid = null;
                    ((PttSocketServiceApplication) getApplication()).setUdpPathAvailable(false);
                    if (mUdpVoiceSocket != null) mUdpVoiceSocket.onSocketDisconnected();
                    // Resets the audio event count to zero and abandons focus, since transmit or
                    // receive end callbacks may never arrive for audio cut off by the disconnect.
                    resetAudioOnSocketDisconnect();
                    playProfileTone("TONE_SOCKET_DISCONNECT", ToneGenerator.TONE_CDMA_CALLDROP_LITE, 2000);
                }
            });

            // Connect failure: status becomes -1 (distinct from 0 for disconnect), the UI is told
            // the socket is down, and TLS-looking errors get an extra error log.
            mRealtimeChannel.on("connect_error", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    String detail = formatConnectErrorArgs(args);
                    Log.d("IO_EVENT_CONNECT_ERROR", "connection error: " + detail);
                    connLogW("EVENT_CONNECT_ERROR endpoint=" + connEndpointSummary() + " " + connSocketStateLine() + " detail=" + detail);
                    // TLS problems are detected by substring: a message containing SSL,
                    // certificate or Handshake is flagged.
                    if (args != null && args.length > 0 && args[0] != null) {
                        String err = args[0].toString();
                        if (err.contains("SSL") || err.contains("certificate") || err.contains("Handshake"))
                            Log.e("SocketService", "SRVAUTH_TLS_FAIL");
                        if (err.contains("SSL") || err.contains("certificate") || err.contains("Handshake")) {
                            connLogE("TLS/handshake failure (see EVENT_CONNECT_ERROR detail)", null);
                        }
                    }
                    // -1 tells the UI a connect attempt failed, as opposed to 0 after an
                    // established session dropped.
                    connSetNetworkStatus(-1, "EVENT_CONNECT_ERROR");
                    updateActivityFragment();
                    connBroadcastConnectionState(PttRealtimeConstants.ACTION_SOCKET_DISCONNECTED, "EVENT_CONNECT_ERROR");
                }
            });

            // Socket-level error events are logged only; state changes come from disconnect and
            // connect_error.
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
                        // Voice frames over the socket; the helper marks inbound activity and
                        // parses the payload before handing it to handleVoiceDataV2, whose errors
                        // are caught so one bad frame cannot break the listener.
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
                // Floor key delivery: the argument is normalized to a JSONObject (null when
                // absent) and passed with any ack to FloorKeySocketCoordinator, which checks
                // replay and applies the session key.
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    PttEmitAck ack = SocketIoArgs.findAck(args);
                    JSONObject delivery = null;
                    // With no argument the delivery is null, and the coordinator decides how to
                    // answer the ack.
                    if (args != null && args.length >= 1) {
                        delivery = SocketIoArgNormalizer.jsonObjectFromSocketEventArg(args[0]);
                    }
                    handleFloorKeyDelivery(delivery, ack);
                }
            });

            // The directory and control listeners above are registered through one registrar so
            // their event names live in one place.
            PttDirectoryControlSocketRegistrar.register(mRealtimeChannel, onUpdateTarget, onUpdateTalkgroup, onRoomEvent,
                    onUpdateDirectory, onTargetUnavailable, onPTTInterrupt);

            // Registers the three auth state listeners; onAuthenticated and onReady together drive
            // affiliation after login.
            PttAuthStateSocketRegistrar.register(mRealtimeChannel, onAuthenticated, onUnauthorized, onReady);

            /* UDP session token from server: apply it to the UDP socket and schedule a probe. */
            mRealtimeChannel.on("udp_session_token", PttSocketMediaListeners.udpSessionTokenJson(mSocketInboundMarker,
                    new PttSocketMediaListeners.UdpSessionTokenJsonHandler() {
                        // UDP session token: the UDP host is the host of pttServer, not a value
                        // from the payload; the token, port, expiry, key and route id configure
                        // the UDP socket, then a probe is scheduled.
                        @Override
                        public void onUdpSessionTokenJson(JSONObject args0) {
                            // Tokens arriving before the UDP socket exists are ignored; the next
                            // token after setup is applied.
                            if (mUdpVoiceSocket == null) return;
                            try {
                                // The default TCP port of pttServer is passed to the parser, which
                                // can use it when the payload omits a UDP port.
                                PttSocketPayloads.UdpSessionTokenPayload payload = PttSocketPayloads.parseUdpSessionToken(args0,
                                        tcpPortFromPttServerUrl(pttServer));
                                // A pttServer without a parsable host, such as host:port with no
                                // scheme, yields null and the token is dropped with a warning.
                                String host = hostFromPttServerUrl(pttServer);
                                if (host == null || host.length() == 0) {
                                    Log.w("SocketService", "[UDP] udp_session_token: could not parse host from pttServer");
                                    return;
                                }
                                // udpBlock below is null when the socket considers itself ready to
                                // send; otherwise it names the blocking reason for the log.
                                mUdpVoiceSocket.onSessionTokenReceived(host, payload.udpPort, payload.token, payload.expiresIn, payload.skeKey, payload.routeId);
                                String udpBlock = mUdpVoiceSocket.getUdpTxBlockReason();
                                Log.d("SocketService", "[UDP] session token applied host=" + host + " port=" + payload.udpPort
                                        + " expiresIn=" + payload.expiresIn + " udpReady=" + (udpBlock == null)
                                        + (udpBlock != null ? (" blockReason=" + udpBlock) : ""));
                                // The current path flag tells the probe policy how many attempts
                                // to make and when to stop early.
                                boolean udpRx = ((PttSocketServiceApplication) getApplication()).isUdpPathAvailable();
                                scheduleUdpProbe(payload.token, udpRx);
                            } catch (Exception e) {
                                Log.e("SocketService", "[UDP] udp_session_token parse failed", e);
                            }
                        }
                    }));

            /* Server asks client to disable UDP for durationMs; client falls back to TCP for that time. */
            mRealtimeChannel.on("udp_fallback", new PttSocketListener() {
                // Server-requested fallback: UDP is disabled for durationMs and the path flag
                // cleared, so sendVoiceOrUdp sends voice over the socket until UDP is available
                // again.
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    // Non-object or missing payloads are ignored, and so is a payload the parser
                    // rejects.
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

            // Registration confirmation; only logged and reflected in the UI.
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
                        // Same insert-or-update-label rule as the directory push, with the parsed
                        // payload supplying id, label and type.
                        @Override
                        public void onGroupInfo(PttSocketPayloads.GroupInfoPayload info) {
                            try {
                                Talkgroup tg = new Talkgroup(info.id, info.label, System.currentTimeMillis() / 1000L);
                                tg.setTgType(info.tgType);
                                // A negative result means the talkgroup already exists, so just
                                // its label is refreshed.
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
                // Server-issued JWT stored in preferences through saveJWT; non-object payloads are
                // ignored.
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    // Only a JSONObject first argument is accepted.
                    if (args == null || args.length < 1 || !(args[0] instanceof JSONObject)) return;
                    try {
                        PttSocketPayloads.SessionTokenPayload payload = PttSocketPayloads.parseSessionToken((JSONObject) args[0]);
                        if (payload != null) saveJWT(payload.token);
                    } catch (Exception e) {
                        Log.e("SocketService", "jwt_credential save failed", e);
                    }
                }
            });

            // Legacy text event; see onTextData for how bodies and alerts are told apart.
            mRealtimeChannel.on("text_data", onTextData);

            /* Group keys: key_share_delivery offers are processed off the socket listener thread. */
            keyShareManager = new KeyShareManager(mRealtimeChannel, socketApp, talkgroupHandler, socketApp.getGroupKeyInventory());
            // Key share offers are parsed and processed on the executor, keeping crypto and
            // database work off the socket thread; accepted offers are stored as key_delivery
            // messages.
            mRealtimeChannel.on("key_share_delivery", new PttSocketListener() {
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    // keyShareManager is created just above, so this guard matters only for events
                    // racing service setup.
                    if (keyShareManager == null) return;
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() {
                            try {
                                JSONObject delivery = null;
                                // A JSONObject argument is used as is; anything else is parsed
                                // from its string form.
                                if (args != null && args.length >= 1 && args[0] instanceof JSONObject) delivery = (JSONObject) args[0];
                                else if (args != null && args.length >= 1) delivery = new JSONObject(args[0].toString());
                                // The callback reports acceptance or rejection; rejections are
                                // only logged.
                                if (delivery != null) keyShareManager.processOffer(delivery, new KeyShareManager.KeyShareCallback() {
                                    @Override public void onAccepted(String senderDni, String keyId) {
                                        onKeyDeliveryReceived(senderDni, keyId, resolveActiveSystemId());
                                    }
                                    @Override public void onRejected(String senderDni, String reason) {
                                        android.util.Log.d("SocketService", "key_share_delivery rejected senderDni=" + senderDni + " reason=" + reason);
                                    }
                                });
                            } catch (Exception e) { android.util.Log.w("SocketService", "key_share_delivery", e); }
                        }
                    });
                }
            });
            /* key_inbox_batch: a JSON array of inbox entries, processed off the socket listener thread. */
            mRealtimeChannel.on("key_inbox_batch", new PttSocketListener() {
                // Inbox batch of queued key entries, accepted either as a JSONArray or as its
                // string form, processed on the executor.
                @Override
                public void call(Object... args) {
                    markSocketInboundActivity();
                    if (keyShareManager == null) return;
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() {
                            try {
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
                // Inbound DMs go to the executor, so decryption and database writes run serially
                // with sends and ack handling.
                @Override
                public void call(Object... args) {
                    scheduleGroupKeyWork(new Runnable() {
                        @Override public void run() { handleInboundDm(args); }
                    });
                }
            });
            /* DM receipts, handled off the socket listener thread. */
            mRealtimeChannel.on("dm_ack", new PttSocketListener() {
                // Delivery receipts also use the executor, which keeps a receipt behind an earlier
                // send or ack already in the queue.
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
                                String msgId = UUID.randomUUID().toString();
                                long ts = System.currentTimeMillis() / 1000;
                                if (args != null && args.length >= 1 && args[0] != null) {
                                    JSONObject o = args[0] instanceof JSONObject
                                            ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                                    // The sender is read from from, falling back to srcDni; an
                                    // empty sender means the alert is dropped.
                                    from = o.optString("from", o.optString("srcDni", ""));
                                    msgId = o.optString("msgid", msgId);
                                    ts = o.optLong("ts", ts);
                                }
                                // Missing msgid and ts fall back to a random UUID and the current
                                // time set above.
                                if (!from.isEmpty()) handleInboundAlert(from, msgId, ts, resolveActiveSystemId());
                            } catch (Exception e) {
                                Log.w("SocketService", "ptt_peer_alert legacy handler", e);
                            }
                        }
                    });
                }
            });

            ((PttSocketServiceApplication) getApplication()).setSocketServiceState(true);
            // The first key expiry check runs 20 s after start, then every six hours.
            mKeyExpiryHandler.postDelayed(mKeyExpiryRunnable, 20_000L);
            setupAudioFocusAndMediaControls();
            // Started last, after setSocketServiceState(true), because the loop's
            // shouldContinueReconnectLoop reads that flag and would otherwise exit immediately.
            startReconnectLoop();
        } else if (action.equals(PttRealtimeConstants.ACTION.CHANGETG_ACTION)) {
            Log.i("SocketService", "Clicked CHANGETG_ACTION");

        } else if (action.equals(PttRealtimeConstants.ACTION.PLAY_ACTION)) {
            Log.i("SocketService", "Clicked Play");

        } else if (action.equals(PttRealtimeConstants.ACTION.NEXT_ACTION)) {
            Log.i("SocketService", "Clicked Next");

        } else if (action.equals(PttRealtimeConstants.ACTION.STOPFOREGROUND_ACTION)) {
            Log.i("SocketService", "Received Stop Foreground Intent");
            connLogInfo("service stop: user STOPFOREGROUND endpoint=" + connEndpointSummary() + " " + connSocketStateLine());
            // Reminders are cancelled at once, even when the stop itself is deferred.
            mMsgReminderHandler.removeCallbacks(mAlertReminderRunnable);
            mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
            // With acks outstanding the stop is deferred: decrementPendingAcks finishes it when
            // the last ack arrives, or the ten-second timeout forces it.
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
        // Every handled action returns START_STICKY, so the system may restart the service later;
        // that restart arrives with a null intent, which the start of this method turns into a
        // stop.
        return Service.START_STICKY;
    }

    private static final String TAG = "SocketService";

    /**
     * Emits affiliatescan for scan list talkgroups when connected and scanning is enabled,
     * skipping the current target, which is affiliated through affiliate instead.
     */
    private void affiliateScanList() {
        if (mRealtimeChannel != null && mRealtimeChannel.connected() && ((PttSocketServiceApplication) this.getApplication()).isScanEnabled()) {
            for (Talkgroup tg : talkgroupHandler.getScanListTalkgroups()) {
                // The target is skipped so it is not affiliated twice under two roles.
                if (tg.getID() == ((PttSocketServiceApplication) this.getApplication()).getTargetTGID()) {
                    continue;
                }
                mRealtimeChannel.emit("affiliatescan", tg.getID());
                Log.d("IO_EMIT_AFFILIATESCAN", String.valueOf(tg.getID()));
            }
        }
    }

    /**
     * No connection check is needed here since deaffiliateTG checks and returns when disconnected.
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
        // Runs on its own thread from onAuthenticated; a missing channel just returns.
        if (mRealtimeChannel == null) {
            return;
        }
        try {
            List<Talkgroup> tgs = talkgroupHandler.getAllTalkgroups();
            for (int i = 0; i < tgs.size(); i++) {
                int id = tgs.get(i).getID();
                // Ids below 0 or above 59999 are skipped, such as -999 used for this device's own
                // DNI entry and the large hash-derived ids of peer contacts.
                if (id < 0 || id > 59999) {
                    continue;
                }
                // One group_join per talkgroup; an exception stops the loop and is logged, so
                // later ids in the list are not joined.
                mRealtimeChannel.emit("group_join", new JSONObject().put("id", id));
            }
        } catch (Exception e) {
            Log.w(TAG, "joinServerGroupsForKnownTalkgroups", e);
        }
    }

    /** {@code G} / {@code g} / {@code B} / {@code b}-prefixed talkgroup type: group or broadcast. */
    private static boolean isGroupOrBroadcastVoice(String tgType) {
        // Empty or null types count as neither group nor broadcast; a type such as Group matches
        // because only its first letter is checked.
        if (tgType == null || tgType.length() == 0) {
            return false;
        }
        char c = tgType.charAt(0);
        return c == 'G' || c == 'g' || c == 'B' || c == 'b';
    }

    /**
     * Reports "busy but undecryptable" group or broadcast voice: the flag is set and lastRXMessage
     * refreshed so RXTask keeps the transmission open, RXTask starts if idle, otherwise UI
     * refreshes are limited to one per 400 ms.
     */
    private void signalGroupBroadcastEncryptedNoKeyBusy(PttSocketServiceApplication app) {
        app.setRxGroupEncryptedNoKey(true);
        // Refreshing lastRXMessage extends the transmission for two more seconds, so a long
        // undecryptable talkspurt shows as one busy period.
        lastRXMessage = System.currentTimeMillis();
        app.setLastRXMessage(lastRXMessage);
        // When RXTask is just starting it refreshes the UI itself, so no extra broadcast is sent
        // here.
        if (!app.getRxStatus()) {
            new RXTask().execute();
            return;
        }
        long now = System.currentTimeMillis();
        // Example: refreshes at 1000 ms and 1200 ms; the second is skipped because 200 is below
        // 400.
        if (now - lastRxBusyUiBroadcastMs < RX_BUSY_UI_BROADCAST_MIN_MS) {
            return;
        }
        lastRxBusyUiBroadcastMs = now;
        updateActivityFragment();
    }

    /**
     * Label for private voice: a valid DNI is formatted as a dial address, else the supplied name,
     * else an empty string.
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
        // The sender's dial address takes the place of the group title when the DNI is valid, so
        // the UI shows who is talking rather than which group.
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
        // Voice addressed to this DNI is shown as private (type P) with the peer label and no
        // group channel label; anything else is shown under its group id and title.
        if (pr.routeDni != null && pr.routeDni.equals(mine)) {
            app.setRxGroupChannelLabel("");
            app.setRXDestinationTGType("P");
            // Negative source ids are shown as 0.
            app.setRXDestinationTGID(tgid < 0 ? 0 : tgid);
            app.setRXDestinationTGLabel(rxPrivatePeerLabel(srcDni16, srcUserName));
        } else {
            app.setRXDestinationTGType(dstType != null ? dstType : "G");
            // Without a valid route group the id is 0, and no label lookup is made.
            int gid = pr.routeGroup >= 0 ? pr.routeGroup : 0;
            app.setRXDestinationTGID(gid);
            String ch = "";
            if (gid > 0) {
                ch = getTalkgroupLabel(gid);
            }
            // When the lookup yields nothing, the numeric id itself becomes the channel label, so
            // 42 with no stored label shows as 42.
            if (ch == null || ch.isEmpty()) {
                ch = String.valueOf(gid);
            }
            app.setRxGroupChannelLabel(ch);
            app.setRXDestinationTGLabel(rxGroupRxLabel(ch, srcDni16));
        }
    }

    /**
     * Incoming call log entry whose source DNI is taken from the voice envelope through
     * VoiceV2Envelope, so the log shows who spoke.
     */
    private static CallLog buildRxCallLog(
        int id,
        int direction,
        int sourceTG,
        int targetTG,
        long epochTime,
        String callType,
        org.json.JSONObject p) {
        String src16 = VoiceV2Envelope.normalizedSrcDni16ForCallLog(p);
        return new CallLog(id, direction, sourceTG, targetTG, epochTime, callType, src16, "");
    }

    /**
     * On the first packet of a talkspurt, resolves {@code "GRP:v1:<hash>"} into a cached SecretKeySpec
     * for the sender.
     *
     * <p>Returns {@code true} when the remote group key was found, not expired, and cached; {@code false}
     * when the header is absent, the hash is not in inventory, or the key has expired.
     */
    private boolean handleGroupKeySeq0(String voicePeerKey, String groupKeySeq0Field) {
        // Resolves a GRP:v1: key announcement to a cached key for this sender; the inventory
        // lookup is by lowercase hash.
        try {
            if (groupKeySeq0Field == null || !groupKeySeq0Field.startsWith(GRP_V1_PREFIX)) {
                return false;
            }
            // Example: GRP:v1: AbCd with a trailing space becomes abcd before the lookup.
            String hashHex = groupKeySeq0Field.substring(GRP_V1_PREFIX.length()).trim().toLowerCase();
            if (hashHex.length() == 0) {
                return false;
            }

            GroupKeyEntry remote = ((PttSocketServiceApplication) this.getApplication()).getGroupKeyInventory().get(hashHex);
            if (remote == null) {
                return false; // key not in inventory
            }

            // Check expiry before using.
            long now = System.currentTimeMillis();
            // An expired key is refused here, so voice under it is treated as having no key.
            if (remote.isExpired(now)) {
                return false; // expired
            }

            // Cache the remote key for this sender
            groupRxKeyByPeer.put(voicePeerKey, AESEncryption.keySpecFromRawBytes(remote.getKeyBytes()));
            ((PttSocketServiceApplication) this.getApplication()).setRxVoiceRemoteGroupKeyId(hashHex);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "handleGroupKeySeq0", e);
        }
        return false;
    }

    /** Best-effort host from a PTT server URL; ws/wss schemes are retried as http/https. */
    private static String hostFromPttServerUrl(String serverUrl) {
        // Host of the server URL: first parsed as given, then with ws and wss rewritten to http
        // and https; null when neither parse yields a host.
        if (serverUrl == null || serverUrl.length() == 0) {
            return null;
        }
        try {
            // URI.create throws on malformed input; that case falls through to the second attempt.
            URI u = URI.create(serverUrl);
            String h = u.getHost();
            if (h != null && h.length() > 0) {
                return h;
            }
        } catch (Exception ignored) {
            // fall through
        }
        // Second attempt after rewriting the WebSocket schemes; a value such as host:port without
        // a scheme still has no host and returns null.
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
            return null;
        }
    }

    /**
     * Effective TCP port of a PTT server URL. When the URL has no port, 443 or 80 is inferred from the
     * scheme; otherwise 31000 is used.
     */
    private static int tcpPortFromPttServerUrl(String serverUrl) {
        // Port of the server URL: an explicit port wins, otherwise 443 for https or wss and 80 for
        // http or ws, and 31000 when nothing can be determined.
        int fallback = 31000;
        if (serverUrl == null || serverUrl.length() == 0) {
            return fallback;
        }
        // First attempt with the URL as given; example: wss with no port gives 443, http with port
        // 8080 gives 8080.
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
        // Second attempt after rewriting ws and wss, using the same rules; a string without a
        // scheme ends with the 31000 fallback.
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

    private void handleUdpVoiceFrame(UdpVoiceFrame f) {
        // UDP frames are turned into the same JSON envelope as socket voice, so both transports
        // share one receive pipeline; the transport label becomes UDP.
        try {
            String mine = ((PttSocketServiceApplication) this.getApplication()).getMyDni();
            String payloadB64 = PttAndroidBase64.encodeNoWrap(f.getPayload());
            byte[] iv = f.getIv();
            String ivB64 = (iv != null && iv.length > 0) ? PttAndroidBase64.encodeNoWrap(iv) : null;
            // An empty IV becomes null so the envelope carries no IV and the frame is handled as
            // plaintext.
            JSONObject json = VoiceV2Envelope.fromUdpVoiceFrame(f, mine, payloadB64, ivB64);
            handleVoiceDataV2(json, "UDP");
        } catch (Exception e) {
            Log.e(TAG, "[UDP] handleUdpVoiceFrame", e);
        }
    }

    private void emitVoiceDataTcp(JSONObject pttMessage) {
        // The parse is for the seq-0 log line only; a parse failure is ignored and the frame is
        // still emitted.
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
     * Sends UDP probes on a background daemon thread until the path is confirmed, the policy says
     * stop, the UDP socket is replaced, or the attempt limit is reached.
     */
    private void scheduleUdpProbe(String ust, boolean udpPathAlreadyAvailable) {
        final UdpVoiceSocket sock = mUdpVoiceSocket;
        final PttSocketServiceApplication appProbe = (PttSocketServiceApplication) getApplication();
        if (sock == null || ust == null || ust.length() == 0) {
            return;
        }
        // The attempt limit depends on whether the path was already verified, as decided by
        // UdpVoiceSessionPolicy.
        final int maxAttempts = UdpVoiceSessionPolicy.maxProbeAttempts(udpPathAlreadyAvailable);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < maxAttempts; i++) {
                    // Stops when the UDP socket was replaced or closed after this probe run began,
                    // so an old run cannot probe with a stale socket.
                    if (mUdpVoiceSocket != sock) {
                        return;
                    }
                    sock.sendProbe(ust);
                    try {
                        Thread.sleep(UdpVoiceSessionDefaults.PROBE_RETRY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Checked after each retry wait, so the loop ends soon after onUdpReachable
                    // sets the path flag.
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
        // Daemon so a probe run does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * seq-0 fallbacks log at debug level and later frames at verbose level, so one line per
     * talkspurt shows up at normal levels.
     */
    private void logUdpGateFail(int seq, String detail) {
        if (seq == 0) {
            Log.d(TAG, "[UDP-GATE] TCP fallback seq=0 " + detail);
        } else {
            Log.v(TAG, "[UDP-GATE] TCP fallback seq=" + seq + " " + detail);
        }
    }

    /**
     * Sends one outgoing voice frame: returns true only when it went out over UDP; false means it
     * was sent over the socket, or not sent at all when the socket is down or the planner forbids
     * both.
     */
    @Override
    public boolean sendVoiceOrUdp(org.json.JSONObject pttMessage) {
        // Without a connected socket nothing is sent, not even over UDP.
        if (mRealtimeChannel == null || !mRealtimeChannel.connected()) {
            Log.v(TAG, "[UDP-GATE] skip emit (no TCP socket) connected=" + (mRealtimeChannel != null && mRealtimeChannel.connected()));
            return false;
        }
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        final VoiceV2Envelope.VoiceV2MediaFields fields;
        // An unparsable frame is sent over the socket unchanged.
        try {
            fields = VoiceV2Envelope.parseMediaFields(pttMessage);
        } catch (JSONException e) {
            Log.w(TAG, "[UDP-GATE] parseMediaFields failed — emit TCP", e);
            emitVoiceDataTcp(pttMessage);
            return false;
        }
        final int seq = fields.seq;
        // A seq-0 frame with a UUID starts a new talkspurt id that later frames of the same
        // transmission reuse.
        if (seq == 0 && fields.talkspurtUUID != null && fields.talkspurtUUID.length() > 0) {
            mUdpTxTalkspurtUuid = fields.talkspurtUUID;
        }
        String talkspurtUuid = mUdpTxTalkspurtUuid;
        String myDni = app.getMyDni();
        // The envelope target is the peer DNI when one is selected, otherwise the target talkgroup
        // id, as decided by VoiceV2Routing.
        Object envelopeTgid = VoiceV2Routing.voiceEnvelopeTgid(app.getTargetPeerDni(), app.getTargetTGID());
        // A missing IV becomes an empty array, which the planner receives for unencrypted voice.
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
        // The planner takes the UDP socket state and the frame and returns either a UDP packet,
        // permission to emit over the socket, or neither, plus log and path-flag instructions.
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
        // Neither UDP nor socket allowed: the frame is dropped.
        if (!plan.mayEmitTcp && plan.udpPacketOrNull == null) {
            return false;
        }
        // When a UDP packet is planned, a failed or throwing send clears the path flag and this
        // frame goes over the socket, so later frames also go over the socket until a probe
        // restores the path.
        if (plan.udpPacketOrNull != null) {
            try {
                // A true result ends the method; nothing is emitted over the socket for this
                // frame.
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
            // Reached after a UDP send returned false or threw.
            app.setUdpPathAvailable(false);
            updateActivityFragment();
            emitVoiceDataTcp(pttMessage);
            return false;
        }
        // The remaining branches are the planner's plain "use the socket" result with its optional
        // warning, path reset and gate log.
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
        // Socket emit for the TCP case; the method still returns false since UDP was not used.
        emitVoiceDataTcp(pttMessage);
        return false;
    }


    /**
     * Lets the floor request path set the talkspurt id before the first voice frame is sent.
     */
    @Override
    public void setUdpTxTalkspurtUuidForFloor(String talkspurtUuid) {
        mUdpTxTalkspurtUuid = talkspurtUuid;
    }

    /**
     * Sends floor_request with an ack and reports exactly one result to the listener on the main
     * thread: the server reply or TARGET_OFFLINE after three seconds. A null listener means
     * nothing is sent.
     */
    @Override
    public void emitFloorRequest(final JSONObject message, final PttFloorRequestListener listener) {
        if (listener == null) {
            return;
        }
        PttRealtimeChannel channel = mRealtimeChannel;
        // Offline is reported immediately, without waiting for the timeout.
        if (channel == null || !channel.connected()) {
            listener.onFloorRequestResult(false, "TARGET_OFFLINE");
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        // Shared by the timeout and the ack; whichever flips it first reports, and the other
        // returns without reporting.
        final AtomicBoolean settled = new AtomicBoolean(false);
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // A late timeout after the ack has already reported does nothing.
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
        // Posted before emitting, so even an ack that never arrives ends in a result.
        ui.postDelayed(timeout, FLOOR_REQUEST_TIMEOUT_MS);
        channel.emitWithAck("floor_request", new PttEmitAck() {
            @Override
            public void call(Object... args) {
                // A late ack after the timeout already reported is dropped.
                if (!settled.compareAndSet(false, true)) {
                    return;
                }
                ui.removeCallbacks(timeout);
                boolean ok = false;
                String reason = "INVALID_PAYLOAD";
                // Example: {ok:true} gives (true, ""); {ok:false} without reason gives (false,
                // INVALID_PAYLOAD); a non-object reply also gives (false, INVALID_PAYLOAD).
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

    private static final String GRP_V1_PREFIX = "GRP:v1:";

    /**
     * Result of the decode step: earlyReturn tells handleVoiceDataV2 to stop, otherwise decoded
     * holds the Opus payload.
     */
    private static final class VoiceV2DecodeResult {
        final boolean earlyReturn;
        @Nullable
        final byte[] decoded;

        VoiceV2DecodeResult(boolean earlyReturn, @Nullable byte[] decoded) {
            this.earlyReturn = earlyReturn;
            this.decoded = decoded;
        }
    }
    /**
     * Builds the floor request for the current target. Group and broadcast targets announce their
     * current TX group key as GRP:v1:<keyId> when it is not expired; private targets with a KEM
     * key get a fresh encapsulated session key; otherwise the key field is null.
     */
    public static JSONObject buildFloorRequestPayload(PttSocketServiceApplication app, int talkspurt, String talkspurtUuid, String talkspurtSigB64) throws Exception {
        // A missing or malformed DNI throws, so no floor request can be built without a 16-digit
        // identity.
        String myDNI = app.getMyDni();
        if (myDNI == null || myDNI.length() != 16) {
            throw new IllegalStateException("myDni");
        }
        String targetType = app.getTargetTGType();
        // Only uppercase G and B count here, while isGroupOrBroadcastVoice on the receive side
        // also accepts lowercase.
        boolean isGroup = "G".equals(targetType) || "B".equals(targetType);

        String sessionKeyField = "";
        if (isGroup) {
            GroupKeyInventory groupKeyInventory = app.getGroupKeyInventory();
            // The TX key id is the key the inventory has chosen for transmitting to this
            // talkgroup; no key means clear group voice.
            String keyId = groupKeyInventory.getTxKeyId(app.getTargetTGID());
            if (keyId != null) {
                GroupKeyEntry entry = groupKeyInventory.get(keyId);
                long now = System.currentTimeMillis();
                // Expired TX keys are not announced, which matches the key expiry notice text that
                // TX falls back to cleartext.
                if (entry != null && !entry.isExpired(now)) {
                    sessionKeyField = GRP_V1_PREFIX + keyId;
                }
            }
        } else if (app.getTargetTGKemPublicKeyRawBytes() != null) {
            sessionKeyField = buildPrivateSessionKeyFieldForFloor(app);
        }
        // An empty field is sent as null rather than an empty string.
        if (sessionKeyField.length() <= 0) {
            sessionKeyField = null;
        }
        // The DSA public key is preferred as the source key; without it the RSA key is sent.
        byte[] pqDsaPub = app.getMyDsaPublicKeyRawBytes();
        String srcPubKeyXB64 = pqDsaPub != null
                ? PttAndroidBase64.encodeNoWrap(pqDsaPub)
                : PttAndroidBase64.encodeNoWrap(app.getMyPublicKey().getEncoded());
        return FloorRequestV2.build(
                myDNI,
                VoiceV2Routing.voiceEnvelopeTgid(app.getTargetPeerDni(), app.getTargetTGID()),
                System.currentTimeMillis(),
                talkspurt,
                talkspurtUuid,
                talkspurtSigB64,
                srcPubKeyXB64,
                sessionKeyField);
    }

    private static String buildPrivateSessionKeyFieldForFloor(PttSocketServiceApplication app) throws Exception {
        // Clears any earlier pending key first, so a failed encapsulation cannot leave a key from
        // an older floor request.
        app.clearPendingPrivateTxAes256();
        byte[] theirMlKemPubRaw = app.getTargetTGKemPublicKeyRawBytes();
        if (theirMlKemPubRaw == null) {
            throw new IllegalStateException("No ML-KEM public key for target device");
        }
        // Encapsulating to the peer's ML-KEM key yields a ciphertext for the peer and a shared
        // secret kept here.
        PttPQCrypto.KemEncapsulation encap = PttPQCrypto.mlKemEncapsulate(theirMlKemPubRaw);
        // The shared secret becomes the pending AES key for this device's next private
        // transmission.
        app.setPendingPrivateTxAes256(AESEncryption.keySpecFromRawBytes(encap.sharedSecret));
        String kemB64 = PttAndroidBase64.encodeNoWrap(encap.ciphertext);
        // Signing the ciphertext with this device's ML-DSA key lets the receiver check it came
        // from this sender; handleSessionKeyV2 verifies it.
        byte[] pqDsaSig = PttPQCrypto.mlDsaSign(app.getMyDsaPrivKey(), encap.ciphertext);
        String pqDsaSigB64 = PttAndroidBase64.encodeNoWrap(pqDsaSig);
        // Example layout: CT|SIG, the two Base64 parts joined by a pipe, which handleSessionKeyV2
        // splits at the first pipe.
        return kemB64 + "|" + pqDsaSigB64;
    }

    private void handleFloorKeyDelivery(@Nullable JSONObject data, @Nullable PttEmitAck callback) {
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        // The coordinator does the protocol work; this wiring gives it this device's DNI, the
        // five-minute replay window and handleSessionKeyV2.
        FloorKeySocketCoordinator.handleFloorKeyDelivery(
                data,
                callback,
                new FloorKeySocketCoordinator.Deps() {
                    @Override
                    public String myDni() {
                        return app.getMyDni();
                    }

                    @Override
                    public boolean isFloorKeyReplayDuplicate(String speaker, String talkspurtUuid) {
                        return mFloorKeyReplay.isDuplicate(speaker, talkspurtUuid);
                    }

                    @Override
                    public void recordFloorKeyReplay(String speaker, String talkspurtUuid) {
                        mFloorKeyReplay.record(speaker, talkspurtUuid);
                    }

                    @Override
                    public boolean handleSessionKeyV2(String speaker, String combined, int talkspurt) {
                        return SocketService.this.handleSessionKeyV2(speaker, combined, talkspurt);
                    }

                    @Override
                    public void logWarning(String message, @Nullable Exception exception) {
                        if (exception == null) {
                            Log.w(TAG, message);
                        } else {
                            Log.w(TAG, message, exception);
                        }
                    }
                });
    }

    private void handleVoiceDataV2(@Nullable JSONObject data, @Nullable String transport) {
        // Received voice is ignored while this device is transmitting or in VOX.
        if (((PttSocketServiceApplication)getApplication()).getTxStatus() == true ||
                ((PttSocketServiceApplication)getApplication()).getVOXStatus() == true ) {
            Log.d(TAG,"[v2-rx] return: tx/vox active");
            return;
        }
        try {
            VoiceV2RxFrame frame = parseVoiceV2FrameOrReturn(data, transport);
            if (frame == null) {
                return;
            }
            // Identity is checked before the key field is used, so a seq-0 frame whose signature
            // fails cannot install a session key.
            if (!verifyVoiceV2Seq0TalkspurtIdentityOrReturn(frame)) {
                return;
            }
            // A private session key carried on seq 0 is applied before routing, so the decrypt
            // step of this same frame can use it.
            applyVoiceV2SessionKeyFromSeq0IfPresent(frame);
            // Route priority and the RX labels are settled before decryption, so frames from a
            // losing route are dropped without decrypt work.
            if (!applyRxUiStateFromVoiceV2Frame(frame, data)) {
                return;
            }
            // A group key announcement that cannot be resolved stops here and shows the channel as
            // busy without a key.
            if (!voiceV2PrepareGroupKeyAnnounceOrReturn(frame)) {
                return;
            }
            // Decrypts with the cached group key, the router or the plaintext path, as chosen by
            // voiceV2DecodePayloadOrReturn.
            VoiceV2DecodeResult decoded = voiceV2DecodePayloadOrReturn(frame, data, transport);
            if (decoded.earlyReturn) {
                return;
            }
            byte[] payload = decoded.decoded;
            PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
            // A non-empty IV marks the active transmission as encrypted for the UI.
            app.setActiveVoiceRxEncrypted(frame.iv != null && frame.iv.length > 0);
            if (frame.seq == 0) {
                updateActivityFragment();
            }
            // Decodes Opus to PCM, queues it and starts RXTask if needed.
            enqueueVoiceV2PcmAndStartRx(frame.mf.encoding, frame.seq, payload, app);
        } catch (JSONException e) {
            Log.e(TAG, "handleVoiceDataV2", e);
        }
    }

    @Nullable
    private VoiceV2RxFrame parseVoiceV2FrameOrReturn(@NonNull JSONObject data, @Nullable String transport) throws JSONException {
        // Parses media fields and route; returns null when the route, the payload or the sender
        // key is missing, which makes handleVoiceDataV2 drop the frame.
        VoiceV2Envelope.VoiceV2MediaFields mf = VoiceV2Envelope.parseMediaFields(data);
        if (mf.seq == 0) {
            Log.d("IO_EVENT_VOICE_DATA", "v2 transport=" + transport + " seq=0");
        }
        // A missing or invalid tgid gives a null route and the frame is dropped.
        VoiceV2Routing.ParsedVoiceRoute vr = VoiceV2Routing.parseVoiceRouteFromEnv(data);
        if (vr == null) {
            Log.e(TAG,"[v2-rx] missing or invalid tgid");
            return null;
        }
        String incomingRouteKey = vr.routeKey();
        String voicePeerKey = VoiceV2Routing.voicePeerKeyFromEnv(data);
        String tgType = mf.tgType;
        int src = mf.src;
        int seq = mf.seq;
        // Frames without a payload are dropped.
        if (!mf.hasPayload()) {
            Log.d(TAG,"[v2-rx] return: no payload seq=" + seq);
            return null;
        }
        // The payload is Base64-decoded here; the later decode steps receive bytes.
        byte[] payload = PttAndroidBase64.decodeNoWrap(mf.payloadB64);

        String ivB64 = mf.ivB64;
        // No IV becomes an empty array, which voiceV2DecodePayloadOrReturn treats as plaintext.
        byte[] currIV = (ivB64 != null && !ivB64.isEmpty()) ? PttAndroidBase64.decodeNoWrap(ivB64) : new byte[0];
        Log.d(TAG, "[v2-rx] transport=" + transport + " seq=" + seq + " route=" + incomingRouteKey
                + " peerKey=" + voicePeerKey + " iv.len=" + (currIV != null ? currIV.length : 0)
                + " payload.len=" + (payload != null ? payload.length : 0));

        // Without a sender DNI or UUID there is no key to look keys up under, so the frame is
        // dropped.
        if (voicePeerKey.isEmpty()) {
            Log.d(TAG,"[v2-rx] return: no srcDni/srcUUID");
            return null;
        }
        String keyField = mf.keyField;
        return new VoiceV2RxFrame(
                data,
                mf,
                vr,
                incomingRouteKey,
                voicePeerKey,
                src,
                seq,
                tgType,
                payload,
                currIV,
                keyField);
    }

    /** @return {@code false} if caller should return from {@link #handleVoiceDataV2}. */
    private boolean verifyVoiceV2Seq0TalkspurtIdentityOrReturn(@NonNull VoiceV2RxFrame frame) {
        // Checks identity only on seq 0 frames carrying a talkspurt UUID, a signature and a source
        // key; other frames pass unchecked. A valid 16-digit DNI must match the DNI derived from
        // the key, otherwise the peer key must equal the key's hash prefix; then the RSA signature
        // over the UUID must verify.
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        int seq = frame.seq;
        String voicePeerKey = frame.voicePeerKey;

        String talk = mf.talkspurtUUID;
        String sig = mf.talkspurtSig;
        String srcRsaPk = mf.srcPubKeyB64;
        // The checks here run on the first frame of a transmission; later frames rely on the
        // session established by it.
        if (seq == 0 && talk != null && sig != null && srcRsaPk != null && !srcRsaPk.isEmpty()) {
            try {
                byte[] derRsa = PttAndroidBase64.decodeNoWrap(srcRsaPk);
                // The parsed RSA key is cached per voice peer key once it passes the DNI or hash
                // check below, and reused on later seq-0 frames from the same peer.
                PublicKey rsaPub = pubKeyCache.get(voicePeerKey);
                // When a key is already cached for this peer, the cached key is used and the key
                // bytes in this frame are not parsed.
                if (rsaPub == null) {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    rsaPub = kf.generatePublic(new X509EncodedKeySpec(derRsa));
                }
                // srcDniDigits is the digits-only DNI from the envelope; a DNI-less sender is
                // identified by its peer key instead.
                String dni16 = mf.srcDniDigits;
                // The sender's claimed DNI must be the one DniCalculator derives from the key,
                // which binds the key to the number.
                if (dni16.length() == 16 && DniCalculator.isValid(dni16)) {
                    String dni = DniCalculator.deriveFromPublicKey(rsaPub);
                    if (dni == null || !dni.equals(dni16)) {
                        Log.e(TAG, "[PTT-v2] DNI/key mismatch");
                        Log.d(TAG,"[v2-rx] return: DNI mismatch");
                        return false;
                    }
                } else {
                    // Without a DNI the peer key must equal the first 8 bytes of the SHA-256 of
                    // the key's DER form as 16 hex characters.
                    byte[] rsaDer = rsaPub.getEncoded();
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(rsaDer);
                    StringBuilder sb = new StringBuilder(16);
                    // Example: hash bytes 0x0a and 0xff give 0aff; 8 bytes give 16 hex digits,
                    // compared case-insensitively.
                    for (int i = 0; i < 8; i++) {
                        sb.append(String.format("%02x", hash[i] & 0xff));
                    }
                    String expectedPeerKey = sb.toString();
                    if (!expectedPeerKey.equalsIgnoreCase(voicePeerKey)) {
                        Log.e(TAG, "[PTT-v2] UUID/key hash mismatch peerKey=" + voicePeerKey
                                + " expected=" + expectedPeerKey);
                        Log.d(TAG,"[v2-rx] return: UUID mismatch");
                        return false;
                    }
                }
                // The key is cached only after the DNI or hash check passed.
                pubKeyCache.put(voicePeerKey, rsaPub);
                // The signature covers the UTF-8 bytes of the talkspurt UUID.
                Signature sv = PttAndroidRsaCrypto.rsaSha256Signature();
                sv.initVerify(rsaPub);
                sv.update(talk.getBytes(StandardCharsets.UTF_8));
                if (!sv.verify(PttAndroidBase64.decodeNoWrap(sig))) {
                    Log.e(TAG, "[PTT-v2] SIG_FAIL peerKey=" + voicePeerKey + " talkspurt=" + mf.talkspurt);
                    Log.d(TAG,"[v2-rx] return: sig verify fail");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "[PTT-v2] verify error", e);
                Log.d(TAG,"[v2-rx] return: verify exception");
                return false;
            }
        }
        return true;
    }

    private void applyVoiceV2SessionKeyFromSeq0IfPresent(@NonNull VoiceV2RxFrame frame) throws JSONException {
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        int seq = frame.seq;
        String voicePeerKey = frame.voicePeerKey;
        String keyField = frame.keyField;
        // A GRP:v1: key field is handled by the group key step instead; other non-empty fields on
        // seq 0 are private session keys.
        if (seq == 0 && keyField != null && !keyField.isEmpty()
                && !keyField.startsWith(GRP_V1_PREFIX)) {
            // Removing a cached group key for this sender makes the decrypt step skip the group
            // path and use the private key through the router.
            groupRxKeyByPeer.remove(voicePeerKey);
            // -1 is passed when the frame carries no talkspurt number.
            int ts = mf.hasTalkspurtField ? mf.talkspurt : -1;
            handleSessionKeyV2(voicePeerKey, keyField, ts);
        }
    }

    private boolean applyRxUiStateFromVoiceV2Frame(@NonNull VoiceV2RxFrame frame, @NonNull JSONObject data) {
        VoiceV2Routing.ParsedVoiceRoute vr = frame.vr;
        String incomingRouteKey = frame.incomingRouteKey;
        int seq = frame.seq;
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        String voicePeerKey = frame.voicePeerKey;
        String tgType = frame.tgType;
        int src = frame.src;
        PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
        String dni = app.getMyDni();
        // The source id is clamped so negative values become -1 for the labels.
        int srcTgid = src >= 0 ? src : -1;
        Log.d(TAG, "[v2-rx] route check: routeGroup=" + vr.routeGroup + " routeDni=" + vr.routeDni
                + " targetTGID=" + app.getTargetTGID() + " targetPeerDni='" + app.getTargetPeerDni()
                + "' scanEnabled=" + app.isScanEnabled() + " myDni=" + dni);
        int mypriority;
        // Priorities: voice to this DNI is 1; the selected group (with no peer selected) or the
        // selected peer is 2; a scan-list group while scanning is 3; anything else is dropped.
        if (vr.routeDni != null && vr.routeDni.equals(dni)) {
            mypriority = 1;
        } else if (vr.routeGroup >= 0 && vr.routeGroup == app.getTargetTGID()
                && app.getTargetPeerDni().isEmpty()) {
            mypriority = 2;
        } else if (vr.routeDni != null && vr.routeDni.equals(app.getTargetPeerDni())) {
            mypriority = 2;
        } else if (!app.isScanEnabled()) {
            Log.d(TAG,"[v2-rx] return: not my route/target, scan disabled seq=" + seq + " key=" + incomingRouteKey);
            return false;
        } else {
            // Scanned voice needs a stored talkgroup flagged as scan; unknown groups and peers are
            // dropped.
            Talkgroup tg = vr.routeGroup >= 0 ? talkgroupHandler.getTalkgroup(vr.routeGroup) : null;
            if (tg == null || !tg.isScan()) {
                Log.d(TAG,"[v2-rx] return: tg null or not scan seq=" + seq);
                return false;
            }
            mypriority = 3;
        }
        // Arbitration inside the two-second window: a better priority takes over and clears the
        // queue; a worse one is dropped; the same priority continues only on the same route key.
        // After the window, the incoming route takes over.
        long now = System.currentTimeMillis();
        // Example: a scanned group (P3) is playing and private voice (P1) arrives 500 ms later: it
        // takes over; a different scanned group arriving within 2 s of the last frame is dropped.
        int newRouteKey = vr.routeHashId();
        // Measured from the last accepted frame, so a long transmission keeps its priority as long
        // as frames keep coming.
        if (now - lastRXMessage < lastRXMessageThreshold) {
            if (mypriority < activeRXPriority) {
                Log.d(TAG, "Priority Switch (v2): " + activeVoiceRouteKey + " (P" + activeRXPriority + ") -> " + incomingRouteKey + " (P" + mypriority + ")");
                activeRXPriority = mypriority;
                activeRXTGID = newRouteKey;
                activeVoiceRouteKey = incomingRouteKey;
                // Clearing the queue discards buffered audio of the lower-priority route, so the
                // switch is heard at once.
                if (playbackQueue != null) playbackQueue.clear();

                updateActivityFragment();
            } else if (mypriority != activeRXPriority) {
                Log.d(TAG, "[v2-rx] return: lower priority seq=" + seq + " p=" + mypriority + " activeP=" + activeRXPriority);
                return false;
            } else if (!incomingRouteKey.equals(activeVoiceRouteKey)) {
                Log.d(TAG, "[v2-rx] return: same priority different route seq=" + seq);
                return false;
            }
        } else {
            // No transmission is active within the window, so this frame's route becomes the
            // active one.
            activeRXPriority = mypriority;
            activeRXTGID = newRouteKey;
            activeVoiceRouteKey = incomingRouteKey;
        }
        // Only accepted frames refresh the time, so dropped frames cannot keep an old transmission
        // open.
        lastRXMessage = System.currentTimeMillis();
        app.setLastRXMessage(lastRXMessage);
        // The peer key is passed as the fallback name for private voice from senders without a
        // valid DNI.
        applyRxDestinationLabels(app, vr, dni, voicePeerKey, mf.srcDniDigits, srcTgid, tgType);
        Log.d(TAG, "[v2-rx] accept seq=" + seq + " route=" + incomingRouteKey + " (lastRXMessage updated)");

        // RX status is still false on the first frame of a transmission, so the chirp, vibration
        // and call log entry happen once per transmission start.
        if (((PttSocketServiceApplication)getApplication()).getRxStatus() == false) {
            if ( ((PttSocketServiceApplication)getApplication()).getPTTCallChirpEnabled() == true) {
                try {
                    playProfileTone("TONE_PTT_RX_BEGIN", ToneGenerator.TONE_CDMA_INTERCEPT, 150);
                    playVibration("TONE_PTT_RX_BEGIN", 150L);
                } catch(Exception e) { Log.d(TAG, "ex:" + e.toString());}
            }
            // The id is the current time masked to 31 bits, which keeps it non-negative.
            int id = (int) (System.currentTimeMillis() & 0x7fffffff);
            callLogHandler.addCallLog(buildRxCallLog(
                    id,
                    0,
                    0,
                    ((PttSocketServiceApplication)getApplication()).getRXDestinationTGID(),
                    System.currentTimeMillis() / 1000L,
                    ((PttSocketServiceApplication)getApplication()).getRXDestinationTGType(),
                    data));
        }
        return true;
    }

    /**
     * Clears the remote group key id on seq 0 of group/broadcast voice and requires a usable
     * {@code GRP:v1:} key when the frame announces one.
     */
    private boolean voiceV2PrepareGroupKeyAnnounceOrReturn(@NonNull VoiceV2RxFrame frame) {
        // On seq 0 of group or broadcast voice the remote group key id is cleared; a GRP:v1:
        // announcement must then resolve to a valid cached key or the frame is dropped.
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        int seq = frame.seq;
        String tgType = frame.tgType;
        String keyField = frame.keyField;
        String voicePeerKey = frame.voicePeerKey;

        // Group and broadcast types are told apart from private by the first letter of tgType.
        boolean groupOrBroadcastVoice = isGroupOrBroadcastVoice(tgType);
        // Cleared per talkspurt so the UI does not show the key of an earlier transmission.
        if (seq == 0 && groupOrBroadcastVoice) {
            app.setRxVoiceRemoteGroupKeyId("");
        }
        boolean hasPayloadKeyField = keyField != null && !keyField.isEmpty();
        // The announcement is checked on every frame that carries it, not just seq 0.
        if (hasPayloadKeyField && keyField.startsWith(GRP_V1_PREFIX)) {
            if (!handleGroupKeySeq0(voicePeerKey, keyField)) {
                Log.d(TAG,"[v2-rx] return: GRP key missing/expired");
                if (groupOrBroadcastVoice) {
                    signalGroupBroadcastEncryptedNoKeyBusy(app);
                }
                return false;
            }
        }
        return true;
    }

    /** Picks the decrypt path for a parsed frame: group key, decrypt router or plaintext. */
    private VoiceV2DecodeResult voiceV2DecodePayloadOrReturn(VoiceV2RxFrame frame, JSONObject voiceData, String transport) {
        // Chooses decryption: no IV means plaintext; a cached group key for this sender means
        // AES-GCM with that key; otherwise the decrypt router handles private and held frames.
        PttSocketServiceApplication application = (PttSocketServiceApplication) SocketService.this.getApplication();
        byte[] iv = frame.iv;
        byte[] voice_data = frame.voice_data;
        String tgType = frame.tgType;
        String voicePeerKey = frame.voicePeerKey;
        int seq = frame.seq;
        String keyField = frame.keyField;
        VoiceV2Envelope.VoiceV2MediaFields mf = frame.mf;
        VoiceV2Routing.ParsedVoiceRoute vr = frame.vr;

        // Plaintext path; see handleVoiceV2PlaintextOrReturn.
        if (iv == null || iv.length <= 0) {
            return handleVoiceV2PlaintextOrReturn(frame, application);
        }
        // Encrypted group traffic clears the unencrypted marker shown in the UI.
        if (isGroupOrBroadcastVoice(tgType)) {
            application.setRxVoiceGroupTrafficUnencrypted(false);
        }
        // The group key was cached by handleGroupKeySeq0 for this sender, or removed by a private
        // key on seq 0.
        SecretKeySpec groupRx = groupRxKeyByPeer.get(voicePeerKey);
        if (groupRx != null) {
            // Group: GCM-decrypt with the group key held for voicePeerKey.
            if (iv.length != 12) {
                // AES-GCM here needs a 12-byte IV; other lengths are dropped.
                Log.d("SocketService", "[v2-rx] return: group iv len");
                return new VoiceV2DecodeResult(true, null);
            }
            try {
                // The additional authenticated data is tg: plus the envelope's route suffix, so a
                // frame moved to another route fails authentication.
                byte[] decoded = AESEncryption.decryptGcm256(groupRx, iv,
                        ("tg:" + VoiceV2Routing.voiceAadSuffixFromEnv(voiceData)).getBytes(StandardCharsets.UTF_8),
                        voice_data);
                return new VoiceV2DecodeResult(false, decoded);
            } catch (AEADBadTagException e) {
                Log.d("SocketService", "[v2-rx] group GCM discard");
                if (isGroupOrBroadcastVoice(tgType)) {
                    signalGroupBroadcastEncryptedNoKeyBusy(application);
                }
                return new VoiceV2DecodeResult(true, null);
            } catch (Exception e) {
                Log.e("SocketService", "[v2] group decrypt failed", e);
                if (isGroupOrBroadcastVoice(tgType)) {
                    signalGroupBroadcastEncryptedNoKeyBusy(application);
                }
                return new VoiceV2DecodeResult(true, null);
            }
        }

        // The router covers private session keys, held frames awaiting derivation and the busy
        // signal for group voice with no key.
        VoiceRxDecryptCiphertextResult routed;
        try {
            routed = mVoiceRxDecryptRouter.decryptCiphertextBranch(voiceData, transport, mf, vr, voice_data, iv, keyField,
                    voicePeerKey, tgType, seq);
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decrypt router failed", e);
            return new VoiceV2DecodeResult(true, null);
        }
        // EARLY_RETURN covers frames the router held, dropped or will replay later.
        if (routed.status == VoiceRxDecryptCiphertextResult.Status.EARLY_RETURN) {
            return new VoiceV2DecodeResult(true, null);
        }
        return new VoiceV2DecodeResult(false, routed.opusPayload);
    }

    /** The plaintext Opus branch of {@link #voiceV2DecodePayloadOrReturn}. */
    private VoiceV2DecodeResult handleVoiceV2PlaintextOrReturn(VoiceV2RxFrame frame, PttSocketServiceApplication application) {
        // Plaintext voice: group or broadcast traffic is marked unencrypted and its key id
        // cleared, then the payload bytes are decoded with PttAndroidBase64.decodeDefaultBytes
        // before Opus decoding.
        int seq = frame.seq;
        String tgType = frame.tgType;
        byte[] voice_data = frame.voice_data;
        // Plaintext (not encrypted).
        Log.d("SocketService", "[v2-rx] unencrypted path seq=" + seq);
        // Marks group traffic unencrypted so the UI can show that the channel is clear.
        if (isGroupOrBroadcastVoice(tgType)) {
            application.setRxVoiceGroupTrafficUnencrypted(true);
            application.setRxVoiceRemoteGroupKeyId("");
        }
        try {
            // A decode failure drops the frame.
            byte[] decoded = PttAndroidBase64.decodeDefaultBytes(voice_data);
            Log.d("SocketService", "[v2-rx] decodeVoice ok seq=" + seq + " decoded.len=" + (decoded != null ? decoded.length : 0));
            return new VoiceV2DecodeResult(false, decoded);
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decodeVoice failed", e);
            Log.d("SocketService", "[v2-rx] return: decodeVoice exception");
            return new VoiceV2DecodeResult(true, null);
        }
    }

    /** Opus → PCM: decode → playbackQueue → RXTask */
    private void enqueueVoiceV2PcmAndStartRx(int voiceEncoding, int voiceSeq, byte[] opusPayload, PttSocketServiceApplication application) {
        // Decodes Opus to PCM and queues it; without a live decoder or queue the frame is skipped,
        // but RXTask is still started below.
        if (opusDecoder != null && !opusDecoder.isReleased() && playbackQueue != null) {
            // A null result means the decoder rejected the packet; nothing is queued.
            byte[] pcm = opusDecoder.decodeToByteArray(opusPayload, false);
            if (pcm != null) {
                application.setRxGroupEncryptedNoKey(false);
                PlaybackFrame frame = new PlaybackFrame(pcm, voiceEncoding);
                // Drop-oldest: with six frames waiting, one is polled out and the new frame
                // offered again; the second offer fails only if another writer refilled the queue
                // in between.
                boolean offered = playbackQueue.offer(frame);
                if (!offered) {
                    playbackQueue.poll();
                    offered = playbackQueue.offer(frame);
                }
                Log.d("SocketService", "[v2-rx] opus seq=" + voiceSeq + " pcm.len=" + pcm.length + " queueOffer=" + offered + " encoding=" + voiceEncoding);
            } else {
                Log.d("SocketService", "[v2-rx] opus seq=" + voiceSeq + " decodeToByteArray=null decoded.len=" + (opusPayload != null ? opusPayload.length : 0));
            }
        } else {
            Log.d("SocketService", "[v2-rx] opus skip seq=" + voiceSeq + " opusDecoder=" + (opusDecoder != null) + " released=" + (opusDecoder != null && opusDecoder.isReleased()) + " playbackQueue=" + (playbackQueue != null));
        }
        // Starting RXTask is what sets RX status and shows the RX notification; after that it
        // waits for silence.
        if (!((PttSocketServiceApplication) getApplication()).getRxStatus()) {
            new RXTask().execute();
        }
    }

    /**
     * Derives and stores the sender's decrypt key, then processes its held encrypted frames in order.
     */
    private void deriveAndFlush(String srcUUID) {
        // Builds the decrypt key for a sender whose secret arrived, stores it, clears the
        // in-progress flag, then decrypts the sender's held frames in arrival order. A missing
        // secret or any failure also clears the flag so a later frame can retry.
        try {
            JSONObject senderSecretKey = mPrivateVoiceRxKeyStore.optSecretKey(srcUUID);
            if (senderSecretKey == null) {
                Log.e("SocketService", "[v2] deriveAndFlush: no secretKey for srcUUID=" + srcUUID);
                mPrivateVoiceRxKeyStore.setDerivationInProgress(srcUUID, false);
                return;
            }
            // The pqKey field (the raw key in Base64) is preferred; without it the key is derived
            // from password + salt.
            String pqKeyBase64 = senderSecretKey.optString("pqKey", "");
            javax.crypto.spec.SecretKeySpec decryptKey;
            // Example: pqKey holds the Base64 raw key from an ML-KEM shared secret; an entry
            // without it is derived from password and salt.
            if (!pqKeyBase64.isEmpty()) {
                decryptKey = AESEncryption.keySpecFromRawBytes(PttAndroidBase64.decodeNoWrap(pqKeyBase64));
            } else {
                decryptKey = AESEncryption.generateSecretKeySpec256(
                        senderSecretKey.optString("password", ""),
                        senderSecretKey.optString("salt", ""));
            }
            // The key is stored before clearing the flag, so frames arriving from now on use it
            // instead of queueing.
            mPrivateVoiceRxKeyStore.putDerivedKey(srcUUID, decryptKey);
            mPrivateVoiceRxKeyStore.setDerivationInProgress(srcUUID, false);
            ConcurrentLinkedQueue<JSONObject> pending = mPrivateVoiceRxKeyStore.getPendingEncrypted(srcUUID);
            if (pending != null) {
                // The first flushed frame also runs priority arbitration and sets labels; the rest
                // are just decrypted and queued.
                boolean isFirst = true;
                JSONObject frame;
                while ((frame = pending.poll()) != null) {
                    decryptAndEnqueueOneFrame(frame, decryptKey, isFirst);
                    isFirst = false;
                }
                mPrivateVoiceRxKeyStore.removePendingEncrypted(srcUUID);
            }
        } catch (Exception e) {
            Log.e("SocketService", "[v2] deriveAndFlush failed srcUUID=" + srcUUID, e);
            mPrivateVoiceRxKeyStore.setDerivationInProgress(srcUUID, false);
        }
    }

    /**
     * Decrypts one frame with the key and queues it on playbackQueue. The first frame also
     * arbitrates RX priority, sets the RX display and writes the call log entry.
     */
    private void decryptAndEnqueueOneFrame(JSONObject voiceData, javax.crypto.spec.SecretKeySpec decryptKey, boolean isFirst) {
        try {
            // Decrypts one encrypted frame with the given key and queues its PCM; frames without
            // payload or a 12-byte IV are skipped. When isFirst is true the frame also goes
            // through the same priority rules as applyRxUiStateFromVoiceV2Frame before decrypting.
            VoiceV2Envelope.VoiceV2MediaFields mf = VoiceV2Envelope.parseMediaFields(voiceData);
            VoiceV2Routing.ParsedVoiceRoute vr = VoiceV2Routing.parseVoiceRouteFromEnv(voiceData);
            if (vr == null) {
                return;
            }
            String routeKey = vr.routeKey();
            String voicePeerKey = VoiceV2Routing.voicePeerKeyFromEnv(voiceData);

            int src = mf.src;
            String tgType = mf.tgType;
            int voiceEncoding = mf.encoding;
            byte[] payload = mf.hasPayload() ? PttAndroidBase64.decodeNoWrap(mf.payloadB64) : null;
            byte[] iv = mf.ivB64 != null && mf.ivB64.length() > 0 ? PttAndroidBase64.decodeNoWrap(mf.ivB64) : null;
            // AES-GCM here needs a 12-byte IV.
            if (payload == null || iv == null || iv.length != 12) {
                return;
            }
            int sourceDevice = src >= 0 ? src : -1;

            // The router passes false for live frames, so arbitration runs once for the first
            // frame of a flushed batch.
            if (isFirst) {
                PttSocketServiceApplication application = (PttSocketServiceApplication) SocketService.this.getApplication();
                String myDniSnapshot = application.getMyDni();
                int priority;
                // Same priority scheme: 1 to this DNI, 2 to the selected group or peer, 3 scanned
                // group, else dropped.
                if (vr.routeDni != null && vr.routeDni.equals(myDniSnapshot)) {
                    priority = 1;
                } else if ((vr.routeGroup >= 0
                        && vr.routeGroup == application.getTargetTGID()
                        && application.getTargetPeerDni().isEmpty())
                        || (vr.routeDni != null && vr.routeDni.equals(application.getTargetPeerDni()))) {
                    priority = 2;
                } else {
                    if (application.isScanEnabled() && vr.routeGroup >= 0) {
                        Talkgroup tg = talkgroupHandler.getTalkgroup(vr.routeGroup);
                        if (tg != null && tg.isScan()) {
                            priority = 3;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                // Same arbitration as the live path: a better priority preempts and clears the
                // queue, equal priority continues on the same route, a worse one is dropped;
                // outside the window the route takes over.
                int tgidFromGroup = vr.routeHashId();
                boolean shouldPlay = true;
                // Inside the two-second window of the last accepted frame.
                if (System.currentTimeMillis() - lastRXMessage < lastRXMessageThreshold) {
                    if (priority < activeRXPriority) {
                        activeRXPriority = priority;
                        activeRXTGID = tgidFromGroup;
                        activeVoiceRouteKey = routeKey;
                        if (playbackQueue != null) {
                            playbackQueue.clear();
                        }
                        updateActivityFragment();
                    } else if (priority == activeRXPriority) {
                        if (!routeKey.equals(activeVoiceRouteKey)) {
                            shouldPlay = false;
                        }
                    } else {
                        shouldPlay = false;
                    }
                } else {
                    activeRXPriority = priority;
                    activeRXTGID = tgidFromGroup;
                    activeVoiceRouteKey = routeKey;
                }

                // Dropped frames return without decrypting, and without refreshing lastRXMessage.
                if (shouldPlay) {
                    lastRXMessage = System.currentTimeMillis();
                    application.setLastRXMessage(lastRXMessage);
                    applyRxDestinationLabels(application, vr, myDniSnapshot, voicePeerKey, mf.srcDniDigits, sourceDevice, tgType);
                    if (!application.getRxStatus()) {
                        if (application.getPTTCallChirpEnabled()) {
                            try {
                                playProfileTone("TONE_PTT_RX_BEGIN", ToneGenerator.TONE_CDMA_INTERCEPT, 150);
                                playVibration("TONE_PTT_RX_BEGIN", 150L);
                            } catch (Exception e) {
                                Log.d("SocketService", "ex:" + e.toString());
                            }
                        }
                        int id = (int) (System.currentTimeMillis() & 0x7fffffffL);
                        callLogHandler.addCallLog(buildRxCallLog(id, 0, 0, application.getRXDestinationTGID(),
                                System.currentTimeMillis() / 1000L, application.getRXDestinationTGType(), voiceData));
                    }
                } else {
                    return;
                }
            }

            // AAD is tg: plus the route suffix, as in the group path; a mismatch throws and is
            // logged by the catch below.
            byte[] opusPayload = AESEncryption.decryptGcm256(decryptKey, iv,
                    ("tg:" + VoiceV2Routing.voiceAadSuffixFromEnv(voiceData)).getBytes(StandardCharsets.UTF_8),
                    payload);
            // A null result is dropped.
            if (opusPayload == null) return;

            ((PttSocketServiceApplication) getApplication()).setActiveVoiceRxEncrypted(true);
            if (opusDecoder != null && !opusDecoder.isReleased() && playbackQueue != null) {
                byte[] pcm = opusDecoder.decodeToByteArray(opusPayload, false);
                if (pcm != null) {
                    ((PttSocketServiceApplication) getApplication()).setRxGroupEncryptedNoKey(false);
                    PlaybackFrame frame = new PlaybackFrame(pcm, voiceEncoding);
                    if (!playbackQueue.offer(frame)) {
                        playbackQueue.poll();
                        playbackQueue.offer(frame);
                    }
                }
            }
            // RXTask is started only from the first frame of a batch.
            if (isFirst && !((PttSocketServiceApplication) getApplication()).getRxStatus()) {
                new RXTask().execute();
            }
        } catch (Exception e) {
            Log.e("SocketService", "[v2] decryptAndEnqueueOneFrame failed", e);
        }
    }

    /** Receives and applies an ML-KEM session key from a sender. */
    private boolean handleSessionKeyV2(String srcUUID, String keyField, int talkspurt) {
        // Applies a private session key from sender srcUUID in the form CT|SIG: verifies the
        // ML-DSA signature with the contact's stored key, decapsulates with this device's ML-KEM
        // private key, stores the secret and replays held frames. GRP:v1: fields return true
        // without doing anything.
        if (keyField != null && keyField.startsWith(GRP_V1_PREFIX)) {
            return true;
        }
        // Splits at the first pipe only; example AAA|BB|C gives AAA and BB|C. A field with no pipe
        // is rejected.
        String[] parts = keyField.split("\\|", 2);
        if (parts.length < 2) {
            Log.w("SocketService", "[v2-rx] keyField missing signature part srcUUID=" + srcUUID);
            return false;
        }
        String kemCtBase64 = parts[0];
        String sigBase64 = parts[1];
        try {
            // The sender contact is looked up by device UUID, the same key used for voice peers.
            byte[] kemCiphertext = PttAndroidBase64.decodeNoWrap(kemCtBase64);
            // Verifies the signature with the ML-DSA public key of the sender's contact.
            Talkgroup senderContact =
                    talkgroupHandler != null ? talkgroupHandler.getTalkgroupByDeviceUUID(srcUUID) : null;
            // With a stored DSA key a bad signature rejects the session key; an unknown sender is
            // rejected; a known contact without a DSA key is accepted with only a warning logged.
            if (senderContact != null && senderContact.getDsaPublicKey() != null
                    && !senderContact.getDsaPublicKey().isEmpty()) {
                byte[] dsaPublicKey = PttAndroidBase64.decodeNoWrap(senderContact.getDsaPublicKey());
                byte[] signature = PttAndroidBase64.decodeNoWrap(sigBase64);
                boolean dsaOk = PttPQCrypto.mlDsaVerify(dsaPublicKey, kemCiphertext, signature);
                if (!dsaOk) {
                    Log.e("SocketService", "[v2-rx] ML-DSA sig invalid srcUUID=" + srcUUID);
                    return false;
                }
            } else if (senderContact == null) {
                Log.e("SocketService", "[v2-rx] unknown sender srcUUID=" + srcUUID + "; session key rejected");
                return false;
            } else {
                Log.w("SocketService", "[v2-rx] no DSA public key for sender srcUUID=" + srcUUID + "; skipping sig verify");
            }
            // Decapsulates with the ML-KEM private key and stores the shared secret as pqKey in
            // PrivateVoiceRxKeyStore under srcUUID.
            PttSocketServiceApplication application = (PttSocketServiceApplication) getApplication();
            // Decapsulation with the local ML-KEM private key yields the same shared secret the
            // sender kept as its pending TX key.
            byte[] sharedSecret = PttPQCrypto.mlKemDecapsulate(application.getMyKemPrivKey(), kemCiphertext);
            JSONObject tempMasterKeyEntry = new JSONObject();
            tempMasterKeyEntry.put("pqKey", PttAndroidBase64.encodeNoWrap(sharedSecret));
            // The secret is stored as pqKey, which deriveAndFlush prefers when it builds the
            // decrypt key.
            mPrivateVoiceRxKeyStore.applySessionKeyStored(srcUUID, tempMasterKeyEntry, talkspurt);
            Log.d("SocketService", "[v2-rx] ML-KEM session key stored srcUUID=" + srcUUID + " talkspurt=" + talkspurt);
            // Processes the private voice frames held while waiting for this key.
            drainPendingPrivateVoiceAfterSessionKey(srcUUID);
            return true;
        } catch (Exception e) {
            Log.e("SocketService", "ML-KEM session key decapsulation failed from srcUUID=" + srcUUID, e);
            return false;
        }
    }

    /** Processes held private voice frames (called from handleSessionKeyV2). */
    private void drainPendingPrivateVoiceAfterSessionKey(String srcUUID) {
        // Replays frames held while this sender's key was missing through the full
        // handleVoiceDataV2 pipeline, now that the key exists.
        ConcurrentLinkedQueue<VoicePendingPrivateFrame> queue =
                mPrivateVoiceRxKeyStore.getPrivatePendingQueue(srcUUID);
        if (queue == null) return;
        VoicePendingPrivateFrame pending;
        // Frames are taken in arrival order until the queue is empty.
        while ((pending = queue.poll()) != null) {
            // Runs handleVoiceDataV2 again with the envelope and transport saved with the frame.
            handleVoiceDataV2(pending.envelope, pending.voiceTransport);
        }
    }

    public void updateNetworkStatus(int status) {
        Log.d("SocketService", "updateNetworkStatus()");
        ((PttSocketServiceApplication) this.getApplication()).setNetworkStatus(status);
    }

    private String hostAppLabel() {
        CharSequence lab = getApplicationInfo().loadLabel(getPackageManager());
        if (lab != null && lab.length() > 0) {
            return lab.toString();
        }
        return "Network Radio";
    }

    /** Second line of the foreground notification: the system's display name, else the app label. */
    private String foregroundNotificationSubtitle() {
        // Falls back to the app label when the application has no system display name.
        String sys = ((PttSocketServiceApplication) getApplication()).getSystemDisplayNameForUi();
        if (sys != null && sys.length() > 0) {
            return sys;
        }
        return hostAppLabel();
    }

    /**
     * Applies this device's DNI to its own talkgroup when the DNI is valid (16 digits).
     */
    private void ensureMyTalkgroupReflectsDni() {
        // Only a valid 16-digit DNI is applied; otherwise nothing changes.
        PttSocketServiceApplication application = (PttSocketServiceApplication) getApplication();
        String dni = application.getMyDni();
        if (dni != null && dni.length() == 16 && DniCalculator.isValid(dni)) {
            updateMyTalkgroup(-999, dni);
        }
    }

    // TALKGROUP HANDLER

    public void updateMyTalkgroup(int myTGID, String myTGLabel) {
        // Stores this device's own talkgroup id and label and mirrors it as a talkgroup row. When
        // the id goes from zero or above to negative while a target is set, the server affiliation
        // is dropped and the saved target re-affiliated a second later.
        Log.d("SocketService", "updateMyTalkgroup(" + myTGID + ", " + myTGLabel + ")");
        // When my TG is cleared while a target is set, drop affiliation, then re-affiliate to the saved target.
        int myOldTGID = ((PttSocketServiceApplication)getApplication()).getMyTGID();
        // ensureMyTalkgroupReflectsDni passes -999, so the first such call after a non-negative id
        // triggers this sequence.
        if (myOldTGID >= 0 && myTGID < 0) {
            if (((PttSocketServiceApplication)getApplication()).getTargetTGID() != 0) {
                if (mRealtimeChannel != null) {
                    // Sends affiliate with "0" as a string, a one-argument form distinct from
                    // affiliateTG.
                    mRealtimeChannel.emit("affiliate", String.valueOf(0));
                }
                Log.d("IO_EMIT_AFFILIATE", String.valueOf(0));

                // The saved target id is read from preferences, so a target chosen earlier is
                // restored.
                final int fOldTgID = myPreferences.getInt("targetTGID", 0);
                if (fOldTgID != 0) {
                    // The re-affiliation runs on a separate thread that sleeps one second, so the
                    // leave is processed by the server before the join.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Let the leave be processed before the join
                                Thread.sleep(1000);
                                PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
                                String fMyDni =         app.getMyDni();
                                if (fMyDni == null)     fMyDni = "";
                                String fMyPubKey;
                                // Same key choice as affiliateTG: the raw DSA key is preferred,
                                // the RSA key is the fallback.
                                byte[] myDsaRaw = app.getMyDsaPublicKeyRawBytes();
                                if (myDsaRaw != null) {
                                    fMyPubKey = PttAndroidBase64.encodeNoWrap(myDsaRaw);
                                } else {
                                    fMyPubKey = PttAndroidBase64.encodeNoWrap(((RSAPublicKey)app.getMyPublicKey()).getEncoded());
                                }
                                if (mRealtimeChannel != null) {
                                    mRealtimeChannel.emit("affiliate", fOldTgID, fMyDni, fMyDni, fMyPubKey);
                                }
                                Log.d("IO_EMIT_AFFILIATE", String.valueOf(fOldTgID));
                                affiliateScanList();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
        ((PttSocketServiceApplication)getApplication()).setMyTGID(myTGID);
        ((PttSocketServiceApplication)getApplication()).setMyTGLabel(myTGLabel);
        // The own row carries the target's type, or G when none is known.
        Talkgroup newContact = new Talkgroup(myTGID, myTGLabel, System.currentTimeMillis()/1000);
        // Use the target TG type, or "G" when none is known.
        String myTgTypeApp = ((PttSocketServiceApplication)getApplication()).getTargetTGType();
        newContact.setTgType(myTgTypeApp != null && myTgTypeApp.length() > 0 ? myTgTypeApp : "G");
        // A negative result means the row exists, so just its label is updated.
        long retVal = talkgroupHandler.addTalkgroup(newContact);
        if (retVal < 0) {
            // Talkgroup exists; update label to match
            talkgroupHandler.updateTalkgroupLabel(myTGID, myTGLabel);
        }
    }

    /** A string targetTGID that normalizes to a DNI selects a peer; otherwise it is read as a numeric TG id. */
    private void applyUpdateTargetFromServerData(JSONObject data, String tgType, String tgLabel, String publicKey,
                                                 boolean txEnabled, boolean tgLocked) throws JSONException, Exception {
        // Applies a target from a server payload. A string targetTGID that normalizes to a DNI
        // selects that peer; otherwise the value is read as a numeric talkgroup and the peer is
        // cleared. Without targetTGID nothing happens.
        if (data.has("targetTGID")) {
            Object rawTarget = data.get("targetTGID");
            // Strings that do not normalize to a DNI fall through to the numeric path.
            if (rawTarget instanceof String) {
                String peerDni = DniCalculator.normalize((String) rawTarget);
                if (peerDni != null) {
                    ((PttSocketServiceApplication)getApplication()).setTargetPeerDni(peerDni);
                    updateTargetTalkgroup(0, tgType, tgLabel, publicKey, txEnabled, tgLocked);
                    return;
                }
            }
            // getInt also accepts numeric strings, so "42" selects talkgroup 42; a non-numeric
            // value is logged and ignored.
            try {
                int targetTGID = data.getInt("targetTGID");
                ((PttSocketServiceApplication)getApplication()).setTargetPeerDni("");
                updateTargetTalkgroup(targetTGID, tgType, tgLabel, publicKey, txEnabled, tgLocked);
            } catch (JSONException e) {
                Log.w("SocketService", "update_target: bad targetTGID", e);
            }
        }
    }

    public void updateTargetTalkgroup(int targetTGID, String tgType, String tgLabel, String publicKey,
                                      Boolean txEnabled, Boolean tgLocked) throws Exception {
        // Applies a new target: stores it in the application and preferences, updates the contact
        // row, tracks key changes, loads the target key for encryption, starts VOX if configured
        // and re-affiliates the scan list.
        Log.d("SocketService", "updateTargetTalkgroup()");
        PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
        // A peer target (id 0 with a peer DNI) leaves the previous talkgroup id in place.
        if (targetTGID != 0 || app.getTargetPeerDni().isEmpty()) {
            app.setTargetTGID(targetTGID);
        }
        app.setTargetTGLabel(tgLabel);
        app.setTargetTGType(tgType);
        app.setTargetTxEnabled(txEnabled);
        app.setTargetTGLocked(tgLocked);
        // commit writes synchronously, so the stored target is on disk before the key work below.
        SharedPreferences.Editor editor = myPreferences.edit();
        editor.putInt("targetTGID", app.getTargetTGID());
        if (!app.getTargetPeerDni().isEmpty()) {
            editor.putString("targetPeerDni", app.getTargetPeerDni());
        } else {
            editor.remove("targetPeerDni");
        }
        editor.commit();
        // The VOX target defaults to -999, which never equals a real target id, so no VOX start
        // happens unless one was configured.
        int voxTargetTGID = myPreferences.getInt("VOXTargetTGID", -999);
        // Peer targets are stored under a positive id derived from the DNI
        int contactId;
        // Peer targets are stored under Math.abs of the DNI's hashCode; a result of 0 becomes 1 so
        // it cannot collide with the 0 used for peer targets.
        if (targetTGID == 0 && !app.getTargetPeerDni().isEmpty()) {
            contactId = Math.abs(app.getTargetPeerDni().hashCode());
            if (contactId == 0) {
                contactId = 1;
            }
        } else {
            contactId = targetTGID;
        }
        String targetPeerDni = app.getTargetPeerDni();
        // A 16-digit peer DNI means the key is saved together with the UUID.
        boolean hasPeerDni = targetPeerDni != null && targetPeerDni.length() == 16;
        // Insert-or-update of the label, as elsewhere.
        if (talkgroupHandler.addTalkgroup(new Talkgroup(contactId, tgLabel, System.currentTimeMillis()/1000)) < 0) {
            talkgroupHandler.updateTalkgroupLabel(contactId, tgLabel);
        }
        // An empty key clears the RSA target key; the KEM bytes set from an earlier target are
        // left as they are.
        if (Objects.equals(publicKey, "")) {
            ((PttSocketServiceApplication)getApplication()).setTargetTGPublicKey(null);
        } else {
            // The key is compared with what the contact row already holds.
            Talkgroup talkgroup = getTalkgroup(contactId);
            // No stored key: the new key is saved without a warning, as the first key for this
            // contact.
            if (talkgroup != null && talkgroup.getPublicKey() == null) {
                if (hasPeerDni) {
                    talkgroupHandler.updateTalkgroupPublicKeyAndUUID(contactId, publicKey, targetPeerDni);
                } else {
                    talkgroupHandler.updateTalkgroupPublicKey(contactId, publicKey);
                }
            } else if (talkgroup != null) {
                // A stored key that differs from the new one raises a warning unless the change is
                // the benign post-quantum transition.
                String storedKey = talkgroup.getPublicKey();
                if (!Objects.equals(storedKey, publicKey)) {
                    // A benign change (1952-byte key replaced by a 1184-byte KEM key, or the same
                    // KEM key) only updates the KEM column.
                    if (isBenignPqTargetKeyEvolution(storedKey, publicKey)) {
                        byte[] kemRaw = decodeBase64Safe(publicKey);
                        if (kemRaw != null && kemRaw.length == 1184) {
                            talkgroupHandler.updateTalkgroupKemPublicKey(contactId, publicKey);
                        }
                    } else {
                        // Any other change stores a PKUPD warning message, posts a notification,
                        // plays the guard tone with vibration, and then saves the new key.
                        textMessageHandler.addTextMessage(new TextMessage(0, contactId, 0,
                                "WARNING: PUBLIC KEY CHANGED FOR PEER " + contactId
                                + "\nThis means that the peer ID has been assigned to a different device than previously. This is likely legitimate but care should be taken to understand this has occurred.",
                                "", System.currentTimeMillis()/1000, 0, "PKUPD", 0, ""));
                        notificationHandler.notifyThis("WARNING: PUBLIC KEY CHANGED", "PUBLIC KEY CHANGED");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                musicToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 2000);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (((PttSocketServiceApplication)getApplication()).getVibratorEnabled()) {
                                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                    }
                                } else if (((PttSocketServiceApplication)getApplication()).getVibratorEnabled()) {
                                    //noinspection deprecation
                                    vibrator.vibrate(500);
                                }
                            }
                        }).start();
                        if (hasPeerDni) {
                            talkgroupHandler.updateTalkgroupPublicKeyAndUUID(contactId, publicKey, targetPeerDni);
                        } else {
                            talkgroupHandler.updateTalkgroupPublicKey(contactId, publicKey);
                        }
                    }
                }
            }
            // The target key is loaded for encryption: 1184 bytes is treated as an ML-KEM key and
            // clears the RSA key; anything else is parsed as RSA, which returns null for
            // unparsable input.
            byte[] kemRaw = decodeBase64Safe(publicKey);
            if (kemRaw != null && kemRaw.length == 1184) {
                ((PttSocketServiceApplication)getApplication()).setTargetTGKemPublicKeyRawBytes(kemRaw);
                ((PttSocketServiceApplication)getApplication()).setTargetTGPublicKey(null);
            } else {
                ((PttSocketServiceApplication)getApplication()).setTargetTGKemPublicKeyRawBytes(null);
                PublicKey targetKey = getPublicKeyFromBase64(publicKey);
                ((PttSocketServiceApplication)getApplication()).setTargetTGPublicKey(targetKey);
            }
        }
        // VOX starts only when a VOX target is saved and equals this target id.
        if (voxTargetTGID >= 0 && voxTargetTGID == targetTGID) {
            startVOXTransmit();
        }
        try {
            playProfileTone("TONE_ALERT_TX_CONFIRM", ToneGenerator.TONE_CDMA_ABBR_ALERT, 150);
        } catch (Exception e) {
            Log.d("SocketService", "ex:" + e.toString());
        }
        // The scan list is re-sent after every target change so the server has the current set.
        affiliateScanList();
    }

    /**
     * Parses an RSA public key given either as "modulus|exponent" (Base64 parts) or as Base64 X.509.
     * Raw post-quantum key lengths yield null.
     */
    public PublicKey getPublicKeyFromBase64(String encoded) {
        // Parses an RSA key from modulus|exponent or from X.509 Base64; 1184 or 1952 bytes are
        // treated as post-quantum keys and return null. Any failure returns null.
        if (encoded != null && !encoded.isEmpty()) {
            if (!encoded.contains("|")) {
                byte[] raw = decodeBase64Safe(encoded);
                // Post-quantum key sizes are refused before trying RSA, so a KEM key cannot be
                // mistaken for a broken RSA key.
                if (raw != null && (raw.length == 1184 || raw.length == 1952)) {
                    return null;
                }
            }
            try {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                // Example: M|E with M and E Base64 gives the key from those unsigned big-endian
                // numbers; an empty part gives null.
                if (encoded.contains("|")) {
                    String[] parts = encoded.split("\\|", 2);
                    if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                        byte[] modulusBytes = decodeBase64Safe(parts[0]);
                        byte[] exponentBytes = decodeBase64Safe(parts[1]);
                        if (modulusBytes != null && exponentBytes != null) {
                            // Signum 1 treats the bytes as unsigned, so a leading high bit does
                            // not give a negative modulus.
                            BigInteger modulus = new BigInteger(1, modulusBytes);
                            BigInteger exponent = new BigInteger(1, exponentBytes);
                            return factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
                        }
                    }
                    return null;
                }
                // Without a pipe the whole string is Base64 of the X.509 form.
                byte[] keyData = decodeBase64Safe(encoded);
                if (keyData == null) {
                    return null;
                }
                return factory.generatePublic(new X509EncodedKeySpec(keyData));
            } catch (Exception e) {
                Log.w("SocketService", "getPublicKeyFromBase64 failed", e);
                return null;
            }
        }
        return null;
    }

    /** Decodes standard Base64, then URL-safe Base64; null if neither gives bytes. */
    private static byte[] decodeBase64Safe(String encoded) {
        // Standard Base64 first, then URL-safe; empty results also count as failure, so an input
        // decoding to zero bytes returns null.
        if (encoded != null && !encoded.isEmpty()) {
            try {
                byte[] decoded = PttAndroidBase64.decodeNoWrap(encoded);
                if (decoded != null && decoded.length > 0) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
            // URL-safe Base64 uses - and _, which the standard decoder rejects.
            try {
                byte[] decoded = PttAndroidBase64.decodeUrlSafeNoWrap(encoded);
                if (decoded != null && decoded.length > 0) {
                    return decoded;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /** True when the stored key moves from a 1952-byte key to a 1184-byte KEM key, or both are the same KEM key. */
    private static boolean isBenignPqTargetKeyEvolution(String storedKey, String newKey) {
        // Benign post-quantum change: a 1952-byte key replaced by a 1184-byte KEM key, or an
        // identical 1184-byte key. Anything else, including two differing KEM keys, is not.
        if (storedKey != null && newKey != null) {
            byte[] storedRaw = decodeBase64Safe(storedKey);
            byte[] newRaw = decodeBase64Safe(newKey);
            if (storedRaw != null && newRaw != null) {
                if (storedRaw.length == 1952 && newRaw.length == 1184) {
                    return true;
                }
                if (storedRaw.length == 1184 && newRaw.length == 1184 && Arrays.equals(storedRaw, newRaw)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String readFromFile(String fileName) {
        // Reads a text file from Download/pttclient/var/ on external storage, adding a newline
        // after each line; an I/O error gives an empty string.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/pttclient/var/",
                fileName);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            reader.close();
        } catch (IOException e) {
            // Missing file or no read permission ends up here.
            return "";
        }
        return text.toString();
    }

    private String loadJWT() {
        // Returns null before the start branch has set the preferences.
        SharedPreferences prefs = this.myPreferences;
        if (prefs == null) {
            return null;
        }
        return prefs.getString(PREF_JWT, null);
    }

    private void saveJWT(String jwt) {
        SharedPreferences prefs = this.myPreferences;
        if (prefs == null) {
            return;
        }
        // null is stored as an empty string; commit writes synchronously.
        prefs.edit().putString(PREF_JWT, jwt == null ? "" : jwt).commit();
    }

    /** Verifies a call-setup JWT against the PEM roots bundled in assets. */
    private static CallSetupJwtClaims parseAndVerifyCallSetupJwt(Context context, String jwt) {
        // Verifies against the PEM root certificates bundled in the app's assets at the current
        // time in seconds; empty input or no context gives null.
        if (jwt != null && !jwt.isEmpty() && context != null) {
            return Rs256X5cJwtVerifier.verify(jwt, BundledPemTrustStore.loadRootsFromAssets(context),
                    System.currentTimeMillis() / 1000L);
        }
        return null;
    }

    /** Notifies the user, then after a short delay runs onAccept and acks 200. */
    private void showOwnerChangeDialog(int tgid, String label, PttEmitAck ack, Runnable onAccept) {
        // Posts a notification on the main thread, then after 2.5 s runs onAccept and acks 200 on
        // the main thread; no user answer is read here, so the new key is accepted once the delay
        // ends.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (notificationHandler != null) {
                notificationHandler.notifyThis("Public key changed",
                        "Talkgroup " + tgid + " (" + label + ") is now owned by a different device. Accept new key?");
            }
            // The wait runs on a separate thread so the main thread stays free; an interrupt just
            // shortens it.
            new Thread(() -> {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException ignored) {
                }
                runOnMainLooper(() -> {
                    if (onAccept != null) {
                        onAccept.run();
                    }
                    sendAckResponse(ack, 200, "OK");
                });
            }).start();
        });
    }

    private void runOnMainLooper(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void notifyKeyMismatchBlocked(int tgid) {
        // Notifies the user that a call was rejected for a key mismatch; the 403 ack is sent by
        // the caller.
        runOnMainLooper(() -> {
            if (notificationHandler != null) {
                notificationHandler.notifyThis("Private call blocked",
                        "Key verification failed for talkgroup " + tgid + ". Call rejected.");
            }
        });
    }

    private void sendAckResponse(PttEmitAck ack, int code, String msg) {
        // Acks with status_code, status_message and a public key: 200 carries this device's KEM
        // key (as kemPub and publicKey) or its RSA key; other codes carry an empty key.
        if (ack != null) {
            try {
                // Create a JSON object with information
                JSONObject ackResp = new JSONObject();
                ackResp.put("status_code", code);
                ackResp.put("status_message", msg);
                // Only acceptance reveals this device's key, so the caller can set up the private
                // session.
                if (code == 200) {
                    // Accepted acks carry our KEM public key, or our public key when there is none.
                    PttSocketServiceApplication app = (PttSocketServiceApplication)getApplication();
                    byte[] myKemRaw = app.getMyKemPublicKeyRawBytes();
                    if (myKemRaw != null) {
                        String kemB64 = PttAndroidBase64.encodeNoWrap(myKemRaw);
                        ackResp.put("kemPub", kemB64);
                        ackResp.put("publicKey", kemB64);
                    } else {
                        PublicKey myKey = app.getMyPublicKey();
                        String myKeyB64 = myKey != null ? PttAndroidBase64.encodeNoWrap(myKey.getEncoded()) : "";
                        ackResp.put("publicKey", myKeyB64 != null ? myKeyB64 : "");
                    }
                } else {
                    // Non-200 acks carry an empty public key
                    ackResp.put("publicKey", "");
                }
                // A null ack is skipped; the JSON object is passed as the single ack argument.
                ack.call(ackResp);
            } catch (Exception e) {
                // If building the JSON fails, the ack is sent as two plain arguments instead.
                Log.e("SocketService", "Failed to create JSON Ack", e);
                // Fallback to basic 2-parameter callback
                ack.call(code, msg);
            }
        }
    }

    /** Persists public key, UUID and optional KEM public key after call-setup verification. */
    private void persistCalleeKeysAfterCallSetup(int tgid, String publicKey, String uuid, String kemPublicKeyNullable) {
        // The KEM key is stored only when the caller supplied one.
        talkgroupHandler.updateTalkgroupPublicKeyAndUUID(tgid, publicKey, uuid);
        if (kemPublicKeyNullable != null && !kemPublicKeyNullable.isEmpty()) {
            talkgroupHandler.updateTalkgroupKemPublicKey(tgid, kemPublicKeyNullable);
        }
    }

    private void handleCallSetupOutcome(CallSetupVerificationOutcome outcome, int tgid, String label,
                                        String publicKey, String uuid, String kemPub, PttEmitAck ack) {
        // NO_PRIOR_KEY and KEY_MATCHES add or relabel the contact, store the keys and accept;
        // TRUSTED_TRANSITION stores keys and accepts without relabel; OWNER_CHANGE stores and
        // accepts after the notice delay; mismatches notify and reject with 403.
        switch (outcome) {
            case NO_PRIOR_KEY:
            case KEY_MATCHES: {
                long addRes = talkgroupHandler.addTalkgroup(new Talkgroup(tgid, label, System.currentTimeMillis() / 1000L));
                if (addRes < 0) {
                    talkgroupHandler.updateTalkgroupLabel(tgid, label);
                }
                persistCalleeKeysAfterCallSetup(tgid, publicKey, uuid, kemPub);
                sendAckResponse(ack, 200, "OK");
                return;
            }
            // A trusted transition keeps the existing label and just refreshes the keys.
            case TRUSTED_TRANSITION:
                persistCalleeKeysAfterCallSetup(tgid, publicKey, uuid, kemPub);
                sendAckResponse(ack, 200, "OK");
                updateActivityFragment();
                return;
            // Keys are stored inside the delayed callback, right before the 200 ack goes out.
            case OWNER_CHANGE:
                // Keys are persisted after the owner-change notice, before the ack.
                showOwnerChangeDialog(tgid, label, ack, () -> {
                    persistCalleeKeysAfterCallSetup(tgid, publicKey, uuid, kemPub);
                    updateActivityFragment();
                });
                return;
            // Both mismatch kinds reject with 403 KEY_REJECTED.
            case UNVERIFIED_MISMATCH:
            case JWT_TGID_MISMATCH:
                notifyKeyMismatchBlocked(tgid);
                sendAckResponse(ack, 403, "KEY_REJECTED");
                return;
            // Other outcomes send no ack.
            default:
                return;
        }
    }
    Talkgroup getTalkgroup(int target) {
        // Wraps lookup exceptions in a RuntimeException; a missing talkgroup is returned as null
        // without throwing.
        try {
            return talkgroupHandler.getTalkgroup(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    String getTalkgroupLabel(int target) {
        // A missing talkgroup throws on getLabel and is caught, so the id itself becomes the
        // label.
        try {
            return getTalkgroup(target).getLabel();
        } catch (Exception e) {
            return String.valueOf(target);
        }
    }
    String getTalkgroupPublicKey(int target)
    {
        try {
            Talkgroup talkgroup = getTalkgroup(target);
            if (talkgroup != null) {
                return talkgroup.getPublicKey();
            }
        } catch (Exception e) {
            // Return null
        }
        return null;
    }

    // ACTIVITY MESSAGE HANDLER
    private void sendMessageToActivity(String msg) {
        // Sends a text update to the UI, restricted to this package.
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.SOCKET_UPDATE");
        intent.putExtra("msg", msg);
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
    /**
     * Package-restricted broadcast asking the UI to refresh from application state; sent after
     * nearly every state change.
     */
    private void updateActivityFragment() {
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }
    public void requestUpdateActivityFragment() { updateActivityFragment(); }

    /** Plays a profile tone via {@link PttTonePlayer}. */
    private void playProfileTone(String profileKey, int toneType, int durationMs) {
        // Tones go through the device profile and profile manager, which may change the volume or
        // replace the tone for this key.
        PttTonePlayer.play(deviceProfile, ((PttSocketServiceApplication)getApplication()).getProfileManager(),
                profileKey, toneType, durationMs);
    }

    /** Vibrates when the profile key and the vibrator setting allow it. */
    private void playVibration(String profileKey, long durationMs) {
        // Vibrates only when the profile allows vibration for this key and the app setting is on.
        if (((PttSocketServiceApplication) getApplication()).getProfileManager().getActiveVibrate(profileKey) == 0) return;
        if (!((PttSocketServiceApplication) getApplication()).getVibratorEnabled()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(durationMs);
            }
        } catch (Exception e) {
            Log.w("SocketService", "playVibration " + profileKey, e);
        }
    }

    /**
     * Plays four alarm beeps 300 ms apart at the profile volume of the reminder or RX alert key.
     */
    private void playAlertBeeps(boolean reminder) {
        // Reminder and first alert use different profile keys, so they can have different volumes.
        String key = reminder ? "TONE_ALERT_REMINDER" : "TONE_ALERT_RX";
        int v = ((PttSocketServiceApplication) getApplication()).getProfileManager().getActiveVolume(key);
        // A profile volume of zero or less silences the alert.
        if (v <= 0) return;
        final int tgVol = ProfileManager.profileVolumeToToneGenerator(v);
        // Beeps start at 0, 300, 600 and 900 ms, each 200 ms long, so there is a 100 ms gap
        // between them.
        for (int i = 0; i < 4; i++) {
            mMsgReminderHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    try { PttTonePlayer.playRaw(deviceProfile.getAlarmToneStream(), tgVol, ToneGenerator.TONE_PROP_BEEP, 200); }
                    catch (Exception ignored) {}
                }
            }, (long) i * 300);
        }
    }

    private void playAlertBeeps() { playAlertBeeps(false); }

    /**
     * DM receive beeps — two alarm tones at the TONE_DM_RX volume, or the TONE_DM_REMINDER volume for reminders.
     */
    private void playDmBeeps(final boolean reminder) {
        // Two beeps of 120 ms at 0 and 200 ms; a profile volume of zero or less skips them.
        final String toneKey              = reminder ? "TONE_DM_REMINDER" : "TONE_DM_RX";
        final int repeatCount             = 2;
        final int gapMs                   = 200;
        PttSocketServiceApplication app  = (PttSocketServiceApplication) getApplication();
        int profileVol = app.getProfileManager().getActiveVolume(toneKey);
        if (profileVol > 0) {
            final int tgVol = ProfileManager.profileVolumeToToneGenerator(profileVol);
            for (int i = 0; i < repeatCount; i++) {
                final long delay = i * (long) gapMs;
                mMsgReminderHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        try {
                            PttTonePlayer.playRaw(deviceProfile.getAlarmToneStream(),
                                                  tgVol, ToneGenerator.TONE_PROP_BEEP, 120);
                        } catch (Exception ignored) {}
                    }
                }, delay);
            }
        }
    }

    private void playDmBeeps() { playDmBeeps(false); }

    private void startVOXTransmit() {
        // Clears VOX before broadcasting the start request, so the receiver starts from a known
        // state.
        PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
        app.setVOXStatus(false);
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.START_VOX_TRANSMIT");
        getApplicationContext().sendBroadcast(intent);
    }

    private void WakeScreen(){
        Intent intent = new Intent();
        intent.setAction("net.jalrimex.android.pttclient.intent.action.WAKE_SCREEN");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Creates three channels on API 26 and later: the service channel, an info channel and the
     * low-importance ptt_key_expiry channel used by checkKeyExpiryNotifications.
     */
    public void initNotificationChannel(){
        // Create the NotificationChannel.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager     mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            {
                CharSequence    name = "App Service";
                String          id = NOTIFICATION_CHANNEL_ID_SERVICE;
                int             importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mNM.createNotificationChannel(mChannel);
            }
            {
                CharSequence    name = "Download Info";
                String          id = NOTIFICATION_CHANNEL_ID_INFO;
                int             importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mNM.createNotificationChannel(mChannel);
            }
            {
                CharSequence    name = "Key expiry";
                String          id = "ptt_key_expiry";
                int             importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mNM.createNotificationChannel(mChannel);
            }
        }
    }

    public KeyShareManager getKeyShareManager() { return keyShareManager; }

    // ── Key expiry notifications ─────────────────────────────────────────────

    private void checkKeyExpiryNotifications() {
        // Notifies about group keys used for TX: expired keys get a high-priority notice, keys
        // expiring within seven days a low-priority one. Keys not used for TX or without an expiry
        // time are skipped.
        GroupKeyInventory inventory =
            ((PttSocketServiceApplication) getApplication()).getGroupKeyInventory();
        List<GroupKeyEntry> all =
            inventory.getAll();
        long nowMs = System.currentTimeMillis();
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM == null) return;

        int notifSeq = 0;
        for (int i = 0; i < all.size(); i++) {
            GroupKeyEntry e = all.get(i);
            // Only keys used for transmitting are considered, since an expired TX key changes what
            // others receive.
            if (!inventory.isKeyUsedAsTx(e.getKeyId())) continue;
            long validUntilMs = e.getValidUntilMs();
            // A zero or negative validity means no expiry.
            if (validUntilMs <= 0L) continue;

            Intent intent = new Intent(this,
                PttSocketServiceApplication.class
                    .cast(getApplication()).getKeyInventoryActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The PendingIntent request code follows the same sequence as the notification ids, so
            // each notice opens the inventory with its own intent.
            PendingIntent pi = PendingIntent.getActivity(this,
                4941177 + notifSeq, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

            // Expired and expiring notices use two id ranges 100 apart, so the same key slot can
            // hold one of each without replacing the other.
            if (nowMs >= validUntilMs) {
                mNM.notify(4941177 + notifSeq,
                    new NotificationCompat.Builder(this, "ptt_key_expiry")
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentTitle("Group key expired")
                        .setContentText("Key " + e.getKeyId() + " \u2014 TX falls back to cleartext")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .build());
            } else if ((validUntilMs - nowMs) <= 604800000L) {
                // 604800000 ms is seven days; a key expiring in three days gets this notice.
                mNM.notify(4941277 + notifSeq,
                    new NotificationCompat.Builder(this, "ptt_key_expiry")
                        .setSmallIcon(R.drawable.ic_home_black_24dp)
                        .setContentTitle("Group key expiring soon")
                        .setContentText("Key " + e.getKeyId() + " expires in \u22647 days")
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pi)
                        .build());
            }
            // notifSeq counts keys that passed the filters; the loop returns after the 41st, so at
            // most 41 keys are notified.
            if (++notifSeq > 40) {
                return;
            }
        }
    }

    /**
     * Relays a Bluetooth PTT action to this app's receivers.
     */
    void dispatchBtPttBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendSdmUiBroadcast(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Failure broadcast for the DM UI; the code extra is left out when null.
     */
    private void broadcastDmSendFailed(final String msgid, final String peerDni, final String code) {
        final Intent intent = new Intent("sdm_send_failed");
        intent.putExtra("msgid", msgid);
        intent.putExtra("peerDni", peerDni);
        if (code != null) {
            intent.putExtra("code", code);
        }
        sendSdmUiBroadcast(intent);
    }

    // ── dm_ack handler ───────────────────────────────────────────────────────

    /**
     * Handles the "dm_ack" event emitted by the peer after receiving our DM.
     * Marks the corresponding outbound message as delivered (status=2) in the local DB.
     */
    private void handleInboundDmAck(final Object[] args) {
        // Marks our outgoing message delivered (status 2) when the peer's dm_ack arrives; status 1
        // was set earlier by the server ack.
        try {
            if (args == null || args.length < 1 || args[0] == null) return;
            JSONObject payload = (args[0] instanceof JSONObject)
                ? (JSONObject) args[0]
                : new JSONObject(args[0].toString());

            String msgid = payload.optString("msgid", "");
            if (msgid.length() == 0) return;

            // A msgid that does not exist in the store is passed on to the handler unchanged.
            mMessageDatabaseHandler.updateDeliveryStatus(msgid, 2);

            final Intent intent = new Intent("sdm_delivery_update");
            intent.putExtra("msgid", msgid);
            intent.putExtra("status", 2);
            sendSdmUiBroadcast(intent);
            Log.d("SocketService", "handleInboundDmAck: msgid=" + msgid + " status=2");
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundDmAck error", e);
        }
    }

    // ── Unified inbound DM handler ───────────────────────────────────────────

    /**
     * Handles the "dm" event.
     *
     * Expected JSON payload:
     *   to, from, msgid, ts, msgtype, payload (CT), iv, key, srcPubKey (base64, optional)
     *
     * Processing order:
     *   1. Check recipient and sender DNIs.
     *   2. Dedup check by msgid.
     *   3. Reconstruct EncryptedMessageBundle from wire fields.
     *   4. Resolve sender public key and verify + decrypt via [MessageCrypto]: PQ envelope uses `srcPubKey` (ML-DSA-65); legacy uses cached RSA or `srcPubKey`.
     *   5. Persist to DB (ciphertext as received).
     *   6. Emit "dm_ack" so the sender knows delivery was confirmed.
     */
    private void handleInboundDm(Object[] args) {
        // Runs on the executor. The order matters: duplicates are dropped before alerts and key
        // requests are stored, and the dm_ack is emitted only after the message has been stored.
        try {
            if (args == null || args.length < 1 || args[0] == null) {
                Log.w("SocketService", "handleInboundDm: null/empty args");
                return;
            }

            JSONObject p = (args[0] instanceof JSONObject)
                ? (JSONObject) args[0]
                : new JSONObject(args[0].toString());

            // Missing fields default to empty strings and ts to 0, which later becomes the current
            // time.
            String       toDni       = p.optString("to", "");
            String       fromRaw     = p.optString("from", "");
            String       msgid       = p.optString("msgid", "");
            long         ts          = p.optLong("ts", 0L);
            String       msgtype     = p.optString("msgtype", "");
            String       ctPayload   = p.optString("payload", "");
            String       iv          = p.optString("iv", "");
            String       keyEnvelope = p.optString("key", "");
            String       srcPubKey   = p.optString("srcPubKey", "");

            PttSocketServiceApplication app  = (PttSocketServiceApplication) getApplication();
            String                     myDni = app.getMyDni();

            // 1. Normalize and validate fields
            if (myDni == null || !myDni.equals(DniCalculator.normalize(toDni))) {
                Log.d("SocketService", "handleInboundDm: to mismatch, discarding");
                return; // Not addressed to us
            }

            // Email inbound messages skip encrypted-field checks
            if ("email_inbound".equals(msgtype)) {
                handleInboundEmailDm(p, myDni, msgid, ts);
                return;
            }

            // Email messages skip this check since their sender is an address, not a DNI.
            if (!DniCalculator.isValid(fromRaw)) {
                Log.w("SocketService", "handleInboundDm: invalid from DNI, discarding");
                return;
            }
            // The normalized DNI is used for storage, lookup and the ack.
            String normSrcDni = DniCalculator.normalize(fromRaw);

            // 2. Dedup check by msgid
            String systemId = resolveActiveSystemId();
            // Duplicate detection uses msgid scoped to the active system.
            if (mMessageDatabaseHandler.msgidExists(msgid, systemId)) {
                Log.d("SocketService", "handleInboundDm: duplicate msgid, discarding");
                return;
            }

            // Alert messages are handled without decryption
            if ("alert".equals(msgtype)) {
                handleInboundAlert(normSrcDni, msgid, ts, systemId);
                return;
            }

            // Key-request message: body is taken as is, no decryption
            if ("key_request".equals(msgtype)) {
                String krBody = p.optString("body", "");
                handleInboundKeyRequest(normSrcDni, msgid, ts, krBody, systemId);
                return;
            }

            // A message is PQ when v is 2, or when its key envelope looks like a PQ KEM envelope
            // even without v.
            int wireDmVersion = p.optInt("v", 1);
            boolean pqKemEnvelope = wireDmVersion == 2
                    || MessageCrypto.looksLikePqKemDmKeyEnvelope(keyEnvelope);

            // 3. Reconstruct EncryptedMessageBundle
            EncryptedMessageBundle bundle = new EncryptedMessageBundle(
                ctPayload,
                iv,
                keyEnvelope,
                normSrcDni,
                myDni
            );

            // 4. Resolve sender public key + decrypt (PQ: srcPubKey = ML-DSA-65 raw 1952 B; legacy: RSA).
            String plaintext;
            try {
                if (pqKemEnvelope) {
                    // PQ messages must carry the sender's 1952-byte ML-DSA key; anything else is
                    // discarded.
                    byte[] senderSigRaw = decodeBase64Safe(srcPubKey);
                    if (senderSigRaw == null || senderSigRaw.length != 1952) {
                        Log.w("SocketService", "handleInboundDm: PQ envelope requires srcPubKey (ML-DSA), discarding");
                        return;
                    }
                    // Without this device's ML-KEM private key a PQ message cannot be opened and
                    // is discarded.
                    if (app.getMyKemPrivKey() == null) {
                        Log.w("SocketService", "handleInboundDm: PQ envelope requires local ML-KEM private key, discarding");
                        return;
                    }
                    // Verifies and decrypts with the sender's ML-DSA key and this device's ML-KEM
                    // key; a null result means a bad signature or tag.
                    plaintext = MessageCrypto.decryptForPqKemRecipient(
                            bundle, normSrcDni, myDni, app.getMyKemPrivKey(), senderSigRaw);
                    // The stored envelope gets the sender's ML-DSA key appended after a pipe, so
                    // the stored message can be opened again later.
                    if (plaintext != null && srcPubKey != null && !srcPubKey.isEmpty()) {
                        keyEnvelope = keyEnvelope + "|" + srcPubKey;
                    }
                } else {
                    // Legacy RSA: the stored contact key is preferred, and the srcPubKey in the
                    // message is used only if no stored key parses.
                    Talkgroup sender = talkgroupHandler.getTalkgroupByDeviceUUID(normSrcDni);
                    PublicKey senderPubKey = null;
                    if (sender != null
                            && sender.getPublicKey() != null
                            && !sender.getPublicKey().isEmpty()) {
                        senderPubKey = getPublicKeyFromBase64(sender.getPublicKey());
                    }
                    // Example: a contact stored with a post-quantum key returns null from
                    // getPublicKeyFromBase64, so srcPubKey is tried next.
                    if (senderPubKey == null
                            && srcPubKey != null
                            && !srcPubKey.isEmpty()) {
                        senderPubKey = getPublicKeyFromBase64(srcPubKey);
                    }
                    if (senderPubKey == null) {
                        Log.w("SocketService", "handleInboundDm: no sender RSA public key available, discarding");
                        return;
                    }
                    plaintext = MessageCrypto.decrypt(
                            bundle,
                            normSrcDni,
                            myDni,
                            app.getMyPrivateKey(),
                            senderPubKey);
                }
            } catch (Exception e) {
                Log.w("SocketService", "handleInboundDm: decrypt exception, discarding", e);
                return;
            }
            // A null plaintext means verification or decryption failed, and nothing is stored or
            // acked.
            if (plaintext == null) {
                Log.w("SocketService", "handleInboundDm: decrypt returned null (bad sig or tag), discarding");
                return;
            }

            // 5. Persist to DB
            DirectMessage inboundMessage = new DirectMessage();
            inboundMessage.setDirection(0);       // IN = received
            inboundMessage.setMessage(ctPayload);
            inboundMessage.setIV(iv);
            inboundMessage.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000);
            inboundMessage.setPeerAddress(normSrcDni);
            // The peer id is Math.abs of the DNI's hashCode, matching contact ids elsewhere.
            inboundMessage.setPeer(Math.abs(normSrcDni.hashCode()));
            inboundMessage.setReadIndicator(0);   // Mark as unread
            inboundMessage.setMsgType("dm");
            inboundMessage.setMsgPriority(0);
            inboundMessage.setMsgid(msgid);
            inboundMessage.setKeyEnvelope(keyEnvelope);
            inboundMessage.setDeliveryStatus(0);
            // The ciphertext is stored as received, not the plaintext; the UI decrypts it again
            // with the stored key envelope.
            mMessageDatabaseHandler.insertDirectMessage(inboundMessage);

            final Intent newMsgIntent = new Intent("sdm_new_message");
            newMsgIntent.putExtra("peerDni", normSrcDni);
            newMsgIntent.putExtra("msgid", msgid);
            sendSdmUiBroadcast(newMsgIntent);

            // Play DM beeps on the main thread; arm reminder timer
            mMsgReminderHandler.post(new Runnable() {
                // Beeps and the five-minute reminder are posted to the main thread; removing first
                // means only one reminder is pending.
                @Override public void run() {
                    playDmBeeps();
                    mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
                    mMsgReminderHandler.postDelayed(mDmReminderRunnable,
                            300000L);
                    updateActivityFragment();
                }
            });

            // Android notification when DM thread is not open
            if (!normSrcDni.equals(app.getActiveDmThreadDni())) {
                // A notification is posted only when the DM thread with this sender is not open.
                notificationHandler.postDmNotification(this, normSrcDni, msgid);
            }

            // 6. Emit dm_ack so sender knows we received it
            try {
                // The dm_ack is addressed back to the sender with this device as from.
                JSONObject ack = new JSONObject();
                ack.put("to", normSrcDni);
                ack.put("from", myDni);
                ack.put("msgid", msgid);
                mRealtimeChannel.emit("dm_ack", new Object[]{ack});
            } catch (Exception e) {
                Log.w("SocketService", "dm_ack emit failed", e);
            }

        } catch (Exception e) {
            Log.e("SocketService", "handleInboundDm error", e);
        }
    }

    // ── Email inbound handler ────────────────────────────────────────────────

    /**
     * Handles an inbound "email_inbound" DM event.
     * Payload fields: emailFrom (or from), emailMsgId, message (plaintext).
     * Stores the message in the local DM thread keyed to the sender address.
     */
    private void handleInboundEmailDm(JSONObject p, String myDni, String msgid, long ts) {
        // Stores a plaintext email message under the sender address, with the same dedup,
        // broadcast, beeps, reminder and notification as a DM, but no decryption and no ack.
        try {
            // emailFrom is preferred; from is the fallback.
            String fromDni    = p.optString("emailFrom", p.optString("from", ""));
            String emailMsgId = p.optString("emailMsgId", "");
            String plaintext  = p.optString("message", "");

            String systemId   = resolveActiveSystemId();
            // Duplicate detection by msgid, scoped to the active system.
            if (mMessageDatabaseHandler.msgidExists(msgid, systemId)) {
                Log.d("SocketService", "handleInboundEmailDm: duplicate msgid, discarding");
                return;
            }

            DirectMessage inbound = new DirectMessage();
            inbound.setDirection(0);
            inbound.setMessage(plaintext);
            inbound.setIV("");
            inbound.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000);
            inbound.setPeerAddress(fromDni);
            // Email peers also get Math.abs of the address hashCode as numeric peer id.
            inbound.setPeer(Math.abs(fromDni.hashCode()));
            inbound.setReadIndicator(0);
            inbound.setMsgType("email_inbound");
            inbound.setMsgPriority(0);
            inbound.setMsgid(msgid);
            inbound.setKeyEnvelope("");
            inbound.setDeliveryStatus(0);
            inbound.setEmailMsgId(emailMsgId);
            mMessageDatabaseHandler.insertDirectMessage(inbound);

            Intent newMsgIntent = new Intent("sdm_new_message");
            newMsgIntent.putExtra("peerDni", fromDni);
            newMsgIntent.putExtra("msgid", msgid);
            sendSdmUiBroadcast(newMsgIntent);

            // Same main-thread beeps and five-minute reminder as a DM.
            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playDmBeeps();
                    mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
                    mMsgReminderHandler.postDelayed(mDmReminderRunnable,
                            300000L);
                    updateActivityFragment();
                }
            });

            PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
            if (!fromDni.equals(app.getActiveDmThreadDni())) {
                notificationHandler.postDmNotification(this, fromDni, msgid);
            }
        } catch (Exception e) {
            Log.e("SocketService", "handleInboundEmailDm error", e);
        }
    }

    /**
     * Sends a plaintext DM to an email recipient over the realtime channel.
     * The message is stored locally first; its delivery status follows the server ack.
     */
    @Override
    public void sendEmailDm(final String recipientEmail, final String plaintext, final String inReplyTo) {
        // Runs on the executor: stores the outgoing message with status 0, broadcasts it, emits dm
        // with an ack, and on the ack sets status 1 or broadcasts a failure.
        scheduleGroupKeyWork(new Runnable() {
            @Override public void run() {
                try {
                    // The email address takes the place of a DNI in the to field.
                    String myDni = ((PttSocketServiceApplication) getApplication()).getMyDni();
                    String msgid = UUID.randomUUID().toString();

                    JSONObject payload = new JSONObject();
                    payload.put("to", recipientEmail);
                    payload.put("from", myDni);
                    payload.put("msgid", msgid);
                    payload.put("ts", System.currentTimeMillis() / 1000);
                    payload.put("msgtype", "email_outbound");
                    payload.put("message", plaintext);
                    if (inReplyTo != null && !inReplyTo.isEmpty()) {
                        payload.put("inReplyTo", inReplyTo);
                    }

                    // Store locally before emitting
                    DirectMessage outbound = new DirectMessage();
                    outbound.setDirection(1);
                    outbound.setMessage(plaintext);
                    outbound.setIV("");
                    outbound.setTimestamp(System.currentTimeMillis() / 1000);
                    outbound.setPeerAddress(recipientEmail);
                    outbound.setPeer(Math.abs(recipientEmail.hashCode()));
                    outbound.setReadIndicator(1);
                    outbound.setMsgType("email_outbound");
                    outbound.setMsgPriority(0);
                    outbound.setMsgid(msgid);
                    outbound.setKeyEnvelope("");
                    outbound.setDeliveryStatus(0);
                    // Stored before emitting, so the UI shows the message even if the emit fails.
                    mMessageDatabaseHandler.insertDirectMessage(outbound);

                    Intent sentIntent = new Intent("sdm_new_message");
                    sentIntent.putExtra("peerDni", recipientEmail);
                    sendSdmUiBroadcast(sentIntent);

                    Log.d("SocketService", "sendEmailDm: emit msgid=" + msgid + " to=" + recipientEmail);
                    // Counted before emitting, so a stop requested meanwhile waits for this ack.
                    mPendingEmitAcks.incrementAndGet();
                    try {
                        mRealtimeChannel.emitWithAck("dm", new PttEmitAck() {
                            @Override public void call(final Object... ackArgs) {
                                // The ack is handled on the executor, keeping the database update
                                // ordered with other message work.
                                scheduleGroupKeyWork(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null) {
                                                return;
                                            }
                                            JSONObject ackPayload = (ackArgs[0] instanceof JSONObject)
                                                ? (JSONObject) ackArgs[0]
                                                : new JSONObject(ackArgs[0].toString());
                                            // Success needs ok true and code 200; anything else is
                                            // a failure.
                                            boolean ok = ackPayload.optBoolean("ok", false);
                                            int code = ackPayload.optInt("code", 0);
                                            if (ok && code == 200) {
                                                mMessageDatabaseHandler.updateDeliveryStatus(
                                                        msgid, 1);
                                                Intent statusIntent = new Intent("sdm_delivery_update");
                                                statusIntent.putExtra("msgid", msgid);
                                                statusIntent.putExtra("status", 1);
                                                sendSdmUiBroadcast(statusIntent);
                                                Log.d("SocketService", "sendEmailDm: server ack msgid=" + msgid);
                                            } else {
                                                // optString reads a numeric code as text, so 403
                                                // becomes "403"; a missing code becomes UNKNOWN.
                                                String failCode = ackPayload.optString("code", "UNKNOWN");
                                                Log.w("SocketService", "sendEmailDm: server rejected msgid=" + msgid + " code=" + failCode);
                                                broadcastDmSendFailed(msgid, recipientEmail, failCode);
                                            }
                                        } catch (Exception ackEx) {
                                            Log.w("SocketService", "sendEmailDm ack callback error", ackEx);
                                        } finally {
                                            // Decremented in finally, even for malformed acks, so
                                            // a waiting stop can finish.
                                            decrementPendingAcks();
                                        }
                                    }
                                });
                            }
                        }, payload);
                    } catch (Exception e) {
                        Log.e("SocketService", "sendEmailDm emitWithAck failed", e);
                        // A throwing emit never gets an ack, so the count is lowered here instead.
                        decrementPendingAcks();
                    }
                } catch (Exception e) {
                    Log.e("SocketService", "sendEmailDm failed", e);
                }
            }
        });
    }

    // ─── Inbound alert handling ───────────────────────────────────────────────

    private void handleInboundAlert(String fromDni, String msgid, long ts, String systemId) {
        // Stores an alert with priority 10, broadcasts it, plays alert beeps, restarts the
        // reminder chain at one minute and notifies unless the sender's thread is open. No msgid
        // check is done here; handleInboundDm checks before calling.
        try {
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);  // received
            dm.setMessage("");
            dm.setIV("");
            dm.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);  // unread
            dm.setMsgType("alert");
            // Priority 10 marks alerts, compared with 0 for regular messages.
            dm.setMsgPriority(10);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            dm.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            // The reminder step is reset so the chain starts at one minute again.
            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playAlertBeeps();
                    mMsgReminderHandler.removeCallbacks(mAlertReminderRunnable);
                    mAlertReminderStep = 0;
                    mMsgReminderHandler.postDelayed(mAlertReminderRunnable, 60_000);
                    updateActivityFragment();
                }
            });
            if (!fromDni.equals(((PttSocketServiceApplication) getApplication()).getActiveDmThreadDni())) {
                notificationHandler.postAlertNotification(this, fromDni, msgid);
            }
            Log.d(TAG, "handleInboundAlert: from=" + fromDni + " msgid=" + msgid);
        } catch (Exception e) {
            Log.e(TAG, "handleInboundAlert error", e);
        }
    }

    private void handleInboundPlaintext(String fromDni, String msgid, long ts, String text, String systemId) {
        try {
            // A msgid already stored for this systemId returns here, before the insert, broadcast,
            // beeps and notification, so a redelivered plaintext is handled only once; systemId is
            // used for nothing else in this method.
            if (mMessageDatabaseHandler.msgidExists(msgid, systemId)) return;
            // Plaintext messages get the same storage, beeps and five-minute reminder as DMs, with
            // the text stored directly and msgType plaintext.
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);  // received
            dm.setMessage(text);
            dm.setIV("");
            dm.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);  // unread
            dm.setMsgType("plaintext");
            dm.setMsgPriority(0);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            dm.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            mMsgReminderHandler.post(new Runnable() {
                @Override public void run() {
                    playDmBeeps();
                    mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
                    mMsgReminderHandler.postDelayed(mDmReminderRunnable, 300_000);
                    updateActivityFragment();
                }
            });
            if (!fromDni.equals(((PttSocketServiceApplication) getApplication()).getActiveDmThreadDni())) {
                notificationHandler.postDmNotification(this, fromDni, msgid);
            }
            Log.d(TAG, "handleInboundPlaintext: from=" + fromDni + " msgid=" + msgid);
        } catch (Exception e) {
            Log.e(TAG, "handleInboundPlaintext error", e);
        }
    }

    /**
     * Inbound key_request: store it as an unread message and notify the UI.
     */
    private void handleInboundKeyRequest(String fromDni, String msgid, long ts, String msg, String systemId) {
        try {
            // Key requests are stored and broadcast without beeps or a notification.
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);
            dm.setMessage(msg != null ? msg : "");
            dm.setIV("");
            dm.setTimestamp(ts > 0 ? ts : System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);
            dm.setMsgType("key_request");
            dm.setMsgPriority(0);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            dm.setDeliveryStatus(0);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            Log.d(TAG, "handleInboundKeyRequest: from=" + fromDni + " msgid=" + msgid);
        } catch (Exception e) {
            Log.e(TAG, "handleInboundKeyRequest error", e);
        }
    }

    /**
     * Inbound key delivery: store it under a fresh local msgid and notify the UI.
     */
    private void onKeyDeliveryReceived(String fromDni, String keyId, String systemId) {
        try {
            // A fresh local msgid is used, so a repeated offer gives a second entry.
            String msgid = UUID.randomUUID().toString();
            DirectMessage dm = new DirectMessage();
            dm.setDirection(0);
            dm.setMessage(keyId != null ? keyId : "");
            dm.setIV("");
            dm.setTimestamp(System.currentTimeMillis() / 1000L);
            dm.setPeerAddress(fromDni);
            dm.setPeer(Math.abs(fromDni.hashCode()));
            dm.setReadIndicator(0);
            dm.setMsgType("key_delivery");
            dm.setMsgPriority(0);
            dm.setMsgid(msgid);
            dm.setKeyEnvelope("");
            // Status 1 is set at once since there is nothing to send or ack.
            dm.setDeliveryStatus(1);
            mMessageDatabaseHandler.insertDirectMessage(dm);
            Intent bcast = new Intent("sdm_new_message");
            bcast.putExtra("peerDni", fromDni);
            bcast.putExtra("msgid", msgid);
            sendSdmUiBroadcast(bcast);
            Log.d(TAG, "onKeyDeliveryReceived: from=" + fromDni + " keyId=" + keyId);
        } catch (Exception e) {
            Log.e(TAG, "onKeyDeliveryReceived error", e);
        }
    }

    /** Returns the application's active system id, or an empty string if none. */
    private String resolveActiveSystemId() {
        // Null becomes an empty string, so dedup queries get a non-null system id.
        String activeSystemId = ((PttSocketServiceApplication) getApplication()).getActiveSystemId();
        if (activeSystemId != null) {
            return activeSystemId;
        }
        return "";
    }

    // ─── Outgoing message senders ────────────────────────────────────────────

    @Override
    public void sendDm(String toDni, String plaintext) {
        // Runs on the executor: picks PQ or RSA encryption from the recipient's stored keys,
        // stores the ciphertext with status 0, emits dm with an ack, and sets status 1 or
        // broadcasts a failure when the ack comes back.
        scheduleGroupKeyWork(new Runnable() {
            @Override
            public void run() {
                try {
                    PttSocketServiceApplication app =
                            (PttSocketServiceApplication) getApplication();

                    // ── 1. Resolve recipient public key and encrypt ──────────────
                    Talkgroup recip = talkgroupHandler.getTalkgroupByDeviceUUID(toDni);
                    // The stored contact is looked up by DNI; an unknown recipient leaves the key
                    // empty.
                    String pubKeyB64 = (recip != null && recip.getPublicKey() != null)
                            ? recip.getPublicKey() : "";

                    // Look for an ML-KEM-768 public key (1184 bytes): prefer kemPublicKey,
                    // fall back to publicKey.
                    byte[] pqPublicBytes = (recip != null && recip.getKemPublicKey() != null && !recip.getKemPublicKey().isEmpty())
                            ? decodeBase64Safe(recip.getKemPublicKey()) : null;
                    // The kemPublicKey column is tried first; if it does not hold 1184 bytes, the
                    // publicKey column is tried.
                    if (pqPublicBytes == null || pqPublicBytes.length != 1184) {
                        pqPublicBytes = decodeBase64Safe(pubKeyB64);
                        // A publicKey that decodes to another length (such as an RSA key) is not
                        // used for PQ.
                        if (pqPublicBytes != null && pqPublicBytes.length != 1184) {
                            pqPublicBytes = null;
                        }
                    }

                    EncryptedMessageBundle bundle;
                    int msgVersion;

                    // A 1184-byte key selects PQ (version 2); the sender needs RSA and ML-DSA keys
                    // for it, else the send is dropped.
                    if (pqPublicBytes != null && pqPublicBytes.length == 1184) {
                        // PQ path: recipient advertised ML-KEM-768 key (1184-byte public key)
                        if (app.getMyDsaPrivKey() == null || app.getMyPrivateKey() == null
                                || app.getMyPublicKey() == null) {
                            Log.w(TAG, "sendDm: PQ recipient but local RSA or ML-DSA keys missing, aborting");
                            return;
                        }
                        try {
                            // The PQ bundle is signed with this device's ML-DSA key, matching what
                            // handleInboundDm checks on the other side.
                            bundle = MessageCrypto.encryptForPqKemRecipient(
                                    plaintext,
                                    app.getMyDni(), toDni,
                                    pqPublicBytes,
                                    app.getMyPrivateKey(),
                                    app.getMyPublicKey(),
                                    app.getMyDsaPrivKey());
                            msgVersion = 2;
                        } catch (Exception pqErr) {
                            Log.w(TAG, "sendDm: PQ encrypt failed", pqErr);
                            return;
                        }
                    } else {
                        // Classical path: encrypt with the recipient's public key
                        PublicKey recipPubKey = getPublicKeyFromBase64(pubKeyB64);
                        // The RSA path encrypts to the recipient's RSA key; a null bundle means no
                        // usable key.
                        try {
                            bundle = MessageCrypto.encrypt(
                                    plaintext,
                                    app.getMyDni(), toDni,
                                    recipPubKey,
                                    app.getMyPrivateKey(),
                                    app.getMyPublicKey());
                        } catch (Exception e) {
                            Log.w(TAG, "sendDm: encrypt failed", e);
                            return;
                        }
                        if (bundle == null) {
                            Log.w(TAG, "sendDm: encrypt returned null (no recipient key), aborting");
                            return;
                        }
                        msgVersion = 1;
                    }

                    // One msgid is used for the payload, the stored row and the ack update.
                    final String msgid = UUID.randomUUID().toString();
                    long nowSec = System.currentTimeMillis() / 1000L;

                    // ── 2. Build socket payload ──────────────────────────────────────
                    JSONObject payload = new JSONObject();
                    payload.put("to", toDni);
                    payload.put("from", app.getMyDni());
                    payload.put("msgid", msgid);
                    payload.put("ts", nowSec);
                    payload.put("payload", bundle.ciphertextB64);
                    payload.put("iv", bundle.nonceB64);
                    payload.put("key", bundle.keyEnvelope);
                    // srcPubKey is the ML-DSA key for version 2 and the RSA key for version 1, as
                    // handleInboundDm expects.
                    if (msgVersion == 2) {
                        byte[] myMlDsaPubKeyBytes = app.getMyDsaPublicKeyRawBytes();
                        payload.put("srcPubKey", myMlDsaPubKeyBytes != null
                                ? PttAndroidBase64.encodeNoWrap(myMlDsaPubKeyBytes)
                                : "");
                    } else {
                        payload.put("srcPubKey", PttAndroidBase64.encodeNoWrap(app.getMyPublicKey().getEncoded()));
                    }
                    // v tells the receiver which path to use.
                    payload.put("v", msgVersion);

                    // ── 3. Store in local DB — sending state until server acks ──
                    DirectMessage dmEntry = new DirectMessage();
                    dmEntry.setDirection(1);
                    dmEntry.setMessage(bundle.ciphertextB64);
                    dmEntry.setIV(bundle.nonceB64);
                    dmEntry.setTimestamp(System.currentTimeMillis() / 1000L);
                    dmEntry.setPeerAddress(toDni);
                    dmEntry.setPeer(Math.abs(toDni.hashCode()));
                    dmEntry.setReadIndicator(1);  // outgoing always "read"
                    dmEntry.setMsgType("dm");
                    dmEntry.setMsgPriority(0);
                    dmEntry.setMsgid(msgid);
                    // The stored row keeps the self key envelope, so this device can read its own
                    // sent message later.
                    dmEntry.setKeyEnvelope(bundle.selfKeyEnvelope != null ? bundle.selfKeyEnvelope : "");
                    dmEntry.setDeliveryStatus(0);  // 0 = sending
                    mMessageDatabaseHandler.insertDirectMessage(dmEntry);

                    // Notify UI: message stored, still sending
                    Intent insertBcast = new Intent("sdm_new_message");
                    insertBcast.putExtra("peerDni", toDni);
                    sendSdmUiBroadcast(insertBcast);

                    Log.d(TAG, "sendDm: emit msgid=" + msgid + " to=" + toDni);

                    // Counted before emitting so a stop waits for this ack.
                    mPendingEmitAcks.incrementAndGet();
                    // ── 4. Emit with ack — transition to failed on rejection ──────
                    try {
                        mRealtimeChannel.emitWithAck("dm", new PttEmitAck() {
                            @Override public void call(Object... ackArgs) {
                                // Handle the ack on the same work queue as the send.
                                scheduleGroupKeyWork(new Runnable() {
                                    // Ack handling on the executor keeps status updates in order
                                    // with other message work.
                                    @Override public void run() {
                                        try {
                                            if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null)
                                                return;
                                            JSONObject res = ackArgs[0] instanceof JSONObject
                                                    ? (JSONObject) ackArgs[0]
                                                    : new JSONObject(ackArgs[0].toString());
                                            boolean ok = res.optBoolean("ok", false);
                                            int code = res.optInt("code", 0);
                                            // ok true with code 200 means the server accepted it;
                                            // relay is only logged.
                                            if (ok && code == 200) {
                                                String relay = res.optString("relay", "");
                                                mMessageDatabaseHandler.updateDeliveryStatus(msgid, 1);
                                                Intent upd = new Intent("sdm_delivery_update");
                                                upd.putExtra("msgid", msgid);
                                                upd.putExtra("status", 1);
                                                sendSdmUiBroadcast(upd);
                                                Log.d(TAG, "sendDm: server ack msgid=" + msgid
                                                        + " relay=" + relay + " status=1");
                                            } else {
                                                // A missing or empty code becomes UNKNOWN in the
                                                // failure broadcast.
                                                String errStr = res.optString("code", "");
                                                if (errStr == null || errStr.length() == 0)
                                                    errStr = "UNKNOWN";
                                                Log.w(TAG, "sendDm: server rejected msgid=" + msgid
                                                        + " code=" + errStr);
                                                broadcastDmSendFailed(msgid, toDni, errStr);
                                            }
                                        } catch (Exception e) {
                                            Log.w(TAG, "sendDm ack callback error", e);
                                        } finally {
                                            // The count is lowered in finally, even for malformed
                                            // acks.
                                            decrementPendingAcks();
                                        }
                                    }
                                });
                            }
                        }, payload);
                    } catch (Exception ackSetupEx) {
                        Log.e(TAG, "sendDm emitWithAck failed", ackSetupEx);
                        decrementPendingAcks();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "sendDm failed", e);
                }
            }
        });
    }

    // ─── ALERT SEND ──────────────────────────────────────────────────────────

    /**
     * Send a zero-payload alert to {@code toDni}.
     */
    @Override
    public void sendAlert(String toDni) {
        // Runs on the executor: needs both DNIs, stores a priority-10 alert, emits it as a dm with
        // msgtype alert, and updates status from the ack like sendDm.
        scheduleGroupKeyWork(new Runnable() {
            @Override
            public void run() {
                try {
                    String fromDni = ((PttSocketServiceApplication) getApplication()).getMyDni();
                    // Without this device's DNI the alert cannot name a sender and is dropped.
                    if (fromDni == null || fromDni.isEmpty()) {
                        Log.w(TAG, "sendAlert: myDni not available");
                        return;
                    }
                    if (toDni == null || toDni.isEmpty()) {
                        Log.w(TAG, "sendAlert: recipientDni is empty");
                        return;
                    }

                    final String msgid = UUID.randomUUID().toString();
                    long nowSec = System.currentTimeMillis() / 1000L;

                    // The payload goes out as a one-element argument array.
                    Object[] emitArgs = new Object[1];
                    JSONObject payload = new JSONObject();
                    emitArgs[0] = payload;
                    payload.put("to", toDni);
                    payload.put("from", fromDni);
                    payload.put("msgid", msgid);
                    payload.put("ts", nowSec);
                    payload.put("msgtype", "alert");
                    payload.put("v", 1);

                    DirectMessage alertEntry = new DirectMessage();
                    alertEntry.setDirection(1);
                    alertEntry.setMessage("");
                    alertEntry.setIV("");
                    alertEntry.setTimestamp(nowSec);
                    alertEntry.setPeerAddress(toDni);
                    alertEntry.setPeer(Math.abs(toDni.hashCode()));
                    alertEntry.setReadIndicator(1);
                    alertEntry.setMsgType("alert");
                    alertEntry.setMsgPriority(10);
                    alertEntry.setMsgid(msgid);
                    alertEntry.setKeyEnvelope("");
                    alertEntry.setDeliveryStatus(0);
                    mMessageDatabaseHandler.insertDirectMessage(alertEntry);

                    // Notify UI immediately
                    Intent bcast = new Intent("sdm_new_message");
                    bcast.putExtra("peerDni", toDni);
                    bcast.putExtra("msgid", msgid);
                    sendSdmUiBroadcast(bcast);

                    Log.d(TAG, "sendAlert: emit msgid=" + msgid + " to=" + toDni);

                    // Counted before emitting so a stop waits for this ack.
                    mPendingEmitAcks.incrementAndGet();
                    try {
                        // Alerts use the same dm event as messages, marked by msgtype alert.
                        mRealtimeChannel.emitWithAck("dm", new PttEmitAck() {
                            @Override public void call(Object... ackArgs) {
                                // Handle the ack on the same work queue as the send.
                                scheduleGroupKeyWork(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            if (ackArgs == null || ackArgs.length < 1 || ackArgs[0] == null)
                                                return;
                                            JSONObject res = ackArgs[0] instanceof JSONObject
                                                    ? (JSONObject) ackArgs[0]
                                                    : new JSONObject(ackArgs[0].toString());
                                            boolean ok = res.optBoolean("ok", false);
                                            int code = res.optInt("code", 0);
                                            if (ok && code == 200) {
                                                String relay = res.optString("relay", "");
                                                mMessageDatabaseHandler.updateDeliveryStatus(msgid, 1);
                                                Intent upd = new Intent("sdm_delivery_update");
                                                upd.putExtra("msgid", msgid);
                                                upd.putExtra("status", 1);
                                                sendSdmUiBroadcast(upd);
                                                Log.d(TAG, "sendAlert: server ack msgid=" + msgid
                                                        + " relay=" + relay);
                                            } else {
                                                String errStr = res.optString("code", "");
                                                if (errStr == null || errStr.length() == 0)
                                                    errStr = "UNKNOWN";
                                                Log.w(TAG, "sendAlert: server rejected msgid=" + msgid
                                                        + " code=" + errStr);
                                                broadcastDmSendFailed(msgid, toDni, errStr);
                                            }
                                        } catch (Exception e) {
                                            Log.w(TAG, "sendAlert ack callback error", e);
                                        } finally {
                                            decrementPendingAcks();
                                        }
                                    }
                                });
                            }
                        }, emitArgs);
                    } catch (Exception ackEx) {
                        Log.e(TAG, "sendAlert emitWithAck failed", ackEx);
                        decrementPendingAcks();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "sendAlert failed", e);
                }
            }
        });
    }

    // ─── Audio focus ─────────────────────────────────────────────────────────

    /** Lazy-inits the audio focus change listener. */
    private void initAudioFocusListenerIfNeeded() {
        // Created once and reused, so requests and abandons refer to the same listener.
        if (mAudioFocusListener != null) return;
        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                handleAudioFocusChange(focusChange);
            }
        };
    }

    private void handleAudioFocusChange(int focusChange) {
        // Permanent or transient loss stops transmitting; other focus changes are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Focus lost — stop any active transmit
            ((PttSocketServiceApplication) getApplication()).stopCurrentTransmit();
        }
    }

    /** Requests audio focus for PTT communication. */
    private void requestAudioFocusInternal() {
        // Before API 26 focus is requested on the voice call stream as exclusive transient gain;
        // newer versions go through SocketAudioFocusOreo.
        if (audioManager == null) return;
        initAudioFocusListenerIfNeeded();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioFocusRequest = SocketAudioFocusOreo.requestFocus(audioManager, mAudioFocusListener);
        } else {
            audioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
    }

    /** Abandons audio focus. */
    private void abandonAudioFocusInternal() {
        // On API 26 and later the stored request is abandoned and cleared; earlier versions
        // abandon by listener.
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SocketAudioFocusOreo.abandon(audioManager, mAudioFocusRequest);
            mAudioFocusRequest = null;
        } else if (mAudioFocusListener != null) {
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    /**
     * Reference-counted start of an audio event; audio focus is requested on the first one.
     */
    public void onAudioEventStart() {
        // Reference counted: with TX and RX overlapping the count goes 1 then 2, focus is
        // requested once, and it is abandoned when both have ended.
        synchronized (mAudioEventLock) {
            if (++mAudioEventRefCount == 1) {
                requestAudioFocusInternal();
            }
        }
    }

    public void onAudioEventEnd() {
        // The count does not go below zero, so an extra end just abandons focus again.
        synchronized (mAudioEventLock) {
            if (mAudioEventRefCount > 0) mAudioEventRefCount--;
            if (mAudioEventRefCount == 0) {
                abandonAudioFocusInternal();
            }
        }
    }

    @Override
    public void onTxStart() {
        // The audio wake lock keeps the CPU awake during transmit, up to its 30-second limit.
        if (mAudioWakeLockManager != null) mAudioWakeLockManager.acquire();
        onAudioEventStart();
    }

    @Override
    public void onTxEnd() {
        // Clears the talkspurt id so the next transmission captures a new one.
        mUdpTxTalkspurtUuid = null;
        if (mAudioWakeLockManager != null) mAudioWakeLockManager.release();
        onAudioEventEnd();
    }

    private void resetAudioOnSocketDisconnect() {
        // Resets the count instead of decrementing, since end callbacks for audio cut off by the
        // disconnect may never arrive.
        synchronized (mAudioEventLock) {
            mAudioEventRefCount = 0;
        }
        abandonAudioFocusInternal();
    }

    private void setupAudioFocusAndMediaControls() {
        initAudioFocusListenerIfNeeded();
        // The media session is created at session start and released in teardownAudioAndMedia.
        mMediaSession = SocketMediaSessionBridge.createAndActivate(this, this);
    }

    private void teardownAudioAndMedia() {
        // Used on stop and destroy; resets focus state and releases the media session.
        synchronized (mAudioEventLock) {
            mAudioEventRefCount = 0;
        }
        abandonAudioFocusInternal();
        SocketMediaSessionBridge.release(mMediaSession);
        mMediaSession = null;
    }

    /** Called when an emit acknowledgement arrives. When the last one arrives and a stop was
     *  requested, cancels the pending stop timeout and stops the service right away. */
    private void decrementPendingAcks() {
        // Only the decrement that reaches zero while a stop is pending triggers the stop; the
        // timeout is cancelled first.
        if (mPendingEmitAcks.decrementAndGet() == 0 && mStopRequested) {
            mStopTimeoutHandler.removeCallbacksAndMessages(null);
            performStop();
        }
    }

    /** Releases all resources and stops the service. Runs only once, guarded by the mStopped CAS. */
    private void performStop() {
        // Both the ack path and the ten-second timeout can call this; the compare-and-set lets
        // just one of them run.
        if (!mStopped.compareAndSet(false, true)) return;
        mKeyExpiryHandler.removeCallbacks(mKeyExpiryRunnable);
        // The reconnect loop is stopped before the channel is disconnected.
        stopReconnectLoop();
        cancelSquawkAlarm();
        cancelUdpKeepaliveAlarm();
        if (mAudioWakeLockManager != null) mAudioWakeLockManager.releaseAll();
        teardownAudioAndMedia();
        if (mRealtimeChannel != null) {
            connLog("service stop: calling mRealtimeChannel.disconnect()");
            mRealtimeChannel.disconnect();
        }
        // Signal the Activity to exit cleanly
        Intent stopIntent = new Intent();
        // Tells the UI activity to close.
        stopIntent.setAction("net.jalrimex.android.pttclient.intent.action.STOP_ACTIVITY");
        getApplicationContext().sendBroadcast(stopIntent);
        ((PttSocketServiceApplication) getApplication()).setSocketServiceState(false);
        // Removes the foreground notification along with leaving the foreground state.
        stopForeground(true);
        stopSelf();
    }

    private void scheduleGroupKeyWork(Runnable r) {
        // After shutdown in onDestroy, new work is dropped silently.
        if (!mGroupKeyExecutor.isShutdown()) mGroupKeyExecutor.execute(r);
    }

    /**
     * Tears down in order: session listeners, app references, alarms, UDP socket, reconnect loop,
     * wake locks, audio, playback thread, decoder, timers, executor, network callback and
     * receivers.
     */
    @Override
    public void onDestroy() {
        if (mPttRealtimeSession != null) {
            mPttRealtimeSession.detach();
            mPttRealtimeSession = null;
        }
        ((PttSocketServiceApplication) getApplication()).setSocketServiceRef(null);
        // Cancel squawk/keepalive alarms
        cancelSquawkAlarm();
        cancelUdpKeepaliveAlarm();
        ((PttSocketServiceApplication) getApplication()).setUdpVoiceSocket(null);
        // The app's reference is cleared first, then the socket is closed.
        if (mUdpVoiceSocket != null) {
            mUdpVoiceSocket.close();
            mUdpVoiceSocket = null;
        }

        // Also reached when performStop already stopped the loop; the host handles a second stop
        // call.
        stopReconnectLoop();

        // Safe release for wake locks that may still be held
        if (mUdpRxBridgeWakeLock != null && mUdpRxBridgeWakeLock.isHeld()) {
            // Non-counted locks: one release drops them; errors from an already released lock are
            // ignored.
            try { mUdpRxBridgeWakeLock.release(); } catch (RuntimeException e) { /* already released */ }
        }
        if (mSquawkWakeLock != null && mSquawkWakeLock.isHeld()) {
            mSquawkWakeLock.release();
        }
        if (mReconnectWakeLock != null && mReconnectWakeLock.isHeld()) {
            try { mReconnectWakeLock.release(); } catch (RuntimeException e) { /* already released */ }
        }
        if (mAudioWakeLockManager != null) mAudioWakeLockManager.releaseAll();

        // Full audio/media teardown
        teardownAudioAndMedia();

        // Stop playback thread
        playbackThreadRunning = false;
        // Interrupt wakes the thread from poll so it exits instead of waiting 200 ms.
        if (playbackThread != null) {
            playbackThread.interrupt();
        }

        // Released after the playback thread was told to stop; enqueue paths check isReleased.
        if (opusDecoder != null) {
            opusDecoder.release();
            opusDecoder = null;
        }
        mKeyExpiryHandler.removeCallbacks(mKeyExpiryRunnable);
        mMsgReminderHandler.removeCallbacks(mAlertReminderRunnable);
        mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
        // Queued work still runs after shutdown, but new work is refused by scheduleGroupKeyWork.
        mGroupKeyExecutor.shutdown();

        if (mSocketTransportHost != null) {
            mSocketTransportHost.unregisterNetworkCallback();
        }

        super.onDestroy();
        // genericIntentReceiver is unregistered without a catch, while the other two ignore
        // IllegalArgumentException for a receiver that is not registered.
        if (genericIntentReceiver != null) {
            unregisterReceiver(genericIntentReceiver);
        }
        try { unregisterReceiver(mHeadsetPlugReceiver); } catch (IllegalArgumentException ignored) {}
        try { unregisterReceiver(mScreenOnReceiver);    } catch (IllegalArgumentException ignored) {}
        ((PttSocketServiceApplication) getApplication()).setSocketServiceState(false);
        Log.i("SocketService", "In onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Shows a long toast on the main thread.
     */
    void showToast(String toastMessage) {
        // Posts to the main looper so a toast can be shown from socket or worker threads.
        if (getApplicationContext() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public boolean isRunning() {
        // Reports the flag set in the start branch.
        return this.initialized;
    }

    /**
     * Reference-counted CPU wake lock that holds for audio events.
     */
    private static final class WakeLockManager {
        /**
         * Wake lock with its own count over a non-counted Android lock: the lock is held while the
         * count is above zero, with a 30-second timeout per acquire so it cannot be held forever.
         */
        private static final long MAX_HOLD_MS = 30_000L;
        private final PowerManager.WakeLock mLock;
        /**
         * Counts acquires and releases; the Android lock itself is held once.
         */
        private int mRefCount;

        WakeLockManager(Context ctx) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pttclient::AudioWakeLock");
            mLock.setReferenceCounted(false);
        }

        /**
         * Acquire with timeout only when not held; example: two acquires then one release keep the
         * lock held, and if 30 s pass, the lock is released by the system even with a count above
         * zero.
         */
        synchronized void acquire() {
            mRefCount++;
            if (!mLock.isHeld()) mLock.acquire(MAX_HOLD_MS);
        }

        /**
         * Releases the real lock only when the count reaches zero.
         */
        synchronized void release() {
            if (mRefCount > 0) mRefCount--;
            if (mRefCount == 0 && mLock.isHeld()) {
                try { mLock.release(); } catch (RuntimeException ignored) {}
            }
        }

        /**
         * Resets the count and releases, used on stop and destroy.
         */
        synchronized void releaseAll() {
            mRefCount = 0;
            if (mLock.isHeld()) {
                try { mLock.release(); } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Immutable snapshot of one parsed voice frame handed between the steps of handleVoiceDataV2,
     * so each step reads the same parsed values.
     */
    private static final class VoiceV2RxFrame {

        /**
         * env is the original JSON envelope; voice_data and iv are the Base64-decoded payload and
         * IV.
         */
        final JSONObject env;
        final VoiceV2Envelope.VoiceV2MediaFields mf;
        final VoiceV2Routing.ParsedVoiceRoute vr;
        final String incomingRouteKey;
        final String voicePeerKey;
        final int src;
        final int seq;
        final String tgType;
        final byte[] voice_data;
        final byte[] iv;
        final String keyField;

        VoiceV2RxFrame(JSONObject env, VoiceV2Envelope.VoiceV2MediaFields mf, VoiceV2Routing.ParsedVoiceRoute vr,
                       String incomingRouteKey, String voicePeerKey, int src, int seq, String tgType,
                       byte[] voice_data, byte[] iv, String keyField) {
            this.env = env;
            this.mf = mf;
            this.vr = vr;
            this.incomingRouteKey = incomingRouteKey;
            this.voicePeerKey = voicePeerKey;
            this.src = src;
            this.seq = seq;
            this.tgType = tgType;
            this.voice_data = voice_data;
            this.iv = iv;
            this.keyField = keyField;
        }
    }

    /**
     * Tracks one received transmission: sets RX status, shows the notification and wakes the
     * screen, holds the wake lock and audio focus, then waits until lastRXMessage is two seconds
     * old, plays the end tone and clears the RX state. AsyncTask.execute runs tasks one after
     * another on its serial executor.
     */
    public class RXTask extends AsyncTask<String , Void, String> {

        @Override
        protected String doInBackground(String... ss) {

            try {
                Log.d("SocketService", "RX START");
                PttSocketServiceApplication pttApplication = (PttSocketServiceApplication) getApplication();
                // Setting RX status first stops other paths from starting a second task while this
                // one runs.
                pttApplication.setRxStatus(true);
                // The notification uses the destination label already set by the frame that
                // started the transmission.
                notificationHandler.postVoiceRxNotification (SocketService.this, pttApplication.getRXDestinationTGLabel());
                broadcastActivityLogUpdated();
                updateActivityFragment();
                WakeScreen();
                // Hold the CPU and audio event for the duration of the received transmission.
                if (mAudioWakeLockManager != null) mAudioWakeLockManager.acquire();
                // Focus is requested for the length of the transmission; the finally block ends
                // the audio event.
                onAudioEventStart();

                try {
                    // Wait until no RX message has arrived for lastRXMessageThreshold ms, polling at most every 50 ms.
                    while ((System.currentTimeMillis() - lastRXMessage) < lastRXMessageThreshold) {
                        // Example: last frame at 10000 ms and now 10500 ms: 1500 ms remain, so it
                        // sleeps 50 ms and checks again; new frames push lastRXMessage forward and
                        // extend the wait.
                        try {
                            long remaining = lastRXMessageThreshold
                                    - (System.currentTimeMillis() - lastRXMessage);
                            // Sleeps at most 50 ms so a new frame extends the wait promptly.
                            if (remaining > 0) Thread.sleep(Math.min(50, remaining));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    // The end chirp follows the same setting as the start chirp.
                    if (((PttSocketServiceApplication) SocketService.this.getApplication()).getPTTCallChirpEnabled()) {
                        playProfileTone("TONE_PTT_RX_END", ToneGenerator.TONE_CDMA_PIP, 25);
                    }

                    // The RX labels are cleared so the UI no longer shows the talker.
                    pttApplication.setRXDestinationTGID(-1);
                    pttApplication.setRXDestinationTGType("");
                    pttApplication.setRXDestinationTGLabel("");
                    pttApplication.setRxGroupChannelLabel("");
                    pttApplication.setRxStatus(false);
                    pttApplication.setRxGroupEncryptedNoKey(false);
                    notificationHandler.cancelVoiceRxNotification();
                    // Resetting priority to 999 lets the next transmission from a route of any
                    // priority take over.
                    activeRXPriority = 999;
                    activeRXTGID     = -1;

                    updateActivityFragment();
                    Log.d("SocketService", "RX STOP");
                } catch (Exception e) {
                    Log.e("SocketService", e.toString());
                } finally {
                    // Released in finally so a failure in the loop cannot leave the wake lock or
                    // the audio event held.
                    if (mAudioWakeLockManager != null) mAudioWakeLockManager.release();
                    onAudioEventEnd();  // abandon AudioFocus when reference count reaches zero
                }

            } catch (Exception e) {
                Log.d("Exception: ", e.toString());
            }
            return null;
        }
    }
}
