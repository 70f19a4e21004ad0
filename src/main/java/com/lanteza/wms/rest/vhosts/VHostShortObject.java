package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

// entry of the virtual host list
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
		super();
	}

	/**
	 * restLocation is the entry's REST path. loadObject builds it as the list URL plus "/" plus
	 * the name.
	 */
	public VHostShortObject(String name, String restLocation)
	{
		super(name, restLocation);
	}
}
