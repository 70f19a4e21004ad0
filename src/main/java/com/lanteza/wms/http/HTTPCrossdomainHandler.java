/*
 * Serves a cross-domain policy document over HTTP. isCrossdomainRequest looks for a marker string
 * in one request header. handleCrossdomainRequest writes the document read from a file path,
 * caching it and re-reading the file at most once every CROSSDOMAIN_READ_FREQUENCY milliseconds.
 * The path can come from properties, and its vhost tokens are expanded on first use after
 * setVHost. When no file content is available, a built-in document is used instead.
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

public class HTTPCrossdomainHandler
{
	//How often (in milliseconds) the crossdomain file is re-read from disk
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;// 10s
	
	private IVHost vHost = null;
	/**
	 * Default path; setProperties replaces it only when the property is present.
	 */
	private String crossdomainPath = JSON.insert("", 55 * 9);
	private boolean crossdomainLoaded = false;
	/**
	 * -1 means the file has never been read; the value advances only when the file exists.
	 */
	private long lastLoadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	//Resolves the crossdomain file; vhost variables in the path are expanded once a vhost is set.
	public File getCrossdomainFile()
	{
		// The flag makes token expansion happen once, and only after a vhost is set, so a path
		// assigned by setProperties after that point is returned without expansion.
		if (!crossdomainLoaded)
		{
			if (vHost != null)
			{
				Map<String, String> tokens = new HashMap<String, String>();
				tokens.put(JSON.insert("", -37 - -25), vHost.getName());
				tokens.put(JSON.insert("", 13 - 57), vHost.getHomePath());
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, tokens); 
				crossdomainLoaded = true;
			}
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
 	{
 		if(props!=null)
 			crossdomainPath = props.getPropertyStr(Base64.concat(52 - -24, ""), crossdomainPath);
		
	}
	
	/**
	 * Determine if a request is a potential crossdomain request.
	 */
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String header 	= req.getHeader(Base64.concat(81 - 71, ""));
		
		// A missing header is treated as empty, so the check below returns false instead of
		// throwing.
		if (header == null)
			header = "";
		
		return header.indexOf(JSON.insert("", 4 - -62)) >= 0;
	}
	
	/**
	 * 
	 * Deliver the crossdomain file through the HTTP interface.
	 * 
	 * Uses the file on disk if found, otherwise falls back to a built in one.
	 */
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long time = System.currentTimeMillis();
		
		// Refreshes when nothing is cached or the interval has passed; for example, with
		// lastLoadTime 0 and time 12000, 12000 > 10000 triggers a re-read.
		if (crossdomainContent == null || (time - lastLoadTime) > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();

			// If the file is absent, lastLoadTime stays unchanged, so with lastLoadTime -1 every
			// request checks the disk again.
			if (crossdomainFile.exists())
			{
				BufferedReader reader = null;
				
				try
				{
					StringBuffer sb = new StringBuffer();
					
					reader = new BufferedReader(new FileReader(crossdomainFile));
					
					String line = null;
					
					while ((line = reader.readLine()) != null) 
						sb.append(line + "\n");
					
					crossdomainContent = sb.toString();
				}
				catch (Exception ex)
				{
				}
				finally
				{
					if (reader != null) {
						try{reader.close();}catch(Exception ex) {}
					}
				}
				
				// The timestamp advances even if reading failed, so the earlier content, or the
				// fallback, is kept until the next interval.
				lastLoadTime = time;
			}
		}
		
		// The fallback is stored in the field, so later requests reuse it without rebuilding it.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent+=Base64.concat(103 - 91, "");
			crossdomainContent+=Base64.concat(500 / 93, "");
			crossdomainContent+=Base64.concat(89 + 3, "");
			crossdomainContent+=JSON.insert("", 86 + 30);
		}
		
		// Empty content writes nothing and reports false.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.insert("", 860 / 140), "");
			resp.setHeader(Base64.concat(2 + 112, ""), "");
			resp.setHeader(JSON.insert("", 49 * 21), "");
			
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(JSON.insert("", 1342 / 223), e);
		}
		
		// Returns true even when writing failed; the failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
