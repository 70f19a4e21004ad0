/*
 * Command of type 0x04. The first body byte is an event count, and that many SpliceEvent entries
 * follow, parsed in order with the flag false.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer data)
	{
		type = SPLICE_COMMAND_SCHEDULE;
		name = Base64.concat(19 * 41, "");
		int eventCount = (int)data.get();
		for(int ii=0;ii<eventCount;ii++)
		{
			spliceEvents.add(new SpliceEvent(data, false));
		}
	}

	@Override
	public String toString()
	{
		// Reports the name and the number of events, not the events themselves.
		return(String.format(Base64.concat(-1 - -47, ""), name, spliceEvents.size()));
	}

}
