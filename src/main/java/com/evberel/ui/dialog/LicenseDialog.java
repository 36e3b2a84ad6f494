/*
 * Shows the licensing state and offers two ways to get a license. One opens a browser on the
 * request URL with a challenge appended. The other asks a license server, using a URL and
 * credentials prefilled from preferences. The constructor inflates the layout, wires both buttons
 * to the View onClick and Cancel to the DialogInterface onClick, and sets the status. When the
 * layout shrinks, for example because the soft keyboard opened, the scroll view moves so the
 * focused field is visible; show resets it to the top.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.licensing.Challenge;
import com.evberel.signature_sdk.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class LicenseDialog extends AlertDialog
		implements View.OnClickListener, DialogInterface.OnClickListener, View.OnLayoutChangeListener {
	private ScrollView mDialogScrollView;
	private TextView mTextViewStatus;
	private Button mButtonRequestUsingVoucher;
	private Button mButtonRequestUsingServer;
	private EditText mEditTextServerUrl;
	private EditText mEditTextUsername;
	private EditText mEditTextPassword;

	/**
	 * Needs AppContext.mCurrentActivity to be set; if the layout cannot be inflated, the
	 * constructor stops early and the dialog has no content, title, buttons or status.
	 */
	@SuppressLint("InflateParams")
	public LicenseDialog() {
		super(AppContext.mCurrentActivity);
		// keyboard stays hidden initially; onLayoutChange scrolls the focused field into view
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = li.inflate(R.layout.dialog_license, null);
		if (dialogView == null) {
			SIGNificantLog.d("LicenseDialog, dialogView is null!");
			return;
		}
		Resources resources = AppContext.mResources;
		setView(dialogView);
		setTitle(resources.getString(R.string.opt_license));

		dialogView.addOnLayoutChangeListener(this);

		mDialogScrollView = (ScrollView) dialogView.findViewById(R.id.sv_licensing);

		mTextViewStatus = (TextView) dialogView.findViewById(R.id.tv_licensing_status);

		mButtonRequestUsingVoucher = (Button) dialogView
				.findViewById(R.id.btn_licensing_request_using_voucher);
		mButtonRequestUsingVoucher.setOnClickListener(this);

    mButtonRequestUsingServer = (Button) dialogView
        .findViewById(R.id.btn_licensing_request_using_server);
    mButtonRequestUsingServer.setOnClickListener(this);


    mEditTextServerUrl = (EditText) dialogView.findViewById(R.id.et_licensing_server_url);
    mEditTextUsername = (EditText) dialogView.findViewById(R.id.et_licensing_server_username);
    mEditTextPassword = (EditText) dialogView.findViewById(R.id.et_licensing_server_password);

    // The URL falls back to a default server; username and password default to null, which setText
    // shows as empty fields.
    String serverUrl = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_url),
        resources.getString(R.string.pref_default_server4_url));
    String serverUsername = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_username),
        null);
    String serverPassword = AppContext.mPreferences.getString(resources.getString(R.string.pref_key_server_password),
        null);

    mEditTextServerUrl.setText(serverUrl);
    mEditTextUsername.setText(serverUsername);
    mEditTextPassword.setText(serverPassword);

		updateStatus();

		setButton(BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.cancelText), this);
	}

	/**
	 * Text and color follow LicenseHandler.isLicensed at the time of the call, so it has to be
	 * called again to reflect a later change.
	 */
	public void updateStatus() {
		if (LicenseHandler.isLicensed()) {
			mTextViewStatus
					.setText(AppContext.mResources
							.getString(R.string.licensing_status_licensed));
			mTextViewStatus.setTextColor(ContextCompat.getColor(AppContext.mContext,
					R.color.licensing_status_licensed));
		} else {
			mTextViewStatus
					.setText(AppContext.mResources
							.getString(R.string.licensing_status_not_licensed));
			mTextViewStatus.setTextColor(ContextCompat.getColor(AppContext.mContext,
					R.color.licensing_status_not_licensed));
		}

		// the combination type is updated whether licensed or not
		LicenseCombinationHandler.sharedInstance().updateCombinationType();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_licensing_request_using_voucher) {
			String challengeString = Challenge.getChallengeAsString();
			// Without a challenge no request URL can be built, so the button does nothing.
			if (challengeString == null)
				return;

			// The challenge is appended as it is to the base request URL, which is then opened in
			// whatever app handles ACTION_VIEW.
			String licenseRequestUrl = AppContext.mResources
					.getString(R.string.pref_default_license_request_url)
					+ challengeString;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(licenseRequestUrl));
			AppContext.mCurrentActivity.startActivity(intent);
		} else if (v.getId() == R.id.btn_licensing_request_using_server) {
		  // Sends the current field contents, which may differ from the stored preferences if the
		  // user edited them.
		  LicenseHandler.getLicense_v1(mEditTextServerUrl.getText().toString(), mEditTextUsername.getText().toString(), mEditTextPassword.getText().toString());
    }
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the Cancel button is registered with this listener; it simply closes the dialog.
		dismiss();
	}

	@Override
	public void show() {
		super.show();
		// The scroll position starts at the top each time the dialog is shown.
		if (mDialogScrollView != null)
			mDialogScrollView.scrollTo(0, 0);
	}

	@Override
	public void onLayoutChange(
		View v,
		int left,
		int top,
		int right,
		int bottom,
		int oldLeft,
		int oldTop,
		int oldRight,
		int oldBottom
	) {
		if (left == 0 && top == 0 && right == 0 && bottom == 0) // skip layout passes with empty bounds
			return;

		// Only a shrinking height triggers a scroll: with oldTop 0, oldBottom 1200 and a new
		// bottom of 700, 700 < 1200 scrolls, while growing back to 1200 does nothing.
		if ((bottom - top) < (oldBottom - oldTop)) {
			if (mDialogScrollView != null) {
				final int scrollTo;
				View focusedView = getCurrentFocus();
				// The target is the bottom of the focused view, or of the changed layout when
				// nothing has focus.
				if (focusedView != null)
					scrollTo = focusedView.getBottom();
				else
					scrollTo = v.getBottom();
				new Timer().schedule // scroll the focused field into view after a short delay
				(
					new TimerTask()
					{
						@Override
						public void run()
						{
							// TimerTask runs on the Timer's background thread, so the scroll is
							// posted back to the UI thread.
							AppContext.mCurrentActivity.runOnUiThread
							(
								new Runnable()
								{
									@Override
									public void run()
									{
										mDialogScrollView.scrollTo(0, scrollTo);
									}
								}
							);
						}
					},
					250
				);
			}
		}
	}
}
