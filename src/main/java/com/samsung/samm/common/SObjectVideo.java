package com.samsung.samm.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.samsung.samm.lib.ams.ImageUtil;
import com.samsung.samm.lib.ams.VideoFileUtils;

/**
 * Represents embedded video objects in SAMM.
 *
 */
public class SObjectVideo extends SObject {
    /**
     * The thumbnail is held either as a bitmap or as a path, and setting one clears the other. The
     * source is videoPath for style 0 (normal) or videoUrl for style 1 (URL), and setting one
     * clears the other.
     */
    private int thumbnailMode;
    private String videoPath;
    private String videoUrl;
    private String thumbnailPath;
    private Bitmap thumbnailBitmap;

    /**
     * Creates a new instance for SObjectVideo.
     *
     * @param thumbnailMode
     *            Video thumbnail size mode.
     */
    public SObjectVideo(int thumbnailMode) {
        this.mStyle = 0;
        this.videoPath = null;
        this.videoUrl = null;
        this.thumbnailMode = thumbnailMode;
    }

    public SObjectVideo() {
        this.mStyle = 0;
        this.videoPath = null;
        this.videoUrl = null;
        // The no-argument constructor uses thumbnail mode 1.
        this.thumbnailMode = 1;
    }

    /**
     * Sets the style of a video object.
     *
     * @param style
     *            Video style (0: normal, 1: URL, 100)
     */
    @Override
    public boolean setStyle(int style) {
        if ((style == 0)
                || (style == 1)
                || (style == 100)) {
            mStyle = style;
        } else {
            Log.e("SAMMLibrary", "Undefined Video Style : " + style);
            return false;
        }
        return true;
    }

    /**
     * Sets the thumbnail bitmap image of a video object.
     *
     * @param thumbnailImage
     *            Thumbnail bitmap image of the video object. A null value results in failure.
     * @return true if success to set the bitmap image<br>
     *         false otherwise
     */
    public boolean setThumbnailImageBitmap(Bitmap thumbnailImage) {
        // Thumbnails can only be set in style 0 or 1. Set the style before calling this.
        if ((mStyle != 0)
                && (mStyle != 1)) {
            Log.e("SAMMLibrary", "Video style is not applicable. "
                    + "Set style as SAMM_VIDEOSTYLE_NORMAL or SAMM_VIDEOSTYLE_URL.");
            return false;
        }

        if (thumbnailImage == null) {
            return false;
        }
        // Bitmaps with zero or negative width or height are rejected.
        if ((thumbnailImage.getWidth() <= 0) || (thumbnailImage.getHeight() <= 0)) {
            return false;
        }
        // The bitmap is stored by reference. Clearing the path makes the getters use this bitmap.
        this.thumbnailBitmap = thumbnailImage;
        this.thumbnailPath = null;
        return true;
    }

    /**
     * Retrieves the thumbnail bitmap image of a video object.
     *
     * @return the bitmap image of the video object.
     */
    public Bitmap getThumbnailImageBitmap() {
        // A held bitmap takes priority over the path. A path-only thumbnail is decoded from disk
        // on every call and is not cached. Mode 3 decodes at full size, and every other mode
        // decodes scaled with 800 as both bounds.
        if (thumbnailBitmap != null) {
            return thumbnailBitmap;
        }
        if (thumbnailPath == null) {
            return null;
        }
        Bitmap bmp = null;
        if (thumbnailMode == 3) {
            bmp = decodeThumbnail(thumbnailPath, 1, null);
        } else {
            bmp = decodeThumbnail(thumbnailPath, 800, null);
        }
        return bmp;
    }

    /**
     * Retrieves the scaled thumbnail bitmap image of a video object.
     *
     * @return the bitmap image of the video object.
     */
    public Bitmap getThumbnailImageBitmap(int width, int height) {
        if (thumbnailBitmap != null) {
            return scaleThumbnail(thumbnailBitmap, thumbnailMode, width, height);
        } else if (thumbnailPath != null) {
            Bitmap bmp = null;
            if (thumbnailMode == 3) {
                bmp = decodeThumbnail(thumbnailPath, 1, null);
            } else {
                bmp = decodeThumbnail(thumbnailPath, 800, null);
            }
            return scaleThumbnail(bmp, thumbnailMode, width, height);
        }
        return null;
    }

    /**
     * Sets the full path of a thumbnail image of a video object.
     *
     * @param thumbnailPath
     *            Full path of the thumbnail bitmap image. An empty value or a null value results
     *            in failure.
     * @return true if success to set the the full path of image<br>
     *         false otherwise
     */
    public boolean setThumbnailImagePath(String thumbnailPath) {
        if ((mStyle != 0)
                && (mStyle != 1)) {
            Log.e("SAMMLibrary", "Video style is not applicable. "
                    + "Set style as SAMM_VIDEOSTYLE_NORMAL or SAMM_VIDEOSTYLE_URL.");
            return false;
        }

        // Only a path accepted by ImageUtil.isValidImagePath is stored. On failure the current
        // thumbnail is left as it was.
        if (ImageUtil.isValidImagePath(thumbnailPath)) {
            this.thumbnailPath = thumbnailPath;
            Bitmap oldBitmap = this.thumbnailBitmap;
            if (oldBitmap != null) {
                // The old bitmap is recycled because the path is now the source. Callers still
                // holding that bitmap must not draw it afterwards.
                oldBitmap.recycle();
            }
            this.thumbnailBitmap = null;
            return true;
        }
        return false;
    }

