package com.evberel.enums;

/**
 * What the document view shows as its background. Stored by name and read back with valueOf.
 */
public enum BackgroundImageType
{
    Document, Help, Idle
}
