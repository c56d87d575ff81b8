/*
 * Holds the directory actions that ContactsActivity tabs share: affiliating to a group or DNI
 * target over the socket, keeping scan flags in sync, removing history, and picking a transmit
 * key. Every action that changes stored data ends in reloadDirectoryFragments(), which refreshes
 * each hosted fragment that implements the reload callback. The talkgroup-lookup helpers search in
 * a fixed order: the object attached to the item, then the current system, then any system. Only
 * the ensure... helpers insert a group row when none is found. The scan toggle and the
 * channel-options menu both use this order.
 */
package net.jalrimex.android.ptttouch;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.socket.client.Socket;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Shared affiliate / scan / history actions for {@link ContactsActivity} tabs.
 */
final class PttDirectoryActions {
    private static final String TAG = "PttDirectoryActions";

    /**
     * Item ids for the channel-options popup, compared in its click listener; the display order is
     * passed separately when each item is added.
     */
    private static final int POPUP_MENU_SELECT = 1;
    private static final int POPUP_MENU_SCAN = 2;
    private static final int POPUP_MENU_REMOVE = 3;
    private static final int POPUP_MENU_TX_KEY = 5;

    private final AppCompatActivity activity;
    private final TalkgroupHandler talkgroupHandler;
    private final CallLogHandler callLogHandler;
    /**
     * The user's own talkgroup id as text, used as the local side when call logs for a peer are
     * deleted.
     */
    private final String myTgidStr;

    PttDirectoryActions(AppCompatActivity activity,
                        TalkgroupHandler talkgroupHandler,
                        CallLogHandler callLogHandler,
                        String myTgidStr) {
        this.activity = activity;
        this.talkgroupHandler = talkgroupHandler;
        this.callLogHandler = callLogHandler;
        this.myTgidStr = myTgidStr;
    }

