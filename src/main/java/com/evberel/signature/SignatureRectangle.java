package com.evberel.signature;

import android.graphics.RectF;
import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.helper.SignatureParams;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A signature field on a document page: its position in PDF points, its rectangle on the page
 * bitmap and on screen, its state, and the signature captured for it.
 */
public class SignatureRectangle implements Serializable, Cloneable {

	private static final long serialVersionUID = 6519826093406262787L;

	public String mId;
	public boolean mIsCompleted;
	public boolean mIsEnabled = true;
	public boolean mRequired;
	public boolean mSelected;

	/** Position and size in PDF points. */
	public float mPDF_X;
	public float mPDF_Y;
	public float mPDF_Width;
	public float mPDF_Height;

	/** Signature parameters (sigType, positioning ...); a Bundle is not Serializable. */
	public transient Bundle mParamsBundle;
	public AllowedSignatureTypes mAllowedSigTypes;

	private int mPage;
	private int mDocRefNumber = 1;
	private String mDateFormat;
	private SignatureDataContainer mSignatureData;

	/** Rectangle on the page bitmap; written by hand in writeObject. */
	private transient RectF mDocRect = new RectF();
	private transient RectF mScreenRect = new RectF();
	private transient RectF mOldScreenRect = new RectF();

	public RectF getDocRect() {
		return mDocRect;
	}

	public void setDocRect(RectF docRect) {
		mDocRect = docRect;
	}

	public RectF getScreenRect() {
		return mScreenRect;
	}

	public void setScreenRect(RectF screenRect) {
		mScreenRect = screenRect;
	}

	public RectF getOldScreenRect() {
		return mOldScreenRect;
	}

	/** 1-based page number. */
	public int getPage() {
		return mPage;
	}

	public void setPage(int page) {
		mPage = page;
	}

	public int getDocRefNumber() {
		return mDocRefNumber;
	}

	public void setDocRefNumber(Integer docRefNumber) {
		mDocRefNumber = docRefNumber;
	}

	public boolean isSelected() {
		return mSelected;
	}

	/** Adhoc fields are the ones placed by the user, their ids start with "adhoc_". */
	public boolean isSignatureAdhoc() {
		return mId != null && mId.startsWith("adhoc_");
	}

	public SigType getSigType() {
		return SignatureParams.getSigType(mParamsBundle, mAllowedSigTypes);
	}

	public SignatureDataContainer getSignatureData() {
		return mSignatureData;
	}

	public void setSignatureData(SignatureDataContainer signatureData) {
		mSignatureData = signatureData;
	}

	public String getDateFormat() {
		return mDateFormat;
	}

	public void setDateFormat(String dateFormat) {
		mDateFormat = dateFormat;
	}

	/**
	 * Copy with its own rectangles and parameters; the signature data is shared.
	 */
	@Override
	public SignatureRectangle clone() {
		try {
			SignatureRectangle copy = (SignatureRectangle) super.clone();
			copy.mDocRect = new RectF(mDocRect);
			copy.mScreenRect = new RectF(mScreenRect);
			copy.mOldScreenRect = new RectF(mOldScreenRect);
			copy.mParamsBundle = mParamsBundle != null ? new Bundle(mParamsBundle) : null;
			copy.mAllowedSigTypes = mAllowedSigTypes != null ? mAllowedSigTypes.getDeepCopy() : null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(new float[]{mDocRect.left, mDocRect.top, mDocRect.right, mDocRect.bottom});
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		float[] r = (float[]) in.readObject();
		mDocRect = new RectF(r[0], r[1], r[2], r[3]);
		mScreenRect = new RectF();
		mOldScreenRect = new RectF();
	}
}
