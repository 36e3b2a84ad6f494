/*
 * Holds a web-service error as an ID string and a message string. It can be built from explicit
 * values, from a SOAP result, from a JDOM element, or from a caught exception that is mapped to a
 * WebServiceResult name and logged. The same two strings are exposed three ways: through an
 * Android Parcel, through Java serialization, and through the ksoap2 property protocol, where
 * index 0 is the ID and 1 is the message. The exception itself travels only through the Parcel and
 * serialization paths, because getProperty returns only the two strings.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.result.AbstractWebServiceResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.jdom2.Element;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ErrorInfo extends AbstractWebServiceResult implements Parcelable, Serializable, KvmSerializable {

    /**
     * These names are used both to read the incoming SOAP or XML children and as the property
     * names reported by getPropertyInfo, so renaming one changes parsing and serialization
     * together.
     */
    private static final String ERROR_NAME = "error";
    private static final String ERROR_MESSAGE = "errorMessage";
    public String mErrorID;
    public String mErrorMessage;
    private static final long serialVersionUID = -2106697399276100717L;
    /**
     * Set only by the exception constructor and the Parcel constructor, so it stays null for every
     * other way of building the object.
     */
    private Exception mException;

    public ErrorInfo() {
    }

    public ErrorInfo(String errorID, String errorMessage) {
        this.mErrorID = errorID;
        this.mErrorMessage = errorMessage;
    }

    public ErrorInfo(SoapObject errorSoapObject) throws IllegalArgumentException {
        this.mErrorID = errorSoapObject.getPropertySafelyAsString(ERROR_NAME);
        this.mErrorMessage = errorSoapObject.getPropertySafelyAsString(ERROR_MESSAGE);
    }

    /**
     * JDOM's getChildText returns null for a missing child, so an element without "error" or
     * "errorMessage" leaves that field null.
     */
    public ErrorInfo(Element errorSoapObject) {
        this.mErrorID = errorSoapObject.getChildText(ERROR_NAME);
        this.mErrorMessage = errorSoapObject.getChildText(ERROR_MESSAGE);
    }

    /**
     * The branch order matters because MalformedURLException and UnknownHostException are both
     * IOException subclasses. If the general IOException test came first, they would be classified
     * by their message text instead.
     */
    public ErrorInfo(Exception e, String logName) {
        mException = e;
        if (e instanceof OutOfMemoryException) {
            mErrorID = WebServiceResult.OutOfMemoryError.toString();
            SIGNificantLog.w(logName, WebServiceResult.OutOfMemoryError.toString(), e);
        } else if (e instanceof MalformedURLException) {
            mErrorID = WebServiceResult.MalformedURLError.toString();
            SIGNificantLog.w(logName, WebServiceResult.MalformedURLError.toString(), e);
        } else if (e instanceof UnknownHostException) {
            mErrorID = WebServiceResult.Network_Generic_Error.toString();
            SIGNificantLog.w(logName, WebServiceResult.Network_Generic_Error.toString(), e);
        } else if (e instanceof IOException) {
            // Inside the IOException branch the message decides the ID: a null message or no match
            // gives the network ID. A message containing "401" gives BadPasswordException, checked
            // before "404", which gives MalformedURLError. For example, "HTTP 404 Not Found" maps
            // to MalformedURLError, and a message holding both codes maps to BadPasswordException.
            // Any exception raised while inspecting the message falls back to the network ID.
            try {
                if (e.getMessage() == null) {
                    mErrorID = WebServiceResult.Network_Generic_Error.toString();
                    SIGNificantLog.w(logName, WebServiceResult.Network_Generic_Error.toString(), e);
                } else if (e.getMessage().contains("401")) {
                    mErrorID = WebServiceResult.BadPasswordException.toString();
                    SIGNificantLog.w(logName, WebServiceResult.BadPasswordException.toString(), e);
                } else if (e.getMessage().contains("404")) {
                    mErrorID = WebServiceResult.MalformedURLError.toString();
                    SIGNificantLog.w(logName, WebServiceResult.MalformedURLError.toString(), e);
                } else {
                    mErrorID = WebServiceResult.Network_Generic_Error.toString();
                    SIGNificantLog.w(logName, WebServiceResult.Network_Generic_Error.toString(), e);
                }
            } catch (Exception ioEx) {
                mErrorID = WebServiceResult.Network_Generic_Error.toString();
                SIGNificantLog.w(logName, WebServiceResult.Network_Generic_Error.toString(), e);
            }
        } else if (e instanceof NoInternetException) {
            mErrorID = WebServiceResult.NoInternetConnection.toString();
            SIGNificantLog.w(logName, "NoInternetConnectionException", e);
        } else if (e instanceof WebServiceWrongResultException) {
            mErrorID = WebServiceResult.WebService_Generic_Error.toString();
            SIGNificantLog.w(logName, "WebServiceWrongResultException", e);
        } else if (e instanceof XmlPullParserException) {
            mErrorID = WebServiceResult.WebService_Generic_Error.toString();
            SIGNificantLog.w(logName, "XmlPullParserException", e);
        } else if (e instanceof WebServiceSoapFaultException) {
            mErrorID = WebServiceResult.WebService_Generic_Error.toString();
            SIGNificantLog.w(logName, "WebServiceSoapFaultException", e);
        } else if (e instanceof NtlmAuthenticationException) {
            mErrorID = WebServiceResult.BadPasswordException.toString();
            SIGNificantLog.w(logName, "NtlmAuthenticationException", e);
        } else {
            mErrorID = WebServiceResult.WebService_Generic_Error.toString();
            SIGNificantLog.e(logName, "Other error", e);
        }
        // Every exception-built instance ends up with an empty message, so callers must read the
        // cause from the ID and from getException.
        setErrorMessage("");
    }

    public String getErrorID() {
        return mErrorID;
    }

    public void setErrorID(String serviceID) {
        this.mErrorID = serviceID;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which must read the fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<ErrorInfo> CREATOR = new Creator<ErrorInfo>() {
        @Override
        public ErrorInfo createFromParcel(Parcel parcel) {
            return new ErrorInfo(parcel);
        }

        @Override
        public ErrorInfo[] newArray(int size) {
            return new ErrorInfo[size];
        }
    };


    /**
     * Reads the ID, then the message, then the serialized exception, which is exactly the order
     * writeToParcel uses; changing one side alone breaks the round trip.
     */
    public ErrorInfo(Parcel in) {
        mErrorID = in.readString();
        mErrorMessage = in.readString();
        mException = (Exception)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mErrorID);
        dest.writeString(mErrorMessage);
        dest.writeSerializable(mException);
    }

    @Override
    public int getPropertyCount() {
        // Must match the indexes handled by getProperty, getPropertyInfo and setProperty; the
        // exception is not counted and so is never sent as a property.
        return 2;
    }

    @Override
    public Object getProperty(int index) {
        switch (index) {
            case 0:
                return mErrorID;
            case 1:
                return mErrorMessage;
            default:
                // Any index other than 0 or 1 yields null.
                return null;
        }
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = ERROR_NAME;
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = ERROR_MESSAGE;
                break;
            // Other indexes leave the info object unchanged.
            default:
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                // A null value throws NullPointerException here, while indexes outside 0 and 1 are
                // silently ignored.
                this.mErrorID = value.toString();
                break;
            case 1:
                this.mErrorMessage = value.toString();
                break;
            default:
                break;
        }
    }
}
