package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.Folder;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Diese Klasse dient unter anderem dem Laden einer Dokumentenversion in die Internen Datenstrukturen der App.
 */
public class WorkstepDocumentHandler
{   
   public static WorkstepDocument 					mWorkstepDocument;
   public static ArrayList<WorkstepDocument> 		mWorkstepDocumentList;
   public static HashMap<String, PDFDocument> 		sDocumentsToUpload;
   public static HashMap<String, String> 			sDocumentsToUploadIdRelations;
	
	static
	{
		sDocumentsToUpload = new HashMap<String, PDFDocument>();
		sDocumentsToUploadIdRelations = new HashMap<String, String>();
	}

	
	 @SuppressWarnings("unchecked")
	 public static HashMap<String, String> loadRecentWorkstepDocumentLinkMapfromFile()
	 {
		 // Stays null when nothing has been saved yet or the file can't be read, so callers must
		 // handle null.
		 HashMap<String, String> recentLinks = null;
		 FileInputStream fis = null;
		 ObjectInputStream ois = null;
		 try
		 {
			 fis = AppContext.mContext.openFileInput("recentWorkstepDocLinks");
			 ois = new ObjectInputStream(fis);
			 recentLinks = (HashMap<String, String>) ois.readObject();
		 }
		 catch(FileNotFoundException e)
		 {
			 // nothing saved yet
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 finally
		 {
			 GeneralUtils.closeQuietly(fis);
			 GeneralUtils.closeQuietly(ois);
		 }
		 return recentLinks;
	 }

	
	 public static void removeDocumentFromHashMaps(String filewithAbsolutePath, String workstepId)
	 {
		 boolean found = false;
		 for(Map.Entry<String, PDFDocument> entry1 : sDocumentsToUpload.entrySet()) 
   		 {
			 // A path matches when either string contains the other, so a shorter key can match
			 // several longer paths; only the first matching entry is removed.
			 if(filewithAbsolutePath.contains(entry1.getKey()) || entry1.getKey().contains(filewithAbsolutePath))
			 {
				 for(Map.Entry<String, String>entry2 : sDocumentsToUploadIdRelations.entrySet())
				 {
					 if(entry2.getValue().equals(workstepId))
					 {
						 // Both maps are keyed by the same file path, so the relation entry is
						 // removed with the document's key. The break right after keeps iteration
						 // from going on over the modified map.
						 sDocumentsToUpload.remove(entry1.getKey());
						 sDocumentsToUploadIdRelations.remove(entry1.getKey());
						 found = true;
						 break;
					 }
				 }
				 if(found)
				 {
					 break;
				 }
			 }
		 }
     }
	
	 
	 @SuppressLint("NewApi")
	 public static void uploadDocumentParallelChunked(PDFDocument document, String syncStateId, int threadId, boolean showWorksteplistAfterUpload, boolean showAllErrorsInDialogue)
	 {
		 if(AppContext.isStandaloneApp())
		 {
			 return;
		 }

		 if(document == null)
		 {
			 return;
		 }
		 
		 WorkstepDocument correspondingWorkstepDocument = findTemplateBasedWorkstep(document);
		 PDFDocument documentToGetBytes = document;
		 String workstepId = "";
		 if(correspondingWorkstepDocument != null)
		 {
			 // Without envelopes, the bytes come from the workstep's own document instead of the
			 // one passed in.
			 if(correspondingWorkstepDocument.hasEnvelopes() == false)
			 {
			     documentToGetBytes = correspondingWorkstepDocument.getDocument();
			 }
			 workstepId = correspondingWorkstepDocument.getWorkstepId();
			 // This has to run before the uploader is given sWebService and its server for the
			 // transaction information.
			 AppMembers.sWebService.setURLpre(correspondingWorkstepDocument.mURLpre);
		 }

		 SIGNificantLog.d("uploadDocumentParallelChunked: " + syncStateId);
		 int maxByteSize = documentToGetBytes.getBytes().length;
		 int offset = documentToGetBytes.getBytePosition();

		 SIGNificantLog.d("uploadDocumentParallelChunked - documentToGetBytes.getDocId() = " + documentToGetBytes.getDocId());
		 // If docId == null, then don't upload chunked, instead begin the regular way
		 if(documentToGetBytes.getDocId() == null)
		 {
			 // chunks of 256 KB
			 byte[] byteArray = new byte[262144];
			 // The last chunk is shortened to the bytes left. For example, with 600000 bytes and
			 // offset 524288, the chunk is 75712 bytes.
			 if(maxByteSize - offset < 262144)
			 {
				 byteArray = new byte[maxByteSize - offset];
			 }

			 System.arraycopy(documentToGetBytes.getBytes(), offset, byteArray, 0, byteArray.length);

			 int timetolive = 0;
			 FileInputStream fis = null;
			 if(correspondingWorkstepDocument != null)
			 {
				 try 
				 {
					 // Load XMLString form config files
					 File configFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(correspondingWorkstepDocument.getWorkstepId()) + File.separator +"originalWorkstepConfiguration.xml" );
					 fis = new FileInputStream(configFile);
					 // The resource default is used when the configuration gives no value. Any
					 // read or parse error also falls back to that default.
					 timetolive = XmlHandling.getTimeToLiveFromConfigXML(fis, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
				 } 
				 catch(Exception e) 
				 {
					 e.printStackTrace();
					 timetolive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive));
				 }
				 finally
				 {
					 GeneralUtils.closeQuietly(fis);
				 }
			 }
			 else
			 {
				 // Load XMLString form app ressources
				 timetolive = XmlHandling.getTimeToLiveFromConfigXML(AppContext.mResources.openRawResource(R.raw.createadhocworkstep), Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
			 }

			 // This only lowers the time to live to the non-paying limit and never raises it.
			 if(LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
			 {
				 int nonPayingTimeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));
				 if(timetolive > nonPayingTimeToLive)
				 {
					 SIGNificantLog.d("DocumentImage, uploadDocumentParallelChunked, setting timetolive for nonPayingUser to " + nonPayingTimeToLive);
					 timetolive = nonPayingTimeToLive;
				 }
			 }

			 ConfigChangeAwareDocumentUploadAsyncTask chunkUploader = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			 if(threadId == -1)
			 {
				 // The offset is part of the task id, so each chunk of the same document gets its
				 // own id. A threadId of -1 leaves the thread number out.
				 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + Integer.toString(offset);
			 }
			 else
			 {
				 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + threadId + "_" + Integer.toString(offset);
			 }

			 WorkstepSyncState workstepSyncState = SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.URL, null, Uri.parse("file:///" + document.getFilewithAbsolutePath()), SyncState.downloading);
			 // Progress is counted in kilobytes, so a document under 1024 bytes has a maximum of
			 // 0.
			 workstepSyncState.setProgressMax(maxByteSize/1024);
			 DocumentImage.updateGlobalSyncState();
			 chunkUploader.mSyncStateId = workstepSyncState.getSyncStateId();
			 chunkUploader.setOffset(offset);
			 chunkUploader.setFileId(documentToGetBytes.getDocId());
			 chunkUploader.setChunkBytes(byteArray);
			 chunkUploader.setTimetolive(timetolive);
			 chunkUploader.setWebService(AppMembers.sWebService);
			 chunkUploader.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
			 chunkUploader.setShowErrorDialogInCaseOfError(showAllErrorsInDialogue); // Here errors of each chunk-upload thread will be shown.
			 chunkUploader.setShowWorkstepAfterCreation(showWorksteplistAfterUpload);
			 chunkUploader.setDocumentByteSize(maxByteSize);
			 chunkUploader.setDocumentName(documentToGetBytes.getFileNameOnly());
			 chunkUploader.mWorkstepDocument = correspondingWorkstepDocument;
			 ThreadPool.sharedInstance().enqueue(chunkUploader);
			 
