/*
 * Feeds an ExpandableListView in the navigation drawer, with one group row per folder (a
 * WorkstepDocumentList) and one child row per workstep document in it. Two lists are kept: mItems
 * is what the list shows and mItemsBackup is a shallow copy of the full data. Filtering always
 * reads the backup, and stopSearching copies it back into mItems. Expanding a group sets
 * mModeWorkstep and mCurShownGroup, so that getGroupView draws every other group as an empty
 * FrameLayout unless folders are combined. A category filter and shared preferences control which
 * groups and buttons appear.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.TaskType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.GroupIndicatorListener;
import com.evberel.helper.listeners.NavigationDrawerTitleStripListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerGroupItemContainer;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerItemContainer;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * The ArrayAdapter base is built without items and supplies the context, notifyDataSetChanged and
 * the Filterable plumbing. All rows are read from mItems through the ExpandableListAdapter methods
 * below.
 */
@SuppressLint("ViewConstructor")
public class NavigationDrawerWorkstepAdapter extends ArrayAdapter<WorkstepDocumentList> implements ExpandableListAdapter
{
    /**
     * Set to true in onGroupExpanded and to false in onGroupCollapsed. Together with
     * mCurShownGroup it decides whether getGroupView hides the groups that are not expanded.
     */
    private boolean mModeWorkstep = false;
    private WorkstepListListener mListener;
    /**
     * Created once in the constructor and handed out by getFilter; its results replace mItems only
     * while a search is running.
     */
    private NavigationDrawerWorkstepFilter mFilter;
    /**
     * Read from preferences in checkSharedPrefs; the sync icon on a child row also needs a
     * syncable document and a client app.
     */
    private boolean mSyncButtonEnabled;
    /**
     * Set by startSearching and cleared by stopSearching. While it is true, the expand and
     * collapse callbacks are ignored, delete buttons are hidden, groups auto-expand, and the
     * public setItemList updates only the backup.
     */
    private boolean mSearchInProgress = false;
    /**
     * Set by publishResults when the filter matched nothing; getGroupView then turns the single
     * placeholder group into a "no workstep found" hint.
     */
    private boolean mSearchReturnedNothing = false;
    /**
     * Adapter position of the expanded folder, or -1 when none is shown; setShownGroup maps
     * filtered positions back to backup positions.
     */
    private int mCurShownGroup = -1;
    /**
     * The list currently displayed; during a search it holds newly built per-folder lists that
     * contain only the matching worksteps.
     */
    private ArrayList<WorkstepDocumentList> mItems;
    /**
     * Shallow copy of the full folder list. It is the only input to performFiltering and is what
     * stopSearching restores.
     */
    public ArrayList<WorkstepDocumentList> mItemsBackup;

    /**
     * Categories whose folders are hidden; built by setCategoryFiltering from the flags that are
     * false.
     */
    private ArrayList<FolderCategory> mCategoryFilter;
    private NavigationDrawerTitleStripListener mTitleStripListener;
    private GroupIndicatorListener mGroupIndiListener;
    /**
     * When true, expanding a folder leaves the other groups visible and does not touch the title
     * strip or the handler's last folder index. startSearching forces it to true; checkSharedPrefs
     * resets it from preferences.
     */
    private boolean mCombineFolderList;

    public NavigationDrawerWorkstepAdapter(ArrayList<WorkstepDocumentList> items, WorkstepListListener listener)
    {
        // Context and group layout only; the adapter's data comes from mItems, not from the
        // ArrayAdapter store.
        super(AppContext.mCurrentActivity, R.layout.nav_drawer_group_item);

        // setItemList stores the list and snapshots it into mItemsBackup, so the filter has data
        // from the start.
        if(items != null)
        {
            setItemList(items);
        }
        else
        {
            // A null input becomes one empty folder list, so getGroupCount returns 1 and the
            // drawer still has a group to draw.
            items = new ArrayList<WorkstepDocumentList>();
            items.add(new WorkstepDocumentList());
            setItemList(items);
        }

        mListener = listener;
        mFilter = new NavigationDrawerWorkstepFilter();

        // Reads the sync-button and combine-folder preferences; no title strip listener is
        // attached yet, so only the fields change.
        checkSharedPrefs();
    }

