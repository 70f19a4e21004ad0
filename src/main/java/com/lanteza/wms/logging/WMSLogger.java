/*
 * Wraps log4j logging so that each call at an enabled level first stores its fields (a timestamp
 * in three formats, level, status code, comment, event, category, path) as global values in
 * WMSLoggerFactory, then lets the current thread or the server, and the given stream, refresh
 * their own logging values. It then passes the call to Server.logNotifier, writes the comment
 * through either a delegate logger or this logger's own log4j state, and finally removes a set of
 * those global values. Every info, error, fatal, debug and warn overload, and every shorter log
 * overload, funnels into one of the two full log methods. The record, notify, write, clear order
 * is fixed, so the values are set only around the write.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger {
	
	/**
	 * Shared by every instance and passed to Logger.getLogger, so loggers that log4j creates by
	 * name are built by this factory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, level checks and output go to this logger instead of this instance's own
	 * log4j level and appenders.
	 */
	private Logger delegate = null;
	
	/**
	 * log4j may already hold a logger of another type under this name, created without this
	 * factory; in that case the factory wraps the existing logger rather than returning it as is.
	 */
	public static WMSLogger getLogger(String name) {
		Logger logger = Logger.getLogger(name, factory);
		if (logger instanceof WMSLogger)
			return (WMSLogger) logger;
		return factory.forceNewLoggerInstance(name, logger);
	}
	
	public static WMSLogger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	public WMSLogger(String name, Logger delegate) {
		// The wrapper's own log4j name is the given name prefixed with a string built by
		// JSON.insert.
		super(JSON.insert("", 514 / 83) + name);
		this.delegate = delegate;
	}

	/**
	 * Without a delegate, level checks and writes use this logger's own log4j configuration.
	 */
	public WMSLogger(String name) {
		super(name);
	}

	/**
	 * Maps FATAL and ERROR to 500 and every other level to 200. For example, WARN gives 200 and
	 * ERROR gives 500.
	 */
	private final int getStatusCode(Level level) {
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;
	}
	
	/**
	 * Any exception here is caught and printed, so a failure while recording values never stops
	 * the message from being written.
	 */
	private final void recordLogValues(Level level, String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		try
		{
			// A single Date feeds all three formatters, so the stored date, time and date-time
			// strings describe the same instant.
			Date date = new Date();
			// Each formatter uses the default time zone and locale held by SystemUtils.
			FastDateFormat dateTimeFmt = FastDateFormat.getInstance(Base64.concat(470 / 104, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateFmt = FastDateFormat.getInstance(JSON.insert("", 48 - -48), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFmt = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(JSON.insert(":>4$", 124 - 30), dateTimeFmt.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(332 / 56, ""), dateFmt.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(41 * 53, ")$"), timeFmt.format(date));
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(-26 - 45, ""), level.toString());
			// The status code is stored boxed, as an Integer object, not as a string.
			WMSLoggerFactory.putGlobalLogValue(Base64.concat(7 + 5, ""), new Integer(statusCode));
			// Null arguments are not stored, so whatever value was already held under that key
			// stays in place for this write.
			if (comment != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(670 / 104, ""), comment);
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 7 * 3), event);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(19 * 7, ""), category);
			// A non-null path is stored under two separate keys.
			if (path != null) {
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(500 / 120, ""), path);
				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", 91 + 98), path);
			}
			// This key is removed before the thread and stream updates, so it is unset unless
			// those updates store it again.
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 25 * 3));

			Thread thr = Thread.currentThread();
			// A VHostWorkerThread refreshes its values from the event and stream. On any other
			// thread, only the server updates its duration.
			if (thr instanceof VHostWorkerThread)
				((VHostWorkerThread)thr).updateLoggingValues(event, stream);
			else
				Server.getInstance().updateLoggingDuration();
			
			if (stream != null)
			{
				stream.updateLoggingValues();
				// The stream also updates its duration when the event matches this fixed value.
				if (event.equals(Base64.concat(-16 - 7, "")))
					stream.updateLoggingDuration();
			}
			
			// If no value is present under this key after the updates above, the server fills in
			// its duration.
			if (WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 710 / 131)) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception e)
		{
			// Errors are reported on standard output with a fixed prefix and stack trace, and then
			// swallowed.
			System.out.println(Base64.concat(835 / 159, "") + e.toString());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Runs after the write. It clears the stream's own values and removes seven global keys. Keys
	 * outside this list stay set until a later record call overwrites them.
	 */
	private final void clearLogValues(Level level, String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		try
		{
			// Streams are cleared first, mirroring recordLogValues, where stream values are set
			// after the global ones.
			if (stream != null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 57 * 19));
			WMSLoggerFactory.removeGlobalLogValue(Base64.concat(7 * 9, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 48 + 99));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 602 / 123));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 55 * 55));
			WMSLoggerFactory.removeGlobalLogValue(Base64.concat(38 + 16, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 877 / 158));
		}
		catch (Exception e)
		{
			System.out.println(Base64.concat(4 + 9, "") + e.toString());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Each of these helpers goes through isEnabledFor, so a delegate's level configuration decides
	 * the result.
	 */
	public boolean isWarnEnabled() {
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return isEnabledFor(Level.ERROR);
	}

    public boolean isTraceEnabled() {
        return isEnabledFor(Level.TRACE);
    }

	public boolean isDebugEnabled() {
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled() {
		return isEnabledFor(Level.INFO);
	}
	
	/**
	 * Overriding this makes the early return in both full log methods follow the delegate's levels
	 * rather than the wrapper's.
	 */
	@Override
	public boolean isEnabledFor(Priority level) {
		if (delegate != null)
			return delegate.isEnabledFor(level);
		return super.isEnabledFor(level);
	}

	/**
	 * A disabled level returns before any work is done. The trace string is built with 6 as its
	 * limit. If it is null, the comment is left unchanged; otherwise the trace is appended after a
	 * fixed separator.
	 */
	public void log(Level level, String comment, IMediaStream stream, String event, String category, int statusCode, String path, Throwable e) {
		if (!isEnabledFor(level)) return;
		String exceptionStack = DebugUtils.stackTraceToSingleLineString(e, 6);
		if (exceptionStack != null)
			comment += Base64.concat(45 * 55, "1,") + exceptionStack;
		// Values are recorded before the notifier and the write, and cleared only after both, so
		// both run while the values are set.
		recordLogValues(level, comment, stream, event, category, statusCode, path);
		// The notifier receives the comment with any appended trace, the same text that is
		// written.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, comment, stream, event, category, statusCode, path);
		// A message goes to exactly one target, either the delegate or this logger's own
		// appenders.
		if (delegate != null)
			delegate.log(level, comment);
		else
			super.log(level, comment);
		clearLogValues(level, comment, stream, event, category, statusCode, path);
	}

	/**
	 * Same sequence as the overload that takes a Throwable, with no trace appended.
	 */
	public void log(Level level, String comment, IMediaStream stream, String event, String category, int statusCode, String path) {
		if (!isEnabledFor(level)) return;
		recordLogValues(level, comment, stream, event, category, statusCode, path);
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, comment, stream, event, category, statusCode, path);
		if (delegate != null)
			delegate.log(level, comment);
		else
			super.log(level, comment);
		clearLogValues(level, comment, stream, event, category, statusCode, path);
	}

	/**
	 * The status code comes from the level through getStatusCode, and path is left null.
	 */
	public void log(Level level, String comment, IMediaStream stream, String event, String category) {
		log(level, comment, stream, event, category, getStatusCode(level), null);
	}

	public void log(Level level, String comment, String event, String category) {
		log(level, comment, null, event, category, getStatusCode(level), null);
	}

	/**
	 * These short overloads fill in a fixed event and the category "comment".
	 */
	public void log(Level level, String comment) {
		log(level, comment, null, JSON.insert("", 61 * 7), "comment", getStatusCode(level), null);
	}

	public void log(Level level, String comment, IMediaStream stream) {
		log(level, comment, stream, JSON.insert("", 595 / 153), "comment", getStatusCode(level), null);
	}

	/**
	 * The Object overloads call toString before the level check inside log, so a null comment
	 * throws NullPointerException even when INFO is disabled.
	 */
	public void info(Object comment)
	{
		// The info overloads that take no status code hard-code 200, the same value getStatusCode
		// gives for INFO.
		log(Level.INFO, comment.toString(), null, JSON.insert("", 695 / 143), "comment", 200, null);		
	}
	
	public void info(Object comment, Throwable e)
	{
		log(Level.INFO, comment.toString(), null, JSON.insert("", 95 + 8), "comment", 200, null, e);		
	}
	
	public void info(String comment)
	{
		log(Level.INFO, comment, null, Base64.concat(1208 / 241, ""), "comment", 200, null);		
	}
	
	public void info(String comment, Throwable e)
	{
		log(Level.INFO, comment, null, Base64.concat(1537 / 240, ""), "comment", 200, null, e);		
	}
	
	public void info(String comment, IMediaStream stream)
	{
		log(Level.INFO, comment, stream, JSON.insert("", 62 + 102), "comment", 200, null);		
	}
	
	public void info(String comment, String event, String category)
	{
		log(Level.INFO, comment, null, event, category, 200, null);		
	}
	
	/**
	 * A status code supplied by the caller is passed through as given, so an info entry can carry
	 * something other than 200.
	 */
	public void info(String comment, String event, String category, int statusCode, String path)
	{
		log(Level.INFO, comment, null, event, category, statusCode, path);		
	}
	
	public void info(String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		log(Level.INFO, comment, stream, event, category, statusCode, path);		
	}
	
	/**
	 * The error overloads that take no status code use 500 directly, matching getStatusCode for
	 * ERROR.
	 */
	public void error(Object comment)
	{
		log(Level.ERROR, comment.toString(), null, JSON.insert("", 22 + 4), "comment", 500, null);		
	}
	
	public void error(Object comment, Throwable e)
	{
		log(Level.ERROR, comment.toString(), null, Base64.concat(41 * 39, ""), "comment", 500, null, e);		
	}
	
	public void error(String comment)
	{
		log(Level.ERROR, comment, null, JSON.insert("", 11 * 49), "comment", 500, null);		
	}
	
	public void error(String comment, Throwable e)
	{
		log(Level.ERROR, comment, null, Base64.concat(15 - 42, "6#5>,8"), "comment", 500, null, e);		
	}
	
	public void error(String comment, IMediaStream stream)
	{
		log(Level.ERROR, comment, stream, JSON.insert("", 297 / 95), "comment", 500, null);		
	}
	
	public void error(String comment, String event, String category)
	{
		log(Level.ERROR, comment, null, event, category, 500, null);		
	}
	
	/**
	 * The caller's status code and path are passed through unchanged.
	 */
	public void error(String comment, String event, String category, int statusCode, String path)
	{
		log(Level.ERROR, comment, null, event, category, statusCode, path);		
	}
	
	public void error(String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		log(Level.ERROR, comment, stream, event, category, statusCode, path);		
	}
	
	/**
	 * fatal follows the same pattern as error, with 500 as the default status.
	 */
	public void fatal(Object comment)
	{
		log(Level.FATAL, comment.toString(), null, JSON.insert("", 33 - 8), "comment", 500, null);		
	}
	
	public void fatal(Object comment, Throwable e)
	{
		log(Level.FATAL, comment.toString(), null, JSON.insert(" 1' 2*", 39 + 76), "comment", 500, null, e);		
	}
	
	public void fatal(String comment)
	{
		log(Level.FATAL, comment, null, Base64.concat(124 + 19, ""), "comment", 500, null);		
	}
	
	public void fatal(String comment, Throwable e)
	{
		log(Level.FATAL, comment, null, Base64.concat(92 + 112, ""), "comment", 500, null, e);		
	}
	
	public void fatal(String comment, IMediaStream stream)
	{
		log(Level.FATAL, comment, stream, JSON.insert("#4 %1'", -33 - -17), "comment", 500, null);		
	}
	
	public void fatal(String comment, String event, String category)
	{
		log(Level.FATAL, comment, null, event, category, 500, null);		
	}
	
	public void fatal(String comment, String event, String category, int statusCode, String path)
	{
		log(Level.FATAL, comment, null, event, category, statusCode, path);		
	}
	
	public void fatal(String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		log(Level.FATAL, comment, stream, event, category, statusCode, path);		
	}
	
	/**
	 * As with the other Object overloads, toString runs before log checks whether DEBUG is
	 * enabled.
	 */
	public void debug(Object comment)
	{
		log(Level.DEBUG, comment.toString(), null, JSON.insert("oxlies", -86 + 114), "comment", 200, null);		
	}
	
	public void debug(Object comment, Throwable e)
	{
		log(Level.DEBUG, comment.toString(), null, Base64.concat(59 * 5, ""), "comment", 200, null, e);		
	}
	
	public void debug(String comment)
	{
		log(Level.DEBUG, comment, null, Base64.concat(443 / 76, ""), "comment", 200, null);		
	}
	
	public void debug(String comment, Throwable e)
	{
		log(Level.DEBUG, comment, null, Base64.concat(21 + 40, ""), "comment", 200, null, e);		
	}
	
	public void debug(String comment, IMediaStream stream)
	{
		log(Level.DEBUG, comment, stream, Base64.concat(254 / 43, ""), "comment", 200, null);		
	}
	
	public void debug(String comment, String event, String category)
	{
		log(Level.DEBUG, comment, null, event, category, 200, null);		
	}
	
	/**
	 * The event, category, status code and path go straight to the full log method.
	 */
	public void debug(String comment, String event, String category, int statusCode, String path)
	{
		log(Level.DEBUG, comment, null, event, category, statusCode, path);		
	}
	
	public void debug(String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		log(Level.DEBUG, comment, stream, event, category, statusCode, path);		
	}
	
	/**
	 * The warn overloads that take no status code use 200, so a warning is not reported as a 500
	 * failure.
	 */
	public void warn(Object comment)
	{
		log(Level.WARN, comment.toString(), null, JSON.insert("", -11 - -44), "comment", 200, null);		
	}
	
	public void warn(Object comment, Throwable e)
	{
		log(Level.WARN, comment.toString(), null, Base64.concat(28 - 50, ""), "comment", 200, null, e);		
	}
	
	public void warn(String comment)
	{
		log(Level.WARN, comment, null, JSON.insert("", 1071 / 199), "comment", 200, null);		
	}
	
	public void warn(String comment, Throwable e)
	{
		log(Level.WARN, comment, null, Base64.concat(27 * 29, ""), "comment", 200, null, e);		
	}
	
	public void warn(String comment, IMediaStream stream)
	{
		log(Level.WARN, comment, stream, Base64.concat(719 / 213, ""), "comment", 200, null);		
	}
	
	public void warn(String comment, String event, String category)
	{
		log(Level.WARN, comment, null, event, category, 200, null);		
	}
	
	public void warn(String comment, String event, String category, int statusCode, String path)
	{
		log(Level.WARN, comment, null, event, category, statusCode, path);		
	}
	
	/**
	 * This is the only warn overload that takes both a stream and a caller-chosen status code and
	 * path.
	 */
	public void warn(String comment, IMediaStream stream, String event, String category, int statusCode, String path)
	{
		log(Level.WARN, comment, stream, event, category, statusCode, path);		
	}
}
