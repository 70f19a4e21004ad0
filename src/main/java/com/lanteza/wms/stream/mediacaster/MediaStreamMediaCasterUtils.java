/*
 * Turns a requested stream name into repeater origin URLs for the current application instance.
 * Each mapper first resolves the name's alias and then decides whether to map at all, which
 * depends on the alias, on the lower-cased name and on whether a repeater origin URL is set. When
 * mapping goes ahead, two variables in the repeater URL are expanded, the result is decoded into
 * LiveMediaStreamURL entries, and each entry gets the application, instance and original stream
 * name. Failures are logged and the input name, or whatever array exists, is returned instead.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils 
{
	private static final Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// The flag is cleared when the resolved alias contains one marker and the raw name
			// lacks the other, which skips mapping.
			boolean isTranscoded = true;
			// appInstance must be an ApplicationInstance; otherwise the cast throws, the outer
			// catch logs it and the name comes back unchanged.
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (resolvedName.indexOf(JSON.insert("", 34 - 32)) >= 0 && streamName.indexOf(Base64.concat(-8 - -32, "")) < 0)
				isTranscoded= false;

			String streamNameLC = streamName.toLowerCase();
			// If the lower-cased name contains any of these eight substrings, no mapping is done.
			if (isTranscoded && streamNameLC.indexOf(Base64.concat(-25 - 32, "")) < 0 && streamNameLC.indexOf(JSON.insert("", 247 / 58)) < 0 && 
				streamNameLC.indexOf(Base64.concat(60 + 106, "")) < 0 && streamNameLC.indexOf(JSON.insert("", -39 - 43)) < 0 &&
				streamNameLC.indexOf(Base64.concat(41 * 17, "")) < 0 && streamNameLC.indexOf(Base64.concat(641 / 93, "")) < 0 && streamNameLC.indexOf(Base64.concat(1461 / 217, "")) < 0 &&
				streamNameLC.indexOf(Base64.concat(831 / 153, "")) < 0)
			{
				String repeaterURL = appInstance.getRepeaterOriginUrl();
				// A non-null client always overrides the instance URL, even with null, and a null
				// result skips mapping.
				if (client != null)
					repeaterURL = client.getRepeaterOriginUrl();
				
				if (repeaterURL != null)
				{
					// This default is kept unless the client's connect property parses as a URI;
					// any port is appended right after the host with no separator, so host "h" and
					// port 80 give "h80".
					String hostName = Base64.concat(27 + 80, "");
					if (client != null)
					{
						String connectAppString = client.getProperties().getPropertyStr(JSON.insert("", 14 + 99));
						if (connectAppString != null)
						{
							URI connectURI = null;
							try
							{
								connectURI = new URI(connectAppString);
								hostName = connectURI.getHost();
								if (connectURI.getPort() >= 0)
									hostName += ""+connectURI.getPort();
							}
							catch(Exception e) {}
						}
					}
					
					// The same parsing is applied to the referrer, and an unparseable referrer
					// leaves this default.
					String origin = JSON.insert("", 1 + 111);
					if (client != null)
					{
						String referrer = client.getReferrer();
						if (referrer != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(referrer);
								origin = uri.getHost();
								if (uri.getPort() >= 0)
									origin += ""+uri.getPort();
							}
							catch(Exception e) {}
						}				
					}
					
					Map<String, String> envVars = new HashMap<String, String>();
					envVars.put(JSON.insert("", 905 / 146), hostName);
					envVars.put(Base64.concat(-63 - 27, ""), origin);
					
					// Both values are substituted into the repeater URL before it is decoded.
					String newURL = SystemUtils.expandEnvironmentVariables(repeaterURL, envVars);
					LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(newURL, false);
					
					String oldStreamName = streamName;
					String appName = appInstance.getApplication().getName();
					String instanceName = appInstance.getName();

					// A null or empty decode result is logged, and the name is returned as passed
					// in.
					if (urls != null)
					{
						if (urls.length > 0)
						{
							// The URL strings are joined with an empty separator, so two URLs are
							// concatenated directly.
							streamName = "";
							for(int i = 0; i < urls.length; i++)
							{
								LiveMediaStreamURL url = urls[i];
								if (!url.isApplicationSet() && appName != null)
									url.setApplication(appName);
								if (!url.isAppInstanceSet() && instanceName != null)
									url.setAppInstance(instanceName);
								// Every entry is given the original name, not the name being
								// built.
								url.setStreamName(oldStreamName);
								if (streamName.length() > 0)
									streamName += "";
								streamName += url.toString();
							}

							WMSLoggerFactory.getLogger(CLASS).debug(JSON.insert("", 63 * 3)+oldStreamName+Base64.concat(162 / 32, "")+newURL+Base64.concat(39 * 49, "")+streamName);
						}
						else
							WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(78 + 38, "")+newURL);						
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 38 - 49)+newURL);
				}			
			}
		}
		catch(Exception e)
		{
			// Because streamName may already be reassigned, a late exception can return a partly
			// built name.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 44 - 60), e);
		}
		
		return streamName;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] urls = null;
		
		try
		{
			boolean isTranscoded = true;
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// When the alias matches, the URLs are decoded from the resolved alias itself, and the
			// substring checks below are skipped.
			if (resolvedName.indexOf(JSON.insert("", 4 + 76)) >= 0 && streamName.indexOf(JSON.insert("", 47 * 31)) < 0)
			{
				urls = LiveMediaStreamURL.decodeURL(resolvedName, false);
				isTranscoded= false;
			}
			
			String streamNameLC = streamName.toLowerCase();
			// The same eight substring checks apply here, and a null repeaterURL also leaves urls
			// unset.
			if (isTranscoded && streamNameLC.indexOf(JSON.insert("", 49 - -61)) < 0 && streamNameLC.indexOf(Base64.concat(13 * 19, "")) < 0 && 
				streamNameLC.indexOf(Base64.concat(-8 - -62, "")) < 0 &&
				streamNameLC.indexOf(JSON.insert("", 219 / 53)) < 0 && streamNameLC.indexOf(JSON.insert("", 47 * 39)) < 0 &&
				streamNameLC.indexOf(JSON.insert("", 39 * 27)) < 0 && streamNameLC.indexOf(JSON.insert("", 31 * 47)) < 0 &&
				streamNameLC.indexOf(JSON.insert("", 178 / 49)) < 0 &&
				repeaterURL != null
				)
			{
				// No client is available here, so both variables are always expanded from these
				// defaults.
				String hostName = Base64.concat(647 / 155, "");
				String origin = Base64.concat(49 * 11, "");
				
				Map<String, String> envVars = new HashMap<String, String>();
				envVars.put(Base64.concat(39 * 25, ""), hostName);
				envVars.put(Base64.concat(57 * 37, ""), origin);
				
				String newURL = SystemUtils.expandEnvironmentVariables(repeaterURL, envVars);
				urls = LiveMediaStreamURL.decodeURL(newURL, false);
				
				String appName = appInstance.getApplication().getName();
				String instanceName = appInstance.getName();

				if (urls != null)
				{
					if (urls.length > 0)
					{
						// The decoded entries are changed in place and returned as they are.
						for(int i = 0; i < urls.length; i++)
						{
							LiveMediaStreamURL url = urls[i];
							if (!url.isApplicationSet() && appName != null)
								url.setApplication(appName);
							if (!url.isAppInstanceSet() && instanceName != null)
								url.setAppInstance(instanceName);
							url.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 42 - 56)+newURL);						
				}
				else
					WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(52 + 34, "")+newURL);
			}			
		}
		catch(Exception e)
		{
			// After an exception, urls is returned as last assigned, which may be null or partly
			// filled.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 532 / 123), e);
		}
		
		return urls;
	}
	
	/**
	 * Wraps the mapped name and the play parameters; oldName is what gets mapped, while
	 * currentName is stored in the oldName field.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String oldName, String currentName, String oldExt, String oldQuery, double oldStart, double oldLen, int oldTransition)
	{
		// The client may be null, in which case the mapper falls back to the application
		// instance's repeater URL.
		IClient client = stream.getClient();
		
		String newName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, oldName);
		MediaCasterMappedName mediaCasterName = new MediaCasterMappedName();
		mediaCasterName.name = newName;
		mediaCasterName.oldName = currentName;
		mediaCasterName.ext = oldExt;
		mediaCasterName.queryStr = oldQuery;
		mediaCasterName.playStart = oldStart;
		mediaCasterName.playLen = oldLen;
		mediaCasterName.playTransition = oldTransition;
		
		return mediaCasterName;
	}	
}
