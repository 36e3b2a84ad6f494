package com.evberel.pdf;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementReader;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.Image;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFDraw;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.pdftron.pdf.annots.Widget;
import com.pdftron.pdf.pdfa.PDFACompliance;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.NameTree;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;
import com.pdftron.sdf.SecurityHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.AnnotationInformation;
import com.evberel.pdf.annotations.FreehandAnnotationInformation;
import com.evberel.pdf.annotations.TypewriterAnnotationInformation;
import com.evberel.pdf.attachments.AttachmentWriter;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.exceptions.PdfRenderPageException;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormsFiller;
import com.evberel.pdf.forms.PdfFormsParser;
import com.evberel.pdf.forms.PdfFormsParserResult;
import com.evberel.pdf.parser.FieldParser;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.signature.WorkstepDocument;
import com.evberel.utilities.conversion.MetricConversion;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/// <summary>
/// This class acts as a wrapper for the PDFNet library.
/// Exposed functionality includes:
/// <ul>
/// <li>Adding signature fields to a PDF document</li>
/// <li>Finding signature fields existing in a PDF document</li>
/// <li>Removing fields from a PDF document</li>
/// <li>Parsing and extracting PDF form data</li>
/// <li>Filling PDF form fields and saving the PDF document</li>
/// <li>Parsing specific textual information</li>
/// <li>Rotating pages of a PDF document</li>
/// <li>Adding pages to PDF documents</li>
/// <li>Rendering a page as an image</li>
/// <li>Adding and extracting PDF attachments</li>
/// <li>Adding annotations to a PDF document</li>
/// <li>Extract freehand and typewriter annotations.</li>
/// <li>Saving the PDF document to disk</li>
/// </ul>
/// </summary>
public class PdfDocument {
    //region ENUMS
    public enum PdfSaveMode {
        Linearized,
        Incremental,
        AutoDetect
    }
    //endregion

    //region FIELDS
    private PDFDoc mPdfDocument;
    private boolean mUseIncrementalSave;

    public boolean getUseIncrementalSave() {
        return mUseIncrementalSave;
    }

    private String mFilePath;

    /// <summary>
    /// Gets the file path from which the pdf document has been
    /// opened from. If the pdf document was created from a bytearray,
    /// the result of this value is an empty string.
    /// </summary>
    public String getFilePath() {
        return mFilePath;
    }
    //endregion

    //region CTOR
    public PdfDocument(PDFDoc pdfDoc, String filePath, boolean useIncrementalSave) throws Exception {
        if (pdfDoc == null) {
            throw new ArgumentNullException("pdfDoc");
        }
        mPdfDocument = pdfDoc;
        // An empty filePath falls back to the file name PDFNet holds for the document.
        // SaveToFile() without an argument then saves to that name.
        mFilePath = TextUtils.isEmpty(filePath) ? pdfDoc.getFileName() : filePath;
        mUseIncrementalSave = useIncrementalSave;
    }

    /// <summary>
    /// PdfDocument class constructor. The pdf document is opened from
    /// raw bytes.
    /// </summary>
    /// <param name="pdfDocumentRawBytes">The bytes of the pdf document.</param>
    /// <param name="pdfPassword">The password, or NULL if the pdf file is not encrypted.</param>
    public PdfDocument(byte[] pdfDocumentRawBytes, String pdfPassword) throws Exception {
        if ((pdfDocumentRawBytes == null) || (pdfDocumentRawBytes.length <= 0)) {
            throw new ArgumentNullException("pdfDocumentRawBytes", "must not be null or empty");
        }
        // Documents opened from bytes have no path, so SaveToFile() without an argument throws for
        // them. They never use incremental saving.
        mFilePath = "";
        mPdfDocument = CreatePdfDoc(pdfDocumentRawBytes, pdfPassword);
        mUseIncrementalSave = false;
    }

    /// <summary>
    /// PdfDocument class constructor. The pdf document is opened from a file.
    /// </summary>
    /// <param name="pdfDocumentFilename">The pdf document file path.</param>
    /// <param name="pdfPassword">The password, or NULL if the pdf file is not encrypted.</param>
    /// <exception cref="ArgumentException">If pdfDocumentFilename is null or empty</exception>
    /// <exception cref="PDFNetException">in case of an invalid pdf</exception>
    public PdfDocument(String pdfDocumentFilename, String pdfPassword) throws ArgumentException, PDFNetException,
            PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {
        // Uses AutoDetect as the save mode.
        this(pdfDocumentFilename, pdfPassword, PdfSaveMode.AutoDetect);
    }

    /// <summary>
    /// PdfDocument class constructor. The pdf document is opened from a file.
    /// </summary>
    /// <param name="pdfDocumentFilename">The pdf document file path.</param>
    /// <param name="pdfPassword">The password, or NULL if the pdf file is not encrypted.</param>
    /// <param name="pdfSaveMode">A value indicating whether the document will be saved as incremental or linearized copy</param>
    /// <exception cref="ArgumentException">If pdfDocumentFilename is null or empty</exception>
    /// <exception cref="PDFNetException">
    /// In case of an invalid pdf
    /// </exception>
    public PdfDocument(String pdfDocumentFilename, String pdfPassword, PdfSaveMode pdfSaveMode)
            throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
            PdfReadPasswordIsInvalidException {
        if (TextUtils.isEmpty(pdfDocumentFilename)) {
            throw new ArgumentException("pdfDocumentFilename");
        }
        mFilePath = pdfDocumentFilename;
        mPdfDocument = new PDFDoc(mFilePath);
        try {
            // The password is applied before the save mode is chosen, because AutoDetect reads the
            // form fields of the opened document.
            ApplyReadPassword(mPdfDocument, pdfPassword);
        } catch (Exception ex) {
            // An exception from the password step closes the document and clears the reference
            // before it is rethrown.
            try {
                mPdfDocument.close();
            } catch (PDFNetException closeException) {
                closeException.printStackTrace();
            }
            mPdfDocument = null;
            throw ex;
        }
        switch (pdfSaveMode) {
            case Incremental:
                mUseIncrementalSave = true;
                break;
            case Linearized:
                mUseIncrementalSave = false;
                break;
            case AutoDetect:
                // AutoDetect turns on incremental saving when any signature field already has a V
                // entry. Changes are then appended to the file instead of rewriting it, so the
                // bytes that existing signatures cover stay unchanged.
                mUseIncrementalSave = IsSignedWithAdobe();
                break;
            default:
                throw new ArgumentException("pdfSaveMode");
        }
    }
    //endregion

    //region VIEW RENDERING

