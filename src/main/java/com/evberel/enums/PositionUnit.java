package com.evberel.enums;

/**
 * Units of positions in the workstep configuration. Enum valueOf matches these names exactly and case-sensitively.
 */
public enum PositionUnit
{
    PdfUnits, Millimeters, Inches, Points
}
