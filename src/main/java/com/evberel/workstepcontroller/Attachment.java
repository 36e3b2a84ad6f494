/*
 * Holds one attachment of a workstep: its file name, the owning document and task IDs, paths to
 * the local file and its thumbnail, optional in-memory bytes, and a document reference number.
 * Instances come from XML, from a local File, from a Parcel, from PDF attachment info, or by
 * copying another instance. writeToParcel and the Parcel constructor must read and write the
 * fields in the same order. restorePath rebuilds missing local paths inside the workstep's
 * internal directory and records whether the file and thumbnail exist.
 * toAddAttachmentConfigurationJDomElement builds a separate XML element from plain arguments.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.Thumbnail;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;

public class Attachment implements Serializable, Parcelable
{
  /**
   * For Serializable interface
   */
  private static final long serialVersionUID                       = 1811087546351560307L;

  public static final String XmlRootNode                           = "attachment";
  public static final String XmlName                               = "attachment";
  public static final String XmlNameID                             = "id";
  public static final String XmlNameFilename                       = "filename";
  public static final String XmlNameDocID                          = "docID";

  public static final String XmlNameAttachmentId                   = "AttachmentId";
  public static final String XmlNameAttachmentName                 = "AttachmentName";
  public static final String XmlNameDocRefNumber                   = "DocRefNumber";
  public static final String XmlNameAddAttachmentConfigurationInnen = "AddAttachmentConfiguration";
  public static final String XmlNameLocalTimeInUtc                 = "localTimeInUtc";

  private String             mfilename;
  private String             mDocID;
  private String             mTaskId;
  /**
   * True once the attachment is known to be present on disk; restorePath returns early while it is
   * set.
   */
  private boolean            mCached2Disk;
  private String             mPath2File;
  private String             mPath2Thumbnail;
  private byte[]             mBytes;
  /**
   * Starts at -1, while mBytesProcessed starts at 0; both are only stored and copied in this
   * class.
   */
  private int                mBytePosition                         = -1;
  private int                mBytesProcessed                       = 0;
  /**
   * Defaults to 1 when the value is not read from XML or a parcel.
   */
  private int                mDocRefNumber                         = 1;
  private String             mFileExtension;
  public Date                mLocalTimeInUtc;

  public Attachment()
  {

  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; any change to one side must
   * be mirrored on the other.
   */
  public Attachment(Parcel in)
  {
    mfilename = in.readString();
    mDocID = in.readString();
    mTaskId = in.readString();
    mFileExtension = in.readString();
    mDocRefNumber= in.readInt();

    // The flag travels as a one-element array, so the array read here must have that same length.
    boolean[] val = new boolean[1];
    in.readBooleanArray(val);
    mCached2Disk = val[0];

    mPath2File = in.readString();
    mPath2Thumbnail = in.readString();

    // The length prefix sizes the array before readByteArray fills it; a null byte array written
    // by writeToParcel comes back as an empty array, not null.
    int len = in.readInt();
    mBytes = new byte[len];
    in.readByteArray(mBytes);
    mBytePosition = in.readInt();
    mBytesProcessed = in.readInt();
    // A null time is written as 0, so it comes back as a Date at the epoch, not as null.
    mLocalTimeInUtc = new Date(in.readLong());
  }

  /**
   * Builds an independent copy: the Date and byte array are duplicated rather than shared.
   */
  private Attachment(Attachment other)
  {
    this.mLocalTimeInUtc = other.mLocalTimeInUtc != null ? new Date(other.mLocalTimeInUtc.getTime()) : null;
    this.setFilename(other.mfilename);
    this.setDocID(other.mDocID);
    this.setTaskId(other.mTaskId);
    this.setFileExtension(other.mFileExtension);
    this.setDocRefNumber(other.mDocRefNumber);
    this.setCached2Disk(other.mCached2Disk);
    // setPath2File derives a thumbnail path, and the next line then overwrites it with the
    // source's own thumbnail path, so this order must be kept.
    this.setPath2File(other.mPath2File);
    this.setPath2Thumbnail(other.mPath2Thumbnail);
    this.setBytes(other.mBytes != null ? Arrays.copyOf(other.mBytes, other.mBytes.length) : null);
    this.setBytePosition(other.mBytePosition);
    this.setBytesProcessed(other.mBytesProcessed);
  }

  /**
   * Sets the file path, which also derives the thumbnail path; the cached flag is set only if the
   * file exists right now.
   */
  public Attachment(File inputFile)
  {
    setPath2File(inputFile.getAbsolutePath());
    mfilename = inputFile.getName();

    if (inputFile.exists())
      mCached2Disk = true;

  }

  /**
   * Requires an element named "attachment"; filename, docID and id come from trimmed child text,
   * and DocRefNumber from an attribute.
   */
  public static Attachment FromXmlElement(Element attachmentElement) throws IllegalArgumentException
  {
    Attachment file = new Attachment();

    if (!attachmentElement.getName().equals(XmlRootNode))
    {
      throw new IllegalArgumentException("Parsing attachmentElement: Wrong Root Element found: " + attachmentElement.getName());
    }
    else
    {
      try
      {
        file.mfilename = attachmentElement.getChildTextTrim(XmlNameFilename);
        file.mDocID = attachmentElement.getChildTextTrim(XmlNameDocID);
        file.mTaskId = attachmentElement.getChildTextTrim(XmlNameID);
        file.mCached2Disk = false;
        // A missing or non-numeric attribute makes Integer.valueOf throw; the catch below turns
        // that, like any other failure, into an IllegalArgumentException.
        file.mDocRefNumber = Integer.valueOf(attachmentElement.getAttributeValue(XmlNameDocRefNumber));
        return file;
      }
      catch (Exception e)
      {
        SIGNificantLog.d("Attachment FromXmlElement, error: " + e.getLocalizedMessage());

        throw new IllegalArgumentException("Parsing attachmentElement: incorrect.");
      }
    }
  }

  /**
   * Prefixes the task ID: task "T1" and file "scan.pdf" give "T1-scan.pdf"; a null task ID gives
   * "null-scan.pdf".
   */
  public String getFilename()
  {
    return mTaskId + "-" + mfilename;
  }

  /**
   * Returns the bare file name without the task prefix.
   */
  public String getFilenameForAttachmentList()
  {
    return mfilename;
  }

  public void setFilename(String filename)
  {
    this.mfilename = filename;
  }

  public String getDocID()
  {
    return mDocID;
  }

  public void setDocID(String docID)
  {
    this.mDocID = docID;
  }

  public boolean isCached2Disk()
  {
    return mCached2Disk;
  }

  public void setCached2Disk(boolean cached2Disk)
  {
    this.mCached2Disk = cached2Disk;
  }

  public String getPath2File()
  {
    return mPath2File;
  }

  /**
   * Setting the file path always rederives the thumbnail path, discarding any thumbnail path set
   * earlier.
   */
  public void setPath2File(String path2File)
  {
    this.mPath2File = path2File;
    setPath2Thumbnail();
  }

  public String getTaskId()
  {
    return mTaskId;
  }

  public void setTaskId(String taskId)
  {
    this.mTaskId = taskId;
  }

  public byte[] getBytes()
  {
    return mBytes;
  }

  public void setBytes(byte[] bytes)
  {
    this.mBytes = bytes;
  }

  public int getBytePosition()
  {
    return mBytePosition;
  }

  public void setBytePosition(int bytePosition)
  {
    this.mBytePosition = bytePosition;
  }

  public int getBytesProcessed()
  {
    return mBytesProcessed;
  }

  public void setBytesProcessed(int bytesProcessed)
  {
    this.mBytesProcessed = bytesProcessed;
  }

  /**
   * Derives the thumbnail path on first use; it stays null while there is no file path.
   */
  public String getPath2Thumbnail()
  {
    if (mPath2Thumbnail == null)
      setPath2Thumbnail();
    return mPath2Thumbnail;
  }

  /**
   * Derives the thumbnail path from the file path: the last dot becomes an underscore and "_thumbnail.jpg" is appended.
   */
  public void setPath2Thumbnail()
  {
    if (mPath2File == null)
      return;

    // The lookahead matches only the last dot in the whole path: "/d/doc.v2.pdf" becomes
    // "/d/doc.v2_pdf_thumbnail.jpg", "/d/file" becomes "/d/file_thumbnail.jpg", and "/d.x/file"
    // becomes "/d_x/file_thumbnail.jpg".
    setPath2Thumbnail(mPath2File.replaceAll("\\.(?!.*\\.)", "_") + "_thumbnail.jpg");
  }

  public void setPath2Thumbnail(String path2Thumbnail)
  {
    this.mPath2Thumbnail = path2Thumbnail;
  }

  public Thumbnail getThumbnail()
  {
    return new Thumbnail(this);
  }

  public int getDocRefNumber()
  {
    return mDocRefNumber;
  }

  public void setDocRefNumber(int mDocRefNumber)
  {
    this.mDocRefNumber = mDocRefNumber;
  }

  public String getFileExtension()
  {
    return mFileExtension;
  }

  public void setFileExtension(String mFileExtension)
  {
    this.mFileExtension = mFileExtension;
  }

  /**
   * Returns true only when the attachment is flagged as cached or its rebuilt file and thumbnail
   * both exist; if both paths are already set and the flag is false, it returns false without
   * checking the disk.
   */
  public boolean restorePath(WorkstepDocument workstepDocument)
  {
    /*
     * if presence on harddisk has been flagged, we can return true
     */
    if (mCached2Disk)
      return true;

    /*
     * if attachment has no workflowID and all paths are null, we abort restorePath process:
     */
    if (workstepDocument == null)
      return false;
    if (mDocID == null && mPath2File == null && mPath2Thumbnail == null)
      return false;

    /*
     * if workflow exists and only one path (or both) are null, we restore them assuming a standard file hierarchy
     */
    if (mDocID != null)
    {
      if (mPath2File == null || mPath2Thumbnail == null)
      {
        // Only a bare name is joined to the workstep directory, so the rebuilt path stays a direct
        // child of that directory.
        if (!isPlainFileName(mfilename))
          return false;

        // The directory comes from the given document's workstep ID, not from mDocID; setPath2File
        // also rederives the thumbnail path next to the file.
        setPath2File(new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId()), mfilename).getAbsolutePath());

        /*
         * check if files actually exist and return accordingly:
         */
        File _file = new File(mPath2File);
        File _thumbnail = new File(mPath2Thumbnail);

        // Both the file and its thumbnail must exist for the attachment to count as cached.
        mCached2Disk = _file.exists() && _thumbnail.exists() ? true : false;
        return mCached2Disk;

      }
    }

    return false;
  }

  /**
   * Rejects null, ".", "..", and any name containing either kind of slash or that File would
   * reduce to a different last path segment.
   */
  private static boolean isPlainFileName(String name)
  {
    if (name == null)
      return false;
    if (name.equals(".") || name.equals(".."))
      return false;
    return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
  }

  /**
   * Returns null for null info. Setting the document ID to the workstep ID with no paths makes
   * restorePath take its rebuild branch, so the cached flag ends true only if both the file and
   * its thumbnail already exist there.
   */
  public static Attachment fromPdfAttachmentInfo(PdfAttachmentInformation info, WorkstepDocument workstepDocument)
  {
    if (info == null)
      return null;

    Attachment attachment = new Attachment();
    attachment.setFilename(info.getName());
    attachment.setBytes(info.getData());

    attachment.setDocID(workstepDocument.getWorkstepId());
    attachment.setCached2Disk(false);
    attachment.restorePath(workstepDocument);

    return attachment;
  }

  /**
   * Required by Parcelable to recreate instances through the Parcel constructor.
   */
  public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>()
                                                             {
                                                               @Override
                                                               public Attachment createFromParcel(Parcel in)
                                                               {
                                                                 return new Attachment(in);
                                                               }

                                                               public Attachment[] newArray(int size)
                                                               {
                                                                 return new Attachment[size];
                                                               }

                                                             };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(mfilename);
    out.writeString(mDocID);
    out.writeString(mTaskId);
    out.writeString(mFileExtension);
    out.writeInt(mDocRefNumber);
    out.writeBooleanArray(new boolean[] { mCached2Disk });
    out.writeString(mPath2File);
    out.writeString(mPath2Thumbnail);
    // The written length is 0 for null bytes, matching the empty array written next.
    out.writeInt(mBytes != null ? mBytes.length : 0);
    // an empty array keeps the written length in line with the length prefix above
    out.writeByteArray(mBytes != null ? mBytes : new byte[0]);
    out.writeInt(mBytePosition);
    out.writeInt(mBytesProcessed);
    // A null time is written as 0.
    out.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0);
  }

  /**
   * Builds AddAttachmentConfiguration with children in the order name, ID, DocRefNumber,
   * localTimeInUtc.
   */
  public static org.jdom2.Element toAddAttachmentConfigurationJDomElement(String attachmentName,
                                                                          String attachmentId,
                                                                          int docRefNumber,
                                                                          Date localTimeInUtc)
                                                                                              throws IllegalArgumentException,
                                                                                              ParserConfigurationException,
                                                                                              FactoryConfigurationError
  {
    org.jdom2.Element AddAttachmentConfiguration = new org.jdom2.Element(XmlNameAddAttachmentConfigurationInnen);
    org.jdom2.Element nameElement = new org.jdom2.Element(XmlNameAttachmentName);
    org.jdom2.Element idElement = new org.jdom2.Element(XmlNameAttachmentId);
    org.jdom2.Element docRefNumberElement = new org.jdom2.Element(XmlNameDocRefNumber);
    org.jdom2.Element localTimeInUtcElement = new org.jdom2.Element(XmlNameLocalTimeInUtc);

    nameElement.setText(attachmentName);
    idElement.setText(attachmentId);
    docRefNumberElement.setText(String.valueOf(docRefNumber));

    // With a null time the localTimeInUtc element is still added below, but left empty.
    if (localTimeInUtc != null)
    {
      SimpleDateFormat DF = new SimpleDateFormat(AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
      DF.setTimeZone(AppMembers.sSimpleTimeZone);
      // Formats with the shared pattern and time zone from AppMembers and appends "Z".
      localTimeInUtcElement.setText(DF.format(localTimeInUtc) + "Z");
    }

    AddAttachmentConfiguration.addContent(nameElement);
    AddAttachmentConfiguration.addContent(idElement);
    AddAttachmentConfiguration.addContent(docRefNumberElement);
    AddAttachmentConfiguration.addContent(localTimeInUtcElement);

    return AddAttachmentConfiguration;
  }

  /*
   * copyData - indicate wether the byte[] array should be deep copied, be aware this can cause heavy use of memory
   */
  public Attachment getDeepCopy(boolean copyData)
  {
    // Both branches go through the copy constructor, which duplicates the byte array; without
    // copyData that copy is then replaced with null.
    if (copyData)
    {
      return new Attachment(this);
    }
    else
    {
      Attachment result = new Attachment(this);
      result.setBytes(null);
      return result;
    }
  }
}
