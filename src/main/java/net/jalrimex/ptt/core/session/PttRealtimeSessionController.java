/*
 * Drives the authentication handshake on one realtime channel. On connect, it either sends
 * resume_session with a stored, unexpired token or runs the full flow. The full flow emits
 * client_proof, then waits on a background thread until the server_challenge handler sets
 * serverVerified, retrying client_proof once after a first timeout. On the main thread it then
 * signs and emits authentication, or disconnects. serverVerified is shared between the socket
 * callback thread and the waiting thread and is guarded by serverVerifiedLock, with notifyAll as
 * the wake-up. attach must come before onEngineConnect, and detach, disconnect and reset all clear
 * verification.
 */
package net.jalrimex.ptt.core.session;

import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.protocol.PttRealtimeChannel;
import net.jalrimex.ptt.core.protocol.PttSocketEngine;
import net.jalrimex.ptt.core.protocol.PttSocketListener;
import net.jalrimex.ptt.core.protocol.PttSocketPayloads;
import net.jalrimex.ptt.core.protocol.ServerChallengePayload;
import net.jalrimex.ptt.core.protocol.ServerTrustPolicy;

import org.json.JSONObject;

/**
 * Realtime session controller:
 * {@code server_challenge}, {@code session_token}, optional {@code resume_session}, then server verify
 * and inner {@code authentication} with PQ raw key fields (DSA + KEM).
 *
 * <p>Attach with {@link #attach(PttRealtimeChannel)} before {@link #onEngineConnect}.
 */
public final class PttRealtimeSessionController {

    /** Default wait for server verification, 5 s. */
    public static final int DEFAULT_SERVER_CHALLENGE_TIMEOUT_MS = 5000;

    /**
     * Supplies the resume token and its expiry at connect time, and receives the tokens that
     * arrive in session_token.
     */
    private final PttSessionTokenStore tokenStore;

    /**
     * Provides the device certificates, both public keys, and the signatures for client_proof and
     * authentication.
     */
    private final PttDeviceAuthMaterial deviceAuth;

    /**
     * Passed to verifyServerChallenge to decide whether the server's certificate and signature are
     * accepted.
     */
    private final ServerTrustPolicy serverTrustPolicy;

    /**
     * Moves the authentication emit and the callbacks off the srvauth-await thread and onto the
     * main thread.
     */
    private final PttMainThreadRunner mainThreadRunner;

    private final PttRealtimeSessionLogger logger;

    private final PttRealtimeSessionCallbacks callbacks;

    /**
     * Never null after construction, because a null argument is replaced with NO_OP.
     */
    private final PttSocketInboundMarker inboundMarker;

    /**
     * Applied to each wait separately. With the single retry, the worst case before giving up is
     * about twice this value, e.g. 10 s at the 5000 ms default.
     */
    private final int serverChallengeTimeoutMs;

    /**
     * The current channel, or null when detached. The handlers and the auth flow check it and stop
     * early when it is null.
     */
    private PttRealtimeChannel channel;

    /**
     * Set to true only by a server_challenge that passes verification. It is volatile so that
     * isServerVerified and the fast path in awaitServerVerified can read it without taking the
     * lock.
     */
    private volatile boolean serverVerified;

    /**
     * Monitor for the wait/notifyAll handoff between handleServerChallenge and
     * waitForVerification.
     */
    private final Object serverVerifiedLock = new Object();

    public PttRealtimeSessionController(
            PttSessionTokenStore tokenStore,
            PttDeviceAuthMaterial deviceAuth,
            ServerTrustPolicy serverTrustPolicy,
            PttMainThreadRunner mainThreadRunner,
            PttRealtimeSessionLogger logger,
            PttRealtimeSessionCallbacks callbacks,
            PttSocketInboundMarker inboundMarker,
            int serverChallengeTimeoutMs) {
        // inboundMarker is the only constructor dependency allowed to be null.
        if (tokenStore == null || deviceAuth == null || serverTrustPolicy == null) {
            throw new IllegalArgumentException("null dependency");
        }
        if (mainThreadRunner == null || logger == null || callbacks == null) {
            throw new IllegalArgumentException("null dependency");
        }
        this.tokenStore = tokenStore;
        this.deviceAuth = deviceAuth;
        this.serverTrustPolicy = serverTrustPolicy;
        this.mainThreadRunner = mainThreadRunner;
        this.logger = logger;
        this.callbacks = callbacks;
        this.inboundMarker =
                inboundMarker != null ? inboundMarker : PttSocketInboundMarker.NO_OP;
        // A zero or negative timeout falls back to the default; for example, 0 becomes 5000 ms.
        this.serverChallengeTimeoutMs =
                serverChallengeTimeoutMs > 0 ? serverChallengeTimeoutMs : DEFAULT_SERVER_CHALLENGE_TIMEOUT_MS;
    }

    public boolean isServerVerified() {
        return serverVerified;
    }

    public void onEngineDisconnect() {
        serverVerified = false;
    }

