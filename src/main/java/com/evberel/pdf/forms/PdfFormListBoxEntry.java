/*
 * One list entry as a name-value pair, plus its selected flag.
 */
package com.evberel.pdf.forms;

import org.apache.http.message.BasicNameValuePair;

public class PdfFormListBoxEntry {

	public BasicNameValuePair mListBoxEntry;
	public boolean mIsSelected;
	
}
