/*
 * Represents one workstep's synchronisation entry: its type, sync state, document or location,
 * template name, progress values and a random id made at construction. An optional progress bar
 * can be attached; setProgress and setProgressMax keep it in step with the stored values. The
 * entry can travel as a Parcelable or through Java serialization; the latter stores the transient
 * Uri as a string after the default fields. Parceling carries neither the progress values nor the
 * bar.
 */
package com.evberel.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.GeneralUtils;
import com.evberel.signature.WorkstepDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;

public class WorkstepSyncState implements Parcelable, Serializable
{
	private static final long serialVersionUID = 258697270765336794L;

	/**
	 * Type of this sync state.
	 */
	private WorkstepSyncStateType   mType;
	private SyncState               mSyncState;
	/**
	 * WorkstepDocument content of this batch-sync-entry.
	 */
	private WorkstepDocument        mWorkstepDocument;
	/**
	 * Workstep location of this batch-sync-entry.
	 */
	private transient Uri           mWorkstepUri;
	/**
	 * Name of the workstep that was declared in its template
	 */
	private String                   mTemplateName;
	/**
	 * Associated progress bar.
	 */
	private transient ProgressBar   mProgressBar;
	/**
	 * Associated progress bar max.
	 */
	private int                     mProgressMax;
	/**
	 * Associated progress bar actual progress.
	 */
	private int                     mProgress;
	/**
	 * Unique Id of this sync state.
	 */
	private String                  mSyncStateId;

	/**
	 * A typed entry starts at progress 0 of 100; the no-argument constructor leaves the type null
	 * and the maximum at 0.
	 */
	public WorkstepSyncState(WorkstepSyncStateType type)
	{
		super();
		this.mType       = type;
		this.mSyncStateId = GeneralUtils.generateRandomUUIDString();

		this.mProgressMax = 100;
		this.mProgress    = 0;
	}

	public WorkstepSyncState()
	{
		super();
		this.mSyncStateId = GeneralUtils.generateRandomUUIDString();
	}

	public String getSyncStateId()
	{
		return this.mSyncStateId;
	}

	/**
	 * Prefers a non-blank workstep name, then the workstep id; without a document, the title is
	 * the Uri's last path segment, so the Uri must be set in that case.
	 */
	public String getTitle()
	{
		if(this.mWorkstepDocument != null)
		{
			if(this.mWorkstepDocument.mWorkstepName == null || this.mWorkstepDocument.mWorkstepName.trim().length() == 0)
				return this.mWorkstepDocument.getWorkstepId();
			else
				return this.mWorkstepDocument.mWorkstepName;
		}
		else
			return mWorkstepUri.getLastPathSegment();
	}

	public WorkstepDocument getWorkstepDocument()
	{
		return mWorkstepDocument;
	}
	public void setWorkstepDocument(WorkstepDocument workstepDocument)
	{
		this.mWorkstepDocument = workstepDocument;
	}
	public Uri getWorkstepUri()
	{
		return mWorkstepUri;
	}
	public void setWorkstepUri(Uri workstepUri)
	{
		this.mWorkstepUri = workstepUri;
	}
	public String getTemplateName()
	{ return this.mTemplateName; }
	public void setTemplateName(String templateName)
	{ this.mTemplateName = templateName; }
	public SyncState getSyncState()
	{
		return mSyncState;
	}
	public void setSyncState(SyncState syncState)
	{
		this.mSyncState = syncState;
	}
	public WorkstepSyncStateType getType()
	{
		return mType;
	}
	public void setType(WorkstepSyncStateType type)
	{
		this.mType = type;
	}
	public ProgressBar getProgressBar()
	{
		return mProgressBar;
	}
	public void setProgressBar(ProgressBar progressBar)
	{
		this.mProgressBar = progressBar;
	}
	public int getProgressMax()
	{
		return mProgressMax;
	}
	public void setProgressMax(int progressMax)
	{
		this.mProgressMax = progressMax;

		if(this.mProgressBar != null)
			this.mProgressBar.setMax(progressMax);
	}
	public int getProgress()
	{
		return mProgress;
	}
	public void setProgress(int progress)
	{
		this.mProgress = progress;

		if(this.mProgressBar != null)
			this.mProgressBar.setProgress(progress);
	}

	public static final Parcelable.Creator<WorkstepSyncState> CREATOR = new Parcelable.Creator<WorkstepSyncState>()
	{
		public WorkstepSyncState createFromParcel(Parcel in)
		{
			return new WorkstepSyncState(in);
		}

		public WorkstepSyncState[] newArray(int size)
		{
			return new WorkstepSyncState[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the progress maximum is not
	 * parceled, so it comes back as 0 here.
	 */
	public WorkstepSyncState(Parcel in)
	{
		this.mType              = in.readParcelable(WorkstepSyncStateType.class.getClassLoader());
		this.mWorkstepDocument = in.readParcelable(WorkstepDocument.class.getClassLoader());
		this.mWorkstepUri      = in.readParcelable(Uri.class.getClassLoader());
		this.mTemplateName      = in.readString();
		this.mSyncState        = in.readParcelable(SyncState.class.getClassLoader());
		this.mSyncStateId      = in.readString();
	}



	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(mType, flags);
		dest.writeParcelable(mWorkstepDocument, flags);
		dest.writeParcelable(mWorkstepUri, flags);
		dest.writeString(this.mTemplateName);
		dest.writeParcelable(mSyncState, flags);
		dest.writeString(this.mSyncStateId);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Android's Uri is not Serializable, so the transient field is written as a nullable string
	 * after the default fields.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(mWorkstepUri != null ? mWorkstepUri.toString() : null);
	}

	/**
	 * An OptionalDataException at end of data means the stream carries no Uri string, which leaves
	 * the Uri null; any other optional data is rethrown.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String uri = null;
		try
		{
			uri = (String) in.readObject();
		}
		catch(OptionalDataException e)
		{
			if(!e.eof)
				throw e;
		}
		this.mWorkstepUri = uri != null ? Uri.parse(uri) : null;
	}



	/**
	 * Casts each element, so a non-WorkstepSyncState element throws ClassCastException; null or
	 * empty input returns null rather than an empty list.
	 */
	public static ArrayList<WorkstepSyncState> convertParcelableArrayList2WorkstepSyncStateArrayList(ArrayList<Parcelable> parcelables)
	{
		ArrayList<WorkstepSyncState> workstepBatchSyncEntries = null;
		if(parcelables != null && parcelables.size() > 0)
		{
			workstepBatchSyncEntries = new ArrayList<>();
			for(Parcelable parcelable : parcelables)
			{
				workstepBatchSyncEntries.add((WorkstepSyncState)parcelable);
			}
		}

		return workstepBatchSyncEntries;
	}
}
