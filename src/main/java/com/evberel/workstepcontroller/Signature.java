/*
 * Holds one signature's field position, image, configuration, transaction values, additional
 * information and signature data, and moves it between three forms: Java serialization, Android
 * parcels and a JDOM element. Java serialization writes the default fields first. Outside the
 * standalone app it then writes the transient image as PNG bytes wrapped in a BitmapDataObject,
 * which readObject decodes back. Parcels write and read the fields in one fixed order that both
 * sides must share. ToXml builds a signature element with children only for the parts that are
 * set, and for biometric signatures it appends the encrypted signature data.
 */
package com.evberel.workstepcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.SigType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.workstepcontroller.signature.SigFieldPosition;
import com.evberel.workstepcontroller.signature.SignatureConfig;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import exceptions.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

public class Signature implements Serializable, Parcelable {
    private static final long serialVersionUID = 2835214633724152893L;

    /**
     * XmlName and XmlRootNode hold the same text; ToXml names the element it creates with XmlName.
     */
    public static final String XmlName = "signature";

    public static final String XmlRootNode = "signature";

    public static final String XmlNameSigFieldId = "sigFieldId";

    public static final String XmlNameSigFieldPosition = "sigFieldPosition";

    public static final String XmlNamePositionX = "positionX";

    public static final String XmlNamePositionY = "positionY";

    public static final String XmlNameWidth = "width";

    public static final String XmlNameHeight = "height";

    public static final String XmlNameDocRefNumber = "DocRefNumber";

    public static final String XmlNamePositionPage = "positionPage";

    public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";

    public static final String XmlNameSignatureImage = "signatureImage";

    public static final String XmlNameSignatureConfig = "signatureConfig";

    public static final String XmlNameLocation = "location";

    public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";

    public static final String XmlNameDisplayNameKey = "displayNameKey";

    public static final String XmlNameDisplayNameValue = "displayNameValue";

    public static final String XmlNameTransactionId = "transactionId";

    public static final String XmlNameTransactionToken = "transactionToken";

    public static final String XmlNameAdditionalInformation = "AdditionalInformation";

    public static final String XmlNameInformation = "Information";

    /**
     * Position of the signature field
     */
    public SigFieldPosition mPositionOfSigField;

    public TransactionCodeSignatureValues mTransactionCodeSignatureValues;
    public AdditionalInformationConfigValues mAdditionalInformationConfigValues;
    public SignatureConfig mSignatureConfig;
    /**
     * Transient, so default serialization skips it; writeObject and readObject carry it separately
     * as PNG bytes, while the parcel path writes it as a Bitmap parcelable.
     */
    public transient Bitmap mSignatureImage;
    public SignatureDataContainer mSignatureData;
    /**
     * Only SigType.biometricsignature makes ToXml add encrypted signature data, and that path
     * requires mSignatureData to be set.
     */
    public SigType mSigType;
    public String mSignatureID;
    /**
     * When true, ToXml leaves out the sigFieldId element, so mSignatureID is not written to XML.
     */
    public boolean mSignatureIsAdhoc = false;

    public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {
        @Override
        public Signature createFromParcel(Parcel in) {
            return new Signature(in);
        }

        @Override
        public Signature[] newArray(int size) {
            return new Signature[size];
        }
    };

    public Signature() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on one side only would misread every later value.
     */
    public Signature(Parcel in) {
        mSignatureID = in.readString();
        mPositionOfSigField = in.readParcelable(SigFieldPosition.class.getClassLoader());
        mSignatureImage = in.readParcelable(Bitmap.class.getClassLoader());
        mSignatureConfig = in.readParcelable(SignatureConfig.class.getClassLoader());
        mTransactionCodeSignatureValues =
                in.readParcelable(TransactionCodeSignatureValues.class.getClassLoader());
        mSignatureData = in.readParcelable(SignatureDataContainer.class.getClassLoader());
        mSigType = in.readParcelable(SigType.class.getClassLoader());
        mAdditionalInformationConfigValues =
                in.readParcelable(AdditionalInformationConfigValues.class.getClassLoader());
        // The flag travels as a one-element boolean array to match writeToParcel; the array is
        // pre-sized to 1 because readBooleanArray expects the length to match what was written.
        boolean[] myBool = new boolean[1];
        in.readBooleanArray(myBool);
        mSignatureIsAdhoc = myBool[0];
    }

