package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asynchroner Handler für die Verarbeitung von Rückgaben an
 * config change aware WebService Zugriffen.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
	/**
	 * Handles the result of a GetFileWithIdChunk call and downloads the attachment chunk by chunk.
	 */
	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult( GenericWebServiceAsyncTaskReturnType result )
	{
		if ( result == null )
		{
			SIGNificantLog.d( "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, result war null!" );
			
			AppContext.mCurrentActivity.removeDialog( 55 );
			DialogHandler.getInstance().mProgressDialog = null;
			
			ThreadPool.sharedInstance()
			.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
			
			// The built-in dialog is shown only when the SDK error callback returns false. A true
			// return suppresses it.
			if ( !SdkManager.sharedInstance().onWebServiceResultError( null, null, null, null ) )
			{
				DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
			}
			
			return;
		}
		
		// Locks on the result object, so handling of the same result is serialized. A result whose
		// task ID is not found in the thread pool is ignored with no dialog change.
		synchronized ( result )
		{
			// hole zuerst result und webservice status
			WebServiceResult webServiceResult = result.getResult();
			
			// hole mir jetzt den alten worker task aus dem store
			ConfigChangeAwareGetFileWithIdChunkAsyncTask oldTask =
			(ConfigChangeAwareGetFileWithIdChunkAsyncTask) ThreadPool.sharedInstance().get( result.getTaskID() );
			
			// wenn wir dort überhaupt was gefunden haben, handeln wir auch dementsprechend
			if ( oldTask != null )
			{
				if ( webServiceResult == null )
				{
					ThreadPool.sharedInstance().remove( oldTask.mTaskID );
					oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
					
					SIGNificantLog.d( "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, webserviceresult war null!" );
					
					AppContext.mCurrentActivity.removeDialog( 55 );
					DialogHandler.getInstance().mProgressDialog = null;
					
					ThreadPool.sharedInstance()
					.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
					
					if ( !SdkManager.sharedInstance().onWebServiceResultError( null,
																				WebServiceCall.GetFileWithIdChunk_v3,
																				result.getException(),
																				null ) )
					{
						DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
					}
					
					return;
				}
				
				String workstepId = null;
				if ( oldTask.mWorkstepDocument != null )
				{
					// May stay null and is passed as is to the error callbacks.
					workstepId = oldTask.mWorkstepDocument.getWorkstepId();
				}
				
				Attachment currentAttachment = null;
				
				// the cases are ordinals of WebServiceResult
				switch ( webServiceResult.ordinal() )
				{
					// Every path of this case ends in a return, so nothing falls through into the
					// following cases.
					case 5:
					{
						Class resultClass = result.getClass();
						// Only this exact return type carries chunk data. Any other class,
						// including subclasses, is treated as a wrong result.
						if ( resultClass == GetFileWithIdChunk_v3_ReturnType.class )
						{
							GetFileWithIdChunk_v3_ReturnType fileChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;
							
							ThreadPool.sharedInstance().remove( oldTask.mTaskID );
							oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
							
							currentAttachment = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.getAttachmentById( fileChunkResult.getDocumentId() );
							
							if ( fileChunkResult.getDocumentId() != null )
							{
								// A non-negative size marks the first chunk. It carries the total
								// file size, which is used below to allocate the buffer and set
								// the progress maximum.
								if ( (int) fileChunkResult.getFileSize() < 0 )
								{
									// a negative file size marks a further chunk of a file
									// whose download has already been started
									if ( fileChunkResult.getSourceFileContent() != null )
									{
										if ( currentAttachment == null )
										{
											AppContext.mCurrentActivity.removeDialog( 55 );
											DialogHandler.getInstance().mProgressDialog = null;
											
											ThreadPool.sharedInstance()
											.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
											
											if ( !SdkManager.sharedInstance()
											.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																		WebServiceCall.GetFileWithIdChunk_v3,
																		null,
																		workstepId ) )
											{
												DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
											}
											return;
										}
										
										// copy new chunk into our file byte array
										if ( currentAttachment.getBytes().length >= (int) fileChunkResult.getChunkStartIndex()
										+ fileChunkResult.getChunkLength() )
										{
											// copy the file data chunk of current getFileWithIdChunk
											// call into
											// our file holding byte array
											System.arraycopy( fileChunkResult.getSourceFileContent(),
																0,
																currentAttachment.getBytes(),
																(int) fileChunkResult.getChunkStartIndex(),
																fileChunkResult.getChunkLength() );
											
											// update current processed file byte array
											currentAttachment.setBytesProcessed( currentAttachment.getBytesProcessed()
											+ fileChunkResult.getChunkLength() );
										}
										else
										{
											AppContext.mCurrentActivity.removeDialog( 55 );
											DialogHandler.getInstance().mProgressDialog = null;
											
											ThreadPool.sharedInstance()
											.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
											
											if ( !SdkManager.sharedInstance()
											.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																		WebServiceCall.GetFileWithIdChunk_v3,
																		null,
																		workstepId ) )
											{
												DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
											}
										}
									}
									
									// update the progress dialog that displays how much data we
									// already loaded of current file
									if ( DialogHandler.getInstance().mProgressDialog != null )
									{
										// Progress is set in units of 1024 bytes, so 5000
										// processed bytes show as 4.
										DialogHandler.getInstance().mProgressDialog.setProgress( currentAttachment.getBytesProcessed() / 1024 );
									}
									
									// The download is complete once the processed bytes reach the
									// buffer length. Until then the next chunk is requested and
									// this handler returns, to be called again with that chunk's
									// result.
									if ( currentAttachment.getBytesProcessed() < currentAttachment.getBytes().length )
									{
										// if we have data for a file and want to append more,
										// download the next chunks from this file
										WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks( WorkstepDocumentHandler.mWorkstepDocument,
																									currentAttachment );
										// Returns with the progress dialog still open, because the
										// download continues.
										return;
									}
									AppContext.mCurrentActivity.removeDialog( 55 );
									DialogHandler.getInstance().mProgressDialog = null;
									
									FileOutputStream fos = null;
									
									String fileName = currentAttachment.getFilename();
									// Stands for the workstep directory and serves only as the
									// base for the containment check. Both paths use the handler's
									// current workstep document, not the task's.
									File workstepDir = new File( AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile( WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() ),
																	"" );
									File file = new File( AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile( WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() ),
															fileName );
									
									try
									{
										// This check runs before the output stream is opened, so
										// no file is created outside the workstep directory. The
										// thrown IOException takes the same path as a write
										// failure: a FileWriteError is reported and the error
										// dialog is shown.
										if ( !isInsideDirectory( workstepDir, file ) )
										{
											throw new IOException( "attachment file name points outside of the workstep directory: " + fileName );
										}
										SIGNificantLog.i( "Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + file );
										fos = new FileOutputStream( file );
										fos.write( currentAttachment.getBytes() );
										// The cached flag and path are set only after the write
										// succeeded. Releasing the in-memory bytes afterwards
										// means later readers must use the stored path.
										currentAttachment.setCached2Disk( true );
										currentAttachment.setPath2File( file.getAbsolutePath() );
										currentAttachment.setBytes( null );
									}
									catch ( IOException e )
									{
										e.printStackTrace();
										SdkManager.sharedInstance()
										.onSDKError( ApplicationEventListener.SDKError.FileWriteError,
														e,
														workstepId );
										SIGNificantLog.e( "Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
															e );
										DialogHandler.getInstance()
										.showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
										return;
									}
									catch ( NullPointerException e )
									{
										// A NullPointerException inside the write block is handled
										// exactly like a write failure.
										e.printStackTrace();
										SdkManager.sharedInstance()
										.onSDKError( ApplicationEventListener.SDKError.FileWriteError,
														e,
														workstepId );
										SIGNificantLog.e( "Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
															e );
										DialogHandler.getInstance()
										.showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
										return;
									}
									finally
									{
										// Runs on success and on every early return above. The
										// stream is still null if the directory check or the
										// stream constructor failed.
										GeneralUtils.closeQuietly( fos );
									}
									
									// The drawer is updated and the file shown only after it was
									// written to disk.
									NavigationDrawerHandler.sharedInstance()
									.updateNavigationDrawer( NavigationDrawerModes.AttachmentList );
									
									AttachAndAppendHandler.showAttachmentFile( file );
									
									return;
								}
								
								// start downloading a new file, so create the initial progress
								// dialog for doing so
								Bundle args = new Bundle();
								
								args.putString( "progress_dialog_message",
												AppContext.mResources.getString( R.string.progressDialogDefaultMessage ) );
								args.putString( "progress_dialog_title",
												AppContext.mResources.getString( R.string.progressDialogDownloadAttachmentTitle ) );
								args.putInt( "progress_dialog_style",
												ProgressDialog.STYLE_HORIZONTAL );
								args.putInt( "progress_dialog_max",
												(int) fileChunkResult.getFileSize() );
								
								DialogHandler.refreshAlertDialog( 55,
																	false,
																	args );
								
								byte[] fileContent = null;
								try
								{
									// The whole file is held in memory at once. An
									// OutOfMemoryError is caught, so a file too large to hold
									// reports an error instead of ending the process.
									fileContent = new byte[(int) fileChunkResult.getFileSize()];
								}
								catch ( OutOfMemoryError e )
								{
									e.printStackTrace();
									
									AppContext.mCurrentActivity.removeDialog( 55 );
									DialogHandler.getInstance().mProgressDialog = null;
									
									SdkManager.sharedInstance()
									.onSDKError( ApplicationEventListener.SDKError.OutOfMemoryError,
													null,
													workstepId );
									SIGNificantLog.e( "Significant",
														"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, "
																+ "beim result von GetFileInformation_v2, OutOfMemoryError, konnte bytearray nicht anlegen!",
														null );
									
									DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY );
									return;
								}
								
								// The attachment looked up by the document ID may not exist. In
								// that case the buffer is dropped and a wrong-result error is
								// reported.
								if ( currentAttachment != null )
								{
									currentAttachment.setBytes( fileContent );
									// Position and processed count are reset before the first
									// chunk request, so progress and the completion check start
									// from zero for this file.
									currentAttachment.setBytePosition( 0 );
									currentAttachment.setBytesProcessed( 0 );
									
									WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks( WorkstepDocumentHandler.mWorkstepDocument,
																								currentAttachment );
									return;
								}
								else
								{
									AppContext.mCurrentActivity.removeDialog( 55 );
									DialogHandler.getInstance().mProgressDialog = null;
									
									ThreadPool.sharedInstance()
									.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
									
									if ( !SdkManager.sharedInstance()
									.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																WebServiceCall.GetFileWithIdChunk_v3,
																null,
																workstepId ) )
									{
										DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
									}
									return;
								}
							}
							else
							{
								AppContext.mCurrentActivity.removeDialog( 55 );
								DialogHandler.getInstance().mProgressDialog = null;
								
								ThreadPool.sharedInstance()
								.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
								
								if ( !SdkManager.sharedInstance()
								.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
															WebServiceCall.GetFileWithIdChunk_v3,
															null,
															workstepId ) )
								{
									DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
								}
								return;
							}
						}
						else
						{
							AppContext.mCurrentActivity.removeDialog( 55 );
							DialogHandler.getInstance().mProgressDialog = null;
							
							ThreadPool.sharedInstance()
							.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
							
							if ( !SdkManager.sharedInstance().onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																						WebServiceCall.GetFileWithIdChunk_v3,
																						null,
																						workstepId ) )
							{
								DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
								
							}
							return;
						}
						
					}
					
					// Unlike the other error paths, this one leaves tasks of type
					// ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask in the pool and shows the
					// network error dialog.
					case 72:
					case 48:
					{
						ThreadPool.sharedInstance().remove( oldTask.mTaskID );
						oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
						
						SIGNificantLog.e( "Significant",
											"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any network error!",
											null );
						
						AppContext.mCurrentActivity.removeDialog( 55 );
						DialogHandler.getInstance().mProgressDialog = null;
						
						if ( !SdkManager.sharedInstance().onWebServiceResultError( webServiceResult,
																					WebServiceCall.GetFileWithIdChunk_v3,
																					result.getException(),
																					workstepId ) )
						{
							DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC );
						}
						return;
					}
					
					case 57:
					case 47:
					case 49:
					case 59:
					case 54:
					{
						ThreadPool.sharedInstance().remove( oldTask.mTaskID );
						oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
						
						// Only this group of results clears the actions pending after sync.
						Action2CallAfterSyncHandler.clear();
						
						SIGNificantLog.e( "Significant",
											"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any generic error!",
											null );
						
						AppContext.mCurrentActivity.removeDialog( 55 );
						DialogHandler.getInstance().mProgressDialog = null;
						
						ThreadPool.sharedInstance()
						.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
						
						if ( !SdkManager.sharedInstance().onWebServiceResultError( webServiceResult,
																					WebServiceCall.GetFileWithIdChunk_v3,
																					result.getException(),
																					workstepId ) )
						{
							DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
						}
						return;
					}
				}
			}
			
		}
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links, so a file
	 * name such as "../x" is caught even though the plain path looks inside the directory.
	 * Canonicalization can throw an IOException, which goes to the caller's catch block.
	 */
	private static boolean isInsideDirectory( File dir, File file ) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A trailing separator is appended so that a sibling such as "/data/wsX/a" does not match
		// the directory "/data/ws". The directory itself, "/data/ws", does not match either. A
		// path that already ends in a separator, such as "/", is kept unchanged.
		String prefix = dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
		return filePath.startsWith( prefix );
	}
	
}
