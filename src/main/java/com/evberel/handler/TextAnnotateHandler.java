package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Static helpers for the text annotation editor and for burning stored text annotations into page
 * images while offline.
 */
public class TextAnnotateHandler
{
    // Konstanten oder so.
    private final static int BUTTON_DISABLED_ALPHA = 125;
    /**
     * Alpha values run from 0 to 255, so the disabled accept button is drawn at about half
     * opacity.
     */
    private final static int BUTTON_ENABLED_ALPHA = 255;


    /**
     * Held statically so allowAcceptTextAnnotation can reach it; it stays null until
     * setupGuiButtons has run, and until then toggling does nothing.
     */
    private static ImageButton sAcceptTextAnnotButton;


    // Funktionen
    public static void openTextAnnotation()
    {
        // Needs both an open workstep document and a document view; otherwise nothing happens.
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView != null)
        {
            if (AppMembers.sDocumentView.getCurrentItem() >= 0)
            {
                // Thumbnail Leiste ausblenden
                if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                {
                    ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
                }

                // Both rectangle-creation flags are cleared so only the text annotation mode is
                // active once the editor opens.
                AppMembers.sDocumentView.mCreateNewAktRect = false;

                AppMembers.sDocumentView.mCreateNewPictureRect = false;

                // -> evtl. alte Textannotation weg und nicht speichern //
                AppMembers.sDocumentView.unsetAktTextAnnotation();

                // The editor receives the current visibility of the edit view.
                AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility());

                // eigenen Hint anzeigen
                SIGNificantToast.makeText(AppContext.mContext, R.string.hint_textannotation, Toast.LENGTH_LONG).show();
            }
        }
    }


    public static void setupGuiButtons(final DocumentImage documentImage)
    {
        // Prefer the view's own input field and look it up in the layout only when it is missing;
        // if neither exists, no watcher is attached.
        EditText textinput = AppMembers.sDocumentView.mTextinput;
        if (textinput == null)
        {
            textinput = (EditText) documentImage.findViewById(R.id.textinput);
        }
        if (textinput != null)
        {
            textinput.addTextChangedListener(AppMembers.sDocumentView.mTextWatcher);
        }

        sAcceptTextAnnotButton = (ImageButton) documentImage.findViewById(R.id.textannotation_ok);
        ImageButton aCancelTextAnnotButton = (ImageButton) documentImage.findViewById(R.id.textannotation_cancel);

        sAcceptTextAnnotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // speichere Textannotation dauerhaft ab //
                if (AppMembers.sDocumentView.getCurView() != null)
                {
                    AppMembers.sDocumentView.getCurView().saveTextAnnotation(false, false, true);
                }

                // Workstep icons come back even when there is no current view to save into.
                documentImage.setWorkstepIconsVisibility(true);
            }
        });

        aCancelTextAnnotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelTextAnnotationEdit();
            }
        });
    }


    public static void setTextAnnotationFontSizeInSpinner(Spinner fontSizeSelectionSpinner, int selectedTextSizeValue)
    {
        final Resources resources = AppContext.mResources;
        int[] availableFontSizes = resources.getIntArray(R.array.font_sizesValuesArray);

        setTextAnnotationFontSizeInSpinner(fontSizeSelectionSpinner, selectedTextSizeValue, availableFontSizes);
    }


    /**
     * The first entry equal to the value is selected, so the spinner entries must follow the array
     * order; with no match the selection stays unchanged.
     */
    public static void setTextAnnotationFontSizeInSpinner(Spinner fontSizeSelectionSpinner, int selectedTextSizeValue, int[] availableFontSizes)
    {
        for (int i = 0; i < availableFontSizes.length; i++)
        {
            if (selectedTextSizeValue == availableFontSizes[i])
            {
                fontSizeSelectionSpinner.setSelection(i);
                break;
            }
        }
    }


    public static void setTextAnnotationFontColorInSpinner(Spinner colorSelectionSpinner, int selectedTextColorValue)
    {
        final Resources resources = AppContext.mResources;
        int[] predefinedTextColors = resources.getIntArray(R.array.color_palette_predefined_colors);

        setTextAnnotationFontColorInSpinner(colorSelectionSpinner, selectedTextColorValue, predefinedTextColors);
    }


    public static void setTextAnnotationFontColorInSpinner(Spinner colorSelectionSpinner, int selectedTextColorValue, int[] predefinedTextColors)
    {
        // check for default color //
        try
        {
            AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
        }
        catch (Exception e)
        {
        }

        // Same rule as for font sizes: first matching palette index wins, no match leaves the
        // spinner as it is.
        for (int i = 0; i < predefinedTextColors.length; i++)
        {
            if (selectedTextColorValue == predefinedTextColors[i])
            {
                colorSelectionSpinner.setSelection(i);
                break;
            }
        }
    }


    /**
     * Draws every valid annotation into its page bitmap, stores each touched page as a PNG, and
     * saves the request data and document.
     */
    public static void offlineTextAnnotate(WorkstepWebserviceRequestData wsRequestData, WorkstepDocument wsDocument)
    {
        // With no annotations, nothing is flushed, renamed or saved.
        if (wsRequestData.mTextAnnotations != null && wsRequestData.mTextAnnotations.size() > 0)
        {
            // falls es noch Änderungen vom bisherigen Aktiven Dokument gibt, diese vorher abspeichern », irgendwo stecken vielleicht temporäre Änderungen //
            if (wsDocument == WorkstepDocumentHandler.mWorkstepDocument)
            {
                // For the displayed document, pending view edits are stored first so the rendering
                // includes them; the pair's value is the page and its key the document reference.
                SIGNificantDataPair<Integer, Integer> offlineOffsetAndDocRefNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(wsDocument, offlineOffsetAndDocRefNumber.getValue(), offlineOffsetAndDocRefNumber.getKey());
            }

            // erzeuge einen neuen String für die WsDocumentFile, damit das alte Image gelöscht wird wenn save2disk ausgeführt wird. Und sichergestellt ist das es ein neues Image ist //
            wsDocument.generateNewOfflineFilename();

            // One canvas and paint are reused for all pages; the canvas is rebound to each page
            // bitmap before drawing.
            Canvas canvasObject = new Canvas();
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // mTextAnnotations sortieren, damit alles in der richtigen Reihenfolge passiert!
            Collections.sort(wsRequestData.mTextAnnotations);

            boolean canvasInit = false;
            Bitmap bitMap = null;
            // Starts as a copy of all annotations; only invalid annotations that matched a page
            // are taken out of it.
            ArrayList<TextAnnotation> remainingTextAnnotations = new ArrayList<>(wsRequestData.mTextAnnotations);
            // Shared across pages: the inner loop resumes where the previous page stopped, so this
            // walk relies on the sort above putting annotations in page order.
            int j = 0;

            for (int i = 0; i < wsDocument.mBitmapRefVector.size(); i++)
            {
                SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = wsDocument.getDocRefAndPageNumberForDocumentIndex(i);

                int pageNumber;
                int docRefNumber;

                // Stops at the first annotation not on page i, so an annotation matching no page
                // here blocks all after it.
                for (; j < wsRequestData.mTextAnnotations.size(); j++)
                {
                    TextAnnotation textAnnotation = wsRequestData.mTextAnnotations.get(j);
                    pageNumber = textAnnotation.mPage;
                    docRefNumber = textAnnotation.mDocRefNumber;

                    // für jedes Dokument Textannotation anbringen lassen!
                    if (pageNumber == docRefAndPageNumber.getValue() + 1 && docRefNumber == docRefAndPageNumber.getKey())
                    {
                        // The background is prepared lazily, only for pages with a matching
                        // annotation; a null bitmap leaves the flag false, so the next annotation
                        // tries again.
                        if (!canvasInit)
                        {
                            bitMap = Draw.prepareBackgroundCanvas(canvasObject, wsDocument.mBitmapRefVector.elementAt(i));
                            if (bitMap != null)
                            {
                                canvasInit = true;
                            }
                        }

                        if (textAnnotation.mValid && canvasInit)
                        {
                            paint.set(textAnnotation.mPaint);

                            // The stored text size is scaled into page pixels, e.g. size 12 under
                            // a matrix scale of 2 is drawn at 24.
                            float factor = TouchImageView.getScaleFromMatrix(textAnnotation.mDocmatrix);
                            paint.setTextSize(textAnnotation.mPaint.getTextSize() * factor);

                            // mDocPos holds the baseline position in page bitmap coordinates.
                            canvasObject.drawText(textAnnotation.mText, textAnnotation.mDocPos[0], textAnnotation.mDocPos[1], paint);

                            // diese textannotation ist somit fertig und muss nicht mehr via disk übertragen werden //
                            wsDocument.mWorkstepInfo.offlineCompleteAddTypeWriter(textAnnotation);
                        }
                        else if (!textAnnotation.mValid)
                        {
                            remainingTextAnnotations.remove(textAnnotation);
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                // die fertig annotierte Seite einmal als Bild abspeichern //
                if (canvasInit == true)
                {
                    // One file per page index, the name ending in "_", the index and the png
                    // format name, under the document's new save path.
                    File workstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wsDocument.getPath4Saving2Disk() + "_" + i + "." + GfxFormats.png.toString());
                    FileOutputStream fileOutputStream = null;
                    boolean pageWritten = false;
                    try
                    {
                        fileOutputStream = new FileOutputStream(workstepFile);
                        // PNG is lossless, so the quality value of 100 has no effect.
                        pageWritten = bitMap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                    finally
                    {
                        GeneralUtils.closeQuietly(fileOutputStream);
                    }

                    final WorkstepDocument workstepDocument = wsDocument;

                    // Invalidation must run on the UI thread and only when that document is still
                    // the one shown.
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (WorkstepDocumentHandler.mWorkstepDocument == workstepDocument)
                            {
                                // invalidaten damit die neue Anzeige gezeichnet wird!
                                if (AppMembers.sDocumentView != null)
                                {
                                    AppMembers.sDocumentView.invalidate();
                                }
                            }
                        }
                    });

                    if (pageWritten)
                    {
                        BitmapReference cacheBitmapReference = wsDocument.mBitmapRefVector.get(i);
                        cacheBitmapReference.setCached2Disk(true);
                        cacheBitmapReference.setPath2File(workstepFile.getAbsolutePath());
                    }

                    // Reset so the next page gets its own background bitmap.
                    canvasInit = false;
                }
            }

            wsRequestData.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;

            // für Standalone ist das nicht notwendig, das noch an den Server zu senden //
            if (!AppContext.isStandaloneApp())
            {
                wsRequestData.generateTransactionInformation(wsDocument);
            }

            // The remaining list replaces the request's annotations and the document's own list.
            wsRequestData.mTextAnnotations = remainingTextAnnotations;

            // und ab in die DB damit //
            wsDocument.setWorkstepWebserviceRequestData(wsRequestData);
            wsDocument.setTextAnnotations(remainingTextAnnotations);

            // dieser hier speichert die WsDocumentFile und auch die Datenbank damit alles nachher stimmt //
            WorkstepDocumentHandler.saveWorkstepDocument2File(wsDocument, false);
        }
    }


    public static void cancelTextAnnotationEdit()
    {
        if (AppMembers.sDocumentView == null)
        {
            return;
        }

        // wenn das Textfeld gar nicht angezeigt wird breche hier schon ab //
        if (!AppMembers.sDocumentView.isTextAnotationEditorShown())
        {
            return;
        }

        SIGNificantLog.d("DocumentImage, cancelTextAnnotationEdit, abbruch, mache nur alles zu!!");

        // selbst wenn die Textannotation zuvor schon gezeichnet wurde, aber man nicht auf speichern geht, so ist mValid noch auf false, wie es die aktuelle speichermethode erwartet //
        // diese Textannotation wird dann gelöscht, wenn man nun nen anderes Dokument öffnet! Deswegen hier man abfragen, ob diese begonnen wurde oder nicht, wenn es abgebrochen wird //

        // Editfeld ausblenden!!!
        AppMembers.sDocumentView.hideEditTextAnnotation();

        // falls es eine frisch errochene Text Annotation ist, ist Backup null und damit wird Aktnotation aus der liste entfernt! //
        if (AppMembers.sDocumentView.mBackupTextAnno != null)
        {
            AppMembers.sDocumentView.removeAktTextAnnotation(false);

            // war schon Text annotiert, und soll nun neu Textannotiert werden!!!
            {
                // The edited annotation has already been removed, so a copy of the valid backup
                // goes back into the list.
                if (AppMembers.sDocumentView.mBackupTextAnno.mValid)
                {
                    // super tricky! da man beim abbrechen einer Neuen Textannotation schon das rereferenzierte (mValid ist true!) Bitmap dieser entfernt hat, muss man dies nun »etwas« hacky »rückgänig« machen
                    SIGNificantLog.d("DocumentImage, editTextAnnotationCancelButton, hole Backup zurück!");
                    AppMembers.sDocumentView.mTextAnnotations.add(new TextAnnotation(AppMembers.sDocumentView.mBackupTextAnno));
                }

                // Cleared so a later cancel cannot restore the same backup again.
                AppMembers.sDocumentView.mBackupTextAnno = null;
            }
        }
        else
        {
            AppMembers.sDocumentView.removeAktTextAnnotation(false);
        }

        // hier wird außerdem die WsDocumentFile mit WsRequestData berichtigt
        AppMembers.sDocumentView.updateTextAnnotations(null, null, AppMembers.sDocumentView.getCurrentItem());


        AppMembers.sDocumentView.invalidate();
    }


    /**
     * setImageAlpha needs API level 16.
     */
    @SuppressLint("NewApi")
    public static void allowAcceptTextAnnotation(boolean allowAcceptTextAnnot)
    {
        if (sAcceptTextAnnotButton != null)
        {
            // EditTextInput kann erst weiterführen, wenn Text vorhanden ist //
            sAcceptTextAnnotButton.setEnabled(allowAcceptTextAnnot);
            sAcceptTextAnnotButton.setClickable(allowAcceptTextAnnot);
            sAcceptTextAnnotButton.setImageAlpha(allowAcceptTextAnnot ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA);
        }
    }
}
