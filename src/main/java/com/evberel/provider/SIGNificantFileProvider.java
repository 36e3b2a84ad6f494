package com.evberel.provider;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Um Dateien ans Android System weiterzuleiten, so dass andere Apps (z.B. Adobe Reader) diese öffnen können,
 * wird ein ContentProvider verwendet, damit eine ContentUri anstatt der FileUri verwendet wird.<br/>
 * Liegt eine Datei nicht bereits im 'sharedFiles' Verzeichnis, wird dort eine Kopie erzeugt.
 */

public class SIGNificantFileProvider extends FileProvider {

    /**
     * Methode um eine File für ACTION VIEW zu 'teilen', d.h.
     * mit Berechtigungen auf eine SIGNificant Datei in einem Sharing Verzeichnis zu referenzieren.
     * @param intent for sharing.
     * @param file to be shared.
     */
    public static void prepareViewIntentForShareFile(Intent intent, File file) {
        // Only ACTION_VIEW intents are changed. Any other action, or a null file, leaves the
        // intent untouched.
        if ((intent != null) && (intent.getAction().equals(Intent.ACTION_VIEW)) && (file != null)) {
            try {
                // (re)create file to be shared
                File fileToShare = copySharedFile(file);
                // If the copy fails, the intent gets no data and no grant flags.
                if (fileToShare == null) {
                    return;
                }

                // The MIME type comes from the original path. With no custom name, the copy keeps
                // the same file name.
                String mimeType = FileHandler.getMimeType(file.getAbsolutePath());
                if (mimeType == null) {
                    mimeType = "*/*";
                }
                // getUriForFile throws if the file lies outside the provider's configured paths.
                // That exception is only logged.
                intent.setDataAndType(FileProvider.getUriForFile(AppContext.mContext, GeneralUtils.getProviderAuthority(), fileToShare), mimeType);
                // The receiving app gets access only through these URI grants, not through the
                // file path.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                SIGNificantLog.w("Preparing intent for file sharing (ACTION_VIEW) failed with exception: ", e);
            }
        }
    }

    /**
     * Methode um eine File für ACTION SEND zu 'teilen', d.h.
     * mit Berechtigungen auf eine SIGNificant Datei in einem Sharing Verzeichnis zu referenzieren.
     * @param intent for sharing.
     * @param file to be shared.
     */
    public static void prepareSendIntentForShareFile(Intent intent, File file) {
        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(file);
        prepareSendIntentForShareFiles(intent, fileList);
    }

    /**
     * Methode um mehrere Files für ACTION SEND zu 'teilen', d.h.
     * mit Berechtigungen auf die SIGNificant Dateien in einem Sharing Verzeichnis zu referenzieren.
     * @param intent for sharing.
     * @param files list to be shared.
     */
    public static void prepareSendIntentForShareFiles(Intent intent, ArrayList<File> files) {
        // A null or empty list leaves the intent unchanged.
        if ((intent == null) || (files == null) || (files.size() < 1)) {
            return;
        }

        if (!intent.getAction().equals(Intent.ACTION_SEND) && !intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            return;
        }

        try {
            ArrayList<Uri> uriToShare = new ArrayList<>();
            for (File file : files) {
                File fileToShare = copySharedFile(file);
                // Files that fail to copy are skipped, and the remaining ones are still shared.
                if (fileToShare == null) {
                    continue;
                }
                uriToShare.add(FileProvider.getUriForFile(AppContext.mContext, GeneralUtils.getProviderAuthority(), fileToShare));
            }

            // If no file could be copied, the intent is returned without a stream or flags.
            if (uriToShare.size() < 1) {
                return;
            } else if (uriToShare.size() == 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uriToShare.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriToShare);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } catch (Exception e) {
            SIGNificantLog.w("Preparing intent for file sharing (ACTION_SEND) failed with exception: ", e);
        }
    }

    /**
     * Liefert das Verzeichnis 'sharedFiles' im Cache und legt es bei Bedarf an.
     * return a File to the folder to be shared.
     */
    public static File getSharedFolder () {
        // The folder lives in the app cache, so its contents may disappear between runs.
        File directory = new File(AppContext.mContext.getCacheDir() + File.separator + "sharedFiles");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Kopiert die Datei ins Sharing Verzeichnis, falls sie nicht bereits dort liegt.
     * return a File to be shared from the SIGNificant sharing folder.
     */
    public static File copySharedFile(File file) {
        return copySharedFile(file, null);
    }

    public static File copySharedFile(File file, String name) {
        if (file == null) {
            return null;
        }
        File sharedFolder = getSharedFolder();
        // The parent path must equal the sharing folder itself. Files there are returned without
        // copying, while files in its subfolders are copied.
        if (!sharedFolder.getAbsolutePath().equals(file.getParent())) { // liegt die Datei bereits im Sharing
            // Verzeichnis, wird sie direkt zurückgegeben.
            File targetFile = new File(sharedFolder, TextUtils.isEmpty(name) ? file.getName() : name);
            try {
                FileHandler.copyUsingGoogleCommonLibrary(file, targetFile);
            } catch (IOException e) {
                SIGNificantLog.w("SIGNificantFileProvider: Error while copying file for sharing: " + file, e);
                // Callers treat null as "skip this file".
                return null;
            }
            return targetFile;
        } else {
            return file;
        }
    }

    /**
     * Legt eine File im Verzeichnis 'receivedFiles' im Cache an und übergibt deren ContentUri als Output an den Intent.
     * @param intent the intent receiving the output uri.
     * @param receivedFileName Dateiname für die zu erzeugende Datei.
     * return a File Location for a new received file.
     */
    public static File prepareIntentForReceivedFile(Intent intent, String receivedFileName) {
        if (intent == null) {
            return null;
        }
        try {
            File directory = new File(AppContext.mContext.getCacheDir() + File.separator + "receivedFiles");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Only the location is built here; the file itself is not created. The other app
            // writes to it through EXTRA_OUTPUT, and the caller reads it from the returned File.
            File newFile = new File(directory + File.separator + receivedFileName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AppContext.mContext, GeneralUtils.getProviderAuthority(), newFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return newFile;
        } catch (Exception e) {
            SIGNificantLog.w("Preparing intent for file sharing failed with exception: ", e);
            return null;
        }
    }
}
