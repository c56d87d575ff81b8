/*
 * Finds the Socket.IO acknowledgement callback among an event's listener arguments and adapts it
 * to PttEmitAck, so protocol code can answer the server without touching the client library.
 */
package net.jalrimex.ptt.core.socketio;

import io.socket.client.Ack;

import net.jalrimex.ptt.core.protocol.PttEmitAck;

public final class SocketIoArgs {
    private SocketIoArgs() {
    }

    public static PttEmitAck findAck(Object[] args) {
        if (args == null) {
            return null;
        }
        // Scans from the last argument backwards, so the rightmost Ack wins; a null array or no
        // Ack gives null.
        for (int i = args.length - 1; i >= 0; i--) {
            Object arg = args[i];
            if (arg instanceof Ack) {
                final Ack ack = (Ack) arg;
                return new PttEmitAck() {
                    @Override
                    public void call(Object... responseArgs) {
                        ack.call(responseArgs);
                    }
                };
            }
        }
        return null;
    }
}
