package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;
import com.evberel.enums.AppType;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.handler.WorkstepListenerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.helper.listeners.TouchImageViewPagerGestureListener;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.PdfConstants;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.productusage.HypothesisIdFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.SyncStateManager;

import exceptions.ProductLicenseException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TaskType;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.Fonts;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.listeners.SyncStateClicker;
import com.evberel.inapp.IABManager;
import com.evberel.permissions.UsedPermission;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.ui.adapters.ColorListAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.IABPurchaseDialog;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimerTask;
import org.apache.commons.lang3.ArrayUtils;


/**
 * Zeigt View für das Workstep-Document an.
 *
 * Activity that shows the workstep document. Most of its state lives in static handler fields, so
 * it saves that state twice: a Bundle for process recreation, which holds only primitives,
 * strings, Parcelables and Serializables, and a retained map that hands live objects to the next
 * instance across a configuration change.
 *
 * This class represents the presentation activity which contains the
 * TouchImageViewPager (custom zoomable and scrollable image view) widget to show one
 * or more signature documents. This activity contains the signature views,
 * buttons to forward after reading the document, sending the document via mail,
 * holding fingers on document for context menues to sign or add text
 * annotations.
 *
 * Displays an Image or multiple Pages.
 *
 * Document screen activity. It toggles the action bar and system navigation bar in overlay mode
 * and forwards permission and multi-window callbacks. Its inner listeners apply spinner choices to
 * the text input and to the selected text annotation.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener
{
	/**
	 * Compile-time constant; because it is a static final boolean, any test of it is resolved by
	 * the compiler.
	 */
	public static final boolean sIsEnterpriseVersion = false;

	/**
	 * Static so tasks retained across configuration changes report to whichever activity instance
	 * currently exists.
	 *
	 * Handles results of async background tasks
	 */
	public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler = new ConfigChangeAwareAsyncTaskHandler();

	/**
	 * Created once when the class is loaded and shared by every instance of this activity, as the
	 * async task handler above is.
	 */
	public static WorkstepListenerHandler sWorkstepListenerHandler = new WorkstepListenerHandler();

	/**
	 * Current async web service task
	 *
	 * Static, so it is shared by all instances and survives recreation of the activity.
	 */
	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask = null;

	public static ConfigChangeAwareAsyncTask sCurAsyncTask = null;

	// ~~~~~~~~~~~~~~~ don't initialize static members with a view, it will leak ~~~~~~~~~~~~~~~~~
	private static View sBtnPagePrevious = null;
	/**
	 * Reassigned in setupGuiButtons on every onCreate, so it points at the page label of the
	 * newest layout; updateNavigationBar and setUIButtonsClickable null-check it before use.
	 */
	private static TextView sBtnPage = null;
	private static View sBtnPageNext = null;

	/**
	 * Set in setupGuiButtons; updateNavigationBar shows it with the current envelope name only
	 * when the workstep document has envelopes and hides it otherwise.
	 */
	private static TextView sEnvelopeTitle = null;

	// Timer for the overlay action bar
	private Timer mAlarmTimer_OverlayActionBar = null;

	// Listener for Pinch-Zoom-Event
	private GestureDetectorCompat mImageGestureListener;

	// Menu
	private Menu mOptionsMenu;

	// language codes written right to left
	private static final Set<String> RTL;
	static {
		Set<String> rtlLanguages = new HashSet<>();
		rtlLanguages.add("ar");
		rtlLanguages.add("dv");
		rtlLanguages.add("fa");
		rtlLanguages.add("ha");
		rtlLanguages.add("he");
		rtlLanguages.add("iw");
		rtlLanguages.add("ji");
		rtlLanguages.add("ps");
		rtlLanguages.add("ur");
		rtlLanguages.add("yi");
		// Wrapped as unmodifiable once it is filled, so code that reads the set cannot change it.
		RTL = Collections.unmodifiableSet(rtlLanguages);
	}

	/**
	 * When non-null, maps a product hypothesis id to the text that onCreate puts into the feature
	 * news dialog; while null, that dialog is skipped.
	 */
	private HashMap<String, String> mHypothesisFeatureNews = null;

	// receives local "bio-verification" broadcasts
	private DocumentImageBroadcastReceiver mMessageReceiver = new DocumentImageBroadcastReceiver(DocumentImage.this);

	/**
	 * Show a message, if the user obscured a view of this activity via touch event.
	 */
	private boolean mHasBeenNotifiedThatViewIsObscured = false;

	/**
	 * Per instance, so each new activity forwards only its first window focus change to the
	 * navigation drawer handler; later focus changes just refresh the thumbnails.
	 */
	private boolean mHasWindowFocusChangedOnce = false;

	// Drag indicators for Multi-Window drops
	private ImageView mMultiWindowDropImage = null;
	private TextView mMultiWindowDropText = null;
	private RelativeLayout mMultiWindowDropIndicator = null;

	/**
	 * onDrag accepts a drag only if every MIME type in its clip description is in this list; a
	 * clip offering "application/pdf" and "image/png" is refused because of the second type.
	 */
	private List<String> mDropDataValidMimeTypes = Arrays.asList("application/pdf", "application/xml",
			"application/octet-stream", "text/xml");

	// react on any new user interaction
	@Override
	public void onUserInteraction() {
		// Keep the base behaviour first, then refresh the app lock session, so each key, touch or
		// trackball event that reaches the activity counts as activity.
		super.onUserInteraction();
		AppLockHandler.updateSession();
	}

	/**
	 * Called from onCreate, onStart and onResume, so these static values are filled again whenever
	 * the activity comes back, even if another part of the app changed them meanwhile.
	 */
	private void doAppSetup() {
		// Client apps of the enrollment or sign-on-phone kind are switched to the general app type
		// before any other setup reads it.
		if (AppContext.isClientAndEnrollmentApp() || AppContext.isClientAndSignOnPhoneApp()) {
			AppContext.setAppType(AppType.SIGNificant4Android);
		}
		TransactionInformation.mNameProductName = AppContext.getProductName();
		// The default public folder name comes from resources; initializePreferences later uses it
		// as the fallback when no folder preference is stored.
		FileHandler.sDefaultPublicsigdatafolder = getResources().getString(R.string.pref_default_sigdata_folder);
		AppMembers.sUrlKeySignificantScheme = getResources().getString(R.string.URL_KEY_SIGNIFICANT_SCHEME);
	}

	// ClickableViewAccessibility: a touch listener is set on the document view
	@SuppressLint({ "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first so the AppCompat delegate and the window exist before
		// features, content and the action bar are touched.
		super.onCreate(savedInstanceState);

		// AppContext and AppMembers are set up before anything else because the lines that follow
		// read AppContext.mPreferences and AppContext.mResources.
		AppContext.init(this);
		AppMembers.init();

		// The debug and file logging switches come from the user preferences with resource
		// defaults, while the maximum file size and file count below come from resources only.
		SIGNificantLog.sEnableDebugLog = AppContext.mPreferences.getBoolean(
				getResources().getString(R.string.pref_key_enable_debug_log),
				getResources().getBoolean(R.bool.pref_default_enable_debug_log));
		SIGNificantLog.sSaveLogs2File = AppContext.mPreferences.getBoolean(
				getResources().getString(R.string.pref_key_log_to_file),
				getResources().getBoolean(R.bool.pref_default_log_to_file));
		SIGNificantLog.sMaxLogFileSizeInKb = AppContext.mResources.getInteger(
				R.integer.pref_default_log_file_size_in_Kb);
		SIGNificantLog.sMaxFiles2Log = AppContext.mResources.getInteger(R.integer.pref_default_max_log_files);
		SIGNificantLog.sLogErrorImmediatelyToFile = AppContext.mPreferences.getBoolean(
				getResources().getString(R.string.pref_key_log_error_immediately_to_file),
				getResources().getBoolean(R.bool.pref_default_log_error_immediately_to_file));
		
		SIGNificantLog.d("Display Metrics ... " + AppContext.mContext.getResources().getDisplayMetrics().toString());

		// DialogHandler needs the fragment manager of this instance; onStart and onActivityResult
		// set it again because a recreated activity has a new manager.
		DialogHandler.getInstance().setFragmentManager(this);

		// register the receiver for local "bio-verification" broadcasts
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mMessageReceiver, new IntentFilter("bio-verification"));
		
		// Page used when a page must be restored but no workstep document exists, paired with
		// document reference 1.
		Integer defaultPageNumber = 0;
		// Points java.io.tmpdir at the app-private "files" directory from getDir, so temporary
		// files made through that property stay in private storage.
		System.setProperty("java.io.tmpdir",getDir("files",Context.MODE_PRIVATE).getPath());	

		doAppSetup();
		// The PDF library is initialised only for the standalone app type; a PDFNetException is
		// printed and startup goes on.
		if (AppContext.isStandaloneApp()) {
			try {
				PDFNet.initialize(this, R.raw.pdfnet, PdfConstants.pdfnet);
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}

		// The package's first signing certificate is fetched here but only read in the fresh-start
		// branch, where it decides the debug flag that is logged.
		PackageManager pm = this.getPackageManager();
		Signature sig = null;
		try {
			// On NameNotFoundException sig stays null, and the debug check below then keeps its
			// default of true.
			sig = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		GeneralUtils.logAppInformation(this, "Significant");

		// DeviceUuidFactory is built only when the permissions handler allows it; the instance is
		// not kept, so only what its constructor does matters here.
		if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
			new DeviceUuidFactory(this);
		}

		if (AppContext.isStandaloneApp()) {
			// The license file is read from the app's private files directory in standalone mode;
			// loadFromFile gives null when nothing usable is found.
			ProductLicense license = ProductLicense.loadFromFile(AppContext.mContext.getFilesDir().getAbsolutePath()
					+ File.separator + "license");
			if (license != null) {
				SIGNificantLog.d("ProductLicense: " + license.getIssuedTo() + "");
				try {
					// Only a license that passes checkValid is handed to LicenseHandler; an
					// invalid license or a ProductLicenseException is logged and the app carries
					// on without one.
					if (license.checkValid()) {
						LicenseHandler.setProductLicense(license);
						SIGNificantLog.d("ProductLicense IS VALID!");
					} else {
						SIGNificantLog.w("Significant", "ProductLicense is not valid!");
					}
				} catch (ProductLicenseException e) {
					e.printStackTrace();
					SIGNificantLog.w("Significant", "ProductLicense is not valid!");
				}
			} else {
				// A missing license file is only a warning; startup does not stop.
				SIGNificantLog.w("Significant", "found no ProductLicense file!");
			}
		}

		// The overlay action bar window feature has to be requested before setContentView, which
		// Android requires for window features.
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
			// overlay actionbar
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		setContentView(R.layout.documentview); // documentview.xml
        // A gray window background shows around and between pages wherever the pager does not
        // cover the window.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));

		// The drawer layout is loaded right after the content view exists, before any later code
		// looks up the drawer or its views.
		NavigationDrawerHandler.sharedInstance().loadLayout(this);

		// Only has an effect below API level 21; see brandGlowEffect.
		brandGlowEffect();

		setupNavigationBar();
		setupActionBar();
		// Bitmap decode options are set up before the pager is bound, since page bitmaps are
		// decoded after this point.
		Bitmaps.initBitmapFactoryOptions();

		// The pager is kept in a static field of AppMembers so handlers can reach it; onDestroy
		// sets it back to null.
		AppMembers.sDocumentView = (TouchImageViewPager) findViewById(R.id.DocumentViewPager);
		// ConfirmReadingHandler receives focus events for confirm-reading areas shown in the
		// pager.
		AppMembers.sDocumentView.setOnConfirmReadingFocusListener(ConfirmReadingHandler.sharedInstance());

		// Each activity instance gets a new adapter; the page data comes from the bitmap reference
		// vector set further down.
		AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter());

		// Multi-Window drop indicator
		mMultiWindowDropIndicator = findViewById(R.id.multiwindow_dragindicator_container);
		// The drop indicator views are found once and reused by onDrag on every drag event.
		mMultiWindowDropImage = mMultiWindowDropIndicator.findViewById(R.id.mulitwindow_dropindicator_image);
		mMultiWindowDropText = mMultiWindowDropIndicator.findViewById(R.id.mulitwindow_dropindicator_text);
		// Dragging from another app into this one exists from Android 7.0 (API 24), so the drag
		// listener is only set from that level on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			AppMembers.sDocumentView.setOnDragListener(this);
		}

		// getDimension already returns pixels for the current density; the cast to int drops the
		// fraction, so 12.75 becomes 12.
		float marginInDp = getResources().getDimension(R.dimen.touchimageview_pager_page_margin);
		
		AppMembers.sDocumentView.setPageMargin((int) marginInDp);

		// The drawer handler is given this activity so it can attach its view pager adapter.
		NavigationDrawerHandler.sharedInstance().setViewPagerAdapter(this);

		ThumbnailHandler.sharedInstance().setThumbnailListView();

		// Registering the pager makes a long press on it call onCreateContextMenu below.
		registerForContextMenu(AppMembers.sDocumentView);

		SIGNificantLog.i("Significant", "DocumentImage onCreate, android.os.Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);

		// Starting zoom mode: the fresh-start branch changes it to FullPage and the retained-map
		// branch takes the stored "zoom" value, which is always FullPage, so FullKeep stays only
		// when restoring from a Bundle.
		ZoomMode loadedZoomMode = ZoomMode.FullKeep;
		// Returns the map that the previous instance returned from
		// onRetainCustomNonConfigurationInstance during a configuration change; it is null on a
		// cold start and after the process was killed.
		HashMap<String, Object> bgTaskMap = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();

		// Registers this activity as preference listener, makes the pen preference consistent and
		// returns the server base URL used for a new WebService.
		String sIpAddress = initializePreferences();
		// A fresh random session id; both restore branches overwrite it with the saved id.
		AppMembers.sSessionId = GeneralUtils.generateRandomUUIDString();

		LockPatternHandler.init(this);
		SyncTimeHandler.init();
		WorkstepCounter.loadWorkstepCounterFromFile();
		LicenseCombinationHandler.sharedInstance().updateCombinationType();
		// A new factory per creation; the fresh-start branch asks it whether a new hypothesis was
		// found.
		AppMembers.sHypothesisIdFactory = new HypothesisIdFactory();

		// The three annotation tool bars start hidden; the restore branches overwrite these values
		// with the visibilities saved earlier.
		int editTextAnnotationGuiVisibility = View.GONE;
		int editFreehandAnnotationGuiVisibility = View.GONE;
		int editPictureAnnotationGuiVisibility = View.GONE;
		PdfFormField aktFormField = null;

		// Set only in the fresh-start branch when there is no saved Bundle, so the launching
		// intent is processed once rather than again on each recreation.
		boolean processIntent = false;
		// No Data from Prev Activity
		if (bgTaskMap == null) {
			// First branch: no retained map, so every object is built new from files and
			// preferences.
			SIGNificantLog.i("Significant", "DocumentImage onCreate, keine daten aus getLastCustomNonConfigurationInstance. Erzeuge alle " +
					"Objekte neu & frisch.");

			// Templates start empty here; after the branches the list is read from the file system
			// when it is still empty.
			TemplateHandler.sTemplatesList = new Bundle(); // initialisiere die template liste am anfang

			// Public data path = external storage root + separator + folder from the preferences,
			// e.g. root "/storage/x" and folder "docs" give "/storage/x/docs".
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator +
					FileHandler.sPublicsigdatafolder;

			// only with permission to access external storage
			if (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
					PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext)) {
				// Reached when write permission is granted, or when read permission is granted and
				// requestWriteExternalStoragePermission returns true; && binds before ||, so that
				// request only runs when write is not granted but read is.
				File f = new File(FileHandler.sPublicsigdatapath);
				if (!f.exists()) {
					// mkdirs returns false if the folder could not be created; then an error
					// dialog is shown and startup goes on.
					boolean res = f.mkdirs();
					if (!res) {
						SIGNificantLog.d("Significant onCreate, mkdirs ging " + res + " aus!");
						SIGNificantLog
								.e("Path: " + f + " does not exist, show error dialog.", new Exception());
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFOLDER_ERROR);
					}
				}
			}

			// extract all sample documents from raw folder
			if (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
					PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
							PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext)) {
				// Same permission condition as above; sample documents from raw resources are
				// copied only when storage can be written.
				FileHandler.copyAllSampleDocsFromRawToDisk();
			}

			SIGNificantLog.i("Significant", "oncreate, erzeuge webservice mit docid NULL neu");
			// The new WebService gets the base URL from initializePreferences plus the current
			// request header properties and custom query parameters.
			AppMembers.sWebService = new WebService(sIpAddress, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			// May open the info guide dialog; see showInfoGuide for its conditions.
			showInfoGuide();

			// signed with the Android debug certificate, or not determinable
			boolean isDebugBuild = true;
			// Stays true when there is no signature or the certificate cannot be parsed.
			if (sig != null) {
				try {
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
					// X500Principal.equals compares canonical forms, so differences in spacing or
					// letter case inside the subject name do not change the result.
					isDebugBuild = cert.getSubjectX500Principal().equals(new X500Principal("CN=Android Debug,O=Android,C=US"));
				} catch (CertificateException e) {
					e.printStackTrace();
				}
			}

			SIGNificantLog.i("Significant DocumentImage onCreate\nApp Type: " + AppContext.getAppType().toString() + ", package: " +
					AppContext.mContext.getPackageName() + "\nVersion: " + AppContext.getAppVersionWithGitHash() + "\nBuild date: " +
					new Date(1638889744085L) + "\nis debug: " + isDebugBuild + "\n\nDevice Information:\nmanufacturer: " + Build.MANUFACTURER +
					", brand: " + Build.BRAND + ", model: " + Build.MODEL + ", device: " + Build.DEVICE + ", hardware: " + Build.HARDWARE + "\n");

			// The feature news dialog needs all three: a news map, a newly found hypothesis, and a
			// news text for the current hypothesis id.
			if (mHypothesisFeatureNews != null && AppMembers.sHypothesisIdFactory.isNewHypothesisFound() &&
					(mHypothesisFeatureNews.get(AppMembers.sHypothesisIdFactory.getProductHypothesisId()) != null)) {
				Bundle hypothesisFNews = new Bundle();
				hypothesisFNews.putString("DialogParameter_HypothesisFeatureNews", mHypothesisFeatureNews
						.get(AppMembers.sHypothesisIdFactory.getProductHypothesisId()));
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.HypothesisFeatureNews, hypothesisFNews);
			}

			// Workstep mode is set before the document list is rebuilt from the stored link map.
			WorkstepDocumentHandler.setupWorkstepMode();
			ArrayList<WorkstepDocument> workstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();

			// if store instance in Bundle, possible position is retrieved
			if (savedInstanceState != null) {
				// Process was recreated: state comes from the Bundle, which holds only primitives,
				// strings, Parcelables and Serializables, so live objects are rebuilt from files.
				SIGNificantLog.i("Significant", "DocumentImage, onCreate, savedInstanceState is NOT null!");

				// -1 when the key is missing; onSaveInstanceState writes it only for a non-empty
				// list and writes -1 when the current document is not in the list.
				int idx = savedInstanceState.getInt("WorkstepDocIndex", -1);
				WorkstepDocumentHandler.setWorkstepDocumentList(workstepDocumentList, idx);

				// The restored current document is passed to the drawer and the thumbnail list
				// only when those views exist.
				if (WorkstepDocumentHandler.mWorkstepDocument != null) {
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
				}

				FolderHandler.onSavedInstanceState(savedInstanceState);

				// Keys and values were written from keySet() and values() of the same unchanged
				// map, whose iteration orders match, so index i of one array pairs with index i of
				// the other.
				String[] reqHeaderPropertyKeyArray = savedInstanceState.getStringArray("ReqHeaderPropertyKeys");
				String[] reqHeaderPropertyValueArray = savedInstanceState.getStringArray("ReqHeaderPropertyValues");
				if (reqHeaderPropertyKeyArray != null && reqHeaderPropertyKeyArray.length > 0) {
					for (int i = 0; i < reqHeaderPropertyKeyArray.length; i++) {
						// Entries are merged into the existing header map rather than replacing
						// it; only keys and values are logged here.
						AppMembers.sRequestHeaderProperties.put(reqHeaderPropertyKeyArray[i], reqHeaderPropertyValueArray[i]);
						SIGNificantLog.d("onCreate, RequestHeaderProperties von savedInstanceState: key == > value: " +
								reqHeaderPropertyKeyArray[i] +
								" ==> " + reqHeaderPropertyValueArray[i]);
					}
				}
				// getBoolean gives false when a key is missing.
				AppMembers.sAuthSetFromMe = savedInstanceState.getBoolean("AuthSetFromMe");
				AppMembers.sCustomQueryParams = savedInstanceState.getString("CustomQueryParams");
				AppMembers.sIsOffline = savedInstanceState.getBoolean("offline");
				// May be null if nothing was stored; the sync handler receives whatever the Bundle
				// held.
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = savedInstanceState.getBundle("Action2CallAfterSyncParams");
				// getInt gives 0 for a missing key, and 0 is View.VISIBLE, but onSaveInstanceState
				// always writes these three visibility keys.
				editTextAnnotationGuiVisibility = savedInstanceState.getInt("mIsEditTextAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editTextAnnotationGuiVisibility: " +
						editTextAnnotationGuiVisibility + " vom savedInstanceState " +
						"geholt!");

				editFreehandAnnotationGuiVisibility = savedInstanceState.getInt("mIsEditFreehandAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editFreehandAnnotationGuiVisibility: " +
						editFreehandAnnotationGuiVisibility + " vom savedInstanceState " +
						"geholt!");

				editPictureAnnotationGuiVisibility = savedInstanceState.getInt("mIsEditPictureAnnotationGuiVisible");
				SIGNificantLog.d("DocumentImage onCreate, habe editPictureAnnotationGuiVisibility: " +
						editPictureAnnotationGuiVisibility + " vom savedInstanceState " +
						"geholt!");

				// The workstep handler restores its own Bundle entries, written by its
				// onSaveInstanceState.
				WorkstepDocumentHandler.onCreateSavedInstanceState(savedInstanceState);

				// PDF element lists of the current document are refreshed from AppMembers after
				// the handler restore above.
				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
				}

				// Bekomme saved seite über savedInstanceState
				// default Position ist 0
				if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0) {
					// "Seite" is the pager index saved in onSaveInstanceState; it is turned into a
					// document reference and page pair before being applied.
					if (savedInstanceState.containsKey("Seite")) {
						// A pair's key is the document reference and its value is the page, so
						// setAktBitmapIndex gets (page, reference).
						int savedPage = savedInstanceState.getInt("Seite");
						SIGNificantDataPair<Integer, Integer> dataPair;
						if (WorkstepDocumentHandler.mWorkstepDocument != null) {
							dataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(savedPage);
						} else {
							// Without a current document the pager index cannot be mapped, so
							// reference 1 and page 0 are used.
							dataPair = new SIGNificantDataPair<>(1, defaultPageNumber);
						}
						AppMembers.sDocumentView.setAktBitmapIndex(dataPair.getValue(), dataPair.getKey());
					}
				}
				
				// Whether a new ad hoc signature or picture rectangle was being created; false
				// when absent.
				AppMembers.sDocumentView.mCreateNewAktRect = savedInstanceState
						.getBoolean("create_new_adhoc_signrect");
				AppMembers.sDocumentView.mCreateNewPictureRect = savedInstanceState
						.getBoolean("create_new_adhoc_pictrect");

				// Replaces the session id generated above with the saved one; it is null if the
				// key was never written.
				AppMembers.sSessionId = savedInstanceState.getString("sessionId");

				try {
					// Enum.valueOf throws for a null or unknown name; the catch keeps the
					// background type the view already had.
					AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(savedInstanceState.getString("backgroundImageType"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The form field that was active, if any; it is reactivated near the end of
				// onCreate.
				aktFormField = savedInstanceState.getParcelable("activeFormField");

				// A document with a workstep id is shown again; its own stored page and reference
				// win over the "Seite" restore when they are valid.
				if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
					String url = WorkstepDocumentHandler.mWorkstepDocument.mURLpre;
					if (url == null) {
						url = null;
					}
					// Valid means a page index of 0 or more and a document reference of 1 or more,
					// since references start at 1.
					if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex >= 0 && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber >= 1)
					{
						AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
					}

					// The saved URL prefix is applied to the shared WebService before the document
					// is loaded to the screen.
					if (url != null) {
						AppMembers.sWebService.setURLpre(url);
					}
					WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
				}

				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
					// false when the key is missing.
					boolean wrkstp = savedInstanceState.getBoolean("isWorkstepSpecific");
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(wrkstp);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				ThumbnailHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				LicenseCombinationHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				// Auto-stepping state is restored directly into the static fields of
				// AutoSteppingHandler.
				AutoSteppingHandler.sAutostepping = savedInstanceState.getBoolean("autostep_active");
				AutoSteppingHandler.sAutosteppingPaused = savedInstanceState.getBoolean("autostep_paused");

				// 0 when the key is missing; onSaveInstanceState writes -1 when the drawer's open
				// group could not be read.
				NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = savedInstanceState.getInt("last_opened_folder");

				AttachAndAppendHandler.onSavedInstanceState(savedInstanceState);

				// Saved as the enum's string form; valueOf reads it back while toString returns
				// the constant name, as the default enum toString does.
				String tmpOfflineResult = savedInstanceState.getString("offline_result");
				if (tmpOfflineResult != null) {
					AppMembers.sOfflineResult = WebServiceResult.valueOf(tmpOfflineResult);
				}

				TransactionCodeHandler.onSavedInstanceState(savedInstanceState);
				SessionTimeOutHandler.onSavedInstanceState(savedInstanceState);

				// Only overwritten when present, so otherwise the static value from before the
				// restore stays.
				if (savedInstanceState.containsKey("docRefNumber_viewIn")) {
					WorkstepDocumentHandler.mDocRefNumberToViewIn =
							savedInstanceState.getInt("docRefNumber_viewIn");
				}

			} else {
				// No saved Bundle either: a real cold start, so the launching intent is processed
				// at the end of onCreate.
				SIGNificantLog
						.i("Significant",
								"DocumentImage onCreate, savedInstanceState ist NULL! Verarbeite Intent!");
				// set the workstep document list
				WorkstepDocumentHandler.mWorkstepDocumentList = workstepDocumentList;
				// Folder and category lists are built new for a cold start.
				FolderHandler.createFolderList();
				FolderHandler.createFolderCategoryList();

				// activity created afresh
				loadedZoomMode = ZoomMode.FullPage;

				// Fresh start switches loadedZoomMode to FullPage above; the workstep-specific
				// drawer tab is used only for non-standalone apps that already have a current
				// document.
				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
					boolean wrkstp = !AppContext.isStandaloneApp() && WorkstepDocumentHandler.mWorkstepDocument != null;
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(wrkstp);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				// Session timeout state is created new here; the other branches restore it
				// instead.
				SessionTimeOutHandler.init();
				processIntent = true;
			}

			// Runs in both branches that build objects from scratch; the retained-map branch calls
			// it too.
			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

			// true for this fresh branch, false in the retained branch.
			AppLockHandler.init(true);
		}
		// Daten vom vorherigen Activity, also von getLastCustomNonConfigurationInstance()
		else {
			// Configuration change: live objects such as running tasks and the WebService are
			// taken over from the retained map.
			SIGNificantLog.i("Significant", "Significant/DocumentImage onCreate, daten aus getLastCustomNonConfigurationInstance");

			// War ein request im gange wird dieser actualisiert

			SIGNificantLog.d("Significant onCreate, hole backgroundTask");
			// onRetainCustomNonConfigurationInstance removed the listener; it is set again so the
			// running task reports to the shared handler.
			mAsyncWebServiceTask = (ConfigChangeAwareAsyncTaskGeneral) bgTaskMap.get("backgroundTask");
			if (mAsyncWebServiceTask != null) {
				mAsyncWebServiceTask.setListener(sConfigChangeAwareAsyncTaskHandler);

				// The task's WebService becomes the shared one; the "WebService" entry read
				// further down assigns the shared service again.
				WebService wbs = mAsyncWebServiceTask.mWebService;
				if (wbs != null) {
					AppMembers.sWebService = wbs;
				}
			}

			// holds the list of running tasks
			LinkedHashMap<String, ConfigChangeAwareAsyncTask> tmpTasksRunning =
					(LinkedHashMap<String, ConfigChangeAwareAsyncTask>) bgTaskMap.get("asyncTasksRunning");
			// Each running task gets the shared listener back, since its listener was removed
			// before the change.
			if (tmpTasksRunning != null) {
				for (Map.Entry<String, ConfigChangeAwareAsyncTask> taskRunningEntry : tmpTasksRunning.entrySet()) {
					ConfigChangeAwareAsyncTask tmpTaskRunning = taskRunningEntry.getValue();
					tmpTaskRunning.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}

			// Passed even when null, so the thread pool's running map is whatever was retained.
			ThreadPool.sharedInstance().setTasksRunning(tmpTasksRunning);

			// holds the list of queued tasks
			ArrayList<ConfigChangeAwareAsyncTask> tmpTasksQueued = (ArrayList<ConfigChangeAwareAsyncTask>) bgTaskMap.get("asyncTasksQueued");
			// Queued tasks are relistened the same way as running ones.
			if (tmpTasksQueued != null) {
				for (ConfigChangeAwareAsyncTask tmpTaskQueued : tmpTasksQueued) {
					tmpTaskQueued.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}

			ThreadPool.sharedInstance().setTasksQueued(tmpTasksQueued);

			// Static fields survive a configuration change because the process stays alive, so the
			// retained copy is used only when the static was cleared.
			if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				WorkstepDocumentHandler.mWorkstepDocument = (WorkstepDocument) bgTaskMap.get("LastWorkstepDocument");
			}

			// Stored as an array by onRetainCustomNonConfigurationInstance and turned back into an
			// ArrayList here.
			WorkstepDocument[] wsd_array = (WorkstepDocument[]) bgTaskMap
					.get("WorkstepDocList");

			if (wsd_array != null && wsd_array.length > 0) {
				List<WorkstepDocument> wsd_list = Arrays.asList(wsd_array);
				// A missing index becomes -1.
				Integer idx = (Integer) bgTaskMap.get("WorkstepDocIndex");
				if (idx == null)
					idx = -1;

				WorkstepDocumentHandler.setWorkstepDocumentList(
						new ArrayList<WorkstepDocument>(wsd_list), idx);

				// Same refresh and view update as in the Bundle path, using the retained current
				// document.
				if (WorkstepDocumentHandler.mWorkstepDocument != null) {
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
				}
				SIGNificantLog.i("Significant", "DocumentImage onCreate, habe WorkstepDocument arraylist mit "
						+ WorkstepDocumentHandler.mWorkstepDocumentList.size() + " einträgen geholt!");
			}
			else if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.mWorkstepDocument != null) {
				// No retained list but the task carries a document: an empty list is created so
				// later code has a non-null list.
				SIGNificantLog.d("DocumentImage onCreate, getLastCustomNonConfigurationInstance hatte keine workstepliste, aber der AsyncWebServiceTask hatte " +
						"eine, erzeuge neue leere WorkstepDocumentHandler.mWorkstepDocumentList!");
				WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
			} else {
				// Neither source has a list: documents are removed from memory only when no
				// current document exists.
				if (WorkstepDocumentHandler.mWorkstepDocument == null)
				{
					SIGNificantLog.d("DocumentImage onCreate, weder in den daten noch im asyncthread war keine liste, daher lösche ich " +
							"WorkstepDocumentHandler.mWorkstepDocumentList!");
					WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
				}
			}

			// FolderHandler restores its folder data from the same map.
			FolderHandler.onLastDocumentViewData(bgTaskMap);

			// The sync state list is replaced from the retained array, or by an empty list when
			// none was stored, so it is never left null here.
			WorkstepSyncState[] workstepSyncStateList = (WorkstepSyncState[])bgTaskMap.get("WorkstepSyncStateList");
			if (workstepSyncStateList != null && workstepSyncStateList.length>0){
				List<WorkstepSyncState> workstepSyncStates = Arrays.asList(workstepSyncStateList);
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<WorkstepSyncState>(workstepSyncStates));
			}
			else
			{
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<WorkstepSyncState>());
			}

			// Refreshes the global sync state and the drawer lists at once, on the main thread.
			updateGlobalSyncState();

			// onRetainCustomNonConfigurationInstance always writes "offline", so the cast has a
			// value.
			AppMembers.sIsOffline = (Boolean) bgTaskMap.get("offline");
			Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = (Bundle) bgTaskMap.get("Action2CallAfterSyncParams");

			WorkstepDocumentHandler.setupWorkstepMode();

			// The folder name is retained, and the full path is rebuilt from the current external
			// storage root.
			FileHandler.sPublicsigdatafolder = (String) bgTaskMap.get("Publicsigdatafolder");
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator +
					FileHandler.sPublicsigdatafolder;
			AttachAndAppendHandler.onLastDocumentViewData(bgTaskMap);
			// The info guide was stored as plain text; links are added again because spans are not
			// kept by toString.
			String infoText = (String) bgTaskMap.get("InfoGuide");
			if (infoText != null) {
				AppMembers.sInfoGuide = new SpannableString(infoText);
				// Activate Links
				Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
			} else {
				// An empty SpannableString keeps sInfoGuide non-null for later readers.
				AppMembers.sInfoGuide = new SpannableString("");
			}

			DialogHandler.getInstance().onLastDocumentViewData(bgTaskMap);

			// The casts unbox Integer to int; these three keys are always written by the retain
			// method.
			editTextAnnotationGuiVisibility = (Integer) bgTaskMap.get("mIsEditTextAnnotationGuiVisible");
			editFreehandAnnotationGuiVisibility = (Integer) bgTaskMap
					.get("mIsEditFreehandAnnotationGuiVisible");
			editPictureAnnotationGuiVisibility = (Integer) bgTaskMap
					.get("mIsEditPictureAnnotationGuiVisible");

			if (WorkstepDocumentHandler.mWorkstepDocument != null)
			{
				WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
			}

			// Bekomme saved seite aus getLastCustomNonConfigurationInstance
			// default Position ist 0
			if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0 &&
					bgTaskMap.get("Seite") != null) {
				// Same page restore as in the Bundle path, taken from the retained map instead.
				int savedPage = (Integer) bgTaskMap.get("Seite");
				SIGNificantDataPair<Integer, Integer> dataPair;
				if (WorkstepDocumentHandler.mWorkstepDocument != null) {
					dataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(savedPage);
				} else {
					// Without a current document, reference 1 with page 0.
					dataPair = new SIGNificantDataPair<>(1, defaultPageNumber);
				}
				AppMembers.sDocumentView.setAktBitmapIndex(dataPair.getValue(), dataPair.getKey());
			}

			// getOrDefault gives false when the entry is absent.
			AppMembers.sDocumentView.mCreateNewAktRect = (Boolean) bgTaskMap.getOrDefault("create_new_adhoc_signrect", false);
			AppMembers.sDocumentView.mCreateNewPictureRect = (Boolean) bgTaskMap.getOrDefault("create_new_adhoc_pictrect", false);

			// May be null; a new default WebService is created a few lines below in that case.
			AppMembers.sWebService = (WebService) bgTaskMap.get("WebService");

            // The retained header map replaces the shared one only when it has entries; an empty
            // or missing map keeps what is there.
            HashMap<String, String> savedRequestHeaderPropertyMap = (HashMap<String, String>) bgTaskMap.get("ReqHeaderProperty");
			// take over only a non-empty map
			if (savedRequestHeaderPropertyMap != null && savedRequestHeaderPropertyMap.size() > 0) {
				SIGNificantLog.i("Significant", "onCreate, habe RequestHeaderProperties von getLastCustomNonConfigurationInstance geholt:");
				AppMembers.sRequestHeaderProperties = savedRequestHeaderPropertyMap;

				// Only keys are logged; values are read but not printed.
				for (Map.Entry<String, String> entry : AppMembers.sRequestHeaderProperties.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					SIGNificantLog.d("onCreate, RequestHeaderProperties von getLastCustomNonConfigurationInstance: key: " + key);
				}

			}
			AppMembers.sAuthSetFromMe = (Boolean) bgTaskMap.get("AuthSetFromMe");
			AppMembers.sCustomQueryParams = (String) bgTaskMap.get("CustomQueryParams");

			// The last web service call, if one was stored.
			AppMembers.sLastCall = (WebServiceCall) bgTaskMap.get("mLastCall");

			// A default WebService without base URL or headers is created when none was retained.
			if (AppMembers.sWebService == null) {
				SIGNificantLog.d("oncreate, erzeuge webservice mit docid NULL neu");
				AppMembers.sWebService = new WebService();
			}

			//attach documents to view
			WorkstepDocumentHandler.onCreateLastDocumentViewData(bgTaskMap);

			// Always FullPage, as written by the retain method, so the matrix is reset further
			// down.
			loadedZoomMode = (ZoomMode) bgTaskMap.get("zoom");

			try {
				// A missing or unknown name throws inside valueOf and the current background type
				// is kept.
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf((String) bgTaskMap.get("backgroundImageType"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			aktFormField = (PdfFormField) bgTaskMap.get("activeFormField");

			AppMembers.sSessionId = (String) bgTaskMap.get("sessionId");

			// May be null; the template check after the branches rebuilds it from files then.
			TemplateHandler.sTemplatesList = (Bundle) bgTaskMap.get("templatesList");

			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
				// Unboxed Boolean; the retain method always writes this key.
				boolean wrkstp = (Boolean)bgTaskMap.get("isWorkstepSpecific");
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(wrkstp);
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
			}

			ThumbnailHandler.sharedInstance().onLastDocumentViewData(bgTaskMap);
			LicenseCombinationHandler.sharedInstance().onLastDocumentViewData(bgTaskMap);
			// Unboxed Booleans, both always written by the retain method.
			AutoSteppingHandler.sAutostepping = (Boolean)bgTaskMap.get("autostep_active");
			AutoSteppingHandler.sAutosteppingPaused = (Boolean)bgTaskMap.get("autostep_paused");

			// Unboxed Integer; written as -1 when the open group could not be read.
			NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = (Integer)bgTaskMap.get("last_opened_folder");

			LockPatternHandler.onLastDocumentViewData(bgTaskMap);

			if (bgTaskMap.containsKey("finish_after_intent_processed")) {
				// Only copied when the key exists.
				AppMembers.sFinishAfterIntentProcessed = (Boolean) bgTaskMap.get("finish_after_intent_processed");
			}

			if (bgTaskMap.containsKey("offline_result")) {
				String tmpOfflineResult = (String) bgTaskMap.get("offline_result");
				// A null string becomes a null result instead of being passed to valueOf.
				AppMembers.sOfflineResult = tmpOfflineResult != null ? WebServiceResult.valueOf(tmpOfflineResult) : null;
			}

			SessionTimeOutHandler.onLastDocumentViewData(bgTaskMap);

			if (bgTaskMap.containsKey("docRefNumber_viewIn")) {
				WorkstepDocumentHandler.mDocRefNumberToViewIn =
						(Integer) bgTaskMap.get("docRefNumber_viewIn");
			}
			TransactionCodeHandler.onLastDocumentViewData(bgTaskMap);

			// Same permission dialog check as in the other branch.
			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

			// false marks this as a restore after a configuration change.
			AppLockHandler.init(false);
		}

		// Runs after every branch: a null or empty template list is filled from the file system.
		if (TemplateHandler.sTemplatesList == null || TemplateHandler.sTemplatesList.isEmpty()) {
			TemplateHandler.createTemplatesListFromFileSystem();
		}

		// The three tool bars get the visibility chosen above: GONE on a cold start, otherwise the
		// saved value.
		AppMembers.sDocumentView.initializeEditTextAnnotationGuiElements(
				editTextAnnotationGuiVisibility);
		AppMembers.sDocumentView.initializeEditFreehandAnnotationGuiElements(
				editFreehandAnnotationGuiVisibility);
		AppMembers.sDocumentView.initializeEditPictureAnnotationGuiElements(
				editPictureAnnotationGuiVisibility);

		// Also fills the download or task subtitle and initialises form filling.
		setupGuiButtons();

		// Both handlers receive the Bundle, which is null on a cold start and after a
		// configuration change.
		FreehandAnnotationHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);
		KioskAdvertisementHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);

		// The form filling handler's edit text is given to the pager after the handler is
		// initialised.
		FormFillingHandler.initializeFormFillingHandler();
		AppMembers.sDocumentView.setFormFillingEditText(FormFillingHandler.sharedInstance().getEdittext());

		// An empty vector replaces a null or empty one, so the size checks below never see null.
		if (AppMembers.sDocumentView.getBitmapRefVector() == null ||
				AppMembers.sDocumentView.getBitmapRefVector().size() == 0) {
			Vector<BitmapReference> bitmapbytesVector = new Vector<BitmapReference>();
			AppMembers.sDocumentView.setBitmapRefVector(bitmapbytesVector);
		}

		SIGNificantLog.d("DocumentImage, mBitmapbytesVector size: " +
				AppMembers.sDocumentView.getBitmapRefVector().size());

		// Single-touch gestures on the pager go to this detector.
		mImageGestureListener = new GestureDetectorCompat(this, new TouchImageViewPagerGestureListener());

		// Pager touch handling: events with more than one pointer are left to the pager for pinch
		// zoom, all others go to the gesture detector.
		AppMembers.sDocumentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// multi-touch: leave the event to the pager itself
				if (event.getPointerCount() > 1) {
					// Returning false lets the pager handle the pinch itself.
					SIGNificantLog.d("DocumentImage, OnTouchListener, event.getPointerCount()>1, setClickable(true)!");
					if (AppMembers.sDocumentView != null) {
						// only turn on click-enabling for pinch zooms.
						AppMembers.sDocumentView.setClickable(true);
					}
					return false;
				} else if (mImageGestureListener != null) {
					// The detector's result tells Android whether the event was used.
					return mImageGestureListener.onTouchEvent(event);
				}

				// Only reached if the detector is null; the pager stays clickable and the event is
				// passed on.
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.setClickable(true);
				}
				return false;
			}
		});

		// only when created without saved state
		if (processIntent) {
			// The intent is processed only after views, listeners and handlers are ready.
			processIntent();
		}

		// With pages present, the current pager index is turned into (reference, page) and the
		// page is shown with the zoom chosen above.
		if (AppMembers.sDocumentView.getBitmapRefVector() != null &&
				AppMembers.sDocumentView.getCurrentItem() >= 0 &&
				AppMembers.sDocumentView.getBitmapRefVector().size() > 0) {
			SIGNificantLog.d("Documentimage, onCreate, rufe setPageBitmap mit seite " +
					AppMembers.sDocumentView.getCurrentItem() + " und zoom " + loadedZoomMode);

			SIGNificantDataPair<Integer, Integer> dataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

			setPageBitmap(dataPair.getValue(), dataPair.getKey(), loadedZoomMode);
		}
		// set default
		else if (WorkstepDocumentHandler.mWorkstepDocument == null) {
			// No document: the help background shows the import help resource, anything else the
			// default empty view.
			if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help) {
				WorkstepDocumentHandler.detachDocumentFromView(false, R.raw.import_help);

			} else {
				WorkstepDocumentHandler.detachDocumentFromView(true, -1);
			}
		}

		// For any zoom but FullKeep the current document's matrix is reset, so pan and zoom start
		// over; only the Bundle restore keeps them.
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			if (loadedZoomMode != ZoomMode.FullKeep) {
				WorkstepDocumentHandler.mWorkstepDocument.mMatrix.reset();
			}
		}

		if (AppMembers.sDocumentView.getBitmapRefVector() != null &&
				AppMembers.sDocumentView.getBitmapRefVector().size() > 0) {
			// The pager index is 0-based and the label 1-based, so index 2 of 5 pages shows page 3
			// of 5.
			updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
		}

		// A restored form field is reactivated after the pager exists; without one any form field
		// editor is closed.
		if (aktFormField != null) {
			FormFillingHandler.sharedInstance().resetAfterRotation();
			FormFillingHandler.activateFormFillingMode(aktFormField, false, false, false);
		} else {
			AppMembers.sDocumentView.unsetAktPdfFormField();
		}

		updateGlobalSyncState();

		// Replaces the main thread policy with permitAll, so disk and network calls on the UI
		// thread are not flagged by StrictMode.
		disableStrictMode();

		// Downloads start last, once the current document and views are in place.
		WorkstepDocumentHandler.startWorkstepDownloadInBackground();

		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
			// The side bar is shown only while the document is not locked.
			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(!SdkManager.sharedInstance().isDocumentLocked());
		}

		if (SdkManager.sharedInstance().isDocumentLocked()){
			// A locked document starts counting the remaining lock time at once.
			LockPatternHandler.startLockTimeRemainingCounter();
		}
	}



	@Override
	@SuppressLint("NewApi")
	protected void onResume() {

		super.onResume();

		LocationHandler.onResume();
		SIGNificantLog.d("Documentimage, onResume!");
		// AppContext keeps the current instance so static helpers can call back into it; onStart,
		// onNewIntent and onActivityResult set it as well.
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;

		// Reset so dispatchTouchEvent can show the obscured-window dialog once more after each
		// resume.
		this.mHasBeenNotifiedThatViewIsObscured = false;

		doAppSetup();
		IABManager.sharedInstance().connect();
		PermissionsHandler.sharedInstance().onResume(this);
		SdkManager.sharedInstance().removeExpiredWorksteps();

		NavigationDrawerHandler.sharedInstance().onResume(this);
		// Makes onPrepareOptionsMenu run again so the menu follows the current policy.
		this.invalidateOptionsMenu();

		if (AppMembers.sDocumentView != null) {
			InputMode actInputMode = AppMembers.sDocumentView.getActInputMode();
			// The bars are shown only when no input mode is active or the document is locked; any
			// editing mode hides them.
			setActionAndNavigationBarVisibility((actInputMode == InputMode.None) || (actInputMode == InputMode.DocumentLock));
		}

		if (FeatureDetector.hasTabletDisplay()) {
			// On tablets in landscape the drawer is closed when it is not enabled for that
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
		// The thumbnail list is refreshed on every focus change.
		super.onWindowFocusChanged(hasFocus);

		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.update();
		}

		// Only the first focus change of this instance reaches the drawer handler.
		if (!mHasWindowFocusChangedOnce) {
			NavigationDrawerHandler.sharedInstance().onWindowFocusChanged(hasFocus);
		}

		mHasWindowFocusChangedOnce = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Configuration changes handled by the activity itself are passed on to the drawer.
		NavigationDrawerHandler.sharedInstance().onConfigurationChanged(newConfig);
	}

	/**
	 * Sets up the support action bar: drawer icon tint, title, home button, overlay gradient and,
	 * for client apps, the sync state button and progress circle.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar() {

		

		ActionBar actionBar = getSupportActionBar();
		Drawable drawable = ContextCompat.getDrawable(DocumentImage.this, R.drawable.ic_navigation_drawer);
		int navDrawerIndicatorColor = ContextCompat.getColor(this, R.color.nav_drawer_indicator);
		// LightingColorFilter(c, c) computes each channel as x * c / 255 + c, clamped to 255: for
		// a channel value c = 100, an input of 0 becomes 100 and an input of 255 becomes 255.
		drawable.setColorFilter(new LightingColorFilter(navDrawerIndicatorColor, navDrawerIndicatorColor));
		
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(getResources().getBoolean(R.bool.pref_default_show_app_title));
		// Home, up and logo are off in document-viewer-only mode, so the drawer cannot be opened
		// from the bar.
		actionBar.setHomeButtonEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
		
		// Berücksichtigung der Einstellung für Overlay ActionBar
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
			// With an overlay action bar the background is a bottom-to-top gradient from the start
			// to the end overlay colour, and the stacked bar is transparent.
			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] {ContextCompat.getColor(this, R.color.actionbar_color_start_overlay), ContextCompat.getColor(this, R.color.actionbar_color_end_overlay)});
		    actionBar.setBackgroundDrawable(gradient);
		    actionBar.setStackedBackgroundDrawable(new ColorDrawable(0));
		    // Shows the bars and starts the timer that hides the overlay bar again.
		    setActionAndNavigationBarVisibility(true);
		}

		actionBar.setDisplayHomeAsUpEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());
		actionBar.setDisplayUseLogoEnabled(!NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode());

		// Workstep Status initialisieren
		if (AppContext.isClientApp()) {
			// Only client apps show sync state; SyncStateManager gets the action bar so it can
			// place its views there.
			SyncStateManager.sharedInstance().setSupportActionBar(actionBar);

			SyncStateClicker syncStateClicker = new SyncStateClicker();
			
			if (getResources().getBoolean(R.bool.pref_default_show_sync_state_icon)) {
				// Statusbutton für den syncstate
				ImageButton syncStateButton = new ImageButton(this);
				// The button is built in code and handed to SyncStateManager, which decides when
				// it or the progress circle is shown.
				syncStateButton.setBackgroundColor(Color.TRANSPARENT);
				syncStateButton.setOnClickListener(syncStateClicker.mOnClickListener);
				// Caching der ImageButton und ProgressBar im SyncStateManager.
				SyncStateManager.sharedInstance().setSyncStateButton(syncStateButton);

				ProgressBar syncStateActivityCircle = new ProgressBar(this);
				syncStateActivityCircle.setIndeterminate(true);
				syncStateActivityCircle.setOnClickListener(syncStateClicker.mOnClickListener);
				// LightingColorFilter(BLACK, c) multiplies every channel by 0 and adds c, so every
				// pixel of the spinner turns exactly into colour c.
				syncStateActivityCircle.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, ContextCompat.getColor(this, R.color.progressbar_color_indeterminate)));
				SyncStateManager.sharedInstance().setSyncStateActivityCircle(syncStateActivityCircle);
			}
		}
	}

	private void setupNavigationBar() {

		// setNavigationBarColor only has an effect while the window draws the system bar
		// backgrounds, so that flag is added first.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.navigation_bar_color));
		setActionAndNavigationBarVisibility(true);

	}

	@SuppressLint("NewApi")
	private void disableStrictMode() {
		// permitAll removes every thread policy check on the calling thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}


	/**
	 * Called when an intent arrives for this running instance; it is processed like a launch
	 * intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		SIGNificantLog.d("Documentimage, onNewIntent!");
		
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;
		super.onNewIntent(intent);

		// getIntent keeps returning the original intent unless setIntent is called, so
		// processIntent would otherwise see the old one.
		setIntent(intent);
		processIntent();

	}

	public void processIntent() {

		// No intent, nothing to do.
		if (getIntent() == null) {
			return;
		}

		// A launch from the recent apps list replays the last intent; it is ignored and the
		// preserved document is shown instead.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			SIGNificantLog.i("Significant", "Significant processIntent: Start from History detected. Ignoring the intent.");
			
			WorkstepDocumentHandler.loadPreservedDocumentToScreen();
			
			return;
		}
		
		// Without all required permissions the intent is only marked, so the permissions handler
		// can process it after the grant.
		if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {

			// Stellt sicher, dass unabhängig vom Initiator (Home-Screen oder von außen) die Anwendung zum Homescreen zurückkehrt.
			AppMembers.sFinishAfterIntentProcessed = getIntent().getBooleanExtra("RETURN_AFTER_INTENT_PROCESSED", false);
			
			// Diese Abzweigung nimmt den Fall auf, dass der Intent kein Workstep Document enthält sondern Templates.
			ArrayList templates = getIntent().getParcelableArrayListExtra("com.evberel.template");
	        // An intent with template extras is handled as templates; any other intent is loaded
	        // as a workstep document.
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

		// A web service task that finished while no activity was attached has its result handled
		// now.
		if (mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED) {
			sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(mAsyncWebServiceTask.mWebServiceResult, WorkstepDocumentHandler.mWorkstepDocument);
		}

		// Check ob AsyncTasks korrekt abgeschlossen wurden,
		// als Activity schon nicht mehr vorhanden.
		LinkedHashMap<String, ConfigChangeAwareAsyncTask> tasks = ThreadPool.sharedInstance().getTasksRunning();
		// Running tasks that finished meanwhile get their post-finish work run here, for the same
		// reason.
		if (tasks != null && !tasks.isEmpty()) {
			for(Map.Entry<String, ConfigChangeAwareAsyncTask> entry : tasks.entrySet()) {
				if (entry.getValue() != null) {
					if (entry.getValue().getStatus() == AsyncTask.Status.FINISHED) {
						entry.getValue().onPostFinished();
					}
				}
			}
		}

		// The new instance's fragment manager is passed to the dialog handler before dialogs can
		// be shown.
		DialogHandler.getInstance().setFragmentManager(this);

		LocationHandler.startLocationUpdates();

		// A locked document needs its lock check interval recalculated after returning to the
		// foreground.
		if (SdkManager.sharedInstance().isDocumentLocked()) {
			LockPatternHandler.calculateLockCheckInterval();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocationHandler.onStop();
	}
	
	/**
	 * Back closes the innermost open thing first: form filling, text annotation editor, freehand
	 * mode, picture mode, thumbnails, drawer; only when none is open does the activity handle back
	 * itself.
	 */
	@Override
	public void onBackPressed() {
		// Überladung um spezielle Functions für diese Klasse abzudecken, z.B. spezielle dialoge, spezielle eingabemethoden
		if (AppMembers.sDocumentView == null) {
			// Without a pager nothing can be open, so the default back handling runs.
			super.onBackPressed();
			return;
		}

		// endFormFillingMode returns true when it ended a form filling session, which uses up this
		// back press.
		if (SdkManager.sharedInstance().endFormFillingMode(false)) {
			return;
		}

		// Check, ob der user gerade im Edittext ein EditText Feld verlassen will, blendet das ggf. aus
		if ((AppMembers.sDocumentView.mEditTextAnnotation != null) && (AppMembers.sDocumentView.mEditTextAnnotation.getVisibility() == View.VISIBLE)) {
			// A visible text annotation editor is cancelled instead of leaving the screen.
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
		
		// A visible thumbnail list is hidden.
		if ((ThumbnailHandler.sharedInstance().mThumbnailListView != null) && (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE)) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			return;
		}

		// An open drawer is closed.
		if (NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen()) {
			NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
			return;
		}
		
		super.onBackPressed();
	}

	/**
	 * Dispatches results of started activities by request code; the code and the numbered result
	 * codes are matched as they are set where those activities are started.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		
		WorkstepDocument wsd;

		SIGNificantLog.d("Documentimage, onActivityResult!");
		
		AppContext.mCurrentActivity = this;
		AppContext.mCurrentDocumentImage = this;
		// A result means the started activity is gone, so the running flag is cleared; onPause
		// clears the result flag again.
		AppMembers.sIntentIsRunning = false;
		AppMembers.sOnActivityForResultCalled = true;

		// A result can arrive right after recreation, so the new fragment manager is set before
		// any dialog.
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

				// A single chosen file starts an ad hoc workstep; a list of files does the same
				// unless envelope documents are still waiting to upload.
				if (bundle.containsKey("AbsolutePath")) {
					WorkstepDocumentHandler.prepareAdhocWorkstepCreation(bundle.getString("AbsolutePath"), null, null);
				} else if (bundle.containsKey("AbsolutePaths")) {

					// True when the upload list is null or empty.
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

			// Runs for every result of the file selector, including cancel.
			FileExplorerHelper.getInstance().changeIsFileExplorerExecuted(false);
			break;


		// Signatur erfasst
		case 1:
			// The pager is made clickable again after signature capture, whatever the result.
			if (AppMembers.sDocumentView != null) {
				AppMembers.sDocumentView.setClickable(true);
			}
			switch (resultCode){
			case Activity.RESULT_OK:

				// The workstep that was signed comes back in the result extras.
				final String workstepId = intent.getExtras().getString("com.evberel.signature.ibundle_aktWorkstepId");
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				// If the displayed workstep is missing or differs from the signed one, the signed
				// one is looked up and loaded to the screen before the result is applied.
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
						wsd = correctWorkstepDocument;
						SIGNificantLog.d("Correct workstep found and loaded to screen.");
					}
				}
				
				if (AppMembers.sDocumentView != null) {
					
					final WorkstepDocument finalWs = wsd;
					// post queues the work on the UI thread, so the capture result is handled
					// after this callback has returned.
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
				// On cancel the selected signature and picture rectangles are cleared, the SDK is
				// told the result, and auto-stepping is switched off before moving on.
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.unsetAktRect();
					AppMembers.sDocumentView.unsetPictureRect();
                }
				
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				if ((wsd == null) || (wsd.getWorkstepId() == null)) {
					SIGNificantLog.d("onActivityResult, REQUESTCODECAPTURE, workstep document oder workstepid sind null!");
				} else {
					// The id comes from the current signature rectangle of the pager.
					SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), AppMembers.sDocumentView.mAktRect.mId, resultCode);
				}
				AutoSteppingHandler.sAutostepping = false;
				AutoSteppingHandler.sAutosteppingPaused = false;
				AutoSteppingHandler.autoStepNext();
				break;

			// Custom result codes 1 and 2 both report the document as loaded to the SDK and
			// continue auto-stepping.
			case 1:
			case 2:
				wsd = WorkstepDocumentHandler.mWorkstepDocument;
				// The server workstep id, or null without a current document.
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
					// A remote signature success is reported to the SDK with the current
					// rectangle's id.
					SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), AppMembers.sDocumentView.mAktRect.mId, resultCode);
				}
				break;
				
			case Activity.RESULT_CANCELED:
				// Meldet Canceled an SDK weiter
				SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
				if (AppMembers.sDocumentView != null) {
					// Cancel clears only the signature rectangle here, then reports and stops
					// auto-stepping like local capture does.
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

			// Custom result code 2 just continues auto-stepping.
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
			// Attachment and append results are all handled by AttachAndAppendHandler.
			AttachAndAppendHandler.onActivityResult(requestCode, resultCode, intent);
			break;
			
		// Bildannotationen
		case 12:
		case 13:
			// Both picture source results go to PictureAnnotationHandler.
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

			UsedPermission externalStoragePermission = null;

			// Look for the "/sdcard" permission to compute on:
			if (PermissionsHandler.sharedInstance().mUsedPermissions != null) {

				// The first used permission that covers READ_EXTERNAL_STORAGE is the one
				// re-evaluated.
				for (UsedPermission up : PermissionsHandler.sharedInstance().mUsedPermissions) {

					if (up.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						externalStoragePermission = up;
						break;
					}
				}
			}

			if (externalStoragePermission != null) {

				// No grant array comes with this result, so one is built by asking the current
				// state of each permission name, in the same order.
				int[] grantResults = new int[externalStoragePermission.mPermissionNames.length];

				for (int index = 0; index < externalStoragePermission.mPermissionNames.length; index++) {
					grantResults[index] = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, externalStoragePermission.mPermissionNames[index]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
				}

				// The rebuilt results go through the same path as a normal permission request
				// result.
				PermissionsHandler.sharedInstance().onRequestPermissionsResult(externalStoragePermission.mRequestCode, externalStoragePermission.mPermissionNames, grantResults, true);
			}
			break;

		// Geräte-UUID
		case 14:

			// The device UUID factory is created only after an OK result and when creation is now
			// allowed.
			if ((resultCode == Activity.RESULT_OK) && PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
				new DeviceUuidFactory(this);
			}
			break;

		// Sperrmuster
		case LockPatternHandler.REQUEST_CODE_LOCK:
		case LockPatternHandler.REQUEST_CODE_UNLOCK:
			// Both lock and unlock results go to LockPatternHandler.
			LockPatternHandler.onActivityResult(requestCode, resultCode, intent);
			break;

		default:
			// Unknown request codes are only logged.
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

		// The base call comes last, so fragments that started activities still get their results.
		super.onActivityResult(requestCode, resultCode, intent);


	}


    @Override
    protected void onPause() {
        super.onPause();

        LocationHandler.onPause();

        // Cleared on every pause; onActivityResult sets it again on the next result.
        AppMembers.sOnActivityForResultCalled = false;

        SIGNificantLog.d("nDocumentImage, onPause!");

        // The current document is saved with its page and reference only if onCreate built the
        // pager.
        if (AppMembers.sDocumentView != null) {
            // dieser Code darf nur ausgeführt werden, wenn die onCreate auch was
            // gemacht hat!!!

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
                        WorkstepDocumentHandler.mWorkstepDocument, WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
                        WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
            }
        }

        // Records which document should reopen next time; see updateActiveDocumentToPrefs.
        updateActiveDocumentToPrefs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SIGNificantLog.d("\n\n\nDocumentImage, onSaveInstanceState!\n\n\n");

        // The document links and folder lists go to files first, since the Bundle only holds
        // indices into lists rebuilt from those files.
        WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
        FolderHandler.saveFolderList2File();
        FolderHandler.saveFolderCategoryList2File();

        if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
            int workstepIndex;

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                // indexOf gives -1 when the current document is not in the list.
                workstepIndex = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                workstepIndex = -1;
            }
            outState.putInt("WorkstepDocIndex", workstepIndex);
        }
        outState.putBoolean("offline", AppMembers.sIsOffline);
        outState.putBundle("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);
        // The visibilities are stored as View constants and reapplied by onCreate.
        outState.putInt("mIsEditTextAnnotationGuiVisible", findViewById(R.id.TextAnnotationBar).getVisibility());
        outState.putInt("mIsEditFreehandAnnotationGuiVisible", findViewById(R.id.freehand_annotation_container).getVisibility());
        outState.putInt("mIsEditPictureAnnotationGuiVisible", findViewById(R.id.picture_annotation_container).getVisibility());
        FreehandAnnotationHandler.sharedInstance().onSaveInstanceState(outState);

        if (AppMembers.sDocumentView != null) {
            int currentPage = AppMembers.sDocumentView.getCurrentItem();
            // A negative current item is not stored, so onCreate keeps the default page.
            if (currentPage >= 0) {
                outState.putInt("Seite", AppMembers.sDocumentView.getCurrentItem());
            }
            outState.putBoolean("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
            outState.putBoolean("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);

            WorkstepDocumentHandler.onSaveInstanceState(outState);

            // name() pairs with valueOf in onCreate.
            outState.putString("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
        }

        // Keys and values go into two parallel arrays because a Bundle cannot hold a map of
        // strings directly.
        if (AppMembers.sRequestHeaderProperties != null && AppMembers.sRequestHeaderProperties.size() > 0) {
            String[] keys = new String[AppMembers.sRequestHeaderProperties.size()];
            keys = AppMembers.sRequestHeaderProperties.keySet().toArray(keys);
            String[] values = new String[AppMembers.sRequestHeaderProperties.size()];
            values = AppMembers.sRequestHeaderProperties.values().toArray(values);

            outState.putStringArray("ReqHeaderPropertyKeys", keys);
            outState.putStringArray("ReqHeaderPropertyValues", values);

            // header values may hold credentials, so only the keys are logged
            for (int i = 0; i < keys.length; i++) {
                SIGNificantLog.d("onSaveInstanceState, sichere RequestHeaderProperties: key: " + keys[i]);
            }
        }

        outState.putBoolean("AuthSetFromMe", AppMembers.sAuthSetFromMe);

        outState.putString("CustomQueryParams", AppMembers.sCustomQueryParams);

        outState.putString("sessionId", AppMembers.sSessionId);

        // store state of the (potentially active) editable form field
        outState.putParcelable("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());

        // false when there is no drawer.
        outState.putBoolean("isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific());

        //store the visibility of the thumbnail list
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            // Stored only when the thumbnail list exists.
            outState.putInt("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());
        }

        //store whether autostepping is activated and or paused
        outState.putBoolean("autostep_active", AutoSteppingHandler.sAutostepping);
        // Written together with the active flag above; onCreate restores both.
        outState.putBoolean("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);

        //store the thumbnail page width
        outState.putInt("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

        // Both values are stored as Serializable.
        outState.putSerializable("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
        outState.putSerializable("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());

        //store which tab and thus group was opened
        int shownGroup = -1;
        // Reads the open group through the drawer's first tab adapter; any failure along the
        // chain, such as a missing drawer or a different adapter type, stores -1.
        try {
            NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
            WorkstepDocumentTabFragment workstepDocumentTabFragment = (WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0);
            NavigationDrawerWorkstepAdapter navigationDrawerWorkstepAdapter = (NavigationDrawerWorkstepAdapter) workstepDocumentTabFragment.getListAdapter();

            shownGroup = navigationDrawerWorkstepAdapter.getShownGroup();
        } catch (Exception e) {
            shownGroup = -1;
        }
        outState.putInt("last_opened_folder", shownGroup);

        if (FolderHandler.sFolderList != null) {
            outState.putParcelableArrayList("FolderList", FolderHandler.sFolderList.getContent());
        }

        if (FolderHandler.sFolderCategories != null) {
            outState.putParcelableArrayList("FolderCategoryList", FolderHandler.sFolderCategories.getCategories());
        }

        // store information for appending to/attaching to document
        outState.putParcelable("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
        // Attachment state is split into simple entries; the temp file is stored as its absolute
        // path.
        outState.putParcelable("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);
        if (AttachAndAppendHandler.mTempFile != null) {
            outState.putString("TempFile", AttachAndAppendHandler.mTempFile.getAbsolutePath());
        }
        // separately store the ID of the file to be attached
        outState.putString("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());
        outState.putInt("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);

        // Null is stored as a null string; onCreate checks for null before valueOf.
        outState.putString("offline_result", AppMembers.sOfflineResult == null ? null : AppMembers.sOfflineResult.toString());

        // Without a transaction code dialog the result is null and the ordinal is that of the last
        // state: with four states that is 3; any exception leaves the keys unwritten.
        try {
            TransactionCodeDialog dlg = TransactionCodeHandler.sTransactionCodeDialog;
            outState.putParcelable("transactionCodeResult", dlg != null ? dlg.getTransactionCodeResult()
                    : null);
            outState.putInt("transactionDialogStateOrdinal", dlg != null ?
                    dlg.getCurState().ordinal() : TransactionCodeDialog.TransactionCodeDialogState.values().length - 1);
        } catch (Exception e) {
        }

        // The web service session is Parcelable.
        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        outState.putInt("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);

        KioskAdvertisementHandler.onSavedInstanceState(outState);
    }

    /**
     * Builds the map handed to the next instance through getLastCustomNonConfigurationInstance; it
     * may hold live objects such as tasks, the WebService and views' state, not just Bundle types.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance");

        final HashMap<String, Object> map = new HashMap<String, Object>();

        // note that there might not have been a web service call
        if (mAsyncWebServiceTask != null) {
            // The listener is detached while no activity exists; onCreate sets it again on the
            // retained task.
            mAsyncWebServiceTask.removeListener();
            map.put("backgroundTask", mAsyncWebServiceTask);
        }

        LinkedHashMap<String, ConfigChangeAwareAsyncTask> t = ThreadPool.sharedInstance().getTasksRunning();
        // Running tasks are detached the same way and passed on only when there are any.
        if (t != null && !t.isEmpty()) {
            for (Map.Entry<String, ConfigChangeAwareAsyncTask> e : t.entrySet()) {
                if (e.getValue() != null) {
                    e.getValue().removeListener();
                }
            }
            map.put("asyncTasksRunning", t);
        }

        ArrayList<ConfigChangeAwareAsyncTask> tA = ThreadPool.sharedInstance().getTasksQueued();
        // Queued tasks are detached and passed on even when the list is empty.
        if (tA != null) {
            for (ConfigChangeAwareAsyncTask task : tA) {
                task.removeListener();
            }
            map.put("asyncTasksQueued", tA);
        }

        if (AppMembers.sLastCall != null)
            map.put("mLastCall", AppMembers.sLastCall);


        // The list is stored as an array with the index of the current document, -1 when it is not
        // in the list.
        if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
            int workstepIndex;

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                workstepIndex = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                workstepIndex = -1;
            }
            map.put("WorkstepDocIndex", workstepIndex);
            WorkstepDocument[] workstepDocList = new WorkstepDocument[WorkstepDocumentHandler.mWorkstepDocumentList.size()];
            workstepDocList = WorkstepDocumentHandler.mWorkstepDocumentList.toArray(workstepDocList);
            map.put("WorkstepDocList", workstepDocList);

            SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance, sichere" +
                    " WorkstepDocumentHandler.mWorkstepDocumentList mit  " + workstepDocList.length +
                    " eintr\u00e4gen.");
        }

        // Stored only when not empty; onCreate sets an empty list otherwise.
        if (!SyncStateManager.sharedInstance().getWorkstepSyncStateListe().isEmpty()) {
            WorkstepSyncState[] wssl = new WorkstepSyncState[SyncStateManager.sharedInstance().getWorkstepSyncStateListe().size()];
            wssl = SyncStateManager.sharedInstance().getWorkstepSyncStateListe().toArray(wssl);
            map.put("WorkstepSyncStateList", wssl);
        }
        // Stored even when null; onCreate uses it only if the static was cleared.
        map.put("LastWorkstepDocument", WorkstepDocumentHandler.mWorkstepDocument);

        map.put("offline", AppMembers.sIsOffline);

        map.put("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);

        // Stored only when set.
        if (FileHandler.sPublicsigdatafolder != null) {
            map.put("Publicsigdatafolder", FileHandler.sPublicsigdatafolder);
        }

        // store states of the dialogs
        DialogHandler.getInstance().onRetainCustomNonConfigurationInstance(map);

        // store information for appending to/attaching to document
        if (AttachAndAppendHandler.mTempFile != null) {
            // The temp file object itself is passed on, not its path.
            map.put("TempFile", AttachAndAppendHandler.mTempFile);
            map.put("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());
        }
        map.put("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);
        map.put("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
        map.put("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);

        if (AppMembers.sInfoGuide != null) {
            // toString drops the link spans; onCreate adds them again.
            map.put("InfoGuide", AppMembers.sInfoGuide.toString());
        }
        // The freehand handler adds its own entries between the visibilities.
        map.put("mIsEditTextAnnotationGuiVisible", findViewById(R.id.TextAnnotationBar).getVisibility());
        map.put("mIsEditFreehandAnnotationGuiVisible", findViewById(R.id.freehand_annotation_container).getVisibility());
        FreehandAnnotationHandler.sharedInstance().onRetainCustomNonConfigurationInstance(map);
        map.put("mIsEditPictureAnnotationGuiVisible", findViewById(R.id.picture_annotation_container).getVisibility());

        if (AppMembers.sDocumentView != null) {
            // A negative current item is not stored, so onCreate skips the page restore.
            if (AppMembers.sDocumentView.getCurrentItem() >= 0)
                map.put("Seite", AppMembers.sDocumentView.getCurrentItem());
        }

        if (AppMembers.sWebService != null) {
            // Passed only when set; onCreate creates a new one when missing.
            map.put("WebService", AppMembers.sWebService);
        }

        if (AppMembers.sRequestHeaderProperties != null && AppMembers.sRequestHeaderProperties.size() > 0) {
            // Passed as the live map only when it has entries.
            map.put("ReqHeaderProperty", AppMembers.sRequestHeaderProperties);
        }

        map.put("AuthSetFromMe", AppMembers.sAuthSetFromMe);
        map.put("CustomQueryParams", AppMembers.sCustomQueryParams);

        if (null != AppMembers.sDocumentView) {
            map.put("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
            map.put("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);
            // name() pairs with valueOf in onCreate.
            map.put("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
        }
        // Always FullPage, so after a configuration change the page is shown whole and the
        // document matrix is reset.
        map.put("zoom", ZoomMode.FullPage);

        WorkstepDocumentHandler.onRetainCustomNonConfigurationInstance(map);

        // keep track of a (potential) active form field
        map.put("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());

        map.put("sessionId", AppMembers.sSessionId);

        map.put("templatesList", TemplateHandler.sTemplatesList);

        map.put("isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific());

        //store the visibility of the thumbnail list
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            map.put("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());
        }

        //store whether autostepping is activated and or paused
        map.put("autostep_active", AutoSteppingHandler.sAutostepping);
        map.put("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);

        //store the thumbnail page width
        map.put("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

        //store license combination type
        map.put("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
        map.put("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());

        // The lock start, end and state are taken over by LockPatternHandler in onCreate.
        map.put("workstep_lock_time", LockPatternHandler.sDocumentLockTimeStarted);
        map.put("workstep_lock_end_time", LockPatternHandler.sDocumentLockTimeEnding);
        map.put("workstep_lock_state", LockPatternHandler.sDocumentLockState);

        map.put("finish_after_intent_processed", AppMembers.sFinishAfterIntentProcessed);

        //store which tab and thus group was opened
        int shownGroup = -1;
        // Same open-group lookup as in onSaveInstanceState, with -1 on any failure.
        try {
            NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
            WorkstepDocumentTabFragment workstepDocumentTabFragment = (WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0);
            NavigationDrawerWorkstepAdapter navigationDrawerWorkstepAdapter = (NavigationDrawerWorkstepAdapter) workstepDocumentTabFragment.getListAdapter();

            shownGroup = navigationDrawerWorkstepAdapter.getShownGroup();
        } catch (Exception e) {
            shownGroup = -1;
        }
        map.put("last_opened_folder", shownGroup);

        if (FolderHandler.sFolderList != null) {
            map.put("FolderList", FolderHandler.sFolderList.getContent());
        }

        if (FolderHandler.sFolderCategories != null) {
            map.put("FolderCategoryList", FolderHandler.sFolderCategories.getCategories());
        }

        // Same null handling as in the Bundle.
        map.put("offline_result", AppMembers.sOfflineResult == null ? null : AppMembers.sOfflineResult.toString());

        try {
            TransactionCodeDialog dlg = TransactionCodeHandler.sTransactionCodeDialog;
            // Unlike the Bundle version there is no null fallback; a missing dialog throws, the
            // catch ignores it and both keys stay absent.
            map.put("transactionCodeResult", dlg.getTransactionCodeResult());
            map.put("transactionDialogStateOrdinal", dlg.getCurState().ordinal());
        } catch (Exception e) {
        }

        map.put("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        map.put("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);

        KioskAdvertisementHandler.onRetainCustomNonConfigurationInstance(map);

        return map;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialogs opened by showDialog with a number, such as the ones from the options menu, are
        // built by DialogHandler.
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so it can be reused.
        mOptionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.documentview, mOptionsMenu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The policy of the current document decides on every prepare which items are shown,
        // together with the lock state, the workstep icon flag and the document list.
        ActionBarPolicy abp = new ActionBarPolicy(WorkstepDocumentHandler.mWorkstepDocument);
        abp.mDocumentLockState = LockPatternHandler.sDocumentLockState;
        abp.applyPolicyToMenu(menu, AppMembers.sWorkstepIconsVisibility, WorkstepDocumentHandler.mWorkstepDocumentList);

        // tint the attach icon with the predefined colour
        ContextCompat.getDrawable(this, R.drawable.ic_action_attach).setColorFilter(-10086300, PorterDuff.Mode.MULTIPLY);

        // Same rule as in onResume: on tablets in landscape the drawer is closed when not enabled
        // there.
        if (FeatureDetector.hasTabletDisplay() && AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        }

        return true;

    }



    // Optionen Menü auf der ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice shows the bars and restarts the overlay hide timer.
        setActionAndNavigationBarVisibility(true);
        int itemId = item.getItemId();
        // Home, close, clear-recent and tasks leave the drawer as it is; on tablets other items
        // close it only in portrait; on phones they always close it.
        if(itemId == android.R.id.home || 
           itemId == R.id.opt_close ||
           itemId == R.id.opt_remove_recentlist ||
           itemId == R.id.opt_tasks) {
        } else if(NavigationDrawerHandler.sharedInstance().mIsTablet) {
            if(AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            }
        } else {
            // only on phone automatically close the task list
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        }
        // The edit mode matching the chosen item is kept open while all other editors are closed.
        EditMode tempEditMode = EditMode.none;
        if(itemId == R.id.opt_annotation)
            tempEditMode = EditMode.Textannotation;
        else if(itemId == R.id.opt_sign)
            tempEditMode = EditMode.CreateNewSignRect;
        else if(itemId == R.id.opt_add_picture_annotation)
            tempEditMode = EditMode.PictureAnnotation;
            else if(itemId == R.id.opt_freehand_annotation ||
                itemId == R.id.opt_freehand_annotation_mark){
            tempEditMode = EditMode.FreehandAnnotation;
        }
        // Calls closeAllEditors function with the tempEditMode variable
        WorkstepDocumentHandler.closeAllEditors(tempEditMode, true);
        // Optionen Menü je nach Kontext anpassen
        invalidateOptionsMenu();

        //Menu of the Actionbar
        if(itemId == android.R.id.home) {
            // The list is built from the stored link map if it does not exist yet, before the home
            // button opens the drawer.
            if(WorkstepDocumentHandler.mWorkstepDocumentList == null)
                WorkstepDocumentHandler.mWorkstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
            NavigationDrawerHandler.sharedInstance().onOptionsItemHomeClicked();
            return true;
        } else if (itemId == R.id.opt_annotation) {
            SdkManager.sharedInstance().openTextAnnotation();
            return true;
        } else if (itemId == R.id.opt_freehand_annotation){
            SdkManager.sharedInstance().openFreehandAnnotation();
            return true;
        } else if (itemId == R.id.opt_freehand_annotation_mark){
            SdkManager.sharedInstance().openFreehandAnnotationMarkerMode();
            return true;
        } else if(itemId == R.id.opt_tasks) {
            // Tasks and attachments switch the drawer's content mode.
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
            return true;
        } else if(itemId == R.id.opt_attachments) {
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList);
            return true;
        } else if (itemId == R.id.opt_sign) {
            SdkManager.sharedInstance().prepareCaptureSignature();
            return true;
        } else if (itemId == R.id.opt_attachment) {
            SdkManager.sharedInstance().createAttachment();
            return true;
        } else if (itemId == R.id.opt_rotate) {
            SdkManager.sharedInstance().rotateDocument();
            return true;
        } else if (itemId == R.id.opt_sync) {
            SdkManager.sharedInstance().syncWorkstepDocument();
            return true;
        } else if (itemId == R.id.opt_sync_all) {
            SdkManager.sharedInstance().syncAllWorkstepDocuments(true, true);
            return true;
        } else if (itemId == R.id.opt_undo) {
            SdkManager.sharedInstance().undoLastAction(true);
            return true;
        } else if (itemId == R.id.opt_send) {
            SdkManager.sharedInstance().sendDocument(null);
            return true;
        } else if (itemId == R.id.opt_open_with) {
            SdkManager.sharedInstance().openDocumentWith(null);
            return true;
        } else if (itemId == R.id.opt_view_in) {
            SdkManager.sharedInstance().viewDocumentIn(null);
            return true;
        } else if (itemId == R.id.opt_save) {
            WorkstepDocumentHandler.saveDocument(null, null, EvberelBoolean.Default);
            return true;
        } else if (itemId == R.id.opt_set_as_template) {
            WorkstepDocumentHandler.setWorkstepDocumentAsTemplate();
            return true;
        } else if (itemId == R.id.opt_send_documentlink) {
            SdkManager.sharedInstance().sendWorkstepLink();
            return true;
        } else if (itemId == R.id.opt_close) {
            SdkManager.sharedInstance().closeCurrentDocument();
            return true;
        } else if (itemId == R.id.opt_open_feedback) {
            SdkManager.sharedInstance().sendFeedbackURLIntent();
            return true;
        } else if (itemId == R.id.opt_prefs) {
            startActivity(new Intent(this, MainSettingsActivity.class));
            return true;
        } else if (itemId == R.id.opt_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (itemId == R.id.opt_remove_recentlist) {
            // Opens a numbered dialog through onCreateDialog.
            showDialog(76);
            return true;
        } else if (itemId == R.id.opt_send_feedback) {
            SdkManager.sharedInstance().sendIssueReport();
            return true;
        } else if (itemId == R.id.opt_open_help) {
            WorkstepDocumentHandler.createDocumentFromQuickstartTemplate();
            return true;
        } else if (itemId == R.id.opt_how_to_import) {
            Action2CallAfterSyncHandler.clear();
            WorkstepDocumentHandler.detachDocumentFromView(true,
                    R.raw.import_help);
            return true;
        } else if (itemId == R.id.opt_finish) {
            // Receives the negation of what onShowDialog returns for the finish-confirm dialog
            // type.
            SdkManager.sharedInstance().finishWorkstep(
                    !SdkManager.sharedInstance().onShowDialog(
                            GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP));
            return true;
        } else if (itemId == R.id.opt_reject) {
            SdkManager.sharedInstance().rejectWorkstep(null);
            return true;
        } else if (itemId == R.id.opt_lock_document) {
            SdkManager.sharedInstance().lockDocument();
            return true;
        } else if (itemId == R.id.opt_unlock_document) {
            SdkManager.sharedInstance().tryUnlockDocument();
            return true;
        } else if (itemId == R.id.opt_inapp_purchase) {
            // newInstance may return null; then no purchase dialog is shown.
            IABPurchaseDialog iabDialog = IABPurchaseDialog.newInstance(IABManager.sharedInstance().getIabItems());
            if(iabDialog != null)
              iabDialog.show(getSupportFragmentManager(), IABPurchaseDialog.class.toString());
            return true;
        } else if (itemId == R.id.opt_license) {
            showDialog(91);
            return true;
        } else if (itemId == R.id.opt_add_picture_annotation) {
            SdkManager.sharedInstance().prepareAddPictureAnnotation();
            return true;
        }
        // Items not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the long-press menu; nothing appears while zoomed or in freehand or picture mode, and
     * the first matching case wins.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // no context menu while zoomed
        if(AppMembers.sDocumentView != null &&
           AppMembers.sDocumentView.getCurView() != null &&
           AppMembers.sDocumentView.getCurView().getState() != TouchImageViewState.ZOOM) {
            // Freehand and picture modes use the touch themselves, so no menu is built.
            InputMode actInputMode = AppMembers.sDocumentView.getActInputMode();
            if(actInputMode != InputMode.FreehandAnnotation &&
               actInputMode != InputMode.PictureAnnotation) {
                // Case 1: a selected signature rectangle whose touch was not already handled.
                if(AppMembers.sDocumentView.mAktRect.mSelected &&
                   AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_signrect_context, menu);
                    // Signing is disabled for a completed or disabled rectangle.
                    if(AppMembers.sDocumentView.mAktRect.mIsCompleted ||
                       !AppMembers.sDocumentView.mAktRect.mIsEnabled) {
                        MenuItem item = menu.findItem(R.id.context_opt_sign);
                        if(item != null)
                            item.setEnabled(false);
                    }
                    // Delete is enabled only for ad hoc rectangles added after the document was
                    // loaded.
                    MenuItem item = menu.findItem(R.id.context_opt_delete);
                    if(null != item) {
                        // enable the delete menu option only for 
                        // SignatureRectangle objects that were added
                        // after loading the RSA document (ad hoc)
                        item.setEnabled(AppMembers.sDocumentView.mAktRect.isSignatureAdhoc());
                    }
                } else if(AppMembers.sDocumentView.mAktTextAnno.mSelected &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false &&
                          AppMembers.sDocumentView.mEditTextAnnotation.getVisibility() != View.VISIBLE) {
                    // Case 2: a selected text annotation while its editor is closed; delete is
                    // always enabled.
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_textannotation_context, menu);
                    MenuItem item = menu.findItem(R.id.context_text_annotation_opt_delete);
                    if(item != null)
                        item.setEnabled(true);
                } else if(AppMembers.sDocumentView.mAktReadingRect.isSelected() &&
                          !AppMembers.sDocumentView.mAktReadingRect.isCompleted() &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    // Case 3: a selected confirm-reading area that is not completed.
                    SIGNificantLog.d("DocumentImage, onCreateContextMenu, mAktReadingRect contextmenü!");
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_confirmreadrect_context, menu);
                    // The skip item is visible only if auto-stepping would show a skip button for
                    // this area.
                    MenuItem confirmSkipTaskItem = menu.findItem(R.id.context_opt_confirm_read_skip);
                    if(confirmSkipTaskItem != null)
                        confirmSkipTaskItem.setVisible(
                                AutoSteppingHandler.getSkippingButtonVisibility(AppMembers.sDocumentView.mAktReadingRect.mId) == View.VISIBLE);
                    // The reading area's id is also its task id, so the SDK can be told the task
                    // is about to start.
                    final Task readingTask = 
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.
                            mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktReadingRect.mId);
                    SdkEventListenerWrapper.sharedInstance().onWillStartTask(readingTask);
                } else if(AppMembers.sDocumentView.mPictureRect.isSelected() &&
                          AppMembers.sDocumentView.mPictureRect.mIsCompleted == false &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    // Case 4: a selected picture rectangle that is not completed.
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_pictureannotation_context, menu);
                    // In this case mIsCompleted is already false, so only a disabled rectangle
                    // disables the two add items.
                    if(AppMembers.sDocumentView.mPictureRect.mIsCompleted ||
                            !AppMembers.sDocumentView.mPictureRect.mIsEnabled) {
                        MenuItem addFromCameraItem = menu.findItem(R.id.context_opt_add_picture_from_camera);
                        if(addFromCameraItem != null) {
                            addFromCameraItem.setEnabled(false);
                        }
                        MenuItem addFromGalleryItem = menu.findItem(R.id.context_opt_add_picture_from_gallery);
                        if(addFromGalleryItem != null) {
                            addFromGalleryItem.setEnabled(false);
                        }
                    }
                    MenuItem item = menu.findItem(R.id.context_opt_delete_picture);
                    if(null != item) {
                        item.setEnabled(AppMembers.sDocumentView.mPictureRect.isPictureAdhoc());
                    }
                } else if(AppMembers.sDocumentView.getCurView().isInPictureBounds(AppMembers.sLongPressX, AppMembers.sLongPressY) &&
                          AppMembers.sDocumentView.mAktRect.mSelected == false &&
                          AppMembers.sDocumentView.mPictureRect.mSelected == false &&
                          AppMembers.sDocumentView.getActInputMode() != InputMode.FormField &&
                          AppMembers.sDocumentView.getActInputMode() != InputMode.TextAnnotation &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    /*
                     *  Context Menü für Dokumentenbereich!
                     */
                    WorkstepDocument wstDoc = WorkstepDocumentHandler.mWorkstepDocument;
                    // Case 5: a long press inside the page with nothing selected and no form or
                    // text mode; it offers the actions the policy allows.
                    if(wstDoc != null &&
                       wstDoc.mWorkstepInfo != null &&
                       wstDoc.mWorkstepInfo.mPolicyInfo != null) {
                        Policy policyInfo = wstDoc.mWorkstepInfo.mPolicyInfo;
                        HashMap<CurrentPossibleActionTypes, Boolean> actions = policyInfo.
                                                                              mCurrentPossibleActions;
                        // A missing map or key counts as false; otherwise the stored value is
                        // used.
                        boolean addAndSignField = actions == null ? false :
                                actions.containsKey(CurrentPossibleActionTypes.AddAndSignField) ?
                                actions.get(CurrentPossibleActionTypes.AddAndSignField) : false;
                        boolean addTextAnnotation = actions == null ? false :
                            actions.containsKey(CurrentPossibleActionTypes.AddTextAnnotations) ?
                            actions.get(CurrentPossibleActionTypes.AddTextAnnotations) : false;
                            boolean addPictureAnnotation = actions == null ? false :
                                    actions.containsKey(CurrentPossibleActionTypes.AddPictureAnnotation) ?
                                    actions.get(CurrentPossibleActionTypes.AddPictureAnnotation) : false;
                        // The menu appears only if at least one action is allowed, and each item
                        // is shown and enabled only for its own flag, so with only
                        // AddTextAnnotations allowed, only the text item shows.
                        if(addAndSignField || addTextAnnotation || addPictureAnnotation) {
                            super.onCreateContextMenu(menu, v, menuInfo);
                            MenuInflater menuinflater = this.getMenuInflater();
                            menuinflater.inflate(R.menu.documentview_docarea_context, menu);
                            MenuItem docarea_signature = menu.findItem(R.id.context_opt_docarea_signature);
                            if(docarea_signature != null) {
                                docarea_signature.setEnabled(addAndSignField);
                                docarea_signature.setVisible(addAndSignField);
                            }
                            MenuItem docarea_direct_signature = menu.findItem(R.id.context_opt_docarea_direct_signature);
                            if(docarea_direct_signature != null) {
                                docarea_direct_signature.setEnabled(addAndSignField);
                                docarea_direct_signature.setVisible(addAndSignField);
                            }
                            MenuItem docarea_text_annotation = menu.findItem(R.id.context_opt_docarea_text_annotation);
                            if(docarea_text_annotation != null) {
                                docarea_text_annotation.setEnabled(addTextAnnotation);
                                docarea_text_annotation.setVisible(addTextAnnotation);
                            }
                            MenuItem docarea_picture_annotation = menu.findItem(R.id.context_opt_docarea_picture_annotation);
                            if(docarea_picture_annotation != null) {
                                docarea_picture_annotation.setEnabled(addPictureAnnotation);
                                docarea_picture_annotation.setVisible(addPictureAnnotation);
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Sign Rect context menue -> delete
        int itemId = item.getItemId();
        // After a removal the workstep icons and task count are refreshed through
        // setWorkstepIconsVisibility.
        if (itemId == R.id.context_opt_delete) {
            AppMembers.sDocumentView.removeAktRect();
            setWorkstepIconsVisibility(true);
            return true;
            // Sign Rect context menue -> sign
        } else if (itemId == R.id.context_opt_sign) {
            SignHandler.captureSignature();
            return true;
        } else if (itemId == R.id.context_text_annotation_opt_delete) {
            AppMembers.sDocumentView.removeAktTextAnnotation(true);
            setWorkstepIconsVisibility(true);
            return true;
        } else if (itemId == R.id.context_opt_confirm_read) {
            ConfirmReadingHandler.onContextItemSelected(WorkstepDocumentHandler.mWorkstepDocument);
            return true;
        } else if (itemId == R.id.context_confirmread_opt_cancel) {
            // Cancel and skip both unselect the reading area; they differ only in what
            // auto-stepping does next.
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);
            return true;
        } else if (itemId == R.id.context_opt_confirm_read_skip) {
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);
            return true;
        } else if (itemId == R.id.context_opt_add_picture_from_camera) {
            PictureAnnotationHandler.openPictureAnnotationCamera(null);
            return true;
        } else if (itemId == R.id.context_opt_add_picture_from_gallery) {
            PictureAnnotationHandler.openPictureAnnotationGallery(null, null);
            return true;
        } else if (itemId == R.id.context_opt_delete_picture) {
            AppMembers.sDocumentView.removePictureRect();
            setWorkstepIconsVisibility(true);
            return true;
        } else if(itemId == R.id.context_opt_docarea_signature) {
            if(AppMembers.sDocumentView.getCurView() != null) {
                // The new rectangle is placed at the long-press position kept in AppMembers.
                AppMembers.sDocumentView.getCurView().
                                         createNewSignRectOnScreen(
                                                 AppMembers.sLongPressX,
                                                 AppMembers.sLongPressY);
            }
            return true;
        } else if(itemId == R.id.context_opt_docarea_direct_signature) {
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().
                                         createNewSignRectOnScreen(
                                                 AppMembers.sLongPressX,
                                                 AppMembers.sLongPressY);
                // Direct signing creates the rectangle and starts capture at once.
                SignHandler.captureSignature();
            }
            return true;
        } else if(itemId == R.id.context_opt_docarea_text_annotation) {
            // The order matters: touch state is reset, the old annotation unset, the editor
            // opened, any form field editor closed and the text cleared before the new annotation
            // is placed and its editor positioned.
            try {
                if(AppMembers.sDocumentView.getCurView() != null) {
                    // reset touch and move states of current view
                    AppMembers.sDocumentView.getCurView().setState(TouchImageViewState.NONE);
                    // unset the current mAktTextAnno object
                    AppMembers.sDocumentView.unsetAktTextAnnotation();
                    AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility());
                    // close a pdf form field editor that might still be open
                    AppMembers.sDocumentView.unsetAktPdfFormField();
                    AppMembers.sDocumentView.clearTextAnnotationEditText();
                    // create the TextAnnotation object and add it to the list
                    TextAnnotation newTa = AppMembers.sDocumentView.getCurView().createNewTextAnnotationOnScreen(null, AppMembers.sLongPressX, AppMembers.sLongPressY);
                    // The new annotation is added to the pager's list, its text rects built and
                    // the edit text placed over it in screen coordinates.
                    if (newTa != null) {
                        AppMembers.sDocumentView.mTextAnnotations.add(newTa);
                        newTa.generateAllTextRects();
                        Draw.updateTextAnnotationEditText(
                                AppMembers.sDocumentView.mTextinput,
                                newTa.mScreenRect,
                                newTa.mPaint.getTextSize());
                        AppMembers.sDocumentView.showTextAnnotationEditText(newTa, true);
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            } catch (Exception e) {
                // Any exception is only printed; the item still counts as handled.
                e.printStackTrace();
            }
            return true;
        } else if(itemId == R.id.context_opt_docarea_picture_annotation) {
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().
                        createNewPictureRectOnScreen(
                        AppMembers.sLongPressX,
                        AppMembers.sLongPressY);
            }
            return true;
        } else if(itemId == R.id.context_opt_cancel ||
                  itemId == R.id.context_text_annotation_opt_cancel ||
                  itemId == R.id.context_opt_docarea_cancel) {
            // Every cancel item clears signature, picture and text selections.
            if(AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();
                AppMembers.sDocumentView.unsetAktTextAnnotation();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Same as setPageBitmap; kept as its own entry for the thumbnail list.
     */
    public void setPageBitmapFromThumbnailList(
            int pageIndex,
            int docRefNumber,
            ZoomMode zoomMode) {
        setPageBitmap(pageIndex, docRefNumber, zoomMode);
    }


    /**
     * displays the portion of the selected page
     *
     * @param pagenr         the page
     * @param doc_ref_number the document reference the page belongs to
     * @param aktZoomMode    the zoom mode that shall be used
     */
    public void setPageBitmap(int pagenr, int doc_ref_number, ZoomMode aktZoomMode) {
        // Shows a page: maps (page, reference) to a pager index, clamps it, checks the agreement
        // task, resets editors on a page change, and then shows the cached page or starts loading
        // it; nothing happens without a current document.
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        int documentIndex = -1;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            // -1 when the page cannot be found in that reference.
            documentIndex = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocumentIndexForPageIndexInDocReference(pagenr, doc_ref_number);
        }

        // The requested page and reference are stored before any check, even if the index is
        // clamped below.
        WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = pagenr;
        WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = doc_ref_number;

        if (AppMembers.sDocumentView.getBitmapRefVector() == null) {
            return;
        }

        // An unknown index shows the first page; an index past the end shows the last, so with 5
        // pages index 7 becomes 4.
        if (documentIndex < 0) {
            // Index konnte nicht bestimmt werden -> erste Seite anzeigen
            documentIndex = 0;
        } else {
            if (documentIndex >= AppMembers.sDocumentView.getBitmapRefVector().size()) {
                // Index außerhalb des Bereichs -> zur letzten Seite springen
                documentIndex = AppMembers.sDocumentView.getBitmapRefVector().size() -1;
            }
        }

        WorkStepInformation workstepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;
        if (workstepInfo != null) {
            Policy policy = workstepInfo.mPolicyInfo;

            if (policy != null) {
                WorkstepTasks tasks = policy.mWorkstepTasks;

                // The agreement task is checked only when the policy has one.
                if (tasks != null && tasks.getAgreementTask() != null) {
                    workstepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;

                    if (workstepInfo.mWorkstepStatus != null) {
                        Task agreementTask = workstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask();

                        // An open agreement task blocks the page while unread by showing the
                        // agreement dialog and returning; a declined agreement only shows a toast
                        // and the page is still shown.
                        if (!agreementTask.isCompleted()) {
                            if (workstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Unread) {
                                // Zustimmung noch nicht gelesen -> Dialog anzeigen
                                AppContext.mCurrentActivity.showDialog(119);
                                return;
                            } else if (workstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Declined) {
                                SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_agreement_declined), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }

        // Nothing is shown when there is no reference at that index.
        BitmapReference bitmapref = AppMembers.sDocumentView.getBitmapRefVector().get(documentIndex);
        if (bitmapref == null)
            return;

        // Changing page closes form text boxes, the text editor and freehand and picture modes,
        // and updates the thumbnail position.
        if (AppMembers.sDocumentView.getCurrentItem() != documentIndex) {
            // Seite ändert sich ...
            AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
            // wenn eine Bildseite aufgerufen wird, müssen die Test-Box für FormFilling Texte versteckt werden
            AppMembers.sDocumentView.updateFormFillingEditTextVisibility();
            // wenn eine Bildseite aufgerufen wird, muss der Freitext Eingabe Dialog geschlossen werden
            AppMembers.sDocumentView.hideEditTextAnnotation();
            // wenn eine Bildseite aufgerufen wird, muss der Freitext Annotation Modus vorzeitig beendet werden
            FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
            // wenn eine Bildseite aufgerufen wird, muss der Bildauswahl Annotation Modus vorzeitig beendet werden
            PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();

            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(documentIndex);

            // Selections are cleared only when auto-stepping is off, so auto-stepping can keep its
            // current target.
            if (!AutoSteppingHandler.sAutostepping) {
                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();
            }

            // A next page rendered at another DPI than the current one is always shown at
            // FullPage, whatever zoom was asked for.
            if (AppMembers.sDocumentView.getCurView() != null
                    && AppMembers.sDocumentView.getCurView().mDPI != bitmapref.getDPI()) {
                SIGNificantLog.d("DocumentImage, setPageBitmap, AppMembers.sDocumentView DPI aktuelle seite: "
                        + AppMembers.sDocumentView.getCurView().mDPI + ", AppMembers.sDocumentView DPI nächste seite: "
                        + bitmapref.getDPI() + ". ändere zoom mode von " + aktZoomMode + " auf ZoomMode.FullPage.");
                aktZoomMode = ZoomMode.FullPage;
            }
        }

        // A page cached on disk is shown at once: the background becomes Document and the current
        // view gets the zoom mode.
        if (bitmapref.isCached2Disk()) {

            AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;

            try {
                if (AppMembers.sDocumentView.getCurView() != null) {
                    AppMembers.sDocumentView.getCurView().mAktZoomMode = aktZoomMode;
                    AppMembers.sDocumentView.getCurView().setImage(null, aktZoomMode);
                }
                // setImage can run out of memory; the user then gets an out-of-memory dialog.
                AppMembers.sDocumentView.invalidate();
            } catch (OutOfMemoryError e) {
                // set Image kann Out of memory exception auslösen, dann informieren wir den user
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
            }
        } else {
            SIGNificantLog.d("setPageBitmap, habe seite " + documentIndex + " nicht auf disk gefunden! Muß aus Netz laden!");

            // The stored page and reference are recomputed from the clamped index, so they match
            // the page that is actually loaded.
            SIGNificantDataPair<Integer, Integer> newDocRefAndPagenumber = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(documentIndex);

            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = newDocRefAndPagenumber.getValue();
            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = newDocRefAndPagenumber.getKey();

            // References without a valid document id use the v1 image download; the others fetch
            // all page PNGs.
            if (!bitmapref.hasValidDocId()) {
                // keine gültige DocId -> Seiten über die v1-Variante laden
                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
            }
        }
    }

    /**
     * Sync state and the drawer lists touch views, so they run directly on the main thread and are
     * posted to it from any other thread.
     */
    public static void updateGlobalSyncState() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            });
        }
    }

    /**
     * updateDownloadTextAndIcon updates the download subtitle, e.g.
     * Downloading 5/25 pages, or shows the task list count once all pages are cached
     */
    public void updateDownloadTextAndIcon() {
        // Without a current document the subtitle is left unchanged.
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        List<Integer> notCachedPageIndex = new ArrayList<Integer>();
        int cachedCount = 0;
        // count is 0 when the document has no bitmap references.
        int count = (WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector != null) ? WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
                .size() : 0;

        // check which documents are already cached
        for (int i = 0; i < count; i++) {
            // Pages not on disk are counted apart from cached ones.
            if (!WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(i).isCached2Disk()) {
                notCachedPageIndex.add(i);
            } else {
                cachedCount++;
            }
        }

        // Document is loaded, display the tasklist note
        if (cachedCount == count) {
            SIGNificantLog.d("updateDownloadTextAndIcon, rufe updateTaskListCount!");

            updateTaskListCount();

        } else {
            // Document is not loaded, display the subtitle text for download
            String subtitle;

            // One page uses the singular text with the count; more pages show cached/total, for
            // example 5 cached of 25 gives arguments 5 and 25.
            if (count == 1)
                subtitle = String.format(getString(R.string.hint_downloading_page), count);
            else
                subtitle = String.format(getString(R.string.hint_downloading_pages), cachedCount, count);

            this.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Releases the static state of every handler; onDestroy calls it only when the activity is
     * finishing, not on a configuration change.
     */
    private void destroyAllHandler() {
        AppLockHandler.onDestroy();
        AttachAndAppendHandler.onDestroy();
        ConfirmReadingHandler.onDestroy();
        DialogHandler.onHandlerDestroy();
        FolderHandler.onDestroy();
        FormFillingHandler.onDestroy();
        LicenseHandler.onDestroy();
        LockPatternHandler.onDestroy();
        NavigationDrawerHandler.onDestroy();
        SyncTimeHandler.onDestroy();
        TemplateHandler.onDestroy();
        ThumbnailHandler.onDestroy();
        WorkstepDocumentHandler.onDestroy();
        Action2CallAfterSyncHandler.onDestroy();
        FileHandler.onDestroy();
        LocationHandler.onDestroy();
        TransactionCodeHandler.onDestroy();
        LoadBulkloadXMLHandler.onDestroy();
        SessionTimeOutHandler.onDestroy();
        KioskAdvertisementHandler.onDestroy();
        LicenseCombinationHandler.onDestroy();
        IABManager.onDestroy();
        NotificationHandler.onDestroy();
    }

    /**
     * Deletes cachedfile and thumbnailfile
     *
     * @param bitmapref the bitmapReference
     */
    public static void deleteBitmapReference(BitmapReference bitmapref) {
        // The thumbnail and the page file are handled alike: a null path is skipped, an existing
        // file is deleted and the cached flag cleared, whether or not delete succeeded.
        if (bitmapref.getPath2Thumbnail() != null) {
            File file = new File(bitmapref.getPath2Thumbnail());

            SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche thumbnail " + file + " zu löschen!");

            if (file.exists()) {
                file.delete();
                SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe thumbnail " + file + " gelöscht!");
                bitmapref.setCached2Disk(false);
            }
        }

        if (bitmapref.getPath2File() != null) {
            File file = new File(bitmapref.getPath2File());

            SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche bitmap " + file + " zu löschen!");

            if (file.exists()) {
                file.delete();
                SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe bitmap " + file + " gelöscht!");
                bitmapref.setCached2Disk(false);
            }
        }
    }

    /**
     * Deletes the files of every reference; the result is null in every case, which callers use to
     * clear the vector.
     */
    public static Vector<BitmapReference> deleteBitmapRefVector(Vector<BitmapReference> bitmaprefs) {
        if (bitmaprefs != null) {
            for (final BitmapReference bitmapref : bitmaprefs) {
                deleteBitmapReference(bitmapref);
            }
            bitmaprefs = null;
        }

        return bitmaprefs;
    }

    /**
     * Called when this activity is destroyed.
     * <p>
     * This activity is destroyed when:
     * - the user leaves it, for example with the back (<) button
     * - the user switch to another app (keyboard, home, multitask, etc.) and the system takes this opportunity to
     * destroy this activity to free resources.
     */
    @Override
    public void onDestroy() {
        // Static handlers are kept across configuration changes and only torn down when the
        // activity is finishing.
        super.onDestroy();

        SIGNificantLog.i("Significant", "DocumentImage, onDestroy, isFinishing(): " + isFinishing());

        if (isFinishing()) {

            this.destroyAllHandler();

        }

        // Unregister since the activity is about to be closed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Undoes the registration done in initializePreferences.
        AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // The overlay timer is stopped so it cannot post to a destroyed activity.
        if (mAlarmTimer_OverlayActionBar != null) {
            mAlarmTimer_OverlayActionBar.cancel();
            mAlarmTimer_OverlayActionBar.purge();
        }

        // ==================== CLEAN UP! =====================

        if (AppMembers.sDocumentView != null) {
            // The shared pager bitmaps and nine-patches are released on every destroy, including
            // configuration changes.
            TouchImageViewPager.mCheckBoxBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mCheckBoxBitmap);
            TouchImageViewPager.mCheckBoxDisabledBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mCheckBoxDisabledBitmap);
            TouchImageViewPager.mRadioButtonBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRadioButtonBitmap);
            TouchImageViewPager.mRadioButtonDisabledBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mRadioButtonDisabledBitmap);

            TouchImageViewPager.mRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectBitmap);
            TouchImageViewPager.mAdhocRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mAdhocRectBitmap);
            TouchImageViewPager.mTransactionCodeRectBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mTransactionCodeRectBitmap);
            TouchImageViewPager.mRectRequiredBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectRequiredBitmap);
            TouchImageViewPager.mTransactionCodeRectRequiredBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mTransactionCodeRectRequiredBitmap);
            TouchImageViewPager.mRectSelectedBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectSelectedBitmap);
            TouchImageViewPager.mAdhocSelectedRectBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mAdhocSelectedRectBitmap);
            TouchImageViewPager.mTransactionCodeRectSelectedBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mTransactionCodeRectSelectedBitmap);
            TouchImageViewPager.mInactiveRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mInactiveRectBitmap);

            TouchImageViewPager.mRect9Patch = Bitmaps.dumpNinePatch(AppMembers.sDocumentView.getRectBitmap());
            TouchImageViewPager.mTransactionCodeRect9Patch = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mTransactionCodeRect9Patch);
            TouchImageViewPager.mRectRequired9Patch = Bitmaps
                    .dumpNinePatch(AppMembers.sDocumentView.getSignRectBitmap());
            TouchImageViewPager.mTransactionCodeRectRequired9Patch = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mTransactionCodeRectRequired9Patch);
            TouchImageViewPager.mInactiveRect9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mInactiveRect9Patch);
            TouchImageViewPager.mRectSelected9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mRectSelected9Patch);
            TouchImageViewPager.mTransactionCodeRectSelected9Patch = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mTransactionCodeRectSelected9Patch);

            TouchImageViewPager.mConfirmReadingBorder = Bitmaps.dumpNinePatch(TouchImageViewPager.mConfirmReadingBorder);
            TouchImageViewPager.mConfirmReadingBorderRequired = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mConfirmReadingBorderRequired);

            TouchImageViewPager.mComboBoxDrawable = Bitmaps.dumpNinePatch(TouchImageViewPager.mComboBoxDrawable);

            // When finishing, cached page files are deleted only if there is no document list and
            // no recent-worksteps file; otherwise only the references are dropped so the files can
            // be reused.
            if (isFinishing()) {

                AutoSteppingHandler.onDestroy();

                File recentWorksteps = new File(this.getFilesDir(), "recentWorkstepDocLinks");

                // die Bitmaps nur dann löschen, wenn keine Workstep-Liste und keine zuletzt geöffneten Worksteps
                // mehr existieren, sonst nur die Referenzen nullen

                if (WorkstepDocumentHandler.mWorkstepDocumentList == null && !recentWorksteps.exists()) {
                    SIGNificantLog.d("DocumentImage, onDestroy, dumpe und lösche alle alten backgroundbitmaps!");
                    AppMembers.sDocumentView.setBitmapRefVector(deleteBitmapRefVector(AppMembers.sDocumentView
                            .getBitmapRefVector()));
                } else {
                    SIGNificantLog
                            .d("DocumentImage, onDestroy, nulle nur alle alten backgroundbitmaps und lösche sie nicht!");
                    AppMembers.sDocumentView.setBitmapRefVector(null);
                }

                // Old app files are cleaned up only when finishing.
                FileHandler.deleteOldAppFiles();

            }

            // The static pager is cleared so the destroyed view is no longer reachable.
            AppMembers.sDocumentView = null;
        }

        // When finishing, the session ends, the temp attachment file is deleted, all tasks are
        // removed and the result is set to OK.
        if (isFinishing()) {
            AppMembers.sSessionId = null;
            if (AttachAndAppendHandler.mTempFile != null && AttachAndAppendHandler.mTempFile.exists()) {
                AttachAndAppendHandler.mTempFile.delete();
            }

            mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(mAsyncWebServiceTask);

            GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksRunning());
            GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksQueued());

            setResult(android.app.Activity.RESULT_OK, new Intent());

            // Finish this activity
            this.finish();
        }
    }


    /**
     * Sets the subtitle to "pending/total" tasks, or clears it when there are no tasks or no task
     * list.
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
                // The agreement task is neither counted as pending nor, after the decrement below,
                // in the total.
                if (!oneTask.isCompleted() && oneTask.mType != TaskType.ReadAgreement)
                    NrTasksPending++;
            }
            int NrTasks = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();
            if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null)
                NrTasks--;

            // Ad hoc signature and picture rectangles count as tasks only in standalone mode and
            // only when their preference is on.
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
                        // adhocTasksPending counts completed ad hoc rectangles, so adhocTasks -
                        // adhocTasksPending is the number still open.
                        if (oneRect.mIsCompleted)
                            adhocTasksPending++;
                    }
                }
            }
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
            // Example: tasks agreement (open), sign A (done), sign B (open), confirm C (open) give
            // pending 2 and total 3; two ad hoc signatures, one done, add 1 and 2, giving 3 of 5.
            NrTasksPending += (adhocTasks - adhocTasksPending);
            NrTasks += adhocTasks;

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
        // The flag is read by onPrepareOptionsMenu, which runs again after invalidateOptionsMenu.
        AppMembers.sWorkstepIconsVisibility = visible;
        invalidateOptionsMenu();

        SIGNificantLog.d("setWorkstepIconsVisibility, rufe updateTaskListCount!");
        updateTaskListCount();
        updateGlobalSyncState();
    }

    static public void finishAfterIntentProcessed(boolean backIntentWasSuccessful)
    {
        // Finishes only when the intent asked to return after processing; the result tells the
        // caller whether it worked.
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
     * Always finishes the current activity, returning the path of the opened document in the
     * result data.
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

    /**
     * Toggles between FullPage and Fit2Width around a touch point and, when zoomed in, scrolls
     * that point into view.
     */
    public void switchAktZoomMode(float nTouchPointX, float nTouchPointY)
    {
        if (AppMembers.sDocumentView.getCurrentItem() < 0 || AppMembers.sDocumentView.getCurView() == null)
            return;


        // Freehand drawing uses the touch, so zoom is not toggled.
        if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation)
        {
            /*
             * do not allow zoom for freehand annotation!
             */
            return;
        }

        // Idle and help backgrounds have no document to zoom.
        if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle
                || AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help)
            return;

        final int nRectBorder = 15;
        // A 30 by 30 pixel box around the touch: a touch at (100, 200) gives (85, 185) to (115,
        // 215) in screen coordinates.
        RectF lastTouchRectSrc = new RectF(nTouchPointX - nRectBorder,
                nTouchPointY - nRectBorder,
                nTouchPointX + nRectBorder, nTouchPointY + nRectBorder);
        /*
         * Translate that one onto the curView matrix
         */
        Matrix touchMatrix = new Matrix();
        // The inverted matrix maps the box into image coordinates; if the matrix cannot be
        // inverted, touchMatrix stays the identity.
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
            // Without a document the pager index is used as page with reference 1.
            SIGNificantDataPair<Integer, Integer> docRefAndPageNr = WorkstepDocumentHandler.mWorkstepDocument != null ?
                    WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem()) :
                    new SIGNificantDataPair<>(1, AppMembers.sDocumentView.getCurrentItem());
            setPageBitmap(docRefAndPageNr.getValue(), docRefAndPageNr.getKey(), AppMembers.sDocumentView.getCurView().mAktZoomMode);
        }
        else
            AppMembers.sDocumentView.invalidate();

        // After the new zoom is applied the box is mapped back through the new matrix and the view
        // navigates to it.
        if (AppMembers.sDocumentView.getCurView().mAktZoomMode != ZoomMode.FullPage)
        {
            RectF mappedTouchRect = new RectF();
            AppMembers.sDocumentView.getCurMatrix().mapRect(mappedTouchRect, lastTouchRect);

            AppMembers.sDocumentView.navigateToRect(mappedTouchRect);
        }

        // 150 ms later any active form field is unset; the Handler uses the looper of the calling
        // thread.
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
                        TouchImageViewPager documentImageViewPager = AppMembers.sDocumentView;
                        if (documentImageViewPager != null)
                            documentImageViewPager.unsetAktPdfFormField();
                    }
                });
                return;
            }
        }, 150);
    }

    /**
     * Wires the page label, envelope title, annotation tool bars, font and colour spinners and
     * bold and italic toggles, then fills the subtitle and initialises form filling.
     */
    private void setupGuiButtons()
    {
        sBtnPage = findViewById(R.id.page);

        if (sBtnPage != null)
        {
            // Page info
            sBtnPage.setClickable(true);
            // Tapping the page label opens the thumbnail list, only when pages exist and no input
            // mode is active or the document is locked.
            sBtnPage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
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
            // The envelope title opens the thumbnail list under the same conditions.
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
        // Large screens use the standard spinner item layout; smaller ones use compact layouts.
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

        // The listeners index the font value arrays by this spinner's position, so those arrays
        // must have the same length and order as font_namesArray.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.font_namesArray, SPINNER_TEXT_LAYOUT);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new FontSelectListener());

        /*
         * Show font sizes in spinner
         */

        Spinner spinnerFontSize = findViewById(R.id.spinnerFontSize);
        // The size spinner uses the dropdown text layout for its items, so on phones that is the
        // extra small layout.
        ArrayAdapter<Integer> adapterFontSize = new ArrayAdapter<Integer>(this, SPINNER_DROPDOWN_TEXT_LAYOUT);

        int[] font_sizes = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);

        // toObject boxes the int array so ArrayAdapter can hold it.
        adapterFontSize.addAll(ArrayUtils.toObject(font_sizes));
        adapterFontSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFontSize.setAdapter(adapterFontSize);
        spinnerFontSize.setOnItemSelectedListener(new FontSizeSelectListener());

        int nDefaultTextAnnoFontSize = 12;
        try
        {
            // Keeps 12 if the resource cannot be read.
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


        // FontColorSelectListener reads the same colour array by position.
        spinnerFontColor.setAdapter(new ColorListAdapter(this, R.array.color_palette_predefined_colors, R.array.color_palette_color_names));
        spinnerFontColor.setOnItemSelectedListener(new FontColorSelectListener());

        int nDefaultTextAnnoColor = Color.BLACK;
        try
        {
            // Keeps black if the resource cannot be read.
            nDefaultTextAnnoColor = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_color);
        }
        catch (Exception E)
        {
        }
        TextAnnotateHandler.setTextAnnotationFontColorInSpinner(spinnerFontColor, nDefaultTextAnnoColor);


        // Handler for bold
        final Button butBold = findViewById(R.id.boldButton);
        // The button's own typeface holds the toggle state; the new style combines it with italic:
        // bold on with italic on goes to ITALIC, bold off with italic on goes to BOLD_ITALIC.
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

                // The style is applied to the family of the font selected in the spinner.
                Typeface newFont = Fonts.getFontFromFontFamilyName(AppContext.mResources.getStringArray(R.array.font_familynameValuesArray)[spinner.getSelectedItemPosition()], nTextFontStyle);

                // Set new font also on text input field
                editText.setTypeface(newFont);

                // Only a selected annotation whose bold flag differs from the new font is changed;
                // it then gets a new timestamp, new text rects and a redraw.
                if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null && AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
                {
                    // only update if not selected or selected and bold was changed
                    if (!AppMembers.sDocumentView.isAktTextAnnotationSelected() || AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isBold() != newFont.isBold())
                    {
                        // only set the new typeface, if either text annotation was not selected or if it is selected, only use it if bold status has changed (to avoid font changes on just selected field)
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

        // Make toggle-button long enough to show italics
        Button butItalic = findViewById(R.id.italicButton);
        // Two ems leave enough width for the italic label.
        butItalic.setMinEms(2);

        // Handler for italic
        butItalic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirrors the bold handler: italic toggles on the button's typeface and merges
                // with bold, so italic on with bold on gives BOLD_ITALIC.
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

                // Only a selected annotation whose italic flag differs from the new font is
                // changed.
                if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null && AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface() != null)
                {
                    // only update if not selected or selected and italic was changed
                    if (!AppMembers.sDocumentView.isAktTextAnnotationSelected() || AppMembers.sDocumentView.mAktTextAnno.mPaint.getTypeface().isItalic() != newFont.isItalic())
                    {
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

        // Called last, once the views it uses exist.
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
        // Both values are 1-based; anything below 1 hides all navigation views.
        if (nPage >= 1 && nTotalPages >= 1)
        {
            /*
             * Update page 1-based
             * SIGNificantDataPair has the following structure:  < nDocumentReference, nPageNumberInDocumentReference >
             * ScrollbarPos is 0-based, so add 1
             */
            SIGNificantDataPair<Integer, Integer> docTuple = WorkstepDocumentHandler.mWorkstepDocument != null ?
                    WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(nPage - 1) : null;
            // With envelopes the label shows the page within its envelope: if index 6 maps to (2,
            // 2), the label is "3/" plus the page count of envelope 2.
            if (sBtnPage != null && WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes())
            {
                ArrayList<Integer> envelopePageCounts = WorkstepDocumentHandler.mWorkstepDocument.getEnvelopePageCounts();

                sBtnPage.setText(Integer.valueOf(docTuple.getValue() + 1).toString() + "/" + envelopePageCounts.get(docTuple.getKey() - 1));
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

                    sEnvelopeTitle.setText(envelopeNames.get(docTuple.getKey() - 1));
                    sEnvelopeTitle.setVisibility(View.VISIBLE);
                }
                else
                    sEnvelopeTitle.setVisibility(View.GONE);
            }

            // Next is visible only when a following page exists and previous only after the first
            // page.
            if (sBtnPageNext != null)
            {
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

        // The parent lays out again because the label's width may have changed.
        if (sBtnPage != null)
            sBtnPage.getParent().requestLayout();

        return;

    }


    /**
     * Handles files dragged in from another app in multi-window mode; returning false from the
     * start event ends this view's part in the drag.
     */
    @Override
    public boolean onDrag(View dragView, DragEvent event) {

        boolean result = true;
        int dragAction = event.getAction();

        switch (dragAction) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Standalone apps need storage permission to take a drop; without it the start
                // event returns false and the indicator is not shown.
                if (AppContext.isStandaloneApp()) {
                    result = PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(DocumentImage.this);
                    if (!result) {
                        break;
                    }
                }

                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);

                ClipDescription dragDescription = event.getClipDescription();

                if (dragDescription != null) {
                    for (int i = 0; i < dragDescription.getMimeTypeCount(); ++i) {
                        // One MIME type not in the list refuses the whole drag.
                        if (!mDropDataValidMimeTypes.contains(dragDescription.getMimeType(i))) {
                            result = false;
                            break;
                        }
                    }
                }

                if (result) {
                    SIGNificantLog.d("Dragging started in other app ... drop the files!");
                } else {
                    SIGNificantLog.d("Dragging started in other app ... but sadly with the false data.");
                }

                // The indicator shows for an accepted drag and stays disabled until the drag
                // enters the view.
                if (mMultiWindowDropIndicator != null) {
                    mMultiWindowDropIndicator.setVisibility(result ? View.VISIBLE : View.GONE);
                    mMultiWindowDropIndicator.setEnabled(false);
                    mMultiWindowDropIndicator.bringToFront();

                    if (mMultiWindowDropImage != null)
                        mMultiWindowDropImage.setEnabled(false);
                    if (mMultiWindowDropText != null)
                        mMultiWindowDropText.setEnabled(false);
                }
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                SIGNificantLog.d("Dragged element has hit the view ...");
                if (mMultiWindowDropIndicator != null) {
                    // Entering the view enables the indicator and its parts.
                    mMultiWindowDropIndicator.setEnabled(true);
                    if (mMultiWindowDropImage != null)
                        mMultiWindowDropImage.setEnabled(true);
                    if (mMultiWindowDropText != null)
                        mMultiWindowDropText.setEnabled(true);
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                SIGNificantLog.d("Dragged element no longer hits the view ...");
                if (mMultiWindowDropIndicator != null) {
                    // Leaving the view disables them again.
                    mMultiWindowDropIndicator.setEnabled(false);
                    if (mMultiWindowDropImage != null)
                        mMultiWindowDropImage.setEnabled(false);
                    if (mMultiWindowDropText != null)
                        mMultiWindowDropText.setEnabled(false);
                }
                break;

            case DragEvent.ACTION_DROP:
                SIGNificantLog.d("Successfully dropped the element here ... hopefully not too hard ;)");
                // Asks for access to the content URIs in the drop, which come from another app.
                requestDragAndDropPermissions(event);

                ClipData clipData = event.getClipData();
                if (clipData != null) {
                    ArrayList<Uri> droppedFileData = new ArrayList<>();

                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        // The URI of each clip item is collected and loaded as a workstep.
                        droppedFileData.add(clipData.getItemAt(i).getUri());
                    }

                    WorkstepDocumentHandler.loadWorkstepFromNonSignificantUri(droppedFileData, true);
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                SIGNificantLog.d("Dropping has ended ...");
                if (mMultiWindowDropIndicator != null) {
                    // The indicator is hidden when the drag ends, whatever the outcome.
                    mMultiWindowDropIndicator.setVisibility(View.GONE);
                }
                result = false;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * refresh document title in action bar according to loaded PDF
     */
    public void refreshDocumentTitle() {
        // Title order: workstep name, else the file name if both file name and document id exist,
        // else the app name.
        String string_to_show;
        if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName != null))
            string_to_show = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
        else if ((WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
                && (WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() != null && WorkstepDocumentHandler
                .mWorkstepDocument.getDocument().getDocId() != null))
            string_to_show = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly();
        else
            string_to_show = AppContext.getAppName();

        SIGNificantLog.d("Significant refreshDocumnetTitle called ... title = " + string_to_show);

        getSupportActionBar().setTitle(string_to_show);
    }


    /**
     * Registers the preference listener, makes the pen preference match the device and settings,
     * migrates old server URLs and returns the base URL.
     */
    private String initializePreferences() {
        // register to preference changes
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

        // check if the preference for using the pen is consistent with the actual pen detection
        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        // A stored true means a pen was in use and is reported as detected; otherwise the device
        // is asked whether it has a pen.
        boolean sUsePenMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
        if (sUsePenMode == true) {
            // assume that the pen has been just detected
            PenDeviceDetector.newPenDetected();
        } else
            sUsePenMode = PenDeviceDetector.isDeviceWithPen();

        // Without a pen the preference becomes the opposite of "finger allowed"; with a pen it is
        // forced true only when fingers are not allowed.
        if (sUsePenMode == false) {
            // for phones without pen ...
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                // finger allowed
                edit.putBoolean(getResources().getString(R.string.pref_key_usepenmode), false);
            } else {
                // only pen allowed (currently this is a contradictory option)
                edit.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
            }
            edit.apply();
        } else {
            // for phones with a pen
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                // no change needed
            } else {
                // restrict to pen usage
                edit.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
                edit.apply();
            }
        }

        // read preferences for general actions
        FileHandler.sPublicsigdatafolder = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigdata_folder), FileHandler.sDefaultPublicsigdatafolder);

        // remove graphics quality preference
        edit.remove(getResources().getString(R.string.pref_key_gfx_quality));
        // Applies the removal of the graphics quality key together with the other edits.
        edit.apply();

        // update old stored server URL to new default one
        String server_url = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_server_url), getResources().getString(R.string.pref_default_server4_url));
        // A URL equal to or containing either old default is replaced with the current default, so
        // old installations move to the new server.
        if (server_url.equalsIgnoreCase(getResources().getString(R.string.pref_default_OLD_server_url)) || server_url.equalsIgnoreCase(getResources().getString(R.string.pref_default_server_url)) || server_url.contains(getResources().getString(R.string.pref_default_OLD_server_url)) || server_url.contains(getResources().getString(R.string.pref_default_server_url))) {
            SharedPreferences mpreferences = AppContext.mPreferences;
            server_url = getResources().getString(R.string.pref_default_server4_url);
            // commit writes synchronously, so the new URL is stored before it is used below.
            mpreferences.edit().putString(getResources().getString(R.string.pref_key_server_url), server_url).commit();
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }


        String sServerBaseUrl;
        // Client apps get "/WorkstepController." appended, so a server URL U becomes U +
        // "/WorkstepController."; other apps use U as it is.
        if (AppContext.isClientApp())
            sServerBaseUrl = server_url + "/WorkstepController.";
        else
            sServerBaseUrl = server_url;
        return sServerBaseUrl;
    }


    /**
     * Stores what should reopen next: a locked document always, otherwise the current workstep,
     * the background type or Idle when preserving is on, and removes the key when it is off.
     */
    private void updateActiveDocumentToPrefs() {
        // save name to preserver settings
        boolean sPreserveActiveDocument = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_preserve_active_document), getResources().getBoolean(R.bool.pref_default_preserve_active_document));
        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        // A locked document is stored with its lock end time whatever the preserve setting says.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            edit.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended), LockPatternHandler.sDocumentLockTimeEnding);
        } else if (sPreserveActiveDocument && WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
            // -1 as lock end marks a preserved document that is not locked.
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            edit.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended), -1);
        } else if (sPreserveActiveDocument == true && AppMembers.sDocumentView != null && AppMembers.sDocumentView.mBackgroundImageType != null) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), AppMembers.sDocumentView.mBackgroundImageType.name());
        } else if (sPreserveActiveDocument == true) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), BackgroundImageType.Idle.name());
        } else {
            edit.remove(getResources().getString(R.string.pref_key_preserved_document));
        }
        // commit writes synchronously, so the value is on disk when onPause returns.
        edit.commit();
    }


    /**
     * send broadcast to the Local Broadcast Manager,
     *
     * @param status             status of the signature capture
     * @param internalErrorCode  error code, only added if not negative
     */
    public static void sendBroadcast2CaptureSignature(int status, int internalErrorCode) {
        // Sends the "bio-verification" broadcast that mMessageReceiver listens for; the error code
        // is added only if it is 0 or more, so -1 leaves it out.
        Intent localIntent = new Intent("bio-verification");
        localIntent.putExtra("status", status);
        if (internalErrorCode > -1) {
            localIntent.putExtra("internalErrorCode", internalErrorCode);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(localIntent);
    }

    /**
     * send broadcast to the Local Broadcast Manager,
     *
     * @param status           status of the signature capture
     * @param localizedMessage error message, only added if not empty
     */
    public static void sendBroadcast2CaptureSignature(int status, String localizedMessage) {
        // The message travels under the key "unlocalizedError" and is left out when empty.
        Intent localIntent = new Intent("bio-verification");
        localIntent.putExtra("status", status);
        if (localizedMessage != null && !TextUtils.isEmpty(localizedMessage)) {
            localIntent.putExtra("unlocalizedError", localizedMessage);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(localIntent);
    }

    /**
     * decide what to do depending on task in workstep
     */
    public void executeNextTask(Task task, boolean sbehave_for_sign, boolean sDo_not_switch_to_attached_image_for_edit) {
        // close any open drawer, if the device is not in landscape mode on a tablet
        if (!NavigationDrawerHandler.sharedInstance().mIsTablet || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        } else if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            }
        }

        // Default pair (reference 1, page -1): for attachment, append and other types the page
        // stays as it is but the reference is set to 1.
        SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, -1);
        switch (task.mType) {
            case SignField:
                docRefAndPageNumber = SignHandler.taskClicked(task, sbehave_for_sign);
                break;
            case FillFormsGroup:
                docRefAndPageNumber = FormFillingHandler.taskClicked(task, sbehave_for_sign, sDo_not_switch_to_attached_image_for_edit);
                break;
            case AddAttachment:
            case AppendPages:
                AttachAndAppendHandler.taskClicked(task);
                break;
            case ConfirmReading:
                docRefAndPageNumber = ConfirmReadingHandler.taskClicked(task);
                break;
            case AddPictureAnnotation:
                docRefAndPageNumber = PictureAnnotationHandler.taskClicked(task, sbehave_for_sign);
                break;
            default:
                break;
        }

        if (docRefAndPageNumber.getValue() != -1)
            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefAndPageNumber.getValue() - 1; // since the 0 index
        if (docRefAndPageNumber.getKey() != -1)
            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefAndPageNumber.getKey();
        // The page is shown at FullPage only when both page and reference are known.
        if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex != -1 && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber != -1)
            setPageBitmap(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);

    }

    /**
     * do the required action depending on current workstep task
     */
    public void taskClicked(Task task, boolean sbehave_for_sign) {

        // hide thumbnails if visible
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);

        // A task click is ignored while any input mode is active.
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getActInputMode() != InputMode.None)
            return;

        executeNextTask(task, sbehave_for_sign, false);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on views that use this activity as their listener are passed to the drawer
        // handler.
        return NavigationDrawerHandler.sharedInstance().onTouch(v, event);
    }


    /**
     * adjust color of the overscroll "glow effect" on Android versions before API level 21
     */
    private void brandGlowEffect() {
        // Below API 21 the system overscroll drawables are found by name in the android package
        // and tinted with the app colours; later levels are left alone.
        if (Build.VERSION.SDK_INT < 21) {
            int default_overscroll_glow_id = getResources().getIdentifier("overscroll_glow", "drawable", "android");
            int default_overscroll_edge_id = getResources().getIdentifier("overscroll_edge", "drawable", "android");
            int glow_color = ContextCompat.getColor(DocumentImage.this, R.color.view_pager_glow_color);
            int edge_color = ContextCompat.getColor(DocumentImage.this, R.color.view_pager_edge_color);
            ContextCompat.getDrawable(DocumentImage.this, default_overscroll_glow_id).setColorFilter(new LightingColorFilter(glow_color, glow_color));
            ContextCompat.getDrawable(DocumentImage.this, default_overscroll_edge_id).setColorFilter(new LightingColorFilter(edge_color, edge_color));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The flag is set when another visible window covered this one where the touch happened.
        boolean viewIsObscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;

        SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + viewIsObscured);

        // The warning dialog is shown once per resume; the event is still dispatched normally.
        if (viewIsObscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DIALOG_VIEW_GETS_OBSCURED);
        }

        return super.dispatchTouchEvent(event);
    }


    /**
     * Enables or disables the page and envelope views together; each one may be null.
     */
    public void setUIButtonsClickable(boolean state) {
        if (sBtnPage != null)
            sBtnPage.setClickable(state);
        if (sBtnPageNext != null)
            sBtnPageNext.setClickable(state);
        if (sBtnPagePrevious != null)
            sBtnPagePrevious.setClickable(state);
        if (sEnvelopeTitle != null)
            sEnvelopeTitle.setClickable(state);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Handling back here without calling the base class stops the back key from
                // reaching onBackPressed while the document is locked.
                if (SdkManager.sharedInstance().isDocumentLocked()) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
                    return true;
                }

                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes are routed by key: icon settings refresh the menu, sync settings the
        // sync timer, scrolling the pager, location the updates.
        if (key.equals(getResources().getString(R.string.pref_key_show_sync_button)) || key.equals(getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons))) {
            setWorkstepIconsVisibility(true);
        } else if (key.equals(getResources().getString(R.string.pref_key_autosync)) || key.equals(getResources().getString(R.string.pref_key_autosync_intervall))) {
            SyncTimeHandler.updateSyncTimerService();
        } else if (key.equals(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling))) {
            if (AppMembers.sDocumentView != null) {
                // The new scroll direction is applied at once when a pager exists.
                AppMembers.sDocumentView.setScrollingDirection(sharedPreferences.getBoolean(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling), getResources().getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling)));
            }
        }
        else if ((key.equals(getResources().getString(R.string.pref_key_use_location)))) {
            // Location updates start or stop to match the new value.
            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location), AppContext.mResources.getBoolean(R.bool.pref_default_location_use)) == true) {
                LocationHandler.startLocationUpdates();
            } else {
                LocationHandler.onStop();
            }
        }
        // The lock handler sees every change, whatever the key.
        LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences, key);
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    public static boolean isRTL() {
        // True when the current configuration lays out right to left.
        return AppContext.mResources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

	
	
	/**
	 * Shows or hides the action bar and, in overlay mode, the navigation bar; showing in overlay
	 * mode also restarts a timer that hides them again.
	 */
	@SuppressLint("InlinedApi")
	public void setActionAndNavigationBarVisibility(boolean visible)
	{
		if(visible)
		{
			getSupportActionBar().show();
			// getDimension returns pixels; the drawer's top margin is set to this height while the
			// bar is shown.
			final int mActionBarHeight = (int)AppContext.mResources.getDimension(R.dimen.abc_action_bar_default_height_material);
			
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
					// Any earlier timer is cancelled first, so only the newest one can hide the
					// bars.
					mAlarmTimer_OverlayActionBar.cancel();
					mAlarmTimer_OverlayActionBar.purge();
				}
				
				// java.util.Timer runs on its own thread, so the hiding is posted back to the UI
				// thread.
				mAlarmTimer_OverlayActionBar = new Timer();
				mAlarmTimer_OverlayActionBar.schedule(new TimerTask()
				{
					public void run()
					{
						AppContext.mCurrentActivity.runOnUiThread(new Runnable ()
						{
							public void run()
							{
								// Only the overlay action bar is hidden; the drawer margin returns
								// to 0.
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
								
								// The navigation bar stays visible while an annotation or editing
								// mode is active.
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
			
			// Same rule as in the timer: the navigation bar hides only with no input mode or a
			// locked document.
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
			// setSystemUiVisibility replaces all flags, so setting only IMMERSIVE_STICKY clears
			// hide-navigation and low-profile and the bar comes back.
			findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch(Exception e)
		{
			SIGNificantLog.e("Showing navigation bar again failed!", e);
		}
	}
	
	
	public void hideNavigationBar()
	{
		// Without the overlay navigation setting the bar is only dimmed; with it the bar is hidden
		// in sticky immersive mode.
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
		// The base class gets the result first, then the permissions handler.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	
	/**
	 * Shows the info guide dialog for non-standalone apps when all permissions are granted and the
	 * preference is on.
	 */
	public void showInfoGuide()
	{
		// show infoguide (if not a standalone app)
		if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this) && !AppContext.isStandaloneApp()) {
			if (AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_showinfoguide), getResources().getBoolean(R.bool.pref_default_showinfoguide))) {
				InputStream fis = getResources().openRawResource(R.raw.infoguide);
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(fis));
					// The buffer is sized by available() on the raw resource and decoded with the
					// platform default charset, which is UTF-8 on Android.
					byte[] buffer = new byte[fis.available()];
					fis.read(buffer);
					String infoguideString = new String(buffer);
					AppMembers.sInfoGuide = new SpannableString(infoguideString);
					// Web links in the text become clickable spans.
					Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
					if (AppMembers.sInfoGuide != null)
						showDialog(12);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing the reader also closes the stream it wraps.
					GeneralUtils.closeQuietly(br);
				}
			}
		}
	}
	
	
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
	{
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// Multi-window changes are passed to the drawer handler.
		NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
	}
	
	
	public class FontSizeSelectListener implements AdapterView.OnItemSelectedListener
	{
		/**
		 * Applies the chosen size to the selected text annotation; a position outside the size
		 * array uses the default size from resources.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			int newFontSize = 0;
			int[] arrayFontSizeValues = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);
			
			if(pos >= 0 && pos < arrayFontSizeValues.length)
				newFontSize = arrayFontSizeValues[pos];
			else
				newFontSize=AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
			
			// Changes happen only with a current view and when no annotation is selected or the
			// rounded size differs from the new size converted at the document DPI.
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
		            // The screen size is the document size times the scale of the current matrix,
		            // for example 40 at a scale of 0.5 gives 20.
		            AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize = 
		            		AppMembers.sDocumentView.mAktTextAnno.mDocTextSize * TouchImageView.getScaleFromMatrix(AppMembers.sDocumentView.getCurMatrix());
		            AppMembers.sDocumentView.mAktTextAnno.mPaint.setTextSize(AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize);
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
		
		/**
		 * Applies the chosen font family, keeping the style of the bold and italic buttons, to the
		 * text input and the selected annotation.
		 */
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
            
            // Style bits: bold adds 1 and italic adds 2, which match Typeface.BOLD (1), ITALIC (2)
            // and BOLD_ITALIC (3).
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

            // pos indexes both value arrays, so they must match the spinner entries in order.
            aktSelectedFontName = arrayFontNames[pos]; 
            aktSelectedFontNameFamilyTypeface = arrayFontFamilyNames[pos]; 
            aktSelectedTypeface = Fonts.getFontFromFontFamilyName(aktSelectedFontNameFamilyTypeface, aktSelectedFontTypefaceStyle);

            textInput.setTypeface(aktSelectedTypeface);
            // The font name and family are kept as tags on the text input for later lookups.
            textInput.setTag(R.id.TypefaceFontName, aktSelectedFontName );
            textInput.setTag(R.id.FontfamilyName, aktSelectedFontNameFamilyTypeface);

            // An annotation is changed only when it is selected and its font name differs; the
            // timestamp changes only when the family name is non-empty and different.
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
		
		/**
		 * Applies the colour at the chosen position to the text input and, when it differs, to the
		 * selected annotation with a new timestamp.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
            EditText textInput = (EditText) findViewById(R.id.textinput);
            
            int[] arrayColorPaletteValues = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
            int aktSelectedColor = arrayColorPaletteValues[pos];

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
