/*
 * Loads a 24-byte Triple DES key from a file once into a shared instance and decrypts byte arrays
 * with it in ECB mode with PKCS5 padding. The first getInstance call reads the key, and each
 * decrypt builds its own Cipher, so calls share only the key bytes.
 */
package kr.co.fenmetor.crypt;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.spec.SecretKeySpec;

public class BlockDecrypt {
	private static BlockDecrypt instance;
	private byte[] keyData;

	/**
	 * The lock makes concurrent first calls build the instance and read the key file only once.
	 */
	public static BlockDecrypt getInstance() {
		synchronized (BlockDecrypt.class) {
			if (instance == null) {
				instance = new BlockDecrypt();
			}
		}
		return instance;
	}

	/**
	 * BlockDecrypt 생성자
	 */
	private BlockDecrypt() {
		initializePrivateKey();
	}

	/*
	 * 3DES Key 생성: 시스템 속성 xpg.home 경로 아래 conf 디렉토리의 fenmetor.key 파일에서
	 * 앞 24바이트를 키로 읽음
	 */
	private void initializePrivateKey() {
		String xpgHome = System.getProperty("xpg.home");
		String keyFilePath = xpgHome + "/conf/fenmetor.key";
		InputStream in = null;
		int readCount = 0;
		byte[] buffer = new byte[16];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			in = new FileInputStream(keyFilePath);
			while ((readCount = in.read(buffer)) != -1) {
				bos.write(buffer, 0, readCount);
			}
			byte[] byteArray = bos.toByteArray();
			// Bytes past the first 24 are ignored, and a file shorter than 24 bytes makes
			// arraycopy throw an unchecked exception that the IOException handler does not catch.
			keyData = new byte[24];
			System.arraycopy(byteArray, 0, keyData, 0, keyData.length);
		} catch (IOException e) {
			throw new IllegalStateException(keyFilePath + ": " + e.getMessage());
		} finally {
			try {
				if (bos != null)
					bos.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			} finally {
				bos = null;
				in = null;
			}
		}
	}

	/**
	 * 복호화 Method
	 * 
	 * @param encrypt
	 *            - 복호화할 데이터
	 * @return byte[] - 복호화 데이터
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] encrypt) throws Exception {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("TripleDES/ECB/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(keyData, "TripleDES");
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec);
			// The input length must be a multiple of 8. For example, a 10-byte plaintext encrypts
			// to 16 bytes, and its padding is stripped here.
			byte[] decryptBytes = cipher.doFinal(encrypt);
			return decryptBytes;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns the live key array, so changes made by the caller alter every later decryption.
	 */
	public byte[] getKeyData() {
		return keyData;
	}
}
