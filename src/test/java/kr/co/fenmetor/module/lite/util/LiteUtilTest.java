/*
 * Tests for the util package, each run against its own temporary directory or state. One checks
 * the daily log helper against a stale appender registered by hand, one checks property defaults,
 * one checks the string and date rules of FenmeTorUtils, and one round-trips WebParamsCrypto.
 */
package kr.co.fenmetor.module.lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

public class LiteUtilTest
{
	@Test
	public void logUtilWritesOneFileADayInTheLogHome() throws Exception
	{
		String logHome = Files.createTempDirectory("fenmetor-log").toString();
		final boolean[] shut = { false };
		// Registered under the logger's own name and dated for a past day, so getLogger must close
		// it (seen through shut) and write to today's file instead.
		FileAppender yesterday = new FileAppender(new PatternLayout(), logHome + "/LiteUtilTest_20000101.log")
		{
			public synchronized void close()
			{
				shut[0] = true;
				super.close();
			}
		};
		yesterday.setName("LiteUtilTest");
		Logger.getLogger("LiteUtilTest").addAppender(yesterday);
		FenmeTorLogUtil.getInstance().getLogger("LiteUtilTest", logHome, "INFO").info("written");
		// The expected name is the logger name, an underscore, today's yyyyMMdd date and ".log",
		// all inside the given log home.
		File log = new File(logHome, "LiteUtilTest_" + FenmeTorUtils.getDateString("yyyyMMdd") + ".log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("INFO written"));
		assertTrue(shut[0]);
	}

	@Test
	public void propertiesFallBackToDefaultsWithoutAFile() throws Exception
	{
		// A fresh empty directory holds no properties file, so every value read here is a default.
		FenmeTorProperties props = new FenmeTorProperties(Files.createTempDirectory("fenmetor-empty").toString());
		assertEquals("https://web.payment-gateway.example", props.getProperty("FENMETOR_URL"));
		assertEquals("DEBUG", props.getProperty("LOG_SEVERITY"));
		assertEquals("DEBUG", new FenmeTorProperties("home").getProperty("LOG_SEVERITY"));
	}

	@Test
	public void utilsRules()
	{
		assertEquals("2019\ufffd\ufffd 1\ufffd\ufffd 2\ufffd\ufffd  03:04:05", FenmeTorUtils.makeDateString("190102030405"));
		assertEquals("2019\ufffd\ufffd 12\ufffd\ufffd 31\ufffd\ufffd", FenmeTorUtils.makeDateString("20191231"));
		assertEquals("2019-12", FenmeTorUtils.makeDateString("2019-12"));
		assertEquals("0007", FenmeTorUtils.getNumString(7));
		assertEquals("0123", FenmeTorUtils.getNumString(123));
		assertEquals("12345", FenmeTorUtils.getNumString(12345));
		assertTrue(FenmeTorUtils.isEmpty("null"));
		assertTrue(FenmeTorUtils.isEmpty(" "));
		assertFalse(FenmeTorUtils.isEmpty("0"));
		assertEquals("1000", FenmeTorUtils.toIntString("0001000"));
		// A comma-grouped amount gives an empty string rather than its digits.
		assertEquals("", FenmeTorUtils.toIntString("1,000"));
		assertTrue(FenmeTorUtils.getPID().matches("<\\d{4}> "));

		TimeZone jvm = TimeZone.getDefault();
		// With the JVM set to UTC, a match with a Seoul-zoned formatter shows getDateString keeps
		// Seoul time whatever the default zone is; the finally block restores the zone for later
		// tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try
		{
			SimpleDateFormat korea = new SimpleDateFormat("yyyyMMddHH");
			korea.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			assertEquals(korea.format(new Date()), FenmeTorUtils.getDateString("yyyyMMddHH"));
		}
		finally
		{
			TimeZone.setDefault(jvm);
		}
	}

	@Test
	public void webParamsCryptoRoundTripsUnderAHexMerchantKey() throws Exception
	{
		WebParamsCrypto crypto = new WebParamsCrypto("00112233445566778899aabbccddeeff");
		String encrypted = crypto.encrypt("1004");
		assertNotEquals("1004", encrypted);
		assertEquals("1004", crypto.decrypt(encrypted));
	}
}
