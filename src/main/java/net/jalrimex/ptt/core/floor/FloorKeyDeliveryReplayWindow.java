package net.jalrimex.ptt.core.floor;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-sender replay window for floor {@code key_delivery} using {@code senderDni} plus
 * {@code talkspurtUUID} (duplicate detection only).
 */
public final class FloorKeyDeliveryReplayWindow {
    private final long windowMs;
    /**
     * Outer key is the sender DNI; the inner map holds talkspurt UUID to recorded time in epoch
     * ms. prune only empties sender maps; only clear() removes them.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> bySender = new ConcurrentHashMap<>();

    public FloorKeyDeliveryReplayWindow(long windowMs) {
        // A non-positive window would drop nearly every entry on the next prune, so it is
        // rejected.
        if (windowMs <= 0L) {
            throw new IllegalArgumentException("windowMs must be positive");
        }
        this.windowMs = windowMs;
    }

    public long getWindowMs() {
        return windowMs;
    }

    /**
     * Drops (sender → {@code talkspurtUUID}) timestamps older than the window, measured from {@code nowMs}.
     */
    public void prune(String senderDni, long nowMs) {
        ConcurrentHashMap<String, Long> m = bySender.get(senderDni);
        if (m == null) {
            return;
        }
        Iterator<Map.Entry<String, Long>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            long t = it.next().getValue();
            // Strictly greater, so with a 5000 ms window an entry recorded at 1000 is kept at
            // now=6000 and dropped at 6001.
            if (nowMs - t > windowMs) {
                it.remove();
            }
        }
    }

    /**
     * @return {@code true} if the same {@code talkspurtUUID} was already processed for this sender
     *         within {@link #getWindowMs()}, or if the sender or UUID is malformed; must not apply
     *         key material again.
     */
    public boolean isDuplicate(String senderDni, String talkspurtUuid) {
        // Malformed input counts as a duplicate so callers reject it rather than apply key
        // material.
        if (senderDni == null || senderDni.length() != 16
                || talkspurtUuid == null || talkspurtUuid.length() == 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Pruning first means an expired entry never reports as a duplicate.
        prune(senderDni, now);
        ConcurrentHashMap<String, Long> m = bySender.get(senderDni);
        if (m == null) {
            return false;
        }
        Long seen = m.get(talkspurtUuid);
        return seen != null && (now - seen) <= windowMs;
    }

    /**
     * Records {@code talkspurtUuid} as processed {@code now} for this sender (call after it is applied).
     */
    public void record(String senderDni, String talkspurtUuid) {
        long now = System.currentTimeMillis();
        ConcurrentHashMap<String, Long> m = bySender.get(senderDni);
        if (m == null) {
            // putIfAbsent settles two first records for the same sender racing; whichever map
            // landed is the one written.
            ConcurrentHashMap<String, Long> existing = bySender.putIfAbsent(senderDni, (m = new ConcurrentHashMap<>()));
            if (existing != null) {
                m = existing;
            }
        }
        prune(senderDni, now);
        m.put(talkspurtUuid, now);
    }

    /** Clears all state. */
    public void clear() {
        bySender.clear();
    }
}
