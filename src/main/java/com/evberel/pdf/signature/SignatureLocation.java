package com.evberel.pdf.signature;

import com.evberel.utilities.conversion.MetricUnits;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

/**
 * Location description of where the signature should be rendered:
 * metric unit - unit of PointD and SizeD
 * reference corner - the corner described by the PointD to renderer the rect by SizeD
 * signature position - offset from the reference corner
 * signature size - size of the signature
 */
public class SignatureLocation
{
    /*
     * The corner of the page where the signature is positioned from
     */
    public enum ReferenceCorner
    {
        /**
         * Left corners measure X from the left page edge and right corners from the right edge.
         * Lower corners measure Y from the bottom and upper corners from the top.
         */
        LowerLeft,
        LowerRight,
        UpperLeft,
        UpperRight
    }

    /*
     * Reference corner of the signature field
     */
    public ReferenceCorner mReferenceCorner;

    /*
     * Metric Unit of the signature location
     */
    public MetricUnits mMetricUnits;

    /*
     * Offset of the signature from the reference corner, in the metric unit.
     */
    public PointD mSignaturePosition;

    /*
     * Size of the field, where the signature is expected.
     */
    public SizeD mSignatureSize;

    /*
     * Page index, where the signature should be placed
     */
    public int mPage;
}
