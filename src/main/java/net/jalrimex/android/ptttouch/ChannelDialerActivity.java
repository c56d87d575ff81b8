/*
 * Runs a full-screen dial pad that builds a buffer of digits, '*' and '#', shows it, and
 * affiliates to the dialed target through the shared PttDirectoryActions when Go is pressed or a
 * QR scan returns digits. It also hosts a three-tab pager of directory fragments that treat this
 * activity as their PttDirectoryHost: they read the buffer's digits as a search query through
 * getSearchQuery. Every buffer change ends in refreshDialUi, which calls reloadDirectoryFragments
 * so the lists filter as the user types. Both handlers are created in onCreate and re-pointed at
 * the application's active system id on every onResume. Back, up and the toolbar's navigation icon
 * all finish the activity without affiliating.
 */
package net.jalrimex.android.ptttouch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.identity.DialerAddressFormat;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Full-screen dial pad wired with shared {@link PttDirectoryActions}.
 */
public class ChannelDialerActivity extends AppCompatActivity implements PttDirectoryHost {

    /**
     * MAX_DIGITS limits digits only, and MAX_RAW limits whole-buffer length when a symbol is
     * added. For example, with 16 digits already entered, another digit is ignored, but '*' or '#'
     * is still accepted until the buffer holds 20 characters.
     */
    private static final int MAX_DIGITS = 16;
    private static final int MAX_RAW = 20;

    private TextView mDisplay;
    private MaterialButton mGo;
    /**
     * Raw dial text. It is never null and starts empty. It changes only through a pad key,
     * backspace, the long-press clear or a QR result, and each of these then calls refreshDialUi.
     */
    private String mBuffer = "";

