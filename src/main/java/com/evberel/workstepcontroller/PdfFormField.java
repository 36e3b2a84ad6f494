package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;
import com.evberel.ui.TouchImageView;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Base of the workstep form fields (TextBox, CheckBox, ComboBox, ListBox, RadioButton).
 * Position and size are PDF points on a 1-based page, x from the left and y from the bottom.
 * The doc rect is the same area in top-down pixels of the page image (set by initDocRect); the
 * screen rect is that area mapped by the view matrix, and the "old screen" copies keep the last
 * screen state while the view is zoomed or moved. Each field keeps its persisted value and the
 * value shown on screen separately (see initOnScreenValues / persistOnScreenValues).
 */
public abstract class PdfFormField implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	private final PdfFormFieldType mType;
	private String mId;
	private int mDocRefNumber = 1;
	private int mPositionPage;
	private float mPositionX;
	private float mPositionY;
	private float mWidth;
	private float mHeight;
	private boolean mReadonly;
	private boolean mRequired;
	private transient boolean mSelected;
	private transient PdfFormsGroup mFormsGroup;

	private transient RectF mDocRect = new RectF();
	private transient RectF mScreenRect = new RectF();
	private transient RectF mOldScreenRect = new RectF();
	private transient float[] mDocPos = new float[2];
	private transient float[] mScreenPos = new float[2];
	private transient float[] mOldScreenPos = new float[2];
	private transient Matrix mDocmatrix;
	private transient Paint mPaint;
	private float mDocTextSize;
	private float mOldScreenTextSize;

	protected PdfFormField(PdfFormFieldType type)
	{
		mType = type;
	}

	// ---------------------------------------------------------------- XML

	/**
	 * Reads the attribute id and the children positionX, positionY, width, height, page,
	 * DocRefNumber, isReadonly and isRequired that every field element has.
	 */
	protected void readCommonXml(Element element)
	{
		mId = element.getAttributeValue("id");
		mPositionX = Float.parseFloat(element.getChildTextTrim("positionX"));
		mPositionY = Float.parseFloat(element.getChildTextTrim("positionY"));
		mWidth = Float.parseFloat(element.getChildTextTrim("width"));
		mHeight = Float.parseFloat(element.getChildTextTrim("height"));
		mPositionPage = Integer.parseInt(element.getChildTextTrim("page"));
		String docRefNumber = element.getChildTextTrim("DocRefNumber");
		if (docRefNumber != null && !docRefNumber.isEmpty())
		{
			mDocRefNumber = Integer.parseInt(docRefNumber);
		}
		mReadonly = ClientAction.parseFlag(element.getChildTextTrim("isReadonly"));
		mRequired = ClientAction.parseFlag(element.getChildTextTrim("isRequired"));
	}

	/**
	 * Creates the field for a child of a pdfFormsGroup by its element name (textBox, checkBox,
	 * comboBox, listBox, radioButton); returns null for other names.
	 */
	public static PdfFormField FromXmlElement(Element element) throws IllegalArgumentException
	{
		PdfFormFieldType type;
		try
		{
			type = PdfFormFieldType.valueOf(element.getName());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		PdfFormField field = create(type);
		field.readCommonXml(element);
		field.readXml(element);
		field.initOnScreenValues();
		return field;
	}

	static PdfFormField create(PdfFormFieldType type)
	{
		switch (type)
		{
			case textBox:
				return new TextBox();
			case checkBox:
				return new CheckBox();
			case comboBox:
				return new ComboBox();
			case listBox:
				return new ListBox();
			default:
				return new RadioButton();
		}
	}

	/** Reads the type-specific children. */
	protected abstract void readXml(Element element);

	/** Copies the persisted value(s) to the on-screen value(s). */
	public abstract void initOnScreenValues();

	/** Copies the on-screen value(s) to the persisted value(s). */
	public abstract void persistOnScreenValues();

	/** True when the on-screen value differs from the persisted value. */
	public abstract boolean hasChanged();

	/** True when the field holds a value (text entered, box checked, item selected). */
	public abstract boolean isFilled();

	// ---------------------------------------------------------------- geometry

	/**
	 * Sets the doc rect from the position (PDF points, y from the bottom of a page of the given
	 * height) at the given DPI, and the text size (80% of the field height) for the given view
	 * scale.
	 */
	public void initDocRect(float pageHeight, float dpi, float scale)
	{
		getDocRect().set(
				Calculate.Points2Pixel(mPositionX, dpi),
				Calculate.Points2Pixel(pageHeight - mPositionY - mHeight, dpi),
				Calculate.Points2Pixel(mPositionX + mWidth, dpi),
				Calculate.Points2Pixel(pageHeight - mPositionY, dpi));
		setDocPos(new float[] { getDocRect().left, getDocRect().top });
		setDocTextSize(Calculate.Points2Pixel(mHeight * 0.8f, dpi));
		setOldScreenTextSize(mDocTextSize * scale);
		getPaint().setTextSize(mOldScreenTextSize);
	}

	/**
	 * Maps the doc rect and position to the screen: first by the doc matrix (if set), then by the
	 * given view matrix. The text size follows the matrix scale.
	 */
	public void MapDoc2Screen(Matrix matrix)
	{
		Matrix combined = new Matrix();
		if (mDocmatrix != null)
		{
			combined.set(mDocmatrix);
		}
		combined.postConcat(matrix);
		combined.mapRect(getScreenRect(), getDocRect());
		float[] pos = getDocPos().clone();
		combined.mapPoints(pos);
		mScreenPos = pos;
		getPaint().setTextSize(mDocTextSize * TouchImageView.getScaleFromMatrix(combined));
	}

	/**
	 * Maps the saved screen rect and position by the given matrix into the current screen ones.
	 */
	public void MapOldScreen2Screen(Matrix matrix)
	{
		matrix.mapRect(getScreenRect(), getOldScreenRect());
		float[] pos = getOldScreenPos().clone();
		matrix.mapPoints(pos);
		mScreenPos = pos;
		getPaint().setTextSize(mOldScreenTextSize * TouchImageView.getScaleFromMatrix(matrix));
	}

	/** Saves the current screen rect, position and text size as the "old screen" state. */
	public void SaveScreen2OldScreen()
	{
		getOldScreenRect().set(getScreenRect());
		mOldScreenPos = getScreenPos().clone();
		mOldScreenTextSize = getPaint().getTextSize();
	}

	public RectF getDocRect()
	{
		if (mDocRect == null)
			mDocRect = new RectF();
		return mDocRect;
	}

	public RectF getScreenRect()
	{
		if (mScreenRect == null)
			mScreenRect = new RectF();
		return mScreenRect;
	}

	public RectF getOldScreenRect()
	{
		if (mOldScreenRect == null)
			mOldScreenRect = new RectF();
		return mOldScreenRect;
	}

	public float[] getDocPos()
	{
		if (mDocPos == null)
			mDocPos = new float[2];
		return mDocPos;
	}

	public void setDocPos(float[] docPos)
	{
		mDocPos = docPos;
	}

	public float[] getScreenPos()
	{
		if (mScreenPos == null)
			mScreenPos = new float[2];
		return mScreenPos;
	}

	private float[] getOldScreenPos()
	{
		if (mOldScreenPos == null)
			mOldScreenPos = new float[2];
		return mOldScreenPos;
	}

	public void setDocmatrix(Matrix docmatrix)
	{
		mDocmatrix = docmatrix;
	}

	public Paint getPaint()
	{
		if (mPaint == null)
		{
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextSize(mOldScreenTextSize);
		}
		return mPaint;
	}

	public float getDocTextSize()
	{
		return mDocTextSize;
	}

	public void setDocTextSize(float docTextSize)
	{
		mDocTextSize = docTextSize;
	}

	public float getOldScreenTextSize()
	{
		return mOldScreenTextSize;
	}

	public void setOldScreenTextSize(float oldScreenTextSize)
	{
		mOldScreenTextSize = oldScreenTextSize;
	}

	// ---------------------------------------------------------------- properties

	public PdfFormFieldType getType()
	{
		return mType;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	/** 1-based page number. */
	public int getPositionPage()
	{
		return mPositionPage;
	}

	public void setPositionPage(int positionPage)
	{
		mPositionPage = positionPage;
	}

	/** 0-based page index. */
	public int getPositionPageIndex()
	{
		return mPositionPage - 1;
	}

	public float getPositionX()
	{
		return mPositionX;
	}

	public void setPositionX(float positionX)
	{
		mPositionX = positionX;
	}

	public float getPositionY()
	{
		return mPositionY;
	}

	public void setPositionY(float positionY)
	{
		mPositionY = positionY;
	}

	public float getWidth()
	{
		return mWidth;
	}

	public void setWidth(float width)
	{
		mWidth = width;
	}

	public float getHeight()
	{
		return mHeight;
	}

	public void setHeight(float height)
	{
		mHeight = height;
	}

	public boolean isReadonly()
	{
		return mReadonly;
	}

	public void setReadonly(boolean readonly)
	{
		mReadonly = readonly;
	}

	public boolean isRequired()
	{
		return mRequired;
	}

	public void setRequired(boolean required)
	{
		mRequired = required;
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}

	public PdfFormsGroup getFormsGroup()
	{
		return mFormsGroup;
	}

	public void setFormsGroup(PdfFormsGroup formsGroup)
	{
		mFormsGroup = formsGroup;
	}

	// ---------------------------------------------------------------- copy and parcel

	/** A copy with the same values and no forms group. */
	public PdfFormField getDeepCopy()
	{
		Parcel parcel = Parcel.obtain();
		try
		{
			parcel.writeParcelable(this, 0);
			parcel.setDataPosition(0);
			return parcel.readParcelable(PdfFormField.class.getClassLoader());
		}
		finally
		{
			parcel.recycle();
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes the type first, so CREATOR can create the matching subclass; the subclass data
	 * follows the common fields. The doc rect and text sizes travel too; the forms group does not.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mType.ordinal());
		dest.writeString(mId);
		dest.writeInt(mDocRefNumber);
		dest.writeInt(mPositionPage);
		dest.writeFloat(mPositionX);
		dest.writeFloat(mPositionY);
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeInt(mReadonly ? 1 : 0);
		dest.writeInt(mRequired ? 1 : 0);
		dest.writeInt(mSelected ? 1 : 0);
		dest.writeParcelable(getDocRect(), flags);
		dest.writeFloatArray(getDocPos());
		dest.writeFloat(mDocTextSize);
		dest.writeFloat(mOldScreenTextSize);
		writeTypeToParcel(dest, flags);
	}

	private void readFromParcel(Parcel in)
	{
		mId = in.readString();
		mDocRefNumber = in.readInt();
		mPositionPage = in.readInt();
		mPositionX = in.readFloat();
		mPositionY = in.readFloat();
		mWidth = in.readFloat();
		mHeight = in.readFloat();
		mReadonly = in.readInt() != 0;
		mRequired = in.readInt() != 0;
		mSelected = in.readInt() != 0;
		RectF docRect = in.readParcelable(RectF.class.getClassLoader());
		if (docRect != null)
			mDocRect = docRect;
		mDocPos = in.createFloatArray();
		mDocTextSize = in.readFloat();
		mOldScreenTextSize = in.readFloat();
		readTypeFromParcel(in);
	}

	protected abstract void writeTypeToParcel(Parcel dest, int flags);

	protected abstract void readTypeFromParcel(Parcel in);

	public static final Parcelable.Creator<PdfFormField> CREATOR = new Parcelable.Creator<PdfFormField>()
	{
		@Override
		public PdfFormField createFromParcel(Parcel in)
		{
			PdfFormField field = create(PdfFormFieldType.values()[in.readInt()]);
			field.readFromParcel(in);
			return field;
		}

		@Override
		public PdfFormField[] newArray(int size)
		{
			return new PdfFormField[size];
		}
	};

	static boolean equalValues(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
