package com.evberel.enums;

/**
 * What the authentication dialog authenticates.
 */
public enum AuthentificationDialogType
{
    AppSessionAuthentification, SessionAuthentification, SignOnPhoneAuthentifcation
}
