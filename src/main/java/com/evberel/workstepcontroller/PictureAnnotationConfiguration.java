/*
 * Parses one picture annotation element into public fields, from its attributes and an optional
 * Position child, and makes field-by-field copies. A field counts as completed when imageName is
 * present and not empty. A colour depth or resolution that is absent or blank becomes 0;
 * PictureAnnotationTaskInfo later replaces that 0 with its own value.
 */
package com.evberel.workstepcontroller;

import com.evberel.signature.DimensionF;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * One picture annotation field of a workstep:
 * {@code <PictureAnnotationConfiguration id=".." DocRefNumber="1" page="1" imageName=".." addAsAttachment="0"
 * colorDepth=".." minResolution=".." maxResolution=".."><Position positionX=".." positionY=".." width=".." height=".."/>
 * </PictureAnnotationConfiguration>}. Resolution and colour depth are 0 when the field does not
 * set them (PictureAnnotationTaskInfo then fills in its own values).
 */
public class PictureAnnotationConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "PictureAnnotationConfiguration";

	public String mId;
	/**
	 * Stays 1 when the DocRefNumber attribute is absent.
	 */
	public int mDocRefNumber = 1;
	public int mPageNumber;
	public String mImageName;
	public boolean mAddAsAttachment;
	public boolean mIsCompleted;
	public int mColorDepth;
	public int mMinResolution;
	public int mMaxResolution;
	public float mPositionX;
	public float mPositionY;
	public float mWidth;
	public float mHeight;

	/**
	 * The page sizes are those of the workstep (index = page number); positions stay in the
	 * workstep's units.
	 */
	public static PictureAnnotationConfiguration FromXmlElement(Element element, ArrayList<DimensionF> pageSizes) throws IllegalArgumentException
	{
		PictureAnnotationConfiguration config = new PictureAnnotationConfiguration();
		config.mId = element.getAttributeValue("id");
		String docRefNumber = element.getAttributeValue("DocRefNumber");
		// Only an absent attribute keeps the default. A present value must be an integer after
		// trimming, or parseInt throws NumberFormatException.
		if (docRefNumber != null)
		{
			config.mDocRefNumber = Integer.parseInt(docRefNumber.trim());
		}
		// The page attribute must be present, because it is trimmed and parsed without a null
		// check.
		config.mPageNumber = Integer.parseInt(element.getAttributeValue("page").trim());
		config.mImageName = element.getAttributeValue("imageName");
		config.mAddAsAttachment = ClientAction.parseFlag(element.getAttributeValue("addAsAttachment"));
		// An image name that is present but empty still counts as not completed.
		config.mIsCompleted = config.mImageName != null && !config.mImageName.isEmpty();
		config.mColorDepth = PictureAnnotationTaskInfo.parseInt(element.getAttributeValue("colorDepth"), 0);
		config.mMinResolution = PictureAnnotationTaskInfo.parseInt(element.getAttributeValue("minResolution"), 0);
		config.mMaxResolution = PictureAnnotationTaskInfo.parseInt(element.getAttributeValue("maxResolution"), 0);

		// Without a Position child, position and size stay 0. With one, all four attributes must
		// parse as floats.
		Element position = element.getChild("Position");
		if (position != null)
		{
			config.mPositionX = Float.parseFloat(position.getAttributeValue("positionX"));
			config.mPositionY = Float.parseFloat(position.getAttributeValue("positionY"));
			config.mWidth = Float.parseFloat(position.getAttributeValue("width"));
			config.mHeight = Float.parseFloat(position.getAttributeValue("height"));
		}
		return config;
	}

	public PictureAnnotationConfiguration getDeepCopy()
	{
		PictureAnnotationConfiguration clone = new PictureAnnotationConfiguration();
		clone.mId = mId;
		clone.mDocRefNumber = mDocRefNumber;
		clone.mPageNumber = mPageNumber;
		clone.mImageName = mImageName;
		clone.mAddAsAttachment = mAddAsAttachment;
		clone.mIsCompleted = mIsCompleted;
		clone.mColorDepth = mColorDepth;
		clone.mMinResolution = mMinResolution;
		clone.mMaxResolution = mMaxResolution;
		clone.mPositionX = mPositionX;
		clone.mPositionY = mPositionY;
		clone.mWidth = mWidth;
		clone.mHeight = mHeight;
		return clone;
	}
}
