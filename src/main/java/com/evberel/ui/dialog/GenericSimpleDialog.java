/*
 * Builds a one-button information dialog from a DialogType and an optional parameter bundle.
 * newInstance and showGenericDialog pack both into the fragment arguments. onCreateDialog unpacks
 * them and asks getTitle and getMessage for the texts: each switch either reads a parameter
 * directly, formats a string resource with parameters, or uses the resource ids the enum constant
 * carries. Showing and dismissing go through AllowingStateLossDialogFragment, so both commit with
 * state loss allowed.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.evberel.signature_sdk.R;

/**
 * Information dialog for the generic dialog types: a title, a message and an OK button that
 * closes it. The type and the caller's parameters live in the arguments, so the dialog survives
 * re-creation. Parameters are read under the keys the callers put them in (for example
 * "DOCUMENTSAVED_PATH", or "TITLETEXT"/"MESSAGETEXT" for TOTALLY_GENERIC).
 */
public class GenericSimpleDialog extends AllowingStateLossDialogFragment
{
	/**
	 * Argument keys used only inside this class: newInstance writes them and onCreateDialog reads
	 * them back.
	 */
	private static final String EXTRA_DIALOG_TYPE = "extra_dialog_type";
	private static final String EXTRA_PARAMETERS = "extra_parameters";

