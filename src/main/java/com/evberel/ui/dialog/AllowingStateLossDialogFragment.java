package com.evberel.ui.dialog;

import android.app.Dialog;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evberel.signature_sdk.R;

/**
 * Base of the app's dialog fragments. Showing and dismissing commit with state loss allowed, so a
 * dialog requested while the activity is saving its state (for example when a web service result
 * arrives late) does not throw; the dialog is simply not restored then.
 */
public class AllowingStateLossDialogFragment extends DialogFragment
{
	@Override
	public void show(FragmentManager manager, String tag)
	{
		show(manager.beginTransaction(), tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag)
	{
		transaction.add(this, tag);
		return transaction.commitAllowingStateLoss();
	}

	@Override
	public void dismiss()
	{
		dismissAllowingStateLoss();
	}

	/**
	 * Before Lollipop the platform draws a holo blue divider under the dialog title; it gets the
	 * app's dialog colour instead. Later versions have no divider, so nothing changes there. Call
	 * after the dialog is shown, when its views exist.
	 */
	public static void updatePreLollipopDialogView(Dialog dialog)
	{
		if (dialog == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return;

		int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
		View divider = dividerId != 0 ? dialog.findViewById(dividerId) : null;
		if (divider != null)
			divider.setBackgroundColor(ContextCompat.getColor(dialog.getContext(), R.color.alertDialog_primaryColor));
	}
}
