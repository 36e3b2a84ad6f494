/*
 * Shows one document page as a bitmap that can be dragged and pinch-zoomed, and lets the user
 * create, move and resize signature, picture and text elements on it. One matrix maps bitmap
 * pixels to view coordinates. Each element on the current page keeps a document rect and a screen
 * rect, and every drag, zoom or re-centring applies the same transform to both the page and those
 * screen rects. setImage sets the bitmap, fits it to the view and rebuilds the screen rects from
 * document positions, and onDraw hands all lists to the Draw helper. The main touch listener
 * handles clicks, drags and pinches against savedMatrix, which is captured at ACTION_DOWN; in
 * freehand input mode, events go to a separate listener that records strokes in document
 * coordinates. Most work needs a parent pager set through setParent; it owns the element lists and
 * the current selection.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.Draw;
import com.evberel.helper.Fonts;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;

import java.util.ArrayList;
import java.util.IllegalFormatException;

/**
 * DocumentView is an ImageView showing a document page.<br>
 * <br>
 * It supports dragging and zooming of the page as well as creating, moving
 * and resizing of signature, picture and text annotations on the page.
 */
@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends AppCompatImageView {
    /**
     * Distance in view pixels that the finger must exceed on either axis, measured from the
     * ACTION_DOWN point, before ACTION_MOVE treats the gesture as a drag. ACTION_UP treats a
     * release that is under it on both axes, and within PAGETIME, as a click. Example: 20 px right
     * and 35 px down is a drag, because 35 > 30.
     */
    static final float CLICKTHRESHOLD = 30; // Mindestentfernung um einen Drag zu erkennen
    /**
     * Largest time in milliseconds between ACTION_DOWN (mStartTime) and ACTION_UP for a release to
     * count as a click. A 700 ms press without movement is not a click, so it goes to the deselect
     * branch instead.
     */
    static final int PAGETIME = 600; // Maximal erlaubte Zeit zwischen
                                     // Tap und Touch up damit Click

    private final Matrix INITAL_ZOOM_COMPARABLE_MATRIX = new Matrix();

    /**
     * Live image matrix that maps bitmap pixels to view coordinates. Every screen rect is derived
     * from it, and setImageMatrix must be called with it after each change for the page to follow.
     * It is public, so other classes can read or change it.
     */
    public Matrix matrix = new Matrix();
    /**
     * Within this class both of these are only written: at gesture start, after drags and after
     * zoom steps. They record the last drag and zoom state.
     */
    Matrix mDragMatrix = new Matrix();
    Matrix mZoomMatrix = new Matrix();
    /**
     * Snapshot taken at gesture start. zoom(float) and the drag code reset matrix to it on every
     * move event, so offsets and scales measured from the gesture start are applied once instead
     * of adding up.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * Scratch matrix for trying a transform before it is committed to matrix, and for moving
     * element screen rects by the same correction as the page.
     */
    Matrix testMatrix = new Matrix();

    /**
     * Document-wide page index. getDocRefAndPageNumberForDocumentIndex turns it into a pair: the
     * key is the document reference number and the value is the zero-based page. Rectangles and
     * text annotations store one-based pages, hence the "+ 1" in every comparison, while
     * PdfFormField page indexes are compared zero-based. A negative value makes the touch listener
     * ignore input unless the background is Help.
     */
    public int mBitmapIndex;
    /**
     * Supplies mDPI and lets setImage redraw a missing bitmap. While it is null, setImage does not
     * map any elements and showActionProhibittedToast blocks element creation.
     */
    public BitmapReference mBitmapRef;

    private Bitmap mBitmap;

    /**
     * ACTION_DOWN sets DRAG and a second finger sets ZOOM. Click handling sets CLICK or NONE.
     * navigateToRect and internallyBlockedToScroll read this state.
     */
    private TouchImageViewState mTouchState = TouchImageViewState.NONE; // none, drag und zoom eingebaut

    /**
     * start holds the view coordinates of the last ACTION_DOWN; drag offsets are measured from it
     * and new text annotations are placed at it. mid is the pivot that zoom scales around.
     */
    PointF start = new PointF(-1, -1);
    PointF mid = new PointF(-1, -1);
    /**
     * Finger spacing at ACTION_POINTER_DOWN. A pinch scale is the current spacing divided by this
     * value.
     */
    float oldDist = 1f;
    PointF mBitmapDimension = new PointF();
    /**
     * mBitmapRect is (0, 0, bitmap width, bitmap height) in bitmap pixels and is set by setImage.
     * mAktBitmapRect is the same rect mapped through matrix into view coordinates; each onDraw
     * refreshes it, and the touch code uses it as the page bounds.
     */
    RectF mBitmapRect = new RectF();
    RectF mAktBitmapRect = new RectF();

    /**
     * Scratch rects: a zoomed or moved page bound, and an element's candidate and old screen
     * rects, checked against the page before anything is committed.
     */
    RectF testrect = new RectF();
    RectF testScreenrect = new RectF();
    RectF testOldScreenrect = new RectF();
    Rect mSizeRect = new Rect();

    /**
     * Zoom mode that onSizeChanged passes to setImage on the first layout; setImage updates it.
     */
    public ZoomMode mAktZoomMode = null;

    /**
     * Parsed from a string resource when the view is created. It is the resolution used while no
     * BitmapReference is set. mDPI is what Calculate uses to convert PDF points to bitmap pixels.
     */
    private float DEF_DPI = Float.parseFloat(getResources().getString(R.string.pref_default_gfx_resolution));
    public float mDPI = DEF_DPI;

    /**
     * Value the touch listener returns. It is reset to false for each event and stays false for
     * ACTION_DOWN.
     */
    public boolean mTouchEventProcessed;
    protected long mStartTime;

    /**
     * Owns the element lists, the current selection and the editing widgets. Without it, onDraw
     * draws nothing, zoom returns at once and the touch listener only consumes events.
     */
    private TouchImageViewPager mParentPager; // die Stelle wo der View
    // eingebunden ist

    private SIGNificantToast mActionProhibittedToast;

    // ***********************************Standard
    // Konstruktoren*******************************
    public TouchImageView(Context context) {
        super(context);
        // The touch listener handles events only while isClickable() is true, so each constructor
        // enables it before initialize installs the listener.
        super.setClickable(true);
        SIGNificantLog.d("DocumentView constructor, bin geboren um zu leben!");
        this.initialize();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        SIGNificantLog
                .d("DocumentView constructor mit AttributeSet, bin geboren um zu leben!");
        this.initialize();
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setClickable(true);
        SIGNificantLog
                .d("DocumentView constructor mit defStyle, bin geboren um zu leben!");
        this.initialize();
    }

    /**
     * Must be called before drawing, zooming or touch handling can do anything.
     */
    public void setParent(TouchImageViewPager parent) {
        this.mParentPager = parent;
    }

    // ***************************Matrix zur Positionsdarstellung in
    // Bildschirmkoordinaten****************
    Matrix getScreenMatrix() {
        // Returns the field itself, not a copy, so changes to the result move the page.
        return this.matrix;
    }

    // ***************************Matrix zur Umrechnung von Bildschirmkoordinaten
    // in Dokumentkoordinaten****************
    Matrix getDocumentMatrix() {
        // The inverse of matrix maps view coordinates to bitmap pixels. If matrix cannot be
        // inverted, Matrix.invert leaves dest unchanged, so dest stays the identity.
        Matrix dest = new Matrix();
        matrix.invert(dest);

        // Side effect: for signature, picture and reading rectangles on this page, the document
        // rect is rebuilt from the current screen rect, so document positions follow any move or
        // resize made on screen. With a pager set, this assumes a workstep document is loaded.
        if (mParentPager != null) {
            SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

            ArrayList<SignatureRectangle> rectarray = mParentPager.mRects;
            for (SignatureRectangle rect : rectarray) {
                if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                        && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                    // mapRect(dst, src) writes into the first argument, so here the document rect
                    // is overwritten.
                    dest.mapRect(rect.getDocRect(), rect.getScreenRect());
                }
            }

            ArrayList<PictureRectangle> picturerectarray = mParentPager.mPictureRects;
            for (PictureRectangle rect : picturerectarray) {
                if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                        && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                	dest.mapRect(rect.getPictureRect(), rect.getScreenRect());
                }
            }
            if(mParentPager.mReadingRects != null){
                for (ReadingTaskRectangle rect : mParentPager.mReadingRects) {
                    if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                            && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                    	dest.mapRect(rect.getDocRect(), rect.getScreenRect());
                    }
                }
            }
        }
        return dest;
    }

    public BitmapReference getBitmapReference() {
        return (mBitmapRef);
    }

    public void setBitmapReference(BitmapReference bitmapRef) {
        // The DPI must change before repositioning, because later point-to-pixel conversions use
        // it. adjustPageScale can call setImage(FullPage), which resets the zoom when the page
        // already fits the view.
        this.mBitmapRef = bitmapRef;
        if (bitmapRef != null)
            this.mDPI = bitmapRef.getDPI();
        else
            this.mDPI = DEF_DPI;
        adjustPagePosition();
        adjustPageScale();
    }

    public int getAktBitmapIndex() {
        return mBitmapIndex;
    }

    public void setAktBitmapIndex(int aktBitmapIndex) {
        SIGNificantLog.d("setting bitmap index for TouchImageView #" + aktBitmapIndex);
        mBitmapIndex = aktBitmapIndex;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Initializes this DocumentView
     */
    private void initialize() {
        // Setze Matrix
        INITAL_ZOOM_COMPARABLE_MATRIX.setValues(new float[] { 1f, 0f, 1f, 0f,
                1f, 1f, 0, 0, 1f });
        // Starts as a translation by (1, 1). The comparison matrix built just above holds the same
        // values (scale 1, translation 1/1), so the log line in onSizeChanged shows whether matrix
        // has changed since initialisation.
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);
        // MATRIX scale type is needed for setImageMatrix to take effect; setImage switches to
        // CENTER only for the Idle background.
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        // All touch input goes through this listener. It hands events to mFreehandDrawListener
        // while the input mode is FreehandAnnotation.
        this.setOnTouchListener(mImageViewOnTouchListener);

        mFreehandDrawListener = new OnFreehandAnnotationDrawTouchListener();
    }

    /**
     * Returns the translation that keeps a page rect in view. additionalX/Y is the offset already
     * included in mRect, and the correction is added to it. Per axis: a rect wider than the view
     * has its gap at the left or right edge closed; a narrower rect is centred.
     */
    private PointF getAdjustedTranslationPoint(RectF mRect,
                                               float additionalX, float additionalY) {
        PointF outp = new PointF();
        float calc_x = 0, calc_y = 0;

        // view width & height
        int innerWidth = getWidth();
        int innerHeight = getHeight();

        // Example with a view width of 1000: a rect from 100 to 1300 gives -100 plus additionalX,
        // closing the left gap. A rect from -300 to 900 gives +100, closing the right gap. A rect
        // from -100 to 1100 needs no correction.
        if (mRect.width() > innerWidth) {
            if (mRect.left > 0) {
                calc_x = -mRect.left;
                outp.x = additionalX + calc_x;
            } else if (mRect.right < innerWidth) {
                calc_x = innerWidth - mRect.right;
                outp.x = additionalX + calc_x;
            } else
                outp.x = additionalX;
        } else {
            // Centring: a rect 800 wide with left 50 in a view 1000 wide gives (1000 - 800) / 2 -
            // 50 = 50, so the rect moves to 100..900.
            outp.x = ((innerWidth - mRect.width()) / 2) - (mRect.left)
                    + additionalX;
        }
        if (mRect.height() > innerHeight) {
            if (mRect.top > 0) {
                calc_y = -mRect.top;
                outp.y = additionalY + calc_y;
            } else if (mRect.bottom < innerHeight) {
                calc_y = innerHeight - mRect.bottom;
                outp.y = additionalY + calc_y;
            } else
                outp.y = additionalY;
        } else {
            outp.y = ((innerHeight - mRect.height()) / 2) - (mRect.top)
                    + additionalY;
        }

        return outp;
    }

    /**
     * Moves the page back inside the view, using the same rules as getAdjustedTranslationPoint,
     * and moves every element screen rect on this page by the same amount so that the elements
     * stay on their spots.
     */
    private void adjustPagePosition() {
        testMatrix.set(matrix);
        testMatrix.mapRect(testrect, mBitmapRect);
        PointF outp = getAdjustedTranslationPoint(testrect, 0, 0);
        // testMatrix becomes a pure translation by the correction, used only to shift element
        // screen rects in place.
        testMatrix.setTranslate(outp.x, outp.y);

        SIGNificantDataPair<Integer, Integer> docRef_PageNr;
        // Without a workstep document, the page is treated as document 1 with page mBitmapIndex.
        if(WorkstepDocumentHandler.mWorkstepDocument != null)
        	docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
        		.getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);
        else
        	docRef_PageNr = new SIGNificantDataPair<Integer, Integer>(1,mBitmapIndex);

        // set rect(s)
        if (mParentPager != null) {
            ArrayList<SignatureRectangle> rectarray = mParentPager.mRects;
            if(rectarray != null){
                for (SignatureRectangle rect : rectarray) {
                    if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                            && rect.getDocRefNumber() == docRef_PageNr.getKey())
                        testMatrix.mapRect(rect.getScreenRect(),
                                rect.getScreenRect());
                }
            }

            ArrayList<PictureRectangle> picturerectarray = mParentPager.mPictureRects;
            if(picturerectarray != null){
                for (PictureRectangle rect : picturerectarray) {
                    if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                            && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                        testMatrix.mapRect(rect.getScreenRect(),
                                rect.getScreenRect());
                    }
                }
            }

            ArrayList<TextAnnotation> textAnnotations = mParentPager.mTextAnnotations;
            if(textAnnotations != null){
                for (TextAnnotation annotation : textAnnotations) {
                    if (annotation.mPage == (docRef_PageNr.getValue() + 1)
                            && annotation.mDocRefNumber == docRef_PageNr.getKey()) {
                        // The one-argument mapRect and mapPoints overwrite the annotation's own
                        // screen rect and position.
                        testMatrix.mapRect(annotation.mScreenRect);
                        testMatrix.mapPoints(annotation.mScreenPos);
                    }
                }
            }
            // The backup copy of the text annotation being edited is shifted as well, so it stays
            // aligned with the page.
            TextAnnotation annotation = mParentPager.mBackupTextAnno;
            if(annotation != null) {
                if (annotation.mPage == (docRef_PageNr.getValue() + 1)
                        && annotation.mDocRefNumber == docRef_PageNr.getKey()) {
                    testMatrix.mapRect(annotation.mScreenRect);
                    testMatrix.mapPoints(annotation.mScreenPos);
                }
            }

            ArrayList<PdfFormsGroup> pdfFormsGroups = mParentPager.mPdfFormsGroups;
            if(pdfFormsGroups != null) {
                for (PdfFormsGroup formGroup : pdfFormsGroups) {
                    for (PdfFormField pdfFormField : formGroup.getFormFields()) {
                        // Form fields store a zero-based page index, so there is no "+ 1" here.
                        if (pdfFormField.getPositionPageIndex() == (docRef_PageNr.getValue())
                                && pdfFormField.getDocRefNumber() == docRef_PageNr.getKey()) {
                            testMatrix.mapRect(pdfFormField.getScreenRect(),
                                    pdfFormField.getScreenRect());
                            testMatrix.mapPoints(pdfFormField.getScreenPos(),
                                    pdfFormField.getScreenPos());
                        }
                    }
                }
            }

            ArrayList<ReadingTaskRectangle> readingRectangles = mParentPager.mReadingRects;
            if(readingRectangles != null){
                for (ReadingTaskRectangle rect : readingRectangles) {
                    if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                            && rect.getDocRefNumber() == docRef_PageNr.getKey())
                        testMatrix.mapRect(rect.getScreenRect(),
                                rect.getScreenRect());
                }
            }
        }

        // matrix is moved last, by the same outp that was applied to the elements, so the page and
        // its elements stay in step.
        matrix.postTranslate(outp.x, outp.y);
        this.setImageMatrix(matrix);
    }

    /**
     * If zooming around mid at the current scale would leave the whole page inside the view, or no
     * usable bitmap exists, this resets to a full-page fit through setImage. setScale replaces the
     * copied matrix, so the current translation plays no part in the size check.
     */
    private void adjustPageScale(){
        testMatrix.set(matrix);

        float scale = getScaleFromMatrix(matrix);
        testMatrix.setScale(scale, scale, mid.x, mid.y);
        testMatrix.mapRect(testrect, mBitmapRect);

        // Example: a bitmap 1000x1400 at scale 0.5 measures 500x700. In a view of 1080x1920 that
        // fits, so the page snaps back to FullPage.
        if((testrect.width() <= getWidth() && testrect.height() <= getHeight())
                ||  mBitmap == null || mBitmap.isRecycled()){
            setImage(mBitmap, ZoomMode.FullPage);
        }
    }

    /**
     * One zoom step by scale from the current state, around the given pivot in view coordinates;
     * a null pivot zooms around the view centre.
     */
    public void zoom(float scale, PointF pivot) {
        // Snapshots the current matrix so the scale is relative to the present zoom, then sets the
        // pivot. Example: calling zoom(2f, null) on a 1080x1920 view doubles the scale around
        // (540, 960).
        savedMatrix.set(matrix);
        if (pivot != null)
            mid.set(pivot.x, pivot.y);
        else
            mid.set(this.getWidth() / 2, this.getHeight() / 2);
        zoom(scale);
    }

    /**
     * Zoomt ausgehend von savedMatrix die Seite oder das selektierte adhoc
     * Rechteck.
     *
     * @param scale
     *            bestimmt wie stark hinein gezoomt wird.
     */
    public void zoom(float scale) {
        // All three branches read the pager's lists.
        if (mParentPager == null)
            return; // -Wenn es keinen Handler gibt

        // Matrix.Zurücksetzen der Matrix auf vorheriges Bild
        matrix.set(savedMatrix);

        ArrayList<ReadingTaskRectangle> readingRectangles = mParentPager.mReadingRects;
        boolean hasReadingRectangles = readingRectangles != null && readingRectangles.size() > 0;

        // Page without any elements: only the page is scaled.
        if (mParentPager.mRects.size() <= 0 && mParentPager.mPictureRects.size() <= 0
                && mParentPager.mTextAnnotations.size() <= 0 && mParentPager.mPdfFormsGroups.size() <= 0
                && !hasReadingRectangles) {
            testMatrix.set(matrix);
            // This postScale has no pivot. Only the size of the result is checked, and the pivot
            // does not change the size.
            testMatrix.postScale(scale, scale);
            testMatrix.mapRect(testrect, mBitmapRect);
            // Zooming out until the page fits snaps to FullPage through setImage, which resets the
            // matrix and remaps the elements.
            if (testrect.width() <= getWidth()
                    && testrect.height() <= getHeight())
                setImage(mBitmap, ZoomMode.FullPage);
            else {
                matrix.postScale(scale, scale, mid.x, mid.y);
                // bestimmter Skalierungsfaktor Skaliere die Matrix
                // mittig um die Koordinaten (mid.x/y)
                mZoomMatrix.set(matrix);
            }
        } else { // -wenn Elemente auf den Seiten vorhanden sind

			/*
             * Wenn aktRect angeklickt ist und keine PDF-Position hat (mPDF_X == -1),
			 * wird das selektierte aktRect gezoomed, nicht die Page
			 */
            if (mParentPager.mAktRect.mSelected && mParentPager.mAktRect.mPDF_X == -1) {
                testMatrix.set(matrix);
                testMatrix.setScale(scale, scale, mid.x, mid.y);
                testScreenrect.set(mParentPager.mAktRect.getScreenRect());
                testOldScreenrect
                        .set(mParentPager.mAktRect.getOldScreenRect());
                // The candidate is the old screen rect scaled about mid. Example: with scale 1.2
                // and mid at the rect's centre, a 200x100 rect becomes 240x120 around the same
                // centre.
                testMatrix.mapRect(testScreenrect, testOldScreenrect);
                if (testScreenrect.left >= mAktBitmapRect.left
                        && testScreenrect.top >= mAktBitmapRect.top
                        && testScreenrect.bottom <= mAktBitmapRect.bottom
                        && testScreenrect.right <= mAktBitmapRect.right) { // Wenn
                    // Rect
                    // in
                    // Bildgrenzen
                    // liegt
                    matrix.setScale(scale, scale, mid.x, mid.y);
                    // The new screen rect is taken only when the whole scaled rect lies on the
                    // page. matrix is then restored to savedMatrix, so the page zoom does not
                    // change.
                    matrix.mapRect(mParentPager.mAktRect.getScreenRect(),
                            mParentPager.mAktRect.getOldScreenRect()); // Map
                    // AktRect
                    // auf
                    // neue
                    // Screen
                    // Koordinaten
                    matrix.set(savedMatrix);
                    invalidate();
                }
            } else if (mParentPager.mPictureRect.mSelected && mParentPager.mPictureRect.isPictureAdhoc()) {
				/* Ein selektiertes adhoc PictureRect wird ebenfalls selbst gezoomed,
				 * aber nicht kleiner als die Mindestgröße.
				 */
                testMatrix.set(matrix);
                // Same scheme for a selected ad-hoc picture rect, with a lower size limit as well.
                testMatrix.setScale(scale, scale, mid.x, mid.y);
                testScreenrect.set(mParentPager.mPictureRect.getScreenRect());
                testOldScreenrect.set(mParentPager.mPictureRect.getOldScreenRect());
                testMatrix.mapRect(testScreenrect, testOldScreenrect);
                // The limit follows the page zoom: at getScaleFactor() 0.5 the limit is 37.5 view
                // pixels, so the rect must stay wider and taller than that.
                float minSize = getScaleFactor()* 75;
                if (testScreenrect.left >= mAktBitmapRect.left
                        && testScreenrect.top >= mAktBitmapRect.top
                        && testScreenrect.bottom <= mAktBitmapRect.bottom
                        && testScreenrect.right <= mAktBitmapRect.right
                        && testScreenrect.width() > minSize
                        && testScreenrect.height() > minSize) { // Wenn Rect in
                    // Bildgrenzen liegt
                    matrix.setScale(scale, scale, mid.x, mid.y);
                    matrix.mapRect(mParentPager.mPictureRect.getScreenRect(),
                            mParentPager.mPictureRect.getOldScreenRect()); // Map
                    // PictureRect
                    // auf
                    // neue
                    // Screen
                    // Koordinaten
                    matrix.set(savedMatrix);
                    invalidate();
                }
            } else { // -wenn KEIN AktRect vorhanden oder selektiert -> Zoome
                // Seite
                testMatrix.set(matrix);
                // Page zoom with elements present. The fit check is the same as in the
                // element-free branch, but this time around mid.
                testMatrix.postScale(scale, scale, mid.x, mid.y);
                testMatrix.mapRect(testrect, mBitmapRect);
                if (testrect.width() <= getWidth()
                        && testrect.height() <= getHeight())
                    setImage(mBitmap, ZoomMode.FullPage);
                else {
                    // A pure scale about mid is the change relative to the gesture start. Applying
                    // it to each element's old screen rect gives positions that match the zoomed
                    // page.
                    matrix.setScale(scale, scale, mid.x, mid.y);
                    // Aufzureibende Liste an
                    // (signatur)rechtecke
                    // aktualisieren
                    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
                    SIGNificantDataPair<Integer, Integer> docRef_PageNr;
                    // Without a workstep document, the page is treated as document 1, page 0.
                    if(workstepDocument != null)
                    	docRef_PageNr = workstepDocument
                    		.getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);
                    else
                    	docRef_PageNr = new SIGNificantDataPair<Integer, Integer>(1,0);

                    for (SignatureRectangle rect : mParentPager.mRects) {
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey())
                            matrix.mapRect(rect.getScreenRect(),
                                    rect.getOldScreenRect());
                    }
                    for (PictureRectangle rect : mParentPager.mPictureRects) {
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                            matrix.mapRect(rect.getScreenRect(),
                                    rect.getOldScreenRect());
                            // In PictureAnnotation mode, the source view whose rectangle ID
                            // matches this rect has its matrix rebuilt. The image then keeps its
                            // relative size and offset inside the rect that was just rescaled.
                            if(mParentPager.mPictureAnnotationSourceView != null){
                            	if(mParentPager.getActInputMode() == InputMode.PictureAnnotation
                            			&& rect.mId.equals(
                            					mParentPager.mPictureAnnotationSourceView.getmPictureRectangleID())){
                            		int x = mParentPager.mPictureAnnotationSourceView.getLeft()+
                            				(mParentPager.mPictureAnnotationSourceView.getRight() - mParentPager.mPictureAnnotationSourceView.getLeft())/2;
                            		int y = mParentPager.mPictureAnnotationSourceView.getTop()+
                            				(mParentPager.mPictureAnnotationSourceView.getBottom() - mParentPager.mPictureAnnotationSourceView.getTop())/2;
                            		// w and h are the rect's new screen width and height.
                            		float w = rect.getScreenRect().right-rect.getScreenRect().left;
                            		float h = rect.getScreenRect().bottom-rect.getScreenRect().top;
                            		// The source view's current matrix entries pick one of four
                            		// orientation cases by the signs of MSCALE_X (index 0) and
                            		// MSKEW_X (index 1). These are the same four cases that the
                            		// listener's ACTION_POINTER_DOWN branch labels 270°, 180°, 90°
                            		// and 0°.
                            		float[] MatValues = new float[9];
                            		mParentPager.mPictureAnnotationSourceView.pageMatrix.getValues(MatValues);
                            		Matrix targetMatrix = new Matrix();
                            		targetMatrix.set(mParentPager.mPictureAnnotationSourceView.pageMatrix);
                            		float[] target = new float[9];
                            		// The stored fractions, recorded at ACTION_POINTER_DOWN, are
                            		// scaled to the new rect. Example: a width fraction of 0.8 and
                            		// w = 400 give sizeA = 320.
                            		float sizeA = mParentPager.pictureAnnotSourceSizePercentageWidth*w;
                            		float sizeB = mParentPager.pictureAnnotSourceSizePercentageHeight*h;
                            		// MSCALE_X 0 with negative MSKEW_X. The new scale is sizeA
                            		// divided by the bitmap width, and it is placed in the two
                            		// skew entries with the signs of this orientation. The x
                            		// translation adds sizeA to the left offset.
                            		if((MatValues[0] == 0) && (MatValues[1] < 0)){
                            			target[0] = 0;
                            			target[1] = -(sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth());
                                        target[2] = mParentPager.pictureAnnotSourceSizePercentageLeft*w + sizeA;
                                        if(mParentPager.mPictureAnnotationSourceView.getBitmapWidth() == mParentPager.mPictureAnnotationSourceView.getBitmapHeight()){
                                        	target[3] = sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
                                        }else{
                                        	target[3] = sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
                                        }
                            			target[4] = 0;
                            			target[5] = mParentPager.pictureAnnotSourceSizePercentageTop*h;
                            		} else if((MatValues[0] < 0) && (MatValues[1] == 0)){
                            			target[0] = -(sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth());
                                        target[2] = mParentPager.pictureAnnotSourceSizePercentageLeft*w + sizeA;
                            			target[3] = 0;
                                        if(mParentPager.mPictureAnnotationSourceView.getBitmapWidth() == mParentPager.mPictureAnnotationSourceView.getBitmapHeight()){
                                        	target[4] = -(sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth());
                                        }else{
                                        	target[4] = -(sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth());
                                        }
                                        target[5] = mParentPager.pictureAnnotSourceSizePercentageTop*h + sizeB;
                            		} else if((MatValues[0] == 0) && (MatValues[1] > 0)){
                            			target[0] = 0;
                            			target[1] = sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
                                        target[2] = mParentPager.pictureAnnotSourceSizePercentageLeft*w;
                            			if(mParentPager.mPictureAnnotationSourceView.getBitmapWidth() == mParentPager.mPictureAnnotationSourceView.getBitmapHeight()){
                                        	target[3] = -(sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth());
                                        }else{
                                        	target[3] = -(sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth());
                                        }
                            			target[4] = 0;
                            			target[5] = mParentPager.pictureAnnotSourceSizePercentageTop*h + sizeB;
                            		} else {
                            			target[0] = sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
                            			target[1] = 0;
                                        target[2] = mParentPager.pictureAnnotSourceSizePercentageLeft*w;
                            			target[3] = 0;
                            			if(mParentPager.mPictureAnnotationSourceView.getBitmapWidth() == mParentPager.mPictureAnnotationSourceView.getBitmapHeight()){
                                        	target[4] = sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
                                        }else{
                                        	target[4] = sizeA/(float)mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
                                        }
                            			target[5] = mParentPager.pictureAnnotSourceSizePercentageTop*h;
                            		}
                            		// The last row stays (0, 0, 1), so the result is an affine
                            		// matrix.
                            		target[6] = 0;
                            		target[7] = 0;
                            		target[8] = 1;
                            		targetMatrix.setValues(target);

                            		// Both of the source view's matrices take the new value before
                            		// it is applied and redrawn.
                            		mParentPager.mPictureAnnotationSourceView.pageMatrix.set(targetMatrix);
                            		mParentPager.mPictureAnnotationSourceView.matrix.set(targetMatrix);

                            		mParentPager.mPictureAnnotationSourceView.setImageMatrix(mParentPager.mPictureAnnotationSourceView.pageMatrix);
                            		mParentPager.mPictureAnnotationSourceView.invalidate();
                            	}
                            }

                        }
                    }
                    if(mParentPager.mReadingRects != null){
                        for (ReadingTaskRectangle rect : mParentPager.mReadingRects) {
                            if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                    && rect.getDocRefNumber() == docRef_PageNr.getKey())
                                matrix.mapRect(rect.getScreenRect(),
                                        rect.getOldScreenRect());
                        }
                    }
                    for (TextAnnotation annotation : mParentPager.mTextAnnotations) {
                        if (annotation.mPage == (docRef_PageNr.getValue() + 1)
                                && annotation.mDocRefNumber == docRef_PageNr.getKey()) {
                            annotation.MapOldScreen2Screen(matrix);
                        }
                    }
                    for (PdfFormsGroup formGroup : mParentPager.mPdfFormsGroups) {
                        for (PdfFormField pdfFormField : formGroup.getFormFields()) {
                            if(pdfFormField.getPositionPageIndex() == docRef_PageNr.getValue()
                                    && pdfFormField.getDocRefNumber() == docRef_PageNr.getKey()){
                                pdfFormField.MapOldScreen2Screen(matrix);

                            }
                        }
                    }
                    // The page matrix itself is savedMatrix scaled about mid. The setScale matrix
                    // above only served to remap the elements.
                    matrix.set(savedMatrix); // Matrix auf alten Zutand
                    // zurückstellen
                    matrix.postScale(scale, scale, mid.x, mid.y); // skaliere
                    // die
                    // Matrix
                    // mittig
                    // um die
                    // Koordinaten
                    // (mid.x/y)
                    mZoomMatrix.set(matrix);
                }
            }
        }
    }

	public float getZoomFactor() {
		// Width over height of the picture annotation source bitmap; when that is below 1 the
		// inverse ratio is used. With a pager attached, the source view must be set.
		float factor = 1;
		if (mParentPager != null){
			factor = (float) mParentPager.mPictureAnnotationSourceView.getBitmapWidth()  / (float) mParentPager.mPictureAnnotationSourceView.getBitmapHeight() ;
			// Example: a 600x900 bitmap gives 0.667, which is below 1, so the factor becomes 900 /
			// 600 = 1.5.
			if (factor < 1){
				factor = (float) mParentPager.mPictureAnnotationSourceView.getBitmapHeight() / (float) mParentPager.mPictureAnnotationSourceView.getBitmapWidth() ;
			}
		}
		return factor;
	}

    public void zoomIn() {
        // All snapshots are refreshed because zoom(float) starts from savedMatrix.
        savedMatrix.set(matrix);
        mDragMatrix.set(matrix);
        mZoomMatrix.set(matrix);
        if (mParentPager != null) {
            // The pager look-ups run with the point (-1, -1), and form-field screen rects are
            // saved as old screen rects, so that zoom remaps them from their current positions.
            mParentPager.FindAktRect(-1, -1);
            mParentPager.findPictureRect(-1, -1);
            mParentPager.FindAktTextAnnotation(-1, -1);
            mParentPager.SaveScreen2OldScreen4AllPdfFormFields();
            mParentPager.FindAktPdfFormField(-1,-1);
            mid.set(this.getWidth() / 2, this.getHeight() / 2);
            mParentPager.FindAktReadingTask(-1, -1);
        }
        // One step zooms by 1.5 around the view centre. Calling setImageMatrix and then
        // adjustPagePosition applies the result and pulls the page back into view.
        this.zoom(1.5f);
        this.setImageMatrix(matrix);
        adjustPagePosition();
    }

    public void zoomOut() {
        savedMatrix.set(matrix);
        mDragMatrix.set(matrix);
        mZoomMatrix.set(matrix);
        if (mParentPager != null) {
            mParentPager.FindAktRect(-1, -1);
            mParentPager.findPictureRect(-1, -1);
            mParentPager.FindAktTextAnnotation(-1, -1);
            mParentPager.SaveScreen2OldScreen4AllPdfFormFields();
            mParentPager.FindAktPdfFormField(-1,-1);
            mid.set(this.getWidth() / 2, this.getHeight() / 2);
            mParentPager.FindAktReadingTask(-1, -1);
        }
        // 0.666666667 is about 1/1.5, so zoomOut undoes a zoomIn step, unless the page fits and
        // setImage snaps it to FullPage first.
        this.zoom(0.666666667f);
        this.setImageMatrix(matrix);
        adjustPagePosition();
    }

    /**
     * Neues Rechteck in der Mitte der aktuellen Ansicht
     */
    public void CreateNewDefaultSignRect() {
        // The view centre is passed in view coordinates; createNewSigRect maps it to bitmap pixels
        // through the document matrix.
        createNewSigRect(getDocumentMatrix(), getWidth() / 2, getHeight() / 2);
        this.setImageMatrix(matrix);
    }

    /**
     * Neues Rechteck auf der aktuellen Seite an der angegebenen Stelle des
     * Dokuments
     *
     * @param x x-Position in PDF-Punkten
     * @param y y-Position in PDF-Punkten
     */
    public void CreateNewSignRectOnDocument(float x, float y) {
        // getDocumentMatrix also refreshes the document rects of the elements on this page from
        // their screen rects.
        Matrix mx = getDocumentMatrix();
        // Umrechnung der PDF-Punkte in Bildschirmkoordinaten
        x = Calculate.Points2Pixel(x, mDPI);
        y = Calculate.Points2Pixel(y, mDPI);
        float[] test = new float[2];
        // Round trip: PDF points become bitmap pixels, those become view coordinates through
        // matrix, and createNewSigRect maps them back through mx. No reference-corner conversion
        // is made here, unlike in setImage.
        matrix.mapPoints(test, new float[] { x, y });
        createNewSigRect(mx, test[0], test[1]);
        this.setImageMatrix(matrix);

    }

    public void createNewSignRectOnScreen(float x, float y) {
        Matrix dest = getDocumentMatrix();
        createNewSigRect(dest, x, y);
        this.setImageMatrix(matrix);
    }

    /**
     * doc_x and doc_y are mapped through dest, so callers pass view coordinates together with the
     * inverse matrix. The new rect becomes mAktRect and is added to the pager's list, unselected
     * and not completed.
     */
    public void createNewSigRect(Matrix dest, float doc_x, float doc_y) {
        if (this.mParentPager == null)
            return; // We have no add rect if we have no mParentPager

        // The pending create flag is cleared so the next tap does not try again while the bitmap
        // is missing.
        if(showActionProhibittedToast()){
            if(mParentPager != null) mParentPager.mCreateNewAktRect = false;
            return;
        }
        float[] test = new float[2];

        // SignatureRectangle Startrechteck für neues Rechteck
        dest.mapPoints(test, new float[] { doc_x, doc_y });

        // The size follows the page resolution. At mDPI 150 the rect is 354 x 165 bitmap pixels;
        // at 100 it is 236 x 110.
        float sigWidth = (236 * mDPI) / 100;
        float sigHeight = (110 * mDPI) / 100;
        float x1, y1, x2, y2;
        x1 = test[0] - (sigWidth / 2);
        y1 = test[1] - (sigHeight / 2);
        x2 = test[0] + (sigWidth / 2);
        y2 = test[1] + (sigHeight / 2);
        // Verschiebe Startrechteck
        mParentPager.mAktRect = new SignatureRectangle();
        mParentPager.mAktRect.mParamsBundle = new Bundle();
        // A rect that would start left of or above the page is moved to start at 0 with its full
        // size. Example: centre x 50 and width 236 give x1 = -68, which becomes 0..236.
        if (x1 < 0) {
            x1 = 0;
            x2 = sigWidth;
        }
        if (y1 < 0) {
            y1 = 0;
            y2 = sigHeight;
        }
        mParentPager.mAktRect.getDocRect().set(x1, y1, x2, y2);
        // Overflow at the right or bottom moves the rect back by the overflow. Example: bitmap
        // width 1000, centre x 950 and width 236 give 832..1068; deltax is -68, so the rect
        // becomes 764..1000.
        if (!mBitmapRect.contains(mParentPager.mAktRect.getDocRect())){
            // Schiebe rect auf rand
            float deltax = mBitmapRect.right - mParentPager.mAktRect.getDocRect().right;
            float deltay = mBitmapRect.bottom - mParentPager.mAktRect.getDocRect().bottom;
            if (deltax < 0) {
                mParentPager.mAktRect.getDocRect().right += deltax;
                mParentPager.mAktRect.getDocRect().left += deltax;
            }
            if (deltay < 0) {
                mParentPager.mAktRect.getDocRect().bottom += deltay;
                mParentPager.mAktRect.getDocRect().top += deltay;
            }
        }

        mParentPager.mAktRect.mIsCompleted = false;
        mParentPager.mAktRect.mIsEnabled = true;
        // The ID is "adhoc_" plus the current time in milliseconds.
        mParentPager.mAktRect.mId = "adhoc_" + Long.toString(System.currentTimeMillis());
        // The creation parameters travel with the rect in its bundle: on-page positioning, the
        // signature type and the "bio" value "0".
        mParentPager.mAktRect.mParamsBundle.putString("positioning", "onPage");
        mParentPager.mAktRect.mParamsBundle.putString("sigType", "BiometricSignature");
        mParentPager.mAktRect.mParamsBundle.putString("bio", "0");

        SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

        // The stored page is one-based, matching the comparisons elsewhere.
        mParentPager.mAktRect.setPage(docRef_PageNr.getValue() + 1);
        mParentPager.mAktRect.setDocRefNumber(docRef_PageNr.getKey());
        mParentPager.mAktRect.mSelected = false;

        // The screen rect is derived from the document rect through the current matrix, so it is
        // drawn at the right place at once.
        matrix.mapRect(mParentPager.mAktRect.getScreenRect(),
                mParentPager.mAktRect.getDocRect());

        mParentPager.mRects.add(mParentPager.mAktRect);
        this.invalidate();

        // Update Thumbnails
        if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();

        //if mode is Standalone -> check if must be added as task or not
        if(AppContext.isStandaloneApp()){
            boolean fakeTask = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));
            if(fakeTask){
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }
        }
    }

    public void createNewPictureRectOnScreen(float x, float y) {
        Matrix dest = getDocumentMatrix();
        createNewPictureRect(dest, x, y);
        this.setImageMatrix(matrix);
    }

    /**
     * Same placement rules as createNewSigRect, but for a square picture rect. At mDPI 150 the
     * side is 225 bitmap pixels. The rect is marked ad hoc and becomes the pager's mPictureRect.
     */
    public void createNewPictureRect(Matrix dest, float doc_x, float doc_y) {
        if (this.mParentPager == null)
            return; // We have no add rect if we have no mParentPager

        if(showActionProhibittedToast()){
            if(mParentPager != null) mParentPager.mCreateNewPictureRect = false;
            return;
        }
        float[] test = new float[2];

        // PictureRectangle Startrechteck für neues Rechteck
        dest.mapPoints(test, new float[] { doc_x, doc_y });

        float sigWidth = (150 * mDPI) / 100;
        float sigHeight = (150 * mDPI) / 100;
        float x1, y1, x2, y2;
        x1 = test[0] - (sigWidth / 2);
        y1 = test[1] - (sigHeight / 2);
        x2 = test[0] + (sigWidth / 2);
        y2 = test[1] + (sigHeight / 2);
        // Verschiebe Startrechteck
        mParentPager.mPictureRect = new PictureRectangle();
        
        //transfer picture settings of the workstep to the new PictureRectangle
        if(WorkstepDocumentHandler.mWorkstepDocument != null){
        	if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null){
        		if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null){
        			mParentPager.mPictureRect.mMinResolution = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mMinResolution; 
        			mParentPager.mPictureRect.mMaxResolution = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mMaxResolution;
        			mParentPager.mPictureRect.mColorDepth = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mColorDepth;
        		}
        	}
        }
        
        
        if (x1 < 0) {
            x1 = 0;
            x2 = sigWidth;
        }
        if (y1 < 0) {
            y1 = 0;
            y2 = sigHeight;
        }
        mParentPager.mPictureRect.getPictureRect().set(x1, y1, x2, y2);
        if (!mBitmapRect.contains(mParentPager.mPictureRect.getPictureRect())){
            // Schiebe rect auf rand
            float deltax = mBitmapRect.right
                    - mParentPager.mPictureRect.getPictureRect().right;
            float deltay = mBitmapRect.bottom
                    - mParentPager.mPictureRect.getPictureRect().bottom;
            if (deltax < 0) {
                mParentPager.mPictureRect.getPictureRect().right += deltax;
                mParentPager.mPictureRect.getPictureRect().left += deltax;
            }
            if (deltay < 0) {
                mParentPager.mPictureRect.getPictureRect().bottom += deltay;
                mParentPager.mPictureRect.getPictureRect().top += deltay;
            }
        }
        // The index is the list size before adding, so the first picture rect gets 0, and the ID
        // starts with "adhoc_0".
        mParentPager.mPictureRect.mIndex = mParentPager.mPictureRects.size();
        mParentPager.mPictureRect.mIsCompleted = false;
        mParentPager.mPictureRect.mIsEnabled = true;
        mParentPager.mPictureRect.mId = "adhoc_" + mParentPager.mPictureRect.mIndex + Long.toString(System.currentTimeMillis());
        // The ad-hoc flag is what lets this rect be scaled by zoom and moved or resized by
        // dragging.
        mParentPager.mPictureRect.mIsAdhoc = true;
        
        SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

        
        mParentPager.mPictureRect.setPage(docRef_PageNr.getValue() + 1);
        mParentPager.mPictureRect.setDocRefNumber(docRef_PageNr.getKey());
        mParentPager.mPictureRect.mSelected = false;

        matrix.mapRect(mParentPager.mPictureRect.getScreenRect(),
        		mParentPager.mPictureRect.getPictureRect());

        mParentPager.mPictureRects.add(mParentPager.mPictureRect);
        this.invalidate();
        
        // Update Thumbnails
        if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();

        //if mode is Standalone -> check if must be added as task or not
        if(AppContext.isStandaloneApp()){
            boolean fakeTask = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));
            if(fakeTask){
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
            }
        }
    }

    /**
     * Commits the text in the editor to the selected annotation, or to a new one at start.
     * selected keeps the annotation selected. allowDefault also accepts the default placeholder
     * text and skips both the removal of invalid annotations and the list refresh. hideEditor
     * closes the editor afterwards.
     */
    public void saveTextAnnotation(boolean selected, boolean allowDefault, boolean hideEditor) {
        if(mParentPager == null)
            return; // -We have no add rect if we have no mParentPager

        // Nothing is saved unless text annotations are allowed and the editor is visible.
        if(!mParentPager.check4TextAnnotationAllowed())
            return;

        if(mParentPager.mEditTextAnnotation.getVisibility() != View.VISIBLE)
            return;

        // This local matrix hides the field. It is the inverse of the page matrix and becomes the
        // annotation's document matrix.
        Matrix matrix = new Matrix();
        this.matrix.invert(matrix);

        TextAnnotation textanno;

        // The text is stored if TextAnnotation.check4AllowedText accepts it, or if it equals the
        // default placeholder and allowDefault is set; otherwise only the cleanup below runs.
        if(TextAnnotation.check4AllowedText(mParentPager.mTextinput.getText().toString())
                || (mParentPager.mTextinput.getText().toString().equals(AppContext.mResources.getString(R.string.default_textannotation_text)) && allowDefault)){
            if(mParentPager.isAktTextAnnotationSelected()){
                textanno = mParentPager.mAktTextAnno;
                mParentPager.updateTextAnnotation(textanno);
            } else {
                // The editor text is passed through CheckString.check4XMLCharacters and written
                // back before a new annotation is built from it.
                mParentPager.mTextinput.setText(CheckString.check4XMLCharacters(mParentPager.mTextinput.getText().toString()));
                textanno = createNewTextAnnotation(mParentPager.mTextinput.getText().toString());
                if(textanno == null)
                    return;

                mParentPager.mTextAnnotations.add(textanno);
            }
            // Both paths then get the current inverse matrix, and their text rects are regenerated
            // from it.
            textanno.mDocmatrix = matrix;
            textanno.generateAllTextRects();
        }

        // An invalid current annotation is removed only when allowDefault is false; otherwise it
        // is deselected when selected is false.
        if(!mParentPager.mAktTextAnno.mValid && !allowDefault){
            mParentPager.removeAktTextAnnotation(true);
        }else if(!selected){
            mParentPager.unsetAktTextAnnotation();
        }

        if(!allowDefault)
            mParentPager.updateTextAnnotations(null, null, getAktBitmapIndex());

        // The backup copy of the annotation is dropped after every save.
        mParentPager.mBackupTextAnno = null;

        if(hideEditor) mParentPager.hideEditTextAnnotation();

        this.invalidate();
    }

    /**
     * Places the annotation at the last ACTION_DOWN point.
     */
    TextAnnotation createNewTextAnnotation(String string) {
        return createNewTextAnnotationOnScreen(string, start.x, start.y);
    }

    /**
     * Returns null with no pager, with no bitmap, or when the bitmap reference is missing (a toast
     * is then shown). On success the annotation becomes the pager's current one, but it is not
     * added to mTextAnnotations; callers add it.
     */
    public TextAnnotation createNewTextAnnotationOnScreen(String string, float x, float y) {
        if(mParentPager == null) return null; // -We have no add rect if we have no mParentPager

        if(showActionProhibittedToast()) return null;

        if (mBitmap == null)
            return null;

        Matrix mx = new Matrix();
        matrix.invert(mx);

        TextAnnotation annotation;

        SIGNificantLog.d("TouchImageView, createNewTextAnnotation, rufe removeAllInvalidTextAnnotations");
        // The pager's text annotations are refreshed with the inverse matrix before the new one is
        // made current.
        mParentPager.updateTextAnnotations(mx, null, getAktBitmapIndex());

        // Text rejected by check4AllowedText, for example when a caller passes null, is replaced
        // by the default text resource.
        if(TextAnnotation.check4AllowedText(string)){
            annotation = new TextAnnotation(string);
        } else
            annotation = new TextAnnotation(AppContext.mResources.getString(R.string.default_textannotation_text));

        SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);
        annotation.mPage = docRef_PageNr.getValue() + 1;
        annotation.mDocRefNumber = docRef_PageNr.getKey();
        // The pixel-to-point factor for mDPI is stored so the annotation can convert its own sizes
        // later.
        annotation.setPointsFactor(Calculate.getPixel2PointsFactor(mDPI));
        SIGNificantLog.d("TouchImageView, createNewTextAnnotation, PointsFactor " + annotation.getPointsFactor() + " gespeichert!");
        annotation.mIsEnabled = true;
        annotation.mDocHeight = mBitmap.getHeight();
        mParentPager.setAktTextAnnotation(annotation);

        int[] allowedColors = this.getResources().getIntArray(R.array.color_palette_predefined_colors);

        // The colour is taken from the predefined palette at the spinner's selected position, so
        // the palette needs an entry for every spinner position.
        annotation.mPaint.setColor(allowedColors[mParentPager.mFontColorSpinner.getSelectedItemPosition()]);

        // Text size in document pixels and in screen pixels
        annotation.mDocTextSize = Calculate.Points2Pixel(Integer.valueOf(mParentPager.mFontSizeSpinner.getSelectedItem().toString()), mDPI);
        // The screen size is the document size times the current scale. Example: 40 document
        // pixels at scale 0.5 give a 20 px paint size.
        annotation.mOldScreenTextSize = annotation.mDocTextSize * getScaleFromMatrix(matrix);

        annotation.mPaint.setTextSize(annotation.mOldScreenTextSize);

        // Position at the given point, otherwise in the middle of the view
        if(x > 0 && y > 0){
            annotation.mScreenPos[0] = x;
            annotation.mScreenPos[1] = y;
        } else{
            annotation.mScreenPos[0] = (getWidth() / 2);
            annotation.mScreenPos[1] = (getHeight() / 2);
        }

        annotation.mDocmatrix = mx;

        // Save selected font from spinner
        annotation.mTypefaceString = (String) mParentPager.mTextinput.getTag(R.id.TypefaceFontName);
        if(annotation.mTypefaceString == null)
            annotation.mTypefaceString = this.getResources().getStringArray(R.array.font_namesValuesArray)[mParentPager.mFontSpinner.getSelectedItemPosition()];

        // Save font-family name
        annotation.mFontfamilyName = (String) mParentPager.mTextinput.getTag(R.id.FontfamilyName);
        if(annotation.mFontfamilyName == null)
            annotation.mFontfamilyName = mParentPager.mResources.getStringArray(R.array.font_familynameValuesArray)[mParentPager.mFontSpinner.getSelectedItemPosition()];

        // Bold and italic are read from the typefaces currently set on the bold and italic
        // buttons.
        boolean fettTypeface =  (mParentPager != null && mParentPager.mBoldButton != null) &&
                mParentPager.mBoldButton.getTypeface() != null && mParentPager.mBoldButton.getTypeface().isBold();
        boolean kursivTypeface =  (mParentPager != null && mParentPager.mItalicButton != null) &&
                mParentPager.mItalicButton.getTypeface() != null && mParentPager.mItalicButton.getTypeface().isItalic();

        Typeface typeface = Fonts.getFontFromFontFamilyName(annotation.mFontfamilyName, fettTypeface, kursivTypeface);

        annotation.mPaint.setTypeface(typeface);
        annotation.mPaint.setTextAlign(Paint.Align.LEFT);

        return annotation;
    }

    // ***********************************************************************************************************************
    // ***********************************O N D R A W**********************************************************************
    // ***********************************************************************************************************************
    @Override
    protected void onDraw(Canvas canvas) {
		/*
         * Wir müssen in OnDraw immer überprüfen ob wir einen Handler überhaupt
		 * haben
		 */
        if (mParentPager == null) {
            // Returns before super.onDraw, so without a pager not even the bitmap is drawn.
            return;
        }

        super.onDraw(canvas);

        // Draw all elements of the page
        InputMode aktInputMode = mParentPager.getActInputMode();

        // The page bounds in view coordinates are refreshed on each draw; the touch listener's
        // bounds checks use this last drawn value.
        matrix.mapRect(mAktBitmapRect, mBitmapRect);

        SIGNificantDataPair<Integer, Integer> docRef_PageNr;
        if(WorkstepDocumentHandler.mWorkstepDocument != null)
        	docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
        		.getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);
        else
        	docRef_PageNr = new SIGNificantDataPair<Integer, Integer>(1,mBitmapIndex);

        int page = docRef_PageNr.getValue();
        int docRef = docRef_PageNr.getKey();
        // The page value is zero-based here, and the helper gets every element list plus the
        // current form field and input widgets to draw over the background.
        Draw.prepareBackgroundImage(canvas, null, page, docRef,
                this.matrix, aktInputMode,
                mParentPager.mPdfFormsGroups,
                mParentPager.mTextAnnotations,
                mParentPager.mRects,
                mParentPager.mPictureRects,
                mParentPager.mPictureAnnotationSourceView,
                mParentPager.mReadingRects,
                mParentPager.getAktPdfFormField(),
                mParentPager.mFormFillingEditText,
                mParentPager.mTextinput,
                FreehandAnnotationHandler.sharedInstance().getCurrentFreehandAnnotations());
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h, oldw, oldh);
        // Old size 0x0 means the first layout, when the view size becomes known. setImage fits the
        // page using the stored zoom mode, and no further adjustment is done.
        if(oldw == 0 && oldh == 0){
            SIGNificantLog.d("onSizeChanged ... starting with initialZoom: " + !matrix.equals(INITAL_ZOOM_COMPARABLE_MATRIX));

            /** here we get the height & width of the ImageView. This is the
             * earliest method at which they are actually known */
            setImage(mBitmap, mAktZoomMode);
            return;
        }

        // In form-filling mode, if the active field is on this page, the page is moved to the
        // field after 750 ms. That task also adjusts position and scale, so this method returns
        // without doing so itself.
        if(FormFillingHandler.sharedInstance().isFormFillingModeActive()){
            final PdfFormField actFormField = FormFillingHandler.sharedInstance().getActiveFormField();
            if(actFormField != null){
                if(WorkstepDocumentHandler.mWorkstepDocument != null) {
                    SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                            .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

                    if(actFormField.getDocRefNumber() == docRef_PageNr.getKey()
                            && actFormField.getPositionPageIndex() == docRef_PageNr.getValue()){
                        Runnable task = new Runnable() {

                            @Override
                            public void run() {
                                navigateToRect(actFormField.getScreenRect());

                                TouchImageView.this.adjustPagePosition();
                                TouchImageView.this.adjustPageScale();
                            }
                        };
                        Handler myHandler = new Handler();
                        myHandler.postDelayed(task, 750);
                        return;
                    }
                }  else{
                    // With form filling active but no document, or no active field, the page is
                    // only pulled back into view.
                    adjustPagePosition();
                }
            } else{
                adjustPagePosition();
            }
        }else{
            if(mParentPager != null && mParentPager.isAktTextAnnotationSelected()){
                // A selected text annotation is kept in view; with checkIfInside false,
                // navigateToRect only readjusts while the state is CLICK or DRAG.
                navigateToRect(mParentPager.mAktTextAnno.mScreenRect, false);
            }else{
                adjustPagePosition();
            }
        }

        // After a size change, a page that now fits is reset to FullPage.
        adjustPageScale();
    }

    public void setImage(Bitmap bitmap, ZoomMode zoommode) {
        // With no usable bitmap, a background is drawn from mBitmapRef. If that also yields
        // nothing, the method returns and the view is unchanged.
        if(bitmap == null || bitmap.isRecycled()){
            Bitmaps.dumpBitmap(bitmap);

            Canvas canvas = new Canvas();
            bitmap = Draw.prepareBackgroundCanvas(canvas, mBitmapRef);
            if(bitmap == null)
                return;
        }

        // The current scale is read before any reset, so FullKeep can keep it.
        float initZoom = getScaleFromMatrix(matrix);

        // The old bitmap is passed to Bitmaps.dumpBitmap before it is replaced.
        if(mBitmap != bitmap){
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
            mBitmap = bitmap;
        }

        // mBitmap already equals the new bitmap here, so the override of setImageBitmap does not
        // dump it again.
        setImageBitmap(mBitmap);

        // Every mode except FullKeep starts from the identity matrix.
        if(zoommode != ZoomMode.FullKeep)
            matrix.reset();
        setImageMatrix(matrix);

        // The Idle background is centred on white without the page matrix; every other type uses
        // MATRIX and the view's background colour.
        if(mParentPager != null && mParentPager.mBackgroundImageType == BackgroundImageType.Idle){
            this.setScaleType(ScaleType.CENTER);
            this.setBackgroundColor(0xFFFFFFFF);
        } else {
            this.setScaleType(ScaleType.MATRIX);
            this.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.touchimageview_background));
        }

        // ausmessen des bildes
        mBitmapRect.left = 0;
        mBitmapRect.top = 0;
        mBitmapRect.right = bitmap.getWidth();
        mBitmapRect.bottom = bitmap.getHeight();
        mBitmapDimension.x = bitmap.getWidth();
        mBitmapDimension.y = bitmap.getHeight();

        // determine smallest scale ratio to fit screen
        int bmpHeight = getHeight();
        int bmpWidth = getWidth();
        if (bmpWidth > 0 && bmpHeight > 0) {
            // ok
        } else {
            // invalid width & height
            bmpHeight = getMeasuredHeight();
            bmpWidth = getMeasuredWidth();
            if(bmpWidth > 0){
                // view->height & width is invalid
                if(bmpHeight > 0){
                    // use measured values

                } else if(mParentPager != null && mParentPager.mDisplayMetrics != null){
                    // use screen resolution/metric
                    DisplayMetrics test = mParentPager.mDisplayMetrics;
                    bmpHeight = test.heightPixels;
                    bmpWidth = test.widthPixels;
                }
            } else{
                DisplayMetrics test = mParentPager.mDisplayMetrics;
                bmpHeight = test.heightPixels;
                bmpWidth = test.widthPixels;
            }
        }

        // Example: a 1080x1920 view and a 1240x1754 bitmap give scaleX 0.871 and scaleY 1.095.
        // FullPage and null take the smaller value, 0.871; Fit2Width keeps 0.871; Fit2Height uses
        // 1.095.
        float scaleX = bmpWidth / (float) bitmap.getWidth();
        float scaleY = bmpHeight / (float) bitmap.getHeight();
        if(zoommode == ZoomMode.FullKeep){
            scaleX = initZoom; // keep the current zoom
        } else if(zoommode == ZoomMode.FullPage || zoommode == null){
            scaleX = scaleX < scaleY ? scaleX : scaleY; // scaleToFit
            // The full-page scale is also recorded on the picture annotation source view, when one
            // exists.
            if(AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null)
                AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScale = scaleX;
        } else if(zoommode == ZoomMode.Fit2Width){
            // scaleX is already the width ratio
        } else if(zoommode == ZoomMode.Fit2Height){
            scaleX = scaleY; // scaleToFit
        } else {
            scaleX = scaleX < scaleY ? scaleX : scaleY; // scaleToFit
        }

        savedMatrix.set(matrix);
        // FullKeep leaves matrix as it was, neither scaled nor centred.
        if(zoommode != ZoomMode.FullKeep) {
            matrix.postScale(scaleX, scaleX);
            this.setImageMatrix(matrix);
        }

        // The scaled page is centred. In the example above, (1920 - 1754 * 0.871) / 2 ≈ 196 px at
        // top and bottom, and (1080 - 1080) / 2 = 0 at the sides.
        float neuy = bmpHeight - (bitmap.getHeight() * scaleX);
        float neux = bmpWidth - (bitmap.getWidth() * scaleX);

        neuy /= 2;
        neux /= 2;

        // savedMatrix is taken after scaling but before centring.
        savedMatrix.set(matrix); // damit kann die matrix immer auf den
        // speicherpunkt zurückgesetzt werden
        if(zoommode != ZoomMode.FullKeep)
            matrix.postTranslate(neux, neuy);

        // Element positions are rebuilt only while a bitmap reference is set.
        if (mBitmapRef != null) { /* Only if a bitmap reference is set */
            Matrix mx = new Matrix();
            matrix.invert(mx);


            SIGNificantDataPair<Integer, Integer> docRef_PageNr;
            if(WorkstepDocumentHandler.mWorkstepDocument != null)
            	docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
            		.getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);
            else
            	docRef_PageNr = new SIGNificantDataPair<Integer, Integer>(1,0);

            if(mParentPager != null){
                // ** Create SignatureRectangle from SignatureTemplate **
                if (mParentPager.mRects != null) {
                    // Signature positions count from the lower left corner unless the workstep's
                    // signature info names another corner.
                    PositionReferenceCorner corner = PositionReferenceCorner.Lower_Left;
                    if(WorkstepDocumentHandler.mWorkstepDocument != null
                    		&&WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
                            && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo != null
                            && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner != null)
                        corner = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner;
                    // Aufzureibende Liste an (signatur)rechtecke
                    // aktualisieren
                    for (SignatureRectangle rect : mParentPager.mRects) {
                        // Rects with a PDF position and size get their document rect recomputed:
                        // points are converted to pixels at mDPI, and the position is converted
                        // from the reference corner to the bitmap's upper-left origin.
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey() && rect.mPDF_Width > 0
                                && rect.mPDF_Height > 0) {
                            // Create image rectangle from PDF values
                            float x1 = Calculate.Points2Pixel(rect.mPDF_X, mDPI);
                            float y1 = Calculate.Points2Pixel(rect.mPDF_Y, mDPI);
                            float width = Calculate.Points2Pixel(rect.mPDF_Width,
                                    mDPI);
                            float height = Calculate.Points2Pixel(rect.mPDF_Height,
                                    mDPI);

                            // Check for position reference corner y
                            PointF p = Calculate
                                    .getUpdatedPositionForReferenceCorners(x1, y1,
                                            width, height, mBitmap.getWidth(), mBitmap
                                                    .getHeight(), corner,
                                            PositionReferenceCorner.Upper_Left);

                            RectF r = new RectF(p.x, p.y, p.x + width, p.y
                                    + height);

                            rect.setDocRect(r);
                        }

                        // Every rect on this page, with or without PDF values, gets its screen
                        // rect mapped from its document rect. That screen rect is also stored as
                        // the old screen rect, the base for later drag and zoom mapping.
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey()) {
                            matrix.mapRect(rect.getScreenRect(), rect.getDocRect());
                            // Save Screen to OldScreen
                            rect.getOldScreenRect()
                                    .set(rect.getScreenRect());
                        }
                    }
                }
                // ** Create PictureRectangle from PDF values **
                if (mParentPager.mPictureRects != null) {
                    for (PictureRectangle rect : mParentPager.mPictureRects) {
                        // Only picture rects without a document rect are built from PDF values,
                        // and this step checks the document reference but not the page.
                        if (rect.getPictureRect().isEmpty()
                                && rect.getDocRefNumber() == docRef_PageNr.getKey()
                                && rect.mPDF_Width > 0
                                && rect.mPDF_Height > 0) {
                            // Create image rectangle from PDF values
                            float x1 = Calculate.Points2Pixel(rect.mPDF_X, mDPI);
                            // PDF y runs upwards, so the top edge is the bitmap height minus the
                            // rect's top in pixels. Example: bitmap height 1000 and a top (mPDF_Y
                            // + mPDF_Height) of 300 pixels give y1 = 700.
                            float y1 = mBitmap.getHeight()
                                    - Calculate.Points2Pixel(
                                    rect.mPDF_Y + rect.mPDF_Height, mDPI); // PDF points have mirrored y-coordinates
                            float width = Calculate.Points2Pixel(rect.mPDF_Width,
                                    mDPI);
                            float height = Calculate.Points2Pixel(rect.mPDF_Height,
                                    mDPI);

                            RectF r = new RectF(x1, y1, x1 + width, y1 + height);

                            rect.setPictureRect(r);
                        }
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey()) {
                            matrix.mapRect(rect.getScreenRect(), rect.getPictureRect());
                            // Save Screen to OldScreen
                            rect.getOldScreenRect()
                                    .set(rect.getScreenRect());
                        }
                        // When the scale differs from the one stored on the picture annotation
                        // source view for this rect, the source view is zoomed by the ratio and
                        // the new scale is stored. Example: an old scale of 0.5 and a new one of
                        // 0.75 zoom it by 1.5.
                        if(!rect.getPictureRect().isEmpty()
                                && AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null){
                        	if(AppMembers.sDocumentView.mPictureAnnotationSourceView.isBitmapSet()){
                        		if(getScaleFactor()!= 1 && AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld != 0){
                        			if (getScaleFactor() != AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld) {
                        				if (AppMembers.sDocumentView.mPictureAnnotationSourceView.mOldPictureRectangleID != null && AppMembers.sDocumentView.mPictureAnnotationSourceView.mOldPictureRectangleID.equals(rect.mId)){
		                        			AppMembers.sDocumentView.mPictureAnnotationSourceView.zoomAfterOrientationChanged(getScaleFactor()/AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld);
		                        			AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld = getScaleFactor();
			                        	}
                        			}
                        		}
                        	}
                        }
                    }
                }

                // Update text annotations for current page
                mParentPager.updateTextAnnotations(mx, this.matrix,
                        getAktBitmapIndex());

                // ** Map PdfFormFields of the current page **
                if(mParentPager.mPdfFormsGroups != null){
                    for (PdfFormsGroup formGroup : mParentPager.mPdfFormsGroups) {
                        for (PdfFormField pdfFormField : formGroup.getFormFields()) {
                            if(pdfFormField.getPositionPageIndex() == docRef_PageNr.getValue()
                                    && pdfFormField.getDocRefNumber() == docRef_PageNr.getKey()){
                                // Form fields on this page store the inverse matrix, map their
                                // document positions to the screen and save those as old screen
                                // positions.
                                pdfFormField.setDocmatrix(mx);
                                pdfFormField.MapDoc2Screen(this.matrix);
                                // Save Screen to OldScreen
                                pdfFormField.SaveScreen2OldScreen();
                            }
                        }
                    }
                }

                if(mParentPager.mReadingRects != null){
                    // ** Create ReadingTaskRectangle from ReadingTaskInfo **
                    PositionReferenceCorner corner = PositionReferenceCorner.Lower_Left;
                    if(WorkstepDocumentHandler.mWorkstepDocument != null
                    		&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
                            && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo != null
                            && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner() != null)
                        corner = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner();

                    for (ReadingTaskRectangle rect : mParentPager.mReadingRects) {
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey() && rect.mPDF_Width > 0
                                && rect.mPDF_Height > 0) {
                            // Create image rectangle from ReadingTaskInfo
                            float x1 = Calculate.Points2Pixel(rect.mPDF_X, mDPI);
                            float y1 = Calculate.Points2Pixel(rect.mPDF_Y, mDPI);
                            float width = Calculate.Points2Pixel(rect.mPDF_Width,
                                    mDPI);
                            float height = Calculate.Points2Pixel(rect.mPDF_Height,
                                    mDPI);

                            // Check for position reference corner y
                            PointF p = Calculate
                                    .getUpdatedPositionForReferenceCorners(x1, y1,
                                            width, height, mBitmap.getWidth(), mBitmap
                                                    .getHeight(), corner,
                                            PositionReferenceCorner.Upper_Left);

                            RectF r = new RectF(p.x, p.y, p.x + width, p.y
                                    + height);

                            rect.setDocRect(r);
                        }
                        if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                && rect.getDocRefNumber() == docRef_PageNr.getKey()) {
                            matrix.mapRect(rect.getScreenRect(), rect.getDocRect());

                            // Save Screen to OldScreen
                            rect.getOldScreenRect().set(rect.getScreenRect());
                        }
                    }
                }
            }
        }
        // All snapshots now equal the new matrix, so the next gesture starts from the rebuilt
        // state.
        savedMatrix.set(matrix);
        setImageMatrix(matrix);
        mDragMatrix.set(matrix);
        mZoomMatrix.set(matrix);
        // The first qualifying call records FullPage whatever mode was passed; later calls record
        // the passed mode. FullKeep, a negative index, no reference, no pager or an Idle
        // background leave it unchanged.
        if(zoommode != ZoomMode.FullKeep && mBitmapIndex >= 0 && mBitmapRef != null && mParentPager != null && mParentPager.mBackgroundImageType != BackgroundImageType.Idle){
            if(mAktZoomMode == null)
                mAktZoomMode = ZoomMode.FullPage;
            else
                mAktZoomMode = zoommode;
        }
        // Finally the page and the element screen rects are pulled into view.
        adjustPagePosition();
    }

    /**
     * Returns the page's magnitude of scale even when the matrix is rotated: the first positive of
     * MSCALE_X, MSKEW_X and MSKEW_Y, otherwise the absolute value of MSCALE_Y. A 90° rotation at
     * scale 2 has MSCALE_X 0, MSKEW_X -2 and MSKEW_Y 2, so the result is 2; a 180° rotation has
     * MSCALE_X -2, so the result is |MSCALE_Y| = 2.
     */
    public float getScaleFactor(){
        float[] values = new float[9];
        matrix.getValues(values);
        float val = 0;
        if(values[Matrix.MSCALE_X]>0){
            val =values[Matrix.MSCALE_X];
        } else if(values[Matrix.MSKEW_X]>0){
            val = values[Matrix.MSKEW_X];
        } else if(values[Matrix.MSKEW_Y]>0){
            val = values[Matrix.MSKEW_Y];
        } else {
            val = values[Matrix.MSCALE_Y];
        }
        if(val < 0){
            val = val*-1;
        }
        return val;
    }

    private float spacing(MotionEvent event) {
        // Distance between the first two pointers; the event must hold at least two. Example:
        // offsets of 3 and 4 give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        // Midpoint of the first two pointers, used as the pinch pivot.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Liefert den Skalierungsfaktor (scaleX) der Matrix
     * @return scaleX der Matrix
     */
    public static float getScaleFromMatrix(Matrix mx) {
        // Only MSCALE_X is returned, so a rotated matrix yields 0 or a negative value.
        // getScaleFactor handles rotation.
        float[] values = new float[9];
        mx.getValues(values);
        float scalex = values[Matrix.MSCALE_X];
        float scaley = values[Matrix.MSCALE_Y];
        if(scalex != scaley)
            SIGNificantLog.d("TouchImageView, getScaleFromMatrix, WARNING! scaleX und scaleY sind nicht gleich. scaleX: "+scalex+", scaleY: "+scaley);
        return scalex;
    }
    /**
     * zeigt an, wo nach dem Zoom die Inhalte liegt und gibt deren Koordinaten aus
     * @return Verschiebung der Matrix in x und y
     */
    public static PointF getTranslationFromMatrix(Matrix mx) {
        float[] values = new float[9];
        mx.getValues(values);
        float transx = values[Matrix.MTRANS_X];
        float transy = values[Matrix.MTRANS_Y];
        return new PointF(transx, transy);
    }

    public void navigateToRect(RectF rect){
        // By default the view moves only when the target is outside it.
        navigateToRect(rect, true);
    }

    /**
     * Moves the page so that a point of rect lands at the view centre, and moves the element
     * screen rects with it. checkIfInside false means the target's centre is used and the view
     * does not move while the centre is already inside it.
     */
    public void navigateToRect(RectF rect, boolean checkIfInside){
        /** prevent modification of the zoom level if the view is in normal
         * mode (->Clicked or dragged) **/
        if(!checkIfInside && (mTouchState == TouchImageViewState.CLICK || mTouchState == TouchImageViewState.DRAG)){
            adjustPagePosition();
            invalidate();
            return;
        }

        if(mParentPager == null)
            return; // Prevent NullPointerException

        testMatrix.set(matrix);

        int width = this.getWidth();
        int height = this.getHeight();
        float x = width / 2;
        float y = height / 2;

        PdfFormField formField = mParentPager.getAktPdfFormField();
        boolean checkPosition = formField != null && mParentPager.getAktPdfFormField().isSelected();
        // For a selected form field that is not a checkbox or radio button, the rect's top-left
        // corner is the reference point; otherwise its centre is used.
        boolean calculateXYCoordinates = checkPosition && mParentPager.getAktPdfFormField().getType() != PdfFormFieldType.checkBox && mParentPager.getAktPdfFormField().getType() != PdfFormFieldType.radioButton;
        if(!checkIfInside){
            checkPosition = true;
            calculateXYCoordinates = false;
        }

        float testXRect;
        float testYRect;
        if(checkPosition){
            if(calculateXYCoordinates){
                testXRect = rect.left;
                testYRect = rect.top;
            } else {
                testXRect = rect.centerX();
                testYRect = rect.centerY();
            }
        } else {
            testXRect = rect.centerX();
            testYRect = rect.centerY();
        }

        // Example: view 1000x800 and a target point of (1200, 300) give dx = 500 - 1200 = -700 and
        // dy = 400 - 300 = 100.
        float dx = x - testXRect;
        float dy = y - testYRect;

        //Falls nicht verschoben werden soll
        if((checkPosition && !calculateXYCoordinates) && (Math.abs(dx) <= x && Math.abs(dy) <= y)){
            invalidate();
            return;
        }

        //Falls pdfFormField keine checkBox und kein radioButton ist: nur verschieben, wenn die linke obere Ecke ausserhalb des sichtbaren Bereichs liegt
        if((checkPosition && calculateXYCoordinates)){
    		// For text-like form fields, a top-left corner inside the view shrunk by 15 px at each
    		// side, 25 px at the top and 50 px at the bottom counts as visible.
    		float borderInset = 15;

            RectF acceptedScreenRect = new RectF(borderInset, 25, width - borderInset, height - 50);

            if(acceptedScreenRect.contains(testXRect, testYRect)){
                invalidate();
                return;
            }
        }

        // When checkIfInside is true and no form field is selected, neither early return applies,
        // so the target is always centred.
        PointF outp = new PointF(dx, dy);

        testMatrix.setTranslate(outp.x, outp.y);

        // set rect(s)
        if(WorkstepDocumentHandler.mWorkstepDocument != null) {
            SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

            ArrayList<SignatureRectangle> rectarray = mParentPager.mRects;
            for (SignatureRectangle signRect : rectarray) {
                if (signRect.getPage() == (docRef_PageNr.getValue() + 1)
                        && signRect.getDocRefNumber() == docRef_PageNr.getKey())
                    testMatrix.mapRect(signRect.getScreenRect(), signRect.getScreenRect());
            }

            ArrayList<PictureRectangle> picturerectarray = mParentPager.mPictureRects;
            for (PictureRectangle pictureRect : picturerectarray) {
                if (pictureRect.getPage() == (docRef_PageNr.getValue() + 1)
                        && pictureRect.getDocRefNumber() == docRef_PageNr.getKey()){
                    testMatrix.mapRect(pictureRect.getScreenRect(), pictureRect.getScreenRect());
                }

            }

            ArrayList<TextAnnotation> textAnnotations = mParentPager.mTextAnnotations;
            for (TextAnnotation annotation : textAnnotations) {
                if (annotation.mPage == (docRef_PageNr.getValue() + 1) && annotation.mDocRefNumber == docRef_PageNr.getKey()){
                    testMatrix.mapRect(annotation.mScreenRect);
                    testMatrix.mapPoints(annotation.mScreenPos);
                }
            }
            TextAnnotation annotation = mParentPager.mBackupTextAnno;
            if(annotation != null) {

                if(annotation.mPage == (docRef_PageNr.getValue() + 1) && annotation.mDocRefNumber == docRef_PageNr.getKey()){
                    testMatrix.mapRect(annotation.mScreenRect);
                    testMatrix.mapPoints(annotation.mScreenPos);
                }
            }

            for (PdfFormsGroup formGroup : mParentPager.mPdfFormsGroups) {
                for (PdfFormField pdfFormField : formGroup.getFormFields()) {
                    if(pdfFormField.getPositionPageIndex() == docRef_PageNr.getValue()
                            && pdfFormField.getDocRefNumber() == docRef_PageNr.getKey()){
                        testMatrix.mapRect(pdfFormField.getScreenRect(), pdfFormField.getScreenRect());
                        testMatrix.mapPoints(pdfFormField.getScreenPos(), pdfFormField.getScreenPos());
                    }
                }
            }

            ArrayList<ReadingTaskRectangle> rectarrayRead = mParentPager.mReadingRects;
            if(rectarrayRead != null){
                for (ReadingTaskRectangle readingRect : rectarrayRead) {
                    if (readingRect.getPage() == (docRef_PageNr.getValue() + 1)
                            && readingRect.getDocRefNumber() == docRef_PageNr.getKey())
                        testMatrix.mapRect(readingRect.getScreenRect(),
                                readingRect.getScreenRect());
                }
            }
        }

        matrix.postTranslate(outp.x, outp.y);
        // The translation can push the page past an edge; adjustPagePosition then pulls it back
        // and shifts the elements again.
        adjustPagePosition();
        invalidate();
    }

    /**
     * Wenn touche innerhalb von bounds liegt, kontrolliere ob Rechtecke
     * existieren an denen kein Scroll stattfinden darf
     *
     * @return Gibt true zurück wenn Scrollen gesperrt wird sonst false
     */
    public boolean internallyBlockedToScroll() {

        // True means the enclosing pager must not scroll: no pager, a pinch in progress, a
        // selected signature, picture or text element, a visible freehand editor,
        // PictureAnnotation mode, or no bitmap.
        if (mParentPager == null)
            return true; // Wenn kein Handler verhanden, kein D&D, kein Scroll

        // Checke auf den Mode zum Scrollen
        if (mTouchState == TouchImageViewState.ZOOM)
            return true; // Während des Zoomens blockiere Scrollen

        // Checke auf vorhandenheit des aktRects
        if (mParentPager.mAktRect != mParentPager.mEmptyRect
                && mParentPager.mAktRect.mSelected)
            return true; // Blockiere Scrollen

        if (mParentPager.mPictureRect != mParentPager.mEmptyPictureRect
                && mParentPager.mPictureRect.mSelected)
            return true; // Blockiere Scrollen

        if (mParentPager.mAktTextAnno != mParentPager.mEmptyTextAnno
                && mParentPager.mAktTextAnno.mSelected)
            return true; // Blockiere Scrollen

        if (mParentPager.mEditFreehandAnnotation != null
                && mParentPager.mEditFreehandAnnotation.getVisibility() == View.VISIBLE)
            return true; // Blockiere Scrollen

		if (mParentPager.getActInputMode() == InputMode.PictureAnnotation)
			return true; // Blockiere Scrollen
		
        if (mBitmap == null)
            return true; // Blockiere Scrollen

        return false;
    }

    @SuppressLint("NewApi")
    public boolean canScrollHorizontallyFroyo(int direction) {
        // Both "Froyo" methods simply call the standard overrides.
        return canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Horizontal scrolling inside the page is possible only when the scaled page is wider than
        // the view. Example: bitmap width 1000 at scale 2 gives 2000; in a 1080 px view with
        // translation -920, 920 + 1080 + 1 = 2001 >= 2000, so the right edge is reached and
        // scrolling right is refused.
        final float[] values = new float[9];
        matrix.getValues(values);

        // derzeitig angezeigte größe der Matrix
        final float matrixWidth = ((mBitmap == null)) ? 0 : mBitmap.getWidth()
                * values[Matrix.MSCALE_X];
        final int screenWidth = this.getMeasuredWidth();

        // If the page fits or the view is not measured yet, scrolling is left to the enclosing
        // view.
        if (matrixWidth <= screenWidth || screenWidth == 0)
            return false; // wird nicht gescrollt

        final float matrixX = values[Matrix.MTRANS_X];
        // -1 = rand
        if (matrixX >= -1 && direction < 0)
            return false; // linker Rand erreicht

        if ((mBitmap != null)
                && (Math.abs(matrixX) + screenWidth + 1 >= matrixWidth)
                && direction > 0)
            return false;

        return true;
    }

    @SuppressLint("NewApi")
    public boolean canScrollVerticallyFroyo(int direction) {
        return canScrollVertically(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Same rules as canScrollHorizontally, but with height, MSCALE_Y and MTRANS_Y.
        final float[] values = new float[9];
        matrix.getValues(values);

        // derzeitig angezeigte größe der Matrix
        final float matrixHeight = ((mBitmap == null)) ? 0
                : mBitmap.getHeight() * values[Matrix.MSCALE_Y];
        final int screenHeight = this.getMeasuredHeight();

        if (matrixHeight <= screenHeight || screenHeight == 0)
            return false; // wird nicht gescrollt

        final float matrixY = values[Matrix.MTRANS_Y];
        // -1 = rand
        if (matrixY >= -1 && direction < 0)
            return false; // oberer Rand erreicht

        if ((mBitmap != null)
                && (Math.abs(matrixY) + screenHeight + 1 >= matrixHeight)
                && direction > 0)
            return false;

        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm){
        // After the platform takes the new bitmap, a different previous one that is not recycled
        // is passed to Bitmaps.dumpBitmap. mBitmap then always holds the displayed bitmap.
        super.setImageBitmap(bm);

        if(mBitmap != null && !mBitmap.isRecycled() && mBitmap != bm){
            Bitmaps.dumpBitmap(mBitmap);
        }
        mBitmap = bm;
    }

    public void setState(TouchImageViewState state) {
        this.mTouchState = state;
    }

    public TouchImageViewState getState() {
        return mTouchState;
    }

    @Override
    public void invalidate() {
        // Only calls the platform implementation.
        super.invalidate();
    }

    /**
     * RecyclerView view holder wrapping a TouchImageView.
     */
    public static class TouchImageViewHolder extends RecyclerView.ViewHolder {
        public TouchImageView mTouchImageView;

        public TouchImageViewHolder(View v) {
            super(v);
            // The item view must itself be a TouchImageView, or the cast throws.
            mTouchImageView = (TouchImageView) v;
        }
    }

    View.OnTouchListener mImageViewOnTouchListener = new View.OnTouchListener() {
        // Per-gesture state kept across events: the last pointer position, offsets from start and
        // the previous move's offsets for clamping.
        float aktX;
        float aktY;
        float scale, xDiff, yDiff;
        long timeDiff;
        float preXdiff = 0f;
        float preYdiff = 0f;

        // These flags are set at ACTION_DOWN when the touch hits a signature or picture rect's
        // zoom thumb; a drag then resizes that rect instead of moving it.
        boolean signatureRectZooming = false;
        boolean pictureRectZooming = false;
        // Reset to true for each event; ACTION_UP sets it to false so that only ACTION_POINTER_UP
        // re-aligns the page.
        boolean zoomingFinished = true; /* false if the page position must not be adjusted after touch up */
        // When set, the pager's own touch listener is not called. It is set when a tap created a
        // new rect.
        boolean mDispatchTouchEvent = false;
        
        // Read for each event; moving, resizing and form-field selection are skipped while the
        // document is locked.
        boolean mDocumentIsLocked = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            /*
			 * Wenn Container nicht klickbar ist oder kein parent hat, mache nichts
			 */
            if (TouchImageView.this.isClickable() && mParentPager != null) {

                /*
				 * Wenn es keinen BitmapIndex gibt(also setBitmaps noch nicht
				 * gerwoffen wurde) dann returne
				 */
                if((mBitmapIndex < 0) && (mParentPager.mBackgroundImageType != BackgroundImageType.Help))
                    return true;
                // Any exception from the lock query counts as unlocked.
                try {
                    mDocumentIsLocked = SdkManager.sharedInstance().isDocumentLocked();

                } catch (Exception e){
                	mDocumentIsLocked = false;
                }
                InputMode aktInputMode = mParentPager.getActInputMode();
                
                // Freihand-Annotationen werden vom eigenen Listener behandelt
                if(aktInputMode == InputMode.FreehandAnnotation && mFreehandDrawListener != null){
                    // Freehand mode passes every event to the stroke listener and consumes it.
                    mFreehandDrawListener.onTouch(v, event);
                    return true;
                }

                // Without a workstep document, the page is treated as document 1, page 0.
                SIGNificantDataPair<Integer, Integer> docRef_PageNr;
                if(WorkstepDocumentHandler.mWorkstepDocument != null)
                	docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                		.getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);
                else
                	docRef_PageNr = new SIGNificantDataPair<Integer, Integer>(1,0);

                // Per-event resets. aktX/aktY are the first pointer's position.
                mDispatchTouchEvent = false;
                zoomingFinished = true;
                aktX = event.getX();
                aktY = event.getY();
                mTouchEventProcessed = false;

                /** Get the action mask */
                final int action = MotionEvent.ACTION_MASK & event
                        .getAction();

                // The action mask strips the pointer index, so ACTION_POINTER_DOWN/UP match for
                // any pointer.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mStartTime = System.currentTimeMillis();
                        // Every snapshot starts at the present matrix; later move events compute
                        // from savedMatrix and start.
                        savedMatrix.set(matrix);
                        mDragMatrix.set(matrix);
                        mZoomMatrix.set(matrix);
                        start.set(aktX, aktY);
                        // The pager's look-ups receive the touch point for signature rects,
                        // picture rects, text annotations and reading tasks, plus zoom thumbs for
                        // signature and picture rects. Form-field screen rects are saved as old
                        // screen rects for the coming drag.
                        mParentPager.FindAktRect(aktX, aktY);
                        // Zooming
                        signatureRectZooming = mParentPager.FindAktRectZoomThumb(aktX,
                                aktY);
                        mParentPager.findPictureRect(aktX, aktY);
                        pictureRectZooming = mParentPager.findPictureRectZoomThumb(aktX,
                        		aktY);
                        mParentPager.FindAktTextAnnotation(aktX, aktY);
                        mParentPager.SaveScreen2OldScreen4AllPdfFormFields();
                        mParentPager.FindAktReadingTask(aktX, aktY);
                        setState(TouchImageViewState.DRAG);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger starts a pinch only when the fingers are more than 1 px
                        // apart, which keeps spacing-based division away from zero.
                        mTouchEventProcessed = true;
                        oldDist = spacing(event);
                        if (oldDist > 1f) {
                            midPoint(mid, event);
                            setState(TouchImageViewState.ZOOM);
                            
                            // In PictureAnnotation mode, the source view's current placement is
                            // recorded as fractions of the source view's size. zoom later uses
                            // these fractions to rebuild the source view's matrix for a rescaled
                            // rect.
                            if(aktInputMode == InputMode.PictureAnnotation && mParentPager.mPictureAnnotationSourceView != null){
                            	/*Get Matrix from pageMatrix (matrix for sourceImage in TouchImageView) and save it for each call from zoom, so we know,
                            	 *what Rotation does the image have
                            	 */
                            	float[] newValues = new float[9];
                            	mParentPager.mPictureAnnotationSourceView.pageMatrix.getValues(newValues);
                            	float test1 = 0;
                            	float test2 = 0;
                            	// The offset fractions are recomputed only after the source view
                            	// reports a position change. Example for the unrotated case:
                            	// MTRANS_X 50 in a source view 500 wide gives a left fraction of
                            	// 0.1.
                            	if(mParentPager.mPictureAnnotationSourceView.positionChanged){
                            		if((newValues[Matrix.MSCALE_X] == 0.0f) && (newValues[Matrix.MSKEW_X] < 0.0f)){
                            			//When image shows in 270° Position            			
                            				test1 = (newValues[Matrix.MTRANS_X]-(Math.abs(newValues[Matrix.MSKEW_X])*mParentPager.mPictureAnnotationSourceView.getBitmapWidth()));
                            		        test1 = test1 /mParentPager.mPictureAnnotationSourceView.getWidth();
                            		        mParentPager.pictureAnnotSourceSizePercentageLeft = test1;
                            				test1 = (newValues[Matrix.MTRANS_Y])/mParentPager.mPictureAnnotationSourceView.getHeight();
                            		        mParentPager.pictureAnnotSourceSizePercentageTop = test1;
                            		} else if((newValues[Matrix.MSCALE_X] < 0.0f) && (newValues[Matrix.MSKEW_X] == 0.0f)){
                            			//When image shows in 180° Position            		
                            				test1 = (newValues[Matrix.MTRANS_X]-(Math.abs(newValues[Matrix.MSCALE_X])*mParentPager.mPictureAnnotationSourceView.getBitmapWidth()));
                            		        test1 = test1 /mParentPager.mPictureAnnotationSourceView.getWidth();
                            		        mParentPager.pictureAnnotSourceSizePercentageLeft = test1;
                            				test1 = (newValues[Matrix.MTRANS_Y]-(Math.abs(newValues[Matrix.MSCALE_Y])*mParentPager.mPictureAnnotationSourceView.getBitmapHeight()))
                            						/mParentPager.mPictureAnnotationSourceView.getHeight();
                            		        mParentPager.pictureAnnotSourceSizePercentageTop = test1;
                            		} else if((newValues[Matrix.MSCALE_X] == 0.0f)&& (newValues[Matrix.MSKEW_X] > 0.0f)){
                            			//When image shows in 90° Position            		
                            				test1 = (newValues[Matrix.MTRANS_X])/mParentPager.mPictureAnnotationSourceView.getWidth();
                            		        mParentPager.pictureAnnotSourceSizePercentageLeft = test1;
                            				test1 = (newValues[Matrix.MTRANS_Y]-(Math.abs(newValues[Matrix.MSKEW_Y])*mParentPager.mPictureAnnotationSourceView.getBitmapHeight()))
                            						/mParentPager.mPictureAnnotationSourceView.getHeight();
                            		        mParentPager.pictureAnnotSourceSizePercentageTop = test1;
                            		}else{
                            			//When image shows in 0° Position
                            				test1 = (newValues[Matrix.MTRANS_X])/mParentPager.mPictureAnnotationSourceView.getWidth(); //width of a TouchImageView with perspective 0°
                            		        mParentPager.pictureAnnotSourceSizePercentageLeft = test1;
                            				test1 = (newValues[Matrix.MTRANS_Y])/mParentPager.mPictureAnnotationSourceView.getHeight(); //height of a TouchImageView with perspective 0°
                            		        mParentPager.pictureAnnotSourceSizePercentageTop = test1;
                            		}
                            		mParentPager.mPictureAnnotationSourceView.positionChanged = false;
                            	}
                            	// The size fractions are recomputed after a scale change, or when
                            	// both are still 0. Example for the unrotated case: MSCALE_X 0.5
                            	// and a bitmap width of 800 in a view 500 wide give 0.8.
                            	if(mParentPager.mPictureAnnotationSourceView.scaleChanged || (mParentPager.pictureAnnotSourceSizePercentageHeight == 0.0f && mParentPager.pictureAnnotSourceSizePercentageWidth == 0.0f)){
                            		if((newValues[Matrix.MSCALE_X] == 0.0f) && (newValues[Matrix.MSKEW_X] < 0.0f)){
                            			//When image shows in 270° Position
                            				test1 = (newValues[Matrix.MSKEW_X]*mParentPager.mPictureAnnotationSourceView.getBitmapWidth())/mParentPager.mPictureAnnotationSourceView.getWidth(); //width of a TouchImageView with perspective 90° or 270°
                            				test2 = (newValues[Matrix.MSKEW_Y]*mParentPager.mPictureAnnotationSourceView.getBitmapHeight())/mParentPager.mPictureAnnotationSourceView.getHeight(); //height of a TouchImageView with perspective 90° or 270°
                            		        mParentPager.pictureAnnotSourceSizePercentageWidth = Math.abs(test1);
                            		        mParentPager.pictureAnnotSourceSizePercentageHeight = Math.abs(test2);
                            		} else if((newValues[Matrix.MSCALE_X] < 0.0f) && (newValues[Matrix.MSKEW_X] == 0.0f)){
                            			//When image shows in 180° Position            		
                            				test1 = (newValues[Matrix.MSCALE_X]*mParentPager.mPictureAnnotationSourceView.getBitmapWidth())/mParentPager.mPictureAnnotationSourceView.getWidth(); //width of a TouchImageView with perspective 180°
                            		        mParentPager.pictureAnnotSourceSizePercentageWidth = Math.abs(test1);
                            				test2 = (newValues[Matrix.MSCALE_Y]*mParentPager.mPictureAnnotationSourceView.getBitmapHeight())/mParentPager.mPictureAnnotationSourceView.getHeight(); //height of a TouchImageView with perspective 180°
                            		        mParentPager.pictureAnnotSourceSizePercentageHeight = Math.abs(test2);
                            		} else if((newValues[Matrix.MSCALE_X] == 0.0f)&& (newValues[Matrix.MSKEW_X] > 0.0f)){
                            			//When image shows in 90° Position
                            				test1 = (newValues[Matrix.MSKEW_X]*mParentPager.mPictureAnnotationSourceView.getBitmapWidth())/mParentPager.mPictureAnnotationSourceView.getWidth(); //width of a TouchImageView with perspective 90° or 270°
                            				test2 = (newValues[Matrix.MSKEW_Y]*mParentPager.mPictureAnnotationSourceView.getBitmapHeight())/mParentPager.mPictureAnnotationSourceView.getHeight(); //height of a TouchImageView with perspective 90° or 270°
                            		        mParentPager.pictureAnnotSourceSizePercentageWidth = Math.abs(test1);
                            		        mParentPager.pictureAnnotSourceSizePercentageHeight = Math.abs(test2);
                            		}else{
                            			//When image shows in 0° Position
                            				test1 = (newValues[Matrix.MSCALE_X]*mParentPager.mPictureAnnotationSourceView.getBitmapWidth())/mParentPager.mPictureAnnotationSourceView.getWidth(); //width of a TouchImageView with perspective 0°
                            		        mParentPager.pictureAnnotSourceSizePercentageWidth = test1;
                            				test2 = (newValues[Matrix.MSCALE_Y]*mParentPager.mPictureAnnotationSourceView.getBitmapHeight())/mParentPager.mPictureAnnotationSourceView.getHeight(); //height of a TouchImageView with perspective 0°
                            		        mParentPager.pictureAnnotSourceSizePercentageHeight = test2;
                            		}
	                        		mParentPager.mPictureAnnotationSourceView.scaleChanged = false;
                            	}
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE: // - Beim bewegen

                        // Drag: offsets are measured from start, not from the previous event.
                        if (mTouchState == TouchImageViewState.DRAG) {
                            // ** drag **
                            xDiff = aktX - start.x;
                            yDiff = aktY - start.y;
                            // Nothing moves until the finger passes CLICKTHRESHOLD on some axis,
                            // so small jitter still counts as a click on release.
                            if (StrictMath.abs(xDiff) > CLICKTHRESHOLD
                                    || StrictMath.abs(yDiff) > CLICKTHRESHOLD) {
                                // A drag that starts on the current text annotation first commits
                                // its text, keeping it selected and the editor open.
                                if(mParentPager.mAktTextAnno.mOldScreenRect.contains(start.x, start.y))
                                    saveTextAnnotation(true, true, false);

                                mTouchEventProcessed = true;
                                // Each move restarts from the gesture's start matrix.
                                matrix.set(savedMatrix);
								/*
								 * Hier können wir einfach prüfen ob der
								 * einstartpunkt während des draggen noch in den
								 * bounds liegt
								 */
                                if (!mAktBitmapRect.contains(start.x, start.y)) {
                                    // A drag that started outside the page does nothing more for
                                    // the rest of the gesture.
                                    setState(TouchImageViewState.NONE);
                                    break;
                                } else {
								/*
								 * Checke ob aktuelle touch position noch auf
								 * bild ist oder nicht, wenn nicht wird
								 * touchscreen gestoppt
								 */
                                    if (!mAktBitmapRect.contains(aktX,
                                            aktY)) {
                                        // When the finger leaves the page, the state drops to NONE
                                        // and the previous event's offsets are applied, clamped,
                                        // so the page stays where it last was while the finger was
                                        // inside.
                                        setState(TouchImageViewState.NONE);
                                        testMatrix.set(matrix);
                                        testMatrix.postTranslate(preXdiff, preYdiff);
                                        testMatrix.mapRect(testrect, mBitmapRect);
                                        PointF outp = getAdjustedTranslationPoint(testrect, preXdiff, preYdiff);
                                        matrix.postTranslate(outp.x, outp.y);
                                        mDragMatrix.set(matrix);
                                        invalidate();
                                        break;
                                    } else {
                                        // The page-only path is used when the pager holds no
                                        // elements of any kind.
                                        boolean checkRectHit = (mParentPager.mReadingRects != null) && (mParentPager.mReadingRects.size() > 0);
                                        if (mParentPager.mRects.size() <= 0 && mParentPager.mPictureRects.size() <= 0
                                                && mParentPager.mTextAnnotations.size() <= 0 && mParentPager.mPdfFormsGroups.size() <= 0
                                                && !checkRectHit) {
                                            // The page moves by the clamped offset;
                                            // getAdjustedTranslationPoint returns the full
                                            // translation, including xDiff.
                                            if (mAktBitmapRect.contains(aktX, aktY)) {
                                                testMatrix.set(matrix);
                                                testMatrix.postTranslate(xDiff, yDiff);
                                                testMatrix.mapRect(testrect, mBitmapRect);
                                                PointF outp = getAdjustedTranslationPoint(testrect, xDiff, yDiff);
                                                matrix.postTranslate(outp.x, outp.y);
                                                /**
                                                 * Remember the drag position, the translation may have been
                                                 * corrected so that the page stays inside the view.
                                                 */
                                                mDragMatrix.set(matrix);
                                            }

                                            /*
											 * Wenn AktRect verhanden ist und
											 * AktRect selektiert ist-> verschiebe
											 * rect(rect.set)
											 */
                                        } else if (mParentPager.mAktRect.mSelected && mParentPager.mAktRect.mPDF_X == -1) {
                                            // A selected ad-hoc signature rect is moved or
                                            // resized; a locked document ignores the drag.
                                            if(mDocumentIsLocked)
                                            	break;

                                            else if(signatureRectZooming){
                                                // Resizing via the thumb puts the bottom-right
                                                // corner at the finger; there is no lower size limit
                                                // here.
                                                RectF rect1 = mParentPager.mAktRect.getScreenRect();
                                                rect1.right = aktX;
                                                rect1.bottom = aktY;
                                                mParentPager.mAktRect.setScreenRect(rect1);
                                                invalidate();
                                            } else {

                                            // The candidate is the old screen rect moved by the
                                            // offsets; it is taken only when it stays fully on the
                                            // page, then matrix is restored so the page does not
                                            // move.
                                            testMatrix.set(matrix);
                                            testMatrix.setTranslate(xDiff, yDiff);

                                            testScreenrect.set(mParentPager.mAktRect.getScreenRect());
                                            testOldScreenrect.set(mParentPager.mAktRect.getOldScreenRect());

                                            testMatrix
                                                    .mapRect(testScreenrect,
                                                            testOldScreenrect);

                                            if (testScreenrect.left >= mAktBitmapRect.left
                                                    && testScreenrect.top >= mAktBitmapRect.top
                                                    && testScreenrect.bottom <= mAktBitmapRect.bottom
                                                    && testScreenrect.right <= mAktBitmapRect.right) {
                                                // Wenn Rect in Bildgrenzen liegt
                                                matrix.setTranslate(xDiff, yDiff);
                                                // Map AktRect auf neue Screen Koordinaten

                                                matrix.mapRect(
                                                        mParentPager.mAktRect.getScreenRect(),
                                                        mParentPager.mAktRect.getOldScreenRect());

                                                matrix.set(savedMatrix);
                                                invalidate();
                                            }
                                            // Once the finger comes within 30 px of a page edge,
                                            // the state drops to NONE and the element stops
                                            // following.
                                            RectF rect = new RectF();
                                            rect.set(mAktBitmapRect);
                                            final int padding = 30; // Rand, ab dem das Verschieben gestoppt wird
                                            rect.top += padding;
                                            rect.bottom -= padding;
                                            rect.left += padding;
                                            rect.right -= padding;
                                            if (!rect.contains(aktX, aktY)) {
                                                setState(TouchImageViewState.NONE);
                                                break;
                                            }
                                        }
                                        	
                                        	
                                        } else if (mParentPager.mPictureRect.mSelected && mParentPager.mPictureRect.isPictureAdhoc()) {
                                        	/*
                                        	 * Wenn PictureRect verhanden ist und
                                        	 * selektiert ist-> verschiebe
                                        	 * rect(rect.set)
                                        	 */
                                            if(mDocumentIsLocked)
                                        	break;

                                        else if(pictureRectZooming){
                                            // A picture rect is resized the same way, but never
                                            // below 75 times the page scale. Example: at scale 2,
                                            // left 100 and a finger at x 180 give right = max(250,
                                            // 180) = 250.
                                            RectF rect1 = mParentPager.mPictureRect.getScreenRect();
                                            RectF rect2 = new RectF();
                                            Matrix matrix = new Matrix();
                                            TouchImageView.this.matrix.invert(matrix);
                                            matrix.mapRect(rect2, rect1);
                                            float minSize = getScaleFactor()* 75;
                                            rect1.right = Math.max(rect1.left + minSize, aktX);
                                            rect1.bottom = Math.max(rect1.top + minSize, aktY);
                                            mParentPager.mPictureRect.setScreenRect(rect1);
                                            invalidate();
                                        } else {
                                        	
                                            // The picture rect is moved by the same in-page rule
                                            // as a signature rect.
                                            testMatrix.set(matrix);
                                            testMatrix.setTranslate(xDiff, yDiff);

                                            testScreenrect.set(mParentPager.mPictureRect.getScreenRect());
                                            testOldScreenrect.set(mParentPager.mPictureRect.getOldScreenRect());

                                            testMatrix
                                                    .mapRect(testScreenrect,
                                                            testOldScreenrect);

                                            if (testScreenrect.left >= mAktBitmapRect.left
                                                    && testScreenrect.top >= mAktBitmapRect.top
                                                    && testScreenrect.bottom <= mAktBitmapRect.bottom
                                                    && testScreenrect.right <= mAktBitmapRect.right) {
                                                // Wenn Rect in Bildgrenzen liegt
                                                matrix.setTranslate(xDiff, yDiff);
                                                // Map PictureRect auf neue Screen Koordinaten
                                                matrix.mapRect(
                                                        mParentPager.mPictureRect.getScreenRect(),
                                                        mParentPager.mPictureRect.getOldScreenRect());
                                                matrix.set(savedMatrix);
                                                invalidate();
                                            }
                                            RectF rect = new RectF();
                                            rect.set(mAktBitmapRect);
                                            final int padding = 30; // Rand, ab dem das Verschieben gestoppt wird
                                            rect.top += padding;
                                            rect.bottom -= padding;
                                            rect.left += padding;
                                            rect.right -= padding;
                                            if (!rect.contains(aktX, aktY)) {
                                                setState(TouchImageViewState.NONE);
                                                break;
                                            }
                                        }
                                        	
                                        	
                                        } else if (mParentPager.mAktTextAnno.mSelected
                                                && mParentPager.mAktTextAnno.mOldScreenRect.contains(start.x, start.y)) {
                                            // A selected text annotation is moved only if the drag
                                            // began inside its old screen rect and the document is
                                            // not locked. With the editor open, the drag calls
                                            // openTextAnnotation with the editor's visibility
                                            // instead of moving the annotation.
                                            if(mDocumentIsLocked)
                                            	break;

                                            else if(mParentPager.mEditTextAnnotation.getVisibility() == View.VISIBLE){
                                                mParentPager.openTextAnnotation(mParentPager.mEditTextAnnotation.getVisibility());
                                                break;
                                            } else {
                                                testMatrix.set(matrix);
                                                testMatrix.setTranslate(xDiff, yDiff);

                                                testScreenrect.set(mParentPager.mAktTextAnno.mScreenRect);
                                                testOldScreenrect.set(mParentPager.mAktTextAnno.mOldScreenRect);

                                                testMatrix
                                                        .mapRect(testScreenrect,
                                                                testOldScreenrect);

                                                if (testScreenrect.left >= mAktBitmapRect.left
                                                        && testScreenrect.top >= mAktBitmapRect.top
                                                        && testScreenrect.bottom <= mAktBitmapRect.bottom
                                                        && testScreenrect.right <= mAktBitmapRect.right) {
                                                    // Wenn Rect in Bildgrenzen liegt
                                                    matrix.setTranslate(xDiff, yDiff);
                                                    // Map TextAnnotation auf neue Screen Koordinaten

                                                    mParentPager.mAktTextAnno.MapOldScreen2Screen(matrix);
                                                    matrix.set(savedMatrix);
                                                    invalidate();
                                                }
                                                RectF rect = new RectF();
                                                rect.set(mAktBitmapRect);
                                                final int padding = 30; // Rand, ab dem das Verschieben gestoppt wird
                                                rect.top += padding;
                                                rect.bottom -= padding;
                                                rect.left += padding;
                                                rect.right -= padding;
                                                if (!rect.contains(aktX, aktY)) {
                                                    setState(TouchImageViewState.NONE);
                                                    mDispatchTouchEvent = false;
                                                    break;
                                                }
                                            }

                                        } else {
                                            /* Seite verschieben: die Bildschirmpositionen aller Elemente der Seite werden mitverschoben */
                                            testMatrix.set(matrix);
                                            // Page drag with elements present: the offset is
                                            // clamped the same way as for an empty page.
                                            testMatrix.postTranslate(xDiff, yDiff);
                                            testMatrix.mapRect(testrect, mBitmapRect);
                                            PointF outp = getAdjustedTranslationPoint(testrect, xDiff, yDiff);
                                            // matrix briefly holds just the clamped translation.
                                            // Because xDiff counts from the gesture start, each
                                            // element is mapped from its old screen rect, not its
                                            // current one, so repeated move events do not add up.
                                            matrix.setTranslate(outp.x, outp.y);

                                            // Aufzureibende Liste an (signatur)rechtecke aktualisieren
                                            for (SignatureRectangle rect : mParentPager.mRects) {
                                                if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                                        && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                                                    matrix.mapRect(rect.getScreenRect(), rect.getOldScreenRect());
                                                }
                                            }
                                            for (PictureRectangle rect : mParentPager.mPictureRects) {
                                                if (rect.getPage() == (docRef_PageNr.getValue() + 1)
                                                        && rect.getDocRefNumber() == docRef_PageNr.getKey()){
                                                    matrix.mapRect(rect.getScreenRect(), rect.getOldScreenRect());
                                                }
                                            }
                                            if(mParentPager.mReadingRects != null){
                                                for (ReadingTaskRectangle readRect : mParentPager.mReadingRects) {
                                                    if (readRect.getPage() == (docRef_PageNr.getValue() + 1)
                                                    		&& readRect.getDocRefNumber() == docRef_PageNr.getKey())
                                                        matrix.mapRect(readRect.getScreenRect(), readRect.getOldScreenRect());
                                                }
                                            }
                                            for (TextAnnotation annotation : mParentPager.mTextAnnotations) {
                                                if(annotation.mPage == (docRef_PageNr.getValue() + 1)
                                                		&& annotation.mDocRefNumber == docRef_PageNr.getKey())
                                                    annotation.MapOldScreen2Screen(matrix);
                                            }
                                            if(mParentPager.mBackupTextAnno != null){
                                                if(mParentPager.mBackupTextAnno.mPage == (docRef_PageNr.getValue() + 1)
                                                        && mParentPager.mBackupTextAnno.mDocRefNumber == docRef_PageNr.getKey())
                                                    mParentPager.mBackupTextAnno.MapOldScreen2Screen(matrix);
                                            }
                                            for (PdfFormsGroup formGroup : mParentPager.mPdfFormsGroups) {
                                                for (PdfFormField pdfFormField : formGroup.getFormFields()) {
                                                    if(pdfFormField.getPositionPageIndex() == docRef_PageNr.getValue()
                                                            && pdfFormField.getDocRefNumber() == docRef_PageNr.getKey())
                                                        pdfFormField.MapOldScreen2Screen(matrix);
                                                }
                                            }
                                            
                                            // Then the real page matrix becomes the start matrix
                                            // plus the same clamped translation.
                                            matrix.set(savedMatrix); // Matrix auf alten Zutand zurückstellen
                                            matrix.postTranslate(outp.x, outp.y);
                                          
                                            /**
                                             * Remember the drag position, the translation may have been
                                             * corrected so that the page stays inside the view.
                                             */
                                            mDragMatrix.set(matrix);
                                        }

                                    }
                                }
                            }
                            // These offsets are what gets applied when a later event leaves the
                            // page.
                            preXdiff = xDiff;
                            preYdiff = yDiff;
                        }
                        /**
                         * the next condition is true if screen is zooming
                         */
                        else if (mTouchState == TouchImageViewState.ZOOM) { // - finger are zooming
                            // Pinch: the scale is the current spacing over the spacing at the
                            // second finger's down, and zoom applies it from savedMatrix.
                            mTouchEventProcessed = true;
                            
                            float newDist = spacing(event);

                            if (newDist > 1f) {
                                // An open editor on a selected text annotation is committed and
                                // closed before the zoom, because its position changes.
                                if(mParentPager.mEditTextAnnotation.getVisibility() == View.VISIBLE && mParentPager.isAktTextAnnotationSelected()){
                                    saveTextAnnotation(true, true, true);
                                }
                                // Example: fingers 200 px apart at the start and 300 px now give
                                // scale 1.5.
                                scale = newDist / oldDist;
                                zoom(scale);
                            }
                        }

                        break;

                    case MotionEvent.ACTION_UP: // - finger getting up
                        // Release: offsets become absolute distances from start, for the click
                        // test.
                        timeDiff = System.currentTimeMillis() - mStartTime;

                        mTouchEventProcessed = true;
                        xDiff = Math.abs(aktX - start.x);
                        yDiff = Math.abs(aktY - start.y);
                        // Ad-hoc signature and picture rects and all text annotations on this page
                        // get their document positions from their final screen positions.
                        Matrix revertedMatrix = new Matrix();
                        matrix.invert(revertedMatrix);
                        for (SignatureRectangle rect : mParentPager.mRects) {
                            if (rect.isSignatureAdhoc() && rect.getPage() == (docRef_PageNr.getValue() + 1)
                                    && rect.getDocRefNumber() == docRef_PageNr.getKey()) {
                                revertedMatrix.mapRect(rect.getDocRect(), rect.getScreenRect());
                            }
                        }
                        for (PictureRectangle rect : mParentPager.mPictureRects) {
                        	if(rect.isPictureAdhoc() && rect.getPage() == (docRef_PageNr.getValue() + 1)
                            		&& rect.getDocRefNumber() == docRef_PageNr.getKey()){
                            	revertedMatrix.mapRect(rect.getPictureRect(), rect.getScreenRect());
                            }
                        }
                        for (TextAnnotation annotation : mParentPager.mTextAnnotations) {
                            if(annotation.mPage == (docRef_PageNr.getValue() + 1)
                                    && annotation.mDocRefNumber == docRef_PageNr.getKey())
                                annotation.MapScreen2Doc(revertedMatrix);
                        }
                        
                        // "100 %" here means within 0.01 of the full-page fit scale. Without a
                        // bitmap, the helper returns -1, which never qualifies.
                        int ist100Prozent;
                        if(Math.abs(getScaleFactorRelativeToFit2Page())<=0.01){
                        	ist100Prozent = 1;
                        } else{
                        	ist100Prozent = 0;
                        }
                        
                        //If is signRect selected and 100% and touched, then flag = True
                        boolean SignRectCliccked;
                        // True only when the touch started on the selected, non-ad-hoc signature
                        // rect while the page was at full-page scale and the state was not NONE.
                        if((mTouchState != TouchImageViewState.NONE)&&(ist100Prozent == 1)&&
                        		(mParentPager.mAktRect != null)&&
                        		(mParentPager.mAktRect != mParentPager.mEmptyRect)&&
                        		(!mParentPager.mAktRect.isSignatureAdhoc())&&(mParentPager.mAktRect.isSelected())&&
                        		(mParentPager.mAktRect.getScreenRect() != null)&&
                        		(mParentPager.mAktRect.getScreenRect().contains(start.x, start.y))){
                        	SignRectCliccked = true;
                        } else{
                        	SignRectCliccked = false;
                        }
                        
                      //If is PictureRect selected and 100% and touched, then flag = True
                        boolean PictureRectClicked;
                        // Same test for a selected, non-ad-hoc picture rect.
                        if((mTouchState != TouchImageViewState.NONE)&&(ist100Prozent == 1)&&
                        		(mParentPager.mPictureRect != null)&&
                        		(mParentPager.mPictureRect != mParentPager.mEmptyPictureRect)&&
                        		(!mParentPager.mPictureRect.isPictureAdhoc())&&(mParentPager.mPictureRect.isSelected())&&
                        		(mParentPager.mPictureRect.getScreenRect() != null)&&
                        		(mParentPager.mPictureRect.getScreenRect().contains(start.x, start.y))){
                        	PictureRectClicked = true;
                        } else{
                        	PictureRectClicked = false;
                        }
                        
                        // A click is a release that is not a pinch, is under 30 px on both axes
                        // and comes within 600 ms.
                        if ((mTouchState != TouchImageViewState.ZOOM)
                                && xDiff < CLICKTHRESHOLD && yDiff < CLICKTHRESHOLD
                                && timeDiff < PAGETIME) {
                            // Einfacher Klick

                            RectF rect = new RectF();
                            matrix.mapRect(rect, mBitmapRect);

                            // A pending "new signature" tap on the page creates the rect there.
                            // The flag is cleared first so later taps don't create more, and the
                            // pager's listener is skipped for this event.
                            if (mParentPager.mCreateNewAktRect && rect.contains(aktX, aktY)) { /** Create signature rect */
                                mParentPager.mCreateNewAktRect = false;
                                zoomingFinished = false;
                                mDispatchTouchEvent = true;

                                createNewSignRectOnScreen(aktX, aktY);
                                setState(TouchImageViewState.CLICK); // Zustand zurückstellen
                                break;
                            } else if (mParentPager.mCreateNewAktRect && showActionProhibittedToast()){
                                break;

                            } else if (mParentPager.mCreateNewPictureRect && rect.contains(aktX, aktY)) { /** Create picture rect */
                                mParentPager.mCreateNewPictureRect = false;
                                zoomingFinished = false;
                                mDispatchTouchEvent = true;

                                createNewPictureRectOnScreen(aktX, aktY);
                                setState(TouchImageViewState.CLICK); // Zustand zurückstellen
                                break;
                            } else if (mParentPager.mCreateNewPictureRect && showActionProhibittedToast()){
                                break;

                            } else if (mParentPager.findPictureRectDeleteThumb(aktX, aktY)) {
                                // Klick auf das Löschsymbol eines Bildes
                                mTouchEventProcessed = true;
                                // A tap on a picture's delete thumb ends handling at once; the
                                // matrix is not reapplied and the pager's listener does not see
                                // the event.
                                return true;
                            } else if (mParentPager.mAktRect != null
                                    && mParentPager.mAktRect != mParentPager.mEmptyRect
                                    && mParentPager.mAktRect.isSelected()) {
                                // With a signature rect selected, the other selections and the
                                // text editor are cleared.
                                mParentPager.hideEditTextAnnotation();
                                mParentPager.unsetAktTextAnnotation();
                                mParentPager.unsetAktPdfFormField();
                                mParentPager.unsetPictureRect();
                                // The signature rect is deselected only when the gesture began on
                                // it and ended outside it; otherwise it stays selected in state
                                // CLICK.
                                if (SignRectCliccked && (mParentPager.mAktRect.getScreenRect() == null ||
                                		!mParentPager.mAktRect.getScreenRect().contains(aktX, aktY))) {
                                    mParentPager.unsetAktRect();
                                    setClickable(true);
                                    setState(TouchImageViewState.NONE); // Zustand
                                    // zurückstellen
                                } else {
                                    setState(TouchImageViewState.CLICK); // Zustand
                                    // zurückstellen
                                }
                            }else if(mParentPager.mPictureRect != null
                            	  && mParentPager.mPictureRect != mParentPager.mEmptyPictureRect
                            	  && mParentPager.mPictureRect.isSelected()){
                            	// Same handling when a picture rect is selected.
                            	mParentPager.hideEditTextAnnotation();
                                mParentPager.unsetAktTextAnnotation();
                                mParentPager.unsetAktPdfFormField();
                                mParentPager.unsetAktRect();
                                if(PictureRectClicked && (mParentPager.mPictureRect.getScreenRect() == null
                                 		|| !mParentPager.mPictureRect.getScreenRect().contains(aktX, aktY))){
                                mParentPager.unsetPictureRect();
                                setClickable(true);
                                setState(TouchImageViewState.NONE);
                                }else {
                                    setState(TouchImageViewState.CLICK); // Zustand
                                    // zurückstellen
                                }
                            } else if (aktInputMode == InputMode.PictureAnnotation){
                                // Im PictureAnnotation Modus wird kein Formularfeld ausgewählt
                            } else if (mParentPager.mAktTextAnno != null
                                    && mParentPager.mAktTextAnno != mParentPager.mEmptyTextAnno
                                    && mParentPager.mAktTextAnno.mSelected) {
                                // Tapping while a text annotation is selected only drops the
                                // form-field selection.
                                mParentPager.unsetAktPdfFormField();
                            } else { /** Select PDF Form field */
                                // Otherwise the tap selects the form field under it; a locked
                                // document drops that selection again.
                                mParentPager.FindAktPdfFormField(aktX, aktY);
                                if(mDocumentIsLocked)
                            	mParentPager.unsetAktPdfFormField();
                            }
                                
                            // While a signature rect is selected, a one-finger click that is not a
                            // drag makes the view non-clickable. From then on, the listener
                            // returns true at its first check without handling events.
                            if (mParentPager.mAktRect.mSelected) {
                                if (isClickable()
                                        && mTouchState != TouchImageViewState.DRAG
                                        && event.getPointerCount() == 1)
                                    setClickable(false);
                            } else if (mParentPager.mAktTextAnno.mSelected){
                                // A selected text annotation opens its editor with the editor's
                                // current visibility.
                                setState(TouchImageViewState.NONE); // Zustand zurückstellen
                                mParentPager.openTextAnnotation(mParentPager.mEditTextAnnotation.getVisibility());
                            } else {
                                // A tap elsewhere while the editor is open creates a new
                                // annotation with default text at start. It is added to the list,
                                // positioned and shown in the editor.
                                if(mParentPager.mEditTextAnnotation.getVisibility() == View.VISIBLE){
                                    setState(TouchImageViewState.NONE); // Zustand zurückstellen
                                    mParentPager.clearTextAnnotationEditText();
                                    TextAnnotation annotation = createNewTextAnnotation(null);

                                    if(annotation == null)
                                        break;

                                    mParentPager.mTextAnnotations.add(annotation);
                                    annotation.mDocmatrix = revertedMatrix;
                                    annotation.generateAllTextRects();
                                    Draw.updateTextAnnotationEditText(mParentPager.mTextinput, annotation.mScreenRect, annotation.mPaint.getTextSize());
                                    mParentPager.showTextAnnotationEditText(annotation, true);
                                    invalidate();
                                }
                            }
                        } else if(FormFillingHandler.sharedInstance() != null
                    		   && !FormFillingHandler.sharedInstance().isFormFillingModeActive()){
                            // Kein Klick: Auswahl aufheben
                            mParentPager.unsetAktPdfFormField();
                            // A release that is not a click, outside form-filling mode, deselects
                            // every element and makes the view clickable again.
                            mParentPager.hideEditTextAnnotation();
                            if(mParentPager.mAktTextAnno != null)
                                mParentPager.mAktTextAnno.mSelected = false;
                            if(mParentPager.mPictureRect != null)
                                mParentPager.mPictureRect.mSelected = false;
                            if(mParentPager.mAktRect != null)
                                mParentPager.mAktRect.mSelected = false;
                            setClickable(true);
                        }
                        // Falls through so that ACTION_UP also runs the document-rect mapping
                        // below.
                        zoomingFinished = false; /* no page position adjustment after ACTION_UP */
                        // fall through

                    case MotionEvent.ACTION_POINTER_UP:
                        // Only a lifted second finger ends the state here; ACTION_UP set it in the
                        // click branches.
                        if (action == MotionEvent.ACTION_POINTER_UP) {
                            setState(TouchImageViewState.NONE); // Zustand zurückstellen
                        }

                        mTouchEventProcessed = true;

                        // The selected ad-hoc signature rect's document rect follows its final
                        // screen rect.
                        if (mParentPager.mAktRect != null
                                && mParentPager.mAktRect != mParentPager.mEmptyRect
                                && mParentPager.mAktRect.mSelected
                                && mParentPager.mAktRect.isSignatureAdhoc()) {
                            // Map AktRect auf Dokumentkoordinaten
                            Matrix mx = new Matrix();
                            matrix.invert(mx);
                            mx.mapRect(mParentPager.mAktRect.getDocRect(),
                                    mParentPager.mAktRect.getScreenRect());
                            invalidate();
                        }

                        // The selected ad-hoc picture rect's document rect follows its final
                        // screen rect.
                        if (mParentPager.mPictureRect != null
                                && mParentPager.mPictureRect != mParentPager.mEmptyPictureRect
                                && mParentPager.mPictureRect.mSelected
                                && mParentPager.mPictureRect.isPictureAdhoc()) {
                            // Map PictureRect auf Dokumentkoordinaten
                            Matrix mx = new Matrix();
                            matrix.invert(mx);
                            mx.mapRect(mParentPager.mPictureRect.getPictureRect(),
                                    mParentPager.mPictureRect.getScreenRect());
                            invalidate();
                        }

                        // True only for ACTION_POINTER_UP, because ACTION_UP cleared the flag just
                        // before falling through.
                        if(zoomingFinished) adjustPagePosition();
                        break;
                }

                // Each handled event ends by applying the matrix, so changes made above become
                // visible.
                setImageMatrix(matrix);

                // The pager's listener sees every event unless a rect was just created.
                if(mParentPager != null && mParentPager.mDocumentImageTouchListener != null
                        && !mDispatchTouchEvent){
                	mParentPager.mDocumentImageTouchListener.onTouch(v, event);
                }

                // ACTION_DOWN returns false. The platform then runs the view's own onTouchEvent,
                // which claims the gesture because the view is clickable, so later events still
                // arrive here.
                return mTouchEventProcessed;
            }

            // A view that is not clickable, or has no pager, consumes the event without handling
            // it.
            return true;
        }
    };

    private OnFreehandAnnotationDrawTouchListener mFreehandDrawListener;

    /**
     * Touch listener that records freehand annotation strokes on the page
     */
    public class OnFreehandAnnotationDrawTouchListener implements View.OnTouchListener {
		/**
		 * Minimum move in view pixels on either axis before a new stroke point is recorded.
		 */
		private static final float TOUCH_TOLERANCE = 3;

        /**
         * Half the pen width, scaled to view pixels, so the pen stays inside the page. Example:
         * pen width 6 at scale 2 gives 6 px.
         */
        private float mPictureBoundsAdaptivePadding;

        /**
         * Last recorded point and tracked pointer. The ID stays the same across events; the index
         * is looked up again for each event.
         */
        float mX, mY;
        private int mPointerId, mPointerIndex, mEventPointerIndex;

        private FreehandAnnotation mFreehandAnnotation;
        private FreehandAnnotationStroke mFreehandAnnotationStroke;

        /** Resets the pointer tracking and the current stroke, optionally also the current freehand annotation. */
        public void reset(boolean resetFreehandAnnotations){
            // A pointer ID of -1 means no pointer is tracked, so moves and ups are ignored until
            // the next down.
            mX = 0;
            mY = 0;

            mPointerId = -1;
            mPointerIndex = -1;
            mEventPointerIndex = -1;
            
            mFreehandAnnotationStroke = null;
            if(resetFreehandAnnotations)
                mFreehandAnnotation = null;
        }

        /** Converts view coordinates to document coordinates */
        private FreehandAnnotationStrokePoint getPointCoordinateInDocument(float x, float y) {
            // Check if position is inside of picture bounds;
            if(mAktBitmapRect != null && mParentPager != null && mParentPager.mBackgroundImageType == BackgroundImageType.Document){
                // On a Document background, the point is clamped into the page minus the padding.
                // Example: left 100, padding 6 and x 90 give 106.
                x = Math.min(Math.max(mAktBitmapRect.left + this.mPictureBoundsAdaptivePadding, x), mAktBitmapRect.right - this.mPictureBoundsAdaptivePadding);
                y = Math.min(Math.max(mAktBitmapRect.top + this.mPictureBoundsAdaptivePadding, y), mAktBitmapRect.bottom - this.mPictureBoundsAdaptivePadding);
            }

            // The point is stored together with the inverse page matrix and mDPI, so it can be
            // expressed in document units.
            Matrix doc = new Matrix(matrix);
            doc.invert(doc);

            return new FreehandAnnotationStrokePoint(x, y, doc, mDPI);
        }

        private void touch_start(MotionEvent event) {
            SIGNificantLog.d("TouchImageView touch_start");

            // Assumes a workstep document is loaded, and after the first stroke a bitmap as well.
            SIGNificantDataPair<Integer, Integer> docRef_PageNr = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(mBitmapIndex);

            // Strokes share an annotation until the colour, pen width or page changes; then a new
            // annotation is started.
            if(mFreehandAnnotation == null){
                mFreehandAnnotation = new FreehandAnnotation();
            } else{
                // We have to check if we have to start a new array consisting of FreehandAnnotations
                // We have to start a new array when color or thickness has been changed or page has been changed
                boolean colorChanged = mFreehandAnnotation.getColor() != FreehandAnnotationHandler.sharedInstance().getUsedColor(true);
                boolean penwidthChanged = mFreehandAnnotation.getThicknessPixel() != FreehandAnnotationHandler.sharedInstance().getUsedPenWidth();
                boolean pageChanged = !(mFreehandAnnotation.getPageIndex() == docRef_PageNr.getValue() && mFreehandAnnotation.getDocRefNumber() == docRef_PageNr.getKey());
                if(colorChanged || penwidthChanged || pageChanged){
                    mFreehandAnnotation = new FreehandAnnotation();
                }
            }
            mFreehandAnnotation.setPageIndex(docRef_PageNr.getValue());
            mFreehandAnnotation.setDocRefNumber(docRef_PageNr.getKey());

            // A stroke records the page height in pixels and in points, as the reference for its
            // coordinates.
            if(mFreehandAnnotationStroke == null){
                mFreehandAnnotationStroke = new FreehandAnnotationStroke();
                mFreehandAnnotationStroke.setReferenceDocHeightPixel(mBitmap.getHeight());
                mFreehandAnnotationStroke.setReferenceDocHeightPoints(Calculate.Pixel2Points(mBitmap.getHeight(), mDPI));
            }
            mFreehandAnnotation.setColor(FreehandAnnotationHandler.sharedInstance().getUsedColor(true));
            mFreehandAnnotation.setThicknessPixel(FreehandAnnotationHandler.sharedInstance().getUsedPenWidth());
            mFreehandAnnotation.setThicknessPoints(Math.round(Calculate.Pixel2Points(FreehandAnnotationHandler.sharedInstance().getUsedPenWidth(), mDPI)));
            // The annotation takes the stroke and is handed to the handler's list on each call.
            mFreehandAnnotation.addStroke(mFreehandAnnotationStroke);
            FreehandAnnotationHandler.sharedInstance().addFreehandAnnotationToList(mFreehandAnnotation);

            // If a pointer is already tracked, a further finger does not start a stroke of its
            // own.
            if(mPointerId >= 0){ // We already have a pointerId
                SIGNificantLog.d("touch_start: Stop here because we already have a pointer ID: " + mPointerId);
                return;
            }

            // Tracking starts with the first pointer in the event, and the first point is recorded
            // at once.
            mEventPointerIndex = 0;
            if(mPointerIndex < 0)
                mPointerIndex = 0;
            mPointerId = event.getPointerId(0);
            SIGNificantLog.d("Freehand annotation touch_start: We follow now pointer ID: " + mPointerId);

            mX = event.getX(mEventPointerIndex);
            mY = event.getY(mEventPointerIndex);
            mFreehandAnnotationStroke.add(getPointCoordinateInDocument(mX, mY));
        }

        private void touch_move(MotionEvent event) {
            // Moves are ignored until a down has chosen a pointer.
            if(mPointerId < 0 || mEventPointerIndex < 0){
                SIGNificantLog.d("touch_move: We stop here because no pointer ID " + mPointerId);
                return;
            }

            if(mFreehandAnnotationStroke != null) {
                // Batched historical positions are recorded too, so fast strokes keep their shape;
                // each must pass the tolerance and lie inside the padded page.
                int pointerCount = event.getHistorySize();
                for (int i = 0; i < pointerCount; i++) {
                    // Historical points

                    float newX;
                    float newY;
                    try{
                        newX = event.getHistoricalX(mEventPointerIndex, i);
                        newY = event.getHistoricalY(mEventPointerIndex, i);
                    } catch (IllegalFormatException e){
                        continue;
                    }

                    float dx;
                    float dy = 0f;
                    try{
                        dx = Math.abs(newX - mX);
                        dy = Math.abs(newY - mY);
                    } catch (Exception e){
                        dx = 0f;
                    }


                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        if (isInPictureBounds(newX, newY, mPictureBoundsAdaptivePadding)) {
                            mX = newX;
                            mY = newY;

                            mFreehandAnnotationStroke.add(getPointCoordinateInDocument(mX,mY));
                        }

                    }
                }
            }

            // The event's current position is checked last with the same tolerance.
            float dx = 0f;
            float dy = 0f;
            try {
                dx = Math.abs(event.getX(mEventPointerIndex)
                        - mX);
                dy = Math.abs(event.getY(mEventPointerIndex)
                        - mY);

            } catch (Exception e) {
                dx = 0f;
                dy = 0f;
            }

            // Record end point if pointer has been moved more than
            // TOUCH_TOLERANCE
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // A move after the stroke was ended, for example on leaving the page, starts a new
                // stroke first.
                if(mFreehandAnnotationStroke == null){
                    // We have left the image bounds and the stroke was finished -> start a new one
                    SIGNificantLog.d("touch_move: The image bound had been left, we perform a touch_start");
                    touch_start(event);
                }
                mX = event.getX(mEventPointerIndex);
                mY = event.getY(mEventPointerIndex);

                mFreehandAnnotationStroke.add(getPointCoordinateInDocument(mX,mY));
            }
        }

        private void touch_up(MotionEvent event, boolean avoidTouchPointerLoss) {
            SIGNificantLog.d("TouchImageView touch_up with avoidTouchPointerLoss " + avoidTouchPointerLoss);

            // Nothing happens unless a pointer is tracked.
            if(mPointerId < 0 || mEventPointerIndex < 0){
                SIGNificantLog.d("touch_up: We stop here because no pointer ID " + mPointerId);
                return;
            }

            // A stroke needs at least two points
            if(mFreehandAnnotationStroke != null && mFreehandAnnotationStroke.size() == 1)
                mFreehandAnnotationStroke.add(getPointCoordinateInDocument(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex)));

            // avoidTouchPointerLoss true ends only the stroke and keeps following the pointer, so
            // the next move inside the page starts a new stroke.
            if(!avoidTouchPointerLoss){
                mPointerId = -1;
                mPointerIndex = -1;
                mEventPointerIndex = -1;
            }
			
			// The next down or move begins a new stroke.
			mFreehandAnnotationStroke = null;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Bounds checks use the first pointer's position.
            float x = event.getX();
            float y = event.getY();
            
            // The tracked pointer's index can change between events, so it is looked up from its
            // ID each time.
            if(mPointerId >= 0){
                mEventPointerIndex = event.findPointerIndex(mPointerId);
                if(mPointerIndex < 0)
                    mPointerIndex = mEventPointerIndex;
            }
            
            // Without a bitmap or bitmap reference, every event shows the toast and is consumed.
            if(showActionProhibittedToast())
            	return true;

            // Set padding based on pen width
            mPictureBoundsAdaptivePadding = (FreehandAnnotationHandler.sharedInstance().getUsedPenWidth() / 2) * getScaleFromMatrix(matrix);

            // A point outside the padded page ends the current stroke but keeps the pointer,
            // because an ACTION_UP might not follow.
            if (!isInPictureBounds(x,y, mPictureBoundsAdaptivePadding)) {
                // Call touch up because ACTION_UP is possibly not called
                touch_up(event, true);
                return true;
            }

            // The raw action is used, not the masked one.
            switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
					touch_start(event);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(event);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
					// The first call ends the stroke and releases the pointer; the second then
					// returns at its first check because no pointer is tracked.
					touch_up(event, false);
					invalidate();
					
					touch_up(event, true);
					invalidate();
					break;
                case MotionEvent.ACTION_CANCEL: // Sometimes done instead of ACTION_UP
                    // ACTION_CANCEL ends the stroke but keeps the pointer ID.
                    touch_up(event, true);
                    invalidate();
                    break;
                default:
					break;
            }

            // Every event is consumed.
            return true;
        }
    }

    public void resetFreehandAnnotationListener(boolean removeAnnotationsList){
    	// Passing true also drops the current annotation, so the next stroke starts a new one.
    	if(mFreehandDrawListener != null)
    		mFreehandDrawListener.reset(removeAnnotationsList);
    	
    	invalidate();
    }

    /**
     * Shows a toast if the document bitmap is not available yet.
     * @return true if the action must not be performed, else false
     */
    private boolean showActionProhibittedToast(){
        // Creation and drawing are refused until both the bitmap and its reference exist. A toast
        // that is still showing is cancelled first so the toasts do not stack.
        if(mBitmap == null || mBitmapRef == null){
            if(mActionProhibittedToast != null)
                mActionProhibittedToast.cancel();

            mActionProhibittedToast = SIGNificantToast.makeText(AppContext.mContext,
                    AppContext.mResources.getString(R.string.error_document_downloading_not_performing_action), 1);
            mActionProhibittedToast.show();
            return true;
        }

        return false;
    }

    /**
     * Return the difference between the current scale factor and the scale factor of fit2Page.
     * @return 0 if the current view fits the page, -1 if there is no bitmap.
     */
    private float getScaleFactorRelativeToFit2Page(){
        // Example: a 1080x1920 view and a 1240x1754 bitmap give a fit scale of 0.871, so at scale
        // 0.871 the result is 0, and at 1.3 it is about 0.43.
        if(mBitmap == null || mBitmap.isRecycled()){
            return -1;
        }

        // display width and height
        float displayWidth = getWidth();
        float displayHeight = getHeight();
        // determine smallest scale ratio to fit screen
        float scaleX = displayWidth / (float) mBitmap.getWidth();
        float scaleY = displayHeight / (float) mBitmap.getHeight();
        return getScaleFactor() - Math.min(scaleX, scaleY);
    }

    public boolean isInPictureBounds(float posX, float posY){
        // Only a Document background has picture bounds; for any other type the answer is false.
        return mAktBitmapRect != null && mParentPager != null && mParentPager.mBackgroundImageType == BackgroundImageType.Document
                && mAktBitmapRect.contains(posX, posY);
    }

    public boolean isInPictureBounds(float posX, float posY, float padding){
        // The page rect is shrunk by padding on every side. Example: page 100..900 wide with
        // padding 6 accepts x from 106 to 894.
        if(mAktBitmapRect != null && mParentPager != null && mParentPager.mBackgroundImageType == BackgroundImageType.Document){
            RectF rect = new RectF(mAktBitmapRect.left + padding, mAktBitmapRect.top + padding,
                    mAktBitmapRect.right - padding, mAktBitmapRect.bottom - padding);

            return rect.contains(posX, posY);
        }

        return false;
    }
}
