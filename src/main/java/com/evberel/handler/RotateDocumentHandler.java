/*
 * Rotates pages of the current workstep document clockwise, either one page or every page of the
 * current document reference, and then re-maps page sizes, form fields, signatures, pictures and
 * reading tasks so they stay in place on the turned page. rotate builds one request and picks one
 * of three paths. When online and the document is not syncable, it makes an asynchronous web
 * service call. In a standalone app, it rewrites the PDF and re-renders page bitmaps. Otherwise,
 * it rotates the cached page bitmaps offline. All state is shared through static globals:
 * WorkstepDocumentHandler.mWorkstepDocument, AppMembers.sDocumentView, AppMembers.sOfflineResult
 * and the current activity. Background threads do the file work and post back to the UI thread,
 * which hands sOfflineResult to the document image's async-task handler and removes the progress
 * dialog.
 */
package com.evberel.handler;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PageRotationConfiguration;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Reached through the lazily created single instance. It has no instance fields, so every call
 * reads and writes the static globals instead.
 */
public class RotateDocumentHandler
{

	/**
	 * The same id is passed to both showDialog and removeDialog on the offline and standalone
	 * paths, so whichever thread finishes removes the dialog that was opened for it.
	 */
	private static final int PROGRESS_DIALOG_ID = 55;
	private static RotateDocumentHandler sRotateDocumentHandler = null;

	public static RotateDocumentHandler sharedInstance()
	{
		if (sRotateDocumentHandler == null)
		{
			sRotateDocumentHandler = new RotateDocumentHandler();
		}

		return sRotateDocumentHandler;
	}

