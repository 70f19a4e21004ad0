/*
 * Data track settings for a destination; it keeps only the back-reference to its destination and
 * always renders the same fixed text from toString.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{

	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.insert("", 43 + 38));
		
		return sb.toString();
	}

}
