/*
 * Shows the pages of a workstep document as a horizontal list of thumbnails, with sticky envelope
 * headers, a highlight on the current page and per-page icons for open tasks. setWorkstep works
 * out the current position, where envelope dividers go and an empty width cache. It gathers the
 * tasks and starts a background thread that loads the thumbnails and passes them to setThumbnails
 * on the UI thread. A load generation counter, raised by reset and by each setWorkstep, drops
 * results from older loads. Item binding records measured widths that header binding then uses to
 * limit the envelope title width.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.ThumbnailClickListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> implements StickyRecyclerHeadersAdapter<ThumbnailAdapter.ThumbnailViewHolder> {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;
    /**
     * Static, so one listener is shared by every adapter instance; item holders read it on each
     * click.
     */
    private static ThumbnailClickListener sItemClickListener;
    /**
     * Alpha values for setImageAlpha on a 0–255 scale: 255 is fully opaque, 155 dims an indicator
     * whose tasks cannot be acted on now.
     */
    private final int DISABLED_TASK_INDICATOR_ALPHA = 155;
    private final int ENABLED_TASK_INDICATOR_ALPHA = 255;
    private ArrayList<Thumbnail> mThumbnails;
    private ArrayList<Task> mTasks;
    private WorkstepDocument mWorkstep;
    private int mCurPageNr;
    /**
     * Adapter positions that show an envelope divider, filled by setWorkstep from the envelope
     * page counts.
     */
    private ArrayList<Integer> mEnvelopeDividerIndices;
    /**
     * Measured item container widths by position; -1 or 0 means not measured yet, and the header
     * title width is summed from these.
     */
    private ArrayList<Integer> mItemWidths;
    /**
     * Each background thumbnail load captures this value and applies its result only if the value
     * is still unchanged.
     */
    private int mLoadGeneration;

    /**
     * reset gives empty lists and a null workstep, so getItemCount returns 0 and binding has
     * nothing to dereference until data arrives.
     */
    public ThumbnailAdapter() {
        super();

        reset();

        setHasStableIds(true);
    }

    /**
     * Writes the static field, so this replaces the listener for all instances.
     */
    public void setOnItemClickListener(ThumbnailClickListener itemClickListener) {
        sItemClickListener = itemClickListener;
    }

    /**
     * this() runs reset first. With no workstep, no headers are shown, page labels fall back to
     * position + 1 and no task icons appear.
     */
    public ThumbnailAdapter(ArrayList<Thumbnail> thumbnails) {
        this();

        mThumbnails = thumbnails;
        mEnvelopeDividerIndices = new ArrayList<>();
        mItemWidths = new ArrayList<>();

        setHasStableIds(true);
    }

    /**
     * A null document just resets the adapter again through setWorkstep.
     */
    public ThumbnailAdapter(WorkstepDocument wsDoc) {
        this();

        setWorkstep(wsDoc);

        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // mThumbnails is null only if the list constructor was given null.
        return mThumbnails != null ? mThumbnails.size() : 0;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only item holders are created here; header holders come from onCreateHeaderViewHolder.
        View view = AppContext
                .getLayoutInflater(true)
                .inflate(R.layout.thumbnail_entry, parent, false);

        // here we can do also differe viewHolders via the viewType parameter
        return new ThumbnailItemViewHolder(view);
    }

    @Override
    public ThumbnailViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

        View view = AppContext
                .getLayoutInflater(true)
                .inflate(R.layout.thumnail_header_entry, parent, false);

        return new ThumbnailHeaderViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The id depends only on the position, so a slot keeps its id across notifyDataSetChanged
        // even when its thumbnail or tasks change.
        return ("Item #:" + position).hashCode();
    }

    @Override
    public long getHeaderId(int position) {

        // Positions with the same docRef key share one sticky header. The header code treats the
        // key as 1-based by subtracting one.
        if (mWorkstep != null && mWorkstep.hasEnvelopes()) {
            // we have multiple envelopes, so return the docref as headerId
            return mWorkstep.getDocRefAndPageNumberForDocumentIndex(position).getKey();
        }

        // if we have only one envelope don't show any headers
        return -1;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ThumbnailItemViewHolder
        // instances.
        onBindItemViewHolder((ThumbnailItemViewHolder) holder, position);
    }

    @SuppressLint("NewApi")
    private void onBindItemViewHolder(ThumbnailItemViewHolder holder, int position) {

        // Guards against binding a position past the end of the thumbnail list.
        if (mThumbnails != null && position < mThumbnails.size()) {
            boolean hasEnvelopes = mWorkstep != null && mWorkstep.hasEnvelopes();

            // INVISIBLE keeps the placeholder's space so the overlaid sticky header does not cover
            // the thumbnail; without envelopes there are no headers, so GONE removes that space.
            holder.mThumbnailEnvelopeHeaderPlaceholder.setVisibility(hasEnvelopes ? View.INVISIBLE : View.GONE);

            // The highlight compares the adapter position with mCurPageNr, the flat index across
            // all envelopes.
            int bgColor;
            int txtColor;

            // check if highlighted or not
            if (position == mCurPageNr) {
                bgColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_listview_selected);
                txtColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_task_page_selected_textColor);
            } else {
                bgColor = ContextCompat.getColor(AppContext.mContext, android.R.color.transparent);
                txtColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_task_page_unselected_textColor);
            }
            holder.mThumbnailItemBackground.setBackgroundColor(bgColor);
            holder.mThumbnailPage.setTextColor(txtColor);

            holder.mThumbnailImage.setImageDrawable(mThumbnails.get(position).getThumbnail());

            // Maps the flat position to a docRef and a page index within it. The label is that
            // page index + 1, so numbering restarts in each envelope; without a workstep it is
            // position + 1.
            SIGNificantDataPair<Integer, Integer> docRefAndPageNr = mWorkstep != null ? mWorkstep
                    .getDocRefAndPageNumberForDocumentIndex(position) : null;
            holder.mThumbnailPage.setText(String.valueOf(docRefAndPageNr != null ? docRefAndPageNr.getValue() + 1 : position + 1));

            // find task to this page
            ArrayList<Task> taskWithPageNr = new ArrayList<>();
            // A task belongs to this page only if both its page index and its docRef match; with
            // no workstep, no task matches.
            for (Task t : mTasks) {
                if (docRefAndPageNr != null && t.getCorrespondingPageIndex() == docRefAndPageNr.getValue() && t.getDocRefNumber() == docRefAndPageNr.getKey()) {
                    taskWithPageNr.add(t);
                }
            }

            // Holders are recycled, so all four icons are hidden first; otherwise icons from a
            // previously bound page would stay visible.
            holder.mConfirmReadingTask.setVisibility(View.INVISIBLE);
            holder.mFormfillTask.setVisibility(View.INVISIBLE);
            holder.mSignTask.setVisibility(View.INVISIBLE);
            holder.mPictureAnnotTask.setVisibility(View.INVISIBLE);

            // set divider if this page has the nextDocRef
            holder.mEnvelopeDivider.setVisibility(mEnvelopeDividerIndices.contains(position) ? View.VISIBLE : View.GONE);

            // Per task type, the Has counters count incomplete tasks that can be acted on
            // (workstep not finished or rejected, and task enabled); the Hasnt counters count
            // incomplete tasks that cannot. Completed tasks are not counted.
            int formfillingTotalHasCount = 0;
            int formfillingTotalHasntCount = 0;
            int signTotalHasCount = 0;
            int signTotalHasntCount = 0;
            int confirmTotalHasCount = 0;
            int confirmTotalHasntCount = 0;
            int pictureTotalHasCount = 0;
            int pictureTotalHasntCount = 0;

            // mWorkstep is non-null here, because tasks only match when docRefAndPageNr came from
            // a workstep.
            if (!taskWithPageNr.isEmpty()) {

                for (Task t : taskWithPageNr) {
                    if (!t.isCompleted()) {
                        if (t.mType == TaskType.FillFormsGroup) {
                            // check if task is enabled
                            if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                formfillingTotalHasCount++;
                            } else {
                                formfillingTotalHasntCount++;
                            }
                        } else if (t.mType == TaskType.SignField) {
                            // check if task is enabled
                            if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                signTotalHasCount++;
                            } else {
                                signTotalHasntCount++;
                            }
                        } else if (t.mType == TaskType.ConfirmReading) {
                            // check if task is enabled
                            if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                confirmTotalHasCount++;
                            } else {
                                confirmTotalHasntCount++;
                            }
                        } else if (t.mType == TaskType.AddPictureAnnotation) {
                            // check if task is enabled
                            if (!mWorkstep.isFinishedOrRejected() && t.mIsEnabled) {
                                pictureTotalHasCount++;
                            } else {
                                pictureTotalHasntCount++;
                            }
                        }

                    }
                }
            }

            // True whenever no form task can be acted on, including when the page has none, since
            // a count is never negative.
            boolean formFillDisabled = formfillingTotalHasCount <= 0 && formfillingTotalHasntCount >= 0;
            if (formfillingTotalHasCount > 0 || formfillingTotalHasntCount > 0) {
                holder.mFormfillTask.setVisibility(View.VISIBLE);
                // Full alpha if at least one task can be acted on. For example, 1 enabled and 2
                // disabled form tasks give 255; 0 enabled and 2 disabled give 155.
                holder.mFormfillTask.setImageAlpha(formfillingTotalHasCount > 0 ? ENABLED_TASK_INDICATOR_ALPHA : DISABLED_TASK_INDICATOR_ALPHA);
            }

            boolean signDisabled = signTotalHasCount <= 0 && signTotalHasntCount >= 0;
            if (signTotalHasCount > 0 || signTotalHasntCount > 0) {
                holder.mSignTask.setVisibility(View.VISIBLE);
                holder.mSignTask.setImageAlpha(signTotalHasCount > 0 ? ENABLED_TASK_INDICATOR_ALPHA : DISABLED_TASK_INDICATOR_ALPHA);
            }

            boolean confirmDisabled = confirmTotalHasCount <= 0 && confirmTotalHasntCount >= 0;
            if (confirmTotalHasCount > 0 || confirmTotalHasntCount > 0) {
                holder.mConfirmReadingTask.setVisibility(View.VISIBLE);
                holder.mConfirmReadingTask.setImageAlpha(confirmTotalHasCount > 0 ? ENABLED_TASK_INDICATOR_ALPHA : DISABLED_TASK_INDICATOR_ALPHA);
            }

            boolean pictureDisabled = pictureTotalHasCount <= 0 && pictureTotalHasntCount >= 0;
            if (pictureTotalHasCount > 0 || pictureTotalHasntCount > 0) {
                holder.mPictureAnnotTask.setVisibility(View.VISIBLE);
                holder.mPictureAnnotTask.setImageAlpha(pictureTotalHasCount > 0 ? ENABLED_TASK_INDICATOR_ALPHA : DISABLED_TASK_INDICATOR_ALPHA);
            }

            // The bar is removed (GONE) when no icon is shown, so pages without tasks have no
            // empty strip.
            boolean anyVisible = (holder.mConfirmReadingTask.getVisibility() == View.VISIBLE
                    || holder.mSignTask.getVisibility() == View.VISIBLE
                    || holder.mFormfillTask.getVisibility() == View.VISIBLE
                    || holder.mPictureAnnotTask.getVisibility() == View.VISIBLE);

            holder.mThumbnailBottomBar.setVisibility(anyVisible ? View.VISIBLE : View.GONE);

            // Example: a page with one enabled sign task and nothing else gives signDisabled
            // false, so the bar uses the normal colour rather than the disabled one.
            boolean allDisabled = formFillDisabled && signDisabled && confirmDisabled && pictureDisabled;

            holder.mThumbnailBottomBar.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,
                    allDisabled ? R.color.thumbnail_task_bar_bg_color_disabled : R.color.thumbnail_task_bar_bg_color));

            // define the correct width
            if (mItemWidths != null && position < mItemWidths.size() && position >= 0) {
                // The width is stored only while the entry is still unmeasured. getWidth is 0
                // before layout, so it stays unmeasured and is retried on a later bind.
                if (mItemWidths.get(position) <= 0) {
                    mItemWidths.set(position, holder.mThumbnailItemContainer.getWidth());
                }
            }
        }
    }

    @Override
    public void onBindHeaderViewHolder(ThumbnailViewHolder holder, int position) {

        // Dispatches to the private overload with the more specific parameter type; the cast holds
        // because onCreateHeaderViewHolder only creates header holders.
        onBindHeaderViewHolder((ThumbnailHeaderViewHolder) holder, position);
    }

    private void onBindHeaderViewHolder(ThumbnailHeaderViewHolder holder, int position) {

        if (mWorkstep != null) {
            SIGNificantDataPair<Integer, Integer> docRefAndPageNr = mWorkstep
                    .getDocRefAndPageNumberForDocumentIndex(position);

            // The docRef key minus one is used as the index into the envelope names and page
            // counts.
            holder.mEnvelopeTitle.setText(mWorkstep.getEnvelopeName(docRefAndPageNr.getKey() - 1));

            // Fallback width, kept if anything in the calculation below throws, because the result
            // is assigned only after the loop ends.
            int maxEnvelopeTitleWidth = 125;
            try {
                // Sums the widths of up to 5 pages starting at this position, each reduced by 15,
                // with unmeasured pages counted as 125. Widths 140, 0 and 160 for a 3-page
                // envelope give 125 + 125 + 145 = 395. A position past the end of mItemWidths
                // throws, and the title keeps 125.
                int pageCount = mWorkstep.getEnvelopePageCounts().get(docRefAndPageNr.getKey() - 1);
                int totalWidth = 0;

                for (int i = 0; i < Math.min(5, pageCount); i++) {

                    int curWidth = mItemWidths.get(position + i);
                    curWidth = curWidth > 0 ? curWidth - 15 : 125;
                    totalWidth += curWidth;
                }
                maxEnvelopeTitleWidth = totalWidth;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The header whose docRef matches the workstep's current docRef gets the selected text
            // colour below.
            holder.mEnvelopeTitle.setMaxWidth(maxEnvelopeTitleWidth);

            // if current page use different color(s)
            int txtColor = mWorkstep.mDocRefNumber == docRefAndPageNr.getKey() ? ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor_selected)
                    : ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor);
            holder.mEnvelopeTitle.setTextColor(txtColor);
        } else {
            // Without a workstep the header is blanked rather than left with a recycled title.
            holder.mEnvelopeTitle.setText("");
            int txtColor = ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor);
            holder.mEnvelopeTitle.setTextColor(txtColor);
        }
    }

    public void setWorkstep(final WorkstepDocument wsDoc) {
        if (wsDoc != null) {

            mWorkstep = wsDoc;

            // Converts the workstep's page index within its current docRef into a flat position
            // for highlighting.
            mCurPageNr = wsDoc.getDocumentIndexForPageIndexInDocReference(wsDoc.mPageIndex,
                    wsDoc.mDocRefNumber);
            ArrayList<Integer> pageCounts = wsDoc.getEnvelopePageCounts();

            mEnvelopeDividerIndices = new ArrayList<>();

            int offset = 0;
            // Adds a divider after each envelope except the last. Page counts [3, 2, 4] give
            // positions 2 and 4 left-to-right (last page of the envelope) and 3 and 5
            // right-to-left (first page of the next one).
            for (int i = 0; i < pageCounts.size() - 1; i++) {

                offset += pageCounts.get(i);
                mEnvelopeDividerIndices.add(DocumentImage.isRTL() ? offset : offset - 1);
            }

            // One -1 entry per page, so every position is measured on its first bind after a new
            // workstep.
            mItemWidths = new ArrayList<>();
            for (int i = 0; i < wsDoc.getPageNumbers(); i++) {
                mItemWidths.add(-1);
            }

            // Raising the counter makes any load still running from an earlier call stale.
            final int loadGeneration = ++mLoadGeneration;
            final ThumbnailAdapter thumbnailAdapter = this;

            // load the thumbnails on a background thread
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // Locking the adapter keeps two loads from running getThumbnailList at once.
                    // The result is posted to the UI thread because setThumbnails calls
                    // notifyDataSetChanged.
                    synchronized (thumbnailAdapter) {
                        final ArrayList<Thumbnail> thumbnails = wsDoc.getThumbnailList();
                        AppContext.mCurrentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Applies only the newest load; a load that finishes after a later
                                // setWorkstep or reset is discarded.
                                if (loadGeneration == mLoadGeneration) {
                                    thumbnailAdapter.setThumbnails(thumbnails);
                                }
                            }
                        });
                    }
                }
            }).start();

            // try to get the tasks from policy object
            try {
                // Copies the policy task list so that adding ad-hoc tasks below leaves the
                // policy's own list unchanged.
                mTasks = new ArrayList<>(wsDoc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                        .getTasks());

                // check if we need to create the CorrespondingPage information
                boolean hasCorrespondingPages = true;
                // If any task lacks a page index, defineCorrespondingPagesForTasks is run on the
                // workstep info.
                for (Task t : mTasks) {
                    if (!t.hasCorrespondingPageIndex()) {
                        hasCorrespondingPages = false;
                        break;
                    }
                }

                if (!hasCorrespondingPages) {
                    wsDoc.mWorkstepInfo.defineCorrespondingPagesForTasks();
                }
            } catch (Exception e) {
                // Any failure while reading the policy tasks leaves no policy tasks; the finally
                // block still replaces null with an empty list.
                mTasks = null;

            } finally {
                // also add the adhoc signature and picture rects as tasks
                if (mTasks == null) {
                    mTasks = new ArrayList<>();
                }

                // Ad-hoc signature and picture rectangles are wrapped as tasks so their pages get
                // indicators too; mPictureRects may be null and is then skipped.
                for (SignatureRectangle rect : wsDoc.mRects) {
                    if (rect.isSignatureAdhoc()) {
                        mTasks.add(new Task(rect));
                    }
                }

                if (wsDoc.mPictureRects != null) {
                    for (PictureRectangle rect : wsDoc.mPictureRects) {
                        if (rect.isPictureAdhoc()) {
                            mTasks.add(new Task(rect));
                        }
                    }
                }
            }
        } else {
            // A null document clears all state and cancels pending loads.
            reset();
        }
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        // A null list becomes placeholders with empty bitmap references, one per page of
        // WorkstepDocumentHandler's document, or an empty list if that document is null.
        if (thumbnails == null) {
            thumbnails = new ArrayList<>();

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                for (int i = 0; i < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers(); i++) {
                    thumbnails.add(new Thumbnail(new BitmapReference()));
                }
            }
        }

        mThumbnails = thumbnails;

        update();
    }

    public void setCurPageNr(int curPageNr) {
        // Writes the selection back into the workstep, so its docRef and page index follow the
        // list. Needs a non-null workstep.
        SIGNificantDataPair<Integer, Integer> docRefAndPageNr = mWorkstep.getDocRefAndPageNumberForDocumentIndex(curPageNr);

        mWorkstep.mDocRefNumber = docRefAndPageNr.getKey();
        mWorkstep.mPageIndex = docRefAndPageNr.getValue();

        mCurPageNr = curPageNr;

        // Full rebind moves the highlight and recolours headers against the new docRef.
        update();
    }

    public void reset() {
        // Raising the generation makes an in-flight thumbnail load from setWorkstep discard its
        // result.
        mLoadGeneration++;
        mWorkstep = null;
        mThumbnails = new ArrayList<>();
        mTasks = new ArrayList<>();
        mCurPageNr = 0;
        mEnvelopeDividerIndices = new ArrayList<>();
        mItemWidths = new ArrayList<>();
    }

    public void update() {
        // Rebinds everything; there are no finer-grained change notifications in this adapter.
        notifyDataSetChanged();
    }

    @Override
    public boolean shouldHeadersUseUpSpace() {
        // Headers are drawn over the items instead of pushing them aside; the item placeholder
        // reserves that space.
        return false;
    }

    /**
     * Returns the shared static listener, which may be null.
     */
    public ThumbnailClickListener getOnItemClickListener() {
        return sItemClickListener;
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        /**
         * TYPE_HEADER or TYPE_ITEM, set by the subclasses; 0 if the one-argument constructor is
         * used.
         */
        public int mType;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
        }

        public ThumbnailViewHolder(View itemView, int type) {
            super(itemView);
            mType = type;

        }
    }

    class ThumbnailHeaderViewHolder extends ThumbnailViewHolder {
        public TextView mEnvelopeTitle;
        public LinearLayout mEnvelopeTitleContainerView;

        public ThumbnailHeaderViewHolder(View view) {
            super(view, TYPE_HEADER);

            mEnvelopeTitleContainerView = (LinearLayout) view
                    .findViewById(R.id.thumbnail_header_entry_container);
            mEnvelopeTitle = (TextView) view
                    .findViewById(R.id.thumbnail_header_entry_title);
        }
    }

    class ThumbnailItemViewHolder extends ThumbnailViewHolder {
        public RelativeLayout mThumbnailItemContainer;
        public RelativeLayout mThumbnailItemBackground;
        public LinearLayout mThumbnailBottomBar;
        public View mThumbnailEnvelopeHeaderPlaceholder;
        public ImageView mThumbnailImage;
        public TextView mThumbnailPage;
        public ImageView mConfirmReadingTask;
        public ImageView mFormfillTask;
        public ImageView mSignTask;
        public ImageView mPictureAnnotTask;
        public View mEnvelopeDivider;

        public ThumbnailItemViewHolder(View view) {
            super(view, TYPE_ITEM);

            mThumbnailItemContainer = (RelativeLayout) view
                    .findViewById(R.id.thumbnail_entry_container);

            mThumbnailItemBackground = (RelativeLayout) view
                    .findViewById(R.id.thumbnail_background);

            mThumbnailBottomBar = (LinearLayout) view
                    .findViewById(R.id.thumbnail_task_indicator_layout);

            mThumbnailEnvelopeHeaderPlaceholder = view
                    .findViewById(R.id.thumbnail_header_entry_placeholder);

            mThumbnailImage = (ImageView) view
                    .findViewById(R.id.thumbnail_image);

            mConfirmReadingTask = (ImageView) view
                    .findViewById(R.id.thumbnail_confirm_reading_task);
            mFormfillTask = (ImageView) view
                    .findViewById(R.id.thumbnail_formfilling_task);
            mSignTask = (ImageView) view
                    .findViewById(R.id.thumbnail_sign_task);
            mPictureAnnotTask = (ImageView) view
                    .findViewById(R.id.thumbnail_picture_annot_task);
            mThumbnailPage = (TextView) view
                    .findViewById(R.id.thumbnail_page);
            mEnvelopeDivider = view
                    .findViewById(R.id.thumbnail_envelope_end_divider);

            // Reports the position as currently laid out to the shared listener, and does nothing
            // when none is set.
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sItemClickListener != null) {
                        sItemClickListener.onItemClick(getLayoutPosition());
                    }
                }
            });
        }
    }
}
