/*
 * Carries the outcome of one file-by-id download step back to its caller: the web-service result
 * passed to the base type, plus either file information or one decoded chunk, and the reply of
 * deploying typewriter annotations. Each field is filled only through its setter, so a field the
 * step did not set stays null or zero.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

/**
 * Result of a file-by-id download step: either the file information (document id, source file
 * name, size) or one chunk of the file (start index, length, decoded bytes), plus the reply of
 * deploying typewriter annotations before a flattened download.
 */
public class GetFileWithIdChunk_v3_ReturnType extends GenericWebServiceAsyncTaskReturnType
{
	private String mDocumentId;
	private String mSourceFileName;
	private long mFileSize;
	/**
	 * Kept as a long, like mFileSize, while mChunkLength is an int, so offsets past the int range
	 * fit but the length of one chunk cannot exceed it.
	 */
	private long mChunkStartIndex;
	private int mChunkLength;
	/**
	 * The setter keeps, and the getter hands out, this same array without copying, so a caller
	 * changing the bytes changes them here too.
	 */
	private byte[] mSourceFileContent;
	private WorkstepControllerResult mTypeWriterWorkstepControllerResult;

	public GetFileWithIdChunk_v3_ReturnType()
	{
		super();
	}

	/**
	 * Passes the outcome to the base type; every field of this class stays null or zero until its
	 * setter is called.
	 */
	public GetFileWithIdChunk_v3_ReturnType(WebServiceResult result)
	{
		super(result);
	}

	public String getDocumentId()
	{
		return mDocumentId;
	}

	public void setDocumentId(String documentId)
	{
		mDocumentId = documentId;
	}

	public String getSourceFileName()
	{
		return mSourceFileName;
	}

	public void setSourceFileName(String sourceFileName)
	{
		mSourceFileName = sourceFileName;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	public void setFileSize(long fileSize)
	{
		mFileSize = fileSize;
	}

	public long getChunkStartIndex()
	{
		return mChunkStartIndex;
	}

	public void setChunkStartIndex(long chunkStartIndex)
	{
		mChunkStartIndex = chunkStartIndex;
	}

	public int getChunkLength()
	{
		return mChunkLength;
	}

	public void setChunkLength(int chunkLength)
	{
		mChunkLength = chunkLength;
	}

	public byte[] getSourceFileContent()
	{
		return mSourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent)
	{
		mSourceFileContent = sourceFileContent;
	}

	public WorkstepControllerResult getTypeWriterWorkstepControllerResult()
	{
		return mTypeWriterWorkstepControllerResult;
	}

	public void setTypeWriterWorkstepControllerResult(WorkstepControllerResult typeWriterWorkstepControllerResult)
	{
		mTypeWriterWorkstepControllerResult = typeWriterWorkstepControllerResult;
	}
}
