/*
 * Audio packetizer base whose constructor only replaces the inherited baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.insert("*9)", 7 * 29);
	}
}
