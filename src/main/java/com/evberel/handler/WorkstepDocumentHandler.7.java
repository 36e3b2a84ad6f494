package com.evberel.handler;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.pdf.ParsedSignatureField;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormComboBox;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormRadioButton;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the known workstep documents and the current one as static state.
 */
public class WorkstepDocumentHandler
{	
	/**
	 * Stays null until the first workstep is created here.
	 */
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
	public static WorkstepDocument mWorkstepDocument = null;
	
	/**
	 * Builds a standalone workstep from a local PDF. It collects signature fields (existing fields
	 * plus either predefined rects or parsed sig strings) and form fields, then builds the task
	 * order, renders every page to disk, saves the workstep and PDF, and makes it the current
	 * workstep. Failures are reported through dialogs, not thrown.
	 */
	public static void standaloneCreateWorkstep(final PDFDocument pdfDocument, final String abPDFPath, final String pdfPassword, final Bundle additionalParams, final boolean showLoadingDialog)
	{		
		String workstepId = GeneralUtils.generateRandomUUIDString();
		WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
		
		setDpiFromPrefs	(workstepDocument);
		
		WorkStepInformation workstepInfo = new WorkStepInformation();
		workstepDocument.setWorkstepInfo(workstepInfo);
	
		workstepDocument.mURLpre = AppContext.mResources.getString(R.string.pref_default_server4_url) + "/WorkstepController.";
		
		workstepDocument.mPDFDocument = new PDFDocument(abPDFPath);
		workstepDocument.getDocument().mDocumentPassword = pdfPassword;
    	
    	workstepDocument.getDocument().setFilewithAbsolutePath(abPDFPath);
    	PdfForms pdfFormsObject = new PdfForms();
    	workstepInfo.mPdfForms = pdfFormsObject;
    	ArrayList<PdfFormsGroup> pdfFormGroups = new ArrayList<PdfFormsGroup>();
    	pdfFormsObject.setPdfFormsGroups(pdfFormGroups);
    	workstepDocument.mRects = new ArrayList<SignatureRectangle>();
    	workstepDocument.mPictureRects = new ArrayList<>();
    	
		//set name for workstep document
		workstepDocument.mWorkstepName = workstepDocument.getDocument().getFileNameOnly();
	
		workstepInfo.mPicturesInfo = new PictureAnnotationTaskInfo();
		
		
		workstepInfo.mCreationDate = new Date();
		
		try {
			SimpleDateFormat dfNoExt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'",Locale.US);
			dfNoExt.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// Far-future expiry, so standalone worksteps do not expire. If parsing fails,
			// mExpireDate stays unset.
			workstepInfo.mExpireDate = dfNoExt.parse("9999-12-31T23:59:59.9999999Z");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		int unsignedFields = 0;
		int numSigs = 0;
		
		try
		{
			// Open the PDF
			PdfDocument pdfDoc = new PdfDocument(abPDFPath, pdfPassword);
			
			// Taken from "enableFinishAndReject" when present, otherwise from the resource
			// default. It drives both the Finish and the Reject policy and action.
			boolean allowAddPagesAfterSignaturesWorkstep = false;
			
			if (additionalParams != null)
			{
				if (additionalParams.containsKey("enableFinishAndReject"))
				{
					allowAddPagesAfterSignaturesWorkstep = additionalParams.getBoolean("enableFinishAndReject");
				}
				else
				{
					allowAddPagesAfterSignaturesWorkstep = AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
				}
			}
			else
			{
				allowAddPagesAfterSignaturesWorkstep = AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
			}
	
			workstepInfo.mWorkstepLabel = workstepInfo.mDocumentName = workstepDocument.getDocument().getFileNameOnly();
			workstepInfo.mNumberOfPages = pdfDoc.NumberOfPages();
			workstepInfo.mSignaturesInfo = new SignatureTemplate();
			workstepInfo.mSignaturesInfo.mSignatures = new Vector<Sig>();
			workstepInfo.mPolicyInfo = new Policy();
			workstepInfo.mPolicyInfo.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocFreeHandAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfAttachments, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfPageAppending, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocSignatures, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocTypewriterAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowEmailDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowPrintDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveAuditTrail, false);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPictureAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndSignField, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndStampField, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAttachment, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddFreeHandAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddTextAnnotations, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AppendDocument, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddPictureAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RotatePages, true);
			workstepInfo.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
			workstepInfo.mPolicyInfo.mWorkstepTasks.setSequenceMode(SequenceMode.SequenceOnlyRequiredTasks);
			
			boolean modificationsAfterSignatureAllowed = false;
			if (additionalParams != null)
			{
				if (additionalParams.containsKey("st_allowModificationsAfterSignature"))
				{
					// allow modification after signature explicitely set
					modificationsAfterSignatureAllowed = additionalParams.getBoolean("st_allowModificationsAfterSignature");
				}
				else
				{
					// allow modification after signature not explicetely set, get from preferences
					modificationsAfterSignatureAllowed = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature), AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
				}
			}
			else
			{
				// no additional params at all, get from preferences
				modificationsAfterSignatureAllowed = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature), AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}
			// An explicit parameter wins over the stored preference, which in turn wins over the
			// resource default.
			workstepInfo.mPolicyInfo.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mAdhocPolicies.put(AdhocPolicyTypes.AllowModificationsAfterSignature, modificationsAfterSignatureAllowed);
			
			ArrayList<ParsedSignatureField> allSigFields = pdfDoc.FindAllSignatureFields();
			for (ParsedSignatureField parsedSignatureField : allSigFields)
			{
				Sig sig = new Sig();
				sig.mId = parsedSignatureField.mName;
				sig.mX = (float)parsedSignatureField.mPositionLowerLeft.mX;
				sig.mY = (float)parsedSignatureField.mPositionLowerLeft.mY;
				sig.mPage = parsedSignatureField.mPositionPage;
				sig.setDocRefNumber(parsedSignatureField.mDocRefNumber);
				sig.mWidth = (float)parsedSignatureField.size().mWidth;
				sig.mHeight = (float)parsedSignatureField.size().mHeight;
				
				sig.mParamsBundle = new Bundle();
				
				sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
				sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
				sig.mIsEnabled = true;
				sig.mIsBioVerificationEnabled = false;
				sig.mIsCompleted = parsedSignatureField.mSigned;
				sig.mRequired = parsedSignatureField.mIsRequired;
					
				workstepInfo.mSignaturesInfo.mSignatures.add(sig);
				
				// create SignatureRectangle for every Sig
				
				SignatureRectangle signatureRectangle = new SignatureRectangle();
				signatureRectangle.mId = sig.mId;
				signatureRectangle.mIsCompleted = sig.mIsCompleted;
				// Only fields already signed in the PDF count toward numSigs. That count later
				// becomes totalNumberOfSignatures.
				if (sig.mIsCompleted)
				{
					numSigs++;
				}
				signatureRectangle.mIsEnabled = sig.mIsEnabled;
				signatureRectangle.setPage(sig.mPage);
				signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
				signatureRectangle.mRequired = sig.mRequired;
				
				signatureRectangle.mPDF_X = sig.mX;
				signatureRectangle.mPDF_Y = sig.mY;
				signatureRectangle.mPDF_Height = sig.mHeight;
				signatureRectangle.mPDF_Width = sig.mWidth;
				
				// Sig and rectangle share one Bundle object, so a change through either is seen by
				// both.
				signatureRectangle.mParamsBundle = sig.mParamsBundle;
				signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
				
				workstepDocument.mRects.add(signatureRectangle);
				
				SIGNificantLog.d("Found signature field with id " + sig.mId + " on page " + sig.mPage);
			}
			
			// When non-empty, predefined rects replace sig-string parsing completely. Signature
			// fields already in the PDF are kept either way.
			ArrayList<PredefinedSignRect> predefinedSignRects = null;
			if (additionalParams != null)
			{
				predefinedSignRects = additionalParams.getParcelableArrayList("predefinedSignRects");
			}
			
			// Filled only from "sq" parameters of sig strings, so predefined rects never carry a
			// tab index.
			HashMap<String, Integer> idTabIndexMap = new HashMap<String, Integer>();
			
			// sig strings are only parsed when no predefined sig rects are given
			if (predefinedSignRects != null && !predefinedSignRects.isEmpty())
			{
				for (PredefinedSignRect predefinedSignRect : predefinedSignRects)
				{
					Sig sig = new Sig();
					
					sig.mId = predefinedSignRect.getId();
					if (!TextUtils.isEmpty(sig.mId))
					{
						// Ids are checked against every Sig added so far, which includes the PDF
						// fields and earlier predefined rects. A clash aborts the whole workstep
						// creation.
						String idToCheck = sig.mId;
						for (Sig curSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							if (curSig.mId.equals(idToCheck))
							{
								throw new Exception("Failed to create workstep: Signature field '" + idToCheck + "' has a already used id!");
							}
						}
					}
					else
					{
						// generate a random uuid
						sig.mId = GeneralUtils.generateRandomUUIDString();
					}
					
					sig.mX = predefinedSignRect.getX();
					sig.mY = predefinedSignRect.getY();
					sig.mPage = predefinedSignRect.getPage();
					sig.setDocRefNumber(predefinedSignRect.getDocRefNumber());
					sig.mWidth = predefinedSignRect.getWidth();
					sig.mHeight = predefinedSignRect.getHeight();
					sig.mParamsBundle = predefinedSignRect.getParamsBundle();
					
					if (sig.mParamsBundle == null)
					{
						sig.mParamsBundle = new Bundle();
					}
					
					// The signature type is always forced to biometric, overwriting any value in
					// the caller's bundle. An unknown positioning falls back to onpage.
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					Enum<?> sigPositionTypeEnum = SignatureParams.getSigPositioning(sig.mParamsBundle);
					if (sigPositionTypeEnum != SigPositioningType.UNKNOWN)
					{
						sig.mParamsBundle.putString("positioning", sigPositionTypeEnum.toString());
					}
					else
					{
						// fallback in case it was set to some unknown value
						sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					}
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;	
					sig.mIsCompleted = false;
					sig.mRequired = predefinedSignRect.isRequired();
						
					// check rect itself
					RectF signatureRectInPdf = new RectF(sig.mX, sig.mY, sig.mWidth + sig.mX, sig.mHeight + sig.mY);
					PdfPageInformation pdfPageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageBounds = new RectF(0, 0, (float)pdfPageInfo.mPageSizeInPoints.mWidth, (float)pdfPageInfo.mPageSizeInPoints.mHeight);
					
					// A zero width or height aborts creation. The next check aborts it too if any
					// part of the rect lies outside the page.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' has invalid size.");
					}
					
					if (!pageBounds.contains(signatureRectInPdf))
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' is not inside page bounds.");
					}
					
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);
					
					// create SignatureRectangle for every Sig
					
					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;
					
					signatureRectangle.mPDF_X = sig.mX;
					signatureRectangle.mPDF_Y = sig.mY;
					signatureRectangle.mPDF_Height = sig.mHeight;
					signatureRectangle.mPDF_Width = sig.mWidth;
					
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					
					workstepDocument.mRects.add(signatureRectangle);
					
					SIGNificantLog.d("Found predefined sig rect with id " + sig.mId + " on page " + sig.mPage);
				}
				
				// Counts every field not yet signed. Example: 3 fields in the PDF, 1 already
				// signed, plus 2 predefined rects gives 3 + 2 - 1 = 4.
				unsignedFields = allSigFields.size() + predefinedSignRects.size() - numSigs;
			}
			else
			{
				// Parse document and remove all sig strings
				
				ArrayList<ParsePattern> parsePatterns = new ArrayList<ParsePattern>();
	
				ParsePattern startPattern = new ParsePattern();
				startPattern.mStartPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_start);
				startPattern.mEndPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_end);
				parsePatterns.add(startPattern);
				
				FieldInformationCollection fieldInformationCollection = pdfDoc.ParseDocument(parsePatterns);
				
				for (FieldInformation fieldInformation : fieldInformationCollection)
				{
					Sig sig = new Sig();
					sig.mId = GeneralUtils.generateRandomUUIDString();
					sig.mX = (float)fieldInformation.lowerLeft().mX;
					sig.mY = (float)fieldInformation.lowerLeft().mY;
					sig.mPage = fieldInformation.mPageNumber;
					sig.setDocRefNumber(fieldInformation.mDocRefNumber);
					// Default field size, used unless "sfw" or "sfh" overrides it.
					sig.mWidth = 170.0f;
					sig.mHeight = 72.0f;
					
					sig.mParamsBundle = new Bundle();
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;	
					sig.mIsCompleted = false;
					sig.mRequired = false;
					
					if (fieldInformation.mParameters != null)
					{
						// Unknown keys and null values are skipped.
						Iterator<String> keys = fieldInformation.mParameters.keySet().iterator();
						while(keys.hasNext())
						{
							String currentKey = keys.next();
							String currentValue = fieldInformation.mParameters.get(currentKey);
							
							if (currentValue != null)
							{
								switch (currentKey)
								{
									case "sfw":
									{
										try
										{
											sig.mWidth = Integer.parseInt(currentValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										
										break;
									}
									case "sfh":
									{
										try
										{
											sig.mHeight = Integer.parseInt(currentValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										
										break;
									}
									case "positioning":
									{
										String signaturePositioningTypeString = currentValue;
										try
										{
											// Lowercased with the display locale on API 24 and
											// later, and with the default locale before that, then
											// trimmed, so it matches the lowercase enum constant
											// names.
											signaturePositioningTypeString = signaturePositioningTypeString.toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).trim();
											
											SigPositioningType sigPositionTypeEnum = SigPositioningType.valueOf(signaturePositioningTypeString);
											
											if (sigPositionTypeEnum == SigPositioningType.UNKNOWN)
											{
												throw new Exception();
											}
										}
										catch (Exception ex)
										{
											// An unknown or UNKNOWN positioning is fatal for the
											// whole workstep. Unparsable sizes, offsets and sq
											// values are only logged and ignored.
											throw new Exception("Failed to create workstep: Found invalid signature positioning: '" + signaturePositioningTypeString + "'", ex);
										}
										sig.mParamsBundle.putString(currentKey, signaturePositioningTypeString);
										break;
									}
									case "offx":
									{
										try
										{
											int offsetX = Integer.parseInt(currentValue);
											// Offsets are added to the lower-left position.
											// Because they are additive, the order in which keys
											// are iterated does not matter.
											sig.mX += offsetX;
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										break;
									}
									case "offy":
									{
										try
										{
											int offsetY = Integer.parseInt(currentValue);
											sig.mY += offsetY;
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										break;
									}
									case "sq":
									{
										try
										{
											idTabIndexMap.put(sig.mId, Integer.parseInt(currentValue));
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										break;
									}
									case "req":
									{
										// Only the exact value "1" makes the field required. Any
										// other value leaves it optional.
										sig.mRequired = currentValue.equals("1");
										break;
									}
									case "fd":
									case "fd_dateformat":
									case "fd_timeformat":
									{
										sig.mParamsBundle.putString(currentKey, currentValue);
										break;
									}
									default:
									{
										break;
									}
								}
								
							}
						}
					}
					
					// check rect itself
					RectF signatureRectInPdf = new RectF(sig.mX, sig.mY, sig.mWidth + sig.mX, sig.mHeight + sig.mY);
					// The rect is built from the lower-left corner, so RectF "top" holds the lower
					// y value and "bottom" holds y + height. contains() then requires the field to
					// lie fully within 0..width and 0..height of the page.
					PdfPageInformation pdfPageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageBounds = new RectF(0, 0, (float)pdfPageInfo.mPageSizeInPoints.mWidth, (float)pdfPageInfo.mPageSizeInPoints.mHeight);
					
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' has invalid size.");
					}
					
					// Sig-string fields are fitted to the page rather than rejected: first cropped
					// to at most the page size, then shifted inside. Predefined rects get no such
					// correction and throw instead.
					RectF croppedRect = new RectF(signatureRectInPdf);
					
					// crop rect if to big for page
					if ((signatureRectInPdf.width() > pageBounds.width()) || (signatureRectInPdf.height() > pageBounds.height()))
					{
						SIGNificantLog.d("sig string based signature is too big for the page, now crop it");
						croppedRect.set(signatureRectInPdf.left, signatureRectInPdf.top, 
								signatureRectInPdf.left + Math.min(signatureRectInPdf.width(), pageBounds.width()), 
								signatureRectInPdf.top + Math.min(signatureRectInPdf.height(), pageBounds.height()));
					}
					
					float leftRightOffset = 0;
					float topBottomOffset = 0;
					
					// Shift the rect back onto the page on each axis. Example: on a 595-wide page,
					// a field at x=500 with width 170 ends at 670, so the offset is -75 and the
					// field moves to 425..595.
					if (croppedRect.right > pageBounds.right)
					{
						leftRightOffset = pageBounds.right - croppedRect.right;
					}
					else if (croppedRect.left < pageBounds.left)
					{
						leftRightOffset = pageBounds.left - croppedRect.left;
					}
					
					if (croppedRect.bottom > pageBounds.bottom)
					{
						topBottomOffset = pageBounds.bottom - croppedRect.bottom;
					}
					else if (croppedRect.top < pageBounds.top)
					{
						topBottomOffset = pageBounds.top - croppedRect.top;
					}
					
					// move rect into the page bounds
					signatureRectInPdf.set(croppedRect.left + leftRightOffset, croppedRect.top + topBottomOffset, croppedRect.right + leftRightOffset, croppedRect.bottom + topBottomOffset);
					
					if (leftRightOffset != 0 || topBottomOffset != 0)
					{
						// The rectangle takes the cropped and shifted bounds, while the Sig keeps
						// the position and size parsed from the sig string.
						SIGNificantLog.d("sig string based signature is offside the page, now move it (left/right: " + leftRightOffset + " | top/bottom: " + topBottomOffset + ")");
					}
					
					if (!pageBounds.contains(signatureRectInPdf))
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' is not inside page bounds.");
					}
					
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);
					
					// create SignatureRectangle for every Sig
					
					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;
					
					signatureRectangle.mPDF_X = signatureRectInPdf.left;
					signatureRectangle.mPDF_Y = signatureRectInPdf.top;
					signatureRectangle.mPDF_Height = signatureRectInPdf.height();
					signatureRectangle.mPDF_Width = signatureRectInPdf.width();
					
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					
					workstepDocument.mRects.add(signatureRectangle);
					
					SIGNificantLog.d("Found sig string with id " + sig.mId + " on page " + sig.mPage);
				}
				
				// Same count as for predefined rects, using the sig strings found instead.
				// Example: 2 fields with 0 signed plus 3 sig strings gives 5.
				unsignedFields = allSigFields.size() + fieldInformationCollection.size() - numSigs;
				
				// The sig-string placeholders are removed only after their positions have been
				// read. This must happen before SaveToFile so the stored PDF no longer contains
				// them.
				pdfDoc.RemoveFields(fieldInformationCollection);
			}
			
			ArrayList<PdfFormsGroup> formsGroups;
			
			{
				// Parse document and collect all form fields
				
				ArrayList<PdfFormField> formFields = new ArrayList<PdfFormField>();
				ArrayList<RadioButtonGroup> radioButtonGroups = new ArrayList<RadioButtonGroup>();
				
				ArrayList<PdfForm> fieldCollection = pdfDoc.GetFormFields().mPdfForms;
				
				// Initialize workstep document PDFFormFields
				if(fieldCollection != null)
				{
					for (PdfForm pdfForm : fieldCollection) 
					{
						SIGNificantLog.d("Found form field with id " + pdfForm.mId + " on page " + pdfForm.mPageNumber);
						
						PdfFormField pdfFormField = null;
						
						if (pdfForm instanceof PdfFormTextField)
						{
							TextBox textBox = new TextBox();
							pdfFormField = textBox;
							textBox.setMultiLine(((PdfFormTextField)pdfForm).mIsMultiline);
							textBox.setIsPassword(((PdfFormTextField)pdfForm).mIsPassword);
							textBox.setFileSelect(((PdfFormTextField)pdfForm).mIsFileSelect);
							textBox.setMaxLength(((PdfFormTextField)pdfForm).mMaxLength);
							textBox.setInitialValue(((PdfFormTextField)pdfForm).mDefaultValue);
							textBox.setValue(((PdfFormTextField)pdfForm).mValue);
						}
						else if (pdfForm instanceof PdfFormListBox)
						{
							ListBox listBox = new ListBox();
							pdfFormField = listBox;
							listBox.setMultiSelect(((PdfFormListBox)pdfForm).mIsMultiselect);
							
							ArrayList<ListBoxItem> listBoxItems = new ArrayList<ListBoxItem>();
							
							if (((PdfFormListBox)pdfForm).mItems != null)
							{
								for (PdfFormListBoxEntry pdfFormListBoxEntry : ((PdfFormListBox)pdfForm).mItems)
								{
									ListBoxItem listBoxItem = new ListBoxItem();
									BasicNameValuePair listBoxEntry = pdfFormListBoxEntry.mListBoxEntry;
									
									listBoxItem.setSelected(pdfFormListBoxEntry.mIsSelected);
									
									if (listBoxEntry != null)
									{
										listBoxItem.setKey(listBoxEntry.getName());
										listBoxItem.setValue(listBoxEntry.getValue());
									}
									
									listBoxItems.add(listBoxItem);
								}
							}
							
							listBox.setItems(listBoxItems);
						}
							else if (pdfForm instanceof PdfFormComboBox)
						{
							ComboBox comboBox = new ComboBox();
							pdfFormField = comboBox;
							comboBox.setEditable(((PdfFormComboBox)pdfForm).mIsEditable);
							
							String selectedValue = ((PdfFormComboBox)pdfForm).mValue;
							
							ArrayList<ListBoxItem> listBoxItems = new ArrayList<ListBoxItem>();
							
							if (((PdfFormComboBox)pdfForm).mItems != null)
							{
								for (PdfFormListBoxEntry pdfFormListBoxEntry : ((PdfFormComboBox)pdfForm).mItems)
								{
									ListBoxItem listBoxItem = new ListBoxItem();
									BasicNameValuePair listBoxEntry = pdfFormListBoxEntry.mListBoxEntry;
									
									if (listBoxEntry != null)
									{
										listBoxItem.setSelected(selectedValue.equals(listBoxEntry.getValue()));
										
										listBoxItem.setKey(listBoxEntry.getName());
										listBoxItem.setValue(listBoxEntry.getValue());
									}
									
									listBoxItems.add(listBoxItem);
								}
							}
							
							comboBox.setItems(listBoxItems);
						}
						else if (pdfForm instanceof PdfFormCheckBox)
						{
							CheckBox checkBox = new CheckBox();
							pdfFormField = checkBox;
							checkBox.setRequiredEvalPolicy(CheckBoxEvalPolicy.None);
							checkBox.setChecked(((PdfFormCheckBox)pdfForm).mIsChecked);
						}
						else if (pdfForm instanceof PdfFormRadioButton)
						{
							RadioButton radioButton = new RadioButton();
							pdfFormField = radioButton;
							radioButton.setGroupName(((PdfFormRadioButton)pdfForm).mGroupName);
							radioButton.setChecked(((PdfFormRadioButton)pdfForm).mIsChecked);
							radioButton.setSelectUnison(((PdfFormRadioButton)pdfForm).mIsSelectInUnison);
							radioButton.setToggleToOff(((PdfFormRadioButton)pdfForm).mIsToggleToOff);
							radioButton.setValue(((PdfFormRadioButton)pdfForm).mValue);
						}
						else
						{
							// unsupported form type: stop collecting form fields
							break;
						}
						
						pdfFormField.setId(pdfForm.mId);
						pdfFormField.setRequired(pdfForm.mIsRequired);
						pdfFormField.setReadonly(pdfForm.mIsReadonly);
						pdfFormField.setPositionPage(pdfForm.mPageNumber);
						
						if (pdfForm.mPosition != null)
						{
							pdfFormField.setPositionX(pdfForm.mPosition.x);
							pdfFormField.setPositionY(pdfForm.mPosition.y);
						}
						
						if (pdfForm.mSize != null)
						{
							pdfFormField.setHeight(pdfForm.mSize.mHeight);
							pdfFormField.setWidth(pdfForm.mSize.mWidth);
						}
						
						formFields.add(pdfFormField);
					}
				}
				
				// Create FormsGroups
				formsGroups = new ArrayList<PdfFormsGroup>();
				
				// One forms group is made per page that has fields. Pages without fields get no
				// group, and so get no task later.
				for(int curPageNum = 0; curPageNum < pdfDoc.NumberOfPages(); curPageNum++)
				{
					PdfFormsGroup curFormGroup = new PdfFormsGroup();
					curFormGroup.setId(GeneralUtils.generateRandomUUIDString());
					
					ArrayList<PdfFormField> pageFormFields = new ArrayList<PdfFormField>();
					ArrayList<RadioButtonGroup> pageRadioButtonGroups = new ArrayList<RadioButtonGroup>();
					
					for (PdfFormField field : formFields)
					{
						// This compares the field's 0-based page index against the 0-based loop
						// counter.
						if (field.getPositionPageIndex() == curPageNum)
						{
							field.setFormsGroup(curFormGroup);
							pageFormFields.add(field);
						}
					}
					
					if (!pageFormFields.isEmpty())
					{
						ArrayList<RadioButton> pageRadioButtons = new ArrayList<RadioButton>();
						
						for (PdfFormField pdfFormField : pageFormFields)
						{
							if (pdfFormField instanceof RadioButton)
							{
								pageRadioButtons.add((RadioButton) pdfFormField);
							}
						}
						
						if (!pageRadioButtons.isEmpty())
						{
							// Groups
							ArrayList<String> groupNames = new ArrayList<String>();
							
							for (RadioButton radioButton : pageRadioButtons)
							{
								if (!groupNames.contains(radioButton.getGroupName()))
								{
									groupNames.add(radioButton.getGroupName());
								}
							}
							
							for (String groupName : groupNames)
							{
								RadioButtonGroup radioButtonGroup = new RadioButtonGroup(groupName);
								// Radio button ids are rewritten to group name, the separator and
								// a running index. The index counts buttons of that group in page
								// order and restarts at 0 on every page.
								byte i = 0;
								
								for (RadioButton radioButton : pageRadioButtons)
								{
									if (groupName.equals(radioButton.getGroupName()))
									{
										radioButtonGroup.addRadioButton(radioButton);
										String fixedNameIdForRadiobutton = groupName + "#EvberelIndexSeparator#" + i;
										radioButton.setId(fixedNameIdForRadiobutton);
										
										i++;
									}
								}
								
								pageRadioButtonGroups.add(radioButtonGroup);
							}
						}
						
						curFormGroup.setFormFields(pageFormFields);
						curFormGroup.setRadioButtonGroups(pageRadioButtonGroups);
						
						curFormGroup.setEnabled(true);
						
						formsGroups.add(curFormGroup);
					}
				}
				
				
				workstepInfo.mPdfForms.setPdfFormsGroups(formsGroups);
				
			}
			
			{
				/*start generate document tasklist from individual document signatures and forms*/

				// create separate tasks for every forms group and signatureRectangle
				ArrayList<Task> documentTasks = new ArrayList<Task>();
				
				for(PdfFormsGroup formsGroup : workstepInfo.mPdfForms.getPdfFormsGroups())
				{
					// Groups without any field produce no task.
					if (formsGroup.getFirstFormField() == null)
					{
						continue;
					}
					
					Task t = new Task(formsGroup);
					documentTasks.add(t);
				}
				
				// Fields already signed in the PDF get no task. They are counted in numSigs
				// instead.
				for (SignatureRectangle signatureRectangle : workstepDocument.mRects)
				{
					// skip adhoc and completed signatures
					if (signatureRectangle.isSignatureAdhoc() || signatureRectangle.mIsCompleted)
					{
						continue;
					}
					
					Task t = new Task(signatureRectangle);
					
					// Only sig-string fields with a parsable "sq" value have a tab index. Example:
					// with a forms task F, a sig with sq=2 goes before F, giving [A,F]. A sig with
					// sq=1 goes before A, giving [B,A,F]. A sig without sq is appended, giving
					// [B,A,F,C].
					Integer signatureRectangleTabIndex = idTabIndexMap.get(signatureRectangle.mId);
					
					if (signatureRectangleTabIndex != null)
					{
						for (int i = 0; i < documentTasks.size(); i++)
						{
							Task insertCheck = documentTasks.get(i);
							
							Integer insertTabIndex = idTabIndexMap.get(insertCheck.mID);
							
							// Tasks without a tab index, such as forms groups, end the search, so
							// indexed signatures always come before them.
							if (insertTabIndex == null)
							{
							    // insert task if no tabindex found
								documentTasks.add(i, t);
								break;
							}
							
							if (insertTabIndex > signatureRectangleTabIndex)
							{
							    // insert task before the first task with a higher tabindex
							    documentTasks.add(i, t);
								break;
							}
						}
					}
					
					// add signature rect if not added yet
					if (!documentTasks.contains(t))
					{
						documentTasks.add(t);
					}
				}
				
				/* disable everything after the first required field */

				// SequenceOnlyRequiredTasks
				boolean disableTasks = false;
				// Everything after the first required task is disabled, and so is the matching
				// Sig. The first required task itself stays enabled, which drives the
				// SequenceOnlyRequiredTasks order.
				for (Task curTask : documentTasks)
				{
					if (disableTasks)
					{
						curTask.mIsEnabled = false;
						for (Sig curSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							if (curSig.mId.equals(curTask.mID))
							{
								curSig.mIsEnabled = false;
								break;
							}
						}
					}
					else if (curTask.mIsRequired)
					{
						disableTasks = true;
					}
				}
				
				workstepInfo.mPolicyInfo.mWorkstepTasks.setTasks(documentTasks);

				workstepInfo.updateFinishRejectState();
				
				/*end generate document tasklist from individual document signatures and forms*/
			}

			
			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			
			workstepInfo.mPageSizes = new ArrayList<DimensionF>();
			// Index 0 stays empty, so page n (1-based, as passed to RenderPage) sits at index n.
			workstepInfo.mPageSizes.add(null);
			
			{
				String defaultFileDir = AppContext.mCurrentActivity.getFilesDir() + File.separator;
				defaultFileDir = defaultFileDir + CheckString.replaceInvalidFilenameString(workstepInfo.mDocumentName);
				
				String gfxExtension = GfxFormats.png.toString();
				
				ArrayList<PdfPageInformation> pageSizesInfos = pdfDoc.GetPageSizes();
				
				for (int curPageNum = 0; curPageNum < workstepInfo.mNumberOfPages; curPageNum++) 
				{
					PdfPageInformation curPageSize = pageSizesInfos.get(curPageNum);
					
					// The page DPI is capped by Calculate.getMaxPossibleDPI, based on the page
					// size in points and the document's default DPI.
					final BitmapReference pageBitmapRef = new BitmapReference(workstepId + "_" + curPageNum, Calculate.getMaxPossibleDPI((float)curPageSize.mPageSizeInPoints.mWidth, (float)curPageSize.mPageSizeInPoints.mHeight, 842, 1191, workstepDocument.getDefaultDocumentDPI()));
					
					pageBitmapRef.setCached2Disk(true);
					
					// Each page is rendered once to a PNG in the app files directory. The workstep
					// id in the name keeps pages of equally named documents apart.
					String path2file = defaultFileDir + "_" + curPageNum + "_WorkstepId_" + workstepId + "." + gfxExtension;
									
					pageBitmapRef.setPath2File(path2file);
					
					workstepDocument.mBitmapRefVector.add(pageBitmapRef);
					
					DimensionF sizeRelation = new DimensionF();
					sizeRelation.setWidth((float)curPageSize.mPageSizeInPoints.mWidth);
					sizeRelation.setHeight((float)curPageSize.mPageSizeInPoints.mHeight);
					workstepInfo.mPageSizes.add(sizeRelation);
					
					// now save the current file
					Bitmaps.dumpBitmap(pdfDoc.RenderPage(curPageNum + 1, pageBitmapRef.getDPI(), true, path2file));
				}
			}

			// Runs after the page bitmaps and sizes are set up. The forms groups are initialised
			// only after that.
			workstepDocument.updatePdfFormFieldsDocRect(new Matrix());
			
			for(PdfFormsGroup formsGroup : formsGroups)
			{
				formsGroup.initOnScreenValues();
			}
			
			workstepDocument.setTextAnnotations(new ArrayList<>());
			
			// Attachments that fromPdfAttachmentInfo turns into null are dropped.
			ArrayList<PdfAttachmentInformation> documentAttachments = pdfDoc.ExtractAttachments();
			ArrayList<Attachment> attachments = new ArrayList<Attachment>();
			
			if (documentAttachments != null)
			{
				for (PdfAttachmentInformation curAttachment : documentAttachments)
				{
					Attachment a = Attachment.fromPdfAttachmentInfo(curAttachment, workstepDocument);
				
					if (a != null)
					{
						attachments.add(a);
					}
				}
			}
			
			workstepDocument.mWorkstepInfo.mAttachments = attachments;
			
			workstepInfo.mWorkstepStatus = new HashMap<>();
			// Already-signed fields count as total signatures. All applied counters start at 0.
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, numSigs);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, unsignedFields);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, "");
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, new ArrayList<>());
			
			saveWorkstepDocument2File(workstepDocument, true);
			
			// save input document to offline
			File fileTmp = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
	     	// Per-workstep directory for the offline copy of the modified PDF.
	     	fileTmp.mkdir();
	     	File outputFileTmp = new File(fileTmp, workstepDocument.getLastOfflineFileName() + ".pdf");
			
			pdfDoc.SaveToFile(outputFileTmp);
			pdfDoc.Close();
			
			// The list is created on the first workstep and kept sorted by the defined workstep
			// comparator.
			if (mWorkstepDocumentList == null) 
			{
				mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
			}
			mWorkstepDocumentList.add(workstepDocument);
			
			//sort list
			Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());
			
			saveRecentWorkstepDocumentLinkMap2File();	
			
			// Set before the listener is notified, because the listener call reads the id from
			// mWorkstepDocument.
			mWorkstepDocument = workstepDocument;

			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(mWorkstepDocument.getWorkstepId());
			
			if (showLoadingDialog)
			{
				// Screen loading and dialog removal run on the UI thread. Dialog 55 is removed on
				// success as well as in every catch branch.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
						AppContext.mCurrentActivity.removeDialog(55);
						
						boolean standalone_show_dpi_correction_warning = false;
						
						if (standalone_show_dpi_correction_warning)
						{
							// show dpi correction warning
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.STANDALONE_DPI_CORRECTION);	
						}
					}
				});
			}
		}
		catch(PdfReadPasswordIsRequiredException passwordRequiredException)
		{
			// Asks for a password. The original document and parameters are passed along so
			// creation can be retried.
			passwordRequiredException.printStackTrace();
			if (showLoadingDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					Bundle bundle = new Bundle();
					bundle.putParcelable("pdfDocument", pdfDocument);
					bundle.putParcelable("additionalParams", additionalParams);
					
					AppContext.mCurrentActivity.showDialog(92, bundle);
				}
			});
		}
		catch(PdfReadPasswordIsInvalidException passwordInvalidException)
		{
			// Same as above, but the rejected password is also passed to the dialog.
			passwordInvalidException.printStackTrace();
			if (showLoadingDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);				
			}
			
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					Bundle bundle = new Bundle();
					bundle.putParcelable("pdfDocument", pdfDocument);
					bundle.putParcelable("additionalParams", additionalParams);
					bundle.putString("invalidPassword", pdfPassword);
					
					AppContext.mCurrentActivity.showDialog(93, bundle);
				}
			});
		}
		catch(Exception e)
		{
			// Every other failure ends here, including duplicate ids, invalid sizes, fields
			// outside the page and invalid positioning. Nothing is added to mWorkstepDocumentList
			// in that case.
			e.printStackTrace();
			
			if (showLoadingDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			
			Bundle b = new Bundle();
			b.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
			b.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, b);
		}
	}
}
