/*
 * Backs a list view of one direct-message thread, choosing one of five row layouts per message
 * from its alert, key-delivery and direction flags and binding text, timestamp and, on outbound
 * rows, a delivery mark. Encrypted rows first show a pending text while a background task decrypts
 * them; the result goes into a per-id cache and the list is refreshed, so the next bind reads the
 * cache. The cache and the in-flight set are touched only from getView and onPostExecute, both on
 * the UI thread, so they need no locking. Decryption stops being started, and results are dropped,
 * once the host activity is finishing or destroyed.
 */
package net.jalrimex.android.ptttouch;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.crypto.MessageCrypto;
import net.jalrimex.ptt.core.messaging.DirectMessage;
import net.jalrimex.ptt.core.messaging.EncryptedMessageBundle;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Adapter for a direct message thread.
 * <p>
 * Rows are rendered as outbound or inbound messages, outbound or inbound
 * alerts, or key deliveries. Outbound messages (direction 1) show a
 * delivery status indicator; encrypted messages are decrypted in the
 * background and cached by message id.</p>
 */
public class MessageThreadAdapter extends BaseAdapter {

	private static final String TAG = "MessageThreadAdapter";

	/**
	 * The five type values 0 to 4 must stay below getViewTypeCount's 5, or list recycling breaks.
	 */
	private static final int VIEW_TYPE_OUTBOUND_DM = 0;

	private static final int VIEW_TYPE_INBOUND_DM = 1;

	private static final int VIEW_TYPE_OUTBOUND_ALERT = 2;

	private static final int VIEW_TYPE_INBOUND_ALERT = 3;

	private static final int VIEW_TYPE_KEY_DELIVERY = 4;

	private final Context mContext;

	private final Activity mActivity;

	private final List<DirectMessage> mItems;

	/**
	 * Keyed by getID, not the message id string, and holds failure texts as well as plaintext, so
	 * a failed decrypt is not retried while this adapter lives.
	 */
	private final Map<Long, String> mPlaintextCache = new HashMap<>();

	/**
	 * Ids whose decrypt task has started but not reached onPostExecute; stops repeated binds of a
	 * pending row from starting duplicate tasks.
	 */
	private final Set<Long> mDecryptInFlight = new HashSet<>();

	/**
	 * The list is copied, so later changes to the caller's list do not show here, but the
	 * DirectMessage objects are shared; a null list throws.
	 */
	public MessageThreadAdapter(Context context, Activity activity, List<DirectMessage> items) {
		mContext = context;
		mActivity = activity;
		mItems = new ArrayList<>(items);
	}

