package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.SyncStateTabFragment;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.List;

/**
 * One to three tabs: workstep documents always at 0, and a client app adds templates at 1 when
 * enabled and sync state last.
 */
public class NavigationDrawerTabPagerAdapter extends FragmentStateAdapter {

    private Fragment[] mTabFragments;
    /**
     * Read once per adapter, so the tab layout follows this resource only when a new adapter is
     * built.
     */
    private boolean mUseTemplateFragment = AppContext.mResources.getBoolean(R.bool.pref_default_enable_template_usage);

    public NavigationDrawerTabPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);

        int sizeOfTabs = 1;        // the workstep document tab is always used

        if (AppContext.isClientApp()) {
            sizeOfTabs += mUseTemplateFragment ? 2 : 1;            // if we use template tab it's 3 otherwise only 2 items
        }

        // The array is sized before createFragment runs, since createFragment reads it through
        // getItem.
        mTabFragments = new Fragment[sizeOfTabs];

        // initialize the fragments
        List<Fragment> fragments = FragmentHelper.getFragmentList(fragmentManager);

        // Fragments the fragment manager still holds, such as after recreation, are reused so
        // updateItem reaches the attached instances.
        Fragment fragment = FragmentHelper.getFragment(fragments, WorkstepDocumentTabFragment.class);
        if (fragment != null) {
            mTabFragments[0] = fragment;
        } else { // maybe we have to re-attach the fragment manually
            mTabFragments[0] = this.createFragment(0);
        }

        if (AppContext.isClientApp() == true) {
            if (mUseTemplateFragment == true) {
                fragment = FragmentHelper.getFragment(fragments, TemplateTabFragment.class);
                if (fragment != null) {
                    mTabFragments[1] = fragment;
                } else { // maybe we have to re-attach the fragment manually
                    mTabFragments[1] = this.createFragment(1);
                }
            }

            // Sync state follows templates: index 2 with templates, 1 without.
            int syncFragmentIndex = mUseTemplateFragment == true ? 2 : 1;
            fragment = FragmentHelper.getFragment(fragments, SyncStateTabFragment.class);
            if (fragment != null) {
                mTabFragments[syncFragmentIndex] = fragment;
            } else { // maybe we have to re-attach the fragment manually
                mTabFragments[syncFragmentIndex] = this.createFragment(syncFragmentIndex);
            }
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
                // Slot 0 must hold a WorkstepDocumentTabFragment and the others
                // NavigationDrawerTabFragment subtypes; any other type throws ClassCastException
                // here.
                if (position == 0) {
                    ((WorkstepDocumentTabFragment) mTabFragments[position]).update();
                } else {
                    ((NavigationDrawerTabFragment) mTabFragments[position]).update();
                }
            }
        }
    }

    // returns the tab fragment at the given position, or null if there is none
    public Fragment getItem(int position) {
        if (mTabFragments != null && position >= 0 && position < this.getItemCount()) {
            return mTabFragments[position];
        }

        return null;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = getItem(position);

        if (fragment == null) {
            if (position == 0) {
                fragment = WorkstepDocumentTabFragment.newInstance();
            } else if (AppContext.isClientApp() == true) {
                if (mUseTemplateFragment == true && position == 1) {
                    fragment = TemplateTabFragment.newInstance();
                } else {
                    fragment = SyncStateTabFragment.newInstance();
                }
            } else {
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
