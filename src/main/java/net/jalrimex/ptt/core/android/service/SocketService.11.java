package net.jalrimex.ptt.core.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.jalrimex.ptt.core.android.realtime.PttAndroidSocketTransportHost;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeSession;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.opus.OpusDecoder;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.VoiceV2Envelope;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import org.json.JSONObject;

public class SocketService extends Service implements PttRealtimeForegroundService {

    private PttRealtimeSession mPttRealtimeSession;
    private PttRealtimeChannel mRealtimeChannel;
    private PttAndroidSocketTransportHost mSocketTransportHost;

    private String mUdpTxTalkspurtUuid;

    private volatile boolean playbackThreadRunning = false;

    private WakeLockManager mAudioWakeLockManager;

    private NotificationHandler notificationHandler;

    private PowerManager.WakeLock mSquawkWakeLock;
    private PowerManager.WakeLock mReconnectWakeLock;
    private PowerManager.WakeLock mUdpRxBridgeWakeLock;
    private OpusDecoder opusDecoder;

    private Thread playbackThread;

    private UdpVoiceSocket mUdpVoiceSocket;

    private long lastRXMessage = 0;
    private long lastRXMessageThreshold = 2000;

    private final IBinder binder = new LocalBinder();

    private boolean initialized = false;

    private int activeRXPriority = 999;
    private int activeRXTGID     = -1;
    private final Handler mKeyExpiryHandler   = new Handler(Looper.getMainLooper());
    private final Handler mMsgReminderHandler = new Handler(Looper.getMainLooper());

    private Object mMediaSession;

