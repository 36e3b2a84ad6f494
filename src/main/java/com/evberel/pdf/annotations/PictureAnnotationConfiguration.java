/*
 * Copies a picture rectangle's id, image bytes, bounds, page and document reference, and stamps
 * the picture onto a PDF page as placed image content. AddAnnotationToPdf decodes the bytes to a
 * bitmap and writes it to a temporary PNG, which is loaded as a PDFNet image. It then converts the
 * pixel rectangle to points at the document's current DPI and writes the image with a matrix that
 * scales and places it.
 */
package com.evberel.pdf.annotations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Image;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.WorkstepDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Used for writing Picture signatures as PdfTron images.
 * This class wraps a PictureRectangle and has some utility methods to help
 * exporting it to a PdfTron document.
 */
public class PictureAnnotationConfiguration extends AnnotationConfiguration
{
	public String mId;
	public int mDocRefNumber;
	public byte[] mPictureImageBytes;
	public RectF mPictureRect;
	public int mPageNumber;
	/**
	 * Placement in points, filled in by calculatePositionFromPictureRect while AddAnnotationToPdf
	 * runs; each is zero before that.
	 */
	public float mPDF_Width;
	public float mPDF_Height;
	public float mPDF_X;
	public float mPDF_Y;

	/**
	 * The image byte array is shared with the picture rectangle, not copied.
	 */
	public PictureAnnotationConfiguration(PictureRectangle pictureRectangle)
	{
		mId = pictureRectangle.mId;
		mPictureImageBytes = pictureRectangle.mPictureImageBytes;
		mPictureRect = pictureRectangle.getPictureRect();
		mPageNumber = pictureRectangle.mPage;
		mDocRefNumber = pictureRectangle.mDocRefNumber;
	}

	@Override
	public int getPageNumber()
	{
		return mPageNumber;
	}

	@Override
	public void AddAnnotationToPdf(PDFDoc doc, WorkstepDocument currentWorkstepDocument) throws Exception
	{
		if (doc == null)
		{
			return;
		}

		Page page = doc.getPage(mPageNumber);
		if (page == null)
		{
			throw new PdfPageDoesNotExistException(mPageNumber);
		}

		ElementBuilder elementBuilder = new ElementBuilder();
		ElementWriter elementWriter = new ElementWriter();
		// begin on the page and the matching end after the element is written bracket the content
		// added to the page.
		elementWriter.begin(page);

		Bitmap bitmap = BitmapFactory.decodeByteArray(mPictureImageBytes, 0, mPictureImageBytes.length);

		// the image is written to a temporary png file which PdfTron reads back in
		File tempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
				currentWorkstepDocument.getPath4Saving2Disk() + "pictureAnnotation_pdfTron_helper" + "." + GfxFormats.png.toString());
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(tempFile);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(fileOutputStream);
		}

		Bitmaps.dumpBitmap(bitmap);
		Image image = Image.create(doc, tempFile.getAbsolutePath());

		// The helper file is removed right after Image.create, so it does not stay in the workstep
		// directory.
		tempFile.delete();

		// Must run before the matrix is built, because it fills the mPDF_ fields the matrix reads.
		calculatePositionFromPictureRect(page, currentWorkstepDocument.getCurrentDPI());

		// An image fills a unit square in PDF image space. This matrix scales it to width by
		// height points and moves its lower-left corner to (x, y).
		Matrix2D ctm = new Matrix2D(mPDF_Width, 0, 0, mPDF_Height, mPDF_X, mPDF_Y);
		Element element = elementBuilder.createImage(image, ctm);
		elementWriter.writePlacedElement(element);
		elementWriter.end();
	}

	private void calculatePositionFromPictureRect(Page page, float currentDpi) throws PDFNetException
	{
		// centerX minus half the width is the left edge, and centerY plus half the height is the
		// bottom edge. A rect with top 200 and bottom 260 gives 230 + 30 = 260, in pixels counted
		// down from the top.
		mPDF_Width = Calculate.Pixel2Points(mPictureRect.width(), currentDpi);
		mPDF_Height = Calculate.Pixel2Points(mPictureRect.height(), currentDpi);
		mPDF_X = Calculate.Pixel2Points(mPictureRect.centerX() - mPictureRect.width() / 2, currentDpi);
		mPDF_Y = Calculate.Pixel2Points(mPictureRect.centerY() + mPictureRect.height() / 2, currentDpi);

		// Flips the y axis, so the bottom edge measured down from the top becomes a distance up
		// from the page bottom. A bottom edge 300 points down on a 792-point page gives y = 492.
		mPDF_Y = (float) page.getPageHeight() - mPDF_Y;
	}
}
