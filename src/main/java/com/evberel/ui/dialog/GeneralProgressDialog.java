/*
 * Shows a spinner progress dialog whose message comes from the fragment arguments, and tints the
 * spinner with the app's indeterminate progress color.
 */
package com.evberel.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class GeneralProgressDialog extends AllowingStateLossDialogFragment {
	private static final String EXTRA_MESSAGE = "extra_message";

	public static GeneralProgressDialog newInstance(String message) {
		final GeneralProgressDialog dialog = new GeneralProgressDialog();
		final Bundle extra = new Bundle(1);
		extra.putString(EXTRA_MESSAGE, message);
		dialog.setArguments(extra);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString(EXTRA_MESSAGE);
		ProgressDialog dialog = new ProgressDialog(getActivity()) {
			// Filled by setView; onCreate relies on super.onCreate having passed the layout
			// through setView before it looks up the progress bar.
			View mView;

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				try {
					ProgressBar progressBar = (ProgressBar) mView.findViewById(android.R.id.progress);
					// Multiplying by black zeroes each pixel's RGB, and then the progress color is
					// added, so a pixel such as (200,100,50) becomes that color; if mView or the
					// bar is missing, the exception is only logged and the default color stays.
					progressBar.getIndeterminateDrawable().setColorFilter(
							new LightingColorFilter(Color.BLACK, ContextCompat.getColor(
									AppContext.mContext, R.color.progressbar_color_indeterminate)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void setView(View view) {
				super.setView(view);
				mView = view;
			}
		};
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return dialog;
	}
}
