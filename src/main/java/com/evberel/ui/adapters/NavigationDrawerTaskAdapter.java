/*
 * Fills in a navigation drawer row for a workstep task on top of the row built by the parent
 * adapter's getView, reading its views from the container stored as the row's tag. It reweights
 * the icon and description areas, tints the icon and loads the optional progress icon. When
 * NavigationDrawer.getAktWorkstep returns a workstep, it also shows the task's page number and
 * envelope file name, and dims rows of a finished or rejected workstep or of a disabled task.
 * Tapping the progress icon passes form-group tasks and unfinished signature-field tasks to the
 * current document image. An exception during styling is printed, and the row is returned with
 * whatever styling was already applied.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerTaskAdapter extends NavigationDrawerAdapter {

    /**
     * Alpha for the progress icon: 100 out of 255 dims it for disabled rows, 255 draws it fully
     * opaque.
     */
    private final int TASK_DISABLED_ALPHA = 100;
    private final int TASK_ENABLED_ALPHA = 255;

    public NavigationDrawerTaskAdapter(ArrayList<NavigationDrawerItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View ret = super.getView(position, convertView, parent);
        // The cast is outside the try block, so the view returned by the parent must carry a
        // NavigationDrawerItemContainer as its tag or this call throws.
        final NavigationDrawerAdapterContainer.NavigationDrawerItemContainer c = (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) ret.getTag();
        try {
            final NavigationDrawerItem navItem = mItems.get(position);

            // The icon area gets weight 0.8 and the description area 0.2 on every call, so a
            // recycled row always ends up with the same split.
            LinearLayout.LayoutParams iconLayoutParam = (LinearLayout.LayoutParams) c.mIconLayout.getLayoutParams();
            iconLayoutParam.weight = 0.8f;
            c.mIconLayout.setLayoutParams(iconLayoutParam);

            LinearLayout.LayoutParams descriptionLayoutParam = (LinearLayout.LayoutParams) c.mDescriptionLayout.getLayoutParams();
            descriptionLayoutParam.weight = 0.2f;
            c.mDescriptionLayout.setLayoutParams(descriptionLayoutParam);

            int mainNavDrawerIconColor = ContextCompat.getColor(
                    AppContext.mContext, R.color.nav_drawer_icon_color);

            Drawable d = ContextCompat.getDrawable(
                    AppContext.mContext, navItem.getIcon());
            c.mIcon.setImageDrawable(d);
            c.mIcon.setBackgroundColor(Color.TRANSPARENT);
            // The rejected icon keeps its own colours: a transparent colour filter leaves the
            // drawable unchanged, while every other icon is tinted with the drawer icon colour.
            if (navItem.getIcon() == R.drawable.ic_workstep_list_rejected) {
                // no tint for rejected items
                c.mIcon.setColorFilter(Color.TRANSPARENT);
            } else {
                c.mIcon.setColorFilter(mainNavDrawerIconColor);
            }

            // A progress icon id of -1 means the item has none; this drawable is only checked for
            // null in the disabled branch, and the image is set again further down.
            Drawable progress = null;
            if(navItem.getProgressIcon() != -1){
                progress = ContextCompat.getDrawable(
                        AppContext.mContext, navItem.getProgressIcon());
                c.mIconProgress.setColorFilter(mainNavDrawerIconColor);
            }

            // Becomes true for rows without a task while a workstep is open, or for dimmed rows
            // whose progress icon is the transparent drawable.
            boolean hideProgress = false;
            WorkstepDocument aktWorkstep = NavigationDrawer.getAktWorkstep();
            if(aktWorkstep != null){
                Task t = navItem.getTask();
                // items without a task show no progress icon
                hideProgress = t == null;
                // A page number above 0 ties the task to a page; for page 3 the text comes from
                // the page_nr string with 3 filled in.
                if(!(t == null) && t.getCorrespondingPage() > 0){
                    c.mExtraContainer.setVisibility(View.VISIBLE);
                    final String strPage = AppContext.mResources.getString(
                            R.string.page_nr, t.getCorrespondingPage());
                    if(aktWorkstep.hasEnvelopes()){
                        try {
                            // The document reference is one-based and the envelope index
                            // zero-based, so reference 2 reads envelope 1; if the lookup throws,
                            // the catch shows only the page text.
                            String fileName = aktWorkstep.getEnvelopeName(t.getDocRefNumber() - 1);
                            SpannableString sbString = new SpannableString(strPage + " (" + fileName + ")");
                            int pageColor = Color.BLACK;
                            // Example: a page text of length 6 gives "Page text (name)";
                            // characters 0 to 6 are black, the space at 6 is left unstyled, and 7
                            // to the end take the disabled colour.
                            sbString.setSpan(new ForegroundColorSpan(pageColor), 0, strPage.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            int fileNameColor = ContextCompat.getColor(AppContext.mContext, R.color.task_list_task_disabled);
                            sbString.setSpan(new ForegroundColorSpan(fileNameColor), strPage.length() + 1, sbString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                           c.mOpenTasks.setText(sbString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            c.mOpenTasks.setText(strPage);
                            c.mOpenTasks.setTextColor(Color.BLACK);
                        }
                    }else{
                        c.mOpenTasks.setText(strPage);
                        c.mOpenTasks.setTextColor(Color.BLACK);
                    }

                    // With a page shown, the date, progress bar and action fields are hidden so
                    // only the page line remains.
                    c.mCreationDate.setVisibility(View.GONE);
                    c.mExpireDate.setVisibility(View.GONE);
                    c.mProgressBar.setVisibility(View.GONE);
                    c.mActionItemlayout.setVisibility(View.GONE);

                }else if(aktWorkstep.hasEnvelopes()){
                    // No page but envelopes present: only the envelope name is shown. When t is
                    // null the call throws, and the catch hides the extra container.
                    try {
                        c.mExtraContainer.setVisibility(View.VISIBLE);
                        c.mCreationDate.setVisibility(View.GONE);
                        c.mExpireDate.setVisibility(View.GONE);
                        c.mProgressBar.setVisibility(View.GONE);
                        c.mActionItemlayout.setVisibility(View.GONE);

                        c.mOpenTasks.setText(aktWorkstep.getEnvelopeName(t.getDocRefNumber() - 1));
                        c.mOpenTasks.setTextColor(ContextCompat.getColor(
                                AppContext.mContext, R.color.task_list_task_disabled));
                    } catch(Exception e){
                        e.printStackTrace();
                        c.mExtraContainer.setVisibility(View.GONE);
                    }
                } else {
                    c.mExtraContainer.setVisibility(View.GONE);
                }

                //disable workstep if finished, rejected or task is not enabled
                if(!aktWorkstep.isFinished() && !aktWorkstep.isRejected() && (t == null || t.mIsEnabled)){
                    // A row stays enabled only while the workstep is neither finished nor rejected
                    // and the task is missing or has mIsEnabled set.
                    c.mName.setTextColor(ContextCompat.getColor(
                            AppContext.mContext, R.color.task_list_task_enabled));
                    c.mIconProgress.setImageAlpha(TASK_ENABLED_ALPHA);
                }else {
                    c.mName.setTextColor(ContextCompat.getColor(
                            AppContext.mContext, R.color.task_list_task_disabled));
                    c.mIconProgress.setImageAlpha(TASK_DISABLED_ALPHA);
                    // For a dimmed row, a transparent progress icon is hidden entirely rather than
                    // drawn at reduced alpha.
                    if(progress != null && navItem.getProgressIcon() == R.drawable.icon_transparent){
                       hideProgress = true;
                    }
                }
            }else{
                // With no current workstep, every row is drawn as enabled and without page or
                // envelope details.
                c.mName.setTextColor(ContextCompat.getColor(
                        AppContext.mContext, R.color.task_list_task_enabled));
                c.mIconProgress.setImageAlpha(TASK_ENABLED_ALPHA);
                c.mExtraContainer.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without progress
            // icons stay aligned.
            if(navItem.getProgressIcon() != -1 && !hideProgress){
                c.mIconProgress.setVisibility(View.VISIBLE);
                c.mIconProgress.setImageDrawable(
                        ContextCompat.getDrawable(AppContext.mContext, navItem.getProgressIcon()));
            }else{
                c.mIconProgress.setVisibility(View.INVISIBLE);
            }
            // A new listener replaces any left on a recycled row, and it reads the item's task at
            // the moment of the click.
            c.mIconProgress.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Task task = navItem.getTask();
                    if(task != null){
                        // Other task types and signature fields that are already completed ignore
                        // the tap.
                        if(task.mType == TaskType.FillFormsGroup || (task.mType == TaskType.SignField && !task.isCompleted())){
                            // only relevant if the image is shown
                            AppContext.mCurrentDocumentImage.taskClicked(task, true);
                        }
                    }
                }
            });

            //hide attachments
            c.mHasAttachment.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
