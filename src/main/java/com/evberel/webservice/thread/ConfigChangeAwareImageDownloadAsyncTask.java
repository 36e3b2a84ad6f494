/*
 * Downloads one page image as PNG in the background, using the parameters given at construction,
 * and reports the document's page download progress to the sync state manager. doInBackground
 * fetches the page only when a listener is set and otherwise produces an unknown-error result. It
 * then tags the result with the task id and publishes the document's count of downloaded pages.
 * onProgressUpdate records that count for the task's sync state. The page result goes to
 * handleImageAsyncTaskResult from onPostExecute, or from the stored field in onPostFinished.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.concurrent.Executor;

public class ConfigChangeAwareImageDownloadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

	public ImageDownloadParameters mImageDownloadParameters = null;
	/**
	 * Written by doInBackground and shared by reference with clones; null before the background
	 * work has run.
	 */
	public GenericWebServiceAsyncTaskReturnType mSinglePagePNGResult;

	public ConfigChangeAwareImageDownloadAsyncTask(ImageDownloadParameters imageDownloadParameters,
												   ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
		mImageDownloadParameters = imageDownloadParameters;
	}

	@Override
	public ConfigChangeAwareImageDownloadAsyncTask clone() {
		ConfigChangeAwareImageDownloadAsyncTask task = new ConfigChangeAwareImageDownloadAsyncTask(mImageDownloadParameters, mListener);
		this.cloneBaseMembers( task);
		task.mImageDownloadParameters = this.mImageDownloadParameters;
		// The task id is copied explicitly, so a copy tags its results with the same id.
		task.mTaskID = this.mTaskID;
		task.mSinglePagePNGResult = this.mSinglePagePNGResult;

		return task;
	}

	@SuppressLint("NewApi")
	public void start(final Executor executor) {
		this.executeOnExecutor(executor);
	}


	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(final Void... args) {
		// With no listener the download is skipped, but a non-null error result is still made for
		// setTaskID below.
		if (mListener != null) {
			mSinglePagePNGResult = AsyncMethods.RetrieveSinglePagePNG(mImageDownloadParameters);
		} else {
			mSinglePagePNGResult = new GenericWebServiceAsyncTaskReturnType(WebServiceResult.WebService_Unknown_Error);
		}
		mSinglePagePNGResult.setTaskID(mTaskID);

		// mWorkstepDocument must be set, or this throws NullPointerException.
		publishProgress(mWorkstepDocument.pageImagesDownloaded());

		return mSinglePagePNGResult;
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Only the first value is used; publishProgress here always sends exactly one.
		int pageCount = values[0];

		SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onProgressUpdate(" + pageCount + "/" + mWorkstepDocument.getPageNumbers() + ")");

		SyncStateManager.sharedInstance().updateProgressBySyncStateId(mSyncStateId, pageCount);
		// For a 5-page document, counts 1 to 4 only update progress, and count 5 also removes the
		// sync state entry; the entry is removed only when the count equals the page number
		// exactly.
		if (pageCount == mWorkstepDocument.getPageNumbers()) {
			SyncStateManager.sharedInstance().removeItemBySyncStateId(mSyncStateId);
		}
	}

	@Override
	protected void onPostExecute(final GenericWebServiceAsyncTaskReturnType result) {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onPostExecute() for page " + mImageDownloadParameters.getPagenumber() + " skipped -- no mActivity");
		} else {
			mListener.handleImageAsyncTaskResult(result);
		}
	}


	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareImageDownloadAsyncTask, onPostFinished() for page " + mImageDownloadParameters.getPagenumber() + " skipped -- no mActivity");
		} else {
			mListener.handleImageAsyncTaskResult(mSinglePagePNGResult);
		}
	}

	@Override
	public WebService getWebService() {
		// The web service comes from the download parameters rather than a field, so this throws
		// NullPointerException if those parameters are null.
		return mImageDownloadParameters.getWebService();
	}
}
