/*
 * Names the kinds of action that can be offered on a document, as plain constants with no attached
 * data.
 */
package com.evberel.enums;

public enum CurrentPossibleActionTypes
{
    AddAttachment, AddAndSignField, RejectWorkstep, FinishDocument, UndoLastAction, AddFreeHandAnnotation, AddTextAnnotations, AppendDocument, AddAndStampField, AddPictureAnnotation, RotatePages
}
