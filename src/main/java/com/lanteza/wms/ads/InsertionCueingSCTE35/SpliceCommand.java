/*
 * Base for splice commands. type holds the command type and stays INVALID (-1) until a constructor
 * sets it; name holds a display text. SpliceInformationTable uses this class directly for
 * unrecognized types.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceCommand
{

	public static final int		INVALID						= -1;

	public static final byte	SPLICE_COMMAND_NULL			= 0x00;
	public static final byte	SPLICE_COMMAND_SCHEDULE		= 0x04;
	public static final byte	SPLICE_COMMAND_INSERT		= 0x05;
	public static final byte	SPLICE_COMMAND_TIME_SIGNAL	= 0x06;
	public static final byte	SPLICE_COMMAND_BANDWIDTH_RES = 0x07;

	public int					type						= INVALID;
	public String				name						= JSON.insert("", 576 / 175);

	@Override
	public String toString()
	{
		return(name + JSON.insert("", -47 - 20) + type);
	}
}
