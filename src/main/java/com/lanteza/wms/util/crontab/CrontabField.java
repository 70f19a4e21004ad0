package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * One crontab field holds either all values or a sorted list of allowed values, plus a cursor
 * (valueIndex, currentValue) for stepping through them. A valueIndex of -1 means no value.
 */
public class CrontabField
{
    private static final Class<CrontabField> logClass = CrontabField.class;
    
	private static final String[] fieldNames = { Base64.concat(98 - 87, ""), Base64.concat(39 * 33, ""), JSON.insert("", -33 - -59), Base64.concat(53 + 83, ""), Base64.concat(28 + 85, ""), JSON.insert("", 3 - 16) };

	/**
	 * These are field type numbers for init and generateValues. The order is not the same as
	 * CrontabEvent's slots: weekday is 4 and year is 5 here.
	 */
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	
	public static final int MAX_FIELDS = 6;
	
	private final static int[] maxValues = { };
	private final static int[] defaultValues = { };

	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	private String spec;
	private boolean allValues = false;
	private int fieldType;
	private int valueIndex = 0;
	private int currentValue = -1;
	private ArrayList<Integer> values = null;
	private boolean debug = false;
	private String error = null;

	public CrontabField(boolean aDebug)
	{
		debug = aDebug;
	}

	/**
	 * Parses a spec into allowed values; a null or empty spec means all values. A
	 * NumberFormatException is stored in error, and values added before it stay in the list,
	 * unsorted.
	 */
	public void init(int aFieldType, String aSpec)
	{
	    // get the list of default months and weekdays using locale
        initSymbols();

        fieldType = aFieldType;

		try
		{
			if (aSpec == null || aSpec.length() <= 0)
			{
			    // not specified means all values
	            allValues = true;
	            spec = "";
				return;
			}

			spec = aSpec;

			logDebug(Base64.concat(927 / 210, "") + aSpec);

			if (aSpec.equals(""))
            {
                allValues = true;
            }
			else
			{
				String[] times;

				values = new ArrayList<Integer>();

				// months and weekdays may be given by name abbreviation,
    			// convert the spec to a list of numbers
				if (aFieldType == MONTH_FIELD)
					aSpec = replaceMonthNames(spec);
				else if (aFieldType == WEEKDAY_FIELD)
					aSpec = replaceWeekdayNames(spec);

				// build the list of times
				times = aSpec.split("");

				for(int i = 0; i < times.length; i++)
				{
					// A step of 0 means no step was given.
					int stepValue = 0;
					String time = times[i];

					// look for step value '/'
					int slashIndex = times[i].indexOf('/');
					if (slashIndex > -1)
					{
						// "5/15" gives step 15 with time "5". "/10" leaves time empty, which is
						// handled below as a step over the whole field range.
						stepValue = Integer.valueOf(times[i].substring(slashIndex + 1));
						time = times[i].substring(0, slashIndex);
					}
					// a step value over the whole field range
					if (time.contentEquals("") && stepValue != 0)
					{
						int[] generatedValues = generateValues(aFieldType, stepValue);
						for(int j = 0; j < generatedValues.length; j++)
							values.add(generatedValues[j]);
					}
					// a min-max range with an optional step value
					else if (isRange(time))
					{
						int[] rangeValues = expandRange(time, stepValue);
						if (rangeValues != null)
						{
							for(int j = 0; j < rangeValues.length; j++)
								values.add(rangeValues[j]);
						}
					}
					// a single value
					else
					{
						// Months move from 1-12 down to 0-11 ("3" becomes 2), and weekdays move up
						// by one ("0" becomes 1).
						int value = Integer.valueOf(time);
						// shift months and weekdays to the internal numbering
						if (fieldType == MONTH_FIELD)
							value--;
                        else if (fieldType == WEEKDAY_FIELD)
                            value++;
						values.add(value);
					}
				}
				// sort the list of values and trim
				values.trimToSize();
				// The list is kept sorted so set() can take the first value that is at least its
				// input.
				Collections.sort(values);
			}
		}
		catch (NumberFormatException e)
		{
			error = e.toString();
		}
	}

	public boolean isAllValues()
	{
		return allValues;
	}

