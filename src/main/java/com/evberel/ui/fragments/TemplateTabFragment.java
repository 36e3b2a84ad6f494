/*
 * Builds the navigation drawer tab that lists saved templates. newInstance creates the fragment in
 * template mode and stores that mode in its arguments. onCreateView gives the top bar a setup
 * listener that defers to the SDK's listener for the template list mode and otherwise uses local
 * defaults. update() creates the list adapter on its first call, rebuilds mItems from template
 * files in the internal template directory, then refreshes the list and the top bar. Tapping a
 * loaded template opens a dialog carrying its name, while placeholder items are ignored.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.TemplateHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerTemplateAdapter;

import java.io.File;

public class TemplateTabFragment extends NavigationDrawerTabFragment
{
	/**
	 * Stays null until onCreateView runs, or if the layout has no top bar view, so update() checks
	 * it before use.
	 */
	private NavigationDrawerTopBar mNavTopBar;

	public static TemplateTabFragment newInstance()
	{
		// --- construction of object
		TemplateTabFragment tempTabFrag = new TemplateTabFragment();
		tempTabFrag.mCurMode = NavigationDrawerTabFragment.M_MODE_TEMPLATE;
		tempTabFrag.initializeArrayList(); // super method from parent class
        // --- arguments for the created fragment
        Bundle args = new Bundle();
        // The mode is also saved under "MODE" because the system restores fragment arguments on
        // recreation, while a field set on the instance is not restored.
        args.putByte("MODE", tempTabFrag.mCurMode);
        tempTabFrag.setArguments(args);
        return tempTabFrag;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);

		mNavTopBar = v.findViewById(R.id.navigation_drawer_tab_fragment_topbar);
		if(null != mNavTopBar)
		{
			// This may be null, so every callback below checks it before delegating and falls back
			// to a local default.
			final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.TemplateList);

			// Each callback is evaluated when the top bar asks for it, not once here, so the
			// values can change between top bar updates.
			mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener()
			{
				@Override
				public boolean shouldTitleBarBeUsed()
				{
					if(null != navigationDrawerTopBarSetupListener)
					{
						return navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed();
					}

					return AppContext.mResources.getBoolean(R.bool.pref_default_template_fragment_show_nav_title);
				}

				@Override
				public String getTitleText()
				{
					if (null != navigationDrawerTopBarSetupListener)
					{
						return navigationDrawerTopBarSetupListener.getTitleText();
					}

					return AppContext.mResources.getString(R.string.opt_templatelist_title);
				}

				@Override
				public boolean shouldTitleBarDividerBeUsed()
				{
					if (null != navigationDrawerTopBarSetupListener)
					{
						return navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
					}

					return true;
				}

				@Override
				public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener()
				{
					NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;

					if(null != navigationDrawerTopBarSetupListener)
					{
						navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener();
					}

					// If there is no SDK listener, or it returns no start button, a hidden button
					// is used: it is never shown, has image -1 and does nothing on click.
					if(null == navigationDrawerTopBarButtonSetupListener)
					{
						navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener()
						{
							@Override
							public boolean shouldTitleButtonBeUsed()
							{
								return false;
							}

							@Override
							public int getTitleButtonImageResource()
							{
								return -1;
							}

							@Override
							public void executeTitleButtonClick()
							{
							}
						};
					}

					return navigationDrawerTopBarButtonSetupListener;
				}

				@Override
				public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener()
				{
					NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;

					if(null != navigationDrawerTopBarSetupListener)
					{
						navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener();
					}

					// The default end button clears all templates: it is shown only while the SDK
					// template bundle is non-null and non-empty, and a click logs and shows dialog
					// 71 with no arguments.
					if(null == navigationDrawerTopBarButtonSetupListener)
					{
						navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener()
						{
							@Override
							public boolean shouldTitleButtonBeUsed()
							{
								Bundle bundle = SdkManager.sharedInstance().getTemplateList();

								// This is checked on each query, so after the templates are
								// removed and update() calls mNavTopBar.update(), the button can
								// disappear.
								return !(null == bundle || bundle.isEmpty());
							}

							@Override
							public int getTitleButtonImageResource()
							{
								return R.drawable.ic_menu_clear_playlist;
							}

							@Override
							public void executeTitleButtonClick()
							{
								SIGNificantLog.d("Navigation Drawer -> Remove-All-Templates-Button clicked.");
								AppContext.mCurrentActivity.showDialog(71, null);
							}
						};
					}

					return navigationDrawerTopBarButtonSetupListener;
				}
			});
		}

		return v;
    }
    
    
    /**
     * Refills mItems and always leaves at least one item, using an empty NavigationDrawerItem as a
     * placeholder. Each child of the template directory should hold a file named "template", and
     * children whose file loads as null are skipped. For example, if folders A and B exist but
     * only A loads, the list holds one item.
     */
    private void initializeTemplates()
	{
		// --- clear the list and refresh it
		initializeArrayList();
		
    	try
    	{
    		Bundle mTemplateBundle = SdkManager.sharedInstance().getTemplateList();
    		// A null bundle means the directory is not scanned at all. Otherwise the items come
    		// from the directory's files, not from the bundle's contents.
    		if (null == mTemplateBundle)
			{
				mItems.add(new NavigationDrawerItem());
		        return;
			}
    		
			File mTemplateDir = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir();
			if ( mTemplateDir.exists())
			{
				File[] children = mTemplateDir.listFiles();
				// listFiles returns null if the path is not a directory or cannot be read.
				if ( null != children && children.length >= 1)
				{
					for (File itfolder : children)
					{
						File file = new File( itfolder.getAbsoluteFile() + File.separator + "template" );
						Template template = TemplateHandler.loadTemplateFromFile(file);
						if ( null != template)
						{
							mItems.add(new NavigationDrawerItem(template));
						}
					}
				}
			}
			// Covers an existing but empty directory, a missing directory, and the case where no
			// child loaded.
			if (mItems.isEmpty())
			{
				mItems.add(new NavigationDrawerItem());
			}
    	}
    	catch ( Exception ex )
    	{
    		ex.printStackTrace();
    		
    		// A placeholder is added after any items that loaded before the failure, so the list
    		// can hold real templates plus one placeholder.
    		mItems.add(new NavigationDrawerItem());
    	}
	}
    
    
    @Override
	public void update()
    {
    	// The adapter is created only on the first update, before the items are refilled. Later
    	// calls reuse it.
    	if ( null == getListAdapter() )
    	{
    		// --- creates a new adapter for the menu list
    		setListAdapter();
        }
    	
    	initializeTemplates();

    	// Must follow initializeTemplates so the list shows the refilled items rather than the
    	// previous ones.
    	listChanged();

		if(null != mNavTopBar)
		{
			mNavTopBar.update();
		}
    }
    

    @Override
	public Drawable getDrawable()
    {
    	// Returns null until resources are set. Note that the drawable itself is loaded through
    	// AppContext.mContext.
    	if (null == AppContext.mResources)
    	{
    		return null;
    	}
    	
    	return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_template);
    }
    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// --- placeholder item (type -1) is selected -> ignore it
    	NavigationDrawerItem selectedItem 	= (NavigationDrawerItem)this.getListView().getItemAtPosition(position);
		int selectedItemType        		= selectedItem.getType();
    	// Items of type -1 are placeholders and open nothing.
    	if ( -1 == selectedItemType )
    	{
    		return;
    	}

		final Bundle templateFragmentBundle = new Bundle();
		// The template is passed to dialog 74 by its name under the key "template_".
		templateFragmentBundle.putString("template_", selectedItem.getName());

		AppContext.mCurrentActivity.showDialog(74, templateFragmentBundle);

    	SIGNificantLog.d(selectedItem.toString());
    }


	@Override
	public void setListAdapter()
	{
		// Hands the fragment's own mItems list to the template adapter.
		this.setListAdapter(new NavigationDrawerTemplateAdapter(this.mItems));
	}
}
