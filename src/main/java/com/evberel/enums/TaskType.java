/*
 * Lists task kinds such as attaching files, signing fields and confirming reading, without data.
 */
package com.evberel.enums;

public enum TaskType
{
    AddAttachment, SignField, AppendPages, FillFormsGroup, ConfirmReading, AddPictureAnnotation, ReadAgreement;
}
