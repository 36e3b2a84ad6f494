/*
 * Shows a form for a bulk-loading server URL, user name and password, then starts the bulk-load
 * XML request through LoadBulkloadXMLHandler. The constructor inflates the layout and sends both
 * buttons to onClick. updateDialogViewFromSharedPrefs fills the widgets from shared preferences,
 * and the positive button writes the edited values back before loading. When the stored "don't
 * show again" flag is set, show skips the dialog and loads at once with whatever the widgets hold.
 * The dialog only appears again after the handler reports that the last request failed.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;

public class LoadBulkloadXMLDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	
	/**
	 * Widgets from the inflated layout; they are only assigned when inflation returns a view.
	 */
	private
		EditText mServerUrl;
	private 
		EditText mUser;
	private
		EditText mPassword;
	private
		CheckBox mSaveCredentials;
	private 
		CheckBox mDontShowAgain;

    @SuppressLint("InflateParams")
	public LoadBulkloadXMLDialog(Context context) 
    {
		super(context);
		
		// Keeps the soft keyboard closed when the dialog opens, so the form is visible before the
		// user taps a field.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Layout inflater gets the defined layout in the xml and converts it to a java view
    	View dialogView = inflater.inflate(R.layout.dialog_add_bulkloading_layout, null);
    	
    	// Returning early leaves the dialog with no content, no buttons and null widget fields.
    	if (dialogView == null)
    	{
    		SIGNificantLog.d("LoadBulkloadXMLDialog, dialogView is null!");
    		return;
    	}
    	
    	setView(dialogView);
    	
		setTitle(AppContext.mResources.getString(R.string.dialog_bulkloading_title));
        
        mServerUrl = (EditText)dialogView.findViewById(R.id.dialog_bulkloading_server_input);
        mUser = (EditText)dialogView.findViewById(R.id.dialog_bulkloading_user_input);
        mPassword = (EditText)dialogView.findViewById(R.id.dialog_bulkloading_password_input);
        mSaveCredentials = (CheckBox)dialogView.findViewById(R.id.dialog_bulkloading_save_credentials);
        mDontShowAgain = (CheckBox)dialogView.findViewById(R.id.dialog_bulkloading_not_show_again);
        
        // Both buttons report to this class's onClick, which tells them apart by the which
        // argument.
        setButton(DialogInterface.BUTTON_NEGATIVE, AppContext.mResources.getString(R.string.cancelText), this);
        setButton(DialogInterface.BUTTON_POSITIVE, AppContext.mResources.getString(R.string.dialog_bulkloading_positive_button), this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		switch (which)
		{
			// ok
			case DialogInterface.BUTTON_POSITIVE:
				dismiss(); // dismiss as soon as possible
				try 
				{

					String serverString = mServerUrl.getText().toString();
					String user = mUser.getText().toString();
					String password = mPassword.getText().toString();
					boolean saveCredentials = mSaveCredentials.isChecked();
					boolean dontShowAgain = mDontShowAgain.isChecked();

					// The server URL and both flags are always stored. User and password are
					// written only when saving is checked, so unchecking it leaves earlier stored
					// credentials in place rather than clearing them.
					SharedPreferences.Editor prefsEditor = AppContext.mPreferences.edit();
					prefsEditor.putString(AppContext.mResources.getString(R.string.pref_key_bulkloading_server), serverString);
					if (saveCredentials)
					{
						prefsEditor.putString(AppContext.mResources.getString(R.string.pref_key_server_username), user);
						prefsEditor.putString(AppContext.mResources.getString(R.string.pref_key_server_password), password);
					}
					prefsEditor.putBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), saveCredentials);
					prefsEditor.putBoolean(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again), dontShowAgain);
					// commit writes synchronously, so the new values are stored before the load
					// below starts.
					prefsEditor.commit();

					// The handler takes the credentials as a two-element list, user at index 0 and
					// password at index 1, whether or not they were saved.
					ArrayList<String> userPassword = new ArrayList<>();
					userPassword.add(user);
					userPassword.add(password);
					LoadBulkloadXMLHandler.setAttributeValues(userPassword);
	                LoadBulkloadXMLHandler.loadBulkloadXml(serverString);
					
				}
				catch (final Exception ex)
				{
					// Any failure while storing or loading is only printed; the dialog is already
					// closed, so the user sees no error here.
					ex.printStackTrace();
				}
				break;
	
			// cancel
			case DialogInterface.BUTTON_NEGATIVE:
			// Cancel, and any other button, closes the dialog without storing anything or loading.
			default:
				dismiss();
				break;
		}
	}
	
	/**
	 * Copies stored values into the widgets, falling back to resource defaults when a key is
	 * absent; user and password fall back to an empty string.
	 */
	public void updateDialogViewFromSharedPrefs()
	{
		mServerUrl.setText(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_bulkloading_server),
				AppContext.mResources.getString(R.string.pref_default_bulkloading_server)));
		
		mUser.setText(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), ""));
		mPassword.setText(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), ""));
		mSaveCredentials.setChecked(AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials),
				AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials)));
		mDontShowAgain.setChecked(AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
				AppContext.mResources.getBoolean(R.bool.pref_default_bulkloading_dialog_dont_show_again)));
	}
	
	@Override
	public void show()
	{
		// Reads the same flag that onClick stores from the "don't show again" checkbox.
		boolean dontShowAgain = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again),
				AppContext.mResources.getBoolean(R.bool.pref_default_bulkloading_dialog_dont_show_again));
		if (dontShowAgain)
		{
			// After a failed request the form is shown again, so the user can correct the URL or
			// credentials.
			if (LoadBulkloadXMLHandler.didLastRequestFail())
			{
				super.show();
			} else {
				// Loads without showing anything, using the current widget text. That text matches
				// the stored values only if updateDialogViewFromSharedPrefs ran before show.
				String serverString = mServerUrl.getText().toString();
				String user = mUser.getText().toString();
				String password = mPassword.getText().toString();

				ArrayList<String> userPassword = new ArrayList<>();
				userPassword.add(user);
				userPassword.add(password);
				LoadBulkloadXMLHandler.setAttributeValues(userPassword);
				LoadBulkloadXMLHandler.loadBulkloadXml(serverString);
			}
			
		}
		else
		{
			super.show();
		}
	}
}
