/*
 * Runs one of four workstep steps on a background executor, chosen by mWebServiceToCall: asking
 * whether a document needs a password, sending a document password, or creating a single-document
 * or envelope workstep from uploaded documents. The caller fills the public fields and then calls
 * start. doInBackground writes the outcome into mResult, mWorkstepControllerResult and
 * mWorkstepDocument. The onPostExecute, onCancelled or onPostFinished callback then hands mResult,
 * stamped with mTaskID, to the listener's handleCreateWorkstepAsyncTaskResult. clone and cloneInto
 * copy this state into a fresh task bound to the same listener.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.jdom2.Element;

/**
 * Takes no execute parameters; every input comes from the fields, which must be set before start.
 */
public class ConfigChangeAwareCreateWorkstepAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
	public PDFDocument mPDFDocument = null;			// the document with all the data
	/**
	 * Starts empty from the constructor and is read only by the envelope case, where its first
	 * entry becomes the PDF of a newly created workstep document.
	 */
	public ArrayList<PDFDocument> mPDFDocuments = null;		// the documents with all the data
	public Element mWorkstepConfig;							// the xml for the workstep-config
	public boolean mDisplayWorkstep = true;					// whether or not (true/false) to display the workstep after creation
	/**
	 * Passed unchanged to every web service call made in doInBackground.
	 */
	private String mTransactionInformationXMLString = null;
	public WebService mWebService;
	/**
	 * Selects the branch in doInBackground; values with no case there leave mResult as it was.
	 */
	public WebServiceCall mWebServiceToCall;
	/**
	 * Created once in the constructor and shared by reference with clones, so a clone's run writes
	 * into the same object.
	 */
	public GenericWebServiceAsyncTaskReturnType mResult;			// the result handed to the listener

	/**
	 * Parsed server reply of the last step; it is reset to null at the start of each case. The
	 * password-setting case keeps its reply in a local variable, so it leaves this null.
	 */
	public WorkstepControllerResult mWorkstepControllerResult;

	public ConfigChangeAwareCreateWorkstepAsyncTask(ConfigChangeAwareAsyncTaskListener activity)
	{
		super(activity);  
		// Each task built through this constructor gets a fresh random ID here; the callbacks
		// stamp it on the result so the listener can match a result to its task.
		mTaskID = GeneralUtils.generateRandomUUIDString();
		mResult = new GenericWebServiceAsyncTaskReturnType();

		mPDFDocuments = new ArrayList<PDFDocument>();
	}

	@Override
	public ConfigChangeAwareCreateWorkstepAsyncTask clone()
	{
		// Built with the same listener; base-class members are copied first, then this class's
		// fields.
		ConfigChangeAwareCreateWorkstepAsyncTask newClone = new ConfigChangeAwareCreateWorkstepAsyncTask(mListener);
		this.cloneBaseMembers(newClone);

		this.cloneInto(newClone);

		return newClone;
	}

	/**
	 * Copies this task's fields into newClone and returns it. mResult, mWebService, mPDFDocument,
	 * mWorkstepConfig and the controller result are the same objects in both tasks. Only the
	 * document list is a new ArrayList, and it still holds the same PDFDocument instances.
	 */
	public ConfigChangeAwareCreateWorkstepAsyncTask cloneInto(ConfigChangeAwareCreateWorkstepAsyncTask newClone)
	{
		newClone.setTransactionInformationXMLString( this.getTransactionInformationXMLString() );

		newClone.mWebService = this.mWebService;

		newClone.mResult = this.mResult;

		newClone.mTransactionInformationXMLString = this.mTransactionInformationXMLString;
		newClone.mWorkstepId = this.mWorkstepId;
		newClone.mDisplayWorkstep = this.mDisplayWorkstep;

		newClone.mWorkstepControllerResult = this.mWorkstepControllerResult;

		newClone.mPDFDocument = this.mPDFDocument;
		newClone.mPDFDocuments = new ArrayList<PDFDocument>(this.mPDFDocuments);
		newClone.mWorkstepConfig = this.mWorkstepConfig;
		newClone.mSyncStateId = this.mSyncStateId;
		newClone.mWebServiceToCall = this.mWebServiceToCall;

		return newClone;
	}

	public String getTransactionInformationXMLString()
	{
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		mTransactionInformationXMLString = transactionInformationXMLString;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	@Override
	public void start(Executor executor)
	{
		// Runs doInBackground on the given executor with no parameters; the outcome returns
		// through onPostExecute or onCancelled.
		this.executeOnExecutor(executor);
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)
	{
		SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, doInBackground");

		switch (mWebServiceToCall)
		{
		case IsPasswordRequired_v2:
		{
			mWorkstepControllerResult = null;

			try
			{
				// The server is asked at most once per document. Once a password set succeeds, the
				// flag is true and this query is skipped, but the result is still
				// IsPasswordRequired_v2_Result. The same happens with no document. So this result
				// code with a null controller result means no query was made.
				if(mPDFDocument != null && !mPDFDocument.mAlreadyAskedForPasswordRequired)
				{
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(mWebService.IsPasswordRequired_v2(mPDFDocument.getDocId(),mTransactionInformationXMLString));
				}
				mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Result);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// Any exception is reported as IsPasswordRequired_v2_Error with the exception
				// attached.
				mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Error);
				mResult.setException(ex);
			}

			break;
		}
		case CreateAdhocWorkstepAfterUploadWithPassword:
		{
			mWorkstepControllerResult = null;

			try
			{
				// Sends the password stored on the document together with its document ID.
				WorkstepControllerResult workstepControllerResult = WorkstepControllerResult.FromXmlString(
						mWebService.SetPassword_v2(mPDFDocument.getDocId(),
								mPDFDocument.mDocumentPassword, mTransactionInformationXMLString));				
				// A failed base result is reported as ReadPasswordRequiredError. Any other reply
				// counts as success.
				if(workstepControllerResult.mBaseResult == BaseResult.failed)
				{
					mResult.setResult(WebServiceResult.ReadPasswordRequiredError);

				}
				else
				{
					mResult.setResult(WebServiceResult.IsPasswordRequired_v2_Result);
					// Marks the document so a later IsPasswordRequired_v2 run does not query the
					// server again.
					mPDFDocument.mAlreadyAskedForPasswordRequired = true;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// Any exception thrown while sending or parsing ends as a generic web service
				// error with the exception attached.
				mResult.setResult(WebServiceResult.WebService_Generic_Error);
				mResult.setException(ex);
			}

			break;
		}
		case CreateAdhocWorkstepAfterUpload:
		{
			mWorkstepControllerResult = null;
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, CreateAdhocWorkstepAfterUpload");

			if(mPDFDocument != null)
			{
				// Clears the byte content held by the document before the create call.
				mPDFDocument.setBytes(null);
			}

			// An existing workstep document whose ID starts with template_ takes the
			// createWorkstepAdobe route and keeps its identity. Otherwise a new ad hoc workstep is
			// created, and a new WorkstepDocument replaces mWorkstepDocument on success.
			if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId().startsWith("template_"))
			{
				CreateWorkstepResult createWorkstepResult = AsyncMethods.createWorkstepAdobe(mWebService, mPDFDocument, mWorkstepConfig, mTransactionInformationXMLString);

				mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();

				mResult.setResult(createWorkstepResult.getWebServiceResult());
				mResult.setException(createWorkstepResult.getException());

				// Success needs both the matching result code and a non-null controller result
				// whose base result is ok; only then is the server-side ID recorded on the
				// existing document.
				if (mResult.getResult() == WebServiceResult.WorkstepAdobeCreated && createWorkstepResult.getWorkstepControllerResult() != null
						&& createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
				{
					mWorkstepDocument.setWorkstepIdOnServer(createWorkstepResult.getWorkstepId());
				}
				else
				{
					// On failure mResult keeps the result code and exception returned by the
					// create call; this branch only logs.
					SIGNificantLog.w("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe.");

					if (mWorkstepControllerResult != null)
					{
						if (mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.w("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe: "
									+ mWorkstepControllerResult.mErrorInfo.mErrorMessage);
						}
					}
				}
			}
			else
			{
				CreateWorkstepResult createWorkstepResult = AsyncMethods.createAdhocWorkstep(mWebService, mPDFDocument, mWorkstepConfig, mTransactionInformationXMLString);

				mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();

				mResult.setResult(createWorkstepResult.getWebServiceResult());
				mResult.setException(createWorkstepResult.getException());

				if (mResult.getResult() == WebServiceResult.AdhocWorkstepCreated && createWorkstepResult.getWorkstepControllerResult() != null
						&& createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
				{
					// The new workstep document starts at page index 0 with reference number 1,
					// takes its URL prefix from the web service and points at the uploaded PDF.
					mWorkstepDocument = new WorkstepDocument(createWorkstepResult.getWorkstepId());

					mWorkstepDocument.mPageIndex= 0;
					mWorkstepDocument.mDocRefNumber = 1;
					mWorkstepDocument.mURLpre = mWebService.getURLpre();
					mWorkstepDocument.mPDFDocument = mPDFDocument;
				}
				else
				{
					SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep.", null);

					if (mWorkstepControllerResult != null)
					{
						if (mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep: "
									+ mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
						}
					}
				}
			}

			break;
		}
		case CreateAdhocEnvelopeWorkstepAfterUpload:
		{
			mWorkstepControllerResult = null;
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, CreateAdhocEnvelopeWorkstepAfterUpload");

			// Each document in the envelope has its bytes cleared, as in the single-document case.
			if(mPDFDocuments != null)
			{
				for (PDFDocument pdfDocument : mPDFDocuments)
				{
					pdfDocument.setBytes(null);
				}
			}

			// Same split as the single-document case, except that the whole document list is sent.
			if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId().startsWith("template_"))
			{
				CreateWorkstepResult createWorkstepResult = AsyncMethods.createEnvelopeWorkstepAdobe(mWebService, mPDFDocuments, mWorkstepConfig, mTransactionInformationXMLString);

				mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();

				mResult.setResult(createWorkstepResult.getWebServiceResult());
				mResult.setException(createWorkstepResult.getException());

				if (mResult.getResult() == WebServiceResult.WorkstepAdobeCreated && createWorkstepResult.getWorkstepControllerResult() != null
						&& createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
				{
					mWorkstepDocument.setWorkstepIdOnServer(createWorkstepResult.getWorkstepId());
				}
				else
				{
					SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeWorkstepAdobe.", null);

					if (mWorkstepControllerResult != null)
					{
						if (mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeWorkstepAdobe: "
									+ mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
						}
					}
				}
			}
			else
			{
				CreateWorkstepResult createWorkstepResult = AsyncMethods.createEnvelopeAdhocWorkstep(mWebService, mPDFDocuments, mWorkstepConfig, mTransactionInformationXMLString);

				mWorkstepControllerResult = createWorkstepResult.getWorkstepControllerResult();

				mResult.setResult(createWorkstepResult.getWebServiceResult());
				mResult.setException(createWorkstepResult.getException());

				if (mResult.getResult() == WebServiceResult.AdhocWorkstepCreated && createWorkstepResult.getWorkstepControllerResult() != null
						&& createWorkstepResult.getWorkstepControllerResult().mBaseResult == BaseResult.ok)
				{
					mWorkstepDocument = new WorkstepDocument(createWorkstepResult.getWorkstepId());

					mWorkstepDocument.mPageIndex= 0;
					mWorkstepDocument.mDocRefNumber = 1;
					mWorkstepDocument.mURLpre = mWebService.getURLpre();
					// The new workstep document points at the first PDF of the envelope.
					mWorkstepDocument.mPDFDocument = mPDFDocuments.get(0);
				}
				else
				{
					SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeAdhocWorkstep.", null);

					if (mWorkstepControllerResult != null)
					{
						if (mWorkstepControllerResult.mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createEnvelopeAdhocWorkstep: "
									+ mWorkstepControllerResult.mErrorInfo.mErrorMessage, null);
						}
					}
				}
			}

			break;
		}

		}

		// For an mWebServiceToCall value with no case, this is the object unchanged from before
		// the run.
		return mResult;
	}	

	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result)
	{
		if(mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, onCancelled() skipped -- no mListener");
		}
		else
		{
			// result can be null on cancellation, so the ID is stamped only when it is present.
			// The listener is called either way and may receive null.
			if(result != null)
				result.setTaskID(mTaskID);
			mListener.handleCreateWorkstepAsyncTaskResult(result);
		}
	}  

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		if(mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, onPostExecute() skipped -- no mListener");
		}
		else
		{
			// The task ID is stamped just before delivery; with no listener, nothing is delivered.
			result.setTaskID(mTaskID);

			mListener.handleCreateWorkstepAsyncTaskResult(result);
		}
	}     

	@Override
	public void onPostFinished()
	{
		if(mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareCreateWorkstepAsyncTask, onPostFinished() -- no mActivity");
		}
		else
		{
			// Delivers the stored mResult rather than a callback argument, so the outcome can be
			// reported again without the value onPostExecute received.
			mResult.setTaskID(mTaskID);
			mListener.handleCreateWorkstepAsyncTaskResult(mResult);
		}
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}
}
