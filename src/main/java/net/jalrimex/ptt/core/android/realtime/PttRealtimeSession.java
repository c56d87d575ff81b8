/*
 * Public session handle that builds one PttRealtimeSessionController from its constructor
 * arguments and forwards every lifecycle call to it unchanged. It adds no state, checks or
 * threading of its own, so the rules about call order, such as attach before detach and connect
 * before the auth flow, are kept by the controller. Callers outside the session package depend
 * only on this type.
 */
package net.jalrimex.ptt.core.android.realtime;

import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.ServerTrustPolicy;
import net.jalrimex.ptt.core.session.PttDeviceAuthMaterial;
import net.jalrimex.ptt.core.session.PttMainThreadRunner;
import net.jalrimex.ptt.core.session.PttRealtimeSessionCallbacks;
import net.jalrimex.ptt.core.session.PttRealtimeSessionController;
import net.jalrimex.ptt.core.session.PttRealtimeSessionLogger;
import net.jalrimex.ptt.core.session.PttSessionTokenStore;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;

/**
 * Realtime session lifecycle facade delegating to {@link PttRealtimeSessionController}.
 */
public final class PttRealtimeSession {

    /**
     * Created once in the constructor and never replaced, so each session object maps to exactly
     * one controller for its lifetime.
     */
    private final PttRealtimeSessionController delegate;

    public PttRealtimeSession(
            PttSessionTokenStore tokenStore,
            PttDeviceAuthMaterial authMaterial,
            ServerTrustPolicy trustPolicy,
            PttMainThreadRunner mainThreadRunner,
            PttRealtimeSessionLogger logger,
            PttRealtimeSessionCallbacks callbacks,
            PttSocketInboundMarker inboundMarker,
            int maxReconnectAttempts
    ) {
        // Arguments pass through in the same order and without validation; maxReconnectAttempts,
        // for example, reaches the controller as given.
        this.delegate = new PttRealtimeSessionController(
                tokenStore,
                authMaterial,
                trustPolicy,
                mainThreadRunner,
                logger,
                callbacks,
                inboundMarker,
                maxReconnectAttempts
        );
    }

    public boolean isServerVerified() {
        return delegate.isServerVerified();
    }

    public void onEngineDisconnect() {
        delegate.onEngineDisconnect();
    }

    public void attach(PttRealtimeChannel channel) {
        delegate.attach(channel);
    }

    public void detach() {
        delegate.detach();
    }

    public void onEngineConnect() {
        delegate.onEngineConnect();
    }

    public void startFullAuthFlow() {
        delegate.startFullAuthFlow();
    }
}