    /// <exception cref="PdfPageDoesNotExistException">
    /// If the page with the given number does not exist.
    /// </exception>
    private Page GetPage(int pageNumber)
            throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        if (pageNumber > Integer.MAX_VALUE) {
            throw new ArgumentOutOfRangeException("pageNumber");
        }
        Page page = mPdfDocument.getPage(pageNumber);
        // A null page is reported as PdfPageDoesNotExistException.
        if (page == null) {
            throw new PdfPageDoesNotExistException(pageNumber);
        }
        return page;
    }

    private static void ApplyReadPassword(PDFDoc pdfDoc, String pdfPassword)
            throws PDFNetException, PdfReadPasswordIsRequiredException,
            PdfReadPasswordIsInvalidException {
        // Null and empty passwords are both passed on as an empty string.
        if (TextUtils.isEmpty(pdfPassword)) {
            pdfPassword = "";
        }
        if (!pdfDoc.initStdSecurityHandler(pdfPassword)) {
            // If an empty password fails, a password is required. If a given password fails, it is
            // reported as invalid.
            if (TextUtils.isEmpty(pdfPassword)) {
                throw new PdfReadPasswordIsRequiredException();
            }
            throw new PdfReadPasswordIsInvalidException();
        }
    }

    /// <summary>
    /// Saves the pdf document to disk at filePath.
    /// </summary>
    /// <param name="filePath">The file to which the pdf will be saved</param>
    /// <exception cref="ApplicationException">If the file path is empty</exception>
    /// <exception cref="PDFNetException">In case of a PDFNet error</exception>
    public void SaveToFile(File filePath)
            throws ApplicationException, PDFNetException {
        SaveToFile(filePath.getAbsolutePath());
    }

    /// <summary>
    /// Saves the pdf document to disk at filePath.
    /// </summary>
    /// <param name="filePath">The file to which the pdf will be saved</param>
    /// <exception cref="ApplicationException">If the file path is empty</exception>
    /// <exception cref="PDFNetException">In case of a PDFNet error</exception>
    public void SaveToFile(String filePath) throws ApplicationException, PDFNetException {
        if (TextUtils.isEmpty(filePath)) {
            throw new ApplicationException("Was not opened from a file");
        }
        WatermarkPagesIfNotLicensed();
        // The save flags depend only on mUseIncrementalSave, which is set when the instance is
        // created.
        if (mUseIncrementalSave) {
            mPdfDocument.save(filePath, SDFDoc.SaveMode.INCREMENTAL, null);
        } else {
            mPdfDocument.save(filePath, SDFDoc.SaveMode.LINEARIZED | SDFDoc.SaveMode.REMOVE_UNUSED, null);
        }
    }
    //endregion

    //region VIEW MANIPULATION

    /// <summary>
    /// Saves the pdf document to disk at the file path it was opened from.
    /// </summary>
    /// <exception cref="ApplicationException">If the pdf was not opened from a file</exception>
    /// <exception cref="PDFNetException">In case of a PDFNet error</exception>
    public void SaveToFile() throws ApplicationException, PDFNetException {
        if (TextUtils.isEmpty(mFilePath)) {
            throw new ApplicationException("Was not opened from a file");
        }
        WatermarkPagesIfNotLicensed();
        if (mUseIncrementalSave) {
            mPdfDocument.save(mFilePath, SDFDoc.SaveMode.INCREMENTAL, null);
        } else {
            mPdfDocument.save(mFilePath, SDFDoc.SaveMode.LINEARIZED | SDFDoc.SaveMode.REMOVE_UNUSED, null);
        }
    }

    public void RemoveField(String fieldName) {
    }
    //endregion

    //region UTILS

    /// <summary>
    /// Ends the PDFNet access
    /// </summary>
    public void Close() {
        try {
            // Errors while closing are printed and not rethrown.
            mPdfDocument.close();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /// <summary>
    /// Checks whether a given PDF was previously signed with the Trodat PDF Sign software.
    /// </summary>
    /// <returns>True if the loaded PDF was signed.</returns>
    public boolean IsSignedWithSeal() throws PDFNetException {
        Obj obj = mPdfDocument.getTrailer().get("Root").value();
        DictIterator sealIterator;
        try {
            sealIterator = obj.get("TRO_TrodatSeal");
        } catch (PDFNetException ex) {
            return false;
        }
        // Counts as sealed only when the entry's value is non-empty.
        return sealIterator.value().size() > 0;
    }
    //endregion

    //region VIEW RENDERING

    private SizeD SetImageSize(PDFDraw drawer, SizeD inPixels, SizeD pageSize) throws PdfRenderPageException, PDFNetException {
        // Ensure a certain pixel size (-> image size option must be set).
        int widthAsInt = (int)inPixels.mWidth;
        int heightAsInt = (int)inPixels.mHeight;

        // Sizes are cut to int first, so any value below 1 counts as unset. This includes zero,
        // negative values and fractions such as 0.5.
        if (widthAsInt < 1) {
            // An image must have a certain size. Since the width has not been set, we assume that the height has been.
            if (heightAsInt < 1) {
                throw new PdfRenderPageException("At least one of the size values has to be set.");
            }
            // For example, height 800 on a 612 x 792 page gives width round(800 * 612 / 792) =
            // 618.
            double pageAspectRatio = pageSize.mWidth / pageSize.mHeight;
            widthAsInt = (int) Math.round(heightAsInt * pageAspectRatio);
        } else if ((heightAsInt) < 1) {
            // Since the height has not been set, we assume that the width has been.
            double pageAspectRatio = pageSize.mHeight / pageSize.mWidth;
            // For example, width 1000 on a 612 x 792 page gives height round(1000 * 792 / 612) =
            // 1294.
            heightAsInt = (int) Math.round(widthAsInt * pageAspectRatio);
        }

        // The following is the important bit. It resamples/scales the pdf page to the required size.
        drawer.setImageSize(widthAsInt, heightAsInt, false);

        // The returned size is the one actually set on PDFDraw, after the missing side has been
        // filled in.
        return new SizeD(widthAsInt, heightAsInt);
    }

    /// <summary>
    /// Renders a single page into an image.
    /// The size of the image is determined by the given <paramref name="dpi"/> value.
    /// Rendered output will be saved to the file specified by <paramref name="absoluteImageOutputFilePath"/>.
    /// </summary>
    /// <param name="pageNumber">The page number to render. The first page number is one.</param>
    /// <param name="dpi">The dpi value for determining the output size of the image.</param>
    /// <param name="renderAnnotations">True to render annotations (e.g. comments).</param>
    /// <param name="absoluteImageOutputFilePath">The absolute file path where the rendered output will be stored.</param>
    /// <returns>Always null; the rendered page is written to the output file</returns>
    /// <exception cref="PdfPageDoesNotExistException">The requested page does not exist within the document.</exception>
    /// <exception cref="PDFNetException">In case of a PDFNet error</exception>
    public Bitmap RenderPage(int pageNumber, double dpi, boolean renderAnnotations, String absoluteImageOutputFilePath)
            throws PdfPageDoesNotExistException, PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException {
        return RenderPage(pageNumber, dpi, renderAnnotations, null, absoluteImageOutputFilePath);
    }

    /// <summary>
    /// Renders a single page into an image.
    /// The <paramref name="desiredPixelSize"/> values specify the desired size of the output image.
    /// Rendered output will be saved to the file specified by <paramref name="absoluteImageOutputFilePath"/>.
    /// </summary>
    /// <param name="pageNumber">The page number to render. The first page number is one.</param>
    /// <param name="desiredPixelSize">
    /// The desired size of the output image.
    /// </param>
    /// <param name="renderAnnotations">True to render annotations (e.g. comments).</param>
    /// <param name="absoluteImageOutputFilePath">The absolute file path where the rendered output will be stored.</param>
    /// <returns>Always null; the rendered page is written to the output file</returns>
    /// <exception cref="PdfPageDoesNotExistException">The requested page does not exist within the document.</exception>
    /// <exception cref="PDFNetException">In case of a PDFNet error.</exception>
    public Bitmap RenderPage(int pageNumber, SizeD desiredPixelSize,
                             boolean renderAnnotations, String absoluteImageOutputFilePath)
            throws PdfPageDoesNotExistException, PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException {
        return RenderPage(pageNumber, 0.0d, renderAnnotations, desiredPixelSize, absoluteImageOutputFilePath);
    }

    /// <summary>
    /// Renders a page and saves the rendered image to the file specified via <paramref name="absoluteImageOutputFilePath"/>.
    /// The rendered size depends on the following parameters:
    /// If <paramref name="desiredPixelSize"/> is null, the size is determined by the given <paramref name="dpi"/> value.
    /// If <paramref name="desiredPixelSize"/> is non-null, the size is determined by <paramref name="desiredPixelSize"/>.
    /// At least one of its values must be set.
    /// If <paramref name="desiredPixelSize"/> has only one non-zero value, the other one will be set to preserve the page's aspect ratio.
    /// </summary>
    /// <param name="pageNumber">The page number to render. The first page number is one.</param>
    /// <param name="dpi">The dots per inch value for determining the output size of the image.</param>
    /// <param name="renderAnnotations">True to render annotations (e.g. comments).</param>
    /// <param name="desiredPixelSize">
    /// The desired size in pixel of the output image.
    /// </param>
    /// <param name="absoluteImageOutputFilePath">The absolute file path where the rendered output will be stored.</param>
    /// <returns>Always null; the rendered page is written to the output file</returns>
    /// <exception cref="PdfPageDoesNotExistException">The requested page does not exist within the document.</exception>
    /// <exception cref="PDFNetException">In case of a PDFNet error</exception>
    private Bitmap RenderPage(int pageNumber, double dpi, boolean renderAnnotations, SizeD desiredPixelSize,
                              String absoluteImageOutputFilePath)
            throws PdfPageDoesNotExistException, PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException {
        SIGNificantLog.d("RenderPage number: " + pageNumber);
        // Page numbers above the page count are rejected before any drawing object is created.
        if (pageNumber > mPdfDocument.getPageCount()) {
            throw new PdfPageDoesNotExistException(pageNumber);
        }
        Page page = GetPage(pageNumber);
        PDFDraw pdfDraw = new PDFDraw();
        SizeD renderedImageSizeInPixel = null;
        try {
            // A pixel size takes precedence over dpi. The dpi argument is ignored whenever
            // desiredPixelSize is non-null, which is why the size overload passes 0.0.
            if (desiredPixelSize != null) {
                renderedImageSizeInPixel = SetImageSize(pdfDraw, desiredPixelSize, new SizeD(page.getPageWidth(), page.getPageHeight()));
            } else {
                pdfDraw.setDPI(dpi);
            }
            pdfDraw.setDrawAnnotations(renderAnnotations);
            // The image is written straight to the output file as PNG. No Bitmap is built from it.
            pdfDraw.export(page, absoluteImageOutputFilePath, "PNG");
        } finally {
            pdfDraw.destroy();
        }

        return (renderedImageSizeInPixel != null) ? FixImageSize(null, renderedImageSizeInPixel.mWidth, renderedImageSizeInPixel.mHeight) : null;
    }

    /**
     * Returns bmp unchanged; the size arguments are not read.
     */
    private Bitmap FixImageSize(Bitmap bmp, double widthInPixels, double heightInPixels) {
        return bmp;
    }
    //endregion

    //region FORM FIELDS

    /// <summary>
    /// Checks if a given field name is already in use within the pdf document
    /// </summary>
    /// <param name="fieldName">The field name to check for</param>
    /// <returns>True if the name exists, else false</returns>
    public boolean FieldNameExists(String fieldName) throws ArgumentException, PDFNetException {
        if (TextUtils.isEmpty(fieldName)) {
            throw new ArgumentException("Must not be empty", "name");
        }
        // The lookup is by field name across the whole document.
        Field field = mPdfDocument.getField(fieldName);
        return field != null;
    }

    /// <summary>
    /// Adds the given signature fields to the pdf.
    /// </summary>
    /// <param name="signatureFields">The signature fields to be added</param>
    /// <exception cref="ArgumentNullException">If signatureField is null</exception>
    /// <exception cref="ArgumentException">If no or an invalid PositionPage is given otherwise</exception>
    /// <exception cref="PDFNetException">In PDFNets library throws an exception</exception>
    /// <exception cref="UnsupportedEncodingException">If UTF-8 is not supported</exception>
    /// <exception cref="ArgumentOutOfRangeException">If an error occurred while a new annotation is created as part of this signature field</exception>
    public void AddSignatureFields(SignatureField[] signatureFields)
            throws UnsupportedEncodingException, ArgumentNullException,
            ArgumentException, PDFNetException, ArgumentOutOfRangeException {
        // Fields are added one at a time. If one fails, the fields before it stay in the document
        // and the rest are not added.
        for (SignatureField signatureField : signatureFields) {
            AddSignatureField(signatureField);
        }
    }

    /// <summary>
    /// Adds the given signature field to the pdf on the page given by its PositionPage.
    /// </summary>
    /// <param name="signatureField">The signature field to be added</param>
    /// <exception cref="ArgumentNullException">If signatureField is null</exception>
    /// <exception cref="ArgumentException">If no or an invalid PositionPage is given otherwise</exception>
    /// <exception cref="PDFNetException">In PDFNets library throws an exception</exception>
    /// <exception cref="UnsupportedEncodingException">If UTF-8 is not supported</exception>
    /// <exception cref="ArgumentOutOfRangeException">If an error occurred while a new annotation is created as part of this signature field</exception>
    public void AddSignatureField(SignatureField signatureField)
            throws ArgumentNullException, ArgumentException, PDFNetException, UnsupportedEncodingException, ArgumentOutOfRangeException {
        if (signatureField == null) {
            throw new ArgumentNullException("signatureField");
        }
        if (TextUtils.isEmpty(signatureField.mName)) {
            throw new ArgumentException("Must not be empty", "signatureField.Name");
        }
        // Page numbers are one-based, and the field must be placed on an existing page.
        if ((signatureField.mPositionPage < 1) || (signatureField.mPositionPage > NumberOfPages())) {
            throw new ArgumentException("Page " + signatureField.mPositionPage + " does not exist", "signatureField.PositionPage");
        }
        // Names must be unique across the whole document, not only on one page.
        if (FieldNameExists(signatureField.mName)) {
            throw new ArgumentException("Field name " + signatureField.mName + " is already in use", "signatureField.Name");
        }
        // All checks run before anything is created, so a rejected field leaves the document
        // unchanged.
        Page page = mPdfDocument.getPage(signatureField.mPositionPage);
        Field signatureFieldOnPdfDocument = mPdfDocument.fieldCreate(signatureField.mName, Field.e_signature);
        Obj signatureFieldObjectOnPdfDocument = signatureFieldOnPdfDocument.getSDFObj();

        // Each extra property becomes a string entry directly in the field dictionary.
        // FindAllSignatureFields reads these back from the top-level string entries.
        for (String propertyName : signatureField.mPropertyNames) {
            String propertyValue = signatureField.getProperty(propertyName, false);
            if (TextUtils.isEmpty(propertyValue)) {
                // Null or empty values are written as an empty string rather than skipped, so the
                // key still exists.
                signatureFieldObjectOnPdfDocument.putString(propertyName, "");
            } else {
                // Property values are stored as their UTF-8 bytes.
                signatureFieldObjectOnPdfDocument.putString(propertyName, propertyValue.getBytes("UTF-8"));
            }
        }
        Rect rotatedPdfRect = new Rect(signatureField.mPositionLowerLeft.mX, signatureField.mPositionLowerLeft.mY,
                signatureField.mPositionUpperRight.mX, signatureField.mPositionUpperRight.mY);
        // The rectangle is given in unrotated page coordinates and is converted here for the
        // page's rotation. FindAllSignatureFields applies GetUnrotatedRect to turn it back.
        Rect outPdfRectangle = PdfNetUtils.GetRotationRect(page, rotatedPdfRect);

        Annot annotation = Widget.create(mPdfDocument, outPdfRectangle, signatureFieldOnPdfDocument);
        // The print flag makes the widget appear when the page is printed.
        annotation.setFlag(Annot.e_print, true);

        // The widget must be in the page's annotation list to be shown on that page.
        page.annotPushBack(annotation);
    }

    /// <summary>
    /// Goes through the pdf and returns all existing signature fields
    /// </summary>
    /// <returns>List of all found signature fields</returns>
    /// <exception cref="PDFNetException">In PDFNets library throws an exception</exception>
    /// <exception cref="ArgumentOutOfRangeException">If an error occurred while the signature field is parsed.</exception>
    /// <exception cref="UnsupportedEncodingException">If UTF-8 is not supported</exception>
    public ArrayList<ParsedSignatureField> FindAllSignatureFields()
            throws PDFNetException, ArgumentOutOfRangeException, UnsupportedEncodingException {
        ArrayList<ParsedSignatureField> signatureFieldsList = new ArrayList<>();
        FieldIterator iterator = mPdfDocument.getFieldIterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (field.getType() != Field.e_signature) {
                continue;
            }
            Obj signatureFieldOnPdfDocument = field.getSDFObj();
            // The field dictionary is also read as its widget annotation, to find the page it sits
            // on.
            Annot annot = new Annot(signatureFieldOnPdfDocument);
            Page page = annot.getPage();
            // Fields that are not placed on a page are skipped.
            if (page == null) {
                continue;
            }
            ParsedSignatureField parsedSignatureField = new ParsedSignatureField();
            parsedSignatureField.mName = (field.getName() != null) ? field.getName() : "";
            parsedSignatureField.mSigned = false;
            parsedSignatureField.mIsRequired = field.getFlag(Field.e_required);
            // The positions stay at the default PointD when the dictionary has no Rect array.
            parsedSignatureField.mPositionLowerLeft = new PointD();
            parsedSignatureField.mPositionUpperRight = new PointD();
            parsedSignatureField.mPositionPage = page.getIndex();
            // mDocRefNumber is always 1 here.
            parsedSignatureField.mDocRefNumber = 1;
            DictIterator propertiesIterator = signatureFieldOnPdfDocument.getDictIterator();
            while (propertiesIterator.hasNext()) {
                Obj key = propertiesIterator.key();
                if (key.isName()) {
                    String keyName = key.getName();
                    Obj value = propertiesIterator.value();
                    // Only a V entry that is a container marks the field as signed.
                    // IsSignedWithAdobe accepts a V entry of any type.
                    if (value.isContainer() && keyName.equals("V")) {
                        parsedSignatureField.mSigned = true;
                        // The signature data is expected inside the V container at /V/evberel_signature.
                        DictIterator signatureIterator = value.find("evberel_signature");
                        if (signatureIterator.hasNext() && signatureIterator.value().isDict()) {
                            // The bio data key is looked up in the order EncContainer, EncSig,
                            // Encsig. The first key present wins, and its value is used only if it
                            // is a string.
                            DictIterator bioDataIterator = signatureIterator.value().find("EncContainer");
                            if ((bioDataIterator == null) || !bioDataIterator.hasNext()) {
                                bioDataIterator = signatureIterator.value().find("EncSig");
                            }
                            if ((bioDataIterator == null) || !bioDataIterator.hasNext()) {
                                bioDataIterator = signatureIterator.value().find("Encsig");
                            }
                            if ((bioDataIterator != null) && bioDataIterator.hasNext() && bioDataIterator.value().isString()) {
                                parsedSignatureField.mBioData = bioDataIterator.value().getAsPDFText();
                                // The certificate info is read only when bio data was found.
                                DictIterator bioCertIterator = signatureIterator.value().find("EncCert");
                                if ((bioCertIterator != null) && bioCertIterator.hasNext()) {
                                    parsedSignatureField.mBioDataCertificateInfo = bioCertIterator.value().getAsPDFText();
                                }
                            }
                            // String entries of CustomFields become properties; values of other
                            // types are skipped.
                            DictIterator customFieldsIterator = signatureIterator.value().find("CustomFields");
                            if (customFieldsIterator.hasNext() && customFieldsIterator.value().isContainer())
                            {
                                DictIterator customFieldsItr = customFieldsIterator.value().getDictIterator();
                                while (customFieldsItr.hasNext()) {
                                    if (customFieldsItr.value().isString()) {
                                        parsedSignatureField.setProperty(customFieldsItr.key().getName(), GetAsUtf8String(customFieldsItr.value()));
                                    }
                                    customFieldsItr.next();
                                }
                            }
                        }
                    } else if (value.isArray() && keyName.equals("Rect")) {
                        // Rect corners may come in either order, so min and max sort them. For
                        // example, [100 200 50 20] becomes lower-left (50, 20) and upper-right
                        // (100, 200).
                        Rect rotatedPdfRect = new Rect(Math.min(value.getAt(0).getNumber(), value.getAt(2).getNumber()),
                                Math.min(value.getAt(1).getNumber(), value.getAt(3).getNumber()),
                                Math.max(value.getAt(0).getNumber(), value.getAt(2).getNumber()),
                                Math.max(value.getAt(1).getNumber(), value.getAt(3).getNumber()));
                        Rect unrotatedRect = PdfNetUtils.GetUnrotatedRect(page, rotatedPdfRect);
                        parsedSignatureField.mPositionLowerLeft = new PointD(unrotatedRect.getX1(), unrotatedRect.getY1());
                        parsedSignatureField.mPositionUpperRight = new PointD(unrotatedRect.getX2(), unrotatedRect.getY2());
                    } else if (value.isString()) {
                        // Default property keys are skipped, and a name that is already set, for
                        // example from CustomFields, is not overwritten.
                        if (!SignatureField.isDefaultProperty(keyName) && !parsedSignatureField.hasProperty(keyName)) {
                            parsedSignatureField.setProperty(keyName, GetAsUtf8String(value));
                        }
                    }
                }
                propertiesIterator.next();
            }
            signatureFieldsList.add(parsedSignatureField);
        }
        return signatureFieldsList;
    }

    private String GetAsUtf8String(Obj obj) throws UnsupportedEncodingException, PDFNetException {
        // Values are decoded from their raw bytes as UTF-8, matching how AddSignatureField writes
        // them. An empty PDF text yields "" without reading the buffer.
        return TextUtils.isEmpty(obj.getAsPDFText()) ? "" :
                new String(obj.getBuffer(), "UTF-8");
    }

    private boolean IsSignedWithAdobe() throws PDFNetException {
        // Returns true at the first signature field whose dictionary has a V entry of any type.
        FieldIterator fieldIterator = mPdfDocument.getFieldIterator();
        while (fieldIterator.hasNext()) {
            Field field = fieldIterator.next();
            if (field.getType() != Field.e_signature) {
                continue;
            }
            Obj obj = field.getSDFObj();
            DictIterator objIterator = obj.find("V");
            if (objIterator == null) {
                continue;
            }
            if (objIterator.hasNext()) {
                return true;
            }
        }
        return false;
    }

    public void UpdateSignatureField(SignatureField field) {
    }

    public void Flatten(boolean createFlattenedDocumentInMemory, boolean onlyFlattenSignatureFields)
            throws PDFNetException {
        // This call runs whatever the two flags are.
        mPdfDocument.flattenAnnotations(false);
        if (onlyFlattenSignatureFields) {
            for (int i = 1; i <= mPdfDocument.getPageCount(); ++i) {
                Page pg = mPdfDocument.getPage(i);

                // Going from the last index down keeps the indices of annotations not yet visited
                // stable if flattening removes an annotation from the page.
                for (int j = pg.getNumAnnots() - 1; j >= 0; --j) {
                    Annot annot = pg.getAnnot(j);

                    if (annot.getType() == Annot.e_FreeText) {
                        annot.flatten(pg);
                    } else if (annot.getType() == Annot.e_Ink) {
                        // The ink appearance is regenerated before flattening, so the flattened
                        // content matches the current ink data.
                        annot.refreshAppearance();
                        annot.flatten(pg);
                    }
                }
            }
        }

        if (createFlattenedDocumentInMemory) {
            // Removing AcroForm from the catalog leaves no interactive form definition in the
            // document.
            if (mPdfDocument.getAcroForm() != null) {
                Obj rootDict = mPdfDocument.getRoot();
                rootDict.erase("AcroForm");
            }
        }
    }

    /// <summary>
    /// gets the number of embedded attachments in the document.
    /// </summary>
    /// <returns>
    /// number of embedded attachments
    /// </returns>
    public int NumberOfAttachments()
            throws PDFNetException {
        // Only the EmbeddedFiles name tree is counted. A document without one reports 0.
        NameTree namedtree = NameTree.find(mPdfDocument, "EmbeddedFiles");
        if (!namedtree.isValid()) {
            return 0;
        }

        int nAttachments = 0;

        DictIterator embeddedFilesIterator = namedtree.getIterator();

        while (embeddedFilesIterator.hasNext()) {
            ++nAttachments;
            embeddedFilesIterator.next();
        }

        return nAttachments;
    }
    //endregion

    //region ANNOTATIONS

    /// <summary>
    /// Adds annotations to the associated PDF document.
    /// </summary>
    /// <param name="annotations">A list of annotations to be added/drawn in the associated PDF document.</param>
    /// <param name="workstepDocument">The signature workstep document passed on to each annotation configuration</param>
    public void AddAnnotations(ArrayList<AnnotationConfiguration> annotations, WorkstepDocument workstepDocument) {
        try {
            for (AnnotationConfiguration annotationConfiguration : annotations) {
                // Null entries are skipped. The first exception stops the remaining annotations;
                // it is logged and not rethrown, so the caller cannot tell how many were added.
                if (annotationConfiguration != null) {
                    annotationConfiguration.AddAnnotationToPdf(mPdfDocument, workstepDocument);
                }
            }
        } catch (Exception pdfnetException) {
            pdfnetException.printStackTrace();
            SIGNificantLog.e("PdfDocument.AddAnnotations Exception: --------------> ", pdfnetException);

        }
    }
    //endregion

    //region PAGE ROTATION

    /// <summary>
    /// Rotates the given page by a given number of degrees. The rotation is
    /// added to any already existing rotation on the page
    /// </summary>
    /// <param name="pageNumber">The page number to be rotated</param>
    /// <param name="rotationDegreesClockwise">The number of degrees to rotate this page by</param>
    /// <exception cref="PDFNetException">in PDFNet</exception>
    /// <exception cref="PdfPageDoesNotExistException">if the given page number is a wrong page</exception>
    public void RotatePage(int pageNumber, int rotationDegreesClockwise)
            throws PDFNetException, PdfPageDoesNotExistException {
        // Page numbers are one-based; 0 and numbers above the page count are rejected.
        if (pageNumber < 1 || pageNumber > mPdfDocument.getPageCount()) {
            throw new PdfPageDoesNotExistException(pageNumber);
        }
        RotateSinglePage(mPdfDocument, pageNumber, rotationDegreesClockwise);
    }

    /// <summary>
    /// Rotates all pages within the document by the given number of
    /// degrees. The rotation is added to the existing rotation on all
    /// pages
    /// </summary>
    /// <param name="rotationDegreesClockwise">The number of degrees to rotate all pages by</param>
    /// <exception cref="PDFNetException">in PDFNet</exception>
    public void RotateAllPages(int rotationDegreesClockwise)
            throws PDFNetException {
        int numberOfPages = mPdfDocument.getPageCount();
        // Each page gets the same delta added to its own current rotation.
        for (int pageNumber = 1; pageNumber <= numberOfPages; ++pageNumber) {
            RotateSinglePage(mPdfDocument, pageNumber, rotationDegreesClockwise);
        }
    }

    private void RotateSinglePage(PDFDoc pdfDocument, int pageNumber, int rotationDegreesClockwise)
            throws PDFNetException {
        Page page = pdfDocument.getPage(pageNumber);
        page.setRotation(GetRotation(page.getRotation(), rotationDegreesClockwise));
    }

    /**
     * Takes the page's current rotation enum and a clockwise delta in degrees, and returns the
     * resulting rotation enum.
     */
    private int GetRotation(int baseRotationEnum, int additionalRotationInDegreesClockwise) {
        int basePageRotationInDegrees = 0;
        // The rotation enum values are: 0 = 0, 1 = 90, 2 = 180, 3 = 270 degrees.
        switch (baseRotationEnum) {
            case Page.e_90:
                basePageRotationInDegrees = 90;
                break;
            case Page.e_180:
                basePageRotationInDegrees = 180;
                break;
            case Page.e_270:
                basePageRotationInDegrees = 270;
                break;
        }
        // The sum is mapped back to the rotation enum. For example, a page at 3 (270 degrees)
        // turned by 180 gives 450, which maps to 1 (90 degrees). A page at 2 turned by 90 gives
        // 270, which maps to 3, and 360 maps to 0. Any sum not listed returns 0.
        int rotationInDegrees = basePageRotationInDegrees + additionalRotationInDegreesClockwise;
        switch (rotationInDegrees) {
            case 0:
                return Page.e_0;
            case 90:
                return Page.e_90;
            case 180:
                return Page.e_180;
            case 270:
                return Page.e_270;
            case 450:
                return Page.e_90;
            case 540:
                return Page.e_180;
            default:
                return Page.e_0;
        }
    }
    //endregion

    //region PDFNET ACCESS

    /// <summary>
    /// Gives access to the underlying PDFNet document (if needed).
    /// </summary>
    public PDFDoc GetDocument()  {
        return mPdfDocument;
    }
    //endregion

    //region ADD AND DELETE PAGES

    /// <summary>
    /// Appends a new page at the end of the document. The page uses the
    /// media box, crop box and page rotation of the page at the given position.
    /// </summary>
    /// <param name="position">the position of the page whose dimensions and rotation are used</param>
    public void AddNewPage(int position) {
        // Invalid positions return without adding a page and without an error.
        if ((position < 0) || (position > NumberOfPages())) {
            return;
        }
        try {
            Page pageAtPosition = GetPage(position);
            // The new page always goes to the end, whatever the position. Only its boxes and
            // rotation come from the page at that position.
            Page newPage = mPdfDocument.pageCreate();
            newPage.setMediaBox(pageAtPosition.getMediaBox());
            newPage.setCropBox(pageAtPosition.getCropBox());
            newPage.setRotation(pageAtPosition.getRotation());
            mPdfDocument.pagePushBack(newPage);
        } catch (Exception pdfException) {
            // Errors are printed and not rethrown.
            pdfException.printStackTrace();
        }
    }

    /// <summary>
    /// Copies all pages from pdfDocument and appends them to the pdf of
    /// this instance
    /// </summary>
    /// <param name="pdfDocument">the pdf document which pages will be copied</param>
    public void AppendPdfDocument(PdfDocument pdfDocument) {
        if (pdfDocument == null) {
            return;
        }
        try {
            // Source page numbers are one-based, while array indices are zero-based.
            int numberOfSourcePages = pdfDocument.NumberOfPages();
            Page[] pages = new Page[numberOfSourcePages];
            for (int index = 0; index < numberOfSourcePages; ++index) {
                // Page numbers start at one.
                pages[index] = pdfDocument.GetPage(index + 1);
            }
            // Pages from another document are imported into this one before they are appended.
            Page[] importedPages = mPdfDocument.importPages(pages);
            for (int index = 0; index < importedPages.length; ++index) {
                mPdfDocument.pagePushBack(importedPages[index]);
            }
        } catch (Exception pdfException) {
            pdfException.printStackTrace();
        }
    }

    /// <summary>
    /// Appends a new page containing the bitmap to the end of the PDF document. The new page will contain the bitmap
    /// in the top left corner. If the bitmap is larger than the page, it is scaled down to fit the page bounds.
    /// The New page will have the same CropBox and rotation value as the last page of the PDF document.
    /// </summary>
    /// <param name="bitmap">The bitmap to add</param>
    /// <exception cref="ArgumentNullException">If bitmap is null</exception>
    public void AppendBitmap(Bitmap bitmap)
            throws ArgumentNullException {
        if (bitmap == null) {
            throw new ArgumentNullException("image");
        }
        ElementWriter writer = null;
        ElementBuilder builder = null;
        Page page;
        try {
            // The new page copies the crop box and rotation of the current last page.
            Page lastPage = mPdfDocument.getPage(NumberOfPages());
            page = mPdfDocument.pageCreate(lastPage.getCropBox());
            page.setRotation(lastPage.getRotation());
            float bitmapWidthInPixels = bitmap.getWidth();
            float bitmapHeightInPixels = bitmap.getHeight();
            // The bitmap is measured at 96 pixels per inch to get its size in points.
            float bitmapWidth = MetricConversion.PixelsToPoints(bitmapWidthInPixels, 96.0F);
            float bitmapHeight = MetricConversion.PixelsToPoints(bitmapHeightInPixels, 96.0F);
            float pageWidth = (float) page.getPageWidth();
            float pageHeight = (float) page.getPageHeight();
            if ((pageWidth < bitmapWidth) || (pageHeight < bitmapHeight)) {
                // Scaling keeps the aspect ratio and only ever shrinks the image. For example, a
                // 720 x 540 pt bitmap on a 612 x 792 pt page gives factor min(0.85, 1.47) = 0.85,
                // so it is drawn at 612 x 459.
                float scaleFactor = Math.min(pageWidth / bitmapWidth, pageHeight / bitmapHeight);
                bitmapWidth *= scaleFactor;
                bitmapHeight *= scaleFactor;
            }

            // The matrix scales the image to bitmapWidth x bitmapHeight and shifts it up by
            // pageHeight - bitmapHeight, so its top edge meets the top of the page at x = 0. For
            // example, a 459 pt high image on a 792 pt page is placed at y = 333.
            Matrix2D bitmapMatrix = new Matrix2D(bitmapWidth, 0.0, 0.0, bitmapHeight, 0, pageHeight - bitmapHeight);
            builder = new ElementBuilder();
            writer = new ElementWriter();
            writer.begin(page);
            // Store the bitmap as a temporary JPEG file from which the image is created.
            File tempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2TempFile("append_pic.jpg");
            FileOutputStream tempFileOutputStream = null;
            try {
                tempFileOutputStream = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, tempFileOutputStream);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                GeneralUtils.closeQuietly(tempFileOutputStream);
            }
            Image bitmapImage = Image.create(mPdfDocument, tempFile.getAbsolutePath());
            // The temporary file is removed once the image object has been created from it.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            writer.writePlacedElement(builder.createImage(bitmapImage, bitmapMatrix));
            writer.end();
            // The page is appended only after its content has been finished with writer.end().
            mPdfDocument.pagePushBack(page);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The bitmap is passed to Bitmaps.dumpBitmap on every path, including failures.
            Bitmaps.dumpBitmap(bitmap);

            try {
                if (builder != null) {
                    builder.destroy();
                }
                if (writer != null) {
                    writer.destroy();
                }
            } catch (Exception ex) {
            }
        }
    }
    //endregion

    //region ATTACHMENTS

    /// <summary>
    /// Appends the given filebytes to the outgoing file filebytes and sets
    /// the given fileName as the filename associated with the content
    /// </summary>
    /// <param name="fileName">The filename associated with the attachment</param>
    /// <param name="attachmentDescription">A description of the attached content</param>
    /// <param name="fileBytes">The actual filebytes</param>
    public void AddAttachment(String fileName, String attachmentDescription, byte[] fileBytes) {
        try {
            // Errors are printed and not rethrown, so the caller gets no sign of a failed
            // attachment.
            AttachmentWriter.addAttachment(mPdfDocument, fileName, fileBytes, attachmentDescription);
        } catch (Exception pdfnetException) {
            pdfnetException.printStackTrace();
        }
    }

    /// <summary>
    /// Goes through the pdf and reads all attached content and returns all
    /// those contained attachments as description structs
    /// </summary>
    public ArrayList<PdfAttachmentInformation> ExtractAttachments() {
        try {
            return AttachmentWriter.getAttachmentInformation(mPdfDocument);
        } catch (Exception pdfnetException) {
            pdfnetException.printStackTrace();
        }
        // Returns null on failure rather than an empty list.
        return null;
    }

    /// <summary>
    /// Extracts a list of freehand (ink) and typewriter (free text) annotations from all pages of the pdf.
    /// Annotations in the context of this method also include a page reference number.
    /// </summary>
    /// <returns>Returns a list of extracted annotation objects.</returns>
    public ArrayList<AnnotationInformation> extractFreehandAndTextAnnotations()
            throws PDFNetException, ArgumentOutOfRangeException {
        ArrayList<AnnotationInformation> annotations = new ArrayList<>();

        // A null iterator yields an empty list.
        PageIterator pageIterator = getPageIterator();
        if (pageIterator != null) {
            while (pageIterator.hasNext()) {
                Page page = pageIterator.next();
                int annotCount = page.getNumAnnots();
                for (int itemIndex = 0; itemIndex < annotCount; ++itemIndex) {
                    Annot annot = page.getAnnot(itemIndex);
                    if (!annot.isValid()) {
                        continue;
                    }
                    if ((annot.getType() != Annot.e_FreeText) && (annot.getType() != Annot.e_Ink)) {
                        continue;
                    }
                    Rect drawingBoundingBox = annot.getRect();
                    // normalize orders the corners before the rectangle is unrotated for the page.
                    drawingBoundingBox.normalize();
                    drawingBoundingBox = PdfNetUtils.GetUnrotatedRect(page, drawingBoundingBox);

                    String associatedAnnotationId = null;
                    AnnotationInformation annotationInformation;
                    if (annot.getType() == Annot.e_FreeText) {
                        // The NM entry, when present, becomes the associated annotation id.
                        DictIterator idItr = annot.getSDFObj().find("NM");
                        if (idItr != null && idItr.hasNext()) {
                            associatedAnnotationId = idItr.value().getAsPDFText();
                        }
                        FreeText item = new FreeText(annot);
                        annotationInformation = new TypewriterAnnotationInformation(page.getIndex(), drawingBoundingBox, item.getContents(), associatedAnnotationId);
                    } else if (annot.getType() == Annot.e_Ink) {
                        annotationInformation = new FreehandAnnotationInformation(page.getIndex(), drawingBoundingBox);
                    } else {
                        continue;
                    }

                    annotations.add(annotationInformation);
                }
            }
        }
        return annotations;
    }
    //endregion

    //region INFORMATION

    /// <summary>
    /// Counts the valid annotations of the given type on all pages.
    /// </summary>
    /// <param name="annotType">The annotation type constant to look for (taken from <see cref="Annot"/>).</param>
    /// <returns>The requested number of those annotations.</returns>
    public int GetNumberOfSpecificAnnotationsInPdf(int annotType)
            throws PDFNetException, ArgumentOutOfRangeException {
        int numberOfAnnotations = 0;
        PageIterator pageIterator = getPageIterator();
        if (pageIterator != null) {
            while (pageIterator.hasNext()) {
                Page page = pageIterator.next();
                int annotionCount = page.getNumAnnots();
                for (int itemIndex = 0; itemIndex < annotionCount; ++itemIndex) {
                    Annot annot = page.getAnnot(itemIndex);
                    if (!annot.isValid()) {
                        continue;
                    }
                    if (annot.getType() == annotType) {
                        ++numberOfAnnotations;
                    }
                }
            }
        }
        return numberOfAnnotations;
    }

    /// <summary>
    /// Counts the pages whose rotation is not zero.
    /// </summary>
    /// <returns>The number of pages which render rotated.</returns>
    public int GetNumberOfRotatedPagesInPdf()
            throws PDFNetException, ArgumentOutOfRangeException {
        int numberOfRotatedPages = 0;
        PageIterator pageIterator = getPageIterator();
        if (pageIterator != null) {
            while (pageIterator.hasNext()) {
                Page page = pageIterator.next();
                // Page.e_0 is the unrotated state; any other value counts as rotated.
                if (page.getRotation() != Page.e_0) {
                    ++numberOfRotatedPages;
                }
            }
        }
        return numberOfRotatedPages;
    }

    /// <summary>
    /// Gets the number of pages within the pdf document
    /// </summary>
    /// <returns>Returns the number of pages within the pdf document, or 0 if PDFNet throws an exception</returns>
    public int NumberOfPages() {
        try {
            // Returning 0 on error makes loops over NumberOfPages() run no iterations, and makes
            // AddSignatureField reject every page.
            return mPdfDocument.getPageCount();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /// <summary>
    /// Parses the pdf document and returns the text of all its pages.
    /// </summary>
    /// <exception cref="PDFNetException">If PDFNet throws an exception while reading data</exception>
    public String GetText()
            throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        StringBuilder text = new StringBuilder();
        int numberOfPages = NumberOfPages();
        // Page texts are joined with no separator between pages.
        for (int pageNumber = 1; pageNumber <= numberOfPages; ++pageNumber) {
            text.append(GetText(pageNumber));
        }
        return text.toString();
    }

    private String GetText(int pageNumber)
            throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        Page page = GetPage(pageNumber);
        ElementReader reader = new ElementReader();
        try {
            // reader.end() runs in finally, so it is called even when reading fails.
            reader.begin(page);
            try {
                return ReadText(reader);
            } finally {
                reader.end();
            }
        } finally {
            reader.destroy();
        }
    }

    /// <summary>
    /// Returns a list of <see cref="PdfPageInformation"/> where an
    /// element of the list contains information about the page size of a
    /// pdf page and the page rotation of this page
    /// </summary>
    public ArrayList<PdfPageInformation> GetPageSizes() throws PDFNetException {
        ArrayList<PdfPageInformation> pageInformation = new ArrayList<>();
        PageIterator iterator = mPdfDocument.getPageIterator();
        while (iterator.hasNext()) {
            pageInformation.add(GetPageSize(iterator.next()));
        }
        return pageInformation;
    }

    public PdfPageInformation GetPageSize(int pageNumber)
            throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        return GetPageSize(GetPage(pageNumber));
    }

    private PdfPageInformation GetPageSize(Page page) throws PDFNetException {
        int pageRotationInDegrees = 0;
        switch (page.getRotation()) {
            case Page.e_90:
                pageRotationInDegrees = 90;
                break;
            case Page.e_180:
                pageRotationInDegrees = 180;
                break;
            case Page.e_270:
                pageRotationInDegrees = 270;
                break;
        }

        // Falls back to the media box when no crop box is returned.
        Rect cropBox = page.getCropBox() != null ? page.getCropBox() : page.getMediaBox();
        PdfPageInformation pageSize = new PdfPageInformation();
        pageSize.mPageRotationInDegrees = pageRotationInDegrees;
        pageSize.mPageSizeInPoints = new SizeD(page.getPageWidth(), page.getPageHeight());
        // The crop box size comes from the raw box corners; abs keeps it positive when the corners
        // are reversed.
        pageSize.mCropBoxSizeInPoints = new SizeD(Math.abs(cropBox.getX2() - cropBox.getX1()),
                Math.abs(cropBox.getY2() - cropBox.getY1()));
        return pageSize;
    }

    /// <summary>
    /// Determines if a PDF file is PDF/A-Conformant.
    /// </summary>
    /// <param name="fileName">The file name.</param>
    /// <param name="isPdfA1a">True to check against PDF/A-1a, false to check against PDF/A-1b.</param>
    /// <returns>The PDF file is PDF/A-Conformant</returns>
    /// <exception cref="PDFNetException"/>
    public static boolean IsPdfAConformant(String fileName, boolean isPdfA1a)
            throws PDFNetException {
        PDFACompliance compliance = new PDFACompliance(false, fileName, null, isPdfA1a ? 1 : 2,
                null, 10, false);
        // The document counts as conformant only when the check reports zero errors.
        return compliance.getErrorCount() == 0;
    }

    //endregion

    //region PARSE AND REMOVE FROM DOCUMENT

    /// <summary>
    /// Parses the pdf document and checks for matches. See <see cref="ParsePattern"/> for more details.
    /// </summary>
    /// <param name="parsePatterns">The search patterns</param>
    /// <param name="parsingExceptions">Not used; the list is not filled</param>
    /// <returns>Contains the pdf-bounding rectangles when found</returns>
    public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> parsePatterns,
                                                    ArrayList<Exception> parsingExceptions) {
        return new FieldParser(mPdfDocument).ParseDocument(parsePatterns);
    }

    /// <summary>
    /// Parses the pdf document and checks for matches. See <see cref="ParsePattern"/> for more details
    /// </summary>
    /// <param name="parsePatterns">The list of patterns</param>
    /// <returns>Contains the rectangles when found</returns>
    public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> parsePatterns) {
        return ParseDocument(parsePatterns, null);
    }

    /// <summary>
    /// Removes all the specified fields from the pdf document.
    /// </summary>
    /// <param name="fieldsToRemove">The fields to be removed</param>
    public void RemoveFields(final FieldInformationCollection fieldsToRemove) {
        new FieldParser(mPdfDocument).RemoveFields(fieldsToRemove);
    }

    /**
     * Reads the elements in order. Form XObjects are read recursively between formBegin and end,
     * text newlines become the platform line separator, and other element types are ignored.
     */
    private static String ReadText(ElementReader reader) throws PDFNetException {
        StringBuilder text = new StringBuilder();
        Element element;
        while ((element = reader.next()) != null) {
            switch (element.getType()) {
                case Element.e_form:
                    reader.formBegin();
                    text.append(ReadText(reader));
                    reader.end();
                    break;
                case Element.e_text_newline:
                    text.append(System.getProperty("line.separator"));
                    break;
                case Element.e_text:
                    text.append(element.getTextString());
                    break;
            }
        }
        return text.toString();
    }
    //endregion

    //region FORMS

    /// <summary>
    /// Checks whether filling in PDF forms is permitted by the document's security handler.
    /// </summary>
    private boolean IsPdfFormFillingPermitted() {
        SecurityHandler securityHandler = mPdfDocument.getSecurityHandler();
        return securityHandler.getPermission(SecurityHandler.e_fill_forms);
    }

    /// <summary>
    /// Collects all PDF form fields contained in the PDF document.
    /// </summary>
    public PdfFormsParserResult GetFormFields() {
        PdfFormsParserResult result = new PdfFormsParserResult();
        try {
            // On failure the result is returned with mPdfForms unset, and the error is only
            // printed.
            result.mPdfForms = PdfFormsParser.ParsePdfDocument(mPdfDocument);
        } catch (ApplicationException | PDFNetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /// <summary>
    /// Fills the PDF form fields within the PDF document with the given values.
    /// </summary>
    /// <param name="pdfFormFields">The pdf form field information array as the loaded pdf-form will be filled with.</param>
    /// <param name="exceptionOnFieldFillError">True to rethrow an exception raised while filling a field; otherwise it is logged and the remaining fields are processed.</param>
    /// <exception cref="Exception">According to the <paramref name="exceptionOnFieldFillError"/> parameter.</exception>
    public void SetFormFields(ArrayList<PdfFormFieldValue> pdfFormFields, boolean exceptionOnFieldFillError)
            throws Exception {
        SetFormFields(pdfFormFields, exceptionOnFieldFillError, false);
    }

    /// <summary>
    /// Fills the PDF form fields within the PDF document with the given values.
    /// </summary>
    /// <param name="pdfFormFields">The pdf form field information array as the loaded pdf-form will be filled with.</param>
    /// <param name="exceptionOnFieldFillError">True to rethrow an exception raised while filling a field; otherwise it is logged and the remaining fields are processed.</param>
    /// <param name="exceptionOnAppearanceRefreshError">True to rethrow an exception raised while refreshing the field appearances; otherwise it is logged.</param>
    /// <exception cref="Exception">According to the <paramref name="exceptionOnFieldFillError"/> and <paramref name="exceptionOnAppearanceRefreshError"/> parameters.</exception>
    public void SetFormFields(ArrayList<PdfFormFieldValue> pdfFormFields, boolean exceptionOnFieldFillError, boolean exceptionOnAppearanceRefreshError)
            throws Exception {
        // Each field is filled on its own. With exceptionOnFieldFillError false, a failing field
        // is logged and the rest are still filled.
        for (PdfFormFieldValue pdfFormField : pdfFormFields) {
            try {
                PdfFormsFiller.FillPdfDocumentForm(mPdfDocument, pdfFormField);
            } catch (Exception ex) {
                if (exceptionOnFieldFillError) {
                    throw ex;
                }

                SIGNificantLog.w("The following exception was thrown while trying to fill form field " + pdfFormField.mKey + ": ", ex);
            }
        }

        try {
            // Appearances are refreshed once after all values are set, so the visible field
            // content matches the new values. This also runs when some fields failed.
            mPdfDocument.refreshFieldAppearances();
        } catch (Exception ex) {
            if (exceptionOnAppearanceRefreshError) {
                throw ex;
            }

            SIGNificantLog.w("The following exception was thrown while trying to refresh the appearance of form fields: ", ex);
        }
    }
    //endregion

    //region PDF DOC

    private static PDFDoc CreatePdfDoc(byte[] pdfStream, String pdfPassword)
            throws Exception {
        // This helper checks its input itself instead of relying on the constructor's check.
        if ((pdfStream == null) || (pdfStream.length <= 0)) {
            throw new ArgumentNullException("pdfDocumentRawBytes", "must not be null or empty");
        }
        PDFDoc pdfDocument = new PDFDoc(pdfStream);
        try {
            ApplyReadPassword(pdfDocument, pdfPassword);
        } catch (Exception ex) {
            // The exception is printed and rethrown unchanged, after the document is closed.
            ex.printStackTrace();
            try {
                pdfDocument.close();
            } catch (PDFNetException closeException) {
                closeException.printStackTrace();
            }
            throw ex;
        }
        return pdfDocument;
    }
    //endregion

    //region ITERATOR
    public PageIterator getPageIterator() {
        // Returns null when no document is held or PDFNet fails. Callers treat null as a document
        // with no pages.
        if (mPdfDocument != null) {
            try {
                return mPdfDocument.getPageIterator();
            } catch (PDFNetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    //endregion

    //region LICENSE VALIDATION
    private void WatermarkPagesIfNotLicensed() {
    }
    //endregion
}
