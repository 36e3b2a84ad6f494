package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.TaskType;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.Fonts;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ColorListAdapter;
import com.evberel.workstepcontroller.Task;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener,
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener
{
    private static TextView sEnvelopeTitle = null;
    private static TextView sBtnPage = null;

    private static View sBtnPagePrevious = null;
    private static View sBtnPageNext = null;

    /**
     * Sets the action bar subtitle to the pending and total task counts, including ad-hoc
     * rectangles when those are enabled as tasks. With no workstep task list the subtitle is
     * cleared.
     */
    private void updateTaskListCount()
    {
        boolean worstepTasksExisting;
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if (workstepDocument != null &&
                workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null &&
                workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)
        {
            worstepTasksExisting = true;
        }
        else
        {
            worstepTasksExisting = false;
        }
        if (worstepTasksExisting)
        {
            int NrTasksPending = 0;
            for (Task oneTask : workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
            {
                // Completed tasks and ReadAgreement tasks are not counted as pending.
                if (!oneTask.isCompleted() && oneTask.mType != TaskType.ReadAgreement)
                    NrTasksPending++;
            }
            // The total is taken from the full task list and then lowered by one when an agreement
            // task exists. This matches the pending loop, which never counts ReadAgreement tasks.
            // With 5 tasks, one of them the agreement, the total is 4.
            int NrTasks = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();
            if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null)
                NrTasks--;

            // Ad-hoc signature and picture rectangles count as tasks only in the standalone app
            // and only when the matching preference is on. The default comes from resources.
            boolean adhocSignatureTasks = AppContext.isStandaloneApp() &&
                                          AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));

            boolean adhocPictureTasks = AppContext.isStandaloneApp() &&
                                        AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks));

            int adhocTasks = 0;
            int adhocTasksPending = 0;
            if (adhocSignatureTasks)
            {
                for (SignatureRectangle oneRect : WorkstepDocumentHandler.mWorkstepDocument.mRects)
                {
                    if (oneRect.isSignatureAdhoc())
                    {
                        adhocTasks++;
                        if (oneRect.mIsCompleted)
                            adhocTasksPending++;
                    }
                }
            }
            // mPictureRects may be null and is skipped then; mRects is iterated without such a
            // check.
            if (adhocPictureTasks && WorkstepDocumentHandler.mWorkstepDocument.mPictureRects != null)
            {
                for (PictureRectangle oneRect : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects)
                {
                    if (oneRect.isPictureAdhoc())
                    {
                        adhocTasks++;
                        if (oneRect.mIsCompleted)
                            adhocTasksPending++;
                    }
                }
            }
            // adhocTasksPending is raised only for completed ad-hoc rectangles, so the difference
            // is the ad-hoc ones still open. With 3 ad-hoc rectangles and 1 completed, 2 are added
            // to the pending count.
            NrTasksPending += (adhocTasks - adhocTasksPending);
            NrTasks += adhocTasks;

            // With no tasks at all the subtitle is removed instead of showing a count of zero.
            if (NrTasks == 0)
                getSupportActionBar().setSubtitle(null);
            else
            {
                String taskListCount = String.format(getString(R.string.tasklistentries), NrTasksPending, NrTasks);
                getSupportActionBar().setSubtitle(taskListCount);
            }
        }
        else
            getSupportActionBar().setSubtitle(null);
    }

    @SuppressLint("NewApi")
    public void setWorkstepIconsVisibility(boolean visible)
    {
        // The flag is stored globally before invalidateOptionsMenu, so the rebuilt menu reads the
        // new value.
        AppMembers.sWorkstepIconsVisibility = visible;
        invalidateOptionsMenu();

        SIGNificantLog.d("setWorkstepIconsVisibility, rufe updateTaskListCount!");
        updateTaskListCount();
        updateGlobalSyncState();
    }

    /**
     * Acts only when sFinishAfterIntentProcessed is set, and then on AppContext.mCurrentActivity
     * rather than on a given instance.
     */
    static public void finishAfterIntentProcessed(boolean backIntentWasSuccessful)
    {
        if (AppMembers.sFinishAfterIntentProcessed)
        {
            int RESULT;
            if (backIntentWasSuccessful)
                RESULT = RESULT_OK;
            else
                RESULT = RESULT_CANCELED;

            AppContext.mCurrentActivity.setResult(RESULT);
            AppContext.mCurrentActivity.finish();
        }
    }

    /**
     * Always finishes the current activity. The document path goes back under the extra key,
     * together with OK or CANCELED.
     */
    static public void finishActivity(String OpenDocumentPath, boolean backIntentWasSuccessful)
    {
        int RESULT;
        if (backIntentWasSuccessful == true)
            RESULT = RESULT_OK;
        else
            RESULT = RESULT_CANCELED;
        /*
         * Save the data that shall be retrieved back to the main activity
         */
        Intent data = new Intent();

        data.putExtra("LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED", OpenDocumentPath);
        AppContext.mCurrentActivity.setResult(RESULT, data);
        AppContext.mCurrentActivity.finish();
    }

    public void switchAktZoomMode(float nTouchPointX, float nTouchPointY)
    {
        // Nothing to zoom without a current page and view.
        if (AppMembers.sDocumentView.getCurrentItem() < 0 || AppMembers.sDocumentView.getCurView() == null)
            return;


        if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation)
        {
            /*
             * do not allow zoom for freehand annotation!
             */
            return;
        }

        // Idle and Help background images are never zoomed.
        if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle
                || AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help)
            return;

        // The touch point becomes a 30x30 box, 15 px each side; a tap at (100,200) gives
        // (85,185)-(115,215) in screen coordinates.
        final int nRectBorder = 15;
        RectF lastTouchRectSrc = new RectF(nTouchPointX - nRectBorder,
                nTouchPointY - nRectBorder,
                nTouchPointX + nRectBorder, nTouchPointY + nRectBorder);
        /*
         * Translate that one onto the curView matrix
         */
        Matrix touchMatrix = new Matrix();
        // The inverted view matrix maps the box from screen into page coordinates, so it still
        // names the same page area after the zoom mode changes the matrix.
        AppMembers.sDocumentView.getCurMatrix().invert(touchMatrix);
        RectF lastTouchRect = new RectF();
        touchMatrix.mapRect(lastTouchRect, lastTouchRectSrc);

        /*
         * Toggle between full page and fit to width
         */
        if (AppMembers.sDocumentView.getCurView().mAktZoomMode == ZoomMode.FullPage)
            AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.Fit2Width;
        else
            AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullPage;

        if (AppMembers.sDocumentView.getCurrentItem() >= 0)
        {
            // Without a workstep document the pair is built as (1, current index), so document
            // reference 1 and the view index are used as they are. setPageBitmap takes the page
            // (value) first and the document reference (key) second.
            SIGNificantDataPair<Integer, Integer> docRefAndPageNr = WorkstepDocumentHandler.mWorkstepDocument != null ?
                    WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem()) :
                    new SIGNificantDataPair<>(1, AppMembers.sDocumentView.getCurrentItem());
            setPageBitmap(docRefAndPageNr.getValue(), docRefAndPageNr.getKey(), AppMembers.sDocumentView.getCurView().mAktZoomMode);
        }
        else
            AppMembers.sDocumentView.invalidate();

        // Switching to FullPage does no navigation; otherwise the view is moved so the tapped area
        // stays in sight.
        if (AppMembers.sDocumentView.getCurView().mAktZoomMode != ZoomMode.FullPage)
        {
            RectF mappedTouchRect = new RectF();
            // The stored page-space box is mapped back through the matrix as it is after the zoom
            // change, giving the screen rectangle to scroll to.
            AppMembers.sDocumentView.getCurMatrix().mapRect(mappedTouchRect, lastTouchRect);

            AppMembers.sDocumentView.navigateToRect(mappedTouchRect);
        }

        // The active form field is cleared 150 ms later, after this method has returned, not at
        // once. The Handler posts on the thread that called this method, and runOnUiThread makes
        // sure the view is touched on the UI thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DocumentImage.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // sDocumentView is read again here because it may have been set to null
                        // during the delay.
                        TouchImageViewPager documentImageViewPager = AppMembers.sDocumentView;
                        if (documentImageViewPager != null)
                            documentImageViewPager.unsetAktPdfFormField();
                    }
                });
                return;
            }
        }, 150);
    }

    private void setupGuiButtons()
    {
        // The views are kept in static fields so that the static updateNavigationBar can reach
        // them. They point to the views of the activity that ran this setup last.
        sBtnPage = findViewById(R.id.page);

        if (sBtnPage != null)
        {
            // Page info
            sBtnPage.setClickable(true);
            sBtnPage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Taps are ignored while no page bitmaps exist. The thumbnail list opens only
                    // in None or DocumentLock input mode, so it does not cut into annotation
                    // editing.
                    if (AppMembers.sDocumentView == null ||
                        AppMembers.sDocumentView.getBitmapRefVector() == null ||
                        AppMembers.sDocumentView.getBitmapRefVector().size() <= 0)
                        return;

                    InputMode inputMode = AppMembers.sDocumentView.getActInputMode();

                    if (inputMode == InputMode.None || inputMode == InputMode.DocumentLock)
                    {
                        ThumbnailHandler.sharedInstance().showThumbnailList();

                        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                            ThumbnailHandler.sharedInstance().mThumbnailListView.requestLayout();
                    }
                }
            });
        }

        // envelope title
        sEnvelopeTitle = findViewById(R.id.page_envelope_title);

        if (sEnvelopeTitle != null)
        {
            sEnvelopeTitle.setClickable(true);
            sEnvelopeTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (AppMembers.sDocumentView.getBitmapRefVector() == null || AppMembers.sDocumentView.getBitmapRefVector().size() <= 0)
                        return;

                    InputMode inputMode = AppMembers.sDocumentView.getActInputMode();

                    if (inputMode == InputMode.None || inputMode == InputMode.DocumentLock)
                    {
                        ThumbnailHandler.sharedInstance().showThumbnailList();
                        ThumbnailHandler.sharedInstance().mThumbnailListView.requestLayout();
                    }
                }
            });
        }

        TextAnnotateHandler.setupGuiButtons(this);
        FreehandAnnotationHandler.sharedInstance().setupGuiButtons(this);
        PictureAnnotationHandler.sharedInstance().setupGuiButtons(this);


        float ScreenDiagonal = Calculate.CalcScreenDiagonal(getResources());
        int SPINNER_TEXT_LAYOUT;
        int SPINNER_DROPDOWN_TEXT_LAYOUT;
        // Screens below the smartphone diagonal limit get the smaller spinner layouts.
        if (ScreenDiagonal >= FeatureDetector.MAX_SMARTPHONE_SCREENDIAGONAL)
        {
            SPINNER_TEXT_LAYOUT = android.R.layout.simple_spinner_item;
            SPINNER_DROPDOWN_TEXT_LAYOUT = android.R.layout.simple_spinner_item;

        }
        else
        {
            SPINNER_TEXT_LAYOUT = R.layout.spinner_small;
            SPINNER_DROPDOWN_TEXT_LAYOUT = R.layout.spinner_extra_small;
        }

        /*
         * Show font types in spinner
         */
        final Spinner spinner = findViewById(R.id.spinnerFont);

        // The selected position of this spinner is used as an index into
        // font_familynameValuesArray in the style handlers. Both arrays must therefore have the
        // same length and order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.font_namesArray, SPINNER_TEXT_LAYOUT);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new FontSelectListener());

        /*
         * Show font sizes in spinner
         */

        Spinner spinnerFontSize = findViewById(R.id.spinnerFontSize);
        ArrayAdapter<Integer> adapterFontSize = new ArrayAdapter<Integer>(this, SPINNER_DROPDOWN_TEXT_LAYOUT);

        int[] font_sizes = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);

        // toObject boxes the int[] into Integer[] for the adapter. The same array is passed on to
        // choose the default size, so list positions and values stay in step.
        adapterFontSize.addAll(ArrayUtils.toObject(font_sizes));
        adapterFontSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFontSize.setAdapter(adapterFontSize);
        spinnerFontSize.setOnItemSelectedListener(new FontSizeSelectListener());

        // 12 is kept if the resource lookup throws.
        int nDefaultTextAnnoFontSize = 12;
        try
        {
            nDefaultTextAnnoFontSize = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
        }
        catch (Exception E)
        {
        }
        TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(spinnerFontSize, nDefaultTextAnnoFontSize, font_sizes);

        /*
         * Show font colors in spinner
         */
        Spinner spinnerFontColor = findViewById(R.id.spinnerFontColor);


        spinnerFontColor.setAdapter(new ColorListAdapter(this, R.array.color_palette_predefined_colors, R.array.color_palette_color_names));
        spinnerFontColor.setOnItemSelectedListener(new FontColorSelectListener());

        // Black is kept if the resource lookup throws.
        int nDefaultTextAnnoColor = Color.BLACK;
        try
        {
            nDefaultTextAnnoColor = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
        }
        catch (Exception E)
        {
        }
        TextAnnotateHandler.setTextAnnotationFontColorInSpinner(spinnerFontColor, nDefaultTextAnnoColor);


        // Handler for bold
        final Button butBold = findViewById(R.id.boldButton);
        butBold.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Button btnBold = findViewById(R.id.boldButton);
                final Button btnItalic = findViewById(R.id.italicButton);
                Typeface fontBold = btnBold.getTypeface();
                Typeface fontItalic = btnItalic.getTypeface();
                int nTextFontStyle;
                final EditText editText = findViewById(R.id.textinput);

                // Toggle bold
                if (fontBold != null && fontBold.isBold())
                {
                    nTextFontStyle = Typeface.NORMAL;
                    btnBold.setTypeface(Typeface.defaultFromStyle(nTextFontStyle), nTextFontStyle);
                    /*
                     * bold off, italic on?
                     */
                    if (fontItalic != null && fontItalic.isItalic())
                        nTextFontStyle = Typeface.ITALIC;

                    btnBold.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
                }
                else
                {
                    nTextFontStyle = Typeface.BOLD;
                    btnBold.setTypeface(Typeface.defaultFromStyle(nTextFontStyle), nTextFontStyle);
                    /*
                     * bold on, italic on as well
                     */
                    if (fontItalic != null && fontItalic.isItalic())
                        nTextFontStyle = Typeface.BOLD_ITALIC;

                    btnBold.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
                }

                final Spinner spinner = findViewById(R.id.spinnerFont);

                Typeface newFont = Fonts.getFontFromFontFamilyName(AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[spinner.getSelectedItemPosition()], nTextFontStyle);

                // Set new font also on text input field
                editText.setTypeface(newFont);

                if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null && AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
                {
                    // only update if not selected or selected and bold was changed
                    if (!AppMembers.sDocumentView.isAktTextAnnotationSelected() || AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isBold() != newFont.isBold())
                    {
                        // only set the new typeface, if either text annotation was not selected or if it is selected, only use it if bold status has changed (to avoid font changes on just selected field)
                        if (AppMembers.sDocumentView.isAktTextAnnotationSelected())
                        {
                            // A new timestamp marks the change. The text rectangles are rebuilt
                            // because the glyph metrics change with the style.
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                            AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(newFont);
                            AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                            AppMembers.sDocumentView.invalidate();
                        }
                    }
                }
            }
        });

        // Make toggle-button long enough to show italics
        Button butItalic = findViewById(R.id.italicButton);
        butItalic.setMinEms(2);

        // Handler for italic
        butItalic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Button btnBold = findViewById(R.id.boldButton);
                final Button btnItalic = findViewById(R.id.italicButton);
                Typeface fontBold = btnBold.getTypeface();
                Typeface fontItalic = btnItalic.getTypeface();
                final EditText editText = findViewById(R.id.textinput);
                int nTextFontStyle;

                // Toggle italic
                if (fontItalic != null && fontItalic.isItalic())
                {
                    nTextFontStyle = Typeface.NORMAL;
                    btnItalic.setTypeface(Typeface.defaultFromStyle(nTextFontStyle), nTextFontStyle);
                    /*
                     * Italic switched off, but bold on?
                     */
                    if (fontBold != null && fontBold.isBold())
                        nTextFontStyle = Typeface.BOLD;

                    btnItalic.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_background));
                }
                else
                {
                    nTextFontStyle = Typeface.ITALIC;
                    btnItalic.setTypeface(Typeface.defaultFromStyle(nTextFontStyle), nTextFontStyle);
                    /*
                     * Italic on, bold on?
                     */
                    if (fontBold != null && fontBold.isBold())
                        nTextFontStyle = Typeface.BOLD_ITALIC;

                    btnItalic.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.text_annotation_style_button_pressed_background));
                }

                final Spinner spinner = findViewById(R.id.spinnerFont);

                Typeface newFont = Fonts.getFontFromFontFamilyName(AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[spinner.getSelectedItemPosition()], nTextFontStyle);
                editText.setTypeface(newFont);

                if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null && AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
                {
                    // only update if not selected or selected and italic was changed
                    if (!AppMembers.sDocumentView.isAktTextAnnotationSelected() || AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isItalic() != newFont.isItalic())
                    {
                        // Only a selected annotation gets the new typeface; otherwise only the
                        // input field changes.
                        if (AppMembers.sDocumentView.isAktTextAnnotationSelected())
                        {
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                            AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(newFont);
                            AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                            AppMembers.sDocumentView.invalidate();
                        }
                    }
                }
            }
        });

        updateDownloadTextAndIcon();

        FormFillingHandler.init(this);
    }

    /*
     * Update two things:
     * 1.) the current position of the page within the document
     * 2.) the displayed position of the page within the envelope
     */
    public static void updateNavigationBar(int nPage, int nTotalPages)
    {
        // nPage and nTotalPages are 1-based. If either is below 1, all navigation views are
        // hidden.
        if (nPage >= 1 && nTotalPages >= 1)
        {
            /*
             * Update page 1-based
             * SIGNificantDataPair has the following structure:  < nDocumentReference, nPageNumberInDocumentReference >
             * ScrollbarPos is 0-based, so add 1
             */
            SIGNificantDataPair<Integer, Integer> docTuple = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(nPage - 1);
            if (sBtnPage != null && WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes())
            {
                ArrayList<Integer> envelopePageCounts = WorkstepDocumentHandler.mWorkstepDocument.getEnvelopePageCounts();

                // The value + 1 shows a 1-based page. The key - 1 indexes the 0-based envelope
                // list. For document reference 2 and page index 1 this shows "2/" followed by the
                // page count at position 1.
                sBtnPage.setText(Integer.valueOf((Integer) docTuple.getValue() + 1).toString() + "/" + envelopePageCounts.get(docTuple.getKey() - 1));
            }
            else if (sBtnPage != null)
                sBtnPage.setText(Integer.valueOf(nPage).toString() + "/" + Integer.valueOf(nTotalPages).toString());


            if (sBtnPage != null)
                sBtnPage.setVisibility(View.VISIBLE);

            if (sEnvelopeTitle != null)
            {
                if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes())
                {
                    ArrayList<String> envelopeNames = WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeNames();

                    // Uses the same key - 1 indexing as the page counts, so both lists must be
                    // ordered by document reference.
                    sEnvelopeTitle.setText(envelopeNames.get(docTuple.getKey() - 1));
                    sEnvelopeTitle.setVisibility(View.VISIBLE);
                }
                else
                    sEnvelopeTitle.setVisibility(View.GONE);
            }

            if (sBtnPageNext != null)
            {
                // Next is hidden on the last page and previous on the first.
                if (nPage < nTotalPages)
                    sBtnPageNext.setVisibility(View.VISIBLE);
                else
                    sBtnPageNext.setVisibility(View.GONE);
            }
            if (sBtnPagePrevious != null)
            {
                if (nPage > 1)
                    sBtnPagePrevious.setVisibility(View.VISIBLE);
                else
                    sBtnPagePrevious.setVisibility(View.GONE);
            }

        }
        else
        {
            if (sBtnPage != null)
                sBtnPage.setVisibility(View.GONE);
            if (sEnvelopeTitle != null)
                sEnvelopeTitle.setVisibility(View.GONE);

            if (sBtnPageNext != null)
                sBtnPageNext.setVisibility(View.GONE);
            if (sBtnPagePrevious != null)
                sBtnPagePrevious.setVisibility(View.GONE);
        }

        // The parent is laid out again because the page text and visibility may have changed its
        // width.
        if (sBtnPage != null)
            sBtnPage.getParent().requestLayout();

        return;

    }
}
