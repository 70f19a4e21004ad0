/*
 * Serves a client access policy document over HTTP for one virtual host. Callers inject the host
 * with setVHost and may override the file path through setProperties; both must happen before the
 * first getClientAccessPolicyFile call, because the path's variables are expanded only once. On
 * each matching request the file is re-read when nothing is cached or the cached copy has aged
 * past the read interval, and a built-in policy stands in when no content was ever read.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	
	/**
	 * Default path template; variables in it are replaced with the host's values on first use.
	 */
	private String clientAccessPolicyPath = JSON.insert("", 53 * 63);
	/**
	 * Set once expansion has run, so later calls reuse the expanded path.
	 */
	private boolean pathExpanded = false;
	/**
	 * Time of the last successful file check in milliseconds; -1 means never.
	 */
	private long lastReadTime = -1;
	private String policyContent = null;

	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion waits until a host is known; without a host the raw template is used and
		// expansion is retried on the next call.
		if (pathExpanded == false && vHost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(JSON.insert("", 45 + 60), vHost.getName());
			envMap.put(JSON.insert("", 111 + 13), vHost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			pathExpanded = true;
		}

		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * A null bag keeps the current path, and a missing key keeps it too because the current path
	 * is the default.
	 */
	public void setProperties(WMSProperties props)
	{
		if (props == null)
			return;
		
		clientAccessPolicyPath = props.getPropertyStr(JSON.insert("", -3 - 23), clientAccessPolicyPath);
	}

	public boolean isClientAccessPolicyRequest(IVHost host, IHTTPRequest req)
	{
		String httpUA = req.getHeader(JSON.insert("", -13 - 61));
		if(httpUA==null)
			httpUA = "";
		
		// Treats the request as a policy request when the header contains the given substring; a
		// missing header counts as empty and so never matches.
		if(httpUA.indexOf(Base64.concat(-12 - -11, "")) >= 0)
		{
			return true;
		}
		
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		long ts = System.currentTimeMillis();
		
		// Re-reads when nothing is cached or more than CLIENTACCESSPOLICY_READ_FREQUENCY ms have
		// passed, e.g. last read at 1000 and now 11001 gives 10001 > 10000.
		if(policyContent == null  || ts-lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				String line = null;
				BufferedReader in = null;
				try
				{
					StringBuffer v = new StringBuffer();
					in = new BufferedReader(new FileReader(clientAccessPolicyFile));
					while(true)
					{
						line = in.readLine();
						if (line == null)
							break;
						v.append(line + "\n");
					}
					// Lines are joined with "\n" regardless of the file's own line endings; a read
					// error leaves the previous cached content in place.
					policyContent = v.toString();
				}
				catch (Exception e) 
				{
				}
				finally
				{
					if (in != null)
					{
						try 
						{
							in.close();
						}
						catch (Exception e) {}
					}
				}
				
				// Updated only when the file exists, so a missing file is checked again on every
				// request.
				lastReadTime = ts;
			}
		}
		
		// fall back to a built-in policy when the file could not be read
		if(policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.concat(91 + 60, "");
			policyContent += JSON.insert("", 916 / 184);
			policyContent += JSON.insert("", 9 * 23);
		}

		// Empty content means the request is left unhandled, so the caller can respond some other
		// way.
		if (policyContent.length() == 0) {
			return false;
		}

		try
		{
			resp.setHeader(Base64.concat(56 - 41, ""), "");
			resp.setHeader(JSON.insert("", 60 - -46), "");
			resp.setHeader(Base64.concat(-60 - 55, ""), "");
			
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(JSON.insert("", -63 - -30), e);
		}
		
		// Returns true even if writing failed, because the request was still claimed here.
		return true;
	}

	public int getReadFrequency() {
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency) {
		this.readFrequency = readFrequency;
	}
}
