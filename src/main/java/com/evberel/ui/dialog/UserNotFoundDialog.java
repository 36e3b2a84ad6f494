/*
 * Tells the user that a user name is unknown and offers a positive action or cancel, then reports
 * which button was pressed to the hosting activity. newInstance stores the name in the arguments,
 * onAttach binds the host as listener, and onCreateDialog formats the message around the name.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evberel.signature_sdk.R;

public class UserNotFoundDialog extends AllowingStateLossDialogFragment {

    /**
     * The key holds the name passed to newInstance, which onCreateDialog reads back.
     */
    private static final String EXTRA_USER_ID = "UserId";

    UserNotFoundDialogDialogListener mListener;

    public static UserNotFoundDialog newInstance(String userName) {
        UserNotFoundDialog frag = new UserNotFoundDialog();
        Bundle args = new Bundle(1);
        args.putString(EXTRA_USER_ID, userName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise the failing cast is rethrown with a
            // message naming the host.
            mListener = (UserNotFoundDialogDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UserNotFoundDialogDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String userName = getArguments().getString(EXTRA_USER_ID);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The name is the only format argument, so the message resource is expected to hold
        // exactly one placeholder for it.
        builder.setMessage(String.format(
                getString(R.string.error_enroll_biouser_unknown_create),
                userName));

        builder.setNegativeButton(R.string.cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Neither callback receives the dialog, because the dialog has no input to
                        // read back.
                        mListener.onUserNotFoundDialogDialogNegativeClick();
                    }
                });
        builder.setPositiveButton(R.string.error_enroll_biouser_unknown_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onUserNotFoundDialogDialogPositiveClick();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface UserNotFoundDialogDialogListener {
        public void onUserNotFoundDialogDialogNegativeClick();

        public void onUserNotFoundDialogDialogPositiveClick();
    }
}
