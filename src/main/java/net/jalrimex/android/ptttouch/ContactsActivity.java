/*
 * Hosts a three-tab directory (recents, groups, peers) in a ViewPager2 and implements
 * PttDirectoryHost for the fragments inside it. onCreate builds a TalkgroupHandler and a
 * CallLogHandler for the active system id and passes them, with the app's own TGID as a string, to
 * PttDirectoryActions. Most host callbacks delegate to that object. Each change to the search text
 * and each resume trigger reloadDirectoryFragments. The options menu flips the app-wide scan flag
 * and broadcasts the new value within this package. The dial-pad, DNI-recents-only and
 * channel-dialer flags are fixed at false.
 */
package net.jalrimex.android.ptttouch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Tabbed directory ({@link #EXTRA_HIGHLIGHT_DNI} optional: open Peers tab and scroll to its row).
 */
public class ContactsActivity extends AppCompatActivity implements PttDirectoryHost {

    /**
     * When this extra is non-empty, onCreate selects the peers tab, and ContactListFragment
     * scrolls to the matching row and then calls clearHighlightDni.
     */
    public static final String EXTRA_HIGHLIGHT_DNI = "net.jalrimex.android.ptttouch.EXTRA_HIGHLIGHT_DNI";

    private TextInputEditText mSearchInput;
    private TalkgroupHandler talkgroupHandler;
    private CallLogHandler callLogHandler;
    private String mHighlightDni;
    private PttDirectoryActions mActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        PttTouchApplication app = (PttTouchApplication) getApplication();
        String systemId = app.getActiveSystemId();
        // The handlers are created once here. onResume refreshes their system id because the
        // active system may change while this screen is in the background.
        talkgroupHandler = new TalkgroupHandler(this, app);
        talkgroupHandler.setActiveSystemId(systemId);
        callLogHandler = new CallLogHandler(this, app);
        callLogHandler.setActiveSystemId(systemId);
        // Must come after the handlers exist, because the actions object receives them. The TGID
        // is converted to a string once, at creation.
        mActions = new PttDirectoryActions(this, talkgroupHandler, callLogHandler, String.valueOf(app.getMyTGID()));

        mHighlightDni = getIntent().getStringExtra(EXTRA_HIGHLIGHT_DNI);

        MaterialToolbar toolbar = findViewById(R.id.toolbar_contacts);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_contacts);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        mSearchInput = findViewById(R.id.edit_contacts_search);
        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, so each keystroke reloads the directory fragments. Each
                // fragment reads the query itself through getSearchQuery.
                reloadDirectoryFragments();
            }
        });

        ViewPager2 pager = findViewById(R.id.pager_contacts);
        pager.setAdapter(new DirectoryPagerAdapter(this));
        TabLayout tabs = findViewById(R.id.tabs_contacts);
        // Titles are assigned by position, and any position above 1 gets the peers title. These
        // titles assume the pager pages come in the order recents, groups, peers.
        new TabLayoutMediator(tabs, pager, (tab, pos) -> {
            switch (pos) {
                case 0:
                    tab.setText(R.string.contacts_tab_recents);
                    break;
                case 1:
                    tab.setText(R.string.contacts_tab_groups);
                    break;
                default:
                    tab.setText(R.string.contacts_tab_peers);
                    break;
            }
        }).attach();

        // The jump happens without animation, so the peers tab is already showing when the screen
        // appears.
        if (mHighlightDni != null && mHighlightDni.length() > 0) {
            pager.setCurrentItem(2, false);
        } else {
            pager.setCurrentItem(0, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PttTouchApplication app = (PttTouchApplication) getApplication();
        talkgroupHandler.setActiveSystemId(app.getActiveSystemId());
        callLogHandler.setActiveSystemId(app.getActiveSystemId());
        // Rebuilds the menu so the scan title reflects a change made in another screen.
        invalidateOptionsMenu();
        reloadDirectoryFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem scan = menu.findItem(R.id.action_toggle_scan);
        if (scan != null) {
            PttTouchApplication app = (PttTouchApplication) getApplication();
            scan.setTitle(app.isScanEnabled() ? R.string.contacts_scan_on : R.string.contacts_scan_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_open_channel_dialer) {
            Intent i = new Intent(this, ChannelDialerActivity.class);
            // REORDER_TO_FRONT brings an existing ChannelDialerActivity in this task forward
            // instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            return true;
        }
        if (id == R.id.action_toggle_scan) {
            PttTouchApplication app = (PttTouchApplication) getApplication();
            // Stores the new flag, broadcasts it with setPackage so that only receivers in this
            // app's package get it, and refreshes the menu title. The lists are not reloaded here.
            boolean newState = !app.isScanEnabled();
            app.setScanEnabled(newState);
            Intent intent = new Intent("net.jalrimex.android.pttclient.intent.action.UPDATE_APP_CONFIG");
            intent.putExtra("scanEnabled", newState);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.action_new_message) {
            startActivity(new Intent(this, MessageListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * epochSec is seconds since the epoch; zero or a negative value means there has been no
     * contact yet.
     */
    public static String formatLastContactForUi(Context ctx, long epochSec) {
        // For example, 0 gives the "no contact yet" string. A positive value is multiplied by
        // 1000L as a long to get milliseconds for Date. It is then formatted with US digits in the
        // device's default time zone.
        if (epochSec <= 0) {
            return ctx.getString(R.string.contacts_no_contact_yet);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        return ctx.getString(R.string.contacts_last_fmt, sdf.format(new Date(epochSec * 1000L)));
    }

    /**
     * Returns the handler created in onCreate, so it is null before onCreate has run.
     */
    @Override
    public TalkgroupHandler getTalkgroupHandler() {
        return talkgroupHandler;
    }

    @Override
    public CallLogHandler getCallLogHandler() {
        return callLogHandler;
    }

    @Override
    public String getSearchQuery() {
        // Returns an empty string instead of null when the field or its text is missing.
        // Surrounding whitespace is trimmed, so a query of only spaces counts as empty.
        if (mSearchInput == null || mSearchInput.getText() == null) {
            return "";
        }
        return mSearchInput.getText().toString().trim();
    }

    @Override
    public boolean usesDialPadFilter() {
        // Because this is always false, ContactListFragment never filters by digit prefix in this
        // activity.
        return false;
    }

    @Override
    public boolean dniRecentsOnly() {
        return false;
    }

    @Override
    public boolean isChannelDialer() {
        return false;
    }

    @Override
    public String getHighlightDni() {
        return mHighlightDni;
    }

    @Override
    public void clearHighlightDni() {
        mHighlightDni = null;
    }

    @Override
    public void onContactRowClick(PttContact contact) {
        // type 1 = DNI peer
        if (contact.getType() == PttContact.TYPE_DNI) {
            Intent i = new Intent(this, MessageThreadActivity.class);
            i.putExtra("peerDni", contact.getIdentifier());
            startActivity(i);
            return;
        }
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
    public Talkgroup ensureTalkgroupForContact(PttContact contact) {
        return mActions.ensureTalkgroupForContact(contact);
    }

    @Override
    public void sendScanListUpdate(int tgid, boolean add) {
        mActions.sendScanListUpdate(tgid, add);
    }

    @Override
    public void showTransmitKeyDialogForGroup(String gid) {
        mActions.showTransmitKeyDialogForGroup(gid);
    }

    @Override
    public void reloadDirectoryFragments() {
        // mActions is built in onCreate before the search listener is attached, so the text
        // watcher cannot reach this method while mActions is still null.
        mActions.reloadDirectoryFragments();
    }
}
