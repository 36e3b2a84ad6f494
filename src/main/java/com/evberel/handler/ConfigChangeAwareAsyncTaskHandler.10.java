package com.evberel.handler;

import android.os.Bundle;
import android.widget.Toast;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

// Listener callbacks that receive async task results and pass them on to the
// responsible handlers.
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

	/**
	 * Handles one finished page image download. Every path deregisters the task or lets the
	 * background download continue, so one failed or missing result does not stall the download
	 * chain.
	 */
	@Override
	public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType asyncTaskReturnType) {
		// With no result there is no task ID to look up, so only the background download is
		// restarted.
		if(asyncTaskReturnType == null) {
			SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");
			WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			return;
		}
		
		// Locks on the result object so handling of the same result is serialized.
		synchronized (asyncTaskReturnType) {
			WebServiceResult webServiceResult = asyncTaskReturnType.getResult();
			
			ConfigChangeAwareImageDownloadAsyncTask task = (ConfigChangeAwareImageDownloadAsyncTask)ThreadPool.sharedInstance().get(asyncTaskReturnType.getTaskID());
			
			// The task is no longer registered in the pool, so there is nothing to deregister.
			// Continue with the next download.
			if(task == null) {
				WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				return;
			}

			// The task is deregistered from both the pool and GeneralUtils before restarting, so
			// it does not linger in either.
			if(webServiceResult == null) {
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");
				WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				return;
			}
			
			// Stays null when the task has no download parameters. The error calls below then
			// receive null.
			String taskWorkstepID = null; 
			ImageDownloadParameters downloadParameters = task.mImageDownloadParameters;
			if (downloadParameters != null) {
				taskWorkstepID = downloadParameters.getWorkstepId();
			}
			
			// The case labels are ordinals of WebServiceResult, so reordering or inserting
			// constants in that enum changes which branch runs.
			switch (webServiceResult.ordinal()) {
				// authentication error
				case 61:
				{
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					
					// re-enqueue a copy of the task that waits for credentials
					ConfigChangeAwareAsyncTask newTask = task.clone();
					newTask.setWaitingForCredentials(true);
					
					// The original is removed before the copy is enqueued, so a remove by ID
					// cannot drop the re-enqueued copy even if the clone shares the ID.
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, authentication error!", null);					
					
					ThreadPool.sharedInstance().enqueue(newTask);
					
					SdkManager.sharedInstance().onWebServiceResultError(
							webServiceResult,
							WebServiceCall.RetrievePagePNG,
							asyncTaskReturnType.getException(),
							taskWorkstepID);
					
					
					Bundle data = new Bundle();
					// The dialog gets the copy's ID, not the removed task's, so it can resume the
					// task that is waiting for credentials.
					data.putString("asyncTaskId", newTask.mTaskID);
					AppContext.mCurrentActivity.showDialog(68, data);
											
					break;
				}
				// success
				case 0:
				{
					ImageDownloadParameters parameters = task.mImageDownloadParameters;
        			
        			SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: " + taskWorkstepID + ", page " + parameters.getPagenumber());
        			
        			ThreadPool.sharedInstance().remove(task.mTaskID);
		   			GeneralUtils.removeAsyncWebServiceTask(task);
					
	    			// The UI is refreshed only when the image belongs to the workstep that is
	    			// open. Other worksteps are handled in the else-if branch.
	    			if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer() != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer().equals(taskWorkstepID)) {
	    				// Flat index of the shown page across all doc references. It is compared
	    				// with the finished page's flat index below.
	    				int savePageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
	    				
    					// only show current page!
	    				if (AppMembers.sDocumentView != null) {
		    				// The finished page is the one on screen, so switch the background to
		    				// the document image.
		    				if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex == parameters.getPagenumber() && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber == parameters.getDocRefNumber()) {
		    				
	    						AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;
		    					AppMembers.sDocumentView.invalidate();
		    					
		    					// The first image for a document not yet marked uploaded and
		    					// converted sets the flag and forces the task list open.
		    					boolean showSyncList = false;
					    		if (!WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted) {
					    			showSyncList = true;
					    			WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted = true;
					    		}
		    				
					    		AppContext.mCurrentActivity.removeDialog(55);
					    		DialogHandler.getInstance().mProgressDialog = null;
					    		
					    		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						    		NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					    		}
					    		
					    		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
									ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
									ThumbnailHandler.sharedInstance().mThumbnailListView.update();
								}
					    		
					    		SIGNificantDataPair<Integer, Integer> result = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
								WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, result.getValue(), result.getKey());
					    		
								boolean isNavigationDrawerOpen = NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen();
								
								boolean workstepFragmentAvailable = WorkstepDocumentHandler.mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable(); 
								// The task list opens when the drawer is already open or this is
								// the first conversion. Otherwise the mode is still set, passing
								// false.
								if (((isNavigationDrawerOpen || showSyncList) && workstepFragmentAvailable)) {
									 NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
								} else if (workstepFragmentAvailable) {
									NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList, false);
								}
		    				} else {
	    						// The finished page is not the visible one, so it is only
	    						// persisted. The view is redrawn only if it is an immediate
	    						// neighbour.
	    						WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);
	    						
	    						int lastPage = savePageIndex - 1;
	    						int nextPage = savePageIndex + 1;
	    						// Same flat index scheme as savePageIndex, so the two can be
	    						// compared directly.
	    						int finishingPageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(parameters.getPagenumber(), parameters.getDocRefNumber());
	    						
	    						// && binds tighter than ||, so this reads (lastPage valid and
	    						// finished) or (nextPage valid and finished). For example, with
	    						// savePageIndex 4, a finished index of 3 or 5 redraws and 6 does
	    						// not. nextPage must also stay below getPageNumbers().
	    						if ((AppMembers.sDocumentView != null && lastPage >= 0) && lastPage == finishingPageIndex
	    						|| nextPage < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() && nextPage == finishingPageIndex) {
		    						
	    							// a neighbouring page has finished, redraw
	    							AppMembers.sDocumentView.invalidate();
		    					}
	    						
					    		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						    		NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    						}
	    						
	    						if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.update();
	    						}
		    				}
		    				
	    				}
	    				
	    				// Progress advances by one for each page image received.
	    				SyncStateManager.sharedInstance().updateProgressByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), 1, true);
	    				
	    				// mImagesDownloadCompleted makes the completion steps (toast, SDK event,
	    				// sync item removal, editor close) run once per document. Later results
	    				// fall into the else branch.
	    				if (!WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted && WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded() == true) {
	    					WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted = true;
	    					
	    					SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_downloaded_all_pages), Toast.LENGTH_LONG).show();
	    					
	    					if (WorkstepDocumentHandler.mWorkstepDocument != null) {
	    						if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
		        					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
		        				}
	    						
	    						if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.update();
	    						}
	        				}

	        				SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());

	        				SyncStateManager.sharedInstance().removeItemByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
	        				    					
	        				WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, false);
	        				
	    					Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
							
	    					// If no further background download starts, the progress dialog is
	    					// dropped here.
	    					if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
								AppContext.mCurrentActivity.removeDialog(55);
					    		DialogHandler.getInstance().mProgressDialog = null;
							}
	    				} else{
	    					// Either completion was already handled earlier or pages are still
	    					// missing. In the second case the remaining images are requested.
	    					if (WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded() == true) {
	    						Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
	    					} else {
	    						WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
	    					}
	    				}
	    				
	    				AppContext.getDocumentImage().updateDownloadTextAndIcon();
	    				
	    			} else if (parameters.getWorkstepId() != null) {
						WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(parameters.getWorkstepId());
	    				if (workstepDocument != null) {
							WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
							
							SyncStateManager.sharedInstance().updateProgressByWorkstepId(workstepDocument.getWorkstepId(), 1, true);
							
		    				// The same once-only completion guard as for the open workstep,
		    				// without the toast or UI updates.
		    				if (!workstepDocument.mImagesDownloadCompleted && workstepDocument.allPageImagesDownloaded() == true) {
		    					workstepDocument.mImagesDownloadCompleted = true;
		    					
		    					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(workstepDocument.getWorkstepId());
		        				
		            			SyncStateManager.sharedInstance().removeItemByWorkstepId(workstepDocument.getWorkstepId());
		            			
		    					WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		    				} else {
		    					WorkstepDocumentHandler.retrieveAllPagePNGs(workstepDocument);
		    					
		    					SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: startWorkstepDownloadInBackground() not called! pageImagesDownloaded = " + workstepDocument.pageImagesDownloaded());
		    				}
		    				
		    				Action2CallAfterSyncHandler.callActionToCallAfterSync(workstepDocument.getWorkstepId(), true);
	    				} else {
							// The workstep is unknown locally, so just continue with the next
							// background download.
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
						}
	    			}
	    			
					break;
				}
				
				// generic errors
				case 72: 
				case 48: 
				case 47:
				case 49:
				case 59:
				case 54:
				{
					SdkManager.sharedInstance().onWebServiceResultError(
							webServiceResult,
							WebServiceCall.RetrievePagePNG,
							asyncTaskReturnType.getException(),
							taskWorkstepID);
					
					// Marks the workstep's sync state as error before the task is deregistered.
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(taskWorkstepID, SyncState.error);
					
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, any generic error!", null);
					
					WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
					
					// When no further download starts, the sync state list is shown so the error
					// is visible.
					if(!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
		    			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
					}
					
					break;
				}
				
				default: {
					break;
				}
			}
			
			// Runs after every branch, including default, but not after the early returns above.
			DocumentImage.updateGlobalSyncState();
		}
		
	}

	@Override
	public void handleGetLicense_v1Result(AbstractWebServiceResult result)
	{
		LicenseHandler.handleGetLicense_v1Result(result);
	}

	@Override
	public void handleCancelTransactionCode_v1Result(
			WorkstepControllerResult result, String taskId) {
		TransactionCodeHandler.handleCancelTransactionCode_v1Result(result, taskId);
		
	}

	@Override
	public void handleSendTransactionCode_v2Result(
			AbstractWebServiceResult result) {
		TransactionCodeHandler.handleSendTransactionCode_v2Result(result);
		
	}

	@Override
	public void handleLoadBulkloadingXMLAsyncTaskResult(String xmlFileValue) {
		LoadBulkloadXMLHandler.handleLoadBulkloadingXMLAsyncTaskResult(xmlFileValue);		
	}

	@Override
	public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetServerInformationResult(
			AbstractWebServiceResult result) {
		RemoteSignatureHandler.sharedInstance().handleGetServerInformationResult(result);
	}

	@Override
	public void handleDummyWebServiceConnectionResult(
			AbstractWebServiceResult result, DummyWebServiceConnectionAction action) {
		// Only ImmediateSign and RemoteSignature are handled. Any other action does nothing.
		switch (action) {
		case ImmediateSign:
			SignHandler.handleImmediateSignResult(result);
			break;
			
		case RemoteSignature:
			SignHandler.handleDummyRemoteSignatureSignResult(result);
			break;
		}
		
	}

	@Override
	public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(
			AbstractWebServiceResult result) {
		RemoteSignatureHandler.sharedInstance().handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
	}

	@Override
	public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(
			AbstractWebServiceResult result) {
		RemoteSignatureHandler.sharedInstance().handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
	}

	@Override
	public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetUserInformationResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAddProfileResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAddBioUserResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleLoadMappingLogoAsyncTaskResult(byte[] logo) {
	}

	@Override
	public void handleGetTokenLengthAsyncTaskResult(
			AbstractWebServiceResult result, int documentId) {
	}

	@Override
	public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result,
			int documentId, boolean isVerified, boolean isCancelled) {
	}

	@Override
	public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result,
			int documentId) {
	}

	@Override
	public void handleSetSignTaskResultAsyncTaskResult(
			AbstractWebServiceResult result, int documentId) {
	}

	@Override
	public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int documentId) {
	}

}
