package com.evberel.signature;

import android.graphics.Typeface;

import org.jdom2.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the annotation configuration elements sent to the workstep controller. Positions are
 * in PDF points from the lower left corner of the page, as the PDF layer places the annotations:
 * {@code <AddTypewriterAnnotationsConfiguration><TypewriterAnnotationConfiguration id=".."
 * DocRefNumber="1" page="1" date="2020-01-31T12:00:00Z"><Position positionX=".." positionY=".."
 * width=".." height=".."/><Font name=".." size=".." bold="0" italic="0" color="#RRGGBB"
 * textAlign="ALIGN_NORMAL"/><Text>..</Text></TypewriterAnnotationConfiguration>..}
 */
public class AnnotationConfigElementParser
{
	public static final String XmlTypewriterRootNode = "AddTypewriterAnnotationsConfiguration";
	public static final String XmlTypewriterNode = "TypewriterAnnotationConfiguration";

	/**
	 * One configuration per valid annotation; annotations that are not valid are left out.
	 */
	public static Element multipleTextAnnotationsToJdomElement(ArrayList<TextAnnotation> textAnnotations)
	{
		Element root = new Element(XmlTypewriterRootNode);
		if (textAnnotations == null)
			return root;

		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		for (TextAnnotation ta : textAnnotations)
		{
			if (ta == null || !ta.mValid)
				continue;

			Element element = new Element(XmlTypewriterNode);
			if (ta.mId != null)
				element.setAttribute("id", ta.mId);
			element.setAttribute("DocRefNumber", String.valueOf(ta.mDocRefNumber));
			element.setAttribute("page", String.valueOf(ta.mPage));
			if (ta.mLocalTimeInUtc != null)
				element.setAttribute("date", isoFormat.format(ta.mLocalTimeInUtc));

			// page bitmap pixels (y from the top) to points (y from the bottom)
			float factor = ta.getPointsFactor();
			Element position = new Element("Position");
			position.setAttribute("positionX", String.valueOf(ta.mDocRect.left * factor));
			position.setAttribute("positionY", String.valueOf((ta.mDocHeight - ta.mDocRect.bottom) * factor));
			position.setAttribute("width", String.valueOf(ta.mDocRect.width() * factor));
			position.setAttribute("height", String.valueOf(ta.mDocRect.height() * factor));
			element.addContent(position);

			Typeface typeface = ta.mPaint.getTypeface();
			Element font = new Element("Font");
			if (ta.mFontfamilyName != null)
				font.setAttribute("name", ta.mFontfamilyName);
			font.setAttribute("size", String.valueOf(ta.mDocTextSize * factor));
			font.setAttribute("bold", (typeface != null && typeface.isBold()) ? "1" : "0");
			font.setAttribute("italic", (typeface != null && typeface.isItalic()) ? "1" : "0");
			font.setAttribute("color", String.format(Locale.US, "#%06X", ta.mPaint.getColor() & 0xFFFFFF));
			font.setAttribute("textAlign", ta.getTextAlign().name());
			element.addContent(font);

			Element text = new Element("Text");
			text.setText(ta.getText());
			element.addContent(text);

			root.addContent(element);
		}
		return root;
	}
}
