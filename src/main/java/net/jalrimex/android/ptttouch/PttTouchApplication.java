/*
 * Holds the process-wide state of the PTT client and builds its network connections. At startup it
 * installs the Conscrypt and BouncyCastle JCE providers, loads the active system and server,
 * starts trust-store warmup on a background thread, seeds a default profile once and applies the
 * stored theme. initHttp loads the device's RSA and post-quantum keys, waits for the trust stores
 * through a replaceable latch, and builds one OkHttpClient that is reused until it is reset.
 * initSocket opens a websocket-only Socket.IO client over that same client, so initHttp must run
 * first. Switching system or server clears session fields, drops both clients and can rebuild the
 * trust stores; most other members are accessors for radio, talkgroup, encryption and battery
 * state that other components share through PttSocketServiceApplication.
 */
package net.jalrimex.android.ptttouch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.PttAndroidDevicePQKeys;
import net.jalrimex.ptt.core.android.PttAndroidDeviceRsaKeys;
import net.jalrimex.ptt.core.android.config.ServerListManager;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.network.PlatformTrustManager;
import net.jalrimex.ptt.core.android.network.ServerTrustManager;
import net.jalrimex.ptt.core.android.provisioning.PasAttestation;
import net.jalrimex.ptt.core.android.provisioning.SystemCaImporter;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.realtime.PttSocketServiceApplication;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.android.storage.ProfileManager;
import net.jalrimex.ptt.core.android.udp.UdpVoiceSocket;
import net.jalrimex.ptt.core.config.ServerEntry;
import net.jalrimex.ptt.core.device.PttSoftwarePQDeviceKeys;
import net.jalrimex.ptt.core.identity.DeviceUuidCalculator;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.protocol.PttRadioStatus;
import net.jalrimex.ptt.core.protocol.VoiceV2Routing;
import net.jalrimex.ptt.core.session.PttSocketStalenessChecker;
import net.jalrimex.ptt.core.util.DataEncoder;
import net.jalrimex.ptt.core.util.IoCloser;

import okhttp3.OkHttpClient;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.conscrypt.Conscrypt;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields marked volatile may be read by other threads without locking. The remaining fields are
 * plain and are guarded only where a method is declared synchronized.
 */
public class PttTouchApplication extends MultiDexApplication implements PttSocketServiceApplication {
    private static final boolean SYSTEM_DISPLAY_NAME_USE_SUBJECT_OU = false;
    private static final String TAG = "PttTouchApplication";

    /**
     * One thread runs the warmup and rebuild tasks one after another, in the order they were
     * submitted. A rebuild queued while warmup is still running therefore starts only after warmup
     * ends.
     */
    private final ExecutorService trustStoreExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ptt-trust-init");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    });
    /**
     * Guards the swap and the identity check of trustStoresReadyLatch, so a waiter can tell
     * whether the latch it waited on is still the current one.
     */
    private final Object trustLatchLock = new Object();
    /**
     * Holds one latch per trust-store generation, each counted down once. resetNetworkClients puts
     * in a new latch when it rebuilds the stores.
     */
    private volatile CountDownLatch trustStoresReadyLatch = new CountDownLatch(1);

    @Override
    public void onCreate() {
        super.onCreate();

        // Install Conscrypt as JCE Provider at the highest priority (position 1)
        try {
            // Position 1 makes Conscrypt the first provider asked for every algorithm it supports.
            // If install fails, the error is logged and startup goes on with the platform
            // providers.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            Log.d(TAG, "Conscrypt JCE provider installed at position 1");
        } catch (Exception e) {
            Log.e(TAG, "Failed to install Conscrypt provider", e);
        }

        // Install BouncyCastle provider at position 2
        try {
            // At position 2, BouncyCastle supplies algorithms that Conscrypt lacks.
            // insertProviderAt returns -1 and changes nothing if a provider with that name is
            // already installed.
            Security.insertProviderAt(new BouncyCastleProvider(), 2);
            Log.d(TAG, "BouncyCastle JCE provider installed at position 2");
        } catch (Exception e) {
            Log.e(TAG, "Failed to install BouncyCastle provider", e);
        }

        // Initialize server/system selection before trust store setup
        initializeServerSelection();
        // Warmup runs asynchronously, so onCreate returns without waiting for it. Code that needs
        // TLS blocks later in awaitTrustStoresReady instead.
        scheduleTrustStoreWarmup(trustStoresReadyLatch);
        // Runs before the theme is applied, so on first launch the seeded profile exists when
        // getActiveTheme is read.
        ensureDefaultProfile();
        // Apply saved appearance theme.
        ProfileManager.applyStoredThemeToApp(getProfileManager().getActiveTheme());
    }

