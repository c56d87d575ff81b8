package net.jalrimex.ptt.core.session;

/** Callbacks after authentication emit or failure during connect attempts. */
public interface PttRealtimeSessionCallbacks {
    void onAuthenticationEmitSuccess();

    void onAuthenticationEmitFailed();

    /**
     * Fires once per full auth flow, after success, failure or a channel detached mid-wait.
     */
    void onAuthFlowFinished();
}
