/*
 * Holds a document id, a source file name and the file's bytes. ksoap2 sees them by index 0 to 2,
 * with the bytes marshalled as base64. FromXmlElement builds the same object from a FileContainer
 * XML element: it checks the root name, reads the three trimmed child texts and base64-decodes the
 * content. The name helpers derive output file names from SourceFileName by adding a processed_
 * prefix, a _flattened marker before the extension, or both.
 */
package com.evberel.webservice;

import com.evberel.helper.SIGNificantLog;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class FileContainer implements KvmSerializable
{
	public static final String XmlName = "FileContainer";
	public static final String XmlNameDocumentId = "DocumentId";
	public static final String XmlNameSourceFileName = "SourceFileName";
	public static final String XmlNameSourcceFileContent = "SourceFileContent";
	public static final String XmlRootNode = XmlName;
	private String DocumentId;
	public String getDocumentId() {
		return DocumentId;
	}

	public void setDocumentId(String documentId) {
		DocumentId = documentId;
	}

	private String SourceFileName;
	public String getSourceFileName() {
		return SourceFileName;
	}

	public void setSourceFileName(String sourceFileName) {
		SourceFileName = sourceFileName;
	}

	private byte[] SourceFileContent;
	public byte[] getSourceFileContent() {
		return SourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent) {
		SourceFileContent = sourceFileContent;
	}

	public Object getProperty(int index) {
		switch(index)
		{
			case 0: return DocumentId;
			case 1: return SourceFileName;
			case 2: return SourceFileContent;
		}
		return null;
	}

	public int getPropertyCount() {
		return 3;
	}

	@SuppressWarnings({ "rawtypes"})
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch(index)
		{
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
		    info.name = XmlNameDocumentId;
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = XmlNameSourceFileName;
			break;
		case 2:
			// The content is typed as a base64 byte array so the envelope encodes it; this must
			// match the cast to byte[] in setProperty.
			info.type = MarshalBase64.BYTE_ARRAY_CLASS;
			info.name = XmlNameSourcceFileContent;
			break;
		}
	}

	public void setProperty(int index, Object value) {
		switch(index)
		{
		case 0:
			DocumentId = value.toString();
			break;
		case 1:
			SourceFileName = value.toString();
			break;
		case 2:
			SourceFileContent = (byte[])value;
			break;
		}
	}
	
	/**
	 * Same index-to-name-and-type table as the Hashtable overload above; the two must stay in
	 * step.
	 */
	public void getPropertyInfo(int index, PropertyInfo info) {
		switch(index)
		{
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
		    info.name = XmlNameDocumentId;
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = XmlNameSourceFileName;
			break;
		case 2:
			info.type = MarshalBase64.BYTE_ARRAY_CLASS;
			info.name = XmlNameSourcceFileContent;
			break;
		}
	}

	public static FileContainer FromXmlElement (Element root) throws IllegalArgumentException
	{
		FileContainer file = new FileContainer();
		// The root name is checked before any child is read, so a wrong element fails at once with
		// its name in the message.
		if (!root.getName().equals(XmlRootNode)){
			throw new IllegalArgumentException("Parsing FileContainerElement: Wrong Root Element found: " + root.getName());
		}
		// Any exception from reading or decoding is logged and replaced by a generic
		// IllegalArgumentException, so the original cause is not attached.
		try
		{
			file.DocumentId = root.getChildTextTrim(XmlNameDocumentId);
			file.SourceFileName = root.getChildTextTrim(XmlNameSourceFileName);
			file.SourceFileContent = Base64.decode(root.getChildTextTrim(XmlNameSourcceFileContent));
		}
		catch (Exception ex){
			SIGNificantLog.d("FileContainer FromXmlElement, error: " +ex.getLocalizedMessage());
			throw new IllegalArgumentException("Parsing FileContainerElement: incorrect.");
		}
		return file;
	}

	public String toString() {
		String data = null;
		try {
			// Decodes the content bytes as UTF-8 text; the result is null only if that charset is
			// reported unsupported.
			data = new String(SourceFileContent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public String getFlattenedSourceFileName() {
		// Splits on literal dots and inserts _flattened before the last dot. For example,
		// "report.v2.pdf" splits into report, v2 and pdf and becomes "report.v2_flattened.pdf". A
		// name with no dot has one part, so it comes back unchanged. Trailing empty parts are
		// dropped by split, so "a." returns "a".
		String[] split = SourceFileName.split("\\.");
		StringBuilder builder = new StringBuilder();
			
		for(int i =0; i < split.length; i++) {
			builder.append(split[i]);
			if(i == split.length -2)
				builder.append("_flattened");
			if(i < split.length -1 )
				builder.append(".");
		}

		return builder.toString();
	}

	
	public String getProcessedSourceFileName() {
		return "processed_" + SourceFileName;
	}
	
	/**
	 * Adds the prefix after flattening, so "a.pdf" becomes "processed_a_flattened.pdf".
	 */
	public String getProcessedFlattenedSourceFileName() {
		return "processed_" + getFlattenedSourceFileName();
	}
	
}
