/*
 * A dialog fragment that lets the user pick a drawing color, either from a hue wheel with
 * saturation, value and alpha seek bars or from a grid of preset colors, and hands the confirmed
 * color to the freehand annotation handler. onCreateDialog takes its starting color and mode from
 * saved state, or else from the handler. It then finds the views and wires their listeners. Each
 * control rebuilds mPickedColor from the HSV and alpha fields and refreshes the two preview
 * swatches. mBackupPickedColor is the color to fall back to: OK stores the picked color in the
 * handler, Cancel restores the backup, and marker mode swaps the regular grid and alpha bar for a
 * highlight grid.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.ColorPickerView;

public class ColorPickerDialog extends DialogFragment {
	private Dialog mColorPickerDialog;

	/**
	 * The working ARGB color shown in the main swatch; the four fields below hold it as hue,
	 * saturation, value and alpha so one component can change and the color be rebuilt from the
	 * rest.
	 */
	private int mPickedColor;
	private float mColorHue;
	private float mColorSaturation;
	private float mColorValue;
	private int mColorAlpha;
	/**
	 * Color the "previous" swatch shows and that Cancel or a tap on that swatch restores.
	 */
	private int mBackupPickedColor;

	private TextView mColorPreview;
	private TextView mColorPreviewPrev;

	private TextView mColorSaturarionText;
	private TextView mColorValueText;
	private TextView mColorAlphaText;

	private GridView  mPredefinedColorsGrid;
	private GridView  mPredefinedHighlightColorsGrid;
	private LinearLayout mSaturationValueLayout;
	private ColorPickerView mColorHuePickView;
	private SeekBar   mColorAlphaSeekBar;
	private SeekBar   mColorSaturarionSeekBar;
	private SeekBar   mColorValueSeekBar;
	/**
	 * True when picking a highlight color: hides the alpha bar and regular grid, shows the
	 * highlight grid, and makes OK set the highlight color.
	 */
	private boolean   mMarkerModeOnly = false;

	/**
	 * Stores the color in the fragment arguments under the same "pickedColor" key that
	 * onSaveInstanceState writes.
	 */
	public static ColorPickerDialog newInstance(int pickedColor) {
		ColorPickerDialog dialogFragment = new ColorPickerDialog();
		Bundle  bundle = new Bundle();
		bundle.putInt("pickedColor", pickedColor);
		dialogFragment.setArguments(bundle);

		return dialogFragment;
	}

	/**
	 * Like the one-argument form, but also stores the marker flag under the key used for saved
	 * state.
	 */
	public static ColorPickerDialog newInstance(int pickedColor, boolean markerModeOnly) {
		ColorPickerDialog dialogFragment = new ColorPickerDialog();
		Bundle  bundle = new Bundle();
		bundle.putInt("pickedColor", pickedColor);
		bundle.putBoolean("freehand_markerMode", markerModeOnly);
		dialogFragment.setArguments(bundle);

		return dialogFragment;
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int usedColorReference =  FreehandAnnotationHandler.sharedInstance().getUsedColor();
		boolean markerModeUsed = FreehandAnnotationHandler.sharedInstance().isMarkerModeUsed();

		boolean useSimpleColorPicker = AppContext.mPreferences.getBoolean(
				AppContext.mResources.getString(R.string.pref_key_use_simple_color_picker),
				AppContext.mResources.getBoolean(R.bool.pref_default_use_simple_color_picker));

		// Saved state wins over the handler, so a recreated dialog keeps the mode and color the
		// user was working with.
		mMarkerModeOnly = (savedInstanceState != null && savedInstanceState.containsKey("freehand_markerMode")) ?
			savedInstanceState.getBoolean("freehand_markerMode") : markerModeUsed;
		
		if(savedInstanceState != null && savedInstanceState.containsKey("pickedColor"))
		{
			usedColorReference = savedInstanceState.getInt("pickedColor");
		}

		mPickedColor = usedColorReference;
		// Backup starts equal to the opening color, so the previous swatch first shows what the
		// dialog opened with.
		mBackupPickedColor = mPickedColor;

		AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
		builder.setTitle(AppContext.mResources.getString(R.string.color_picker_dialog_title));

      final View view = AppContext.getLayoutInflater(true).inflate(R.layout.dialog_color_pick_layout, null);
      builder.setView(view);

		mColorHuePickView = (ColorPickerView)view.findViewById(R.id.color_picker_wheel);
		mColorHuePickView.setOnColorHueChangeListener(mColorHueChangeListener);
		// The simple picker hides the wheel and the saturation/value bars, leaving only the grids
		// and alpha bar.
		mColorHuePickView.setVisibility(useSimpleColorPicker ? View.GONE : View.VISIBLE);

		mSaturationValueLayout = (LinearLayout)view.findViewById(R.id.color_picker_seekbar_container);
		mSaturationValueLayout.setVisibility(useSimpleColorPicker ? View.GONE: View.VISIBLE);

		mColorAlphaSeekBar = (SeekBar)view.findViewById(R.id.color_picker_alpha_seekbar);
		mColorAlphaSeekBar.setOnSeekBarChangeListener(mAlphaChangeListener);
		// In marker mode the alpha bar is disabled and hidden, so alpha stays whatever
		// setPickedColor takes from the color.
		mColorAlphaSeekBar.setEnabled(!mMarkerModeOnly);
		mColorAlphaSeekBar.setVisibility(mMarkerModeOnly ? View.GONE : View.VISIBLE);

	    mColorSaturarionSeekBar = (SeekBar)view.findViewById(R.id.color_picker_saturation_seekbar);
		mColorSaturarionSeekBar.setOnSeekBarChangeListener(mColorSaturationChangeListener);

		mColorValueSeekBar = (SeekBar)view.findViewById(R.id.color_picker_value_seekbar);
		mColorValueSeekBar.setOnSeekBarChangeListener(mColorValueChangeListener);

		mColorPreview = (TextView)view.findViewById(R.id.color_picker_color_preview);
		mColorPreviewPrev = (TextView)view.findViewById(R.id.color_picker_color_preview_old);

		mColorPreview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the current swatch makes it the new backup, so both swatches then show
				// the same color.
				setPickedColor(mPickedColor, true);
			}
		});

		mColorPreviewPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the previous swatch restores the backup color but leaves the backup
				// itself unchanged.
				setPickedColor(mBackupPickedColor, false);
			}
		});

		mColorSaturarionText = (TextView)view.findViewById(R.id.color_picker_saturation_text);
		mColorValueText = (TextView)view.findViewById(R.id.color_picker_value_text);
		mColorAlphaText = (TextView)view.findViewById(R.id.color_picker_alpha_text);

		mPredefinedColorsGrid = (GridView)view.findViewById(R.id.color_picker_predefined_colors_grid);
		mPredefinedColorsGrid.setAdapter(new ColorPickerPredefinedColorsAdapter(R.array.color_palette_predefined_colors));
		mPredefinedColorsGrid.setOnItemClickListener(mPredefinedColorItemClickListener);
		mPredefinedColorsGrid.setVisibility(mMarkerModeOnly ? View.GONE : View.VISIBLE);

		mPredefinedHighlightColorsGrid = (GridView)view.findViewById(R.id.color_picker_predefined_highlightcolors_grid);
		mPredefinedHighlightColorsGrid.setAdapter(
				new ColorPickerPredefinedColorsAdapter(R.array.color_palette_predefined_highlightcolors));
		mPredefinedHighlightColorsGrid.setOnItemClickListener(mPredefinedColorItemClickListener);
		mPredefinedHighlightColorsGrid.setVisibility(mMarkerModeOnly ? View.VISIBLE : View.GONE);

		// Runs after all views are found so the wheel and seek bars get positioned; the bars'
		// listeners then see fromUser false and only refresh labels.
		setPickedColor(mPickedColor, true);

		String saturationText = String.format(
				AppContext.mResources.getString(R.string.color_picker_saturation_text),
				mColorSaturarionSeekBar.getProgress());
		String valueText = String.format(
				AppContext.mResources.getString(R.string.color_picker_value_text),
				mColorValueSeekBar.getProgress());
		// The alpha label shows the real alpha, not the seek-bar progress, which is offset by the
		// minimum alpha.
		String alphaText = String.format(
				AppContext.mResources.getString(R.string.color_picker_alpha_text),
				mColorAlpha);

		mColorSaturarionText.setText(saturationText);
		mColorValueText.setText(valueText);
		mColorAlphaText.setText(alphaText);

		builder.setNegativeButton(AppContext.mResources.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel only reverts the working color; the handler keeps its old color.
				mPickedColor = mBackupPickedColor;
		  }
		});

		builder.setPositiveButton(AppContext.mResources.getString(R.string.okText), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mBackupPickedColor = mPickedColor;

					// Marker mode routes the result to the highlight color; otherwise the regular
					// pen color is set.
					if(mMarkerModeOnly)
					{
						FreehandAnnotationHandler.sharedInstance().setPickedHighlightColor(mPickedColor);
					}
					else
					{
						FreehandAnnotationHandler.sharedInstance().setPickedColor(mPickedColor);
					}
				}
			});

		mColorPickerDialog = builder.create();

		updateColorPreview();

		return mColorPickerDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both keys are written after super so the fields survive recreation and are read back in
		// onCreateDialog.
		if(outState == null)
		{
			outState = new Bundle();
		}

		super.onSaveInstanceState(outState);

		outState.putInt("pickedColor", mPickedColor);
		outState.putBoolean("freehand_markerMode", mMarkerModeOnly);
	}

    public int getPickedColor() {
		return mPickedColor;
	}

    @Override
	public void show(FragmentManager manager, String tag) {
		// Flushing pending transactions lets findFragmentByTag see a dialog added by an earlier
		// show with the same tag, so a second copy is not added.
		manager.executePendingTransactions();
		if(manager.findFragmentByTag(tag) == null)
		{
			super.show(manager, tag);
		}

		//update our color preview:
		updateColorPreview();
	}

	/**
	 * Splits the color into HSV and alpha and pushes those into the controls; with
	 * updatePreviousColor the color also becomes the backup. Example: 0x80FF0000 gives hue 0,
	 * saturation 1, value 1, alpha 128, so the saturation and value bars go to 100.
	 */
	public void setPickedColor(int color, boolean updatePreviousColor) {
		mPickedColor = color;

		if(updatePreviousColor)
		{
			mBackupPickedColor = mPickedColor;
		}

		//update hsv values
	    float[] colorHSV = new float[3];
	    Color.colorToHSV(mPickedColor, colorHSV);
	    mColorHue = colorHSV[0];
	    mColorSaturation = colorHSV[1];
	    mColorValue = colorHSV[2];
	    mColorAlpha = Color.alpha(mPickedColor);

	    //force update of seeebars:
	    if(mColorHuePickView != null)
	    {
	    	mColorHuePickView.setColorHue(mColorHue);
	    }

	    if(mColorSaturarionSeekBar != null)
	    {
		    mColorSaturarionSeekBar.setProgress((int)(100*mColorSaturation));
	    }

	    if(mColorValueSeekBar != null)
	    {
		    mColorValueSeekBar.setProgress((int) (100 * mColorValue));
	    }

	    if(mColorAlphaSeekBar != null)
	    {
		    int alphaMinValue = AppContext.mResources.getInteger(R.integer.color_picker_alpha_min_value);
		    // The bar starts at the minimum alpha, so progress is alpha minus that minimum; with a
		    // minimum of 50, alpha 200 puts the bar at 150.
		    mColorAlphaSeekBar.setProgress(mColorAlpha - alphaMinValue);
	    }

		updateColorPreview();
	} 

	/**
	 * Null checks let show() and setPickedColor call this before the views exist.
	 */
	private void updateColorPreview()
	{
		if(mColorPreview != null)
		{
			mColorPreview.setBackgroundColor(mPickedColor);
			mColorPreview.invalidate();
		}

		if(mColorPreviewPrev != null)
		{
			mColorPreviewPrev.setBackgroundColor(mBackupPickedColor);
			mColorPreviewPrev.invalidate();
		}
	}

	/**
	 * The color comes from the holder that getView stored as the item's tag. The color being left
	 * becomes the backup before the preset is applied, so the previous swatch shows it.
	 */
	private OnItemClickListener mPredefinedColorItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PredefinedColorContainer container = (PredefinedColorContainer)view.getTag();
			if(container != null)
			{
				mBackupPickedColor = mPickedColor;
				setPickedColor(container.mColor, false);
			}
		}
	};

	private ColorPickerView.OnColorHueChangeListener mColorHueChangeListener = 
			new ColorPickerView.OnColorHueChangeListener() {

				@Override
				public void onColorHueSelectionSet(float newHue) {
					SIGNificantLog.d("onColorHueSet: " + newHue);
					applyColoring(newHue);
				}

				@Override
				public void onColorHueSelectionChanged(float newHue) {
					SIGNificantLog.d("onColorHueChanged: " + newHue);
					applyColoring(newHue);
				}

				// Only the hue changes; saturation, value and alpha are kept, and the seek bars
				// are not touched.
				private void applyColoring(float newHue) {
			    	mColorHue = newHue;
			        mPickedColor = Color.HSVToColor(mColorAlpha, new float[] {mColorHue, mColorSaturation, mColorValue});
			        updateColorPreview();
				}
			};

	private OnSeekBarChangeListener mColorSaturationChangeListener = new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags rebuild the color, so the truncated progress that setPickedColor
				// writes never feeds back into mPickedColor; the label updates either way.
				if(fromUser)
				{
					int maxValue = AppContext.mResources.getInteger(R.integer.color_picker_saturation_max_value);
					// Progress is scaled by the resource maximum, e.g. progress 50 with a maximum
					// of 100 gives saturation 0.5.
					mColorSaturation = (float)progress / maxValue;
					mPickedColor = Color.HSVToColor(mColorAlpha, new float[] {mColorHue, mColorSaturation, mColorValue});
					updateColorPreview();
				}
				
				if(mColorSaturarionText != null)
				{
					String changeText = String.format(
							AppContext.mResources.getString(R.string.color_picker_saturation_text),
							progress);
					mColorSaturarionText.setText(changeText);
				}
			}
		};

	private OnSeekBarChangeListener mColorValueChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser)
			{
				int maxValue = AppContext.mResources.getInteger(R.integer.color_picker_value_max_value);
				// Same scaling as saturation: progress divided by the resource maximum gives the
				// HSV value.
				mColorValue = (float)progress / maxValue;
				mPickedColor = Color.HSVToColor(mColorAlpha, new float[] {mColorHue, mColorSaturation, mColorValue});
				updateColorPreview();
			}
			
			if(mColorValueText != null)
			{
				String changeText = String.format(
						AppContext.mResources.getString(R.string.color_picker_value_text),
						progress);
				mColorValueText.setText(changeText);
			}
		}
	};

	private OnSeekBarChangeListener mAlphaChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int minValue = AppContext.mResources.getInteger(R.integer.color_picker_alpha_min_value);
			// Adds the minimum back so both mColorAlpha and the label use the real alpha; progress
			// 0 means the minimum alpha.
			progress += minValue;

			if(fromUser)
			{
				mColorAlpha = progress;
				mPickedColor = Color.HSVToColor(mColorAlpha, new float[] {mColorHue, mColorSaturation, mColorValue});
				updateColorPreview();
			}

			if(mColorAlphaText != null)
			{
				String changeText = String.format(
						AppContext.mResources.getString(R.string.color_picker_alpha_text),
						progress);
				mColorAlphaText.setText(changeText);
			}
		}
	};

	/**
	 * Serves one color swatch per entry of an integer-array resource; the dialog makes one for
	 * regular colors and one for highlight colors.
	 */
	public class ColorPickerPredefinedColorsAdapter extends BaseAdapter {

		private int[] mColorValues;

		public ColorPickerPredefinedColorsAdapter(int resourceArrayId)
		{
			mColorValues = AppContext.mResources.getIntArray(resourceArrayId);
		}

		@Override
		public int getCount() {
			return mColorValues != null ? mColorValues.length : 0;
		}

		@Override
		public Integer getItem(int position) {
			// Out-of-range positions or a missing array yield 0 rather than throwing.
			return (mColorValues == null || position < 0 || position >= mColorValues.length) ? 0
					: mColorValues[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their holder in the tag; the holder's color is rewritten each
			// time, so the click listener always reads the shown color.
			View output = convertView;
			PredefinedColorContainer container = null;
			if (output == null) {
				output = AppContext.getLayoutInflater(true).inflate(R.layout.color_item_layout, null);
				container = new PredefinedColorContainer();
				container.mPredefinedColorView = (ImageView) output.findViewById(R.id.color_item);
				output.setTag(container);
			} else {
				container = (PredefinedColorContainer) output.getTag();
			}

			int predefinedColor = mColorValues[position];

			container.mColor = predefinedColor;
			container.mPredefinedColorView.setBackgroundColor(predefinedColor);
			// The swatch image is made non-clickable and non-focusable so taps go to the
			// GridView's item click listener.
			container.mPredefinedColorView.setClickable(false);
			container.mPredefinedColorView.setFocusable(false);
			container.mPredefinedColorView.setFocusableInTouchMode(false);

			return output;
		}
	}

	/**
	 * Per-item holder that links a grid cell's view to the color it shows.
	 */
	static class PredefinedColorContainer {
		public int mColor;
		public ImageView mPredefinedColorView;
	}
}
