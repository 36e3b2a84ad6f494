package com.evberel.webservice.thread;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

/**
 * Parameters of a document-content download step of a workstep: besides the file chunk, the
 * workstep and document it belongs to, which content is wanted (original or flattened), what it
 * is needed for, and the pending request data (typewriter annotations) deployed before a
 * flattened download.
 */
public class GetPDFFileWithIdChunk_v3_Parameters extends GetFileWithIdChunk_v3_Parameters
{
	private String mWorkstepId;
	private int mDocRefNumber;
	private WebServiceCall mSendOrSave;
	private SendOrExportFileMode mSendOrExportFileMode;
	private DocumentContentNeeded4 mSave4Mode;
	private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;

	public String getWorkstepId()
	{
		return mWorkstepId;
	}

	public void setWorkstepId(String workstepId)
	{
		mWorkstepId = workstepId;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	public WebServiceCall getSendOrSave()
	{
		return mSendOrSave;
	}

	public void setSendOrSave(WebServiceCall sendOrSave)
	{
		mSendOrSave = sendOrSave;
	}

	public SendOrExportFileMode getSendOrExportFileMode()
	{
		return mSendOrExportFileMode;
	}

	public void setSendOrExportFileMode(SendOrExportFileMode sendOrExportFileMode)
	{
		mSendOrExportFileMode = sendOrExportFileMode;
	}

	public DocumentContentNeeded4 getSave4Mode()
	{
		return mSave4Mode;
	}

	public void setSave4Mode(DocumentContentNeeded4 save4Mode)
	{
		mSave4Mode = save4Mode;
	}

	public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData()
	{
		return mWorkstepWebserviceRequestData;
	}

	public void setWorkstepWebserviceRequestData(WorkstepWebserviceRequestData workstepWebserviceRequestData)
	{
		mWorkstepWebserviceRequestData = workstepWebserviceRequestData;
	}
}
