/*
 * Parses a Policy element into three maps from enum constant to flag, plus the optional workstep
 * tasks. The constructor seeds every constant with false, so a lookup of a known constant never
 * returns null; parsing then overwrites only the constants the XML names. The three sections are
 * parsed the same way, each skipping and logging child names that match no constant. The task
 * queries delegate to WorkstepTasks and give false when there are no tasks.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.HashMap;

import org.jdom2.Element;

/**
 * Policy of a workstep: the general policies, the adhoc policies and the currently possible
 * actions (each a flag per enum constant, false unless the XML sets it), and the workstep tasks.
 * {@code <Policy><GeneralPolicies><AllowSaveDocument>1</AllowSaveDocument>..</GeneralPolicies>
 * <AdhocPolicies>..</AdhocPolicies><CurrentPossibleActions>..</CurrentPossibleActions>
 * <WorkstepTasks>..</WorkstepTasks></Policy>}
 */
public class Policy implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "Policy";
	public static final String XmlNameGeneralPolicies = "GeneralPolicies";
	public static final String XmlNameAdhocPolicies = "AdhocPolicies";
	public static final String XmlNameCurrentPossibleActions = "CurrentPossibleActions";

	public HashMap<GeneralPolicyTypes, Boolean> mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
	public HashMap<AdhocPolicyTypes, Boolean> mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
	public HashMap<CurrentPossibleActionTypes, Boolean> mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
	public WorkstepTasks mWorkstepTasks;

	public Policy()
	{
		// Seeds every enum constant with false, so constants absent from the XML read as false
		// rather than null.
		for (GeneralPolicyTypes type : GeneralPolicyTypes.values())
			mGeneralPolicies.put(type, false);
		for (AdhocPolicyTypes type : AdhocPolicyTypes.values())
			mAdhocPolicies.put(type, false);
		for (CurrentPossibleActionTypes type : CurrentPossibleActionTypes.values())
			mCurrentPossibleActions.put(type, false);
	}

	/**
	 * A null element gives null. Flags are children named after the enum constants with text "1"
	 * or "true"; unknown names are ignored.
	 */
	public static Policy FromXmlElement(Element element) throws IllegalArgumentException,
			UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		if (element == null)
		{
			return null;
		}
		// Any root other than Policy is rejected with IllegalArgumentException; a null root is
		// handled above.
		if (!element.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing Policy: Wrong Root Element found: " + element.getName());
		}

		Policy policy = new Policy();
		Element general = element.getChild(XmlNameGeneralPolicies);
		if (general != null)
		{
			for (Element child : general.getChildren())
			{
				try
				{
					// valueOf throws IllegalArgumentException for a name that is not a constant.
					// Catching it skips only that child and lets the rest of the section load. A
					// constant that is repeated takes the value of its last occurrence.
					policy.mGeneralPolicies.put(GeneralPolicyTypes.valueOf(child.getName()), ClientAction.parseFlag(child.getTextTrim()));
				}
				catch (IllegalArgumentException e)
				{
					SIGNificantLog.d("Policy, FromXmlElement: unknown general policy ignored: " + child.getName());
				}
			}
		}
		Element adhoc = element.getChild(XmlNameAdhocPolicies);
		if (adhoc != null)
		{
			for (Element child : adhoc.getChildren())
			{
				try
				{
					policy.mAdhocPolicies.put(AdhocPolicyTypes.valueOf(child.getName()), ClientAction.parseFlag(child.getTextTrim()));
				}
				catch (IllegalArgumentException e)
				{
					SIGNificantLog.d("Policy, FromXmlElement: unknown adhoc policy ignored: " + child.getName());
				}
			}
		}
		Element actions = element.getChild(XmlNameCurrentPossibleActions);
		if (actions != null)
		{
			for (Element child : actions.getChildren())
			{
				try
				{
					policy.mCurrentPossibleActions.put(CurrentPossibleActionTypes.valueOf(child.getName()), ClientAction.parseFlag(child.getTextTrim()));
				}
				catch (IllegalArgumentException e)
				{
					SIGNificantLog.d("Policy, FromXmlElement: unknown possible action ignored: " + child.getName());
				}
			}
		}
		// Without a WorkstepTasks child, mWorkstepTasks stays null and both task queries return
		// false.
		Element tasks = element.getChild(WorkstepTasks.XmlRootNode);
		if (tasks != null)
		{
			policy.mWorkstepTasks = WorkstepTasks.FromXmlElement(tasks);
		}
		return policy;
	}

	public boolean hasTasksAvailable()
	{
		return mWorkstepTasks != null && mWorkstepTasks.hasTasksAvailable();
	}

	public boolean hasRequiredTasksAvailable()
	{
		return mWorkstepTasks != null && mWorkstepTasks.hasRequiredTasksAvailable();
	}

	public Policy getDeepCopy()
	{
		// The fresh Policy already holds every key set to false; putAll then overwrites those keys
		// with this policy's values. The tasks are deep-copied rather than shared.
		Policy clone = new Policy();
		clone.mGeneralPolicies.putAll(mGeneralPolicies);
		clone.mAdhocPolicies.putAll(mAdhocPolicies);
		clone.mCurrentPossibleActions.putAll(mCurrentPossibleActions);
		clone.mWorkstepTasks = mWorkstepTasks != null ? mWorkstepTasks.getDeepCopy() : null;
		return clone;
	}
}
