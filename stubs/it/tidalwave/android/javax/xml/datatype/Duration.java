/*
 * Stand-in for it.tidalwave.android.javax.xml.datatype (an Android back-port of javax.xml.datatype,
 * not served): hands the work on to the JDK's javax.xml.datatype.Duration.
 */
package it.tidalwave.android.javax.xml.datatype;

import java.util.Date;

public class Duration {

    private final javax.xml.datatype.Duration mDuration;

    Duration(javax.xml.datatype.Duration duration) {
        mDuration = duration;
    }

    public int getYears() { return mDuration.getYears(); }

    public int getMonths() { return mDuration.getMonths(); }

    public int getDays() { return mDuration.getDays(); }

    public int getHours() { return mDuration.getHours(); }

    public int getMinutes() { return mDuration.getMinutes(); }

    public int getSeconds() { return mDuration.getSeconds(); }

    /** Moves the date forward (or back, for a negative duration) by this duration. */
    public void addTo(Date date) { mDuration.addTo(date); }
}
