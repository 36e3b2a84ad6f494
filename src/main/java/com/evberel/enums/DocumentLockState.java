package com.evberel.enums;

/**
 * Lock state of a document.
 */
public enum DocumentLockState
{
    LOCKED, UNLOCKED
}
