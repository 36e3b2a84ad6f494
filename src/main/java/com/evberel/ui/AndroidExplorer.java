/*
 * Lets the user browse device folders, pick one file or, when allowed, an ordered set of files,
 * and return the absolute path or paths to the caller as the activity result. The activity keeps
 * the listing of the current folder in two index-aligned lists, mPath and mItem; getDir refills
 * them and notifies the inner FileSelectAdapter, which renders them as rows. The adapter reports
 * row taps back through onFileItemClick, which either opens the tapped folder or selects the
 * tapped file. Folder changes that need storage access first store their target in
 * mPermissionPath, because handleWriteExternalStorage lists that folder once permission is
 * granted.
 */
package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.FileSelectItemClickListener;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class represents the file explorer and the respective adapter for the
 * file list.
 */
public class AndroidExplorer extends Activity implements FileSelectItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Result extra keys: a single selection comes back as one String under the first key, and two
     * or more as an ArrayList of Strings under the second.
     */
    public static final String INTENT_BUNDLE_ABSOLUTEPATH = "AbsolutePath";
    public static final String INTENT_BUNDLE_ABSOLUTEPATHS = "AbsolutePaths";

    /**
     * Input extra keys read in onCreate: the folder to open first, and whether only folders and
     * PDF files are listed (true when absent).
     */
    public static final String BUNDLE_STARTPATH = "startpath";
    public static final String BUNDLE_USE_PDF_FILE_FILTER = "use_pdf_file_filter";
    /**
     * Keys used by onSaveInstanceState and onCreate to restore the open folder and the selection
     * after recreation.
     */
    private static final String LASTCONFIG_AKT_PATH = "akt_path";
    private static final String LASTCONFIG_MULTISELECTION_PATHS = "multiselection_paths";
    private RecyclerView mFileList;
    private FileSelectAdapter mFileSelectAdapter;
    private LinearLayout mPermissionNotGrantedLayout;
    private Button mRequestExternalStoragePermission;

    /**
     * Absolute paths of the selected files, in the order they were chosen; a path's index here
     * gives the 1-based number shown on its row.
     */
    private ArrayList<String> mMultiselectionPaths;
    private boolean mAllowMultiselection;
    /**
     * Upper bound on the selection size; -1 means no bound, and onCreate replaces it from
     * preferences.
     */
    private int mMaxMultiselection = -1;
    private Button mAcceptFileSelect;

    /**
     * Display names of the current folder's entries, index-aligned with mPath, which holds their
     * full paths; both are rebuilt together in getDir.
     */
    private ArrayList<String> mItem = null;
    private ArrayList<String> mPath = null;
    /**
     * Top folder for the root and parent buttons: the external storage directory on API 24 and
     * later, otherwise the filesystem root "/".
     */
    private String mRoot = (Build.VERSION.SDK_INT >= 24) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/";
    private String mAktPath = null;
    /**
     * Folder that handleWriteExternalStorage lists once read permission is granted; each
     * navigation button sets it before requesting permission.
     */
    private String mPermissionPath = null;
    private TextView mMyPath;

    private boolean mUsePDFFileFilter = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SIGNificantLog.d("AndroidExplorer, onCreate");
        // Registered so the accept button's dialog can fall back to this activity when no dialog
        // activity is set; onResume registers it again.
        AppContext.mCurrentActivity = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fileselect);
        mMyPath = (TextView) findViewById(R.id.path);

        String baseFolder = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            baseFolder = extras.getString(BUNDLE_STARTPATH);
            mUsePDFFileFilter = extras.getBoolean(BUNDLE_USE_PDF_FILE_FILTER, true);
        }

        // A saved folder takes precedence over the start path extra; the start path is only the
        // fallback when no folder was saved.
        if (savedInstanceState != null) {
            mAktPath = savedInstanceState.getString(LASTCONFIG_AKT_PATH, baseFolder);
            mMultiselectionPaths = savedInstanceState.getStringArrayList(LASTCONFIG_MULTISELECTION_PATHS);
            if (mMultiselectionPaths == null) {
                mMultiselectionPaths = new ArrayList<>();
            }
        } else {
            mMultiselectionPaths = new ArrayList<>();
            File file;
            // A start path that is missing or not a directory falls back to mRoot.
            if (baseFolder != null && (file = new File(baseFolder)) != null && file.isDirectory()) {
                mAktPath = baseFolder;
            } else {
                mAktPath = mRoot;
            }
        }
        mPermissionPath = mAktPath;
        // The adapter does not exist yet at this point, so getDir only fills the lists; setting
        // the adapter a few lines later makes it read them.
        getDir(mAktPath);
        // Multiselection needs all three: the client app, the PDF filter turned on, and the ad hoc
        // envelope preference enabled.
        mAllowMultiselection = AppContext.isClientApp() && mUsePDFFileFilter && AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_allow_adhoc_envelope_creation), getResources().getBoolean(R.bool.pref_default_allow_adhoc_envelope_creation));
        int defaultMaxMultiselection = getResources().getInteger(R.integer.pref_default_maximum_amount_adhoc_envelope_documents);
        try {
            // The limit is stored as a string preference; any value that cannot be parsed as an
            // integer falls back to the resource default.
            mMaxMultiselection = Integer.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_maximum_amount_adhoc_envelope_documents), String.valueOf(defaultMaxMultiselection)));
        } catch (Exception e) {
            mMaxMultiselection = defaultMaxMultiselection;
        }


        mFileList = (RecyclerView) findViewById(R.id.fileselect_list);
        mFileSelectAdapter = new FileSelectAdapter(this);
        mFileList.setAdapter(mFileSelectAdapter);
        mFileList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mAcceptFileSelect = (Button) findViewById(R.id.acceptFileSelect);
        updateAcceptFileSelectionButton();
        mAcceptFileSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A single selection is returned the same way as a single-select tap, so callers
                // only read the list extra when there are two or more paths.
                if (mMultiselectionPaths != null && !mMultiselectionPaths.isEmpty()) {
                    if (mMultiselectionPaths.size() == 1) {
                        Intent myIntent = new Intent();
                        myIntent.putExtra(INTENT_BUNDLE_ABSOLUTEPATH, mMultiselectionPaths.get(0));
                        setResult(Activity.RESULT_OK, myIntent);
                        AndroidExplorer.this.finish();
                    } else {
                        Intent myIntent = new Intent();
                        myIntent.putExtra(INTENT_BUNDLE_ABSOLUTEPATHS, mMultiselectionPaths);
                        setResult(Activity.RESULT_OK, myIntent);
                        AndroidExplorer.this.finish();
                    }
                } else {
                    // The dialog is attached to the current dialog activity when there is one,
                    // otherwise to the current activity.
                    Activity activity = AppContext.mCurrentDialogActivity;
                    if (activity == null) {
                        activity = AppContext.mCurrentActivity;
                    }
                    new AlertDialog.Builder(activity).setIcon(AppContext.isClientApp() ? R.mipmap.icon : R.mipmap.icon_standalone).setTitle("Cannot proceed without any selected file!").setPositiveButton(AppContext.mResources.getString(R.string.okText), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        });

        Button cancelFileSelect = (Button) findViewById(R.id.cancelFileSelect);
        cancelFileSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, myIntent);
                AndroidExplorer.this.finish();
            }
        });

        // Fall back to the default cancel text if the layout provides none
        if (TextUtils.isEmpty(cancelFileSelect.getText()) && !mAllowMultiselection) {
            cancelFileSelect.setText(AppContext.mResources.getString(R.string.cancelText));
        }

        ImageButton reloadFolder = (ImageButton) findViewById(R.id.reloadfolder);
        reloadFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reload keeps the current folder; the listing is refreshed right away only when
                // the permission request returns true.
                mPermissionPath = mAktPath;
                if (PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext)) {
                    if (mAktPath != null) {
                        getDir(mAktPath);
                    }
                }
            }
        });

        ImageButton rootFolder = (ImageButton) findViewById(R.id.rootfolder);
        rootFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPermissionPath = mRoot;
                if (PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext)) {
                    getDir(mRoot);
                }
            }
        });

        ImageButton parentFolder = (ImageButton) findViewById(R.id.parentfolder);
        parentFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works out the parent folder: at mRoot it stays at mRoot, and a path without a
                // parent also falls back to mRoot. For example, "/storage/emulated/0/Download"
                // goes to "/storage/emulated/0".
                if (mAktPath != null) {
                    if (mAktPath.equalsIgnoreCase(mRoot)) {
                        mPermissionPath = mRoot;
                    } else {
                        File file = new File(mAktPath);
                        String parent = file.getParent();
                        if (parent != null) {
                            mPermissionPath = parent;
                        } else {
                            mPermissionPath = mRoot;
                        }
                    }
                } else {
                    mPermissionPath = mRoot;
                }
                if (PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext)) {
                    getDir(mPermissionPath);
                }
            }
        });

        // Without the PDF filter the screen is used to choose an attachment, so the title text is
        // swapped.
        if (!mUsePDFFileFilter) {
            TextView pathTitle = (TextView) findViewById(R.id.pathtitle);
            if (pathTitle != null) {
                pathTitle.setText(getString(R.string.chooserDialogOpenAttachment));
            }
        }

        // Panel shown in place of the list while read permission is missing; its button either
        // requests again or opens the app settings, depending on the state.
        mPermissionNotGrantedLayout = findViewById(R.id.fileselect_permission_notGranted_container);
        mRequestExternalStoragePermission = findViewById(R.id.fileselect_permission_notGranted_button);
        if (mRequestExternalStoragePermission != null) {
            mRequestExternalStoragePermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionState permissionState = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionState == PermissionState.DENIED_ONE_TIME || permissionState == PermissionState.NOT_ASKED || permissionState == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO) {
                        // The permission can still be requested directly
                        PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext);
                    } else if (permissionState == PermissionState.DENIED_ALWAYS) {
                        // Case when user has clicked to never ask again, app will need to open app settings page so that user can change permissions.
                        GeneralUtils.openSystemApplicationSettings();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When both the device and the app's target SDK are at API 30 or later, the state is only
        // read, not requested, and handleWriteExternalStorage switches between the list and the
        // permission panel. On older setups a request is made, and a true return is treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppContext.mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            mPermissionPath = mAktPath;
            handleWriteExternalStorage(PermissionsHandler.sharedInstance().getPermissionState(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        } else {
            if (PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(this)) {
                mPermissionPath = mAktPath;
                handleWriteExternalStorage(PermissionState.GRANTED);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.mCurrentActivity = this;
    }

    /**
     * Saves the open folder and the selection so onCreate can restore both after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        SIGNificantLog.d("AndroidExplorer, onSaveInstanceState!");
        savedInstanceState.putString(LASTCONFIG_AKT_PATH, mAktPath);
        savedInstanceState.putStringArrayList(LASTCONFIG_MULTISELECTION_PATHS, mMultiselectionPaths);
    }

    @SuppressLint("NewApi")
    private void updateAcceptFileSelectionButton() {
        if (mAcceptFileSelect != null) {
            mAcceptFileSelect.setVisibility(mAllowMultiselection ? View.VISIBLE : View.GONE);
            boolean shouldBeEnabled = mAllowMultiselection && (mMultiselectionPaths != null && !mMultiselectionPaths.isEmpty());
            mAcceptFileSelect.setClickable(shouldBeEnabled);
            mAcceptFileSelect.setEnabled(shouldBeEnabled);
            mAcceptFileSelect.setAlpha((shouldBeEnabled ? 1 : 0.5f));
        }
    }

    /**
     * Lists dirPath: shows it in the header, makes it the current folder, and rebuilds mPath and
     * mItem.
     */
    private void getDir(String dirPath) {
        mMyPath.setText(String.format("%s: %s", getResources().getText(R.string.folder_akt_label), dirPath));

        mItem = new ArrayList<>();
        mPath = new ArrayList<>();
        mAktPath = dirPath;

        File f = new File(dirPath);

        File[] files = f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Keeps folders, every file when the PDF filter is off, and otherwise files whose
                // name ends in "pdf" or "PDF"; a name like "a.Pdf" is not kept.
                return (pathname != null && (pathname.isDirectory() || !mUsePDFFileFilter || pathname.getName().endsWith("pdf") || pathname.getName().endsWith("PDF")));
            }
        });
        // listFiles returns null when dirPath is not a readable directory; the lists have already
        // been replaced with empty ones, so the notify shows an empty folder.
        if (files == null) {
            if (mFileSelectAdapter != null) {
                mFileSelectAdapter.notifyDataSetChanged();
            }
            return;
        }
        // Sort the files once so mPath and mItem stay index-aligned
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            mPath.add(file.getPath());

            // Folder names get a trailing "/" so rows show which entries can be opened.
            if (file.isDirectory())
                mItem.add(file.getName() + "/");
            else
                mItem.add(file.getName());
        }

        if (mFileSelectAdapter != null) {
            mFileSelectAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileItemClick(int layoutPosition) {
        if (mPath == null) {
            SIGNificantLog.w("Significant", "AndroidExplorer->onFileItemClick: Cannot do anything here, because path is null");
            return;
        }
        // A position past the end of mPath is ignored; mPath can change between the tap and this
        // call when a folder is reloaded.
        if (mPath.size() <= layoutPosition) {
            SIGNificantLog.w("Significant", "AndroidExplorer->onFileItemClick: Cannot do anything here, because position is not within mPath size");
            return;
        }
        File fileToUse = new File(mPath.get(layoutPosition));


        if (fileToUse.isDirectory()) {
            // Unreadable folders are not opened; a dialog names the folder and the current listing
            // stays.
            if (fileToUse.canRead())
                getDir(mPath.get(layoutPosition));
            else {
                new AlertDialog.Builder(this)
                        .setIcon(AppContext.isClientApp() ? R.mipmap.icon : R.mipmap.icon_standalone)
                        .setTitle(String.format(AppContext.mResources.getString(R.string.error_folder_not_accessible), fileToUse.getName()))
                        .setPositiveButton(AppContext.mResources.getString(R.string.okText), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        } else {
            String absolutePath = fileToUse.getAbsolutePath();
            // In single-select mode the first file tap ends the activity with that path.
            if (!mAllowMultiselection) {
                Intent myIntent = new Intent();
                myIntent.putExtra(INTENT_BUNDLE_ABSOLUTEPATH, absolutePath);
                setResult(Activity.RESULT_OK, myIntent);
                AndroidExplorer.this.finish();
            } else {
                // Multiselection allowed
                if (mMultiselectionPaths != null) {

                    // A tap on a file that is already selected removes it; a tap on any other file
                    // adds it, unless the limit is reached.
                    int selectedIndex = mMultiselectionPaths.indexOf(absolutePath);
                    if (selectedIndex >= 0) {
                        mMultiselectionPaths.remove(selectedIndex);
                        if (mFileSelectAdapter != null) {
                            // Removing an entry moves every later selection down one place, so
                            // those rows are refreshed to show their new numbers. With selections
                            // [a, b, c], removing a makes b show 1 and c show 2.
                            for (int i = selectedIndex; i < mMultiselectionPaths.size(); i++) {
                                String path = mMultiselectionPaths.get(i);
                                int pathIndex = mPath.indexOf(path);
                                mFileSelectAdapter.notifyItemChanged(pathIndex);
                            }
                        }
                    } else {
                        // With a limit of 5 and 5 files selected, a sixth tap shows the limit
                        // dialog and adds nothing; a limit of -1 never blocks.
                        if (mMultiselectionPaths.size() >= mMaxMultiselection && mMaxMultiselection != -1) {
                            new AlertDialog.Builder(AndroidExplorer.this).setIcon(AppContext.isClientApp() ? R.mipmap.icon : R.mipmap.icon_standalone).setTitle(AppContext.mResources.getString(R.string.error_generic)).setMessage(String.format(getString(R.string.error_maximum_amount_adhoc_envelope_documents_reached), mMaxMultiselection)).setPositiveButton(AppContext.mResources.getString(R.string.okText), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        } else {
                            mMultiselectionPaths.add(absolutePath);
                        }
                    }
                    if (mFileSelectAdapter != null) {
                        // The tapped row is refreshed in every case, so it shows or hides its
                        // selection number.
                        mFileSelectAdapter.notifyItemChanged(layoutPosition);
                    }
                }
                updateAcceptFileSelectionButton();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SIGNificantLog.d("Significant: onRequestPermissionsResult");
        // Permission results are handed to PermissionsHandler, which holds the request state for
        // the whole app.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the file list when the state is GRANTED, after listing mPermissionPath; for any other
     * state it hides the list and shows the permission panel.
     */
    public void handleWriteExternalStorage(PermissionState permissionState) {
        SIGNificantLog.i("Significant", "onRequestPermissionsResult: PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE => " + permissionState);

        if (permissionState == PermissionState.GRANTED) {
            getDir(mPermissionPath);
            if (mFileList != null) {
                mFileList.setVisibility(View.VISIBLE);
            }
            if (mPermissionNotGrantedLayout != null) {
                mPermissionNotGrantedLayout.setVisibility(View.GONE);
            }
        } else {
            if (mFileList != null) {
                mFileList.setVisibility(View.GONE);
            }
            if (mPermissionNotGrantedLayout != null) {
                mPermissionNotGrantedLayout.setVisibility(View.VISIBLE);
            }
            if (mRequestExternalStoragePermission != null) {
                // The button label follows the state, matching what its click handler does: open
                // the settings for DENIED_ALWAYS, update for GRANTED_BUT_REQUIRES_ADDITIONAL_INFO,
                // and request for every other state.
                switch (permissionState) {
                    case DENIED_ALWAYS:
                        mRequestExternalStoragePermission.setText(AppContext.mResources.getString(R.string.dialog_permissions_to_settings));
                        break;
                    case GRANTED_BUT_REQUIRES_ADDITIONAL_INFO:
                        mRequestExternalStoragePermission.setText(AppContext.mResources.getString(R.string.dialog_permissions_update_button_text));
                        break;
                    default:
                        mRequestExternalStoragePermission.setText(AppContext.mResources.getString(R.string.dialog_permissions_request_button_text));
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the app settings page
        if (requestCode == 17) {
            // Finds the registered entry for READ_EXTERNAL_STORAGE, checks each of its permission
            // names again, and replays the outcome through PermissionsHandler as if a request had
            // just completed.
            UsedPermission hitUsedPermission = null;
            if (PermissionsHandler.sharedInstance().mUsedPermissions != null) {
                for (UsedPermission usedPermission : PermissionsHandler.sharedInstance().mUsedPermissions) {
                    if (usedPermission.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        hitUsedPermission = usedPermission;
                        break;
                    }
                }
            }
            if (hitUsedPermission != null) {
                // Holds one grant result per permission name in the entry, built in the same order
                // as the names.
                int[] results = new int[hitUsedPermission.mPermissionNames.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, hitUsedPermission.mPermissionNames[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                PermissionsHandler.sharedInstance().onRequestPermissionsResult(hitUsedPermission.mRequestCode, hitUsedPermission.mPermissionNames, results, true);

            }
        } else {
            // Other request codes are only logged; the superclass call below runs for every code.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_OK, requestcode: " + requestCode);
                    break;
                case Activity.RESULT_CANCELED:
                    SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_CANCELED");
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Renders the outer activity's mItem and mPath as rows, highlights the selected files, and
     * forwards row taps to the listener passed in.
     */
    public class FileSelectAdapter extends RecyclerView.Adapter<FileSelectAdapter.FileSelectViewHolder> {

        private FileSelectItemClickListener mItemClickListener;

        private FileSelectAdapter(FileSelectItemClickListener listener) {
            mItemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows, so the adapter is safe to attach before the first
            // listing.
            return mItem != null ? mItem.size() : 0;
        }

        @Override
        public FileSelectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = AppContext.getLayoutInflater(true).inflate(R.layout.row, viewGroup, false);
            return new FileSelectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FileSelectViewHolder viewHolder, int position) {
            // The row's path is looked up in the selection list; that lookup decides both the
            // highlight and the number shown.
            File f = new File(mPath.get(position));
            String absolutePath = f.getAbsolutePath();
            int multiselectionIndex = mMultiselectionPaths != null ? mMultiselectionPaths.indexOf(absolutePath) : -1;
            // Both branches set the background, the visibility and the text, so a recycled row
            // keeps none of its previous state. The third chosen file shows "3".
            if (multiselectionIndex >= 0) {
                viewHolder.mContainerView.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.file_explorer_selected_color));
                viewHolder.mEnvelopeIndex.setVisibility(View.VISIBLE);
                viewHolder.mEnvelopeIndex.setText(String.valueOf(multiselectionIndex + 1));
            } else {
                viewHolder.mContainerView.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.file_explorer_unselected_color));
                viewHolder.mEnvelopeIndex.setVisibility(View.GONE);
                viewHolder.mEnvelopeIndex.setText("");
            }
            viewHolder.mFileName.setText(mItem.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The id depends only on the position, not on the file shown at that position.
            return ("Item #:" + position).hashCode();
        }

        /**
         * Holds one row's views and sends taps on the row to the adapter's listener.
         */
        class FileSelectViewHolder extends RecyclerView.ViewHolder {
            TextView mFileName;
            TextView mEnvelopeIndex;
            RelativeLayout mContainerView;

            FileSelectViewHolder(View itemView) {
                super(itemView);
                mContainerView = itemView.findViewById(R.id.row_container);
                mFileName = itemView.findViewById(R.id.rowtext);
                mEnvelopeIndex = itemView.findViewById(R.id.row_envelope_index);

                itemView.setClickable(true);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mItemClickListener != null) {
                            // The layout position is passed so the listener can index mPath with
                            // it.
                            mItemClickListener.onFileItemClick(FileSelectViewHolder.this.getLayoutPosition());
                        }
                    }
                });
            }
        }
    }
}
