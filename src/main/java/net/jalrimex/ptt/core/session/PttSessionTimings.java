package net.jalrimex.ptt.core.session;

/** Session timing constants. */
public final class PttSessionTimings {

    /** Socket fires no inbound for this long while authenticated → treat as stale (5 min). */
    public static final long SOCKET_STALE_MS = 300_000L;

    /** Squawk interval (1 min). */
    public static final long SQUAWK_INTERVAL_MS = 60_000L;

    /**
     * Constants only, so it is not instantiable.
     */
    private PttSessionTimings() {}
}
