package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.app;
import static net.jalrimex.android.ptttouch.ScreenDriver.await;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickDialogButton;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickDialogItem;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickPopupItem;
import static net.jalrimex.android.ptttouch.ScreenDriver.findText;
import static net.jalrimex.android.ptttouch.ScreenDriver.idle;
import static net.jalrimex.android.ptttouch.ScreenDriver.logged;
import static net.jalrimex.android.ptttouch.ScreenDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.service.SessionKeepaliveReceiver;
import net.jalrimex.ptt.core.android.service.SocketService;
import net.jalrimex.ptt.core.config.ServerEntry;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.standin.AndroidKeyStoreStandIn;
import net.jalrimex.ptt.standin.AppStart;
import net.jalrimex.ptt.standin.StandInServerProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Choosing whom to talk to, the scan list, the server pick and the keepalive alarms, against the
 * stand-in PTT server (stubs/server), whose log shows what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * The talkgroup the group tests dial and save as their target; the card shows it as "TG 4100".
     */
    private static final int GROUP = 4100;
    /**
     * Resolved against the basedir property, or against the working directory when that property
     * is unset.
     */
    private static final Path SERVER_LOG = Paths.get(System.getProperty("basedir", System.getProperty("user.dir")),
            "target", "standin-server.log");

    /**
     * The byte length of the log before this test ran; lines before this offset belong to earlier
     * tests.
     */
    private long serverLogStart;

    @Before
    public void newProcess() throws Exception {
        // Clears process-wide singletons so that each test starts like a new process.
        ScreenDriver.forgetProcessSingletons();
        AndroidKeyStoreStandIn.install();
        // A phone's screen: Robolectric's default one leaves the directory lists little or no height.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        // When there is no log file yet, every line counts.
        serverLogStart = Files.exists(SERVER_LOG) ? Files.size(SERVER_LOG) : 0;
    }

    @After
    public void platformKeystoreOff() {
        // Removed after every test, pass or fail, so the next test starts without it.
        AndroidKeyStoreStandIn.uninstall();
    }

    // ── job 5: choose whom to talk to ──

    @Test
    public void dialingATalkgroupAndADniAffiliatesAndTheCardShowsTheTarget() throws Exception {
        // The resources close in reverse order: the peer first, then the app, then the server.
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = new PeerDevice().connect()) {
            // Each step below needs an authenticated session first.
            authenticated(app);

            // on the Groups tab, with every directory load held until the dialer is gone
            List<Runnable> queued = ScreenDriver.holdTasks();
            ActivityController<ChannelDialerActivity> typed =
                    Robolectric.buildActivity(ChannelDialerActivity.class).setup();
            ChannelDialerActivity dialer = typed.get();
            showTab(dialer, 1);
            // Types "99", then long-presses backspace; the long press clears the whole buffer,
            // leaving an empty display and Go off.
            press(dialer, "99");
            dialer.findViewById(R.id.btn_dialer_backspace).performLongClick();
            assertDial(dialer, "", false);
            // Types "41009", then one backspace drops the 9, leaving 4100, a group id that enables
            // Go.
            press(dialer, "41009");
            dialer.findViewById(R.id.btn_dialer_backspace).performClick();
            assertDial(dialer, "4100", true);
            // '*' and '#' are shown as typed and never commit.
            press(dialer, "*");
            assertDial(dialer, "4100*", false);
            // Removes the '*' so the buffer is 4100 again before the lock check.
            dialer.findViewById(R.id.btn_dialer_backspace).performClick();
            // A locked target keeps Go off, whatever the digits.
            app().setTargetTGLocked(true);
            press(dialer, "0");
            assertDial(dialer, "41000", false);
            app().setTargetTGLocked(false);
            dialer.findViewById(R.id.btn_dialer_backspace).performClick();
            assertDial(dialer, "4100", true);
            // Go commits 4100 and finishes the dialer.
            dialer.findViewById(R.id.btn_dialer_go).performClick();
            assertTrue(dialer.isFinishing());
            // The directory loads queued while the dialer was open run only now, after it has been
            // closed.
            ScreenDriver.closeThenRunHeld(typed, queued);
            await(app, "the card on TG 4100", () -> "TG 4100".equals(app.text(R.id.text_tg_name)));
            assertEquals(app.face.getString(R.string.tg_type_group), app.text(R.id.chip_tg_type));

            dialer = dialer();
            // The DNI in the dashed form the display shows when the buffer holds only digits.
            String dashed = DialerAddressFormat.formatDialDisplay(peer.dni);
            // Types the DNI plus one more digit; the 16-digit limit drops the 17th, so the display
            // equals the dashed form.
            press(dialer, peer.dni + "7");
            // 16 digits at most; symbols only while the raw buffer is under 20 characters.
            assertDial(dialer, dashed, true);
            // Types five '#' after 16 digits; only four fit under the 20-character limit, and once
            // symbols are present the raw text is shown without dashes.
            press(dialer, "#####");
            assertDial(dialer, peer.dni + "####", false);
            // Four backspaces remove the four '#', which brings back the dashed DNI with Go on.
            for (int i = 0; i < 4; i++) {
                dialer.findViewById(R.id.btn_dialer_backspace).performClick();
            }
            assertDial(dialer, dashed, true);
            dialer.findViewById(R.id.btn_dialer_go).performClick();
            // Go sends a private call setup to the peer; the value at index 1 of what the peer
            // accepts must be this app's DNI.
            assertEquals(app().getMyDni(), peer.acceptCallSetup()[1]);
            await(app, "the card on the peer", () -> peer.dni.equals(app.text(R.id.text_tg_name)));
            assertEquals(app.face.getString(R.string.tg_type_private), app.text(R.id.chip_tg_type));
        }
    }

    @Test
    public void directoryTabsFilterByTheDigitsTypedAndTheirRowsAffiliateOrOpenTheThread() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch();
             PeerDevice peer = new PeerDevice().connect()) {
            authenticated(app);
            // A group and the peer in history, as SocketService stores them on affiliation.
            long now = System.currentTimeMillis() / 1000L;
            TalkgroupHandler talkgroups = new TalkgroupHandler(app(), app());
            talkgroups.addTalkgroup(new Talkgroup(GROUP, "", now));
            // The peer row's id comes from the DNI's hash made non-negative, and its label and
            // device UUID are the DNI; its time is a minute before the group's.
            Talkgroup peerRow = new Talkgroup(Math.abs(peer.dni.hashCode()), peer.dni, now - 60);
            peerRow.setDeviceUUID(peer.dni);
            talkgroups.addTalkgroup(peerRow);
            String dashed = DialerAddressFormat.formatDialDisplay(peer.dni);

            // The dialer's tabs keep the rows whose id starts with the digits typed; no group id
            // has six digits.
            ChannelDialerActivity dialer = dialer();
            press(dialer, peer.dni.substring(0, 6));
            // Recents keep only the peer row, labelled with its dashed DNI and " - Private".
            await(app, "the recents filtered", () -> rows(dialer, 0, R.id.talkgroup_label).equals(
                    List.of(dashed + " - Private")));
            showTab(dialer, 1);
            await(app, "the channels filtered", () -> rows(dialer, 1, R.id.text_primary).isEmpty());
            showTab(dialer, 2);
            await(app, "the peers filtered", () -> rows(dialer, 2, R.id.text_primary).equals(List.of(dashed)));
            // Clicking the peer row dials it just as Go does: the peer must accept a call setup,
            // and the dialer finishes.
            row(app, dialer, 2, R.id.text_primary, dashed).performClick();
            peer.acceptCallSetup();
            await(app, "the card on the peer", () -> peer.dni.equals(app.text(R.id.text_tg_name)));
            assertTrue(dialer.isFinishing());

            // The contacts screen filters through its search field rather than through dialer
            // digits.
            ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            ((TextView) contacts.findViewById(R.id.edit_contacts_search)).setText("4100");
            showTab(contacts, 1);
            // A group row here affiliates, as it does in the dialer.
            row(app, contacts, 1, R.id.text_primary, "4100").performClick();
            await(app, "the card on TG 4100", () -> "TG 4100".equals(app.text(R.id.text_tg_name)));

            ((TextView) contacts.findViewById(R.id.edit_contacts_search)).setText("");
            // Back on recents with the search cleared, the peer row is listed again and dials the
            // peer.
            showTab(contacts, 0);
            row(app, contacts, 0, R.id.talkgroup_label, dashed + " - Private").performClick();
            peer.acceptCallSetup();
            await(app, "the card on the peer", () -> peer.dni.equals(app.text(R.id.text_tg_name)));

            // A peer row opens the conversation instead.
            showTab(contacts, 2);
            row(app, contacts, 2, R.id.text_primary, dashed).performClick();
            // Robolectric records this intent rather than starting it, so its target class and its
            // peerDni extra are checked directly.
            Intent thread = shadowOf(contacts).getNextStartedActivity();
            assertEquals(MessageThreadActivity.class.getName(), thread.getComponent().getClassName());
            assertEquals(peer.dni, thread.getStringExtra("peerDni"));
        }
    }

    // ── job 6: scan list ──

    @Test
    public void scanOnAndOffAndPerGroupJoinAndLeaveTheScanGroupsAtTheServerAndKeepTheTarget() throws Exception {
        // The saved target, joined on connect, and groups 4200 (in the scan list) and 4300.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("targetTGID", GROUP).commit();
        long now = System.currentTimeMillis() / 1000L;
        TalkgroupHandler talkgroups = new TalkgroupHandler(app(), app());
        // The target is committed and the three groups are stored before launch, so the app finds
        // them when it starts.
        for (int tg : new int[]{GROUP, 4200, 4300}) {
            talkgroups.addTalkgroup(new Talkgroup(tg, "", now));
        }
        talkgroups.updateTalkgroupScan(4200, true);
        // Both listings must show the scan flag on 4200 and on no other group.
        List<Talkgroup> listed = talkgroups.getAllTalkgroups();
        listed.addAll(talkgroups.listGroupChannelTalkgroupsForContacts());
        for (Talkgroup tg : listed) {
            assertEquals("scan flag of " + tg.getID(), tg.getID() == 4200, tg.isScan());
        }

        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch()) {
            authenticated(app);
            await(app, "the card on TG 4100", () -> "TG 4100".equals(app.text(R.id.text_tg_name)));
            String dni = app().getMyDni();

            // Scan on from the mode sheet joins the scan list.
            app.face.findViewById(R.id.nav_mode).performLongClick();
            // The long press on the mode item opens the sheet; idle lets its fragment transaction
            // run before the lookup by tag.
            idle();
            Fragment sheet = app.face.getSupportFragmentManager().findFragmentByTag(ModeBottomSheet.TAG);
            findText(sheet.requireView(), app.face.getString(R.string.mode_toggle_scan)).performClick();
            assertTrue(app().isScanEnabled());
            // Turning scan on joins only 4200, the one group in the scan list.
            awaitServerLog(app, "affiliatescan dni=" + dni + " tg=4200");

            // Per group: 4300 joins from the group dialog, 4200 leaves from the recents menu.
            ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
            showTab(contacts, 1);
            // A long press opens the group's dialog, and its scan item adds 4300.
            row(app, contacts, 1, R.id.text_primary, "4300").performLongClick();
            clickDialogItem(app.face.getString(R.string.contacts_menu_add_scan));
            awaitServerLog(app, "affiliatescan dni=" + dni + " tg=4300");
            showTab(contacts, 0);
            // The recents row's menu button opens a popup whose item removes 4200.
            row(app, contacts, 0, R.id.talkgroup_label, "4200 - Group").findViewById(R.id.item_menu_button)
                    .performClick();
            clickPopupItem(app.face.getString(R.string.contacts_menu_remove_scan));
            awaitServerLog(app, "deaffiliatescan dni=" + dni + " tg=4200");

            // Scan off from the contacts menu leaves what is left of the scan list.
            shadowOf(contacts).clickMenuItem(R.id.action_toggle_scan);
            // The contacts menu item turns scan off.
            assertFalse(app().isScanEnabled());
            // Only 4300 is still in the scan list at this point, so it is the one left.
            awaitServerLog(app, "deaffiliatescan dni=" + dni + " tg=4300");
            // The scan list never moved the talkgroup the radio is on.
            app.runFor(500);
            // After half a second of running, which gives a wrong affiliation time to show, the
            // card must still read TG 4100.
            assertEquals("TG 4100", app.text(R.id.text_tg_name));
        }
    }

    // ── job 13: pick a server ──

    @Test
    public void switchingServersReconnectsToThePickedOne() throws Exception {
        String second = "http://127.0.0.1:18081";
        PttTouchApplication application = app();
        // A second server of the built-in system; no screen of the app adds one.
        String systemId = application.getServerListManager().getBuiltInSystem().getSystemId();
        // The entry is added before launch, so the pick screen lists it.
        assertTrue(application.getServerListManager().addServerToSystem(systemId,
                new ServerEntry(second, "Second", false)));

        try (StandInServerProcess first = StandInServerProcess.start();
             StandInServerProcess other = StandInServerProcess.start("stubs/server/identity", 18081);
             AppStart.Launched app = AppStart.launch()) {
            authenticated(app);
            Activity pick = Robolectric.buildActivity(ServerPickActivity.class).setup().get();
            ListView list = pick.findViewById(R.id.server_list);
            // Each row is the system's name, " — " and the server name; " *" marks the active
            // server.
            String system = "PTT Stand-in System Root CA — ";
            assertEquals(List.of(system + "Default *", system + "Second"), items(list));

            // Robolectric lists the radio face's bind among the started services: not the screen's.
            shadowOf(application).clearStartedServices();
            // Position 1 is Second; the click asks for confirmation before switching.
            list.performItemClick(null, 1, 1);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals(List.of(system + "Default", system + "Second *"), items(list));
            String authenticated = app.face.getString(R.string.status_authenticated);
            // The switch drops the session, so the chip must leave the authenticated state.
            assertNotEquals(authenticated, app.text(R.id.chip_connection_status));
            // Only the picked server is left to connect to.
            first.close();
            // The system hands the service the stop, and 250 ms later the start, the screen asks for.
            SocketService service = (SocketService) application.getSocketService();
            List<String> actions = new ArrayList<>();
            // Robolectric records started services rather than running them, so this loop hands
            // each recorded intent to onStartCommand itself, with a new start id each time, until
            // two have arrived.
            await(app, "the service stopped and started", () -> {
                for (Intent i; (i = shadowOf(application).getNextStartedService()) != null; ) {
                    actions.add(i.getAction());
                    service.onStartCommand(i, 0, actions.size() + 1);
                }
                return actions.size() == 2;
            });
            assertEquals(List.of("net.jalrimex.android.pttclient.action.stopforeground",
                    "net.jalrimex.android.pttclient.action.startforeground"), actions);
            assertEquals(authenticated, app.awaitConnectionState(R.string.status_authenticated, 30_000));
        }
    }

    // ── job 19: keepalive alarms ──

    @Test
    public void theKeepaliveAlarmsSquawkAndPingTheServerAndComeAgain() throws Exception {
        try (StandInServerProcess server = StandInServerProcess.start(); AppStart.Launched app = AppStart.launch()) {
            authenticated(app);
            // The UDP keepalive goes once the server has answered the app's UDP probe.
            await(app, "the UDP path", () -> app().isUdpPathAvailable());
            String dni = app().getMyDni();
            // The shadow lists the alarms the app scheduled and can fire them.
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

            // The squawk alarm makes the app send a squawk, which the server logs and
            // acknowledges.
            fire(alarms, SessionKeepaliveReceiver.ACTION_SQUAWK);
            awaitServerLog(app, "squawk dni=" + dni);
            // logged reads the app's own log, where the acknowledgement is reported.
            await(app, "the squawk ack", () -> logged("squawk ack received"));
            fire(alarms, SessionKeepaliveReceiver.ACTION_UDP_KEEPALIVE);
            awaitServerLog(app, "udp keepalive dni=" + dni);
            // Each alarm schedules its next one.
            await(app, "both alarms again", () -> alarm(alarms, SessionKeepaliveReceiver.ACTION_SQUAWK) != null
                    && alarm(alarms, SessionKeepaliveReceiver.ACTION_UDP_KEEPALIVE) != null);
        }
    }

    // ── helpers ──

    private static void authenticated(AppStart.Launched app) throws InterruptedException {
        // Allows up to 60 seconds from launch to authentication.
        assertEquals(app.face.getString(R.string.status_authenticated),
                app.awaitConnectionState(R.string.status_authenticated, 60_000));
    }

    /** The dialer, as a long press on the radio face's talkgroup card opens it. */
    private static ChannelDialerActivity dialer() {
        ChannelDialerActivity dialer =
                Robolectric.buildActivity(ChannelDialerActivity.class).setup().get();
        // idle lets the first directory loads post their rows before the test reads them.
        idle();
        return dialer;
    }

    private static void assertDial(Activity dialer, String display, boolean goEnabled) {
        assertEquals(display, ((TextView) dialer.findViewById(R.id.text_dialer_display)).getText().toString());
        assertEquals(goEnabled, dialer.findViewById(R.id.btn_dialer_go).isEnabled());
    }

    private static void showTab(Activity directory, int position) {
        // The two directory screens use different pager ids.
        ViewPager2 pager = directory.findViewById(
                directory instanceof ContactsActivity ? R.id.pager_contacts : R.id.pager_channel_dialer);
        // false skips the scroll animation, so the tab becomes current at once.
        pager.setCurrentItem(position, false);
        idle();
    }

    /** The texts of the rows shown by the tab at {@code position} (0 recents, 1 groups, 2 peers). */
    private static List<String> rows(Activity directory, int position, int textId) {
        List<String> out = new ArrayList<>();
        // Null when the tab's fragment has no view yet; the list is then empty, and an await keeps
        // polling.
        View list = tabList(directory, position);
        if (list != null) {
            RecyclerView recycler = (RecyclerView) list;
            // Only rows laid out as children are read, so rows off screen are missed; that is why
            // newProcess sets a tall screen.
            for (int i = 0; i < recycler.getChildCount(); i++) {
                out.add(((TextView) recycler.getChildAt(i).findViewById(textId)).getText().toString());
            }
        }
        return out;
    }

    private static View row(AppStart.Launched app, Activity directory, int position, int textId, String text)
            throws InterruptedException {
        // Waits until the text is among the rows. Because rows reads children in order, the text's
        // index in that list equals the child index; the first match is used.
        await(app, "row " + text, () -> rows(directory, position, textId).contains(text));
        RecyclerView recycler = (RecyclerView) tabList(directory, position);
        return recycler.getChildAt(rows(directory, position, textId).indexOf(text));
    }

    private static View tabList(Activity directory, int position) {
        for (Fragment f : ((FragmentActivity) directory).getSupportFragmentManager()
                .getFragments()) {
            // Tab 0 is the recents fragment; tabs 1 and 2 are ContactListFragments, told apart by
            // their ARG_MODE.
            boolean tab = position == 0 ? f instanceof ChannelRecentsFragment
                    : f instanceof ContactListFragment && f.requireArguments().getInt(ContactListFragment.ARG_MODE)
                    == (position == 1 ? ContactListFragment.MODE_GROUPS : ContactListFragment.MODE_PEERS);
            // Fragments of tabs not yet shown have no view and are skipped.
            if (tab && f.getView() != null) {
                return f.getView().findViewById(R.id.recycler);
            }
        }
        return null;
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows appear as the adapter's items print.
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Only alarms set with a PendingIntent have an operation, and the action of its saved
            // intent identifies the alarm.
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the scheduled alarm of that action as AlarmManager does when it is due. */
    private static void fire(ShadowAlarmManager alarms, String action) {
        ShadowAlarmManager.ScheduledAlarm a = alarm(alarms, action);
        // Fails with the action's name when nothing with that action is scheduled.
        assertNotNull("no alarm " + action, a);
        alarms.fireAlarm(a);
    }

    /** Waits for a line of the stand-in server's log written since the test began. */
    private void awaitServerLog(AppStart.Launched app, String line) throws InterruptedException {
        await(app, "the server to log " + line, () -> {
            try {
                byte[] all = Files.readAllBytes(SERVER_LOG);
                // Only the bytes after serverLogStart are decoded.
                String since = new String(all, (int) serverLogStart, all.length - (int) serverLogStart,
                        StandardCharsets.UTF_8);
                // Matching the prefix and the newline as well keeps "tg=4200" from matching a line
                // that ends in "tg=42001".
                return since.contains("[ptt-standin] " + line + "\n");
            } catch (Exception e) {
                // A read failure is rethrown rather than treated as "not logged yet".
                throw new IllegalStateException(e);
            }
        });
    }
}
