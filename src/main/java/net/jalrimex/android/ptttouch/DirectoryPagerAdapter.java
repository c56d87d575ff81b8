/*
 * Supplies the fragments for a directory pager with either three pages (recents, groups, peers) or
 * two (recents, peers). The flag chosen at construction sets both the page count and which
 * fragment each position yields.
 */
package net.jalrimex.android.ptttouch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

final class DirectoryPagerAdapter extends FragmentStateAdapter {

    private final boolean mRecentsAndPeersOnly;

    /**
     * The single-argument form gives the full three-page layout.
     */
    DirectoryPagerAdapter(FragmentActivity fragmentActivity) {
        this(fragmentActivity, false);
    }

    DirectoryPagerAdapter(FragmentActivity fragmentActivity, boolean recentsAndPeersOnly) {
        super(fragmentActivity);
        mRecentsAndPeersOnly = recentsAndPeersOnly;
    }

    /**
     * In the reduced layout the peers list moves to position 1 and the groups list is dropped.
     * Unknown positions fall back to the peers list.
     */
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 0 yields the peers list.
        if (mRecentsAndPeersOnly) {
            if (position == 0) {
                return new ChannelRecentsFragment();
            }
            return ContactListFragment.newInstance(ContactListFragment.MODE_PEERS);
        }
        switch (position) {
            case 0:
                return new ChannelRecentsFragment();
            case 1:
                return ContactListFragment.newInstance(ContactListFragment.MODE_GROUPS);
            case 2:
            // Positions outside 0 to 2 also yield the peers list.
            default:
                return ContactListFragment.newInstance(ContactListFragment.MODE_PEERS);
        }
    }

    @Override
    public int getItemCount() {
        // Must agree with the positions createFragment handles.
        return mRecentsAndPeersOnly ? 2 : 3;
    }
}
