package com.evberel.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBoxItem;

/**
 * The items of a combo box form field in the single-choice list of its dialog; the list checks
 * the item selected on screen. Each row shows the item's value.
 */
public class FormFillingComboBoxListAdapter extends BaseAdapter {

    private final ComboBox mComboBox;

    public FormFillingComboBoxListAdapter(ComboBox comboBox) {
        mComboBox = comboBox;
    }

    public ComboBox getComboBox() {
        return mComboBox;
    }

    @Override
    public int getCount() {
        return (mComboBox != null && mComboBox.getItems() != null) ? mComboBox.getItems().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mComboBox.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);

        ListBoxItem item = (ListBoxItem) getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getValue() != null ? item.getValue() : item.getKey());
        return view;
    }
}
