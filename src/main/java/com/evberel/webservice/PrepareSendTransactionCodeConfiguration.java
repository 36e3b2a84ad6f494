/*
 * Builds the request element for preparing a transaction code. It holds a task id fixed at
 * construction, plus optional values kept in an AdditionalInformation map under fixed keys. Each
 * getter and setter reads or writes one key in that map. toJdomElement emits the TaskId child,
 * then the map's own AdditionalInformation element, so values can be set in any order beforehand.
 */
package com.evberel.webservice;

import org.jdom2.Element;

public class PrepareSendTransactionCodeConfiguration {
    // XML Name
    public static final String XmlRoot = "prepareSendTransactionCodeConfiguration";
    private static final String XmlTaskIdNode = "TaskId";

    // AdditionalInformation keys
    private final String UserIdKey = "userId";
    private final String DeviceIdKey = "deviceId";
    private final String OtpIdKey = "otpId";
    private final String OtpDeviceTypeKey = "otpDeviceType";
    private final String PhoneNumberKey = "phoneNumber";

    // Object properties
    private AdditionalInformation mAdditionalInformation;
    private String mTaskId;

    public PrepareSendTransactionCodeConfiguration(String taskId) {
        mTaskId = taskId;
        // The map is assigned only here, so the null checks in the accessors never trigger for
        // instances built by this constructor.
        mAdditionalInformation = new AdditionalInformation();
    }

    // region AdditionalInformation properties

    public String getTaskId() {
        return mTaskId;
    }

    public String getUserId() {
        // Returns null both when the user id was never set and when it was set to null.
        return mAdditionalInformation != null ? mAdditionalInformation.get(UserIdKey) : null;
    }

    /**
     * Setting the same key again overwrites the earlier value, because the map holds one value per
     * key.
     */
    public void setUserId(String userId) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(UserIdKey, userId);
        }
    }

    public String getDeviceId() {
        return mAdditionalInformation != null ? mAdditionalInformation.get(DeviceIdKey) : null;
    }

    public void setDeviceId(String deviceId) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(DeviceIdKey, deviceId);
        }
    }

    public String getOtpId() {
        return mAdditionalInformation != null ? mAdditionalInformation.get(OtpIdKey) : null;
    }

    public void setOtpId(String otpId) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(OtpIdKey, otpId);
        }
    }

    public String getOtpDeviceType() {
        return mAdditionalInformation != null ? mAdditionalInformation.get(OtpDeviceTypeKey) : null;
    }

    public void setOtpDeviceType(String otpDeviceType) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(OtpDeviceTypeKey, otpDeviceType);
        }
    }

    public String getPhoneNumber() {
        return mAdditionalInformation != null ? mAdditionalInformation.get(PhoneNumberKey) : null;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(PhoneNumberKey, phoneNumber);
        }
    }

    // end of region AdditionalInformation properties

    public Element toJdomElement() {
        Element root = new Element(XmlRoot);

        // TaskId is always added first, so it precedes the AdditionalInformation child in the
        // output.
        Element hashValue = new Element(XmlTaskIdNode);
        hashValue.addContent(mTaskId);
        root.addContent(hashValue);

        if (mAdditionalInformation != null) {
            // Each key set through the accessors becomes one Information child with a key
            // attribute; for example, setPhoneNumber produces key phoneNumber. Keys never set
            // produce no child.
            root.addContent(mAdditionalInformation.toJdomElement());
        }

        return root;
    }
}
