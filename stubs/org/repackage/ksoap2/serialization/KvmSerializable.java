/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers; see SoapSerializationEnvelope for how objects are
 * written to and read from SOAP messages.
 */
package org.repackage.ksoap2.serialization;

import java.util.Hashtable;

/** An object whose properties are written as, and read from, the child elements of its element. */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    /** Fills in the name (and type) of property index; properties holds the envelope's properties. */
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
