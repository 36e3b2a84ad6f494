/*
 * Gathers the bytes PDFTron passes to appendData and signs them in createSignature as a detached
 * CMS SHA256withRSA signature. The key comes from a PKCS#12 store loaded from a raw resource with
 * the given password. mData is the shared state: appendData fills it, reset clears it, and
 * createSignature reads it without clearing. The result is DER bytes. It is null, after a log
 * entry, when no alias is tried or any step throws.
 */
package com.evberel.pdf.signature;

import com.pdftron.sdf.SignatureHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class EvberelSignatureHandler extends SignatureHandler
{
    private int mResourceId;
    private String mPassword;

    /**
     * Holds all bytes appended since construction or the last reset, in arrival order, one boxed
     * Byte each.
     */
    private ArrayList<Byte> mData;

    public EvberelSignatureHandler(int resourceId, String password)
    {
        this.mResourceId = resourceId;
        this.mPassword = password;

        this.mData = new ArrayList<>();
    }

    @Override
    public void appendData(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            mData.add(data[i]);
        }
    }

    @Override
    public boolean reset()
    {
        mData.clear();
        return true;
    }

    @Override
    public byte[] createSignature()
    {
        byte[] signature = null;
        InputStream inputStream = null;

        try
        {
            Provider provider = new BouncyCastleProvider();
            // addProvider does nothing when a provider of that name is already installed, so
            // removing it first makes this new instance the registered one.
            Security.removeProvider(provider.getName());//in case BouncyCastle is already there on the system
            Security.addProvider(provider);

            // Create and load PKCS#12 store from the raw resource
            KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");
            inputStream = AppContext.mResources.openRawResource(mResourceId);
            pkcs12Store.load(inputStream, mPassword.toCharArray());
            Enumeration<String> aliases = pkcs12Store.aliases();
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                SIGNificantLog.d("EvberelSignatureHandler -> createSignature: Alias: " + alias);
                PrivateKey key = (PrivateKey) pkcs12Store.getKey(alias, mPassword.toCharArray());
                Certificate[] chain = pkcs12Store.getCertificateChain(alias);

                // Only entries with neither a key nor a chain are skipped. The first other alias
                // either returns a signature or ends the method through the catch.
                if ((key == null) && (chain == null))
                {
                    continue;
                }

                List<Certificate> certList = Arrays.asList(chain);
                JcaCertStore certs = new JcaCertStore(certList);

                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                // The SHA256WITHRSA algorithm needs an RSA private key.
                ContentSigner signer = new JcaContentSignerBuilder("SHA256WITHRSA").build(key);
                // The signer is identified by the first chain certificate, which the PKCS#12 store
                // pairs with the alias's key.
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, (X509Certificate) chain[0]));

                gen.addCertificates(certs);

                // Copies the boxed list into a primitive array because CMSProcessableByteArray
                // takes byte[].
                byte[] dataToSign = new byte[mData.size()];

                for (int i = 0; i < mData.size(); i++)
                {
                    dataToSign[i] = mData.get(i);
                }

                CMSProcessableByteArray msg = new CMSProcessableByteArray(dataToSign);
                // false means the content is not embedded, so the signature is detached and the
                // PDF itself holds the signed bytes.
                CMSSignedData sigData = gen.generate(msg, false);

                // Re-parses the encoding and writes it again in DER, a single fixed encoding.
                ASN1Primitive asn1Primitive = ASN1Primitive.fromByteArray(sigData.getEncoded());
                signature = asn1Primitive.getEncoded("DER");
                return signature;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every exit, including the early return inside the loop.
            GeneralUtils.closeQuietly(inputStream);
        }

        SIGNificantLog.e("EvberelSignatureHandler createSignature: Cannot create signature!", null);
        return null;
    }

    @Override
    public String getName()
    {
        // Filter name written into the PDF signature dictionary.
        return "Adobe.PPKLite";
    }
}
