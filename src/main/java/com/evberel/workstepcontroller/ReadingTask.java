/*
 * Parses one reading task from its XML element and makes deep copies of it. FromXmlElement fills
 * the private fields directly and the getters only read them, so a task does not change once
 * parsed. The page attribute is required, DocRefNumber defaults to 1 and the Position child is
 * optional.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * A reading task: {@code <ReadingTask id=".." DocRefNumber="1" page="1"><Position .../></ReadingTask>}.
 */
public class ReadingTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "ReadingTask";

	private String mId;
	private int mDocRefNumber = 1;
	private int mPageNumber;
	private ReadingTaskPosition mReadingTaskPosition;

	public static ReadingTask FromXmlElement(Element element) throws IllegalArgumentException
	{
		ReadingTask task = new ReadingTask();
		task.mId = element.getAttributeValue("id");
		String docRefNumber = element.getAttributeValue("DocRefNumber");
		if (docRefNumber != null)
		{
			task.mDocRefNumber = Integer.parseInt(docRefNumber.trim());
		}
		// A missing page attribute makes trim() throw NullPointerException. A non-number makes
		// parseInt throw NumberFormatException, which is an IllegalArgumentException.
		task.mPageNumber = Integer.parseInt(element.getAttributeValue("page").trim());
		Element position = element.getChild("Position");
		if (position != null)
		{
			task.mReadingTaskPosition = ReadingTaskPosition.FromXmlElement(position);
		}
		return task;
	}

	public ReadingTask getDeepCopy()
	{
		ReadingTask clone = new ReadingTask();
		clone.mId = mId;
		clone.mDocRefNumber = mDocRefNumber;
		clone.mPageNumber = mPageNumber;
		// The position is copied too, so the clone shares no mutable object with this task. A task
		// without a Position keeps null.
		clone.mReadingTaskPosition = mReadingTaskPosition != null ? mReadingTaskPosition.getDeepCopy() : null;
		return clone;
	}

	public String getId()
	{
		return mId;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public int getPageNumber()
	{
		return mPageNumber;
	}

	public ReadingTaskPosition getReadingTaskPosition()
	{
		return mReadingTaskPosition;
	}
}
