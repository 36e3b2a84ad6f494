package com.evberel.enums;

/**
 * How a workstep was ended.
 */
public enum FinishType
{
    Unfinished, Finish, Reject
}
