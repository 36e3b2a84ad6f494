/*
 * Carries the settings of a signature task for an accessory and turns them into, and back from, a
 * flat list of DataType values. serializeTo appends the fields in one fixed order. deserializeFrom
 * reads them back in that same order from a start index and returns the index just past the last
 * value it used, so the two methods must always change together. Clickable areas are nested: the
 * parent writes how many follow, and each area writes and reads its own values.
 */
package com.evberel.signonphone.data.accessory;

import com.evberel.enums.SigPositioningType;
import com.evberel.signature.IBinding;
import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.ByteArrayDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.DictionaryDataType;
import com.evberel.significantTransportProtocol.content.SignedFloat64DataType;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;
import com.evberel.significantTransportProtocol.content.SignedInt64DataType;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;
import com.evberel.signonphone.SOPAccessoryType;
import com.evberel.utilities.types.RectangleD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SignatureTaskAccessoryData extends AbstractAccessoryData
{
	/**
	 * A null array is written as an empty one, so after a round trip the field comes back as an
	 * empty array.
	 */
	public byte[] mSignatureBackgroundImage;
	public byte[] mBiometricEncryptionCertificate;

	// set in the constructors: an initializer here would run after the base constructor has
	// deserialized the texts and empty them again
	public HashMap<String, String> mTexts;
	/**
	 * A null rectangle is written as four zeros and read back as a zero-sized rectangle, not as
	 * null.
	 */
	public RectangleD mDocumentAreaInPixelsFromUpperLeft;

	public RectangleD mSignatureAreaInPixelsFromUpperLeft;
	public SigPositioningType mSignaturePositioning;
	public int mStrokeColor;
	public int mStrokeThickness;
	public IBinding mSignatureBinding;
	public boolean mIsLicensed;

	/**
	 * Null entries are skipped when writing, so they do not survive a round trip.
	 */
	public ArrayList<AccessoryClickableArea> mClickableAreas;

	// no user interaction timeout
	public long mNoUserInteractionTimeout;
	public long mSignatureFinishedTimeout;

	/**
	 * Sets positioning to withinfield and creates empty texts and clickable-area collections. All
	 * other fields keep Java defaults: null, 0 or false.
	 */
	public SignatureTaskAccessoryData() {

		super(SOPAccessoryType.SignatureTaskAccessoryData);
		mSignaturePositioning = SigPositioningType.withinfield;
		mTexts = new HashMap<String, String>();
		mClickableAreas = new ArrayList<AccessoryClickableArea>();
	}

	/**
	 * This constructor does not create mTexts or mClickableAreas itself. deserializeFrom assigns
	 * fresh collections to both fields.
	 */
	public SignatureTaskAccessoryData(byte[] serializedForm) throws Throwable {
		super(serializedForm, 0, SOPAccessoryType.SignatureTaskAccessoryData);
	}

	@Override
	public void serializeTo(ArrayList<DataType> data) {
		// Writing an empty array in place of null keeps the slot present, so every later value
		// stays at the position deserializeFrom expects.
		data.add(new ByteArrayDataType(
			mSignatureBackgroundImage != null
				? mSignatureBackgroundImage
				: new byte[0]));
		data.add(new ByteArrayDataType(
			mBiometricEncryptionCertificate != null
				? mBiometricEncryptionCertificate
				: new byte[0]));

		// With null texts an empty dictionary is still written, which keeps the entry count fixed.
		DictionaryDataType dictionaryDataType = new DictionaryDataType();
		if(mTexts != null) {
			for(Map.Entry<String, String> entry : mTexts.entrySet())
				dictionaryDataType.put(
					new Utf8StringDataType(entry.getKey()),
					new Utf8StringDataType(entry.getValue()));
		}
		data.add(dictionaryDataType);

		data.add(new SignedFloat64DataType(
			mDocumentAreaInPixelsFromUpperLeft != null
				? mDocumentAreaInPixelsFromUpperLeft.mX : 0));
		data.add(new SignedFloat64DataType(
			mDocumentAreaInPixelsFromUpperLeft != null
				? mDocumentAreaInPixelsFromUpperLeft.mY : 0));
		data.add(new SignedFloat64DataType(
			mDocumentAreaInPixelsFromUpperLeft != null
				? mDocumentAreaInPixelsFromUpperLeft.mWidth : 0));
		data.add(new SignedFloat64DataType(
			mDocumentAreaInPixelsFromUpperLeft != null
				? mDocumentAreaInPixelsFromUpperLeft.mHeight : 0));

		data.add(new SignedFloat64DataType(
			mSignatureAreaInPixelsFromUpperLeft != null
				? mSignatureAreaInPixelsFromUpperLeft.mX : 0));
		data.add(new SignedFloat64DataType(
			mSignatureAreaInPixelsFromUpperLeft != null
				? mSignatureAreaInPixelsFromUpperLeft.mY : 0));
		data.add(new SignedFloat64DataType(
			mSignatureAreaInPixelsFromUpperLeft != null
				? mSignatureAreaInPixelsFromUpperLeft.mWidth : 0));
		data.add(new SignedFloat64DataType(
			mSignatureAreaInPixelsFromUpperLeft != null
				? mSignatureAreaInPixelsFromUpperLeft.mHeight : 0));

		// The value is written as an ordinal and read back through SigPositioningType.fromValue.
		data.add(new SignedInt32DataType(mSignaturePositioning.ordinal()));
		data.add(new SignedInt32DataType(mStrokeColor));
		data.add(new SignedInt32DataType(mStrokeThickness));
		data.add(new Utf8StringDataType(IBinding.toString(mSignatureBinding)));
		data.add(new BoolDataType(mIsLicensed));

		// Non-null areas are counted before any area is written. For [a, null, b] this writes 2
		// and then a and b; counting the null would make the reader expect a third area.
		int areaCount = 0;
		if(mClickableAreas != null) {
			for(AccessoryClickableArea element : mClickableAreas)
				if(element != null) areaCount++;
		}
		data.add(new SignedInt32DataType(areaCount));
		if(mClickableAreas != null) {
			for(AccessoryClickableArea element : mClickableAreas)
				if(element != null) element.serializeTo(data);
		}

		data.add(new SignedInt64DataType(mNoUserInteractionTimeout));
		data.add(new SignedInt64DataType(mSignatureFinishedTimeout));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int deserializeFrom(ArrayList<DataType> data, int index) {
		// Each index++ uses one entry. The fixed part takes 19 entries (2 arrays, 1 dictionary, 8
		// coordinates, 5 scalars, 1 area count, 2 timeouts) plus whatever the clickable areas
		// take.
		mSignatureBackgroundImage = (byte[])data.get(index++).getValue();
		mBiometricEncryptionCertificate = (byte[])data.get(index++).getValue();

		mTexts = new HashMap<String, String>();
		{
			// Keys and values must be Utf8StringDataType. Any other entry type throws a
			// ClassCastException.
			HashMap<DataType, DataType> dictionary =
				(HashMap<DataType, DataType>)data.get(index++).getValue();
			if(dictionary != null) {
				for (Map.Entry<DataType, DataType> entry : dictionary.entrySet()) {
					mTexts.put(
						(String) ((Utf8StringDataType) entry.getKey()).getValue(),
						(String) ((Utf8StringDataType) entry.getValue()).getValue());
				}
			}
		}

		// Java evaluates the arguments left to right, so X, Y, width and height are used in the
		// same order serializeTo wrote them.
		mDocumentAreaInPixelsFromUpperLeft = new RectangleD(
			(Double)data.get(index++).getValue(),
			(Double)data.get(index++).getValue(),
			(Double)data.get(index++).getValue(),
			(Double)data.get(index++).getValue());

		mSignatureAreaInPixelsFromUpperLeft = new RectangleD(
			(Double)data.get(index++).getValue(),
			(Double)data.get(index++).getValue(),
			(Double)data.get(index++).getValue(),
			(Double)data.get(index++).getValue());

		mSignaturePositioning = SigPositioningType.fromValue(
			(Integer)data.get(index++).getValue());
		mStrokeColor = (Integer)data.get(index++).getValue();
		mStrokeThickness = (Integer)data.get(index++).getValue();
		mSignatureBinding = IBinding.getBindingFromString(
			(String)data.get(index++).getValue());
		mIsLicensed = (Boolean)data.get(index++).getValue();

		// The count read here decides how many areas follow. A negative count makes the ArrayList
		// constructor throw.
		int clickableAreas = (Integer)data.get(index++).getValue();
		mClickableAreas = new ArrayList<AccessoryClickableArea>(clickableAreas);
		for(int i = 0; i < clickableAreas; i++) {
			AccessoryClickableArea area = new AccessoryClickableArea();
			// Each area returns the index after its own values, which chains the reads together.
			index = area.deserializeFrom(data, index);
			mClickableAreas.add(area);
		}

		mNoUserInteractionTimeout = (Long)data.get(index++).getValue();
		mSignatureFinishedTimeout = (Long)data.get(index++).getValue();

		// Returning the index lets a caller go on reading whatever follows this object in the same
		// list.
		return index;
	}
}
