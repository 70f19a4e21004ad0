/*
 * Command of type 0x06 whose body is one SpliceTime read from the start of the command data;
 * toString appends that time after the name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
	public SpliceTime	time	= null;

	public SpliceTimeSignalCommand(ByteBuffer data)
	{
		type = SPLICE_COMMAND_TIME_SIGNAL;
		name = Base64.concat(75 + 39, "");
		time = new SpliceTime(data);
	}

	@Override
	public String toString()
	{
		return(name + Base64.concat(778 / 183, "") + time.toString());
	}

}
