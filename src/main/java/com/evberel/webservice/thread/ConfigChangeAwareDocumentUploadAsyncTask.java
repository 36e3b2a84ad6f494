/*
 * Uploads one chunk of a document per run on a background executor. With offset zero, the task
 * first opens an upload on the server using the document name, size, time to live and transaction
 * XML, takes the returned file ID, and then sends its chunk. With any other offset it only sends
 * its chunk under the file ID the caller set. The outcome is copied into mResult, stamped with
 * mTaskID and delivered to the listener's handleDocumentUploadAsyncTaskResult from onPostExecute
 * or onPostFinished. Setters must be called before start, and clone copies every field into a
 * fresh task bound to the same listener.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareDocumentUploadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Byte position of mChunkBytes within the whole document; zero also means the upload must be
	 * opened first.
	 */
	private long mOffset;
	private byte[] mChunkBytes;
	/**
	 * Server ID of the upload, filled from the start reply when the offset is zero. For later
	 * chunks it must be supplied with setFileId, for example from getFileId of the task that sent
	 * offset zero.
	 */
	private String mFileId;
	private WebService mWebService;
	private String mDocumentName;
	/**
	 * Sent to the server as a decimal string when the upload is opened.
	 */
	private int mDocumentByteSize;
	private int mTimetolive;
	private String mTransactionInformationXMLString;
	private boolean mShowWorkstepAfterCreation = true;
	/**
	 * These two flags are only stored, exposed through getters and copied by clone; nothing in
	 * this class acts on them.
	 */
	private boolean mShowErrorDialogInCaseOfError = true;

	/**
	 * Assigned only in doInBackground or copied by clone, so onPostFinished reports null if
	 * neither has happened.
	 */
	private GenericWebServiceAsyncTaskReturnType mResult;

	public ConfigChangeAwareDocumentUploadAsyncTask(ConfigChangeAwareAsyncTaskListener activity)
	{
		super(activity);
	}

	@Override
	public ConfigChangeAwareDocumentUploadAsyncTask clone()
	{
		ConfigChangeAwareDocumentUploadAsyncTask newClone = new ConfigChangeAwareDocumentUploadAsyncTask(mListener);
		this.cloneBaseMembers(newClone);

		// The clone takes the original's task ID, so results from both tasks carry the same ID.
		newClone.mTaskID = this.mTaskID;

		newClone.mResult = this.mResult;

		newClone.mOffset = this.mOffset;
		newClone.mFileId = this.mFileId;
		// The chunk array is shared with the original rather than copied, as is mResult above.
		newClone.mChunkBytes = this.mChunkBytes;
		newClone.mWebService = this.mWebService;
		newClone.mDocumentName = this.mDocumentName;
		newClone.mDocumentByteSize = this.mDocumentByteSize;
		newClone.mTimetolive = this.mTimetolive;
		newClone.mTransactionInformationXMLString = this.mTransactionInformationXMLString;
		newClone.mShowErrorDialogInCaseOfError = this.mShowErrorDialogInCaseOfError;
		newClone.mShowWorkstepAfterCreation = this.mShowWorkstepAfterCreation;

		return newClone;
	}

	public void setOffset(long offset)
	{
		mOffset = offset;
	}

	public void setFileId(String fileId)
	{
		mFileId = fileId;
	}

	public String getFileId()
	{
		return mFileId;
	}

	public void setChunkBytes(byte[] chunkBytes)
	{
		mChunkBytes = chunkBytes;
	}

	public int getChunkBytesLength()
	{
		// Returns 0 when no chunk is set, so callers can read a length without a null check.
		if (mChunkBytes != null)
			return mChunkBytes.length;
		else
			return 0;
	}

	public void setWebService(WebService webService)
	{
		mWebService = webService;
	}

	public String getDocumentName()
	{
		return mDocumentName;
	}

	public void setDocumentName(String documentName)
	{
		mDocumentName = documentName;
	}

	public int getDocumentByteSize()
	{
		return mDocumentByteSize;
	}

	public void setDocumentByteSize(int documentByteSize)
	{
		mDocumentByteSize = documentByteSize;
	}

	public String getTransactionInformationXMLString()
	{
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		mTransactionInformationXMLString = transactionInformationXMLString;
	}

	public int getTimetolive()
	{
		return mTimetolive;
	}

	public void setTimetolive(int timetolive)
	{
		mTimetolive = timetolive;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	@Override
	public void start(Executor executor)
	{
		this.executeOnExecutor(executor);
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)
	{
		// Without a listener, no server call is made and the result is WebService_Unknown_Error.
		if (mListener != null)
		{
			// if offset == 0 -> start transfer, else -> transfer additional data
			if (mOffset == 0)
			{
				WebServiceResult error = null;
				Exception ex = null;
				try
				{
					// Opens the upload. The reply carries either ok info holding the document ID
					// or error info.
					WorkstepControllerResult startUpload = WorkstepControllerResult.FromXmlString(mWebService.StartDocumentUpload_v2(mDocumentName,
							String.valueOf(mDocumentByteSize), mTimetolive, mTransactionInformationXMLString));

					Element startUploadOkInfo = startUpload.mOkInfo;
					ErrorInfo startUploadErrorInfo = startUpload.mErrorInfo;
					if (startUploadOkInfo != null)
					{
						mFileId = DocumentId.FromXmlElement(startUploadOkInfo);
					}
					else if (startUploadErrorInfo != null)
					{
						SIGNificantLog.d("ConfigChangeAwareDocumentUploadAsyncTask, doInBackground, error-info von StartDocumentUpload_v1: "
								+ startUploadErrorInfo.mErrorID + ", " + startUploadErrorInfo.mErrorMessage);
						// An error reply is logged with its ID and message and reported as a
						// wrong-result error with no exception attached.
						error = WebServiceResult.WebService_Wrong_Result_Error;
					}
					else
					{
						// A reply with neither ok nor error info counts as a generic error.
						error = WebServiceResult.WebService_Generic_Error;
					}
				}
				catch (OutOfMemoryException e)
				{
					error = WebServiceResult.OutOfMemoryError;
					ex = e;
				}
				catch (IOException e)
				{
					// to handle internet connection error
					ex = e;
					e.printStackTrace();

					// An IOException whose message check4AuthError recognises becomes an
					// authentication error; any other I/O failure becomes a network error.
					if (WebService.check4AuthError(e.getMessage()))
					{
						error = WebServiceResult.ServerAuthentication_Error;
					}
					else
					{
						error = WebServiceResult.Network_Generic_Error;
					}
				}
				catch (WebServiceSoapFaultException e)
				{
					error = WebServiceResult.WebService_Generic_Error;
					ex = e;
				}
				catch (WebServiceWrongResultException e)
				{
					error = WebServiceResult.WebService_Wrong_Result_Error;
					ex = e;
				}
				catch (NtlmAuthenticationException e)
				{
					error = WebServiceResult.ServerAuthentication_Error;
					ex = e;
					e.printStackTrace();
				}
				catch (XmlPullParserException e)
				{
					error = WebServiceResult.WebService_Generic_Error;
					ex = e;
				}
				catch (NoInternetException e)
				{
					error = WebServiceResult.NoInternetConnection;
					ex = e;
					e.printStackTrace();
				}

				// Any recorded error stops the run here, so no chunk is sent without a file ID.
				if (error != null)
				{
					// there was an error... so set it and return it
					mResult = new GenericWebServiceAsyncTaskReturnType(error);
					mResult.setException(ex);
				}
				else
				{
					// proceding with the upload -- no error
					GenericWebServiceAsyncTaskReturnType result = AsyncMethods.uploadDocumentChunkForAdhocWorkstepCreation(mWebService, mFileId, mOffset, mChunkBytes,
							mTransactionInformationXMLString);
					// Only the result code and the exception of the upload outcome are copied into
					// a fresh object.
					mResult = new GenericWebServiceAsyncTaskReturnType(result.getResult());
					mResult.setException(result.getException());
				}
			}
			else
			{
				// proceding with the upload -- no error
				GenericWebServiceAsyncTaskReturnType result = AsyncMethods.uploadDocumentChunkForAdhocWorkstepCreation(mWebService, mFileId, mOffset, mChunkBytes,
						mTransactionInformationXMLString);
				mResult = new GenericWebServiceAsyncTaskReturnType(result.getResult());
				mResult.setException(result.getException());
			}
		}
		else
		{
			// no listener to report to
			mResult = new GenericWebServiceAsyncTaskReturnType(WebServiceResult.WebService_Unknown_Error);
		}

		// The ID is stamped here in the background, so onPostExecute passes the result on as it
		// is.
		mResult.setTaskID(mTaskID);
		return mResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareDocumentUploadAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			mListener.handleDocumentUploadAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareDocumentUploadAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			// Reports the stored mResult rather than a callback argument; this is null if
			// doInBackground never ran and no clone copied a result.
			mListener.handleDocumentUploadAsyncTaskResult(mResult);
		}
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	public boolean showErrorDialogInCaseOfError()
	{
		return mShowErrorDialogInCaseOfError;
	}

	public void setShowErrorDialogInCaseOfError(boolean showErrorDialogInCaseOfError)
	{
		this.mShowErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
	}

	public boolean showWorkstepAfterCreation()
	{
		return mShowWorkstepAfterCreation;
	}

	public void setShowWorkstepAfterCreation(boolean showWorkstepAfterCreation)
	{
		this.mShowWorkstepAfterCreation = showWorkstepAfterCreation;
	}
}
