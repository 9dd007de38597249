/*
 * Checks the block ciphers from several sides. Every SEED, DES and 3DES mode and padding
 * combination round-trips through TGCryptix, and the output matches the JDK's javax.crypto for the
 * same key and vector. OFB and CFB start over from their vector after reset, CBC decrypts in
 * place, and unknown names or wrong vector sizes are refused. PLAIN is 37 bytes, which is not a
 * multiple of 8 or 16, so padding is exercised in every case.
 */
package kr.co.fenmetor.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class CipherTest
{
	private static final byte[] PLAIN = "FenmeTor block cipher test, 37 bytes.".getBytes();

	/**
	 * Gives reproducible key bytes 1, 8, 15 and so on (i * 7 + 1); key(8) and key(16) also serve
	 * as vectors.
	 */
	private static byte[] key(int length)
	{
		byte[] key = new byte[length];
		for (int i = 0; i < length; i++)
			key[i] = (byte) (i * 7 + 1);
		return key;
	}

	/**
	 * Reference encryption by the JDK provider; a null iv initialises without a vector, as ECB
	 * needs.
	 */
	private static byte[] jdk(String transformation, String alg, byte[] key, byte[] iv, byte[] input) throws Exception
	{
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(key, alg);
		if (iv == null)
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);
		else
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
		return c.doFinal(input);
	}

	@Test
	public void everyAlgorithmModeAndPaddingRoundTrips() throws Exception
	{
		TGCryptix cryptix = new TGCryptix();
		for (String alg : new String[] { "SEED", "DES", "3DES" })
			for (String mode : new String[] { "ECB", "CBC", "CFB", "OFB" })
				for (String pad : new String[] { "PKCS", "PKCS5Padding", "OneZeroes" })
				{
					// The same 24-byte key and 16-byte vector go through makeKey and makeIV for
					// every algorithm, both the 8-byte-block DES ciphers and 16-byte-block SEED.
					cryptix.init(alg, mode, pad, NiceCryptoUtils.makeKey(alg, key(24)), NiceCryptoUtils.makeIV(alg, key(16)));
					byte[] encrypted = cryptix.symEncrypt(PLAIN);
					String name = cryptix.getInfo();
					// Only the first 37 bytes are compared, because the ciphertext carries padding
					// past the plaintext length.
					assertFalse(name, Arrays.equals(PLAIN, Arrays.copyOf(encrypted, PLAIN.length)));
					assertArrayEquals(name, PLAIN, cryptix.symDecrypt(encrypted));
				}
	}

	@Test
	public void ciphersMatchReferenceImplementations() throws Exception
	{
		byte[] iv = key(8);
		// PKCS is checked against the JDK's PKCS5Padding, so both must write identical padding
		// bytes.
		assertArrayEquals(jdk("DESede/CBC/PKCS5Padding", "DESede", key(24), iv, PLAIN),
				NiceCryptoUtils.symEncrypt("3DES", "CBC", "PKCS", key(24), iv, PLAIN));
		assertArrayEquals(jdk("DES/ECB/PKCS5Padding", "DES", key(8), null, PLAIN),
				NiceCryptoUtils.symEncrypt("DES", "ECB", "PKCS", key(8), null, PLAIN));
		// The JDK side uses no padding for OFB and CFB, so only the first 37 bytes of the padded
		// output are compared.
		for (String mode : new String[] { "OFB", "CFB" })
			assertArrayEquals(mode, jdk("DES/" + mode + "/NoPadding", "DES", key(8), iv, PLAIN),
					Arrays.copyOf(NiceCryptoUtils.symEncrypt("DES", mode, "PKCS", key(8), iv, PLAIN), PLAIN.length));

		byte[] seedPlain = new byte[16];
		for (int i = 0; i < 16; i++)
			seedPlain[i] = (byte) i;
		// SEED in ECB is checked on one block holding 0 to 15; PKCS adds a second block, so only
		// the first 16 bytes are compared.
		byte[] seed = new TestApi().symEncrypt("SEED", "ECB", "PKCS", new byte[16], null, seedPlain);
		assertEquals("5ebac6e0054e166819aff1cc6d346cdb", Hex.encodeHexString(Arrays.copyOf(seed, 16)));
	}

	@Test
	public void feedbackModesResetToTheirVectorAndCbcDecryptsInPlace() throws Exception
	{
		for (String mode : new String[] { "OFB", "CFB" })
		{
			// With no padding part, getInstance returns the mode object itself, which is why the
			// cast to FeedbackMode works.
			FeedbackMode stream = (FeedbackMode) Cipher.getInstance("DES/" + mode);
			stream.setInitialVector(key(8));
			stream.initEncrypt(key(8));
			byte[] first = stream.crypt(PLAIN);
			// reset must put the feedback register back to the vector, so a second crypt of the
			// same input must give the same bytes.
			stream.reset();
			assertArrayEquals(mode, first, stream.crypt(PLAIN));
		}

		// Zero-extended to 32 bytes, two whole SEED blocks, since this SEED/CBC has no padding
		// scheme.
		byte[] plain = Arrays.copyOf(PLAIN, 32);
		Cipher cbc = Cipher.getInstance("SEED/CBC");
		((CBC) cbc).setInitialVector(key(16));
		cbc.initEncrypt(key(16));
		byte[] buffer = cbc.crypt(plain);
		cbc.initDecrypt(key(16));
		// Input and output are the same array here, so CBC has to hold each ciphertext block it
		// still needs before writing plaintext over it.
		cbc.update(buffer, 0, buffer.length, buffer, 0);
		assertArrayEquals(plain, buffer);
	}

	@Test
	public void unknownNamesAndWrongSizesAreRefused() throws Exception
	{
		// An unknown algorithm, mode or padding name must each raise NoSuchAlgorithmException,
		// from either the constructor or symEncrypt.
		for (String[] t : new String[][] { { "RC9", "CBC", "PKCS" }, { "SEED", "XTS", "PKCS" }, { "SEED", "CBC", "Zeroes" } })
			try
			{
				new TGCryptix(t[0], t[1], t[2], key(16), key(16)).symEncrypt(PLAIN);
				fail(Arrays.toString(t));
			}
			catch (NoSuchAlgorithmException expected)
			{
			}
		try
		{
			// An 8-byte vector for 16-byte-block SEED must be refused.
			new TGCryptix("SEED", "CBC", "PKCS", key(16), key(8)).symEncrypt(PLAIN);
			fail("8-byte IV for SEED");
		}
		catch (InvalidParameterException expected)
		{
		}
		// getInstance and initEncrypt succeed without a vector; the refusal is expected only once
		// crypt runs.
		Cipher withoutIv = Cipher.getInstance("SEED/CBC/PKCS");
		withoutIv.initEncrypt(key(16));
		try
		{
			withoutIv.crypt(PLAIN);
			fail("CBC without an initial vector");
		}
		catch (InvalidParameterException expected)
		{
		}
		try
		{
			// AES is not among the names makeKey and makeIV accept.
			NiceCryptoUtils.makeKey("AES", key(16));
			fail("makeKey");
		}
		catch (NoSuchAlgorithmException expected)
		{
		}
		try
		{
			TestApi.makeIV("AES");
			fail("makeIV");
		}
		catch (NoSuchAlgorithmException expected)
		{
		}
		// The one-argument makeKey gives 24 bytes for 3DES, and a 16-character string gives SEED a
		// 16-byte vector.
		assertEquals(24, TestApi.makeKey("3DES").length);
		assertEquals(16, NiceCryptoUtils.makeIV("SEED", "1234567890123456").length);
	}
}
