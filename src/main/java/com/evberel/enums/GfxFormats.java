package com.evberel.enums;

/**
 * Graphic formats of page images; the names are the file extensions.
 */
public enum GfxFormats
{
    png
}
