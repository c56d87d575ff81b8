/*
 * Shows and sends the direct messages for one peer address, which arrives in the "peerDni" intent
 * extra. Messages are read from the database on a background task into a shared list that the
 * adapter renders. Receivers for new messages, delivery updates and send failures are registered
 * in onResume and removed in onPause, so the thread refreshes from broadcasts only while it is in
 * the foreground. Sending adds an optimistic entry at once and hands the text to the realtime
 * foreground service: addresses containing "@" go out as email, and all others first need the
 * peer's stored public key. The options menu adds thread deletion, an alert, group-key sharing and
 * a group-key request.
 */
package net.jalrimex.android.ptttouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.realtime.PttRealtimeForegroundService;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.DirectMessage;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Conversation view for one Direct Message peer.
 */
public class MessageThreadActivity extends AppCompatActivity {

    private static final String TAG = "MessageThreadActivity";

    private MessageDatabaseHandler mDbHandler;
    private MessageThreadAdapter mAdapter;
    private ListView mListView;
    private TextInputEditText mComposeInput;
    private MaterialButton mSendButton;

    /**
     * Never null after onCreate, because a missing extra becomes the empty string. Throughout the
     * activity, an address containing "@" is treated as an email peer.
     */
    private String mPeerDni = "";
    /** Email message id of the most recently received inbound email DM, passed along when replying by email. */
    private String mLastReceivedEmailMsgId = "";

    /**
     * These three receivers are non-null only between onResume and unregisterReceiversSafe, which
     * sets each one back to null. That lets the unregister call run from both onPause and
     * onDestroy.
     */
    private BroadcastReceiver mNewMessageReceiver;
    private BroadcastReceiver mDeliveryUpdateReceiver;
    private BroadcastReceiver mSendFailedReceiver;

