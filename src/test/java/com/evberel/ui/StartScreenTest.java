/*
 * Runs the launcher under Robolectric's native graphics, which draw real pixels. It gathers every
 * visible non-empty text, including those of a dialog if one is showing. It prints the texts,
 * fails if none were found and saves a 1080x1920 PNG of the activity window. collectTexts walks
 * the view tree depth-first, and writePng lays out and draws a view into a bitmap.
 */
package com.evberel.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): runs the launcher as Android would, writes target/start-screen.png
 * and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    @Test
    public void launcherShowsStartScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If a dialog is showing, its texts live in a separate window, so that window's decor view
        // is read as well.
        View root = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        // The dialog window is read only when it is a different view, so activity texts are not
        // collected twice.
        if (root != activity.getWindow().getDecorView()) {
            collectTexts(root, texts);
        }
        System.out.println("Start screen texts: " + texts);
        assertFalse(texts.isEmpty());
        // Only the activity window is drawn into the PNG, so a dialog in its own window does not
        // appear in the image.
        writePng(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
    }

    static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, so INVISIBLE or GONE screens
        // add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are collected; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void writePng(View view, File file) throws Exception {
        // EXACTLY specs force the root to exactly 1080x1920 whatever its layout asks for.
        int width = 1080, height = 1920;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs creates target if it is missing; the path always has a parent, so getParentFile
        // is not null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; try-with-resources closes
            // the file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
