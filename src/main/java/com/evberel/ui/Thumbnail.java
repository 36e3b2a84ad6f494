package com.evberel.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.BitmapReference;
import com.evberel.workstepcontroller.Attachment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The small image of a document page or an attachment. It is read from the thumbnail file next
 * to the page image (or attachment), and made from that image when the file is missing.
 */
public class Thumbnail {

	/** Longer side of a thumbnail in pixels. */
	private static final int THUMBNAIL_SIZE = 200;
	private static final int JPEG_QUALITY = 80;

	private final String mPath;
	private final String mSourcePath;
	private BitmapDrawable mThumbnail;

	public Thumbnail(BitmapReference bitmapReference) {
		mPath = bitmapReference.getPath2Thumbnail();
		mSourcePath = bitmapReference.isCached2Disk() ? bitmapReference.getPath2File() : null;
	}

	public Thumbnail(Attachment attachment) {
		mPath = attachment.getPath2Thumbnail();
		mSourcePath = attachment.getPath2File();
	}

	public String getPath() {
		return mPath;
	}

	/** The thumbnail image, or null when there is neither a thumbnail nor a readable image. */
	public BitmapDrawable getThumbnail() {
		if (mThumbnail != null && mThumbnail.getBitmap() != null && !mThumbnail.getBitmap().isRecycled())
			return mThumbnail;

		if (mPath == null)
			return null;

		File file = new File(mPath);
		if (!file.exists() && mSourcePath != null) {
			Bitmap source = decodeScaled(mSourcePath);
			if (source != null) {
				createAndSaveThumbnail(source, file);
				source.recycle();
			}
		}
		if (!file.exists())
			return null;

		Bitmap bitmap = BitmapFactory.decodeFile(mPath);
		if (bitmap == null)
			return null;

		mThumbnail = new BitmapDrawable(AppContext.mResources, bitmap);
		return mThumbnail;
	}

	/** Makes the thumbnail of a page image and writes it to the reference's thumbnail path. */
	public static void createAndSaveThumbnail(BitmapReference bitmapReference) {
		if (bitmapReference == null || bitmapReference.getPath2File() == null || bitmapReference.getPath2Thumbnail() == null)
			return;

		Bitmap source = decodeScaled(bitmapReference.getPath2File());
		if (source == null) {
			SIGNificantLog.d("Thumbnail, createAndSaveThumbnail, page image not readable: " + bitmapReference.getPath2File());
			return;
		}
		createAndSaveThumbnail(source, new File(bitmapReference.getPath2Thumbnail()));
		source.recycle();
	}

	/** Writes a scaled-down copy of the bitmap as JPEG; the bitmap itself is left as it is. */
	public static void createAndSaveThumbnail(Bitmap bitmap, File thumbnailFile) {
		if (bitmap == null || bitmap.isRecycled() || thumbnailFile == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
			return;

		float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(thumbnailFile);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (Exception e) {
			SIGNificantLog.d("Thumbnail, createAndSaveThumbnail, could not write " + thumbnailFile + ": " + e.getLocalizedMessage());
		} finally {
			GeneralUtils.closeQuietly(out);
			if (thumbnail != bitmap)
				thumbnail.recycle();
		}
	}

	/** Reads an image file at about twice the thumbnail size at most. */
	private static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= 2 * THUMBNAIL_SIZE)
			sampleSize *= 2;

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
