/*
 * Carries the license returned by a GetLicense_v1 call as raw bytes, in a single ksoap2 property
 * at index 0. That property is typed as base64 so the envelope encodes and decodes it. Both
 * getPropertyInfo overloads describe the same name and type. setProperty expects the value to be
 * already decoded into a byte array.
 */
package com.evberel.webservice;

import com.evberel.webservice.result.AbstractWebServiceResult;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class GetLicense_v1Response extends AbstractWebServiceResult implements
        KvmSerializable {
    public static final String XmlName = "GetLicense_v1Response";
    public static final String XmlNameGetLicense_v1Result = "GetLicense_v1Result";
    public static final String XmlRootNode = XmlName;
    private byte[] mGetLicense_v1Result;

    public GetLicense_v1Response() {
    }

    public byte[] getGetLicense_v1Result() {
        return mGetLicense_v1Result;
    }

    public void setGetLicense_v1Result(byte[] mGetLicense_v1Result) {
        this.mGetLicense_v1Result = mGetLicense_v1Result;
    }

    /**
     * Indexes other than 0 return null here and are ignored by the other property methods.
     */
    public Object getProperty(final int index) {
        switch (index) {
            case 0:
                return mGetLicense_v1Result;
        }
        return null;
    }

    /**
     * Same description as the Hashtable overload below; the two must change together.
     */
    public void getPropertyInfo(final int index, final PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = MarshalBase64.BYTE_ARRAY_CLASS;
                info.name = XmlNameGetLicense_v1Result;
                break;
        }
    }

    public void getPropertyInfo(final int index,
                                @SuppressWarnings("rawtypes") final Hashtable properties,
                                final PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = MarshalBase64.BYTE_ARRAY_CLASS;
                info.name = XmlNameGetLicense_v1Result;
                break;
        }
    }

    public void setProperty(final int index, final Object value) {
        switch (index) {
            case 0:
                // The cast needs a byte[]; a value of any other type fails with
                // ClassCastException.
                mGetLicense_v1Result = (byte[]) value;
                break;
        }
    }

    public int getPropertyCount() {
        return 1;
    }
}
