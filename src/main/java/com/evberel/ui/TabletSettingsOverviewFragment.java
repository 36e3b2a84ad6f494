/*
 * On multi-pane screens, onStart replaces the sidebar content with a list built from the top-level
 * entries of the preference screen. Each row pairs an entry's title with the fragment class that
 * entry names. Tapping a row creates that fragment by reflection, places it in the main pane and
 * highlights the row. Once the list is attached, a posted click on the first row opens it. When
 * the tablet flag is false, onStart adds nothing to the base behavior.
 */
package com.evberel.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

/**
 * Settings overview fragment. On tablets its preference entries are shown as a list in the
 * sidebar, and the fragment of the selected entry is opened in the main pane.
 */
public abstract class TabletSettingsOverviewFragment extends PreferenceFragmentCompat {

    /**
     * False when the fragment was built with the no-argument constructor.
     */
    private boolean mIsTablet;

    protected TabletSettingsOverviewFragment() {
        super();
    }

    protected TabletSettingsOverviewFragment(boolean isTablet) {
        super();
        mIsTablet = isTablet;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mIsTablet) {
            //add list view and initialize it and add it to the sidebar of the SettingsActivity:
            PreferenceGroup group = getPreferenceScreen();
            // Each top-level entry becomes one row, and its title and fragment class name share
            // the same index.
            int prefsCount = group.getPreferenceCount();
            String[] prefsNames = new String[prefsCount];
            final String[] fragmentNames = new String[prefsCount];

            for (int i = 0; i < prefsCount; i++) {
                prefsNames[i] = group.getPreference(i).getTitle().toString();
                fragmentNames[i] = group.getPreference(i).getFragment();
            }

            ListView listView = new ListView(getContext());
            listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, prefsNames));

            listView.setOnItemClickListener((parent, view, position, id) -> {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    try {
                        // newInstance needs an accessible no-argument constructor. Each caught
                        // failure is logged, and the main pane keeps its current fragment.
                        Class<?> clazz = Class.forName(fragmentNames[position]);
                        fragmentManager.beginTransaction().replace(R.id.settings_main, (Fragment) clazz.newInstance()).commit();
                        // The row colors change right away, while the fragment transaction is
                        // applied later by the manager.
                        listViewUpdateColor(position, listView);
                    } catch (ClassNotFoundException ex) {
                        SIGNificantLog.e("Settings - load class failed (ClassNotFoundException)", ex.getMessage(), ex);
                        ex.printStackTrace();
                    } catch (IllegalAccessException ex) {
                        SIGNificantLog.e("Settings - load class failed (IllegalAccessException)", ex.getMessage(), ex);
                        ex.printStackTrace();
                    } catch (java.lang.InstantiationException ex) {
                        SIGNificantLog.e("Settings - load class failed (InstantiationException)", ex.getMessage(), ex);
                        ex.printStackTrace();
                    } catch (IllegalStateException ex) {
                        SIGNificantLog.e("Settings - load class failed (IllegalStateException)", ex.getMessage(), ex);
                        ex.printStackTrace();
                    }
                }
            });

            final ViewGroup viewGroup = getActivity().findViewById(R.id.settings_sidebar);
            // Clearing first makes a repeated onStart replace the list rather than add a second
            // one.
            viewGroup.removeAllViews();
            viewGroup.addView(listView, 0);

            //carefully perform click on first list item:
            viewGroup.post(() -> listView.performItemClick(listView, 0, listView.getItemIdAtPosition(0)));
        }
    }

    private void listViewUpdateColor(int position, ListView listView) {
        // Only visible rows are children, so a child's list position is its index plus the first
        // visible position.
        int childCount = listView.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View currentChild = listView.getChildAt(i);
            int color;
            // Example: if the first visible position is 3, child 2 is list row 5, so it is
            // highlighted when position is 5.
            if (i + listView.getFirstVisiblePosition() == position) {
                color = Color.WHITE;
                ((TextView) currentChild.findViewById(android.R.id.text1)).setTextColor(color);
                currentChild.setBackgroundResource(R.color.preference_tablet_highlight_background_color);
            } else {
                color = Color.BLACK;
                ((TextView) currentChild.findViewById(android.R.id.text1)).setTextColor(color);
                currentChild.setBackgroundResource(R.color.transparent);
            }
        }
    }
}
