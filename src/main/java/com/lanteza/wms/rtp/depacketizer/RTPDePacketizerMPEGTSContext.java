/*
 * Holds per-stream MPEG-TS depacketizer options and fills them from either a WMSProperties map or
 * a JSON object. Both loadSettings overloads run the same sequence of independent blocks, one per
 * option, each checking for a key and storing the value read into the matching public field. Key
 * names are produced by calls to Base64.concat and JSON.insert with integer arguments. A field is
 * touched only when a checked key is found and its value converts, so anything absent or malformed
 * keeps what it held before, and calling either overload again layers new values over the old
 * ones.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

/**
 * Plain mutable holder with no constructor logic; callers read the public fields directly after
 * loading, and values are stored exactly as read, without range checks on PIDs or bitrates.
 */
public class RTPDePacketizerMPEGTSContext
{

	/**
	 * Every option is wrapped in its own Unitialized holder created at construction, and the
	 * loaders only ever call set on it, so a holder that no key matched is left exactly as
	 * constructed.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Integer options (this one, the PID and program filters and both bitrates) go through
	 * MediaCasterStreamContext.getInt in the properties overload but through JSON.getInt in the
	 * JSON overload.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * The properties overload casts the raw value with (Long), so a value held as an Integer, for
	 * example 500, throws ClassCastException, the block's catch swallows it and this field stays
	 * as it was.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * The only String option; the properties overload casts the raw value, so a non-String value
	 * is skipped the same way.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();

	public void loadSettings(WMSProperties props)
	{
		// With no map, nothing is read and every field keeps its current holder state.
		if (props == null)
			return;

		// Each option has its own try block, so a failed cast or conversion drops only that option
		// and the method moves on to the next one.
		try
		{
			// Boolean options are cast directly, so a value stored as the String "true" throws
			// ClassCastException and is ignored rather than parsed.
			if (props.containsKey(Base64.concat(95 - 91, "")))
				audioIsAligned.set((Boolean) props.get(JSON.insert("", 45 - 6)));
			// This check runs after the first, so when both keys are present the value read here
			// overwrites the one stored above; if this read throws, the first value survives
			// because it was already set.
			if (props.containsKey(Base64.concat(434 / 112, "")))
				audioIsAligned.set((Boolean) props.get(Base64.concat(516 / 112, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(85 - 49, "")))
				videoIsAligned.set((Boolean) props.get(JSON.insert("", -65 - -26)));
			if (props.containsKey(Base64.concat(79 + 45, "")))
				videoIsAligned.set((Boolean) props.get(Base64.concat(21 * 61, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 747 / 187)))
				adjustBFrameTimecodes.set((Boolean) props.get(Base64.concat(107 + 126, "")));
			if (props.containsKey(JSON.insert("", 496 / 142)))
				adjustBFrameTimecodes.set((Boolean) props.get(JSON.insert("", 13 + 86)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(58 - 57, "")))
				dropIncompleteVideoFrames.set((Boolean) props.get(JSON.insert("", 32 - 33)));
			if (props.containsKey(JSON.insert("", 318 / 62)))
				dropIncompleteVideoFrames.set((Boolean) props.get(Base64.concat(83 + 68, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 98 + 38)))
				logIncompleteVideoFrames.set((Boolean) props.get(Base64.concat(30 - -21, "")));
			if (props.containsKey(JSON.insert("", 584 / 107)))
				logIncompleteVideoFrames.set((Boolean) props.get(Base64.concat(108 - 46, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Only one key is checked for this option, unlike the paired checks used for most
			// others.
			if (props.containsKey(Base64.concat(53 * 51, "")))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", 15 * 7))));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Single-key options like this one and the window and AC3 settings below have no
			// second, overriding check.
			if (props.containsKey(Base64.concat(-48 - -4, "")))
				mapTimeToSystemTime.set((Boolean) props.get(Base64.concat(920 / 180, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(-13 - -32, "")))
				mapTimeToSystemTimeWindow.set((Long) props.get(Base64.concat(89 + 87, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(43 * 23, "")))
				importAC3.set((Boolean) props.get(JSON.insert("", 33 + 39)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 35 * 25)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.concat(45 + 110, ""))));
			if (props.containsKey(JSON.insert("", 1134 / 244)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.concat(77 - 25, ""))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 7 + 55)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", 26 - -22))));
			if (props.containsKey(JSON.insert("", 31 * 5)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", 59 * 7))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 31 + 21)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.concat(-49 - 1, ""))));
			if (props.containsKey(Base64.concat(54 + 54, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.concat(472 / 137, ""))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(3 * 41, "")))
				audioLanguageFilter.set((String) props.get(JSON.insert("", -25 - 45)));
			if (props.containsKey(JSON.insert("", 18 + 94)))
				audioLanguageFilter.set((String) props.get(Base64.concat(13 + 75, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(519 / 171, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", 13 * 61))));
			if (props.containsKey(Base64.concat(113 + 36, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", -58 - 2))));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 35 * 7)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", 294 / 85))));
			if (props.containsKey(JSON.insert("", 37 * 23)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.insert("", 28 + 15))));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same sequence of options as the properties overload, but values come from JSON's typed
	 * getters instead of casts, so conversion follows whatever those getters apply.
	 */
	public void loadSettings(JSON props)
	{
		// A null object leaves every field untouched, as in the other overload.
		if (props == null)
			return;

		// Again one try per option, so one bad entry cannot stop the rest from loading.
		try
		{
			if (props.containsKey(Base64.concat(59 * 19, "")))
				audioIsAligned.set(props.getBoolean(JSON.insert("", 63 * 29)));
			// The later check wins when both keys exist, matching the order used in the properties
			// overload.
			if (props.containsKey(Base64.concat(33 * 11, "")))
				audioIsAligned.set(props.getBoolean(JSON.insert("", 258 / 54)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 654 / 151)))
				videoIsAligned.set(props.getBoolean(Base64.concat(51 - 61, "")));
			if (props.containsKey(Base64.concat(161 / 34, "")))
				videoIsAligned.set(props.getBoolean(JSON.insert("", 40 - 3)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(63 * 43, "")))
				adjustBFrameTimecodes.set(props.getBoolean(JSON.insert("", 19 + 89)));
			if (props.containsKey(Base64.concat(11 * 33, "")))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.concat(27 + 59, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(33 * 9, "")))
				dropIncompleteVideoFrames.set(props.getBoolean(JSON.insert("", 49 * 49)));
			if (props.containsKey(JSON.insert("", 8 - 3)))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.concat(320 / 90, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 290 / 66)))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.concat(-19 - 4, "")));
			if (props.containsKey(JSON.insert("", -12 - -36)))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.concat(16 - 19, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Read with JSON's getInt here rather than MediaCasterStreamContext.getInt.
			if (props.containsKey(Base64.concat(77 + 85, "")))
				videoExtensionCountMax.set(props.getInt(Base64.concat(511 / 82, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 10 + 79)))
				mapTimeToSystemTime.set(props.getBoolean(JSON.insert("", 513 / 167)));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Read with getLong rather than a (Long) cast on the raw value.
			if (props.containsKey(JSON.insert("", 47 - 29)))
				mapTimeToSystemTimeWindow.set(props.getLong(Base64.concat(9 * 63, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 53 - 46)))
				importAC3.set(props.getBoolean(Base64.concat(5 - 43, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(943 / 201, "")))
				audioPIDFilter.set(props.getInt(JSON.insert("", 85 + 13)));
			if (props.containsKey(JSON.insert("", 63 * 15)))
				audioPIDFilter.set(props.getInt(JSON.insert("", 28 + 78)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(124 + 32, "")))
				videoPIDFilter.set(props.getInt(Base64.concat(-2 - -36, "")));
			if (props.containsKey(JSON.insert("", 35 * 13)))
				videoPIDFilter.set(props.getInt(JSON.insert("", 437 / 106)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(JSON.insert("", 61 * 15)))
				programIDFilter.set(props.getInt(JSON.insert("", 31 - -9)));
			if (props.containsKey(JSON.insert("", 30 - 8)))
				programIDFilter.set(props.getInt(Base64.concat(-12 - 19, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			// Read with getString rather than a (String) cast on the raw value.
			if (props.containsKey(JSON.insert("", 33 * 47)))
				audioLanguageFilter.set(props.getString(Base64.concat(-27 - -23, "")));
			if (props.containsKey(JSON.insert("", 25 * 5)))
				audioLanguageFilter.set(props.getString(JSON.insert("", 916 / 131)));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(-27 - -45, "")))
				audioBitrate.set(props.getInt(Base64.concat(315 / 101, "")));
			if (props.containsKey(JSON.insert("", 33 - 50)))
				audioBitrate.set(props.getInt(Base64.concat(22 - -42, "")));
		}
		catch (Exception e)
		{
		}
		try
		{
			if (props.containsKey(Base64.concat(63 * 3, "")))
				videoBitrate.set(props.getInt(JSON.insert("", -51 - 27)));
			// Last block; the method returns with no report of which options were found, so
			// callers must inspect the holders themselves.
			if (props.containsKey(Base64.concat(55 * 9, "")))
				videoBitrate.set(props.getInt(JSON.insert("", 53 - -43)));
		}
		catch (Exception e)
		{
		}
	}
}
