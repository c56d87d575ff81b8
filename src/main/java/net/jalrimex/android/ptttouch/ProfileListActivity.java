/*
 * Manages named profiles on one screen: it lists every profile from the application-wide
 * ProfileManager, marks the active one, and opens dialogs to create, rename, duplicate, delete or
 * activate a profile. The ListView is backed by the inner ProfileListAdapter, and reload() is the
 * single refresh point. reload() re-queries the manager, hands the new list to the adapter and
 * rewrites the active-profile label. Each dialog writes through the manager and then calls
 * reload(), so the list and the active badge never keep stale data after a change made here.
 */
package net.jalrimex.android.ptttouch;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.storage.ProfileDatabaseHandler;
import net.jalrimex.ptt.core.android.storage.ProfileManager;

public class ProfileListActivity extends AppCompatActivity {
    /**
     * Obtained from the application object in onCreate, so every read and write on this screen
     * goes to the same shared manager instance.
     */
    private ProfileManager profileManager;
    private ProfileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_profile_list);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_profiles);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        profileManager = ((PttTouchApplication) getApplication()).getProfileManager();

        ListView listView = findViewById(R.id.profile_list);
        adapter = new ProfileListAdapter();
        listView.setAdapter(adapter);
        // Only the row position is passed on; showRowActions resolves it to a profile through the
        // adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> showRowActions(position));

        findViewById(R.id.btn_new_profile).setOnClickListener(v -> showNewProfileDialog());

        // On a first start both this call and the one in onResume run, so the profiles are queried
        // twice.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up changes made while another screen was in front, such as a
        // different active profile.
        reload();
    }

    /**
     * Replaces the adapter's whole list with a fresh query instead of patching rows, so the order
     * and contents always match the manager.
     */
    private void reload() {
        List<ProfileDatabaseHandler.Profile> profiles = profileManager.getAllProfiles();
        adapter.setProfiles(profiles);
        adapter.notifyDataSetChanged();

        // Show active profile name
        long activeId = profileManager.getActiveProfileId();
        TextView activeLabel = findViewById(R.id.tv_active_profile_label);
        // If no listed profile has the active id, the loop ends without a match and the label
        // keeps its previous text.
        for (ProfileDatabaseHandler.Profile p : profiles) {
            if (p.id == activeId) {
                activeLabel.setText(getString(R.string.profiles_active_label, p.name));
                break;
            }
        }
    }

    /**
     * A default profile is offered only "set active", so it cannot be renamed, duplicated or
     * deleted from this screen.
     */
    private void showRowActions(int position) {
        ProfileDatabaseHandler.Profile profile = adapter.getItem(position);
        if (profile == null) return;

        String[] actions;
        if (profile.isDefault) {
            actions = new String[]{ getString(R.string.profile_action_set_active) };
        } else {
            actions = new String[]{
                    getString(R.string.profile_action_set_active),
                    getString(R.string.profile_action_rename),
                    getString(R.string.profile_action_duplicate),
                    getString(R.string.profile_action_delete)
            };
        }

        String[] finalActions = actions;
        new AlertDialog.Builder(this)
                .setTitle(profile.name)
                .setItems(actions, (dialog, which) -> {
                    // The action is matched by label text rather than by index because the two
                    // menus differ. For example, index 1 means rename for a normal profile, but
                    // that index does not exist for the default profile.
                    String action = finalActions[which];
                    if (action.equals(getString(R.string.profile_action_set_active))) {
                        profileManager.setActiveProfileId(profile.id);
                        Toast.makeText(this, R.string.profile_activated, Toast.LENGTH_SHORT).show();
                        // Reloading moves the active badge and rewrites the header label to the
                        // newly activated profile.
                        reload();
                    } else if (action.equals(getString(R.string.profile_action_rename))) {
                        showRenameDialog(profile);
                    } else if (action.equals(getString(R.string.profile_action_duplicate))) {
                        showDuplicateDialog(profile);
                    } else if (action.equals(getString(R.string.profile_action_delete))) {
                        showDeleteConfirmation(profile);
                    }
                })
                .show();
    }

    /**
     * Single-line plain-text field shared by the three name dialogs; a null initial value or hint
     * leaves that property unset.
     */
    private EditText makeNameField(String initial, String hint) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if (initial != null) input.setText(initial);
        if (hint != null) input.setHint(hint);
        return input;
    }

    private void showNewProfileDialog() {
        EditText input = makeNameField(null, getString(R.string.profile_name_hint));
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_profile_title)
                .setView(input)
                .setPositiveButton(R.string.profile_create, (d, w) -> {
                    // Trimming makes a name of only spaces count as empty. The positive button
                    // still closes the dialog, so after the toast the user has to open it again.
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, R.string.profile_name_required, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long id = profileManager.createProfile(name);
                    // A negative id from createProfile is treated as failure, and the list is not
                    // reloaded.
                    if (id < 0) {
                        Toast.makeText(this, R.string.profile_create_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showRenameDialog(ProfileDatabaseHandler.Profile profile) {
        EditText input = makeNameField(profile.name, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_profile_title)
                .setView(input)
                .setPositiveButton(R.string.profile_rename, (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, R.string.profile_name_required, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The result of renameProfile is not checked, so the list reloads even if
                    // nothing changed.
                    profileManager.renameProfile(profile.id, name);
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDuplicateDialog(ProfileDatabaseHandler.Profile profile) {
        // The field is pre-filled by formatting the copy-suffix string resource with the source
        // profile's name.
        EditText input = makeNameField(getString(R.string.profile_copy_suffix, profile.name), null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.duplicate_profile_title)
                .setView(input)
                .setPositiveButton(R.string.profile_duplicate, (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, R.string.profile_name_required, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long newId = profileManager.duplicateProfile(profile.id, name);
                    if (newId < 0) {
                        Toast.makeText(this, R.string.profile_duplicate_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDeleteConfirmation(ProfileDatabaseHandler.Profile profile) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_profile_title)
                .setMessage(getString(R.string.delete_profile_message, profile.name))
                .setPositiveButton(R.string.profile_delete, (d, w) -> {
                    // The active id is read before the delete, so the comparison below uses the
                    // profile that was active when the user confirmed.
                    long activeId = profileManager.getActiveProfileId();
                    profileManager.deleteProfile(profile.id);
                    // If we deleted the active profile, switch to first remaining
                    if (profile.id == activeId) {
                        List<ProfileDatabaseHandler.Profile> remaining = profileManager.getAllProfiles();
                        // The replacement is simply the first entry in the order getAllProfiles
                        // returns.
                        profileManager.setActiveProfileId(remaining.get(0).id);
                        Toast.makeText(this, R.string.switched_to_default_profile, Toast.LENGTH_SHORT).show();
                    }
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Holds the list object passed to setProfiles as-is; row ids are the profile database ids.
     */
    private class ProfileListAdapter extends BaseAdapter {
        private List<ProfileDatabaseHandler.Profile> profiles = new ArrayList<>();

        void setProfiles(List<ProfileDatabaseHandler.Profile> profiles) {
            // Replaces the reference only, so the caller must then call notifyDataSetChanged, as
            // reload does.
            this.profiles = profiles;
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public ProfileDatabaseHandler.Profile getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return profiles.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when one is given, and a row is inflated only when
            // none is.
            if (convertView == null) {
                convertView = LayoutInflater.from(ProfileListActivity.this)
                        .inflate(R.layout.profile_list_row, parent, false);
            }

            ProfileDatabaseHandler.Profile profile = profiles.get(position);
            TextView nameView = convertView.findViewById(R.id.tv_profile_name);
            TextView badgeView = convertView.findViewById(R.id.tv_active_badge);

            nameView.setText(profile.isDefault
                    ? getString(R.string.profile_default_suffix, profile.name)
                    : profile.name);

            // Visibility is set in both directions because a recycled row may still show the badge
            // from a profile it displayed before. The active id is asked of the manager once for
            // each row that is bound.
            boolean active = profile.id == profileManager.getActiveProfileId();
            badgeView.setVisibility(active ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }
}
