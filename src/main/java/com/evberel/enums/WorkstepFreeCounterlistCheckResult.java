package com.evberel.enums;

/**
 * Result of checking a workstep against the list of free workstep signatures.
 */
public enum WorkstepFreeCounterlistCheckResult
{
    found, added, noMoreFreeAvailable, savingFailed
}
