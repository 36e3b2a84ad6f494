/*
 * Plays one slide-show video item and forces the view's measured size to that item's rectangle.
 * Every constructor runs initialize, which attaches a MediaController whose visibility depends on
 * the resource-backed canPause and canSeek overrides. setupAdvertisementVideoView stores the item
 * and loads its path, and onMeasure then sizes the view from the stored item. onSaveInstanceState
 * and onRestoreInstanceState carry that item in a parcelable saved state, so the size rule still
 * applies after the view is recreated.
 */
package com.evberel.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementSlideShowVideoItem;
import com.evberel.signature_sdk.R;

public class AdvertisementVideoView extends VideoView {

	/**
	 * Item whose path was loaded and whose bounds drive onMeasure; it stays null until
	 * setupAdvertisementVideoView runs, and until then the view measures like a plain VideoView.
	 */
	private AdvertisementSlideShowVideoItem mSlideShowVideoItem;

	public AdvertisementVideoView(Context context) {
		super(context);
		this.initialize(context);
	}

	public AdvertisementVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}

	public AdvertisementVideoView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.initialize(context);
	}

	@SuppressLint("NewApi")
	public AdvertisementVideoView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.initialize(context);
	}

	/**
	 * Shared by every constructor, so each construction path gets the same controller setup and
	 * the same default id.
	 */
	private void initialize(Context context) {

		// the controller is only shown if the video may be paused or seeked
		MediaController mc = new MediaController(context);
		// The controller is hidden only when all three capabilities are false. With canPause true
		// and both seeks false, the inner expression is false, so the result is true and the
		// controller is visible.
		boolean mediaControllerIsVisible = (canPause() == false
				&& canSeekBackward() == false && canSeekForward() == false) == false;
		mc.setVisibility(mediaControllerIsVisible ? View.VISIBLE : View.GONE);
		mc.setAnchorView(this);
		mc.setMediaPlayer(this);
		setMediaController(mc);

		// A resource id is set only when none was given, for example from XML. The framework saves
		// instance state only for views that have an id, so without one the saved-state code below
		// would not run.
		if (this.getId() == View.NO_ID)
			setId(R.id.advertisement_mode_advertisementVideoView);
	}

	public void setupAdvertisementVideoView(
			AdvertisementSlideShowVideoItem advertisementSlideShowVideoItem) {

		// The item is stored before the path is loaded, so onMeasure uses the new bounds even if
		// setVideoPath throws.
		mSlideShowVideoItem = advertisementSlideShowVideoItem;

		// A load failure is printed and swallowed, so the caller gets no signal and the view keeps
		// whatever it had before.
		try {

			this.setVideoPath(advertisementSlideShowVideoItem.getStringPath());
			this.requestFocus();

		} catch (Exception e) {

			e.printStackTrace();
		}

		this.invalidate();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// VideoView overridden methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Once an item is set, the size computed by super is replaced with the item's rectangle,
		// whatever the parent offers. A rect of (0, 0, 640, 360) gives a width of 640 and a height
		// of 360.
		if (mSlideShowVideoItem != null) {

			Rect bounds = mSlideShowVideoItem.getSize();

			this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), 
									  MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	public boolean canPause() {
		// These values are read from boolean resources on each call, so they are fixed by the
		// build's resources. initialize consults them once for the controller's visibility.
		return AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_video_canPause);
	}

	@Override
	public boolean canSeekBackward() {
		return AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_video_canSeekBackward);
	}

	@Override
	public boolean canSeekForward() {
		return AppContext.mResources.getBoolean(R.bool.pref_default_advertisement_video_canSeekForward);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	//  SAVE STATE
	// ///////////////////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
	    // Wraps the VideoView's own state so it is saved alongside the item.
	    Parcelable superSlideShowVideoItemState = super.onSaveInstanceState();
	    AdvertisementVideoViewSavedState mySlideShowVideoItemState = new AdvertisementVideoViewSavedState(superSlideShowVideoItemState);
	    mySlideShowVideoItemState.mSlideShowVideoItem_State = mSlideShowVideoItem;
	    return mySlideShowVideoItemState;
	}
	/* (non-Javadoc)
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	    // State of any other type goes straight to super unchanged.
	    if(!(state instanceof AdvertisementVideoViewSavedState)) {
	        super.onRestoreInstanceState(state);
	        return;
	    }
	    AdvertisementVideoViewSavedState mySlideShowVideoItemState = (AdvertisementVideoViewSavedState) state;
	    // Super must receive the unwrapped state it produced, not the wrapper.
	    super.onRestoreInstanceState(mySlideShowVideoItemState.getSuperState());
	    mSlideShowVideoItem = mySlideShowVideoItemState.mSlideShowVideoItem_State;
	}
	/**
	 * Helper class to save and restore the state of {@link AdvertisementVideoView}.
	 */
	static class AdvertisementVideoViewSavedState extends BaseSavedState {
		
		
		/**
	     * Creator for {@link AdvertisementVideoViewSavedState} objects.
	     */
	    public static final Parcelable.Creator<AdvertisementVideoViewSavedState> CREATOR =
	    		new Parcelable.Creator<AdvertisementVideoViewSavedState>() {

	            @Override
	            public AdvertisementVideoViewSavedState createFromParcel(Parcel in) {
	                return new AdvertisementVideoViewSavedState(in);
	            }

	            @Override
	            public AdvertisementVideoViewSavedState[] newArray(int size) {
	                return new AdvertisementVideoViewSavedState[size];
	            }
	        };

	    
		/**
		 * Item copied from the view on save and handed back on restore.
		 */
		AdvertisementSlideShowVideoItem mSlideShowVideoItem_State;
		
		
		AdvertisementVideoViewSavedState(Parcelable superState) {
	        super(superState);
	    }
	    
		/**
		 * Reads in the same order that writeToParcel writes: super's data first, then the item.
		 * The item's class loader is needed to rebuild it.
		 */
		private AdvertisementVideoViewSavedState(Parcel in) {
	        super(in);
	        mSlideShowVideoItem_State = in.readParcelable(
	        		AdvertisementSlideShowVideoItem.class.getClassLoader());
	   }
		
		/* (non-Javadoc)
	     * @see android.view.AbsSavedState#writeToParcel(android.os.Parcel, int)
	     */
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        // Must stay after super.writeToParcel to match the read order in the Parcel
	        // constructor.
	        out.writeParcelable(mSlideShowVideoItem_State, flags);
	    }
	}
}
