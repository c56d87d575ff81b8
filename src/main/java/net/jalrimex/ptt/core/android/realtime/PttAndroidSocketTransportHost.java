/*
 * Runs one background reconnect loop for a realtime channel and feeds Android network changes into
 * it. Each tick asks the delegate whether to go on, skips work while the delegate handles a
 * connected channel, and otherwise calls performConnect under an optional timed wake lock, then
 * sleeps for the backoff delay and advances it. An interrupt either ends the loop, when
 * stopRequested is set or the thread has been replaced, or acts as a nudge that resets the backoff
 * and retries at once. The start and stop methods are synchronized, while nudgeReconnect and the
 * network callbacks read the volatile reconnectThread without the lock.
 */
package net.jalrimex.ptt.core.android.realtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PowerManager;

import net.jalrimex.ptt.core.connection.PttReconnectBackoff;
import net.jalrimex.ptt.core.connection.PttReconnectPolicy;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;

/**
 * Holds Android networking listeners and the manual reconnect loop for {@link PttRealtimeChannel}.
 */
public final class PttAndroidSocketTransportHost {

    /**
     * Built from the policy and shared through backoff(); the loop reads and advances it, and a
     * nudge resets it.
     */
    private final PttReconnectBackoff backoff;
    private final PttSocketReconnectDelegate delegate;
    private final PowerManager.WakeLock reconnectWakeLock;
    private final long reconnectWakeLockTimeoutMs;
    private final String threadName;

    /**
     * Volatile because the loop thread, the network callbacks and nudgeReconnect read these
     * without holding the monitor.
     */
    private volatile boolean stopRequested;
    private volatile Thread reconnectThread;
    /**
     * Kept as a pair so unregisterNetworkCallback removes exactly the callback that was registered
     * on that manager.
     */
    private ConnectivityManager registeredCm;
    private ConnectivityManager.NetworkCallback networkCallback;

    public PttAndroidSocketTransportHost(
            PttSocketReconnectDelegate delegate,
            PttReconnectPolicy policy,
            PowerManager.WakeLock reconnectWakeLock,
            long reconnectWakeLockTimeoutMs,
            String reconnectThreadName
    ) {
        // Only delegate and policy are required; a null wake lock means connect attempts run
        // without one.
        if (delegate == null || policy == null) {
            throw new IllegalArgumentException("null delegate/policy");
        }
        this.delegate = delegate;
        this.backoff = new PttReconnectBackoff(policy);
        this.reconnectWakeLock = reconnectWakeLock;
        this.reconnectWakeLockTimeoutMs = reconnectWakeLockTimeoutMs;
        // A null or empty name falls back to the default thread name.
        this.threadName = (reconnectThreadName == null || reconnectThreadName.isEmpty())
                ? "ptt-reconnect-loop"
                : reconnectThreadName;
    }

    /**
     * Shared backoff state used by the reconnect loop.
     */
    public PttReconnectBackoff backoff() {
        return backoff;
    }

