/*
 * Extends File with a parent-path helper and a read/write/directory check, and adds static helpers
 * that delete file trees and build paths inside the app's private storage. Each path helper reads
 * AppContext.mContext, so AppContext.init must have run first. Named helpers route a file name
 * into the "recentWorkstepsDir" or "templates" folders through Context.getDir, or into getFilesDir
 * for logs, temp files and screenshots.
 */
package com.evberel.helper;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.regex.Pattern;

public final class AbsoluteFile extends File {

  private static final long serialVersionUID = -4627809272737005291L;

  public AbsoluteFile(File dir, String name) {
    super(dir, name);
  }

  public AbsoluteFile(String path, String name) {
    super(path, name);
  }

  public AbsoluteFile(String path) {
    super(path);
  }

  public AbsoluteFile(URI uri) {
    super(uri);
  }

  /**
   * Returns null instead of "/" when deriving the parent throws, so callers can tell a failure
   * apart from the root.
   */
  public String getAbsoluteParent() {
    String parent = "/";
    try {
      // Keeps the text before the trailing "/" + name. Example: "/a/b/doc.pdf" gives "/a/b". For the
      // root, "/" split on "/" yields no parts, so parent stays "/".
      String[] pathBySplit = getAbsolutePath().split(Pattern.quote("/" + getName()) + "$");
      if (pathBySplit.length > 0) {
        parent = pathBySplit[0];
      }
    } catch (Exception e) {
      e.printStackTrace();
      SIGNificantLog.e(
          "Significant",
          "there is something wrong with the filepath /"
              + getName(), e);

      return null;
    }
    return parent;
  }

  /**
   * All three checks must pass, so a writable plain file gives false.
   */
  public boolean isReadWriteableDirectory() {
    return this.canRead() && this.canWrite() && this.isDirectory();
  }

  public static void deleteRecursive(String path) {
    if (path != null) {
      deleteRecursive(new File(path));
    }
  }

  /**
   * Works depth first: children are deleted before their directory, because File.delete does not
   * remove a directory that still has entries.
   */
  public static void deleteRecursive(File file) {
    if (file != null) {
      if (file.exists()) {
        if (file.isDirectory()) {
          // listFiles gives null when the directory cannot be listed; the directory itself is
          // still passed to delete afterwards.
          if (file.listFiles() != null) {
            for (File child : file.listFiles()) {
              AbsoluteFile.deleteRecursive(child);
            }
          }
        }
        SIGNificantLog.d("AbsoluteFile, , deleteRecursive, lösche datei/dir: " + file);
        file.delete();
      }
    }
  }

  public static File getAbsoluteInternalAppDirPath2Dir(String dir) {
    // getDir creates the private directory if it does not exist yet.
    File workstepDir = AppContext.mContext.getDir(dir,
        Context.MODE_PRIVATE);

    return new File(workstepDir.toString());
  }

  public static File getAbsoluteInternalAppDirPath2File(String dir,
                                                        String filename) {
    // A null or empty name gives null, and the PDF-directory helper passes that null on.
    if (filename == null || filename.equalsIgnoreCase("")) {
      return null;
    }

    File workstepDir = AppContext.mContext.getDir(dir, Context.MODE_PRIVATE);

    return new File(workstepDir, filename);
  }

  /**
   * The "PDFs" folder is nested under the file path itself, e.g. filename "ws1" gives
   * <recentWorkstepsDir>/ws1/PDFs.
   */
  public static File getAbsoluteInternalAppDirPath2StandalonePDFDirectory(String dir, String filename) {
    File workstepDir = getAbsoluteInternalAppDirPath2File(dir, filename);
    if (workstepDir == null) {
      return null;
    }

    return new File(workstepDir, "PDFs");
  }

  public static File getAbsoluteInternalAppDirPath2WorkstepFile(String filename) {
    return getAbsoluteInternalAppDirPath2File(
        "recentWorkstepsDir", filename);
  }

  /**
   * Resolves to the same path as the workstep file helper, so a thumbnail needs its own file name.
   */
  public static File getAbsoluteInternalAppDirPath2WorkstepThumbnail(
      String filename) {
    return getAbsoluteInternalAppDirPath2File(
        "recentWorkstepsDir", filename);
  }

  public static File getAbsoluteInternalAppDirPath2StandalonePDF(String filename) {
    return getAbsoluteInternalAppDirPath2StandalonePDFDirectory(
        "recentWorkstepsDir", filename);
  }

  public static File getAbsoluteInternalAppDirPath2TemplateFile(String filename) {
    return getAbsoluteInternalAppDirPath2File(
        "templates", filename);
  }

  /**
   * Same path as getAbsoluteInternalAppDirPath2TemplateFile for the same name.
   */
  public static File getAbsoluteInternalAppDirPath2TemplateThumbnail(
      String filename) {
    return getAbsoluteInternalAppDirPath2File(
        "templates", filename);
  }

  public static File getAbsoluteInternalAppDirPath2TemplateDir() {
    return getAbsoluteInternalAppDirPath2Dir("templates");
  }

  public static File getAbsoluteInternalAppDirPath2LogFile() {
    return new File(AppContext.mContext.getFilesDir(),
        "Log.txt");
  }

  public static File getAbsoluteInternalAppDirPath2TempFile(String filename) {
    return new File(AppContext.mContext.getFilesDir(), filename);
  }

  /**
   * The current time in milliseconds makes each name distinct, e.g. 12345 gives
   * "SIGNificant_screenshot_12345.png".
   */
  public static File getAbsoluteInternalAppDirPath2AppScreenshot() {
    Calendar calendar = Calendar.getInstance();

    return new File(AppContext.mContext.getFilesDir(),
        String.format("SIGNificant_screenshot_%1$s.png", calendar
            .getTimeInMillis()));
  }

  /**
   * Fixed name, so each issue-report screenshot replaces the previous one.
   */
  public static File getAbsoluteInternalAppDirPath2IssueReportScreenshot() {
    return new File(AppContext.mContext.getFilesDir(),
        "SIGNificant_issueReport_screenshot.png");
  }
}
