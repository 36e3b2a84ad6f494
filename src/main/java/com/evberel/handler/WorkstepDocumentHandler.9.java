package com.evberel.handler;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SigTypeChecker;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R$string;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Keeps the current workstep document and merges new workstep information into a document's
 * rectangles, bitmap references and request data.
 */
public class WorkstepDocumentHandler {

    /**
     * Only updates to this document reach the shared document view.
     */
    public static WorkstepDocument mWorkstepDocument;

    /**
     *
     * @param workstepDocument the new / updated workstepDocument
     * @param webServiceResult -> one of the result of WebServiceResult, may be null
     * @throws UnsupportedWorkstepinformationException
     *             ,InvalidWorkstepinformationException
     */
    public static void updateWorkstepDocumentFromWorkstepInformation(
            WorkstepDocument workstepDocument,
            WebServiceResult webServiceResult,
            WorkStepInformation workStepInformation,
            ClientLicenseInformation clientLicenseInformation,
            boolean refreshDocument) throws UnsupportedWorkstepinformationException,
            InvalidWorkstepinformationException {

        // reset runs before mWorkstepInfo is replaced. Its first flag is true only when a web
        // service result was passed.
        workstepDocument.reset(webServiceResult != null, refreshDocument);

        workstepDocument.mWorkstepInfo = workStepInformation;

        // A null license keeps the previous license and leaves the server-licensed flag as it was.
        if (clientLicenseInformation != null) {
            workstepDocument.mClientLicenseInformation = clientLicenseInformation;
            LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(workstepDocument.mClientLicenseInformation != null && !workstepDocument.mClientLicenseInformation.isDemoLicense() && workstepDocument.mClientLicenseInformation.isLicensed());
        }

        // update the form field rects only if the document view already exists
        if (AppMembers.sDocumentView != null) {
            // Form field rects are mapped with the view's current matrix.
            workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
        }

        try {
            SIGNificantLog
                    .d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName: "
                            + workstepDocument.mWorkstepInfo.mDocumentName);

            // This holds the name before filtering. The warning below is logged only when
            // filtering changed it.
            final String filteredDocumentName = workstepDocument.mWorkstepInfo.mDocumentName;
            workstepDocument.mWorkstepInfo.mDocumentName = CheckString.replaceInvalidFilenameString(filteredDocumentName);

            if (!workstepDocument.mWorkstepInfo.mDocumentName.equals(filteredDocumentName)) {
                SIGNificantLog
                        .w("Significant",
                                "DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName NACH der entfernung unerlaubter buchstaben: "
                                        + workstepDocument.mWorkstepInfo.mDocumentName);
            }
        } catch (Exception e) {
            // A failure here leaves mDocumentName unfiltered and the update carries on.
            e.printStackTrace();
        }


