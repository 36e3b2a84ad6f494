/*
 * Runs one web-service call on a background thread and hands the outcome to a listener. The
 * parameters choose one of two modes: fetching a document's information (document ID, source file
 * name, size), optionally after deploying typewriter annotations, or downloading one chunk of a
 * file as decoded bytes. doInBackground builds a GetFileWithIdChunk_v3_ReturnType, stamps it with
 * a WebServiceResult code and the task ID, and keeps it in mGetFileWithIdChunkResult.
 * onPostExecute passes on the returned object, while onPostFinished passes on the stored one, so a
 * clone can redeliver it.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	public GetPDFFileWithIdChunk_v3_Parameters mGetPDFFileWithIdChunkParameters = null;
	/**
	 * Filled by doInBackground and kept afterwards for onPostFinished and for clones; null until
	 * doInBackground has run.
	 */
	public GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;

	/**
	 * constructor
	 * 
	 * @param getPDFFileWithIdChunkParameters
	 * all parameters for the service call
	 * @param listener
	 * listener to call back with the result
	 */
	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(GetPDFFileWithIdChunk_v3_Parameters getPDFFileWithIdChunkParameters, ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		mGetPDFFileWithIdChunkParameters = getPDFFileWithIdChunkParameters;
	}

	/**
	 * The constructor sets listener and parameters, and cloneBaseMembers copies base state. Task
	 * ID and finished result are then carried over, so the clone's onPostFinished reports the same
	 * result object. The parameters object is shared, not copied.
	 */
	@Override
	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask clone()
	{
		// first clone base members
		ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask clone = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(this.mGetPDFFileWithIdChunkParameters, this.mListener);
		super.cloneBaseMembers(clone);

		// then clone specific members
		clone.mGetPDFFileWithIdChunkParameters = this.mGetPDFFileWithIdChunkParameters;
		clone.mTaskID = this.mTaskID;
		clone.mGetFileWithIdChunkResult = this.mGetFileWithIdChunkResult;
		return clone;
	}


	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		// Runs doInBackground on the given executor with no arguments; the lint suppression covers
		// the API-level check for executeOnExecutor.
		this.executeOnExecutor(executor, new Void[0]);
	}

	/**
	 * The narrower return type is allowed because it is a subtype of the task's declared result
	 * type. Failures inside the call become a result code plus a stored exception instead of
	 * propagating.
	 */
	@Override
	protected GetFileWithIdChunk_v3_ReturnType doInBackground(Void... params)
	{
		SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground");

		// Without a listener or parameters the service is never contacted; the result keeps
		// WebService_Unknown_Error from its constructor and only gets the task ID below.
		if(this.mListener == null || mGetPDFFileWithIdChunkParameters == null)
		{
			this.mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType(WebServiceResult.WebService_Unknown_Error);
		}
		else
		{
			this.mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType();

			WebServiceResult wsr;
			try
			{

				// depending on whether the getFileWithId is meant to be used to send file or save it, we will select the proper web service result
				wsr = WebServiceResult.FileWithIdChunk_v3;
				if (this.mGetPDFFileWithIdChunkParameters.getSendOrSave() == WebServiceCall.GetFileWithIdChunk_v3_4Send)
					wsr = WebServiceResult.FileWithIdChunk_v3_Ready2Send;

				if (this.mGetPDFFileWithIdChunkParameters.isDocumentContentInformationNeeded())
				{
					// first -> if we have typewriter tasks we will deploy them before asking for the document content information
					if(mGetPDFFileWithIdChunkParameters.getWorkstepWebserviceRequestData() != null)
					{
						WorkstepWebserviceRequestData workstepWebserviceRequestData = this.mGetPDFFileWithIdChunkParameters.getWorkstepWebserviceRequestData();
						WorkstepControllerResult deployTypeWriterResult = AsyncMethods.addTypewriterAnnotations_v2(workstepWebserviceRequestData.mTextAnnotations, mGetPDFFileWithIdChunkParameters.getWorkstepId(), this.mGetPDFFileWithIdChunkParameters.getWebService(), workstepWebserviceRequestData.mTransactionInformationXMLString);
						if(deployTypeWriterResult != null)
							this.mGetFileWithIdChunkResult.setTypeWriterWorkstepControllerResult(deployTypeWriterResult);
					}

					WorkstepControllerResult wscr;
					// Both flattened modes ask for the flattened document's information; every
					// other mode, including null, asks for the plain content information.
					if (mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened
							|| mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal)
					{
						wscr = WorkstepControllerResult.FromXmlString(mGetPDFFileWithIdChunkParameters.getWebService().GetFlattenedDocumentInformation_v3(mGetPDFFileWithIdChunkParameters.getWorkstepId(), new GetFlattenedDocumentContentConfiguration(mGetPDFFileWithIdChunkParameters.getDocRefNumber()), mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
					}
					else
					{
						wscr = WorkstepControllerResult.FromXmlString(mGetPDFFileWithIdChunkParameters.getWebService().GetDocumentContentInformation_v3(mGetPDFFileWithIdChunkParameters.getWorkstepId(), mGetPDFFileWithIdChunkParameters.getDocRefNumber(), mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
					}

					// A missing FileInformation element or field throws here and ends in the final
					// catch as WebService_Generic_Error. Example: FileSize text "2048" becomes
					// 2048L.
					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element fileInformation = wscr.mOkInfo.getChild("FileInformation");
						String documentId = fileInformation.getChildTextTrim("DocumentId");
						String sourceFileName = fileInformation.getChildTextTrim("SourceFileName");
						long fileSize = Long.parseLong(fileInformation.getChildTextTrim("FileSize"));

						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetDocumentContentInformation_v1, SourceFileName: " + sourceFileName + ", DocumentId: " + documentId + ", FileSize: " + fileSize);

						this.mGetFileWithIdChunkResult.setDocumentId(documentId);
						this.mGetFileWithIdChunkResult.setSourceFileName(sourceFileName);
						this.mGetFileWithIdChunkResult.setFileSize(fileSize);
					}
					else
					{
						// On a failed controller result only the error is logged; ID, name and
						// size stay unset.
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, GetDocumentContentInformation_v1, errorId: " + wscr.mErrorInfo.mErrorID + ", Message: " + wscr.mErrorInfo.mErrorMessage);
						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
				else
				{
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(mGetPDFFileWithIdChunkParameters.getWebService().GetFileWithIdChunk_v2(	mGetPDFFileWithIdChunkParameters.getFileId(),
							mGetPDFFileWithIdChunkParameters.getStartIdx(),
							mGetPDFFileWithIdChunkParameters.getLength(),
							mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));

					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element fileChunkContainer = wscr.mOkInfo.getChild("FileChunkContainer");
						this.mGetFileWithIdChunkResult.setDocumentId(fileChunkContainer.getChildTextTrim("DocumentId"));
						this.mGetFileWithIdChunkResult.setSourceFileName(fileChunkContainer.getChildTextTrim("SourceFileName"));
						// Start index is parsed as long but length as int, so a length text above
						// Integer.MAX_VALUE throws NumberFormatException and lands in the final
						// catch.
						this.mGetFileWithIdChunkResult.setChunkStartIndex(Long.parseLong(fileChunkContainer.getChildTextTrim("ChunkStartIndex")));
						this.mGetFileWithIdChunkResult.setChunkLength(Integer.parseInt(fileChunkContainer.getChildTextTrim("ChunkLength")));
						// The chunk arrives as Base64 text and is stored as decoded bytes.
						this.mGetFileWithIdChunkResult.setSourceFileContent(Base64.decode(fileChunkContainer.getChildTextTrim("SourceFileContent")));
					}
					else
					{
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground, wscr.mBaseResult == BaseResult.failed, ErrorMessage: " + wscr.mErrorInfo.mErrorMessage);
						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}

			}
			catch (OutOfMemoryException e)
			{
				// Each caught exception is kept in the result for the listener. The specific
				// catches must precede catch (Exception), which takes everything else, including
				// failures while reading the XML fields.
				wsr = WebServiceResult.OutOfMemoryError;
				this.mGetFileWithIdChunkResult.setException(e);
			}
			catch (IOException e)
			{
				wsr = WebServiceResult.Network_Generic_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			}
			catch (WebServiceSoapFaultException e)
			{
				wsr = WebServiceResult.WebService_Generic_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			}
			catch (WebServiceWrongResultException e)
			{
				wsr = WebServiceResult.WebService_Wrong_Result_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			}
			catch (XmlPullParserException e)
			{
				// Parser failures share WebService_Generic_Error with SOAP faults; only the stored
				// exception tells them apart.
				wsr = WebServiceResult.WebService_Generic_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				wsr = WebServiceResult.WebService_Generic_Error;
				this.mGetFileWithIdChunkResult.setException(e);
			}

			// Set after the try so whichever code the path chose is recorded; fields set before a
			// throw stay in the result.
			this.mGetFileWithIdChunkResult.setResult(wsr);
		}

		// Stamped in both branches, including the early error, so each returned result carries
		// this task's ID.
		this.mGetFileWithIdChunkResult.setTaskID(this.mTaskID);
		return this.mGetFileWithIdChunkResult;
	}

	/**
	 * Runs on the main thread with the object doInBackground returned; with no listener the result
	 * is only logged.
	 */
	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mActivity, Status: " + this.getStatus());
		}
		else
		{
			this.mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished()
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mActivity, Status: " + this.getStatus());
		}
		else
		{
			// Uses the stored result rather than a parameter, so it also works on a clone made
			// after doInBackground finished; before that the listener receives null.
			this.mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(this.mGetFileWithIdChunkResult);
		}
	}

	@Override
	public WebService getWebService() {
		// Throws NullPointerException if the task was built without parameters.
		return mGetPDFFileWithIdChunkParameters.getWebService();
	}
	
}
