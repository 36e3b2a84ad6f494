/*
 * Holds the data for one navigation drawer entry: an id, a name, an icon, a progress icon, a type
 * byte and a required flag. It can also link a workstep, a sync state, a template, an attachment
 * or a task. Each constructor maps its source object onto these fields and sets the type to one of
 * the NavigationDrawerTabFragment mode constants. The task and sync-state constructors choose
 * icons from the state of their source. Every field has a getter, and all except the task also
 * have a setter.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;

import com.evberel.enums.SigType;
import com.evberel.enums.SyncState;
import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

@SuppressLint("ParcelCreator")
public class NavigationDrawerItem {
	private String mId;
	private int mIcon;
	private String mName;
	private int mProgressIcon;
	/**
	 * Compared against NavigationDrawerTabFragment's mode constants; the no-argument constructor
	 * leaves it at -1.
	 */
	private byte mType;

	private WorkstepDocument mWorkstep;
	private WorkstepSyncState mSyncState;
	private Template mTemplate;
	private Attachment mAttachment;

	private Task mTask;
	private boolean mRequired;

	public NavigationDrawerItem() {
		this((byte) -1);
	}

	/**
	 * Builds a placeholder "no entries" item: an empty id, the rejected icon and no progress icon
	 * (-1).
	 */
	public NavigationDrawerItem(byte type) {
		this("", R.drawable.ic_workstep_list_rejected,
				AppContext.mResources.getString(R.string.no_entries), -1, false, type);
	}

	public NavigationDrawerItem(String id, int iconId, String name,
			int progressIconId, boolean required, byte type) {
		mId = id;
		mIcon = iconId;
		mName = name;
		mProgressIcon = progressIconId;
		mRequired = required;
		mType = type;
	}

	public NavigationDrawerItem(Attachment attachment, WorkstepDocument doc) {
		// The attachment's doc id becomes the item id. The owning workstep is kept alongside the
		// attachment.
		this(attachment.getDocID(), R.drawable.tab_attach,
				attachment.getFilenameForAttachmentList(), -1, false,
				NavigationDrawerTabFragment.M_MODE_ATTACHMENTS);
		setAttachment(attachment);
		setWorkstep(doc);
	}

	/**
	 * This constructor does not chain to the field constructor, so the workstep, sync state,
	 * template and attachment stay null.
	 */
	public NavigationDrawerItem(Task task) {
		mTask = task;
		setId(task.mID);
		setName(task.mDisplayName);
		int iconId = -1;
		int progressIconId = -1;

		if (task.mType == TaskType.FillFormsGroup) {
			iconId = R.drawable.btn_task_fillforms;
			// Percentages of 0 or less show undone, and exactly 100 shows done. Anything else
			// shows in progress; for example, 40 shows in progress, and so would a value above
			// 100.
			if (task.getFinishPercentage() <= 0)
				progressIconId = R.drawable.btn_task_fillforms_undone;
			else if (task.getFinishPercentage() == 100)
				progressIconId = R.drawable.btn_task_fillforms_done;
			else
				progressIconId = R.drawable.btn_task_fillforms_inprogress;
		} else if (task.mType == TaskType.SignField) {
			iconId = R.drawable.btn_task_sign;
			// For an incomplete signature task, the current document's signature rectangles are
			// searched for one with the task's id. A transaction-code signature gets the send
			// icon, and every other case gets a transparent icon.
			if (task.isCompleted())
				progressIconId = R.drawable.btn_task_ok;
			else {
				SignatureRectangle rect = null;
				// Any exception during the search falls back to the transparent icon. One example
				// is a null static document or a null rectangle list.
				try {
					for (SignatureRectangle r : WorkstepDocumentHandler.mWorkstepDocument.mRects) {
						if (task.mID.equals(r.mId)) {
							rect = r;
							break;
						}
					}
					if (rect != null
							&& rect.getSigType() == SigType.transactioncode) {
						progressIconId = R.drawable.ic_action_send_now;
					} else {
						progressIconId = R.drawable.icon_transparent;
					}
				} catch (Exception e) {
					progressIconId = R.drawable.icon_transparent;
				}
			}
		} else if (task.mType == TaskType.AddPictureAnnotation) {
			iconId = R.drawable.btn_task_picture_annotation;

			// For this type and the next three, an incomplete task keeps a progress icon of -1.
			if (task.isCompleted()) {
				progressIconId = R.drawable.btn_task_ok;
			}
		} else if (task.mType == TaskType.AddAttachment) {
			iconId = R.drawable.btn_task_attachment;

			if (task.isCompleted()) {
				progressIconId = R.drawable.btn_task_ok;
			}
		} else if (task.mType == TaskType.AppendPages) {
			iconId = R.drawable.btn_task_append;

			if (task.isCompleted()) {
				progressIconId = R.drawable.btn_task_ok;
			}
		} else if (task.mType == TaskType.ConfirmReading) {
			iconId = R.drawable.btn_task_confirm_read;

			if (task.isCompleted()) {
				progressIconId = R.drawable.btn_task_ok;
			}
		} else if (task.isCompleted()) {
			progressIconId = R.drawable.btn_task_ok;
		}

		setIcon(iconId);
		setProgressIcon(progressIconId);
		setRequired(task.mIsRequired);
		setType(NavigationDrawerTabFragment.M_MODE_TASKS);
	}

	public NavigationDrawerItem(WorkstepDocument workstep) {
		// The progress icon is always the finished icon, and the type is files.
		this(workstep.getWorkstepId(), R.drawable.icon_transparent,
				workstep.mWorkstepName, R.drawable.ic_workstep_list_finished,
				false, NavigationDrawerTabFragment.M_MODE_FILES);

		setWorkstep(workstep);

		if (workstep.mWorkstepInfo != null) {
			String workStepLabel = workstep.mWorkstepInfo.mWorkstepLabel;
			// The workstep name is replaced by the label only when the label is not null, not
			// empty and not exactly one space. A label of two spaces would still replace it.
			if (workStepLabel != null && !workStepLabel.equals("")
					&& !workStepLabel.equals(" "))
				setName(workStepLabel);
		}
	}

	public NavigationDrawerItem(Template template) {
		this(template.getOriginalWorkstepId(), R.drawable.icon_transparent,
				template.getName(), -1, false,
				NavigationDrawerTabFragment.M_MODE_TEMPLATE);

		setTemplate(template);
	}

	public NavigationDrawerItem(WorkstepSyncState syncState) {
		// The sync state's progress value is stored in the progress-icon field.
		this(syncState.getSyncStateId(), R.drawable.icon_transparent,
				syncState.getTitle(), syncState.getProgress(), false,
				NavigationDrawerTabFragment.M_MODE_SYNC);

		setWorkstep(syncState.getWorkstepDocument());

		setSyncState(syncState);

		// States that are not listed keep the transparent icon set by the chained constructor.
		if (syncState.getSyncState() == SyncState.error)
			setIcon(R.drawable.btn_sync_state_error);
		else if (syncState.getSyncState() == SyncState.unsynced)
			setIcon(R.drawable.btn_sync_state_unsynced);
		else if (syncState.getSyncState() == SyncState.downloading
				|| syncState.getSyncState() == SyncState.loadingImages)
			setIcon(R.drawable.btn_sync_more);
		else if (syncState.getSyncState() == SyncState.syncing)
			setIcon(R.drawable.btn_sync_state_ok);
	}

	public String getId() {
		return this.mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public int getIcon() {
		return this.mIcon;
	}

	public void setIcon(int mIcon) {
		this.mIcon = mIcon;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public int getProgressIcon() {
		return this.mProgressIcon;
	}

	public void setProgressIcon(int mProgressIcon) {
		this.mProgressIcon = mProgressIcon;
	}

	public byte getType() {
		return mType;
	}

	public void setType(byte mType) {
		this.mType = mType;
	}

	public boolean isRequired() {
		return this.mRequired;
	}

	public void setRequired(boolean mRequired) {
		this.mRequired = mRequired;
	}

	@Override
	public String toString() {
		// Example output: "ID: 42\nName: Contract (Type: 3)".
		return "ID: " + getId() + "\n" + "Name: " + getName() + " (Type: "
				+ "" + getType() + ")";
	}

	public WorkstepDocument getWorkstep() {
		return mWorkstep;
	}

	public void setWorkstep(WorkstepDocument mWorkstep) {
		this.mWorkstep = mWorkstep;
	}

	public WorkstepSyncState getSyncState() {
		return mSyncState;
	}

	public void setSyncState(WorkstepSyncState mSyncState) {
		this.mSyncState = mSyncState;
	}

	public Template getTemplate() {
		return mTemplate;
	}

	public void setTemplate(Template mTemplate) {
		this.mTemplate = mTemplate;
	}

	public Attachment getAttachment() {
		return mAttachment;
	}

	public void setAttachment(Attachment mAttachment) {
		this.mAttachment = mAttachment;
	}

	/**
	 * There is no setter; only the task constructor assigns this field, and every other
	 * constructor leaves it null.
	 */
	public Task getTask() {
		return mTask;
	}
}