    /**
     * Writes the non-transient fields first. Then, only when not running as the standalone app, it
     * writes one extra object: null when there is no image, otherwise a BitmapDataObject holding
     * the image as PNG. readObject tests the same condition, so both sides agree on whether that
     * extra object is in the stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (!AppContext.isStandaloneApp()) {
            if (mSignatureImage == null) {
                // A missing image is written as a null object, which readObject accepts.
                out.writeObject(null);
                return;
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so the image decodes back to the same pixels; the quality argument
            // of 100 has no effect on PNG output.
            mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            BitmapDataObject bitmapDataObject = new BitmapDataObject();
            bitmapDataObject.imageByteArray = byteStream.toByteArray();
            out.writeObject(bitmapDataObject);
        }
    }

    /**
     * Mirrors writeObject: after the default fields it reads the extra object only outside the
     * standalone app. A null object leaves mSignatureImage null, and in the standalone app a
     * deserialized signature never has an image.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (!AppContext.isStandaloneApp()) {
            BitmapDataObject bitmapDataObject = (BitmapDataObject) in.readObject();
            if (bitmapDataObject != null) {
                this.mSignatureImage = BitmapFactory.decodeByteArray(
                        bitmapDataObject.imageByteArray, 0, bitmapDataObject.imageByteArray.length);
            }
        }
    }

    /**
     * Builds the signature element. Each optional part is added only when its source field is
     * non-null, so a Signature with no fields set gives an element with at most a sigFieldId
     * child. Throws EncryptionException when encrypting biometric data fails.
     */
    public Element ToXml()
            throws EncryptionException {
        Element signature = new Element(XmlName);

        if (!mSignatureIsAdhoc) {
            Element sigFieldId = new Element(XmlNameSigFieldId);
            sigFieldId.setText(mSignatureID);
            signature.addContent(sigFieldId);
        }

        // decFormat is the same object as nfNormal, cast to DecimalFormat, so the pattern applied
        // below changes how nfNormal formats. With US symbols and "#.###", values use a dot, no
        // grouping and at most three decimals: 12.34567 becomes "12.346" and 5.0 becomes "5".
        NumberFormat nfNormal = NumberFormat.getNumberInstance(Locale.US);
        final DecimalFormat decFormat = (DecimalFormat) nfNormal;
        decFormat.applyPattern("#.###");

        if (mPositionOfSigField != null) {
            Element sigFieldPosition = new Element(XmlNameSigFieldPosition);

            Element posX = new Element(XmlNamePositionX);
            posX.setText(nfNormal.format(mPositionOfSigField.x));

            Element posY = new Element(XmlNamePositionY);
            posY.setText(nfNormal.format(mPositionOfSigField.y));

            Element width = new Element(XmlNameWidth);
            width.setText(nfNormal.format(mPositionOfSigField.width));

            Element height = new Element(XmlNameHeight);
            height.setText(nfNormal.format(mPositionOfSigField.height));

            Element docRefNumber = new Element(XmlNameDocRefNumber);
            // The document reference number and page number are written as plain strings, not
            // through the decimal pattern.
            docRefNumber.setText(String.valueOf(mPositionOfSigField.mDocRefNumber));

            Element positionPage = new Element(XmlNamePositionPage);
            positionPage.setText(Integer.toString(mPositionOfSigField.PageNr));

            Element positionRefCorner = new Element(XmlNamePositionReferenceCorner);
            positionRefCorner.setText(mPositionOfSigField.ReferenceCorner);

            // Children are added in this order, with DocRefNumber first, even though it was built
            // after the four size values.
            sigFieldPosition.addContent(docRefNumber);
            sigFieldPosition.addContent(posX);
            sigFieldPosition.addContent(posY);
            sigFieldPosition.addContent(width);
            sigFieldPosition.addContent(height);
            sigFieldPosition.addContent(positionPage);
            sigFieldPosition.addContent(positionRefCorner);

            signature.addContent(sigFieldPosition);
        }

        // The image is written as PNG bytes encoded as Base64 text inside the signatureImage
        // element.
        if (mSignatureImage != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] image = stream.toByteArray();
            String imageString = Base64.encode(image);

            Element pngImage = new Element(XmlNameSignatureImage);
            pngImage.setText(imageString);

            signature.addContent(pngImage);
        }

