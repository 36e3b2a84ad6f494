package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evberel.ui.fragments.AttachmentTabFragment;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.TaskTabFragment;

import java.util.List;

/**
 * Two fixed tabs: tasks at position 0, attachments at position 1.
 */
public class NavigationDrawerSpecificWorkstepTabPagerAdapter extends FragmentStateAdapter {

    private NavigationDrawerTabFragment[] mTabFragments = new NavigationDrawerTabFragment[2];

    public NavigationDrawerSpecificWorkstepTabPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);

        // initialize the fragments
        List<Fragment> fragments = FragmentHelper.getFragmentList(fragmentManager);

        // Fragments the fragment manager still holds, such as after recreation, are reused so
        // updateItem reaches the instances that are attached.
        NavigationDrawerTabFragment fragment = (NavigationDrawerTabFragment) FragmentHelper.getFragment(fragments, TaskTabFragment.class);
        if (fragment != null) {
            mTabFragments[0] = fragment;
        } else { // maybe we have to re-attach the fragment manually
            // The slot is still null here, so createFragment builds a new instance rather than
            // returning a cached one.
            mTabFragments[0] = this.createFragment(0);
        }

        fragment = (NavigationDrawerTabFragment) FragmentHelper.getFragment(fragments, AttachmentTabFragment.class);
        if (fragment != null) {
            mTabFragments[1] = fragment;
        } else { // maybe we have to re-attach the fragment manually
            mTabFragments[1] = this.createFragment(1);
        }
    }

    /**
     * the update of the item needs to be done manually within a tab page adapter
     * the {@link NavigationDrawerTabFragment#update()} function updates the content
     * without reloading all items like if {@link #notifyDataSetChanged()} would be called
     *
     * @param position index of the tab item (fragment) to update
     */
    public void updateItem(int position) {
        if (mTabFragments != null && position >= 0 && position < this.getItemCount()) {
            if (mTabFragments[position] != null) {
                mTabFragments[position].update();
            }
        }
    }

    // returns the tab fragment at the given position, or null if there is none
    public NavigationDrawerTabFragment getItem(int position) {
        if (mTabFragments != null && position >= 0 && position < this.getItemCount()) {
            return mTabFragments[position];
        }

        return null;
    }

    @Override
    public NavigationDrawerTabFragment createFragment(int position) {
        // Returns the cached instance when one exists, so the pager shows the same fragment this
        // adapter updates.
        NavigationDrawerTabFragment fragment = getItem(position);

        if (fragment == null) {
            switch (position) {
                case 0:
                    fragment = TaskTabFragment.newInstance();
                    break;
                case 1:
                    fragment = AttachmentTabFragment.newInstance();
                    break;
                default:
                    // Only positions 0 and 1 exist.
                    throw new RuntimeException("Wrong position passed on for creating tab fragment ...");
            }
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        return mTabFragments != null ? mTabFragments.length : 0;
    }
}
