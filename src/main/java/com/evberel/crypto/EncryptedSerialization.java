package com.evberel.crypto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class provides the functionality to write encrypted java objects to an
 * objectstream or to read an java object from objectstream and decrypt it
 */
public class EncryptedSerialization {
    /**
     * Writes encrypted java object to object output stream
     * @param object that should be encrypted and written to stream
     * @param outStream ObjectOutputStream the object should be written to
     * @param helperString no longer used for the IV: each object gets a random IV, which the SealedObject carries
     * @throws IOException if an I/O error occurs while writing the object
     * @throws NoSuchAlgorithmException this exception is thrown when a particular cryptographic algorithm is requested but is not available in the environment
     * @throws NoSuchPaddingException this exception is thrown when a particular padding mechanism is requested but is not available in the environment
     * @throws InvalidKeyException this exception is thrown when the provided key is inappropriate for initializing the cipher
     * @throws IllegalBlockSizeException if the length of data provided to a block cipher is incorrect
     * @throws InvalidParameterSpecException this exception is thrown when a particular cryptographic parameter is requested but is not available in the environment
     * @throws InvalidAlgorithmParameterException this exception is thrown when the algorithm parameters are inappropriate for the cipher
     */
    public static void writeObject(Serializable object, ObjectOutputStream outStream, String helperString) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
        SecretKey secretKey = Helper.getSecretKey();

        byte[] aesIv = new byte[16];
        new SecureRandom().nextBytes(aesIv);
        AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
        params.init(new IvParameterSpec(aesIv));

        Cipher writeCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        writeCipher.init(Cipher.ENCRYPT_MODE, secretKey, params);

        SealedObject sealedObject = null;

        try {
            sealedObject = new SealedObject(object, writeCipher);
            outStream.writeObject(sealedObject);
        } catch(OutOfMemoryError oome){
            oome.printStackTrace();
            throw oome;
        }
    }

    /**
     * Reads encrypted object stream and decrypts java object with the IV its SealedObject carries
     * (random for objects written now, derived from the helper string for those written before)
     * @param objectInputStream the ObjectInputStream that should be decrypted and returned
     * @param helperString no longer used for the IV: the SealedObject carries the IV it was written with
     * @return the java object
     * @throws IOException if an I/O error occurs while reading the object
     * @throws ClassNotFoundException this exception is thrown when a particular class cannot be located in the classpath
     * @throws InvalidKeyException this exception is thrown when the provided key is inappropriate for initializing the cipher
     * @throws NoSuchAlgorithmException this exception is thrown when a particular cryptographic algorithm is requested but is not available in the environment
     * @throws NoSuchPaddingException this exception is thrown when a particular padding mechanism is requested but is not available in the environment
     * @throws IllegalBlockSizeException if the length of data provided to a block cipher is incorrect
     * @throws BadPaddingException this exception is thrown when padding is expected in for a block of data and is not there
     * @throws InvalidParameterSpecException this exception is thrown when a particular cryptographic parameter is requested but is not available in the environment
     * @throws InvalidAlgorithmParameterException this exception is thrown when the algorithm parameters are inappropriate for the cipher
     */
    public static Serializable readObject(ObjectInputStream objectInputStream, String helperString) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
        SealedObject sealedObject = (SealedObject) objectInputStream.readObject();

        SecretKey secretKey = Helper.getSecretKey();

        return (Serializable) sealedObject.getObject(secretKey);
    }
}
