/*
 * Supplies rows for a server-selection list, either a WLAN list or a Bluetooth list, chosen at
 * construction. setSOPServerIdentifiers groups the given identifiers by type, sorts each group,
 * and rebuilds mServerIdentifiers with header rows inserted. getView then styles each row by its
 * header type. getView also reads the public flags mSearchButtonClicked and mBluetoothDevicesFound
 * to pick the text of the found-devices header. AppContext.mCurrentActivity and
 * AppContext.mResources must already be set, because the constructor uses both.
 */
package com.evberel.signonphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.Network;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class ClientArrayAdapter extends BaseAdapter {
    static class ViewHolder {
        ProgressBar progressBar;
        TextView text;
        ImageView icon;
        View root;
    }

    /**
     * Read only in getView for the FoundDevices header row. When true, that row shows search text
     * and a spinner, even if devices were already found.
     */
    public boolean mSearchButtonClicked = false;
    /**
     * Both flags are reset and recomputed on every call to setSOPServerIdentifiers.
     */
    public boolean mBluetoothDevicesFound = false;

    public boolean mBluetoothPairedFound = false;
    private LayoutInflater mInflater = null;
    /**
     * getView indexes this by position. For the WLAN list the reference is replaced on every
     * rebuild, so holding on to an old reference gives stale data.
     */
    public List<SOPServerIdentifier> mServerIdentifiers;

    /**
     * Only the icons for the list kind passed to the constructor are decoded; the others stay
     * null.
     */
    private Bitmap mIconWlan;
    private Bitmap mIconEthernet;
    private Bitmap mIconBluetooth;

    private boolean mForWlanList = false;

    /**
     * Taken from the background of the last inflated row. Header rows overwrite the background
     * with light gray, so item rows put this drawable back when they reuse a view that last showed
     * a header.
     */
    private Drawable mDefaultDrawable = null;

    public ClientArrayAdapter(boolean isWlanList) {
        super();

        mForWlanList = isWlanList;
        mInflater = LayoutInflater.from(AppContext.mCurrentActivity);

        if (isWlanList) {
            mIconWlan = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_wlan);
            mIconEthernet = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_ethernet);
        } else {
            mIconBluetooth = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_bluetooth);
        }
    }

    public ClientArrayAdapter(List<SOPServerIdentifier> serverIdentifiers, boolean isWlanList) {
        this(isWlanList);

        setSOPServerIdentifiers(serverIdentifiers);
    }

    /**
     * A null argument is treated as an empty list. Null entries are skipped.
     */
    public void setSOPServerIdentifiers(List<SOPServerIdentifier> serverIdentifiers) {
        if (serverIdentifiers == null) {
            serverIdentifiers = new ArrayList<>();
        }
        if (mServerIdentifiers == null) {
            mServerIdentifiers = new ArrayList<>();
        }

        List<SOPServerIdentifier> bluetoothPairedIdentifiers = new ArrayList<>();
        List<SOPServerIdentifier> wlanIdentifiers = new ArrayList<>();
        List<SOPServerIdentifier> bluetoothDiscoveredIdentifiers = new ArrayList<>();

        mBluetoothPairedFound = false;
        mBluetoothDevicesFound = false;

        // Set when any entry carries the StartBluetooth header type. In the Bluetooth list this
        // replaces all device rows with that single row.
        boolean startBluetoothEntryAdded = false;
        SOPServerIdentifier serverIdentifier;
        for (int i = 0; i < serverIdentifiers.size(); i++) {
            serverIdentifier = serverIdentifiers.get(i);
            if (serverIdentifier != null) {
                switch (serverIdentifier.getType()) {
                case BluetoothPaired:
                    mBluetoothPairedFound = true;
                    bluetoothPairedIdentifiers.add(serverIdentifier);
                    break;
                case BluetoothFound:
                    mBluetoothDevicesFound = true;
                    bluetoothDiscoveredIdentifiers.add(serverIdentifier);
                    break;
                case WLAN:
                    wlanIdentifiers.add(serverIdentifier);
                    break;
                }
            }

            if (serverIdentifier != null && serverIdentifier.mHeaderType == SOPServerIdentifier.HeaderType.StartBluetooth) {
                startBluetoothEntryAdded = true;
            }
        }

        // Sorting uses SOPServerIdentifier's natural ordering.
        Collections.sort(wlanIdentifiers);
        Collections.sort(bluetoothPairedIdentifiers);
        Collections.sort(bluetoothDiscoveredIdentifiers);

        mServerIdentifiers.clear();

        // The WLAN list uses only the sorted WLAN group, and the Bluetooth flags computed above
        // play no part in it.
        if (mForWlanList) {
            mServerIdentifiers = wlanIdentifiers;
        } else if (startBluetoothEntryAdded) {
            // Add start bluetooth item if it is not already present
            if (!mServerIdentifiers.contains(SOPServerIdentifier.HeaderType.StartBluetooth)) {
                mServerIdentifiers.add(new SOPServerIdentifier(SOPServerIdentifier.HeaderType.StartBluetooth));
            }
        } else {
            // For paired A, B and discovered C, the result is [PairedDevice header, A, B,
            // FoundDevices header, C]. The FoundDevices header is added even when nothing was
            // discovered, so it can show the searching, no-devices or missing-permission text.
            if (mBluetoothPairedFound) {
                mServerIdentifiers.add(new SOPServerIdentifier(SOPServerIdentifier.HeaderType.PairedDevice));
            }
            mServerIdentifiers.addAll(bluetoothPairedIdentifiers);

            mServerIdentifiers.add(new SOPServerIdentifier(SOPServerIdentifier.HeaderType.FoundDevices));
            mServerIdentifiers.addAll(bluetoothDiscoveredIdentifiers);
        }
    }

    @Override
    public int getCount() {
        // Returns 0 before any identifiers have been set.
        if (mServerIdentifiers == null) {
            return 0;
        } else {
            return mServerIdentifiers.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the identifier; callers needing the identifier read
        // mServerIdentifiers.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.signonphone_listlayout_with_image, null);
            holder = new ViewHolder();

            holder.root = convertView.findViewById(R.id.sop_list_client_root);
            // Captured before any branch below changes the background, so it holds the layout's
            // own background.
            mDefaultDrawable = holder.root.getBackground();

            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar_header);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Header rows have mHeaderType set. Rows with no header type, or any other header type,
        // fall to the last branch and are drawn as a server entry.
        SOPServerIdentifier serverID = mServerIdentifiers.get(position);
        SOPServerIdentifier.HeaderType headerType = serverID.mHeaderType;

        // The FoundDevices header has three text states. If devices were found and no search is
        // running, it shows the available-devices text. If a search was clicked, it shows the
        // search text with a spinner. Otherwise it shows either the no-devices text or a
        // missing-permission text.
        if (headerType != null && headerType == SOPServerIdentifier.HeaderType.FoundDevices) {
            if (mBluetoothDevicesFound && !mSearchButtonClicked) {
                holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_available_devices));
                holder.progressBar.setVisibility(View.GONE);
            } else if (mSearchButtonClicked) {
                holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_search_available_devices));
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                // Check the permission needed for scanning on this Android
                // version, to tell whether no devices were found or the
                // permission is missing
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                        && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION))
                        || ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
                        && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_FINE_LOCATION))
                        || (Build.VERSION.SDK_INT >= 31
                        && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.BLUETOOTH_SCAN))) {
                    // This is reached when the scan permission for this API level is granted:
                    // coarse location up to API 28, fine location on 29 and 30, and BLUETOOTH_SCAN
                    // from 31. An empty result then means no devices were found.
                    holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_no_available_devices));
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    // From API 31 the missing permission is Bluetooth scanning; below that it is
                    // location.
                    if(Build.VERSION.SDK_INT >= 31){
                        holder.text.setText(AppContext.mResources.getString(R.string.signonphone_TextViewNoBluetoothPermission));
                    }else{
                        holder.text.setText(AppContext.mResources.getString(R.string.signonphone_TextViewNoLocationPermission));
                    }
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
            // Each branch sets every property the other branches change (margins, padding, icon
            // visibility, compound drawable, text colour, background). A recycled view would
            // otherwise keep the styling of whatever row it showed last. Sizes are in pixels.
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
            textLayoutParams.setMargins(0, 5, 0, 5);
            holder.text.setLayoutParams(textLayoutParams);
            holder.icon.setVisibility(View.GONE);
            holder.text.setPadding(15, 0, 0, 0);
            holder.text.setTextColor(AppContext.mResources.getColor(R.color.sop_default_button_bg));
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.root.setBackgroundColor(Color.LTGRAY);
        } else if (headerType != null && headerType == SOPServerIdentifier.HeaderType.PairedDevice) {
            // The paired-devices header gets the same gray header styling as the found-devices
            // header, with no spinner and no icon.
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_paired_devices));
            holder.progressBar.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.text.setPadding(15, 0, 0, 0);
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
            textLayoutParams.setMargins(0, 5, 0, 5);
            holder.text.setLayoutParams(textLayoutParams);
            holder.text.setTextColor(AppContext.mResources.getColor(R.color.sop_default_button_bg));
            holder.root.setBackgroundColor(Color.LTGRAY);
        } else if (headerType != null && headerType == SOPServerIdentifier.HeaderType.StartBluetooth) {
            // The start-Bluetooth row is styled like a normal entry, with the Bluetooth icon and
            // the default background.
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_start_bt));
            holder.progressBar.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(mIconBluetooth);
            holder.text.setPadding(0, 0, 15, 0);
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
            textLayoutParams.setMargins(0, 0, 0, 0);
            holder.text.setLayoutParams(textLayoutParams);
            holder.text.setTextColor(Color.BLACK);
            holder.root.setBackground(mDefaultDrawable);
        } else {
            // Paired devices get a marker drawable to the right of their name; all other entries
            // clear it.
            if (serverID.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired) {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, AppContext.mResources.getDrawable(R.drawable.ic_sop_paired), null);
            } else {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            holder.text.setText(mServerIdentifiers.get(position).getDisplayName());
            holder.text.setPadding(0, 0, 15, 0);
            holder.text.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
            textLayoutParams.setMargins(0, 0, 0, 0);
            holder.text.setLayoutParams(textLayoutParams);
            holder.progressBar.setVisibility(View.GONE);

            holder.icon.setVisibility(View.VISIBLE);
            // The WLAN icon is chosen each time the row is drawn, from whether Ethernet is in use
            // at that moment.
            if (mServerIdentifiers.get(position).getType() == SOPServerIdentifier.ServerIdentifierType.WLAN) {
                boolean isEthernet = Network.currentlyUsesEthernet();

                if (isEthernet) {
                    holder.icon.setImageBitmap(mIconEthernet);
                } else {
                    holder.icon.setImageBitmap(mIconWlan);
                }
            } else {
                // Every non-WLAN entry uses the Bluetooth icon, which is decoded only for the
                // Bluetooth list.
                holder.icon.setImageBitmap(mIconBluetooth);
            }

            holder.root.setBackground(mDefaultDrawable);
        }

        return convertView;
    }
}
