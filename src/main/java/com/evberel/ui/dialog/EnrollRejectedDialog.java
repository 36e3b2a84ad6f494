/*
 * Shows an alert with a title, a message and one neutral button that closes it; all three texts
 * travel in the fragment arguments, so a recreated dialog shows the same content.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class EnrollRejectedDialog extends AllowingStateLossDialogFragment {
	private static final String EXTRA_TITLE = "extra_title";
	private static final String EXTRA_MESSAGE = "extra_message";
  private static final String EXTRA_BUTTON = "extra_button";

	public static EnrollRejectedDialog newInstance(String title, String message, String button) {
		final EnrollRejectedDialog dialog = new EnrollRejectedDialog();
		final Bundle extra = new Bundle(2);
		extra.putString(EXTRA_TITLE, title);
		extra.putString(EXTRA_MESSAGE, message);
    extra.putString(EXTRA_BUTTON, button);
		dialog.setArguments(extra);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read from the arguments rather than the saved state, because newInstance put them there
		// and arguments survive recreation.
		String title = getArguments().getString(EXTRA_TITLE);
		String message = getArguments().getString(EXTRA_MESSAGE);
    String button = getArguments().getString(EXTRA_BUTTON);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setMessage(message).setNeutralButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses through the fragment, not through the DialogInterface passed in.
				EnrollRejectedDialog.this.dismiss();
			}
		});
		return builder.create();
	}
}
