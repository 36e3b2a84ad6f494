/*
 * Models one workstep task, such as a sign field, picture annotation or forms group, or a type
 * read from XML. It holds the task's flags, finish percentage, one-based page and document
 * reference number. The three constructors derive a task from a picture rectangle, a signature
 * rectangle or a forms group and take display names from Android string resources through
 * AppContext. FromXmlElement parses a Task element and turns English default titles into localized
 * labels. setFinishPercentage keeps completion in step with the percentage, the page can be set
 * only once, and getDeepCopy copies every instance field.
 */
package com.evberel.workstepcontroller;

import android.content.res.Resources;

import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

public class Task implements Serializable {
    /**
     * A fixed value, so Java serialization checks this number rather than one computed from the
     * class shape.
     */
    private static final long serialVersionUID = 6469772463626673944L;

    /**
     * Same text as the literals that getLocalizedDisplayNameIfDefaultName matches to swap in
     * localized labels.
     */
    public static final String TaskFillFormsOfPageDefaultTitle = "Fill in form fields of page";
    public static final String TaskFillFormsOfDocumentDefaultTitle = "Fill in form fields of the document";
    public static final String TaskSignDefaultTitle = "Sign signature field";

    public String mDisplayName;
    public boolean mIsEnabled;
    public TaskType mType;
    public String mID;
    public boolean mIsRequired;

    private boolean mIsCompleted;
    private int mFinishPercentage;
    /**
     * Stays false, with the page at -1, until a positive page is accepted for a type that has
     * pages.
     */
    private boolean mPageIndexSet = false;
    private int mCorrespondingPage = -1; // 1, 2, 3, ... wird so angezeigt
    /**
     * Stays 1 for tasks made with the no-argument constructor unless FromXmlElement or
     * setDocRefNumber changes it.
     */
    private int mDocRefNumber = 1;

    public static final String XmlRootNode = "Task";
    public static final String XmlName = "Task";
    public static final String XmlNameDisplayname = "displayName";
    public static final String XmlNameEnabled = "enabled";
    public static final String XmlNameRequired = "required";
    public static final String XmlNameType = "type";
    public static final String XmlNameId = "id";
    public static final String XmlNameFinishPercentage = "finishPercentage";
    public static final String XmlNameCompleted = "completed";
    public static final String XmlNameDocRefNumber = "DocRefNumber";
    public static final String XmlNameInternalAllConcernedDocRefNumbersList = "internalAllConcernedDocRefNumbersList";

    public Task() {
    }

    /**
     * mType is assigned before setCorrespondingPage because that method reads it. A completed
     * picture gives 100 percent and so counts as completed, and it is also disabled.
     */
    public Task(PictureRectangle pictureRect) {
        mID = pictureRect.mId;
        mIsEnabled = pictureRect.mIsEnabled && !pictureRect.mIsCompleted;
        mIsRequired = pictureRect.mIsRequired;
        mType = TaskType.AddPictureAnnotation;

        this.setFinishPercentage((pictureRect.mIsCompleted) ? 100 : 0);
        this.setCorrespondingPage(pictureRect.getPage());
        this.mDocRefNumber = pictureRect.mDocRefNumber;

        this.mDisplayName = AppContext.mResources.getString(R.string.task_label_add_picture_annotation);
    }

    /**
     * Follows the picture constructor: a completed signature is disabled and at 100 percent.
     */
    public Task(SignatureRectangle sigRect) {
        mID = sigRect.mId;
        mIsEnabled = sigRect.mIsEnabled && !sigRect.mIsCompleted;
        mIsRequired = sigRect.mRequired;
        mType = TaskType.SignField;

        this.setFinishPercentage((sigRect.mIsCompleted) ? 100 : 0);
        this.setCorrespondingPage(sigRect.getPage());

        this.mDisplayName = AppContext.mResources.getString(R.string.task_label_add_signature);
        this.mDocRefNumber = sigRect.getDocRefNumber();
    }

