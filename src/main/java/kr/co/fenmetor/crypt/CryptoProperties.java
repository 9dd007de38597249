/*
 * Holds the fixed string table that CTI uses to turn engine types and algorithm names into class
 * names, filled once when the class is loaded. Type.<type> names the base class of an engine type,
 * and <type>.<name> names the class that implements an algorithm.
 */
package kr.co.fenmetor.crypt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

public class CryptoProperties {

    static private final Properties properties = new Properties();
    static {
        try {
            // Any exception while filling the table is discarded, leaving whatever entries were
            // put before it.
            load();
        } catch (Exception e) {
        }
    }

    private CryptoProperties(){
        super();
    }

    private static void load() {
        properties.put("Type.Cipher", "kr.co.fenmetor.crypt.Cipher");
        properties.put("Type.Mode","kr.co.fenmetor.crypt.Mode");
        properties.put("Type.PaddingScheme","kr.co.fenmetor.crypt.PaddingScheme");

        properties.put("Cipher.SEED","kr.co.fenmetor.crypt.SEED");
        properties.put("Cipher.DES","kr.co.fenmetor.crypt.DES");
        // Three names lead to the same DES_EDE3 class, just as PKCS and PKCS5Padding both lead to
        // PKCS below.
        properties.put("Cipher.3DES","kr.co.fenmetor.crypt.DES_EDE3");
        properties.put("Cipher.TripleDES","kr.co.fenmetor.crypt.DES_EDE3");
        properties.put("Cipher.DES_EDE3","kr.co.fenmetor.crypt.DES_EDE3");

        properties.put("Mode.CBC","kr.co.fenmetor.crypt.CBC");
        properties.put("Mode.CFB","kr.co.fenmetor.crypt.CFB");
        properties.put("Mode.OFB","kr.co.fenmetor.crypt.OFB");

        properties.put("PaddingScheme.OneZeroes","kr.co.fenmetor.crypt.OneZeroes");
        properties.put("PaddingScheme.PKCS","kr.co.fenmetor.crypt.PKCS");
        properties.put("PaddingScheme.PKCS5Padding","kr.co.fenmetor.crypt.PKCS");
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        // The default is returned only when the key is absent.
        return properties.getProperty(key, defaultValue);
    }

    public static Enumeration propertyNames() {
        return properties.propertyNames();
    }

    public static void list(PrintStream out) {
        properties.list(out);
    }

    public static void list(PrintWriter out) {
        properties.list(out);
    }
}