			 offset += byteArray.length;
		 }
		 else
		 {
			 // Upload first chunks, use for-loop to start as many threads as the ThreadPool supports
			 for(int i = 0; i < ThreadPool.sharedInstance().getMaxRunningTasks() && offset < maxByteSize; ++i)
			 {
				 byte[] byteArray = new byte[262144];
				 if(maxByteSize - offset < 262144)
				 {
					 byteArray = new byte[maxByteSize - offset];
				 }

				 System.arraycopy(documentToGetBytes.getBytes(), offset, byteArray, 0, byteArray.length);

				 ConfigChangeAwareDocumentUploadAsyncTask chunkUploader = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				 if(threadId == -1)
				 {
					 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + Integer.toString(offset);
				 }
				 else
				 {
					 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + threadId + "_" + Integer.toString(offset);
				 }
				 chunkUploader.mSyncStateId = syncStateId;
				 chunkUploader.setOffset(offset);
				 chunkUploader.setFileId(documentToGetBytes.getDocId());
				 chunkUploader.setChunkBytes(byteArray);
				 chunkUploader.setWebService(AppMembers.sWebService);
				 chunkUploader.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
				 chunkUploader.setShowErrorDialogInCaseOfError(showAllErrorsInDialogue); // Here errors of each chunk-upload thread will be shown.
				 chunkUploader.setShowWorkstepAfterCreation(showWorksteplistAfterUpload);
				 chunkUploader.mWorkstepDocument = correspondingWorkstepDocument;
				 ThreadPool.sharedInstance().enqueue(chunkUploader);

				 offset += byteArray.length;
			 }
		 }

		 // Stores where the next call has to continue, for example 1048576 after four full chunks
		 // from 0.
		 documentToGetBytes.setBytePosition(offset);
	 }
	  
	 
	/**
	 * prueft, ob die entsprechende id gesetzt ist, wenn es die id zu laden ist, dann wird sie auf den bildschirm geladen!
	 */
	public static void loadPreservedDocumentToScreen()
	{
		Resources r = AppContext.mResources;
    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, es wird das letzte dokument angezeigt, wenn erw\u00fcnscht!)");
    	
		boolean preserveDocument      	= AppContext.mPreferences.getBoolean(r.getString(R.string.pref_key_preserve_active_document), r.getBoolean(R.bool.pref_default_preserve_active_document));
    	long    rememberTime    		= AppContext.mPreferences.getLong(r.getString(R.string.pref_key_preserved_document_locking_ended), -1);
    	long    currentTime     		= Calendar.getInstance().getTimeInMillis();
    	// With the default of -1 and no stored end time, the document never counts as locked.
    	boolean isDocumentPreserved 	= LockPatternHandler.sDocumentLockingEnabled && currentTime < rememberTime;
    	
    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, setting preserve document (=" + preserveDocument + ") | preserve locked document (=" + isDocumentPreserved + ")");
    	
    	// nur laden, wenn diese option gewünscht ist oder das dokument gesperrt bleibt
    	if(preserveDocument | isDocumentPreserved)
    	{
    		String workstepId = AppContext.mPreferences.getString(r.getString(R.string.pref_key_preserved_document), null);
    		
    		try 
    		{
    			// versuchen, eines der enumwerte zu laden!
    			if(AppMembers.sDocumentView != null)
    			{
    				// If the stored value is a BackgroundImageType name, only the background type
    				// is set and no workstep is loaded.
    				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(workstepId);
    			}
			}
    		catch(Exception e) 
			{	
    			if(AppMembers.sDocumentView != null)
    				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
    			
				if(workstepId != null && WorkstepDocumentHandler.mWorkstepDocumentList != null && WorkstepDocumentHandler.mWorkstepDocumentList.size() > 0)
				{					
					WorkstepDocument worksteptodisplay = null;
					for(WorkstepDocument docIt : WorkstepDocumentHandler.mWorkstepDocumentList)
					{
						if(docIt.getWorkstepId().equals(workstepId))
						{
							worksteptodisplay = docIt;
							break;
						}
					}
					
					if(worksteptodisplay != null)
					{
						// The workstep's own URL and credentials are set before the web service is
						// rebuilt, so the load below talks to that workstep's server.
						mWorkstepDocument = worksteptodisplay;
						WebService.setAuthInRequestHeaderProperties(
								mWorkstepDocument.mURLpre, 
								mWorkstepDocument.mServerUsername, 
								mWorkstepDocument.mServerPassword, 
								mWorkstepDocument,
								false);
						AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
	
						SIGNificantLog.i("Significant", "DocumentImage, loadPreservedDocumentToScreen, habe workstepdocument mit id "+workstepId+" aus den prefs gelesen und gefunden und aktiviert!");
						loadWorkstepDocumentToScreen(false, false, true);
						
						if(isDocumentPreserved)
						{
							DateFormat formatter = DateFormat.getTimeInstance();
							Date time = new Date(rememberTime);
							
							Bundle bundle = new Bundle();
							
							if(formatter != null)
							{
								bundle.putString("SPECTATOR_MODE_END_TIME", formatter.format(time));
							}
							else
							{
								bundle.putString("SPECTATOR_MODE_END_TIME", time.toLocaleString());
							}
							
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, bundle);
							// Keeps the document locked until the stored end time.
							LockPatternHandler.lockCurrentWorkstepDocument(rememberTime);
						}
					}
				}
				
				// This also runs when no stored workstep was found, and then refreshes the views
				// with whatever workstep was active before.
				if(mWorkstepDocument != null)
				{
					if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
					
					if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
				}
			}
    	}
	}
	
	/**
	* Lädt eine liste von gescannten workstepId in den internen Datenpool und verknüpft sie mit dem Ziel Server!
	*/
	public static void loadWorkstepsFromNewWorkstepList(ArrayList<String> workstepIds, ArrayList<Folder> folders, String server, int port, String protocol, String path, boolean credentialsFromPrefs)
	{
		if(workstepIds != null && workstepIds.isEmpty() == false)
		{
			String baseUrl = protocol + "://" + server + (port > 0 ? ":" + port : "");
			
			String serverPath = (path == null) ? "" : path;
			String customPath = CheckString.addSlash2Path(serverPath);
			String baseUrlWithPath = baseUrl + customPath;
			
			String urlpre = baseUrlWithPath + "/WorkstepController.";

	    	int currentFolderIndex = 0;

	    	if(mWorkstepDocumentList == null)
	    	{
	    		SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mWorkstepDocumentList!");
	    		mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
	    	}
	    	
	    	// After the loop, this refers to the workstep of the last id in the list.
	    	mWorkstepDocument = null;
			for(String id : workstepIds)
			{
				// See if Workstep is already in the local list, but ignore old entries (if the server urlpre differs)
				boolean workstepAlreadyInList = false;
				for(WorkstepDocument wd : mWorkstepDocumentList)
				{
					// The id alone is not enough. The controller URL has to match too, ignoring
					// case, or an entry from another server would be reused.
					if(	wd.getWorkstepId().equals(id) && 
						wd.mURLpre.equalsIgnoreCase(urlpre))
					{
						workstepAlreadyInList = true;
						SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, eintrag mit id "+id+" wurde schon in recent list gefunden, und wird ignoriert!");
						
						// setzen des gescannten Docs!
						mWorkstepDocument = wd;
						WebService.setAuthInRequestHeaderProperties(
								mWorkstepDocument.mURLpre, 
								mWorkstepDocument.mServerUsername, 
								mWorkstepDocument.mServerPassword, 
								mWorkstepDocument,
								false);
						AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
						
						break;
					}
				}
				
				if(workstepAlreadyInList == false)
				{
					// Activate workstep link, this will load infos later on separately in the background, to not block here
					SIGNificantLog.i("Significant", "DocumentImage, loadWorkstepDocumentFromUri, create new local workstep document with id " + id + " from server url " + baseUrlWithPath);

					mWorkstepDocument = new WorkstepDocument(id);
					mWorkstepDocument.mPageIndex = 0; // start at the first page
					mWorkstepDocument.mDocRefNumber = 1;
					mWorkstepDocument.mURLpre = urlpre;
					// Folders are taken by position, so the list needs an entry for every workstep
					// id.
					mWorkstepDocument.mFolder = folders.get(currentFolderIndex);

					boolean saveCredentials = (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials)));
					SIGNificantLog.d("DocumentImage, loadWorkstepDocumentFromUri, save-checkbox: " + saveCredentials);

		 			if(saveCredentials)
		 			{
		 				// When credentials are not saved, they are tied to the current session id.
		 				mWorkstepDocument.mUseCredentialsOnlyInSessionId = null;
		 			}
		 			else
		 			{
		 				mWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
		 			}
		 			
		 			String username = null;
		 			String password = null;
		 			if(!credentialsFromPrefs)
		 			{
		 				String encodedLoginString = AppMembers.sRequestHeaderProperties.get("Authorization");
						if(encodedLoginString != null)
				         {
							String[] temp2 = encodedLoginString.split(":");
				        	// Username and password stay null unless the Authorization value
				        	// contains a colon.
				        	if(temp2.length > 1)
				        	{
				        		username = temp2[0];
				        		password = temp2[1];
				        	}
	      				 }
		 			}
		 			else
		 			{
		 				SharedPreferences p = AppContext.mPreferences;
		 				Resources r = AppContext.mResources;
		 				username = p.getString(r.getString(R.string.pref_key_server_username), "");
		 				password = p.getString(r.getString(R.string.pref_key_server_password), "");
		 			}
					 			
		 			WebService.setAuthInRequestHeaderProperties(
		 					baseUrlWithPath, 
		 					username, 
		 					password, 
		 					mWorkstepDocument,
		 					credentialsFromPrefs);
					AppMembers.sWebService = new WebService(urlpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
					
					// mimic the usual load-behaviour of a pdf document file
					mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
					mWorkstepDocument.getDocument().useDefaultNames();
					
					mWorkstepDocumentList.add(mWorkstepDocument);
					
					if(FolderHandler.sFolderList != null)
					{
						FolderHandler.sFolderList.addFolder(mWorkstepDocument.mFolder);
					}
					
					// The list is sorted after each addition, so it stays in order while further
					// ids are handled.
					Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());

					// uri handling for controller urls
					String uriWithSchemeAndHost = AppMembers.sUrlKeySignificantScheme + "://launch.signing-app.example";
					String uriWithWorkstepId = uriWithSchemeAndHost + "?WorkstepId=" + id;
					String uriWithServerUrl = uriWithWorkstepId + "&server=" + server;
					if(port > 0)
					{
						uriWithServerUrl = uriWithServerUrl + "&port=" + port;
					}
					if(serverPath.trim().length() > 0)
					{
						uriWithServerUrl = uriWithServerUrl + "&path=" + serverPath;
					}
					uriWithServerUrl = uriWithServerUrl + "&" + "protocol=" + protocol;
					
					Uri targetUri = Uri.parse(uriWithServerUrl);
					
					// add a workstep link sync state, so the workstep document gets downloaded
					SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepLink, mWorkstepDocument, targetUri, SyncState.downloading);
					
					DocumentImage.updateGlobalSyncState();
				}
				else
				{
					// Update sync state, so these workstep links get (re)synced
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(id, SyncState.downloading);
					DocumentImage.updateGlobalSyncState();
				}
				
				// The index also advances for ids that were already in the list, so it keeps pace
				// with workstepIds.
				++currentFolderIndex;
			}
			
			// Once the loop has run, mWorkstepDocument is set. The background download therefore
			// only starts when the last workstep already has info and all its page images.
			if(mWorkstepDocument == null || 
				(mWorkstepDocument != null && 
				 mWorkstepDocument.mWorkstepInfo != null &&
				 mWorkstepDocument.allPageImagesDownloaded()))
			{
				startWorkstepDownloadInBackground();
			}
		}
	}
}
