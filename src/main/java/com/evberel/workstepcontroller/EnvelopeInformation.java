package com.evberel.workstepcontroller;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The documents of an envelope workstep, in docRefNumber order. Empty when the workstep has a
 * single document and no EnvelopeInformation element.
 */
public class EnvelopeInformation extends ArrayList<EnvelopeDocumentInformation>
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "EnvelopeInformation";

	public EnvelopeInformation()
	{
	}

	/**
	 * A null element gives an empty list.
	 */
	public static EnvelopeInformation FromXmlElement(Element element) throws IllegalArgumentException
	{
		EnvelopeInformation info = new EnvelopeInformation();
		if (element != null)
		{
			for (Element documentElement : element.getChildren(EnvelopeDocumentInformation.XmlRootNode))
			{
				info.add(EnvelopeDocumentInformation.FromXmlElement(documentElement));
			}
		}
		return info;
	}

	public boolean hasEnvelopes()
	{
		return size() > 0;
	}

	public int getEnvelopeCombinedPageCount()
	{
		int count = 0;
		for (EnvelopeDocumentInformation info : this)
		{
			count += info.getNumberOfPages();
		}
		return count;
	}

	/**
	 * Page count of each document, in list order.
	 */
	public ArrayList<Integer> getEnvelopePageCounts()
	{
		ArrayList<Integer> counts = new ArrayList<Integer>(size());
		for (EnvelopeDocumentInformation info : this)
		{
			counts.add(info.getNumberOfPages());
		}
		return counts;
	}

	public EnvelopeInformation getDeepCopy()
	{
		EnvelopeInformation clone = new EnvelopeInformation();
		for (EnvelopeDocumentInformation info : this)
		{
			clone.add(info.getDeepCopy());
		}
		return clone;
	}
}
