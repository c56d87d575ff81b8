/*
 * Opens every screen reachable from the radio face's menu sheet. For each menu row it opens the
 * sheet and taps the entry, takes the intent the face started, and builds that activity from it.
 * It then checks that the listed views exist and are shown. Started intents are taken from the
 * shadow in order, so the settings intents that onResume adds are drained before the loop. Two
 * deeper paths follow: contacts from the channel dialer's menu, and a new conversation from the
 * message list through the dialer to a thread.
 */
package net.jalrimex.android.ptttouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens every screen the way the app reaches it and checks that its main views are shown. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenOpensFromTheRadioFaceWithItsMainViews() throws Exception {
        // Rebuilds the process singletons from this test's application before any screen uses
        // them.
        ScreenDriver.forgetProcessSingletons();
        RadioFaceActivity face = ScreenDriver.launchRadioFace();
        assertShown(face, R.id.toolbar, R.id.card_talkgroup, R.id.card_channel_status,
                R.id.ptt_button, R.id.activity_log_recycler, R.id.bottom_nav);
        // onResume opens the battery and exact-alarm system settings; those are not this app's.
        while (shadowOf(face).getNextStartedActivity() != null) { }

        // Each row holds the sheet's menu item id, the activity that entry must start, and the
        // view ids that screen must show.
        Object[][] rows = {
                {R.id.menu_channel, ChannelDialerActivity.class, new int[]{
                        R.id.toolbar_channel_dialer, R.id.text_dialer_display, R.id.btn_dialer_go,
                        R.id.dial_0, R.id.tabs_channel_dialer, R.id.pager_channel_dialer}},
                {R.id.menu_contacts, ContactsActivity.class, new int[]{
                        R.id.toolbar_contacts, R.id.edit_contacts_search, R.id.tabs_contacts,
                        R.id.pager_contacts}},
                {R.id.menu_messages, MessageListActivity.class, new int[]{
                        // the list and its empty state swap once a background load ends
                        R.id.toolbar_message_list, R.id.fab_new_conversation}},
                {R.id.menu_key_inventory, KeyInventoryActivity.class, new int[]{
                        R.id.toolbar_key_inventory, R.id.key_inventory_list, R.id.btn_generate_key}},
                {R.id.menu_device_identity, DeviceIdentityActivity.class, new int[]{
                        R.id.toolbar_device_identity, R.id.text_dni, R.id.image_dni_qr}},
                {R.id.menu_profiles, ProfileListActivity.class, new int[]{
                        R.id.toolbar_profile_list, R.id.tv_active_profile_label, R.id.profile_list,
                        R.id.btn_new_profile}},
                {R.id.menu_server_settings, ServerPickActivity.class, new int[]{
                        R.id.toolbar_server_pick, R.id.server_list}},
                {R.id.menu_device_settings, DeviceSettingsActivity.class, new int[]{
                        R.id.toolbar_device_settings, R.id.settings_container,
                        androidx.preference.R.id.recycler_view}},
                {R.id.menu_about, AboutActivity.class, new int[]{
                        R.id.toolbar_about, R.id.about_rows_container}},
        };
        Activity channelDialer = null;
        Activity messageList = null;
        for (Object[] row : rows) {
            // The sheet closes after each pick, so it is opened again by a long press on Menu.
            face.findViewById(R.id.nav_menu).performLongClick();
            // Commits the sheet's fragment transaction so findFragmentByTag can see it.
            idle();
            DialogFragment sheet = (DialogFragment) face.getSupportFragmentManager()
                    .findFragmentByTag(MenuBottomSheet.TAG);
            assertNotNull(sheet);
            // The entries are looked up in the sheet's dialog window.
            sheet.getDialog().findViewById((int) row[0]).performClick();
            idle();
            // open takes the face's next started intent; an entry that starts nothing fails with
            // "not started".
            Activity screen = open(face, (Class<?>) row[1], (int[]) row[2]);
            // Kept for the second-level checks below.
            if (row[1] == ChannelDialerActivity.class) channelDialer = screen;
            if (row[1] == MessageListActivity.class) messageList = screen;
        }

        // Second level: the channel dialer's menu opens the contacts ...
        shadowOf(channelDialer).clickMenuItem(R.id.action_open_contacts);
        // Reads the dialer's own started intent, so the menu click must be the dialer's last
        // start.
        open(channelDialer, ContactsActivity.class, R.id.toolbar_contacts, R.id.pager_contacts);

        // ... and a new conversation goes from the message list through the dialer to a thread.
        messageList.findViewById(R.id.fab_new_conversation).performClick();
        Activity messageDialer = open(messageList, MessageDialerActivity.class,
                R.id.toolbar_channel_dialer, R.id.text_dialer_display, R.id.btn_dialer_go,
                R.id.pager_channel_dialer);
        // Each character presses one pad key; the sixteen digits then reach the thread as typed.
        ScreenDriver.press(messageDialer, "0000000000000018");
        messageDialer.findViewById(R.id.btn_dialer_go).performClick();
        Activity thread = open(messageDialer, MessageThreadActivity.class,
                R.id.toolbar_message_thread, R.id.list_messages, R.id.edit_compose, R.id.btn_send);
        // The typed digits must arrive unchanged as the peerDni extra.
        assertEquals("0000000000000018", thread.getIntent().getStringExtra("peerDni"));
        // The dialer finishes itself once it has opened the thread.
        assertTrue(messageDialer.isFinishing());
    }

    /** Takes the screen {@code from} started, launches it with that intent and checks its views. */
    private static Activity open(Activity from, Class<?> expected, int... viewIds) {
        // getNextStartedActivity removes the intent from the queue, so each start can be opened
        // only once.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " not started", started);
        // Compares the full class name, so a different screen with the same simple name still
        // fails.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<Activity>) expected, started)
                .setup().get();
        idle();
        assertShown(screen, viewIds);
        return screen;
    }

    private static void assertShown(Activity activity, int... viewIds) {
        for (int id : viewIds) {
            // isShown also requires every ancestor to be visible and attached, so a view inside a
            // hidden container fails.
            View view = activity.findViewById(id);
            String name = activity.getClass().getSimpleName() + " "
                    + activity.getResources().getResourceEntryName(id);
            assertNotNull(name + " missing", view);
            assertTrue(name + " not shown", view.isShown());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
