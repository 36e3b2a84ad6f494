/*
 * Shows the service providers of a SignOnPhone mapping and passes the one the user picks to
 * SOPOnlineActivity through SOPFileHandler's customer file. onCreate styles the screen with
 * SOPCustomer's default colours and may open the online screen at once. It then calls
 * loadServiceProviders, which starts a ConfigChangeAwareLoadMappingAsyncTask with this activity as
 * its listener. The result comes back in handleLoadMappingAsyncTaskResult, which picks the server,
 * disc or bundled mapping, filters out test environments, and fills CustomerAdapter.
 * mLoadMappingTask is the state these methods share: at most one task is held, and it is detached
 * on reload or destroy. onActivityResult starts the load again after a reset, or when the online
 * screen returns RESULT_OK.
 */
package com.evberel.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the online service providers (customers) of the mapping file and opens the token screen
 * (SOPOnlineActivity) for the chosen one. The mapping is loaded from the SignOnPhone server; when
 * that fails, the copy cached on disc or the one bundled with the app is used.
 */
public class SOPServiceProviderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ConfigChangeAwareAsyncTaskListener {

    /**
     * Tag for every SIGNificantLog call in this class.
     */
    public static final String DEBUG_TAG = "SOPServiceProvider";

    /**
     * Used for both ways of opening SOPOnlineActivity (onCreate and onItemClick), so
     * onActivityResult handles their results in one branch.
     */
    private static final int REQUESTCODE_ONLINE = 1;

    /**
     * Set by SOPOnlineActivity when the user reset the settings there. The chosen customer is then
     * forgotten and the list is loaded again.
     */
    public static boolean sReset = false;

    private ListView mListViewServiceProvider;
    private ProgressBar mProgressBar;
    private TextView mTextViewNothingFound;
    private CustomerAdapter mAdapter;
    /**
     * Null while no load runs: loadServiceProviders sets it, the result handler clears it, and
     * onDestroy calls removeListener on it before dropping it.
     */
    private ConfigChangeAwareLoadMappingAsyncTask mLoadMappingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SIGNificantLog.d(DEBUG_TAG, "SOPServiceProviderActivity, onCreate!");

        // Runs before anything below that uses AppContext, including the preference reads through
        // AppContext.mPreferences.
        AppContext.init(this);

        setContentView(R.layout.signonphone_service_provider);

        // If the handler does not allow it yet, the factory is created later, in the request code
        // 14 branch of onActivityResult.
        if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
            new DeviceUuidFactory(this);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The arrow is tinted with the same foreground colour as the title text, so it matches
            // on the sDefaultButtonBg toolbar; the null check guards the tint only.
            final Drawable upArrow = getResources().getDrawable(R.drawable.ic_action_arrow_left);
            if (upArrow != null) {
                upArrow.setColorFilter(SOPCustomer.sDefaultButtonFg, PorterDuff.Mode.SRC_ATOP);
            }
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        toolbar.setBackgroundColor(SOPCustomer.sDefaultButtonBg);
        final TextView toolbarTitleView = toolbar.findViewById(R.id.toolbar_title);
        if (toolbarTitleView != null) {
            toolbarTitleView.setTextColor(SOPCustomer.sDefaultButtonFg);
            toolbarTitleView.setText(R.string.signonphone_ActionBarTitleServiceProvider);
        }
        findViewById(R.id.sop_service_provider_root).setBackgroundColor(SOPCustomer.sDefaultBG);
        // Stores the toolbar colour in DialogHandler's static field, shared with the other screens
        // that set it.
        DialogHandler.sSOPPrimaryColor = SOPCustomer.sDefaultButtonBg;

