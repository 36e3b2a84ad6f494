/*
 * Holds an ordered list of drawing objects as one group object, admitting each child only after
 * the per-type checks in isValidObject. addSObject is the single entry point for children, and
 * copyObject rebuilds a group by copying each child and passing it back through addSObject, so a
 * copy meets the same checks as the original. The group type is set at construction and carried
 * into copies, while setStyle limits the style.
 */
package com.samsung.samm.common;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class SObjectGroup extends SObject {
    /**
     * Children in insertion order; duplicates are not rejected, so the same instance can appear
     * twice.
     */
    private LinkedList<SObject> objects = null;
    private int groupType;

    /**
     * Creates a new instance for SObjectGroup.
     *
     * @param type
     *            Type of the object group
     */
    public SObjectGroup(int type) {
        objects = new LinkedList();
        groupType = type;
    }

    public SObjectGroup() {
        objects = new LinkedList();
        groupType = 1;
    }

    /**
     * Adds an object to an object group.
     *
     * @param obj
     *            Object to add
     * @return true if success to add objects to group<br>
     *         false if objects are not grouped
     * */
    public boolean addSObject(SObject obj) {
        // Invalid children are refused before the list is touched, so a failed add leaves the
        // group unchanged.
        if (!isValidObject(obj)) {
            return false;
        }
        if (objects == null) {
            objects = new LinkedList();
        }
        // LinkedList.add always returns true, so in practice a false result comes only from the
        // validation above.
        if (objects.add(obj)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for null and for the known subclasses that lack required data, while any other
     * SObject subclass passes with no checks. A nested group must already hold at least one child,
     * so an empty group cannot be added to another group.
     */
    private boolean isValidObject(SObject object) {
        if (object == null) {
            return false;
        }
        if ((object instanceof SObjectStroke)) {
            if (((SObjectStroke) object).getPointNum() <= 0) {
                Log.e("SAMMLibrary", "Invalid Stroke point num");
                return false;
            }
        } else if ((object instanceof SObjectText)) {
            SObjectText so = (SObjectText) object;
            if (so.getRect() == null) {
                Log.e("SAMMLibrary", "Invalid Text Area");
                return false;
            }
            if (so.getText() == null) {
                Log.e("SAMMLibrary", "Text Data is null");
                return false;
            }
        } else if ((object instanceof SObjectImage)) {
            SObjectImage so = (SObjectImage) object;
            if (so.getRect() == null) {
                Log.e("SAMMLibrary", "Invalid Image Area");
                return false;
            }
            // Only images with style 2 need a valid bitmap; other image styles pass with just a
            // rectangle.
            if ((so.getStyle() == 2) && (!so.isValidImage())) {
                Log.e("SAMMLibrary", "Invalid Image Bitmap");
                return false;
            }

        } else if ((object instanceof SObjectFilling)) {
            if (((SObjectFilling) object).getFillPoint() == null) {
                Log.e("SAMMLibrary", "Fill Point is null");
                return false;
            }
        } else if ((object instanceof SObjectVideo)) {
            SObjectVideo so = (SObjectVideo) object;
            if (so.getRect() == null) {
                Log.e("SAMMLibrary", "Invalid Video Area");
                return false;
            }
            if (!so.isValidVideoData()) {
                Log.e("SAMMLibrary", "Invalid Video source");
                return false;
            }
        } else if ((object instanceof SObjectGroup)) {
            SObjectGroup so = (SObjectGroup) object;
            if ((so.getGroupObjectList() == null) || (so.getGroupObjectList().size() <= 0)) {
                Log.e("SAMMLibrary", "Invalid Group object list");
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves an object list belonging to a group.
     *
     * @return LinkedList of SObject, null otherwise
     */
    public LinkedList<SObject> getGroupObjectList() {
        return objects;
    }

    @Override
    public SObject copyObject() {
        SObjectGroup result = new SObjectGroup(this.groupType);
        copyObjectGeneral(result);
        if (objects != null) {
            Iterator<SObject> it = objects.iterator();
            while (it.hasNext()) {
                SObject obj = it.next();
                // A single null child, or a child whose copy fails validation (such as a stroke
                // copied with zero points), makes the whole copy null rather than a partial group.
                if (obj == null) {
                    return null;
                }
                SObject result_obj = obj.copyObject();
                if (!result.addSObject(result_obj)) {
                    return null;
                }
            }
        }
        return result;
    }

    @Override
    public boolean setStyle(int style) {
        // Only styles 0 and 100 are accepted; any other value is logged and mStyle keeps its
        // previous value.
        if ((style == 0) || (style == 100)) {
            mStyle = style;
        } else {
            Log.e("SAMMLibrary", "Undefined Group Style : " + style);
            return false;
        }
        return true;
    }
}
