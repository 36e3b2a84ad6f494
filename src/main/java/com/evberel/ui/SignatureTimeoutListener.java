/*
 * Callbacks for the start of a signature and for its timeout.
 */
package com.evberel.ui;

public interface SignatureTimeoutListener {
    void onSignatureTimeout();

    void onSignatureStart();
}
