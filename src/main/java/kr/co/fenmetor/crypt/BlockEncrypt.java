/*
 * Reads a 24-byte Triple DES key once from the classpath resource /fenmetor.key into a shared
 * instance and encrypts byte arrays with it in ECB mode with PKCS5 padding. The constructor loads
 * the key, so a missing resource fails the first getInstance call with IllegalStateException.
 */
package kr.co.fenmetor.crypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.spec.SecretKeySpec;

public class BlockEncrypt {
	private static BlockEncrypt instance;
	private byte[] keyData;

	/**
	 * Creation runs under the class lock, so the resource is read only once even with concurrent
	 * first calls.
	 */
	public static BlockEncrypt getInstance() {
		synchronized (BlockEncrypt.class) {
			if (instance == null) {
				instance = new BlockEncrypt();
			}
		}
		return instance;
	}

    /**
    * BlockEncrypt 생성자
    */
    private BlockEncrypt() {
        initializePrivateKey();
    }

	
	/*
	 * 3DES Key 생성: 키값을 CLASSPATH 최상위의 fenmetor.key 파일에서 읽어옴에 따라
	 * BlockEncrypt를 사용할 프로젝트에 fenmetor.key 파일 필요
	 */
	private void initializePrivateKey() {
		InputStream in = BlockEncrypt.class.getResourceAsStream("/fenmetor.key");
		if (in == null)
			throw new IllegalStateException("/fenmetor.key is not on the classpath");
		int readCount = 0;
		byte[] buffer = new byte[16];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			while ((readCount = in.read(buffer)) != -1) {
				bos.write(buffer, 0, readCount);
			}
			byte[] byteArray = bos.toByteArray();
			// Only the first 24 bytes become the key, and fewer bytes make arraycopy throw an
			// unchecked exception instead of IllegalStateException.
			keyData = new byte[24];
			System.arraycopy(byteArray, 0, keyData, 0, keyData.length);
		} catch (IOException e) {
			throw new IllegalStateException("/fenmetor.key: " + e.getMessage());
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
	 * 암호화 Method
	 * 
	 * @param plainTextBytes
	 *            - 암호화할 데이터
	 * @return byte[] - 암호화 데이터
	 * @throws Exception
	 */
	public byte[] encrypt(byte[] plainTextBytes) throws Exception {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("TripleDES/ECB/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(keyData, "TripleDES");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);
			// PKCS5 padding always adds 1 to 8 bytes, so 10 input bytes give 16 and 16 input bytes
			// give 24.
			byte[] cipherbyte = cipher.doFinal(plainTextBytes);
			return cipherbyte;
		} catch (Exception e) {
			throw e;
		}
	}
}
