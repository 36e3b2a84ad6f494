/*
 * A VideoView that takes a fixed size and position from a chosen rectangle and toggles playback on
 * touch. layoutVideo picks the normal or full-screen rectangle, and placeInRect turns it into a
 * pixel size and an offset. resizeVideo stores that size, and onMeasure then reports it instead of
 * the measured one. Touches go to a GestureDetector whose listener pauses or starts playback on
 * each press.
 */
package com.samsung.spen.video;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class SPenVideoView extends VideoView {
    /**
     * The size onMeasure reports; resizeVideo replaces it.
     */
    protected int videoWidth = 480;
    protected int videoHeight = 360;
	private RectF normalRect = new RectF();	
	private RectF fullScreenRect = new RectF();
	private boolean useFullScreenRect = false;
	GestureDetector gestureDetector;

	public SPenVideoView(Context context) {
		super(context);

		gestureDetector = new GestureDetector( context, new VideoGestureListener());
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the size the superclass measured, so the view keeps the size from resizeVideo,
		// which is 480 x 360 until the first placement.
		this.setMeasuredDimension(videoWidth, videoHeight);
		Log.w("SPenVideoView", "VideoView onMeasure("+videoWidth+","+videoHeight+")");
    }
	
	/**
	 * Returns false only when the platform release string is null.
	 */
	public boolean layoutVideo() {
		if (true == useFullScreenRect) {
			return placeInRect(fullScreenRect);
		} 
		else {
			return placeInRect(normalRect);
		}
	}

	private boolean placeInRect(RectF rect) {
		// The +1 counts both edges as pixels: a rect from 0 to 479 gives (int)(479 - 0 + 1.0f) =
		// 480.
		int newWidth = (int)(rect.right - rect.left +1.0f);
		int newHeight = (int)(rect.bottom - rect.top +1.0f);

		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(newWidth, newHeight);
		String release = Build.VERSION.RELEASE;
		if (null == release) {
			return false;
		}
		else if (release.length() > 0 && release.charAt(0) == '4') {
			this.setTranslationX(rect.left);
			this.setTranslationY(rect.top);
		}
		else if (release.startsWith("2.3")) {
			vlp.leftMargin = (int)rect.left;
			vlp.topMargin = (int)rect.top;
			this.setLayoutParams(vlp);
		}
		resizeVideo(newWidth, newHeight);
		return true;
	}

	private void resizeVideo(int newWidth, int newHeight) {
		videoHeight = newHeight;
		videoWidth = newWidth;

		// Fixes the surface buffer to the new size too; requestLayout makes onMeasure report the
		// stored size.
		this.getHolder().setFixedSize(videoWidth, videoHeight);
		requestLayout();
		invalidate();
		Log.w("SPenVideoView", "VideoView resizeVideo("+newWidth+","+newHeight+")");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Always returns true: it pauses when playing and otherwise starts.
	 */
	public boolean togglePlayback() {
		if (true == this.isPlaying()) {
			Log.w("SPenVideoView", "VideoView pause()");
			this.pause();
		}
		else {
			Log.w("SPenVideoView", "VideoView start()");
			this.start();
		}
		
		return true;
	}

	/**
	 * onDown returning true lets the detector go on tracking the gesture, and double taps are
	 * consumed with no action; each down still toggles, so a double tap toggles twice and ends in
	 * the starting playback state.
	 */
	private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent evt) {
			togglePlayback();
			Log.w("SPenVideoView", "VideoView onDown()");
				return true;
		}

		@Override
		public boolean onDoubleTap (MotionEvent evt) {
			return true;
		}
	}
}
