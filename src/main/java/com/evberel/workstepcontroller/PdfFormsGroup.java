/*
 * Builds a group of form fields from the children of a pdfFormsGroup element. Children that are
 * not field types are skipped, because PdfFormField.FromXmlElement returns null for them. Whenever
 * the fields are set (from XML, by deep copy or from a Parcel), setFormFields makes this group
 * each field's forms group, and rebuildRadioButtonGroups then derives the radio button groups by
 * group name. The group also forwards the on-screen and persisted value steps to every field and
 * computes a completion percentage.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * A group of form fields that is filled as one task:
 * {@code <pdfFormsGroup id=".."><textBox ../><checkBox ../>..</pdfFormsGroup>}. Radio buttons of
 * the group are also collected by group name.
 */
public class PdfFormsGroup implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "pdfFormsGroup";

	private String mId;
	/**
	 * New groups start enabled and not finished.
	 */
	private boolean mEnabled = true;
	private boolean mFinished;
	private ArrayList<PdfFormField> mFormFields = new ArrayList<PdfFormField>();
	private ArrayList<RadioButtonGroup> mRadioButtonGroups = new ArrayList<RadioButtonGroup>();

	public PdfFormsGroup()
	{
	}

	public static PdfFormsGroup FromXmlElement(Element element) throws IllegalArgumentException
	{
		PdfFormsGroup group = new PdfFormsGroup();
		group.mId = element.getAttributeValue("id");
		ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>();
		for (Element fieldElement : element.getChildren())
		{
			PdfFormField field = PdfFormField.FromXmlElement(fieldElement);
			if (field != null)
			{
				fields.add(field);
			}
		}
		group.setFormFields(fields);
		group.rebuildRadioButtonGroups();
		return group;
	}

	/**
	 * The radio groups are derived state and are rebuilt from scratch each time. Each radio button
	 * joins the group whose name matches by equalValues, so buttons with a null name share one
	 * group. New groups appear in the order of their first button.
	 */
	private void rebuildRadioButtonGroups()
	{
		mRadioButtonGroups = new ArrayList<RadioButtonGroup>();
		for (PdfFormField field : mFormFields)
		{
			if (field.getType() != PdfFormFieldType.radioButton)
				continue;
			// The cast relies on create() returning a RadioButton for the radioButton type.
			RadioButton radioButton = (RadioButton) field;
			RadioButtonGroup found = null;
			for (RadioButtonGroup group : mRadioButtonGroups)
			{
				if (PdfFormField.equalValues(group.getGroupName(), radioButton.getGroupName()))
					found = group;
			}
			if (found == null)
			{
				found = new RadioButtonGroup(radioButton.getGroupName());
				mRadioButtonGroups.add(found);
			}
			found.addRadioButton(radioButton);
		}
	}

	public PdfFormsGroup getDeepCopy()
	{
		PdfFormsGroup clone = new PdfFormsGroup();
		clone.mId = mId;
		clone.mEnabled = mEnabled;
		clone.mFinished = mFinished;
		ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>();
		for (PdfFormField field : mFormFields)
			fields.add(field.getDeepCopy());
		// setFormFields runs before the rebuild so that the copied fields point to the clone, not
		// to the original group.
		clone.setFormFields(fields);
		clone.rebuildRadioButtonGroups();
		return clone;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public boolean isFinished()
	{
		return mFinished;
	}

	public void setFinished(boolean finished)
	{
		mFinished = finished;
	}

	public ArrayList<PdfFormField> getFormFields()
	{
		return mFormFields;
	}

	/** Sets the fields and makes this group their forms group. */
	public void setFormFields(ArrayList<PdfFormField> formFields)
	{
		// The given list itself is stored, not a copy. The radio button groups are not rebuilt
		// here.
		mFormFields = formFields != null ? formFields : new ArrayList<PdfFormField>();
		for (PdfFormField field : mFormFields)
			field.setFormsGroup(this);
	}

	public ArrayList<RadioButtonGroup> getRadioButtonGroups()
	{
		return mRadioButtonGroups;
	}

	public void setRadioButtonGroups(ArrayList<RadioButtonGroup> radioButtonGroups)
	{
		mRadioButtonGroups = radioButtonGroups != null ? radioButtonGroups : new ArrayList<RadioButtonGroup>();
	}

	/** The radio button group of the given name, or null. */
	public RadioButtonGroup getRadioButtonGroup(String groupName)
	{
		for (RadioButtonGroup group : mRadioButtonGroups)
		{
			if (PdfFormField.equalValues(group.getGroupName(), groupName))
				return group;
		}
		return null;
	}

	public PdfFormField getFirstFormField()
	{
		return mFormFields.isEmpty() ? null : mFormFields.get(0);
	}

	/**
	 * Returns at the first field whose on-screen value differs from its persisted one; an empty
	 * group gives false.
	 */
	public boolean hasChangedOnScreen()
	{
		for (PdfFormField field : mFormFields)
		{
			if (field.hasChanged())
				return true;
		}
		return false;
	}

	public void initOnScreenValues()
	{
		for (PdfFormField field : mFormFields)
			field.initOnScreenValues();
	}

	public void persistOnScreenValues()
	{
		for (PdfFormField field : mFormFields)
			field.persistOnScreenValues();
	}

	/**
	 * Percentage (0..100) of the required fields that hold a value; when no field is required,
	 * of all fields. An empty group counts as 100.
	 */
	public int calculateFinishPercentage()
	{
		// Only the required fields are counted as soon as any field is required. For example, with
		// 3 fields, 2 of them required and 1 of those filled, total is 2 and filled is 1, giving
		// 50. With no required field and 3 of 4 fields filled, the result is 75. Integer division
		// rounds down, so 2 of 3 gives 66.
		int total = 0;
		int filled = 0;
		boolean anyRequired = false;
		for (PdfFormField field : mFormFields)
			anyRequired |= field.isRequired();
		for (PdfFormField field : mFormFields)
		{
			if (anyRequired && !field.isRequired())
				continue;
			total++;
			if (field.isFilled())
				filled++;
		}
		return total == 0 ? 100 : (filled * 100) / total;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order must match the Parcel constructor below.
		dest.writeString(mId);
		dest.writeInt(mEnabled ? 1 : 0);
		dest.writeInt(mFinished ? 1 : 0);
		dest.writeInt(mFormFields.size());
		for (PdfFormField field : mFormFields)
			dest.writeParcelable(field, flags);
	}

	protected PdfFormsGroup(Parcel in)
	{
		mId = in.readString();
		mEnabled = in.readInt() != 0;
		mFinished = in.readInt() != 0;
		int size = in.readInt();
		ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>(size);
		for (int i = 0; i < size; i++)
			fields.add((PdfFormField) in.readParcelable(PdfFormField.class.getClassLoader()));
		setFormFields(fields);
		rebuildRadioButtonGroups();
	}

	public static final Parcelable.Creator<PdfFormsGroup> CREATOR = new Parcelable.Creator<PdfFormsGroup>()
	{
		@Override
		public PdfFormsGroup createFromParcel(Parcel in)
		{
			return new PdfFormsGroup(in);
		}

		@Override
		public PdfFormsGroup[] newArray(int size)
		{
			return new PdfFormsGroup[size];
		}
	};
}
