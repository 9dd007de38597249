/*
 * Wraps the package's Cipher for one-shot symmetric encryption and decryption chosen by algorithm,
 * mode and padding names, and computes message digests through MessageDigest. The names, key and
 * IV are held in fields set by a constructor, init or the setters. Each symEncrypt or symDecrypt
 * call builds a fresh cipher from these fields, so no cipher state carries between calls. A
 * missing key or IV is allocated on demand, with a length chosen by algorithm.
 */
package kr.co.fenmetor.crypt;

import java.security.MessageDigest;

public class TGCryptix
{

	String alg;
	String defaultAlg = "SEED"; // 사용자가 알고리즘을 입력하지 않았을 때 사용됨
	String mode;
	String defaultMode = "CBC"; // 사용자가 알고리즘을 입력하지 않았을 때 사용됨
	String pad;
	String defaultPad = "PKCS"; // 사용자가 알고리즘을 입력하지 않았을 때 사용됨
	byte[] key = null;
	byte[] iv = null;

	public TGCryptix()
	{
		alg = defaultAlg;
		mode = defaultMode;
		pad = defaultPad;
		// alg must already be set here, because getKey and getIV pick their array lengths from it.
		key = getKey();
		iv = getIV();
	}

	public TGCryptix(String inputAlg, String inputMode, String inputPad, byte[] inputKey, byte[] inputIv)
	{
		alg = inputAlg;
		mode = inputMode;
		pad = inputPad;
		// The arrays are stored as given; a null key or IV is allocated later by getKey or getIV.
		key = inputKey;
		iv = inputIv;
	}

	public void init(String inputAlg, String inputMode, String inputPad, byte[] inputKey, byte[] inputIv)
	{
		alg = inputAlg;
		mode = inputMode;
		pad = inputPad;
		key = inputKey;
		iv = inputIv;
	}

	public void setAlg(String inputAlg)
	{
		alg = inputAlg;
	}

	public void setMode(String inputMode)
	{
		mode = inputMode;
	}

	public void setPad(String inputPad)
	{
		pad = inputPad;
	}

	public void setIV(byte[] inputIv)
	{
		iv = inputIv;
	}

	public String getAlg()
	{
		return alg;
	}

	public String getMode()
	{
		return mode;
	}

	public String getPad()
	{
		return pad;
	}

	public String getInfo()
	{
		return alg + "/" + mode + "/" + pad;
	}

	public byte[] getKey()
	{
		int length = 0;
		// A key is allocated only while key is null, so changing alg afterwards keeps the existing
		// key and its length; any name other than DES or 3DES gets 16 bytes.
		if (key == null)
		{
			// DES - 8bytes, 3DES - 24bytes, SEED key - 128bits(16bytes)
			if (("DES").equals(alg))
				length = 8;
			else if (("3DES").equals(alg))
				length = 24;
			else
				length = 16;
			
			key = new byte[length];
		}

		return key;
	}

	public byte[] getIV()
	{
		int length = 0;
		// Follows the same lazy rule as getKey, but both DES variants use an 8-byte IV.
		if (iv == null)
		{
			// DES - 8bytes, 3DES - 8bytes, SEED iv - 128bits(16bytes)
			if (("DES").equals(alg))
				length = 8;
			else if (("3DES").equals(alg))
				length = 8;
			else
				length = 16;
			
			iv = new byte[length];
		}

		return iv;
	}

	public byte[] symEncrypt(byte[] input) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Cipher cipher;
		byte[] output = null;
		byte[] userKey = null;
		byte[] userIV = null;

		// GET Key, IV Parameter
		userKey = getKey();
		userIV = getIV();

		cipher = Cipher.getInstance(alg + "/" + mode + "/" + pad);
		// ECB gets no IV; for CBC, CFB and OFB the cast assumes getInstance returned that mode's
		// class.
		if (mode.equals("CBC"))
			((CBC) cipher).setInitialVector(userIV);
		else if (mode.equals("CFB"))
			((CFB) cipher).setInitialVector(userIV);
		else if (mode.equals("OFB"))
			((OFB) cipher).setInitialVector(userIV);
		
		cipher.initEncrypt(userKey);
		output = cipher.crypt(input);

		return output;
	}

	public byte[] symDecrypt(byte[] input) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		Cipher cipher;
		byte[] output = null;
		byte[] userKey = null;
		byte[] userIV = null;

		// GET Key, IV Parameter
		userKey = getKey();
		userIV = getIV();

		cipher = Cipher.getInstance(alg + "/" + mode + "/" + pad);
		if (mode.equals("CBC"))
			((CBC) cipher).setInitialVector(userIV);
		else if (mode.equals("CFB"))
			((CFB) cipher).setInitialVector(userIV);
		else if (mode.equals("OFB"))
			((OFB) cipher).setInitialVector(userIV);
		// This call is the only difference from symEncrypt; it puts the cipher into the decrypt
		// direction.
		cipher.initDecrypt(userKey);
		output = cipher.crypt(input);

		return output;
	}

	public byte[] getHash(String type, String input) throws NoSuchAlgorithmException
	{
		MessageDigest md = null;
		// getBytes uses the platform default charset, so the digest of non-ASCII input depends on
		// that charset.
		byte[] data = input.getBytes();
		byte[] output = null;
		try
		{
			md = MessageDigest.getInstance(type);
			output = md.digest(data);
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			// The library exception is rethrown as this package's NoSuchAlgorithmException, with
			// the algorithm named in the message.
			throw new NoSuchAlgorithmException("algorithm " + type + " is not available.");
		}

		return output;
	}

	public static void main(String[] argv) throws Exception
	{
		TGCryptix cryptix = new TGCryptix();
		String strInData = "\ufffd\u0449\ucb51\ufffd\ufffd\ufffd\u03bb\ufffd\ufffd\ufffd....end.............ok";
		strInData = "1234567890123";

		byte[] key = null;
		byte[] iv = null;
		byte[] encData = null;
		byte[] decData = null;

		// SYMMETRIC KEY, INITIAL VECTOR
		key = "123456781234567812345678".getBytes();
		iv = "12345678".getBytes();

		String alg = "3DES";
		String mode = "CBC";
		String pad = "PKCS";
		// Uses 3DES with a 24-byte key and an 8-byte IV; PKCS padding to the 8-byte block turns
		// the 13-byte input into 16 bytes of ciphertext.
		cryptix.init(alg, mode, pad, key, iv);
		System.out.println("<!> info : " + cryptix.getInfo());
		encData = cryptix.symEncrypt(strInData.getBytes());
		String tmp = Form.toPrintable(encData);
		System.err.println("<!> tmp[" + encData.length + "," + tmp.length() + "] : [" + tmp + "]");
		decData = cryptix.symDecrypt(encData);
		System.out.println("<!> decrypted : [" + new String(decData) + "]");

		System.out.println("---------------------------------------------------");
		Debug.prHex(strInData.getBytes());
		System.out.println("---------------------------------------------------");
		Debug.prHex(encData);
		System.out.println("---------------------------------------------------");
		Debug.prHex(decData);
		System.out.println("---------------------------------------------------");
	}
}
