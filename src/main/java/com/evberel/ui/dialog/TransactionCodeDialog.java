/*
 * Runs the transaction-code signing step as a small state machine over TransactionCodeDialogState.
 * setCurState stores the state and redraws the widgets and buttons through updateDialogView.
 * setTransactionCodeResult moves to token input or to an error, depending on the web service
 * result, and transactionCodeSuccessfullyCanceled moves to the canceled state. The Sign button
 * passes the typed token and the stored result to SignHandler. Cancel asks TransactionCodeHandler
 * to cancel an outstanding code and stops autostepping. show makes the neutral button resend the
 * code and restores state saved in TransactionCodeHandler.sSavedInstanceState, once.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Date;

public class TransactionCodeDialog extends AlertDialog implements DialogInterface.OnClickListener
{
	private
		TextView mTransactionInformationText;
	private
		ProgressBar mProgress;
	private
		TextView mTransactionId;
	private
		EditText mTokenInput;
	private
		LinearLayout mTokenInputLayoutContainer;
	/**
	 * The last successful web service result; null before any result arrives and after an error.
	 */
	private
		SendTransactionCodeInformation mTransactionCodeResult;
	private
		TransactionCodeDialogState mCurState;
	/**
	 * Set when the server confirmed cancellation and cleared when a new result arrives; it makes
	 * isTransactionCodeStillValid return false.
	 */
	private boolean
		mTransactionCodeCanceled;
	
	@SuppressLint("InflateParams")
	public TransactionCodeDialog(Context context) 
    {
		super(context);
		
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Layout inflater gets the defined layout in the xml and converts it to a java view
    	View dialogView = inflater.inflate(R.layout.dialog_transaction_code_layout, null);
    	
    	// Returning early leaves every widget field null and no buttons set.
    	if (dialogView == null)
    	{
    		SIGNificantLog.d("TransactionCodeDialog, dialogView is null!");
    		return;
    	}
    	
    	setView(dialogView);
        setTitle(AppContext.mResources.getString(R.string.dialog_transaction_code_title));
        
        mTransactionInformationText = (TextView)dialogView.findViewById(R.id.dialog_transaction_code_information);
        mTransactionId = (TextView)dialogView.findViewById(R.id.dialog_transaction_code_transaction_id);
        mProgress = (ProgressBar)dialogView.findViewById(R.id.dialog_transaction_code_progress);
        mTokenInput = (EditText)dialogView.findViewById(R.id.dialog_transaction_code_token_textview);
        // Keeps the Sign button enabled only while the token field is non-empty, for example
        // disabling it again when the user deletes the last character.
        mTokenInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				Button okButton = getButton(DialogInterface.BUTTON_POSITIVE);
		
				// getButton returns null before the dialog is first shown, so text changes made
				// earlier are ignored here.
				if (okButton != null)
					okButton.setEnabled(s != null && s.length() > 0);
			}
		});
        
        mTokenInputLayoutContainer = (LinearLayout)dialogView.findViewById(R.id.dialog_transaction_code_token_layout);
        
        // The neutral button starts as "retry"; updateDialogView relabels it, and show replaces
        // its click handling with a resend.
        setButton(DialogInterface.BUTTON_NEGATIVE, AppContext.mResources.getString(R.string.cancelText), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.retryText), this);
        setButton(DialogInterface.BUTTON_POSITIVE, AppContext.mResources.getString(R.string.context_opt_sign), this);
        
        // NONE is the starting state, before any web service call.
        mCurState = TransactionCodeDialogState.NONE;
        
        mTransactionCodeCanceled = false;
    }

	public TransactionCodeDialogState getCurState() 
	{
		return mCurState;
	}

	/**
	 * Every state change redraws at once, so callers never need to call updateDialogView
	 * separately.
	 */
	public void setCurState(TransactionCodeDialogState curState) 
	{
		mCurState = curState;
	
		updateDialogView();
	}
	
	/**
	 * Buttons are used here without null checks, so this has to run after show has created them.
	 */
	public void updateDialogView()
	{
		Resources resources = AppContext.mResources;
		
		switch (mCurState)
		{
		// While the call runs only the progress bar and the information text are visible; neutral
		// and Sign are hidden, leaving Cancel.
		case WaitingForWebServiceCall:
			mProgress.setVisibility(View.VISIBLE);
			mTokenInputLayoutContainer.setVisibility(View.INVISIBLE);
			mTransactionId.setVisibility(View.INVISIBLE);
			mTokenInput.setVisibility(View.INVISIBLE);
			
			mTransactionInformationText.setText(resources.getString(R.string.dialog_transaction_code_get_information));
			mTokenInput.setText("");
			mTransactionId.setText("");
			
			getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
			getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
			
			break;
			
		// Both token states share one layout and differ only in the information text.
		case WaitingForTokenInput:
		case WaitingForAlreadySendtTokenInput:
			mProgress.setVisibility(View.INVISIBLE);
			mTokenInputLayoutContainer.setVisibility(View.VISIBLE);
			mTransactionId.setVisibility(View.VISIBLE);
			mTokenInput.setVisibility(View.VISIBLE);
			
			if (mCurState == TransactionCodeDialogState.WaitingForTokenInput)
			{	
				mTransactionInformationText.setText(resources.getString(R.string.dialog_transaction_code_token_sendt));
			}
			else // WaitingForAlreadySendtTokenInput
			{
				mTransactionInformationText.setText(resources.getString(R.string.dialog_transaction_code_token_already_sendt));
			}
			
			// When no result is stored, the unknown-item text is put into the transaction-id
			// pattern instead of a real id.
			String transactionId = "";
			if (mTransactionCodeResult != null)
			{
				transactionId = mTransactionCodeResult.getTransactionId();
			}
			else
			{
				transactionId = resources.getString(R.string.unknown_item);
			}
			
			mTransactionId.setText(String.format(resources.getString(R.string.dialog_transaction_code_transaction_id), transactionId));
			// Clearing the field also fires afterTextChanged with empty text, so Sign starts out
			// disabled until a token is typed.
			mTokenInput.setText("");
			
			Button transactionCodeButton = getButton(DialogInterface.BUTTON_NEUTRAL);
			transactionCodeButton.setVisibility(View.VISIBLE);
			transactionCodeButton.setText(resources.getString(R.string.dialog_transaction_code_resend_token));
			getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
			break;
			
		// NONE and any other state fall through to the default branch, which shows an empty
		// information text.
		case ErrorOccurred:
		case TransactionCodeCanceled:
			default:
			mProgress.setVisibility(View.INVISIBLE);
			mTokenInputLayoutContainer.setVisibility(View.INVISIBLE);
			mTransactionId.setVisibility(View.INVISIBLE);
			mTokenInput.setVisibility(View.INVISIBLE);
			
			if (mCurState == TransactionCodeDialogState.ErrorOccurred)
			{
				mTransactionInformationText.setText(resources.getString(R.string.dialog_transaction_code_get_information_error));
			}
			else if (mCurState == TransactionCodeDialogState.TransactionCodeCanceled)
			{
				mTransactionInformationText.setText(resources.getString(R.string.dialog_transaction_code_was_canceled));
			}
			else
			{
				mTransactionInformationText.setText("");
			}
			
			mTransactionId.setText("");
			mTokenInput.setText("");
			
			Button retryButton = getButton(DialogInterface.BUTTON_NEUTRAL);
			retryButton.setVisibility(View.VISIBLE);
			retryButton.setText(resources.getString(R.string.retryText));
			// Sign is hidden because there is no valid code to sign with; only retry and cancel
			// remain.
			getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		switch (which)
		{
			// ok
			case DialogInterface.BUTTON_POSITIVE:
				dismiss(); // dismiss as soon as possible
				String token = mTokenInput.getText().toString();
				// The dialog closes first. The typed token, the stored result (possibly null) and
				// the current workstep document then go to SignHandler.
				SignHandler.handleTransactionCodeSignButtonClick(mTransactionCodeResult, token, WorkstepDocumentHandler.mWorkstepDocument);
				break;
				
			// cancel
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_NEGATIVE:
			default:
			{
				// if a token was sent, cancel it first
				if ((mCurState == TransactionCodeDialogState.WaitingForTokenInput | mCurState == TransactionCodeDialogState.WaitingForAlreadySendtTokenInput))
				{
					String transactionId = "";
					if (mTransactionCodeResult != null)
					{
						transactionId = mTransactionCodeResult.getTransactionId();
					}
					
					TransactionCodeHandler.cancelTransactionCode_v1(transactionId);
				}
				
				// Clearing both autostepping flags stops any automatic step from continuing after
				// the user backs out.
				AutoSteppingHandler.sAutostepping = false;
				AutoSteppingHandler.sAutosteppingPaused = false;
				
				super.dismiss();
			}
				break;
		}
	}
	
	public SendTransactionCodeInformation getTransactionCodeResult() {
		return mTransactionCodeResult;
	}

	/**
	 * Both null and an ErrorInfo count as failure and clear the stored result, which leads to the
	 * error state below.
	 */
	public void setTransactionCodeResult(AbstractWebServiceResult transactionCodeResult) 
	{
		if (transactionCodeResult == null || transactionCodeResult instanceof ErrorInfo)
		{
			mTransactionCodeResult = null;
		} else {
			mTransactionCodeResult = (SendTransactionCodeInformation)transactionCodeResult;
		}
		
		if (mTransactionCodeResult == null)
		{
			// an error occured, set dialog to error mode
			setCurState(TransactionCodeDialogState.ErrorOccurred);
		}
		else
		{
			// A fresh code makes earlier cancellation irrelevant, so the flag is reset before
			// validity is checked again.
			mTransactionCodeCanceled = false;
			// display token input and information about the sent code
			setCurState(TransactionCodeDialogState.WaitingForTokenInput);
		}
	}
	
	/**
	 * A code counts as valid only with a stored result, no cancellation, a known expiry, and the
	 * current time strictly before that expiry. For example, an expiry one minute ahead gives
	 * true, and the very instant of expiry gives false.
	 */
	public boolean isTransactionCodeStillValid()
	{
		if (mTransactionCodeResult == null | mTransactionCodeCanceled)
		{
			return false;
		}
		
		if (mTransactionCodeResult.getExpirationDateTime() == null)
		{
			return false;
		}
		
		return new Date().before(mTransactionCodeResult.getExpirationDateTime());
	}
	
	public void transactionCodeSuccessfullyCanceled()
	{
		mTransactionCodeCanceled = true;
		setCurState(TransactionCodeDialogState.TransactionCodeCanceled);
	}
	
	@Override
	public void show() 
	{
		super.show();
		// The neutral button now resends the code for the current document rectangle and no longer
		// closes the dialog or reaches onClick.
		getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> TransactionCodeHandler.sendTransactionCode_v2(AppMembers.sDocumentView.mAktRect, true));
		// restore the transaction code result and dialog state from the saved instance state
		if (TransactionCodeHandler.sSavedInstanceState != null && !TransactionCodeHandler.sSavedInstanceState.isEmpty())
		{
			// setTransactionCodeResult sets a state from the restored result, but the saved state
			// read below then overrides it.
			SendTransactionCodeInformation transactionCodeResult = TransactionCodeHandler.sSavedInstanceState.containsKey("transactionCodeResult") ?
					(SendTransactionCodeInformation)TransactionCodeHandler.sSavedInstanceState.getParcelable("transactionCodeResult") : null;

			setTransactionCodeResult(transactionCodeResult);
			
			TransactionCodeDialogState[] transactionCodeDialogStates = TransactionCodeDialogState.values();
			// The state is restored by its ordinal, so the enum's declaration order must stay
			// stable. A missing value defaults to the last constant, NONE.
			TransactionCodeDialogState transactionDialogState = transactionCodeDialogStates[TransactionCodeHandler.sSavedInstanceState.getInt("transactionDialogStateOrdinal", transactionCodeDialogStates.length - 1)];
			 
			this.setCurState(transactionDialogState);
			
			// Clearing the saved state means a later show does not restore it again.
			TransactionCodeHandler.sSavedInstanceState = null;
		}
	}

	/**
	 * NONE is deliberately last, because show uses the last ordinal as the default when no state
	 * was saved.
	 */
	public enum TransactionCodeDialogState
	{
		WaitingForWebServiceCall,
		WaitingForTokenInput,
		WaitingForAlreadySendtTokenInput,
		TransactionCodeCanceled,
		ErrorOccurred,
		NONE
	}
}
