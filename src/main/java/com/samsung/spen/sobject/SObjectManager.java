package com.samsung.spen.sobject;

import com.samsung.samm.common.SObject;
import com.samsung.samm.lib.SammView;
import com.samsung.spen.callback.SObjectCallback;
import com.samsung.spensdk.applistener.SObjectDepthChangeListener;
import com.samsung.spensdk.applistener.SObjectSelectListener;
import com.samsung.spensdk.applistener.SObjectUpdateListener;

import java.util.LinkedList;

/**
 * This is the external interface for using the SObject system 
 */
public interface SObjectManager extends SObjectLister, SObjectSorter, SObjectFinder, SObjectIndexer {

	/**
	 * Attach a View for a drawing SObject system
	 * @param view
	 * @param callback
	 */
	public void attachView(SammView view, SObjectCallback callback);
	
	/**
	 * Set listener for when a SObject is selected
	 * @param l
	 */
	public void setSelectListener(SObjectSelectListener l);
	
	/**
	 * Set listener for SObject updates
	 * @param l
	 */
	public void setUpdateListener(SObjectUpdateListener l);
	
	/**
	 * Set listener for when SObject depth changes
	 * @param l
	 */
	public void setDepthChangeListener(SObjectDepthChangeListener l);
	
	/**
	 * Gets SObject that is selected
	 * @return SObject
	 */
	public SObject getSelectedObject(boolean includeRemoved);
	
	/**
	 * Gets the index for SObject that is selected
	 * @return int
	 */
	public int getSelectedIndex(boolean includeRemoved);
	
	/**
	 * Gets the object count
	 * @return int
	 */
	public int getObjectCount();
	
	/**
	 * Gets all the objects
	 * @return LinkedList<SObject>
	 */
	@Override
	public LinkedList<SObject> getObjects(boolean includeRemoved);
	
	/**
	 * Unlike getObjects, this takes no includeRemoved flag, so callers cannot choose here whether
	 * removed objects are listed.
	 */
	public LinkedList<SObject> getObjectList();
	
	/**
	 * getSelectedObject and getSelectedIndex each return a single result; this count is how
	 * callers learn how many objects are selected.
	 */
	public int getSelectedCount();
}
