/*
 * Keys of a workstep status map; workstepFinished and workstepRejected hold Integer values, where
 * nonzero means that state applies.
 */
package com.evberel.enums;

public enum WorkstepStatusTypes
{
	appliedSignatures,
	appliedAttachments,
	unsignedFields,
	workstepFinished, //int
	workstepRejected, //int
	appliedFreeHandAnnotations,
	appliedTextAnnotations,
	workstepRejectMessage,
	filledFormGroups,
	totalNumberOfSignatures,
	appendedDocuments,
	WorkstepModifications,
	appliedPictureAnnotations,
	workstepAgreementAccepted,
}
