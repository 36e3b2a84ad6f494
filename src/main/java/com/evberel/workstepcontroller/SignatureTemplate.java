/*
 * Parses a signatureTemplate element into a version, a position unit, a reference corner and a
 * list of Sig entries, and makes deep copies of the result. FromXmlElement checks the root name
 * and that the root has children, then reads each part and hands every sig child to
 * Sig.FromXmlElement in document order. Any parse failure other than
 * UnsupportedWorkstepinformationException is logged and turned into one generic
 * IllegalArgumentException.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;
import com.evberel.helper.SIGNificantLog;

import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class SignatureTemplate implements Serializable {
    private static final long serialVersionUID = 3724447056493407315L;

    public static final String XmlName = "signatureTemplate";

    public static final String XmlRootNode = "signatureTemplate";

    public static final String XmlNameVersion = "version";

    public static final String XmlNamePositionUnits = "positionUnits";

    public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";

    public static final String XmlNameSignatures = "sig";

    public String mVersion;
    /**
     * A parsed template always has a vector here, empty when there are no sig children; it is null
     * only in a copy of a template whose list was null.
     */
    public Vector<Sig> mSignatures;
    public PositionUnit mPositionUnits;
    public PositionReferenceCorner mPositionReferenceCorner;

    public SignatureTemplate() {
        super();
    }

    /**
     * Parses a {@link SignatureTemplate} from the given element.
     * 
     * @param xml the signatureTemplate element
     * @return the parsed SignatureTemplate
     * @throws UnsupportedWorkstepinformationException
     * @throws IllegalArgumentException Exception thrown if any error occurred during parsing
     */
    public static SignatureTemplate FromXmlElement(Element xml)
            throws IllegalArgumentException, UnsupportedWorkstepinformationException {
        SignatureTemplate signatureTemplate = new SignatureTemplate();

        if (!xml.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException(
                    "Parsing SignatureTemplateElement: Wrong Root Element found: " + xml.getName());
        }

        if (xml.getChildren().isEmpty()) {
            throw new IllegalArgumentException(
                    "Parsing SignatureTemplateElement: No child nodes");
        }

        try {
            // getChildTextTrim returns null for a missing child, so mVersion may be null. For the
            // two enums, a missing child passes null to valueOf and a text that matches no
            // constant also makes valueOf throw; both end in the generic IllegalArgumentException
            // below.
            signatureTemplate.mVersion = xml.getChildTextTrim(XmlNameVersion);
            signatureTemplate.mPositionUnits = PositionUnit.valueOf(
                    xml.getChildTextTrim(XmlNamePositionUnits));
            signatureTemplate.mPositionReferenceCorner = PositionReferenceCorner.valueOf(
                    xml.getChildTextTrim(XmlNamePositionReferenceCorner));

            signatureTemplate.mSignatures = new Vector<>();
            List<Element> sigresult = xml.getChildren(XmlNameSignatures);
            for (int i = 0; i < sigresult.size(); i++) {
                Element currentChild = sigresult.get(i);
                signatureTemplate.mSignatures.add(Sig.FromXmlElement(currentChild));
            }
        } catch (UnsupportedWorkstepinformationException e) {
            throw e;
        } catch (Exception e) {
            SIGNificantLog.d("SignatureTemplate FromXmlElement, error: " + e.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing SignatureTemplateElement: incorrect.");
        }

        return signatureTemplate;
    }

    /**
     * Do a deep copy of SignatureTemplate
     * 
     * @param signatureTemplate
     */
    private SignatureTemplate(SignatureTemplate signatureTemplate) {
        // Strings and enum constants are shared because they are immutable; each Sig is copied
        // through its own getDeepCopy, so the copy's list can be changed without touching the
        // source.
        mVersion = signatureTemplate.mVersion;
        mPositionUnits = signatureTemplate.mPositionUnits;
        mPositionReferenceCorner = signatureTemplate.mPositionReferenceCorner;

        if (signatureTemplate.mSignatures != null) {
            mSignatures = new Vector<>();
            for (Sig sig : signatureTemplate.mSignatures) {
                mSignatures.add(sig.getDeepCopy());
            }
        } else {
            mSignatures = null;
        }
    }

    /**
     * Do a deep copy of SignatureTemplate
     * 
     * @return deep copied SignatureTemplate
     */
    public SignatureTemplate getDeepCopy() {
        return new SignatureTemplate(this);
    }
}
