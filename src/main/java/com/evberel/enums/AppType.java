package com.evberel.enums;

/**
 * Constant order fixes ordinal() values, so new constants placed before others change those
 * values.
 */
public enum AppType
{
    SIGNificant4Android, // Standard signing
    SIGNificant4AndroidAndEnrollment, // with enrollment
    Enrollment, // without signing
    SIGNificantSignOnPhone4Android,
    SIGNificant4AndroidStandalone,
    SIGNificantSignAnywhere4Android,
    SIGNificant4AndroidAndSignOnPhone, // signature with SignOnPhone
    unknown;
}
