/*
 * Declares how a host changes one SObject, registers update, depth-change and select listeners,
 * clears the selection and refreshes its list of selected objects.
 */
package com.samsung.spen.callback;

import com.samsung.samm.common.SObject;
import com.samsung.spensdk.applistener.SObjectDepthChangeListener;
import com.samsung.spensdk.applistener.SObjectSelectListener;
import com.samsung.spensdk.applistener.SObjectUpdateListener;

/*
 * Callbacks for changing and selecting canvas objects.
 */
public interface SObjectCallback {
    /**
     * The boolean result is the implementer's report; nothing here says when it is false.
     */
    boolean onChangeObject(SObject object);

    void onSetSCanvasSObjectUpdateListener(SObjectUpdateListener listener);

    void onSetSCanvasSObjectDepthChangeListener(SObjectDepthChangeListener listener);

    void onSetSCanvasSObjectSelectListener(SObjectSelectListener listener);

    void onUnselectAll();

    void onUpdateSelectedObjectList();
}
