/*
 * A title bar that stays empty until a setup listener is supplied. setSetupListener then inflates
 * the bar's layout into this view and caches its child views. update() asks the listener for the
 * bar's content: whether the bar and each end button are shown, the button images and click
 * actions, the title text, and whether the divider is shown. update() can be called again to
 * re-apply the listener's current answers; until a non-null listener has been set it does nothing.
 */
package com.evberel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.signature_sdk.R;

public class NavigationDrawerTopBar extends RelativeLayout
{
	/**
	 * Supplies all of the bar's configuration; it stays null until setSetupListener receives a
	 * non-null value.
	 */
	protected NavigationDrawerTopBarSetupListener mSetupListener;
	
	/**
	 * These four views are looked up only after inflation, so they stay null before that, or if
	 * the layout lacks a matching id; update() checks each one.
	 */
	protected ImageView mButtonStart;
	protected ImageView mButtonEnd;
	protected TextView mTitleText;
	protected View mTitleDividerView;
	
	public NavigationDrawerTopBar(Context context)
	{
		super(context);
	}
	
	public NavigationDrawerTopBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public NavigationDrawerTopBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public NavigationDrawerTopBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public void setSetupListener(NavigationDrawerTopBarSetupListener setupListener)
	{
		// A null argument is ignored, so the previous listener and views stay in place.
		if(setupListener != null)
		{
			mSetupListener = setupListener;
			LayoutInflater inflater = AppContext.getLayoutInflater(true);
			// Attaching to this makes the inflated views children of this layout, which is what
			// lets the findViewById calls below find them.
			inflater.inflate(R.layout.navigation_drawer_topbar_layout, this, true);
			
			mButtonStart = (ImageView) findViewById(R.id.nav_drawer_title_button_start);
			mButtonEnd = (ImageView) findViewById(R.id.nav_drawer_title_button_end);
			mTitleText = (TextView) findViewById(R.id.nav_drawer_title);
			mTitleDividerView = findViewById(R.id.nav_drawer_title_divider);
			// Applies the listener's state right away, so the bar is correct as soon as it is set
			// up.
			update();
		} 
	}
	
	/**
	 * Each call reads every value from the listener again, so changes on the listener side appear
	 * only after update() runs.
	 */
	public void update()
	{
		if(mSetupListener != null)
		{
			final boolean shouldTitleBarBeUsed = mSetupListener.shouldTitleBarBeUsed();
			// GONE, unlike INVISIBLE, also frees the bar's layout space; the child views below are
			// still updated while it is hidden.
			setVisibility(shouldTitleBarBeUsed ? View.VISIBLE : View.GONE);
			
			if(mButtonStart != null)
			{
				final NavigationDrawerTopBarButtonSetupListener startButtonSetupListener = mSetupListener.getStartTitleButtonSetupListener();
				// The button shows only when a button listener exists and agrees to it; in every
				// other case it is set to GONE.
				if(startButtonSetupListener != null && startButtonSetupListener.shouldTitleButtonBeUsed())
				{
					mButtonStart.setVisibility(View.VISIBLE);
					
					mButtonStart.setImageResource(startButtonSetupListener.getTitleButtonImageResource());
					
					// Each update installs a new click listener, replacing the old one, that calls
					// the button listener fetched in this pass.
					mButtonStart.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							startButtonSetupListener.executeTitleButtonClick();
						}
					});
				}
				else
				{
					mButtonStart.setVisibility(View.GONE);
				}
			}
			
			if(mButtonEnd != null)
			{			
				final NavigationDrawerTopBarButtonSetupListener endButtonSetupListener = mSetupListener.getEndTitleButtonSetupListener();
				if(endButtonSetupListener != null && endButtonSetupListener.shouldTitleButtonBeUsed())
				{
					mButtonEnd.setVisibility(View.VISIBLE);
					
					mButtonEnd.setImageResource(endButtonSetupListener.getTitleButtonImageResource());
					
					mButtonEnd.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							endButtonSetupListener.executeTitleButtonClick();
						}
					});
				}
				else
				{
					mButtonEnd.setVisibility(View.GONE);
				}
			}
			
			if(mTitleText != null)
			{
				mTitleText.setText(mSetupListener.getTitleText());
			}
			
			if(mTitleDividerView != null)
			{
				// The divider's visibility is read again on every update, just like the title
				// text.
				mTitleDividerView.setVisibility(mSetupListener.shouldTitleBarDividerBeUsed()  ? View.VISIBLE : View.GONE);
			}
		}
		
	}

	/**
	 * Returns null until a non-null setup listener has caused the layout to be inflated.
	 */
	public ImageView getButtonEnd()
	{
		return mButtonEnd;
	}
}
