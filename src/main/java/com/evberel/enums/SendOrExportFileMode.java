package com.evberel.enums;

/**
 * Which document content is sent or exported. Read from preferences with valueOf.
 */
public enum SendOrExportFileMode
{
    original, flattened, both, flattenedAfterOriginal
}
