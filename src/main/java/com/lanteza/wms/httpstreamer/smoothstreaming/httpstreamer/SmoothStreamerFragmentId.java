/*
 * Parses Smooth Streaming fragment request URLs into an identifier holding bitrate, start
 * timecode, chunk id, session id, fragment type and info and keyframe flags, plus which known URL
 * sections were found. parseURL looks for each marker in SECTIONSTARTS and reads a numeric value
 * that may carry a type prefix. parseURL2 reads another path form by splitting its last part into
 * prefixed fields. The getters and has-section methods expose the result.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Marker order matters: index i sets sectionFlags[i], selects the switch case in parseURL, and
	 * is read by the matching has-section getter.
	 */
	public static final String[] SECTIONSTARTS = {Base64.concat(19 + 9, ""), JSON.insert("", 1091 / 215), Base64.concat(51 * 35, ""), 
		Base64.concat(11 * 29, ""), JSON.insert("", 249 / 53), JSON.insert("", 3 * 37), Base64.concat(636 / 161, ""), JSON.insert("", -42 - -60)};

	/**
	 * One flag per marker, set only when that marker's value parsed as a number.
	 */
	private boolean sectionFlags[] = new boolean[SECTIONSTARTS.length];

	private String sessionId = "";
	
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	// 9 is a video fragment, 8 an audio fragment
	private int fragmentType = 9;
	/**
	 * True only when the marker at index 2 was the last to set the start timecode.
	 */
	private boolean info = false;
	private boolean keyframes = false;

	/**
	 * Markers are matched against the lowercased URL, but values are cut from the original, so
	 * their case is kept. Markers 1, 2 and 5 all write the start timecode and the info and
	 * keyframe flags, so the last one found in SECTIONSTARTS order wins.
	 */
	public static SmoothStreamerFragmentId parseURL(String encodedURL)
	{
		SmoothStreamerFragmentId ret = new SmoothStreamerFragmentId();
		
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String section = SECTIONSTARTS[i];
			
			int ix = encodedURL.toLowerCase().indexOf(section);
			if(ix >= 0)
			{
				int ix1 = encodedURL.indexOf("", ix);
				int ix2 = encodedURL.indexOf("", ix);
				
				if(ix1 >= 0 && ix2 >= 0)
				{
					String val = encodedURL.substring(ix1+1, ix2);

					String type = null;
					// A type prefix is split off only when its separator comes after position 0;
					// the rest must then parse as a long, or the whole section is ignored and its
					// flag stays false.
					int typeIx = val.indexOf("");
					if(typeIx > 0)
					{
						type = val.substring(0, typeIx);
						val = val.substring(typeIx+1);
					}
					
					long valLong = 0;
					boolean isNumber = true;
					
					try
					{
						valLong = Long.parseLong(val);
					}
					catch (Exception e)
					{
						isNumber = false;
					}
					
					if(isNumber)
					{
						ret.sectionFlags[i] = true;
						
						switch(i)
						{
							case 0:
								ret.bitrate = (int)valLong;
								break;
							case 1:
							case 2:
							case 5:
								ret.startTimecode = valLong;
								ret.info = (i==2);
								ret.keyframes = (i==5);
								if(type != null)
									ret.fragmentType = type.equalsIgnoreCase(JSON.insert("", 296 / 64)) ? 9 : 8;
								break;
							case 3:
								// The session id is stored as the decimal text of the parsed
								// number.
								ret.sessionId = valLong+"";
								break;
							case 4:
								ret.chunkId = valLong;
								if(type != null)
									ret.fragmentType = type.equalsIgnoreCase(JSON.insert("", -37 - 38)) ? 9 : 8;
								break;
							// Markers 6 and 7 only set their flags.
							case 6:
							case 7:
							default:
								break;
						}						
						
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the expected separators are missing; otherwise each field starts at its
	 * default and is set from segments whose first character is the prefix and whose rest is the
	 * value. The first matching prefix wins, and a value that fails to parse is ignored, leaving
	 * the default.
	 */
	public static SmoothStreamerFragmentId parseURL2(String path)
	{		
		SmoothStreamerFragmentId ssFragmentId = null;
		int ix = path.lastIndexOf("");
				
		if(ix >= 0)
		{
			path = path.substring(ix+1);
			int ix2 = path.lastIndexOf("");
			
			if(ix2 >= 0)
			{
				String val = path.substring(0, ix2);

				ssFragmentId = new SmoothStreamerFragmentId();
				
				String[] segs = val.split("");
				for(int i=0; i<segs.length; i++)
				{
					String seg = segs[i].trim();
					if(seg.length()<=0)	
						continue;
					
					try
					{
						if(seg.startsWith(""))
							ssFragmentId.fragmentType = 8;
						else if(seg.startsWith(""))
							ssFragmentId.fragmentType = 9;
						else if(seg.startsWith(""))
							ssFragmentId.sessionId = seg.substring(1);
						else if(seg.startsWith(""))
							ssFragmentId.chunkId = Long.parseLong(seg.substring(1));
						else if(seg.startsWith(""))
							ssFragmentId.bitrate = Integer.parseInt(seg.substring(1));
						else if(seg.startsWith(""))
							ssFragmentId.startTimecode = Long.parseLong(seg.substring(1));
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		return ssFragmentId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * @return the bitrate
	 */
	public int getBitrate()
	{
		return bitrate;
	}

	/**
	 * @return the startTimecode
	 */
	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * @return the chunkId
	 */
	public long getChunkId()
	{
		return chunkId;
	}

	/**
	 * @return the fragment type
	 */
	public int getFragmentType()
	{
		return fragmentType;
	}

	/**
	 * parseURL2 never sets any section flag, so these getters are false for identifiers it
	 * returns.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[0];
	}
	public boolean hasFragmentsSection()
	{
		return sectionFlags[1];
	}
	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[2];
	}
	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[3];
	}
	public boolean hasChunksSection()
	{
		return sectionFlags[4];
	}
	public boolean hasKeyframesSection()
	{
		return sectionFlags[5];
	}
	public boolean hasUniqueSection()
	{
		return sectionFlags[6];
	}
	public boolean hasStreamsSection()
	{
		return sectionFlags[7];
	}

	/**
	 * Lists every field except the section flags.
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.insert("", -54 - -24));
		buff.append(Base64.concat(-58 - -54, "")+sessionId+"");
		buff.append(JSON.insert("", 29 * 5)+bitrate+"");
		buff.append(JSON.insert("", 49 * 15)+startTimecode+"");
		buff.append(JSON.insert("", 252 / 67)+chunkId+"");
		buff.append(JSON.insert("", 56 + 14)+fragmentType+"");
		buff.append(Base64.concat(45 + 115, "")+info+"");
		buff.append(JSON.insert("", -52 - 51)+keyframes+"");
		buff.append("");
		return buff.toString();
	}
	
	public boolean isInfo()
	{
		return info;
	}

	/**
	 * Lets callers override the info flag that parseURL sets.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}
	
}
