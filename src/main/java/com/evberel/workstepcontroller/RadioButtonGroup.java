package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The radio buttons sharing one group name; checking one unchecks the others.
 */
public class RadioButtonGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mGroupName;
	private final ArrayList<RadioButton> mRadioButtons = new ArrayList<RadioButton>();

	public RadioButtonGroup(String groupName)
	{
		mGroupName = groupName;
	}

	public String getGroupName()
	{
		return mGroupName;
	}

	public void addRadioButton(RadioButton radioButton)
	{
		mRadioButtons.add(radioButton);
	}

	public ArrayList<RadioButton> getRadioButtons()
	{
		return mRadioButtons;
	}

	/** Unchecks every button of the group on screen. */
	public void uncheckAll()
	{
		for (RadioButton radioButton : mRadioButtons)
		{
			radioButton.setCheckedOnScreen(false);
		}
	}
}