    /**
     * Retrieves the full path of a thumbnail image of a video object.
     *
     * @return Full path of a thumbnail image
     */
    public String getThumbnailImagePath() {
        return this.thumbnailPath;
    }

    /**
     * Styles other than 0 and 1 need no thumbnail. For 0 and 1, either a bitmap of positive size
     * or a path must be set. The path itself is not checked again here.
     */
    private boolean isThumbnailValid() {
        if ((mStyle == 0)
                || (mStyle == 1)) {
            if (thumbnailBitmap == null && thumbnailPath == null) {
                Log.e("SAMMLibrary", "Invalid thumbnail image!");
                return false;
            }
            if (thumbnailBitmap != null
                    && (thumbnailBitmap.getWidth() <= 0 || thumbnailBitmap.getHeight() <= 0)) {
                Log.e("SAMMLibrary", "Invalid thumbnail image!");
                return false;
            }
        }
        return true;
    }

    private Bitmap decodeThumbnail(String path, int size, BitmapFactory.Options outOption) {
        Bitmap bmp = null;

        if (outOption == null) {
            // Size 1 means full-resolution ARGB_8888 decoding. Any other size is used as both the
            // width and height bound for decodeScaledBitmap. Non-null options are passed straight
            // to decodeBitmap.
            if (size == 1) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither = false;
                opt.inJustDecodeBounds = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inPurgeable = true;
                bmp = ImageUtil.decodeBitmap(path, opt, true);
            } else {
                bmp = ImageUtil.decodeScaledBitmap(path, size, size, true);
            }
        } else {
            bmp = ImageUtil.decodeBitmap(path, outOption, true);
        }

        return bmp;
    }

    private Bitmap scaleThumbnail(Bitmap bmp, int thumbnailMode, int width, int height) {
        Bitmap ret_bmp = bmp;
        // A non-positive width or height returns the bitmap unscaled. Mode 0 scales to full size,
        // mode 1 to half and mode 2 to a quarter, so 400x300 in mode 1 gives 200x150. Other modes,
        // such as 3, are returned unscaled.
        if ((width > 0) && (height > 0)) {
            if (thumbnailMode == 2) {
                ret_bmp = ImageUtil.resizeBitmap(ret_bmp, width / 4, height / 4);
            } else if (thumbnailMode == 0) {
                ret_bmp = ImageUtil.resizeBitmap(ret_bmp, width, height);
            } else if (thumbnailMode == 1) {
                ret_bmp = ImageUtil.resizeBitmap(ret_bmp, width / 2, height / 2);
            }
        }
        return ret_bmp;
    }

    /**
     * Sets the full path of an embedded video file.
     *
     * @param videoPath
     *            Full path of the video file
     * @return true if success to set the full path of the video<br>
     *         false otherwise
     */
    public boolean setVideoPath(String videoPath) {
        // A file path is allowed only in style 0. Null is accepted here, but isVideoSourceValid
        // then fails.
        if (mStyle != 0) {
            Log.e("SAMMLibrary", "Video Style is not Normal. setStyle as SAMM_VIDEOSTYLE_NORMAL.");
            return false;
        }
        this.videoPath = videoPath;
        this.videoUrl = null;
        return true;
    }

    private boolean isVideoSourceValid() {
        if (((mStyle == 0) && (this.videoPath == null))
                || ((mStyle == 1) && (this.videoUrl == null))) {
            Log.e("SAMMLibrary", "Invalid video source!");
            return false;
        }
        // In style 0 the file must also have a recognised format, meaning getVideoFormat is not 0.
        // A URL is only checked for null. Style 100 always passes.
        return !((mStyle == 0) && (VideoFileUtils
                .getVideoFormat(this.videoPath) == 0));
    }

    public boolean isValidVideoData() {
        return isVideoSourceValid() && isThumbnailValid();
    }

    /**
     * Sets the URL for streaming embedded video file.
     *
     * @param videoURL
     *            URL of the video file to stream
     * @return true if success to set the url<br>
     *         false otherwise
     */
    public boolean setVideoURL(String videoURL) {
        // A URL is allowed only in style 1. It replaces any file path.
        if (mStyle != 1) {
            Log.e("SAMMLibrary",
                    "Video Style is not Normal. setStyle as SAMM_VIDEOSTYLE_URL.");
            return false;
        }
        this.videoUrl = videoURL;
        this.videoPath = null;
        return true;
    }

    @Override
    public SObject copyObject() {
        // The setters below succeed only when the result's mStyle allows them. If a setter fails,
        // the whole copy returns null.
        SObjectVideo result = new SObjectVideo(this.thumbnailMode);
        copyObjectGeneral(result);
        if (this.thumbnailPath == null) {
            if (this.thumbnailBitmap != null) {
                // The copy gets its own mutable ARGB_8888 bitmap, so recycling one object's
                // thumbnail does not affect the other.
                Bitmap thumbnailBmp = this.thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (!result.setThumbnailImageBitmap(thumbnailBmp)) {
                    return null;
                }
            }
        } else {
            // Setting the path leaves the copy without a thumbnail bitmap
            if (!result.setThumbnailImagePath(this.thumbnailPath)) {
                return null;
            }
        }
        // The setters clear each other's field, so normally at most one of these two branches
        // runs.
        if (this.videoPath != null) {
            if (!result.setVideoPath(this.videoPath)) {
                return null;
            }
        }
        if (this.videoUrl != null) {
            if (!result.setVideoURL(this.videoUrl)) {
                return null;
            }
        }
        return result;
    }
}
