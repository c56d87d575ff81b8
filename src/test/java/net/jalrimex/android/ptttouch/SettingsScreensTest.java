/*
 * Drives the profile list, the about screen and the device settings screen through Robolectric.
 * The profile test creates a profile, sets it active, renames, duplicates and deletes it, and
 * checks the active label and badge after each step. Dialog fields are found through latestDialog,
 * and the name field by walking the dialog's decor view. The device settings test picks a list
 * value and types a text value, then checks each in the default shared preferences and as visible
 * text in the list. Rows are matched by their exact displayed text, and the helpers wait for lists
 * that refill after a change.
 */
package net.jalrimex.android.ptttouch;

import static net.jalrimex.android.ptttouch.ScreenDriver.app;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickDialogButton;
import static net.jalrimex.android.ptttouch.ScreenDriver.clickDialogItem;
import static net.jalrimex.android.ptttouch.ScreenDriver.findText;
import static net.jalrimex.android.ptttouch.ScreenDriver.idle;
import static net.jalrimex.android.ptttouch.ScreenDriver.latestDialog;
import static net.jalrimex.android.ptttouch.ScreenDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The radio's own settings screens: profiles, about and device settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void aProfileIsCreatedSetActiveRenamedDuplicatedAndDeletedUnderTheDefaultsTheme()
            throws Exception {
        PttTouchApplication app = app();
        ProfileListActivity screen = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        // The active (default) profile's theme, dark, is the app's.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        ListView list = screen.findViewById(R.id.profile_list);

        // The new-profile dialog has one text field, which nameField finds.
        screen.findViewById(R.id.btn_new_profile).performClick();
        nameField().setText("Field");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        openProfile(list, "Field");
        clickDialogItem(app.getString(R.string.profile_action_set_active));
        // The active label is the resource string formatted with the profile's name.
        assertEquals(app.getString(R.string.profiles_active_label, "Field"), activeLabel(screen));
        // The set-active step shows a badge on that profile's row.
        assertEquals(View.VISIBLE, row(list, "Field").findViewById(R.id.tv_active_badge).getVisibility());

        openProfile(list, "Field");
        clickDialogItem(app.getString(R.string.profile_action_rename));
        nameField().setText("Field team");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.profiles_active_label, "Field team"), activeLabel(screen));

        openProfile(list, "Field team");
        clickDialogItem(app.getString(R.string.profile_action_duplicate));
        // Duplicating pre-fills the name as the original name plus " (copy)".
        assertEquals("Field team (copy)", nameField().getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The copy's row may appear only after the list reloads, so the test waits for it.
        waitUntil("the copy", () -> row(list, "Field team (copy)") != null);

        // Deleting the active profile makes the default one active again.
        openProfile(list, "Field team");
        clickDialogItem(app.getString(R.string.profile_action_delete));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the deleted profile gone", () -> row(list, "Field team") == null);
        assertEquals(app.getString(R.string.profiles_active_label, "Default"), activeLabel(screen));

        // The default profile can only be set active.
        openProfile(list, app.getString(R.string.profile_default_suffix, "Default"));
        ListView actions = latestDialog().getListView();
        // A single action: set active is the only thing offered for the default profile.
        assertEquals(1, actions.getAdapter().getCount());
        assertEquals(app.getString(R.string.profile_action_set_active), actions.getAdapter().getItem(0));
    }

    @Test
    public void aboutShowsItsNotAvailableRowWithoutABootstrapToken() {
        // The app ships no bootstrap token in its assets.
        LinearLayout rows = Robolectric.buildActivity(AboutActivity.class).setup().get()
                .findViewById(R.id.about_rows_container);
        // Exactly one row: the bootstrap row, showing its not-available value.
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals(app().getString(R.string.about_bootstrap_section_title),
                ((TextView) row.findViewById(R.id.claim_label)).getText().toString());
        assertEquals(app().getString(R.string.about_bootstrap_not_available),
                ((TextView) row.findViewById(R.id.claim_value)).getText().toString());
        // The single row's divider is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.claim_divider).getVisibility());
    }

    @Test
    public void deviceSettingsStoreTheQuickReplyAndTheSignature() throws Exception {
        PttTouchApplication app = app();
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(androidx.preference.R.id.recycler_view);
        // The default shared preferences, where the test expects the preference screen's values to
        // land.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        preferenceRow(list, app.getString(R.string.pref_reply_title)).performClick();
        // Picking the "Alert" entry must store the value "alert".
        clickDialogItem("Alert");
        assertEquals("alert", prefs.getString("pref_reply", null));
        // The chosen entry then shows as visible text in the list.
        assertNotNull(findText(list, "Alert"));

        preferenceRow(list, app.getString(R.string.pref_signature_title)).performClick();
        idle();
        ((EditText) latestDialog().findViewById(android.R.id.edit)).setText("Unit 7");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The typed signature is stored, then shown as visible text in the list.
        assertEquals("Unit 7", prefs.getString("pref_signature", null));
        assertNotNull(findText(list, "Unit 7"));
    }

    private static View preferenceRow(RecyclerView list, String title) throws InterruptedException {
        waitUntil("preference " + title, () -> findText(list, title) != null);
        View v = findText(list, title);
        // Climbs from the title to the RecyclerView's direct child, the whole row, which is what
        // takes the click. The title was found under the list, so the climb always ends.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static EditText nameField() {
        // The first EditText in the dialog window, searched depth-first.
        return findEditText(latestDialog().getWindow().getDecorView());
    }

    private static EditText findEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) root).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String activeLabel(ProfileListActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_active_profile_label)).getText().toString();
    }

    /** Clicks the profile row showing {@code name}, which opens its actions. */
    private static void openProfile(ListView list, String name) throws InterruptedException {
        waitUntil("profile " + name, () -> row(list, name) != null);
        View row = row(list, name);
        // Maps the visible child to its adapter position, which performItemClick needs along with
        // the item id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static View row(ListView list, String name) {
        // Only rows currently attached to the ListView are compared.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_profile_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
