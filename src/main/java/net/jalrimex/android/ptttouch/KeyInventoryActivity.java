/*
 * Lists the group keys held in the application's GroupKeyInventory and lets the user generate,
 * rename, set expiry on, delete and share them. onCreate builds talkgroup and call-log handlers
 * scoped to the active system, fills the list through reload, and sends taps and long presses to
 * showEntryActions, which dispatches to the prompt methods. Every edit calls reload afterwards so
 * the list rereads the inventory. Sharing gathers recipients that have a pinned public key and
 * lets the user tick them in a dialog. runShareOffers then sends one offer at a time on a
 * background thread and reports the success and failure counts back on the UI thread.
 */
package net.jalrimex.android.ptttouch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.realtime.KeyShareManager;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.Talkgroup;
import net.jalrimex.ptt.core.protocol.PttEmitAck;
import net.jalrimex.ptt.core.socketio.SocketIoChannels;

import org.json.JSONObject;

public class KeyInventoryActivity extends AppCompatActivity {

    private static final String TAG = "KeyInventory";

    /**
     * Taken from the application in onCreate; the prompt methods write to it and reload reads it
     * back.
     */
    private GroupKeyInventory inventory;
    private TalkgroupHandler talkgroupHandler;
    private CallLogHandler callLogHandler;
    /**
     * Holds its own copy of the inventory list, so it only changes when reload runs.
     */
    private KeyInventoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_inventory);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_key_inventory);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_key_inventory);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // Both handlers get the same active system id, so the recipient lookups in the share
        // dialog see talkgroups and call history from one system.
        PttTouchApplication application = (PttTouchApplication) getApplication();
        String activeSystemId = application.getActiveSystemId();
        talkgroupHandler = new TalkgroupHandler(this, application);
        talkgroupHandler.setActiveSystemId(activeSystemId);
        callLogHandler = new CallLogHandler(this, application);
        callLogHandler.setActiveSystemId(activeSystemId);
        inventory = application.getGroupKeyInventory();

        ListView listView = findViewById(R.id.key_inventory_list);
        adapter = new KeyInventoryAdapter(this);
        listView.setAdapter(adapter);
        // Fills the list once at startup; later refreshes come only from the edit paths.
        reload();

        findViewById(R.id.btn_generate_key).setOnClickListener(v -> promptGenerate());

        // A click and a long press open the same action dialog; the long-press handler returns
        // true so the event counts as consumed.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            GroupKeyEntry entry = adapter.getItem(position);
            showEntryActions(entry);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            GroupKeyEntry entry = adapter.getItem(position);
            showEntryActions(entry);
            return true;
        });
    }

    /**
     * setEntries copies the list and tolerates null, which shows an empty list.
     */
    private void reload() {
        adapter.setEntries(inventory.getAll());
    }

    // -------------------------------------------------------------------------
    // Generate
    // -------------------------------------------------------------------------

    private void promptGenerate() {
        // Inflated with a null parent because the AlertDialog supplies the container when the view
        // is set.
        View view = getLayoutInflater().inflate(R.layout.dialog_key_inventory_text_input, null);
        final EditText input = view.findViewById(R.id.dialog_key_inventory_input);
        input.setHint(R.string.key_label_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        new AlertDialog.Builder(this)
                .setTitle(R.string.generate_key_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // The label is trimmed before use, so input that is only spaces gives an
                        // empty label, and the row then shows the key id instead.
                        GroupKeyEntry entry = GroupKeyEntry.createNew(
                                input.getText().toString().trim(), 0L);
                        // A false result from put is reported as a full inventory; the new entry
                        // is discarded and the list is not reloaded.
                        if (!inventory.put(entry)) {
                            Toast.makeText(this, R.string.key_inventory_full, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        reload();
                    } catch (Exception e) {
                        Log.e(TAG, "generate", e);
                        Toast.makeText(this, R.string.key_generate_failed, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // -------------------------------------------------------------------------
    // Per-key actions
    // -------------------------------------------------------------------------

    private void showEntryActions(final GroupKeyEntry entry) {
        if (entry == null) return;
        String[] items = {
                getString(R.string.key_action_share),
                getString(R.string.key_action_rename),
                getString(R.string.key_action_expiry),
                getString(R.string.key_action_delete)
        };
        new AlertDialog.Builder(this)
                .setTitle(entry.getKeyId())
                .setItems(items, (dialog, which) -> {
                    // The indexes follow the order of items above (share, rename, expiry, delete),
                    // so reordering that array means changing these branches too.
                    if (which == 0) {
                        promptShare(entry);
                    } else if (which == 1) {
                        promptRename(entry);
                    } else if (which == 2) {
                        promptExpiry(entry);
                    } else if (which == 3) {
                        // Removes by key id at once, with no confirmation step.
                        inventory.remove(entry.getKeyId());
                        reload();
                    }
                })
                .show();
    }

    /**
     * Recipients shown in the share dialog: DNI contacts from the merged channel history and
     * DNIs derived from saved Talkgroup rows, limited to those with a stored pinned public key.
     */
    private static void collectRecipientDnis(TalkgroupHandler talkgroupHandler,
                                               CallLogHandler callLogHandler,
                                               PttTouchApplication application,
                                               ArrayList<String> outDnis,
                                               ArrayList<String> outLabels) {
        // Keyed by 16-digit DNI, so each peer appears once and keeps first-seen order; history
        // entries go in first, so their display line wins over a talkgroup row for the same DNI.
        LinkedHashMap<String, String> seen = new LinkedHashMap<>();
        ArrayList<ChannelHistoryItem> hist = ChannelHistoryItem.mergeHistory(
                talkgroupHandler, callLogHandler, application.getMyTGID(), application.getMyDni());
        for (int i = 0; i < hist.size(); i++) {
            ChannelHistoryItem item = hist.get(i);
            // Only history entries that target a DNI are used; null items are skipped.
            if (item == null || !item.isDniTarget()) {
                continue;
            }
            String peer = item.getDni16();
            // The peer must be exactly 16 characters and pass DniCalculator.isValid before the
            // pinned-key lookup.
            if (peer == null || peer.length() != 16 || !DniCalculator.isValid(peer)) {
                continue;
            }
            if (!hasPinnedPublicKey(talkgroupHandler, peer)) {
                continue;
            }
            seen.put(peer, item.getDisplayLine());
        }
        List<Talkgroup> groups = talkgroupHandler.getAllTalkgroups();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Talkgroup tg = groups.get(i);
                if (tg == null || tg.getDeviceUUID() == null) {
                    continue;
                }
                // The device UUID is reduced to its digits before the same 16-digit and validity
                // checks the history loop applies.
                String dni = DialerAddressFormat.digitsOnly(tg.getDeviceUUID());
                if (dni.length() != 16 || !DniCalculator.isValid(dni)) {
                    continue;
                }
                // This row's own public key is checked directly, so no second lookup by device
                // UUID is needed.
                if (tg.getPublicKey() == null || tg.getPublicKey().length() <= 0) {
                    continue;
                }
                if (seen.containsKey(dni)) {
                    continue;
                }
                String extra;
                if (tg.getLabel() != null && tg.getLabel().length() > 0) {
                    extra = tg.getLabel();
                } else {
                    extra = DialerAddressFormat.formatDialDisplay(dni);
                }
                // The label is the formatted DNI, a dash, then the row label; with no row label
                // the formatted DNI appears on both sides.
                seen.put(dni, DialerAddressFormat.formatDialDisplay(dni) + " \u2014 " + extra);
            }
        }
        // Written as two parallel lists, so index i in outDnis and outLabels always describes the
        // same recipient.
        for (Map.Entry<String, String> e : seen.entrySet()) {
            outDnis.add(e.getKey());
            outLabels.add(e.getValue());
        }
    }

    /**
     * True only when a talkgroup row whose device UUID equals the 16-character peer string has a
     * non-empty public key; null input or another length returns false.
     */
    private static boolean hasPinnedPublicKey(TalkgroupHandler talkgroupHandler, String peer16) {
        if (talkgroupHandler == null || peer16 == null || peer16.length() != 16) {
            return false;
        }
        Talkgroup row = talkgroupHandler.getTalkgroupByDeviceUUID(peer16);
        return row != null && row.getPublicKey() != null && row.getPublicKey().length() > 0;
    }

    private void promptShare(final GroupKeyEntry entry) {
        final PttTouchApplication app = (PttTouchApplication) getApplication();
        // Sharing needs a live socket, so the dialog is not built at all when the socket is
        // missing or disconnected.
        if (app.getSocket() == null || !app.getSocket().connected()) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        final View root = getLayoutInflater().inflate(R.layout.dialog_key_share_recipients, null);
        final ListView listView = root.findViewById(R.id.share_recipient_list);
        View header = getLayoutInflater().inflate(R.layout.dialog_key_share_header, listView, false);
        View footer = getLayoutInflater().inflate(R.layout.dialog_key_share_footer, listView, false);
        final EditText manualInput = footer.findViewById(R.id.share_recipient_manual);
        final Button addManualBtn = footer.findViewById(R.id.share_recipient_add);

        // dnis, labels and checked are shared by the adapter, the row click handler, the
        // manual-add button and the send button; index i in each refers to the same recipient.
        final ArrayList<String> dnis = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        collectRecipientDnis(talkgroupHandler, callLogHandler, app, dnis, labels);
        // Header and footer are added as non-selectable, so clicks on them do not toggle anything.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);

        final SparseBooleanArray checked = new SparseBooleanArray();
        final ShareRecipientAdapter recipientAdapter = new ShareRecipientAdapter(this, labels, checked);
        listView.setAdapter(recipientAdapter);
        // Selection is tracked in checked rather than by the ListView, so its built-in choice mode
        // is turned off.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // ListView positions count the header rows. With one header, position 1 maps to dnis index
        // 0, and the footer position maps to dnis.size() and is rejected below.
        final int hCount = listView.getHeaderViewsCount();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            int idx = position - hCount;
            if (idx < 0 || idx >= dnis.size()) {
                return;
            }
            // Toggles the tick, then redraws so the checkbox shows the new state.
            checked.put(idx, !checked.get(idx, false));
            recipientAdapter.notifyDataSetChanged();
        });

        addManualBtn.setOnClickListener(v -> {
            // Manual entries are reduced to digits, then must be a valid 16-digit DNI, not this
            // device's own DNI, have a pinned public key and not already be listed.
            String p = DialerAddressFormat.digitsOnly(manualInput.getText().toString());
            if (p.length() != 16 || !DniCalculator.isValid(p)) {
                Toast.makeText(this, R.string.key_share_invalid_dni, Toast.LENGTH_SHORT).show();
                return;
            }
            String self = DialerAddressFormat.digitsOnly(app.getMyDni());
            if (self.length() == 16 && p.equals(self)) {
                Toast.makeText(this, R.string.key_share_cannot_self, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!hasPinnedPublicKey(talkgroupHandler, p)) {
                Toast.makeText(this, R.string.key_share_no_pinned_key, Toast.LENGTH_SHORT).show();
                return;
            }
            for (int i = 0; i < dnis.size(); i++) {
                if (dnis.get(i).equals(p)) {
                    Toast.makeText(this, R.string.key_share_already_in_list, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // A new entry is added at the end and starts unticked, because checked has no value
            // yet for its index.
            dnis.add(p);
            labels.add(getString(R.string.key_share_added_label, DialerAddressFormat.formatDialDisplay(p)));
            recipientAdapter.notifyDataSetChanged();
            manualInput.setText("");
        });

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.key_share_title);
        b.setView(root);
        b.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = b.create();
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.key_share_send),
                (DialogInterface.OnClickListener) null);
        // The send button is wired after showing so the dialog stays open when nothing is selected.
        dialog.setOnShowListener(dlg -> {
            // getButton can return null, so the guard avoids a crash if the positive button was
            // not created.
            Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (send == null) {
                return;
            }
            send.setOnClickListener(v -> {
                ArrayList<String> selected = new ArrayList<>();
                // Collects the ticked DNIs in list order; ticks are keyed by index, so this relies
                // on dnis never being reordered.
                for (int i = 0; i < dnis.size(); i++) {
                    if (checked.get(i, false)) {
                        selected.add(dnis.get(i));
                    }
                }
                if (selected.isEmpty()) {
                    Toast.makeText(this, R.string.key_share_select_one, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes before sending starts, so nothing stays on screen while the
                // background batch waits for acks.
                dialog.dismiss();
                runShareOffers(app, entry, selected);
            });
        });
        dialog.show();
    }

    private void runShareOffers(final PttTouchApplication app, final GroupKeyEntry entry,
                                  final ArrayList<String> recipients) {
        final TalkgroupHandler tgh = talkgroupHandler;
        final GroupKeyInventory inv = inventory;
        new Thread(() -> {
            // Built on the worker thread around the application's current socket, together with
            // the talkgroup handler and inventory captured above.
            KeyShareManager ksm = new KeyShareManager(
                    SocketIoChannels.wrap(app.getSocket()), app, tgh, inv);
            int ok = 0;
            int bad = 0;
            for (int i = 0; i < recipients.size(); i++) {
                final String peer = recipients.get(i);
                // Created with zero permits for each recipient, so tryAcquire blocks until this
                // offer's own ack calls release.
                final Semaphore sem = new Semaphore(0);
                // A one-element array lets the ack callback write the result. It stays -1 only if
                // no ack arrives in time. Acks without a JSONObject, or that fail to parse, become 0.
                // Only code 200 counts as success.
                final int[] code = new int[]{-1};
                ksm.sendOffer(peer, entry.getKeyId(), new PttEmitAck() {
                    @Override
                    public void call(Object... args) {
                        try {
                            if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
                                JSONObject ack = (JSONObject) args[0];
                                code[0] = ack.optInt("code", 0);
                            } else {
                                code[0] = 0;
                            }
                        } catch (Exception ignored) {
                            code[0] = 0;
                        } finally {
                            sem.release();
                        }
                    }
                });
                // Wait for the ack so offers are sent one after another; an offer whose ack does
                // not come within 10 s counts as failed.
                try {
                    // The return value is ignored. On a timeout code stays -1 and counts as a
                    // failure, and a late ack writes only to its own array and semaphore, never to
                    // the next recipient's.
                    sem.tryAcquire(10, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    // An interrupt ends the loop early; recipients not yet tried are counted
                    // neither as successes nor failures, but the result toast is still shown.
                    break;
                }
                if (code[0] == 200) {
                    ok++;
                } else {
                    bad++;
                }
            }
            final int okFinal = ok;
            final int badFinal = bad;
            // The toast must be shown on the UI thread, so the counts are posted back through
            // runOnUiThread.
            runOnUiThread(() ->
                    Toast.makeText(this,
                            getString(R.string.key_share_result, okFinal, badFinal),
                            Toast.LENGTH_LONG).show());
        }, "key-share-batch").start();
    }

    private void promptRename(final GroupKeyEntry entry) {
        View view = getLayoutInflater().inflate(R.layout.dialog_key_inventory_text_input, null);
        final EditText input = view.findViewById(R.id.dialog_key_inventory_input);
        // Prefilled with the current label so the user edits it rather than retyping it.
        input.setText(entry.getLabel());
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new AlertDialog.Builder(this)
                .setTitle(R.string.key_rename_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // The entry object is changed before saving. reload runs whether or not
                        // updateEntry succeeds, so the list always reflects what the inventory
                        // holds; exceptions are only logged.
                        entry.setLabel(input.getText().toString().trim());
                        if (!inventory.updateEntry(entry)) {
                            Toast.makeText(this, R.string.key_update_failed, Toast.LENGTH_SHORT).show();
                        }
                        reload();
                    } catch (Exception e) {
                        Log.e(TAG, "rename", e);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void promptExpiry(final GroupKeyEntry entry) {
        View view = getLayoutInflater().inflate(R.layout.dialog_key_inventory_text_input, null);
        final EditText input = view.findViewById(R.id.dialog_key_inventory_input);
        input.setHint(R.string.key_expiry_hint);
        // Number input without a sign flag, so the keyboard normally offers digits only.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.key_expiry_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Empty input, non-numeric input or a value beyond int range throws here,
                        // and the catch below shows the invalid-number toast.
                        int days = Integer.parseInt(input.getText().toString().trim());
                        long until;
                        // Zero or fewer days stores 0L, which the list shows as no expiry.
                        if (days <= 0) {
                            until = 0L;
                        } else {
                            // The 24L literal makes the product a long. For example, 30 days gives
                            // 2,592,000,000 ms, which would overflow an int; 7 days adds
                            // 604,800,000 ms.
                            until = System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L;
                        }
                        entry.setValidUntilMs(until);
                        if (!inventory.updateEntry(entry)) {
                            Toast.makeText(this, R.string.key_update_failed, Toast.LENGTH_SHORT).show();
                        }
                        reload();
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.key_invalid_number, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // -------------------------------------------------------------------------
    // List adapter
    // -------------------------------------------------------------------------

    private final class KeyInventoryAdapter extends BaseAdapter {
        /**
         * Filled only through setEntries, which replaces the whole contents each time.
         */
        private final List<GroupKeyEntry> entries = new ArrayList<>();
        private final Context ctx;

        KeyInventoryAdapter(Context context) {
            this.ctx = context;
        }

        void setEntries(List<GroupKeyEntry> list) {
            entries.clear();
            if (list != null) {
                entries.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public GroupKeyEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(ctx).inflate(R.layout.item_key_inventory, parent, false);
            }
            GroupKeyEntry entry = entries.get(position);
            TextView title = row.findViewById(R.id.key_item_title);
            TextView sub = row.findViewById(R.id.key_item_sub);

            String label = entry.getLabel();
            // Shows the label when it is non-empty, otherwise the key id; a null label would throw
            // here.
            title.setText(label.length() > 0 ? label : entry.getKeyId());

            String expiry;
            // A positive validUntilMs means an expiry is set. It is printed as month/day/year and
            // hours:minutes with US formatting in the device's default time zone, and the expired
            // suffix is added when isExpired is true for the current time.
            if (entry.getValidUntilMs() > 0) {
                SimpleDateFormat fmt = new SimpleDateFormat(
                        "MM/dd/yy HH:mm", Locale.US);
                expiry = getString(R.string.key_expiry_until,
                        fmt.format(new Date(entry.getValidUntilMs())))
                        + (entry.isExpired(System.currentTimeMillis()) ? getString(R.string.key_expired_suffix) : "");
            } else {
                expiry = getString(R.string.key_no_expiry);
            }
            // The subtitle always starts with the key id, so entries with a label can still be
            // told apart by id.
            sub.setText(entry.getKeyId() + " \u2014 " + expiry);
            return row;
        }
    }

    /**
     * Holds the same labels list and checked array instances as promptShare, so manual additions
     * and toggles appear after notifyDataSetChanged without any copying.
     */
    private static final class ShareRecipientAdapter extends BaseAdapter {
        private final Context ctx;
        private final ArrayList<String> labels;
        private final SparseBooleanArray checked;

        ShareRecipientAdapter(Context context, ArrayList<String> labels,
                                SparseBooleanArray checked) {
            this.ctx = context;
            this.labels = labels;
            this.checked = checked;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(ctx).inflate(R.layout.item_share_recipient_check, parent, false);
            }
            CheckBox cb = row.findViewById(R.id.share_recipient_check);
            TextView txt = row.findViewById(android.R.id.text1);
            txt.setText(labels.get(position));
            // Rows are recycled, so the checkbox state is set from checked on every bind instead
            // of being kept in the view.
            cb.setChecked(checked.get(position, false));
            return row;
        }
    }
}
