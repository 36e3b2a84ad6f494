/*
 * Turns the XML reply to a remote-signature send-transaction-code request into a value object.
 * FromXmlString parses the text with SAXBuilder, FromXmlDoc checks the root element, and
 * FromXmlElement reads the fields. If baseResult is not ok, only an ErrorInfo is kept. Otherwise
 * the expiration attribute and keyed Information entries under okInfo are read. Parse failures at
 * the string and document level are printed and become a null result.
 */
package com.evberel.webservice.result;

import android.os.Build;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SendTransactionCodeRemoteSignatureResult extends AbstractWebServiceResult 
{
	/**
	 * Element names that FromXmlElement looks up as direct children of the elements it walks.
	 */
	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlNameErrorInfo = "errorInfo";
	public static final String XmlNameAdditionalInformation = "AdditionalInformation";
	public static final String XmlNameInformation = "Information";
	public static final String XmlRootSendTransactionCodeInformation = "SendTransactionCodeInformation";

	
	private String mTaskId;
	private String mHashAlgorithm;
	private String mBase64EncodedCertificate;
	private String mTransactionId;
	private Date mExpirationDateTime;
	private ErrorInfo mErrorInfo;
	/**
	 * JDOMException and IOException from parsing are printed and give null. Exceptions raised
	 * inside FromXmlElement propagate to the caller.
	 */
	public static SendTransactionCodeRemoteSignatureResult FromXmlString(String sendTransactionCodeResultAsString) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		SendTransactionCodeRemoteSignatureResult result = null;
		SAXBuilder builder = new SAXBuilder();
		// external entities are never loaded
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		
		try 
		{
			Document doc = builder.build(new StringReader(sendTransactionCodeResultAsString));
			result = FromXmlDoc(doc);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static SendTransactionCodeRemoteSignatureResult FromXmlDoc(Document sendTransactionCodeResultAsXmlDoc) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		SendTransactionCodeRemoteSignatureResult result = null;
		try
		{
			Element rootElem = sendTransactionCodeResultAsXmlDoc.getRootElement();
			// An element that is not attached as the document root counts as a parse failure; the
			// catch below turns it into a null result.
			if (rootElem == null || !rootElem.isRootElement()) 
			{
				throw new JDOMException("Parsing TransactionCodeResult: wrong or no root element found");
			}			
			
			result = FromXmlElement(rootElem);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Returns null for a null element. Otherwise it always returns an object: in the error case
	 * only ErrorInfo is set, and in the ok case everything except ErrorInfo may be set.
	 */
	public static SendTransactionCodeRemoteSignatureResult FromXmlElement(Element sendTransactionCodeResultAsElement) throws  UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{		
		SendTransactionCodeRemoteSignatureResult sendTransactionCodeRemoteSignatureResult;
		
		if (sendTransactionCodeResultAsElement == null)
		{
			sendTransactionCodeRemoteSignatureResult = null;
		}
		else
		{
			String hashAlgorithm = null;
			String taskId = null;
			String base64EncodedCertificate = null;
			String transactionId = null;
			Date expirationDateTime = null;
			ErrorInfo errorInfo = null;
			// The trimmed baseResult text must equal a BaseResult constant name exactly;
			// Enum.valueOf throws IllegalArgumentException for any other text.
			BaseResult baseResult = BaseResult.valueOf(sendTransactionCodeResultAsElement.getChildTextTrim(XmlNameBaseResult));
			if(baseResult!=BaseResult.ok)
			{
				errorInfo = new ErrorInfo(sendTransactionCodeResultAsElement.getChild(XmlNameErrorInfo));
			}
			else
			{
				Element okInfo = sendTransactionCodeResultAsElement.getChild(XmlNameOkInfo);
				Element rootResult = okInfo.getChild(XmlRootSendTransactionCodeInformation);
				
		    	// Example: the attribute "2030-01-15T08:30:00" parses as that instant in UTC.
		    	// parse(String) ignores trailing text such as ".123Z", and a ParseException leaves
		    	// the expiration null.
		    	String expirationDateString = rootResult.getAttributeValue("ExpirationDateTimeUtc");
		    	SimpleDateFormat sdfDateInformation = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
		    			Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault());
		    	sdfDateInformation.setTimeZone(TimeZone.getTimeZone("UTC"));
		    	try 
		    	{
		    		expirationDateTime = sdfDateInformation.parse(expirationDateString);
		    	} 
		    	catch(ParseException e) 
		    	{
		    		e.printStackTrace();
		    	}
		    	
		    	
		    	// Each Information child carries its key in an attribute. Only the four keys below
		    	// are stored and other keys are ignored. If a key repeats, the later value
		    	// overwrites the earlier one.
		    	Element additionalInformation = rootResult.getChild(XmlNameAdditionalInformation);
		    	List<Element> informationList = additionalInformation.getChildren(XmlNameInformation);
				
		    	for(int i=0; i<informationList.size(); i++)
		    	{
		    		Element information = informationList.get(i);
		    		
		    		String key = information.getAttributeValue("key");
		    		switch(key)
		    		{
		    			// getValue returns the element's full text content, including the text of
		    			// any descendants.
		    			case "HashAlgorithm": hashAlgorithm = information.getValue(); break;
		    			case "TaskId": taskId = information.getValue(); break;
		    			case "Base64EncodedCertificate": base64EncodedCertificate = information.getValue(); break;
		    			case "TransactionId": transactionId = information.getValue(); break;
		    		}
		    	}
			}
			
			// The object is built in both branches, so a non-ok reply still yields a result whose
			// getErrorInfo is set.
			sendTransactionCodeRemoteSignatureResult = new SendTransactionCodeRemoteSignatureResult();
			sendTransactionCodeRemoteSignatureResult.setHashAlgorithm(hashAlgorithm);
			sendTransactionCodeRemoteSignatureResult.setBase64EncodedCertificate(base64EncodedCertificate);
			sendTransactionCodeRemoteSignatureResult.setErrorInfo(errorInfo);
			sendTransactionCodeRemoteSignatureResult.setExpirationDateTime(expirationDateTime);
			sendTransactionCodeRemoteSignatureResult.setTaskId(taskId);
			sendTransactionCodeRemoteSignatureResult.setTransactionId(transactionId);
		}
		
		return sendTransactionCodeRemoteSignatureResult;
	}

	public String getTaskId()
	{
		return mTaskId;
	}
	
	public void setTaskId(String value)
	{
		mTaskId = value;
	}
	
	public String getHashAlgorithm()
	{
		return mHashAlgorithm;
	}
	
	public void setHashAlgorithm(String value)
	{
		mHashAlgorithm = value;
	}
	
	public String getBase64EncodedCertificate()
	{
		return mBase64EncodedCertificate;
	}
	
	public void setBase64EncodedCertificate(String value)
	{
		mBase64EncodedCertificate = value;
	}
	
	public String getTransactionId()
	{
		return mTransactionId;
	}
	
	public void setTransactionId(String value)
	{
		mTransactionId = value;
	}
	
	/**
	 * Null when baseResult was not ok or when the expiration attribute failed to parse.
	 */
	public Date getExpirationDateTime()
	{
		return mExpirationDateTime;
	}
	
	public void setExpirationDateTime(Date value)
	{
		mExpirationDateTime = value;
	}
	
	public void setErrorInfo(ErrorInfo value)
	{
		mErrorInfo = value;
	}
	
	public ErrorInfo getErrorInfo()
	{
		return mErrorInfo;
	}
}
