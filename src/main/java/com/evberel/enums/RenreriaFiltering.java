package com.evberel.enums;

/**
 * Defines filtering level
 */
public enum RenreriaFiltering
{
    /**
     * The values are not contiguous, since 2 has no constant.
     */
    RENRERIA_FILTERING_LEVEL_PEN_TOOL_ONLY_DROP_HISTORICAL_EVENTS(0),
    RENRERIA_FILTERING_LEVEL_ALL_EVENTS_DROP_HISTORICAL_TOUCH(1),
    RENRERIA_FILTERING_LEVEL_ONLY_HISTORICAL_PEN_TOOL_EVENTS(3),
    RENRERIA_FILTERING_LEVEL_PEN_TOOL_ONLY_INCLUDE_HISTORICAL_EVENTS(4),
    RENRERIA_FILTERING_LEVEL_ALL_TOOLS_DROP_HISTORICAL_EVENTS(5),
    RENRERIA_FILTERING_LEVEL_ALL_TOOLS_ONLY_HISTORICAL_EVENTS(6),
    RENRERIA_FILTERING_LEVEL_UNFILTERED(7);

    private final int mValue;

    RenreriaFiltering(int value)
    {
        this.mValue = value;
    }

    /**
     * Converts the filtering level to an int.
     * @return The int that represents this RenreriaFiltering.
     */
    public int getValue()
    {
        return this.mValue;
    }

    /**
     * Converts an int to a RenreriaFiltering.
     * @param value The int that represents the RenreriaFiltering.
     * @return The RenreriaFiltering that this int represents.
     */
    public static RenreriaFiltering fromValue(int value)
    {
        // A linear search over seven constants. fromValue(2) or any other unlisted value returns
        // null.
        for (RenreriaFiltering type : values())
        {
            if (type.getValue() == value)
            {
                return type;
            }
        }
        return null;
    }
}
