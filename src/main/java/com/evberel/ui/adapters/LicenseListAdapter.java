/*
 * Lists licensed device ids, each row carrying a deactivate button whose click reports this
 * adapter and the row position to an IListAdapterListener. Rows are recycled through a ViewHolder
 * kept in the view tag.
 */
package com.evberel.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.licensing.LicenseDeviceRowItem;
import com.evberel.signature_sdk.R;

import java.util.List;

public class LicenseListAdapter extends ArrayAdapter<LicenseDeviceRowItem> {
	private IListAdapterListener mListener;
	
	public LicenseListAdapter(int textViewResourceId, List<LicenseDeviceRowItem> objects) {
		super(AppContext.mCurrentActivity, textViewResourceId, objects);
	}
	
	public void setListAdapterListener(IListAdapterListener listener) {
		mListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LicenseDeviceRowItem rowItem = getItem(position);
		if (convertView == null) {
			convertView = AppContext.getLayoutInflater(true).inflate(R.layout.dialog_license_row_item, null);
			holder = new ViewHolder();
			holder.txtDeviceId = (TextView) convertView.findViewById(R.id.deviceIDtxt);
			holder.txtAction = (Button) convertView.findViewById(R.id.btnDeactivate);
			convertView.setTag(holder);
			final ArrayAdapter<LicenseDeviceRowItem> adapter = this;
			// The click listener is attached once per inflated row and reads the position from the
			// button's tag, which is refreshed on every bind below, so a recycled row reports its
			// current position.
			holder.txtAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int thisPosition = (Integer)v.getTag();
					// The listener is called without a null check, so setListAdapterListener must
					// run before any button can be clicked.
					mListener.onDeactivateSelected(adapter, thisPosition);
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtAction.setTag(position);
		holder.txtDeviceId.setText(rowItem.getdeviceId());
		holder.txtAction.setText(AppContext.mResources.getString(R.string.deactivate));
		return convertView;
	}
	
	class ViewHolder {
		TextView txtDeviceId;
		Button txtAction;
	}
}
