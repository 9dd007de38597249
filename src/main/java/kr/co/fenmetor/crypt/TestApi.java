/*
 * Exercises TGCryptix as a round-trip test. Each encrypt, decrypt or hash call builds a new
 * TGCryptix from its arguments, and makeKey and makeIV supply arrays sized for DES, 3DES or SEED.
 * main encrypts and decrypts one plaintext under every listed algorithm, mode and padding, prints
 * whether the result matches along with hex dumps, then prints a digest for each hash name.
 */
package kr.co.fenmetor.crypt;

public class TestApi
{

	public TestApi()
	{
	}

	public byte[] symEncrypt(String alg, String mode, String pad, byte[] key, byte[] iv, byte[] plaintext)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		TGCryptix cryptix = new TGCryptix(alg, mode, pad, key, iv);
		byte[] ciphertext = cryptix.symEncrypt(plaintext);

		return ciphertext;
	}

	public byte[] symDecrypt(String alg, String mode, String pad, byte[] key, byte[] iv, byte[] ciphertext)
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		TGCryptix cryptix = new TGCryptix(alg, mode, pad, key, iv);
		byte[] plaintext = cryptix.symDecrypt(ciphertext);

		return plaintext;
	}

	public byte[] getHash(String type, String input)
	{
		TGCryptix cryptix = new TGCryptix();
		byte[] output = null;
		try
		{
			// A missing digest algorithm is swallowed, so the caller gets null instead of an
			// exception.
			output = cryptix.getHash(type, input);
		}
		catch (NoSuchAlgorithmException ex) { }

		return output;
	}

	//
	// Make Key
	//
	public static byte[] makeKey(String alg)
		throws NoSuchAlgorithmException
	{
		int length = 0;
		// Unlike TGCryptix.getKey, which falls back to 16 bytes, an unknown name throws here.
		if (alg.equals("DES"))
			length = 8;
		else if (alg.equals("3DES"))
			length = 24;
		else if (alg.equals("SEED"))
			length = 16;
		else
			throw new NoSuchAlgorithmException("algorithm " + alg + " is not available.");
		byte[] key = new byte[length];

		return key;
	}

	//
	// Make IV
	//
	public static byte[] makeIV(String alg)
		throws NoSuchAlgorithmException
	{
		int length = 0;
		// 3DES uses the 8-byte DES block, so its IV is 8 bytes even though its key is 24.
		if (alg.equals("DES"))
			length = 8;
		else if (alg.equals("3DES"))
			length = 8;
		else if (alg.equals("SEED"))
			length = 16;
		else
			throw new NoSuchAlgorithmException("algorithm " + alg + " is not available.");
		byte[] iv = new byte[length];

		return iv;
	}

	//
	// Do something test
	//
	public static void main(String[] args) throws Exception
	{

		TestApi api = new TestApi();

		byte[] plaintext = "\ufffd\u0449\ucb51\ufffd\ufffd\ufffd\u03bb\ufffd\ufffd\ufffd...1...23456...end...ok".getBytes();
		byte[] ciphertext = null;
		byte[] decrypted = null;

		byte[] key = null;
		byte[] iv = null;

		String alg[] =
		{
			"DES", "3DES", "SEED"
		};
		String mode[] =
		{
			"ECB", "CBC"
		};
		String pad[] =
		{
			"OneZeroes", "PKCS"
		};
		String hashAlg[] =
		{
			"MD5", "SHA-1", "SHA-256"
		};

		// 3 algorithms times 2 modes times 2 paddings give 12 round trips; the key and IV are made
		// once per algorithm and reused across its modes and paddings.
		for (int i = 0; i < alg.length; i++)
		{
			key = makeKey(alg[i]);
			iv = makeIV(alg[i]);

			for (int j = 0; j < mode.length; j++)
				for (int k = 0; k < pad.length; k++)
				{
					// The IV is also passed for ECB, but TGCryptix sets it only for CBC, CFB and
					// OFB.
					ciphertext = api.symEncrypt(alg[i], mode[j], pad[k], key, iv, plaintext);
					decrypted = api.symDecrypt(alg[i], mode[j], pad[k], key, iv, ciphertext);
					System.out.println("\n>> " + alg[i] + "/" + mode[j] + "/" + pad[k] + " :: " + ByteUtil.bytesCmp(plaintext, decrypted));

					System.out.println("--------------------------------------------------------------------------------");
					Debug.prHex(plaintext);
					System.out.println("--------------------------------------------------------------------------------");
					Debug.prHex(ciphertext);
					System.out.println("--------------------------------------------------------------------------------");
					Debug.prHex(decrypted);
				}

		}
		System.out.println("--------------------------------------------------------------------------------");
		byte[] hash = null;
		for (int i = 0; i < hashAlg.length; i++)
		{
			// The bytes are turned back into a String, and getHash encodes them again with the
			// default charset.
			hash = api.getHash(hashAlg[i], new String(plaintext));
			System.out.println(">> " + hashAlg[i] + " : " + Form.toPrintable(hash));
		}
	}

}
