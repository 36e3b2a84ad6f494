/*
 * Holds the outcome of a request for send-transaction-code information: an ErrorInfo on failure,
 * or device IDs and an SMS text stored as string entries of an AdditionalInformation store.
 * FromXmlString parses the text and passes the document to FromXmlDoc, which passes its root to
 * FromXmlElement; parse failures are printed and give null. The accessors use fixed keys and
 * return null or an empty list, or do nothing, when the store is null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.AdditionalInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RequestInformationForSendTransactionCodeResult extends AbstractWebServiceResult {

	private AdditionalInformation mAdditionalInformation;
	private ErrorInfo mErrorInfo;
	
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlRootRequestInformationForSendTransactionCodeResult = "RequestInformationForSendTransactionCode";
	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameErrorInfo = "errorInfo";

	/**
	 * Keys of the two values in the store; data loaded from XML must use the same names for the
	 * getters to find them.
	 */
	private final String DeviceIdKey = "DeviceId";
	private final String SmsKey = "SMS";

	public RequestInformationForSendTransactionCodeResult()
	{
		super();

		mAdditionalInformation = new AdditionalInformation();
	}

	public List<String> getDeviceIds()
	{
		if (mAdditionalInformation != null && mAdditionalInformation.get(DeviceIdKey) != null)
		{
			String deviceIds = mAdditionalInformation.get(DeviceIdKey);
			// The value is one string joined by ";", so "a;b" gives [a, b]; a new list is built on
			// each call.
			String[] separateDeviceIds = deviceIds.split(";");
			return new ArrayList<String>(Arrays.asList(separateDeviceIds));
		}
		else
		{
			return new ArrayList<String>();
		}
	}

	/**
	 * NOTE: list elements MUST not contain semicola (;)
	 * @param deviceIds All devices that are allowed to validate this transaction. Must not contain semicola (;) within the list elements.
	 */
	public void setDeviceIds(List<String> deviceIds)
	{
		if (mAdditionalInformation != null)
		{
			StringBuilder builder = new StringBuilder();
			if (deviceIds != null)
			{
				// Puts ";" only between items, so [a, b] is stored as "a;b"; a null or empty list
				// stores an empty string over any earlier value.
				for (int i = 0; i < deviceIds.size(); i++) {
					if (i > 0) {
						builder.append(";");
					}
					builder.append(deviceIds.get(i));
				}
			}
			mAdditionalInformation.put(DeviceIdKey, builder.toString());
		}
	}
	
	public void setErrorInfo(ErrorInfo errorInfo)
	{
		mErrorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}
	
	public String getSMS()
	{
		return mAdditionalInformation != null ? mAdditionalInformation.get(SmsKey) : null;
	}

	public void setSMS(String sms)
	{
		if (mAdditionalInformation != null)
		{
			mAdditionalInformation.put(SmsKey, sms);
		}
	}

	public static RequestInformationForSendTransactionCodeResult FromXmlString(String xmlString) throws IllegalArgumentException
	{
		SAXBuilder builder = new SAXBuilder();
		// External entities resolve to empty input, so parsing reads only the given string.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			Document document = builder.build(new StringReader(xmlString));

			return FromXmlDoc(document);

		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static RequestInformationForSendTransactionCodeResult FromXmlDoc(Document document) throws IllegalArgumentException
	{
		try {
			Element rootElement = document.getRootElement();
			// A missing root, or one not attached as the document root, throws a JDOMException
			// that is caught below, so the caller gets null.
			if (rootElement != null
					&& rootElement.isRootElement()) {

				return FromXmlElement(rootElement);
			}
			else {
				throw new JDOMException("Parsing TransactionCodeResult: wrong or no root element found");
			}

		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static RequestInformationForSendTransactionCodeResult FromXmlElement(Element rootElement)
	{
		if (rootElement == null)
		{
			return null;
		}

		AdditionalInformation additionalInformation = new AdditionalInformation();
		ErrorInfo errorInfo = null;

		// baseResult must name a BaseResult constant exactly; from Enum.valueOf, null text throws
		// NullPointerException and unknown text throws IllegalArgumentException, and neither is
		// caught here.
		BaseResult baseResult = BaseResult.valueOf(rootElement.getChildTextTrim(XmlNameBaseResult));
		if (baseResult != BaseResult.ok) 
		{
			Element errorInfoElement = rootElement.getChild(XmlNameErrorInfo);
			errorInfo = new ErrorInfo(errorInfoElement);
		}
		else
		{
			// okInfo, its RequestInformationForSendTransactionCode child and that element's
			// AdditionalInformation child must each be present on this path.
			Element okInfoElement = rootElement.getChild(XmlNameOkInfo);
			Element requestInformationForSendTransactionCodeElement = okInfoElement.getChild(XmlRootRequestInformationForSendTransactionCodeResult);
			Element additionalInformationElement = requestInformationForSendTransactionCodeElement.getChild("AdditionalInformation");
			additionalInformation = AdditionalInformation.FromXmlElement(additionalInformationElement);
		}
		
		// The parsed store replaces the one the constructor created, and errorInfo is non-null
		// only on the error path.
		RequestInformationForSendTransactionCodeResult result = new RequestInformationForSendTransactionCodeResult();
		result.mAdditionalInformation = additionalInformation;
		result.setErrorInfo(errorInfo);
		return result;
	}
}
