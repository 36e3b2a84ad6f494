/*
 * Static helpers for finding a fragment by class among those a FragmentManager holds:
 * getFragmentList fetches the list and getFragment searches it.
 */
package com.evberel.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * The FragmentHelper class provides methods for simpler management of fragments.
 */
public class FragmentHelper {
    public static List<Fragment> getFragmentList(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            // Returns null for a null manager, a null list, or any exception while reading the
            // list.
            try {
                List<Fragment> fragmentList = fragmentManager.getFragments();
                if (fragmentList != null) {
                    return fragmentList;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public static Fragment getFragment(List<Fragment> fragmentList, Class fragmentClass) {
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                // Matches the exact runtime class only, so subclasses are not found, and the first
                // match wins.
                if (fragment.getClass().equals(fragmentClass)) {
                    return fragment;
                }
            }
        }
        return null;
    }
}
