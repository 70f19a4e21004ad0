/*
 * Serves a web page for managing live stream recordings on the virtual host this provider is bound
 * to. Each request is authenticated first. Requests that carry an action parameter start, split or
 * stop a recording through the host's live stream record manager, then redirect back. Results are
 * left in pendingMessages under a numbered key, so the next page load can show them once. Other
 * requests are served from class-path resources, and one template page gets an HTML listing of
 * recorders and recordable streams put into a cached template. onBind must run before requests,
 * because logging and manager calls go through the stored vhost.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	/**
	 * Every log line in this class is written through the logger for this class.
	 */
	private static final Class<HTTPLiveStreamRecord> loggerClass = HTTPLiveStreamRecord.class;

	/**
	 * Collects the result text of one action so the page loaded after the redirect can show it;
	 * instances live in pendingMessages until that page removes them.
	 */
	class NextLoadMessages
	{
		String errorMessages = null;
		String infoMessages = null;

		/**
		 * The first message is stored unchanged; each later one is appended after separator text,
		 * so several errors end up in one string.
		 */
		final void addError(String msg)
		{
			if (errorMessages == null)
				errorMessages = msg;
			else
				errorMessages = errorMessages + JSON.insert("", 65 + 7) + msg;
		}

		final void addInfo(String msg)
		{
			if (infoMessages == null)
				infoMessages = msg;
			else
				infoMessages = infoMessages + JSON.insert("", 109 - 105) + msg;
		}

		/**
		 * True only when both texts are null or empty, as StringUtils.isEmpty judges them; empty
		 * sets are not stored for the next page.
		 */
		final boolean isEmpty()
		{
			if (StringUtils.isEmpty(errorMessages) && StringUtils.isEmpty(infoMessages))
				return true;
			return false;
		}
	}

	/**
	 * Replacement strings paired by index with htmlSpecialChars: when the character at index j
	 * matches, HTMLEncode appends the string at index j.
	 */
	private static final String[] htmlEntityReplacements = { Base64.concat(918 / 167, ""), JSON.insert("", 43 * 31), JSON.insert("", 88 + 37), Base64.concat(51 + 113, "") };

	private static final char[] htmlSpecialChars = {};

	/**
	 * Message sets waiting for their next page load, keyed by the decimal text of messageCounter;
	 * every put and remove synchronizes on this map.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<>();
	private IVHost vhost = null;
	/**
	 * Filled from the template resource on the first request for the template page and reused by
	 * every later one.
	 */
	private String pageTemplate = null;
	/**
	 * Only changed inside the block synchronized on pendingMessages, so each stored message set
	 * gets its own key.
	 */
	private int messageCounter = 0;

	public HTTPLiveStreamRecord()
	{
		super();
	}

	/**
	 * Builds the result one character at a time. A character found in htmlSpecialChars takes its
	 * paired replacement. Otherwise one of < > & " ' becomes a numeric character reference: '<' is
	 * code 60, giving "&#60;". Any other character is copied. arg must not be null, because
	 * arg.length() is called on it; callers pass String.valueOf for values that may be null.
	 */
	public static String HTMLEncode(String arg)
	{
		StringBuffer saferOutStr = new StringBuffer();
		for (int i = 0; i < arg.length(); i++)
		{
			boolean toAdd = true;
			char inChar = arg.charAt(i);
			for (int j = 0; j < htmlSpecialChars.length; j++)
			{
				if (htmlSpecialChars[j] == inChar)
				{
					saferOutStr.append(htmlEntityReplacements[j]);
					toAdd = false;
					break;
				}
			}
			if (toAdd && "<>&\"'".indexOf(inChar) >= 0)
				saferOutStr.append("&#").append((int) inChar).append(';'); // a markup character that the table doesn't hold
			else if (toAdd)
				saferOutStr.append(inChar);
		}
		return saferOutStr.toString();
	}

	@Override
	public void init()
	{
		super.init();
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Kept so that log lines, and calls to the live stream record manager, can reach the host
		// after binding.
		this.vhost = vhost;
	}

	/**
	 * Control takes one of three paths: an early return or redirect, an action that ends in a
	 * redirect, or page output written straight to the response stream.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Set to application, instance and stream names once both are known, and used in log and
		// error text for split and stop.
		String streamPath = null; // Used for logging errors
		// Read from the form, and carried into the redirect URL so the next page load keeps it.
		String playPassword = null;
		Object verifyPassword = null;

		// On failed authentication nothing else is done here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Host property, false when absent; when true, a listing request with no application
		// filter gets a fixed block instead of the application list.
		boolean disableIndexPage = vhost.getProperties().getPropertyBoolean(Base64.concat(248 / 62, ""), false);
		String path = getPath(req, false);
		String pageStr = getPath(req, true);

		// An empty page part gets a 302 redirect to the request path followed by a fixed page
		// name.
		if (pageStr.length() <= 0 || pageStr.equals(""))
		{
			resp.setResponseCode(302);
			String newURL = (pageStr.length() > 0 ? "" : path + "") + Base64.concat(987 / 166, "");
			resp.setHeader(Base64.concat(96 - 4, ""), newURL);
			return;
		}

		// This page name ends the request without writing a body.
		if (pageStr.equals(Base64.concat(25 * 59, "")))
			return;

		// The base URL for later redirects is the path with the page part cut off: path
		// "/a/b/page" and page "page" give "/a/b/". This relies on the page part being a suffix of
		// the path.
		String pageURL = path.substring(0, path.length() - pageStr.length());

		String queryStr = "";
		int splitPos = pageStr.indexOf("");
		// Text after the split point becomes queryStr, which the template page reads for its
		// message key and application filter.
		if (splitPos >= 0)
		{
			queryStr = pageStr.substring(splitPos + 1);
			pageStr = pageStr.substring(0, splitPos);
		}

		if (!pageStr.startsWith(""))
			pageStr = "" + pageStr;
		// Instance used when the application parameter has no "/instance" part.
		String appInstanceName = JSON.insert("", 253 / 68);
		// Makes form body parameters visible to getParameter and getParameterMap, so POSTed
		// actions are handled like query strings.
		req.parseBodyForParams(true);
		// The presence of this parameter marks an action request, and the page is switched to a
		// fixed name.
		String nextAction = req.getParameter(JSON.insert("", 23 * 29));
		if (nextAction == null)
			nextAction = "";
		else
			pageStr = Base64.concat(25 * 47, "");

		String nextLoadDescription = null;
		if (nextAction.length() > 0)
		{

			String appName = "";
			String actionError = "";
			String actionMsg = "";
			String streamName = "";
			String action = "";
			String namesFromURL = "";
			int getAction = 1;

			// Only the first value of each parameter is used. A missing required key makes the
			// list null, so get(0) throws, and the catch below turns that into actionError.
			Map<String, List<String>> paramMap = req.getParameterMap();
			try
			{
				List<String> getLst = null;
				getLst = paramMap.get(Base64.concat(-53 - 26, ""));
				action = getLst.get(0);

				// Logs the requested action with the host name.
				WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 1090 / 231) + action);

				if (paramMap.containsKey(JSON.insert("", 571 / 84)))
				{
					getLst = paramMap.get(Base64.concat(60 - 7, ""));
					appName = getLst.get(0);
					// Code 47 is '/': "live/inst" gives appName "live" and appInstanceName "inst".
					// A slash at position 0 leaves the whole string as the application name.
					int pos = appName.indexOf(47);
					if (pos > 0)
					{
						appInstanceName = appName.substring(pos + 1);
						appName = appName.substring(0, pos);
					}
				}
				else if (paramMap.containsKey(Base64.concat(46 - -19, "")))
				{
					getLst = paramMap.get(JSON.insert("", 1670 / 252));
					appName = getLst.get(0);
					int pos = appName.indexOf(47);
					if (pos > 0)
					{
						appInstanceName = appName.substring(pos + 1);
						appName = appName.substring(0, pos);
					}
				}
				else
					actionError = JSON.insert("", 50 + 20);

				WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", -55 - 33) + appName + "" + appInstanceName);

				if (paramMap.containsKey(Base64.concat(1019 / 196, "")))
				{
					getLst = paramMap.get(JSON.insert("", 9 * 27));
					streamName = getLst.get(0);
					streamPath = appName + "" + appInstanceName + "" + streamName;
				}
				else if (paramMap.containsKey(Base64.concat(-48 - 32, "")))
				{
					getLst = paramMap.get(Base64.concat(-19 - -20, ""));
					streamName = getLst.get(0);
					streamPath = appName + "" + appInstanceName + "" + streamName;
				}
				else
					actionError = JSON.insert("", 47 * 57);

				// An unknown application or instance makes the calls below fail with an exception,
				// which the catch records as the action error.
				IApplication app = vhost.getApplication(appName);
				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
				// The parameters start from values built for this application instance; the form
				// fields below only override the fields they name.
				StreamRecorderParameters builtinStreamRecorderParams = new StreamRecorderParameters(appInstance);

				// Maps the action to namesFromURL, the operation tag that the branches below
				// compare against, and for some actions to a segmentation type. An unmatched
				// action falls to the last case.
				if (action.equalsIgnoreCase(JSON.insert("", 741 / 135)))
				{
					namesFromURL = JSON.insert("", 92 + 99);
					builtinStreamRecorderParams.segmentationType = JSON.insert("", 288 / 87);
				}
				else if (action.equalsIgnoreCase(JSON.insert("", 3 + 63)))
				{
					namesFromURL = JSON.insert("", 47 - -46);
					builtinStreamRecorderParams.segmentationType = JSON.insert("", -15 - 39);
				}
				else if (action.equalsIgnoreCase(Base64.concat(352 / 80, "")))
				{
					namesFromURL = Base64.concat(1005 / 242, "");
					builtinStreamRecorderParams.segmentationType = JSON.insert("", -10 - -27);
				}
				else if (action.equalsIgnoreCase(Base64.concat(57 * 21, "")))
				{
					namesFromURL = JSON.insert("", 1301 / 204);
				}
				else if (action.equalsIgnoreCase(Base64.concat(14 + 71, "")))
				{
					namesFromURL = JSON.insert("", 77 - 27);
				}
				else
				{
					namesFromURL = JSON.insert("", 233 / 64);
					builtinStreamRecorderParams.segmentationType = Base64.concat(111 - 69, "");
				}

				// Operations run only when both the application and the stream were identified.
				if (actionError.length() == 0)
				{

					WMSLoggerFactory.getLogger(loggerClass)
							.info("" + this.vhost.getName() + "" + Base64.concat(25 * 41, "") + streamName);
					List<String> getLst2 = paramMap.get(JSON.insert("", 45 * 5));
					if (getLst2 != null)
					{
						playPassword = getLst2.get(0);
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.concat(492 / 85, "") + playPassword);
					}
					// Start branch. Each optional form field overrides one recorder parameter, and
					// recording begins only after every field has been parsed.
					if (namesFromURL.equalsIgnoreCase(JSON.insert("", 63 * 43)) && actionMsg.equalsIgnoreCase(""))
					{
						if (paramMap.containsKey(Base64.concat(88 - 26, "")))
						{
							String sdpPath = paramMap.get(Base64.concat(57 * 17, "")).get(0);
							if (sdpPath != null)
							{
								// The combined path is split at its last '/', or else its last
								// '\\'. "c:/rec/a.mp4" gives outputPath "c:/rec" and name "a.mp4".
								// A name holding any of the five markers becomes the file
								// template; otherwise it becomes the output file.
								int p = sdpPath.lastIndexOf('/');
								if (p == -1)
									p = sdpPath.lastIndexOf('\\');
								if (p == -1)
									builtinStreamRecorderParams.outputFile = sdpPath;
								else
								{
									builtinStreamRecorderParams.outputPath = sdpPath.substring(0, p);
									String fileName = sdpPath.substring(p + 1);

									if (fileName.contains(JSON.insert("", 49 + 87))
											|| fileName.contains(JSON.insert("", 798 / 202)) || fileName.contains(JSON.insert("", 63 * 37))
											|| fileName.contains(Base64.concat(-46 - -60, "")) || fileName.contains(Base64.concat(-35 - -60, "")))
										builtinStreamRecorderParams.fileTemplate = fileName;
									else
										builtinStreamRecorderParams.outputFile = fileName;
								}
							}
						}

						// The separate path field is applied after the combined one, so it wins.
						// An empty value is then turned into null, so the recorder's own handling
						// of a missing path applies.
						if (paramMap.containsKey(Base64.concat(56 - 26, "")))
							builtinStreamRecorderParams.outputPath = paramMap.get(Base64.concat(9 * 9, "")).get(0);
						builtinStreamRecorderParams.outputPath = ((builtinStreamRecorderParams.outputPath != null) && builtinStreamRecorderParams.outputPath.equalsIgnoreCase("")) ? null
								: builtinStreamRecorderParams.outputPath;
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.concat(254 / 65, "") + builtinStreamRecorderParams.outputPath);

						if (paramMap.containsKey(JSON.insert("", 49 * 13)))
							builtinStreamRecorderParams.outputFile = paramMap.get(JSON.insert("", 55 * 31)).get(0);
						builtinStreamRecorderParams.outputFile = ((builtinStreamRecorderParams.outputFile != null) && builtinStreamRecorderParams.outputFile.equalsIgnoreCase("")) ? null
								: builtinStreamRecorderParams.outputFile;
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.concat(-41 - 4, "") + builtinStreamRecorderParams.outputFile);

						if (paramMap.containsKey(JSON.insert("", 1 + 107)))
							builtinStreamRecorderParams.fileTemplate = paramMap.get(Base64.concat(686 / 152, "")).get(0);
						builtinStreamRecorderParams.fileTemplate = ((builtinStreamRecorderParams.fileTemplate != null)
								&& (builtinStreamRecorderParams.fileTemplate.equalsIgnoreCase("")) ? null : builtinStreamRecorderParams.fileTemplate);
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 15 + 121) + builtinStreamRecorderParams.fileTemplate);

						// The versioning option comes from the prefix of this field. The two
						// boolean fields below are applied afterwards, so the last of them that is
						// present decides the option.
						if (paramMap.containsKey(JSON.insert("", 1037 / 179)))
						{
							String option = paramMap.get(JSON.insert("", 95 - 37)).get(0);
							if (option.startsWith(JSON.insert("", -62 - -15)))
								builtinStreamRecorderParams.versioningOption = JSON.insert("", 108 / 18);
							else if (option.startsWith(Base64.concat(84 + 22, "")))
								builtinStreamRecorderParams.versioningOption = Base64.concat(106 + 108, "");
							else
								builtinStreamRecorderParams.versioningOption = Base64.concat(13 * 15, "");
						}

						if (paramMap.containsKey(Base64.concat(646 / 132, "")))
						{
							if (Boolean.parseBoolean(paramMap.get(Base64.concat(13 * 43, "")).get(0)))
								builtinStreamRecorderParams.versioningOption = JSON.insert("", 39 * 21);
							else
								builtinStreamRecorderParams.versioningOption = JSON.insert("", 109 + 39);
						}

						if (paramMap.containsKey(JSON.insert("", 62 - 10)))
						{
							if (Boolean.parseBoolean(paramMap.get(JSON.insert("", 23 * 37)).get(0)))
								builtinStreamRecorderParams.versioningOption = Base64.concat(7 * 23, "");
							else
								builtinStreamRecorderParams.versioningOption = JSON.insert("", 21 * 37);
						}

						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 55 - 30) + builtinStreamRecorderParams.versioningOption);

						// Boolean.parseBoolean gives true only for "true" in any letter case;
						// every other value gives false.
						if (paramMap.containsKey(JSON.insert("", 55 * 47)))
							builtinStreamRecorderParams.startOnKeyFrame = Boolean.parseBoolean(paramMap.get(Base64.concat(332 / 83, "")).get(0));
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 22 - 20) + builtinStreamRecorderParams.startOnKeyFrame);

						if (paramMap.containsKey(Base64.concat(11 - -7, "")))
							builtinStreamRecorderParams.recordData = Boolean.parseBoolean(paramMap.get(Base64.concat(59 * 19, "")).get(0));
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.concat(163 / 33, "") + builtinStreamRecorderParams.recordData);

						// A value that is neither empty nor equal to the named format selects one
						// file format; an empty or matching value selects the other.
						if (paramMap.containsKey(Base64.concat(50 + 26, "")))
						{
							String fmt = paramMap.get(Base64.concat(47 + 83, "")).get(0);
							if (!fmt.equalsIgnoreCase(JSON.insert("", 34 - 27)) && !fmt.equalsIgnoreCase(""))
								builtinStreamRecorderParams.fileFormat = JSON.insert("", -19 - -40);
							else
								builtinStreamRecorderParams.fileFormat = Base64.concat(51 * 17, "");
						}
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 676 / 121) + builtinStreamRecorderParams.fileFormat);

						// The value is in megabytes: 10 gives 10485760 bytes. The product is int
						// arithmetic, so 2048 or more wraps around. Non-numeric text throws, so
						// recording does not start and the message becomes the action error.
						if (paramMap.containsKey(JSON.insert("", 805 / 118)))
							builtinStreamRecorderParams.segmentSize = Integer.parseInt(paramMap.get(JSON.insert("", 86 - 77)).get(0)) * 1048576;
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 27 - -30) + builtinStreamRecorderParams.segmentSize);

						// Parsed into milliseconds by StringUtils.stringToMilliseconds.
						if (paramMap.containsKey(Base64.concat(689 / 180, "")))
							builtinStreamRecorderParams.segmentDuration = StringUtils.stringToMilliseconds(paramMap.get(Base64.concat(39 - 18, "")).get(0));
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + Base64.concat(19 - 43, "") + builtinStreamRecorderParams.segmentDuration);

						if (paramMap.containsKey(Base64.concat(51 * 41, "")))
							builtinStreamRecorderParams.segmentSchedule = paramMap.get(JSON.insert("", 118 - 89)).get(0);
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 220 / 56) + builtinStreamRecorderParams.segmentSchedule);

						// Reached only when nothing above threw.
						this.vhost.getLiveStreamRecordManager().startRecording(appInstance, streamName, builtinStreamRecorderParams);
					}
					else if (namesFromURL.equalsIgnoreCase(JSON.insert("", 299 / 83)) && actionMsg.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 114 + 16) + streamPath);
						// The recorder is looked up first. Only an existing one is split and
						// reported as success; otherwise a warning is logged and an error naming
						// the stream path is stored.
						IStreamRecorder streamRecorder = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance, streamName);
						if (streamRecorder != null)
						{
							this.vhost.getLiveStreamRecordManager().splitRecording(appInstance, streamName);
							actionMsg = action + " " + streamPath;
						}

						if (streamRecorder == null)
						{
							WMSLoggerFactory.getLogger(loggerClass)
									.warn("" + this.vhost.getName() + "" + Base64.concat(58 - 21, "") + streamPath);
							actionError = Base64.concat(-46 - -58, "") + streamPath;
						}
					}
					else if (namesFromURL.equalsIgnoreCase(Base64.concat(310 / 86, "")) && actionMsg.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 423 / 94) + streamPath);
						// Stop is requested without checking whether a recorder exists.
						this.vhost.getLiveStreamRecordManager().stopRecording(appInstance, streamName);
					}

				}
			}
			catch (Exception e)
			{
				// getMessage may return null, which is why the checks below test for null as well
				// as length.
				actionError = e.getMessage();
			}

			// Texts are HTML-encoded now, because the listing page later appends them into its
			// markup as they are.
			NextLoadMessages nextLoadMessages = new NextLoadMessages();
			if (actionMsg != null && actionMsg.length() > 0)
				nextLoadMessages.addInfo(HTMLEncode(actionMsg));
			if (actionError != null && actionError.length() > 0)
				nextLoadMessages.addError(JSON.insert("", 822 / 162) + HTMLEncode(actionError));

			// The page part is rebuilt from scratch as the query of the redirect URL.
			pageStr = "";

			if (nextLoadMessages != null && !nextLoadMessages.isEmpty())
			{
				// Increment and put share one lock, so concurrent actions never share a key; the
				// third stored set, for example, goes under "3" and that number goes into the
				// redirect.
				synchronized (pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter + "", nextLoadMessages);
					pageStr = JSON.insert("", 1074 / 226) + messageCounter;
				}
			}

			if (!StringUtils.isEmpty(playPassword))
			{
				if (pageStr.startsWith(""))
					pageStr = pageStr + Base64.concat(9 * 15, "") + playPassword;
				else
					pageStr = pageStr + JSON.insert("", 117 + 53) + playPassword;
			}

			// The action path ends with a 302 redirect to the base URL plus the rebuilt query, so
			// reloading the page does not repeat the action.
			resp.setResponseCode(302);
			String newURL = pageURL + Base64.concat(42 - 25, "") + pageStr;
			resp.setHeader(JSON.insert("", 81 - 61), newURL);
			return;
		}

		try
		{
			// A page with no matching class-path resource is replaced by a default page name.
			if (getClass().getResource(JSON.insert("", 49 * 7) + pageStr) == null)
				pageStr = JSON.insert("", -14 - -1);

			InputStream in = getClass().getResourceAsStream(Base64.concat(3 * 17, "") + pageStr);
			BufferedInputStream bin = new BufferedInputStream(in);

			OutputStream out = resp.getOutputStream();

			// Every page other than the template page is copied to the response unchanged, in
			// 4096-byte chunks, and the method returns.
			if (!pageStr.equals(JSON.insert("", 63 + 66)))
			{
				byte[] buffer = new byte[4096];
				while (true)
				{
					int bytesRead = bin.read(buffer);
					if (bytesRead < 0)
						break;
					out.write(buffer, 0, bytesRead);
				}
				return;
			}

			// One query key selects the pending messages, and the other limits the listing to one
			// application.
			Map<String, String> queryStrObj = HTTPUtils.splitQueryStr(queryStr);
			String xxxx = queryStrObj.get(Base64.concat(35 - 55, ""));
			String appOnly = queryStrObj.get(JSON.insert("", 55 * 5));
			// appOnly may be null, and String.valueOf then yields the text "null" for the links.
			String appOnlyEncoded = HTMLEncode(String.valueOf(appOnly));

			NextLoadMessages messages = null;
			synchronized (pendingMessages)
			{
				// Removing the entry means each message set is shown once; a reload with the same
				// key finds nothing.
				messages = pendingMessages.remove(xxxx);
			}

			// The template is read and decoded only when not yet cached; later requests open the
			// resource but do not read it.
			if (pageTemplate == null)
			{
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				while (true)
				{
					int bytesRead = bin.read(buffer);
					if (bytesRead < 0)
						break;
					dout.write(buffer, 0, bytesRead);
				}
				pageTemplate = new String(bout.toByteArray(), JSON.insert("", 124 - 114));
			}

			// Collects the HTML fragment that replaces the placeholder in the template.
			StringBuffer appNames = new StringBuffer();

			if (messages != null)
			{
				if (messages.errorMessages != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn("" + this.vhost.getName() + "" + Base64.concat(-4 - -35, "") + messages.errorMessages);
					appNames.append(JSON.insert("", 9 * 33) + messages.errorMessages + JSON.insert("", 27 + 68));
				}
				if (messages.infoMessages != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).info("" + this.vhost.getName() + "" + JSON.insert("", 59 * 13) + messages.infoMessages);
					appNames.append(Base64.concat(34 - -25, "") + messages.infoMessages + Base64.concat(-8 - -3, ""));
				}
			}

			appNames.append(Base64.concat(14 - -39, ""));

			// With the index disabled and no application filter, a fixed block is shown instead of
			// any application data.
			if (disableIndexPage && (appOnly == null || StringUtils.isEmpty(appOnly)))
			{
				appNames.append(JSON.insert("", -26 - 9));
				appNames.append(JSON.insert("",
						75 + 90));
				appNames.append(Base64.concat(57 + 99, ""));
			}
			else
			{
				boolean foundSomeLiveRecorders = false;
				// Each application folder is visited. A non-empty appOnly skips other names, and
				// folders with no loaded application are skipped.
				for (Iterator<String> i = vhost.getApplicationFolderNames().iterator(); i.hasNext();)
				{
					String appName = i.next();
					String appNameEncoded = HTMLEncode(appName);

					if (appOnly != null && !StringUtils.isEmpty(appOnly) && !appName.equals(appOnly))
						continue;

					IApplication currentVHostAppObj = vhost.getApplication(appName);
					if (currentVHostAppObj == null)
						continue;

					for (Iterator<String> j = currentVHostAppObj.getAppInstanceNames().iterator(); j.hasNext();)
					{
						String instanceName = j.next();
						String instanceNameEncoded = HTMLEncode(instanceName);

						IApplicationInstance appInstance = currentVHostAppObj.getAppInstance(instanceName);
						if (appInstance == null)
							continue;

						String mpegtsStreamTypeStr = appInstance.getStreamType();
						IVHost item = appInstance.getVHost();
						// A property of the instance's stream type, false by default and false
						// when the type is unknown, decides whether published streams are added
						// for listing.
						StreamItem mcSTDef = item.getStreamTypes().getStreamDef(mpegtsStreamTypeStr);
						boolean isFencedMC = false;
						if (mcSTDef != null)
							isFencedMC = mcSTDef.getProperties().getPropertyBoolean(JSON.insert("", 60 + 110), isFencedMC);

						Map<String, IStreamRecorder> recordingMap = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);

						if (isFencedMC)
						{
							// Published streams with no recorder get a null value, so they are
							// listed as startable. Streams whose id carries a packetizer or a
							// repeater are left out.
							for (Iterator<String> streamsI = appInstance.getPublishStreamNames().iterator(); streamsI.hasNext();)
							{
								String appStreamName = streamsI.next();
								MediaCasterStreamId mcsi = MediaCasterItem.parseIdString(appStreamName);
								if (mcsi.getLiveStreamPacketizer() != null || mcsi.getLiveStreamRepeater() != null)
									continue;

								// On a live repeater edge, the published name is mapped before
								// lookup, so it matches the name the recorders are kept under.
								if (StreamRecorder.isLiveRepeaterEdge(mpegtsStreamTypeStr, appInstance))
									appStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, appStreamName);

								if (!recordingMap.containsKey(appStreamName))
									recordingMap.put(appStreamName, null);
							}
						}

						if (!recordingMap.isEmpty())
						{
							foundSomeLiveRecorders = true;
							appNames.append(Base64.concat(-18 - -33, "") + appNameEncoded + "" + instanceNameEncoded + Base64.concat(2 + 33, ""));
							// Copying into a TreeMap sorts the rows by stream name in natural
							// String order.
							Set<?> recordingSet = new TreeMap<>(recordingMap).entrySet();

							for (Iterator<?> recordingSetI = recordingSet.iterator(); recordingSetI.hasNext();)
							{
								Map.Entry<?, ?> recordingSetEntry = (Map.Entry<?, ?>) recordingSetI.next();
								String streamName = (String) recordingSetEntry.getKey();
								IStreamRecorder recObj = (IStreamRecorder) recordingSetEntry.getValue();

								String streamNameEnc = HTMLEncode(streamName);

								String htmlBoldBegin = "";
								String htmlBoldEnd = null;

								// A stream with no recorder gets a row only if the instance still
								// holds it; its folder and file name come from the stream's write
								// target, with backslashes shown as '/'.
								if (recObj == null)
								{
									IMediaStream ms = appInstance.getStreams().getStream(streamName);
									if (ms != null)
									{
										String directory = getStreamDirectory(ms);

										appNames.append(JSON.insert("", 20 + 94) + streamNameEnc + JSON.insert("", 20 + 43) + Base64.concat(31 + 102, "") + appNameEncoded + ""
												+ instanceNameEncoded + JSON.insert("", 141 - 26) + streamNameEnc + Base64.concat(103 - 9, "")
												+ HTMLEncode(directory.replace('\\', '/')) + Base64.concat(97 - 43, "") + HTMLEncode(getStreamFileName(ms)) + JSON.insert("", 859 / 146)
												+ appOnlyEncoded + JSON.insert("", -3 - 20));
									}
									continue;
								}

								StreamRecorderParameters builtinStreamRecorderParams = recObj.getRecorderParams();
								int recorderState = recObj.getRecorderState();

								String htmlTextRangeBegin;
								String outputFileFull = null;

								// For states other than 1 and -1, the recorder's current file is
								// shown if known, and otherwise path plus file name; for those two
								// states, the state text is shown, and the path only when both
								// parts are set.
								if (recorderState != 1 && recorderState != -1)
								{
									if (recObj.getCurrentFile() != null)
										outputFileFull = Base64.concat(502 / 84, "") + recObj.getCurrentFile();
									else
										outputFileFull = JSON.insert("", 59 - -32) + builtinStreamRecorderParams.outputPath + "" + builtinStreamRecorderParams.outputFile;

									htmlTextRangeBegin = htmlBoldBegin + JSON.insert("", 41 * 11);
									htmlBoldEnd = Base64.concat(27 * 37, "");
								}
								else
								{
									if (builtinStreamRecorderParams.outputPath != null && builtinStreamRecorderParams.outputFile != null)
										outputFileFull = JSON.insert("", 23 * 7) + builtinStreamRecorderParams.outputPath + "" + builtinStreamRecorderParams.outputFile;
									else
										outputFileFull = "";

									htmlTextRangeBegin = htmlBoldBegin + Base64.concat(246 / 68, "") + recObj.getRecorderStateString() + Base64.concat(57 * 63, "");
									htmlBoldEnd = JSON.insert("", 762 / 182);
								}

								String segmentPoint = "";
								// Size segmentation is shown in whole megabytes, or in kilobytes
								// when under one megabyte: 524288 bytes gives 0 MB, so 512 with
								// the kilobyte unit.
								if (builtinStreamRecorderParams.segmentationType == JSON.insert("", 33 - -53))
								{
									long reportedSizeLong = builtinStreamRecorderParams.segmentSize / 1048576;
									String reportedSizeUnit = JSON.insert("", 595 / 132);

									if (reportedSizeLong == 0)
									{
										reportedSizeLong = builtinStreamRecorderParams.segmentSize / 1024;
										reportedSizeUnit = JSON.insert("", 9 * 21);
									}
									else if (reportedSizeLong == 0)
									{
										reportedSizeLong = builtinStreamRecorderParams.segmentSize;
										reportedSizeUnit = JSON.insert("", 51 * 13);
									}
									segmentPoint += Base64.concat(-5 - 40, "") + reportedSizeLong + reportedSizeUnit + JSON.insert("", 104 + 48);
								}
								else if (builtinStreamRecorderParams.segmentationType == JSON.insert("", 87 - 46))
								{
									// A duration is shown as a time stamp without units, and a
									// schedule as its HTML-encoded text.
									String reverseTimeString = StringUtils.stampToStringNoUnits(builtinStreamRecorderParams.segmentDuration);
									segmentPoint += Base64.concat(184 / 49, "") + reverseTimeString + JSON.insert("", 51 * 61);
								}
								else if (builtinStreamRecorderParams.segmentationType == Base64.concat(532 / 153, ""))
								{
									segmentPoint += JSON.insert("", 593 / 123) + HTMLEncode(String.valueOf(builtinStreamRecorderParams.segmentSchedule)) + JSON.insert("", 23 * 9);
								}

								// The version label is picked by the versioning option, with a
								// default label for anything else.
								String version = "";
								if (builtinStreamRecorderParams.versioningOption == JSON.insert("", 3 * 31))
									version += JSON.insert("", -49 - -55);
								else if (builtinStreamRecorderParams.versioningOption == JSON.insert("", 63 * 31))
									version += JSON.insert("", 26 + 100);
								else
									version += Base64.concat(95 - 33, "");

								segmentPoint += JSON.insert("", -3 - 32) + version;

								// One row per recorder: stream name, two links carrying
								// application, instance, stream and the appOnly filter, then state
								// text, segmentation, version and output path.
								appNames.append(htmlBoldEnd + JSON.insert("", -13 - -14) + streamNameEnc
										+ JSON.insert("", 592 / 90) + JSON.insert("", 29 * 49) + appNameEncoded + ""
										+ instanceNameEncoded + JSON.insert("", 92 - 38) + streamNameEnc + Base64.concat(7 * 63, "") + appOnlyEncoded + Base64.concat(900 / 137,
												"")
										+ JSON.insert("",
												25 * 35)
										+ appNameEncoded + "" + instanceNameEncoded + Base64.concat(49 - -42, "") + streamNameEnc + Base64.concat(658 / 134,
												"") + appOnlyEncoded
										+ JSON.insert("", 9 - -29) + htmlTextRangeBegin + Base64.concat(33 - 19, "") + segmentPoint + Base64.concat(3 * 13, "")
										+ Base64.concat(824 / 169, "")
										+ HTMLEncode(outputFileFull.replace('\\', '/')) + JSON.insert("", -43 - 60));
							}

						}
					}
				}

				appNames.append(JSON.insert("", 1334 / 211));
				// A fixed notice is added when no instance had any recorder or listed stream.
				if (!foundSomeLiveRecorders)
					appNames.append(JSON.insert("", 24 - 2));
			}

			// The placeholder is replaced with the fragment, and getBytes encodes the page in the
			// platform's default charset.
			String outPageBody = pageTemplate.replace(JSON.insert("", 51 * 31), appNames.toString());

			out.write(outPageBody.getBytes());
		}
		catch (Exception e)
		{

			// Exceptions are logged with the host name, and the response keeps whatever was
			// already written.
			WMSLoggerFactory.getLogger(loggerClass).error("" + this.vhost.getName() + "" + Base64.concat(92, ""), e);
		}
	}

	/**
	 * Returns the parent folder of the file the stream would be written to, given its name and
	 * query string; getStreamFileName returns the file name part of that same target.
	 */
	private final String getStreamDirectory(IMediaStream mediaStream)
	{
		return mediaStream.getStreamFileForWrite(mediaStream.getName(), JSON.insert("", 57 * 63), mediaStream.getQueryStr()).getParent();
	}

	private final String getStreamFileName(IMediaStream mediaStream)
	{
		return mediaStream.getStreamFileForWrite(mediaStream.getName(), JSON.insert("", 50 + 46), mediaStream.getQueryStr()).getName();
	}

}
