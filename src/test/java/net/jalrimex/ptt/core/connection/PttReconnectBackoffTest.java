/*
 * Checks PttReconnectBackoff under PttReconnectPolicy.DEFAULT: the delay starts at 100 ms and
 * doubles per advance up to a 30 000 ms cap, and a reset made during a sleep survives that sleep's
 * later advance.
 */
package net.jalrimex.ptt.core.connection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PttReconnectBackoffTest {

    @Test
    public void delayDoublesUpToTheCapAndResetStartsOver() {
        PttReconnectBackoff backoff = new PttReconnectBackoff(PttReconnectPolicy.DEFAULT);
        // Doubling 25 600 would give 51 200, so the 30 000 cap takes over and stays.
        long[] expected = {100, 200, 400, 800, 1_600, 3_200, 6_400, 12_800, 25_600, 30_000, 30_000};
        for (long delay : expected) {
            assertEquals(delay, backoff.getCurrentDelayMs());
            backoff.advanceAfterSleep(backoff.getCurrentDelayMs());
        }
        backoff.reset();
        assertEquals(100, backoff.getCurrentDelayMs());
    }

    @Test
    public void resetDuringASleepIsNotOverwrittenByThatSleepsAdvance() {
        PttReconnectBackoff backoff = new PttReconnectBackoff(PttReconnectPolicy.DEFAULT);
        backoff.advanceAfterSleep(100);
        backoff.advanceAfterSleep(200);
        long slept = backoff.getCurrentDelayMs();
        backoff.reset();
        // The advance carries 400, the delay slept before the reset, and must leave the fresh 100
        // in place.
        backoff.advanceAfterSleep(slept);
        assertEquals(100, backoff.getCurrentDelayMs());
    }
}
