package com.evberel.pdf.forms;

import java.util.ArrayList;

/**
 * The form fields found in a PDF document; null when parsing failed.
 */
public class PdfFormsParserResult {
	public ArrayList<PdfForm> mPdfForms;
}
