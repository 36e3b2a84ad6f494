package com.evberel.handler;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;
import java.util.ArrayList;
import java.util.Collections;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType pParam) {
		//wenn pParam==null
		if(pParam == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, result war null!");
			// With no result object there is no task ID to look up. The handler only restarts the
			// background download.
			WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			return;
		}
		
		// Locking on the result object only serializes handlers that share this same object. The
		// static handler state changed below is not guarded by any other lock.
		synchronized (pParam) {
			//tasks der threadpool
			ConfigChangeAwareGetWorkstepInfoAsyncTask task = (ConfigChangeAwareGetWorkstepInfoAsyncTask) ThreadPool.sharedInstance().get(pParam.getTaskID());
			String workstepID = null;
			//wenn der task nicht in der threadpool ist
			if(task == null){
	            // The task is unknown to the pool, so the result is dropped and the download queue
	            // is restarted.
	            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, task not found!");
	            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
	            return;
			}
			
			//wenn das Ergebnis nicht null 
			if(pParam.getResult() != null){
				//wenn workstep vorhanden
				if(task != null && task.mWorkstepDocument != null)
					workstepID = task.mWorkstepDocument.getWorkstepId();
				// The switch uses the enum's ordinal, not its constants, so inserting, removing or
				// reordering constants in the result enum silently sends results to different
				// branches.
				switch(pParam.getResult().ordinal()){
				//workstepinfo erhalten
				case 1: {
					workstepID = null;
						//wenn workstep vorhanden
						if(task.mWorkstepDocument != null){
							workstepID = task.mWorkstepDocument.getWorkstepId();
						}
						//das Ergebnis
						WorkstepControllerResult result = task.mWorkstepControllerResult;
						//wenn kein Ergebnis erhalten
						if(result == null){
							// This exception is never thrown. It only carries the failure reason
							// to the SDK callback.
							WebServiceWrongResultException exception = new WebServiceWrongResultException("no WorkstepControllerResult");
							//Task wieder aus der Threadpool
							ThreadPool.sharedInstance().remove(task.mTaskID);
							//Task mit eigener Methode aus der ThreadPool
							GeneralUtils.removeAsyncWebServiceTask(task);
					        //Hier nochmal zeigen, dass result = null ist
					        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, mWorkstepControllerResult is null!");
					        // When the SDK callback returns true it has handled the error, and the
					        // app's own dialog is not shown. The same rule applies to every
					        // onWebServiceResultError call whose return value is checked.
					        if (!SdkManager.sharedInstance().onWebServiceResultError(pParam.getResult(), WebServiceCall.GetWorkstepInformation_v2, exception, workstepID)) {
					      	  DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
					        }

					        WorkstepDocumentHandler.setupWorkstepMode();
					        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
					        return;
						}

						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, habe WorkstepInfo erhalten für: " + task.mWorkstepId);
						// These task fields are read into locals before the task is removed from
						// the pool. From here on only the locals are used.
						String syncStateId = task.mSyncStateId;
						WorkstepDocument workstepDocument = task.mWorkstepDocument;
						WorkstepControllerResult licenseResult = task.mGetClientLicenseInformation_v1WorkstepControllerResult;
						//tasks aus threadpool
						ThreadPool.sharedInstance().remove(task.mTaskID);
						//tasks mit methode aus threadpool
						GeneralUtils.removeAsyncWebServiceTask(task);

						if (result.mBaseResult == BaseResult.ok) {
							SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis für workstep mit id: " + workstepDocument.getWorkstepId() + ": " + result.mBaseResult);
							
				            // The sync state record is updated before the content is checked. If
				            // the check fails, the document is removed again below.
				            SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(workstepDocument, syncStateId);
							
							try {
				                // hier schon einmal versuchen Informationen aus dem WorkstepInformation Content zu lesen - falls das nicht funktioniert, das Workstep gleich wieder löschen
								if (result.mOkInfo.getChild("WorkStepInformation") == null){
					                //Der Workstep ist ungültig
									//Der Root-Node ist gleich null, deswegen null reinnehmen
			                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
			                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.GetWorkstepInformation_v2, null, workstepID)) {
			                          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
			                        }
			                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
			                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			                        return;
								}
								
	                            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(workstepDocument, pParam.getResult(), result, licenseResult, true);
	                            // Progress starts at step 1 of page count plus one. For example, a
	                            // 3-page workstep reports 1 of 4.
	                            SyncStateManager.sharedInstance().updateProgressByWorkstepId(workstepDocument.getWorkstepId(), 1, false, workstepDocument.mWorkstepInfo.mNumberOfPages + 1);
	                            // The list is created lazily when nothing has been loaded yet.
	                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
	                            	WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
	                            }
	                            // workstep nur hinzufügen, wenn es nicht schon in der liste vorhanden war
	                            if (!WorkstepDocumentHandler.mWorkstepDocumentList.contains(workstepDocument)) {
	                              WorkstepDocumentHandler.mWorkstepDocumentList.add(workstepDocument);
	                              WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;
	                              WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
	                            }
	                            
	                            // die workstep liste sortieren
	                            Collections.sort(WorkstepDocumentHandler.mWorkstepDocumentList, WorkstepDocumentHandler.getDefinedWorkstepComparator());
							} catch (IllegalArgumentException e) {
								//Dismiss Dialog
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetWorkstepInformation_v2, e, workstepID)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							} catch (UnsupportedWorkstepinformationException e) {
								//Dismiss Dialog
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, workstepID)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							} catch (InvalidWorkstepinformationException e) {
								//Dismiss Dialog
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, workstepID)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							}

				            // This point is reached only when parsing succeeded, since every catch
				            // returns.
				            DocumentImage.updateGlobalSyncState();
				            
				            WorkstepDocumentHandler.setupWorkstepMode();
				            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
				            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, got WorkstepInformation_v1 for " + workstepID);


				            WorkstepDocumentHandler.setDpiFromPrefs(workstepDocument);
				            
				            SharedPreferences prefs = AppContext.mPreferences;
				            Resources res = AppContext.mResources;
				            boolean saveCheckboxResult = prefs.getBoolean(res.getString(R.string.pref_key_server_save_all_credentials), res.getBoolean(R.bool.pref_default_server_save_all_credentials));
				            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, case WorkstepInformation_v1, save-checkbox: " + saveCheckboxResult);
				            
				            // When saving all credentials is enabled, the document is not bound to
				            // a session. Otherwise its credentials are tied to the current session
				            // ID.
				            if (saveCheckboxResult) {
				              workstepDocument.mUseCredentialsOnlyInSessionId = null;
				            }
				            else {
				              workstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
				            }
				            
		                    String auth = null;
		                    String user = null;
		                    String password = null;
		                    auth = AppMembers.sRequestHeaderProperties.get("Authorization");
		                    if (auth != null) {
		                      // Only the first two colon-separated parts are used. With no colon,
		                      // or with no Authorization entry, user and password stay null and
		                      // are still passed on below.
		                      String authValues[] = auth.split(":");
		                      if (authValues.length > 1) {
		                        user = authValues[0];
		                        password = authValues[1];
		                      }
		                    }
		                    WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, user, password, workstepDocument, false);
				            // Image download starts only after the document's request
				            // authorization has been set.
				            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
			            }
			            else {
			            	//Fehler beim Downloaden der Workstep Informationen
			               AppContext.mCurrentActivity.removeDialog(55);
			               DialogHandler.getInstance().mProgressDialog = null;
				           // Before the document is saved and removed, it is marked as an error
				           // and the drawer switches to the sync state list.
				           SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepID, SyncState.error);
				           NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
				           SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis für workstep mit id: " + workstepID + ": " + result.mBaseResult);
			               ErrorHandler.parseErrorInfo(workstepDocument, result.mErrorInfo, true, WebServiceCall.GetWorkstepInformation_v2, null);
				           WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, true);
			               WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
				           WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				           return;
			            }
					}
					// Only the successful branch reaches this line. Every other path inside case 1
					// returns earlier.
					DocumentImage.updateGlobalSyncState();
					break;
				//allgemeine Fehler
				case 72:
				case 48:
				case 47:
				case 49:
				case 59:
				case 54: {
			          AppContext.mCurrentActivity.removeDialog(55);
			          DialogHandler.getInstance().mProgressDialog = null;
			          ThreadPool.sharedInstance().remove(task.mTaskID);
			          WorkstepDocument workstepDocument = task.mWorkstepDocument;

			          // The callback's return value is ignored here. A dialog is shown only when
			          // no network is available.
			          SdkManager.sharedInstance().onWebServiceResultError(pParam.getResult(), WebServiceCall.GetWorkstepInformation_v2, pParam.getException(), workstepID);

			          GeneralUtils.removeAsyncWebServiceTask(task);

			          if (pParam.getException() != null) {
			            SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", pParam.getException());
			          }
			          else {
			            SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", null);
			          }

			          SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepID, SyncState.error);
			          WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument, false);
			          // The drawer switches to the sync state list only when no further download
			          // was started.
			          if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
			            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
			          }
			          // prüfen ob gar kein internet mehr
		                if(!Network.isNetworkAvailable()) {
		                	DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
		                }
		                DocumentImage.updateGlobalSyncState();
					break;
				}
				//Authentifizierungsfehler
				case 61:
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					//Neuer Task, der mit belegten Credentials gesetzt wird
					ConfigChangeAwareAsyncTask newTask = task.clone();
					newTask.setWaitingForCredentials(true);
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
			          SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, authentication error!", null);
					
					//hier nochmal enqueuen, damit der Task auf jeden Fall in der ThreadPool drin ist
					ThreadPool.sharedInstance().enqueue(newTask);
	                SdkManager.sharedInstance().onWebServiceResultError(pParam.getResult(), WebServiceCall.GetWorkstepInformation_v2, pParam.getException(), workstepID);
					
					Bundle bundle = new Bundle();
					bundle.putString("asyncTaskId", newTask.mTaskID);
				    AppContext.mCurrentActivity.showDialog(68, bundle);

					
					//wenn das Dokument nicht noch auf dem Screen ist
					if(WorkstepDocumentHandler.mWorkstepDocument == null) {
						AppContext.getDocumentImage().refreshDocumentTitle();
					}
					DocumentImage.updateGlobalSyncState();
					break;
				// Any other result only refreshes the global sync state. The task is not removed
				// from the pool here, and no download is started.
				default:
			        DocumentImage.updateGlobalSyncState();
				}
			}

			//wenn das Ergebnis gleich null
			else{
				// A task with a null result is discarded with no error callback and no dialog.
				ThreadPool.sharedInstance().remove(task.mTaskID);

		        GeneralUtils.removeAsyncWebServiceTask(task);

		        //Hier nochmal zeigen, dass result = null ist
		        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, webserviceresult war null!");
		        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		        return;
			}
		}
	}

}
