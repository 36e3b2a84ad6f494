package com.evberel.enums;

/**
 * Corner that positions are measured from. Enum valueOf matches these names exactly and case-sensitively.
 */
public enum PositionReferenceCorner
{
    Lower_Left, Upper_Left, Lower_Right, Upper_Right
}
