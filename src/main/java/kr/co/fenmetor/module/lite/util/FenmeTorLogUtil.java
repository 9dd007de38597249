/*
 * Builds log4j loggers, one per type name, that write to a daily file in a given directory.
 * getInstance lazily creates one shared instance. getLogger looks up the logger for the type and
 * attaches a FileAppender named after the type if none is attached. On the first call after the
 * date changes, it swaps that appender for a new file dated today. The static logger and appender
 * fields are overwritten on every call, and both methods are synchronized.
 */
package kr.co.fenmetor.module.lite.util;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class FenmeTorLogUtil 
{
	/**
	 * Each line gets the time of day, the level padded to five characters, the message and a line
	 * break.
	 */
	private final static Layout layout = new PatternLayout("[%d{HH:mm:ss}]%5p %m%n");
	private static FileAppender appender = null;
	private static Logger logger = null;
	private static FenmeTorLogUtil logutil = null;

	private FenmeTorLogUtil(){}

	public static synchronized FenmeTorLogUtil getInstance()
	{
		if(logutil == null)
		{
			logutil = new FenmeTorLogUtil();
		}
		return logutil;
	}
	
	public synchronized Logger getLogger(String type, String logdir, String loglevel) throws Exception
	{
		String filename = "";
		
		logger = Logger.getLogger(type);
		// The appender is found by the name set below, which is the type. If a different appender
		// class carries that name, the cast throws ClassCastException.
		appender = (FileAppender)logger.getAppender(type);

		if(appender == null)
		{
			// For example, type "pay" in directory "/logs" gives "/logs/pay_<yyyyMMdd>.log".
			filename = logdir + "/" + type + "_" + FenmeTorUtils.getDateString("yyyyMMdd") + ".log";
			appender = new FileAppender(layout, filename);
			appender.setName(type);
			logger.addAppender(appender);
			// The level is set only when an appender is created. A later call with another
			// loglevel changes nothing until the next daily swap.
			logger.setLevel(Level.toLevel(loglevel));
		}
		else
		{
			// The suffix check uses today's date in Seoul time. The old appender is detached and
			// closed before the new file is attached.
			if(!appender.getFile().endsWith(FenmeTorUtils.getDateString("yyyyMMdd") + ".log"))
			{
				filename = logdir + "/" + type + "_" + FenmeTorUtils.getDateString("yyyyMMdd") + ".log";
				logger.removeAppender(type);
				appender.close();
				appender = new FileAppender(layout, filename);
				appender.setName(type);
				logger.addAppender(appender);
				logger.setLevel(Level.toLevel(loglevel));
			}
		}
		
		return logger;
	}
}
