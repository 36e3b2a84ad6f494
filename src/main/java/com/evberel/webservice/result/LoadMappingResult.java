/*
 * Parses a mapping XML message into a list of customers, all in the constructor. The root
 * element's version attribute is read first and handed to every customer built from a cust child,
 * and any failure is reported through mErrorOccurred rather than thrown.
 */
package com.evberel.webservice.result;

import com.evberel.signonphone.data.SOPCustomer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LoadMappingResult extends AbstractWebServiceResult{
	public List<SOPCustomer> mCustomers;
	public String mOriginalMessageString;
	public boolean mErrorOccurred = false;
	public String mVersion = null;

	private static final String ELEMENT_CUST = "cust";
	private static final String ATTRIBUTE_VERSION = "version";

	public LoadMappingResult(String messageString)
	{
		mOriginalMessageString = messageString;
		mCustomers = new ArrayList<SOPCustomer>();

		SAXBuilder builder = new SAXBuilder();
		// External entities resolve to empty input, so the parser reads only the message text and
		// no outside DTD or resource.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			Document document = builder.build(new StringReader(messageString));
			if (document == null)
				throw new Exception("Load mapping error: Document is null");
			if (document.getRootElement() == null)
				throw new Exception("Load mapping error: Root ellement is null");
			
			Element rootElement = document.getRootElement();

			// Null when the root has no version attribute, in which case each SOPCustomer receives
			// null.
			mVersion = rootElement.getAttributeValue(ATTRIBUTE_VERSION);

			List<Element> elementCustomer = rootElement.getChildren(ELEMENT_CUST);
			for (int i = 0; i < elementCustomer.size(); i ++){
				SOPCustomer sopCust = new SOPCustomer(mVersion, elementCustomer.get(i));
				mCustomers.add(sopCust);
			}
		}
		catch (Exception e) {
			// The list is created before parsing, so after a failure partway through the loop it
			// still holds the customers added up to that point.
			e.printStackTrace();
			mErrorOccurred = true;
		}

	}
	
	@Override
	public String toString() {
		return mOriginalMessageString;
	}
}
