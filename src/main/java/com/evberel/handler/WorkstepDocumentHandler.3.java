package com.evberel.handler;
import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.widget.Toast;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.licensing.ProductLicense;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import exceptions.ProductLicenseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * manages the whole workstep and document handling
 *
 */
public class WorkstepDocumentHandler
{
    /**
     * public members
     */
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload; //contains the documents that need to be uploaded

    private static String getBaseFileName(final String iName)
    {
        // Returns null for a null name and for names that have no usable last part ("", "/", ".",
        // "..").
        if (iName == null)
        {
            return null;
        }
        // Backslashes become slashes first so File.getName() strips every directory part, e.g.
        // "..\\docs\\a.pdf" gives "a.pdf". The name comes from the URI provider and is later used
        // as a bare file name.
        final String theName = new File(iName.replace('\\', '/')).getName();
        if (theName.isEmpty() || theName.equals(".") || theName.equals(".."))
        {
            return null;
        }
        return theName;
    }
    public static void loadWorkstepFromNonSignificantUri(final Intent iIntent, final ArrayList<Uri> iUriList,
                                                         final boolean iCreateForegroundTasks, final boolean iIsNewEnvelope)
    {
        // A null or empty list is only logged; no dialog is shown.
        if (iUriList == null || iUriList.isEmpty())
        {
            SIGNificantLog.e("Significant", "Significant loadWorkstepFromNonSignificantUri, keine URI daten zum starten erhalten!", null);
            return;
        }

        final ArrayList<PDFDocument> theWorkstepDocumentsFromUri = new ArrayList<>();

        InputStream likeINeedThatInStream = null;
        for (final Uri theUri : iUriList)
        {
            final String theScheme = theUri.getScheme();

            // Reset per URI so the finally block closes only the stream opened in this pass.
            likeINeedThatInStream = null;
            String urifilename = null;
            boolean theFilePathExists = false;

            // check for read permissions for file uris only
            final ContentResolver cR = AppContext.mCurrentActivity.getContentResolver();
            if (theScheme.equalsIgnoreCase("file"))
            {
                final boolean theReadExternalStoreAuthorized = PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext, theUri,
                        iCreateForegroundTasks, iIsNewEnvelope);

                if (!theReadExternalStoreAuthorized)
                {
                    // if the permission state is DENIED_ALWAYS we have to show a note that tells the user he needs to activate
                    // the external storage permission
                    if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionState.DENIED_ALWAYS)
                    {
                        AppContext.mCurrentActivity.showDialog(118);
                    }
                    // This returns from the whole method, not just this URI, so later URIs are
                    // skipped and documents already collected are never passed on.
                    return;
                }
            }

