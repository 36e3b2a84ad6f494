/*
 * Builds the navigation-drawer tab that lists workstep documents grouped by folder in an
 * expandable list, with a search view and a category filter spinner. update() rebuilds mItems from
 * FolderHandler.sFolderList and hands it to a NavigationDrawerWorkstepAdapter, which does the
 * search filtering, the category filtering and the group and child lookups that the helper methods
 * read back. Search state lives in mSearchInProgress: startSearch sets it, and onClose,
 * openWorkstep and onDetach stop the adapter's search and clear it. Context-menu actions on
 * folders and worksteps mostly open activity dialogs by numeric id, passing a Bundle that carries
 * the folder or workstep ids. onActivityCreated relies on the views found in onCreateView, so the
 * fragment lifecycle order matters.
 */
package com.evberel.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ExpandableListFragment;
import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.GroupIndicatorListener;
import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;

import java.util.ArrayList;

/**
 * Tab fragment in the navigation drawer that lists the workstep documents
 * grouped by their folders. Offers a search view, which switches the list
 * adapter into search mode, and an optional category filter spinner.
 */
public class WorkstepDocumentTabFragment extends ExpandableListFragment implements SearchView.OnCloseListener,
        SearchView.OnQueryTextListener, View.OnClickListener, MultiSelectionSpinnerListener, GroupIndicatorListener {

	/**
	 * Gap between the list edge and the group indicator, used from the left edge in LTR and from
	 * the right edge in RTL by setGroupIndicatorVisibility.
	 */
	private final int GROUP_INDICATOR_PADDING_LEFT = 7;

	/**
	 * Arguments key under which newInstance stores the tab mode and retainData reads it back, so
	 * mCurMode is restored when the system recreates the fragment.
	 */
	static final String BUNDLE_TAG_MODE = "MODE";

	// Represents the mode of this fragment
	private byte mCurMode;

	/**
	 * One entry per folder with its worksteps, in FolderHandler.sFolderList order; listChanged
	 * adds an empty placeholder entry when the list is empty, so the adapter is handed at least
	 * one group.
	 */
	private ArrayList<WorkstepDocumentList> mItems;

	private SearchView mSearchView;

	/**
	 * True from startSearch until the next onClose, the opening of a workstep, or onDetach; while
	 * it is set the adapter is in search mode and no context menu is built.
	 */
	private boolean mSearchInProgress = false;
	/**
	 * Bundle key for the query text, written in onSaveInstanceState and read back in
	 * onActivityCreated.
	 */
	private final String KEY_SEARCH_QUERY = "search_query";
	/**
	 * Starts true so that startSearch does nothing while onActivityCreated puts the restored query
	 * into the view; it is cleared right after, and from then on query changes can start a search.
	 */
	private boolean mSearchRestored = true;

	/**
	 * One flag per filterable category, all true at first; onSelectionChanged replaces it with the
	 * spinner's checklist and applyCategoryFiltering passes it to the adapter. It stays null when
	 * FolderHandler.sFolderCategories is null.
	 */
	private boolean[] mFilterChecklist;
	private Spinner mCategoryFilter;

	private NavigationDrawerTopBar mNavTopBar;

	private RelativeLayout mSearchBar;

	/**
	 * Creates the tab in file mode, setting mCurMode directly and also storing it in the
	 * arguments, so retainData restores the same value after recreation.
	 */
	public static WorkstepDocumentTabFragment newInstance() {
		WorkstepDocumentTabFragment f = new WorkstepDocumentTabFragment();

		byte mode = NavigationDrawerTabFragment.M_MODE_FILES;
		f.mCurMode = mode;
		f.initializeArrayList();

		Bundle args = new Bundle();
		args.putByte(BUNDLE_TAG_MODE, mode);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mode is read from the arguments before the list is reset to empty; the worksteps
		// themselves are loaded later by update().
		retainData();
		initializeArrayList();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.file_tab_fragment_custom_layout, container, false);

		// The top bar may be absent from the layout. Each setup callback prefers a listener that
		// SdkManager has registered for the workstep list mode and falls back to resource defaults
		// when none is registered.
		mNavTopBar = v.findViewById(R.id.file_tab_fragment_topbar);
        if(mNavTopBar != null){
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = 
                    SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.WorkstepList);

            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {

                @Override
                public boolean shouldTitleBarBeUsed() {
                    if(navigationDrawerTopBarSetupListener != null){
                        return navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed();       
                    } else {     
                        return AppContext.mResources.getBoolean(R.bool.pref_default_workstep_fragment_show_nav_title);
                    }
                }

                @Override
                public String getTitleText() {
                    if(navigationDrawerTopBarSetupListener != null){
                        return navigationDrawerTopBarSetupListener.getTitleText();       
                    } else {                      
                        return AppContext.mResources.getString(R.string.dialog_workstep_list_title);
                    }
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed() {
                    if(navigationDrawerTopBarSetupListener != null){
                        return navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();       
                    } else {
                        // By default the divider is used exactly when the workstep search option
                        // is turned off.
                        return !AppContext.mResources.getBoolean(R.bool.pref_default_use_search_worksteps);
                    }
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {

                    NavigationDrawerTopBarButtonSetupListener buttonSetupListener = null;
                    if(navigationDrawerTopBarSetupListener != null){
                        buttonSetupListener = navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener();
                    }
                    // A registered top-bar listener may still return null for this button, in
                    // which case the default create-folder button is used.
                    if(buttonSetupListener == null){
                        return new NavigationDrawerTopBarButtonSetupListener() {

                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                return AppContext.mResources.getBoolean(R.bool.pref_default_show_create_folder_icon);
                            }

                            @Override
                            public void executeTitleButtonClick() {
                                Bundle args = new Bundle();
                                // Opens activity dialog 79 with empty arguments; renameFolder
                                // opens the same dialog id with a folder in the Bundle.
                                AppContext.mCurrentActivity.showDialog(79, args);

                                SIGNificantLog.d("Navigation Drawer -> Add-Folder-Button clicked.");
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_new;
                            }
                        };
                    } else {
                        return buttonSetupListener;
                    }
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    
                    NavigationDrawerTopBarButtonSetupListener buttonSetupListener = null;
                    if(navigationDrawerTopBarSetupListener != null){
                        buttonSetupListener = navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener();
                    }
                    if(buttonSetupListener == null){
                        return new NavigationDrawerTopBarButtonSetupListener() {

                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                // The default open button is shown only when both the external
                                // storage permission option and the open icon option are enabled.
                                return AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission) && AppContext.mResources.getBoolean(R.bool.pref_default_use_open_icon);
                            }

                            @Override
                            public void executeTitleButtonClick() {

                                try {
                                    // Ends any running search before the file explorer opens; an
                                    // exception here is ignored so the explorer still opens.
                                    WorkstepDocumentTabFragment.this.onClose();
                                } catch (Exception e) {
                                    // pass
                                }

                                SdkManager.sharedInstance().openFileExplorer();

                                SIGNificantLog.d("Navigation Drawer -> File add clicked.");                                
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_load_document;
                            }
                        };
                    } else {
                        return buttonSetupListener;
                    }
                }

            });
        }
		// The search view is expected in the layout; this fragment handles its close, its query
		// text changes and the click on its search icon.
		mSearchView = v.findViewById(R.id.file_tab_fragment_search);
		mSearchView.setOnCloseListener(this);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnSearchClickListener(this);
		mSearchView.setVisibility(View.VISIBLE);

		// The whole search bar is hidden when the search option is off, even though the search
		// view inside it was made visible above.
		mSearchBar = v.findViewById(R.id.file_tab_fragment_filter_search_bar);
		if(mSearchBar != null){
			boolean useSearchOption = AppContext.mResources.getBoolean(R.bool.pref_default_use_search_worksteps);
			mSearchBar.setVisibility(useSearchOption ? View.VISIBLE : View.GONE);
		}

		mCategoryFilter = v.findViewById(R.id.file_tab_fragment_category_spinner);

		// The spinner follows the user's preference, with the resource value as default; update()
		// applies the same preference again and also sets whether the spinner is clickable.
		boolean enableFolderCategoryPref = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));
		if (enableFolderCategoryPref) {
			mCategoryFilter.setVisibility(View.VISIBLE);
		} else {
			mCategoryFilter.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		// Leaves search mode on detach, so a later attach starts with the adapter out of search
		// mode and mSearchInProgress false.
		if (mSearchInProgress) {
			NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
			if (a != null) {
				a.stopSearching();
			}
			mSearchInProgress = false;
		}

		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Sets the folder indicator drawable and its bounds; in RTL the bounds are applied only
		// after the list has been laid out.
		setGroupIndicatorVisibility(true);

		registerForContextMenu(getListView());

        ExpandableListView mainListView = getListView();
        if (mainListView != null) {
            mainListView.setDividerHeight(0);
        }

		// The hint is the platform's search_go string followed by an ellipsis.
		String searchQuery = "";
		searchQuery = AppContext.mResources.getString(android.R.string.search_go);
		searchQuery += " ...";
		mSearchView.setQueryHint(searchQuery);

		searchQuery = "";
		if (savedInstanceState != null) {
			// A saved query is put back into the view without submitting it; because
			// mSearchRestored is still true, the text change this triggers does not start a
			// search.
			searchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
		}
		mSearchView.setQuery(searchQuery, false);

		// collapses search view if no search query inserted
		mSearchView.setIconified(searchQuery.equals(""));
		// From here on, typing or tapping the search icon can enter search mode.
		mSearchRestored = false;

		if (FolderHandler.sFolderCategories != null) {
			ArrayList existingCategories = new ArrayList<>(FolderHandler.sFolderCategories.getCategories());
			// The last category of FolderHandler's list is left out of the filter; for example,
			// four categories give a three-entry filter list and a checklist of three true flags.
			existingCategories.remove(existingCategories.size() - 1);

			mFilterChecklist = new boolean[existingCategories.size()];
			byte i = 0;
			while (i < mFilterChecklist.length) {
				mFilterChecklist[i] = true;
				i++;
			}

			FolderCategoryList filterList = new FolderCategoryList(existingCategories);

			CategoryListAdapter adapter = new CategoryListAdapter(filterList, true);
			adapter.setDropDownViewResource(R.layout.dialog_folder_name);
			adapter.setMultiSelectionSpinnerListener(this);
			adapter.setCategoryFilterArray(mFilterChecklist);

			String defaultCategoryIndex = AppContext.mResources.getString(R.string.pref_default_category_index);
			// The spinner starts on the category index given by a string resource, which has to
			// parse as an integer or parseInt throws.
			adapter.mDisplayedSearchLabelIndex = Integer.parseInt(defaultCategoryIndex);

			mCategoryFilter.setAdapter(adapter);
			mCategoryFilter.setSelection(adapter.mDisplayedSearchLabelIndex);
		}

		// The adapter is created before filtering so applyCategoryFiltering has an adapter to hand
		// the checklist to; update() then loads the worksteps into it.
		setListAdapter();

		applyCategoryFiltering();

		update();
	}

	@Override
	public void onStart() {
		super.onStart();

		// With exactly one folder, that group is expanded so its worksteps show without a tap.
		if (mItems != null && mItems.size() == 1) {
			ExpandableListView mainListView = getListView();
			if (mainListView != null) {
				mainListView.expandGroup(0);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The text is stored even when empty, so onActivityCreated gets an empty string and
		// collapses the search view.
		outState.putString(KEY_SEARCH_QUERY, String.valueOf(mSearchView.getQuery()));
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu is built while a search is running or while the fragment has no
		// activity.
		if (mSearchInProgress) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		getActivity().getMenuInflater().inflate(R.menu.workstep_folder_context_options, menu);

		ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		MenuItem open = menu.findItem(R.id.context_opt_workstep_open);
		MenuItem multiselect = menu.findItem(R.id.context_opt_workstep_multi);
		MenuItem rename = menu.findItem(R.id.context_opt_workstep_rename);
		MenuItem setCategory = menu.findItem(R.id.context_opt_workstep_set_category);
		MenuItem move = menu.findItem(R.id.context_opt_workstep_move);
		MenuItem delete = menu.findItem(R.id.context_opt_workstep_delete);
		MenuItem clear = menu.findItem(R.id.context_opt_workstep_clear);

		// On a workstep only open and move stay available, and move is titled as a plain move.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			if (open != null) {
				open.setVisible(true);
			}
			if (multiselect != null) {
				multiselect.setVisible(false);
			}
			if (rename != null) {
				rename.setVisible(false);
			}
			if (setCategory != null) {
				setCategory.setVisible(false);
			}
			if (move != null) {
				move.setTitle(R.string.context_opt_move);
			}
			if (clear != null) {
				clear.setVisible(false);
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			if (open != null) {
				open.setVisible(false);
			}

			// The folder items depend on the child count from the adapter: one child shows clear
			// and integrate but not multiselect, which needs two or more. If the adapter lookup
			// throws, both flags stay false and those items are hidden.
			boolean folderContainsFiles = false;
			boolean folderContainsAtLeastTwoFiles = false;
			try {
				NavigationDrawerWorkstepAdapter lA = (NavigationDrawerWorkstepAdapter) getListAdapter();
				int childrenCount = lA.getChildrenCount(group);
				folderContainsFiles = childrenCount >= 1;
				folderContainsAtLeastTwoFiles = childrenCount >= 2;

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (clear != null) {
				clear.setVisible(folderContainsFiles);
				clear.setEnabled(folderContainsFiles);
			}

			if (move != null) {
				move.setTitle(R.string.context_opt_integrate);
				move.setVisible(folderContainsFiles);
				move.setEnabled(folderContainsFiles);
			}

			if (multiselect != null) {
				multiselect.setVisible(folderContainsAtLeastTwoFiles);
				multiselect.setEnabled(folderContainsAtLeastTwoFiles);
			}

			// default folder
			if (group == 0) {
				// Group 0 cannot be renamed, deleted or given a category, and cancel is offered
				// only when it holds worksteps.
				if (rename != null) {
					rename.setVisible(false);
				}

				if (delete != null) {
					delete.setVisible(false);
				}

				if (setCategory != null) {
					setCategory.setVisible(false);
				}

				MenuItem cancel = menu.findItem(R.id.context_opt_folder_cancel);
				if (cancel != null) {
					cancel.setVisible(folderContainsFiles);
				}

				// non-default folder
			} else {
				if (rename != null) {
					rename.setVisible(true);
				}

				if (delete != null) {
					delete.setVisible(true);
				}

				// Category assignment on other folders follows the same preference that shows the
				// category spinner.
				boolean enableFolderCategoryPref = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));
				if (setCategory != null) {
					setCategory.setVisible(enableFolderCategoryPref);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Type, group and child are unpacked from the packed position; for a group row the child
		// index is -1, so the child-only actions check the type first.
		ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		int id = item.getItemId();
		if (id == R.id.context_opt_workstep_open) {
			openWorkstep(group, child);
			return true;
		} else if (id == R.id.context_opt_workstep_rename) {
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				renameFolder(group);
			}
			return true;
		} else if (id == R.id.context_opt_workstep_move) {
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				moveWorkstep(group, child);
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				integrateFolderIntoOtherFolder(group);
			}
			return true;
		} else if (id == R.id.context_opt_workstep_delete) {
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				// Reads the workstep from mItems by the menu's positions, whereas getWorkstep asks
				// the adapter first; any exception from the listener is ignored.
				WorkstepDocument w = mItems.get(group).get(child);
				if (w != null) {
					try {
						DocumentImage.sWorkstepListenerHandler.onRemoveWorkstepSelected(w);
					} catch (Exception e) {
						// pass
					}
				}
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				removeFolder(group);
			}
			return true;
		} else if (id == R.id.context_opt_workstep_clear) {
			// Opens dialog 107 with delete_also_folder set to false; removeFolder opens the same
			// dialog with it set to true.
			Bundle b = new Bundle();
			b.putParcelable("folder", getFolder(group));
			b.putBoolean("delete_also_folder", false);
			AppContext.mCurrentActivity.showDialog(107, b);

			return true;
		} else if (id == R.id.context_opt_workstep_multi) {
			multiselect(group);
			return true;
		} else if (id == R.id.context_opt_workstep_set_category) {
			setCategory(group);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The tab title is the entry of array_tab_titles at index mCurMode; a placeholder string is
	 * returned while resources are not yet available.
	 */
	public String getTitle() {
		if (AppContext.mResources == null) {
			return "..........";
		}
		return AppContext.mResources.getStringArray(R.array.array_tab_titles)[mCurMode];
	}

	private void initializeArrayList() {
		mItems = new ArrayList<>();
	}

	/**
	 * Builds a fresh list with one WorkstepDocumentList per folder, in sFolderList order. If
	 * sFolderList is null, mItems stays empty; if an exception is thrown, mItems holds a single
	 * empty placeholder entry and no partial results.
	 */
	private void initializeWorkstepDocuments() {
		initializeArrayList();

		try {
			FolderList folderList = FolderHandler.sFolderList;
			if (folderList == null) {
				return;
			}
			ArrayList<WorkstepDocumentList> newList = new ArrayList<>();

			// Importing all folders with their workstep entries
			for (int i = 0; i < folderList.getSize(); i++) {
				Folder folder = folderList.get(i);
				newList.add(new WorkstepDocumentList(folder, FolderHandler.getWorkstepsInFolder(folder)));
			}

			mItems = newList;

		} catch (Exception e) {
			e.printStackTrace();
			mItems.add(new WorkstepDocumentList());
		}

	}

	/**
	 * Reloads from FolderHandler, pushes the list to the adapter, then applies the category
	 * preference again and refreshes the top bar. The adapter is created first if it is missing,
	 * so listChanged has one to update.
	 */
	public void update() {
		if (getListAdapter() == null) {
			setListAdapter();
		}

		initializeWorkstepDocuments();
		listChanged();

		if (mCategoryFilter != null) {
			boolean enableFolderCategoryPref = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));

			mCategoryFilter.setVisibility(enableFolderCategoryPref ? View.VISIBLE : View.GONE);
			mCategoryFilter.setClickable(enableFolderCategoryPref);
		}

		if (mNavTopBar != null) {
			mNavTopBar.update();
		}

	}

	public Drawable getDrawable() {
		if (AppContext.mResources == null) {
			return null;
		}

		return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_file);
	}

	public Drawable getGroupIndicator() {
		if (AppContext.mResources == null) {
			return null;
		}
		return ContextCompat.getDrawable(AppContext.mContext, R.drawable.file_group_indicator);
	}

	@Override
	public boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		openWorkstep(groupPosition, childPosition);
		return true;
	}

	@Override
	public boolean onChildItemLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	@Override
	public boolean onGroupItemClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	@Override
	public boolean onGroupItemLongClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	public void setListAdapter() {
		// The adapter is built from the current mItems together with the shared workstep listener;
		// update later gives it new lists through setItemList.
		NavigationDrawerWorkstepAdapter adapter = new NavigationDrawerWorkstepAdapter(mItems, getWorkstepListListener());
        adapter.setGroupIndiListener(this);
		// The title strip listener is set only when the navigation drawer already exists.
		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
			adapter.setTitleStripListener(NavigationDrawerHandler.sharedInstance().mNavigationDrawer);
		}

		setListAdapter(adapter);
	}

	private WorkstepListListener getWorkstepListListener() {
		return DocumentImage.sWorkstepListenerHandler;
	}

	protected void retainData() {
		Bundle args = getArguments();
		if (args != null) {
			mCurMode = args.getByte(BUNDLE_TAG_MODE);
		}
	}

	/**
	 * Does nothing without an adapter. An empty list gets one empty placeholder group before it is
	 * handed over, and an exception from invalidateViews is ignored.
	 */
	private void listChanged() {
		if (getListAdapter() != null) {
			NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) getListAdapter();

			if (mItems.isEmpty()) {
				mItems.add(new WorkstepDocumentList());
			}
			adapter.setItemList(mItems);
			adapter.notifyDataSetChanged();

			try {
				getListView().invalidateViews();
			} catch (Exception e) {
				// case: object reference not set
			}
		}
	}

	/**
	 * Opening a workstep during a search also ends the search, in this order: the adapter is told
	 * which group to show, all groups collapse, search mode stops, and that group is expanded
	 * again.
	 */
	private void openWorkstep(int groupPosition, int childPosition) {
		try {
			NavigationDrawerHandler.sharedInstance().selectWorkstepDocumentFromNavigationDrawer(getWorkstep(groupPosition, childPosition));
			if (mSearchInProgress) {
				NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
				a.setShownGroup(groupPosition);
				a.setModeWorkstep(true);

				onCollapseAllGroups();
				a.stopSearching();
				mSearchInProgress = false;

				ExpandableListView mainListView = getListView();
				if (mainListView != null) {
					mainListView.expandGroup(a.getShownGroup());
				}

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Dialog 78 receives a one-element workstepIdArray; integrateFolderIntoOtherFolder opens the
	 * same dialog id with an integrateFolder parcelable instead. If the workstep lookup returns
	 * null, the exception is ignored and no dialog opens.
	 */
	private void moveWorkstep(int group, int child) {
		try {
			String[] ids = new String[1];
			ids[0] = getWorkstep(group, child).getWorkstepId();
			Bundle b = new Bundle();
			b.putStringArray("workstepIdArray", ids);

			AppContext.mCurrentActivity.showDialog(78, b);
		} catch (Exception e) {

		}
	}

	private void integrateFolderIntoOtherFolder(int group) {
		try {
			Folder folder = getFolder(group);
			if (folder == null) {
				return;
			}
			Bundle b = new Bundle();
			b.putParcelable("integrateFolder", folder);

			AppContext.mCurrentActivity.showDialog(78, b);

		} catch (Exception e) {

		}
	}

	/**
	 * Collapses the folder before the dialog unless the combine-folder preference is on; a null
	 * folder returns without opening a dialog.
	 */
	private void renameFolder(int group) {
		try {
			Folder f = getFolder(group);
			if (f == null) {
				return;
			}
			Bundle b = new Bundle();
			b.putParcelable("folder", f);

			Resources r = AppContext.mResources;
			boolean combineFolderPref = AppContext.mPreferences.getBoolean(r.getString(R.string.pref_key_combine_folder), r.getBoolean(R.bool.pref_default_combine_folder));
			if (!combineFolderPref) {
				onCollapseGroup(group);
			}

			AppContext.mCurrentActivity.showDialog(79, b);
		} catch (Exception e) {

		}
	}

	/**
	 * Collapses the folder first only when the adapter is in workstep mode and combining is off.
	 * Unlike the other folder actions, this one puts the folder into the Bundle even when it is
	 * null.
	 */
	private void removeFolder(int group) {
		try {
			boolean combineFolderPref;

			if (getListAdapter() != null && ((NavigationDrawerWorkstepAdapter) getListAdapter()).isModeWorkstep()) {
				combineFolderPref = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_combine_folder), AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
				if (!combineFolderPref) {
					onCollapseGroup(group);
				}
			}

			Bundle b = new Bundle();
			b.putParcelable("folder", getFolder(group));
			b.putBoolean("delete_also_folder", true);
			AppContext.mCurrentActivity.showDialog(107, b);

		} catch (Exception e) {

		}
	}

	/**
	 * Dialog 80 receives the folder; the context menu offers this action only for folders with at
	 * least two worksteps.
	 */
	private void multiselect(int group) {
		try {
			Folder f = getFolder(group);
			if (f == null) {
				return;
			}
			Bundle b = new Bundle();
			b.putParcelable("folder", f);

			AppContext.mCurrentActivity.showDialog(80, b);
		} catch (Exception e) {

		}
	}

	/**
	 * Dialog 81 receives the folder whose category is to be set.
	 */
	private void setCategory(int group) {
		try {
			Folder f = getFolder(group);

			if (f == null) {
				return;
			}

			Bundle b = new Bundle();
			b.putParcelable("folder", f);
			AppContext.mCurrentActivity.showDialog(81, b);
		} catch (Exception e) {
		}
	}

	/**
	 * Places the group indicator at the right end of the width left after subtracting the sidebar
	 * from the drawer, replacing the bounds set by setGroupIndicatorVisibility.
	 */
	public void alignGroupIndicatorRight() {
		Resources r = AppContext.mResources;
		float drawerWidth = r.getDimension(R.dimen.drawer_size);
		float sidebarWidth = r.getDimension(R.dimen.drawer_sidebar);
		float groupIndicatorSize = 30f;
		float paddingSize = 5f;

		// getDimension returns pixels. GetPixelsFromDips multiplies by the screen density and
		// rounds. At density 2.0 the values 30 and 5 become 60 and 10, so the indicator spans from
		// drawer minus sidebar minus 60 to drawer minus sidebar minus 10.
		int indiStart = (int) (drawerWidth - sidebarWidth - GetPixelsFromDips(groupIndicatorSize));
		int indiEnd = (int) (drawerWidth - sidebarWidth - GetPixelsFromDips(paddingSize));
		super.setIndicatorBounds(indiStart, indiEnd);
	}

	/**
	 * Rounds to the nearest whole pixel by adding 0.5 before truncating; for example, 5 dips at
	 * density 1.5 give 7.5 plus 0.5, which is 8.
	 */
	private int GetPixelsFromDips(float dips) {
		final float scale = AppContext.mResources.getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	/**
	 * Returns false when the index is outside the adapter's group count, when the list or adapter
	 * is missing, or when collapseGroup reports that the group was already collapsed.
	 */
	public boolean onCollapseGroup(int groupPosition) {
		ExpandableListView mainListView = getListView();
		if (mainListView != null) {
			ExpandableListAdapter adapter = getListAdapter();
			if (adapter != null) {
				if (groupPosition >= 0 && groupPosition < adapter.getGroupCount()) {
					return mainListView.collapseGroup(groupPosition);
				}
			}
		}
		return false;
	}

	/**
	 * The result is true only if every group changed state, so a group that was already collapsed
	 * makes it false; a missing list or adapter returns true.
	 */
	public boolean onCollapseAllGroups() {
		ExpandableListView mainListView = getListView();
		boolean returnValue = true;
		if (mainListView != null) {
			ExpandableListAdapter adapter = getListAdapter();
			if (adapter != null) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (!mainListView.collapseGroup(i)) {
						returnValue = false;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Mirrors onCollapseGroup: an out-of-range index, a missing list or adapter, or a group that
	 * is already expanded gives false.
	 */
	public boolean onExpandGroup(int groupPosition) {
		ExpandableListView mainListView = getListView();
		if (mainListView != null) {
			ExpandableListAdapter adapter = getListAdapter();
			if (adapter != null) {
				if (groupPosition >= 0 && groupPosition < adapter.getGroupCount()) {
					return mainListView.expandGroup(groupPosition);
				}
			}
		}
		return false;
	}

	/**
	 * The result is true only if every group was newly expanded; a missing list or adapter returns
	 * true.
	 */
	public boolean onExpandAllGroups() {
		ExpandableListView mainListView = getListView();
		boolean returnValue = true;
		if (mainListView != null) {
			ExpandableListAdapter adapter = getListAdapter();
			if (adapter != null) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (!mainListView.expandGroup(i)) {
						returnValue = false;
					}
				}
			}
		}
		return returnValue;
	}

	public boolean isSearchInProgress() {
		return mSearchInProgress;
	}

	/**
	 * Does nothing while the restored query is being set in onActivityCreated; search mode is
	 * entered even when the adapter is still missing.
	 */
	private void startSearch() {
		if (mSearchRestored) {
			return;
		}
		NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
		if (a != null) {
			a.startSearching();
		}
		mSearchInProgress = true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// The first text change starts search mode. After that, each change runs the adapter's
		// filter again; an empty query collapses all groups and any other query expands them all.
		if (!mSearchInProgress) {
			startSearch();
		}

		if (mSearchInProgress) {

			NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
			if (a != null) {
				a.getFilter().filter(query);
			}
			if (query.equals("")) {
				onCollapseAllGroups();
			} else {
				onExpandAllGroups();
			}

			SIGNificantLog.d("SearchView Listener -> onQueryTextChange called ... " + query);
		}
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only drops focus and hides the soft keyboard, since the filter already
		// follows each text change.
		mSearchView.clearFocus();

		InputMethodManager imm = (InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), 0);

		SIGNificantLog.d("SearchView Listener -> onQueryTextSubmit called ... " + query);
		return false;
	}

	@Override
	public boolean onClose() {
		// Collapses all groups before the adapter leaves search mode; returning false lets the
		// SearchView clear and collapse itself as usual.
		if (mSearchInProgress) {
			NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
			if (a != null) {
				onCollapseAllGroups();
				a.stopSearching();
			}
			mSearchInProgress = false;
			SIGNificantLog.d("SearchView Listener -> onClose called");
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// A click on the search icon starts search mode before any text is typed.
		if (v.getId() == R.id.file_tab_fragment_search) {
			if (!mSearchInProgress) {
				startSearch();
				SIGNificantLog.d("SearchView Listener -> onClick called -> start searching");
			}
		}
	}

	/**
	 * Reads through the adapter when there is one, so positions match what the list shows, and
	 * otherwise falls back to mItems; any exception, such as an out-of-range index, gives null.
	 */
	private WorkstepDocument getWorkstep(int group, int child) {
		try {
			NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
			if (a != null) {
				return (WorkstepDocument) a.getChild(group, child);
			}
			return mItems.get(group).get(child);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks the folder up the same way as getWorkstep, through the adapter first and then mItems,
	 * and returns null on any exception.
	 */
	private Folder getFolder(int group) {
		try {
			NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();
			if (a != null) {
				return ((WorkstepDocumentList) a.getGroup(group)).getFolder();
			}
			return mItems.get(group).getFolder();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null checklist from the spinner is ignored; otherwise it replaces the local flags and is
	 * applied at once.
	 */
	@Override
	public void onSelectionChanged(boolean[] checkList) {
		SIGNificantLog.d("Spinner selection (for Category Filter) changed.");

		if (checkList != null) {
			mFilterChecklist = checkList;
			applyCategoryFiltering();
		}
	}

	/**
	 * Hands the current flags to the adapter; they may be null when no categories were loaded.
	 */
	public void applyCategoryFiltering() {
		NavigationDrawerWorkstepAdapter a = (NavigationDrawerWorkstepAdapter) getListAdapter();

		if (a != null) {
			a.setCategoryFiltering(mFilterChecklist);
		}
	}

    @Override
    public void setGroupIndicatorVisibility(boolean visible) {
        // The padding is used as raw pixels. In right-to-left layouts the bounds are mirrored from
        // the list width, once the list has been laid out (before that its width is 0). For
        // example, a width of 400 and a drawable 24 wide give bounds from 369 to 393.
        if(visible){
            final Drawable d = getGroupIndicator();
            super.setGroupIndicator(d);
            if(DocumentImage.isRTL()){
                final ExpandableListView list = getListView();
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        int w = list.getWidth();
                        WorkstepDocumentTabFragment.super.setIndicatorBounds(w - (d.getIntrinsicWidth() + GROUP_INDICATOR_PADDING_LEFT), w - GROUP_INDICATOR_PADDING_LEFT);
                    }
                });
            } else {
                super.setIndicatorBounds(GROUP_INDICATOR_PADDING_LEFT, GROUP_INDICATOR_PADDING_LEFT + d.getIntrinsicWidth());
            }
        } else {
            super.setGroupIndicator(null);
            super.setIndicatorBounds(0, 0);
        }
    }

}
