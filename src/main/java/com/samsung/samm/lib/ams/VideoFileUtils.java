package com.samsung.samm.lib.ams;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

/**
 * The VideoFileUtils class provides utility functions for video files.
 */
public class VideoFileUtils extends LibraryObject {
    public VideoFileUtils() {
        super();
        attach(null);
    }

    /**
    * Gets the video format from the extension of a valid video file.
    * @param filePath The path of video want check.
    * @return 3 for 3gp, 4 for mp4, 5 for ts, 6 for webm, 7 for mkv,
    * 0 if the file is invalid or its format is unsupported.
    * @see VideoFileUtils
    */
    public static int getVideoFormat(String filePath) {
        // A null path fails validation first, so the substring below never sees null.
        if (!isValidVideo(filePath)) {
            Log.e("SAMMLibraryCore", "Invalid Video File");
            return 0;
        }

        // Takes the text after the last dot. A name without a dot yields the whole name, which
        // matches nothing. The comparisons ignore case, so "MP4" counts as mp4.
        String ext = filePath.substring(filePath.lastIndexOf(".") + 1);

        int videoFormat = 0;

        if (ext.compareToIgnoreCase("3gp") == 0) {
            videoFormat = 3;
        } else if (ext.compareToIgnoreCase("mp4") == 0) {
            videoFormat = 4;
        } else if (ext.compareToIgnoreCase("ts") == 0) {
            videoFormat = 5;
        } else if (ext.compareToIgnoreCase("webm") == 0) {
            videoFormat = 6;
        } else if (ext.compareToIgnoreCase("mkv") == 0) {
            videoFormat = 7;
        } else {
            Log.e("SAMMLibraryCore", "Unsupported video file format");
        }

        return videoFormat;
    }

    /**
     * Check whether video has some invalid data.
     * @param videoPath The path of video want check.
     * @return if the value is valid, the result is true, if not, the result is false.
     * @see VideoFileUtils
     */
    public static boolean isValidVideo(String videoPath) {
        if (videoPath == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // On API 10 and below, any file that setDataSource accepts counts as valid, with no
            // MIME check.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                return true;
            }
            // 12 is the MIME type metadata key
            String type = retriever.extractMetadata(12);
            // The MIME type must start with "video/" and have more after it. A bare "video/" is
            // rejected.
            if (type == null || type.indexOf("video/") != 0) {
                return false;
            }
            if (type.length() <= "video/".length()) {
                return false;
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return false;
        } catch (IndexOutOfBoundsException ioobe) {
            ioobe.printStackTrace();
            return false;
        } finally {
            // release runs on every path, including the early returns and the caught exceptions.
            retriever.release();
        }
        return true;
    }
}
