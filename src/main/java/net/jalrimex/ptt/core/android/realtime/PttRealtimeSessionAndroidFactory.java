/*
 * Builds a PttRealtimeSession by turning Android facilities into the session's abstractions.
 * SharedPreferences back the resume-token store, the identity source and DeviceCertificateManager
 * back the auth material, ServerTrustManager checks server challenges, and the main Looper
 * delivers callbacks. Each adapter is an anonymous class that captures the final arguments, so
 * preferences and identity keys are read at call time and not copied when the session is built.
 * Optional arguments fall back to defaults before the controller is built.
 */
package net.jalrimex.ptt.core.android.realtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.crypto.PttPQCrypto;
import net.jalrimex.ptt.core.android.network.ServerTrustManager;
import net.jalrimex.ptt.core.android.provisioning.DeviceCertificateManager;
import net.jalrimex.ptt.core.protocol.PttSocketEngine;
import net.jalrimex.ptt.core.protocol.ServerTrustPolicy;
import net.jalrimex.ptt.core.session.PttDeviceAuthMaterial;
import net.jalrimex.ptt.core.session.PttMainThreadRunner;
import net.jalrimex.ptt.core.session.PttRealtimeSessionCallbacks;
import net.jalrimex.ptt.core.session.PttRealtimeSessionLogger;
import net.jalrimex.ptt.core.session.PttSessionTokenStore;
import net.jalrimex.ptt.core.session.PttSocketInboundMarker;

/**
 * Factory for wiring {@link PttRealtimeSession} to Android shared preferences,
 * identity stores, trust checks, and main-thread callback delivery.
 */
public final class PttRealtimeSessionAndroidFactory {

    private PttRealtimeSessionAndroidFactory() {
    }

