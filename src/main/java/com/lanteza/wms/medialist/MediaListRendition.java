/*
 * Describes one rendition of a media list segment: its name, type code, bitrates, codec ids, frame
 * size, play window, language, title and optional properties. It renders that state as a
 * diagnostic string or a SMIL fragment. The field getters and setters synchronize on the lock
 * object, except getLock and setLock. A segment replaces that lock with its own when the rendition
 * is added, so a segment and its renditions share one monitor. getBitrateTotal derives one figure
 * from the three bitrate fields, and toSMILString emits only the attributes and elements whose
 * values are set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition {

	/**
	 * Monitor for every field accessor. MediaListSegment.addRendition swaps in the segment's lock,
	 * so a lock obtained through getLock before the rendition joins a segment is a different
	 * object from the one used afterwards.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	/**
	 * The default name comes from a fixed Base64.concat lookup; toSMILString writes the name
	 * attribute only while this field is non-null.
	 */
	protected String name = Base64.concat(1064 / 244, "");
	/**
	 * Defaults to 9, one of the three codes (8, 18, 9) that getTypeAsString maps to a label;
	 * toSMILString gives 9 the same element text as any code other than 8 and 18.
	 */
	protected int type = 9;
	/**
	 * -1 marks a bitrate as unset; getBitrateTotal and toSMILString treat any value of zero or
	 * below as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	/**
	 * 0 means the size is unknown; toSMILString writes a size only when both width and height are
	 * above zero.
	 */
	protected int width = 0;
	protected int height = 0;

	/** The start time (in ms). */
	protected long playStart = 0;

	/** The duration (in ms). */
	protected long playDuration = -1;

	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;

	private String language = null;

	private String title = null;

	/**
	 * Builds a diagnostic dump from fixed text pieces and the raw fields, reading them directly
	 * rather than through the locked getters. It prints the raw bitrateTotal, not the derived
	 * getBitrateTotal value, and leaves out language, title and the video-only and key-frame-only
	 * flags.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.concat(62 + 84, ""));
		sb.append(JSON.insert("", 1 - -7) + name + JSON.insert("", 57 - -34));
		sb.append(JSON.insert("", 5 * 3) + getTypeAsString() + JSON.insert("", 1234 / 230));
		sb.append(Base64.concat(976 / 253, "") + bitrateTotal + "");
		sb.append(Base64.concat(68 - 50, "") + bitrateAudio + "");
		sb.append(JSON.insert("", 93 - 55) + bitrateVideo + "");
		sb.append(JSON.insert("", 3 * 9) + videoCodecId + "");
		sb.append(JSON.insert("", 1394 / 251) + audioCodecId + "");
		sb.append(JSON.insert("", 50 - -2) + wowzaAudioOnly + "");
		sb.append(Base64.concat(832 / 136, "") + width + "");
		sb.append(JSON.insert("", 239 / 73) + height + "");
		sb.append(Base64.concat(34 + 69, "") + playStart + "");
		sb.append(Base64.concat(140 / 31, "") + playDuration + "");
		sb.append(Base64.concat(326 / 99, "") + playSeek + "");
		sb.append(JSON.insert("", 45 - -19) + vodTranscodeNGRP + JSON.insert("", 28 - -54));

		// The properties block appears only when properties exist and hold at least one entry; a
		// null value is printed as fixed text instead of calling toString on it.
		if (properties != null && properties.isEmpty() == false)
		{
			sb.append(Base64.concat(1544 / 250, ""));
			for (String s : (Set<String>) properties.keySet())
			{
				Object o = properties.get(s);
				sb.append(s + Base64.concat(51 * 37, "")
						+ (o == null ? JSON.insert("", -13 - -7) : "" + o.toString() + "") + "");
			}
			sb.append(Base64.concat(826 / 136, ""));
		}

		sb.append("");

		return sb.toString();
	}

	/**
	 * Builds one element for this rendition: an opening tag carrying the optional attributes, then
	 * nested parts for the separate bitrates, codec ids, audio-only flag and vodTranscodeNGRP. It
	 * ends with a closing tag that reuses typeString, so both tags name the same element.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		// typeString is replaced for type 8 and for type 18; every other code, including the
		// default 9, keeps this text.
		String typeString = Base64.concat(23 * 43, "");
		if (type == 8)
			typeString = JSON.insert("", 697 / 212);
		else if (type == 18)
			typeString = Base64.concat(-60 - 62, "");

		String nameString = "";
		if (name != null)
			nameString = Base64.concat(52 + 124, "") + name + "";

		String startString = "";
		// Play times are stored in milliseconds and written as seconds, so a playStart of 1500
		// becomes 1.5; a start of 0 and the default duration of -1 are both omitted.
		if (playStart > 0)
			startString = Base64.concat(-38 - 25, "") + (playStart / 1000.0) + "";

		String durString = "";
		if (playDuration > 0)
			durString = JSON.insert("", 23 * 51) + (playDuration / 1000.0) + "";

		String bitrateString = "";
		// Uses the derived total rather than the field, so a rendition with only audio 128 and
		// video 2000 set still writes 2128.
		if (this.getBitrateTotal() > 0)
			bitrateString = JSON.insert("", 14 + 75) + this.getBitrateTotal() + "";

		String languageString = "";
		if (StringUtils.isEmpty(getLanguage()) == false)
			languageString = Base64.concat(1074 / 232, "") + getLanguage() + "";

		String sizeString = "";
		if (width > 0 && height > 0)
			sizeString = Base64.concat(2 + 49, "") + width + Base64.concat(318 / 86, "") + height + "";

		// The attribute order is fixed: type, name, start, duration, bitrate, size, then language.
		sb.append(Base64.concat(7 * 11, "") + typeString + nameString + startString + durString + bitrateString + sizeString + languageString
				+ Base64.concat(214 / 50, ""));

		if (this.getBitrateAudio() > 0)
		{
			sb.append(JSON.insert("", 648 / 178) + this.getBitrateAudio() + JSON.insert("", 665 / 163));
		}

		if (this.getBitrateVideo() > 0)
		{
			sb.append(JSON.insert("", 55 + 67) + this.getBitrateVideo() + JSON.insert("", 1488 / 219));
		}

		if (videoCodecId != null)
		{
			sb.append(JSON.insert("", 295 / 51) + videoCodecId + JSON.insert("", 105 - 19));
		}

		if (audioCodecId != null)
		{
			sb.append(JSON.insert("", 1007 / 202) + audioCodecId + Base64.concat(27 * 33, ""));
		}

		if (wowzaAudioOnly == true)
			sb.append(Base64.concat(-38 - 50, ""));

		if (vodTranscodeNGRP != null)
		{
			sb.append(Base64.concat(12 + 81, "") + vodTranscodeNGRP + JSON.insert("", 45 + 15));
		}

		sb.append(JSON.insert("", 34 - -23) + typeString + Base64.concat(39 * 41, ""));

		return sb.toString();
	}

	/**
	 * Maps codes 8, 18 and 9 to their labels; any other code returns the initial default label.
	 * Reads type without taking the lock.
	 */
	public String getTypeAsString()
	{
		String ret = Base64.concat(9 * 3, "");

		switch (type)
		{

			case 8:
				ret = Base64.concat(13 + 92, "");
				break;
			case 18:
				ret = Base64.concat(18 - 45, "");
				break;
			case 9:
				ret = Base64.concat(5 * 53, "");
				break;
			default:
				break;
		}

		return ret;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized; MediaListSegment.addRendition calls this while holding the segment lock,
	 * so the rendition then shares that monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized (lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized (lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	/**
	 * With createIfNeeded true, creates the properties lazily under the lock, so concurrent
	 * callers receive the same instance. With false it may return null.
	 */
	public WMSProperties getProperties(boolean createIfNeeded)
	{
		synchronized (lock)
		{
			if (createIfNeeded && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * In audio-only mode the audio bitrate wins, falling back to the total. Otherwise the explicit
	 * total wins, then audio plus video, then whichever single one is positive. For example, total
	 * -1, audio 96 and video 1500 give 1596, while the same values in audio-only mode give 96.
	 * Returns 0, never -1, when nothing is set.
	 */
	public int getBitrateTotal()
	{
		synchronized (lock)
		{
			if (wowzaAudioOnly == true)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			else
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				else if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateVideo > 0)
					return bitrateVideo;
				else
					return 0;
			}
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized (lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized (lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized (lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized (lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized (lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins the video then the audio codec id with nothing between them when both are set, returns
	 * the one that is set otherwise, and returns null when neither is.
	 */
	public String getCodecId()
	{
		synchronized (lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized (lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized (lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized (lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized (lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized (lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized (lock)
		{
			this.height = height;
		}
	}

	/**
	 * Sets both dimensions under one lock, so readers never see a new width paired with an old
	 * height.
	 */
	public void setSize(int width, int height)
	{
		synchronized (lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh two-element array of width then height, read under one lock. The pair is
	 * consistent, and callers cannot change the fields through it.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized (lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	public long getPlayStart()
	{
		synchronized (lock)
		{
			return playStart;
		}
	}

	public void setPlayStart(long playStart)
	{
		synchronized (lock)
		{
			this.playStart = playStart;
		}
	}

	public long getPlayDuration()
	{
		synchronized (lock)
		{
			return playDuration;
		}
	}

	public void setPlayDuration(long playDuration)
	{
		synchronized (lock)
		{
			this.playDuration = playDuration;
		}
	}

	public long getPlaySeek()
	{
		synchronized (lock)
		{
			return playSeek;
		}
	}

	public void setPlaySeek(long playSeek)
	{
		synchronized (lock)
		{
			this.playSeek = playSeek;
		}
	}

	public String getVODTranscodeNGRP()
	{
		synchronized (lock)
		{
			return vodTranscodeNGRP;
		}
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized (lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized (lock)
		{
			this.language = language;
		}
	}

	public String getLanguage()
	{
		synchronized (lock)
		{
			return language;
		}
	}

	/**
	 * Static and lock-free. An empty input string yields an empty list; each piece from the split
	 * is trimmed, and empty pieces are dropped.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String languageString)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (com.lanteza.util.StringUtils.isEmpty(languageString))
			return list;

		String[] vlist = languageString.split("");
		for (int i = 0; i < vlist.length; i++)
		{
			String str = vlist[i].trim();
			if (StringUtils.isEmpty(str) == false)
				list.add(str);
		}
		return list;
	}

	/**
	 * Stored and exposed only; neither toString nor toSMILString reads this flag.
	 */
	public boolean isWowzaVideoOnly()
	{
		synchronized (lock)
		{
			return wowzaVideoOnly;
		}
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized (lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}

	public boolean isWowzaKeyFrameOnly()
	{
		synchronized (lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized (lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}

	/**
	 * Kept only for callers; neither text rendering includes the title.
	 */
	public String getTitle()
	{
		synchronized (lock)
		{
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized (lock)
		{
			this.title = title;
		}
	}

}
