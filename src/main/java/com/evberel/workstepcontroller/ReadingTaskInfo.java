/*
 * Parses a ReadingTaskInfo element into its reference corner, its unit and a list of ReadingTask
 * objects, each built by ReadingTask.FromXmlElement. It also makes a deep copy that copies every
 * task. A missing corner or unit attribute leaves that field null.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The reading tasks of a workstep:
 * {@code <ReadingTaskInfo positionReferenceCorner="Lower_Left" positionUnit="PdfUnits"><ReadingTask ../>..</ReadingTaskInfo>}.
 * The attribute values must match the enum constant names exactly.
 */
public class ReadingTaskInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private PositionReferenceCorner mPositionReferenceCorner;
	private PositionUnit mPositionUnit;
	private ArrayList<ReadingTask> mReadingTasks = new ArrayList<ReadingTask>();

	public static ReadingTaskInfo FromXmlElement(Element element) throws IllegalArgumentException
	{
		ReadingTaskInfo info = new ReadingTaskInfo();
		String corner = element.getAttributeValue("positionReferenceCorner");
		if (corner != null)
		{
			// valueOf runs after trim, so " Lower_Left " works but "lower_left" throws
			// IllegalArgumentException, which FromXmlElement passes on.
			info.mPositionReferenceCorner = PositionReferenceCorner.valueOf(corner.trim());
		}
		String unit = element.getAttributeValue("positionUnit");
		if (unit != null)
		{
			info.mPositionUnit = PositionUnit.valueOf(unit.trim());
		}
		// Only direct children named ReadingTask are read, in document order. Other children are
		// ignored, and having none gives an empty list.
		for (Element taskElement : element.getChildren(ReadingTask.XmlRootNode))
		{
			info.mReadingTasks.add(ReadingTask.FromXmlElement(taskElement));
		}
		return info;
	}

	public ReadingTaskInfo getDeepCopy()
	{
		ReadingTaskInfo clone = new ReadingTaskInfo();
		clone.mPositionReferenceCorner = mPositionReferenceCorner;
		clone.mPositionUnit = mPositionUnit;
		for (ReadingTask task : mReadingTasks)
		{
			clone.mReadingTasks.add(task.getDeepCopy());
		}
		return clone;
	}

	public PositionReferenceCorner getPositionReferenceCorner()
	{
		return mPositionReferenceCorner;
	}

	public PositionUnit getPositionUnit()
	{
		return mPositionUnit;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change this info.
	 */
	public ArrayList<ReadingTask> getReadingTasks()
	{
		return mReadingTasks;
	}
}
