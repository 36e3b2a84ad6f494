/*
 * Wraps a single string result, which ksoap2 fills through setProperty at index 0;
 * getPropertyCount reports that one property.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class GenericWorkstep_v1Response implements KvmSerializable {

	private String mGenericWorkstepResult;

	public GenericWorkstep_v1Response() {
	}

	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return mGenericWorkstepResult;
		}
		return null;
	}

	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			mGenericWorkstepResult = value.toString();
			break;
		}
	}

	@SuppressWarnings("rawtypes")
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			// The property name is taken from the name entry of the supplied table, not from a
			// fixed constant. With a null table, info is left untouched.
			if (properties != null) {
				info.name = (String) properties.get("name");
				info.type = PropertyInfo.STRING_CLASS;
			}
			break;
		}
	}

	public String getGenericWorkstepResult() {
		return mGenericWorkstepResult;
	}

	public void setGenericWorkstepResult(String result) {
		this.mGenericWorkstepResult = result;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

}
