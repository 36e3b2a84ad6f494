package com.evberel.webservice;

// Class which contains the information about the server certificate which is used when making
// web calls over an HTTPS connection.
public class SSLServerCertificateData {
    // the id of the resources in the raw folder where the certificate is located
    public int mCertificateResourceId;

    // The password for the server certificate.
    public String mCertificatePassword;
}
