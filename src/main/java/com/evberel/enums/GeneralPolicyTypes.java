/*
 * Enumerates policy switches for document actions such as saving, emailing, printing, ad hoc
 * annotations and finishing, with no values attached.
 */
package com.evberel.enums;

public enum GeneralPolicyTypes
{
    AllowSaveDocument,
    AllowEmailDocument,
    AllowPrintDocument,
    AllowRejectWorkstep,
    AllowUndoLastAction,
    AllowAdhocSignatures,
    AllowAdhocFreeHandAnnotations,
    AllowAdhocTypewriterAnnotations,
    AllowAdhocPdfAttachments,
    AllowAdhocPdfPageAppending,
    AllowFinishWorkstep,
    AllowSaveAuditTrail,
    AllowAdhocPictureAnnotations,
    AllowRotatingPages,
}
