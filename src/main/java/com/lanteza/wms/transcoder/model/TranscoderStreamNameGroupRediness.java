/*
 * Collects which rendition details are still missing across the members of a name group. Members
 * only set these flags, and isReady and isBitrateAvailable read them to decide whether the group
 * can be sent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness 
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	@Override
	public String toString()
	{
		return  JSON.insert("", 117 + 5)+bitrateMissing + Base64.concat(-23 - 60, "")+videoCodecIdMissing + JSON.insert("", 8 - -37)+audioCodecIdMissing + Base64.concat(380 / 120, "") + sizeMissing;
	}

	final boolean isReady()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}
	
	final boolean isBitrateAvailable()
	{
		return !bitrateMissing;
	}

}
