package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import com.evberel.enums.InputMode;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.Fonts;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Document screen activity. It toggles the action bar and system navigation bar in overlay mode
 * and forwards permission and multi-window callbacks. Its inner listeners apply spinner choices to
 * the text input and to the selected text annotation.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener,
                SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener
{
	/**
	 * Holds the one pending auto-hide of the overlay bars. It is replaced each time the bars are
	 * shown.
	 */
	private Timer   mAlarmTimer_OverlayActionBar;
	
	
	@SuppressLint("InlinedApi")
	public void setActionAndNavigationBarVisibility(boolean visible)
	{
		if(visible)
		{
			getSupportActionBar().show();
			// The action bar height is truncated to whole pixels. It becomes the drawer's top
			// margin so the drawer starts below the visible bar.
			final int mActionBarHeight = (int)AppContext.mResources.getDimension(R.dimen.abc_action_bar_default_height_material);
			
			// Auto-hide is scheduled only when an overlay option is on. Otherwise the action bar
			// simply stays shown.
			if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar) ||
					AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar))
			{
				if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar) && NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
				{
					// Set dynamically new margins to the navigation drawer, because 
					// the actionbar was shown again
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, mActionBarHeight, 0, 0);
				}
				
				if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar))
					showNavigationBar();
	
				// ActionBar nach der konfigurierten Zeit automatisch wieder verschwinden lassen
				if(mAlarmTimer_OverlayActionBar != null)
				{
					// An earlier timer is cancelled so only the latest show counts. Without this,
					// an older timer could hide the bars before the new visible period ends.
					mAlarmTimer_OverlayActionBar.cancel();
					mAlarmTimer_OverlayActionBar.purge();
				}
				
				// The delay is the configured visible time in milliseconds. For example, 3000
				// hides the bars three seconds after the last show.
				mAlarmTimer_OverlayActionBar = new Timer();
				mAlarmTimer_OverlayActionBar.schedule(new TimerTask()
				{
					public void run()
					{
						// Timer tasks run on a background thread. The bar and drawer changes must
						// run on the UI thread, so they are posted to the current activity.
						AppContext.mCurrentActivity.runOnUiThread(new Runnable ()
						{
							public void run()
							{
								// The config is checked again when the timer fires. The action bar
								// is hidden only in overlay action bar mode.
								if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar))
								{
									getSupportActionBar().hide();
									
									if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
									{
										// Set dynamically new margins to the navigation drawer, because 
										// the actionbar was hidden
										NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, 0, 0, 0);
									}
								}
								
								// If there is no document view, the mode counts as None, so the
								// navigation bar may be hidden.
								InputMode actInputMode = AppMembers.sDocumentView != null ? AppMembers.sDocumentView.getActInputMode() : InputMode.None;
								
								// Wenn Annotationsmodus, dann Navigationbar auch nicht verschwinden lassen!
								if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar) &&
									(actInputMode == InputMode.None || actInputMode == InputMode.DocumentLock))
								{
									hideNavigationBar();
								}
							}
						});
					}
				}, AppContext.mResources.getInteger(R.integer.pref_default_overlay_actionbar_visible_millis));
			}
		}
		else
		{
			// ActionBar ausblenden
			getSupportActionBar().hide();
			
			if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar) && NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
			{
				// Set dynamically new margins to the navigation drawer, because 
				// the actionbar was hidden
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, 0, 0, 0);
			}
			
			// The navigation bar stays visible in annotation modes. It is hidden only in None or
			// DocumentLock.
			InputMode actInputMode = AppMembers.sDocumentView != null ? AppMembers.sDocumentView.getActInputMode() : InputMode.None;
			
			// Wenn Annotationsmodus, dann Navigationbar auch nicht verschwinden lassen!
			if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar) &&
				(actInputMode == InputMode.None || actInputMode == InputMode.DocumentLock))
			{
				hideNavigationBar();
			}
		}
	}
	
	
	public void showNavigationBar()
	{
		try
		{
			// Setting only IMMERSIVE_STICKY clears HIDE_NAVIGATION, which brings the navigation
			// bar back.
			findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch(Exception e)
		{
			SIGNificantLog.e("Showing navigation bar again failed!", e);
		}
	}
	
	
	public void hideNavigationBar()
	{
		// Without the overlay navigation bar, the system bars are only dimmed. With it, the bar is
		// hidden, and a swipe shows it again only for a moment.
		int visibilityFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		
		if(AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar))
			visibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		try
		{
			findViewById(android.R.id.content).setSystemUiVisibility(visibilityFlags);
		} catch(Exception e)
		{
			SIGNificantLog.e("Hiding navigation bar failed!", e);
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// The framework call runs first, then the result goes to the shared permissions handler.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	
	public void showInfoGuide()
	{
		// show infoguide (if not a standalone app)
		if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this) && !AppContext.isStandaloneApp()) {
			// The guide is shown only when all required permissions are granted, the app is not
			// standalone, and the preference is on.
			if (AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_showinfoguide), getResources().getBoolean(R.bool.pref_default_showinfoguide))) {
				InputStream fis = getResources().openRawResource(R.raw.infoguide);
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(fis));
					byte[] buffer = new byte[fis.available()];
					fis.read(buffer);
					// The bytes are decoded with the platform default charset.
					String infoguideString = new String(buffer);
					AppMembers.sInfoGuide = new SpannableString(infoguideString);
					// Web URLs in the guide text become clickable links before dialog 12 shows it.
					Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
					if (AppMembers.sInfoGuide != null)
						showDialog(12);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					GeneralUtils.closeQuietly(br);
				}
			}
		}
	}
	
	
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
	{
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
	}
	
	
	public class FontSizeSelectListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			int newFontSize = 0;
			int[] arrayFontSizeValues = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);
			
			// A position outside the size array falls back to the default annotation font size.
			if(pos >= 0 && pos < arrayFontSizeValues.length)
				newFontSize = arrayFontSizeValues[pos];
			else
				newFontSize=AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
			
			// Sizes are compared after rounding to whole pixels, so a change smaller than that is
			// ignored.
			if(AppMembers.sDocumentView.getCurView() != null && 
					(AppMembers.sDocumentView.isAktTextAnnotationSelected() == false ||
					Math.round(AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) != 
					Math.round(Calculate.Points2Pixel(newFontSize, WorkstepDocumentHandler.mWorkstepDocument.getCurrentDPI()))))
			{
				if(AppMembers.sDocumentView.isAktTextAnnotationSelected())
				{
					float newDocTextSize = Calculate.Points2Pixel(newFontSize, AppMembers.sDocumentView.getCurView().mDPI);
					
					// Wenn neue gewaehlte Schriftgroesse anders als die alte ist, dann Datum auf aktuelles setzen!
					if(Math.abs(newDocTextSize - AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) >= 0.1)
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
					
					AppMembers.sDocumentView.mAktTextAnno.mDocTextSize = newDocTextSize; 
		            // The screen size is the document size times the current zoom. For example, 20
		            // px at scale 1.5 gives 30 px.
		            AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize = 
		            		AppMembers.sDocumentView.mAktTextAnno.mDocTextSize * TouchImageView.getScaleFromMatrix(AppMembers.sDocumentView.getCurMatrix());
		            AppMembers.sDocumentView.mAktTextAnno.mPaint.setTextSize(AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize);
		            // Text rects are rebuilt after every size change so layout and hit areas match
		            // the new size.
		            AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
		            
					AppMembers.sDocumentView.invalidate();
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing.
		}
	}
	
	
	public class FontSelectListener implements AdapterView.OnItemSelectedListener
	{
		
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			EditText textInput = (EditText) findViewById(R.id.textinput);
            Button boldButton = (Button) findViewById(R.id.boldButton);
            Button italicButton = (Button) findViewById(R.id.italicButton);
            
            String[] arrayFontNames = getResources().getStringArray(R.array.font_namesValuesArray);
            String[] arrayFontFamilyNames = getResources().getStringArray(R.array.font_familynameValuesArray);

            Typeface aktBoldButtonTypeface = boldButton.getTypeface();
            Typeface aktItalicButtonTypeface = italicButton.getTypeface(); 
            String aktSelectedFontName;
            String aktSelectedFontNameFamilyTypeface;
            Typeface aktSelectedTypeface;
            int aktSelectedFontTypefaceStyle;
            
            // The style value follows the Typeface constants: bold adds 1 and italic adds 2. For
            // example, bold and italic together give 3 (BOLD_ITALIC).
            aktSelectedFontTypefaceStyle = 0;
            try
            {
            	if(aktBoldButtonTypeface != null)
            	{
	            	if(aktBoldButtonTypeface.isBold())
	            		aktSelectedFontTypefaceStyle++;
            	}
            	if(aktItalicButtonTypeface != null)
            	{
		            if(aktItalicButtonTypeface.isItalic())
		            	aktSelectedFontTypefaceStyle += 2;
            	}
            } catch(Exception ex)
            {
            	SIGNificantLog.e("Significant", "DocumentImage, FontSelectListener, onItemSelected, bei italic/bold, exception: " + ex.getLocalizedMessage(), ex);
            }

            // pos indexes both the name array and the family array, so the two must match in order
            // and count.
            aktSelectedFontName = arrayFontNames[pos]; 
            aktSelectedFontNameFamilyTypeface = arrayFontFamilyNames[pos]; 
            aktSelectedTypeface = Fonts.getFontFromFontFamilyName(aktSelectedFontNameFamilyTypeface, aktSelectedFontTypefaceStyle);

            textInput.setTypeface(aktSelectedTypeface);
            textInput.setTag(R.id.TypefaceFontName, aktSelectedFontName );
            textInput.setTag(R.id.FontfamilyName, aktSelectedFontNameFamilyTypeface);

            // Font names are compared ignoring case.
            if(AppMembers.sDocumentView.mAktTextAnno.mTypefaceString != null &&
            	(AppMembers.sDocumentView.isAktTextAnnotationSelected() == false ||
            	AppMembers.sDocumentView.mAktTextAnno.mTypefaceString.equalsIgnoreCase(aktSelectedFontName) == false))
            {
				if(AppMembers.sDocumentView.isAktTextAnnotationSelected())
				{			
					// Wenn neuer gewaehlte Schrifttype anders als der alte ist, dann Datum auf aktuelles setzen!
					if(aktSelectedFontNameFamilyTypeface != null &&
						aktSelectedFontNameFamilyTypeface.isEmpty() == false &&
						aktSelectedFontNameFamilyTypeface.equals(AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName) == false)
					{
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
					}
					
	            	AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(aktSelectedTypeface);
	            	AppMembers.sDocumentView.mAktTextAnno.mTypefaceString = aktSelectedFontName;
	            	AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName = aktSelectedFontNameFamilyTypeface;
	            	AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
		            
					AppMembers.sDocumentView.invalidate();				
				}
            }
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing.
		}
	}
	
	
	public class FontColorSelectListener implements AdapterView.OnItemSelectedListener
	{
		
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
            EditText textInput = (EditText) findViewById(R.id.textinput);
            
            int[] arrayColorPaletteValues = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
            // pos indexes the palette directly, so the spinner entries must match the palette in
            // order and count.
            int aktSelectedColor = arrayColorPaletteValues[pos];

            // The input field takes the color whether or not an annotation is selected.
            textInput.setTextColor(aktSelectedColor);
            
            if(AppMembers.sDocumentView.mAktTextAnno.mPaint != null &&
       			(AppMembers.sDocumentView.isAktTextAnnotationSelected() == false ||
       			AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor() != aktSelectedColor))
            {
            	if(AppMembers.sDocumentView.isAktTextAnnotationSelected())
            	{
					// Wenn neuer gewaehlte Farbe anders als die alte ist, dann Datum auf aktuelles setzen!
					if(aktSelectedColor != AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor())
						AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
					
            		AppMembers.sDocumentView.mAktTextAnno.mPaint.setColor(aktSelectedColor);
					AppMembers.sDocumentView.invalidate();				
            	}
            }
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			// Do nothing.
		}
	}
}
