package com.evberel.enums;

/**
 * What a downloaded document content is needed for. Saved as its ordinal, so new constants belong at the end.
 */
public enum DocumentContentNeeded4
{
    SaveOnly, Save4Send, Save4OpenWith, Save4ViewIn
}