        if (mSignatureConfig != null) {
            Element signatureConfig = new Element(XmlNameSignatureConfig);

            // Location is written only when both coordinates are set. For example, 48.1 and 11.5
            // give "48.1N 11.5E"; the letters N and E are appended whatever the values are.
            if (mSignatureConfig.mLocationLatitude != null
                    && mSignatureConfig.mLocationLongitude != null) {
                Element location = new Element(XmlNameLocation);
                location.setText(mSignatureConfig.mLocationLatitude + "N" + " "
                        + mSignatureConfig.mLocationLongitude + "E");

                signatureConfig.addContent(location);
            }

            // Formats the time with the shared pattern and time zone from AppMembers, then appends
            // a literal "Z" to the result.
            if (mSignatureConfig.mLocalTimeInUtc != null) {
                Element timeInUtc = new Element(XmlNameLocalTimeInUtc);
                SimpleDateFormat dateFormat =
                        new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
                dateFormat.setTimeZone(AppMembers.sSimpleTimeZone);
                timeInUtc.setText(dateFormat.format(mSignatureConfig.mLocalTimeInUtc) + "Z");

                signatureConfig.addContent(timeInUtc);
            }

            // The display name key and value are always written together, taken from mValues.
            if (mSignatureConfig.mValues != null) {
                Element displayNameKey = new Element(XmlNameDisplayNameKey);
                Element displayNameValue = new Element(XmlNameDisplayNameValue);
                displayNameKey.setText(mSignatureConfig.mValues.DisplayNameKey);
                displayNameValue.setText(mSignatureConfig.mValues.DisplayNameValue);

                signatureConfig.addContent(displayNameKey);
                signatureConfig.addContent(displayNameValue);
            }

            // The signatureConfig element is added even when none of its three parts were set,
            // which gives an empty element.
            signature.addContent(signatureConfig);
        }

