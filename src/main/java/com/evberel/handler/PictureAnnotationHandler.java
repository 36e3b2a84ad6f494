/*
 * Runs the picture annotation flow for the document view. An image comes from the camera, the
 * gallery or a named file and is loaded into the picture source view, where the user zooms and
 * rotates it. On accept, the image is placed into the selected picture rectangle and committed in
 * one of three ways: a web service request, an offline write of the page bitmap, or, in standalone
 * mode, a background thread that renders a new flattened PDF. All of these read shared static
 * state in AppMembers, AppContext and WorkstepDocumentHandler. mTempFile carries the chosen image
 * from the activity result to processImageFromIntent, which deletes it once the image is decoded.
 */
package com.evberel.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evberel.enums.EditMode;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.enums.PictureAnnotationZoomMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Instance methods drive the picture annotation toolbar and the commit paths. The static methods
 * handle source selection and activity results, so they work before any instance exists.
 */
public class PictureAnnotationHandler {

    // TODO rename static members in convention (camel case)
    private static PictureAnnotationHandler sPictureAnnotationHandler;
    /**
     * Static source type, set to CAMERA before any choice is made; it is not read anywhere in this
     * class.
     */
    public static PictureAnnotationType mChosenPictureAnnotationType = PictureAnnotationType.CAMERA;
    /**
     * Orientation of the last loaded image, read from its file by processImageFromIntent just
     * before that file is deleted.
     */
    public static int mPictureRotation;

    /**
     * Standalone-mode width limit in pixels; processImageFromIntent scales wider images down to
     * this width, keeping the aspect ratio.
     */
    public static int sDefaultMaxPicturesWidth = 2560;
    /**
     * Standalone-mode height limit in pixels, applied after the width limit, so both bounds hold
     * after scaling.
     */
    public static int sDefaultMaxPictureHeight = 1920;

    /**
     * The image file handed from the camera capture or local file load to processImageFromIntent.
     * An older file is deleted before a new capture starts.
     */
    public static File mTempFile;


    /**
     * Toolbar buttons bound by setupGuiButtons; each stays null when the layout lacks its id.
     */
    private ImageButton mPictureZoomIn;
    private ImageButton mPictureZoomOut;
    private ImageButton mRotatePictureLeft;
    private ImageButton mRotatePictureRight;
    private ImageButton mSkipPictureAnnotation;
    private ImageButton mCancelPictureAnnotation;
    private ImageButton mAcceptPictureAnnotation;

    /**
     * ImageView alpha values range from 0 to 255, so 255 draws the zoom icons fully opaque.
     */
    private final int BUTTON_ENABLED_ALPHA = 255;
    /**
     * Roughly half opacity, marking a zoom button as disabled while leaving it visible.
     */
    private final int BUTTON_DISABLED_ALPHA = 125;


    //singleton
    public PictureAnnotationHandler() {
    }

    /**
     * Creates the instance lazily on first call and returns the same one until onDestroy clears
     * it.
     */
    public static PictureAnnotationHandler sharedInstance() {
        if (sPictureAnnotationHandler == null) {
            sPictureAnnotationHandler = new PictureAnnotationHandler();
        }
        return sPictureAnnotationHandler;
    }

    /**
     * Only arms the document view to create a new picture rectangle, and only when a workstep
     * document is loaded and a page is current; the hint toast tells the user to draw it.
     */
    public static void prepareAddPictureAnnotation() {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView != null &&
            AppMembers.sDocumentView.getCurrentItem() >= 0) {
            AppMembers.sDocumentView.mCreateNewPictureRect = true;
            SIGNificantToast.makeText(AppContext.mContext, R.string.hint_adhoc_picture, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Zooms the source image by 1.25, so a 400 px wide view of the image becomes 500 px; nothing
     * happens when no source view is open.
     */
    public void zoomInPictureAnnotation() {
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
            AppMembers.sDocumentView.mPictureAnnotationSourceView.zoom(1.25f, null);
        }
    }

    /**
     * Zooms by 0.75, which does not undo zoom-in exactly: 1.25 × 0.75 = 0.9375, so 400 px becomes
     * 375 px after one of each.
     */
    public void zoomOutPictureAnnotation() {
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
            AppMembers.sDocumentView.mPictureAnnotationSourceView.zoom(0.75f, null);
        }
    }

