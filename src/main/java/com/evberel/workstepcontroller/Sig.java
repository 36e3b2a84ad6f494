/*
 * Parses one signature field element into public fields, writes sig elements back from
 * SignatureRectangle objects, and makes deep copies. FromXmlElement checks the element name and
 * then reads page, position and size as required numbers, followed by the flags. An
 * allowedSignatureType child becomes an AllowedSignatureTypes value, and an unknown type name
 * becomes UnsupportedWorkstepinformationException. signatureRectanglesToSigXmlElements writes only
 * page, DocRefNumber, position, size and two fixed flags. mParamsBundle is transient, so Java
 * serialization drops it and only getDeepCopy carries it over.
 */
package com.evberel.workstepcontroller;

import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.jdom2.Element;

/**
 * A signature field of the workstep information's signatureTemplate:
 * {@code <sig id=".."><page/><positionX/><positionY/><width/><height/><DocRefNumber/><completed/>
 * <enabled/><required/><bioVerification/><allowedSignatureType id=".." preferred="1">biometricsignature</allowedSignatureType></sig>}.
 * Positions are PDF points in the units and from the corner the signatureTemplate names.
 */
public class Sig implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "sig";

	public String mId;
	public int mPage;
	private int mDocRefNumber = 1;
	public float mX;
	public float mY;
	public float mWidth;
	public float mHeight;
	public boolean mIsCompleted;
	public boolean mIsEnabled = true;
	public boolean mRequired;
	public boolean mIsBioVerificationEnabled;
	public AllowedSignatureTypes mAllowedSigTypes;
	/** Signature parameters (sigType, positioning ...); a Bundle is not Serializable. */
	public transient Bundle mParamsBundle;

	public Sig()
	{
	}

	/**
	 * Numbers must be present and numeric, flags are "1"/"true". A signature type that this app
	 * does not know throws UnsupportedWorkstepinformationException.
	 */
	public static Sig FromXmlElement(Element element) throws IllegalArgumentException, UnsupportedWorkstepinformationException
	{
		// A wrong element name is rejected before any field is read.
		if (!element.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing Sig: Wrong Root Element found: " + element.getName());
		}
		Sig sig = new Sig();
		sig.mId = element.getAttributeValue("id");
		// page, positionX, positionY, width and height are required. If a child is missing its
		// text is null: parseInt then throws NumberFormatException and parseFloat throws
		// NullPointerException.
		sig.mPage = Integer.parseInt(element.getChildTextTrim("page"));
		String docRefNumber = element.getChildTextTrim("DocRefNumber");
		// An absent or empty DocRefNumber keeps the default 1.
		if (docRefNumber != null && !docRefNumber.isEmpty())
		{
			sig.mDocRefNumber = Integer.parseInt(docRefNumber);
		}
		sig.mX = Float.parseFloat(element.getChildTextTrim("positionX"));
		sig.mY = Float.parseFloat(element.getChildTextTrim("positionY"));
		sig.mWidth = Float.parseFloat(element.getChildTextTrim("width"));
		sig.mHeight = Float.parseFloat(element.getChildTextTrim("height"));
		sig.mIsCompleted = ClientAction.parseFlag(element.getChildTextTrim("completed"));
		String enabled = element.getChildTextTrim("enabled");
		// An absent enabled element means enabled; only a present one goes through parseFlag.
		sig.mIsEnabled = enabled == null || ClientAction.parseFlag(enabled);
		sig.mRequired = ClientAction.parseFlag(element.getChildTextTrim("required"));
		sig.mIsBioVerificationEnabled = ClientAction.parseFlag(element.getChildTextTrim("bioVerification"));

		Element allowed = element.getChild("allowedSignatureType");
		if (allowed != null)
		{
			SigType sigType;
			try
			{
				sigType = SigType.valueOf(allowed.getTextTrim().toLowerCase(Locale.US));
			}
			catch (IllegalArgumentException e)
			{
				// An unknown or empty type text makes valueOf throw IllegalArgumentException,
				// which is turned into the unsupported-content exception.
				throw new UnsupportedWorkstepinformationException("Parsing Sig: unsupported signature type " + allowed.getTextTrim());
			}
			sig.mAllowedSigTypes = new AllowedSignatureTypes(allowed.getAttributeValue("id"), sigType,
					ClientAction.parseFlag(allowed.getAttributeValue("preferred")));
		}
		return sig;
	}

	/**
	 * Writes sig elements for the given signature rectangles (positions as they are held, in PDF
	 * points from the lower left corner), marked not completed. The workstep document is the one
	 * the rectangles belong to.
	 */
	public static ArrayList<Element> signatureRectanglesToSigXmlElements(ArrayList<SignatureRectangle> rects, WorkstepDocument workstepDocument)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		// A null list gives an empty list, not null.
		if (rects == null)
		{
			return elements;
		}
		for (SignatureRectangle rect : rects)
		{
			Element sig = new Element(XmlRootNode);
			sig.setAttribute("id", rect.mId);
			sig.addContent(new Element("page").setText(String.valueOf(rect.getPage())));
			sig.addContent(new Element("DocRefNumber").setText(String.valueOf(rect.getDocRefNumber())));
			sig.addContent(new Element("positionX").setText(String.valueOf(rect.mPDF_X)));
			sig.addContent(new Element("positionY").setText(String.valueOf(rect.mPDF_Y)));
			sig.addContent(new Element("width").setText(String.valueOf(rect.mPDF_Width)));
			sig.addContent(new Element("height").setText(String.valueOf(rect.mPDF_Height)));
			// Every written sig is marked not completed and enabled, whatever the rectangle's
			// state. Required, bioVerification and the signature type are not written.
			sig.addContent(new Element("completed").setText("0"));
			sig.addContent(new Element("enabled").setText("1"));
			elements.add(sig);
		}
		return elements;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	public Sig getDeepCopy()
	{
		Sig clone = new Sig();
		clone.mId = mId;
		clone.mPage = mPage;
		clone.mDocRefNumber = mDocRefNumber;
		clone.mX = mX;
		clone.mY = mY;
		clone.mWidth = mWidth;
		clone.mHeight = mHeight;
		clone.mIsCompleted = mIsCompleted;
		clone.mIsEnabled = mIsEnabled;
		clone.mRequired = mRequired;
		clone.mIsBioVerificationEnabled = mIsBioVerificationEnabled;
		clone.mAllowedSigTypes = mAllowedSigTypes != null ? mAllowedSigTypes.getDeepCopy() : null;
		// The Bundle copy constructor gives a new bundle with the same mappings; the values inside
		// it are shared.
		clone.mParamsBundle = mParamsBundle != null ? new Bundle(mParamsBundle) : null;
		return clone;
	}
}
