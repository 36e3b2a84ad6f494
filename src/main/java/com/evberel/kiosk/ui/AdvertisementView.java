/*
 * Plays an advertisement screen's slide show, cycling through image and video items inside an
 * inner RelativeLayout that is sized and positioned from the slide show's content.
 * handleImageVideoTimeEnd advances the shared item index, wrapping at the end, and shows either
 * the image switcher or the video view. Image items schedule a Timer that calls
 * handleImageVideoTimeEnd again after the item's interval, while video items call it back through
 * the MediaPlayer completion or error listeners, which this view implements. A screen must be set
 * before startAdvertisementView has any effect, and stopAdvertisementView cancels the timer and
 * playback and hides the view. The screen and index survive view recreation through a parcelable
 * saved state.
 */
package com.evberel.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.AdvertisementContent;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.kiosk.AdvertisementSlideShow;
import com.evberel.kiosk.AdvertisementSlideShowImageItem;
import com.evberel.kiosk.AdvertisementSlideShowItem;
import com.evberel.kiosk.AdvertisementSlideShowVideoItem;
import com.evberel.signature_sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementView extends RelativeLayout 
							   implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Screen whose slide show is played. The methods that read it check for null first and then do
	 * nothing extra.
	 */
	private AdvertisementScreen mCurrentAdvertisementScreen = null;

	private AdvertisementImageSwitcher mAdScreenImageSwitcher;
	private AdvertisementVideoView mAdScreenVideoView;

	private RelativeLayout mAdSlideShowRoot;
	/**
	 * A new Timer is created for each image item, and any earlier one is cancelled first, so at
	 * most one image step is pending.
	 */
	private Timer mSlideShowImageTimer;
	/**
	 * Reference to this view for the inner layout's onLayout, where `this` would mean the inner
	 * layout rather than this view.
	 */
	private AdvertisementView mAdvertisementView;

	/**
	 * Index of the item shown now. handleImageVideoTimeEnd increments it before showing, so a
	 * value of -1 leads to item 0.
	 */
	private int mCurrentSlideShowItemIndex = 0;
	
	public AdvertisementView(Context context) {
		super(context);
		this.initialize(context);
	}

	public AdvertisementView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.initialize(context);
	}

	public AdvertisementView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		this.initialize(context);
	}

	@SuppressLint("NewApi")
	public AdvertisementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.initialize(context);
	}
		
	/**
	 * The constructors that take a screen store it before initialize, so initialize can apply the
	 * slide show's background color.
	 */
	@SuppressLint("NewApi")
	public AdvertisementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, AdvertisementScreen advertisementScreen) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mCurrentAdvertisementScreen = advertisementScreen;
		this.initialize(context);
	}
	
	public AdvertisementView(Context context, AttributeSet attrs, int defStyle, AdvertisementScreen advertisementScreen) {
		super(context, attrs, defStyle);
		mCurrentAdvertisementScreen = advertisementScreen;
		this.initialize(context);
	}
	
	public AdvertisementView(Context context, AttributeSet attrs, AdvertisementScreen advertisementScreen) {
		super(context, attrs);
		mCurrentAdvertisementScreen = advertisementScreen;
		this.initialize(context);
	}
	
	public AdvertisementView(Context context, AdvertisementScreen advertisementScreen) {
		super(context);
		mCurrentAdvertisementScreen = advertisementScreen;
		this.initialize(context);
	}
		
	private void initialize(Context context) {

		mAdvertisementView = this;
		mAdScreenImageSwitcher = new AdvertisementImageSwitcher(context);
		mAdScreenVideoView = new AdvertisementVideoView(context);
		
		// These listeners let the end of a video or a playback error advance the slide show.
		mAdScreenVideoView.setOnCompletionListener(this);
		mAdScreenVideoView.setOnErrorListener(this);
		mAdScreenVideoView.setOnPreparedListener(this);

		// The inner layout stacks both child views. When a slide show exists, it overrides measure
		// and layout to take the slide show's size and position.
		mAdSlideShowRoot = new RelativeLayout(context) {
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				if (mCurrentAdvertisementScreen != null && 
						mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
					
					AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
					
					// A slide show of 800 by 600 makes the inner layout measure 800 by 600,
					// whatever its parent offers.
					setMeasuredDimension(
						MeasureSpec.makeMeasureSpec(advertisementSlideShow.getWidth(), MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(advertisementSlideShow.getHeight(), MeasureSpec.EXACTLY));
				}
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {

				super.onLayout(changed, l, t, r, b);
				
				if (mCurrentAdvertisementScreen != null && 
					mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow() &&
					mAdSlideShowRoot != null) {
					
					// The inner layout edits its own params, which come from the outer
					// RelativeLayout, and sets them back to apply the margins.
					LayoutParams rllp = (LayoutParams) getLayoutParams();
					AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();


					int gravity = 0;
					
					// With X = -1 and Y = 40, the gravity becomes CENTER_HORIZONTAL and topMargin
					// becomes 40.
					int X = advertisementSlideShow.getX();
					int Y = advertisementSlideShow.getY();

					// a negative position centers the slide show in that direction
					if (X < 0) gravity |= Gravity.CENTER_HORIZONTAL;
					else	   rllp.leftMargin = X;

					if (Y < 0) gravity |= Gravity.CENTER_VERTICAL;
					else	   rllp.topMargin = Y;

					mAdSlideShowRoot.setLayoutParams(rllp);
					mAdSlideShowRoot.invalidate();
					
					// The gravity goes on the outer view because a RelativeLayout's gravity
					// positions its children, and the inner layout is that child.
					mAdvertisementView.setGravity(gravity);
				}
			}
		};
		// Because of this order, the video view draws above the image switcher;
		// handleImageVideoTimeEnd keeps only one of them VISIBLE.
		mAdSlideShowRoot.addView(mAdScreenImageSwitcher);
		mAdSlideShowRoot.addView(mAdScreenVideoView);

		if (mCurrentAdvertisementScreen != null && 
				mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {

			AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
			// The same slide-show color is applied to both layers.
			this.setBackgroundColor(advertisementSlideShow.getBackColor());
			mAdSlideShowRoot.setBackgroundColor(advertisementSlideShow.getBackColor());
		}
		
		this.addView(mAdSlideShowRoot);
		
		// The framework saves instance state only for views with an id, so the saved-state code
		// below depends on this id.
		if (getId() == View.NO_ID)
			setId(R.id.advertisement_mode_advertisementView);
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//  onDraw and onMeasure overridden methods from View
	// ///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (mCurrentAdvertisementScreen == null) return;

		// Draws the screen's own background color after the default drawing.
		canvas.drawColor(mCurrentAdvertisementScreen.mBackColor);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Exact specs are kept as they are. Otherwise the size comes from the inner layout's last
		// laid-out width or height, which is 0 before its first layout.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				
		if (widthMode != MeasureSpec.EXACTLY)
			if (mAdSlideShowRoot != null)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mAdSlideShowRoot.getWidth(), widthMode);
		
		if (heightMode != MeasureSpec.EXACTLY)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mAdSlideShowRoot.getHeight(), heightMode);
		

		this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	/**
	 * Replacing the screen does not reset the index or restart the show; the next call to
	 * startAdvertisementView does that.
	 */
	public void setAdvertisementScreen(AdvertisementScreen advertisementScreen) {

		mCurrentAdvertisementScreen = advertisementScreen;
		
		if (mCurrentAdvertisementScreen != null && 
				mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {

			AdvertisementContent advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
			this.setBackgroundColor(advertisementSlideShow.getBackColor());
			if (mAdSlideShowRoot != null)
				mAdSlideShowRoot.setBackgroundColor(advertisementSlideShow.getBackColor());
		}
		
		this.invalidate();
	}

	
	public void startAdvertisementView() {

		// The index is passed minus one because handleImageVideoTimeEnd increments first, so the
		// item that was current is shown again. For example, index 3 becomes 2, which
		// handleImageVideoTimeEnd advances back to 3.
		startAdvertisementView(mCurrentSlideShowItemIndex - 1);
	}
	
	/**
	 * startIndex names the item before the one to show. -1 shows item 0, and a value at or past
	 * the last index wraps to item 0.
	 */
	public void startAdvertisementView(int startIndex) {

		setVisibility(View.VISIBLE);

		mCurrentSlideShowItemIndex = startIndex;
		
		this.handleImageVideoTimeEnd();
	}

	
	public void stopAdvertisementView() {

		// cancel stops any pending image step, and purge drops the cancelled task from the timer's
		// queue.
		if (mSlideShowImageTimer != null) {

			mSlideShowImageTimer.cancel();
			mSlideShowImageTimer.purge();
		}
		if (mAdScreenVideoView != null)
			mAdScreenVideoView.stopPlayback();
		
		setVisibility(View.GONE); 
	}
	
	
	private void startNextImageTimer() {

		if (mSlideShowImageTimer != null) {
			
			mSlideShowImageTimer.cancel();
			mSlideShowImageTimer.purge();
		}
		// Reads the item at the index that handleImageVideoTimeEnd has already set.
		mSlideShowImageTimer = new Timer();
		
		if (mCurrentAdvertisementScreen != null && 
				mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {

			AdvertisementSlideShow slideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
			AdvertisementSlideShowItem slideShowItem = slideShow.getSlideShowItems().get(mCurrentSlideShowItemIndex);
			
			if (slideShowItem.getType() == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.image) {
				
				AdvertisementSlideShowImageItem imageItem = (AdvertisementSlideShowImageItem) slideShowItem;
				// Converts seconds to milliseconds, so 5 gives 5000. The task runs on the Timer's
				// thread and hands the step to the UI thread. Video items schedule nothing here and
				// advance only through onCompletion or onError.
				long timeInMS = imageItem.mIntervalInSeconds * 1000;
				mSlideShowImageTimer.schedule(new TimerTask() {
												  @Override
												  public void run() {
													  
													  AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
														  @Override
														  public void run() {
															  handleImageVideoTimeEnd();
														  }
													  });
												  }
											  }, timeInMS);
			}
		}
	}

	
	private void handleImageVideoTimeEnd() {
 
		// With no screen or no slide show, nothing happens and the index stays unchanged.
		if (mCurrentAdvertisementScreen != null && 
				mCurrentAdvertisementScreen.containsAnyAdvertisementSlideShow()) {
			
			AdvertisementSlideShow advertisementSlideShow = mCurrentAdvertisementScreen.getAdvertisementSlideShow();
			
			int slideShowItemsSize = advertisementSlideShow.getSlideShowItems().size();
			// With 3 items and index 2, the index becomes 3 and wraps to 0. A negative result,
			// such as -4 from a start index of -5, is also set to 0.
			mCurrentSlideShowItemIndex += 1;

			if (mCurrentSlideShowItemIndex >= slideShowItemsSize) 
				mCurrentSlideShowItemIndex = 0;
			else if (mCurrentSlideShowItemIndex < 0) 
				mCurrentSlideShowItemIndex = 0;
			
			// Declared final so that the Runnable below can capture it.
			final AdvertisementSlideShowItem currentSlideShowItem = advertisementSlideShow.getSlideShowItems().get(mCurrentSlideShowItemIndex);

			// View changes must run on the UI thread. runOnUiThread runs the code at once when it
			// is already on that thread and posts it otherwise.
			AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					if (currentSlideShowItem.getType() == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.image) {
						
						mAdScreenVideoView.setVisibility(View.INVISIBLE);
						mAdScreenImageSwitcher.setVisibility(View.VISIBLE);
						mAdScreenImageSwitcher.setupAdvertisementImageSwitcher((AdvertisementSlideShowImageItem) currentSlideShowItem);
						
						// Only image items arm the timer; the next step follows after the item's
						// interval.
						startNextImageTimer(); // start timer for next image

						
					} else if (currentSlideShowItem.getType() == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.video) {

						mAdScreenImageSwitcher.setVisibility(View.INVISIBLE);
						mAdScreenVideoView.setVisibility(View.VISIBLE);
						// Loading the path starts preparation, and onPrepared then starts
						// playback.
						mAdScreenVideoView.setupAdvertisementVideoView((AdvertisementSlideShowVideoItem) currentSlideShowItem);
					}
				}
			});		
		}
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		// The player is reset before advancing, so the next item starts from a cleared player.
		if (mp != null) mp.reset();
		handleImageVideoTimeEnd();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		// Playback begins as soon as preparation finishes, with no extra call from the slide show.
		if (mAdScreenVideoView != null)
			mAdScreenVideoView.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		if (mp != null) mp.reset();
		handleImageVideoTimeEnd();
		
		// Returning true marks the error as handled, so VideoView applies no default error
		// handling after the show has already moved on.
		return true;
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	//  SAVE STATE
	// ///////////////////////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see android.view.View#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
	    // Wraps the RelativeLayout's state together with the screen and the index.
	    Parcelable superAdvertisementViewState = super.onSaveInstanceState();
	    AdvertisementViewSavedState myAdvertisementViewState = new AdvertisementViewSavedState(superAdvertisementViewState);
	    myAdvertisementViewState.mCurrentAdvertisementScreen_State = mCurrentAdvertisementScreen;
	    myAdvertisementViewState.mCurrentSlideShowItemIndex_State  = mCurrentSlideShowItemIndex;
	    return myAdvertisementViewState;
	}
	/* (non-Javadoc)
	 * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	    // State of any other type goes straight to super unchanged.
	    if(!(state instanceof AdvertisementViewSavedState)) {
	        super.onRestoreInstanceState(state);
	        return;
	    }
	    AdvertisementViewSavedState myAdvertisementViewState = (AdvertisementViewSavedState) state;
	    super.onRestoreInstanceState(myAdvertisementViewState.getSuperState());
	    mCurrentAdvertisementScreen = myAdvertisementViewState.mCurrentAdvertisementScreen_State;
	    // Restoring does not restart the show. A later call to startAdvertisementView() resumes at
	    // this index.
	    mCurrentSlideShowItemIndex = myAdvertisementViewState.mCurrentSlideShowItemIndex_State;
	}
	/**
	 * Helper class to save and restore the state of {@link AdvertisementView}.
	 */
	static class AdvertisementViewSavedState extends BaseSavedState {
		
		
		/**
	     * Creator for {@link AdvertisementViewSavedState} objects.
	     */
	    public static final Parcelable.Creator<AdvertisementViewSavedState> CREATOR =
	    		new Parcelable.Creator<AdvertisementViewSavedState>() {

	            @Override
	            public AdvertisementViewSavedState createFromParcel(Parcel in) {
	                return new AdvertisementViewSavedState(in);
	            }

	            @Override
	            public AdvertisementViewSavedState[] newArray(int size) {
	                return new AdvertisementViewSavedState[size];
	            }
	        };

	    
		/**
		 * Screen and index copied from the view on save and handed back on restore.
		 */
		AdvertisementScreen mCurrentAdvertisementScreen_State = null;
		int 				mCurrentSlideShowItemIndex_State = 0;
		
		
		AdvertisementViewSavedState(Parcelable superState) {
	        super(superState);
	    }
	    
		/**
		 * Reads in the same order that writeToParcel writes: super's data, then the screen, then
		 * the index.
		 */
		private AdvertisementViewSavedState(Parcel in) {
	        super(in);
	        mCurrentAdvertisementScreen_State    = in.readParcelable(
	        		AdvertisementScreen.class.getClassLoader());
	        mCurrentSlideShowItemIndex_State 	 = in.readInt();
	   }
		
		/* (non-Javadoc)
	     * @see android.view.AbsSavedState#writeToParcel(android.os.Parcel, int)
	     */
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeParcelable(mCurrentAdvertisementScreen_State, flags);
	        // The index is written after the screen to match the read order in the Parcel
	        // constructor.
	        out.writeInt(mCurrentSlideShowItemIndex_State);
	    }
	}
}
