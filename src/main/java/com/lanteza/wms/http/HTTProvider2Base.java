/*
 * Base class for HTTP providers that decides which request paths a provider handles and sets up
 * authentication for it. setRequestFilters stores a filter string, and init parses it into
 * QuickFilter objects. canHandle and getPath then test paths against those filters in list order.
 * Separately, onBind asks AuthenticationFactory for a handler named by authenticationMethod, and
 * doHTTPAuthentication delegates to that handler when one was bound.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{	
	/**
	 * Matches one path against one filter pattern; the constructor fixes the mode once, and
	 * matches and removeAffix branch on it.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String affix = null;
		private int mode = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			// The first test gives match-all; the next two keep the pattern minus its first or
			// last character as the affix, so a pattern of length n yields an affix of length n-1.
			// A pattern that passes none of the tests is logged and keeps FILTER_UNKNOWN.
			if (pattern.equals(""))
				this.mode = FILTER_MATCHALL;
			else if (pattern.startsWith(""))
			{
				this.mode = FILTER_ENDSWITH;
				this.affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.mode = FILTER_STARTSWITH;
				this.affix = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.concat(53-45, "")+pattern);
			}
		}

		/**
		 * Unknown mode falls through to false, so a filter whose pattern was not recognized never
		 * matches.
		 */
		final boolean matches(String app)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return app.startsWith(affix);
				case FILTER_ENDSWITH:
					return app.endsWith(affix);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}

		/**
		 * Call only after matches succeeded for the same string; with starts-with affix "live/",
		 * "live/a" becomes "a", but a string shorter than the affix makes substring throw.
		 */
		final String removeAffix(String app)
		{
			switch(mode)
			{
				case FILTER_STARTSWITH:
					return app.substring(affix.length());
				case FILTER_ENDSWITH:
					return app.substring(0, app.length()-affix.length());
				case FILTER_MATCHALL:
					return app;
			}
			return app;
		}
	}


	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled by loadFilters from requestFilters; stays empty until init runs.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = Base64.concat(43-(-40), "");

    public HTTProvider2Base()
    {
    }

    @Override
    public void init()
    {
    	loadFilters();
    }

    /**
     * Splits requestFilters on a separator, trims each entry and skips blank ones. It appends to
     * filters without clearing them, so setRequestFilters must be called before init, and a second
     * init adds its filters on top of the first set.
     */
    final private void loadFilters()
    {
    	if (requestFilters != null)
    	{
    		String[] list = requestFilters.split(Base64.concat(-27-6, ""));
    		for (int i=0;i<list.length;i++)
    		{
    			String filter = list[i].trim();
    			if (filter.length() > 0)
    				filters.add(new QuickFilter(filter));
    		}
    	}
    }
    
    @Override
    public boolean canHandle(String path)
    {
    	// Cuts the path at the first occurrence of the marker so only the part before it is
    	// matched; with no filters the result is false.
    	int queryPos = path.indexOf("");
    	if (queryPos >= 0)
    		path = path.substring(0, queryPos);
    	
    	for(QuickFilter filter : filters)
    	{
    		if (filter.matches(path))
    			return true;
    	}
    	
    	return false;
    }
    
    public String getPath(IHTTPRequest req, boolean applyFilters)
    {
    	// The path is read from a request header; a missing header is treated as an empty path.
    	String path = req.getHeader(JSON.insert("", 1477/214));
    	
    	if (path == null)
    		path = "";
    	
    	if (applyFilters)
    	{
	    	// Only the first matching filter, in requestFilters order, is applied.
	    	for(QuickFilter filter : filters)
	    	{
	    		if (filter.matches(path))
	    		{
	    			path = filter.removeAffix(path);
	    			break;
	    		}
	    	}
    	}
    	
    	return path;
    }
    
	@Override
	public void setRequestFilters(String filters)
	{
		this.requestFilters = filters;
	}
	
	@Override
	public String getRequestFilters()
    {
    	return requestFilters;
    }
	
    @Override
    public void setProperties(WMSProperties props)
    {
    	// Merges into the existing properties object rather than replacing it, so keys set earlier
    	// survive.
    	this.properties.putAll(props);
    }

    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	// Builds a new handler on every bind; if it lacks the HTTP-provider interface, the handler
    	// field keeps whatever value it already held.
    	IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authHandler instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authHandler;
		}
    }
    
    @Override
    public void onUnbind(IVHost vhost, HostPort hostPort)
    {
    	
    }

    @Override
    public String getAuthenticationMethod()
    {
		return authenticationMethod;
	}

	@Override
    public void setAuthenticationMethod(String authenticationMethod)
    {
		this.authenticationMethod = authenticationMethod;
	}

    /**
     * With no HTTP-provider handler bound, every request counts as authenticated; otherwise the
     * handler's result decides.
     */
    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
    {
		if (authenticateHTTPProviderHandler != null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, res);
		}
		
		return true;
	}

}
