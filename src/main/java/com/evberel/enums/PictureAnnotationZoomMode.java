package com.evberel.enums;

/**
 * Picture annotation zoom modes
 */
public enum PictureAnnotationZoomMode
{
    /**
     * Enum valueOf matches these names exactly and case-sensitively.
     */
    FullPage, Fit2Width, Fit2Height
}
