/*
 * Lists result and error identifiers for service calls and background tasks as a plain enumeration
 * with no fields or methods, so callers tell outcomes apart only by comparing constants. Success
 * results come first, grouped by the kind of call they belong to. Error identifiers follow, and
 * the outcomes of the general workstep task come last.
 */
package com.evberel.enums;

public enum WebServiceResult
{
	PagePNGBytes,
	
	//free Airmobil_xx Webservices Results:
	//WorkStepbased Results: 
	WorkstepInformation_v1,
	OriginalWorkstepConfiguration_v1,
	WorkstepDocumentImages_v1,
	FileWithId_v1,
	FileWithIdChunk_v3,
	FileWithIdChunk_v3_Ready2Send,
	SignedWorkstepDocument_v1,
	FinishedWorkstep_v1,
	RejectedWorkstep_v1,
	UndoneLastAction_v1,
	AttachmentToWorkstepDocument_v1Added,
	DocumentToWorkstepDocument_v1Appended,
	TypewriterAnnotations_v1Added,
	FreeHandAnnotations_v1Added,
	PagePNGBytesToSaveOnDisk,
	DocumentContent_v3,
	DocumentContent_v3Ready2Send,
	EnvelopeContent_v3,
	EnvelopeContent_v3Ready2Send,
	ReportAdded,
	OfflineWorkstepsSynced,
	FilledFormsGroup_v1,
	PdfLoadedAndWorkstepCreated,

	//Template Results:
	WorkstepDocumentCreatedFromTemplate,
	
	//Adobe Results:
	WorkstepAdobeCreated,
	
	//License Results:
	LicenseConfigurationProcessed,
	GetLicenseDetailsForUserProcessed,
	
	//Ad Hoc Results:
	AdhocWorkstepCreated, 
	DocumentChunkUploaded,
	DocumentUploaded,
	
	ConfirmReadingResult_v1,
	ClientLicenseInformation_v1,
	
	AddPictureAnnotation_v1_Result,
	RotateWorkstepDocumentPages_v1_Result,
	ReadAgreement_v1_Result,
	IsPasswordRequired_v2_Result,

	//Errors:
	BadPasswordException,
	
	/**
	 * Failures of biometric profile and signature checks, kept apart from the generic network and
	 * service errors listed further down.
	 */
	NoProfileToCompare,
	ProfileUnknown,
	BioUserInactive,
	SignaturePlausibilityCheckFailed,
	ProfileNotActive,
	BioUserUnknown,
	
	EncryptedSignatureDataDecryptionFailed,
	DeviceProfileAlreadyEnrolled,
	ReadPasswordRequiredError,
	
	//free Airmobil_xx errors:
	OutOfMemoryError,
	/**
	 * Generic failure kinds for network, service and URL problems, distinct from the call-specific
	 * *_Error constants that follow.
	 */
	Network_Generic_Error,
	WebService_Generic_Error,
	MalformedURLError,
	
	WebService_Signing_Error,
	WebService_Saving_Error,
	WebService_Uploading_Error,
	WebService_Unknown_Error,
	
	Wrong_File_Extension_Error,
	WorkstepInformation_v1_Error,
	FileWithIdChunk_v3_Error,
	DocumentContent_v3_Error,
	WebService_Wrong_Result_Error,
	MidAir_Collision_Error,
	ServerAuthentication_Error,
	UnsupportedWorkstepInformation_Error,
	InvalidWorkstepInformation_Error,
	WebService_Server_Error,
	BioVerification_Error,
	OriginalWorkstepConfiguration_v1_Error,
	WorkstepDocumentImages_v1_Error,
	
	TransactionCode_Error,
	
	WrongUserCredentialsWithScanAlert_Error,
	TransactionCodeRemoteSignatur_Error,

	IsPasswordRequired_v2_Error,
	NoInternetConnection,
	
	/**
	 * Result identifiers for transaction code operations, placed after the error constants rather
	 * than with the success results at the top.
	 */
	CancelTransactionCode_v1Result,
	RequestInformationForSendTransactionCode_v1Result,
	SendTransactionCode_v1Result,

	// Results of the general workstep task (ConfigChangeAwareAsyncTaskGeneral)
	Ping,
	/**
	 * Task outcomes that combine a finished run with a connection or memory problem are kept apart
	 * from the plain error constants above.
	 */
	Success_ServerConnectionFailed,
	Success_OutOfMainMemoryError,
	WebserviceError,
	NetworkNotAvailable,
	AuthenticationRequired,
	ReportAdded_v1,
}
