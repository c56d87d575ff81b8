package net.jalrimex.ptt.core.protocol;

/**
 * High-level PTT socket lifecycle (no Socket.IO types).
 */
public interface PttEventListener {
    /**
     * Connection state changes arrive here. Authentication results come through the separate
     * callbacks below.
     */
    void onConnectionStateChanged(ConnectionState state);

    void onAuthenticated(boolean success);

    void onUnauthorized(String reason);

    void onReady(long timestampMs);
}
