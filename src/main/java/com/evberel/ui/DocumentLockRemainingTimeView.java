/*
 * Shows a remaining lock time, given in milliseconds, as "hh:mm:ss" text in a TextView that is
 * inflated into this layout. Each constructor inflates the layout and looks up the text view. Each
 * call to setRemainingTime stores the value and reformats the text straight away.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

/**
 * Class {@link DocumentLockRemainingTimeView} is a view-component for showing
 * the remaining time of the workstep document lock.
 */
public class DocumentLockRemainingTimeView extends RelativeLayout {
    private final int SEC_IN_MILLIS = 1000;
    private final int MIN_IN_MILLIS = 60 * SEC_IN_MILLIS;
    private final int HOUR_IN_MILLIS = 60 * MIN_IN_MILLIS;

    private TextView mTimeText;
    /**
     * Held in milliseconds. The text is only written by setRemainingTime, so nothing is shown
     * until that first call.
     */
    private long mRemainingTime = 0;

    public DocumentLockRemainingTimeView(Context context) {
        super(context);
        initialize();
    }

    public DocumentLockRemainingTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DocumentLockRemainingTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // The attach-to-root flag makes the inflated children part of this view, so the
        // findViewById below can find the text view.
        AppContext.getLayoutInflater(true).inflate(R.layout.lock_time_remaining_layout,
                this, true);
        try {
            mTimeText = this.findViewById(R.id.document_lock_remaining_time_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRemainingTime(long time) {
        mRemainingTime = time;
        updateTimeText();
    }

    @SuppressLint("DefaultLocale") private void updateTimeText() {
        long remainingLeft = mRemainingTime;
        // Example: 3,725,000 ms gives 1 hour, leaving 125,000 ms. That gives 2 minutes, leaving
        // 5,000 ms, which gives 5 seconds, so the text is "01:02:05". Hours are not capped, and
        // leftover milliseconds are dropped.
        long hours = remainingLeft / HOUR_IN_MILLIS;
        remainingLeft = remainingLeft - hours * HOUR_IN_MILLIS;
        byte minutes = (byte) (remainingLeft / MIN_IN_MILLIS);
        remainingLeft = remainingLeft - minutes * MIN_IN_MILLIS;
        byte seconds = (byte) (remainingLeft / SEC_IN_MILLIS);
        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        // The field stays null if the lookup in initialize failed.
        if (mTimeText != null) {
            mTimeText.setText(text);
        }
    }
}
