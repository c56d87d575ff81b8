package net.jalrimex.ptt.core.android.storage;

/**
 * Identifiers for per-profile tone/vibrate configurations.
 *
 * <h3>Naming convention</h3>
 * {@code TONE_<DOMAIN>_<EVENT>} — upper snake case.
 * <ul>
 *   <li>{@code PTT_*} — audio cues for push-to-talk transmit/receive events</li>
 *   <li>{@code ALERT_*} — tones for group alerts (RX/reminder/send)</li>
 *   <li>{@code DM_*} — tones for direct messages (RX/reminder)</li>
 *   <li>{@code SOCKET_*} — connectivity events</li>
 *   <li>{@code SCAN_*} — channel-scan cues</li>
 * </ul>
 */
public final class ProfileToneIds {

    /**
     * Holds constants and static helpers only.
     */
    private ProfileToneIds() {
    }

    // ── PTT transmit/receive cues ───────────────────────────────────────────
    /** Chirp when incoming audio begins. */
    public static final String TONE_PTT_RX_BEGIN = "TONE_PTT_RX_BEGIN";

    /** Chirp when incoming audio ends. */
    public static final String TONE_PTT_RX_END = "TONE_PTT_RX_END";

    /** Encrypted TX start. */
    public static final String TONE_PTT_TX_BEGIN_ENCRYPTED = "TONE_PTT_TX_BEGIN_ENCRYPTED";

    /** Unencrypted TX start. */
    public static final String TONE_PTT_TX_BEGIN_UNENCRYPTED = "TONE_PTT_TX_BEGIN_UNENCRYPTED";

    /** TX end chirp. */
    public static final String TONE_PTT_TX_END = "TONE_PTT_TX_END";

    /** PTT denied / channel busy. */
    public static final String TONE_PTT_TX_DENIED = "TONE_PTT_TX_DENIED";

    /** PTT busy / interrupt. */
    public static final String TONE_PTT_INTERRUPT = "TONE_PTT_INTERRUPT";

    // ── Group alerts (ALERT_*) ──────────────────────────────────────────────
    public static final String TONE_ALERT_RX = "TONE_ALERT_RX";
    public static final String TONE_ALERT_REMINDER = "TONE_ALERT_REMINDER";
    public static final String TONE_ALERT_TX_CONFIRM = "TONE_ALERT_TX_CONFIRM";

    // ── Direct messages (DM_*) ──────────────────────────────────────────────
    public static final String TONE_DM_RX = "TONE_DM_RX";
    public static final String TONE_DM_REMINDER = "TONE_DM_REMINDER";

    // ── Connectivity (SOCKET_*) ─────────────────────────────────────────────
    /** Cue when the radio connection drops. */
    public static final String TONE_SOCKET_DISCONNECT = "TONE_SOCKET_DISCONNECT";

    // ── Scan (SCAN_*) ───────────────────────────────────────────────────────
    public static final String TONE_SCAN_ON = "TONE_SCAN_ON";
    public static final String TONE_SCAN_OFF = "TONE_SCAN_OFF";

    /** All built-in tone IDs. */
    public static final String[] ALL = {
            TONE_PTT_RX_BEGIN,
            TONE_PTT_RX_END,
            TONE_PTT_TX_BEGIN_ENCRYPTED,
            TONE_PTT_TX_BEGIN_UNENCRYPTED,
            TONE_PTT_TX_END,
            TONE_PTT_TX_DENIED,
            TONE_PTT_INTERRUPT,
            TONE_ALERT_RX,
            TONE_ALERT_REMINDER,
            TONE_ALERT_TX_CONFIRM,
            TONE_DM_RX,
            TONE_DM_REMINDER,
            TONE_SOCKET_DISCONNECT,
            TONE_SCAN_ON,
            TONE_SCAN_OFF,
    };

    /**
     * Returns a display label for a tone ID. An unknown ID is returned unchanged, so a new ID
     * still shows up as its raw name until a case is added here. A null ID throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static String labelFor(String toneId) {
        switch (toneId) {
            case TONE_PTT_RX_BEGIN:
                return "RX start chirp";
            case TONE_PTT_RX_END:
                return "RX end chirp";
            case TONE_PTT_TX_BEGIN_ENCRYPTED:
                return "TX start — encrypted";
            case TONE_PTT_TX_BEGIN_UNENCRYPTED:
                return "TX start — unencrypted";
            case TONE_PTT_TX_END:
                return "TX end chirp";
            case TONE_PTT_TX_DENIED:
                return "PTT denied / busy";
            case TONE_PTT_INTERRUPT:
                return "PTT busy / interrupt";
            case TONE_ALERT_RX:
                return "Inbound alert";
            case TONE_ALERT_REMINDER:
                return "Alert reminder";
            case TONE_ALERT_TX_CONFIRM:
                return "Alert sent confirm";
            case TONE_DM_RX:
                return "Message received";
            case TONE_DM_REMINDER:
                return "Message reminder";
            case TONE_SOCKET_DISCONNECT:
                return "Radio disconnected";
            case TONE_SCAN_ON:
                return "Scan enabled";
            case TONE_SCAN_OFF:
                return "Scan disabled";
            default:
                return toneId;
        }
    }

    /** Default volume for a tone ID. */
    public static int defaultVolumeFor(String toneId) {
        // Any ID not listed, including TONE_DM_REMINDER, TONE_SCAN_ON, TONE_SCAN_OFF and unknown
        // IDs, gets DEFAULT_VOLUME (5). A null ID throws NullPointerException.
        switch (toneId) {
            case TONE_PTT_TX_BEGIN_UNENCRYPTED:
            case TONE_PTT_TX_DENIED:
            case TONE_PTT_INTERRUPT:
            case TONE_SOCKET_DISCONNECT:
                return 8;
            case TONE_ALERT_REMINDER:
                return 9;
            case TONE_ALERT_RX:
                return 10;
            case TONE_PTT_RX_BEGIN:
            case TONE_PTT_RX_END:
            case TONE_PTT_TX_BEGIN_ENCRYPTED:
                return 7;
            case TONE_ALERT_TX_CONFIRM:
            case TONE_DM_RX:
            case TONE_PTT_TX_END:
                return 6;
            default:
                return DEFAULT_VOLUME;
        }
    }

    /** Default vibrate flag for a tone ID. */
    public static int defaultVibrateFor(String toneId) {
        // Returns an int flag, 1 to vibrate and 0 not. Only the three ALERT_* tones and
        // TONE_PTT_RX_BEGIN vibrate by default.
        switch (toneId) {
            case TONE_ALERT_RX:
            case TONE_ALERT_REMINDER:
            case TONE_ALERT_TX_CONFIRM:
            case TONE_PTT_RX_BEGIN:
                return 1;
            default:
                return DEFAULT_VIBRATE;
        }
    }

    /**
     * Fallbacks for IDs not named in defaultVolumeFor or defaultVibrateFor.
     */
    public static final int DEFAULT_VOLUME = 5;
    public static final int DEFAULT_VIBRATE = 0;
}
