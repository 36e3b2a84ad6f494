package com.evberel.template;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to do with a template: either download it (server given by protocol, server, port and
 * path, workstep id and template name), or use an already downloaded template (by name) to create
 * a workstep with the given name and form field values. Handed to dialogs in a Bundle.
 */
public class TemplateDefinition implements Parcelable
{
	private String mProtocol;
	private String mServer;
	private int mPort;
	private String mPath;
	private String mWorkstepId;
	private String mTemplateName;
	private String mWorkstepName;
	private boolean mUseTemplate;
	private Bundle mFormFieldValues;
	/** Time to live of the created workstep in minutes; 0 keeps the template's value. */
	private int mNewTime2Live;

	public TemplateDefinition(String protocol, String server, int port, String path, String workstepId, String templateName)
	{
		mProtocol = protocol;
		mServer = server;
		mPort = port;
		mPath = path;
		mWorkstepId = workstepId;
		mTemplateName = templateName;
		mUseTemplate = false;
	}

	private TemplateDefinition()
	{
	}

	/**
	 * A definition that uses the downloaded template of the given name to create a workstep
	 * named workstepName.
	 */
	public static TemplateDefinition useTemplate(String templateName, String workstepName)
	{
		TemplateDefinition definition = new TemplateDefinition();
		definition.mTemplateName = templateName;
		definition.mWorkstepName = workstepName;
		definition.mUseTemplate = true;
		return definition;
	}

	public String getProtocol()
	{
		return mProtocol;
	}

	public String getServer()
	{
		return mServer;
	}

	public int getPort()
	{
		return mPort;
	}

	public String getPath()
	{
		return mPath;
	}

	public String getWorkstepId()
	{
		return mWorkstepId;
	}

	public String getTemplateName()
	{
		return mTemplateName;
	}

	public String getWorkstepName()
	{
		return mWorkstepName;
	}

	public boolean getUseTemplate()
	{
		return mUseTemplate;
	}

	public Bundle getFormFieldValues()
	{
		return mFormFieldValues;
	}

	public void setFormFieldValues(Bundle formFieldValues)
	{
		mFormFieldValues = formFieldValues;
	}

	public int getNewTime2Live()
	{
		return mNewTime2Live;
	}

	protected TemplateDefinition(Parcel in)
	{
		mProtocol = in.readString();
		mServer = in.readString();
		mPort = in.readInt();
		mPath = in.readString();
		mWorkstepId = in.readString();
		mTemplateName = in.readString();
		mWorkstepName = in.readString();
		mUseTemplate = in.readInt() != 0;
		mFormFieldValues = in.readBundle(getClass().getClassLoader());
		mNewTime2Live = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Read back in the same order by the Parcel constructor.
		dest.writeString(mProtocol);
		dest.writeString(mServer);
		dest.writeInt(mPort);
		dest.writeString(mPath);
		dest.writeString(mWorkstepId);
		dest.writeString(mTemplateName);
		dest.writeString(mWorkstepName);
		dest.writeInt(mUseTemplate ? 1 : 0);
		dest.writeBundle(mFormFieldValues);
		dest.writeInt(mNewTime2Live);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<TemplateDefinition> CREATOR = new Creator<TemplateDefinition>()
	{
		@Override
		public TemplateDefinition createFromParcel(Parcel in)
		{
			return new TemplateDefinition(in);
		}

		@Override
		public TemplateDefinition[] newArray(int size)
		{
			return new TemplateDefinition[size];
		}
	};
}