            try
            {
                if (!theScheme.equalsIgnoreCase("file"))
                {
                    // firstly we try to open the stream (in order to catch error explicitly) and then we try getting the filename
                    Cursor theCursor = null;
                    try
                    {
                        // The stream is opened before the query so that an unreadable URI fails
                        // here; any exception only leaves the stream or name null, which is
                        // reported below.
                        likeINeedThatInStream = cR.openInputStream(theUri);
                        theCursor = cR.query(theUri, null, null, null, null);
                        if (theCursor != null && theCursor.moveToFirst())
                        {
                            // I ONLYZ want the name
                            int filenameidx = theCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            // getColumnIndex returns -1 when the provider has no DISPLAY_NAME
                            // column.
                            if (filenameidx >= 0 && theCursor.moveToFirst())
                            {
                                urifilename = getBaseFileName(theCursor.getString(filenameidx));
                                SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von cursor.getString: " + urifilename);
                            }
                        }
                        else // TODO: there might be other mime types for that
                        {
                            // Without a cursor row the name is taken from the intent's MIME type;
                            // any other type leaves it null.
                            if ((iIntent != null && iIntent.getType().equals("application/xml")) ||
                                    (iIntent.getType().equals("text/xml")))
                            {
                                urifilename = "no_name.xml";  // hardcoded for significant control files
                            }
                            else if (iIntent.getType().equals("application/pdf"))
                            {
                                urifilename = "no_name.pdf";
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (theCursor != null)
                            theCursor.close();
                    }
                }
                else
                {
                    // for file: uris we use the LastPathSegment
                    // (while using OpenableColumns.DISPLAY_NAME isnt suitable for file: files)
                    try
                    {
                        urifilename = getBaseFileName(theUri.getLastPathSegment());
                        // open the input stream here so that access errors show up early
                        likeINeedThatInStream = cR.openInputStream(theUri);
                        SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von getLastPathSegment: : " + urifilename);
                        theFilePathExists = true;
                    }
                    catch (SecurityException e)
                    {
                        e.printStackTrace();
                    }
                }

                // A missing name or stream shows the path error for this URI only; the loop goes
                // on with the next one.
                if (urifilename == null || likeINeedThatInStream == null)
                {
                    SIGNificantLog.e("Significant", "Significant, loadWorkstepDocumentFromUri: urifilename: " + urifilename + ", Adhoc Workstep wurde nicht erstellt", null);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                }
                else
                {
                    SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename: " + urifilename + ", inputstream vom resolver hat " + likeINeedThatInStream.available() + " bytes, die ich jetzt lese!");

                    byte[] fileBytes = null;
                    try
                    {
                        fileBytes = new byte[likeINeedThatInStream.available()];
                        likeINeedThatInStream.read(fileBytes);
                    }
                    catch (OutOfMemoryError ome)
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                    }

                    boolean kioskModeStarting = false;
                    // Because && binds tighter than ||, this branch runs when the intent type is
                    // an XML type or the name ends in ".xml" or ".significant". On API 24 (N) and
                    // later the display locale is used for lowercasing, before that the default
                    // locale.
                    if (iIntent != null && iIntent.getType() != null && (iIntent.getType().equals("text/xml") || iIntent.getType().equals("application/xml")) ||
                            urifilename.toLowerCase(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".xml") ||
                            urifilename.toLowerCase(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".significant"))
                    {
                        // In the standalone app an XML file is first read as advertisement screens
                        // and, if it has none, as a product license. Otherwise it is read as a
                        // bulk load control file.
                        if (AppContext.isStandaloneApp())
                        {
                            kioskModeStarting = KioskAdvertisementHandler.getAdvertisementScreensFromString(new String(fileBytes, "UTF-8"));
                            if (!kioskModeStarting)
                            {
                                // no advertisement screens, so the file is treated as a product license
                                try
                                {
                                    final ProductLicense productLicense = ProductLicense.FromByteArray(fileBytes);
                                    LicenseHandler.processLicenseFromIntent(productLicense);
                                } catch (ProductLicenseException p)
                                {
                                    p.printStackTrace();
                                    SIGNificantLog.w("Significant", "found no ProductLicense file!");
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), Toast.LENGTH_LONG).show();
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.w("Significant", "No valid ProductLicense file!");
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else
                        {
                            SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, found significant control file");
                            WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString(new String(fileBytes, "UTF-8"));
                        }
                    }
                    else if ((iIntent != null && iIntent.getType() != null && iIntent.getType().equals("application/pdf")) ||
                            (urifilename.toLowerCase(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")))
                    {
                        // clear the stored async task if still set
                        DocumentImage.mAsyncWebServiceTask =
                                GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        SIGNificantLog.d("onActivityResult, start des backgroundtasks!");
                        // The path and name given here are replaced below by either the URI's path
                        // or the default names.
                        final PDFDocument thePDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "attachment.pdf");

                        // test if we cant simply use a filepath instead of the filebytes
                        if (theFilePathExists)
                        {
                            final String filepath = theUri.getPath();
                            // can I write to the directory?
                            // Regardless of what getPath() returns, we can use the bytes aproach
                            final File existfile = new File(filepath);
                            if (existfile.getParentFile().canWrite())
                            {
                                thePDFDocument.setFilewithAbsolutePath(theUri.getPath());
                            } else
                            {
                                thePDFDocument.useDefaultNames();
                                thePDFDocument.setFileNameOnly(urifilename);
                            }
                        } else
                        {
                            thePDFDocument.useDefaultNames();
                            thePDFDocument.setFileNameOnly(urifilename);
                        }

                        thePDFDocument.mDocumentPassword = null;
                        SIGNificantLog.d("Significant", "aus dem intent ermittelte namen und pfade: mPDFFilePath: " + thePDFDocument.getFilePathOnly() + ", mPDFFilewithAbsolutePath: " + thePDFDocument.getFilewithAbsolutePath() + ", mPDFFileNameOnly: " + thePDFDocument.getFileNameOnly() + ", mProcessedPDFFilename: " + thePDFDocument.getProcessedFilename());

                        // fill the documemt
                        try
                        {
                            // The bytes are set in every case, also when the document points at
                            // the original file path.
                            thePDFDocument.setBytes(fileBytes);
                            theWorkstepDocumentsFromUri.add(thePDFDocument);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // kioskModeStarting can only be true in the standalone app when the file held
                    // advertisement screens.
                    if (kioskModeStarting)
                    {
                        try
                        {
                            // start the ad mode
                            KioskAdvertisementHandler.startAdvertisementModeActivity();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
            }
            finally
            {
                // Closing failures are only printed, so one URI cannot stop the others from
                // loading.
                try
                {
                    if (likeINeedThatInStream != null)
                    {
                        likeINeedThatInStream.close();
                    }
                }
                catch (IOException ee)
                {
                    ee.printStackTrace();
                }
            }
        }

        // Only PDF files are collected here; XML files were already handled inside the loop.
        if (!theWorkstepDocumentsFromUri.isEmpty())
        {
            // Client app with ad hoc creation allowed: all collected documents go into one
            // envelope, but only when no upload is pending (null and empty both count as none). If
            // an upload is pending, the wait dialog is shown and the documents are not used.
            if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false) && (sCurEnvelopeDocumentsToUpload == null || (sCurEnvelopeDocumentsToUpload != null && sCurEnvelopeDocumentsToUpload.isEmpty())))
            {
                prepareAdhocWorkstepCreation(theWorkstepDocumentsFromUri, true, iIsNewEnvelope);
            }
            else if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false))
            {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
            }
            else
            {
                for (int cnt = 0; cnt < theWorkstepDocumentsFromUri.size(); cnt++)
                {
                    // Outside the ad hoc envelope path each document gets its own workstep; the
                    // third argument is true only for the first one (cnt 0).
                    prepareAdhocWorkstepCreation(theWorkstepDocumentsFromUri.get(cnt), null, cnt >= 1 ? false : true, iIsNewEnvelope, null);
                }
            }
        }
    }

}
