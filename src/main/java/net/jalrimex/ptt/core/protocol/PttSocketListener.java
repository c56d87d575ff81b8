package net.jalrimex.ptt.core.protocol;

/**
 * Lambda target for inbound Socket.IO events.
 */
public interface PttSocketListener {
    /**
     * Receives the raw event arguments untyped. Each handler must check their count and types
     * itself.
     */
    void call(Object... args);
}