    public static PttRealtimeSession create(
            final Context context,
            final SharedPreferences prefs,
            final PttAndroidIdentitySource identitySource,
            final PttRealtimeSessionCallbacks callbacks,
            PttSocketInboundMarker inboundMarker,
            int reconnectAttemptMax,
            String logTag,
            PttRealtimeSessionLogger sessionLogger
    ) {
        // Only these four are mandatory. inboundMarker, logTag and sessionLogger may be null and
        // get defaults below; reconnectAttemptMax is passed on unchecked.
        if (context == null || prefs == null || identitySource == null || callbacks == null) {
            throw new IllegalArgumentException("null required arg");
        }
        // A null tag falls back to "PttRealtimeSession", so every default log line below has a
        // non-null tag.
        final String effectiveLogTag = logTag != null ? logTag : "PttRealtimeSession";
        // A caller-supplied logger takes precedence; otherwise the session logs to Logcat through
        // android.util.Log under the effective tag.
        final PttRealtimeSessionLogger androidLogger = sessionLogger != null
                ? sessionLogger
                : new PttRealtimeSessionLogger() {
                    @Override
                    public void debug(String message) {
                        // Debug lines get the "SVRAUTH" prefix, so they can be filtered in Logcat
                        // apart from info and warn output.
                        Log.d(effectiveLogTag, "SVRAUTH " + message);
                    }

                    @Override
                    public void info(String message) {
                        Log.i(effectiveLogTag, message);
                    }

                    @Override
                    public void warn(String message) {
                        Log.w(effectiveLogTag, message);
                    }

                    @Override
                    public void error(String message, Throwable throwable) {
                        // The throwable is optional; without one, the message is logged on its
                        // own.
                        if (throwable != null) {
                            Log.e(effectiveLogTag, message, throwable);
                        } else {
                            Log.e(effectiveLogTag, message);
                        }
                    }
                };
        // The token and its expiry live under the two keys "session_token" and
        // "session_token_expiry", which are always written and removed together.
        final PttSessionTokenStore tokenStore = new PttSessionTokenStore() {
            @Override
            public String readResumeToken() {
                return prefs.getString("session_token", null);
            }

            @Override
            public long readResumeExpiryMillis() {
                // When no expiry is stored this returns 0, a time already in the past.
                return prefs.getLong("session_token_expiry", 0L);
            }

            @Override
            public void clearResumeToken() {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a read right after a clear already sees the token as gone.
                prefs.edit()
                        .remove("session_token")
                        .remove("session_token_expiry")
                        .apply();
            }

            @Override
            public void saveSessionToken(String token, int expiresInSeconds) {
                // The int seconds value is widened by multiplying with 1000L, so large values
                // don't overflow int; for example 3600 seconds stored at wall time T gives an
                // expiry of T + 3,600,000 ms.
                long expiryAt = System.currentTimeMillis() + expiresInSeconds * 1000L;
                prefs.edit()
                        .putString("session_token", token)
                        .putLong("session_token_expiry", expiryAt)
                        .apply();
            }
        };
        final PttDeviceAuthMaterial authMaterial = new PttDeviceAuthMaterial() {
            @Override
            public String getDni() {
                String resolvedDni = identitySource.getMyDni();
                // A null identity is turned into an empty string, so the session never receives a
                // null DNI.
                return resolvedDni != null ? resolvedDni : "";
            }

            @Override
            public String getDsaPublicKeyBase64NoWrap() throws Exception {
                return PttAndroidBase64.encodeNoWrap(identitySource.getMyDsaPublicKeyRawBytes());
            }

            @Override
            public String getKemPublicKeyBase64NoWrap() throws Exception {
                return PttAndroidBase64.encodeNoWrap(identitySource.getMyKemPublicKeyRawBytes());
            }

            @Override
            public String signClientProofForSocketId(String socketId) throws Exception {
                // The socket-id proof signs the SHA-256 digest of the id's UTF-8 bytes rather than
                // the raw id.
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(socketId.getBytes(StandardCharsets.UTF_8));
                return PttAndroidBase64.encodeNoWrap(PttPQCrypto.mlDsaSign(identitySource.getMyDsaPrivKey(), hash));
            }

            @Override
            public String signAuthenticationChallenge(String dni, String socketId) throws Exception {
                // The challenge message is built by PttSocketEngine, so client and engine share
                // one byte layout for DNI plus socket id.
                byte[] message = PttSocketEngine.sha256Utf8AuthenticationChallenge(dni, socketId);
                return PttAndroidBase64.encodeNoWrap(PttPQCrypto.mlDsaSign(identitySource.getMyDsaPrivKey(), message));
            }

            @Override
            public String signTalkspurtUuid(String talkspurtUuid) throws Exception {
                // Unlike the socket-id proof, the talkspurt UUID is signed over its raw UTF-8
                // bytes with no hashing first.
                return PttAndroidBase64.encodeNoWrap(
                        PttPQCrypto.mlDsaSign(identitySource.getMyDsaPrivKey(), talkspurtUuid.getBytes(StandardCharsets.UTF_8))
                );
            }

            @Override
            public String getDeviceCertPem() {
                // The certificate and its chain are read from the context each time they are
                // requested, not cached here.
                return DeviceCertificateManager.getDeviceCertPem(context);
            }

            @Override
            public String getDeviceCertChainPem() {
                return DeviceCertificateManager.getDeviceCertChainPem(context);
            }
        };
        final ServerTrustPolicy trustPolicy = new ServerTrustPolicy() {
            @Override
            public boolean verifyServerChallenge(String certPem, String certChainPem, String sigB64, String message) {
                // Server verification is passed in full to ServerTrustManager, together with the
                // Context.
                return ServerTrustManager.verifyWithCert(context, certPem, certChainPem, sigB64, message);
            }
        };
        final PttMainThreadRunner mainThreadRunner = new PttMainThreadRunner() {
            @Override
            public void runOnMain(Runnable action) {
                // Posting means the action always runs later on the main thread, even when called
                // from the main thread itself. A new Handler is made on each call, bound to the
                // main Looper.
                new Handler(Looper.getMainLooper()).post(action);
            }
        };
        // A null marker is replaced with NO_OP, so the controller can mark inbound activity
        // without null checks.
        PttSocketInboundMarker markerNonNull = inboundMarker != null
                ? inboundMarker
                : PttSocketInboundMarker.NO_OP;
        return new PttRealtimeSession(
                tokenStore,
                authMaterial,
                trustPolicy,
                mainThreadRunner,
                androidLogger,
                callbacks,
                markerNonNull,
                reconnectAttemptMax
        );
    }
}
