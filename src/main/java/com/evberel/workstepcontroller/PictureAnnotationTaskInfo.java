/*
 * Reads the task-wide colour depth and resolutions, then each PictureAnnotationConfiguration
 * child. Each configuration value left at 0 is replaced by the task-wide value. Deep copies copy
 * every configuration.
 */
package com.evberel.workstepcontroller;

import com.evberel.signature.DimensionF;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The picture annotation fields of a workstep and their default colour depth and resolutions:
 * {@code <PictureAnnotationTaskInfo colorDepth=".." minResolution=".." maxResolution=".."><PictureAnnotationConfiguration ../>..</PictureAnnotationTaskInfo>}.
 */
public class PictureAnnotationTaskInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int mColorDepth;
	public int mMinResolution;
	public int mMaxResolution;
	public ArrayList<PictureAnnotationConfiguration> mPictureAnnotationConfig = new ArrayList<PictureAnnotationConfiguration>();

	/**
	 * Fields that set no colour depth or resolution get the task info's values.
	 */
	public static PictureAnnotationTaskInfo FromXmlElement(Element element, ArrayList<DimensionF> pageSizes) throws IllegalArgumentException
	{
		PictureAnnotationTaskInfo info = new PictureAnnotationTaskInfo();
		info.mColorDepth = parseInt(element.getAttributeValue("colorDepth"), 0);
		info.mMinResolution = parseInt(element.getAttributeValue("minResolution"), 0);
		info.mMaxResolution = parseInt(element.getAttributeValue("maxResolution"), 0);
		for (Element configElement : element.getChildren(PictureAnnotationConfiguration.XmlRootNode))
		{
			PictureAnnotationConfiguration config = PictureAnnotationConfiguration.FromXmlElement(configElement, pageSizes);
			// 0 means "not set", so an explicit 0 on a field is replaced too. For example, a task
			// minResolution of 150 with no field value gives the field 150, while a field value of
			// 300 stays 300.
			if (config.mColorDepth == 0)
				config.mColorDepth = info.mColorDepth;
			if (config.mMinResolution == 0)
				config.mMinResolution = info.mMinResolution;
			if (config.mMaxResolution == 0)
				config.mMaxResolution = info.mMaxResolution;
			info.mPictureAnnotationConfig.add(config);
		}
		return info;
	}

	/**
	 * A null or blank value gives the default. Otherwise the trimmed text is parsed, so " 42 "
	 * gives 42, and non-numeric text throws NumberFormatException.
	 */
	static int parseInt(String value, int defaultValue)
	{
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}

	public PictureAnnotationTaskInfo getDeepCopy()
	{
		PictureAnnotationTaskInfo clone = new PictureAnnotationTaskInfo();
		clone.mColorDepth = mColorDepth;
		clone.mMinResolution = mMinResolution;
		clone.mMaxResolution = mMaxResolution;
		for (PictureAnnotationConfiguration config : mPictureAnnotationConfig)
		{
			clone.mPictureAnnotationConfig.add(config.getDeepCopy());
		}
		return clone;
	}
}
