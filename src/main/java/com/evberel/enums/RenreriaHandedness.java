package com.evberel.enums;

/**
 * Defines handedness of the Renreria digitizer
 */
public enum RenreriaHandedness
{
    /** unknown handedness */
    RENRERIA_UNKNOWN_HANDEDNESS(0),
    /** right handedness */
    RENRERIA_RIGHTHANDED(1),
    /** left handedness */
    RENRERIA_LEFTHANDED(2);

    /**
     * mValue equals the ordinal here, but fromValue compares mValue, so reordering constants would
     * not change the mapping.
     */
    private final int mValue;

    RenreriaHandedness(int value)
    {
        this.mValue = value;
    }

    /**
     * Converts the handedness to an int.
     * @return The int that represents this RenreriaHandedness.
     */
    public int getValue()
    {
        return this.mValue;
    }

    /**
     * Converts an int to a RenreriaHandedness.
     * @param value The int that represents the RenreriaHandedness.
     * @return The RenreriaHandedness that this int represents.
     */
    public static RenreriaHandedness fromValue(int value)
    {
        // Any value outside 0..2 returns null rather than RENRERIA_UNKNOWN_HANDEDNESS, so callers
        // must check for null.
        for (RenreriaHandedness type : values())
        {
            if (type.getValue() == value)
            {
                return type;
            }
        }
        return null;
    }
}