    /**
     * No percentage is set, so the task starts at 0 and not completed. The page and document
     * number come from the group's first form field.
     */
    public Task(PdfFormsGroup formsGroup) {
        mID = formsGroup.getId();
        mIsEnabled = formsGroup.isEnabled();
        mIsRequired = false;
        mType = TaskType.FillFormsGroup;
        this.setCorrespondingPage(formsGroup.getFirstFormField().getPositionPage());
        this.mDocRefNumber = formsGroup.getFirstFormField().getDocRefNumber();

        this.mDisplayName = AppContext.mResources.getString(R.string.task_label_fill_forms_without_page);
    }

    // deep copy
    private Task(Task task) {
        // Every field is a primitive, an immutable String or an enum, so copying the fields gives
        // an independent task.
        mCorrespondingPage = task.mCorrespondingPage;
        mDisplayName = task.mDisplayName;
        mDocRefNumber = task.mDocRefNumber;
        mFinishPercentage = task.mFinishPercentage;
        mID = task.mID;
        mIsCompleted = task.mIsCompleted;
        mIsEnabled = task.mIsEnabled;
        mIsRequired = task.mIsRequired;
        mPageIndexSet = task.mPageIndexSet;
        mType = task.mType;
    }

    // getter
    public boolean isCompleted() {
        return mIsCompleted;
    }

    public int getFinishPercentage() {
        return mFinishPercentage;
    }

    /**
     * Example: 100 or 150 marks the task completed and 99 does not.
     */
    public void setFinishPercentage(int newFinishPercentage) {
        mFinishPercentage = newFinishPercentage;
        mIsCompleted = (mFinishPercentage >= 100);
    }

    public boolean hasCorrespondingPageIndex() {
        return mPageIndexSet;
    }

    // 1,2,3,4 ... wendet die klasse intern 1-basiert an; nur einmal setzbar
    public void setCorrespondingPage(int oneBasedPagenumber) {
        // Once a page is accepted, later calls return here. Rejected calls (0, a negative page, or
        // an attachment or append-pages type) leave it unset, so setCorrespondingPage(0) followed
        // by setCorrespondingPage(3) still gives page 3.
        if (mPageIndexSet) {
            return;
        }

        // attachment and append-pages tasks have no corresponding page
        if (mType != TaskType.AddAttachment && mType != TaskType.AppendPages && oneBasedPagenumber > 0) {
            mCorrespondingPage = oneBasedPagenumber;
            mPageIndexSet = true;
        }
    }

    public int getCorrespondingPage() {
        return mCorrespondingPage;
    }

    // 0,1,2,3 ... wenn gesetzt, sonst der unveraenderte wert
    public int getCorrespondingPageIndex() {
        // Example: page 3 gives index 2, and an unset page returns -1 unchanged.
        return (mPageIndexSet ? (mCorrespondingPage - 1) : mCorrespondingPage);
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber) {
        mDocRefNumber = docRefNumber;
    }