	/**
	 * The dialog kinds with their title and message. A message of 0 is built from the caller's
	 * parameters in {@link #getMessage}.
	 */
	public enum DialogType
	{
		/**
		 * Message 0: getMessage returns the parameter "DialogParameter_LocalizedErrorMessage" as
		 * the whole message text.
		 */
		ACTUAL_SERVER_ERROR(R.string.error_generic, 0),
		ALLOW_MODIFICATIONS_AFTER_SIGNATURE_SEQUENCE_BREAK(R.string.hint_generic, R.string.generic_dialog_sequence_break),
		ATTACHMENT_DOWNLOAD_ERROR(R.string.error_generic, R.string.generic_dialog_attachment_download_error),
		BIOUSER_INACTIVE(R.string.error_generic, R.string.generic_dialog_biouser_inactive),
		BIOUSER_UNKNOWN(R.string.error_generic, R.string.generic_dialog_biouser_unknown),
		BOTHDOCUMENTCONTENTSSAVED(R.string.generic_dialog_title_saved, R.string.generic_dialog_both_documents_saved),
		CONFIRM_FINISH_WORKSTEP(R.string.hint_generic, R.string.generic_dialog_confirm_finish_workstep),
		/**
		 * Message 0: getMessage picks a single-object or a counted text depending on whether a
		 * name parameter is present.
		 */
		DELETED_OBJECTS(R.string.hint_generic, 0),
		DEVICE_IS_NOT_ALLOWED_TO_SIGN(R.string.error_generic, R.string.dialog_message_device_is_not_allowed_to_sign),
		DIALOG_SIGNONPHONE_HELP_DESKTOP(R.string.generic_dialog_title_help, R.string.generic_dialog_signonphone_help_desktop),
		DIALOG_SIGNONPHONE_HELP_WEB(R.string.generic_dialog_title_help, R.string.generic_dialog_signonphone_help_web),
		DIALOG_VIEW_GETS_OBSCURED(R.string.hint_generic, R.string.generic_dialog_view_gets_obscured),
		DOCUMENTCONTENTSAVED(R.string.generic_dialog_title_saved, R.string.generic_dialog_document_saved),
		DOCUMENTCONTENTSAVEDFLATTENED(R.string.generic_dialog_title_saved, R.string.generic_dialog_document_saved_flattened),
		DOCUMENTCONTENTV1_ERROR(R.string.error_generic, R.string.generic_dialog_document_content_error),
		DOCUMENTSAVED(R.string.generic_dialog_title_saved, R.string.generic_dialog_document_saved),
		ERROR_ACTIVITY_NOT_FOUND(R.string.error_generic, R.string.generic_dialog_activity_not_found),
		ERROR_WAIT_ENVELOPE_UPLOAD(R.string.hint_generic, R.string.generic_dialog_wait_envelope_upload),
		EXPORT_DOCUMENT_ERROR(R.string.error_generic, R.string.error_export_document),
		FILE_CANNOT_BE_LOADED(R.string.error_generic, R.string.generic_dialog_file_cannot_be_loaded),
		FILE_SIZE_EXCEEDED(R.string.error_generic, R.string.generic_dialog_file_size_exceeded),
		FINGER_IS_NOT_ALLOWED_TO_SIGN(R.string.error_generic, R.string.dialog_message_finger_is_not_allowed_to_sign),
		GENERIC_ERROR(R.string.error_generic, R.string.generic_dialog_webservice_error),
		GETWORKSTEPINFOV1_ERROR(R.string.error_generic, 0),
		GETWORKSTEPINFOV1_ERROR_DOWNLOAD(R.string.error_generic, R.string.generic_dialog_workstep_information_download_error),
		/**
		 * Message 0: the text comes from the parameter "DialogParameter_HypothesisFeatureNews".
		 */
		HypothesisFeatureNews(R.string.generic_dialog_title_news, 0),
		IMMEDIATE_SIGN_SYNC_FAILED(R.string.error_generic, R.string.generic_dialog_immediate_sign_sync_failed),
		IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE(R.string.error_generic, R.string.generic_dialog_immediate_sign_webservice_unavailable),
		INVALIDCHARACTERINFILENAME(R.string.hint_generic, R.string.generic_dialog_invalid_character_in_filename),
		INVALID_BULKLOADFILE_ERROR(R.string.error_generic, 0),
		INVALID_SIGNATURE(R.string.error_generic, R.string.generic_dialog_invalid_signature),
		INVALID_START_PARAMETERS(R.string.error_generic, R.string.generic_dialog_invalid_start_parameters),
		INVALID_WORKSTEPINFORMATION_ERROR(R.string.error_generic, R.string.generic_dialog_invalid_workstep_information),
		KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED(R.string.error_generic, R.string.generic_dialog_kiosk_advertisement_show_failed),
		LOAD_BULKLOAD_XML_ERROR(R.string.error_generic, R.string.generic_dialog_load_bulkload_xml_error),
		MALFORMED_URL(R.string.error_generic, R.string.generic_dialog_malformed_url),
		MAX_SIGNATURES(R.string.hint_generic, R.string.generic_dialog_max_signatures),
		NETWORK_ERROR_GENERIC(R.string.error_generic, R.string.error_network),
		NETWORK_ERROR_GENERIC_UNKNOWN(R.string.error_generic, R.string.error_network_unknown),
		NO_CAMERA_AVAILABLE(R.string.error_generic, R.string.generic_dialog_no_camera_available),
		NO_PROFILE_TO_COMPARE(R.string.error_generic, R.string.generic_dialog_no_profile_to_compare),
		NO_UNDO_WORKSTEP_IS_SYNCING(R.string.hint_generic, R.string.generic_dialog_no_undo_workstep_is_syncing),
		/**
		 * Both out-of-memory types show exactly the same title and message resources.
		 */
		OUT_OF_MAINMEMORY(R.string.error_generic, R.string.generic_dialog_out_of_memory),
		OUT_OF_MEMORY(R.string.error_generic, R.string.generic_dialog_out_of_memory),
		PDFFILEPATH_ERROR(R.string.error_generic, R.string.generic_dialog_pdf_file_path_error),
		PDFFOLDER_ERROR(R.string.error_generic, R.string.generic_dialog_pdf_folder_error),
		PDF_TOO_LARGE(R.string.error_generic, R.string.generic_dialog_pdf_too_large),
		PROFILE_ALREADY_ENROLLED(R.string.error_generic, R.string.generic_dialog_profile_already_enrolled),
		PROFILE_INACTIVE(R.string.error_generic, R.string.generic_dialog_profile_inactive),
		PROFILE_UNKNOWN(R.string.error_generic, R.string.generic_dialog_profile_unknown),
		REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE(R.string.error_generic, R.string.generic_dialog_remote_signature_webservice_unavailable),
		REMOTE_SIGN_SYNC_FAILED(R.string.error_generic, R.string.generic_dialog_remote_sign_sync_failed),
		SIGINFO_TEXTSIZE_TOO_SMALL(R.string.hint_generic, R.string.generic_dialog_siginfo_textsize_too_small),
		SIGNATURE_DECYPTION_FAILD(R.string.error_generic, R.string.generic_dialog_signature_decryption_failed),
		SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR(R.string.error_generic, R.string.generic_dialog_signature_result_document_view_error),
		SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR(R.string.error_generic, R.string.generic_dialog_signature_result_other_document_error),
		SPECTATOR_MODE_FUNCTION_BLOCKED(R.string.hint_generic, R.string.generic_dialog_spectator_mode_function_blocked),
		SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED(R.string.hint_generic, R.string.generic_dialog_spectator_mode_document_locked),
		STANDALONE_ATTACHMENT_DOWNLOAD_ERROR(R.string.error_generic, R.string.generic_dialog_attachment_download_error),
		STANDALONE_DPI_CORRECTION(R.string.hint_generic, R.string.generic_dialog_standalone_dpi_correction),
		TEMPLATE_INVALID(R.string.error_generic, R.string.generic_dialog_template_invalid),
		TEMPLATE_NOT_FOUND(R.string.error_generic, R.string.generic_dialog_template_not_found),
		TEMPLATE_NULL(R.string.error_generic, R.string.generic_dialog_template_null),
		/**
		 * Title and message are both 0, so both texts come from the "TITLETEXT" and "MESSAGETEXT"
		 * parameters, handled before the default branch in each switch.
		 */
		TOTALLY_GENERIC(0, 0),
		TRANSACTION_CODE_ERROR(R.string.error_generic, R.string.generic_dialog_transaction_code_error),
		TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR(R.string.error_generic, R.string.generic_dialog_transaction_code_remote_signature_error),
		/**
		 * Like TOTALLY_GENERIC, but read from "UNKNOWN_ERROR_TITLE" and "UNKNOWN_ERROR_MESSAGE".
		 */
		UNKNOWN_ERROR(0, 0),
		UNSUPPORTED_WORKSTEPINFORMATION_ERROR(R.string.error_generic, R.string.generic_dialog_unsupported_workstep_information),
		WEBSERVICE_GENERIC_ERROR(R.string.error_generic, R.string.generic_dialog_webservice_error),
		WEBSERVICE_UPLOADING_ERROR(R.string.error_generic, R.string.generic_dialog_webservice_uploading_error),
		WEBSERVICE_WRONG_RESULT_ERROR(R.string.error_generic, R.string.generic_dialog_webservice_wrong_result),
		WORKSTEPHASUNSUPPORTEDSIGTYPES(R.string.error_generic, R.string.generic_dialog_workstep_has_unsupported_sig_types),
		WORKSTEP_EXPIRED(R.string.hint_generic, R.string.generic_dialog_workstep_expired),
		WORKSTEP_WRONG_SigPositioningType(R.string.error_generic, R.string.generic_dialog_workstep_wrong_sig_positioning_type),
		WRONG_LICENSE_TYPE(R.string.error_generic, R.string.generic_dialog_wrong_license_type);

