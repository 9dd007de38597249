/*
 * Encrypts and decrypts strings with AES/ECB/PKCS5Padding, carrying ciphertext as Base64 text. The
 * key comes from the first 32 characters of the merchant key. Each call derives the key again and
 * re-initializes the one shared Cipher in the mode it needs, so an instance must not serve two
 * calls at once. decrypt catches failures and returns "", while encrypt throws them. A failure in
 * the constructor is only printed, so aesCipher can stay null.
 */
package kr.co.fenmetor.module.lite.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class WebParamsCrypto
{
	private String merchantKey;
	private Cipher aesCipher;

	public WebParamsCrypto(String merchantKey)
	{
		this.merchantKey = merchantKey;
		try
		{
			aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			byte[] privateKey = initialPrivateKey();
			SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 가맹점키 앞 32자를 16진수로 해석해 AES 키를 만든다.
	 */
	private byte[] initialPrivateKey()
	{
		// The merchant key needs at least 32 characters, otherwise substring throws. Those 32
		// characters make 16 bytes, an AES-128 key.
		String hexKey = merchantKey.substring(0,32);

		char[] charArray = hexKey.toCharArray();
		int length = charArray.length / 2;
		byte[] raw = new byte[length];

		for (int i = 0; i < length; i++)
		{
			// A character that is not a hex digit falls back to its code modulo 16; 'g' (103)
			// gives 7.
			int high = Character.digit(charArray[i * 2], 16);
			int low = Character.digit(charArray[(i * 2) + 1], 16);

			if (high == -1)
				high = charArray[i * 2] % 16;

			if (low == -1)
				low = charArray[(i * 2) + 1] % 16;

			// "ff" gives 255, which is stored as the signed byte -1.
			int value = (high << 4) | low;
			if (value > 127)
				value -= 256;

			raw[i] = (byte) value;
		}
		return raw;
	}

	/**
	 * 복호화
	 * @param encryptedValue
	 * @return String
	 */
	public String decrypt(String encryptedValue)
	{
		// This runs outside the try, so a null input throws to the caller.
		byte[] encrypted = Base64.decodeBase64(encryptedValue.getBytes());
		try
		{
			byte[] privateKey = initialPrivateKey();
			SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
			// The decrypted bytes are read with the JVM default charset.
			return new String(aesCipher.doFinal(encrypted));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 암호화
	 * @param plainText
	 * @return String
	 */
	public String encrypt(String plainText) throws Exception
	{
		byte[] privateKey = initialPrivateKey();
		SecretKeySpec keySpec = new SecretKeySpec(privateKey, "AES");
		aesCipher.init(Cipher.ENCRYPT_MODE, keySpec);
		// Text is encoded with the default charset and padded to a multiple of 16 bytes. A 5-byte
		// text becomes 16 bytes, which is 24 Base64 characters.
		byte[] encrypted = aesCipher.doFinal(plainText.getBytes());
		return new String(Base64.encodeBase64(encrypted));
	}
}
