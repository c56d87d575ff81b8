/*
 * Declares what ContactsActivity's tab fragments may ask of their host: the shared storage
 * handlers, the current filter state, and the directory actions that PttDirectoryActions carries
 * out.
 */
package net.jalrimex.android.ptttouch;

import android.view.View;

import net.jalrimex.ptt.core.android.contacts.ChannelHistoryItem;
import net.jalrimex.ptt.core.android.contacts.TalkgroupHandler;
import net.jalrimex.ptt.core.android.storage.CallLogHandler;
import net.jalrimex.ptt.core.messaging.PttContact;
import net.jalrimex.ptt.core.messaging.Talkgroup;

/**
 * Callback surface for {@link ContactsActivity} hosted tabs.
 */
interface PttDirectoryHost {
    /**
     * PttDirectoryActions.reloadDirectoryFragments calls this on every hosted fragment that
     * implements it after a change to stored data.
     */
    interface ReloadableFragment {
        void reloadFromParent();
    }

    TalkgroupHandler getTalkgroupHandler();
    CallLogHandler getCallLogHandler();

    String getSearchQuery();

    /**
     * When this returns true, PttDirectoryActions finishes the host after a successful affiliate.
     */
    boolean isChannelDialer();

    boolean usesDialPadFilter();

    boolean dniRecentsOnly();

    String getHighlightDni();

    void clearHighlightDni();

    void affiliateContact(PttContact contact);

    void onRecentRowClick(ChannelHistoryItem item);

    void onContactRowClick(PttContact contact);

    void showChannelOptions(View anchor, ChannelHistoryItem item);

    void showTransmitKeyDialogForGroup(String targetId);

    void reloadDirectoryFragments();

    void sendScanListUpdate(int targetTGId, boolean isScan);

    Talkgroup ensureTalkgroupForContact(PttContact contact);
}