        // update the file name if it is "MyDocument.pdf"
        if (workstepDocument.isDesignerDocument()) {
            if (workstepDocument.getDocument() != null) {
                // The placeholder file name of a designer document is replaced by the workstep
                // document name. The ".pdf" check ignores case, so "Contract" becomes
                // "Contract.pdf" while "Offer.PDF" stays as it is.
                if (workstepDocument.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf")) {
                    String docName = workstepDocument.mWorkstepInfo.mDocumentName;
                    if (!docName.toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf"))
                        docName = docName + ".pdf";
                    // The name is filtered again because ".pdf" may have been appended.
                    docName = CheckString.replaceInvalidFilenameString(docName);
                    workstepDocument.getDocument().setFileNameOnly(docName);
                }
            }
        }

        // A null or empty label falls back to the document name.
        if (workstepDocument.mWorkstepInfo.mWorkstepLabel != null
                && !workstepDocument.mWorkstepInfo.mWorkstepLabel.equalsIgnoreCase("")) {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mWorkstepLabel;
        } else {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mDocumentName;
        }

        if (workstepDocument.mRects == null)
            workstepDocument.mRects = new ArrayList<SignatureRectangle>();

        if (workstepDocument.mPictureRects == null)
            workstepDocument.mPictureRects = new ArrayList<PictureRectangle>();

        // Text annotations always start empty, unlike the other lists, which keep their contents.
        workstepDocument.setTextAnnotations(new ArrayList<>());

        if (workstepDocument.mReadingRects == null)
            workstepDocument.mReadingRects = new ArrayList<ReadingTaskRectangle>();

        // The DPI preference is applied before the bitmap references below are built.
        setDpiFromPrefs(workstepDocument);

        // Bitmapreferences
        // remove or add bitmapreferences if the number of pages differs
        // from the size of mBitmapRefVector

        if (workstepDocument.mBitmapRefVector == null) {
            workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();

            // Problem: when creating a WorkstepDocument from a docuemnt
            // (sharing) we do not have page sizes!
            for (int i = 0; i < workstepDocument.mWorkstepInfo.mNumberOfPages; i++) {
                // Page sizes are keyed from 1, while the bitmap reference name is the 0-based
                // index, so i = 0 reads key 1 and names the reference "0". Pages without a size
                // get no reference, so the vector can end up shorter than mNumberOfPages.
                DimensionF tmpSize = workstepDocument.mWorkstepInfo.mPageSizes.get(i + 1);
                if (tmpSize != null) {
                    BitmapReference tmpBitmapRef = new BitmapReference(Integer.toString(i),
                            Calculate.getMaxPossibleDPI(tmpSize.getWidth(),
                                    tmpSize.getHeight(), 842, 1191,
                                    workstepDocument.getDefaultDocumentDPI()));
                    workstepDocument.mBitmapRefVector.add(tmpBitmapRef);
                }
            }
        } else if (workstepDocument.mBitmapRefVector.size() > workstepDocument.mWorkstepInfo.mNumberOfPages) {
            // delete the surplus refs at the end
            int keep2Size = workstepDocument.mWorkstepInfo.mNumberOfPages;
            // The document index is taken before the surplus references are removed. If the
            // current page lies beyond the kept pages, the view moves to the last kept page.
            int docindex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

            int deleteSize = workstepDocument.mBitmapRefVector.size()
                    - keep2Size;
            // Ensure that we don't end up on a non-existing page in our view
            if (docindex > keep2Size - 1) {
                final SIGNificantDataPair<Integer, Integer> docRefNumberAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(keep2Size - 1);
                workstepDocument.mPageIndex =  docRefNumberAndPageNumber.getValue();
                workstepDocument.mDocRefNumber = docRefNumberAndPageNumber.getKey();
            }

            // References are removed from the end, one per pass, and each removed reference is
            // also handed to DocumentImage for deletion. For example, 5 references and 3 pages
            // give deleteSize 2, removing "4" and then "3".
            for (int i = 0; i < deleteSize; i++) {
                BitmapReference tmpBitmapRefToDelete = workstepDocument.mBitmapRefVector
                        .get(workstepDocument.mBitmapRefVector.size() - 1);
                workstepDocument.mBitmapRefVector.remove(tmpBitmapRefToDelete);
                DocumentImage.deleteBitmapReference(tmpBitmapRefToDelete);
            }
        } else if (workstepDocument.mBitmapRefVector.size() < workstepDocument.mWorkstepInfo.mNumberOfPages) {
            // add missing bitmaprefs

            for (int i = workstepDocument.mBitmapRefVector.size(); i < workstepDocument.mWorkstepInfo.mNumberOfPages; i++) {
                DimensionF tmpSize = workstepDocument.mWorkstepInfo.mPageSizes.get(i + 1);
                if (tmpSize != null) {
                    BitmapReference tmpBitmapRef = new BitmapReference(Integer.toString(i),
                            Calculate.getMaxPossibleDPI(tmpSize.getWidth(),
                                    tmpSize.getHeight(), 842, 1191,
                                    workstepDocument.getDefaultDocumentDPI()));
                    workstepDocument.mBitmapRefVector.add(tmpBitmapRef);
                }
            }
        }

        // The flag starts as true for every update. A single unsupported field clears it for the
        // whole document, and it is read when the view is rewired.
        AppMembers.sOnlySupportedSigTypes = true;

        // Completed adhoc signatures are dropped before matching. If the server still lists such
        // an id, a fresh rectangle is created for it below.
        for (Iterator<SignatureRectangle> iter = workstepDocument.mRects
                .iterator(); iter.hasNext(); ) {
            SignatureRectangle sigrect = (SignatureRectangle) iter.next();
            if (sigrect.mIsCompleted && sigrect.isSignatureAdhoc()) {
                SIGNificantLog
                        .d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "
                                + sigrect.mId + " will be deleted!");
                iter.remove();
            }
        }

