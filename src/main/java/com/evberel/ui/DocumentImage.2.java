package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.evberel.enums.InputMode;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.SyncStateClicker;
import com.evberel.inapp.IABManager;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Zeigt View für das Workstep-Document an.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener {

	/**
	 * Handles results of async background tasks
	 */
	public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler = new ConfigChangeAwareAsyncTaskHandler();
	/**
	 * Current async web service task
	 */
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask = null;
	/**
	 * Show a message, if the user obscured a view of this activity via touch event.
	 */
	private boolean mHasBeenNotifiedThatViewIsObscured = false;
	/**
	 * Only the first focus change of this instance is passed to the navigation drawer handler.
	 */
	private boolean mHasWindowFocusChangedOnce = false;


	@Override
	@SuppressLint("NewApi")
	protected void onResume() {

		super.onResume();

		LocationHandler.onResume();
		SIGNificantLog.d("Documentimage, onResume!");
		// The static current activity references are set again in onStart, onResume, onNewIntent
		// and onActivityResult, so global helpers always reach the instance that is in front.
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;

		// Cleared on every resume so the obscured view message can be shown again.
		this.mHasBeenNotifiedThatViewIsObscured = false;

		doAppSetup();
		IABManager.sharedInstance().connect();
		PermissionsHandler.sharedInstance().onResume(this);
		SdkManager.sharedInstance().removeExpiredWorksteps();

		NavigationDrawerHandler.sharedInstance().onResume(this);
		this.invalidateOptionsMenu();

		// Action and navigation bars are shown only with no input mode or in document lock mode
		// and hidden in every other mode.
		if (AppMembers.sDocumentView != null) {
			InputMode actInputMode = AppMembers.sDocumentView.getActInputMode();
			setActionAndNavigationBarVisibility((actInputMode == InputMode.None) || (actInputMode == InputMode.DocumentLock));
		}

		if (FeatureDetector.hasTabletDisplay()) {
			// On tablets in landscape the drawer is hidden on resume unless it is enabled for that
			// orientation.
			if ((AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape())) {
				NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
			}
		}

		SIGNificantLog.d("Documentimage, onResume Ende!");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		NavigationDrawerHandler.sharedInstance().onPostCreate(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// The thumbnail list is updated on every focus change, gained or lost.
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.update();
		}

		if (!mHasWindowFocusChangedOnce) {
			NavigationDrawerHandler.sharedInstance().onWindowFocusChanged(hasFocus);
		}

		// Set after the first call whether focus was gained or lost.
		mHasWindowFocusChangedOnce = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		NavigationDrawerHandler.sharedInstance().onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	private void setupActionBar() {

		

		ActionBar actionBar = getSupportActionBar();
		Drawable drawable = ContextCompat.getDrawable(DocumentImage.this, R.drawable.ic_navigation_drawer);
		int navDrawerIndicatorColor = ContextCompat.getColor(this, R.color.nav_drawer_indicator);
		// With the same colour as multiplier and addend, each channel becomes src * c / 255 + c,
		// clamped at 255; a black pixel turns into exactly c.
		drawable.setColorFilter(new LightingColorFilter(navDrawerIndicatorColor, navDrawerIndicatorColor));
		
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.pref_default_show_app_title));
		// In document viewer only mode the home button, up arrow and logo are all disabled.
		actionBar.setHomeButtonEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
		
		// Berücksichtigung der Einstellung für Overlay ActionBar
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
			// BOTTOM_TOP puts the start colour at the bottom and the end colour at the top.
			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] {ContextCompat.getColor(this, R.color.actionbar_color_start_overlay), ContextCompat.getColor(this, R.color.actionbar_color_end_overlay)});
		    actionBar.setBackgroundDrawable(gradient);
		    // ColorDrawable(0) is fully transparent, so no stacked bar background is drawn over
		    // the gradient.
		    actionBar.setStackedBackgroundDrawable(new ColorDrawable(0));
		    setActionAndNavigationBarVisibility(true);
		}

		actionBar.setDisplayHomeAsUpEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
		actionBar.setDisplayUseLogoEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());

		// Workstep Status initialisieren
		if (AppContext.isClientApp()) {
			SyncStateManager.sharedInstance().setSupportActionBar(actionBar);

			SyncStateClicker syncStateClicker = new SyncStateClicker();
			
			// The sync state button and spinner are created only when this setting is on; both
			// share one click listener.
			if (getResources().getBoolean(R.bool.pref_default_show_sync_state_icon)) {
				// Statusbutton für den syncstate
				ImageButton syncStateButton = new ImageButton(this);
				syncStateButton.setBackgroundColor(Color.TRANSPARENT);
				syncStateButton.setOnClickListener(syncStateClicker.mOnClickListener);
				// Caching der ImageButton und ProgressBar im SyncStateManager.
				SyncStateManager.sharedInstance().setSyncStateButton(syncStateButton);

				ProgressBar syncStateActivityCircle = new ProgressBar(this);
				syncStateActivityCircle.setIndeterminate(true);
				syncStateActivityCircle.setOnClickListener(syncStateClicker.mOnClickListener);
				// Multiplying by black zeroes every channel and adding the colour leaves the whole
				// spinner in that single colour, with its alpha kept.
				syncStateActivityCircle.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, ContextCompat.getColor(this, R.color.progressbar_color_indeterminate)));
				SyncStateManager.sharedInstance().setSyncStateActivityCircle(syncStateActivityCircle);
			}
		}
	}

	private void setupNavigationBar() {

		// This flag is needed for setNavigationBarColor to take effect.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigation_bar_color));
		setActionAndNavigationBarVisibility(true);

	}

	@SuppressLint("NewApi")
	private void disableStrictMode() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		SIGNificantLog.d("Documentimage, onNewIntent!");
		
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;
		super.onNewIntent(intent);

		// Without setIntent, getIntent() in processIntent would still return the intent that first
		// launched this activity, not the new one.
		setIntent(intent);
		processIntent();

	}

	public void processIntent() {

		if (getIntent() == null) {
			return;
		}

		// A launch from the recents list replays the old intent, so instead of reprocessing it the
		// preserved document is reloaded and the intent is ignored.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			SIGNificantLog.i("Significant", "Significant processIntent: Start from History detected. Ignoring the intent.");
			
			WorkstepDocumentHandler.loadPreservedDocumentToScreen();
			
			return;
		}
		
		// Without all required permissions nothing is loaded here; only the flag is set so the
		// intent can be processed once the permissions are granted.
		if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {

			// Stellt sicher, dass unabhängig vom Initiator (Home-Screen oder von außen) die Anwendung zum Homescreen zurückkehrt.
			AppMembers.sFinishAfterIntentProcessed = getIntent().getBooleanExtra("RETURN_AFTER_INTENT_PROCESSED", false);
			
			// Diese Abzweigung nimmt den Fall auf, dass der Intent kein Workstep Document enthält sondern Templates.
			ArrayList templates = getIntent().getParcelableArrayListExtra("com.evberel.template");
	        // The templates extra takes precedence; the workstep document is loaded from the
	        // intent only when no templates list is present.
	        if (templates != null) {
	            TemplateHandler.processTemplatesFromIntent(templates);
	        } else {
	        	WorkstepDocumentHandler.loadWorkstepDocumentFromIntent();
	        }
		} else {
			PermissionsHandler.sharedInstance().mProcessIntentAfterPermissionGranted = true;
		}
	}


	@Override
	@SuppressLint("NewApi")
	protected void onStart() {
		super.onStart();
		SIGNificantLog.d("Documentimage, onStart!");
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;

		doAppSetup();

		// The task is static and outlives the activity, so a result that finished while no
		// activity was shown is delivered here on the next start.
		if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
			sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(mAsyncWebServiceTask.mWebServiceResult, WorkstepDocumentHandler.mWorkstepDocument);
		}

		// Check ob AsyncTasks korrekt abgeschlossen wurden,
		// als Activity schon nicht mehr vorhanden.
		LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasks = ThreadPool.sharedInstance().getTasksRunning();
		if (tasks != null && !tasks.isEmpty()) {
			// Only tasks that already finished get onPostFinished; running tasks and null entries
			// are left alone.
			for(Map.Entry<String, ConfigChangeAwareAsyncTask> entry : tasks.entrySet()) {
				if (entry.getValue() != null) {
					if (entry.getValue().getStatus() == AsyncTask.Status.FINISHED) {
						entry.getValue().onPostFinished();
					}
				}
			}
		}

		// The dialog handler's fragment manager is rebound to this instance, since an earlier one
		// may be gone.
		DialogHandler.getInstance().setFragmentManager(this);

		LocationHandler.startLocationUpdates();

		// The lock check interval is recalculated only while the document is locked.
		if (SdkManager.sharedInstance().isDocumentLocked()) {
			LockPatternHandler.calculateLockCheckInterval();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocationHandler.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Überladung um spezielle Functions für diese Klasse abzudecken, z.B. spezielle dialoge, spezielle eingabemethoden
		if (AppMembers.sDocumentView == null) {
			super.onBackPressed();
			return;
		}

		// A true result means form filling mode consumed the back press.
		if (SdkManager.sharedInstance().endFormFillingMode(false)) {
			return;
		}

		// Check, ob der user gerade im Edittext ein EditText Feld verlassen will, blendet das ggf. aus
		if ((AppMembers.sDocumentView.mEditTextAnnotation != null) && (AppMembers.sDocumentView.mEditTextAnnotation.getVisibility() == View.VISIBLE)) {
			TextAnnotateHandler.cancelTextAnnotationEdit();
			return;
		}
		
		if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation) {
			FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
			return;
		}
		
		if (AppMembers.sDocumentView.getActInputMode() == InputMode.PictureAnnotation) {
			PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
			return;
		}
		
		if ((ThumbnailHandler.sharedInstance().mThumbnailListView != null) && (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE)) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			return;
		}

		if (NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen()) {
			NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		
		WorkstepDocument wsd;

		SIGNificantLog.d("Documentimage, onActivityResult!");
		
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;
		AppMembers.sIntentIsRunning = false;
		AppMembers.sOnActivityForResultCalled = true;

		DialogHandler.getInstance().setFragmentManager(this);

		switch (requestCode) {

		// Case 0: FileSelectorActivity wurde beendet
		case 0:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				SIGNificantLog.i("Significant", "onActivityResult, Activity.RESULT_CANCELED");
				break;

			case Activity.RESULT_OK:
				SIGNificantLog.i("Significant","onActivityResult, mRequestCode: " + requestCode + ", wir kommen von der dateiauswahl. lade jetzt ausgewähltes dokument: " + intent.getExtras().getString("AbsolutePath"));

				Bundle bundle = intent.getExtras();

				if (bundle.containsKey("AbsolutePath")) {
					WorkstepDocumentHandler.prepareAdhocWorkstepCreation(bundle.getString("AbsolutePath"), null, null);
				} else if (bundle.containsKey("AbsolutePaths")) {

					// Several files are accepted only while no envelope documents are waiting for
					// upload, that is, the list is null or empty; otherwise an error dialog is
					// shown.
					if ((WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload == null) || ((WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null) && (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload.isEmpty()))) {
						WorkstepDocumentHandler.prepareAdhocWorkstepCreation(bundle.getStringArrayList("AbsolutePaths"), null, null);
					} else {
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
					}
				}
				break;

			default:
				break;
			}

			FileExplorerHelper.getInstance().changeIsFileExplorerExecuted(false);
			break;


		// Signatur erfasst
		case 1:
			if (AppMembers.sDocumentView != null) {
				AppMembers.sDocumentView.setClickable(true);
			}
			switch (resultCode){
			case Activity.RESULT_OK:

				// The id of the signed workstep comes from the result intent; if the displayed
				// workstep differs or is null, the matching one is looked up and loaded.
				final String workstepId = intent.getExtras().getString("com.evberel.signature.ibundle_aktWorkstepId");
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				if ((wsd == null) || (wsd.getWorkstepId() == null) || (!wsd.getWorkstepId().equals(workstepId))) {

					SIGNificantLog.d("Currently displayed workstep is null or is not the signed one");

					// Currently displayed workstep is not the signed workstep
					// Or it is null

					// Need to find & reload the correct workstep!
					WorkstepDocument correctWorkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);

					if (correctWorkstepDocument != null) {
						// Correct workstep found. Load it.
						WorkstepDocumentHandler.mWorkstepDocument = correctWorkstepDocument;
						WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
						SIGNificantLog.d("Correct workstep found and loaded to screen.");
					}
				}
				
				if (AppMembers.sDocumentView != null) {
					
					final WorkstepDocument finalWs = wsd;
					// Posting defers the handling to the view's message queue, so it runs after
					// this callback has returned.
					AppMembers.sDocumentView.post( new Runnable() {
						  @Override
						  public void run() {
							  SignHandler.handleOnActivityResultCaptureSignature(intent, resultCode, finalWs);
						  }
					});
				}
				break;

			case Activity.RESULT_CANCELED:
				// Meldet Canceled an SDK weiter
				SIGNificantLog.d("onActivityResult, Activity.RESULT_CANCELED");
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.unsetAktRect();
					AppMembers.sDocumentView.unsetPictureRect();
                }
				
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				if ((wsd == null) || (wsd.getWorkstepId() == null)) {
					SIGNificantLog.d("onActivityResult, REQUESTCODECAPTURE, workstep document oder workstepid sind null!");
				} else {
					SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), AppMembers.sDocumentView.mAktRect.mId, resultCode);
				}
				// Cancelling stops and unpauses auto stepping before moving on, so the next step
				// is not taken in the paused state.
				AutoSteppingHandler.sAutostepping = false;
				AutoSteppingHandler.sAutosteppingPaused = false;
				AutoSteppingHandler.autoStepNext();
				break;

			// These result codes are not RESULT_OK or RESULT_CANCELED; the SDK is told the
			// document was loaded and auto stepping continues.
			case 1:
			case 2:
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				SdkManager.sharedInstance().onDocumentLoadedToScreen(wsd != null ? wsd.getWorkstepIdOnServer() : null, false);
				AutoSteppingHandler.autoStepNext();
				break;

			default:
				break;
			}
			break;

		// Remote signiert
		case 11:
			if (AppMembers.sDocumentView != null) {
				AppMembers.sDocumentView.setClickable(true);
			}
			switch (resultCode){
			case Activity.RESULT_OK:
				// Meldet ok an SDK weiter
				if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null)) {
					SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), AppMembers.sDocumentView.mAktRect.mId, resultCode);
				}
				break;
				
			case Activity.RESULT_CANCELED:
				// Meldet Canceled an SDK weiter
				SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.unsetAktRect();
                }
				
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				if ((wsd == null) || (wsd.getWorkstepId() == null)) {
					SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: workstep document or workstepid is null!");
				} else {
					SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), AppMembers.sDocumentView.mAktRect.mId, resultCode);
				}
				AutoSteppingHandler.sAutostepping = false;
				AutoSteppingHandler.sAutosteppingPaused = false;
				AutoSteppingHandler.autoStepNext();
				break;

			case 2:
				AutoSteppingHandler.autoStepNext();
				break;

			default:
				break;
			}
			break;
			
		// Anhänge und angefügte Dateien
		case 3:
		case 5:
		case 6:
			AttachAndAppendHandler.onActivityResult(requestCode, resultCode, intent);
			break;
			
		// Bildannotationen
		case 12:
		case 13:
			PictureAnnotationHandler.onActivityResult(requestCode, resultCode, intent);
			break;
			
		// QR-Code
		case 15:
			QrCodeHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
			break;

		// Dateiexplorer
		case 16:
			FileExplorerHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
			break;

	    // (De)activate runtime permissions
		case 17:

			// Only the first used permission of the READ_EXTERNAL_STORAGE type is taken; if there
			// is none, this request code does nothing.
			UsedPermission externalStoragePermission = null;

			// Look for the "/sdcard" permission to compute on:
			if (PermissionsHandler.sharedInstance().mUsedPermissions != null) {

				for (UsedPermission up : PermissionsHandler.sharedInstance().mUsedPermissions) {

					if (up.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						externalStoragePermission = up;
						break;
					}
				}
			}

			if (externalStoragePermission != null) {

				// The current grant state is queried per permission name and fed to
				// onRequestPermissionsResult as if it came from a permission request; grantResults
				// has one entry per name, in the same order.
				int[] grantResults = new int[externalStoragePermission.mPermissionNames.length];

				for (int index = 0; index < externalStoragePermission.mPermissionNames.length; index++) {
					grantResults[index] = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, externalStoragePermission.mPermissionNames[index]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				}

				PermissionsHandler.sharedInstance().onRequestPermissionsResult(externalStoragePermission.mRequestCode, externalStoragePermission.mPermissionNames, grantResults, true);
			}
			break;

		// Geräte-UUID
		case 14:

			// The device UUID is created only when the result is OK and the permissions for it are
			// present.
			if ((resultCode == Activity.RESULT_OK) && PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
				new DeviceUuidFactory(this);
			}
			break;

		// Sperrmuster
		case 8:
		case 9:
			LockPatternHandler.onActivityResult(requestCode, resultCode, intent);
			break;

		default:
			switch (resultCode) {
			case Activity.RESULT_OK:
				SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_OK, requestcode: " + requestCode);
				break;
				
			case Activity.RESULT_CANCELED:
				SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_CANCELED");
				break;
				
			default:
				break;
			}
			break;
		}

		// Called after the own handling so the base class can still dispatch the result to
		// fragments.
		super.onActivityResult(requestCode, resultCode, intent);


	}


}
