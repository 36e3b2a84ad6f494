/*
 * Drives a freehand drawing session over the document view, holding the pen and marker (highlight)
 * colors and widths, the list of annotations drawn so far, and the undo, clear, cancel and accept
 * buttons. One shared instance from sharedInstance keeps this state. setupGuiButtons wires the
 * buttons, color popups and width spinners. openFreehandAnnotation starts a session, and drawing
 * code adds annotations through addFreehandAnnotationToList. Accepting prunes the list and either
 * starts an async web-service task, paints the annotations into the page bitmap offline, or
 * renders them into a standalone PDF on a background thread. State is saved and restored through a
 * Bundle and a retained map that use the same keys.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.FreehandAnnotationWidthSpinner;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.adapters.ColorListAdapter;
import com.evberel.ui.adapters.PenWidthAdapter;
import com.evberel.ui.dialog.ColorPickerDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class FreehandAnnotationHandler
{
	/**
	 * setImageAlpha takes 0 to 255: enabled buttons are drawn fully opaque (0xFF), and disabled
	 * ones are dimmed to 0x7D, which is 125.
	 */
	private final int BUTTON_ENABLED_ALPHA = 0xFF;
	private final int BUTTON_DISABLED_ALPHA = 0x7D;

	/**
	 * Created lazily by sharedInstance and set back to null by onDestroy, so the next call builds
	 * a fresh instance with default state.
	 */
	private static FreehandAnnotationHandler sFreehandAnnotationHandler = null;

	/**
	 * Pen and marker colors are kept apart, so switching modes keeps the last choice made in each
	 * one.
	 */
	private int mFreehandAnnotationUsedColor;
	private int mFreehandAnnotationUsedHighlightColor;

	/**
	 * Width values come from the pen-width resource arrays, picked by position in the spinner
	 * listeners or restored from saved state; both start at 0 until then.
	 */
	private int mFreehandAnnotationUsedWidth;
	private int mFreehandAnnotationUsedHighlightWidth;

	private ImageView mFreehandAnnotationColorPalette;

	/**
	 * A new popup is made on each palette click; the field is kept so that a click on a list item
	 * can dismiss it.
	 */
	private PopupWindow mColorSelectionPopup;
	private ListView mSimplifiedColorPickerList;
	private ListView mSimplifiedColorPickerHighlightList;

	/**
	 * Assigned by outside code. setupGuiButtons calls setAdapter on both spinners, so both must be
	 * set before it runs.
	 */
	public FreehandAnnotationWidthSpinner mFreehandPenWidthSpinner;
	public FreehandAnnotationWidthSpinner mFreehandHighlightPenWidthSpinner;

	private ImageButton mUndoFreehandAnnotButton;
	private ImageButton mClearFreehandAnnotButton;
	private ImageButton mAcceptFreehandAnnotButton;

	/**
	 * Replaced by a new list on open, on clear and on accept rather than emptied, so a list
	 * reference taken earlier through getCurrentFreehandAnnotations keeps its contents.
	 */
	private ArrayList<FreehandAnnotation> mFreehandAnnotations;

	/**
	 * Decides which color and width getUsedColor and getUsedPenWidth return, which width spinner
	 * is visible, and which color list the popup shows.
	 */
	private boolean mUseMarkerMode;

	/**
	 * Lazy creation with no locking, so it is meant for the UI thread. A fresh instance starts
	 * with blue as the pen color, an empty list, and 0 for the highlight color and both widths.
	 */
	public static FreehandAnnotationHandler sharedInstance()
	{
		if (sFreehandAnnotationHandler == null)
		{
			sFreehandAnnotationHandler = new FreehandAnnotationHandler();
			sFreehandAnnotationHandler.mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
			sFreehandAnnotationHandler.mFreehandAnnotationUsedColor = Color.BLUE;
		}

		return sFreehandAnnotationHandler;
	}

	public void openFreehandAnnotation(boolean aUseMarkerMode)
	{
		// The document view is only prepared when a workstep document is loaded and a page is
		// current. The mode, color, width and list reset further down run in every case.
		if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView != null &&
				AppMembers.sDocumentView.getCurrentItem() >= 0)
		{
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			{
				// thumbnail list will be immediately overlayed over the document
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			}

			// disable textannot
			AppMembers.sDocumentView.mCreateNewAktRect = false;
			// Text-rectangle and picture-rectangle creation are switched off, and any active text
			// annotation is unset, before the view enters freehand mode.
			AppMembers.sDocumentView.mCreateNewPictureRect = false;
			AppMembers.sDocumentView.unsetAktTextAnnotation();

			AppMembers.sDocumentView.openFreehandAnnotation();

			SIGNificantToast.makeText(AppContext.mContext, R.string.hint_freehandannotation,
					Toast.LENGTH_LONG).show();
		}

		// The mode is set before the color setters run, because each setter repaints its spinner
		// only when the current mode matches it.
		mUseMarkerMode = aUseMarkerMode;
		if (mUseMarkerMode)
		{
			setPickedHighlightColor(mFreehandAnnotationUsedHighlightColor);
		}
		else
		{
			setPickedColor(mFreehandAnnotationUsedColor);
		}
		// Only the normal pen width is pushed here, also in marker mode; the highlight width stays
		// at its last value.
		setPenWidth(mFreehandAnnotationUsedWidth);

		// Each session starts with an empty list, so updateFreehandAnnotationButtons disables
		// undo, clear and accept until something is drawn.
		mFreehandAnnotations = new ArrayList<FreehandAnnotation>();

		updateFreehandAnnotationButtons();
	}

	/**
	 * Stores the pen color and syncs the UI. The spinner preview is repainted only outside marker
	 * mode; the simple picker list is updated whenever it has an adapter. Any exception from the
	 * adapter cast is printed and swallowed, so the stored color stands.
	 */
	public void setPickedColor(int pickedColor)
	{
		mFreehandAnnotationUsedColor = pickedColor;
		if (mFreehandPenWidthSpinner != null && !mUseMarkerMode)
		{
			mFreehandPenWidthSpinner.setPenColor(mFreehandAnnotationUsedColor);
			mFreehandPenWidthSpinner.invalidate();
		}
		try
		{
			if (mSimplifiedColorPickerList != null &&
					mSimplifiedColorPickerList.getAdapter() != null)
			{
				((ColorListAdapter) mSimplifiedColorPickerList.getAdapter())
						.setColor(mFreehandAnnotationUsedColor);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of setPickedColor for marker mode: the highlight spinner is repainted only while
	 * marker mode is on, and the highlight color list always gets the new selection.
	 */
	public void setPickedHighlightColor(int pickedColor)
	{
		mFreehandAnnotationUsedHighlightColor = pickedColor;
		if (mFreehandHighlightPenWidthSpinner != null && mUseMarkerMode)
		{
			mFreehandHighlightPenWidthSpinner.setPenColor(mFreehandAnnotationUsedHighlightColor);
			mFreehandHighlightPenWidthSpinner.invalidate();
		}
		try
		{
			if (mSimplifiedColorPickerHighlightList != null &&
					mSimplifiedColorPickerHighlightList.getAdapter() != null)
			{
				((ColorListAdapter) mSimplifiedColorPickerHighlightList.getAdapter())
						.setColor(mFreehandAnnotationUsedHighlightColor);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getUsedColor()
	{
		return getUsedColor(false);
	}

	/**
	 * Picks the color of the active mode. With the flag set, exactly RGB F8,F8,FF maps to pure
	 * white with the same alpha, so 0x80F8F8FF becomes 0x80FFFFFF. Any other value, for example
	 * 0xFFF8F8FE, is returned unchanged.
	 */
	public int getUsedColor(boolean aWhiteIfNearWhite)
	{
		int tColor;
		if (mUseMarkerMode)
		{
			tColor = mFreehandAnnotationUsedHighlightColor;
		}
		else
		{
			tColor = mFreehandAnnotationUsedColor;
		}

		// The comparison color is rebuilt with tColor's own alpha, so only the RGB channels decide
		// the match.
		if (aWhiteIfNearWhite &&
				tColor == Color.argb(Color.alpha(tColor), 0xF8, 0xF8, 0xFF))
		{
			return Color.argb(Color.alpha(tColor), 0xFF, 0xFF, 0xFF);
		}
		else
		{
			return tColor;
		}
	}

	public int getFreehandAnnotationColor()
	{
		return mFreehandAnnotationUsedColor;
	}

	public int getFreehandAnnotationHighlightColor()
	{
		return mFreehandAnnotationUsedHighlightColor;
	}

	/**
	 * Depends on the mode, unlike getFreehandAnnotationPenWidth and
	 * getFreehandAnnotationHighlightPenWidth below, which return their own width whatever the
	 * mode.
	 */
	public int getUsedPenWidth()
	{
		if (mUseMarkerMode)
		{
			return mFreehandAnnotationUsedHighlightWidth;
		}
		else
		{
			return mFreehandAnnotationUsedWidth;
		}
	}

	public int getFreehandAnnotationPenWidth()
	{
		return mFreehandAnnotationUsedWidth;
	}

	public int getFreehandAnnotationHighlightPenWidth()
	{
		return mFreehandAnnotationUsedHighlightWidth;
	}

	/**
	 * Reached from openFreehandAnnotation, from restoring saved state, and from the pen-width
	 * spinner listener; it updates the spinner only if that spinner has been assigned.
	 */
	private void setPenWidth(int penWidth)
	{
		mFreehandAnnotationUsedWidth = penWidth;
		if (mFreehandPenWidthSpinner != null)
		{
			mFreehandPenWidthSpinner.setPenWidth(mFreehandAnnotationUsedWidth);
		}
	}

	private void setHighlightPenWidth(int penWidth)
	{
		mFreehandAnnotationUsedHighlightWidth = penWidth;
		if (mFreehandHighlightPenWidthSpinner != null)
		{
			mFreehandHighlightPenWidthSpinner.setPenWidth(mFreehandAnnotationUsedHighlightWidth);
		}
	}

	public boolean isMarkerModeUsed()
	{
		return mUseMarkerMode;
	}

	/**
	 * Never returns null. It returns the live list, so entries a caller adds directly skip the
	 * button refresh that addFreehandAnnotationToList performs.
	 */
	public ArrayList<FreehandAnnotation> getCurrentFreehandAnnotations()
	{
		if (mFreehandAnnotations == null)
		{
			mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
		}
		return mFreehandAnnotations;
	}

	/**
	 * Null annotations, and any annotation already in the list by equals, are ignored. The buttons
	 * are refreshed on every call, including those that add nothing.
	 */
	public void addFreehandAnnotationToList(FreehandAnnotation tFreehandAnnotation)
	{
		if (mFreehandAnnotations == null)
		{
			mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
		}

		if (tFreehandAnnotation != null && !mFreehandAnnotations.contains(tFreehandAnnotation))
		{
			mFreehandAnnotations.add(tFreehandAnnotation);
		}

		updateFreehandAnnotationButtons();
	}

	/**
	 * All three action buttons follow one rule, enabled only when the list holds at least one
	 * annotation. The two width spinners then swap visibility by mode.
	 */
	private void updateFreehandAnnotationButtons()
	{
		boolean tAnnotationAvailable = mFreehandAnnotations != null && !mFreehandAnnotations.isEmpty();

		allowAcceptFreehandAnnotation(tAnnotationAvailable);

		allowClearFreehandAnnotation(tAnnotationAvailable);

		allowUndoFreehandAnnotation(tAnnotationAvailable);

		if (mFreehandPenWidthSpinner != null)
		{
			mFreehandPenWidthSpinner.setVisibility(mUseMarkerMode ? View.GONE : View.VISIBLE);
		}
		if (mFreehandHighlightPenWidthSpinner != null)
		{
			mFreehandHighlightPenWidthSpinner.setVisibility(mUseMarkerMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The result event goes out, with success false, only when hideEditFreehandAnnotation reports
	 * that the editor was open. The list is cleared in every case.
	 */
	public void cancelFreehandAnnotation()
	{
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.hideEditFreehandAnnotation()
				&& WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			// freehand annotation was open
			SdkEventListenerWrapper.sharedInstance().onFreehandAnnotationResult(
					WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), mUseMarkerMode, false);
		}

		clearFreehandAnnotation();
	}

	/**
	 * Private and only reached from the OK button listener set up in setupGuiButtons, which the
	 * button's enabled state limits to a non-empty list. Steps run in order: hide the editor,
	 * stamp the time, submit, clear, then report. Clearing after submitting is possible because
	 * the request data holds its own copy of the list.
	 */
	private void acceptFreehandAnnotation()
	{
		AppMembers.sDocumentView.hideEditFreehandAnnotation();

		Date tCurrentDate = new Date();
		Iterator<FreehandAnnotation> tIter = this.mFreehandAnnotations.iterator();
		while (tIter.hasNext())
		{
			// Every annotation in one acceptance gets the same Date instance.
			tIter.next().mLocalTimeInUtc = tCurrentDate;
		}

		// True when an async task was started, the standalone thread was launched, or the offline
		// path succeeded; false when nothing is left after pruning or no document is loaded.
		boolean tSuccess = addFreehandAnnotation(mFreehandAnnotations);
		clearFreehandAnnotation();

		if (WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			// freehand annotation was closed
			SdkEventListenerWrapper.sharedInstance().onFreehandAnnotationResult(
					WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), mUseMarkerMode, tSuccess);
		}
	}

	/**
	 * setImageAlpha exists only from API level 16, hence the lint suppression here and on the
	 * other two allow methods.
	 */
	@SuppressLint("NewApi")
	private void allowAcceptFreehandAnnotation(boolean aAnnotationAvailable)
	{
		if (mAcceptFreehandAnnotButton != null)
		{
			mAcceptFreehandAnnotButton.setEnabled(aAnnotationAvailable);
			mAcceptFreehandAnnotButton.setClickable(aAnnotationAvailable);
			mAcceptFreehandAnnotButton.setImageAlpha(aAnnotationAvailable ?
					BUTTON_ENABLED_ALPHA :
					BUTTON_DISABLED_ALPHA);
		}
	}

	/**
	 * Used both by the clear button and after cancel and accept. A clear from the button sends no
	 * result event and keeps the editor open, and the current page view resets its listener with
	 * true.
	 */
	private void clearFreehandAnnotation()
	{
		mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
		{
			AppMembers.sDocumentView.getCurView().resetFreehandAnnotationListener(true);
		}

		updateFreehandAnnotationButtons();
	}

	@SuppressLint("NewApi")
	private void allowClearFreehandAnnotation(boolean aAnnotationAvailable)
	{
		if (mClearFreehandAnnotButton != null)
		{
			// The preference is read on every refresh, so a change takes effect at the next button
			// update; a hidden button still has its enabled state updated.
			boolean showClearButton = AppContext.mPreferences.getBoolean(
					AppContext.mResources.getString(R.string.pref_key_use_freehand_clear_button),
					AppContext.mResources.getBoolean(R.bool.pref_default_use_freehand_clear_button));

			mClearFreehandAnnotButton.setVisibility(showClearButton ? View.VISIBLE : View.GONE);

			mClearFreehandAnnotButton.setEnabled(aAnnotationAvailable);
			mClearFreehandAnnotButton.setClickable(aAnnotationAvailable);
			mClearFreehandAnnotButton.setImageAlpha(aAnnotationAvailable ?
					BUTTON_ENABLED_ALPHA :
					BUTTON_DISABLED_ALPHA);
		}
	}

	/**
	 * Takes back the last stroke of the last annotation and drops the annotation once it has no
	 * strokes. It needs at least one entry, which the undo button's disabled state ensures.
	 * Traces: 3 strokes leave 2 and the flag is false; 1 stroke removes the annotation and the
	 * flag is true; an already empty annotation is removed and the flag stays true; a null list
	 * sets the flag false.
	 */
	private void undoFreehandAnnotation()
	{
		// set to true, if all freehandAnnotations will be withdrawn
		boolean tClearFlag = true;

		if (mFreehandAnnotations != null)
		{
			FreehandAnnotation tCurrentFreehandAnnot =
					mFreehandAnnotations.get(mFreehandAnnotations.size() - 1);

			if (!tCurrentFreehandAnnot.isEmpty())
			{
				tCurrentFreehandAnnot.removeStroke(tCurrentFreehandAnnot.size() - 1);
				if (tCurrentFreehandAnnot.isEmpty())
				{
					// the removed stroke was the last one, so the whole annotation is withdrawn
					mFreehandAnnotations.remove(tCurrentFreehandAnnot);
				}

				// The removed object still reports its own strokes, so this is true exactly when
				// the stroke just removed was its last.
				tClearFlag = tCurrentFreehandAnnot.isEmpty();
			}
			else
			{
				mFreehandAnnotations.remove(tCurrentFreehandAnnot);
			}
		}
		else
		{
			tClearFlag = false;
		}

		// The flag tells the page view whether all freehand annotations have been withdrawn.
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
		{
			AppMembers.sDocumentView.getCurView().resetFreehandAnnotationListener(tClearFlag);
		}

		updateFreehandAnnotationButtons();
	}

	@SuppressLint("NewApi")
	private void allowUndoFreehandAnnotation(boolean aAnnotationAvailable)
	{
		if (mUndoFreehandAnnotButton != null)
		{
			mUndoFreehandAnnotButton.setEnabled(aAnnotationAvailable);
			mUndoFreehandAnnotButton.setClickable(aAnnotationAvailable);
			mUndoFreehandAnnotButton.setImageAlpha(aAnnotationAvailable ?
					BUTTON_ENABLED_ALPHA :
					BUTTON_DISABLED_ALPHA);
		}
	}


	/**
	 * Each button found in the layout gets its listener; a missing button is skipped, its field
	 * stays null, and the allow methods then do nothing for it. Both color lists are built once
	 * here and reused by every popup. Calling this again replaces all fields with views from the
	 * new DocumentImage.
	 */
	public void setupGuiButtons(DocumentImage aDocumentImage)
	{
		mUndoFreehandAnnotButton =
				(ImageButton) aDocumentImage.findViewById(R.id.freehand_annotation_undo);
		if (mUndoFreehandAnnotButton != null)
		{
			mUndoFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					undoFreehandAnnotation();
				}
			});
		}

		mClearFreehandAnnotButton =
				(ImageButton) aDocumentImage.findViewById(R.id.freehand_annotation_retry);
		if (mClearFreehandAnnotButton != null)
		{
			mClearFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clearFreehandAnnotation();
				}
			});
		}

		ImageButton tCancelAnnotationButton =
				(ImageButton) aDocumentImage.findViewById(R.id.freehand_annotation_cancel);
		if (tCancelAnnotationButton != null)
		{
			tCancelAnnotationButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cancelFreehandAnnotation();
				}
			});
		}

		mAcceptFreehandAnnotButton =
				(ImageButton) aDocumentImage.findViewById(R.id.freehand_annotation_ok);
		if (mAcceptFreehandAnnotButton != null)
		{
			mAcceptFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					acceptFreehandAnnotation();
				}
			});
		}

		// The adapter is built from the color and name arrays and preselects the stored pen color.
		// The click handler reads the same color array, so list position i always maps to color i.
		final ColorListAdapter tSimplifiedColorPickerAdapter =
				new ColorListAdapter(AppContext.mCurrentActivity, R.array.color_palette_predefined_colors,
						R.array.color_palette_color_names);
		tSimplifiedColorPickerAdapter.setColor(this.mFreehandAnnotationUsedColor);

		mSimplifiedColorPickerList = new ListView(AppContext.mCurrentActivity);
		mSimplifiedColorPickerList.setDividerHeight(0);
		mSimplifiedColorPickerList.setDivider(null);
		mSimplifiedColorPickerList.setAdapter(tSimplifiedColorPickerAdapter);

		mSimplifiedColorPickerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aLongId)
			{
				int[] tPredefinedColors = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
				setPickedColor(tPredefinedColors[aPosition]);

				if (mColorSelectionPopup != null)
				{
					mColorSelectionPopup.dismiss();
				}
			}
		});

		// Same construction for marker mode, built from the highlight color arrays and
		// preselecting the stored highlight color.
		final ColorListAdapter tSimplifiedColorPickerHighlightAdapter =
				new ColorListAdapter(AppContext.mCurrentActivity, R.array.color_palette_predefined_highlightcolors,
						R.array.color_palette_highlight_color_names);
		tSimplifiedColorPickerHighlightAdapter.setColor(this.mFreehandAnnotationUsedHighlightColor);

		mSimplifiedColorPickerHighlightList = new ListView(AppContext.mCurrentActivity);
		mSimplifiedColorPickerHighlightList.setDividerHeight(0);
		mSimplifiedColorPickerHighlightList.setDivider(null);
		mSimplifiedColorPickerHighlightList.setAdapter(tSimplifiedColorPickerHighlightAdapter);

		mSimplifiedColorPickerHighlightList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aLongId)
			{
				int[] tPredefinedColors =
						AppContext.mResources.getIntArray(R.array.color_palette_predefined_highlightcolors);
				setPickedHighlightColor(tPredefinedColors[aPosition]);

				if (mColorSelectionPopup != null)
				{
					mColorSelectionPopup.dismiss();
				}
			}
		});

		// Opens the simple popup list by default, or the full ColorPickerDialog when that
		// preference is false.
		mFreehandAnnotationColorPalette =
				(ImageView) aDocumentImage.findViewById(R.id.freehand_annotation_color_palette);
		mFreehandAnnotationColorPalette.setClickable(true);
		mFreehandAnnotationColorPalette.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// A missing preference counts as true. Any exception while building or showing
					// the popup is logged and falls back to the full dialog.
					boolean tDefaultSimpleColorPicker = AppContext.mPreferences.getBoolean(
							AppContext.mResources.getString(R.string.pref_key_use_simple_color_picker), true);

					if (tDefaultSimpleColorPicker)
					{
						// Focusable so the popup takes input focus while shown; a new PopupWindow
						// is made for every click, but the same ListView instances are reused.
						mColorSelectionPopup = new PopupWindow(AppContext.mContext);
						mColorSelectionPopup.setFocusable(true);
						if (FreehandAnnotationHandler.this.mUseMarkerMode)
						{
							mColorSelectionPopup.setContentView(mSimplifiedColorPickerHighlightList);
						}
						else
						{
							mColorSelectionPopup.setContentView(mSimplifiedColorPickerList);
						}
						mColorSelectionPopup.setWidth((int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_maxWidth));
						mColorSelectionPopup.setHeight(LayoutParams.WRAP_CONTENT);
						mColorSelectionPopup.showAsDropDown(mFreehandAnnotationColorPalette, (int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_xOffset), (int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_yOffset));
					}
					else
					{
						showColorPickerDialog();
					}
				} catch (Exception e)
				{
					SIGNificantLog.d("Freehand annotation color palette crash\nException: " + e.toString());
					showColorPickerDialog();
				}
			}
		});

		// Each spinner preselects the stored width. Its listener maps the selected position into
		// the same resource array that the adapter was built from.
		final PenWidthAdapter tPenWidthAdapter = new PenWidthAdapter(R.array.freehand_annotation_pen_width);
		mFreehandPenWidthSpinner.setAdapter(tPenWidthAdapter);
		mFreehandPenWidthSpinner.setPenWidth(getFreehandAnnotationPenWidth());
		mFreehandPenWidthSpinner.setOnItemSelectedListener(new FreehandAnnotationPenWidthSelectListener());

		final PenWidthAdapter tHighlightPenWidthAdapter =
				new PenWidthAdapter(R.array.freehand_annotation_highlightpen_width);
		mFreehandHighlightPenWidthSpinner.setAdapter(tHighlightPenWidthAdapter);
		mFreehandHighlightPenWidthSpinner.setPenWidth(getFreehandAnnotationHighlightPenWidth());
		mFreehandHighlightPenWidthSpinner.setOnItemSelectedListener(
				new FreehandAnnotationHighlightPenWidthSelectListener());
	}

	/**
	 * Packs the active mode's color and the mode flag into a Bundle. The overload below reads them
	 * back and falls back to the current values when the bundle is null or a key is absent.
	 */
	private void showColorPickerDialog()
	{
		Bundle tBundle = new Bundle();
		tBundle.putInt("pickedColor", getUsedColor());
		tBundle.putBoolean("freehand_markerMode", mUseMarkerMode);
		showColorPickerDialog(tBundle);
	}

	private void showColorPickerDialog(Bundle aBundle)
	{
		ColorPickerDialog tColorPickerDialog = ColorPickerDialog.newInstance(
				(aBundle != null && aBundle.containsKey("pickedColor")) ?
						aBundle.getInt("pickedColor") :
						getUsedColor(),
				(aBundle != null && aBundle.containsKey("freehand_markerMode")) ?
						aBundle.getBoolean("freehand_markerMode") :
						mUseMarkerMode);

		// Shown through the activity's fragment manager, with the class string as the fragment
		// tag.
		tColorPickerDialog.show(AppContext.mCurrentActivity.getFragmentManager(),
				ColorPickerDialog.class.toString());
	}

	/**
	 * Returns false when no document is loaded, the list is null, or nothing survives pruning.
	 * Otherwise it builds one request and takes one of three paths: online async task, standalone
	 * PDF render, or offline bitmap update.
	 */
	private boolean addFreehandAnnotation(ArrayList<FreehandAnnotation> aFreehandAnnotations)
	{
		if (WorkstepDocumentHandler.mWorkstepDocument != null && aFreehandAnnotations != null)
		{
			// remove annotations, strokes and points which are null or empty
			FreehandAnnotation tFreehandAnnotation;
			FreehandAnnotationStroke tFreehandAnnotationStroke;
			// Walks backwards at all three levels so remove(i) never shifts an entry still to be
			// visited. Null points are dropped, then strokes left empty, then annotations left
			// empty. Example: [A, null, B with one all-null stroke] leaves [A]. The caller's list
			// is changed in place.
			for (int i = aFreehandAnnotations.size() - 1; i >= 0; i--)
			{
				tFreehandAnnotation = aFreehandAnnotations.get(i);
				if (tFreehandAnnotation == null || tFreehandAnnotation.isEmpty())
				{
					aFreehandAnnotations.remove(i);
					continue;
				}
				for (int k = tFreehandAnnotation.getStrokes().size() - 1; k >= 0; --k)
				{
					tFreehandAnnotationStroke = tFreehandAnnotation.getStrokes().get(k);
					for (int n = tFreehandAnnotationStroke.size() - 1; n >= 0; --n)
					{
						if (tFreehandAnnotationStroke.get(n) == null)
						{
							tFreehandAnnotationStroke.remove(n);
						}
					}
					if (tFreehandAnnotationStroke.isEmpty())
					{
						tFreehandAnnotation.getStrokes().remove(k);
					}
				}
				if (tFreehandAnnotation.isEmpty())
				{
					aFreehandAnnotations.remove(i);
				}
			}

			if (aFreehandAnnotations.isEmpty())
			{
				// stop, because there are no data to add to local freehand annotation array
				return false;
			}

			// The request gets its own copy of the annotation list. The text annotations are taken
			// by reference from the document view.
			WorkstepWebserviceRequestData tFreehandAnnotationData = new WorkstepWebserviceRequestData();

			// set webservice call signature
			tFreehandAnnotationData.mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;

			// copy objects
			tFreehandAnnotationData.mFreehandAnnotations =
					new ArrayList<FreehandAnnotation>(aFreehandAnnotations);
			// add textannotations
			tFreehandAnnotationData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

			// Async path: any earlier task is removed, the offline result is reset, and a new task
			// is configured with the server workstep id, auth headers, URL, transaction XML,
			// progress texts and a one-entry request list. Returning true here means the task was
			// started, not that it succeeded.
			if (!AppMembers.sIsOffline && WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable())
			{
				DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(
						DocumentImage.mAsyncWebServiceTask);
				SIGNificantLog.d("AddFreeHandAnnotations_v2, start des backgroundtasks!");

				AppMembers.sOfflineResult = null;
				DocumentImage.mAsyncWebServiceTask =
						new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				DocumentImage.mAsyncWebServiceTask.mWorkstepId =
						WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();

				WebService.setAuthInRequestHeaderProperties(
						WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
						WorkstepDocumentHandler.mWorkstepDocument.mServerUsername,
						WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);

				AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties,
						AppMembers.sCustomQueryParams);
				AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);

				DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
				DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(
						new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument).toXMLString());
				DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage =
						AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateMessage);
				DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle =
						AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateTitle);

				ArrayList<WorkstepWebserviceRequestData> tWorkstepRequestData =
						new ArrayList<WorkstepWebserviceRequestData>();
				tWorkstepRequestData.add(tFreehandAnnotationData);
				DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList =
						tWorkstepRequestData;

				DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddFreeHandAnnotations_v2);
				// end of the async communication
				return true;
			}
			else
			{
				// The standalone path returns true at once while the PDF work continues on its own
				// thread. Otherwise text annotations are applied first, and the result of
				// offlineFreehandAnnotate is returned.
				if (AppContext.isStandaloneApp())
				{
					standaloneFreehandAnnotate(tFreehandAnnotationData);
					return true;
				}
				else
				{
					TextAnnotateHandler.offlineTextAnnotate(tFreehandAnnotationData,
							WorkstepDocumentHandler.mWorkstepDocument);
					return offlineFreehandAnnotate(tFreehandAnnotationData);
				}
			}
		}

		return false;
	}

	/**
	 * Draws the freehand annotations into the current page bitmap and stores them in the offline workstep.
	 */
	public boolean offlineFreehandAnnotate(final WorkstepWebserviceRequestData aWebServiceRequestData)
	{
		// A null or empty list returns false before anything is touched. Otherwise the current
		// page view is saved into the document and a new offline filename is generated. Outside
		// standalone mode the annotations are painted into a PNG. In every mode the request and
		// annotations are then recorded, the document is saved, and the result is set.
		ArrayList<FreehandAnnotation> tFreehandAnnotations =
				aWebServiceRequestData.mFreehandAnnotations;
		if (tFreehandAnnotations != null && tFreehandAnnotations.size() > 0)
		{
			// The document index of the current page is split into a pair whose value and key are
			// passed to the save call in that order.
			SIGNificantDataPair<Integer, Integer> tDocRefPageIndex =
					WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument,
					tDocRefPageIndex.getValue(), tDocRefPageIndex.getKey());


			// Generated before the PNG path is built from getPath4Saving2Disk, and before
			// standalone code reads getLastOfflineFileName inside its thread.
			WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();

			if (!AppContext.isStandaloneApp())
			{
				Canvas tInitialCanvas = null;
				Bitmap tInitialMutableBitmap = null;

				// we paint each freehandannotation, that belongs to the current screen, in the bitmap
				// and save the bitmapreference to disk
				Paint tPaint = new Paint();
				tPaint.setAntiAlias(true);
				tPaint.setDither(true);
				tPaint.setFilterBitmap(true);
				tPaint.setStyle(Paint.Style.STROKE);
				tPaint.setStrokeJoin(Paint.Join.ROUND);
				tPaint.setStrokeCap(Paint.Cap.ROUND);

				TouchImageView tTouchImageView = AppMembers.sDocumentView.getCurView();
				// The displayed bitmap is converted to a mutable copy, because a Canvas can only
				// draw into a mutable bitmap. If there is none, false is returned after the
				// document was already saved and renamed, but before any PNG is written.
				if (tTouchImageView != null && AppMembers.sDocumentView.getCurView().getBitmap() != null)
				{
					Bitmap tBitmapToDisplay = AppMembers.sDocumentView.getCurView().getBitmap();
					tInitialMutableBitmap =
							Bitmaps.convertToMutable(tBitmapToDisplay, Bitmaps.sBitmapOpts.inPreferredConfig);
				}

				if (tInitialMutableBitmap == null)
				{
					SIGNificantLog.w("offlineFreehandAnnotate failed, because bitmap is null");
					return false;
				}

				tInitialCanvas = new Canvas(tInitialMutableBitmap);
				Path tDocPathPixel = null;
				// Color and width are set for every annotation, but only those on the document's
				// current page index and doc reference are painted; all of them are still recorded
				// in the workstep info below.
				for (FreehandAnnotation tFreehandAnnot : aWebServiceRequestData.mFreehandAnnotations)
				{
					tPaint.setColor(tFreehandAnnot.getColor());
					tPaint.setStrokeWidth(tFreehandAnnot.getThicknessPixel());
					if (tFreehandAnnot.getPageIndex() ==
							WorkstepDocumentHandler.mWorkstepDocument.mPageIndex &&
							tFreehandAnnot.getDocRefNumber() ==
									WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber)
					{
						// if the page index belongs to the current page view, then its ok...
						tDocPathPixel = tFreehandAnnot.toDocPathsPixel(false);
						tInitialCanvas.drawPath(tDocPathPixel, tPaint);
						// The path is cleared after drawing before the next annotation builds a
						// new one.
						tDocPathPixel.reset();
					}
				}

				// writing the file
				GfxFormats tGfxFormat = GfxFormats.png;

				// The PNG quality argument of 100 has no effect on lossless PNG output. A false
				// return from compress or an IOException returns false, and the stream is closed
				// in finally in every case.
				File tFileWriter = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
						WorkstepDocumentHandler.mWorkstepDocument.getPath4Saving2Disk() + "." + tGfxFormat.toString());
				FileOutputStream tFileOutputStream = null;
				try
				{
					tFileOutputStream = new FileOutputStream(tFileWriter);
					if (!tInitialMutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, tFileOutputStream))
					{
						return false;
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					return false;
				} finally
				{
					GeneralUtils.closeQuietly(tFileOutputStream);
				}

				// get the currentitem
				int tCurrentPositionInVector =
						WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(
								WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
								WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);

				BitmapReference tBitmapReference =
						WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(tCurrentPositionInVector);
				// point the bitmapreference to the new file
				tBitmapReference.setCached2Disk(true);
				tBitmapReference.setPath2File(tFileWriter.getAbsolutePath());
			}

			// Set here as well because the standalone path passes its request data straight in.
			aWebServiceRequestData.mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;

			if (!AppContext.isStandaloneApp())
			{
				aWebServiceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
			}
			// link the cached workstep document with this workflow action
			WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(aWebServiceRequestData);

			// now we write the freehandannotation locally... we add all the freehandannotations

			for (FreehandAnnotation tFreehandAnnot : aWebServiceRequestData.mFreehandAnnotations)
			{
				// Every annotation is recorded, whatever its page, unlike the painting step above.
				WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineFreehandAnnotate(
						tFreehandAnnot);
			}

			ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

			// save workstep to file
			WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);
			// Set in both modes. Outside standalone mode it is handled at once on the calling
			// thread; the standalone thread handles it later in its UI callback.
			AppMembers.sOfflineResult = WebServiceResult.FreeHandAnnotations_v1Added;
			// we also handle the result
			if (!AppContext.isStandaloneApp())
			{
				DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(
						AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The former PDF path is computed before offlineFreehandAnnotate calls
	 * generateNewOfflineFilename, and the destination name is read again inside the thread after
	 * that call. So the source reflects the state from before this acceptance.
	 */
	private void standaloneFreehandAnnotate(WorkstepWebserviceRequestData aWebServiceRequestData)
	{
		// if textannotations were made, we need a pdf, which has already rendered text annotations
		final File tWorkstepPdfDir =
				AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
		// this is the state of the pdf before new freehand annotations are made, but there
		// could already be textannotations
		final File formerFreehandAnnotateStateStandalonePDFPath = new File(tWorkstepPdfDir,
				WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName()+ ".pdf");

		// update mBitmapRefVector at the beginning
		offlineFreehandAnnotate(aWebServiceRequestData);

		TextAnnotateHandler.offlineTextAnnotate(aWebServiceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
		// Fixed copies are taken so the background thread works on lists that later UI changes to
		// the request cannot alter.
		final ArrayList<FreehandAnnotation> tFreehandAnnotations =
				new ArrayList<FreehandAnnotation>(aWebServiceRequestData.mFreehandAnnotations);
		final ArrayList tTextAnnotations =
				new ArrayList(aWebServiceRequestData.mTextAnnotations);

		if (!tTextAnnotations.isEmpty())
		{
			// this signifies, that we first have to pop the texted document and apply freehandannotations,
			// else we just use the last from undocompressed, and apply freehandannotations
			WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
		}

		// The progress dialog uses id 55; both the success callback and the error path remove the
		// dialog with that same id.
		Bundle tBundle = new Bundle();
		tBundle.putString("progress_dialog_title",
				AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateTitle));
		tBundle.putString("progress_dialog_message",
				AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateMessage));
		tBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
		tBundle.putBoolean("progress_dialog_cancelable", false);

		// display the progress dialog
		AppContext.mCurrentActivity.showDialog(55, tBundle);

		Thread tThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Starts from the former PDF with the text annotations applied, then writes
					// the freehand annotations into the destination file.
					PdfDocument tSrcPdfDoc =
							StandaloneWorkstepHandler.getTextAnnotatedDocument(formerFreehandAnnotateStateStandalonePDFPath, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword,
									true, tTextAnnotations);

					final File tDstFile = new File(tWorkstepPdfDir,
							WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");

					StandaloneWorkstepHandler.freehandAnnotateDocument(tSrcPdfDoc,
							WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword,
							true, tFreehandAnnotations, tDstFile);


					// get pages beeing freehandannotated
					ArrayList<Integer> tPageIndicesList = new ArrayList<Integer>();
					// Collects each distinct page number once, in the order first seen.
					Iterator<FreehandAnnotation> tIter = tFreehandAnnotations.iterator();
					while (tIter.hasNext())
					{
						FreehandAnnotation tFreehandAnnotation = tIter.next();
						if (!tPageIndicesList.contains(tFreehandAnnotation.getPageNumber()))
						{
							// PdfDocuments use pages starting with 1
							tPageIndicesList.add(tFreehandAnnotation.getPageNumber());
						}
					}


					// The freshly written destination PDF is reopened so its annotated pages can
					// be rendered.
					tSrcPdfDoc = new PdfDocument(tDstFile.getAbsolutePath(),
							WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);

					File tBitmapFileWriter = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
							WorkstepDocumentHandler.mWorkstepDocument.getPath4Saving2Disk());

					String tGfxFormatString = GfxFormats.png.toString();
					String tWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
					for (int i = 0; i < tPageIndicesList.size(); i++)
					{

						// render the annotated pages new to disk with the maximum possible dpi

						PdfPageInformation tPageInfo = tSrcPdfDoc.GetPageSize(tPageIndicesList.get(i));
						// Name and vector slot use the 0-based index, page number minus one; page
						// 3 gives suffix "_2" and replaces entry 2.
						BitmapReference tBitmapReference = new BitmapReference(tWorkstepId + "_" +
								(tPageIndicesList.get(i) - 1), Calculate.getMaxPossibleDPI((float) tPageInfo.mPageSizeInPoints.mWidth,
								(float) tPageInfo.mPageSizeInPoints.mHeight, WorkstepDocumentHandler.MAX_PDFUNIT_WIDTH,
								WorkstepDocumentHandler.MAX_PDF_UNIT_HEIGHT, WorkstepDocumentHandler.mWorkstepDocument.getDefaultDocumentDPI()));

						// The file name joins the workstep save path, the workstep id and the
						// 0-based index. For workstep id W1 and page 3 it ends in
						// _WorkstepId_W1_2.png.
						tBitmapReference.setCached2Disk(true);
						String BITMAPREFERENCE_FILE_PATH = tBitmapFileWriter +
								"_WorkstepId_" + tWorkstepId + "_" +
								(tPageIndicesList.get(i) - 1) + "." + tGfxFormatString;

						// since filename is generated by docNumber and pageNumber, the mBitmapRefVector does not need to be sorted.
						// only references have to be changed
						tBitmapReference.setPath2File(BITMAPREFERENCE_FILE_PATH);
						WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.set(tPageIndicesList.get(i) - 1, tBitmapReference);


						// Renders the page at the computed maximum DPI straight to the path the
						// bitmap reference now points to.
						tSrcPdfDoc.RenderPage(tPageIndicesList.get(i),
								tBitmapReference.getDPI(),
								true, BITMAPREFERENCE_FILE_PATH);
					}
					tSrcPdfDoc.Close();

					// Back on the UI thread the stored offline result is handled, thumbnails are
					// refreshed if the list exists, and the progress dialog is removed.
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(
									AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
							if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
							{
								ThumbnailHandler.sharedInstance().mThumbnailListView.update();
							}

							AppContext.mCurrentActivity.removeDialog(55);
						}
					});
				} catch (Exception e)
				{
					// Any failure removes the progress dialog, shows a generic error, and rolls
					// the workstep back through undoWorkstep_v1 on the UI thread.
					e.printStackTrace();

					// error dialog
					AppContext.mCurrentActivity.removeDialog(55);

					Bundle tDialogExtras = new Bundle();
					tDialogExtras.putString("TITLETEXT",
							AppContext.mResources.getString(R.string.error_generic));
					tDialogExtras.putString("MESSAGETEXT",
							AppContext.mResources.getString(R.string.error_freehandannot_standalone_workstep));
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC,
							tDialogExtras);

					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							WorkstepDocumentHandler.undoWorkstep_v1();
						}
					});
				}
			}
		});
		tThread.start();
	}

	/**
	 * After this, sharedInstance creates a fresh instance with default state, which
	 * onCreateSavedInstanceState can then fill from saved state.
	 */
	public static void onDestroy()
	{
		sFreehandAnnotationHandler = null;
	}

	/**
	 * Each key falls back to a resource default, and a null bundle gives all defaults and an empty
	 * list. The marker mode is restored first, so the color setters repaint the spinner for that
	 * mode.
	 */
	public void onCreateSavedInstanceState(Bundle aInstanceState)
	{
		mUseMarkerMode =
				(aInstanceState != null && aInstanceState.containsKey("freehand_markerMode_config")) ?
						aInstanceState.getBoolean("freehand_markerMode_config") :
						false;

		setPickedColor(
				(aInstanceState != null && aInstanceState.containsKey("freehand_annotation_picked_color")) ?
						aInstanceState.getInt("freehand_annotation_picked_color") :
						AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_color));
		setPickedHighlightColor(
				(aInstanceState != null && aInstanceState.containsKey("freehand_annotation_picked_highlightcolor")) ?
						aInstanceState.getInt("freehand_annotation_picked_highlightcolor") :
						AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_highlightcolor));

		setPenWidth(
				(aInstanceState != null && aInstanceState.containsKey("freehand_annotation_pen_width")) ?
						aInstanceState.getInt("freehand_annotation_pen_width") :
						AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_width));

		setHighlightPenWidth(
				(aInstanceState != null && aInstanceState.containsKey("freehand_annotation_highlightpen_width")) ?
						aInstanceState.getInt("freehand_annotation_highlightpen_width") :
						AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_highlight_width));

		mFreehandAnnotations =
				(aInstanceState != null && aInstanceState.containsKey("freehand_annotations_list")) ?
						aInstanceState.<FreehandAnnotation>getParcelableArrayList(
								"freehand_annotations_list") :
						new ArrayList<FreehandAnnotation>();
		// Refreshes button states and spinner visibility for the restored list and mode.
		FreehandAnnotationHandler.this.updateFreehandAnnotationButtons();
	}

	/**
	 * Uses the same keys that onCreateSavedInstanceState reads; the annotation list is stored as a
	 * parcelable list.
	 */
	public void onSaveInstanceState(Bundle aBundle)
	{
		aBundle.putInt("freehand_annotation_picked_color", mFreehandAnnotationUsedColor);
		aBundle.putInt("freehand_annotation_picked_highlightcolor", mFreehandAnnotationUsedHighlightColor);
		aBundle.putInt("freehand_annotation_pen_width", mFreehandAnnotationUsedWidth);
		aBundle.putInt("freehand_annotation_highlightpen_width", mFreehandAnnotationUsedHighlightWidth);
		aBundle.putParcelableArrayList("freehand_annotations_list", mFreehandAnnotations);
		aBundle.putBoolean("freehand_markerMode_config", mUseMarkerMode);
	}

	/**
	 * The same keys go into the retained map; ints and the boolean are boxed, and the annotation
	 * list is stored by reference.
	 */
	public void onRetainCustomNonConfigurationInstance(HashMap<String, Object> aRetainMembers)
	{
		aRetainMembers.put("freehand_annotation_picked_color", mFreehandAnnotationUsedColor);
		aRetainMembers.put("freehand_annotation_picked_highlightcolor", mFreehandAnnotationUsedHighlightColor);
		// features
		aRetainMembers.put("freehand_annotation_pen_width", mFreehandAnnotationUsedWidth);
		aRetainMembers.put("freehand_annotation_highlightpen_width", mFreehandAnnotationUsedHighlightWidth);
		// data
		aRetainMembers.put("freehand_annotations_list", mFreehandAnnotations);
		aRetainMembers.put("freehand_markerMode_config", mUseMarkerMode);
	}

	// ++++++++++++ INNER CLASSES ++++++++++++++++++++++++++

	public class FreehandAnnotationPenWidthSelectListener implements AdapterView.OnItemSelectedListener
	{
		/**
		 * Position i selects entry i of freehand_annotation_pen_width, the same array the
		 * spinner's PenWidthAdapter uses; when nothing is selected the width is left unchanged.
		 */
		@Override
		public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId)
		{
			int[] tPenWidthValues =
					AppContext.mResources.getIntArray(R.array.freehand_annotation_pen_width);
			setPenWidth(tPenWidthValues[aPosition]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> aParent)
		{

		}
	}

	public class FreehandAnnotationHighlightPenWidthSelectListener implements AdapterView.OnItemSelectedListener
	{
		/**
		 * Same mapping for marker mode over freehand_annotation_highlightpen_width, storing the
		 * result through setHighlightPenWidth.
		 */
		@Override
		public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId)
		{
			int[] tPenWidthValues =
					AppContext.mResources.getIntArray(R.array.freehand_annotation_highlightpen_width);
			setHighlightPenWidth(tPenWidthValues[aPosition]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> aParent)
		{

		}
	}
}
