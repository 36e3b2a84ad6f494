package com.evberel.pdf.signature;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.utilities.conversion.MetricConversion;

/**
 * This class is used to keep functions that are responsible for handling the signature position generation.
 */
public class SignaturePreparation
{
    /*
     * Returns the signature rect on the page in pdf units.
     *
     * signatureLocation - Describes the params for the signature field.
     * page - Page reference object.
     */
    public static Rect GetSignatureRect(Page page, SignatureLocation signatureLocation) throws PDFNetException, NotSupportedException, ArgumentOutOfRangeException
    {
        // With no location the field becomes an empty rect at the origin.
        if (signatureLocation == null)
        {
            return new Rect(0, 0, 0, 0);
        }

        Rect signatureRect = null;

        // retrieve page information
        double pageWidth = page.getPageWidth();
        double pageHeight = page.getPageHeight();

        // retrieve signature information
        double sourceLeftBottomX = signatureLocation.mSignaturePosition.mX;
        double sourceLeftBottomY = signatureLocation.mSignaturePosition.mY;
        double sourceSignatureWidth = signatureLocation.mSignatureSize.mWidth;
        double sourceSignatureHeight = signatureLocation.mSignatureSize.mHeight;

        // convert all units to pdf
        sourceLeftBottomX = MetricConversion.ToPdfUnits(sourceLeftBottomX, signatureLocation.mMetricUnits);
        sourceLeftBottomY = MetricConversion.ToPdfUnits(sourceLeftBottomY, signatureLocation.mMetricUnits);
        sourceSignatureWidth = MetricConversion.ToPdfUnits(sourceSignatureWidth, signatureLocation.mMetricUnits);
        sourceSignatureHeight = MetricConversion.ToPdfUnits(sourceSignatureHeight, signatureLocation.mMetricUnits);

        // check reference corner
        switch (signatureLocation.mReferenceCorner)
        {
            case LowerLeft:
            {
                // measured from the lower left corner
                double finalSignatureLeftX_Lower = sourceLeftBottomX;
                double finalSignatureLeftY_Lower = sourceLeftBottomY;

                // opposite corner from the signature size
                double finalSignatureRightX_Lower = finalSignatureLeftX_Lower + sourceSignatureWidth;
                double finalSignatureRightY_Lower = finalSignatureLeftY_Lower + sourceSignatureHeight;

                signatureRect = new Rect(finalSignatureLeftX_Lower, finalSignatureLeftY_Lower, finalSignatureRightX_Lower, finalSignatureRightY_Lower);
            }
            break;

            // X is measured back from the right edge. E.g. page width 612, offset 50, width 100
            // gives right 562 and left 462.
            case LowerRight:
            {
                // measured from the lower right corner
                double finalSignatureRightX_Upper = pageWidth - sourceLeftBottomX;
                double finalSignatureRightY_Upper = sourceLeftBottomY;

                // opposite corner from the signature size
                double finalSignatureLeftX_Upper = finalSignatureRightX_Upper - sourceSignatureWidth;
                double finalSignatureLeftY_Upper = finalSignatureRightY_Upper + sourceSignatureHeight;

                // Built from left, bottom, right, top. The bottom is the offset and the top is the
                // offset plus the height.
                signatureRect = new Rect(finalSignatureLeftX_Upper, finalSignatureRightY_Upper, finalSignatureRightX_Upper, finalSignatureLeftY_Upper);
            }
            break;

            // Y is measured down from the top. E.g. page height 792, offset 50, height 40 gives
            // top 742 and bottom 702.
            case UpperLeft:
            {
                // measured from the upper left corner
                double finalSignatureLeftX_Upper = sourceLeftBottomX;
                double finalSignatureLeftY_Upper = pageHeight - sourceLeftBottomY;

                // opposite corner from the signature size
                double finalSignatureRightX_Upper = finalSignatureLeftX_Upper + sourceSignatureWidth;
                double finalSignatureRightY_Upper = finalSignatureLeftY_Upper - sourceSignatureHeight;

                signatureRect = new Rect(finalSignatureLeftX_Upper, finalSignatureRightY_Upper, finalSignatureRightX_Upper, finalSignatureLeftY_Upper);
                break;
            }

            case UpperRight:
            {
                // measured from the upper right corner
                double finalSignatureLeftX_Upper = pageWidth - sourceLeftBottomX;
                double finalSignatureLeftY_Upper = pageHeight - sourceLeftBottomY;

                // opposite corner from the signature size
                double finalSignatureRightX_Upper = finalSignatureLeftX_Upper - sourceSignatureWidth;
                double finalSignatureRightY_Upper = finalSignatureLeftY_Upper - sourceSignatureHeight;

                signatureRect = new Rect(finalSignatureRightX_Upper, finalSignatureRightY_Upper, finalSignatureLeftX_Upper, finalSignatureLeftY_Upper);
                break;
            }

            // Reached only for a corner value that no case handles.
            default:
                throw new ArgumentOutOfRangeException();
        }

        // return normalized version of the calculated signature rect
        signatureRect.normalize();

        return PdfNetUtils.GetRotationRect(page, signatureRect);
    }

}
