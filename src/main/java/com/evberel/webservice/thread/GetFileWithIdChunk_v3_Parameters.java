package com.evberel.webservice.thread;

import com.evberel.webservice.WebService;

/**
 * Parameters of a file-by-id download step: the web service, the file id, the chunk to fetch
 * (start index and length), the transaction information, and whether only the file information
 * is wanted instead of content.
 */
public class GetFileWithIdChunk_v3_Parameters
{
	private WebService mWebService;
	private String mFileId;
	private int mStartIdx;
	private int mLength;
	private String mTransactionInformationXMLString;
	private boolean mNeedDocumentContentInformation = false;

	public WebService getWebService()
	{
		return mWebService;
	}

	public void setWebService(WebService webService)
	{
		mWebService = webService;
	}

	public String getFileId()
	{
		return mFileId;
	}

	public void setFileId(String fileId)
	{
		mFileId = fileId;
	}

	public int getStartIdx()
	{
		return mStartIdx;
	}

	public void setStartIdx(int startIdx)
	{
		mStartIdx = startIdx;
	}

	public int getLength()
	{
		return mLength;
	}

	public void setLength(int length)
	{
		mLength = length;
	}

	public String getTransactionInformationXMLString()
	{
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		mTransactionInformationXMLString = transactionInformationXMLString;
	}

	public boolean isDocumentContentInformationNeeded()
	{
		return mNeedDocumentContentInformation;
	}

	public void setNeedDocumentContentInformation(boolean needDocumentContentInformation)
	{
		mNeedDocumentContentInformation = needDocumentContentInformation;
	}
}