        // The transaction id and token go directly under the signature element, not inside a
        // wrapper, and each is added only when it is non-null.
        if (mTransactionCodeSignatureValues != null) {
            if (mTransactionCodeSignatureValues.transactionId != null) {
                Element transactionId = new Element(XmlNameTransactionId);
                transactionId.setText(mTransactionCodeSignatureValues.transactionId);
                signature.addContent(transactionId);
            }
            if (mTransactionCodeSignatureValues.transactionToken != null) {
                Element transactionToken = new Element(XmlNameTransactionToken);
                transactionToken.setText(mTransactionCodeSignatureValues.transactionToken);
                signature.addContent(transactionToken);
            }
        }
        // Each non-empty value becomes an Information element, told apart by its key attribute;
        // TextUtils.isEmpty skips both null and empty strings. The AdditionalInformation element
        // itself is added even if no entry qualifies.
        if (mAdditionalInformationConfigValues != null) {
            Element additionalInformation = new Element(XmlNameAdditionalInformation);
            if ((!TextUtils.isEmpty(mAdditionalInformationConfigValues.mNamirialDevicePassword))) {
                Element namirialDevicePassword = new Element(XmlNameInformation);
                namirialDevicePassword.setText(mAdditionalInformationConfigValues.mNamirialDevicePassword);
                namirialDevicePassword.setAttribute("key", "namirialDevicePassword");
                additionalInformation.addContent(namirialDevicePassword);
            }
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mNamirialOtp)) {
                Element namirialOtp = new Element(XmlNameInformation);
                namirialOtp.setText(mAdditionalInformationConfigValues.mNamirialOtp);
                namirialOtp.setAttribute("key", "namirialOtp");
                additionalInformation.addContent(namirialOtp);
            }
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mDeviceInformation)) {
                Element deviceInformation = new Element(XmlNameInformation);
                deviceInformation.setText(mAdditionalInformationConfigValues.mDeviceInformation);
                deviceInformation.setAttribute("key", "deviceInformation");
                additionalInformation.addContent(deviceInformation);
            }
            if (!TextUtils.isEmpty(mAdditionalInformationConfigValues.mSigTypeId)) {
                Element sigTypeId = new Element(XmlNameInformation);
                sigTypeId.setText(mAdditionalInformationConfigValues.mSigTypeId);
                sigTypeId.setAttribute("key", "sigTypeId");
                additionalInformation.addContent(sigTypeId);
            }
            signature.addContent(additionalInformation);
        }

        // Only biometric signatures carry encrypted signature data
        if (mSigType == SigType.biometricsignature) {
            // Encrypt is called on mSignatureData directly, so it must be set for a biometric
            // signature. The three checked failures from encrypting or building the element are
            // rethrown as EncryptionException carrying only their localized message.
            Element encryptedSignatureContainer;
            try {
                encryptedSignatureContainer = mSignatureData.Encrypt().ToElement();

            } catch (CertificateEncodingException | FactoryConfigurationError
                    | ParserConfigurationException e) {
                throw new EncryptionException(e.getLocalizedMessage());
            }
            signature.addContent(encryptedSignatureContainer);
        }

        return signature;
    }

    /**
     * Both demo-certificate accessors forward to mSignatureData, so they need it to be non-null.
     */
    public boolean getUseDemoCertificate() {
        return mSignatureData.useDemoCertificate();
    }

    public void setUseDemoCertificate(boolean value) {
        mSignatureData.setUseDemoCertificate(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes defines the parcel layout that the Parcel constructor reads back
     * field by field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSignatureID);
        dest.writeParcelable(mPositionOfSigField, flags);
        dest.writeParcelable(mSignatureImage, flags);
        dest.writeParcelable(mSignatureConfig, flags);
        dest.writeParcelable(mTransactionCodeSignatureValues, flags);
        dest.writeParcelable(mSignatureData, flags);
        dest.writeParcelable(mSigType, flags);
        dest.writeParcelable(mAdditionalInformationConfigValues, flags);
        boolean[] myBool = new boolean[1];
        myBool[0] = mSignatureIsAdhoc;
        dest.writeBooleanArray(myBool);
    }

    /**
     * Wraps the PNG bytes of the signature image so that writeObject can serialize them as an
     * ordinary object; readObject turns them back into a Bitmap.
     */
    protected static class BitmapDataObject implements Serializable, Parcelable {

        private static final long serialVersionUID = 111696345129311948L;

        public byte[] imageByteArray;

        public BitmapDataObject() {
            super();
        }

        /**
         * Reads the length prefix first to size the array, then fills it. This relies on
         * writeToParcel writing the length before the bytes.
         */
        public BitmapDataObject(Parcel in) {
            this.imageByteArray = new byte[in.readInt()];
            in.readByteArray(this.imageByteArray);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes a length prefix ahead of the bytes so the Parcel constructor can allocate the
            // array; a null array gets a prefix of 0.
            if (imageByteArray != null) {
                dest.writeInt(imageByteArray.length);
            } else {
                dest.writeInt(0);
            }
            dest.writeByteArray(imageByteArray);
        }

        public static final Parcelable.Creator<BitmapDataObject> CREATOR =
                new Parcelable.Creator<BitmapDataObject>() {
                    @Override
                    public BitmapDataObject createFromParcel(Parcel in) {
                        return new BitmapDataObject(in);
                    }

                    @Override
                    public BitmapDataObject[] newArray(int size) {
                        return new BitmapDataObject[size];
                    }
                };
    }

}
