/*
 * Turns gestures on the document pager into actions on the app's shared static state, mainly
 * AppMembers.sDocumentView, AppContext.mCurrentDocumentImage and the handler singletons. Nearly
 * every callback first makes the document view clickable again. Single and double taps go through
 * handleTouchEvents, which looks at the lock state and the selected element to start signature
 * capture, picture annotation or form filling, or to show the bars again. A double tap switches
 * zoom only when that handling returns true. A fling reuses the same handling only when a
 * signature or picture rectangle is selected.
 */
package com.evberel.helper.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;

public class TouchImageViewPagerGestureListener extends GestureDetector.SimpleOnGestureListener
{
	/**
	 * The base implementation returns false; returning true marks the down event as consumed by
	 * this listener.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		super.onDown(e);
		SIGNificantLog.d("onDown called!!!");
		return true;
	}

	/**
	 * The detector fires this only after ruling out a double tap, so tap actions do not also run
	 * on the first tap of a double tap.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event)
	{
		SIGNificantLog.d("onSingleTapConfirmed called!!!");
		return handleTouchEvents();
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		SIGNificantLog.d("onDoubleTap called!!!");
		
		// The tap handling runs first, and zoom switches only when it reports true: while locked
		// in DocumentLock input mode, or in one of the last two branches with InputMode.None. When
		// it starts signature capture, for example, no zoom happens.
		if (handleTouchEvents())
		{
			// switch the zoom mode of the current document image at the tapped position
			if (AppContext.mCurrentDocumentImage != null)
			{
				AppContext.mCurrentDocumentImage.switchAktZoomMode(event.getX(), event.getY());
			}
		}

		// This runs and true is returned whether or not zoom was switched.
		if (AppMembers.sDocumentView != null)
		{
			// the event for the click is handled already, so let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);
		}
		
		return true;
	}

	/**
	 * Returns true only when the document is locked in DocumentLock mode, or when one of the last
	 * two branches runs in InputMode.None. Every other case, including a missing document view,
	 * returns false, so callers such as onDoubleTap can tell whether a plain tap was handled.
	 */
	private boolean handleTouchEvents()
	{
		boolean result = false;

		// While the document is locked, the method hides thumbnails, shows the bars and clears the
		// flag, then returns before any of the editing branches below can run.
		if (SdkManager.sharedInstance().isDocumentLocked())
		{
			if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			}

			if (AppContext.mCurrentDocumentImage != null)
			{
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
			}

			if (AppMembers.sDocumentView != null)
			{
				// Whether a signature rectangle, a picture rectangle, a pending form-field click
				// or a text annotation is selected, the result is the same: the form-field click
				// flag is cleared.
				if(AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected)
				{
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				}
				else if((AppMembers.sDocumentView.mPictureRect != null && AppMembers.sDocumentView.mPictureRect.mSelected)
						|| AppMembers.sDocumentView.mPdfFormFieldClicked)
				{
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				}
				else if((AppMembers.sDocumentView.mAktTextAnno != null) && AppMembers.sDocumentView.mAktTextAnno.mSelected)
				{
					AppMembers.sDocumentView.mPdfFormFieldClicked = false;
				}
			}

			// the event counts as handled while the document lock input mode is active
			if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getActInputMode() == InputMode.DocumentLock)
			{
				result = true;
			}

