/*
 * A lock-pattern screen that gains an AppCompat toolbar through an AppCompatDelegate bound to this
 * activity. onCreate inflates the toolbar and puts it first in the content frame. It then pushes
 * the pattern info text down by 1.25 times the theme's action bar size so the text sits below the
 * toolbar, and makes the toolbar the support action bar. Both the toolbar's navigation button and
 * the home menu item end the screen with RESULT_CANCELED.
 */
package com.evberel.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evberel.signature_sdk.R;

import haibison.android.lockpattern.LockPatternActivity;

public class SIGNificantLockpatternActivity extends LockPatternActivity implements AppCompatCallback
{
	private AppCompatDelegate delegate;
	private Toolbar mLockpatternToolbar;

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first so that the content frame and the info text view already
        // exist for the lookups below.
        super.onCreate(savedInstanceState);

        // The activity serves both as the host and as the AppCompatCallback that receives
        // action-mode events.
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);
        
        FrameLayout frame = (FrameLayout) findViewById(android.R.id.content);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        // attachToRoot is false so the Toolbar itself is returned; it is added to the frame by
        // hand below.
        mLockpatternToolbar = (Toolbar) inflater.inflate(R.layout.lockpattern_toolbar, frame, false);
        mLockpatternToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_color));

        // Index 0 places the toolbar first among the frame's children, so views added after it
        // draw over it wherever they overlap.
        frame.addView(mLockpatternToolbar, 0);
        
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{ R.attr.actionBarSize });
		// The size comes back in pixels; if the attribute cannot be resolved the default 0
		// applies, which leaves no top margin.
		int actionBarSize = (int) typedArray.getDimension(0, 0);
		
		// The TypedArray must be recycled once it has been read.
		typedArray.recycle();		

        TextView textViewInfo = (TextView) findViewById(R.id.alp_42447968_textview_info);
        
        textViewInfo.setTextColor(ContextCompat.getColor(this, R.color.evberel_infoText_foreground));
        
		RelativeLayout.LayoutParams infoTextLayoutParams = (RelativeLayout.LayoutParams) textViewInfo.getLayoutParams();
		
		// For example, an action bar size of 56 px gives round(56 × 1.25) = 70 px of top margin.
		infoTextLayoutParams.setMargins(0, Math.round(actionBarSize * 1.25f), 0, 0);
		
		textViewInfo.setLayoutParams(infoTextLayoutParams);
		
		// Pressing the navigation icon cancels the screen.
		mLockpatternToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        // The toolbar becomes the support action bar only after it has been fully configured.
        delegate.setSupportActionBar(mLockpatternToolbar);
    }
	
	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback)
	{
		// Returning null leaves starting the action mode to the default handling.
		return null;
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode)
	{
		
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode)
	{
		
	}
	
	@Override
 	public boolean onOptionsItemSelected(MenuItem item)
	{
 	    int id = item.getItemId();

 	    switch(id)
 	    {
 	         // The home/up item behaves exactly like the toolbar's navigation button.
 	         case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
 	        return true;
 	        
 	        default:
 	        	return super.onOptionsItemSelected(item);
 	    }
  	}	
}
