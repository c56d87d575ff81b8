/*
 * Drives a push-to-talk radio screen that shows the system and connection state, the target
 * talkgroup, a channel status card, a hold-to-talk button and a channel activity log. Touch on the
 * PTT button and Bluetooth PTT broadcasts both go through startTransmit. It runs a chain of
 * checks, then sends a signed floor request through the bound SocketService. On a grant it starts
 * an AudioTask and broadcasts TX_START, and stopTransmit undoes that state. Most state lives in
 * PttTouchApplication, plus two volatile transmit flags here, and refreshUi rebuilds every view
 * from that state. onResume registers the receiver, requests permissions and starts and binds the
 * service; onPause unregisters and onDestroy unbinds.
 */
package net.jalrimex.android.ptttouch;

import android.Manifest;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.color.MaterialColors;

import io.socket.client.Socket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.audio.PttTonePlayer;
import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.realtime.PttFloorRequestListener;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.service.AudioTask;
import net.jalrimex.ptt.core.android.service.PttRealtimeConstants;
import net.jalrimex.ptt.core.android.service.SocketService;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.socketio.SocketIoChannels;

import org.json.JSONObject;

public class RadioFaceActivity extends AppCompatActivity {

    private static final String TAG = "RadioFaceActivity";

    /**
     * Request code passed to every requestPermissions call in this class;
     * onRequestPermissionsResult ignores results that carry any other code.
     */
    private static final int REQUEST_RUNTIME_PERMISSIONS = 44101;

    /**
     * Built and initialised in onCreate, then handed to PttTonePlayer for every tone this screen
     * plays.
     */
    private DeviceProfile deviceProfile;

    /**
     * Main-looper handler used to post activity log results back from the worker thread and to
     * defer the private-peer floor request by one loop turn.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private TextView textSystemName;
    private Chip chipConnectionStatus;
    private TextView textSystemStatusName;
    private TextView textSystemStatusConnection;
    private Chip chipTgType;
    private View iconTgLocked;
    private TextView textTgName;
    private TextView textTgId;
    private View rowTgEncryption;
    private TextView textTgKeyAlias;

    private MaterialCardView cardChannelStatus;
    private TextView textChannelStatusLabel;
    private ImageView iconChannelStatusEnc;
    private TextView textChannelStatusDetail;

    private View pttButton;
    private TextView textPttLabel;
    private TextView textPttSublabel;

    private RecyclerView activityLogRecycler;
    private RadioFaceLogAdapter activityLogAdapter;

    /**
     * True only between onResume and onPause; startSocketServiceForeground defers instead of
     * starting while it is false.
     */
    private boolean mIsResumed;
    /**
     * Set when a service start is wanted while the activity is not resumed; onResume clears it and
     * then runs the start path itself.
     */
    private boolean mPendingServiceStart;
    /**
     * Once set, the notification permission is not requested again on its own by this activity
     * instance; the combined microphone request also sets it.
     */
    private boolean mAskedPostNotifications;
    /**
     * True from a floor grant, when the AudioTask is started, until stopTransmit; it blocks a
     * second startTransmit and the back button.
     */
    private volatile boolean mAudioTaskTransmitActive;
    /**
     * True from startTransmit until the floor result arrives, the request build fails or
     * stopTransmit runs; the floor callback treats a cleared flag as a result arriving too late.
     */
    private volatile boolean mAwaitingFloorAck;
    /**
     * Records a successful bindService so the service is bound at most once and unbindService is
     * only called while bound.
     */
    private boolean mSocketServiceBindActive;
    /**
     * Rewrapped from the application socket on each startTransmit; when that socket is null the
     * previous wrapper is kept.
     */
    private PttRealtimeChannel mPttChannel;
    /**
     * Null until onServiceConnected and again after disconnect or unbind; startTransmit plays the
     * denial tone while it is null.
     */
    private SocketService socketService;

