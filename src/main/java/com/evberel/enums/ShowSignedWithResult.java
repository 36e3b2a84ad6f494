package com.evberel.enums;

/**
 * Whether the "signed with" note is shown, and why.
 */
public enum ShowSignedWithResult
{
    Do, DoBecauseNotSubscribed, DoBecauseNoMoreFreeWorkstepSignsAvailable, Dont, DontBecauseFreeWorkstepSignsAvailable
}
