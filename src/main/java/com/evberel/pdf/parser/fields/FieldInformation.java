package com.evberel.pdf.parser.fields;

import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.RectangleD;

/**
 * Location and matched text of one pattern hit, plus the size and parameters inherited from
 * SigFieldInformation.
 */
public class FieldInformation extends SigFieldInformation
{
    /**
     * Creates a new FieldInformation instance.
     * @param pageNumber The page number on which the pattern was found (1 based)
     * @param boundingBox The bounding box which defines where the sigString is located
     * @param patternFound The pattern that was found.
     */
    public FieldInformation(int pageNumber, RectangleD boundingBox, String patternFound)
    {
        // With this constructor mSigFieldAlreadyExists stays false and mDocRefNumber stays 1.
        mPageNumber = pageNumber;
        mBoundingBox = boundingBox;
        mPatternFound = patternFound;
    }

    /**
     * Creates a new FieldInformation instance.
     * @param pageNumber The page number on which the pattern was found (1 based)
     * @param boundingBox The bounding box which defines where the sigString is located
     * @param patternFound The pattern that was found.
     * @param sigFieldAlreadyExists {@code true}, if the signature field already exists
     */
    public FieldInformation(int pageNumber, RectangleD boundingBox, String patternFound,
            boolean sigFieldAlreadyExists)
    {
        // pageNumber is compared against a 1-based page loop, so 0 never matches any page.
        mPageNumber                = pageNumber;
        mBoundingBox               = boundingBox;
        mPatternFound              = patternFound;
        mSigFieldAlreadyExists     = sigFieldAlreadyExists;
    }

    /**
     * The page number
     */
    public int mPageNumber = 1;
    /**
     * Some kind of reference number (optional)
     */
    public int mDocRefNumber = 1;
    /**
     * A bounding box specifying the size of the field, and its relative position
     * on the page.
     */
    public RectangleD mBoundingBox;
    /**
     * The text of the pattern that was found in the document
     */
    public String mPatternFound;

    /**
     * A value indicating whether the sig-field already exists, or if we
     * have to create it.
     */
    public boolean mSigFieldAlreadyExists;

    /**
     * Returns the position of the lower-left point of {@link #mBoundingBox}.
     * @return See description.
     */
    public PointD lowerLeft()
    {
        // Treats (mX, mY) as the lower-left corner. Throws NullPointerException while mBoundingBox
        // is null.
        return new PointD(mBoundingBox.mX, mBoundingBox.mY);
    }
}