    private final ServiceConnection mSocketServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only because SocketService returns its in-process LocalBinder to this
            // bind.
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            socketService = binder.getService();
            Log.d(TAG, "SocketService bound");
            // Refreshes so the screen reflects service state as soon as the binding exists.
            refreshUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            socketService = null;
            // Clearing the bind flag lets the next bindSocketServiceIfNeeded call bind again after
            // the service goes away.
            mSocketServiceBindActive = false;
        }
    };

    /**
     * Reacts to the app-internal actions listed in registerReceivers; it is registered only while
     * the activity is resumed.
     */
    private final BroadcastReceiver socketServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "net.jalrimex.android.pttclient.SOCKET_CONNECTING":
                // Connecting and disconnected both end any transmit first, so the button state and
                // TX flags do not stay keyed without a live socket.
                case "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED":
                    stopTransmit();
                    refreshUi();
                    break;
                case "net.jalrimex.android.pttclient.SOCKET_CONNECTED":
                case "net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT":
                    refreshUi();
                    break;
                // Bluetooth PTT press and release map onto the same start and stop paths as the
                // on-screen button.
                case "net.jalrimex.android.pttclient.BT_PTT_DOWN":
                    startTransmit(0);
                    break;
                case "net.jalrimex.android.pttclient.BT_PTT_UP":
                    stopTransmit();
                    break;
                case "net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT":
                    stopTransmit();
                    break;
                case "net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED":
                    reloadActivityLog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_face);

        // Device profile used only for choosing and playing tones.
        deviceProfile = new DeviceProfile();
        deviceProfile.init();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is hidden; the system name has its own TextView, filled by refreshUi.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        textSystemName = findViewById(R.id.text_system_name);
        chipConnectionStatus = findViewById(R.id.chip_connection_status);
        textSystemStatusName = findViewById(R.id.text_system_status_name);
        textSystemStatusConnection = findViewById(R.id.text_system_status_connection);
        chipTgType = findViewById(R.id.chip_tg_type);
        iconTgLocked = findViewById(R.id.icon_tg_locked);
        textTgName = findViewById(R.id.text_tg_name);
        textTgId = findViewById(R.id.text_tg_id);
        rowTgEncryption = findViewById(R.id.row_tg_encryption);
        textTgKeyAlias = findViewById(R.id.text_tg_key_alias);

        cardChannelStatus = findViewById(R.id.card_channel_status);
        textChannelStatusLabel = findViewById(R.id.text_channel_status_label);
        iconChannelStatusEnc = findViewById(R.id.icon_channel_status_enc);
        textChannelStatusDetail = findViewById(R.id.text_channel_status_detail);

        pttButton = findViewById(R.id.ptt_button);
        textPttLabel = findViewById(R.id.text_ptt_label);
        textPttSublabel = findViewById(R.id.text_ptt_sublabel);

        setupPttHold();

        setupLongPressLaunchers();

        activityLogRecycler = findViewById(R.id.activity_log_recycler);
        activityLogAdapter = new RadioFaceLogAdapter();
        activityLogRecycler.setLayoutManager(new LinearLayoutManager(this));
        activityLogRecycler.setAdapter(activityLogAdapter);

        // Back is swallowed while transmitting, while a floor request is outstanding, or while the
        // application reports TX, so the activity is not finished mid-talkspurt; otherwise it
        // finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                PttTouchApplication app = (PttTouchApplication) getApplication();
                if (mAudioTaskTransmitActive || mAwaitingFloorAck
                        || Boolean.TRUE.equals(app.getTxStatus())) {
                    return;
                }
                finish();
            }
        });

        // At creation the service is bound only if it is already running in the foreground;
        // otherwise onResume starts it once permissions are granted.
        if (SocketService.isServiceRunningInForeground(this.getApplicationContext(),
                SocketService.class)) {
            bindSocketServiceIfNeeded();
        }
    }

    /**
     * Wires the talkgroup card and two bottom-nav items so that they act only on a long press: the
     * card opens ChannelDialerActivity and the items open the mode and menu sheets.
     */
    private void setupLongPressLaunchers() {
        View cardChannel = findViewById(R.id.card_talkgroup);
        final int longPressTimeoutMs = ViewConfiguration.getLongPressTimeout();
        requireLongPressToOpen(cardChannel,
                () -> startActivity(new Intent(this, ChannelDialerActivity.class)),
                longPressTimeoutMs, false /* no haptic on TG card */);

        BottomNavigationView nav = findViewById(R.id.bottom_nav);
        muteBottomNavSelection(nav);
        // Returning false keeps any item from becoming selected, and the re-mute undoes any tint
        // change the tap made.
        nav.setOnItemSelectedListener(item -> {
            muteBottomNavSelection(nav);
            return false;
        });
        // Posted so the item views exist after layout; looking them up by menu id earlier can
        // return null, which bindNavItemLongPress logs and skips.
        nav.post(() -> {
            muteBottomNavSelection(nav);
            bindNavItemLongPress(nav, R.id.nav_mode, this::showModeSheet);
            bindNavItemLongPress(nav, R.id.nav_menu, this::showMenuSheet);
        });
    }

    /**
     * Gives every item the same muted tint and makes each one uncheckable, so no item ever looks
     * selected like a tab.
     */
    private void muteBottomNavSelection(@NonNull BottomNavigationView nav) {
        ColorStateList muted = ColorStateList.valueOf(
                MaterialColors.getColor(nav, com.google.android.material.R.attr.colorOnSurfaceVariant));
        nav.setItemIconTintList(muted);
        nav.setItemTextColor(muted);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            item.setCheckable(false);
            item.setChecked(false);
        }
    }

    private void bindNavItemLongPress(@NonNull BottomNavigationView nav, int itemId,
                                      @NonNull Runnable action) {
        // The menu item id also finds its item view inside the navigation view; if no view exists
        // the item simply gets no long-press action.
        View navItem = nav.findViewById(itemId);
        if (navItem == null) {
            Log.w(TAG, "bottom nav item view missing: " + itemId);
            return;
        }
        navItem.setHapticFeedbackEnabled(true);
        requireLongPressToOpen(navItem, () -> {
            action.run();
            muteBottomNavSelection(nav);
        }, navLongPressTimeoutMs(), true);
    }

    /** Shorter than the default so bottom-nav reacts a bit sooner than the system default. */
    private static int navLongPressTimeoutMs() {
        // Takes three fifths of the system timeout in integer math with a 250 ms floor, for
        // example 500 gives 300 ms while 400 gives 240 and is raised to 250.
        return Math.max(250, ViewConfiguration.getLongPressTimeout() * 3 / 5);
    }

    private static void performNavHaptic(@NonNull View view) {
        view.setHapticFeedbackEnabled(true);
        // CONFIRM exists only from API 30, so older devices fall back to KEYBOARD_TAP; the flag
        // plays it even when the view's haptic setting is off.
        int haptic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM
                : HapticFeedbackConstants.KEYBOARD_TAP;
        view.performHapticFeedback(haptic, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    /** Suppress short click; fire action on long press (one gesture, no double-activate). */
    private void requireLongPressToOpen(@NonNull View target, @NonNull Runnable action, int longPressTimeoutMs,
                                         boolean hapticOnLongPress) {
        // The long-click listener holds the action; the touch listener below triggers it through
        // performLongClick after its own delay.
        target.setLongClickable(true);
        target.setOnLongClickListener(v -> {
            if (hapticOnLongPress) {
                performNavHaptic(v);
            }
            action.run();
            return true;
        });

        final int touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
        // Single-element arrays let the lambda keep the down position and pending runnable across
        // events; each target gets its own copies.
        final float[] touchDown = new float[2];
        final Runnable[] synthLongPress = new Runnable[1];

        // Consuming DOWN, MOVE and UP means the view's normal click never fires; a long press is
        // produced only by the delayed runnable posted on DOWN.
        target.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDown[0] = event.getX();
                    touchDown[1] = event.getY();
                    // Removes a runnable left from an earlier gesture so two long presses cannot
                    // be pending at once.
                    if (synthLongPress[0] != null) {
                        v.removeCallbacks(synthLongPress[0]);
                    }
                    // The runnable clears its own slot before firing, so the following UP finds
                    // nothing to cancel.
                    synthLongPress[0] = () -> {
                        synthLongPress[0] = null;
                        v.performLongClick();
                    };
                    v.setPressed(true);
                    v.postDelayed(synthLongPress[0], longPressTimeoutMs);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (synthLongPress[0] != null) {
                        float dx = event.getX() - touchDown[0];
                        float dy = event.getY() - touchDown[1];
                        // Compares squared distances to avoid a square root, for example with a 24
                        // px slop a move of (15, 20) gives 625 > 576 and cancels the press.
                        if (dx * dx + dy * dy > (float) touchSlop * touchSlop) {
                            v.removeCallbacks(synthLongPress[0]);
                            synthLongPress[0] = null;
                            v.setPressed(false);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel before the delay removes the pending runnable, so a short
                    // tap does nothing at all.
                    if (synthLongPress[0] != null) {
                        v.removeCallbacks(synthLongPress[0]);
                        synthLongPress[0] = null;
                    }
                    v.setPressed(false);
                    return true;
                default:
                    // Other actions, such as extra pointers, are left unconsumed.
                    return false;
            }
        });
    }

    /**
     * Hold-to-talk: press calls startTransmit and release or cancel calls stopTransmit, whatever
     * startTransmit returned, so a refused start still runs the full stop path on release.
     */
    private void setupPttHold() {
        pttButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    startTransmit(0);
                    return true;
                }
                // CANCEL is treated as release, so a gesture taken over by a parent view still
                // ends the transmit.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    stopTransmit();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the start path below, because startSocketServiceForeground defers while this
        // flag is false.
        mIsResumed = true;
        registerReceivers();
        // The deferred start needs no separate handling here because
        // ensurePermissionsAndStartService runs next on every resume.
        if (mPendingServiceStart) {
            mPendingServiceStart = false;
        }
        // Order matters: permissions and service start come first, then binding, so that refreshUi
        // and the log reload can read the state that connection produces.
        ensurePermissionsAndStartService();
        bindSocketServiceIfNeeded();
        refreshUi();
        reloadActivityLog();
        // Opens the system exemption screen on every resume for as long as the application reports
        // no exemption.
        requestBatteryOptimizationExemptionIfNeeded();
        requestExactAlarmPermissionIfNeeded();
    }

    @Override
    protected void onPause() {
        // Unregistering here means Bluetooth PTT and socket broadcasts are not handled by this
        // screen while it is paused.
        unregisterReceivers();
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        // Releases the binding taken in onCreate or the start path; the service itself is not
        // stopped here.
        unbindSocketService();
        super.onDestroy();
    }

    private void requestBatteryOptimizationExemptionIfNeeded() {
        PttTouchApplication app = (PttTouchApplication) getApplication();
        if (app.isBatteryOptimizationExempted()) return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    // Exact alarm permission (API 31+).
    private void requestExactAlarmPermissionIfNeeded() {
        // The exact-alarm check and settings screen exist only from API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Nothing is requested when the alarm service is unavailable or exact alarms are already
        // allowed.
        if (alarmManager == null || alarmManager.canScheduleExactAlarms()) return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RUNTIME_PERMISSIONS) {
            return;
        }
        // Only the microphone decides the outcome; a denied notification permission does not block
        // the service start.
        if (!hasRecordAudioPermission()) {
            Toast.makeText(this, R.string.mic_permission_required, Toast.LENGTH_LONG).show();
            return;
        }
        // Starts at once when resumed, otherwise leaves the flag for the next resume.
        if (mIsResumed) {
            startSocketServiceForeground();
        } else {
            mPendingServiceStart = true;
        }
    }

    private boolean hasRecordAudioPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPostNotificationsPermission() {
        // Below API 33 no runtime notification permission exists, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void ensurePermissionsAndStartService() {
        // Without the microphone, one request covers the microphone and, on API 33+, notifications
        // as well; the start then happens in onRequestPermissionsResult.
        if (!hasRecordAudioPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Marks notifications as asked so the follow-up resume does not prompt for them
                // again on their own.
                mAskedPostNotifications = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.POST_NOTIFICATIONS
                        },
                        REQUEST_RUNTIME_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RUNTIME_PERMISSIONS);
            }
            return;
        }
        // With the microphone granted, notifications are requested once on their own; the result
        // callback then starts the service because the microphone check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasPostNotificationsPermission()
                && !mAskedPostNotifications) {
            mAskedPostNotifications = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_RUNTIME_PERMISSIONS);
            return;
        }
        startSocketServiceForeground();
    }

    /**
     * Subscribes to the eight actions handled in socketServiceReceiver; an action missing here
     * never reaches the switch.
     */
    private void registerReceivers() {
        IntentFilter socketFilter = new IntentFilter();
        socketFilter.addAction("net.jalrimex.android.pttclient.SOCKET_DISCONNECTED");
        socketFilter.addAction("net.jalrimex.android.pttclient.SOCKET_CONNECTING");
        socketFilter.addAction("net.jalrimex.android.pttclient.SOCKET_CONNECTED");
        socketFilter.addAction("net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT");
        socketFilter.addAction("net.jalrimex.android.pttclient.BT_PTT_DOWN");
        socketFilter.addAction("net.jalrimex.android.pttclient.BT_PTT_UP");
        socketFilter.addAction("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
        socketFilter.addAction("net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED");
        // The receiver is not exported, so other apps cannot send it these actions; below API 33
        // ContextCompat guards it with the app's own signature permission.
        ContextCompat.registerReceiver(this, socketServiceReceiver, socketFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceivers() {
        // unregisterReceiver throws IllegalArgumentException when nothing is registered, which is
        // swallowed so onPause can call this regardless.
        try {
            unregisterReceiver(socketServiceReceiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }

    private void bindSocketServiceIfNeeded() {
        if (mSocketServiceBindActive) {
            return;
        }
        Intent bindIntent = new Intent(this, SocketService.class);
        // The flag is set only when bindService reports success, so a failed bind is retried on
        // the next call.
        if (bindService(bindIntent, mSocketServiceConnection, Context.BIND_AUTO_CREATE)) {
            mSocketServiceBindActive = true;
        }
    }

    private void unbindSocketService() {
        if (!mSocketServiceBindActive) {
            return;
        }
        try {
            unbindService(mSocketServiceConnection);
        } catch (IllegalArgumentException ignored) {
            // not bound
        }
        // Both the flag and the service reference are reset even if unbindService threw.
        mSocketServiceBindActive = false;
        socketService = null;
    }

    private void startSocketServiceForeground() {
        // Starts only from the resumed state; otherwise it records a pending start for onResume to
        // pick up.
        if (!mIsResumed) {
            mPendingServiceStart = true;
            return;
        }
        // A service already in the foreground is only bound, not started again.
        if (SocketService.isServiceRunningInForeground(this.getApplicationContext(),
                SocketService.class)) {
            bindSocketServiceIfNeeded();
            return;
        }
        Intent startServiceIntent = new Intent(this, SocketService.class);
        startServiceIntent.setAction("net.jalrimex.android.pttclient.action.startforeground");
        // From API 26 a background-capable start needs startForegroundService, after which the
        // service must call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startServiceIntent);
        } else {
            startService(startServiceIntent);
        }
        // Binds right after the start request so the floor request path has a socketService
        // reference once the connection callback arrives.
        bindSocketServiceIfNeeded();
    }

    /**
     * Loads the activity log for the current channel on a worker thread and hands the built
     * entries to the adapter on the main thread.
     */
    void reloadActivityLog() {
        PttTouchApplication app = (PttTouchApplication) getApplication();
        // The application TGID is used when positive; otherwise the saved "targetTGID" preference
        // is used, defaulting to 0.
        int groupTgid = app.getTargetTGID();
        if (groupTgid <= 0) {
            groupTgid = PreferenceManager.getDefaultSharedPreferences(this).getInt("targetTGID", 0);
        }
        final int tgid = groupTgid;
        final String systemId = app.getActiveSystemId();
        // Only a negative id empties the list; an id of 0 is still queried.
        if (tgid < 0) {
            activityLogAdapter.setItems(new ArrayList<>());
            return;
        }
        new Thread(() -> {
            List<CallLog> logs = new CallLogHandler(this)
                    .getActivityLogForChannel(tgid, systemId, 50);
            ContactLabelManager labels = ContactLabelManager.getInstance(this);
            List<ActivityLogEntry> entries = new ArrayList<>(logs.size());
            for (CallLog log : logs) {
                // Epoch seconds become milliseconds; the 1000L literal makes the multiplication
                // long, for example 1,000 s gives 1,000,000 ms.
                long tsMs = log.getEpochTime() * 1000L;
                String type = log.getCallType();
                // JOIN and LEAVE entries carry no peer label; every other type is a call, received
                // when direction is 0 and transmitted for any other value.
                if ("JOIN".equals(type)) {
                    entries.add(new ActivityLogEntry(
                            ActivityLogEntry.Type.JOIN, tsMs, "", log.getTargetTG()));
                } else if ("LEAVE".equals(type)) {
                    entries.add(new ActivityLogEntry(
                            ActivityLogEntry.Type.LEAVE, tsMs, "", log.getTargetTG()));
                } else {
                    ActivityLogEntry.Type logType = log.getDirection() == 0
                            ? ActivityLogEntry.Type.CALL_RX
                            : ActivityLogEntry.Type.CALL_TX;
                    String peer = resolvePeerLabel(labels, log, systemId);
                    entries.add(new ActivityLogEntry(logType, tsMs, peer, log.getTargetTG()));
                }
            }
            // Reverses the order returned by CallLogHandler; the posted block then scrolls to the
            // final entry.
            Collections.reverse(entries);
            // Adapter and RecyclerView are touched only on the main thread through the handler.
            mainThreadHandler.post(() -> {
                activityLogAdapter.setItems(entries);
                if (!entries.isEmpty()) {
                    activityLogRecycler.scrollToPosition(entries.size() - 1);
                }
            });
        }, "ptt-activity-log-reload").start();
    }

    /**
     * Picks a label in this order: the contact label of the source peer, the raw peer string, the
     * group label of the talkgroup, and finally an empty string.
     */
    private String resolvePeerLabel(ContactLabelManager labels, CallLog log, String systemId) {
        String peerDni = log.getSourcePeer();
        if (peerDni != null && !peerDni.isEmpty()) {
            String peerLabel = labels.getLabel(peerDni);
            if (peerLabel != null && !peerLabel.isEmpty()) {
                return peerLabel;
            }
            return peerDni;
        }
        // The target TG is preferred, with the source TG as fallback, for example target 0 and
        // source 12 looks up group 12.
        int tg = log.getTargetTG() > 0 ? log.getTargetTG() : log.getSourceTG();
        if (tg > 0) {
            String tgLabel = labels.getGroupLabel(systemId, String.valueOf(tg));
            if (tgLabel != null && !tgLabel.isEmpty()) {
                return tgLabel;
            }
        }
        return "";
    }

    /**
     * Rebuilds every status view from PttTouchApplication state; it runs after service binding,
     * broadcasts, resume and each transmit transition, so state changes elsewhere must be followed
     * by a call here.
     */
    private void refreshUi() {
        PttTouchApplication app = (PttTouchApplication) getApplication();

        String systemDisplayName = app.getSystemDisplayNameForUi();
        if (systemDisplayName == null || systemDisplayName.isEmpty()) {
            // Falls back to the app name when the application has no display name.
            systemDisplayName = getString(R.string.app_name);
        }
        textSystemName.setText(systemDisplayName);

        Socket socket = app.getSocket();
        // A null socket counts as disconnected.
        boolean socketConnected = socket != null && socket.connected();
        int networkStatus = app.getNetworkStatus();

        int connectionStringResId;
        // Mapping: no connected socket is disconnected, status 1 selects the authenticated label,
        // the session-pending status is connecting, and any other status is connected.
        if (!socketConnected) {
            connectionStringResId = R.string.status_disconnected;
        } else if (networkStatus == 1) {
            connectionStringResId = R.string.status_authenticated;
        } else if (networkStatus == PttRealtimeConstants.NETWORK_STATUS_SESSION_PENDING) {
            connectionStringResId = R.string.status_connecting;
        } else {
            connectionStringResId = R.string.status_connected;
        }
        chipConnectionStatus.setText(connectionStringResId);
        textSystemStatusName.setText(systemDisplayName);
        textSystemStatusConnection.setText(connectionStringResId);

        String targetTGType = app.getTargetTGType();
        int typeResId;
        // "B" and "P" select broadcast and private; any other value, null included, shows as
        // group.
        if ("B".equals(targetTGType)) {
            typeResId = R.string.tg_type_broadcast;
        } else if ("P".equals(targetTGType)) {
            typeResId = R.string.tg_type_private;
        } else {
            typeResId = R.string.tg_type_group;
        }
        chipTgType.setText(typeResId);
        iconTgLocked.setVisibility(Boolean.TRUE.equals(app.getTargetTGLocked())
                ? View.VISIBLE : View.GONE);

        String tgLabel = app.getTargetTGLabel();
        int tgId = app.getTargetTGID();
        // The name falls back from label to the formatted id to unaffiliated; the id line stays
        // blank unless the id is positive.
        if (tgLabel != null && !tgLabel.isEmpty()) {
            textTgName.setText(tgLabel);
        } else if (tgId > 0) {
            textTgName.setText(getString(R.string.tg_id_label, tgId));
        } else {
            textTgName.setText(R.string.tg_name_unaffiliated);
        }
        textTgId.setText(tgId > 0 ? getString(R.string.tg_id_label, tgId) : "");

        // The encryption row appears only while transmitting, after encryption has been evaluated
        // and found on; a null or empty alias shows blank.
        boolean txEncrypted = Boolean.TRUE.equals(app.getTxStatus())
                && app.isTxVoiceEncryptionEvaluated()
                && app.isActiveVoiceTxEncrypted();
        String txKeyAlias = app.getTxVoiceKeyDisplayAlias();
        if (txEncrypted) {
            rowTgEncryption.setVisibility(View.VISIBLE);
            textTgKeyAlias.setText(txKeyAlias != null && !txKeyAlias.isEmpty()
                    ? txKeyAlias : "");
        } else {
            rowTgEncryption.setVisibility(View.GONE);
        }

        refreshChannelStatusIndicator(app);

        refreshPttButton(app, socketConnected, networkStatus);
    }

    /**
     * Receiving takes priority over transmitting, which takes priority over ready; an outstanding
     * floor request already counts as transmitting here.
     */
    private void refreshChannelStatusIndicator(@NonNull PttTouchApplication app) {
        boolean rxActive = Boolean.TRUE.equals(app.getRxStatus());
        boolean txActive = Boolean.TRUE.equals(app.getTxStatus())
                || mAwaitingFloorAck;

        if (rxActive) {
            // A 0 fallback colour is used when the theme lacks the attribute.
            applyChannelStatusColors(
                    MaterialColors.getColor(cardChannelStatus,
                            com.google.android.material.R.attr.colorTertiaryContainer, 0),
                    MaterialColors.getColor(cardChannelStatus,
                            com.google.android.material.R.attr.colorOnTertiaryContainer, 0));
            textChannelStatusLabel.setText(R.string.channel_status_receiving);

            String fromDisplay = app.getRxFromDisplay();
            int destTg = app.getRXDestinationTGID();
            String groupChannelName = app.getRxGroupChannelLabel();
            // The detail format gets the sender, destination TG and group name, with null strings
            // replaced by empty ones.
            String detail = getString(R.string.channel_status_rx_detail,
                    fromDisplay != null ? fromDisplay : "",
                    destTg,
                    groupChannelName != null ? groupChannelName : "");
            textChannelStatusDetail.setText(detail);
            textChannelStatusDetail.setVisibility(View.VISIBLE);

            boolean encrypted = app.isActiveVoiceRxEncrypted();
            boolean noKey = app.getRxGroupEncryptedNoKey();
            iconChannelStatusEnc.setVisibility(encrypted ? View.VISIBLE : View.GONE);

            // With no key for an encrypted group, the no-key text is appended to the receiving
            // label after two spaces.
            if (noKey) {
                textChannelStatusLabel.setText(getString(R.string.channel_status_receiving)
                        + "  " + getString(R.string.channel_status_no_key));
            }
            return;
        }

        if (txActive) {
            applyChannelStatusColors(
                    ContextCompat.getColor(this, R.color.status_tx_surface),
                    ContextCompat.getColor(this, R.color.status_tx_on_surface));
            textChannelStatusLabel.setText(R.string.channel_status_transmitting);

            // The lock icon and key alias appear only when TX encryption has been evaluated and is
            // on.
            boolean encrypted = app.isTxVoiceEncryptionEvaluated()
                    && app.isActiveVoiceTxEncrypted();
            iconChannelStatusEnc.setVisibility(encrypted ? View.VISIBLE : View.GONE);

            String keyAlias = app.getTxVoiceKeyDisplayAlias();
            if (encrypted && keyAlias != null && !keyAlias.isEmpty()) {
                textChannelStatusDetail.setText(keyAlias);
                textChannelStatusDetail.setVisibility(View.VISIBLE);
            } else {
                textChannelStatusDetail.setVisibility(View.GONE);
            }
            return;
        }

        // Idle: secondary container colours, ready label, no detail and no lock icon.
        applyChannelStatusColors(
                MaterialColors.getColor(cardChannelStatus,
                        com.google.android.material.R.attr.colorSecondaryContainer, 0),
                MaterialColors.getColor(cardChannelStatus,
                        com.google.android.material.R.attr.colorOnSecondaryContainer, 0));
        textChannelStatusLabel.setText(R.string.channel_status_ready);
        textChannelStatusDetail.setVisibility(View.GONE);
        iconChannelStatusEnc.setVisibility(View.GONE);
    }

    /**
     * One foreground colour is shared by both texts and the icon so they stay legible on each
     * background.
     */
    private void applyChannelStatusColors(int backgroundColor, int onColor) {
        cardChannelStatus.setCardBackgroundColor(backgroundColor);
        textChannelStatusLabel.setTextColor(onColor);
        textChannelStatusDetail.setTextColor(onColor);
        iconChannelStatusEnc.setColorFilter(onColor);
    }

    /**
     * The first matching case sets colour and labels: not connected, listen-only, transmitting,
     * awaiting floor, then idle; for example a connected, enabled target with a request
     * outstanding shows the requesting state.
     */
    private void refreshPttButton(@NonNull PttTouchApplication app, boolean socketConnected,
                                   int networkStatus) {
        int bgColor;
        int mainResId;
        int subResId;

        boolean txActive = mAudioTaskTransmitActive;
        boolean awaitingFloor = mAwaitingFloorAck;
        boolean txEnabled = Boolean.TRUE.equals(app.getTargetTxEnabled());
        boolean interrupt = Boolean.TRUE.equals(app.getPTTInterrupt());

        // Any network status other than 1 counts as not connected for the button, including the
        // session-pending status.
        if (!socketConnected || networkStatus != 1) {
            bgColor = R.color.ptt_disabled;
            mainResId = R.string.ptt_hold_hint;
            subResId = R.string.ptt_not_connected_sub;
        } else if (!txEnabled) {
            bgColor = R.color.ptt_disabled;
            mainResId = R.string.ptt_hold_hint;
            subResId = R.string.ptt_listen_only_sub;
        } else if (txActive) {
            bgColor = R.color.ptt_tx;
            mainResId = R.string.ptt_transmitting;
            subResId = R.string.ptt_transmitting_sub;
        } else if (awaitingFloor) {
            bgColor = R.color.ptt_awaiting;
            mainResId = R.string.ptt_requesting;
            subResId = R.string.ptt_requesting_sub;
        } else {
            bgColor = R.color.ptt_idle;
            mainResId = R.string.ptt_hold_hint;
            subResId = R.string.ptt_hold_to_talk;
        }

        pttButton.setBackgroundColor(ContextCompat.getColor(this, bgColor));
        textPttLabel.setText(mainResId);
        textPttSublabel.setText(subResId);
        // Enabled requires a connected socket, status 1, transmit enabled and no PTT interrupt;
        // the transmit flags themselves do not disable it.
        pttButton.setEnabled(socketConnected
                && networkStatus == 1
                && txEnabled
                && !interrupt);
    }

    private void showMenuSheet() {
        // The tag check keeps a repeated long press from stacking a second sheet.
        if (getSupportFragmentManager().findFragmentByTag(MenuBottomSheet.TAG) != null) {
            return;
        }
        new MenuBottomSheet().show(getSupportFragmentManager(), MenuBottomSheet.TAG);
    }

    private void showModeSheet() {
        if (getSupportFragmentManager().findFragmentByTag(ModeBottomSheet.TAG) != null) {
            return;
        }
        new ModeBottomSheet().show(getSupportFragmentManager(), ModeBottomSheet.TAG);
    }

    /**
     * Passes the device profile and the application's profile manager to PttTonePlayer together
     * with the tone id, ToneGenerator type and duration.
     */
    private void playProfileTone(@NonNull String toneId, int toneType, int durationMs) {
        PttTouchApplication app = (PttTouchApplication) getApplication();
        PttTonePlayer.play(deviceProfile, app.getProfileManager(),
                toneId, toneType, durationMs);
    }

    /**
     * Encrypted and unencrypted starts use different profile tone ids and tone types, both lasting
     * 100 ms.
     */
    private void playPttStartTone(boolean assumeEncrypted) {
        playProfileTone(
                assumeEncrypted ? "TONE_PTT_TX_BEGIN_ENCRYPTED" : "TONE_PTT_TX_BEGIN_UNENCRYPTED",
                assumeEncrypted ? ToneGenerator.TONE_CDMA_LOW_PBX_SSL
                        : ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE,
                100);
    }

    /**
     * Returns true on the first match: a valid 16-digit peer DNI, a group or broadcast target with
     * an unexpired TX key, or any target public key. Exceptions count as unencrypted, and the
     * result only chooses the start tone.
     */
    private static boolean inferAssumeEncryptedForPttStartTone(PttSocketServiceApplication app) {
        try {
            String peerDni = app.getTargetPeerDni();
            // Formatting is stripped before the check, and a null peer is treated as empty.
            String digits = DialerAddressFormat.digitsOnly(peerDni != null ? peerDni : "");
            if (digits.length() == 16 && DniCalculator.isValid(digits)) {
                return true;
            }
            String tgType = app.getTargetTGType();
            if ("G".equals(tgType) || "B".equals(tgType)) {
                GroupKeyInventory inv = app.getGroupKeyInventory();
                // The TX key id comes from the group inventory for the current TGID, and the entry
                // must exist and not be expired at this moment.
                String txId = inv.getTxKeyId(app.getTargetTGID());
                if (txId != null) {
                    GroupKeyEntry e = inv.get(txId);
                    long now = System.currentTimeMillis();
                    if (e != null && !e.isExpired(now)) {
                        return true;
                    }
                }
            }
            if (app.getTargetTGPublicKey() != null) {
                return true;
            }
        } catch (Exception e) {
            // treated as unencrypted
        }
        return false;
    }

    /**
     * True only for a private target whose stored peer DNI is 16 characters and passes
     * DniCalculator validation; the raw string is tested as stored, without stripping.
     */
    private boolean isPrivatePeerFloorHandshakePending(PttSocketServiceApplication app) {
        if (!"P".equals(app.getTargetTGType())) {
            return false;
        }
        String peerDni = app.getTargetPeerDni();
        return peerDni != null
                && peerDni.length() == 16
                && DniCalculator.isValid(peerDni);
    }

    /**
     * While the session is pending, PTT is refused with the busy tone and the caller stops.
     */
    private boolean denyPttIfNetworkConnecting() {
        if (((PttTouchApplication) getApplication()).getNetworkStatus()
                != PttRealtimeConstants.NETWORK_STATUS_SESSION_PENDING) {
            return false;
        }
        // The same tone id, busy type and 75 ms length is used for every PTT denial in this class.
        playProfileTone("TONE_PTT_TX_DENIED", ToneGenerator.TONE_SUP_BUSY, 75);
        return true;
    }

    /** Builds ML-DSA-signed {@code floor_request}, emits, and grants TX or ends with denial tone. */
    private boolean runFloorRequestPrepAndEmit(
            final PttSocketServiceApplication app,
            final int talkspurt) {
        try {
            // A fresh UUID names the talkspurt; it is signed with the user's ML-DSA private key
            // and the signature goes into the payload as unwrapped Base64.
            String tsUuid = UUID.randomUUID().toString();
            byte[] floorSig = PttPQCrypto.mlDsaSign(app.getMyDsaPrivKey(),
                    tsUuid.getBytes(StandardCharsets.UTF_8));
            JSONObject floorPayload = SocketService.buildFloorRequestPayload(
                    app, talkspurt, tsUuid, PttAndroidBase64.encodeNoWrap(floorSig));

            // The listener decides the outcome; this method returning true only means the request
            // was emitted, not granted.
            socketService.emitFloorRequest(floorPayload, new PttFloorRequestListener() {
                @Override
                public void onFloorRequestResult(boolean granted, String detail) {
                    // A result arriving after mAwaitingFloorAck was cleared starts no transmit; a
                    // late grant still consumes the pending talkspurt and private AES key, and a
                    // late denial is ignored.
                    if (!mAwaitingFloorAck) {
                        if (granted) {
                            app.takePendingFloorTalkspurt();
                            app.clearPendingPrivateTxAes256();
                        }
                        return;
                    }
                    mAwaitingFloorAck = false;
                    // On denial the pending talkspurt is taken and the key cleared before the busy
                    // tone and refresh.
                    if (!granted) {
                        app.takePendingFloorTalkspurt();
                        app.clearPendingPrivateTxAes256();
                        playProfileTone("TONE_PTT_TX_DENIED", ToneGenerator.TONE_SUP_BUSY, 75);
                        refreshUi();
                        return;
                    }
                    // The granted talkspurt UUID is handed to the UDP path before audio starts, so
                    // sent packets match the signed request.
                    socketService.setUdpTxTalkspurtUuidForFloor(tsUuid);
                    playPttStartTone(inferAssumeEncryptedForPttStartTone(app));
                    // TX status, the UI refresh, the active flag and the TX_START broadcast,
                    // limited to this package, all come before the AudioTask begins capturing.
                    app.setTxStatus(true);
                    refreshUi();
                    mAudioTaskTransmitActive = true;
                    sendBroadcast(new Intent("net.jalrimex.android.pttclient.TX_START")
                            .setPackage(getPackageName()));
                    new AudioTask(getApplication(), socketService).execute();
                }
            });
            return true;
        } catch (Exception e) {
            // A build or emit failure clears the waiting flag, pending talkspurt and key, then
            // denies with the busy tone.
            mAwaitingFloorAck = false;
            app.clearPendingFloorTalkspurt();
            app.clearPendingPrivateTxAes256();
            Log.e(TAG, "floor_request build failed", e);
            playProfileTone("TONE_PTT_TX_DENIED", ToneGenerator.TONE_SUP_BUSY, 75);
            refreshUi();
            return false;
        }
    }

    /**
     * Runs its checks in a fixed order: microphone, transmit enabled, already active, session
     * pending, TX or VOX, channel, receive and interrupt, then service bound. Only then does it
     * reserve a talkspurt and send the floor request, returning true when a request is emitted or
     * scheduled.
     */
    public boolean startTransmit(int flags) {
        // A missing microphone permission restarts the permission flow and shows a short toast.
        if (!hasRecordAudioPermission()) {
            ensurePermissionsAndStartService();
            Toast.makeText(this, R.string.mic_permission_required,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        PttTouchApplication app = (PttTouchApplication) getApplication();
        // A listen-only target is refused with the busy tone.
        if (!Boolean.TRUE.equals(app.getTargetTxEnabled())) {
            playProfileTone("TONE_PTT_TX_DENIED", ToneGenerator.TONE_SUP_BUSY, 75);
            return false;
        }
        // A second press while transmitting or waiting for the floor is refused silently.
        if (mAudioTaskTransmitActive || mAwaitingFloorAck) {
            return false;
        }
        if (denyPttIfNetworkConnecting()) {
            return false;
        }
        Socket sock = app.getSocket();
        if (sock != null) {
            mPttChannel = SocketIoChannels.wrap(sock);
        }
        // Already transmitting or VOX active: refuse silently.
        if (Boolean.TRUE.equals(app.getTxStatus())
                || Boolean.TRUE.equals(app.getVOXStatus())) {
            return false;
        }
        // Missing or disconnected channel, active receive or a PTT interrupt refuses with the busy
        // tone.
        if (mPttChannel == null
                || !mPttChannel.connected()
                || Boolean.TRUE.equals(app.getRxStatus())
                || Boolean.TRUE.equals(app.getPTTInterrupt())) {
            playProfileTone("TONE_PTT_TX_DENIED", ToneGenerator.TONE_SUP_BUSY, 75);
            return false;
        }

        // Without a bound service the floor request cannot be sent, so PTT is denied.
        if (socketService == null) {
            playProfileTone("TONE_PTT_TX_DENIED", ToneGenerator.TONE_SUP_BUSY, 75);
            return false;
        }
        // The talkspurt is reserved before the request so that the callback paths can take or
        // clear it.
        final int talkspurt = app.nextTalkspurt();
        app.setPendingFloorTalkspurt(talkspurt);

        // For a private peer the waiting state is shown now and the request is built on the next
        // loop turn; if stopTransmit clears the flag first, the pending talkspurt is cleared and
        // nothing is sent.
        if (isPrivatePeerFloorHandshakePending(app)) {
            mAwaitingFloorAck = true;
            refreshUi();
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mAwaitingFloorAck) {
                        app.clearPendingFloorTalkspurt();
                        return;
                    }
                    runFloorRequestPrepAndEmit(app, talkspurt);
                }
            });
            return true;
        }

        // Other targets send at once, and a build failure returns false after its cleanup.
        mAwaitingFloorAck = true;
        refreshUi();
        if (!runFloorRequestPrepAndEmit(app, talkspurt)) {
            return false;
        }
        return true;
    }

    /**
     * Clears the waiting flag first so that any floor result arriving later is ignored. It then
     * broadcasts TX_END and clears both transmit and interrupt state, even when nothing was
     * active, and always returns true.
     */
    public boolean stopTransmit() {
        mAwaitingFloorAck = false;
        // The TX_END broadcast is limited to this package, like TX_START.
        sendBroadcast(new Intent("net.jalrimex.android.pttclient.TX_END").setPackage(getPackageName()));
        mAudioTaskTransmitActive = false;
        PttTouchApplication app = (PttTouchApplication) getApplication();
        app.setTxStatus(false);
        app.setPTTInterrupt(false);
        refreshUi();
        return true;
    }
}
