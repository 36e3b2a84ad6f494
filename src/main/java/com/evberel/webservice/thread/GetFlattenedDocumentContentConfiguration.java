/*
 * Builds the XML configuration element that names, by reference number, the document whose
 * flattened content is requested; the number is fixed at construction and written out again on
 * each call.
 */
package com.evberel.webservice.thread;

import org.jdom2.Element;

/**
 * Configuration of GetFlattenedDocumentInformation_v3: the document (by reference number) whose
 * flattened content is wanted.
 */
public class GetFlattenedDocumentContentConfiguration
{
	private static final String XmlRoot = "GetFlattenedDocumentContentConfiguration";
	private static final String XmlDocRefNumberNode = "DocRefNumber";

	private final int mDocRefNumber;

	public GetFlattenedDocumentContentConfiguration(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	/**
	 * Builds a new element on each call; for example, number 2 yields a root element with one
	 * DocRefNumber child holding the text 2.
	 */
	public Element toJdomElement()
	{
		Element rootElement = new Element(XmlRoot);

		Element docRefNumberElement = new Element(XmlDocRefNumberNode);
		docRefNumberElement.addContent(String.valueOf(mDocRefNumber));
		rootElement.addContent(docRefNumberElement);

		return rootElement;
	}
}
