/*
 * Prompts for a username and password in one of three modes given by AuthentificationDialogType.
 * The constructor inflates the layout and registers this object for all three buttons.
 * updateDialogView sets up the mode: which OK button is visible, how much the screen behind is
 * dimmed, the info text and the prefilled username. onClick passes confirm and cancel to the
 * session-timeout handler, the sign-on-phone handler or the app lock, depending on the mode. show
 * replaces the neutral button's handler so a failed app-lock attempt keeps the dialog open.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;

public class AuthentificationDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private TextView mDialogInformationText;
	private EditText mUserInput;
	private EditText mPasswordInput;

	private AuthentificationDialogType mDialogState;

	@SuppressLint("InflateParams")
	public AuthentificationDialog(Context context) {
		super(context);

		// Keeps the soft keyboard hidden when the dialog opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_authentification_layout, null);

		// Only logs here; the views, title, buttons and cancel settings are then never set up.
		if(dialogView == null) {
			SIGNificantLog.d("AuthentificationDialog, dialogView is null!");
		}
		else {
			setView(dialogView);

			setTitle(AppContext.mResources.getString(R.string.dialog_authentification_title));
			setInverseBackgroundForced(true);

			mDialogInformationText = (TextView) dialogView.findViewById(R.id.dialog_authentification_information_text);
			mUserInput = (EditText) dialogView.findViewById(R.id.dialog_authentification_user_input);
			mPasswordInput = (EditText) dialogView.findViewById(R.id.dialog_authentification_password_input);

			// Neutral and positive both read OK; updateDialogView shows exactly one of them per
			// mode.
			setButton(BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancelText), this);
			setButton(BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.okText), this);
			setButton(BUTTON_POSITIVE, getContext().getResources().getString(R.string.okText), this);

			// Back and outside taps cannot close the dialog, so it only closes through a button
			// and its handler call.
			setCanceledOnTouchOutside(false);
			setCancelable(false);
		}
	}

	public AuthentificationDialog(Context context, AuthentificationDialogType authentificationDialogType) {
		this(context);

		// The one-argument constructor leaves the mode null, so a mode must be given here or
		// through setDialogState before updateDialogView switches on it.
		mDialogState = authentificationDialogType;
	}

	/**
	 * Calls getButton, which returns buttons only once the dialog has been created, so call this
	 * after show.
	 */
	public void updateDialogView() {
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

		String informationText = "";

		// SessionAuthentification shares the default branch, so any unmatched type is set up like
		// a session prompt.
		switch(mDialogState) {
		case SessionAuthentification:
		default:
			getButton(BUTTON_NEUTRAL).setVisibility(View.GONE);
			getButton(BUTTON_NEUTRAL).setClickable(false);

			getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
			getButton(BUTTON_POSITIVE).setClickable(true);

			layoutParams.dimAmount = 0.7f;

			informationText = AppContext.mResources.getString(R.string.dialog_authentification_session_info);
			break;
		case AppSessionAuthentification:
			getButton(BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
			getButton(BUTTON_NEUTRAL).setClickable(true);

			getButton(BUTTON_POSITIVE).setVisibility(View.GONE);
			getButton(BUTTON_POSITIVE).setClickable(false);

			// Full dim of 1.0 blacks out what is behind while the app is locked; the other modes
			// use 0.7.
			layoutParams.dimAmount = 1.0f;

			informationText = AppContext.mResources.getString(R.string.dialog_authentification_appsession_info);
			break;
		case SignOnPhoneAuthentifcation:
			getButton(BUTTON_NEUTRAL).setVisibility(View.GONE);
			getButton(BUTTON_NEUTRAL).setClickable(false);

			getButton(BUTTON_POSITIVE).setVisibility(View.VISIBLE);
			getButton(BUTTON_POSITIVE).setClickable(true);

			layoutParams.dimAmount = 0.7f;

			informationText = AppContext.mResources.getString(R.string.signonphone_dialog_authentification_info);
			break;
		}

		// dimAmount only has an effect while FLAG_DIM_BEHIND is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		String defaultUsername;
		if(mDialogState == AuthentificationDialogType.SignOnPhoneAuthentifcation) {
			// Sign-on-phone uses its own preference key with a resource default; other modes fall
			// back to an empty name.
			defaultUsername = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));
		} else {
			defaultUsername = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
		}

		mUserInput.setText(defaultUsername);
		// The username is locked only in AppSessionAuthentification with a saved name; for
		// example, a saved empty name leaves the field editable.
		if(!TextUtils.isEmpty(defaultUsername) && (mDialogState != AuthentificationDialogType.SessionAuthentification) && mDialogState != AuthentificationDialogType.SignOnPhoneAuthentifcation) {
			mUserInput.setEnabled(false);
			mUserInput.setClickable(false);
		} else {
			mUserInput.setEnabled(true);
			mUserInput.setClickable(true);
		}

		mDialogInformationText.setText(informationText);
		// The password is cleared on every update, so switching modes never carries it over.
		mPasswordInput.setText("");
	}

	public AuthentificationDialogType getDialogType() {
		return mDialogState;
	}

	public void setDialogState(AuthentificationDialogType state) {
		mDialogState = state;
		// Re-renders right away, so the same precondition as updateDialogView applies.
		updateDialogView();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		// Reads both fields at click time and hands them to the handler for the current mode.
		case BUTTON_POSITIVE:
			String username = mUserInput.getText().toString();
			String password = mPasswordInput.getText().toString();

			switch(mDialogState) {
			case SessionAuthentification:
				SessionTimeOutHandler.enableWebServiceSession(username, password);
				break;
			case SignOnPhoneAuthentifcation:
				SOPAuthenticationHandler.sharedInstance().onPositiveButtonClicked(username, password);
				break;
			// AppSessionAuthentification does nothing here; its OK is the neutral button, which
			// show handles.
			default:
				//do nothing
				break;
			}
			// Dismisses whether or not the handler accepted the credentials.
			super.dismiss();
			break;
		case BUTTON_NEGATIVE:
			switch(mDialogState) {
			case SessionAuthentification:
				SessionTimeOutHandler.disableWebServiceSession();
				break;
			case AppSessionAuthentification:
				// Cancelling the app-session prompt ends the app instead of just closing the
				// dialog.
				AppLockHandler.endApp();
				break;
			default:
				//do nothing
				break;
			}
			super.dismiss();
			break;
		// Any other button value just closes the dialog.
		default:
			super.dismiss();
		}
	}

	@Override
	public void show() {
		// super.show comes first because the button does not exist until the dialog is created.
		super.show();

		// Own listener for the neutral button so a failed attempt does not dismiss the dialog
		getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In other modes the neutral button is hidden and clicks on it are ignored.
				if(mDialogState == AuthentificationDialogType.AppSessionAuthentification) {
					boolean authSuccess = AppLockHandler.handleAuthentificationAttempt(mUserInput.getText().toString(), mPasswordInput.getText().toString());
					if(authSuccess) {
						AppLockHandler.updateSession();
						// Passes true so dismiss skips ending the app.
						dismiss(true);
					} else {
						String text = AppContext.mResources.getString(R.string.dialog_authentification_appsession_error);
						mDialogInformationText.setText(text);
					}
				}
			}
		});
	}

	/**
	 * With false the app is ended before closing; the only caller in the dialog passes true.
	 */
	private void dismiss(boolean success) {
		if(!success) {
			AppLockHandler.endApp();
		}
		super.dismiss();
	}
}
