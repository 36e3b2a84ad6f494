/*
 * Shows a setting view in an undimmed, transparent dialog anchored at the screen's top-left and
 * keeps the window stretched from its offset to the right and bottom screen edges. setSettingView
 * must come before the first show, because onCreate installs that view as content and touches
 * close it. The view's layout-change callback and setPosition both lead to the same refit.
 */
package com.samsung.sdraw;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog for containing setting view {@link AbstractSettingView}.<br />
 * Provides functionality for handling position.
 * 
 */

public class SettingDialog extends AlertDialog {

	/**
	 * The layout values are ignored; every layout change just recomputes the window size from the
	 * current offset.
	 */
	private SettingViewLayout.SettingViewListener settingViewListener = new SettingViewLayout.SettingViewListener() {
		@Override
		public void onLayoutChanged(boolean noButton, int top, int bottom, int left, int right) {
			fitToScreen();
		}
	};

	private Context context;
	private AbstractSettingView settingView;

	/**
	 * @param context
	 *            a context
	 */
	public SettingDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Set the setting view {@link AbstractSettingView}
	 * 
	 * @param view
	 *            setting view
	 */
	public void setSettingView(AbstractSettingView view) {
		settingView = view;
		if (settingView != null) {
			settingView.setSettingViewListener(settingViewListener);
			settingView.setSettingDialog(this);
		}
	}

	@Override
	public void show() {
		super.show();
	}

	/**
	 * Dismiss the dialog
	 */
	@Override
	public void dismiss() {
		// hide keeps the window, so onCreate does not run again and the same content comes back on
		// the next show.
		super.hide();

    }

    public void setPosition(int x, int y) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.x = x;
        lp.y = y;
		this.getWindow().setAttributes(lp);
		// Refits because the room left to the screen edges depends on the new offset.
		fitToScreen();
	}

	private void setWindowHeight(int height) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();

		lp.height = height;

		this.getWindow().setAttributes(lp);
	}

	private void setWindowWidth(int width) {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();

		lp.width = width;

		this.getWindow().setAttributes(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Any press that reaches the dialog and is not handled by its views closes both the
			// setting view and the window; settingView must be set by then.
			settingView.closeView();
			hide();
		}
		// Returning true consumes every touch event, not only presses.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		setContentView(settingView, params);
		applyWindowStyle();
		loadDisplayDensity();
	}

	private void applyWindowStyle() {
		Window window = this.getWindow();
		// Top-left gravity makes lp.x and lp.y offsets from the screen's top-left corner, which
		// the refit arithmetic relies on.
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void loadDisplayDensity() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density;
	}

	// Stretches the dialog from its position to the right and bottom screen edges
	private void fitToScreen() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Example: on a 1080x1920 screen with offset (100, 300) the window becomes 980 wide and
		// 1620 high; an offset beyond the screen would give a negative size.
		int widthPixels = screenWidth - lp.x;
		int heightPixels = screenHeight - lp.y;

		setWindowWidth(widthPixels);
		setWindowHeight(heightPixels);
	}

}
