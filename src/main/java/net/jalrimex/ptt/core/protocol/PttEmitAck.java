package net.jalrimex.ptt.core.protocol;

/**
 * Socket.IO ack callback.
 */
public interface PttEmitAck {
    /**
     * Receives the ack arguments untyped. parseServerChallenge reads only the first.
     */
    void call(Object... args);
}
