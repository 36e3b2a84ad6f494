package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * One client action of a workstep's finish action: what a client (by name) does after the
 * workstep is finished or rejected (open a URL, close the app, drop the document from the recent
 * list), optionally only after a successful sync.
 */
public class ClientAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlNameClientName = "clientName";
	public static final String XmlNameURL2Open = "url2Open";
	public static final String XmlNameCloseApp = "closeApp";
	public static final String XmlNameRemoveDocumentFromRecentDocumentList = "removeDocumentFromRecentDocumentList";
	public static final String XmlNameCallClientActionOnlyAfterSuccessfulSync = "callClientActionOnlyAfterSuccessfulSync";

	public String mClientName;
	public String mURL2Open;
	public boolean mCloseApp;
	public boolean mRemoveDocumentFromRecentDocumentList;
	public boolean mCallClientActionOnlyAfterSuccessfulSync;

	public ClientAction()
	{
	}

	/**
	 * Values are read from attributes of the ClientAction element. Flags are true for "1" or
	 * "true" (any case); a missing flag is false.
	 */
	public static ClientAction FromXmlElement(Element element) throws IllegalArgumentException
	{
		ClientAction ca = new ClientAction();
		ca.mClientName = element.getAttributeValue(XmlNameClientName);
		ca.mURL2Open = element.getAttributeValue(XmlNameURL2Open);
		ca.mCloseApp = parseFlag(element.getAttributeValue(XmlNameCloseApp));
		ca.mRemoveDocumentFromRecentDocumentList = parseFlag(element.getAttributeValue(XmlNameRemoveDocumentFromRecentDocumentList));
		ca.mCallClientActionOnlyAfterSuccessfulSync = parseFlag(element.getAttributeValue(XmlNameCallClientActionOnlyAfterSuccessfulSync));
		return ca;
	}

	static boolean parseFlag(String value)
	{
		return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
	}

	public ClientAction getDeepCopy()
	{
		ClientAction clone = new ClientAction();
		clone.mClientName = mClientName;
		clone.mURL2Open = mURL2Open;
		clone.mCloseApp = mCloseApp;
		clone.mRemoveDocumentFromRecentDocumentList = mRemoveDocumentFromRecentDocumentList;
		clone.mCallClientActionOnlyAfterSuccessfulSync = mCallClientActionOnlyAfterSuccessfulSync;
		return clone;
	}
}
