package com.evberel.sdk;

import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Information about the current status of a registered workstep.  
 * <p> 
 * The object of this class has to be created after the workstep itself was
 * registered to the client to work on.
 */
public class WorkstepStatus
{
	/**
	 * the total number of signatures defined in this workstep
	 */
	private int mTotalNumberOfSignatures = 0;
	/**
	 * the number of already applied signatures in this workstep
	 */
	private int mAppliedSignatures = 0;
	/**
	 * the number of still to be signed fields in this workstep
	 */
	private int mUnsignedAdhocFields = 0;
	/**
	 * Number of signature fields that are neither completed nor adhoc. It is counted from the
	 * rectangles in the constructor, not read from the status map.
	 */
	private int mUnsignedPredefinedFields = 0;
	/**
	 * the number of already applied textannotations in this workstep
	 */
	private int mAppliedTextAnnotations = 0;
	/**
	 * the number of already applied freehandannotations in this workstep
	 */
	private int mAppliedFreehandAnnotations = 0;
	/**
	 * the number of already applied pictureannotations in this workstep
	 */
	private int mAppliedPictureAnnotations = 0;
	/**
	 * Counted from picture rectangles that are not completed, split by isPictureAdhoc(); the
	 * applied count above comes from the status map instead.
	 */
	private int mIncompleteAdhocPictureAnnotations = 0;
	private int mIncompletePredefinedPictureAnnotations = 0;
	/**
	 * the number of already applied attachments in this workstep
	 */
	private int mAppliedAttachments = 0;
	/**
	 * the number of already appended documents in this workstep
	 */
	private int mAppendedDocuments = 0;
	/**
	 * the number of already applied formgroupvalues in this workstep
	 */
	private int mFilledFormsGroup = 0;
	/**
	 * flag that marks whether this workstep is finished
	 */
	private boolean mWorkstepFinished = false;
	/**
	 * flag that marks whether this workstep is rejected
	 */
	private boolean mWorkstepRejected = false;
	/**
	 * The message that was given
	 * to mark the workstep as being rejected.
	 */
	private String mWorkstepRejectMessage = null;
	/**
	 * Null when the document had no workstep information at construction.
	 */
	private WorkStepInformation mWorkstepInfo;

	/**
	 * Constructor that is used to create an object of this class with all needed workstep status information
	 * @param workstepId string value containing the id of a local workstep whose information is to be registered
	 * @throws IllegalArgumentException thrown if a false workstepId is committed
	 */
	public WorkstepStatus(String workstepId) throws IllegalArgumentException
	{
		// Every value is a snapshot taken here. Later changes to the workstep document do not
		// show, so a new object is needed to see the current state.
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
		if (workstepDocument == null)
			throw new IllegalArgumentException("Workstep with id '" + workstepId + "' does not exist, whereas the current state cannot be asked for.");

		// A null rectangle list leaves both unsigned counts at zero.
		if (workstepDocument.mRects != null)
		{
			// count unsigned adhoc and predefined signature fields
			for (SignatureRectangle rect : workstepDocument.mRects)
			{
				// Completed fields are skipped, so these counts cover only fields still open.
				if (!rect.mIsCompleted)
				{
					if (rect.isSignatureAdhoc())
						mUnsignedAdhocFields++;
					else
						mUnsignedPredefinedFields++;
				}
			}
		}

		if (workstepDocument.mPictureRects != null)
		{
			// count incomplete adhoc and predefined picture annotations
			for (PictureRectangle rect : workstepDocument.mPictureRects)
			{
				if (!rect.mIsCompleted)
				{
					if (rect.isPictureAdhoc())
						mIncompleteAdhocPictureAnnotations++;
					else
						mIncompletePredefinedPictureAnnotations++;
				}
			}
		}

		// Finished and rejected come from the document itself, not from the status map below.
		mWorkstepFinished = workstepDocument.isFinished();
		mWorkstepRejected = workstepDocument.isRejected();

		if (workstepDocument.mWorkstepInfo != null)
		{
			if (workstepDocument.mWorkstepInfo.mWorkstepStatus != null)
			{
				// Each key is optional, and a missing key keeps the field's initial value (0, or
				// null for the reject message). A present key whose value is null throws
				// NullPointerException when unboxed to int. A value of another type throws
				// ClassCastException.
				WorkstepStatusTypes workstepStatusType = WorkstepStatusTypes.totalNumberOfSignatures;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mTotalNumberOfSignatures = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.appliedSignatures;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mAppliedSignatures = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.appliedTextAnnotations;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mAppliedTextAnnotations = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.appliedFreeHandAnnotations;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mAppliedFreehandAnnotations = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.appliedPictureAnnotations;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mAppliedPictureAnnotations = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.appliedAttachments;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mAppliedAttachments = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.appendedDocuments;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mAppendedDocuments = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				workstepStatusType = WorkstepStatusTypes.filledFormGroups;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mFilledFormsGroup = (Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);

				// This stays null when the key is absent, even if the workstep is rejected.
				workstepStatusType = WorkstepStatusTypes.workstepRejectMessage;
				if (workstepDocument.mWorkstepInfo.mWorkstepStatus.containsKey(workstepStatusType))
					mWorkstepRejectMessage = (String) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(workstepStatusType);
			}
		}

		// The result of getDeepCopy is kept here, not the document's own information object.
		if(workstepDocument.mWorkstepInfo != null)
			mWorkstepInfo = workstepDocument.mWorkstepInfo.getDeepCopy();
	}

