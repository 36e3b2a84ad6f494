// Stand-in for PDFNet (com.pdftron, commercial, not served): a signature handler that the code
// registers with PDFDoc.addSignatureHandler. On save the stand-in feeds it the signed byte ranges
// through PDFBox's SignatureInterface and embeds what createSignature returns.
package com.pdftron.sdf;

public abstract class SignatureHandler {
    public abstract String getName();

    public abstract void appendData(byte[] data);

    public abstract boolean reset();

    public abstract byte[] createSignature();
}
