/*
 * Single entry point that adapts a Socket.IO client socket to PttRealtimeChannel.
 */
package net.jalrimex.ptt.core.socketio;

import io.socket.client.Socket;

import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;

public final class SocketIoChannels {
    private SocketIoChannels() {
    }

    public static PttRealtimeChannel wrap(Socket socket) {
        return new SocketIoPttChannel(socket);
    }
}
