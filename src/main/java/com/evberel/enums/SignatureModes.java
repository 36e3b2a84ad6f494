package com.evberel.enums;

/**
 * Input device used to capture a signature.
 */
public enum SignatureModes
{
    SignatureMode_Touch, SignatureMode_Pen, SignatureMode_Bluetooth
}
