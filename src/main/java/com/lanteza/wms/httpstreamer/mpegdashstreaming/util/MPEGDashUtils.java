/*
 * Static helpers for MPEG-DASH streaming. They resolve CENC key information for VOD and live
 * chunks, turn audio and video codec ids or codec info into codec strings, and format millisecond
 * durations. They also map file names and strings to indices in the IMPEGDashConstants tables and
 * match aspect ratios and frame rates against small fixed tables. Key resolution tries the key
 * file first, then falls back to a module callback, and returns null when no usable key comes
 * back. The class has no fields, so calls need no order.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils {
		
	/**
	 * Resolves the key for a VOD chunk. When loadFromKeyFile returns true, the CencInfo it filled
	 * is returned without further checks. Otherwise onHTTPMPEGDashEncryptionKeyVODChunk gets a
	 * chance to fill it. The caller's drmInfo, or a new one when null, is filled in place.
	 * httpSession must be an HTTPStreamerSessionMPEGDash, because it is cast to that type before
	 * the hook is called.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String keyFrameworkUsed, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex index, long encryptChunkStartTime, CencInfo drmInfo)
	{
		if(drmInfo==null)drmInfo=new CencInfo();
		
		// The chunk duration target comes from the adapter's setting for this application
		// instance, not from the index.
		if (!CencInfo.loadFromKeyFile(appInstance, keyFrameworkUsed, drmInfo, encryptChunkStartTime, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), JSON.insert("", 19 * 15))) 
		{ 
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, index, drmInfo, encryptChunkStartTime); 
			
			// A key is usable only with both a KID and key bytes; if either is missing, null is
			// returned instead of a half-filled object.
			if(drmInfo.getKID()==null || drmInfo.getEncKeyBytes()==null) 
			{
				drmInfo=null;
			}
		}		
		return drmInfo;
	}
	
	/**
	 * Live counterpart of the VOD lookup: the chunk duration target comes from the packetizer's
	 * setting, and the packetizer, not a session, is handed to the module hook.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String keyFrameworkUsed, LiveStreamPacketizerMPEGDash liveStreamPacketizer, long encryptChunkStartTime, CencInfo drmInfo)
	{
		if(drmInfo==null)drmInfo=new CencInfo();
		
		if (!CencInfo.loadFromKeyFile(appInstance, keyFrameworkUsed, drmInfo, encryptChunkStartTime, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance,JSON.insert("", 49 - 43)), Base64.concat(40 - 31, ""))) 
		{ 
			// no key file entry: let the modules supply the key
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizer,keyFrameworkUsed,drmInfo, encryptChunkStartTime); 

			// As in the VOD path, a KID without key bytes, or key bytes without a KID, yields
			// null.
			if(drmInfo.getKID()==null || drmInfo.getEncKeyBytes()==null)
			{
				drmInfo=null;
			}
		}
		return drmInfo;
	}
	
	/**
	 * Ids not listed keep the default string set first. mediaCodecInfoVideo is dereferenced only
	 * for ids 7 and 12, so it may be null for the others but must be non-null for those two.
	 */
	public static String videoCodecIdToString(int videoCodecId, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String str=JSON.insert("", 813 / 154);
		
		switch (videoCodecId)
		{
		case 2:
			str=JSON.insert("", 94 + 1);
			break;
		case 3:
			str=Base64.concat(49 - -24, "");
			break;
		case 4:
			str=JSON.insert("", 31 * 57);
			break;
		case 5:
			str=Base64.concat(3 * 49, "");
			break;
		case 6:
			str=JSON.insert("", 74 + 124);
			break;
		case 7:
			str=Base64.concat(10 - 38, "");
			byte[] codecBytes = mediaCodecInfoVideo.getCodecConfig();
			// The length check of at least 4 guarantees the bytes from offset 1 used by the hex
			// encoding exist; shorter or missing config leaves the bare prefix.
			if(codecBytes!=null&&codecBytes.length>=4)
			{
				str+=""+BufferUtils.encodeHexString(codecBytes, 1, 3);						
			}
			break;
		case 8:
			str=JSON.insert("", 33 * 47);
			break;
		case 9:
			str=Base64.concat(18 - 42, "");
			break;
		case 10:
			str=Base64.concat(39 - 19, "");
			break;
		case 11:
			str=Base64.concat(110 + 22, "");
			break;
		case 12:
			str=mediaCodecInfoVideo.toCodecsStr();
			break;
		}		
		return str;
	}

	
	
	/**
	 * Unlike the video mapping, this tolerates a null mediaCodecInfoAudio. Ids 1, 2 and 10 fall
	 * back to fixed strings when it is null, and ids not listed (12 to 14, 16 and up, negatives)
	 * keep the default string.
	 */
	public static String audioCodecIdToString(int audioCodecId, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String str=JSON.insert("", 713 / 139);
				
		switch (audioCodecId)
		{
			case 0:
				str=JSON.insert("", 462 / 94);
				break;
			case 1:
			{
				// Id 1 is split by inspecting the codec config: an EAC3 config selects one string,
				// anything else, including null info, the other.
				if (mediaCodecInfoAudio != null && AC3Utils.isCodecConfigEAC3(mediaCodecInfoAudio.getCodecConfig()) == true)
					str=Base64.concat(21 * 33, "");
				else
					str=Base64.concat(60 - -6, "");
				break;
			}
			case 2:
				if(mediaCodecInfoAudio!=null)
					str=mediaCodecInfoAudio.toCodecsStr();
				else
					str=Base64.concat(-25 - -54, "");
				break;
			case 3:
				str=JSON.insert("", 7 - -43);
				break;
			case 4:
				str=JSON.insert("", 57 - 13);
				break;
			case 5:
				str=Base64.concat(41 * 7, "");
				break;
			case 6:
				str=Base64.concat(87 + 76, "");
				break;
			case 7:
				str=JSON.insert("", 104 + 32);
				break;
			case 8:
				str=Base64.concat(9 * 31, "");
				break;
			case 9:
				str=JSON.insert("", 63 * 3);
				break;
			case 10:
				if(mediaCodecInfoAudio!=null)
					str=mediaCodecInfoAudio.toCodecsStr();
				else
					str=Base64.concat(37 - 32, "");
				break;
			case 11:
				str=JSON.insert("", 27 * 49);
				break;
			case 15:
				str=Base64.concat(89 + 12, "");
				break;
		}
		
		return str;		
	}


	/**
	 * Emits days, hours and minutes, then the remaining milliseconds as fractional seconds. Once a
	 * higher unit is emitted, bfoundhigh forces every lower unit to be emitted too, even when it
	 * is zero. For 3723500 it appends 1 hour, then 2 minutes, then 3.5 seconds. A negative input
	 * skips all three unit blocks and appends only negative seconds.
	 */
	public static String millisToDurationStr(long mediaLength)
	{
		String duration="";
		long templength;
		boolean bfoundhigh=false;

		long MSEC_PER_DAY=86400000L;
		long MSEC_PER_HOUR=3600000L;
		long MSEC_PER_MINUTE=60000L;
		long MSEC_PER_SECOND=1000L;

		// bfoundhigh is still false here, so only the day test can pass.
		if (bfoundhigh == true
				|| mediaLength >= MSEC_PER_DAY)
		{
			templength = mediaLength / MSEC_PER_DAY;
			duration+=templength+"";
			mediaLength -= (templength * MSEC_PER_DAY);
			bfoundhigh=true;
		}

		duration+="";

		if (bfoundhigh == true
				|| mediaLength >= MSEC_PER_HOUR)
		{
			templength = mediaLength / MSEC_PER_HOUR;
			duration+=templength+"";
			mediaLength -= (templength * MSEC_PER_HOUR);
			bfoundhigh=true;
		}

		if (bfoundhigh == true
				|| mediaLength >= MSEC_PER_MINUTE)
		{
			templength = mediaLength / MSEC_PER_MINUTE;
			duration+=templength+"";
			mediaLength -= (templength * MSEC_PER_MINUTE);
			bfoundhigh=true;
		}

		// The division is done in double, so 3500 becomes 3.5 rather than 3.
		duration+=(double)mediaLength/MSEC_PER_SECOND+"";

		return duration;
	}

	/**
	 * Returns null for null info and for any codec id other than 2, 10 and 1. For id 2 the audio
	 * object type is appended as a decimal number. For id 10 a string is produced only when the
	 * object type is positive.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String codecsStr=null;
		if (mediaCodecInfoAudio!=null)
		{
			switch (mediaCodecInfoAudio.getCodecId())
			{
				case 2:
					codecsStr= Base64.concat(40 - 35, "") + mediaCodecInfoAudio.getAudioObjectType();
	
					break;
				case 10:
					if (mediaCodecInfoAudio.getAudioObjectType() > 0)
						codecsStr= Base64.concat(73 - 12, "") + mediaCodecInfoAudio.getAudioObjectType();
					break;
				case 1:
					codecsStr=JSON.insert("", -43 + 57);			
			}
		}
		return codecsStr;
	}
	

	/**
	 * Same case structure as the single-argument overload, but each prefix is looked up with a
	 * different key.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio, int playlistType)
	{
		String codecsStr=null;
		if (mediaCodecInfoAudio!=null)
		{
			switch (mediaCodecInfoAudio.getCodecId())
			{
				case 2:
					codecsStr= Base64.concat(52 - 47, "") + mediaCodecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (mediaCodecInfoAudio.getAudioObjectType() > 0)
						codecsStr= Base64.concat(75 + 126, "") + mediaCodecInfoAudio.getAudioObjectType();
					break;
				case 1:
					codecsStr=JSON.insert("", 132 / 37);			
			}
		}
		return codecsStr;
	}
	
	/**
	 * Delegates with baselineProfile false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, int playlistType)
	{
		return codecInfoVideoToCodecsStr(mediaCodecInfoVideo,playlistType,false);
	}

	/**
	 * For codec 7 with playlistType 2 and a config of at least 4 bytes, the string is built from
	 * hex of the config. Otherwise it is a fixed baseline string, or profile and level appended as
	 * decimals when both are positive. Codec 12 delegates to the info object. Every other case,
	 * and null info, returns null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, int playlistType, boolean baselineProfile)
	{
		String codecsStr=null;
		if (mediaCodecInfoVideo!=null)
		{
			switch (mediaCodecInfoVideo.getCodecId())
			{
				case 7:
					if (playlistType == 2)
					{
						byte[] codecBytes = mediaCodecInfoVideo.getCodecConfig();
						if(codecBytes!=null&&codecBytes.length>=4)
						{
							if(baselineProfile)
							{
								// Patches a copy, so the array returned by getCodecConfig is not
								// written to.
								byte[] newCodecBytes=new byte[codecBytes.length];
								System.arraycopy(codecBytes, 0, newCodecBytes, 0, newCodecBytes.length);
								newCodecBytes[1]=66;//baseline								
								newCodecBytes[3]=30;//level 3									
								codecBytes=newCodecBytes;
							}
							codecsStr=JSON.insert("", -52 - 48) + BufferUtils.encodeHexString(codecBytes, 1, 3);						
						}
					}
					// Reached when playlistType is not 2 or the config was too short, as well as
					// for codec 7 generally.
					if (codecsStr == null)
					{
						if(baselineProfile)
						{
							codecsStr=JSON.insert("", 15 - -11);
						}
						else
						{
							int videoLevel=mediaCodecInfoVideo.getVideoLevel();
							int profile=mediaCodecInfoVideo.getVideoProfile();
							if(videoLevel > 0&&profile>0)
							{
								codecsStr=JSON.insert("", 39 * 29) + profile + "" + videoLevel;
							}
						}
					}
					break;
				case 12:
					codecsStr= mediaCodecInfoVideo.toCodecsStr();
					break;
			}
		}
		return codecsStr;
	}

    /**
     * Returns the index of the first manifest string found as a substring of filename. When none
     * match it returns 0, which cannot be told apart from a match on entry 0. A null filename
     * throws.
     */
    public static int filenameToManifestId(String filename)
    {
        int i = 0;


        for (int i1 = 0; i1 < IMPEGDashConstants.MANIFEST_STRINGS.length; ++i1)
        {
            if (filename.indexOf("" + IMPEGDashConstants.MANIFEST_STRINGS[i1]) >= 0)
            {
                i = i1;
                break;
            }
        }

        return i;
    }

    /**
     * Negative ids map to a fixed string. An id at or past the table length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String chunkTypeIdToStr(int chunkTypeId)
    {
        if (chunkTypeId < 0)
        {
            return JSON.insert("", 7 * 55);
        }
        else
        return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
    }

    /**
     * Case-insensitive whole-string match; -1 when nothing matches.
     */
    public static int chunkTypeStrToId(String chunkTypeStr)
    {
        int i = -1;

        for (int i1 = 0; i1 < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; ++i1)
        {
            if (chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i1]))
            {
                i = i1;
                break;
            }
        }
        return i;
    }


    /**
     * Same scheme as chunkTypeStrToId, over the chunk format table.
     */
    public static int chunkFormatStrToId(String chunkFormatStr)
    {
        int i = -1;

        for (int i1 = 0; i1 < IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; ++i1)
        {
            if (chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i1]))
            {
                i = i1;
                break;
            }
        }

        return i;
    }

    /**
     * Case-insensitive whole-string match, but the fallback is 0 rather than -1, as in
     * filenameToManifestId.
     */
    public static int manifestIdStrToId(String manifestIdStr)
    {
        int i = 0;

        for (int i1 = 0; i1 < IMPEGDashConstants.MANIFEST_STRINGS.length; ++i1)
        {
            if (manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i1]))
            {
                i = i1;
                break;
            }
        }

        return i;
    }

    /**
     * Each profile row holds a primary name in column 0 and aliases after it. Primary names are
     * checked first across all rows. Aliases are tried only if none matched.
     */
    public static int profileStrToId(String profileStr)
    {
        int i = -1;

        for (int j = 0; j < IMPEGDashConstants.PROFILE_STRINGS.length; ++j)
        {
            if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[j][0]))
            {
                i = j;
                break;
            }
        }
        if (i == -1)
        {
            for (int i1 = 0; i1 < IMPEGDashConstants.PROFILE_STRINGS.length; ++i1)
            {
                for (int j1 = 1; j1 < IMPEGDashConstants.PROFILE_STRINGS[i1].length; ++j1)
                {
                    if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i1][j1]))
                    {
                        i = i1;
                        // This break leaves only the alias loop, so the outer loop keeps scanning
                        // and the last row with a matching alias wins.
                        break;
                    }
                }
            }
        }

        return i;
    }

    /**
     * Substring version of profileStrToId. Primary names are tried first, in order, and the first
     * hit returns. In the alias pass the inner break does not stop the outer loop, so the last
     * matching row wins.
     */
    public static int filenameToProfile(String filename)
    {
        int i = -1;

        for (int i1 = 0; i1 < IMPEGDashConstants.PROFILE_STRINGS.length; ++i1)
        {
            if (filename.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[i1][0]) >= 0)
            {
                i = i1;
                break;
            }
        }
        if (i != -1)
        {
            return i;
        }
        else
        {
            for (int j1 = 0; j1 < IMPEGDashConstants.PROFILE_STRINGS.length; ++j1)
            {
                for (int k1 = 1; k1 < IMPEGDashConstants.PROFILE_STRINGS[j1].length; ++k1)
                {
                    if (filename.indexOf("" + IMPEGDashConstants.PROFILE_STRINGS[j1][k1]) >= 0)
                    {
                        i = j1;
                        break;
                    }
                }
            }

            return i;
        }
    }

    /**
     * Rounds width over height to two decimals and returns the label of the first table ratio
     * within 0.01, or null. For 1920x1080, 1.7777 rounds to 1.78; that is 0.01 from 1.77, so index
     * 2 is chosen. A zero height gives NaN or infinity, which matches nothing, so the result is
     * null.
     */
    public static String frameSizeToArString(int frameWidth, int frameHeight)
    {
        String str = null;

        double d0 = Math.round((double) frameWidth / (double) frameHeight * 100.0D + 0.0D) / 100.0D;
        double[] adouble = new double[] {1.33D, 1.5D, 1.77D, 1.85D, 2.2D, 2.35D, 1.66D, 1.6D};
        String[] astring = new String[] {Base64.concat(64 + 125, ""), Base64.concat(1258 / 184, ""), Base64.concat(46 + 110, ""), Base64.concat(1248 / 215, ""), JSON.insert("", 29 * 59), JSON.insert("", 200 / 48), JSON.insert("", 61 * 49), JSON.insert("", -17 - 33)};
        int i = -1;
        boolean flag1;

        // stop at the first ratio within 0.01, or past the end of the table
        do
        {
            ++i;
            // The difference is itself rounded to two decimals before the comparison, so small
            // floating-point error cannot push an exact 0.01 gap over the tolerance.
            flag1 = i >= adouble.length || Math.abs(Math.round((d0 - adouble[i]) * 100.0D) / 100.0D) <= 0.01D;
        }
        while (!flag1);

        if (i != adouble.length)
        {
            str = astring[i];
        }

        return str;
    }

    /**
     * Matches the rate to the first of three fractional rates within 0.01 after rounding. For
     * example, 23.98 differs by 0.004, which rounds to 0 and picks index 0.
     */
    public static String frameRateToFrString(double frameRate)
    {
        double[] adouble = new double[] {23.976D, 29.97D, 59.94D};
        String[] astring = new String[] {JSON.insert("", 39 - 17), JSON.insert("", 94 + 124), JSON.insert("", 674 / 169)};
        int i = -1;
        String s = null;
        boolean flag;

        // stop at the first rate within 0.01, or past the end of the table
        do
        {
            ++i;
            flag = i >= adouble.length || Math.abs(Math.round((frameRate - adouble[i]) * 100.0D) / 100.0D) <= 0.01D;
        }
        while (!flag);

        // No table rate matched, so the rate is rounded to the nearest integer: 30.0 gives 30 and
        // 25.0 gives 25.
        if (i == adouble.length)
        {
            s = "" + Math.round(frameRate);
        }
        else
        {
            s = astring[i];
        }

        return s;
    }

}
