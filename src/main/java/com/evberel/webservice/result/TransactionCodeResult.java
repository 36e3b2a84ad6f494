/*
 * Parses replies to send-transaction-code and cancel-transaction-code calls into one value object,
 * whether they arrive directly or wrapped in a workstepControllerResult element. FromXmlString,
 * FromXmlDoc and FromXmlElement form a chain from raw text to the element walk. A send reply fills
 * the expiration, transaction id, task id and identity data; a cancel reply yields an empty object
 * only when its text is ok. The same fields are exposed to ksoap2 as three indexed properties and
 * are written to and read from a Parcel. isTransactionCodeStillValid compares the stored
 * expiration against the current time.
 */
package com.evberel.webservice.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.workstepcontroller.IdentityInformation;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TransactionCodeResult extends AbstractWebServiceResult implements Parcelable, Serializable, KvmSerializable
{
	/**
	 * These three names are the root elements FromXmlElement accepts; any other root name throws.
	 */
	public static final String XmlRootSendTransactionCodeResult = "SendTransactionCodeResult";
	public static final String XmlRootCancelTransactionCodeResult = "baseResult";
	public static final String XmlRootWorkstepControllerResult = "workstepControllerResult";

	public static final String XmlNameOkInfo = "okInfo";

	/**
	 * Holds the same text as XmlRootCancelTransactionCodeResult, so a cancel element is recognised
	 * both as a root and as a wrapped child.
	 */
	public static final String XmlNameCancelTransactionCodeResult = "baseResult";
	public static final String XmlNameCancelTransactionCodeResultOk = "ok";

	public static final String XmlNameSendTransactionCodeResult = "SendTransactionCodeResult";
	public static final String XmlNameTransactionId = "TransactionId";
	public static final String XmlNameTaskId = "TaskId";
	public static final String XmlNameExpirationDateTimeUtc = "ExpirationDateTimeUtc";
	
	private static final long serialVersionUID = -3558815539114566072L;

	/**
	 * Marked transient, so Java serialization skips it; it is also neither parceled nor exposed as
	 * a ksoap2 property.
	 */
	private transient WebServiceResult mResult;
	private Date mExpirationDateInTimeUtc;
	private String mTransactionId;
	private String mTaskID;
	private IdentityInformation mIdentityInformation;
	
	/**
	 * Shared by all instances. The constructor sets it to UTC, and FromXmlElement creates its
	 * result before parsing any date, so the zone is set before the first parse. The pattern
	 * expects a literal Z, and the fraction has already been cut to three digits. Example:
	 * "2030-01-15T08:30:00.1234567Z" becomes "...00.123Z" and parses as 123 ms.
	 */
	public static SimpleDateFormat mSdfDateInformation = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
	
	public WebServiceResult getResult()
	{
		return mResult;
	}
	
	public void setResult(WebServiceResult value)
	{
		mResult = value;
	}
	
	public Date getExpirationDateInTimeUtc()
	{
		return mExpirationDateInTimeUtc;
	}
	
	public void setExpirationDateInTimeUtc(Date value)
	{
		mExpirationDateInTimeUtc = value;
	}

	/**
	 * Returns true only when now is strictly before the expiration. Example: with an expiration of
	 * 10:00 UTC, a check at 09:59 returns true and one at 10:00 returns false. A null expiration
	 * always returns false.
	 */
	public boolean isTransactionCodeStillValid()
	{
		boolean returnValue;
		if( mExpirationDateInTimeUtc == null)
		{
			returnValue = false;
		}
		else
		{
			Date currentTime = new Date();
			returnValue = currentTime.before(mExpirationDateInTimeUtc);
		}
		return returnValue;
	}
	
	public String getTransactionId()
	{
		return mTransactionId;
	}
	
	public void setTransactionId(String value)
	{
		mTransactionId = value;
	}
	
	public String getTaskID()
	{
		return mTaskID;
	}
	
	public void setTaskID(String value)
	{
		mTaskID = value;
	}
	
	public IdentityInformation getIdentityInformation()
	{
		return mIdentityInformation;
	}
	
	public void setIdentityInformation(IdentityInformation value)
	{
		mIdentityInformation = value;
	}
	
	/**
	 * Only JDOMException and IOException are caught here; the IllegalArgumentException that
	 * FromXmlElement throws for a wrong root reaches the caller.
	 */
	public static TransactionCodeResult FromXmlString(String TransactionCodeResultAsString) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		TransactionCodeResult result = null;
		SAXBuilder builder = new SAXBuilder();
		// external entities are never loaded
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		
		try 
		{
			Document doc = builder.build(new StringReader(TransactionCodeResultAsString));
			result = FromXmlDoc(doc);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static TransactionCodeResult FromXmlDoc(Document TransactionCodeResultAsXmlDoc) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		TransactionCodeResult result = null;
		try
		{
			Element rootElem = TransactionCodeResultAsXmlDoc.getRootElement();
			if (rootElem == null || !rootElem.isRootElement()) 
			{
				throw new JDOMException("Parsing TransactionCodeResult: wrong or no root element found");
			}			
			
			result = FromXmlElement(rootElem);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public static TransactionCodeResult FromXmlElement(Element TransactionCodeResultAsElement) throws  UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{		
		TransactionCodeResult result;
		
		if (TransactionCodeResultAsElement == null)
		{
			result = null;
		}
		else
		{
			result = new TransactionCodeResult();
			
			boolean rootNodeIsWorkstepControllerResult = TransactionCodeResultAsElement.getName().equals(XmlRootWorkstepControllerResult);
			boolean rootNodeIsSendTransactionCodeResult = TransactionCodeResultAsElement.getName().equals(XmlRootSendTransactionCodeResult);
			boolean rootNodeIsCancelTransactionCodeResult = TransactionCodeResultAsElement.getName().equals(XmlRootCancelTransactionCodeResult);
			
			// Any of the three accepted names passes through the empty branch; every other name
			// throws.
			if (rootNodeIsWorkstepControllerResult | rootNodeIsSendTransactionCodeResult | rootNodeIsCancelTransactionCodeResult)
			{
			}
			else
			{
				throw new IllegalArgumentException("Parsing TransactionCodeResult: Wrong Root Element found: " + TransactionCodeResultAsElement.getName());
			}
			
			// A top-level baseResult element that holds only text and no child elements throws
			// here, because getChildren counts elements only.
			if (TransactionCodeResultAsElement.getChildren().isEmpty())
			{
				throw new IllegalArgumentException("Parsing TransactionCodeResult: No child nodes");
			}
			
			Element root;
			// In the wrapped form, an okInfo child leads to its SendTransactionCodeResult child;
			// without okInfo, the baseResult child is used as the cancel reply. Unwrapped roots
			// are parsed as they stand.
			if(rootNodeIsWorkstepControllerResult)
			{
				Element okInfo = TransactionCodeResultAsElement.getChild(XmlNameOkInfo);
				if(okInfo != null)
				{
					root = okInfo.getChild(XmlNameSendTransactionCodeResult);
				}
				else
				{
					root = TransactionCodeResultAsElement.getChild(XmlRootCancelTransactionCodeResult);
				}
			}
			else
			{
				root = TransactionCodeResultAsElement;
			}
			
			// A wrapper without the expected child gives null rather than an exception.
			if(root == null)
			{
				result = null;
			}
			else
			{
				if(root.getName().equals(XmlNameSendTransactionCodeResult))
				{
					// Only the send branch sets the result kind; a successful cancel leaves
					// getResult null.
					result.mResult = WebServiceResult.SendTransactionCode_v1Result;
		    		// Any failure, including a missing element whose null text makes parsing throw,
		    		// leaves the expiration null, and isTransactionCodeStillValid then returns
		    		// false.
		    		try
		    		{
		    			String dateStringFromServer = root.getChildTextTrim(XmlNameExpirationDateTimeUtc);
		    			// keep only the millisecond digits of the fraction
		    			dateStringFromServer = dateStringFromServer.replaceFirst("(\\.\\d{3})\\d+", "$1");
		    			result.mExpirationDateInTimeUtc = mSdfDateInformation.parse(dateStringFromServer);
		    			SIGNificantLog.d("date parsing ... " + result.mExpirationDateInTimeUtc);
		    		}
		    		catch(Exception e)
		    		{
		    			/* format exception or whatsoever */
			            e.printStackTrace();
		    		}
		    		
		    		// Missing child elements leave these ids null.
		    		result.mTransactionId = root.getChildTextTrim(XmlNameTransactionId);
		    		result.mTaskID = root.getChildTextTrim(XmlNameTaskId);
					
		    		result.mIdentityInformation = IdentityInformation.FromXmlElement(root.getChild("IdentityInformation"));
				}
				else if(root.getName().equals(XmlNameCancelTransactionCodeResult))
				{
					// For a cancel reply, a non-null result (with every field null) means the
					// trimmed text was exactly ok; any other text gives null.
					if(! XmlNameCancelTransactionCodeResultOk.equals(root.getTextTrim()))
					{
						result = null;
					}
				}
			}			
		}
		
		return result;
	}
	
	public TransactionCodeResult()
	{
		// Each construction sets the shared formatter to UTC, which FromXmlElement depends on
		// before it parses the expiration.
		mSdfDateInformation.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override 
	public Object getProperty(int index) 
	{
		// Property indexes are 0 for the transaction id, 1 for the task id and 2 for identity
		// data; the expiration is not exposed. Any other index returns null.
		switch(index)
		{
			case 0:
				return mTransactionId;		
				
			case 1:
				return mTaskID;

			case 2:
				return mIdentityInformation;
		}
		return null;
	}

	@Override 
	public int getPropertyCount() 
	{
		// Must match the three indexes handled by getProperty, getPropertyInfo and setProperty.
		return 3;
	}
    
	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) 
	{
		// When properties is null, info is left untouched.
		if(properties!=null)
		{
			switch(index)
			{
				case 0:
					info.name = XmlNameTransactionId;
					break;

				case 1:
					info.name = XmlNameTaskId;
					break;

				case 2:
					info.name = IdentityInformation.XmlName;
					break;
			}
			// Indexes 0 and 1 are typed as strings; index 2 and any other index are typed as
			// objects.
			boolean isStringType = (index==1) | (index==0)? true : false;			
			
			if(isStringType)
				info.type = PropertyInfo.STRING_CLASS;
			else
				info.type = PropertyInfo.OBJECT_CLASS;
		}
	}

	@Override 
	public void setProperty(int index, Object value) 
	{
		// String fields take value.toString(), and index 2 is cast to IdentityInformation; other
		// indexes change nothing.
		switch(index)
		{
			case 0: 
				mTransactionId = value.toString();
				break;
				
			case 1: 
				mTaskID = value.toString();
				break;

			case 2: 
				mIdentityInformation = (IdentityInformation) value;
				break;
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public TransactionCodeResult(Parcel in)
	{
		// Reads fields in exactly the order writeToParcel writes them, so the two methods must
		// change together. mResult is not restored.
		mTransactionId = in.readString();
		mTaskID = in.readString();
		mExpirationDateInTimeUtc = (Date) in.readSerializable();
		mIdentityInformation = in.readParcelable(IdentityInformation.class.getClassLoader());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(mTransactionId);
		dest.writeString(mTaskID);
		// writeSerializable also accepts a null Date, so a reply without a parsed expiration still
		// parcels.
		dest.writeSerializable(mExpirationDateInTimeUtc);
		
		dest.writeParcelable(mIdentityInformation,flags);
	}
	
	public static final Parcelable.Creator<TransactionCodeResult> CREATOR = new Parcelable.Creator<TransactionCodeResult>()
    {
      public TransactionCodeResult createFromParcel(Parcel in) 
      {
        return new TransactionCodeResult(in);
      }

      public TransactionCodeResult[] newArray(int size) 
      {
        return new TransactionCodeResult[size];
      }
    };
}
