/*
 * Keeps the workstep folders and their categories in two static lists. Each list is built from a
 * serialized private file or from defaults, restored from a saved Bundle or a retained map when
 * the activity is recreated, and written back after changes and in onDestroy. A workstep belongs
 * to a folder through its mFolder and is matched by folder name, and a workstep without a folder
 * counts as the inbox. Folder and category changes also update the affected worksteps, save them
 * through WorkstepDocumentHandler and refresh the navigation drawer. The bulk-load reader creates
 * folders from XML and passes their workstep elements to WorkstepDocumentHandler.
 */
package com.evberel.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ExpandableListAdapter;

import com.evberel.enums.FileCreationResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import org.jdom2.Element;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The folders of the workstep list and their categories: kept in sFolderList and
 * sFolderCategories, saved to private files and restored with the activity state. A workstep
 * belongs to the folder in its mFolder.
 */
public class FolderHandler {

	/**
	 * Null until a create or restore method runs, and again after onDestroy; addFolder and the
	 * bulk-load reader create it on demand.
	 */
	public static FolderList sFolderList = null;
	public static FolderCategoryList sFolderCategories = null;

	/**
	 * File names in the app's private storage, used with openFileInput and openFileOutput.
	 */
	private static final String FOLDER_LIST_FILE = "folderList";
	private static final String FOLDER_CATEGORY_LIST_FILE = "folderCategoryList";
	private static final String KEY_FOLDER_LIST = "FolderList";
	private static final String KEY_FOLDER_CATEGORY_LIST = "FolderCategoryList";

	/** Reads the saved folders, or starts with the inbox, and adds the folders of all worksteps. */
	@SuppressWarnings("unchecked")
	public static void createFolderList() {
		// A missing or unreadable file gives null, and null or an empty list falls back to a new
		// FolderList.
		ArrayList<Folder> folders = (ArrayList<Folder>) readObjectFromFile(FOLDER_LIST_FILE);
		sFolderList = (folders != null && !folders.isEmpty()) ? new FolderList(folders) : new FolderList();

		if (WorkstepDocumentHandler.mWorkstepDocumentList != null) {
			// Adds folders known only from loaded worksteps, so the workstep list should be loaded
			// first.
			for (WorkstepDocument workstep : WorkstepDocumentHandler.mWorkstepDocumentList) {
				if (workstep != null && workstep.mFolder != null && !sFolderList.hasFolder(workstep.mFolder))
					sFolderList.addFolder(workstep.mFolder);
			}
		}
		sFolderList.sortFolderList();
	}

	/** Reads the saved categories, or starts with the default ones. */
	@SuppressWarnings("unchecked")
	public static void createFolderCategoryList() {
		ArrayList<FolderCategory> categories = (ArrayList<FolderCategory>) readObjectFromFile(FOLDER_CATEGORY_LIST_FILE);
		sFolderCategories = (categories != null && !categories.isEmpty()) ? new FolderCategoryList(categories) : new FolderCategoryList();
	}

	public static void saveFolderList2File() {
		// The content is copied into an ArrayList, which is what gets serialized and what
		// createFolderList casts back.
		if (sFolderList != null && sFolderList.getContent() != null)
			writeObjectToFile(FOLDER_LIST_FILE, new ArrayList<>(sFolderList.getContent()));
	}

	public static void saveFolderCategoryList2File() {
		if (sFolderCategories != null && sFolderCategories.getCategories() != null)
			writeObjectToFile(FOLDER_CATEGORY_LIST_FILE, new ArrayList<>(sFolderCategories.getCategories()));
	}

	/** Restores the lists that DocumentImage put into its saved state. */
	public static void onSavedInstanceState(Bundle savedInstanceState) {
		ArrayList<Parcelable> folders = savedInstanceState != null ? savedInstanceState.getParcelableArrayList(KEY_FOLDER_LIST) : null;
		ArrayList<Parcelable> categories = savedInstanceState != null ? savedInstanceState.getParcelableArrayList(KEY_FOLDER_CATEGORY_LIST) : null;

		// When the conversion gives null, the list is rebuilt from the file and the worksteps
		// instead of being left as it is.
		ArrayList<Folder> folderList = FolderList.convertParcelableArrayArrayList2FolderArrayList(folders);
		if (folderList != null)
			sFolderList = new FolderList(folderList);
		else
			createFolderList();

		ArrayList<FolderCategory> categoryList = FolderCategoryList.convertParcelableArrayArrayList2FolderArrayList(categories);
		if (categoryList != null)
			sFolderCategories = new FolderCategoryList(categoryList);
		else
			createFolderCategoryList();
	}

