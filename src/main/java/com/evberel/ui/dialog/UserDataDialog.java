/*
 * Lets the user enter or correct a user id and a profile name in an alert dialog, and reports the
 * chosen button to the hosting activity. newInstance puts the initial texts, the two required
 * flags, a focus index and an after-OK flag into the arguments bundle. onAttach binds the host as
 * listener, and onCreateDialog reads the bundle back to fill and mark the fields. On OK the three
 * flags go back to the listener together with the dialog itself. getProfileName and getUserId read
 * the live field text, so they work only after onCreateDialog has assigned the fields.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evberel.signature_sdk.R;

public class UserDataDialog extends AllowingStateLossDialogFragment {
	private static final String EXTRA_USER_ID = "extra_userid";
	private static final String EXTRA_PROFILE_NAME = "extra_profile_name";
	private static final String EXTRA_USER_ID_REQUIRED = "extra_userid_required";
	private static final String EXTRA_PROFILE_NAME_REQUIRED = "extra_profile_name_required";
	private static final String EXTRA_FOCUS = "focus";
	private static final String EXTRA_EXECUTE_AFTER_OK = "enroll_after_ok";

	/**
	 * Set in onAttach from the host context; both button handlers call it, so the dialog cannot
	 * report a click before it is attached.
	 */
	private UserDataDialogListener mListener;

	private EditText mEditTextProfileName;
	private EditText mEditTextUserId;

	/**
	 * Marks neither field as required and uses focus 0, which puts the cursor in the user id
	 * field.
	 */
	public static UserDataDialog newInstance(String userId,
			String profileName, boolean enrollAfterOk) {
		return newInstance(userId, profileName, false, false, 0,
				enrollAfterOk);
	}

	public static UserDataDialog newInstance(String userId,
			String profileName, boolean forceUserId, boolean forceProfileName,
			int focus, boolean enrollAfterOk) {
		UserDataDialog frag = new UserDataDialog();
		// The capacity of 6 matches the six keys stored below.
		Bundle args = new Bundle(6);
		args.putString(EXTRA_USER_ID, userId);
		args.putString(EXTRA_PROFILE_NAME, profileName);
		args.putBoolean(EXTRA_USER_ID_REQUIRED, forceUserId);
		args.putBoolean(EXTRA_PROFILE_NAME_REQUIRED, forceProfileName);
		args.putInt(EXTRA_FOCUS, focus);
		args.putBoolean(EXTRA_EXECUTE_AFTER_OK, enrollAfterOk);
		// The values live in the arguments rather than in fields because the framework restores
		// arguments when it re-creates the fragment, and onCreateDialog reads everything from
		// there.
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host must implement the listener; otherwise the cast fails and is rethrown with
			// a message naming the host.
			mListener = (UserDataDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UserDataDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());

		builder.setTitle(getString(R.string.dialog_enroll_data_title));

		String profileName = getArguments().getString(EXTRA_PROFILE_NAME);
		String userId = getArguments().getString(EXTRA_USER_ID);
		int focus = getArguments().getInt(EXTRA_FOCUS);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View content = inflater.inflate(R.layout.dialog_enrollment_data, null);
		builder.setView(content);
		mEditTextProfileName = (EditText) content
				.findViewById(R.id.editTextDialogProfileName);
		mEditTextProfileName.setText(profileName);

		// A required field gets a red hint with " *" appended, and the hint only shows while the
		// field is empty.
		if (getArguments().getBoolean(EXTRA_PROFILE_NAME_REQUIRED)) {
			mEditTextProfileName.setHintTextColor(Color.parseColor("#ff6969"));
			mEditTextProfileName.setHint(getString(R.string.enroll_profileName)
					+ " *");
		}
		mEditTextUserId = (EditText) content
				.findViewById(R.id.editTextDialogUserId);
		mEditTextUserId.setText(userId);

		if (getArguments().getBoolean(EXTRA_USER_ID_REQUIRED)) {
			mEditTextUserId.setHintTextColor(Color.parseColor("#ff6969"));
			mEditTextUserId.setHint(getString(R.string.enroll_UserId) + " *");
		}

		// Focus 0 selects the user id field and 1 selects the profile name field; any other value
		// leaves focus wherever the dialog puts it by default.
		if (focus == 0)
			mEditTextUserId.requestFocus();
		else if (focus == 1)
			mEditTextProfileName.requestFocus();

		// Add action buttons
		builder.setNegativeButton(R.string.cancelText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mListener.onUserDataDialogNegativeClick(UserDataDialog.this);
					}
				});
		builder.setPositiveButton(R.string.okText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Only the flags from the arguments are passed, not the typed text; the
						// receiver gets the text through the getters on the dialog it is given.
						mListener.onUserDataDialogPositiveClick(
								UserDataDialog.this,
								getArguments().getBoolean(
										EXTRA_USER_ID_REQUIRED),
								getArguments().getBoolean(
										EXTRA_PROFILE_NAME_REQUIRED),
								getArguments().getBoolean(
										EXTRA_EXECUTE_AFTER_OK));

					}
				});
		return builder.create();
	}

	/**
	 * Throws NullPointerException if called before onCreateDialog, because the field is still null
	 * then.
	 */
	public String getProfileName() {
		return mEditTextProfileName.getText().toString();
	}

	public String getUserId() {
		return mEditTextUserId.getText().toString();
	}

	public interface UserDataDialogListener {
		public void onUserDataDialogPositiveClick(UserDataDialog dialog,
												  boolean forceUserId, boolean forceProfileName, boolean afterOkClicked);

		public void onUserDataDialogNegativeClick(UserDataDialog dialog);
	}
}