    /**
     * Builds a workstep row. Views are reused through a tagged NavigationDrawerItemContainer, and
     * every visibility, colour, size and listener is set again on each call so a recycled row
     * shows nothing of its previous document. Rows of type -1 get only name, icon and plain
     * background. Real worksteps get a thumbnail or icon, read/unread border, sync and delete
     * buttons, status and task counts (client app only), dates and selection highlight. Any
     * exception leaves the row half-filled and removes its click listeners.
     */
    @SuppressLint({"InflateParams", "NewApi"})
    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent)
    {
        NavigationDrawerItemContainer container;

        // A recycled FrameLayout has no container tag, because getGroupView returns bare
        // FrameLayouts for hidden groups, so it is handled like a null view and the item layout is
        // inflated fresh.
        if(convertView != null && convertView instanceof FrameLayout == false)
        {
            container = (NavigationDrawerItemContainer) convertView.getTag();
        }
        else
        {
            // Inflated without a parent; the list attaches the view itself.
            convertView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_item, null);

            container = new NavigationDrawerItemContainer();
            container.mDrawerItemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_container);
            container.mIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_item_icon);
            container.mIconProgress = (ImageView) convertView.findViewById(R.id.nav_drawer_item_progress);
            container.mSync = (ImageView) convertView.findViewById(R.id.nav_drawer_item_sync);
            container.mDelete = (ImageView) convertView.findViewById(R.id.nav_drawer_item_delete);
            container.mHasAttachment = (ImageView) convertView.findViewById(R.id.nav_drawer_has_attachments);
            container.mName = (TextView) convertView.findViewById(R.id.nav_drawer_item_name);
            container.mRequired = (TextView) convertView.findViewById(R.id.nav_drawer_item_reqired_flag);
            container.mOpenTasks = (TextView) convertView.findViewById(R.id.nav_drawer_item_opentasks);
            container.mCreationDate = (TextView) convertView.findViewById(R.id.nav_drawer_item_creationdate);
            container.mExpireDate = (TextView) convertView.findViewById(R.id.nav_drawer_item_expiredate);
            container.mTitleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
            container.mExtraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_extracontainer);
            container.mIconLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_icon_layout);
            container.mDescriptionLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_description_layout);

            container.mProgressBar = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);
            // Tints the horizontal progress drawable once per inflated row, not on every bind.
            if(container.mProgressBar != null && container.mProgressBar.getProgressDrawable() != null)
            {
                container.mProgressBar.getProgressDrawable().setColorFilter(androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal), PorterDuff.Mode.SRC_IN);
            }

            // The container rides on the view tag so the next reuse skips all the findViewById
            // lookups.
            convertView.setTag(container);
        }

        try
        {
            // The nav drawer item gives the display name, required flag, icon resource and type
            // for this position; an exception here goes to the outer catch.
            NavigationDrawerItem item = mItems.get(groupPosition).getWorkstepNavDrawerItem(childPosition);

            container.mName.setText(item.getName());

            if(item.isRequired() == false)
            {
                container.mRequired.setVisibility(View.GONE);
            }
            else
            {
                container.mRequired.setVisibility(View.VISIBLE);
                container.mRequired.bringToFront();
            }

            // Generic icon for this item, used as the fallback whenever no thumbnail can be shown.
            Drawable icon = androidx.core.content.ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
            // Reset first because a recycled row may still show the progress icon or the
            // attachment marker of another document.
            container.mIconProgress.setVisibility(View.GONE);
            container.mHasAttachment.setVisibility(View.GONE);

            // Type -1 marks an entry without workstep data: the extra container is hidden, no
            // listeners are set, and control falls through to the final return.
            if(item.getType() == -1)
            {
                container.mExtraContainer.setVisibility(View.GONE);
                container.mName.setTextColor(Color.BLACK);
                container.mIcon.setImageDrawable(icon);
                container.mName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                int color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
                container.mDrawerItemContainer.setBackgroundColor(color);
            }
            else
            {
                container.mExtraContainer.setVisibility(View.VISIBLE);
                // The document at the same child position; the click listeners below capture it,
                // so they act on this document even after the row is rebound.
                final WorkstepDocument workstepDoc = mItems.get(groupPosition).get(childPosition);

                try
                {
                    BitmapDrawable bitmapDraw = workstepDoc.getFirstThumbnailBitmap();
                    if(bitmapDraw != null)
                    {
                        ViewGroup.LayoutParams layoutparams = container.mIcon.getLayoutParams();
                        // Intrinsic size times screen density gives the target size in pixels
                        // before the width cap.
                        float height = bitmapDraw.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
                        float width = bitmapDraw.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;

                        // The cap is 30% of the usable drawer width: drawer minus sidebar minus
                        // padding on both sides. For example, 320 − 56 − 2 × 8 = 248 px, capped to
                        // 74.4 px. A 100×140 thumbnail at density 2 becomes 200×280. Then div =
                        // 200 / 74.4 ≈ 2.69, so the height drops to about 104 and the width to
                        // 74.4. Rounded, that is 74×104, with the aspect ratio kept.
                        float max_width = AppContext.mResources.getDimension(R.dimen.drawer_size) -
                                AppContext.mResources.getDimension(R.dimen.drawer_sidebar) -
                                AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding) * 2;

                        max_width = max_width * 0.3f;
                        if(width > max_width)
                        {
                            float div = width / max_width;
                            height /= div;
                            width = max_width;
                        }

                        layoutparams.height = Math.round(height);
                        layoutparams.width = Math.round(width);
                        container.mIcon.setLayoutParams(layoutparams);
                        container.mIcon.requestLayout();
                        container.mIcon.setImageDrawable(bitmapDraw);

                        // The attachment marker is only shown next to a real thumbnail; the
                        // fallback paths below hide it.
                        if(workstepDoc.mWorkstepInfo != null)
                        {
                            if((workstepDoc.mWorkstepInfo.mAttachments != null) && (workstepDoc.mWorkstepInfo.mAttachments.isEmpty() == false))
                            {
                                int color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.attachment_indicator_color);
                                container.mHasAttachment.setColorFilter(color);
                                container.mHasAttachment.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else
                    {
                        // Without a thumbnail the size goes back to wrap_content, because a
                        // recycled row may still carry the fixed size of an earlier thumbnail.
                        ViewGroup.LayoutParams layoutparams = container.mIcon.getLayoutParams();
                        layoutparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutparams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

                        container.mIcon.setImageDrawable(icon);
                        container.mHasAttachment.setVisibility(View.GONE);
                        container.mIcon.setLayoutParams(layoutparams);
                        container.mIcon.requestLayout();
                    }
                }
                catch(Exception e)
                {
                    // Any failure while loading or scaling the thumbnail falls back to the generic
                    // icon with no attachment marker.
                    container.mIcon.setImageDrawable(icon);
                    container.mHasAttachment.setVisibility(View.GONE);
                }

                int pad;
                // The icon background shows through the padding as a coloured frame, and its
                // colour and width mark the document as unread or read.
                if(workstepDoc.mHasNotBeenViewedAlready)
                {
                    container.mIcon.setBackgroundColor(androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_unread_workstep_indicator_color));
                    pad = AppContext.mResources.getDimensionPixelSize(R.dimen.unread_workstep_thumbnail_border);
                }
                else
                {
                    container.mIcon.setBackgroundColor(androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_read_workstep_indicator_color));
                    pad = AppContext.mResources.getDimensionPixelSize(R.dimen.read_workstep_thumbnail_border);
                }
                container.mIcon.setPadding(pad, pad, pad, pad);

                int color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);
                // The sync icon needs all three conditions; INVISIBLE keeps its space so the other
                // icons do not shift between rows.
                if(this.mSyncButtonEnabled && workstepDoc.isSyncable() && AppContext.isClientApp())
                {
                    container.mSync.setVisibility(View.VISIBLE);
                }
                else
                {
                    container.mSync.setVisibility(View.INVISIBLE);
                }
                container.mSync.setColorFilter(color);

                // Only the client app shows the status line, the task count and the expiration
                // date.
                if(AppContext.isClientApp() == true)
                {
                    String openTasks = "";
                    try
                    {
                        // A finished count above zero wins over a rejected count. If the info, the
                        // status map or an entry is missing, the cast or intValue throws and the
                        // catch below hides the status line.
                        Integer numberOfFinished = (Integer)workstepDoc.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished);
                        if(numberOfFinished.intValue() > 0)
                        {
                            openTasks = AppContext.mResources.getString(R.string.workstep_finished);
                            icon = androidx.core.content.ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_finished);
                            color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_finished);
                            container.mOpenTasks.setTextColor(color);
                            container.mOpenTasks.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            Integer numberOfRejected = (Integer)workstepDoc.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected);
                            if(numberOfRejected.intValue() > 0)
                            {
                                openTasks = AppContext.mResources.getString(R.string.workstep_rejected);
                                icon = androidx.core.content.ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_rejected);
                                color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_rejected);
                                container.mOpenTasks.setTextColor(color);
                                container.mOpenTasks.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                icon = androidx.core.content.ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_list_editable);
                                color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_editable);
                                container.mOpenTasks.setTextColor(color);
                                container.mOpenTasks.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // A null icon clears any compound drawable left on a recycled row.
                        icon = null;
                        container.mOpenTasks.setVisibility(View.GONE);
                    }

                    // openTasks is still empty in the editable case and after a failed status
                    // lookup. In both cases the task counts fill in the text; a failure while
                    // counting reaches the outer catch.
                    if(openTasks.equals("") == true)
                    {
                        // number of open/visible tasks
                        Iterator<Task> tasks = workstepDoc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().iterator();
                        // Counts tasks that are not completed, leaving out ReadAgreement tasks,
                        // which are never shown. With five tasks, one of them the agreement and
                        // two others completed, the count is 2.
                        int openTasksCounter = 0;
                        Task curTask;
                        while (tasks.hasNext()) {
                            curTask = tasks.next();
                            if (curTask.isCompleted() == false && curTask.mType != TaskType.ReadAgreement)
                            {
                                openTasksCounter++;
                            }
                        }

                        // overall number of tasks (without the agreement task which is not visible at all)
                        int overallNumberOfTasks = workstepDoc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().size();
                        // The overall total also leaves out the agreement task, so the example
                        // above is formatted as 2 of 4.
                        if (workstepDoc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask() != null) {
                            overallNumberOfTasks--;
                        }
                        openTasks = String.format(AppContext.mResources.getString(R.string.tasklistentries),openTasksCounter, overallNumberOfTasks);
                    }

                    // The leading space keeps the text off the status icon drawn at its start.
                    container.mOpenTasks.setText(" " + openTasks);
                    container.mOpenTasks.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);

                    // Shows the "forever" text for unlimited worksteps, otherwise the expiration
                    // date, and an empty value when there is no workstep info.
                    String workstepExpirationDate = workstepDoc.mWorkstepInfo != null ? (workstepDoc.mWorkstepInfo.isForever() ? AppContext.mResources.getString(R.string.forever_expiration_date) : workstepDoc.mWorkstepInfo.getExpirationDate()) : "";
                    String expireDate = String.format(AppContext.mResources.getString(R.string.expiration_date), workstepExpirationDate);
                    SpannableString text = new SpannableString(expireDate);
                    // Underlines only the label part up to the first colon and leaves the value
                    // plain.
                    text.setSpan(new UnderlineSpan(), 0, expireDate.indexOf(":"), 0);
                    container.mExpireDate.setText(text);
                }
                else
                {
                    // Outside the client app, both status and expiration lines are hidden; the
                    // expiration colour is still set below.
                    container.mOpenTasks.setVisibility(View.GONE);
                    container.mExpireDate.setVisibility(View.GONE);
                }

                // Dereferences mWorkstepInfo without a check; a null info ends in the outer catch
                // with the row's listeners cleared.
                String creationDate = workstepDoc.mWorkstepInfo.getCreationDate();
                if(TextUtils.isEmpty(creationDate) == false)
                {
                    creationDate = String.format(AppContext.mResources.getString(R.string.creation_date), creationDate);
                    container.mCreationDate.setVisibility(View.VISIBLE);
                    SpannableString text = new SpannableString(creationDate);
                    text.setSpan(new UnderlineSpan(), 0, creationDate.indexOf(":"), 0);
                    container.mCreationDate.setText(text);
                }
                else
                {
                    container.mCreationDate.setVisibility(View.GONE);
                    container.mCreationDate.setText("");
                }


                // The expiration line turns to the warning colour once the workstep expires soon;
                // getGroupView uses the same test for the folder marker.
                if(workstepDoc.mWorkstepInfo.expiresSoon() == true)
                {
                    color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_expires_soon);
                    container.mExpireDate.setTextColor(color);
                }
                else
                {
                    color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.folder_workstep_count_color);
                    container.mExpireDate.setTextColor(color);
                }

                color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);

                // During a search, the delete button is both hidden and made unclickable.
                container.mDelete.setVisibility(this.mSearchInProgress == true ? View.GONE : View.VISIBLE);
                container.mDelete.setClickable(this.mSearchInProgress == true ? false : true);
                // A new listener is set on every bind and replaces the one left on a recycled row;
                // it hands the captured document to the listener given in the constructor.
                container.mDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SIGNificantLog.d("ich remove workstep: " + workstepDoc.getWorkstepId());
                        NavigationDrawerWorkstepAdapter.this.mListener.onRemoveWorkstepSelected(workstepDoc);
                    }
                });
                container.mDelete.setColorFilter(color);

                container.mSync.setClickable(true);
                container.mSync.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Redraws right away after requesting the sync so the row can show any
                        // state the sync changed.
                        NavigationDrawerWorkstepAdapter.this.mListener.onSyncWorkstepSelected(workstepDoc, PostSyncAction.ShowWorkstepListDialog);
                        NavigationDrawerWorkstepAdapter.this.notifyDataSetChanged();
                    }
                });

                // Identity comparison: only the very object held as the current workstep is shown
                // in bold italic with the selected background.
                if(workstepDoc == NavigationDrawer.getAktWorkstep())
                {
                    container.mName.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                    color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_workstep_selected);
                }
                else
                {
                    container.mName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
                }

                container.mDrawerItemContainer.setBackgroundColor(color);
                // Hidden again here because the progress icon must never stay visible on a fully
                // bound workstep row.
                container.mIconProgress.setVisibility(View.GONE);

                return convertView;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Listeners are cleared so a row that failed to bind cannot delete or sync the
            // document it showed before.
            container.mDelete.setOnClickListener(null);
            container.mSync.setOnClickListener(null);
            return convertView;
        }

        // Reached by the type -1 rows, which return here instead of inside the branch.
        return convertView;
    }

    @Override
    public int getGroupCount()
    {
        // A null list counts as zero groups instead of throwing.
        if(mItems == null)
        {
            return 0;
        }

        return mItems.size();
    }

    @Override
    public int getChildrenCount(int pos)
    {
        int size = 0;

        // Out-of-range or empty cases report zero children.
        if(mItems != null && mItems.size() != 0 && pos < mItems.size())
        {
            size = mItems.get(pos).getSize();
        }

        return size;
    }

    @Override
    public Object getGroup(int pos)
    {
        Object group = null;

        // Returns null for an index past the end of the list, so callers must check before
        // casting.
        if(mItems != null && mItems.size() != 0 && pos < mItems.size())
        {
            group = mItems.get(pos);
        }

        return group;
    }

    @Override
    public Object getChild(int pos_group, int pos_child)
    {
        Object child = null;

        // Both positions are checked against the sizes; a miss yields null.
        if((mItems != null && mItems.size() != 0) &&
                (pos_group < mItems.size()) &&
                (pos_child < mItems.get(pos_group).getSize()))
        {
            child = mItems.get(pos_group).get(pos_child);
        }

        return child;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Positions serve as ids, so the ids change whenever filtering reorders or drops folders.
        return groupPosition;
    }

    @Override
    public long getChildId(int pos_group, int pos_child)
    {
        return pos_child;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every workstep row can be selected, including the type -1 entries.
        return true;
    }

    /**
     * Builds a folder header, or an empty FrameLayout when the group must be hidden. Hiding
     * happens in two cases: in workstep mode when another folder is the shown one, or when the
     * folder's category is filtered out outside a search. During a search, groups are expanded
     * automatically. A search with no result turns the header into a hint.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int pos, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // With folder 2 expanded and folders not combined, mCurShownGroup is 2. Folders 0, 1 and 3
        // come back as empty frames, so only folder 2 and its worksteps remain on screen.
        if((pos != mCurShownGroup) && (mCurShownGroup != -1) && mModeWorkstep && !mCombineFolderList)
        {
            return new FrameLayout(AppContext.mCurrentActivity);
        }

        // Read on every call, so a change to the category preference takes effect on the next
        // redraw.
        boolean enableFolderCategory = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));

        if(this.mSearchInProgress == true)
        {
            // Expands when the filter dropped some folders or when there is only one folder. An
            // unfiltered multi-folder result stays as it was.
            if((mItems != null && mItemsBackup != null) && ((mItems.size() != mItemsBackup.size()) || (mItemsBackup.size() == 1)))
            {
                ((ExpandableListView) parent).expandGroup(pos);
            }
        }
        else
        {
            // implements folder category filter
            if(enableFolderCategory == true && mCategoryFilter != null && mCategoryFilter.isEmpty() == false)
            {
                // Only the category is compared: a folder whose category is in mCategoryFilter is
                // collapsed if open and replaced by an empty frame.
                Folder folder = mItems.get(pos).getFolder();

                boolean filtered = false;
                for (FolderCategory filter : mCategoryFilter) {
                    if (filter.equals(folder.getCategory()) == true) {
                        filtered = true;
                        break;
                    }
                }

                if(filtered == true)
                {
                    if(isExpanded == true)
                    {
                        ((ExpandableListView) parent).collapseGroup(pos);
                    }

                    return new FrameLayout(AppContext.mCurrentActivity);
                }
            }
        }

        NavigationDrawerGroupItemContainer container;

        // Bare FrameLayouts returned for hidden groups carry no container tag, so they are never
        // reused and a fresh header is inflated.
        if(convertView != null && convertView instanceof FrameLayout == false)
        {
            container = (NavigationDrawerGroupItemContainer) convertView.getTag();
        }
        else
        {
            convertView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_group_item, null);

            container = new NavigationDrawerGroupItemContainer();
            container.mGroupItemContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_group_item_container);
            container.mNameLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_group_name_layout);
            container.mIndicators = (LinearLayout) convertView.findViewById(R.id.nav_drawer_group_indicators);
            container.mDescription = (LinearLayout) convertView.findViewById(R.id.nav_drawer_group_description);
            container.mCategoryLabel = (ImageView) convertView.findViewById(R.id.nav_drawer_group_category_label);
            container.mDeleteAfter = (ImageView) convertView.findViewById(R.id.nav_drawer_group_delete_after);
            container.mExpiresSoon = (ImageView) convertView.findViewById(R.id.nav_drawer_group_expires_soon);
            container.mName = (TextView) convertView.findViewById(R.id.nav_drawer_group_name);
            container.mNumberDocuments = (TextView) convertView.findViewById(R.id.nav_drawer_group_number_worksteps);
            container.mNumberUnreadDocuments = (TextView) convertView.findViewById(R.id.nav_drawer_group_unread_document_count);

            convertView.setTag(container);
        }

        try
        {
            WorkstepDocumentList wsList;
            Folder folderData;

            // publishResults has replaced the list with one empty placeholder folder; its header
            // shows the hint texts and hides the category label and indicators.
            if((this.mSearchInProgress == true) && (this.mSearchReturnedNothing == true))
            {
                String text = AppContext.mResources.getString(R.string.hint_no_workstep_found);
                container.mName.setText(text);

                text = AppContext.mResources.getString(R.string.hint_no_workstep_found_help);
                container.mNumberDocuments.setText(text);

                container.mCategoryLabel.setVisibility(View.GONE);
                container.mIndicators.setVisibility(View.GONE);

                return convertView;
            }
            else
            {
                wsList = mItems.get(pos);
                folderData = wsList.getFolder();
                container.mIndicators.setVisibility(View.VISIBLE);
            }

            container.mName.setText(folderData.getName());

            int color = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);

            // Marks folders whose worksteps are deleted after finishing; INVISIBLE keeps the
            // indicator row aligned.
            if(wsList.getFolder().isDeletedAfterFinish() == true)
            {
                container.mDeleteAfter.setVisibility(View.VISIBLE);
            }
            else
            {
                container.mDeleteAfter.setVisibility(View.INVISIBLE);
            }
            container.mDeleteAfter.setColorFilter(color);

            int backgroundColor;
            // Highlights the folder that holds the currently open workstep.
            if(wsList.contains(NavigationDrawer.getAktWorkstep()) == true)
            {
                backgroundColor = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_workstep_selected);
            }
            else
            {
                backgroundColor = androidx.core.content.ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_background_color);
            }
            container.mGroupItemContainer.setBackgroundColor(backgroundColor);

            // The standalone app shows only the total. Other builds append the finished and
            // rejected counts from the same list.
            String numberDocs = String.format(AppContext.mResources.getString(R.string.number_worksteps), wsList.getSize());
            if(AppContext.isStandaloneApp() == true)
            {
                container.mNumberDocuments.setText(numberDocs);
            }
            else
            {
                String numberDocsRejFin = String.format(AppContext.mResources.getString(R.string.number_worksteps_finished_rejected),
                        wsList.getNumberOfFinishedWorksteps(), wsList.getNumberOfRejectedWorksteps());
                container.mNumberDocuments.setText(numberDocs + numberDocsRejFin);
            }

            boolean expire_soon = false;
            WorkStepInformation info;
            // Stops at the first workstep that expires soon; worksteps without info are skipped.
            for(WorkstepDocument doc : wsList.getWorksteps())
            {
                info = doc.mWorkstepInfo;
                if(info != null && info.expiresSoon() == true)
                {
                    expire_soon = true;
                    break;
                }
            }

            if(expire_soon == true)
            {
                container.mExpiresSoon.setVisibility(View.VISIBLE);
            }
            else
            {
                container.mExpiresSoon.setVisibility(View.INVISIBLE);
            }
            container.mExpiresSoon.setColorFilter(color);

            FolderCategory category = folderData.getCategory();
            color = category.getColor();
            // A category colour of 0 means no label, and the label is also hidden when categories
            // are switched off in preferences.
            if(color != 0 && enableFolderCategory == true)
            {
                container.mCategoryLabel.setVisibility(View.VISIBLE);
                container.mCategoryLabel.setColorFilter(color);
            }
            else
            {
                container.mCategoryLabel.setVisibility(View.GONE);
            }

            //Get number of unread worksteps from this folder
            int numUnreadWorksteps = wsList.getNumberOfUnreadWorksteps();

            // The unread badge is hidden at zero, but its text is always set so a recycled header
            // never shows a stale number.
            if(numUnreadWorksteps > 0)
            {
                container.mNumberUnreadDocuments.setVisibility(View.VISIBLE);
            }
            else
            {
                container.mNumberUnreadDocuments.setVisibility(View.GONE);
            }

            container.mNumberUnreadDocuments.setText(String.valueOf(numUnreadWorksteps));
        }
        catch(Exception e)
        {
            // A failure leaves the header partly bound but still returns it.
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        // Skipped during a search so the automatic expansions done by getGroupView do not switch
        // to workstep mode or move the shown group.
        if(this.mSearchInProgress == true)
        {
            return;
        }

        mModeWorkstep = true;
        mCurShownGroup = groupPosition;

        SIGNificantLog.d("expand: " + groupPosition);

        if(!mCombineFolderList)
        {
            // The shared handler remembers the open folder index only when folders are not
            // combined.
            NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = groupPosition;
            if(mTitleStripListener != null)
            {
                // The title strip is hidden while a single folder is open and shown again on
                // collapse.
                mTitleStripListener.handleTitleStripVisibility(false);
            }
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition)
    {
        // Ignored during a search, like onGroupExpanded.
        if(this.mSearchInProgress == true)
        {
            return;
        }

        mModeWorkstep = false;
        mCurShownGroup = -1;

        SIGNificantLog.d("collapse: " + groupPosition);

        // Clears the handler's remembered folder only if it is the one being collapsed.
        if (groupPosition == NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex)
        {
            NavigationDrawerHandler.sharedInstance().mLastDisplayedFolderIndex = -1;
        }

        if(!mCombineFolderList)
        {
            if(mTitleStripListener != null)
            {
                mTitleStripListener.handleTitleStripVisibility(true);
            }
        }
    }

    /**
     * Public entry point: it always refreshes the backup, and it replaces the shown list only when
     * no search is running.
     */
    public void setItemList(ArrayList<WorkstepDocumentList> items)
    {
        setItemList(items, false);
    }

    /**
     * With dontBackup false, a list arriving during a search refreshes only mItemsBackup. The
     * filtered view stays until stopSearching copies the new backup in. With dontBackup true, used
     * by publishResults, only mItems changes and the full data survives.
     */
    private void setItemList(ArrayList<WorkstepDocumentList> items, boolean dontBackup)
    {
        if(dontBackup == false)
        {
            // Shallow copy: the list object is new, but the folder lists inside are shared with
            // the caller.
            this.mItemsBackup = new ArrayList<WorkstepDocumentList>(items);

            if(this.mSearchInProgress == false)
            {
                this.mItems = items;
            }
        }
        else
        {
            this.mItems = items;
        }
    }

    public boolean isModeWorkstep()
    {
        return mModeWorkstep;
    }

    public void setModeWorkstep(boolean modeWorkstep)
    {
        this.mModeWorkstep = modeWorkstep;
    }

    /**
     * Reloads both preference flags and shows the title strip again. It is called from the
     * constructor and from stopSearching, which relies on it to undo the forced
     * mCombineFolderList.
     */
    public void checkSharedPrefs()
    {
        try
        {
            mSyncButtonEnabled = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_sync_button), AppContext.mResources.getBoolean(R.bool.pref_default_show_sync_button));
            mCombineFolderList = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_combine_folder), AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
        }
        catch(Exception ex)
        {
            // If reading preferences throws, the sync button stays available and folders are not
            // combined.
            this.mSyncButtonEnabled = true;
            this.mCombineFolderList = false;
        }

        if(this.mTitleStripListener != null)
        {
            mTitleStripListener.handleTitleStripVisibility(true);
        }
    }

    /**
     * Starts a search session: folders are combined so no group hides the others, the full list is
     * snapshotted as the filter source, and the shown group is cleared.
     */
    public void startSearching()
    {
        this.mSearchInProgress = true;
        this.mCombineFolderList = true;

        if(mItems != null)
        {
            // Taken from mItems because the filter must work on what was displayed when the search
            // started.
            this.mItemsBackup = new ArrayList<WorkstepDocumentList>(mItems);
        }

        this.mCurShownGroup = -1;

        if(this.mTitleStripListener != null)
        {
            this.mTitleStripListener.handleTitleStripVisibility(true);
        }

        notifyDataSetChanged();
    }

    public void stopSearching()
    {
        // Must run first so mCombineFolderList returns to its preference value after
        // startSearching forced it on.
        checkSharedPrefs();

        this.mSearchInProgress = false;
        this.mSearchReturnedNothing = false;

        if(mItemsBackup != null)
        {
            // A fresh copy, so later changes to mItems never alter the backup list object.
            mItems = new ArrayList<>(mItemsBackup);
        }

        notifyDataSetChanged();
    }

    public void setShownGroup(int group)
    {
        // Out-of-range positions are ignored and mCurShownGroup keeps its previous value.
        if(group >= 0 && group < mItems.size())
        {
            if(this.mSearchInProgress == true)
            {
                // During a search the filtered folder is matched by equals against the backup, and
                // its backup index is stored. For example, filtered [B] over backup [A, B, C] maps
                // group 0 to 1; with no match the old value stays.
                WorkstepDocumentList wsList = (WorkstepDocumentList) getGroup(group);

                if(mItemsBackup != null)
                {
                    for(int i = 0; i < mItemsBackup.size(); i++)
                    {
                        if(wsList.equals(mItemsBackup.get(i)))
                        {
                            this.mCurShownGroup = i;
                            break;
                        }
                    }
                }
                else
                {
                    this.mCurShownGroup = group;
                }
            }
            else
            {
                this.mCurShownGroup = group;
            }
        }
    }

    public int getShownGroup()
    {
        return this.mCurShownGroup;
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        super.notifyDataSetInvalidated();
    }

    @Override
    public NavigationDrawerWorkstepFilter getFilter()
    {
        // Falls back to a new filter if the field is null, so callers always get an instance.
        return mFilter != null ? mFilter : new NavigationDrawerWorkstepFilter();
    }

    /**
     * The flags follow the order of FolderHandler.sFolderCategories, and false means hide. For
     * example, [true, false, true] hides folders of category 1. A null array keeps the current
     * filter.
     */
    public void setCategoryFiltering(boolean[] folder_category_filtering)
    {
        if(folder_category_filtering != null)
        {
            this.mCategoryFilter = new ArrayList<FolderCategory>();
            FolderCategoryList categories = FolderHandler.sFolderCategories;

            for(byte i = 0; i < folder_category_filtering.length; i++)
            {
                if(folder_category_filtering[i] == false)
                {
                    mCategoryFilter.add(categories.get(i));
                }
            }

            // Redraws so getGroupView applies the new category set.
            notifyDataSetChanged();
        }
    }

    public GroupIndicatorListener getGroupIndiListener()
    {
        return mGroupIndiListener;
    }

    public void setGroupIndiListener(GroupIndicatorListener listener)
    {
        this.mGroupIndiListener = listener;
    }

    public void setTitleStripListener(NavigationDrawerTitleStripListener titleListener)
    {
        mTitleStripListener = titleListener;
    }



    @Override
    public long getCombinedChildId(long groupId, long childId)
    {
        // The same id for every child and group, whatever the positions.
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId)
    {
        return 0;
    }

    /**
     * performFiltering runs on the Filter's worker thread and publishResults on the UI thread.
     * Matching worksteps are grouped into new per-folder lists, and mItemsBackup is never
     * modified.
     */
    public class NavigationDrawerWorkstepFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence text)
        {
            FilterResults results = new FilterResults();
            // The search text is lowercased with the display locale on Android N and later, the
            // same way each workstep name is, so the match ignores case.
            String searchName = text.toString().toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault());

            //Get the current list of worksteps
            if(mItemsBackup == null)
            {
                // Nothing to search yet: the results stay empty, and publishResults then shows the
                // hint.
                return results;
            }

            // Works on a copy so a backup replaced on the UI thread during filtering does not
            // change the loop below.
            ArrayList<WorkstepDocumentList> curItems = new ArrayList<WorkstepDocumentList>(mItemsBackup);

            if(curItems.isEmpty() == true)
            {
                return results;
            }

            //Check if they have entered a search string
            if(searchName == null || searchName.length() == 0)
            {
                //There is no search string so there is no filter applied
                results.count = curItems.size();
                // An empty search text returns every folder unchanged.
                results.values = curItems;
            }
            else
            {
                //Filter using the search string
                ArrayList<WorkstepDocumentList> filteredItems = new ArrayList<>();
                Folder tmpFolder;
                WorkstepDocumentList tmpList;
                // Each folder is rebuilt with only the worksteps whose name contains the text;
                // folders without a match are dropped. Searching "inv" keeps "Invoice 12" and
                // skips "Contract".
                for(WorkstepDocumentList curList : curItems)
                {
                    tmpFolder = curList.getFolder();
                    tmpList = new WorkstepDocumentList(tmpFolder);

                    for(WorkstepDocument curWsDoc : curList.getWorksteps())
                    {
                        if(curWsDoc.mWorkstepName.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).contains(searchName) == true)
                        {
                            // Guards against adding the same document twice to one folder's
                            // result.
                            if(tmpList.contains(curWsDoc) == false)
                            {
                                tmpList.add(curWsDoc);
                            }
                        }
                    }

                    // Empty folders are skipped, and so is a folder list already present by
                    // equals.
                    if(tmpList.isEmpty() == false && filteredItems.contains(tmpList) == false)
                    {
                        filteredItems.add(tmpList);
                    }
                }

                results.count = filteredItems.size();
                results.values = filteredItems;
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            try
            {
                // Results that arrive after stopSearching are discarded so they cannot overwrite
                // the restored list.
                if(mSearchInProgress == false)
                {
                    return;
                }

                if(results.count <= 0)
                {
                    // Zero matches become one empty placeholder folder, which getGroupView turns
                    // into the hint header.
                    mSearchReturnedNothing = true;

                    ArrayList<WorkstepDocumentList> notFoundPlaceholderList = new ArrayList<WorkstepDocumentList>();
                    notFoundPlaceholderList.add(new WorkstepDocumentList());

                    setItemList(notFoundPlaceholderList, true);
                }
                else
                {
                    mSearchReturnedNothing = false;
                    // Passes dontBackup true so the full list in mItemsBackup stays the source for
                    // the next search text.
                    setItemList((ArrayList<WorkstepDocumentList>) results.values, true);
                }

                if(mGroupIndiListener != null)
                {
                    // The expand arrow is hidden while the placeholder hint is shown.
                    mGroupIndiListener.setGroupIndicatorVisibility(mSearchReturnedNothing ? false : true);
                }

                notifyDataSetChanged();
            }
            catch(Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

}
