package net.jalrimex.ptt.core.android.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import java.security.interfaces.RSAPublicKey;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.PttAndroidSocketTransportHost;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;

public class SocketService extends Service implements PttRealtimeForegroundService {

	private WakeLockManager mAudioWakeLockManager;
	private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// A null intent is treated as a non-match, not an error.
			if (Intent.ACTION_SCREEN_ON.equals(i != null ? i.getAction() : null)) {
				onScreenOn();
			}
		}
	};

	PowerManager powerManager;
	private AudioManager audioManager;
	Vibrator vibrator;
	private DeviceProfile deviceProfile;
	private NotificationHandler notificationHandler;
	private ToneGenerator musicToneGenerator;

	private PowerManager.WakeLock mSquawkWakeLock;
	private PowerManager.WakeLock mReconnectWakeLock;
	private PowerManager.WakeLock mUdpRxBridgeWakeLock;
	private PttRealtimeChannel mRealtimeChannel;

	private int encodeType = AudioFormat.ENCODING_PCM_16BIT;
	private int sampleRate = 8000;

	private PttAndroidSocketTransportHost mSocketTransportHost;

	private void affiliateTG(int tg) {
		// Affiliation is emitted only on a live channel; otherwise the request is dropped, not
		// queued.
		if (mRealtimeChannel == null || !mRealtimeChannel.connected())
			return;
		try {
			PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
			String myDni = app.getMyDni();
			// A null DNI goes out as an empty string, and the same value fills both DNI arguments.
			String dni = myDni != null ? myDni : "";
			byte[] dsaKey = app.getMyDsaPublicKeyRawBytes();
			// The raw DSA key bytes take precedence; only without them is the encoded RSA key
			// sent. A non-RSA key fails the cast, and the catch below logs it.
			String b64 = PttAndroidBase64.encodeNoWrap(dsaKey != null
					? dsaKey : ((RSAPublicKey) app.getMyPublicKey()).getEncoded());
			mRealtimeChannel.emit("affiliate", tg, dni, dni, b64);
		} catch (Exception e) {
			Log.e("SocketService", "affiliateTG emit failed: " + e.getMessage());
		}
		// This debug line is written even when the emit above threw.
		Log.d("IO_EMIT_AFFILIATE", String.valueOf(tg));
	}

	private void deaffiliateTG(int tg) {
		if (mRealtimeChannel == null || !mRealtimeChannel.connected())
			return;
		mRealtimeChannel.emit("deaffiliatescan", tg);
		Log.d("IO_EMIT_DEAFFILIATESCAN", String.valueOf(tg));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Without a PowerManager the three wake locks stay null, so every later use must check for
		// null.
		if (powerManager != null) {
			mSquawkWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pttclient::SquawkWakeLock");
			// Not reference-counted, so one release() frees the lock however many acquire() calls
			// came before.
			mSquawkWakeLock.setReferenceCounted(false);
			mReconnectWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pttclient::ReconnectWakeLock");
			mReconnectWakeLock.setReferenceCounted(false);
			mUdpRxBridgeWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "pttclient::UdpRxBridgeWakeLock");
			mUdpRxBridgeWakeLock.setReferenceCounted(false);
		}

		((PttSocketServiceApplication) getApplication()).setSocketServiceRef(this);
		mAudioWakeLockManager = new WakeLockManager(this);
		notificationHandler = new NotificationHandler(getApplication());
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		PttSocketServiceApplication app = (PttSocketServiceApplication) getApplication();
		DeviceProfile p = app.getDeviceProfile();
		// The application keeps one DeviceProfile, so init() runs once and later service instances
		// reuse it.
		if (p != null) {
			deviceProfile = p;
		} else {
			deviceProfile = new DeviceProfile();
			deviceProfile.init();
			app.setDeviceProfile(deviceProfile);
		}

		// If the tone generator cannot be built, the error is logged and musicToneGenerator stays
		// null.
		try {
			musicToneGenerator = new ToneGenerator(deviceProfile.getAlarmToneStream(),
					deviceProfile.getAlarmToneVolume());
		} catch (Exception e) {
			Log.e("SocketService", e.toString());
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
		filter.addAction("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
		filter.addAction("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT");
		// The flagged overload exists from TIRAMISU on; NOT_EXPORTED keeps other apps from sending
		// these custom actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(genericIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(genericIntentReceiver, filter);
		}

		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// System broadcasts such as headset plug still reach a non-exported receiver.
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

		initNotificationChannel();
		registerNetworkCallback();
	}

	/**
	 * Builds a mono streaming AudioTrack for incoming PTT audio; returns null if it cannot be created.
	 */
	private AudioTrack createPttPlaybackAudioTrack(int minBufferSizeBytes) {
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
		// A missing track or AudioManager leaves routing to the system default.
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
			// The earlier length check makes outs[0] always present here.
			if (preferred == null) preferred = outs[0];
			track.setPreferredDevice(preferred);
		} catch (Exception e) {
			Log.w("SocketService", "applyPreferredPlaybackOutput skipped", e);
		}
	}

	private void registerNetworkCallback() {
		// The transport host must exist before the callback can be registered on it.
		ensureSocketTransportHost();
		mSocketTransportHost.registerNetworkCallback(this);
	}

	public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on the list. A service counts only if its class name
		// matches and it is in the foreground.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				if (service.foreground) {
					return true;
				}
			}
		}
		return false;
	}

}
