package com.evberel.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

/**
 * Shows the app name and its version with the git hash below the colored toolbar. The toolbar
 * colors come from the extras BUNDLE_PRIMARY_COLOR / BUNDLE_SECONDARY_COLOR (see
 * SettingsViewWithActionBar), in the SignOnPhone app from its default colors otherwise.
 */
public class AboutActivity extends SettingsViewWithActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppContext.isSignOnPhoneApp()) {
            setPrimaryAndSecondaryColor(R.color.sop_default_button_bg, R.color.sop_default_button_fg);
        }
        super.onCreate(savedInstanceState);

        AppContext.mCurrentActivity = this;

        TextView toolbarTitleView = findViewById(R.id.toolbar_title);
        if (toolbarTitleView != null) {
            toolbarTitleView.setText(R.string.about_title);
        }

        // The text goes below the toolbar, which SettingsViewWithActionBar put at index 0.
        LinearLayout root = findViewById(R.id.settings_root);
        TextView aboutText = new TextView(this);
        aboutText.setGravity(Gravity.CENTER_HORIZONTAL);
        aboutText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        aboutText.setPadding(padding, padding, padding, padding);
        aboutText.setText(AppContext.getAppName() + "\n" + getString(R.string.about_version, AppContext.getAppVersionWithGitHash()));
        root.addView(aboutText, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
