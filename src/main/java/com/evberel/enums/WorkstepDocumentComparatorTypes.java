package com.evberel.enums;

/**
 * Sort orders of the workstep list. Read from preferences with valueOf.
 */
public enum WorkstepDocumentComparatorTypes
{
    NAME_ASCENDING, NAME_DESCENDING, CREATIONDATE_ASCENDING, CREATIONDATE_DESCENDING, EXPIRATIONDATE_ASCENDING, EXPIRATIONDATE_DESCENDING
}
