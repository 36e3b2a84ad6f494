/*
 * Holds one customer's server endpoint, display name, nine UI colors, logo info and environment
 * flags, built from a link Uri's query parameters, from an XML element, from a plain URL and name,
 * or restored from a Parcel or Java serialization. Every constructor and readObject pass the
 * server URL through getCorrectCustomerURL, which appends the web-service path when it is missing.
 * Colors that are not supplied fall back to static defaults loaded from resources when the class
 * is initialized. writeToParcel and the Parcel constructor, like writeObject and readObject, must
 * keep the same field order; mCustomerValid is carried by the Parcel but not by serialization.
 */
package com.evberel.signonphone.data;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.jdom2.Element;

public class SOPCustomer implements Parcelable, Serializable {
    private static final long serialVersionUID = -3900017131436893192L;

    /**
     * Element and attribute names read by the XML constructor.
     */
    private static final String ELEMENT_C = "c";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String ELEMENT_I = "i";
    private static final String ATTRIBUTE_PATH = "path";
    private static final String ATTRIBUTE_VERSION = "version";
    private static final String ATTRIBUTE_URL = "url";
    private static final String ATTRIBUTE_FN = "fn";
    private static final String ATTRIBUTE_TEST = "test";

    /**
     * Suffix that getCorrectCustomerURL appends to a server URL that does not already contain it.
     */
    private static final String WEBSERVICE_ASMX = "/jobprocessingservice.asmx";

    /**
     * Query parameter names read by the Uri constructor; color values there are hex digits without
     * the leading '#'.
     */
    private static final String URL_KEY_FN = "fn";
    private static final String URL_KEY_C_BG = "c_bg";
    private static final String URL_KEY_C_TEXT = "c_text";
    private static final String URL_KEY_C_BUTTONBG = "c_buttonbg";
    private static final String URL_KEY_C_BUTTONFG = "c_buttonfg";
    private static final String URL_KEY_C_SIGBUTTONBG = "c_sigbuttonbg";
    private static final String URL_KEY_C_SIGBUTTONFG = "c_sigbuttonfg";
    private static final String URL_KEY_C_CONNECTBUTTONBG = "c_connectbuttonbg";
    private static final String URL_KEY_C_CONNECTBUTTONFG = "c_connectbuttonfg";
    private static final String URL_KEY_C_SEPERATOR = "c_seperator";
    private static final String URL_KEY_I_LOGO = "i_logo";
    private static final String URL_KEY_SERVER = "server";

    public String mCustomerName = null;
    public String mCustomerURL = null;

    public int mBG = 0;
    public int mText = 0;
    public int mButtonBg = 0;
    public int mButtonFg = 0;
    public int mSigButtonBg = 0;
    public int mSigButtonFg = 0;
    public int mConnectButtonBg = 0;
    public int mConnectButtonFg = 0;
    public int mSeperator = 0;

    public String mLogoFileName = null;
    public int mLogoVersion = 0;

    private String mMappingVersion = null;

    public boolean mTestEnvironment = false;
    public boolean mUseCompletePath = false;

    /**
     * Constant names are compared with the XML id attribute by exact, case-sensitive string match;
     * logo has no branch in the color loop, so an id of "logo" changes nothing.
     */
    private enum ID {
        bg, text, buttonbg, buttonfg, sigbuttonbg
        , sigbuttonfg, connectbuttonbg, connectbuttonfg
        , seperator, logo
    };

    /**
     * These stay 0 unless the static block found resources when the class was loaded.
     */
    public static int sDefaultBG;
    public static int sDefaultText;
    public static int sDefaultButtonBg;
    public static int sDefaultButtonFg;
    public static int sDefaultSigButtonBg;
    public static int sDefaultSigButtonFg;
    public static int sDefaultConnectButtonBg;
    public static int sDefaultConnectButtonFg;
    public static int sDefaultSeperator;

    /**
     * Cleared only when the Uri constructor fails; readObject sets it back to true, while a Parcel
     * round trip keeps it.
     */
    public boolean mCustomerValid = true;

