package net.jalrimex.ptt.core.android.service;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.spec.SecretKeySpec;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.KeyShareManager;
import net.jalrimex.ptt.core.android.realtime.PttAndroidSocketTransportHost;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSession;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.android.storage.TextMessageHandler;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.android.voice.PttVoiceRxDecryptRouter;
import net.jalrimex.ptt.core.android.voice.VoiceRxDecryptSideEffects;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;
import net.jalrimex.ptt.core.protocol.PttSocketPayloads;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;
import net.jalrimex.ptt.core.util.DataEncoder;
import net.jalrimex.ptt.core.voice.PrivateVoiceRxKeyStore;
import net.jalrimex.ptt.core.voice.VoiceRxDecryptRouter;
import org.json.JSONObject;

/**
 * Bound and foreground service that owns the realtime socket session, voice RX decryption and
 * playback, and alert reminders. In-process clients reach it through LocalBinder.
 */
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
	 * Paired with RX_BUSY_UI_BROADCAST_MIN_MS to throttle RX-busy broadcasts to at most one per
	 * 400 ms. It is volatile because it is read and written from several threads.
	 */
	private volatile long lastRxBusyUiBroadcastMs = 0L;

	private long lastRXMessage = 0L;
	private long lastRXMessageThreshold = 2000L;
	private int encodeType = 2;
	private int sampleRate = 8000;

	private DataEncoder dataEncoder = new DataEncoder();
	private final IBinder binder = new LocalBinder();
	private boolean initialized = false;
	private OpusDecoder opusDecoder;


	Camera camera;
	PowerManager powerManager;
	Vibrator vibrator;
	private NotificationHandler notificationHandler;
	private TextMessageHandler textMessageHandler;                //For sending/receiving text messages
	private CallLogHandler callLogHandler;						  //For individual Call Logging
	private TalkgroupHandler talkgroupHandler;
	private MessageDatabaseHandler mMessageDatabaseHandler;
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
	AudioTrack audioTrack1 = null;

	/** Per-sender private voice RX keys. */
	private final PrivateVoiceRxKeyStore mPrivateVoiceRxKeyStore = new PrivateVoiceRxKeyStore();

	/** Group RX keys by peer. */
	private final ConcurrentHashMap<String, SecretKeySpec> groupRxKeyByPeer = new ConcurrentHashMap<>();


	/** Peer public keys by sender. */
	private final java.util.concurrent.ConcurrentHashMap<String, java.security.PublicKey> pubKeyCache = new java.util.concurrent.ConcurrentHashMap<>();

	private int activeRXPriority = 999;
	private int activeRXTGID = -1;

	private String activeVoiceRouteKey = "";

	/**
	 * Both handlers run on the main looper, so reminder and expiry callbacks start on the UI
	 * thread. Key expiry work is then handed to the group key executor.
	 */
	private final Handler mKeyExpiryHandler = new Handler(Looper.getMainLooper());
	private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());
	private int mAlertReminderStep = 0;

	/** Repeats the alert beeps while unread alerts remain. */
	private final Runnable mAlertReminderRunnable = new Runnable() {
		@Override
		public void run() {
			if (textMessageHandler != null && textMessageHandler.getUnreadAlertCount() > 0) {
				playAlertBeeps(true);
				// Back off: 1 min for the first three reminders, then 5 min up to the fifteenth, then 15 min.
				long delayMs = mAlertReminderStep < 3 ? 60000L
						: mAlertReminderStep < 15 ? 300000L : 900000L;
				mAlertReminderStep++;
				// This reschedules only while unread alerts remain. Once the count reaches zero
				// the chain stops, and mAlertReminderStep keeps its value. Example: steps 0–2 wait
				// 1 min, steps 3–14 wait 5 min, and later steps wait 15 min.
				mMsgReminderHandler.postDelayed(this, delayMs);
			}
		}
	};

	/**
	 * Beeps once for unread direct messages and does not re-post itself, unlike the alert
	 * reminder.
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
	 * A single thread runs group key jobs in submission order. Priority 4 is one below
	 * Thread.NORM_PRIORITY.
	 */
	private final ExecutorService mGroupKeyExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ptt-group-key-work");
			thread.setPriority(4);
			return thread;
		}
	});

	private volatile boolean playbackThreadRunning = false;
	private Thread playbackThread;
	private LinkedBlockingQueue<PlaybackFrame> playbackQueue;
	/**
	 * The most decoded frames waiting for playback.
	 */
	private static final int PLAYBACK_QUEUE_CAPACITY = 6;
	private static final int SERVER_CHALLENGE_TIMEOUT_MS = 5000;
	/**
	 * The most encrypted frames the decrypt router holds for one sender while that sender's key is
	 * pending.
	 */
	private static final int PENDING_ENCRYPTED_FRAMES_CAP = 30;

	/** Max length for connect/auth errors logged or shown to UI. */
	private static final int CONN_ERR_ARG_MAX_LEN = 2000;
	public static final String NOTIFICATION_CHANNEL_ID_SERVICE = "net.jalrimex.android.pttclient";
	public static final String NOTIFICATION_CHANNEL_ID_INFO = "net.jalrimex.android.pttclient";

	private PowerManager.WakeLock mSquawkWakeLock;
	private PowerManager.WakeLock mReconnectWakeLock;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private WakeLockManager mAudioWakeLockManager;
	private Object mAudioFocusRequest;
	private Object mMediaSession;
	private ComponentName mMediaButtonReceiverComponent;
	private PowerManager.WakeLock mUdpRxBridgeWakeLock;


	private String mUdpTxTalkspurtUuid;
	private PttRealtimeSession mPttRealtimeSession;
	private PttRealtimeChannel mRealtimeChannel;
	private PttAndroidSocketTransportHost mSocketTransportHost;
	private volatile boolean mStopRequested = false;
	/** Ensures the stop sequence runs only once per service lifetime. */
	private final java.util.concurrent.atomic.AtomicBoolean mStopped = new java.util.concurrent.atomic.AtomicBoolean(false);
	private final java.util.concurrent.atomic.AtomicInteger mPendingEmitAcks =
			new java.util.concurrent.atomic.AtomicInteger(0);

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
						// Re-arming in finally keeps the six-hour cycle going even when the check
						// throws.
						mKeyExpiryHandler.postDelayed(mKeyExpiryRunnable, 21600000L);
					}
				}
			});
		}
	};

	private static final int FLOOR_REQUEST_TIMEOUT_MS = 3000;

	private UdpVoiceSocket mUdpVoiceSocket;

	/** Set after authentication; cleared by whichever of the ready event or the 3 s fallback affiliates first. */
	private final AtomicBoolean mReadyAffiliateNeeded = new AtomicBoolean(false);
	private volatile int mReadyAffiliateTGID = 0;
	private final AtomicLong mConnManualAttemptSeq = new AtomicLong(0L);
	private int mAudioEventRefCount = 0;
	private final Object mAudioEventLock = new Object();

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
	 * One queued playback unit: PCM bytes plus the encoding value they were decoded with.
	 */
	private static class PlaybackFrame {
		final byte[] pcm;
		final int encoding;

		/**
		 * Keeps the caller's array without copying it, so the caller must not reuse the buffer
		 * after queueing.
		 */
		PlaybackFrame(byte[] pcm, int encoding) {
			this.pcm = pcm;
			this.encoding = encoding;
		}
	}


	private BroadcastReceiver genericIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(LOG_TAG, "genericIntentReceiver-getAction:" + action);

			if ("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST".equals(action)) {
				// Affiliates or deaffiliates a single scan list talkgroup, only while scanning is enabled.
				boolean isScanEnabled = ((PttSocketServiceApplication) getApplication()).isScanEnabled();

				// Per-talkgroup scan updates are ignored while scanning is disabled. A missing
				// targetTGID extra reads as -1 and is also ignored.
				if (isScanEnabled) {
					final int targetTGID = intent.getIntExtra("targetTGID", -1);

					// true = affiliate, false = deaffiliate
					final boolean isScan = intent.getBooleanExtra("isScan", false);

					if (targetTGID != -1) {
						if (isScan) {
							affiliateTG(targetTGID);
						} else deaffiliateTG(targetTGID);
					}
				}

			} else if ("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG".equals(action)) {
					// Without the scanEnabled extra this config update leaves scan affiliation
					// unchanged.
					if (intent.hasExtra("scanEnabled")) {
						// true = affiliate with the whole scan list, false = deaffiliate from it
						final boolean isScanEnabled = intent.getBooleanExtra("scanEnabled", false);

						if (isScanEnabled) affiliateScanList();
						else deaffiliateScanList();
					}

			} else if ("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT".equals(action)) {
				// Send an alert to the peer identified by the supplied DNI.
				final String peerDni = intent.getStringExtra("peerDni");
				// Only a DNI of exactly 16 characters is sent. Any other value is dropped without
				// a log entry.
				if (peerDni != null && peerDni.length() == 16) {
					sendAlert(peerDni);
				}

			}
		}
	};

	/**
	 * Handles the server ready event. It affiliates the saved talkgroup only if authentication
	 * armed mReadyAffiliateNeeded.
	 */
	private PttSocketListener onReady = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			int targetTgid = mReadyAffiliateTGID;
			// The ready event and the 3 s fallback both race to clear this flag; compareAndSet
			// lets only the first one affiliate, so the talkgroup and scan list are joined once
			// per authentication. A stored TGID of 0 means no affiliation is pending.
			if (targetTgid != 0 && mReadyAffiliateNeeded.compareAndSet(true, false)) {
				connLog("ready event: affiliating tgid=" + targetTgid);
				affiliateTG(targetTgid);
				affiliateScanList();
			}
		}
	};
	/**
	 * Handles the authentication result. On rejection it marks the connection down and disconnects
	 * the channel. On success it updates status, logs the join, affiliates, and schedules the
	 * alarms and the UDP probe.
	 */
	private PttSocketListener onAuthenticated = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			boolean authSuccess = true;
			// An event with no arguments counts as a successful authentication.
			if (args != null && args.length > 0) {
				authSuccess = PttSocketPayloads.authenticatedEventOk(args[0]);
			}
			Log.d("IO_EVENT_AUTHENTICATED", String.valueOf(authSuccess));

			if (!authSuccess) {
				connLogW("EVENT_AUTHENTICATED rejected endpoint=" + connEndpointSummary()
						+ " " + connSocketStateLine());
				connSetNetworkStatus(0, "EVENT_AUTHENTICATED rejected");
				connBroadcastConnectionState("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_AUTHENTICATED rejected");
				updateActivityFragment();
				if (mRealtimeChannel != null) mRealtimeChannel.disconnect();
			} else {
				String serverSessionIdLogPart = "";
				// The payload is either a JSONObject or a bare boolean. Only the object form
				// carries extra session details for the log.
				if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
					serverSessionIdLogPart = PttSocketPayloads.authenticatedEventMyTgIdLogPart((JSONObject) args[0]);
					connLogInfo("EVENT_AUTHENTICATED ok endpoint=" + connEndpointSummary()
							+ " " + serverSessionIdLogPart + " " + connSocketStateLine());
				} else {
					connLogInfo("EVENT_AUTHENTICATED ok endpoint=" + connEndpointSummary()
							+ " legacyBoolean=" + authSuccess + " " + connSocketStateLine());
				}
				connSetNetworkStatus(1, "EVENT_AUTHENTICATED accepted");
				connBroadcastConnectionState("net.jalrimex.android.pttclient.SOCKET_CONNECTED", "EVENT_AUTHENTICATED accepted");

				// Write Call Log entry for log UI
				if (callLogHandler != null && myPreferences != null) {
					int tgid = myPreferences.getInt("targetTGID", -1);
					// A negative or missing targetTGID writes no JOIN entry. The call log time is
					// in seconds.
					if (tgid >= 0) {
						callLogHandler.addCallLog(new net.jalrimex.ptt.core.messaging.CallLog(
								0, 0, tgid,
								System.currentTimeMillis() / 1000L, "JOIN"));
						broadcastActivityLogUpdated();
					}
				}

				ensureMyTalkgroupReflectsDni();

				updateActivityFragment();

				showToast("AUTHENTICATED");

				// Group joins run on their own thread, so this listener returns without waiting on
				// them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						joinServerGroupsForKnownTalkgroups();
					}
				}, "ptt-join-server-groups").start();

				// The ready event normally affiliates; if it does not arrive, affiliate after three seconds.
				int targetTgid = myPreferences != null ? myPreferences.getInt("targetTGID", 0) : 0;
				if (targetTgid != 0) {
					// Publish the TGID before arming the flag, so onReady never sees the flag set
					// with a stale TGID.
					mReadyAffiliateTGID = targetTgid;
					mReadyAffiliateNeeded.set(true);
					final int lastTargetTGID = targetTgid;
					new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							// Does nothing if the ready event already affiliated. Otherwise this
							// affiliates after FLOOR_REQUEST_TIMEOUT_MS, which is 3000 ms.
							if (mReadyAffiliateNeeded.compareAndSet(true, false)) {
								connLog("ready fallback (3s) — affiliating tgid=" + lastTargetTGID);
								affiliateTG(lastTargetTGID);
								affiliateScanList();
							}
						}
					}, FLOOR_REQUEST_TIMEOUT_MS);
				}

				scheduleSquawkAlarm();
				scheduleUdpKeepaliveAlarm();

				// Probe the UDP path when a valid UST exists and the path is not yet known to work.
				PttSocketServiceApplication app = ((PttSocketServiceApplication) getApplication());
				if (mUdpVoiceSocket != null) {
					String ust = mUdpVoiceSocket.getCurrentUstIfValid();
					// Probe only when a still-valid UST exists and the UDP path is not already
					// marked available.
					if (ust != null && !app.isUdpPathAvailable()) {
						scheduleUdpProbe(ust, false);
					}
				}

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

	private PttSocketListener onTextData = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			try {
				// A missing or non-JSONObject argument throws here and is caught below. The
				// activity UI is still refreshed afterwards.
				JSONObject message = (JSONObject) args[0];
				Log.d(LOG_TAG, "IO_EVENT_TEXT_DATA (legacy): " + message.toString());
				String rawFrom = message.optString("from", "");
				// Non-digit characters are stripped before validation, so a separated or prefixed
				// DNI still passes if 16 digits remain and the DNI is valid.
				String senderDni = rawFrom.replaceAll("[^0-9]", "");
				if (senderDni.length() != 16 || !DniCalculator.isValid(senderDni)) {
					Log.w(LOG_TAG, "onTextData: invalid/missing from DNI, discarding");
					return;
				}
				// A message without msgid gets a fresh random id on each delivery.
				String messageId = message.optString("msgid", java.util.UUID.randomUUID().toString());
				// Timestamps are in seconds, and the default is the current time in seconds.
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
	 * Marks the connection down and informs the UI. It does not disconnect the channel itself.
	 */
	private PttSocketListener onUnauthorized = new PttSocketListener() {
		@Override
		public void call(Object... args) {
			markSocketInboundActivity();
			String authErr = formatConnectErrorArgs(args);
			Log.d("IO_EVENT_UNAUTHORIZED", authErr);
			connLogW("EVENT_UNAUTHORIZED endpoint=" + connEndpointSummary() + " "
					+ connSocketStateLine() + " payload=" + authErr);
			connSetNetworkStatus(0, "EVENT_UNAUTHORIZED");
			connBroadcastConnectionState("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED", "EVENT_UNAUTHORIZED");

			String reason = (args != null && args.length > 0 && args[0] != null) ? args[0].toString() : "";
			reason.hashCode();

			updateActivityFragment();
		}
	};

	private final android.content.BroadcastReceiver mHeadsetPlugReceiver = new android.content.BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, final Intent intent) {
			if (!android.media.AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
			int state = intent.getIntExtra("state", -1);
			int microphone = intent.getIntExtra("microphone", 0);
			// Per ACTION_HEADSET_PLUG, state 1 means plugged and microphone 1 means the headset
			// has a mic. Missing extras read as not connected.
			boolean wiredWithMic = state == 1 && microphone == 1;
			((PttSocketServiceApplication) getApplication()).setWiredHeadsetWithMicConnected(wiredWithMic);
			Log.d(LOG_TAG, "HEADSET_PLUG state=" + state + " mic=" + microphone);
		}
	};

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
	 * Routes voice RX decryption by sender. Encrypted frames from senders whose key is not yet
	 * known wait in a capped buffer until key derivation flushes them.
	 */
	private final VoiceRxDecryptRouter mVoiceRxDecryptRouter = new PttVoiceRxDecryptRouter(
			mPrivateVoiceRxKeyStore,
			PENDING_ENCRYPTED_FRAMES_CAP,
			new VoiceRxDecryptSideEffects() {
				@Override
				public boolean isGroupOrBroadcastVoice(String senderDni) {
					return SocketService.isGroupOrBroadcastVoice(senderDni);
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
					// Starts an RX task only when RX is not already active.
					if (!((PttSocketServiceApplication) getApplication()).getRxStatus()) {
						new RXTask().execute();
					}
				}

				@Override
				public void scheduleV2KeyDerivation(String voicePeerKey) {
					// Each derivation gets its own thread, named after the peer key so it can be
					// told apart in thread dumps.
					new Thread(() -> deriveAndFlush(voicePeerKey), "v2-derive-" + voicePeerKey).start();
				}
			},
			"SocketService",
			V2_RX_TAG);


	private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is tolerated and ignored.
			String action = intent != null ? intent.getAction() : null;
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				onScreenOn();
			}
		}
	};

}