    /**
     * The adapter gets this same list in its constructor and again in setItems. It is filled only
     * in onPostExecute, so it is only touched on the main thread.
     */
    private final List<DirectMessage> mMessages = new ArrayList<>();
    /**
     * Used only for the delayed reload in commitSend. onDestroy clears it so no reload runs after
     * the activity is gone.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window draws behind the system bars, so applyImeInsets has to add the bottom padding
        // itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_message_thread);

        mPeerDni = getIntent().getStringExtra("peerDni");
        // Keeps later contains() and hashCode() calls on the address from throwing.
        if (mPeerDni == null) mPeerDni = "";

        MaterialToolbar toolbar = findViewById(R.id.toolbar_message_thread);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(
                    ContactLabelManager.getInstance(this).resolveLabel(mPeerDni));
            // Email peers get a subtitle saying the thread is not encrypted, which matches
            // handleSend skipping the key check for them.
            if (mPeerDni.contains("@")) {
                getSupportActionBar().setSubtitle(R.string.email_not_encrypted);
            }
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        mDbHandler = new MessageDatabaseHandler(this, (PttTouchApplication) getApplication());

        mListView = findViewById(R.id.list_messages);
        mAdapter = new MessageThreadAdapter(this, this, mMessages);
        mListView.setAdapter(mAdapter);

        // A long press opens the single-message delete dialog. Returning true consumes the event.
        mListView.setOnItemLongClickListener((parent, view, pos, id) -> {
            DirectMessage msg = mAdapter.getItem(pos);
            if (msg != null) {
                showDeleteMessageDialog(msg);
            }
            return true;
        });

        mComposeInput = findViewById(R.id.edit_compose);
        mSendButton = findViewById(R.id.btn_send);

        mSendButton.setOnClickListener(v -> handleSend());
        applyImeInsets();
    }

    /** Pad the scrollable body so the compose bar rises above the keyboard / nav bar. */
    private void applyImeInsets() {
        View body = findViewById(R.id.thread_body);
        if (body == null) return;
        // Worked example: with an 800 px keyboard and a 48 px nav bar, the bottom padding becomes
        // 800. With the keyboard hidden, ime.bottom is 0 and the padding is 48. The insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(body, (v, insets) -> {
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), Math.max(ime.bottom, nav.bottom));
            return insets;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_thread, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete_conversation) {
            confirmDeleteConversationThread();
            return true;
        } else if (id == R.id.action_send_alert) {
            handleSendAlert();
            return true;
        } else if (id == R.id.action_share_group_key) {
            handleShareGroupKey();
            return true;
        } else if (id == R.id.action_request_group_key) {
            handleRequestGroupKey();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PttTouchApplication app = (PttTouchApplication) getApplication();
        // Tells the application which thread is open. onPause resets it to the empty string.
        app.setActiveDmThreadDni(mPeerDni);

        mNewMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String peer = intent != null ? intent.getStringExtra("peerDni") : null;
                // A match reloads the whole thread from the database rather than inserting the
                // single new message.
                if (isThisThreadPeer(peer)) {
                    loadMessages();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, mNewMessageReceiver,
                new IntentFilter("sdm_new_message"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        mDeliveryUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Not filtered by peer: every msgid is passed to the adapter. A missing status
                // extra reads as 0.
                String msgid = intent.getStringExtra("msgid");
                int status = intent.getIntExtra("status", 0);
                if (msgid != null) {
                    mAdapter.updateDeliveryStatus(msgid, status);
                }
            }
        };
        ContextCompat.registerReceiver(this, mDeliveryUpdateReceiver,
                new IntentFilter("sdm_delivery_update"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        mSendFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String peer = intent.getStringExtra("peerDni");
                if (!isThisThreadPeer(peer)) {
                    return;
                }
                // dmSendFailureToast turns the code into a message. Null and unknown codes get the
                // generic text.
                String code = intent.getStringExtra("code");
                Toast.makeText(MessageThreadActivity.this,
                        dmSendFailureToast(code), Toast.LENGTH_LONG).show();
            }
        };
        ContextCompat.registerReceiver(this, mSendFailedReceiver,
                new IntentFilter("sdm_send_failed"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Reloading on every resume shows messages that arrived while paused, when no receiver was
        // registered.
        loadMessages();

        // A null system id becomes the empty string, as it does in loadMessages and
        // deleteConversationThread.
        final String systemId = app.getActiveSystemId() != null
                ? app.getActiveSystemId() : "";
        final String peerDniForRead = mPeerDni;
        // This runs on AsyncTask's default executor, while loadMessages uses the thread pool. The
        // load may therefore finish before or after the messages are marked read.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mDbHandler.markThreadMessagesAsRead(peerDniForRead, systemId);
                return null;
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PttTouchApplication app = (PttTouchApplication) getApplication();
        app.setActiveDmThreadDni("");
        unregisterReceiversSafe();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending delayed reload before the activity is torn down.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Normally does nothing, because onPause has already unregistered the receivers and set
        // the fields to null.
        unregisterReceiversSafe();
    }

    private void unregisterReceiversSafe() {
        if (mNewMessageReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is ignored and the field is still cleared.
            try { unregisterReceiver(mNewMessageReceiver); } catch (IllegalArgumentException ignored) { }
            mNewMessageReceiver = null;
        }
        if (mDeliveryUpdateReceiver != null) {
            try { unregisterReceiver(mDeliveryUpdateReceiver); } catch (IllegalArgumentException ignored) { }
            mDeliveryUpdateReceiver = null;
        }
        if (mSendFailedReceiver != null) {
            try { unregisterReceiver(mSendFailedReceiver); } catch (IllegalArgumentException ignored) { }
            mSendFailedReceiver = null;
        }
    }

    private String dmSendFailureToast(String code) {
        // Switching on a null String would throw NullPointerException, so null is handled before
        // the switch. Example: "QUEUE_FULL" returns dm_fail_queue_full.
        if (code == null) {
            return getString(R.string.dm_fail_generic);
        }
        switch (code) {
            case "PEER_OFFLINE":
                return getString(R.string.dm_fail_peer_offline);
            case "QUEUE_FULL":
                return getString(R.string.dm_fail_queue_full);
            case "QUEUE_STORE_FAIL":
                return getString(R.string.dm_fail_queue_store);
            case "PAYLOAD_TOO_LARGE":
                return getString(R.string.dm_fail_too_large);
            case "BAD_PAYLOAD":
                return getString(R.string.dm_fail_bad_payload);
            default:
                return getString(R.string.dm_fail_generic);
        }
    }

    /**
     * Reloads the thread for this peer and the active system. The send button is disabled while
     * the load runs and enabled again in onPostExecute.
     */
    private void loadMessages() {
        if (!isUiAlive()) {
            return;
        }
        mSendButton.setEnabled(false);
        final String localPeerDni = mPeerDni;
        new AsyncTask<Void, Void, List<DirectMessage>>() {
            @Override
            protected List<DirectMessage> doInBackground(Void... params) {
                try {
                    // Any exception yields an empty list, so a failed read shows an empty thread
                    // instead of crashing.
                    PttTouchApplication app = (PttTouchApplication) getApplication();
                    String sysId = app.getActiveSystemId();
                    String systemId = (sysId != null) ? sysId : "";
                    return mDbHandler.getThreadMessages(localPeerDni, systemId);
                } catch (Exception e) {
                    Log.e(TAG, "loadMessages failed", e);
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<DirectMessage> messages) {
                if (!isUiAlive()) {
                    return;
                }
                mMessages.clear();
                if (messages != null) {
                    for (DirectMessage dm : messages) {
                        mMessages.add(dm);
                        // Scans the returned messages in order, so the last inbound email with a
                        // non-empty id wins. If none is found, the earlier value is kept.
                        if (dm.isEmailInbound() && dm.getEmailMsgId() != null
                                && !dm.getEmailMsgId().isEmpty()) {
                            mLastReceivedEmailMsgId = dm.getEmailMsgId();
                        }
                    }
                }
                // Clear the selection before rebinding, then re-pin the scroll at the bottom.
                mListView.setSelection(ListView.INVALID_POSITION);
                // The list passed here is the same one the adapter was built with.
                mAdapter.setItems(mMessages);
                mSendButton.setEnabled(true);
                scrollToBottom();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The selection is posted so it runs after the ListView has taken the new items. Example: with
     * 5 items, position 4 is selected. An empty list selects nothing.
     */
    private void scrollToBottom() {
        if (!isUiAlive()) {
            return;
        }
        mListView.post(() -> {
            if (!isUiAlive()) {
                return;
            }
            int count = mAdapter.getCount();
            if (count > 0) {
                mListView.setSelection(count - 1);
            }
        });
    }

    /**
     * Text is trimmed, so input that is only whitespace is ignored. A connected socket is required
     * even on the email path.
     */
    private void handleSend() {
        final String text = mComposeInput.getText() != null
                ? mComposeInput.getText().toString().trim() : "";
        if (text.length() == 0) return;

        PttTouchApplication app = (PttTouchApplication) getApplication();
        io.socket.client.Socket socket = app.getSocket();
        if (socket == null || !socket.connected()) {
            Toast.makeText(this, R.string.send_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        mSendButton.setEnabled(false);

        if (mPeerDni != null && mPeerDni.contains("@")) {
            // Email sends do not wait on a lookup, so the button is enabled again at once.
            mSendButton.setEnabled(true);
            commitSend(text, true);
            return;
        }

        // The key lookup runs off the main thread and the send button stays disabled until it
        // finishes.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return peerHasEncryptionKey();
            }

            @Override
            protected void onPostExecute(Boolean hasKey) {
                if (!isUiAlive()) {
                    return;
                }
                mSendButton.setEnabled(true);
                // A null result counts as no key. The text stays in the compose box because
                // commitSend is not reached.
                if (!Boolean.TRUE.equals(hasKey)) {
                    Toast.makeText(MessageThreadActivity.this,
                            R.string.send_no_key, Toast.LENGTH_LONG).show();
                    return;
                }
                commitSend(text, false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a new TalkgroupHandler on each call, scoped to the active system, and looks the peer
     * up by device UUID. Returns true only for a non-null, non-empty public key. It is called from
     * a background thread.
     */
    private boolean peerHasEncryptionKey() {
        PttTouchApplication app = (PttTouchApplication) getApplication();
        TalkgroupHandler tgh = new TalkgroupHandler(getApplication(), app);
        tgh.setActiveSystemId(app.getActiveSystemId());
        Talkgroup peerTg = tgh.getTalkgroupByDeviceUUID(mPeerDni);
        return peerTg != null
                && peerTg.getPublicKey() != null
                && peerTg.getPublicKey().length() > 0;
    }

    /**
     * Clears the input, shows a local outgoing entry at once, then sends through the service. The
     * local entry has an empty msgid and delivery status 0. It lasts until the next reload
     * replaces the list with database rows.
     */
    private void commitSend(String text, boolean isEmailDm) {
        mComposeInput.setText("");

        final DirectMessage optimistic = new DirectMessage();
        optimistic.setDirection(1);
        optimistic.setMessage(text);
        optimistic.setIV("");
        // The timestamp is in seconds, the same unit as "ts" in handleRequestGroupKey.
        optimistic.setTimestamp(System.currentTimeMillis() / 1000L);
        optimistic.setPeerAddress(mPeerDni);
        // A numeric peer value derived from the address. For example, "abc".hashCode() is 96354,
        // which gives a peer of 96354.
        optimistic.setPeer(Math.abs(mPeerDni.hashCode()));
        optimistic.setReadIndicator(1);
        optimistic.setMsgType(isEmailDm ? "email_outbound" : "dm");
        optimistic.setMsgPriority(0);
        optimistic.setMsgid("");
        optimistic.setKeyEnvelope("");
        optimistic.setDeliveryStatus(0);
        // Clear the selection before appending, as in loadMessages().
        mListView.setSelection(ListView.INVALID_POSITION);
        mAdapter.addItem(optimistic);
        scrollToBottom();

        final PttRealtimeForegroundService svc = getSocketService();
        if (svc != null) {
            try {
                if (isEmailDm) {
                    // Passes the last inbound email id so the reply can refer to it. It is the
                    // empty string if no inbound email has been seen.
                    svc.sendEmailDm(mPeerDni, text, mLastReceivedEmailMsgId);
                } else {
                    svc.sendDm(mPeerDni, text);
                }
            } catch (Exception e) {
                // Only logged. The local entry stays, and this method shows no error.
                Log.e(TAG, "sendDm/sendEmailDm failed", e);
            }
        } else {
            // With no service nothing is sent from here: the text goes back into the compose box
            // and the user is told. The thread is reloaded from the database 1500 ms later, which
            // drops the unsent entry. onDestroy removes this callback if the activity goes first.
            mComposeInput.setText(text);
            Toast.makeText(this, R.string.send_not_connected, Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(this::loadMessages, 1500);
        }
    }

    /**
     * Returns true on an exact match. Otherwise it compares the DialerAddressFormat.digitsOnly
     * forms of both addresses, and an empty form on this thread's side never matches.
     */
    private boolean isThisThreadPeer(String peerDni) {
        if (peerDni == null || mPeerDni == null) {
            return false;
        }
        if (mPeerDni.equals(peerDni)) {
            return true;
        }
        String mineDigits = DialerAddressFormat.digitsOnly(mPeerDni);
        String theirDigits = DialerAddressFormat.digitsOnly(peerDni);
        return mineDigits.length() > 0 && mineDigits.equals(theirDigits);
    }

    private boolean isUiAlive() {
        // Asynchronous callbacks check this so they do not touch views after finish() or
        // destruction.
        return !isFinishing() && !isDestroyed();
    }

    /** Sends an alert to this peer. */
    private void handleSendAlert() {
        // Requires the service and a non-empty peer, each with its own toast.
        final PttRealtimeForegroundService svc = getSocketService();
        if (svc == null) {
            Toast.makeText(this, R.string.alert_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mPeerDni == null || mPeerDni.isEmpty()) {
            Toast.makeText(this, R.string.alert_no_peer, Toast.LENGTH_SHORT).show();
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... p) {
                try {
                    // A failure here is only logged. onPostExecute still shows the sent toast
                    // whenever the activity is alive.
                    svc.sendAlert(mPeerDni);
                } catch (Exception e) { Log.e(TAG, "sendAlert failed", e); }
                return null;
            }
            @Override
            protected void onPostExecute(Void r) {
                if (!isUiAlive()) {
                    return;
                }
                Toast.makeText(MessageThreadActivity.this, R.string.alert_sent, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /** Open the key inventory to share a group key with this peer. */
    private void handleShareGroupKey() {
        // The peer address is handed to KeyInventoryActivity in the same "peerDni" extra that this
        // activity reads.
        Intent i = new Intent(this, KeyInventoryActivity.class);
        i.putExtra("peerDni", mPeerDni);
        startActivity(i);
    }

    /** Send the peer a key request DM. */
    private void handleRequestGroupKey() {
        final PttRealtimeForegroundService svc = getSocketService();
        if (svc == null) {
            Toast.makeText(this, R.string.key_request_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mPeerDni == null || mPeerDni.isEmpty()) {
            Toast.makeText(this, R.string.key_request_no_peer, Toast.LENGTH_SHORT).show();
            return;
        }

        // Checks for the service but emits directly on the application socket. A disconnected
        // socket makes this return without sending and an exception is only logged; in both cases
        // the not-connected toast is shown instead of the sent one.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... p) {
                try {
                    PttTouchApplication app = (PttTouchApplication) getApplication();
                    io.socket.client.Socket socket = app.getSocket();
                    if (socket == null || !socket.connected()) return false;
                    String myDni = app.getMyDni();
                    // Each request gets a fresh random msgid. The "ts" field is in seconds.
                    String msgId = java.util.UUID.randomUUID().toString();
                    org.json.JSONObject out = new org.json.JSONObject();
                    out.put("to", mPeerDni);
                    out.put("from", myDni);
                    out.put("msgid", msgId);
                    out.put("ts", System.currentTimeMillis() / 1000L);
                    out.put("msgtype", "key_request");
                    out.put("v", 1);
                    // Sent on the socket's "dm" event as a JSON object. The "key_request" msgtype
                    // sets it apart from text messages.
                    socket.emit("dm", out);
                    return true;
                } catch (Exception e) { Log.e(TAG, "handleRequestGroupKey failed", e); }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean sent) {
                // doInBackground returns only true or false, so unboxing here cannot meet null.
                Toast.makeText(MessageThreadActivity.this, sent ? R.string.key_request_sent
                        : R.string.key_request_not_connected, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * May return null, and every caller in this activity checks for that before use.
     */
    private PttRealtimeForegroundService getSocketService() {
        return ((PttTouchApplication) getApplication()).getSocketService();
    }

    /**
     * The dialog message includes the peer's resolved label. Only the positive button deletes.
     */
    private void confirmDeleteConversationThread() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_conversation_title)
                .setMessage(getString(R.string.delete_conversation_message,
                        ContactLabelManager.getInstance(this).resolveLabel(mPeerDni)))
                .setPositiveButton(R.string.action_delete, (d, w) -> deleteConversationThread())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Deletes all messages with this peer in the active system. The activity finishes afterwards
     * even if the delete threw, because the exception is only logged.
     */
    private void deleteConversationThread() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PttTouchApplication app = (PttTouchApplication) getApplication();
                    String systemId = app.getActiveSystemId();
                    if (systemId == null) {
                        systemId = "";
                    }
                    mDbHandler.deleteThread(mPeerDni, systemId);
                } catch (Exception e) {
                    Log.e(TAG, "deleteConversationThread failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finish();
            }
        }.execute();
    }

    private void showDeleteMessageDialog(DirectMessage msg) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_message_title)
                .setMessage(R.string.delete_message_message)
                .setPositiveButton(R.string.action_delete, (d, w) -> deleteMessage(msg))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Deletes by database id, then reloads the thread from the database instead of removing the
     * row from the adapter. An entry that was never stored keeps whatever id the new DirectMessage
     * object was given.
     */
    private void deleteMessage(DirectMessage msg) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mDbHandler.deleteMessage(msg.getID());
                } catch (Exception e) {
                    Log.e(TAG, "deleteMessage failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loadMessages();
            }
        }.execute();
    }
}
