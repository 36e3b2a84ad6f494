/*
 * Builds one navigation drawer row for a workstep attachment on top of the row view that the base
 * adapter returns. getView takes the row and its view holder from the base class and picks the row
 * icon: the item icon, a file-type icon, or the attachment thumbnail. It then reads an app icon
 * and an upper-cased mime type for the attachment's file. Last, it shows or hides the extra
 * container based on that mime type and on whether the shared
 * WorkstepDocumentHandler.mWorkstepDocument has envelopes.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Attachment;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class NavigationDrawerAttachmentAdapter extends NavigationDrawerAdapter {

    /* Constructor
     * @param items : the list of items which will be presented
     */
    public NavigationDrawerAttachmentAdapter(ArrayList<NavigationDrawerItem> items) {
        // Rows are later read back by position from mItems in getView.
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        // The cast expects the base row's tag to be a NavigationDrawerItemContainer; it sits
        // outside the try, so a wrong tag type would propagate instead of being swallowed.
        NavigationDrawerAdapterContainer.NavigationDrawerItemContainer viewHolder = (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) rowView
                .getTag();

        // Any exception below is swallowed, so a failing step leaves the row partly updated,
        // possibly with values from a recycled binding, and the row is still returned.
        try {
            NavigationDrawerItem item = mItems.get(position);
            Drawable drawable;
            Bitmap icon = null;
            // Stays empty when there is no attachment or when an exception comes before the
            // assignment, which keeps the mime type label hidden below.
            String mimeType = "";
            Attachment attachment = item.getAttachment();
            // Default icon from the item's resource id; replaced below for attachments that have a
            // file path.
            drawable = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());

            if (attachment != null) {
                // attachments with a file use the icon of their file type
                if (attachment.getPath2File() != null) {
                    int attachmentIconId = AttachmentFileHandler.getIcon(attachment.getPath2File());
                    drawable = ContextCompat.getDrawable(AppContext.mContext, attachmentIconId);
                }

                try {
                    Thumbnail thumbnail = attachment.getThumbnail();
                    // A thumbnail is drawn on black, and the transparent SRC_ATOP color filter
                    // that ImageView.setColorFilter(int) applies leaves its own colors visible;
                    // without a thumbnail the chosen drawable is shown on a transparent
                    // background.
                    if (thumbnail != null && thumbnail.getThumbnail() != null) {
                        viewHolder.mIcon.setImageDrawable(thumbnail.getThumbnail());
                        viewHolder.mIcon.setBackgroundColor(Color.BLACK);
                        viewHolder.mIcon.setColorFilter(Color.TRANSPARENT);
                    } else {
                        viewHolder.mIcon.setImageDrawable(drawable);
                        viewHolder.mIcon.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (Exception ignored) {
                    viewHolder.mIcon.setImageDrawable(drawable);
                    viewHolder.mIcon.setBackgroundColor(Color.TRANSPARENT);
                }

                try {
                    // A non-bitmap app icon is not scaled; the mime type below is still read, so
                    // the mime type label shows without an icon.
                    Drawable appIcon = AttachmentFileHandler.getMimeTypeIntentAppIcon(attachment.getPath2File());
                    BitmapDrawable iconDrawable = appIcon instanceof BitmapDrawable ? (BitmapDrawable) appIcon : null;
                    if (iconDrawable != null) {
                        float density = AppContext.mResources.getDisplayMetrics().density;
                        float additional_downscale_factor = 3.0f;
                        // The size is multiplied by density / 3: on a density 2.0 screen a 96 px
                        // intrinsic width becomes 96 / (3 / 2) = 64 px, and at density 3.0 it
                        // stays 96 px.
                        final int newWidth = (int) ((float) iconDrawable.getIntrinsicWidth() / (additional_downscale_factor / density));
                        final int newHeight = (int) ((float) iconDrawable.getIntrinsicHeight() / (additional_downscale_factor / density));

                        icon = Bitmap.createScaledBitmap(iconDrawable.getBitmap(), newWidth,
                                newHeight, false);
                    }

                    // A null mime type makes toUpperCase throw and leaves mimeType null; the null
                    // checks below cover that case.
                    mimeType = FileHandler.getMimeType(attachment.getPath2File());

                    // upper-case with the display locale where available
                    mimeType = mimeType.toUpperCase(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()
                    );
                } catch (Exception e) {
                    // Only logs; icon and mimeType keep whatever was assigned before the
                    // exception, so the row still binds.
                    SIGNificantLog.w("Significant", "Cannot get the mime tpye for the following path: " + attachment.getPath2File(), e);
                    e.printStackTrace();
                }
            } else {
                viewHolder.mIcon.setImageDrawable(drawable);
                viewHolder.mIcon.setBackgroundColor(Color.TRANSPARENT);
            }

            // disable invisible items
            viewHolder.mIconProgress.setVisibility(View.GONE);
            viewHolder.mHasAttachment.setVisibility(View.GONE);

            // && binds tighter than ||, so the extra container shows when the mime type is
            // non-empty or the document has envelopes.
            if (mimeType != null && !mimeType.equals("") || WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
                viewHolder.mExtraContainer.setVisibility(View.VISIBLE);
                viewHolder.mProgressBar.setVisibility(View.GONE);

                // The attachment row never uses these sub-views, so they are hidden on every bind
                // in case a recycled row left them visible.
                viewHolder.mDelete.setVisibility(View.GONE);
                viewHolder.mSync.setVisibility(View.GONE);
                viewHolder.mCreationDate.setVisibility(View.GONE);

                if (WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
                    try {
                        viewHolder.mOpenTasks.setVisibility(View.VISIBLE);
                        viewHolder.mOpenTasks.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.folder_workstep_count_color));
                        // The envelope index is docRefNumber minus one, so a docRefNumber of 1
                        // reads envelope 0. Any failure here, including a missing attachment, only
                        // hides the label.
                        viewHolder.mOpenTasks.setText(WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeName(attachment.getDocRefNumber() - 1));
                    } catch (Exception e) {
                        viewHolder.mOpenTasks.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.mOpenTasks.setVisibility(View.GONE);
                }

                if (mimeType != null && !mimeType.equals("")) {
                    viewHolder.mExpireDate.setVisibility(View.VISIBLE);
                    viewHolder.mExpireDate.setCompoundDrawablesWithIntrinsicBounds(
                            new BitmapDrawable(AppContext.mResources, icon),
                            null,
                            null,
                            null
                    );
                    viewHolder.mExpireDate.setText(" " + mimeType); // leading space separates the text from the icon
                } else {
                    viewHolder.mExpireDate.setVisibility(View.GONE);
                }
            } else {
                // There is neither a mime type nor envelopes, so the whole extra area is hidden.
                viewHolder.mExtraContainer.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }

        // The row is returned even when binding stopped partway through.
        return rowView;
    }
}
