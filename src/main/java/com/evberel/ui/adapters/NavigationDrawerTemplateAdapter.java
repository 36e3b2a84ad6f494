/*
 * Fills in a navigation drawer row for a saved template on top of the row built by the parent
 * adapter. It shows the template's thumbnail, scaled down to fit 30% of the drawer's content
 * width, and falls back to the item's icon at wrap_content size when there is no thumbnail or
 * loading it fails. Rows whose type is not -1 show the original workstep name with an underlined
 * label and a delete button. The delete button asks the current activity to show the
 * remove-template dialog, passing the item's name in a bundle. Rows of type -1 hide that area and
 * make delete unclickable, and exceptions in the outer block are dropped silently.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerTemplateAdapter extends NavigationDrawerAdapter {

    /**
     * Dialog id passed to showDialog together with the bundle; the activity that builds the dialog
     * must read the same id and bundle key.
     */
    protected static final int DIALOG_REMOVETEMPLATE = 71;

    // Keys for the bundle passed to the dialog
    private static final String BUNDLE_KEY_TEMPLATE_TO_REMOVE = "templateToRemove";


    public NavigationDrawerTemplateAdapter(ArrayList<NavigationDrawerItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View ret = super.getView(position, convertView, parent);
        final NavigationDrawerAdapterContainer.NavigationDrawerItemContainer c = (NavigationDrawerAdapterContainer.NavigationDrawerItemContainer) ret.getTag();
        try{
            final NavigationDrawerItem navItem = mItems.get(position);
            final Template template = navItem.getTemplate();

            Drawable d = ContextCompat.getDrawable(
                    AppContext.mContext, navItem.getIcon());

            try
            {
                // If the template or its thumbnail holder is null, this throws and the catch below
                // shows the item's icon instead.
                BitmapDrawable BMPD = template.getThumbnail().getThumbnail();

                if (BMPD != null)
                {
                    ViewGroup.LayoutParams params = c.mIcon.getLayoutParams();

                    // Intrinsic sizes are multiplied by the screen density; for example, 100 by 60
                    // at density 2 gives 200 by 120.
                    float h = BMPD.getIntrinsicHeight() * AppContext.mResources.getDisplayMetrics().density;
                    float w = BMPD.getIntrinsicWidth() * AppContext.mResources.getDisplayMetrics().density;

                    // Available width is the drawer size minus the sidebar and the padding on both
                    // sides, and the thumbnail may take 30% of it.
                    float maxW = (AppContext.mResources.getDimension(R.dimen.drawer_size)
                            - AppContext.mResources.getDimension(R.dimen.drawer_sidebar)
                            - 2 * AppContext.mResources.getDimension(R.dimen.drawer_item_layout_padding))
                            * 0.3f;

                    // Only wide thumbnails are shrunk, and the aspect ratio is kept: w 400 with
                    // maxW 200 gives scale 2, so h 120 becomes 60. Narrower thumbnails are never
                    // enlarged.
                    if (w > maxW)
                    {
                        float scale = w / maxW;
                        h /= scale;
                        w = maxW;
                    }

                    params.height = Math.round(h);
                    params.width = Math.round(w);
                    c.mIcon.setLayoutParams(params);
                    c.mIcon.requestLayout();
                    c.mIcon.setImageDrawable(BMPD);
                    // A black background frames the thumbnail; the icon branches reset it to
                    // transparent.
                    c.mIcon.setBackgroundColor(Color.BLACK);
                }
                else
                {
                    // The size is reset to wrap_content because a recycled row may still hold the
                    // fixed size from an earlier thumbnail row.
                    ViewGroup.LayoutParams params = c.mIcon.getLayoutParams();
                    //reset for image
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    c.mIcon.setImageDrawable(d);
                    c.mIcon.setLayoutParams(params);
                    c.mIcon.requestLayout();
                    c.mIcon.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            catch (Exception e)
            {
                ViewGroup.LayoutParams params = c.mIcon.getLayoutParams();
                //reset for image
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                c.mIcon.setImageDrawable(d);
                c.mIcon.setLayoutParams(params);
                c.mIcon.requestLayout();
                c.mIcon.setBackgroundColor(Color.TRANSPARENT);
            }

            //hide unused attachment icon
            c.mHasAttachment.setVisibility(View.GONE);
            c.mIconProgress.setVisibility(View.GONE);
            //hide unused items
            c.mCreationDate.setVisibility(View.GONE);


            if(navItem.getType() != -1){
                //display the original workstep name
                c.mExtraContainer.setVisibility(View.VISIBLE);
                // Only the text before the first colon, the label, is underlined; the workstep
                // name after it stays plain.
                String orinalWorkstep = String.format(
                        AppContext.mResources.getString(R.string.original_workstep),
                        template.getOriginalWorkstepName());
                SpannableString sbString = new SpannableString(orinalWorkstep);
                sbString.setSpan(new UnderlineSpan(), 0, orinalWorkstep.indexOf(":"), 0);
                c.mExpireDate.setVisibility(View.VISIBLE);
                c.mExpireDate.setText(sbString);
                // INVISIBLE keeps the sync icon's space, so template rows line up with other rows.
                c.mSync.setVisibility(View.INVISIBLE);
                c.mOpenTasks.setVisibility(View.GONE);
                c.mProgressBar.setVisibility(View.GONE);
                c.mDelete.setClickable(true);
                // The item's name is the value stored under the bundle key, and the dialog uses it
                // to find the template to remove.
                c.mDelete.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(BUNDLE_KEY_TEMPLATE_TO_REMOVE,
                                navItem.getName());
                        AppContext.mCurrentActivity.showDialog(DIALOG_REMOVETEMPLATE, bundle);
                    }
                });
            }else{
                //do not display anything
                c.mExtraContainer.setVisibility(View.GONE);
                //disable delete button
                c.mDelete.setClickable(false);
            }

            c.mHasAttachment.setVisibility(View.GONE);
        } catch(Exception e){
        }
        return ret;
    }
}
