/*
 * Builds and refreshes the app's Activity-managed dialogs, and shows fragment-based generic
 * dialogs. onCreateDialog builds each dialog once per integer id with an AlertDialog.Builder on
 * the current dialog activity. onPrepareDialog then runs before every show: it fills in text from
 * the bundle and replaces button and list handlers, which keeps dialogs open on invalid input.
 * Typed text such as the reject message and export filename is kept in instance fields, so
 * onRetainCustomNonConfigurationInstance and onLastDocumentViewData can carry it across a
 * configuration change. Most actions go to static handler classes and to tasks in ThreadPool, and
 * refreshAlertDialog removes and reshows a dialog to force a rebuild.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.AuthentificationDialogType;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PictureAnnotationType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.licensing.LicenseDeviceRowItem;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.FolderMoveListAdapter;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.adapters.IListAdapterListener;
import com.evberel.ui.adapters.LicenseListAdapter;
import com.evberel.ui.dialog.AllowingStateLossDialogFragment;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.ui.dialog.LicenseDialog;
import com.evberel.ui.dialog.LoadBulkloadXMLDialog;
import com.evberel.ui.dialog.PermissionsDialog;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Layouts below are inflated with a null parent and passed to AlertDialog.Builder.setView, which
 * the InflateParams suppression covers for the whole class.
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class DialogHandler extends AllowingStateLossDialogFragment
{
	// getMaxSizedDialogTitleExtra cuts folder and workstep names in the move dialog title to this
	// many characters and then appends an ellipsis.
	private static final byte MAX_DOCUMENT_LENGTH_IN_TITLE = 16; // longer document names will be shortened

	// Created lazily. onHandlerDestroy sets it back to null, so the next getInstance call builds a
	// fresh instance with empty fields.
	private static DialogHandler sDialogHandler;

	public static int sSOPPrimaryColor = Integer.MIN_VALUE;

	// Used by showGenericDialog. When it is still null there, it is taken from the document image
	// activity on first use.
	private FragmentManager mFragmentManager;

	// Set to the progress dialog each time the progress case in onCreateDialog runs. It is public,
	// so the reference can be reached from outside this class.
	public ProgressDialog mProgressDialog;
	// These inputs are created in onCreateDialog and read by the button handlers installed in
	// onPrepareDialog, so a dialog must be built before it is prepared.
	private EditText mDocumentPasswordEditText = null;
	private EditText mDocumentPasswordInvalidEditText = null;
	private EditText mDocumentExportFilenameEditText = null;
	// Export filename carried over a configuration change by onLastDocumentViewData.
	// onPrepareDialog prefers it over the document's processed filename, and the export button
	// clears it again.
	private String mDocumentExportFilenameText = null;
	private EditText mRejectEditText = null;
	// Reject message carried over a configuration change. The reject dialog restores it into
	// mRejectEditText in onPrepareDialog, and the reject button resets it to null.
	private String mRejectText = null;
	private EditText mCreateFromTemplateEditText = null;
	private EditText mSaveAsTemplateEditText = null;
	// Name input and category spinner of the create or rename folder dialog. onPrepareDialog fills
	// both before each show and reads them when the positive button is clicked.
	private EditText mFolderNameEditText = null;
	private Spinner mFolderCategorySelection = null;

	// Last toast made by showToastIfNotAlreadyShown. It is kept so that a toast still on screen is
	// shown again rather than stacked with a new one.
	private SIGNificantToast mHintToast = null;

	// Returns the shared instance, creating it on the first call or after onHandlerDestroy has
	// cleared it.
	@SuppressLint("InlinedApi")
	public static DialogHandler getInstance()
	{
		if (sDialogHandler == null)
			sDialogHandler = new DialogHandler();

		return sDialogHandler;
	}

	// Shows a GenericSimpleDialog of dialogType with the arguments in b. When
	// SdkManager.onShowDialog returns true, the type counts as handled and no dialog is built at
	// all.
	@SuppressLint("CommitTransaction")
	public void showGenericDialog(DialogType dialogType, Bundle b)
	{
		if(SdkManager.sharedInstance().onShowDialog(dialogType))
			return; //SDK consumed the event;

		AllowingStateLossDialogFragment dialog = GenericSimpleDialog.newInstance(dialogType, b);

		// Falls back to the document image activity's fragment manager when none was set.
		// setFragmentManager also passes that manager on to the document view.
		if(mFragmentManager == null)
		{
			setFragmentManager(AppContext.getDocumentImage());
		}

		// Any exception from the show is only printed, so a failed show leaves no dialog on screen
		// and reports nothing to the caller.
		try
		{
			dialog.show(mFragmentManager.beginTransaction(), "GenericErrorDialog");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Same flow as the overload above, but the dialog is created without an argument bundle.
	@SuppressLint("CommitTransaction")
	public void showGenericDialog(DialogType dialogType)
	{
		if(SdkManager.sharedInstance().onShowDialog(dialogType))
			return; //SDK consumed the event;

		AllowingStateLossDialogFragment dialog = GenericSimpleDialog.newInstance(dialogType);

		if(mFragmentManager == null)
		{
			setFragmentManager(AppContext.getDocumentImage());
		}

		try
		{
			dialog.show(mFragmentManager.beginTransaction(), "GenericErrorDialog");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Stores the support fragment manager of fragmentActivity. When a document view exists it gets
	// the same manager, so both show fragments through one manager.
	public void setFragmentManager(FragmentActivity fragmentActivity)
	{
		mFragmentManager = fragmentActivity.getSupportFragmentManager();

		if(AppMembers.sDocumentView != null)
			AppMembers.sDocumentView.setFragmentManager(mFragmentManager);
	}

	// Builds the dialog for id on the current dialog activity, with b carrying data for this show
	// for some ids. It returns null for unknown ids and for cases whose preconditions fail, and
	// several ids return dialogs built by other handlers.
	public Dialog onCreateDialog(int id, Bundle b)
	{
		Dialog dialog = null;
		// A separate dialog activity, when set, owns the dialogs; otherwise the current activity
		// does. Button handlers below call removeDialog and showDialog on this same activity.
		Activity curActivity = AppContext.mCurrentDialogActivity != null ? AppContext.mCurrentDialogActivity : AppContext.mCurrentActivity;
		final AlertDialog.Builder builder = new AlertDialog.Builder(curActivity);
		Resources res = AppContext.mResources;
		// Horizontal padding applied to each EditText created in code below, so the input lines up
		// with the dialog text.
		int editTextPadding = res.getDimensionPixelSize(R.dimen.editText_padding_left_right);

		switch (id)
		{
			// Plain error dialog with one OK button that only dismisses it.
			case 28:
				builder.setTitle(res.getString(R.string.error_generic));
				builder.setMessage(res.getString(R.string.error_workstepserverdatamissing));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// The refresh button gets a null listener here. onPrepareDialog installs its handler,
			// which reloads the workstep passed in the bundle.
			case 52:
				builder.setTitle(res.getString(R.string.error_generic));
				builder.setMessage(res.getString(R.string.error_midair_collision));
				builder.setPositiveButton(R.string.refreshText, null);
				builder.setNegativeButton(R.string.leaveText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			case 121:
				builder.setTitle(res.getString(R.string.error_generic));
				builder.setMessage(res.getString(R.string.error_network));
				builder.setNeutralButton(R.string.okText, (dialogInterface, whichButton) -> dialogInterface.dismiss());
				dialog = builder.create();
				break;

			// Reject dialog. The EditText is kept in mRejectEditText so
			// onRetainCustomNonConfigurationInstance can save its text and onPrepareDialog can
			// restore it.
			case 23:
				builder.setTitle(res.getString(R.string.dialog_workstep_rejectmessageinputTitle));
				builder.setMessage(res.getString(R.string.dialog_workstep_rejectmessageinputMessage));
				mRejectEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));
				mRejectEditText.setPadding(editTextPadding, mRejectEditText.getPaddingTop(), editTextPadding, mRejectEditText.getPaddingBottom());
				builder.setView(mRejectEditText);
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.opt_reject_title, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The message is read before the field and the saved text are cleared, so
						// rejectWorkstep_v1 still receives what was typed. Open editors are closed
						// with EditMode.none before the reject is sent.
						String rejectMessage = mRejectEditText.getText().toString();
						mRejectText = null;
						mRejectEditText.setText(null);
						WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
						WorkstepDocumentHandler.rejectWorkstep_v1(null, rejectMessage);
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			case 59:
			{
				// List box picker. When the active form field is missing or of another type, the
				// builder gets no items and an empty dialog is created.
				PdfFormField listBoxField = FormFillingHandler.sharedInstance().getActiveFormField();
				if (listBoxField != null && listBoxField.getType() == PdfFormFieldType.listBox)
				{
					ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();

					if (!listBox.isMultiSelect())
					{
						// A single selection takes effect at once: the tapped index becomes the
						// selection, the spinner title and change listener are updated, and
						// removeDialog discards the dialog so the next show rebuilds it from the
						// field's current state.
						builder.setSingleChoiceItems(listBox.getItemTitles(), listBox.getFirstSelectedItemIndex(), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The active field is fetched again instead of using the captured
								// one, so the click applies to whichever field is active when it
								// happens.
								ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();
								listBox.setSelectedItem(which);
								FormFillingHandler.sharedInstance().updateSpinnerTitle();
								FormFillingHandler.sharedInstance().notifyChangeListener(listBox);
								curActivity.removeDialog(59);
							}
						});
					}
					else
					{
						// multiselect
						builder.setMultiChoiceItems(listBox.getItemTitles(), listBox.getSelectedItemsIndices(), new DialogInterface.OnMultiChoiceClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked)
							{
								// Each toggle only changes that item's on-screen flag. Nothing is
								// reported to the change listener until OK is pressed.
								ListBox listBox = (ListBox) FormFillingHandler.sharedInstance().getActiveFormField();
								ListBoxItem listBoxItem = listBox.getItems().get(which);
								listBoxItem.setSelectedOnScreen(isChecked);
							}
						});

						builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK reports the selection made so far and removes the dialog, so
								// it is rebuilt on the next show.
								FormFillingHandler.sharedInstance().updateSpinnerTitle();
								FormFillingHandler.sharedInstance().notifyChangeListener(FormFillingHandler.sharedInstance().getActiveFormField());
								curActivity.removeDialog(59);
							}
						});
					}
				}

				dialog = builder.create();
				break;
			}

			case 60:
			{
				// Combo box picker. The dialog stays null when the active field is not a combo
				// box, so showDialog gets nothing to show.
				PdfFormField comboBoxField = FormFillingHandler.sharedInstance().getActiveFormField();
				if (comboBoxField != null && comboBoxField.getType() == PdfFormFieldType.comboBox)
				{
					ComboBox comboBox = (ComboBox) FormFillingHandler.sharedInstance().getActiveFormField();

					View comboboxDialogView = ((LayoutInflater) curActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.formfilling_combobox_dialog, null);

					builder.setView(comboboxDialogView);

					ListView listView = (ListView) comboboxDialogView.findViewById(R.id.listView1);

					if (listView != null)
					{
						// Rows are checked from each item's on-screen selection, so the list opens
						// with the current choice marked.
						FormFillingComboBoxListAdapter formFillingComboBoxListAdapter = new FormFillingComboBoxListAdapter(comboBox);
						listView.setAdapter(formFillingComboBoxListAdapter);

						for (int count = 0; count < formFillingComboBoxListAdapter.getCount(); count++)
						{
							ListBoxItem listBoxItem = (ListBoxItem) formFillingComboBoxListAdapter.getItem(count);
							listView.setItemChecked(count, listBoxItem.isSelectedOnScreen());
						}
					}

					EditText editText = (EditText) comboboxDialogView.findViewById(R.id.editText1);
					// The edit text, list and radio button are stored in static FormFillingHandler
					// fields, and all three are assigned before setupComboboxDialogListeners is
					// called.
					FormFillingHandler.comboBoxDialogEditText = editText;

					FormFillingHandler.comboBoxDialogListView = listView;

					RadioButton radioButton = (RadioButton) comboboxDialogView.findViewById(R.id.radioButton1);
					FormFillingHandler.comboBoxDialogRadioButton = radioButton;

					FormFillingHandler.sharedInstance().setupComboboxDialogListeners();

					// The custom text and the custom radio state are both taken from the combo
					// box's on-screen values.
					if (editText != null)
						editText.setText(comboBox.getCustomValueOnScreen());

					if (radioButton != null)
						radioButton.setChecked(comboBox.isCustomValueSelectedOnScreen());

					// Non-editable combo boxes hide the custom entry row and, per the check below,
					// get no OK button.
					if(!comboBox.isEditable())
					{
						final View viewCustomEntry = comboboxDialogView.findViewById(R.id.customEntry);
						if (viewCustomEntry != null)
							viewCustomEntry.setVisibility(View.GONE);
					}

					// only editable combo boxes get a button for dismissing the dialog
					if (comboBox.isEditable())
					{
						builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								FormFillingHandler.sharedInstance().closeComboBoxDialog();
							}
						});
					}

					dialog = builder.create();
				}
				break;
			}

			// All three buttons start with null handlers. onPrepareDialog binds delete and sync to
			// the workstep in the bundle and hides sync when that workstep cannot be synced.
			case 54:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getString(R.string.warning_workstep_unsynced));
				builder.setPositiveButton(R.string.okText, null);
				builder.setNegativeButton(R.string.cancelText, null);
				builder.setNeutralButton(R.string.opt_sync_title, null);

				dialog = builder.create();
				break;

			// Folder delete confirmation. The message and the OK action are set in onPrepareDialog
			// from the folder in the bundle.
			case 107:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getString(R.string.warning_folder_delete));
				builder.setPositiveButton(R.string.okText, null);
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// Workstep delete confirmation. OK is bound in onPrepareDialog to the
			// WorkstepSyncState passed in the bundle.
			case 108:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getString(R.string.warning_workstep_delete));
				builder.setPositiveButton(R.string.okText, null);
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// The message is built for a count of one here and recounted in onPrepareDialog from
			// the size of the bundle.
			case 71:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getQuantityString(R.plurals.warning_template_delete, 1));
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(res.getString(R.string.okText), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// this listener will be overridden in #onPrepareDialog
					}
				});
				dialog = builder.create();
				break;

			// Undo confirmation. OK dismisses the dialog, closes all editors and then undoes the
			// workstep, in that order.
			case 63:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getString(R.string.warning_workstep_undo));
				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						dialog.dismiss();
						WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
						WorkstepDocumentHandler.undoWorkstep_v1();
					}
				});
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// Finish confirmation, in the same order as undo: dismiss, close editors, then
			// finishWorkstep_v1.
			case 65:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getString(R.string.warning_workstep_finish));
				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

						dialog.dismiss();
						WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
						WorkstepDocumentHandler.finishWorkstep_v1(null);
					}
				});
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// Export filename dialog. Without a current document that has a file path, the case
			// breaks with dialog still null, so nothing is shown.
			case 64:
				if(WorkstepDocumentHandler.mWorkstepDocument == null ||
						WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null ||
						WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() == null)
					break;

				builder.setTitle(res.getString(R.string.progressDialogSaveTitle));
				builder.setMessage(String.format(res.getString(R.string.progressDialogSaveMessage), WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly()));

				mDocumentExportFilenameEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));
				// The field is prefilled from the document's processed filename after
				// prepareProcessedPdfFilename. onPrepareDialog replaces this text before each
				// show.
				String filename = WorkstepDocumentHandler.mWorkstepDocument.prepareProcessedPdfFilename(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
				mDocumentExportFilenameEditText.setText(filename);
				mDocumentExportFilenameEditText.setPadding(editTextPadding, mDocumentExportFilenameEditText.getPaddingTop(), editTextPadding, mDocumentExportFilenameEditText.getPaddingBottom());
				builder.setView(mDocumentExportFilenameEditText);

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// this listener will be overridden in #onPrepareDialog
						// to prevent the dialog from dismissing on positive button click
					}
				});

				dialog = builder.create();
				break;

			// Confirmation shown when a template with the chosen name already exists. The message
			// and all three buttons are rebound in onPrepareDialog, where the neutral button
			// reopens the naming dialog.
			case 109:
				builder.setTitle(res.getString(R.string.dialog_template_confirm_create_title));
				// onPrepareDialog formats this message again with the template name from the
				// bundle.
				builder.setMessage(String.format(res.getString(R.string.dialog_template_confirm_create_message), ""));
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.previousFormField, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(res.getString(R.string.okText), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// Save-as-template naming dialog. It needs the same current document and file path as
			// the export case; otherwise nothing is created.
			case 72:
				if(WorkstepDocumentHandler.mWorkstepDocument == null ||
						WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null ||
						WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() == null)
					break;

				builder.setTitle(res.getString(R.string.dialog_template_create_title));
				builder.setMessage(res.getString(R.string.dialog_template_create_message));
				mSaveAsTemplateEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));

				mSaveAsTemplateEditText.setPadding(editTextPadding, mSaveAsTemplateEditText.getPaddingTop(), editTextPadding, mSaveAsTemplateEditText.getPaddingBottom());
				builder.setView(mSaveAsTemplateEditText);

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// this listener will be overridden in #onPrepareDialog
						// to prevent the dialog from dismissing on positive button click
					}
				});

				dialog = builder.create();
				break;

			// Create-from-template dialog. It needs a non-empty name under the template_ key;
			// otherwise dialog stays null.
			case 74:
			{
				String templatename = b.getString("template_");
				if(templatename != null && !templatename.equals(""))
				{
					builder.setTitle(res.getString(R.string.dialog_workstep_create_from_template_title));

					builder.setMessage(res.getString(R.string.dialog_workstep_create_from_template_message));

					mCreateFromTemplateEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));
					mCreateFromTemplateEditText.setPadding(editTextPadding, mCreateFromTemplateEditText.getPaddingTop(), editTextPadding, mCreateFromTemplateEditText.getPaddingBottom());
					builder.setView(mCreateFromTemplateEditText);

					builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// onPrepareDialog replaces this handler when the template is found in
							// the downloaded list. Otherwise this one runs and uses the untrimmed
							// text, even when it is empty.
							TemplateHandler.createDocumentFromTemplateDefinition(TemplateDefinition.useTemplate(templatename, mCreateFromTemplateEditText.getText().toString()));
						}
					});

					dialog = builder.create();
				}
				break;
			}

			// Template download error. OK dismisses the dialog and calls loadNextTemplate, so
			// processing goes on with the next template.
			case 73:
				builder.setTitle(res.getString(R.string.error_generic));
				builder.setMessage(String.format(res.getString(R.string.error_template_download), b.getString("template_")));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();

						// continue with the next template
						TemplateHandler.loadNextTemplate();

					}
				});
				dialog = builder.create();
				break;

			// Progress dialog configured entirely from the bundle: style, title, message,
			// cancelability, maximum, and the id of the async task that cancel should stop.
			case 55:
			{
				int iStyle = b.getInt("progress_dialog_style");

				// ProgressDialog passes its own content view through setView while it is created.
				// This override keeps that view in mView so onCreate can find the progress bar and
				// tint it by style.
				mProgressDialog = new ProgressDialog(curActivity)
				{
					View mView;
					@Override
					protected void onCreate(Bundle savedInstanceState)
					{
						super.onCreate(savedInstanceState);

						// Tinting failures, such as a missing progress bar, are only printed, and
						// the dialog still opens untinted.
						try
						{
							ProgressBar progressBar = mView.findViewById(android.R.id.progress);
							if(iStyle == ProgressDialog.STYLE_HORIZONTAL)
								progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal), PorterDuff.Mode.SRC_IN);

							// LightingColorFilter multiplies the RGB channels by zero and then
							// adds the indeterminate color, so the spinner shows exactly that
							// color.
							if (iStyle == ProgressDialog.STYLE_SPINNER)
								progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_indeterminate)));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void setView(View view)
					{
						super.setView(view);

						mView = view;
					}
				};

				mProgressDialog.setMessage(b.getString("progress_dialog_message"));
				mProgressDialog.setTitle(b.getString("progress_dialog_title"));
				mProgressDialog.setProgressStyle(iStyle);
				mProgressDialog.setCancelable(b.getBoolean("progress_dialog_cancelable"));
				// The task id is captured for the cancel button. ThreadPool.get may return null
				// once the task has finished or been removed, and that case is skipped.
				final String taskId = b.getString("asyncTaskId");

				if(b.getBoolean("progress_dialog_cancelable"))
				{
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getText(R.string.cancelText), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							// cancel(false) asks the task to stop without interrupting a running
							// thread. The result is only logged.
							AsyncTask t = ThreadPool.sharedInstance().get(taskId);

							if(t != null)
								SIGNificantLog.d("ConfigChangeAwareAsyncTask, cancelbutton OnClickListener, canceled successfull: " + t.cancel(false));
						}
					});
				}

				// A null number format hides the current/max counter text under the bar.
				mProgressDialog.setProgressNumberFormat(null);

				// Only the horizontal style gets a maximum, and its bar starts at 0 of
				// progress_dialog_max.
				if (b.getInt("progress_dialog_style") == ProgressDialog.STYLE_HORIZONTAL)
				{
					mProgressDialog.setMax(b.getInt("progress_dialog_max"));
					mProgressDialog.setProgress(0);
				}

				dialog = mProgressDialog;
				break;
			}

			// Credentials prompt for the main web service. The fields are prefilled from
			// preferences, and both buttons are bound in onPrepareDialog to the task named in the
			// bundle.
			case 68:
			{
				builder.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle), AppMembers.sWebService.getURLpre()));
				builder.setMessage(res.getString(R.string.dialog_server_credentialsMessage));

				String username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
				String password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
				View authlayout = ((LayoutInflater) curActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serverauthentication, null);
				builder.setView(authlayout);
				((EditText) authlayout.findViewById(R.id.serverusername_dialog)).setText(username);
				((EditText) authlayout.findViewById(R.id.serverpassword_dialog)).setText(password);

				builder.setNegativeButton(R.string.cancelText, null);
				builder.setPositiveButton(R.string.try_again, null);

				dialog = builder.create();
				break;

			}
			// Credentials prompt for a template download. It depends on
			// DocumentImage.sCurAsyncTask and returns null when no task is current.
			case 69:
			{
				if(DocumentImage.sCurAsyncTask == null)
					break;

				builder.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle), DocumentImage.sCurAsyncTask.getWebService().getURLpre()));
				builder.setMessage(res.getString(R.string.dialog_server_credentialsMessage));

				String username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
				String password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
				View authlayoutTemplate = ((LayoutInflater) curActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serverauthentication, null);
				builder.setView(authlayoutTemplate);
				((EditText) authlayoutTemplate.findViewById(R.id.serverusername_dialog)).setText(username);
				((EditText) authlayoutTemplate.findViewById(R.id.serverpassword_dialog)).setText(password);

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel abandons the download: the template is removed, the task leaves
						// the pool, and the current task reference is cleared. The cast requires
						// the current task to be a template download task.
						TemplateHandler.removeTemplate(((ConfigChangeAwareTemplateDownloadAsyncTask) DocumentImage.sCurAsyncTask).mTemplateDownloadParameters.getTemplate().getName());
						ThreadPool.sharedInstance().remove(DocumentImage.sCurAsyncTask.mTaskID);
						DocumentImage.sCurAsyncTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.sCurAsyncTask);
						DocumentImage.sCurAsyncTask = null;
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Save the dialog credentials only when the server url preference
						// points to the same server as the running download.
						String servername = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_url), res.getString(R.string.pref_default_server4_url));

						String usernameFromDialog = null;
						EditText editText = (EditText) authlayoutTemplate.findViewById(R.id.serverusername_dialog);

						if(editText != null)
							usernameFromDialog = editText.getText().toString();

						String passwordFromDialog = null;
						editText = (EditText)  authlayoutTemplate.findViewById(R.id.serverpassword_dialog);

						if(editText != null)
							passwordFromDialog = editText.getText().toString();

						// Whether credentials may be stored in preferences comes from a setting
						// here, not from a checkbox in this dialog.
						boolean checked = AppContext.mPreferences.getBoolean(res.getString(R.string.pref_key_server_save_all_credentials), res.getBoolean(R.bool.pref_default_server_save_all_credentials));

						SIGNificantLog.d("DocumentImage, onCreateDialog, DIALOG_ServerAuthenticationRequiredError_Template, username vom dialog: " + usernameFromDialog +
								", save-checkbox: "  + checked);

						// Every Template has own username and password - set them from Dialog
						if(DocumentImage.sCurAsyncTask.getClass() == ConfigChangeAwareTemplateDownloadAsyncTask.class)
						{
							Template template = ((ConfigChangeAwareTemplateDownloadAsyncTask) DocumentImage.sCurAsyncTask).mTemplateDownloadParameters.getTemplate();
							if(template != null)
							{
								template.setServerUsername(usernameFromDialog);
								template.setServerPassword(passwordFromDialog);
							}
						}

						// Save Credentials to preferences
						if(CheckString.compareServerFromUrls(servername, DocumentImage.sCurAsyncTask.getWebService().getURLpre()))
						{
							// Preferences are written only when the download's server matches the
							// configured server and saving is enabled. In every other case the
							// credentials are only applied to request headers, with the last flag
							// false.
							if(checked)
							{
								Editor edit = AppContext.mPreferences.edit();
								edit.putString(res.getString(R.string.pref_key_server_username), usernameFromDialog);
								edit.putString(res.getString(R.string.pref_key_server_password), passwordFromDialog);
								edit.commit();

								WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(), usernameFromDialog, passwordFromDialog, null, true);
							}
							else
								WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(), usernameFromDialog, passwordFromDialog, null, false);
						}
						else
						{
							// Only set given credentials in application context without saving into preferences
							WebService.setAuthInRequestHeaderProperties(DocumentImage.sCurAsyncTask.getWebService().getURLpre(), usernameFromDialog, passwordFromDialog, null, false);
						}


						// renew requestHeaderProperties in the web service
						DocumentImage.sCurAsyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);

						// Headers are renewed on the task's web service before the task is put
						// back into the pool, so the retry sends the new credentials.
						ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
						dialog.dismiss();
					}

				});

				dialog = builder.create();
				break;
			}

			case 91:
			{
				// The license dialog is built by LicenseHandler, and onPrepareDialog calls its
				// updateStatus before each show.
				dialog = LicenseHandler.getLicenseDialog();
				break;
			}

			case 78:
			{
				// Folder picker for moving worksteps, which returns null without a folder list.
				// The item listener is empty because onPrepareDialog installs its own adapter and
				// item click handler.
				if(FolderHandler.sFolderList == null)
					return null;

				ArrayList<String> folderNames = new ArrayList<String>(FolderHandler.sFolderList.getFolderNames());
				// The new-folder entry is appended last. onPrepareDialog treats the last position
				// as that entry.
				folderNames.add(res.getString(R.string.new_folder));
				builder.setTitle("...");
				builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setItems(folderNames.toArray(new String[folderNames.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			// Create or rename folder dialog. Both the name and the category are filled in
			// onPrepareDialog, which also binds OK.
			case 79:
			{
				builder.setTitle(res.getString(R.string.dialog_enter_folder_name));

				LayoutInflater inflater = AppContext.getLayoutInflater(true);
				View dialogView = inflater.inflate(R.layout.dialog_folder_name, null);
				builder.setView(dialogView);

				mFolderNameEditText = (EditText) dialogView.findViewById(R.id.dialog_folder_name);

				SharedPreferences prefs = AppContext.mPreferences;
				// The category spinner is shown only when folder categories are enabled in
				// preferences; otherwise it is hidden.
				boolean showFolderCategory = prefs.getBoolean(res.getString(R.string.pref_key_enable_folder_category), res.getBoolean(R.bool.pref_default_enable_folder_category));
				mFolderCategorySelection = (Spinner) dialogView.findViewById(R.id.dialog_folder_label);
				if(showFolderCategory)
				{
					mFolderCategorySelection.setVisibility(View.VISIBLE);
					ArrayAdapter<String> catAdapter = new CategoryListAdapter(FolderHandler.sFolderCategories);
					catAdapter.setDropDownViewResource(R.layout.dialog_folder_name);
					mFolderCategorySelection.setAdapter(catAdapter);
				}
				else
				{
					mFolderCategorySelection.setVisibility(View.GONE);
				}

				builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			case 80:
			{
				// Multi-select over the worksteps of the folder passed as folder. It returns null
				// when the lists or the folder are missing, or when the folder holds no worksteps.
				if(WorkstepDocumentHandler.mWorkstepDocumentList == null ||
				   FolderHandler.sFolderList == null)
					return null;

				builder.setTitle(res.getString(R.string.dialog_multiselection));

				Folder integrateFolder = null;

				if (b.containsKey("folder"))
					integrateFolder = b.getParcelable("folder");

				if(integrateFolder == null)
					return null;

				// Holds the checked positions in tap order. Each position indexes into
				// docsInFolder.
				final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
				final ArrayList<WorkstepDocument> docsInFolder = FolderHandler.getWorkstepsInFolder(integrateFolder);

				String[] names = new String[docsInFolder.size()];

				for(int i = 0; i < docsInFolder.size(); i++)
				{
					names[i] = docsInFolder.get(i).mWorkstepName;
				}

				if(docsInFolder.isEmpty())
					return null;

				builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// Integer.valueOf makes remove drop the value which; remove(int) would
						// instead remove the element at that position.
						if (isChecked)
							selectedItems.add(which);
						else if (selectedItems.contains(which))
							selectedItems.remove(Integer.valueOf(which));
					}
				});

				final Activity activityFinal = curActivity;
				builder.setNegativeButton(R.string.context_opt_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Bundle deletedObjectsBundle = new Bundle();
						int countSelected = 0;

						// Every checked workstep is deleted, then the workstep list is refreshed.
						// A name is stored only for a single deletion, e.g. one checked row gives
						// a count of 1 plus its name.
						if(!selectedItems.isEmpty())
						{
							countSelected = selectedItems.size();
							deletedObjectsBundle.putInt("HANDLED_OBJECT_COUNT", countSelected);

							// Show deleted item name in dialog only when one item was deleted
							if(countSelected == 1)
								deletedObjectsBundle.putString("HANDLED_OBJECT_NAME", docsInFolder.get(selectedItems.get(0)).mWorkstepName);


							for (Integer itemIndex : selectedItems)
							{
								WorkstepDocument workstep = docsInFolder.get(itemIndex);
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstep);
							}

							NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);

						}

						dialog.dismiss();
						// removeDialog discards the cached dialog, so the next show rebuilds it
						// with the folder's current content.
						activityFinal.removeDialog(80);

						// Show a message dialog with deleted item names
						if(countSelected > 0)
						{
							// The summary dialog is shown only when at least one workstep was
							// deleted.
							DialogHandler.this.showGenericDialog(DialogType.DELETED_OBJECTS, deletedObjectsBundle);
						}
					}
				});

				builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						activityFinal.removeDialog(80);
					}
				});

				builder.setPositiveButton(R.string.context_opt_move, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Collects the workstep ids of the checked rows and opens the folder
						// picker with them under workstepIdArray. With nothing checked, the dialog
						// just closes.
						if(!selectedItems.isEmpty())
						{
							String[] workstepIdArray = new String[selectedItems.size()];

							int i = 0;
							for (Integer itemIndex : selectedItems)
							{
								String workstepId = docsInFolder.get(itemIndex).getWorkstepId();
								workstepIdArray[i] = workstepId;
								i++;
							}

							Bundle folderBundle = new Bundle();
							folderBundle.putStringArray("workstepIdArray", workstepIdArray);
							activityFinal.showDialog(78, folderBundle);
						}

						dialog.dismiss();
						activityFinal.removeDialog(80);
					}
				});

				dialog = builder.create();
				break;
			}

			case 82:
			{
				// Rename category dialog, which returns null without categories. onPrepareDialog
				// replaces the spinner adapter with one that leaves out the last category.
				if(FolderHandler.sFolderCategories == null)
					return null;

				builder.setTitle(res.getString(R.string.dialog_rename_foldercategory));

				LayoutInflater inflater = AppContext.getLayoutInflater(true);
				View dialogView = inflater.inflate(R.layout.dialog_folder_name, null);
				builder.setView(dialogView);

				Spinner spinner = (Spinner) dialogView.findViewById(R.id.dialog_folder_label);
				ArrayAdapter<String> catAdapter = new CategoryListAdapter(FolderHandler.sFolderCategories);
				catAdapter.setDropDownViewResource(R.layout.dialog_folder_name);
				spinner.setAdapter(catAdapter);

				builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			// Category picker for a folder. The title, the adapter and the item clicks are all set
			// in onPrepareDialog.
			case 81:
			{
				if(FolderHandler.sFolderCategories == null || FolderHandler.sFolderList == null)
					return null;

				ArrayList<String> categoryLabels = new ArrayList<String>(FolderHandler.sFolderCategories.getCategoryLabels());

				builder.setTitle("...");

				builder.setNeutralButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setItems(categoryLabels.toArray(new String[categoryLabels.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			case 83:
			{
				// Attachment type picker. Cancel and the back key stop autostepping when it is
				// running or paused, and skip removes the dialog and moves on to the next step.
				builder.setTitle(res.getString(R.string.dialog_attachment_type_title));
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepCanceled();

						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						AppContext.mCurrentActivity.removeDialog(83);

						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepNext();
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
							AutoSteppingHandler.autoStepCanceled();

						// Returning false lets the back key still close the dialog normally after
						// autostepping is canceled.
						return false;
					}
				});
				// The items shown here are replaced in onPrepareDialog, which may cut the list to
				// the first two types.
				builder.setItems(res.getStringArray(R.array.attachment_typeArray), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			case 84:
			{
				builder.setTitle(res.getString(R.string.dialog_attachment_mode_title))
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepCanceled();

						dialog.dismiss();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
							AutoSteppingHandler.autoStepCanceled();

						return false;
					}
				}).setSingleChoiceItems(R.array.attachment_modeArray, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The mode is looked up by position in the values array, so
						// attachment_modeValuesArray must list AttachMode names in the same order
						// as attachment_modeArray.
						AttachAndAppendHandler.mChosenAttachmentMode = AttachMode.valueOf(res.getStringArray(R.array.attachment_modeValuesArray)[which]);
						dialog.dismiss();

						// Image processing runs on a new thread. The progress dialog is removed in
						// finally whether or not it succeeded, and a failure shows the
						// file-cannot-be-loaded dialog.
						new Thread(() -> {
							try
							{
								AttachAndAppendHandler.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle), AppContext.mResources.getString(R.string.progressDialogAttachMessage));
								AttachAndAppendHandler.processImageFromIntent(false);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								DialogHandler.this.showGenericDialog(DialogType.FILE_CANNOT_BE_LOADED);
							}
							finally
							{
								AttachAndAppendHandler.removeProgressDialog();
							}
						}).start();
					}
				});

				dialog = builder.create();
				break;
			}

			case 85:
			{
				// Variant of the attachment picker that offers only the first two types, with the
				// same autostepping handling on cancel, skip and back.
				builder.setTitle(res.getString(R.string.dialog_attachment_type_title));
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepCanceled();

						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						AppContext.mCurrentActivity.removeDialog(85);

						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepNext();
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
							AutoSteppingHandler.autoStepCanceled();

						return false;
					}
				});
				// copyOfRange with 0 and 2 keeps entries 0 and 1 of the type array.
				builder.setItems(Arrays.copyOfRange(res.getStringArray(R.array.attachment_typeArray), 0, 2), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			case 113:
			{
				// Picture annotation type picker. onPrepareDialog installs the adapter and the
				// click handling.
				builder.setTitle(AppContext.mResources.getString(R.string.dialog_picture_annotation_type_title));
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepCanceled();

						dialog.dismiss();
					}
				});
				builder.setNeutralButton(R.string.skipText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						AppContext.mCurrentActivity.removeDialog(113);

						if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
							AutoSteppingHandler.autoStepNext();
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK && (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused))
							AutoSteppingHandler.autoStepCanceled();

						return false;
					}
				});
				builder.setItems(res.getStringArray(R.array.picture_annotation_typeArray), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			case 114:
				builder.setTitle(res.getString(R.string.error_generic));
				builder.setMessage(res.getString(R.string.error_outofpicturememory));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			case 115:
			{
				// Rotation dialog: a single-choice list picks the scope, and three image buttons
				// pick the angle of 270, 180 or 90.
				builder.setTitle(R.string.dialog_rotate_type_title);
				View rotateView = ((LayoutInflater) curActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_rotate_pages, null);
				builder.setView(rotateView);
				builder.setSingleChoiceItems(R.array.types_of_rotation, 0, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				// The button handlers need the created dialog to read the checked row, so they are
				// attached after create.
				dialog.setCanceledOnTouchOutside(true);

				// the first list entry rotates only the current page
				final Dialog rotateDialog = dialog;
				((ImageButton) rotateView.findViewById(R.id.rotateLeft)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Any row other than the first passes true. onPrepareDialog checks row 0
						// before each show, so the current page is the default scope.
						if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0)
							RotateDocumentHandler.sharedInstance().rotate(270, false);
						else
							RotateDocumentHandler.sharedInstance().rotate(270, true);

						rotateDialog.dismiss();
					}
				});
				((ImageButton) rotateView.findViewById(R.id.rotateHalf)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0)
							RotateDocumentHandler.sharedInstance().rotate(180, false);
						else
							RotateDocumentHandler.sharedInstance().rotate(180, true);

						rotateDialog.dismiss();
					}
				});
				((ImageButton) rotateView.findViewById(R.id.rotateRight)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (((AlertDialog) rotateDialog).getListView().getCheckedItemPosition() == 0)
							RotateDocumentHandler.sharedInstance().rotate(90, false);
						else
							RotateDocumentHandler.sharedInstance().rotate(90, true);

						rotateDialog.dismiss();
					}
				});
				break;
			}

			case 116:
				// The permissions dialog comes from PermissionsHandler and is prepared by its own
				// onPrepareDialog.
				return PermissionsHandler.sharedInstance().getPermissionsDialog();

			case 87:
			case 110:
			{
				// Folder added and folder renamed share one layout. Only the title depends on the
				// id; the message and the show-folder action come from onPrepareDialog.
				String dialogTitle = res.getString(id == 87 ? R.string.title_folder_added : R.string.title_folder_renamed);
				builder.setTitle(dialogTitle);
				builder.setMessage("");
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(R.string.show_folder, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();

				break;
			}

			case 88:
			{
				// Spectator password dialog. onPrepareDialog switches the title and message
				// according to the forgotPattern flag.
				builder.setTitle(res.getString(R.string.dialog_title_spectator_mode_forgot_password));
				builder.setMessage(res.getString(R.string.pref_hint_spectator_change_password));
				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.pref_title_spectator_set_password, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						LockPatternHandler.createPattern();
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;
			}

			case 12:
			{
				// Both buttons dismiss the dialog and commit pref_key_showinfoguide: false for the
				// negative button, true for the positive one.
				builder.setTitle(res.getString(R.string.dialog_infoguide_title));
				builder.setMessage(AppMembers.sInfoGuide);
				builder.setNegativeButton(R.string.dialog_infoguide_negativeButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// write in prefs not to show infoguide every start of application
						Editor edit = AppContext.mPreferences.edit();
						edit.putBoolean(res.getString(R.string.pref_key_showinfoguide), false);
						edit.commit();
					}
				});
				builder.setPositiveButton(R.string.dialog_infoguide_positiveButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// write in prefs to show infoguide every start of application
						Editor edit = AppContext.mPreferences.edit();
						edit.putBoolean(res.getString(R.string.pref_key_showinfoguide), true);
						edit.commit();
					}
				});
				dialog = builder.create();
				break;
			}

			case 76:
			{
				// Confirmation for clearing the recent document list. OK closes editors before
				// removing the link map file.
				builder.setTitle(R.string.opt_remove_recentlist_title);
				builder.setMessage(R.string.remove_documentlist_confirmation);
				builder.setPositiveButton(R.string.remove_documentlist, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
						WorkstepDocumentHandler.removeRecentWorkstepDocumentLinkMapFile(true);
					}
				});

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel goes through the document image activity's dismissDialog, which
						// hides the dialog but keeps it managed for later shows.
						AppContext.getDocumentImage().dismissDialog(76);
					}
				});

				dialog = builder.create();
				break;
			}

			// Password prompt for a protected PDF, shared by two ids. It cannot be canceled by
			// back, and both buttons are bound in onPrepareDialog.
			case 90:
			case 92:
				builder.setTitle(res.getString(R.string.dialog_title_password_required));
				builder.setMessage(res.getString(R.string.dialog_message_password_required));

				mDocumentPasswordEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));

				// The password input type masks the typed characters.
				mDocumentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mDocumentPasswordEditText.setPadding(editTextPadding, mDocumentPasswordEditText.getPaddingTop(), editTextPadding, mDocumentPasswordEditText.getPaddingBottom());
				builder.setView(mDocumentPasswordEditText);

				builder.setCancelable(false);

				builder.setNegativeButton(R.string.cancelText, null);
				builder.setPositiveButton(R.string.okText, null);

				dialog = builder.create();
				break;

			// Retry prompt after a wrong document password. onPrepareDialog prefills the rejected
			// password from the bundle.
			case 93:
				builder.setTitle(res.getString(R.string.dialog_title_password_required));
				builder.setMessage(res.getString(R.string.dialog_message_invalid_password));

				mDocumentPasswordInvalidEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));

				mDocumentPasswordInvalidEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mDocumentPasswordInvalidEditText.setPadding(editTextPadding, mDocumentPasswordInvalidEditText.getPaddingTop(), editTextPadding, mDocumentPasswordInvalidEditText.getPaddingBottom());
				builder.setView(mDocumentPasswordInvalidEditText);

				builder.setNegativeButton(R.string.cancelText, null);
				builder.setPositiveButton(R.string.try_again, null);

				dialog = builder.create();
				break;

			// These ids return dialogs built by other handlers. onPrepareDialog then calls each
			// one's own update method.
			case 94:
				return TransactionCodeHandler.getTransactionCodeDialog();

			case 95:
				return LoadBulkloadXMLHandler.getLoadBulkloadDialog();

			case 96:
				return SessionTimeOutHandler.getAuthentificationDialog();

			case 97:
				return AppLockHandler.getAuthentificationDialog();

			// Store hint. The negative button turns the hint off in preferences, and
			// onPrepareDialog rebinds the positive button to open the store.
			case 98:
				builder.setTitle(res.getString(R.string.dialog_show_app_in_store_title));
				builder.setMessage(res.getString(R.string.dialog_show_app_in_store_message, AppContext.mResources.getString(R.string.significant_app_name_standalone)));
				builder.setNegativeButton(R.string.dialog_infoguide_negativeButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						Editor edit = AppContext.mPreferences.edit();
						edit.putBoolean(res.getString(R.string.pref_key_show_app_in_store_add), false);
						edit.commit();
					}
				});

				builder.setPositiveButton(R.string.dialog_show_app_in_store_positiveButton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				break;

			// Workstep agreement shown in the device language, which is taken from
			// Locale.getDefault().getLanguage() as a code such as de or en.
			case 119:
			{
				builder.setTitle(res.getString(R.string.progressDialogAgreementTitle));
				Locale currentLocale = Locale.getDefault();
				String autoLanguage = currentLocale.getLanguage();
				String agreementTextForTransactionCodeInUserSelectedLanguage = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepAgreement.getAgreement(autoLanguage);
				builder.setMessage(agreementTextForTransactionCodeInUserSelectedLanguage);

				// Accepting removes the dialog and reports acceptance with an empty message.
				builder.setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
					AppContext.mCurrentActivity.removeDialog(119);
					WorkstepDocumentHandler.processWorkstepAgreement(true, "");
				});

				final Activity activityFinal = curActivity;
				// Rejecting opens the reject message dialog unless the agreement was already
				// processed, then removes this one.
				builder.setNegativeButton(R.string.dialog_workstep_rejectmessageinputTitle, (dialogInterface, which) -> {
					if(!WorkstepDocumentHandler.workstepAgreementAlreadyProcessed())
						activityFinal.showDialog(120);
					AppContext.mCurrentActivity.removeDialog(119);
				});

				// Cancel closes the document and also removes the progress dialog, so neither
				// stays on screen.
				builder.setNeutralButton(R.string.cancelText, (dialogInterface, which) -> {
					WorkstepDocumentHandler.closeCurrentDocument();
					AppContext.mCurrentActivity.removeDialog(119);
					AppContext.mCurrentActivity.removeDialog(55);
				});

				dialog = builder.create();
				// Neither outside taps nor back close the dialog, and the background is dimmed to
				// 0.95, so the document is barely visible behind the agreement.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				Window window = dialog.getWindow();
				if(window != null)
					window.setDimAmount(0.95f);

				break;
			}

			case 120:
			{
				// Reject message for the agreement. Cancel goes back to the agreement dialog, and
				// reject reports the typed message as not accepted.
				builder.setTitle(res.getString(R.string.dialog_workstep_rejectmessageinputTitle));
				builder.setMessage(res.getString(R.string.dialog_workstep_rejectmessageinputMessage));
				mRejectEditText = new EditText(new ContextThemeWrapper(curActivity, R.style.SignificantEditText));
				mRejectEditText.setPadding(editTextPadding, mRejectEditText.getPaddingTop(), editTextPadding, mRejectEditText.getPaddingBottom());
				builder.setView(mRejectEditText);

				final Activity activityFinal = curActivity;
				builder.setNegativeButton(R.string.cancelText, (dialogInterface, which) -> {
					activityFinal.showDialog(119);
					AppContext.mCurrentActivity.removeDialog(120);
				});

				builder.setPositiveButton(R.string.opt_reject_title, (dialogInterface, which) -> {
					// The message is read before the field is cleared, as in the workstep reject
					// dialog.
					String rejectMessage = mRejectEditText.getText().toString();
					mRejectText = null;
					mRejectEditText.setText(null);
					WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
					AppContext.mCurrentActivity.removeDialog(120);
					WorkstepDocumentHandler.processWorkstepAgreement(false, rejectMessage);
				});

				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				Window window = dialog.getWindow();
				if(window != null)
					window.setDimAmount(0.95f);

				break;
			}

			// Camera permission denied. The only button dismisses and opens the app's system
			// settings.
			case 117:
				builder.setTitle(res.getString(R.string.warning_generic));
				builder.setMessage(res.getString(R.string.dialog_permissions_camera_denied));
				builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						GeneralUtils.openSystemApplicationSettings();
					}
				});
				dialog = builder.create();
				break;

			case 118:
			{
				builder.setTitle(res.getString(R.string.permission_notGranted));
				builder.setMessage(res.getString(R.string.storage_permission_missingHint));
				builder.setPositiveButton(R.string.dialog_permissions_to_settings, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						GeneralUtils.openSystemApplicationSettings();
					}
				});
				dialog = builder.create();
				break;
			}

			case 122:
			{
				builder.setTitle(res.getString(R.string.permission_notGranted));
				builder.setMessage(res.getString(R.string.storage_download_permission_missingHint));
				builder.setPositiveButton(R.string.dialog_permissions_to_settings, (dialogInterface, which) -> {
					dialogInterface.dismiss();
					GeneralUtils.openSystemApplicationSettings();
				});
				dialog = builder.create();
				break;
			}

			// Bluetooth pairing hint. The positive button opens the system Bluetooth settings, and
			// AlertDialog closes the dialog after the click.
			case 101:
			{
				builder.setTitle(res.getString(R.string.signonphone_dialog_title_information));
				builder.setMessage(res.getString(R.string.signonphone_dialog_text_cannot_pair));

				final Activity activity = curActivity;

				builder.setPositiveButton(R.string.signonphone_dialog_button_to_settings, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent();
						i.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						activity.startActivity(i);
					}
				});

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setCancelable(true);

				dialog = builder.create();
				break;
			}

			case 102:
			{
				builder.setTitle(res.getString(R.string.signonphone_dialog_title_information));
				builder.setMessage(res.getString(R.string.signonphone_dialog_text_cannot_unpair));

				final Activity activity = curActivity;

				builder.setPositiveButton(R.string.signonphone_dialog_button_to_settings, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent();
						i.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						activity.startActivity(i);
					}
				});

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setCancelable(true);

				dialog = builder.create();
				break;
			}

			case 104:
			{
				builder.setTitle(res.getString(R.string.signonphone_dialog_title_information));
				builder.setMessage(res.getString(R.string.signonphone_dialog_text_not_paired));

				final Activity activity = curActivity;

				builder.setPositiveButton(R.string.signonphone_dialog_button_to_settings, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent();
						i.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						activity.startActivity(i);
					}
				});

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setCancelable(true);

				dialog = builder.create();
				break;
			}

			// This dialog comes from SOPAuthenticationHandler, and onPrepareDialog sets its state.
			case 106:
				return SOPAuthenticationHandler.sharedInstance().getAuthentificationDialog();

			case 105:
			{
				builder.setTitle(res.getString(R.string.error_generic));
				builder.setMessage(res.getString(R.string.signonphone_dialog_text_cannot_connect));

				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				dialog = builder.create();
				break;
			}

			case 103:
			{
				// The device to unpair comes from the bundle under unpair_device. Its display name
				// goes into the message, and OK sends the unpair request for it.
				SOPServerIdentifier sopServerIdentifier = b.getParcelable("unpair_device");

				builder.setTitle(res.getString(R.string.signonphone_dialog_title_unpair));
				builder.setMessage(res.getString(R.string.signonphone_dialog_text_unpair, sopServerIdentifier.getDisplayName()));

				builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SOPBluetoothCommunication.sharedInstance().sendUnPairRequest(sopServerIdentifier);
					}
				});

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				dialog = builder.create();
				break;
			}

			// License activation layout. The device list, the texts and both actions are filled in
			// onPrepareDialog from the license result in the bundle.
			case 75:
			{
				builder.setTitle(res.getString(R.string.opt_license_activation_title));
				final LayoutInflater inflater = AppContext.getLayoutInflater(true);
				builder.setView(inflater.inflate(R.layout.licenseactivation, null));

				builder.setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				builder.setPositiveButton(res.getString(R.string.activateText), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				dialog = builder.create();
				break;
			}

			default:
				break;
		}

		// Activity.showDialog shows nothing and returns false when this is null.
		return dialog;
	}

	// Runs before each show of a managed dialog: fills in text from b and replaces button or list
	// handlers. Handlers set on the Button views replace the builder's, so such a dialog stays
	// open until the code calls dismiss.
	public void onPrepareDialog(int id, Dialog dialog, final Bundle b)
	{
		// Every prepared dialog is cast to AlertDialog before the switch, so each id must produce
		// an AlertDialog or a subclass.
		final AlertDialog thisDialog = (AlertDialog) dialog;
		Resources res = AppContext.mResources;
		Activity curActivity = AppContext.mCurrentDialogActivity != null ? AppContext.mCurrentDialogActivity : AppContext.mCurrentActivity;

		// A button the builder never added comes back null, so each case uses only the buttons its
		// onCreateDialog case set.
		final Button positiveButton = thisDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button negativeButton = thisDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		final Button neutralButton = thisDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

		switch(id)
		{
			case 79:
			{
				// Worksteps named in workstepIdArray are resolved by id, and unknown ids are
				// skipped.
				ArrayList<WorkstepDocument> worksteps = new ArrayList<WorkstepDocument>();

				if (b.containsKey("workstepIdArray"))
				{
					String[] workstepIdArray = b.getStringArray("workstepIdArray");
					if (workstepIdArray != null)
						for (int i = 0; i < workstepIdArray.length; i++)
						{
							WorkstepDocument wsd = WorkstepDocumentHandler.findWorkstepDocumentById(workstepIdArray[i]);
							if (wsd != null)
								worksteps.add(wsd);
						}
				}

				final ArrayList<WorkstepDocument> documentsFinal = worksteps;

				Folder oldFolder;
				boolean createFolder;

				// A folder entry means rename, and that folder's index in the list must be greater
				// than zero or preparation stops. Without the entry a new folder is created.
				if (b.containsKey("folder"))
				{
					oldFolder = b.getParcelable("folder");

					int oldFolderIndex = FolderHandler.sFolderList.getFolderIndex(oldFolder);
					if (oldFolderIndex <= 0)
						return;

					createFolder = false;
				}
				else
				{
					oldFolder = null;
					createFolder = true;
				}

				// a folder to integrate takes the place of the old folder
				if (b.containsKey("integrateFolder"))
				{
					// With integrateFolder and no folder entry, OK creates the new folder and then
					// integrates the old one into it.
					oldFolder = b.getParcelable("integrateFolder");
					FolderHandler.sFolderList.getFolderIndex(oldFolder);
				}

				final Folder oldFolderFinal = oldFolder;

				// The category defaults to the last one, e.g. index 3 of four categories, unless
				// the old folder's category is found in the list.
				int folderCategoryPosition = FolderHandler.sFolderCategories.getSize() - 1;

				if(oldFolderFinal != null)
				{
					mFolderNameEditText.setText(oldFolderFinal.getName());
					int pos = FolderHandler.sFolderCategories.getIndex(oldFolderFinal.getCategory());

					if(pos >= 0)
						folderCategoryPosition = pos;
				}
				else
					mFolderNameEditText.setText(null);

				mFolderCategorySelection.setSelection(folderCategoryPosition);

				final boolean createNewFolder = createFolder;

				// An empty name keeps the dialog open. Otherwise the dialog closes and one of
				// three paths runs: integrate a folder, move the given worksteps, or just add the
				// folder.
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String folderNameString = mFolderNameEditText.getText().toString();

						if(TextUtils.isEmpty(folderNameString))
							return;

						thisDialog.dismiss();
						FolderCategory folderCategory = FolderHandler.sFolderCategories.get(mFolderCategorySelection.getSelectedItemPosition());

						if (createNewFolder)
						{
							if(FolderHandler.sFolderList == null)
								return;

							Folder targetFolder = new Folder(folderNameString, folderCategory);

							if(oldFolderFinal != null)
							{
								FolderHandler.addFolder(targetFolder, false);
								FolderHandler.integrateFolderInFolder(oldFolderFinal, targetFolder, true);
							}
							else if(!documentsFinal.isEmpty())
							{
								FolderHandler.addFolder(targetFolder, false);
								FolderHandler.moveWorkstepsToFolder(documentsFinal, targetFolder, true);
							}
							else
							{
								// Only the plain add passes true to addFolder. The other paths
								// pass false and give true to the integrate or move call that
								// follows.
								FolderHandler.addFolder(targetFolder, true);
								NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
							}
						}
						else
						{
							// The rename path updates both the name and the category of the
							// existing folder.
							FolderHandler.renameFolder(oldFolderFinal, folderNameString);
							FolderHandler.setFolderCategory(oldFolderFinal, folderCategory);
						}
					}
				});

				// Asks for the soft keyboard to be visible when the window shows.
				thisDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				break;
			}

			case 78:
			{
				if(FolderHandler.sFolderList == null)
					return;

				// Rebuilds the names with the new-folder entry last, matching the list
				// onCreateDialog built.
				ArrayList<String> folderNames = new ArrayList<String>(FolderHandler.sFolderList.getFolderNames());
				folderNames.add(res.getString(R.string.new_folder));

				ArrayList<WorkstepDocument> workstepsToMove = new ArrayList<WorkstepDocument>();

				Folder integrateFolder;
				int numDocs;
				String title;

				// Without workstepIdArray the dialog moves a whole folder given as
				// integrateFolder; with it, it moves the listed worksteps instead.
				if (!b.containsKey("workstepIdArray"))
				{
					if (!b.containsKey("integrateFolder"))
						return;

					integrateFolder = b.getParcelable("integrateFolder");

					if(integrateFolder == null)
						return;

					FolderHandler.getWorkstepsInFolder(integrateFolder);
					numDocs = FolderHandler.getNumberOfDocumentsInFolder(integrateFolder);
					// For zero or one document the title uses that workstep's name, or the folder
					// name when there is none, and the count is forced to 1.
					if(numDocs <= 1)
					{
						ArrayList<WorkstepDocument> docsInFolder = FolderHandler.getWorkstepsInFolder(integrateFolder);
						if(docsInFolder.isEmpty())
							title = getMaxSizedDialogTitleExtra(integrateFolder.getName(), MAX_DOCUMENT_LENGTH_IN_TITLE);
						else
						{
							if(docsInFolder.get(0) != null)
								title = getMaxSizedDialogTitleExtra(docsInFolder.get(0).mWorkstepName, MAX_DOCUMENT_LENGTH_IN_TITLE);
							else
								title = getMaxSizedDialogTitleExtra(integrateFolder.getName(), MAX_DOCUMENT_LENGTH_IN_TITLE);
						}

						numDocs = 1;
					}
					else
					{
						title = getMaxSizedDialogTitleExtra(integrateFolder.getName(), MAX_DOCUMENT_LENGTH_IN_TITLE);
					}
				}
				else
				{
					String[] workstepIdArray = b.getStringArray("workstepIdArray");

					if(workstepIdArray != null)
						for (int i = 0; i < workstepIdArray.length; i++)
						{
							WorkstepDocument wsd = WorkstepDocumentHandler.findWorkstepDocumentById(workstepIdArray[i]);
							if(wsd != null)
								workstepsToMove.add(wsd);
						}

					// One workstep puts its shortened name into the title. Several leave the title
					// text empty and let the count decide the plural form.
					if(workstepsToMove.size() == 1)
					{
						title = getMaxSizedDialogTitleExtra(workstepsToMove.get(0).mWorkstepName, MAX_DOCUMENT_LENGTH_IN_TITLE);
						numDocs = 1;
					}
					else
					{
						numDocs = workstepsToMove.size();
						title = "";
					}

					integrateFolder = null;
				}

				// Folders that the worksteps already sit in, plus the folder being moved, are
				// excluded as targets in the adapter. Each name is added once.
				ArrayList<String> excludedFolderNames = new ArrayList<String>();
				for (WorkstepDocument wsCheck : workstepsToMove)
				{
					Folder wsFolder = wsCheck != null ? wsCheck.mFolder : null;

					if(wsFolder != null && !excludedFolderNames.contains(wsFolder.getName()))
						excludedFolderNames.add(wsFolder.getName());
				}

				if(integrateFolder != null)
					excludedFolderNames.add(integrateFolder.getName());

				// numDocs selects the plural form and is also the first format argument, with
				// title second.
				thisDialog.setTitle(res.getQuantityString(R.plurals.dialog_move_to_folder, numDocs, numDocs, title));

				final ArrayList<String> folderNamesFinal = folderNames;
				final ArrayList<WorkstepDocument> worksteps = workstepsToMove;

				final Folder folderToMove = integrateFolder;
				final Activity activityFinal = curActivity;

				ListView folderList = thisDialog.getListView();
				FolderMoveListAdapter folderMoveListAdapter = new FolderMoveListAdapter(android.R.layout.simple_list_item_1, folderNames);
				folderMoveListAdapter.setExcludedFolderList(excludedFolderNames);
				folderList.setAdapter(folderMoveListAdapter);
				folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						thisDialog.dismiss();

						// The last position is the appended new-folder entry, e.g. position 3 of
						// four names. It opens the folder name dialog with the same bundle.
						if(position == folderNamesFinal.size() - 1)
						{
							activityFinal.showDialog(79, b);
						}
						else
						{
							// Moving listed worksteps takes precedence over integrating a folder.
							// The target is looked up by the displayed folder name.
							if(!worksteps.isEmpty())
							{
								Folder targetFolder = FolderHandler.sFolderList.getFolder(folderNamesFinal.get(position));
								FolderHandler.moveWorkstepsToFolder(worksteps, targetFolder, true);
							}
							else
							{
								Folder targetFolder = FolderHandler.sFolderList.getFolder(folderNamesFinal.get(position));
								FolderHandler.integrateFolderInFolder(folderToMove, targetFolder, true);
							}
						}
					}
				});
				break;
			}

			case 81:
			{
				// The category picker needs a folder in the bundle. Tapping a row assigns that
				// category and closes the dialog.
				if (FolderHandler.sFolderCategories == null || FolderHandler.sFolderList == null)
					return;

				Folder folder = null;

				if (b.containsKey("folder"))
					folder = b.getParcelable("folder");

				if (folder == null)
					return;

				thisDialog.setTitle(String.format(res.getString(R.string.title_set_category), folder.getName()));

				final ListView folderList = thisDialog.getListView();
				folderList.setAdapter(new CategoryListAdapter(FolderHandler.sFolderCategories));

				final Folder selectedFolder = folder;
				folderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						FolderHandler.setFolderCategory(selectedFolder, FolderHandler.sFolderCategories.get(position));
						thisDialog.dismiss();
					}
				});
				break;
			}

			case 82:
			{
				if(FolderHandler.sFolderCategories == null)
					return;

				// The views are looked up on the dialog, since their layout was inflated in
				// onCreateDialog.
				final EditText folderNameText = (EditText) dialog.findViewById(R.id.dialog_folder_name);
				Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_folder_label);

				ArrayList<FolderCategory> categories = new ArrayList<FolderCategory>(FolderHandler.sFolderCategories.getCategories());
				// Only the last category is dropped, so the remaining positions match the full
				// category list. With four categories, for example, the spinner shows indexes 0 to
				// 2.
				categories.remove(categories.size() - 1);
				FolderCategoryList folderCategories = new FolderCategoryList(categories);
				ArrayAdapter<String> catAdapter = new CategoryListAdapter(folderCategories);
				catAdapter.setDropDownViewResource(R.layout.dialog_folder_name);
				spinner.setAdapter(catAdapter);
				// Picking a category copies its label into the text field as the starting name.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						if(FolderHandler.sFolderCategories != null)
						{
							FolderCategory category = FolderHandler.sFolderCategories.get(position);
							folderNameText.setText(category.getLabel());
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

				final Spinner spinnerFinal = spinner;
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Exceptions during the rename are swallowed, and the dialog then stays
						// open.
						try
						{
							FolderCategory folderCategory = FolderHandler.sFolderCategories.get(spinnerFinal.getSelectedItemPosition());
							String category = folderNameText.getText().toString().trim();

							// A name that is blank after trimming keeps the dialog open.
							if(TextUtils.isEmpty(category))
								return;

							FolderHandler.renameFolderCategory(folderCategory, category);
							thisDialog.dismiss();
						}
						catch (Exception e)
						{

						}
					}
				});
				break;
			}

			case 71:
			{
				// The bundle size counts its entries, e.g. one templateToRemove key gives 1. A
				// null bundle gives 0, and OK then removes all templates.
				int sizeToDelete = b != null ? b.size() : 0;
				thisDialog.setMessage(res.getQuantityString(R.plurals.warning_template_delete, sizeToDelete));
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();

						if(b != null)
							TemplateHandler.removeTemplate(b.getString("templateToRemove"));
						else	//delete all templates from tablet
							TemplateHandler.removeAllTemplates();
					}
				});
				break;
			}

			case 109:
			{
				// The message gets the template name. With no definition in the bundle, OK does
				// nothing and the dialog stays open.
				final TemplateDefinition tempToCreate = b.getParcelable("templateToCreate");
				final String message = String.format(res.getString(R.string.dialog_template_confirm_create_message), tempToCreate != null ? tempToCreate.getTemplateName() : "");
				thisDialog.setMessage(message);

				final Activity activityFinal = curActivity;

				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if(tempToCreate != null)
						{
							thisDialog.dismiss();
							ArrayList<TemplateDefinition> templateDefinitions = new ArrayList<TemplateDefinition>();
							templateDefinitions.add(tempToCreate);
							TemplateHandler.processTemplatesFromIntent(templateDefinitions);
						}
					}
				});

				negativeButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						thisDialog.dismiss();
					}
				});

				// The neutral button returns to the naming dialog so a different template name can
				// be entered.
				neutralButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						thisDialog.dismiss();

						activityFinal.showDialog(72);
					}
				});
				break;
			}

			case 72:
			{
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// A blank name keeps the dialog open and only switches the drawer to the
						// template list.
						String value = mSaveAsTemplateEditText.getText().toString().trim();

						if (TextUtils.isEmpty(value))
						{
							NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TemplateList);
							return;
						}

						if (WorkstepDocumentHandler.mWorkstepDocument != null)
						{
							// The workstep's URL prefix is split into protocol, server, port and
							// path. A null result closes the dialog and shows a toast.
							Bundle urlPartsBundle = CheckString.splitUrlPre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, res.getString(R.string.pref_default_server4_url));

							if (urlPartsBundle == null)
							{
								thisDialog.dismiss();

								DialogHandler.this.showToastIfNotAlreadyShown(res.getString(R.string.dialog_export_send_filename_error), Toast.LENGTH_SHORT);
								return;
							}

							String protocol = urlPartsBundle.getString("protocol");
							String server = urlPartsBundle.getString("server");
							String portString = urlPartsBundle.getString("port");

							int port = 0;

							// A missing or empty port string leaves the port at 0.
							if (portString != null && portString.length() > 0)
								port = Integer.parseInt(portString);

							String path = urlPartsBundle.getString("path");

							String templateid = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();
							TemplateDefinition templateDefinition = new TemplateDefinition(protocol, server, port, path, templateid, value);

							((InputMethodManager) AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSaveAsTemplateEditText.getWindowToken(), 0);

							// An existing template with the same name leads to the confirmation
							// dialog instead of creating the template directly.
							if(TemplateHandler.sTemplatesList != null && !TemplateHandler.sTemplatesList.isEmpty())
							{
								Template template = (Template) TemplateHandler.sTemplatesList.getParcelable(value);

								if(template != null)
								{
									thisDialog.dismiss();

									Bundle templateatteandbundleBundle = new Bundle();
									templateatteandbundleBundle.putParcelable("templateToCreate", templateDefinition);
									curActivity.showDialog(109, templateatteandbundleBundle);
									return;
								}
							}

							ArrayList<TemplateDefinition> templateDefinitions = new ArrayList<TemplateDefinition>();
							templateDefinitions.add(templateDefinition);
							TemplateHandler.processTemplatesFromIntent(templateDefinitions);

							thisDialog.dismiss();
						}

						NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TemplateList);
					}
				});
				// The prefill uses the workstep label, falling back to the workstep name when the
				// label is blank. Without a document or workstep info, the field is emptied.
				String fileName = "";

				if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null)
				{
					if(CheckString.isNullOrEmptyOrOnlyWhiteSpace(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepLabel))
						fileName = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
					else
						fileName = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepLabel;

					mSaveAsTemplateEditText.setText(fileName);
				}
				else
					mSaveAsTemplateEditText.setText(fileName);

				thisDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				break;
			}

			case 73:
				// The message is formatted again because a cached dialog would still show the
				// previous template name.
				thisDialog.setMessage(String.format(res.getString(R.string.error_template_download), b.getString("template_")));
				break;

			case 74:
			{
				// When no template is found, the field and the button handler from onCreateDialog
				// are left unchanged.
				String templatename = b.getString("template_");
				if (TemplateHandler.sTemplatesList != null && !TemplateHandler.sTemplatesList.isEmpty())
				{
					Template template = (Template) TemplateHandler.sTemplatesList.getParcelable(templatename);

					// a null template is not (completely) downloaded yet
					if(templatename != null && !templatename.equals("") && template != null)
					{
						String filename = template.getName();

						if(filename == null)
							filename = "";

						mCreateFromTemplateEditText.setText(filename);
						// Moves the cursor to the end of the prefilled name.
						mCreateFromTemplateEditText.setSelection(filename.length());

						positiveButton.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								String value = mCreateFromTemplateEditText.getText().toString().trim();

								if(!TextUtils.isEmpty(value))
								{
									TemplateDefinition templateDefinition = TemplateDefinition.useTemplate(templatename, value);
									TemplateHandler.createDocumentFromTemplateDefinition(templateDefinition);
									thisDialog.dismiss();
								}
							}
						});
					}
				}
				break;
			}

			case 75:
			{
				// The client id combines email and device id. The email, URL prefix and license
				// result all come from the bundle.
				final String clientId = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
				final String email = b.getString("ActivationEmail");
				final String urlPre = b.getString("urlPre");
				final GetLicenseDetailsForUserResult result = b.getParcelable("licenseResult");
				String[] clientIdentifiers = result.getClientIdentifiers();

				TextView devicesInfo = (TextView) thisDialog.findViewById(R.id.lbl_devices_info);

				// A maximum of 0 or less takes the unlimited text, e.g. 2 devices with a maximum
				// of 5 use the limited text with 2 and 5, while a maximum of 0 uses the unlimited
				// text with 2.
				if (result.getMaxDevices() > 0)
					devicesInfo.setText(String.format(res.getString(R.string.license_device_info), clientIdentifiers.length, result.getMaxDevices()));
				else
					devicesInfo.setText(String.format(res.getString(R.string.license_device_info_unlimited), clientIdentifiers.length));

				((TextView) thisDialog.findViewById(R.id.lbl_account_info)).setText(res.getString(R.string.license_account));
				((TextView) thisDialog.findViewById(R.id.lbl_account_info_email)).setText(email);
				TextView activationInfo = (TextView) thisDialog.findViewById(R.id.lbl_activation_info);
				((TextView) thisDialog.findViewById(R.id.lbl_device_id)).setText(clientId);
				((TextView) thisDialog.findViewById(R.id.lbl_new)).setText(res.getString(R.string.device_new));

				List<LicenseDeviceRowItem> rowItems = new ArrayList<LicenseDeviceRowItem>();

				for (int i = 0; i < clientIdentifiers.length; i++)
					rowItems.add(new LicenseDeviceRowItem(clientIdentifiers[i]));

				ListView devicesList = (ListView) thisDialog.findViewById(R.id.lst_devices);
				LicenseListAdapter licenseListAdapter = new LicenseListAdapter(R.layout.dialog_license_row_item, rowItems);
				devicesList.setAdapter(licenseListAdapter);

				// Deactivating a row reads the same position from each parallel array of the
				// result, so those arrays must line up with getClientIdentifiers.
				licenseListAdapter.setListAdapterListener(new IListAdapterListener()
				{
					@Override
					public void onDeactivateSelected(Adapter adapter, int position)
					{
						String deviceId = result.getClientIdentifiers()[position];
						String product = result.getProductString()[position];
						String productVersion = result.getProductVersionString()[position];
						String productMaxReleaseDate = result.getProductMaxReleaseDate()[position];
						LicenseHandler.updateLicenseActiveState_v1(urlPre, email, deviceId, product, productVersion, productMaxReleaseDate, false);
						curActivity.dismissDialog(75);
					}

					@Override
					public void onRemoveSelected(ListAdapter adapter, int position)
					{
					}
				});

				// Activating registers this device with the app's product name, version and build
				// date, then dismisses the dialog.
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String productName = TransactionInformation.mNameProductName;
						String appVersion = SdkManager.getAppVersion();
						String appBuildDate = SdkManager.getAppBuildDate();
						LicenseHandler.updateLicenseActiveState_v1(urlPre, email, clientId, productName, appVersion, appBuildDate, true);
						curActivity.dismissDialog(75);
					}
				});

				// When the device count has reached a positive maximum, e.g. 3 of 3, the
				// activation text explains the limit and the activate button is made unclickable.
				if (clientIdentifiers.length >= result.getMaxDevices() && result.getMaxDevices() > 0)
				{
					activationInfo.setText(String.format(res.getString(R.string.license_activation_info), clientIdentifiers.length));
					positiveButton.setClickable(false);
				}
				else
					activationInfo.setText(res.getString(R.string.license_activation_new_device));

				break;
			}

			case 88:
			{
				// A bundle without forgotPattern counts as true.
				final boolean forgotPattern = b.containsKey("forgotPattern") ? b.getBoolean("forgotPattern") : true;
				if(forgotPattern)
				{
					thisDialog.setTitle(res.getString(R.string.dialog_title_spectator_mode_forgot_password));
					thisDialog.setMessage(res.getString(R.string.pref_hint_spectator_change_password));
				}
				else
				{
					thisDialog.setTitle(res.getString(R.string.pref_title_spectator_set_password));
					thisDialog.setMessage(res.getString(R.string.dialog_message_spectator_mode_password_not_set));
				}
				break;
			}

			case 115:
				// Row 0 is checked before each show, so rotation defaults to the current page.
				thisDialog.getListView().setItemChecked(0, true);
				break;

			case 116:
			{
				((PermissionsDialog) dialog).onPrepareDialog();
				break;
			}

			case 87:
			{
				// Needs the added folder in the bundle. The show-folder button dismisses the
				// dialog and scrolls to that folder.
				Folder addedFolder = null;

				if (b.containsKey("folder"))
					addedFolder = b.getParcelable("folder");

				if (addedFolder == null)
					return;

				thisDialog.setMessage(String.format(res.getString(R.string.dialog_folder_added), addedFolder.getName()));

				final Folder finalBundleAddedFolder = addedFolder;
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();
						FolderHandler.scrollToFolder(finalBundleAddedFolder);
					}
				});
				break;
			}

			case 110:
			{
				Folder renamedFolder = null;

				if (b.containsKey("folder"))
					renamedFolder = b.getParcelable("folder");

				if (renamedFolder == null)
					return;

				// The message is formatted with the old name from folderName and the folder's new
				// name.
				thisDialog.setMessage(String.format(res.getString(R.string.dialog_folder_rename), b.getString("folderName"), renamedFolder.getName()));

				final Folder finalBundleRenamedFolder = renamedFolder;
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();
						FolderHandler.scrollToFolder(finalBundleRenamedFolder);
					}
				});
				break;
			}

			case 107:
			{
				final Folder folder2Remove = b.getParcelable("folder");
				// delete_also_folder chooses between the clear message and the delete message, and
				// OK passes the same flag to removeFolder.
				final boolean alsoDeleteFolder = b.getBoolean("delete_also_folder");

				if (folder2Remove == null)
					break;

				if (!alsoDeleteFolder)
					thisDialog.setMessage(String.format(res.getString(R.string.warning_folder_clear), folder2Remove.getName()));
				else
					thisDialog.setMessage(String.format(res.getString(R.string.warning_folder_delete), folder2Remove.getName()));

				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();
						FolderHandler.removeFolder(folder2Remove, alsoDeleteFolder, false);
					}
				});
				break;
			}

			case 108:
			{
				// Delete is bound to the WorkstepSyncState in the bundle. Without one, OK keeps
				// the null handler from onCreateDialog.
				final WorkstepSyncState ws = b.getParcelable("processingWorkstepDocument");

				if (ws == null)
					break;

				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();
						WorkstepListenerHandler.removeWorkstepSelected(ws);
					}
				});

				break;
			}

			case 106:
				((AuthentificationDialog) thisDialog).setDialogState(AuthentificationDialogType.SignOnPhoneAuthentifcation);
				break;

			case 52:
			{
				// Refresh discards the local copy and reloads the workstep from its server into
				// the same folder.
				final WorkstepDocument workstepDocument = b.getParcelable("processingWorkstepDocument");

				final WorkstepDocument finalPositiveButtonDocument = workstepDocument;
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();

						// Without a parsable URL prefix nothing is reloaded and the local workstep
						// is kept.
						Bundle urlPartsBundle = CheckString.splitUrlPre(finalPositiveButtonDocument.mURLpre, AppContext.mResources.getString(R.string.pref_default_server4_url));
						if (urlPartsBundle == null)
							return;

						WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(finalPositiveButtonDocument);

						WorkstepDocument wsd = finalPositiveButtonDocument;

						// Cached info, images, rectangles, annotations and offline files are
						// cleared, so the reload starts from empty state.
						wsd.mWorkstepInfo = null;
						wsd.mGetAllImageDocIds = true;
						wsd.mBitmapRefVector = null;
						wsd.removeOldOfflineFiles();
						wsd.mOfflineFilenames.clear();
						wsd.mImagesDownloadCompleted = false;
						wsd.mHasAnyImageDocIdLoaded = false;
						wsd.mRects = new ArrayList<>();
						wsd.mPictureRects = new ArrayList<>();
						wsd.mReadingRects = new ArrayList<>();
						wsd.setTextAnnotations(new ArrayList<>());
						wsd.reset(true, true);


						String protocol = urlPartsBundle.getString("protocol");
						String server = urlPartsBundle.getString("server");

						String portString = urlPartsBundle.getString("port");

						int port = 0;

						// A port that fails to parse leaves the port at 0.
						try
						{
							if (portString != null && !portString.isEmpty())
								port = Integer.parseInt(portString);
						}
						catch (Exception e)
						{
						}

						String path = urlPartsBundle.getString("path");
						ArrayList<String> workstepIdOnServer = new ArrayList<String>();
						workstepIdOnServer.add(wsd.getWorkstepIdOnServer());
						ArrayList<Folder> targetFolder = new ArrayList<Folder>();
						targetFolder.add(wsd.mFolder);
						WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(workstepIdOnServer, targetFolder, server, port, protocol, path, false);

						// The screen is reloaded only when the refreshed workstep is the one
						// currently open.
						if(WorkstepDocumentHandler.mWorkstepDocument != null && wsd.getWorkstepId().equals(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()))
						{
							WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
						}
					}
				});
				break;
			}

			case 54:
			{
				// Delete removes the workstep and sync syncs it. Syncable worksteps get the
				// unsynced warning with the sync button; all others get the plain delete warning
				// without it.
				final WorkstepDocument wsd = b.getParcelable("processingWorkstepDocument");

				if (wsd != null)
				{
					final WorkstepDocument wsdCopy = wsd;

					positiveButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							thisDialog.dismiss();
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(wsdCopy);
						}
					});


					neutralButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							thisDialog.dismiss();
							WorkstepDocumentHandler.syncWorkstepDocument(wsdCopy, true, true);
						}
					});


					if (wsd.isSyncable())
					{
						thisDialog.setMessage(res.getString(R.string.warning_workstep_unsynced));
						neutralButton.setVisibility(View.VISIBLE);
					}
					else
					{
						thisDialog.setMessage(res.getString(R.string.warning_workstep_delete));
						neutralButton.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 60:
			{
				// Removes the padding of the container around the combo box layout, so the layout
				// sits flush with the dialog edges.
				final View rootView = dialog.findViewById(R.id.comboboxDialogView);

				if (rootView != null)
				{
					ViewGroup parent = (ViewGroup) rootView.getParent();

					if (parent != null)
					{
						parent.setPadding(0, 0, 0, 0);
					}
				}
				break;
			}

			case 23:
				// Restores the reject text kept over a configuration change.
				if (mRejectText != null)
					mRejectEditText.setText(mRejectText);
				break;

			case 64:
			{
				// The mode from save4Mode selects the title and message below.
				DocumentContentNeeded4 documentContentNeeded4 = (DocumentContentNeeded4) b.getSerializable("save4Mode");

				EvberelBoolean overrideExistingFile = EvberelBoolean.True;

				try
				{
					// The catch keeps True when the stored value is not an EvberelBoolean.
					overrideExistingFile = (EvberelBoolean) b.getSerializable("overrideExistingFile");
				}
				catch (Exception e)
				{

				}

				if (documentContentNeeded4 == DocumentContentNeeded4.SaveOnly)
				{
					thisDialog.setTitle(res.getString(R.string.progressDialogSaveTitle));

					String filePath = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly();

					// When the path starts with this prefix, substring(20) removes exactly it,
					// e.g. /storage/emulated/0/Documents/ becomes Documents/.
					if(filePath.contains("/storage/emulated/0/"))
						filePath = filePath.substring(20);

					String documentName = String.format(res.getString(R.string.progressDialogSaveMessage), filePath);
					thisDialog.setMessage(documentName);
				}
				else if (documentContentNeeded4 == DocumentContentNeeded4.Save4Send)
				{
					thisDialog.setTitle(res.getString(R.string.progressDialogSendTitle));

					if (b.getBoolean("isEnvelope"))
						thisDialog.setMessage(res.getString(R.string.progressDialogSendMessageEnvelope));
					else
						thisDialog.setMessage(res.getString(R.string.progressDialogSendMessage));
				}
				else if (documentContentNeeded4 == DocumentContentNeeded4.Save4OpenWith)
				{
					thisDialog.setTitle(res.getString(R.string.progressDialogOpenWithTitle));
					thisDialog.setMessage(res.getString(R.string.progressDialogOpenWithMessage));
				}
				else if (documentContentNeeded4 == DocumentContentNeeded4.Save4ViewIn)
				{
					thisDialog.setTitle(res.getString(R.string.progressDialogViewInTitle));
					thisDialog.setMessage(res.getString(R.string.progressDialogViewInMessage));
				}

				final DocumentContentNeeded4 documentContentNeeded4Final = documentContentNeeded4;
				final EvberelBoolean overrideExistingFileFinal = overrideExistingFile;

				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (WorkstepDocumentHandler.mWorkstepDocument == null)
						{
							thisDialog.dismiss();
							return;
						}

						// A blank name keeps the dialog open. Otherwise the field and the saved
						// text are cleared before the filename is prepared and content generation
						// starts.
						String fileName = mDocumentExportFilenameEditText.getText().toString().trim();

						if (TextUtils.isEmpty(fileName))
							return;

						mDocumentExportFilenameEditText.setText(null);
						mDocumentExportFilenameText = null;
						fileName = WorkstepDocumentHandler.mWorkstepDocument.prepareProcessedPdfFilename(fileName);
						WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(fileName);

						WorkstepDocumentHandler.genericGetDocumentContent_v1(documentContentNeeded4Final, overrideExistingFileFinal);

						thisDialog.dismiss();
					}
				});

				// Text kept over a configuration change wins. Otherwise envelopes from templates
				// use the workstep name, except for open-with and view-in, and everything else
				// uses the processed filename.
				if (mDocumentExportFilenameText != null && mDocumentExportFilenameText.length() > 0)
				{
					mDocumentExportFilenameEditText.setText(mDocumentExportFilenameText);
				}
				else
				{
					if (b.getBoolean("isEnvelope") && b.getBoolean("isFromTemplate") && documentContentNeeded4 != DocumentContentNeeded4.Save4OpenWith && documentContentNeeded4 != DocumentContentNeeded4.Save4ViewIn)
						mDocumentExportFilenameEditText.setText(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName);
					else
						mDocumentExportFilenameEditText.setText(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
				}

				// show the filename without the pdf extension
				if (mDocumentExportFilenameEditText.getText() != null || mDocumentExportFilenameEditText.getText().toString().equals(""))
				{
					String filename = mDocumentExportFilenameEditText.getText().toString();

					// Only a .pdf after the first character is cut, e.g. contract.pdf becomes
					// contract, while a name that is exactly .pdf is kept.
					int extensionStart = filename.lastIndexOf(".pdf");
					if (extensionStart > 0)
					{
						filename = filename.substring(0, extensionStart);
					}

					mDocumentExportFilenameEditText.setText(filename);
				}
				break;
			}

			case 119:
			{
				thisDialog.setTitle(res.getString(R.string.progressDialogAgreementTitle));
				Locale currentLocale = Locale.getDefault();
				String autoLanguage = currentLocale.getLanguage();
				// The agreement text is refreshed for the device language before each show.
				String agreementTextForTransactionCodeInUserSelectedLanguage = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepAgreement.getAgreement(autoLanguage);
				thisDialog.setMessage(agreementTextForTransactionCodeInUserSelectedLanguage);
				break;
			}

			case 68:
			{
				thisDialog.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle), AppMembers.sWebService.getURLpre()));

				String username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
				String password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
				View authlayout = ((LayoutInflater) curActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serverauthentication, null);
				((EditText) authlayout.findViewById(R.id.serverusername_dialog)).setText(username);
				((EditText) authlayout.findViewById(R.id.serverpassword_dialog)).setText(password);

				// The task id and the PDF come from the bundle, and both buttons use them.
				final String taskIdServerAuthError = b.getString("asyncTaskId");
				final PDFDocument pdfToUpload = b.getParcelable("pdfDocument");

				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_url), res.getString(R.string.pref_default_server4_url));

						String usernameFromDialog = null;
						EditText editText = (EditText) thisDialog.findViewById(R.id.serverusername_dialog);

						if(editText != null)
							usernameFromDialog = editText.getText().toString();

						String passwordFromDialog = null;
						editText = (EditText) thisDialog.findViewById(R.id.serverpassword_dialog);

						if(editText != null)
							passwordFromDialog = editText.getText().toString();

						ConfigChangeAwareAsyncTask asyncTask = ThreadPool.sharedInstance().getFromQueue(taskIdServerAuthError);

						WorkstepDocument wsdToBeReuploaded = null;

						// Only a task that carries a workstep gets the credentials stored on that
						// workstep.
						if(asyncTask != null && asyncTask.mWorkstepDocument != null)
							wsdToBeReuploaded = asyncTask.mWorkstepDocument;

						boolean checked = ((CheckBox) thisDialog.findViewById(R.id.checkBoxSave)).isChecked();

						SIGNificantLog.d("DocumentImage, onCreateDialog, DIALOG_ServerAuthenticationRequiredError, username vom dialog: " + usernameFromDialog +
								", save-checkbox: " + checked);

						if(wsdToBeReuploaded != null)
						{
							// saves username and password in the workstepdocument (not in the preferences)
							wsdToBeReuploaded.mServerUsername = usernameFromDialog;
							wsdToBeReuploaded.mServerPassword = passwordFromDialog;

							// An unchecked save box ties the credentials to the current session
							// id; a checked one leaves that binding null.
							if (checked)
								wsdToBeReuploaded.mUseCredentialsOnlyInSessionId = null;
							else
								wsdToBeReuploaded.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;

							WorkstepDocument wsd = WorkstepDocumentHandler.mWorkstepDocument;

							// The open workstep is saved from the view at its current page; any
							// other workstep is saved straight to file.
							if (wsdToBeReuploaded == wsd)
							{
								SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = wsd.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
								WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());
							}
							else
								WorkstepDocumentHandler.saveWorkstepDocument2File(wsdToBeReuploaded, false);
						}

						// A checked save box also writes the credentials to preferences before the
						// headers are set.
						if (checked)
						{
							Editor edit = AppContext.mPreferences.edit();
							edit.putString(res.getString(R.string.pref_key_server_username), usernameFromDialog);
							edit.putString(res.getString(R.string.pref_key_server_password), passwordFromDialog);
							edit.commit();

							WebService.setAuthInRequestHeaderProperties(AppMembers.sWebService.getURLpre(), usernameFromDialog, passwordFromDialog, wsdToBeReuploaded, true);
						}
						else
							WebService.setAuthInRequestHeaderProperties(AppMembers.sWebService.getURLpre(), usernameFromDialog, passwordFromDialog, wsdToBeReuploaded, false);

						if (asyncTask != null && asyncTask.getWebService() != null)
							asyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);

						// The shared web service gets the new headers too, not only the task that
						// asked for credentials.
						AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);


						// resume all tasks waiting for credentials
						if (asyncTask != null)
							asyncTask.setWaitingForCredentials(false);

						// Every queued task waiting for credentials gets the new headers and is
						// released, and then the pool starts the queued tasks.
						for (ConfigChangeAwareAsyncTask configChangeAwareAsyncTask : ThreadPool.sharedInstance().getTasksQueued())
						{
							if(configChangeAwareAsyncTask.isWaitingForCredentials() && configChangeAwareAsyncTask.getWebService() != null)
							{
								configChangeAwareAsyncTask.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(SdkManager.sharedInstance().getRequestHeaderProperties(), AppMembers.sCustomQueryParams);
								configChangeAwareAsyncTask.setWaitingForCredentials(false);
							}
						}

						ThreadPool.sharedInstance().startTasks();
						thisDialog.dismiss();
					}
				});

				negativeButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Workstep could not be uploaded - remove all hashmap-objects
						ConfigChangeAwareAsyncTask asyncTask = ThreadPool.sharedInstance().getFromQueue(taskIdServerAuthError);
						// Cancel fails the upload: hash map entries are removed, the PDF is reset
						// for another attempt, sync states go to error, the workstep is removed,
						// and all tasks waiting for credentials are dropped.
						if (asyncTask != null)
							WorkstepDocumentHandler.removeDocumentFromHashMaps(asyncTask.mTaskID, asyncTask.mSyncStateId);

						// upload failed, reset so the creation may be started again
						if (pdfToUpload != null)
							pdfToUpload.resetAfterUploadFailed();

						// mark the workstep as failed...
						if (asyncTask != null)
							SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(asyncTask.mSyncStateId, SyncState.error);

						if (asyncTask != null && asyncTask.mWorkstepDocument != null)
						{
							SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(asyncTask.mWorkstepDocument.getWorkstepId(), SyncState.error);
							WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(asyncTask.mWorkstepDocument, false);
						}

						DocumentImage.updateGlobalSyncState();

						NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
						ThreadPool.sharedInstance().removeWaitingForCredentialsTasksFromQueue();
						if (asyncTask != null)
							GeneralUtils.removeAsyncWebServiceTask(asyncTask);

						thisDialog.dismiss();
					}
				});
				break;
			}

			case 69:
			{
				if (DocumentImage.sCurAsyncTask == null)
					break;

				// Only the title is refreshed here. The credential buttons were already bound in
				// onCreateDialog.
				thisDialog.setTitle(String.format(res.getString(R.string.dialog_server_credentialsTitle), DocumentImage.sCurAsyncTask.getWebService().getURLpre()));

				String username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
				String password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
				View authlayout = ((LayoutInflater) curActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serverauthentication, null);
				((EditText) authlayout.findViewById(R.id.serverusername_dialog)).setText(username);
				((EditText) authlayout.findViewById(R.id.serverpassword_dialog)).setText(password);
				break;
			}

			case 98:
			{
				positiveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						thisDialog.dismiss();

						String packageName = null;

						// The package name defaults to the app's product name when the bundle has
						// none.
						if (b.containsKey("storePackageName"))
							packageName = b.getString("storePackageName");

						if (TextUtils.isEmpty(packageName))
							packageName = AppContext.getProductName();

						String link_pre_marketapp = "market://details?id=";
						String link_pre = "https://play.google.com/store/apps/details?id=";

						try
						{
							// Launches the store app's URL handler for the package, and falls back
							// to a browser view intent if that activity is not found. When the
							// store app has no launch intent, no store page is opened.
							Intent intent = AppContext.mContext.getPackageManager().getLaunchIntentForPackage("com.android.vending");
							ComponentName cn = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
							if(intent != null)
							{
								intent.setComponent(cn);
								intent.setData(Uri.parse(link_pre_marketapp + packageName));
								curActivity.startActivity(intent);
							}
						}
						catch (ActivityNotFoundException anfe)
						{
							curActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link_pre + packageName)));
						}

						// don't show the store hint again
						Editor edit = AppContext.mPreferences.edit();
						edit.putBoolean(res.getString(R.string.pref_key_show_app_in_store_add), false);
						edit.commit();
					}
				});
				
				break;
			}

			case 91:
			{
				LicenseDialog licenseDialog = (LicenseDialog) dialog;
				// updateStatus refreshes the license dialog before each show.
				licenseDialog.updateStatus();
				break;
			}

			case 94:
				((TransactionCodeDialog) thisDialog).updateDialogView();
				break;

			case 95:
				((LoadBulkloadXMLDialog) thisDialog).updateDialogViewFromSharedPrefs();
				break;

			// These ids reuse AuthentificationDialog, each with a different state.
			case 96:
				((AuthentificationDialog) thisDialog).setDialogState(AuthentificationDialogType.SessionAuthentification);
				break;

			case 97:
				((AuthentificationDialog) thisDialog).setDialogState(AuthentificationDialogType.AppSessionAuthentification);
				break;

			case 90:
			{

				// The invalid flag switches both the message and the OK text, e.g. true gives the
				// invalid-password message and a try-again button.
				String taskId = b.getString("asyncTaskId");

				boolean passwordInvalid = b.containsKey("client_password_invalid") && b.getBoolean("client_password_invalid");

				thisDialog.setMessage(AppContext.mResources.getString(passwordInvalid ? R.string.dialog_message_invalid_password : R.string.dialog_message_password_required));

				Button db = thisDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				db.setText(AppContext.mResources.getString(passwordInvalid ? R.string.try_again : R.string.okText));
				db.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The task must be a ConfigChangeAwareCreateWorkstepAsyncTask. The typed
						// password is set on its PDF, its call switches to the
						// upload-with-password variant, and the pool restarts it.
						ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool.sharedInstance().get(taskId);
						if(task != null)
						{
							task.mPDFDocument.mDocumentPassword = mDocumentPasswordEditText.getText().toString();
							task.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUploadWithPassword;
							task.setWaitingForCredentials(false);
							ThreadPool.sharedInstance().startTasks();
						}
						mDocumentPasswordEditText.setText(null);
						thisDialog.dismiss();
					}
				});

				Button dbn = thisDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				dbn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Cancel marks the task's sync state as error, shows the sync list, and
						// removes the task from the pool.
						ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool.sharedInstance().get(taskId);
						if(task != null)
						{
							SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(task.mSyncStateId, SyncState.error);
							DocumentImage.updateGlobalSyncState();
							NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
							ThreadPool.sharedInstance().remove(task.mTaskID);
							GeneralUtils.removeAsyncWebServiceTask(task);
						}
						thisDialog.dismiss();
					}
				});
				break;
			}

			case 92:
			{

				// The password goes to prepareAdhocWorkstepCreation along with the PDF and the
				// additional parameters from the bundle. Both buttons clear the field afterwards.
				final PDFDocument pdfDocument = b.getParcelable("pdfDocument");
				final Bundle finalAdditionalParams = b.getBundle("additionalParams");
				if(mDocumentPasswordEditText != null)
				{
					mDocumentPasswordEditText.requestFocus();
					thisDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}


				Button db = thisDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				db.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfDocument, mDocumentPasswordEditText.getText().toString(), true, true, finalAdditionalParams);
						mDocumentPasswordEditText.setText(null);
						thisDialog.dismiss();
					}
				});

				Button dbn = thisDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				dbn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mDocumentPasswordEditText.setText(null);
						thisDialog.dismiss();
					}
				});
				break;
			}

			case 93:
			{

				final PDFDocument pdfDocument = b.getParcelable("pdfDocument");
				final Bundle finalAdditionalParams = b.getBundle("additionalParams");
				if(mDocumentPasswordInvalidEditText != null)
				{
					mDocumentPasswordInvalidEditText.requestFocus();
					// The rejected password from the bundle is shown again so it can be edited.
					String passwordFromIntent = b.getString("invalidPassword");
					mDocumentPasswordInvalidEditText.setText(passwordFromIntent);
					thisDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}


				Button db = thisDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				db.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						WorkstepDocumentHandler.prepareAdhocWorkstepCreation(pdfDocument, mDocumentPasswordInvalidEditText.getText().toString(), true, true, finalAdditionalParams);
						mDocumentPasswordInvalidEditText.setText(null);
						thisDialog.dismiss();
					}
				});

				Button dbn = thisDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				dbn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mDocumentPasswordInvalidEditText.setText(null);
						thisDialog.dismiss();
					}
				});
				break;
			}

			case 113:
			{
				// Clears checks left over from the previous show.
				for (int i = 0; i < thisDialog.getListView().getCount(); i++)
					thisDialog.getListView().setItemChecked(i, false);

				String clickedTaskId = b != null ? b.getString("clickedTaskId") : null;

				// The skip button's visibility depends on the clicked task id, which may be null.
				neutralButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(clickedTaskId));

				String[] pictureAnnotationTypes = res.getStringArray(R.array.picture_annotation_typeArray);

				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(curActivity, android.R.layout.select_dialog_singlechoice, android.R.id.text1, pictureAnnotationTypes);
				thisDialog.getListView().setAdapter(arrayAdapter);

				thisDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// The position maps straight onto PictureAnnotationType.values(), so the
						// array must list the types in enum order.
						PictureAnnotationHandler.mChosenPictureAnnotationType = PictureAnnotationType.values()[position];

						thisDialog.dismiss();

						// The picture intent starts only when a document is open and the current
						// page index is valid.
						if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0)
						{
							PictureAnnotationHandler.startWorkstepImageIntent(null, null, PictureAnnotationHandler.mChosenPictureAnnotationType);
						}
					}
				});
				break;
			}

			case 83:
			{
				for (int i = 0; i < thisDialog.getListView().getCount(); i++)
					thisDialog.getListView().setItemChecked(i, false);

				boolean attachmentAllowed = true;
				String clickedTaskId = null;

				if(b != null)
				{
					clickedTaskId = b.getString("clickedTaskId");
					// A bundle without attachmentAllowed reads false and cuts the list to the
					// first two types. Only a null bundle keeps all types.
					attachmentAllowed = b.getBoolean("attachmentAllowed");
				}

				String[] attachmentTypes = res.getStringArray(R.array.attachment_typeArray);

				if(!attachmentAllowed)
					attachmentTypes = Arrays.copyOfRange(attachmentTypes, 0, 2);

				final String finalClickedTaskId = clickedTaskId;

				neutralButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(clickedTaskId));

				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(curActivity, android.R.layout.select_dialog_singlechoice, android.R.id.text1, attachmentTypes);

				thisDialog.getListView().setAdapter(arrayAdapter);

				thisDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// The type is looked up by position in the values array, which must follow
						// the display array's order.
						AttachAndAppendHandler.mChosenAttachmentType = AttachType.valueOf(res.getStringArray(R.array.attachment_typeValuesArray)[position]);

						thisDialog.dismiss();

						if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0)
						{
							if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.CAMERA)
							{
								// With a clicked task the intent is tied to that task; without
								// one, SdkManager opens the camera, gallery or file picker itself.
								if(finalClickedTaskId != null)
									AttachAndAppendHandler.startWorkstepImageIntent(finalClickedTaskId, null, AttachType.CAMERA, -1);
								else
									SdkManager.sharedInstance().openCamera();
							}
							else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.GALLERY)
							{
								if(finalClickedTaskId != null)
									AttachAndAppendHandler.startWorkstepImageIntent(finalClickedTaskId, null, AttachType.GALLERY, -1);
								else
									SdkManager.sharedInstance().openGallery(null);
							}
							else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.FILE)
							{
								if(finalClickedTaskId != null)
								{
									// File handling runs on a new thread, with a progress dialog
									// shown before it and removed after it.
									Thread mThread = new Thread(() -> {
										AttachAndAppendHandler.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle), AppContext.mResources.getString(R.string.progressDialogAttachMessage));
										AttachAndAppendHandler.startWorkstepFileIntent(finalClickedTaskId, null, -1, false);
										AttachAndAppendHandler.removeProgressDialog();
									});
									mThread.start();
								}
								else
									SdkManager.sharedInstance().openFile(null);
							}
						}
					}
				});
				break;
			}

			case 84:
			{
				thisDialog.setTitle(res.getString(R.string.dialog_attachment_mode_title));

				for (int i = 0; i < thisDialog.getListView().getCount(); i++)
				{
					thisDialog.getListView().setItemChecked(i, false);
				}
				break;
			}

			case 85:
			{
				thisDialog.setTitle(res.getString(R.string.dialog_attachment_mode_title));

				for (int i = 0; i < thisDialog.getListView().getCount(); i++)
				{
					thisDialog.getListView().setItemChecked(i, false);
				}

				String[] attachmentTypes = Arrays.copyOfRange(res.getStringArray(R.array.attachment_typeArray), 0, 2);
				String clickedTaskId = b != null ? b.getString("clickedTaskId") : null;

				neutralButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(clickedTaskId));

				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(curActivity, android.R.layout.select_dialog_singlechoice, android.R.id.text1, attachmentTypes);
				thisDialog.getListView().setAdapter(arrayAdapter);

				thisDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Positions map into the first two value strings, matching the two labels
						// shown.
						String[] attachmentTypes = Arrays.copyOfRange(res.getStringArray(R.array.attachment_typeValuesArray), 0, 2);

						AttachAndAppendHandler.mChosenAttachmentType = AttachType.valueOf(attachmentTypes[position]);

						thisDialog.dismiss();

						String clickedTaskId = null;
						if(b != null)
							clickedTaskId = b.getString("clickedTaskId");

						if (WorkstepDocumentHandler.mWorkstepDocument != null && AppMembers.sDocumentView.getCurrentItem() >= 0)
						{
							if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.CAMERA)
							{
								// Without a clicked task, nothing starts from this dialog.
								if(clickedTaskId != null)
								{
									AttachAndAppendHandler.startWorkstepImageIntent(clickedTaskId, null, AttachType.CAMERA, -1);
								}
							}
							else if (AttachAndAppendHandler.mChosenAttachmentType == AttachType.GALLERY)
							{
								if(clickedTaskId != null)
								{
									AttachAndAppendHandler.startWorkstepImageIntent(clickedTaskId, null, AttachType.GALLERY, -1);
								}
							}
						}
					}
				});
				break;
			}

			default:
				break;
		}
	}
	
	// Forces a rebuild: removeDialog discards the cached dialog, and showDialog then creates and
	// prepares it again with b. When noRefresh is set, it does nothing and returns false.
	public static boolean refreshAlertDialog(int id, boolean noRefresh, Bundle b)
	{
		Activity curActivity = AppContext.mCurrentDialogActivity != null ? AppContext.mCurrentDialogActivity : AppContext.mCurrentActivity;

		if (noRefresh)
			return false;

		curActivity.removeDialog(id);

		// Without a bundle the plain showDialog overload is used, so onPrepareDialog receives no
		// arguments for this show.
		if (b != null)
			curActivity.showDialog(id, b);
		else
			curActivity.showDialog(id);

		return true;
	}

	// Saves the reject text and the export filename under mRejectText and exportFileName.
	// onLastDocumentViewData reads the same keys back.
	public void onRetainCustomNonConfigurationInstance(HashMap<String, Object> map)
	{
		if (mRejectEditText != null && mRejectEditText.getText().toString() != null)
			map.put("mRejectText", mRejectEditText.getText().toString());

		if (mDocumentExportFilenameEditText != null && mDocumentExportFilenameEditText.getText().toString() != null)
			map.put("exportFileName", mDocumentExportFilenameEditText.getText().toString());
	}

	// Restores the two texts. Missing keys give null, which the prepare code treats as nothing
	// saved.
	public void onLastDocumentViewData(HashMap<String, Object> map)
	{
		mRejectText = (String) map.get("mRejectText");
		mDocumentExportFilenameText = (String) map.get("exportFileName");
	}

	// Drops the shared instance, so the next getInstance call creates one with no fragment manager
	// and no saved text.
	public static void onHandlerDestroy()
	{
		sDialogHandler = null;
	}

	// While the last toast is still shown, it is shown again and the new message is ignored.
	// Otherwise a new toast with message replaces it.
	void showToastIfNotAlreadyShown(String message, int duration)
	{
		if (mHintToast == null || !mHintToast.isShown())
			mHintToast = SIGNificantToast.makeText(AppContext.mContext, message, duration);

		mHintToast.show();
	}

	// Shortens str for dialog titles: with maxSize 16, Quarterly report final becomes Quarterly
	// report followed by three dots. Strings of 16 or fewer characters come back unchanged.
	private static String getMaxSizedDialogTitleExtra(String str, byte maxSize)
	{
		// allowed range >= 1
		if(maxSize <= 1)
			maxSize = 1;

		if(str.length() > maxSize)
		{
			return str.substring(0, maxSize) + "...";
		}

		return str;
	}
}
