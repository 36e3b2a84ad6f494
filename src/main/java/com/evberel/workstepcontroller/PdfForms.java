/*
 * Turns a pdfForms element into its list of form field groups, finds a group by id, and makes deep
 * copies. Only children named pdfFormsGroup are parsed; other children are ignored.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The form field groups of a workstep: {@code <pdfForms><pdfFormsGroup id=".."> .. </pdfFormsGroup>..</pdfForms>}.
 */
public class PdfForms implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<PdfFormsGroup> mPdfFormsGroups = new ArrayList<PdfFormsGroup>();

	public PdfForms()
	{
	}

	public static PdfForms FromXmlElement(Element element) throws IllegalArgumentException
	{
		PdfForms forms = new PdfForms();
		for (Element groupElement : element.getChildren(PdfFormsGroup.XmlRootNode))
		{
			forms.mPdfFormsGroups.add(PdfFormsGroup.FromXmlElement(groupElement));
		}
		return forms;
	}

	public ArrayList<PdfFormsGroup> getPdfFormsGroups()
	{
		return mPdfFormsGroups;
	}

	public void setPdfFormsGroups(ArrayList<PdfFormsGroup> pdfFormsGroups)
	{
		// A null list is replaced by an empty one, so the loops in this class never see null.
		mPdfFormsGroups = pdfFormsGroups != null ? pdfFormsGroups : new ArrayList<PdfFormsGroup>();
	}

	/** The group with the given id, or null. */
	public PdfFormsGroup getPdfFormsGroup(String id)
	{
		for (PdfFormsGroup group : mPdfFormsGroups)
		{
			// Groups with a null id never match, so looking up null returns null. With duplicate
			// ids, the first group in list order wins.
			if (group.getId() != null && group.getId().equals(id))
				return group;
		}
		return null;
	}

	/**
	 * Each group is copied through its own getDeepCopy, so the clone owns new field objects.
	 */
	public PdfForms getDeepCopy()
	{
		PdfForms clone = new PdfForms();
		for (PdfFormsGroup group : mPdfFormsGroups)
			clone.mPdfFormsGroups.add(group.getDeepCopy());
		return clone;
	}
}
