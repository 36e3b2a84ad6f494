package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Agreement texts of a workstep by language code.
 */
public class WorkstepAgreement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final HashMap<String, String> mAgreements;

	@SuppressWarnings("unchecked")
	public WorkstepAgreement(HashMap agreements)
	{
		mAgreements = agreements != null ? new HashMap<String, String>(agreements) : new HashMap<String, String>();
	}

	/**
	 * The text for the given language, or null when there is none.
	 */
	public String getAgreement(String language)
	{
		return mAgreements.get(language);
	}

	public WorkstepAgreement getDeepCopy()
	{
		return new WorkstepAgreement(mAgreements);
	}
}