        mProgressBar = findViewById(R.id.progressBarServiceProvider);
        // SRC_IN replaces the spinner's colour with the button background colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(SOPCustomer.sDefaultButtonBg, PorterDuff.Mode.SRC_IN);
        mTextViewNothingFound = findViewById(R.id.textViewServiceProviderNothingFound);
        mTextViewNothingFound.setTextColor(SOPCustomer.sDefaultText);
        mListViewServiceProvider = findViewById(R.id.listViewServiceProvider);
        mAdapter = new CustomerAdapter();
        mListViewServiceProvider.setAdapter(mAdapter);
        mListViewServiceProvider.setOnItemClickListener(this);

        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, false);

        // A custom server URL or a remembered customer (when the user is not asked again) lead
        // straight to the token screen; the list is loaded for the way back.
        final boolean useCustomUrl = AppContext.mPreferences.getBoolean(getString(R.string.pref_key_signonphone_use_custom_url), getResources().getBoolean(R.bool.pref_default_signonphone_use_custom_url));
        final boolean askForServiceProvider = AppContext.mPreferences.getBoolean(getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start), getResources().getBoolean(R.bool.pref_default_signonphone_ask_for_service_provider_at_start));
        // The null check keeps a recreated activity, for example after rotation, from opening the
        // online screen a second time. Example: custom URL on opens it whatever else is set;
        // custom URL off, asking off and a saved customer opens it; asking on keeps this list.
        if (savedInstanceState == null && (useCustomUrl || (!askForServiceProvider && SOPFileHandler.getCustomerFromFile() != null))) {
            startActivityForResult(new Intent(this, SOPOnlineActivity.class), REQUESTCODE_ONLINE);
        }

        // Runs on every creation, including after recreation, so a configuration change starts a
        // new load.
        loadServiceProviders();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so returning here after another screen set the flag also leaves.
        // The flags start SOPStartActivity in a fresh task, and SOPStartActivity finishes itself
        // on the same flag.
        if (SOPeSAWActivity.sCloseApplication) {
            // go back to the start activity and close this one
            Intent startPageIntent = new Intent(getApplicationContext(), SOPStartActivity.class);
            startPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startPageIntent);
            finish();
        } else {
            // Done in onStart rather than onCreate, so these point back to this screen each time
            // it comes to the front again.
            AppContext.mCurrentActivity = this;
            SOPErrorHandling.sharedInstance().setFragmentManager(getSupportFragmentManager());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionsHandler.sharedInstance().onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here keeps the task from holding this activity as its listener after it is
        // destroyed.
        if (mLoadMappingTask != null) {
            mLoadMappingTask.removeListener();
            mLoadMappingTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the mapping file from the server. The result arrives in handleLoadMappingAsyncTaskResult.
     */
    private void loadServiceProviders() {
        // All three views are set again in handleLoadMappingAsyncTaskResult, so during a load only
        // the spinner shows.
        mListViewServiceProvider.setVisibility(View.INVISIBLE);
        mTextViewNothingFound.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        // A load still running is detached before it is replaced, so mLoadMappingTask only ever
        // refers to the newest task.
        if (mLoadMappingTask != null) {
            mLoadMappingTask.removeListener();
        }
        // The server base comes from the default string resource, not from a preference. The
        // custom-URL setting read in onCreate therefore does not change where the mapping is
        // loaded from.
        mLoadMappingTask = new ConfigChangeAwareLoadMappingAsyncTask(this, new WebService(getString(R.string.pref_default_signonphone_server_url_base)));
        mLoadMappingTask.execute();
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
        // The task has finished, so onDestroy no longer needs to detach it.
        mLoadMappingTask = null;

        LoadMappingResult mapping = null;
        // A null result, another result type, or one with mErrorOccurred all fail this test,
        // because instanceof is false for null.
        if (result instanceof LoadMappingResult && !((LoadMappingResult) result).mErrorOccurred) {
            mapping = (LoadMappingResult) result;
            // The fresh mapping replaces the cached copy for the next offline start.
            FileHandler.saveSignOnPhoneMappingFileToDisc(mapping);
            // The version of the mapping just saved is stored beside it in the preferences.
            AppContext.mPreferences.edit().putString(getString(R.string.pref_key_signonphone_mapping_version), mapping.mVersion).apply();
        } else {
            SIGNificantLog.w(DEBUG_TAG, "Loading the mapping file failed, the offline mapping is used");
            // Fallback order: the copy on disc first, then, if that is null or has an error, the
            // copy in the app resources. The latter may still be null, which the check below
            // covers.
            mapping = FileHandler.loadSignOnPhoneOfflineMappingFromDisc();
            if (mapping == null || mapping.mErrorOccurred) {
                mapping = FileHandler.loadSignOnPhoneOfflineMappingFromResources();
            }
        }

        // Test environments are listed only when the mapping may contain them and the user
        // switched them on (five clicks on the customer logo in SOPOnlineActivity).
        final boolean showTestEnvironments = getResources().getBoolean(R.bool.pref_default_signonphone_mapping_file_include_test_environments)
                && AppContext.mPreferences.getBoolean(getString(R.string.pref_key_signonphone_show_test_environments), getResources().getBoolean(R.bool.pref_default_signonphone_show_test_environments));

        List<SOPCustomer> customers = new ArrayList<>();
        // Example: customers [A, null, T], where T is a test environment. With
        // showTestEnvironments false, the list is [A]; with it true, [A, T]. Null entries are
        // skipped in both cases.
        if (mapping != null && mapping.mCustomers != null) {
            for (SOPCustomer customer : mapping.mCustomers) {
                if (customer != null && (showTestEnvironments || !customer.mTestEnvironment)) {
                    customers.add(customer);
                }
            }
        }

        // The adapter keeps this list object itself; setCustomers assigns it without copying and
        // refreshes the rows.
        mAdapter.setCustomers(customers);
        mProgressBar.setVisibility(View.GONE);
        // An empty result, including the case where no mapping could be loaded, hides the list and
        // shows the nothing-found text.
        mListViewServiceProvider.setVisibility(customers.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        mTextViewNothingFound.setVisibility(customers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the list last passed to setCustomers; getItemId is the position as
        // well.
        SOPCustomer customer = mAdapter.getItem(position);

        // SOPOnlineActivity reads the chosen customer from this file.
        SOPFileHandler.saveCustomerToFile(customer);
        // The customer file is written before the start, so it is in place when the online screen
        // opens.
        startActivityForResult(new Intent(this, SOPOnlineActivity.class), REQUESTCODE_ONLINE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Set here as well as in onStart, so it points at this screen as soon as the online screen
        // has returned.
        AppContext.mCurrentActivity = this;

        if (requestCode == REQUESTCODE_ONLINE) {
            // The reset flag is tested before the result code, so a reset wins whatever the online
            // screen returned. Without a reset and without RESULT_OK, the current list stays as it
            // is.
            if (sReset) {
                // Cleared first, so the reset runs once per request from the online screen.
                sReset = false;
                SOPSettingsActivity.resetToDefaultSettings();
                SOPFileHandler.removeCustomFile();
                loadServiceProviders();
            } else if (resultCode == RESULT_OK) {
                // The online screen closed itself after a change of the test environments or an
                // invalid customer, so the list is built again.
                loadServiceProviders();
            }
        } else if (requestCode == 14) {
            // Same rule as in onCreate: the factory is created only on RESULT_OK, and only when
            // the permissions handler allows it.
            if (resultCode == RESULT_OK && PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
                new DeviceUuidFactory(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the shared PermissionsHandler, which onCreate and onResume also
        // use.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Both legacy dialog callbacks are handed to the DialogHandler singleton.
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    /**
     * One row per customer, in the row layout of the desktop device lists.
     */
    private class CustomerAdapter extends BaseAdapter {
        /**
         * Starts empty, so the list shows no rows before the first result arrives.
         */
        private List<SOPCustomer> mCustomers = new ArrayList<>();

        void setCustomers(List<SOPCustomer> customers) {
            mCustomers = customers;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCustomers.size();
        }

        @Override
        public SOPCustomer getItem(int position) {
            // Typed as SOPCustomer so onItemClick needs no cast; an out-of-range position throws
            // from ArrayList.get.
            return mCustomers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Hiding the icon and the header spinner is done only when a row is inflated, because
            // recycled rows keep that state. The text and its colour are set on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(SOPServiceProviderActivity.this).inflate(R.layout.signonphone_listlayout_with_image, parent, false);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.progressbar_header).setVisibility(View.GONE);
            }
            TextView text = convertView.findViewById(R.id.text);
            text.setText(getItem(position).mCustomerName);
            // The colour is set on every call, using the same SOPCustomer default as the
            // empty-list text.
            text.setTextColor(SOPCustomer.sDefaultText);
            return convertView;
        }
    }

    // The other results of ConfigChangeAwareAsyncTaskListener are not used here.

    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int retryCount) {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int retryCount) {
    }

    /**
     * The logo bytes are not used; rows carry no image, since getView hides the icon.
     */
    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] mappingLogo) {
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCount, boolean returnDescription, boolean isTokenValidRequest) {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int retryCount) {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCount) {
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction action) {
    }

    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType returnType) {
    }

    /**
     * Progress reports are not shown; the progress bar here is indeterminate.
     */
    @Override
    public void handleTaskProgress(String name, int progress) {
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String xml) {
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
    }

    /**
     * Empty like the other handlers above: this screen only reacts to the mapping load.
     */
    @Override
    public void handleCancelTransactionCode_v1Result(WorkstepControllerResult result, String transactionId) {
    }
}
