/*
 * Holds the result of a send-transaction-code call: an ErrorInfo on failure, or an expiration time
 * plus task ID, hash algorithm, certificate, transaction ID and phone number stored as string
 * entries of an AdditionalInformation store. FromXmlString parses the text, FromXmlDoc checks the
 * root and FromXmlElement reads the fields; parse failures give null. Instances pass between
 * Android components as a Parcelable, and the private constructor must read the three values in
 * the order writeToParcel writes them.
 */
package com.evberel.webservice.result;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.AdditionalInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class encapsulates result data of a SendTransactionCode Webservice call
 *
 */
public class SendTransactionCodeInformation extends AbstractWebServiceResult implements Serializable, Parcelable{
	/**
	 * Android uses this to rebuild instances from a Parcel through the private constructor and to
	 * allocate typed arrays.
	 */
	public static final Creator<SendTransactionCodeInformation> CREATOR = new Creator<SendTransactionCodeInformation>() {
		@Override
		public SendTransactionCodeInformation createFromParcel(Parcel in) {
			return new SendTransactionCodeInformation(in);
		}

		@Override
		public SendTransactionCodeInformation[] newArray(int size) {
			return new SendTransactionCodeInformation[size];
		}
	};

	private ErrorInfo mErrorInfo;
	private AdditionalInformation mAdditionalInformation;

	public static final String XmlRootSendTransactionCodeInformation = "SendTransactionCodeInformation";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameErrorInfo = "errorInfo";

	/**
	 * Keys of the values in the store; data loaded from XML must use the same names for the
	 * getters to find them.
	 */
	private final String TaskIdKey = "TaskId";
	private final String HashAlgorithmKey = "HashAlgorithm";
	private final String Base64EncodedCertificateKey = "Base64EncodedCertificate";
	private final String TransactionIdKey = "TransactionId";
	private final String PhoneNumberKey = "PhoneNumber";

	private Date mExpirationDateTime;

	public SendTransactionCodeInformation()
	{
		super();

		mAdditionalInformation = new AdditionalInformation();
	}

	/**
	 * Reads the error info, then the store, then the expiration date, which is the order
	 * writeToParcel writes them; changing one side without the other mixes up the values.
	 */
	private SendTransactionCodeInformation(Parcel parcel)
	{
		this.mErrorInfo = parcel.readParcelable(ErrorInfo.class.getClassLoader());
		this.mAdditionalInformation = parcel.readParcelable(AdditionalInformation.class.getClassLoader());
		this.mExpirationDateTime = (Date) parcel.readSerializable();
	}

