package com.evberel.enums;

/**
 * Where a picture annotation comes from. Chosen by position in the dialog list, so the order is the list's order.
 */
public enum PictureAnnotationType
{
    CAMERA, GALLERY
}
