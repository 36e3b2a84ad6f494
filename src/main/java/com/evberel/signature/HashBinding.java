/*
 * Records a digest of a byte region together with its algorithm, the region's offset and byte
 * count, and an optional transaction identifier, and renders it as a HashBinding XML element or
 * document. Instances come from fromData, which copies the region and digests it, or from fromHash
 * when the digest is already known; setters fill the same fields. The fields also travel through
 * an Android Parcel, with the Parcel constructor reading them in the order writeToParcel writes
 * them.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.DigestAlgorithms;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.kobjects.base64.Base64;

public class HashBinding implements IBinding, Parcelable, Serializable{
	private static final long serialVersionUID = -1117706550322373890L;

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<HashBinding> CREATOR
			= new Parcelable.Creator<HashBinding>() {
		public HashBinding createFromParcel(Parcel in) {
			return new HashBinding(in);
		}

		public HashBinding[] newArray(int size) {
			return new HashBinding[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The digest algorithm is written by its string form and read back with
	 * DigestAlgorithms.fromString, so it must be non-null here.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_transactionIdentifier);
		dest.writeByteArray(_hash);
		dest.writeString(_digestAlgorithm.toString());
		dest.writeLong(_offset);
		dest.writeLong(_count);
	}
	
	public HashBinding()
	{
		
	}
	
	@Override
	public Document toJDomDocument()
			throws ParserConfigurationException,
			FactoryConfigurationError 
	{
		return new Document(toElement());
	}
	
	/**
	 * Adds Hash as Base64 text, then DigestAlgorithm, then Offset and Count as decimal text; for
	 * example offset 0 and count 4 give <Offset>0</Offset> and <Count>4</Count>.
	 * TransactionIdentifier is appended last and only when non-empty.
	 */
	@Override
	public Element toElement() 
			throws ParserConfigurationException,
			FactoryConfigurationError 
	{
		Element hashBinding = new Element("HashBinding");;
		hashBinding.setAttribute("version", "1.0");
		
		Element hash = new Element("Hash");
		hash.setAttribute("encoding", "Base64");
		hash.setText(Base64.encode(_hash));
		
		hashBinding.addContent(hash);
		
		Element digestAlgorithm = new Element("DigestAlgorithm");
		digestAlgorithm.setText(_digestAlgorithm.toString());
		hashBinding.addContent(digestAlgorithm);
		
		Element offset = new Element("Offset");
		offset.setText(String.valueOf(_offset));
		hashBinding.addContent(offset);
		
		Element count = new Element("Count");
		count.setText(String.valueOf(_count));
		hashBinding.addContent(count);
		
		if (_transactionIdentifier != null && _transactionIdentifier.length() > 0) 
		{
			// Transaction Identifier is not mandatory
			Element transactionIdentifier = new Element("TransactionIdentifier");
			transactionIdentifier.setText(_transactionIdentifier);
			hashBinding.addContent(transactionIdentifier);
		}
		
		return hashBinding;
	}	
	
	private String _transactionIdentifier;

	private byte[] _hash;

	private DigestAlgorithms _digestAlgorithm;

	private long _offset;

	private long _count;
	
	/**
	 * Creates a new HashBinding with the given values
	 * @param hash
	 * @param algorithm
	 * @param offset
	 * @param count
	 * @return
	 */
	public static HashBinding fromHash(byte[] hash,
			DigestAlgorithms algorithm,
			int offset,
			int count)
	{		
		// The int offset and count are widened into the long fields, and the hash array is stored
		// as given, not copied.
		HashBinding binding = new HashBinding();
		binding.setCount(count);
		binding.setDigestAlgorithm(algorithm);
		binding.setHash(hash);
		binding.setOffset(offset);
		return binding;
	}
	
	public String getTransactionIdentifier() {
		return _transactionIdentifier;
	}

	public void setTransactionIdentifier(String transactionIdentifier) {
		_transactionIdentifier = transactionIdentifier;
	}

	public byte[] getHash() {
		return _hash;
	}

	public void setHash(byte[] hash) {
		_hash = hash;
	}

	public DigestAlgorithms getDigestAlgorithm() {
		return _digestAlgorithm;
	}

	public void setDigestAlgorithm(DigestAlgorithms digestAlgorithm) {
		_digestAlgorithm = digestAlgorithm;
	}

	public long getOffset() {
		return _offset;
	}

	public void setOffset(long offset) {
		_offset = offset;
	}

	public long getCount() {
		return _count;
	}

	public void setCount(long count) {
		_count = count;
	}
	
	/**
	 * Creates a new HashBinding from the specified data region using the given digest algorithm
	 * @param data
	 * @param dataOffset
	 * @param dataRange
	 * @param algorithm
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static HashBinding fromData(byte[] data,
			DigestAlgorithms algorithm,
			int dataOffset,
			int dataRange) 
					throws NoSuchAlgorithmException
	{
		// Checks that the region lies inside data: with a 10-byte array, offset 4 and range 6 pass
		// because 4 + 6 = 10, while offset 5 and range 6 are rejected. A zero range is allowed and
		// digests an empty array.
		if (data == null)
			throw new IllegalArgumentException("data must not be null");
		
		if (dataOffset < 0 || dataRange < 0 || dataOffset + dataRange > data.length)
			throw new IllegalArgumentException(
					"dataOffset/dataRange must specify an area within the bounds of data");
		
		byte[] dataToDigest = new byte[dataRange];
		System.arraycopy(data, dataOffset, dataToDigest, 0, dataRange);
		// The resulting binding keeps dataOffset and dataRange as its offset and count.
		byte[] digested = algorithm.getDigester().digest(dataToDigest);
		
		return HashBinding.fromHash(digested, algorithm, dataOffset, dataRange);
	}
	
	/**
	 * Creates a new HashBinding from all data using the given digest algorithm
	 * @param data
	 * @param algorithm
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static HashBinding fromData(byte[] data,
			DigestAlgorithms algorithm) 
					throws NoSuchAlgorithmException
	{
		if (data == null)
			throw new IllegalArgumentException("data must not be null");
		
		// Digests the whole array, with offset 0 and a count equal to data.length.
		return HashBinding.fromData(data, algorithm, 0, data.length);

	}	
	
	public HashBinding(Parcel in)
	{
		_transactionIdentifier = in.readString();
		// createByteArray pairs with writeByteArray in writeToParcel, and every read here follows
		// the write order exactly.
		_hash =	in.createByteArray();
		_digestAlgorithm = DigestAlgorithms.fromString(in.readString());
		_offset = in.readLong();
		_count = in.readLong();
	}
}
