package com.evberel.enums;

/**
 * Possible types of signature positions.
 */
public enum SigPositioningType
{
    /**
     * The signature field should be ignored and the signature should be placed
     * where the user signed.
     */
    onpage,

    /**
     * The signature should be completely included in the defined signature
     * field.
     */
    withinfield,

    /**
     * The signature might overlap with the defined signature field.
     */
    intersectswithfield,

    /**
     * fromValue maps ordinals: 0 is onpage and 3 is UNKNOWN.
     */
    UNKNOWN;

    /**
     * Gets an enum type from an integer value.
     * @param value Integer value of the signature positioning type.
     * @return Parsed enum value for the signature positioning type.
     */
    public static SigPositioningType fromValue(int value)
    {
        for (SigPositioningType type : values())
        {
            if (type.ordinal() == value)
            {
                return type;
            }
        }
        // Any value other than 0..3, e.g. -1 or 4, yields null, not UNKNOWN, so callers must check
        // for null.
        return null;
    }
}