	/** Restores the lists that DocumentImage kept over a configuration change. */
	@SuppressWarnings("unchecked")
	public static void onLastDocumentViewData(HashMap<String, Object> map) {
		Object folders = map != null ? map.get(KEY_FOLDER_LIST) : null;
		Object categories = map != null ? map.get(KEY_FOLDER_CATEGORY_LIST) : null;

		// Unlike onSavedInstanceState, a missing or empty entry keeps a list already in memory and
		// builds one only if none exists.
		if (folders instanceof ArrayList && !((ArrayList<Folder>) folders).isEmpty())
			sFolderList = new FolderList((ArrayList<Folder>) folders);
		else if (sFolderList == null)
			createFolderList();

		if (categories instanceof ArrayList && !((ArrayList<FolderCategory>) categories).isEmpty())
			sFolderCategories = new FolderCategoryList((ArrayList<FolderCategory>) categories);
		else if (sFolderCategories == null)
			createFolderCategoryList();
	}

	public static void onDestroy() {
		// Saved before the fields are nulled, since after this the lists exist only in the files.
		saveFolderList2File();
		saveFolderCategoryList2File();
		sFolderList = null;
		sFolderCategories = null;
	}

	/**
	 * Adds a folder. With showHint the user is told (dialog 87, which scrolls to the folder).
	 */
	public static void addFolder(Folder folder, boolean showHint) {
		if (sFolderList == null)
			createFolderList();

		// Unless FolderList reports succeeded, nothing is saved and no dialog is shown.
		FileCreationResult result = sFolderList.addFolder(folder);
		SIGNificantLog.d("FolderHandler, addFolder " + (folder != null ? folder.getName() : null) + ": " + result);
		if (result != FileCreationResult.succeeded)
			return;

		saveFolderList2File();

		if (showHint && AppContext.mCurrentActivity != null) {
			Bundle b = new Bundle();
			b.putParcelable("folder", folder);
			AppContext.mCurrentActivity.showDialog(87, b);
		}
	}

	/** Renames a folder; its worksteps keep the same folder object. Dialog 110 tells the user. */
	public static void renameFolder(Folder folder, String newName) {
		if (sFolderList == null || folder == null)
			return;

		// Read before renaming, because worksteps are found by folder name and dialog 110 reports
		// the old name.
		String oldName = folder.getName();
		FileCreationResult result = sFolderList.renameFolder(folder, newName);
		SIGNificantLog.d("FolderHandler, renameFolder " + oldName + " to " + newName + ": " + result);
		if (result != FileCreationResult.succeeded)
			return;

		// worksteps restored from disk hold copies of the folder
		for (WorkstepDocument workstep : getWorkstepsInFolder(oldName)) {
			// Each matched workstep gets the renamed object and is written to its file again.
			workstep.mFolder = folder;
			WorkstepDocumentHandler.saveWorkstepDocument2File(workstep, false);
		}

		saveFolderList2File();
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();

		if (AppContext.mCurrentActivity != null) {
			Bundle b = new Bundle();
			b.putParcelable("folder", folder);
			b.putString("folderName", oldName);
			AppContext.mCurrentActivity.showDialog(110, b);
		}
	}

