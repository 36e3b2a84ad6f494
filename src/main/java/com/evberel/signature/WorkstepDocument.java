/*
 * Holds the whole state of one workstep: its identifier and server link, its PDF documents and
 * page bitmap references, the signature, picture, reading and text-annotation rectangles, and the
 * finished, rejected and task status read from the attached WorkStepInformation. A stack of
 * offline filenames, oldest at the bottom, records saved states inside a directory named after the
 * workstep id; more than one entry makes the document offline. The removal methods delete old
 * saved states together with their page images, but keep any image still referenced by
 * mBitmapRefVector. Page positions are translated between a global document index and a (doc ref
 * number, page) pair, and this is handed to the workstep information when there is one. The object
 * travels as a Parcelable, where writeToParcel and the Parcel constructor must keep the same field
 * order, and through Java serialization, where writeObject and readObject add the transient matrix
 * and the doc ref number after the default fields.
 */
package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.CheckString;
import com.evberel.helper.UrlUtils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.TouchImageView;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;

public class WorkstepDocument implements Parcelable, Serializable {
    /**
     * The stream class identifier checked by Java serialization; it must stay fixed or previously
     * written streams of this class fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 6930582699720139655L;
    public final static String DIRECTORY_INDICATOR = "/";
    /**
     * Appended to a saved workstep path to name its thumbnail file, and inserted before the
     * extension of attachment filenames when they are cleaned up in removeFromDisk().
     */
    public final static String THUMBNAIL_INDICATOR = "_thumbnail";
    /**
     * STANDALONE folder containing raw PDFs
     */
    public final static String STANDALONE_PDF_DIR = "PDFs";

    /**
     * generateNewOfflineFilename appends the current millisecond count to this prefix, so a clock
     * value of 12345 would produce "Workstep12345".
     */
    public final static String OfflineFilenamePrefix = "Workstep";

    public String mLocalizedErrorMessage;
    /**
     * An Id representing this document.
     */
    private String mWorkstepId = null;

    /**
     * 1-based reference to one document of the workstep, paired with mPageIndex to address a page;
     * it goes into the parcel near the end and into the serialized stream a second time after the
     * matrix values.
     */
    public int mDocRefNumber = 1;
    /**
     * URL prefix of the server this document belongs to
     */
    public String mURLpre;
    /**
     * Filenames without paths, stored relative to the workstep directory.
     */
    public Stack<String> mOfflineFilenames;
    /**
     * Page inside the document picked by mDocRefNumber; initializeViewParameters treats a negative
     * value as not yet set.
     */
    public int mPageIndex; //The current Page
    public ArrayList<SignatureRectangle> mRects;
    public ArrayList<PictureRectangle> mPictureRects;
    public ArrayList<ReadingTaskRectangle> mReadingRects;
    public String mWorkstepName; //The Name of the Workstep
    public ErrorInfo mWorkstepErrorInfo;
    /**
     * The document to display. If not set, the first entry of mPDFDocuments is used.
     */
    public PDFDocument mPDFDocument;
    /**
     * When true, pageImagesDownloaded counts every bitmap reference as downloaded without checking
     * each one.
     */
    public boolean mImagesDownloadCompleted;
    /**
     * Carried only through the first boolean array of the parcel, index 1.
     */
    public boolean mHasAnyImageDocIdLoaded; // Flag to signal if at least one docId is loaded
    public boolean mGetAllImageDocIds;
    public boolean mIsUploadedAndConverted;
    public boolean mFinishActionsAlreadyCalled;
    public Folder mFolder;
    public boolean mIsPortraitView = true;
    /**
     * The Default DPI of the document, -1 if not set
     */
    private float mDefaultDocumentDPI = -1.0F;
    public ClientLicenseInformation mClientLicenseInformation;
    /**
     * Transient, so default serialization skips it; writeObject stores its nine values and
     * readObject rebuilds it, while the parcel does not carry it and a parcelled copy starts with
     * the new Matrix from this initializer.
     */
    public transient Matrix mMatrix = new Matrix();
    public boolean mHasNotBeenViewedAlready; // Flag set for newly created documents
    /**
     * page bitmap references of all documents in the workstep, including all envelopes
     */
    public volatile Vector<BitmapReference> mBitmapRefVector;
    /**
     * Server credentials
     */
    public String mServerUsername = null;
    public String mServerPassword = null;
    public String mUseCredentialsOnlyInSessionId = null;
    /**
     * Cleared by reset(); it is not written to the parcel.
     */
    public File mTempFile;
    public WorkStepInformation mWorkstepInfo;
    /**
     * Documents of the workstep.
     */
    public ArrayList<PDFDocument> mPDFDocuments;
    //ArrayList for multiple text annotations in a workstep
    private ArrayList<TextAnnotation> mTextAnnotations;
    private boolean mIsOnlyHelpDemoDocument = false;
    /**
     * Transient and not parcelled, so it is always rebuilt lazily by getThumbnailList and
     * getFirstThumbnailBitmap after a restore.
     */
    private transient ArrayList<Thumbnail> mThumbnails;
    /**
     * The Id of the Workstep, after pushing the document to the server
     */
    private String mWorkstepIdOnServer;
    /**
     * Not written to the parcel; reset(true, ...) clears it, and replacing it through the setter
     * dumps the old signature image.
     */
    private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;

    /**
     * Starts with an empty offline stack, so the new document is online and every
     * getPath4Saving2Disk variant returns null until generateNewOfflineFilename has pushed a name;
     * the rectangle lists start empty and mPDFDocument stays null.
     */
    public WorkstepDocument(final String workstepServerIdentifier) {
        mWorkstepId = workstepServerIdentifier;
        mWorkstepIdOnServer = null;
        mOfflineFilenames = new Stack<>();
        mRects = new ArrayList<>();
        mPictureRects = new ArrayList<>();
        mReadingRects = new ArrayList<>();
        mTextAnnotations = new ArrayList<>();
        mServerUsername = null;
        mServerPassword = null;
        mUseCredentialsOnlyInSessionId = null;
        mHasNotBeenViewedAlready = true;
        mDocRefNumber = 1;
        mPDFDocuments = new ArrayList<>();
    }

    public ArrayList<TextAnnotation> getTextAnnotations() {
        return mTextAnnotations;
    }

    public void setTextAnnotations(final ArrayList<TextAnnotation> mTextAnnotations) {
        this.mTextAnnotations = mTextAnnotations;
    }

    public WorkStepInformation getWorkstepInfo() {
        return mWorkstepInfo;
    }

    public void setWorkstepInfo(final WorkStepInformation in_sWorkstepInfo) {
        this.mWorkstepInfo = in_sWorkstepInfo;
    }

    public Stack<String> getOfflineFilenames() {
        return mOfflineFilenames;
    }

    /**
     * @return the filename on top of the stack
     */
    public String getLastOfflineFileName() {
        // Same entry as mOfflineFilenames.peek(), but on an empty stack get(-1) throws
        // ArrayIndexOutOfBoundsException, so a filename must have been generated first.
        return mOfflineFilenames.get(mOfflineFilenames.size() - 1);
    }

    public void setOfflineFilenames(final Stack<String> in_The_mOfflineFilenames) {
        this.mOfflineFilenames = in_The_mOfflineFilenames;
    }

