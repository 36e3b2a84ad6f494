package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Position of a reading task on its page, in the units and from the corner that ReadingTaskInfo
 * names: the Position element's positionX, positionY, width and height attributes.
 */
public class ReadingTaskPosition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public float positionX;
	public float positionY;
	public float mWidth;
	public float mHeight;

	public static ReadingTaskPosition FromXmlElement(Element position) throws IllegalArgumentException
	{
		ReadingTaskPosition result = new ReadingTaskPosition();
		result.positionX = Float.parseFloat(position.getAttributeValue("positionX"));
		result.positionY = Float.parseFloat(position.getAttributeValue("positionY"));
		result.mWidth = Float.parseFloat(position.getAttributeValue("width"));
		result.mHeight = Float.parseFloat(position.getAttributeValue("height"));
		return result;
	}

	public ReadingTaskPosition getDeepCopy()
	{
		ReadingTaskPosition clone = new ReadingTaskPosition();
		clone.positionX = positionX;
		clone.positionY = positionY;
		clone.mWidth = mWidth;
		clone.mHeight = mHeight;
		return clone;
	}
}