    /**
     * Any previous loop is stopped first, so at most one reconnect thread runs per host: a thread
     * that outlives the stop is no longer reconnectThread and exits at its next check.
     * stopRequested is cleared only after that stop has set it.
     */
    public synchronized void startReconnectLoop() {
        stopReconnectLoop();
        stopRequested = false;
        delegate.logInfo("reconnect loop starting transport=websocket (engine reconnection disabled)");
        reconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // shouldContinueReconnectLoop is asked on every tick, so the delegate can end the
                // loop without stopReconnectLoop.
                while (delegate.shouldContinueReconnectLoop() && !stopRequested
                        && reconnectThread == Thread.currentThread()) {
                    try {
                        PttRealtimeChannel c = delegate.getRealtimeChannel();
                        // A true result skips both the connect attempt and the sleep, so the next
                        // check follows at once; a false result falls through to a reconnect even
                        // while connected() is true.
                        if (c != null && c.connected() && delegate.handleConnectedChannel(c)) {
                            continue;
                        }

                        delegate.onReconnectConnectAttemptStarting();

                        // Read only for the log lines; the sleep below reads the delay again.
                        long delayBeforeAttemptMs = backoff.getCurrentDelayMs();

                        // With no channel no connect is tried, but the tick still sleeps and
                        // advances the backoff.
                        if (c == null) {
                            delegate.logWarn("reconnect tick: realtime channel is null, cannot connect; sleeping "
                                    + delayBeforeAttemptMs + "ms");
                        } else {
                            long attemptNumber = delegate.nextManualAttemptNumber();
                            delegate.logDebug("reconnect tick: attempt #" + attemptNumber
                                    + " calling connect() backoffAfterFailure=" + delayBeforeAttemptMs + "ms");

                            // The lock is acquired only if not already held, and released below
                            // only if this tick acquired it; the timeout lets it expire even if
                            // performConnect never returns.
                            boolean wakeHeldByUs = false;
                            if (reconnectWakeLock != null && !reconnectWakeLock.isHeld()) {
                                reconnectWakeLock.acquire(reconnectWakeLockTimeoutMs);
                                wakeHeldByUs = true;
                            }
                            try {
                                delegate.performConnect(c);
                                delegate.logDebug(
                                        "reconnect tick: connect() returned without throw attempt #" + attemptNumber);
                            } catch (Exception e) {
                                // A throwing connect is logged and the tick goes on to sleep, so
                                // it grows the backoff just like one that returned.
                                delegate.logError(
                                        "reconnect tick: connect() threw attempt #" + attemptNumber, e);
                            } finally {
                                if (wakeHeldByUs && reconnectWakeLock != null && reconnectWakeLock.isHeld()) {
                                    try {
                                        reconnectWakeLock.release();
                                    } catch (RuntimeException ignored) {
                                        // already released
                                    }
                                }
                            }
                        }

                        // The backoff advances only after a full sleep; an interrupt skips
                        // advanceAfterSleep, so a nudge never lengthens the delay.
                        long sleepMs = backoff.getCurrentDelayMs();
                        Thread.sleep(sleepMs);
                        backoff.advanceAfterSleep(sleepMs);
                        delegate.logDebug("reconnect tick: slept " + sleepMs
                                + "ms nextBackoff=" + backoff.getCurrentDelayMs() + "ms");
                    } catch (InterruptedException e) {
                        // An interrupt counts as a nudge unless stopRequested is set, which
                        // stopReconnectLoop does before interrupting, or this loop was replaced.
                        if (!stopRequested && reconnectThread == Thread.currentThread()) {
                            delegate.logDebug("reconnect nudge: retry with initial backoff");
                            backoff.reset();
                            continue;
                        }
                        delegate.logDebug("reconnect loop exiting (stop requested)");
                        break;
                    } catch (Exception e) {
                        // Other failures, including ones from the delegate, sleep at the current
                        // delay without advancing it, so repeated errors retry at a fixed interval
                        // until a nudge resets it.
                        delegate.logError("Reconnect loop error", e);
                        try {
                            Thread.sleep(backoff.getCurrentDelayMs());
                        } catch (InterruptedException e1) {
                            if (!stopRequested && reconnectThread == Thread.currentThread()) {
                                delegate.logDebug("reconnect nudge during error sleep: retry with initial backoff");
                                backoff.reset();
                            } else {
                                delegate.logDebug("reconnect loop exiting (stop requested during error sleep)");
                                break;
                            }
                        }
                    }
                }
                delegate.logDebug("reconnect loop thread finished");
            }
        }, threadName);
        reconnectThread.start();
    }

    public synchronized void stopReconnectLoop() {
        // Set before the interrupt so the loop's handler reads it as a stop rather than a nudge.
        stopRequested = true;
        Thread t = reconnectThread;
        if (t != null) {
            delegate.logDebug("reconnect loop stop requested thread=" + t.getName());
            // Cleared before the interrupt because startReconnectLoop resets stopRequested right
            // after this returns, leaving the identity check as what ends an old thread.
            reconnectThread = null;
            t.interrupt();
            try {
                // This waits at most 5 s. A thread still inside performConnect may outlive this
                // call, but it exits at its next check, as it is no longer reconnectThread.
                t.join(5000L);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status that join consumed.
                Thread.currentThread().interrupt();
            }
        }
        // Releases the lock if it is still held, since join may time out while the loop thread
        // holds it.
        if (reconnectWakeLock != null && reconnectWakeLock.isHeld()) {
            try {
                reconnectWakeLock.release();
            } catch (RuntimeException ignored) {
                // WakeLock may have already auto-expired or been released by timeout.
            }
        }
    }

    /**
     * If the interrupt lands outside a sleep, the flag stays set and the next Thread.sleep throws
     * at once, so the nudge still resets the backoff unless code in between clears the flag.
     */
    public void nudgeReconnect() {
        Thread t = reconnectThread;
        if (t != null && t.isAlive()) {
            delegate.logDebug("reconnect nudge");
            t.interrupt();
        }
    }

    /**
     * The value can change right after it is read, since the loop may be stopped or replaced
     * concurrently.
     */
    public Thread reconnectThreadOrNull() {
        return reconnectThread;
    }

    public void registerNetworkCallback(Context context) {
        if (context == null) {
            return;
        }
        // Removing any earlier callback first keeps at most one registered per host.
        unregisterNetworkCallback();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        // Only networks with internet capability trigger the callbacks.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                delegate.logDebug("NetworkCallback.onAvailable — interrupting reconnect backoff");
                // The thread is read once; the delegate decides how to act on it, and nothing is
                // passed when no loop is running.
                Thread t = reconnectThread;
                if (t != null) {
                    delegate.onNetworkAvailableForNudge(t);
                }
            }

            @Override
            public void onLost(Network network) {
                delegate.logDebug("NetworkCallback.onLost — disconnecting socket");
                PttRealtimeChannel c = delegate.getRealtimeChannel();
                // The channel may be null here; the delegate receives it as is.
                delegate.onNetworkLost(c);
            }
        };
        cm.registerNetworkCallback(request, networkCallback);
        registeredCm = cm;
        delegate.logDebug("NetworkCallback registered (API " + Build.VERSION.SDK_INT + ")");
    }

    public void unregisterNetworkCallback() {
        if (registeredCm != null && networkCallback != null) {
            try {
                // Fields are cleared even if unregistering throws, so this can be called
                // repeatedly.
                registeredCm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // Callback already removed.
            }
        }
        registeredCm = null;
        networkCallback = null;
    }
}
