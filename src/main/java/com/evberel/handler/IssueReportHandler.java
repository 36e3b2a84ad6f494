/*
 * Builds an email share intent for reporting a problem with the app. The message body is HTML with
 * app and device details, and the attachments are packed into one zip, or copied to the shared
 * folder when there is only one file. The attachments can be the workstep information XML, the
 * document or standalone PDF, the current log, a screenshot and the last two log files.
 * sendIssueReport decides whether a loaded workstep document is reported, closing editors first,
 * and then delegates to sendIssueReportIntent; sendSignOnPhoneIssueReportIntent is a log-only
 * variant. generateAppInformation returns HTML with body and html left open, and each caller
 * closes them.
 */
package com.evberel.handler;

import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.evberel.enums.EditMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Compress;
import com.evberel.helper.LogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.ScreenshotHelper;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class IssueReportHandler
{
  /**
   * generates an Email Intent with linked last workstep document, last log file
   * and a screenshot, to report an issue about the app
   */
  public static void sendIssueReport(){
    // get the currently loaded workstep document
    WorkstepDocument wsDocument = WorkstepDocumentHandler.mWorkstepDocument;
    // If no document is loaded, or its id or mURLpre is missing, the report goes out without
    // document links or files, and the editors are left open.
    if (wsDocument == null
        || wsDocument.getWorkstepId() == null
        || wsDocument.mURLpre == null)
    {
      sendIssueReportIntent(null);
      return;
    }

    //close all editors to prepare for saving
    WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

    // Reads the handler field again after the editors are closed, so the document it holds at that
    // point is the one reported.
    sendIssueReportIntent(WorkstepDocumentHandler.mWorkstepDocument);
  }

  /**
   * generates an Email Intent with most recent log files
   */
  public static void sendSignOnPhoneIssueReportIntent(){
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    String toValues[];
    // The recipient array depends on the app variant; a missing or empty array skips the whole
    // method, so no chooser appears.
    if (AppContext.isESAWApp()){
      toValues = AppContext.mResources.getStringArray(R.array.signanywhere_issueReportEmailAddressesValuesArray);
    }else{
      toValues = AppContext.mResources.getStringArray(R.array.signonphone_issueReportEmailAddressesValuesArray);
    }

    if (toValues != null && toValues.length > 0){
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toValues);
      String subject = AppContext.mResources.getString(R.string.issueReportEmailSubject, AppContext.getAppName());
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      // This variant adds no document section, so the tags left open by generateAppInformation are
      // closed right away.
      String body = generateAppInformation() + "</body></html>";

      File log = LogHelper.generateLogFile();
      ArrayList<String> files = new ArrayList<String>();
      // Only one path goes into the list, so generateIssueZipFile copies the log to the shared
      // folder instead of zipping it.
      files.add(log.getAbsolutePath());
      File zipFile = generateIssueZipFile(files);

      // we have generated the report, so delete the old log file.
      LogHelper.deleteLogFile();
      // The chooser is shown only if there is a file to attach; otherwise the method returns
      // without any feedback.
      if (zipFile != null){
        SIGNificantFileProvider.prepareSendIntentForShareFile(emailIntent, zipFile);
        // From API 24 on, the flag-taking fromHtml overload is used, because the one-argument form
        // is deprecated there; legacy mode keeps the older rendering.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        }

        SIGNificantLog.i("Significant", "IssueReport, sende IssueReport mail");
        // The chooser is started from the current activity, with the resource title plus a colon.
        AppContext.mCurrentActivity.startActivity(Intent.createChooser(emailIntent, (AppContext.mResources.getText(R.string.opt_send_feedback_title)
            + ":")));
      }
    }
  }


  /**
   * generates an Email Intent with linked last workstep document, last log file
   * and a screenshot, to report an issue about the app
   *
   * @param lastWorkstepDocument
   *            item reference to the last open workstep document
   */
  public static void sendIssueReportIntent(WorkstepDocument lastWorkstepDocument){
    // generate the screenshot before the issue report is generated
    ScreenshotHelper.generateAppScreenshot(true);

    Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND);

    // This flag picks three things: the recipient array, whether document links are added to the
    // body, and whether the standalone PDF or the document file is attached.
    boolean isStandaloneApp = AppContext.isStandaloneApp();

    String toValues[] = AppContext.mResources.getStringArray(isStandaloneApp ?
        R.array.standalone_issueReportEmailAddressesValuesArray : R.array.issueReportEmailAddressesValuesArray);

    if(toValues != null && toValues.length > 0)
    {
      emailIntent.setType("message/rfc822");
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toValues);
      String subject = AppContext.mResources.getString(R.string.issueReportEmailSubject, AppContext.getAppName());
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

      // Empty defaults make the body show empty paragraphs instead of "null" when no links are
      // produced.
      String lastURLpre = "";
      String lastURLpost = "";
      String workstepName = "";

      if(lastWorkstepDocument != null)
      {
        workstepName = lastWorkstepDocument.mWorkstepName;

        if (!isStandaloneApp){
          String lastURL = WorkstepDocumentHandler.generateDocumentLinks(lastWorkstepDocument);
          if (lastURL != null)
          {
            // The link text is split on the degree sign: the first part becomes lastURLpre and the
            // second lastURLpost; any further parts are dropped. For example, "a°b" gives "a" and
            // "b", and "a" gives "a" and "".
            String[] lastURLparts = lastURL.split("\u00b0");
            if(lastURLparts != null && lastURLparts.length > 0)
            {
              lastURLpre = lastURLparts[0];
              lastURLpost = "";
              if(lastURLparts.length > 1)
              {
                lastURLpost = lastURLparts[1];
              }
            }
          }
        }
      }
      String body = generateAppInformation();
      if(lastWorkstepDocument != null)
      {
        // The DPI line and the document section are added only when a document was passed; both
        // branches end by closing body and html.
        body += "<br>\nused DPI: " + lastWorkstepDocument.getDefaultDocumentDPI();

        body += "</p><p>\n" + lastURLpre + "</p><p>\n" + lastURLpost + "</p><p>\nworkstepname: " + workstepName + "</p>\n</body></html>";
      }
      else
      {
        body += "</body></html>";
      }

      File log = LogHelper.generateLogFile();
      // This is where generateAppScreenshot wrote its file at the start; it is attached only if it
      // exists.
      File screenshot = AbsoluteFile.getAbsoluteInternalAppDirPath2IssueReportScreenshot();

      ArrayList<String> files = new ArrayList<String>();

      if(lastWorkstepDocument != null)
      {
        // The workstep folder is derived from the workstep id, and its WorkStepInformation.xml is
        // added without checking that it exists.
        String lastWorkstepDocumentInfoFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(new File(lastWorkstepDocument.getWorkstepId()).getPath()).toString();
        files.add(lastWorkstepDocumentInfoFile + File.separator + "WorkStepInformation.xml");
        if (isStandaloneApp)
        {
          File standalonePdfPath = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(lastWorkstepDocument.getWorkstepId());
          // The standalone PDF is named after the last offline file name plus ".pdf", inside the
          // standalone folder for this workstep.
          File standalonePdfFile = new File(standalonePdfPath, lastWorkstepDocument.getLastOfflineFileName() + ".pdf");
          files.add(standalonePdfFile.getAbsolutePath());
        }
        else
        {
          files.add(lastWorkstepDocument.getDocument().getFilewithAbsolutePath());
        }
      }
      if (log != null && log.exists())
          files.add(log.getAbsolutePath());
      if (screenshot != null && screenshot.exists())
        files.add(screenshot.getAbsolutePath());

      // add the last generated log files
      File[] lastTwoLogFiles = SIGNificantLog.getLastTwoLogFiles();
      // A null result adds nothing; otherwise every returned file is added, in array order.
      if(lastTwoLogFiles != null)
      {
        for(File logFile : lastTwoLogFiles)
        {
          files.add(logFile.getAbsolutePath());
        }
      }

      // Must run before the deletions below, since zipping or copying reads the log and the
      // screenshot from their paths.
      File zipFile = generateIssueZipFile(files);


      // we have generated the report, so delete the old log file.
      LogHelper.deleteLogFile();

      // The screenshot was captured only for this report, so it is removed once it has been copied
      // into the attachment.
      if (screenshot != null && screenshot.exists()){
        // no issue report sent in background so we have to delete the file here
        screenshot.delete();
      }

      if (zipFile != null){

        SIGNificantFileProvider.prepareSendIntentForShareFile(emailIntent, zipFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
          emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
          emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        }

        SIGNificantLog.i("Significant", "IssueReport, sende IssueReport mail");
        AppContext.mCurrentActivity.startActivity(Intent.createChooser(emailIntent, (AppContext.mResources.getText(R.string.opt_send_feedback_title)
            + ":")));
      }
    }
  }

  /**
   * Returns null for a null or empty list. For more than one path, it zips all of them into
   * issueReport.zip in the shared folder and returns that file without checking the zip result.
   * For exactly one path, it returns a copy in the shared folder.
   */
  private static File generateIssueZipFile(ArrayList<String> files){
    if (files == null || files.size() < 1){
      return null;
    }
    File zipFile;
    // For example, [log] is copied as is, while [xml, pdf, log] becomes one zip.
    if (files.size() > 1){
      // multiple files zip them
      String fileName = SIGNificantFileProvider.getSharedFolder()
          .getAbsolutePath() + File.separator + "issueReport.zip";
      Compress zipper = new Compress(files, fileName);
      zipper.zip();
      return new File(fileName);
    } else {
      // only one file copy to shared ( not needed zipping )
      return SIGNificantFileProvider.copySharedFile(new File(files.get(0)));
    }
  }

  /**
   * Builds the opening HTML: a placeholder prompt for the user, then product name and version,
   * package name, display language, device maker and model, Android build fields and display size
   * in pixels.
   */
  private static String generateAppInformation()
  {
    String body = "<!DOCTYPE html><html><body><p><b>[Please describe your problem here!]</b></p><br><p>&nbsp;</p><p><br>\n" +
        "<p><b>Additional information:</b></p>" +
        AppContext.getProductName()  +  " Version: " + AppContext.getAppVersionWithGitHash() +
        "<br>\nPackage: " + AppContext.mContext.getPackageName() + "<br>" + "\n" +
        "Device Language: " +
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
            Locale.getDefault(Locale.Category.DISPLAY).getDisplayLanguage() :
            Locale.getDefault().getDisplayLanguage()) +
        "<br>\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "<br>\n" +
        "Android Version: " + Build.ID  + " " + Build.VERSION.CODENAME + " " + Build.VERSION.INCREMENTAL + " " + Build.VERSION.RELEASE+ "<br>" + "\n" +
        "Display Resolution: " + AppContext.mResources.getDisplayMetrics().widthPixels
        + " x " + AppContext.mResources.getDisplayMetrics().heightPixels;
    // Client and standalone apps also add the license type, which getLicenseTypeString
    // recalculates first.
    if (AppContext.isClientApp() || AppContext.isStandaloneApp()){
      body += "<br>\nLicense type: " + LicenseCombinationHandler.sharedInstance().getLicenseTypeString();
    }

    return body;
  }
}