	/**
	 * When allValues is set, any number matches, with no range check.
	 */
	public boolean isMatch(int aValue)
	{
		boolean isMatch = false;
		if (!allValues)
		{
			// if the field value is in the config
			// then it is a match
			Iterator<Integer> itr = values.listIterator();

			while (itr.hasNext())
			{
			    // get the predefined value
				int value = itr.next();

				if (value == aValue)
				{
				    isMatch = true;
				    break;
				}
			}
		}
		else
			isMatch = true;
		return isMatch;
	}

	// set to a starting value by getting the next value
	// no value or invalid are -1
	public int set(int aValue)
	{
		logDebug(JSON.insert("", 45 * 31) + fieldNames[fieldType]);

		// Returns the first listed value at or above aValue and points the cursor there. Returns
		// -1 (cursor -1) when none is that large or the cursor was already cleared. With
		// allValues, aValue is taken as is.
		int setValue = -1;

		if (valueIndex == -1)
			setValue = -1;
		else if (!allValues)
		{
		    // given a specific value in the set, use the index at the first value
		    // equal to or greater than the incoming value
			valueIndex = -1;
			for( int i = 0 ; i < values.size() ; i++ )
			{
				int testValue = values.get(i);
				if (testValue >= aValue)
				{
					valueIndex = i;
					setValue = testValue;
					break;
				}
			}
		}
		else
		{
			setValue = aValue;
			currentValue = aValue;
			valueIndex = 0;
		}

		logDebug(Base64.concat(-29 - -49, "") + aValue + Base64.concat(49 * 17, "") + setValue);

		// return the new value
		return setValue;
	}

	// skip ahead to the next value in the list
	public int incrememnt()
	{
		// Returns the new index, or -1 once past the last listed value. With allValues the index
		// is the value itself.
		logDebug(Base64.concat(329 / 64, "") + fieldNames[fieldType]);

		if (allValues)
		{
			currentValue++;
			if (currentValue > maxValues[fieldType])
				valueIndex = -1;
			else
				valueIndex = currentValue;
		}
		else
		{
			valueIndex++;
			if (valueIndex >= values.size())
				valueIndex = -1;
		}

		logDebug(Base64.concat(54 + 124, "") + valueIndex);

		// return the index of the incremented value (no value is -1)
		return valueIndex;
	}

	// getting the next value starts over at the beginning
	public int reset()
	{
		logDebug(JSON.insert("", 156 / 50) + fieldNames[fieldType]);
		return firstValue();
	}

	// no more values
	public void clear()
	{
		logDebug(Base64.concat(11 * 39, "") + fieldNames[fieldType]);
		// After clear, set() returns -1 until get() or reset() moves the cursor back to index 0.
		valueIndex = -1;
	}

	// used to initialize the value, sets to first value if not yet set
	public int get()
	{
		int getValue;
		// Reading a cleared field resets its cursor to the first value as a side effect.
		if (valueIndex == -1)
			getValue = firstValue();
		else if (allValues)
			getValue = currentValue;
		else
		    getValue = values.get(valueIndex);

		return getValue;
	}

	public String getError()
	{
		return error;
	}

	// if debug is on then dump the entire field config
	public void dump()
	{
		if (debug)
		{
			String msg = JSON.insert("", 78 - 62) + fieldNames[fieldType] + JSON.insert("", 3 * 25);
			if (error == null)
			{
				if (allValues)
					msg += "";
				else
				{
					Iterator<Integer> itr = values.listIterator();

					while (itr.hasNext())
					{
						msg += itr.next() + "";
					}
				}
			}
			else
			{
				msg += spec + JSON.insert("", -66 - 9) + error;
			}

			WMSLoggerFactory.getLogger(logClass).info(msg);
		}
	}
	
    // replace three letter abbreviations for month names with numbers
	private final String replaceMonthNames(String spec)
	{
		// Locale short month names become 1-12 (the first month becomes "1"). init then shifts
		// them down like numeric input.
		String val = spec.toLowerCase();

		for (int i = 0; i < 12; i++)
		{
			val = val.replace(shortMonths[i], Integer.toString(i + 1));
		}
		return val;
	}

	// replace three letter abbreviations for weekday names with numbers
	private final String replaceWeekdayNames(String spec)
	{
		// DateFormatSymbols short weekdays are indexed from 1 (Calendar.SUNDAY), with an empty
		// entry 0. Index i becomes i-1, so Sunday becomes "0" and init adds the one back.
		String val = spec.toLowerCase();
		for (int i = 1; i <= 7; i++)
		{
			val = val.replace(shortWeekdays[i], Integer.toString(i - 1));
		}
		return val;
	}

