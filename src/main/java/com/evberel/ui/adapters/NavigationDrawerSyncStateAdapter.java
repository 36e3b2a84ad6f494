/*
 * Builds one navigation drawer row for a workstep's sync state and sends the row's button clicks
 * to a WorkstepSyncStateListListener. getView starts from the base adapter's row and view holder
 * and moves the progress bar link from the row's previous WorkstepSyncState to the current one. It
 * sizes the icon and description areas and installs delete, sync and reload click handlers. It
 * then hides every status view before turning on only those that match the current SyncState. The
 * progress bar's tag records which state the bar was last handed to, so a recycled row can detach
 * that state first.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.WorkstepSyncState;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerSyncStateAdapter extends NavigationDrawerAdapter {

    /**
     * Receives the remove, sync and reload requests from the row's buttons.
     */
    private WorkstepSyncStateListListener mListener;

    /* Constructor
     * @param items : the list of items which will be presented
     */
    public NavigationDrawerSyncStateAdapter(ArrayList<NavigationDrawerItem> items, WorkstepSyncStateListListener listener) {
        super(items);
        this.mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        // The cast sits outside the try, so a row whose tag is not a NavigationDrawerItemContainer
        // would throw out of getView.
        NavigationDrawerAdapterContainer.NavigationDrawerItemContainer viewHolder = (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) rowView
                .getTag();

        // Exceptions below are swallowed and the row is returned as far as it got, possibly still
        // showing views from a recycled binding.
        try {
            NavigationDrawerItem item = mItems.get(position);
            Drawable drawable;

            final WorkstepSyncState curSyncState = item.getSyncState();
            final WorkstepDocument wsDoc = item.getWorkstep();

            // a recycled row's progress bar no longer belongs to the state it was bound to before
            Object prevSyncState = viewHolder.mProgressBar.getTag();
            // The old state's link is cleared only when it is a different state that still points
            // at this bar. If that state has since been bound to another row, its newer bar is
            // left alone; otherwise it would keep a reference to a bar that now shows another
            // workstep.
            if (prevSyncState instanceof WorkstepSyncState && prevSyncState != curSyncState
                    && ((WorkstepSyncState) prevSyncState).getProgressBar() == viewHolder.mProgressBar) {
                ((WorkstepSyncState) prevSyncState).setProgressBar(null);
            }
            // The tag lets the next binding of this recycled row find the state it is replacing.
            viewHolder.mProgressBar.setTag(curSyncState);

            LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) viewHolder.mIconLayout.getLayoutParams();
            LinearLayout.LayoutParams descriptionLayoutParams = (LinearLayout.LayoutParams) viewHolder.mDescriptionLayout.getLayoutParams();

            // hide the icon if the workstep was not synced
            boolean hideIcon = false;
            // A null state keeps the icon and the 0.7 / 0.3 split.
            if (curSyncState != null) {
                if (curSyncState.getSyncState() == SyncState.unsynced) {
                    hideIcon = true;
                }
            }

            // fixed weight of 0.7f and 0.3f for the icon / description layout
            if (hideIcon) {
                viewHolder.mIcon.setVisibility(View.GONE);
                // With the icon gone, the icon layout takes all the weight (1 to 0).
                iconLayoutParams.weight = 1;
                descriptionLayoutParams.weight = 0;
            } else {
                viewHolder.mIcon.setVisibility(View.VISIBLE);
                iconLayoutParams.weight = 0.7f;
                descriptionLayoutParams.weight = 0.3f;
            }
            // Writing the params back is needed for the changed weights to take effect in the
            // layout.
            viewHolder.mIconLayout.setLayoutParams(iconLayoutParams);
            viewHolder.mDescriptionLayout.setLayoutParams(descriptionLayoutParams);


            // The icon image is set on every bind, even when hidden, so a recycled row shows the
            // right image once it becomes visible again.
            drawable = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());
            viewHolder.mIcon.setImageDrawable(drawable);
            viewHolder.mIcon.setBackgroundColor(Color.TRANSPARENT);


            drawable = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_workstep_sync_list_download);
            viewHolder.mIconProgress.setImageDrawable(drawable);

            viewHolder.mDelete.setClickable(true);
            // The listeners are replaced on every bind and capture this binding's state and
            // workstep, so a recycled row never acts on the item it showed before; position is
            // used only for logging.
            viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIGNificantLog.d("remove_icon.setOnClickListener " + position);
                    mListener.onRemoveWorkstepSelected(curSyncState);
                }
            });
            viewHolder.mSync.setClickable(true);
            viewHolder.mSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIGNificantLog.d("sync_icon.setOnClickListener " + position);
                    mListener.onSyncWorkstepSelected(wsDoc, PostSyncAction.ShowWorkstepSyncStateDialog);
                }
            });
            viewHolder.mIconProgress.setClickable(true);
            viewHolder.mIconProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIGNificantLog.d("reload_icon.setOnClickListener " + position);
                    mListener.onReloadWorkstepSelected(curSyncState, true);
                }
            });
            int refreshColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);
            viewHolder.mIconProgress.setColorFilter(refreshColor);


            // show/hide view for sync state
            viewHolder.mExtraContainer.setVisibility(View.VISIBLE);
            // Every optional view starts hidden because recycled rows keep the visibility of their
            // last state; each branch below turns on only its own views.
            viewHolder.mOpenTasks.setVisibility(View.GONE);
            viewHolder.mCreationDate.setVisibility(View.GONE);
            viewHolder.mExpireDate.setVisibility(View.GONE);
            viewHolder.mProgressBar.setVisibility(View.GONE);
            viewHolder.mSync.setVisibility(View.GONE);
            viewHolder.mDelete.setVisibility(View.GONE);
            viewHolder.mIconProgress.setVisibility(View.GONE);

            if (curSyncState != null) {
                if (curSyncState.getSyncState() == SyncState.error) {
                    viewHolder.mDelete.setVisibility(View.VISIBLE);
                    // INVISIBLE instead of GONE keeps the sync button's space reserved in the
                    // layout.
                    viewHolder.mSync.setVisibility(View.INVISIBLE);
                    // always show the reload icon
                    viewHolder.mIconProgress.setVisibility(View.VISIBLE);

                    // color to more red
                    final int colorError = ContextCompat.getColor(AppContext.mContext, R.color.workstep_state_color_rejected);
                    // Only the error branch colors the name; the other branches below set it back
                    // to black.
                    viewHolder.mName.setTextColor(colorError);

                    viewHolder.mExpireDate.setText(R.string.sync_state_list_info_error);
                    viewHolder.mExpireDate.setVisibility(View.VISIBLE);
                    viewHolder.mProgressBar.setVisibility(View.GONE);
                } else if (curSyncState.getSyncState() == SyncState.unsynced) {
                    viewHolder.mSync.setVisibility(View.VISIBLE);
                    // color to black
                    viewHolder.mName.setTextColor(Color.BLACK);
                    viewHolder.mExpireDate.setText(R.string.sync_state_list_info_unsynced);
                    viewHolder.mExpireDate.setVisibility(View.VISIBLE);
                    viewHolder.mProgressBar.setVisibility(View.GONE);
                } else if (curSyncState.getSyncState() == SyncState.downloading) {
                    viewHolder.mName.setTextColor(Color.BLACK);
                    viewHolder.mExpireDate.setText(R.string.sync_state_list_info_downloading);
                    // While downloading or syncing, the status text is set but hidden and the
                    // progress bar shows instead; loading images shows both.
                    viewHolder.mExpireDate.setVisibility(View.GONE);
                    viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                } else if (curSyncState.getSyncState() == SyncState.syncing) {
                    viewHolder.mName.setTextColor(Color.BLACK);
                    viewHolder.mExpireDate.setText(R.string.sync_state_list_info_syncing);
                    viewHolder.mExpireDate.setVisibility(View.GONE);
                    viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                } else if (curSyncState.getSyncState() == SyncState.loadingImages) {
                    viewHolder.mName.setTextColor(Color.BLACK);
                    viewHolder.mExpireDate.setText(R.string.sync_state_list_loadingImages);
                    viewHolder.mExpireDate.setVisibility(View.VISIBLE);
                    viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                }

                // set progress bar and status per row
                curSyncState.setProgressBar(viewHolder.mProgressBar);
                // The max is set before the progress because ProgressBar clamps progress to its
                // current max: with an old max of 100, setting 300 first would leave 100 once the
                // max became 500.
                viewHolder.mProgressBar.setMax(curSyncState.getProgressMax());
                viewHolder.mProgressBar.setProgress(curSyncState.getProgress());
            } else {
                // color to black
                viewHolder.mName.setTextColor(Color.BLACK);
            }
        } catch (Exception ignored) {
        }

        // Returned even when binding failed partway, so the list always gets a row.
        return rowView;
    }
}
