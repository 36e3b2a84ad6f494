package com.evberel.enums;

/**
 * Whether the workstep tasks must be done in sequence. Enum valueOf matches these names exactly and case-sensitively.
 */
public enum SequenceMode
{
    NoSequenceEnforced, SequenceEnforced, SequenceOnlyRequiredTasks
}
