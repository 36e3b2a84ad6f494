package com.evberel.kiosk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementScreen;

/**
 * Shows the advertisement screen passed in the intent full screen, until the handler ends it. It
 * registers itself with KioskAdvertisementHandler while it exists, so only one runs at a time.
 */
public class AdvertisementActivity extends Activity {

	private AdvertisementView mAdvertisementView;
	/** The current activity that onResume replaced; onPause gives it back. */
	private Activity mReplacedCurrentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KioskAdvertisementHandler.sAdvertisementActivity = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AdvertisementScreen advertisementScreen = getIntent().getParcelableExtra(AdvertisementScreen.class.getName());
		mAdvertisementView = new AdvertisementView(this, advertisementScreen);
		setContentView(mAdvertisementView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The view switches items on the current activity's UI thread.
		mReplacedCurrentActivity = AppContext.mCurrentActivity;
		AppContext.mCurrentActivity = this;
		mAdvertisementView.startAdvertisementView();
	}

	@Override
	protected void onPause() {
		mAdvertisementView.stopAdvertisementView();
		if (AppContext.mCurrentActivity == this)
			AppContext.mCurrentActivity = mReplacedCurrentActivity;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (KioskAdvertisementHandler.sAdvertisementActivity == this)
			KioskAdvertisementHandler.sAdvertisementActivity = null;
		super.onDestroy();
	}
}
