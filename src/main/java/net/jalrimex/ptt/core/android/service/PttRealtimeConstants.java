/*
 * Holds the tuning values and broadcast/intent action strings shared by the realtime PTT service,
 * exposed only as static constants on a class that cannot be instantiated. The keepalive receiver
 * reads SQUAWK_INTERVAL_MS and UDP_KEEPALIVE_INTERVAL_MS to re-arm its one-shot alarms after each
 * fire. The media session bridge dispatches ACTION_BT_PTT_DOWN and ACTION_BT_PTT_UP when a headset
 * button is pressed.
 */
package net.jalrimex.ptt.core.android.service;

/**
 * Network, reconnect, PTT, and notification tuning constants for realtime PTT.
 */
public final class PttRealtimeConstants {

    public static final int NETWORK_STATUS_SESSION_PENDING = 2;

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long SOCKET_STALE_MS                = 5L * 60L * 1000L;
    /**
     * Taken together, 100 ms doubled by the multiplier of 2 reaches 25,600 ms after eight steps
     * and would pass the 30,000 ms cap at the ninth step.
     */
    public static final long RECONNECT_DELAY_INITIAL_MS     = 100L;
    public static final long RECONNECT_DELAY_MAX_MS         = 30_000L;
    public static final long RECONNECT_WAKELOCK_TIMEOUT_MS  = 30_000L;
    public static final float RECONNECT_BACKOFF_MULTIPLIER  = 2f;
    public static final int PTT_DEBOUNCE_MS                 = 20;
    /**
     * Two 25,000 ms keepalive intervals (50,000 ms) fit inside the 55,000 ms UDP_BINDING_STALE_MS
     * window, so one late or lost keepalive still leaves time for another before that window ends.
     */
    public static final long UDP_KEEPALIVE_INTERVAL_MS = 25_000L;
    public static final long SQUAWK_INTERVAL_MS        = 60_000L;
    public static final long UDP_BINDING_STALE_MS      = 55_000L;

    public static final String ACTION_SOCKET_CONNECTED =
            "net.jalrimex.android.pttclient.SOCKET_CONNECTED";

    public static final String ACTION_SOCKET_DISCONNECTED =
            "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED";

    public static final String ACTION_SOCKET_CONNECTING =
            "net.jalrimex.android.pttclient.SOCKET_CONNECTING";

    public static final String ACTION_TX_START =
            "net.jalrimex.android.pttclient.TX_START";

    public static final String ACTION_TX_END =
            "net.jalrimex.android.pttclient.TX_END";

    public static final String ACTION_STOP_CURRENT_TRANSMIT =
            "net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT";

    public static final String ACTION_ACTIVITY_LOG_UPDATED =
            "net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED";

    /** Hardware headset / BT PTT button down and up. */
    public static final String ACTION_BT_PTT_DOWN =
            "net.jalrimex.android.pttclient.BT_PTT_DOWN";
    public static final String ACTION_BT_PTT_UP   =
            "net.jalrimex.android.pttclient.BT_PTT_UP";

    private PttRealtimeConstants() {}

    public interface ACTION {
        String MAIN_ACTION = "net.jalrimex.android.pttclient.action.main";
        String PREV_ACTION = "net.jalrimex.android.pttclient.action.prev";
        String PLAY_ACTION = "net.jalrimex.android.pttclient.action.play";
        String NEXT_ACTION = "net.jalrimex.android.pttclient.action.next";
        String STARTFOREGROUND_ACTION = "net.jalrimex.android.pttclient.action.startforeground";
        String STOPFOREGROUND_ACTION = "net.jalrimex.android.pttclient.action.stopforeground";
        String CHANGETG_ACTION = "net.jalrimex.android.pttclient.action.change_talkgroup";
        /**
         * Same string as ACTION_SOCKET_DISCONNECTED above, so code matching either constant sees
         * the same broadcast.
         */
        String SOCKET_DISCONNECTED = "net.jalrimex.android.pttclient.SOCKET_DISCONNECTED";
        String UPDATE_SCAN_LIST =
                "net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST";
        String UPDATE_APP_CONFIG =
                "net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG";
        String SQUAWK = "net.jalrimex.android.pttclient.intent.action.SQUAWK";
    }

    public interface NOTIFICATION_ID {
        /**
         * The two ids differ, so posting one of these notifications does not replace the other.
         */
        int FOREGROUND_SERVICE = 101;
        int VOICE_RX = 102;
    }
}
