package com.evberel.handler;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.ArrayList;

public class WorkstepDocumentHandler {
	public static WorkstepDocument										mWorkstepDocument;
	public static ArrayList<WorkstepDocument>							mWorkstepDocumentList;
	
	public static void syncAllWorkstepDocuments(boolean manuelSync, boolean refreshAll) {
		if (AppContext.isStandaloneApp()) {
			// no sync for standalone apps
			return;
		}
		PostSyncAction postSyncAction = Action2CallAfterSyncHandler.getAction2CallAfterSync();
		if (postSyncAction != null && postSyncAction != PostSyncAction.DoNothing
				&& postSyncAction != PostSyncAction.CallFinishActionAfterFinish
				&& postSyncAction != PostSyncAction.CallFinishActionAfterReject) {
			// while a post sync action is pending, no automatic syncing is started
			SIGNificantLog.d("Auto-Sync: syncAllWorkstepDocuments: postSyncAction = " + postSyncAction + ". Auto-Sync cancelled");
			return;
		}
		if(mWorkstepDocumentList != null)
			for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
				WorkstepDocument workstepDocument = mWorkstepDocumentList.get(i);
				
				// the current workstep is only synced when refreshing all, or when it is finished, rejected
				// or the only one in a manual sync
				if(workstepDocument != null && 
						workstepDocument.isUnSynced() &&
						(refreshAll || workstepDocument != mWorkstepDocument || 
								workstepDocument.isFinished() || workstepDocument.isRejected() ||
								(mWorkstepDocumentList.size() == 1 && manuelSync))) {
					
					if(syncWorkstepDocument(workstepDocument, (mWorkstepDocumentList.size() == 1 && manuelSync), manuelSync)) {
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
					}
				}
			}
		// reload the worksteps whose sync state is error
		ArrayList<WorkstepSyncState> mWorkstepSyncStateListe = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
		ArrayList<WorkstepSyncState> workstepSyncStateList2Reload = new ArrayList<WorkstepSyncState>();
		int anzahl = mWorkstepSyncStateListe.size();
		for (int i = 0; i < anzahl; i++) {
			WorkstepSyncState workstepSyncState = mWorkstepSyncStateListe.get(i);
			
			if (workstepSyncState.getSyncState() == com.evberel.enums.SyncState.error) {
				workstepSyncStateList2Reload.add(workstepSyncState);
			}
		}
		int size2Reload = workstepSyncStateList2Reload.size();
		for (int i = 0; i < size2Reload; i++) {
			DocumentImage.sWorkstepListenerHandler.onReloadWorkstepSelected(workstepSyncStateList2Reload.get(i), manuelSync);
		}
		DocumentImage.updateGlobalSyncState();
	}
	
	public static void sendDocument(String filename2SaveSend) {
		if(mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {
			closeAllEditors(EditMode.none, true);
			
			if(mWorkstepDocument.isUnSynced() || 
					(mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer())) {
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", filename2SaveSend);
				syncWorkstepDocument(mWorkstepDocument, true, true);
				return;
			}
			
			if (AppContext.isStandaloneApp()) {
				prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4Send, filename2SaveSend, EvberelBoolean.True);
			}
			else {
				getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, filename2SaveSend);
			}
		}
	}

	public static void loadWorkstepDocumentFromUri(Uri uri, boolean forceReload) {
		loadWorkstepDocumentFromUri(null, uri, false, forceReload);
	}

	public static void loadWorkstepDocumentFromUri(Intent intent, Uri uri, boolean forceReInitialization, boolean forceReload) {
		if (uri == null) {
			SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
			return;
		}
		String uriScheme = uri.getScheme();
		
		if (uriScheme == null) {
			SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
			return;
		}
		
		if(uri.toString().contains("licenseactivation")) {
			// license activation link
			if (!AppContext.isClientApp()) {
				SIGNificantLog.e("This type of license is not available for this app type", null);
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WRONG_LICENSE_TYPE);
				return;
			}
			
			String activationEmail = uri.getQueryParameter("ActivationEmail");
			LicenseHandler.getLicenseDetailsForUser_v1(UrlUtils.createUrlPreFromQueryParameters(uri), activationEmail);
		}
		else if (uriScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)
				|| uriScheme.equalsIgnoreCase("http")
				|| uriScheme.equalsIgnoreCase("https")) {
			SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, url: host: "  + uri.getHost() + ", Authority: "  + uri.getAuthority() + ", Fragment: "  + uri.getFragment() + ", LastPathSegment: "  + uri.getLastPathSegment() + ", Path: "  + uri.getPath() + ", getPathSegments: "  + uri.getPathSegments() + ", query: "  + uri.getQuery());
			
			String serverName = uri.getHost();
			Bundle urlParameterBundle = UrlUtils.splitUri(uri);
			if (!TextUtils.isEmpty(urlParameterBundle.getString("server"))) {
				serverName = urlParameterBundle.getString("server");
			}
			
			String protocol = uriScheme;
			if (!TextUtils.isEmpty(urlParameterBundle.getString("protocol"))) {
				protocol = urlParameterBundle.getString("protocol");
			}
			int portnumber = urlParameterBundle.getInt("portnumber");
			String path = urlParameterBundle.getString("path");
			
			String folderNameStr = urlParameterBundle.getString("FolderName");
			boolean folderName2DeleteField = false;
			if (folderNameStr == null)
				folderNameStr = "Inbox";	// if not set, set to default Inbox
			else
				folderName2DeleteField = uri.getQueryParameter("RemoveFolderAfterFinish") != null 
											&& uri.getQueryParameter("RemoveFolderAfterFinish").equals("True");
			
			// erstelle gleich eine neue folder für das folder deleting check, falls RemoveFolderAfterFinish aktiviert ist
			Folder folder = new Folder(folderNameStr, folderName2DeleteField);
			if (FolderHandler.sFolderList != null) {
				FolderHandler.sFolderList.addFolder(folder);
			}
			
			ArrayList<String> workstepIdList = new ArrayList<>(uri.getQueryParameters("WorkstepId"));
			ArrayList<Folder> folderList = new ArrayList<>();
			for(int i = 0; i < workstepIdList.size(); i++) {
				folderList.add(folder);
			}
			ArrayList<String> templateNameList = new ArrayList<>(uri.getQueryParameters("templateName"));
			
			// check at least servername, protocol and workstepid
			if(protocol == null || protocol.trim().isEmpty() || serverName == null || serverName.trim().isEmpty() || workstepIdList.size() <= 0) {
				AppContext.mCurrentActivity.showDialog(28);
				
				return;
			}
			
			if (!templateNameList.isEmpty()) {
				// each templateName belongs to the WorkstepId at the same position
				if (TemplateHandler.sTemplatesList == null) {
					SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mTemplatesList!");
					TemplateHandler.sTemplatesList = new Bundle();
				}
				
				ArrayList<TemplateDefinition> templateDefinitionList = new ArrayList<TemplateDefinition>();
				int size = templateNameList.size();
				for (int i = 0; i < size && i < workstepIdList.size(); i++) {
					String templateName = templateNameList.get(i);
					if(templateName == null || templateName.length() == 0)
						continue;
					String templateWorkstepId = workstepIdList.get(i);
					
					SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, template " + templateName + " wird geladen!");
					
					templateDefinitionList.add(new TemplateDefinition(protocol, serverName, portnumber, path, templateWorkstepId, templateName));
				}
				if(templateDefinitionList.size() > 0)
					TemplateHandler.processTemplatesFromIntent(templateDefinitionList);
					
				return;
			}
			
			WorkstepDocument preservedCurrentWsDoc = mWorkstepDocument;
			
			loadWorkstepsFromNewWorkstepList(workstepIdList, folderList, serverName, portnumber, protocol, path, forceReInitialization);
			
			if(AppContext.isCurrentActivityCaptureSignature() || workstepIdList.size() != 1) {
				// keep the previously displayed workstep as the current one and load the rest in the background
				if(preservedCurrentWsDoc != null) {
					mWorkstepDocument = preservedCurrentWsDoc;
					
					loadWorkstepDocumentToScreen(true, false, true);	// load it now
				}
				else {
					mWorkstepDocument = null;
				}
				
				startWorkstepDownloadInBackground();
			}
			else {
				loadWorkstepDocumentToScreen(true, false, true);
			}
		}
		else {
			SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, kein significant scheme: "  + uriScheme);
			
			ArrayList<Uri> uriList = new ArrayList<>();
			uriList.add(uri);
			
			loadWorkstepFromNonSignificantUri(intent, uriList, forceReInitialization, forceReload);
		}
	}

	public static void loadWorkstepFromNonSignificantUri(ArrayList<Uri> uriList, boolean forceReInitialization) {
		loadWorkstepFromNonSignificantUri(null, uriList, false, forceReInitialization);
	}
}
