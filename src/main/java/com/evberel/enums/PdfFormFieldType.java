package com.evberel.enums;

/**
 * Types of workstep form fields.
 */
public enum PdfFormFieldType
{
    textBox, checkBox, comboBox, listBox, radioButton
}
