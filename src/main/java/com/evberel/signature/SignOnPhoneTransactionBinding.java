/*
 * Wraps one transaction identifier and carries it across formats: a JDOM XML element, an Android
 * Parcel, or Java serialization of its single field. toElement builds the XML, toJDomDocument
 * makes that element a document root, and FromXmlElement reads an element of the same shape back.
 * The parcel constructor and writeToParcel must stay in step, as must the XML writer and reader.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneTransactionBinding implements IBinding, Parcelable,
        Serializable
{
    public static final String XmlRoot = "TransactionBinding";
    private static final long serialVersionUID = -2063138392890153102L;
    private static final String XmlIdentifier = "TransactionIdentifier";
    private String mTransactionIdentifier;

    public SignOnPhoneTransactionBinding()
    {
    }

    public SignOnPhoneTransactionBinding(String identifier)
    {
        mTransactionIdentifier = identifier;
    }

    @Override
    public Document toJDomDocument() throws ParserConfigurationException,
            FactoryConfigurationError
    {
        return new Document(toElement());
    }

    @Override
    public Element toElement() throws ParserConfigurationException,
            FactoryConfigurationError
    {
        Element ret = new Element(XmlRoot);
        ret.setAttribute("version", "1.0");
        // The identifier child is written only for a non-empty value, so an empty identifier comes
        // back from FromXmlElement as null rather than as an empty string.
        if (mTransactionIdentifier != null
                && mTransactionIdentifier.length() > 0)
        {
            Element identifier = new Element(XmlIdentifier);
            identifier.setText(mTransactionIdentifier);
            ret.addContent(identifier);
        }
        return ret;
    }

    public static SignOnPhoneTransactionBinding FromXmlElement(
            Element element) throws IllegalArgumentException,
            NullPointerException
    {
        SignOnPhoneTransactionBinding ret =
                new SignOnPhoneTransactionBinding();
        // JDOM returns null when the child is absent and trims surrounding whitespace otherwise;
        // the root name and version attribute are not checked here.
        ret.mTransactionIdentifier = element
                .getChildTextTrim(XmlIdentifier);
        return ret;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public SignOnPhoneTransactionBinding(Parcel in)
    {
        mTransactionIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes only the identifier, which the Parcel constructor reads back with readString, so
        // any added field must be written and read in the same order.
        dest.writeString(mTransactionIdentifier);
    }

    public static final Parcelable.Creator<SignOnPhoneTransactionBinding> CREATOR =
            new Parcelable.Creator<SignOnPhoneTransactionBinding>()
            {
                @Override
                public SignOnPhoneTransactionBinding createFromParcel(
                        Parcel source)
                {
                    return new SignOnPhoneTransactionBinding(source);
                }

                @Override
                public SignOnPhoneTransactionBinding[] newArray(int size)
                {
                    return new SignOnPhoneTransactionBinding[size];
                }
            };
}
