package com.evberel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * ViewPager, that displays multiple images loaded into or as TouchImageViews.
 */
public class TouchImageViewPager extends ViewGroup
{
	/**
	 * Starts as Idle and becomes Document once page bitmaps are set.
	 */
	public BackgroundImageType mBackgroundImageType = BackgroundImageType.Idle;

	private TouchImageView mCurView;

	private TouchImageViewPagerAdapter mAdapter;
	private ViewPager2 mViewPager;

	AppCompatActivity mActivity;
	FragmentManager mFragmentManager;

// Im Pager zu bemalen / zu verwaltende Dokumenten-Bitmaps:
	public Vector<BitmapReference> mBitmapRefVector;

// Unterschriftsfelder
	public static Bitmap mRectBitmap;
	/**
	 * These images are static, so every pager instance shares them, and each construction rebuilds
	 * and overwrites them.
	 */
	public static Bitmap mAdhocRectBitmap;
	public static Bitmap mRectRequiredBitmap;
	public static Bitmap mInactiveRectBitmap;
	public static Bitmap mTransactionCodeRectBitmap;
	public static Bitmap mTransactionCodeRectRequiredBitmap;
	public static Bitmap mRectSelectedBitmap;
	public static Bitmap mAdhocSelectedRectBitmap;
	public static Bitmap mTransactionCodeRectSelectedBitmap;

	/**
	 * Static and shared like the bitmaps above. setSignRectBitmap and setRectBitmap replace them
	 * for all instances.
	 */
	public static NinePatchDrawable mRect9Patch;
	public static NinePatchDrawable mRectRequired9Patch;
	public static NinePatchDrawable mInactiveRect9Patch;
	public static NinePatchDrawable mTransactionCodeRect9Patch;
	public static NinePatchDrawable mTransactionCodeRectRequired9Patch;
	public static NinePatchDrawable mRectSelected9Patch;
	public static NinePatchDrawable mTransactionCodeRectSelected9Patch;

// Grafikfeldgruppen
	public static NinePatchDrawable mPictureRectBitmapFix;
	public static NinePatchDrawable mPictureRectBitmapDisabled;
	public static NinePatchDrawable mPictureRectBitmapZoomable;
	public static NinePatchDrawable mPictureRectBitmapRequired;

// CheckBoxen
	public static Bitmap mCheckBoxBitmap;
	public static Bitmap mCheckBoxDisabledBitmap;

// OptionButtons
	public static Bitmap mRadioButtonBitmap;
	public static Bitmap mRadioButtonDisabledBitmap;

// Combobox
	public static NinePatchDrawable mComboBoxDrawable;

// ConfirmReading-Rahmen
	public static NinePatchDrawable mConfirmReadingBorder;
	public static NinePatchDrawable mConfirmReadingBorderRequired;

	public PictureAnnotationTouchImageView mPictureAnnotationSourceView;
	float pictureAnnotSourceSizePercentageLeft;
	float pictureAnnotSourceSizePercentageTop;
	float pictureAnnotSourceSizePercentageWidth;
	float pictureAnnotSourceSizePercentageHeight;

//  Aktueller Rect:
	boolean mAktRectSearched;
	/**
	 * A sentinel stands for "no rectangle", so mSelected can always be written without a null
	 * check. Tests for "none selected" compare by identity against mEmptyRect.
	 */
	public SignatureRectangle mEmptyRect = new SignatureRectangle();
	public SignatureRectangle mAktRect = mEmptyRect;

// Vector auf alle Unterschriften-Rechtecke:
	public ArrayList<SignatureRectangle> mRects = new ArrayList<>();

// Aktuelles(r) Rechteck/Gruppe:
	boolean mPictureRectSearched;
	/**
	 * The same sentinel scheme is used for picture rectangles.
	 */
	public PictureRectangle mEmptyPictureRect = new PictureRectangle();
	public PictureRectangle mPictureRect = mEmptyPictureRect;

// Vektor der Grafikfeldgruppen:
	public ArrayList<PictureRectangle> mPictureRects = new ArrayList<>();

// Aktuelle TextAnnotation
	boolean mAktTextAnnotationSearched;
	/**
	 * The same sentinel scheme is used for text annotations. mAktTextAnno is compared against this
	 * object, not against null.
	 */
	TextAnnotation mEmptyTextAnno = new TextAnnotation();
	public TextAnnotation mAktTextAnno = mEmptyTextAnno;
	/**
	 * Set only when a valid, selected annotation is opened for editing. It is cleared whenever the
	 * selection changes.
	 */
	public TextAnnotation mBackupTextAnno = null;
	public ArrayList<TextAnnotation> mTextAnnotations = new ArrayList<>();

//  Aktueller ConfirmReading-Task:
	boolean mAktConfirmReadingSearched;
	/**
	 * The same sentinel scheme is used for reading tasks.
	 */
	public ReadingTaskRectangle mEmptyReadingRect = new ReadingTaskRectangle();
	public ReadingTaskRectangle mAktReadingRect = mEmptyReadingRect;

// Vector auf alle ConfirmReading-Rechtecke:
	public ArrayList<ReadingTaskRectangle> mReadingRects = new ArrayList<>();

// Vector auf alle PdfFormsGroups Objekte in diesem Dokument:
	public ArrayList<PdfFormsGroup> mPdfFormsGroups = new ArrayList<>();

// Aktuelles PdfFormField:
	boolean mAktPdfFormFieldSearched;
	/**
	 * Null means no field is current. While it is set, getActInputMode reports FormField and the
	 * other finders skip hits.
	 */
	private PdfFormField mAktPdfFormField = null;
	public boolean mPdfFormFieldClicked = false;

	/**
	 * This is a field initializer, so it runs after the super constructor and before initialize(),
	 * which reads it.
	 */
	Resources mResources = getResources();
	DisplayMetrics mDisplayMetrics;

// Edit-View zum Einfuegen von Text:
	public android.widget.EditText mTextinput;
	InputMethodManager mImm;

	Button mBoldButton;
	Button mItalicButton;
	Spinner mFontSpinner;
	Spinner mFontSizeSpinner;
	Spinner mFontColorSpinner;

	View mEditTextAnnotation;
	View mEditFreehandAnnotation;
	View mEditPictureAnnotation;

	// Edit-View zum Ausfuellen von PdfFormfields (Textfelder):
	EditText mFormFillingEditText = null;

	// minimal screen height of a field/text annotation used for finger hit testing
	float mMinimumTextHeight4Finger = 40.0f;
	float mDefaultTextSize4EditText = 20.0f;

	public boolean mCreateNewAktRect = false;
	public boolean mCreateNewPictureRect = false;

	/**
	 * -1 marks "no touch in progress" (see dispatchTouchEvent).
	 */
	private float _lastTouchX;
	private float _lastTouchY;

// Listener, der informiert werden will, falls sich der Fokus der ConfirmReadingTasks aendert
	private ConfirmReadingTaskFocusListener mConfirmReadingFocusListener;


	// region   // ViewPager-Methoden

	public TouchImageViewPager(Context context)
	{
		super(context);
		initialize();
	}

	public TouchImageViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public TouchImageViewPager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public TouchImageViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	private void initialize()
	{
		Bitmap.Config bestBitmapConfig = Bitmaps.getBestBitmapConfig();

		// The context must be an AppCompatActivity, otherwise construction fails here. The
		// fragment manager and action bar come from it.
		mActivity = (AppCompatActivity) getContext();
		mDisplayMetrics = mResources.getDisplayMetrics();

		// region   // Images for SignatureFields

// 9Patch drawables

		mRectRequired9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_required);
		mTransactionCodeRectRequired9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_required);
		mRect9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_unselected);
		mTransactionCodeRect9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_unselected);
		mInactiveRect9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_unselected_inactive);
		mRectSelected9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_selected);
		mTransactionCodeRectSelected9Patch = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_selected);

		mPictureRectBitmapFix = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_active);
		mPictureRectBitmapDisabled = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_disabled);
		mPictureRectBitmapZoomable = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_adhoc_active);
		mPictureRectBitmapRequired = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_required);

// Required rectangles
		Bitmap mtmpRectRequiredBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_required);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		Rect bounds = new Rect();
		Rect secondLineBound = null;

		String tapToSign = mResources.getString(R.string.drawable_language_tap_to_sign);
		String secondLineTapToSign = null;

		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			locale = Locale.getDefault(Locale.Category.DISPLAY);
		}
		else
		{
			locale = Locale.getDefault();
		}

		// The label starts at 10 percent of the background's width. For example, a 300 px wide
		// field image starts with 30 px text.
		float documentTextSize = mtmpRectRequiredBitmap.getWidth() * 0.1f;
		paint.setTextSize(documentTextSize);
		paint.getTextBounds(tapToSign, 0, tapToSign.length(), bounds);

// some languages use a second line of text
		if (locale.getLanguage().equals(Locale.GERMAN.toString()) ||
		    locale.getLanguage().equals("in"))
		{
			// Only these two language codes get a second label line. Every other locale draws a
			// single line.
			secondLineTapToSign = mResources.getString(R.string.drawable_language_tap_to_sign_second_line);
			secondLineBound = new Rect();
			paint.getTextBounds(secondLineTapToSign, 0, secondLineTapToSign.length(), secondLineBound);
		}

		// Both lines have to fit, so the wider one decides the shrinking below.
		int width = Math.max(bounds.width(), secondLineBound != null ? secondLineBound.width() : 0);

// adjust textsize if needed
		while (width > mtmpRectRequiredBitmap.getWidth() * 0.6f) // max. width of the bounds
		{
			// The size drops 1 px at a time until the widest line is at most 60 percent of the
			// background width. For example, 300 px allows up to 180 px of text.
			documentTextSize -= 1;
			paint.setTextSize(documentTextSize);
			paint.getTextBounds(tapToSign, 0, tapToSign.length(), bounds);

			if (secondLineTapToSign != null)
			{
				paint.getTextBounds(secondLineTapToSign, 0, secondLineTapToSign.length(), secondLineBound);
			}

			width = Math.max(bounds.width(), secondLineBound != null ? secondLineBound.width() : 0);
		}

		// drawText uses the left edge and the baseline, so x centres the text horizontally. For
		// example, a 300 px bitmap with 150 px of text gives x = 75.
		int textX = (mtmpRectRequiredBitmap.getWidth() - bounds.width()) / 2;
		int textY = 0;
		int secondLineTextY = 0;
		int secondLineTextX = 0;

		if (secondLineTapToSign == null) //only one line of text
		{
			// Adding the text height centres the baseline vertically. For example, a 100 px high
			// image with 20 px text gives a baseline of 60.
			textY = (mtmpRectRequiredBitmap.getHeight() + bounds.height()) / 2;
		}
		else
		{
			secondLineTextX = (mtmpRectRequiredBitmap.getWidth() - secondLineBound.width()) / 2;

			// Two lines are placed half a line above and below the single-line baseline, with 2 px
			// added each way. For example, height 100 and text height 20 give baselines 48 and 72.
			// Both use the first line's height.
			textY = (mtmpRectRequiredBitmap.getHeight() + bounds.height()) / 2 - bounds.height() / 2 - 2; // 2 px spacing between the two lines
			secondLineTextY = (mtmpRectRequiredBitmap.getHeight() + bounds.height()) / 2 + bounds.height() / 2 + 2;
		}

		// Decoded resources can be immutable, and Canvas needs a mutable bitmap to draw on.
		Bitmap dummyRectBitmap = Bitmaps.convertToMutable(mtmpRectRequiredBitmap, bestBitmapConfig);
		Canvas canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		// The finished image is copied into the static field. The intermediates are handed to
		// Bitmaps.dumpBitmap and are not used after that.
		mRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(mtmpRectRequiredBitmap);

		// The text position was measured on the required-field image and is reused for every
		// variant below, so all field images are expected to share its size.
		Bitmap tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.transaction_code_sigfield_unsigned_required);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mTransactionCodeRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_unselected);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mRectBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_adhoc_unsigned_unselected);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mAdhocRectBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.transaction_code_sigfield_unsigned_unselected);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mTransactionCodeRectBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_selected);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_adhoc_unsigned_selected);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mAdhocSelectedRectBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.transaction_code_sigfield_unsigned_selected);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);
		canvas = new Canvas(dummyRectBitmap);
		canvas.drawText(tapToSign, textX, textY, paint);
		if (secondLineTapToSign != null)
		{
			canvas.drawText(secondLineTapToSign, secondLineTextX, secondLineTextY, paint);
		}

		mTransactionCodeRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

		// The inactive variant is converted and copied like the others, but no label is drawn on
		// it.
		tmpRectBitmap = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_unselected_inactive);
		dummyRectBitmap = Bitmaps.convertToMutable(tmpRectBitmap, bestBitmapConfig);

		@SuppressWarnings("unused")
		Canvas canvasInactive = new Canvas(dummyRectBitmap);

		mInactiveRectBitmap = Bitmaps.copyBitmapWithCheck(dummyRectBitmap, 0, 0, dummyRectBitmap.getWidth(), dummyRectBitmap.getHeight(), bestBitmapConfig);
		Bitmaps.dumpBitmap(dummyRectBitmap);
		Bitmaps.dumpBitmap(tmpRectBitmap);

