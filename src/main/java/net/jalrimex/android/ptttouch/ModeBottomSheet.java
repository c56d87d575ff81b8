/*
 * Offers context actions for the application's current target in a bottom sheet, building its rows
 * when the view is created. A "P" target with a valid peer value gets direct message (which only
 * shows a coming-soon toast), send alert and scan toggle; any other target gets transmit-key
 * selection and scan toggle. Actions reach the rest of the app through broadcasts limited to this
 * package, play a profile tone where relevant, and dismiss the sheet.
 */
package net.jalrimex.android.ptttouch;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.audio.PttTonePlayer;
import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.hardware.DeviceProfile;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DniCalculator;

/**
 * Bottom sheet for contextual mode actions (DM, alerts, scan, keys).
 */
public class ModeBottomSheet extends BottomSheetDialogFragment {

	public static final String TAG = "ModeBottomSheet";

	/**
	 * Initialized in onViewCreated; tone playback relies on that having run first.
	 */
	private final DeviceProfile deviceProfile = new DeviceProfile();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bottom_sheet_mode, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deviceProfile.init();
		PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
		LinearLayout list = view.findViewById(R.id.mode_items);
		String chatType = app.getTargetTGType();
		String peerDni = app.getTargetPeerDni();
		// Both the "P" type and a valid peer value are needed; otherwise the talkgroup actions are
		// shown.
		boolean peerChat = "P".equals(chatType) && DniCalculator.isValid(peerDni);

		if (peerChat) {
			String label = ContactLabelManager.getInstance(requireContext()).resolveLabel(peerDni);
			addItem(list, getString(R.string.mode_direct_message, label), v -> {
				Toast.makeText(requireContext(), R.string.menu_coming_soon, Toast.LENGTH_SHORT).show();
			});
			addItem(list, getString(R.string.mode_send_alert), v -> confirmSendAlert(peerDni));
			addItem(list, getString(R.string.mode_toggle_scan), v -> toggleScan());
		} else {
			addItem(list, getString(R.string.mode_select_transmit_key),
					v -> showTransmitKeyDialog(String.valueOf(app.getTargetTGID())));
			addItem(list, getString(R.string.mode_toggle_scan), v -> toggleScan());
		}
	}

	private void addItem(LinearLayout list, String label, View.OnClickListener listener) {
		TextView row = (TextView) LayoutInflater.from(list.getContext())
				.inflate(R.layout.mode_sheet_item, list, false);
		row.setText(label);
		row.setOnClickListener(listener);
		list.addView(row);
	}

	private void confirmSendAlert(String peerDni) {
		String label = ContactLabelManager.getInstance(requireContext()).resolveLabel(peerDni);
		new AlertDialog.Builder(requireActivity()).setTitle(R.string.alert_confirm_title)
				.setMessage(getString(R.string.alert_confirm_message, label))
				.setPositiveButton(R.string.alert_confirm_send, (d, w) -> {
					Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.SEND_PTT_ALERT");
					// Limiting the broadcast to this package means only this app's receivers get
					// the alert request.
					intent.setPackage(requireContext().getPackageName());
					intent.putExtra("peerDni", peerDni);
					requireContext().sendBroadcast(intent);
					playProfileTone("TONE_ALERT_TX_CONFIRM", ToneGenerator.TONE_PROP_ACK, 150);
					Toast.makeText(requireContext(), R.string.alert_sent, Toast.LENGTH_SHORT).show();
					dismiss();
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void toggleScan() {
		PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
		// The flag is flipped first so the tone and the broadcast both use the new state, e.g.
		// scan off becomes on and plays TONE_SCAN_ON.
		boolean next = !app.isScanEnabled();
		app.setScanEnabled(next);
		if (next) {
			playProfileTone("TONE_SCAN_ON", ToneGenerator.TONE_PROP_PROMPT, 150);
		} else {
			playProfileTone("TONE_SCAN_OFF", ToneGenerator.TONE_PROP_NACK, 150);
		}
		Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
		intent.setPackage(requireContext().getPackageName());
		intent.putExtra("scanEnabled", next);
		requireContext().sendBroadcast(intent);
		// Both broadcasts are sent before the sheet is dismissed.
		sendActivityRefresh();
		dismiss();
	}

	private void showTransmitKeyDialog(String tgId) {
		PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
		GroupKeyInventory keys = app.getGroupKeyInventory();
		List<GroupKeyEntry> entries = keys.getAll();
		// labels and ids are parallel lists, so a dialog index maps straight to a key id.
		ArrayList<String> labels = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		labels.add(getString(R.string.transmit_key_none));
		// Index 0 is the "none" row with a null key id, so choosing it passes null to setTxKeyId.
		ids.add(null);
		long now = System.currentTimeMillis();
		for (GroupKeyEntry entry : entries) {
			labels.add(entry.getLabel() + " \u00b7 " + entry.getKeyId()
					+ (entry.isExpired(now) ? getString(R.string.transmit_key_expired_suffix) : ""));
			ids.add(entry.getKeyId());
		}
		new AlertDialog.Builder(requireActivity())
				.setTitle(getString(R.string.transmit_key_dialog_title, tgId))
				.setItems(labels.toArray(new String[0]), (d, which) -> {
					// E.g. tapping the third row (which = 2) selects the second inventory entry's
					// key id.
					String selected = ids.get(which);
					// If the id does not parse, no key is set but the refresh and dismiss below
					// still run.
					try {
						keys.setTxKeyId(Integer.parseInt(tgId), selected);
					} catch (NumberFormatException ignored) {
						// Talkgroup id is not numeric; nothing to update.
					}
					sendActivityRefresh();
					dismiss();
				}).show();
	}

	private void sendActivityRefresh() {
		Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_ACTIVITY_FRAGMENT");
		intent.setPackage(requireContext().getPackageName());
		requireContext().sendBroadcast(intent);
	}

	private void playProfileTone(String key, int toneType, int durationMs) {
		PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
		// The profile key, fallback tone type and duration are passed through unchanged to the
		// tone player.
		PttTonePlayer.play(deviceProfile, app.getProfileManager(), key, toneType, durationMs);
	}
}
