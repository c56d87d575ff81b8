/*
 * Picks the peer for a new direct-message conversation and then opens MessageThreadActivity with a
 * "peerDni" extra, finishing itself. The peer can come from the ten-key pad, a QR scan, an
 * email-address dialog, or a row in the recents/peers pager. Typed digits live in mBuffer, and
 * every edit goes through refreshDialUi. That method reformats the display, enables Go only for a
 * committable DNI and reloads the directory fragments, while getSearchQuery hands the same digits
 * out through the PttDirectoryHost interface. Pad, QR and row numbers go through
 * DniCalculator.normalize before opening; email addresses are only pattern-checked.
 */
package net.jalrimex.android.ptttouch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.identity.DniCalculator;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Entry point for "new conversation" — choose a peer from recents, contacts, or type a DNI.
 */
public class MessageDialerActivity extends AppCompatActivity implements PttDirectoryHost {

    /**
     * Limit on the digits counted after digitsOnly strips any other characters, so appendDigit
     * refuses a 17th digit however the buffer is formatted.
     */
    private static final int MAX_DIGITS = 16;

    /**
     * Raw dial entry, starting empty so it is never null; written only by pad keys, backspace, the
     * long-press clear and a QR result.
     */
    private String mBuffer = "";
    private TextView mDisplay;
    private MaterialButton mGo;

    private TalkgroupHandler talkgroupHandler;
    private CallLogHandler callLogHandler;
    private PttDirectoryActions mActions;

    /**
     * Registered as a field initializer, which runs before onCreate, because androidx requires
     * result launchers to be registered before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> mQrScan =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onQrScanResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_dialer);

        PttTouchApplication appGlobals = (PttTouchApplication) getApplication();
        // Read once and given to both handlers so they start on the same system; onResume repeats
        // this each time the activity returns to the front.
        final String activeId = appGlobals.getActiveSystemId();
        talkgroupHandler = new TalkgroupHandler(this, appGlobals);
        talkgroupHandler.setActiveSystemId(activeId);
        callLogHandler = new CallLogHandler(this, appGlobals);
        callLogHandler.setActiveSystemId(activeId);
        // The shared directory actions also receive the application's own TGID, converted to a
        // string.
        mActions =
                new PttDirectoryActions(this, talkgroupHandler, callLogHandler,
                        String.valueOf(appGlobals.getMyTGID()));

        MaterialToolbar toolbar = findViewById(R.id.toolbar_channel_dialer);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.new_conversation_title);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        // Back, the toolbar arrow and onSupportNavigateUp all just finish, returning to whatever
        // started the picker.
        getOnBackPressedDispatcher()
                .addCallback(
                        this,
                        new OnBackPressedCallback(true) {
                            @Override
                            public void handleOnBackPressed() {
                                finish();
                            }
                        });

        mDisplay = findViewById(R.id.text_dialer_display);
        mDisplay.setHint(R.string.peer_dni_hint);
        mGo = findViewById(R.id.btn_dialer_go);
        // Go commits the buffer; refreshDialUi keeps it disabled while the digits are not a
        // committable DNI.
        mGo.setOnClickListener(v -> commitBuffer());
        findViewById(R.id.btn_dialer_scan).setOnClickListener(v ->
                DialerDniQr.launch(MessageDialerActivity.this, mQrScan));

        ImageButton backspace = findViewById(R.id.btn_dialer_backspace);
        backspace.setOnClickListener(v -> backspaceChar());
        // Long-press empties the whole buffer; returning true consumes the gesture so the
        // single-character click handler does not also run.
        backspace.setOnLongClickListener(
                v -> {
                    mBuffer = "";
                    refreshDialUi();
                    return true;
                });

        bindPadKey(R.id.dial_0, '0');
        bindPadKey(R.id.dial_1, '1');
        bindPadKey(R.id.dial_2, '2');
        bindPadKey(R.id.dial_3, '3');
        bindPadKey(R.id.dial_4, '4');
        bindPadKey(R.id.dial_5, '5');
        bindPadKey(R.id.dial_6, '6');
        bindPadKey(R.id.dial_7, '7');
        bindPadKey(R.id.dial_8, '8');
        bindPadKey(R.id.dial_9, '9');
        // Star and hash are disabled because a DNI is digits only; appendDigit would reject those
        // characters anyway.
        findViewById(R.id.dial_star).setEnabled(false);
        findViewById(R.id.dial_hash).setEnabled(false);

        ViewPager2 pager = findViewById(R.id.pager_channel_dialer);
        pager.setAdapter(new DirectoryPagerAdapter(this, true));
        TabLayout tabs = findViewById(R.id.tabs_channel_dialer);
        new TabLayoutMediator(
                tabs,
                pager,
                (tab, position) -> {
                    // Position 0 is the recents tab, and every other position is labelled as
                    // peers.
                    if (position == 0) {
                        tab.setText(R.string.contacts_tab_recents);
                    } else {
                        tab.setText(R.string.contacts_tab_peers);
                    }
                })
                .attach();

        // Initial refresh so the display, hint and Go state match the empty buffer before any key
        // is pressed.
        refreshDialUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_dialer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_email_address) {
            showEmailAddressDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEmailAddressDialog() {
        View content =
                getLayoutInflater().inflate(R.layout.dialog_email_address, null);
        TextInputLayout inputLayout = content.findViewById(R.id.input_layout_email);
        TextInputEditText editText = content.findViewById(R.id.edit_email_address);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.email_address_dialog_title)
                .setView(content)
                .setPositiveButton(R.string.dialer_go, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The Go handler is set on the shown button so a malformed address keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A null Editable is treated as empty text, and surrounding spaces are trimmed before
            // the pattern check.
            String email =
                    editText.getText() != null
                            ? editText.getText().toString().trim()
                            : "";
            // Only an address matching Android's EMAIL_ADDRESS pattern closes the dialog; anything
            // else shows an inline error and leaves the dialog open for correction.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                dialog.dismiss();
                openEmailThread(email);
            } else if (inputLayout != null) {
                inputLayout.setError(getString(R.string.email_address_invalid));
            }
        });
    }

    /**
     * The email address is sent under the same "peerDni" extra as numeric peers, without DNI
     * normalization, and the picker finishes so back returns past it.
     */
    private void openEmailThread(String emailAddress) {
        Intent intent = new Intent(this, MessageThreadActivity.class);
        intent.putExtra("peerDni", emailAddress);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PttTouchApplication appGlobals = (PttTouchApplication) getApplication();
        // Both handlers are re-pointed at the current active system before the lists reload, so
        // the recents and peers shown follow it.
        talkgroupHandler.setActiveSystemId(appGlobals.getActiveSystemId());
        callLogHandler.setActiveSystemId(appGlobals.getActiveSystemId());
        reloadDirectoryFragments();
    }