	/**
	 * Replaces the current contents with the supplied list.
	 */
	public void setItems(List<DirectMessage> items) {
		// A null list just empties the thread.
		mItems.clear();
		if (items != null) {
			mItems.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends a single message to the end of the thread.
	 */
	public void addItem(DirectMessage item) {
		if (item != null) {
			mItems.add(item);
			notifyDataSetChanged();
		}
	}

	/**
	 * Updates the delivery status of the message with the supplied id.
	 * If no message with that id is present in the thread the call is
	 * silently ignored.
	 */
	public void updateDeliveryStatus(String messageId, int deliveryStatus) {
		if (messageId == null) {
			return;
		}

		// Only the first row with a matching id is updated; the change is made on the shared
		// DirectMessage object itself.
		for (int i = 0; i < mItems.size(); i++) {
			DirectMessage item = mItems.get(i);
			if (messageId.equals(item.getMsgid())) {
				item.setDeliveryStatus(deliveryStatus);
				notifyDataSetChanged();
				break;
			}
		}
	}

	private boolean isValidPosition(int position) {
		return position >= 0 && position < mItems.size();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public DirectMessage getItem(int position) {
		if (!isValidPosition(position)) {
			return null;
		}
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (!isValidPosition(position)) {
			// Out-of-range positions get Long.MIN_VALUE instead of throwing.
			return Long.MIN_VALUE;
		}
		return mItems.get(position).getID();
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		if (!isValidPosition(position)) {
			// Invalid positions fall back to the inbound message type.
			return VIEW_TYPE_INBOUND_DM;
		}

		DirectMessage item = mItems.get(position);
		// Direction 1 is outbound; any other value counts as inbound here.
		boolean outbound = item.getDirection() == 1;
		// Alerts are checked first, so a message flagged both alert and key delivery renders as an
		// alert.
		if (item.isAlert()) {
			return outbound ? VIEW_TYPE_OUTBOUND_ALERT : VIEW_TYPE_INBOUND_ALERT;
		}
		if (item.isKeyDelivery()) {
			return VIEW_TYPE_KEY_DELIVERY;
		}
		return outbound ? VIEW_TYPE_OUTBOUND_DM : VIEW_TYPE_INBOUND_DM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An out-of-range position gets a bare TextView, or the recycled view returned unchanged.
		if (!isValidPosition(position)) {
			if (convertView == null) {
				convertView = new TextView(mContext);
			}
			return convertView;
		}

		int viewType = getItemViewType(position);
		DirectMessage item = mItems.get(position);

		switch (viewType) {
		case VIEW_TYPE_OUTBOUND_ALERT:
			return getOutboundAlertView(convertView, parent, item);
		case VIEW_TYPE_INBOUND_ALERT:
			return getInboundAlertView(convertView, parent, item);
		case VIEW_TYPE_OUTBOUND_DM:
			return getOutboundView(convertView, parent, item);
		case VIEW_TYPE_KEY_DELIVERY:
			return getKeyDeliveryView(convertView, parent, item);
		case VIEW_TYPE_INBOUND_DM:
		default:
			return getInboundView(convertView, parent, item);
		}
	}

	private View getOutboundView(View convertView, ViewGroup parent, DirectMessage item) {
		OutboundViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_message_outbound, parent, false);

			holder = new OutboundViewHolder();
			holder.message = convertView.findViewById(R.id.text_message);
			holder.timestamp = convertView.findViewById(R.id.text_timestamp);
			holder.deliveryStatus = convertView.findViewById(R.id.text_delivery_status);
			convertView.setTag(holder);
		} else {
			// The tag cast holds because the list only recycles views of the same view type into
			// this method.
			holder = (OutboundViewHolder) convertView.getTag();
		}

		// Disable autolinks
		holder.message.setAutoLinkMask(0);
		holder.timestamp.setText(formatTimestamp(item.getTimestamp()));
		holder.deliveryStatus.setText(deliveryStatusText(item.getDeliveryStatus()));
		// Encrypted rows go through the cache and background decrypt; others show the stored text
		// directly.
		if (item.isEncryptedDm()) {
			bindMessageText(holder.message, item);
		} else {
			holder.message.setText(item.getMessage());
		}

		return convertView;
	}

	private View getInboundView(View convertView, ViewGroup parent, DirectMessage item) {
		InboundViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_message_inbound, parent, false);

			holder = new InboundViewHolder();
			holder.message = convertView.findViewById(R.id.text_message);
			holder.timestamp = convertView.findViewById(R.id.text_timestamp);
			convertView.setTag(holder);
		} else {
			holder = (InboundViewHolder) convertView.getTag();
		}

		// Disable autolinks
		holder.message.setAutoLinkMask(0);
		holder.timestamp.setText(formatTimestamp(item.getTimestamp()));

		if (item.isEncryptedDm()) {
			bindMessageText(holder.message, item);
		} else {
			holder.message.setText(item.getMessage());
		}

