/*
 * Holds three long values, each -1 unless set through the three-argument constructor, and formats
 * all three in `toString`.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{		
	}
	
	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;		
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.concat(10 + 17, ""), Long.valueOf(a), Long.valueOf(v), Long.valueOf(d));
	}

}
