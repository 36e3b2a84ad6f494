/*
 * Holds a device limit and four parallel string arrays, one index per active license, built either
 * from a response element or from a Parcel. The XML constructor collects LicenseMetaData entries
 * whose Active text is 1 into four lists, then copies those lists into the arrays. writeToParcel
 * and the Parcel constructor move the int and the four arrays in one shared order.
 */
package com.evberel.webservice;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class GetLicenseDetailsForUserResult implements Parcelable {
	private int maxDevices;
	private String[] clientIdentifier;
    private String[] productString;
    private String[] productVersionString;
    private String[] productMaxReleaseDate;

    /**
     * These working lists are filled only while parsing XML; the Parcel constructor leaves them
     * empty and restores just the arrays.
     */
    private List<String> clients = new ArrayList<String>();
    private List<String> productStringList = new ArrayList<String>();
    private List<String> productVersionList = new ArrayList<String>();
    private List<String> productDateList = new ArrayList<String>();
	
	public int getMaxDevices() {
		return maxDevices;
	}

	public String[] getClientIdentifiers() {
		return clientIdentifier;
	}

	public String[] getProductString() {
        return productString;
    }

    public String[] getProductVersionString() {
        return productVersionString;
    }

    public String[] getProductMaxReleaseDate() {
        return productMaxReleaseDate;
    }

    // PARCELABLE METHODS

    // constructor for parcelables; reads in the order written by writeToParcel
    public GetLicenseDetailsForUserResult(Parcel in) {
        this.maxDevices = in.readInt();
        this.clientIdentifier = in.createStringArray();
        // Release dates are read second, before product strings, because writeToParcel writes them
        // in that order. Reordering only one side would load each array into the wrong field.
        this.productMaxReleaseDate = in.createStringArray();
        this.productString = in.createStringArray();
        this.productVersionString = in.createStringArray();
    }

	// parcel helper functions
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxDevices);
        dest.writeStringArray(clientIdentifier);
        dest.writeStringArray(productMaxReleaseDate);
        dest.writeStringArray(productString);
        dest.writeStringArray(productVersionString);
	}

	public static final Parcelable.Creator<GetLicenseDetailsForUserResult> CREATOR = new Parcelable.Creator<GetLicenseDetailsForUserResult>() {
		@Override
		public GetLicenseDetailsForUserResult createFromParcel(Parcel source) {
			return new GetLicenseDetailsForUserResult(source);
		}

		@Override
		public GetLicenseDetailsForUserResult[] newArray(int size) {
			return new GetLicenseDetailsForUserResult[size];
		}
	};

	// xml creator; only active licenses are collected

	@SuppressLint("NewApi")
	public GetLicenseDetailsForUserResult(Element response) {
		// MaxDevices must be present and numeric, or parseInt throws NumberFormatException. A
		// missing result child or Licenses child fails with NullPointerException.
		this.maxDevices = Integer.parseInt(response.getChild("GetLicenseDetailsForUserResult").getChildText("MaxDevices"));
		Element licensesElement = response.getChild("GetLicenseDetailsForUserResult").getChild("Licenses");
		
		List<Element> clientList = licensesElement.getChildren("LicenseMetaData");
        for (Element clientElem : clientList) {
            String clientIdentifier = clientElem.getChildText("ClientIdentifier");
            String productString = clientElem.getChildText("ProductString");
            String productVersionString = clientElem.getChildText("ProductVersionString");
            String productMaxReleaseDate = clientElem.getChildText("ProductMaxReleaseDate");
            // A LicenseMetaData element without an Active child throws NullPointerException here.
            // Inactive entries are skipped as a whole, so the four lists stay the same length. For
            // example, three entries with Active values 1, 0, 1 give every array two elements, and
            // index 1 describes the third entry.
            if (clientElem.getChildText("Active").equals("1")) {
                this.clients.add(clientIdentifier);
                this.productStringList.add(productString);
                this.productVersionList.add(productVersionString);
                this.productDateList.add(productMaxReleaseDate);
            }
        }

        this.clientIdentifier = clients.toArray(new String[clients.size()]);
        this.productString = productStringList.toArray(new String[productStringList.size()]);
        this.productVersionString = productVersionList.toArray(new String[productVersionList.size()]);
        this.productMaxReleaseDate = productDateList.toArray(new String[productDateList.size()]);
    }
}
