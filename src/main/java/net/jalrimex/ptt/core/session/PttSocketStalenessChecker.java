package net.jalrimex.ptt.core.session;

/**
 * Staleness check while authenticated: if last inbound was more than {@code staleAfterMs} ago,
 * the socket is treated as stale.
 */
public final class PttSocketStalenessChecker {

    private PttSocketStalenessChecker() {}

    /**
     * @param authenticated whether the session is authenticated
     * @param lastInboundMs wall clock ({@code System.currentTimeMillis()}-equivalent) of last inbound;
     *     &lt;= 0 skips the check
     * @param nowMs current wall clock
     * @param staleAfterMs threshold, typically {@link PttSessionTimings#SOCKET_STALE_MS}
     */
    public static boolean isStaleWhileAuthenticated(
            boolean authenticated,
            long lastInboundMs,
            long nowMs,
            long staleAfterMs) {
        // Unauthenticated sessions and a last-inbound of zero or less never count as stale.
        if (!authenticated || lastInboundMs <= 0) {
            return false;
        }
        // The comparison is strictly greater. With 300000 ms, a gap of exactly 300000 is not stale
        // but 300001 is.
        return nowMs - lastInboundMs > staleAfterMs;
    }
}
