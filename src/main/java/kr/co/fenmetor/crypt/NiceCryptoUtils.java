/*
 * Static helpers that build a new TGCryptix on each call for symmetric encryption, decryption and
 * hashing. Other helpers cut key and IV material to the length an algorithm name needs. makeKey
 * and makeIV accept only "DES", "3DES" and "SEED", matched case-sensitively, and throw this
 * package's NoSuchAlgorithmException for any other name.
 */
package kr.co.fenmetor.crypt;

public class NiceCryptoUtils
{
	public static byte[] symEncrypt(String alg, String mode, String pad, byte[] key, byte[] iv, byte[] plaintext)
			throws NoSuchAlgorithmException, NoSuchProviderException
	{
		TGCryptix cryptix = new TGCryptix(alg, mode, pad, key, iv);
		byte[] ciphertext = cryptix.symEncrypt(plaintext);
		return ciphertext;
	}
	
	
	public static byte[] symDecrypt(String alg, String mode, String pad, byte[] key, byte[] iv, byte[] ciphertext) 
			throws NoSuchAlgorithmException, NoSuchProviderException
	{
		TGCryptix cryptix = new TGCryptix(alg, mode, pad, key, iv);
		byte[] plaintext = cryptix.symDecrypt(ciphertext);
		return plaintext;
	}
	
	
	public static byte[] getHash(String type, String input)
	{
		TGCryptix cryptix = new TGCryptix();
		byte[] output = null;
		try
		{
			// A rejected hash type is swallowed here, so the method returns null instead of
			// throwing.
			output = cryptix.getHash(type, input);
		} catch (NoSuchAlgorithmException e)
		{
		}
		return output;
	}

	public static byte[] makeKey(String alg, byte[] inputKey) throws NoSuchAlgorithmException
	{
		int length = 0;
		// Key lengths are 8 bytes for DES, 24 for 3DES (three 8-byte keys) and 16 for SEED.
		if (alg.equals("DES"))
			length = 8;
		else if (alg.equals("3DES"))
			length = 24;
		else if (alg.equals("SEED"))
			length = 16;
		else
			throw new NoSuchAlgorithmException("algorithm " + alg + " is not available.");

		// ByteUtil.subBytes is given offset 0 and the chosen length, for example 24 for "3DES".
		byte[] key = ByteUtil.subBytes(inputKey, 0, length);
		return key;
	}

	public static byte[] makeKey(String alg, String inputKey) throws NoSuchAlgorithmException
	{
		int length = 0;
		if (alg.equals("DES"))
			length = 8;
		else if (alg.equals("3DES"))
			length = 24;
		else if (alg.equals("SEED"))
			length = 16;
		else
			throw new NoSuchAlgorithmException("algorithm " + alg + " is not available.");

		// The string is turned into bytes with the platform default charset before the cut.
		byte[] key = ByteUtil.subBytes(inputKey.getBytes(), 0, length);
		return key;
	}

	
	public static byte[] makeIV(String alg, byte[] inputIV) throws NoSuchAlgorithmException
	{
		int length = 0;
		// IV lengths follow the block size, so 3DES takes 8 bytes here although its key takes 24.
		if (alg.equals("DES"))
			length = 8;
		else if (alg.equals("3DES"))
			length = 8;
		else if (alg.equals("SEED"))
			length = 16;
		else
			throw new NoSuchAlgorithmException("algorithm " + alg + " is not available.");

		byte[] iv = ByteUtil.subBytes(inputIV, 0, length);
		return iv;
	}

	
	public static byte[] makeIV(String alg, String inputIV) throws NoSuchAlgorithmException
	{
		int length = 0;
		if (alg.equals("DES"))
			length = 8;
		else if (alg.equals("3DES"))
			length = 8;
		else if (alg.equals("SEED"))
			length = 16;
		else
			throw new NoSuchAlgorithmException("algorithm " + alg + " is not available.");

		// Uses the same lengths as the byte overload, after encoding the string with the platform
		// default charset.
		byte[] iv = ByteUtil.subBytes(inputIV.getBytes(), 0, length);
		return iv;
	}
}