// Image for checkbox
		mCheckBoxBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_check_on);
		mCheckBoxDisabledBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_check_on_disabled);

// Image for option button
		mRadioButtonBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_radio_on);
		mRadioButtonDisabledBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_radio_on_disabled);

// Drawable for combo box
		mComboBoxDrawable = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.btn_dropdown_normal);

// Image and 9Patch drawable for ConfirmReadingBorder
		@SuppressWarnings("unused")
		Bitmap tmpConfirmReadingBorder = BitmapFactory.decodeResource(mResources, R.drawable.confirm_reading_bounds);
		mConfirmReadingBorder = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.confirm_reading_bounds);
		mConfirmReadingBorderRequired = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.confirm_reading_bounds_required);

// endregion

		mFragmentManager = mActivity.getSupportFragmentManager();
		mViewPager = new ViewPager2(getContext());
		mViewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mViewPager.registerOnPageChangeCallback(new TouchImageViewPagerOnPageChangeCallback());

		// The value passed is ignored and 1 is always applied (see setOffscreenPageLimit).
		setOffscreenPageLimit(1);
		addView(mViewPager);

		// The preference decides the scrolling orientation, and the bool resource is the default
		// when it is unset.
		boolean scrollingDirectionVertical = AppContext.mPreferences.getBoolean(mResources.getString(R.string.pref_key_document_viewer_use_vertical_scrolling), mResources.getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling));
		setScrollingDirection(scrollingDirectionVertical);
	}

	/**
	 * Because TextAnnotation EditField is in the activity layout, we need to reinit it when
	 * leaving and reentering the DocumentView
	 */
	public void initializeEditTextAnnotationGuiElements(int visibility)
	{
		mEditTextAnnotation = AppContext.mCurrentDocumentImage.findViewById(R.id.TextAnnotationBar);
		mTextinput = AppContext.mCurrentDocumentImage.findViewById(R.id.textinput);
		mImm = (InputMethodManager)AppContext.mCurrentDocumentImage.getSystemService(Context.INPUT_METHOD_SERVICE);

		mFontSpinner = AppContext.mCurrentDocumentImage.findViewById(R.id.spinnerFont);
		mFontSizeSpinner = AppContext.mCurrentDocumentImage.findViewById(R.id.spinnerFontSize);

		int defaultFontSize = 12;
		try
		{
			// getInteger throws when the resource is missing. The 12 above is used then, and the
			// same fallback applies to the colour below with black.
			defaultFontSize = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
		}
		catch (Exception ignored)
		{
		}
		TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(mFontSizeSpinner, defaultFontSize);

		mFontColorSpinner = AppContext.mCurrentDocumentImage.findViewById(R.id.spinnerFontColor);

		int defaultFontColor = Color.BLACK;
		try
		{
			defaultFontColor = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
		}
		catch (Exception ignored)
		{
		}
		TextAnnotateHandler.setTextAnnotationFontColorInSpinner(mFontColorSpinner, defaultFontColor);

		mItalicButton = AppContext.mCurrentDocumentImage.findViewById(R.id.italicButton);
		mBoldButton = AppContext.mCurrentDocumentImage.findViewById(R.id.boldButton);

		// Passing VISIBLE also reopens the editor for the current annotation.
		mEditTextAnnotation.setVisibility(visibility);
		if (visibility == View.VISIBLE)
		{
			openTextAnnotation(visibility);
		}
	}

	public void initializeEditPictureAnnotationGuiElements(int visibility)
	{
		mEditPictureAnnotation = AppContext.mCurrentDocumentImage.findViewById(R.id.picture_annotation_container);
		if (mEditPictureAnnotation != null)
		{
			mEditPictureAnnotation.setVisibility(visibility);
		}
		mPictureAnnotationSourceView = AppContext.mCurrentDocumentImage.findViewById(R.id.picture_annotation_sourceView);
	}

	public void initializeEditFreehandAnnotationGuiElements(int visibility)
	{
		mEditFreehandAnnotation = AppContext.mCurrentDocumentImage.findViewById(R.id.freehand_annotation_container);
		// The spinners go to the shared handler even when the container itself is missing.
		FreehandAnnotationHandler.sharedInstance().mFreehandPenWidthSpinner = AppContext.mCurrentDocumentImage.findViewById(R.id.freehand_annotation_thickness_spinner);
		FreehandAnnotationHandler.sharedInstance().mFreehandHighlightPenWidthSpinner = AppContext.mCurrentDocumentImage.findViewById(R.id.freehand_annotation_highlight_thickness_spinner);
		if (mEditFreehandAnnotation != null)
		{
			mEditFreehandAnnotation.setVisibility(visibility);
			if (visibility == View.VISIBLE)
			{
				openFreehandAnnotation();
			}
		}
	}

	public void setFragmentManager(FragmentManager fragmentManager)
	{
		mFragmentManager = fragmentManager;
	}

	public Vector<BitmapReference> getBitmapRefVector()
	{
		return mBitmapRefVector;
	}

	public void setBitmapRefVector(Vector<BitmapReference> bitmapRefVector)
	{
		// The vectors are compared by identity. The same vector object only refreshes the existing
		// adapter's views, while a new one, or no adapter yet, creates a new adapter.
		boolean newBitmapRefVector = mBitmapRefVector != bitmapRefVector;
		mBitmapRefVector = bitmapRefVector;

		if (mBitmapRefVector != null)
		{
			// mBackgroundImageType switches to Document once a non-empty vector is set, and
			// nothing here sets it back. An empty vector changes neither this type nor the
			// adapter.
			if (mBitmapRefVector.size() >= 1)
			{
				mBackgroundImageType = BackgroundImageType.Document;
			}

			SIGNificantLog.d("setBitmapRefVector ... newBitmapRefVector==" + newBitmapRefVector);

			if (!mBitmapRefVector.isEmpty())
			{
				if ((mAdapter != null) && (!newBitmapRefVector))
				{
					mAdapter.updateViewsFromBitmapRefVector(mBitmapRefVector);
				}
				else
				{
					setAdapter(new TouchImageViewPagerAdapter(mBitmapRefVector));
				}
			}
		}
	}

	public void setAdapter(TouchImageViewPagerAdapter adapter)
	{
		if (mViewPager != null)
		{
			// The adapter is only stored when the pager exists, so mAdapter and the pager never
			// disagree.
			mAdapter = adapter;
			mViewPager.setAdapter(mAdapter);
		}
		invalidate();
	}

	public NinePatchDrawable getSignRectBitmap()
	{
		return mRectRequired9Patch;
	}

	public void setSignRectBitmap(NinePatchDrawable signRectBitmap)
	{
		mRectRequired9Patch = signRectBitmap;
	}

	public NinePatchDrawable getRectBitmap()
	{
		return mRect9Patch;
	}

	public void setRectBitmap(NinePatchDrawable rectBitmap)
	{
		mRect9Patch = rectBitmap;
	}

	/**
	 * check if the current text annotation is selected
	 *
	 * @return true if the current text annotation is selected
	 */
	public boolean isAktTextAnnotationSelected()
	{
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;

		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}

		if ((mTextAnnotations.size() > 0)
		        && (mAktTextAnno != null)
		        && (mAktTextAnno != mEmptyTextAnno))
		{
			// The pair holds the document reference and a 0-based page index, while mPage counts
			// from 1. For example, item 0 without a workstep document gives (1, 0), which matches
			// mPage 1 in doc ref 1.
			if ((mAktTextAnno.mPage == docRefAndPageNumber.getValue() + 1)
			        && (mAktTextAnno.mDocRefNumber == docRefAndPageNumber.getKey()))
			{
				if (mAktTextAnno.mSelected)
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean isCreateNewAktRect()
	{
		return mCreateNewAktRect;
	}

	public void setCreateNewAktRect(boolean createNewAktRect)
	{
		mCreateNewAktRect = createNewAktRect;
	}

	// region   // Methoden fuer den TextAnnotation-Editor


	/**
	 * This method checks if it is allowed to create text annotations in the current workstep document.
	 *
	 * @return boolean value indicating if it is allowed to create text annotations in the current workstep document.
	 */
	boolean check4TextAnnotationAllowed()
	{
		return mBitmapRefVector.size() > 0;
	}

	/**
	 * This method opens the text annotation popup and the keyboard for the editor.
	 */
	public void openTextAnnotation(int visibility)
	{
// only show editor if writing is allowed
		try
		{
			if (SdkManager.sharedInstance().isDocumentLocked())
			{
				// In a locked document the editor is never opened, and the action bar stays as it
				// is.
				return;
			}
		}
		catch (Exception e)
		{
			/* we land here if we are not in SdkMode. that's ok. */
		}

		// Text annotations need at least one loaded page bitmap.
		if (!check4TextAnnotationAllowed())
		{
			return;
		}

		boolean textAnnotationSelected = isAktTextAnnotationSelected();

		if (textAnnotationSelected)
		{
            /*
            A selected AktTextAnnotation exists. This exact text is to be edited,
            so it is shown in the editor.
            */
// backup valid text annotation
			if (mAktTextAnno.mValid)
			{
				// Only valid text is backed up. Invalid text leaves the backup null.
				mBackupTextAnno = mAktTextAnno.backup();
			}
			else
			{
				mBackupTextAnno = null;
			}

			showTextAnnotationInEditTextAnnotation(mAktTextAnno);
			showTextAnnotationEditor(true, mAktTextAnno, visibility);
		}
		else
		{
            /*
            No AktTextAnnotation is selected: the edit text field is cleared
            in order to be able to enter a new text.
            */
			clearTextAnnotationEditText();
			showTextAnnotationEditor(false, null, visibility);
		}

// hide action bar to gain more space for the text annotation edit bar
		if (AppContext.mCurrentDocumentImage != null)
		{
			// With a document image activity, both action and navigation bar are hidden. Otherwise
			// only the support action bar is.
			AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
		}
		else
		{
			mActivity.getSupportActionBar().hide();
		}

		invalidate();
	}

	/**
	 * This method removes invalid XML characters from the text annotation text and checks
	 * if the text contains only allowed characters.
	 *
	 * @param actualTextAnnotation
	 */
	void updateTextAnnotation(TextAnnotation actualTextAnnotation)
	{
// update text
		actualTextAnnotation.mText = CheckString.check4XMLCharacters(actualTextAnnotation.mText);
		actualTextAnnotation.mValid = TextAnnotation.check4AllowedText(actualTextAnnotation.mText);
	}

	/**
	 * This method sets the text and all text properties (bold, italic, font size,
	 * font type and font color) that are currently set to the workstep document into
	 * the editor.
	 *
	 * @param actualTextAnnotation
	 */
	void showTextAnnotationInEditTextAnnotation(TextAnnotation actualTextAnnotation)
	{
// activate last working editor - with actual settings
		if (actualTextAnnotation.mValid)
		{
			mTextinput.setText(actualTextAnnotation.mText);
		}
		else
		{
			mTextinput.setText(null);
		}

		mTextinput.setTextColor(actualTextAnnotation.mPaint.getColor());
		mTextinput.setTypeface(actualTextAnnotation.mPaint.getTypeface());

		mTextinput.setSelection(mTextinput.getText().length());

// bold
		if ((mTextinput.getTypeface() != null)
		        && (mTextinput.getTypeface().isBold())
		        )
		{
			Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
			mBoldButton.setTypeface(boldTypeface, Typeface.BOLD);
			mBoldButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, (R.color.text_annotation_style_button_pressed_background)));
		}
		else
		{
			Typeface normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			mBoldButton.setTypeface(normalTypeface, Typeface.NORMAL);
			mBoldButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, (R.color.text_annotation_style_button_background)));
		}

