/*
 * Holds the three reconnect settings as an immutable value. The constructor is private, so
 * DEFAULT, built from PttRealtimeConstants, is the only instance; PttReconnectBackoff reads its
 * values. The values are taken as they are, with no range checks between initial delay, cap and
 * multiplier.
 */
package net.jalrimex.ptt.core.connection;

import net.jalrimex.ptt.core.android.service.PttRealtimeConstants;

/**
 * Delays of the manual reconnect loop: start at the initial delay and multiply after each full
 * sleep, up to the cap.
 */
public final class PttReconnectPolicy {

    /** The reconnect values of PttRealtimeConstants. */
    public static final PttReconnectPolicy DEFAULT = new PttReconnectPolicy(
            PttRealtimeConstants.RECONNECT_DELAY_INITIAL_MS,
            PttRealtimeConstants.RECONNECT_DELAY_MAX_MS,
            PttRealtimeConstants.RECONNECT_BACKOFF_MULTIPLIER);

    private final long initialDelayMs;
    private final long maxDelayMs;
    /**
     * PttReconnectBackoff multiplies the slept delay by this float and casts the product to long.
     */
    private final float multiplier;

    private PttReconnectPolicy(long initialDelayMs, long maxDelayMs, float multiplier) {
        this.initialDelayMs = initialDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.multiplier = multiplier;
    }

    public long getInitialDelayMs() { return initialDelayMs; }

    public long getMaxDelayMs() { return maxDelayMs; }

    public float getMultiplier() { return multiplier; }
}
