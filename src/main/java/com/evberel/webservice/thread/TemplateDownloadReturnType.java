/*
 * Carries the outcome of one template download step: the web-service result passed to the base
 * type plus up to three nested results, one for each kind of reply the step may gather. Each
 * nested result stays null until the code running the step sets it, so readers should check for
 * null before use.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

/**
 * Result of a template download step: the controller reply of the call made, the client license
 * information fetched with it, and the chunk result when a file chunk was downloaded.
 */
public class TemplateDownloadReturnType extends GenericWebServiceAsyncTaskReturnType
{
	private WorkstepControllerResult mWorkstepControllerResult;
	/**
	 * Kept apart from mWorkstepControllerResult, so fetching the license reply does not overwrite
	 * the reply of the main call.
	 */
	private WorkstepControllerResult mClientLicenseInformation_v1WorkstepControllerResult;
	/**
	 * Nests a whole chunk result, with its own web-service result, instead of copying its fields
	 * into this object.
	 */
	private GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;

	public TemplateDownloadReturnType()
	{
		super();
	}

	/**
	 * Passes the outcome to the base type, and the nested results stay null.
	 */
	public TemplateDownloadReturnType(WebServiceResult result)
	{
		super(result);
	}

	public WorkstepControllerResult getWorkstepControllerResult()
	{
		return mWorkstepControllerResult;
	}

	public void setWorkstepControllerResult(WorkstepControllerResult workstepControllerResult)
	{
		mWorkstepControllerResult = workstepControllerResult;
	}

	public WorkstepControllerResult getClientLicenseInformation_v1WorkstepControllerResult()
	{
		return mClientLicenseInformation_v1WorkstepControllerResult;
	}

	public void setClientLicenseInformation_v1WorkstepControllerResult(WorkstepControllerResult clientLicenseInformation_v1WorkstepControllerResult)
	{
		mClientLicenseInformation_v1WorkstepControllerResult = clientLicenseInformation_v1WorkstepControllerResult;
	}

	public GetFileWithIdChunk_v3_ReturnType getGetFileWithIdChunkResult()
	{
		return mGetFileWithIdChunkResult;
	}

	public void setGetFileWithIdChunkResult(GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult)
	{
		mGetFileWithIdChunkResult = getFileWithIdChunkResult;
	}
}
