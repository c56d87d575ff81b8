/*
 * Binds a list of direct messages to conversation rows in a RecyclerView, showing the peer's
 * label, a short timestamp, an unread badge and a preview line. Alerts and key deliveries get
 * fixed preview strings, and messages without a usable key envelope or ciphertext show their
 * stored text. Encrypted messages first show a placeholder. A thread-pool AsyncTask then decrypts
 * them by either the PQ-KEM or the RSA-style scheme. Its result is cached by message ID and the
 * list is rebound, so the next bind reads the cache. The cache and the in-flight set are only
 * touched on the main thread, from binding and from onPostExecute.
 */
package net.jalrimex.android.ptttouch;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.jalrimex.ptt.core.android.PttAndroidBase64;
import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.MessageCrypto;
import net.jalrimex.ptt.core.messaging.DirectMessage;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;
import net.jalrimex.ptt.core.messaging.Talkgroup;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.Holder> {

    private static final String TAG = "MessageListAdapter";

    public interface OnRowClickListener {
        void onRowClick(DirectMessage message);
    }

    public interface OnRowLongClickListener {
        void onRowLongClick(DirectMessage message);
    }

    private final Context mContext;
    private final Activity mActivity;
    /**
     * Built as a copy of the caller's list, so changes to that list show only after setItems is
     * called.
     */
    private final List<DirectMessage> mItems;
    /** Cache of msgID → decrypted preview text; avoids re-decrypting on scroll. */
    private final Map<Long, String> mPreviewCache;
    /** Messages currently being decrypted to avoid duplicate background tasks. */
    private final Set<Long> mDecryptInFlight;

    /**
     * Both listeners are optional; with none set, a tap does nothing and a long press is not
     * consumed.
     */
    private OnRowClickListener mRowClickListener;
    private OnRowLongClickListener mRowLongClickListener;

    public MessageListAdapter(Context context, Activity activity,
                               List<DirectMessage> items) {
        mContext           = context;
        mActivity          = activity;
        mItems             = new ArrayList<DirectMessage>(items);
        mPreviewCache      = new HashMap<Long, String>();
        mDecryptInFlight   = new HashSet<Long>();
    }

    public void setOnRowClickListener(OnRowClickListener l) { mRowClickListener = l; }
    public void setOnRowLongClickListener(OnRowLongClickListener l) { mRowLongClickListener = l; }

    /**
     * Replaces the contents in place, and a null list leaves the adapter empty. The preview cache
     * is kept, so rows already decrypted reappear without starting new tasks.
     */
    public void setItems(List<DirectMessage> newItems) {
        mItems.clear();
        if (newItems != null) mItems.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation_row, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DirectMessage msg = mItems.get(position);

        // Listeners are set again on every bind because holders are recycled; each lambda captures
        // the message for this position.
        holder.itemView.setOnClickListener(v -> {
            if (mRowClickListener != null) mRowClickListener.onRowClick(msg);
        });
        // Returns true only when a listener handled the press, so otherwise the long press falls
        // through to default handling.
        holder.itemView.setOnLongClickListener(v -> {
            if (mRowLongClickListener != null) {
                mRowLongClickListener.onRowLongClick(msg);
                return true;
            }
            return false;
        });

        ContactLabelManager cm = ContactLabelManager.getInstance(mContext);
        holder.peerName.setText(cm.resolveLabel(msg.getPeerAddress()));
        holder.timestamp.setText(formatTimestamp(msg.getTimestamp()));

        // Unread badge
        if (msg.getReadIndicator() == 0) {
            // A read indicator of 0 shows the badge; any other value hides it.
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText("!");
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        // Every branch resets the auto-link mask and the lock icon because a reused holder may
        // still carry the state of an earlier row. Alerts are checked before key deliveries.
        if (msg.isAlert()) {
            holder.preview.setAutoLinkMask(0);
            holder.lock.setVisibility(View.GONE);
            holder.preview.setText(R.string.msg_preview_alert);
            return;
        }

        if (msg.isKeyDelivery()) {
            holder.preview.setAutoLinkMask(0);
            holder.lock.setVisibility(View.GONE);
            holder.preview.setText(R.string.msg_preview_key_delivered);
            return;
        }

        // The lock shows for every remaining row, including those that cannot be decrypted.
        holder.lock.setVisibility(View.VISIBLE);

        // Without both a key envelope and real ciphertext, the stored message text is shown as is,
        // or the pending string if it is empty.
        if (!hasDecryptablePayload(msg)) {
            holder.preview.setAutoLinkMask(0);
            String legacy = msg.getMessage();
            holder.preview.setText((legacy != null && legacy.length() > 0)
                    ? legacy : mContext.getString(R.string.msg_decrypt_pending));
            return;
        }

        long msgID = msg.getID();

        // Check cache first
        if (mPreviewCache.containsKey(msgID)) {
            // A cache hit needs no task, even when the cached text is a failure message.
            holder.preview.setAutoLinkMask(0);
            holder.preview.setText(mPreviewCache.get(msgID));
            return;
        }

        // Show placeholder and kick off background decrypt
        holder.preview.setAutoLinkMask(0);
        // The task's onPostExecute rebinds the list, and that bind then takes the cache branch
        // above.
        holder.preview.setText(R.string.msg_decrypt_pending);
        startDecryptTask(msg, msgID);
    }

    @Override
    public int getItemCount() { return mItems.size(); }

    // ── Background decrypt ──────────────────────────────────────────────────

    private void startDecryptTask(final DirectMessage msg, final long msgID) {
        // Skips the task when the activity is finishing or destroyed, or when this message ID is
        // already being decrypted, so fast scrolling starts at most one task per message.
        if (!isHostAlive() || mDecryptInFlight.contains(msgID)) return;
        mDecryptInFlight.add(msgID);

        // The thread-pool executor lets several previews decrypt in parallel.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Every path returns a display string, never null, so onPostExecute always has
                // something to cache.
                try {
                    PttTouchApplication app =
                            (PttTouchApplication) mActivity.getApplication();
                    PrivateKey myKey = app.getMyPrivateKey();
                    if (myKey == null)
                        return mContext.getString(R.string.msg_key_not_available);

                    String keyEnvelope = msg.getKeyEnvelope();
                    if (keyEnvelope == null || keyEnvelope.length() == 0)
                        return mContext.getString(R.string.msg_decrypt_failed);

                    String myDni = app.getMyDni();
                    if (myDni == null) myDni = "";

                    // Direction 1 = sent by this device, 0 = received
                    String senderDni, receiverDni;
                    // For a message sent to peer X, the sender is this device's DNI and the
                    // receiver is X; for one received from X, the roles swap.
                    if (msg.getDirection() == 1) {
                        senderDni   = myDni;
                        receiverDni = msg.getPeerAddress();
                    } else {
                        senderDni   = msg.getPeerAddress();
                        receiverDni = myDni;
                    }

                    // PQ-KEM path applies only to received messages
                    if (msg.getDirection() == 0
                            && MessageCrypto.looksLikePqKemDmKeyEnvelope(keyEnvelope)) {
                        // This path needs the local KEM private key and the sender's signing
                        // public key, which is taken from the stored envelope. A missing key
                        // yields the key-not-available text instead of a failure.
                        if (app.getMyKemPrivKey() == null)
                            return mContext.getString(R.string.msg_key_not_available);
                        byte[] senderDsaPub =
                                MessageCrypto.extractSenderDsaPubFromStoredDmKeyEnvelope(keyEnvelope);
                        if (senderDsaPub == null)
                            return mContext.getString(R.string.msg_key_not_available);
                        // The bundle carries the envelope with the embedded sender key removed.
                        String innerEnv =
                                MessageCrypto.stripSenderPubFromStoredDmKeyEnvelope(keyEnvelope);
                        EncryptedMessageBundle pqBundle =
                                new EncryptedMessageBundle(msg.getMessage(), msg.getIV(),
                                        innerEnv, senderDni, receiverDni);
                        String plain = MessageCrypto.decryptForPqKemRecipient(
                                pqBundle, senderDni, receiverDni, app.getMyKemPrivKey(), senderDsaPub);
                        return plain != null ? plain
                                : mContext.getString(R.string.msg_decrypt_failed);
                    }

                    // RSA-style scheme
                    PublicKey counterPartyPub;
                    // A talkgroup handler scoped to the active system resolves the peer's stored
                    // public key.
                    String activeSystemId = app.getActiveSystemId();
                    TalkgroupHandler th = new TalkgroupHandler(mContext, app);
                    th.setActiveSystemId(activeSystemId);

                    if (msg.getDirection() == 1) {
                        // For sent messages the counterpart key is this device's own public key.
                        counterPartyPub = app.getMyPublicKey();
                    } else {
                        Talkgroup contact = th.getTalkgroupByDeviceUUID(msg.getPeerAddress());
                        if (contact != null && contact.getPublicKey() != null
                                && contact.getPublicKey().length() > 0)
                            counterPartyPub = decodePublicKey(contact.getPublicKey());
                        else
                            counterPartyPub = null;
                    }
                    // A missing or undecodable counterpart key shows as key-not-available, not as
                    // a decrypt failure.
                    if (counterPartyPub == null)
                        return mContext.getString(R.string.msg_key_not_available);

                    EncryptedMessageBundle bundle =
                            new EncryptedMessageBundle(msg.getMessage(), msg.getIV(),
                                    keyEnvelope, senderDni, receiverDni);
                    String plain = MessageCrypto.decrypt(
                            bundle, senderDni, receiverDni, myKey, counterPartyPub);
                    return plain != null ? plain
                            : mContext.getString(R.string.msg_decrypt_failed);
                } catch (Exception e) {
                    // Any exception in either path is logged and shown as a failed decrypt.
                    Log.w(TAG, "Preview decrypt failed for msg " + msgID, e);
                    return mContext.getString(R.string.msg_decrypt_failed);
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The in-flight mark is cleared even when the host has gone, but the result is
                // cached and rows rebound only while the activity is alive. The whole list is
                // rebound, not just this row.
                mDecryptInFlight.remove(msgID);
                if (!isHostAlive()) return;
                mPreviewCache.put(msgID, result);
                notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null activity counts as not alive, so no decrypt task ever starts for it.
     */
    private boolean isHostAlive() {
        return mActivity != null
                && !mActivity.isFinishing()
                && !mActivity.isDestroyed();
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static boolean hasDecryptablePayload(DirectMessage msg) {
        // A null message, an empty envelope, empty ciphertext or the literal three-dot text all
        // count as nothing to decrypt.
        if (msg == null) return false;
        String ke = msg.getKeyEnvelope();
        if (ke == null || ke.length() == 0) return false;
        String c = msg.getMessage();
        return c != null && c.length() > 0 && !"...".equals(c);
    }

    /**
     * Strips PEM header and footer lines and all whitespace, Base64-decodes the rest and parses it
     * as an X.509 RSA public key. Any failure is logged and gives null.
     */
    private static PublicKey decodePublicKey(String encoded) {
        if (encoded == null || encoded.length() == 0) return null;
        try {
            String clean = encoded
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] keyBytes = PttAndroidBase64.decodeDefault(clean);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (Exception e) {
            Log.w(TAG, "decodePublicKey failed", e);
            return null;
        }
    }

    private static String formatTimestamp(long unixSec) {
        // Zero or negative timestamps show as blank.
        if (unixSec <= 0) return "";
        // Timestamps are in seconds and are scaled to milliseconds for the date formatter.
        long ms = unixSec * 1000L;
        long diff = System.currentTimeMillis() - ms;
        // A message 3 hours old shows as hour:minute, such as 14:05, and one 2 days old as
        // month/day, such as 03/18. Future times give a negative difference and so use
        // hour:minute.
        if (diff < 24 * 60 * 60 * 1000L) {
            return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
        } else {
            return new SimpleDateFormat("MM/dd", Locale.US).format(new Date(ms));
        }
    }

    // ── ViewHolder ───────────────────────────────────────────────────────────

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView peerName;
        final TextView preview;
        final TextView timestamp;
        final TextView badge;
        final ImageView lock;

        /**
         * Looks up the row's views once per inflated row, so binding does no view lookups.
         */
        Holder(View v) {
            super(v);
            peerName  = v.findViewById(R.id.text_peer_name);
            preview   = v.findViewById(R.id.text_preview);
            timestamp = v.findViewById(R.id.text_timestamp);
            badge     = v.findViewById(R.id.text_unread_badge);
            lock      = v.findViewById(R.id.img_lock);
        }
    }
}
