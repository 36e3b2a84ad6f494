package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.htc.pen.PenEvent;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.RenreriaHandedness;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CanvasHelper;
import com.evberel.helper.Draw;
import com.evberel.helper.Emulator;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.CapturingComponentInformation;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Dimension;
import com.evberel.signature.GeneralInfo;
import com.evberel.signature.Packet;
import com.evberel.signature.PressureInformation;
import com.evberel.signature.SignatureArea;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.TimeInformation;
import com.evberel.signature.ZAxisInformation;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends AppCompatImageView so setImageBitmap shows the page background through the normal image
 * drawing in super.onDraw, while this class draws the stroke layer and the live paths on top of
 * it.
 */
public class SigView extends AppCompatImageView {
    private static final String TAG = SigView.class.getSimpleName();

    /**
     * Sentinel for mSmallestXPoint meaning no point seen yet; check4EventPointer compares against
     * it exactly, so clear() and the constructor must reset to this same value.
     */
    private static final float MAX_X = 9999999f;
    /**
     * Minimum free vertical space in screen pixels under the signature field: below 150 px the
     * to-middle button is hidden, otherwise the field may be slid down in onSizeChanged.
     */
    private static final int MINIMUM_OFFSET_TO_ENABLE_SLIDE_BAR_BUTTON = 150;
    /**
     * Document units kept between the slid-down field and the bottom of the sign area when the
     * slide-up offset is computed.
     */
    private static final int SIGNATURE_OFFSET_TO_BOTTOM_BORDER = 15;

    /**
     * Margin in pixels used by touchMoveInBounds to shrink the touchable region and by
     * getSignatureBoundsInArea to pad the cropped signature.
     */
    private final int TOUCH_BORDER_PADDING = 5;

    /**
     * Size of the per-pointer arrays; mPointerIndex indexes them, so it must stay below 256.
     */
    private static final int MAX_POINTERS = 256;

    /**
     * Canvas bound to mBitmap by createTransparentCanvasBitmap; whatever is drawn here persists
     * across onDraw calls, unlike mPath which is drawn live each frame.
     */
    private Canvas mCanvas = new Canvas();

    /**
     * mPaint strokes the signature, mDotPaint fills single-tap dots, mSignRectPaint is only used
     * when drawing the cropped signature into an output bitmap.
     */
    private Paint mPaint;
    private Paint mDotPaint;
    private Paint mSignRectPaint;

    /**
     * mPath holds the stroke segment not yet committed to mCanvas; mDotPath is rebuilt for each
     * tap and reset right after drawing.
     */
    private Path mPath;
    private Path mDotPath;

    /**
     * True while the field is in middle mode; when false and not full screen, onSizeChanged slides
     * the field down in the sign area.
     */
    private boolean mSlideUpSignatureField = false;

    /**
     * How far the document content is shifted inside the sign area, in document units;
     * onSizeChanged converts these to screen offsets by multiplying with mScaleFromScreenToDoc.
     */
    private float mSignAreaDocHorizontalOffset = 0;
    private float mSignAreaDocVerticalOffset = 0;

    /**
     * Screen-pixel offsets subtracted from every touch coordinate before a Packet is created, and
     * added back by Draw.rePaintSignature, so packets stay relative to the shifted field.
     */
    private float mSignAreaScreenHorizontalOffset = 0;
    private float mSignAreaScreenVerticalOffset = 0;

    /**
     * Per-pointer state indexed by mPointerIndex: mLastPoint is the previous accepted position and
     * mAktPoint the position read from the current event; all points start at (-1,-1).
     */
    private PointF[] mLastPoint = new PointF[MAX_POINTERS];
    private float[] mLastPressure = new float[MAX_POINTERS];
    private PointF[] mAktPoint = new PointF[MAX_POINTERS];
    private float[] mAktPressure = new float[MAX_POINTERS];

    /**
     * Extremes of accepted x positions and the most recent point; check4EventPointer uses them to
     * pick which of several pointers belongs to the writing hand.
     */
    private PointF mLargestXPoint = new PointF();
    private PointF mSmallestXPoint = new PointF();
    private PointF mLatestPoint = new PointF();

    /**
     * Slot in the per-pointer arrays for the followed pointer; it is fixed once a stroke starts,
     * while mEventPointerIndex may change from event to event.
     */
    private int mPointerIndex = -1;

    /*
    an event can contain more than one pointer coordinate ...
    mEventPointerIndex here is the index of the event pointer ...
    we copy their coords into our own mAktPoint or mAktPressure
    ... using mPointerIndex
     */
    private int mEventPointerIndex = -1;

    /**
     * Id of the followed pointer, or -1 when none; onTouchEvent resolves it to a fresh event index
     * each time because pointer indices can shift between events.
     */
    private int mPointerId = -1;
    /**
     * Region where input is accepted, in view pixels, recomputed by setBoundaryRect and inset by
     * 16 px on each side.
     */
    private RectF mBoundaryRect = new RectF();

    /**
     * Set when a pointer re-enters the boundary from outside; touchMove then starts a new stroke
     * at the edge, and touchStart returns before startStroke while it is still set.
     */
    private boolean mFakeStart = false;

    /**
     * Signature field in document coordinates as given by setSignRectDoc, and its projection onto
     * the view computed in onSizeChanged.
     */
    private RectF mSignRectDoc = new RectF();
    private RectF mSignRectScreen = new RectF();

    /**
     * Screen rect of the field shifted by the screen offsets; initTempBoundaryRects builds it and
     * setBoundaryRect copies it when input is limited to the field.
     */
    private RectF mTempRectBoundaryRect = new RectF();

    /**
     * mSignAreaDoc is the part of the page covered by the view in document units; mSignAreaScreen
     * is the view's rectangle.
     */
    private RectF mSignAreaDoc = new RectF();
    private RectF mSignAreaScreen = new RectF();

    /**
     * Wider screen region (whole page, shifted area or document rect) used by setBoundaryRect once
     * something has been drawn or when positioning is onpage.
     */
    private RectF mTempAreaBoundaryRect = new RectF();

    /**
     * Document rect given through setSOPSignRectDoc; when non-empty, initTempBoundaryRects widens
     * the area boundary by the distances from the field to its edges.
     */
    private RectF mSOP_DocumentRect = new RectF();

    /**
     * Set by onSizeChanged when the projected field overshoots the view by more than 25 px; the
     * whole page width is then shown and initTempBoundaryRects uses the shifted view rect.
     */
    private boolean mSignRectToLarge = false;

    /**
     * Screen rect used at the previous layout; after a resize, existing packets are mapped from it
     * to the new mSignRectScreen.
     */
    private RectF mSignRectScreenLast = new RectF();

    /**
     * Matrix mapping packet coordinates from mSignRectScreenLast to the new mSignRectScreen after
     * a size change.
     */
    private Matrix mRotateMatrix = new Matrix();
    /**
     * Maps view coordinates to document coordinates of the sign area with CENTER fit; exposed
     * through getScreen2DocMatrix.
     */
    private Matrix mScreen2DocMatrix = new Matrix();

    /**
     * Page size in pixels, read from the decoded image bounds or from an empty bitmap when the
     * image size reads as 0.
     */
    private int mBackgroundPageWidth = 0;
    private int mBackgroundPageHeight = 0;

    private int mSignatureColor = Color.BLACK;
    private float mSignatureThickness = 8.0f;

    /**
     * Only stored and returned; no calculation here reads it.
     */
    private float mDPI = -1;

    /**
     * Chooses which rectangle setBoundaryRect uses; null behaves like intersectswithfield.
     */
    private SigPositioningType mSigPositioning;
    /**
     * True when the screen diagonal exceeds FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL; then
     * the field gets a physical size in centimeters, otherwise it spans the whole width or height.
     */
    private boolean mUseStylusMode;
    /**
     * Handedness and writing direction select which branch of check4EventPointer runs and from
     * which side mHalf and mTwoThird are measured.
     */
    private boolean mRightHanded;
    private boolean mLeft2RightLang;
    /**
     * Absolute x thresholds at one half and two thirds of the boundary width, set by
     * setBoundaryRect.
     */
    private float mHalf;
    private float mTwoThird;
    /**
     * Number of ACTION_MOVE segments since startStroke; a value of 0 at stopStroke together with
     * an unchanged position marks a tap.
     */
    private int mPixelCounter;
    /**
     * Field width in centimeters; onSizeChanged may shrink it to what fits on screen, and reset()
     * reloads it from preferences or resources.
     */
    private float mSignRectWidthInCM;


    /**
     * Startup gate: until mTimeReady4TouchEvents is set and an event is newer than it,
     * onTouchEvent consumes events without drawing; mFirstPointAllowed then stays true.
     */
    private boolean mFirstPointAllowed = false;
    private long mTimeReady4TouchEvents;

    /**
     * Container filled by the one-argument StoreSignature2SignatureDataContainer and returned by
     * getSignatureDataContainer; clear() resets its normalization.
     */
    private SignatureDataContainer mSignatureData = new SignatureDataContainer();

    private SigViewNotificationListener mSigViewNotificationListener;
    /**
     * Parallel lists supplied by the caller with one color entry per packet; they are mutated in
     * place, so the caller sees every added, remapped or cleared packet.
     */
    private ArrayList<Packet> mSignaturePackets;
    private ArrayList<Integer> mSignatureColors;

    /**
     * True from the first accepted touch until the timeout check fires or clear() runs; saved and
     * restored with the instance state.
     */
    private boolean mSignatureInProgress = false;

    private SignatureModeChangeListener mSignModeListener;

    /**
     * Each m*Support flag is the device detection AND-ed with the pen preference and makes
     * onTouchEvent drop non-pen input; each mIs* flag is detection only and chooses the pen test
     * in touchStart.
     */
    private boolean mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT;
    private boolean mSPenSupport = false;
    private boolean mHTCPenSupport = false;
    private boolean mThinkPadSupport;
    private boolean mIsQualcommSnapdragonTablet;
    private boolean mIsThinkPad;
    private boolean mIsFlyer = false;
    private boolean mIsSPen = false;
    /**
     * Set on the first hover event (except on an emulator) and kept only while a pen is supported;
     * with it, ACTION_UP no longer ends the stroke and stopStroke skips the lift packet when
     * pressure is also supported.
     */
    private boolean mHoverSupported;
    /**
     * Pen mode flag; setIsAnyPenSupported is the place that updates it together with hover,
     * pressure and the mode listener.
     */
    private boolean mIsAnyPenSupported = false;
    /**
     * When true and no pen is active, check4EventPointer chooses the pointer to follow instead of
     * always taking pointer 0.
     */
    private boolean mUsePalmProtection;
    /**
     * Selects real pressure (scaled by 1024 in packets) or a fixed value of 100; touchMove also
     * switches it on when a stylus tool type is seen.
     */
    private boolean mPressureSupported = false;
    /**
     * Both flags must be true for setIsAnyPenSupported to show the pen dialog; No clears
     * mAskPenAsDefault for this view, Don't ask again clears the other and persists it.
     */
    private boolean mAskPenAsDefault = true;
    private boolean mAskPenAsDefault_DontAgain;
    /**
     * Preference that lets finger-mode devices detect a stylus per event and switch to pen mode on
     * the fly.
     */
    private boolean mUseAutoPenDetection = false;
    private boolean mQualcommSnapdragonTabletSupport = false;
    private boolean mHuaweiMediaPadM2Support;
    private boolean mIsHuaweiMediaPadM2 = false;
    private boolean mHuaweiMediaPadM5ProSupport;
    private boolean mIsHuaweiMediaPadM5Pro = false;
    private boolean mIsZStylusSupportedDevice = false;
    private boolean mZStylusSupportedDeviceSupport = false;
    private boolean mRenreriaPenSupport = false;

    /**
     * When true, onDraw adds CanvasHelper's watermark over the signature.
     */
    private boolean mShowWatermark = false;

    /**
     * mSignRectBackgroundBitmap is the field cut from the page, mBackgroundBitmap the decoded
     * page, mGrayBackgroundBitmap the composed image shown in most apps, mDocumentBackgroundBitmap
     * the cut sign area, and mBitmap the transparent stroke layer.
     */
    private Bitmap mSignRectBackgroundBitmap;
    private Bitmap mBackgroundBitmap;
    private Bitmap mGrayBackgroundBitmap;
    private Bitmap mDocumentBackgroundBitmap;
    private Bitmap mBitmap;

    /**
     * mBitmapPaint draws bitmaps; mGrayBitmapPaint fills the composed background with
     * mBackgroundImageColor as an overlay.
     */
    private Paint mBitmapPaint;
    private Paint mGrayBitmapPaint;

    /**
     * Config for every bitmap this view creates; setBitmapConfig only affects bitmaps created
     * afterwards.
     */
    private Bitmap.Config mBitmapConfig = Bitmaps.getBestBitmapConfig();
    /**
     * Last sizes passed to onSizeChanged, kept so setMiddleMode and reset can run the layout
     * calculation again without a real resize.
     */
    private int mW;
    private int mH;
    private int mOldW;
    private int mOldH;

    /**
     * Color used to erase the composed background and, through mGrayBitmapPaint, to tint it.
     */
    private int mBackgroundImageColor;
    private Resources mResources;
    /**
     * When null or empty, onSizeChanged skips the document mapping and only rescales the existing
     * signature to the new view size.
     */
    private String mBackgroundImagePath;

    /**
     * When true the page is scaled to the view instead of the view being sized around the
     * signature field.
     */
    private boolean mShowSignatureBackgroundAsFullScreen = false;

    /**
     * Wall-clock time in ms stored at the end of each handled touch event, compared by
     * checkTimeSinceLastSignInput.
     */
    private long mTimeSinceLastTouchEvent;

    /**
     * The handler checks every 500 ms and reports a timeout after more than 1200 ms without input;
     * with the last touch at t, the report comes at the first check after t+1200, so between 1200
     * and 1700 ms later.
     */
    private static final int MSG_CHECK_LAST_SIGN_INPUT = 0;
    private static final long AUTO_ACCEPT_TIME = 1200;
    private static final long CHECK_DELAY = 500;

    /**
     * Bundle key for the in-progress flag inside the state saved by onSaveInstanceState.
     */
    private static final String STATE_SIGN_IN_PROGRESS = "SignInProgress";

    /**
     * Listeners told when signing starts and when the input pause exceeds AUTO_ACCEPT_TIME.
     */
    private List<SignatureTimeoutListener> mSignatureTimeoutListeners;

    /**
     * Set once an obscured event is seen in either dispatchTouchEvent or
     * onFilterTouchEventForSecurity, so the listener is told only once.
     */
    private boolean mHasBeenNotifiedThatViewIsObscured = false;
    private boolean mIsEmulator;

    /**
     * Display metrics from resources; onSizeChanged overwrites xdpi and ydpi in this object for
     * one model.
     */
    private DisplayMetrics mDisplayMetrics;

    /**
     * Screen pixels per document unit: document lengths times this give pixels, pixels divided by
     * this give document units.
     */
    private float mScaleFromScreenToDoc;

    /**
     * Extra downward shift of the field in document units when the field is slid toward the
     * bottom; onSizeChanged sets it back to 0 when the shift would start the crop above the page.
     */
    private float mSlideUpAdditionalDocVerticalOffset = 0;

    /**
     * Shifts that compensate a sign area starting left of or above the page; the screen versions
     * are the document versions times the scale.
     */
    private float mAdditionalDocVerticalOffset = 0;
    private float mAdditionalScreenVerticalOffset = 0;

    private float mAdditionalDocHorizontalOffset = 0;
    private float mAdditionalScreenHorizontalOffset = 0;

    /**
     * Click handler for a retry control; the view is made unclickable while clear() runs so
     * repeated taps are ignored until it finishes.
     */
    private final View.OnClickListener mRetryClickListener = view -> {
        view.setClickable(false);
        clear();
        view.setClickable(true);
    };
    /**
     * Each check message reschedules the next one, giving a 500 ms loop that runs until
     * stopLastSingInputChecking removes the pending message; the handler uses the looper of the
     * thread that constructs the view.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_LAST_SIGN_INPUT:
                    checkTimeSinceLastSignInput();
                    scheduleLastSingInputChecking();
                    return true;
            }
            return false;
        }
    });

    /**
     * Reads color, thickness and the don't-ask flag from AppContext.mPreferences, so AppContext
     * must be initialized before the view is inflated; pen settings come later from
     * initializePenSettings.
     */
    public SigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsEmulator = Emulator.DeviceIsEmulator();
        SIGNificantLog.d("SigView constructor, mIsEmulator: " + mIsEmulator);
        // With this flag the framework discards touches that arrive while another window covers
        // this one; the overrides below still see those events first and report them.
        setFilterTouchesWhenObscured(true);
        mSignatureTimeoutListeners = new ArrayList<SignatureTimeoutListener>();

