package net.jalrimex.ptt.core.udp;

/**
 * Timing defaults for the UDP voice session.
 */
public final class UdpVoiceSessionDefaults {
    public static final long UDP_KEEPALIVE_INTERVAL_MS = 25000L;
    /**
     * 55 s is more than two 25 s keepalive intervals, so one missed keepalive does not make the
     * binding stale.
     */
    public static final long UDP_BINDING_STALE_MS = 55000L;
    /**
     * Delay between probe attempts, in milliseconds.
     */
    public static final int PROBE_RETRY_MS = 2000;
    /** Default probe attempt budget. */
    public static final int PROBE_ATTEMPTS = 3;
    /** Token renewal fast path probe attempt budget. */
    public static final int PROBE_ATTEMPTS_TOKEN_RENEWAL = 2;

    private UdpVoiceSessionDefaults() {
    }
}
