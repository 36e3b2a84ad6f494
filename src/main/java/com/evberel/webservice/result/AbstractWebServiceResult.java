package com.evberel.webservice.result;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

/**
 * Base of all web-service results. Holds the request id the server returns and the ksoap
 * KvmSerializable hooks; a result that is sent or mapped through ksoap overrides them, the others
 * expose no properties.
 */
public abstract class AbstractWebServiceResult implements KvmSerializable
{
	protected String mRequestId;

	public String getRequestId()
	{
		return mRequestId;
	}

	@Override
	public Object getProperty(int index)
	{
		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 0;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
	{
	}

	@Override
	public void setProperty(int index, Object value)
	{
	}
}
