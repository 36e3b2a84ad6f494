/*
 * Asks for server credentials after a login fails, with the user name and password fields
 * prefilled and a checkbox for saving them. newInstance puts the server prefix, user name and
 * password into the arguments. onAttach binds the host as listener, and onCreateDialog builds the
 * dialog with the prefix in its title. Both buttons pass the dialog itself to the listener, which
 * can then read the edited values through getUsername, getPassword and saveCredentials. Those
 * getters only work after onCreateDialog has assigned the views.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class WrongUserCredentialsDialog extends AllowingStateLossDialogFragment {

    private static final String EXTRA_USERNAME = "extra_username";
    private static final String EXTRA_PASSWORD = "extra_password";
    /**
     * This value is only used to format the dialog title.
     */
    private static final String EXTRA_URL_PRE = "extra_url_pre";

    WrongUserCredentialsDialogListener mListener;

    private EditText mEditTextUsername;
    private EditText mEditTextPassword;

    private CheckBox mCheckBoxSave;

    public static WrongUserCredentialsDialog newInstance(String urlPre,
                                                         String userName, String password) {
        WrongUserCredentialsDialog frag = new WrongUserCredentialsDialog();
        Bundle args = new Bundle(3);
        args.putString(EXTRA_URL_PRE, urlPre);
        args.putString(EXTRA_USERNAME, userName);
        args.putString(EXTRA_PASSWORD, password);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise the failing cast is rethrown with a
            // message naming the host.
            mListener = (WrongUserCredentialsDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString()
                            + " must implement WrongUserCredentialsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String urlPre = getArguments().getString(EXTRA_URL_PRE);
        String userName = getArguments().getString(EXTRA_USERNAME);
        String password = getArguments().getString(EXTRA_PASSWORD);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The prefix fills the format placeholder of the title resource.
        builder.setTitle(String.format(
                getString(R.string.dialog_server_credentialsTitle), urlPre));
        builder.setMessage(getString(R.string.dialog_server_credentialsMessage));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.serverauthentication, null);

        builder.setView(content);

        mEditTextUsername = (EditText) content
                .findViewById(R.id.serverusername_dialog);
        mEditTextUsername.setText(userName);
        mEditTextPassword = (EditText) content
                .findViewById(R.id.serverpassword_dialog);
        // The password is shown prefilled from the arguments, so on retry the user can edit it
        // instead of typing it again.
        mEditTextPassword.setText(password);

        // The checkbox is not set from the arguments, so it starts in whatever state the layout
        // defines.
        mCheckBoxSave = (CheckBox) content.findViewById(R.id.checkBoxSave);

        builder.setNegativeButton(R.string.cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener
                                .onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog.this);
                    }
                });
        builder.setPositiveButton(R.string.try_again,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button is labelled as a retry; the listener gets the dialog
                        // so it can read the new values before the dialog goes away.
                        mListener
                                .onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Throws NullPointerException if called before onCreateDialog, because the field is only
     * assigned there.
     */
    public String getUsername() {
        return mEditTextUsername.getText().toString();
    }

    public String getPassword() {
        return mEditTextPassword.getText().toString();
    }

    /**
     * Reports the checkbox state at the moment of the call, not at the moment the dialog was
     * shown.
     */
    public boolean saveCredentials() {
        return mCheckBoxSave.isChecked();
    }

    public interface WrongUserCredentialsDialogListener {
        public void onWrongUserCredentialsDialogPositiveClick(
                WrongUserCredentialsDialog dialog);

        public void onWrongUserCredentialsDialogNegativeClick(
                WrongUserCredentialsDialog dialog);
    }
}