	/**
	 * get the total number of signatures defined in this workstep
	 * @return int value 
	 */
	public int getTotalNumberOfSignatures()
	{
		// Taken from the status map rather than counted from rectangles. It is 0 when the map
		// lacks the key, so it need not equal applied plus unsigned fields.
		return mTotalNumberOfSignatures;
	}

	/**
	 * get the number of currently applied signatures in this workstep
	 * @return int value
	 */
	public int getNumberOfAppliedSignatures()
	{
		return mAppliedSignatures;
	}

	/**
	 * The number of signature fields that were defined as being adhoc as well as that are
	 * not yet signed to the workstep.
	 * @return int value 
	 */
	public int getNumberOfUnsignedAdhocFields()
	{
		return mUnsignedAdhocFields;
	}

	/**
	 * The number of signature fields that were defined as being predefined as well as that are
	 * not yet signed to the workstep.
	 * @return int value
	 */
	public int getNumberOfUnsignedPredefinedFields()
	{
		return mUnsignedPredefinedFields;
	}

	/**
	 * get the number of currently applied textannotations in this workstep
	 * @return int value that holds the number of applied text annotations
	 */
	public int getNumberOfAppliedTextAnnotations()
	{
		return mAppliedTextAnnotations;
	}

	/**
	 * get the number of currently applied freehandannotations in this workstep
	 * @return int value that holds the number of applied freehand annotations
	 */
	public int getNumberOfAppliedFreehandAnnotations()
	{
		return mAppliedFreehandAnnotations;
	}

	/**
	 * get the number of currently applied pictureannotations in this workstep
	 * @return int value that holds the number of applied picture annotations
	 */
	public int getNumberOfAppliedPictureAnnotations()
	{
		return mAppliedPictureAnnotations;
	}

	/**
	 * The number of picture annotation fields that were defined as being adhoc as well as that are
	 * not yet fulfilled on the workstep by annotating pictures.
	 * @return int value 
	 */
	public int getNumberOfIncompleteAdhocPictureAnnotations()
	{
		return mIncompleteAdhocPictureAnnotations;
	}

	/**
	 * The number of picture annotation fields that were defined as being predefined as well as that are
	 * not yet fulfilled on the workstep by annotating pictures.
	 * @return int value
	 */
	public int getNumberOfIncompletePredefinedPictureAnnotations()
	{
		return mIncompletePredefinedPictureAnnotations;
	}

	/**
	 * get the number of currently applied attachments in this workstep
	 * @return int value that holds the number of applied attachments
	 */
	public int getNumberOfAppliedAttachments()
	{
		return mAppliedAttachments;
	}

	/**
	 * get the number of currently filled formgroups in this workstep
	 * @return int value that holds the number of filled formgroups
	 */
	public int getNumberOfFilledFormGroups()
	{
		return mFilledFormsGroup;
	}

	/**
	 * get the count of appended documents for this workstep
	 * @return int value that holds the number of appended documents
	 */
	public int getNumberOfAppendedDocuments()
	{
		return mAppendedDocuments;
	}

	/**
	 * returns a flag that states whether this workstep is finished yet or not
	 * @return boolean value, true if the workstep is finished
	 */
	public boolean isWorkstepFinished()
	{
		return mWorkstepFinished;
	}


	/**
	 * Returns whether this workstep is rejected or not.
	 * @return boolean value, true if this workstep is rejected
	 */
	public boolean isWorkstepRejected()
	{
		return mWorkstepRejected;
	}

	/**
	 * If the workstep was rejected with a message. This message is being provided.
	 * @return String value that holds the reject message. Null if there was no message.
	 */
	public String getWorkstepRejectMessage()
	{
		return mWorkstepRejectMessage;
	}

	/**
	 * Returns the workstep information of the workstep whose status shows this object
	 * @return The workstep information object of the workstep whose status this object provides
	 */
	public WorkStepInformation getWorkStepInformation()
	{
		// Null when the document had no workstep information at construction.
		return mWorkstepInfo;
	}
}
