package com.evberel.kiosk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.evberel.kiosk.AdvertisementScreen;

/**
 * Shows an advertisement screen in a full-screen dialog over the current activity. The screen can
 * be swapped while the dialog exists; the slide show runs while the dialog is shown.
 */
public class AdvertisementDialog extends DialogFragment {

	private static final String EXTRA_ADVERTISEMENT_SCREEN = AdvertisementScreen.class.getName();

	private AdvertisementView mAdvertisementView;

	public static AdvertisementDialog newInstance(AdvertisementScreen advertisementScreen) {
		AdvertisementDialog dialog = new AdvertisementDialog();
		Bundle arguments = new Bundle(1);
		arguments.putParcelable(EXTRA_ADVERTISEMENT_SCREEN, advertisementScreen);
		dialog.setArguments(arguments);
		return dialog;
	}

	/**
	 * Stored in the arguments too, so a re-created dialog shows the same screen.
	 */
	public void setAdvertisementScreen(AdvertisementScreen advertisementScreen) {
		if (getArguments() != null)
			getArguments().putParcelable(EXTRA_ADVERTISEMENT_SCREEN, advertisementScreen);
		if (mAdvertisementView != null)
			mAdvertisementView.setAdvertisementScreen(advertisementScreen);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AdvertisementScreen advertisementScreen = getArguments().getParcelable(EXTRA_ADVERTISEMENT_SCREEN);
		mAdvertisementView = new AdvertisementView(getActivity(), advertisementScreen);
		dialog.setContentView(mAdvertisementView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		mAdvertisementView.startAdvertisementView();
	}

	@Override
	public void onStop() {
		mAdvertisementView.stopAdvertisementView();
		super.onStop();
	}
}
