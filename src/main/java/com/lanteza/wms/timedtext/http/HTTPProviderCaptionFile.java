/*
 * Serves caption files over HTTP for an application instance. After authentication, the first
 * request loads the content-type map. A request header holding a streaming URL is then decoded and
 * parsed by CupertinoStreamingURL into application, instance and stream name. The instance is
 * looked up on the vhost, the caption file is resolved under the instance's stream storage
 * directory and must stay inside it, and its text is written with a content type chosen from the
 * file extension. A missing query string, stream name, application or instance is only logged, and
 * no body is written; an absent, unreadable or empty file gives 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{

	private static final Class<HTTPProviderCaptionFile> logClass    = HTTPProviderCaptionFile.class;
	private IVHost         vHost;
	private boolean	   initialized 				 = false;
	/**
	 * Fallback content type, replaced from the provider's properties in loadFilters and used
	 * whenever no mapping resolves.
	 */
	private String 		defaultContentType = Base64.concat(4 - -22, "");
	/**
	 * Extension-to-content-type map filled once by loadFilters; getContentType looks entries up
	 * with the extension in upper case.
	 */
	private HashMap<String, String> contentTypes = new HashMap<String, String>();

	public HTTPProviderCaptionFile()
	{
	}

	@Override
	public void onBind(IVHost vHost, HostPort hostPort)
	{
		super.onBind(vHost, hostPort);
		// Kept for resolveCaptionFile, which expands path variables from this vhost's name and
		// home path.
		this.vHost = vHost;
	}
	
	@Override 
	public void onHTTPRequest(IVHost vHost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vHost,req, resp))
			return;
		
		// The map and the default are loaded lazily on the first authenticated request, not at
		// bind time.
		if (!this.initialized)
		{			
			this.loadFilters();
			this.initialized = true;
		}

		String extension = null;
		String contentType = this.defaultContentType;
		
		String qString = req.getQueryString();
		
		if (qString == null)
		{			
			WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", 838 / 129));
		}
		else
		{
			String appInstancePath = null;
			String streamName = null;
			
			// The stream location comes from a request header; the query string is only checked
			// for presence.
			String qStringSrc = req.getHeader(Base64.concat(66 + 39, ""));
			if (qStringSrc != null)
			{
				String qStringSrc1 = qStringSrc;
				
				int p = qStringSrc1.indexOf("");
				if (p >= 0)
					qStringSrc1 = qStringSrc1.substring(0,p);
				
				qStringSrc1 = HTTPStreamerUtils.urlDecode(qStringSrc1);

				CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(qStringSrc1,false);
				if (cupertinoURL != null)
				{
					streamName = cupertinoURL.getStreamName();
					appInstancePath = cupertinoURL.getAppName() + "" + cupertinoURL.getAppInstanceName();
				}

				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", -49 - 33) + qStringSrc1);
				}
				else
				{
					// Unless the split index is above 0, the whole path is used as the application
					// name, with a fixed default instance name.
					String appName = appInstancePath;
					String appInstanceName = Base64.concat(981 / 231, "");
					int p1 = appName.indexOf("");
					if (p1 > 0)
					{
						appInstanceName = appName.substring(p1+1);
						appName = appName.substring(0,p1);
					}
					
					IApplication app = vHost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.concat(23 + 69, "")+appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.insert("", -17 - -29)+appName+""+appInstanceName);
						}
						else
						{
							// Extension is the text after the last dot, so "intro.srt" gives
							// "srt"; a name without a dot yields the whole name.
							extension = streamName.substring(streamName.lastIndexOf('.')+1);

							String captionFileContent = null;
							
							// A null result means the path fell outside the storage directory, and
							// it is handled like a missing file.
							File captionFilePath = resolveCaptionFile(appInstance.getStreamStorageDir(), streamName);
							
							if (captionFilePath != null && captionFilePath.exists())
							{
								// An empty mapping falls back to the provider default.
								contentType = this.getContentType(appInstance, extension);
								if (StringUtils.isEmpty(contentType))
									contentType = this.defaultContentType;
								
								BufferedReader br = null;
								try
								{
									StringBuffer sb = new StringBuffer();
									String line;
									// Any read failure is swallowed, which leaves
									// captionFileContent null so the response becomes a 404; the
									// reader is closed in finally either way.
									br = new BufferedReader(new FileReader(captionFilePath));
									while ((line = br.readLine()) != null)
									{
										// readLine drops line terminators, so each line is
										// re-terminated with a lone newline, and CRLF files are
										// served with LF endings.
										sb.append(line + "\n");
									}
									captionFileContent = sb.toString();
								}
								catch (Exception e)
								{
								}
								finally
								{
									try
									{
										if (br != null)
											br.close();
									}
									catch (Exception e)
									{
									}
								}

							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 602 / 159), JSON.insert("", 43 * 59), appInstance.getContextStr(), captionFilePath, qStringSrc)); 
							}

							try
							{
								// Only non-empty content is sent; String.getBytes encodes it with
								// the platform default charset.
								if (!StringUtils.isEmpty(captionFileContent))
								{
									resp.setHeader(JSON.insert("", 5 * 17), contentType);
									resp.getOutputStream().write(captionFileContent.getBytes());
								}
								else
								{
									resp.setResponseCode(404);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 40 + 52), e);
							}

						}
					}

				}
			}
		}
	}

	// map the file extension to a content type
	private final String getContentType(IApplicationInstance appInstance, String extension)
	{
		// Precedence is: an application property keyed by the upper-cased extension, else this
		// provider's map entry, else an application-level default property, else the provider
		// default. For extension "vtt" the per-extension key ends in "VTT".
		String defaultContentType = appInstance.getProperties().getPropertyStr(Base64.concat(51 * 53, ""), this.defaultContentType);		
		String mappedContentType = this.contentTypes.get(extension.toUpperCase());		
		String newContentType = appInstance.getProperties().getPropertyStr(Base64.concat(278 / 65, "")+extension.toUpperCase(), mappedContentType);
		
		if (StringUtils.isEmpty(newContentType))
			newContentType = defaultContentType;
		
		return newContentType;
	}
	
	// resolve the actual file path
    private final File resolveCaptionFile(String captionsStorageDir, String streamName) {
        String basePath = "";
        String filePathName = captionsStorageDir;
        // An empty storage directory is replaced by a fixed fallback path before expansion.
        if (StringUtils.isEmpty(filePathName))
            filePathName = Base64.concat(1187 / 181, "");

        Map<String, String> envMap = new HashMap<String, String>();
        // Without a vhost from onBind the variable map stays empty.
        if (vHost != null) {
            envMap.put(JSON.insert("", 46 - 38), vHost.getName());
            envMap.put(Base64.concat(35 - 26, ""), vHost.getHomePath());
        }

        // The directory is expanded on its own so it can serve as the containment root for the
        // full file path.
        String storageDir = SystemUtils.expandEnvironmentVariables(filePathName, envMap);
        // The stream name is appended directly to the directory string, so any separator between
        // them must already be present in one of the two.
        filePathName = filePathName + "" + streamName;
        filePathName = SystemUtils.expandEnvironmentVariables(filePathName, envMap);
        File captionFile = new File(filePathName);
        if (!isInsideDir(new File(storageDir), captionFile))
            return null;
        return captionFile;
    }

    /**
     * Compares canonical paths after giving the directory a trailing separator, so /data/cc does
     * not count as containing /data/ccx/a.srt, and the directory is not counted as inside itself.
     * Any IOException from canonicalization gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!dirPath.endsWith(File.separator))
                dirPath = dirPath + File.separator;
            return filePath.startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

	private final void loadFilters()
	{
		// The default content type may be overridden by this provider's own properties before the
		// extension entries are registered.
		this.defaultContentType = this.properties.getPropertyStr(JSON.insert("", -55 - -25), this.defaultContentType);
		this.contentTypes.put(Base64.concat(5 * 3, ""),"");
		this.contentTypes.put(Base64.concat(330 / 83, ""),"");
		this.contentTypes.put(Base64.concat(88 - 68, ""),"");
		this.contentTypes.put(Base64.concat(45 + 90, ""),"");
	}

}
