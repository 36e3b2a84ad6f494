/*
 * Carries the data for one webservice request between components: signature config, attachment
 * bytes, annotations, forms, transaction information and screen-to-document geometry. It supports
 * two transport paths: Android Parcel, through writeToParcel and the Parcel constructor, and Java
 * serialization, through writeObject and readObject. The RectF and Matrix fields are transient, so
 * both paths write them by hand. In each pair the reader must consume values in exactly the order
 * the writer produced them. generateTransactionInformation fills the transaction id and XML from a
 * WorkstepDocument.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.Rects;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.HashBinding;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.TransactionInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class WorkstepWebserviceRequestData implements Serializable, Parcelable
{
    private static final long serialVersionUID = -8437167049605817949L;
    
    /**
     * Transient because RectF and Matrix are not Serializable; writeObject and readObject carry
     * them instead.
     */
    public  transient RectF mAktSignBoundingRect;
    public transient RectF             mNewDocRect;
    public transient Matrix            mScreen2DocMatrix;
    public Signature                   mSignatureConfig;
    public boolean                     mUseBioVerification = false;
    public WebServiceCall              mWebServiceCall;
    public byte[]                      mAttachmentbytes;
    public String                      mAttachmentFilename, mAttachmentId, mAttachmentFileExtension;
    public Date                        mLocalTimeInUtc;
    public int                         mFotoXDPI, mFotoYDPI;
    public String                      mTransactionId;
    public String                      mTransactionInformationXMLString;
    public String                      mRejectReason;
    public ArrayList<TextAnnotation>   mTextAnnotations;
    public ArrayList<FreehandAnnotation>   mFreehandAnnotations;
    public HashBinding mHashBinding;
    /**
     * Defaults to 1 when not set explicitly.
     */
    public int mDocRefNumber         = 1;
    public PdfFormsGroup mFormsGroup;
    public ReadingTaskRectangle        mConfirmReadingRect;
    public PictureRectangle            mPictureRectangleAnnotation;
    public PageRotationConfiguration   mPageRotationConfig;

    public WorkstepWebserviceRequestData()
    {
        // The no-argument constructor creates the geometry objects, so writeToParcel and
        // writeObject can read the matrix values without a null check.
        mAktSignBoundingRect = new RectF();
        mNewDocRect = new RectF();
        mScreen2DocMatrix = new Matrix();
    }
    
    public void generateTransactionInformation(WorkstepDocument workstepDocument)
    {
        // Both fields come from one TransactionInformation instance, so the stored id matches the
        // one inside the generated XML.
        TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
        mTransactionId = transactionInformation.mTransactionId;
        mTransactionInformationXMLString = transactionInformation.toXMLString();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<WorkstepWebserviceRequestData> CREATOR = new Parcelable.Creator<WorkstepWebserviceRequestData>()
    {
        @Override
        public WorkstepWebserviceRequestData createFromParcel(Parcel p_Parcel)
        {
            return new WorkstepWebserviceRequestData(p_Parcel); 
        }

        @Override
        public WorkstepWebserviceRequestData[] newArray(int p_Size)
        {
            return new WorkstepWebserviceRequestData[p_Size];
        }   
    };
    
    public WorkstepWebserviceRequestData(Parcel p_Parcel)
    {
        // The enum travels as its ordinal, so reordering the WebServiceCall constants changes
        // which call a stored Parcel decodes to.
        this.mWebServiceCall = WebServiceCall.values()[p_Parcel.readInt()];
        this.mTransactionId = p_Parcel.readString();
        this.mTransactionInformationXMLString = p_Parcel.readString();
        this.mSignatureConfig = p_Parcel.readParcelable(Signature.class.getClassLoader());
        mScreen2DocMatrix = new Matrix();
        // A Matrix is transferred as its 9 values; readFloatArray requires the array length to
        // equal the written length.
        float[] tmp  = new float[9];
        p_Parcel.readFloatArray(tmp);
        mScreen2DocMatrix.setValues(tmp);
        mAktSignBoundingRect = p_Parcel.readParcelable(RectF.class.getClassLoader());
        mNewDocRect = p_Parcel.readParcelable(RectF.class.getClassLoader());
        // The boolean travels as a one-element array, mirroring writeToParcel.
        boolean tmpBio[] = new boolean[1];
        p_Parcel.readBooleanArray(tmpBio);
        mUseBioVerification = tmpBio[0];
        // The length is read first so that readByteArray receives an array of exactly the written
        // size; a missing attachment arrives as a zero-length array, not null.
        mAttachmentbytes = new byte[p_Parcel.readInt()];
        p_Parcel.readByteArray(mAttachmentbytes);
        mAttachmentFilename = p_Parcel.readString();
        mAttachmentId = p_Parcel.readString();
        mAttachmentFileExtension = p_Parcel.readString();
        this.mFotoXDPI = p_Parcel.readInt();
        this.mFotoYDPI = p_Parcel.readInt();
        this.mRejectReason = p_Parcel.readString();
        // Lists are created empty before readTypedList fills them, so they are never null after
        // unparcelling.
        this.mTextAnnotations = new ArrayList<>();
        p_Parcel.readTypedList(this.mTextAnnotations, TextAnnotation.CREATOR);
        this.mFreehandAnnotations = new ArrayList<>();
        p_Parcel.readTypedList(this.mFreehandAnnotations, FreehandAnnotation.CREATOR);
        mHashBinding = p_Parcel.readParcelable(HashBinding.class.getClassLoader());
        this.mDocRefNumber = p_Parcel.readInt();
        this.mFormsGroup = p_Parcel.readParcelable(PdfFormsGroup.class.getClassLoader());
        this.mConfirmReadingRect = p_Parcel.readParcelable(ReadingTaskRectangle.class.getClassLoader());
        this.mPictureRectangleAnnotation = p_Parcel.readParcelable(PictureRectangle.class.getClassLoader());
        this.mPageRotationConfig = p_Parcel.readParcelable(PageRotationConfiguration.class.getClassLoader());
        // A missing time was written as 0, so it comes back as the epoch Date rather than null.
        this.mLocalTimeInUtc = new Date(p_Parcel.readLong());
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p_Parcel, int p_Flags)
    {
        // mWebServiceCall and mScreen2DocMatrix must be non-null before writing. Every write below
        // has a matching read at the same position in the Parcel constructor.
        p_Parcel.writeInt(this.mWebServiceCall.ordinal());
        p_Parcel.writeString(this.mTransactionId);
        p_Parcel.writeString(this.mTransactionInformationXMLString);
        p_Parcel.writeParcelable(this.mSignatureConfig, p_Flags);
        float[] tmp  = new float[9];
        mScreen2DocMatrix.getValues(tmp);
        p_Parcel.writeFloatArray(tmp);
        p_Parcel.writeParcelable(mAktSignBoundingRect,p_Flags);
        p_Parcel.writeParcelable(mNewDocRect,p_Flags);
        boolean tmpBio[] = new boolean[1];
        tmpBio[0] = mUseBioVerification;
        p_Parcel.writeBooleanArray(tmpBio);
        // For example, a 2048-byte attachment writes 2048 and then the array, while a null
        // attachment writes 0.
        int lengthBytes = 0;
        if(mAttachmentbytes != null)
            lengthBytes = mAttachmentbytes.length;
        p_Parcel.writeInt(lengthBytes);
        // the reader always expects an array of the announced length, so write an empty one instead of null
        p_Parcel.writeByteArray(this.mAttachmentbytes != null ? this.mAttachmentbytes : new byte[0]);
        p_Parcel.writeString(this.mAttachmentFilename);
        p_Parcel.writeString(this.mAttachmentId);
        p_Parcel.writeString(this.mAttachmentFileExtension);
        p_Parcel.writeInt(this.mFotoXDPI);
        p_Parcel.writeInt(this.mFotoYDPI);
        p_Parcel.writeString(this.mRejectReason);
        p_Parcel.writeTypedList(mTextAnnotations);
        p_Parcel.writeTypedList(mFreehandAnnotations);
        p_Parcel.writeParcelable(mHashBinding,p_Flags);
        p_Parcel.writeInt(this.mDocRefNumber);
        p_Parcel.writeParcelable(this.mFormsGroup,p_Flags);
        p_Parcel.writeParcelable(this.mConfirmReadingRect, p_Flags);
        p_Parcel.writeParcelable(this.mPictureRectangleAnnotation, p_Flags);
        p_Parcel.writeParcelable(this.mPageRotationConfig, p_Flags);
        p_Parcel.writeLong((mLocalTimeInUtc != null) ? mLocalTimeInUtc.getTime() : 0);
    }

    /**
     * Do not remove, this is needed!
     * @param s
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream s) throws IOException{
        // Writes the non-transient fields first, then both rectangles and the 9 matrix values,
        // which readObject reads back in the same order.
        s.defaultWriteObject();
        Rects.writeRectF(s, mAktSignBoundingRect);
        Rects.writeRectF(s, mNewDocRect);
        float[] tmp  = new float[9];
        mScreen2DocMatrix.getValues(tmp);
        s.writeObject(tmp);
    }

    /**
     * Do not remove, this is needed!
     * @param s
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException{
        s.defaultReadObject();
        mAktSignBoundingRect = Rects.readRectF(s);
        mNewDocRect = Rects.readRectF(s);
        // defaultReadObject does not restore transient fields, so the matrix is recreated here
        // before its values are set.
        mScreen2DocMatrix = new Matrix();
        float[] tmp  = (float[])s.readObject();
        mScreen2DocMatrix.setValues(tmp);
    }
}
