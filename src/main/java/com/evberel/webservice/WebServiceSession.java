package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * The login of a web service session: a user and password that SoapEnvelopeHeader sends with
 * each call while the session is enabled. The session is enabled once both user and password are
 * set, and stays valid for SESSION_DURATION after its last update (a successful call or a new
 * login); after that SessionTimeOutHandler asks for the login again.
 */
public class WebServiceSession implements Parcelable {
    /** In milliseconds. */
    public static final long SESSION_DURATION = 15 * 60 * 1000;

    private String mUser;
    private String mPassword;
    private boolean mEnabled = false;
    private long mLastUpdate = 0;

    public WebServiceSession() {
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
        enableIfComplete();
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
        enableIfComplete();
    }

    private void enableIfComplete() {
        mEnabled = !TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mPassword);
    }

    public boolean isWebServiceSessionEnabled() {
        return mEnabled;
    }

    /** Ends the session: the login is forgotten and no header is sent any more. */
    public void disableWebServiceSession() {
        mEnabled = false;
        mUser = null;
        mPassword = null;
        mLastUpdate = 0;
    }

    /** Restarts the session's validity period. */
    public void updateWebServiceSession() {
        mLastUpdate = SystemClock.elapsedRealtime();
    }

    public boolean isSessionStillValid() {
        return mEnabled && mLastUpdate > 0 && SystemClock.elapsedRealtime() - mLastUpdate < SESSION_DURATION;
    }

    public static final Creator<WebServiceSession> CREATOR = new Creator<WebServiceSession>() {
        @Override
        public WebServiceSession createFromParcel(Parcel in) {
            return new WebServiceSession(in);
        }

        @Override
        public WebServiceSession[] newArray(int size) {
            return new WebServiceSession[size];
        }
    };

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected WebServiceSession(Parcel in) {
        mUser = in.readString();
        mPassword = in.readString();
        mEnabled = in.readInt() != 0;
        mLastUpdate = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeInt(mEnabled ? 1 : 0);
        dest.writeLong(mLastUpdate);
    }
}
