package com.evberel.enums;

/**
 * Touch state of the document view.
 */
public enum TouchImageViewState
{
    NONE, DRAG, ZOOM, CLICK
}