    private void bindPadKey(int viewId, char digit) {
        findViewById(viewId)
                .setOnClickListener(v -> appendDigit(digit));
    }

    /**
     * Ignores anything outside '0' to '9' and any key once 16 digits are present. For example,
     * with 16 digits in the buffer, a further '5' returns without changing the display.
     */
    private void appendDigit(char c) {
        if (c < '0' || c > '9') {
            return;
        }
        String digits = DialerAddressFormat.digitsOnly(mBuffer);
        if (digits.length() >= MAX_DIGITS) {
            return;
        }
        mBuffer = mBuffer + c;
        refreshDialUi();
    }

    /**
     * Removes the last raw character; on an empty buffer it does nothing and skips the refresh.
     */
    private void backspaceChar() {
        if (mBuffer.length() == 0) {
            return;
        }
        mBuffer = mBuffer.substring(0, mBuffer.length() - 1);
        refreshDialUi();
    }

    /**
     * Central refresh after each buffer change: the display shows the formatted digits, Go follows
     * isCommittableDni, and the directory lists are reloaded so their filter can follow the new
     * query.
     */
    private void refreshDialUi() {
        String digits = DialerAddressFormat.digitsOnly(mBuffer);
        mDisplay.setText(DialerAddressFormat.formatDialDisplay(digits));
        mGo.setEnabled(DialerAddressFormat.isCommittableDni(digits));
        reloadDirectoryFragments();
    }

    /**
     * Re-checks committability because this is reached from the QR path as well as from the Go
     * button.
     */
    private void commitBuffer() {
        String digits = DialerAddressFormat.digitsOnly(mBuffer);
        if (!DialerAddressFormat.isCommittableDni(digits)) {
            return;
        }
        openThread(digits);
    }

