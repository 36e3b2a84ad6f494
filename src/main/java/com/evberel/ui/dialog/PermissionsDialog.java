/*
 * Shows a non-cancelable list of the app's permissions through PermissionsAdapter and keeps the
 * user in the dialog until they proceed. onPrepareDialog and onPermissionsUpdated both read the
 * permission states held by PermissionsHandler.sharedInstance(). From those states they set
 * whether the OK button, the denied-permission warning and the request-all button are visible.
 * onPrepareDialog must run before show, because show attaches listeners to the button fields it
 * assigns. Those listeners replace the buttons' default behaviour. The OK button's label decides
 * whether pressing it continues the app flow or opens the system settings.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.ui.adapters.PermissionsAdapter;

public class PermissionsDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    /**
     * Null when the constructor returned early; onPermissionsUpdated checks it before doing
     * anything.
     */
    private
        PermissionsAdapter mPermissionsAdapter;
    private
        TextView mTextViewWarningDeniedPermissions;
    /**
     * Both stay null until onPrepareDialog fetches them. showOKButtonIfDialogIsAllowedToBeClosed
     * and show use them without a null check.
     */
    private
        Button mPositiveButton, mRequestAllButton;

    @SuppressLint("InflateParams")
    public PermissionsDialog(Context context)
    {
        super(context);

        // getWindow can be null, so the soft-input mode is only set when a window exists.
        if (getWindow() != null)
        {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout inflater gets the defined layout in the xml and converts it to a java view
        final View dialogView = inflater.inflate(R.layout.dialog_permission_layout, null);
        // Returning early leaves the dialog without a view, adapter or buttons.
        if (dialogView == null)
        {
            SIGNificantLog.d("PermissionsDialog, dialogView is null!");
            return;
        }

        setView(dialogView);

        setTitle(AppContext.mResources.getString(R.string.dialog_permissions_title));
        setInverseBackgroundForced(true);

        final ListView listView = (ListView) dialogView.findViewById(R.id.dialog_permissions_list_view);
        mPermissionsAdapter = new PermissionsAdapter();
        listView.setAdapter(mPermissionsAdapter);

        mTextViewWarningDeniedPermissions = (TextView) dialogView.findViewById(R.id.dialog_permissions_warning_required_denied);

        // The neutral button stands for "request all"; what it does is set in show, not in
        // onClick.
        setButton(DialogInterface.BUTTON_POSITIVE, AppContext.mResources.getString(R.string.dialog_permissions_btn_ok), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.dialog_permissions_btn_request_all), this);

        // With both flags set, neither the back key nor a tap outside can close the dialog; it
        // closes only through the OK listener in show.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void onPrepareDialog()
    {
        final LayoutParams layoutParams = getWindow().getAttributes();
        // Half-strength dimming of the content behind the dialog; it takes effect once
        // FLAG_DIM_BEHIND is added below.
        layoutParams.dimAmount = 0.5f;

        mPositiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        mRequestAllButton = getButton(DialogInterface.BUTTON_NEUTRAL);

        // The order matters: the OK step may hide the button, and the warning step can then show
        // it again with the settings label. For example, a required permission denied always makes
        // the first step hide OK, and the second step reveals it as "to settings".
        showOKButtonIfDialogIsAllowedToBeClosed();
        showWarningDialogIfNecessary();
        showRequestAllButtonIfPossible();

        if (getWindow() != null)
        {
            getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    private void showOKButtonIfDialogIsAllowedToBeClosed()
    {
        // OK is visible and clickable only when every required permission is granted.
        if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(AppContext.mContext))
        {
            mPositiveButton.setVisibility(View.VISIBLE);
            mPositiveButton.setClickable(true);
        }
        else
        {
            mPositiveButton.setVisibility(View.GONE);
            mPositiveButton.setClickable(false);
        }
    }

    public void onPermissionsUpdated()
    {
        if (mPermissionsAdapter != null)
        {
            // Refreshes the list rows, then recomputes the three controls in the same order as
            // onPrepareDialog.
            mPermissionsAdapter.notifyDataSetChanged();

            showOKButtonIfDialogIsAllowedToBeClosed();
            showWarningDialogIfNecessary();
            showRequestAllButtonIfPossible();
        }
    }

    private void showWarningDialogIfNecessary()
    {
        boolean showWarningDialog = false;

        // The warning is needed as soon as one required permission is denied always; optional
        // permissions in that state do not trigger it.
        for (UsedPermission usedPermission : PermissionsHandler.sharedInstance().mUsedPermissions)
        {
            if (usedPermission.mState == PermissionState.DENIED_ALWAYS &&
                usedPermission.mIsRequired)
            {
                showWarningDialog = true;
                break;
            }
        }

        if (showWarningDialog)
        {
            mTextViewWarningDeniedPermissions.setVisibility(View.VISIBLE);

            if (mPositiveButton != null)
            {
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setClickable(true);
                // Relabelling is what switches modes, because the OK listener in show compares the
                // button text to choose its action.
                mPositiveButton.setText(AppContext.mResources.getString(R.string.dialog_permissions_to_settings));
            }
        }
        else
        {
            if (mPositiveButton != null)
            {
                // Restores the OK label so the listener takes the normal path again.
                mPositiveButton.setText(AppContext.mResources.getString(R.string.dialog_permissions_btn_ok));
            }
            mTextViewWarningDeniedPermissions.setVisibility(View.GONE);
        }
    }

    private void showRequestAllButtonIfPossible()
    {
        if (mRequestAllButton != null)
        {
            boolean canRequestSomePermissions = false;
            for (UsedPermission usedPermission : PermissionsHandler.sharedInstance().mUsedPermissions)
            {
                // Request-all is offered while any permission, required or not, can still be
                // prompted: never asked, or denied only once.
                if (usedPermission.mState == PermissionState.NOT_ASKED ||
                    usedPermission.mState == PermissionState.DENIED_ONE_TIME)
                {
                    canRequestSomePermissions = true;
                    break;
                }
            }
            if (canRequestSomePermissions)
            {
                mRequestAllButton.setVisibility(View.VISIBLE);
            }
            else {
                mRequestAllButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Neutral and positive do nothing here; their real actions come from the listeners set in
        // show. Any other button just closes the dialog.
        switch (which)
        {
            // either "request all", or "ok" buttons
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                break;

            default:
                dismiss();
        }
    }

    @Override
    public void show()
    {
        super.show();

        // Setting a button's own click listener after super.show replaces the dialog's default
        // handling, which would otherwise dismiss it. The dialog therefore stays open after a
        // request.
        mRequestAllButton.setOnClickListener(v -> PermissionsHandler.sharedInstance().requestAllPermissions());

        mPositiveButton.setOnClickListener(v -> {
            final Button buttonPressed = (Button) v;

            // The label, not the button identity, decides the action; see
            // showWarningDialogIfNecessary for how it is switched.
            if (buttonPressed.getText().equals(AppContext.mResources.getString(R.string.dialog_permissions_btn_ok)))
            {
                // An open document shows its info guide; otherwise, if the start activity is
                // current, it is told to start the right activity.
                if (AppContext.mCurrentDocumentImage != null)
                {
                    AppContext.mCurrentDocumentImage.showInfoGuide();
                }
                else if (AppContext.mCurrentActivity instanceof ISOPActivityStart)
                {
                    ((ISOPActivityStart) AppContext.mCurrentActivity).startCorrectActivity(true, true);
                }

                // Location updates start only for client or standalone apps. A pending intent is
                // processed once: the flag is cleared before processIntent runs.
                if (AppContext.isClientApp() || AppContext.isStandaloneApp())
                {
                    LocationHandler.startLocationUpdates();

                    if (PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted && AppContext.mCurrentDocumentImage != null)
                    {
                        PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted = false;
                        AppContext.mCurrentDocumentImage.processIntent();
                    }
                }

                dismiss();
            }
            else
            {
                // The label is the settings text, so the system app settings open and the dialog
                // stays up until permissions change.
                GeneralUtils.openSystemApplicationSettings();
            }

        });
    }

}