    /**
     * Blocks until the current trust store generation is ready. If the latch is replaced while
     * waiting (trust store rebuild), waits for the new one as well.
     */
    public void awaitTrustStoresReady() {
        // Each pass takes a snapshot of the current latch and waits on it, then checks that the
        // latch was not replaced in the meantime. For example, if warmup latch A is released just
        // after a rebuild has installed latch B, the loop goes around and waits on B. On
        // interrupt, the method restores the interrupt flag and returns early with no readiness
        // guarantee.
        while (true) {
            CountDownLatch latch;
            synchronized (trustLatchLock) {
                latch = trustStoresReadyLatch;
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (trustLatchLock) {
                if (latch == trustStoresReadyLatch) {
                    return;
                }
            }
        }
    }

    /**
     * Fetches the SSL context only to build it ahead of time; the returned value is discarded. Any
     * failure is logged and never rethrown.
     */
    private void scheduleTrustStoreWarmup(final CountDownLatch completionLatch) {
        trustStoreExecutor.execute(new Runnable() {
            public void run() {
                try {
                    Context appContext = getApplicationContext();

                    // Initialize platform trust manager
                    PlatformTrustManager.getSSLContext(appContext);

                    // Initialize server trust manager
                    ServerTrustManager.init(appContext);

                    Log.i("PttTouchApplication", "Trust store warmup finished");
                } catch (Throwable t) {
                    Log.e("PttTouchApplication", "Trust store warmup failed", t);
                } finally {
                    // Counting down in finally releases waiters even when warmup threw. A return
                    // from awaitTrustStoresReady therefore means the attempt finished, not that it
                    // succeeded.
                    completionLatch.countDown();
                }
            }
        });
    }

    /**
     * Initialize ServerListManager and load active system/server
     */
    private void initializeServerSelection() {
        // The built-in server URL from resources is handed to ServerListManager together with this
        // context.
        String builtInServer = getString(R.string.ptt_server);
        serverListManager = new ServerListManager(this, builtInServer);

        // Get active system/server and store in app state
        ServerListManager.ActiveSelection active = serverListManager.getActiveSelection();
        // Reads active.server and active.system with no null checks, so getActiveSelection must
        // return both here. This call also overwrites pttServer and activeSystemId.
        pttServer = active.server.getBaseUrl();
        activeSystemId = active.system.getSystemId();

    }

    @Override
    public void setSocketServiceRef(PttRealtimeForegroundService ref) {
        // The reference is volatile, so the realtime service can register or clear itself from any
        // thread.
        mSocketServiceRef = ref;
    }

    @Override
    public PttRealtimeForegroundService getSocketService() {
        return mSocketServiceRef;
    }

    @Override
    public void nudgeReconnect() {
        // Copying into a local keeps a concurrent clear between the null check and the call from
        // causing a NullPointerException.
        PttRealtimeForegroundService ref = mSocketServiceRef;
        if (ref != null) {
            ref.nudgeReconnect();
        }
    }

    /**
     * Queues a PTT start to be picked up once by {@link #consumePendingPttStartTx()}.
     */
    public void setPendingPttStartTx(boolean pending) {
        // A one-shot flag: true stays set until consumePendingPttStartTx reads it.
        mPendingPttStartTx = pending;
    }

    /**
     * Returns whether a PTT start was queued; clears the flag.
     *
     * @return {@code true} if PTT should start.
     */
    public boolean consumePendingPttStartTx() {
        // Reads the flag and then clears it as two separate steps. A queued start is reported once
        // to the next reader, and later calls return false until it is set again.
        boolean pending = mPendingPttStartTx;
        mPendingPttStartTx = false;
        return pending;
    }

    @Override
    public String getActiveDmThreadDni() {
        // Maps a null field to "", so callers can compare the result without null checks.
        return activeDmThreadDni != null ? activeDmThreadDni : "";
    }

    /** Peer DNI of the direct message thread currently shown; {@code ""} when none. */
    public void setActiveDmThreadDni(String peerDni) {
        // Stores the peer DNI unchanged. Unlike setTargetPeerDni, it does no digit stripping and
        // no validation.
        activeDmThreadDni = peerDni != null ? peerDni : "";
    }

    /**
     * Ensure this device has PTT identity (RSA + PQ keys + DNI) in memory.
     */
    public synchronized void ensureDeviceKeysInitialized() {
        // The fast path needs a 16-character UUID, an RSA public key and both PQ public key byte
        // arrays. If any one is missing, both the RSA and the PQ loading run again. The method is
        // synchronized, so concurrent callers cannot run the loading twice at once.
        if (getDeviceUUID() != null && getDeviceUUID().length() == 16 && getMyPublicKey() != null
                && getMyDsaPublicKeyRawBytes() != null && getMyKemPublicKeyRawBytes() != null) {
            return;
        }
        File dir = getApplicationContext().getFilesDir();
        try {
            KeyPair rsaKeys;
            try {
                // Tries the AndroidKeyStore pair first. Any exception switches to a software key
                // pair kept under the app's files directory.
                rsaKeys = PttAndroidDeviceRsaKeys.ensureKeystorePttKeyPair(getApplicationContext());
            } catch (Exception e) {
                Log.w(TAG, "AndroidKeyStore PTT key unavailable; falling back to software-backed key", e);
                rsaKeys = PttAndroidDeviceRsaKeys.ensureSoftwarePttKeyPair(dir);
            }
            // The UUID comes from the RSA public key. setMyPublicKey, just below, also derives
            // myDni from that same key.
            setDeviceUUID(DeviceUuidCalculator.deriveFromPublicKey(rsaKeys.getPublic()));
            setMyPrivateKey(rsaKeys.getPrivate());
            setMyPublicKey(rsaKeys.getPublic());
        } catch (Exception e) {
            Log.e(TAG, "ensureDeviceKeysInitialized RSA failed", e);
        }
        // The PQ keys load in their own try, so an RSA failure does not stop them from loading.
        try {
            PttSoftwarePQDeviceKeys.PQKeyPair pq = PttAndroidDevicePQKeys.ensurePQKeyPair(dir);
            setMyDsaPrivKey(pq.dsaPrivKey);
            // Runs after setMyPublicKey, so when derivation from the DSA bytes succeeds, its DNI
            // replaces the RSA-derived one. The final myDni comes from the DSA key.
            setMyDsaPublicKeyRawBytes(pq.dsaPublicKeyRawBytes);
            setMyKemPrivKey(pq.kemPrivKey);
            setMyKemPublicKeyRawBytes(pq.kemPublicKeyRawBytes);
        } catch (Exception e) {
            Log.e(TAG, "ensureDeviceKeysInitialized PQ failed", e);
        }
    }

    @Override
    public OkHttpClient initHttp(String baseURL) {
        // Keys are loaded first, so the attestation thread below reads the stored key pair and
        // UUID.
        ensureDeviceKeysInitialized();
        // Blocks the calling thread until the current trust-store warmup or rebuild has finished.
        awaitTrustStoresReady();

        // Install Google Play Services security provider (if available)
        try {
            // Only the two Play Services exceptions are caught. Any other runtime exception
            // propagates to the caller of initHttp.
            ProviderInstaller.installIfNeeded(this);
            Log.d("TLSSecurityProvider", "GooglePlayServices provider installed");
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.d("TLSSecurityProvider", "GooglePlayServices unavailable, Conscrypt already active");
            // Conscrypt is already installed as JCE provider at position 1
        }

        // Use the shared SSL context from PlatformTrustManager.
        mySSLContext = PlatformTrustManager.getSSLContext(this);
        // The SSL context is fetched again on every call, but the client below is built only when
        // none exists yet.
        ServerTrustManager.init(this);

        // The client is created once and reused until resetNetworkClients sets it back to null.
        if (okHttpClient == null) {
            X509TrustManager trustManager = PlatformTrustManager.getTrustManager(this);

            // The hostname verifier hands each check to the platform's default HttpsURLConnection
            // verifier. The trust manager is the one from PlatformTrustManager, which pairs with
            // the shared SSL context.
            okHttpClient = new OkHttpClient.Builder()
                    .hostnameVerifier(myHostnameVerifier)
                    .sslSocketFactory(mySSLContext.getSocketFactory(), trustManager)
                    .build();

            // A final copy lets the anonymous thread use the client it was started for, even if
            // okHttpClient is replaced later.
            final OkHttpClient client = okHttpClient;
            // Attestation runs on its own thread for each newly built client, so initHttp returns
            // without waiting. Failures are only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PasAttestation.runOnce(
                                PttTouchApplication.this,
                                client,
                                getMyPublicKey(),
                                getMyPrivateKey(),
                                getDeviceUUID(),
                                "");
                    } catch (Throwable t) {
                        Log.w("PttTouchApplication", "PAS attestation thread failed", t);
                    }
                }
            }, "pas-attestation").start();
        }
        return okHttpClient;
    }

    @Override
    public Socket initSocket(String baseURL) {
        // Clears the RX status and the no-key flag on every call, even when an existing socket is
        // returned. setRxStatus(false) also clears the RX encryption details.
        setRxStatus(false);
        setRxGroupEncryptedNoKey(false);
        // An existing socket is returned as is, without rebuilding. clearSocket is what forces a
        // new one.
        if (mSocket == null) {
            try {
                // Sets both the global Socket.IO defaults and the per-socket options to the shared
                // OkHttpClient. That client is null unless initHttp has run first.
                IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
                IO.setDefaultOkHttpCallFactory(okHttpClient);

                IO.Options opts = new IO.Options();
                opts.transports = new String[]{"websocket"};
                opts.callFactory = okHttpClient;
                opts.webSocketFactory = okHttpClient;
                // Socket.IO's own reconnection is off, so a dropped connection stays down until
                // code connects it again.
                opts.reconnection = false;
                // A non-empty bootstrap JWT is sent trimmed in an x-api-key header. When there is
                // none, no extra headers are set.
                final String bootJwt = PasAttestation.loadBootstrapJwt(this);
                if (bootJwt != null && !bootJwt.isEmpty()) {
                    Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
                    headers.put("x-api-key", Collections.singletonList(bootJwt.trim()));
                    opts.extraHeaders = headers;
                }
                // With the default "" DNI, or any DNI that is not 16 characters, this throws. The
                // catch below wraps it, so callers see a RuntimeException and mSocket stays null.
                String dni = getMyDni();
                if (dni == null || dni.length() != 16) {
                    throw new IOException("missing DNI (keys not initialised)");
                }
                String dsaPubB64 = null;
                String kemPubB64 = null;
                byte[] dsaRaw = getMyDsaPublicKeyRawBytes();
                byte[] kemRaw = getMyKemPublicKeyRawBytes();
                // Both PQ public keys are required. They are sent as unwrapped Base64, so no line
                // breaks reach the query string.
                if (dsaRaw != null && kemRaw != null) {
                    dsaPubB64 = PttAndroidBase64.encodeNoWrap(dsaRaw);
                    kemPubB64 = PttAndroidBase64.encodeNoWrap(kemRaw);
                } else {
                    throw new IOException("PQ keys not initialised");
                }
                // The base URL must carry no query string of its own, because "?" is always
                // appended. Base64 key text is URL-encoded, so "ab+/=" is sent as "ab%2B%2F%3D".
                // Always send DNI + PQ keys in socket handshake query.
                mSocket = IO.socket(baseURL +
                        "?dni=" + URLEncoder.encode(dni, StandardCharsets.UTF_8.name()) +
                        "&dsaPub=" + URLEncoder.encode(dsaPubB64, StandardCharsets.UTF_8.name()) +
                        "&kemPub=" + URLEncoder.encode(kemPubB64, StandardCharsets.UTF_8.name()) +
                        "&v=pq1" +
                        "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, StandardCharsets.UTF_8.name()) +
                        "&model=" + URLEncoder.encode(Build.MODEL, StandardCharsets.UTF_8.name()) +
                        "&ver=" + URLEncoder.encode(BuildConfig.VERSION_NAME, StandardCharsets.UTF_8.name()), opts);

                // Logs the DNI only after the socket object has been created.
                Log.d("IO_DNI", dni);
            } catch (URISyntaxException | IOException e) {
                // Wraps checked errors in an unchecked exception. Because mSocket is still null,
                // the next call tries to build the socket again.
                throw new RuntimeException(e);
            }
        }
        return mSocket;
    }

    /**
     * Tear down the current socket. {@link #initSocket(String)} will recreate it on next connect.
     */
    public synchronized void clearSocket() {
        // Disconnects, then closes, swallowing any exception from either step. mSocket is then set
        // to null, so initSocket builds a new socket.
        if (mSocket != null) {
            try {
                mSocket.disconnect();
                mSocket.close();
            } catch (Exception ignored) {
            }
            mSocket = null;
        }
    }

    /**
     * Drop OkHttp + Socket and optionally rebuild async trust stores.
     */
    public synchronized void resetNetworkClients(boolean rebuildTrustStore) {
        // The socket goes first, then the HTTP client. With okHttpClient null, the next initHttp
        // builds a new client over the current SSL context.
        clearSocket();
        okHttpClient = null;
        if (rebuildTrustStore) {
            // The new latch is installed before the task is queued. Any awaitTrustStoresReady call
            // from this point on blocks until this rebuild ends, even if an older latch was
            // already released.
            final CountDownLatch latch = new CountDownLatch(1);
            synchronized (trustLatchLock) {
                trustStoresReadyLatch = latch;
            }
            trustStoreExecutor.execute(new Runnable() {
                public void run() {
                    // Both managers are reset before they are rebuilt with the application
                    // context.
                    PlatformTrustManager.reset();
                    ServerTrustManager.reset();
                    try {
                        Context appContext = getApplicationContext();
                        PlatformTrustManager.getSSLContext(appContext);
                        ServerTrustManager.init(appContext);
                        Log.i("PttTouchApplication", "Trust store rebuild after reset finished");
                    } catch (Throwable t) {
                        Log.e("PttTouchApplication", "Trust store rebuild after reset failed", t);
                    } finally {
                        // Released in finally, so waiters go on even when the rebuild failed. The
                        // failure is only logged.
                        latch.countDown();
                    }
                }
            });
        }
    }

    /**
     * Hostname checks defer wholly to the platform default verifier.
     */
    HostnameVerifier myHostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
    };

    TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{}; }
            }
    };

    /**
     * Replaced on every initHttp call with the shared context from PlatformTrustManager.
     */
    SSLContext mySSLContext = null;
    private AudioManager audioManager;
    private OkHttpClient okHttpClient = null;
    /**
     * Set by the realtime service through setSocketServiceRef, and null while no service is
     * registered.
     */
    private volatile PttRealtimeForegroundService mSocketServiceRef;

    private DeviceProfile deviceProfile;

    @Override
    public void setDeviceProfile(DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    /** True when a wired headset exposing a microphone is connected. */
    private volatile boolean mWiredHeadsetWithMicConnected;

    /** Records whether a wired headset with mic is connected. */
    @Override
    public void setWiredHeadsetWithMicConnected(final boolean connected) {
        mWiredHeadsetWithMicConnected = connected;
    }

    /** Returns true when a wired headset with mic is currently connected. */
    @Override
    public boolean isWiredHeadsetWithMicConnected() {
        return mWiredHeadsetWithMicConnected;
    }

    /** Broadcasts a request within this package to stop the current transmission. */
    @Override
    public void stopCurrentTransmit() {
        // setPackage limits delivery to receivers inside this app's own package.
        Intent intent = new Intent("net.jalrimex.android.pttclient.STOP_CURRENT_TRANSMIT");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private int recBufSize, playBufSize;
    DataEncoder dataEncoder = new DataEncoder();

    public DataEncoder getDataEncoder() { return dataEncoder; }
    @Override
    public AudioManager getAudioManager() {
        // Looks up the system service fresh on every call instead of caching it.
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
    public int getPlayBufSize() { return playBufSize; }
    public int getRecBufSize() { return recBufSize; }
    public int getEncodeType() { return encodeType; }

    private int VOXThreshold = 500;   // Default vox threshold

    /** TX voice talkspurt id (16-bit). */
    private int talkspurtCounter = 0;

    /** Pending floor talkspurt id; -1 when none. */
    private volatile int pendingFloorTalkspurt = -1;
    /**
     * Holds the AES-256 key for a pending private transmission. A peek leaves it in place; only
     * clearPendingPrivateTxAes256 removes it.
     */
    private final AtomicReference<SecretKeySpec> pendingPrivateTxAes256Ref = new AtomicReference<>();

    public int getVOXThreshold() {
        return VOXThreshold;
    }
    public void setVOXThreshold(int VOXThreshold) {
        this.VOXThreshold = VOXThreshold;
    }

    /**
     * setTargetTGID and a successful setTargetPeerDni both reset this to 0 when the target
     * changes.
     */
    private int targetTGSize = 0;
    public int getTargetTGSize() {
        return targetTGSize;
    }
    @Override
    public void setTargetTGSize(int v) { targetTGSize = v; }

    private String deviceUUID = "";
    private String myDni = "";
    private String targetPeerDni = "";
    private String pttServer = "";
    /** Id of the selected system. */
    private String activeSystemId = "";
    private float batteryLevel = 0.0f;
    private float lowBatteryLevel = 20.0f;
    private float criticalBatteryLevel = 10.0f;
    private int batteryChargeStatus = 0;
    private int networkStatus = 0;

    /** Wall-clock time of the last inbound socket activity. */
    private volatile long lastSocketInboundWallMs;
    /**
     * Starts at the moment the application object is constructed.
     */
    private long lastInteraction = System.currentTimeMillis();
    /**
     * -999 marks "no talkgroup joined". clearServerDerivedUiState restores this value together
     * with the "0x0" label.
     */
    private int myTGID = -999;
    private String myTGLabel = "0x0";
    private int snapBackTGID = -1;
    /**
     * -1 means no RX destination. clearServerDerivedUiState restores it.
     */
    private int RXDestinationTGID = -1;
    private int targetTGID = 0;
    /**
     * Targets start as type "G". An RX destination type of exactly "B" turns the call chirp off in
     * getPTTCallChirpEnabled.
     */
    private String targetTGType = "G";
    private String RXDestinationTGType = "";
    private String targetTGLabel = "";
    private int sourceTGID = 0;


    private int currentVolume = 0;
    private int launcherMode = 0;
    private int selectedZoneID = 0;
    private int displayTextColor = -1;

    private long lastRXMessage = 0;
    private long lastConnectionNotificationTimestamp = 0;
    private long lastAlertNotificationTimestamp = 0;
    private long lastRXMessageThreshold = 2000L;
    public Boolean displayStatus = true;
    private boolean scanEnabled = false;
    private volatile boolean talkgroupsHardwarePttRouting = false;
    private volatile boolean mPendingPttStartTx = false;
    private volatile String activeDmThreadDni = "";

    /** When true, TX is currently encrypted. */
    private volatile boolean activeVoiceTxEncrypted = false;
    /** False until TX encryption has been evaluated; reset when TX stops. */
    private volatile boolean txVoiceEncryptionEvaluated = false;
    /** Key name shown for encrypted TX; empty when {@link #activeVoiceTxEncrypted} is false. */
    private volatile String txVoiceKeyDisplayAlias = "";
    /** When true, current RX is encrypted. */
    private volatile boolean activeVoiceRxEncrypted = false;
    /** Remote group key id for group-encrypted RX; empty if none. */
    private volatile String rxVoiceRemoteGroupKeyId = "";
    /** True when group RX traffic is unencrypted. */
    private volatile boolean rxVoiceGroupTrafficUnencrypted = false;
    /**
     * setRxStatus does not clear this flag. initSocket and clearServerDerivedUiState do.
     */
    private boolean rxGroupEncryptedNoKey = false;

    @Override
    public Boolean getRxStatus() {
        return rxStatus;
    }
    @Override
    public void setRxStatus(Boolean rxStatus) {
        // Any value other than TRUE, including null, also clears the RX encryption flag, the
        // remote group key id and the unencrypted-traffic flag. Those details therefore last only
        // while RX is active.
        this.rxStatus = rxStatus;
        if (!Boolean.TRUE.equals(rxStatus)) {
            activeVoiceRxEncrypted = false;
            rxVoiceRemoteGroupKeyId = "";
            rxVoiceGroupTrafficUnencrypted = false;
        }
    }

    public boolean isActiveVoiceRxEncrypted() {
        return activeVoiceRxEncrypted;
    }

    @Override
    public void setActiveVoiceRxEncrypted(boolean v) {
        activeVoiceRxEncrypted = v;
    }

    public boolean getRxGroupEncryptedNoKey() {
        return rxGroupEncryptedNoKey;
    }

    @Override
    public void setRxGroupEncryptedNoKey(boolean v) {
        rxGroupEncryptedNoKey = v;
    }

    public String getRxVoiceRemoteGroupKeyId() {
        return rxVoiceRemoteGroupKeyId;
    }

    @Override
    public void setRxVoiceRemoteGroupKeyId(String keyId) {
        // Null is stored as "", so readers never see null.
        rxVoiceRemoteGroupKeyId = keyId != null ? keyId : "";
    }

    public boolean isRxVoiceGroupTrafficUnencrypted() {
        return rxVoiceGroupTrafficUnencrypted;
    }

    @Override
    public void setRxVoiceGroupTrafficUnencrypted(boolean v) {
        rxVoiceGroupTrafficUnencrypted = v;
    }

    public boolean isActiveVoiceTxEncrypted() {
        return activeVoiceTxEncrypted;
    }

    @Override
    public void setActiveVoiceTxEncrypted(boolean v) {
        activeVoiceTxEncrypted = v;
    }

    @Override
    public boolean isTxVoiceEncryptionEvaluated() {
        return txVoiceEncryptionEvaluated;
    }

    @Override
    public void setTxVoiceEncryptionEvaluated(boolean v) {
        txVoiceEncryptionEvaluated = v;
    }

    /** Name of the key used for TX, for UI. */
    public String getTxVoiceKeyDisplayAlias() {
        return txVoiceKeyDisplayAlias;
    }

    @Override
    public void setTxVoiceKeyDisplayAlias(String alias) {
        // Null is stored as "".
        txVoiceKeyDisplayAlias = alias != null ? alias : "";
    }

    @Override
    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryChargeStatus() {
        return batteryChargeStatus;
    }

    public void setBatteryChargeStatus(int batteryChargeStatus) {
        this.batteryChargeStatus = batteryChargeStatus;
    }

    @Override
    public int getNetworkStatus() {
        return networkStatus;
    }

    /** True when the UDP voice path is available. */
    private volatile boolean mUdpPathAvailable = false;

    @Override
    public boolean isUdpPathAvailable() { return mUdpPathAvailable; }

    @Override
    public void setUdpPathAvailable(boolean avail) { mUdpPathAvailable = avail; }

    @Override
    @androidx.annotation.Nullable
    public UdpVoiceSocket getUdpVoiceSocket() { return mUdpVoiceSocket; }

    @Override
    public void setUdpVoiceSocket(@androidx.annotation.Nullable UdpVoiceSocket s) { mUdpVoiceSocket = s; }

    @Override
    public boolean isBatteryOptimizationExempted() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Returns false when the PowerManager service is unavailable.
        return powerManager != null
                && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    @Override
    public void markSocketInboundActivity() {
        // Uses wall-clock time, so a change to the device clock shifts the measured idle time.
        lastSocketInboundWallMs = System.currentTimeMillis();
    }

    @Override
    public long getLastSocketInboundWallMs() {
        return lastSocketInboundWallMs;
    }

    @Override
    public boolean isSocketSessionStaleWhileConnected(long staleAfterMs) {
        // "Connected" here means networkStatus equals 1. The checker gets the last inbound time,
        // the current wall-clock time and the threshold.
        return PttSocketStalenessChecker.isStaleWhileAuthenticated(
                networkStatus == 1,
                lastSocketInboundWallMs,
                System.currentTimeMillis(),
                staleAfterMs);
    }

    @Override
    public void setNetworkStatus(int networkStatus) {
        this.networkStatus = networkStatus;
    }

    public float getLowBatteryLevel() {
        return lowBatteryLevel;
    }

    public float getCriticalBatteryLevel() {
        return criticalBatteryLevel;
    }


    public int getRadioStatus() {
        // Null RX or TX status counts as false before the two are combined into a radio status
        // code.
        return PttRadioStatus.from(Boolean.TRUE.equals(rxStatus), Boolean.TRUE.equals(txStatus)).code;
    }

    @Override
    public String getMyTGLabel() {
        return myTGLabel;
    }

    @Override
    public void setRXDestinationTGID(int rxTGID) {
        RXDestinationTGID = rxTGID;
    }
    @Override
    public int getRXDestinationTGID() {
        return RXDestinationTGID;
    }

    public int getSourceTGID() {
        return sourceTGID;
    }

    public int getLauncherMode() {
        return launcherMode;
    }

    public void setLauncherMode(int mode) {
        launcherMode = mode;
    }

    public int getSelectedZoneID() {
        return selectedZoneID;
    }

    public void setSelectedZoneID(int id) {
        selectedZoneID = id;
    }

    public void setDisplayTextColor(int color) {
        displayTextColor = color;
    }

    public int getDisplayTextColor() {
        return displayTextColor;
    }

    public int getCurrentVolume() { return currentVolume; }
    public void setCurrentVolume(int v) { currentVolume = v; }

    public long getLastInteraction() {
        return lastInteraction;
    }

    public void setLastInteraction(long lastInteraction) {
        this.lastInteraction = lastInteraction;
    }

    public long getLastConnectionNotificationTimestamp() {
        return lastConnectionNotificationTimestamp;
    }

    public void setLastConnectionNotificationTimestamp(long v) {
        lastConnectionNotificationTimestamp = v;
    }

    public long getLastAlertNotificationTimestamp() {
        return lastAlertNotificationTimestamp;
    }

    public void setLastAlertNotificationTimestamp(long v) {
        lastAlertNotificationTimestamp = v;
    }

    public long getLastRXMessage() {
        return lastRXMessage;
    }

    @Override
    public void setLastRXMessage(long lastRXMessage) {
        this.lastRXMessage = lastRXMessage;
    }

    /** Debounce {@code text_data} PTT ALERT: second tap within this window is ignored. */
    private static final long PEER_PTT_ALERT_DEDUP_MS = 600L;

    private boolean vibratorEnabled = true;
    public Boolean pttInterrupt = false;
    public Boolean isSystemApp = false;
    private volatile boolean sendAlertPttCapture = false;
    private volatile Runnable sendAlertAfterEmitRunnable = null;
    private volatile long lastPeerPttAlertEmitElapsedMs = 0L;

    @Override
    public Boolean getVibratorEnabled() {
        // Reports vibration as enabled only when the music stream volume is 3 or less and the flag
        // is set. With the flag true, volume 2 gives true and volume 5 gives false.
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) <= 3 && vibratorEnabled;
    }

    public void setVibratorEnabled(Boolean value) {
        vibratorEnabled = value;
    }

    public Boolean getTargetTxEnabled() {
        return targetTxEnabled;
    }

    @Override
    public Boolean getPTTCallChirpEnabled() {
        // Objects.equals handles a null type, so only an RX destination type of exactly "B"
        // disables the chirp.
        if (Objects.equals(RXDestinationTGType, "B")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void setTargetTxEnabled(Boolean enabled) {
        targetTxEnabled = enabled;
    }

    public Boolean getPTTInterrupt() {
        return pttInterrupt;
    }

    @Override
    public void setPTTInterrupt(Boolean value) {
        pttInterrupt = value;
    }

    @Override
    public Boolean getSystemAppFlag() {
        return isSystemApp;
    }

    public void setSystemAppFlag(Boolean value) {
        isSystemApp = value;
    }

    @Override
    public Socket getSocket() {
        return mSocket;
    }

    /** When true, the after-emit runnable runs after a successful PTT ALERT emit. */
    public void setSendAlertPttCapture(boolean v) {
        sendAlertPttCapture = v;
    }

    public boolean isSendAlertPttCapture() {
        return sendAlertPttCapture;
    }

    /**
     * Runnable invoked only after a successful emit in {@link #emitPeerPttAlert} while
     * {@link #isSendAlertPttCapture()} is true.
     */
    public void setSendAlertAfterEmitRunnable(Runnable r) {
        sendAlertAfterEmitRunnable = r;
    }

    /**
     * Emit {@code text_data} {@code "PTT ALERT"} to the voice route when the target is a peer
     * or a talkgroup. Repeated calls within {@link #PEER_PTT_ALERT_DEDUP_MS} are deduped.
     *
     * @param logTag nullable; when non-null, log send failures and dedups to this tag
     * @return {@code true} if {@code text_data} was emitted (dedup does not emit)
     */
    @Deprecated
    public boolean emitPeerPttAlert(String logTag) {
        // Proceeds when the peer DNI is exactly 16 characters, or else when the target TGID is
        // positive. With peer "" and TGID 0, it returns false without emitting.
        String peerDni = getTargetPeerDni();
        if (peerDni == null || peerDni.length() != 16) {
            if (getTargetTGID() <= 0) {
                return false;
            }
        }
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or stretch the
        // dedup window.
        long now = SystemClock.elapsedRealtime();
        // 0 means nothing has been sent yet. If the last emit was at 10,000 ms, a call at 10,400
        // is deduped (400 < 600), while one at 10,700 is sent.
        if (lastPeerPttAlertEmitElapsedMs != 0L
                && now - lastPeerPttAlertEmitElapsedMs < PEER_PTT_ALERT_DEDUP_MS) {
            if (logTag != null) {
                Log.d(logTag, "emitPeerPttAlert: deduped");
            }
            return false;
        }
        Socket s = getSocket();
        if (s == null || !s.connected()) {
            if (logTag != null) {
                Log.w(logTag, "text_data skipped: socket not connected");
            }
            return false;
        }
        try {
            // The envelope id comes from both the peer DNI and the talkgroup id, as resolved by
            // VoiceV2Routing.
            Object idField = VoiceV2Routing.voiceEnvelopeTgid(getTargetPeerDni(), getTargetTGID());
            s.emit("text_data", idField, "PTT ALERT");
            // The timestamp is updated only after a successful emit, so a failed send does not
            // start the dedup window.
            lastPeerPttAlertEmitElapsedMs = now;
            Log.d("IO_EMIT_TEXTDATA", idField + "," + "PTT ALERT");
            // The after-emit runnable runs synchronously on the caller's thread. If it throws, the
            // catch below returns false even though the alert was already sent.
            if (sendAlertPttCapture) {
                Runnable afterEmit = sendAlertAfterEmitRunnable;
                if (afterEmit != null) {
                    afterEmit.run();
                }
            }
            return true;
        } catch (Exception e) {
            if (logTag != null) {
                Log.e(logTag, "send alert failed", e);
            }
            return false;
        }
    }

    private Socket mSocket = null;
    /**
     * With the default 2, getSampleRate gives 32000 Hz.
     */
    private int encodeType = 2;
    private volatile UdpVoiceSocket mUdpVoiceSocket;

    public String getSomeVariable() {
        return someVariable;
    }
    public void setSomeVariable(String someVariable) {
        this.someVariable = someVariable;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String value) { deviceUUID = value; }

    /** DNI derived from the device key material; {@code ""} when unset. */
    @Override
    public String getMyDni() {
        // Returns "" rather than null. The DNI is set through setMyPublicKey or
        // setMyDsaPublicKeyRawBytes.
        return myDni != null ? myDni : "";
    }

    public void setMyDni(String value) {
        myDni = value != null ? value : "";
    }

    /** Peer target DNI for voice; {@code ""} when none. */
    @Override
    public String getTargetPeerDni() {
        return targetPeerDni != null ? targetPeerDni : "";
    }

    @Override
    public void setTargetPeerDni(String value) {
        // Null or empty input clears only the peer target. Otherwise, non-digits are stripped, so
        // "1234-5678-9012-3456" becomes "1234567890123456".
        if (value == null || value.length() == 0) {
            targetPeerDni = "";
            return;
        }
        String s = value.replaceAll("[^0-9]", "");
        // The DNI is accepted only when it has 16 digits and DniCalculator.isValid approves it. On
        // success, the talkgroup target and its size are cleared, so peer and talkgroup targets
        // never coexist. Invalid input leaves the previous target unchanged.
        if (s.length() == 16 && DniCalculator.isValid(s)) {
            targetPeerDni = s;
            targetTGID = 0;
            setTargetTGSize(0);
        }
    }

    @Override
    public boolean getSocketServiceState() {
        return socketServiceState;
    }

    @Override
    public void setSocketServiceState(boolean state) {
        socketServiceState = state;
    }

    @Override
    public Boolean getTxStatus() {
        return txStatus;
    }

    @Override
    public void setTxStatus(Boolean value) {
        txStatus = value;
        // Any value other than TRUE, including null, clears the TX encryption state and key alias.
        // The next transmission then evaluates encryption again.
        if (!Boolean.TRUE.equals(value)) {
            activeVoiceTxEncrypted = false;
            txVoiceEncryptionEvaluated = false;
            txVoiceKeyDisplayAlias = "";
        }
    }

    @Override
    public Boolean getVOXStatus() {
        return VOXStatus;
    }

    @Override
    public void setVOXStatus(Boolean value) {
        VOXStatus = value;
    }

    public Boolean getTargetTGLocked() {
        return targetTgLocked;
    }

    @Override
    public void setTargetTGLocked(Boolean value) {
        targetTgLocked = value;
    }

    /** Maps encode type 0 / 1 / other to 8 / 16 / 32 kHz. */
    @Override
    public int getSampleRate(int encodeType) {
        int ret;
        // Any value other than 0 or 1, including negatives, maps to 32000.
        switch (encodeType) {
            case 0:
                ret = 8000;
                break;
            case 1:
                ret = 16000;
                break;
            default:
                ret = 32000;
                break;
        }
        return ret;
    }

    private String someVariable;
    private String webSocketAPIKey = "";
    public void setWebSocketAPIKey(String apiKey) {
        webSocketAPIKey = apiKey;
    }

    @Override
    public String getPTTServer() {
        return pttServer;
    }

    public void setPTTServer(String pttServer) {
        this.pttServer = pttServer;
    }

    /**
     * Id of the active system.
     */
    @Override
    public String getActiveSystemId() {
        // Can return null, because setActiveSystemId stores whatever it is given. resolvedSystemId
        // is the variant that never returns null.
        return activeSystemId;
    }

    /**
     * Active system id, or {@code ""} when unset.
     */
    public String resolvedSystemId() {
        return activeSystemId != null ? activeSystemId : "";
    }

    public void setActiveSystemId(String systemId) {
        activeSystemId = systemId;
    }

    /**
     * Lazily-initialized group key inventory.
     */
    @Override
    public synchronized GroupKeyInventory getGroupKeyInventory() {
        // Synchronized, so concurrent first calls build only one inventory. The application is
        // passed for all three constructor arguments.
        if (groupKeyInventory == null) {
            groupKeyInventory = new GroupKeyInventory(this, this, this);
        }
        return groupKeyInventory;
    }

    private GroupKeyInventory groupKeyInventory;

    /**
     * Lazily-initialized profile manager.
     */
    @Override
    public synchronized ProfileManager getProfileManager() {
        // Synchronized lazy creation, so every caller shares one ProfileManager.
        if (profileManager == null) {
            profileManager = new ProfileManager(this);
        }
        return profileManager;
    }

    /**
     * Seed a default profile on first launch; guarded by a preference flag so it runs once.
     */
    private void ensureDefaultProfile() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().apply();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written only after seeding returns. If seedDefaultProfile throws, seeding
        // runs again on the next launch.
        final String key = "ptt_profile_seeded_v1";
        if (!prefs.getBoolean(key, false)) {
            getProfileManager().seedDefaultProfile();
            // apply writes to disk asynchronously, while the in-memory preference value updates at
            // once.
            prefs.edit().putBoolean(key, true).apply();
        }
    }

    private ServerListManager serverListManager;
    private ProfileManager profileManager;

    /**
     * Get the server list manager
     */
    public ServerListManager getServerListManager() {
        // Lazily rerunning initializeServerSelection also overwrites pttServer and activeSystemId
        // with the stored active selection.
        if (serverListManager == null) {
            initializeServerSelection();
        }
        return serverListManager;
    }

    /**
     * Display name for the active system: its label unless it is a placeholder, else the CN of
     * its CA PEM, or {@code ""}.
     */
    public String getSystemRootCaCommonNameForDisplay() {
        try {
            ServerListManager.ActiveSelection sel = getServerListManager().getActiveSelection();
            if (sel != null && sel.system != null) {
                String label = sel.system.getLabel();
                // The placeholder labels "Default System" and "Imported System" fall through to
                // the certificate's CN. Any exception from lookup or parsing yields "".
                if (label != null && label.length() > 0 && !"Default System".equals(label) && !"Imported System".equals(label)) {
                    return label;
                }
                String pem = sel.system.getCaCertPem();
                if (pem != null && !pem.trim().isEmpty()) {
                    return SystemCaImporter.extractCn(
                            SystemCaImporter.parsePem(pem.trim()));
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
    /**
     * OU from the active system's CA PEM, or {@code ""}
     */
    public String getSystemRootCaOrganizationalUnitForDisplay() {
        try {
            ServerListManager.ActiveSelection sel = getServerListManager().getActiveSelection();
            if (sel != null && sel.system != null) {
                String pem = sel.system.getCaCertPem();
                if (pem != null && !pem.trim().isEmpty()) {
                    // Parses the trimmed PEM and returns its OU. A missing PEM or any exception
                    // yields "".
                    return SystemCaImporter.extractOu(
                            SystemCaImporter.parsePem(pem.trim()));
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Friendly system label for UI: the name from {@link #getSystemRootCaCommonNameForDisplay()}
     * without "System Root CA"; otherwise, when not connected, the host of {@code pttServer};
     * else {@code ""}.
     */
    @Override
    public String getSystemDisplayNameForUi() {
        String trustStoreCn = getSystemRootCaCommonNameForDisplay();
        if (trustStoreCn != null && trustStoreCn.length() > 0) {
            // Removes every "System Root CA" and then trims, so "North System Root CA" becomes
            // "North".
            return trustStoreCn.replaceAll("System Root CA","").trim();
        }

        // The server host is used only while networkStatus is not 1. When connected with no CA
        // name, this returns "".
        return networkStatus != 1
                && pttServer != null && !pttServer.trim().isEmpty()
                ? ServerEntry.hostForUiDisplay(pttServer) : "";
    }

    /**
     * Switch to a different system/server. Call when the user changes active system or server:
     * - Updates ServerListManager (persists selection)
     * - Updates pttServer and activeSystemId
     * - Clears server-derived UI state
     * - Tears down socket/OkHttp so they recreate with the new server
     * - Optionally rebuilds trust stores
     */
    public synchronized void switchActiveSelection(String systemId, String serverBaseUrl, boolean rebuildTrustStore) {
        // The selection is persisted first, then the fields are updated, session state is cleared
        // and the clients are dropped. The synchronized resetNetworkClients re-enters the same
        // lock.
        getServerListManager().setActiveSelection(systemId, serverBaseUrl);
        activeSystemId = systemId;
        pttServer = serverBaseUrl;
        clearServerDerivedUiState();
        resetNetworkClients(rebuildTrustStore);
    }

    /**
     * Reset live session fields that are only valid for the previous server/system. Identity keys
     * remain intact.
     */
    public synchronized void clearServerDerivedUiState() {
        // Writes the fields directly rather than through setters. The encryption details cleared
        // by setTxStatus and setRxStatus are left untouched, as are fields not listed here, such
        // as targetTGSize and snapBackTGID.
        networkStatus = 0;
        mUdpPathAvailable = false;
        sourceTGID = 0;
        RXDestinationTGID = -1;
        RXDestinationTGType = "";
        RXDestinationTGLabel = "";
        rxGroupChannelLabel = "";
        targetTGID = 0;
        targetPeerDni = "";
        targetTGType = "G";
        targetTGLabel = "";
        myTGID = -999;
        myTGLabel = "0x0";
        txStatus = false;
        VOXStatus = false;
        rxStatus = false;
        rxGroupEncryptedNoKey = false;
    }

    public String getWebSocketAPIKey() {
        return webSocketAPIKey;
    }

    public void setSnapBackTGID(int tgid) {
        this.snapBackTGID = tgid;
    }
    public int getSnapBackTGID() {
        return snapBackTGID;
    }

    @Override
    public void setTargetTGType(String a) {
        targetTGType = a;
    }
    @Override
    public String getTargetTGType() {
        return targetTGType;
    }

    @Override
    public void setRXDestinationTGType(String a) {
        RXDestinationTGType = a;
    }
    @Override
    public String getRXDestinationTGType() {
        return RXDestinationTGType;
    }

    private PublicKey targetTGPublicKey;
    private PrivateKey myPrivateKey;
    private PublicKey myPublicKey;

    @Override
    public void setTargetTGPublicKey(PublicKey key) {
        this.targetTGPublicKey = key;
    }
    @Override
    public PublicKey getTargetTGPublicKey() {
        return targetTGPublicKey;
    }
    public void setMyPrivateKey(PrivateKey key) {
        this.myPrivateKey = key;
    }

    @Override
    public PrivateKey getMyPrivateKey() {
        return myPrivateKey;
    }

    public void setMyPublicKey(PublicKey key) {
        this.myPublicKey = key;
        // A null derived DNI never clears myDni.
        if (key != null) {
            // A null key, or a null derivation result, leaves the existing myDni in place.
            String dni = DniCalculator.deriveFromPublicKey(key);
            if (dni != null) {
                this.myDni = dni;
            }
        }
    }

    @Override
    public PublicKey getMyPublicKey() {
        return myPublicKey;
    }

    @Override
    public PrivateKey getPrivateKey() { return getMyPrivateKey(); }

    @Override
    public PublicKey getPublicKey() { return getMyPublicKey(); }

    private MLDSAPrivateKeyParameters myDsaPrivKey;
    private MLKEMPrivateKeyParameters myKemPrivKey;
    private byte[] myDsaPublicKeyRawBytes;
    private byte[] myKemPublicKeyRawBytes;

    @Override
    public byte[] getMyDsaPublicKeyRawBytes() { return myDsaPublicKeyRawBytes; }

    /**
     * Set the DSA public key and derive the DNI from it (a null result leaves the DNI unchanged).
     */
    public void setMyDsaPublicKeyRawBytes(byte[] keyBytes) {
        this.myDsaPublicKeyRawBytes = keyBytes;
        if (keyBytes != null) {
            // Runs whenever the bytes are non-null, so the DSA-derived DNI replaces one derived
            // earlier from the RSA key.
            String dni = DniCalculator.deriveFromRawKeyBytes(keyBytes);
            if (dni != null) {
                this.myDni = dni;
            }
        }
    }

    @Override
    public MLDSAPrivateKeyParameters getMyDsaPrivKey() { return myDsaPrivKey; }

    public void setMyDsaPrivKey(MLDSAPrivateKeyParameters key) {
        this.myDsaPrivKey = key;
    }

    @Override
    public byte[] getMyKemPublicKeyRawBytes() { return myKemPublicKeyRawBytes; }
    /**
     * Stores the bytes without deriving a DNI, unlike the DSA setter.
     */
    public void setMyKemPublicKeyRawBytes(byte[] keyBytes) {
        this.myKemPublicKeyRawBytes = keyBytes;
    }

    @Override
    public MLKEMPrivateKeyParameters getMyKemPrivKey() { return myKemPrivKey; }
    public void setMyKemPrivKey(MLKEMPrivateKeyParameters key) {
        this.myKemPrivKey = key;
    }

    private byte[] targetTGKemPublicKeyRawBytes;

    @Override
    public byte[] getTargetTGKemPublicKeyRawBytes() { return targetTGKemPublicKeyRawBytes; }
    @Override
    public void setTargetTGKemPublicKeyRawBytes(byte[] keyBytes) { this.targetTGKemPublicKeyRawBytes = keyBytes; }

    @Override
    public void setTargetTGLabel(String a) {
        targetTGLabel = a;
    }
    @Override
    public String getTargetTGLabel() {
        return targetTGLabel;
    }

    @Override
    public void setRXDestinationTGLabel(String a) {
        RXDestinationTGLabel = a;
    }

    @Override
    public String getRXDestinationTGLabel() {
        return RXDestinationTGLabel;
    }

    /** Friendly label for the RX group channel. */
    @Override
    public void setRxGroupChannelLabel(String label) { rxGroupChannelLabel = label != null ? label : ""; }

    /** Returns the RX group channel label, or {@code ""} if none. */
    public String getRxGroupChannelLabel() { return rxGroupChannelLabel; }

    /**
     * "Receiving from" label: {@link #RXDestinationTGLabel} trimmed when non-blank; otherwise {@code ""}.
     */
    public String getRxFromDisplay() {
        // A label that is null or only whitespace gives "". Otherwise, the trimmed label is
        // returned.
        if (RXDestinationTGLabel != null && RXDestinationTGLabel.trim().length() > 0) {
            return RXDestinationTGLabel.trim();
        }
        return "";
    }

    private String RXDestinationTGLabel = "";
    private String rxGroupChannelLabel = "";

    @Override
    public void setTargetTGID(int targetTGID) {
        // Always clears the peer target and the target size, even for TGID 0, keeping peer and
        // talkgroup targets exclusive.
        this.targetTGID = targetTGID;
        targetPeerDni = "";
        setTargetTGSize(0);
    }

    public void setSourceTGID(int sourceTGID) {
        this.sourceTGID = sourceTGID;
    }

    @Override
    public void setMyTGID(int myTGID) {
        this.myTGID = myTGID;
    }

    @Override
    public void setMyTGLabel(String myTGLabel) {
        this.myTGLabel = myTGLabel;
    }

    @Override
    public int getTargetTGID() {
        return targetTGID;
    }
    @Override
    public int getMyTGID() {
        return myTGID;
    }

    /** Reserve the next TX talkspurt id (1..65535, then wraps). */
    @Override
    public synchronized int nextTalkspurt() {
        // Ids run from 1 to 65535. After 65535 is returned, the next call resets to 0 and returns
        // 1, so 0 is never issued. The method is synchronized, so concurrent callers get distinct
        // ids.
        if (talkspurtCounter >= 65535) {
            talkspurtCounter = 0;
        }
        return ++talkspurtCounter;
    }

    @Override
    public void setPendingFloorTalkspurt(int talkspurtId) {
        pendingFloorTalkspurt = talkspurtId;
    }

    @Override
    public int takePendingFloorTalkspurt() {
        // Returns the stored id and then resets it to -1, the "none" value.
        int v = pendingFloorTalkspurt;
        pendingFloorTalkspurt = -1;
        return v;
    }

    @Override
    public void clearPendingFloorTalkspurt() {
        pendingFloorTalkspurt = -1;
    }

    @Override
    public void setPendingPrivateTxAes256(SecretKeySpec aes256) {
        pendingPrivateTxAes256Ref.set(aes256);
    }

    @Override
    public SecretKeySpec peekPendingPrivateTxAes256() {
        return pendingPrivateTxAes256Ref.get();
    }

    @Override
    public void clearPendingPrivateTxAes256() {
        pendingPrivateTxAes256Ref.set(null);
    }


    /**
     * Public and boxed, so it can be null. getRadioStatus treats null as false.
     */
    public Boolean txStatus = false;

    public Boolean VOXStatus = false;

    private Boolean rxStatus = false;


    private Boolean socketServiceState = false;

    /** TG Controls */
    private boolean targetTxEnabled = true;
    /**
     * Starts unlocked. clearServerDerivedUiState does not change it.
     */
    private boolean targetTgLocked = false;

    @Override
    public boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setScanEnabled(boolean enabled) {
        this.scanEnabled = enabled;
    }

    public boolean isTalkgroupsHardwarePttRouting() {
        return talkgroupsHardwarePttRouting;
    }

    public void setTalkgroupsHardwarePttRouting(boolean enabled) {
        talkgroupsHardwarePttRouting = enabled;
    }

    private volatile boolean messageThreadHardwarePttRouting = false;

    public boolean isMessageThreadHardwarePttRouting() {
        return messageThreadHardwarePttRouting;
    }

    public void setMessageThreadHardwarePttRouting(boolean enabled) {
        messageThreadHardwarePttRouting = enabled;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    private static X509TrustManager trustManager() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            return null;
        }


    }

    /**
     * Builds a JSON snapshot of the session fields. A null boxed flag makes JSONObject.put drop
     * that key, and a NaN or infinite battery level throws JSONException, which is rethrown
     * unchecked.
     */
    public String getSystemVars() {

        try {
            JSONObject localObj = new JSONObject();

            localObj.put("deviceUUID", deviceUUID);
            localObj.put("pttServer",pttServer);
            localObj.put("batteryLevel",batteryLevel);
            localObj.put("networkStatus",networkStatus);
            localObj.put("lastInteraction",lastInteraction);
            localObj.put("radioStatus",getRadioStatus());
            localObj.put("targetTGSize",targetTGSize);
            localObj.put("myTGID",myTGID);
            localObj.put("myTGLabel",myTGLabel);
            localObj.put("targetTGID", targetTGID);
            localObj.put("targetTGType", targetTGType);
            localObj.put("targetTGLabel", targetTGLabel);
            localObj.put("targetTxEnabled",targetTxEnabled);
            localObj.put("targetTgLocked",targetTgLocked);

            localObj.put("currentVolume",currentVolume);
            localObj.put("pttInterrupt",pttInterrupt);
            localObj.put("systemName", getSystemDisplayNameForUi());
            localObj.put("isSystemApp", isSystemApp);
            localObj.put("txStatus", txStatus);
            localObj.put("VOXStatus", VOXStatus);
            localObj.put("rxStatus", rxStatus);
            localObj.put("scanEnabled", scanEnabled);

            return localObj.toString();
        }
        catch(JSONException e){
            throw new RuntimeException(e);
        }

    }

    public void writeToFile(String fileName, String data) {
        File sd = null;
        try {

            // Writes under Download/pttclient/var on external storage. A failure to create the
            // directories is only logged, and the later file open then fails with an IOException.
            sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Download/pttclient/var/");
            Log.e("writeToFile", sd.toString());
            // create the directory
            if (!sd.exists() && !sd.mkdirs()) {
                Log.e("ALERT", "could not create the directories");
            }

            File targetFile = new File(sd, fileName);
            if(!targetFile.exists()){
                targetFile.createNewFile();
            }
            // Replaces any existing content with the trimmed data, encoded in the platform's
            // default charset. IOExceptions are printed and swallowed, but null data throws
            // unchecked.
            FileOutputStream os = new FileOutputStream(targetFile);
            try {
                data = data.trim();
                os.write(data.getBytes());
            } finally {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one su shell, writes each command as a line, then exit. The output is read and thrown
     * away, and a missing su surfaces only as a printed IOException.
     */
    public static void sudo(String...strings) {
        DataOutputStream outputStream = null;
        try{
            Process su = Runtime.getRuntime().exec("su");
            outputStream = new DataOutputStream(su.getOutputStream());

            for (String s : strings) {
                outputStream.writeBytes(s+"\n");
                outputStream.flush();}

            outputStream.writeBytes("exit\n");
            outputStream.flush();
            // The output is read to its end first, so a child that prints much cannot block on a
            // full pipe while this waits for it.
            readFully(su.getInputStream());
            try{
                su.waitFor();}
            catch(InterruptedException e){
                e.printStackTrace();}
        }
        catch(IOException e){
            e.printStackTrace();}
        finally {
            IoCloser.closeSilently(outputStream);
        }
    }

    /**
     * Returns the shell's combined standard output as a UTF-8 string, or "" when su cannot be
     * started.
     */
    public static String sudoForResult(String...strings) {
        String res = "";
        DataOutputStream outputStream = null;
        InputStream response = null;
        try{
            Process su = Runtime.getRuntime().exec("su");
            outputStream = new DataOutputStream(su.getOutputStream());
            response = su.getInputStream();

            for (String s : strings) {
                outputStream.writeBytes(s+"\n");
                outputStream.flush();
            }

            outputStream.writeBytes("exit\n");
            outputStream.flush();
            // The output is read to its end before waiting, so a child that prints more than the
            // pipe holds cannot block while this waits for it.
            res = readFully(response);
            try{
                su.waitFor();
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            su.getInputStream().close();
        }
        catch(IOException e){
            e.printStackTrace();
        } finally {
            IoCloser.closeSilently(outputStream, response);
        }
        return res;
    }

    /**
     * Reads in 1 KB chunks until end of stream, blocking until the writer closes it, and decodes
     * the bytes as UTF-8. The stream is left open for the caller.
     */
    public static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toString("UTF-8");
    }

    @Override
    public Class<?> getMainActivityClass() {
        // Returns this app's classes, so code that works through the interface can launch the
        // app's main screen, open its key inventory and refer to its button receiver.
        return RadioFaceActivity.class;
    }

    @Override
    public Class<?> getKeyInventoryActivityClass() {
        return KeyInventoryActivity.class;
    }

    @Override
    public Class<?> getButtonEventBroadcastReceiverClass() {
        return TouchButtonEventBroadcastReceiver.class;
    }

}
