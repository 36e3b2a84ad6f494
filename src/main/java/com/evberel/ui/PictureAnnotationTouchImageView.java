package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.evberel.enums.PictureAnnotationZoomMode;

import java.io.ByteArrayOutputStream;

/**
 * The editor of a picture annotation: it has the size of the picture rectangle on screen and
 * shows the picture under pageMatrix, which the user moves with one finger, zooms with two and
 * rotates in quarter turns. toByteArray renders what the frame shows, which becomes the picture
 * of the rectangle. The page view reads pageMatrix and the change flags to keep the picture in
 * place while the page is zoomed.
 */
public class PictureAnnotationTouchImageView extends AppCompatImageView {

	/** The picture's matrix (bitmap to view). */
	public Matrix pageMatrix = new Matrix();
	/** Copy of pageMatrix that the page view sets along with it. */
	public Matrix matrix = new Matrix();

	/** Set when the picture was moved or zoomed; the page view clears them after reading. */
	public boolean positionChanged = false;
	public boolean scaleChanged = false;

	/** Scale of the page view, set by it; the old value is the one at the last orientation. */
	public float mTouchImageViewMatrixScale = 0;
	public float mTouchImageViewMatrixScaleOld = 0;
	/** The picture rectangle this editor was last shown for. */
	public String mOldPictureRectangleID = null;

	private String mPictureRectangleID = null;
	private Bitmap mBitmap = null;

	private final PointF mLastTouch = new PointF();
	private float mLastPointerDistance = 0;
	private int mActivePointers = 0;

	public PictureAnnotationTouchImageView(Context context) {
		super(context);
		init();
	}

	public PictureAnnotationTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PictureAnnotationTouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
	}

	public String getmPictureRectangleID() {
		return mPictureRectangleID;
	}

	public void setmPictureRectangleID(String pictureRectangleID) {
		mPictureRectangleID = pictureRectangleID;
		mOldPictureRectangleID = pictureRectangleID;
		mTouchImageViewMatrixScaleOld = mTouchImageViewMatrixScale;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		setScaleType(ScaleType.MATRIX);
		applyMatrix();
	}

	public boolean isBitmapSet() {
		return mBitmap != null && !mBitmap.isRecycled();
	}

	public int getBitmapWidth() {
		return isBitmapSet() ? mBitmap.getWidth() : 0;
	}

	public int getBitmapHeight() {
		return isBitmapSet() ? mBitmap.getHeight() : 0;
	}

	/** Removes the picture and resets position, zoom and rotation. */
	public void clear() {
		mBitmap = null;
		setImageDrawable(null);
		mPictureRectangleID = null;
		pageMatrix.reset();
		matrix.reset();
		positionChanged = true;
		scaleChanged = true;
		applyMatrix();
	}

	/**
	 * Makes the frame width x height (the picture rectangle's size on screen) and fits the
	 * picture into it: whole (FullPage), to the width or to the height, centred.
	 */
	public void fitToSize(PictureAnnotationZoomMode zoomMode, int width, int height) {
		if (width <= 0 || height <= 0)
			return;

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.width = width;
			params.height = height;
			setLayoutParams(params);
		}

		if (!isBitmapSet())
			return;

		float scaleX = (float) width / mBitmap.getWidth();
		float scaleY = (float) height / mBitmap.getHeight();
		float scale;
		switch (zoomMode) {
			case Fit2Width:
				scale = scaleX;
				break;
			case Fit2Height:
				scale = scaleY;
				break;
			case FullPage:
			default:
				scale = Math.min(scaleX, scaleY);
				break;
		}

		pageMatrix.reset();
		pageMatrix.postScale(scale, scale);
		pageMatrix.postTranslate((width - mBitmap.getWidth() * scale) / 2, (height - mBitmap.getHeight() * scale) / 2);
		positionChanged = true;
		scaleChanged = true;
		applyMatrix();
	}

	/** Zooms the picture by the factor around the pivot (the frame's centre when null). */
	public void zoom(float scale, PointF pivot) {
		float px = pivot != null ? pivot.x : getWidth() / 2f;
		float py = pivot != null ? pivot.y : getHeight() / 2f;
		pageMatrix.postScale(scale, scale, px, py);
		positionChanged = true;
		scaleChanged = true;
		applyMatrix();
	}

	/** The page was zoomed by the factor with the frame (after an orientation change). */
	public void zoomAfterOrientationChanged(float factor) {
		pageMatrix.postScale(factor, factor, 0, 0);
		positionChanged = true;
		scaleChanged = true;
		applyMatrix();
	}

	/** Turns the picture clockwise by the degrees (a multiple of 90) around its centre. */
	public void rotate(int degrees) {
		if (!isBitmapSet())
			return;

		RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		pageMatrix.mapRect(bounds);
		pageMatrix.postRotate(degrees, bounds.centerX(), bounds.centerY());

		// quarter turns give exact zeros, which the page view tests for
		float[] values = new float[9];
		pageMatrix.getValues(values);
		for (int i : new int[] { Matrix.MSCALE_X, Matrix.MSKEW_X, Matrix.MSKEW_Y, Matrix.MSCALE_Y }) {
			if (Math.abs(values[i]) < 1e-6f)
				values[i] = 0;
		}
		pageMatrix.setValues(values);

		positionChanged = true;
		scaleChanged = true;
		applyMatrix();
	}

	/** The frame's content as PNG, or null without a picture. */
	public byte[] toByteArray() {
		if (!isBitmapSet() || getWidth() <= 0 || getHeight() <= 0)
			return null;

		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(mBitmap, pageMatrix, paint);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		result.compress(Bitmap.CompressFormat.PNG, 100, out);
		result.recycle();
		return out.toByteArray();
	}

	private void applyMatrix() {
		matrix.set(pageMatrix);
		setImageMatrix(pageMatrix);
		invalidate();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isBitmapSet())
			return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mActivePointers = 1;
				mLastTouch.set(event.getX(), event.getY());
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				mActivePointers = event.getPointerCount();
				mLastPointerDistance = pointerDistance(event);
				return true;

			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() >= 2) {
					float distance = pointerDistance(event);
					if (mLastPointerDistance > 10f && distance > 10f) {
						PointF mid = new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
						zoom(distance / mLastPointerDistance, mid);
					}
					mLastPointerDistance = distance;
				} else if (mActivePointers == 1) {
					pageMatrix.postTranslate(event.getX() - mLastTouch.x, event.getY() - mLastTouch.y);
					mLastTouch.set(event.getX(), event.getY());
					positionChanged = true;
					applyMatrix();
				}
				return true;

			case MotionEvent.ACTION_POINTER_UP:
				// moving goes on only after all fingers were lifted
				mActivePointers = 0;
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mActivePointers = 0;
				return true;

			default:
				return super.onTouchEvent(event);
		}
	}

	private static float pointerDistance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
