package com.evberel.handler;
import android.text.TextUtils;
import android.widget.Toast;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.ApplicationEventListener.SDKError;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

/**
 * Receives the results of every step of a template download and either enqueues the next step or
 * ends the download. Each step's task is taken out of ThreadPool and GeneralUtils before its
 * follow-up is enqueued, so only one step per template is tracked at a time.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
	/**
	 * Runs once per finished task. Every failure path calls
	 * DocumentImage.finishAfterIntentProcessed(false), so a caller waiting on the intent is always
	 * released, even when the download stops early.
	 */
	@Override
	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType wscr)
	{
		try
		{
			// With no result there is no task ID, so nothing can be removed from the pool and no
			// template name is known. Only the integrating app and the user are told.
			if (wscr == null)
			{
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, result war null!");
				// inform integrating app about error, in case of no inheritance, show error dialog
				if(!SdkManager.sharedInstance().onWebServiceResultError(
					   null, WebServiceCall.GetTemplate, null, null))
				{
				   DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
				}
				DocumentImage.finishAfterIntentProcessed(false);
				return;
			}

			// Locks on the result object so two deliveries of the same result cannot interleave
			// their pool removals and template updates.
			synchronized (wscr)
			{
				WebServiceResult errcode = wscr.getResult();
				ConfigChangeAwareAsyncTask task = 
					ThreadPool.sharedInstance().get(wscr.getTaskID());
				
				String workstepId = null;
				if(task.mWorkstepDocument != null)
				{
					workstepId = task.mWorkstepDocument.getWorkstepId();
				}
				// Only the template download task carries mTemplateDownloadParameters, which is
				// needed below. An exact class match is required, so subclasses are also rejected.
				if (task.getClass() != ConfigChangeAwareTemplateDownloadAsyncTask.class)
				{
					SIGNificantLog
						  .e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult: error - task not of type ConfigChangeAwareTemplateDownloadAsyncTask!",
								null);
					// inform integrating app about error, in case of no inheritance, show 
					// error dialog
					if(!SdkManager.sharedInstance().onWebServiceResultError(
						  WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, 
						  null, workstepId))
					{
					   DialogHandler.getInstance().showGenericDialog(
							 DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
					}
					DocumentImage.finishAfterIntentProcessed(false);
					return;
				}
				ConfigChangeAwareTemplateDownloadAsyncTask tSpecificTask = 
					(ConfigChangeAwareTemplateDownloadAsyncTask) task;
				Template template = tSpecificTask.mTemplateDownloadParameters.getTemplate();
				WebService webService = 
						tSpecificTask.mTemplateDownloadParameters.getWebService();
				
				ArrayList<Element> usafs = tSpecificTask.mTemplateDownloadParameters.getUnsignedAdhocSignFields();
				
				ArrayList<Element> auifs = tSpecificTask.mTemplateDownloadParameters.getUncompletedAdhocPictureFields();

				// A result without a code cannot be routed to any step. The half-built template is
				// dropped entirely rather than left in a partial state.
				if (errcode == null)
				{
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					TemplateHandler.removeTemplate(template.getName());
					
					SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, webserviceresult war null!");
					// inform integrating app about error, in case of no inheritance, show error dialog
					if(!SdkManager.sharedInstance().onWebServiceResultError(
						  WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, 
						  wscr.getException(), workstepId))
					{
					   DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
					}
					DocumentImage.finishAfterIntentProcessed(false);
					return;
				}
				
				switch (errcode.ordinal())
				{
				case 61:
				{
					// retry: re-enqueue a clone of the task and replace the progress dialog
					DocumentImage.sCurAsyncTask = task.clone();
					// inform integrating app about the error
					SdkManager.sharedInstance().onWebServiceResultError(errcode, WebServiceCall.GetTemplate,
						  wscr.getException(), workstepId);
					
					// The old task is removed by its own ID before the clone is enqueued, so the
					// pool never holds the failed task and its replacement at the same time.
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
					
					// Swaps the progress dialog for the retry dialog. The cleared field keeps
					// later steps from touching the dismissed dialog.
					AppContext.mCurrentActivity.showDialog(69);
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					break;
				}
				case 72:
				case 48:
				case 47:
				case 49:
				case 59:
				case 54:
				case 57:
				case 58:
				{
					// generic errors
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, irgend ein generic error!",
					   null);
					TemplateHandler.onTemplateDownloadError(template, errcode);
					DocumentImage.finishAfterIntentProcessed(false);
					break;
				}
				case 1:
				{
					// workstepinformation_v1
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					// A failed step stops the chain here, so none of the follow-up requests below
					// are sent.
					if (wscr.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
					{
						if(wscr.getWorkstepControllerResult().mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepInformation_v1: " + wscr.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(template, WebServiceResult.WorkstepInformation_v1_Error);
						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					WorkStepInformation workstepInfo;
					
					ClientLicenseInformation lInfo;
					
					try 
					{
						workstepInfo = WorkStepInformation.FromXmlElement(
								wscr.getWorkstepControllerResult().mOkInfo
										.getChild("WorkStepInformation"));
						
						WorkstepControllerResult licWscr = wscr.getClientLicenseInformation_v1WorkstepControllerResult();
						// Default when the license result is missing, not ok or unparsable:
						// licensed and not a demo. Parse errors are only logged, so this default
						// survives them.
						lInfo = new ClientLicenseInformation();
						lInfo.setDemoLicense(false);
						lInfo.setLicensed(true);
						
						try
						{
							if (licWscr != null && licWscr.mBaseResult != null && licWscr.mBaseResult == BaseResult.ok)
							{
								lInfo = ClientLicenseInformation.FromXmlElement(licWscr.mOkInfo.getChild("LicenseInformation"));	
							}
						}
						catch (Exception e)
						{
							SIGNificantLog.d("handleTemplateDownloadAsyncTaskResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + e.getLocalizedMessage());
						}

						// A license that is already set on the template is kept. It is not
						// overwritten by a later download.
						if (template.getClientLicenseInformation() == null)
						{
							template.setClientLicenseInformation(lInfo);
						}
						
						// TextUtils.isEmpty covers both null and "". In either case the document
						// name is used as the workstep name.
						if(TextUtils.isEmpty(workstepInfo.mWorkstepLabel))
						{
							template.setOriginalWorkstepName(workstepInfo.mDocumentName);
						}
						else
						{
							template.setOriginalWorkstepName(workstepInfo.mWorkstepLabel);
						}
						
						Vector<BitmapReference> bitmapReferences = 
								template.getBitmapRefVector();
						ArrayList<SIGNificantDataPair> pageNumbers = 
								template.getPageNumbers();
						// The template may have been loaded before. Clearing both lists stops
						// stale pages from mixing with the ones added below.
						bitmapReferences.clear();
						pageNumbers.clear();
						
						// Falls back to the resolution preference only when no positive DPI is
						// set. A non-numeric preference makes Float.valueOf throw, which is caught
						// by the outer handler.
						if(template.getDPI() <= 0)
						{
							final String sDPIpref = AppContext.mPreferences.getString(
									AppContext.mResources.getString(R.string.pref_key_gfx_resolution), 
									AppContext.mResources.getString(R.string.pref_default_gfx_resolution));
							template.setDPI(Float.valueOf(sDPIpref));
						}
						
						// determine max possible dpi
						for (int i = 0; i < workstepInfo.mNumberOfPages; i++)
						{
							// mPageSizes is keyed from 1, so page index 0 looks up key 1. Pages
							// without a size get no BitmapReference, so the vector can be shorter
							// than mNumberOfPages.
							final DimensionF ds = 
									workstepInfo.mPageSizes.get(i+1);

							if (ds == null)
							{
								continue;
							}
							final float maxpossibledpi = 
									Calculate.getMaxPossibleDPI(
									ds.getWidth(), ds.getHeight(), 
									842, 
									1191, 
									template.getDPI());
							
							bitmapReferences.add(new BitmapReference(Integer.toString(i), maxpossibledpi));

						}

						// do the EnvelopeInformation thing
						List<EnvelopeDocumentInformation> envelopeInformationlist =
								workstepInfo.mEnvelopeInformation;
						
						ArrayList<String> envelopeNames = new ArrayList<String>();
						if (envelopeInformationlist != null)
						{
							// Envelope numbers start at 1 and page numbers at 0. Two documents
							// with 3 and 2 pages give (1,0),(1,1),(1,2),(2,0),(2,1).
							int envelopenumber = 1;
							for (EnvelopeDocumentInformation edi : envelopeInformationlist)
							{
								// add envelopefilename
								envelopeNames.add(edi.getDocumentName());    
								// add pagenumbers
								
								for (int pagenr = 0; pagenr < edi.getNumberOfPages(); pagenr++)
								{
									SIGNificantDataPair dp = new SIGNificantDataPair(
											envelopenumber, pagenr);
									pageNumbers.add(dp);
								}
								
								envelopenumber++;
							}
						}
						else
						{
							// Without envelope data the whole workstep counts as document 1. Its
							// single name is the workstep name chosen above.
							envelopeNames.add(template.getOriginalWorkstepName());
							// no envelope, but one document 
							for (int i = 0; i < workstepInfo.mNumberOfPages; i++)
							{
								// 1 == document order number
								final SIGNificantDataPair dp = 
										new SIGNificantDataPair(1, i);
								pageNumbers.add(dp);
							}
						}
						
						template.setEnvelopeNames(envelopeNames);
					}
					catch (UnsupportedWorkstepinformationException e)
					{
						e.printStackTrace();

						TemplateHandler.onTemplateDownloadError(
								template, WebServiceResult.UnsupportedWorkstepInformation_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}
					catch (InvalidWorkstepinformationException e)
					{
						e.printStackTrace();
					
						TemplateHandler.onTemplateDownloadError(
								template, WebServiceResult.InvalidWorkstepInformation_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					ConfigChangeAwareTemplateDownloadAsyncTask tempTask = 
					  new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					// The task ID is built from the template name, e.g.
					// "T1_GetOriginalWorkstepConfiguration_v1".
					tempTask.mTaskID = template.getName() 
						+ "_GetOriginalWorkstepConfiguration_v1";
					TransactionInformation ti = new TransactionInformation(template);
					tempTask.mTransactionInformationXMLString = ti.toXMLString();
					TemplateDownloadParameters tdp = new TemplateDownloadParameters();
					tdp.setTemplate(template);
					tdp.setWebService(webService);
					tdp.setUnsignedAdhocSignFields(usafs);
					tdp.setUncompletedAdhocPictureFields(auifs);
					
					tempTask.mTemplateDownloadParameters = tdp;
					
					// set the authentication to the ConfigChange aware task as well
					WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), 
						  template.getServerUsername(), template.getServerPassword(), null, false);
					
					tdp.setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);
							
					// Credentials are set statically before this enqueue, so the pool thread sends
					// the request with this template's server credentials.
					ThreadPool.sharedInstance().enqueue(tempTask);

					break;
				}
				case 2:
				{
					// originalworkstepconfiguration
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);


					if (wscr.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
					{
						if(wscr.getWorkstepControllerResult().mErrorInfo != null)
						{
						   SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, OriginalWorkstepConfiguration_v1: " + wscr.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(template, 
								WebServiceResult.OriginalWorkstepConfiguration_v1_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					// get (envelope) documents from ORIGINAL document configuration
					GetPDFFileWithIdChunk_v3_Parameters gfpic = 
							new GetPDFFileWithIdChunk_v3_Parameters();
					// Fetches the original documents from the original workstep rather than from
					// the current workstep.
					gfpic.setWorkstepId(template.getOriginalWorkstepId());
					gfpic.setWebService(webService);
					gfpic.setNeedDocumentContentInformation(true);
					gfpic.setSendOrExportFileMode(SendOrExportFileMode.original);

					ConfigChangeAwareTemplateDownloadAsyncTask ctdat = 
							new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					
					TransactionInformation ti = new TransactionInformation(template);
					ctdat.mTransactionInformationXMLString = ti.toXMLString();
					
					TemplateDownloadParameters tdp = new TemplateDownloadParameters();
					tdp.setTemplate(template);
					tdp.setWebService(webService);
					tdp.setGetFileWithIdChunkParameters(gfpic);
					ctdat.mTemplateDownloadParameters = tdp;
					
					// set the authentication to the ConfigChange aware task as well
					WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), 
						  template.getServerUsername(), template.getServerPassword(), null, false);
					
					// Envelope templates fetch all documents in one call, which is handled by the
					// DocumentContent_v3 branch. Single documents are fetched in chunks, handled
					// by the FileWithIdChunk_v3 branch.
					if(template.isEnvelopeTemplate())
					{
						ctdat.mTaskID = template.getName() 
								+ "_GetFilesWithId_v3";
						tdp.setWebServiceToCall(WebServiceCall.GetDocumentContent_v3);
					}
					else
					{
						ctdat.mTaskID = template.getName() 
								+ "_GetFileWithIdChunk_v2";
						tdp.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
					}

					ThreadPool.sharedInstance().enqueue(ctdat);
					
					break;
				}
				case 5:
				{
					// FileWithIdChunk_v3
					final GetPDFFileWithIdChunk_v3_Parameters frictempmemory = 
							tSpecificTask.mTemplateDownloadParameters.getGetFileWithIdChunkParameters();
					
					final GetFileWithIdChunk_v3_ReturnType gfpicrt = 
							wscr.getGetFileWithIdChunkResult();
					
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					
					if (wscr.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
					{
						if(wscr.getWorkstepControllerResult().mErrorInfo != null)
						{
						   SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1: " + wscr.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(template, 
								WebServiceResult.FileWithIdChunk_v3_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					if (gfpicrt.getDocumentId() != null)
					{
						// A negative size marks a follow-up chunk. A size of zero or more marks
						// the first response, which carries the total size and allocates the
						// buffer.
						final int size = (int) gfpicrt.getFileSize();
						
						if (size < 0)
						{
							if (gfpicrt.getSourceFileContent() != null)
							{
								// The chunk is copied only if it fits in the buffer. For a buffer
								// of 1000 bytes, a chunk at offset 900 with length 100 fits, since
								// 1000 >= 900 + 100.
								if (template.getPDFDocument().getBytes().length 
										>= (int) gfpicrt.getChunkStartIndex() 
										+ gfpicrt.getChunkLength())
								{
									System.arraycopy(
											gfpicrt.getSourceFileContent(), 
											0, 
											template.getPDFDocument().getBytes(), 
											(int) gfpicrt.getChunkStartIndex(), 
											gfpicrt.getChunkLength());
									
									template.getPDFDocument().setBytesProcessed(
											template.getPDFDocument().getBytesProcessed() 
											+ gfpicrt.getChunkLength());
								}
								else
								{
									TemplateHandler.onTemplateDownloadError(template, 
										  WebServiceResult.FileWithIdChunk_v3_Error);
									
									DocumentImage.finishAfterIntentProcessed(false);
								}
							}
							
							SIGNificantLog.d("Documentimage, handleTemplateDownloadAsyncTaskResult, gerade empfangen: " 
									+ gfpicrt.getChunkLength() + ", progress/processed: " 
									+ template.getPDFDocument().getBytesProcessed() 
									+ ", von insgesamt: " 
									+ template.getPDFDocument().getBytes().length);
						

							// Further chunks are requested until the bytes processed reach the
							// buffer length. Then the buffer is written out in one go.
							if (template.getPDFDocument().getBytesProcessed() 
									< template.getPDFDocument().getBytes().length)
							{
								// start new getpdffilechunckasynctask
								WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template, 
										frictempmemory.getSendOrSave(), 
										frictempmemory.getSendOrExportFileMode(), 
										frictempmemory.getSave4Mode());
							}
							
							else
							{
								final String templatePDFFileName = 
										template.getPDFDocument().getFileNameOnly();
								
								// create file from bytearray
								File f = new File(template.getTemplateDirectory(), 
										templatePDFFileName);
								
								FileOutputStream fileOutputStream = null;
								try
								{
									SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file: " + f.getAbsolutePath());
									// Rejects a server-supplied file name that would resolve
									// outside the template directory. The IOException it throws
									// takes the write-error path below.
									checkInsideDirectory(new File(template.getTemplateDirectory(), "."), f);
									fileOutputStream = 
											new FileOutputStream(f);

									fileOutputStream.write(
											template.getPDFDocument().getBytes());
								}
								catch (IOException e)
								{
									e.printStackTrace();
									SdkManager.sharedInstance().onSDKError(
										  SDKError.FileWriteError, e, workstepId);
									SIGNificantLog.e("Significant", 
											"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
									TemplateHandler.onTemplateDownloadError(template, null);
									DocumentImage.finishAfterIntentProcessed(false);
									break;
								}
								catch (NullPointerException e)
								{
									e.printStackTrace();
									SdkManager.sharedInstance().onSDKError(SDKError.FileWriteError, e, workstepId);
									SIGNificantLog.e(
											"Significant", 
											"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
									TemplateHandler.onTemplateDownloadError(template, null);
									
									DocumentImage.finishAfterIntentProcessed(false);
									break;
								}
								finally
								{
									GeneralUtils.closeQuietly(fileOutputStream);
								}
								// Releases the whole-file buffer once it is on disk. Page images
								// are requested only after that.
								template.getPDFDocument().setBytes(null);

								WorkstepDocumentHandler.
										getWorkstepDocumentImages_v1(template);

							}
						}
						else
						{
							byte[] bytearray = null;
							
							try
							{
								// The size comes from the server. An allocation that fails removes
								// the template and shows the out-of-memory dialog instead of
								// crashing.
								bytearray = new byte[size];
							}
							catch (OutOfMemoryError e)
							{
								e.printStackTrace();
								SdkManager.sharedInstance().onSDKError(SDKError.OutOfMemoryError, null, workstepId);
								SIGNificantLog.e("Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!", null);
								
								DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MAINMEMORY);
								
								TemplateHandler.removeTemplate(template.getName());
								
								DocumentImage.finishAfterIntentProcessed(false);
								return;
							}
							// A template downloaded for the first time has no PDFDocument yet.
							if (template.getPDFDocument() == null)
							{
								template.setPDFDocument(new PDFDocument(
										FileHandler.sPublicsigdatapath));
							}
							
							template.getPDFDocument().setFileNameOnly(
									gfpicrt.getSourceFileName());
							template.getPDFDocument().
									setDefaultFilename(gfpicrt.getSourceFileName());
							template.getPDFDocument().setFilePathOnly(
									template.getTemplateDirectory());
							template.getPDFDocument().setBytes(bytearray);
							// Position and progress start at 0, so the chunk loop above fills the
							// buffer from the beginning.
							template.getPDFDocument().setBytePosition(0);
							template.getPDFDocument().setBytesProcessed(0);
							template.getPDFDocument().setDocId(gfpicrt.getDocumentId());
							
							// get next chunks and so on and so on
							WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template, 
									frictempmemory.getSendOrSave(), 
									frictempmemory.getSendOrExportFileMode(), 
									frictempmemory.getSave4Mode());
						}
					}
					else
					{
						TemplateHandler.onTemplateDownloadError(template, 
								WebServiceResult.FileWithIdChunk_v3_Error);

						DocumentImage.finishAfterIntentProcessed(false);
					}

					break;
				}
				case 18:
				{
					// DocumentContent_v3
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					ArrayList<PDFDocument> pdfdocs = new ArrayList<PDFDocument>();

					// Index i addresses both the result list and template.getEnvelopeNames(), so
					// both must hold the documents in the same order.
					for (int i = 0; i < tSpecificTask.mWorkstepControllerResultList.size(); i++)
					{
						final WorkstepControllerResult wsr = 
								tSpecificTask.mWorkstepControllerResultList.get(i);
						
						// A missing or non-ok result for any single document stops the whole
						// envelope download.
						if (wsr != null 
								&& wsr.mBaseResult == BaseResult.ok)
						{
							FileOutputStream fileOutputStream = null;

							try
							{
								final FileContainer filecontainer = FileContainer.FromXmlElement(wsr.mOkInfo
										.getChild("FileContainer"));
								
								// file name: document order number + "_" + envelope name
								final String templatePDFFileName = 
										(i + 1) + "_" + (String) template.getEnvelopeNames().get(i);
								
								// create file from bytearray
								File f = new File(template.getTemplateDirectory(), 
										templatePDFFileName);
								SIGNificantLog.d("DocumentImage, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file: " 
										+ template.getTemplateDirectory() + File.separator 
										+ templatePDFFileName);

								checkInsideDirectory(new File(template.getTemplateDirectory(), "."), f);
								fileOutputStream = new FileOutputStream(f);
								fileOutputStream.write(filecontainer.getSourceFileContent());
								
								PDFDocument pdfdoc = new PDFDocument(template.getTemplateDirectory(), templatePDFFileName);
								pdfdoc.setFileNameOnly(templatePDFFileName);
								pdfdoc.setFilePathOnly(template.getTemplateDirectory());
								
								pdfdocs.add(pdfdoc);
								
							}
							catch (IOException e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);

								DocumentImage.finishAfterIntentProcessed(false);
								break;
							}
							catch (NullPointerException e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);
								
								DocumentImage.finishAfterIntentProcessed(false);
								break;
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);

								DocumentImage.finishAfterIntentProcessed(false);
								break;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);
								
								DocumentImage.finishAfterIntentProcessed(false);
								break;
							}
							finally
							{
								GeneralUtils.closeQuietly(fileOutputStream);
							}
						}
						else
						{
							TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);

							DocumentImage.finishAfterIntentProcessed(false);
							return;
						}
					}
					template.setPDFDocuments(pdfdocs);

					WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
				
					break;
				}
				case 0:
				{
					// check whether all page images are cached
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					// An empty bitmap vector counts as fully loaded.
					boolean loaded = true;

					for (BitmapReference br : template.getBitmapRefVector())
					{
						if (!br.isCached2Disk())
						{
							loaded = false;
							break;
						}
					}

					if (loaded)
					{
						// inform integrating app, that template is fully downloaded and cached
						SdkEventListenerWrapper.sharedInstance().onTemplateCompletelyDownloaded(
							  template.getOriginalWorkstepId(), template.getName());
						
						template.setIsCompletelyLoaded(true);
						template.saveToFile();
						
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						
						// if there is another template left to process, start com process for
						// loading next template
						if (!TemplateHandler.loadNextTemplate())
						{
						   SIGNificantToast.makeText(
								 AppContext.mContext,
								 String.format(
									   AppContext.mResources
											 .getString(R.string.toast_template_loaded),
									   template.getName()),
									   Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						// Some page images are still missing, so the page fetch continues. This
						// branch is reached again afterwards.
						TemplateHandler.retrievePagePNG(template);
					}

					break;
				}
				case 3:
				{
					// WorkstepDocumentImages_v1
					TemplateDownloadReturnType tdrt = 
						  tSpecificTask.mTemplateDownloadResult;
					// This step reads the result stored on the task rather than wscr.
					if (tdrt == null 
						  || tdrt.getWorkstepControllerResult() == null)
					{
						SIGNificantLog
							  .e("Significant",
							  "DocumentImage, handleAsyncTaskResult, WorkstepDocumentImages_v1 failed!",
							  null);
						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						TemplateHandler.onTemplateDownloadError(
							  template, WebServiceResult.WorkstepDocumentImages_v1_Error);
		
						DocumentImage.finishAfterIntentProcessed(false);
						break;
					}
					
					WorkstepControllerResult innerWscr = tSpecificTask.mTemplateDownloadResult.getWorkstepControllerResult();
					
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					
					if (innerWscr.mBaseResult == BaseResult.ok)
					{
						try
						{
							List<Element> xml = innerWscr.mOkInfo
									.getChild("documentPages").getChildren("page");
							Vector<BitmapReference> bitmapReferences = 
									template.getBitmapRefVector();
							
							for (Element page : xml)
							{
								// The page "number" attribute is 1-based, so page 1 becomes index
								// 0. DocRefNumber selects the document, which is then mapped to a
								// global page index.
								final int pagenr = 
										Integer.parseInt(page.getAttributeValue("number")) - 1;
								final int docrefnum = 
										Integer.parseInt(page.
												getAttributeValue("DocRefNumber"));
								final int globalPageNumber = 
										template.getDocumentIndexForPageIndexInDocReference(pagenr, docrefnum);
						

								final BitmapReference br = 
										bitmapReferences.get(globalPageNumber);
								final String tempDocId = page.getTextTrim();

								
								// Same document ID as the cached image: the image is kept and no
								// reload is forced.
								if (br.getDocId().equals(tempDocId))
								{
									br.setForceReload(false);
								}
								else
								{
									// The old image is deleted and replaced at the same index with
									// the same DPI. The new file name is
									// "<docrefnum>_<pagenr>.<quality>", e.g. "2_0.png" in the
									// template directory.
									float tempdpi = br.getDPI();
									
									DocumentImage.deleteBitmapReference(br);
									final BitmapReference newbr = 
											new BitmapReference(tempDocId, tempdpi);
									newbr.setPath2File(template.getTemplateDirectory() 
											+ File.separator 
											+ String.valueOf(docrefnum) 
											+ "_" + String.valueOf(pagenr) + "." 
											+ AppContext.mResources.getString(R.string.pref_default_gfx_quality));
									
									bitmapReferences.set(globalPageNumber, newbr);
								}

							}
							// Page images are fetched only once every page has a document ID and
							// none is marked for reload. Otherwise the image list is requested
							// again.
							if(template.hasAllDocIdsLoaded() && !template.isAnyImageDocIdForceReload())
							{
								TemplateHandler.retrievePagePNG(template);
							}
							else
							{
								WorkstepDocumentHandler.
										getWorkstepDocumentImages_v1(template);
							}
							// Returning here skips the navigation drawer update at the end of the
							// method.
							return;
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();

							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepDocumentImages_v1, error: " 
									+ e.getLocalizedMessage(), e);

							TemplateHandler.onTemplateDownloadError(template, 
									WebServiceResult.WorkstepDocumentImages_v1_Error);

							DocumentImage.finishAfterIntentProcessed(false);
						}
					}
					else
					{
						if(innerWscr.mErrorInfo != null)
						{
						   SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepDocumentImages_v1: " + innerWscr.mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(
								template, WebServiceResult.WorkstepDocumentImages_v1_Error);

						DocumentImage.finishAfterIntentProcessed(false);
					}
					break;
				}
				default:
					break;
				}
				
				// Runs only for branches that end with break. Every early return skips this
				// refresh.
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
			}
		}
		catch (Throwable thrown)
		{
			// Anything thrown, checked or unchecked, is passed on through rethrow$ rather than
			// swallowed here.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Throws if the canonical path of f does not lie under base. Canonical paths resolve ".." and
	 * symbolic links first.
	 */
	private static void checkInsideDirectory(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling sharing the prefix from passing. With base
		// "/t/x", "/t/xy/f" fails because the prefix checked is "/t/x/".
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(basePath))
		{
			throw new IOException("File is outside of the template directory: " + f.getName());
		}
	}
}
