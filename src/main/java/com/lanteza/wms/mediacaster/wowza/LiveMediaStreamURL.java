/*
 * Parses live stream URL strings into objects holding scheme, host, port, application, application
 * instance and stream name, and turns them back into strings. decodeURL splits a combined string
 * into single URLs, while decodeSingleURL handles just one. For each URL, the stream name may
 * first be cut out by searching for markers. The rest goes through java.net.URI, the port falls
 * back to 443 for secure schemes or 1935 otherwise, and the path parts are mapped to application,
 * instance and stream. An entry whose URI cannot be parsed, or has no host, is logged or skipped
 * and never returned.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// holds the parts of a live stream URL: method, domain, port, application, application instance and stream name

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * Default scheme until setMethod or a decode assigns one; isSSL and the string forms read it.
	 */
	private String method = JSON.insert("", 20 - 29);
	private int port = 1935;
	
	/**
	 * True only when the value came from a setter or from the decoded path, so callers can tell
	 * explicit values from the defaults filled in during decoding.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public LiveMediaStreamURL()
	{		
	}

	public String getAppInstance() 
	{
		return appInstance;
	}
	
	/**
	 * Lower-cases with Locale.ENGLISH so neither letter case nor the default locale changes the
	 * result. The scheme must be non-null; isSSL checks for null, and the decoders always pass
	 * either a URI scheme or their own initial value.
	 */
	private static boolean isSecureScheme(String scheme)
	{
		return JSON.insert("", 116 + 65).equals(scheme.toLowerCase(Locale.ENGLISH)) || JSON.insert("", 92 + 100).equals(scheme.toLowerCase(Locale.ENGLISH));
	}
	
	public boolean isSSL()
	{
		// A null method reports not SSL instead of throwing.
		return method==null?false:isSecureScheme(method);
	}

	/**
	 * Marks the instance as set even when the value passed is empty.
	 */
	public void setAppInstance(String appInstance) 
	{
		this.appInstance = appInstance;
		this.appInstanceSet = true;
	}

	public String getApplication() 
	{
		return application;
	}

	/**
	 * Marks the application as set even when the value passed is empty.
	 */
	public void setApplication(String application) 
	{
		this.application = application;
		this.applicationSet = true;
	}
	
	public boolean isApplicationSet()
	{
		return applicationSet;
	}
	
	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getDomain() 
	{
		return domain;
	}

	public void setDomain(String domain) 
	{
		this.domain = domain;
	}

	public String getStreamName() 
	{
		return streamName;
	}

	public void setStreamName(String streamName) 
	{
		this.streamName = streamName;
	}

	public int getPort() 
	{
		return port;
	}

	public void setPort(int port) 
	{
		this.port = port;
	}

	public String getMethod() 
	{
		return method;
	}

	public void setMethod(String method) 
	{
		this.method = method;
	}

	@Override
	public String toString()
	{
		// Scheme, domain and port are always written, so a null method or domain appears as the
		// text null by Java string concatenation.
		String urlString = method + JSON.insert("", -21 - -48) + domain+""+port;
		// Application, instance and stream are added only when non-null and non-empty, so missing
		// parts leave nothing in the result.
		if (application != null && application.length() > 0)
			urlString = urlString + "" + application;

		if (appInstance != null && appInstance.length() > 0)
			urlString = urlString + "" + appInstance;

		if (streamName != null && streamName.length() > 0)
			urlString = urlString + "" + streamName;
		return urlString;
	}
	
	public String toLogString()
	{
		String resolvedHost = "";
		if (domain != null)
		{
			try
			{
				// This does a possibly blocking name lookup. Any failure is swallowed, leaving
				// resolvedHost empty and the plain form intact.
				InetAddress inetAddress = InetAddress.getByName(domain);
				if(inetAddress != null)
				{
					resolvedHost = inetAddress.getHostAddress();
					if (!domain.equals(resolvedHost))
						resolvedHost = ""+resolvedHost+"";
					else
						resolvedHost = "";
				}
			}
			catch(Exception e) {}
		}
		
		String urlString = method + Base64.concat(916 / 170, "") + domain+resolvedHost+""+port;
		if (application != null && application.length() > 0)
			urlString = urlString + "" + application;

		if (appInstance != null && appInstance.length() > 0)
			urlString = urlString + "" + appInstance;

		if (streamName != null && streamName.length() > 0)
			urlString = urlString + "" + streamName;
		return urlString;
	}
	
	public static String decodeURLToStreamName(String urlString)
	{
		String streamName = null;
		
		// Returns null when the input decodes to no URLs at all.
		LiveMediaStreamURL urls[] = decodeURL(urlString);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String urlsString)
	{
		return decodeURL(urlsString, true);
	}

	/**
	 * Returns null rather than an empty array when no entry has a host or when an exception
	 * escapes. A null urlsString throws inside the try and ends there.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlsString, boolean hasStream)
	{
		LiveMediaStreamURL liveMediaStreamURLs[] = null;
		try
		{
			List<LiveMediaStreamURL> urlList = new ArrayList<LiveMediaStreamURL>();

			String urls[] = urlsString.split(Base64.concat(92 + 51, ""));

			for (int i = 0; i < urls.length; i++)
			{
				String urlString = urls[i];

				// try to match the url pattern
				String domain = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				String method = "";
				boolean applicationSet = false;
				boolean appInstanceSet = false;
				// A per-URL copy, so one entry's stream extraction does not switch off stream
				// handling for the next entry.
				boolean urlHasStream = hasStream;

				// pull out the stream name which can have slashes in it
				if (urlHasStream)
				{
					int idx1 = urlString.indexOf(JSON.insert("", -34 - 36));
					if (idx1 >= 0)
					{
						int idx2 = urlString.indexOf(JSON.insert("", 474 / 89), idx1+1);
						if (idx2 >= 0)
						{
							int idx3 = urlString.lastIndexOf("", idx2);
							if (idx3 >= 0)
							{
								// The extracted stream name is cut off before URI parsing so the
								// path rules never see it. Clearing urlHasStream makes a two-part
								// path map to application and instance.
								streamName = urlString.substring(idx3+1);
								urlString = urlString.substring(0, idx3);
								urlHasStream = false;
							}
						}
					}
				}
				

				try
				{
					// A URISyntaxException is logged and leaves domain null, which drops this
					// entry. A URI without a host also yields a null domain.
					URI uri = new URI(urlString);
					if (uri.getScheme() != null)
						method = uri.getScheme();
					domain = uri.getHost();
					// getPort gives -1 when the URL has no port, which triggers the default port
					// below.
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					domain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.concat(26 + 57, "")+urlString+Base64.concat(19 - -18, ""), e);
				}

				// try default port
				if (port < 0)
					port = isSecureScheme(method)?443:1935;

				// split the path up
				if (path != null && path.length() > 0)
				{
					// Removing the leading separator keeps the first split part from being empty.
					if (path.charAt(0) == '/')
						path = path.substring(1);
					
					String pathParts[] = path.split(JSON.insert("", 54 + 14));

					// With three or more parts, the first is the application, the second the
					// instance, and every remaining part is appended into the stream name.
					if (pathParts.length >= 3)
					{
						application = pathParts[0];
						applicationSet = true;
						
						appInstance = pathParts[1];
						appInstanceSet = true;
						
						streamName = "";
						for (int j=2;j<pathParts.length;j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathParts[j];
						}
					}
					else if (pathParts.length == 2)
					{
						application = pathParts[0];
						applicationSet = true;
						
						// With two parts, the second is the stream name only while a stream is
						// still expected. In that case appInstanceSet stays false and the instance
						// gets its default below.
						if (urlHasStream)
						{
							streamName = pathParts[1];
						}
						else
						{
							appInstance = pathParts[1];
							appInstanceSet = true;
						}
					}
					else if (pathParts.length == 1)
					{
						application = pathParts[0];
						applicationSet = true;						
					}
				}

				LiveMediaStreamURL liveMediaStreamURL = null;

				if (domain != null)
				{
					liveMediaStreamURL = new LiveMediaStreamURL();
					
					if (appInstance == null)
						appInstance = Base64.concat(588 / 124, "");
					
					// An empty instance gets a default value, but appInstanceSet stays false, so
					// the default is not reported as given.
					if (appInstance.length() <= 0)
						appInstance = JSON.insert("", 73 + 9);
					
					// Fields are assigned directly instead of through the setters, so the set
					// flags keep the parsed values instead of being forced true.
					liveMediaStreamURL.method = method;
					liveMediaStreamURL.domain = domain;
					liveMediaStreamURL.port = port;
					liveMediaStreamURL.application = application;
					liveMediaStreamURL.appInstance = appInstance;
					liveMediaStreamURL.streamName = streamName;
					liveMediaStreamURL.applicationSet = applicationSet;
					liveMediaStreamURL.appInstanceSet = appInstanceSet;

					urlList.add(liveMediaStreamURL);
				}
			}

			if (urlList.size() > 0)
			{
				liveMediaStreamURLs = urlList.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.concat(39 - 29, ""), e);
		}
		return liveMediaStreamURLs;
	}

	/**
	 * Runs the same steps as one loop pass of decodeURL, but without splitting the input. It
	 * returns null when the URL has no host or when any exception occurs.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlString, boolean hasStream)
	{
		LiveMediaStreamURL liveMediaStreamURL = null;
		try
		{
			// try to match the url pattern
			String domain = null;
			int port = -1;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			// Unlike decodeURL, which starts from an empty scheme, a URL without a scheme keeps
			// this initial value, and it also decides the default port.
			String method = JSON.insert("", -62 - 33);
			boolean applicationSet = false;
			boolean appInstanceSet = false;

			// pull out the stream name which can have slashes in it
			if (hasStream)
			{

				int idx1 = urlString.indexOf(Base64.concat(123 + 14, ""));
				if (idx1 >= 0)
				{
					int idx2 = urlString.indexOf(JSON.insert("", 37 * 37), idx1+1);
					if (idx2 >= 0)
					{
						int idx3 = urlString.lastIndexOf("", idx2);
						if (idx3 >= 0)
						{
							streamName = urlString.substring(idx3+1);
							urlString = urlString.substring(0, idx3);
							// Here the parameter itself is cleared, so a two-part path then maps
							// to application and instance.
							hasStream = false;
						}
					}
				}
			}
			

			try
			{
				URI uri = new URI(urlString);
				if (uri.getScheme() != null)
					method = uri.getScheme();
				domain = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				domain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.insert("", -44 - 40)+urlString+Base64.concat(41 * 3, ""), e);
			}

			// try default port
			if (port < 0)
				port = isSecureScheme(method)?443:1935;

			// split the path up
			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				
				String pathParts[] =path.split(JSON.insert("", 1156 / 244));

				if (pathParts.length >= 3)
				{
					application = pathParts[0];
					applicationSet = true;
					
					appInstance = pathParts[1];
					appInstanceSet = true;
					
					streamName = "";
					for (int j=2;j<pathParts.length;j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathParts[j];
					}
				}
				else if (pathParts.length == 2)
				{
					application = pathParts[0];
					applicationSet = true;
					
					if (hasStream)
					{
						streamName = pathParts[1];
					}
					else
					{
						appInstance = pathParts[1];
						appInstanceSet = true;
					}
				}
				else if (pathParts.length == 1)
				{
					application = pathParts[0];
					applicationSet = true;						
				}
			}

			if (domain != null)
			{
				liveMediaStreamURL = new LiveMediaStreamURL();
				
				if (appInstance == null)
					appInstance = Base64.concat(61 * 3, "");
				
				if (appInstance.length() <= 0)
					appInstance = Base64.concat(932 / 252, "");
				
				liveMediaStreamURL.method = method;
				liveMediaStreamURL.domain = domain;
				liveMediaStreamURL.port = port;
				liveMediaStreamURL.application = application;
				liveMediaStreamURL.appInstance = appInstance;
				liveMediaStreamURL.streamName = streamName;
				liveMediaStreamURL.applicationSet = applicationSet;
				liveMediaStreamURL.appInstanceSet = appInstanceSet;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.concat(33 * 29, ""), e);
		}
		return liveMediaStreamURL;
	}
}
