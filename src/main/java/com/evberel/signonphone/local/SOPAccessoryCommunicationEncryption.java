/*
 * Provides the key agreement and symmetric encryption for the accessory link: a P-256 key pair is
 * generated on construction, ECDH with the peer's affine coordinates yields a shared secret, and
 * that secret keys one AES engine for each direction. The calls must follow this order: construct,
 * send getPublicKey, call exchangePublicKey, then use encrypt and decrypt. Before the exchange, or
 * after a failed one, both cipher methods return null. Coordinates travel as unsigned big-endian
 * byte arrays converted by the nested helper.
 */
package com.evberel.signonphone.local;

import android.util.Pair;

import com.evberel.helper.SIGNificantLog;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SOPAccessoryCommunicationEncryption
{
	private static final String DEBUG_TAG = "SOPAccessoryCommunicationEncryption";

	private AESEngine _aesEncryptor;
	private AESEngine _aesDecryptor;

	private ECPrivateKey mPrivateKey;
	private ECPublicKey mPublicKey;

	public SOPAccessoryCommunicationEncryption()
	{
		try
		{
			BouncyCastleProvider provider = new BouncyCastleProvider();
			// Removing first replaces any provider already registered under that name, so repeated
			// construction leaves one copy, appended at the end of the provider list.
			Security.removeProvider(provider.getName());
			Security.addProvider(provider);

			ECGenParameterSpec gen = new ECGenParameterSpec("prime256v1");
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
			kpg.initialize(gen, new SecureRandom());
			KeyPair kp = kpg.generateKeyPair();

			mPublicKey = (ECPublicKey)kp.getPublic();
			mPrivateKey = (ECPrivateKey)kp.getPrivate();
		}
		catch (Exception ex)
		{
			// On failure both keys stay null; getPublicKey then returns empty arrays and
			// exchangePublicKey fails at ka.init.
			SIGNificantLog.e(DEBUG_TAG, "Failed to generate public/private keys:", ex);
		}
	}

	public Pair<byte[], byte[]> getPublicKey()
	{
		//x parameter, y parameter
		//each coordinate of the public key as a big endian byte array
		if (mPublicKey != null)
		{
			// BigInteger drops leading zeros, so a coordinate can come out shorter than 32 bytes;
			// for example a value of 0x00AB… yields 31 bytes.
			return new Pair<>(BigIntegerExtension.convertBigIntegerToBytes(
					mPublicKey.getW().getAffineX()),
					BigIntegerExtension.convertBigIntegerToBytes(
							mPublicKey.getW().getAffineY()));
		}

		//NOTE: key generation failed
		return new Pair<>(new byte[0], new byte[0]);
	}

	/**
	 * A P-256 ECDH secret is 32 bytes, so both engines run AES with a 256-bit key.
	 */
	public void exchangePublicKey(byte[] xParameterPublicKey, byte[] yParameterPublicKey)
	{
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("EC");

			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(mPrivateKey);

			AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
			algorithmParameters.init(new ECGenParameterSpec("prime256v1"));
			ECParameterSpec params = algorithmParameters.getParameterSpec(ECParameterSpec.class);

			ECPoint ecPoint = new ECPoint(
					BigIntegerExtension.convertBytesToBigInteger(xParameterPublicKey),
					BigIntegerExtension.convertBytesToBigInteger(yParameterPublicKey));

			PublicKey caPublicKey =
					keyFactory.generatePublic(new ECPublicKeySpec(ecPoint, params));

			ka.doPhase(caPublicKey, true);

			//the shared secret is used as the AES key for both directions
			byte[] sharedSecret = ka.generateSecret();

			_aesEncryptor = new AESEngine();
			_aesEncryptor.init(true, new KeyParameter(sharedSecret));

			_aesDecryptor = new AESEngine();
			_aesDecryptor.init(false, new KeyParameter(sharedSecret));
		}
		catch (Exception ex)
		{
			SIGNificantLog.e(DEBUG_TAG, "Failed to generate shared secret:", ex);
			// Clearing the engines makes encrypt and decrypt return null instead of using a key
			// from an earlier exchange; the rethrow lets the caller skip sending its own key.
			_aesEncryptor = null;
			_aesDecryptor = null;
			throw new IllegalStateException("Failed to generate shared secret", ex);
		}
	}

	public byte[] encrypt(byte[] plainText)
	{
		//AES block by block (ECB), zero-padded to the block size
		if (_aesEncryptor != null)
		{
			if (plainText != null)
			{
				// Example: 20 bytes leaves a remainder of 4, so the input grows by 12 zero bytes
				// to 32 and is processed as two 16-byte blocks; empty input yields an empty
				// result.
				int padding = plainText.length % _aesEncryptor.getBlockSize();
				if (padding != 0)
					plainText = Arrays.copyOf(plainText, plainText.length +
							(_aesEncryptor.getBlockSize() - padding));

				byte[] encryptedBuffer = new byte[plainText.length];
				int processedSize = 0;
				while (processedSize < plainText.length)
				{
					// processBlock returns the block size, so the offset advances one block per
					// call.
					processedSize += _aesEncryptor.processBlock(plainText, processedSize,
							encryptedBuffer, processedSize);
				}

				return encryptedBuffer;
			}
		}

		return null;
	}

	public byte[] decrypt(byte[] encryptedText)
	{
		if (_aesDecryptor != null)
		{
			if (encryptedText != null)
			{
				// Input that is not a whole number of blocks is zero-extended the same way; the
				// output keeps the padded length and no padding is stripped.
				int padding = encryptedText.length % _aesDecryptor.getBlockSize();
				if (padding != 0)
					encryptedText = Arrays.copyOf(encryptedText, encryptedText.length +
							(_aesDecryptor.getBlockSize() - padding));

				byte[] decryptedBuffer = new byte[encryptedText.length];
				int processedSize = 0;
				while (processedSize < encryptedText.length)
				{
					processedSize += _aesDecryptor.processBlock(encryptedText, processedSize,
							decryptedBuffer, processedSize);
				}

				return decryptedBuffer;
			}
		}

		return null;
	}

	private static class BigIntegerExtension
	{
		public static BigInteger convertBytesToBigInteger(byte[] bytes)
		{
			// Reads the bytes as an unsigned big-endian number; for example {0xFF} becomes "FF"
			// and then 255, not -1.
			StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
			for (byte aByte : bytes)
				stringBuilder.append(String.format("%02X", aByte & 0xFF));

			return new BigInteger(stringBuilder.toString(), 16);
		}

		public static byte[] convertBigIntegerToBytes(BigInteger bigInteger)
		{
			String hexString = bigInteger.toString(16);
			// Pads to whole bytes; for example 0x1AB gives "1ab", then "01ab", then {0x01, 0xAB},
			// and zero gives {0x00}.
			if (hexString.length() % 2 != 0)
				hexString = "0" + hexString;

			byte[] result = new byte[hexString.length() / 2];
			for (int i = 0; i < hexString.length(); i += 2)
				result[i / 2] = (byte)(Short.parseShort(
						hexString.substring(i, i + 2), 16) & 0xff);

			return result;
		}
	}
}