    // Plays a soft DM reminder while non-alert messages are still unread
    private final Runnable mDmReminderRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires once per scheduling; it checks again that unread non-alert messages remain
            // before beeping.
            if (textMessageHandler != null && textMessageHandler.getUnreadNonAlertCount() > 0) {
                playDmBeeps(true);
                // No re-post: single reminder, never repeats
            }
        }
    };
    /**
     * A single thread runs group key work one task at a time in submission order, at slightly
     * below normal priority.
     */
    private final ExecutorService mGroupKeyExecutor = Executors.newSingleThreadExecutor(
            r -> { Thread t = new Thread(r, "ptt-group-key-work"); t.setPriority(Thread.NORM_PRIORITY - 1); return t; }
    );

    // Emit acknowledgements still pending; a requested stop proceeds once this reaches zero.
    private final AtomicInteger mPendingEmitAcks = new AtomicInteger(0);
    private volatile boolean mStopRequested = false;
    private final AtomicBoolean mStopped = new AtomicBoolean(false);
    private final Handler mStopTimeoutHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is treated as a non-matching action.
            if ("android.intent.action.SCREEN_ON".equals(intent != null ? intent.getAction() : null)) {
                onScreenOn();
            }
        }
    };

    public void onAudioEventEnd() {
        synchronized (mAudioEventLock) {
            // Extra end calls leave the count at zero and abandon focus again rather than going
            // negative.
            if (mAudioEventRefCount > 0) mAudioEventRefCount--;
            if (mAudioEventRefCount == 0) {
                abandonAudioFocusInternal();
            }
        }
    }

    @Override
    public void onTxStart() {
        // Each onTxStart() must be matched by one onTxEnd(), since both the wake lock and the
        // audio event are reference counted.
        if (mAudioWakeLockManager != null) mAudioWakeLockManager.acquire();
        onAudioEventStart();
    }

    @Override
    public void onTxEnd() {
        // The talkspurt ID is cleared at TX end, so none carries over into the next transmission.
        mUdpTxTalkspurtUuid = null;
        if (mAudioWakeLockManager != null) mAudioWakeLockManager.release();
        onAudioEventEnd();
    }

    private void resetAudioOnSocketDisconnect() {
        synchronized (mAudioEventLock) {
            // The count is forced to zero even with events in progress. Their later
            // onAudioEventEnd() calls are absorbed by the > 0 guard.
            mAudioEventRefCount = 0;
        }
        abandonAudioFocusInternal();
    }

    private void setupAudioFocusAndMediaControls() {
        initAudioFocusListenerIfNeeded();
        mMediaSession = SocketMediaSessionBridge.createAndActivate(this, this);
    }

    private void teardownAudioAndMedia() {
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
        // The timeout and the last acknowledgement can both reach performStop(). Whichever comes
        // second returns at once on the mStopped compare-and-set. Removing every callback on
        // mStopTimeoutHandler first keeps the timeout from firing after an early stop.
        if (mPendingEmitAcks.decrementAndGet() == 0 && mStopRequested) {
            mStopTimeoutHandler.removeCallbacksAndMessages(null);
            performStop();
        }
    }

    /** Releases all resources and stops the service. Runs only once, guarded by the mStopped CAS. */
    private void performStop() {
        // compareAndSet lets exactly one caller through, so teardown and stopSelf() run once even
        // if acks, timeout and direct calls race.
        if (!mStopped.compareAndSet(false, true)) return;
        mKeyExpiryHandler.removeCallbacks(mKeyExpiryRunnable);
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
        // The Activity listens for this action to close itself when the service stops.
        stopIntent.setAction("net.jalrimex.android.pttclient.intent.action.STOP_ACTIVITY");
        getApplicationContext().sendBroadcast(stopIntent);
        ((PttSocketServiceApplication) getApplication()).setSocketServiceState(false);
        // true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    private void scheduleGroupKeyWork(Runnable r) {
        // Work submitted after onDestroy() has shut the executor down is dropped here instead of
        // being passed to execute().
        if (!mGroupKeyExecutor.isShutdown()) mGroupKeyExecutor.execute(r);
    }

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
        if (mUdpVoiceSocket != null) {
            mUdpVoiceSocket.close();
            mUdpVoiceSocket = null;
        }

        stopReconnectLoop();

        // Safe release for wake locks that may still be held
        if (mUdpRxBridgeWakeLock != null && mUdpRxBridgeWakeLock.isHeld()) {
            // release() can throw if the lock lapsed between isHeld() and release(); that is
            // ignored here.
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
        if (playbackThread != null) {
            playbackThread.interrupt();
        }

        if (opusDecoder != null) {
            opusDecoder.release();
            opusDecoder = null;
        }
        mKeyExpiryHandler.removeCallbacks(mKeyExpiryRunnable);
        mMsgReminderHandler.removeCallbacks(mAlertReminderRunnable);
        mMsgReminderHandler.removeCallbacks(mDmReminderRunnable);
        // shutdown() lets already queued key work finish. It does not interrupt it.
        mGroupKeyExecutor.shutdown();

        if (mSocketTransportHost != null) {
            mSocketTransportHost.unregisterNetworkCallback();
        }

        super.onDestroy();
        if (genericIntentReceiver != null) {
            unregisterReceiver(genericIntentReceiver);
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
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
        // Toast must be shown on a thread with a Looper, so the call is posted to the main looper.
        // This method may be called from any thread.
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
        return this.initialized;
    }

    private int mAudioEventRefCount = 0;
    private final Object mAudioEventLock = new Object();

    /**
     * Reference-counted CPU wake lock that holds for audio events.
     */
    private static final class WakeLockManager {
        private static final long MAX_HOLD_MS = 30_000L;
        private final PowerManager.WakeLock mLock;
        private int mRefCount;

        WakeLockManager(Context ctx) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pttclient::AudioWakeLock");
            // Counting is done in mRefCount, so one release() of the platform lock frees it no
            // matter how many acquire() calls came before.
            mLock.setReferenceCounted(false);
        }

        synchronized void acquire() {
            mRefCount++;
            // The 30 s timeout is set only when the lock is not already held, so a second acquire
            // does not extend it. Acquire at t=0 and again at t=20 s: the lock still lapses at
            // t=30 s with mRefCount at 2.
            if (!mLock.isHeld()) mLock.acquire(MAX_HOLD_MS);
        }

        synchronized void release() {
            // mRefCount never drops below zero, so an extra release() cannot make a later
            // acquire/release pair unbalanced.
            if (mRefCount > 0) mRefCount--;
            if (mRefCount == 0 && mLock.isHeld()) {
                try { mLock.release(); } catch (RuntimeException ignored) {}
            }
        }

        synchronized void releaseAll() {
            mRefCount = 0;
            if (mLock.isHeld()) {
                try { mLock.release(); } catch (RuntimeException ignored) {}
            }
        }
    }

    private static class PlaybackFrame {
        final byte[] pcm;
        final int encoding;
        PlaybackFrame (byte[] pcm, int encoding) { this.pcm = pcm; this.encoding = encoding; }
    }

    private static final class VoiceV2RxFrame {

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

    private static final class VoiceV2DecodeResult {
        final boolean earlyReturn;
        final byte[] decoded;

        VoiceV2DecodeResult(boolean earlyReturn, byte[] decoded) {
            this.earlyReturn = earlyReturn;
            this.decoded = decoded;
        }
    }

    /**
     * One task per received transmission: shows RX state, holds the wake lock and an audio event
     * until the channel goes quiet, then clears every RX field on the application.
     */
    public class RXTask extends AsyncTask<String , Void, String> {

        @Override
        protected String doInBackground(String... ss) {

            try {
                Log.d("SocketService", "RX START");
                PttSocketServiceApplication pttApplication = (PttSocketServiceApplication) getApplication();
                pttApplication.setRxStatus(true);
                notificationHandler.postVoiceRxNotification (SocketService.this, pttApplication.getRXDestinationTGLabel());
                broadcastActivityLogUpdated();
                updateActivityFragment();
                WakeScreen();
                // Hold the CPU and audio event for the duration of the received transmission.
                if (mAudioWakeLockManager != null) mAudioWakeLockManager.acquire();
                onAudioEventStart();

                try {
                    // Wait until no RX message has arrived for lastRXMessageThreshold ms, polling at most every 50 ms.
                    while ((System.currentTimeMillis() - lastRXMessage) < lastRXMessageThreshold) {
                        try {
                            long remaining = lastRXMessageThreshold
                                    - (System.currentTimeMillis() - lastRXMessage);
                            if (remaining > 0) Thread.sleep(Math.min(50, remaining));
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and falls through to the end-of-RX
                            // cleanup instead of skipping it.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }

                    if (((PttSocketServiceApplication) SocketService.this.getApplication()).getPTTCallChirpEnabled()) {
                        playProfileTone("TONE_PTT_RX_END", 44, 25);
                    }

                    pttApplication.setRXDestinationTGID(-1);
                    pttApplication.setRXDestinationTGType("");
                    pttApplication.setRXDestinationTGLabel("");
                    pttApplication.setRxGroupChannelLabel("");
                    pttApplication.setRxStatus(false);
                    pttApplication.setRxGroupEncryptedNoKey(false);
                    notificationHandler.cancelVoiceRxNotification();
                    // Back to the initial values set at the field declarations.
                    activeRXPriority = 999;
                    activeRXTGID     = -1;

                    updateActivityFragment();
                    Log.d("SocketService", "RX STOP");
                } catch (Exception e) {
                    Log.e("SocketService", e.toString());
                } finally {
                    if (mAudioWakeLockManager != null) mAudioWakeLockManager.release();
                    onAudioEventEnd();  // abandon AudioFocus when reference count reaches zero
                }

            } catch (Exception e) {
                Log.d("Exception: ", e.toString());
            }
            return null;
        }
    }

    public class LocalBinder extends Binder {
        public SocketService getService() {
            return SocketService.this;
        }
    }
}