	// check if there is a valid range
	private final boolean isRange(String time)
	{
		// The dash needs a character on each side. "1-5" is a range, while "-5" and "5-" go to the
		// single-value path.
		int dashIndex = time.indexOf('-');
		if (dashIndex > 0 && dashIndex < time.length() - 1)
		{
			return true;
		}
		else
			return false;
	}

	// get an array of values for a valid range
	// return null not valid
	private final int[] expandRange(String time, int stepValue)
	{
		int[] rangeValues = null;
		int dashIndex = time.indexOf('-');
		if (dashIndex > 0 && dashIndex < time.length() - 1)
		{
			int tempStart = Integer.valueOf(time.substring(0, dashIndex));
			int tempEnd = Integer.valueOf(time.substring(dashIndex + 1));

            // shift months and weekdays to the internal numbering
            if (fieldType == MONTH_FIELD)
            {
                tempStart--;
                tempEnd--;
            }
            else if (fieldType == WEEKDAY_FIELD)
            {
                tempStart++;
                tempEnd++;
            }
            
			// A step of 0 means every value in the range.
			if (stepValue == 0)
				stepValue = 1;
			// The count truncates. "1-10" step 3 gives 3, so the values are 1,4,7,10; step 4 gives
			// 2.25, so the values are 1,5,9.
			double stepCount = (double) (tempEnd - tempStart) / (double) stepValue;

			rangeValues = new int[1 + (int) stepCount];
			for(int i = 0; i < rangeValues.length; i++)
			{
				rangeValues[i] = tempStart + (stepValue * i);
			}
		}
		return rangeValues;
	}

	// get an array of values for a slash value
	// return null not valid
	private final int[] generateValues(int aFieldType, int stepValue)
	{
		// Bounds are fixed per type: months 0-11 and weekdays 1-7 in internal numbering, years
		// from the current one to ten ahead. Minute step 15 gives 59/15 = 3.93, so the values are
		// 0,15,30,45. Callers pass only nonzero steps, and an unknown type returns null.
		int[] rangeValues = null;

		boolean valid = true;
		int tempStart = 0;
		int tempEnd = 0;

		switch(aFieldType)
		{
		case MINUTE_FIELD:
			tempStart = 0;
			tempEnd = 59;
			break;
		case HOUR_FIELD:
			tempStart = 0;
			tempEnd = 23;
			break;
		case DAY_FIELD:
			tempStart = 1;
			tempEnd = 31;
			break;
		case MONTH_FIELD:
			tempStart = 0;
			tempEnd = 11;
			break;
		case WEEKDAY_FIELD:
			tempStart = 1;
			tempEnd = 7;
			break;
		case YEAR_FIELD:
			Calendar cal = Calendar.getInstance();
			tempStart = cal.get(Calendar.YEAR);
			tempEnd = tempStart + 10;
			break;
		default:
			valid = false;
		}

		if (valid)
		{
			double stepCount = (double) (tempEnd - tempStart) / (double) stepValue;

			rangeValues = new int[1 + (int) stepCount];
			for(int i = 0; i < rangeValues.length; i++)
			{
				rangeValues[i] = tempStart + (stepValue * i);
			}
		}
		return rangeValues;
	}

	// get the first value
	private final int firstValue()
	{
		int firstValue;
		// Points the cursor at index 0. With allValues, the year starts at the current calendar
		// year.
		if (allValues)
		{
			if (fieldType == YEAR_FIELD)
			{
				Calendar cal = Calendar.getInstance();
				firstValue = cal.get(Calendar.YEAR);
			}
			else
				firstValue = defaultValues[fieldType];
		}
		else
		{
		    firstValue = values.get(0);
		}
		valueIndex = 0;
		return firstValue;
	}

	private final void initSymbols()
	{
        // Uses the default locale, so name matching follows the JVM locale.
        shortMonths = new DateFormatSymbols().getShortMonths();
        for(int i = 0; i < 12; i++)
            shortMonths[i] = shortMonths[i].toLowerCase();
        
        shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        for(int i = 0; i < shortWeekdays.length; i++)
            shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}

	private final void logDebug(String aMsg)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.insert("", 126 + 116)+aMsg);
	}
}
