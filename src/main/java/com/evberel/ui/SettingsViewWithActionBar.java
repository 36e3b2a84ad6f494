/*
 * Base activity that builds the settings layout with a colored toolbar and provides the multi-pane
 * check to subclasses. Subclasses may set color resources before calling onCreate. setUpActionBar
 * then picks the toolbar colors: intent extras come first, then those resources, then the default
 * header colors. onCreate also removes preference dialog fragments restored from an earlier
 * instance.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evberel.helper.GeneralUtils;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.signature_sdk.R;

import java.util.List;

/**
 * Base activity for the settings screens, which adds a colored toolbar at the top of the screen.
 */

public abstract class SettingsViewWithActionBar extends AppCompatActivity {

    /**
     * These extras carry color ints, not resource ids, and override the toolbar colors.
     */
    public static final String BUNDLE_PRIMARY_COLOR = "BUNDLE_PRIMARY_COLOR";
    public static final String BUNDLE_SECONDARY_COLOR = "BUNDLE_SECONDARY_COLOR";

    /**
     * Constant false, so the multi-pane choice depends only on screen size.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    /**
     * Zero until setPrimaryAndSecondaryColor runs; zero means the default header colors are used.
     */
    private int mPrimaryColorResId;
    private int mSecondaryColorResId;

    /**
     * Has effect only if called before onCreate, since setUpActionBar reads these fields once
     * there.
     */
    protected void setPrimaryAndSecondaryColor(int primaryColorResId, int secondaryColorResId) {
        mPrimaryColorResId = primaryColorResId;
        mSecondaryColorResId = secondaryColorResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_screen);
        setUpActionBar((LinearLayout) findViewById(R.id.settings_root));

        // remove leftover EditText / List preference dialog fragments
        List<Fragment> currentFragments = getSupportFragmentManager().getFragments();
        // Removal runs only when more than two fragments are attached. It then removes each
        // EditText or List preference dialog fragment among them.
        if (currentFragments.size() > 2) {
            for (int i = 0; i < currentFragments.size(); i++) {
                Fragment fr = currentFragments.get(i);
                if (fr instanceof EditTextPreference.EditTextPreferenceDialogFragment ||
                        fr instanceof ListPreference.ListPreferenceDialogFragment) {
                    getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
                }
            }
        }
    }

    private void setUpActionBar(LinearLayout parent) {
        Toolbar bar;
        bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, parent, false);

        int navBarBackground = getResources().getColor(R.color.headerbar_bg);
        int navBarForeground = getResources().getColor(R.color.headerbar_fg);
        // When a primary resource is set, the secondary resource is read along with it, so both
        // are expected to be set together.
        if (mPrimaryColorResId != 0) {
            navBarBackground = getResources().getColor(mPrimaryColorResId);
            navBarForeground = getResources().getColor(mSecondaryColorResId);
        }

        Bundle extras = getIntent().getExtras();
        // Each color comes from its extra when present. If the extra is absent, it falls back to
        // the resource color or the header default chosen above.
        if (extras != null) {
            if (mPrimaryColorResId == 0) {
                navBarBackground = extras.getInt(BUNDLE_PRIMARY_COLOR, getResources().getColor(R.color.headerbar_bg));
                navBarForeground = extras.getInt(BUNDLE_SECONDARY_COLOR, getResources().getColor(R.color.headerbar_fg));
            } else {
                navBarBackground = extras.getInt(BUNDLE_PRIMARY_COLOR, getResources().getColor(mPrimaryColorResId));
                navBarForeground = extras.getInt(BUNDLE_SECONDARY_COLOR, getResources().getColor(mSecondaryColorResId));
            }

            // The system navigation bar is tinted only when extras exist. It gets the background
            // color darkened by the factor 0.8.
            getWindow().setNavigationBarColor(GeneralUtils.darkerColor(navBarBackground, 0.8f));
        }

        bar.setBackgroundColor(navBarBackground);
        bar.setTitleTextColor(navBarForeground);

        TextView toolbarTitleView = bar.findViewById(R.id.toolbar_title);
        toolbarTitleView.setTextColor(navBarForeground);

        parent.addView(bar, 0); // insert at top
        // The toolbar's navigation button calls finish directly and does not go through
        // onBackPressed.
        bar.setNavigationOnClickListener(v -> finish());

        // Recolor navigation button.
        final Drawable navigationIcon = bar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.setColorFilter(navBarForeground, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        // Tints the checkbox preference drawables with the toolbar background.
        Drawable checkboxPrefOn = getResources().getDrawable(R.drawable.significant_custom_checkboxpref_on);
        if (checkboxPrefOn != null) {
            checkboxPrefOn.setColorFilter(navBarBackground, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        Drawable checkboxPrefOff = getResources().getDrawable(R.drawable.significant_custom_checkboxpref_off);
        if (checkboxPrefOff != null) {
            checkboxPrefOff.setColorFilter(navBarBackground, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        // Hides the activity's app bar, since the inflated toolbar takes its place at the top.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Returns whether the multi-pane settings UI should be shown, i.e. on
     * extra-large screens unless the simplified UI is forced.
     */
    public boolean onIsMultiPane() {
        return isXLargeTablet(this) && !isSimplePreferences();
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    @SuppressLint("InlinedApi")
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits of screenLayout and compares them with the xlarge size class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified, single-pane settings UI should always
     * be shown. Returns ALWAYS_SIMPLE_PREFS.
     */
    private static boolean isSimplePreferences() {
        return ALWAYS_SIMPLE_PREFS;
    }

}
