package com.evberel.workstepcontroller;

import org.jdom2.Element;

/**
 * Reads the id of an uploaded document from the okInfo of a workstep-controller reply.
 */
public class DocumentId
{
	public static final String XmlNameDocumentId = "DocumentId";

	/**
	 * Returns the trimmed DocumentId text, or null when the element is missing.
	 */
	public static String FromXmlElement(Element okInfo)
	{
		return okInfo == null ? null : okInfo.getChildTextTrim(XmlNameDocumentId);
	}
}
