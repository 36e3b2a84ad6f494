/*
 * Plain Serializable holder for the identity, product and client details of a license request,
 * plus a flag for whether a new license may be created. Each setter stores its argument as given
 * and each getter returns it, with no checks. Strings never set stay null, and the flag stays
 * false until allowCreateLicense is called with true.
 */
package com.evberel.webservice;

import java.io.Serializable;

public class GetLicense_v1Request implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances compatible across builds. Changing it
     * makes existing serialized data unreadable by this class.
     */
    private static final long serialVersionUID = -83946842512347668L;
    private String mEmail;
    private String mProductString;
    private String mProductVersionString;
    private String mProductReleaseDate;
    private String mClientIdentifier;
    private String mIpAddress;
    private boolean mAllowCreateLicense;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getProductString() {
        return mProductString;
    }

    public void setProductString(String productString) {
        this.mProductString = productString;
    }

    public String getProductVersionString() {
        return mProductVersionString;
    }

    public void setProductVersionString(String mProductVersionString) {
        this.mProductVersionString = mProductVersionString;
    }

    public String getProductReleaseDate() {
        return mProductReleaseDate;
    }

    public void setProductReleaseDate(String mProductReleaseDate) {
        this.mProductReleaseDate = mProductReleaseDate;
    }

    public String getClientIdentifier() {
        return mClientIdentifier;
    }

    public void setClientIdentifier(String mClientIdentifier) {
        this.mClientIdentifier = mClientIdentifier;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String mIpAddress) {
        this.mIpAddress = mIpAddress;
    }

    public boolean isCreateLicenseAllowed(){
        return mAllowCreateLicense;
    }

    /**
     * Sets the flag that isCreateLicenseAllowed returns; unlike the other setters, it does not
     * follow the set naming pattern.
     */
    public void allowCreateLicense(boolean allowCreateLicense) {
        mAllowCreateLicense = allowCreateLicense;
    }
}
