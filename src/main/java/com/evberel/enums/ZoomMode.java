package com.evberel.enums;

/**
 * Zoom modes of the document view.
 */
public enum ZoomMode
{
    FullPage, FullKeep, Fit2Width, Fit2Height
}
