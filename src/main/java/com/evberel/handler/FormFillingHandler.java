/*
 * Drives on-screen form filling for the current workstep document. A lazily created shared
 * instance binds the form-filling bar's widgets, tracks the active form field and its forms group,
 * and shows only the editor that fits the field's type. Activation runs from taskClicked or the
 * navigation buttons through activateFormFillingMode, which moves the document view to the field
 * and then calls activateFormField. That call saves the previous text box, starts the mode on
 * first use and configures the widgets, whose listeners write values into the field model and
 * redraw the view. endFormFillingMode closes the bar, then either fills the group through the web
 * service or locally, or restores the on-screen values.
 */
package com.evberel.handler;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormFieldValueBool;
import com.evberel.pdf.forms.PdfFormFieldValueComboBox;
import com.evberel.pdf.forms.PdfFormFieldValueListBox;
import com.evberel.pdf.forms.PdfFormFieldValueRadioButton;
import com.evberel.pdf.forms.PdfFormFieldValueString;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * implementation of all functions needed for form filing
 */
public class FormFillingHandler {
    /**
     * Bar that holds every form-filling widget; made visible in startFormFilling and hidden in
     * endFormFilling, and it takes focus for check box and radio fields so its key listener sees
     * Space and Enter.
     */
    private View mFormFillingBar = null;
    private EditText mEditText = null;
    private CheckBox mCheckBox = null;
    private Button mSpinnerButton = null;
    /**
     * Has no getter; its visibility is always set together with mSpinnerButton in
     * activateFormField.
     */
    private View mSpinnerButtonContainer;
    private Button mRadiogroupPrevious = null;
    private Button mRadiogroupNext = null;
    private RadioButton mRadioButton = null;
    private Button mNextButton = null;
    private Button mPreviousButton = null;
    private ImageButton mSkipButton = null;

    /**
     * Group of the active field, taken from the field in activateFormField. endFormFilling leaves
     * it set, so endFormFillingMode can still read the group that was just edited; only
     * resetAfterRotation clears it.
     */
    private PdfFormsGroup mFormsGroup = null;
    /**
     * Field whose editor is shown; its type decides which widgets are visible and which listener
     * branches act.
     */
    private PdfFormField mActiveFormField = null;
    private boolean mFormFillingModeActive = false;
    /**
     * Guards setupFormFillingBarListeners so the widget listeners are attached once per handler,
     * not on every start of form filling.
     */
    private boolean mListenersActive = false;
    /**
     * Shared instance created by initializeFormFillingHandler and dropped by onDestroy; the static
     * entry points read it directly.
     */
    private static FormFillingHandler sFormFillingHandler = null;

    /**
     * Widgets of the combo box selection dialog, read by setupComboboxDialogListeners and
     * resetComboboxDialogSelection; they are static so the static reset method can reach them.
     */
    public static EditText comboBoxDialogEditText;
    public static ListView comboBoxDialogListView;
    public static RadioButton comboBoxDialogRadioButton;

