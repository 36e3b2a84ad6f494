/*
 * Represents a hash binding, made of the hash as bytes, a digest algorithm name and a transaction
 * identifier. It is converted to and from a HashBinding XML element and carried through Android
 * Parcels. FromXmlElement decodes the Base64 hash text and reads the other two children. toElement
 * writes them back, with the hash as Base64 and the optional children only when set. A Parcel
 * holds the raw hash bytes and then the two strings, in the order the Parcel constructor reads
 * them.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.kobjects.base64.Base64;

/**
 * Binds a signature to a document hash that the desktop sends: a HashBinding element with the
 * Base64 hash, its digest algorithm and an optional transaction identifier. The values are kept as
 * sent, so the binding goes back into the signature data unchanged.
 */
public class SignOnPhoneHashBinding implements IBinding, Parcelable, Serializable
{
    public static final String XmlRoot = "HashBinding";
    private static final long serialVersionUID = 6032416412712284810L;
    private static final String XmlHash = "Hash";
    private static final String XmlDigestAlgorithm = "DigestAlgorithm";
    private static final String XmlTransactionIdentifier = "TransactionIdentifier";

    private byte[] mHash;
    private String mDigestAlgorithm;
    private String mTransactionIdentifier;

    public SignOnPhoneHashBinding()
    {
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

        Element hash = new Element(XmlHash);
        hash.setAttribute("encoding", "Base64");
        // A null hash gives an empty Hash element rather than none, so the output always has
        // exactly one Hash child.
        hash.setText(mHash != null ? Base64.encode(mHash) : "");
        ret.addContent(hash);

        // The digest algorithm is written whenever it is non-null, even when empty, while the
        // transaction identifier below is also left out when empty.
        if (mDigestAlgorithm != null)
        {
            Element digestAlgorithm = new Element(XmlDigestAlgorithm);
            digestAlgorithm.setText(mDigestAlgorithm);
            ret.addContent(digestAlgorithm);
        }

        if (mTransactionIdentifier != null && mTransactionIdentifier.length() > 0)
        {
            Element identifier = new Element(XmlTransactionIdentifier);
            identifier.setText(mTransactionIdentifier);
            ret.addContent(identifier);
        }
        return ret;
    }

    /**
     * Throws when the Hash element is missing or not Base64.
     */
    public static SignOnPhoneHashBinding FromXmlElement(Element element)
            throws IllegalArgumentException, NullPointerException
    {
        // getChildTextTrim returns null only when there is no Hash child; an empty child gives an
        // empty string, which passes this check.
        String hash = element.getChildTextTrim(XmlHash);
        if (hash == null)
            throw new IllegalArgumentException("HashBinding without Hash");

        SignOnPhoneHashBinding ret = new SignOnPhoneHashBinding();
        ret.mHash = Base64.decode(hash);
        // A missing DigestAlgorithm or TransactionIdentifier child leaves its field null, and
        // toElement then omits it.
        ret.mDigestAlgorithm = element.getChildTextTrim(XmlDigestAlgorithm);
        ret.mTransactionIdentifier = element.getChildTextTrim(XmlTransactionIdentifier);
        return ret;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public SignOnPhoneHashBinding(Parcel in)
    {
        // createByteArray returns null when writeByteArray was given null, so a missing hash stays
        // null across the Parcel.
        mHash = in.createByteArray();
        mDigestAlgorithm = in.readString();
        mTransactionIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByteArray(mHash);
        dest.writeString(mDigestAlgorithm);
        dest.writeString(mTransactionIdentifier);
    }

    public static final Parcelable.Creator<SignOnPhoneHashBinding> CREATOR =
            new Parcelable.Creator<SignOnPhoneHashBinding>()
            {
                @Override
                public SignOnPhoneHashBinding createFromParcel(Parcel source)
                {
                    return new SignOnPhoneHashBinding(source);
                }

                @Override
                public SignOnPhoneHashBinding[] newArray(int size)
                {
                    return new SignOnPhoneHashBinding[size];
                }
            };
}
