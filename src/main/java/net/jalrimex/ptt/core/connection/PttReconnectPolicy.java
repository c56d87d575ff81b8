package net.jalrimex.ptt.core.connection;

/**
 * Delays of the manual reconnect loop: start at the initial delay and multiply after each full
 * sleep, up to the cap.
 */
public final class PttReconnectPolicy {

    /**
     * Doubling from 100 ms gives 100, 200, 400 … 25,600 ms, and the next step is capped at 30,000
     * ms (the same values as PttRealtimeConstants).
     */
    public static final PttReconnectPolicy DEFAULT = new PttReconnectPolicy(100L, 30_000L, 2f);

    private final long initialDelayMs;
    private final long maxDelayMs;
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
