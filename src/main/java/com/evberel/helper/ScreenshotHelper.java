/*
 * Captures the current activity's root view as a PNG into one of two fixed internal files,
 * selected by forIssueReport. Returns that file, or null if any step fails.
 */
package com.evberel.helper;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotHelper {

    public static File generateAppScreenshot(boolean forIssueReport) {
        File screenshotToSave = null;
        File absScreenshotFile = forIssueReport ?    AbsoluteFile.getAbsoluteInternalAppDirPath2IssueReportScreenshot() :
                                                    AbsoluteFile.getAbsoluteInternalAppDirPath2AppScreenshot();
        FileOutputStream fos = null;
        Bitmap map = null;
        try {
            if (!absScreenshotFile.exists())
                absScreenshotFile.createNewFile();

            View v1 = AppContext.mCurrentActivity.getWindow().getDecorView().getRootView();
            // The drawing cache is enabled only long enough to copy it into a new Bitmap, then
            // disabled again.
            v1.setDrawingCacheEnabled(true);
            map = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            fos = new FileOutputStream(absScreenshotFile);
            map.compress(Bitmap.CompressFormat.PNG, 100, fos);

            screenshotToSave = absScreenshotFile;

        } catch (Exception e) {
            e.printStackTrace();
            // Deletes the file on failure so that no partial screenshot is left behind.
            absScreenshotFile.delete();

        } finally {
            // Runs on both paths: it releases the bitmap and closes the stream, even when either
            // is still null.
            Bitmaps.dumpBitmap(map);
            GeneralUtils.closeQuietly(fos);
        }

        return screenshotToSave;
    }
}
