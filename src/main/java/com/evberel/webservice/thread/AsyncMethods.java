/*
 * Static helpers that each make one web service call through a passed-in WebService, parse the XML
 * reply into a WorkstepControllerResult, and wrap the outcome in a result object that carries a
 * WebServiceResult code and, for most failures, the caught exception. The class keeps no state of
 * its own beyond two constants, and the WebService and transaction-info string are handed straight
 * through to every call. Failures become codes instead of being thrown: an IOException is split
 * into ServerAuthentication_Error or a network code by WebService.check4AuthError, judged only
 * from its message. Signing and finishing first send text annotations through
 * addTypewriterAnnotations_v2, and signing then fetches a hash binding before the sign call. Ad
 * hoc and Adobe workstep creation read each document's doc id, which the whole-document upload
 * sets from the server reply, so that upload has to come first.
 */
package com.evberel.webservice.thread;

import android.content.Context;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.AnnotationConfigElementParser;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.HashBinding;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.ui.Thumbnail;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentHashInformation;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepId;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class AsyncMethods {
	/**
	 * Byte size of one upload chunk; a full chunk of 262144 bytes grows to 349528 characters (4 ×
	 * ceil(262144 / 3)) once uploadDocumentChunkForAdhocWorkstepCreation Base64-encodes it.
	 */
	public static final int UPLOADCHUNKSIZE = 256 * 1024; //262144 equals 256 kb
	public static final int DEFAULTCACHEPAGENUMBER = 2;
	
	/**
	 * Unpacks the download parameters, runs the fetch-and-cache helper, and reports PagePNGBytes
	 * whenever the helper returns normally. That includes the helper's early returns, which leave
	 * the reference uncached, so the BitmapReference's cached flag, not this code, shows whether a
	 * file was written.
	 */
	public static GenericWebServiceAsyncTaskReturnType RetrieveSinglePagePNG(ImageDownloadParameters idp) {
		GenericWebServiceAsyncTaskReturnType retVal;
		WebServiceResult resultTmp;
		Exception ex = null;
		
		try {
			internalRetrieveBitmapAndCache2Disk(idp.getPagenumber(), idp.getDocRefNumber(), idp.getBitmapReference(), idp.getWorkstepId(), idp.getPDFDocument(), idp.getWebService(), idp.getUsedGfxFormat(), idp.getTransactioninfoXMLString());
			resultTmp = WebServiceResult.PagePNGBytes;
		} catch (OutOfMemoryException e) {
			SIGNificantLog.d("AsyncMethods, RetrievePagePNG, , OutOfMemoryException!");
			ex = e;
			resultTmp = WebServiceResult.OutOfMemoryError;
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			ex = e;
			resultTmp = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			e.printStackTrace();
			ex = e;
			// The choice is made from the exception message alone: when check4AuthError accepts it
			// the caller sees an authentication failure, otherwise a generic network error.
			resultTmp = WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error :
																	 WebServiceResult.Network_Generic_Error;
		} catch (NoInternetException e) {
			e.printStackTrace();
			ex = e;
			resultTmp = WebServiceResult.NoInternetConnection;
		} catch (Exception e) {
			e.printStackTrace();
			ex = e;
			resultTmp = WebServiceResult.WebService_Generic_Error;
		}		
		// setException is called on the success path too, with a null exception, so a result
		// without an exception means the helper returned normally.
		retVal = new GenericWebServiceAsyncTaskReturnType(resultTmp);
		retVal.setException(ex);

		return retVal;
	}
	
	// an already cached file is reused as it is
	private static void internalRetrieveBitmapAndCache2Disk(int pageNumber, int docRefNumber, BitmapReference r , String workstepId, PDFDocument document, WebService webservice, String usedGfxFormat, String transactionInfo) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException {
		// Only workstepId's presence is checked; the download itself is keyed by the reference's
		// doc id. pageNumber, docRefNumber, document and usedGfxFormat are used only to build the
		// cache file name.
		WorkstepControllerResult result;

		if (!r.isCached2Disk())
		{
			if (workstepId != null)
			{
	    		// The file is requested by the BitmapReference's doc id, not by page number, so
	    		// the server decides which image comes back for this reference.
	    		result = WorkstepControllerResult.FromXmlString(webservice.GetFileWithId_v2(r.getDocId(), transactionInfo));

	    		// A null reply or any non-ok base result only logs and returns, leaving the
	    		// reference uncached and throwing nothing, so the caller still reports success.
	    		if (result != null && result.mBaseResult == BaseResult.ok)
	    		{
	    			FileContainer fileContainer = null;
	    			try
	    			{
						// A FileContainer that FromXmlElement rejects with
						// IllegalArgumentException ends the method quietly after logging; nothing
						// is written and the reference stays uncached.
						fileContainer = FileContainer.FromXmlElement(result.mOkInfo.getChild ("FileContainer"));
	    			}
					catch (IllegalArgumentException exception)
					{
						exception.printStackTrace();
						SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, error: " + exception.getLocalizedMessage ());
						return;
					}

					// Example: document name "contract", docRefNumber 1, page 3, workstep "W1" and
					// format "png" give "contract_(1)_3_WorkstepId_W1.png" before invalid
					// file-name characters are replaced.
					String fileNameTemp = document.getFileNameOnly() + "_" + "(" + docRefNumber + ")_" + pageNumber + "_WorkstepId_" + workstepId + "." + usedGfxFormat;
					if (fileContainer != null)
					{
						FileOutputStream os = null;

						String fileNameTemp4FileName = CheckString.replaceInvalidFilenameString(fileNameTemp);
						// A preset path on the reference takes priority and is written to
						// directly; an empty string counts the same as null and falls back to a
						// private app file.
						boolean overrideDisk2CacheFileName = r.getPath2File() != null && r.getPath2File().length() > 0;
						try {
							// openFileOutput with MODE_PRIVATE creates or overwrites the file in
							// the app's own files directory, the same directory used below to
							// record the path.
							if (overrideDisk2CacheFileName)
								os = new FileOutputStream(r.getPath2File());
							else
								os = AppContext.mContext.openFileOutput(fileNameTemp4FileName, Context.MODE_PRIVATE);

							// The whole decoded source content is written in one call, so the file
							// holds exactly the bytes the server sent for this reference.
							os.write(fileContainer.getSourceFileContent());
						}
						catch (Exception ex)
						{
							return;
						}
						finally {
							// Runs on both the normal path and the early return above, so the
							// stream is closed whether or not the write succeeded.
							GeneralUtils.closeQuietly(os);
						}

						// Only the private-file case needs its path recorded, built from
						// getFilesDir plus the sanitized name so it points at the file
						// openFileOutput just wrote.
						if (!overrideDisk2CacheFileName)
							r.setPath2File(AppContext.mContext.getFilesDir() + File.separator + fileNameTemp4FileName);
						// The flag is set before the thumbnail is made, so the next call skips the
						// download even if thumbnail creation fails.
						r.setCached2Disk(true);
						
						// The thumbnail is built from the reference, so its path and cached flag
						// must already be set at this point.
						Thumbnail.createAndSaveThumbnail(r);
					}
					else	{
						SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, fileContainer ist NULL!");
					}
	    		}
    			else
    			{
    				SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, GetFileWithId_v1 returned " + (result != null ? result.mBaseResult : null));
    			}
			}
			else
			{
				SIGNificantLog.d("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, weder mDocId noch mWorkstepId vorhanden, Abbruch!");
			}
		}
	}
	
	//##################################################################################################
	//####################################################finishWorkstep_v2#############################

	public static GenericWorkstepControllerReturnTypeClass finishWorkstep_v2(
			ArrayList<WorkstepWebserviceRequestData> webserviceRequestData,
			String workstepId, WebService webservice, String transactionInfo) {
		
		// Expects at least one entry in webserviceRequestData, since only index 0 is read. Any
		// annotations are sent first, then the workstep is finished; on success the finish reply
		// replaces the annotation result.
		WorkstepControllerResult result = null;
		WebServiceResult resultTmp;
		Exception exception = null;
		
		try
		{
			// If the finish call throws, result keeps this annotation result in the OutOfMemory,
			// wrong-result, XML and SOAP-fault branches, while the authentication, no-internet and
			// IO branches set it back to null.
			result = addTypewriterAnnotations_v2(webserviceRequestData.get(0).mTextAnnotations, workstepId, webservice, transactionInfo);
			String xml = webservice.FinishWorkstep_v2(workstepId, transactionInfo);
			result = WorkstepControllerResult.FromXmlString(xml);
			resultTmp = WebServiceResult.FinishedWorkstep_v1;
		}
		catch (NtlmAuthenticationException e)
		{
			// Unlike the other branches, the authentication and no-internet branches leave
			// exception null, so callers receive only the code.
			e.printStackTrace();
			result = null;
			resultTmp = WebServiceResult.ServerAuthentication_Error;
		}
		catch (NoInternetException e)
		{
			e.printStackTrace();
			result = null;
			resultTmp = WebServiceResult.NoInternetConnection;
		}
		catch (OutOfMemoryException e)
		{
			exception = e;
			resultTmp = WebServiceResult.OutOfMemoryError;
		}
		catch (WebServiceWrongResultException e)
		{
			e.printStackTrace();
			exception = e;
			resultTmp = WebServiceResult.WebService_Wrong_Result_Error;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			exception = e;
			result = null;
			// network errors other than authentication failures are still reported as finished
			resultTmp = WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error :
																	 WebServiceResult.FinishedWorkstep_v1;
		}
		catch (XmlPullParserException | WebServiceSoapFaultException e)
		{
			// XML parse errors and SOAP faults share one generic code; this method has no catch
			// for other exceptions, so anything not listed here reaches the caller.
			e.printStackTrace();
			exception = e;
			resultTmp = WebServiceResult.WebService_Generic_Error;
		}
		
		return new GenericWorkstepControllerReturnTypeClass(result, resultTmp, exception);
	}
	
	//##################################################################################################
	//########################################GetWorkstepInformation_v2#######################################
	
	public static GenericWorkstepControllerReturnTypeClass getWorkstepInformation_v2(String mWorkstepId, WebService webservice, String transactionInfo)
	{	
		// On success the code is WorkstepInformation_v1 whatever the parsed base result is, so
		// callers must read ok or error from the WorkstepControllerResult itself.
		GenericWorkstepControllerReturnTypeClass toReturn;
		try {
			// The workstep id is written to the debug log on every call.
			SIGNificantLog.d("AsyncMethods: Calling GetWorkstepInformation_v2 for workstep " + mWorkstepId);

			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(webservice.GetWorkstepInformation_v2(mWorkstepId, transactionInfo));
	
			toReturn = new GenericWorkstepControllerReturnTypeClass(result);
			toReturn.setWebServiceResult(WebServiceResult.WorkstepInformation_v1);
		} catch (OutOfMemoryException e) {
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.OutOfMemoryError, e);
			toReturn.setException(e);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.WebService_Wrong_Result_Error, e);
			toReturn.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			if (WebService.check4AuthError(e.getMessage())) {
				toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.ServerAuthentication_Error, e);
			} else {
				toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.Network_Generic_Error, e);
			}
			toReturn.setException(e);
		} catch (NoInternetException e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.NoInternetConnection, e);
			toReturn.setException(e);
		} catch (Exception e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.WebService_Generic_Error, e);
			toReturn.setException(e);
		}
		return toReturn;
	}
	
	//##################################################################################################
	//####################################################getClientLicenseInformation_v1################
	
	public static GenericWorkstepControllerReturnTypeClass getClientLicenseInformation_v1(WebService webservice, String transactionInfo)
	{	
		// Follows the same pattern as getWorkstepInformation_v2 without a workstep id; unlike that
		// method there is no separate NoInternetException branch, so the four catches below are
		// the only mappings.
		GenericWorkstepControllerReturnTypeClass toReturn;
		try {
			// The full transaction-info string is written to the debug log.
			SIGNificantLog.d("AsyncMethods: Calling getClientLicenseInformation_v1 for transactionInformation " + transactionInfo);

			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(webservice.GetClientLicenseInformation_v1(transactionInfo));
			
			toReturn = new GenericWorkstepControllerReturnTypeClass(result);
			// As in the workstep-information call, this code only means the call and parse did not
			// throw; the server's own ok or error lives in the parsed result.
			toReturn.setWebServiceResult(WebServiceResult.ClientLicenseInformation_v1);
		} catch (OutOfMemoryException e) {
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.OutOfMemoryError, e);
			toReturn.setException(e);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.WebService_Wrong_Result_Error, e);
			toReturn.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			if (WebService.check4AuthError(e.getMessage())) {
				toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.ServerAuthentication_Error, e);
			} else {
				toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.Network_Generic_Error, e);
			}
			toReturn.setException(e);
		} catch (Exception e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.WebService_Generic_Error, e);
			toReturn.setException(e);
		}
		return toReturn;
	}
	
	//##################################################################################################
	//####################################################getOriginalWorkstepConfiguration_v1#############
	
	public static GenericWorkstepControllerReturnTypeClass getOriginalWorkstepConfiguration_v1(WebService webservice, String workstepId, String transactionInfo)
	{
		// Each failure builds the result with a null controller result and its code through the
		// two-argument constructor, then attaches the exception; there is no separate no-internet
		// code in this method.
		GenericWorkstepControllerReturnTypeClass toReturn;		
		try {
			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(webservice.GetOriginalWorkstepConfiguration_v1(workstepId, transactionInfo));
	
			// The success code is passed to the constructor here rather than set afterwards, but
			// it carries the same meaning: the call and the parse did not throw.
			toReturn = new GenericWorkstepControllerReturnTypeClass(result,
					WebServiceResult.OriginalWorkstepConfiguration_v1);
		} catch (OutOfMemoryException e) {
			toReturn = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.OutOfMemoryError);
			toReturn.setException(e);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.WebService_Wrong_Result_Error);
			toReturn.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			if (WebService.check4AuthError(e.getMessage())) {
				toReturn = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.ServerAuthentication_Error);
			} else {
				toReturn = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.Network_Generic_Error);
			}
			toReturn.setException(e);
		} catch (Exception e) {
			e.printStackTrace();
			toReturn = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.WebService_Generic_Error);
			toReturn.setException(e);
		}
		return toReturn;
	}
	
	//##################################################################################################
	//####################################################GetWorkstepDocumentImages_v2#####################
	
	public static GenericWorkstepControllerReturnTypeClass getWorkstepDocumentImages_v2(String workstepId,
			WebService webservice, Element elementImageFormatParams, String transactionInfo) {
		
		// Result starts as null and the code starts as the success value; only a catch changes the
		// code, so the single construction below serves both the success and failure paths.
		WorkstepControllerResult result = null;
		WebServiceResult resultTmp = WebServiceResult.WorkstepDocumentImages_v1;
		Exception exception = null;
		
		try {
			// elementImageFormatParams is passed to the service unchanged; this method does not
			// read or check it.
			String xml = webservice.GetWorkstepDocumentImages_v2(workstepId, elementImageFormatParams, transactionInfo);
			result = WorkstepControllerResult
					.FromXmlString(xml);
		} catch (OutOfMemoryException e) {
			resultTmp = WebServiceResult.OutOfMemoryError;
			exception = e;
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			exception = e;
			resultTmp = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			e.printStackTrace();
			exception = e;
			resultTmp = WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error :
																	 WebServiceResult.Network_Generic_Error;			
		} catch (NoInternetException e) {
			e.printStackTrace();
			exception = e;
			resultTmp = WebServiceResult.NoInternetConnection;
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
			resultTmp = WebServiceResult.WebService_Generic_Error;
		}
		GenericWorkstepControllerReturnTypeClass toReturn = new GenericWorkstepControllerReturnTypeClass(result, resultTmp);
		toReturn.setException(exception);
		return toReturn;
	}
	
	//##################################################################################################
	//####################################################signWorkstepDocument_v2#########################
	
	public static GenericWorkstepControllerReturnTypeClass signWorkstepDocument_v2(
			ArrayList<WorkstepWebserviceRequestData> webserviceRequestData,
			String workstepId, WebService webservice, String transactionInfo) {
		
		// Only the first entry is used, and this read happens before the try, so an empty list
		// throws IndexOutOfBoundsException to the caller instead of becoming a code.
		WorkstepWebserviceRequestData firstDocumentData = webserviceRequestData.get(0);		
		WorkstepControllerResult result = null;
		WebServiceResult resultTmp;
		Exception exception = null;
		
		try
		{
			// Steps run in a fixed order: annotations go to the server, then the hash for this
			// docRefNumber is fetched and set as the binding on the signature data, and only then
			// is ToXml called to serialize the config for the sign request.
			result = addTypewriterAnnotations_v2(firstDocumentData.mTextAnnotations, workstepId, webservice, transactionInfo);
			HashBinding hashBinding = retrieveDocumentHashForDocumentBinding_v2(workstepId, webservice, transactionInfo, firstDocumentData.mDocRefNumber);
			// retrieveDocumentHashForDocumentBinding_v2 returns null when the reply has no ok
			// info, and that null is passed to setBinding as it is.
			firstDocumentData.mSignatureConfig.mSignatureData.setBinding(hashBinding);
			// On success this reply replaces the annotation result, so callers see only the
			// outcome of the sign call.
			result = WorkstepControllerResult.FromXmlString(webservice.SignWorkstepDocument_v2(workstepId, firstDocumentData.mSignatureConfig.ToXml(), transactionInfo));
			resultTmp = WebServiceResult.SignedWorkstepDocument_v1;
		}
		catch (OutOfMemoryException ex)
		{
			resultTmp = WebServiceResult.OutOfMemoryError;
			exception = ex;
		}
		catch (WebServiceWrongResultException ex)
		{
			exception = ex;
			ex.printStackTrace();
			resultTmp = WebServiceResult.WebService_Wrong_Result_Error;
		}
		catch (IOException ex)
		{
			exception = ex;
			ex.printStackTrace();
			result = null;
			// Example: a non-authentication IO failure with mUseBioVerification true gives
			// Network_Generic_Error; with it false the same failure gives
			// SignedWorkstepDocument_v1, with result null and the exception attached.
			resultTmp = WebService.check4AuthError(ex.getMessage()) ? WebServiceResult.ServerAuthentication_Error :
																	  firstDocumentData.mUseBioVerification ? WebServiceResult.Network_Generic_Error : WebServiceResult.SignedWorkstepDocument_v1;
		}
		catch (Exception ex)
		{
			// Failures not matched above, among them XML, SOAP-fault, NTLM and no-internet
			// exceptions, all map to WebService_Unknown_Error here.
			exception = ex;
			ex.printStackTrace();
			resultTmp = WebServiceResult.WebService_Unknown_Error;
		}
		
		return new GenericWorkstepControllerReturnTypeClass(result, resultTmp, exception);
	}
	
	//##################################################################################################
	//#############################adhoc workstep creation#########################################

	public static GenericWebServiceAsyncTaskReturnType uploadDocumentChunkForAdhocWorkstepCreation(WebService webservice, String documentId, long startPosition, byte[] documentBytes, String transactionInfo) {
		// Encodes one chunk and uploads it at startPosition under documentId. The start time is
		// taken before encoding, so the logged duration covers Base64 encoding, the upload call
		// and reply parsing.
		long mDebugStartTimeMillis = System.currentTimeMillis();
		// Starts without a code; every exit below sets exactly one before returning.
		GenericWebServiceAsyncTaskReturnType toReturn = new GenericWebServiceAsyncTaskReturnType();
		try {
			String base64En = Base64.encode(documentBytes);
			
			String retVal = webservice.UploadDocumentChunk_v3(documentId, startPosition, base64En, transactionInfo);

			// Only a non-null reply whose base result is ok falls through to the timing log and
			// DocumentChunkUploaded; a null or non-ok reply returns WebService_Wrong_Result_Error
			// with no exception attached.
			if (retVal != null && WorkstepControllerResult.FromXmlString(retVal).mBaseResult == BaseResult.ok)
			{
			}
			else
			{
				toReturn.setResult (WebServiceResult.WebService_Wrong_Result_Error);
				return toReturn;
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Wrong_Result_Error);
			return toReturn;
		} catch (IOException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebService.check4AuthError( e.getMessage() ) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.Network_Generic_Error);
			return toReturn;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Generic_Error);
			return toReturn;
		}catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Generic_Error);
			return toReturn;
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.OutOfMemoryError);
			return toReturn;
		} catch (NtlmAuthenticationException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.ServerAuthentication_Error);
			return toReturn;
		} catch (ClassCastException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Generic_Error);
			return toReturn;
		} catch (NoInternetException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.NoInternetConnection);
			return toReturn;
		}		
		long mDebugEndTimeMillis = System.currentTimeMillis();
		// Logged only for successful chunks, and the size shown is the raw chunk length in bytes
		// before encoding.
		SIGNificantLog.d("ChunkedUploadTime: " + (mDebugEndTimeMillis - mDebugStartTimeMillis) + " / CurChunkSize: " + documentBytes.length);

		toReturn.setResult(WebServiceResult.DocumentChunkUploaded);
		return toReturn;
	}

	public static GenericWebServiceAsyncTaskReturnType uploadDocumentForAdhocWorkstepCreation(WebService webservice,
			PDFDocument document, int chunkSize, String transactionInfo) {

		// Uploads the whole document as one Base64 string and passes chunkSize through to
		// UploadDocument_v2. It stores the returned doc id on the document, then asks the server
		// whether the document needs a password.
		GenericWebServiceAsyncTaskReturnType toReturn = new GenericWebServiceAsyncTaskReturnType();
		try {
			// The document's in-memory bytes are cleared with setBytes(null) on each path that
			// gets a reply from the upload, but they stay in place if the upload call or reply
			// parsing throws.
			String base64En = Base64.encode(document.getBytes());

			String retVal = webservice.UploadDocument_v2(base64En, document.getFileNameOnly(), chunkSize, transactionInfo);

			if (retVal != null) {
				// A reply without ok info counts as a wrong result; the bytes are still cleared,
				// so a retry needs the document reloaded.
				Element elementR = WorkstepControllerResult.FromXmlString(retVal).mOkInfo;

				if (elementR != null) {
					// The doc id is stored before the password check, so a later password error
					// still leaves the document marked as uploaded with its id.
					document.setDocId(DocumentId.FromXmlElement(elementR));
					document.setBytes(null);
				} else {
					document.setBytes(null);
					toReturn.setResult(WebServiceResult.WebService_Wrong_Result_Error);
					return toReturn;
				}
			} else {
				document.setBytes(null);
				toReturn.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				return toReturn;
			}

			// This second call uses the doc id just stored; if its reply has no ok info the method
			// reports a wrong result even though the upload itself went through.
			Element isPasswordRequired = WorkstepControllerResult.FromXmlString(
					webservice.IsPasswordRequired_v2(document.getDocId(), transactionInfo)).mOkInfo;
			if (isPasswordRequired != null) {
				// The answer only matters when no password is set on the document; with
				// mDocumentPassword non-null the reply is ignored and DocumentUploaded is
				// reported.
				if (document.mDocumentPassword == null) {
					// Only the text "1", trimmed and in any letter case, counts as requiring a
					// password; "0" or any other value passes on to DocumentUploaded.
					if (isPasswordRequired.getChildTextTrim("IsPasswordRequired").equalsIgnoreCase("1")) {
						toReturn.setResult(WebServiceResult.ReadPasswordRequiredError);
						return toReturn;
					}
				}
			} else {
				toReturn.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				return toReturn;
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Wrong_Result_Error);
			return toReturn;
		} catch (IOException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error :
				WebServiceResult.Network_Generic_Error);
			return toReturn;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Generic_Error);
			return toReturn;
		}catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.WebService_Generic_Error);
			return toReturn;
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.OutOfMemoryError);
			return toReturn;
		} catch (NtlmAuthenticationException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.ServerAuthentication_Error);
			return toReturn;
		} catch (NoInternetException e) {
			e.printStackTrace();
			toReturn.setException(e);
			toReturn.setResult(WebServiceResult.NoInternetConnection);
			return toReturn;
		}
		
		toReturn.setResult(WebServiceResult.DocumentUploaded);
		return toReturn;
	}

	public static CreateWorkstepResult createAdhocWorkstep(WebService webservice,
			PDFDocument Document, Element workstepConfiguration, String transactionInfo) {
		CreateWorkstepResult createWorkstepResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
		try {
			// Document.getDocId must already be set, which the upload above does from the server
			// reply; the id and configuration element are sent as they are.
			String workstepCreationResult = webservice.CreateAdhocWorkstep_v2(
					Document.getDocId(), workstepConfiguration, transactionInfo);
			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(workstepCreationResult);
			Element workstepCreationElement = null;
			ErrorInfo e = null;
			// An ok reply yields the workstep id from mOkInfo; any other base result keeps its
			// mErrorInfo instead.
			if (result.mBaseResult == BaseResult.ok) {
				workstepCreationElement = result.mOkInfo;
				createWorkstepResult.setWorkstepId(WorkstepId
						.FromXmlElement(workstepCreationElement));
			} else {
				e = result.mErrorInfo;
			}
			createWorkstepResult.setWorkstepControllerResult(result);
			// Only a reply with neither ok info nor error info is a wrong result. A server error
			// that carries error info still gets AdhocWorkstepCreated, so callers must check the
			// stored controller result and workstep id rather than the code alone.
			if (workstepCreationElement == null && e == null) {
				// The replacement object drops any workstep id set above, so only the controller
				// result is copied over before returning.
				createWorkstepResult = new CreateWorkstepResult(
						WebServiceResult.WebService_Wrong_Result_Error);
				createWorkstepResult.setWorkstepControllerResult(result);
				return createWorkstepResult;
			} else
				createWorkstepResult.setWebServiceResult(WebServiceResult.AdhocWorkstepCreated);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Wrong_Result_Error);
			createWorkstepResult.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			createWorkstepResult = WebService.check4AuthError( e.getMessage()) ?
					new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error) :
					new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (NtlmAuthenticationException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.ServerAuthentication_Error);
			createWorkstepResult.setException(e);
		} catch (NoInternetException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.NoInternetConnection);
			createWorkstepResult.setException(e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.OutOfMemoryError);
			createWorkstepResult.setException(e);
		}

		return createWorkstepResult;
	}

	public static CreateWorkstepResult createEnvelopeAdhocWorkstep(WebService webservice,
			ArrayList<PDFDocument> documentsToSign, Element workstepConfiguration, String transactionInfo) {

		CreateWorkstepResult createWorkstepResult = new CreateWorkstepResult(
				WebServiceResult.WebService_Generic_Error);
		try {
			// Doc ids are taken in list order, whatever value each document holds, so every
			// document should already have been uploaded; an empty list sends an empty array.
			String[] docIds = new String[documentsToSign.size()];
			for (int i = 0; i < documentsToSign.size(); i++) {
				PDFDocument pdfDoc = documentsToSign.get(i);
				String docId = pdfDoc.getDocId();
				docIds[i] = docId;
			}

			// Same decision logic as createAdhocWorkstep but with an array of doc ids through
			// CreateAdhocWorkstep_v3, ending in AdhocWorkstepCreated on success.
			String workstepCreationResult = webservice
					.CreateAdhocWorkstep_v3(docIds, workstepConfiguration,
							transactionInfo);

			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(workstepCreationResult);

			Element workstepCreationElement = null;
			ErrorInfo e = null;
			if (result.mBaseResult == BaseResult.ok) {
				workstepCreationElement = result.mOkInfo;
				createWorkstepResult.setWorkstepId(WorkstepId
						.FromXmlElement(workstepCreationElement));
			} else {
				e = result.mErrorInfo;
			}
			createWorkstepResult.setWorkstepControllerResult(result);
			if (workstepCreationElement == null && e == null) {
				createWorkstepResult = new CreateWorkstepResult(
						WebServiceResult.WebService_Wrong_Result_Error);
				createWorkstepResult.setWorkstepControllerResult(result);
				return createWorkstepResult;
			} else
				createWorkstepResult.setWebServiceResult(WebServiceResult.AdhocWorkstepCreated);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Wrong_Result_Error);
			createWorkstepResult.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			createWorkstepResult = WebService.check4AuthError( e.getMessage()) ?
					new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error) :
					new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		}catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.OutOfMemoryError);
			createWorkstepResult.setException(e);
		} catch (NtlmAuthenticationException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.ServerAuthentication_Error);
			createWorkstepResult.setException(e);
		} catch (NoInternetException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.NoInternetConnection);
			createWorkstepResult.setException(e);
		}

		return createWorkstepResult;
	}
	
	public static CreateWorkstepResult createWorkstepAdobe(WebService webservice,
			PDFDocument Document, Element mConfigurationXML, String transactionInfo) {
		// Mirrors createAdhocWorkstep but calls CreateWorkstepAdobe_v1 and reports
		// WorkstepAdobeCreated; a server error that carries error info also gets that code, and
		// only the stored controller result tells the two apart.
		CreateWorkstepResult createWorkstepResult = new CreateWorkstepResult(
				WebServiceResult.WebService_Generic_Error);
		try {
			String workstepCreationResult = webservice.CreateWorkstepAdobe_v1(
					Document.getDocId(), mConfigurationXML, transactionInfo);
			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(workstepCreationResult);
			Element workstepCreationElement = null;
			ErrorInfo e = null;
			if (result.mBaseResult == BaseResult.ok) {
				workstepCreationElement = result.mOkInfo;
				createWorkstepResult.setWorkstepId(WorkstepId
						.FromXmlElement(workstepCreationElement));
			} else {
				e = result.mErrorInfo;
			}
			createWorkstepResult.setWorkstepControllerResult(result);
			if (workstepCreationElement == null && e == null) {
				createWorkstepResult = new CreateWorkstepResult(
						WebServiceResult.WebService_Wrong_Result_Error);
				createWorkstepResult.setWorkstepControllerResult(result);
				return createWorkstepResult;
			} else
				createWorkstepResult.setWebServiceResult(WebServiceResult.WorkstepAdobeCreated);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Wrong_Result_Error);
			createWorkstepResult.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			createWorkstepResult = WebService.check4AuthError( e.getMessage()) ?
					new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error) :
					new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (NtlmAuthenticationException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.ServerAuthentication_Error);
			createWorkstepResult.setException(e);
		} catch (NoInternetException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.NoInternetConnection);
			createWorkstepResult.setException(e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.OutOfMemoryError);
			createWorkstepResult.setException(e);
		}

		return createWorkstepResult;
	}

	public static CreateWorkstepResult createEnvelopeWorkstepAdobe(WebService webservice,
			ArrayList<PDFDocument> documentsToSign, Element workstepConfiguration, String transactionInfo) {

		// The envelope form of createWorkstepAdobe: doc ids are collected in list order and sent
		// together through CreateWorkstepAdobe_v2, with the same rule for ok, error-info and empty
		// replies.
		CreateWorkstepResult createWorkstepResult = new CreateWorkstepResult(
				WebServiceResult.WebService_Generic_Error);
		try {
			String[] docIds = new String[documentsToSign.size()];
			for (int i = 0; i < documentsToSign.size(); i++) {
				PDFDocument pdfDoc = documentsToSign.get(i);
				String docId = pdfDoc.getDocId();
				docIds[i] = docId;
			}

			String workstepCreationResult = webservice
					.CreateWorkstepAdobe_v2(docIds, workstepConfiguration,
							transactionInfo);

			WorkstepControllerResult result = WorkstepControllerResult
					.FromXmlString(workstepCreationResult);

			Element workstepCreationElement = null;
			ErrorInfo e = null;
			if (result.mBaseResult == BaseResult.ok) {
				workstepCreationElement = result.mOkInfo;
				createWorkstepResult.setWorkstepId(WorkstepId
						.FromXmlElement(workstepCreationElement));
			} else {
				e = result.mErrorInfo;
			}
			createWorkstepResult.setWorkstepControllerResult(result);
			if (workstepCreationElement == null && e == null) {
				createWorkstepResult = new CreateWorkstepResult(
						WebServiceResult.WebService_Wrong_Result_Error);
				createWorkstepResult.setWorkstepControllerResult(result);
				return createWorkstepResult;
			} else
				createWorkstepResult.setWebServiceResult(WebServiceResult.WorkstepAdobeCreated);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Wrong_Result_Error);
			createWorkstepResult.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			createWorkstepResult = WebService.check4AuthError( e.getMessage()) ?
					new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error) :
					new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		}catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.WebService_Generic_Error);
			createWorkstepResult.setException(e);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.OutOfMemoryError);
			createWorkstepResult.setException(e);
		} catch (NtlmAuthenticationException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.ServerAuthentication_Error);
			createWorkstepResult.setException(e);
		} catch (NoInternetException e) {
			e.printStackTrace();
			createWorkstepResult = new CreateWorkstepResult(
					WebServiceResult.NoInternetConnection);
			createWorkstepResult.setException(e);
		}

		return createWorkstepResult;
	}

	// retrieves the current document hash from the server; null if the server sent no ok info
	public static HashBinding retrieveDocumentHashForDocumentBinding_v2(String workstepId, WebService webservice, String transactionInformation, int docRefNumber) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException
	{
		// Nothing is caught here; every failure is thrown to the caller, and
		// signWorkstepDocument_v2 turns it into a code.
		String result = webservice.RetrieveDocumentHashForDocumentBinding_v2(workstepId, transactionInformation, docRefNumber);
		WorkstepControllerResult workstepcontrollerresult = WorkstepControllerResult
				.FromXmlString(result);
		Element resultElement4DocumentHash = workstepcontrollerresult.mOkInfo;
		HashBinding retVal = null;
		if (resultElement4DocumentHash != null)
		{
			retVal = DocumentHashInformation.FromXmlElement(resultElement4DocumentHash).toHashBinding();
		}
		
		return retVal;
	}
	
	public static WorkstepControllerResult addTypewriterAnnotations_v2(ArrayList<TextAnnotation> textAnnotations, String workstepId, WebService webservice, String transactionInformation) throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException, OutOfMemoryException, NtlmAuthenticationException, NoInternetException
	{
		// An empty list returns null without contacting the server; otherwise all annotations go
		// in one request as a single element built by multipleTextAnnotationsToJdomElement, and
		// the parsed reply is returned.
		WorkstepControllerResult retval = null;
		if (textAnnotations.size() > 0)
		{
			String result = webservice.AddTypewriterAnnotations_v2(workstepId, AnnotationConfigElementParser.multipleTextAnnotationsToJdomElement(textAnnotations), transactionInformation);
			retval = WorkstepControllerResult
					.FromXmlString(result);
		}
		
		return retval;		
	}

	public static ArrayList<WorkstepModification> retrieveServerModifications(WebService webservice, String workStepId, String transactionInformation) {
		// Starts as an empty list, so a server error or any exception still returns a non-null,
		// empty list, and callers cannot tell a failed request from a workstep with no
		// modifications.
		ArrayList<WorkstepModification> serverModifications = new ArrayList<>();
		try
		{
			String result = webservice.RetrieveWorkstepModifications_v2(workStepId, transactionInformation);
			WorkstepControllerResult workstepcontrollerresult = WorkstepControllerResult
					.FromXmlString(result);
			// A reply carrying error info is logged with its id and message and returns the empty
			// list before mOkInfo is read.
			if(workstepcontrollerresult.mErrorInfo != null)
			{
				SIGNificantLog.w("RetrieveServerModifications failed with ErrorId: " + workstepcontrollerresult.mErrorInfo.mErrorID + "\nMessage: " + workstepcontrollerresult.mErrorInfo.mErrorMessage, new Throwable());
				return serverModifications;
			}
	
			// get modifications
			Element modificationsElement = workstepcontrollerresult.mOkInfo.getChild(WorkstepStatusTypes.WorkstepModifications.toString());
			// The child is looked up by the name
			// WorkstepStatusTypes.WorkstepModifications.toString() yields, and its parsed list
			// replaces the empty default.
			serverModifications = WorkstepModification.FromXmlParentElement(modificationsElement);
		}
		catch (Exception ex) {
			// Every exception in the request, parsing or list building is logged with the workstep
			// id and swallowed here, and the method goes on to return the list as it stands.
			SIGNificantLog.w("AsyncMethods.detectMidAirCollision => Retrieving modifications for workstep '" + workStepId + "' from server for detecting a mid-air collision failed with exception: ", ex);
		}
		return serverModifications;
	}
}