        for (int i = 0; i < workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures
                .size(); i++) {
            Sig tmpSigInfo = workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(i);

            SignatureRectangle tmpRect = null;
            Iterator<SignatureRectangle> rectIterator = workstepDocument.mRects.iterator();

            while (rectIterator.hasNext()) {
                SignatureRectangle candidateRect = rectIterator.next();
                if (candidateRect.mId.equals(tmpSigInfo.mId)) {
                    tmpRect = candidateRect;
                    // While a signing action is pending, the existing doc rect is kept as it is.
                    // The field values below are still copied from the server signature.
                    if(Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync) {
                        // keep the doc-rect while a signing action is pending
                        break;
                    }

                    tmpRect.getDocRect().setEmpty();
                    // The document index is 1-based for mPageSizes and 0-based for
                    // mBitmapRefVector, hence the "- 1" below. For example, document index 3 reads
                    // page size key 3 and the bitmap reference at position 2.
                    int docRectCompIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpRect.getPage(), tmpRect.getDocRefNumber());

                    // convert pdf coordinates to view coordinates and convert those to
                    // document coordinates.
                    PointF convertedPdfCoords = Calculate.getUpdatedPositionForReferenceCorners(
                            tmpSigInfo.mX,
                            tmpSigInfo.mY,
                            tmpSigInfo.mWidth,
                            tmpSigInfo.mHeight,
                            (double) workStepInformation.mPageSizes.get(docRectCompIndex).getWidth(),
                            (double) workStepInformation.mPageSizes.get(docRectCompIndex).getHeight(),
                            workStepInformation.mSignaturesInfo.mPositionReferenceCorner,
                            PositionReferenceCorner.Lower_Left);
                    // The DPI comes from the bitmap reference of that page, so the reference must
                    // exist at this position.
                    float dpiOfPage = workstepDocument.mBitmapRefVector.get(docRectCompIndex - 1).getDPI();
                    float docRectWidth = Calculate.Points2Pixel(tmpSigInfo.mWidth, dpiOfPage);
                    float docRectHeight = Calculate.Points2Pixel(tmpSigInfo.mHeight, dpiOfPage);

                    // The rect spans from the converted origin by the pixel width and height, so
                    // right = x + width and bottom = y + height.
                    tmpRect.setDocRect(new RectF(convertedPdfCoords.x, convertedPdfCoords.y, convertedPdfCoords.x + docRectWidth, convertedPdfCoords.y + docRectHeight));
                    break;
                }
            }

            // remove adhoc signature rects that lie outside their page
            Iterator<SignatureRectangle> adhocIterator = workstepDocument.mRects.iterator();

