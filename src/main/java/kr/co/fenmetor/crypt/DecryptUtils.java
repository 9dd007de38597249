/*
 * Decrypts byte arrays with a JCA cipher named by a stored algorithm and transformation, kept in
 * one shared instance. getInstance with both strings replaces that instance whenever either string
 * differs, so callers holding an older reference keep the older settings. The no-argument
 * getInstance returns the current instance, or one with null settings, on which both decrypt
 * methods throw "no algorithm".
 */
package kr.co.fenmetor.crypt;

import java.security.Key;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DecryptUtils
{
	private static DecryptUtils instance;
	public final static int kBufferSize = 512;

	private String algorithm = null;
	private String transformation = null;

	private DecryptUtils()
	{
	}

	private DecryptUtils(String algorithm, String transformation)
	{
		this.algorithm = algorithm;
		this.transformation = transformation;
	}

	public static DecryptUtils getInstance()
	{
		synchronized (DecryptUtils.class)
		{
			if(instance == null)
			{
				instance = new DecryptUtils();
			}
		}
		return instance;
	}

	public static DecryptUtils getInstance(String algorithm, String transformation)
	{
		synchronized (DecryptUtils.class)
		{
			// Objects.equals treats two nulls as equal, so asking again with the same pair, nulls
			// included, reuses the instance.
			if(instance == null || !Objects.equals(algorithm, instance.algorithm) || !Objects.equals(transformation, instance.transformation))
			{
				instance = new DecryptUtils(algorithm, transformation);
			}
		}
		return instance;
	}

	public byte[] decrypt(byte[] keyData, byte[] encrypt) throws Exception {
		if((this.algorithm != null) && (this.transformation != null) ) {

			try	{
				// For algorithm "AES" and transformation "ECB/PKCS5Padding" the cipher name is
				// "AES/ECB/PKCS5Padding".
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm + "/" + transformation);
				// The raw bytes must have a length the algorithm accepts, such as 16, 24 or 32 for
				// AES, or init throws.
				Key keySpec = new SecretKeySpec(keyData, algorithm);
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec);
				byte[] decryptBytes = cipher.doFinal(encrypt);
				return decryptBytes;
			} catch(Exception e) {
				throw e;
			}
		} else {
			throw new Exception("no algorithm");
		}

	}

	public byte[] decrypt(Key keyData, byte[] encrypt) throws Exception {
		if((this.algorithm != null) && (this.transformation != null) ) {

			try	{
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm + "/" + transformation);
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyData);
				byte[] decryptBytes = cipher.doFinal(encrypt);
				return decryptBytes;
			} catch(Exception e) {
				throw e;
			}
		} else {
			throw new Exception("no algorithm");
		}

	}



	/**
	 * Returns a fresh random key of the provider's default size on each call.
	 */
	public static Key generateKey(String algorithm) throws java.security.NoSuchAlgorithmException {

		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		SecretKey key = keyGenerator.generateKey();
		return key;
	}
}