    /**
     * A wrong root name throws the plain IllegalArgumentException before the try, so it is not
     * wrapped. Inside the try, an unknown TaskType and NumberFormatException (a subclass of
     * IllegalArgumentException) become UnsupportedWorkstepinformationException, and other failures
     * such as missing attributes become InvalidWorkstepinformationException.
     */
    public static Task FromXmlElement(Element TaskElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        Task parsedTask = new Task();
        if (!TaskElement.getName().equals(Task.XmlRootNode)) {
            throw new IllegalArgumentException("Parsing TaskElement: Wrong Root Element found: " + TaskElement.getName());
        }

        try {
            // Set the Task name, there might be localized names
            parsedTask.mDisplayName = getLocalizedDisplayNameIfDefaultName(TaskElement);

            // Now read all generic values
            parsedTask.mID = TaskElement.getAttributeValue(Task.XmlNameId);

            // Only "1" counts as true. A missing completed, required or enabled attribute makes
            // this call throw NullPointerException, which is reported as invalid.
            parsedTask.mIsCompleted = TaskElement.getAttributeValue(Task.XmlNameCompleted).equalsIgnoreCase("1");
            parsedTask.mIsRequired = TaskElement.getAttributeValue(Task.XmlNameRequired).equalsIgnoreCase("1");
            parsedTask.mIsEnabled = TaskElement.getAttributeValue(Task.XmlNameEnabled).equalsIgnoreCase("1");
            parsedTask.mType = TaskType.valueOf(TaskElement.getAttributeValue(Task.XmlNameType));

            String finishPercentage;
            // Optional and left at 0 when absent. It is written directly, not through
            // setFinishPercentage, so completion comes only from the completed attribute.
            if (null != (finishPercentage = TaskElement.getAttributeValue(Task.XmlNameFinishPercentage))) {
                parsedTask.mFinishPercentage = Integer.parseInt(finishPercentage);
            }

            // Mandatory. A missing one throws NullPointerException, reported as invalid. Non-numeric
            // text throws NumberFormatException.
            String docRefNumber = TaskElement.getAttributeValue(Task.XmlNameDocRefNumber);
            if (null == docRefNumber) {
                throw new NullPointerException("Parsing TaskElement: " + Task.XmlNameDocRefNumber + " missing.");
            }
            // Non-numeric text ends up in the IllegalArgumentException handler below, so it is
            // reported as unsupported rather than invalid.
            parsedTask.mDocRefNumber = Integer.parseInt(docRefNumber);
        }
        catch (IllegalArgumentException e) // e.g. TaskType.valueOf(...)
        {
            e.printStackTrace();
            SIGNificantLog.d("Task FromXmlElement, error: " + e.getLocalizedMessage());
            // This handler must come before the general Exception one, because Java rejects a
            // catch clause that an earlier one already covers.
            throw new UnsupportedWorkstepinformationException("Parsing TaskElement: incorrect.");
        }
        catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.d("Task FromXmlElement, error: " + e.getLocalizedMessage());
            throw new InvalidWorkstepinformationException("Parsing TaskElement: incorrect.");
        }

        return parsedTask;
    }

    // ersetzt englische default display names durch lokalisierte strings
    private static String getLocalizedDisplayNameIfDefaultName(Element taskElement) throws Exception {
        // A missing displayName attribute makes the split throw NullPointerException, which
        // FromXmlElement reports as invalid. The word count chooses the check. Example: "Sign
        // signature field" has 3 words and gets the signature label, and "Fill in form fields of
        // page 2" has 7 words and gets the forms label. Any other name is returned unchanged.
        Resources resources = AppContext.mResources;

        // get english display name
        String result = taskElement.getAttributeValue(Task.XmlNameDisplayname);
        String[] linksSide = result.split(" ");

        if (linksSide.length == 2) {
            // For two-word names the first type name found, in this order, picks the label.
            if (result.contains("SignField")) {
                result = resources.getString(R.string.task_label_add_signature);
            }
            else if (result.contains("FillFormsGroup")) {
                result = resources.getString(R.string.task_label_fill_forms_without_page);
            }
            else if (result.contains("AddAttachment")) {
                result = resources.getString(R.string.task_label_add_attachment);
            }
            else if (result.contains("AppendPages")) {
                result = resources.getString(R.string.task_label_append_pages);
            }
            else if (result.contains("ConfirmReading")) {
                result = resources.getString(R.string.task_label_confirm_reading);
            }
            else if (result.contains("AddPictureAnnotation")) {
                result = resources.getString(R.string.task_label_add_picture_annotation);
            }
        }
        else if (linksSide.length == 3 && result.contains("Sign signature field")) {
            result = resources.getString(R.string.task_label_add_signature);
        }
        else if (linksSide.length == 7 && result.contains("Fill in form fields of page")) {
            result = resources.getString(R.string.task_label_fill_forms_without_page);
        }
        else if (linksSide.length == 7 && result.contains("Fill in form fields of the document")) {
            result = resources.getString(R.string.task_label_fill_forms_document);
        }

        return result;
    }

    /**
     * Goes through the private copy constructor, so the copy shares no mutable state with this
     * task.
     */
    public Task getDeepCopy() {
        return new Task(this);
    }
}
