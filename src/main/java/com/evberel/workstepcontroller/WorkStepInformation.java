/*
 * Turns a WorkStepInformation XML tree into a mutable in-memory model and then keeps that model
 * consistent while the user works offline. FromXmlString and FromXmlDoc feed FromXmlElement, which
 * fills the status map, page sizes and the optional signature, picture, form, reading, policy and
 * finish-action sections. It then links each workstep task to its signature, form group, picture
 * configuration or reading task by shared ID. The offline* methods record local actions: they bump
 * Integer counters in mWorkstepStatus, complete or uncomplete tasks, recompute which tasks are
 * enabled under the policy's sequence mode, and switch entries in the policy's current possible
 * actions. Those methods unbox map values directly, so they depend on the parser having stored the
 * counters and policy entries they read.
 */
package com.evberel.workstepcontroller;

import android.os.Bundle;
import android.os.Parcelable;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.DimensionF;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.template.FormFieldDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Serializable model of one workstep; most fields are public and are read and written directly by
 * the offline methods below as well as by callers.
 */
public class WorkStepInformation implements Serializable
{
	/**
	 * FromXmlElement rejects any element whose name differs from this value.
	 */
	public static final String XmlName = "WorkStepInformation";

	private static final long serialVersionUID = 4105108650265112435L;

	public static final String XmlNameVersion = "version";
	public static final String XmlNameWorkstepStatus = "workstepStatus"; // this is like a list of status elements
	public static final String XmlNameTimeCreated = "timeCreated"; // local (UTC) time
	public static final String XmlExpirationDateTimeInUtc = "expirationDateTimeInUtc"; // 9999-12-31T23:59:59.9999999Z is forever
	public static final String XmlNameDocumentName = "documentName";
	public static final String XmlNameNumberOfPages = "numberOfPages";
	public static final String XmlNamePageSizes = "pageSizes";
	public static final String XmlNameWorkstepLabel = "WorkstepLabel";
	public static final String XmlNameWorkstepTimeToLiveInMinutes = "WorkstepTimeToLiveInMinutes";
	public static final String XmlNameSmallTextZoomFactorPercent = "SmallTextZoomFactorPercent";
	
	/**
	 * Expiry sentinel; it is parsed with the long pattern both in FromXmlElement and in isForever,
	 * so the two resulting Date values compare equal.
	 */
	public static final String FOREVER_STRING = "9999-12-31T23:59:59.9999999Z";


	public static final String XmlRootNode = "WorkStepInformation";

	/**
	 * SimpleDateFormat reads the seven S letters as one millisecond count, not as a decimal
	 * fraction, which is why the creation time is cut to three fraction digits before it is parsed
	 * with this pattern.
	 */
	public static final String mSimpleDateFormatPatternLong = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'";
	private static final String mSimpleDateFormatPatternShort = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Shared by every formatter that parses server times here, so all parsed dates are UTC
	 * instants.
	 */
	public static TimeZone mTimeZoneLong = TimeZone.getTimeZone("UTC");	
	
	/**
	 * Used by expiresSoon, where the reminder window is 24 * 60 * 60 * 1000 * REMINDER_DAYS
	 * milliseconds computed in int arithmetic. With 1 this is 86,400,000 ms; int holds this
	 * product for values up to 24.
	 */
	static final byte REMINDER_DAYS = 1;	

	/**
	 * Only created when a workstepAgreementAccepted status is present, and then filled from the
	 * sibling Agreements element.
	 */
	public WorkstepAgreement mWorkstepAgreement;
	public PdfForms mPdfForms;

	public String mVersion;

	public String mDocumentName;

	/**
	 * The constructor creates an empty instance, and FromXmlElement replaces it with whatever
	 * EnvelopeInformation.FromXmlElement returns.
	 */
	public EnvelopeInformation mEnvelopeInformation;

	// this always points to the total number of pages (independent of whether there are envelopes or not).
	public int mNumberOfPages;

	/**
	 * Values are mixed: most keys hold Integer counters, workstepAgreementAccepted holds a
	 * WorkstepAgreementEnum and WorkstepModifications holds an ArrayList. The offline methods cast
	 * with (Integer) and unbox, so each counter they touch must already be in the map.
	 */
	public HashMap<WorkstepStatusTypes, Object> mWorkstepStatus;

	public Date mCreationDate;
	public Date mExpireDate;
	
	/**
	 * One-based across all envelopes: index 0 is always null and page n of the combined document
	 * sits at index n.
	 */
	public ArrayList<DimensionF> mPageSizes;

	public String mWorkstepLabel;

	public int mSmallTextZoomFactorPercent;

	/**
	 * Kept outside mWorkstepStatus; it is set from the workstepRejectMessage status element or by
	 * offlineReject.
	 */
	public String mWorkstepRejectMessage;

	public SignatureTemplate mSignaturesInfo;
	public PictureAnnotationTaskInfo mPicturesInfo;
	public Policy mPolicyInfo;
	public FinishAction mFinishAction;
	public ReadingTaskInfo mReadingTaskInfo;
	public ViewerPreferences mViewerPreferences;

	/**
	 * Stays null when the XML has no attachment elements; offlineCompleteAttachment creates it on
	 * first use.
	 */
	public ArrayList<Attachment> mAttachments;

	/**
	 * Only the form and envelope containers are created here, so code that touches mPdfForms or
	 * mEnvelopeInformation works on a freshly constructed instance. Every other reference field
	 * stays null until FromXmlElement or getDeepCopy fills it.
	 */
	public WorkStepInformation()
	{
		mPdfForms = new PdfForms();
		mEnvelopeInformation = new EnvelopeInformation();
	}
	
	/**
	 * Parse errors from JDOM or the reader are printed and turned into a null result.
	 * IllegalArgumentException and the two workstep exceptions raised by FromXmlElement still
	 * reach the caller, so callers must handle both a null return and those exceptions.
	 */
	public static WorkStepInformation FromXmlString(String pXmlString) throws IllegalArgumentException,
		UnsupportedWorkstepinformationException, InvalidWorkstepinformationException{
		WorkStepInformation resultWorkStepInformation;

		SAXBuilder theSaxBuilder = new SAXBuilder();

		try
		{
			Document tempDoc = theSaxBuilder.build(new StringReader(pXmlString));
			resultWorkStepInformation = FromXmlDoc(tempDoc);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			resultWorkStepInformation = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			resultWorkStepInformation = null;
		}		
			
		return resultWorkStepInformation;
	}
	
	/**
	 * A missing root is turned into a JDOMException only so that the catch below can map it to a
	 * null return.
	 */
	public static WorkStepInformation FromXmlDoc(Document pXmlDoc) throws IllegalArgumentException,
		UnsupportedWorkstepinformationException, InvalidWorkstepinformationException{
		WorkStepInformation resultWorkStepInformation;
		try
		{
			Element rootNode = pXmlDoc.getRootElement();

			if (rootNode != null && rootNode.isRootElement())
			{
				resultWorkStepInformation = FromXmlElement(rootNode);
			}
			else
			{
				throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
			}
		}
		catch (JDOMException e)
		{
			resultWorkStepInformation = null;			
			e.printStackTrace();
		}			
		
		return resultWorkStepInformation;
	}

