package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.app;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickDialogButton;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickDialogItem;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickPopupItem;
import static net.jalrimex.android.ptttouch.ScreenDriver.findText;
import static net.jalrimex.android.ptttouch.ScreenDriver.idle;
import static net.jalrimex.android.ptttouch.ScreenDriver.latestDialog;
import static net.jalrimex.android.ptttouch.ScreenDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.CallLog;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.standin.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The radio face's own jobs: transmit keys, the directory's contacts and the activity log. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {

    /**
     * The group channel every test uses; it shows in the recents as "4100 - Group".
     */
    private static final int GROUP = 4100;
    /**
     * A peer identifier derived from a fixed single key byte, so every test and every expected
     * display string sees the same value.
     */
    private static final String PEER = DniCalculator.deriveFromRawKeyBytes(new byte[]{7});

    @Before
    public void newProcess() throws Exception {
        // Must run before anything touches the label manager or contact repository, or they keep
        // the previous test's application context.
        ScreenDriver.forgetProcessSingletons();
        // Paired with the uninstall in platformKeystoreOff.
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void platformKeystoreOff() {
        AndroidKeyStoreStandIn.uninstall();
    }

    /** A group channel and a peer in history, as SocketService stores them on affiliation. */
    private static void channelsInHistory() {
        PttTouchApplication app = app();
        // Seconds, the unit Talkgroup and CallLog are given here.
        long now = System.currentTimeMillis() / 1000L;
        TalkgroupHandler talkgroups = new TalkgroupHandler(app, app);
        talkgroups.addTalkgroup(new Talkgroup(GROUP, "", now));
        // Math.abs of the string hash gives a non-negative channel id. The peer is stamped a
        // minute older than the group, so the two entries differ in recency.
        Talkgroup peer = new Talkgroup(Math.abs(PEER.hashCode()), PEER, now - 60);
        peer.setDeviceUUID(PEER);
        talkgroups.addTalkgroup(peer);
    }

    @Test
    public void transmitKeyPickedOnTheModeSheetShowsOnTheRecentsRowAndIsClearedFromTheRowMenu()
            throws Exception {
        PttTouchApplication app = app();
        channelsInHistory();
        // Makes the group the current target; the key picked on the mode sheet is then expected on
        // this group's recents row.
        app.setTargetTGID(GROUP);
        // A group key, as the key inventory screen makes one.
        GroupKeyEntry key = GroupKeyEntry.createNew("Ops key", 0L);
        // The key goes into the inventory before the radio face opens, so the pick dialog can
        // offer it.
        app.getGroupKeyInventory().put(key);

        RadioFaceActivity radio = ScreenDriver.launchRadioFace();
        // A long press on the mode tab opens the ModeBottomSheet; idle commits the fragment
        // transaction before the sheet is looked up by its tag.
        radio.findViewById(R.id.nav_mode).performLongClick();
        idle();
        Fragment sheet = radio.getSupportFragmentManager().findFragmentByTag(ModeBottomSheet.TAG);
        findText(sheet.requireView(), app.getString(R.string.mode_select_transmit_key)).performClick();
        // The dialog lists a key as its name, a middle dot and its key id.
        clickDialogItem("Ops key \u00b7 " + key.getKeyId());

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        String groupLine = "4100 - Group";
        // badgeOf returns null while the row is missing, so the wait keeps polling until the row
        // exists and also shows the ENC text.
        waitUntil("the ENC badge", () -> app.getString(R.string.contacts_row_enc)
                .equals(badgeOf(findRecentsRow(contacts, groupLine))));

        recentsRow(contacts, groupLine).findViewById(R.id.item_menu_button).performClick();
        clickPopupItem(app.getString(R.string.contacts_menu_tx_key));
        // Choosing "none" clears the key, and badgeOf then returns "" because the badge is hidden.
        clickDialogItem(app.getString(R.string.contacts_tx_key_none));
        waitUntil("no badge", () -> "".equals(badgeOf(findRecentsRow(contacts, groupLine))));
    }

    @Test
    public void labelsAssignedToAGroupAndAPeerShowInTheListsUntilCleared() throws Exception {
        PttTouchApplication app = app();
        channelsInHistory();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();

        // Tab positions used throughout: 0 recents, 1 groups, 2 peers.
        showTab(contacts, 1);
        // An unlabelled group shows its number as the primary text.
        contactRow(contacts, ContactListFragment.MODE_GROUPS, "4100").performLongClick();
        clickDialogItem(app.getString(R.string.contacts_menu_assign_label));
        enterLabel("Ops");
        // contactRow waits for the row and fails on timeout, so this line is itself the check that
        // the label replaced the number.
        contactRow(contacts, ContactListFragment.MODE_GROUPS, "Ops");
        showTab(contacts, 0);
        // The recents show a labelled group as the label followed by its id in parentheses.
        recentsRow(contacts, "Ops (4100)");

        showTab(contacts, 2);
        // Peers are listed under the dial display form of their identifier.
        String dashed = DialerAddressFormat.formatDialDisplay(PEER);
        contactRow(contacts, ContactListFragment.MODE_PEERS, dashed).performLongClick();
        clickDialogItem(app.getString(R.string.contacts_menu_assign_label));
        enterLabel("Alice");
        View peerRow = contactRow(contacts, ContactListFragment.MODE_PEERS, "Alice");
        // Once a peer is labelled, the label becomes the primary text and the dial form moves to
        // the secondary line.
        assertEquals(dashed, ((TextView) peerRow.findViewById(R.id.text_secondary)).getText().toString());

        // An empty label clears it: the group shows its id again.
        showTab(contacts, 1);
        contactRow(contacts, ContactListFragment.MODE_GROUPS, "Ops").performLongClick();
        clickDialogItem(app.getString(R.string.contacts_menu_assign_label));
        // Submitting an empty label removes the assignment.
        enterLabel("");
        contactRow(contacts, ContactListFragment.MODE_GROUPS, "4100");
    }

    @Test
    public void aRemovedPeerAndAChannelRemovedFromHistoryLeaveTheirLists() throws Exception {
        PttTouchApplication app = app();
        channelsInHistory();
        // A call the radio heard on the group, which keeps the group in the recents.
        new CallLogHandler(app, app).addCallLog(new CallLog(1, 0, 0, GROUP,
                System.currentTimeMillis() / 1000L, "G"));
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();

        recentsRow(contacts, "4100 - Group").findViewById(R.id.item_menu_button).performClick();
        // Removes the group from history only; the call logged above is what kept it listed.
        clickPopupItem(app.getString(R.string.contacts_menu_remove_history));
        waitUntil("the group gone from the recents",
                () -> findRecentsRow(contacts, "4100 - Group") == null);
        // The peer's row stays, so removal from history touches only the chosen channel.
        recentsRow(contacts, DialerAddressFormat.formatDialDisplay(PEER) + " - Private");

        showTab(contacts, 2);
        String dashed = DialerAddressFormat.formatDialDisplay(PEER);
        contactRow(contacts, ContactListFragment.MODE_PEERS, dashed).performLongClick();
        clickDialogItem(app.getString(R.string.contacts_menu_remove_contact));
        // Confirms the removal prompt; without this the contact stays.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the peer gone", () -> findContactRow(contacts, ContactListFragment.MODE_PEERS, dashed) == null);
        showTab(contacts, 0);
        // Removing the contact also takes it out of the recents, not just out of the peers tab.
        waitUntil("the peer gone from the recents",
                () -> findRecentsRow(contacts, dashed + " - Private") == null);
    }

    @Test
    public void activityLogListsTheChannelsCallsAndReloadsWhenTheServiceAnnouncesOne() throws Exception {
        PttTouchApplication app = app();
        app.setTargetTGID(GROUP);
        CallLogHandler log = new CallLogHandler(app, app);
        long now = System.currentTimeMillis() / 1000L;
        // The JOIN SocketService writes once authenticated on the channel.
        log.addCallLog(new CallLog(1, 0, 0, GROUP, now - 30, "JOIN"));
        // A phone's screen: Robolectric's default one leaves the log no height under the cards.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        RadioFaceActivity radio = ScreenDriver.launchRadioFace();
        RecyclerView list = radio.findViewById(R.id.activity_log_recycler);
        // Only the JOIN row is present before any broadcast.
        waitUntil("the JOIN row", () -> list.getChildCount() == 1);

        // A call received from the peer and one on another channel, then the broadcast the
        // service sends with them: only this channel's call joins the log.
        log.addCallLog(new CallLog(2, 0, 0, GROUP, now, "G", PEER, ""));
        // GROUP + 1 is another channel; its call must never reach this log.
        log.addCallLog(new CallLog(3, 0, 0, GROUP + 1, now, "G"));
        // Sent to the app's own package with the action the service uses; the activity reloads the
        // log when it arrives.
        radio.sendBroadcast(new Intent("net.jalrimex.android.pttclient.ACTIVITY_LOG_UPDATED")
                .setPackage(radio.getPackageName()));
        // Exactly two rows: if the other channel's call had joined, the count would be 3 and the
        // wait would time out.
        waitUntil("the call row", () -> list.getChildCount() == 2);
        // Oldest first: the JOIN, then the call with its caller.
        String joined = ((TextView) list.getChildAt(0).findViewById(R.id.text_log_event)).getText().toString();
        // The JOIN row's text begins with an em dash, the connected string and a middle dot. Only
        // that prefix is checked.
        assertTrue(joined, joined.startsWith("— " + app.getString(R.string.activity_log_connected) + " \u00b7 "));
        // The sender view shows the raw peer identifier, not its dial display form.
        assertEquals(PEER, ((TextView) list.getChildAt(1).findViewById(R.id.text_log_sender)).getText().toString());
    }

    // ── the directory's lists ──

    private static void enterLabel(String label) {
        // The label dialog's field; the positive button then saves what was typed.
        TextView edit = latestDialog().findViewById(R.id.edit_label);
        edit.setText(label);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void showTab(ContactsActivity contacts, int position) {
        ViewPager2 pager = contacts.findViewById(R.id.pager_contacts);
        // false switches pages without smooth scrolling; idle then lets the new tab create its
        // view.
        pager.setCurrentItem(position, false);
        idle();
    }

    /** The row's key badge, "" when hidden; null when there is no row. */
    private static String badgeOf(View row) {
        // null means the row is absent, and "" means the row is there with its badge hidden;
        // callers tell the two apart.
        if (row == null) {
            return null;
        }
        TextView badge = row.findViewById(R.id.tx_key_indicator);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static View recentsRow(ContactsActivity contacts, String line) throws InterruptedException {
        // The row is looked up again once the wait succeeds, because the supplier does not keep
        // the view it found.
        waitUntil("recents row " + line, () -> findRecentsRow(contacts, line) != null);
        return findRecentsRow(contacts, line);
    }

    private static View findRecentsRow(ContactsActivity contacts, String line) {
        for (Fragment f : contacts.getSupportFragmentManager().getFragments()) {
            // Returns the result of the first ChannelRecentsFragment, even when that fragment has
            // no matching row.
            if (f instanceof ChannelRecentsFragment) {
                return rowShowing(f, R.id.talkgroup_label, line);
            }
        }
        return null;
    }

    private static View contactRow(ContactsActivity contacts, int mode, String primary)
            throws InterruptedException {
        waitUntil("contact row " + primary, () -> findContactRow(contacts, mode, primary) != null);
        return findContactRow(contacts, mode, primary);
    }

    private static View findContactRow(ContactsActivity contacts, int mode, String primary) {
        for (Fragment f : contacts.getSupportFragmentManager().getFragments()) {
            // The groups and peers tabs are both ContactListFragment; only the ARG_MODE argument
            // tells them apart.
            if (f instanceof ContactListFragment
                    && f.requireArguments().getInt(ContactListFragment.ARG_MODE) == mode) {
                return rowShowing(f, R.id.text_primary, primary);
            }
        }
        return null;
    }

    /** The list row of a tab whose text view {@code textId} reads {@code text}, or null. */
    private static View rowShowing(Fragment tab, int textId, String text) {
        // A tab that has not built its view yet yields null, which the waiting callers treat as
        // "not there yet".
        if (tab.getView() == null) {
            return null;
        }
        RecyclerView list = tab.getView().findViewById(R.id.recycler);
        // Only rows currently attached to the RecyclerView are scanned, so a row scrolled out of
        // view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
