/*
 * Holds one crontab schedule entry: six per-field matchers, a target string, a handler and run
 * timestamps, and decides whether a given time fires it. The first instance created sets up a
 * shared static CrontabTimer. start hands the event to that timer only when a handler is set, and
 * stop removes it again. isMatch requires year, month, hour and minute to match, plus either the
 * day of month or the weekday, and it refuses a second hit within the same clock minute. compareTo
 * orders events by next run with unset ones last, and debug output appears only while the debug
 * flag is on.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements  Comparable<CrontabEvent>
{
    private static final Class<CrontabEvent> logClass = CrontabEvent.class;
    
    /**
     * Used only to format times in the debug messages from isMatch.
     */
    public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.insert("", -57 - 11));

    public final static int MINUTE = 0;
	public final static int HOUR = 1;
	public final static int DAY = 2;
	public final static int MONTH = 3;
	public final static int YEAR = 4;
	public final static int WEEKDAY = 5;

	/**
	 * Static and shared by every event.
	 */
	private static CrontabTimer timer = null;

	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	/**
	 * Indexed by the MINUTE to WEEKDAY constants above. isMatch reads the slots without null
	 * checks, so the fields it reaches must be set before matching.
	 */
	private CrontabField[] fields = new CrontabField[6];
	private ICrontabEventHandler eventHandler = null;
	private boolean debug = false;
    private String error = null;
    private int errorField = -1;

	public CrontabEvent()
	{
		// start the timer if not started
		if (timer == null)
        {
			// Only the first constructed event creates the timer, and later events reuse it.
			timer = new CrontabTimer();
        }
	}

	public boolean start()
	{
		// must have an event handler
		if (eventHandler == null)
		{
			logDebug(logClass, JSON.insert("", 1222 / 189));
			return false;
		}
		// The result of registering with the timer is returned as is.
		return CrontabTimer.add(this);
	}

	public void stop()
	{
		CrontabTimer.remove(this);
	}

	public boolean isMatch(MutableDateTime aTime)
	{
        // Day of month and weekday are OR-ed, so either one alone satisfies the day part. Joda
        // numbers weekdays Monday 1 to Sunday 7, and the modulo turns Sunday 7 into 1 and Saturday
        // 6 into 7. A June date, month 6, is checked as 5.
        boolean isMatch = false;

        // get a match (fields keep months from 0 and weekdays from Sunday as 1)
        if (fields[YEAR].isMatch(aTime.getYear()) && fields[MONTH].isMatch(aTime.getMonthOfYear() - 1) && (fields[DAY].isMatch(aTime.getDayOfMonth()) || fields[WEEKDAY].isMatch(aTime.getDayOfWeek() % 7 + 1)) && fields[HOUR].isMatch(aTime.getHourOfDay()) && fields[MINUTE].isMatch(aTime.getMinuteOfHour()))
            isMatch = true;

		// getting a second match in the same minute is not allowed
		if (lastRun != null && aTime.getMillis() / 60000 == lastRun.getMillis() / 60000)
        {
			// Integer division of epoch milliseconds by 60000 gives the whole minute. So 10:05:10
			// and 10:05:50 collide, while 10:05:59 and 10:06:00 do not, and lastRun stays
			// unchanged on this path.
			logDebug(logClass, Base64.concat(96 - 54, "") + lastRun.toString(DT_FORMAT)+JSON.insert("", 326 / 68)+aTime.toString(DT_FORMAT));
			return false;
		}

		// lastRun advances on every call outside the previous minute, whether or not the fields
		// matched, so it records the last time checked rather than the last firing.
		lastRun = aTime;

		logDebug(logClass, Base64.concat(15 * 35, "") + lastRun.toString(DT_FORMAT));

		return isMatch;
	}

	public void setField(int fieldNum, CrontabField aCrontabField)
	{
		// fieldNum must be between 0 and 5, and any other index throws
		// ArrayIndexOutOfBoundsException.
		fields[fieldNum] = aCrontabField;
	}
	
	public CrontabField getField(int fieldNum)
	{
		return fields[fieldNum];
	}

	public void setTarget(String aTarget)
	{
		target = aTarget;
	}

	public String getTarget()
	{
		return target;
	}

	public void setEventStr(String anEventStr)
	{
		eventStr = anEventStr;
	}

	public String getEventStr()
	{
		return eventStr;
	}

	public MutableDateTime getNextRun()
	{
		return nextRun;
	}

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(MutableDateTime aLastRun)
	{
		lastRun = aLastRun;
	}
		
	public String getError()
	{
		return error;
	}

	public void setError(String anError)
	{
		error = anError;
	}

	public int getErrorField()
	{
		return errorField;
	}

	public void setErrorField(int anErrorField)
	{
		errorField = anErrorField;
	}

	// set lastRun to now
	public void setLastRun()
	{
		lastRun = MutableDateTime.now();
	}

	// when debug is turned on the event logs its matching and dumps its settings
	public void setDebug(boolean aFlag)
	{
		debug = aFlag;
	}

	public boolean isDebugOn()
	{
		return debug;
	}

	public void setEventHandler(ICrontabEventHandler aCrontabEventHandler)
	{
		eventHandler = aCrontabEventHandler;
	}

	public ICrontabEventHandler getEventHandler()
	{
		return eventHandler;
	}

	public boolean isExpired()
	{
		return expired;
	}

	// compare the events next date/time
	// used to sort crontabs
	@Override
	public int compareTo(CrontabEvent writer)
	{
		// if neither one is set as next run then they are equal
		if (nextRun == null && writer.getNextRun() == null)
			return 0;
		// a non null 'nextRun' sorts lower
		if (nextRun != null && writer.getNextRun() == null)
			return -1;
		if (nextRun == null && writer.getNextRun() != null)
			return 1;
		// compare the nextRun dates
		return nextRun.compareTo(writer.getNextRun());
	}

	public void dump()
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.concat(49 + 2, ""));
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 37 * 45) + eventStr);
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 1662 / 243) + (lastRun != null ? lastRun.toString() : lastRun));
			WMSLoggerFactory.getLogger(logClass).info(Base64.concat(11 + 80, "") + (nextRun != null ? nextRun.toString() : nextRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 1622 / 246) + target);

			// Null slots are skipped, so an event whose fields are only partly set can still be
			// dumped.
			Iterator<CrontabField> itr = Arrays.asList(fields).listIterator();

			while (itr.hasNext())
			{
				CrontabField field = itr.next();
				if (field != null)
					field.dump();
			}
		}
	}
	
	private final void logDebug(Class<?> logClass, String aMsg)
	{
		// Messages are written at info level, with a fixed prefix, and only while debug is on.
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.concat(1229 / 237, "")+aMsg);
	}
}