    /**
     * A document is offline if more than one saved state exists.
     */
    public boolean isOffline() {
        // One entry is only the current saved state; a second entry means an older state is still
        // kept, so sizes 0 and 1 give false and 2 gives true.
        if (mOfflineFilenames.size() > 1) {
            return true;
        }
        return false;
    }

    public boolean isOnline() {
        return !isOffline();
    }

    public boolean isSyncable() {
        // The standalone app never syncs, and an offline document always has something to sync.
        if (com.evberel.helper.AppContext.isStandaloneApp()) {
            return false;
        } else if (isOffline()) {
            return true;
        } else {
            // clean up not valid Annotations
            for (Iterator<TextAnnotation> iterator = mTextAnnotations.iterator(); iterator.hasNext(); ) {
                TextAnnotation textAnnotation = iterator.next();
                if (textAnnotation != null && !textAnnotation.mValid) {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }
            // Reached only for online documents after invalid annotations were pruned above:
            // syncable exactly when at least one valid annotation is left.
            if (mTextAnnotations != null && !mTextAnnotations.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isNotSyncable() {
        return !isSyncable();
    }

    /**
     * Synced means nothing is pending upload, so this is just the inverse of isSyncable and shares
     * its pruning side effect.
     */
    public boolean isSynced() {
        return isNotSyncable();
    }

    public boolean isUnSynced() {
        return !isSynced();
    }

    public boolean isAdhocDocument() {
        // Ad hoc is the remaining case: neither a designer document nor one created from a
        // template.
        if (isDesignerDocument() || isTemplateCreatedDocument()) {
            return false;
        } else {
            return true;
        }
    }

    public PDFDocument getDocument() {
        // An explicitly chosen document wins; otherwise the first document of the list is used,
        // and null is returned when both are missing or empty.
        if (mPDFDocument != null) {
            return mPDFDocument;
        } else if (mPDFDocuments != null && !mPDFDocuments.isEmpty()) {
            return mPDFDocuments.get(0);
        }
        return null;
    }

    public boolean isDesignerDocument() {
        // The file name is compared case-insensitively with the fixed name "MyDocument.pdf", and
        // template documents are excluded, so a document is never both designer and template.
        return (getDocument() != null
                && getDocument().getFileNameOnly()
                                .equalsIgnoreCase("MyDocument.pdf")
                && !isTemplateCreatedDocument());
    }

    public boolean isTemplateCreatedDocument() {
        // Only the id prefix decides this; the server id does not matter here.
        if ((mWorkstepId != null)
                && (mWorkstepId.startsWith("template_"))) {
            //The WorkstepDocument was created from a template
            return true;
        }
        return false;
    }

    /**
     * Template documents receive a server id only after being pushed; this and the next method
     * split them on whether that id was set.
     */
    public boolean isTemplateCreatedDocumentOnServer() {
        return isTemplateCreatedDocument() && mWorkstepIdOnServer != null;
    }

    public boolean isTemplateCreatedDocumentNotYetSyncedWithServer() {
        return isTemplateCreatedDocument() && mWorkstepIdOnServer == null;
    }

    public boolean isFinished() {
        // The status map holds Integer values; any non-zero value for the finished key counts as
        // finished, and missing info or a missing map gives false.
        if (mWorkstepInfo != null
                && mWorkstepInfo.mWorkstepStatus != null
                && (Integer) mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished) != 0) {
            return true;
        }
        return false;
    }

    public boolean isRejected() {
        // Same check as isFinished, using the rejected key.
        if (mWorkstepInfo != null
                && mWorkstepInfo.mWorkstepStatus != null
                && (Integer) mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected) != 0) {
            return true;
        }
        return false;
    }

    public boolean isFinishedOrRejected() {
        return isFinished() || isRejected();
    }

    /**
     * @return a flag which is true if we currently will get a TaskTabFragment
     */
    public boolean isNavigationDrawerTaskTabFragmentAvailable() {
        // Stays false when there is no workstep info, no policy info or no task list.
        boolean isTaskTabFragmentAvailable = false;
        if (mWorkstepInfo != null
                && (mWorkstepInfo.mPolicyInfo != null && mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)) {
            boolean place_signature_task = false;
            // The preference to place signatures as tasks is read only in the standalone app;
            // elsewhere this term stays false.
            if (com.evberel.helper.AppContext.isStandaloneApp()) {
                place_signature_task = com.evberel.helper.AppContext.mPreferences.getBoolean(com.evberel.helper.AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                        com.evberel.helper.AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));
            }
            // The tab is offered when signatures are placed as tasks, when any workstep task
            // exists, or when the policies allow rejecting or finishing the workstep.
            isTaskTabFragmentAvailable = place_signature_task
                    || !mWorkstepInfo.mPolicyInfo.mWorkstepTasks.isEmpty()
                    || mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep)
                    || mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep);
        }
        return isTaskTabFragmentAvailable;
    }

    public boolean isOnlyHelpDemoDocument() {
        return mIsOnlyHelpDemoDocument;
    }

    public void setIsOnlyHelpDemoDocument(final boolean in_IsOnlyHelpDemo) {
        this.mIsOnlyHelpDemoDocument = in_IsOnlyHelpDemo;
    }

    public boolean hasTasksAvailable() {
        if (mWorkstepInfo != null) {
            // Outside the standalone app the answer comes only from the workstep information;
            // inside it, ad hoc rectangles can also count as tasks.
            boolean hasTasksAvailable = mWorkstepInfo.hasTasksAvailable();
            if (com.evberel.helper.AppContext.isStandaloneApp()) {
                boolean hasAdhocSigTasksAdded = false;
                boolean hasAdhocPictTasksAdded = false;

                // Ad hoc signature rectangles count only when the matching preference enables them
                // as tasks, and the loop stops at the first one found.
                if (com.evberel.helper.AppContext.mPreferences.getBoolean(com.evberel.helper.AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                        com.evberel.helper.AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks))
                        && mRects != null) {
                    for (SignatureRectangle sigRect : mRects) {
                        if (sigRect.isSignatureAdhoc()) {
                            hasAdhocSigTasksAdded = true;
                            break;
                        }
                    }
                }
                // Same rule for ad hoc picture rectangles, under their own preference.
                if (com.evberel.helper.AppContext.mPreferences.getBoolean(com.evberel.helper.AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask),
                        com.evberel.helper.AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks))
                        && mPictureRects != null) {
                    for (PictureRectangle picRect : mPictureRects) {
                        if (picRect.isPictureAdhoc()) {
                            hasAdhocPictTasksAdded = true;
                            break;
                        }
                    }
                }
                return hasTasksAvailable
                        || hasAdhocSigTasksAdded
                        || hasAdhocPictTasksAdded;
            } else {
                return hasTasksAvailable;
            }
        }
        return false;
    }

    public boolean hasRequiredTasksAvailable() {
        // Null-safe: without workstep information there are never required tasks.
        return mWorkstepInfo != null && mWorkstepInfo.hasRequiredTasksAvailable();
    }

    /********************************************************
     * Get or Set WorkstepIdOnServer
     *********************************************************/

    public String getWorkstepIdOnServer() {
        // For non-template documents the local id already is the server id; for templates the
        // value stays null until setWorkstepIdOnServer is called after pushing.
        if (!isTemplateCreatedDocument()) {
            return mWorkstepId;
        }
        return mWorkstepIdOnServer;
    }

    public String getWorkstepId() {
        return mWorkstepId;
    }

    public void setWorkstepIdOnServer(final String workstepIdOnServer) {
        this.mWorkstepIdOnServer = workstepIdOnServer;
    }

    /**
     * retrieve client action with SIGNificant android app name
     */
    public ClientAction getClientAction() {
        // Returns the first client action of the finish action whose client name matches the fixed
        // app name case-insensitively, or null when the info, the finish action or the list is
        // missing or nothing matches.
        if (mWorkstepInfo != null
                && mWorkstepInfo.mFinishAction != null
                && mWorkstepInfo.mFinishAction.mClientActions != null) {
            for (ClientAction clientAction : mWorkstepInfo.mFinishAction.mClientActions) {
                if (clientAction.mClientName.equalsIgnoreCase("SIGNificant AndroidApp")) {
                    return clientAction;
                }
            }
        }
        return null;
    }

    /**
     * @return the DPI of the page currently being displayed
     */
    public float getCurrentDPI() {
        // Converts the current page and doc ref number into a global document index, then reads
        // that page's DPI.
        int documentIndex = getDocumentIndexForPageIndexInDocReference(mPageIndex, mDocRefNumber);
        return getDPIofPage(documentIndex);
    }

    /**
     * gets the DPI of an arbitrary page
     *
     * @param documentIndex The page to get the DPI from. Will return the
     *                      mDefaultDocumentDPI if documentIndex is out of bounds of
     *                      mBitmapRefVector
     * @return DPI of the page at documentIndex
     */
    public float getDPIofPage(final int documentIndex) {
        // The index is bounds-checked against the vector, and a null entry also falls back, so
        // with 3 references index 5 returns mDefaultDocumentDPI, which is -1 if never set.
        if (mBitmapRefVector != null
                && documentIndex >= 0 && documentIndex < mBitmapRefVector.size()) {
            BitmapReference bitmapReference = mBitmapRefVector.get(documentIndex);
            if (bitmapReference != null) {
                return bitmapReference.getDPI();
            } else {
                return mDefaultDocumentDPI;
            }
        }
        return mDefaultDocumentDPI;
    }

    public float getDefaultDocumentDPI() {
        return mDefaultDocumentDPI;
    }

    public void setDefaultDocumentDPI(final float dpi) {
        mDefaultDocumentDPI = dpi;
    }

    /**
     * Initializes page index, doc reference number and default DPI if they are not set yet.
     *
     * @param workstepDocumentDefaultDPI if currently -1 as default value, mDefaultDocumentDPI will
     *                                   be set with this value ...
     */
    public void initializeViewParameters(
            float workstepDocumentDefaultDPI,
            int documentIndex
    ) {
        // Only an unset (negative) page index is initialized, so a page the user is already on
        // survives repeated calls.
        if (mPageIndex < 0) {
            if (documentIndex >= 0) {
                // Maps a global index to doc ref and page; without workstep info, index 4 gives
                // doc ref 1, page 4.
                SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = getDocRefAndPageNumberForDocumentIndex(documentIndex);
                mPageIndex = docRefAndPageNumber.getValue();
                mDocRefNumber = docRefAndPageNumber.getKey();
            } else {
                // A negative document index means no target page, so the view opens on the first
                // page of document 1.
                mPageIndex = 0;
                mDocRefNumber = 1;
            }
        }
        // The default DPI is taken only once and only from a positive value, so later calls cannot
        // overwrite a DPI that is already set.
        if (mDefaultDocumentDPI < 0
                && workstepDocumentDefaultDPI > 0) {
            mDefaultDocumentDPI = workstepDocumentDefaultDPI;
        }
        // Passes a fresh Matrix, so form fields whose doc rect is still empty get initialized as
        // soon as the view parameters are set.
        updatePdfFormFieldsDocRect(new Matrix());
    }

    // Builds a valid pdf filename for the processed document
    public String prepareProcessedPdfFilename(final String input_fileName) {
        // An empty input is replaced by the first non-empty of: the document's processed filename,
        // then "processed_" plus the info's document name, the workstep name or the workstep id.
        String fileName = input_fileName;
        if (fileName == null
                || fileName.length() <= 0) {
            if (getDocument() != null) {
                fileName = getDocument().getProcessedFilename();
            }
            if (fileName == null
                    || fileName.length() <= 0) {
                if (mWorkstepInfo != null) {
                    fileName = "processed_" + mWorkstepInfo.mDocumentName;
                }
            }
            if (fileName == null
                    || fileName.length() <= 0) {
                if (mWorkstepName != null) {
                    fileName = "processed_" + mWorkstepName;
                }
            }
            if (fileName == null
                    || fileName.length() <= 0) {
                if (mWorkstepId != null) {
                    fileName = "processed_" + mWorkstepId;
                }
            }
        }
        // Example: input null, no processed name, no info, workstep name "Contract" gives
        // "processed_Contract", which is passed through replaceInvalidFilenameString and gets
        // ".pdf" appended; null is returned when every source was empty.
        if (fileName != null
                && fileName.length() > 0) {
            fileName = CheckString.replaceInvalidFilenameString(fileName);
            // The extension check lowercases with an English locale, so "Report.PDF" keeps its
            // name and receives no second extension.
            if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                fileName += ".pdf";
            }
            return fileName;
        }
        return null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side without the other shifts every later read. Rectangles and annotations are
     * not parcelled, so they start as empty lists here.
     */
    public WorkstepDocument(final Parcel in) {
        com.evberel.helper.SIGNificantLog.d("WorkstepDocument(Parcel in) parcelling started ...");
        mWorkstepId = in.readString();
        mURLpre = in.readString();
        mPageIndex = in.readInt();
        mLocalizedErrorMessage = in.readString();
        mWorkstepName = in.readString();
        mOfflineFilenames = new Stack<>();
        mRects = new ArrayList<>();
        mPictureRects = new ArrayList<>();
        mReadingRects = new ArrayList<>();
        mTextAnnotations = new ArrayList<>();
        mServerUsername = in.readString();
        mServerPassword = in.readString();
        mUseCredentialsOnlyInSessionId = in.readString();
        mWorkstepIdOnServer = in.readString();
        // Six flags travel in one array, and the indexes must match the order of the array built
        // in writeToParcel.
        boolean[] info = new boolean[6];
        in.readBooleanArray(info);
        mImagesDownloadCompleted = info[0];
        mHasAnyImageDocIdLoaded = info[1];
        mGetAllImageDocIds = info[2];
        mIsUploadedAndConverted = info[3];
        mFinishActionsAlreadyCalled = info[4];
        mIsPortraitView = info[5];
        // The writer stores getDocument(), so after a round trip the first list document becomes
        // the explicit mPDFDocument when none was set.
        mPDFDocument = in.readParcelable(PDFDocument.class.getClassLoader());
        mWorkstepErrorInfo = in.readParcelable(ErrorInfo.class.getClassLoader());
        mDefaultDocumentDPI = in.readFloat();
        // If reading the folder throws, the inbox folder is used so that construction can go on.
        try {
            mFolder = in.readParcelable(Folder.class.getClassLoader());
        } catch (Exception e) {
            // handle backwards compatibility for new read_only folder concept
            mFolder = Folder.inboxFolder;
        }
        // Second flag array: index 0 is the not-yet-viewed flag, index 1 the help-demo flag.
        boolean[] additionalInfo = new boolean[2];
        in.readBooleanArray(additionalInfo);
        mHasNotBeenViewedAlready = additionalInfo[0];
        mIsOnlyHelpDemoDocument = additionalInfo[1];
        try {
            mClientLicenseInformation = in.readParcelable(ClientLicenseInformation.class.getClassLoader());
            // Pushes the license state to the shared handler: server licensed only when the info
            // exists, is not a demo license and is licensed.
            com.evberel.handler.LicenseCombinationHandler.sharedInstance()
                                                       .updateIsServerLicensed(
                                                               mClientLicenseInformation != null
                                                                       && !mClientLicenseInformation.isDemoLicense()
                                                                       && mClientLicenseInformation.isLicensed()
                                                       );
        } catch (Exception ex) {
            // handle backwards compatibility for clientlicenseinfo
            com.evberel.helper.SIGNificantLog.w("WorkstepDocument from parcel -> ClientLicenseInformation failed!", ex);
            // On a read failure the exception is logged, the license info is left null and the
            // shared handler is not updated.
            mClientLicenseInformation = null;
        }
        com.evberel.helper.SIGNificantLog.d("WorkstepDocument(Parcel in) parcelling done ...");
        // The doc ref number and the typed document list are the last two entries, matching the
        // end of writeToParcel.
        mDocRefNumber = in.readInt();
        mPDFDocuments = new ArrayList<>();
        in.readTypedList(mPDFDocuments, PDFDocument.CREATOR);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(
            final Parcel dest,
            final int flags
    ) {
        dest.writeString(mWorkstepId);
        dest.writeString(mURLpre);
        dest.writeInt(mPageIndex);
        dest.writeString(mLocalizedErrorMessage);
        dest.writeString(mWorkstepName);
        dest.writeString(mServerUsername);
        dest.writeString(mServerPassword);
        dest.writeString(mUseCredentialsOnlyInSessionId);
        dest.writeString(mWorkstepIdOnServer);
        dest.writeBooleanArray(new boolean[]{
                mImagesDownloadCompleted,
                mHasAnyImageDocIdLoaded,
                mGetAllImageDocIds,
                mIsUploadedAndConverted,
                mFinishActionsAlreadyCalled,
                mIsPortraitView
        });
        // Writes getDocument(), so a null mPDFDocument is replaced by the first list document when
        // the parcel is read back.
        dest.writeParcelable(getDocument(), flags);
        dest.writeParcelable(mWorkstepErrorInfo, flags);
        dest.writeFloat(mDefaultDocumentDPI);
        dest.writeParcelable(mFolder, flags);
        dest.writeBooleanArray(new boolean[]{mHasNotBeenViewedAlready, mIsOnlyHelpDemoDocument});
        dest.writeParcelable(mClientLicenseInformation, flags);
        dest.writeInt(mDocRefNumber);
        dest.writeTypedList(mPDFDocuments);
    }

    // Helper function for the Parcelable interface. Direct Conversion from an
    // untyped Parcelable ArrayList to a WorkstepDocument ArrayList.
    public static ArrayList<WorkstepDocument> convertParcelableArrayArrayList2WorkstepDocumentArrayList(final ArrayList<Parcelable> in_ArrayList) {
        ArrayList<WorkstepDocument> docList = null;
        if (in_ArrayList != null
                && in_ArrayList.size() > 0) {
            docList = new ArrayList<>();
            for (Parcelable parcelElem : in_ArrayList) {
                docList.add((WorkstepDocument) parcelElem);
            }
        }
        return docList;
    }

    // Parcelable creator.
    public static final Parcelable.Creator<WorkstepDocument> CREATOR = new Parcelable.Creator<WorkstepDocument>() {
        @Override
        public WorkstepDocument[] newArray(int size) {
            return new WorkstepDocument[size];
        }

        @Override
        public WorkstepDocument createFromParcel(Parcel in) {
            return new WorkstepDocument(in);
        }
    };

    /**
     * writes the matrix values and the doc ref number after the default fields
     *
     * @param out
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // After the default fields, writes the nine matrix values as a float array, then the doc
        // ref number; readObject reads them back in this same order.
        out.defaultWriteObject();
        float[] values = new float[9];
        mMatrix.getValues(values);
        out.writeObject(values);
        out.writeInt(mDocRefNumber);
    }

    /**
     * restores the matrix values and the doc ref number after the default fields
     *
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default fields come first; a missing folder then falls back to the inbox folder.
        in.defaultReadObject();
        if (mFolder == null) {
            mFolder = Folder.inboxFolder;
        }
        // The transient matrix is null after default reading, so it is recreated and filled from
        // the nine saved values.
        mMatrix = new Matrix();
        float[] savedMatrix = (float[]) in.readObject();
        mMatrix.setValues(savedMatrix);
        // If the trailing int cannot be read, the doc ref number falls back to 1.
        try {
            mDocRefNumber = in.readInt();
        } catch (Exception ex) {
            mDocRefNumber = 1;
        }
        // Keeps getDocument() and the parcel writer working when the stream held no document list.
        if (mPDFDocuments == null) {
            mPDFDocuments = new ArrayList<PDFDocument>();
        }
    }

    /**
     * @return the path of the newest offline file
     */
    public String getPath4Saving2Disk() {
        // Returns the relative path "<workstep id>/<newest filename>", e.g. id "abc" and top
        // "Workstep12" give "abc/Workstep12", or null on an empty stack; the caller resolves it to
        // an absolute file.
        if (!mOfflineFilenames.isEmpty()) {
            File tempFile = new File(mWorkstepId,
                    mOfflineFilenames.get(mOfflineFilenames.size() - 1));
            return tempFile.getPath();
        }
        return null;
    }

    /**
     * @return the path of the given filename in the workstep directory
     */
    public String getPath4Saving2Disk(final String in_OverrideFilename) {
        // Still requires a non-empty stack, although the returned path uses only the given
        // filename inside the workstep directory.
        if (!mOfflineFilenames.isEmpty()) {
            return new File(mWorkstepId, in_OverrideFilename).getPath();
        }
        return null;
    }

    /**
     * Continuing the example, the newest state "abc/Workstep12" yields "abc/Workstep12_thumbnail";
     * null when there is no saved state.
     */
    public String getThumbnailPath4Saving2Disk() {
        String resultPath = null;
        String pdfPath = getPath4Saving2Disk();
        if (pdfPath != null) {
            resultPath = pdfPath + THUMBNAIL_INDICATOR;
        }
        return resultPath;
    }

    /**
     * @param position index in the offline filename stack (ordered oldest to newest).
     * @return A path to the device location OR null if position is out of range
     * or has no filename.
     */
    public String getPath4Saving2Disk(final int position) {
        // Position 0 is the oldest saved state; a negative, too large or null entry is logged and
        // yields null.
        if (position >= 0
                && position < mOfflineFilenames.size()
                && !mOfflineFilenames.isEmpty()
                && mOfflineFilenames.get(position) != null) {
            File tempFile = new File(mWorkstepId, mOfflineFilenames.get(position));
            return tempFile.getPath();
        } else {
            com.evberel.helper.SIGNificantLog.d("WorkstepDocument, getPath4Saving2Disk, mOfflineFilenames.get(" + position + ") war nicht ok!");
            return null;
        }
    }

    /**
     * Same thumbnail naming as the no-argument version, applied to the state at the given
     * position.
     */
    public String getThumbnailPath4Saving2Disk(final int position) {
        String resultPath = null;
        String pdfPath = getPath4Saving2Disk(position);
        if (pdfPath != null) {
            resultPath = pdfPath + THUMBNAIL_INDICATOR;
        }
        return resultPath;
    }

    public String generateNewOfflineFilename() {
        // push returns the pushed value, so the caller receives the new name, which is now the
        // newest state.
        return mOfflineFilenames.push(OfflineFilenamePrefix + Long.toString(System.currentTimeMillis()));
    }

    /**
     * Removes all but the newest offline file from disk and from the stack.
     */
    public void removeOldOfflineFiles() {
        // Keeps only the newest saved state. With [A, B, C], the files of A and B and their
        // unreferenced page images are deleted and the stack becomes [C].
        if (mOfflineFilenames != null) {
            if (mOfflineFilenames.size() > 1) {
                int numberOfOldFiles2Delete = mOfflineFilenames.size() - 1;
                Vector<String> forDeletion = new Vector<String>();
                com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, lösche " + numberOfOldFiles2Delete + " alte Workstep Zustände!");
                // Deletion by index runs before any entry leaves the stack; removing entries
                // inside the loop would shift the indexes and make removeFromDisk(index) hit the
                // wrong states.
                for (int index = 0; index < numberOfOldFiles2Delete; index++) {
                    removeFromDisk(index);
                    forDeletion.add(mOfflineFilenames.get(index));
                    com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, habe datei " + mOfflineFilenames.get(index) + " gelöscht!");
                }
                com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stack wird von " + mOfflineFilenames.size() + " elementen auf das letzte element reduziert!");
                // Names are collected first and removed in one step after the loop, so every loop
                // index still points at the entry it was meant to delete.
                mOfflineFilenames.removeAll(forDeletion);
                com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stackgröße jetzt: " + mOfflineFilenames.size());
            }
        }
    }

    /**
     * This removes the oldest offline documents saved on device.
     *
     * @param amountToBeDeleted The amount to be deleted, no action if it is not less than the stack size!
     */
    public void removeOldOfflineFiles(final int amountToBeDeleted) {
        // Deletes the given number of oldest states, e.g. size 4 and amount 2 leave the two
        // newest; nothing happens when only one state exists or the amount is not below the stack
        // size, and a negative amount removes nothing.
        if (mOfflineFilenames.size() > 1
                && amountToBeDeleted < mOfflineFilenames.size()) {
            com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, lösche " + amountToBeDeleted + " alte Workstep Zustände!");
            Vector<String> forDeletion = new Vector<String>();
            for (int index = 0; index < amountToBeDeleted; index++) {
                removeFromDisk(index);
                forDeletion.add(mOfflineFilenames.get(index));
                com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, habe datei " + mOfflineFilenames.get(index) + " gelöscht!");
            }
            com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stack wird von " + mOfflineFilenames.size() + " elementen auf " + (mOfflineFilenames.size() - amountToBeDeleted) + " elemente reduziert!");
            mOfflineFilenames.removeAll(forDeletion);
            com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stackgröße jetzt: " + mOfflineFilenames.size());
        }
    }

    /**
     * Deletes the file of the newest saved state and its unreferenced page images, but leaves the
     * filename on the stack; nothing is deleted when that file does not exist.
     */
    public void removeFromDisk() {
        //remove the workstep file
        File tempFile = com.evberel.helper.AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk());
        if (tempFile != null
                && tempFile.exists()) {
            tempFile.delete();
            File tempDir = new File(tempFile.getParent());
            removeImagesFromDiskOrInvalidateBitmapReferences(
                    new File(tempFile.getParent()),
                    tempFile.getName(),
                    true,
                    false
            );

            // delete attachment if there is any!
            if (mWorkstepWebserviceRequestData != null
                    && (mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4
                    || mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)) {
                File attachmentFile = new File(tempDir, mWorkstepWebserviceRequestData.mAttachmentFilename);
                if (attachmentFile.exists()) {
                    attachmentFile.delete();
                }
                File attachmentThumbnail;
                String attachmentThumbnailFilename;
                // The thumbnail name inserts the suffix before the first dot, so "scan.page.jpg"
                // gives "scan_thumbnail.page.jpg"; a name without a dot, such as "scan", gives
                // "scan_thumbnail".
                if (mWorkstepWebserviceRequestData.mAttachmentFilename.contains(".")) {
                    String filesnameRoot = mWorkstepWebserviceRequestData.mAttachmentFilename.substring(
                            0,
                            mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf(".")
                    );
                    String filesnameExtension = mWorkstepWebserviceRequestData.mAttachmentFilename.substring(
                            mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf(".")
                    );
                    attachmentThumbnailFilename = filesnameRoot + THUMBNAIL_INDICATOR + filesnameExtension;
                } else {
                    attachmentThumbnailFilename = mWorkstepWebserviceRequestData.mAttachmentFilename + THUMBNAIL_INDICATOR;
                }
                attachmentThumbnail = new File(tempDir, attachmentThumbnailFilename);
                if (attachmentThumbnail.exists()) {
                    attachmentThumbnail.delete();
                }
            }
        }
    }

    /**
     * Marks all bitmap references to be reloaded.
     */
    public void forceAllDocIds2Load() {
        setAllImageDocIds2Load(true);
    }

    /**
     * Sets or clears the reload flag on every bitmap reference; does nothing when there is no
     * vector.
     */
    public void setAllImageDocIds2Load(final boolean in_ForceLoadNew) {
        if (mBitmapRefVector != null) {
            for (BitmapReference bmpRef : mBitmapRefVector) {
                bmpRef.setForceReload(in_ForceLoadNew);
            }
        }
    }

    /**
     * @return true if any bitmap reference is marked for reload
     */
    public boolean isAnyImageDocIdForceReload() {
        if (mBitmapRefVector != null) {
            for (BitmapReference bmpRef : mBitmapRefVector) {
                if (bmpRef.isForceReload()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False when there is no vector, true for an empty vector, otherwise true only when every
     * reference has a valid doc id.
     */
    public boolean hasAllDocIdsLoaded() {
        if (mBitmapRefVector != null) {
            for (BitmapReference bmpRef : mBitmapRefVector) {
                if (!bmpRef.hasValidDocId()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return true if all page images are downloaded
     */
    public boolean allPageImagesDownloaded() {
        // Reads the volatile field once into a local for the null check and the size; an empty
        // vector counts as fully downloaded, since 0 equals 0.
        Vector<BitmapReference> bitmapRefVector = mBitmapRefVector;
        if (bitmapRefVector == null) {
            return false;
        }
        int numberOfCached2DiskPages = pageImagesDownloaded();
        return numberOfCached2DiskPages == bitmapRefVector.size();
    }

    /**
     * @return Number of Page Images downloaded from the Server
     */
    public int pageImagesDownloaded() {
        // The completed flag skips the per-reference check; otherwise only references cached to
        // disk are counted, and 0 is returned without a vector.
        int numberOfCached2DiskPages = 0;
        if (mBitmapRefVector != null) {
            if (mImagesDownloadCompleted) {
                numberOfCached2DiskPages = mBitmapRefVector.size();
            } else {
                for (BitmapReference bmpRef : mBitmapRefVector) {
                    if (bmpRef.isCached2Disk()) {
                        numberOfCached2DiskPages++;
                    }
                }
            }
        }
        return numberOfCached2DiskPages;
    }

    public void setDefaultDPIinBitmapRefsWithoutDPI() {
        setDPIinBitmapRefsWithoutDPI(mDefaultDocumentDPI);
    }

    /**
     * A DPI below 1 counts as missing, which covers both the -1 default and 0, so only such
     * references get the given value.
     */
    public void setDPIinBitmapRefsWithoutDPI(float defaultDPI) {
        if (mBitmapRefVector != null) {
            for (BitmapReference bmpRef : mBitmapRefVector) {
                if (bmpRef.getDPI() < 1) {
                    bmpRef.setDPI(defaultDPI);
                }
            }
        }
    }

    /**
     * check if the path is currently referenced in this document
     *
     * @param path
     */
    boolean isCurrentlyReferenced(String path) {
        // Compares each reference's file path with the given absolute path case-insensitively;
        // null entries and null paths are skipped, and a null path argument gives false.
        String filepath;
        if (path == null)
            return false;

        if (mBitmapRefVector != null) {
            for (BitmapReference bitmapReference : mBitmapRefVector) {
                if (bitmapReference != null
                        && bitmapReference.getPath2File() != null) {
                    filepath = bitmapReference.getPath2File();
                    if (filepath.equalsIgnoreCase(path)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike removeFromDisk(int), no file is deleted; the references that point at this saved
     * state's page images lose their cache state and paths, so the pages get loaded again.
     */
    public void invalidateBitmapReferences(
            final int position
    ) {
        if (position >= 0
                && position < mOfflineFilenames.size()
                && !mOfflineFilenames.isEmpty()
                && mOfflineFilenames.get(position) != null) {
            File tempFile = com.evberel.helper.AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(position));
            removeImagesFromDiskOrInvalidateBitmapReferences(
                    new File(tempFile.getParent()),
                    tempFile.getName(),
                    false,
                    true
            );
        }
    }

    /**
     * Removes the page images of a workstep file from disk and/or invalidates the
     * bitmap references pointing to them.
     *
     * @param directory
     * @param workstepName
     * @param removeNotReferencedImages
     * @param invalidateBitmapReferences
     */
    private void removeImagesFromDiskOrInvalidateBitmapReferences(
            File directory,
            String workstepName,
            boolean removeNotReferencedImages,
            boolean invalidateBitmapReferences
    ) {
        // handle page images of the given filename only, for all graphic formats
        final ArrayList<String> mGrafixFormats = new ArrayList<String>();
        // The file extensions to scan come from the string form of every GfxFormats constant.
        for (GfxFormats format : GfxFormats.values()) {
            mGrafixFormats.add(format.toString());
        }
        for (String grafikext : mGrafixFormats) {
            // For each format, lists the regular files in the directory whose name starts with the
            // workstep filename and ends with that format's string.
            File[] textureFiles = directory.listFiles(new FileFilter() {
                String filenameOnly;

                @Override
                public boolean accept(File file) {
                    filenameOnly = file.getName();
                    com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, löschfilter, aktueller dateiname: "
                            + filenameOnly + ", workstepname: "
                            + workstepName + ", extension: "
                            + grafikext);
                    if (file.isFile() && file.getName().startsWith(workstepName)
                            && file.getName().endsWith(grafikext)) {
                        com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, nehme datei " + file + " in die löschliste auf!");
                        return true;
                    }
                    com.evberel.helper.SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, nehme datei " + file + " NICHT in die löschliste auf!");
                    return false;
                }
            });
            // listFiles returns null when the directory cannot be listed, so that format is
            // skipped.
            if (textureFiles == null) {
                continue;
            }

            for (int i = 0; i < textureFiles.length; i++) {
                // Images still referenced in mBitmapRefVector are kept on disk, so a page shown
                // from an older saved state does not lose its file.
                if (removeNotReferencedImages) {
                    if (!isCurrentlyReferenced(textureFiles[i].getAbsolutePath())) {
                        //delete only if not referenced in the memory bitmap list
                        textureFiles[i].delete();
                    }
                }
                // A matching reference is marked not cached and its file and thumbnail paths are
                // cleared, which the download checks then count as not downloaded.
                if (invalidateBitmapReferences) {
                    for (BitmapReference bitmapReference : mBitmapRefVector) {
                        if (bitmapReference != null
                                && bitmapReference.getPath2File() != null
                                && bitmapReference.getPath2File().equalsIgnoreCase(textureFiles[i].getAbsolutePath())) {
                            bitmapReference.setCached2Disk(false);
                            bitmapReference.setPath2File(null);
                            bitmapReference.setPath2Thumbnail(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the file of the saved state at this position and its unreferenced page images, but
     * leaves the stack untouched; removeOldOfflineFiles removes the names afterwards.
     */
    public void removeFromDisk(int position) {
        if (position >= 0
                && position < mOfflineFilenames.size()
                && !mOfflineFilenames.isEmpty()
                && mOfflineFilenames.get(position) != null) {
            File tempFile = com.evberel.helper.AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(position));
            if (tempFile != null
                    && tempFile.exists()) {
                tempFile.delete();
                removeImagesFromDiskOrInvalidateBitmapReferences(
                        new File(tempFile.getParent()),
                        tempFile.getName(),
                        true,
                        false
                );
            }
        }
    }

    public void reset(
            boolean removeWorkstepWebserviceRequestData,
            boolean removeOldOfflineFiles
    ) {
        // Always clears the error state and temp file; the request data and the old saved states
        // are dropped only when their flags ask for it.
        mLocalizedErrorMessage = null;
        if (removeWorkstepWebserviceRequestData) {
            mWorkstepWebserviceRequestData = null;
        }
        mWorkstepErrorInfo = null;
        mTempFile = null;
        if (removeOldOfflineFiles) {
            removeOldOfflineFiles();
        }
    }

    /**
     * update DocRect of the form fields of the workstep
     *
     * @param in_PdfZoomMatrix mPdfZoomMatrix
     */
    public void updatePdfFormFieldsDocRect(Matrix in_PdfZoomMatrix) {
        // only form fields whose doc rect is still empty are initialized
        if (mWorkstepInfo != null
                && mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null
                && mWorkstepInfo.mPageSizes != null
                && mBitmapRefVector != null
                && !mBitmapRefVector.isEmpty()) {
            // For each form field, its page and doc ref number are turned into a document index;
            // the page height is read from mPageSizes at that index and the DPI from the bitmap
            // reference at that index minus one.
            int docIndex = 0;
            for (PdfFormsGroup group : mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
                for (PdfFormField field : group.getFormFields()) {
                    docIndex = getDocumentIndexForPageIndexInDocReference(
                            field.getPositionPage(),
                            field.getDocRefNumber()
                    );
                    float docHeight = mWorkstepInfo.mPageSizes.get(docIndex).getHeight();
                    float docDPI = mBitmapRefVector.get(docIndex - 1).getDPI();

                    // A field is initialized only when height and DPI are both positive and its
                    // doc rect is still empty, so rects set earlier are not recomputed for a later
                    // zoom matrix.
                    if (docHeight > 0
                            && docDPI > 0) {
                        if (field.getDocRect().isEmpty()) {
                            field.initDocRect(
                                    docHeight,
                                    docDPI,
                                    TouchImageView.getScaleFromMatrix(in_PdfZoomMatrix)
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the ad hoc rectangles first and removes them afterwards, because removing inside
     * the for-each loop would throw ConcurrentModificationException.
     */
    public void removeAdhocSignRects() {
        if (mRects != null) {
            ArrayList<SignatureRectangle> adhocRects = new ArrayList<SignatureRectangle>();
            for (SignatureRectangle sigRect : mRects) {
                if (sigRect.isSignatureAdhoc()) {
                    adhocRects.add(sigRect);
                }
            }
            mRects.removeAll(adhocRects);
        }
    }

    /**
     * Same collect-then-remove pattern for ad hoc picture rectangles.
     */
    public void removeAdhocPictureRects() {
        if (mPictureRects != null) {
            ArrayList<PictureRectangle> adhocRects = new ArrayList<PictureRectangle>();
            for (PictureRectangle picRect : mPictureRects) {
                if (picRect.isPictureAdhoc()) {
                    adhocRects.add(picRect);
                }
            }
            mPictureRects.removeAll(adhocRects);
        }
    }

    /**
     * @return copies with new ids of all adhoc signature rectangles that are not completed
     */
    public ArrayList<SignatureRectangle> getUnsignedAdhocSignRects() {
        // Always returns a list, empty when there are no rectangles; completed rectangles are
        // skipped.
        ArrayList<SignatureRectangle> returnedRects = new ArrayList<SignatureRectangle>();
        if (mRects != null) {
            for (SignatureRectangle sigRect : mRects) {
                if (sigRect.isSignatureAdhoc()
                        && sigRect.mIsCompleted == false) {
                    // Each clone gets a new random UUID, so the copies never share an id with the
                    // rectangles they were cloned from.
                    SignatureRectangle rectCopy = sigRect.clone();
                    rectCopy.mId = UUID.randomUUID().toString();
                    returnedRects.add(rectCopy);
                }
            }
        }
        return returnedRects;
    }

    /**
     * @see #getUnsignedAdhocSignRects
     */
    public ArrayList<PictureRectangle> getUncompletedAdhocPictureRects() {
        // Same as getUnsignedAdhocSignRects, for ad hoc picture rectangles that are not completed.
        ArrayList<PictureRectangle> returnedRects = new ArrayList<PictureRectangle>();
        if (mPictureRects != null) {
            for (PictureRectangle pictureRect : mPictureRects) {
                if (pictureRect.isPictureAdhoc()
                        && !pictureRect.mIsCompleted) {
                    PictureRectangle rectCopy = pictureRect.clone();
                    rectCopy.mId = UUID.randomUUID().toString();
                    returnedRects.add(rectCopy);
                }
            }
        }
        return returnedRects;
    }

    public void updatePdfElementListsFromAppMembers() {
        // Passes this document's rectangle lists, annotations and bitmap references to the shared
        // document view's setters, if a view exists; form groups are passed only when workstep
        // information is present.
        if (com.evberel.helper.AppMembers.sDocumentView != null) {
            com.evberel.helper.AppMembers.sDocumentView.setSignatureRectangles(mRects);
            com.evberel.helper.AppMembers.sDocumentView.setPictureRectangles(mPictureRects);
            com.evberel.helper.AppMembers.sDocumentView.setTextAnnotations(mTextAnnotations);
            com.evberel.helper.AppMembers.sDocumentView.setReadingTaskRectangles(mReadingRects);
            com.evberel.helper.AppMembers.sDocumentView.setBitmapRefVector(mBitmapRefVector);
            if (mWorkstepInfo != null) {
                com.evberel.helper.AppMembers.sDocumentView.setPdfFormsGroups(mWorkstepInfo.mPdfForms.getPdfFormsGroups());
            }
        }
    }

    /**
     * keeps the thumbnail list in sync with the bitmap references
     */
    public ArrayList<Thumbnail> getThumbnailList() {
        // Leaves the list unchanged when there are no bitmap references.
        if (mThumbnails == null) {
            mThumbnails = new ArrayList<Thumbnail>();
        }
        if (mBitmapRefVector != null
                && !mBitmapRefVector.isEmpty()) {
            // Trims surplus thumbnails from the end, e.g. 5 thumbnails and 3 references remove
            // indexes 4 and 3.
            for (int removeIndex = mThumbnails.size(); removeIndex > mBitmapRefVector.size(); removeIndex--) {
                mThumbnails.remove(removeIndex - 1);
            }
            boolean forceRefresh;
            if (mBitmapRefVector != null) {
                for (int i = 0; i < mBitmapRefVector.size(); i++) {
                    forceRefresh = false;
                    BitmapReference bitmapReference = mBitmapRefVector.get(i);
                    Thumbnail thumbnail = null;
                    // Indexes are visited in order, so a missing entry is always the next one to
                    // append and lands exactly at position i.
                    try {
                        thumbnail = mThumbnails.get(i);
                    } catch (Exception ex) {
                        // index out of bounds! Add initialized Thumbnail to Index
                        mThumbnails.add(new Thumbnail(bitmapReference));
                        forceRefresh = true;
                    }
                    // check if the Thumbnail Path is null or if the bitmapReference Thumbnail path is different than
                    // the current thumbnail path
                    if (!forceRefresh
                            && bitmapReference != null
                            && (thumbnail == null
                            || thumbnail.getPath() == null
                            || !thumbnail.getPath().equals(
                            bitmapReference.getPath2Thumbnail()))
                            ) {
                        // Replaces a thumbnail with no path, or whose path no longer matches the
                        // reference's thumbnail path.
                        mThumbnails.set(
                                i,
                                new Thumbnail(bitmapReference)
                        );
                        forceRefresh = true;
                    }
                    // refresh the navigation drawer only for the first thumbnail
                    if (i == 0
                            && forceRefresh) {
                        // Only a change of the first thumbnail posts a drawer update, and it is
                        // posted to the UI thread of the current activity because this method may
                        // run on another thread.
                        com.evberel.helper.AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.update();
                                }
                            }
                        });
                    }
                }
            }
        }
        return mThumbnails;
    }

    /**
     * @return the Drawable data from the corresponding Thumbnail
     */
    public BitmapDrawable getFirstThumbnailBitmap() {
        // Prefers the cached first thumbnail and returns null when there are neither thumbnails
        // nor references.
        if (mThumbnails != null && !mThumbnails.isEmpty()) {
            return mThumbnails.get(0).getThumbnail();
        }
        if (mBitmapRefVector != null && mBitmapRefVector.size() > 0) {
            Thumbnail tmpThumbnail = new Thumbnail(
                    mBitmapRefVector.get(0)
            );
            // The built thumbnail is cached only once its page image is on disk, so one built
            // earlier is made again on the next call.
            if (mBitmapRefVector.get(0).isCached2Disk()) {
                if (mThumbnails == null) {
                    mThumbnails = new ArrayList<Thumbnail>();
                }
                mThumbnails.add(tmpThumbnail);
            }
            return tmpThumbnail.getThumbnail();
        }
        return null;
    }

    /**
     * @param page_num
     * @return the Drawable data from the corresponding Thumbnail
     */
    public BitmapDrawable getThumbnailForIndex(int page_num) {
        // Clamps the page into the range of the references, so -2 becomes 0 and 7 with 5
        // references becomes 4.
        BitmapDrawable returnedDrawable = null;
        if (page_num < 0) {
            page_num = 0;
        }
        if (mBitmapRefVector != null
                && page_num >= mBitmapRefVector.size()) {
            page_num = mBitmapRefVector.size() - 1;
        }
        // Cached thumbnails are used when any exist; otherwise a thumbnail is built from the
        // reference and not cached.
        if (mThumbnails != null && !mThumbnails.isEmpty()) {
            returnedDrawable = mThumbnails.get(page_num).getThumbnail();
        } else {
            if (mBitmapRefVector != null
                    && mBitmapRefVector.size() > 0) {
                Thumbnail tmpThumbnail = new Thumbnail(
                        mBitmapRefVector.get(page_num)
                );
                returnedDrawable = tmpThumbnail.getThumbnail();
            }
        }
        return returnedDrawable;
    }

    /**
     * Counts the page bitmaps across all documents and envelopes, 0 without a vector.
     */
    public int getPageNumbers() {
        if (mBitmapRefVector == null) {
            return 0;
        }
        return mBitmapRefVector.size();
    }

    /**
     * Without workstep information a document never has envelopes.
     */
    public boolean hasEnvelopes() {
        if (mWorkstepInfo != null) {
            return mWorkstepInfo.hasEnvelopes();
        }
        return false;
    }

    /**
     * @return the number of envelopes, 1 if there is no workstep information
     */
    public int getEnvelopeCount() {
        if (mWorkstepInfo != null) {
            return mWorkstepInfo.getEnvelopeCount();
        }
        return 1;
    }

    /**
     * @return an ArrayList of the page counts of the documents in the envelope;
     * without envelope information only the total page count
     */
    public ArrayList<Integer> getEnvelopePageCounts() {
        // Envelope page counts are used when available; otherwise the single entry is the total
        // page count, so 12 references give [12], and the list stays empty without a vector.
        ArrayList<Integer> pageCounts;
        if (mWorkstepInfo != null
                && mWorkstepInfo.mEnvelopeInformation != null) {
            pageCounts = mWorkstepInfo.mEnvelopeInformation.getEnvelopePageCounts();
        } else {
            pageCounts = new ArrayList<Integer>();
        }
        if (pageCounts.isEmpty() && mBitmapRefVector != null) {
            pageCounts.add(mBitmapRefVector.size());
        }
        return pageCounts;
    }

    /**
     * If there isn't any workstep information the page index is used as document index.
     *
     * @param page_num
     * @param doc_ref_num
     */
    public int getDocumentIndexForPageIndexInDocReference(
            final int page_num,
            final int doc_ref_num
    ) {
        // Without workstep information the page index itself is taken as the global index and the
        // doc ref number is ignored.
        if (mWorkstepInfo != null) {
            return mWorkstepInfo.getDocumentIndexForPageIndexInDocReference(page_num, doc_ref_num);
        } else {
            return page_num;
        }
    }

    /**
     * @return a pair of the Doc Ref Number (key) and the page number (value) for the documentIndex
     */
    public SIGNificantDataPair<Integer, Integer> getDocRefAndPageNumberForDocumentIndex(int documentIndex) {
        // The inverse mapping; without workstep information everything belongs to document 1 and
        // the page equals the index.
        if (mWorkstepInfo != null) {
            return mWorkstepInfo.getDocRefAndPageNumberForDocumentIndex(documentIndex);
        } else {
            return new SIGNificantDataPair<Integer, Integer>(
                    1,
                    documentIndex
            );
        }
    }

    public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData() {
        return mWorkstepWebserviceRequestData;
    }

    public void setWorkstepWebserviceRequestData(
            WorkstepWebserviceRequestData workstepWebserviceRequestData
    ) {
        // When a different object replaces the current request data, the old signature image is
        // passed to Bitmaps.dumpBitmap and the result is stored back; setting the same object
        // again keeps the image, and setting null still dumps it.
        if (mWorkstepWebserviceRequestData != null) {
            // dump the signature image of the previous request data when it is replaced
            if (mWorkstepWebserviceRequestData.mSignatureConfig != null
                    && mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage != null
                    && mWorkstepWebserviceRequestData != workstepWebserviceRequestData) {
                mWorkstepWebserviceRequestData.mSignatureConfig
                        .mSignatureImage = com.evberel.helper.Bitmaps
                        .dumpBitmap(mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage);
            }
        }
        mWorkstepWebserviceRequestData = workstepWebserviceRequestData;
    }

    /***************************************************************************
     * Handling Envelopes
     **************************************************************************/

    /**
     * use this to get the envelope name of an envelope, iff the index is out of
     * bounds, then the last envelope name is returned, If there is only a
     * standalone document, then this will return mWorkstepName as well.
     *
     * @param index
     * @return an envelope name in the work step closest to the given index
     */
    public String getEnvelopeName(int index) {
        // Clamps into the envelope range, so with 3 envelopes -1 becomes 0 and 5 becomes 2.
        if (hasEnvelopes()) {
            if (index < 0) {
                index = 0;
            }
            if (index >= getEnvelopeCount()) {
                index = getEnvelopeCount() - 1;
            }
            return mWorkstepInfo.mEnvelopeInformation.get(index).getDocumentName();
        } else {
            return mWorkstepName;
        }
    }

    /**
     * use this to get all envelope names in an ArrayList<String>
     *
     * @return an ArrayList of the All EnvelopeNames
     */
    public ArrayList<String> getEnvelopeNames() {
        // Names follow envelope order; without envelopes the single entry is the workstep name,
        // which may be null.
        ArrayList<String> envelopeNames = new ArrayList<String>();
        if (hasEnvelopes()) {
            for (EnvelopeDocumentInformation envelopeInfo : mWorkstepInfo.mEnvelopeInformation) {
                envelopeNames.add(envelopeInfo.getDocumentName());
            }
        } else {
            envelopeNames.add(mWorkstepName);
        }
        return envelopeNames;
    }

    /**
     * Uses mURLpre, or the server of the web service if mURLpre is not set.
     *
     * @return the server of the URL, or an empty string if there is none
     */
    public String getServerForTransactionInformation() {
        // Falls back to the web service's server when mURLpre is null or empty, and returns an
        // empty string when neither gives a prefix.
        String returnServerPrefix = mURLpre;
        String serverString = "";
        if (returnServerPrefix == null
                || returnServerPrefix.isEmpty()) {
            returnServerPrefix = com.evberel.helper.AppMembers.sWebService.getServer();
        }
        if (returnServerPrefix != null
                && !returnServerPrefix.isEmpty()) {
            serverString = UrlUtils.getServerFromURL(returnServerPrefix);
        }
        return serverString;
    }
}
