/*
 * Inflates bottom_sheet_menu in onCreateView. onViewCreated then binds nine menu item ids, and
 * each one starts its activity and closes the sheet.
 */
package net.jalrimex.android.ptttouch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet menu with navigation entries that open the app's activities.
 */
public class MenuBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "MenuBottomSheet";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wireActivity(view, R.id.menu_channel, ChannelDialerActivity.class);
        wireActivity(view, R.id.menu_device_identity, DeviceIdentityActivity.class);
        wireActivity(view, R.id.menu_device_settings, DeviceSettingsActivity.class);
        wireActivity(view, R.id.menu_server_settings, ServerPickActivity.class);
        wireActivity(view, R.id.menu_about, AboutActivity.class);
        wireActivity(view, R.id.menu_profiles, ProfileListActivity.class);
        wireActivity(view, R.id.menu_key_inventory, KeyInventoryActivity.class);
        wireActivity(view, R.id.menu_messages, MessageListActivity.class);
        wireActivity(view, R.id.menu_contacts, ContactsActivity.class);
    }

    /**
     * Each click starts the activity from the fragment's context and then dismisses the sheet, so
     * it does not stay open behind the new screen; every id passed in must exist in the inflated
     * layout.
     */
    private void wireActivity(View root, int menuItemId, Class<?> activityClass) {
        root.findViewById(menuItemId).setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), activityClass));
            dismiss();
        });
    }
}