    /**
     * Returns true only when the affiliate event was emitted. A locked target, a missing or
     * disconnected socket, or any exception makes it show a toast and return false.
     */
    boolean emitAffiliate(Object talkgroupIdentifier) {
        PttTouchApplication app = (PttTouchApplication) activity.getApplication();
        // Comparing against Boolean.TRUE makes a null lock state count as unlocked.
        if (Boolean.TRUE.equals(app.getTargetTGLocked())) {
            Toast.makeText(activity, R.string.target_locked, Toast.LENGTH_SHORT).show();
            return false;
        }
        Socket socket = app.getSocket();
        if (socket == null || !socket.connected()) {
            Toast.makeText(activity, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            // The raw DSA public key is sent when present and non-empty; otherwise the encoded RSA
            // key is sent, both as Base64 without line wraps.
            byte[] dsaPub = app.getMyDsaPublicKeyRawBytes();
            String pubKeyB64;
            if (dsaPub != null && dsaPub.length > 0) {
                pubKeyB64 = PttAndroidBase64.encodeNoWrap(dsaPub);
            } else {
                // A failed cast here ends up in the catch block below, like any other exception
                // from building or sending the event.
                pubKeyB64 = PttAndroidBase64.encodeNoWrap(((RSAPublicKey) app.getMyPublicKey()).getEncoded());
            }
            // The argument order is the target id, then the user's own label, then the key, so the
            // receiver gets three values in that order.
            socket.emit("affiliate", talkgroupIdentifier, app.getMyTGLabel(), pubKeyB64);
            Log.d("IO_EMIT_AFFILIATE", talkgroupIdentifier + "," + app.getMyTGLabel());
            Toast.makeText(activity, R.string.affiliate_sent, Toast.LENGTH_SHORT).show();
            // When the host is running as a channel dialer it closes right after a successful
            // affiliate.
            if (activity instanceof PttDirectoryHost && ((PttDirectoryHost) activity).isChannelDialer()) {
                activity.finish();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "emitAffiliate", e);
            Toast.makeText(activity, R.string.affiliate_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    void affiliateChannelItem(ChannelHistoryItem item) {
        if (item.isDniTarget()) {
            // DNI targets go out as the DNI string, groups as the numeric group id, so the socket
            // payload carries a string or a number depending on the target type.
            emitAffiliate(item.getDni16());
        } else {
            emitAffiliate(item.getGroupId());
        }
    }

    void affiliateContact(PttContact contact) {
        Object id;
        if (contact.getType() == PttContact.TYPE_DNI) {
            id = contact.getIdentifier();
        } else {
            try {
                // Group identifiers are sent as integers; a non-numeric identifier makes the
                // method return silently, with no toast and no emit.
                id = Integer.parseInt(contact.getIdentifier());
            } catch (NumberFormatException e) {
                return;
            }
        }
        emitAffiliate(id);
    }

    /**
     * Returns null for null items and DNI targets. For a group it returns the existing talkgroup,
     * or inserts a placeholder group row with an empty name and type "G" and returns that.
     */
    Talkgroup ensureTalkgroupForHistoryItem(ChannelHistoryItem item) {
        if (item == null || item.isDniTarget()) {
            return null;
        }
        Talkgroup tg = item.getTalkgroup();
        if (tg != null) {
            return tg;
        }
        tg = talkgroupHandler.getTalkgroup(item.getGroupId());
        if (tg != null) {
            return tg;
        }
        tg = talkgroupHandler.getTalkgroupAnySystem(item.getGroupId());
        if (tg != null) {
            return tg;
        }

        // Group talkgroup rows can be synthesized; DNI peers are never stored in talkgroup.
        long ts = item.getLastContactEpoch();
        // Timestamps are in epoch seconds; a last contact of zero or less falls back to the
        // current time.
        if (ts <= 0) {
            ts = System.currentTimeMillis() / 1000L;
        }
        Talkgroup newTg = new Talkgroup(item.getGroupId(), "", ts);
        newTg.setTgType("G");
        talkgroupHandler.addTalkgroup(newTg);
        // The row is read back after inserting so that the caller gets the stored talkgroup
        // instead of the local object. If the current-system lookup misses, the any-system lookup
        // is used.
        tg = talkgroupHandler.getTalkgroup(item.getGroupId());
        if (tg != null) {
            return tg;
        }
        return talkgroupHandler.getTalkgroupAnySystem(item.getGroupId());
    }

    /**
     * Same lookup-then-create order as the history version, for group contacts only. A non-numeric
     * identifier returns null, and a new row is stamped with the current time in seconds.
     */
    Talkgroup ensureTalkgroupForContact(PttContact contact) {
        if (contact == null || contact.getType() != PttContact.TYPE_GROUP) {
            return null;
        }

        int groupId;
        try {
            groupId = Integer.parseInt(contact.getIdentifier());
        } catch (NumberFormatException e) {
            return null;
        }

        Talkgroup tg = talkgroupHandler.getTalkgroup(groupId);
        if (tg != null) {
            return tg;
        }
        tg = talkgroupHandler.getTalkgroupAnySystem(groupId);
        if (tg != null) {
            return tg;
        }

        long ts = System.currentTimeMillis() / 1000L;
        Talkgroup newTg = new Talkgroup(groupId, "", ts);
        newTg.setTgType("G");
        talkgroupHandler.addTalkgroup(newTg);
        tg = talkgroupHandler.getTalkgroup(groupId);
        if (tg != null) {
            return tg;
        }
        return talkgroupHandler.getTalkgroupAnySystem(groupId);
    }

    /**
     * Broadcasts a scan-list change for one talkgroup; isScan true asks for it to be added and
     * false for it to be removed.
     */
    void sendScanListUpdate(int targetTGId, boolean isScan) {
        Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_SCAN_LIST");
        intent.putExtra("targetTGID", targetTGId);
        intent.putExtra("isScan", isScan);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    void removeChannelFromHistory(ChannelHistoryItem item) {
        PttTouchApplication app = (PttTouchApplication) activity.getApplication();
        Talkgroup tg = item.getTalkgroup();
        if (tg != null) {
            // The scan list is told to drop the group only when the item was being scanned and
            // scanning is enabled, and this happens before its talkgroup row is deleted.
            if (item.isScan() && app.isScanEnabled()) {
                sendScanListUpdate(tg.getID(), false);
            }
            talkgroupHandler.deleteTalkgroup(tg);
        }
        // The peer key matches how the target is addressed: the DNI string, or the group id in
        // decimal, for example "4021" for group 4021.
        String peerId = item.isDniTarget() ? item.getDni16() : String.valueOf(item.getGroupId());
        callLogHandler.deleteCallLogsMatchingPeer(myTgidStr, peerId);
        reloadDirectoryFragments();
    }

    void showChannelOptions(View anchor, ChannelHistoryItem item) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        // The Select entry shows the last-contact time formatted for display, joined after the
        // label with a middle dot.
        String dateStr = ContactsActivity.formatLastContactForUi(activity, item.getLastContactEpoch());
        popup.getMenu().add(Menu.NONE, POPUP_MENU_SELECT, 0,
                activity.getString(R.string.contacts_menu_select) + " · " + dateStr);
        int order = 1;
        // The lookup here only reads, so the menu label can say "add to scan" for a group that has
        // no stored row yet; the row is created only if that item is picked.
        if (item.canToggleScan()) {
            Talkgroup tg = item.getTalkgroup();
            if (tg == null) {
                tg = talkgroupHandler.getTalkgroup(item.getGroupId());
            }
            if (tg == null) {
                tg = talkgroupHandler.getTalkgroupAnySystem(item.getGroupId());
            }
            boolean inScan = tg != null && tg.isScan();
            popup.getMenu().add(Menu.NONE, POPUP_MENU_SCAN, order++,
                    activity.getString(inScan
                            ? R.string.contacts_menu_remove_scan
                            : R.string.contacts_menu_add_scan));
        }
        popup.getMenu().add(Menu.NONE, POPUP_MENU_REMOVE, order++,
                activity.getString(R.string.contacts_menu_remove_history));
        if (!item.isDniTarget()) {
            popup.getMenu().add(Menu.NONE, POPUP_MENU_TX_KEY, order++,
                    activity.getString(R.string.contacts_menu_tx_key));
        }

        popup.setOnMenuItemClickListener(menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == POPUP_MENU_SELECT) {
                affiliateChannelItem(item);
            } else if (itemId == POPUP_MENU_SCAN) {
                // This may insert a placeholder talkgroup, so toggling scan works for history
                // entries that were never stored.
                Talkgroup tg = ensureTalkgroupForHistoryItem(item);
                if (tg != null) {
                    boolean newValue = !tg.isScan();
                    // The in-memory object and the stored flag are both updated; the broadcast
                    // below is sent only when scanning is globally enabled.
                    tg.setScan(newValue);
                    talkgroupHandler.updateTalkgroupScan(tg.getID(), newValue);
                    PttTouchApplication app = (PttTouchApplication) activity.getApplication();
                    if (app.isScanEnabled()) {
                        sendScanListUpdate(tg.getID(), newValue);
                    }
                    reloadDirectoryFragments();
                }
            } else if (itemId == POPUP_MENU_REMOVE) {
                removeChannelFromHistory(item);
            } else if (itemId == POPUP_MENU_TX_KEY) {
                showTransmitKeyDialogForGroup(String.valueOf(item.getGroupId()));
            }
            // Returning true marks every click as handled, including ids not matched above.
            return true;
        });
        popup.show();
    }

    /**
     * Builds parallel label and id lists so that the index the dialog reports picks the matching
     * key id.
     */
    void showTransmitKeyDialogForGroup(String targetId) {
        PttTouchApplication app = (PttTouchApplication) activity.getApplication();
        GroupKeyInventory inventory = app.getGroupKeyInventory();
        List<GroupKeyEntry> keys = inventory.getAll();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // Entry 0 is the "none" choice, and it maps to a null key id.
        labels.add(activity.getString(R.string.contacts_tx_key_none));
        ids.add(null);
        long now = System.currentTimeMillis();
        for (int i = 0; i < keys.size(); i++) {
            GroupKeyEntry e = keys.get(i);
            String label = e.getLabel() + " · " + e.getKeyId()
                    + (e.isExpired(now) ? activity.getString(R.string.contacts_tx_key_expired_suffix) : "");
            labels.add(label);
            ids.add(e.getKeyId());
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.contacts_tx_key_title, targetId))
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    String keyId = ids.get(which);
                    try {
                        // A target id that does not parse as an integer saves nothing, but the
                        // fragments are still reloaded.
                        int tgid = Integer.parseInt(targetId);
                        inventory.setTxKeyId(tgid, keyId);
                    } catch (NumberFormatException ignored) {
                    }
                    reloadDirectoryFragments();
                })
                .show();
    }

    void reloadDirectoryFragments() {
        // Only fragments that implement ReloadableFragment are refreshed; the others are left as
        // they are.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PttDirectoryHost.ReloadableFragment) {
                ((PttDirectoryHost.ReloadableFragment) f).reloadFromParent();
            }
        }
    }
}
