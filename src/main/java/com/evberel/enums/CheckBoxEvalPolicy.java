package com.evberel.enums;

/**
 * How a checkbox value is evaluated.
 */
public enum CheckBoxEvalPolicy
{
    None
}
