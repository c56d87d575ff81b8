/*
 * Fills the Recents tab by merging talkgroup and call log history from the host activity's
 * handlers on a background AsyncTask. When the host asks for DNI-only recents, the merged list is
 * narrowed to DNI rows. When the host uses the dial-pad filter and the query is non-empty, rows
 * are then narrowed to those whose DNI or group id matches the query digits through
 * matchesDigitPrefix. Data loads on every onResume and whenever the host calls reloadFromParent.
 * Row taps and menu requests are forwarded to the host. Both are ignored when the activity is not
 * a PttDirectoryHost.
 */
package net.jalrimex.android.ptttouch;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;

/**
 * Merged Recents tab built from talkgroup and call log history.
 */
public class ChannelRecentsFragment extends Fragment implements PttDirectoryHost.ReloadableFragment {

    private ChannelHistoryRecyclerAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
        RecyclerView recycler = v.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ChannelHistoryRecyclerAdapter();
        recycler.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(item -> {
            PttDirectoryHost host = host();
            if (host == null) {
                return;
            }
            host.onRecentRowClick(item);
        });
        mAdapter.setOnItemMenuClickListener((anchor, item) -> {
            PttDirectoryHost host = host();
            if (host == null) {
                return;
            }
            host.showChannelOptions(anchor, item);
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void reloadFromParent() {
        loadData();
    }

    @Nullable
    private PttDirectoryHost host() {
        // Also returns null when the fragment is detached, since a null activity fails the
        // instanceof check.
        if (!(getActivity() instanceof PttDirectoryHost)) {
            return null;
        }
        return (PttDirectoryHost) getActivity();
    }

    private void loadData() {
        PttDirectoryHost act = host();
        if (act == null) {
            return;
        }
        // Host settings are read on the main thread before the task starts. The background work
        // then uses only these captured values and the host's handlers.
        final String query = DialerAddressFormat.digitsOnly(act.getSearchQuery());
        final boolean dialerRules = act.usesDialPadFilter();
        final boolean dniOnly = act.dniRecentsOnly();
        final PttTouchApplication app = (PttTouchApplication) requireActivity().getApplication();
        new AsyncTask<Void, Void, ArrayList<ChannelHistoryItem>>() {
            @Override
            protected ArrayList<ChannelHistoryItem> doInBackground(Void... voids) {
                // The merge is given the user's own TGID and DNI from the application, along with
                // both handlers.
                ArrayList<ChannelHistoryItem> all = ChannelHistoryItem.mergeHistory(
                        act.getTalkgroupHandler(),
                        act.getCallLogHandler(),
                        app.getMyTGID(),
                        app.getMyDni());
                ArrayList<ChannelHistoryItem> out = new ArrayList<>();
                if (dniOnly) {
                    for (int i = 0; i < all.size(); i++) {
                        ChannelHistoryItem item = all.get(i);
                        if (item.isDniTarget()) {
                            out.add(item);
                        }
                    }
                } else {
                    out.addAll(all);
                }
                // Returns the list unfiltered when the host does not use dial-pad filtering or the
                // query has no digits.
                if (!dialerRules || query.length() == 0) {
                    return out;
                }
                ArrayList<ChannelHistoryItem> filtered = new ArrayList<>();
                for (int i = 0; i < out.size(); i++) {
                    ChannelHistoryItem item = out.get(i);
                    // A DNI row is matched on its 16-digit DNI string, and a group row on its
                    // group id written in decimal.
                    String target = item.isDniTarget()
                            ? item.getDni16()
                            : String.valueOf(item.getGroupId());
                    if (DialerAddressFormat.matchesDigitPrefix(target, query)) {
                        filtered.add(item);
                    }
                }
                return filtered;
            }

            @Override
            protected void onPostExecute(ArrayList<ChannelHistoryItem> items) {
                // The task can finish after the fragment has been removed, so its result is
                // dropped unless the fragment is still added.
                if (!isAdded()) {
                    return;
                }
                mAdapter.setItems(items);
            }
        }.execute();
    }
}
