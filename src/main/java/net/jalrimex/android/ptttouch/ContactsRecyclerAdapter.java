/*
 * Adapts a list of PttContact objects into RecyclerView rows. setItems replaces the adapter's own
 * copy of the list and redraws, onBindViewHolder hands each contact to Holder.bind and attaches
 * click and long-click handlers, and the listener fields are read only when a row is tapped.
 * Holder shows a group icon or an upper-case initial as the avatar, a label and a hyphenated
 * identifier as text, and a lock icon for direct contacts that reflects whether a peer public key
 * is stored.
 */
package net.jalrimex.android.ptttouch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.messaging.PttContact;

public class ContactsRecyclerAdapter extends RecyclerView.Adapter<ContactsRecyclerAdapter.Holder> {

    public interface OnContactClickListener {
        void onContactClick(PttContact contact);
    }

    public interface OnContactLongClickListener {
        boolean onContactLongClick(PttContact contact);
    }

    /**
     * The adapter keeps its own list, so later changes to the caller's list do not reach the rows
     * until setItems is called again.
     */
    private final List<PttContact> mItems = new ArrayList<>();
    private OnContactClickListener mListener;
    private OnContactLongClickListener mLongListener;

    public void setOnContactClickListener(OnContactClickListener listener) {
        mListener = listener;
    }

    public void setOnContactLongClickListener(OnContactLongClickListener listener) {
        mLongListener = listener;
    }

    /**
     * A null argument empties the adapter rather than failing.
     */
    public void setItems(List<PttContact> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        // The whole list is replaced, so every visible row is redrawn rather than animated item by
        // item.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ptt_contact_row, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        PttContact c = mItems.get(position);
        holder.bind(c);
        // Handlers are re-created on each bind so they capture the contact now shown in this
        // recycled row. Because the listener fields are read at click time, a listener set after
        // binding still takes effect.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onContactClick(c);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (mLongListener != null) {
                return mLongListener.onContactLongClick(c);
            }
            // Returning false leaves the long press unconsumed when no long-click listener is set.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns null for an out-of-range position instead of throwing, so callers must check the
     * result.
     */
    public PttContact getItemAt(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        private final TextView mInitial;
        private final ImageView mGroupIcon;
        private final TextView mPrimary;
        private final TextView mSecondary;
        private final ImageView mLock;

        Holder(View itemView) {
            super(itemView);
            mInitial = itemView.findViewById(R.id.text_avatar_initial);
            mGroupIcon = itemView.findViewById(R.id.image_avatar_group);
            mPrimary = itemView.findViewById(R.id.text_primary);
            mSecondary = itemView.findViewById(R.id.text_secondary);
            mLock = itemView.findViewById(R.id.image_lock);
        }

        /**
         * Any type other than TYPE_DNI falls into the group branch for text and lock, even when
         * its avatar shows an initial.
         */
        void bind(PttContact c) {
            // type 2: group contact
            if (c.getType() == PttContact.TYPE_GROUP) {
                mGroupIcon.setVisibility(View.VISIBLE);
                mGroupIcon.setImageResource(R.drawable.ic_ptt_contact_group_avatar);
                mInitial.setVisibility(View.GONE);
            } else {
                mGroupIcon.setVisibility(View.GONE);
                mInitial.setVisibility(View.VISIBLE);
                // A blank label falls back to the formatted identifier. For identifier
                // "1234567890123456" the initial is "1"; a null identifier gives "" and then "?".
                String initialSource = displayNameForInitial(c);
                String initial = initialSource.length() > 0 ? initialSource.substring(0, 1).toUpperCase() : "?";
                mInitial.setText(initial);
            }

            // type 1: direct peer contact
            if (c.getType() == PttContact.TYPE_DNI) {
                // A label made only of spaces counts as missing here, but the group branch below
                // only rejects a null or zero-length label.
                if (c.getLabel() != null && c.getLabel().trim().length() > 0) {
                    mPrimary.setText(c.getLabel());
                    mSecondary.setText(formatDni(c.getIdentifier()));
                } else {
                    mPrimary.setText(formatDni(c.getIdentifier()));
                    mSecondary.setText("");
                }
                mLock.setVisibility(View.VISIBLE);
                // The lock is always shown for direct contacts; only its drawable shows whether a
                // key is stored.
                if (c.hasPeerPublicKey()) {
                    mLock.setImageResource(R.drawable.ic_ptt_contact_lock_ready);
                } else {
                    mLock.setImageResource(R.drawable.ic_ptt_contact_lock_need_call);
                }
            } else {
                String name = c.getLabel() != null && c.getLabel().length() > 0 ? c.getLabel() : c.getIdentifier();
                mPrimary.setText(name);
                mSecondary.setText(R.string.contacts_type_group);
                mLock.setVisibility(View.GONE);
            }
        }

        private static String displayNameForInitial(PttContact c) {
            if (c.getLabel() != null && c.getLabel().trim().length() > 0) {
                return c.getLabel().trim();
            }
            return formatDni(c.getIdentifier());
        }

        /**
         * Only a 16-character identifier is grouped. Any other length is returned unchanged, and
         * null becomes "".
         */
        private static String formatDni(String identifier) {
            if (identifier == null || identifier.length() != 16) {
                return identifier != null ? identifier : "";
            }
            // For example, "1234567890123456" becomes "1234-5678-9012-3456".
            return identifier.substring(0, 4)
                    + "-" + identifier.substring(4, 8)
                    + "-" + identifier.substring(8, 12)
                    + "-" + identifier.substring(12, 16);
        }
    }
}
