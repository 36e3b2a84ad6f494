/*
 * Lists the permissions held in the shared PermissionsHandler's mUsedPermissions, one row each,
 * with the system icon, title, details and a required or optional hint. Depending on mState, a row
 * shows a request or update button, or an image for granted or permanently denied. Tapping the row
 * or the button calls requestPermission for states that can still be asked. Tapping a permanently
 * denied permission that is required opens the app's system settings instead. Recycled views are
 * reused, and each view lookup is null-checked, so a view missing from the layout is skipped.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;

@SuppressLint("InflateParams")
public class PermissionsAdapter extends ArrayAdapter<UsedPermission>
{

    public PermissionsAdapter()
    {
        // Items come straight from the handler's mUsedPermissions list, so row order and states
        // follow that list.
        super(AppContext.mCurrentActivity,
                R.layout.dialog_permission_layout,
                PermissionsHandler.sharedInstance().mUsedPermissions);
    }

    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent)
    {
        if (convertView == null)
        {
            // The view does not exist, so create it
            LayoutInflater inflater =
                    AppContext.getLayoutInflater(true);
            // Inflated with a null parent, so the root's layout attributes from the XML are not
            // applied; this is why the InflateParams warning is suppressed.
            convertView = inflater.inflate(R.layout.permission_list_item, null);
        }
        // A null item leaves the inflated or recycled view as it is, without binding.
        final UsedPermission usedPermission = getItem(position);
        if (usedPermission != null)
        {
            // When the item has been clicked then ask the user for this permission, if it has not
            // been denied permanently. If denied permanently the user needs to change the permission
            // in the application-settings on the system level
            convertView.findViewById(R.id.permission_item_container).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {

                    // GRANTED has no case, so tapping a granted row does nothing; an optional
                    // permission that is permanently denied also does nothing.
                    switch (usedPermission.mState)
                    {
                        case DENIED_ALWAYS:
                            // Only open the system application settings when this permission
                            // is required for the application
                            if (usedPermission.mIsRequired)
                            {
                                // A permanently denied permission can only be changed in the
                                // system settings, so the app's settings page opens only for
                                // required ones.
                                GeneralUtils.openSystemApplicationSettings();
                            }
                            break;
                        case DENIED_ONE_TIME:
                        case NOT_ASKED:
                        case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
                            // These three states fall through to the same request, because the
                            // system can still be asked for them.
                            PermissionsHandler.sharedInstance().requestPermission(AppContext.mContext, usedPermission);
                            break;
                    }
                }
            });

            // Set the permission icon:
            ImageView iv = (ImageView) convertView.findViewById(R.id.permission_item_logo);
            if (iv != null)
            {
                try
                {
                    // The icon id belongs to the "android" package, so it is resolved through that
                    // package's resources; any failure logs a warning and hides the icon.
                    iv.setImageDrawable(AppContext.mContext.getPackageManager()
                            .getResourcesForApplication("android")
                            .getDrawable(usedPermission.mPermissionIconResource));
                    iv.setColorFilter(ContextCompat.getColor(
                            AppContext.mContext, R.color.permission_dialog_logo_icon_color));
                    iv.setVisibility(View.VISIBLE);
                }
                catch (Exception e)
                {
                    SIGNificantLog.w("Failed to retrieve permission logo for permission: " +
                            usedPermission.getPermissionNames());
                    // If the icon setting failed, then hide the ImageView:
                    iv.setVisibility(View.INVISIBLE);
                }
            }

            // Set the title:
            TextView tv = (TextView) convertView.findViewById(R.id.permission_item_title);
            if (tv != null)
            {
                tv.setText(usedPermission.mDialogTitle);
            }

            // Set the details:
            tv = (TextView) convertView.findViewById(R.id.permission_item_details);
            if (tv != null)
            {
                tv.setText(usedPermission.mDialogDetails);
            }

                // Set details about whether the permission is required or not:
            tv = (TextView) convertView.findViewById(R.id.permission_item_isrequired);
            if (tv != null)
            {
                tv.setVisibility(View.VISIBLE);
                // Builds "(hint)" using the required or the optional hint string.
                String requiredText = "(";
                if (usedPermission.mIsRequired)
                {
                    requiredText += AppContext.mResources.getString(
                            R.string.dialog_permissions_required_hint);
                }
                else
                {
                    requiredText += AppContext.mResources.getString(
                            R.string.dialog_permissions_optional_hint);
                }
                requiredText += ")";
                tv.setText(requiredText);

                // Set the color
                if (usedPermission.mIsRequired)
                {
                    // Required and optional hints get different colours so required permissions
                    // stand out.
                    tv.setTextColor(ContextCompat.getColor(
                            AppContext.mContext,
                            R.color.permission_dialog_item_isrequired_text_color));
                }
                else
                {
                    tv.setTextColor(ContextCompat.getColor(
                            AppContext.mContext,
                            R.color.permission_dialog_item_isoptional_text_color));
                }
            }

            // Add the request button
            Button button = (Button)  convertView.findViewById(R.id.permission_request_button);
            if (button != null)
            {
                PermissionState permissionState = usedPermission.mState;
                // The button is shown only for states that can still be requested;
                // GRANTED_BUT_REQUIRES_ADDITIONAL_INFO gets the update label and the other two get
                // the request label.
                if ((permissionState == PermissionState.NOT_ASKED) ||
                        (permissionState == PermissionState.DENIED_ONE_TIME) ||
                        (permissionState == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO))
                {
                    if (permissionState == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
                    {
                        button.setText(R.string.dialog_permissions_update_button_text);
                    }
                    else
                    {
                        button.setText(R.string.dialog_permissions_request_button_text);
                    }
                    button.setVisibility(View.VISIBLE);
                    // A new listener replaces any from the row's previous binding and requests the
                    // permission bound to this row.
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PermissionsHandler.sharedInstance().requestPermission(AppContext.mContext, usedPermission);
                        }
                    });
                }
                else
                {
                    // If it's already accepted or denied always then we don't have to show the
                    // request and we shouldn't show an additional button
                    button.setVisibility(View.GONE);
                }
            }

            // add the item-state image
            ImageView imageButton = (ImageView) convertView.findViewById(R.id.permission_request_imagebutton);
            if (imageButton != null)
            {
                // Only GRANTED and DENIED_ALWAYS show a state image, and the three requestable
                // states hide it, since their button already shows the state.
                switch (usedPermission.mState)
                {
                    case GRANTED:
                    {
                        imageButton.setImageResource(R.drawable.permission_check);
                        imageButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case DENIED_ALWAYS:
                    {
                        imageButton.setImageResource(R.drawable.permission_denied);
                        imageButton.setVisibility(View.VISIBLE);
                        break;
                    }
                    case DENIED_ONE_TIME:
                    case NOT_ASKED:
                    case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
                        // Hide in all other cases
                        imageButton.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }
}
