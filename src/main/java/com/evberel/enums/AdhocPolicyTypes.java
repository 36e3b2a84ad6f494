package com.evberel.enums;

/**
 * Adhoc policies of a workstep's policy information. Enum valueOf matches these names exactly and case-sensitively.
 */
public enum AdhocPolicyTypes
{
    AllowModificationsAfterSignature
}
