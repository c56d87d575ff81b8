/*
 * Shows one summary row per direct-message conversation for the active PTT system, loaded from
 * MessageDatabaseHandler on a background thread into mSummaries and then handed to the adapter. A
 * receiver for the "sdm_new_message" broadcast is registered in onResume and removed in onPause,
 * so new messages trigger a reload only while the list is in the foreground; each resume also
 * reloads. Tapping a row opens that peer's thread. A long-press offers a confirmed delete, run in
 * the background and followed by a reload, or editing the peer's label through
 * ContactLabelManager. Both new-conversation controls start MessageDialerActivity.
 */
package net.jalrimex.android.ptttouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import net.jalrimex.ptt.core.android.contacts.ContactLabelManager;
import net.jalrimex.ptt.core.android.storage.MessageDatabaseHandler;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.DirectMessage;

/** Lists direct-message conversations for the active PTT system. */
public class MessageListActivity extends AppCompatActivity {

    private static final String TAG = "MessageListActivity";

    private MessageDatabaseHandler mDbHandler;
    private MessageListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyLayout;
    /**
     * Non-null only between onResume and the next onPause or onDestroy; unregisterReceiverSafe
     * resets it.
     */
    private BroadcastReceiver mNewMessageReceiver;
    /**
     * Single list owned by the activity, given to the adapter and refilled in place; it is only
     * read or written on the main thread (onPostExecute, updateEmptyState).
     */
    private final List<DirectMessage> mSummaries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_message_list);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_messages);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        mDbHandler = new MessageDatabaseHandler(this, (PttTouchApplication) getApplication());
        mRecyclerView = findViewById(R.id.list_conversations);
        mEmptyLayout = findViewById(R.id.layout_empty);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MessageListAdapter(this, this, mSummaries);
        // Null summaries are skipped for both tap and long-press.
        mAdapter.setOnRowClickListener(
                summary -> {
                    if (summary != null) {
                        openThread(summary.getPeerAddress());
                    }
                });
        mAdapter.setOnRowLongClickListener(
                summary -> {
                    if (summary != null) {
                        showContextMenu(summary);
                    }
                });
        mRecyclerView.setAdapter(mAdapter);

        // The empty-state button and the floating button do the same thing.
        findViewById(R.id.btn_start_conversation).setOnClickListener(v -> openNewConversationPicker());
        FloatingActionButton fab = findViewById(R.id.fab_new_conversation);
        fab.setOnClickListener(v -> openNewConversationPicker());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is created on every resume; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering this broadcast to it.
        mNewMessageReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        loadSummaries();
                    }
                };
        ContextCompat.registerReceiver(
                this,
                mNewMessageReceiver,
                new IntentFilter("sdm_new_message"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Reload on every resume, not only on broadcasts, so changes made while paused (for
        // example in a thread screen) show up.
        loadSummaries();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiverSafe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Usually a no-op because onPause has already cleared the field.
        unregisterReceiverSafe();
    }

    /**
     * IllegalArgumentException from an already-removed receiver is swallowed, and the field is
     * nulled so later calls return straight away.
     */
    private void unregisterReceiverSafe() {
        if (mNewMessageReceiver != null) {
            try {
                unregisterReceiver(mNewMessageReceiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
            mNewMessageReceiver = null;
        }
    }

    private void loadSummaries() {
        // Runs on the thread-pool executor rather than the default serial one, so loads can run
        // alongside other AsyncTasks such as the delete task.
        new AsyncTask<Void, Void, List<DirectMessage>>() {
            @Override
            protected List<DirectMessage> doInBackground(Void... voids) {
                try {
                    // A null system id is queried as the empty string, the same mapping
                    // deleteConversation uses.
                    String systemId = ((PttTouchApplication) getApplication()).getActiveSystemId();
                    if (systemId == null) {
                        systemId = "";
                    }
                    return mDbHandler.getConversationSummaries(systemId);
                } catch (Exception e) {
                    Log.e(TAG, "loadSummaries failed", e);
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<DirectMessage> summaries) {
                // Results that arrive after the activity is finishing or destroyed are dropped so
                // no detached views are touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mSummaries.clear();
                if (summaries != null) {
                    mSummaries.addAll(summaries);
                }
                // The adapter receives the same list instance it was built with, now refilled.
                mAdapter.setItems(mSummaries);
                updateEmptyState();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Exactly one of the empty layout and the list is visible at a time.
     */
    private void updateEmptyState() {
        if (mSummaries.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the dialer, this does not finish, so back from the thread returns to the list.
     */
    private void openThread(String peerDni) {
        Intent intent = new Intent(this, MessageThreadActivity.class);
        intent.putExtra("peerDni", peerDni);
        startActivity(intent);
    }

    private void openNewConversationPicker() {
        startActivity(new Intent(this, MessageDialerActivity.class));
    }

    private void showContextMenu(DirectMessage summary) {
        String[] items =
                new String[] {
                    getString(R.string.conversation_action_delete),
                    getString(R.string.conversation_action_assign_label)
                };
        // The dialog title is the peer's resolved label, as returned by ContactLabelManager for
        // the peer address.
        String title =
                ContactLabelManager.getInstance(this).resolveLabel(summary.getPeerAddress());
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(
                        items,
                        (dialog, which) -> {
                            // Index 0 is delete and index 1 is assign label, matching the order of
                            // the items array.
                            if (which == 0) {
                                confirmDeleteConversation(summary);
                            } else if (which == 1) {
                                showAssignLabelDialog(summary.getPeerAddress());
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmDeleteConversation(DirectMessage summary) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_conversation_title)
                .setMessage(
                        getString(
                                R.string.delete_conversation_message,
                                ContactLabelManager.getInstance(this)
                                        .resolveLabel(summary.getPeerAddress())))
                .setPositiveButton(
                        R.string.action_delete,
                        (dialog, which) -> deleteConversation(summary))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Uses the default execute(), so this task is serialized with other default-executor
     * AsyncTasks. The list is reloaded afterwards even when the delete threw and was only logged.
     */
    private void deleteConversation(DirectMessage msg) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String systemId =
                            ((PttTouchApplication) getApplication()).getActiveSystemId();
                    if (systemId == null) {
                        systemId = "";
                    }
                    mDbHandler.deleteThread(msg.getPeerAddress(), systemId);
                } catch (Exception e) {
                    Log.e(TAG, "deleteConversation failed", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                loadSummaries();
            }
        }.execute();
    }

    /**
     * Pre-fills any existing label with the cursor placed at its end. Save trims the input and
     * stores null when it is empty, so saving blank text clears the label just like the neutral
     * button. Both paths reload the list afterwards.
     */
    private void showAssignLabelDialog(String dni16) {
        View content = getLayoutInflater().inflate(R.layout.dialog_assign_label, null);
        TextInputEditText editText = content.findViewById(R.id.edit_label);
        String current = ContactLabelManager.getInstance(this).getLabel(dni16);
        if (current != null) {
            editText.setText(current);
            editText.setSelection(current.length());
        }
        // The dialog message shows the peer formatted with the same display formatter the dialer
        // uses.
        new AlertDialog.Builder(this)
                .setTitle(R.string.assign_label_title)
                .setMessage(getString(R.string.assign_label_dni, DialerAddressFormat.formatDialDisplay(dni16)))
                .setView(content)
                .setPositiveButton(
                        R.string.action_save,
                        (dialog, which) -> {
                            String label =
                                    editText.getText() != null
                                            ? editText.getText().toString().trim()
                                            : "";
                            ContactLabelManager.getInstance(this)
                                    .setLabel(dni16, label.length() > 0 ? label : null);
                            loadSummaries();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(
                        R.string.action_clear_label,
                        (dialog, which) -> {
                            ContactLabelManager.getInstance(this).setLabel(dni16, null);
                            loadSummaries();
                        })
                .show();
    }
}
