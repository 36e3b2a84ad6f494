/*
 * Carries the metadata sent with a transaction: user and client identifiers, a random transaction
 * id, a workstep-info flag, the device IP address and an optional location. Instances are built
 * from device state through the server constructor, copied through set, passed between Android
 * components as a Parcelable, and written to or read from XML. When writing XML, the class adds
 * product details and takes the user id from a per-server license preference. When reading, it
 * restores only the ids, the flag and the location.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.Template;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class TransactionInformation implements Serializable, Parcelable {
    private static final long serialVersionUID = 813523908125189503L;
    public static final String XmlName = "TransactionInformation";

    private String mUserId;
    private String mClientId;
    private String mIpAddress;
    public String mTransactionId;
    private boolean mReturnWorkstepInfo;
    /**
     * Static, so one value is shared by all instances and is written as the ProductName node.
     */
    public static String mNameProductName;

    /**
     * Used by ToXml as the key for looking up a license-specific user id.
     */
    private String mServer = "";

    /**
     * Boxed so that an unknown location stays null rather than 0.0; ToXml writes geo nodes only
     * when all three are non-null.
     */
    private Double mGeoLongitude;
    private Double mGeoLatitude;
    private Double mGeoAccuracy;

    private static final String XmlNameUserId = "UserId";
    private static final String XmlNameClientId = "ClientId";

    private static final String XmlNameTransactionId = "TransactionId";
    private static final String XmlNameReturnWorkstepInfo = "ReturnWorkstepInfo";

    private static final String XmlNameProductName = "ProductName";
    private static final String XmlNameProductVersion = "ProductVersion";

    private static final String XmlNameProductGITHash = "ProductGitHash";
    private static final String XmlNameProductReleaseDate = "ProductReleaseDate";
    private static final String XmlNameIpAddress = "IpAddress";
    private static final String XmlNameGeoLongitude = "GeoLongitude";
    private static final String XmlNameGeoLatitude = "GeoLatitude";
    private static final String XmlNameGeoAccuracy = "GeoAccuracy";

    public static final String XmlRootNode = "TransactionInformation";

    /**
     * Only captures the current device IP address. The other constructors and FromXmlElement start
     * from here.
     */
    public TransactionInformation() {
        mIpAddress = IpAddressUtils.getDeviceIPAddress();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The IP address and server are
     * not part of the parcel, and this() is not called.
     */
    public TransactionInformation(Parcel in) {
        mUserId = in.readString();
        mClientId = in.readString();
        mTransactionId = in.readString();
        // The flag travels as a one-element boolean array, matching writeBooleanArray in
        // writeToParcel.
        boolean[] _booleanArray = new boolean[1];
        in.readBooleanArray(_booleanArray);
        mReturnWorkstepInfo = _booleanArray[0];
        // readValue keeps unknown location fields null after a round trip.
        mGeoLongitude = (Double) in.readValue(Double.class.getClassLoader());
        mGeoLatitude = (Double) in.readValue(Double.class.getClassLoader());
        mGeoAccuracy = (Double) in.readValue(Double.class.getClassLoader());
    }

    public TransactionInformation(WorkstepDocument workstepDocument) {
        // The server comes from the document or template and later keys the license preference
        // lookup in ToXml.
        this(workstepDocument.getServerForTransactionInformation());
    }

    public TransactionInformation(Template documentTemplate) {
        this(documentTemplate.getServerForTransactionInformation());
    }

    public TransactionInformation(String server) {
        this();

        mUserId = DeviceUuidFactory.getUserIdAsString();
        mClientId = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
        // A fresh random UUID is generated for each new instance, so two instances built this way
        // get different transaction ids.
        mTransactionId = GeneralUtils.generateRandomUUIDString();
        mReturnWorkstepInfo = true;
        mServer = server;

        MyLocationListener _myLocationListener = LocationHandler.sLocationListener;

        // Only set the location values if latitude and longitude are known
        if (_myLocationListener.getLatitude() != null && _myLocationListener.getLongitude() != null) {
            mGeoLongitude = _myLocationListener.getLongitude();
            mGeoLatitude = _myLocationListener.getLatitude();
            mGeoAccuracy = _myLocationListener.getAccuracy();
        }
    }

    public TransactionInformation(TransactionInformation transactionInformation) {
        // this() records the current device IP address; set does not copy mIpAddress, so a copy
        // reports the IP at copy time.
        this();
        set(transactionInformation);
    }

    public static TransactionInformation FromXMLString(String transactionInformationAsString) {
        return FromXmlElement(XmlHandling.FromXmlString(transactionInformationAsString));
    }

    /**
     * Throws IllegalArgumentException for a null element, a root other than
     * TransactionInformation, or a root without children. Product and IpAddress nodes are ignored.
     */
    public static TransactionInformation FromXmlElement(Element transactionInformationElement) {
        TransactionInformation _transactionInformation = new TransactionInformation();

        if (transactionInformationElement == null) {
            throw new IllegalArgumentException("Parsing TransactionInformationAsString: transactionInformationElement is null!");
        }

        if (!transactionInformationElement.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException("Parsing TransactionInformationAsString: Wrong Root Element found: " + transactionInformationElement.getName());
        }

        List<Element> children = transactionInformationElement.getChildren();

        if (children.isEmpty()) {
            throw new IllegalArgumentException("Parsing TransactionInformationAsString: No child nodes");
        }

        _transactionInformation.mUserId = transactionInformationElement.getChildTextTrim(XmlNameUserId);
        _transactionInformation.mClientId = transactionInformationElement.getChildTextTrim(XmlNameClientId);
        _transactionInformation.mTransactionId = transactionInformationElement.getChildTextTrim(XmlNameTransactionId);
        // The ReturnWorkstepInfo node must be present because its text is dereferenced; "1" gives
        // true and any other text gives false.
        _transactionInformation.mReturnWorkstepInfo = transactionInformationElement.getChildTextTrim(XmlNameReturnWorkstepInfo).equalsIgnoreCase("1");
        _transactionInformation.mGeoLongitude = toDoubleOrNull(transactionInformationElement.getChildTextTrim(XmlNameGeoLongitude));
        _transactionInformation.mGeoLatitude = toDoubleOrNull(transactionInformationElement.getChildTextTrim(XmlNameGeoLatitude));
        _transactionInformation.mGeoAccuracy = toDoubleOrNull(transactionInformationElement.getChildTextTrim(XmlNameGeoAccuracy));

        return _transactionInformation;
    }

    private static Double toDoubleOrNull(String text) {
        // A missing node gives null, and "48.1" gives 48.1. Non-numeric text throws
        // NumberFormatException.
        return text == null ? null : Double.valueOf(text);
    }

    /**
     * Copies every instance field except mIpAddress.
     */
    public void set(TransactionInformation transactionInformation) {
        this.mUserId = transactionInformation.mUserId;
        this.mClientId = transactionInformation.mClientId;
        this.mTransactionId = transactionInformation.mTransactionId;
        this.mReturnWorkstepInfo = transactionInformation.mReturnWorkstepInfo;
        this.mServer = transactionInformation.mServer;
        this.mGeoLongitude = transactionInformation.mGeoLongitude;
        this.mGeoLatitude = transactionInformation.mGeoLatitude;
        this.mGeoAccuracy = transactionInformation.mGeoAccuracy;
    }

    public TransactionInformation backup() {
        return new TransactionInformation(this);
    }

    /**
     * Builds a new object through the copy constructor instead of Object.clone.
     */
    public TransactionInformation clone() {
        return this.backup();
    }

    private Element ToXml() {
        Element _transactionInformationElement = new Element(TransactionInformation.XmlRootNode);

        Element _userIdElement = new Element(XmlNameUserId);
        // If the license preferences hold a value under the server key, it replaces the user id;
        // otherwise mUserId is written. A newly built instance therefore may not send its own
        // mUserId.
        _userIdElement.setText(LicenseHandler.getLicensePreference().getString(mServer, mUserId));
        _transactionInformationElement.addContent(_userIdElement);

        Element _clientIdElement = new Element(XmlNameClientId);
        _clientIdElement.setText(mClientId);
        _transactionInformationElement.addContent(_clientIdElement);

        Element _transactionIdElement = new Element(XmlNameTransactionId);
        _transactionIdElement.setText(mTransactionId);
        _transactionInformationElement.addContent(_transactionIdElement);

        Element _returnWorkstepInfoElement = new Element(XmlNameReturnWorkstepInfo);
        // Written as "1" or "0", the same form FromXmlElement reads back.
        _returnWorkstepInfoElement.setText(mReturnWorkstepInfo ? "1" : "0");
        _transactionInformationElement.addContent(_returnWorkstepInfoElement);

        Element _productNameElement = new Element(XmlNameProductName);
        _productNameElement.setText(mNameProductName);
        _transactionInformationElement.addContent(_productNameElement);

        Element _productVersionElement = new Element(XmlNameProductVersion);
        _productVersionElement.setText(SdkManager.getAppVersion());
        _transactionInformationElement.addContent(_productVersionElement);

        Element _productGitHashEement = new Element(XmlNameProductGITHash);
        _productGitHashEement.setText("45bde7f9");
        _transactionInformationElement.addContent(_productGitHashEement);

        Element _productReleaseDateElement = new Element(XmlNameProductReleaseDate);
        _productReleaseDateElement.setText(SdkManager.getAppBuildDate());
        _transactionInformationElement.addContent(_productReleaseDateElement);

        Element _ipAddressElement = new Element(XmlNameIpAddress);
        _ipAddressElement.setText(mIpAddress);
        _transactionInformationElement.addContent(_ipAddressElement);

        // geo location params are optional nodes, which means they should only be added if values for these nodes are set
        if (mGeoLongitude != null && mGeoLatitude != null && mGeoAccuracy != null) {
            Element _geoLongitudeElement = new Element(XmlNameGeoLongitude);
            _geoLongitudeElement.setText(String.valueOf(mGeoLongitude));
            _transactionInformationElement.addContent(_geoLongitudeElement);

            Element _geoLatitudeElement = new Element(XmlNameGeoLatitude);
            _geoLatitudeElement.setText(String.valueOf(mGeoLatitude));
            _transactionInformationElement.addContent(_geoLatitudeElement);

            Element _geoAccuracyElement = new Element(XmlNameGeoAccuracy);
            _geoAccuracyElement.setText(String.valueOf(mGeoAccuracy));
            _transactionInformationElement.addContent(_geoAccuracyElement);
        }

        return _transactionInformationElement;
    }

    public String toXMLString() {
        return XmlHandling.elementToString(ToXml());
    }

    @Override   // android.os.Parcelable
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override   // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the read order in the Parcel constructor; reordering either side
        // would read values into the wrong fields.
        dest.writeString(mUserId);
        dest.writeString(mClientId);
        dest.writeString(mTransactionId);
        dest.writeBooleanArray(new boolean[]{mReturnWorkstepInfo});
        // writeValue accepts null, so unknown location values survive the round trip as null.
        dest.writeValue(mGeoLongitude);
        dest.writeValue(mGeoLatitude);
        dest.writeValue(mGeoAccuracy);
    }

    /**
     * Android uses this static creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<TransactionInformation> CREATOR = new Parcelable.Creator<TransactionInformation>() {
        public TransactionInformation createFromParcel(Parcel in) {
            return new TransactionInformation(in);
        }

        public TransactionInformation[] newArray(int size) {
            return new TransactionInformation[size];
        }
    };

    /**
     * Returns null, not an empty vector, when the array is null or empty. An element that is not a
     * TransactionInformation causes a ClassCastException.
     */
    public static Vector<TransactionInformation> convertParcelableArray2Vector(Parcelable[] parcelableArray) {
        Vector<TransactionInformation> _vector = null;

        if (parcelableArray != null && parcelableArray.length > 0) {
            _vector = new Vector<TransactionInformation>();

            for (Parcelable _parcelable : parcelableArray) {
                _vector.add((TransactionInformation) _parcelable);
            }
        }

        return _vector;
    }
}
