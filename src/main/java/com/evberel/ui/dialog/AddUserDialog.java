/*
 * Shows a dialog with two text fields for entering a user ID and a display name. The fields are
 * prefilled from the fragment arguments. Button clicks are forwarded to the host context, which
 * must implement AddUserDialogListener. The host reads what was entered through getUserId and
 * getFullName. onAttach must run before any click so the listener is set. onCreateDialog must run
 * before the getters so the fields exist.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class AddUserDialog extends AllowingStateLossDialogFragment {

	/**
	 * Argument keys: newInstance writes these values and onCreateDialog and the OK handler read
	 * them back.
	 */
	private final static String EXTRA_USER_ID = "extra_user_id";
	private final static String EXTRA_FULLNAME_ID = "extra_fullname_id";
	private final static String EXTRA_EXECUTE_AFTER_OK = "extra_execute_after_ok";

	private EditText mEditTextUserID;
	private EditText mEditTextFullName;

	/**
	 * Assigned in onAttach from the host context; both button handlers call it without a null
	 * check.
	 */
	AddUserDialogListener mListener;

	public static AddUserDialog newInstance(String userId, boolean executeAfterOkClicked) {
		// Passes a null display name, so the name field starts without text.
		return newInstance(userId, null, executeAfterOkClicked);
	}

	public static AddUserDialog newInstance(String userId, String displayedName, boolean executeAfterOkClicked) {
		AddUserDialog dialog = new AddUserDialog();
		Bundle bundle = new Bundle(1);
		bundle.putString(EXTRA_USER_ID, userId);
		bundle.putString(EXTRA_FULLNAME_ID, displayedName);
		bundle.putBoolean(EXTRA_EXECUTE_AFTER_OK, executeAfterOkClicked);
		// Stored as fragment arguments rather than fields, so the values are still there when the
		// framework recreates the fragment.
		dialog.setArguments(bundle);
		return dialog;
	}

	public interface AddUserDialogListener {
		public void onAddUserDialogPositiveClick(AddUserDialog dialog, boolean executeAfterOkClicked);

		public void onAddUserDialogNegativeClick(AddUserDialog dialog);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Fails at attach time if the host does not implement the listener, and rethrows with a
		// message naming the context.
		try {
			mListener = (AddUserDialogListener) activity;
		}
		catch (ClassCastException exception) {
			throw new ClassCastException(activity.toString() + " must implement AddUserDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String userId = getArguments().getString(EXTRA_USER_ID);
		String fullName = getArguments().getString(EXTRA_FULLNAME_ID);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_add_user_title));

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// A null root is passed because AlertDialog supplies the parent for the custom view.
		View v = inflater.inflate(R.layout.dialog_user_add, null);
		builder.setView(v);

		// Both EditTexts are kept in fields so the getters can read them after a click.
		mEditTextUserID = (EditText)v.findViewById(R.id.editTextDialogAddUserId);
		mEditTextUserID.setText(userId);

		mEditTextFullName = (EditText)v.findViewById(R.id.editTextDialogDisplayName);
		mEditTextFullName.setText(fullName);

		builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				mListener.onAddUserDialogNegativeClick(AddUserDialog.this);

			}
		});

		builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The flag comes unchanged from the arguments; the typed values are read by the
				// listener through the getters.
				mListener.onAddUserDialogPositiveClick(AddUserDialog.this, getArguments().getBoolean(EXTRA_EXECUTE_AFTER_OK));

			}
		});

		return builder.create();
	}

	/**
	 * Returns the live text of the field, so it throws if called before onCreateDialog has
	 * assigned the field.
	 */
	public String getFullName() {
		return mEditTextFullName.getText().toString();
	}

	public String getUserId() {
		return mEditTextUserID.getText().toString();
	}
}
