package com.evberel.enums;

/**
 * The mode the user signs in. Either via form field input, text annotation or
 * hand scribble
 * 
 */
public enum InputMode
{
    /**
     * Enum valueOf matches these names exactly and case-sensitively.
     */
    FormField, TextAnnotation, FreehandAnnotation, PictureAnnotation, DocumentLock, None
}
