/*
 * Holds one modification entry read from XML: a type, client, user, transaction and reference ids,
 * and an optional appending start page. FromXmlParentElement walks every child of a parent element
 * and hands each one to FromXmlElement. FromXmlElement checks the element name, requires at least
 * one attribute and fills the fields through the setters. Parsing failures surface as
 * IllegalArgumentException. getDeepCopy returns a separate instance through the private copy
 * constructor.
 */
package com.evberel.workstepcontroller;

import com.evberel.helper.SIGNificantLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class WorkstepModification implements Serializable
{
    /**
     * Element name that FromXmlElement requires; the attribute-name constants below are looked up
     * on that element.
     */
    public static final String XmlRootNode          = "Modification";
    public static final String XmlName              = "Modification";
    public static final String XmlNameType          = "Type";
    public static final String XmlNameClientId      = "ClientId";
    public static final String XmlNameUserId        = "UserId";
    public static final String XmlNameTransactionId = "TransactionId";
    public static final String XmlNameReferenceId   = "ReferenceId";
    public static final String XmlNameAppendingStartPage   = "AppendingStartPage";

    public static final String sEnableChecks        = "EnablePolicyAndValidityChecks";
    public static final String sDisableChecks       = "DisablePolicyAndValidityChecks";

    private static final long serialVersionUID = 3691522392293758498L;

    private String        mType;
    private String        mClientId;
    private String        mUserId;
    private String        mTransactionId;
    private String        mReferenceId;
    /**
     * Boxed so that an absent attribute stays null, while an unparsable value is stored as -1.
     */
    private Integer       mAppendingStartPage;

    public WorkstepModification()
    {
    }

    /**
     * Copies field by field; String and Integer are immutable, so sharing the references still
     * leaves the copy unaffected by later setter calls on the original.
     */
    private WorkstepModification(WorkstepModification other)
    {
        mType = other.mType;
        mClientId = other.mClientId;
        mUserId = other.mUserId;
        mTransactionId = other.mTransactionId;
        mReferenceId = other.mReferenceId;
        mAppendingStartPage = other.mAppendingStartPage;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String mType)
    {
        this.mType = mType;
    }

    public String getClientId()
    {
        return mClientId;
    }

    public void setClientId(String mClientId)
    {
        this.mClientId = mClientId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public void setUserId(String mUserId)
    {
        this.mUserId = mUserId;
    }

    public String getTransactionId()
    {
        return mTransactionId;
    }

    public void setTransactionId(String mTransactionId)
    {
        this.mTransactionId = mTransactionId;
    }

    public String getReferenceId()
    {
        return mReferenceId;
    }

    public void setReferenceId(String mReferenceId)
    {
        this.mReferenceId = mReferenceId;
    }

    public Integer getAppendingStartPage() {
        return mAppendingStartPage;
    }

    public void setAppendingStartPage(Integer mAppendingStartPage) {
        this.mAppendingStartPage = mAppendingStartPage;
    }

    //---------------------------------- XML Parsing ------------------------------------------/

    public static ArrayList<WorkstepModification> FromXmlParentElement(Element parentElement) throws IllegalArgumentException
    {
        // A null parent yields null, and so does a parent without children, so callers must handle
        // null rather than an empty list.
        if (parentElement == null)
            return null;

        ArrayList<WorkstepModification> modifications = null;

        List<Element> modificationElements = parentElement.getChildren();

        if (modificationElements != null && modificationElements.size() > 0)
        {
            modifications = new ArrayList<WorkstepModification>();

            for (Element modificationElement : modificationElements)
            {
                // Every child must be named Modification; one wrongly named or attribute-less
                // child aborts the whole list with an IllegalArgumentException.
                modifications.add(FromXmlElement(modificationElement));
            }
        }

        return modifications;
    }

    public static WorkstepModification FromXmlElement(Element modificationElement) throws IllegalArgumentException
    {
        WorkstepModification workstepModification = new WorkstepModification();

        if (!modificationElement.getName().equals(XmlRootNode))
        {
            throw new IllegalArgumentException("Parsing modificationElement: Wrong Root Element found: " + modificationElement.getName());
        }

        // An element with no attributes at all is rejected in the else branch. When at least one
        // attribute is present, each missing attribute just leaves its field null, since JDOM's
        // getAttributeValue returns null for absent attributes.
        if (modificationElement.getAttributes() != null && modificationElement.getAttributes().size() > 0)
        {
            try
            {
                workstepModification.setType(modificationElement.getAttributeValue(XmlNameType));
                workstepModification.setClientId(modificationElement.getAttributeValue(XmlNameClientId));
                workstepModification.setUserId(modificationElement.getAttributeValue(XmlNameUserId));
                workstepModification.setTransactionId(modificationElement.getAttributeValue(XmlNameTransactionId));
                workstepModification.setReferenceId(modificationElement.getAttributeValue(XmlNameReferenceId));
                // The start page is set only when the attribute exists. For example, "4" stores 4,
                // while "x" makes parseInt throw and the inner catch stores -1 instead of failing
                // the whole element.
                if (modificationElement.getAttribute(XmlNameAppendingStartPage) != null){
                    try{
                        workstepModification.setAppendingStartPage(Integer.parseInt(modificationElement.getAttributeValue(XmlNameAppendingStartPage)));
                    }catch (Exception ex) {
                        workstepModification.setAppendingStartPage(-1);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any other exception from the attribute reads is logged and replaced by a generic
                // IllegalArgumentException, so the original cause is visible only in the log.
                SIGNificantLog.d("WorkstepModification FromXmlElement, error: " + ex.getLocalizedMessage());
                throw new IllegalArgumentException("Parsing WorkstepModification: incorrect.");
            }
        }
        else
        {
            throw new IllegalArgumentException("Parsing modificationElement: " + modificationElement.getName() + " has no attributes!");
        }

        return workstepModification;
    }

    /**
     * The returned copy shares no mutable state with this instance.
     */
    public WorkstepModification getDeepCopy() {
        return new WorkstepModification(this);
    }
}
