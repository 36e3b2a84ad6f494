/*
 * Gathers what a page-image download needs into one mutable holder that is filled through setters
 * before the download runs. It holds the page, document and workstep numbers, the bitmap reference
 * and document objects, the web service to call, the graphic format and the transaction info. No
 * field has a default beyond Java's null or zero, and nothing is checked here.
 */
package com.evberel.webservice.thread;

import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.webservice.WebService;

/**
 * Parameters of a page image download: which page of which document of which workstep, the
 * bitmap reference the image is cached for, the graphic format and the web service to ask.
 */
public class ImageDownloadParameters
{
	private int mPagenumber;
	private int mDocRefNumber;
	private BitmapReference mBitmapReference;
	private String mWorkstepId;
	/**
	 * Holds a reference to the document object itself, not a copy, so later changes to that
	 * document are seen through this holder.
	 */
	private PDFDocument mPDFDocument;
	private WebService mWebService;
	/**
	 * Kept as a plain string, so no value is checked against a list of known formats here.
	 */
	private String mUsedGfxFormat;
	/**
	 * Raw XML text, stored and returned as given; nothing is parsed here.
	 */
	private String mTransactioninfoXMLString;

	public int getPagenumber()
	{
		return mPagenumber;
	}

	public void setPagenumber(int pagenumber)
	{
		mPagenumber = pagenumber;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	public BitmapReference getBitmapReference()
	{
		return mBitmapReference;
	}

	public void setBitmapReference(BitmapReference bitmapReference)
	{
		mBitmapReference = bitmapReference;
	}

	public String getWorkstepId()
	{
		return mWorkstepId;
	}

	public void setWorkstepId(String workstepId)
	{
		mWorkstepId = workstepId;
	}

	public PDFDocument getPDFDocument()
	{
		return mPDFDocument;
	}

	public void setPDFDocument(PDFDocument pdfDocument)
	{
		mPDFDocument = pdfDocument;
	}

	public WebService getWebService()
	{
		return mWebService;
	}

	public void setWebService(WebService webService)
	{
		mWebService = webService;
	}

	public String getUsedGfxFormat()
	{
		return mUsedGfxFormat;
	}

	public void setUsedGfxFormat(String usedGfxFormat)
	{
		mUsedGfxFormat = usedGfxFormat;
	}

	public String getTransactioninfoXMLString()
	{
		return mTransactioninfoXMLString;
	}

	public void setTransactioninfoXMLString(String transactioninfoXMLString)
	{
		mTransactioninfoXMLString = transactioninfoXMLString;
	}
}