	/**
	 * Only 90, 180 and 270 are acted on by the bitmap and element switches further down. With
	 * allPages false, only the currently shown page is rotated.
	 */
	public void rotate(int clockwiseAngle, boolean allPages)
	{
		// wwrd = workstep webservice request data

		final WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
		// The same call type is set again inside offlineRotate, because offlineRotate is public
		// and may get request data built elsewhere.
		wwrd.mWebServiceCall = WebServiceCall.RotateWorkstepDocumentPages_v1;
		wwrd.mPageRotationConfig = new PageRotationConfiguration();
		wwrd.mPageRotationConfig.mClockwiseAngle = clockwiseAngle;
		// The document reference number is 1-based, which is why it is reduced by one before it
		// indexes the envelope page counts below.
		wwrd.mPageRotationConfig.mDocRefNumber = WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber;

		wwrd.mPageRotationConfig.mAllPages = allPages;
		if (!allPages)
		{
			// mPageIndex is 0-based and mNumber is a 1-based page number: page index 2 gives
			// mNumber 3. offlineRotate undoes this by subtracting one again.
			wwrd.mPageRotationConfig.mNumber = WorkstepDocumentHandler.mWorkstepDocument.mPageIndex + 1;
		}
		else
		{
			ArrayList<Integer> envelopePageCounts = WorkstepDocumentHandler.mWorkstepDocument
					.getEnvelopePageCounts();
			// For all pages, mNumber carries the page count of the current document reference
			// instead of a page number. For example, docRefNumber 2 reads
			// envelopePageCounts.get(1).
			wwrd.mPageRotationConfig.mNumber = envelopePageCounts
					.get(WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber - 1);
		}

		// The view's text annotations travel with the request. The offline path hands them to
		// TextAnnotateHandler, and the standalone path burns a copy of them into the PDF before
		// rotating.
		wwrd.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

		// The online call is taken only when the app is not offline and the document reports
		// isNotSyncable. Every other case rotates locally.
		if (!AppMembers.sIsOffline
				&& WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable())
		{
			onlineRotate(wwrd);
		}
		else
		{
			if (AppContext.isStandaloneApp())
			{
				standaloneRotate(wwrd);
			}
			else
			{
				// Text annotations are applied synchronously on the calling thread, before the
				// dialog opens and before the bitmap rotation thread starts.
				TextAnnotateHandler.offlineTextAnnotate(wwrd,
						WorkstepDocumentHandler.mWorkstepDocument);
				Bundle bundle = new Bundle();
				bundle.putString(
						"progress_dialog_title", //$NON-NLS-1$
						AppContext.mResources
								.getString(R.string.progressDialogRotatePageTitle));
				bundle.putString(
						"progress_dialog_message", //$NON-NLS-1$
						AppContext.mResources
								.getString(R.string.progressDialogRotatePageMessage));
				bundle.putInt(
						"progress_dialog_style", //$NON-NLS-1$
						ProgressDialog.STYLE_SPINNER);
				bundle.putBoolean(
						"progress_dialog_cancelable", //$NON-NLS-1$
						false);
				// The bundle keys set a non-cancelable spinner, so the user cannot leave while
				// pages are being rewritten.
				AppContext.mCurrentActivity
						.showDialog(
								PROGRESS_DIALOG_ID,
								bundle);
				// offlineRotate decodes, rotates and writes PNG files, so it runs off the UI
				// thread. Only the result handling is posted back.
				Thread offlineRotateMainThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						offlineRotate(wwrd);

						AppContext.mCurrentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The result passed on is AppMembers.sOfflineResult. offlineRotate
								// sets it to the rotate result on success and to null when an
								// all-pages bitmap write fails.
								AppContext.mCurrentActivity
										.removeDialog(PROGRESS_DIALOG_ID);
								AppContext.mCurrentDocumentImage.sConfigChangeAwareAsyncTaskHandler
										.handleAsyncTaskResult(
												AppMembers.sOfflineResult,
												WorkstepDocumentHandler.mWorkstepDocument);
								AppContext.mCurrentDocumentImage
										.switchAktZoomMode(100, 100);
							}
						});
					}

				});
				offlineRotateMainThread.start();
			}
		}
	}

	/**
	 * Replaces any pending async web service task with a fresh one that carries this single
	 * request. The rotation itself then happens on the server side of
	 * RotateWorkstepDocumentPages_v1.
	 */
	private void onlineRotate(WorkstepWebserviceRequestData wrd)
	{
		DocumentImage.mAsyncWebServiceTask = GeneralUtils
				.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
		SIGNificantLog.d("AddPictureAnnotation, start des backgroundtasks!");
		// Clears the shared offline result so this online run does not carry a value left over
		// from an earlier local rotation.
		AppMembers.sOfflineResult = null;
		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
				DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument
				.getWorkstepIdOnServer();

		// Authentication is set up from the document's server URL and credentials first. After
		// that, the shared header properties and custom query params are applied to the shared web
		// service, and its base URL is set.
		WebService
				.setAuthInRequestHeaderProperties(
						WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
						WorkstepDocumentHandler.mWorkstepDocument.mServerUsername,
						WorkstepDocumentHandler.mWorkstepDocument.mServerPassword,
						WorkstepDocumentHandler.mWorkstepDocument, false);
		AppMembers.sWebService
				.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties,
						AppMembers.sCustomQueryParams);
		AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);
		DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
		// The server receives transaction information serialized from the current document
		// alongside the request list.
		DocumentImage.mAsyncWebServiceTask
				.setTransactionInformationXMLString(new TransactionInformation(
						WorkstepDocumentHandler.mWorkstepDocument)
						.toXMLString());
		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
				.getString(R.string.progressDialogRotatePageMessage);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
				.getString(R.string.progressDialogRotatePageTitle);
		ArrayList<WorkstepWebserviceRequestData> wrds = new ArrayList<WorkstepWebserviceRequestData>();
		wrds.add(wrd);
		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = wrds;
		DocumentImage.mAsyncWebServiceTask
				.execute(new WebServiceCall[]
				{ WebServiceCall.RotateWorkstepDocumentPages_v1 });
	}

	/**
	 * Works in two phases. On the calling thread, offlineRotate and offlineTextAnnotate update the
	 * in-memory model; offlineRotate skips its bitmap work in a standalone app. On a background
	 * thread, the previous PDF is loaded with the text annotations, rotated, saved under a new
	 * name, and the affected pages are re-rendered to PNG.
	 */
	private void standaloneRotate(final WorkstepWebserviceRequestData wwrd)
	{
		final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		final File workstepPDFDir = AbsoluteFile
				.getAbsoluteInternalAppDirPath2StandalonePDF(
						workstepDocument.getWorkstepId());
		// Read before offlineRotate, which calls generateNewOfflineFilename. The output path below
		// reads the same getter again after those calls, so the two paths name different files.
		final File formerRotateStateStandalonePDFPath = new File(
				workstepPDFDir, workstepDocument.getLastOfflineFileName()
						+ ".pdf");

		offlineRotate(wwrd);
		TextAnnotateHandler.offlineTextAnnotate(wwrd, workstepDocument);

		
		final PageRotationConfiguration pageRotationConfiguration = wwrd.mPageRotationConfig;
		// A shallow copy, so the background thread works on a fixed list even if the view's
		// annotation list changes meanwhile.
		final ArrayList textAnnotations = new ArrayList(
				wwrd.mTextAnnotations);
		if (!textAnnotations.isEmpty())
		{
			// drop the most recent offline file name
			workstepDocument.mOfflineFilenames.pop();
		}

		Bundle bundle = new Bundle();
		bundle.putString(
				"progress_dialog_title", //$NON-NLS-1$
				AppContext.mResources
				.getString(R.string.progressDialogRotatePageTitle));
		bundle.putString(
				"progress_dialog_message", //$NON-NLS-1$
				AppContext.mResources
				.getString(R.string.progressDialogRotatePageMessage));
		bundle.putInt(
				"progress_dialog_style", //$NON-NLS-1$
				ProgressDialog.STYLE_SPINNER);
		bundle.putBoolean(
				"progress_dialog_cancelable", //$NON-NLS-1$
				false);
		AppContext.mCurrentActivity
		.showDialog(
				PROGRESS_DIALOG_ID,
				bundle);
		// All PDF loading, saving and rendering happens here, away from the UI thread.
		Thread standaloneRotateThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				PdfDocument modifiedDoc = null;
				PdfDocument renderDoc = null;
				try
				{

					// Loads the PDF from before this rotation, using the document password and the
					// copied text annotations, so the rotation is applied on top of the annotated
					// state.
					modifiedDoc = StandaloneWorkstepHandler
							.getTextAnnotatedDocument(
									formerRotateStateStandalonePDFPath,
									workstepDocument.getDocument().mDocumentPassword,
									true, textAnnotations);
					// mNumber is a 1-based page number here. In the all-pages case it is ignored
					// and RotateAllPages turns every page of the loaded PDF.
					if (pageRotationConfiguration.mAllPages)
					{
						modifiedDoc.RotateAllPages(pageRotationConfiguration.mClockwiseAngle);
					}
					else
					{
						modifiedDoc.RotatePage(
								pageRotationConfiguration.mNumber,
								pageRotationConfiguration.mClockwiseAngle);
					}
					final File rotatedStandalonePDFPath = new File(
							workstepPDFDir, workstepDocument
							.getLastOfflineFileName() + //$NON-NLS-1$
							".pdf"); //$NON-NLS-1$
					// The rotated PDF is saved first and then reopened from that file, so the
					// bitmaps are rendered from exactly what was written.
					modifiedDoc.SaveToFile(rotatedStandalonePDFPath);
					// In the all-pages case, every page of the saved PDF is re-rendered. The loop
					// count comes from the whole PDF's page count, not from the page count of one
					// document reference.
					if (pageRotationConfiguration.mAllPages)
					{
						renderDoc = new PdfDocument(
								rotatedStandalonePDFPath.getAbsolutePath(),
								WorkstepDocumentHandler.mWorkstepDocument
								.getDocument().mDocumentPassword);
						File tempFile = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
										.getPath4Saving2Disk());
						GfxFormats gfxFormat = GfxFormats.png;
						String gfxFormatString = gfxFormat.toString();
						String workstepId = WorkstepDocumentHandler.mWorkstepDocument
								.getWorkstepId();
						for (int i = 1; i <= modifiedDoc.GetDocument()
								.getPageCount(); i++)
						{
							PdfPageInformation page = renderDoc
									.GetPageSize(i);
							// maximum render size in pixels: 842 x 1191
							BitmapReference bitmapReference = new BitmapReference(
									workstepId
									+ "_" //$NON-NLS-1$
									+ (i - 1),
									Calculate
									.getMaxPossibleDPI(
											(float) page.mPageSizeInPoints.mWidth,
											(float) page.mPageSizeInPoints.mHeight,
											WorkstepDocumentHandler.MAX_PDFUNIT_WIDTH,
											WorkstepDocumentHandler.MAX_PDF_UNIT_HEIGHT,
											WorkstepDocumentHandler.mWorkstepDocument
											.getDefaultDocumentDPI()));
							// The render DPI is chosen by Calculate.getMaxPossibleDPI from the
							// page size in points, the handler's maximum PDF unit width and
							// height, and the document's default DPI.
							bitmapReference.setCached2Disk(true);
							String filename = tempFile
									+ "_WorkstepId_" //$NON-NLS-1$
									+ workstepId
									+ "_" //$NON-NLS-1$
									+ (i - 1)
									+ "." + gfxFormatString; //$NON-NLS-1$
							bitmapReference.setPath2File(filename);
							// Vector.set needs an existing slot; an index at or beyond the
							// vector's size throws. The new reference replaces the old one before
							// the PNG is rendered to its path.
							WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
							.set(i - 1, bitmapReference);
							renderDoc.RenderPage(i,
									bitmapReference.getDPI(), true, filename);
						}
						renderDoc.Close();
					}
					else
					{
						// Single-page case: only page mNumber is re-rendered. Its bitmap id, file
						// suffix and vector slot use mNumber - 1, so page 1 maps to slot 0.
						renderDoc = new PdfDocument(
								rotatedStandalonePDFPath.getAbsolutePath(),
								WorkstepDocumentHandler.mWorkstepDocument
								.getDocument().mDocumentPassword);
						File tempFile = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
										.getPath4Saving2Disk());
						GfxFormats gfxFormat = GfxFormats.png;
						String gfxFormatString = gfxFormat.toString();
						String workstepId = WorkstepDocumentHandler.mWorkstepDocument
								.getWorkstepId();
						PdfPageInformation page = renderDoc
								.GetPageSize(pageRotationConfiguration.mNumber);
						// maximum render size in pixels: 842 x 1191
						BitmapReference bitmapReference = new BitmapReference(
								workstepId
								+ "_" //$NON-NLS-1$
								+ (pageRotationConfiguration.mNumber - 1),
								Calculate
								.getMaxPossibleDPI(
										(float) page.mPageSizeInPoints.mWidth,
										(float) page.mPageSizeInPoints.mHeight,
										WorkstepDocumentHandler.MAX_PDFUNIT_WIDTH,
										WorkstepDocumentHandler.MAX_PDF_UNIT_HEIGHT,
										WorkstepDocumentHandler.mWorkstepDocument
										.getDefaultDocumentDPI()));
						bitmapReference.setCached2Disk(true);
						String filename = tempFile
								+ "_WorkstepId_" //$NON-NLS-1$
								+ workstepId
								+ "_" //$NON-NLS-1$
								+ (pageRotationConfiguration.mNumber - 1)
								+ "." + gfxFormatString; //$NON-NLS-1$
						bitmapReference.setPath2File(filename);
						WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
						.set(pageRotationConfiguration.mNumber - 1,
								bitmapReference);
						renderDoc.RenderPage(
								pageRotationConfiguration.mNumber,
								bitmapReference.getDPI(), true, filename);
						renderDoc.Close();
					}
					// On success, renderDoc has already been closed inside its branch, and only
					// the modified document remains open at this point.
					modifiedDoc.Close();
				}
				catch (Exception e1)
				{
					// Any failure, such as loading, rotating, saving or rendering, is logged. Both
					// documents are then closed without letting a close error escape, and the
					// finally block still reports back.
					e1.printStackTrace();
					closePdfQuietly(renderDoc);
					closePdfQuietly(modifiedDoc);
				}
				finally
				{
					// Runs after both success and failure. The result reported is whatever
					// offlineRotate stored in sOfflineResult before this thread started; a failure
					// inside this thread does not change it.
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AppContext.mCurrentDocumentImage.sConfigChangeAwareAsyncTaskHandler
							.handleAsyncTaskResult(
									AppMembers.sOfflineResult,
									WorkstepDocumentHandler.mWorkstepDocument);
							AppContext.mCurrentDocumentImage.switchAktZoomMode(100, 100);

							// The thumbnail list exists only when thumbnails are shown, so it is
							// refreshed only when present.
							if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
							{
								ThumbnailHandler.sharedInstance().mThumbnailListView
								.update();
							}

							AppContext.mCurrentActivity
							.removeDialog(
									PROGRESS_DIALOG_ID);
						}
					});

				}
			}
		});
		standaloneRotateThread.start();
	}

	/**
	 * Accepts null for documents that were never opened. It logs close errors instead of throwing,
	 * so cleanup inside a catch block cannot replace the original failure.
	 */
	private static void closePdfQuietly(PdfDocument doc)
	{
		if (doc == null)
		{
			return;
		}
		try
		{
			doc.Close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rotates locally, in this order. It saves the view's current edits, rewrites the cached page
	 * bitmaps (except in a standalone app), re-maps the elements of each affected page with
	 * rotateElements, stores the request data on the document, marks the rotation complete, saves,
	 * and finally sets sOfflineResult.
	 */
	public void offlineRotate(WorkstepWebserviceRequestData wwrd)
	{
		// The view's current pager item is mapped to a document reference and page pair. The
		// current edits for that page are saved before any geometry changes.
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
		// save new values to xml files
		WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
				WorkstepDocumentHandler.mWorkstepDocument,
				docRefAndPageNumberForDocumentIndex.getValue(),
				docRefAndPageNumberForDocumentIndex.getKey());
		PageRotationConfiguration cfg = wwrd.mPageRotationConfig;
		int docRefNumber = cfg.mDocRefNumber;

		// Converts the 0-based page within the document reference into the document-wide index
		// used by mBitmapRefVector. For example, mNumber 3 looks up page index 2.
		int documentIndexForPageIndexInDocReference = WorkstepDocumentHandler.mWorkstepDocument
				.getDocumentIndexForPageIndexInDocReference(
						cfg.mNumber - 1, docRefNumber);
		// Without a document or a bitmap vector, nothing is rotated and sOfflineResult keeps its
		// previous value.
		if (WorkstepDocumentHandler.mWorkstepDocument == null
				|| WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector == null)
		{
			return;
		}

		if (wwrd.mPageRotationConfig.mAllPages)
		{
			// One new offline file name is generated per rotation, before the loop, not one per
			// page.
			WorkstepDocumentHandler.mWorkstepDocument
					.generateNewOfflineFilename();

			// The page count of the targeted document reference, which is 1-based, bounds the
			// loop. Each i is a 0-based page within that reference.
			final int pageCount = WorkstepDocumentHandler.mWorkstepDocument
					.getEnvelopePageCounts().get(
							cfg.mDocRefNumber - 1);

			for (int i = 0; i < pageCount; i++)
			{
				WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
				if (workstepDocument == null)
				{
					SIGNificantLog
							.d("offlineRotate call - workstep document is null!"); //$NON-NLS-1$
					return;
				}

				// Each page of the reference is mapped to its slot in the document-wide bitmap
				// vector.
				int documentIndex = workstepDocument
						.getDocumentIndexForPageIndexInDocReference(i,
								docRefNumber);

				BitmapReference bitmapReference = WorkstepDocumentHandler.mWorkstepDocument
						.mBitmapRefVector.get(documentIndex);
				// This DPI is passed on to rotateElements. In a standalone app no bitmap is
				// touched, so the page's existing DPI is used as-is.
				float DPI = bitmapReference.getDPI();

				FileOutputStream fos = null;
				// A standalone app skips bitmap rewriting here, because its own thread re-renders
				// the pages from the rotated PDF. Every page, standalone or not, then has its
				// elements re-mapped by rotateElements.
				if (!AppContext.isStandaloneApp())
				{
					Bitmap original = BitmapFactory
							.decodeFile(bitmapReference.getPath2File());

					Bitmap rotated = null;
					// The bitmap is turned in one step for 180, while rotateElements splits 180
					// into two 90-degree steps. 270 clockwise is done as 90 counter-clockwise.
					switch (cfg.mClockwiseAngle)
					{
						case 90 :
							rotated = Bitmaps.rotate90CwWithJNIBitmapholder(original);
						break;
						case 180 :
							rotated = Bitmaps
									.rotate180WithJNIBitmapholder(original);
						break;
						case 270 :
							rotated = Bitmaps
									.rotate90CcwWithJNIBitmapholder(original);
						break;
						default :
						break;
					}
					try
					{
						GfxFormats gfxFormat = GfxFormats.png;
						// The PNG is named from the document's save path plus "_" and i, the page
						// index within the reference. For example, page index 4 writes
						// "<path>_4.png".
						final File absoluteInternalAppDirPath2WorkstepFile = AbsoluteFile
								.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
										.getPath4Saving2Disk()
										+ "_"
										+ i
										+ "." + gfxFormat.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						fos = new FileOutputStream(
								absoluteInternalAppDirPath2WorkstepFile);
						// PNG is lossless, so the quality argument of 100 has no effect on the
						// output.
						rotated.compress(Bitmap.CompressFormat.PNG, 100, fos);
						// A redraw is posted for each page as soon as its file is written. The
						// view may have been torn down by then, hence the null check.
						AppContext.mCurrentActivity
								.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (AppMembers.sDocumentView != null)
										{
											AppMembers.sDocumentView
													.invalidate();
										}
									}
								});

						BitmapReference bmpRef = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
								.get(documentIndex);

						bmpRef.setCached2Disk(true);
						bmpRef.setPath2File(absoluteInternalAppDirPath2WorkstepFile
								.getAbsolutePath());
						DPI = bmpRef.getDPI();
						// The document is saved after every page, so the bitmap references already
						// rewritten are persisted even if a later page fails.
						WorkstepDocumentHandler
								.saveWorkstepDocument2File(
										WorkstepDocumentHandler.mWorkstepDocument,
										false);
					}
					catch (Exception e)
					{
						// A failed page stops the whole method. Pages written so far keep their
						// new bitmaps and elements, but the request data, the rotation-complete
						// mark and the success result are not set.
						e.printStackTrace();
						AppMembers.sOfflineResult = null;
						return;
					}
					finally
					{
						// The stream is closed whether the write succeeded or not.
						GeneralUtils.closeQuietly(fos);
					}
				}

				// update vectorized objects
				rotateElements(cfg.mClockwiseAngle, i, docRefNumber, DPI);
			}
		}
		else
		{
			// Single-page case. The bitmap slot comes from cfg.mNumber, while the element page
			// comes from mPageIndex; these match whenever rotate built the request, since it set
			// mNumber to mPageIndex + 1.
			BitmapReference bitmapReference = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
					.get(documentIndexForPageIndexInDocReference);
			float DPI = bitmapReference.getDPI();
			int pageNumber = WorkstepDocumentHandler.mWorkstepDocument.mPageIndex;
			FileOutputStream fos = null;


			// A new offline file name is generated before the rotated bitmap is written.
			WorkstepDocumentHandler.mWorkstepDocument
					.generateNewOfflineFilename();

			if (!AppContext.isStandaloneApp())
			{
				Bitmap original = BitmapFactory.decodeFile(bitmapReference
						.getPath2File());

				Bitmap rotated = null;
				switch (wwrd.mPageRotationConfig.mClockwiseAngle)
				{
					case 90 :
						rotated = Bitmaps.rotate90CwWithJNIBitmapholder(original);
					break;
					case 180 :
						rotated = Bitmaps.rotate180WithJNIBitmapholder(original);
					break;
					case 270 :
						rotated = Bitmaps
								.rotate90CcwWithJNIBitmapholder(original);
					break;
					default :
					break;

				}
				try
				{

					GfxFormats gfxFormat = GfxFormats.png;
					// Unlike the all-pages branch, the single-page file name has no page index
					// suffix: it is the save path plus ".png".
					final File absoluteInternalAppDirPath2WorkstepFile = AbsoluteFile
							.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument
									.getPath4Saving2Disk()
									+ "." + gfxFormat.toString());
					fos = new FileOutputStream(absoluteInternalAppDirPath2WorkstepFile);
					rotated.compress(Bitmap.CompressFormat.PNG, 100, fos);
					Bitmaps.dumpBitmap(rotated);
					BitmapReference bmpRef = bitmapReference;
					bmpRef.setCached2Disk(true);
					bmpRef.setPath2File(absoluteInternalAppDirPath2WorkstepFile
							.getAbsolutePath());
					DPI = bmpRef.getDPI();
					
				}
				catch (IOException e)
				{
					// Only an IOException is handled here. It is logged, and the element
					// re-mapping below still runs.
					e.printStackTrace();
				}
				finally
				{
					GeneralUtils.closeQuietly(fos);
				}
			}

			rotateElements(wwrd.mPageRotationConfig.mClockwiseAngle,
					pageNumber, docRefNumber, DPI);
		}

		wwrd.mWebServiceCall = WebServiceCall.RotateWorkstepDocumentPages_v1;

		// Transaction information is attached only outside a standalone app.
		if (!AppContext.isStandaloneApp())
		{
			wwrd.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
		}
		// The request is stored on the document and the workstep info records a completed offline
		// rotation. The document is then saved before the success result is published.
		WorkstepDocumentHandler.mWorkstepDocument
				.setWorkstepWebserviceRequestData(wwrd);
		WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo
		.offlineCompleteRotation();
		WorkstepDocumentHandler.saveWorkstepDocument2File(
				WorkstepDocumentHandler.mWorkstepDocument, false);

		AppMembers.sOfflineResult = WebServiceResult.RotateWorkstepDocumentPages_v1_Result;
	}

	/**
	 * Re-maps one page, given as a 0-based page in a document reference, after the page image
	 * turned by angle. It swaps the page size and converts each form field, signature, picture and
	 * reading-task rectangle between PDF points and document pixels with Calculate, using the
	 * page's DPI.
	 */
	@SuppressWarnings("deprecation")
	public void rotateElements(int angle, int pageNumber, int docRefNumber,
			float DPI)
	{
		// now update vectorized objects (page sizes, form fields, signatures,
		// pictures, reading tasks)
		if (WorkstepDocumentHandler.mWorkstepDocument == null)
		{
			SIGNificantLog
					.d("rotateElements call - workstep document is null!"); //$NON-NLS-1$
			return;
		}

		// Page sizes are read at documentIndex + 1, one above the bitmap vector slot that belongs
		// to the same page.
		int documentIndex = WorkstepDocumentHandler.mWorkstepDocument
				.getDocumentIndexForPageIndexInDocReference(pageNumber,
						docRefNumber);

		// a rotation by 180 degrees is done as two rotations by 90 degrees
		int steps = 1;
		// For example, 180 becomes two passes with angle 90. The second pass reads the page size
		// and rectangles that the first pass has just written.
		if (angle == 180)
		{
			steps = 2;
			angle = 90;
		}

		for (int i = 0; i < steps; i++)
		{
			// update sizes
			float pageHeight = (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
					.get(documentIndex + 1).getWidth());
			float pageWidth = (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
					.get(documentIndex + 1).getHeight());
			// Both quarter turns swap the sides the same way. Any other angle leaves the page size
			// unchanged.
			switch (angle)
			{
				case 90 :
				{
					WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
							.get(documentIndex + 1).setHeight(pageHeight);
					WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
							.get(documentIndex + 1).setWidth(pageWidth);
				}
				break;
				case 270 :
				{
					WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
							.get(documentIndex + 1).setHeight(pageHeight);
					WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
							.get(documentIndex + 1).setWidth(pageWidth);
				}
				break;
				default :
				break;
			}

			// update form fields
			Vector<PdfFormField> pdfFormFields = new Vector<PdfFormField>();
			{
				// Fields are collected first and changed afterwards. getPositionPage is 1-based,
				// hence pageNumber + 1.
				for (PdfFormsGroup pdfFormGroup : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms
						.getPdfFormsGroups())
				{
					for (PdfFormField pdfFormField : pdfFormGroup.getFormFields())
					{
						if ((pageNumber + 1 == pdfFormField.getPositionPage())
								&& (pdfFormField.getDocRefNumber() == docRefNumber))
						{
							pdfFormFields.add(pdfFormField);
						}
					}
				}
			}

			for (PdfFormField pdfFormField : pdfFormFields)
			{
				// The field's width and height are exchanged on every pass, before its position is
				// moved.
				float height = pdfFormField.getHeight();

				float width = pdfFormField.getWidth();
				pdfFormField.setWidth(height);
				pdfFormField.setHeight(width);

				float leftDoc, topDoc;
				float bottomDoc, rightDoc;
				// pdfY is the page height after the swap above, so it is the height of the rotated
				// page.
				float pdfY = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
						.get(documentIndex + 1).getHeight();
				leftDoc = pdfFormField.getDocRect().left;
				topDoc = pdfFormField.getDocRect().top;
				bottomDoc = pdfFormField.getDocRect().bottom;
				rightDoc = pdfFormField.getDocRect().right;
				float posX = pdfFormField.getPositionX();
				float posY = pdfFormField.getPositionY();
				switch (angle)
				{
					// Turning clockwise, the new X is the old Y, and the new Y is the page height
					// minus the old right edge in points. For example, page height 595, old Y 100
					// and right edge 200 pt give X 100 and Y 395.
					case 90 :
					{
						pdfFormField.setPositionX(pdfFormField.getPositionY());
						pdfFormField.setPositionY(pdfY
								- Calculate.Pixel2Points(rightDoc, DPI));

						// The new horizontal extent runs from the old Y over the old height. The
						// old left and right pixel values become the new top and bottom.
						float newLeftDoc = Calculate.Points2Pixel(posY, DPI);
						float newRightDoc = Calculate.Points2Pixel(posY + height, DPI);
						pdfFormField.getDocRect().set(newLeftDoc, leftDoc, newRightDoc,
								rightDoc);

					}
					break;
					case 270 :
					{
						// Turning 270, the new Y is the old X and the new X is the old top edge in
						// points. The vertical extent runs from pdfY - posX - width to pdfY -
						// posX, measured in the old width.
						pdfFormField.setPositionY(pdfFormField.getPositionX());
						pdfFormField.setPositionX(Calculate.Pixel2Points(topDoc,
								DPI));
						float newTopDoc = Calculate.Points2Pixel(pdfY - posX - width, DPI);
						float newBottomDoc = Calculate.Points2Pixel(pdfY - posX, DPI);
						pdfFormField.getDocRect().set(topDoc, newTopDoc, bottomDoc,
								newBottomDoc);

					}
					break;
					default :
					break;
				}
				// The screen rectangle is emptied, leaving the updated doc rectangle as the only
				// valid position.
				pdfFormField.getScreenRect().setEmpty();
				pdfFormField
						.setDocPos(new float[]
						{ pdfFormField.getDocRect().left,
								pdfFormField.getDocRect().top });
				// The text size is 80 percent of the field height, converted to pixels; for
				// example, a 20 pt high field gets 16 pt. The screen size multiplies this by the
				// view matrix's current scale.
				pdfFormField.setDocTextSize(Calculate.Points2Pixel(
						pdfFormField.getHeight() * 0.8f, DPI));
				pdfFormField.setOldScreenTextSize(pdfFormField.getDocTextSize()
						* TouchImageView.getScaleFromMatrix(AppMembers.sDocumentView
								.getCurMatrix()));
				pdfFormField.getPaint().setTextSize(
						pdfFormField.getOldScreenTextSize());

			}

			{
				// update signatures
				float leftDoc, topDoc;
				// Signatures are read from the document's rectangles, while pictures and reading
				// tasks further down come from the view's lists.
				float bottomDoc, rightDoc;
				float width;
				float height;
				for (SignatureRectangle signatureRect : WorkstepDocumentHandler.mWorkstepDocument.mRects)
				{
					if ((signatureRect.getPage() == (pageNumber + 1))
							&& (signatureRect.getDocRefNumber() == docRefNumber))
					{
						float pdfY = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
								.get(documentIndex + 1).getHeight();
						float pdfX = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
								.get(documentIndex + 1).getWidth();
						float pdfWidth = Calculate.Points2Pixel(pdfX, DPI);
						// An empty doc rectangle is first built from the PDF coordinates. Its top
						// is flipped against the rotated page's width: with width 842, Y 100 and
						// height 50, the top lands at 842 - 150 = 692 pt.
						if (signatureRect.getDocRect().isEmpty())
						{
							float rectLeft = Calculate.Points2Pixel(
									signatureRect.mPDF_X, DPI);
							float rectTop = pdfWidth
									- Calculate.Points2Pixel(signatureRect.mPDF_Y
											+ signatureRect.mPDF_Height, DPI);
							signatureRect.setDocRect(new RectF(rectLeft, rectTop,
									Calculate.Points2Pixel(signatureRect.mPDF_Width,
											DPI) + rectLeft,
									Calculate.Points2Pixel(signatureRect.mPDF_Height,
											DPI) + rectTop));
						}

						leftDoc = signatureRect.getDocRect().left;
						topDoc = signatureRect.getDocRect().top;
						bottomDoc = signatureRect.getDocRect().bottom;
						rightDoc = signatureRect.getDocRect().right;
						// Adhoc signatures take their PDF size and position from the doc
						// rectangle. The horizontal extent becomes the height and the vertical
						// extent becomes the width, and Y is flipped against the page width. Other
						// signatures simply swap their stored width and height.
						if (signatureRect.isSignatureAdhoc())
						{
							// set height and width based on new coordinates
							signatureRect.mPDF_Height = Calculate.Pixel2Points(
									signatureRect.getDocRect().right, DPI)
									- Calculate.Pixel2Points(signatureRect
											.getDocRect().left, DPI);
							signatureRect.mPDF_Width = Calculate.Pixel2Points(
									signatureRect.getDocRect().bottom, DPI)
									- Calculate.Pixel2Points(signatureRect
											.getDocRect().top, DPI);

							signatureRect.mPDF_X = Calculate.Pixel2Points(
									signatureRect.getDocRect().left, DPI);
							signatureRect.mPDF_Y = pdfX
									- Calculate.Pixel2Points(signatureRect
											.getDocRect().bottom, DPI);

							width = signatureRect.mPDF_Width;
							height = signatureRect.mPDF_Height;
						}
						else
						{
							width = signatureRect.mPDF_Height;
							height = signatureRect.mPDF_Width;
							signatureRect.mPDF_Width = width;
							signatureRect.mPDF_Height = height;
						}

						// update screen/doc coordinates

						switch (angle)
						{
							case 90 :
							{

								// The same 90-degree mapping as for form fields: X takes the old
								// Y, and Y is the page height minus the old right edge. The doc
								// rectangle uses the stored width.
								signatureRect.mPDF_X = signatureRect.mPDF_Y;
								signatureRect.mPDF_Y = pdfY
										- Calculate.Pixel2Points(rightDoc, DPI);

								float newLeftDoc = Calculate.Points2Pixel(
										signatureRect.mPDF_X, DPI);
								float newRightDoc = Calculate.Points2Pixel(
										signatureRect.mPDF_X + width, DPI);
								signatureRect.getDocRect().set(newLeftDoc, leftDoc,
										newRightDoc, rightDoc);
							}
							break;
							case 270 :
							{
								// The same 270 mapping as for form fields. The new doc top and
								// bottom are measured from pdfY minus the new Y.
								signatureRect.mPDF_Y = signatureRect.mPDF_X;
								signatureRect.mPDF_X = Calculate.Pixel2Points(
										topDoc, DPI);

								float newBottomDoc = Calculate.Points2Pixel(
										pdfY - signatureRect.mPDF_Y, DPI);
								float newTopDoc = Calculate.Points2Pixel(pdfY
										- signatureRect.mPDF_Y - height, DPI);
								signatureRect.getDocRect().set(topDoc, newTopDoc,
										bottomDoc, newBottomDoc);
							}
							break;
							default :
							break;
						}
						// The screen rectangle is cleared and will be recalculated from the
						// updated doc rectangle.
						signatureRect.getScreenRect().setEmpty();

						// Signatures whose id starts with "adhoc_" keep only their doc rectangle;
						// all four PDF values are set to -1 after the update.
						if ((signatureRect.mId != null)
								&& (signatureRect.mId
										.startsWith("adhoc_")))//$NON-NLS-1$
						{
							// reset the PDF coordinates of adhoc signatures
							signatureRect.mPDF_X = -1;
							signatureRect.mPDF_Y = -1;
							signatureRect.mPDF_Height = -1;
							signatureRect.mPDF_Width = -1;
						}
					}
				}

				// annotated pictures

				for (PictureRectangle pictureRect : AppMembers.sDocumentView.mPictureRects)
				{
					// Pictures are matched on the same 1-based page and document reference as
					// signatures.
					if ((pictureRect.getPage() == (pageNumber + 1))
							&& (pictureRect.getDocRefNumber() == docRefNumber))
					{

						float pdfY = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
								.get(documentIndex + 1).getHeight();
						float pdfX = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
								.get(documentIndex + 1).getWidth();
						float pdfWidth = Calculate.Points2Pixel(pdfX, DPI);
						// When the picture rectangle is empty, it is built from the PDF values
						// with the same width-based flip used for signatures.
						if (pictureRect.getPictureRect().isEmpty())
						{
							float rectLeft = Calculate.Points2Pixel(
									pictureRect.mPDF_X, DPI);
							float rectTop = pdfWidth
									- Calculate.Points2Pixel(pictureRect.mPDF_Y
											+ pictureRect.mPDF_Height, DPI);
							pictureRect.setPictureRect(new RectF(rectLeft, rectTop,
									Calculate.Points2Pixel(pictureRect.mPDF_Width,
											DPI) + rectLeft,
									Calculate.Points2Pixel(pictureRect.mPDF_Height,
											DPI) + rectTop));
						}
						leftDoc = pictureRect.getPictureRect().left;
						topDoc = pictureRect.getPictureRect().top;
						bottomDoc = pictureRect.getPictureRect().bottom;
						rightDoc = pictureRect.getPictureRect().right;
						// The picture's size and position in points are derived from its pixel
						// rectangle, with Y flipped against the rotated page's width.
						float pdfWidthInPoints = Calculate.Pixel2Points(
								pictureRect.getPictureRect().right, DPI)
								- Calculate.Pixel2Points(pictureRect
										.getPictureRect().left, DPI);
						float pdfHeightInPoints = Calculate.Pixel2Points(
								pictureRect.getPictureRect().bottom, DPI)
								- Calculate.Pixel2Points(pictureRect
										.getPictureRect().top, DPI);

						float pdfXInPoints = Calculate.Pixel2Points(pictureRect
								.getPictureRect().left, DPI);
						float pdfYInPoints = pdfX
								- Calculate.Pixel2Points(pictureRect
										.getPictureRect().bottom, DPI);

						// update screen/doc coordinates

						switch (angle)
						{
							case 90 :
							{

								// Clockwise: the new horizontal extent starts at the flipped Y and
								// spans the height. The old left and right become the new top and
								// bottom.
								float newLeftDoc = Calculate.Points2Pixel(pdfYInPoints, DPI);
								float newRightDoc = Calculate.Points2Pixel(pdfYInPoints
										+ pdfHeightInPoints, DPI);
								pictureRect.getPictureRect().set(newLeftDoc, leftDoc,
										newRightDoc, rightDoc);
							}
							break;
							case 270 :
							{
								// 270: the new vertical extent is pdfY minus X minus the width,
								// down to pdfY minus X. The old top and bottom become the new left
								// and right.
								float newTopDoc = Calculate.Points2Pixel(pdfY - pdfXInPoints
										- pdfWidthInPoints, DPI);
								float newBottomDoc = Calculate.Points2Pixel(pdfY
										- pdfXInPoints, DPI);
								pictureRect.getPictureRect().set(topDoc, newTopDoc,
										bottomDoc, newBottomDoc);

							}
							break;
							default :
							break;
						}
						// Clearing the screen rectangle leaves the picture rectangle as the
						// reference for the next draw.
						pictureRect.getScreenRect().setEmpty();

					}
				}

				// update reading task

				for (ReadingTaskRectangle rt : AppMembers.sDocumentView.mReadingRects)
				{
					// Reading tasks follow exactly the same steps as pictures, applied to their
					// doc rectangle.
					if ((rt.getPage() == (pageNumber + 1))
							&& (rt.getDocRefNumber() == docRefNumber))
					{
						float pdfY = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
								.get(documentIndex + 1).getHeight();
						float pdfX = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes
								.get(documentIndex + 1).getWidth();
						float pdfWidth = Calculate.Points2Pixel(pdfX, DPI);
						// An empty reading-task rectangle is built from its PDF values before it
						// is rotated.
						if (rt.getDocRect().isEmpty())
						{
							float rectLeft = Calculate.Points2Pixel(rt.mPDF_X, DPI);
							float rectTop = pdfWidth
									- Calculate.Points2Pixel(rt.mPDF_Y
											+ rt.mPDF_Height, DPI);
							rt.setDocRect(new RectF(rectLeft, rectTop,
									Calculate.Points2Pixel(rt.mPDF_Width, DPI)
											+ rectLeft,
									Calculate.Points2Pixel(rt.mPDF_Height, DPI)
											+ rectTop));
						}
						leftDoc = rt.getDocRect().left;
						topDoc = rt.getDocRect().top;
						bottomDoc = rt.getDocRect().bottom;
						rightDoc = rt.getDocRect().right;
						// The reading task's size and position in points are derived from its
						// pixel rectangle.
						float pdfWidthInPoints = Calculate.Pixel2Points(
								rt.getDocRect().right, DPI)
								- Calculate.Pixel2Points(
										rt.getDocRect().left, DPI);
						float pdfHeightInPoints = Calculate.Pixel2Points(
								rt.getDocRect().bottom, DPI)
								- Calculate.Pixel2Points(rt.getDocRect().top, DPI);

						float pdfXInPoints = Calculate.Pixel2Points(rt
								.getDocRect().left, DPI);
						float pdfYInPoints = pdfX
								- Calculate.Pixel2Points(rt.getDocRect().bottom,
										DPI);

						// update screen/doc coordinates

						switch (angle)
						{
							// Same clockwise mapping as for pictures.
							case 90 :
							{

								float newLeftDoc = Calculate.Points2Pixel(pdfYInPoints, DPI);
								float newRightDoc = Calculate.Points2Pixel(pdfYInPoints
										+ pdfHeightInPoints, DPI);
								rt.getDocRect().set(newLeftDoc, leftDoc, newRightDoc,
										rightDoc);
							}
							break;
							case 270 :
							{
								// Same 270 mapping as for pictures.
								float newTopDoc = Calculate.Points2Pixel(pdfY - pdfXInPoints
										- pdfWidthInPoints, DPI);

								float newBottomDoc = Calculate.Points2Pixel(pdfY
										- pdfXInPoints, DPI);
								rt.getDocRect().set(topDoc, newTopDoc, bottomDoc,
										newBottomDoc);

							}
							break;
							default :
							break;
						}
						// The screen rectangle is emptied so only the doc rectangle carries the
						// rotated position.
						rt.getScreenRect().setEmpty();

					}
				}
			}
		}

	}
}
