/*
 * Lists actions tagged as post-sync and makes them Parcelable. writeToParcel stores only the
 * ordinal, and CREATOR maps that int back through values(), so the parcel format is the
 * declaration order of the constants below.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum PostSyncAction implements Parcelable
{
    /**
     * Inserting a constant anywhere but the end shifts the ordinals of every later constant and
     * changes what an already-written parcel decodes to.
     */
    GetDocumentContent_v1, GetDocumentContent_v1_4Send, CallFinishActionAfterFinish, CallFinishActionAfterReject, DoNothing, SendIssueReport, SendDocumentLink, GetDocumentContent_v1_4OpenWith, GetDocumentContent_v1_4ViewIn, SetAsTemplate, SignBioVerificationSignatureField, SignSignatureFieldForImmediateSign, ShowWorkstepListDialog, ShowWorkstepSyncStateDialog, SyncNextUnsyncedWorkstep, SendBroadcast2CaptureSignatureBioVerificationOk,
    CallAutostepNext, CallSDKOnWorkstepUndoneWithOnline, SignRemoteSignatureAfterSync

    ;

    /** {@inheritDoc} */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.ordinal());

    }

    public static final Parcelable.Creator<PostSyncAction> CREATOR = new Creator<PostSyncAction>()
    {
        @Override
        public PostSyncAction createFromParcel(Parcel source)
        {
            // An int outside 0..18 throws ArrayIndexOutOfBoundsException rather than returning
            // null or DoNothing.
            return PostSyncAction.values()[source.readInt()];
        }

        @Override
        public PostSyncAction[] newArray(int size)
        {
            return new PostSyncAction[size];
        }
    };
}
