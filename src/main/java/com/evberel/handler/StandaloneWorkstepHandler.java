package com.evberel.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.Image;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.Widget;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.FreehandAnnotationConfiguration;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationFont;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.InvalidSignatureDataContainerException;
import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.exceptions.PdfRenderPageException;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.pdf.signature.SignatureCryptographicDataCertificate;
import com.evberel.pdf.signature.SignaturePreparation;
import com.evberel.pdf.signature.SignaturePreparationConfiguration;
import com.evberel.pdf.signature.EvberelSignatureHandler;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.EncryptedSignatureDataContainer;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.Thumbnail;
import com.evberel.utilities.types.SizeD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Element;

/**
 * Static helpers that each apply one change to a PDF, write the result to a target path and then
 * close the document. This also applies to documents passed in by the caller, so a document handed
 * to any of these methods must not be used afterwards.
 */
public class StandaloneWorkstepHandler {

	/**
	 * Signs the given pdf document and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document as {@link File}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document as {@link File}.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signFlattenedDocument(File pathToPdfDocument, String pdfReadPassword,
											 boolean saveIncrementally,
                                             SignatureCryptographicDataCertificate signatureCryptographicData,
											 File pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		// Converts both File arguments to absolute paths and delegates to the String overload.
		signFlattenedDocument(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, signatureCryptographicData, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Signs the given pdf document and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signFlattenedDocument(String pathToPdfDocument, String pdfReadPassword,
											 boolean saveIncrementally,
                                             SignatureCryptographicDataCertificate signatureCryptographicData,
											 String pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		SIGNificantLog.d("PdfDocument:signFlattenedDocument: Started");

		// Only the certificate data is checked here. Both paths are used as given.
		if (signatureCryptographicData == null)
			throw new ArgumentNullException("signatureCryptographicData");

		PDFDoc pdfDoc = new PDFDoc(pathToPdfDocument);

		// read password is MANDATORY only when protected with non-empty password! (parameter can be null or empty)
		boolean success = pdfDoc.initStdSecurityHandler(pdfReadPassword != null ? pdfReadPassword : "");
		// A null or empty password that fails to open the file means a password is required. A
		// non-empty one that fails is a wrong password.
		if (!success) {
			pdfDoc.close();
			if (TextUtils.isEmpty(pdfReadPassword))
				throw new PdfReadPasswordIsRequiredException();
			else
				throw new PdfReadPasswordIsInvalidException();
		}

		// Each call creates a new field under a random name, so no existing field is reused here.
		String uuid = GeneralUtils.generateRandomUUIDString();

		Field annotField = pdfDoc.fieldCreate(uuid, Field.e_signature);

		// Page 1 is the first page. The widget goes there, and GetSignatureRect is called with no
		// location.
		Page page = pdfDoc.getPage(1);

		Rect rect = SignaturePreparation.GetSignatureRect(page, null);
		Annot annot = Widget.create(pdfDoc.getSDFDoc(), rect, annotField);

		page.annotPushBack(annot);

		// Add a sig dictionary to the sig field
		// Use the SDF api to add it manually
		Obj sigObj = annotField.useSignatureHandler(pdfDoc.addSignatureHandler(new EvberelSignatureHandler(signatureCryptographicData.mCertificateResourceId, signatureCryptographicData.mCertificatePassword)));

		Obj annotWidgetObj = annot.getSDFObj();
		annotWidgetObj.putName("Type", "Annot");
		annotWidgetObj.putName("FT", "Sig");
		annotWidgetObj.put("V", sigObj);

		// EDIT sig dict
		sigObj.putName("Type", "Sig");
		// These are the standard PDF names for a detached PKCS#7 signature.
		sigObj.putName("Filter", "Adobe.PPKLite");
		sigObj.putName("SubFilter", "adbe.pkcs7.detached");

		Obj evberelSignatureObj = sigObj.putDict("evberel_signature");
		evberelSignatureObj.putString("version", AppContext.getAppVersion());

		// Incremental mode appends to the original bytes. Otherwise the file is rewritten in
		// compatibility mode. The document is closed right after saving.
		pdfDoc.save(pathToSignedPdfDocument,
				(saveIncrementally ? SDFDoc.SaveMode.INCREMENTAL : SDFDoc.SaveMode.COMPATIBILITY), null);
		pdfDoc.close();
		SIGNificantLog.d("PdfDocument:signFlattenedDocument: Finished");
	}

	/**
	 * Signs the given pdf document based on the given signature preparation configuration
	 * and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document as {@link File}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signaturePreparationConfiguration
	 * 		The configuration object specifying the signature properties.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document as {@link File}.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signDocument(File pathToPdfDocument, String pdfReadPassword,
									boolean saveIncrementally,
									SignaturePreparationConfiguration signaturePreparationConfiguration,
                                    SignatureCryptographicDataCertificate signatureCryptographicData,
									File pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		// Converts both File arguments to absolute paths. The String overload opens the document
		// and checks the password.
		signDocument(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, signaturePreparationConfiguration, signatureCryptographicData, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Signs the given pdf document based on the given signature preparation configuration
	 * and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signaturePreparationConfiguration
	 * 		The configuration object specifying the signature properties.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signDocument(String pathToPdfDocument, String pdfReadPassword,
									boolean saveIncrementally,
									SignaturePreparationConfiguration signaturePreparationConfiguration,
                                    SignatureCryptographicDataCertificate signatureCryptographicData,
									String pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		// The document opened here is closed by the PDFDoc overload after saving.
		PDFDoc pdfDoc = new PDFDoc(pathToPdfDocument);

		// read password is MANDATORY only when protected with non-empty password! (parameter can be null or empty)
		boolean success = pdfDoc.initStdSecurityHandler(pdfReadPassword != null ? pdfReadPassword : "");
		if (!success) {
			pdfDoc.close();
			if (TextUtils.isEmpty(pdfReadPassword))
				throw new PdfReadPasswordIsRequiredException();
			else
				throw new PdfReadPasswordIsInvalidException();
		}

		// The password was already applied when the document was opened and is passed on
		// unchanged.
		signDocument(pdfDoc, pdfReadPassword, saveIncrementally, signaturePreparationConfiguration,
                signatureCryptographicData, pathToSignedPdfDocument);
	}

	/**
	 * Signs the given pdf document based on the given signature preparation configuration
	 * and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pdfDocument
	 * 		The loaded pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signaturePreparationConfiguration
	 * 		The configuration object specifying the signature properties.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document as {@link File}.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signDocument(PdfDocument pdfDocument, String pdfReadPassword,
									boolean saveIncrementally,
									SignaturePreparationConfiguration signaturePreparationConfiguration,
                                    SignatureCryptographicDataCertificate signatureCryptographicData,
									File pathToSignedPdfDocument) throws ArgumentNullException,
			InvalidSignatureDataContainerException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException,
			NotSupportedException, ArgumentOutOfRangeException, ArgumentException,
			InterruptedException, ApplicationException {
		// Signs the wrapped PDFDoc directly. That overload closes it after saving.
		signDocument(pdfDocument.GetDocument(), pdfReadPassword, saveIncrementally, signaturePreparationConfiguration,
                signatureCryptographicData, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Signs the given pdf document based on the given signature preparation configuration
	 * and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pdfDocument
	 * 		The loaded pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signaturePreparationConfiguration
	 * 		The configuration object specifying the signature properties.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signDocument(PdfDocument pdfDocument, String pdfReadPassword,
									boolean saveIncrementally,
									SignaturePreparationConfiguration signaturePreparationConfiguration,
                                    SignatureCryptographicDataCertificate signatureCryptographicData,
									String pathToSignedPdfDocument) throws ArgumentNullException,
			InvalidSignatureDataContainerException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException,
			NotSupportedException, ArgumentOutOfRangeException, ArgumentException,
			InterruptedException, ApplicationException {
		signDocument(pdfDocument.GetDocument(), pdfReadPassword, saveIncrementally, signaturePreparationConfiguration,
				signatureCryptographicData, pathToSignedPdfDocument);
	}

	/**
	 * Signs the given pdf document based on the given signature preparation configuration
	 * and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pdfDocument
	 * 		The internal pdf document as {@link PDFDoc}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signaturePreparationConfiguration
	 * 		The configuration object specifying the signature properties.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document as {@link File}.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signDocument(PDFDoc pdfDocument, String pdfReadPassword,
									boolean saveIncrementally,
									SignaturePreparationConfiguration signaturePreparationConfiguration,
                                    SignatureCryptographicDataCertificate signatureCryptographicData,
									File pathToSignedPdfDocument) throws ArgumentNullException,
			InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		// Converts the target File to an absolute path. The PDFDoc is signed and closed by the
		// String overload.
		signDocument(pdfDocument, pdfReadPassword, saveIncrementally, signaturePreparationConfiguration,
                signatureCryptographicData, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Signs the given pdf document based on the given signature preparation configuration
	 * and adds a digital signature to the document (container).
	 * If a signature with the same name already exists, this signature is replaced.
	 *
	 * @param pdfDocument
	 * 		The internal pdf document as {@link PDFDoc}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param signaturePreparationConfiguration
	 * 		The configuration object specifying the signature properties.
	 * @param signatureCryptographicData
	 * It reads a certificate file and its password in order to retrieve the certificate bytes and private key.
	 * @param pathToSignedPdfDocument
	 * 		The location of the signed pdf document.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void signDocument(PDFDoc pdfDocument, String pdfReadPassword,
									boolean saveIncrementally,
									SignaturePreparationConfiguration signaturePreparationConfiguration,
                                    SignatureCryptographicDataCertificate signatureCryptographicData,
									String pathToSignedPdfDocument) throws ArgumentNullException,
			InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		SIGNificantLog.d("PdfDocument:signDocument: Started");

		if (pdfDocument == null)
			throw new ArgumentNullException("pdfDocument");

		if (signaturePreparationConfiguration == null)
			throw new ArgumentNullException("signaturePreparationConfiguration");

		if (signatureCryptographicData == null)
			throw new ArgumentNullException("signatureCryptographicData");

		// The biometric container is parsed and checked before the document is changed. Any
		// failure, including the root-element checks below, is rethrown as
		// InvalidSignatureDataContainerException carrying the raw container text.
		if (signaturePreparationConfiguration.mSignatureInformation != null &&
				!TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer)) {
			try {
				Element el = XmlHandling.LoadXmlFromFile(
						new StringReader(signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer));
				if (el == null)
					throw new ApplicationException("Signature data do not contain a root element");
				if (!el.getName().equals("EncryptedSignatureDataContainer"))
					throw new ApplicationException("Unsupported xml root element "
							+ "'" + el.getName() + "' (must be EncryptedSignatureDataContainer)");
				// test if data is valid
				EncryptedSignatureDataContainer.fromXmlString(
						signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer);
			} catch (Exception e) {
				throw new InvalidSignatureDataContainerException(
						"The given signature data container is invalid (must be EncryptedSignatureDataContainer)",
						signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer, e);
			}
		}

		// Get existing signature field or create a new one
		Field annotField = pdfDocument.getField(signaturePreparationConfiguration.mExistingSignatureFieldName);
		Annot annot;
		boolean bVisibleSignature;
		if (annotField != null) {
			// An existing field is always treated as visible and keeps its current rect unless a
			// new location is given.
			bVisibleSignature = true;
			// The field's own dictionary is used as its widget annotation. Its page and rect are
			// therefore read and written through this object.
			annot = new Annot(annotField.getSDFObj());

			// change position
			if (signaturePreparationConfiguration.mSignatureLocation != null) {
				Rect rect = SignaturePreparation.GetSignatureRect(annot.getPage(),
						signaturePreparationConfiguration.mSignatureLocation);
				annot.setRect(rect);
			}
		} else {
			// A new field is visible only when a location is given. Without a location the widget
			// is still created, on page 1.
			bVisibleSignature = signaturePreparationConfiguration.mSignatureLocation != null;

			// use existing name or generate random UUID
			String fieldName = TextUtils.isEmpty(signaturePreparationConfiguration.mExistingSignatureFieldName) ?
					GeneralUtils.generateRandomUUIDString() :
					signaturePreparationConfiguration.mExistingSignatureFieldName;

			// an invisible signature has no location, so it is placed on the first page
			Page page = pdfDocument.getPage(signaturePreparationConfiguration.mSignatureLocation != null ?
					signaturePreparationConfiguration.mSignatureLocation.mPage : 1);

			// try to fix missing 'Fields' entry
			Obj root = pdfDocument.getRoot();
			if (root != null) {
				DictIterator akroIt = root.find("AcroForm");
				if (akroIt.hasNext()) {
					Obj value = akroIt.value();
					if (value != null && value.findObj("Fields") == null) {
						value.putArray("Fields");
					}
				}
			}

			// If mExistingSignatureFieldName named a field that does not exist, the new field
			// takes that name. Only an empty name leads to a random UUID.
			annotField = pdfDocument.fieldCreate(fieldName, Field.e_signature);
			Rect rect = SignaturePreparation.GetSignatureRect(page, signaturePreparationConfiguration.mSignatureLocation);
			annot = Widget.create(pdfDocument.getSDFDoc(), rect, annotField);
			annot.setFlag(Annot.e_print, true);
			page.annotPushBack(annot);
		}

		// Add a sig dictionary to the sig field
		// Use the SDF api to add it manually
		Obj sigObj = annotField.useSignatureHandler(pdfDocument.addSignatureHandler(new EvberelSignatureHandler(signatureCryptographicData.mCertificateResourceId, signatureCryptographicData.mCertificatePassword)));

		// append image to PDF document (visual signature)
		if (bVisibleSignature) {

			// This is checked only for visible signatures. An invisible one may omit the
			// appearance image, but mSignatureInformation itself is dereferenced unguarded further
			// down.
			if (signaturePreparationConfiguration.mSignatureInformation == null || signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage == null)
				throw new ArgumentException("In case of a visible signature, the SignatureAppearanceImage has to be set.");

			// Image.create reads from a file, so the bitmap is written to a temporary file next to
			// the output path. The same path is deleted after use.
			String tempImagePath = pathToSignedPdfDocument + ".tmpimg";
			File tempFile = new File(tempImagePath);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(tempFile);
				// PNG is lossless, so the quality parameter is ignored
				signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, fos);
			} catch (Exception e) {
				e.printStackTrace();
				// The original cause is only printed. Callers see a generic ApplicationException.
				throw new ApplicationException("Could not write temporary file to disk.");
			}
			finally {
				// The stream must be closed so the PNG is complete on disk before Image.create
				// reads it.
				GeneralUtils.closeQuietly(fos);
			}

			try {
			ElementWriter writer = new ElementWriter();
			ElementBuilder builder = new ElementBuilder();
			// Beginning on the SDFDoc rather than on a page collects the drawn content into a
			// standalone stream, which end() returns as an object.
			writer.begin(pdfDocument.getSDFDoc(), true);

			// Start reading.
			Image image_element = Image.create(pdfDocument.getSDFDoc(), tempImagePath);

			// Set width, height to be equal to the length and width of the image.
			// To define the width & height of an element, users
			// specify how the image is mapped into the unit square
			// using a transform.
			// Users can use double for the kx, ky, x, y field of the Matrix2D.
			// An existing field without a new location keeps its rect, so the rect size is used.
			Rect annotRect = annot.getRect();
			double sigWidth = signaturePreparationConfiguration.mSignatureLocation != null ?
					signaturePreparationConfiguration.mSignatureLocation.mSignatureSize.mWidth : annotRect.getWidth();
			double sigHeight = signaturePreparationConfiguration.mSignatureLocation != null ?
					signaturePreparationConfiguration.mSignatureLocation.mSignatureSize.mHeight : annotRect.getHeight();
			// Form the image transform matrix
			Matrix2D translation = new Matrix2D(sigWidth, 0, 0, sigHeight, 0, 0);
			// The page rotation code counts quarter turns (0 to 3). The image is rotated the
			// opposite way so it appears upright on the rotated page. Any other value leaves the
			// image unrotated.
			int rot = annot.getPage().getRotation();

			switch (rot) {
				case 0:
					break;
				case 1:
					// After a quarter-turn rotation the image would fall outside the box. The
					// offset along the matching axis brings it back inside the 0..width by
					// 0..height BBox set below. Cases 2 and 3 offset along both axes or only the y
					// axis for the same reason.
					translation = translation.translate(sigWidth, 0);
					translation = translation.multiply(Matrix2D.rotationMatrix(-Math.PI / 2)); // rotate clockwise
					break;
				case 2:
					translation = translation.translate(sigWidth, sigHeight);
					translation = translation.multiply(Matrix2D.rotationMatrix(-Math.PI)); // rotate clockwise
					break;
				case 3:
					translation = translation.translate(0, sigHeight);
					translation = translation.multiply(Matrix2D.rotationMatrix(-3 * Math.PI / 2)); // rotate clockwise
					break;
			}

			// Write an image to the page
			writer.writePlacedElement(builder.createImage(image_element, translation));

			// Put the image form XObject in list of resources for the page
			Obj imageFormObj = writer.end();
			// This BBox must match the box used for the image matrix, otherwise the image is
			// clipped or padded. The same size is used for the outer form.
			imageFormObj.putRect("BBox", 0, 0, sigWidth, sigHeight); // in form space
			imageFormObj.putName("Subtype", "Form");
			imageFormObj.putName("Type", "XObject");

			// Write the image form
			writer.begin(pdfDocument.getSDFDoc(), true);
			writer.writePlacedElement(builder.createForm(imageFormObj));

			// create form xobject
			Obj formObj = writer.end();
			formObj.putRect("BBox", 0, 0, sigWidth, sigHeight); // in form space
			formObj.putName("Subtype", "Form");
			formObj.putName("Type", "XObject");

			// This function sets the AP for a given annotation, given the "n", "r"
			// or "d" keyword and a subkey.  Pass null to subkey to set the "n" stream
			annot.setAppearance(formObj, Annot.e_normal, null);

			// Refresh appearance, in case the visual differs
			annot.refreshAppearance();

			// Clean up temporary bitmap
			Bitmaps.dumpBitmap(signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage);
			// The appearance bitmap is released and cleared on the caller's configuration. Reusing
			// the same configuration for another visible signature will fail the check above.
			signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage = null;
			} finally {
			// Clean temporary file
			boolean fileCleanup = tempFile.delete();
			// A temporary file that cannot be deleted is only logged and does not stop signing.
			if (!fileCleanup)
				SIGNificantLog.e("Significant", "PdfDocument.signDocument: Could not delete temporary file!", null);
			}
		}

		// Sets print again because an existing field reaches this point without the flag set in
		// the creation branch.
		annot.setFlag(Annot.e_print, true);
		// Marks the widget as a signature field whose value V is the signature dictionary that the
		// handler fills in during save.
		Obj annotWidgetObj = annot.getSDFObj();
		annotWidgetObj.putName("Type", "Annot");
		annotWidgetObj.putName("FT", "Sig");
		annotWidgetObj.put("V", sigObj);

		// EDIT sig dict
		sigObj.putName("Type", "Sig");
		// These are the standard PDF names for a detached PKCS#7 signature, which covers the
		// file's byte range.
		sigObj.putName("Filter", "Adobe.PPKLite");
		sigObj.putName("SubFilter", "adbe.pkcs7.detached");
		// Optional entries are written only when non-empty. getBytes uses the platform default
		// charset.
		if (!TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mReason))
			sigObj.putString("Reason", signaturePreparationConfiguration.mSignatureInformation.mReason.getBytes());
		if (!TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mLocation))
			sigObj.putString("Location", signaturePreparationConfiguration.mSignatureInformation.mLocation.getBytes());
		if (!TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mContactInformation))
			sigObj.putString("ContactInfo", signaturePreparationConfiguration.mSignatureInformation.mContactInformation.getBytes());

		// Private dictionary inside the signature. It records the app version and, when present,
		// the biometric container and custom fields.
		Obj evberelSignatureObj = sigObj.putDict("evberel_signature");
		evberelSignatureObj.putString("version", AppContext.getAppVersion());

		// Encrypted signature data container
		if (!TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer))
			evberelSignatureObj.putString("EncContainer", signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer);

		// custom fields
		if (signaturePreparationConfiguration.mSignatureInformation.mCustomFields != null &&
				signaturePreparationConfiguration.mSignatureInformation.mCustomFields.size() > 0) {
			Obj customFieldsObj = evberelSignatureObj.putDict("CustomFields");
			for (BasicNameValuePair nvp : signaturePreparationConfiguration.mSignatureInformation.mCustomFields)
				customFieldsObj.putString(nvp.getName(), nvp.getValue());
		}

		// sign date (adobe signature property)
		Date signedAt = signaturePreparationConfiguration.mSignatureInformation.mLocalTimeInUtc;
		// Without a given time, the signing time is the current device time.
		if (signedAt == null)
			signedAt = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("'D:'yyyyMMddHHmmss", Locale.US);
		SimpleDateFormat sdfISO = new SimpleDateFormat("ZZZZZ", Locale.US);
		// Builds the PDF date string D:yyyyMMddHHmmss followed by the offset in the form +HH'mm'.
		// SimpleDateFormat uses the device's default time zone here. An offset printed as +01:00
		// has its colon replaced by an apostrophe and gets a closing apostrophe, which gives
		// +01'00'.
		sigObj.putString("M", sdfDate.format(signedAt) + sdfISO.format(signedAt).replace(":", "'") + "'");

		// Incremental mode appends changes after the original bytes. Otherwise the whole file is
		// rewritten in compatibility mode.
		pdfDocument.save(pathToSignedPdfDocument,
				(saveIncrementally ? SDFDoc.SaveMode.INCREMENTAL : SDFDoc.SaveMode.COMPATIBILITY),
				null);
		// Closes the document even when the caller supplied it.
		pdfDocument.close();
		SIGNificantLog.d("PdfDocument:signDocument: Finished");
	}

	/**
	 * Sets the value for each pdf form field.
	 * In this context existing form fields and content is not overwritten, instead only value
	 * of this field is set - this implies that already present signature fields can be filled
	 * with data but the signature itself is NOT attached.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document as {@link File}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param fieldValues
	 * 		A list of all new pdf form field values (name and value).
	 * @param flattenForm
	 * 		Should all form fields be flattened.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with all pdf form field values added as {@link File}.
	 *
	 * @throws Exception
	 */
	public static void setFormFields(File pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
									 ArrayList<PdfFormFieldValue> fieldValues, boolean flattenForm,
									 File pathToSignedPdfDocument)
			throws Exception {
		// Converts both File arguments to absolute paths and delegates to the String overload.
		setFormFields(pathToPdfDocument.getAbsolutePath(), pdfReadPassword,
				saveIncrementally, fieldValues, flattenForm, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Sets the value for each pdf form field.
	 * In this context existing form fields and content is not overwritten, instead only value
	 * of this field is set - this implies that already present signature fields can be filled
	 * with data but the signature itself is NOT attached.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param fieldValues
	 * 		A list of all new pdf form field values (name and value).
	 * @param flattenForm
	 * 		Should all form fields be flattened.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with all pdf form field values added.
	 *
	 * @throws Exception
	 */
	public static void setFormFields(String pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
									 ArrayList<PdfFormFieldValue> fieldValues, boolean flattenForm,
									 String pathToSignedPdfDocument)
			throws Exception {
		// A null list returns before the source is opened, so no output file is written.
		if (fieldValues == null || fieldValues.size() < 0)
			return;

		// When not saving incrementally, this path uses Linearized mode, unlike the signing path,
		// which uses compatibility mode.
		PdfDocument pdfDoc = new PdfDocument(pathToPdfDocument, pdfReadPassword,
				(saveIncrementally ? PdfDocument.PdfSaveMode.Incremental
						: PdfDocument.PdfSaveMode.Linearized));

		setFormFields(pdfDoc, pdfReadPassword, saveIncrementally, fieldValues, flattenForm, pathToSignedPdfDocument);
	}

	/**
	 * Sets the value for each pdf form field.
	 * In this context existing form fields and content is not overwritten, instead only value
	 * of this field is set - this implies that already present signature fields can be filled
	 * with data but the signature itself is NOT attached.
	 *
	 * @param pdfDoc
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param fieldValues
	 * 		A list of all new pdf form field values (name and value).
	 * @param flattenForm
	 * 		Should all form fields be flattened.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with all pdf form field values added as {@link File}.
	 *
	 * @throws Exception
	 */
	public static void setFormFields(PdfDocument pdfDoc, String pdfReadPassword, boolean saveIncrementally,
									 ArrayList<PdfFormFieldValue> fieldValues, boolean flattenForm,
									 File pathToSignedPdfDocument) throws Exception {
		setFormFields(pdfDoc, pdfReadPassword, saveIncrementally, fieldValues, flattenForm,
				pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Sets the value for each pdf form field.
	 * In this context existing form fields and content is not overwritten, instead only value
	 * of this field is set - this implies that already present signature fields can be filled
	 * with data but the signature itself is NOT attached.
	 *
	 * @param pdfDoc
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param fieldValues
	 * 		A list of all new pdf form field values (name and value).
	 * @param flattenForm
	 * 		Should all form fields be flattened.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with all pdf form field values added.
	 *
	 * @throws Exception
	 */
	public static void setFormFields(PdfDocument pdfDoc, String pdfReadPassword, boolean saveIncrementally,
									 ArrayList<PdfFormFieldValue> fieldValues, boolean flattenForm,
									 String pathToSignedPdfDocument) throws Exception {
		if (pdfDoc == null)
			throw new ArgumentNullException("pdfDoc");

		// The save mode was fixed when the PdfDocument was constructed. The saveIncrementally
		// argument does not change it here.
		pdfDoc.SetFormFields(fieldValues, flattenForm);
		pdfDoc.SaveToFile(pathToSignedPdfDocument);
		pdfDoc.Close();
	}

	/**
	 * Opens the given pdf document and adds text annotations to it.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with all annotations added.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 */
	public static void textAnnotateDocument(File pathToPdfDocument, String pdfReadPassword,
											boolean saveIncrementally,
											ArrayList<TextAnnotation> annotations,
											File pathToSignedPdfDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException {
		textAnnotateDocument(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, annotations, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Opens the given pdf document and adds text annotations to it.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with all annotations added.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 */
	public static void textAnnotateDocument(String pathToPdfDocument, String pdfReadPassword,
											boolean saveIncrementally,
											ArrayList<TextAnnotation> annotations,
											String pathToSignedPdfDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException {
		// edit current workstep document
		PdfDocument currentDocument = getTextAnnotatedDocument(pathToPdfDocument, pdfReadPassword, saveIncrementally, annotations);

		// Saving and closing happen only when a document came back from getTextAnnotatedDocument.
		if (currentDocument != null) {
			// got results
			currentDocument.SaveToFile(pathToSignedPdfDocument);
			currentDocument.Close();
		}
	}

	/**
	 * Opens the given pdf document and adds text annotations to it.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 */
	public static PdfDocument getTextAnnotatedDocument(File pathToPdfDocument, String pdfReadPassword,
													   boolean saveIncrementally,
													   ArrayList<TextAnnotation> annotations)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {
		return getTextAnnotatedDocument(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, annotations);
	}

	/**
	 * Opens the given pdf document and adds text annotations to it.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 */
	public static PdfDocument getTextAnnotatedDocument(String pathToPdfDocument, String pdfReadPassword,
													   boolean saveIncrementally,
													   ArrayList<TextAnnotation> annotations)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {

		// edit current workstep document
		PdfDocument currentDocument = new PdfDocument(pathToPdfDocument, pdfReadPassword,
				(saveIncrementally ? PdfDocument.PdfSaveMode.Incremental
						: PdfDocument.PdfSaveMode.Linearized));

		// With a null or empty list the document is returned unchanged but still open. The caller
		// must save and close it.
		if (annotations != null && !annotations.isEmpty()) {
			ArrayList<AnnotationConfiguration> annotationConfigs = new ArrayList<AnnotationConfiguration>();

			for (TextAnnotation ta : annotations) {
				// A paint without a typeface is treated as neither bold nor italic.
				Typeface typeface = ta.mPaint.getTypeface();

				boolean isBold = typeface != null && typeface.isBold();
				boolean isItalic = typeface != null && typeface.isItalic();

				// Converts the view rectangle into PDF points. The y axis is flipped because view
				// y grows downward and PDF y grows upward. Example: docHeight 1000, top 100,
				// bottom 150 and factor 0.5 give y 450 and 425, so the first y is the larger one.
				// The right edge gets 5% extra room for the text: right 400 at factor 0.5 becomes
				// 200 * 1.05 = 210. The 5% scales the absolute x coordinate, so the extra width is
				// larger for boxes further to the right.
				Rect rect = new Rect(ta.mDocRect.left * ta.getPointsFactor(),
						(ta.mDocHeight - ta.mDocRect.top) * ta.getPointsFactor(),
						ta.mDocRect.right * ta.getPointsFactor() * 1.05,
						(ta.mDocHeight - ta.mDocRect.bottom) * ta.getPointsFactor());
				// The font size is scaled by the same points factor as the rectangle. For example,
				// 24 * 0.5 gives 12 points.
				TypewriterAnnotationFont font = new TypewriterAnnotationFont(ta.mPaint.getColor(),
						ta.mFontfamilyName, ta.mDocTextSize * ta.getPointsFactor(), isBold, isItalic);
				AnnotationConfiguration annoConf = new TypewriterAnnotationConfiguration(rect, ta.getText(),
						ta.getTextAlign(), font,
						ta.mId, ta.mLocalTimeInUtc);
				// The annotation keeps the page number from its TextAnnotation.
				annoConf.setPageNumber(ta.mPage);
				annotationConfigs.add(annoConf);
			}

			// Text annotations are added without a workstep document.
			currentDocument.AddAnnotations(annotationConfigs, null);
		}

		// The caller owns the returned document and is responsible for closing it.
		return currentDocument;
	}

	/**
	 * Opens the given pdf document and adds a file attachment.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document as {@link File}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param attachmentName
	 * 		The display name of the attached file.
	 * @param attachmentDescription
	 * 		The description of the attached file.
	 * @param attachmentData
	 * 		File bytes of the file to attach.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the new attached file.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void addAttachment(File pathToPdfDocument, String pdfReadPassword,
									 boolean saveIncrementally, String attachmentName,
									 String attachmentDescription, byte[] attachmentData,
									 File pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		// Converts both File arguments to absolute paths and delegates to the String overload.
		addAttachment(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, attachmentName, attachmentDescription, attachmentData, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Opens the given pdf document and adds a file attachment.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param attachmentName
	 * 		The display name of the attached file.
	 * @param attachmentDescription
	 * 		The description of the attached file.
	 * @param attachmentData
	 * 		File bytes of the file to attach.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the new attached file.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void addAttachment(String pathToPdfDocument, String pdfReadPassword,
									 boolean saveIncrementally, String attachmentName,
									 String attachmentDescription, byte[] attachmentData,
									 String pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		// The document is opened here and closed by the PdfDocument overload after saving.
		PdfDocument currentDocument = new PdfDocument(pathToPdfDocument,
				pdfReadPassword, (saveIncrementally ? PdfDocument.PdfSaveMode.Incremental
				: PdfDocument.PdfSaveMode.Linearized));

		addAttachment(currentDocument, pdfReadPassword, saveIncrementally, attachmentName,
				attachmentDescription, attachmentData, pathToSignedPdfDocument);
	}

	/**
	 * Adds a file attachment to the given pdf document.
	 *
	 * @param pdfDocument
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param attachmentName
	 * 		The display name of the attached file.
	 * @param attachmentDescription
	 * 		The description of the attached file.
	 * @param attachmentData
	 * 		File bytes of the file to attach.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the new attached file as {@link File}.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void addAttachment(PdfDocument pdfDocument, String pdfReadPassword,
									 boolean saveIncrementally, String attachmentName,
									 String attachmentDescription, byte[] attachmentData,
									 File pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException {
		addAttachment(pdfDocument, pdfReadPassword, saveIncrementally, attachmentName, attachmentDescription, attachmentData, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Adds a file attachment to the given pdf document.
	 *
	 * @param pdfDocument
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param attachmentName
	 * 		The display name of the attached file.
	 * @param attachmentDescription
	 * 		The description of the attached file.
	 * @param attachmentData
	 * 		File bytes of the file to attach.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the new attached file.
	 *
	 * @throws ArgumentNullException
	 * @throws InvalidSignatureDataContainerException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws NotSupportedException
	 * @throws ArgumentOutOfRangeException
	 * @throws ArgumentException
	 * @throws InterruptedException
	 * @throws ApplicationException
	 */
	public static void addAttachment(PdfDocument pdfDocument, String pdfReadPassword,
									 boolean saveIncrementally, String attachmentName,
									 String attachmentDescription, byte[] attachmentData,
									 String pathToSignedPdfDocument)
			throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException,
			PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException,
			PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException,
			ArgumentException, InterruptedException, ApplicationException
	{
		if (pdfDocument == null)
			throw new ArgumentNullException("pdfDocument");

		// The attachment is added, then the file is saved and the document closed, in that order.
		pdfDocument.AddAttachment(attachmentName, attachmentDescription, attachmentData);
		pdfDocument.SaveToFile(pathToSignedPdfDocument);
		pdfDocument.Close();
	}

	/**
	 * Add a new page to the end of the given document and render the given bitmap to this page.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document as {@link File}.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param bitmapAsPngBytes
	 * 		The bitmap to render at the bottom of the pdf document given in PNG format.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the added bitmap.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ArgumentNullException
	 * @throws ApplicationException
	 * @throws ArgumentOutOfRangeException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfRenderPageException
	 */
	public static void appendDocument(File pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
									  byte[] bitmapAsPngBytes, File pathToSignedPdfDocument)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException,
			ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {
		// The bitmap decoded here belongs to this method and is released after the append.
		Bitmap bmp = BitmapFactory.decodeByteArray(bitmapAsPngBytes, 0, bitmapAsPngBytes.length);
		appendDocument(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, bmp, pathToSignedPdfDocument.getAbsolutePath());
		Bitmaps.dumpBitmap(bmp);
	}

	/**
	 * Add a new page to the end of the given document and render the given bitmap to this page.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param bitmap
	 * 		The bitmap to render at the bottom of the pdf document.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the added bitmap.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ArgumentNullException
	 * @throws ApplicationException
	 * @throws ArgumentOutOfRangeException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfRenderPageException
	 */
	public static void appendDocument(String pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
									  Bitmap bitmap, String pathToSignedPdfDocument)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException,
			ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {
		// The document opened here is saved and closed by the overload it is passed to.
		PdfDocument pdfDoc = new PdfDocument(pathToPdfDocument,
				pdfReadPassword, (saveIncrementally ? PdfDocument.PdfSaveMode.Incremental
				: PdfDocument.PdfSaveMode.Linearized));

		appendDocument(pdfDoc, pdfReadPassword, saveIncrementally, bitmap, pathToSignedPdfDocument);
		Bitmaps.dumpBitmap(bitmap);
	}

	/**
	 * Add a new page to the end of the given document and render the given bitmap to this page.
	 *
	 * @param pdfDocument
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param bitmapAsPngBytes
	 * 		The bitmap to render at the bottom of the pdf document given in PNG format.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the added bitmap as {@link File}.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ArgumentNullException
	 * @throws ApplicationException
	 * @throws ArgumentOutOfRangeException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfRenderPageException
	 */
	public static void appendDocument(PdfDocument pdfDocument, String pdfReadPassword,
									  boolean saveIncrementally, byte[] bitmapAsPngBytes,
									  File pathToSignedPdfDocument)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException,
			ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {
		Bitmap bmp = BitmapFactory.decodeByteArray(bitmapAsPngBytes, 0, bitmapAsPngBytes.length);
		appendDocument(pdfDocument, pdfReadPassword, saveIncrementally, bmp, pathToSignedPdfDocument.getAbsolutePath());
		Bitmaps.dumpBitmap(bmp);
	}

	/**
	 * Add a new page to the end of the given document and render the given bitmap to this page.
	 *
	 * @param pdfDocument
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param bitmap
	 * 		The bitmap to render at the bottom of the pdf document as {@link Bitmap}.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the added bitmap as {@link File}.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ArgumentNullException
	 * @throws ApplicationException
	 * @throws ArgumentOutOfRangeException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfRenderPageException
	 */
	public static void appendDocument(PdfDocument pdfDocument, String pdfReadPassword,
									  boolean saveIncrementally, Bitmap bitmap,
									  File pathToSignedPdfDocument)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException,
			ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {
		appendDocument(pdfDocument, pdfReadPassword, saveIncrementally, bitmap, pathToSignedPdfDocument.getAbsolutePath());
		Bitmaps.dumpBitmap(bitmap);
	}

	/**
	 * Add a new page to the end of the given document and render the given bitmap to this page.
	 *
	 * @param pdfDocument
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param bitmap
	 * 		The bitmap to render at the bottom of the pdf document as {@link Bitmap}.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the added bitmap.
	 *
	 * @throws ArgumentException
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ArgumentNullException
	 * @throws ApplicationException
	 * @throws ArgumentOutOfRangeException
	 * @throws PdfPageDoesNotExistException
	 * @throws PdfRenderPageException
	 */
	public static void appendDocument(PdfDocument pdfDocument, String pdfReadPassword,
									  boolean saveIncrementally, Bitmap bitmap,
									  String pathToSignedPdfDocument)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException,
			ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {

		if (pdfDocument == null)
			throw new ArgumentNullException("pdfDoc");

		// The bitmap is consumed here. Callers must not use it after this call.
		pdfDocument.AppendBitmap(bitmap);
		Bitmaps.dumpBitmap(bitmap);

		// Relies on static state: the current activity and the current workstep document must both
		// be set before this runs.
		final String filenamePrefix = AppContext.mCurrentActivity.getFilesDir() + File.separator +
				CheckString.replaceInvalidFilenameString(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mDocumentName);
		final String fileExtension = GfxFormats.png.toString();

		String workstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();

		// The appended page is the last one. PDF page numbers start at 1, but the image file name
		// uses the 0-based index. Example: a 3-page document becomes 4 pages, the reference id is
		// "<workstepId>_4", and the file is "<name>_3_WorkstepId_<workstepId>.png".
		final int pageNumber = pdfDocument.NumberOfPages();
		PdfPageInformation pageInformation = pdfDocument.GetPageSize(pageNumber);

		// add bitmap reference for the new image page
		BitmapReference bitmapRef = new BitmapReference(workstepId + "_" + pageNumber,
				Calculate.getMaxPossibleDPI((float) pageInformation.mPageSizeInPoints.mWidth,
						(float) pageInformation.mPageSizeInPoints.mHeight, WorkstepDocumentHandler.MAX_PDFUNIT_WIDTH, WorkstepDocumentHandler.MAX_PDF_UNIT_HEIGHT,
						WorkstepDocumentHandler.mWorkstepDocument.getDefaultDocumentDPI()));
		// The reference points at the image file that RenderPage writes below, so both must use
		// pathToImageFile.
		bitmapRef.setCached2Disk(true);
		final String pathToImageFile = filenamePrefix + "_" + (pageNumber - 1) + "_WorkstepId_" + workstepId + "." + fileExtension;
		bitmapRef.setPath2File(pathToImageFile);
		// The reference must be added before indexOf runs, otherwise the lookup would not find it.
		// The current document reference and page index are then moved to the appended page.
		WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.add(bitmapRef);
		SIGNificantDataPair<Integer, Integer> docRefAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
				WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.indexOf(bitmapRef));
		WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefAndPage.getKey();
		WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefAndPage.getValue();
		// render pdf page to external storage
		pdfDocument.RenderPage(pageNumber, bitmapRef.getDPI(), true, pathToImageFile);

		// create new thumbnail
		Thumbnail.createAndSaveThumbnail(bitmapRef);

		// add page and signature annotation information record in database
		WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineCompleteAppendDocument("adhoc", bitmapRef.getPath2File(),
				(float) pageInformation.mPageSizeInPoints.mWidth, (float) pageInformation.mPageSizeInPoints.mHeight);
		// The workstep record is written to file before the PDF itself is saved.
		WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);

		// Saving uses the mode the PdfDocument was opened with, then the document is closed.
		pdfDocument.SaveToFile(pathToSignedPdfDocument);
		pdfDocument.Close();
	}

	/**
	 * Add a number of freehand annotations to the given document.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 * @throws ArgumentNullException
	 */
	public static void freehandAnnotateDocument(File pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
												ArrayList<FreehandAnnotation> annotations,
												File pathToSignedPdfDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {
		// Converts both File arguments to absolute paths and delegates to the String overload.
		freehandAnnotateDocument(pathToPdfDocument.getAbsolutePath(), pdfReadPassword, saveIncrementally, annotations, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Add a number of freehand annotations to the given document.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 * @throws ArgumentNullException
	 */
	public static void freehandAnnotateDocument(String pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
												ArrayList<FreehandAnnotation> annotations,
												String pathToSignedPdfDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {

		// edit current workstep document
		PdfDocument pdfDoc = new PdfDocument(pathToPdfDocument, pdfReadPassword,
				(saveIncrementally ? PdfDocument.PdfSaveMode.Incremental
						: PdfDocument.PdfSaveMode.Linearized));

		freehandAnnotateDocument(pdfDoc, pdfReadPassword, saveIncrementally, annotations, pathToSignedPdfDocument);
	}

	/**
	 * Add a number of freehand annotations to the given document.
	 *
	 * @param pdfDoc
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added as {@link File}.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 * @throws ArgumentNullException
	 */
	public static void freehandAnnotateDocument(PdfDocument pdfDoc, String pdfReadPassword, boolean saveIncrementally,
												ArrayList<FreehandAnnotation> annotations,
												File pathToSignedPdfDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {
		freehandAnnotateDocument(pdfDoc, pdfReadPassword, saveIncrementally, annotations, pathToSignedPdfDocument.getAbsolutePath());
	}

	/**
	 * Add a number of freehand annotations to the given document.
	 *
	 * @param pdfDoc
	 * 		The pdf document to edit.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotations
	 * 		A list of all new annotations.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added.
	 *
	 * @throws PDFNetException
	 * @throws ApplicationException
	 * @throws ArgumentNullException
	 */
	public static void freehandAnnotateDocument(PdfDocument pdfDoc, String pdfReadPassword, boolean saveIncrementally,
												ArrayList<FreehandAnnotation> annotations,
												String pathToSignedPdfDocument)
			throws ArgumentNullException, ApplicationException, PDFNetException {
		if (pdfDoc == null)
			throw new ArgumentNullException("pdfDoc");

		ArrayList<AnnotationConfiguration> annotationConfigs = new ArrayList<AnnotationConfiguration>();

		// Each freehand annotation becomes one configuration that keeps its own page number,
		// bounds, strokes and thickness in points.
		for (FreehandAnnotation fa : annotations) {
			AnnotationConfiguration annoConf = new FreehandAnnotationConfiguration(
					fa.getDocBoundsPoints(), fa.getColor(), fa.getStrokes(), fa.getThicknessPoints(), fa.getPageNumber());
			annotationConfigs.add(annoConf);
		}

		// Freehand annotations are added without a workstep document, unlike picture annotations.
		pdfDoc.AddAnnotations(annotationConfigs, null);
		pdfDoc.SaveToFile(pathToSignedPdfDocument);
		pdfDoc.Close();
	}

	/**
	 * Add a picture annotation to the given document.
	 *
	 * @param pathToPdfDocument
	 * 		The location of the pdf document.
	 * @param pdfReadPassword
	 * 		The pdf read password used to read the pdf file. If no password is required just set this to null.
	 * @param saveIncrementally
	 * 		Whether the document is saved incrementally.
	 * @param annotationConfiguration
	 * 		The annotation config.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added.
	 * @param workstepDocument
	 * 		The {@link WorkstepDocument} record the image (config) originated.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 * @throws ArgumentNullException
	 */
	public static void pictureAnnotateDocument(String pathToPdfDocument, String pdfReadPassword, boolean saveIncrementally,
											   PictureAnnotationConfiguration annotationConfiguration,
											   String pathToSignedPdfDocument, WorkstepDocument workstepDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {

		// edit current workstep document
		PdfDocument pdfDoc = new PdfDocument(pathToPdfDocument, pdfReadPassword,
				(saveIncrementally ? PdfDocument.PdfSaveMode.Incremental
						: PdfDocument.PdfSaveMode.Linearized));

		// The document opened here is saved and closed by the PdfDocument overload.
		pictureAnnotateDocument(pdfDoc, annotationConfiguration, pathToSignedPdfDocument, workstepDocument);
	}

	/**
	 * Add a picture annotation to the given document.
	 *
	 * @param pdfDoc
	 * 		The pdf document to edit.
	 * @param annotationConfiguration
	 * 		The annotation config.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added as {@link File}.
	 * @param workstepDocument
	 * 		The {@link WorkstepDocument} record the image (config) originated.
	 *
	 * @throws PDFNetException
	 * @throws PdfReadPasswordIsRequiredException
	 * @throws PdfReadPasswordIsInvalidException
	 * @throws ApplicationException
	 * @throws ArgumentException
	 * @throws ArgumentNullException
	 */
	public static void pictureAnnotateDocument(PdfDocument pdfDoc, PictureAnnotationConfiguration annotationConfiguration,
											   File pathToSignedPdfDocument, WorkstepDocument workstepDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {
		pictureAnnotateDocument(pdfDoc, annotationConfiguration, pathToSignedPdfDocument.getAbsolutePath(), workstepDocument);
	}

	/**
	 * Add a picture annotation to the given document.
	 *
	 * @param pdfDoc
	 * 		The pdf document to edit.
	 * @param annotationConfiguration
	 * 		The annotation config.
	 * @param pathToSignedPdfDocument
	 * 		The location of the pdf document with the annotations added.
	 * @param workstepDocument
	 * 		The {@link WorkstepDocument} record the image (config) originated.
	 *
	 * @throws PDFNetException
	 * @throws ApplicationException
	 * @throws ArgumentNullException
	 */
	public static void pictureAnnotateDocument(PdfDocument pdfDoc, PictureAnnotationConfiguration annotationConfiguration,
											   String pathToSignedPdfDocument, WorkstepDocument workstepDocument)
			throws ArgumentNullException, ApplicationException, PDFNetException {
		if (pdfDoc == null)
			throw new ArgumentNullException("pdfDoc");

		ArrayList<AnnotationConfiguration> annotationConfigs = new ArrayList<AnnotationConfiguration>();
		// A single picture configuration is wrapped in a list because AddAnnotations takes a list.
		annotationConfigs.add(annotationConfiguration);

		// The workstep document is passed along with the picture annotation.
		pdfDoc.AddAnnotations(annotationConfigs, workstepDocument);
		// Saving uses the mode chosen when the document was opened, then the document is closed.
		pdfDoc.SaveToFile(pathToSignedPdfDocument);
		pdfDoc.Close();
	}
}