    /**
     * Same effect as onEngineDisconnect. A new socket must pass its own server_challenge before
     * authentication is emitted on it.
     */
    public void resetVerificationForNewSocket() {
        serverVerified = false;
    }

    public void attach(PttRealtimeChannel ch) {
        if (ch == null) {
            throw new IllegalArgumentException("realtimeChannel");
        }
        // Detaching first removes this controller's listeners from any previous channel and clears
        // stale verification before new listeners are registered.
        detach();
        this.channel = ch;
        ch.on(
                "server_challenge",
                new PttSocketListener() {
                    @Override
                    public void call(Object... args) {
                        // Activity is marked before handling, so even a challenge that is later
                        // rejected counts as inbound.
                        inboundMarker.markInboundActivity();
                        handleServerChallenge(args);
                    }
                });
        ch.on(
                "session_token",
                new PttSocketListener() {
                    @Override
                    public void call(Object... args) {
                        inboundMarker.markInboundActivity();
                        handleSessionToken(args);
                    }
                });
    }

    public void detach() {
        PttRealtimeChannel ch = channel;
        if (ch != null) {
            ch.off("server_challenge");
            ch.off("session_token");
            channel = null;
        }
        // Cleared even when no channel was attached.
        serverVerified = false;
    }

    /**
     * Call from engine {@code "connect"} after {@link #attach(PttRealtimeChannel)}. Starts resume
     * or full auth flow (waiting for {@link #serverVerified} on a background thread, then emitting
     * {@code authentication} through the {@link PttMainThreadRunner}).
     */
    public void onEngineConnect() {
        PttRealtimeChannel ch = channel;
        if (ch == null) {
            logger.warn("PttRealtimeSessionController.onEngineConnect: not attached");
            return;
        }
        String existingToken = tokenStore.readResumeToken();
        long tokenExpiresAt = tokenStore.readResumeExpiryMillis();
        // A resume is tried only when a token exists and its stored expiry is still in the future.
        // For example, an expiry of 0 forces the full flow.
        if (existingToken != null && System.currentTimeMillis() < tokenExpiresAt) {
            logger.info("SESSION_RESUME attempt token=<present>");
            // The token is cleared before the emit, so it is used at most once. After a rejected
            // resume, nothing is left to resume with until a new session_token arrives.
            tokenStore.clearResumeToken();
            ch.emitWithAck(
                    "resume_session",
                    new PttEmitAck() {
                        @Override
                        public void call(Object... args) {
                            // When the resume is accepted, no client_proof or authentication is
                            // sent and none of the callbacks is invoked.
                            if (PttSocketPayloads.parseResumeSessionAck(args)) {
                                logger.info("SESSION_RESUME accepted — server will emit authenticated");
                            } else {
                                logger.warn("SESSION_RESUME rejected — falling through to full auth");
                                // A rejection starts the full flow from inside the ack callback.
                                startFullAuthFlow();
                            }
                        }
                    },
                    existingToken);
        } else {
            startFullAuthFlow();
        }
    }

    private void handleServerChallenge(Object[] args) {
        // Copying the field into a local keeps every check and call in this method on the same
        // channel, even if the field changes meanwhile.
        PttRealtimeChannel ch = channel;
        if (ch == null) {
            return;
        }
        try {
            // A null or missing first argument counts as a failed challenge, and the socket is
            // dropped rather than left waiting.
            if (args == null || args.length < 1 || args[0] == null) {
                logger.warn("server_challenge: disconnect (null/empty args)");
                ch.disconnect();
                return;
            }
            ServerChallengePayload payload = PttSocketEngine.parseServerChallenge(args);
            if (payload == null) {
                logger.warn("server_challenge: disconnect (missing cert or sig)");
                ch.disconnect();
                return;
            }
            // The payload is checked against this channel's socket id and the trust policy, and
            // any false result disconnects.
            boolean ok =
                    PttSocketEngine.verifyServerChallenge(payload, ch.id(), serverTrustPolicy);
            if (!ok) {
                logger.warn("server_challenge: disconnect (cert verify or signature invalid)");
                ch.disconnect();
                return;
            }
            // Setting the flag and calling notifyAll under the lock wakes any waitForVerification
            // thread blocked on serverVerifiedLock.
            synchronized (serverVerifiedLock) {
                serverVerified = true;
                serverVerifiedLock.notifyAll();
            }
            logger.info("server_challenge verified keyId=" + (payload.keyId != null ? payload.keyId : ""));
        } catch (Exception e) {
            logger.warn("server_challenge: disconnect (parse) " + e.getMessage());
            ch.disconnect();
        }
    }

