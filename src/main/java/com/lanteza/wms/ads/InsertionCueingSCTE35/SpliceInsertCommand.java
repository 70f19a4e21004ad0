/*
 * Command of type 0x05 whose body is a single SpliceEvent, parsed with its flag true (the schedule
 * command passes false).
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent	event	= null;

	public SpliceInsertCommand(ByteBuffer data)
	{
		type = SPLICE_COMMAND_INSERT;
		name = Base64.concat(-58 - -12, "");
		event = new SpliceEvent(data, true);
	}

	@Override
	public String toString()
	{
		return(String.format(Base64.concat(109 + 15, ""), name, event.toString()));
	}

}
