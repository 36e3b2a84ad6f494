/*
 * Contract for signature data containers that can be rendered as a JDOM XML document.
 */
package com.evberel.biometric.signature.types.signature;

import org.jdom2.Document;

public interface ISignatureDataContainer
{
	public Document toXmlDocument();
}