		/**
		 * String resource ids, package-private so getTitle and getMessage can pass them to
		 * getString. Several types share ids, for example GENERIC_ERROR and
		 * WEBSERVICE_GENERIC_ERROR.
		 */
		final int mTitle;
		final int mMessage;

		DialogType(int title, int message)
		{
			mTitle = title;
			mMessage = message;
		}
	}

	/**
	 * Stores an empty parameter bundle, so each parameter read in getMessage yields null, 0 or
	 * false rather than failing on a null bundle.
	 */
	public static GenericSimpleDialog newInstance(DialogType dialogType)
	{
		return newInstance(dialogType, null);
	}

	public static GenericSimpleDialog newInstance(DialogType dialogType, Bundle parameters)
	{
		final GenericSimpleDialog dialog = new GenericSimpleDialog();
		// Sized for the two entries below.
		final Bundle extra = new Bundle(2);
		// Enum constants are Serializable, so the type is stored as is and comes back as the same
		// constant after re-creation.
		extra.putSerializable(EXTRA_DIALOG_TYPE, dialogType);
		// Substituting an empty bundle keeps the parameters non-null for getTitle and getMessage.
		extra.putBundle(EXTRA_PARAMETERS, parameters != null ? parameters : new Bundle());
		dialog.setArguments(extra);
		return dialog;
	}

