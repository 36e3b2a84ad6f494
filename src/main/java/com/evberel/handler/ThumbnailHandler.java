/*
 * Keeps one shared holder for the document screen's thumbnail list view and the average thumbnail
 * width. sharedInstance creates it lazily, and onDestroy drops it. setThumbnailListView has to run
 * before the show and restore methods, because each of them skips the view while it is null.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.view.View;

import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.ThumbnailListView;

import java.util.HashMap;

public class ThumbnailHandler
{
    private static ThumbnailHandler sThumbnailHandler;


    public ThumbnailListView mThumbnailListView;
    public int mAverageThumbnailWidth;


    private ThumbnailHandler() {}

    public static ThumbnailHandler sharedInstance()
    {
        if (sThumbnailHandler == null)
        {
            sThumbnailHandler = new ThumbnailHandler();
        }

        return sThumbnailHandler;
    }


    public void showThumbnailList()
    {
        if (mThumbnailListView != null)
        {
            // nur wenn mehr als 1 Seite im workstep vorhanden ist, wird die Liste angezeigt
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            if (workstepDocument != null)
            {
                int numberOfDocuments = workstepDocument.getPageNumbers();
                // The list is only ever made visible here, for workspaces with two or more pages;
                // it is never hidden, so a list that is already visible stays so.
                if (numberOfDocuments > 1)
                {
                    mThumbnailListView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setThumbnailListView()
    {
        mThumbnailListView = (ThumbnailListView) AppContext.mCurrentActivity.findViewById(R.id.documentview_thumbnail_listview);
    }


    public void onSavedInstanceState(Bundle savedInstanceState)
    {
        // Bundle.getInt returns 0 for a missing key, and 0 equals View.VISIBLE, so a bundle
        // without these keys shows the list.
        mAverageThumbnailWidth = savedInstanceState.getInt("average_thumbnail_width");
        if (mThumbnailListView != null)
        {
            mThumbnailListView.setVisibility(savedInstanceState.getInt("thumbnaillist_visibility"));
        }
    }


    public void onLastDocumentViewData(HashMap<String, Object> returnValues)
    {
        // Both keys must be present, since unboxing a missing Integer throws a
        // NullPointerException.
        mAverageThumbnailWidth = (Integer) returnValues.get("average_thumbnail_width");
        if (mThumbnailListView != null)
        {
            mThumbnailListView.setVisibility((Integer) returnValues.get("thumbnaillist_visibility"));
        }
    }


    public static void onDestroy()
    {
        // The next sharedInstance call builds a fresh holder with no view and a width of 0.
        sThumbnailHandler = null;
    }
}
