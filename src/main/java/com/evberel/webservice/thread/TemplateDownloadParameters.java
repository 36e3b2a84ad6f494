/*
 * Holds the inputs of one template download step: the template, the web service and the call to
 * make, plus the data each kind of call may use. The holder ties no fields together and checks
 * nothing, so the caller must fill whichever fields the chosen call reads. Objects and lists are
 * stored and handed out by reference, not copied.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceCall;
import com.evberel.template.Template;
import com.evberel.webservice.WebService;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Parameters of a template download step: the template, the web-service call to make, the web
 * service, and what that call needs (image format configuration, page image or file chunk
 * parameters, and the adhoc sign and picture fields of an existing workstep that are carried over).
 */
public class TemplateDownloadParameters
{
	private Template mTemplate;
	private WebService mWebService;
	private WebServiceCall mWebServiceToCall;
	/**
	 * Kept as a JDOM element so it can be added to a request as it is; in JDOM an element can have
	 * only one parent, so it may need cloning or detaching before it is reused.
	 */
	private Element mImageFormat;
	private ImageDownloadParameters mImageDownloadParameters;
	/**
	 * Typed as the PDF variant of the chunk parameters, which carries the workstep, document and
	 * request data besides the chunk itself.
	 */
	private GetPDFFileWithIdChunk_v3_Parameters mGetFileWithIdChunkParameters;
	/**
	 * Both field lists are stored and returned as the same ArrayList objects, and either one is
	 * null until it is set.
	 */
	private ArrayList<Element> mUnsignedAdhocSignFields;
	private ArrayList<Element> mUncompletedAdhocPictureFields;

	public Template getTemplate()
	{
		return mTemplate;
	}

	public void setTemplate(Template template)
	{
		mTemplate = template;
	}

	public WebService getWebService()
	{
		return mWebService;
	}

	public void setWebService(WebService webService)
	{
		mWebService = webService;
	}

	public WebServiceCall getWebServiceToCall()
	{
		return mWebServiceToCall;
	}

	public void setWebServiceToCall(WebServiceCall webServiceToCall)
	{
		mWebServiceToCall = webServiceToCall;
	}

	public Element getImageFormat()
	{
		return mImageFormat;
	}

	public void setImageFormat(Element imageFormat)
	{
		mImageFormat = imageFormat;
	}

	public ImageDownloadParameters getImageDownloadParameters()
	{
		return mImageDownloadParameters;
	}

	public void setImageDownloadParameters(ImageDownloadParameters imageDownloadParameters)
	{
		mImageDownloadParameters = imageDownloadParameters;
	}

	public GetPDFFileWithIdChunk_v3_Parameters getGetFileWithIdChunkParameters()
	{
		return mGetFileWithIdChunkParameters;
	}

	public void setGetFileWithIdChunkParameters(GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters)
	{
		mGetFileWithIdChunkParameters = getFileWithIdChunkParameters;
	}

	public ArrayList<Element> getUnsignedAdhocSignFields()
	{
		return mUnsignedAdhocSignFields;
	}

	public void setUnsignedAdhocSignFields(ArrayList<Element> unsignedAdhocSignFields)
	{
		mUnsignedAdhocSignFields = unsignedAdhocSignFields;
	}

	public ArrayList<Element> getUncompletedAdhocPictureFields()
	{
		return mUncompletedAdhocPictureFields;
	}

	public void setUncompletedAdhocPictureFields(ArrayList<Element> uncompletedAdhocPictureFields)
	{
		mUncompletedAdhocPictureFields = uncompletedAdhocPictureFields;
	}
}