	/**
	 * Builds the dialog and shows it through the given manager; the returned dialog lets the
	 * caller check whether it is still visible before showing another one.
	 */
	public static GenericSimpleDialog showGenericDialog(Context context, FragmentManager fragmentManager, DialogType dialogType)
	{
		// The fragment is added under the constant's name as its tag, for example "DOCUMENTSAVED".
		GenericSimpleDialog dialog = newInstance(dialogType);
		// Goes through the overridden show, which adds the fragment in a transaction committed
		// with commitAllowingStateLoss.
		dialog.show(fragmentManager, dialogType.toString());
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Both values are read from the arguments set in newInstance, so the texts are rebuilt the
		// same way when the fragment is re-created.
		DialogType dialogType = (DialogType) getArguments().getSerializable(EXTRA_DIALOG_TYPE);
		Bundle parameters = getArguments().getBundle(EXTRA_PARAMETERS);

		// The hosting activity is the context for the builder and its themed resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getTitle(dialogType, parameters));
		builder.setMessage(getMessage(dialogType, parameters));
		// The neutral OK button is the only button the dialog has.
		builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The overridden dismiss turns this into dismissAllowingStateLoss.
				GenericSimpleDialog.this.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * Only TOTALLY_GENERIC and UNKNOWN_ERROR take their title from the parameters. Every other
	 * type resolves the enum's mTitle resource; for example, MAX_SIGNATURES gives the text of
	 * hint_generic.
	 */
	private String getTitle(DialogType dialogType, Bundle parameters)
	{
		switch (dialogType)
		{
			case TOTALLY_GENERIC:
				return parameters.getString("TITLETEXT");
			case UNKNOWN_ERROR:
				return parameters.getString("UNKNOWN_ERROR_TITLE");
			default:
				return getString(dialogType.mTitle);
		}
	}

	/**
	 * Three cases decide the message: some types return a parameter string unchanged, some use
	 * mMessage (or a fixed resource) as a format string filled from parameters, and the rest fall
	 * to the default fixed text.
	 */
	private String getMessage(DialogType dialogType, Bundle parameters)
	{
		switch (dialogType)
		{
			case TOTALLY_GENERIC:
				return parameters.getString("MESSAGETEXT");
			case UNKNOWN_ERROR:
				return parameters.getString("UNKNOWN_ERROR_MESSAGE");
			case ACTUAL_SERVER_ERROR:
				return parameters.getString("DialogParameter_LocalizedErrorMessage");
			case GETWORKSTEPINFOV1_ERROR:
				return parameters.getString("DialogParameter_WorkstepInfoErrorMessage");
			case HypothesisFeatureNews:
				return parameters.getString("DialogParameter_HypothesisFeatureNews");
			case DELETED_OBJECTS:
			{
				// The name is only given when exactly one object was deleted.
				String name = parameters.getString("HANDLED_OBJECT_NAME");
				if (name != null)
					return getString(R.string.generic_dialog_deleted_object, name);
				// With no name, the count is formatted in; for example HANDLED_OBJECT_COUNT 3
				// gives the deleted_objects text with 3. A missing count reads as 0.
				return getString(R.string.generic_dialog_deleted_objects, parameters.getInt("HANDLED_OBJECT_COUNT"));
			}
			case INVALID_BULKLOADFILE_ERROR:
				// A missing "BULKLOAD_ERROR_EMPTY" reads as false, so the invalid-file text is
				// chosen.
				return getString(parameters.getBoolean("BULKLOAD_ERROR_EMPTY") ? R.string.generic_dialog_bulkload_file_empty : R.string.generic_dialog_bulkload_file_invalid);
			// getString with arguments treats the resource as a format string and inserts the
			// parameter. A missing parameter inserts null.
			case BIOUSER_INACTIVE:
				return getString(dialogType.mMessage, parameters.getString("BIOUSER_INACTIVE_BIOUSER"));
			case BIOUSER_UNKNOWN:
				return getString(dialogType.mMessage, parameters.getString("BIOUSER_UNKNOWN_BIOUSER"));
			case PROFILE_INACTIVE:
				return getString(dialogType.mMessage, parameters.getString("PROFILE_INACTIVE_PROFILE"));
			case PROFILE_UNKNOWN:
				return getString(dialogType.mMessage, parameters.getString("PROFILE_UNKNOWN_PROFILE"));
			// All four saved types fill the same "DOCUMENTSAVED_PATH" parameter into their own
			// resource. DOCUMENTSAVED and DOCUMENTCONTENTSAVED share one resource, so they show
			// identical text.
			case DOCUMENTSAVED:
			case DOCUMENTCONTENTSAVED:
			case DOCUMENTCONTENTSAVEDFLATTENED:
			case BOTHDOCUMENTCONTENTSSAVED:
				return getString(dialogType.mMessage, parameters.getString("DOCUMENTSAVED_PATH"));
			case ERROR_ACTIVITY_NOT_FOUND:
				return getString(dialogType.mMessage, parameters.getString("attachment_name"));
			case FILE_SIZE_EXCEEDED:
				// The maximum size is read as an int, so a missing key formats as 0.
				return getString(dialogType.mMessage, parameters.getInt("DialogParameter_MaxFileSize"));
			case INVALIDCHARACTERINFILENAME:
				return getString(dialogType.mMessage, parameters.getString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters"));
			case SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED:
				return getString(dialogType.mMessage, parameters.getString("SPECTATOR_MODE_END_TIME"));
			case TEMPLATE_INVALID:
				return getString(dialogType.mMessage, parameters.getString("TEMPLATE_INVALID_TEMPLATE_NAME"));
			case TEMPLATE_NOT_FOUND:
				return getString(dialogType.mMessage, parameters.getString("TEMPLATE_NOT_FOUND_TEMPLATE_NAME"));
			case WORKSTEP_EXPIRED:
				// Two format arguments, in this order: the document name, then the expiry date
				// text.
				return getString(dialogType.mMessage, parameters.getString("DOCUMENT_NAME"), parameters.getString("DOCUMENT_EXPIRE_DATE"));
			default:
				// Used for types whose message needs no parameters; it resolves mMessage as a
				// plain string.
				return getString(dialogType.mMessage);
		}
	}
}
