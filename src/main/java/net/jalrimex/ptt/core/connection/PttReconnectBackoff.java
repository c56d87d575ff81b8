/*
 * Holds a PttReconnectPolicy's delay and moves it along. The loop sleeps for getCurrentDelayMs,
 * then passes the value it slept to advanceAfterSleep; reset puts the delay back to the initial
 * value.
 */
package net.jalrimex.ptt.core.connection;

/**
 * Current delay of the reconnect loop. The loop thread reads and advances it while socket event
 * threads reset it, so every method is synchronized.
 */
public final class PttReconnectBackoff {

    private final PttReconnectPolicy policy;
    private long currentDelayMs;

    public PttReconnectBackoff(PttReconnectPolicy policy) {
        this.policy = policy;
        this.currentDelayMs = policy.getInitialDelayMs();
    }

    public synchronized long getCurrentDelayMs() {
        return currentDelayMs;
    }

    /**
     * Multiplies the delay that was slept, up to the cap. If a reset happened during the sleep the
     * current delay no longer equals sleptMs, and the reset is kept.
     */
    public synchronized void advanceAfterSleep(long sleptMs) {
        if (sleptMs != currentDelayMs) {
            return;
        }
        // With, say, an initial delay of 1000, a multiplier of 2 and a cap of 30000, the delay
        // runs 1000, 2000, 4000, 8000, 16000, then 30000, because 32000 is capped. The long cast
        // drops any fraction.
        currentDelayMs = Math.min(policy.getMaxDelayMs(), (long) (sleptMs * policy.getMultiplier()));
    }

    public synchronized void reset() {
        currentDelayMs = policy.getInitialDelayMs();
    }
}
