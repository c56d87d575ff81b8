package net.jalrimex.ptt.core.protocol;

/**
 * Abstraction for the PTT realtime transport (Socket.IO, etc.).
 */
public interface PttRealtimeChannel {

    String id();

    boolean connected();

    void connect();

    void disconnect();

    void on(String event, PttSocketListener listener);

    /**
     * Removal is by event name alone; no listener is passed.
     */
    void off(String event);

    void emit(String event, Object... args);

    void emitWithAck(String event, PttEmitAck ack, Object... args);
}
