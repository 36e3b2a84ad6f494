/*
 * Holds a transaction id and token as nullable strings and moves them through Parcels or Java
 * serialization.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TransactionCodeSignatureValues implements Serializable, Parcelable {

	private static final long serialVersionUID = -1418976171587151062L;
	
	public String transactionId;
	public String transactionToken;
	
	public TransactionCodeSignatureValues() {
		// nothing to do
	}
	
	/**
	 * Reads the id and then the token, the order writeToParcel uses; since both are strings, a
	 * mismatch would swap them without any error.
	 */
	public TransactionCodeSignatureValues(Parcel in) {
		transactionId = in.readString();
		transactionToken = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(transactionId);
        dest.writeString(transactionToken);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<TransactionCodeSignatureValues> CREATOR = new Creator<TransactionCodeSignatureValues>() {
		@Override
		public TransactionCodeSignatureValues createFromParcel(Parcel in) {
			return new TransactionCodeSignatureValues(in);
		}
		
		@Override
		public TransactionCodeSignatureValues[] newArray(int size) {
			return new TransactionCodeSignatureValues[size];
		}
	};
}
