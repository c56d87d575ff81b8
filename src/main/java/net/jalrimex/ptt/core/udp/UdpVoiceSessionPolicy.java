package net.jalrimex.ptt.core.udp;

/**
 * Pure timing rules for the UDP voice session.
 */
public final class UdpVoiceSessionPolicy {
    private UdpVoiceSessionPolicy() {
    }

    public static final class ScreenOnBindingInputs {
        public final long lastKeepaliveSentMs;
        public final long nowEpochMs;
        public final long bindingStaleThresholdMs;
        public final boolean hasValidUst;

        public ScreenOnBindingInputs(long lastKeepaliveSentMs, long nowEpochMs,
            long bindingStaleThresholdMs, boolean hasValidUst) {
            this.lastKeepaliveSentMs = lastKeepaliveSentMs;
            this.nowEpochMs = nowEpochMs;
            this.bindingStaleThresholdMs = bindingStaleThresholdMs;
            this.hasValidUst = hasValidUst;
        }
    }

    public static final class ScreenOnBindingDecision {
        public final boolean likelyStaleBinding;
        public final boolean shouldScheduleProbeWithUst;

        public ScreenOnBindingDecision(boolean likelyStaleBinding, boolean shouldScheduleProbeWithUst) {
            this.likelyStaleBinding = likelyStaleBinding;
            this.shouldScheduleProbeWithUst = shouldScheduleProbeWithUst;
        }
    }

    /**
     * Screen-on guard: stale binding (no keepalive yet, or last one too old) vs fresh keepalive.
     */
    public static ScreenOnBindingDecision screenOnBindingDecision(ScreenOnBindingInputs in) {
        // If the clock steps backwards, the gap is negative and the binding counts as fresh.
        long gap = in.nowEpochMs - in.lastKeepaliveSentMs;
        // A value of 0 means no keepalive has been sent yet. For example, last 10,000, now 70,000
        // and threshold 55,000 give a gap of 60,000, so the binding is stale.
        boolean likelyStale = in.lastKeepaliveSentMs == 0L || gap > in.bindingStaleThresholdMs;
        // A probe is scheduled only when the binding is stale and a valid UST is held; a stale
        // binding without one is reported but not probed.
        boolean schedule = likelyStale && in.hasValidUst;
        return new ScreenOnBindingDecision(likelyStale, schedule);
    }

    /** @return max probe attempts; fewer on the token renewal fast path. */
    public static int maxProbeAttempts(boolean tokenRenewalFastPath) {
        return tokenRenewalFastPath ? UdpVoiceSessionDefaults.PROBE_ATTEMPTS_TOKEN_RENEWAL
            : UdpVoiceSessionDefaults.PROBE_ATTEMPTS;
    }

    /**
     * Whether the probe should stop once the retry wait has elapsed.
     */
    public static boolean shouldStopProbeAfterRetryWait(boolean retryAllowed, boolean stopRequested) {
        // Stops only when a stop was requested and no retry is allowed; either one alone lets the
        // probe continue.
        return !retryAllowed && stopRequested;
    }
}
