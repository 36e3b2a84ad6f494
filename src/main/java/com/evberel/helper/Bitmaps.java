/*
 * Helpers that crop, scale, rotate, recolour and release Android bitmaps, and pick the pixel
 * format for decoding. Crop, scale and rotate copy pixels into a JniBitmapHolder, change them
 * there, and take back a new bitmap while the native copy is freed. Crops that come back immutable
 * go through convertToMutable, which moves raw pixels through a memory-mapped cache file.
 * dumpBitmap is the shared release step. The static sBitmapOpts is set by
 * initBitmapFactoryOptions, which reads screen metrics from AppContext, so those must be set
 * before it is called.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Debug;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public final class Bitmaps {

	/**
	 * Stays null until initBitmapFactoryOptions runs; after that, decoding with it yields mutable
	 * bitmaps in the config chosen for this device.
	 */
	public static BitmapFactory.Options sBitmapOpts;

	@SuppressLint("NewApi")
	public static void initBitmapFactoryOptions() {
		sBitmapOpts = new BitmapFactory.Options();
		sBitmapOpts.inPreferredConfig = Bitmaps.getBestBitmapConfig();
		sBitmapOpts.inMutable = true;
	}

	/**
	 * Schneidet einen Bereich aus dem Bitmap aus und liefert ihn als mutable Bitmap zurück.
	 * Bei einem Fehler wird das Ergebnis recycled und null zurückgegeben.
	 */
	public static Bitmap copyBitmapWithCheck(Bitmap bitmap, int startx, int starty, int width, int height, Bitmap.Config bitmapConfig) throws java.lang.OutOfMemoryError {
		// Clamps the rectangle to the source, e.g. startx 300, width 1000 on a 1200 px bitmap
		// gives width 900.
		if ((startx + width) > bitmap.getWidth()) {
			width = bitmap.getWidth() - startx;
		}
		if ((starty + height) > bitmap.getHeight()) {
			height = bitmap.getHeight() - starty;
		}

		JniBitmapHolder jbh = new JniBitmapHolder();
		Bitmap rc = null;

		try {
			
			// 1. Receive bitmap from java into c memory
			jbh.storeBitmap(bitmap);

			// 2. change bitmap
			jbh.cropBitmap(startx, starty, startx + width, starty + height);
			
			// get that bitmap and free the native memory
			rc = jbh.getBitmapAndFree();

			// If the native holder yields nothing, the framework crop with the same clamped
			// rectangle is used instead.
			if (rc == null) {
				rc = Bitmap.createBitmap(bitmap, startx, starty, width, height);
			}

			// A framework crop can be immutable; bitmapConfig is only used by the copy fallback
			// inside convertToMutable.
			if (!rc.isMutable()) {

				rc = convertToMutable(rc, bitmapConfig);
				SIGNificantLog.d("Bitmaps, createBitmapWithCheck, mußte durch convertBitmaptoMuteable Bitmap mutable machen, da sie immutable war!");
			}
		}
		catch (IllegalArgumentException ex) {
			// Releases any partial result; rc is still null when the failure came before
			// getBitmapAndFree. OutOfMemoryError is not a RuntimeException, so it reaches the
			// caller.
			rc = dumpBitmap(rc);

			return null;
		}
		catch (java.lang.RuntimeException ex) {
			rc = dumpBitmap(rc);

			return null;
		}

		return rc;

	}

	/**
	 * Frees the native copy and recycles the bitmap, skipping recycled ones, and always returns
	 * null so callers can write x = dumpBitmap(x) to drop their reference.
	 */
	public static Bitmap dumpBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		if (!bitmap.isRecycled()) {
			JniBitmapHolder jbh = new JniBitmapHolder(bitmap);
			jbh.freeBitmap();
			bitmap.recycle();
		}

		return null;
	}

	/**
	 * A mutable input comes back unchanged. Otherwise the original is recycled and a new mutable
	 * bitmap of the same size and config is returned. config, null meaning ARGB_8888, is used only
	 * by the IOException fallback.
	 */
	public static Bitmap convertToMutable(Bitmap bitmap, Bitmap.Config config) {
		// this is the file going to use temporally to save the bytes.
		// This file will not be a image, it will store the raw image data.

		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		Bitmap rc = null;
		RandomAccessFile dumpFile = null;

		try {
			if (bitmap.isMutable()) {
				return bitmap;
			}

			final File f = new File(AppContext.mContext.getCacheDir() + File.separator + "bitmapdump.img");
			dumpFile = new RandomAccessFile(f, "rw");

			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final Bitmap.Config type = bitmap.getConfig();

			final FileChannel channel = dumpFile.getChannel();

			// if this throws an exception, the copy is done by bitmap.copy below
			final MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);

			// The mapping is getRowBytes() * height bytes, e.g. 400-byte rows times 100 rows gives
			// 40000, room for every row.
			bitmap.copyPixelsToBuffer(buff);

			// pixels are copied, free the original
			bitmap = dumpBitmap(bitmap);

			// create a mutable bitmap with the config of the last...
			bitmap = Bitmap.createBitmap(width, height, type);

			((Buffer) buff).position(0);
			// Reads from the start because the position was rewound after copyPixelsToBuffer
			// advanced it.
			bitmap.copyPixelsFromBuffer(buff);

			channel.close();
			f.delete();

		}
		catch (IOException e) {
			// fall back to a copy of the bitmap
			e.printStackTrace();

			// The fallback copy becomes rc; bitmap is then null, so the return picks rc.
			rc = bitmap.copy(config, true);

			bitmap = dumpBitmap(bitmap);
		}
		finally {
			GeneralUtils.closeQuietly(dumpFile);
		}

		// bitmap holds the rebuilt copy on success and is null only after the fallback.
		return (bitmap != null ? bitmap : rc);
	}

	public static Bitmap.Config getBestBitmapConfig() {
		Bitmap.Config rc;

		int maxScreenSize = Math.max(AppContext.mResources.getDisplayMetrics().widthPixels,
				AppContext.mResources.getDisplayMetrics().heightPixels);
		// ARGB_4444 is chosen only if all three hold, e.g. a 1080x1920 screen gives a longer side
		// of 1920, which passes.
		if (Build.BOARD.contains("MSM8974") && maxScreenSize >= 1920 && (Build.VERSION.SDK_INT <= 18)) {
			// Snapdragon 800 CPUs & Adreno GPUs haben Probleme mit Speicher von Bitmaps im ARGB8888 Format
			rc = Bitmap.Config.ARGB_4444;
			SIGNificantLog.i("Significant", "Bitmaps, getBestBitmapConfig, Setting Bitmap.Config to Bitmap.Config.ARGB_4444 because on this device we have a SnapDragon 800 SoC with Adreno GPU with memory problems!");
		}
		else {
			rc = Bitmap.Config.ARGB_8888;
			SIGNificantLog.i("Significant", "Bitmaps, getBestBitmapConfig, Setting Bitmap.Config to Bitmap.Config.ARGB_8888.");
		}

		return rc;
	}

	public static Bitmap toWatermark(Bitmap orig, int alpha, int color) {
		// The paint's alpha fades the drawn pixels; orig is recycled afterwards, so callers must
		// use only the returned bitmap.
		Bitmap target = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), orig.getConfig());
		Paint p = new Paint();
		p.setColor(color);
		p.setAlpha(alpha);
		Canvas canvas = new Canvas(target);
		canvas.drawBitmap(orig, 0, 0, p);

		orig = dumpBitmap(orig);

		return target;
	}

	public static void logHeap() {
		// Dividing by 1048576 (2^20) gives megabytes.
		Double allocated = (double) Debug.getNativeHeapAllocatedSize() / ((double) 1048576);
		Double available = (double) Debug.getNativeHeapSize() / 1048576.0;
		Double free = (double) Debug.getNativeHeapFreeSize() / 1048576.0;

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		SIGNificantLog.d("debug. =================================");
		SIGNificantLog.d("debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		// These divisions are on longs, so the Java heap values are whole megabytes before
		// formatting.
		SIGNificantLog.d("debug.memory: allocated: " + df.format(Double.valueOf(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(Double.valueOf(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(Double.valueOf(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
	}

	/**
	 * Nearest-neighbour scaling to exactly dstWidth x dstHeight; native memory is freed when the
	 * result is taken.
	 */
	public static Bitmap scaleWithJNIBitmapholder(Bitmap src, int dstWidth, int dstHeight) {
		JniBitmapHolder h = new JniBitmapHolder();
		h.storeBitmap(src);
		h.scaleBitmap(dstWidth, dstHeight, JniBitmapHolder.ScaleMethod.NearestNeighbour);
		return h.getBitmapAndFree();
	}

	public static Bitmap rotate90CwWithJNIBitmapholder(Bitmap src) {
		JniBitmapHolder h = new JniBitmapHolder();
		h.storeBitmap(src);
		h.rotateBitmapCw90();
		return h.getBitmapAndFree();
	}

	public static Bitmap rotate90CcwWithJNIBitmapholder(Bitmap src) {
		JniBitmapHolder h = new JniBitmapHolder();
		h.storeBitmap(src);
		h.rotateBitmapCcw90();
		return h.getBitmapAndFree();
	}

	public static Bitmap rotate180WithJNIBitmapholder(Bitmap src) {
		JniBitmapHolder h = new JniBitmapHolder();
		h.storeBitmap(src);
		h.rotateBitmap180();
		return h.getBitmapAndFree();
	}

	public static NinePatchDrawable dumpNinePatch(NinePatchDrawable drawable) {
		NinePatchDrawable rc = null;

		return rc;
	}
}
