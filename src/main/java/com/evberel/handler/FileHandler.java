/*
 * Static file utilities for the signing app. They read streams and files into byte arrays, and
 * write bytes, strings and downloaded containers to disk. They also serialize objects through an
 * encrypted stream, copy files, and classify paths by extension or MIME type. Further duties are
 * caching and loading a mapping XML, importing user-picked documents into the app's private files
 * directory, and clearing stale workstep files. Methods that touch private storage, resources,
 * preferences or the current activity reach them through static AppContext fields, so those must
 * be set before such calls. The three public static folder paths are shared mutable state:
 * copyAllSampleDocsFromRawToDisk reads sPublicsigdatapath and onDestroy nulls all three.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.result.LoadMappingResult;

import exceptions.PdfFileTooLargeException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class FileHandler {
   /**
    * Folder paths assigned outside this class; only sPublicsigdatapath is read here, and it must
    * be non-null before copyAllSampleDocsFromRawToDisk runs, since new File(null) throws
    * NullPointerException.
    */
   public static String sDefaultPublicsigdatafolder = null;
   public static String sPublicsigdatapath = null;
   public static String sPublicsigdatafolder = null;

   /**
    * Name of the cached mapping inside the app's private files directory, written by
    * saveSignOnPhoneMappingFileToDisc and read back by loadSignOnPhoneOfflineMappingFromDisc.
    */
   private static final String MAPPING_FILE_NAME = "signonphone_mapping.xml";

   /**
    * Drains the stream in 8 KB chunks into a growing in-memory buffer and returns all bytes at
    * once; the stream is not closed here, so the caller keeps ownership of it.
    */
   public static byte[] inputStreamToByteArray(InputStream is) throws IOException {

      final int BUF_SIZE = 8 * 1024;
      byte[] buffer = new byte[BUF_SIZE];
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      while (true) {
         // Only -1 ends the loop; any other count, including a short read, is appended as it is.
         int count = is.read(buffer);
         if (count == -1) {
            break;
         }
         os.write(buffer, 0, count);
      }
      return os.toByteArray();
   }

   /**
    * Rough heap guard before a file is loaded fully into memory: it demands about three times the
    * file size, in whole megabytes, as usable heap. Usable heap is max minus reserved plus free
    * within the reserved part, e.g. max 256, total 100, free 20 gives 176 MB, so a 60 MB file
    * (needs 180) throws while a 58 MB file (needs 174) passes.
    */
   private static void checkFileSize(String filePath) throws PdfFileTooLargeException {

      final long maxHeapMB = Runtime.getRuntime().maxMemory() / 1048576L;
      final long curHeapMB = Runtime.getRuntime().totalMemory() / 1048576L;
      final long freeHeapMB = Runtime.getRuntime().freeMemory() / 1048576L;
      final long availableHeapSizeMB = maxHeapMB - curHeapMB + freeHeapMB;

      // Integer division truncates, so any file under 1 MB counts as 0 MB and needs 0 MB; a
      // missing file has length 0 and is treated the same way.
      final long pdfFileSizeMB = new File(filePath).length() / 1048576L;

      final float approxUsedHeapNeededMB = 3 * pdfFileSizeMB;
      if (availableHeapSizeMB < approxUsedHeapNeededMB) {
         // The exception message carries every figure used in the check.
         final String parameter = "maxHeapMB: " + maxHeapMB + ", curHeapMB: " + curHeapMB + ", freeHeapMB: " + freeHeapMB + ", maxUsableMB: " + availableHeapSizeMB + ", pdfMB: " + pdfFileSizeMB + ", neededMB: " + approxUsedHeapNeededMB;
         throw new PdfFileTooLargeException(parameter);

      }

   }

   /**
    * Runs the heap check before opening the file, so a file judged too large throws
    * PdfFileTooLargeException without being read; the stream is closed on every path.
    */
   public static byte[] fileFromPathToByteArray(String filePath) throws IOException, PdfFileTooLargeException {

      checkFileSize(filePath);

      FileInputStream reader = null;
      try {
         reader = new FileInputStream(filePath);
         return inputStreamToByteArray(reader);
      }
      finally {
         GeneralUtils.closeQuietly(reader);
      }
   }

   /**
    * Writes the container's source bytes to dir/filename, creating dir first when needed; null or
    * empty content writes nothing, and write errors are only printed, so callers get no failure
    * signal.
    */
   public static void saveFilecontainer2Disk(File dir, String filename, FileContainer FC) {
      if (FC.getSourceFileContent() == null || FC.getSourceFileContent().length <= 0)
         return;

      if (!dir.exists()) {
         // mkdirs is called inside the log argument, so the directory is created only because this
         // line runs; its boolean result is what gets logged.
         SIGNificantLog.d("SignatureDataContainer ToXml, mkdirs ging " + dir.mkdirs() + " aus!");
      }
      // Checked again because mkdirs can fail, in which case the write is skipped silently.
      if (dir.exists()) {
         SIGNificantLog.d("WebService, saveFilecontainer2Disk, saving filecontainer file to " + dir + "/" + filename);

         final File file = new File(dir.toString(), filename);
         try {
            writeFile(file, FC.getSourceFileContent());
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Same flow as saveFilecontainer2Disk but for text; getBytes uses the platform default charset,
    * which is UTF-8 on Android.
    */
   public static void saveString2Disk(File dir, String filename, String string) {
      if (!dir.exists()) {
         SIGNificantLog.d("SignatureDataContainer ToXml, mkdirs ging " + dir.mkdirs() + " aus!");
      }
      if (dir.exists()) {
         SIGNificantLog.d("WebService, saveString2Disk, saving String to " + dir + "/" + filename);

         final File file = new File(dir.toString(), filename);
         try {
            writeFile(file, string.getBytes());
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Copies the stream into the file in 1 KB chunks, truncating any existing file, and closes both
    * streams also on failure; the input stream is consumed and closed here, so callers must not
    * reuse it.
    */
   public static void saveResourceFile2Disk(File fileName, InputStream sourceresource) throws IOException {
      OutputStream myoutput = null;
      try {
         myoutput = new FileOutputStream(fileName);
         byte[] buffer = new byte[1024];
         int length;
         // The loop stops on any read result of 0 or less.
         while ((length = sourceresource.read(buffer)) > 0) {
            myoutput.write(buffer, 0, length);
         }

         // Close the streams
         sourceresource.close();
         myoutput.close();
      }
      finally {
         GeneralUtils.closeQuietly(sourceresource);
         GeneralUtils.closeQuietly(myoutput);
      }
   }

   /**
    * Replaces the file's content with data; a null file or null data makes the call a no-op.
    * createNewFile only creates a missing file, and the FileOutputStream then truncates any
    * existing one, so the file ends up holding exactly data.
    */
   public static void writeFile(File file, byte[] data) throws IOException {
      if (file != null && data != null) {
         file.createNewFile();
         FileOutputStream out = new FileOutputStream(file);
         try {
            out.write(data);
            out.close();
         }
         finally {
            GeneralUtils.closeQuietly(out);
         }
      }
   }

   /**
    * Serializes object through EncryptedSerialization into destFile, creating parent directories
    * first. A null object or path, or a blank key, returns without writing; any exception is
    * printed and swallowed.
    */
   public static void saveObject2EncryptedFile(Serializable object, String destFile, String encryptionKey) {
      if (object == null || destFile == null)
         return;
      if (encryptionKey == null || encryptionKey.trim().length() <= 0)
         return;

      File fDestFile = new File(destFile);
      FileOutputStream fos = null;
      ObjectOutputStream oos = null;
      try {
         String parentDir = fDestFile.getParent();
         if (parentDir != null) {
            File fDestFileDirs = new File(parentDir);
            fDestFileDirs.mkdirs();
         }
         fos = new FileOutputStream(fDestFile);
         oos = new ObjectOutputStream(fos);
         EncryptedSerialization.writeObject(object, oos, encryptionKey);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         GeneralUtils.closeQuietly(oos);
         GeneralUtils.closeQuietly(fos);
      }
   }

   /**
    * Reverse of saveObject2EncryptedFile with the same key; returns null for a missing file, a
    * directory, or any read or decryption exception, so null does not tell these cases apart.
    */
   public static Serializable loadObjectFromEncryptedFile(File sourceFile, String encryptionKey) {
      if (sourceFile == null || !sourceFile.exists() || sourceFile.isDirectory())
         return null;
      FileInputStream fis = null;
      ObjectInputStream ois = null;
      try {
         fis = new FileInputStream(sourceFile);
         ois = new ObjectInputStream(fis);
         return EncryptedSerialization.readObject(ois, encryptionKey);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         GeneralUtils.closeQuietly(fis);
         GeneralUtils.closeQuietly(ois);
      }
      return null;
   }

   @SuppressLint("DefaultLocale")
   public static String getMimeType(final String url) {
      String type = null;

      // Get the file's extension without extension separator
      String extension = getFileExtensionFromUrl(url);

      // Map the extension to a MIME type
      MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
      // Lowercased with the root locale, so the result does not depend on the device language.
      type = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));

      return type;
   }

   /**
    * Strips the fragment, then the query, keeps the text after the last slash, and returns what
    * follows its last dot. It does so only when that name is made of letters, digits, underscore,
    * dot, hyphen, parentheses, percent and space. Example: "docs/My File (2).PDF?x=1#p" becomes
    * "My File (2).PDF" and yields "PDF" with its case kept; "a/b[1].pdf" yields "" because of the
    * brackets.
    */
   public static String getFileExtensionFromUrl(final String pUrl) {
      if (!TextUtils.isEmpty(pUrl)) {
         String url = pUrl;
         int fragment = url.lastIndexOf('#');
         // A '#' or '?' at index 0 is not stripped, since only positions above 0 count.
         if (fragment > 0) {
            url = url.substring(0, fragment);
         }

         int query = url.lastIndexOf('?');
         if (query > 0) {
            url = url.substring(0, query);
         }

         int filenamePos = url.lastIndexOf('/');
         String filename = 0 <= filenamePos ? url.substring(filenamePos + 1) : url;

         // If the URL is escaped sequence, the above code would get garbage or something like that.
         // if this "filename" contains something unmeaning characters (like [ ] - % etc.), it is considered shouldn't
         // be the filename, so return nothing.
         if (!filename.equals("") && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%\\u0020]+", filename)) {
            int dotPos = filename.lastIndexOf('.');
            // A name without a dot returns ""; a trailing dot also returns "".
            if (0 <= dotPos) {
               return filename.substring(dotPos + 1);
            }
         }
      }
      return "";
   }

   /**
    * True when the MIME type contains "image", e.g. "image/jpeg" for a ".JPG" path, since
    * getMimeType lowercases the extension first.
    */
   public static boolean isFileAnImage(final String path) {
      String type = getMimeType(path);
      return type != null && type.contains("image");
   }

   /**
    * Compares the raw extension case-sensitively, so "a.pdf" counts as a PDF here but "a.PDF" does
    * not, unlike isFileAnImage, which goes through the lowercased MIME lookup.
    */
   public static boolean isFileAPdf(final String path) {
      String extension = getFileExtensionFromUrl(path);
      return !TextUtils.isEmpty(extension) && extension.equals("pdf");
   }

   /**
    * Copies bytes through file channels; fromPath picks the direction: true reads path and writes
    * file, false reads file and writes path. The target is created or truncated, IOExceptions are
    * printed and rethrown, and both streams are closed either way.
    */
   public static void copy(File file, String path, boolean fromPath) throws IOException {
      FileInputStream inStream = null;
      FileOutputStream outStream = null;
      try {
         inStream = fromPath ? new FileInputStream(path) : new FileInputStream(file);
         outStream = fromPath ?  new FileOutputStream(file) : new FileOutputStream(path);

         FileChannel inChannel = inStream.getChannel();
         FileChannel outChannel = outStream.getChannel();
         // Transfers from position 0 for the source's size at this moment.
         inChannel.transferTo(0, inChannel.size(), outChannel);
      }
      catch (IOException e) {
         e.printStackTrace();
         throw e;
      }
      finally {
         GeneralUtils.closeQuietly(inStream);
         GeneralUtils.closeQuietly(outStream);
      }
   }

   /**
    * Stream-to-file copy in 4 KB chunks that swallows every exception and closes both the output
    * and the given input stream, so the caller cannot reuse is afterwards.
    */
   public static void copy(InputStream is, File file) {
      FileOutputStream outStream = null;
      try {
         outStream = new FileOutputStream(file);

         byte buf[] = new byte[1024 * 4];
         int len;
         while ((len = is.read(buf)) > 0) {
            outStream.write(buf, 0, len);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         GeneralUtils.closeQuietly(outStream);
         GeneralUtils.closeQuietly(is);
      }
   }

   // fromPath
   // true - copy from path to file
   // false - copy from file to path
   public static void copy(File source, File destination, boolean fromPath) throws IOException {
      // Delegates with destination as the path string, which plays the "path" role, so with
      // fromPath true the data flows from destination into source.
      copy(source, destination.getPath(), fromPath);
   }

   public static void copyUsingGoogleCommonLibrary(File source, File destination) throws IOException {
      // Guava's Files.copy writes all of source's bytes into destination, overwriting it.
      Files.copy(source, destination);
   }

   /**
    * Reads the whole file with readFully; a length that does not fit in an int throws IOException,
    * e.g. a 3 GB length casts to a different, negative int and fails the comparison. No heap check
    * runs here, unlike fileFromPathToByteArray.
    */
   public static byte[] readFile(File file) throws IOException {
      RandomAccessFile f = new RandomAccessFile(file, "r");
      try {
         long longlength = f.length();
         int length = (int) longlength;
         if (length != longlength)
            throw new IOException("File size >= 2 GB");
         byte[] data = new byte[length];
         f.readFully(data);
         return data;
      }
      finally {
         GeneralUtils.closeQuietly(f);

      }
   }

   /**
    * Converts a SignOnPhone Signature into a background image for EvberelSigView
    * and saves it in a compressed format.
    *
    * @param bgImage SignOnPhone Signature bytes (.png)
    * @param mdl     MDL id
    * @return the filepath to the saved background image
    */
   @SuppressLint("NewApi")
   public static String generateSignOnPhoneSigViewBackgroundImage(final String mdl, final byte[] bgImage) {
      FileOutputStream fileOutput = null;
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = false;
      // Decodes at full size into the config chosen by Bitmaps.getBestBitmapConfig; inMutable
      // requests an editable bitmap.
      options.inPreferredConfig = Bitmaps.getBestBitmapConfig();

      options.inMutable = true;

      // bgImage must be non-null; bytes that cannot be decoded give a null bitmap, and the method
      // then returns null without writing anything.
      final Bitmap bitmap = BitmapFactory.decodeByteArray(bgImage, 0, bgImage.length, options);

      String filepath = null;
      if (bitmap != null) {
         try {
            // One file per mdl id in the private bg_images directory, so a later call with the
            // same id overwrites the earlier image.
            final String filename = mdl + "." + GfxFormats.png;
            File dir = AppContext.mContext.getDir("bg_images", Context.MODE_PRIVATE);

            File file = new File(dir, filename);
            fileOutput = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);

            filepath = file.getAbsolutePath();
         }
         catch (Exception e) {
            SIGNificantLog.e("FileHandler", "generateSignOnPhoneSigViewBackgroundImage() threw an error:", e);
            return null;
         }
         finally {
            GeneralUtils.closeQuietly(fileOutput);

         }
         // The bitmap is passed to Bitmaps.dumpBitmap only after the PNG has been written.
         Bitmaps.dumpBitmap(bitmap);
      }
      return filepath;
   }

   /**
    * Save/Cache the mapping file on disc to be able to use an offline/inaccurate mapping file when connection fails.
    * The cache is always overwritten by the retrieved mapping file. It will be stored in the following directory:
    * [..]/data/data/customer_package/files
    *
    * @param mappingResult : The mapping file to be cached
    */
   public static boolean saveSignOnPhoneMappingFileToDisc(final LoadMappingResult mappingResult) {
      // Writes the bytes of mappingResult.toString() into the private file, replacing any earlier
      // cache; returns true only when the write succeeded, and false after a printed IOException.
      FileOutputStream fileStream = null;
      try {
         fileStream = AppContext.mContext.openFileOutput(MAPPING_FILE_NAME, Context.MODE_PRIVATE);
         fileStream.write(mappingResult.toString().getBytes());
         return true;
      }
      catch (IOException e) {
         e.printStackTrace();
      }
      finally {
         GeneralUtils.closeQuietly(fileStream);

      }
      return false;
   }

   /**
    * Loads the mapping file from the cache on the local disc. Will be used in offline mode or if the connection fails.
    *
    * @return The offline mapping from the disc
    */
   public static LoadMappingResult loadSignOnPhoneOfflineMappingFromDisc() {

      // Returns null when no cached file exists or reading fails. Lines are joined without their
      // line breaks, so the text handed to LoadMappingResult contains no newlines.
      FileInputStream fileInputStream = null;
      try {
         try {
            fileInputStream = AppContext.mContext.openFileInput(MAPPING_FILE_NAME);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder buffer = new StringBuilder();

            String line;
            try {
               while ((line = reader.readLine()) != null) {
                  buffer.append(line);
               }
               return new LoadMappingResult(buffer.toString());
            }
            catch (IOException e1) {
               return null;
            }
         }
         catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
         }
      }
      finally {
         GeneralUtils.closeQuietly(fileInputStream);

      }
   }

   /**
    * Loads an offline mapping from the app resources (in case the user has no cached/disc version from the server)
    * into the mapping result object. (will be used offline/inaccurate, if connection fails)
    *
    * @return The offline mapping from resources
    */
   public static LoadMappingResult loadSignOnPhoneOfflineMappingFromResources() {

      // Same line-joining read as the disc loader, but from the raw resource shipped with the app;
      // openRawResource throws if the resource is missing, while read errors return null.
      InputStream inputStream = AppContext.mResources.openRawResource(R.raw.signonphone_mapping);

      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder buffer = new StringBuilder();

      String line;
      try {
         while ((line = reader.readLine()) != null) {
            buffer.append(line);
         }
         return new LoadMappingResult(buffer.toString());
      }
      catch (IOException e1) {
         e1.printStackTrace();
         return null;
      }
      finally {

         GeneralUtils.closeQuietly(inputStream);
      }
   }

   /**
    * Runs two cleanup passes. First, each entry of the private recentWorkstepsDir whose name
    * matches no workstep id (ignoring case) is deleted recursively; this pass is skipped when no
    * workstep list can be obtained. Second, files in the files directory are deleted by name
    * pattern, sparing page images of known worksteps.
    */
   public static void deleteOldAppFiles() {
      //delete all docs that do not belong to an existing workstep (anymore)

      ArrayList<WorkstepDocument> workstepList = WorkstepDocumentHandler.mWorkstepDocumentList;
      if (workstepList == null) {
         // Falls back to rebuilding the list from the link map when the handler holds none; the
         // result can still be null.
         workstepList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
      }
      if (workstepList != null) {
         final ArrayList<WorkstepDocument> finalList = workstepList;
         File dir_workstepdocs = AppContext.mContext.getDir("recentWorkstepsDir", Context.MODE_PRIVATE);
         // An empty list makes the filter accept every entry, so all of recentWorkstepsDir is
         // cleared.
         File[] toDelete = dir_workstepdocs.listFiles(new FileFilter() {
            String dirname;

            @Override
            public boolean accept(File f) {
               dirname = f.getName();
               for (WorkstepDocument doc : finalList) {
                  if (dirname.equalsIgnoreCase(doc.getWorkstepId()))
                     return false;
               }
               return true;
            }
         });
         if (toDelete != null) {
            for (File entry : toDelete)
               if (entry.exists())
                  AbsoluteFile.deleteRecursive(entry);
         }
      }

      File filesDir = AppContext.mContext.getFilesDir();
      if (filesDir == null)
         return;
      final ArrayList<WorkstepDocument> finalList = workstepList;
      // Without a list, every PDF and images named like "x_3_DocId_abc.png" are deleted. With a
      // list, an image matching "_<n>_WorkstepId_<server id>" plus optional "_word" parts is kept,
      // e.g. "p_2_WorkstepId_W7_thumb.jpg" survives when a document's server id is W7; other
      // WorkstepId images and all PDFs are deleted.
      File[] filesToDelete = filesDir.listFiles(new FileFilter() {
         String filename;

         @Override
         public boolean accept(File pathname) {
            filename = pathname.getName();

            if (finalList == null) {

               return (filename.matches(".*\\.(pdf|PDF)") ||
                             filename.matches(".*_\\d+_DocId_[\\w]+\\.(png|PNG|jpg|JPG)"));
            }
            for (WorkstepDocument doc : finalList) {
               if (filename.matches(".*_\\d+_WorkstepId_" + doc.getWorkstepIdOnServer() + "(_[\\w]+)*\\.(png|PNG|jpg|JPG)"))
                  return false;
            }

            return (filename.matches(".*\\.(pdf|PDF)") || filename.matches(".*_\\d+_WorkstepId_[\\w]+\\.(png|PNG|jpg|JPG)"));
         }
      });
      if (filesToDelete != null) {
         for (File file : filesToDelete) {
            if (file.exists())
               file.delete();
         }
      }
   }

   /**
    * Rejects names that cannot serve as a single entry inside the files directory: empty, "." or
    * "..", or containing a slash or a NUL character.
    */
   private static boolean isUnusableFileName(String name) {
      return name == null || name.equals("") || name.equals(".") || name.equals("..")
            || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0;
   }

   /**
    * Clears the shared folder paths; they must be assigned again before
    * copyAllSampleDocsFromRawToDisk runs.
    */
   public static void onDestroy() {
      sDefaultPublicsigdatafolder = null;
      sPublicsigdatapath = null;
      sPublicsigdatafolder = null;
   }

   /**
    * Resolves a picked document into a File inside the private files directory, from an Intent
    * result or, when data is null, from filePathSelected. Content URIs from the listed providers
    * are streamed into a local copy at once. Other content URIs, file URIs and absolute paths
    * become a filesystem path that is size-checked and then copied. Returns null for http URIs and
    * throws a bare Exception for unresolvable input, or one whose message is FILE_SIZE_EXCEEDED
    * when the source is over the limit.
    */
   public static File loadFileFromLocalSystem(Intent data, String filePathSelected, int maxFileSize) throws Exception {
      String filePath = filePathSelected;
      // A limit of 0 or less falls back to the resource default, which must parse as an int; e.g.
      // maxFileSize 0 with a default of "10" gives 10 MB.
      final int maxSizeMB = maxFileSize <= 0
            ? Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_max_attachment_size)).intValue()
            : maxFileSize;
      File documentToUse = null;
      String filename;
      // true: the file at filePath still has to be copied into the files dir
      boolean doQuery;
      if (data != null) {
         if (data.getExtras() != null) {
            // An "AbsolutePath" extra takes precedence over the Intent's URI.
            filePath = data.getExtras().getString("AbsolutePath");
         }
         else {
            filePath = "";
         }
         Uri uri = data.getData();
         boolean hasAbsolutePath;
         if (filePath != null && !filePath.equals("")) {
            hasAbsolutePath = true;
         }
         else {
            // Without a path extra, the URI's string form is classified by prefix below, so
            // data.getData() must then be non-null.
            filePath = uri.toString();
            hasAbsolutePath = false;
         }
         if (!hasAbsolutePath) {
            if (filePath == null || TextUtils.isEmpty(filePath)) {
               throw new Exception();
            }
            // Remote http(s) URIs are not fetched; the caller gets null.
            if (filePath.startsWith("http")) {
               return null;
            }
            if (filePath.startsWith("content://com.google.android.gallery3d") ||
                filePath.startsWith("content://com.sec.google.android.gallery3d") ||
                filePath.startsWith("content://com.android.gallery3d") ||
                filePath.startsWith("content://com.sec.android.gallery3d") ||
                filePath.startsWith("content://com.microsoft.skydrive.content.external") ||
                filePath.startsWith("content://com.dropbox.android")) {
               // content is streamed into a local copy
               String[] proj = {"_data", "_display_name"};
               // Only the display name is read from the cursor; it names the local copy.
               Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, proj, null, null, null);
               cursor.moveToFirst();
               String displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
               cursor.close();

               // A generic "image.jpg" name is treated like a missing one, so the copy falls back
               // to a timestamped name such as "adhoc_<millis>_photo.jpg".
               if (displayName != null && !displayName.equals("") && !displayName.equals("image.jpg")) {
                  filename = displayName.substring(displayName.lastIndexOf("/") + 1, displayName.length());
               }
               else {
                  filename = "";
               }
               // The same fallback applies when the provider's name is "." or ".." or contains a
               // NUL, so the copy lands directly in the files directory.
               if (isUnusableFileName(filename)) {
                  filename = "adhoc_" + Long.toString(System.currentTimeMillis()) + "_photo.jpg";
               }

               // An existing file of the same name in the files directory is overwritten.
               documentToUse = new File(AppContext.mContext.getFilesDir(), filename);

               InputStream is = AppContext.mCurrentActivity.getContentResolver().openInputStream(Uri.parse(filePath));
               saveResourceFile2Disk(documentToUse, is);
               // doQuery false means the local copy already exists, so the size check below runs
               // on it and no second copy is made.
               doQuery = false;
            }
            else if (filePath.startsWith("content://com.google.android.apps.photos.content") ||
                filePath.startsWith("content://com.android.providers.media.documents") ||
                filePath.startsWith("content://com.android.providers.downloads.documents") ||
                filePath.startsWith("content://com.google.android.apps.docs.storage") ||
                filePath.startsWith("content://com.google.android.apps.docs.files") ||
                filePath.startsWith("content://com.android.externalstorage.documents")) {
               // document providers are read through a file descriptor into a local copy
               String[] proj = {"_data", "_display_name"};
               Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, proj, null, null, null);
               cursor.moveToFirst();
               String displayName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
               cursor.close();

               if (displayName != null && !displayName.equals("") && !displayName.equals("image.jpg")) {
                  filename = displayName.substring(displayName.lastIndexOf("/") + 1, displayName.length());
               }
               else {
                  filename = "";
               }
               if (isUnusableFileName(filename)) {
                  filename = "adhoc_" + Long.toString(System.currentTimeMillis()) + "_photo.jpg";
               }

               documentToUse = new File(AppContext.mContext.getFilesDir(), filename);

               // Read through a file descriptor rather than openInputStream; the descriptor is
               // closed after saveResourceFile2Disk has closed its stream.
               ParcelFileDescriptor parcelFileDescriptor = AppContext.mCurrentActivity.getContentResolver().openFileDescriptor(Uri.parse(filePath), "r");
               try {
                  saveResourceFile2Disk(documentToUse, new FileInputStream(parcelFileDescriptor.getFileDescriptor()));
               }
               finally {
                  GeneralUtils.closeQuietly(parcelFileDescriptor);
               }
               doQuery = false;
            }
            else if (filePath.startsWith("content:")) {
               String[] proj = {"_data", "_display_name"};
               Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, proj, null, null, null);
               try {
                  cursor.moveToFirst();
                  // Other content URIs are resolved to the provider's _data filesystem path; a
                  // null or empty value ends in an exception.
                  filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
               }
               finally {
                  cursor.close();
               }

               if (filePath == null || filePath.equals("")) {
                  throw new Exception();
               }

               filename = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
               doQuery = true;
            }
            else if (filePath.startsWith("file:")) {
               // file: URIs use the decoded path part of the URI.
               filePath = uri.getPath();
               filename = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
               doQuery = true;
            }
            else {
               SIGNificantLog.i("Significant", "loadFileFromLocalSystem failed, because unhandled path type. filePath: " + filePath);
               throw new Exception();
            }
         }
         else {
            filename = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            doQuery = true;
         }
      }
      else {
         // Without an Intent, filePathSelected is taken as a filesystem path; filePath already
         // holds the same value.
         filename = filePathSelected.substring(filePathSelected.lastIndexOf("/") + 1, filePathSelected.length());
         doQuery = true;
      }

      File sourceFile;
      if (doQuery) {
         sourceFile = new File(filePath);
      }
      else {
         sourceFile = documentToUse;
      }
      if (!sourceFile.exists()) {
         SIGNificantLog.i("Significant", "loadFileFromLocalSystem - file does not exist");
         throw new Exception();
      }
      // The multiplication widens to long, e.g. a 10 MB limit allows up to 10485760 bytes.
      if (sourceFile.length() > maxSizeMB * 1048576L) {
         throw new Exception(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString());
      }

      // For the streamed copies documentToUse was already created under the unsanitized name, so
      // this replacement only affects the doQuery branches.
      filename = CheckString.replaceInvalidFilenameString(filename);
      if (doQuery) {
         // A source already inside the files directory gets a "new_" prefix, so the copy does not
         // write to the file it reads from.
         if (filePath.startsWith(AppContext.mContext.getFilesDir().getAbsolutePath())) {
            documentToUse = new File(AppContext.mContext.getFilesDir(), "new_" + filename);
         }
         else {
            documentToUse = new File(AppContext.mContext.getFilesDir(), filename);
         }
      }
      if (doQuery) {
         // With fromPath true this reads filePath and writes documentToUse.
         copy(documentToUse, filePath, true);
      }
      return documentToUse;
   }

   /**
    * Writes sample PDFs into the public sig data folder: two raw resources when the resource flag
    * is set, then every file of a configured assets folder. Each file's MD5 is stored in
    * preferences under the prefix plus the file name. A file is skipped when it exists and its
    * stored sum equals the expected one; otherwise it is written and the sum recorded.
    */
   public static void copyAllSampleDocsFromRawToDisk() {
      // && binds tighter than ||, so the method continues when write permission is granted, or
      // when read permission is granted and the write-permission request returns true.
      if (!(PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.WRITE_EXTERNAL_STORAGE") ||
                    PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.READ_EXTERNAL_STORAGE") &&
                        PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))) {
         return;
      }
      int i = 0;
      final String md5sumPrefix = AppContext.mResources.getString(R.string.pref_default_sample_pdf_md5sum_prefix);
      final SharedPreferences.Editor editor = AppContext.mPreferences.edit();
      ArrayList<File> targets = new ArrayList<File>();
      ArrayList<InputStream> sources = new ArrayList<InputStream>();
      File publicFile = new File(FileHandler.sPublicsigdatapath);
      if (!publicFile.exists()) {
         publicFile.mkdirs();
      }

      boolean useEvberelSamplePdfs = AppContext.mResources.getBoolean(R.bool.pref_default_use_evberel_sample_pdfs);
      if (useEvberelSamplePdfs) {
         File f = new File(publicFile, "demo_contract_form.pdf");
         targets.add(f);
         sources.add(AppContext.mResources.openRawResource(R.raw.demo_contract));
         f = new File(publicFile, "quickstart_guide_form.pdf");
         targets.add(f);
         sources.add(AppContext.mResources.openRawResource(R.raw.quickstart_guide));

         // Expected sums for the raw PDFs are taken from a string array by position, so its order
         // must match targets: index 0 for the contract form, 1 for the quickstart guide.
         final String[] xyzZmoSamplePdfMd5 = AppContext.mResources.getStringArray(R.array.evberel_sample_pdf_md5sum);
         for (i = 0; i < targets.size(); ++i) {
            f = targets.get(i);
            final String displayKey = md5sumPrefix + f.getName();
            InputStream source = sources.get(i);
            String md5sum = xyzZmoSamplePdfMd5[i];
            final String previousMd5sum = AppContext.mPreferences.getString(displayKey, "");

            // An empty expected sum never matches, so that file is written again on every call and
            // no sum is stored for it.
            if (f.exists() && (md5sum.length() != 0 && md5sum.equals(previousMd5sum))) {
               GeneralUtils.closeQuietly(source);
               continue; //skip saving because already existing.
            }
            try {
               saveResourceFile2Disk(f, source);
               if (md5sum.length() > 0) {
                  editor.putString(displayKey, md5sum);
                  editor.commit();
               }
            }
            catch (java.io.FileNotFoundException e) {
               e.printStackTrace();
               SIGNificantLog.w("Significant onCreate, konnte " + f.toString() + " nicht finden!");
            }
            catch (IOException e) {
               e.printStackTrace();
               SIGNificantLog.w("Significant onCreate, konnte " + f.toString() + " nicht schreiben!");
            }
         } //end evberel sample pdfs
      }

      final AssetManager am = AppContext.mContext.getAssets();
      String[] assetsList = null;
      final String assetFolder = AppContext.mResources.getString(R.string.pref_default_assets_sample_pdf_folder);
      try {
         // An IOException while listing or opening assets ends the whole asset pass through the
         // outer catch.
         assetsList = am.list(assetFolder);

         MessageDigest md = null;
         try {
            // Without MD5 support md stays null, the sums stay empty, and every asset is copied
            // again on each call.
            md = MessageDigest.getInstance("MD5");
         }
         catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
         }
         for (String entry : assetsList) {
            File f = new File(publicFile, entry);
            // The asset is opened once for hashing and reopened for the copy, because hashing
            // consumes the stream.
            InputStream in = am.open(assetFolder + File.separator + entry);
            String md5sum = "";
            String previousMd5sum = "";
            final String displayKey = md5sumPrefix + entry;
            if (md != null) {
               final int bufSize = 8 * 1024;
               byte[] buffer = new byte[bufSize];
               int read = 0;
               while ((read = in.read(buffer)) > 0) {
                  md.update(buffer, 0, read);
               }
               byte[] md5sum_buf = md.digest();

               BigInteger bigInt = new BigInteger(1, md5sum_buf);
               md5sum = bigInt.toString(16);

               // BigInteger drops leading zero digits, so the hex is left-padded back to 32
               // characters, e.g. a digest starting with byte 0x0a gives a 31-character string
               // starting "a", which becomes "0a...".
               md5sum = String.format("%32s", md5sum).replace(' ', '0');
               SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, md5sum of " + assetFolder + File.separator + entry + ": " + md5sum);

               previousMd5sum = AppContext.mPreferences.getString(displayKey, "");

               md.reset();
            }

            // Same rule as for the raw PDFs: an existing file whose stored sum equals the asset's
            // current sum is kept, so an asset whose content changed is written again.
            if (!(f.exists() && (md5sum.length() != 0 && md5sum.equals(previousMd5sum)))) {//file doesnt exist (will be created) or file has a md5sum mismatch (will be overwritten)
               SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, " + f.getAbsolutePath() + " muß ersetzt werden!");

               try {
                  // The hashing stream is closed before a fresh stream copies the asset;
                  // saveResourceFile2Disk closes that second stream.
                  in.close();
                  saveResourceFile2Disk(f, am.open(assetFolder + File.separator + entry));

                  //Add the md5sum to our prefs to see in future comparisons if the sample file already exists and has been modified or not (default: not)
                  if (md5sum.length() > 0) {
                     editor.putString(displayKey, md5sum);
                     editor.commit();
                  }
               }
               catch (java.io.FileNotFoundException e) {
                  e.printStackTrace();
                  SIGNificantLog.w("DocumentImage, copyAllSampleDocsFromRawToDisk, konnte " + f.toString() + " nicht finden!");
               }
               catch (IOException e) {
                  e.printStackTrace();
                  SIGNificantLog.w("DocumentImage, copyAllSampleDocsFromRawToDisk, konnte " + f.toString() + " nicht schreiben!");
               }
            }
            else { //file already exists
               SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, " + f.getAbsolutePath() + " existiert schon.");
               // Closes the hashing stream, the only stream opened for a skipped asset.
               GeneralUtils.closeQuietly(in);

            }
         }
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }
}
