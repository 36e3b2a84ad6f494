package com.evberel.workstepcontroller;

import com.evberel.enums.DigestAlgorithms;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

/**
 * The hash of a workstep document as the server reports it for a document binding:
 * {@code <DocumentHashInformation><Hash>base64</Hash><DigestAlgorithm/><Offset/><Count/></DocumentHashInformation>},
 * either as the given element itself or as its child.
 */
public class DocumentHashInformation
{
	public static final String XmlRootNode = "DocumentHashInformation";

	private byte[] mHash;
	private DigestAlgorithms mDigestAlgorithm;
	private int mOffset;
	private int mCount;

	public static DocumentHashInformation FromXmlElement(Element element) throws IllegalArgumentException
	{
		Element hashElement = element.getChild(XmlRootNode) != null ? element.getChild(XmlRootNode) : element;

		DocumentHashInformation info = new DocumentHashInformation();
		info.mHash = Base64.decode(hashElement.getChildTextTrim("Hash"));
		info.mDigestAlgorithm = DigestAlgorithms.fromString(hashElement.getChildTextTrim("DigestAlgorithm"));
		info.mOffset = Integer.parseInt(hashElement.getChildTextTrim("Offset"));
		info.mCount = Integer.parseInt(hashElement.getChildTextTrim("Count"));
		return info;
	}

	public com.evberel.signature.HashBinding toHashBinding()
	{
		return com.evberel.signature.HashBinding.fromHash(mHash, mDigestAlgorithm, mOffset, mCount);
	}
}
