package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

/**
 * The PdfRectangle type of the web service, as MarshalRect maps it for ksoap. MarshalRect reads it
 * without content, so it carries no properties.
 */
public class Rect implements KvmSerializable {

    public Rect() {
    }

    @Override
    public Object getProperty(int index) {
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 0;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
    }
}
