/*
 * Builds navigation drawer rows for the documents of an envelope. Each row pairs an
 * EnvelopeDocumentInformation from the list with data from the static
 * WorkstepDocumentHandler.mWorkstepDocument, matched by document reference number: a first-page
 * thumbnail, a count of open versus total tasks, and the number of attachments. Each of these
 * three parts runs in its own try block. A part that fails hides or skips only its own views, and
 * the rest of the row is still filled. getItem and getCount read the stored list rather than the
 * superclass's items.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.TaskType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.EnvelopeInformation;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class EnvelopeAdapter extends ArrayAdapter<EnvelopeDocumentInformation> {

    /**
     * Rows in display order; the constructor makes sure this is never null.
     */
    private ArrayList<EnvelopeDocumentInformation> mItems;

    public EnvelopeAdapter(EnvelopeInformation items) {
        // The superclass gets no items; getView, getItem and getCount all use mItems.
        super(AppContext.mCurrentActivity, R.layout.nav_drawer_item);
        // A null argument becomes an empty list, which gives zero rows.
        mItems = (items == null) ? new ArrayList<EnvelopeDocumentInformation>() : items;
    }

    private static boolean isWorkstepFinishedOrRejected(WorkstepDocument workstepDocument) {
        // Reads two counters from the status map and treats any value above 0 as set. A missing
        // key throws on unboxing, which the catch in getView turns into hiding the task count.
        return ((Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished)) > 0
                || ((Integer) workstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected)) > 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationDrawerAdapterContainer.NavigationDrawerItemContainer container;
        View view;
        // On first use the row is inflated and its child views are cached in a holder stored as
        // the tag; recycled rows read the holder back.
        if (convertView == null) {
            LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
            view = layoutInflater.inflate(R.layout.nav_drawer_item, null);
            container = new NavigationDrawerAdapterContainer.NavigationDrawerItemContainer();

            container.mDrawerItemContainer = (LinearLayout) view.findViewById(R.id.nav_drawer_item_container);
            container.mIcon = (ImageView) view.findViewById(R.id.nav_drawer_item_icon);
            container.mIconProgress = (ImageView) view.findViewById(R.id.nav_drawer_item_progress);
            container.mSync = (ImageView) view.findViewById(R.id.nav_drawer_item_sync);
            container.mDelete = (ImageView) view.findViewById(R.id.nav_drawer_item_delete);
            container.mHasAttachment = (ImageView) view.findViewById(R.id.nav_drawer_has_attachments);
            container.mName = (TextView) view.findViewById(R.id.nav_drawer_item_name);
            container.mRequired = (TextView) view.findViewById(R.id.nav_drawer_item_reqired_flag);
            container.mOpenTasks = (TextView) view.findViewById(R.id.nav_drawer_item_opentasks);
            container.mCreationDate = (TextView) view.findViewById(R.id.nav_drawer_item_creationdate);
            container.mExpireDate = (TextView) view.findViewById(R.id.nav_drawer_item_expiredate);
            container.mTitleContainer = (RelativeLayout) view.findViewById(R.id.nav_drawer_item_titlecontainer);
            container.mExtraContainer = (RelativeLayout) view.findViewById(R.id.nav_drawer_item_extracontainer);
            container.mIconLayout = (RelativeLayout) view.findViewById(R.id.nav_drawer_item_icon_layout);
            container.mDescriptionLayout = (RelativeLayout) view.findViewById(R.id.nav_drawer_item_description_layout);
            container.mActionItemlayout = (LinearLayout) view.findViewById(R.id.nav_drawer_item_action_icon_layout);
            container.mProgressBar = (ProgressBar) view.findViewById(R.id.nav_drawer_syncstate_progress);

            view.setTag(container);
        } else {
            view = convertView;
            container = (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) convertView.getTag();
        }

        try {
            // Views that only some rows show are reset first, because a recycled row may still
            // have them visible.
            container.mIconProgress.setVisibility(View.INVISIBLE);

            container.mActionItemlayout.setVisibility(View.GONE);
            container.mProgressBar.setVisibility(View.GONE);
            container.mCreationDate.setVisibility(View.GONE);

            WorkstepDocument workstep = WorkstepDocumentHandler.mWorkstepDocument;
            EnvelopeDocumentInformation envelopeDocumentInfo = mItems.get(position);

            try {
                // Maps page 0 of this document's reference to an overall index, so the first-page
                // thumbnail can be fetched.
                int pageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(
                        0,
                        envelopeDocumentInfo.getDocRefNumber());
                BitmapDrawable thumbnail = WorkstepDocumentHandler.mWorkstepDocument.getThumbnailForIndex(pageIndex);
                if (thumbnail != null) {
                    ViewGroup.LayoutParams params = container.mIcon.getLayoutParams();

                    // Thumbnail size is multiplied by screen density, then capped at 30% of the
                    // drawer content width (drawer size minus sidebar minus padding on both
                    // sides), keeping the aspect ratio. Example at density 1: drawer 300, sidebar
                    // 50 and padding 10 give a cap of 69, and a 100 x 140 thumbnail becomes 69 x
                    // about 97.
                    float thumbHeight = thumbnail.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
                    float thumbWidth = thumbnail.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;
                    float maxWidth = (AppContext.mResources.getDimension(R.dimen.drawer_size)
                            - AppContext.mResources.getDimension(R.dimen.drawer_sidebar)
                            - AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding) * 2)
                            * 0.3f;
                    if (thumbWidth > maxWidth) {
                        thumbHeight = thumbHeight / (thumbWidth / maxWidth);
                        thumbWidth = maxWidth;
                    }
                    params.height = Math.round(thumbHeight);
                    params.width = Math.round(thumbWidth);
                    container.mIcon.setLayoutParams(params);
                    container.mIcon.requestLayout();
                    container.mIcon.setImageDrawable(thumbnail);
                } else {
                    // Without a thumbnail the icon gets a transparent image and wrap-content size,
                    // which clears any size left by a recycled row.
                    ViewGroup.LayoutParams params = container.mIcon.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    container.mIcon.setImageDrawable(ContextCompat.getDrawable(AppContext.mContext, R.drawable.icon_transparent));
                    container.mIcon.setLayoutParams(params);
                    container.mIcon.requestLayout();
                }
                container.mIcon.setBackgroundColor(Color.BLACK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            container.mName.setVisibility(View.VISIBLE);
            container.mName.setText(envelopeDocumentInfo.getDocRefNumber() + ": " + envelopeDocumentInfo.getDocumentName());
            // The required marker shows only for non-optional documents, and disabled documents
            // get gray names.
            container.mRequired.setVisibility(envelopeDocumentInfo.isOptionalDocument() ? View.GONE : View.VISIBLE);
            container.mName.setTextColor(envelopeDocumentInfo.isEnabled() ? Color.BLACK : Color.LTGRAY);

            try {
                if (isWorkstepFinishedOrRejected(workstep)) {
                    container.mOpenTasks.setVisibility(View.GONE);
                } else {
                    container.mOpenTasks.setVisibility(View.VISIBLE);
                    container.mOpenTasks.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_editable));
                    container.mOpenTasks.setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_editable),
                            null,
                            null,
                            null);

                    int amountOfTotalTasks = 0;
                    int unfinishedTasks = 0;
                    // Counts this document's tasks, skipping read-agreement tasks. For example, 5
                    // matching tasks of which 2 are completed give 3 unfinished and 5 total,
                    // passed to the format string in that order.
                    for (Task task : workstep.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                        // read agreement tasks are not counted
                        if (task.getDocRefNumber() == envelopeDocumentInfo.getDocRefNumber()
                                && task.mType != TaskType.ReadAgreement) {
                            amountOfTotalTasks++;
                            if (!task.isCompleted()) {
                                unfinishedTasks++;
                            }
                        }
                    }
                    String tasksNumText = String.format(AppContext.mResources.getString(R.string.tasklistentries),
                            unfinishedTasks,
                            amountOfTotalTasks);
                    // The leading space separates the text from the drawable set to its left.
                    container.mOpenTasks.setText(" " + tasksNumText);
                }
            } catch (Exception ex) {
                // Any failure while counting, including a missing workstep or task list, hides the
                // task count.
                container.mOpenTasks.setVisibility(View.GONE);
            }

            try {
                int attachmentNum = 0;
                // Counts attachments whose reference number matches this document.
                for (Attachment attachment : workstep.mWorkstepInfo.mAttachments) {
                    if (attachment.getDocRefNumber() == envelopeDocumentInfo.getDocRefNumber()) {
                        attachmentNum++;
                    }
                }
                container.mHasAttachment.setVisibility((attachmentNum > 0) ? View.VISIBLE : View.GONE);
                // The expire-date text view shows the attachment count in every row where counting
                // succeeds.
                container.mExpireDate.setVisibility(View.VISIBLE);
                container.mExpireDate.setText(
                        String.format(
                                AppContext.mResources.getString(R.string.attachmententries),
                                attachmentNum));
                int attachmentColor = ContextCompat.getColor(AppContext.mContext, R.color.attachment_indicator_color);
                container.mHasAttachment.setColorFilter(attachmentColor);
            } catch (Exception ex) {
                // If the attachment list can't be read, both the indicator and the count text are
                // hidden.
                container.mHasAttachment.setVisibility(View.GONE);
                container.mExpireDate.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public EnvelopeDocumentInformation getItem(int index) {
        // Positions outside the list return null instead of throwing.
        if (index >= 0 && index < mItems.size()) {
            return mItems.get(index);
        }
        return null;
    }

    @Override
    public int getCount() {
        return (mItems != null) ? mItems.size() : -1;
    }
}
