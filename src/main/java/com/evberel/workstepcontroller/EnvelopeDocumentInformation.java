/*
 * Describes one document of an envelope, parsed from the attributes of a Document element, and
 * copied field by field by getDeepCopy. Only the page count has a setter; the other fields are set
 * only while parsing, so they stay as they were read.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * One document of an envelope: its reference number, name, page count, and whether it is enabled
 * and optional.
 */
public class EnvelopeDocumentInformation implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "Document";

	private int mDocRefNumber;
	private String mDocumentName;
	private int mNumberOfPages;
	/**
	 * Defaults to true, so both a new empty instance and a Document element without an enabled
	 * attribute count as enabled.
	 */
	private boolean mEnabled = true;
	private boolean mOptionalDocument;

	public EnvelopeDocumentInformation()
	{
	}

	/**
	 * Attributes docRefNumber, documentName, numberOfPages, enabled (default true) and
	 * optionalDocument (default false). A missing or non-numeric number throws
	 * NumberFormatException.
	 */
	public static EnvelopeDocumentInformation FromXmlElement(Element element) throws IllegalArgumentException
	{
		EnvelopeDocumentInformation info = new EnvelopeDocumentInformation();
		// The text is trimmed before parsing, so an attribute value of " 3 " gives 3.
		info.mDocRefNumber = Integer.parseInt(element.getAttributeValue("docRefNumber").trim());
		info.mDocumentName = element.getAttributeValue("documentName");
		info.mNumberOfPages = Integer.parseInt(element.getAttributeValue("numberOfPages").trim());
		String enabled = element.getAttributeValue("enabled");
		// For example, an absent attribute gives true, "false" or "0" gives false, and unknown
		// text such as "yes" also gives false.
		info.mEnabled = enabled == null || ClientAction.parseFlag(enabled);
		// A missing optionalDocument attribute makes parseFlag return false.
		info.mOptionalDocument = ClientAction.parseFlag(element.getAttributeValue("optionalDocument"));
		return info;
	}

	public EnvelopeDocumentInformation getDeepCopy()
	{
		// Every field is a primitive or an immutable String, so copying each one gives a copy that
		// is independent of the original.
		EnvelopeDocumentInformation clone = new EnvelopeDocumentInformation();
		clone.mDocRefNumber = mDocRefNumber;
		clone.mDocumentName = mDocumentName;
		clone.mNumberOfPages = mNumberOfPages;
		clone.mEnabled = mEnabled;
		clone.mOptionalDocument = mOptionalDocument;
		return clone;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public String getDocumentName()
	{
		return mDocumentName;
	}

	public int getNumberOfPages()
	{
		return mNumberOfPages;
	}

	public void setNumberOfPages(int numberOfPages)
	{
		mNumberOfPages = numberOfPages;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public boolean isOptionalDocument()
	{
		return mOptionalDocument;
	}
}
