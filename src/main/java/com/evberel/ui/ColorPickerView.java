/*
 * Draws a hue ring and turns touches on it into a hue that is kept in 0 to 360. onSizeChanged fits
 * the ring into the padded area and builds its gradient, onDraw paints the ring and a marker at
 * mColorHue, and onTouchEvent maps finger angles to hues through updateHue. A drag starts only on
 * ACTION_DOWN near the ring and is tracked by mTracking until the finger is lifted or the gesture
 * is cancelled.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring: touching the ring picks the hue at that angle (0 to 360 degrees, red at the right,
 * counted clockwise). The listener hears every change while the finger moves and the final hue
 * when it is lifted. The picked hue is marked on the ring.
 */
public class ColorPickerView extends View {

	public interface OnColorHueChangeListener {
		/** The hue while the finger is on the ring. */
		void onColorHueSelectionChanged(float newHue);

		/** The hue when the finger is lifted. */
		void onColorHueSelectionSet(float newHue);
	}

	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRingRect = new RectF();
	/**
	 * Always in 0 up to but not including 360, since setColorHue normalises every value it is
	 * given.
	 */
	private float mColorHue = 0;
	private float mRingWidth;
	private boolean mTracking = false;
	private OnColorHueChangeListener mListener;

	public ColorPickerView(Context context) {
		super(context);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Twenty-four density-independent pixels; besides the stroke, this sets the marker
		// square's side and the touch tolerance around the ring.
		mRingWidth = 24 * getResources().getDisplayMetrics().density;
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mRingWidth);
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setOnColorHueChangeListener(OnColorHueChangeListener listener) {
		mListener = listener;
	}

	public void setColorHue(float hue) {
		// Folds any value into 0 to 360, so -90 becomes ((-90 % 360) + 360) % 360 = 270 and 720
		// becomes 0.
		mColorHue = ((hue % 360) + 360) % 360;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The ring's stroke is centred on this radius, so half the ring width and the marker's
		// stroke width are subtracted to keep both inside the padded area.
		float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f - mRingWidth / 2f - mMarkerPaint.getStrokeWidth();
		float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
		mRingRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// Seven stops at 0, 60 … 300 and again 0 close the gradient back to red, so the sweep has
		// no seam at the right.
		int[] colors = new int[7];
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.HSVToColor(new float[] { i * 60f % 360, 1f, 1f });
		// SweepGradient starts at the right and runs clockwise in screen coordinates, the same
		// angles onDraw and updateHue use.
		mRingPaint.setShader(new SweepGradient(cx, cy, colors, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The rectangle stays empty until the first onSizeChanged, so nothing is drawn before
		// layout.
		if (mRingRect.isEmpty())
			return;

		canvas.drawOval(mRingRect, mRingPaint);

		// the marker: a square on the ring at the picked hue, filled with that hue
		double angle = Math.toRadians(mColorHue);
		float radius = mRingRect.width() / 2;
		float x = (float) (mRingRect.centerX() + radius * Math.cos(angle));
		float y = (float) (mRingRect.centerY() + radius * Math.sin(angle));
		float half = mRingWidth / 2;

		// The paint is shared by the fill and the outline, so its style is switched to fill here
		// and set back to stroke afterwards, since onSizeChanged reads its stroke width.
		mMarkerPaint.setStyle(Paint.Style.FILL);
		mMarkerPaint.setColor(Color.HSVToColor(new float[] { mColorHue, 1f, 1f }));
		canvas.drawRect(x - half, y - half, x + half, y + half, mMarkerPaint);
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		mMarkerPaint.setColor(Color.DKGRAY);
		canvas.drawRect(x - half, y - half, x + half, y + half, mMarkerPaint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRingRect.isEmpty())
			return false;

		float dx = event.getX() - mRingRect.centerX();
		float dy = event.getY() - mRingRect.centerY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				double distance = Math.hypot(dx, dy);
				// A touch counts when it is within one ring width of the ring's centre line, a
				// band two ring widths wide.
				float radius = mRingRect.width() / 2;
				// only a touch on the ring starts picking
				if (Math.abs(distance - radius) > mRingWidth)
					return false;
				mTracking = true;
				// Keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				updateHue(dx, dy, false);
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				if (mTracking)
					updateHue(dx, dy, false);
				return mTracking;
			case MotionEvent.ACTION_UP:
				if (mTracking)
					updateHue(dx, dy, true);
				mTracking = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void updateHue(float dx, float dy, boolean set) {
		// Screen y grows downwards, so a touch straight below the centre gives atan2(10, 0) = 90
		// degrees and one straight above gives -90, stored as 270.
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		setColorHue(hue);

		if (mListener != null) {
			if (set)
				mListener.onColorHueSelectionSet(mColorHue);
			else
				mListener.onColorHueSelectionChanged(mColorHue);
		}
	}
}
