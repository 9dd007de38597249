/*
 * Encrypts byte arrays with a JCA cipher named algorithm + "/" + transformation. It mirrors
 * DecryptUtils but keeps its own separate shared instance, and its output decrypts there only when
 * both classes get the same pair and key. getInstance with a different pair replaces the shared
 * instance. The no-argument form may return an instance with null settings, on which encrypt
 * throws "no algorithm".
 */
package kr.co.fenmetor.crypt;

import java.security.Key;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils
{

	private static EncryptUtils instance;

	private String algorithm = null;
	private String transformation = null;
	
	private EncryptUtils()
	{
	}

	private EncryptUtils(String algorithm, String transformation)
	{
		this.algorithm = algorithm;
		this.transformation = transformation;
	}

	public static EncryptUtils getInstance()
	{
		synchronized (EncryptUtils.class)
		{
			if(instance == null)
			{
				instance = new EncryptUtils();
			}
		}
		return instance;
	}

	public static EncryptUtils getInstance(String algorithm, String transformation)
	{
		synchronized (EncryptUtils.class)
		{
			if(instance == null || !Objects.equals(algorithm, instance.algorithm) || !Objects.equals(transformation, instance.transformation))
			{
				instance = new EncryptUtils(algorithm, transformation);
			}
		}
		return instance;
	}

	public byte[] encrypt(byte[] keyData, byte[] plainTextBytes) throws Exception {
		if((this.algorithm != null) && (this.transformation != null) ) {
			try	{
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm + "/" +transformation);
				// keyData is used as raw key material, and its length must suit the algorithm, for
				// example 16 bytes for AES-128, or init throws.
				Key keySpec = new SecretKeySpec(keyData, algorithm);
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);
				byte[] cipherbyte = cipher.doFinal(plainTextBytes);
				return cipherbyte;
			} catch(Exception e){
				throw e;
			}
		} else {
			throw new Exception("no algorithm");
		}
	}

	/**
	 * Uses the Key as given, for example one from generateKey with the same algorithm.
	 */
	public byte[] encrypt(Key keyData, byte[] plainTextBytes) throws Exception {
		if((this.algorithm != null) && (this.transformation != null) ) {
			try	{
				javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(algorithm + "/" +transformation);
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keyData);
				byte[] cipherbyte = cipher.doFinal(plainTextBytes);
				return cipherbyte;
			} catch(Exception e){
				throw e;
			}
		} else {
			throw new Exception("no algorithm");
		}
	}



	public static Key generateKey(String algorithm) throws java.security.NoSuchAlgorithmException {

		KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
		SecretKey key = keyGenerator.generateKey();
		return key;
	}
}
