/*
 * Marks every video packetizer by setting its base type in the constructor.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = Base64.concat(-21 - 41, "4* ");
	}
}