    /**
     * Rotates the source image left by passing 270 degrees, which equals one quarter turn
     * counterclockwise.
     */
    public void rotatePictureAnnotationLeft() {
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
            AppMembers.sDocumentView.mPictureAnnotationSourceView.rotate(270);
        }
    }

    /**
     * Rotates right by one quarter turn (90 degrees).
     */
    public void rotatePictureAnnotationRight() {
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null) {
            AppMembers.sDocumentView.mPictureAnnotationSourceView.rotate(90);
        }
    }

    /**
     * Closes the editor first, then lets auto stepping move to the next task without committing
     * the image.
     */
    private void skipPictureAnnotation() {
        endPictureAnnotationMode();
        AutoSteppingHandler.autoStepNext();
    }

    /**
     * Closes the editor without committing anything and without advancing auto stepping.
     */
    public void cancelPictureAnnotation() {
        endPictureAnnotationMode();
    }

    /**
     * calls appropriate web service call for picture annotation
     */
    private void acceptPictureAnnotation() {
        // Gets the source view's rectangle id and looks up that rectangle. When no rectangle is
        // selected, it selects the rectangle, loads its page at full-page zoom (the page is
        // 1-based, hence minus 1), then selects it again after the page change.
        try {
            String currentPictureRectID = AppMembers.sDocumentView.mPictureAnnotationSourceView.getmPictureRectangleID();
            PictureRectangle pictureRectWithID = AppMembers.sDocumentView.findPictureRectById(currentPictureRectID);
            if (AppMembers.sDocumentView.mPictureRect == null || currentPictureRectID == null) {
                AppMembers.sDocumentView.switchToPictureRectWithId(currentPictureRectID);
                AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mPictureRect.getPage() - 1,
                        AppMembers.sDocumentView.mPictureRect.getDocRefNumber(), ZoomMode.FullPage);
                AppMembers.sDocumentView.switchToPictureRectWithId(currentPictureRectID);
            }

            // Encodes the edited source image. A null result skips the commit, but the finally
            // block still closes the editor.
            byte[] byteArray = AppMembers.sDocumentView.mPictureAnnotationSourceView.toByteArray();


            if (byteArray != null) {
                WorkstepDocument wd = WorkstepDocumentHandler.mWorkstepDocument;
                // Stores the image bytes and a timestamp on the rectangle, so every commit path
                // reads them from the request data.
                pictureRectWithID.mPictureImageBytes = byteArray;
                pictureRectWithID.mLocalTimeInUtc = new Date();

                // Converts the rectangle's screen pixels to PDF points at the document's current
                // DPI; centre minus half the size gives the left and top edges.
                RectF destRect = pictureRectWithID.getPictureRect();
                pictureRectWithID.mPDF_Width = Calculate.Pixel2Points(destRect.width(), wd.getCurrentDPI());
                pictureRectWithID.mPDF_Height = Calculate.Pixel2Points(destRect.height(), wd.getCurrentDPI());

                pictureRectWithID.mPDF_X = Calculate.Pixel2Points(destRect.centerX() - destRect.width() / 2f, wd.getCurrentDPI());
                pictureRectWithID.mPDF_Y = Calculate.Pixel2Points(destRect.centerY() - destRect.height() / 2f, wd.getCurrentDPI());

                WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
                wwrd.mWebServiceCall = WebServiceCall.AddPictureAnnotation_v1;
                wwrd.mPictureRectangleAnnotation = pictureRectWithID;
                wwrd.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;


                // Offline mode or a document that can sync takes the local path; only an online,
                // non-syncable document sends the request to the server.
                if (AppMembers.sIsOffline || !wd.isNotSyncable()) {

                    // Standalone mode rebuilds the PDF itself. Otherwise text annotations are
                    // committed before the picture, both into the local document.
                    if (AppContext.isStandaloneApp()) {
                        standalonePictureAnnotate(wwrd);
                    } else {
                        TextAnnotateHandler.offlineTextAnnotate(wwrd, wd);
                        offlinePictureAnnotate(wwrd, wd);
                    }
                } else {
                    onlinePictureAnnotate(wwrd, wd);
                }
            }

        } catch (OutOfMemoryError e) {
            // Out of memory is caught because decoding and encoding large images can exhaust the
            // heap; it shows dialog 114 and stops any auto stepping.
            e.printStackTrace();
            AppContext.mCurrentActivity.showDialog(114);
            if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                AutoSteppingHandler.autoStepCanceled();
            }
        } finally {
            // Standalone mode closes the editor from its own background thread's UI callback, so
            // it is skipped here to keep the view open until rendering ends.
            if (!AppContext.isStandaloneApp()) {
                endPictureAnnotationMode();
            }
        }
    }


    /**
     * Do online picture annotation. This launches a background task which does the web service call to the server.
     *
     * @param wwrd the request data to send to the server
     * @param wd   the workstep document
     */
    public void onlinePictureAnnotate(WorkstepWebserviceRequestData wwrd, WorkstepDocument wd) {
        // Clears any earlier web service task, then builds a new one that reports to the shared
        // async task handler.
        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
        SIGNificantLog.d("AddPictureAnnotation, start des backgroundtasks!");
        // Clears the offline result, so a later result handler does not see a stale offline
        // outcome for this online call.
        AppMembers.sOfflineResult = null;
        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = wd.getWorkstepIdOnServer();
        // Authentication headers and the base URL are set on the shared web service before the
        // task takes it, so the request carries this document's credentials.
        WebService.setAuthInRequestHeaderProperties(wd.mURLpre, wd.mServerUsername, wd.mServerPassword, wd, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(wd.mURLpre);
        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(wd).toXMLString());
        DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogPictureAnnotationMessage);
        DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogPictureAnnotationTitle);

        // The task takes a list of requests; this call sends just one, the picture annotation.
        ArrayList<WorkstepWebserviceRequestData> wwrdArrayList = new ArrayList<>();
        wwrdArrayList.add(wwrd);
        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = wwrdArrayList;
        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddPictureAnnotation_v1);
    }


    /**
     * Commits the picture in standalone mode. It updates local state on the calling thread, then
     * renders a new flattened PDF and a page thumbnail on a worker thread, with a blocking
     * progress dialog shown meanwhile.
     */
    public void standalonePictureAnnotate(WorkstepWebserviceRequestData wwrd) {
        final WorkstepDocument wd = WorkstepDocumentHandler.mWorkstepDocument;

        // Per-workstep directory that holds the successive PDF states of this standalone workstep.
        final File workstepPDFDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(wd.getWorkstepId());

        // Captured before offlinePictureAnnotate generates a new offline filename, so this names
        // the PDF state before this picture.
        final File formerPictureStateStandalonePDFPath = new File(workstepPDFDir, wd.getLastOfflineFileName() + ".pdf");

        // Runs in the opposite order to the non-standalone path: the picture is committed first,
        // then text annotations.
        offlinePictureAnnotate(wwrd, wd);
        TextAnnotateHandler.offlineTextAnnotate(wwrd, wd);


        final PictureAnnotationConfiguration pictureAnnotationConfiguration = new PictureAnnotationConfiguration(wwrd.mPictureRectangleAnnotation);
        // Copies the text annotations so the worker thread reads a fixed list even if the view's
        // list changes.
        final ArrayList textAnnotations = new ArrayList<>(wwrd.mTextAnnotations);

        if (!textAnnotations.isEmpty()) {
            wd.mOfflineFilenames.pop(); // if there were former text annotations, the last filename must be popped
        }

        // Bundle for dialog 55: a spinner that can't be cancelled, removed on the UI thread when
        // the worker finishes or fails.
        Bundle b = new Bundle();
        b.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogPictureAnnotationTitle));
        b.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogPictureAnnotationMessage));
        b.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
        b.putBoolean("progress_dialog_cancelable", false);

        AppContext.mCurrentActivity.showDialog(55, b);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PdfDocument textAnnotatedTemporaryPdfDocument = null;
                PdfDocument flattenedPictureAnnotatedPdf = null;
                try {
                    // Loads the previous PDF state with pending text annotations applied, as input
                    // for the picture step.
                    textAnnotatedTemporaryPdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(formerPictureStateStandalonePDFPath, wd.getDocument().mDocumentPassword, true, textAnnotations);

                    // Read after the new filename was generated, so this is the target file,
                    // distinct from the source file above.
                    final File newFlattenedPictureAnnotatedStandalonePDF = new File(workstepPDFDir, wd.getLastOfflineFileName() + ".pdf");

                    // Writes the flattened PDF with the picture placed according to the
                    // configuration built from the rectangle.
                    StandaloneWorkstepHandler.pictureAnnotateDocument(textAnnotatedTemporaryPdfDocument, pictureAnnotationConfiguration, newFlattenedPictureAnnotatedStandalonePDF, wd);

                    final int newThumbnailPageIndex = pictureAnnotationConfiguration.getPageNumber();

                    //load the flattened document
                    flattenedPictureAnnotatedPdf = new PdfDocument(newFlattenedPictureAnnotatedStandalonePDF.getAbsolutePath(), wd.getDocument().mDocumentPassword);

                    AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wd.getPath4Saving2Disk());
                    wd.getWorkstepId();
                    flattenedPictureAnnotatedPdf.GetPageSize(newThumbnailPageIndex);

                    // Finds the bitmap reference of the current page and points it at the page's
                    // png thumbnail path, reusing the file that the preview already uses.
                    int documentIndex = wd.getDocumentIndexForPageIndexInDocReference(wd.mPageIndex, wd.mDocRefNumber);

                    BitmapReference bitmapReference = wd.mBitmapRefVector.get(documentIndex);

                    File pngThumbnailForOldPreviewPath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wd.getPath4Saving2Disk() + "." + GfxFormats.png.toString()); // reuse the png thumbnail filepath

                    bitmapReference.setPath2File(pngThumbnailForOldPreviewPath.getAbsolutePath());

                    // The workstep is saved with the updated path before the thumbnail is rendered
                    // into that path.
                    WorkstepDocumentHandler.saveWorkstepDocument2File(wd, false);

                    flattenedPictureAnnotatedPdf.RenderPage(newThumbnailPageIndex, bitmapReference.getDPI(), true, pngThumbnailForOldPreviewPath.getAbsolutePath());

                    // The task is looked up by the selected rectangle's id before the listener is
                    // told it finished; the PDF is closed first.
                    Task correspondingTask = wd.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mPictureRect.mId);
                    flattenedPictureAnnotatedPdf.Close();
                    SdkEventListenerWrapper.sharedInstance().didFinishTask(correspondingTask);

                    // View changes must run on the UI thread: close the dialog and editor, report
                    // the offline result, refresh thumbnails, then auto step.
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);

                            endPictureAnnotationMode();

                            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
                            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                            }
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                } catch (Exception | OutOfMemoryError e) {
                    // Any failure, including out of memory, stops auto stepping and then, on the
                    // UI thread, shows a generic error and undoes the workstep.
                    e.printStackTrace();
                    if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                        AutoSteppingHandler.autoStepCanceled();
                    }

                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);
                            endPictureAnnotationMode();

                            Bundle b = new Bundle();
                            b.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                            b.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_picture_standalone_workstep));

                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, b);
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        });

        t.start();
    }


    /**
     * Commits the picture into the local workstep. It saves the current view state and generates a
     * new offline filename. Outside standalone mode it paints the image onto the page bitmap and
     * saves it as png. It then marks the rectangle done and stores the request. Nothing happens
     * when the request has no rectangle.
     */
    public void offlinePictureAnnotate(WorkstepWebserviceRequestData wwrd, WorkstepDocument wd) {
        if (wwrd.mPictureRectangleAnnotation != null) {

            // Maps the current view item to a document reference and page, so the view state is
            // saved to the right page before changes.
            SIGNificantDataPair<Integer, Integer> dataPair = wd.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(wd, dataPair.getValue(), dataPair.getKey());

            PictureRectangle pictureRectangle = wwrd.mPictureRectangleAnnotation;


            // Called in both modes; standalone mode relies on the new filename to name its
            // flattened PDF.
            wd.generateNewOfflineFilename();
            if (!AppContext.isStandaloneApp()) {
                // modify current bitmap (doesn't look pretty, but works)
                byte[] bytes = pictureRectangle.mPictureImageBytes;
                // Decodes the stored bytes and draws them scaled into the rectangle's bounds on a
                // mutable copy of the shown page bitmap.
                Bitmap pictureRectangleAttachmentBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                Bitmap dstBitmap = null;
                if (AppMembers.sDocumentView.getCurView() != null) {
                    dstBitmap = Bitmaps.convertToMutable(AppMembers.sDocumentView.getCurView().getBitmap(), Bitmaps.sBitmapOpts.inPreferredConfig);
                }
                final Canvas canvas = new Canvas(dstBitmap);


                canvas.drawBitmap(pictureRectangleAttachmentBitmap, null, pictureRectangle.getPictureRect(), null);
                // The decoded picture is dumped once it has been drawn, since only the copy of the
                // page bitmap is kept.
                Bitmaps.dumpBitmap(pictureRectangleAttachmentBitmap);

                // PictureAnnotation uses png format only!
                GfxFormats gfxFormat = GfxFormats.png;

                // The file name is the workstep save path plus ".png", so the same path is
                // overwritten on each commit.
                File pictureAnnotatedFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wd.getPath4Saving2Disk() + "." + gfxFormat.toString());

                FileOutputStream out = null;
                boolean saved = false;

                try {
                    out = new FileOutputStream(pictureAnnotatedFile);
                    saved = dstBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    GeneralUtils.closeQuietly(out);
                }
                // If the png could not be written, the method returns early: the rectangle stays
                // open and no result is reported.
                if (!saved) {
                    return;
                }

                // Points the current page's bitmap reference at the new png and marks it cached on
                // disk, so the view loads the annotated page.
                int documentIndex = wd.getDocumentIndexForPageIndexInDocReference(wd.mPageIndex, wd.mDocRefNumber);
                BitmapReference newBitmapReference = wd.mBitmapRefVector.get(documentIndex);
                newBitmapReference.setCached2Disk(true);
                newBitmapReference.setPath2File(pictureAnnotatedFile.getAbsolutePath());
            }
            // Both flags matter: getPictureAnnotationSource only opens enabled rectangles that are
            // not completed.
            pictureRectangle.mIsCompleted = true;
            pictureRectangle.mIsEnabled = false; // setting it disabled so user is not able to repeatly annotate this single rectangle

            // The request is stored on the document, with transaction data outside standalone
            // mode; the rectangle is completed in the workstep info.
            wwrd.mWebServiceCall = WebServiceCall.AddPictureAnnotation_v1;
            if (!AppContext.isStandaloneApp()) wwrd.generateTransactionInformation(wd);
            wd.setWorkstepWebserviceRequestData(wwrd);
            wd.mWorkstepInfo.offlineCompletePictureRect(pictureRectangle);

            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

            // add picturerect to mPictureRects if it is adhoc, not to PolicyInfo.mWorkstepTasks though!
            if (pictureRectangle.isPictureAdhoc()) {
                if (!wd.mPictureRects.contains(pictureRectangle)) {
                    wd.mPictureRects.add(pictureRectangle);
                }
            }
            WorkstepDocumentHandler.saveWorkstepDocument2File(wd, false);
            // Sets the shared offline result, which the async task handler here, or standalone's
            // UI callback, reads to update the view.
            AppMembers.sOfflineResult = WebServiceResult.AddPictureAnnotation_v1_Result;

            if (!AppContext.isStandaloneApp()) {
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, wd);

                Task correspondingTask = wd.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(pictureRectangle.mId);
                SdkEventListenerWrapper.sharedInstance().didFinishTask(correspondingTask);
            }
        }
    }

    /**
     * Hides the picture editor; does nothing when no document view exists.
     */
    private void endPictureAnnotationMode() {
        if (AppMembers.sDocumentView == null) {
            return;
        }
        AppMembers.sDocumentView.hideEditPictureAnnotation();
    }

    /**
     * Binds each toolbar button from the parent layout and wires it to its action; a button
     * missing from the layout is skipped.
     */
    public void setupGuiButtons(DocumentImage parent) {

        mPictureZoomIn = (ImageButton) parent.findViewById(R.id.picture_annotation_zoom_in);
        if (mPictureZoomIn != null) {
            mPictureZoomIn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomInPictureAnnotation();
                }
            });
        }

        mPictureZoomOut = (ImageButton) parent.findViewById(R.id.picture_annotation_zoom_out);
        if (mPictureZoomOut != null) {
            mPictureZoomOut.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomOutPictureAnnotation();
                }
            });
        }

        mRotatePictureLeft = (ImageButton) parent.findViewById(R.id.picture_annotation_rotate_left);
        if (mRotatePictureLeft != null) {
            mRotatePictureLeft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePictureAnnotationLeft();
                }
            });
        }

        mRotatePictureRight = (ImageButton) parent.findViewById(R.id.picture_annotation_rotate_right);
        if (mRotatePictureRight != null) {
            mRotatePictureRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePictureAnnotationRight();
                }
            });
        }

        mSkipPictureAnnotation = (ImageButton) parent.findViewById(R.id.picture_annotation_skip);
        if (mSkipPictureAnnotation != null) {
            mSkipPictureAnnotation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipPictureAnnotation();
                }
            });
        }

        mCancelPictureAnnotation = (ImageButton) parent.findViewById(R.id.picture_annotation_cancel);
        if (mCancelPictureAnnotation != null) {
            mCancelPictureAnnotation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPictureAnnotation();
                }
            });
        }

        mAcceptPictureAnnotation = (ImageButton) parent.findViewById(R.id.picture_annotation_accept);
        if (mAcceptPictureAnnotation != null) {
            mAcceptPictureAnnotation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptPictureAnnotation();
                }
            });
        }
    }

    /**
     * Clears the shared instance, so the next sharedInstance call creates a new one and
     * setupGuiButtons must bind buttons again.
     */
    public static void onDestroy() {
        sPictureAnnotationHandler = null;
    }

    /**
     * Switches to the picture rectangle of the clicked task, closes other editors and shows the picture annotation
     * source dialog (bundle clickedTaskId=<id>) if the rectangle is still open.
     *
     * @param taskAboutToDo task corresponding to clicked id
     * @param doAutoStep    not used here
     * @return SIGNificantDataPair with values docreference number and page
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(Task taskAboutToDo, boolean doAutoStep) {
        // Loads the task's page (converted from 1-based) at full-page zoom, then selects the
        // task's rectangle on it.
        int pageNumber = taskAboutToDo.getCorrespondingPage();

        AppContext.getDocumentImage().setPageBitmap(pageNumber - 1, taskAboutToDo.getDocRefNumber(), ZoomMode.FullPage);
        AppMembers.sDocumentView.switchToPictureRectWithId(taskAboutToDo.mID);

        // Combines the edit modes to close into one value with bitwise OR, so a single
        // closeSomeEditors call closes every other editor listed.
        int editmodesToClose = EditMode.CreateNewSignRect.getNumber() | EditMode.Formfilling.getNumber() | EditMode.FreehandAnnotation.getNumber() |
                               EditMode.Textannotation.getNumber() | EditMode.ThumbnailShow.getNumber();

        WorkstepDocumentHandler.closeSomeEditors(editmodesToClose, true);

        // Opens the source dialog only if the rectangle is enabled and not completed; the returned
        // pair is always built.
        getPictureAnnotationSource(taskAboutToDo.mID);

        return new SIGNificantDataPair<Integer, Integer>(taskAboutToDo.getDocRefNumber(), pageNumber);
    }


    /**
     * Handles camera (request code 12) and gallery (13) results. A cancel stops auto stepping,
     * then calls autoStepNext; other result codes do nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 12: {
                        // The camera intent was given a target file, so the image is read from
                        // mTempFile; this check only logs.
                        if (data != null && data.hasExtra("data")) {
                            SIGNificantLog.d("PA thumbnail von der kamera!");
                        }
                        try {
                            // A decode failure shows the file-cannot-be-loaded dialog.
                            processImageFromIntent();
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                        }
                    }
                    break;

                    case 13: {
                        // The picked gallery item comes in through the intent, so no file path is
                        // passed.
                        loadFileFromLocalSystem(data, null);
                    }
                    break;
                }

                break;
            case Activity.RESULT_CANCELED:
                AutoSteppingHandler.sAutostepping = false;
                AutoSteppingHandler.sAutosteppingPaused = false;
                AutoSteppingHandler.autoStepNext();
                break;
        }
    }

    /**
     * Resolves the rectangle id, falling back to the selected rectangle unless it is the empty
     * placeholder. It opens dialog 113 for the first matching rectangle that is enabled and not
     * completed.
     */
    public static void getPictureAnnotationSource(String pictureId) {
        String usePictureRectangleID = pictureId;
        if (usePictureRectangleID == null || usePictureRectangleID.isEmpty()) {
            usePictureRectangleID = AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect ? AppMembers.sDocumentView.mPictureRect.mId : null;
        }

        if (usePictureRectangleID != null && WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.mPictureRects != null) {
            for (PictureRectangle pictureRectangle : WorkstepDocumentHandler.mWorkstepDocument.mPictureRects) {
                if (pictureRectangle.mId.equals(usePictureRectangleID) && pictureRectangle.mIsEnabled && !pictureRectangle.mIsCompleted) {
                    Bundle b = new Bundle();
                    b.putString("clickedTaskId", usePictureRectangleID);
                    // The bundle passes the rectangle id to the source dialog as clickedTaskId.
                    AppContext.mCurrentActivity.showDialog(113, b);

                    Task correspondingTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(usePictureRectangleID);
                    // The listener is told the task starts only once the dialog has been shown;
                    // the break stops the search at the first match.
                    SdkEventListenerWrapper.sharedInstance().onWillStartTask(correspondingTask);
                    break;
                }
            }
        }
    }

    /**
     * Starts camera capture only when a workstep document is loaded and a page is current.
     */
    public static void openPictureAnnotationCamera(String pictureId) {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
            startWorkstepImageIntent(pictureId, null, PictureAnnotationType.CAMERA);
        }
    }

    /**
     * Same guard as the camera path; a given file name is loaded directly instead of opening the
     * picker.
     */
    public static void openPictureAnnotationGallery(String pictureId, String fileName) {
        if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0) {
            startWorkstepImageIntent(pictureId, fileName, PictureAnnotationType.GALLERY);
        }
    }

    /**
     * Starts picture capture or selection for a rectangle. An online, non-syncable document is
     * synced first. The rectangle id comes from the argument or the current selection, and the
     * call returns when neither gives one.
     */
    public static void startWorkstepImageIntent(String pictureId, String fileName, PictureAnnotationType pictureAnnotationType) {
        final WorkstepDocument wd = WorkstepDocumentHandler.mWorkstepDocument;
        if (!AppMembers.sIsOffline && wd.isNotSyncable()) {
            if (wd != null && wd.getWorkstepId() != null && WorkstepDocumentHandler.mWorkstepDocumentList != null) {
                WorkstepDocumentHandler.syncWorkstepDocument(WorkstepDocumentHandler.mWorkstepDocument, true, true);
            }
        }

        String currentPictureRectID = pictureId != null && !pictureId.isEmpty() ? pictureId :
                                      (AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect
                                       ? AppMembers.sDocumentView.mPictureRect.mId : null);

        if (currentPictureRectID == null) {
            return;
        }
        // Checks that the device has a camera before asking for permission, so no permission
        // prompt appears on devices without one.
        if (pictureAnnotationType == PictureAnnotationType.CAMERA
                && !AppContext.mCurrentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            DialogHandler.getInstance().showGenericDialog(DialogType.NO_CAMERA_AVAILABLE);
            return;
        }

        // Deletes a leftover image from an earlier run, so processImageFromIntent never reads a
        // stale file.
        if (mTempFile != null && mTempFile.exists()) {
            mTempFile.delete();
        }

        Intent intent = null;
        if (pictureAnnotationType == PictureAnnotationType.CAMERA) {
            // When permission is not granted and the state is DENIED_ALWAYS, dialog 117 is shown;
            // in every denied case, the method returns.
            if (PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, pictureId, fileName, pictureAnnotationType)) {
                // The running flag stops a second camera or picker activity from starting while
                // one is open.
                if (!AppMembers.sIntentIsRunning) {
                    AppMembers.sIntentIsRunning = true;
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture writes into a file named after the rectangle id plus
                    // "_PA_photo.jpg", kept in mTempFile for the result.
                    mTempFile = SIGNificantFileProvider.prepareIntentForReceivedFile(intent, currentPictureRectID + "_PA_photo.jpg");
                    try {
                        AppContext.mCurrentActivity.startActivityForResult(intent, 12);
                    } catch (ActivityNotFoundException e) {
                        // no camera app available
                        AppMembers.sIntentIsRunning = false;
                        DialogHandler.getInstance().showGenericDialog(DialogType.NO_CAMERA_AVAILABLE);
                    }
                }
            } else {
                if (PermissionsHandler.sharedInstance().getPermissionState(android.Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                    AppContext.mCurrentActivity.showDialog(117);
                }
                return;
            }
        } else {
            if (fileName != null && !fileName.isEmpty()) {
                loadFileFromLocalSystem(null, fileName);
            } else {
                if (!AppMembers.sIntentIsRunning) {
                    AppMembers.sIntentIsRunning = true;
                    intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    AppContext.mCurrentActivity.startActivityForResult(intent, 13);
                }
            }
        }
    }

    /**
     * Reads the maximum attachment size in MB from preferences, falling back to the default
     * resource string, then loads the file into mTempFile and processes it.
     */
    private static void loadFileFromLocalSystem(Intent intent, String filePath) {
        int maxAttachmentSizeMB = Integer.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_max_attachment_size), AppContext.mResources.getString(R.string.pref_default_max_attachment_size)));
        try {
            mTempFile = FileHandler.loadFileFromLocalSystem(intent, filePath, maxAttachmentSizeMB);
            processImageFromIntent();
        } catch (Exception e) {
            // An exception whose message equals the FILE_SIZE_EXCEEDED name means the size check
            // failed; the dialog gets the MB limit. Any other failure shows the load error.
            if (e.getMessage() != null && e.getMessage().equals(DialogType.FILE_SIZE_EXCEEDED.toString())) {
                Bundle b = new Bundle();
                b.putInt("DialogParameter_MaxFileSize", maxAttachmentSizeMB);
                DialogHandler.getInstance().showGenericDialog(DialogType.FILE_SIZE_EXCEEDED, b);
            } else {
                DialogHandler.getInstance().showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
            }
        }
    }

    /**
     * Decodes mTempFile into the picture source view, scaled to fit the selected rectangle's
     * screen size; does nothing without a file or a document view.
     */
    private static void processImageFromIntent() throws Exception {
        if (mTempFile != null && mTempFile.exists() && AppMembers.sDocumentView != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(mTempFile.getAbsolutePath());

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Orientation must be read before the file is deleted on the next line.
            mPictureRotation = AttachAndAppendHandler.getPictureOrientation(mTempFile);
            mTempFile.delete();

            if (AppContext.isStandaloneApp()) {
                // scale down to the maximum picture size, keeping the aspect ratio
                int newWidth = width;
                int newHeight = height;
                if (width > sDefaultMaxPicturesWidth) {
                    float factor = (float) width / (float) sDefaultMaxPicturesWidth;
                    newHeight = Math.round((float) height / factor);
                    newWidth = sDefaultMaxPicturesWidth;
                }
                if (newHeight > sDefaultMaxPictureHeight) {
                    float factor = (float) newHeight / (float) sDefaultMaxPictureHeight;
                    newWidth = Math.round((float) newWidth / factor);
                    newHeight = sDefaultMaxPictureHeight;
                }
                // Scales only when a limit was hit, then dumps the original so only one large
                // bitmap stays in memory.
                if (newWidth != width || newHeight != height) {
                    Bitmap scaledBitmap = Bitmaps.scaleWithJNIBitmapholder(bitmap, newWidth, newHeight);
                    Bitmaps.dumpBitmap(bitmap);
                    bitmap = scaledBitmap;
                }
            }

            AppMembers.sDocumentView.setPictureRectSourceImage(bitmap);
            // Fits the image at full-page zoom into the pixel width and height of the rectangle's
            // screen bounds.
            AppMembers.sDocumentView.mPictureAnnotationSourceView.fitToSize(PictureAnnotationZoomMode.FullPage, (int) AppMembers.sDocumentView.mPictureRect.getScreenRect().width(),
                    (int) AppMembers.sDocumentView.mPictureRect.getScreenRect().height());
        }
    }


    /**
     * AutoSteppingHandler decides from the rectangle id whether the skip button shows.
     */
    public void setSkipButtonVisibility(String pictRectId){
        if(mSkipPictureAnnotation != null){
            mSkipPictureAnnotation.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(pictRectId));
        }
    }

    /**
     * Changes only the icon alpha (255 or 125); the button stays clickable either way.
     */
    public void setZoomInButtonVisibility(Boolean enabled){
        if (enabled) {
            mPictureZoomIn.setImageAlpha(BUTTON_ENABLED_ALPHA);
        }
        else {
            mPictureZoomIn.setImageAlpha(BUTTON_DISABLED_ALPHA);
        }
    }

    /**
     * Same alpha scheme as the zoom-in button, applied to zoom-out.
     */
    public void setZoomOutButtonVisibility(Boolean enabled){
        if (enabled) {
            mPictureZoomOut.setImageAlpha(BUTTON_ENABLED_ALPHA);
            
        }
        else {
            mPictureZoomOut.setImageAlpha(BUTTON_DISABLED_ALPHA);
        }
    }


}
