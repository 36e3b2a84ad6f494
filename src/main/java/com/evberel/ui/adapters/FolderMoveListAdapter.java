/*
 * Lists folder names for a move action and disables rows whose names appear in an excluded list,
 * so those rows look disabled and can't be chosen.
 */
package com.evberel.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evberel.helper.AppContext;

import java.util.ArrayList;

public class FolderMoveListAdapter extends ArrayAdapter<String> {

    private ArrayList<String> mExcludedFolderList;

    public FolderMoveListAdapter(int resource, ArrayList<String> folderList) {
        super(AppContext.mCurrentActivity, resource, folderList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Sets the row's enabled look from the same check that isEnabled reports to the list.
        v.setEnabled(isEnabled(position));
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        String item = getItem(position);

        // A null excluded list enables every row; otherwise names are compared with equals in a
        // linear scan.
        if (mExcludedFolderList != null) {
            for (String folder : mExcludedFolderList) {
                if (folder.equals(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    public ArrayList<String> getExcludedFolderList() {
        return mExcludedFolderList;
    }

    public void setExcludedFolderList(ArrayList<String> excludedList) {
        mExcludedFolderList = excludedList;
    }
}
