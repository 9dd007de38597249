/*
 * Checks the helpers around the ciphers. Hash front ends are compared with known digests, and AES
 * under a merchant key with the JDK. BlockEncrypt and BlockDecrypt share a key file found under
 * xpg.home, and EncryptUtils and DecryptUtils are used with Key objects and with raw bytes. The
 * remaining checks cover Form as Base64, ByteUtil searching, slicing and integer conversion, and
 * CTI lookup by an alias.
 */
package kr.co.fenmetor.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptHelpersTest
{
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The standard SHA-256 digest of abc, which two front ends below must both produce.
	 */
	private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

	@Test
	public void hashesGiveKnownDigests() throws Exception
	{
		assertEquals(SHA256_ABC, Hex.encodeHexString(new TGCryptix().getHash("SHA-256", "abc")));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Hex.encodeHexString(NiceCryptoUtils.getHash("MD5", "abc")));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.encodeHexString(new TestApi().getHash("SHA-1", "abc")));
		// DataEncrypt.encrypt returns the same digest as hex text rather than bytes.
		assertEquals(SHA256_ABC, new DataEncrypt().encrypt("abc"));
		// An unknown digest name gives null from NiceCryptoUtils but an exception from TGCryptix.
		assertNull(NiceCryptoUtils.getHash("SHA-0", "abc"));
		try
		{
			new TGCryptix().getHash("SHA-0", "abc");
			fail();
		}
		catch (NoSuchAlgorithmException expected)
		{
		}
	}

	@Test
	public void aesUnderMerchantKeyIsCutOrZeroPaddedTo16Bytes() throws Exception
	{
		DataEncrypt enc = new DataEncrypt();
		String json = "{\"MID\":\"fenmetor1m\",\"Amt\":\"1004\"}";
		for (String merchantKey : new String[] { "short-key", "a-merchant-key-longer-than-16-bytes" })
		{
			// The expected AES key is the merchant key's bytes cut or zero-extended to 16, e.g.
			// the 9 bytes of short-key plus 7 zero bytes.
			byte[] keyBytes = Arrays.copyOf(merchantKey.getBytes(), 16);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			String encoded = enc.aesEncode(json, merchantKey);
			// The plaintext is encoded as EUC-KR before encryption, and the ciphertext comes back
			// as Base64 text.
			assertEquals(Base64.getEncoder().encodeToString(c.doFinal(json.getBytes("EUC-KR"))), encoded);
			assertEquals(json, enc.aesDecode(encoded, merchantKey));
		}
	}

	@Test
	public void blockEncryptAndBlockDecryptShareTheKeyFile() throws Exception
	{
		File conf = folder.newFolder("conf");
		try (InputStream key = getClass().getResourceAsStream("/fenmetor.key"))
		{
			// The key file is placed at conf/fenmetor.key under the folder that xpg.home then
			// names.
			Files.copy(key, new File(conf, "fenmetor.key").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// This is a system property and is not cleared, so it stays set for later tests in the
		// same JVM.
		System.setProperty("xpg.home", folder.getRoot().getPath());
		byte[] plain = "card 1234-5678".getBytes();
		byte[] encrypted = BlockEncrypt.getInstance().encrypt(plain);
		assertFalse(Arrays.equals(plain, encrypted));
		assertArrayEquals(plain, BlockDecrypt.getInstance().decrypt(encrypted));
		// getKeyData must return the 24 bytes held in that file.
		assertArrayEquals("0123456789abcdefghijklmn".getBytes(), BlockDecrypt.getInstance().getKeyData());
	}

	@Test
	public void encryptUtilsAndDecryptUtilsRoundTrip() throws Exception
	{
		Key key = EncryptUtils.generateKey("AES");
		byte[] plain = "payment".getBytes();
		// AES encrypts with raw key bytes and decrypts with the Key, and DES does the reverse, so
		// both overloads of each class are used.
		byte[] encrypted = EncryptUtils.getInstance("AES", "ECB/PKCS5Padding").encrypt(key.getEncoded(), plain);
		assertArrayEquals(plain, DecryptUtils.getInstance("AES", "ECB/PKCS5Padding").decrypt(key, encrypted));
		Key des = EncryptUtils.generateKey("DES");
		encrypted = EncryptUtils.getInstance("DES", "ECB/PKCS5Padding").encrypt(des, plain);
		assertArrayEquals(plain, DecryptUtils.getInstance("DES", "ECB/PKCS5Padding").decrypt(des.getEncoded(), encrypted));
	}

	@Test
	public void formIsBase64() throws Exception
	{
		// Lengths 3, 4 and 5 give Base64 with no pad character, with two and with one.
		for (int length = 3; length <= 5; length++)
		{
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++)
				data[i] = (byte) (0xF0 + i * 3);
			String printable = Form.toPrintable(data);
			assertEquals(Base64.getEncoder().encodeToString(data), printable);
			assertArrayEquals(data, Form.dePrintable(printable));
		}
		// Malformed Base64 gives null rather than an exception.
		assertNull(Form.dePrintable("QUJD="));
	}

	@Test
	public void byteUtilSearchesSlicesAndConverts()
	{
		byte[] buff = "ResultCode=3001|ResultMsg=OK".getBytes();
		// Starting at 1 skips the match at 0 and finds ResultMsg at 16, after the 16 characters
		// ResultCode=3001|; lastIndexOf finds the same place.
		assertEquals(16, ByteUtil.indexOf(buff, "Result".getBytes(), 1));
		assertEquals(16, ByteUtil.lastIndexOf(buff, "Result".getBytes()));
		assertEquals(-1, ByteUtil.indexOf(buff, "resultmsg".getBytes()));
		assertEquals(16, ByteUtil.indexOfIgnoreCase(buff, "resultmsg".getBytes()));
		// The end index is exclusive, so 11 to 15 is 3001; an end past the 28-byte buffer gives
		// null.
		assertArrayEquals("3001".getBytes(), ByteUtil.subBytes(buff, 11, 15));
		assertNull(ByteUtil.subBytes(buff, 20, 40));
		assertArrayEquals("ab".getBytes(), ByteUtil.plus("a".getBytes(), "b".getBytes()));
		// toInt reads 4 bytes big-endian and gives -1 for a 5-byte array; toBytes(256, 2) is 01
		// 00.
		assertEquals(0x01020304, ByteUtil.toInt(ByteUtil.toBytes(0x01020304)));
		assertEquals(-1, ByteUtil.toInt(new byte[5]));
		assertArrayEquals(new byte[] { 1, 0 }, ByteUtil.toBytes(256, 2));
	}

	@Test
	public void ctiListsTheRegisteredCiphers() throws Exception
	{
		assertTrue(Arrays.asList(CTI.getAlgorithms("Cipher")).containsAll(Arrays.asList("SEED", "DES", "3DES")));
		// The alias TripleDES must resolve to the DES_EDE3 class.
		assertEquals(DES_EDE3.class, CTI.getImplementationClass("TripleDES", "Cipher"));
	}
}