	public static SendTransactionCodeInformation FromXmlString(String xmlString) throws IllegalArgumentException
	{
		SAXBuilder builder = new SAXBuilder();
		// External entities resolve to empty input, so parsing reads only the given string.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		try {
			Document document = builder.build(new StringReader(xmlString));

			return FromXmlDoc(document);

		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static SendTransactionCodeInformation FromXmlDoc(Document document) throws IllegalArgumentException
	{
		try {
			Element rootElement = document.getRootElement();
			// A missing root, or one not attached as the document root, makes the method throw and
			// catch its own JDOMException and return null.
			if (rootElement != null
					&& rootElement.isRootElement()) {

				return FromXmlElement(rootElement);
			}
			else {
				throw new JDOMException("Parsing TransactionCodeResult: wrong or no root element found");
			}

		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static SendTransactionCodeInformation FromXmlElement(Element rootElement)
	{
		if (rootElement == null)
		{
			return null;
		}

		AdditionalInformation additionalInformation = new AdditionalInformation();
		ErrorInfo errorInfo = null;
		Date expirationDate = null;

		// baseResult must name a BaseResult constant exactly; otherwise Enum.valueOf throws, with
		// null text giving NullPointerException and unknown text giving IllegalArgumentException,
		// and neither is caught here.
		BaseResult baseResult = BaseResult.valueOf(rootElement.getChildTextTrim(XmlNameBaseResult));
		if (baseResult != BaseResult.ok) 
		{
			Element errorInfoElement = rootElement.getChild(XmlNameErrorInfo);
			errorInfo = new ErrorInfo(errorInfoElement);
		}
		else
		{
			Element okInfoElement = rootElement.getChild(XmlNameOkInfo);
			Element sendTransactionCodeInformationElement = okInfoElement.getChild(XmlRootSendTransactionCodeInformation);
			// The expiry is the ExpirationDateTimeUtc attribute of the
			// SendTransactionCodeInformation element under okInfo, and both elements must be
			// present.
			String expirationDatestring = sendTransactionCodeInformationElement.getAttributeValue("ExpirationDateTimeUtc");
			SimpleDateFormat dateFormatter;
			// Locale.getDefault(Locale.Category) exists only from API level 24 (Android N), so
			// older versions fall back to Locale.getDefault().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault(Locale.Category.DISPLAY));
			}
			else {
				dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			}
			// The pattern carries no zone, so UTC is set to read the text as UTC time; the default
			// zone would shift the instant by the device's offset.
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {
				// A ParseException is only printed, which leaves the expiration null while the
				// rest of the result is still built.
				expirationDate = dateFormatter.parse(expirationDatestring);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			Element additionalInformationElement = sendTransactionCodeInformationElement.getChild("AdditionalInformation");
			additionalInformation = AdditionalInformation.FromXmlElement(additionalInformationElement);
		}
		
		// The parsed store replaces the new instance's own store; on the error path the parsed
		// store is a newly created AdditionalInformation, errorInfo is set and the expiration
		// stays null.
		SendTransactionCodeInformation result = new SendTransactionCodeInformation();
		result.mAdditionalInformation = additionalInformation;
		result.setErrorInfo(errorInfo);
		result.setExpirationDateTime(expirationDate);
		return result;
	}

	/**
	 * These accessors read and write store entries by the fixed keys, and return null or do
	 * nothing when the store itself is null.
	 */
	public String getTaskId()
	{
		return mAdditionalInformation != null ? mAdditionalInformation.get(TaskIdKey) : null;
	}

	public void setTaskId(String taskId)
	{
		if (mAdditionalInformation != null)
		{
			mAdditionalInformation.put(TaskIdKey, taskId);
		}
	}

	public String getHashAlgorithm()
	{
		return mAdditionalInformation != null ? mAdditionalInformation.get(HashAlgorithmKey) : null;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		if (mAdditionalInformation != null)
		{
			mAdditionalInformation.put(HashAlgorithmKey, hashAlgorithm);
		}
	}

    public String getBase64EncodedCertificate()
	{
		return mAdditionalInformation != null ? mAdditionalInformation.get(Base64EncodedCertificateKey) : null;
	}

	public void setBase64EncodedCertificate(String certificate)
	{
		if (mAdditionalInformation != null)
		{
			mAdditionalInformation.put(Base64EncodedCertificateKey, certificate);
		}
	}

    public String getTransactionId()
	{
		return mAdditionalInformation != null ? mAdditionalInformation.get(TransactionIdKey) : null;
	}

	public void setTransactionId(String transactionId)
	{
		if (mAdditionalInformation != null)
		{
			mAdditionalInformation.put(TransactionIdKey, transactionId);
		}
	}

    public String getPhoneNumber()
	{
		return mAdditionalInformation != null ? mAdditionalInformation.get(PhoneNumberKey) : null;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		if (mAdditionalInformation != null)
		{
			mAdditionalInformation.put(PhoneNumberKey, phoneNumber);
		}
	}

	public Date getExpirationDateTime() {
		return mExpirationDateTime;
	}

	public void setExpirationDateTime(Date expirationDateTime) {
		this.mExpirationDateTime = expirationDateTime;
	}

	public void setErrorInfo(ErrorInfo errorInfo)
	{
		mErrorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mErrorInfo, flags);
		dest.writeParcelable(mAdditionalInformation, flags);
		dest.writeSerializable(mExpirationDateTime);
	}
}
