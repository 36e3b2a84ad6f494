package com.evberel.enums;

/**
 * What follows a dummy web-service connection (a connection test).
 */
public enum DummyWebServiceConnectionAction
{
    Nothing, ImmediateSign, RemoteSignature
}
