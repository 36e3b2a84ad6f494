/*
 * Offers a spinner of stroke widths for freehand annotations, in either normal or highlighting
 * mode. A PenWidthAdapter fills it, and its color and selected width start from the shared
 * FreehandAnnotationHandler. Constructors that receive attributes read useHighlightingMode before
 * initialize, so that initialize picks the width array and handler values that match the mode.
 * Later, setPenColor and setPenWidth update the same adapter in place.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.PenWidthAdapter;

/**
 * Class {@link FreehandAnnotationWidthSpinner} extends {@link AppCompatSpinner}
 * to implement a spinner for the selection of a freehand annotation stroke
 * width.
 */
public class FreehandAnnotationWidthSpinner extends AppCompatSpinner {
    /**
     * Only read inside initialize, which runs during construction. Changing the flag afterwards
     * does not rebuild the adapter or reload the width list.
     */
    public boolean mUseHighlightingMode = false;

    /**
     * No attributes are read here, so the spinner always starts in normal mode.
     */
    public FreehandAnnotationWidthSpinner(Context context) {
        super(context);

        initialize();
    }

    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attr) {
        super(context, attr);

        handleCustomAttributes(context, attr, 0);

        initialize();
    }

    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);

        handleCustomAttributes(context, attr, defStyleAttr);

        initialize();
    }

    /**
     * This constructor skips handleCustomAttributes, so the spinner stays in normal mode whatever
     * the attribute set holds.
     */
    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attr, int defStyleAttr, int mode) {
        super(context, attr, defStyleAttr, mode);

        initialize();
    }

    @SuppressLint("NewApi")
    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attr, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attr, defStyleAttr, mode, popupTheme);

        handleCustomAttributes(context, attr, defStyleAttr);

        initialize();
    }

    /**
     * The mode decides two things: which width array the adapter lists, and whether the handler's
     * highlight or normal color and width are loaded. The adapter must be set before setSelection,
     * because the position comes from the adapter.
     */
    private void initialize() {
        PenWidthAdapter adapter;
        if (mUseHighlightingMode) {
            adapter = new PenWidthAdapter(R.array.freehand_annotation_highlightpen_width);
        } else {
            adapter = new PenWidthAdapter(R.array.freehand_annotation_pen_width);
        }

        int color = 0;
        int penWidth = 0;
        if (mUseHighlightingMode) {
            color = FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightColor();
            penWidth = FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightPenWidth();
        } else {
            color = FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationColor();
            penWidth = FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationPenWidth();
        }
        adapter.setColor(color);
        adapter.setPenWidth(penWidth);

        setAdapter(adapter);
        // Selects the entry at the position the adapter reports for the handler's current width.
        setSelection(adapter.getPosition(penWidth));
    }

    private void handleCustomAttributes(Context context, AttributeSet attr, int defStyleAttr) {
        // No default style resource is passed. If the attribute is missing, the flag reads as
        // false.
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.Significant_FreehandAnnotationWidthSpinner, defStyleAttr,
                0);

        try {
            mUseHighlightingMode = a.getBoolean(R.styleable.Significant_FreehandAnnotationWidthSpinner_useHighlightingMode, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally returns the TypedArray even when reading the attribute throws.
            a.recycle();
        }
    }

    /**
     * Sets the {@code penColor}, used as the indicator color.
     * 
     * @see #setPenWidth(int)
     */
    public void setPenColor(int penColor) {
        // Nothing is done when no adapter is set.
        PenWidthAdapter adapter = (PenWidthAdapter) getAdapter();
        if (adapter != null) {
            adapter.setColor(penColor);
        }
    }

    /**
     * Sets the {@code penWidth}, used as the indicator width.
     * 
     * @see #setPenColor(int)
     */
    public void setPenWidth(int penWidth) {
        PenWidthAdapter adapter = (PenWidthAdapter) getAdapter();
        if (adapter != null) {
            adapter.setPenWidth(penWidth);
            // Moves the selection to the new width, so the chosen entry matches the indicator.
            setSelection(adapter.getPosition(penWidth));
        }
    }
}
