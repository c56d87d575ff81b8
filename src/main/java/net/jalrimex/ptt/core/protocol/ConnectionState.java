/*
 * The values passed to PttEventListener.onConnectionStateChanged, from DISCONNECTED to
 * AUTHENTICATED.
 */
package net.jalrimex.ptt.core.protocol;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    AUTHENTICATED
}
