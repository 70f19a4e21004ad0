/*
 * Command of type 0x00 with no body; toString shows only the name and leaves out the type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		type = SPLICE_COMMAND_NULL;
		name = Base64.concat(15 - 2, "");
	}

	@Override
	public String toString()
	{
		return(name);
	}
}
