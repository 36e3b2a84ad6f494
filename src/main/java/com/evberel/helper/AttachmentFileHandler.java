/*
 * Opens attachment files in an external viewer and picks icons for them by MIME type.
 * startIntentByMimeType lets the file provider prepare a view intent, launches it from the current
 * activity and shows an error dialog when no app can handle it. getIcon maps MIME substrings to
 * bundled drawables, while getMimeTypeIntentAppIcon asks the PackageManager for a viewer app's
 * icon. Both public icon methods look up the type with FileHandler.getMimeType and turn a null
 * result into "".
 */
package com.evberel.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.List;

public class AttachmentFileHandler  {


  /**
   * Needs AppContext.mCurrentActivity; only ActivityNotFoundException is caught, and the dialog
   * gets the file name under "attachment_name".
   */
  public  static void startIntentByMimeType(File file) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      SIGNificantFileProvider.prepareViewIntentForShareFile(intent, file);

      AppContext.mCurrentActivity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      SIGNificantLog.e("No activity found for this attachment file!", e);
      Bundle extras = new Bundle();
      extras.putString("attachment_name", file.getName());
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_ACTIVITY_NOT_FOUND, extras);
    }
  }


  public static int getIcon(String filename){
    String mimeType = FileHandler.getMimeType(filename);
    // "" keeps the contains checks from failing on null and matches no branch, so it ends at
    // tab_attach.
    mimeType = (mimeType == null ? "" : mimeType);

    return getIconByMimeType(mimeType);
  }


  /**
   * maps the given mime-type to a drawable resource
   * for the attachment icon.
   *
   * @param mimeType
   *            The mimetype of the attachment file
   * @return - returns the drawable resource id of the icon.
   */

  private static int getIconByMimeType(String mimeType) {

    // The first matching substring wins, so order matters: "text/x-python" gets the script icon
    // before plain text, an office document type hits "office" before "application", and
    // "application/pdf" gets the PDF icon before the archive branch.
    if(mimeType.contains("audio")) {
      return R.drawable.ic_mime_audio;
    } else if(mimeType.contains("video")) {
      return R.drawable.ic_mime_video;
    } else if(mimeType.contains("iso")) {
      return R.drawable.ic_mime_iso;
    } else if(mimeType.contains("exe")) {
      return R.drawable.ic_mime_exe;
    } else if(mimeType.contains("html") || mimeType.contains("web")) {
      return R.drawable.ic_mime_web;
    }else if(mimeType.contains("calendar")) {
      return R.drawable.ic_mime_calendar;
    } else if(mimeType.contains("vcard")) {
      return R.drawable.ic_mime_vcard;
    } else if(mimeType.contains("text/x") || mimeType.contains("css")) {
      return R.drawable.ic_mime_script;
    } else if(mimeType.contains("text") || mimeType.contains("office") || mimeType.contains("document")) {
      return R.drawable.ic_mime_document;
    } else if(mimeType.contains("pdf")) {
      return R.drawable.ic_mime_pdf;
    } else if(mimeType.contains("application")) {
      // Any remaining application type, e.g. "application/zip", gets the archive icon.
      return R.drawable.ic_mime_archive;
    } else if(mimeType.contains("image")) {
      return R.drawable.ic_mime_image;
    } else {
      return R.drawable.tab_attach;
    }

  }


  public static Drawable getMimeTypeIntentAppIcon(String filename) {
    String mimeType = FileHandler.getMimeType(filename);
    mimeType = (mimeType == null ? "" : mimeType);

    return getMimeTypeIntentAppIconDrawable(mimeType);
  }

  private static Drawable getMimeTypeIntentAppIconDrawable(String mimeType) {
    Drawable icon = null;
    PackageManager pm = null;

    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setType(mimeType);

      pm = AppContext.mContext.getPackageManager();

      // Lists activities that can view this type with the default category.
      List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

      ResolveInfo info = pm.resolveActivity(intent, 0);
      // A resolved entry with match 0 is replaced by the first listed activity; an empty list or a
      // null resolve result throws and ends in the catch.
      if(info.match == 0) {
        info = list.get(0);
        icon = info.loadIcon(pm);
      } else {
        icon = info.loadIcon(pm);
      }
    } catch(Exception e) {
      // Any failure while querying or loading an icon gives null instead of throwing to the
      // caller.
      return null;
    }

    if(icon == null) {
      return  null;
    } else {
      return icon;
    }

  }
}
