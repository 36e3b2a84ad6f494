package com.evberel.enums;

/**
 * Base result of a web-service or workstep-controller call. valueOf parses the server's text, so the names match it exactly.
 */
public enum BaseResult
{
    ok, failed
}