	@SuppressWarnings("unchecked")
	public static WorkStepInformation FromXmlElement(Element pElement) throws
		UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{		
		WorkStepInformation resultWorkStepInformation = new WorkStepInformation();

		// The name check and the empty-children check run before the try block, so they surface as
		// plain IllegalArgumentException rather than being converted to
		// InvalidWorkstepinformationException.
		if (!pElement.getName().equals(XmlName))
		{
			throw new IllegalArgumentException(
				"Parsing WorkStepInformationAsString: Wrong Root Element found: " + pElement.getName());
		}

		if (pElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing WorkStepInformationAsString: No child nodes");
		}

		try
		{
			// Each child of the workstepStatus element is one status, named after a
			// WorkstepStatusTypes constant, with its value as trimmed text.
			List<Element> stati = pElement.getChild(XmlNameWorkstepStatus).getChildren();

			resultWorkStepInformation.mWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
			for (int i = 0; i < stati.size(); i++)
			{
				Element theStatusNode = stati.get(i);
				String theName = theStatusNode.getName();
				String theTextValue = theStatusNode.getTextTrim();
				
				// Each status is handled in its own try, so one bad entry does not stop the loop.
				// An unknown name makes valueOf throw, and a non-numeric counter makes
				// Integer.valueOf throw NumberFormatException, which is also an
				// IllegalArgumentException. In both cases the entry is logged and left out of the
				// map.
				try
				{
					if (WorkstepStatusTypes.valueOf(theName) == WorkstepStatusTypes.workstepRejectMessage)
					{
						resultWorkStepInformation.mWorkstepRejectMessage = theTextValue;
					}
					else if(WorkstepStatusTypes.valueOf(theName) == WorkstepStatusTypes.WorkstepModifications)
					{
						// The modification list goes into the map only when the parser returns
						// one; otherwise the key is absent and getWorkstepModifications returns
						// null.
						ArrayList<WorkstepModification> workstepModifications = WorkstepModification.FromXmlParentElement(theStatusNode);
						if (workstepModifications != null)
						{
							resultWorkStepInformation.mWorkstepStatus.put(
									WorkstepStatusTypes.WorkstepModifications, workstepModifications);
						}
					}
					else if(WorkstepStatusTypes.valueOf(theName) == WorkstepStatusTypes.workstepAgreementAccepted)
					{
						resultWorkStepInformation.mWorkstepStatus.put(
							WorkstepStatusTypes.workstepAgreementAccepted, 
							WorkstepAgreementEnum.valueOf(theTextValue));
						// The agreement texts are read only when this status appears, so
						// mWorkstepAgreement stays null for worksteps without an agreement.
						resultWorkStepInformation.mWorkstepAgreement = new WorkstepAgreement(loadAgreements(pElement.getChild("Agreements")));
					}
					else
					{
						
						// Every other known status is stored as an Integer; for example, an
						// appliedSignatures element with text 2 stores Integer 2 under that key.
						resultWorkStepInformation.mWorkstepStatus.put(
							WorkstepStatusTypes.valueOf(theName),
							Integer.valueOf(theTextValue));
					}
				}
				catch (IllegalArgumentException ex) {
					// unknown WorkstepStatusType found! Don't add to list, show some Debug message
					SIGNificantLog.d("WorkStepInformation, FromXmlElement: WARNING! unknown WorkstepStatusType detected and ignored: " + theStatusNode.getName());
				}
				
			}

			// Read as an attribute of the root element, not as a child element.
			resultWorkStepInformation.mVersion = pElement.getAttributeValue(XmlNameVersion);
			
			resultWorkStepInformation.mEnvelopeInformation = EnvelopeInformation.FromXmlElement(pElement.getChild("EnvelopeInformation"));
			// With envelopes, the total page count is the sum over all envelopes and the
			// numberOfPages element is ignored.
			if(resultWorkStepInformation.hasEnvelopes())
			{
				resultWorkStepInformation.mNumberOfPages = resultWorkStepInformation.mEnvelopeInformation.getEnvelopeCombinedPageCount();
			}
			else
			{
				// Without envelopes this element is required: a missing or non-numeric value
				// throws NumberFormatException, which the outer catch turns into
				// InvalidWorkstepinformationException.
				resultWorkStepInformation.mNumberOfPages = Integer.valueOf(
						pElement.getChildTextTrim(XmlNameNumberOfPages)).intValue();
			}
			
			resultWorkStepInformation.mDocumentName = pElement.getChildTextTrim(XmlNameDocumentName);			
			
			// The short pattern has no fraction and the long one has seven S letters; both are set
			// to UTC before any parsing happens.
			SimpleDateFormat dateFormat			= new SimpleDateFormat(
					mSimpleDateFormatPatternShort, Locale.US);
			dateFormat.setTimeZone(mTimeZoneLong);
			SimpleDateFormat dateFormatLong			= new SimpleDateFormat(
					mSimpleDateFormatPatternLong, Locale.US);
			dateFormatLong.setTimeZone(mTimeZoneLong);
			
			try
			{
				// Only the exact forever sentinel goes through the long pattern; all other expiry
				// texts must match the short pattern without a fraction. Any failure is only
				// logged and leaves mExpireDate null, which getExpirationDate reports as unknown
				// and isExpired treats as not expired.
				String dateStringFromServer = pElement.getChildTextTrim(XmlExpirationDateTimeInUtc);				
				if(dateStringFromServer.equals(FOREVER_STRING))
				{					
					resultWorkStepInformation.mExpireDate = dateFormatLong.parse(dateStringFromServer);
				}
				else
				{
					resultWorkStepInformation.mExpireDate = dateFormat.parse(dateStringFromServer);				
				}
				SIGNificantLog.d("date parsing ... " + resultWorkStepInformation.mExpireDate);	
			}
			catch(Exception ex)
			{
				SIGNificantLog.d("WorkstepInformation FromXmlElement: could not parse dateStringFromServer");
			}
			
			try
			{
				// The replaceFirst keeps only three fraction digits, so a fraction such as
				// .1234567 becomes .123 and is read as 123 milliseconds rather than 1,234,567.
				String dateStringTimeCreated = pElement.getChildTextTrim(XmlNameTimeCreated);
				// keep only the millisecond digits of the fraction
				dateStringTimeCreated = dateStringTimeCreated.replaceFirst("(\\.\\d{3})\\d+", "$1");
				resultWorkStepInformation.mCreationDate = dateFormatLong.parse(dateStringTimeCreated);						
				SIGNificantLog.d("date parsing ... " + resultWorkStepInformation.mCreationDate);
			}
			catch(Exception ex)
			{
				// Fallback path, used for example when the time has no fraction at all, so the
				// literal dot of the long pattern cannot match. Here any fraction is removed and
				// the short pattern is tried. If that fails too, mCreationDate stays null and
				// getCreationDate returns an empty string.
				try
				{
					resultWorkStepInformation.mCreationDate = dateFormat.parse(
							pElement.getChildTextTrim(XmlNameTimeCreated).
							replaceFirst("\\.[0-9]+", ""));										
					SIGNificantLog.d("date parsing ... " + resultWorkStepInformation.mCreationDate);
				}
				catch(Exception ex2)
				{
					SIGNificantLog.d("WorkstepInformation FromXmlElement: could not parse dateStringTimeCreated");
				}
			}
			
			// There is one pageSizes element per envelope, and the page numbers inside each one
			// start again relative to that envelope.
			List<Element> theNodesPageSizes = pElement.getChildren(XmlNamePageSizes);
				    
	        // add an empty entry at the beginning of the list because pages numbering starts at 1, not at 0 !
	        resultWorkStepInformation.mPageSizes = new ArrayList<DimensionF>();
	        // This placeholder makes page numbers usable as direct indexes; every other method
	        // that walks mPageSizes starts at index 1.
	        resultWorkStepInformation.mPageSizes.add(null);	        
	        for(Element theEnvelope : theNodesPageSizes)
	        {
	        	// Offset of this envelope in the combined list. Example: a first pageSizes with 3
	        	// pages gives offset 0 and grows the list to size 4; a second with 2 pages then
	        	// gets offset 3, so its page 1 lands at index 4.
	        	int theStartPos = resultWorkStepInformation.mPageSizes.size() - 1;
	        	
	        	List<Element> theChildren = null;
	        	if(theEnvelope != null)
	        	{
	                theChildren = theEnvelope.getChildren();
	        	}
	            
	        	if(theChildren != null && theChildren.size() > 0)
	        	{
	        		// The list is first padded with nulls so that set() can place each page by its
	        		// number attribute, whatever order the child elements come in.
	        		for(int i = 0; i < theChildren.size(); i++)
	        		{
	        			resultWorkStepInformation.mPageSizes.add(null);
	        		}
	        		
	        		for(Element theElement : theChildren)
	        		{
	        			DimensionF theDimension = new DimensionF(
	        					Float.parseFloat(theElement.getAttributeValue("width")),
	        					Float.parseFloat(theElement.getAttributeValue("height")));
	        			
	        			// Turns the envelope-relative number into the combined index; with offset
	        			// 3, number 2 becomes index 5.
	        			int theIndex = Integer.parseInt(theElement.getAttributeValue("number")) + theStartPos;	        			
	        			resultWorkStepInformation.mPageSizes.set(theIndex, theDimension);
	        		}
	        	}
	        }
	        
			resultWorkStepInformation.mWorkstepLabel = pElement.getChildTextTrim(XmlNameWorkstepLabel);			
			// Required element: a missing or non-numeric value ends as
			// InvalidWorkstepinformationException through the outer catch.
			resultWorkStepInformation.mSmallTextZoomFactorPercent = 
					Integer.parseInt(pElement.getChildTextTrim(XmlNameSmallTextZoomFactorPercent));
			
			// The following sections are optional. When one is absent, its field stays null,
			// except mPdfForms, which keeps the empty instance made by the constructor.
			Element theSignatureElement = pElement.getChild(
				"signatureTemplate");
			
			if(theSignatureElement != null)
			{
				resultWorkStepInformation.mSignaturesInfo = 
						SignatureTemplate.FromXmlElement(theSignatureElement);	
			}
			
			Element thePictureElement = pElement.getChild(
				"PictureAnnotationTaskInfo");
			
			if(thePictureElement != null)
			{
				// The picture parser receives the page sizes, so page sizes must be parsed before
				// this section.
				resultWorkStepInformation.mPicturesInfo = 
						PictureAnnotationTaskInfo.FromXmlElement(thePictureElement, resultWorkStepInformation.mPageSizes);	
			}
			
			// pdf forms
			Element thePdfFormsElement = pElement.getChild("pdfForms");

			if (thePdfFormsElement != null)
			{
				resultWorkStepInformation.mPdfForms = PdfForms.FromXmlElement(thePdfFormsElement);
			}


			// reading tasks
			Element theReadingTaskInfoElement = pElement.getChild(
				"ReadingTaskInfo");
			if (theReadingTaskInfoElement != null)
			{
				resultWorkStepInformation.mReadingTaskInfo =
						ReadingTaskInfo.FromXmlElement(theReadingTaskInfoElement);
			}

			// the workstep viewer preferences
			Element theViewerPreferencesElement = pElement.getChild(
				"ViewerPreferences");
			if (theViewerPreferencesElement != null)
			{
				resultWorkStepInformation.mViewerPreferences =
						ViewerPreferences.FromXmlElement(theViewerPreferencesElement);
			}


			// Read before the policy loop so that every linked form group can be marked finished
			// when the workstepFinished counter is above zero; null means the status was absent
			// and the groups are left unchanged.
			Integer finished = (Integer) resultWorkStepInformation.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished);

			Element theRightsAndTasksElement = pElement.getChild(
				"Policy");			
			
			// Called even when the Policy element is missing; the linking loops below check
			// mPolicyInfo and its task list for null.
			resultWorkStepInformation.mPolicyInfo = Policy.FromXmlElement(theRightsAndTasksElement);

			// Adjust PdfFormsGroups with enabled state from WorkstepTask
			if(resultWorkStepInformation.mPdfForms.getPdfFormsGroups() != null && 
					resultWorkStepInformation.mPolicyInfo != null &&
					resultWorkStepInformation.mPolicyInfo.mWorkstepTasks != null &&
					resultWorkStepInformation.mPolicyInfo.mWorkstepTasks.getTasks() != null)
			{
				// For every task, a form group with the same ID takes over the task's enabled
				// flag, and the task's page becomes the page of the group's first form field.
				for (Task task : resultWorkStepInformation.mPolicyInfo.mWorkstepTasks.getTasks())
				{					
					PdfFormsGroup pdfFormsGroup = 
							resultWorkStepInformation.mPdfForms.getPdfFormsGroup(task.mID);
					if(pdfFormsGroup != null)
					{
						pdfFormsGroup.setEnabled(task.mIsEnabled);
						
						// A workstepFinished value of 0 explicitly marks the groups as not
						// finished; any value above 0 marks them finished.
						if(finished != null)
						{
							pdfFormsGroup.setFinished(finished > 0);
						}

						
						PdfFormField firstFormField = pdfFormsGroup.getFirstFormField();
						if(firstFormField != null)
						{
							task.setCorrespondingPage(firstFormField.getPositionPage());
						}
					}
				
					// This picture loop is nested inside the task loop, so each picture
					// configuration whose ID matches a task gets that task's completion state.
					PictureAnnotationTaskInfo picturesInfo = 
							resultWorkStepInformation.mPicturesInfo;				
					if(picturesInfo != null && picturesInfo.mPictureAnnotationConfig != null)
					{
						for (PictureAnnotationConfiguration pictureAnnotationConfig : picturesInfo.mPictureAnnotationConfig)
						{
							if(pictureAnnotationConfig.mId.equals(task.mID))
							{
								pictureAnnotationConfig.mIsCompleted = task.isCompleted();
							}							
						}
					}				
				}
			}

			//Set mRequired from Workstep Tasks in each Sig
			if(resultWorkStepInformation.mSignaturesInfo != null && 
					resultWorkStepInformation.mSignaturesInfo.mSignatures != null)
			{
				// Every signature is first marked optional, and only a task with the same ID can
				// make it required. A signature with no matching task therefore stays optional,
				// and each matching task also takes the signature's page.
				for (Sig sig : resultWorkStepInformation.mSignaturesInfo.mSignatures)
				{
					sig.mRequired = false;
					if(resultWorkStepInformation.mPolicyInfo != null &&
							resultWorkStepInformation.mPolicyInfo.mWorkstepTasks != null &&
							resultWorkStepInformation.mPolicyInfo.mWorkstepTasks.getTasks() != null)
					{
						for (Task task : resultWorkStepInformation.mPolicyInfo.mWorkstepTasks.getTasks())
						{
							if(task.mID.equals(sig.mId))
							{
								sig.mRequired = task.mIsRequired;
								task.setCorrespondingPage(sig.mPage);								
							}						
						}
					}					
				}
			}
			
			if(resultWorkStepInformation.mReadingTaskInfo != null &&
					resultWorkStepInformation.mReadingTaskInfo.getReadingTasks() != null)
			{
				// Reading tasks set the page of the workstep task with the same ID; this loop does
				// not change their own state.
				for (ReadingTask readingTask : resultWorkStepInformation.mReadingTaskInfo.getReadingTasks())
				{
					if(resultWorkStepInformation.mPolicyInfo != null &&
							resultWorkStepInformation.mPolicyInfo.mWorkstepTasks != null &&
							resultWorkStepInformation.mPolicyInfo.mWorkstepTasks.getTasks() != null)
					{
						for (Task theTask : resultWorkStepInformation.mPolicyInfo.mWorkstepTasks.getTasks())
						{
							if(theTask.mID.equals(readingTask.getId()))
							{
								theTask.setCorrespondingPage(readingTask.getPageNumber());								
							}						
						}
					}					
				}
			}
			
			Element theFinishActionElement = pElement.getChild(
				"FinishAction");
			
			// Like Policy, this is called even when the FinishAction element is missing.
			resultWorkStepInformation.mFinishAction = 
					FinishAction.FromXmlElement(theFinishActionElement);

			// in case there are any attachments
			List<Element> theNodesAttachment = pElement.getChildren("attachment");
			// getChildren returns a list even when there are no matches, so an absent attachment
			// section leaves mAttachments null rather than empty.
			if (theNodesAttachment != null)
			{
				if (theNodesAttachment.size() > 0)
				{
					resultWorkStepInformation.mAttachments = new ArrayList<Attachment>(theNodesAttachment.size());
					for (Element attachmentElement : theNodesAttachment)
					{
						resultWorkStepInformation.mAttachments.add(Attachment.FromXmlElement(attachmentElement));
					}
				}
			}
		}
		catch (IllegalArgumentException ex)
		{
			// Catches the IllegalArgumentException family, which includes NumberFormatException
			// from the required numeric elements, and rethrows it as
			// InvalidWorkstepinformationException with a generic message; the original message is
			// only logged.
			ex.printStackTrace();
			SIGNificantLog.d("WorkStepInformation FromXmlElement, error: " + ex.getLocalizedMessage());
			throw new InvalidWorkstepinformationException("Parsing WorkStepInformationElement: incorrect.");
		}
		catch (UnsupportedWorkstepinformationException ex)
		{
			// Rethrown as a new exception with a generic message, so the original message survives
			// only in the log.
			ex.printStackTrace();
			SIGNificantLog.d("WorkStepInformation FromXmlElement, error: " + ex.getLocalizedMessage());
			throw new UnsupportedWorkstepinformationException("Parsing WorkStepInformationElement: incorrect.");
		}
		
