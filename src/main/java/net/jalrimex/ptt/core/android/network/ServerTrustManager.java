/*
 * Keeps a lazily loaded list of trusted roots: the PEM roots from assets plus the active system's
 * CA when it parses. That list goes to ServerChallengeVerifier for each check. reset drops the
 * list, so the next check reloads it and picks up a CA that was set through PlatformTrustManager.
 */
package net.jalrimex.ptt.core.android.network;

import android.content.Context;
import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.List;

import net.jalrimex.ptt.core.android.crypto.BundledPemTrustStore;
import net.jalrimex.ptt.core.android.provisioning.SystemCaImporter;
import net.jalrimex.ptt.core.pki.ServerChallengeVerifier;

/**
 * Checks the server_challenge against the roots bundled in assets/certs plus the active system's
 * CA (see {@link PlatformTrustManager}). The check itself is {@link ServerChallengeVerifier}.
 */
public final class ServerTrustManager {

    private static final String TAG = "ServerTrustManager";

    /** Null until loaded. */
    private static List<X509Certificate> roots;

    private ServerTrustManager() {}

    public static synchronized void init(Context context) {
        if (roots != null) {
            return;
        }
        List<X509Certificate> loaded = BundledPemTrustStore.loadRootsFromAssets(context);
        // This runs with this class's lock held, so PlatformTrustManager's lock is taken inside
        // it.
        String pem = PlatformTrustManager.activeSystemCaPem(context).trim();
        if (!pem.isEmpty()) {
            try {
                loaded.add(SystemCaImporter.parsePem(pem));
            } catch (Exception e) {
                Log.w(TAG, "active system CA does not parse", e);
            }
        }
        roots = loaded;
    }

    public static synchronized void reset() {
        roots = null;
    }

    /**
     * Arguments in the order PttSocketEngine passes them: the leaf PEM, the optional chain PEM, the
     * Base64 signature and the signed message (the socket id). Any failure is false.
     */
    public static boolean verifyWithCert(Context context, String certPem, String certChainPem, String sigB64,
                                         String message) {
        List<X509Certificate> trusted;
        // This is the same monitor the static synchronized methods use. Only the list is read
        // under it; the verification runs outside the lock on the captured list, which a reset
        // leaves untouched because reset only replaces the field.
        synchronized (ServerTrustManager.class) {
            init(context);
            trusted = roots;
        }
        return ServerChallengeVerifier.verify(trusted, certPem, certChainPem, sigB64, message);
    }
}
