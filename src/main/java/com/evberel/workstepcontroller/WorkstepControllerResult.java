package com.evberel.workstepcontroller;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;

import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parsed reply of a workstep-controller call:
 * {@code <workstepControllerResult><baseResult>ok|failed</baseResult><okInfo>..</okInfo>
 * <errorInfo><error/><errorMessage/></errorInfo></workstepControllerResult>}.
 * mOkInfo is the okInfo element (null when absent), mErrorInfo is filled from errorInfo.
 */
public class WorkstepControllerResult
{
	public static final String XmlRootNode = "workstepControllerResult";
	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlNameErrorInfo = "errorInfo";

	public BaseResult mBaseResult;
	public ErrorInfo mErrorInfo;
	public Element mOkInfo;

	public WorkstepControllerResult()
	{
	}

	/**
	 * Never returns null: a reply that cannot be parsed gives a failed result whose ErrorInfo
	 * carries WebService_Wrong_Result_Error and the parser's message, so callers take their error
	 * path.
	 */
	public static WorkstepControllerResult FromXmlString(String workstepControllerResultAsString)
	{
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
			Document doc = builder.build(new StringReader(workstepControllerResultAsString));
			return FromXmlElement(doc.getRootElement());
		}
		catch (JDOMException | IOException | IllegalArgumentException | NullPointerException e)
		{
			SIGNificantLog.d("WorkstepControllerResult, FromXmlString: cannot parse reply: " + e);
			WorkstepControllerResult result = new WorkstepControllerResult();
			result.mBaseResult = BaseResult.failed;
			result.mErrorInfo = new ErrorInfo(WebServiceResult.WebService_Wrong_Result_Error.toString(), String.valueOf(e.getMessage()));
			return result;
		}
	}

	/**
	 * The baseResult text must match a BaseResult constant exactly, or IllegalArgumentException is
	 * thrown.
	 */
	public static WorkstepControllerResult FromXmlElement(Element element) throws IllegalArgumentException
	{
		WorkstepControllerResult result = new WorkstepControllerResult();
		result.mBaseResult = BaseResult.valueOf(element.getChildTextTrim(XmlNameBaseResult));
		result.mOkInfo = element.getChild(XmlNameOkInfo);

		Element errorInfo = element.getChild(XmlNameErrorInfo);
		if (errorInfo != null)
		{
			result.mErrorInfo = new ErrorInfo(errorInfo);
		}
		else if (result.mBaseResult != BaseResult.ok)
		{
			result.mErrorInfo = new ErrorInfo(WebServiceResult.WebService_Generic_Error.toString(), "");
		}
		return result;
	}
}
