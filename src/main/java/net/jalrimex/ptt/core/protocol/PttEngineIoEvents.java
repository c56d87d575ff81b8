package net.jalrimex.ptt.core.protocol;

/**
 * Engine.IO connection lifecycle event names (wire strings).
 */
public final class PttEngineIoEvents {
    private PttEngineIoEvents() {
    }

    /**
     * Transport lifecycle names, kept apart from the protocol events in PttSocketEvents.
     */
    public static final String CONNECT = "connect";
    public static final String CONNECT_ERROR = "connect_error";
    public static final String DISCONNECT = "disconnect";
}
