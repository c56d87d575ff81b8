/*
 * Displays merged Recents rows from a private list of ChannelHistoryItem values, binding each row
 * to a label, a last-contact time, a scan marker and an encryption-key marker. A tap on a row goes
 * to the click listener. A long press or the row's menu button goes to the menu listener, with the
 * pressed view as the anchor. setItems replaces the whole list and redraws every row. Labels and
 * key state are looked up from the application at bind time, so a rebind shows current values.
 */
package net.jalrimex.android.ptttouch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.storage.GroupKeyInventory;
import net.jalrimex.ptt.core.crypto.GroupKeyEntry;

/**
 * Adapter for merged Recents rows from {@link ChannelHistoryItem} lists.
 */
public class ChannelHistoryRecyclerAdapter extends RecyclerView.Adapter<ChannelHistoryRecyclerAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(ChannelHistoryItem item);
    }

    public interface OnItemMenuClickListener {
        void onItemMenuClick(View anchor, ChannelHistoryItem item);
    }

    /**
     * The adapter owns this list. setItems copies entries into it, so later changes to the
     * caller's list object do not change what is shown.
     */
    private final List<ChannelHistoryItem> mItems = new ArrayList<>();
    private OnItemClickListener mClickListener;
    private OnItemMenuClickListener mMenuClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mClickListener = listener;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        this.mMenuClickListener = listener;
    }

    /**
     * A null argument leaves the list empty. notifyDataSetChanged redraws all rows rather than
     * animating individual changes.
     */
    public void setItems(List<ChannelHistoryItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel_history_row, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final ChannelHistoryItem item = mItems.get(position);
        holder.bind(item);
        // Listeners are set again on every bind because holders are reused across positions. Each
        // lambda captures the item bound at this moment. With no listener set, a tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onItemClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (mMenuClickListener != null) {
                mMenuClickListener.onItemMenuClick(v, item);
                return true;
            }
            // With no menu listener, the long press is not consumed.
            return false;
        });
        holder.menuButton.setOnClickListener(v -> {
            if (mMenuClickListener != null) {
                mMenuClickListener.onItemMenuClick(v, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns null for any position outside the list, such as RecyclerView.NO_POSITION, which is
     * -1, instead of throwing.
     */
    @Nullable
    public ChannelHistoryItem getItemAt(int adapterPosition) {
        if (adapterPosition < 0 || adapterPosition >= mItems.size()) {
            return null;
        }
        return mItems.get(adapterPosition);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView lastContact;
        final TextView scanIndicator;
        final TextView txKeyIndicator;
        final ImageView menuButton;

        Holder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.talkgroup_label);
            lastContact = itemView.findViewById(R.id.last_contact_text);
            scanIndicator = itemView.findViewById(R.id.scan_indicator);
            txKeyIndicator = itemView.findViewById(R.id.tx_key_indicator);
            menuButton = itemView.findViewById(R.id.item_menu_button);
        }

        void bind(@NonNull ChannelHistoryItem item) {
            Context ctx = itemView.getContext();
            PttTouchApplication app = (PttTouchApplication) ctx.getApplicationContext();
            ContactLabelManager labelManager = ContactLabelManager.getInstance(ctx);
            String systemId = app.resolvedSystemId();
            // The label depends on the contact labels and the application's resolved system id,
            // both read again on each bind.
            label.setText(item.getEffectiveDisplayLine(labelManager, systemId));

            lastContact.setText(
                    ContactsActivity.formatLastContactForUi(ctx, item.getLastContactEpoch()));

            // The scan marker appears only on group rows that are scanned, never on DNI rows.
            if (!item.isDniTarget() && item.isScan()) {
                scanIndicator.setVisibility(View.VISIBLE);
            } else {
                scanIndicator.setVisibility(View.GONE);
            }

            // DNI rows never show a key marker, and the key inventory is not consulted for them.
            if (item.isDniTarget()) {
                txKeyIndicator.setVisibility(View.GONE);
                return;
            }

            // The marker is hidden when the group has no transmit key id. With a key id whose
            // entry is missing or expired at the current time, it shows the warning text.
            // Otherwise it shows the encrypted text. Any exception during the lookup hides the
            // marker instead of failing the bind.
            String txKeyId;
            try {
                GroupKeyInventory inv = app.getGroupKeyInventory();
                txKeyId = inv.getTxKeyId(item.getGroupId());
                if (txKeyId == null || txKeyId.length() == 0) {
                    txKeyIndicator.setVisibility(View.GONE);
                    return;
                }
                GroupKeyEntry entry = inv.get(txKeyId);
                long now = System.currentTimeMillis();
                if (entry == null || entry.isExpired(now)) {
                    txKeyIndicator.setText(R.string.contacts_row_key_warn);
                } else {
                    txKeyIndicator.setText(R.string.contacts_row_enc);
                }
                txKeyIndicator.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                txKeyIndicator.setVisibility(View.GONE);
            }
        }
    }
}