		return convertView;
	}

	private View getOutboundAlertView(View convertView, ViewGroup parent, DirectMessage item) {
		AlertViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_message_alert_outbound, parent, false);

			holder = new AlertViewHolder();
			holder.message = convertView.findViewById(R.id.text_message);
			holder.timestamp = convertView.findViewById(R.id.text_timestamp);
			holder.deliveryStatus = convertView.findViewById(R.id.text_delivery_status);
			convertView.setTag(holder);
		} else {
			holder = (AlertViewHolder) convertView.getTag();
		}

		// Outbound alerts always show a fixed string, never the message body.
		holder.message.setText(R.string.msg_alert_outbound);
		holder.timestamp.setText(formatTimestamp(item.getTimestamp()));
		// Skipped when the holder has no status view.
		if (holder.deliveryStatus != null) {
			holder.deliveryStatus.setText(deliveryStatusText(item.getDeliveryStatus()));
		}

		return convertView;
	}

	private View getInboundAlertView(View convertView, ViewGroup parent, DirectMessage item) {
		AlertViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_message_alert_inbound, parent, false);

			holder = new AlertViewHolder();
			holder.message = convertView.findViewById(R.id.text_message);
			holder.timestamp = convertView.findViewById(R.id.text_timestamp);
			// Inbound alert rows have no status view; the holder field is left null.
			holder.deliveryStatus = null;
			convertView.setTag(holder);
		} else {
			holder = (AlertViewHolder) convertView.getTag();
		}

		holder.message.setText(mContext.getString(R.string.msg_alert_inbound, item.getPeerAddress()));
		holder.timestamp.setText(formatTimestamp(item.getTimestamp()));

		return convertView;
	}

	private View getKeyDeliveryView(View convertView, ViewGroup parent, DirectMessage item) {
		KeyDeliveryViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.item_message_key_delivery, parent, false);

			holder = new KeyDeliveryViewHolder();
			holder.message = convertView.findViewById(R.id.text_message);
			holder.timestamp = convertView.findViewById(R.id.text_timestamp);
			convertView.setTag(holder);
		} else {
			holder = (KeyDeliveryViewHolder) convertView.getTag();
		}

		String summary = item.getMessage();
		if (summary == null) {
			summary = "";
		}
		// Shows at most the first 8 characters, e.g. "ABCDEFGHIJ" becomes "ABCDEFGH"; a null
		// message becomes an empty summary.
		if (summary.length() > 8) {
			summary = summary.substring(0, 8);
		}
		// Direction 0 uses the received text; every other direction uses the delivered text.
		if (item.getDirection() == 0) {
			holder.message.setText(mContext.getString(R.string.msg_key_received, summary));
		} else {
			holder.message.setText(mContext.getString(R.string.msg_key_delivered, summary));
		}
		holder.timestamp.setText(formatTimestamp(item.getTimestamp()));
		return convertView;
	}

	/**
	 * Bind message text for an encrypted DM row. If the row carries no
	 * decryptable payload, the stored text (or a pending placeholder when
	 * it is empty) is shown instead of calling {@link MessageCrypto#decrypt}.
	 *
	 * <p>Otherwise a cached plaintext is reused, or a background decrypt
	 * is started so the crypto work never runs on the UI thread.</p>
	 */
	private void bindMessageText(TextView view, DirectMessage item) {
		// For example a row whose text is "..." fails the payload check and shows "..." as is.
		if (!hasDecryptablePayload(item)) {
			String blob = item.getMessage();
			if (blob == null || blob.length() == 0) {
				view.setText(mContext.getString(R.string.msg_decrypt_pending));
			} else {
				view.setText(blob);
			}
			return;
		}
		// Cache hits avoid any crypto work; a cached value may be a failure message.
		final long id = item.getID();
		String cached = mPlaintextCache.get(id);
		if (cached != null) {
			view.setText(cached);
			return;
		}
		// The pending text stays until onPostExecute caches a result and notifyDataSetChanged
		// rebinds this row.
		view.setText(R.string.msg_decrypt_pending);
		startDecryptTask(item, id);
	}

	private void startDecryptTask(final DirectMessage msg, final long id) {
		// Nothing starts if the activity is going away or a task for this id is still running.
		if (!isHostAlive() || mDecryptInFlight.contains(id)) {
			return;
		}
		mDecryptInFlight.add(id);
		// Runs on the thread pool rather than the serial executor.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				try {
					// Each failure path returns a user-facing string, so the result is never a
					// reason to retry.
					PttTouchApplication app = (PttTouchApplication) mActivity.getApplication();
					PrivateKey myPriv = app.getMyPrivateKey();
					if (myPriv == null) {
						return mContext.getString(R.string.msg_key_not_available);
					}
					String keyEnv = msg.getKeyEnvelope();
					if (keyEnv == null || keyEnv.length() == 0) {
						return mContext.getString(R.string.msg_decrypt_failed);
					}
					String myDni = app.getMyDni();
					if (myDni == null) {
						myDni = "";
					}
					String addr = msg.getPeerAddress();
					String sender;
					String recipient;
					// Outbound: sender is this device and recipient is the peer; inbound: the
					// reverse. A null own value becomes empty.
					if (msg.getDirection() == 1) {
						sender = myDni;
						recipient = addr;
					} else {
						sender = addr;
						recipient = myDni;
					}
					// Only inbound messages whose envelope matches this format take this path;
					// outbound ones of the same format fall through to the path below.
					if (msg.getDirection() == 0 && MessageCrypto.looksLikePqKemDmKeyEnvelope(keyEnv)) {
						if (app.getMyKemPrivKey() == null) {
							return mContext.getString(R.string.msg_key_not_available);
						}
						byte[] senderDsaPub = MessageCrypto.extractSenderDsaPubFromStoredDmKeyEnvelope(keyEnv);
						if (senderDsaPub == null) {
							return mContext.getString(R.string.msg_key_not_available);
						}
						// The embedded sender key is removed from the envelope before it goes into
						// the bundle, while the extracted key is passed separately for
						// verification.
						String stripped = MessageCrypto.stripSenderPubFromStoredDmKeyEnvelope(keyEnv);
						EncryptedMessageBundle hyb = new EncryptedMessageBundle(msg.getMessage(), msg.getIV(),
								stripped, sender, recipient);
						String pq = MessageCrypto.decryptForPqKemRecipient(hyb, sender, recipient,
								app.getMyKemPrivKey(), senderDsaPub);
						if (pq == null) {
							return mContext.getString(R.string.msg_decrypt_failed);
						}
						return pq;
					}
					String activeSystemId = app.getActiveSystemId();
					PublicKey otherPub = null;
					// For outbound rows the other key is this device's own public key.
					if (msg.getDirection() == 1) {
						otherPub = app.getMyPublicKey();
					} else {
						// Inbound rows look the peer up by its address as device UUID within the
						// active system and decode its stored key.
						TalkgroupHandler tgHandler = new TalkgroupHandler(mContext, app);
						tgHandler.setActiveSystemId(activeSystemId);
						Talkgroup contact = tgHandler.getTalkgroupByDeviceUUID(addr);
						if (contact != null && contact.getPublicKey() != null && contact.getPublicKey().length() > 0) {
							otherPub = decodePublicKey(contact.getPublicKey());
						}
					}
					if (otherPub == null) {
						return mContext.getString(R.string.msg_key_not_available);
					}
					// Failure to find or decode the peer key returns the not-available text before
					// this call.
					String dec = MessageCrypto.decrypt(
							new EncryptedMessageBundle(msg.getMessage(), msg.getIV(), keyEnv, sender, recipient),
							sender, recipient, myPriv, otherPub);
					if (dec == null) {
						return mContext.getString(R.string.msg_decrypt_failed);
					}
					return dec;
				} catch (Exception e) {
					// Any exception from key lookup or decryption is logged and shown as a decrypt
					// failure.
					Log.w(TAG, "Decrypt failed for msg " + id, e);
					return mContext.getString(R.string.msg_decrypt_failed);
				}
			}

			@Override
			protected void onPostExecute(String plain) {
				// Removed before the liveness check so the id is never left marked in flight.
				mDecryptInFlight.remove(id);
				if (!isHostAlive()) {
					return;
				}
				// Storing and refreshing makes the pending row rebind and read this value from the
				// cache.
				mPlaintextCache.put(id, plain);
				notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean isHostAlive() {
		// Used both before starting a task and before applying its result.
		return mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed();
	}

	/**
	 * True when the row carries enough state to attempt decryption:
	 * a key envelope and a ciphertext that is not the "..." placeholder.
	 */
	private static boolean hasDecryptablePayload(DirectMessage msg) {
		if (msg == null) {
			return false;
		}
		String env = msg.getKeyEnvelope();
		if (env == null || env.length() == 0) {
			return false;
		}
		String ct = msg.getMessage();
		// Empty text and the literal "..." both count as having no ciphertext.
		if (ct == null || ct.length() <= 0 || "...".equals(ct)) {
			return false;
		}
		return true;
	}

	private static PublicKey decodePublicKey(String pem) {
		if (pem == null || pem.length() == 0) {
			return null;
		}
		try {
			// Strips the PEM armor lines and all whitespace, leaving only Base64 for the DER key.
			String clean = pem.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
			byte[] der = PttAndroidBase64.decodeDefault(clean);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
			// Only RSA keys in X.509 SubjectPublicKeyInfo form decode; any failure returns null,
			// which the caller maps to the not-available text.
			return KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (Exception e) {
			Log.w(TAG, "decodePublicKey failed", e);
			return null;
		}
	}

	/**
	 * Formats a unix-seconds timestamp into a short user-friendly
	 * string. Messages from the last 24 hours render as HH:mm; anything
	 * older shows the date as well.
	 */
	private static String formatTimestamp(long epochSeconds) {
		if (epochSeconds <= 0) {
			return "";
		}
		// Seconds to milliseconds; zero or negative inputs already returned an empty string.
		long epochMillis = epochSeconds * 1000L;
		long deltaMs = System.currentTimeMillis() - epochMillis;
		SimpleDateFormat fmt;
		// 24 h is 86,400,000 ms: a message 3 h old (10,800,000) shows HH:mm, one 25 h old
		// (90,000,000) shows MM/dd HH:mm; a future timestamp gives a negative delta and also shows
		// HH:mm.
		if (deltaMs < 24L * 60L * 60L * 1000L) {
			fmt = new SimpleDateFormat("HH:mm", Locale.US);
		} else {
			fmt = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
		}
		return fmt.format(new Date(epochMillis));
	}

	private static String deliveryStatusText(int status) {
		switch (status) {
		// Status 2 and 1 get their own marks; any other value, including 0, gets the pending
		// bullet.
		case 2:
			return "\u2713\u2713"; // check-check
		case 1:
			return "\u2713"; // single check
		default:
			return "\u2022"; // bullet pending
		}
	}

	private static final class OutboundViewHolder {
		TextView message;
		TextView timestamp;
		TextView deliveryStatus;
	}

	private static final class InboundViewHolder {
		TextView message;
		TextView timestamp;
	}

	private static final class AlertViewHolder {
		TextView message;
		TextView timestamp;
		TextView deliveryStatus;
	}

	private static final class KeyDeliveryViewHolder {
		TextView message;
		TextView timestamp;
	}
}
