/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers; see SoapSerializationEnvelope for how objects are
 * written to and read from SOAP messages.
 */
package org.repackage.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A generic element: a request to send, or a response element that has child elements. Its
 * properties are the child elements in document order, each a SoapObject, a SoapPrimitive, an
 * object of a mapped class or (in requests) a plain value.
 */
public class SoapObject implements KvmSerializable {
    protected String namespace;
    protected String name;
    protected ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    /** An element whose name comes from the property that holds it. */
    public SoapObject() {
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        info.value = value;
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    public void getPropertyInfo(int index, Hashtable ignored, PropertyInfo info) {
        PropertyInfo p = properties.get(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.type = p.type;
        info.value = p.value;
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo p : properties) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The first property of that name; a missing one throws RuntimeException. */
    public Object getProperty(String name) {
        PropertyInfo p = find(name);
        if (p == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return p.value;
    }

    /** The property of that name, or defaultThing when there is none. */
    public Object getPropertySafely(String name, Object defaultThing) {
        PropertyInfo p = find(name);
        return p == null ? defaultThing : p.value;
    }

    /** The property's text, or "" when it is missing or null. */
    public String getPropertySafelyAsString(String name) {
        PropertyInfo p = find(name);
        return p == null || p.value == null ? "" : p.value.toString();
    }

    /** The property unless it has child elements (then null); a missing one throws RuntimeException. */
    public Object getPrimitiveProperty(String name) {
        Object value = getProperty(name);
        return value instanceof SoapObject ? null : value;
    }

    /** The property's text; "" for an element with child elements or an empty or nil one. */
    public String getPrimitivePropertyAsString(String name) {
        return primitiveText(getProperty(name));
    }

    /** As getPrimitivePropertyAsString, and "" for a missing property. */
    public String getPrimitivePropertySafelyAsString(String name) {
        PropertyInfo p = find(name);
        return p == null ? "" : primitiveText(p.value);
    }

    private static String primitiveText(Object value) {
        return value == null || value instanceof SoapObject ? "" : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name == null ? "" : name).append('{');
        for (PropertyInfo p : properties) {
            sb.append(p.name).append('=').append(p.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
