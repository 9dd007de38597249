/*
 * Loads settings from fenmetor.properties in the given directory and answers lookups by key. If
 * the file cannot be opened or read, the constructor does not fail. It fills in built-in URL, log
 * pattern and severity values and stores the exception message under STATUS.
 */
package kr.co.fenmetor.module.lite.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Properties;

public class FenmeTorProperties
{
	private Properties props;

	public FenmeTorProperties(String path) throws Exception 
	{
		FileInputStream fis = null;
		try
		{
			props = new Properties();

			fis = new FileInputStream(path + "/fenmetor.properties");
			props.load(new BufferedInputStream(fis));
		}
		catch(Exception e)
		{
			props.put("FENMETOR_URL", "https://web.payment-gateway.example");
			props.put("LOG_PATTERN", "[%d{yyyy-MM-dd HH:mm:ss}] %-5p [%l] - %m%n");
			props.put("LOG_SEVERITY", "DEBUG");
			props.put("STATUS", e.getMessage());
		}
		finally {
			if (fis != null) {
				// Only a failure while closing the stream can leave the constructor as an
				// exception.
				fis.close();
			}
		}
	}

	public String getProperty(String keyName)
	{
		// Returns null for a key that is neither in the file nor in the defaults.
		return props.getProperty(keyName);
	}
}
