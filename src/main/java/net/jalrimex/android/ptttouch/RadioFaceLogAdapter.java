/*
 * Renders activity-log entries as three kinds of rows: received calls, the user's own
 * transmissions, and connect or disconnect events. setItems replaces the whole list,
 * getItemViewType maps each entry's type to a row kind, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands the entry to that holder's bind. All holders share the static
 * formatTime helper for the HH:mm:ss stamp.
 */
package net.jalrimex.android.ptttouch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter for the Ptt Touch activity log, showing {@link ActivityLogEntry} items.
 */
public class RadioFaceLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row-kind codes returned by getItemViewType and read back in onCreateViewHolder; both
     * switches must stay in step, since an unmatched code falls to the received-call row.
     */
    private static final int VIEW_TYPE_RX = 0;
    private static final int VIEW_TYPE_TX = 1;
    private static final int VIEW_TYPE_EVENT = 2;

    /**
     * Adapter-owned copy of the entries, so later changes to the caller's list do not show until
     * setItems is called again.
     */
    private final List<ActivityLogEntry> mItems = new ArrayList<>();

    /**
     * Null is treated as an empty list; notifyDataSetChanged redraws every row because no per-item
     * diff is computed.
     */
    public void setItems(List<ActivityLogEntry> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        ActivityLogEntry entry = mItems.get(position);
        // CALL_TX gets the transmit row, JOIN and LEAVE the event row, and every other type the
        // received-call row.
        switch (entry.type) {
            case CALL_TX:
                return VIEW_TYPE_TX;
            case JOIN:
            case LEAVE:
                return VIEW_TYPE_EVENT;
            default:
                return VIEW_TYPE_RX;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case VIEW_TYPE_TX:
                return new TxHolder(inflater.inflate(R.layout.item_activity_log_tx, viewGroup, false));
            case VIEW_TYPE_EVENT:
                return new EventHolder(inflater.inflate(R.layout.item_activity_log_event, viewGroup, false));
            case VIEW_TYPE_RX:
            default:
                return new RxHolder(inflater.inflate(R.layout.item_activity_log_rx, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ActivityLogEntry entry = mItems.get(position);
        // Dispatch goes by holder class, not view type; anything neither RxHolder nor TxHolder is
        // cast to EventHolder, so a new holder class needs its own branch.
        if (holder instanceof RxHolder) {
            ((RxHolder) holder).bind(entry);
        } else if (holder instanceof TxHolder) {
            ((TxHolder) holder).bind(entry);
        } else {
            ((EventHolder) holder).bind(entry);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Uses the device's default time zone and locale, e.g. a timestamp at 14:05:09 local time
     * gives "14:05:09".
     */
    private static String formatTime(long timestampMs) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timestampMs));
    }

    static class RxHolder extends RecyclerView.ViewHolder {
        final TextView textTime;
        final TextView textSender;

        RxHolder(@NonNull View itemView) {
            super(itemView);
            textSender = itemView.findViewById(R.id.text_log_sender);
            textTime = itemView.findViewById(R.id.text_log_time);
        }

        void bind(ActivityLogEntry entry) {
            textTime.setText(formatTime(entry.timestampMs));
            // An empty peer label shows the localized unknown-sender text instead.
            textSender.setText(entry.peerLabel.isEmpty()
                    ? itemView.getContext().getString(R.string.activity_log_unknown)
                    : entry.peerLabel);
        }
    }

    static class TxHolder extends RecyclerView.ViewHolder {
        final TextView textTime;
        final TextView textSender;

        TxHolder(@NonNull View itemView) {
            super(itemView);
            textSender = itemView.findViewById(R.id.text_log_sender);
            textTime = itemView.findViewById(R.id.text_log_time);
        }

        void bind(ActivityLogEntry entry) {
            textTime.setText(formatTime(entry.timestampMs));
            // Transmit rows always show the localized "you" text and ignore the entry's peer
            // label.
            textSender.setText(itemView.getContext().getString(R.string.activity_log_you));
        }
    }

    static class EventHolder extends RecyclerView.ViewHolder {
        final TextView textEvent;

        EventHolder(@NonNull View itemView) {
            super(itemView);
            textEvent = itemView.findViewById(R.id.text_log_event);
        }

        void bind(ActivityLogEntry entry) {
            // Only JOIN picks the connected text; LEAVE and any other type routed here show
            // disconnected, giving a line such as "— <label> · 14:05:09 —".
            int labelRes = entry.type == ActivityLogEntry.Type.JOIN
                    ? R.string.activity_log_connected
                    : R.string.activity_log_disconnected;
            String label = itemView.getContext().getString(labelRes);
            textEvent.setText("— " + label + " · " + formatTime(entry.timestampMs) + " —");
        }
    }
}
