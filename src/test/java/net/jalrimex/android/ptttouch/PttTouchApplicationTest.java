/*
 * Checks what the application sets up when it starts under Robolectric. It selects the built-in
 * server as the active one and reports that server and its system id through its own getters. It
 * seeds exactly one default profile and registers Conscrypt and BouncyCastle as the first two
 * security providers. It also checks that the system-vars JSON follows the transmit flag, and that
 * the static root-command helpers finish when a command prints more than a pipe holds.
 */
package net.jalrimex.android.ptttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jalrimex.ptt.core.android.config.ServerListManager;
import net.jalrimex.ptt.core.android.storage.ProfileDatabaseHandler;
import net.jalrimex.ptt.core.protocol.PttRadioStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PttTouchApplicationTest {

    @Test
    public void onCreateInstallsProvidersSelectsTheBuiltInServerAndSeedsTheDefaultProfile() {
        // Robolectric creates the application named by the manifest and runs its onCreate
        assertTrue(RuntimeEnvironment.getApplication() instanceof PttTouchApplication);
        PttTouchApplication app = (PttTouchApplication) RuntimeEnvironment.getApplication();

        // The built-in server comes from a string resource, so the same URL must appear in the
        // active selection and in getPTTServer.
        String builtIn = app.getString(R.string.ptt_server);
        ServerListManager.ActiveSelection active = app.getServerListManager().getActiveSelection();
        assertEquals(builtIn, active.server.getBaseUrl());
        assertEquals(builtIn, app.getPTTServer());
        assertEquals(active.system.getSystemId(), app.getActiveSystemId());

        ProfileDatabaseHandler.Profile profile = app.getProfileManager().getActiveProfile();
        assertEquals("Default", profile.name);
        assertTrue(profile.isDefault);
        // Exactly one profile: a second seeding at start-up would make this 2.
        assertEquals(1, app.getProfileManager().getAllProfiles().size());

        // Robolectric registers both providers itself (BouncyCastle last): take them out, and
        // onCreate puts Conscrypt first and BouncyCastle second
        Security.removeProvider("Conscrypt");
        Security.removeProvider("BC");
        // The assertions read positions 0 and 1 of the global provider list, so onCreate must
        // place both providers ahead of every other registered provider.
        app.onCreate();
        Provider[] providers = Security.getProviders();
        assertEquals("Conscrypt", providers[0].getName());
        assertEquals("BC", providers[1].getName());
    }

    @Test
    public void theSystemVarsReportTheRadioStatusWhileTransmitting() throws Exception {
        PttTouchApplication app = (PttTouchApplication) RuntimeEnvironment.getApplication();
        // getSystemVars returns a JSON string; once the transmit flag is set, its radioStatus
        // field must carry the TRANSMITTING code.
        app.setTxStatus(true);
        assertEquals(PttRadioStatus.TRANSMITTING.code, new JSONObject(app.getSystemVars()).getInt("radioStatus"));
    }

    @Test
    public void aRootCommandPrintingMoreThanThePipeHoldsReturnsAllItsOutput() throws Exception {
        // the host's su: this machine runs as root
        String out = CompletableFuture.supplyAsync(() -> PttTouchApplication.sudoForResult("seq 1 100000"))
                .get(30, TimeUnit.SECONDS);
        // seq 1 100000 prints 588895 bytes (9×2 + 90×3 + 900×4 + 9000×5 + 90000×6 + 7). The result
        // can only end with the last two numbers if the helper reads all of it. The call runs on
        // another thread behind a 30-second timeout, so a blocked read fails the test instead of
        // hanging it.
        assertTrue(out.endsWith("\n99999\n100000\n"));
        // sudo returns nothing, so this checks only that it completes within the timeout with the
        // same amount of output.
        CompletableFuture.runAsync(() -> PttTouchApplication.sudo("seq 1 100000")).get(30, TimeUnit.SECONDS);
    }
}
