/*
 * Holds a client name, a close flag and a URL, which the ksoap2 serializer reads and writes by
 * index 0 to 2. getProperty, getPropertyInfo and setProperty must all use the same index order,
 * and getPropertyCount bounds it at three.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class ClientFinishAction implements KvmSerializable{
	private String mClientName;
	private boolean mCloseApp;
	private String mURL;

	public String getClientName() {
		return mClientName;
	}

	public void setClientName(String mClientName) {
		this.mClientName = mClientName;
	}


	public boolean isCloseApp() {
		return mCloseApp;
	}

	public void setCloseApp(boolean mCloseApp) {
		this.mCloseApp = mCloseApp;
	}

	public String getURL() {
		return mURL;
	}

	public void setURL(String url) {
		this.mURL = url;
	}


	public Object getProperty(int index) {
		switch(index)
		{
			case 0: return mClientName;
			case 1: return mCloseApp;
			case 2: return mURL;
		}
		return null;
	}

	public int getPropertyCount() {
		return 3;
	}

	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index)
		{
			case 0:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "ClientName";
				break;
			case 1:
				info.type = PropertyInfo.BOOLEAN_CLASS;
				info.name = "CloseApp";
				break;
			case 2:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "URL";
				break;
		}
	}

	/**
	 * Each value is converted through toString, so a null value throws NullPointerException, and
	 * any index above 2 is ignored.
	 */
	public void setProperty(int index, Object value) {
		switch(index)
		{
			case 0:
				mClientName = value.toString();
				break;
			case 1:
				// The flag is parsed from the string form, so anything other than a
				// case-insensitive "true" sets it to false.
				mCloseApp = Boolean.parseBoolean(value.toString());
				break;
			case 2:
				mURL = value.toString();
				break;
		}
	}

}
