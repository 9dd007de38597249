/*
 * Hashes strings with SHA-256 into hex, and encrypts or decrypts strings with AES, carrying
 * ciphertext as Base64 text. aesEncode and aesDecode derive the same 16-byte key from the merchant
 * key, so text encoded by one decodes with the other given the same key and charset. The
 * two-argument overloads fix the charset to EUC-KR. main encrypts a sample cancel request and
 * prints the Base64 result.
 */
package kr.co.fenmetor.crypt;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class DataEncrypt {

    private final String DEFAULT_CHAR_SET = "EUC-KR";

    // SHA-256 hash of the data, encoded as hex
    public String encrypt(String strData) {
        // Stays null if any step below throws, since the catch is empty, so callers then receive
        // null rather than an exception.
        String hashHex = null;
        
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update(strData.getBytes());
            byte[] raw = md.digest();
            hashHex  = encodeHex(raw);
        } catch (Exception e) {
        }
        
        return hashHex;
    }

    public String encodeHex(byte [] b) {
        // Gives two lowercase hex characters per byte, so the 32-byte SHA-256 digest becomes 64
        // characters.
        char[] c = Hex.encodeHex(b);
        return new String(c);
    }
    
    public String aesEncode(String str, String merchantKey) throws Exception {
        return aesEncode(str, merchantKey, DEFAULT_CHAR_SET);
    }
    
    public String aesEncode(String str, String merchantKey, String charset) throws Exception {
    	
    	// merchantKey truncated or zero-padded to 16 bytes
		byte[] keyBytes = new byte[16];
        // Key bytes come from the platform default charset, not the charset argument. A 10-byte
        // key fills bytes 0 to 9 and leaves 10 to 15 zero, while a 20-byte key keeps only its
        // first 16 bytes; either way the result is a 128-bit AES key.
        byte[] b = merchantKey.getBytes();
        int len = b.length;
        if (len > keyBytes.length) {
        	len = keyBytes.length;
        }
        System.arraycopy(b, 0, keyBytes, 0, len);
		
		Key keySpec = new SecretKeySpec(keyBytes, "AES");		
		// PKCS5 padding rounds the plaintext up to a 16-byte multiple, so a 20-byte plaintext
		// becomes 32 bytes of ciphertext and then 44 Base64 characters.
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");		
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);				
		byte[] encrypted = c.doFinal(str.getBytes(charset));				
		String enStr = new String(Base64.encodeBase64(encrypted), charset);		
		return enStr;		
    }

    public String aesDecode(String str, String merchantKey) throws Exception {
        return aesDecode(str, merchantKey, DEFAULT_CHAR_SET);
    }
    
    public String aesDecode(String str, String merchantKey, String charset) throws Exception {
    	
    	// merchantKey truncated or zero-padded to 16 bytes
		byte[] keyBytes = new byte[16];
        byte[] b = merchantKey.getBytes();
        int len = b.length;
        if (len > keyBytes.length) {
        	len = keyBytes.length;
        }
        System.arraycopy(b, 0, keyBytes, 0, len);
		
		Key keySpec = new SecretKeySpec(keyBytes, "AES");		
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");		
		c.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec);				
		// Undoes the encoder's last step first. If the key or charset differs from encoding,
		// doFinal usually throws because the padding fails to check.
		byte[] byteStr = Base64.decodeBase64(str.getBytes(charset));				
		return new String(c.doFinal(byteStr), charset);		
    }
    
	public static void main(String[] args) {
		
		DataEncrypt enc = new DataEncrypt();
		
		String src = "{\"CancelMsg\":\"\ufffd\udc34 \ufffd\ufffd\u00fb\",\"CharSet\":\"\",\"EncMode\":\"S10\",\"CancelPwd\":\"123456\",\"EdiDate\":\"20170721100135\",\"CancelIP\":\"0:0:0:0:0:0:0:1\",\"actionType\":\"CL0\",\"Moid\":\"mnoid1234567890\",\"MID\":\"nictest00m\",\"ReqServerType\":\"NPGDEV\",\"TID\":\"nictest00m03011707210949230950\",\"CancelAmt\":\"1004\",\"testFlag\":\"TEST\",\"PartialCancelCode\":\"0\"}";

		String merchantKey = "YOUR_MERCHANT_KEY";
		String charset = "EUC-KR";
		
		try { 
			String encStr = enc.aesEncode(src, merchantKey, charset);
			System.out.println(encStr);
		} catch(Exception e) {
			System.out.println(e);
		}
	}
        
}
