/*
 * Checks that restarting PttAndroidSocketTransportHost's reconnect loop while the previous loop is
 * stuck inside performConnect leaves only the new loop connecting. The channel and the delegate
 * are dynamic proxies. The channel answers false to every call. The delegate always asks the loop
 * to continue, hands out that channel and makes only the first performConnect hang for six
 * seconds, ignoring interrupts.
 */
package net.jalrimex.ptt.core.android.realtime;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.jalrimex.ptt.core.connection.PttReconnectPolicy;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;

import org.junit.Test;

public class PttAndroidSocketTransportHostTest {

    @Test
    public void aLoopStillInAHungConnectWhenItIsRestartedExitsInsteadOfRunningBesideTheNewOne() throws Exception {
        // A concurrent set, because loop threads add to it from their own threads while the test
        // clears and reads it; being a set, repeated attempts by one thread count once.
        Set<Thread> connecting = ConcurrentHashMap.newKeySet();
        CountDownLatch firstConnect = new CountDownLatch(1);
        PttRealtimeChannel channel = (PttRealtimeChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PttRealtimeChannel.class}, (proxy, method, args) -> false);
        PttSocketReconnectDelegate delegate = (PttSocketReconnectDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PttSocketReconnectDelegate.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "shouldContinueReconnectLoop": return true;
                        case "getRealtimeChannel": return channel;
                        case "nextManualAttemptNumber": return 0L;
                        case "performConnect":
                            connecting.add(Thread.currentThread());
                            // Counting down before hanging lets the test restart the loop while
                            // the first thread is still inside this call.
                            if (firstConnect.getCount() == 1) {
                                firstConnect.countDown();
                                // a connect that hangs past the 5 s the stop waits for, deaf to interrupts
                                long end = System.currentTimeMillis() + 6_000;
                                while (System.currentTimeMillis() < end) {
                                    try {
                                        // After an interrupt the loop sleeps again for what
                                        // remains, so only the clock ends the hang.
                                        Thread.sleep(end - System.currentTimeMillis());
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            }
                            return null;
                        // Every other delegate method gets false when it returns boolean and null
                        // otherwise.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        PttAndroidSocketTransportHost host =
                new PttAndroidSocketTransportHost(delegate, PttReconnectPolicy.DEFAULT, null, 0, "test-loop");
        host.startReconnectLoop();
        // Waits at most 5 s for the first loop to enter its connect; the result is not checked.
        firstConnect.await(5, TimeUnit.SECONDS);
        host.startReconnectLoop();
        // Cleared after the restart, so the hung thread's earlier entry no longer counts and only
        // calls made from here on are seen.
        connecting.clear();
        // The hung thread stays inside performConnect through this sleep; its hang runs out 6 s
        // after it began, so a call it made after that would put a second thread in the set.
        Thread.sleep(3_000);
        host.stopReconnectLoop();
        // Exactly one thread is expected: the new loop's.
        assertEquals("threads connecting after the restart", 1, connecting.size());
    }
}