    static {
        // Runs once at class load; if resources are not available yet, the defaults stay 0 and are
        // never reloaded.
        if (AppContext.mResources != null) {
            sDefaultBG = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_bg);
            sDefaultText = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_text);
            sDefaultButtonBg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_button_bg);
            sDefaultButtonFg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_button_fg);
            sDefaultSigButtonBg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_sigbutton_bg);
            sDefaultSigButtonFg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_sigbutton_fg);
            sDefaultConnectButtonBg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_connectbuttonbg);
            sDefaultConnectButtonFg = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_connectbuttonfg);
            sDefaultSeperator = ContextCompat.getColor(AppContext.mContext, R.color.sop_default_seperator);
        }
    }

    /**
     * Creates an empty {@link SOPCustomer}.
     */
    public SOPCustomer()
    {

    }

    /**
     * Reads every field from the Uri's query parameters; any exception, such as Color.parseColor
     * rejecting a bad hex value, stops the remaining assignments and marks the customer invalid.
     */
    public SOPCustomer(Uri uri) {
        try {
            this.mCustomerName = uri.getQueryParameter(URL_KEY_FN);
            this.mCustomerURL = getCorrectCustomerURL(uri.getQueryParameter(URL_KEY_SERVER));

            // A missing parameter uses the default; otherwise '#' is prefixed, so c_bg=FF0000
            // becomes "#FF0000" and parses to opaque red.
            this.mBG = ((uri.getQueryParameter(URL_KEY_C_BG) == null)
                ? sDefaultBG : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_BG)));
            this.mText = ((uri.getQueryParameter(URL_KEY_C_TEXT) == null)
                ? sDefaultText : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_TEXT)));
            this.mButtonBg = ((uri.getQueryParameter(URL_KEY_C_BUTTONBG) == null)
                ? sDefaultButtonBg : Color
                .parseColor("#" + uri.getQueryParameter(URL_KEY_C_BUTTONBG)));
            this.mButtonFg = ((uri.getQueryParameter(URL_KEY_C_BUTTONFG) == null)
                ? sDefaultButtonFg : Color
                .parseColor("#" + uri.getQueryParameter(URL_KEY_C_BUTTONFG)));
            this.mSigButtonBg = ((uri.getQueryParameter(URL_KEY_C_SIGBUTTONBG) == null)
                ? sDefaultSigButtonBg : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_SIGBUTTONBG)));
            this.mSigButtonFg = ((uri.getQueryParameter(URL_KEY_C_SIGBUTTONFG) == null)
                ? sDefaultSigButtonFg : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_SIGBUTTONFG)));
            this.mConnectButtonBg = ((uri
                .getQueryParameter(URL_KEY_C_CONNECTBUTTONBG) == null)
                ? sDefaultConnectButtonBg : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_CONNECTBUTTONBG)));
            this.mConnectButtonFg = ((uri
                .getQueryParameter(URL_KEY_C_CONNECTBUTTONFG) == null)
                ? sDefaultConnectButtonFg : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_CONNECTBUTTONFG)));
            this.mSeperator = ((uri
                .getQueryParameter(URL_KEY_C_SEPERATOR) == null)
                ? sDefaultSeperator : Color.parseColor("#"
                + uri.getQueryParameter(URL_KEY_C_SEPERATOR)));

            // This is the only constructor that sets mUseCompletePath to true; the others leave it
            // false.
            this.mLogoFileName = uri.getQueryParameter(URL_KEY_I_LOGO);
            this.mLogoVersion = 0;
            this.mMappingVersion = "1.1";
            this.mTestEnvironment = false;
            this.mUseCompletePath = true;
        } catch (Exception ex) {
            // Fields assigned before the failing step keep their values, so a partly filled object
            // remains.
            this.mCustomerValid = false;
        }
    }

    /**
     * This constructor creates a new {@link SOPCustomer} instance from the given parcel. This
     * constructor is called by the Parcelable mechanism.
     * 
     * @param in
     *        The parcel that wraps the data of the {@link SOPCustomer} instance.
     */
    public SOPCustomer(final Parcel in)
    {
        // Reads in exactly the order writeToParcel writes; the URL passes through
        // getCorrectCustomerURL again, which leaves an already suffixed URL unchanged.
        this.mCustomerName = in.readString();
        this.mCustomerURL = getCorrectCustomerURL(in.readString());
        this.mBG = in.readInt();
        this.mText = in.readInt();
        this.mButtonBg = in.readInt();
        this.mButtonFg = in.readInt();
        this.mSigButtonBg = in.readInt();
        this.mSigButtonFg = in.readInt();
        this.mConnectButtonBg = in.readInt();
        this.mConnectButtonFg = in.readInt();
        this.mSeperator = in.readInt();
        this.mLogoFileName = in.readString();
        this.mLogoVersion = in.readInt();
        this.mMappingVersion = in.readString();
        this.mUseCompletePath = in.readByte() != 0;
        // The array must have length 1 to match the single-element array written by writeToParcel.
        boolean[] val = new boolean[1];
        in.readBooleanArray(val);
        this.mTestEnvironment = val[0];
        this.mCustomerValid = in.readByte() != 0;
    }

    /**
     * Creates an instance of {@link SOPCustomer}.
     * 
     * @param serverURL
     *        The server url which is represented by the {@link SOPCustomer}
     * @param customerName
     *        An alias name to identify the {@link SOPCustomer}
     */
    public SOPCustomer(final String serverURL, final String customerName)
    {
        // Uses the default color for every field; mUseCompletePath keeps its initial false.
        this.mCustomerName = customerName;
        this.mCustomerURL = getCorrectCustomerURL(serverURL);
        this.mBG = sDefaultBG;
        this.mText = sDefaultText;
        this.mButtonBg = sDefaultButtonBg;
        this.mButtonFg = sDefaultButtonFg;
        this.mSigButtonBg = sDefaultSigButtonBg;
        this.mSigButtonFg = sDefaultSigButtonFg;
        this.mConnectButtonBg = sDefaultConnectButtonBg;
        this.mConnectButtonFg = sDefaultConnectButtonFg;
        this.mSeperator = sDefaultSeperator;
        this.mLogoFileName = null;
        this.mLogoVersion = 0;
        this.mMappingVersion = "1.1";
        this.mTestEnvironment = false;
    }

    /**
     * Creates an instance of {@link SOPCustomer}.
     * 
     * @param version
     * @param e
     */
    public SOPCustomer(final String version, final Element e)
    {
        // Starts from the defaults of the URL/name constructor so that colors missing from the XML
        // keep their default values.
        this("", "");

        this.mMappingVersion = version;
        this.mCustomerName = e.getAttributeValue(ATTRIBUTE_FN);
        this.mCustomerURL = getCorrectCustomerURL(e.getAttributeValue(ATTRIBUTE_URL));

        try
        {
            // Boolean.parseBoolean returns true only for "true" in any letter case and false for
            // null or any other text.
            this.mTestEnvironment = Boolean.parseBoolean(
                e.getAttributeValue(ATTRIBUTE_TEST));
        }
        catch (Exception ex)
        {
            this.mTestEnvironment = false;
        }

        final List<Element> colors = e.getChildren(ELEMENT_C);

        // Colors are applied in document order, so a later child with the same id overrides an
        // earlier one.
        for (int i=0; i<colors.size(); i++) {
            final String id = colors.get(i).getAttributeValue(ATTRIBUTE_ID);

            // The value attribute is passed to Color.parseColor unchanged, so unlike the Uri form
            // it must carry its own '#', e.g. "#00FF00".
            if (id.equals(ID.bg.toString()))
                this.mBG = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.text.toString()))
                this.mText = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.buttonbg.toString()))
                this.mButtonBg = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.buttonfg.toString()))
                this.mButtonFg = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.sigbuttonbg.toString()))
                this.mSigButtonBg = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.sigbuttonfg.toString()))
                this.mSigButtonFg = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.connectbuttonbg.toString()))
                this.mConnectButtonBg = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.connectbuttonfg.toString()))
                this.mConnectButtonFg = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
            else if (id.equals(ID.seperator.toString()))
                this.mSeperator = Color.parseColor(
                    colors.get(i).getAttributeValue(ATTRIBUTE_VALUE));
        }

        // The element must have an "i" child holding the logo path and version.
        final Element i = e.getChild(ELEMENT_I);

        this.mLogoFileName = i.getAttributeValue(ATTRIBUTE_PATH);
        // A version that is not a decimal integer throws NumberFormatException out of the
        // constructor.
        this.mLogoVersion = Integer.parseInt(
            i.getAttributeValue(ATTRIBUTE_VERSION));
    }

    /**
     * Appends the web-service suffix unless the URL already contains it.
     */
    private String getCorrectCustomerURL(final String url)
    {
        if (!AppContext.isEnrollmentApp() || url != null)
        {
            if (!url.toLowerCase(Locale.ENGLISH).contains(WEBSERVICE_ASMX))
            {
                return url.concat(WEBSERVICE_ASMX);
            }
            return url;
        }
        else
        {
            // Reached only in the enrollment app with a null URL, which is returned as null.
            return url;
        }
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled
     * representation.
     * 
     * @return
     *         A bitmask indicating the set of special object types marshaled by this Parcelable
     *         object instance.
     */
    public int describeContents()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel
     * (android.os.Parcel, int)
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since Parcel data carries no
        // field names.
        dest.writeString(this.mCustomerName);
        dest.writeString(this.mCustomerURL);

        dest.writeInt(this.mBG);
        dest.writeInt(this.mText);
        dest.writeInt(this.mButtonBg);
        dest.writeInt(this.mButtonFg);
        dest.writeInt(this.mSigButtonBg);
        dest.writeInt(this.mSigButtonFg);
        dest.writeInt(this.mConnectButtonBg);
        dest.writeInt(this.mConnectButtonFg);
        dest.writeInt(this.mSeperator);

        dest.writeString(this.mLogoFileName);
        dest.writeInt(this.mLogoVersion);

        dest.writeString(this.mMappingVersion);

        // mUseCompletePath goes as a byte and the test flag as a one-element boolean array; the
        // reader decodes each the same way.
        dest.writeByte((byte) (this.mUseCompletePath ? 1 : 0));
        dest.writeBooleanArray(new boolean[]{this.mTestEnvironment});
        dest.writeByte((byte) (this.mCustomerValid ? 1 : 0));
    }

    public static final Parcelable.Creator<SOPCustomer> CREATOR
            = new Parcelable.Creator<SOPCustomer>() {
        public SOPCustomer createFromParcel(Parcel in) {
            return new SOPCustomer(in);
        }

        public SOPCustomer[] newArray(int size) {
            return new SOPCustomer[size];
        }
    };


    /**
     * Writes the fields by hand in a fixed order that readObject mirrors; mCustomerValid is not
     * written.
     */
    private void writeObject(ObjectOutputStream o) throws IOException {
        o.writeObject(mCustomerName);
        o.writeObject(mCustomerURL);

        o.writeInt(mBG);
        o.writeInt(mText);
        o.writeInt(mButtonBg);
        o.writeInt(mButtonFg);
        o.writeInt(mSigButtonBg);
        o.writeInt(mSigButtonFg);
        o.writeInt(mConnectButtonBg);
        o.writeInt(mConnectButtonFg);
        o.writeInt(mSeperator);

        o.writeObject(mLogoFileName);
        o.writeInt(mLogoVersion);
        o.writeObject(mMappingVersion);
        o.writeBoolean(mUseCompletePath);
        o.writeBoolean(mTestEnvironment);
    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        // Not part of the stream, so every deserialized customer starts out valid.
        mCustomerValid = true;
        try {
            mCustomerName = (String) o.readObject();
            mCustomerURL = getCorrectCustomerURL((String) o.readObject());

            mBG = o.readInt();
            mText = o.readInt();
            mButtonBg = o.readInt();
            mButtonFg = o.readInt();
            mSigButtonBg = o.readInt();
            mSigButtonFg = o.readInt();
            mConnectButtonBg = o.readInt();
            mConnectButtonFg = o.readInt();
            mSeperator = o.readInt();

            mLogoFileName = (String) o.readObject();
            mLogoVersion = o.readInt();

            mMappingVersion = (String) o.readObject();
            mUseCompletePath = o.readBoolean();
            // Lets a stream that ends before the test flag still load, with the flag set to false.
            try {
                mTestEnvironment = o.readBoolean();
            } catch (EOFException e2) {
                mTestEnvironment = false;
            }
        }
        // older stream layout: fall back to defaults for the missing fields
        catch (EOFException e)
        {
            mLogoFileName = (String) o.readObject();
            mLogoVersion = o.readInt();

            // These fields take the static defaults in this branch, and both flags become false.
            mConnectButtonBg = sDefaultConnectButtonBg;
            mConnectButtonFg = sDefaultConnectButtonFg;
            mSeperator = sDefaultSeperator;
            mUseCompletePath = false;
            mTestEnvironment = false;
        }
    }

}
