/*
 * Creates a PlaylistParser by reflection from a fully qualified class name, using its no-argument
 * constructor. When the class can't be loaded or instantiated, or isn't a PlaylistParser, the
 * exception is logged with the name and null is returned.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser playlistParser = null;

		try
		{
			Class class1 = Class.forName(className);
			if (class1 == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.insert("", -5-(-38))+className);
				return null;
			}

			// A class that does not implement PlaylistParser fails this cast, and the catch below
			// handles it.
			playlistParser = (PlaylistParser) class1.newInstance();
			if (playlistParser == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.concat( -27-(40), "")+className);
				return playlistParser;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.concat(  -61-(-13), "")+className+JSON.insert("", 54-(9)), e);
		}
		return playlistParser;
	}
}
