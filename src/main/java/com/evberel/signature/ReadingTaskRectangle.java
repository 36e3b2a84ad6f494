package com.evberel.signature;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A confirm-reading task area on a document page: its position in PDF points, its rectangle on
 * the page bitmap and on screen, and its state.
 */
public class ReadingTaskRectangle implements Serializable {

	private static final long serialVersionUID = -3946203937810254916L;

	public String mId;
	public boolean mIsEnabled = true;
	public boolean mRequired;

	/** Position and size in PDF points. */
	public float mPDF_X;
	public float mPDF_Y;
	public float mPDF_Width;
	public float mPDF_Height;

	private boolean mIsCompleted;
	private boolean mSelected;
	private int mPage;
	private int mDocRefNumber = 1;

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

	public boolean isCompleted() {
		return mIsCompleted;
	}

	public void setIsCompleted(boolean isCompleted) {
		mIsCompleted = isCompleted;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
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
