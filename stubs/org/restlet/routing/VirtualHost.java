// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.routing;

import org.restlet.Context;

// router of a component's host
public class VirtualHost extends Router
{
	public VirtualHost(Context context)
	{
		super(context);
	}
}
