/*
 * Encrypts a captured signature with the demo certificate selected, sends the encrypted container
 * through its XML string form, then decrypts it as a receiver holding the demo private key would.
 * It then compares the signature data, binding and device information with the plaintext
 * container. Decryption follows the container's own algorithm fields: RSA with PKCS#1 padding
 * unwraps a session blob holding the AES key followed by the IV, and AES-CBC then yields UTF-8
 * XML.
 */
package com.evberel.signature;

import static org.junit.Assert.assertEquals;

import com.evberel.helper.AppContext;
import com.evberel.helper.XmlHandling;
import com.evberel.signature_sdk.R;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signature result as SOPCaptureSignature encrypts it for an unlicensed task: AES under a
 * session key wrapped with the demo certificate, not the task's. The holder of the demo
 * certificate's private key (stubs/keys) gets the signature data back.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedSignatureDataContainerTest {

    @Test
    public void decryptsWithTheDemoKeyWhenUnlicensed() throws Exception {
        // Set directly from the Robolectric application, because the resource read below goes
        // through AppContext.mResources.
        AppContext.mContext = RuntimeEnvironment.getApplication();
        AppContext.mResources = AppContext.mContext.getResources();
        byte[] certificate;
        try (InputStream in = AppContext.mResources.openRawResource(R.raw.encryptioncertificate)) {
            certificate = in.readAllBytes();
        }

        // Three packets carrying only x, y, pressure and time, built by
        // SignatureDataContainerTest.
        SignatureDataContainer signature = SignatureDataContainerTest.capture(false);
        signature.setBinding(IBinding.getBindingFromString(
                "<TransactionBinding><TransactionIdentifier>abc-42</TransactionIdentifier></TransactionBinding>"));
        signature.setUseCertificateFromFileSystem(false);
        // The certificate is handed over base64-encoded, the string form setCertificateFromServer
        // takes.
        signature.setCertificateFromServer(Base64.getEncoder().encodeToString(certificate));
        signature.setUseDemoCertificate(true);

        // Serialising and reparsing the container means decryption also depends on its XML form
        // keeping the key, data and algorithm fields intact.
        String sent = XmlHandling.elementToString(signature.Encrypt().ToElement());
        EncryptedSignatureDataContainer received = EncryptedSignatureDataContainer.fromXmlString(sent);

        // The key path is relative to the working directory.
        Element plain = new SAXBuilder().build(new StringReader(decrypt(received, "stubs/keys/democertificate.key.pk8.der"))).getRootElement();
        Element original = signature.toJDomDocument().getRootElement();
        XMLOutputter out = new XMLOutputter();
        assertEquals(original.getChildText("SignatureData"), plain.getChildText("SignatureData"));
        assertEquals(out.outputString(original.getChild("Binding")), out.outputString(plain.getChild("Binding")));
        // The decrypted device information is parsed and re-serialised before comparing, so only
        // its content, not its exact text, must match.
        assertEquals(out.outputString(original.getChild("DeviceInformation")),
                out.outputString(DeviceInformation.FromXmlElement(plain.getChild("DeviceInformation")).toJDomDocument().getRootElement()));
    }

    /** What the receiver does, following the container's own description of the encryption. */
    private static String decrypt(EncryptedSignatureDataContainer container, String keyFile) throws Exception {
        // The key file holds a DER-encoded PKCS#8 RSA private key.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(keyFile))));
        assertEquals("PKCS#1", container.getRsaPadding());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] session = rsa.doFinal(container.getEncryptedSessionKey());
        // Sizes come from the container in bits; a 256-bit key and a 128-bit IV would give 32 + 16
        // = 48 session bytes.
        int keyBytes = container.getKeySizeInBits() / 8;
        int ivBytes = container.getIvSizeInBits() / 8;
        assertEquals(keyBytes + ivBytes, session.length);

        assertEquals("CBC/PKCS7", container.getCipherMode() + "/" + container.getPaddingMode());
        // Java's PKCS5Padding name for AES performs PKCS#7 padding on its 16-byte blocks, which
        // matches the container's PKCS7.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first keyBytes of the session blob are the AES key, and the next ivBytes are the IV.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session, 0, keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(session, keyBytes, keyBytes + ivBytes)));
        return new String(aes.doFinal(container.getEncryptedData()), StandardCharsets.UTF_8);
    }
}
