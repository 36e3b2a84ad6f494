/*
 * Groups several bindings under one MultiBinding element. toElement asks each held binding for its
 * own element and appends them in list order. FromXmlElement goes the other way: it turns each
 * child element back into XML text and lets IBinding.getBindingFromString choose the binding type.
 * A Parcel carries the count, followed by each binding's XML text from IBinding.toString.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Binds a signature to several bindings at once: a MultiBinding element whose children are
 * TransactionBinding, HashBinding or nested MultiBinding elements.
 */
public class SignOnPhoneMultiBinding implements IBinding, Parcelable, Serializable
{
    public static final String XmlRoot = "MultiBinding";
    private static final long serialVersionUID = -4417412563405283620L;

    /**
     * Filled only by FromXmlElement and the Parcel constructor; its order is kept in both the XML
     * and the Parcel output.
     */
    private final ArrayList<IBinding> mBindings = new ArrayList<IBinding>();

    public SignOnPhoneMultiBinding()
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
        // An empty list yields a MultiBinding element with only its version attribute.
        for (IBinding binding : mBindings)
            ret.addContent(binding.toElement());
        return ret;
    }

    /**
     * Throws when a child is no known binding, so that a binding is never dropped silently.
     */
    public static SignOnPhoneMultiBinding FromXmlElement(Element element)
            throws IllegalArgumentException, NullPointerException
    {
        SignOnPhoneMultiBinding ret = new SignOnPhoneMultiBinding();
        XMLOutputter outputter = new XMLOutputter();
        for (Element child : element.getChildren())
        {
            // Printing the whole child element keeps its attributes and descendants, so the string
            // holds the complete binding subtree.
            IBinding binding = IBinding.getBindingFromString(outputter.outputString(child));
            if (binding == null)
                throw new IllegalArgumentException("Unknown binding in MultiBinding: " + child.getName());
            ret.mBindings.add(binding);
        }
        return ret;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Each child travels as its XML text.
     */
    public SignOnPhoneMultiBinding(Parcel in)
    {
        // Reads the count and then that many XML strings, in the order writeToParcel wrote them.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            mBindings.add(IBinding.getBindingFromString(in.readString()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writing the count first tells the Parcel constructor how many strings follow.
        dest.writeInt(mBindings.size());
        for (IBinding binding : mBindings)
            dest.writeString(IBinding.toString(binding));
    }

    public static final Parcelable.Creator<SignOnPhoneMultiBinding> CREATOR =
            new Parcelable.Creator<SignOnPhoneMultiBinding>()
            {
                @Override
                public SignOnPhoneMultiBinding createFromParcel(Parcel source)
                {
                    return new SignOnPhoneMultiBinding(source);
                }

                @Override
                public SignOnPhoneMultiBinding[] newArray(int size)
                {
                    return new SignOnPhoneMultiBinding[size];
                }
            };
}
