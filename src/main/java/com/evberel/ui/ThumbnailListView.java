/*
 * Shows a horizontal strip of page thumbnails for one workstep document, with a top bar that
 * offers either jump-to-start and jump-to-end buttons plus a page-number field, or previous and
 * next envelope links when the workstep has envelopes. setWorkstep or update loads the document
 * into the adapter and ends in updateView, which refreshes the top bar from the current page index
 * and document reference. A thumbnail tap or Enter in the page field goes through switchPage,
 * which asks the shared current document image to show that page and then hides the strip.
 * Envelope links and the jump buttons only scroll the list. Showing and hiding the strip toggles
 * the document image's button clickability, and the top bar is only re-evaluated once the view has
 * been measured.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.ThumbnailClickListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.ThumbnailAdapter;

import java.util.ArrayList;

public class ThumbnailListView extends RelativeLayout implements View.OnClickListener,
																 ThumbnailClickListener,
																 View.OnKeyListener,
																 View.OnTouchListener
{
	private ImageView                    mForward;
	private ImageView                    mBackward;
	private TextView                     mPrevEnvelope;
	private TextView                     mNextEnvelope;
	private RelativeLayout 				 mTopBar;
	private RecyclerView          	  	 mThumbnailList;
	private ThumbnailAdapter             mAdapter;
	private WorkstepDocument             mWorkstep;
	private EditText                     mSelectPage;
	private TextView                     mNumberPages;
	private LinearLayout                 mPageSelection;
	private View                         mDummyThumbnailEntry;
	/**
	 * Set after the first onMeasure; until then setVisibility(VISIBLE) skips the top bar check,
	 * because counting visible thumbnails needs a laid-out list.
	 */
	private boolean                      mGotMeasured = false;
	/**
	 * Document-wide page index across all document references; -1 means nothing is selected yet.
	 */
	private int                          mCurPageNumber;
	/**
	 * 1-based document reference (envelope) number, compared against 1 and the envelope count to
	 * enable the envelope links.
	 */
	private int                          mCurDocRefNumber;



	public ThumbnailListView(Context context)
	{
		super(context);
		initializeThumbnailListView();
	}
	
	public ThumbnailListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initializeThumbnailListView();
	}
	
	public ThumbnailListView(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		initializeThumbnailListView();
	}
	
	private void initializeThumbnailListView()
	{
		this.mWorkstep = null;
		this.mAdapter  = new ThumbnailAdapter();

		LayoutInflater inflater = AppContext.getLayoutInflater(true);
		inflater.inflate(R.layout.thumbnail_list_view, this, true);

		try 
		{
			this.mTopBar = (RelativeLayout) this.findViewById(R.id.thumbnail_listview_topbar);
			this.mForward = (ImageView) this.findViewById(R.id.thumbnail_listview_forward);
			this.mForward.setClickable(true);
			this.mForward.setOnClickListener(this);
			this.mBackward = (ImageView) this.findViewById(R.id.thumbnail_listview_backward);
			this.mBackward.setClickable(true);
			this.mBackward.setOnClickListener(this);
			this.mPrevEnvelope = (TextView) this.findViewById(R.id.thumbnail_listview_previous_envelope);
			this.mPrevEnvelope.setClickable(true);
			this.mPrevEnvelope.setOnTouchListener(this);
			this.mNextEnvelope = (TextView) this.findViewById(R.id.thumbnail_listview_next_envelope);
			this.mNextEnvelope.setClickable(true);
			this.mNextEnvelope.setOnTouchListener(this);

			mThumbnailList = (RecyclerView)this.findViewById(R.id.thumbnail_list);
			mThumbnailList.setHasFixedSize(true);
			mThumbnailList.setAdapter(mAdapter);
			mAdapter.setOnItemClickListener(this);
			// The third argument reverses the layout, so thumbnails run right to left when
			// DocumentImage.isRTL() is true.
			mThumbnailList.setLayoutManager(new LinearLayoutManager(AppContext.mCurrentActivity, LinearLayoutManager.HORIZONTAL, DocumentImage.isRTL()));
			final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
			mThumbnailList.addItemDecoration(headersDecor);
			// Only full data changes invalidate the sticky header cache; item-range notifications
			// from the adapter do not reach this observer.
			mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					headersDecor.invalidateHeaders();
				}
			});

			mPageSelection       = (LinearLayout) this.findViewById(R.id.thumbnail_select_page_layout);
			mNumberPages         = (TextView)     this.findViewById(R.id.thumbnail_page_number);
			mSelectPage          = (EditText)     this.findViewById(R.id.thumbnail_page_select_input);
			mSelectPage.setOnKeyListener(this);

			mDummyThumbnailEntry = this.findViewById(R.id.thumbnail_listview_dummy_entry);

		} 
		catch (Exception e){}
	}

	public void setWorkstep(WorkstepDocument workstep)
	{
		if(workstep == null || workstep == this.mWorkstep)
			return;

		// Resetting to -1 guarantees that the setPageNumber call below never returns early for an
		// equal page.
		this.mCurPageNumber  = -1;
		this.mCurDocRefNumber = workstep.mDocRefNumber;

		this.mWorkstep = workstep;
		this.mAdapter.setWorkstep(workstep);
		// Converts the workstep's page within its own document reference into the document-wide
		// index the list positions use.
		this.setPageNumber(workstep.getDocumentIndexForPageIndexInDocReference(workstep.mPageIndex, workstep.mDocRefNumber));


		// With envelopes the placeholder stays INVISIBLE and keeps its space for the sticky
		// header; without them GONE removes that space.
		if(mDummyThumbnailEntry != null)
			mDummyThumbnailEntry.findViewById(R.id.thumbnail_header_entry_placeholder).setVisibility((workstep.hasEnvelopes() ? INVISIBLE : GONE));
	}

	public void setPageNumber(int page)
	{
		if(mWorkstep == null)
			return;

		if (page == mCurPageNumber)
			return;

		// Clamps into the valid range before scrolling, e.g. with 5 pages a request for 7 becomes
		// 4 and -3 becomes 0. The equality check above runs on the unclamped value.
		if (page < 0)
			page = 0;
		else if (page >= mWorkstep.getPageNumbers())
			page = (mWorkstep.getPageNumbers() - 1);

		mThumbnailList.scrollToPosition(page);
		mCurPageNumber = page;
		mCurDocRefNumber = mWorkstep.getDocRefAndPageNumberForDocumentIndex(page).getKey();

		if(mAdapter != null)
			mAdapter.setCurPageNr(page);

		this.updateView();
	}

	public void update() 
	{
		if(mWorkstep == null)
			return;

		// Resynchronises from the workstep's own position without clamping or scrolling, unlike
		// setPageNumber.
		this.mCurPageNumber   = mWorkstep.getDocumentIndexForPageIndexInDocReference(mWorkstep.mPageIndex, mWorkstep.mDocRefNumber);
		this.mCurDocRefNumber = mWorkstep.mDocRefNumber;
		this.mAdapter.setWorkstep(mWorkstep);
		this.updateView();
	}

	@SuppressLint({ "NewApi", "SetTextI18n" })
	private void updateView()
    {
		// Read document reference and page number belonging to mCurPageNumber:
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = mWorkstep.getDocRefAndPageNumberForDocumentIndex(mCurPageNumber);

		// Read the page counts for all envelopes, if present:
		ArrayList<Integer> envelopePageCounts = mWorkstep.getEnvelopePageCounts();
		// The total shown after the slash is the page count at index docRef - 1, e.g. doc ref 2
		// with counts [3, 5] shows "/ 5"; a null, empty or too short list shows 0.
		int envelopeCount = mWorkstep.getEnvelopeCount();

		// Set the page number edit text:
		mSelectPage.setText(String.valueOf(docRefAndPageNumberForDocumentIndex.getValue() + 1));

		// Set the page number text holding the total page count of the current docref:
		mNumberPages.setText("/ " + ((envelopePageCounts == null || envelopePageCounts.isEmpty() || envelopePageCounts.size() <= (docRefAndPageNumberForDocumentIndex.getKey() - 1)) ? 0 : envelopePageCounts.get(docRefAndPageNumberForDocumentIndex.getKey() - 1))); 

		// Show either the envelope navigation or the forward and backward buttons, depending on whether
		// the workstep has envelopes:
		if(mWorkstep != null && mWorkstep.hasEnvelopes()) 
		{
			mForward.setVisibility(GONE);
			mBackward.setVisibility(GONE);
			mPrevEnvelope.setVisibility(VISIBLE);
			mNextEnvelope.setVisibility(VISIBLE);

			// With 3 envelopes, doc ref 1 disables previous and doc ref 3 disables next.
			mPrevEnvelope.setEnabled(mCurDocRefNumber > 1);
			mNextEnvelope.setEnabled(mCurDocRefNumber < envelopeCount);

			// Relative compound drawables come as start, top, end, bottom, so index 0 is the icon
			// before the previous link and index 2 the icon after the next link; alpha 75 dims
			// them.
			Drawable[] beforePrev = this.mPrevEnvelope.getCompoundDrawablesRelative();
			Drawable[] afterNext  = this.mNextEnvelope.getCompoundDrawablesRelative();

			if(mPrevEnvelope.isEnabled())
			{
				mPrevEnvelope.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor));
				beforePrev[0].setAlpha(255);
			}
			else
			{
				mPrevEnvelope.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor_disabled));
				beforePrev[0].setAlpha(75);
			}

			if(mNextEnvelope.isEnabled())
			{
				mNextEnvelope.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor));
				afterNext[2].setAlpha(255);
			}
			else
			{
				mNextEnvelope.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.thumbnail_topbar_textcolor_disabled));
				afterNext[2].setAlpha(75);
			}

			// INVISIBLE rather than GONE keeps the layout space of the page field.
			this.mPageSelection.setVisibility(INVISIBLE);
		}
		else
		{
			mForward.setVisibility(VISIBLE);
			mBackward.setVisibility(VISIBLE);
			mPrevEnvelope.setVisibility(GONE);
			mNextEnvelope.setVisibility(GONE);
			this.mPageSelection.setVisibility(VISIBLE);
		}


		invalidate();
	}


	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.thumbnail_listview_backward) 
		{
			// Both buttons only scroll the strip; the selected page and the shown document page
			// stay unchanged.
			this.mThumbnailList.smoothScrollToPosition(0);
		} 
		else if (id == R.id.thumbnail_listview_forward)
		{
			if(mWorkstep != null)
				this.mThumbnailList.smoothScrollToPosition(this.mWorkstep.getPageNumbers() - 1);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) 
	{
		// Acts on finger release only and then consumes the event by returning true.
		if(event.getAction() != MotionEvent.ACTION_UP)
			return false;

		int            targetIndex          = 0;
		int            id                   = view.getId();
		ArrayList<Integer> envelopePageCounts   = mWorkstep.getEnvelopePageCounts();

		if(id == R.id.thumbnail_listview_previous_envelope)
		{
			// Sums the page counts of envelopes before the previous one, giving that envelope's
			// first index. With counts [3, 4, 5] and doc ref 3, only i = 1 runs, so the target is
			// 3, the first page of envelope 2.
			for(int i = 1; i < this.mCurDocRefNumber - 1; ++i)
			{
				targetIndex += envelopePageCounts.get(i - 1);
			}

			this.mCurDocRefNumber = Math.max(1, this.mCurDocRefNumber - 1);
		}
		else if(id == R.id.thumbnail_listview_next_envelope)
		{
			// Sums the counts of all envelopes up to the current one, giving the next envelope's
			// first index, e.g. counts [3, 4, 5] at doc ref 1 gives 3.
			for(int i = 1; i < this.mCurDocRefNumber + 1; ++i)
			{
				targetIndex += envelopePageCounts.get(i - 1);
			}

			this.mCurDocRefNumber = Math.min(mWorkstep.getEnvelopeCount(), this.mCurDocRefNumber + 1);
			// Scrolling forward only brings the target into view at the far edge, so adding the
			// visible-thumbnail span minus one lands the new envelope's first page near the start;
			// with a span of 3, target 3 becomes 5.
			targetIndex += (calculateScreenFittingChildren() - 1);
		}


		this.mThumbnailList.smoothScrollToPosition(targetIndex);
		// Only the doc ref changed, so updateView re-enables the links while the page field still
		// shows the previously selected page.
		this.updateView();
		
		return true;
	}

	@Override
	public void onItemClick(int clickedPosition)
	{
		if (clickedPosition == mCurPageNumber)
			return;

		if(this.mAdapter != null)
			this.mAdapter.setCurPageNr(clickedPosition);

		this.switchPage(clickedPosition);
	}



	private void switchPage(int documentIndex) 
	{
		if(mWorkstep == null)
			return;

		SIGNificantDataPair<Integer, Integer> docRefAndPageNr = this.mWorkstep.getDocRefAndPageNumberForDocumentIndex(documentIndex);

		// The pair's value is the page within its document reference and its key is the reference
		// number.
		AppContext.mCurrentDocumentImage.setPageBitmapFromThumbnailList(docRefAndPageNr.getValue(), docRefAndPageNr.getKey(), ZoomMode.FullPage);
		this.setPageNumber(documentIndex);
		
		// now hide self:
		this.setVisibility(View.GONE);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			this.closeKeyboard();

			try 
			{
				// The entry is a 1-based page inside the workstep's current document reference,
				// clamped to 1 through that reference's page count, e.g. with 5 pages 9 becomes 5
				// and 0 becomes 1.
				int page = Integer.parseInt(String.valueOf(mSelectPage.getText()));
				ArrayList<Integer> envelopePageCounts = mWorkstep.getEnvelopePageCounts();

				if (page < 1)
					page = 1;
				else if (page >= envelopePageCounts.get(mWorkstep.mDocRefNumber - 1))
					page = envelopePageCounts.get(mWorkstep.mDocRefNumber - 1);

				this.switchPage(this.mWorkstep.getDocumentIndexForPageIndexInDocReference(page - 1, this.mWorkstep.mDocRefNumber));
				return true;
			} 
			catch (Exception e) 
			{
				// Any failure, such as non-numeric text, clears the field and lets the key fall
				// through unhandled.
				mSelectPage.setText("");
		 	}
		}
		
		return false;
	}

	private void closeKeyboard() 
	{
		InputMethodManager imm = (InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (imm != null) 
			imm.hideSoftInputFromWindow(mSelectPage.getWindowToken(), 0);
	}

	@Override
	public void setVisibility(int visibility) 
	{
		switch(visibility)
		{
			case VISIBLE:
				// While the strip is visible the document image's buttons are made unclickable;
				// INVISIBLE and GONE restore them.
				if (mGotMeasured)
					this.setTopBarVisibility();

				AppContext.mCurrentDocumentImage.setUIButtonsClickable(false);
				break;
			case INVISIBLE:
				AppContext.mCurrentDocumentImage.setUIButtonsClickable(true);
				break;
			case GONE:
				this.closeKeyboard();
				AppContext.mCurrentDocumentImage.setUIButtonsClickable(true);
				break;
		}

		this.mNumberPages.clearFocus();
		super.setVisibility(visibility);
	}

	private void setTopBarVisibility()
	{
		// The top bar appears only when fewer thumbnails fit than the page count minus the
		// configured offset; with envelopes a user preference, defaulting to a resource value, can
		// still hide it.
		if(this.mWorkstep != null && calculateScreenFittingChildren() < mWorkstep.getPageNumbers() - AppContext.mResources.getInteger(R.integer.pref_default_thumbnaillist_offside_thumbnails_for_topbar))
		{
			if(this.mWorkstep.hasEnvelopes())
			{
				boolean showEnvelopesOnMultiPages = 
						AppContext.mPreferences
							.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_envelope_back_next), 
										AppContext.mResources.getBoolean(R.bool.pref_default_show_envelope_back_next));

				this.mTopBar.setVisibility((showEnvelopesOnMultiPages ? VISIBLE : GONE));
			}
			else
				this.mTopBar.setVisibility(VISIBLE);
		}
		else
			this.mTopBar.setVisibility(GONE);
	}

  	/**
  	 * Returns the distance between the last fully visible and the first visible position, e.g. 4
  	 * and 9 give 5, or 0 without a list or layout manager; the result is narrowed to byte.
  	 */
  	private byte calculateScreenFittingChildren()
  	{
  		if(this.mThumbnailList != null)
  		{
			final LinearLayoutManager llm = (LinearLayoutManager)this.mThumbnailList.getLayoutManager();
  			if(llm != null)
				return (byte)(llm.findLastCompletelyVisibleItemPosition() - llm.findFirstVisibleItemPosition());
  		}

  		return 0;
  	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The first pass only records that measuring happened; later passes re-check the top bar
		// because the list has laid out its children by then.
		if (mGotMeasured)
			this.setTopBarVisibility();

		mGotMeasured = true;
	}
}
