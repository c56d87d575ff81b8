/*
 * Checks how the launched app starts up against a freshly started StandInServerProcess: it
 * authenticates through the server's challenge, shows the system name, sets the web cookie and
 * stores a session token. It then checks what becomes of that token when the socket drops, when
 * the server restarts without it, and when the challenge comes from an identity no bundled root
 * backs. Each test owns its server and app through try-with-resources, so both close even when an
 * assertion fails. The token is always read straight from the default SharedPreferences key
 * session_token, never through the app.
 */
package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.app;
import static net.jalrimex.android.ptttouch.ScreenDriver.await;
import static net.jalrimex.android.ptttouch.ScreenDriver.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;


import net.jalrimex.ptt.standin.AppStart;
import net.jalrimex.ptt.standin.StandInServerProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app start against the stand-in PTT server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class StartAndConnectTest {

    @Test
    public void startVerifiesTheServerAuthenticatesAndResumesWithItsTokenAfterAReconnect() throws Exception {
        // The server starts before the app launches, so the first connect finds it listening; the
        // resources close in reverse order, app first.
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch()) {
            String authenticated = app.face.getString(R.string.status_authenticated);
            assertEquals(authenticated, app.awaitConnectionState(R.string.status_authenticated, 60_000));
            // the CN of the bundled system CA, "PTT Stand-in System Root CA", less "System Root CA"
            assertEquals("PTT Stand-in", app.text(R.id.text_system_name));
            assertTrue(logged("server_challenge verified"));
            // The web session cookie is set for the server the app authenticated with.
            String cookie = CookieManager.getInstance().getCookie(app.face.getString(R.string.ptt_server));
            // The cookie is passed as the failure message, so a null or foreign cookie shows in
            // the report; it must begin with auth=, the app's own DNI and a bar.
            assertTrue(String.valueOf(cookie), cookie != null && cookie.startsWith("auth=" + app().getMyDni() + "|"));
            String token = token();
            assertNotNull(token);

            // Dropping the socket from the client side makes the app reconnect to the same server
            // process, which still holds the token, so the resume path is taken.
            app().getSocket().disconnect();
            // The token captured before the disconnect is compared with the stored one; a
            // different non-null value shows the resumed session issued a new token.
            await(app, "a new session token", () -> token() != null && !token.equals(token()));
            assertTrue(logged("SESSION_RESUME accepted"));
            assertEquals(authenticated, app.awaitConnectionState(R.string.status_authenticated, 30_000));
        }
    }

    @Test
    public void aTokenTheServerDoesNotKnowIsRefusedAndTheAppRunsTheFullFlow() throws Exception {
        try (AppStart.Launched app = AppStart.launch()) {
            // This first server only lives until the app has stored a token; closing it leaves the
            // app holding a token that no running server knows.
            try (StandInServerProcess server = StandInServerProcess.start()) {
                await(app, "a session token", () -> token() != null);
            }
            String token = token();
            // a new server process knows none of the old one's tokens
            try (StandInServerProcess restarted = StandInServerProcess.start()) {
                await(app, "a session token from the restarted server", () -> token() != null && !token.equals(token()));
                // A refused resume must not strand the app: it has to fall back to full
                // authentication and reach the authenticated state.
                assertTrue(logged("SESSION_RESUME rejected"));
                assertEquals(app.face.getString(R.string.status_authenticated),
                        app.awaitConnectionState(R.string.status_authenticated, 30_000));
            }
        }
    }

    @Test
    public void aChallengeSignedByAKeyNoBundledRootVouchesForLeavesTheAppUnauthenticated() throws Exception {
        // The server is started from the untrusted-identity directory, so its challenge is signed
        // by a key the app must refuse.
        try (StandInServerProcess server = StandInServerProcess.start("stubs/server/untrusted-identity");
             AppStart.Launched app = AppStart.launch()) {
            await(app, "the challenge refused", () -> logged("server_challenge: disconnect (cert verify or signature invalid)"));
            // The app runs one more second after the refusal, so a late switch to authenticated
            // would still be caught by the checks below.
            app.runFor(1000);
            assertNotEquals(app.face.getString(R.string.status_authenticated), app.text(R.id.chip_connection_status));
            assertNotEquals(1, app().getNetworkStatus());
            // A refused challenge must leave no session token stored.
            assertNull(token());
        }
    }

    /**
     * Returns null when no token has been stored yet, which the await conditions above depend on.
     */
    private static String token() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        return prefs.getString("session_token", null);
    }
}