			return result;
		}

		// For a selected signature rectangle, editors are closed and the rectangle's page is shown
		// at full-page zoom before capture starts. The result stays false, so a double tap does
		// not zoom.
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected)
		{
			WorkstepDocumentHandler.closeAllEditors(EditMode.CreateNewSignRect, true);

			// The rectangle's page number minus one is passed as the page index; for example, page
			// 3 becomes 2.
			AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mAktRect.getPage() - 1, AppMembers.sDocumentView.mAktRect.getDocRefNumber(),
					ZoomMode.FullPage);

			// The view switches to the rectangle by id only when sOnlySupportedSigTypes is set;
			// otherwise capture starts with the current selection.
			if (AppMembers.sOnlySupportedSigTypes == true)
			{
				AppMembers.sDocumentView.switchToRectWithId(AppMembers.sDocumentView.mAktRect.mId);
			}

			SignHandler.captureSignature();
		}
		else if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureRect != null && AppMembers.sDocumentView.mPictureRect.mSelected)
		{
			// The picture rectangle path mirrors the signature path, except that the switch to the
			// rectangle is unconditional and a picture source is requested.
			WorkstepDocumentHandler.closeAllEditors(EditMode.PictureAnnotation, true);

			AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mPictureRect.getPage() - 1, AppMembers.sDocumentView.mPictureRect.getDocRefNumber(),
					ZoomMode.FullPage);

			AppMembers.sDocumentView.switchToPictureRectWithId(AppMembers.sDocumentView.mPictureRect.mId);

			PictureAnnotationHandler.getPictureAnnotationSource(null);
		}
		else if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getAktPdfFormField() != null
				&& AppMembers.sDocumentView.getAktPdfFormField().isSelected() && AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation)
		{
			// Form filling starts only if the selected field was actually clicked, not merely
			// selected. This branch is skipped in PictureAnnotation mode.
			if (AppMembers.sDocumentView.mPdfFormFieldClicked == true)
			{
				// fill in values of form field
				FormFillingHandler.activateFormFillingMode(AppMembers.sDocumentView.getAktPdfFormField(), true, true, true);
			}

			if (AppMembers.sDocumentView != null)
			{
				// let the view be clickable again :-)
				AppMembers.sDocumentView.setClickable(true);
			}
		}
		else if ((AppMembers.sDocumentView != null)
				&& (null == AppMembers.sDocumentView.getAktPdfFormField())
				&& AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation
				&& AppMembers.sDocumentView.getActInputMode() != InputMode.FreehandAnnotation)
		{
			// The two editor modes are OR-ed as a bit mask, so the form filling and thumbnail
			// editors are closed in one call.
			WorkstepDocumentHandler.closeSomeEditors(EditMode.Formfilling.getNumber() | EditMode.ThumbnailShow.getNumber(), true);

			AppMembers.sDocumentView.setClickable(true);

			// show action and navigation bar again
			if (AppMembers.sDocumentView.mAktRect == null || !AppMembers.sDocumentView.mAktRect.mSelected)
			{
				// The bars come back only when nothing is selected: no selected signature
				// rectangle, no pending form-field click and no selected text annotation.
				if (!AppMembers.sDocumentView.mPdfFormFieldClicked
						&& ((AppMembers.sDocumentView.mAktTextAnno == null) || !AppMembers.sDocumentView.mAktTextAnno.mSelected))
				{
					if (AppContext.mCurrentDocumentImage != null)
					{
						AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
					}
				}
			}

			// Only InputMode.None counts as handled, which is what lets a double tap switch the
			// zoom.
			if (AppMembers.sDocumentView.getActInputMode() == InputMode.None)
			{
				result = true;
			}
		}
		else if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getActInputMode() != InputMode.FreehandAnnotation
				&& AppMembers.sDocumentView.getActInputMode() != InputMode.TextAnnotation)
		{
			// let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);

			// show action and navigation bar again
			if (AppMembers.sDocumentView.mAktRect == null || !AppMembers.sDocumentView.mAktRect.mSelected)
			{
				// This branch can run in PictureAnnotation mode, for example with a form field
				// present, so unlike the one above it also keeps the bars hidden in that mode. It
				// closes no editors.
				if (!AppMembers.sDocumentView.mPdfFormFieldClicked
						&& ((AppMembers.sDocumentView.mAktTextAnno == null) || !AppMembers.sDocumentView.mAktTextAnno.mSelected)
						&& AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation)
				{
					if (AppContext.mCurrentDocumentImage != null)
					{
						AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
					}
				}
			}

			// As above, only InputMode.None reports the tap as handled.
			if (AppMembers.sDocumentView.getActInputMode() == InputMode.None)
			{
				result = true;
			}
		}

		// When no branch matched, for example when there is no document view, the result stays
		// false.
		return result;
	}

	/**
	 * The press position is stored before the early return, so AppMembers keeps the latest
	 * long-press coordinates even when the document is locked.
	 */
	@Override
	public void onLongPress(MotionEvent event)
	{
		SIGNificantLog.d("onLongPress called!!!");
		
		// remember the position of the long press
		AppMembers.sLongPressX = event.getX();
		AppMembers.sLongPressY = event.getY();

		if (AppMembers.sDocumentView != null)
		{
			// the event for the long click is handled already, so let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);
		}
		
		// The context menu opens on the document view only when the document is unlocked and both
		// the activity and the view exist.
		if (SdkManager.sharedInstance().isDocumentLocked() || AppContext.mCurrentActivity == null || AppMembers.sDocumentView == null)
		{
			return;
		}

		AppContext.mCurrentActivity.openContextMenu(AppMembers.sDocumentView);
	}

	/**
	 * The detector calls this for the down, move and up events within the second tap, so the view
	 * is made clickable again on each of them.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		SIGNificantLog.d("onDoubleTapEvent called!!!");
		
		if (AppMembers.sDocumentView != null)
		{
			// the event for the double click is handled already, so let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);
		}
		
		return super.onDoubleTapEvent(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		SIGNificantLog.d("onFling called!!!");
		// The base result is false unless the selection check below replaces it with the tap
		// handling result.
		boolean result = super.onFling(e1, e2, velocityX, velocityY);
		
		if (AppMembers.sDocumentView != null)
		{
			// the event for the fling is handled already, so let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);

			// The && groups bind before ||. A fling therefore counts as a tap only on a selected,
			// non-adhoc signature rectangle other than mEmptyRect, or on a selected, non-adhoc
			// picture rectangle other than mEmptyPictureRect.
			if (AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect != AppMembers.sDocumentView.mEmptyRect
					&& AppMembers.sDocumentView.mAktRect.isSelected() && !AppMembers.sDocumentView.mAktRect.isSignatureAdhoc()
					|| (AppMembers.sDocumentView.mPictureRect != null && AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect
							&& AppMembers.sDocumentView.mPictureRect.isSelected() && !AppMembers.sDocumentView.mPictureRect.isPictureAdhoc()))
			{
				result = handleTouchEvents();
			}
		}
		
		return result;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		SIGNificantLog.d("onScroll called!!!");
		
		if (AppMembers.sDocumentView != null)
		{
			// the event for the scroll is handled already, so let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);
		}
		
		// Scrolling is left unhandled here; the base result is returned.
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		// This only logs. Tap actions wait for onSingleTapConfirmed so that double taps can be
		// told apart.
		SIGNificantLog.d("onSingleTapUp called!!!");
		return super.onSingleTapUp(event);
	}

	@Override
	public void onShowPress(MotionEvent event)
	{
		// A visible press also makes the view clickable again before the base call.
		SIGNificantLog.d("onShowPress called!!!");
		
		if (AppMembers.sDocumentView != null)
		{
			// the event for the click is handled already, so let the view be clickable again :-)
			AppMembers.sDocumentView.setClickable(true);
		}
		
		super.onShowPress(event);
	}
}