    /**
     * A null result leaves the buffer untouched. Otherwise the scanned digits replace the buffer,
     * the UI refreshes, and the conversation opens at once if they are committable; if not, the
     * digits simply stay on display.
     */
    private void onQrScanResult(ActivityResult result) {
        String digits = DialerDniQr.dniFromActivityResult(this, result);
        if (digits == null) {
            return;
        }
        mBuffer = digits;
        refreshDialUi();
        commitBuffer();
    }

    /**
     * Shared exit for the pad, QR, contact rows, recent rows and popup. If normalize returns null,
     * the picker stays open with nothing opened.
     */
    private void openThread(String digits) {
        String normalized = DniCalculator.normalize(digits);
        if (normalized == null) {
            return;
        }
        Intent intent = new Intent(this, MessageThreadActivity.class);
        intent.putExtra("peerDni", normalized);
        startActivity(intent);
        finish();
    }

    /**
     * Host answers that configure the shared directory fragments for this screen: dial-pad
     * filtering on, recents limited to DNI entries, and not the channel dialer.
     */
    @Override
    public boolean usesDialPadFilter() {
        return true;
    }

    @Override
    public TalkgroupHandler getTalkgroupHandler() {
        return talkgroupHandler;
    }

    @Override
    public CallLogHandler getCallLogHandler() {
        return callLogHandler;
    }

    /**
     * Only the digits are exposed, so formatting characters in the buffer never reach the filter.
     */
    @Override
    public String getSearchQuery() {
        return DialerAddressFormat.digitsOnly(mBuffer);
    }

    @Override
    public boolean dniRecentsOnly() {
        return true;
    }

    /**
     * Only DNI-type contacts can start a conversation here; taps on any other type are ignored.
     */
    @Override
    public void onContactRowClick(PttContact contact) {
        if (contact.getType() != PttContact.TYPE_DNI) {
            return;
        }
        openThread(contact.getIdentifier());
    }

    @Override
    public void onRecentRowClick(ChannelHistoryItem item) {
        // Recent entries that are not DNI targets are ignored, both on tap and for the options
        // popup.
        if (!item.isDniTarget()) {
            return;
        }
        openThread(item.getDni16());
    }

    @Override
    public void showChannelOptions(View anchor, ChannelHistoryItem item) {
        if (!item.isDniTarget()) {
            return;
        }
        // Two-item popup: open a message thread, or remove the entry from channel history.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, POPUP_OPEN, 0, R.string.contacts_menu_send_message);
        popup.getMenu().add(0, POPUP_REMOVE, 1, R.string.contacts_menu_remove_history);
        popup.setOnMenuItemClickListener(
                menuItem -> {
                    int id = menuItem.getItemId();
                    if (id == POPUP_OPEN) {
                        openThread(item.getDni16());
                    } else if (id == POPUP_REMOVE) {
                        // Removal is delegated to PttDirectoryActions.
                        mActions.removeChannelFromHistory(item);
                    }
                    // Returns true for any item, so every click counts as handled.
                    return true;
                });
        popup.show();
    }

    @Override
    public boolean isChannelDialer() {
        return false;
    }

    @Override
    public String getHighlightDni() {
        // No DNI is highlighted in the new-conversation picker, and the clear call below does
        // nothing.
        return null;
    }

    @Override
    public void clearHighlightDni() {
        // Not used from the new-conversation picker.
    }

    @Override
    public void affiliateContact(PttContact contact) {
        // These host operations are passed straight to the shared PttDirectoryActions built in
        // onCreate.
        mActions.affiliateContact(contact);
    }

    @Override
    public Talkgroup ensureTalkgroupForContact(
            PttContact contact) {
        return mActions.ensureTalkgroupForContact(contact);
    }

    @Override
    public void sendScanListUpdate(int tgid, boolean add) {
        mActions.sendScanListUpdate(tgid, add);
    }

    @Override
    public void showTransmitKeyDialogForGroup(String groupId) {
        mActions.showTransmitKeyDialogForGroup(groupId);
    }

    @Override
    public void reloadDirectoryFragments() {
        mActions.reloadDirectoryFragments();
    }

    /**
     * Popup item ids only need to differ from each other within the popup built in
     * showChannelOptions.
     */
    private static final int POPUP_OPEN = 1;
    private static final int POPUP_REMOVE = 2;
}
