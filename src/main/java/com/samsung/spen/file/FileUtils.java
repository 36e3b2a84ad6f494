/*
 * Writes a bitmap to a file as PNG and deletes files; both methods are static and return early on
 * null paths without throwing.
 */
package com.samsung.spen.file;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {

    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return false;
        }

        File file = new File(path);

        // An existing file is removed first so that createNewFile starts fresh; if that delete
        // fails, nothing is written and the method returns false.
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }

        boolean isCreated = false;
        boolean isCompressed = false;
        boolean isClosed = false;

        // Creation, compression and closing each set their own flag, and true is returned only
        // when all three succeed. For example, a flush error leaves isClosed false and gives false
        // even though the PNG bytes were written.
        try {
            isCreated = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 does not change the output.
            isCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                    isClosed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed flush or close gets a second close attempt, but isClosed stays
                    // false either way.
                    try {
                        outputStream.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
        }

        if (!isCreated || !isCompressed || !isClosed) {
            return false;
        }

        return true;
    }

    public static void deleteFile(String fileName) {
        if (fileName == null) {
            return;
        }

        File file = new File(fileName);
        // Only regular files are deleted; directories and missing paths are skipped silently, and
        // a failed delete is logged instead of reported to the caller.
        if (file.isFile()) {
            if (!file.delete()) {
                Log.e("SAMMUtils", "Delete File Error");
            }
        }
    }
}
