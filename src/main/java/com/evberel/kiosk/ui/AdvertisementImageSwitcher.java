package com.evberel.kiosk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.evberel.kiosk.AdvertisementSlideShowImageItem;

/**
 * Shows the images of a slide show, fading from one to the next. Each image fills the slide
 * show's frame, keeping its aspect ratio.
 */
public class AdvertisementImageSwitcher extends ImageSwitcher {

	public AdvertisementImageSwitcher(Context context) {
		super(context);

		setFactory(() -> {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		});
		setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * An image that cannot be decoded leaves the switcher empty for this item's interval.
	 */
	public void setupAdvertisementImageSwitcher(AdvertisementSlideShowImageItem imageItem) {
		Bitmap bitmap = BitmapFactory.decodeFile(imageItem.getStringPath());
		setImageDrawable(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
	}
}
