/*
 * Distinguishes two transaction modes: a transaction code sender plugin or remote signature.
 */
package com.evberel.enums;

public enum TransactionModeType
{
    TransactionCodeSenderPlugin,

    RemoteSignature
}
