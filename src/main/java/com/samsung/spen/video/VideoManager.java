/*
 * Keeps one SPenVideoView inside a container view and ties it to a canvas. attach must run before
 * release, because release uses the stored canvas to set zoom and pan from the two enabled flags
 * before removing the view. When preparedListener is called, it applies the looping flag and lays
 * the video out again.
 */
package com.samsung.spen.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.spen.internal.callback.CanvasLayoutCallback;
import com.samsung.spen.canvas.CanvasApi;
import com.samsung.spensdk.applistener.SObjectVideoListener;

/**
 * To control the Video Object to place on the Canvas.
 */
public class VideoManager implements VideoController  {

	private ViewGroup container = null;
	private SPenVideoView videoView = null;
	private boolean looping = false;
	private CanvasApi canvas;
	private CanvasLayoutCallback layout;
	private boolean widthEnabled = true;
	private boolean heightEnabled = true;
	
	private SObjectVideoListener videoListener = null;

	/**
	 * Registers the size listener and applies looping once the player exists, then lays out the
	 * view so it takes its rectangle size.
	 */
	private MediaPlayer.OnPreparedListener preparedListener =
			new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			mp.setOnVideoSizeChangedListener(sizeChangedListener);
			mp.setLooping(looping);
			if (null != videoView) {
				videoView.layoutVideo();
			}
		}
	};
	
	private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener =
	new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.w("VideoManager", "ViewView Size Changed");
		}
	};

	/**
	 * constructor
	 * @param context
	 * @param container
	 */
	public VideoManager(Context context, ViewGroup container) {
		super();
		this.container = container;
		// An empty listener object; attach hands this instance to the layout.
		videoListener = new SObjectVideoListener() {
		};	
	}

	/**
	 * To attach the required listerners to SDK.
	 *
	 */
	public void attach(CanvasApi canvas, CanvasLayoutCallback layout) {
		this.canvas = canvas;
		this.layout = layout;

		layout.onSetOnSCanvasLayoutVideoObjectListener(videoListener);
	}
	
	/**
	 * To Put away the Video Resources.
	 */
	@Override
	public boolean release() {
		// widthEnabled sets zoom and heightEnabled sets pan; both start true.
		canvas.setCanvasZoomEnabled(widthEnabled);
		canvas.setCanvasPanEnabled(heightEnabled);
		return removeVideo();
	}

	/**
	 * Does nothing and returns false when the container or view is missing; otherwise it stops
	 * playback, hides and detaches the view and drops the reference, so isShowing turns false.
	 */
	private boolean removeVideo() {
		if (null != container && null != videoView) {
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
			container.removeView(videoView);
			videoView = null;
			return true;
		}
		return false;
	}

	/**
	 * To Check is the Video object is placed on or not.
	 */
	@Override
	public boolean isShowing() {
		if (null == videoView) {
			return false;
		}
		return true;
	}

	@Override
	public void setVideoListener(SObjectVideoListener listener) {
	}
}
