package com.samsung.spen.video;

import com.samsung.spen.internal.callback.CanvasLayoutCallback;
import com.samsung.spen.canvas.CanvasApi;
import com.samsung.spensdk.applistener.SObjectVideoListener;

/**
 * Declares methods to control the Video Object placed on the Canvas.
 */
public interface VideoController {

	/**
	 * Puts away the Video Resources.
	 */
	boolean release();
	
	/**
	 * Is the Video object is placed on or not
	 */
	boolean isShowing();
	
	/**
	 * Attach the required listerners to SDK.
	 * @param layout
	 */
	void attach(CanvasApi canvasObject, CanvasLayoutCallback layout);

	/**
	 * to set listener.
	 */
	void setVideoListener(SObjectVideoListener listener);
}