        mResources = getResources();

        mBackgroundImageColor = ContextCompat.getColor(AppContext.mContext, R.color.sigView_background_image_color);

        // Defaults to true, so the pen dialog can be offered until the user picks Don't ask again.
        mAskPenAsDefault_DontAgain = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), true);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // would abort construction.
        int sigColor = Color.parseColor(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigcolor), mResources.getString(R.string.pref_default_sigcolor)));
        mSignatureColor = sigColor;

        mPaint = new Paint();

        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(sigColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Thickness is stored as a string preference; Float.valueOf throws NumberFormatException
        // for non-numeric text.
        mSignatureThickness = Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness)));

        mPaint.setStrokeWidth(mSignatureThickness);

        // Copy of the stroke paint with a fill style, so a tap becomes a filled dot in the same
        // color and width.
        mDotPaint = new Paint(mPaint);
        mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Derived from mPaint but gray and 1 px wide; only used when drawing the scaled signature
        // into an output bitmap.
        mSignRectPaint = new Paint(mPaint);
        mSignRectPaint.setColor(Color.GRAY);
        mSignRectPaint.setStrokeWidth(1);

        mDisplayMetrics = mResources.getDisplayMetrics();

        mPath = new Path();
        // Capacity hints only; mPath grows to many segments during a stroke, while mDotPath holds
        // one circle.
        mPath.incReserve(200);
        mDotPath = new Path();
        mDotPath.incReserve(2);

        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(sigColor);
        mBitmapPaint.setDither(true);
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        Paint emptyGraphicPaint = new Paint();

        emptyGraphicPaint.setColor(mBackgroundImageColor);
        emptyGraphicPaint.setDither(true);
        emptyGraphicPaint.setAntiAlias(true);
        emptyGraphicPaint.setFilterBitmap(true);

        // Fill paint in the background color drawn over the whole composed page in stylus mode, so
        // the page appears tinted except for the field drawn afterwards.
        mGrayBitmapPaint = new Paint(mPaint);
        mGrayBitmapPaint.setColor(mBackgroundImageColor);
        mGrayBitmapPaint.setStrokeWidth(1);
        mGrayBitmapPaint.setStyle(Paint.Style.FILL);

        // Same sentinels as clear(): -1 means no largest x and no latest point yet.
        mLargestXPoint.set(-1, -1);

        mSmallestXPoint.set(MAX_X, MAX_X);
        mLatestPoint.set(-1, -1);

        for (int i = 0; i < MAX_POINTERS; i++) {
            mLastPoint[i] = new PointF(-1, -1);
            mAktPoint[i] = new PointF(-1, -1);
        }

        // -1 keeps the startup gate closed until the first layout in onSizeChanged stores the
        // current uptime.
        mTimeReady4TouchEvents = -1;

        // Outline paint for the signature field in the composed background; alpha is set
        // explicitly from the color and the width comes from an integer resource.
        int signAreaBorderColor = ContextCompat.getColor(AppContext.mContext, R.color.sigView_sigArea_border_color);

        mSignAreaBorderPaint = new Paint();

        mSignAreaBorderPaint.setColor(signAreaBorderColor);
        mSignAreaBorderPaint.setAlpha(Color.alpha(signAreaBorderColor));
        mSignAreaBorderPaint.setStyle(Paint.Style.STROKE);
        mSignAreaBorderPaint.setStrokeWidth(AppContext.mResources.getInteger(R.integer.sigView_sigArea_border_thickness));
        mSignAreaBorderPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * Declared after the constructor but assigned inside it, so it is ready before any layout.
     */
    private Paint mSignAreaBorderPaint;

    /**
     * Replaces the stroke layer with an empty transparent bitmap and binds mCanvas to it, so every
     * committed stroke is lost; on OutOfMemoryError the listener is told and the old bitmap is
     * released.
     */
    private void createTransparentCanvasBitmap(int width, int height) {
        try {
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
            // Before the first layout getWidth() and getHeight() are 0, and Bitmap.createBitmap
            // throws IllegalArgumentException for such sizes; the generic catch below handles that
            // case.
            mBitmap = Bitmap.createBitmap(width, height, mBitmapConfig);
            mBitmap.eraseColor(Color.TRANSPARENT);
            mCanvas.setBitmap(mBitmap);
        } catch (OutOfMemoryError e) {
            if (mSigViewNotificationListener != null) {
                mSigViewNotificationListener.notifyIsOutOfMemory();
            }
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
        }
    }

    /**
     * Discards the whole signature: new empty layer, no followed pointer, reset extremes and
     * paths, emptied packet and color lists, listener told no signature exists, and pen mode
     * re-evaluated. stopStroke also calls it when a stroke ends with two or fewer packets.
     */
    public void clear() {
        SIGNificantLog.d("clear, clear bitmap and create new empty bitmap!");

        createTransparentCanvasBitmap(getWidth(), getHeight());

        mPointerId = -1;
        mPointerIndex = -1;
        mEventPointerIndex = -1;

        mLargestXPoint.set(-1, -1);

        mSmallestXPoint.set(MAX_X, MAX_X);
        mLatestPoint.set(-1, -1);

        mPath.reset();
        mDotPath.reset();

        invalidate();

        // The lists are cleared in place, so the caller's own list objects become empty as well.
        if (mSignaturePackets != null)
            mSignaturePackets.clear();

        if (mSignatureColors != null)
            mSignatureColors.clear();

        if (mSigViewNotificationListener != null)
            mSigViewNotificationListener.notifySignatureIsAvailable(false);

        // Releases the orientation lock taken by touchStart, except in the three app types where
        // touchStart never locks or the lock is managed elsewhere.
        if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp() && !AppContext.isEnrollmentApp()) {
            handleOrientation(false);
        }

        if (mSignatureData != null)
            mSignatureData.resetNormalization();

        // setIsAnyPenSupported may show the pen dialog and notifies the mode listener again.
        if (isAnyPenActiveAndSupported())
            setIsAnyPenSupported(true);
        else
            setIsAnyPenSupported(false);

        mSignatureInProgress = false;
    }

    /**
     * Asks the listener to lock the screen to the sensor variant of the current orientation when
     * true, or to allow any user orientation when false; without a listener nothing happens.
     */
    private void handleOrientation(boolean lockOrientationToCurrentInput) {
        if (mSigViewNotificationListener != null) {
            if (lockOrientationToCurrentInput) {
                if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mSigViewNotificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    mSigViewNotificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                mSigViewNotificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Sizes are stored before the zero check so that setMiddleMode and reset can repeat the
        // calculation later with the same values.
        super.onSizeChanged(w, h, oldw, oldh);

        mW = w;
        mH = h;

        mOldW = oldw;
        mOldH = oldh;

        // A zero-sized layout leaves bitmaps, rects and the startup gate untouched.
        if ((w <= 0) || (h <= 0)) {
            SIGNificantLog.d("SigView onSizeChanged with widh == 0 or hight == 0");
            return;
        }

        boolean sigRectChanged = false;

        float normalizedSigWidthInCm = 0.0f;
        float normalizedSigHeightInCm = 0.0f;

        try {

            // With a page image, the field is placed on the page and the screen-to-document
            // mapping is derived; without one, the else branch only rescales the existing
            // signature to the new view size.
            if ((mBackgroundImagePath != null) && (!mBackgroundImagePath.equalsIgnoreCase(""))) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds the decoder returns no bitmap and only fills outWidth
                // and outHeight, so this pass reads the page size cheaply; the full decode happens
                // later.
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = mBitmapConfig;
                options.inMutable = true;
                mBackgroundBitmap = BitmapFactory.decodeFile(mBackgroundImagePath, options);

                mBackgroundPageWidth = options.outWidth;
                mBackgroundPageHeight = options.outHeight;

                // When the page size reads as 0, an empty bitmap is created only to take its
                // dimensions and is released right after; createEmptyBackgroundBitmap may also
                // replace an empty mSignRectDoc with the view rect.
                if ((mBackgroundPageWidth == 0) || (mBackgroundPageHeight == 0)) {
                    SIGNificantLog.d("onsizechanged, need to create empty graphic!");
                    mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                    try {
                        mBackgroundBitmap = createEmptyBackgroundBitmap(w, h);
                        mBackgroundPageWidth = mBackgroundBitmap.getWidth();
                        mBackgroundPageHeight = mBackgroundBitmap.getHeight();
                    } catch (OutOfMemoryError e) {
                        if (mSigViewNotificationListener != null) {
                            mSigViewNotificationListener.notifyIsOutOfMemory();
                        }
                    }

                    if (mBackgroundBitmap == null) {
                        // we stop here
                        SIGNificantLog.e(TAG, "Out of memory exception! 2", null);
                        return;
                    }

                    mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                }

                // 2.54 converts inches to centimeters: pixels / dpi gives inches, times 2.54 gives
                // cm. For w = 1200 px at 300 dpi the screen is 4 in, or 10.16 cm, wide.
                normalizedSigWidthInCm = 2.54f;

                normalizedSigHeightInCm = 2.54f;

                // Field height in cm follows the field's aspect ratio: an 8 cm wide field for a
                // 400 by 100 document rect is 2 cm high.
                float sigHeightInCm = mSignRectWidthInCM / (mSignRectDoc.width() / mSignRectDoc.height());

                // For one device model the dpi values in the shared metrics are replaced with
                // fixed values before any physical size is computed.
                if (Build.MODEL.contains("SM-J5")) {
                    mDisplayMetrics.xdpi = 281.353f;
                    mDisplayMetrics.ydpi = 282.713f;
                }

                // If the screen is narrower than the configured field, the field width is cut to
                // the screen width and the height rederived; with 10.16 cm available and 12 cm
                // configured, the width becomes 10.16 cm and stays so until reset() reloads it.
                if (w / mDisplayMetrics.xdpi * normalizedSigWidthInCm < mSignRectWidthInCM) {
                    mSignRectWidthInCM = w / mDisplayMetrics.xdpi * normalizedSigWidthInCm;
                    sigHeightInCm = mSignRectWidthInCM / (mSignRectDoc.width() / mSignRectDoc.height());
                }

                // Same fit for height; the width is then rederived from the aspect ratio so both
                // stay consistent.
                if (h / mDisplayMetrics.ydpi * normalizedSigHeightInCm < sigHeightInCm) {
                    sigHeightInCm = h / mDisplayMetrics.ydpi * normalizedSigHeightInCm;
                    mSignRectWidthInCM = sigHeightInCm * (mSignRectDoc.width() / mSignRectDoc.height());
                }

                // In full-screen mode a page larger than the view on both axes is fitted with the
                // smaller ratio (page 2000 by 3000 in a 1000 by 1500 view gives 0.5); otherwise
                // the larger ratio fills the view (page 800 by 1000 gives max(1.25, 1.5) = 1.5).
                float scaleScreenToDocSignField = 1.0f;

                float scaleX = (w / (float) mBackgroundPageWidth);
                float scaleY = (h / (float) mBackgroundPageHeight);

                if (mShowSignatureBackgroundAsFullScreen) {
                    if ((scaleX < 1.0f) && (scaleY < 1.0f))
                        scaleScreenToDocSignField = Math.min(scaleX, scaleY);
                    else
                        scaleScreenToDocSignField = Math.max(scaleX, scaleY);
                }

                float sigScreenHeightPx;

                // In portrait the field width drives the scale. In stylus mode cm are converted
                // back to pixels: 8 cm × 300 dpi / 2.54 ≈ 945 px; over a 400-unit document field
                // that is about 2.36 px per unit.
                if (w <= h) {
                    float sigScreenWidthPx = 0.0f;

                    if (mUseStylusMode) {
                        sigScreenWidthPx = mSignRectWidthInCM * mDisplayMetrics.xdpi / normalizedSigWidthInCm;
                    } else {
                        sigScreenWidthPx = w;
                    }

                    sigScreenHeightPx = sigScreenWidthPx / (mSignRectDoc.width() / mSignRectDoc.height());

                    if (!mShowSignatureBackgroundAsFullScreen)
                        mScaleFromScreenToDoc = sigScreenWidthPx / mSignRectDoc.width();
                    else
                        mScaleFromScreenToDoc = scaleScreenToDocSignField;
                } else {
                    // In landscape the field height drives the scale in the same way, using ydpi
                    // and the derived height in cm.
                    if (mUseStylusMode) {
                        sigScreenHeightPx = sigHeightInCm * mDisplayMetrics.ydpi / normalizedSigHeightInCm;
                    } else {
                        sigScreenHeightPx = h;
                    }
                    if (!mShowSignatureBackgroundAsFullScreen)
                        mScaleFromScreenToDoc = sigScreenHeightPx / mSignRectDoc.height();
                    else
                        mScaleFromScreenToDoc = scaleScreenToDocSignField;
                }

                // The view rect in parent coordinates from getLeft/getTop/getRight/getBottom, used
                // as the source rect of the screen-to-document mapping.
                mSignAreaScreen.set(getLeft(), getTop(), getRight(), getBottom());

                // The view's size in document units, with the sign area centered on the field.
                // Example: h = 1500 px at scale 2.5 gives 600 units; a field 100 units high at top
                // 50 gives diff 250, edgeTop −200 and edgeBottom 400.
                float signAreaDocHeight = h / mScaleFromScreenToDoc;
                float signAreaDocWidth = w / mScaleFromScreenToDoc;

                float diffDocHeight = (signAreaDocHeight - mSignRectDoc.height()) / 2.0f;

                float edgeTop = mSignRectDoc.top - diffDocHeight;
                float edgeBottom = edgeTop + signAreaDocHeight;

                float diffDocWidth = (signAreaDocWidth - mSignRectDoc.width()) / 2.0f;

                float edgeLeft = mSignRectDoc.left - diffDocWidth;
                float edgeRight = edgeLeft + signAreaDocWidth;

                // An area starting above the page is moved to top 0 and the gap becomes the
                // vertical offset (200 in the example); in full-screen mode the offset instead
                // centers the page in the view.
                if (edgeTop < 0) {
                    if (mShowSignatureBackgroundAsFullScreen)
                        mSignAreaDocVerticalOffset = (h / mScaleFromScreenToDoc - mBackgroundPageHeight) / 2.0f;
                    else
                        mSignAreaDocVerticalOffset = -edgeTop;

                    signAreaDocHeight = h / mScaleFromScreenToDoc;
                    edgeTop = 0;
                    edgeBottom = signAreaDocHeight;
                } else if (edgeBottom > mBackgroundPageHeight) {
                    if (mShowSignatureBackgroundAsFullScreen)
                        mSignAreaDocVerticalOffset = (h / mScaleFromScreenToDoc - mBackgroundPageHeight) / 2.0f;
                    else
                        mSignAreaDocVerticalOffset = mBackgroundPageHeight - edgeBottom;

                    signAreaDocHeight = h / mScaleFromScreenToDoc;
                    edgeTop = mBackgroundPageHeight - signAreaDocHeight;
                    edgeBottom = mBackgroundPageHeight;
                }

                // Same clamping horizontally, producing mSignAreaDocHorizontalOffset.
                if (edgeLeft < 0) {
                    if (mShowSignatureBackgroundAsFullScreen)
                        mSignAreaDocHorizontalOffset = (w / mScaleFromScreenToDoc - mBackgroundPageWidth) / 2.0f;
                    else
                        mSignAreaDocHorizontalOffset = -edgeLeft;

                    signAreaDocWidth = w / mScaleFromScreenToDoc;
                    edgeLeft = 0;
                    edgeRight = signAreaDocWidth;
                } else if (edgeRight > mBackgroundPageWidth) {
                    if (mShowSignatureBackgroundAsFullScreen)
                        mSignAreaDocHorizontalOffset = (w / mScaleFromScreenToDoc - mBackgroundPageWidth) / 2.0f;
                    else
                        mSignAreaDocHorizontalOffset = mBackgroundPageWidth - edgeRight;

                    signAreaDocWidth = w / mScaleFromScreenToDoc;
                    edgeLeft = mBackgroundPageWidth - signAreaDocWidth;
                    edgeRight = mBackgroundPageWidth;
                }

                // CENTER fit keeps the aspect ratio, so the screen rect maps onto the doc area
                // uniformly; the inverse projects the document field back to screen pixels.
                mSignAreaDoc = new RectF(edgeLeft, edgeTop, edgeRight, edgeBottom);

                mScreen2DocMatrix.setRectToRect(mSignAreaScreen, mSignAreaDoc, Matrix.ScaleToFit.CENTER);

                Matrix docToScreenMatrix = new Matrix();

                mScreen2DocMatrix.invert(docToScreenMatrix);

                docToScreenMatrix.mapRect(mSignRectScreen, mSignRectDoc);

                // If the projected field overshoots the view by more than 25 px, the whole page
                // width is shown instead. For a 1000 by 1400 page in an 800 by 1200 view: tempH =
                // 1000 × 1200 / 800 = 1500, vertical offset (1500 − 1400) / 2 = 50, and the scale
                // becomes 1200 / 1500 = 0.8.
                if ((mSignRectScreen.right > mSignAreaScreen.right + 25) || (mSignRectScreen.bottom > mSignAreaScreen.bottom + 25)) {
                    mSignRectToLarge = true;

                    float tempH = (float) mBackgroundPageWidth * h / w;
                    mSignAreaDocVerticalOffset = (tempH - mBackgroundPageHeight) / 2.0f;

                    mSignAreaScreen.set(getLeft(), getTop(), getRight(), getBottom());

                    mSignAreaDoc = new RectF(0, 0, mBackgroundPageWidth, tempH);

                    mScreen2DocMatrix.setRectToRect(mSignAreaScreen, mSignAreaDoc, Matrix.ScaleToFit.CENTER);

                    // Despite its name this local holds the inverse of mScreen2DocMatrix, i.e.
                    // document to screen, and projects the field onto the view.
                    Matrix screen2DocMatrix = new Matrix();

                    mScreen2DocMatrix.invert(screen2DocMatrix);

                    screen2DocMatrix.mapRect(mSignRectScreen, mSignRectDoc);

                    float temp_w = mSignAreaDoc.width();
                    float temp_h = temp_w * h / w;

                    mScaleFromScreenToDoc = h / temp_h;
                }

                // All four bitmaps are released before the full decode so the old and new images
                // never need memory at the same time.
                mGrayBackgroundBitmap = Bitmaps.dumpBitmap(mGrayBackgroundBitmap);
                mDocumentBackgroundBitmap = Bitmaps.dumpBitmap(mDocumentBackgroundBitmap);
                mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                mSignRectBackgroundBitmap = Bitmaps.dumpBitmap(mSignRectBackgroundBitmap);

                // Second decode pass, now producing the pixels with the options set above.
                options.inJustDecodeBounds = false;

                try {
                    if ((mBackgroundImagePath != null) && (!mBackgroundImagePath.equalsIgnoreCase("")))
                        mBackgroundBitmap = BitmapFactory.decodeFile(mBackgroundImagePath, options);
                    else {
                        // Empty square bitmap 500 px larger than the longer view side: a 1080 by
                        // 1920 view gives 2420 by 2420.
                        int maxSize = 0;
                        if (w > h) {
                            maxSize = w;
                        } else {
                            maxSize = h;
                        }
                        maxSize = maxSize + 500;
                        mBackgroundBitmap = createEmptyBackgroundBitmap(maxSize, maxSize);
                    }

                    // A failed or empty decode falls back to an empty bitmap; if even that is null
                    // the layout stops before boundaries and the stroke layer are rebuilt.
                    if ((mBackgroundBitmap == null) || (mBackgroundBitmap.getWidth() == 0) || (mBackgroundBitmap.getHeight() == 0)) {
                        mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);

                        mBackgroundBitmap = createEmptyBackgroundBitmap(w, h);

                        if (mBackgroundBitmap == null) {
                            // leave here, as the bitmap is useless
                            SIGNificantLog.e(TAG, "Out of memory exception! 3", null);
                            return;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    if (mSigViewNotificationListener != null) {
                        mSigViewNotificationListener.notifyIsOutOfMemory();
                    }
                    // we cannot do anything meaningfully from here
                    SIGNificantLog.e(TAG, "Out of memory exception! 4", null);
                    return;
                }

                // A negative area origin is compensated so the crops below start at the page
                // origin.
                if (mSignAreaDoc.top < 0)
                    mAdditionalDocVerticalOffset = -mSignAreaDoc.top;

                if (mSignAreaDoc.left < 0)
                    mAdditionalDocHorizontalOffset = -mSignAreaDoc.left;

                // With less than 150 px below the field, the to-middle button in
                // AppContext.mCurrentActivity is hidden; otherwise, unless in middle mode or full
                // screen, the field is slid down: area 600 units and field 100 give (600 − 100) /
                // 2 − 15 = 235 units.
                if (h - sigScreenHeightPx < MINIMUM_OFFSET_TO_ENABLE_SLIDE_BAR_BUTTON) {
                    View buttonToMiddle = AppContext.mCurrentActivity.findViewById(R.id.SigViewToMiddleButton);

                    if (buttonToMiddle != null && buttonToMiddle.getVisibility() != View.GONE) {
                        buttonToMiddle.setVisibility(View.GONE);
                    }
                } else if (!mSlideUpSignatureField && !mShowSignatureBackgroundAsFullScreen) {
                    mSlideUpAdditionalDocVerticalOffset = (mSignAreaDoc.height() - mSignRectDoc.height()) / 2 - SIGNATURE_OFFSET_TO_BOTTOM_BORDER;
                    mSignAreaDocVerticalOffset += mSlideUpAdditionalDocVerticalOffset;

                    if (mSignAreaDoc.top + mAdditionalDocVerticalOffset - mSlideUpAdditionalDocVerticalOffset < 0) {
                        mSlideUpAdditionalDocVerticalOffset = 0;
                    }
                }

                // Composition target sized to the sign area in document units, rounded, and filled
                // with the background color.
                mGrayBackgroundBitmap = Bitmaps.dumpBitmap(mGrayBackgroundBitmap);
                mGrayBackgroundBitmap = Bitmap.createBitmap(Math.round(mSignAreaDoc.width()), Math.round(mSignAreaDoc.height()), mBitmapConfig);
                mGrayBackgroundBitmap.eraseColor(mBackgroundImageColor);

                // When the field was too large the whole page is used; otherwise the sign area is
                // cut from the page at the compensated offsets and extended down by the slide-up
                // amount.
                try {
                    if (mSignRectToLarge) {
                        mDocumentBackgroundBitmap = Bitmap.createBitmap(mBackgroundBitmap);
                    } else
                        mDocumentBackgroundBitmap = Bitmaps.copyBitmapWithCheck(mBackgroundBitmap,
                                Math.round(mSignAreaDoc.left + mAdditionalDocHorizontalOffset),
                                Math.round(mSignAreaDoc.top + mAdditionalDocVerticalOffset - mSlideUpAdditionalDocVerticalOffset),
                                Math.round(mSignAreaDoc.width()),
                                Math.round(mSignAreaDoc.height() + mSlideUpAdditionalDocVerticalOffset),
                                mBitmapConfig);
                } catch (OutOfMemoryError e) {
                    if (mSigViewNotificationListener != null) {
                        mSigViewNotificationListener.notifyIsOutOfMemory();
                    }

                    mDocumentBackgroundBitmap = null;
                    // we stop from here
                    SIGNificantLog.e(TAG, "Out of memory exception! 5", null);
                    return;
                }

                // A null crop stops the layout so that no later step draws from a missing bitmap.
                if (mDocumentBackgroundBitmap == null) {
                    // we stop from here
                    SIGNificantLog.e(TAG, "Out of memory exception! 6", null);
                    return;
                }

                // In stylus mode the composed image is built: the area crop drawn at its offsets,
                // a tint over everything, then the untinted field drawn at its place with an
                // outline, so only the field looks clear.
                if (mUseStylusMode) {
                    mSignRectBackgroundBitmap = Bitmaps.dumpBitmap(mSignRectBackgroundBitmap);

                    try {
                        mSignRectBackgroundBitmap = Bitmaps.copyBitmapWithCheck(mBackgroundBitmap,
                                Math.round(mSignRectDoc.left),
                                Math.round(mSignRectDoc.top),
                                Math.round(mSignRectDoc.width()),
                                Math.round(mSignRectDoc.height()),
                                mBitmapConfig);

                        if (mSignRectBackgroundBitmap == null) {
                            // we stop from here
                            SIGNificantLog.e(TAG, "Out of memory exception! 7", null);
                            return;
                        }

                        // Bitmap.createBitmap(source) can return the source itself, so the page
                        // bitmap is only released when it is a separate object from the document
                        // crop.
                        if (mDocumentBackgroundBitmap != mBackgroundBitmap) {
                            mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                        }
                    } catch (OutOfMemoryError e) {
                        if (mSigViewNotificationListener != null) {
                            mSigViewNotificationListener.notifyIsOutOfMemory();
                        }

                        // we stop from here
                        SIGNificantLog.e(TAG, "Out of memory exception! 8", null);
                        return;
                    }

                    // Screen offsets are the document offsets times the scale, e.g. 200 units ×
                    // 2.5 = 500 px; outside stylus mode they are not updated here.
                    mSignAreaScreenHorizontalOffset = mSignAreaDocHorizontalOffset * mScaleFromScreenToDoc;
                    mSignAreaScreenVerticalOffset = mSignAreaDocVerticalOffset * mScaleFromScreenToDoc;
                    mAdditionalScreenVerticalOffset = mAdditionalDocVerticalOffset * mScaleFromScreenToDoc;
                    mAdditionalScreenHorizontalOffset = mAdditionalDocHorizontalOffset * mScaleFromScreenToDoc;

                    Canvas bitmapCanvas = new Canvas(mGrayBackgroundBitmap);

                    bitmapCanvas.drawBitmap(mDocumentBackgroundBitmap,
                            mSignAreaDocHorizontalOffset + mAdditionalDocHorizontalOffset,
                            mSignAreaDocVerticalOffset + mAdditionalDocVerticalOffset - mSlideUpAdditionalDocVerticalOffset,
                            mBitmapPaint);

                    // The tint rectangle covers the whole composed bitmap, so it also lies over
                    // the page drawn just before.
                    bitmapCanvas.drawRect(0, 0, mGrayBackgroundBitmap.getWidth(), mGrayBackgroundBitmap.getHeight(), mGrayBitmapPaint);

                    mDocumentBackgroundBitmap = Bitmaps.dumpBitmap(mDocumentBackgroundBitmap);

                    // Position of the field inside the area bitmap: area offset plus the field's
                    // distance from the area's left edge; offset 0, field left 300 and area left
                    // 100 give dx = 200.
                    float dx = mSignAreaDocHorizontalOffset + (mSignRectDoc.left - mSignAreaDoc.left);
                    float dy = mSignAreaDocVerticalOffset + (mSignRectDoc.top - mSignAreaDoc.top);

                    bitmapCanvas.drawBitmap(mSignRectBackgroundBitmap, dx, dy, mBitmapPaint);
                    bitmapCanvas.drawRect(dx,
                            dy,
                            dx + mSignRectBackgroundBitmap.getWidth(),
                            dy + mSignRectBackgroundBitmap.getHeight(),
                            mSignAreaBorderPaint
                    );

                    // The field crop is only needed for this composition and is released right
                    // after.
                    mSignRectBackgroundBitmap = Bitmaps.dumpBitmap(mSignRectBackgroundBitmap);
                }

                if (mDocumentBackgroundBitmap != mBackgroundBitmap) {
                    mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                }

                // False tells the code below to remember mSignRectScreen, not the whole area, for
                // the next resize.
                sigRectChanged = false;
            } else {
                // Without a page image the signature's bounding box keeps its size, clipped to the
                // view, and keeps its relative position inside the free space of the previous
                // rect.
                mSignAreaScreen = new RectF(0, 0, w, h);

                RectF sigRectNew = getSignatureBoundingBoxRectF();

                int newBoxWidth = (int) sigRectNew.width();

                if (newBoxWidth > w) {
                    newBoxWidth = w;
                }

                int newBoxHeight = (int) sigRectNew.height();

                if (newBoxHeight > h) {
                    newBoxHeight = h;
                }

                // Relative position of the box in the old free width. Last width 1000, box 200,
                // left 400 gives 0.5; a new width of 800 puts left at 0.5 × 600 = 300, while a new
                // width of 1200 gives 0.5 × 800 + (1200 − 1000) / 2 = 500.
                float offsetPercentageX = sigRectNew.left / (mSignRectScreenLast.width() - sigRectNew.width());

                int newLeft = 0;

                if (w > mSignRectScreenLast.width()) {
                    newLeft = (int) ((int) (offsetPercentageX * (mSignRectScreenLast.width() - newBoxWidth)) + (w - mSignRectScreenLast.width()) / 2);
                } else {
                    newLeft = (int) (offsetPercentageX * (w - newBoxWidth));
                }

                float offsetPercentageY = sigRectNew.top / (mSignRectScreenLast.height() - sigRectNew.height());

                int newTop = 0;

                if (h > mSignRectScreenLast.height()) {
                    newTop = (int) ((int) (offsetPercentageY * (mSignRectScreenLast.height() - newBoxHeight)) + (h - mSignRectScreenLast.height()) / 2);
                } else {
                    newTop = (int) (offsetPercentageY * (h - newBoxHeight));
                }

                mSignRectScreen = new RectF(newLeft, newTop, newLeft + newBoxWidth, newTop + newBoxHeight);

                sigRectChanged = true;

                // Becomes the source rect for remapping the packets below, so they move from their
                // old bounding box into the newly placed box.
                mSignRectScreenLast = sigRectNew;
            }
        } catch (Exception e) {
            mSignAreaScreen = new RectF(0, 0, w, h);

            RectF sigRectNew = getSignatureBoundingBoxRectF();

            int newBoxWidth = (int) sigRectNew.width();

            if (newBoxWidth > w) {
                newBoxWidth = w;
            }

            int newBoxHeight = (int) sigRectNew.height();

            if (newBoxHeight > h) {
                newBoxHeight = h;
            }

            float offsetPercentageX = sigRectNew.left / (mSignRectScreenLast.width() - sigRectNew.width());

            int newLeft = 0;

            if (w > mSignRectScreenLast.width()) {
                newLeft = (int) ((int) (offsetPercentageX * (mSignRectScreenLast.width() - newBoxWidth)) + (w - mSignRectScreenLast.width()) / 2);
            } else {
                newLeft = (int) (offsetPercentageX * (w - newBoxWidth));
            }

            float offsetPercentageY = sigRectNew.top / (mSignRectScreenLast.height() - sigRectNew.height());

            int newTop = 0;

            if (h > mSignRectScreenLast.height()) {
                newTop = (int) ((int) (offsetPercentageY * (mSignRectScreenLast.height() - newBoxHeight)) + (h - mSignRectScreenLast.height()) / 2);
            } else {
                newTop = (int) (offsetPercentageY * (h - newBoxHeight));
            }

            mSignRectScreen = new RectF(newLeft, newTop, newLeft + newBoxWidth, newTop + newBoxHeight);

            sigRectChanged = true;

            mSignRectScreenLast = sigRectNew;
        }
        // Boundary rects depend on the new screen rects and offsets, so they are rebuilt before
        // the stroke layer is recreated.
        initTempBoundaryRects();

        setBoundaryRect();

        SIGNificantLog.d("onsizechanged, mBoundaryRect right: " + mBoundaryRect.right + ", two-third: " + mTwoThird + ", half: " + mHalf + ", left: " + mBoundaryRect.left);
        SIGNificantLog.d("onsizechanged, mBoundaryRect: " + mBoundaryRect);

        // Recreating the layer erases committed strokes; they are repainted from the packets just
        // below.
        createTransparentCanvasBitmap(w, h);

        // Packet coordinates are flattened into x,y pairs, mapped from the old rect to the new
        // one, and written back into the same Packet objects, which the caller's list also holds.
        if ((mSignRectScreenLast != null) && (!mSignRectScreenLast.isEmpty()) && (mSignaturePackets != null) && (!mSignaturePackets.isEmpty())) {
            mRotateMatrix.setRectToRect(mSignRectScreenLast, mSignRectScreen, Matrix.ScaleToFit.CENTER);

            int index = 0;
            float[] signaturePoints = new float[2 * mSignaturePackets.size()];

            for (Packet packet : mSignaturePackets) {
                signaturePoints[index++] = packet.getXF();
                signaturePoints[index++] = packet.getYF();
            }

            mRotateMatrix.mapPoints(signaturePoints);

            index = 0;
            for (Packet packet : mSignaturePackets) {
                packet.setXF(signaturePoints[index++]);
                packet.setYF(signaturePoints[index++]);
            }

            if (mSignatureColors.size() != mSignaturePackets.size()) {
                mSignatureColors.clear();
                for (int i = 0; i < mSignaturePackets.size(); i++)
                    mSignatureColors.add(mSignatureColor); // colors out of sync with the packets: use the current color for all points
            }

            // Redraws every packet onto the new layer in its recorded color, adding the screen
            // offsets back.
            Draw.rePaintSignature(mCanvas,
                    mPaint,
                    mPath,
                    mSignaturePackets,
                    getSignatureColorsWithIntArray(),
                    mSignatureThickness,
                    mSignAreaScreenHorizontalOffset,
                    mSignAreaScreenVerticalOffset);
        }

        // setSignRectScreenLast can store null, so it is recreated before being written.
        if (mSignRectScreenLast == null) {
            mSignRectScreenLast = new RectF();
        }

        // After a normal document layout the field rect is remembered; otherwise the whole view
        // rect is.
        if ((!sigRectChanged) && (mBackgroundImagePath != null) && (!mBackgroundImagePath.equalsIgnoreCase("")))
            mSignRectScreenLast.set(mSignRectScreen);
        else
            mSignRectScreenLast.set(mSignAreaScreen);

        // The enrollment app shows the plain sign-area crop, all others the composed background;
        // CENTER_CROP scales the image to fill the view and cuts overflow.
        if (AppContext.isEnrollmentApp())
            setImageBitmap(mDocumentBackgroundBitmap);
        else
            setImageBitmap(mGrayBackgroundBitmap);

        setScaleType(ScaleType.CENTER_CROP);

        // Only the first layout from size 0 opens the startup gate; uptimeMillis shares its time
        // base with MotionEvent.getEventTime, so the comparison in onTouchEvent is valid.
        if (((oldw == 0) || (oldh == 0)) && (mTimeReady4TouchEvents == -1)) {
            mTimeReady4TouchEvents = SystemClock.uptimeMillis();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw draws the background image first; then the committed layer, the live path
        // and the dot path are drawn in that order so live ink lies on top.
        super.onDraw(canvas);

        // Resizes the helper layout to the field on every draw.
        centerMiddleBar();

        try {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mDotPath, mDotPaint);

            if (mShowWatermark) {
                CanvasHelper.drawWatermark(canvas);
            }
        } catch (NullPointerException e) {
            // mBitmap may not be created yet
        }
    }

    /**
     * The first hover event marks hover as supported; while a pointer is followed, hover enter and
     * move extend the stroke and hover exit ends it.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!mHoverSupported && !mIsEmulator)
            mHoverSupported = true;

        // Without a followed pointer hover events get the default handling.
        if (mPointerId < 0) {
            return super.onHoverEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE: {
                touchMove(event);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                touchUp(event);
                invalidate();
                return true;
            }
        }

        return super.onHoverEvent(event);
    }

    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gating runs in a fixed order: startup gate, enabled check, pointer lookup, pen
        // filtering; only events passing all of them reach the stroke handlers.
        SIGNificantLog.d("SigView, onTouchEvent " + Integer.toString(event.getAction() & MotionEvent.ACTION_MASK));

        boolean isPenEvent = false;

        // Events older than the ready time are consumed without effect. With the gate set at
        // uptime 5000 ms, a down at 4990 is dropped and one at 5010 opens the gate for good.
        if (!mFirstPointAllowed) {
            if ((mTimeReady4TouchEvents == -1) || (mTimeReady4TouchEvents > event.getEventTime())) {
                return true;
            } else {
                mFirstPointAllowed = true;
            }
        }

        // A disabled view returns false, so the gesture is not consumed here.
        if (!this.isEnabled()) {
            return false;
        }

        // findPointerIndex gives −1 when the followed pointer is not in the event; the array slot
        // mPointerIndex is only filled when still unset, so it stays fixed for the stroke.
        if (mPointerId >= 0) {
            mEventPointerIndex = event.findPointerIndex(mPointerId);

            if (mPointerIndex < 0)
                mPointerIndex = mEventPointerIndex;
        }


        // With pen support the first enabled device flag decides, and non-pen input is consumed
        // and ignored. If PenEvent.isPenEvent is missing at runtime, that support is dropped, pen
        // mode is recomputed from the other flags, and the event is processed.
        if (mHTCPenSupport) {
            try {
                if (!PenEvent.isPenEvent(event)) {
                    // Finger input --> ignore
                    // no single point allowed here!
                    // we shall ignore everything which is not from a pen!!
                    return true;
                }
            } catch (NoSuchMethodError e) {
                mHTCPenSupport = false;
                setIsAnyPenSupported(mSPenSupport || mThinkPadSupport || mHuaweiMediaPadM2Support || mHuaweiMediaPadM5ProSupport || mQualcommSnapdragonTabletSupport || mZStylusSupportedDeviceSupport || false);
            } catch (Exception e) {
                mHTCPenSupport = false;
                setIsAnyPenSupported(mSPenSupport || mThinkPadSupport || mHuaweiMediaPadM2Support || mHuaweiMediaPadM5ProSupport || mQualcommSnapdragonTabletSupport || mZStylusSupportedDeviceSupport || false);
            }
        } else if (mSPenSupport) {
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                return true;
            }
        } else if (mThinkPadSupport) {
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                return true;
            }
        } else if (mHuaweiMediaPadM2Support) {
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                return true;
            }
        } else if (mHuaweiMediaPadM5ProSupport) {
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                return true;
            }
        } else if (mZStylusSupportedDeviceSupport) {
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                return true;
            }
        } else if (mQualcommSnapdragonTabletSupport) {
            // The tool type logged is that of the followed pointer, or of pointer 0 when none is
            // followed.
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                SIGNificantLog.d("SigView, onTouchEvent, mRenreriaPenSupport, it was a finger/unknown touch with type code: " + event.getToolType(mEventPointerIndex >= 0 ? mEventPointerIndex : 0));
                return true;
            }
        } else if (mRenreriaPenSupport) {
            if (!isPenEvent(event)) {
                // Finger input --> ignore
                // no single point allowed here!
                // we shall ignore everything which is not from a pen!!
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    SIGNificantLog.d("SigView, onTouchEvent, mRenreriaPenSupport, ignore finger/unknown touch with type code: " + event.getToolType(mEventPointerIndex >= 0 ? mEventPointerIndex : 0));
                }
                return true;
            }
        } else {
            // switch from finger to stylus mode when a pen is detected
            if (mIsFlyer) {
                try {
                    isPenEvent = PenEvent.isPenEvent(event);
                } catch (NoSuchMethodError e) {
                    // do nothing
                } catch (Exception e) {
                    // do nothing
                }
            } else if (mIsSPen) {
                isPenEvent = isPenEvent(event);
            } else if (mUseAutoPenDetection) {
                isPenEvent = isPenEvent(event);
            }

            if (!mIsEmulator) {
                if ((!mIsAnyPenSupported) && (isPenEvent)) {
                    SIGNificantLog.d("SigView, onTouchEvent, we have found a pen, even mIsAnyPenSupported is false! We change value to true!");
                    setIsAnyPenSupported(true);
                    setupPenHint();
                    // and continue
                } else if (!(!mIsAnyPenSupported) && !(isPenEvent)) {
                    // pen mode is active but this is finger input ... skip it
                    return true;
                }
            }
        }

        // The first accepted event after a timeout or clear() notifies onSignatureStart once.
        if (!mSignatureInProgress) {
            for (SignatureTimeoutListener listener : mSignatureTimeoutListeners) {
                listener.onSignatureStart();
            }

            mSignatureInProgress = true;
        }

        // Both down actions go to touchStart, which returns early when a pointer is already
        // followed, so extra fingers never start a second stroke.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchStart(event);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                touchStart(event);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                touchMove(event);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                SIGNificantLog.d("Cancelled touch was received ... thus stopping stroke now!");
                touchCancel(event);
                invalidate();
                break;
            }

            // With mHTCPenSupport a pen pointer-up only continues the stroke; otherwise touchUp
            // decides whether the lifted pointer is the followed one.
            case MotionEvent.ACTION_POINTER_UP: {
                if (mHTCPenSupport) {
                    if (PenEvent.isPenEvent(event)) {
                        touchMove(event);
                        invalidate();
                    }
                } else {
                    //Not the flyer
                    touchUp(event);
                    invalidate();
                }

                break;
            }

            // With hover support ACTION_UP goes through touchMove, which stops the stroke without
            // end packets; the hover exit later ends it through touchUp.
            case MotionEvent.ACTION_UP: {
                if (mHoverSupported) {
                    // with hover support the stroke is ended by the hover events
                    touchMove(event);
                } else
                    touchUp(event);

                invalidate();
                break;
            }

            // Other actions are treated as movement of the followed pointer.
            default: {
                SIGNificantLog.d("unknown event action: " + event.getAction());
                touchMove(event);
                invalidate();
                break;
            }
        }

        // Stamped only for events that passed the gates, so ignored finger input does not delay
        // the timeout.
        mTimeSinceLastTouchEvent = System.currentTimeMillis();

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Reports an obscured window before super, because super's filtering may discard the
        // event.
        final boolean obscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + obscured);

        if (obscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;

            if (mSigViewNotificationListener != null)
                mSigViewNotificationListener.notifyIsObscured();
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        // With filter-touches-when-obscured set, super returns false for obscured events and the
        // framework then drops them; the notice is sent first, once per view.
        final boolean obscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        SIGNificantLog.d("onFilterTouchEventForSecurity: view is obscured = " + obscured);

        if (obscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;

            if (mSigViewNotificationListener != null)
                mSigViewNotificationListener.notifyIsObscured();
        }

        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    protected void onAttachedToWindow() {
        // Starting on attach and stopping on detach keeps the polling messages from running while
        // the view is not in a window.
        startLastSingInputChecking();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLastSingInputChecking();
        super.onDetachedFromWindow();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle instanceState = new Bundle();
        instanceState.putParcelable("instanceState", superState);

        // Only the in-progress flag and the superclass state are saved. Packets and bitmaps are
        // not part of this state.
        instanceState.putBoolean(STATE_SIGN_IN_PROGRESS, mSignatureInProgress);

        return instanceState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A Bundle is the state written by onSaveInstanceState; anything else is passed unchanged
        // to super.
        if (state instanceof Bundle) {
            Bundle instanceState = (Bundle) state;

            mSignatureInProgress = instanceState.getBoolean(STATE_SIGN_IN_PROGRESS);
            super.onRestoreInstanceState(instanceState.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Picks the pointer to follow, stores its coordinates and pressure as last point and starts a new stroke.
     *
     * @param event
     */
    private void touchStart(MotionEvent event) {
        // A pointer is already followed, so this down starts nothing new.
        if (mPointerId >= 0) {
            return;
        }

        int penPointerIndex = -1;
        boolean usePenInput;

        // The pen test depends on the device: PenEvent for mIsFlyer, isPenEvent for the other
        // known devices, and isPenEvent for other devices only when auto pen detection is on. A
        // pen down uses its action index.
        if (!mIsFlyer) {
            if (!mIsSPen) {
                if (!mIsQualcommSnapdragonTablet && !mIsThinkPad && !mIsHuaweiMediaPadM2 && !mIsHuaweiMediaPadM5Pro && !mIsZStylusSupportedDevice && !mRenreriaPenSupport) {
                    if (mUseAutoPenDetection) {
                        usePenInput = isPenEvent(event);
                        if (usePenInput) {
                            penPointerIndex = event.getActionIndex();
                        }
                    } else {
                        usePenInput = false;
                    }
                } else {
                    usePenInput = isPenEvent(event);
                    if (usePenInput) {
                        penPointerIndex = event.getActionIndex();
                    }
                }
            } else {
                usePenInput = isPenEvent(event);
                if (usePenInput) {
                    penPointerIndex = event.getActionIndex();
                }
            }
        } else {
            usePenInput = PenEvent.isPenEvent(event);
            if (usePenInput) {
                penPointerIndex = event.getActionIndex();
            }
        }

        // The boundary depends on whether anything has been drawn yet, so it is refreshed before
        // the start point is checked.
        setBoundaryRect();

        // Finger input on a distinct-multitouch screen: without palm protection only pointer 0 may
        // start, and only inside the boundary; with palm protection check4EventPointer chooses the
        // pointer.
        if ((!usePenInput) && (mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
            if (!mUsePalmProtection) {
                // we have to check!!
                if (!check4PointerInSignRect(event.getX(0), event.getY(0), mBoundaryRect, mBoundaryRect.right, mBoundaryRect.left)) {
                    // we don't have a valid pointer right now
                    return;
                }

                mEventPointerIndex = 0;
                mPointerIndex = 0;
            } else {
                check4EventPointer(event);

                if (mEventPointerIndex < 0) {
                    // we don't have a valid pointer right now
                    return;
                }
            }
        } else {
            // we don't do a palm protection if we can handle a stylus ...
            int index = 0;

            if (penPointerIndex >= 0) {
                // we are told that we should use a pen
                index = penPointerIndex;
            }

            if (!check4PointerInSignRect(event.getX(index), event.getY(index), mBoundaryRect, mBoundaryRect.right, mBoundaryRect.left)) {
                // we don't have a valid pointer right now ~ out of sign rect!
                return;
            }

            mEventPointerIndex = index;
            mPointerIndex = index;
        }

        // Only the id is kept across events; later events look up its index again.
        mPointerId = event.getPointerId(mEventPointerIndex);

        SIGNificantLog.d("touchStart: We just follow pointer with ID: " + mPointerId);

        mLastPoint[mPointerIndex].set(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex));
        mLastPressure[mPointerIndex] = event.getPressure(mEventPointerIndex);

        // A pending fake start from the previous stroke keeps the pointer followed but skips
        // notification, orientation lock and startStroke here; touchMove then starts the stroke.
        if (!mFakeStart) {
            if (mSigViewNotificationListener != null)
                mSigViewNotificationListener.notifySignatureIsAvailable(true);

            // The orientation is locked for the duration of signing, except in the two app types
            // named in the condition.
            if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp()) {
                handleOrientation(true);
            }

            startStroke(event);
        } else {
            SIGNificantLog.d("Fake-Start is still active, therefore I stop touchStart!");
            return;
        }
    }

    /**
     * With no packet list the packet is dropped and the listener is not told.
     */
    private void addSignaturePacket(Packet p) {
        if ((p != null) && (mSignaturePackets != null)) {
            mSignaturePackets.add(p);

            if (mSigViewNotificationListener != null)
                mSigViewNotificationListener.notifySignaturePacketAdded(p);
        }
    }

    /**
     * Start a new stroke at the last point of the followed pointer.
     *
     * @param event
     */
    private void startStroke(MotionEvent event) {

        // The pressure read comes first, because an invalid event index throws here and the stroke
        // must not start with a half-reset path.
        float penPressure;

        try {
            penPressure = event.getPressure(mEventPointerIndex);
        } catch (Exception e) {
            SIGNificantLog.d("startStroke, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            return;
        }

        mPixelCounter = 0;
        if (mPath == null) {
            mPath = new Path();
        }
        mPath.reset();
        mPath.moveTo(mLastPoint[mPointerIndex].x, mLastPoint[mPointerIndex].y);
        long timeStamp = event.getEventTime();

        boolean addPacket = true;

        // A packet is only added if its time is later than the last packet's, so two packets never
        // share a start time.
        if (mSignaturePackets != null) {
            if (mSignaturePackets.size() == 0) {
                addPacket = true;
            } else if (mSignaturePackets.size() > 0 && mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < timeStamp) {
                addPacket = true;
            } else {
                addPacket = false;
            }

            if (addPacket) {
                // Pressure is stored scaled to 0–1024 and also sets the stroke width: pressure 0.5
                // gives 512 in the packet and 8 × 0.5 = 4 px of width.
                if (mPressureSupported) {
                    addSignaturePacket(new Packet(mLastPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset, mLastPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset, penPressure * 1024.0f, timeStamp));
                    mSignatureColors.add(mSignatureColor);
                    mPaint.setStrokeWidth(mSignatureThickness * penPressure);
                } else {
                    addSignaturePacket(new Packet(mLastPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset, mLastPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset, 100, timeStamp));
                    mSignatureColors.add(mSignatureColor);
                    mPaint.setStrokeWidth(mSignatureThickness);
                }
            }
        }

        // The start point also counts for the x extremes used by check4EventPointer.
        if (mLastPoint[mPointerIndex].x > mLargestXPoint.x) {
            mLargestXPoint.set(mLastPoint[mPointerIndex]);
        }

        if (mLastPoint[mPointerIndex].x < mSmallestXPoint.x) {
            mSmallestXPoint.set(mLastPoint[mPointerIndex]);
        }

        mLatestPoint.set(mLastPoint[mPointerIndex]);
    }

    /**
     * The touchable region is the view's position in its parent shrunk by 5 px, with the bottom
     * extended by the button bar height; for left 0 and right 1080, x must lie strictly between 5
     * and 1075. Only pointer 0 of the event is tested.
     */
    private boolean touchMoveInBounds(MotionEvent event) {
        int touchableMinX = getLeft() + TOUCH_BORDER_PADDING;
        int touchableMaxX = getRight() - TOUCH_BORDER_PADDING;
        int buttonBarHeight = (int) (getResources().getDimension(R.dimen.capturesignature_buttonBar_size));
        int touchableMinY = getTop() + TOUCH_BORDER_PADDING;
        int touchableMaxY = getBottom() - TOUCH_BORDER_PADDING + buttonBarHeight;

        return event.getX() > touchableMinX && event.getX() < touchableMaxX && event.getY() > touchableMinY && event.getY() < touchableMaxY;
    }

    /**
     * insert a new point into the arrays of last-points, store the x-/y-coordinates of the two points between the lastpoint and the new point in the path-object
     *
     * @param event
     */
    @SuppressLint("NewApi")
    private void touchMove(MotionEvent event) {
        if (mPointerId < 0) {
            SIGNificantLog.d("touchMove, mPointerId: " + mPointerId + " --> kein MOVE f\u00fcr uns!");
            return;
        }

        // Outside the enrollment app, leaving the touchable region ends the stroke as if the
        // pointer were lifted.
        if (!AppContext.isEnrollmentApp() && !touchMoveInBounds(event)) {
            touchUp(event);
            return;
        }

        final int actionEvent = event.getAction() & MotionEvent.ACTION_MASK;

        // The boundary widens from field to area after the first packet, so it is refreshed on
        // each move.
        setBoundaryRect();

        /**
         * check if we need to check if we find a better pointer!
         */
        if ((mUsePalmProtection) && (!mIsAnyPenSupported) && (mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
            check4EventPointer(event);
            if (mEventPointerIndex < 0) {
                // no valid event pointer
                return;
            }
        }

        // A stale index throws here; the pointer is then forgotten and the stroke state reset.
        try {
            mAktPoint[mPointerIndex].set(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex));

            mAktPressure[mPointerIndex] = event.getPressure(mEventPointerIndex);
        } catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.d("touchMove, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            mPointerId = -1;
            mEventPointerIndex = -1;
            mPointerIndex = -1;
            return;
        }

        // Bit set when the current point had to be clamped to the boundary, which turns this move
        // into a stroke end.
        int outsideBoundaryRect = 0x00;

        if (check4PointInBoundaryRect(mAktPoint[mPointerIndex]) && check4PointInBoundaryRect(mLastPoint[mPointerIndex])) {
            // both points are inside the boundary rect! ... We have no further action to do
            mFakeStart = false;
        } else {
            SIGNificantLog.d("touchMove: someone is outside!");

            // Previous point outside: if the current point is inside, the previous point is placed
            // on the crossed edge and a new stroke starts there; if it is outside too, the point
            // is only tracked.
            if ((mLastPoint[mPointerIndex].y < mBoundaryRect.top) || (mLastPoint[mPointerIndex].x < mBoundaryRect.left)
                    || (mLastPoint[mPointerIndex].y > mBoundaryRect.bottom) || (mLastPoint[mPointerIndex].x > mBoundaryRect.right)) {
                // cannot have a valid fake start right now!
                SIGNificantLog.d("touchMove: one of the old values is outside!");

                if ((mAktPoint[mPointerIndex].y >= mBoundaryRect.top) && (mAktPoint[mPointerIndex].y <= mBoundaryRect.bottom)
                        && (mAktPoint[mPointerIndex].x >= mBoundaryRect.left) && (mAktPoint[mPointerIndex].x <= mBoundaryRect.right)) {
                    // But all current values are all inside! We make a fake start!
                    SIGNificantLog.d("touchMove: But all current values are inside! We make a fake start!");
                    mFakeStart = true;

                    /*
                    set last point to be just above, below, left or right of the current point!
                     */
                    if (mLastPoint[mPointerIndex].y < mBoundaryRect.top) {
                        mLastPoint[mPointerIndex].y = mBoundaryRect.top;
                    } else if (mLastPoint[mPointerIndex].y > mBoundaryRect.bottom) {
                        mLastPoint[mPointerIndex].y = mBoundaryRect.bottom;
                    } else {
                        mLastPoint[mPointerIndex].y = mAktPoint[mPointerIndex].y;
                    }

                    if (mLastPoint[mPointerIndex].x < mBoundaryRect.left) {
                        mLastPoint[mPointerIndex].x = mBoundaryRect.left;
                    } else if (mLastPoint[mPointerIndex].x > mBoundaryRect.right) {
                        mLastPoint[mPointerIndex].x = mBoundaryRect.right;
                    } else {
                        mLastPoint[mPointerIndex].x = mAktPoint[mPointerIndex].x;
                    }
                } else {
                    SIGNificantLog.d("touchMove: One of the current values is outside!");
                    // we accept this outside coordinate
                    mLastPoint[mPointerIndex].set(mAktPoint[mPointerIndex]);
                    SIGNificantLog.d("touchMove: Nothing to do anymore, return!");
                    return;
                }
            } else {
                // we can check for a quick fake end
                mLastPoint[mPointerIndex].set(mAktPoint[mPointerIndex]);
                mFakeStart = false;

                if (mAktPoint[mPointerIndex].y < mBoundaryRect.top) {
                    mAktPoint[mPointerIndex].y = mBoundaryRect.top;
                    outsideBoundaryRect |= 0x01;
                } else if (mAktPoint[mPointerIndex].y > mBoundaryRect.bottom) {
                    mAktPoint[mPointerIndex].y = mBoundaryRect.bottom;
                    outsideBoundaryRect |= 0x01;
                }

                if (mAktPoint[mPointerIndex].x < mBoundaryRect.left) {
                    mAktPoint[mPointerIndex].x = mBoundaryRect.left;
                    outsideBoundaryRect |= 0x01;
                } else if (mAktPoint[mPointerIndex].x > mBoundaryRect.right) {
                    mAktPoint[mPointerIndex].x = mBoundaryRect.right;
                    outsideBoundaryRect |= 0x01;
                }
            }
        }

        // A clamped point ends the stroke with end packets, a fake start begins a new one, and
        // otherwise the stroke is extended.
        if (outsideBoundaryRect != 0) {
            // if we are back in -> fake start
            SIGNificantLog.d("fake stop!");
            stopStroke(event, true);
        } else if (mFakeStart) {
            SIGNificantLog.d("fake start!");
            startStroke(event);
        } else {
            // Smoothing starts from the previous point and its pressure.
            float newX = mLastPoint[mPointerIndex].x;
            float newY = mLastPoint[mPointerIndex].y;
            float penPressure = mLastPressure[mPointerIndex];

            // A stylus tool type switches pressure support on for the rest of the view's life.
            if (!mPressureSupported) {
                if (event.getToolType(mEventPointerIndex) == MotionEvent.TOOL_TYPE_STYLUS) {
                    SIGNificantLog.w("Significant", "SigView, touchMove, A pen was detected with MotionEvent.TOOL_TYPE_STYLUS. Pressure support will be activated!");
                    mPressureSupported = true;
                }
            }

            //if we are not in hover mode, or not in last hover event mode, continue tracking the movement.
            if (!(actionEvent == MotionEvent.ACTION_HOVER_MOVE || actionEvent == MotionEvent.ACTION_HOVER_ENTER || actionEvent == MotionEvent.ACTION_HOVER_EXIT)) {
                newX = mLastPoint[mPointerIndex].x;
                newY = mLastPoint[mPointerIndex].y;

                //first, reconstruct signature changes based on historical events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float historicalX = event.getHistoricalX(mEventPointerIndex, i);
                    float historicalY = event.getHistoricalY(mEventPointerIndex, i);
                    float historicalPressure = event.getHistoricalPressure(mEventPointerIndex, i);

                    if (!check4PointInBoundaryRect(historicalX, historicalY)) {
                        // historical points outside the boundary rect are skipped
                    } else {
                        if ((historicalPressure != penPressure) && (mUseAutoPenDetection) && (mPressureSupported)) {
                            mPaint.setStrokeWidth(mSignatureThickness * penPressure);
                            mPath.quadTo(newX, newY, (historicalX + newX) / 2, (historicalY + newY) / 2);

                            mPath.setLastPoint(historicalX, historicalY);
                            mCanvas.drawPath(mPath, mPaint);

                            mPath.reset();
                            mPath.moveTo(historicalX, historicalY);
                            mPath.lineTo(historicalX, historicalY);

                            newX = historicalX;
                            newY = historicalY;

                            penPressure = historicalPressure;
                        } else {
                            // Only use Quad (as it does not make too much sense to split a event into 1000 parts)
                            mPath.quadTo(newX, newY, (historicalX + newX) / 2, (historicalY + newY) / 2);

                            newX = historicalX;
                            newY = historicalY;
                        }
                    }
                }
            }

            //set new position.
            mLastPoint[mPointerIndex].set(mAktPoint[mPointerIndex]);

            // stopStroke() may clear() and reset mPointerIndex, so keep our own copy
            final int followedIndex = mPointerIndex;
            mLastPressure[followedIndex] = mAktPressure[followedIndex];

            //get eventPointerIndex for current pointer.
            int pointerIndex = mEventPointerIndex;

            // A move adds the last segment to the midpoint toward the current point and counts it;
            // ACTION_UP arriving here (the hover case) stops the stroke without end packets.
            if (actionEvent == MotionEvent.ACTION_MOVE) {
                mPath.quadTo(newX, newY, (mAktPoint[followedIndex].x + newX) / 2, (mAktPoint[followedIndex].y + newY) / 2);
                mPixelCounter++;
            } else if (actionEvent == MotionEvent.ACTION_UP) {
                stopStroke(event, false);
            }

            // The first historical sample is skipped when it is not newer than the last packet;
            // each remaining in-bound sample that detectInvalidEvents accepts becomes a packet,
            // then the current point if newer.
            if (mPressureSupported) {
                int currentHistory = 0;

                if ((event.getHistorySize() > 0) && (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() >= event.getHistoricalEventTime(0)))
                    ++currentHistory;

                for (int i = currentHistory; i < event.getHistorySize(); i++) {
                    if (check4PointInBoundaryRect(event.getHistoricalX(pointerIndex, i), event.getHistoricalY(pointerIndex, i))) {
                        // we have a valid histEvent point

                        if (!detectInvalidEvents(event, i)) {
                            addSignaturePacket(new Packet(event.getHistoricalX(pointerIndex, i) - mSignAreaScreenHorizontalOffset,
                                    event.getHistoricalY(pointerIndex, i) - mSignAreaScreenVerticalOffset,
                                    event.getHistoricalPressure(pointerIndex, i) * 1024.0f,
                                    event.getHistoricalEventTime(i)));
                            mSignatureColors.add(mSignatureColor);
                        }
                    }
                }

                // Add current point (have no more histEvents)
                if ((mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < event.getEventTime())) {
                    addSignaturePacket(new Packet(mAktPoint[followedIndex].x - mSignAreaScreenHorizontalOffset,
                            mAktPoint[followedIndex].y - mSignAreaScreenVerticalOffset,
                            event.getPressure(pointerIndex) * 1024.0f,
                            event.getEventTime()));

                    mSignatureColors.add(mSignatureColor);
                }

                // this is for the alternative rendering on a 'bitmap'.
                if (actionEvent == MotionEvent.ACTION_MOVE) {
                    // Paint the currentPenWidth
                    mPaint.setStrokeWidth(mSignatureThickness * event.getPressure(pointerIndex));

                    mPath.setLastPoint(mAktPoint[followedIndex].x, mAktPoint[followedIndex].y);
                    mCanvas.drawPath(mPath, mPaint);
                    mPath.reset();
                    mPath.moveTo(mAktPoint[followedIndex].x, mAktPoint[followedIndex].y);
                    mPath.lineTo(mAktPoint[followedIndex].x, mAktPoint[followedIndex].y);
                }
            } else {
                // mPressureSupported == false

                int currentHistory = 0;

                if ((event.getHistorySize() > 0) && (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() >= event.getHistoricalEventTime(0)))
                    ++currentHistory;

                for (int i = currentHistory; i < event.getHistorySize(); i++) {
                    if (check4PointInBoundaryRect(event.getHistoricalX(pointerIndex, i), event.getHistoricalY(pointerIndex, i))) {
                        // we have a valid histEvent point

                        if (!detectInvalidEvents(event, i)) {
                            addSignaturePacket(new Packet(event.getHistoricalX(pointerIndex, i) - mSignAreaScreenHorizontalOffset,
                                    event.getHistoricalY(pointerIndex, i) - mSignAreaScreenVerticalOffset,
                                    100,
                                    event.getHistoricalEventTime(i)));
                            mSignatureColors.add(mSignatureColor);
                        }
                    }
                }

                // Add current point (have no more histEvents)
                if ((mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < event.getEventTime())) {
                    addSignaturePacket(new Packet(mAktPoint[followedIndex].x - mSignAreaScreenHorizontalOffset,
                            mAktPoint[followedIndex].y - mSignAreaScreenVerticalOffset,
                            100,
                            event.getEventTime()));

                    mSignatureColors.add(mSignatureColor);
                }
            }

            // Extremes and latest point feed pointer selection on later events.
            if (mAktPoint[followedIndex].x > mLargestXPoint.x) {
                mLargestXPoint.set(mAktPoint[followedIndex]);
            }

            if (mAktPoint[followedIndex].x < mSmallestXPoint.x) {
                mSmallestXPoint.set(mAktPoint[followedIndex]);
            }

            mLatestPoint.set(mAktPoint[followedIndex]);
        }
    }

    private void touchUp(MotionEvent event) {
        // Pointer-up of another finger is ignored; without distinct multitouch an ACTION_UP while
        // following pointer 1 is also ignored.
        if (mPointerId < 0) {
            return;
        }

        final int actionEvent = event.getAction() & MotionEvent.ACTION_MASK;

        if (event.getPointerCount() > 1) {
            final int actionIndex = event.getActionIndex();

            if (actionIndex != mEventPointerIndex) {
                SIGNificantLog.d("touchUp: We follow pointer " + mEventPointerIndex + ", but pointer " + actionIndex + " was increased. It doesn't matter, we continue!");
                return;
            }

            if (!mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) {
                SIGNificantLog.d("touchUp: mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT == false!");

                if ((mEventPointerIndex == 1) && (actionEvent == MotionEvent.ACTION_UP)) {
                    SIGNificantLog.d("touchUp: we follow pointer 1, but pointer 0 was increased. It doesn't matter, we continue!");
                    return;
                }
            }
        }

        // A stale index throws here; the pointer is then forgotten without ending the stroke.
        try {
            mAktPoint[mPointerIndex].set(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex));
            mAktPressure[mPointerIndex] = event.getPressure(mEventPointerIndex);
        } catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.d("touchUp, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            mPointerId = -1;
            mEventPointerIndex = -1;
            mPointerIndex = -1;
            return;
        }

        // The lift point is clamped into the boundary: with right edge 900, x = 950 becomes 900.
        if (mAktPoint[mPointerIndex].y < mBoundaryRect.top) {
            mAktPoint[mPointerIndex].y = mBoundaryRect.top;
        } else if (mAktPoint[mPointerIndex].y > mBoundaryRect.bottom) {
            mAktPoint[mPointerIndex].y = mBoundaryRect.bottom;
        }

        if (mAktPoint[mPointerIndex].x < mBoundaryRect.left) {
            mAktPoint[mPointerIndex].x = mBoundaryRect.left;
        } else if (mAktPoint[mPointerIndex].x > mBoundaryRect.right) {
            mAktPoint[mPointerIndex].x = mBoundaryRect.right;
        }

        // The stroke ends with end packets and the pointer is forgotten afterwards, so the next
        // down can start a new stroke.
        stopStroke(event, true);

        SIGNificantLog.d("touchUp, we forget our pointer with ID: " + mPointerId);

        mPointerId = -1;
        mPointerIndex = -1;
        mEventPointerIndex = -1;
    }

    /**
     * @param event
     * @param addEndPacket adds the closing packets of the stroke
     */
    private void stopStroke(MotionEvent event, boolean addEndPacket) {

        // The pressure read also validates the event index; if it throws, the stroke is left open.
        float penPressure;

        try {
            penPressure = event.getPressure(mEventPointerIndex);
        } catch (Exception e) {
            SIGNificantLog.d("stopStroke, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            return;
        }

        // a single tap is drawn as a dot
        if (((mAktPoint[mPointerIndex].equals(mLastPoint[mPointerIndex].x, mLastPoint[mPointerIndex].y)) && (mPixelCounter == 0)) && ((mFirstPointAllowed) || (mSignaturePackets.size() > 2))) {
            mDotPath.reset();
            mDotPath.moveTo(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);
            mDotPath.addCircle(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y, 2, Path.Direction.CW);
            mCanvas.drawPath(mDotPath, mDotPaint);

            mDotPath.reset();

            if (!mPressureSupported) {
                Packet last = mSignaturePackets.get(mSignaturePackets.size() - 1);

                addSignaturePacket(new Packet(last.getXF() + 1, last.getYF(), last.getPressureF(), last.getTime() + 1));
                mSignatureColors.add(mSignatureColor);

                addSignaturePacket(new Packet(last.getXF(), last.getYF() + 1, last.getPressureF(), last.getTime() + 2));
                mSignatureColors.add(mSignatureColor);
            }
        } else if ((mAktPoint[mPointerIndex].equals(mLastPoint[mPointerIndex].x, mLastPoint[mPointerIndex].y)) && (mSignaturePackets.size() <= 2)) {
            clear();
            return;
        }

        mPath.setLastPoint(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);

        long eventTime = event.getEventTime();

        // End packets are only added when the event is newer than the last packet. The lift point
        // is added if it differs from the last packet, then a zero-pressure packet marks the pen
        // lift unless hover and pressure are both supported.
        if (addEndPacket) {
            if ((mSignaturePackets != null) && (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < eventTime)) {
                int lastSignPacketIndex = mSignaturePackets.size() - 1;
                Packet lastSignPacket = mSignaturePackets.get(lastSignPacketIndex);

                if ((lastSignPacket.getX() != mAktPoint[mPointerIndex].x) || (lastSignPacket.getY() != mAktPoint[mPointerIndex].y)) {
                    if (mPressureSupported) {
                        addSignaturePacket(new Packet(mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                                mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                                0,
                                eventTime));
                        mSignatureColors.add(mSignatureColor);

                        mPaint.setStrokeWidth(mSignatureThickness * penPressure);
                    } else {
                        addSignaturePacket(new Packet(mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                                mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                                100,
                                eventTime));
                        mSignatureColors.add(mSignatureColor);
                        mPaint.setStrokeWidth(mSignatureThickness);
                    }
                }

                if ((!mHoverSupported) || (!mPressureSupported)) {
                    addSignaturePacket(new Packet(mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                            mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                            0,
                            eventTime));
                    mSignatureColors.add(mSignatureColor);
                }
            }
        }

        // Commits the stroke to the persistent layer and restarts the path at the lift point.
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
        mPath.moveTo(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);

        if (mAktPoint[mPointerIndex].x > mLargestXPoint.x) {
            mLargestXPoint.set(mAktPoint[mPointerIndex]);
        }

        if (mAktPoint[mPointerIndex].x < mSmallestXPoint.x) {
            mSmallestXPoint.set(mAktPoint[mPointerIndex]);
        }

        mLatestPoint.set(mAktPoint[mPointerIndex]);
    }

    /**
     * The cancelled position is discarded: the stroke ends at the last accepted point, with end
     * packets, and the pointer is forgotten.
     */
    private void touchCancel(MotionEvent event) {
        if (mPointerId < 0) {
            return;
        }

        try {
            mAktPoint[mPointerIndex].set(mLastPoint[mPointerIndex]);
            mAktPressure[mPointerIndex] = mLastPressure[mPointerIndex];
        } catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.d("touchCancel, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            mPointerId = -1;
            mEventPointerIndex = -1;
            mPointerIndex = -1;
            return;
        }

        stopStroke(event, true);

        SIGNificantLog.d("touchCancel, we forget now our pointer with ID: " + mPointerId);

        mPointerId = -1;
        mPointerIndex = -1;
        mEventPointerIndex = -1;
    }

    /**
     * Returns true to drop a historical sample when it is not newer than the last packet, or not
     * newer than the sample before it. With the last packet at 1000 ms and samples at 1005 and
     * 1005, the second is dropped; with no packets every sample is dropped.
     */
    private boolean detectInvalidEvents(MotionEvent event, int historyPos) {
        boolean dropInvalidEvents = false;
        long timeStamp = event.getHistoricalEventTime(historyPos);

        if ((mSignaturePackets != null) && (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < timeStamp)) {
            if (historyPos > 0) {
                if (event.getHistoricalEventTime(historyPos - 1) >= event.getHistoricalEventTime(historyPos)) {
                    dropInvalidEvents = true;
                    SIGNificantLog.d("SigView, touchMove, time failure in touch events!");
                }
            }
        } else {
            dropInvalidEvents = true;
            SIGNificantLog.d("SigView, touchMove, cannot compare historical touch to signature packets ... thus better declare this invalid!");
        }

        return dropInvalidEvents;
    }

    /**
     * Index of the first pointer whose tool type is stylus, or −1.
     */
    private static int getPenPointerIndex(MotionEvent event) {
        for (int i = 0, count = event.getPointerCount(); i < count; i++) {
            if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                return i;
            }
        }

        return -1;
    }

    /**
     * This means 'pen', not 'finger'.
     */
    private static boolean isPenEvent(MotionEvent event) {
        // Down and up actions count as pen only when the acting pointer is the stylus; move,
        // cancel and other actions count when any pointer is a stylus. A POINTER_DOWN of finger 0
        // while pointer 1 is a stylus returns false.
        int action = event.getActionMasked();
        String actionMaskedDesc = null;
        boolean check4Index = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Start received.
                actionMaskedDesc = "ACTION_DOWN";
                check4Index = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Start received. should use the index with getActionIndex()
                actionMaskedDesc = "ACTION_POINTER_DOWN";
                check4Index = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Movement received, any pen pointer counts
                actionMaskedDesc = "ACTION_MOVE";
                break;
            }
            case MotionEvent.ACTION_UP: {
                // End received.
                actionMaskedDesc = "ACTION_UP";
                check4Index = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // End received. should use the index with getActionIndex()
                actionMaskedDesc = "ACTION_POINTER_UP";
                check4Index = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Canceled received.
                actionMaskedDesc = "ACTION_CANCEL";
                break;
            }
            default:
                actionMaskedDesc = String.valueOf(event.getAction());
                break;
        }

        int penPointerIndex = getPenPointerIndex(event);

        if ((penPointerIndex >= 0) && ((!check4Index) || (event.getActionIndex() == penPointerIndex))) {
            SIGNificantLog.d("isPenEvent, action: " + actionMaskedDesc + " is from a pen!");

            return true;
        } else {
            if (check4Index) {
                SIGNificantLog.d("isPenEvent, action: " + actionMaskedDesc + ", penPointerIndex: " + penPointerIndex + ", event.getActionIndex(): " + event.getActionIndex() + ". so this is NOT a pen event!");
            }

            return false;
        }
    }

    private void check4EventPointer(MotionEvent event) {
        // Palm protection: among all pointers one is chosen by position relative to the boundary,
        // the x thresholds and the extremes written so far. With boundary 16 to 1016, mHalf is 516
        // and mTwoThird 682.67 left to right, or 516 and 349.33 right to left.
        float maxX = mBoundaryRect.right + 1.0f;
        float minX = mBoundaryRect.left - 1.0f;

        float temp_mHalf;
        int indexToFollow = -1;
        final int count = event.getPointerCount();

        // For left-to-right writing the first stroke must start left of mHalf; later strokes may
        // go to the right edge once the writing has reached the middle, else up to two thirds.
        if (mLeft2RightLang) {
            // Right
            if (mSignaturePackets.size() > 0) {
                //second sign input

                if (mLargestXPoint.x >= mTwoThird)
                    temp_mHalf = mBoundaryRect.right;
                else if (mLargestXPoint.x >= mHalf) {
                    temp_mHalf = mBoundaryRect.right;
                } else {
                    temp_mHalf = mTwoThird;
                }
            } else {
                temp_mHalf = mHalf;
            }

            if (mRightHanded) {
                // Right-Handed
                for (int pointerIndex = 0; pointerIndex < count; pointerIndex++) {
                    // A pointer qualifies when nothing has been written yet, or it lies at or left
                    // of the largest x, or within mHalf pixels of it; in index order a later
                    // qualifying pointer replaces an earlier one.
                    if ((check4PointerInSignRect(event.getX(pointerIndex), event.getY(pointerIndex), mBoundaryRect, temp_mHalf, mBoundaryRect.left) && (event.getX(pointerIndex) < maxX) && (mLargestXPoint.x == -1))
                            || (mLatestPoint.x == -1) || (event.getX(pointerIndex) <= mLargestXPoint.x)
                            || (Calculate.distance(event.getX(pointerIndex), event.getY(pointerIndex), mLargestXPoint.x, mLargestXPoint.y) <= mHalf)) {
                        indexToFollow = pointerIndex;
                        maxX = event.getX(pointerIndex);
                    }
                }
            } else {
                // Left-Handed
                for (int pointerIndex = 0; pointerIndex < count; pointerIndex++) {
                    // Left-handed: only pointers inside the allowed range and right of the
                    // previous pick qualify, so the rightmost qualifying pointer wins.
                    if ((check4PointerInSignRect(event.getX(pointerIndex), event.getY(pointerIndex), mBoundaryRect, temp_mHalf, mBoundaryRect.left))) {
                        if (event.getX(pointerIndex) > minX) {
                            if ((mLargestXPoint.x == -1) || (mLatestPoint.x == -1) || (event.getX(pointerIndex) <= mLargestXPoint.x) || (Calculate.distance(event.getX(pointerIndex), event.getY(pointerIndex), mLargestXPoint.x, mLargestXPoint.y) <= mHalf)) {
                                indexToFollow = pointerIndex;
                                minX = event.getX(pointerIndex);
                            }
                        }
                    }
                }
            }
        } else {
            // Left
            if (mSignaturePackets.size() > 0) {
                //second sign input

                if (mSmallestXPoint.x <= mTwoThird)
                    temp_mHalf = mBoundaryRect.left;
                else if (mSmallestXPoint.x <= mHalf) {
                    temp_mHalf = mBoundaryRect.left;
                } else {
                    temp_mHalf = mTwoThird;
                }
            } else {
                temp_mHalf = mHalf;

            }

            if (mRightHanded) {
                //right-handed
                for (int pointerIndex = 0; pointerIndex < count; pointerIndex++) {
                    if ((check4PointerInSignRect(event.getX(pointerIndex), event.getY(pointerIndex), mBoundaryRect, mBoundaryRect.right, temp_mHalf))) {
                        if (event.getX(pointerIndex) < maxX) {
                            if ((mSmallestXPoint.x == MAX_X) || (mLatestPoint.x == -1) || (event.getX(pointerIndex) >= mSmallestXPoint.x) || (Calculate.distance(event.getX(pointerIndex), event.getY(pointerIndex), mSmallestXPoint.x, mSmallestXPoint.y) <= mHalf)) {
                                indexToFollow = pointerIndex;
                                maxX = event.getX(pointerIndex);
                            }
                        }
                    }
                }
            } else {
                //left-handed
                for (int pointerIndex = 0; pointerIndex < count; pointerIndex++) {
                    if (check4PointerInSignRect(event.getX(pointerIndex), event.getY(pointerIndex), mBoundaryRect, mBoundaryRect.right, temp_mHalf)) {
                        if (event.getX(pointerIndex) > minX) {
                            if ((mSmallestXPoint.x == MAX_X) || (mLatestPoint.x == -1) || (event.getX(pointerIndex) >= mSmallestXPoint.x) || (Calculate.distance(event.getX(pointerIndex), event.getY(pointerIndex), mSmallestXPoint.x, mSmallestXPoint.y) <= mHalf)) {
                                indexToFollow = pointerIndex;
                                minX = event.getX(pointerIndex);
                            }
                        }
                    }
                }
            }
        }

        // A found pointer updates the event index and id; the array slot is kept if already set.
        // When none qualifies the state is unchanged.
        if (indexToFollow > -1) {
            // we have found one which we should follow

            mEventPointerIndex = indexToFollow;

            if (mPointerIndex < 0)
                mPointerIndex = indexToFollow;

            mPointerId = event.getPointerId(indexToFollow);
        }
    }

    /**
     * Inclusive bounds; the horizontal limits are passed separately so callers can cut the rect at
     * mHalf or mTwoThird.
     */
    private boolean check4PointerInSignRect(float x, float y, RectF rect, float maxX, float minX) {
        return ((x >= minX) && (x <= maxX) &&
                (y >= rect.top) && (y <= rect.bottom));
    }

    /**
     *  Inits all of the tempBoundary rects (made from sign rectangles mSignRectScreen and mSignAreaScreen).
     * */
    private void initTempBoundaryRects() {
        // SignRectScreen (check where signing is allowed when not set signaturePositioning)
        mTempRectBoundaryRect = new RectF(mSignRectScreen.left + mSignAreaScreenHorizontalOffset,
                mSignRectScreen.top + mSignAreaScreenVerticalOffset,
                mSignRectScreen.right + mSignAreaScreenHorizontalOffset,
                mSignRectScreen.bottom + mSignAreaScreenVerticalOffset);
        // SignAreaScreen (check where signing is allowed when set signaturePositioning to anything than null)
        if ((mSignRectToLarge)) {
            // For the too-large case the view rect is shifted by the offsets, and the bottom nets
            // out to bottom − offset: offset 50 over 0..1200 gives 50..1150.
            mTempAreaBoundaryRect = new RectF(mSignAreaScreen.left + mSignAreaScreenHorizontalOffset,
                    mSignAreaScreen.top + mSignAreaScreenVerticalOffset,
                    mSignAreaScreen.right + mSignAreaScreenHorizontalOffset,
                    mSignAreaScreen.bottom + mSignAreaScreenVerticalOffset - mSignAreaScreenVerticalOffset * 2);
        } else if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp()) {
            // area of the whole background page on screen
            float pageLeft = mSignAreaScreenHorizontalOffset + mAdditionalScreenHorizontalOffset
                    - (mSignAreaDoc.left * mScaleFromScreenToDoc + mAdditionalScreenHorizontalOffset);
            float pageTop = mSignAreaScreenVerticalOffset + mAdditionalScreenVerticalOffset
                    - (mSignAreaDoc.top * mScaleFromScreenToDoc + mAdditionalScreenVerticalOffset);
            float pageRight = mBackgroundPageWidth * mScaleFromScreenToDoc + pageLeft;
            float pageBottom = mBackgroundPageHeight * mScaleFromScreenToDoc + pageTop;
            mTempAreaBoundaryRect = new RectF(pageLeft, pageTop, pageRight, pageBottom);
        } else {
            // Without a document rect the area equals the field; with one, the field is widened by
            // the field-to-document distances times the scale and clipped to the view, e.g. a
            // 150-unit margin at scale 2 moves a left edge at 300 px to 0.
            if ((mSOP_DocumentRect == null) || (mSOP_DocumentRect.isEmpty())) {
                mTempAreaBoundaryRect = new RectF(mTempRectBoundaryRect.left,
                        mTempRectBoundaryRect.top,
                        mTempRectBoundaryRect.right,
                        mTempRectBoundaryRect.bottom);
            } else {
                // calculate area of pdfDocument
                float boundaryRectTempAreaLeftX = Math.max(0.0f,
                        mTempRectBoundaryRect.left - (mSignRectDoc.left - mSOP_DocumentRect.left) * mScaleFromScreenToDoc);
                float boundaryRectTempAreaRightX = Math.min(getRight(),
                        mTempRectBoundaryRect.right + (mSOP_DocumentRect.right - mSignRectDoc.right) * mScaleFromScreenToDoc);
                float boundaryRectTempYTop = Math.max(0.0f,
                        mTempRectBoundaryRect.top - (mSignRectDoc.top - mSOP_DocumentRect.top) * mScaleFromScreenToDoc);
                float boundaryRectTempYBottom = Math.min(getBottom(),
                        mTempRectBoundaryRect.bottom + (mSOP_DocumentRect.bottom - mSignRectDoc.bottom) * mScaleFromScreenToDoc);
                mTempAreaBoundaryRect = new RectF(boundaryRectTempAreaLeftX,
                        boundaryRectTempYTop,
                        boundaryRectTempAreaRightX,
                        boundaryRectTempYBottom);
            }
        }
    }

    private void setBoundaryRect() {
        // In stylus mode the first stroke is limited to the field and later input to the area for
        // intersectswithfield or null; onpage always uses the area, withinfield always the field;
        // outside stylus mode the area is used. Enrollment uses the untranslated screen rects.
        if (mUseStylusMode) {
            if (mSigPositioning != null) {
                switch (mSigPositioning) {
                    case intersectswithfield:
                        if (!AppContext.isEnrollmentApp()) {
                            // mSignaturePackets is dereferenced without a null check, so the list
                            // must be set before input or layout reaches here.
                            if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                                mBoundaryRect.set(mTempRectBoundaryRect);
                            } else {
                                mBoundaryRect.set(mTempAreaBoundaryRect);
                            }
                        } else {
                            if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                                mBoundaryRect.set(mSignRectScreen);
                            } else {
                                mBoundaryRect.set(mSignAreaScreen);
                            }
                        }
                        break;
                    case onpage:
                        if (!AppContext.isEnrollmentApp()) {
                            mBoundaryRect.set(mTempAreaBoundaryRect);
                        } else {
                            mBoundaryRect.set(mSignAreaScreen);
                        }
                        break;
                    case withinfield:
                    default:
                        if (!AppContext.isEnrollmentApp()) {
                            mBoundaryRect.set(mTempRectBoundaryRect);
                        } else {
                            mBoundaryRect.set(mSignRectScreen);
                        }
                        break;
                }
            } else {
                if (!AppContext.isEnrollmentApp()) {
                    if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                        mBoundaryRect.set(mTempRectBoundaryRect);
                    } else {
                        mBoundaryRect.set(mTempAreaBoundaryRect);
                    }
                } else {
                    if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                        mBoundaryRect.set(mSignRectScreen);
                    } else {
                        mBoundaryRect.set(mSignAreaScreen);
                    }
                }
            }
        } else {
            if (!AppContext.isEnrollmentApp()) {
                mBoundaryRect.set(mTempAreaBoundaryRect);
            } else {
                mBoundaryRect.set(mSignAreaScreen);
            }
        }

        // The accepted region is inset by 16 px on every side: 0..1080 becomes 16..1064.
        int offset = 16;

        mBoundaryRect.left = mBoundaryRect.left + offset;
        mBoundaryRect.top = mBoundaryRect.top + offset;
        mBoundaryRect.right = mBoundaryRect.right - offset;
        mBoundaryRect.bottom = mBoundaryRect.bottom - offset;

        float half = (mBoundaryRect.right - mBoundaryRect.left) / 2.0f;
        float twoThird = ((mBoundaryRect.right - mBoundaryRect.left) / 3.0f) * 2.0f;

        // Thresholds are absolute x values measured from the left edge for left-to-right writing
        // and from the right edge otherwise.
        if (mLeft2RightLang) {
            // Right
            mHalf = mBoundaryRect.left + half;
            mTwoThird = mBoundaryRect.left + twoThird;
        } else {
            // Left
            mHalf = mBoundaryRect.right - half;
            mTwoThird = mBoundaryRect.right - twoThird;
        }
    }

    /**
     * An unusable field is first replaced by the full view rect, so w and h only matter then; the
     * bitmap is the field size rounded plus 1 px each way (400.4 by 100.6 gives 401 by 102).
     */
    private Bitmap createEmptyBackgroundBitmap(int w, int h) {
        Bitmap emptyBackGroundBitmap = null;

        if ((mSignRectDoc == null) || (mSignRectDoc.isEmpty()) || (mSignRectDoc.width() <= 0) || (mSignRectDoc.height() <= 0)) {
            mSignRectDoc = new RectF(0, 0, w, h);
        }

        emptyBackGroundBitmap = Bitmap.createBitmap(Math.round(mSignRectDoc.width()) + 1, Math.round(mSignRectDoc.height()) + 1, mBitmapConfig);

        try {
            // eraseColor throws IllegalStateException on an immutable bitmap; the bitmap is then
            // returned without the fill.
            emptyBackGroundBitmap.eraseColor(ContextCompat.getColor(AppContext.mContext, R.color.touchimageview_background));
        } catch (IllegalStateException e) {
            // we catch this ... no further action has to be taken
            SIGNificantLog.d("createEmptyBackgroundBitmap, IllegalStateException on eraseColor of emptyBackGroundBitmap!");
        }

        return emptyBackGroundBitmap;
    }

    private void startLastSingInputChecking() {
        // Pending checks are removed first so a repeated attach does not start a second polling
        // loop.
        mHandler.removeMessages(MSG_CHECK_LAST_SIGN_INPUT);

        scheduleLastSingInputChecking();
    }

    private void stopLastSingInputChecking() {
        mHandler.removeMessages(MSG_CHECK_LAST_SIGN_INPUT);
    }

    private void scheduleLastSingInputChecking() {
        // Posts one check message 500 ms ahead; handleMessage posts the next.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK_LAST_SIGN_INPUT), CHECK_DELAY);
    }

    private void checkTimeSinceLastSignInput() {

        // Fires at most once per signing session: the flag is cleared before the listeners run and
        // is only set again by the next accepted touch.
        if (mSignatureInProgress && (System.currentTimeMillis() - mTimeSinceLastTouchEvent > AUTO_ACCEPT_TIME)) {
            mSignatureInProgress = false;

            for (SignatureTimeoutListener listener : mSignatureTimeoutListeners) {
                listener.onSignatureTimeout();
            }
        }
    }

    /**
     * Shows the pen hint in pen mode, preferring the palm hint view and falling back to the title;
     * both are looked up in AppContext.mCurrentActivity, and nothing happens when neither exists.
     */
    public void setupPenHint() {
        TextView tv = (TextView) AppContext.mCurrentActivity.findViewById(R.id.signpalmhint);
        TextView st = (TextView) AppContext.mCurrentActivity.findViewById(R.id.signtitle);

        if (mIsAnyPenSupported) {
            if (tv != null) {
                SIGNificantLog.d("SigView, setupPenHint, change palm hint to pen hint!");
                tv.setText(R.string.usepenhint2);
            } else if (st != null) {
                SIGNificantLog.d("SigView, setupPenHint, use signTitle for the pen hint!");
                st.setText(R.string.usepenhint);
            }
        }
    }

    /**
     * Copies the packets into the container as an array holding the same Packet objects, together
     * with fresh device info, then optionally normalizes and builds XML; with no packets only a
     * log line is written.
     */
    protected void StoreSignature2SignatureDataContainer(SignatureDataContainer sigData, boolean createSignaturXML, boolean normalizeDate) {
        if (sigData == null) {
            return;
        }

        if ((mSignaturePackets != null) && (mSignaturePackets.size() > 0)) {
            SIGNificantLog.d("onClick captureCompleteListener, singature has now " + mSignaturePackets.size() + " packets");

            setDeviceInformation(sigData);

            sigData.setSignatureData(mSignaturePackets.toArray(new Packet[mSignaturePackets.size()]));

            if (normalizeDate) {
                sigData.normalizeSignatureData();
            }

            if (createSignaturXML) {
                sigData.ToXmlElement();
                getResources().getString(R.string.pref_default_sigdata_folder);
            }
        } else {
            SIGNificantLog.d("SigView, StoreSignature2SignatureDataContainer, keine signaturdaten da um zu speichern!");
        }
    }

    /**
     * Uses the view's own container and always normalizes.
     */
    protected void StoreSignature2SignatureDataContainer(boolean createSignaturXML) {
        StoreSignature2SignatureDataContainer(mSignatureData, createSignaturXML, true);
    }

    protected SignatureDataContainer getSignatureDataContainer() {
        return mSignatureData;
    }

    /**
     * Builds new device information on each call: app and build identifiers, the view's position
     * and size, its physical size in points from the dpi, and the screen size in pixels.
     */
    public DeviceInformation getDeviceInformation() {
        DeviceInformation deviceInfo = new DeviceInformation();

        deviceInfo.PressureInfo = new PressureInformation();
        deviceInfo.TimeInfo = new TimeInformation();
        deviceInfo.zAxisInfo = new ZAxisInformation();

        deviceInfo.Device = new GeneralInfo();
        deviceInfo.CapturingComponentInfo = new CapturingComponentInformation();
        deviceInfo.CapturingComponentInfo.setName(AppContext.getAppType().toString() + ", " + AppContext.mContext.getPackageName());
        deviceInfo.CapturingComponentInfo.setVersion(AppContext.getAppVersionWithGitHash());

        deviceInfo.Device.setName(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.ID);
        deviceInfo.Device.setDeviceId(Build.DEVICE);
        deviceInfo.Device.setDeviceVersion(Build.ID);

        DisplayMetrics displaymetrics = mResources.getDisplayMetrics();

        deviceInfo.SignatureArea = new SignatureArea(new Point(getLeft(), getTop()), new Dimension((getRight() - getLeft()), (getBottom() - getTop())));

        deviceInfo.PhysicalSizeInPoints = new Dimension(
                Math.round(Calculate.Pixel2Points(mSignAreaScreen.width(), displaymetrics.xdpi)),
                Math.round(Calculate.Pixel2Points(mSignAreaScreen.height(), displaymetrics.ydpi)));

        deviceInfo.LCDSize = new Dimension(displaymetrics.widthPixels, displaymetrics.heightPixels);

        // Any enabled pen, or pressure support, reports a 0–1024 range matching the scaled packet
        // pressure; otherwise 0–100 matches the fixed value 100 written into packets.
        if (mSPenSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through SPen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mHTCPenSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through HTC flyer pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mThinkPadSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through lenovo Thinkpad pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mHuaweiMediaPadM2Support) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through m-pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mHuaweiMediaPadM5ProSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through m-pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mQualcommSnapdragonTabletSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through qualcomm snapdragon pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mZStylusSupportedDeviceSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through Z Stylus pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mRenreriaPenSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through renreria pen, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (deviceInfo.PressureInfo.isSupported()) {
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mPressureSupported) {
            SIGNificantLog.d("setDeviceInformation, generic pressure support for android 3.x and 4.x, writing default pressure range! 0 - 1024");
            deviceInfo.PressureInfo.setSupported(true);
            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else {
            SIGNificantLog.d("setDeviceInformation, pressure not supported, writing default pressure range! 0 - 100");

            deviceInfo.PressureInfo.setMinPressure((short) 0);
            deviceInfo.PressureInfo.setMaxPressure((short) 100);
        }

        // Hover support is reported as in-air movement support.
        deviceInfo.PressureInfo.setAirmovesSupported(mHoverSupported);

        deviceInfo.TimeInfo.setSupported(true);
        deviceInfo.TimeInfo.setFixedSamplingRate(false);
        deviceInfo.TimeInfo.setTimeSupportDuringAirmoves(true);

        deviceInfo.AzimuthSupported = false;
        deviceInfo.PenRotationSupported = false;
        deviceInfo.ElevationSupported = false;
        deviceInfo.zAxisInfo.setSupported(false);

        return deviceInfo;
    }

    /**
     * Attaches a freshly built DeviceInformation to the given container.
     */
    protected void setDeviceInformation(SignatureDataContainer sigData) {
        DeviceInformation deviceInfo = getDeviceInformation();

        sigData.setDeviceInfo(deviceInfo);
    }

    /**
     * Read only by onSizeChanged, so a new path takes effect at the next layout, setMiddleMode or
     * reset.
     */
    public void setBackgroundImagePath(String backgroundImagePath) {
        mBackgroundImagePath = backgroundImagePath;
    }

    public RectF getSignRectDoc() {
        return mSignRectDoc;
    }

    /**
     * The rect object is stored as given; createEmptyBackgroundBitmap may replace it with the view
     * rect when it is empty.
     */
    public void setSignRectDoc(RectF mSignRectDoc) {
        this.mSignRectDoc = mSignRectDoc;
    }

    /**
     * Ignored outside the two app types named in the condition.
     */
    void setSOPSignRectDoc(RectF signRectDoc) {
        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
            mSOP_DocumentRect = signRectDoc;
        }
    }

    public float getDPI() {
        return mDPI;
    }

    public void setDPI(float mDPI) {
        this.mDPI = mDPI;
    }

    public SigPositioningType getSigPositioning() {
        return mSigPositioning;
    }

    /**
     * Read by setBoundaryRect at the next touch or layout.
     */
    public void setSigPositioning(SigPositioningType mSigPositioning) {
        this.mSigPositioning = mSigPositioning;
    }

    public void setIsAnyPenSupported(boolean isAnyPenSupported) {
        // Turning pen mode on prompts the user when no new pen is recorded and both ask flags are
        // set; once a new pen is recorded, a request to turn pen mode off is turned into on.
        if ((!PenDeviceDetector.isNewPenDetected()) && (isAnyPenSupported) && (mAskPenAsDefault_DontAgain) && (mAskPenAsDefault)) {
            askPenSettings();
        } else if ((PenDeviceDetector.isNewPenDetected()) && (!isAnyPenSupported)) {
            isAnyPenSupported = true;
        }

        // Hover support is kept only while a pen is supported.
        mHoverSupported = (isAnyPenSupported) && (mHoverSupported) ? true : false;

        mIsAnyPenSupported = isAnyPenSupported;

        // Pressure support is recomputed from pen mode each time, which may undo the stylus
        // detection done in touchMove.
        mPressureSupported = FeatureDetector.hasPressureSupport(mIsAnyPenSupported);

        if (mSignModeListener != null) {
            // mRenreriaPenSupport reports the Bluetooth mode, other pens the Pen mode, and no pen the
            // Touch mode.
            mSignModeListener.setNewSignatureMode(mIsAnyPenSupported ? (mRenreriaPenSupport ? SignatureModes.SignatureMode_Bluetooth : SignatureModes.SignatureMode_Pen) : SignatureModes.SignatureMode_Touch);
        }
    }

    /**
     * The dialog is shown only outside enrollment and on devices without a known pen. Yes records
     * a new pen, Don't ask again stores false in preferences, No suppresses the question for this
     * view.
     */
    private void askPenSettings() {
        if ((!AppContext.isEnrollmentApp()) && (!PenDeviceDetector.isDeviceWithKnownPen())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            alertDialogBuilder.setTitle(R.string.pref_title_new_pen_detected);
            alertDialogBuilder.setMessage(R.string.pref_hint_pen_default_input_mechanism);

            alertDialogBuilder.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PenDeviceDetector.newPenDetected();
                }
            });
            alertDialogBuilder.setNeutralButton(R.string.dontaskagain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAskPenAsDefault_DontAgain = false;
                    PenDeviceDetector.updateAskPenAsDefault(mAskPenAsDefault_DontAgain);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.noText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAskPenAsDefault = false;
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    public RectF getSignRectScreenLast() {
        return mSignRectScreenLast;
    }

    /**
     * May store null; onSizeChanged recreates the rect before writing to it.
     */
    public void setSignRectScreenLast(RectF mSignRectScreenLast) {
        this.mSignRectScreenLast = mSignRectScreenLast;
    }

    public long getTimeReady4TouchEvents() {
        return mTimeReady4TouchEvents;
    }

    /**
     * Lets the caller move the startup gate; −1 blocks input until the next layout from zero size
     * sets it.
     */
    public void setTimeReady4TouchEvents(long mTimeReady4TouchEvents) {
        this.mTimeReady4TouchEvents = mTimeReady4TouchEvents;
    }

    public boolean isFirstPointAllowed() {
        return mFirstPointAllowed;
    }

    /**
     * Setting false closes the gate again until an event newer than the ready time arrives.
     */
    public void setFirstPointAllowed(boolean mFirstPointAllowed) {
        this.mFirstPointAllowed = mFirstPointAllowed;
    }

    /**
     * Returns the live list, so changes by the caller affect this view directly.
     */
    public ArrayList<Packet> getSignaturePackets() {
        return mSignaturePackets;
    }

    public boolean hasSignaturePackets() {
        return !(mSignaturePackets == null) && (!mSignaturePackets.isEmpty());
    }

    /**
     * The color list must be set too, since strokes add to both lists in step.
     */
    public void setSignaturePackets(ArrayList<Packet> mSignaturePackets) {
        this.mSignaturePackets = mSignaturePackets;
    }

    public ArrayList<Integer> getSignatureColors() {
        return mSignatureColors;
    }

    /**
     * Unboxes the colors into a new array in the form Draw.rePaintSignature takes.
     */
    public int[] getSignatureColorsWithIntArray() {
        int[] iArray = new int[mSignatureColors.size()];
        for (int i = 0; i < mSignatureColors.size(); i++) {
            iArray[i] = mSignatureColors.get(i);
        }
        return iArray;
    }

    public void setSignatureColors(ArrayList<Integer> mSignatureColors) {
        this.mSignatureColors = mSignatureColors;
    }

    public boolean getIsAnyPenSupported() {
        return mIsAnyPenSupported;
    }

    public Bitmap getBackgroundBitmap() {
        return mBackgroundBitmap;
    }

    public Bitmap getSignRectBackgroundBitmap() {
        return mSignRectBackgroundBitmap;
    }

    public Bitmap getGrayBackgroundBitmap() {
        return mGrayBackgroundBitmap;
    }

    public Bitmap getDocumentBackgroundBitmap() {
        return mDocumentBackgroundBitmap;
    }

    public RectF getSignAreaDoc() {
        return mSignAreaDoc;
    }

    public Matrix getScreen2DocMatrix() {
        return mScreen2DocMatrix;
    }

    /**
     * Packet bounds padded by half the stroke width: pressure 100 is taken as no pressure and uses
     * full thickness, any other value uses thickness × pressure / 1024. Thickness 8 with pressure
     * 512 gives width 4 and padding 2. With no packets the rect spans from Float.MAX_VALUE to
     * −Float.MAX_VALUE.
     */
    public RectF getSignatureBoundingBoxRectF() {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        Packet[] packets;

        if (mSignaturePackets == null)
            packets = new Packet[0];
        else
            packets = mSignaturePackets.toArray(new Packet[mSignaturePackets.size()]);

        float strokeWidth;
        float penWidth;

        for (int i = 0; i < packets.length; i++) {
            SIGNificantLog.d("getSignatureBoundingBoxRectF: i: " + i + " x:" + packets[i].getXF() + " y:" + packets[i].getYF());

            if (packets[i].getPressureF() == 100) {
                // fake pen width for non-stylus devices!!
                strokeWidth = mSignatureThickness;
            } else {
                strokeWidth = mSignatureThickness * (packets[i].getPressureF() / 1024);
            }

            // radius
            penWidth = strokeWidth * 0.5f;

            if (minX > (packets[i].getXF() - penWidth))
                minX = packets[i].getXF() - penWidth;

            if (minY > (packets[i].getYF() - penWidth))
                minY = packets[i].getYF() - penWidth;

            if (maxX < (packets[i].getXF() + penWidth))
                maxX = packets[i].getXF() + penWidth;

            if (maxY < (packets[i].getYF() + penWidth))
                maxY = packets[i].getYF() + penWidth;
        }

        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * Call before layout and input: it sets stylus mode, palm protection, handedness, writing
     * direction, the device pen flags and the field size that onSizeChanged and the touch handlers
     * read, and finally applies pen mode.
     */
    public void initializePenSettings(boolean signOnPhone) {
        mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT = FeatureDetector.hasTouchscreenMultitouchDistinctSupport();

        float diagonalScreenSize = Calculate.CalcScreenDiagonal(getResources());

        SIGNificantLog.d("screen diagonal: " + diagonalScreenSize);

        if (diagonalScreenSize > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
            mUseStylusMode = true;
        } else {
            mUseStylusMode = false;
        }

        mUsePalmProtection = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_usepalmprotection), getResources().getBoolean(R.bool.pref_default_usepalmprotection));
        // The handedness preference is read only in stylus mode, otherwise right-handed is
        // assumed; the value "right" is compared case-insensitively.
        mRightHanded = ((mUseStylusMode) ? (AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_rightlefthanded), getResources().getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase("right") ? RenreriaHandedness.RENRERIA_RIGHTHANDED : RenreriaHandedness.RENRERIA_LEFTHANDED) : RenreriaHandedness.RENRERIA_RIGHTHANDED) == RenreriaHandedness.RENRERIA_RIGHTHANDED;
        // Writing counts as left to right when the preference value starts with "Left".
        mLeft2RightLang = (AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_leftrightlanguage), getResources().getString(R.string.pref_default_leftrightlanguage)).startsWith("Left") ? true : false);

        mIsFlyer = PenDeviceDetector.isFlyer();
        boolean penEnabledInPrefs = PenDeviceDetector.isPenEnabledInPrefs();

        mHTCPenSupport = (mIsFlyer && penEnabledInPrefs);

        mIsSPen = PenDeviceDetector.isGalaxyNote();
        mSPenSupport = (mIsSPen && penEnabledInPrefs);

        mIsThinkPad = PenDeviceDetector.isThinkPad();
        mThinkPadSupport = (mIsThinkPad && penEnabledInPrefs);

        mIsQualcommSnapdragonTablet = PenDeviceDetector.isQualcommSnapdragonTablet();
        mQualcommSnapdragonTabletSupport = (mIsQualcommSnapdragonTablet && penEnabledInPrefs);

        mIsHuaweiMediaPadM2 = PenDeviceDetector.isHuaweiMediaPadM2();
        mHuaweiMediaPadM2Support = (mIsHuaweiMediaPadM2 && penEnabledInPrefs);

        mIsHuaweiMediaPadM5Pro = PenDeviceDetector.isHuaweiMediaPadM5Pro();
        mHuaweiMediaPadM5ProSupport = (mIsHuaweiMediaPadM5Pro && penEnabledInPrefs);

        mIsZStylusSupportedDevice = PenDeviceDetector.isZStylusSupportedDevice();
        mZStylusSupportedDeviceSupport = (mIsZStylusSupportedDevice && penEnabledInPrefs);

        // note in this case we do not check against hardware prefs ... it is on or it is off!!
        mRenreriaPenSupport = PenDeviceDetector.isRenreriaPenEnabledInPrefs();

        mIsAnyPenSupported = isAnyPenActiveAndSupported();

        mPressureSupported = FeatureDetector.hasPressureSupport(mIsAnyPenSupported);

        mUseAutoPenDetection = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_useautopendetection), getResources().getBoolean(R.bool.pref_default_useautopendetection));

        // mPaint is rebuilt from preferences here; mSignatureColor and mDotPaint keep their
        // earlier settings.
        mPaint = new Paint();

        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.parseColor(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigcolor), mResources.getString(R.string.pref_default_sigcolor))));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mSignatureThickness = Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness)));

        mPaint.setStrokeWidth(mSignatureThickness);

        if (signOnPhone) {
            // The sign-on-phone size comes from a resource parsed with Integer.parseInt, so it
            // must be a whole number.
            mSignRectWidthInCM = Integer.parseInt((getResources().getString(R.string.pref_default_signonphone_sigfieldSize)));
        } else {
            mSignRectWidthInCM = Float.valueOf(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigfieldSize), mResources.getString(R.string.pref_default_sigfieldSize)));
        }

        // Applies the computed pen mode, which may show the pen dialog and notifies the mode
        // listener.
        setIsAnyPenSupported(mIsAnyPenSupported);
    }

    /**
     * Returns null without a stroke layer or output area. The packet bounds are cut from the
     * layer, scaled with CENTER fit and centered in a new bitmap of the output size: a 200 by 100
     * signature in 400 by 400 becomes 400 by 200, drawn at y = 100.
     */
    public Bitmap getSignatureBitmap(RectF outputArea, boolean addDottedBorder) {
        if (mBitmap != null) {
            RectF signatureArea = getSignatureBoundsInArea();
            Matrix scaleToAreaMatrix = new Matrix();

            if (outputArea != null) {

                scaleToAreaMatrix.setRectToRect(signatureArea, outputArea, Matrix.ScaleToFit.CENTER);

                SIGNificantLog.d(TAG, signatureArea.toString());
                Bitmap sigRectBitmap = Bitmap.createBitmap(Math.round(outputArea.width()), Math.round(outputArea.height()), mBitmapConfig);
                Canvas bitmapCanvas = new Canvas(sigRectBitmap);

                Bitmap signatureBitmapBound = Bitmap.createBitmap(mBitmap,
                        Math.round(signatureArea.left),
                        Math.round(signatureArea.top),
                        Math.round(signatureArea.width()),
                        Math.round(signatureArea.height()),
                        scaleToAreaMatrix, true);
                bitmapCanvas.drawBitmap(signatureBitmapBound,
                        ((outputArea.width() - signatureBitmapBound.getWidth())) / 2.0f,
                        ((outputArea.height() - signatureBitmapBound.getHeight())) / 2.0f,
                        mSignRectPaint);

                signatureBitmapBound = Bitmaps.dumpBitmap(signatureBitmapBound);

                // The flag draws the watermark over the output bitmap.
                if (addDottedBorder) {
                    CanvasHelper.drawWatermark(bitmapCanvas);
                }

                return sigRectBitmap;
            }
        }

        return null;
    }

    /**
     * Integer bounds of all packets padded by 5 px and clamped to the view: x values from 20 to
     * 300 give 15 to 305.
     */
    public RectF getSignatureBoundsInArea() {
        int xmax = -1;
        int ymax = -1;
        int xmin = Integer.MAX_VALUE;
        int ymin = Integer.MAX_VALUE;

        for (Packet p : mSignaturePackets) {
            if (p.getX() > xmax) {
                xmax = p.getX();
            }

            if (p.getY() > ymax) {
                ymax = p.getY();
            }

            if (p.getX() < xmin) {
                xmin = p.getX();
            }

            if (p.getY() < ymin) {
                ymin = p.getY();
            }
        }

        xmin = xmin - TOUCH_BORDER_PADDING;

        if (xmin <= 0) {
            xmin = 0;
        }

        ymin = ymin - TOUCH_BORDER_PADDING;

        if (ymin <= 0) {
            ymin = 0;
        }

        xmax = xmax + TOUCH_BORDER_PADDING;

        if (xmax > getWidth()) {
            xmax = getWidth();
        }

        ymax = ymax + TOUCH_BORDER_PADDING;

        if (ymax > getHeight()) {
            ymax = getHeight();
        }

        return new RectF(xmin, ymin, xmax, ymax);
    }

    public void setShowWatermark(boolean showWatermark) {
        mShowWatermark = showWatermark;
    }

    /**
     * An ArrayList keeps duplicates, so a listener added twice is called twice.
     */
    public void addSingatureTimeoutListener(SignatureTimeoutListener listener) {
        mSignatureTimeoutListeners.add(listener);
    }

    public void removeSingatureTimeoutListener(SignatureTimeoutListener listener) {
        mSignatureTimeoutListeners.remove(listener);
    }

    /**
     * Only stores the flag; setMiddleMode also resets the offsets and relayouts.
     */
    public void setSlideUpSignatureField(boolean setMiddle) {
        mSlideUpSignatureField = setMiddle;
    }

    public boolean getSlideUpSignatureField() {
        return mSlideUpSignatureField;
    }

    /**
     * Zeroes all offsets and reruns the layout with the saved sizes; with the flag set,
     * onSizeChanged does not slide the field down.
     */
    public void setMiddleMode(boolean toMiddleMode) {
        mSlideUpSignatureField = toMiddleMode;
        mSignAreaDocHorizontalOffset = 0;
        mSignAreaDocVerticalOffset = 0;

        mSignAreaScreenHorizontalOffset = 0;
        mSignAreaScreenVerticalOffset = 0;

        mAdditionalDocVerticalOffset = 0;
        mAdditionalScreenVerticalOffset = 0;

        mAdditionalDocHorizontalOffset = 0;
        mAdditionalScreenHorizontalOffset = 0;

        mSlideUpAdditionalDocVerticalOffset = 0;

        onSizeChanged(mW, mH, mOldW, mOldH);
    }

    /**
     * Affects only strokes drawn afterwards and the color stored with new packets.
     */
    public void setSignatureColor(int sigColor) {
        mSignatureColor = sigColor;
        mPaint.setColor(sigColor);
        mDotPaint.setColor(sigColor);
    }

    /**
     * Values of 0 or less are ignored.
     */
    public void setStrokeThickness(float strokeThickness) {
        if (strokeThickness > 0) {
            mSignatureThickness = strokeThickness;
            mPaint.setStrokeWidth(strokeThickness);
            mDotPaint.setStrokeWidth(strokeThickness);
        }
    }

    /**
     * Clears the signature, reloads the field width that onSizeChanged may have shrunk, zeroes
     * every offset and reruns the layout with the saved sizes.
     */
    public void reset() {
        clear();

        // reload the sig size, then recalculate the field
        if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp() && !AppContext.isEnrollmentApp()) {
            mSignRectWidthInCM = Float.valueOf(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigfieldSize), mResources.getString(R.string.pref_default_sigfieldSize)));
        } else {
            mSignRectWidthInCM = Integer.parseInt((getResources().getString(R.string.pref_default_signonphone_sigfieldSize)));
        }

        mSignAreaDocHorizontalOffset = 0;
        mSignAreaDocVerticalOffset = 0;

        mSignAreaScreenHorizontalOffset = 0;
        mSignAreaScreenVerticalOffset = 0;

        mAdditionalDocVerticalOffset = 0;
        mAdditionalScreenVerticalOffset = 0;

        mAdditionalDocHorizontalOffset = 0;
        mAdditionalScreenHorizontalOffset = 0;

        mSlideUpAdditionalDocVerticalOffset = 0;

        onSizeChanged(mW, mH, mOldW, mOldH);
    }

    public void setSignModeListener(SignatureModeChangeListener listener) {
        mSignModeListener = listener;
    }

    private boolean check4PointInBoundaryRect(PointF p) {
        return check4PointInBoundaryRect(p.x, p.y);
    }

    /**
     * Strict bounds, unlike check4PointerInSignRect: with left at 16, x = 16 is rejected here but
     * accepted there; an empty boundary rejects every point.
     */
    private boolean check4PointInBoundaryRect(float x, float y) {
        if ((mBoundaryRect != null) && (!mBoundaryRect.isEmpty())) {
            if ((y > mBoundaryRect.top) && (y < mBoundaryRect.bottom) && (x > mBoundaryRect.left) && (x < mBoundaryRect.right)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param fullScreen <b>true</b> - signature background scaled to fill the view.
     *                   <b>false</b> - signature background sized by the signature field.
     */
    public void setShowSignatureBackgroundAsFullScreen(boolean fullScreen) {
        mShowSignatureBackgroundAsFullScreen = fullScreen;
    }

    /**
     * Checks if any pen device is supported and enabled, or pen mode has been detected or activated.
     */
    public boolean isAnyPenActiveAndSupported() {
        return mSPenSupport || mHTCPenSupport || mThinkPadSupport || mQualcommSnapdragonTabletSupport
                || mHuaweiMediaPadM2Support || mHuaweiMediaPadM5ProSupport || mZStylusSupportedDeviceSupport
                || mRenreriaPenSupport || PenDeviceDetector.isNewPenDetected() || PenDeviceDetector.isPenModeActive();
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Only replaces the reference; mCanvas stays bound to the bitmap from
     * createTransparentCanvasBitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        mBitmapConfig = config;
    }

    public View.OnClickListener getRetryClickListener() {
        return mRetryClickListener;
    }

    /**
     * Sizes a helper layout in AppContext.mCurrentActivity to the field's screen rect; any failure
     * is logged and ignored.
     */
    private void centerMiddleBar() {
        try {
            ConstraintLayout centerMiddleBarHelper = (ConstraintLayout) (AppContext.mCurrentActivity.findViewById(R.id.centerMiddleBarHelper));
            if (centerMiddleBarHelper != null && mTempRectBoundaryRect != null) {
                ViewGroup.LayoutParams params = centerMiddleBarHelper.getLayoutParams();
                params.height = Math.round(mTempRectBoundaryRect.bottom - mTempRectBoundaryRect.top);
                params.width = Math.round(mTempRectBoundaryRect.right - mTempRectBoundaryRect.left);
                centerMiddleBarHelper.setLayoutParams(params);
                invalidate();
            }
        } catch (Exception e) {
            SIGNificantLog.d("CenterMiddleBarHelper failed");
        }
    }


    /**
     * Callbacks to the hosting screen; every call in this class checks the listener for null
     * first.
     */
    interface SigViewNotificationListener {
        void notifySignatureIsAvailable(boolean isAvailable);

        void notifyIsObscured();

        void notifyOrientationLock(int orientationMode);

        void notifySignaturePacketAdded(Packet packet);

        void notifyIsOutOfMemory();
    }

    /**
     * Passing null stops all notifications.
     */
    public void setSigViewNotificationListener(SigViewNotificationListener listener) {
        mSigViewNotificationListener = listener;
    }

}
