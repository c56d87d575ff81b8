/*
 * Callbacks that the socket reconnect loop uses to hand off connected channels and to ask whether
 * it should keep looping. It also uses them to react to network loss and availability, start
 * connect attempts and log.
 */
package net.jalrimex.ptt.core.android.realtime;

import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;

/**
 * Callbacks used by the socket reconnect loop.
 */
public interface PttSocketReconnectDelegate {
    /**
     * Declares InterruptedException, so an implementation may block and be interrupted by the
     * loop's thread.
     */
    boolean handleConnectedChannel(PttRealtimeChannel channel) throws InterruptedException;

    boolean shouldContinueReconnectLoop();

    void onNetworkLost(PttRealtimeChannel channel);

    long nextManualAttemptNumber();

    /**
     * Gets the reconnect loop's Thread object, so the implementation can act on that thread
     * directly.
     */
    void onNetworkAvailableForNudge(Thread reconnectThread);

    void performConnect(PttRealtimeChannel channel);

    void onReconnectConnectAttemptStarting();

    PttRealtimeChannel getRealtimeChannel();

    void logDebug(String msg);

    void logInfo(String msg);

    void logWarn(String msg);

    void logError(String msg, Throwable t);
}
