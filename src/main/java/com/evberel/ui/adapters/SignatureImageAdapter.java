/*
 * Keeps the bitmaps shown in an enrollment grid, where real signature images are followed by
 * placeholder images until the required count (EnrollActivity.sNumberOfRequiredSigns) is reached.
 * Placeholders sit at the tail of mImages and mNumberOfDummySignatures counts them, so the first
 * free slot is size minus that count. addSignature fills that slot or appends, and
 * onPreferenceNumberOfRequiredSignsChanged grows or trims the tail. The latter reads
 * sNumberOfRequiredSigns as the old count, so it must run before that static value changes. Each
 * mutator calls notifyDataSetChanged so the grid redraws.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.EnrollActivity;

import java.util.ArrayList;

public class SignatureImageAdapter extends BaseAdapter {

    /**
     * Stays null when the boolean constructor gets false; getCount reports zero items for null.
     */
    private ArrayList<Bitmap> mImages;
    /**
     * Number of placeholder entries at the end of mImages.
     */
    private int mNumberOfDummySignatures;

    public SignatureImageAdapter(boolean showDummySignatures) {

        if(showDummySignatures) {
            initDefaultView();
        }
    }

    /**
     * The caller's list is kept as is, not copied, and each null entry counts as a placeholder;
     * for example, [A, null, null] gives two placeholders and one real signature.
     */
    public SignatureImageAdapter(ArrayList<Bitmap> images) {

        mImages = images;
        mNumberOfDummySignatures = 0;

        for(int i=0; i<mImages.size(); i++) {
            if(mImages.get(i) == null) {
                mNumberOfDummySignatures++;
            }
        }

        SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
                "SignatureImageAdapter: Create image adapter for Real signatures: " +
                        (mImages.size() - mNumberOfDummySignatures) + ", " +
                        "Dummy signatures: " + mNumberOfDummySignatures + ", "  +
                        "Required signatures: " + EnrollActivity.sNumberOfRequiredSigns);
    }

    @Override
    public int getCount() {
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public Object getItem(int position) {
        return mImages.get(position);
    }

    public ArrayList<Bitmap> getImages() {
        return mImages;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView graphicView;

        // A recycled view is reused as is; a new one fills the cell width, takes its height from
        // the grid-size dimension and keeps the bitmap's aspect ratio.
        if (convertView == null) {
            graphicView = new ImageView(AppContext.mCurrentActivity);
            int formScaleHeight = (int) AppContext.mResources.getDimension(R.dimen.enroll_grid_size_height);
            graphicView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, formScaleHeight));
            graphicView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            graphicView.setBackgroundResource(R.drawable.card_background_dark);
        } else {
            graphicView = (ImageView) convertView;
        }
        graphicView.setImageBitmap(mImages.get(position));

        return graphicView;
    }

    public void initDefaultView() {

        mImages = new ArrayList<Bitmap>();
        // One decoded bitmap is shared by every placeholder slot.
        Bitmap dummySignatureIcon = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.empty_rect);

        for (int i = 0; i < EnrollActivity.sNumberOfRequiredSigns; i++) {
            mImages.add(dummySignatureIcon);
        }

        mNumberOfDummySignatures = EnrollActivity.sNumberOfRequiredSigns;
        SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
                "SignatureImageAdapter: Create image adapter for Real signatures: " +
                        (mImages.size() - mNumberOfDummySignatures) + ", " +
                        "Dummy signatures: " + mNumberOfDummySignatures + ", "  +
                        "Required signatures: " + EnrollActivity.sNumberOfRequiredSigns);
    }

    public int addSignature(Bitmap newSignatureImage) {

        int signatureFieldNumber;

        if (mNumberOfDummySignatures > 0) {

            // replace the first remaining dummy placeholder
            signatureFieldNumber = mImages.size() - mNumberOfDummySignatures;
            mImages.set(signatureFieldNumber, newSignatureImage);
            mNumberOfDummySignatures--;
        } else {
            // The list is still null here only when the adapter was built without placeholders.
            if (mImages == null) {
                mImages = new ArrayList<Bitmap>();
            }
            mImages.add(newSignatureImage);
            signatureFieldNumber = mImages.size() - 1;
        }

        SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Add signature at field: " +
                (signatureFieldNumber + 1));

        super.notifyDataSetChanged();

        // Zero-based index; the log above shows it one-based.
        return signatureFieldNumber;
    }

    public void onPreferenceNumberOfRequiredSignsChanged(int newNoOfRequiredSigns) {

        // When every field is still a placeholder and the required count does not change, the grid
        // is rebuilt from scratch.
        if(mNumberOfDummySignatures == newNoOfRequiredSigns
                && mNumberOfDummySignatures == EnrollActivity.sNumberOfRequiredSigns) {
            initDefaultView();
        } else {
            int noOfRequiredSignsChange = newNoOfRequiredSigns - EnrollActivity.sNumberOfRequiredSigns;
            int realSignCount = 0;

            if (mNumberOfDummySignatures > 0) {
                // With required 3 and 1 placeholder this gives 2 real signatures; with no
                // placeholders, the whole list counts as real.
                realSignCount = EnrollActivity.sNumberOfRequiredSigns - mNumberOfDummySignatures;
            } else if (mImages != null && !mImages.isEmpty()) {
                realSignCount = mImages.size();
            }

            if(realSignCount < newNoOfRequiredSigns) {

                // A larger count pads the tail to the new size; from 3 to 5 with 3 entries, two
                // placeholders are added.
                if (noOfRequiredSignsChange > 0) {

                    Bitmap dummySignatureIcon = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.empty_rect);
                    if (mImages == null) {
                        mImages = new ArrayList<Bitmap>();
                    }
                    int countFieldsFilled = mImages.size();

                    for (int i = countFieldsFilled; i < newNoOfRequiredSigns; i++) {
                        mImages.add(dummySignatureIcon);
                        mNumberOfDummySignatures++;
                    }
                } else {

                    // drop surplus dummy placeholders from the end
                    for (int i = 0; i > noOfRequiredSignsChange; i--) {
                        mImages.remove(mImages.size() -1);
                        mNumberOfDummySignatures--;
                    }
                }
            } else {

                // Real signatures already meet the new count, so every placeholder is dropped and
                // all real ones stay, even past the requirement.
                while(mNumberOfDummySignatures > 0) {
                    mImages.remove(mImages.size() -1);
                    mNumberOfDummySignatures--;
                }
            }

            SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "SignatureImageAdapter: Changed number of required " +
                    "signatures from " + EnrollActivity.sNumberOfRequiredSigns + " to " +
                    newNoOfRequiredSigns + ". " + "Currently added signatures = " +
                    (realSignCount));
        }

        // Runs for both branches, including the rebuild.
        super.notifyDataSetChanged();
    }
}
