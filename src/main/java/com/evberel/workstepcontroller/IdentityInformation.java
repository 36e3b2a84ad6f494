/*
 * Holds a person's identity ID and five name parts as strings, and builds two display strings from
 * them. XML parsing runs FromXmlString, then FromXmlDoc, then FromXmlElement. The first two print
 * JDOM and IO errors and return null, while the element step throws on a wrong root name, on no
 * children, or on a failing setter. The six fields keep one fixed order, shared by getProperty,
 * getPropertyInfo, setProperty and the Parcel read and write, and getPropertyCount reports six to
 * match.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class IdentityInformation  implements Serializable, KvmSerializable, Parcelable {
    /**
     * FromXmlElement checks the root element against this name. The child names double as the
     * ksoap2 property names in getPropertyInfo.
     */
    public static final String XmlRootNode = "IdentityInformation";
    public static final String XmlName = "IdentityInformation";
    public static final String XmlNameIdentityId = "IdentityId";
    public static final String XmlNameFirstName = "FirstName";
    public static final String XmlNameMiddleName = "MiddleName";
    public static final String XmlNameLastName = "LastName";
    public static final String XmlNameTitle = "Title";
    public static final String XmlNameSuffix = "Suffix";

    private static final long serialVersionUID = 9216455325337146498L;
    private String mIdentityId;
    private String mFirstName;
    private String mMiddleName;
    private String mLastName;
    private String mTitle;
    private String mSuffix;

    public String getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(String mIdentityId) {
        this.mIdentityId = mIdentityId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String mMiddleName) {
        this.mMiddleName = mMiddleName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getSuffix() {
        return mSuffix;
    }

    public void setSuffix(String mSuffix) {
        this.mSuffix = mSuffix;
    }

    /**
     * The title and middle name are added only when non-empty, but the first name is always
     * appended, so a null first name appears as the text "null". For example, title "Dr", first
     * "Jo" and an empty middle name give "Dr Jo".
     */
    public String getTitleAndFirstNameAsString() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(mTitle)) {
            sb.append(mTitle);
            sb.append(" ");
        }

        sb.append(mFirstName);
        if (!TextUtils.isEmpty(mMiddleName)) {
            sb.append(" ").append(mMiddleName);
        }

        return sb.toString();
    }

    /**
     * The last name is always appended, so a null one appears as "null"; the suffix follows after
     * a space only when non-empty. For example, "Lee" and "Jr" give "Lee Jr".
     */
    public String getLastNameAndSuffixAsString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mLastName);
        if (!TextUtils.isEmpty(mSuffix)) {
            sb.append(" ");
            sb.append(mSuffix);
        }
        return sb.toString();
    }

    public static IdentityInformation FromXmlString(String identityInformationXml) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities from the parsed document
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // A JDOMException or IOException from building the document is printed and swallowed, so
        // callers must handle a null result rather than an exception.
        Document doc;
        try {
            doc = builder.build(new StringReader(identityInformationXml));
            return FromXmlDoc(doc);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static IdentityInformation FromXmlDoc(Document doc) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        // The JDOMException thrown for a missing or non-root element is caught in this same
        // method, so that case also ends in a printed stack trace and a null return.
        try {
            Element identityInformationRootElement = doc.getRootElement();
            // check root node
            if (identityInformationRootElement == null || !identityInformationRootElement.isRootElement()) {
                throw new JDOMException("Parsing IdentityInformationXml: wrong or no root element found");
            }

            return IdentityInformation.FromXmlElement(identityInformationRootElement);
        } catch (JDOMException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wrong root name and no children are reported as unchecked IllegalArgumentException, which
     * passes straight to the caller. Each field is read with getChildTextTrim, so surrounding
     * whitespace is removed and a missing child leaves the field null. For example, "<FirstName>
     * Jo </FirstName>" stores "Jo", and an absent Title element stores null.
     */
    public static IdentityInformation FromXmlElement(Element identityInformationElement) throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        IdentityInformation identityInformation = new IdentityInformation();

        if (!identityInformationElement.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException("Parsing IdentityInformation: Wrong Root Element found: " + identityInformationElement.getName());
        } else if (identityInformationElement.getChildren().isEmpty()) {
            throw new IllegalArgumentException("Parsing IdentityInformation: No child nodes");
        }

        // Only an IllegalArgumentException raised while setting the fields is turned into
        // InvalidWorkstepinformationException; other runtime exceptions pass through unchanged.
        try {
            identityInformation.setIdentityId(identityInformationElement.getChildTextTrim(XmlNameIdentityId));
            identityInformation.setFirstName(identityInformationElement.getChildTextTrim(XmlNameFirstName));
            identityInformation.setMiddleName(identityInformationElement.getChildTextTrim(XmlNameMiddleName));
            identityInformation.setLastName(identityInformationElement.getChildTextTrim(XmlNameLastName));
            identityInformation.setTitle(identityInformationElement.getChildTextTrim(XmlNameTitle));
            identityInformation.setSuffix(identityInformationElement.getChildTextTrim(XmlNameSuffix));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            SIGNificantLog.d("IdentityInformation FromXmlElement, error: " + e.getLocalizedMessage());
            throw new InvalidWorkstepinformationException("Parsing IdentityInformation: incorrect.");
        }

        return identityInformation;
    }


    public IdentityInformation() {
    }

    /**
     * The parameters follow the same order as the property indexes 0 to 5.
     */
    public IdentityInformation(String identityId, String firstName, String middleName, String lastname, String title, String suffix) {
        this.mIdentityId = identityId;
        this.mFirstName = firstName;
        this.mMiddleName = middleName;
        this.mLastName = lastname;
        this.mTitle = title;
        this.mSuffix = suffix;
    }

    @Override
    public Object getProperty(int i) {
        // Indexes 0 to 5 map in declaration order: ID, first, middle, last, title and suffix; any
        // other index yields null.
        switch (i)
        {
            case 0:
                return mIdentityId;
            case 1:
                return mFirstName;
            case 2:
                return mMiddleName;
            case 3:
                return mLastName;
            case 4:
                return mTitle;
            case 5:
                return mSuffix;
            default:
                return null;
        }
    }

    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        // The property name follows the index order of getProperty. With a
        // null table, the info object is left untouched.
        if (hashtable != null) {
            // The string type is set before the switch, so an out-of-range index still gets the
            // type but keeps whatever name the info object already had.
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            switch (i)
            {
                case 0:
                    propertyInfo.name = XmlNameIdentityId;
                    break;
                case 1:
                    propertyInfo.name = XmlNameFirstName;
                    break;
                case 2:
                    propertyInfo.name = XmlNameMiddleName;
                    break;
                case 3:
                    propertyInfo.name = XmlNameLastName;
                    break;
                case 4:
                    propertyInfo.name = XmlNameTitle;
                    break;
                case 5:
                    propertyInfo.name = XmlNameSuffix;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setProperty(int i, Object o) {
        // A null value throws NullPointerException through toString, and indexes outside 0 to 5
        // are ignored.
        switch (i)
        {
            case 0:
                this.mIdentityId = o.toString();
                break;
            case 1:
                this.mFirstName = o.toString();
                break;
            case 2:
                this.mMiddleName = o.toString();
                break;
            case 3:
                this.mLastName = o.toString();
                break;
            case 4:
                this.mTitle = o.toString();
                break;
            case 5:
                this.mSuffix = o.toString();
                break;
            default:
                break;
        }
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases handled by getProperty, getPropertyInfo and setProperty.
        return 6;
    }


    /**
     * Reads the six strings in the same order writeToParcel writes them; changing either side
     * alone shifts every later field.
     */
    public IdentityInformation(Parcel in) {
        mIdentityId = in.readString();
        mFirstName = in.readString();
        mMiddleName = in.readString();
        mLastName = in.readString();
        mTitle = in.readString();
        mSuffix = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentityId);
        dest.writeString(mFirstName);
        dest.writeString(mMiddleName);
        dest.writeString(mLastName);
        dest.writeString(mTitle);
        dest.writeString(mSuffix);
    }
    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<IdentityInformation> CREATOR = new Parcelable.Creator<IdentityInformation>() {
        @Override
        public IdentityInformation createFromParcel(Parcel parcel) {
            return new IdentityInformation(parcel);
        }

        @Override
        public IdentityInformation[] newArray(int size) {
            return new IdentityInformation[size];
        }
    };
}
