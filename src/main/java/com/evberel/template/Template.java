package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.UrlUtils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.ClientLicenseInformation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A downloaded workstep template: its documents, page images (with the docRefNumber/page index
 * of each), DPI, envelope names, the server it came from with its credentials, and the license
 * state of that server. It lives in its own directory (templates/&lt;id&gt;) and is stored there
 * as the file "template", written with EncryptedSerialization (the directory name as helper string). It is
 * handed around in Bundles as a Parcelable (by serialization).
 */
public class Template implements Serializable, Parcelable
{
	private static final long serialVersionUID = 1L;

	public static final String TEMPLATE_FILE_NAME = "template";

	private final String mId;
	private String mName;
	private String mOriginalWorkstepId;
	private String mOriginalWorkstepName;
	private String mUrlPre;
	private String mServerUsername;
	private String mServerPassword;
	private float mDPI;
	private ArrayList<String> mEnvelopeNames = new ArrayList<String>();
	private PDFDocument mPDFDocument;
	private ArrayList<PDFDocument> mPDFDocuments = new ArrayList<PDFDocument>();
	private Vector<BitmapReference> mBitmapRefVector = new Vector<BitmapReference>();
	private ArrayList<SIGNificantDataPair<Integer, Integer>> mPageNumbers = new ArrayList<>();
	private ClientLicenseInformation mClientLicenseInformation;
	private boolean mIsCompletelyLoaded;

	public Template()
	{
		mId = GeneralUtils.generateRandomUUIDString();
	}

	public String getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getOriginalWorkstepId()
	{
		return mOriginalWorkstepId;
	}

	public void setOriginalWorkstepId(String originalWorkstepId)
	{
		mOriginalWorkstepId = originalWorkstepId;
	}

	public String getOriginalWorkstepName()
	{
		return mOriginalWorkstepName;
	}

	public void setOriginalWorkstepName(String originalWorkstepName)
	{
		mOriginalWorkstepName = originalWorkstepName;
	}

	public String getUrlPre()
	{
		return mUrlPre;
	}

	public void setUrlPre(String urlPre)
	{
		mUrlPre = urlPre;
	}

	/** The server part of the URL prefix, as TransactionInformation names it. */
	public String getServerForTransactionInformation()
	{
		return mUrlPre == null || mUrlPre.isEmpty() ? "" : UrlUtils.getServerFromURL(mUrlPre);
	}

	public String getServerUsername()
	{
		return mServerUsername;
	}

	public void setServerUsername(String serverUsername)
	{
		mServerUsername = serverUsername;
	}

	public String getServerPassword()
	{
		return mServerPassword;
	}

	public void setServerPassword(String serverPassword)
	{
		mServerPassword = serverPassword;
	}

	public float getDPI()
	{
		return mDPI;
	}

	public void setDPI(Float dpi)
	{
		mDPI = dpi != null ? dpi : 0;
	}

	public ArrayList<String> getEnvelopeNames()
	{
		return mEnvelopeNames;
	}

	public void setEnvelopeNames(ArrayList<String> envelopeNames)
	{
		mEnvelopeNames = envelopeNames != null ? envelopeNames : new ArrayList<String>();
	}

	/** Number of documents: the envelope names, or 1 for a single-document template. */
	public int getNumberOfEnvelopeDocuments()
	{
		return Math.max(1, mEnvelopeNames.size());
	}

	/** True when the template holds more than one document (an envelope). */
	public boolean isEnvelopeTemplate()
	{
		return mEnvelopeNames.size() > 1 || mPDFDocuments.size() > 1;
	}

	public PDFDocument getPDFDocument()
	{
		return mPDFDocument;
	}

	public void setPDFDocument(PDFDocument pdfDocument)
	{
		mPDFDocument = pdfDocument;
	}

	public ArrayList<PDFDocument> getPDFDocuments()
	{
		return mPDFDocuments;
	}

	public void setPDFDocuments(ArrayList<PDFDocument> pdfDocuments)
	{
		mPDFDocuments = pdfDocuments != null ? pdfDocuments : new ArrayList<PDFDocument>();
	}

	public Vector<BitmapReference> getBitmapRefVector()
	{
		return mBitmapRefVector;
	}

	/** Per page image (same index as the bitmap references): docRefNumber (key) and page index (value). */
	@SuppressWarnings("unchecked")
	public <T extends SIGNificantDataPair> ArrayList<T> getPageNumbers()
	{
		return (ArrayList<T>) (ArrayList<?>) mPageNumbers;
	}

	/**
	 * Index of the page image for the given page index of the given document, or the page index
	 * itself when the pair is not listed.
	 */
	public int getDocumentIndexForPageIndexInDocReference(int pageIndex, int docRefNumber)
	{
		for (int i = 0; i < mPageNumbers.size(); i++)
		{
			SIGNificantDataPair pair = mPageNumbers.get(i);
			if (Integer.valueOf(docRefNumber).equals(pair.getKey()) && Integer.valueOf(pageIndex).equals(pair.getValue()))
			{
				return i;
			}
		}
		return pageIndex;
	}

	/** False when a page image has no document id yet; an empty list counts as loaded. */
	public boolean hasAllDocIdsLoaded()
	{
		for (BitmapReference bmpRef : mBitmapRefVector)
		{
			if (!bmpRef.hasValidDocId())
				return false;
		}
		return true;
	}

	public boolean isAnyImageDocIdForceReload()
	{
		for (BitmapReference bmpRef : mBitmapRefVector)
		{
			if (bmpRef.isForceReload())
				return true;
		}
		return false;
	}

	public ClientLicenseInformation getClientLicenseInformation()
	{
		return mClientLicenseInformation;
	}

	public void setClientLicenseInformation(ClientLicenseInformation clientLicenseInformation)
	{
		mClientLicenseInformation = clientLicenseInformation;
	}

	public boolean isCompletelyLoaded()
	{
		return mIsCompletelyLoaded;
	}

	public void setIsCompletelyLoaded(boolean isCompletelyLoaded)
	{
		mIsCompletelyLoaded = isCompletelyLoaded;
	}

	/** Thumbnail of the first page image, or null when there is none. */
	public Thumbnail getThumbnail()
	{
		return mBitmapRefVector.isEmpty() ? null : new Thumbnail(mBitmapRefVector.get(0));
	}

	/** templates/&lt;id&gt; in the app's internal storage. */
	public String getTemplateDirectory()
	{
		return AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir().getAbsolutePath() + File.separator + mId;
	}

	/** Writes this template, encrypted, to the file "template" in its directory. */
	public void saveToFile()
	{
		FileHandler.saveObject2EncryptedFile(this, getTemplateDirectory() + File.separator + TEMPLATE_FILE_NAME, mId);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>()
	{
		@Override
		public Template createFromParcel(Parcel in)
		{
			return (Template) in.readSerializable();
		}

		@Override
		public Template[] newArray(int size)
		{
			return new Template[size];
		}
	};
}
