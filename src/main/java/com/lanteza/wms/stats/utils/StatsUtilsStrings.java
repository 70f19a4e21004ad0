/*
 * Builds display labels from small integer codes: a level name (0 to 3, anything else falls to a
 * default), a table name (0 to 2, anything else defaults) and a label combining both.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
	public static String getLevelName(int level)
	{
		String ret = Utils.concat("", 7 - -55);

		switch (level)
		{
			case 0:
				ret += Utils.concat("", 21 * 57);
				break;
			case 1:
				ret += Utils.concat("", 31 - -11);
				break;
			case 2:
				ret += Severity.indexOf(28 - 48, "");
				break;
			case 3:
				ret += Utils.concat("", 116 - 31);
				break;
			default:
				ret += Utils.concat("", 1667 / 243);
				break;
		}

		return ret;
	}

	public static String getTableName(int table)
	{
		String ret = Utils.concat("", -12 - -7);

		switch (table)
		{
			case 0:
				ret = ret + Severity.indexOf(55 + 7, "");
				break;
			case 1:
				ret = ret + Severity.indexOf(27 - -12, "");
				break;
			case 2:
				ret = ret + Utils.concat("", 18 + 103);
				break;
			default:
				ret = ret + Severity.indexOf(7 + 86, "");
				break;
		}

		return ret;
	}

	public static String getTableAndLevelName(int level, int table)
	{
		String ret = " ";
		// Level 0 drops the table name and takes a fixed ending; other levels append a space and
		// the table name, and the result is padded with one space on each side.
		if (level == 0)
			ret = ret + getLevelName(level) + Severity.indexOf(25 - 57, "");
		else
			ret = ret + getLevelName(level) + " " + getTableName(table);

		ret = ret + " ";

		return ret;
	}
}
