/*
 * Public-field data holder for a form field's id, name, flags, position, size and page number.
 */
package com.evberel.pdf.forms;

import android.graphics.PointF;

import com.evberel.utilities.types.SizeF;

public class PdfForm {
	public String mId;
	public String mName;
	public boolean mIsReadonly;
	public boolean mIsRequired;
	public PointF mPosition;
	public SizeF mSize;
	public int mPageNumber;
}
