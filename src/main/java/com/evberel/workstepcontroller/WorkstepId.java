package com.evberel.workstepcontroller;

import org.jdom2.Element;

/**
 * Reads the id of a created workstep from the okInfo of a workstep-controller reply.
 */
public class WorkstepId
{
	public static final String XmlNameWorkstepId = "WorkstepId";

	/**
	 * Returns the trimmed WorkstepId text, or null when the element is missing.
	 */
	public static String FromXmlElement(Element okInfo)
	{
		return okInfo == null ? null : okInfo.getChildTextTrim(XmlNameWorkstepId);
	}
}
