package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.HashMap;

import org.jdom2.Element;

/**
 * The viewer preferences of a workstep, kept as the names and texts of the ViewerPreferences
 * element's children.
 */
public class ViewerPreferences implements Serializable
{
	private static final long serialVersionUID = 1L;

	private HashMap<String, String> mPreferences = new HashMap<String, String>();

	public static ViewerPreferences FromXmlElement(Element element)
	{
		ViewerPreferences preferences = new ViewerPreferences();
		for (Element child : element.getChildren())
		{
			preferences.mPreferences.put(child.getName(), child.getTextTrim());
		}
		return preferences;
	}

	public ViewerPreferences getDeepCopy()
	{
		ViewerPreferences clone = new ViewerPreferences();
		clone.mPreferences.putAll(mPreferences);
		return clone;
	}
}