	public static void setFolderCategory(Folder folder, FolderCategory category) {
		if (folder == null || category == null)
			return;

		folder.setCategory(category);
		// the listed folder may be another object with the same name
		if (sFolderList != null) {
			Folder listed = sFolderList.getFolder(folder.getName());
			if (listed != null)
				listed.setCategory(category);
		}
		// Worksteps hold their own folder objects too, so each one gets the category and is saved
		// again.
		for (WorkstepDocument workstep : getWorkstepsInFolder(folder)) {
			if (workstep.mFolder != null)
				workstep.mFolder.setCategory(category);
			WorkstepDocumentHandler.saveWorkstepDocument2File(workstep, false);
		}

		saveFolderList2File();
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/** Renames a category; the folders of that category show the new label. */
	public static void renameFolderCategory(FolderCategory category, String newLabel) {
		if (category == null || TextUtils.isEmpty(newLabel))
			return;

		String oldLabel = category.getLabel();
		// The category object itself is changed, so every folder that holds this very object shows
		// the new label at once.
		category.setLabel(newLabel);
		category.setCustomCategory(true);

		if (sFolderList != null && sFolderList.getContent() != null) {
			for (Folder folder : sFolderList.getContent()) {
				// Folders that hold a separate category object with the old label and the same
				// color are pointed at the renamed one. For example, renaming a category from Work
				// to Office moves a folder holding another Work category of that color, and leaves
				// a Work category of a different color alone.
				if (folder.getCategory() != null && TextUtils.equals(folder.getCategory().getLabel(), oldLabel)
						&& folder.getCategory().getColor() == category.getColor())
					folder.setCategory(category);
			}
		}

		// Both files are written, since folders now reference the renamed category.
		saveFolderCategoryList2File();
		saveFolderList2File();
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/** Moves worksteps into a folder, which is added first if needed. */
	public static void moveWorkstepsToFolder(ArrayList<WorkstepDocument> worksteps, Folder targetFolder, boolean updateDrawer) {
		if (worksteps == null || targetFolder == null)
			return;

		// With showHint false, no dialog appears; when sFolderList is null, the target is neither
		// checked nor added here.
		if (sFolderList != null && !sFolderList.hasFolder(targetFolder))
			addFolder(targetFolder, false);

		for (WorkstepDocument workstep : worksteps) {
			if (workstep == null)
				continue;
			workstep.mFolder = targetFolder;
			WorkstepDocumentHandler.saveWorkstepDocument2File(workstep, false);
		}

		// Callers that move many worksteps can pass false and refresh once, as
		// integrateFolderInFolder does.
		if (updateDrawer)
			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/** Moves all worksteps of a folder into another one and removes the emptied folder. */
	public static void integrateFolderInFolder(Folder folder, Folder targetFolder, boolean updateDrawer) {
		// The equality check keeps a folder from being merged into itself and then removed.
		if (folder == null || targetFolder == null || folder.equals(targetFolder))
			return;

		// getWorkstepsInFolder returns a new list, so changing each workstep's mFolder does not
		// affect the loop.
		moveWorkstepsToFolder(getWorkstepsInFolder(folder), targetFolder, false);

		// Inbox worksteps are moved, but the inbox folder itself stays.
		if (sFolderList != null && !folder.isInboxFolder()) {
			sFolderList.removeFolder(folder);
			saveFolderList2File();
		}

		if (updateDrawer)
			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/**
	 * Removes the worksteps of a folder (without asking again), and with alsoDeleteFolder the
	 * folder itself. The inbox stays.
	 */
	public static void removeFolder(Folder folder, boolean alsoDeleteFolder, boolean demandConfirmation) {
		if (folder == null)
			return;

		// The loop runs over a new list, so removals from the workstep list do not disturb it.
		for (WorkstepDocument workstep : getWorkstepsInFolder(folder)) {
			WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstep.getWorkstepId(), demandConfirmation);
		}

		if (alsoDeleteFolder && sFolderList != null && !folder.isInboxFolder()) {
			sFolderList.removeFolder(folder);
			saveFolderList2File();
		}

		// The drawer is refreshed even when nothing was removed.
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
	}

	/** A folder marked to be deleted after finishing goes once its last workstep is gone. */
	public static void deleteFolderAfterFinish(Folder folder) {
		if (folder == null || !folder.isDeletedAfterFinish() || folder.isInboxFolder() || sFolderList == null)
			return;

		// The count is taken by name over the current workstep list, so the finished workstep has
		// to be removed first for the folder to go.
		if (getNumberOfDocumentsInFolder(folder) == 0) {
			sFolderList.removeFolder(folder);
			saveFolderList2File();
		}
	}

	public static ArrayList<WorkstepDocument> getWorkstepsInFolder(Folder folder) {
		return getWorkstepsInFolder(folder != null ? folder.getName() : null);
	}

	/**
	 * Matches by name rather than by object, since worksteps may hold copies of their folder. A
	 * null name gives an empty list, and a workstep with a null mFolder is matched under the inbox
	 * folder's name.
	 */
	private static ArrayList<WorkstepDocument> getWorkstepsInFolder(String folderName) {
		ArrayList<WorkstepDocument> result = new ArrayList<>();
		if (folderName == null || WorkstepDocumentHandler.mWorkstepDocumentList == null)
			return result;

		for (WorkstepDocument workstep : WorkstepDocumentHandler.mWorkstepDocumentList) {
			Folder workstepFolder = (workstep != null && workstep.mFolder != null) ? workstep.mFolder : Folder.inboxFolder;
			if (workstep != null && folderName.equals(workstepFolder.getName()))
				result.add(workstep);
		}
		return result;
	}

	public static int getNumberOfDocumentsInFolder(Folder folder) {
		return getWorkstepsInFolder(folder).size();
	}

	/** Opens the folder's group in the workstep list of the navigation drawer and shows it. */
	public static void scrollToFolder(Folder folder) {
		if (folder == null)
			return;

		// Any runtime failure here, such as an unexpected adapter or fragment type in the casts,
		// ends in a warning only.
		try {
			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer == null
					|| NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView == null)
				return;

			NavigationDrawerTabPagerAdapter pageAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
			if (pageAdapter == null)
				return;

			// The workstep list is taken to be the first page of the drawer's tab pager.
			WorkstepDocumentTabFragment fragment = (WorkstepDocumentTabFragment) pageAdapter.getItem(0);
			if (fragment == null || fragment.getListView() == null)
				return;

			ExpandableListAdapter adapter = fragment.getListAdapter();
			if (adapter == null)
				return;

			// Only groups that are WorkstepDocumentList objects carry a folder; the first match is
			// expanded and selected.
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				Object group = adapter.getGroup(i);
				if (group instanceof WorkstepDocumentList && folder.equals(((WorkstepDocumentList) group).getFolder())) {
					fragment.onExpandGroup(i);
					fragment.getListView().setSelectedGroup(i);
					return;
				}
			}
		} catch (Exception e) {
			SIGNificantLog.w("FolderHandler, scrollToFolder " + folder.getName() + " failed!");
		}
	}

	/**
	 * Reads the folders of a bulk loading file: Folder elements (attribute name) inside the
	 * Bulkloading elements, each with the Workstep elements to load into it. Returns the number
	 * of folders and of worksteps found.
	 */
	static Pair<Integer, Integer> getFoldersFromBulkLoadXML(Element rootElement) {
		// Returns null when there is no root or it isn't the workstep root node; otherwise it
		// returns the pair (folders found, worksteps passed on).
		if (rootElement == null || !WorkstepDocumentHandler.XmlRootNode.equals(rootElement.getName()))
			return null;

		if (sFolderList == null)
			createFolderList();

		int folderCount = 0;
		int workstepCount = 0;
		for (Element bulkloadingElement : rootElement.getChildren(WorkstepDocumentHandler.XmlBulkloading, rootElement.getNamespace())) {
			String serverUrl = bulkloadingElement.getAttributeValue("server");
			String protocol = bulkloadingElement.getAttributeValue("protocol");
			String portStr = bulkloadingElement.getAttributeValue("port");
			String path = bulkloadingElement.getAttributeValue("path");
			// Missing or non-numeric ports become 0, and an empty or blank protocol becomes http.
			// For example, port "abc" gives 0 and protocol " " gives http.
			int port = 0;
			try {
				if (!TextUtils.isEmpty(portStr))
					port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				port = 0;
			}
			if (TextUtils.isEmpty(protocol) || protocol.trim().isEmpty())
				protocol = "http";

			for (Element folderElement : bulkloadingElement.getChildren("Folder", rootElement.getNamespace())) {
				String folderName = folderElement.getAttributeValue("name");
				// Folder elements with a blank name are skipped and not counted.
				if (TextUtils.isEmpty(folderName) || folderName.trim().isEmpty())
					continue;

				// Reuses a folder listed under that name but counts it again. Two Folder elements
				// named A give folderCount 2 and one folder in the list.
				Folder folder = sFolderList.getFolder(folderName);
				if (folder == null) {
					folder = new Folder(folderName);
					sFolderList.addFolder(folder);
				}
				folderCount++;

				List<Element> workstepElements = folderElement.getChildren(WorkstepDocumentHandler.XmlWorkstep, rootElement.getNamespace());
				// The folder stays created and counted even when it has no worksteps or its
				// Bulkloading element has no server; those worksteps are neither loaded nor
				// counted.
				if (workstepElements.isEmpty() || TextUtils.isEmpty(serverUrl) || serverUrl.trim().isEmpty())
					continue;

				// Each workstep element is tagged with this folder's name before being handed on.
				for (Element workstepElement : workstepElements)
					workstepElement.setAttribute(WorkstepDocumentHandler.Xmlfolder, folder.getName());

				WorkstepDocumentHandler.processWorkstepElements(workstepElements, serverUrl, port, protocol, path);
				// Counts the elements handed on, not the ones processWorkstepElements actually
				// loaded.
				workstepCount += workstepElements.size();
			}
		}

		if (folderCount > 0)
			saveFolderList2File();

		return new Pair<>(folderCount, workstepCount);
	}

	/**
	 * Returns null when there is no context or on any exception, such as a missing file, a bad
	 * stream or an unknown class; the debug log is the only trace.
	 */
	private static Object readObjectFromFile(String fileName) {
		if (AppContext.mContext == null)
			return null;

		FileInputStream inStream = null;
		ObjectInputStream ois = null;
		try {
			inStream = AppContext.mContext.openFileInput(fileName);
			ois = new ObjectInputStream(inStream);
			return ois.readObject();
		} catch (Exception e) {
			SIGNificantLog.d("FolderHandler, no saved " + fileName + " read: " + e.getLocalizedMessage());
			return null;
		} finally {
			GeneralUtils.closeQuietly(ois);
			GeneralUtils.closeQuietly(inStream);
		}
	}

	private static void writeObjectToFile(String fileName, Object object) {
		if (AppContext.mContext == null)
			return;

		FileOutputStream outStream = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces the file's earlier content.
			outStream = AppContext.mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(outStream);
			oos.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the object stream first flushes its buffered data into the file stream
			// before that stream is closed.
			GeneralUtils.closeQuietly(oos);
			GeneralUtils.closeQuietly(outStream);
		}
	}
}