// italic
		if ((mTextinput.getTypeface() != null)
		        && (mTextinput.getTypeface().isItalic())
		        )
		{
			Typeface italicTypeface = Typeface.defaultFromStyle(Typeface.ITALIC);
			mItalicButton.setTypeface(italicTypeface, Typeface.ITALIC);
			mItalicButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, (R.color.text_annotation_style_button_pressed_background)));
		}
		else
		{
			Typeface normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			mItalicButton.setTypeface(normalTypeface, Typeface.NORMAL);
			mItalicButton.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, (R.color.text_annotation_style_button_background)));
		}

		int fontIndex = Arrays.asList(mResources.getStringArray(R.array.font_namesValuesArray)).indexOf(actualTextAnnotation.mTypefaceString);
		mFontSpinner.setSelection(fontIndex);

		// The dpi from the preference default is used only when no page view is resolved.
		float dpi = Float.parseFloat(mResources.getString(R.string.pref_default_gfx_resolution));
		if (getCurView() != null)
		{
			dpi = getCurView().mDPI;
		}

		// The stored size is in page pixels and is converted to points at the page's dpi for the
		// spinner.
		int points = Math.round(Calculate.Pixel2Points(Math.round(actualTextAnnotation.mDocTextSize), dpi));
		TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(mFontSizeSpinner, points);

		int color = actualTextAnnotation.mPaint.getColor();
		TextAnnotateHandler.setTextAnnotationFontColorInSpinner(mFontColorSpinner, color);
	}

	/**
	 * This method shows the text annotation and its properties in the editor.
	 *
	 * @param actualTextAnnotation
	 */
	void editTextAnnotation(TextAnnotation actualTextAnnotation)
	{
		showTextAnnotationInEditTextAnnotation(actualTextAnnotation);
	}

	/**
	 * This method hides the text input field, the soft keyboard and the text edit gui.
	 */
	public void hideEditTextAnnotation()
	{
		// Hiding is only done while the bar is visible, so repeated calls do nothing and do not
		// show the action bar twice.
		if ((mEditTextAnnotation != null) &&
		    (mEditTextAnnotation.getVisibility() == View.VISIBLE))
		{
			mEditTextAnnotation.setVisibility(View.GONE);
			mTextinput.setVisibility(View.GONE);
			mImm.hideSoftInputFromWindow(mTextinput.getWindowToken(), 0); // Keyboard hide
			mTextinput.setText(null);

			// unhide action bar
			if (AppContext.mCurrentDocumentImage != null)
			{
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
			}
			else
			{
				mActivity.getSupportActionBar().show();
			}
		}
	}

	/**
	 * This method makes the text input field visible, places the curser at the last position of the entered text,
	 * sets padding to 0, removes the background drawable and optionally shows the keyboard.
	 *
	 * @param actualTextAnnotation
	 * @param showKeyboard         if true, the keyboard is shown
	 */
	void showTextAnnotationEditText(TextAnnotation actualTextAnnotation, boolean showKeyboard)
	{
		mTextinput.setVisibility(View.VISIBLE);

		mTextinput.requestFocus();
		mTextinput.setSelection(mTextinput.getText().length());

		mTextinput.setPadding(0, 0, 0, 0);
		mTextinput.setBackgroundDrawable(null);
		mTextinput.requestFocus();
		if (showKeyboard)
		{
			mImm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // Keyboard show
			mImm.showSoftInput(mTextinput, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * This method sets zoom mode to FullKeep, shows the text annotation gui and
	 * optionally the text input field and the soft keyboard.
	 *
	 * @param editPreselectedSelectedTextAnnotation if true, the text input field is shown
	 * @param actualTextAnnotation
	 * @param visibility                            the keyboard is shown if this is not View.VISIBLE
	 */
	void showTextAnnotationEditor(boolean editPreselectedSelectedTextAnnotation, TextAnnotation actualTextAnnotation, int visibility)
	{
		if (getCurView() != null)
		{
			// FullKeep is set on the page before the editor bar appears.
			getCurView().mAktZoomMode = ZoomMode.FullKeep;
		}

		mEditTextAnnotation.setVisibility(View.VISIBLE);
		if (editPreselectedSelectedTextAnnotation)
		{
// if we are re-editing an existing text annotation, show the text input field
			showTextAnnotationEditText(actualTextAnnotation, visibility != View.VISIBLE);
		}

		// bringToFront keeps the bar above the pager.
		mEditTextAnnotation.bringToFront();
	}

	/**
	 * This method clears the text input field: the text is set to null, the curser is placed
	 * at position 0 and selected is set to false.
	 */
	void clearTextAnnotationEditText()
	{
		mTextinput.setText(null);
		mTextinput.setSelection(0);
		mTextinput.setSelected(false);
	}

	/**
	 * This method removes invalid text annotations that are not being edited and maps the
	 * text annotations of the given page between document and screen coordinates.
	 *
	 * @param docmatrix
	 * @param screenmatrix if null, the screen coordinates are mapped to the document
	 * @param position     document index of the page
	 */
	public void updateTextAnnotations(Matrix docmatrix, Matrix screenmatrix, int position)
	{
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;
		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(position);
		}
		else
		{
			// Without a workstep document, doc ref 1 is used with the passed position as the page
			// index.
			docRefAndPageNumber = new SIGNificantDataPair<>(1, position);
		}

// Eliminiere leere text annotations:
		Iterator<TextAnnotation> it = mTextAnnotations.iterator();

		TextAnnotation textAnno;
		while (it.hasNext())
		{
			textAnno = it.next();

			// The editor being visible or the annotation being selected protects an entry from
			// removal even when its text is not valid. Removal applies to every page, not only to
			// the given position.
			if ((textAnno.mValid)
			        || (mEditTextAnnotation.getVisibility() == View.VISIBLE)
			        || (textAnno.mSelected))
			{
				if (textAnno.mPage == docRefAndPageNumber.getValue() + 1
				        && textAnno.mDocRefNumber == docRefAndPageNumber.getKey())
				{
					// A null docmatrix leaves every coordinate as it is. With a screen matrix,
					// document coordinates are mapped to the screen and saved as the old screen
					// state. Without one, the screen position is mapped back into the document.
					if (docmatrix != null)
					{
						if (screenmatrix != null)
						{
							textAnno.mDocmatrix = docmatrix;
							textAnno.MapDoc2Screen(screenmatrix);
							textAnno.SaveScreen2OldScreen();
						}
						else
						{
							textAnno.MapScreen2Doc(docmatrix);
						}
					}
				}
			}
			else
			{
				SIGNificantLog.d("TouchImageView, removeAllInvalidTextAnnotations, l\u00f6sche leere textannotation wieder weg!");
				// Removal goes through the iterator, because removing from the list while
				// iterating over it would throw ConcurrentModificationException.
				it.remove();
			}
		}
	}

	/**
	 * This method shows the edit text box for editing or hides it, depending on whether
	 * a current PDF form field exists or not.
	 */
	public void updateFormFillingEditTextVisibility()
	{
		if (mFormFillingEditText == null)
		{
			return;
		}
		if (mAktPdfFormField == null)
		{
			mFormFillingEditText.setVisibility(GONE);
		}
		else
		{
			int pageNo;
			if (WorkstepDocumentHandler.mWorkstepDocument != null)
			{
				pageNo = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(mAktPdfFormField.getPositionPage(), mAktPdfFormField.getDocRefNumber());
			}
			else
			{
				pageNo = mAktPdfFormField.getPositionPage();
			}

			// The field's page number must equal current item + 1 for the editor to appear. Fields
			// of any other type keep it hidden.
			if ((mAktPdfFormField.getType() == PdfFormFieldType.textBox)
			        && (pageNo == getCurrentItem() + 1))
			{
// Spezialfall, dass hier Text eingegeben werden kann:
				mFormFillingEditText.setVisibility(VISIBLE);
				mFormFillingEditText.requestFocus();
			}
			else
			{
				mFormFillingEditText.setVisibility(GONE);
			}
		}
	}
	// endregion

	// region   // Freehand Annotation Methoden

	public void openFreehandAnnotation()
	{
// only show editor if writing is allowed
		try
		{
			if (SdkManager.sharedInstance().isDocumentLocked())
			{
				return;
			}
		}
		catch (Exception e)
		{
			/* we land here if we are not in SdkMode. that's ok. */
		}

		showFreehandAnnotationEditor();

// hide action bar to gain more space for the freehand annotation edit bar
		if (AppContext.mCurrentDocumentImage != null)
		{
			AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
		}
		else
		{
			mActivity.getSupportActionBar().hide();
		}

		invalidate();
	}

	void showFreehandAnnotationEditor()
	{
		if (getCurView() != null)
		{
			getCurView().mAktZoomMode = ZoomMode.FullKeep;
		}

		mEditFreehandAnnotation.setVisibility(View.VISIBLE);

		mEditFreehandAnnotation.bringToFront();
	}

	public boolean hideEditFreehandAnnotation()
	{
		if ((mEditFreehandAnnotation != null)
		        && (mEditFreehandAnnotation.getVisibility() == View.VISIBLE))
		{
			mEditFreehandAnnotation.setVisibility(View.GONE);
// unhide action bar
			if (AppContext.mCurrentDocumentImage != null)
			{
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
			}
			else
			{
				mActivity.getSupportActionBar().show();
			}
			// True means this call closed the editor.
			return true;
		}
		return false;
	}

	// endregion

	public InputMode getActInputMode()
	{
		// The checks run in a fixed order of priority. The text editor wins over a current form
		// field, which wins over the freehand and picture editors. This expects the editor views
		// to have been looked up by the initialize...GuiElements methods.
		if (mEditTextAnnotation.getVisibility() == View.VISIBLE) // in case a text is edited
		{
			return InputMode.TextAnnotation;
		}
		else if (mAktPdfFormField != null) // or a pdf form element is edited
		{
			return InputMode.FormField;
		}
		else if (mEditFreehandAnnotation.getVisibility() == View.VISIBLE) // or the free hand annotation edit view is shown
		{
			return InputMode.FreehandAnnotation;
		}
		else if (mEditPictureAnnotation.getVisibility() == View.VISIBLE) // or picture annotations may be selected
		{
			return InputMode.PictureAnnotation;
		}
		else
		{
			try
			{
				// Outside SDK mode this call throws. The exception is swallowed, and the document
				// counts as not locked.
				if (SdkManager.sharedInstance().isDocumentLocked())
				{
					return InputMode.DocumentLock;
				}
			}
			catch (Exception e)
			{
				/* we land here if we are not in SdkMode. that's ok. */
			}
			return InputMode.None;
		}
	}

	// region   // Getter/Setter/Speicher-Methoden fuer mRects

	public ArrayList<SignatureRectangle> getSignatureRectangles()
	{
		return mRects;
	}

	public ArrayList<PictureRectangle> getPictureRectangles()
	{
		return mPictureRects;
	}

	/**
	 * This method stores the signature rectangles and disables possibly already selected
	 * signature rectangle if its doc rect is empty (size == 0). If the doc rect is not
	 * empty, the selected signature rectangle is stored as the current one.
	 *
	 * @param signRects
	 */
	public void setSignatureRectangles(ArrayList<SignatureRectangle> signRects)
	{
		// Rectangles whose document rect is empty cannot stay selected. If several are marked
		// selected, each one deselects the one before, so only the last stays selected.
		mRects = signRects;
		mAktRect = mEmptyRect;
		for (SignatureRectangle _SignatureRectangle : mRects)
		{
			if (_SignatureRectangle.getDocRect().isEmpty())
			{
				_SignatureRectangle.mSelected = false;
			}
			else
			{
				if (_SignatureRectangle.mSelected)
				{
					mAktRect.mSelected = false;
					mAktRect = _SignatureRectangle;
				}
			}
		}

		invalidate();
	}

	public void setPictureRectangles(ArrayList<PictureRectangle> pictRects)
	{
		mPictureRects = pictRects;
		mPictureRect = mEmptyPictureRect;

		// A null list is accepted here, while setSignatureRectangles requires one.
		if (mPictureRects != null)
		{
			for (PictureRectangle _PictureRectangle : mPictureRects)
			{
				if (_PictureRectangle.getPictureRect().isEmpty())
				{
					_PictureRectangle.mSelected = false;
				}
				else
				{
					if (_PictureRectangle.mSelected)
					{
						mPictureRect.mSelected = false;
						mPictureRect = _PictureRectangle;
					}
				}
			}
		}

		invalidate();
	}

	public SignatureRectangle getAktRect()
	{
		return mAktRect;
	}

	public PictureRectangle getPictureRect()
	{
		return mPictureRect;
	}

	public SignatureRectangle getEmptyRect()
	{
		return mEmptyRect;
	}

	public PictureRectangle getEmptyPictureRect()
	{
		return mEmptyPictureRect;
	}

	/**
	 * This method sets the passed signature rectangle as the currently selected.
	 *
	 * @param aktRect
	 */
	public void setAktRect(SignatureRectangle aktRect)
	{
		// Identity check. The argument must not be null, because its mSelected is written and it
		// becomes the current rectangle.
		if (aktRect != mAktRect)
		{
			mAktRect.mSelected = false;
			aktRect.mSelected = true;
			mAktRect = aktRect;
		}
	}


	/**
	 * This method sets the passed rectangle as the currently selected.
	 *
	 * @param aktRect
	 */
	public void setPictureRect(PictureRectangle aktRect)
	{
		if (aktRect != mPictureRect)
		{
			mPictureRect.mSelected = false;
			aktRect.mSelected = true;
			mPictureRect = aktRect;
		}
	}


	public void unsetAktRect()
	{
		mAktRect.mSelected = false;
		mAktRect = mEmptyRect;

		invalidate();
	}

	public void unsetPictureRect()
	{
		mPictureRect.mSelected = false;
		mPictureRect = mEmptyPictureRect;

		invalidate();
	}

	public void unsetAllRects()
	{
// Unsetze ALLE Entries:
		for (SignatureRectangle _SignatureRectangle : mRects)
		{
			_SignatureRectangle.mSelected = false;
		}
		mAktRect = mEmptyRect;


		for (PictureRectangle _PictureRectangle : mPictureRects)
		{
			_PictureRectangle.mSelected = false;
		}
		mPictureRect = mEmptyPictureRect;

		invalidate();
	}

	/**
	 * This method removes the currently selected signature rectangle from mRects and sets
	 * mAktRect to mEmptyRect.
	 */
	public void removeAktRect()
	{
		// The empty sentinel is never in the list, so this guard alone already skips the "none
		// selected" case.
		if (mRects.contains(mAktRect))
		{
			if (mAktRect != mEmptyRect)
			{
				mRects.remove(mAktRect);
				mAktRect = mEmptyRect;

				invalidate();

// rebuild navigation drawer:
				if (AppContext.isStandaloneApp())
				{
					NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
				}
			}
		}
	}

	/**
	 * This method deletes the selected picture rectangle.
	 */
	public void removePictureRect()
	{
		if (mPictureRects.contains(mPictureRect))
		{
			if (mPictureRect != mEmptyPictureRect)
			{
				mPictureRects.remove(mPictureRect);
				mPictureRect = mEmptyPictureRect;

				invalidate();

				if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
				{
					ThumbnailHandler.sharedInstance().mThumbnailListView.update();
				}

				// rebuild navigation drawer:
				if (AppContext.isStandaloneApp())
				{
					NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
				}
			}
		}
	}


	// endregion


	/**
	 * This method receives the soft keyboard edit text, sets its padding to 0 and
	 * removes its background drawable.
	 *
	 * @param formFillingEditText
	 */
	public void setFormFillingEditText(EditText formFillingEditText)
	{
		mFormFillingEditText = formFillingEditText;
		// No padding and no background let the text line up with the field rect it is placed over
		// (see Draw.updateFormFillingEditText).
		mFormFillingEditText.setPadding(0, 0, 0, 0);
		mFormFillingEditText.setBackgroundDrawable(null);
	}

	/**
	 * @param rectID
	 */
	public void switchToRectWithId(String rectID)
	{
		SignatureRectangle tmpSignatureRectangle = findRectById(rectID);
		if ((tmpSignatureRectangle != null)
		        && (tmpSignatureRectangle.mIsEnabled)
		        && (!tmpSignatureRectangle.mIsCompleted))
		{
			setAktRect(tmpSignatureRectangle);
		}
	}

	/**
	 * @param pictureRectId
	 */
	public void switchToPictureRectWithId(String pictureRectId)
	{
		PictureRectangle tmpPictureRectangle = findPictureRectById(pictureRectId);
		if ((tmpPictureRectangle != null)
		        && (tmpPictureRectangle.mIsEnabled))
		{
			setPictureRect(tmpPictureRectangle);
		}
	}


	/**
	 * This method searches for a rectangle by its id.
	 *
	 * @param rectID
	 * @return the rectangle found or null if none was found ...
	 */
	private SignatureRectangle findRectById(String rectID)
	{
		for (SignatureRectangle _SignatureRectangle : mRects)
		{
			// The first rectangle with the id wins if ids repeat.
			if (_SignatureRectangle.mId.equals(rectID))
			{
				return _SignatureRectangle;
			}
		}
		return null;
	}

	/**
	 * This method searches for a rectangle by its id.
	 *
	 * @param rectID
	 * @return the rectangle found or null if none was found ...
	 */
	public PictureRectangle findPictureRectById(String rectID)
	{
		for (PictureRectangle _PictureRectangle : mPictureRects)
		{
			if (_PictureRectangle.mId.equals(rectID))
			{
				return _PictureRectangle;
			}
		}
		return null;
	}


	/**
	 * This method sets the enabled state of all signature rectangles.
	 *
	 * @param isEnabled
	 */
	public void setAllRectsIsEnableState(boolean isEnabled)
	{
		for (SignatureRectangle _SignatureRectangle : mRects)
		{
			_SignatureRectangle.mIsEnabled = isEnabled;
		}
	}


	/**
	 * This method sets the enabled state of all picture rectangles.
	 *
	 * @param isEnabled
	 */
	public void setAllPictureRectsInEnableState(boolean isEnabled)
	{
		for (PictureRectangle pictureRect : mPictureRects)
		{
			pictureRect.mIsEnabled = isEnabled;
		}
	}


	// region   // "Finder"-Methoden

	/**
	 * This method searches for a SignatureRectangle and selects if one was found. In case it does not find one,
	 * it deselects all SignatureRectangles.
	 *
	 * @param x x position of the screen point to check
	 * @param y y position of the screen point to check
	 * @return true if successfully searched and one was found ...
	 */
	public boolean FindAktRect(float x, float y)
	{
		// The mode is read before anything is deselected. Rectangles are only hit when no editor
		// or form field is active.
		InputMode inputMode = getActInputMode();

		mAktRectSearched = true;
		boolean aktRectSelected = false;
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;

		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}

// SignatureRectangle searching loop
		for (SignatureRectangle _SignatureRectangle : mRects)
		{
			if (!_SignatureRectangle.getScreenRect().isEmpty()
			        && _SignatureRectangle.getPage() == docRefAndPageNumber.getValue() + 1
			        && _SignatureRectangle.getDocRefNumber() == docRefAndPageNumber.getKey())
			{
				// Every non-empty rectangle on the current page gets its old screen rect
				// refreshed, whether or not it is hit. Negative coordinates therefore only refresh
				// these and deselect.
				_SignatureRectangle.getOldScreenRect().set(_SignatureRectangle.getScreenRect());

				if ((x >= 0)
				        && (y >= 0)
				        && ((inputMode == InputMode.None)) // don't search for a signature rectangle if a text input box is active or a keyboard is shown
				        && (_SignatureRectangle.getScreenRect().contains(x, y)) // screen point is contained in this signature rectangle?
				        && (_SignatureRectangle.mIsEnabled)
				        && !_SignatureRectangle.mIsCompleted)
				{
// unselect all rects:
					unsetAllRects();
// mark this SignatureRectangle as selected:
					setAktRect(_SignatureRectangle);
					aktRectSelected = true;
				}
			}
		}

// deselect all signature rectangles if the user has tapped into the image but outside a signature rectangle
		if (!aktRectSelected)
		{
			unsetAktRect();
		}

		return (mAktRect != null) && (mAktRect.mSelected);
	}

	/**
	 * This method searches for a PictureRectangle and selects if one was found. In case it does not find one,
	 * it deselects all PictureRectangles.
	 *
	 * @param x x position of the screen point to check
	 * @param y y position of the screen point to check
	 * @return true if successfully searched and one was found ...
	 */
	public boolean findPictureRect(float x, float y)
	{
		InputMode inputMode = getActInputMode();

		mPictureRectSearched = true;
		boolean aktRectSelected = false;
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;

		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}


		for (PictureRectangle _PictureRectangle : mPictureRects)
		{
			if (!_PictureRectangle.getScreenRect().isEmpty()
			        && _PictureRectangle.getPage() == docRefAndPageNumber.getValue() + 1
			        && _PictureRectangle.getDocRefNumber() == docRefAndPageNumber.getKey())
			{
				_PictureRectangle.getOldScreenRect().set(_PictureRectangle.getScreenRect());

				// Unlike signature rectangles, picture rectangles stay selectable after
				// completion. Only mIsEnabled is checked.
				if ((x >= 0)
				        && (y >= 0)
				        && (inputMode == InputMode.None) // don't search for a picture rectangle if a text input box is active or a keyboard is shown
				        && (_PictureRectangle.getScreenRect().contains(x, y)) // screen point is contained in this picture rectangle?
				        && (_PictureRectangle.mIsEnabled))
				{
					unsetAllRects();
					setPictureRect(_PictureRectangle);
					aktRectSelected = true; //we selected a rectangle
				}
			}
		}

		if (!aktRectSelected)
		{
			unsetPictureRect();
		}

		return (mPictureRect != null) && (mPictureRect.mSelected);
	}

	public boolean FindAktRectZoomThumb(float x, float y)
	{
		if (null != mAktRect)
		{
			if (mAktRect.mSelected && !mAktRect.getScreenRect().isEmpty())
			{
				if (mAktRect.getScreenRect().contains(x, y))
				{
// check whether we find a correspondig zoom thumb widget in the selection
					RectF thumbZoomRect = new RectF();
					// The zoom thumb is the bottom-right corner, 20 percent of the width by 30
					// percent of the height, kept between 50 and 150 px. For example, a 400x200
					// rect gives an 80x60 thumb.
					int rectHeight = (int)(mAktRect.getScreenRect().height() * 0.3);
					int rectWidth = (int)(mAktRect.getScreenRect().width() * 0.2);
					if (rectWidth < 50) rectWidth = 50;
					if (rectHeight < 50) rectHeight = 50;
					if (rectWidth > 150) rectWidth = 150;
					if (rectHeight > 150) rectHeight = 150;

					thumbZoomRect.set(mAktRect.getScreenRect().left + mAktRect.getScreenRect().width() - rectWidth, mAktRect.getScreenRect().top + mAktRect.getScreenRect().height() - rectHeight,
					                  mAktRect.getScreenRect().left + mAktRect.getScreenRect().width(), mAktRect.getScreenRect().top + mAktRect.getScreenRect().height());

					if (thumbZoomRect.contains(x, y))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean findPictureRectZoomThumb(float x, float y)
	{
		if (null != mPictureRect)
		{
			if (mPictureRect.mSelected && !mPictureRect.getScreenRect().isEmpty())
			{
				if (mPictureRect.getScreenRect().contains(x, y))
				{
					// check whether we find a correspondig zoom thumb widget in the selection
					RectF thumbZoomRect = new RectF();
					int rectHeight = (int)(mPictureRect.getScreenRect().height() * 0.3);
					int rectWidth = (int)(mPictureRect.getScreenRect().width() * 0.2);
					if (rectWidth < 50) rectWidth = 50;
					if (rectHeight < 50) rectHeight = 50;
					if (rectWidth > 150) rectWidth = 150;
					if (rectHeight > 150) rectHeight = 150;

					thumbZoomRect.set(mPictureRect.getScreenRect().left + mPictureRect.getScreenRect().width() - rectWidth, mPictureRect.getScreenRect().top + mPictureRect.getScreenRect().height() - rectHeight,
					                  mPictureRect.getScreenRect().left + mPictureRect.getScreenRect().width(), mPictureRect.getScreenRect().top + mPictureRect.getScreenRect().height());

					if (thumbZoomRect.contains(x, y))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean findPictureRectDeleteThumb(float x, float y)
	{
		if (null != mPictureRect)
		{
			if (mPictureRect != getEmptyPictureRect())
			{
				if (mPictureRect.mSelected && !mPictureRect.getScreenRect().isEmpty())
				{
					if (mPictureRect.getScreenRect().contains(x, y))
					{
						if (mPictureRect.isPictureAdhoc())
						{
							// check whether we find a correspondig delete thumb widget in the selection
							RectF thumbDeleteRect = new RectF();

							// The delete thumb is the top-right corner, 10 percent of each side,
							// kept between 20 and 100 px, and exists only for ad-hoc pictures. For
							// example, a 300x150 rect gives 30x20.
							int rectHeight = (int)(mPictureRect.getScreenRect().height() * 0.1);
							int rectWidth = (int)(mPictureRect.getScreenRect().width() * 0.1);
							if (rectWidth > 100) rectWidth = 100; // it is up to 100px from the top and right border but not more!
							if (rectWidth < 20) rectWidth = 20;
							if (rectHeight > 100) rectHeight = 100; // it is up to 100px from the top and right border but not more!
							if (rectHeight < 20) rectHeight = 20;

							thumbDeleteRect.set(mPictureRect.getScreenRect().left + mPictureRect.getScreenRect().width() - rectWidth, mPictureRect.getScreenRect().top,
							                    mPictureRect.getScreenRect().right, mPictureRect.getScreenRect().top + rectHeight);


							if (thumbDeleteRect.contains(x, y))
							{
								// Removal goes through the view registered in
								// AppMembers.sDocumentView rather than through this instance.
								AppMembers.sDocumentView.removePictureRect();
								AppContext.getDocumentImage().setWorkstepIconsVisibility(true);

								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}


	// endregion



	// region   // PdfFormField-Methoden

	public void SaveScreen2OldScreen4AllPdfFormFields()
	{
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;
		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}

		for (PdfFormsGroup formsGroup : mPdfFormsGroups)
		{
			ArrayList<PdfFormField> formFields = formsGroup.getFormFields();

			for (PdfFormField field : formFields)
			{
				if (!field.getScreenRect().isEmpty())
				{
// an dieser Stelle auf das Docpage, DocRefNumber des Formfields achten ...:
					if ((field.getPositionPageIndex() == docRefAndPageNumber.getValue())
					        && (field.getDocRefNumber() == docRefAndPageNumber.getKey()))
					{
						field.SaveScreen2OldScreen();
					}
				}
			}
		}
	}

	/**
	 * This method finds and selects a PdfFormField and its PdfFormsGroup by touch position.
	 * <p>
	 * Important: We take the PdfFormField that is visibly under the fingertip and as close
	 * as possible to it. This must of course be the currently displayed page.
	 *
	 * @param x touch screen position x
	 * @param y touch screen position y
	 */
	public void FindAktPdfFormField(float x, float y)
	{
		mAktPdfFormFieldSearched = true;
		mPdfFormFieldClicked = false;

		PdfFormField lastFormFieldFound = null;
		// This start value is larger than any on-screen distance, so the first fuzzy candidate
		// always replaces it.
		float lastFormFieldDistance = 1000000000;

		float dist2line0;
		float dist2line1;
		float dist2line2;
		float dist2line3;

		boolean fieldSelected = false;

		RectF screenRect = new RectF();
		Matrix enlargeMatrix = new Matrix();

		PointF touchpoint = new PointF(x, y);
		PointF pt1 = new PointF();
		PointF pt2 = new PointF();
		PointF pt3 = new PointF();
		PointF pt4 = new PointF();

		float[] distArr = new float[4];

		InputMode inputMode = getActInputMode();

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;
		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}

		//make sure the touch position is on the screen
		if ((x >= 0)
		        && (y >= 0))
		{
			// search the pdf form field touched by the "x"/"y" values ONLY on the displayed page
			for (PdfFormsGroup formsGroup : mPdfFormsGroups)
			{
				// Finished groups are skipped. Groups that come after them in mPdfFormsGroups are
				// still considered for this tap.
				if (formsGroup.isFinished())
				{
					continue;
				}
				if (mAktPdfFormField != null)
				{
					// While a field is being edited, only fields of its own group can be hit. Taps
					// on other groups leave the selection as it is.
					if (mAktPdfFormField.getFormsGroup() != formsGroup)
					//if we are currently editing a field, no other group can be taken into account
					{
						continue;
					}
				}


				ArrayList<PdfFormField> formFields = formsGroup.getFormFields();

				for (PdfFormField field : formFields)
				{
					if (!field.getScreenRect().isEmpty())
					{
						if ((field.getPositionPageIndex() == docRefAndPageNumber.getValue()) &&
						    (field.getDocRefNumber() == docRefAndPageNumber.getKey()))
						{
// since it is possible to remove a selected text annotation by tapping next to it on the screen,
// we need some fuzzy selection for pdf form fields:
// First, check on tap-on:
							screenRect.set(field.getScreenRect());

							if ((inputMode == InputMode.TextAnnotation) // don't search a pdf form field to edit if there is a text input box
								|| (inputMode == InputMode.FreehandAnnotation)) // don't search a pdf form field to edit if there is freehand annotation view
							{
								continue;
							}

							// A direct hit needs an enabled group and a field that is not
							// read-only. If several fields overlap, each is selected in turn, so
							// the last one in list order stays current.
							if (screenRect.contains(x, y)
							        && formsGroup.isEnabled() && !field.isReadonly())
							{
								// we found a field that is ready to edit (and encompasses the touch point)
								// select it and deselect the others!
								setAktPdfFormField(field);
								mPdfFormFieldClicked = true;

								fieldSelected = true; /* we set the current field to the found field */
							}
							else if ((screenRect.height() <= mMinimumTextHeight4Finger)
							        && (!fieldSelected) /* we didn't find a good field yet */
							        && (!field.isReadonly())
									)
							{
								// we did not find a field that embraces the tap position
								// enlarge the current field to mMinimumTextHeight4Finger - check again
								float scale = mMinimumTextHeight4Finger / screenRect.height();
								enlargeMatrix.setScale(scale, scale, screenRect.centerX(), screenRect.centerY());
								enlargeMatrix.mapRect(screenRect);
								// The matrix is reused for the next field, so its scale must not
								// carry over.
								enlargeMatrix.reset();

								if (screenRect.contains(x, y)
								        && formsGroup.isEnabled())
								{
// Fuelle Abstands-Array zu 4 Linien auf:
									RectF dispRect = field.getScreenRect();
									pt1.set(dispRect.left, dispRect.top);
									pt2.set(dispRect.right, dispRect.top);
									pt3.set(dispRect.left, dispRect.bottom);
									pt4.set(dispRect.right, dispRect.bottom);

									// The distance from the tap to each of the four edges of the
									// field's unscaled rect is measured. The smallest one ranks
									// the field against the other fuzzy candidates.
									dist2line0 = Calculate.LineToPointDistance2D(pt1, pt2, touchpoint, true);
									dist2line1 = Calculate.LineToPointDistance2D(pt1, pt3, touchpoint, true);
									dist2line2 = Calculate.LineToPointDistance2D(pt3, pt4, touchpoint, true);
									dist2line3 = Calculate.LineToPointDistance2D(pt4, pt2, touchpoint, true);

									distArr[0] = dist2line0;
									distArr[1] = dist2line1;
									distArr[2] = dist2line2;
									distArr[3] = dist2line3;

// Sortiere nun aufsteigend ...
									Arrays.sort(distArr);

// Ist das Element mit der niedrigsten Entfernung geringer als die bisher geringste Entfernung?
									if (distArr[0] < lastFormFieldDistance)
									{
										lastFormFieldDistance = distArr[0];
										lastFormFieldFound = field;
									}
								}
							}
						}
					}
				}
			}
		}

		// The nearest fuzzy candidate is used only if no field contained the tap directly.
		if ((!fieldSelected) && (lastFormFieldFound != null))
		{
// we did not find a field (that is ready to edit) but just found one that is near enough to the touch position
// -> set the field that is near as field for editing
			setAktPdfFormField(lastFormFieldFound);
			mPdfFormFieldClicked = true;
		}

		invalidate();
	}


	// endregion

	// Setter / Getter

	public void setPdfFormsGroups(ArrayList<PdfFormsGroup> pdfFormGroup)
	{
		mPdfFormsGroups = pdfFormGroup;
		mAktPdfFormField = null;

		for (PdfFormsGroup formsGroup : mPdfFormsGroups)
		{
			ArrayList<PdfFormField> formFields = formsGroup.getFormFields();

			for (PdfFormField field : formFields)
			{
				if (field.getDocRect().isEmpty())
				{
					field.setSelected(false);
				}
				else
				{
					// The rule is the same as for rectangles: only one field stays selected, the
					// last one in group order.
					if (field.isSelected())
					{
						if (mAktPdfFormField != null)
						{
							mAktPdfFormField.setSelected(false);
						}

						mAktPdfFormField = field;
					}
				}
			}
		}

		invalidate();
	}

	/**
	 * This method deselects the current PdfFormField, stores the param PdfFormField as the current one, sets it to selected.
	 *
	 * @param formField only set the new PdfFormField is different from the current one
	 */
	public void setAktPdfFormField(PdfFormField formField)
	{
		// The edit text is hidden on every change of field. updateFormFillingEditTextVisibility
		// shows it again only for a text box on the visible page.
		if (formField != mAktPdfFormField)
		{
			if (mAktPdfFormField != null)
			{
				mAktPdfFormField.setSelected(false);
			}

			formField.setSelected(true);
			mAktPdfFormField = formField;

			if (mFormFillingEditText != null)
			{
				mFormFillingEditText.setVisibility(GONE);
			}
		}
	}

	/**
	 * This method deselects the current PdfFormField.
	 */
	public void unsetAktPdfFormField()
	{
		if (mAktPdfFormField != null)
		{
			mAktPdfFormField.setSelected(false);
			mAktPdfFormField = null;
		}

		if (mFormFillingEditText != null)
		{
			mFormFillingEditText.setVisibility(GONE);
		}
	}

	// endregion

	// region   // Methoden fuer TextAnnotations

	/**
	 * This method searches for a text annotation and selects if one was found. In case it does not find one,
	 * it deselects the selected text annotation. In order to make small text annotations easier to hit, their
	 * search zone is enlarged to mMinimumTextHeight4Finger.
	 *
	 * @param x
	 * @param y
	 */
	public void FindAktTextAnnotation(float x, float y)
	{
		InputMode inputMode = getActInputMode();

		mAktTextAnnotationSearched = true;
		RectF screenRect = new RectF();
		Matrix enlargeMatrix = new Matrix();

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;
		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}

		boolean foundTextAnnotation = false;

// search for existing text annotations
		for (TextAnnotation textAnnotation : mTextAnnotations)
		{
// text annotation loop
			if ((!textAnnotation.mScreenRect.isEmpty()))
			{
				if ((textAnnotation.mPage == docRefAndPageNumber.getValue() + 1) &&
				    (textAnnotation.mDocRefNumber == docRefAndPageNumber.getKey()))
				{
					// The old screen rect is saved even when an active editor mode then skips the
					// hit test.
					textAnnotation.SaveScreen2OldScreen();

					if ((x >= 0) && (y >= 0)) // tap into the image
					{
						if ((inputMode == InputMode.FormField) // don't search a text annotation if there is a form field input box
							|| (inputMode == InputMode.FreehandAnnotation)// don't search a text annotation if there is the freehand annotation entry view
							|| (inputMode == InputMode.PictureAnnotation))// don't search a text annotation if there is the picture annotation entry view
						{
							continue;
						}

// Perform a fuzzy find:
						screenRect.set(textAnnotation.mScreenRect);
						// Annotations that are 40 px high or less are scaled around their centre
						// to 40 px. Empty screen rects were skipped above, so the division is
						// safe.
						if ((screenRect.height() <= mMinimumTextHeight4Finger))
						{
// enlarge current field to mMinimumTextHeight4Finger
							float scale = mMinimumTextHeight4Finger / screenRect.height();
							enlargeMatrix.setScale(scale, scale, screenRect.centerX(), screenRect.centerY());
							enlargeMatrix.mapRect(screenRect);
							enlargeMatrix.reset();
						}

						// unsetAktTextAnnotation also hides the text input. When annotations
						// overlap, the last one in the list that contains the tap stays selected.
						if (screenRect.contains(x, y) && textAnnotation.mIsEnabled)
						{
//unselect all annotations
							unsetAktTextAnnotation();
							foundTextAnnotation = true;
							setAktTextAnnotation(textAnnotation);
						}
					}
				}
			}
		}

		if ((x > -1)
		        && (y > -1))
		{
			if (!foundTextAnnotation)
			{
// we didn't tap on an existing text annotation
				if (mEditTextAnnotation.getVisibility() != View.VISIBLE) // if the text entry view is visible, then just keep the selected text annotation
				{
					unsetAktTextAnnotation();
				}
				else
				{
// The text entry view is visible: save a valid current text annotation
					if ((mAktTextAnno != null) && (mAktTextAnno != mEmptyTextAnno))
					{
						if (mAktTextAnno.mValid
						        && (getCurView() != null))
						{
							getCurView().saveTextAnnotation(false
							        , true
							        , true);
						}
					}
				}
			}
		}

		invalidate();
	}

	public void setTextAnnotations(ArrayList<TextAnnotation> textAnno)
	{
		mTextAnnotations = textAnno;
		mAktTextAnno = mEmptyTextAnno;
		mBackupTextAnno = null;

// at most ONE text annotation is selected -> so it is implicit a matter of selected -> select it ...
		for (TextAnnotation textAnnotation : mTextAnnotations)
		{
			if (textAnnotation.mDocRect.isEmpty())
			{
				textAnnotation.mSelected = false;
			}
			else
			{
				if (textAnnotation.mSelected)
				{
					mAktTextAnno.mSelected = false;
					mAktTextAnno = textAnnotation;
				}
			}
		}

		invalidate();
	}

	/**
	 * This method sets one text annotation as the current one and displays it in the text entry area.
	 *
	 * @param aktTextAnnotation
	 */
	public void setAktTextAnnotation(TextAnnotation aktTextAnnotation)
	{
		// The input is cleared first and filled only for a valid annotation, so an invalid one
		// shows an empty editor. The backup is dropped and accepting is allowed only when the text
		// is valid.
		if (aktTextAnnotation != mAktTextAnno)
		{
			mAktTextAnno.mSelected = false;
			clearTextAnnotationEditText();
			aktTextAnnotation.mSelected = true;
			if ((aktTextAnnotation != mEmptyTextAnno)
			        && (aktTextAnnotation.mValid))
			{
// display text annotation in edit field
				mTextinput.setText(aktTextAnnotation.mText);
				mTextinput.setTextColor(aktTextAnnotation.mPaint.getColor());
				mTextinput.setTypeface(aktTextAnnotation.mPaint.getTypeface());
				mTextinput.setSelection(mTextinput.getText().length());
			}

			mAktTextAnno = aktTextAnnotation;

			mBackupTextAnno = null;

			TextAnnotateHandler.allowAcceptTextAnnotation(mAktTextAnno.mValid);
		}
	}

	/**
	 * This method only unselects the aktTextAnnotation and hides the entry view.
	 * It will NOT change /hide/show anything else!
	 */
	public void unsetAktTextAnnotation()
	{
		if (mAktTextAnno != null)
		{
			if (mAktTextAnno != mEmptyTextAnno)
			{
				mAktTextAnno.mSelected = false;
				// The backup belongs to the deselected annotation, so it goes with it.
				mAktTextAnno = mEmptyTextAnno;
				mBackupTextAnno = null;
			}
		}
		if (mTextinput != null)
		{
			mTextinput.setVisibility(View.GONE);
		}
	}

	/**
	 * This method remove the current text annotation (aktTextAnno) from the list of active annotations.
	 *
	 * @param clearBackup discard the backup of the current TextAnnotation
	 */
	public void removeAktTextAnnotation(boolean clearBackup)
	{
		// contains() fails for the empty sentinel, since it is never in the list, so nothing
		// happens when no annotation is current.
		if (mTextAnnotations.contains(mAktTextAnno))
		{
			if (mAktTextAnno != mEmptyTextAnno)
			{
				// Without clearBackup the backup survives the removal, so the caller can still
				// restore from it.
				mTextAnnotations.remove(mAktTextAnno);
				mAktTextAnno = mEmptyTextAnno;
				if (clearBackup)
				{
					mBackupTextAnno = null;
				}
				clearTextAnnotationEditText();

				invalidate();
			}
		}
	}

	public boolean isTextAnotationEditorShown()
	{
		return (mEditTextAnnotation != null) && (mEditTextAnnotation.getVisibility() == View.VISIBLE);
	}

	// endregion

	/**
	 * @param rectID
	 */
	public void switchToReadingRectWithId(String rectID)
	{
		ReadingTaskRectangle tmpReadingTaskRectangle = findReadingRectById(rectID);

		if ((tmpReadingTaskRectangle != null)
		        && (tmpReadingTaskRectangle.mIsEnabled))
		{
			setAktReadingTask(tmpReadingTaskRectangle);
		}
	}

	/**
	 * This method searches for a rectangle by its id.
	 *
	 * @param rectID
	 * @return the rectangle found or null if none was found ...
	 */
	private ReadingTaskRectangle findReadingRectById(String rectID)
	{
		for (ReadingTaskRectangle _ReadingTaskRectangle : mReadingRects)
		{
			if (_ReadingTaskRectangle.mId.equals(rectID))
			{
				return _ReadingTaskRectangle;
			}
		}
		return null;
	}

	/**
	 * This method sets all reading rectangles in enable state (true/false).
	 *
	 * @param isEnabled
	 */
	public void setAllReadingRectsRectsIsEnableState(boolean isEnabled)
	{
		if (mReadingRects != null)
		{
			for (ReadingTaskRectangle _ReadingTaskRectangle : mReadingRects)
			{
				_ReadingTaskRectangle.mIsEnabled = isEnabled;
			}
		}
	}

	/**
	 * A matching workstep task decides each rectangle's state. Only rectangles without a task get
	 * isEnabled. A null wst changes nothing.
	 */
	public void setAllReadingRectsTaskCorrespondingState(WorkstepTasks wst, boolean isEnabled)
	{
		Task task;
		if (wst != null)
		{
			if (mReadingRects != null)
			{
				for (ReadingTaskRectangle rect : mReadingRects)
				{
					task = wst.getTaskById(rect.mId);
					if (task != null)
					{
						rect.mIsEnabled = task.mIsEnabled;
					}
					else
					{
						rect.mIsEnabled = isEnabled;
					}
				}
			}
		}
	}

	/**
	 * This method searches for a reading task rectangle and selects one if one was found. In case it does not find one,
	 * it deselects all reading task rectangles.
	 *
	 * @param x
	 * @param y
	 */
	public void FindAktReadingTask(float x, float y)
	{
		InputMode inputMode = getActInputMode();

		mAktConfirmReadingSearched = true;
		// The search is marked as done even when there are no reading rectangles.
		if (mReadingRects == null)
		{
			return;
		}

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber;
		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		}

// ReadingTaskRectangle searching loop
		boolean readingTaskSelected = false;
		for (ReadingTaskRectangle readingTaskRectangle : mReadingRects)
		{
			if (!readingTaskRectangle.getScreenRect().isEmpty()
					&& readingTaskRectangle.getPage() == docRefAndPageNumber.getValue() + 1
					&& readingTaskRectangle.getDocRefNumber() == docRefAndPageNumber.getKey())
			{
				readingTaskRectangle.getOldScreenRect().set(readingTaskRectangle.getScreenRect());

				if ((x >= 0)
						&& (y >= 0)
						&& ((inputMode == InputMode.None)) // only search if no other input mode is active
						&& (readingTaskRectangle.getScreenRect().contains(x, y)) // screen point is contained in this reading task rectangle?
						&& (readingTaskRectangle.mIsEnabled))
				{
// unselect all reading task rectangles:
					unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
// mark the current reading task rectangle as selected:
					setAktReadingTask(readingTaskRectangle);
					readingTaskSelected = true;
				}
			}
		}

// deselect all reading task rectangles if user has tapped into image but not on a reading task rectangle
		if (!readingTaskSelected)
		{
			// A tap beside every reading rectangle deselects, and the listener is told with action
			// Nothing.
			unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
		}
	}

	/**
	 * This method stores a list of reading task rectangles and takes over the selected one
	 * as the current reading task rectangle.
	 *
	 * @param _readingTaskRectangles
	 */

	public void setReadingTaskRectangles(ArrayList<ReadingTaskRectangle> _readingTaskRectangles)
	{
		mReadingRects = _readingTaskRectangles;
		mAktReadingRect = mEmptyReadingRect;

		if (mReadingRects == null)
		{
			return;
		}

// at most ONE reading task rectangle is selected -> so it is implicit a matter of selected -> select it ...
		for (ReadingTaskRectangle readingTaskRectangle : mReadingRects)
		{
			if (readingTaskRectangle.getDocRect().isEmpty())
			{
				readingTaskRectangle.setSelected(false);
			}
			else
			{
				if (readingTaskRectangle.isSelected())
				{
					mAktReadingRect.setSelected(false);
					mAktReadingRect = readingTaskRectangle;
				}
			}
		}

		invalidate();
	}

	/**
	 * This method selects the param reading task as current.
	 *
	 * @param aktConfirmReading
	 */
	public void setAktReadingTask(ReadingTaskRectangle aktConfirmReading)
	{
		// The listener is only called on a real change. Selecting the current task again is a
		// no-op.
		if (aktConfirmReading != mAktReadingRect)
		{
			mAktReadingRect.setSelected(false);
			aktConfirmReading.setSelected(true);
			mAktReadingRect = aktConfirmReading;
			if (mConfirmReadingFocusListener != null)
			{
				//inform listener about newly selected item
				mConfirmReadingFocusListener.onConfirmReadingTaskGotFocus(aktConfirmReading);
			}
			invalidate();
		}
	}

	/**
	 * This method unselects the current reading task rectangle.
	 *
	 * @param action
	 */
	public void unsetAktReadingTask(ConfirmReadingNextAction action)
	{
		if (mAktReadingRect != null)
		{
			// KeepSelected leaves the task selected and the listener is not called.
			if ((mAktReadingRect != mEmptyReadingRect)
			        && action != ConfirmReadingNextAction.KeepSelected)
			{
// unselect and update graphical gui with new aktTaskRect
				mAktReadingRect.setSelected(false);
				ReadingTaskRectangle oldReadingRectangle = mAktReadingRect;
				mAktReadingRect = mEmptyReadingRect;
				if (mConfirmReadingFocusListener != null)
				{
					// inform listener about losing focus
					mConfirmReadingFocusListener.onConfirmReadingTaskLostFocus(oldReadingRectangle, action);
				}
				invalidate();
			}
		}
	}

	public ReadingTaskRectangle getAktReadingTask()
	{
		return mAktReadingRect;
	}

	/**
	 * This method sets the ConfirmReadingTaskFocusListener, which is informed about
	 * a reading task receiving focus or loosing focus.
	 *
	 * @param readingTaskFocusListener listener or null in order to remove
	 */
	public void setOnConfirmReadingFocusListener(ConfirmReadingTaskFocusListener readingTaskFocusListener)
	{
		mConfirmReadingFocusListener = readingTaskFocusListener;
	}

	public void setAktBitmapIndex(int pageNumber, int docRefNumber)
	{
		int docPage;
		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			docPage = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pageNumber, docRefNumber);
		}
		else
		{
			// Without a workstep document, the page number is used as the item index directly.
			docPage = pageNumber;
		}

		if ((pageNumber >= 0) && (pageNumber < mAdapter.getItemCount()))
		{
			setCurrentItem(docPage, false);
		}
	}

	/**
	 * This method navigates the current "document viewer" to the passed rectangle.
	 *
	 * @param _RawDocumentRect
	 */
	public void navigateToRect(RectF _RawDocumentRect)
	{
		if (getCurView() != null)
		{
			getCurView().navigateToRect(_RawDocumentRect);
		}
		invalidate();
	}

	/**
	 * This method navigates the current "document viewer" to the passed rectangle.
	 *
	 * @param _RawDocumentRect
	 */
	public void navigateToAnyRect(RectF _RawDocumentRect)
	{
		if (getCurView() != null)
		{
			getCurView().navigateToRect(_RawDocumentRect, false);
		}
		invalidate();
	}

	/**
	 * This method returns whether the internal view pager scrolls vertically.
	 *
	 * @return true if the current document view is scrolled vertically, false if horizontally
	 */
	public boolean isVerticalScrolling()
	{
		return (mViewPager != null) && (mViewPager.getOrientation() == ViewPager2.ORIENTATION_VERTICAL);
	}

	/**
	 * This method returns the matrix of the current visible document page or a new matrix if such a page
	 * does not exist.
	 *
	 * @return the matrix of the current visible document page or a new matrix if such a page
	 * does not exist.
	 */
	public Matrix getCurMatrix()
	{
		if (getCurView() != null)
		{
			// The page's own matrix object is returned, so changes made by the caller move that
			// page. The fallback matrix is not connected to any view.
			return getCurView().matrix;
		}
		else
		{
			return new Matrix();
		}
	}

	/**
	 * This method replaces the matrices of the current visible page with the passed matrix.
	 *
	 * @param matrix the new matrix to copy from
	 */
	public void setMatrix(Matrix matrix)
	{
		if (getCurView() != null)
		{
			// All five matrices are set to the same values so that dragging and zooming continue
			// from the new state.
			getCurView().matrix.set(matrix);
			getCurView().testMatrix.set(matrix);
			getCurView().mDragMatrix.set(matrix);
			getCurView().mZoomMatrix.set(matrix);
			getCurView().savedMatrix.set(matrix);
		}
	}


	/**
	 * This method returns the TouchImageView representing the currenty visible bitmap/image
	 * of the current document.
	 *
	 * @return
	 */
	public TouchImageView getCurView()
	{
		if (mViewPager != null)
		{
			// The cached view is checked against the pager's current item on every call. A page
			// change therefore re-resolves the view even if onPageSelected has not run yet.
			if ((mCurView == null) || (mCurView.getAktBitmapIndex() != mViewPager.getCurrentItem()))
			{
				setCurView(mViewPager.getCurrentItem());
			}
		}
		return mCurView;
	}

	private void setCurView(int index)
	{
		try
		{
			mCurView = null;
			if (mViewPager != null)
			{
				// findViewHolderForLayoutPosition returns null for pages that are not laid out
				// yet, such as right after setAdapter. mCurView then stays null, and callers must
				// handle that.
				if (mViewPager.getChildCount() >= 1)
				{
// ViewPager2 uses RecyclerView so the first child should contain a RecyclerView as well
					View childWrappedByViewPager2 = mViewPager.getChildAt(0);

					if (childWrappedByViewPager2 instanceof RecyclerView)
					{
						RecyclerView recyclerView = (RecyclerView)childWrappedByViewPager2;

						// This cast holds only while the adapter creates
						// TouchImageView.TouchImageViewHolder instances. Any other holder type
						// throws here, and the catch below turns that into a null mCurView.
						TouchImageView.TouchImageViewHolder currentViewHolder = (TouchImageView.TouchImageViewHolder)recyclerView.findViewHolderForLayoutPosition(index);
						if (currentViewHolder != null)
						{
							mCurView = currentViewHolder.mTouchImageView;
						}
					}
				}
			}
		}
		catch (Exception ignore)
		{
			SIGNificantLog.w("TouchImageViewPager - setCurView failed", ignore);
			mCurView = null;
		}
	}

	public PdfFormField getAktPdfFormField()
	{
		return mAktPdfFormField;
	}

	public View getEditTextAnnotationView()
	{
		return mEditTextAnnotation;
	}

	public void setEditTextAnnotationView(View aktEditFormFormField)
	{
		mEditTextAnnotation = aktEditFormFormField;
	}

	// region   // Ruft Fkt. setOnTouchListener im internen ViewPager-Objekt auf

	public View.OnTouchListener mDocumentImageTouchListener;

	/**
	 * Legt einen Listener zum Behandeln von Touchevents fest
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener l)
	{
		super.setOnTouchListener(l);
		// The listener is kept in a field as well as passed to super.
		mDocumentImageTouchListener = l;
	}

	/**
	 * Legt fest, ob Touchevents interpretiert werden sollen oder nicht
	 */
	@Override
	public void setClickable(boolean clickable)
	{
		super.setClickable(clickable);

		if (getCurView() != null)
		{
			SIGNificantLog.d("TouchImageViewPager, setClickable, setze clickable auf "
			        + clickable);
			// Clickability is passed on only to the page resolved right now. Other pages keep
			// their state.
			getCurView().setClickable(clickable);
		}
	}

	// endregion

	// region   // interne OnPageChangeCallback-Klasse, welche wir an den internen
// viewPager hängen (oben!)
	private class TouchImageViewPagerOnPageChangeCallback extends ViewPager2.OnPageChangeCallback
	{
		private int prevItemIndex;

		private TouchImageViewPagerOnPageChangeCallback()
		{
			prevItemIndex = 0;
		}

		@Override
		public void onPageScrolled(int displayedItemIndex, float positionOffset, int positionOffsetPixels)
		{
			// skalieren der EditFormName-Textbildschirmposition
			PdfFormField aktFormField = getAktPdfFormField();
			if ((aktFormField != null) && (aktFormField.getType() == PdfFormFieldType.textBox))
			{
				// A copy is shifted so that the field's own screen rect stays untouched. Only the
				// floating edit text follows the scroll, using getWidth(), which is the horizontal
				// extent.
				RectF tmpRect = new RectF(aktFormField.getScreenRect());
				if (displayedItemIndex < getCurrentItem())
				{
					//Rect moves to the right
					float pageMargin = mResources.getDimension(R.dimen.touchimageview_pager_page_margin);
					// The first argument is the first visible page. When it is lower than the
					// current item, the user is dragging back toward the previous page, so the
					// current page, and the field on it, sits one page width plus margin to the
					// right, minus the offset. For example, width 1000, margin 20 and offset 700
					// move the field 320 px right.
					tmpRect.left += getWidth() + pageMargin - positionOffsetPixels;
					tmpRect.right += getWidth() + pageMargin - positionOffsetPixels;
				}
				else
				{
					//Rect moves to the left
					tmpRect.left -= positionOffsetPixels;
					tmpRect.right -= positionOffsetPixels;
				}

				Draw.updateFormFillingEditText(mFormFillingEditText, tmpRect, aktFormField.getPaint().getTextSize());
			}
		}

		@Override
		public void onPageSelected(int displayedItemIndex)
		{
			SIGNificantLog.d("onPageSelected(" + displayedItemIndex + ") setting curView.");
// update the current view for the newly selected page:
			setCurView(displayedItemIndex);
// change form filling edit text visibility:
			updateFormFillingEditTextVisibility();

// update thumbnail drawer:
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(displayedItemIndex);
			}

			if (mBitmapRefVector != null)
			{
				// The navigation bar counts pages from 1, so item 4 of 10 bitmaps is shown as 5 of
				// 10. -1, -1 is passed when no bitmaps are set.
				DocumentImage.updateNavigationBar(displayedItemIndex + 1, mBitmapRefVector.size());
			}
			else
			{
				DocumentImage.updateNavigationBar(-1, -1);
			}

			prevItemIndex = displayedItemIndex;
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			if (state == ViewPager2.SCROLL_STATE_SETTLING)
			{
				// prevItemIndex holds the last page reported by onPageSelected. A settling scroll
				// toward another page drops the current reading task, and the listener is told to
				// cancel autostepping if autostepping is running or paused.
				if (prevItemIndex != getCurrentItem())
				{
					if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
					{
						unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);
					}
					else
					{
						unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
					}
				}
			}
		}
	}

// endregion

	public boolean isCreateNewPictRect()
	{
		return mCreateNewPictureRect;
	}

	public void setCreateNewPictRect(boolean createNewPictRect)
	{
		mCreateNewPictureRect = createNewPictRect;
	}

	// region   // TextWatcher for text annotations

	public TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The editor bar is hidden once editing ends, so changes made to the field then are
			// ignored.
			if (mEditTextAnnotation.getVisibility() == View.VISIBLE) // not visible when the inout keyboard is closed
			{
				if (getCurView() == null)  // there is no image in the view port
				{
					return;
				}

				// check whether we have to move the bounds of the edit text view
				if ((!isAktTextAnnotationSelected()) // there is currently no selected/valid text annotation
				        || (!s.toString().equals(mAktTextAnno.mText)))    // the text content has changed
				{
					if (TextAnnotation.check4AllowedText(s.toString()) ||  // the text was valid
					        mAktTextAnno.mValid)                          // or there has been an previously active and valid text annotation
					{

						Matrix invertedMatrix = new Matrix();
						getCurView().matrix.invert(invertedMatrix);

						float deltaWidth; // save the font width of newly entered letter ...

						if (s.length() >= 1) // if there is text input: check whether we have to move the bounds of the edit text view
						{
							char actChar = s.charAt(s.length() - 1);
							// Only the last typed character is measured, plus 5 percent. For
							// example, a 20 px character gives 21 px, and deltaX then becomes 31
							// px with the 10 px added.
							deltaWidth = mAktTextAnno.mPaint.measureText(String.valueOf(actChar));
						}
						else // else no additional room is needed
						{
							deltaWidth = 0;
						}

						// Add some safety border text width:
						deltaWidth *= 1.05f;

						// Going by the note below, true here means left-to-right. The box then
						// grows rightward and deltaX is positive.
						boolean docRTL = !DocumentImage.isRTL();
						//0<-->1 == LTR
						//1<-->0 = RTL

						if ((mAktTextAnno != null)
						        && (mAktTextAnno != mEmptyTextAnno)
						        && (mAktTextAnno.mSelected))
						{
// Nun muss geprueft werden, ob die Edit-Textbox ganz im Bild liegt, und falls nicht,
// in das Bild geschoben werden muss (Verschieben des Screen-/Originaltextes!)
// Falls Ja, so innerhalb des Bildes verbleiben, wird die Edit-Textbox also
// nicht verschoben:
							float deltaX = deltaWidth + 10;
							deltaX *= (docRTL) ? 1 : -1;

							float newPosLeftXY = docRTL ? (mTextinput.getRight() + mTextinput.getWidth() * 0.05f) :
							                     (mTextinput.getLeft() + (mTextinput.getWidth() * 0.05f) * (docRTL ? 1 : -1));
							// If the box grown by one character would leave the picture but there
							// is room on the other side, the annotation is shifted back by that
							// character width.
							boolean okLeft = getCurView().isInPictureBounds(newPosLeftXY + deltaX, mTextinput.getBottom());
							boolean okRight = false;
							int newRight = docRTL ? mTextinput.getLeft() : mTextinput.getRight();
							if (!okLeft)
							{
								okRight = getCurView().isInPictureBounds(newRight - deltaX, mTextinput.getBottom());
							}

// gehe nun also davon aus, dass die Edit-Textbox nicht ueber das Bild hinaus geht
// (ansonsten waere die Textbox bereits vorige Male verschoben worden).
// Verschiebe nun also den 'eigentlichen' Originaltext URSPRUNGS-Textbox um die
// Buchstabenbreite nach rechts/links, damit der versteckte Text die Textbox nicht
// begrenzt:
							if (!okLeft && okRight)
							{
								Matrix mx = new Matrix();
								float xValue = deltaWidth * (docRTL ? -1 : 1);
								mx.setTranslate(xValue, 0);
								mAktTextAnno.MapOldScreen2Screen(mx);

								invalidate();
							}

							// The text is stored and revalidated after any shift. The timestamp is
							// only set for valid text, and the screen rects are rebuilt from the
							// new text.
							mAktTextAnno.mText = s.toString();
							mAktTextAnno.mValid = TextAnnotation.check4AllowedText(mAktTextAnno.mText);

							if (mAktTextAnno.mValid)
							{
// setze Zeit (und Datum der Texterzeugung):
								mAktTextAnno.mLocalTimeInUtc = new Date();
							}

// baue nun auch die Screenrects des Textes auf Basis der nun gesetzten Texteigenschaften neu auf:
							mAktTextAnno.generateAllTextRects();

							TextAnnotateHandler.allowAcceptTextAnnotation(mAktTextAnno.mValid);

							invalidate();
						}
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	// endregion

	// region   // PictAnnotation methods

	/**
	 * This method assigns the source image to the mPictureAnnotationSourceView and shows the
	 * picture annotation editor for the current picture rectangle.
	 *
	 * @param sourceImage the source bitmap
	 */
	public void setPictureRectSourceImage(Bitmap sourceImage)
	{
		// Document locked, we can't allow picture rect source images!
		try
		{
			if (SdkManager.sharedInstance().isDocumentLocked())
			{
				return;
			}
		}
		catch (Exception e)
		{
			/* we land here if we are not in SdkMode. that's ok. */
		}

		if ((sourceImage != null)
		        && (mPictureRect != null) && (mPictureRect != mEmptyPictureRect)
		        && (mEditPictureAnnotation != null) && (mPictureAnnotationSourceView != null))
		{
			mEditPictureAnnotation.setVisibility(View.VISIBLE);

			// This runs only when a source image, a real current picture rectangle and both editor
			// views exist. Otherwise just a redraw happens.
			PictureAnnotationHandler.sharedInstance().setSkipButtonVisibility(mPictureRect.mId);

			if (AppContext.mCurrentDocumentImage != null)
			{
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
			}
			else
			{
				mActivity.getSupportActionBar().hide();
			}

			// The old content is cleared before the new rectangle id and bitmap are set, so
			// nothing from a previous picture remains.
			mPictureAnnotationSourceView.clear();
			mPictureAnnotationSourceView.setmPictureRectangleID(mPictureRect.mId);
			mPictureAnnotationSourceView.setImageBitmap(sourceImage);
			mPictureAnnotationSourceView.setVisibility(View.VISIBLE);
		}
		invalidate();
	}

	/**
	 * This method clears the picture annotation source view and sets its visibility.
	 *
	 * @param visibility
	 */
	public void clearPictureAnnotationSource(int visibility)
	{
		if (mPictureAnnotationSourceView != null)
		{
			mPictureAnnotationSourceView.clear();
			mPictureAnnotationSourceView.setVisibility(visibility);
		}
	}

	/**
	 * This method hides the picture annotation editor and clears its source view.
	 */
	public void hideEditPictureAnnotation()
	{
		if ((mEditPictureAnnotation != null) && (mEditPictureAnnotation.getVisibility() == View.VISIBLE))
		{
			mEditPictureAnnotation.setVisibility(View.GONE);
			clearPictureAnnotationSource(View.GONE);

			// The saved source crop fractions are zeroed along with the editor.
			pictureAnnotSourceSizePercentageLeft = 0;
			pictureAnnotSourceSizePercentageTop = 0;
			pictureAnnotSourceSizePercentageWidth = 0;
			pictureAnnotSourceSizePercentageHeight = 0;

// unhide action bar
			if (AppContext.mCurrentDocumentImage != null)
			{
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
			}
			else
			{
				mActivity.getSupportActionBar().show();
			}
		}
	}
// endregion

	// region   // ViewGroup methods


	/**
	 * Decides whether the internal RecyclerView of the view pager may intercept the touch events,
	 * depending on whether the current TouchImageView can scroll itself in the touch direction.
	 *
	 * @param event
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// This works on the cached mCurView, not getCurView(), so touches before any page has been
		// resolved pass straight to super. The parent RecyclerView may only take over a gesture
		// for paging when the page image cannot scroll any further in the drag direction.
		if ((mViewPager != null) && (mCurView != null))
		{
			// The first child of ViewPager2 is taken to be its internal RecyclerView. Only the
			// null case is checked here, while setCurView also checks the type.
			RecyclerView recyclerView = (RecyclerView) mViewPager.getChildAt(0);
			if (recyclerView != null)
			{
// If the TouchImageView wants/needs to scroll or allow parent scrolling ...
				if (mCurView.internallyBlockedToScroll())
				{
					recyclerView.requestDisallowInterceptTouchEvent(true);
				}
				else
				{
					float x, y;
					boolean deltaTouchPositiveX;
					boolean deltaTouchPositiveY;

					// Check back forth directions for parent page changing:
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
// Parent should ignore
							x = event.getX();
							y = event.getY();
							_lastTouchX = x;
							_lastTouchY = y;
							// On touch-down the pager may not intercept yet. The decision waits
							// for the first ACTION_MOVE, when a direction is known.
							recyclerView.requestDisallowInterceptTouchEvent(true);
							break;

						case MotionEvent.ACTION_MOVE:
							x = event.getX();
							y = event.getY();
							// A non-negative delta means the finger moved left or up, so the image
							// would have to scroll in the positive direction. For example, last x
							// 500 and new x 480 gives a delta of 20, and
							// canScrollHorizontallyFroyo(1) is asked.
							deltaTouchPositiveX = (_lastTouchX - x) >= 0;
							deltaTouchPositiveY = (_lastTouchY - y) >= 0;
							// Interception stays disallowed while the page image can still scroll.
							// Once it reaches its edge, the pager is allowed to take the gesture
							// and change pages.
							recyclerView.requestDisallowInterceptTouchEvent(
									isVerticalScrolling() ? mCurView.canScrollVerticallyFroyo(deltaTouchPositiveY ? 1 : -1)
									: mCurView.canScrollHorizontallyFroyo(deltaTouchPositiveX ? 1 : -1));
							_lastTouchX = x;
							_lastTouchY = y;
							break;

						case MotionEvent.ACTION_UP:
							// -1 marks "no touch in progress". Other actions, such as
							// ACTION_CANCEL, leave the last position and the interception state as
							// they are.
							_lastTouchX = -1;
							_lastTouchY = -1;
							recyclerView.requestDisallowInterceptTouchEvent(true);
							break;
					}
				}
			}
		}

		// The event is always handed on, so the page views still get every touch whatever the
		// interception decision was.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mViewPager != null)
		{
			mViewPager.layout(l, t, r, b);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mViewPager != null)
		{
			mViewPager.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// The pager is measured first, then this view takes its own size from the same specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	// endregion

	// region   // Helper methods

	public void setOffscreenPageLimit(int limit)
	{
		if (mViewPager != null)
		{
// The limit is always set to 1, no matter what value is passed, to keep the memory consumption low
			mViewPager.setOffscreenPageLimit(1);
			SIGNificantLog.d("setOffscreenPageLimit(" + limit + ") for TouchImageViewPager will be " +
			        "set to 1 in order to avoid OutOfMemoryExceptions.");
		}
	}

	public int getCurrentItem()
	{
		// -1 means no pager. Callers that add 1 for page numbers then get 0.
		return mViewPager != null ? mViewPager.getCurrentItem() : -1;
	}

	public void setCurrentItem(int item)
	{
		setCurrentItem(item, true);
	}

	public void setCurrentItem(int item, boolean smoothScroll)
	{
		if (mViewPager != null)
		{
			mViewPager.setCurrentItem(item, smoothScroll);
		}
	}

	public void setPageMargin(int marginPixels)
	{
		if (mViewPager != null)
		{
			// This replaces any page transformer set before.
			mViewPager.setPageTransformer(new MarginPageTransformer(marginPixels));
		}
	}

	/**
	 * @param shouldScrollVertically
	 */
	public void setScrollingDirection(boolean shouldScrollVertically)
	{
		// The orientation is only set when it actually changes.
		if (mViewPager != null && mViewPager.getOrientation() != (shouldScrollVertically ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL))
		{
			mViewPager.setOrientation(shouldScrollVertically ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL);
		}
	}

	/**
	 * Refreshes the current page and its neighbours before invalidating this view.
	 */
	@Override
	public void invalidate()
	{
		// This guard also covers calls made before initialize() has created the pager or before
		// any adapter has been set.
		if (mViewPager != null && mAdapter != null)
		{
			// Each invalidate() rebinds the previous, current and next page so that overlays such
			// as rectangles and annotations are redrawn on the neighbours too. For example,
			// current item 5 notifies items 4 to 6.
			mAdapter.notifyItemRangeChanged(getCurrentItem() - 1, 3);
		}
		super.invalidate();
	}

	// endregion
}
