package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.jdom2.Element;

/**
 * Receives the result of each finished document upload chunk. A successful chunk either starts the
 * next chunk of that document or, once no upload task is left for the sync state, enqueues the
 * workstep creation; error results tear down the upload and update the sync state.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
	@Override
	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		try
		{
			// Result null => Fehler!
			if (result == null)
			{
				SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, result war null!");
				// A null result cannot be tied to one task, so every pending upload task is
				// dropped, not only one.
				AppContext.mCurrentActivity.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
				if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, null, null))
				{
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
				}
				return;
			}
			else
			{
				// The lock is on this result object, so it only serializes handlers working on the
				// same result, not results of different chunks.
				synchronized (result)
				{
					// Hole den Task
					WebServiceResult iResult = result.getResult();
					// The lookup is by the task ID carried in the result; null means the task is
					// no longer in the pool.
					ConfigChangeAwareDocumentUploadAsyncTask curAsyncTask = (ConfigChangeAwareDocumentUploadAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());

					// Taskabbruch bei Task == null
					if (curAsyncTask == null)
					{
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
						if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, null, null))
						{
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
						}
						return;
					}
					else
					{
						// Both flags are read here because the task is removed from the pool
						// further down.
						boolean showErrorDialogInCaseOfError = curAsyncTask.showErrorDialogInCaseOfError();
						boolean loadWorkstep = curAsyncTask.showWorkstepAfterCreation();

						WorkstepDocument wd = curAsyncTask.mWorkstepDocument;

						// The workstep ID, or null without a workstep document, is handed to the
						// SDK error callback as its reply message.
						String errorReplyMessage = null;

						if (wd != null)
						{
							errorReplyMessage = wd.getWorkstepId();
						}

						PDFDocument pdf = null;
						PDFDocument docRef = null;
						PDFDocument pdfToUpload = null;

						int mode = 0;
						// Mode 0 covers a plain document or any workstep whose ID does not start
						// with "template_"; only template worksteps use mode 1.
						if (wd == null || (wd != null && (wd.getWorkstepId() == null || (wd.getWorkstepId() != null && !wd.getWorkstepId().startsWith("template_")))))
						{
							// ermittel pdf aus documentsToUpload list
							for (Map.Entry<String, PDFDocument> entry : WorkstepDocumentHandler.sDocumentsToUpload.entrySet())
							{
								// The task ID embeds the upload key, and the first matching key
								// wins. The relation is stored only once, so the first sync state
								// ID seen for a key is kept.
								if (curAsyncTask.mTaskID.contains(entry.getKey()))
								{
									pdf = WorkstepDocumentHandler.sDocumentsToUpload.get(entry.getKey());
									// Relation zwischen TaskID & SyncStateID
									// eintragen
									if (!WorkstepDocumentHandler.sDocumentsToUploadIdRelations.containsKey(entry.getKey()))
									{
										WorkstepDocumentHandler.sDocumentsToUploadIdRelations.put(entry.getKey(), curAsyncTask.mSyncStateId);
									}
									break;
								}
							}

							// Envelope parts are matched by file name instead, and only when no
							// key matched.
							if (pdf == null && WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
							{

								for (PDFDocument pdfEnv : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
								{
									if (curAsyncTask.mTaskID.contains(pdfEnv.getFileNameOnly()))
									{
										pdf = pdfEnv;
										break;
									}
								}
							}

							pdfToUpload = pdf;
						}
						else
						{
							mode = 1;

							if (wd.hasEnvelopes() && WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
							{
								for (PDFDocument pdfEnv : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
								{
									if (curAsyncTask.mTaskID.contains(pdfEnv.getFileNameOnly()))
									{
										pdf = pdfEnv;
										docRef = pdfEnv;
										break;
									}
								}

								if (pdf == null)
								{
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
								}
							}
							else
							{
								// Progress is counted on the workstep's document, but the upload
								// source is a new PDFDocument pointing at the workstep file's
								// directory.
								pdf = wd.getDocument();
								File wsFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wd.getWorkstepId());
								docRef = new PDFDocument(wsFile.getAbsolutePath(), pdf.getFileNameOnly());
								docRef.setFilePathOnly(wsFile.getAbsolutePath());
							}

							pdfToUpload = docRef;
						}

						// In den PDFs mit zurueck schreiben
						if (pdf != null)
						{
							// Progress is reported in KiB, e.g. three 65536-byte chunks give
							// 196608 bytes and a progress of 192.
							pdf.setBytesProcessed(pdf.getBytesProcessed() + curAsyncTask.getChunkBytesLength());
							// Progress fuer die ID setzen
							SyncStateManager.sharedInstance().updateProgressBySyncStateId(curAsyncTask.mSyncStateId, pdf.getBytesProcessed() / 1024);

							// Only the first result that reports a file ID sets it; later chunks
							// keep it.
							if (pdf.getDocId() == null)
							{
								pdf.setDocId(curAsyncTask.getFileId());
							}
						}

						// ChunkArrayID aus der TaskID ermitteln

						int chunkID = -1;

						// Only mode 0 parses a chunk ID; mode 1 keeps -1.
						if (mode == 0)
						{

							try
							{
								String test = curAsyncTask.mTaskID;
								// Drops the last "_" segment and parses the one before it, e.g.
								// "doc_3_x" gives "doc_3" and then 3. A non-numeric segment leaves
								// -1.
								test = test.substring(0, test.lastIndexOf("_"));
								chunkID = Integer.valueOf(test.substring(test.lastIndexOf("_") + 1, test.length()));
							}
							catch (NumberFormatException e)
							{

							}
						}

						String syncStateId = curAsyncTask.mSyncStateId;

						if (iResult != null)
						{
							// The cases are WebServiceResult ordinals, so reordering that enum
							// changes which branch runs. Every ordinal not listed takes the
							// success path.
							switch (iResult.ordinal())
							{
								default:

									// The current task is removed before counting, so openTasks
									// counts only the other uploads for this sync state.
									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask asyncTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);

									int openTasks = ThreadPool.sharedInstance().runningTasksOfTypeWithSyncStateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);

									// Bytes are still left, so the next chunk is scheduled for the
									// same source and chunk ID.
									if (pdf != null && pdf.getBytes() != null && pdf.getBytePosition() < pdf.getBytes().length)
									{
										// Fuehre die Naechste Uebertragung durch

										WorkstepDocumentHandler.uploadDocumentParallelChunked(pdfToUpload, syncStateId, chunkID, loadWorkstep, showErrorDialogInCaseOfError);
									}
									// Pruefe ob noch Tasks laufen
									else if (openTasks == 0 && pdf != null && pdf.getBytes() != null)
									{
										// This handler is the listener, so the creation result
										// comes back to it.
										ConfigChangeAwareCreateWorkstepAsyncTask createTask = new ConfigChangeAwareCreateWorkstepAsyncTask(this);
										createTask.mDisplayWorkstep = loadWorkstep;
										createTask.mSyncStateId = syncStateId;
										// setup the TransactionInformation
										createTask.mWebService = AppMembers.sWebService;

										TransactionInformation ti = new TransactionInformation(AppMembers.sWebService.getServer());
										createTask.setTransactionInformationXMLString(ti.toXMLString());

										createTask.mPDFDocument = pdf;
										// Es wird zunaechst die Konfiguration
										// des Template-Workstep probiert, sonst
										// die Standardkonfiguration benutzt
										createTask.mWorkstepConfig = null;
										FileInputStream is = null;

										// A template workstep first tries its saved configuration.
										// A read failure returns here and no workstep is created.
										if (wd != null && wd.getWorkstepId() != null && wd.getWorkstepId().startsWith("template_"))
										{
											try
											{

												File f = new File(docRef.getFilePathOnly() + File.separator + "originalWorkstepConfiguration.xml");
												if (f.exists())
												{
													is = new FileInputStream(f);
													createTask.mWorkstepConfig = XmlHandling.LoadXmlConfigFromFile(is);
													createTask.mWorkstepDocument = wd;
												}

											}
											catch (Exception e)
											{
												SIGNificantLog.e("Significant", "UploadDocument, fehler beim laden der originalWorkstepConfiguration.xml: " + e.toString(), e);
												return;
											}
											finally
											{
												GeneralUtils.closeQuietly(is);
											}
										}
										else
										{
											GeneralUtils.closeQuietly(is);
										}

										// Without a template configuration, the ad hoc
										// configuration bundled in the raw resources is used.
										if (createTask.mWorkstepConfig == null)
										{

											InputStream iStream = AppContext.mResources.openRawResource(R.raw.createadhocworkstep);

											createTask.mWorkstepConfig = XmlHandling.LoadXmlConfigFromFile(iStream);
										}

										// Time to live fuer nicht zahlende User
										// begrenzen
										Element timeToLive = createTask.mWorkstepConfig.getChild("WorkstepTimeToLiveInMinutes");

										if (timeToLive != null)
										{
											// The time to live is only ever lowered, e.g. 1440
											// with a limit of 60 is sent as 60, while 30 stays 30.
											// Text that is not an integer throws
											// NumberFormatException.
											int minutesToBeSend = Integer.valueOf(timeToLive.getTextTrim());
											if (LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
											{

												int nonPayingSetMinutesInConfig = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));

												if (minutesToBeSend > nonPayingSetMinutesInConfig)
												{
													timeToLive.setText(Integer.toString(nonPayingSetMinutesInConfig));
													SIGNificantLog.d("DocumentImage, handleDocumentUploadAsyncTaskResult, setting timetolive for nonPayingUser to " + nonPayingSetMinutesInConfig);
												}
											}

										}

										// The list is created on first use.
										if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
										{
											SIGNificantLog.d("UploadDocument, erzeuge neue leere mWorkstepDocumentList!");
											WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
										}
										// für Envelope die Pdfs adden
										boolean startEnvelope = false;
										if (pdf.isPartOfEnvelope())
										{
											pdf.setEnvelopePartFinishedUploading(true);
											// A local reference is kept because the static list is
											// set to null below, before the copy for the create
											// task is made.
											ArrayList<PDFDocument> envelopeDocuments = WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload;
											// pruefe ob alle Envelope-Dokumente
											// fertig hochgeladen sind
											boolean finishedAllEnvelopePdf = true;
											// A missing or empty envelope list counts as not
											// finished, so nothing is enqueued.
											if (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null && !WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload.isEmpty())
											{
												for (PDFDocument curPDFDocument : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
												{
													if (!curPDFDocument.isEnvelopePartFinishedUploading())
													{
														finishedAllEnvelopePdf = false;
														break;
													}
												}
											}
											else
											{
												finishedAllEnvelopePdf = false;
											}

											if (finishedAllEnvelopePdf)
											{
												startEnvelope = true;
												WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload = null;
												WorkstepDocumentHandler.sDocumentsToUploadIdRelations.clear();
												SIGNificantLog.d("Uploading envelope: has now finished ... try to create it now!");

												createTask.mPDFDocuments = new ArrayList<PDFDocument>(envelopeDocuments);

												boolean isPasswordRequired = false;
												for (PDFDocument curPDFDocument : createTask.mPDFDocuments)
												{
													// If any document lacks a password, the password
													// check runs before envelope creation.
													if (curPDFDocument.mDocumentPassword == null)
													{
														isPasswordRequired = true;
													}
												}

												if (isPasswordRequired)
												{
													// wenn password required, fuehre
													// isPasswordRequiredBefore
													// Workstep Aus
													createTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
												}
												else
												{
													createTask.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
												}

											}
											else
											{
												// Only this part's sync state item is removed; the
												// create task is not enqueued until the last part
												// finishes.
												SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
												SIGNificantLog.d("Uploading envelope: " + createTask.mPDFDocument.getFileNameOnly() + " is now finished uploading ... waiting for next document to be finished uploading");
											}

										}
										else
										{
											startEnvelope = true;
											// A document without a password goes through the
											// password check first.
											if (pdf.mDocumentPassword == null)
											{
												// wenn password required, fuehre
												// isPasswordRequiredBefore Workstep
												// Aus
												createTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
											}
											else
											{
												createTask.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
											}
										}

										if (startEnvelope)
										{
											ThreadPool.sharedInstance().enqueue(createTask);
										}
									}
									else
									{
										SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, there are still upload tasks running, stopping HERE!");
									}
									break;
								// Ordinal 61 is handled as an authentication failure. A clone
								// flagged as waiting for credentials replaces the original task,
								// so the upload can restart after login.
								case 61:
									// Authentifizierungsfehler

									AppContext.mCurrentActivity.removeDialog(55);
									DialogHandler.getInstance().mProgressDialog = null;

									// Task einstellen ..., damit nach Einloggen
									// erneuter Versuch stattfinden kann, RESTART
									ConfigChangeAwareAsyncTask authFailureClone = curAsyncTask.clone();

									authFailureClone.setWaitingForCredentials(true);

									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask authtask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);

									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!", null);

									// wieder auf die Threadqueue
									ThreadPool.sharedInstance().enqueue(authFailureClone);

									SdkManager.sharedInstance().onWebServiceResultError(iResult, WebServiceCall.UploadDocumentChunk_v3, result.getException(), errorReplyMessage);

									Bundle parameter = new Bundle();

									// The dialog gets the clone's task ID, since the original task
									// has been removed.
									parameter.putString("asyncTaskId", authFailureClone.mTaskID);
									if (pdf != null)
									{
										parameter.putParcelable("pdfDocument", pdf);
									}

									AppContext.mCurrentActivity.showDialog(68, parameter);

									if (WorkstepDocumentHandler.mWorkstepDocument == null)
									{
										AppContext.getDocumentImage().refreshDocumentTitle();
									}

									break;

								// Ordinals 72 and 48 are handled as network errors. The document's
								// upload entries and this task are removed before the dialogs are
								// shown.
								case 72:
								case 48:

									WorkstepDocumentHandler.removeDocumentFromHashMaps(curAsyncTask.mTaskID, syncStateId);

									WorkstepDocument tmpWd = curAsyncTask.mWorkstepDocument;

									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask netCom = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);

									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein network generic error!", null);
									AppContext.mCurrentActivity.removeDialog(55);
									DialogHandler.getInstance().mProgressDialog = null;

									boolean errorWasHandled = SdkManager.sharedInstance().onWebServiceResultError(iResult, WebServiceCall.UploadDocumentChunk_v3, result.getException(), errorReplyMessage);

									if (showErrorDialogInCaseOfError && !errorWasHandled)
									{
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
									}

									// In mode 1, every upload task of the workstep is cancelled
									// and the workstep is marked unsynced. Mode 0 cancels only
									// this sync state's tasks and marks it as an error.
									if (mode != 0)
									{
										ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareDocumentUploadAsyncTask.class, wd);
										SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
										// fuer wdocument unsynced
										SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.unsynced);
									}
									else
									{
										ThreadPool.sharedInstance().removeTasksOfTypeWithSyncstateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
										SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
										if (showErrorDialogInCaseOfError)
										{
											NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
										}
									}

									DocumentImage.updateGlobalSyncState();

									// When the app is set to finish after processing an intent, a
									// finished or rejected workstep closes the activity even
									// though the upload failed.
									if (AppMembers.sFinishAfterIntentProcessed && tmpWd != null && (tmpWd.isFinished() || tmpWd.isRejected()))
									{
										DocumentImage.finishActivity(tmpWd.getWorkstepId(), tmpWd.isFinished());
									}

									if (pdf != null)
									{
										// Resets the document's upload counters so a later upload
										// starts over.
										pdf.resetAfterUploadFailed();
									}

									break;

								// These ordinals are handled as webservice errors. They get the
								// same cleanup as network errors, but a different dialog and no
								// activity finish.
								case 57:
								case 47:
								case 49:
								case 59:
								case 54:
									WorkstepDocumentHandler.removeDocumentFromHashMaps(curAsyncTask.mTaskID, syncStateId);
									// Task entfernen
									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask task = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);
									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein webservice error!", null);
									AppContext.mCurrentActivity.removeDialog(55);
									DialogHandler.getInstance().mProgressDialog = null;

									boolean errorWasHandledDefault = SdkManager.sharedInstance().onWebServiceResultError(iResult, WebServiceCall.UploadDocumentChunk_v3, result.getException(), errorReplyMessage);

									if (showErrorDialogInCaseOfError && !errorWasHandledDefault)
									{
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
									}

									if (mode != 0)
									{
										ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareDocumentUploadAsyncTask.class, wd);
										SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
										// fuer wdocument unsynced
										SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.unsynced);
									}
									else
									{
										ThreadPool.sharedInstance().removeTasksOfTypeWithSyncstateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
										SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
										if (showErrorDialogInCaseOfError)
										{
											NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
										}
									}

									DocumentImage.updateGlobalSyncState();

									if (pdf != null)
									{
										pdf.resetAfterUploadFailed();
									}
									break;
							}
						}
						else
						{
							// A missing WebServiceResult cancels upload tasks of all sync states,
							// not only this one.
							ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
							ConfigChangeAwareDocumentUploadAsyncTask task = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);
							SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, webserviceresult war null!");
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;
							ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);

							boolean errorWasHandledResultNull = SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, result.getException(),
									errorReplyMessage);

							if (showErrorDialogInCaseOfError && !errorWasHandledResultNull)
							{
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
							}

							if (pdf != null)
							{
								pdf.resetAfterUploadFailed();
							}
						}
					}
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
}
