package com.evberel.pdf.parser.fields;

import com.evberel.pdf.parser.internal.StringUtils;

import java.util.HashMap;

/**
 * Class to contain the information required to define a signature field
 */
public class SigFieldInformation
{
    /**
     * The dimensions of the signature field.
     */
    public double mWidth, mHeight;

    /**
     * Stays null until the first addParameter call.
     */
    public HashMap<String, String> mParameters;

    /**
     * A repeated key overwrites the previous value. Flipping is done before the value is stored.
     */
    public void addParameter(String key, String value, boolean flipRtlCharacterSequences)
    {
        if(mParameters == null) mParameters = new HashMap<>();
        if(flipRtlCharacterSequences) value = StringUtils.FlipRtlCharacterSequences(value);
        mParameters.put(key, value);
    }
}