    private void handleSessionToken(Object[] args) {
        // Anything other than a JSONObject first argument is ignored silently, with no disconnect,
        // unlike server_challenge.
        if (args == null || args.length == 0 || !(args[0] instanceof org.json.JSONObject)) {
            return;
        }
        PttSocketPayloads.SessionTokenPayload st =
                PttSocketPayloads.parseSessionToken((org.json.JSONObject) args[0]);
        if (st == null) {
            return;
        }
        // The token is stored with its expiry in seconds. onEngineConnect later compares
        // readResumeExpiryMillis with the current time.
        tokenStore.saveSessionToken(st.token, st.expiresInSeconds);
        logger.info("SESSION_TOKEN stored token=<present> expiresIn=" + st.expiresInSeconds + "s");
    }

    /**
     * Emits {@code client_proof} right away, then waits for verification on a background thread
     * and emits {@code authentication} through the {@link PttMainThreadRunner}.
     */
    public void startFullAuthFlow() {
        // client_proof is sent synchronously on the calling thread before the waiter starts, so
        // the server's reply can arrive while that thread is still starting.
        emitClientProof();
        // Each call starts its own waiter thread, so each call leads to its own authentication
        // attempt.
        new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The blocking wait runs off the main thread, and its result is
                                // captured as a final value for the main-thread runnable.
                                final boolean ok = awaitServerVerified();
                                mainThreadRunner.runOnMain(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The channel is read again on the main thread. If
                                                // it was detached meanwhile, only onAuthFlowFinished
                                                // is called and nothing is emitted.
                                                PttRealtimeChannel c = channel;
                                                if (c == null) {
                                                    callbacks.onAuthFlowFinished();
                                                    return;
                                                }
                                                if (ok) {
                                                    try {
                                                        String dni = deviceAuth.getDni();
                                                        String dsa =
                                                                deviceAuth
                                                                        .getDsaPublicKeyBase64NoWrap();
                                                        String kem = deviceAuth.getKemPublicKeyBase64NoWrap();
                                                        // The signature covers the dni and the socket id
                                                        // current at emit time.
                                                        String sigB64 =
                                                                deviceAuth.signAuthenticationChallenge(
                                                                        dni, c.id());
                                                        org.json.JSONObject authPayload =
                                                                PttSocketEngine.buildPqAuthenticationPayload(
                                                                        dni, dsa, kem, sigB64);
                                                        c.emit("authentication", authPayload);
                                                        logger.info("authentication emit ok dni=" + dni);
                                                        callbacks.onAuthenticationEmitSuccess();
                                                    } catch (Exception e) {
                                                        logger.error("authentication emit failed", e);
                                                        // A failure in key retrieval, signing or payload
                                                        // building disconnects and reports failure instead
                                                        // of sending anything.
                                                        c.disconnect();
                                                        callbacks.onAuthenticationEmitFailed();
                                                    }
                                                } else {
                                                    logger.warn(
                                                            "SVRAUTH timeout waiting for server_challenge; disconnect");
                                                    // Reached only after both waits have timed out.
                                                    c.disconnect();
                                                    callbacks.onAuthenticationEmitFailed();
                                                }
                                                // Reached after success, emit failure and timeout
                                                // alike. The detached path returns earlier with its
                                                // own call, so each run ends with exactly one
                                                // onAuthFlowFinished.
                                                callbacks.onAuthFlowFinished();
                                            }
                                        });
                            }
                        },
                        "srvauth-await")
                .start();
    }

    private void emitClientProof() {
        PttRealtimeChannel ch = channel;
        // Without a channel nothing is signed or sent. The waiter started afterwards still runs
        // its timeouts.
        if (ch == null) {
            logger.warn("emitClientProof: channel null");
            return;
        }
        try {
            String sig = deviceAuth.signClientProofForSocketId(ch.id());
            org.json.JSONObject proof =
                    PttSocketEngine.buildClientProofPayload(
                            sig, deviceAuth.getDeviceCertPem(), deviceAuth.getDeviceCertChainPem());
            ch.emit("client_proof", proof);
            logger.debug("client_proof emitted");
        } catch (Exception e) {
            // A failure is only logged. The verification timeout then covers a proof that never
            // went out.
            logger.error("client_proof emit failed: " + e.getMessage(), e);
        }
    }

    private boolean awaitServerVerified() {
        // Skips the lock when the challenge was already verified before the wait began.
        if (serverVerified) {
            return true;
        }
        if (waitForVerification(serverChallengeTimeoutMs)) {
            return true;
        }
        // There is one retry only: client_proof is sent again and a second full timeout is waited,
        // with no third attempt.
        logger.warn("SVRAUTH first timeout — retrying client_proof");
        emitClientProof();
        return waitForVerification(serverChallengeTimeoutMs);
    }

    private boolean waitForVerification(long timeoutMs) {
        synchronized (serverVerifiedLock) {
            // A fixed deadline means each loop pass waits only for the time left, which covers
            // spurious wakeups. For example, a wakeup at 2000 ms of 5000 leaves a 3000 ms wait.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!serverVerified) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    serverVerifiedLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, so the result is whatever the
                    // flag holds at that moment.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Read under the lock, so a verification that lands just at the deadline is still
            // reported as true.
            return serverVerified;
        }
    }
}
