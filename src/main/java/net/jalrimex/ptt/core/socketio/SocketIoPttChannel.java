/*
 * Adapts a Socket.IO client socket to PttRealtimeChannel, passing connection state and lifecycle
 * calls straight through. PTT listeners and acks are translated into Socket.IO Emitter.Listener
 * and Ack objects. Both emit paths funnel into emitExpanded, which spreads an argument array into
 * fixed-arity socket.emit calls. The raw socket stays reachable through socket().
 */
package net.jalrimex.ptt.core.socketio;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketListener;

public final class SocketIoPttChannel implements PttRealtimeChannel {
    private final Socket socket;

    /**
     * A null socket is rejected up front so every delegating method can call it unchecked.
     */
    public SocketIoPttChannel(Socket socket) {
        if (socket == null) {
            throw new IllegalArgumentException("socket");
        }
        this.socket = socket;
    }

    @Override
    public boolean connected() {
        return socket.connected();
    }

    @Override
    public String id() {
        return socket.id();
    }

    @Override
    public void connect() {
        socket.connect();
    }

    @Override
    public void disconnect() {
        socket.disconnect();
    }

    @Override
    public void emit(String event, Object... args) {
        emitExpanded(event, args);
    }

    @Override
    public void emitWithAck(String event, final PttEmitAck ack, Object... args) {
        // With no ack the call becomes a plain emit with the payload unchanged.
        if (ack == null) {
            emit(event, args);
            return;
        }
        Ack socketIoAck = new Ack() {
            @Override
            public void call(Object... responseArgs) {
                ack.call(responseArgs);
            }
        };
        // The ack is appended as the last argument, where the Socket.IO client looks for it.
        // Because emitExpanded caps at six arguments, at most five payload args fit; for example,
        // three payload args become a four-element array.
        final int payloadLen = args != null ? args.length : 0;
        Object[] expanded = new Object[payloadLen + 1];
        if (payloadLen > 0) {
            System.arraycopy(args, 0, expanded, 0, payloadLen);
        }
        expanded[payloadLen] = socketIoAck;
        emitExpanded(event, expanded);
    }

    private void emitExpanded(String event, Object[] args) {
        // Null and empty both emit the bare event with no payload.
        if (args == null || args.length == 0) {
            socket.emit(event);
            return;
        }
        switch (args.length) {
            case 1:
                socket.emit(event, args[0]);
                return;
            case 2:
                socket.emit(event, args[0], args[1]);
                return;
            case 3:
                socket.emit(event, args[0], args[1], args[2]);
                return;
            case 4:
                socket.emit(event, args[0], args[1], args[2], args[3]);
                return;
            case 5:
                socket.emit(event, args[0], args[1], args[2], args[3], args[4]);
                return;
            case 6:
                socket.emit(event, args[0], args[1], args[2], args[3], args[4], args[5]);
                return;
            // Seven or more arguments are refused rather than silently dropped.
            default:
                throw new IllegalArgumentException(
                    "emit supports at most 6 payload args, got " + args.length);
        }
    }

    @Override
    public void on(String event, final PttSocketListener listener) {
        // Each call registers a fresh wrapper and keeps no reference to it, so off(event) is the
        // only way to remove it, and that removes every listener on the event.
        socket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                listener.call(args);
            }
        });
    }

    @Override
    public void off(String event) {
        socket.off(event);
    }

    public Socket socket() {
        return socket;
    }
}