            while (adhocIterator.hasNext()) {
                SignatureRectangle sigrect = (SignatureRectangle) adhocIterator.next();
                if (sigrect.isSignatureAdhoc()) {
                    int docRectCompIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigrect.getPage(),
                            sigrect.getDocRefNumber());
                    DimensionF size = workstepDocument.mWorkstepInfo.mPageSizes
                            .get(docRectCompIndex);
                    float dpiOfPage = workstepDocument.getDPIofPage(docRectCompIndex - 1);
                    RectF sigrectCompareBounds = new RectF(0, 0, Calculate.Points2Pixel(size.getWidth(), dpiOfPage), Calculate.Points2Pixel(size.getHeight(), dpiOfPage));
                    // An adhoc rect survives only when it lies fully inside its page, measured in
                    // pixels at that page's DPI.
                    if (!sigrectCompareBounds.contains(sigrect.getDocRect()))
                        adhocIterator.remove();
                }
            }

            // A server signature without a local rect gets a new rect appended at the end of
            // mRects.
            if (tmpRect == null) {
                tmpRect = new SignatureRectangle();
                workstepDocument.mRects.add(tmpRect);
            }

            // These values are overwritten whether or not a doc rect was recomputed above, so a
            // new rectangle gets an empty doc rect until a later update finds it by id.
            tmpRect.mId = tmpSigInfo.mId;
            tmpRect.mIsCompleted = tmpSigInfo.mIsCompleted;
            tmpRect.mIsEnabled = tmpSigInfo.mIsEnabled;
            tmpRect.setPage(tmpSigInfo.mPage);
            tmpRect.setDocRefNumber(tmpSigInfo.getDocRefNumber());
            tmpRect.mRequired = tmpSigInfo.mRequired;
            tmpRect.mPDF_X = tmpSigInfo.mX;
            tmpRect.mPDF_Y = tmpSigInfo.mY;
            tmpRect.mPDF_Height = tmpSigInfo.mHeight;
            tmpRect.mPDF_Width = tmpSigInfo.mWidth;

            tmpRect.mParamsBundle = tmpSigInfo.mParamsBundle;

            tmpRect.mAllowedSigTypes = tmpSigInfo.mAllowedSigTypes;

            // The check uses both the params bundle and the allowed types copied just above.
            if (!SigTypeChecker.check4SupportedSigType(
                    tmpRect.mParamsBundle,
                    tmpRect.mAllowedSigTypes))
                AppMembers.sOnlySupportedSigTypes = false;
        }

        for (Iterator<PictureRectangle> iter = workstepDocument.mPictureRects
                .iterator(); iter.hasNext(); ) {
            PictureRectangle rect = (PictureRectangle) iter.next();
            if (rect.mIsCompleted && rect.isPictureAdhoc()) {
                SIGNificantLog
                        .d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "
                                + rect.mId + " will be deleted!");
                iter.remove();
            }
        }

        // remove adhoc picture rects that lie outside their page
        for (Iterator<PictureRectangle> iter = workstepDocument.mPictureRects
                .iterator(); iter.hasNext(); ) {
            PictureRectangle pictureRectangle = (PictureRectangle) iter.next();
            if (pictureRectangle.isPictureAdhoc()) {
                int docRectCompIndex = workstepDocument
                        .getDocumentIndexForPageIndexInDocReference(
                                pictureRectangle.getPage(),
                                pictureRectangle.getDocRefNumber());
                DimensionF size = workstepDocument.mWorkstepInfo.mPageSizes
                        .get(docRectCompIndex);
                float dpiOfPage = workstepDocument
                        .getDPIofPage(docRectCompIndex - 1);
                RectF sigrectCompareBounds = new RectF(
                        0,
                        0,
                        Calculate
                                .Points2Pixel(size.getWidth(), dpiOfPage),
                        Calculate
                                .Points2Pixel(size.getHeight(), dpiOfPage));
                if (!sigrectCompareBounds
                        .contains(pictureRectangle.getPictureRect()))
                    iter.remove();
            }
        }

        // Without a picture annotation configuration, the existing picture rects are left as they
        // are.
        if(workstepDocument.mWorkstepInfo != null &&
                workstepDocument.mWorkstepInfo.mPicturesInfo != null &&
                workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig!=null) {

            for (int i = 0; i < workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
                    .size(); i++) {
                PictureAnnotationConfiguration tmpPictureAnnotationConfiguration = workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
                        .get(i);

                PictureRectangle tmpPictureRect = null;
                Iterator<PictureRectangle> pictureRectIterator = workstepDocument.mPictureRects
                        .iterator();

                while (pictureRectIterator.hasNext()) {
                    PictureRectangle candidatePictureRect = pictureRectIterator.next();
                    if (candidatePictureRect.mId
                            .equals(tmpPictureAnnotationConfiguration.mId)) {
                        tmpPictureRect = candidatePictureRect;
                        tmpPictureRect.getPictureRect().setEmpty();

                        int docRectCompIndex = workstepDocument
                                .getDocumentIndexForPageIndexInDocReference(
                                        tmpPictureRect.getPage(),
                                        tmpPictureRect.getDocRefNumber());

                        float dpiOfPage = workstepDocument.mBitmapRefVector.get(
                                docRectCompIndex - 1).getDPI();

                        PointF updatedPositionForReferenceCorners =
                                Calculate.getUpdatedPositionForReferenceCorners(
                                        tmpPictureAnnotationConfiguration.mPositionX,
                                        tmpPictureAnnotationConfiguration.mPositionY,
                                        tmpPictureAnnotationConfiguration.mWidth,
                                        tmpPictureAnnotationConfiguration.mHeight,
                                        (double) workStepInformation.mPageSizes.get(docRectCompIndex).getWidth(),
                                        (double) workStepInformation.mPageSizes.get(docRectCompIndex).getHeight(),
                                        PositionReferenceCorner.Lower_Left,
                                        PositionReferenceCorner.Lower_Left);

                        float docRectWidth = Calculate.Points2Pixel(
                                tmpPictureAnnotationConfiguration.mWidth,
                                dpiOfPage);
                        float docRectHeight = Calculate.Points2Pixel(
                                tmpPictureAnnotationConfiguration.mHeight,
                                dpiOfPage);

                        // The position and the pixel size are passed directly as the four rect
                        // values.
                        tmpPictureRect.setPictureRect(new RectF(updatedPositionForReferenceCorners.x,
                                updatedPositionForReferenceCorners.y, docRectWidth, docRectHeight));
                        break;
                    }
                }

                // A configuration without a local rect gets a new rect appended.
                if (tmpPictureRect == null) {
                    tmpPictureRect = new PictureRectangle();
                    workstepDocument.mPictureRects.add(tmpPictureRect);
                }

                tmpPictureRect.mId = tmpPictureAnnotationConfiguration.mId;
                tmpPictureRect.mPDF_X = tmpPictureAnnotationConfiguration.mPositionX;
                tmpPictureRect.mPDF_Y = tmpPictureAnnotationConfiguration.mPositionY;
                tmpPictureRect.mPDF_Width = tmpPictureAnnotationConfiguration.mWidth;
                tmpPictureRect.mPDF_Height = tmpPictureAnnotationConfiguration.mHeight;
                tmpPictureRect.mMinResolution = tmpPictureAnnotationConfiguration.mMinResolution;
                tmpPictureRect.mMaxResolution = tmpPictureAnnotationConfiguration.mMaxResolution;
                tmpPictureRect.mDocRefNumber = tmpPictureAnnotationConfiguration.mDocRefNumber;
                tmpPictureRect.mPage = tmpPictureAnnotationConfiguration.mPageNumber;
                tmpPictureRect.setColorDepth(tmpPictureAnnotationConfiguration.mColorDepth);
                tmpPictureRect.mAddAsAttachment = tmpPictureAnnotationConfiguration.mAddAsAttachment;

                // The policy task state wins. Without a task, a picture counts as completed only
                // when an image name is set, and it is enabled and optional.
                Task tmpTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                        .getTaskById(tmpPictureRect.mId);
                if (tmpTask != null) {
                    tmpPictureRect.mIsCompleted = tmpTask.isCompleted();
                    // The completed state is also written back into the configuration object.
                    tmpPictureAnnotationConfiguration.mIsCompleted = tmpTask.isCompleted();
                    tmpPictureRect.mIsEnabled = tmpTask.mIsEnabled;
                    tmpPictureRect.mIsRequired = tmpTask.mIsRequired;
                } else {
                    tmpPictureRect.mIsCompleted = tmpPictureAnnotationConfiguration.mImageName != null && !tmpPictureAnnotationConfiguration.mImageName.isEmpty();
                    tmpPictureRect.mIsEnabled = true;
                    tmpPictureRect.mIsRequired = false;
                }
            }
        }

        // Without reading task info, existing reading rects are left as they are.
        if(workstepDocument.mWorkstepInfo.mReadingTaskInfo != null) {
            WorkstepTasks workstepTasks = null;
            try {
                // mPolicyInfo may not be available yet; the tasks stay null then
                workstepTasks = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // tmpTask is only reassigned when workstepTasks exists. getTaskById decides it per
            // reading task.
            Task tmpTask = null;

            for (int i = 0; i < workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().size(); i++) {
                ReadingTask tmpReadingTask = (ReadingTask) workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().get(i);

                if (workstepTasks != null) {
                    tmpTask = workstepTasks.getTaskById(tmpReadingTask.getId());
                }

                ReadingTaskRectangle tmpReadingRect = null;
                Iterator<ReadingTaskRectangle> readingRectIterator = workstepDocument.mReadingRects.iterator();

                while (readingRectIterator.hasNext()) {
                    ReadingTaskRectangle candidateReadingRect = readingRectIterator.next();
                    if (candidateReadingRect.mId.equals(tmpReadingTask.getId())) {
                        tmpReadingRect = candidateReadingRect;
                        // The doc rect is computed from the rectangle's stored mPDF values, which
                        // still hold the position from the previous update; the position from this
                        // reading task is copied in only further down, so a moved task shows its
                        // new place on the next update.
                        tmpReadingRect.getDocRect().setEmpty();

                        int docRectCompIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpReadingRect.getPage(), tmpReadingRect.getDocRefNumber());
                        float dpiOfPage = workstepDocument.mBitmapRefVector.get(docRectCompIndex - 1).getDPI();

                        PointF tmpConvertedPdfCoords = Calculate.getUpdatedPositionForReferenceCorners(
                                tmpReadingRect.mPDF_X,
                                tmpReadingRect.mPDF_Y,
                                tmpReadingRect.mPDF_Width,
                                tmpReadingRect.mPDF_Height,
                                (double) workStepInformation.mPageSizes.get(docRectCompIndex).getWidth(),
                                (double) workStepInformation.mPageSizes.get(docRectCompIndex).getHeight(),
                                workStepInformation.mReadingTaskInfo.getPositionReferenceCorner(),
                                PositionReferenceCorner.Upper_Left);

                        float docRectWidth = Calculate.Points2Pixel(tmpReadingRect.mPDF_Width, dpiOfPage);
                        float docRectHeight = Calculate.Points2Pixel(tmpReadingRect.mPDF_Height, dpiOfPage);

                        // The position and the pixel size are passed directly as the four rect
                        // values.
                        tmpReadingRect.setDocRect(new RectF(tmpConvertedPdfCoords.x, tmpConvertedPdfCoords.y, docRectWidth, docRectHeight));
                        break;
                    }
                }

                // A reading task without a local rect gets a new rect appended.
                if (tmpReadingRect == null) {
                    tmpReadingRect = new ReadingTaskRectangle();
                    workstepDocument.mReadingRects.add(tmpReadingRect);
                }

                tmpReadingRect.mId = tmpReadingTask.getId();
                tmpReadingRect.setPage(tmpReadingTask.getPageNumber());
                tmpReadingRect.setDocRefNumber(tmpReadingTask.getDocRefNumber());
                // The selection follows the reading rect the view currently marks, compared by id.
                if(AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
                    tmpReadingRect.setSelected(tmpReadingRect.mId.equals(AppMembers.sDocumentView.mAktReadingRect.mId));
                } else {
                    tmpReadingRect.setSelected(false);
                }

                // Without a matching task, or once the document is finished or rejected, the
                // reading rect is shown as not completed, disabled and optional.
                if (tmpTask == null || workstepDocument.isFinished() || workstepDocument.isRejected()) {
                    tmpReadingRect.setIsCompleted(false);
                    tmpReadingRect.mIsEnabled = false;
                    tmpReadingRect.mRequired = false;
                } else {
                    tmpReadingRect.setIsCompleted(tmpTask.isCompleted());
                    tmpReadingRect.mIsEnabled = tmpTask.mIsEnabled;
                    tmpReadingRect.mRequired = tmpTask.mIsRequired;
                }

                ReadingTaskPosition tmpRTPosition = tmpReadingTask.getReadingTaskPosition();
                tmpReadingRect.mPDF_X = tmpRTPosition.positionX;
                tmpReadingRect.mPDF_Y = tmpRTPosition.positionY;
                tmpReadingRect.mPDF_Height = tmpRTPosition.mHeight;
                tmpReadingRect.mPDF_Width = tmpRTPosition.mWidth;
            }
        }

        // The page index is clamped to 0 and the document reference number to 1, its lowest valid
        // value.
        if (workstepDocument.mPageIndex < 0)
            // Problem: when creating a WorkstepDocument from a document
            // (shareing)
            workstepDocument.mPageIndex = 0; // we do not have created a single
        // bitmapref yet --> mPageIndex -1
        // possible
        if (workstepDocument.mDocRefNumber < 1)
            workstepDocument.mDocRefNumber = 1;

        // initialize the view params
        String strDpi = AppContext.mPreferences
                .getString(
                        AppContext.mResources
                                .getString(R$string.pref_key_gfx_resolution),
                        AppContext.mResources
                                .getString(R$string.pref_default_gfx_resolution));
        // Float.valueOf throws NumberFormatException when the stored resolution is not a number.
        workstepDocument.initializeViewParameters(
                Float.valueOf(
                        strDpi),0);


        // The view is rewired only for the current static document. It receives the same list
        // instances, so later changes to these lists are seen by the view.
        if (workstepDocument == mWorkstepDocument
                && AppMembers.sDocumentView != null) {
            AppMembers.sDocumentView.mRects = workstepDocument.mRects;
            AppMembers.sDocumentView.mPictureRects = workstepDocument.mPictureRects;
            AppMembers.sDocumentView.mTextAnnotations = workstepDocument.getTextAnnotations();
            AppMembers.sDocumentView.setPdfFormsGroups(workstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
            AppMembers.sDocumentView.mReadingRects = workstepDocument.mReadingRects;

            // One unsupported signature type disables every rectangle in the view and shows a
            // dialog.
            if (!AppMembers.sOnlySupportedSigTypes) {
                // show workstep has unsupported sig types
                AppMembers.sDocumentView.setAllRectsIsEnableState(false); //set all Rects to false
                DialogHandler
                        .getInstance()
                        .showGenericDialog(
                                GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
            }

            AppMembers.sDocumentView
                    .unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);

            AppMembers.sDocumentView
                    .setBitmapRefVector(workstepDocument.mBitmapRefVector);

            // The page is only switched when the view is on a different item. An index beyond the
            // available bitmap references falls back to the last one.
            int docindexforpageanddocrefnumber =  workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
            if (AppMembers.sDocumentView.getCurrentItem() != docindexforpageanddocrefnumber) {
                if (docindexforpageanddocrefnumber >= workstepDocument.mBitmapRefVector
                        .size()) {
                    // the current page is beyond the available pages,
                    // so we take the last page

                    final SIGNificantDataPair<Integer, Integer> docRefNumberAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(workstepDocument.mBitmapRefVector
                            .size() - 1);
                    workstepDocument.mPageIndex =  docRefNumberAndPageNumber.getValue();
                    workstepDocument.mDocRefNumber = docRefNumberAndPageNumber.getKey();
                }

                int pageIndex2Use = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                AppMembers.sDocumentView.setAktBitmapIndex(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                // only when the current page is already cached
                if (workstepDocument.mBitmapRefVector.get(pageIndex2Use)
                        .isCached2Disk()) {
                    setWorkstepDocumentPageAsPageBitmap(true);
                }
            }
        }

        // Attachment paths are restored on every call, also when no web service result was passed.
        final ArrayList<Attachment> attachments = workstepDocument.mWorkstepInfo.mAttachments;
        if(attachments != null) {
            for(Attachment attachment : attachments) {
                attachment.restorePath(workstepDocument);
            }
        }

        // Without a web service result, no request data is set and nothing is saved.
        if (webServiceResult == null)
            return;

        // Each result replaces any previous request data with a fresh object.
        workstepDocument.setWorkstepWebserviceRequestData(new WorkstepWebserviceRequestData());

        // Results without a case fall back to GetWorkstepInformation_v2. Three different results
        // map to CreateWorkstepAdobe_v1.
        switch (webServiceResult) {
            case WorkstepInformation_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                break;
            case FinishedWorkstep_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
                break;
            case OfflineWorkstepsSynced:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
                break;
			case WorkstepDocumentCreatedFromTemplate:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
				break;
            case OriginalWorkstepConfiguration_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                break;
            case WorkstepAdobeCreated:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                break;
            case RejectedWorkstep_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
                break;
            case SignedWorkstepDocument_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
                break;
            case DocumentToWorkstepDocument_v1Appended:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
                break;
            case FilledFormsGroup_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
                break;
            case UndoneLastAction_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.UndoLastAction_v2;
                break;
            case AttachmentToWorkstepDocument_v1Added:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
                break;
			case ConfirmReadingResult_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.ConfirmReading_v2;
                break;
			case PdfLoadedAndWorkstepCreated:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.LoadPdfAndCreateWorkstep;
                break;
			case TypewriterAnnotations_v1Added:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
                break;
			case FreeHandAnnotations_v1Added:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
                break;
            default:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                break;

        }

        // Information and sync results are saved with true. A refresh below may save the same
        // document a second time with false.
        if (    (webServiceResult == WebServiceResult.WorkstepInformation_v1) ||
                        (webServiceResult == WebServiceResult.OfflineWorkstepsSynced)
                ) {
            saveWorkstepDocument2File(workstepDocument, true);
        }

        // A document created from a template is never refreshed here, even when refreshDocument is
        // set.
        if (webServiceResult != WebServiceResult.WorkstepDocumentCreatedFromTemplate) {
            if (refreshDocument) {
                // Old offline files are removed before the new save.
                workstepDocument.removeOldOfflineFiles();
                saveWorkstepDocument2File(workstepDocument, false);
            }
        }

    }




}
