/*
 * Lists contacts from PttContactRepository: group contacts for the resolved system id, or DNI peer
 * contacts, depending on the mode argument. The fragment depends on its activity being a
 * PttDirectoryHost. The host supplies the search query, the dial-pad filter flag and the highlight
 * DNI, and it handles row clicks, affiliation, scan-list updates and transmit key dialogs.
 * loadData runs on resume, when the host asks for a reload, and after each change made from the
 * long-press menus (scan toggle, label, removal). It queries in an AsyncTask and pushes the result
 * into the adapter. When the activity is not a host, loading and clicks do nothing.
 */
package net.jalrimex.android.ptttouch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.contacts.PttContactRepository;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Contact list: radio groups in {@link #MODE_GROUPS}, DNI peers in {@link #MODE_PEERS}.
 */
public class ContactListFragment extends Fragment implements PttDirectoryHost.ReloadableFragment {

    /**
     * Bundle key read in onCreate. In loadData any mode other than MODE_GROUPS loads DNI contacts,
     * and row highlighting only happens for MODE_PEERS.
     */
    public static final String ARG_MODE = "mode";
    public static final int MODE_GROUPS = 2;
    public static final int MODE_PEERS = 3;

    /**
     * Stays MODE_GROUPS when the fragment has no arguments or the arguments lack the mode key.
     */
    private int mMode = MODE_GROUPS;
    private ContactsRecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Stores the mode in the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read the mode again.
     */
    public static ContactListFragment newInstance(int mode) {
        ContactListFragment f = new ContactListFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_MODE, mode);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mMode = args.getInt(ARG_MODE, MODE_GROUPS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
        mRecyclerView = v.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ContactsRecyclerAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Short taps go to the host. Long presses open a menu chosen by contact type.
        mAdapter.setOnContactClickListener(this::handleClick);
        mAdapter.setOnContactLongClickListener(c -> {
            showRowMenu(c);
            return true;
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made in other screens appear when the user
        // returns.
        loadData();
    }

    @Override
    public void reloadFromParent() {
        loadData();
    }

    /**
     * Returns null both when the activity is not a PttDirectoryHost and when the fragment is
     * detached, because instanceof is false for null. Every caller checks for that.
     */
    private PttDirectoryHost host() {
        if (getActivity() instanceof PttDirectoryHost) {
            return (PttDirectoryHost) getActivity();
        }
        return null;
    }

    private void handleClick(PttContact c) {
        PttDirectoryHost h = host();
        if (h != null) {
            h.onContactRowClick(c);
        }
    }

    /**
     * Any contact that is not TYPE_DNI is treated as a group.
     */
    private void showRowMenu(PttContact c) {
        // type 1 = DNI peer
        if (c.getType() == PttContact.TYPE_DNI) {
            showPeerMenu(c);
        } else {
            showGroupMenu(c);
        }
    }

    private void showGroupMenu(PttContact c) {
        PttDirectoryHost h = host();
        if (h == null) return;
        // May return null. In that case the menu offers "add to scan", and toggleScanForGroup
        // tries to resolve the talkgroup again.
        Talkgroup tg = h.ensureTalkgroupForContact(c);
        boolean inScan = tg != null && tg.isScan();
        String[] items = {
                getString(R.string.contacts_menu_select_group),
                getString(inScan ? R.string.contacts_menu_remove_scan : R.string.contacts_menu_add_scan),
                getString(R.string.contacts_menu_tx_key),
                getString(R.string.contacts_menu_assign_label),
                getString(R.string.contacts_menu_remove_contact)
        };
        new AlertDialog.Builder(requireContext())
                .setItems(items, (d, which) -> {
                    // The indexes follow the order of the items array, so reordering the items
                    // requires changing these cases to match.
                    switch (which) {
                        case 0:
                            h.affiliateContact(c);
                            break;
                        case 1:
                            toggleScanForGroup(c, tg, h);
                            break;
                        case 2:
                            h.showTransmitKeyDialogForGroup(c.getIdentifier());
                            break;
                        case 3:
                            showLabelDialogGroup(c);
                            break;
                        case 4:
                            confirmRemove(c);
                            break;
                    }
                })
                .show();
    }

    /**
     * Flips the scan flag on the talkgroup object and persists it through the handler. The live
     * scan-list update is sent only while scanning is enabled app-wide. If no talkgroup can be
     * resolved, nothing changes and no reload happens.
     */
    private void toggleScanForGroup(PttContact contact, Talkgroup tg, PttDirectoryHost h) {
        Talkgroup row = tg != null ? tg : h.ensureTalkgroupForContact(contact);
        if (row == null) return;
        boolean next = !row.isScan();
        row.setScan(next);
        h.getTalkgroupHandler().updateTalkgroupScan(row.getID(), next);
        PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
        if (app.isScanEnabled()) {
            h.sendScanListUpdate(row.getID(), next);
        }
        loadData();
    }

    private void showPeerMenu(PttContact c) {
        String[] items = {
                getString(R.string.contacts_menu_send_message),
                getString(R.string.contacts_menu_call_private),
                getString(R.string.contacts_menu_assign_label),
                getString(R.string.contacts_menu_remove_contact)
        };
        new AlertDialog.Builder(requireContext())
                .setItems(items, (d, which) -> {
                    switch (which) {
                        // Uses the same "peerDni" extra key as ContactsActivity.onContactRowClick,
                        // so both paths open the same thread.
                        case 0: {
                            Intent in = new Intent(getContext(), MessageThreadActivity.class);
                            in.putExtra("peerDni", c.getIdentifier());
                            startActivity(in);
                            break;
                        }
                        case 1: {
                            // A private call is started through the same affiliation path as
                            // groups, with the peer contact passed as it is.
                            PttDirectoryHost h = host();
                            if (h != null) h.affiliateContact(c);
                            break;
                        }
                        case 2:
                            showLabelDialogDni(c.getIdentifier());
                            break;
                        case 3:
                            confirmRemove(c);
                            break;
                    }
                })
                .show();
    }

    /**
     * Peer labels are keyed by the DNI alone, whereas group labels are also keyed by system id.
     */
    private void showLabelDialogDni(String dni) {
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_assign_label, null, false);
        TextInputEditText edit = content.findViewById(R.id.edit_label);
        String existing = ContactLabelManager.getInstance(requireContext()).getLabel(dni);
        if (existing != null) {
            edit.setText(existing);
            edit.setSelection(existing.length());
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.assign_label_title)
                .setMessage(getString(R.string.assign_label_dni, dni))
                .setView(content)
                .setPositiveButton(R.string.action_save, (d, w) -> {
                    // A blank or whitespace-only entry is passed to setLabel as null rather than
                    // as an empty string.
                    String v = edit.getText() != null ? edit.getText().toString().trim() : "";
                    ContactLabelManager.getInstance(requireContext())
                            .setLabel(dni, v.length() > 0 ? v : null);
                    loadData();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showLabelDialogGroup(PttContact c) {
        PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
        // The system id is captured once, when the dialog is built, so the label shown and the
        // label saved use the same system even if the active system changes while the dialog is
        // open.
        String systemId = app.resolvedSystemId();
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_assign_label, null, false);
        TextInputEditText edit = content.findViewById(R.id.edit_label);
        String existing = ContactLabelManager.getInstance(requireContext()).getGroupLabel(systemId, c.getIdentifier());
        if (existing != null) {
            edit.setText(existing);
            edit.setSelection(existing.length());
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.contacts_label_group_title)
                .setMessage(getString(R.string.contacts_label_group_message, c.getIdentifier()))
                .setView(content)
                .setPositiveButton(R.string.action_save, (d, w) -> {
                    String v = edit.getText() != null ? edit.getText().toString().trim() : "";
                    ContactLabelManager.getInstance(requireContext())
                            .setGroupLabel(systemId, c.getIdentifier(), v.length() > 0 ? v : null);
                    loadData();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmRemove(PttContact c) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.contacts_remove_title)
                .setMessage(R.string.contacts_remove_message)
                .setPositiveButton(R.string.action_delete, (d, w) -> {
                    // Unlike the label dialog, the system id for a group removal is read when the
                    // user confirms. DNI removal is not scoped by system.
                    PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
                    if (c.getType() == PttContact.TYPE_DNI) {
                        PttContactRepository.getInstance(requireContext()).deleteDniContact(c.getIdentifier());
                    } else {
                        PttContactRepository.getInstance(requireContext())
                                .deleteGroupContact(app.resolvedSystemId(), c.getIdentifier());
                    }
                    Toast.makeText(getContext(), R.string.contacts_removed, Toast.LENGTH_SHORT).show();
                    loadData();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Picks one of three queries. With the dial-pad filter on, it takes the full list for the mode
     * and keeps only identifiers that start with the query's digits, ignoring the free-text
     * search. Otherwise a non-empty query goes to repo.search. Otherwise it returns the full list
     * for the mode.
     */
    private void loadData() {
        PttDirectoryHost h = host();
        if (h == null) return;
        // The query, filter flag, system id and repository are read here on the main thread,
        // before the background task starts.
        String q = h.getSearchQuery();
        boolean digitsOnly = h.usesDialPadFilter();
        String systemId = ((PttTouchApplication) requireActivity().getApplication()).resolvedSystemId();
        PttContactRepository repo = PttContactRepository.getInstance(requireContext());
        new AsyncTask<Void, Void, List<PttContact>>() {
            @Override
            protected List<PttContact> doInBackground(Void... voids) {
                // With a host whose usesDialPadFilter returns false, as ContactsActivity's does,
                // this branch is never taken.
                if (digitsOnly) {
                    List<PttContact> base = mMode == MODE_GROUPS
                            ? repo.getGroupContacts(systemId)
                            : repo.getDniContacts();
                    return filterPrefix(base, DialerAddressFormat.digitsOnly(q));
                }
                // The mode is not consulted in this branch, so every list fragment runs the same
                // search call.
                if (q != null && q.length() > 0) {
                    return repo.search(q, systemId);
                }
                return mMode == MODE_GROUPS
                        ? repo.getGroupContacts(systemId)
                        : repo.getDniContacts();
            }

            @Override
            protected void onPostExecute(List<PttContact> list) {
                // The fragment may have been detached while the query ran. Without this check,
                // callbacks would touch a fragment that is no longer attached.
                if (!isAdded()) return;
                mAdapter.setItems(list);
                PttDirectoryHost host = host();
                if (host == null || mRecyclerView == null) {
                    return;
                }
                String hl = host.getHighlightDni();
                // Looks for the first DNI row whose identifier equals the highlight value. If none
                // matches, the highlight stays set and a later load can still scroll to it.
                if (hl != null && hl.length() != 0 && mMode == MODE_PEERS) {
                    for (int i = 0; i < list.size(); i++) {
                        PttContact c = list.get(i);
                        if (c.getType() == PttContact.TYPE_DNI && hl.equals(c.getIdentifier())) {
                            final int row = i;
                            // Posted so the scroll runs after the RecyclerView has processed the
                            // new items. The highlight is then cleared so that later reloads do
                            // not scroll again.
                            mRecyclerView.post(() -> {
                                if (mRecyclerView != null) {
                                    mRecyclerView.scrollToPosition(row);
                                }
                                PttDirectoryHost h2 = host();
                                if (h2 != null) {
                                    h2.clearHighlightDni();
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns the input list itself when digits is null or empty. Otherwise it returns a new list
     * with the matches in their original order.
     */
    private static List<PttContact> filterPrefix(List<PttContact> in, String digits) {
        if (digits == null || digits.length() == 0) {
            return in;
        }
        List<PttContact> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            PttContact c = in.get(i);
            if (DialerAddressFormat.matchesDigitPrefix(c.getIdentifier(), digits)) {
                out.add(c);
            }
        }
        return out;
    }
}