		return resultWorkStepInformation;
	}
	
	/**
	 * Builds a map from each child's language attribute to its text, with each "<br />" replaced
	 * by a newline. A null element gives an empty map, and an exception partway through keeps the
	 * entries added so far.
	 */
	private static HashMap loadAgreements(Element pChild)
	{
		HashMap map = new HashMap();
		
		try
		{
			if(pChild != null && pChild.getChildren() != null)
			{		    	
				for (Element agreementLanguageText : pChild.getChildren())
				{	    		
					map.put(
						agreementLanguageText.getAttributeValue("language"),
						agreementLanguageText.getText().replace("<br />", "\n"));		        		
				}
			}
		}
		catch(Exception e)
		{
			SIGNificantLog.e("load agreements text failed", e);
		}
		
		return map;				
	}

	/**
	 * Counts an applied signature in one of two ways. For a prepared field, the matching Sig is
	 * marked completed and disabled, its task is completed and unsignedFields drops by one, never
	 * below zero. For an adhoc signature, a new Sig is built from the rectangle and appended. Both
	 * paths increment totalNumberOfSignatures and appliedSignatures. Only the prepared path
	 * returns a count of completed signatures; the adhoc path returns 0.
	 */
	public int offlineCompleteSignature(SignatureRectangle pRect)
	{
		int result = 0;

		String taskId = pRect.mId;

		if(!pRect.isSignatureAdhoc()) {
			// count the completed signatures
	
			for (Sig sig : mSignaturesInfo.mSignatures)
			{
				// The completed check runs after the match is marked, so the count includes the
				// signature completed now. Example: three signatures, one already completed,
				// completing a second returns 2.
				if (sig.mId.equals(taskId))
				{
	
					sig.mIsCompleted = true; // workstepTask completed!!
					sig.mIsEnabled = false;
	
					SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, offline sign" +
							", workstepSignature mit id " + sig.mId +
							", completed: " + sig.mIsCompleted +
							", enabled: " + sig.mIsEnabled);
				}
	
				if(sig.mIsCompleted) {
					result += 1;
				}
	
			}
			// Runs after the Sig flags are set; offlineCompleteTask may change sequence-dependent
			// enabled states, and it copies them back onto the signatures through
			// mapTaskState2SignatureState.
			offlineCompleteTask(taskId);
			
			//decrease amount of unsigned fields as well
			int unsignedFields = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.unsignedFields)).intValue();
			// unsignedFields must be present in the status map, because the cast above unboxes it.
			if(unsignedFields > 0)
			{
				unsignedFields--;
				
				mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, unsignedFields);
				SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, putting WorkstepStatusTypes.unsignedFields to: " +
					unsignedFields);
			}			
		}
		else
		{
			// The adhoc Sig takes the rectangle's PDF-space position and size, page, document
			// reference and parameter bundle, so later code sees it like a parsed signature.
			Sig newSignature = new Sig();
			
			newSignature.mId = pRect.mId;
			newSignature.mIsCompleted = pRect.mIsCompleted;
			newSignature.mIsEnabled = pRect.mIsEnabled;
			newSignature.mPage = pRect.getPage(); 
			newSignature.setDocRefNumber(pRect.getDocRefNumber()); 			
			newSignature.mX = pRect.mPDF_X;
			newSignature.mY = pRect.mPDF_Y;
			newSignature.mHeight = pRect.mPDF_Height;
			newSignature.mWidth = pRect.mPDF_Width;
			newSignature.mParamsBundle = pRect.mParamsBundle;

			mSignaturesInfo.mSignatures.add(newSignature);

			// The AllowUndoLastAction entry must exist in mGeneralPolicies, because the Boolean
			// returned by get is unboxed.
			if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
				this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
			}
		}

		// Both counters are incremented for prepared and adhoc signatures alike, after the branch.
		int totalSignatures = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures)).intValue() + 1;
		mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, totalSignatures);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, putting WorkstepStatusTypes.totalNumberOfSignatures to: " +
				totalSignatures);

		int appliedSignatures = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures)).intValue() + 1;
		mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, appliedSignatures);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, putting WorkstepStatusTypes.appliedSignatures to: " +
			appliedSignatures);
		
		return result;
	}

	/**
	 * A document reference below 1 is raised to 1. Task IDs starting with "adhoc_" complete no
	 * task and are stored without a task ID; any other ID completes its task. The
	 * appliedAttachments counter rises on every call, even when an equal attachment is already in
	 * the list and the new one is not added. The return value is the new counter.
	 */
	public int offlineCompleteAttachment(String pTaskId, File pFile, int pDocRefNumber)
	{
		if (pDocRefNumber < 1)
		{
			pDocRefNumber = 1;
		}

		if (!pTaskId.startsWith("adhoc_")) {
			offlineCompleteTask(pTaskId);
		} else {
			// The task is only completed if the taskId doesn't start with the "adhoc_" prefix.
			// For adhoc attachments only the undo-option is enabled.
			if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
				this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
			}

		}

		int appliedAttachments = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedAttachments)).intValue() + 1;
		mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, appliedAttachments);

		SIGNificantLog.d("WorkstepInformation, offlineCompleteAttachment, putting " +
			"WorkstepStatusTypes.appliedAttachments to: " + appliedAttachments);


		if (mAttachments == null)
		{
			mAttachments = new ArrayList<Attachment>();
		}

		Attachment attachmentToAdd = new Attachment(pFile);
		if (!pTaskId.startsWith("adhoc_")) {
			attachmentToAdd.setTaskId(pTaskId);
		}
		attachmentToAdd.setDocRefNumber(pDocRefNumber);
		if (!mAttachments.contains(attachmentToAdd)) {
			mAttachments.add(attachmentToAdd);
		}

		return appliedAttachments;
	}

	/**
	 * Appends to document reference 1.
	 */
	public int offlineCompleteAppendDocument(String pTaskId, String pFileName, float pWidth, float pHeight)
	{
		return offlineCompleteAppendDocument(pTaskId, pFileName, pWidth, pHeight, 1);
	}
	
	/**
	 * Inserts one page after the last page of the target envelope. mNumberOfPages is incremented
	 * first, and the reference is clamped to the range 1 through envelope count. Example with
	 * envelopes of 3 and 2 pages and reference 1: the old total is 3, the new size goes to index
	 * 4, envelope 1 grows to 4 pages and the former index 4 moves to index 5. Without envelopes,
	 * the old total is the page count before the increment, so the size is appended at the end.
	 */
	public int offlineCompleteAppendDocument(String pTaskId, String pFileName, float pWidth, float pHeight, int pDocRefNumber)
	{
		mNumberOfPages++;
		
		int theDocRefNumber = pDocRefNumber;
		
		if(theDocRefNumber < 1)
		{
			theDocRefNumber = 1;
		}
		
		if(mEnvelopeInformation != null && 
				mEnvelopeInformation.size() != 0 && 
				theDocRefNumber > mEnvelopeInformation.size())
		{
			theDocRefNumber = mEnvelopeInformation.size();
		}
		
		int theOldTotalNumberOfPages = 0;
		if(hasEnvelopes())
		{
			for (int i = 1; i <= theDocRefNumber; i++)
			{
				theOldTotalNumberOfPages += mEnvelopeInformation.get(i - 1).getNumberOfPages();
			}
		}
		else
		{
			// mNumberOfPages has already been incremented, hence the minus one.
			theOldTotalNumberOfPages = mNumberOfPages - 1;
		}
		
		if(mEnvelopeInformation != null && mEnvelopeInformation.size() != 0)
		{
			mEnvelopeInformation.get(theDocRefNumber - 1).setNumberOfPages(
					mEnvelopeInformation.get(theDocRefNumber - 1).getNumberOfPages() + 1);
		}
		
		mPageSizes.add(theOldTotalNumberOfPages + 1, new DimensionF(pWidth, pHeight));

		// An empty or "adhoc_" task ID completes no task and only enables undo; any other ID
		// completes its task, which may enable undo itself.
		if (pTaskId.isEmpty() || pTaskId.startsWith("adhoc_")) {

			// in this case, we do not mark any of the Tasks as completed.
			if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
				this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
			}
		} else {
			// in this case, we mark the Task as completed.
			offlineCompleteTask(pTaskId);
		}

		int appendedDocuments = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments)).intValue() + 1;
		mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, appendedDocuments);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteAppendDocument, putting WorkstepStatusTypes.appendedDocuments to: " +
				appendedDocuments);

		// Reads the counter back from the map, which gives the same value stored just above.
		return ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments)).intValue();
	}

	/**
	 * Acts only in a non-standalone app, and only while WorkstepDocumentHandler reports the
	 * agreement as not yet processed. The order is: take the current view's state into the
	 * workstep document, give the document a new offline file name, attach request data with the
	 * call and reject reason, record Accepted or Declined, save, hand the static offline result to
	 * the async handler, and finally notify the SDK listener. A decline also runs offlineReject,
	 * which disables all tasks and actions.
	 */
	public void offlineCompleteReadAgreement(WebServiceCall pWebServiceCall, boolean pIsAccepted, String pRejectMessageText)
	{
		if (!AppContext.isStandaloneApp() &&
			!WorkstepDocumentHandler.workstepAgreementAlreadyProcessed())
		{
			SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = 
					WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			WorkstepDocumentHandler
					.updateWorkstepDocumentFromViewAndSave(
							WorkstepDocumentHandler.mWorkstepDocument,
							docRefAndPageNumberForDocumentIndex.getValue(),
							docRefAndPageNumberForDocumentIndex.getKey());

			WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();

			WorkstepWebserviceRequestData requestData = new WorkstepWebserviceRequestData();

			requestData.mWebServiceCall = pWebServiceCall;

			requestData.mRejectReason = pRejectMessageText;			
			requestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

			WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(requestData);
			
			if(pIsAccepted)
			{
				// The agreement task is completed before the Accepted status is recorded;
				// offlineCompleteTask never enables undo for a ReadAgreement task.
				String taskId = this.mPolicyInfo.mWorkstepTasks.getAgreementTask().mID;
				offlineCompleteTask(taskId);	
				
				mWorkstepStatus.put(
					WorkstepStatusTypes.workstepAgreementAccepted, WorkstepAgreementEnum.Accepted);					
			}
			else
			{
				mWorkstepStatus.put(
					WorkstepStatusTypes.workstepAgreementAccepted, WorkstepAgreementEnum.Declined);
				offlineReject(pRejectMessageText);
			}

			WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);

			AppMembers.sOfflineResult = WebServiceResult.ReadAgreement_v1_Result;

			DocumentImage.sConfigChangeAwareAsyncTaskHandler.
				handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
			
			if(pIsAccepted)			
			{
				SdkEventListenerWrapper.sharedInstance().
					workstepAgreementAccepted(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
				
			}
			else
			{
				SdkEventListenerWrapper.sharedInstance().
					workstepAgreementDeclined(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
			}				
		}			
	}

	/**
	 * Only enables undo when policy allows and increments appliedTextAnnotations; the annotation
	 * itself is not stored here.
	 */
	public int offlineCompleteAddTypeWriter(TextAnnotation pAnnotation)
	{
		if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}

		int appliedAnnotations = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedTextAnnotations)).intValue() + 1;
		mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, appliedAnnotations);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteAddTypeWriter, putting " +
			"WorkstepStatusTypes.appliedTextAnnotations to: " + appliedAnnotations);

		return appliedAnnotations;
	}

	/**
	 * The rectangle is marked completed and disabled before the shared task logic runs.
	 */
	public void offlineCompleteConfirmRead(ReadingTaskRectangle pRect)
	{
		String taskId = pRect.mId;

		pRect.setIsCompleted(true);
		pRect.mIsEnabled = false;

		offlineCompleteTask(taskId);
	}

	// returns the number of finished tasks
	int offlineCompleteTask(String pTaskId)
	{
		// In the standalone app, undo is enabled up front whenever policy allows, even for task
		// types that the loop below would skip.
		if (AppContext.isStandaloneApp()) {
			if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
				this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
			}
		}

		// Set only for the completed task, and only when that task is required or the mode is
		// SequenceEnforced; with -1, the forward-enable loop below does nothing.
		int nextReqeredTaskPosition = -1;
		int requiredFinished = 0;
		int finishedTasks = 0;
		int requiredTasks = 0;
		
		// Tasks are matched by ID and handled in list order; if several tasks share an ID, the
		// last one sets the position.
		SequenceMode theSequenceMode = mPolicyInfo.mWorkstepTasks.getSequenceMode();

		for (Task task : this.mPolicyInfo.mWorkstepTasks.getTasks())
		{
			if (task.mID.equals(pTaskId))
			{
				task.setFinishPercentage(100);

				// a finished task is disabled, except for form groups which stay editable
				if(task.mType != TaskType.FillFormsGroup) {
					task.mIsEnabled = false;
				}


				// For required tasks we have to remember when the required tasks end
				if(task.mIsRequired || theSequenceMode == SequenceMode.SequenceEnforced)
				{						
					// A FillFormsGroup task stays enabled even when finished, so its form can
					// still be edited.
					nextReqeredTaskPosition = mPolicyInfo.mWorkstepTasks.getTasks().indexOf(task);
				}			


				SIGNificantLog.d("WorkstepInformation, offlineCompleteTask, workstepTask mit id " + task.mID +
					", completed: " + task.isCompleted() +
					", enabled: " + task.mIsEnabled);


				if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
					if (task.mType != TaskType.ReadAgreement) {
						// we can't undo a ReadAgreement!!!
						this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
					}
				}
			}
			
			// The counting covers every task, including the one just completed. With no required
			// tasks, both counts stay 0 and Finish is enabled.
			if(task.isCompleted())
			{
				finishedTasks++;
	
				if(task.mIsRequired)
				{
					requiredFinished++;
					requiredTasks++;
				}				
			}
			else
			{
				if(task.mIsRequired)
				{
					requiredTasks++;
				}				
			}		
		}

		// Only switches Finish on; this method never switches it off.
		if(requiredFinished >= requiredTasks) {
			// enable Finish.
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, true);
			
		}

		
		// Every mode except NoSequenceEnforced disables earlier tasks and opens later ones.
		if(theSequenceMode != SequenceMode.NoSequenceEnforced)
		{
			// disable previous tasks
			for(int index = 0; index < nextReqeredTaskPosition; index++)
			{
				// Under SequenceEnforced every earlier task and its form group is disabled. Under
				// the other enforcing mode, earlier form tasks stay enabled.
				Task task = mPolicyInfo.mWorkstepTasks.getTasks().get(index);
				
				if(theSequenceMode == SequenceMode.SequenceEnforced)
				{					
					task.mIsEnabled = false;
	
					if(task.mType == TaskType.FillFormsGroup)
					{
						if(mPdfForms.getPdfFormsGroup(task.mID) != null)
						{
							mPdfForms.getPdfFormsGroup(task.mID).setEnabled(false);
						}						
					}
				}
				else
				{
					if(task.mType != TaskType.FillFormsGroup)
					{
						task.mIsEnabled = false;
					}
				}			
				
				mapTaskState2SignatureState(task);
			}	
			
			
			// enable the following tasks up to the next required one
			if(nextReqeredTaskPosition > -1 && 
					nextReqeredTaskPosition < mPolicyInfo.mWorkstepTasks.getTasks().size() - 1)
			{
				// Walks forward from the completed task and enables each following task, up to and
				// including the next required task that is not completed. Completed tasks that are
				// not form groups are skipped. Example: tasks A required, B optional, C optional,
				// D required, E optional; completing A enables B, C and D, and stops at D, so E is
				// untouched.
				for(int index = nextReqeredTaskPosition + 1; 
						index < mPolicyInfo.mWorkstepTasks.getTasks().size(); index++)
				{
					Task task = mPolicyInfo.mWorkstepTasks.getTasks().get(index);
					
					if(task.isCompleted())
					{
						if(task.mType != TaskType.FillFormsGroup)
						{	
							continue; // can't set completed task to active
						}
					}
					
					task.mIsEnabled = true;
	
					if(task.mType == TaskType.FillFormsGroup)
					{
						if(mPdfForms.getPdfFormsGroup(task.mID) != null)
						{
							mPdfForms.getPdfFormsGroup(task.mID).setEnabled(true);
						}						
					}				
					
					mapTaskState2SignatureState(task);
					
					if(task.mIsRequired && !task.isCompleted())
					{
						SIGNificantLog.d("WorkstepInformation, offlineCompleteTask, nächster pflicht workstepTask mit id " + task.mID +
								", completed: " + task.isCompleted() +
								", enabled: " + task.mIsEnabled);
						break; // no other task than this one can be enabled
					}
					else
					{
						SIGNificantLog.d("WorkstepInformation, offlineCompleteTask, nächster optionaler workstepTask mit id " + task.mID +
								", completed: " + task.isCompleted() +
								", enabled: " + task.mIsEnabled);
					}
				}
			}						
		}
		
		return finishedTasks;
	}


	/**
	 * Mirrors offlineCompleteTask for an undone or partly filled task. It stores the given
	 * percentage, re-enables the task, sets Finish to true or false depending on the required
	 * tasks, and undoes the sequence gating. Returns the number of completed tasks after the
	 * change.
	 */
	public int offlineUncompleteTask(String pTaskId, int pFinishPercentage, boolean pSkipUndo)
	{
		int nextReqeredTaskPosition = -1;
		int requiredFinished = 0;
		int finishedTasks = 0;
		int requiredTasks = 0;
		
		SequenceMode theSequenceMode = mPolicyInfo.mWorkstepTasks.getSequenceMode();

		for (Task task : this.mPolicyInfo.mWorkstepTasks.getTasks())
		{
			if (task.mID.equals(pTaskId))
			{
				task.setFinishPercentage(pFinishPercentage);

				task.mIsEnabled = true;			

				// For required tasks we have to remember when the required tasks end
				if(task.mIsRequired || theSequenceMode == SequenceMode.SequenceEnforced)
				{
					// Stays -1 for an optional task when the mode is not SequenceEnforced; both
					// sequence loops below then do nothing.
					nextReqeredTaskPosition = mPolicyInfo.mWorkstepTasks.getTasks().indexOf(task);
				}


				SIGNificantLog.d("WorkstepInformation, offlineUncompleteTask, workstepTask mit id " + task.mID +
					", completed: " + task.isCompleted() +
					", enabled: " + task.mIsEnabled);


				if (! pSkipUndo)
				{
					if(this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
						this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
					}
				}
			}
			
			if(task.isCompleted())
			{
				finishedTasks++;
	
				if(task.mIsRequired)
				{
					requiredFinished++;
					requiredTasks++;
				}				
			}
			else
			{
				if(task.mIsRequired)
				{
					requiredTasks++;
				}				
			}		
		}

		// Unlike offlineCompleteTask, this sets Finish explicitly in both directions.
		if(requiredFinished >= requiredTasks) {
			// enable Finish.
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, true);
			
		} else {

			// there are unfinished required tasks, so finishing is not possible
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, false);

		}


		
		if(theSequenceMode != SequenceMode.NoSequenceEnforced)
		{
			// enable the previous tasks back to the previous required one
			for(int index = nextReqeredTaskPosition - 1; index >= 0; index--)
			{
				// Walks backwards and re-enables earlier tasks and their form groups until it has
				// enabled a required task, or under SequenceEnforced the task just before.
				// Example: tasks A required, B optional, C required, D optional; uncompleting C
				// enables B, then A, and stops at A.
				Task task = mPolicyInfo.mWorkstepTasks.getTasks().get(index);
				
				task.mIsEnabled = true;
				
				if(task.mType == TaskType.FillFormsGroup)
				{
					if(mPdfForms.getPdfFormsGroup(task.mID) != null)
					{
						mPdfForms.getPdfFormsGroup(task.mID).setEnabled(true);
					}
				}		
				
				mapTaskState2SignatureState(task);

				if(task.mIsRequired || theSequenceMode == SequenceMode.SequenceEnforced)
				{
					SIGNificantLog.d("WorkstepInformation, offlineUncompleteTask, vorheriger pflicht workstepTask mit id " + task.mID +
							", completed: " + task.isCompleted() +
							", enabled: " + task.mIsEnabled);
					break;
				}
			}	
						
			
			// disable all following tasks
			if(nextReqeredTaskPosition > -1 && 
					nextReqeredTaskPosition < mPolicyInfo.mWorkstepTasks.getTasks().size() - 1)
			{
				// Disables every task after the uncompleted one, along with its form group and
				// matching signature. In the example above, D is disabled.
				for(int index = mPolicyInfo.mWorkstepTasks.getTasks().size() - 1; 
						index > nextReqeredTaskPosition; index--)
				{
					Task task = mPolicyInfo.mWorkstepTasks.getTasks().get(index);
										
					task.mIsEnabled = false;
	
					if(task.mType == TaskType.FillFormsGroup)
					{
						if(mPdfForms.getPdfFormsGroup(task.mID) != null)
						{
							mPdfForms.getPdfFormsGroup(task.mID).setEnabled(false);
						}						
					}				
					
					mapTaskState2SignatureState(task);
					
				}
			}						
		}
		
		return finishedTasks;
	}

	/**
	 * Rebuilds the enabled states by calling offlineUncompleteTask on the first task with
	 * percentage 0. As a result, that first task's finish percentage is reset to 0 and it is
	 * enabled; when it is required or the mode is SequenceEnforced, every later task is disabled.
	 */
	public void updateTasksEnabledStates(boolean pSkipUndo)
	{
		if(mPolicyInfo != null && mPolicyInfo.mWorkstepTasks != null && mPolicyInfo.mWorkstepTasks.getTasks() != null && !mPolicyInfo.mWorkstepTasks.getTasks().isEmpty()) {
			offlineUncompleteTask(mPolicyInfo.mWorkstepTasks.getTasks().get(0).mID, 0, pSkipUndo);
		}
	}

	/**
	 * Only entries already present in the map are set to false; absent action types stay absent.
	 * Replacing the value of an existing key is not a structural change, so the keySet iteration
	 * is not disturbed.
	 */
	private void disableAllCurrentPossibleActions() {
		// All actions are disabled so that the UI no longer offers any of them.

		for (CurrentPossibleActionTypes aCurrentPossibleActionType : this.mPolicyInfo.mCurrentPossibleActions.keySet()) {
			this.mPolicyInfo.mCurrentPossibleActions.put(aCurrentPossibleActionType, false);
		}

		this.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, false);
	}

	/**
	 * Stores finished and rejected as complementary Integer flags, 1 for the chosen outcome and 0
	 * for the other, and then locks the document through disableChangesOnDocument's two steps.
	 */
	private void offlineFinalize(boolean pIsFinished)
	{
		if(pIsFinished)
		{
			mWorkstepStatus.put(
					WorkstepStatusTypes.workstepRejected, Integer.valueOf(0));	
			mWorkstepStatus.put(
					WorkstepStatusTypes.workstepFinished, Integer.valueOf(1));					
		}
		else
		{
			mWorkstepStatus.put(
					WorkstepStatusTypes.workstepRejected, Integer.valueOf(1));	
			mWorkstepStatus.put(
					WorkstepStatusTypes.workstepFinished, Integer.valueOf(0));	
		}

		disableAllTasks();
		disableAllCurrentPossibleActions();
	}

	public void disableChangesOnDocument()
	{
		disableAllTasks();
		disableAllCurrentPossibleActions();
	}

	public void offlineFinish()
	{
		offlineFinalize(true);
	}

	/**
	 * The message is stored after finalizing, so it is kept even though finalizing does not touch
	 * it.
	 */
	public void offlineReject(String pRejectMessage)
	{		
		offlineFinalize(false);		
		
		mWorkstepRejectMessage = pRejectMessage;
	}

	/**
	 * Copies the on-screen values into the form model, computes the group's completion, and stores
	 * it on the first task with the group's ID. It then routes to offlineCompleteTask at 100 or
	 * more, or to offlineUncompleteTask below that.
	 */
	public void offlineFillFormsGroup(PdfFormsGroup pGroup)
	{
		pGroup.persistOnScreenValues();

		int finishPercentage = pGroup.calculateFinishPercentage();
		
		boolean lastFinishState = false;
		
		// remember the previous completed state and store the new finish percentage
		for (Task task : mPolicyInfo.mWorkstepTasks.getTasks())
		{			
			// The completion state is read before the new percentage is stored, so
			// filledFormGroups changes only when the group crosses the 100 line. Example: a group
			// that was complete and is now at 50 lowers the counter by one. If no task matches,
			// the previous state counts as not completed.
			if (task.mID.equals(pGroup.getId()))
			{
				lastFinishState = task.isCompleted();
				task.setFinishPercentage(finishPercentage);
				break;
			}			
		}

		if(finishPercentage >= 100)
		{
			offlineCompleteTask(pGroup.getId());
			
			if(!lastFinishState)
			{
				int filledOrSignedForms = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.filledFormGroups)).intValue() + 1;
				mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, filledOrSignedForms);			
			}
		}
		else
		{			
			offlineUncompleteTask(pGroup.getId(), finishPercentage, false);
			
			if(lastFinishState)
			{
				int filledOrSignedForms = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.filledFormGroups)).intValue() - 1;
				mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, filledOrSignedForms);			
			}
		}
	}

	/**
	 * Only enables undo when policy allows and increments appliedFreeHandAnnotations.
	 */
	public int offlineFreehandAnnotate(FreehandAnnotation pAnnotation)
	{
		if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}

		int appliedAnnotations = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedFreeHandAnnotations)).intValue() + 1;
		mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, appliedAnnotations);
		SIGNificantLog.d("WorkstepInformation, offlineFreehandAnnotate, putting " +
			"WorkstepStatusTypes.appliedFreeHandAnnotations to: " + appliedAnnotations);

		return appliedAnnotations;
	}

	// this is used in case of a rejected or finished workstep
	private void disableAllTasks()
	{		
		// Used by the finish, reject and disable-changes paths. mSignaturesInfo and its list must
		// be non-null here, because they are iterated without checks.
		for(Task task : mPolicyInfo.mWorkstepTasks.getTasks())
		{			
			task.mIsEnabled = false;						
			
			SIGNificantLog.d("WorkStepInformation, disableAllTasks, task " + task.mID +
				", enabled: " + task.mIsEnabled);
		}
		
		for(Sig sig : mSignaturesInfo.mSignatures)
		{					
			sig.mIsEnabled = false;
			
			SIGNificantLog.d("WorkStepInformation, disableAllTasks, signature " + sig.mId +
					", enabled: " + sig.mIsEnabled);
		}

		if(mPdfForms.getPdfFormsGroups() != null && mPdfForms.getPdfFormsGroups().size() > 0)
		{
			for(PdfFormsGroup pdfFormsGroup : mPdfForms.getPdfFormsGroups())
			{	
				pdfFormsGroup.setFinished(true);
				pdfFormsGroup.setEnabled(false);
			}
		}
	}
	
	/**
	 * Copies enabled and completed from a task to the first signature with the same ID; tasks with
	 * no signature leave everything unchanged.
	 */
	private void mapTaskState2SignatureState(Task pTask)
	{		
		for(Sig sig : mSignaturesInfo.mSignatures)
		{							
			if(sig.mId.equals(pTask.mID))
			{							
				sig.mIsEnabled = pTask.mIsEnabled;
				sig.mIsCompleted = pTask.isCompleted();
				
				break;
			}
		}
	}

	public ArrayList<WorkstepModification> getWorkstepModifications()
	{
		// Unchecked cast of the mixed-type map value; null when the status was absent or could not
		// be copied.
		return (ArrayList<WorkstepModification>)mWorkstepStatus.get(WorkstepStatusTypes.WorkstepModifications);
	}
	
	public void setWorkstepModifications(ArrayList<WorkstepModification> pWorkstepModifications)
	{
		mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, pWorkstepModifications);
	}
	
	public Attachment getAttachmentById(String pDocID)
	{
		// A null, empty or whitespace-only ID returns null without searching; otherwise the first
		// attachment whose document ID is equal wins.
		if (mAttachments == null || mAttachments.isEmpty() || pDocID == null || pDocID.trim().equalsIgnoreCase(""))
		{
			return null;
		}
		
		for (Attachment temp : mAttachments)
		{
			if (temp.getDocID().equals(pDocID))
			{
				return temp;
			}
		}
		
		return null;
	}

	/**
	 * Debug dump to the log; it reads the policy, task and signature sections without null checks.
	 */
	public void printWorkStepInformation()
	{
		SIGNificantLog.d("\n\nWorkStepInformation, printWorkStepInformation, WorkStepInformation, number of pages: " + mNumberOfPages +
				", Label: " + mWorkstepLabel +
				", mDocumentName: " + mDocumentName +
				", rejectmessage: " + mWorkstepRejectMessage);

		SIGNificantLog.d(
				"WorkStepInformation, printWorkStepInformation, WorkStepInformation, stati: ");
		for (Map.Entry<WorkstepStatusTypes, Object> entry : mWorkstepStatus.entrySet())
		{
			if(entry.getValue() instanceof Integer)
			{
				SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
			}
			else if(entry.getValue() instanceof ArrayList)
			{
				 SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkStepInformation, status " + entry.getKey() + ":");
				 
				 for (WorkstepModification modification : (ArrayList<WorkstepModification>)entry.getValue())
				 {
					 SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkStepInformation, WorkstepModification, userid: " +
					 	modification.getUserId() +
					 	", clientid: " + modification.getClientId() +
					 	", transactionid: " + modification.getTransactionId());
				 }					
			}
			
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, GeneralPolicies: ");
		for (Map.Entry<GeneralPolicyTypes, Boolean> entry : mPolicyInfo.mGeneralPolicies.entrySet())
		{
			SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, AdhocPolicies: ");
		for (Map.Entry<AdhocPolicyTypes, Boolean> entry : mPolicyInfo.mAdhocPolicies.entrySet())
		{
			SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, CurrentPossibleActions: ");
		for (Map.Entry<CurrentPossibleActionTypes, Boolean> entry : mPolicyInfo.mCurrentPossibleActions.entrySet())
		{
			SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkstepTasks: ");
		for (Task task : mPolicyInfo.mWorkstepTasks.getTasks())
		{
			SIGNificantLog.d(
					"name: " + task.mDisplayName +
					", completed: " + task.isCompleted() +
					", enabled: " + task.mIsEnabled +
					", required: " + task.mIsRequired +
					", id: " + task.mID +
					", type: " + task.mType);
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, Signatures:");
		for (Sig sig : mSignaturesInfo.mSignatures)
		{
			SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, WorkStepInformation, Signature: id: " + sig.mId +
					", enabled: " + sig.mIsEnabled +
					", completed: " + sig.mIsCompleted + 
					", on page: " + sig.mPage + " for doc #" + sig.getDocRefNumber());
		}

		if (mFinishAction != null)
		{
			SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, ClientActions:");
			for (ClientAction action : mFinishAction.mClientActions)
			{
				SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, ClientAction: clientname: " + action.mClientName +
					", closeapp: " + action.mCloseApp +
					", URL2Go: " + action.mURL2Open);
			}
		}

		// Starts at index 1 because of the null placeholder at index 0.
		if(mPageSizes != null && mPageSizes.size() > 1)
		{
			for(int i = 1; i < mPageSizes.size(); i++)
			{
				SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, mPageSizes, page: " + i +
						", width: " + mPageSizes.get(i).getWidth() +
						", height: " + mPageSizes.get(i).getHeight());
			}
		}
		
		if(mPdfForms.getPdfFormsGroups() != null && mPdfForms.getPdfFormsGroups().size() > 0)
		{
			SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, PdfForms:");
			for(PdfFormsGroup pdfFormsGroup : mPdfForms.getPdfFormsGroups())
			{
				SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, pdfFormsGroup: " + pdfFormsGroup.getId());
				
				for(PdfFormField element : pdfFormsGroup.getFormFields())
				{
					SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, inputElement id: " + element.getId() + 
						", klasse: " + element.getClass() +
						", docRect: " + element.getDocRect());
					
					if(element.getType() == PdfFormFieldType.radioButton)
					{
						SIGNificantLog.d("WorkstepInformation, printWorkstepInformation, radioButton " + 
							((RadioButton)element).getGroupName());
					}
					else if(element.getType() == PdfFormFieldType.listBox)
					{
						ListBox tempListBox = (ListBox) element; 
						SIGNificantLog.d("WorkstepInformation, printWorkstepInformation, listbox " + tempListBox.getId() + 
								", multiselect: " + tempListBox.isMultiSelect());
					}
				}
			}
		}
	}
	
	/**
	 * Applies values from a Bundle keyed by form field ID. A field is changed only when its parcel
	 * is exactly a FormFieldDefinition and the field is not already readonly, and the field first
	 * takes the parcel's readonly flag. Both the stored value and the on-screen value are set so
	 * the two stay equal.
	 */
	public void updateFormFields(Bundle bundle)
	{		
		// The class loader is set first so that FormFieldDefinition parcels can be unmarshalled
		// from the bundle.
		bundle.setClassLoader(getClass().getClassLoader());
		
		if (mPdfForms == null)
		{
			return;
		}
		
		// Relies on getPdfFormsGroups returning a list; the method only returns early when
		// mPdfForms is null.
		for (PdfFormsGroup pdfFormsGroup : mPdfForms.getPdfFormsGroups())
		{
			for (PdfFormField currentField : pdfFormsGroup.getFormFields())
			{				
				Parcelable parcelable = bundle.getParcelable(currentField.getId());
				
				// readonly fields can not be edited
				if (parcelable != null && parcelable.getClass() == FormFieldDefinition.class &&
					!currentField.isReadonly())
				{
					FormFieldDefinition formFieldDefinition = (FormFieldDefinition) parcelable;
					
					// set the readonly state according to the data in the bundle
					currentField.setReadonly(formFieldDefinition.getReadOnly());	
					
					if (currentField.getType() == PdfFormFieldType.textBox)
					{
						TextBox currentTextBox = (TextBox) currentField;
						currentTextBox.setValue(formFieldDefinition.getValue());
						currentTextBox.setValueOnScreen(formFieldDefinition.getValue());
					}
					else if (currentField.getType() == PdfFormFieldType.checkBox)
					{
						CheckBox tempCheckBox = (CheckBox) currentField;									
						
						// The text "1" means checked; any other value unchecks the box.
						tempCheckBox.setChecked(formFieldDefinition.getValue().equals("1"));
						tempCheckBox.setCheckedOnScreen(formFieldDefinition.getValue().equals("1"));
					}
					else if (currentField.getType() == PdfFormFieldType.radioButton)
					{
						RadioButton tempRadioButton = (RadioButton) currentField;										
						
						// With a non-empty group name, every radio button of that name in this
						// form group is unchecked and gets the parcel's readonly flag before the
						// target is set, so at most one button of the group ends up checked.
						String groupName = tempRadioButton.getGroupName();
						if (groupName != null && !groupName.equals(""))
						{
							// reset every radio button of the same group
							for (PdfFormField field : pdfFormsGroup.getFormFields())
							{										
								if (field.getType() == PdfFormFieldType.radioButton)
								{
									RadioButton actualRadiobutton = (RadioButton) field;
									if (actualRadiobutton.getGroupName().equals(groupName))
									{										
										actualRadiobutton.setReadonly(formFieldDefinition.getReadOnly());
										
										actualRadiobutton.setChecked(false);
										actualRadiobutton.setCheckedOnScreen(false);
									}
								}
							}
						}
						
						// now set new value if neccessary
						tempRadioButton.setChecked(formFieldDefinition.getValue().equals("1"));
						tempRadioButton.setCheckedOnScreen(formFieldDefinition.getValue().equals("1"));										
					}
					
					else if (currentField.getType() == PdfFormFieldType.listBox)
					{
						ListBox tempListBox = (ListBox) currentField;								
						// the value contains the selected items joined by the separator
						String[] selectedItems = formFieldDefinition.getValue().split("\u00b0\u00b0\u00b0");
						
						// The selected item values are encoded in one string, joined by the
						// separator given in the split call above.
						if(selectedItems != null && selectedItems.length > 0)
						{
							// For multi-select lists, the old selection is cleared and each
							// decoded value selects the first item with an equal value; values
							// with no matching item are ignored. Example: a value encoding a and c
							// over items a, b, c selects a and c.
							if (tempListBox.isMultiSelect())
							{
								// clear the old selection
								for (ListBoxItem listBoxItem : tempListBox.getItems())
								{
									listBoxItem.setSelected(false);
									listBoxItem.setSelectedOnScreen(false);
								}
								
								for (int i = 0; i < selectedItems.length; i++)
								{								
									for (ListBoxItem listBoxItem : tempListBox.getItems())
									{
										// and set the selected parameters
										if (listBoxItem.getValue().equals(selectedItems[i]))
										{
											listBoxItem.setSelected(true);
											listBoxItem.setSelectedOnScreen(true);
											break;
										}
									}
								}
							}
							else
							{
								// A single-select list uses only the first decoded value; extra
								// values are logged and otherwise ignored.
								if(selectedItems.length > 1)
								{
									SIGNificantLog.i("Significant", "WorkstepInformation, updateFormFields: More than 1 values detected for a single selection listbox!");
								}
								
								for (ListBoxItem listBoxItem : tempListBox.getItems())
								{
									if(listBoxItem.getValue().equals(selectedItems[0]))
									{
										listBoxItem.setSelected(true);
										listBoxItem.setSelectedOnScreen(true);
									}
									else
									{
										listBoxItem.setSelected(false);
										listBoxItem.setSelectedOnScreen(false);
									}
								}
							}
						}						
					}

					else if (currentField.getType() == PdfFormFieldType.comboBox)
					{
						// Selects the items whose value equals the text and deselects all others.
						// When nothing matches and the box is editable, the text becomes the
						// selected custom value.
						ComboBox comboBox = (ComboBox) currentField;
						boolean foundSelectedItem = false; 

						// know which item is checked and unchecked
						for (ListBoxItem listBoxItem : comboBox.getItems())
						{
							if (listBoxItem.getValue().equals(formFieldDefinition.getValue()))
							{
								listBoxItem.setSelected(true);
								listBoxItem.setSelectedOnScreen(true);
								foundSelectedItem = true;
							}
							else
							{
								listBoxItem.setSelected(false);
								listBoxItem.setSelectedOnScreen(false);
							}
						}							
									
						if (!foundSelectedItem && comboBox.isEditable())
						{
							comboBox.setCustomValue(formFieldDefinition.getValue());
							comboBox.setCustomValueSelected(true);
							comboBox.setCustomValueOnScreen(formFieldDefinition.getValue());
							comboBox.setCustomValueSelectedOnScreen(true);
						}
					}
				}
				else
				{
					// Besides readonly fields, this branch is also reached for fields missing from
					// the bundle and for parcels of another class, and they all log this same
					// message.
					SIGNificantLog.d(
						String.format(
							"Pdf Form with id %1$s is already set to readonly! Modifying it is hence not allowed!",
							currentField.getId()));
				}
			}
		}
	}
	
	/**
	 * The date is parsed as UTC but formatted here with the formatter's default time zone, so the
	 * shown day follows the device zone. When the date is missing, the localized unknown text is
	 * returned.
	 */
	public String getExpirationDate()
	{
		if(mExpireDate == null)
		{
			return AppContext.mResources.getString(R.string.unknown_item);
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		return dateFormat.format(mExpireDate);					
	}		
	
	public String getCreationDate()
	{
		if(mCreationDate == null)
		{
			return "";
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		return dateFormat.format(mCreationDate);					
	}		
	
	/**
	 * Reparses the sentinel with the same long pattern used by the parser, so a forever expiry
	 * compares equal; any later date also counts as forever.
	 */
	public boolean isForever()
	{
		if(mExpireDate == null)
		{
			return false;
		}
		
		try
		{
			SimpleDateFormat dateFormatLong	= new SimpleDateFormat(
					mSimpleDateFormatPatternLong, Locale.US);
			dateFormatLong.setTimeZone(mTimeZoneLong);			
			Date foreverDate = dateFormatLong.parse(FOREVER_STRING);
			
			boolean result = mExpireDate.equals(foreverDate) | mExpireDate.after(foreverDate);
			
			return (result);
		}
		catch(ParseException ex)
		{
			ex.printStackTrace();
		}	
		
		return false;
	}
		
	/**
	 * A missing expiry date counts as not expired.
	 */
	public boolean isExpired()
	{
		if(isForever())
		{
			return false;
		}
		
		Date dateNow = new Date();
		
		if(mExpireDate != null && mExpireDate.before(dateNow))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when expiry falls within the next REMINDER_DAYS of 24 hours, which includes dates
	 * already in the past; false for forever or a missing date.
	 */
	public boolean expiresSoon()
	{
		if(isForever())
		{
			return false;
		}
		
		Date dateNow = new Date();
		Date dateFuture = new Date(dateNow.getTime() + (24 * 60 * 60 * 1000 * REMINDER_DAYS));
		
		if(mExpireDate != null && mExpireDate.before(dateFuture))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets each task's page from its linked item: the first form field for form groups, the
	 * matching signature, picture configuration or reading task for the other types. Other task
	 * types, and tasks with no linked item, keep their page.
	 */
	public void defineCorrespondingPagesForTasks()
	{
		if(mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null)
		{
			return;
		}

		for (Task task : mPolicyInfo.mWorkstepTasks.getTasks())
		{			
			if(task.mType == TaskType.FillFormsGroup && mPdfForms != null)
			{
				PdfFormsGroup pdfFormsGroup = 
						mPdfForms.getPdfFormsGroup(task.mID);
				if(pdfFormsGroup != null)
				{
					PdfFormField firstFormField = pdfFormsGroup.getFirstFormField();
					if(firstFormField != null)
					{
						task.setCorrespondingPage(firstFormField.getPositionPage());
					}
				}
			}
			else if(task.mType == TaskType.SignField && mSignaturesInfo != null &&
					mSignaturesInfo.mSignatures != null)
			{								
				for (Sig sig : mSignaturesInfo.mSignatures)
				{
					if(task.mID.equals(sig.mId))
					{							
						task.setCorrespondingPage(sig.mPage);
						break;
					}						
				}
				
			}
			else if(task.mType == TaskType.AddPictureAnnotation && mPicturesInfo != null &&
					mPicturesInfo.mPictureAnnotationConfig != null)
			{							
				for (PictureAnnotationConfiguration pictureAnnotationConfig : mPicturesInfo.mPictureAnnotationConfig)
				{
					if(task.mID.equals(pictureAnnotationConfig.mId))
					{							
						task.setCorrespondingPage(pictureAnnotationConfig.mPageNumber);
						break;
					}						
				}
				
			} else if (task.mType == TaskType.ConfirmReading) {
				ArrayList<ReadingTask> theReadingTaskList = this.mReadingTaskInfo.getReadingTasks();
				if (theReadingTaskList != null) {
										
					for (ReadingTask aReadingTask : theReadingTaskList) {
						if (task.mID.equals(aReadingTask.getId())) {
							task.setCorrespondingPage(aReadingTask.getPageNumber());
							break;
						}
					}

				}
			}
		}
	}

	public void applyAdhocPolicies() {
		checkAllowModificationsAfterSignature();
	}
	
	/**
	 * When modifications after signing are not allowed and at least one signature counts as done,
	 * all editing actions are switched off. Only signing tasks stay enabled.
	 */
	private void checkAllowModificationsAfterSignature()
	{
		if(mPolicyInfo == null ||
			mPolicyInfo.mAdhocPolicies == null)
		{
			return;
		}
		
		int completedSignatures = 0;
		// The client app counts appliedSignatures; other app types count totalNumberOfSignatures.
		// A missing key counts as zero.
		if(mWorkstepStatus != null && AppContext.isClientApp()) {
			if(mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedSignatures)) {
				completedSignatures = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures)).intValue();
			}
		} else if(mWorkstepStatus.containsKey(WorkstepStatusTypes.totalNumberOfSignatures)) {
			completedSignatures = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures)).intValue();
		}
		// a missing policy entry does not restrict modifications
		boolean allowModificationsAfterSignatures = mPolicyInfo.mAdhocPolicies.containsKey(AdhocPolicyTypes.AllowModificationsAfterSignature) ? mPolicyInfo.mAdhocPolicies.get(AdhocPolicyTypes.AllowModificationsAfterSignature) : true;
			
		// A missing AllowModificationsAfterSignature entry counts as allowed, so nothing is
		// locked.
		if(!allowModificationsAfterSignatures && completedSignatures > 0)
		{
			Set<CurrentPossibleActionTypes> editCurrentActions = new HashSet<CurrentPossibleActionTypes>();
			editCurrentActions.add(CurrentPossibleActionTypes.AddAttachment);
			editCurrentActions.add(CurrentPossibleActionTypes.AddFreeHandAnnotation);
			editCurrentActions.add(CurrentPossibleActionTypes.AddTextAnnotations);
			editCurrentActions.add(CurrentPossibleActionTypes.AppendDocument);
			editCurrentActions.add(CurrentPossibleActionTypes.AddPictureAnnotation);
			editCurrentActions.add(CurrentPossibleActionTypes.RotatePages);

			// disable all possible actions that are contained in editCurrentActions:
			for (CurrentPossibleActionTypes aCurrentPossibleActionType : this.mPolicyInfo.mCurrentPossibleActions.keySet()) {
				// Only action types already present in the map are changed; absent ones are not
				// added.
				if (editCurrentActions.contains(aCurrentPossibleActionType)) {
					this.mPolicyInfo.mCurrentPossibleActions.put(aCurrentPossibleActionType, false);					
				}
			}

			this.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, false);
			
			// disable all Tasks except for signatures			
			for (Task aTask : mPolicyInfo.mWorkstepTasks.getTasks())
			{			
				// SignField tasks keep their state so that signing can continue.
				if (aTask.mType != TaskType.SignField) {					
					aTask.mIsEnabled = false;
					
					SIGNificantLog.d("WorkStepInformation, checkAllowModificationsAfterSignature, task " + aTask.mID +
							", enabled: " + aTask.mIsEnabled);
				}
			}
			
			if(mPdfForms.getPdfFormsGroups() != null && mPdfForms.getPdfFormsGroups().size() > 0)
			{
				for(PdfFormsGroup pdfFormsGroup : mPdfForms.getPdfFormsGroups())
				{
					pdfFormsGroup.setEnabled(false);
				}
			}
			
			// The static document view may be null, for example before it is shown; in that case
			// only the model is updated.
			TouchImageViewPager documentView = AppMembers.sDocumentView;
			if(documentView != null) {
				
				documentView.setAllPictureRectsInEnableState(false);
				documentView.setAllReadingRectsTaskCorrespondingState(mPolicyInfo.mWorkstepTasks, false);				
			}
		}
	}

	public boolean hasTasksAvailable()
	{
		return mPolicyInfo != null && mPolicyInfo.hasTasksAvailable();
	}

	public boolean hasRequiredTasksAvailable()
	{
		return mPolicyInfo != null && mPolicyInfo.hasRequiredTasksAvailable();
	}

	/**
	 * Returns true if there are envelopes available in this workstep information
	 */
	public boolean hasEnvelopes(){		
		// Returns false when no envelope information exists at all.
		if(mEnvelopeInformation != null)
		{
			return mEnvelopeInformation.hasEnvelopes();
		}
		return false;
	}
	
	public int getEnvelopeCount(){
		if(mEnvelopeInformation != null)
		{
			// Never below 1: a workstep without envelopes counts as one document.
			return Math.max(mEnvelopeInformation.size(), 1);
		}
		
		return 1;
	}
	
	public ArrayList<Integer> getEnvelopePageCounts()
	{
		if(hasEnvelopes())
		{
			return mEnvelopeInformation.getEnvelopePageCounts();			
		}
		
		ArrayList<Integer> thePageCounts = new ArrayList<Integer>();
		// Without envelopes, the result has one entry holding the total page count.
		thePageCounts.add(mNumberOfPages);
		return thePageCounts;
	}
	
	/**
	 * Adds the page counts of all envelopes before the one-based reference to the given index.
	 * Example with envelopes of 3 and 2 pages: reference 2 with index 0 gives 3. Without
	 * envelopes, the index is returned unchanged.
	 */
	public int getDocumentIndexForPageIndexInDocReference(int pPageIndex, int pDocReference)
	{
		if(hasEnvelopes())
		{
			int theDocReferencePageIndex = 0;
			for (int i = 1; i < pDocReference; i++)
			{
				theDocReferencePageIndex += mEnvelopeInformation.get(i - 1).getNumberOfPages();
			}
			return theDocReferencePageIndex + pPageIndex;
		}
				
		return pPageIndex;		
	}
	
	/**
	 * Maps a combined index back to a one-based document reference and an index within that
	 * document. Example with envelopes of 3 and 2 pages: index 1 gives (1, 1), and index 4 gives
	 * (2, 1). Index 3 equals the end of envelope 1 and gives (2, 0), and index 5 gives (3, 0).
	 * Without envelopes, or past every envelope, the result is (1, index).
	 */
	public SIGNificantDataPair<Integer, Integer> getDocRefAndPageNumberForDocumentIndex(int pDocumentIndex)
	{
		if(hasEnvelopes())
		{
			int theDocRef = 0;
			int theStartIndexOfDocRef = 0;
			for(int i = 0; i < mEnvelopeInformation.size(); i++)
			{
				int theEndIndexOfDocRef = theStartIndexOfDocRef + mEnvelopeInformation.get(i).getNumberOfPages(); 
								
				if(pDocumentIndex < theEndIndexOfDocRef)
				{
					SIGNificantDataPair<Integer, Integer> dataPair = 
						new SIGNificantDataPair<Integer, Integer>(theDocRef + 1, pDocumentIndex - theStartIndexOfDocRef);
					
					return dataPair;
				}
				
				if(pDocumentIndex == theEndIndexOfDocRef)
				{
					SIGNificantDataPair<Integer, Integer> dataPair = 
						new SIGNificantDataPair<Integer, Integer>(theDocRef + 2, pDocumentIndex - theEndIndexOfDocRef);
					
					return dataPair;
				}
				
				theDocRef = theDocRef + 1;
				theStartIndexOfDocRef = theEndIndexOfDocRef;
			}		
		}
		
		return new SIGNificantDataPair<Integer, Integer>(1, pDocumentIndex);				
	}

	/**
	 * Only a prepared picture completes a task, while appliedPictureAnnotations and undo apply to
	 * adhoc pictures as well.
	 */
	public void offlineCompletePictureRect(PictureRectangle pPictureRectangle) {
		if (!pPictureRectangle.isPictureAdhoc()) {
			offlineCompleteTask(pPictureRectangle.mId);
		}

		// no matter if the user picks an image for an adhoc PictureRectangle, the AppliedPictureAnnotations need to be increased.
		int theAppliedPictureAnnotations = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedPictureAnnotations)).intValue();
		mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, theAppliedPictureAnnotations + 1);

		// The UndoLastAction is enabled for adhoc and non-adhoc pictures alike.
		if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}
	}

	/**
	 * Rotation changes no counter here; it only enables undo when policy allows.
	 */
	public void offlineCompleteRotation()
	{
		if (this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction)) {
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}
	}

	/**
	 * Does nothing unless finishing is allowed by policy. Otherwise Finish goes off when any
	 * required task is incomplete, and on when all required tasks are complete.
	 */
	public void updateFinishRejectState() {
		if(this.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep)) {
			for (Task task : mPolicyInfo.mWorkstepTasks.getTasks()) {
				if (task.mIsRequired && !task.isCompleted()) {
					this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, false);
					return;
				}
			}
			this.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, true);
		}
	}

	/**
	 * Builds an independent copy: nested sections use their own getDeepCopy, dates are rebuilt
	 * from their millisecond value, and strings and numbers are assigned directly. Every field is
	 * overwritten, so the fresh PdfForms and EnvelopeInformation made by the constructor are
	 * replaced, by null if the source field is null.
	 */
	public WorkStepInformation getDeepCopy() {
		WorkStepInformation deepWorkstepInformation = new WorkStepInformation();

		deepWorkstepInformation.mAttachments = getAttachmentsDeepCopy();
		deepWorkstepInformation.mCreationDate = this.mCreationDate != null
				? new Date(this.mCreationDate.getTime())
				: null;
		deepWorkstepInformation.mDocumentName = this.mDocumentName;
		deepWorkstepInformation.mEnvelopeInformation = this.mEnvelopeInformation != null
				? this.mEnvelopeInformation.getDeepCopy()
				: null;
		deepWorkstepInformation.mExpireDate = this.mExpireDate != null
				? new Date(this.mExpireDate.getTime())
				: null;
		deepWorkstepInformation.mFinishAction = this.mFinishAction != null
				? this.mFinishAction.getDeepCopy()
				: null;
		deepWorkstepInformation.mNumberOfPages = this.mNumberOfPages;
		deepWorkstepInformation.mPageSizes = getPageSizesDeepCopy();
		deepWorkstepInformation.mPicturesInfo = this.mPicturesInfo != null
				? this.mPicturesInfo.getDeepCopy()
				: null;
		deepWorkstepInformation.mPdfForms = this.mPdfForms != null
				? this.mPdfForms.getDeepCopy()
				: null;
		deepWorkstepInformation.mPolicyInfo = this.mPolicyInfo != null
				? this.mPolicyInfo.getDeepCopy()
				: null;
		deepWorkstepInformation.mReadingTaskInfo = this.mReadingTaskInfo != null
				? this.mReadingTaskInfo.getDeepCopy()
				: null;
		deepWorkstepInformation.mSignaturesInfo = this.mSignaturesInfo != null
				? this.mSignaturesInfo.getDeepCopy()
				: null;
		deepWorkstepInformation.mSmallTextZoomFactorPercent = this.mSmallTextZoomFactorPercent;
		deepWorkstepInformation.mViewerPreferences = this.mViewerPreferences != null
				? this.mViewerPreferences.getDeepCopy()
				: null;
		deepWorkstepInformation.mVersion = this.mVersion;
		deepWorkstepInformation.mWorkstepAgreement = this.mWorkstepAgreement != null
				? this.mWorkstepAgreement.getDeepCopy()
				: null;
		deepWorkstepInformation.mWorkstepLabel = this.mWorkstepLabel;
		deepWorkstepInformation.mWorkstepRejectMessage = this.mWorkstepRejectMessage;
		deepWorkstepInformation.mWorkstepStatus = getWorkstepStatusDeepCopy();

		return deepWorkstepInformation;
	}

	private ArrayList<Attachment> getAttachmentsDeepCopy() {
		if (this.mAttachments == null) return null;

		ArrayList<Attachment> deepAttachments = new ArrayList<Attachment>();
		for (Attachment attachment : this.mAttachments)
			deepAttachments.add(attachment.getDeepCopy(false));

		return deepAttachments;
	}

	/**
	 * Keeps the null placeholder at index 0 and copy-constructs each page size from index 1 on, so
	 * indexes stay aligned with page numbers.
	 */
	private ArrayList<DimensionF> getPageSizesDeepCopy() {
		if (this.mPageSizes == null) return null;

		ArrayList<DimensionF> deepPageSizes = new ArrayList<DimensionF>();

		deepPageSizes.add(null);
		if (mPageSizes != null)
		{
			for(int i = 1; i < mPageSizes.size(); i++)
			{
				deepPageSizes.add(new DimensionF(mPageSizes.get(i))); // DimensionF already contains a copy constructor
			}
		}

		return deepPageSizes;
	}

	/**
	 * Counter and enum values are put in the new map as they are. Only the modification list is
	 * copied element by element, and if that copy throws, the key is left out of the copy.
	 */
	private HashMap<WorkstepStatusTypes, Object> getWorkstepStatusDeepCopy() {
		if (this.mWorkstepStatus == null) return null;

		HashMap<WorkstepStatusTypes, Object> deepWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();

		for (Map.Entry<WorkstepStatusTypes, Object> entry : mWorkstepStatus.entrySet()) {
			if (entry.getKey().equals(WorkstepStatusTypes.WorkstepModifications)) {
				try{
					deepWorkstepStatus.put(entry.getKey(), getDeepCopyWorkstepModifications((ArrayList<WorkstepModification>)entry.getValue()));
				} catch (Exception ex) {

					// Not a big deal if we were unable to copy the workstep modifications
					SIGNificantLog.d("DeepCopy WorkstepInformation, copy WorkstepModifications failed.\nException: " + ex.toString());
				}
			} else {
				deepWorkstepStatus.put(entry.getKey(), entry.getValue());
			}
		}

		return deepWorkstepStatus;
	}

	private ArrayList<WorkstepModification> getDeepCopyWorkstepModifications(ArrayList<WorkstepModification> modifications) {
		if (modifications == null) return null;

		ArrayList<WorkstepModification> deepCopy = new ArrayList<WorkstepModification>();
		for (WorkstepModification modification : modifications) {
			deepCopy.add(modification.getDeepCopy());
		}
		return deepCopy;
	}
}
