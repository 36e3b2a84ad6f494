package com.evberel.handler;

import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R$string;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConfigChangeAwareAsyncTaskHandler implements
		ConfigChangeAwareAsyncTaskListener
{
	/**
	 * Handles the result of a chunked PDF download: allocates the buffer on the
	 * first response, stores received chunks, writes the finished file and
	 * shows the matching dialogs or errors.
	 * 
	 * @param return_type
	 */
	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType return_type)
	{
		try
		{
			if (return_type == null)
			{
				SIGNificantLog
					.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, result war null!");

				AppContext.mCurrentActivity.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;

				// Removes every queued chunk task of this download, so chunk results that arrive
				// later hit the missing-task return below.
				ThreadPool.sharedInstance()
					.removeTasksOfType(
							ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
				
				// The SDK listener gets the error first; the generic dialog is shown only when the
				// listener returns false.
				if(!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
					DialogHandler
						.getInstance()
						.showGenericDialog(
								GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

				return;
			}

			// The lock is on this result object only, so handling of one result is serialized, but
			// results in different objects can still run at the same time.
			synchronized (return_type)
			{
				WebServiceResult webServiceResult = return_type.getResult();

				// get task out of threadpool
				ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)ThreadPool
					.sharedInstance().get(return_type.getTaskID());
				// A result whose task is no longer in the pool is dropped; this is how late chunks
				// are ignored after an abort has removed all chunk tasks.
				if (task == null)
					return;

				if (webServiceResult == null)
				{
					// remove task from threadpool
					ThreadPool.sharedInstance().remove(task.mTaskID);

					// remove task from my tasklist
					ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
						.removeAsyncWebServiceTask(task);

					SIGNificantLog
						.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, webserviceresult war null!");

					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;

					ThreadPool.sharedInstance()
						.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
					
					if(!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, return_type.getException(), null))
						DialogHandler
							.getInstance()
							.showGenericDialog(
									GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

					return;
				}

				// This stays null when the task carries no workstep document, and it is passed on
				// as null to the error callbacks.
				String currentWorkstepId = (task.mWorkstepDocument != null) ? task.mWorkstepDocument.getWorkstepId() : null;

				// cases are ordinals of WebServiceResult
				switch (webServiceResult.ordinal())
				{
					// Only these ordinals and the error groups below are handled; any other
					// ordinal falls out of the switch and the method returns without closing the
					// dialog or removing the task.
					case 5:
					case 6:
					{
						// This is an exact class match, so a subclass of the return type is
						// treated as a wrong result.
						if (return_type.getClass() == GetFileWithIdChunk_v3_ReturnType.class)
						{
							GetPDFFileWithIdChunk_v3_Parameters parameters = task.mGetPDFFileWithIdChunkParameters;
							GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) return_type;

							// remove task from threadpool
							ThreadPool.sharedInstance().remove(task.mTaskID);

							// remove task from my tasklist
							ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
								.removeAsyncWebServiceTask(task);

							if (getFileWithIdChunkResult.getDocumentId() != null)
							{
								// A negative size marks a chunk response, and zero or more marks
								// the first response carrying the whole file size. The size is
								// narrowed to int because Java array lengths are int.
								int fileSize = (int) getFileWithIdChunkResult.getFileSize();

								if (fileSize < 0) // a chunk of the file
								{
									// A chunk without content copies nothing and leaves
									// bytesProcessed unchanged, but the progress update and
									// completion check below still run.
									if (getFileWithIdChunkResult.getSourceFileContent() != null)
									{
										// checking array != null before using it
										if (WorkstepDocumentHandler.mWorkstepDocument != null &&
											WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null &&
											WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null &&
											WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length >= 
											(int) getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength())
										{								
											// The bounds check makes sure the chunk fits the
											// buffer, e.g. start 4096 and length 1024 need a
											// buffer of at least 5120 bytes.
											System.arraycopy(
												getFileWithIdChunkResult.getSourceFileContent(),
												0,
												WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
														.getBytes(),
												(int) getFileWithIdChunkResult.getChunkStartIndex(),
												getFileWithIdChunkResult.getChunkLength());
			
											// save bytesprocessed
											WorkstepDocumentHandler.mWorkstepDocument
												.getDocument()
													.setBytesProcessed(
														WorkstepDocumentHandler.mWorkstepDocument
																.getDocument()
																.getBytesProcessed()
																+ getFileWithIdChunkResult.getChunkLength());
										}
										else 
										{
											AppContext.mCurrentActivity.removeDialog(55);
											DialogHandler.getInstance().mProgressDialog = null;
					
											ThreadPool.sharedInstance()
												.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
											
											if(!SdkManager.sharedInstance().onWebServiceResultError(
													WebServiceResult.WebService_Wrong_Result_Error, 
													WebServiceCall.GetFileWithIdChunk_v3, 
													null, 
													currentWorkstepId))
												DialogHandler
													.getInstance()
													.showGenericDialog(
															GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
										}
									}

									// update progress dialog
									if (DialogHandler.getInstance().mProgressDialog != null)
										DialogHandler
											.getInstance()
												.mProgressDialog
													.setProgress(WorkstepDocumentHandler.mWorkstepDocument
															.getDocument()
																.getBytesProcessed() / 1024);

									// something to do?
									if (WorkstepDocumentHandler.mWorkstepDocument
											.getDocument() != null
											&& WorkstepDocumentHandler.mWorkstepDocument
												.getDocument()
													.getBytes() != null)
									{							
										// complete file loaded?
										// more ranges to load?
										if (WorkstepDocumentHandler.mWorkstepDocument
													.getDocument()
													.getBytesProcessed() < WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
														.getBytes().length)
										{
											// The download finishes when bytesProcessed reaches
											// the buffer length, e.g. three 1024-byte chunks into
											// a 3072-byte buffer give 3072, which is not less than
											// 3072, so the file is written.
											WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
													WorkstepDocumentHandler.mWorkstepDocument,
													null,
													parameters.getSendOrSave(),
													parameters.getSendOrExportFileMode(),
													parameters.getSave4Mode());
										}
										else
										// everything loaded!
										{
											AppContext.mCurrentActivity.removeDialog(55);
											DialogHandler.getInstance().mProgressDialog = null;

											String filenameToSave = WorkstepDocumentHandler.mWorkstepDocument
												.getDocument()
													.getProcessedFilename();
											String filenameToSaveFlattened = null;
											// In the flattened modes the names swap:
											// filenameToSave takes the flattened name and
											// filenameToSaveFlattened keeps the processed name,
											// which the send call below relies on.
											if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened
												|| parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal)
											{
												filenameToSaveFlattened = filenameToSave;
												filenameToSave = WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
															.getProcessedFlattenedFilename();
											}
											// For a send result the file goes to the shared
											// provider folder instead of the document's own path.
											boolean direct2SendOrShare = webServiceResult == WebServiceResult.FileWithIdChunk_v3_Ready2Send;
											boolean savedSuccessful = false;
											
											File processedFilePath = null;
											if(direct2SendOrShare)
											{
												processedFilePath = new File(SIGNificantFileProvider.getSharedFolder(), filenameToSave);
											}
											else
											{
												// If the document is missing, processedFilePath
												// stays null and the stream constructor below throws
												// NullPointerException, which the second catch
												// handles like a write error.
												if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
												{
													File processedPath = new File(WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
															.getFilePathOnly());	
			
													if(!processedPath.exists())
														processedPath.mkdirs();
			
													processedFilePath = new File(processedPath, filenameToSave);
												}
											}

											FileOutputStream savePDFStream = null;
											try
											{
												SIGNificantLog
													.i("Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
																+ WorkstepDocumentHandler.mWorkstepDocument
																.getDocument()
																.getFilePathOnly()
																+ "/"
																+ filenameToSave);
												
			
												// FileOutputStream truncates an existing file, so a
												// file from an earlier download with the same name
												// is overwritten.
												savePDFStream = new FileOutputStream(
														processedFilePath);
												savePDFStream
														.write(WorkstepDocumentHandler.mWorkstepDocument
															.getDocument()
															.getBytes());	
												
												savedSuccessful = true;
											}
											catch (IOException e)
											{
												e.printStackTrace();
												SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, currentWorkstepId);

												SIGNificantLog
													.e("Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
															e);

												DialogHandler
													.getInstance()
													.showGenericDialog(
															GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
											}
											catch (NullPointerException e)
											{
												e.printStackTrace();
												SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, currentWorkstepId);

												SIGNificantLog
													.e("Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
															e);

												DialogHandler
													.getInstance()
													.showGenericDialog(
															GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
											}
											finally
											{											
												// The stream is closed on every path, including
												// after a failed write.
												GeneralUtils.closeQuietly(savePDFStream);
											}
												
												if(savedSuccessful)
												{
													// release the downloaded bytes
													WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(null);

													// In mode both, the original has just been saved, so
													// the content is requested again in
													// flattenedAfterOriginal mode to produce the
													// flattened file in a second download.
													if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.both)
													{
														WorkstepDocumentHandler.genericGetDocumentContent_v1(parameters.getSave4Mode(), SendOrExportFileMode.flattenedAfterOriginal);
													}
													else
													{
														boolean flattenedHasPriority = parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal;
				
														if(direct2SendOrShare)
														{
															if(flattenedHasPriority)
																WorkstepDocumentHandler.sendDocument(filenameToSaveFlattened, filenameToSave, parameters.getSave4Mode());
															else
																WorkstepDocumentHandler.sendDocument(filenameToSave, null, parameters.getSave4Mode());
														}
														else
														{
															if (WorkstepDocumentHandler.mWorkstepDocument != null &&
																WorkstepDocumentHandler.mWorkstepDocument
																	.getDocument() != null)
															{
																Bundle parameter = new Bundle();
																
																if(flattenedHasPriority)
																{
																	// The dialog lists both the processed file and the
																	// flattened file, since this branch runs only after
																	// the second download in mode both.
																	parameter
																			.putString(
																					"DOCUMENTSAVED_PATH",
																					WorkstepDocumentHandler.mWorkstepDocument
																							.getDocument()
																							.getFilePathOnly()
																							+ "/"
																							+ WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getProcessedFilename() 
																									+ " and " +
																									WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getFilePathOnly()
																									+ "/"
																									+ WorkstepDocumentHandler.mWorkstepDocument
																											.getDocument()
																											.getProcessedFlattenedFilename());
			
																	// call dialog
																	DialogHandler
																		.getInstance()
																			.showGenericDialog(
																				GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
																				parameter);
																}
																else if(parameters
																	.getSendOrExportFileMode() == SendOrExportFileMode.flattened)
																{
																	parameter
																			.putString(
																					"DOCUMENTSAVED_PATH",
																					WorkstepDocumentHandler.mWorkstepDocument
																							.getDocument()
																							.getFilePathOnly()
																							+ "/"
																							+ WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getProcessedFlattenedFilename());
			
																	// call dialog
																	DialogHandler
																		.getInstance()
																			.showGenericDialog(
																				GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED,
																				parameter);
																}
																else
																{
																	parameter
																			.putString(
																					"DOCUMENTSAVED_PATH",
																					WorkstepDocumentHandler.mWorkstepDocument
																							.getDocument()
																							.getFilePathOnly()
																							+ "/"
																							+ WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getProcessedFilename());
			
																	// call dialog
																	DialogHandler
																		.getInstance()
																			.showGenericDialog(
																				GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED,
																				parameter);
																}
															}
														}
													}
												}					
										}
									}
									return;
								}

								// first response: prepare progress dialog and buffer for the whole file
								Bundle progressParameter = new Bundle();
								progressParameter.putString("progress_dialog_message",
										AppContext.mResources.getString(R$string.progressDialogDefaultMessage));
								if (webServiceResult == WebServiceResult.FileWithIdChunk_v3)
									progressParameter.putString("progress_dialog_title",
											AppContext.mResources.getString(R$string.progressDialogSaveTitle));
								else
									progressParameter.putString("progress_dialog_title",
											AppContext.mResources.getString(R$string.progressDialogSendTitle));
								progressParameter.putInt("progress_dialog_style", 1);
								// The progress maximum is the file size from this first response.
								progressParameter.putInt("progress_dialog_max", fileSize);
								DialogHandler.refreshAlertDialog(55, false, progressParameter);

								byte[] fileBytes;
								try
								{
									// The whole file is allocated at once. If that fails, no
									// buffer is set and no chunk requests are started.
									fileBytes = new byte[fileSize];
								}
								catch (OutOfMemoryError e)
								{
									e.printStackTrace();
									SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, currentWorkstepId);

									SIGNificantLog
										.e("Significant",
												"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!",
												null);

									DialogHandler
										.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
									return;
								}

								// A document object must exist before the buffer and counters
								// below are set on it.
								if (WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null)
									WorkstepDocumentHandler.mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);

								// The processed filename is read before setFileNameOnly and put
								// back afterwards, so a non-empty name set earlier survives taking
								// the server's file name.
								if (!WorkstepDocumentHandler.mWorkstepDocument.isAdhocDocument())
								{
									// keep an already set processed filename
									String processedFilename = WorkstepDocumentHandler.mWorkstepDocument
										.getDocument()
											.getProcessedFilename();
									WorkstepDocumentHandler.mWorkstepDocument
										.getDocument()
											.setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
									if (processedFilename != null && processedFilename.length() > 0)
										WorkstepDocumentHandler.mWorkstepDocument
											.getDocument()
												.setProcessedFilename(processedFilename);
								}

								// The counters restart at zero for the new buffer, and the
								// completion check compares bytesProcessed with this buffer's
								// length.
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(fileBytes);
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytePosition(0);
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(0);
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setDocId(getFileWithIdChunkResult.getDocumentId());

								// The chunk requests start before the controller result is
								// checked, so the download goes on whether that result is ok,
								// failed or absent.
								WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
										WorkstepDocumentHandler.mWorkstepDocument,
										null,
										parameters.getSendOrSave(),
										parameters.getSendOrExportFileMode(),
										parameters.getSave4Mode());

								// On an ok controller result the workstep document is updated and
								// all page images are requested. Workstep exceptions are only
								// printed, and the download still goes on.
								if (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null
										&& getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.ok)
								{
									try
									{
										WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(
												WorkstepDocumentHandler.mWorkstepDocument,
												webServiceResult,
												getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult(),
												null,
												true);
										WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
										workstepDocument.mGetAllImageDocIds = true;
										WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
									}
									catch (UnsupportedWorkstepinformationException e)
									{
										e.printStackTrace();
									}
									catch (InvalidWorkstepinformationException e)
									{
										e.printStackTrace();
									}
									return;
								}

								// A failed controller result is only logged.
								if (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null
										&& getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.failed)
								{
									SIGNificantLog
										.e("Significant",
												"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
														+ getFileWithIdChunkResult.getSourceFileName()
														+ ", getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorID: "
														+ getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorID
														+ ", getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorMessage: "
														+ getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorMessage,
												null);
								}
								return;
							}
							else
							{
								// A first response without a document id aborts the whole download
								// as a wrong result.
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;

								ThreadPool.sharedInstance()
									.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
								
								if(!SdkManager.sharedInstance().onWebServiceResultError(
										WebServiceResult.WebService_Wrong_Result_Error, 
										WebServiceCall.GetFileWithIdChunk_v3, 
										null, 
										currentWorkstepId))
									DialogHandler
										.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

								return;
							}
						}
						else
						{
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;

							ThreadPool.sharedInstance()
								.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
							
							if(!SdkManager.sharedInstance().onWebServiceResultError(
									WebServiceResult.WebService_Wrong_Result_Error, 
									WebServiceCall.GetFileWithIdChunk_v3, 
									null, 
									currentWorkstepId))
								DialogHandler
									.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
									
							return;
						}
					}
					// Unlike the network error case, this case also clears pending after-sync
					// actions and removes all other queued chunk tasks.
					case 47:
					case 49:
					case 54:
					case 57:
					case 59:
					{
						// remove task from threadpool
						ThreadPool.sharedInstance().remove(task.mTaskID);

						// remove task from my tasklist
						ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
							.removeAsyncWebServiceTask(task);
						
						// clear eventually waiting Sync and call task
						Action2CallAfterSyncHandler.clear();

						SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any generic error!",
									null);
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;

						ThreadPool.sharedInstance()
							.removeTasksOfType(
									ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						
						if (!SdkManager.sharedInstance().onWebServiceResultError(
								webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, return_type.getException(), currentWorkstepId))
							DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

						return;
					}
					// Only this task is removed. Other queued chunk tasks and pending after-sync
					// actions are kept, and the fallback dialog is the network error dialog.
					case 48:
					case 72:
					{
						// remove task from threadpool
						ThreadPool.sharedInstance().remove(task.mTaskID);

						// remove task from my tasklist
						ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
							.removeAsyncWebServiceTask(task);

						SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any network error!",
									null);
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;

						if (!SdkManager.sharedInstance().onWebServiceResultError(
								webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, return_type.getException(), currentWorkstepId))
							DialogHandler
								.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);

						return;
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