    /**
     * Builds the handler only while a current activity exists; otherwise the shared instance is
     * left as it was, so sharedInstance can still return null. Every widget is looked up in the
     * current document image, and a missing view id leaves that widget null, which many later uses
     * check for.
     */
    static public void initializeFormFillingHandler() {
        if(AppContext.mCurrentActivity != null){
            sFormFillingHandler = new FormFillingHandler();
            sFormFillingHandler.setEdittext( (EditText) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingEdittext));
            sFormFillingHandler.setCheckbox( (CheckBox) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingCheckbox));
            sFormFillingHandler.setSpinnerButtonContainer(AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSpinnerButtonContainer));
            sFormFillingHandler.setSpinnerButton( (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSpinnerButton) );
            sFormFillingHandler.setFormFillingBar(AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingBar));
            sFormFillingHandler.setRadiogroupNext( (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiogroupNext) );
            sFormFillingHandler.setRadiogroupPrevious( (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiogroupPrevious) );
            sFormFillingHandler.setRadiobutton( (RadioButton)AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiobutton) );
            sFormFillingHandler.setNextButton( (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingNext) );
            sFormFillingHandler.setPreviousButton( (Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingPrevious) );
            sFormFillingHandler.setSkipButton( (ImageButton) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSkip) );
        }
    }
    /**
     * use this method to receive the shared instance of this class
     *
     * @return the shared instance
     */
    public static FormFillingHandler sharedInstance() {
        // Lazily creates the instance on first use; the widgets it binds come from whatever
        // document image is current at that moment.
        if(sFormFillingHandler == null) {
            initializeFormFillingHandler();
        }
        return sFormFillingHandler;
    }

    public View getFormFillingBar() {
        return mFormFillingBar;
    }
    public void setFormFillingBar(View mFormFillingBar) {
        this.mFormFillingBar = mFormFillingBar;
    }

    public EditText getEdittext() {
        return mEditText;
    }
    public void setEdittext(EditText mEditText) {
        this.mEditText = mEditText;
    }

    public CheckBox getCheckbox() {
        return mCheckBox;
    }
    public void setCheckbox(CheckBox mCheckBox) {
        this.mCheckBox = mCheckBox;
    }

    public Button getSpinnerButton() {
        return mSpinnerButton;
    }
    public void setSpinnerButton(Button mSpinnerButton) {
        this.mSpinnerButton = mSpinnerButton;
    }

    public void setSpinnerButtonContainer(View mSpinnerButtonContainer) {
        this.mSpinnerButtonContainer = mSpinnerButtonContainer;
    }

    public Button getRadiogroupPrevious() {
        return mRadiogroupPrevious;
    }
    public void setRadiogroupPrevious(Button mRadiogroupPrevious) {
        this.mRadiogroupPrevious = mRadiogroupPrevious;
    }

    public Button getRadiogroupNext() {
        return mRadiogroupNext;
    }
    public void setRadiogroupNext(Button mRadiogroupNext) {
        this.mRadiogroupNext = mRadiogroupNext;
    }

    public RadioButton getRadiobutton() {
        return mRadioButton;
    }
    public void setRadiobutton(RadioButton mRadioButton) {
        this.mRadioButton = mRadioButton;
    }

    public PdfFormsGroup getFormsGroup() {
        return mFormsGroup;
    }
    public void setFormsGroup(PdfFormsGroup formsGroup) {
        this.mFormsGroup = formsGroup;
    }

    public PdfFormField getActiveFormField() {
        // Hides the active field outside form-filling mode, so callers get null rather than a
        // field from an ended session.
        if(!mFormFillingModeActive) {
            return null;
        }
        return mActiveFormField;
    }
    public boolean isFormFillingModeActive() {
        return mFormFillingModeActive;
    }

    public Button getNextButton() {
        return mNextButton;
    }
    public void setNextButton(Button mNextButton) {
        this.mNextButton = mNextButton;
    }

    public ImageButton getSkipButton() {
        return mSkipButton;
    }
    public void setSkipButton(ImageButton mSkipButton) {
        this.mSkipButton = mSkipButton;
    }

    public Button getPreviousButton() {
        return mPreviousButton;
    }
    public void setPreviousButton(Button mPreviousButton) {
        this.mPreviousButton = mPreviousButton;
    }

    /**
     * method to reset some attributes after an orientation change happened
     */
    public void resetAfterRotation() {
        // Clears only the session state; the widget references stay. Resetting mListenersActive
        // makes the next startFormFilling attach the listeners again.
        mFormFillingModeActive = false;
        mActiveFormField = null;
        mFormsGroup = null;
        mListenersActive = false;
    }

    private void startFormFilling(boolean doEvents) {
        PdfFormsGroup formsGroup;

        // Each guard returns without entering the mode; the whole chain down to the task list is
        // needed because the task looked up by the group's id is reported to the SDK listener.
        if(WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }
        if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo == null) {
            return;
        }
        if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo == null) {
            return;
        }
        if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks == null) {
            return;
        }
        if((formsGroup = mFormsGroup) == null) {
            return;
        }
        if(formsGroup.getId() == null) {
            return;
        }
        // The forms group and its task share an id, the same match getFormsGroupByTask relies on.
        Task theTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(mFormsGroup.getId());
        SdkEventListenerWrapper.sharedInstance().onWillStartTask(theTask);

        // With doEvents true the group's on-screen values are re-initialised from the stored
        // values; with false whatever is on screen is kept.
        if(doEvents) {
            mFormsGroup.initOnScreenValues();
        }
        if(mFormFillingBar != null) {
            mFormFillingBar.setVisibility(View.VISIBLE);
        }
        // Listeners read mActiveFormField at event time, so one set of listeners serves every
        // field and only needs attaching once.
        if(!mListenersActive) {
            setupFormFillingBarListeners();
        }

        // Set last, so a guard that returns early leaves the mode inactive.
        mFormFillingModeActive = true;
    }

    /**
     * method to end the form filling mode
     */
    public void endFormFilling()
    {
        // Does nothing when the mode is not active, so calling it twice is harmless.
        if(!mFormFillingModeActive)
        {
            return;
        }
        // Must run before mActiveFormField is cleared, because saveFormFieldValues copies the edit
        // text into the active text box.
        saveFormFieldValues();
        if( mActiveFormField != null )
            mActiveFormField.setSelected(false);
        if( mEditText != null) {
            mEditText.setVisibility(View.GONE);

            // The soft keyboard is hidden through the decor view's window token, which works no
            // matter which view holds focus.
            InputMethodManager imm = (InputMethodManager) AppContext.mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    AppContext.mCurrentActivity.getWindow().getDecorView()
                            .getWindowToken(), 0);
        }
        if( mFormFillingBar != null)
            mFormFillingBar.setVisibility(View.GONE);
        // Removes both selection dialogs (60 is the one shown for combo boxes, 59 for list boxes,
        // as in showSelectionDialog) so a cached instance is not reused after the mode ends.
        AppContext.mCurrentActivity.removeDialog(60);
        AppContext.mCurrentActivity.removeDialog(59);
        // mFormsGroup is intentionally kept here; endFormFillingMode reads it right after this
        // call.
        mFormFillingModeActive = false;
        mActiveFormField = null;
        // Clears the leftover text so it is not carried over into the next session.
        mEditText.setText(null);
    }

    /**
     * method to receive the next radiobutton of a radiobutton group
     *
     * @return the next radiobutton
     */
    public PdfFormField getNextRadioButton()
    {
        // Returns null unless the active field is a radio button inside a group with a field list.
        if( mFormsGroup == null || mFormsGroup.getFormFields() == null || mActiveFormField == null || mActiveFormField.getType() != PdfFormFieldType.radioButton ) {
            return null;
        }

        com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;
        // The group is looked up by name in the current forms group, so it holds every radio
        // button sharing that name.
        RadioButtonGroup radioButtonGroup = mFormsGroup.getRadioButtonGroup(activeRadioButton.getGroupName());

        Iterator<com.evberel.workstepcontroller.RadioButton> itr = radioButtonGroup.getRadioButtons().iterator();
        boolean foundActiveRadioButton = false;
        // Walks the group in order; the element right after the active button is returned.
        // Example: for group [A, B, C] with A active, B is returned.
        for(com.evberel.workstepcontroller.RadioButton r : radioButtonGroup.getRadioButtons()) {
            if(r == activeRadioButton) {
                foundActiveRadioButton = true;
                continue;
            }
            if(foundActiveRadioButton) {
                return r;
            } else {
                continue;
            }
        }
        // Reached when the active button is the last one, so navigation wraps: for [A, B, C] with
        // C active, A is returned.
        return radioButtonGroup.getRadioButtons().get(0);
    }

    /**
     * method to receive the previous radiobutton of a radiobutton group
     *
     * @return the previous radiobutton
     */
    public PdfFormField getPreviousRadioButton()
    {
        if( mFormsGroup == null || mFormsGroup.getFormFields() == null || mActiveFormField == null || mActiveFormField.getType() != PdfFormFieldType.radioButton ) {
            return null;
        }

        com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;
        RadioButtonGroup radioButtonGroup = mFormsGroup.getRadioButtonGroup(activeRadioButton.getGroupName());

        // The list iterator starts past the last element, so previous() walks the group from the
        // end back to the start.
        ListIterator<com.evberel.workstepcontroller.RadioButton> listIterator = radioButtonGroup.getRadioButtons().listIterator(radioButtonGroup.getRadioButtons().size());
        boolean foundActiveRadioButton = false;

        // For [A, B, C] with C active, B is returned; with A active the loop ends without a match
        // and the wrap below applies.
        while(listIterator.hasPrevious()) {
            com.evberel.workstepcontroller.RadioButton r = listIterator.previous();
            if(r == activeRadioButton) {
                foundActiveRadioButton = true;
                continue;
            }
            if(foundActiveRadioButton) {
                return r;
            } else {
                continue;
            }
        }
        // Wrap to the last button: for [A, B, C] with A active, C is returned.
        return radioButtonGroup.getRadioButtons().get(radioButtonGroup.getRadioButtons().size() - 1);
    }

    /**
     * method to receive the next form field in a form field group
     *
     * @return the next form field
     */
    public PdfFormField getNextFormField()
    {
        // No wrap-around: the search runs forward only and gives null after the last editable
        // field, which disables the Next button and makes Enter close the mode.
        if( mFormsGroup == null || mFormsGroup.getFormFields() == null)
            return null;

        int size = mFormsGroup.getFormFields().size();
        // indexOf gives -1 if the active field is not in the group, so the increment starts the
        // search at index 0.
        int index = mFormsGroup.getFormFields().indexOf(mActiveFormField);
        ++index;

        while(index < size)
        {
            PdfFormField formField = mFormsGroup.getFormFields().get(index);
            // Read-only fields are stepped over. mActiveFormField has to be set whenever an
            // editable field lies ahead, since its type is read here.
            if(!formField.isReadonly())
            {
                // Radio buttons sharing the active button's group are skipped, because they are
                // reached with the radio group buttons instead. Example: fields [T, R1(g), R2(g),
                // C] with R1 active: index 2 is R2 in the same group, so it is skipped and C is
                // returned.
                if(mActiveFormField.getType() == PdfFormFieldType.radioButton
                        && formField.getType() == PdfFormFieldType.radioButton)
                {
                    if(mActiveFormField.getType() == PdfFormFieldType.radioButton
                            && formField.getType() == PdfFormFieldType.radioButton)
                    {
                        com.evberel.workstepcontroller.RadioButton activeRadioButton
                                = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;
                        com.evberel.workstepcontroller.RadioButton nextRadioButton
                                = (com.evberel.workstepcontroller.RadioButton) formField;

                        if( activeRadioButton.getGroupName()
                                .equals(nextRadioButton.getGroupName())) // same group, means it is already done in another call of this function
                            {
                                ++index;
                                continue;
                            }
                    }
                }
                return formField;
            }
            ++index;
        }
        return null;
    }

    /**
     * method to receive the previous form field in a form field group
     *
     * @return the previous form field
     */
    public PdfFormField getPreviousFormField()
    {
        if( mFormsGroup == null || mFormsGroup.getFormFields() == null)
            return null;

        // If the active field is first, or not in the list, the index drops to -1 or -2, the loop
        // does not run and null is returned.
        int index = mFormsGroup.getFormFields().indexOf(mActiveFormField);
        --index;

        // Mirror of getNextFormField walking backwards; for [T, R1(g), R2(g), C] with R2 active,
        // R1 is skipped as the same group and T is returned.
        while(index > -1) {
            PdfFormField formField = mFormsGroup.getFormFields().get(index);
            if(!formField.isReadonly())
            {
                if(mActiveFormField.getType() == PdfFormFieldType.radioButton && formField.getType() == PdfFormFieldType.radioButton)
                {
                    if(mActiveFormField.getType() == PdfFormFieldType.radioButton
                            && formField.getType() == PdfFormFieldType.radioButton)
                    {
                        com.evberel.workstepcontroller.RadioButton activeRadioButton
                                = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;
                        com.evberel.workstepcontroller.RadioButton previousRadioButton
                                = (com.evberel.workstepcontroller.RadioButton) formField;

                        if( activeRadioButton.getGroupName().equals(previousRadioButton.getGroupName()))
                        // same group, means it is already done in another call of this function
                        {
                            --index;
                            continue;
                        }
                    }
                }
                 return formField;
            }
            --index;
        }
        return null;
    }

    /**
     *
     * method that makes a form field the active one
     *
     * @param formField the new active form field
     */
    public void activateFormField(PdfFormField formField, boolean showDialog, boolean toggle, boolean doEvents)
    {
        // Must run before mActiveFormField is replaced, since it reads the old field together with
        // the edit text.
        saveFormFieldValues(); // so we have the new values for drawings

        if( mActiveFormField != null )
            mActiveFormField.setSelected(false);
        formField.setSelected(true);
        // The group comes from the field itself, so activating a field of another group switches
        // the group used for navigation.
        mFormsGroup = formField.getFormsGroup();
        mActiveFormField = formField;

        // Only the first activation starts the mode; later ones do not re-initialise on-screen
        // values, so edits to earlier fields survive navigation.
        if( !mFormFillingModeActive )
            startFormFilling(doEvents);

        // A toggled check box is inverted. A toggled radio button unchecks its whole group first,
        // so exactly one button of the group is checked on screen.
        if(toggle) {
            if(mActiveFormField.getType() == PdfFormFieldType.checkBox)
            {
                com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox) mActiveFormField;
                checkbox.setCheckedOnScreen(!checkbox.isCheckedOnScreen());
            } else if(mActiveFormField.getType() == PdfFormFieldType.radioButton) {
                com.evberel.workstepcontroller.RadioButton radiobutton = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;
                RadioButtonGroup radioButtonGroup = mFormsGroup.getRadioButtonGroup(radiobutton.getGroupName());
                radioButtonGroup.uncheckAll();
                radiobutton.setCheckedOnScreen(true);
            }
        }

        // Syncs the widget to the model. If the state changes, the checked-change listener fires
        // and writes the same value back to the now active field, then redraws the view.
        if( mActiveFormField.getType() == PdfFormFieldType.checkBox && mCheckBox != null )
        {
            mCheckBox.setChecked( ((com.evberel.workstepcontroller.CheckBox) mActiveFormField).isCheckedOnScreen() );
            // Focus goes to the bar so its key listener receives Space and Enter for this field.
            mFormFillingBar.requestFocus();
        }
        if( mActiveFormField.getType() == PdfFormFieldType.textBox && mEditText != null )
        {
            // The cursor is placed after the text so typing continues at the end.
            mEditText.setText( ((TextBox) mActiveFormField).getValueOnScreen());
            mEditText.setSelection(mEditText.getText().length());
        }
        if( mActiveFormField.getType() == PdfFormFieldType.radioButton && mRadioButton != null )
        {
            mRadioButton.setChecked( ((com.evberel.workstepcontroller.RadioButton) mActiveFormField).isCheckedOnScreen() );
            mFormFillingBar.requestFocus();
        }

        updateSpinnerTitle();

        if( mEditText != null )
            mEditText.setVisibility(mActiveFormField.getType() == PdfFormFieldType.textBox ? View.VISIBLE : View.GONE);
        // The password variation and multi-line flag are set or cleared bit by bit, keeping all
        // other input type bits. Example: a plain text class (0x1) for a password box becomes 0x81
        // after OR with 0x80.
        if( mEditText != null && mActiveFormField.getType() == PdfFormFieldType.textBox )
        {
            TextBox textbox = (TextBox) mActiveFormField;
            int inputType = mEditText.getInputType();

            if(textbox.isPassword())
                inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            else
                inputType = inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;

            if(textbox.isMultiLine())
                inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            else
                inputType = inputType & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;

            mEditText.setInputType(inputType);

            // A positive maximum installs a length filter, e.g. 10 caps input at 10 characters;
            // otherwise the empty filter array removes a limit left by a previous text box.
            if(textbox.getMaxLength() > 0)
                mEditText.setFilters(new InputFilter[]
                { new InputFilter.LengthFilter(textbox.getMaxLength()) });
            else
                mEditText.setFilters(new InputFilter[0]);
            mEditText.requestFocus();
            mEditText.setSelection(mEditText.getText().length());

            // Both a forced toggle and an implicit show are requested so the keyboard comes up for
            // the focused edit text.
            InputMethodManager imm = (InputMethodManager) AppContext.mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        if( mCheckBox != null )
            mCheckBox.setVisibility(mActiveFormField.getType() == PdfFormFieldType.checkBox ? View.VISIBLE : View.GONE);
        // The spinner appears only for list and combo boxes that have items; an empty one gets no
        // selection button.
        if( mSpinnerButton != null && mSpinnerButtonContainer != null )
        {
            int visibility;
            if( (mActiveFormField.getType() == PdfFormFieldType.listBox && !((ListBox) mActiveFormField).isEmpty() )
                 || (mActiveFormField.getType() == PdfFormFieldType.comboBox && !((ComboBox) mActiveFormField).isEmpty() ) )
            {
                visibility = View.VISIBLE;
            }
            else
            {
                visibility = View.GONE;
            }
            mSpinnerButtonContainer.setVisibility(visibility);
            mSpinnerButton.setVisibility(visibility);
        }
        // The radio navigation buttons and the radio widget are shown only while a radio button is
        // active.
        if( mRadiogroupNext != null )
            mRadiogroupNext.setVisibility(mActiveFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
        if( mRadiogroupPrevious != null )
            mRadiogroupPrevious.setVisibility(mActiveFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
        if( mRadioButton != null )
            mRadioButton.setVisibility(mActiveFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);

        // Next/Previous availability is recomputed for the new active field using the same search
        // as the navigation itself.
        enableDisableNavigationButtons();

        // Whether the group may be skipped is decided by AutoSteppingHandler from the group's id.
        if( mFormsGroup != null ) {
            mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(mFormsGroup.getId()));
        }

        if( showDialog )
            showSelectionDialog();

    }

    /**
     * method to enable or disable the forward/backward navigation buttons
     */
    public void enableDisableNavigationButtons()
    {
        // An empty or missing group leaves both buttons in whatever state they had.
        if(mFormsGroup == null || mFormsGroup.getFormFields() == null || mFormsGroup.getFormFields().size() == 0)
            return;

        // Each button is enabled exactly when the matching search finds an editable field, so
        // read-only fields and the active radio group never count.
        if(mPreviousButton != null) {
            boolean isEnabled = getPreviousFormField() != null;
            mPreviousButton.setEnabled(isEnabled);
        }

        if(mNextButton != null) {
            boolean isEnabled = getNextFormField() != null;
            mNextButton.setEnabled(isEnabled);
        }
    }

    /**
     * Only list and combo boxes carry a spinner title; the active field must be set, since its
     * type is read.
     */
    public void updateSpinnerTitle()
    {
        if(mActiveFormField.getType() == PdfFormFieldType.listBox) {
            if(mSpinnerButton != null) {
                mSpinnerButton.setText(((ListBox) mActiveFormField).getSpinnerTitle());
            }
        }

        if(mActiveFormField.getType() == PdfFormFieldType.comboBox) {
            if(mSpinnerButton != null) {
                mSpinnerButton.setText(((ComboBox) mActiveFormField).getSpinnerTitle());
            }
        }
    }


    /**
     * Every listener looks up mActiveFormField when the event arrives and acts only for the
     * matching field type.
     */
    private void setupFormFillingBarListeners()
    {
        if( mSpinnerButton != null )
            mSpinnerButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    showSelectionDialog();
                }
            });

        if( mCheckBox != null )
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                // Ignored unless a check box is active; otherwise the new state goes to the model
                // and the view is redrawn.
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if( mActiveFormField.getType() == PdfFormFieldType.checkBox )
                    {
                        ((com.evberel.workstepcontroller.CheckBox) mActiveFormField).setCheckedOnScreen(isChecked);
                        notifyChangeListener(mActiveFormField);
                    }
                }
            });
        if( mFormFillingBar != null )
            mFormFillingBar.setOnKeyListener(new OnKeyListener() {

                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts on key release only. Space toggles a check box or checks a radio
                    // button; Enter moves to the next editable field or ends the mode on the last
                    // one.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if(keyCode == KeyEvent.KEYCODE_SPACE) {
                            if(mActiveFormField.getType() == (PdfFormFieldType.checkBox) ) {
                                com.evberel.workstepcontroller.CheckBox checkboxFormField = (com.evberel.workstepcontroller.CheckBox) mActiveFormField;
                                checkboxFormField.setCheckedOnScreen(!checkboxFormField.isCheckedOnScreen());

                                mCheckBox.setChecked(checkboxFormField.isCheckedOnScreen());
                                notifyChangeListener(mActiveFormField);
                            } else if(mActiveFormField.getType() == PdfFormFieldType.radioButton) {
                                com.evberel.workstepcontroller.RadioButton radioButtonField = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;
                                radioButtonField.setCheckedOnScreen(true);
                                // setChecked fires the radio widget's listener when the state
                                // changes, which unchecks the rest of the group.
                                mRadioButton.setChecked(true);
                                notifyChangeListener(mActiveFormField);
                            }

                        } else if(keyCode == KeyEvent.KEYCODE_ENTER) {
                            if( getNextFormField() != null )
                            {
                                notifyNextFormFieldRequestedListener();
                            }
                            else
                            {
                                notifyCloseListener(); // last formfield ... so we close
                            }
                        }
                    }
                    // Returning false leaves the key event unconsumed, so the default handling
                    // still runs.
                    return false;
                }
            });

        if( mEditText != null )
            mEditText.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Handle enter pressed
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter advances only while the edit text shows at most one line; in a
                        // text box holding several lines, Enter stays in the field.
                        if (mEditText.getLineCount() <= 1) {
                            if (getNextFormField() != null) {
                                notifyNextFormFieldRequestedListener();
                            } else {
                                notifyCloseListener(); // last formfield ... so we close
                            }
                        }
                    }
                    return false;
                }
            });

        if( mRadioButton != null )
            mRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking unchecks the rest of the group before marking this button;
                    // unchecking only clears this button.
                    if(mActiveFormField.getType() == PdfFormFieldType.radioButton) {
                        com.evberel.workstepcontroller.RadioButton cur_radiobutton = (com.evberel.workstepcontroller.RadioButton) mActiveFormField;

                        if(mRadioButton.isChecked()) {
                            RadioButtonGroup radioButtonGroup = mFormsGroup.getRadioButtonGroup(cur_radiobutton.getGroupName());
                            radioButtonGroup.uncheckAll();
                        }

                        cur_radiobutton.setCheckedOnScreen(mRadioButton.isChecked());
                        notifyChangeListener(mActiveFormField);
                    }
                }
            });
        mListenersActive = true;
    }

    /**
     *
     * method to show the selection dialog of a list box / combo box
     */
    public void showSelectionDialog()
    {
        // The dialog is removed before it is shown so the activity builds a new one for the
        // current field instead of reusing a cached instance. Empty list or combo boxes still lose
        // the old dialog but get no new one.
        if( mActiveFormField.getType() == PdfFormFieldType.listBox && mSpinnerButton != null)
        {
            AppContext.mCurrentActivity.removeDialog(59);
            if( !((ListBox) mActiveFormField).isEmpty() )
            {
                AppContext.mCurrentActivity.showDialog(59);
            }
        }
        else if( mActiveFormField.getType() == PdfFormFieldType.comboBox && mSpinnerButton != null )
        {
            AppContext.mCurrentActivity.removeDialog(60);
            if(!((ComboBox) mActiveFormField).isEmpty()) {
                AppContext.mCurrentActivity.showDialog(60);
            }
        }
    }

    /**
     * method for saving the Android UI form field values into the WorkstepInformation
     */
    private void saveFormFieldValues() {
        // Only text boxes are saved here; the other field types write to the model as soon as
        // their widget changes.
        if(mActiveFormField == null) {
            return;
        }
        if(mActiveFormField.getType() == PdfFormFieldType.textBox) {
            if(mEditText != null) {
                TextBox textboxFormField = (TextBox) mActiveFormField;
                String text = mEditText.getText().toString();
                // The text is passed through check4XMLCharacters and written back to the edit text
                // before it is stored, so the widget shows exactly what the field holds.
                text = CheckString.check4XMLCharacters(text);
                mEditText.setText(text);
                textboxFormField.setValueOnScreen(mEditText.getText().toString());
            }
        }
    }

    /**
     * method that passes a change of a form field data/value on to onFormFieldDataChanged
     *
     * @param changedFormField the changed form field
     */
    public void notifyChangeListener(PdfFormField changedFormField) {
        // A null field is ignored; otherwise the change ends in a redraw of the document view.
        if( changedFormField != null )
        {
            this.onFormFieldDataChanged(changedFormField);
        }
    }

    /**
     * method that passes the request to close the form filling mode on to onCloseTriggered
     */
    public void notifyCloseListener() {
        // Ends the mode as a success through the SDK manager.
        this.onCloseTriggered();
    }
    /**
     * method that passes the request to switch to the next form field in a form field group on to onNextFormFieldRequested
     */
    public void notifyNextFormFieldRequestedListener()
    {
        // Same path as the Next button, through the static onNextFormFieldRequested.
        this.onNextFormFieldRequested();
    }

    /**
     * Order matters: the view is redrawn and the spinner title updated from the new selection
     * before dialog 60 is discarded.
     */
    public void closeComboBoxDialog (){
        notifyChangeListener(mActiveFormField);
        updateSpinnerTitle();
        AppContext.mCurrentActivity.removeDialog(60);
    }

    /**
     * Wires the combo box dialog: a list item selects a fixed value, while the edit text and its
     * radio button select the custom value.
     */
    public void setupComboboxDialogListeners() {
        if (comboBoxDialogListView != null) {
            comboBoxDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    // The tapped position becomes the only selected item, and the custom value is
                    // deselected.
                    resetComboboxDialogSelection(position);

                    if (comboBoxDialogRadioButton != null) {
                        comboBoxDialogRadioButton.setChecked(false);
                    }
                    if (comboBoxDialogEditText != null) {
                        // Clearing focus triggers the focus listener with hasFocus false, which
                        // returns at once, so the custom value is not selected again.
                        comboBoxDialogEditText.clearFocus();
                    }
                    closeComboBoxDialog ();
                }
            });
        }

        if (comboBoxDialogEditText != null) {
            comboBoxDialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus selects the custom value: cursor to the end, the custom radio
                    // checked, and every list item deselected through the -1 selection.
                    if (hasFocus == false) {
                        return;
                    }
                    if (comboBoxDialogEditText != null) {
                        comboBoxDialogEditText.setSelection(comboBoxDialogEditText.getText().length());
                    }
                    if (comboBoxDialogRadioButton != null) {
                        comboBoxDialogRadioButton.setChecked(true);
                    }
                    resetComboboxDialogSelection(-1);
                }
            });

            comboBoxDialogEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit stores the text as the combo box's custom value without changing
                    // which value is selected.
                    FormFillingComboBoxListAdapter adapter = (FormFillingComboBoxListAdapter) comboBoxDialogListView.getAdapter();
                    adapter.getComboBox().setCustomValueOnScreen(comboBoxDialogEditText.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // A click selects the custom value as well, since tapping an edit text that already
            // has focus fires no focus change.
            comboBoxDialogEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comboBoxDialogRadioButton != null) {
                        comboBoxDialogRadioButton.setChecked(true);
                    }
                    resetComboboxDialogSelection(-1);
                }
            });
        }

        if (comboBoxDialogRadioButton != null) {
            comboBoxDialogRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes only when the custom text is non-empty; with empty text it
                    // stays open so a value can be typed.
                    resetComboboxDialogSelection(-1);

                    ComboBox cb = (ComboBox) mActiveFormField;
                    String text = cb.getCustomValueOnScreen();

                    if (text != null && text.length() > 0) {
                        closeComboBoxDialog ();
                    }
                }
            });
        }

    }

    /**
     * A negative selection means the custom value is chosen; otherwise the item at that position
     * is. Example: with 4 items and 2, only item 2 is selected and the custom flag cleared; with
     * -1, no item is selected and the custom flag is set.
     */
    public static void resetComboboxDialogSelection(int newSelection) {
        if(comboBoxDialogListView == null) {
            return;
        }
        FormFillingComboBoxListAdapter adapter = (FormFillingComboBoxListAdapter) comboBoxDialogListView.getAdapter();
        adapter.getComboBox().setCustomValueSelectedOnScreen(newSelection < 0);

        // Every item's flag is rewritten, so at most one item stays selected.
        for( int i = 0; i < adapter.getCount(); ++i )
        {
            ListBoxItem item = (ListBoxItem) adapter.getItem(i);
            if( item != null )
                item.setSelectedOnScreen(i == newSelection);
        }

        if (newSelection < 0) {
            // Clears the list view's own checked rows and relayouts so no row still shows as
            // chosen.
            comboBoxDialogListView.clearChoices();
            comboBoxDialogListView.requestLayout();
        }

    }

    public static boolean skipFormsGroup() {
        // Ends the mode without saving, which resets the group's on-screen values, then steps on
        // whether or not a mode was active; the result says whether a mode was ended.
        boolean result = endFormFillingMode(false);
        AutoSteppingHandler.autoStepNext();
        return result;
    }

    public static boolean endFormFillingMode(boolean formfillingSuccess) {

        // Returns false when there is no handler or no active mode, leaving everything untouched.
        if (sFormFillingHandler == null || !sFormFillingHandler.isFormFillingModeActive()) {
            return false;
        }
        if (AppMembers.sDocumentView != null) {
            // Clears the document view's field, reading task, rectangle and picture markers before
            // the bar is hidden.
            AppMembers.sDocumentView.unsetAktPdfFormField();
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
            AppMembers.sDocumentView.unsetAktRect();
            AppMembers.sDocumentView.unsetPictureRect();
        }
        // endFormFilling saves a pending text box and clears the active field but keeps the forms
        // group, which is read next.
        sFormFillingHandler.endFormFilling();

        PdfFormsGroup formsGroupToFill = sFormFillingHandler.getFormsGroup();

        if (AppContext.mCurrentDocumentImage != null) {
            AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
        }

        if (formsGroupToFill != null) {
            // Of the three branches, only a successful end with on-screen changes writes values; a
            // failed end resets them through initOnScreenValues.
            if (formfillingSuccess && formsGroupToFill.hasChangedOnScreen()) {
                fillFormsGroup_v1(formsGroupToFill, WorkstepDocumentHandler.mWorkstepDocument);
            } else if (formfillingSuccess && !formsGroupToFill.hasChangedOnScreen()) {
                // no need to fill the forms due to no form field changes have been made
                // but still, we need to trigger autostepping
                AutoSteppingHandler.autoStepNext();
            } else if (!formfillingSuccess) {
                // formfilling not successfull => we need to discard the changes made
                // for offline this means: restore original values, for online we simply do not send values to server
                sFormFillingHandler.getFormsGroup().initOnScreenValues();
            }
        }

        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        }
        // inform the developer about finished task
        if (formfillingSuccess) {
            // Reported only on success; the finished task is found by the group's id.
            Task theFinishedTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(formsGroupToFill.getId());
            SdkEventListenerWrapper.sharedInstance().didFinishTask(theFinishedTask);
        }
        return true;
    }

    public static void offlineFillFormsGroup(WorkstepWebserviceRequestData workstepWebserviceRequestData){
        // The pair holds the document reference as key and the page number as value, passed to the
        // update in reversed order.
        SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

        //before trying to save current worstep to file, we have to update the modified Reader info from view to mWorkstepDocument
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());

        // Set before the request data is attached to the document and saved; only the web service
        // variant gets transaction information.
        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
        if(!AppContext.isStandaloneApp())
        { // we are offline using WebService and need some information concerning the current state of the transaction
            workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
        }

        WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

        // Applies the group's values to the local workstep information, then maps task states onto
        // the reading rectangles before the document is written to file.
        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineFillFormsGroup(workstepWebserviceRequestData.mFormsGroup);
        ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
        WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, true);

        // The standalone flow hands this result over itself, after the page has been re-rendered
        // on its worker thread.
        AppMembers.sOfflineResult = WebServiceResult.FilledFormsGroup_v1;

        if(!AppContext.isStandaloneApp()) { // we are offline with webservice => handle result
            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
        }
    }

    public static void standaloneFillFormsGroup(final WorkstepWebserviceRequestData workstepWebserviceRequestData){
        // The input file path is built before offlineFillFormsGroup saves the workstep, so it
        // names the file holding the state before this fill; the output path is read again inside
        // the thread.
        final File absoluteInternalAppDirPath2StandalonePDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
        final File formerFormFieldStateStandalonePDFPath = new File(absoluteInternalAppDirPath2StandalonePDF, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        //pull workflow first so we take and operate on the current PDF file state
        offlineFillFormsGroup(workstepWebserviceRequestData);
        TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);

        // Copied into a new list so the worker thread keeps its own list even if the request's
        // list is changed later.
        final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);
        if (!textAnnotations.isEmpty()) {
            WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
        }
        // Non-cancelable spinner shown as dialog 55 while the worker runs; both the success and
        // the failure path remove it on the UI thread.
        Bundle dialogInfo = new Bundle();
        dialogInfo.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogFillFormsTitle));
        dialogInfo.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogFillFormsMessage));
        dialogInfo.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
        dialogInfo.putBoolean("progress_dialog_cancelable", false);

        AppContext.mCurrentActivity.showDialog(55, dialogInfo);

        // Read on the UI thread before the worker starts.
        final ArrayList<PdfFormField> formFieldsFromGroup = workstepWebserviceRequestData.mFormsGroup.getFormFields();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Opens the earlier PDF with the text annotations applied, as the base the
                    // values are written into.
                    PdfDocument pdfDocument2Operate = StandaloneWorkstepHandler.getTextAnnotatedDocument(formerFormFieldStateStandalonePDFPath, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);

                    // set filled values to formfields of pdfDocument2Operate

                    ArrayList<PdfFormFieldValue> formFields = new ArrayList<PdfFormFieldValue>();

                    PdfFormFieldValue formFieldValue = null;
                    for( PdfFormField formField : formFieldsFromGroup )
                    {
                        // Only changed, writable fields are written. A radio button is written
                        // only when checked, using its own id as the selected id; unchecked ones
                        // are skipped.
                        if(formField.hasChanged()&&!formField.isReadonly())
                        {
                        if( formField instanceof TextBox )
                        {
                            formFieldValue = new PdfFormFieldValueString();
                            ((PdfFormFieldValueString) formFieldValue).mValue = ((TextBox) formField).getValue();
                        }
                        else if( formField instanceof com.evberel.workstepcontroller.RadioButton ) {
                            if(!((com.evberel.workstepcontroller.RadioButton) formField).isChecked()) {
                                continue;
                            }
                            formFieldValue = new PdfFormFieldValueRadioButton();
                            ((PdfFormFieldValueRadioButton) formFieldValue).mSelectedRadioButtonId = formField.getId();
                        } else if( formField instanceof ListBox ) {
                            formFieldValue = new PdfFormFieldValueListBox();

                            // Every selected item's value is collected, so a list box may send
                            // several values or none.
                            ArrayList<ListBoxItem> items = ((ListBox) formField).getItems();
                            ArrayList<String> selectedItems = new ArrayList<String>();
                            for(ListBoxItem i : items) {
                                if(i.isSelected()) {
                                    String value = i.getValue();
                                    selectedItems.add(value);
                                }
                            }
                            ((PdfFormFieldValueListBox) formFieldValue).mSelectedItems = selectedItems;
                        } else if( formField instanceof ComboBox ) {
                            formFieldValue = new PdfFormFieldValueComboBox();
                            ComboBox cb = (ComboBox) formField;
                            String selectedText = "";
                            // A selected custom value wins; otherwise the value of the last
                            // selected item is used, and with none the value is an empty string.
                            if(cb.isCustomValueSelected()) {
                                selectedText = cb.getCustomValue();
                            } else {
                                for(ListBoxItem li : cb.getItems()) {
                                    if(li.isSelected()) {
                                        selectedText = li.getValue();
                                    }
                                }
                            }
                            ((PdfFormFieldValueComboBox) formFieldValue).mValue = selectedText;
                        } else if( formField instanceof com.evberel.workstepcontroller.CheckBox ) {
                            formFieldValue = new PdfFormFieldValueBool();
                            ((PdfFormFieldValueBool) formFieldValue).mValue = ((com.evberel.workstepcontroller.CheckBox) formField).isChecked();
                        }
                        // Each value is keyed by the field's id.
                        formFieldValue.mKey = formField.getId();
                        formFields.add(formFieldValue);
                        }
                    }
                    // save the filled values to the PDF file

                    File lastOfflineStandalonePDFPath = new File(absoluteInternalAppDirPath2StandalonePDF, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
                    // Writes the collected values into the file named by the current last offline
                    // file name.
                    StandaloneWorkstepHandler.setFormFields(pdfDocument2Operate, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, formFields, true, lastOfflineStandalonePDFPath);

                    //update mWorkstepDocument.mBitmapRefVector for the modified page:

                    PdfDocument pdfDocumentToUpdateImage = new PdfDocument(lastOfflineStandalonePDFPath.getAbsolutePath(), WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);

                    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

                    // Maps the current page and document reference to a flat index; RenderPage
                    // gets index + 1, so index 2 renders page 3 over the existing bitmap file at
                    // its stored DPI.
                    int index = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                    BitmapReference bitmapReference = workstepDocument.mBitmapRefVector.get(index);
                    String path2File = bitmapReference.getPath2File();
                    pdfDocumentToUpdateImage.RenderPage(index+1, bitmapReference.getDPI(), true, path2File);

                    pdfDocumentToUpdateImage.Close();

                    // Views may only be changed on the UI thread, so dialog removal, result
                    // handling and the thumbnail update are posted there.
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
                            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                            }
                        }});
                } catch (final Exception e) {
                    // On any failure the error dialog is shown, autostepping is cancelled if
                    // running or paused, and the workstep is undone.
                    e.printStackTrace();
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppContext.mCurrentActivity.removeDialog(55);
                            Bundle dialogInfo = new Bundle();
                            dialogInfo.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                            dialogInfo.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_fillforms_standalone_workstep));
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogInfo);
                            if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                                AutoSteppingHandler.autoStepCanceled();
                            }
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }});
                }
            }
        });
        thread.start();
    }

    /**
     *
     * methods for filling the form fields after the user has finished the form filling task (after the user has pressed the done button in form filling mode)
     * distinction is made on whether online or offline to use the WebService or the C_API
     *
     * @param formsGroup the filled form field group
     * @param workstepDocument2Operate_v1 - operate on this WorkstepDocument.
     */
    private static void fillFormsGroup_v1(PdfFormsGroup formsGroup, WorkstepDocument workstepDocument2Operate_v1)
    {
        // Without a document nothing is sent and nothing is written.
        if( workstepDocument2Operate_v1 == null )
            return;

        WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
        workstepWebserviceRequestData.mFormsGroup = formsGroup;
        // The text annotations of the document view travel with the form values in the same
        // request.
        workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;


        if(!AppMembers.sIsOffline && workstepDocument2Operate_v1.isNotSyncable()) // we are online - use WebService!
        {
            // Any previous async task is removed before the new one is created.
            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            SIGNificantLog.d("FillFormsGroup_v1, start des backgroundtasks!");

            // Cleared on this path; the local paths set it to FilledFormsGroup_v1.
            AppMembers.sOfflineResult = null;

            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument2Operate_v1.getWorkstepIdOnServer();

            // Authentication is set into the request header properties first, then copied into the
            // shared web service with the custom query params.
            WebService.setAuthInRequestHeaderProperties(workstepDocument2Operate_v1.mURLpre,
                    workstepDocument2Operate_v1.mServerUsername,
                    workstepDocument2Operate_v1.mServerPassword,
                    workstepDocument2Operate_v1, false);
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(workstepDocument2Operate_v1.mURLpre);
            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument2Operate_v1).toXMLString());
            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFillFormsMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFillFormsTitle);

            // The task takes a list of requests; here it holds the single fill request.
            final ArrayList<WorkstepWebserviceRequestData> workerWSRD = new ArrayList<WorkstepWebserviceRequestData>();
            workerWSRD.add(workstepWebserviceRequestData);
            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList=workerWSRD;
            DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.FillFormsGroup_v2);
        }
        else // we are offline - use C_API!
        {
            // Standalone fills first and annotates afterwards, both inside
            // standaloneFillFormsGroup; otherwise the text annotations are applied before the
            // local fill.
            if(AppContext.isStandaloneApp()) {
               standaloneFillFormsGroup(workstepWebserviceRequestData);
            } else {
                TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument2Operate_v1);
                offlineFillFormsGroup(workstepWebserviceRequestData);
            }
        }
    }

    /**
     * helper function to initialize the form filling related UI elements
     *
     * @param doImage the document image containing the form filling UI elements
     */
    static public void init(DocumentImage doImage)
    {
        // Check for cancel button click
        ImageButton cancelButton = (ImageButton) doImage.findViewById(R.id.FormFillingCancel);
        // Every button is optional; a missing view simply gets no listener.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    // Cancel stops autostepping before ending the mode without success, which
                    // discards the group's edits.
                    AutoSteppingHandler.autoStepCanceled();
                    SdkManager.sharedInstance().endFormFillingMode(false);
                }
            });
        }

        // Check for ok button click
        ImageButton okButton = (ImageButton) doImage.findViewById(R.id.FormFillingOk);
        if (okButton != null) {
            okButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    SdkManager.sharedInstance().endFormFillingMode(true);
                }
            });
        }

        // Check for skip button click
        ImageButton skipButton = (ImageButton) doImage.findViewById(R.id.FormFillingSkip);
        if (skipButton != null) {
            skipButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    SdkManager.sharedInstance().skipFormsGroup();
                }
            });
        }

        // Next uses the same path as Enter on the last-but-one field: the next editable field, or
        // nothing when none is left.
        Button nextButton = (Button) doImage.findViewById(R.id.FormFillingNext);
        if (nextButton != null) {
            nextButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {

                    onNextFormFieldRequested();
                }
            });
        }

        Button previousButton = (Button) doImage.findViewById(R.id.FormFillingPrevious);
        if (previousButton != null) {
            previousButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {

                    PdfFormField formField = sFormFillingHandler.getPreviousFormField();
                    // The document view's marker moves only for a real field; with null,
                    // activateFormFillingMode returns after hiding the thumbnails.
                    if(formField != null) {
                        AppMembers.sDocumentView.setAktPdfFormField(formField);
                    }
                    activateFormFillingMode(formField, true, false, true);
                }
            });
        }

        Button nextRadiogroupButton = (Button) doImage.findViewById(R.id.FormFillingRadiogroupNext);
        if (nextRadiogroupButton != null) {
            nextRadiogroupButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    // Radio navigation wraps inside the group, so these buttons never run out of
                    // targets.
                    PdfFormField field = sFormFillingHandler.getNextRadioButton();
                    activateFormFillingMode(field, true, false, true);
                }
            });
        }

        Button previousRadiogroupButton = (Button) doImage.findViewById(R.id.FormFillingRadiogroupPrevious);
        if (previousRadiogroupButton != null) {
            previousRadiogroupButton.setOnClickListener(new OnClickListener() {

                @Override public void onClick(View v) {
                    PdfFormField field = sFormFillingHandler.getPreviousRadioButton();
                    activateFormFillingMode(field, true, false, true);
                }
            });
        }
    }

    /**
     * helper function that has to be called when the activity is destroyed to free the resources used by this class
     */
    static public void onDestroy()
    {
        // The next sharedInstance call builds a new handler bound to the widgets of the current
        // document image.
        sFormFillingHandler = null;
    }

    /**
     * method that is called if the data/value of a form field was changed
     *
     * @param changedFormField the changed form field
     */
    public static void onFormFieldDataChanged(PdfFormField changedFormField) {
        // A redraw is the only reaction; the value itself already sits in the field model.
        AppMembers.sDocumentView.invalidate();
    }

    /**
     * method that is called if the user triggered a request for closing and ending the form filling mode (e.g. by pressing the according button
     * in the app using this framework)
     */
    public static void onCloseTriggered() { SdkManager.sharedInstance().endFormFillingMode(true); }


    /**
     * method that is called if the user triggered a request for activating the next form field for form filling (e.g. by pressing the according button
     * in the app using this framework)
     */
    public static void onNextFormFieldRequested()
    {
        // At the end of the group no field is found, so only the thumbnails are hidden and the
        // mode stays active.
        PdfFormField formField = sharedInstance().getNextFormField();

        if(formField != null) {
            AppMembers.sDocumentView.setAktPdfFormField(formField);
        }
        activateFormFillingMode(formField, true, false, true);
    }

    public static boolean hasTaskEditableForm(Task task) {
        // True only when the task has a group containing at least one writable field.
        PdfFormsGroup formsGroup = getFormsGroupByTask(task);
        if(formsGroup == null) {
            return false;
        }
        for(PdfFormField formField : formsGroup.getFormFields()) {
            if(!formField.isReadonly()) {
                return true;
            }
        }
        return false;
    }

    public static PdfFormsGroup getFormsGroupByTask(Task task) {
        PdfFormsGroup formsGroupToFill = null;
        if(WorkstepDocumentHandler.mWorkstepDocument != null) {
            if(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null) {
                PdfForms pdfForms = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms;
                if(pdfForms != null && pdfForms.getPdfFormsGroups() != null) {
                    for(PdfFormsGroup formsGroup : pdfForms.getPdfFormsGroups()) {
                        // First group whose id equals the task's id wins; null when none matches
                        // or the workstep has no forms.
                        if(formsGroup.getId().equals(task.mID)) {
                            formsGroupToFill = formsGroup;
                            break;
                        }
                    }
                }
            }
        }
        return formsGroupToFill;
    }

    /**
     * Handles a click on a task. Task needs to be enabled and
     * document must not be locked to start form filling.
     *
     * @param selectedTask the clicked task
     * @param formfillingSuccess not evaluated
     * @param jumpToNextTaskIfNoEdit whether the forms group is skipped if it has no editable form field
     * @return pair (first = doc ref number, second = page)
     */
    public static SIGNificantDataPair<Integer,Integer> taskClicked(Task selectedTask, boolean formfillingSuccess, boolean jumpToNextTaskIfNoEdit) {
        // Defaults returned when no field gets activated: document reference 1 and page 0.
        int docRefNumber = 1;
        int page = 0;
        // Let's see if the task is allowed to be executed and the GUI is in a state which allows the task execution
        if(!selectedTask.mIsEnabled || SdkManager.sharedInstance().isDocumentLocked()) {
            // A disabled task or a locked document only navigates. Without a document view the
            // current page defaults to -1, so any task page 1 or higher loads its bitmap; example:
            // task page 3 with the view on page index 2 reloads nothing. The document reference
            // returned stays 1.
            SIGNificantDataPair<Integer, Integer> currentDocRefAndPage = new SIGNificantDataPair<Integer, Integer>(1, -1);
            if (AppMembers.sDocumentView != null) {
                currentDocRefAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            }
            page = selectedTask.getCorrespondingPage();
            if (currentDocRefAndPage.getValue() != (page - 1)) {
                AppContext.getDocumentImage().setPageBitmap((page - 1), selectedTask.getDocRefNumber(), ZoomMode.FullPage);
            }
            return new SIGNificantDataPair<Integer, Integer>(docRefNumber, page);
        }
        // the following actions apply for the task execution
        PdfFormsGroup formsGroupToFill = getFormsGroupByTask(selectedTask);
        // Tasks without a forms group return the defaults unchanged.
        if(formsGroupToFill != null) {
            // find the first editable form field in the group
            PdfFormField formFieldToActivate = null;
            for(PdfFormField formField : formsGroupToFill.getFormFields()) {
                if(!formField.isReadonly()) {
                    formFieldToActivate = formField;
                    break;
                }
            }
            if(formFieldToActivate != null) {
                // The first writable field is activated, but page and document reference come from
                // the group's first field, which can be a read-only one.
                activateFormFillingMode(formFieldToActivate, true, false, true);
                page = formsGroupToFill.getFirstFormField().getPositionPage();
                docRefNumber = formsGroupToFill.getFirstFormField().getDocRefNumber();
            } else if(jumpToNextTaskIfNoEdit) {
                // A group with only read-only fields is skipped straight away when asked to, and
                // the defaults are returned.
                skipFormsGroup();
            } else {
                // Otherwise the view only navigates to the group's first field without starting
                // form filling.
                PdfFormField aktPdfFormField = formsGroupToFill.getFirstFormField();
                int index = WorkstepDocumentHandler.mWorkstepDocument
                        .getDocumentIndexForPageIndexInDocReference(aktPdfFormField.getPositionPageIndex(), aktPdfFormField.getDocRefNumber());
                if (AppMembers.sDocumentView.getCurrentItem() != index) {
                    AppContext.getDocumentImage().setPageBitmap(aktPdfFormField.getPositionPageIndex(), aktPdfFormField.getDocRefNumber(), ZoomMode.FullKeep);
                }
                AppMembers.sDocumentView.navigateToRect(aktPdfFormField.getScreenRect());
            }
        }
        return new SIGNificantDataPair<Integer, Integer>(docRefNumber, page);
    }

    /**
     * Load the form field group which to jump to (set singular form field as active in DocumentView).
     *
     * @param aktPdfFormField - form field to activate
     * @param showSelectionDialog - boolean whether selection dialog should be shown
     * @param toggle - boolean whether the value of a check box / radio button is toggled
     * @param doEvents - boolean whether the on-screen values are initialized when form filling starts
     */
    public static void activateFormFillingMode(PdfFormField aktPdfFormField, boolean showSelectionDialog, boolean toggle, boolean doEvents) {
        // Thumbnails are hidden even when the call returns early for a null field or a locked
        // document.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }
        if (aktPdfFormField == null) return;
        else {
            if (SdkManager.sharedInstance().isDocumentLocked()) { // document is locked - we don't activate the form filling!
                return;
            }
        }
        if (AppContext.mCurrentDocumentImage != null) {
            AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);
        }

        // The page bitmap is swapped only when the field sits on a page other than the displayed
        // one, keeping the current zoom.
        int index = WorkstepDocumentHandler.mWorkstepDocument
                .getDocumentIndexForPageIndexInDocReference(aktPdfFormField.getPositionPageIndex(), aktPdfFormField.getDocRefNumber());
        if (AppMembers.sDocumentView.getCurrentItem() != index) {
            AppContext.getDocumentImage().setPageBitmap(aktPdfFormField.getPositionPageIndex(), aktPdfFormField.getDocRefNumber(), ZoomMode.FullKeep);
        }
        AppMembers.sDocumentView.navigateToRect(aktPdfFormField.getScreenRect());
        // assure, that the correct formfield is activated:
        if(AppMembers.sDocumentView.getCurView() != null) {
            // Sets the zoom mode on the current page view so it keeps its zoom.
            AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullKeep;
        }
        // Set only when different, so an already marked field is not set again.
        if(AppMembers.sDocumentView.getAktPdfFormField() != aktPdfFormField) {
            AppMembers.sDocumentView.setAktPdfFormField(aktPdfFormField);
        }

        // Uses the shared instance directly, so it must exist before this path runs.
        sFormFillingHandler.activateFormField(aktPdfFormField, showSelectionDialog, toggle, doEvents);
    }
}
