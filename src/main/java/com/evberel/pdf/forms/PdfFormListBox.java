/*
 * Adds list entries and a multiselect flag to PdfForm.
 */
package com.evberel.pdf.forms;

import java.util.ArrayList;

public class PdfFormListBox extends PdfForm {
    public ArrayList<PdfFormListBoxEntry> mItems;
    public boolean mIsMultiselect;
}
