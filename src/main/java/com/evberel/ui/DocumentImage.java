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

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener
{
	public static final boolean sIsEnterpriseVersion = false;

	/**
	 * Static so tasks retained across configuration changes report to whichever activity instance
	 * currently exists.
	 */
	public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler = new ConfigChangeAwareAsyncTaskHandler();

	public static WorkstepListenerHandler sWorkstepListenerHandler = new WorkstepListenerHandler();

	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask = null;

	public static ConfigChangeAwareAsyncTask sCurAsyncTask = null;

	// ~~~~~~~~~~~~~~~ don't initialize static members with a view, it will leak ~~~~~~~~~~~~~~~~~
	private static View sBtnPagePrevious = null;
	private static TextView sBtnPage = null;
	private static View sBtnPageNext = null;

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
		// Both the current and the legacy ISO codes are listed ("he"/"iw", "yi"/"ji") because
		// Java's Locale may report either form.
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
		// Read-only so the shared static set cannot be changed at runtime.
		RTL = Collections.unmodifiableSet(rtlLanguages);
	}

	private HashMap<String, String> mHypothesisFeatureNews = null;

	// receives local "bio-verification" broadcasts
	private DocumentImageBroadcastReceiver mMessageReceiver = new DocumentImageBroadcastReceiver(DocumentImage.this);

	private boolean mHasBeenNotifiedThatViewIsObscured = false;

	private boolean mHasWindowFocusChangedOnce = false;

	// Drag indicators for Multi-Window drops
	private ImageView mMultiWindowDropImage = null;
	private TextView mMultiWindowDropText = null;
	private RelativeLayout mMultiWindowDropIndicator = null;

	/**
	 * MIME types accepted when a file is dropped from another window.
	 */
	private List<String> mDropDataValidMimeTypes = Arrays.asList("application/pdf", "application/xml",
			"application/octet-stream", "text/xml");

	// react on any new user interaction
	@Override
	public void onUserInteraction() {
		// Every touch or key event counts as activity for the app-lock session.
		super.onUserInteraction();
		AppLockHandler.updateSession();
	}

	private void doAppSetup() {
		// The client enrollment and sign-on-phone variants both run as the SIGNificant4Android
		// type.
		if (AppContext.isClientAndEnrollmentApp() || AppContext.isClientAndSignOnPhoneApp()) {
			AppContext.setAppType(AppType.SIGNificant4Android);
		}
		TransactionInformation.mNameProductName = AppContext.getProductName();
		FileHandler.sDefaultPublicsigdatafolder = getResources().getString(R.string.pref_default_sigdata_folder);
		AppMembers.sUrlKeySignificantScheme = getResources().getString(R.string.URL_KEY_SIGNIFICANT_SCHEME);
	}

	// ClickableViewAccessibility: a touch listener is set on the document view
	@SuppressLint({ "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppContext.init(this);
		AppMembers.init();

		// Logging flags are set before the first log call below so that it already follows them.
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

		// Bound before any dialog can be shown further down in onCreate.
		DialogHandler.getInstance().setFragmentManager(this);

		// register the receiver for local "bio-verification" broadcasts
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mMessageReceiver, new IntentFilter("bio-verification"));
		
		Integer defaultPageNumber = 0;
		// Points java.io.tmpdir at the app-private "files" directory so temporary files created
		// through it stay inside app storage.
		System.setProperty("java.io.tmpdir",getDir("files",Context.MODE_PRIVATE).getPath());	

		doAppSetup();
		if (AppContext.isStandaloneApp()) {
			try {
				// A failed PDFNet initialization is only logged; creation continues.
				PDFNet.initialize(this, R.raw.pdfnet, PdfConstants.pdfnet);
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}

		PackageManager pm = this.getPackageManager();
		Signature sig = null;
		try {
			// Only the first signer is kept; sig stays null if the package lookup fails, and the
			// debug check below then treats the build as debug.
			sig = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		GeneralUtils.logAppInformation(this, "Significant");

		// Created only for its side effects, and only once the permissions allow it.
		if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
			new DeviceUuidFactory(this);
		}

		if (AppContext.isStandaloneApp()) {
			// The license file sits in the internal files directory. A missing or invalid license
			// is only logged, and the app continues without a product license.
			ProductLicense license = ProductLicense.loadFromFile(AppContext.mContext.getFilesDir().getAbsolutePath()
					+ File.separator + "license");
			if (license != null) {
				SIGNificantLog.d("ProductLicense: " + license.getIssuedTo() + "");
				try {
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
				SIGNificantLog.w("Significant", "found no ProductLicense file!");
			}
		}

		// Window features must be requested before setContentView, otherwise the request fails.
		if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
			// overlay actionbar
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		setContentView(R.layout.documentview); // documentview.xml
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));

		NavigationDrawerHandler.sharedInstance().loadLayout(this);

		brandGlowEffect();

		setupNavigationBar();
		setupActionBar();
		Bitmaps.initBitmapFactoryOptions();

		AppMembers.sDocumentView = (TouchImageViewPager) findViewById(R.id.DocumentViewPager);
		AppMembers.sDocumentView.setOnConfirmReadingFocusListener(ConfirmReadingHandler.sharedInstance());

		AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter());

		// Multi-Window drop indicator
		mMultiWindowDropIndicator = findViewById(R.id.multiwindow_dragindicator_container);
		mMultiWindowDropImage = mMultiWindowDropIndicator.findViewById(R.id.mulitwindow_dropindicator_image);
		mMultiWindowDropText = mMultiWindowDropIndicator.findViewById(R.id.mulitwindow_dropindicator_text);
		// Drag-and-drop between windows starts with API 24, so the listener is set only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			AppMembers.sDocumentView.setOnDragListener(this);
		}

		// getDimension already returns pixels despite the name; the cast below truncates the
		// fraction.
		float marginInDp = getResources().getDimension(R.dimen.touchimageview_pager_page_margin);
		
		AppMembers.sDocumentView.setPageMargin((int) marginInDp);

		NavigationDrawerHandler.sharedInstance().setViewPagerAdapter(this);

		ThumbnailHandler.sharedInstance().setThumbnailListView();

		registerForContextMenu(AppMembers.sDocumentView);

		SIGNificantLog.i("Significant", "DocumentImage onCreate, android.os.Build.VERSION.SDK_INT: "+Build.VERSION.SDK_INT);

		ZoomMode loadedZoomMode = ZoomMode.FullKeep;
		// This map is non-null only when a configuration change retained it. It is null on a first
		// start and after the process was recreated, so it decides between building from scratch
		// or from a saved Bundle, and taking over live objects and running tasks.
		HashMap<String, Object> bgTaskMap = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();

		String sIpAddress = initializePreferences();
		// A new session id is generated on every creation; both restore paths overwrite it with
		// the saved one.
		AppMembers.sSessionId = GeneralUtils.generateRandomUUIDString();

		LockPatternHandler.init(this);
		SyncTimeHandler.init();
		WorkstepCounter.loadWorkstepCounterFromFile();
		LicenseCombinationHandler.sharedInstance().updateCombinationType();
		AppMembers.sHypothesisIdFactory = new HypothesisIdFactory();

		int editTextAnnotationGuiVisibility = View.GONE;
		int editFreehandAnnotationGuiVisibility = View.GONE;
		int editPictureAnnotationGuiVisibility = View.GONE;
		PdfFormField aktFormField = null;

		boolean processIntent = false;
		// No Data from Prev Activity
		if (bgTaskMap == null) {
			SIGNificantLog.i("Significant", "DocumentImage onCreate, keine daten aus getLastCustomNonConfigurationInstance. Erzeuge alle " +
					"Objekte neu & frisch.");

			TemplateHandler.sTemplatesList = new Bundle(); // initialisiere die template liste am anfang

			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator +
					FileHandler.sPublicsigdatafolder;

			// only with permission to access external storage
			if (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
					PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext)) {
				File f = new File(FileHandler.sPublicsigdatapath);
				// An existing folder is left alone; only a failed mkdirs shows the folder error
				// dialog.
				if (!f.exists()) {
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
				FileHandler.copyAllSampleDocsFromRawToDisk();
			}

			SIGNificantLog.i("Significant", "oncreate, erzeuge webservice mit docid NULL neu");
			AppMembers.sWebService = new WebService(sIpAddress, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			showInfoGuide();

			// signed with the Android debug certificate, or not determinable
			boolean isDebugBuild = true;
			if (sig != null) {
				try {
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
					// A build counts as debug when the first signing certificate's subject equals
					// the Android debug certificate subject. It stays true when no signature was
					// read or the certificate cannot be parsed.
					isDebugBuild = cert.getSubjectX500Principal().equals(new X500Principal("CN=Android Debug,O=Android,C=US"));
				} catch (CertificateException e) {
					e.printStackTrace();
				}
			}

			SIGNificantLog.i("Significant DocumentImage onCreate\nApp Type: " + AppContext.getAppType().toString() + ", package: " +
					AppContext.mContext.getPackageName() + "\nVersion: " + AppContext.getAppVersionWithGitHash() + "\nBuild date: " +
					new Date(1638889744085L) + "\nis debug: " + isDebugBuild + "\n\nDevice Information:\nmanufacturer: " + Build.MANUFACTURER +
					", brand: " + Build.BRAND + ", model: " + Build.MODEL + ", device: " + Build.DEVICE + ", hardware: " + Build.HARDWARE + "\n");

			if (mHypothesisFeatureNews != null && AppMembers.sHypothesisIdFactory.isNewHypothesisFound() &&
					(mHypothesisFeatureNews.get(AppMembers.sHypothesisIdFactory.getProductHypothesisId()) != null)) {
				Bundle hypothesisFNews = new Bundle();
				hypothesisFNews.putString("DialogParameter_HypothesisFeatureNews", mHypothesisFeatureNews
						.get(AppMembers.sHypothesisIdFactory.getProductHypothesisId()));
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.HypothesisFeatureNews, hypothesisFNews);
			}

			WorkstepDocumentHandler.setupWorkstepMode();
			ArrayList<WorkstepDocument> workstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();

			// if store instance in Bundle, possible position is retrieved
			if (savedInstanceState != null) {
				SIGNificantLog.i("Significant", "DocumentImage, onCreate, savedInstanceState is NOT null!");

				// -1 when no index was saved.
				int idx = savedInstanceState.getInt("WorkstepDocIndex", -1);
				WorkstepDocumentHandler.setWorkstepDocumentList(workstepDocumentList, idx);

				if (WorkstepDocumentHandler.mWorkstepDocument != null) {
					if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
					if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					}
				}

				FolderHandler.onSavedInstanceState(savedInstanceState);

				String[] reqHeaderPropertyKeyArray = savedInstanceState.getStringArray("ReqHeaderPropertyKeys");
				String[] reqHeaderPropertyValueArray = savedInstanceState.getStringArray("ReqHeaderPropertyValues");
				// Keys and values are paired by index, so both arrays must have been saved with
				// the same length.
				if (reqHeaderPropertyKeyArray != null && reqHeaderPropertyKeyArray.length > 0) {
					for (int i = 0; i < reqHeaderPropertyKeyArray.length; i++) {
						AppMembers.sRequestHeaderProperties.put(reqHeaderPropertyKeyArray[i], reqHeaderPropertyValueArray[i]);
						SIGNificantLog.d("onCreate, RequestHeaderProperties von savedInstanceState: key == > value: " +
								reqHeaderPropertyKeyArray[i] +
								" ==> " + reqHeaderPropertyValueArray[i]);
					}
				}
				AppMembers.sAuthSetFromMe = savedInstanceState.getBoolean("AuthSetFromMe");
				AppMembers.sCustomQueryParams = savedInstanceState.getString("CustomQueryParams");
				AppMembers.sIsOffline = savedInstanceState.getBoolean("offline");
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = savedInstanceState.getBundle("Action2CallAfterSyncParams");
				// Bundle.getInt returns 0 for a missing key, and 0 is View.VISIBLE, so a Bundle
				// without these keys shows the annotation GUIs.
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

				WorkstepDocumentHandler.onCreateSavedInstanceState(savedInstanceState);

				if (WorkstepDocumentHandler.mWorkstepDocument != null)
				{
					WorkstepDocumentHandler.mWorkstepDocument.updatePdfElementListsFromAppMembers();
				}

				// Bekomme saved seite über savedInstanceState
				// default Position ist 0
				if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0) {
					if (savedInstanceState.containsKey("Seite")) {
						int savedPage = savedInstanceState.getInt("Seite");
						SIGNificantDataPair<Integer, Integer> dataPair;
						if (WorkstepDocumentHandler.mWorkstepDocument != null) {
							dataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(savedPage);
						} else {
							dataPair = new SIGNificantDataPair<>(1, defaultPageNumber);
						}
						// The pair's key is the document reference number and its value is the
						// page index; setAktBitmapIndex takes the page first. Without a workstep
						// document it falls back to reference 1, page 0.
						AppMembers.sDocumentView.setAktBitmapIndex(dataPair.getValue(), dataPair.getKey());
					}
				}
				
				AppMembers.sDocumentView.mCreateNewAktRect = savedInstanceState
						.getBoolean("create_new_adhoc_signrect");
				AppMembers.sDocumentView.mCreateNewPictureRect = savedInstanceState
						.getBoolean("create_new_adhoc_pictrect");

				// Replaces the session id generated earlier in onCreate; getString yields null
				// when the key is absent.
				AppMembers.sSessionId = savedInstanceState.getString("sessionId");

				try {
					// valueOf throws for a null or unknown name; the exception is swallowed so the
					// view keeps its current background type.
					AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(savedInstanceState.getString("backgroundImageType"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				aktFormField = savedInstanceState.getParcelable("activeFormField");

				if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
					String url = WorkstepDocumentHandler.mWorkstepDocument.mURLpre;
					if (url == null) {
						url = null;
					}
					// Document references start at 1 and page indices at 0, so the stored position
					// is applied only when both are in range.
					if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex >= 0 && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber >= 1)
					{
						AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
					}

					// A null URL keeps the web service's current prefix.
					if (url != null) {
						AppMembers.sWebService.setURLpre(url);
					}
					WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
				}

				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
					boolean wrkstp = savedInstanceState.getBoolean("isWorkstepSpecific");
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(wrkstp);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				ThumbnailHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				LicenseCombinationHandler.sharedInstance().onSavedInstanceState(savedInstanceState);
				AutoSteppingHandler.sAutostepping = savedInstanceState.getBoolean("autostep_active");
				AutoSteppingHandler.sAutosteppingPaused = savedInstanceState.getBoolean("autostep_paused");

				NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = savedInstanceState.getInt("last_opened_folder");

				AttachAndAppendHandler.onSavedInstanceState(savedInstanceState);

				// Restored only when saved; valueOf throws on a name that is not a
				// WebServiceResult.
				String tmpOfflineResult = savedInstanceState.getString("offline_result");
				if (tmpOfflineResult != null) {
					AppMembers.sOfflineResult = WebServiceResult.valueOf(tmpOfflineResult);
				}

				TransactionCodeHandler.onSavedInstanceState(savedInstanceState);
				SessionTimeOutHandler.onSavedInstanceState(savedInstanceState);

				if (savedInstanceState.containsKey("docRefNumber_viewIn")) {
					WorkstepDocumentHandler.mDocRefNumberToViewIn =
							savedInstanceState.getInt("docRefNumber_viewIn");
				}

			} else {
				SIGNificantLog
						.i("Significant",
								"DocumentImage onCreate, savedInstanceState ist NULL! Verarbeite Intent!");
				// set the workstep document list
				WorkstepDocumentHandler.mWorkstepDocumentList = workstepDocumentList;
				FolderHandler.createFolderList();
				FolderHandler.createFolderCategoryList();

				// activity created afresh
				loadedZoomMode = ZoomMode.FullPage;

				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
					// The workstep-specific tab is active only in a non-standalone app that
					// already has a document loaded.
					boolean wrkstp = !AppContext.isStandaloneApp() && WorkstepDocumentHandler.mWorkstepDocument != null;
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(wrkstp);
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
				}

				SessionTimeOutHandler.init();
				// Intent processing is deferred until the view and GUI are fully set up below.
				processIntent = true;
			}

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

			// true on a fresh or Bundle-based start, false when state was taken over from a
			// configuration change.
			AppLockHandler.init(true);
		}
		// Daten vom vorherigen Activity, also von getLastCustomNonConfigurationInstance()
		else {
			SIGNificantLog.i("Significant", "Significant/DocumentImage onCreate, daten aus getLastCustomNonConfigurationInstance");

			// War ein request im gange wird dieser actualisiert

			SIGNificantLog.d("Significant onCreate, hole backgroundTask");
			// Tasks that survived the configuration change still point at the old activity's
			// listener, so each is rebound to the static handler before results arrive.
			mAsyncWebServiceTask = (ConfigChangeAwareAsyncTaskGeneral) bgTaskMap.get("backgroundTask");
			if (mAsyncWebServiceTask != null) {
				mAsyncWebServiceTask.setListener(sConfigChangeAwareAsyncTaskHandler);

				WebService wbs = mAsyncWebServiceTask.mWebService;
				if (wbs != null) {
					AppMembers.sWebService = wbs;
				}
			}

			// holds the list of running tasks
			LinkedHashMap<Long, ConfigChangeAwareAsyncTask> tmpTasksRunning =
					(LinkedHashMap<Long, ConfigChangeAwareAsyncTask>) bgTaskMap.get("asyncTasksRunning");
			if (tmpTasksRunning != null) {
				for (Map.Entry<Long, ConfigChangeAwareAsyncTask> taskRunningEntry : tmpTasksRunning.entrySet()) {
					ConfigChangeAwareAsyncTask tmpTaskRunning = taskRunningEntry.getValue();
					tmpTaskRunning.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}

			// Passed through even when null, so the pool takes the retained state as is.
			ThreadPool.sharedInstance().setTasksRunning(tmpTasksRunning);

			// holds the list of queued tasks
			ArrayList<ConfigChangeAwareAsyncTask> tmpTasksQueued = (ArrayList<ConfigChangeAwareAsyncTask>) bgTaskMap.get("asyncTasksQueued");
			if (tmpTasksQueued != null) {
				for (ConfigChangeAwareAsyncTask tmpTaskQueued : tmpTasksQueued) {
					tmpTaskQueued.setListener(sConfigChangeAwareAsyncTaskHandler);
				}
			}

			ThreadPool.sharedInstance().setTasksQueued(tmpTasksQueued);

			// The static document wins when it survived; the retained copy is used only when it is
			// gone.
			if (WorkstepDocumentHandler.mWorkstepDocument == null)
			{
				WorkstepDocumentHandler.mWorkstepDocument = (WorkstepDocument) bgTaskMap.get("LastWorkstepDocument");
			}

			WorkstepDocument[] wsd_array = (WorkstepDocument[]) bgTaskMap
					.get("WorkstepDocList");

			if (wsd_array != null && wsd_array.length > 0) {
				List<WorkstepDocument> wsd_list = Arrays.asList(wsd_array);
				// -1 is used when no index was stored, the same default as the Bundle path.
				Integer idx = (Integer) bgTaskMap.get("WorkstepDocIndex");
				if (idx == null)
					idx = -1;

				WorkstepDocumentHandler.setWorkstepDocumentList(
						new ArrayList<WorkstepDocument>(wsd_list), idx);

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
				SIGNificantLog.d("DocumentImage onCreate, getLastCustomNonConfigurationInstance hatte keine workstepliste, aber der AsyncWebServiceTask hatte " +
						"eine, erzeuge neue leere WorkstepDocumentHandler.mWorkstepDocumentList!");
				WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
			} else {
				// Documents are dropped from memory only when neither the map, the task nor the
				// static field holds one.
				if (WorkstepDocumentHandler.mWorkstepDocument == null)
				{
					SIGNificantLog.d("DocumentImage onCreate, weder in den daten noch im asyncthread war keine liste, daher lösche ich " +
							"WorkstepDocumentHandler.mWorkstepDocumentList!");
					WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
				}
			}

			FolderHandler.onLastDocumentViewData(bgTaskMap);

			WorkstepSyncState[] workstepSyncStateList = (WorkstepSyncState[])bgTaskMap.get("WorkstepSyncStateList");
			if (workstepSyncStateList != null && workstepSyncStateList.length>0){
				List<WorkstepSyncState> workstepSyncStates = Arrays.asList(workstepSyncStateList);
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<WorkstepSyncState>(workstepSyncStates));
			}
			else
			{
				// An empty list rather than null, so the sync state manager always has a list.
				SyncStateManager.sharedInstance().setWorkstepSyncStateListe(new ArrayList<WorkstepSyncState>());
			}

			// Called after the sync state list is in place, so the global state reflects the
			// restored entries.
			updateGlobalSyncState();

			// These casts unbox directly, so the retained map must contain "offline"; a missing
			// entry throws NullPointerException here. The same holds for the visibility,
			// "isWorkstepSpecific", autostep and "last_opened_folder" entries below.
			AppMembers.sIsOffline = (Boolean) bgTaskMap.get("offline");
			Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters = (Bundle) bgTaskMap.get("Action2CallAfterSyncParams");

			WorkstepDocumentHandler.setupWorkstepMode();

			// The public path is rebuilt from the restored folder name.
			FileHandler.sPublicsigdatafolder = (String) bgTaskMap.get("Publicsigdatafolder");
			FileHandler.sPublicsigdatapath = Environment.getExternalStorageDirectory().toString() + File.separator +
					FileHandler.sPublicsigdatafolder;
			AttachAndAppendHandler.onLastDocumentViewData(bgTaskMap);
			String infoText = (String) bgTaskMap.get("InfoGuide");
			// Web links in the info text are made clickable; a missing text becomes an empty
			// SpannableString rather than null.
			if (infoText != null) {
				AppMembers.sInfoGuide = new SpannableString(infoText);
				// Activate Links
				Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
			} else {
				AppMembers.sInfoGuide = new SpannableString("");
			}

			DialogHandler.getInstance().onLastDocumentViewData(bgTaskMap);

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
				int savedPage = (Integer) bgTaskMap.get("Seite");
				SIGNificantDataPair<Integer, Integer> dataPair;
				if (WorkstepDocumentHandler.mWorkstepDocument != null) {
					dataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(savedPage);
				} else {
					dataPair = new SIGNificantDataPair<>(1, defaultPageNumber);
				}
				AppMembers.sDocumentView.setAktBitmapIndex(dataPair.getValue(), dataPair.getKey());
			}

			// These flags may be absent, so they fall back to false.
			AppMembers.sDocumentView.mCreateNewAktRect = (Boolean) bgTaskMap.getOrDefault("create_new_adhoc_signrect", false);
			AppMembers.sDocumentView.mCreateNewPictureRect = (Boolean) bgTaskMap.getOrDefault("create_new_adhoc_pictrect", false);

			// This replaces any WebService taken from the background task above, even with null;
			// the null case is handled further down by creating a fresh instance.
			AppMembers.sWebService = (WebService) bgTaskMap.get("WebService");

            HashMap<String, String> savedRequestHeaderPropertyMap = (HashMap<String, String>) bgTaskMap.get("ReqHeaderProperty");
			// take over only a non-empty map
			if (savedRequestHeaderPropertyMap != null && savedRequestHeaderPropertyMap.size() > 0) {
				SIGNificantLog.i("Significant", "onCreate, habe RequestHeaderProperties von getLastCustomNonConfigurationInstance geholt:");
				AppMembers.sRequestHeaderProperties = savedRequestHeaderPropertyMap;

				for (Map.Entry<String, String> entry : AppMembers.sRequestHeaderProperties.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					SIGNificantLog.d("onCreate, RequestHeaderProperties von getLastCustomNonConfigurationInstance: key == > value: " + key + " ==> " + value);
				}

			}
			AppMembers.sAuthSetFromMe = (Boolean) bgTaskMap.get("AuthSetFromMe");
			AppMembers.sCustomQueryParams = (String) bgTaskMap.get("CustomQueryParams");

			AppMembers.sLastCall = (WebServiceCall) bgTaskMap.get("mLastCall");

			if (AppMembers.sWebService == null) {
				SIGNificantLog.d("oncreate, erzeuge webservice mit docid NULL neu");
				AppMembers.sWebService = new WebService();
			}

			//attach documents to view
			WorkstepDocumentHandler.onCreateLastDocumentViewData(bgTaskMap);

			loadedZoomMode = (ZoomMode) bgTaskMap.get("zoom");

			try {
				// Same handling as the Bundle path: a missing or unknown name leaves the
				// background type unchanged.
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf((String) bgTaskMap.get("backgroundImageType"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			aktFormField = (PdfFormField) bgTaskMap.get("activeFormField");

			AppMembers.sSessionId = (String) bgTaskMap.get("sessionId");

			TemplateHandler.sTemplatesList = (Bundle) bgTaskMap.get("templatesList");

			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
				boolean wrkstp = (Boolean)bgTaskMap.get("isWorkstepSpecific");
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setTabWorkstepSpecific(wrkstp);
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.handleViewPagerVisibility();
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.prepareViewSettings();
			}

			ThumbnailHandler.sharedInstance().onLastDocumentViewData(bgTaskMap);
			LicenseCombinationHandler.sharedInstance().onLastDocumentViewData(bgTaskMap);
			AutoSteppingHandler.sAutostepping = (Boolean)bgTaskMap.get("autostep_active");
			AutoSteppingHandler.sAutosteppingPaused = (Boolean)bgTaskMap.get("autostep_paused");

			NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = (Integer)bgTaskMap.get("last_opened_folder");

			LockPatternHandler.onLastDocumentViewData(bgTaskMap);

			// Optional entry; when absent, the current value of sFinishAfterIntentProcessed is
			// kept.
			if (bgTaskMap.containsKey("finish_after_intent_processed")) {
				AppMembers.sFinishAfterIntentProcessed = (Boolean) bgTaskMap.get("finish_after_intent_processed");
			}

			if (bgTaskMap.containsKey("offline_result")) {
				String tmpOfflineResult = (String) bgTaskMap.get("offline_result");
				AppMembers.sOfflineResult = tmpOfflineResult != null ? WebServiceResult.valueOf(tmpOfflineResult) : null;
			}

			SessionTimeOutHandler.onLastDocumentViewData(bgTaskMap);

			if (bgTaskMap.containsKey("docRefNumber_viewIn")) {
				WorkstepDocumentHandler.mDocRefNumberToViewIn =
						(Integer) bgTaskMap.get("docRefNumber_viewIn");
			}
			TransactionCodeHandler.onLastDocumentViewData(bgTaskMap);

			PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

			AppLockHandler.init(false);
		}

		// Covers both a fresh start and a retained map that held no templates.
		if (TemplateHandler.sTemplatesList == null || TemplateHandler.sTemplatesList.isEmpty()) {
			TemplateHandler.createTemplatesListFromFileSystem();
		}

		AppMembers.sDocumentView.initializeEditTextAnnotationGuiElements(
				editTextAnnotationGuiVisibility);
		AppMembers.sDocumentView.initializeEditFreehandAnnotationGuiElements(
				editFreehandAnnotationGuiVisibility);
		AppMembers.sDocumentView.initializeEditPictureAnnotationGuiElements(
				editPictureAnnotationGuiVisibility);

		setupGuiButtons();

		FreehandAnnotationHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);
		KioskAdvertisementHandler.sharedInstance().onCreateSavedInstanceState(savedInstanceState);

		FormFillingHandler.initializeFormFillingHandler();
		AppMembers.sDocumentView.setFormFillingEditText(FormFillingHandler.sharedInstance().getEdittext());

		// A non-null vector is guaranteed from here on, so the size calls below cannot hit null.
		if (AppMembers.sDocumentView.getBitmapRefVector() == null ||
				AppMembers.sDocumentView.getBitmapRefVector().size() == 0) {
			Vector<BitmapReference> bitmapbytesVector = new Vector<BitmapReference>();
			AppMembers.sDocumentView.setBitmapRefVector(bitmapbytesVector);
		}

		SIGNificantLog.d("DocumentImage, mBitmapbytesVector size: " +
				AppMembers.sDocumentView.getBitmapRefVector().size());

		mImageGestureListener = new GestureDetectorCompat(this, new TouchImageViewPagerGestureListener());

		AppMembers.sDocumentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// multi-touch: leave the event to the pager itself
				if (event.getPointerCount() > 1) {
					SIGNificantLog.d("DocumentImage, OnTouchListener, event.getPointerCount()>1, setClickable(true)!");
					if (AppMembers.sDocumentView != null) {
						// only turn on click-enabling for pinch zooms.
						AppMembers.sDocumentView.setClickable(true);
					}
					return false;
				} else if (mImageGestureListener != null) {
					return mImageGestureListener.onTouchEvent(event);
				}

				// Reached only when no gesture detector exists.
				if (AppMembers.sDocumentView != null) {
					AppMembers.sDocumentView.setClickable(true);
				}
				return false;
			}
		});

		// only when created without saved state
		if (processIntent) {
			processIntent();
		}

		// Requires a valid current item and at least one bitmap; otherwise a default background is
		// shown when no document exists.
		if (AppMembers.sDocumentView.getBitmapRefVector() != null &&
				AppMembers.sDocumentView.getCurrentItem() >= 0 &&
				AppMembers.sDocumentView.getBitmapRefVector().size() > 0) {
			SIGNificantLog.d("Documentimage, onCreate, rufe setPageBitmap mit seite " +
					AppMembers.sDocumentView.getCurrentItem() + " und zoom " + loadedZoomMode);

			// This relies on a workstep document being set whenever the view has bitmaps; the call
			// is not null-checked.
			SIGNificantDataPair<Integer, Integer> dataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

			setPageBitmap(dataPair.getValue(), dataPair.getKey(), loadedZoomMode);
		}
		// set default
		else if (WorkstepDocumentHandler.mWorkstepDocument == null) {
			if (AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Help) {
				WorkstepDocumentHandler.detachDocumentFromView(false, R.raw.import_help);

			} else {
				WorkstepDocumentHandler.detachDocumentFromView(true, -1);
			}
		}

		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			// Only FullKeep keeps the current transform. A fresh start uses FullPage, so the
			// matrix is reset, while a restore from a Bundle keeps FullKeep.
			if (loadedZoomMode != ZoomMode.FullKeep) {
				WorkstepDocumentHandler.mWorkstepDocument.mMatrix.reset();
			}
		}

		if (AppMembers.sDocumentView.getBitmapRefVector() != null &&
				AppMembers.sDocumentView.getBitmapRefVector().size() > 0) {
			// The navigation bar counts pages from 1; for example, item 0 of 5 bitmaps shows as
			// page 1 of 5.
			updateNavigationBar(AppMembers.sDocumentView.getCurrentItem() + 1, AppMembers.sDocumentView.getBitmapRefVector().size());
		}

		// A form field active before the restart puts the view back into form-filling mode;
		// otherwise any leftover active field is cleared.
		if (aktFormField != null) {
			FormFillingHandler.sharedInstance().resetAfterRotation();
			FormFillingHandler.activateFormFillingMode(aktFormField, false, false, false);
		} else {
			AppMembers.sDocumentView.unsetAktPdfFormField();
		}

		updateGlobalSyncState();

		disableStrictMode();

		WorkstepDocumentHandler.startWorkstepDownloadInBackground();

		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null){
			// The side bar is hidden while the SDK reports the document as locked.
			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(!SdkManager.sharedInstance().isDocumentLocked());
		}

		if (SdkManager.sharedInstance().isDocumentLocked()){
			LockPatternHandler.startLockTimeRemainingCounter();
		}
	}

}
