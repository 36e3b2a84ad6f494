package com.evberel.pdf.attachments;

/**
 * An attachment read from a PDF: file name, content and description.
 */
public class PdfAttachmentInformation {
	private String mName;
	private byte[] mData;
	private String mDescription;

	public PdfAttachmentInformation(String name, byte[] data, String description) {
		mName = name;
		mData = data;
		mDescription = description;
	}

	public String getName() {
		return mName;
	}

	public byte[] getData() {
		return mData;
	}
}