    private TalkgroupHandler talkgroupHandler;
    private CallLogHandler callLogHandler;
    private PttDirectoryActions mActions;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the AndroidX result API requires. The scan result is handled by onQrScanResult.
     */
    private final ActivityResultLauncher<Intent> mQrScan =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onQrScanResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_dialer);

        PttTouchApplication app = (PttTouchApplication) getApplication();
        // The same system id goes to both handlers so talkgroups and call log entries are read for
        // one system.
        String systemId = app.getActiveSystemId();
        talkgroupHandler = new TalkgroupHandler(this, app);
        talkgroupHandler.setActiveSystemId(systemId);
        callLogHandler = new CallLogHandler(this, app);
        callLogHandler.setActiveSystemId(systemId);

        mActions = new PttDirectoryActions(this, talkgroupHandler, callLogHandler, String.valueOf(app.getMyTGID()));

        MaterialToolbar toolbar = findViewById(R.id.toolbar_channel_dialer);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.title_channel_dialer);
        }
        toolbar.setNavigationOnClickListener(v -> dismissWithoutAffiliating());
        // The callback is created enabled, so the back key runs dismissWithoutAffiliating instead
        // of the default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismissWithoutAffiliating();
            }
        });

        mDisplay = findViewById(R.id.text_dialer_display);
        mGo = findViewById(R.id.btn_dialer_go);
        mGo.setOnClickListener(v -> commitBuffer());

        View scan = findViewById(R.id.btn_dialer_scan);
        scan.setOnClickListener(v -> DialerDniQr.launch(this, mQrScan));

        ImageButton backspace = findViewById(R.id.btn_dialer_backspace);
        backspace.setOnClickListener(v -> backspaceChar());
        // A long press empties the whole buffer. Returning true consumes the press, so the
        // single-character backspace click does not also fire.
        backspace.setOnLongClickListener(v -> {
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
        bindPadKey(R.id.dial_star, '*');
        bindPadKey(R.id.dial_hash, '#');

        ViewPager2 pager = findViewById(R.id.pager_channel_dialer);
        pager.setAdapter(new DirectoryPagerAdapter(this));

        TabLayout tabs = findViewById(R.id.tabs_channel_dialer);
        // Tab titles are picked by page position: 0 is recents, 1 is channels, and 2 or any higher
        // position falls through to peers.
        new TabLayoutMediator(tabs, pager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(R.string.contacts_tab_recents);
                    break;
                case 1:
                    tab.setText(R.string.contacts_tab_channels);
                    break;
                case 2:
                default:
                    tab.setText(R.string.contacts_tab_peers);
                    break;
            }
        }).attach();

        // The first refresh shows the empty display and sets Go's enabled state before any key is
        // pressed.
        refreshDialUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel_dialer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dismissWithoutAffiliating();
            return true;
        }
        if (item.getItemId() == R.id.action_open_contacts) {
            Intent i = new Intent(this, ContactsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        dismissWithoutAffiliating();
        return true;
    }

    private void dismissWithoutAffiliating() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PttTouchApplication app = (PttTouchApplication) getApplication();
        // Re-reads the application's active system id, which can differ from the one read in
        // onCreate, then reloads the lists under it.
        talkgroupHandler.setActiveSystemId(app.getActiveSystemId());
        callLogHandler.setActiveSystemId(app.getActiveSystemId());
        reloadDirectoryFragments();
    }

    private void bindPadKey(int viewId, char c) {
        findViewById(viewId).setOnClickListener(v -> appendChar(c));
    }

    private void appendChar(char c) {
        // Digits are capped by digit count; '*' and '#' by raw buffer length.
        if (c >= '0' && c <= '9') {
            if (DialerAddressFormat.digitsOnly(mBuffer).length() >= MAX_DIGITS) {
                return;
            }
        } else if ((c != '*' && c != '#') || mBuffer.length() >= MAX_RAW) {
            return;
        }
        mBuffer = mBuffer + c;
        refreshDialUi();
    }

    private void backspaceChar() {
        if (mBuffer.length() == 0) {
            return;
        }
        mBuffer = mBuffer.substring(0, mBuffer.length() - 1);
        refreshDialUi();
    }

    /**
     * A buffer containing '*' or '#' is shown exactly as typed. A digits-only buffer is shown
     * through formatDialDisplay. Go is enabled only when the application's target talkgroup is not
     * locked and the buffer is committable. The directory lists are reloaded last so their filter
     * follows the new buffer.
     */
    private void refreshDialUi() {
        if (DialerAddressFormat.containsStarOrHash(mBuffer)) {
            mDisplay.setText(mBuffer);
        } else {
            mDisplay.setText(DialerAddressFormat.formatDialDisplay(DialerAddressFormat.digitsOnly(mBuffer)));
        }
        PttTouchApplication app = (PttTouchApplication) getApplication();
        // Boolean.TRUE.equals treats a null lock state as unlocked.
        boolean locked = Boolean.TRUE.equals(app.getTargetTGLocked());

        boolean committable;
        if (locked) {
            committable = false;
        } else {
            committable = DialerAddressFormat.isCommittable(mBuffer);
        }
        mGo.setEnabled(committable);
        reloadDirectoryFragments();
    }

    private void commitBuffer() {
        // Checked again here because onQrScanResult calls this directly, not only through the Go
        // button.
        if (!DialerAddressFormat.isCommittable(mBuffer)) {
            return;
        }
        String digitsOnly = DialerAddressFormat.digitsOnly(mBuffer);
        Object target;
        // A number in DNI form is sent as its digit String. Any other committable buffer is parsed
        // to an int group id, so emitAffiliate receives either a String or an Integer.
        if (DialerAddressFormat.isCommittableDni(digitsOnly)) {
            target = digitsOnly;
        } else {
            target = Integer.parseInt(digitsOnly);
        }
        mActions.emitAffiliate(target);
    }

    /**
     * A non-null result replaces the whole buffer, refreshes the display and lists, then commits
     * right away. A null result leaves the buffer as it was.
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

    @Override
    public TalkgroupHandler getTalkgroupHandler() {
        return talkgroupHandler;
    }

    @Override
    public CallLogHandler getCallLogHandler() {
        return callLogHandler;
    }

    @Override
    public boolean isChannelDialer() {
        return true;
    }

    /**
     * Fragments filter on this value, which is the digits of the buffer rather than the raw text.
     */
    @Override
    public String getSearchQuery() {
        return DialerAddressFormat.digitsOnly(mBuffer);
    }

    @Override
    public void clearHighlightDni() {
        /* no-op in dialer */
    }

    /**
     * The dialer's Recents tab keeps both group rows and DNI rows.
     */
    @Override
    public boolean dniRecentsOnly() {
        return false;
    }

    @Override
    public void onContactRowClick(PttContact contact) {
        mActions.affiliateContact(contact);
    }

    @Override
    public void onRecentRowClick(ChannelHistoryItem item) {
        mActions.affiliateChannelItem(item);
    }

    @Override
    public void showChannelOptions(View anchor, ChannelHistoryItem item) {
        mActions.showChannelOptions(anchor, item);
    }

    @Override
    public void affiliateContact(PttContact contact) {
        mActions.affiliateContact(contact);
    }

    @Override
    public boolean usesDialPadFilter() {
        return true;
    }

    /**
     * Returns null because the dialer never marks a DNI row for highlighting.
     */
    @Override
    public String getHighlightDni() {
        return null;
    }

    @Override
    public Talkgroup ensureTalkgroupForContact(PttContact contact) {
        return mActions.ensureTalkgroupForContact(contact);
    }

    @Override
    public void sendScanListUpdate(int groupId, boolean scan) {
        mActions.sendScanListUpdate(groupId, scan);
    }

    @Override
    public void showTransmitKeyDialogForGroup(String groupId) {
        mActions.showTransmitKeyDialogForGroup(groupId);
    }

    /**
     * Runs on every buffer change and on every onResume.
     */
    @Override
    public void reloadDirectoryFragments() {
        mActions.reloadDirectoryFragments();
    }
}
