/*
 * Builds a trust manager and a TLS SSLContext from one key store that holds the platform default
 * roots plus the active system's CA. The pair is built lazily on the first getter call after
 * start-up or after a reset, and the getters return the cached pair until the next reset. All
 * state is static and every method that touches it is synchronized on the class, so a build never
 * overlaps a reset. To switch systems, call setActiveSystemCaPem and reset in either order before
 * the next getter; objects already handed out keep their old roots. ServerTrustManager reads
 * activeSystemCaPem too but caches its own roots.
 */
package net.jalrimex.ptt.core.android.network;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalrimex.ptt.core.android.config.ServerListManager;
import net.jalrimex.ptt.core.android.provisioning.SystemCaImporter;

/**
 * The one SSLContext and X509TrustManager shared by OkHttp and the socket. They trust the
 * platform's root CAs plus the active system's CA certificate.
 */
public final class PlatformTrustManager {

    private static final String TAG = "PlatformTrustManager";

    /**
     * Null means the pair is not built yet; ensureBuilt checks only this field.
     */
    private static SSLContext sslContext;
    private static X509TrustManager trustManager;
    /**
     * The picked system's CA ("" when it has none); null until a system is picked in this process.
     */
    private static String activeSystemCaPem;

    private PlatformTrustManager() {}

    public static synchronized SSLContext getSSLContext(Context context) {
        ensureBuilt(context);
        return sslContext;
    }

    public static synchronized X509TrustManager getTrustManager(Context context) {
        ensureBuilt(context);
        return trustManager;
    }

    /** Drops the cached pair; the next getter rebuilds it with the active system's CA. */
    public static synchronized void reset() {
        sslContext = null;
        trustManager = null;
    }

    /**
     * Takes effect at the next build, i.e. after {@link #reset()}. Null goes back to the CA of the
     * persisted active selection.
     */
    public static synchronized void setActiveSystemCaPem(String pem) {
        activeSystemCaPem = pem;
    }

    /**
     * The CA PEM of the picked system. Before any pick (at start-up) it is the CA of the active
     * selection that ServerListManager persisted; only the system matters, so no server URL is
     * given to it.
     */
    static synchronized String activeSystemCaPem(Context context) {
        // A pick made in this process wins, even "" for a system with no CA; only null falls back
        // to the persisted selection.
        if (activeSystemCaPem != null) {
            return activeSystemCaPem;
        }
        try {
            String pem = new ServerListManager(context, "").getActiveSelection().system.getCaCertPem();
            // Never returns null: a system with no CA, or any failure while reading the selection,
            // gives "".
            return pem != null ? pem : "";
        } catch (Exception e) {
            Log.w(TAG, "active system CA unavailable", e);
            return "";
        }
    }

    private static void ensureBuilt(Context context) {
        if (sslContext != null) {
            return;
        }
        try {
            KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) turns the store into an empty one that is ready for entries.
            anchors.load(null, null);
            int i = 0;
            // The default trust manager's accepted issuers are copied in as platform-0, platform-1
            // and so on. A TrustManagerFactory takes a single store, so the platform roots and the
            // system CA must sit in the same one.
            for (X509Certificate root : x509TrustManager(null).getAcceptedIssuers()) {
                anchors.setCertificateEntry("platform-" + i++, root);
            }
            String pem = activeSystemCaPem(context).trim();
            if (!pem.isEmpty()) {
                // A system CA that does not parse is left out; the platform roots still apply.
                try {
                    anchors.setCertificateEntry("system-ca", SystemCaImporter.parsePem(pem));
                } catch (Exception e) {
                    Log.w(TAG, "active system CA does not parse", e);
                }
            }
            X509TrustManager tm = x509TrustManager(anchors);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{tm}, null);
            // Both fields are set only after every step has succeeded, with sslContext last
            // because it marks the pair as built. A failure leaves both null, so the next getter
            // tries again.
            trustManager = tm;
            sslContext = ctx;
        } catch (Exception e) {
            throw new IllegalStateException("trust store init failed", e);
        }
    }

    /** A null key store gives the platform's default roots. */
    private static X509TrustManager x509TrustManager(KeyStore anchors) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(anchors);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
