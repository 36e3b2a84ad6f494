/*
 * Describes one PDF being worked on: its file name and folder, the derived processed and flattened
 * file names, its raw bytes, upload progress (document id, byte position, bytes processed), a
 * password and several state flags including envelope membership. The setters for the name or the
 * full path recompute the dependent names, which keeps them consistent. The object moves between
 * components by Java serialization or by Parcel. On a Parcel, large byte arrays, and any array on
 * newer platform levels, go through an encrypted temporary file instead of the parcel itself.
 */
package com.evberel.signature;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class PDFDocument implements Parcelable, Serializable 
{
	private static final long serialVersionUID = 676358497002737786L;

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<PDFDocument> CREATOR
	= new Parcelable.Creator<PDFDocument>() 
	{
		public PDFDocument createFromParcel(Parcel in) 
		{
			return new PDFDocument(in);
		}

		public PDFDocument[] newArray(int size) 
		{
			return new PDFDocument[size];
		}
	};

	public final static String dummyFilename = "MyDocument.pdf";
	private String mDocId = null;
	public String mDocumentPassword = null;
	public boolean mHasUnsavedAttachment = false;
	public boolean mIsSigned = false;
	/**
	 * Byte count above which, on platform levels below N, the bytes leave the parcel for a file;
	 * see forceParcelToFile.
	 */
	private static final int MAX_BYTE_LENGTH = 200000;
	private int mBytePosition = -1;
	private int mBytesProcessed = 0;

	public static final String mPdfSuffix = ".pdf";
	public static final String mProcessedPrefix = "processed_";
	public static final String mFlattenedSuffix = "_flattened";

	private boolean mIsPartOfEnvelope = false;
	private boolean mEnvelopePartFinishedUploading = false;
	public boolean mAlreadyAskedForPasswordRequired = false;
	
    // The PDF's filename is initially the default filename (only a filename without a path).
    String mDefaultPath;
    private String mPDFFilePathOnly;
    private String mPDFFilewithAbsolutePath;
    private String mPDFFileNameOnly;
    private String mProcessedPDFFilename;
    private String mProcessedFlattenedPDFFilename;
    private String mDefaultFilename;
	private byte[] mBytes;

	// Reverse Parcelable
	public PDFDocument(Parcel in)
	{
		mDocId = in.readString();

		mDefaultPath = in.readString();
		mPDFFilePathOnly = in.readString();
		mPDFFilewithAbsolutePath = in.readString();
		mPDFFileNameOnly = in.readString();
		
		mProcessedPDFFilename = in.readString();
		mProcessedFlattenedPDFFilename = in.readString();

		mDefaultFilename = in.readString();
		mDocumentPassword = in.readString();
		// Five flags travel in one array, in the same order writeToParcel fills them; adding a
		// flag means changing the size and the order on both sides.
		boolean[] readBooleanArray = new boolean[5];
		in.readBooleanArray(readBooleanArray);
		mHasUnsavedAttachment = readBooleanArray[0];
		mIsSigned = readBooleanArray[1];
		mIsPartOfEnvelope = readBooleanArray[2];
		mEnvelopePartFinishedUploading = readBooleanArray[3];
		mAlreadyAskedForPasswordRequired = readBooleanArray[4];
		
		int byteSize = in.readInt();		
 
		// A placeholder of the written length is set first so that forceParcelToFile, which checks
		// mBytes.length, makes the same choice the writer made; for example 150000 bytes on a
		// level below N were written inline and are read inline here.
		mBytes = new byte[byteSize];
		if(!forceParcelToFile())
		{
			mBytes = in.createByteArray();  
		} else {

			String filename = in.readString();
			mBytes = (byte[])FileHandler.loadObjectFromEncryptedFile(
					    new File(filename), Long.toString(serialVersionUID));
			// The temporary file is removed once its bytes are loaded, so it serves this single
			// read.
			new File(filename).delete();
		}
		
		mBytePosition = in.readInt();
		mBytesProcessed = in.readInt();
	}

	public PDFDocument(PDFDocument copy)
	{
		set(copy);
	}

	/**
	 * The processed and flattened names are derived from the dummy name right away, while the
	 * path-only field stays unset until useDefaultNames or setFilePathOnly fills it.
	 */
	public PDFDocument(String defaultPath)
	{
		mDefaultPath = defaultPath;
		mDefaultFilename = dummyFilename;
		setFileNameOnly(dummyFilename);
	}
	
	public PDFDocument(String filepath, String filename)
	{
		 mDefaultPath = filepath;
		 mDefaultFilename = filename;
		 setFileNameOnly(filename);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		
		dest.writeString(mDocId);
		dest.writeString(mDefaultPath);
		dest.writeString(mPDFFilePathOnly);
		dest.writeString(mPDFFilewithAbsolutePath);
		dest.writeString(mPDFFileNameOnly);
		
		dest.writeString(mProcessedPDFFilename);
		dest.writeString(mProcessedFlattenedPDFFilename);
		
		dest.writeString(mDefaultFilename);
		dest.writeString(mDocumentPassword);
		boolean[] writeBooleanArray = new boolean[5];
		writeBooleanArray[0] = mHasUnsavedAttachment;
		writeBooleanArray[1] = mIsSigned;
		writeBooleanArray[2] = mIsPartOfEnvelope;
		writeBooleanArray[3] =  mEnvelopePartFinishedUploading;
		writeBooleanArray[4] = mAlreadyAskedForPasswordRequired;
		dest.writeBooleanArray(writeBooleanArray);
		
		// A null byte array is recorded as length 0.
		int byteSize = 0;
		if(mBytes != null)
			byteSize = mBytes.length;
     
		dest.writeInt(byteSize);
		
		if(forceParcelToFile()) 
		{
			// write the byte array to an encrypted file instead of the parcel
			String filename = AppContext.mContext.getFilesDir()
					.toString() + "/parcelPDFDocument_";
			// The file name uses the document id, or a random UUID when the id is null or blank,
			// and any leftover file with that name is deleted before writing.
			String tmpGuid = mDocId;
			if (tmpGuid == null || tmpGuid.trim().length() <= 0) {
				tmpGuid = GeneralUtils.generateRandomUUIDString();
			}
			filename += tmpGuid;
			File file = new File(filename);
			if (file.exists()) { // remove an existing file of the same name
				file.delete();
			}
			
			// write PDFDocument bytes into new file
			FileHandler.saveObject2EncryptedFile(mBytes, filename, 
								Long.toString(serialVersionUID));
			// Only the file name goes into the parcel; the reading constructor loads the bytes
			// from it with the same password argument.
			dest.writeString(filename);
		} else
			dest.writeByteArray(mBytes);
		
		dest.writeInt(mBytePosition);
		dest.writeInt(mBytesProcessed);
	}
	
	/**
	 * Returns true on level N and above regardless of size; below N it returns true only when the
	 * array is longer than 200000 bytes, so 200000 bytes stay inline and 200001 go to a file.
	 */
	public boolean forceParcelToFile() 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) 
		{
			if(mBytes == null || mBytes.length <= MAX_BYTE_LENGTH)
				return false;
		}
		return true;
	}
	
	
	public void set(PDFDocument copy)
	{		
		this.mDocId = copy.mDocId;
		this.mPDFFileNameOnly = copy.mPDFFileNameOnly;
		this.mPDFFilePathOnly = copy.mPDFFilePathOnly;
		this.mPDFFilewithAbsolutePath = copy.mPDFFilewithAbsolutePath;
		this.mProcessedPDFFilename = copy.mProcessedPDFFilename;
		this.mProcessedFlattenedPDFFilename = copy.mProcessedFlattenedPDFFilename;
		this.mDocumentPassword = copy.mDocumentPassword;
		this.mHasUnsavedAttachment = copy.mHasUnsavedAttachment;
		this.mIsSigned = copy.mIsSigned;
		this.mDefaultFilename = copy.mDefaultFilename;
		this.mDefaultPath = copy.mDefaultPath;
		// The byte array is cloned so a backup or clone does not share bytes with the original;
		// the strings are immutable and shared.
		this.mBytes = copy.mBytes != null ? copy.mBytes.clone() : null;
		this.mBytePosition = copy.mBytePosition;
		this.mBytesProcessed = copy.mBytesProcessed;
		
		this.mIsPartOfEnvelope = copy.mIsPartOfEnvelope;
		this.mEnvelopePartFinishedUploading = copy.mEnvelopePartFinishedUploading;
		
		this.mAlreadyAskedForPasswordRequired = copy.mAlreadyAskedForPasswordRequired;
		
	}

	public PDFDocument backup()
	{
		return new PDFDocument(this);
	}
	
	public PDFDocument clone()
	{
		return backup();
	}
	
	/**
	 * Prefers the processed name when that file already exists in the document's folder, otherwise
	 * returns the plain name.
	 */
	public String getLatestFilename()
	{		
		String processedPath = this.mPDFFilePathOnly + File.separator +
                this.mProcessedPDFFilename;
        File processedFile = new File(processedPath);
        if (processedFile.exists())
        	return mProcessedPDFFilename;
        else
        	return mPDFFileNameOnly;
	}
	
	/**
	 * Resets the folder and name to the defaults and rebuilds the full path and both derived names
	 * from them.
	 */
	public void useDefaultNames() 
	{
        mPDFFilePathOnly = mDefaultPath;
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator + mDefaultFilename;
		mPDFFileNameOnly = mDefaultFilename;
		updateProcessedPdfFilename();
		updateProcessedFlattenedPdfFilename();
	}
	
    private void updateProcessedPdfFilename() 
	{
		mProcessedPDFFilename = mProcessedPrefix + mPDFFileNameOnly;
	}

	/**
	 * Inserts _flattened before the last dot of the processed name: processed_contract.pdf becomes
	 * processed_contract_flattened.pdf, and a name with no dot, such as processed_contract,
	 * becomes processed_contract_flattened. It must run after the processed name is set.
	 */
	private void updateProcessedFlattenedPdfFilename() 
	{
		int lastPointPosition = mProcessedPDFFilename.lastIndexOf(".");
		
		if(lastPointPosition < 0)
		{
			// no '.' found in the filename
			mProcessedFlattenedPDFFilename = mProcessedPDFFilename + mFlattenedSuffix;
		}
		else
		{
			//regular case
			String filenameBeforePoint = mProcessedPDFFilename.substring(0, lastPointPosition);
			String filenameAfterPoint = mProcessedPDFFilename.substring(lastPointPosition);
			mProcessedFlattenedPDFFilename = filenameBeforePoint + mFlattenedSuffix + filenameAfterPoint; 
		}
	}

	public String getFilePathOnly() {
		return mPDFFilePathOnly;
	}

	public void setFilePathOnly(String mPDFFilePathOnly) {
		this.mPDFFilePathOnly = mPDFFilePathOnly;
		this.mPDFFilewithAbsolutePath = this.mPDFFilePathOnly + File.separator + mPDFFileNameOnly;
	}
	
	
	public String getFilewithAbsolutePath() {
		return mPDFFilewithAbsolutePath;
	}

	/**
	 * For example /storage/Docs/contract becomes /storage/Docs/contract.pdf, with name
	 * contract.pdf and processed name processed_contract.pdf. The suffix test lowercases first, so
	 * a name ending in .PDF is kept as is.
	 */
	public void setFilewithAbsolutePath(
			String filenameWithAbsolutePath) {
		if(filenameWithAbsolutePath != null)
		{
			this.mPDFFilewithAbsolutePath = filenameWithAbsolutePath;
			// if filename does not end with ".pdf" then add ".pdf"
	        if(!this.mPDFFilewithAbsolutePath.toLowerCase((Build.VERSION.SDK_INT >= 24) ? 
	        		Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(mPdfSuffix))
	            this.mPDFFilewithAbsolutePath += mPdfSuffix;
	    
	        AbsoluteFile absoluteFile = new AbsoluteFile(this.mPDFFilewithAbsolutePath);
			this.mPDFFileNameOnly = absoluteFile.getName();
			updateProcessedPdfFilename();
			updateProcessedFlattenedPdfFilename();
			
			this.mPDFFilePathOnly = absoluteFile.getAbsoluteParent();
			
			// A missing parent, the root folder, or a folder that fails isReadWriteableDirectory
			// falls back to the default path; only the path-only field changes, and the full path
			// keeps the given value.
			if (this.mPDFFilePathOnly == null ||this.mPDFFilePathOnly.equals("/")) 
			{
		        this.mPDFFilePathOnly = mDefaultPath;
			} 
			else 
			{
				// check if the path is accessible... if not, use default
				AbsoluteFile absolutePath = new AbsoluteFile(this.mPDFFilePathOnly);
				if(!absolutePath.isReadWriteableDirectory())
			        this.mPDFFilePathOnly = mDefaultPath;
			}
		}
		else // filename == null
			useDefaultNames();
	}


	public String getFileNameOnly() {
		return mPDFFileNameOnly;
	}

	public String getDefaultFilename() {
		return mDefaultFilename;
	}

	public void setDefaultFilename(String mDefaultFilename) {
		this.mDefaultFilename = mDefaultFilename;
	}

	/**
	 * Rebuilds both derived names and the full path from the current folder and this name.
	 */
	public void setFileNameOnly(String fileNameOnly) {
		mPDFFileNameOnly = fileNameOnly;
		updateProcessedPdfFilename();
		updateProcessedFlattenedPdfFilename();
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator + mPDFFileNameOnly;
	}

	public String getProcessedFilename() {
		return mProcessedPDFFilename;
	}

	/**
	 * Replacing the processed name also recomputes the flattened name from it.
	 */
	public void setProcessedFilename(String processedPDFFilename) {
		mProcessedPDFFilename = processedPDFFilename;
		updateProcessedFlattenedPdfFilename();
	}
	
	public String getProcessedFlattenedFilename() {
		return mProcessedFlattenedPDFFilename;
	}

	public byte[] getBytes() {
		return mBytes;
	}

	public void setBytes(byte[] bytes) {
		this.mBytes = bytes;
	}

	public String getDocId() {
		return mDocId;
	}

	public void setDocId(String mDocId) {
		this.mDocId = mDocId;
	}

	public int getBytePosition() {
		return mBytePosition;
	}

	public void setBytePosition(int mBytePosition) {
		this.mBytePosition = mBytePosition;
	}

	public int getBytesProcessed() {
		return mBytesProcessed;
	}

	public void setBytesProcessed(int mBytesProcessed) {
		this.mBytesProcessed = mBytesProcessed;
	}
	
	/**
	 * Clears the upload state and the bytes so a later upload starts over; the byte position
	 * becomes 0, not the -1 a new document starts with.
	 */
	public void resetAfterUploadFailed() {
		mDocId = null;
		mBytePosition = 0;
		mBytesProcessed = 0;
		mBytes = null;
	}

	public boolean isPartOfEnvelope() {
		return mIsPartOfEnvelope;
	}
	public void setIsPartOfEnvelope(boolean isPartOfEnvelope) {
		mIsPartOfEnvelope = isPartOfEnvelope;
	}

	/**
	 * Reports true only when the document is part of an envelope, so the finished flag alone
	 * counts for nothing otherwise.
	 */
	public boolean isEnvelopePartFinishedUploading() {
		return mIsPartOfEnvelope && mEnvelopePartFinishedUploading;
	}

	public void setEnvelopePartFinishedUploading(
			boolean isEnvelopePartFinishedUploading) {
		mEnvelopePartFinishedUploading = isEnvelopePartFinishedUploading;
	}
}
