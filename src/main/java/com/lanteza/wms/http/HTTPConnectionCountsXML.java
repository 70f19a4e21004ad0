/*
 * Builds a nested report of connection and stream counts across the server, each virtual host, its
 * applications and their instances, and writes it as the HTTP response after authentication. A
 * property or a query-string key switches to a combined view that emits one flat record per stream
 * and omits all the server, host, application and instance sections. In both views each stream's
 * count from every source map is written along with their sum. Lookups that return null at any
 * level are skipped rather than reported.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Mutable running total shared across the addCount calls for one stream.
	 */
	class MyCounter
	{
		int count = 0;
	}
	
	/**
	 * Appends current, total, accepted and rejected connection counts, each wrapped in its own
	 * open and close strings.
	 */
	private final void appendConnectionCounts(StringBuffer rsp, ConnectionCounter cc)
	{
		rsp.append(JSON.insert("", 6 + 53) + cc.getCurrent() + JSON.insert("", -11 - -44));
		rsp.append(JSON.insert("", 28 - -46) + cc.getTotal() + JSON.insert("", -16 - 16));
		rsp.append(JSON.insert("", 114 + 73) + cc.getTotalAccepted() + JSON.insert("", 13 * 3));
		rsp.append(JSON.insert("", 594 / 92) + cc.getTotalRejected() + Base64.concat(17 * 11, ""));
	}

	private final void appendIoPerformanceCounts(StringBuffer rsp, IOPerformanceCounter ioc)
	{
		rsp.append(JSON.insert("", 51 * 19) + ioc.getMessagesInBytesRate() + JSON.insert("", 63 - 36));
		rsp.append(Base64.concat(98 + 24, "") + ioc.getMessagesOutBytesRate()+Base64.concat(500 / 90, ""));
	}
	
	/**
	 * Turns a missing map entry into 0, adds it to the running total and returns it for output;
	 * e.g. c=3 on a total of 2 returns 3 and leaves the total at 5.
	 */
	private final int addCount(Integer c, MyCounter tc)
	{
		int count = (c == null) ? 0 : (int)c;
		tc.count += count;
		return count;
	}
	
	@Override
	public void onHTTPRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
    {
		// Stops here when authentication fails; the authentication helper is expected to have
		// produced the response.
		if (!doHTTPAuthentication(host, req, resp))
		{
			return;
		}

		StringBuffer rsp = new StringBuffer();
		Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(req.getQueryString());
		// The combined view is on when the property is true or when the query string contains the
		// key at all, whatever its value.
		boolean combinedView = properties.getPropertyBoolean(Base64.concat(90 + 2, ""), false);
		if(queryStrMap.containsKey(JSON.insert("", 768 / 236)))
			combinedView = true;

		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			
			rsp.append(Base64.concat(-57 - -4, ""));
			
			IServer server = Server.getInstance();
			
			// Server-wide counters appear only in the nested view; the combined view reports
			// streams alone.
			if(!combinedView)
			{
				appendConnectionCounts(rsp, server.getConnectionCounter());
				appendIoPerformanceCounts(rsp, server.getIoPerformanceCounter());
			}
			
			for(String vhostname : vhosts)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostname);
				// A host name listed but no longer resolvable is skipped silently.
				if(vhost == null)
					continue;
				
				if(!combinedView)
				{
					rsp.append(Base64.concat(59 * 25, ""));
					// Names are URL-encoded before being placed in the output, so characters
					// special to the markup cannot break it.
					rsp.append(JSON.insert("", 33 * 51)+URLEncoder.encode(vhostname, JSON.insert("", 34 - 28))+Base64.concat(936 / 198, ""));
					rsp.append(Base64.concat(301 / 75, "")+vhost.getTimeRunningSeconds()+JSON.insert("", 39 * 29));
					rsp.append(JSON.insert("", -12 - -34)+vhost.getConnectionLimit()+Base64.concat(33 * 15, ""));
					
					appendConnectionCounts(rsp, vhost.getConnectionCounter());
					appendIoPerformanceCounts(rsp, vhost.getIoPerformanceCounter());
				}
				
				List<String> appNames = vhost.getApplicationNames();
				for(String applicationName : appNames)
				{
					IApplication app = vhost.getApplication(applicationName);
					if(app == null)
						continue;
					
					if(!combinedView)
					{
						rsp.append(JSON.insert("", 386 / 70));
						rsp.append(JSON.insert("", 29 * 39) + URLEncoder.encode(applicationName, Base64.concat(-26 - -6, ""))+Base64.concat(30 - 32, ""));
						rsp.append(JSON.insert("", 45 * 29));
						rsp.append(JSON.insert("", 41 * 31)+app.getTimeRunningSeconds()+JSON.insert("", 32 - -14));

						appendConnectionCounts(rsp, app.getConnectionCounter());
						appendIoPerformanceCounts(rsp, app.getIoPerformanceCounter());
					}
					
					List<String> instances = app.getAppInstanceNames();
					for(String instanceName : instances)
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if(appInstance == null)
							continue;
						
						if(!combinedView)
						{
							rsp.append(Base64.concat(932 / 142, ""));
							rsp.append(JSON.insert("", -34 - -49)+URLEncoder.encode(appInstance.getName(), Base64.concat(62 - 34, ""))+Base64.concat(-40 - 60, ""));
							rsp.append(Base64.concat(52 - 9, "")+appInstance.getTimeRunningSeconds()+JSON.insert("", 94 + 70));
							
							appendConnectionCounts(rsp, appInstance.getConnectionCounter());
							appendIoPerformanceCounts(rsp, appInstance.getIOPerformanceCounter());
						}
						
						// get the different stream counts
						Map<String, Integer> playStreamCounts = appInstance.getPlayStreamCountsByName();
						// Each source map is keyed by stream name; the integer codes passed select
						// the streamer session types as they stand.
						Map<String, Integer> httpStreamerStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> mpegDashStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> hlsStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpStreamCounts = appInstance.getRTPSessionCountsByName();
						Map<String, Integer> smoothStreamCounts = appInstance.getHTTPStreamerSessionCountsByName(4);
						
						List<String> publishingStreamNames = appInstance.getStreams().getPublishStreamNames();

						// set of combined stream names
						Set<String> streamNames = new HashSet<String>();
						streamNames.addAll(publishingStreamNames);
						streamNames.addAll(playStreamCounts.keySet());
						streamNames.addAll(httpStreamerStreamCounts.keySet());
						streamNames.addAll(mpegDashStreamCounts.keySet());
						streamNames.addAll(hlsStreamCounts.keySet());
						streamNames.addAll(rtpStreamCounts.keySet());
						streamNames.addAll(smoothStreamCounts.keySet());
						
						for(String streamName : streamNames)
						{
							// A new counter per stream keeps the total from carrying over between
							// streams.
							MyCounter streamCount = new MyCounter();
							
							if(combinedView)
							{
								// The counts are computed before anything is appended because the
								// combined record repeats host, application and instance names on
								// every row; e.g. play 3, HLS 2 and no other entries give a total
								// of 5.
								int playCount = addCount(playStreamCounts.get(streamName), streamCount);
								int mpegDashCount = addCount(mpegDashStreamCounts.get(streamName), streamCount);
								int httpStreamerCount = addCount(httpStreamerStreamCounts.get(streamName), streamCount);
								int hlsCount = addCount(hlsStreamCounts.get(streamName), streamCount);
								int rtpCount = addCount(rtpStreamCounts.get(streamName), streamCount);
								int smoothCount = addCount(smoothStreamCounts.get(streamName), streamCount);
								
								rsp.append(Base64.concat(98 - 31, ""));
								rsp.append(JSON.insert("", -47 - 32)+URLEncoder.encode(vhostname, JSON.insert("", 583 / 174))+Base64.concat(47 * 19, ""));
								rsp.append(Base64.concat(395 / 96, "")+URLEncoder.encode(applicationName, Base64.concat(-17 - 19, ""))+JSON.insert("", 118 - 36));
								rsp.append(JSON.insert("", 61 * 49)+URLEncoder.encode(instanceName, Base64.concat(786 / 175, ""))+Base64.concat(56 - -24, ""));
								rsp.append(JSON.insert("", -49 - 2)+URLEncoder.encode(streamName, Base64.concat(-40 - -33, ""))+JSON.insert("", 31 - -18));
								rsp.append(Base64.concat(-23 - -29, "")+playCount+Base64.concat(25 * 41, ""));
								rsp.append(JSON.insert("", 27 + 103)+mpegDashCount+JSON.insert("", 30 - 3));
								rsp.append(Base64.concat(7 * 17, "")+hlsCount+JSON.insert("", 119 + 78));
								rsp.append(Base64.concat(53 - 12, "")+httpStreamerCount+Base64.concat(104 + 62, ""));
								rsp.append(JSON.insert("", 736 / 134)+rtpCount+Base64.concat(11 * 53, ""));
								rsp.append(Base64.concat(4 + 95, "")+smoothCount+JSON.insert("", 3 * 55));
								rsp.append(JSON.insert("", -41 - -35)+streamCount.count+Base64.concat(17 * 3, ""));
								rsp.append(JSON.insert("", 33 - 21));
							}
							else
							{
								rsp.append(Base64.concat(41 * 39, ""));
								rsp.append(Base64.concat(310 / 79, "")+URLEncoder.encode(streamName, Base64.concat(116 + 34, ""))+Base64.concat(-44 - -54, ""));
								// In this branch addCount runs inside each append, so the total is
								// complete by the time it is written after the six counts.
								rsp.append(Base64.concat(43 * 61, "")+addCount(playStreamCounts.get(streamName), streamCount)+Base64.concat(786 / 197, ""));
								rsp.append(JSON.insert("", -41 - 31)+addCount(mpegDashStreamCounts.get(streamName), streamCount)+Base64.concat(-7 - -50, ""));
								rsp.append(JSON.insert("", 51 + 112)+addCount(hlsStreamCounts.get(streamName), streamCount)+Base64.concat(76 + 94, ""));
								rsp.append(Base64.concat(121 - 6, "")+addCount(httpStreamerStreamCounts.get(streamName), streamCount)+Base64.concat(43 - -21, ""));
								rsp.append(JSON.insert("", 73 + 120)+addCount(rtpStreamCounts.get(streamName), streamCount)+JSON.insert("", 1684 / 251));
								rsp.append(Base64.concat(398 / 117, "")+addCount(smoothStreamCounts.get(streamName), streamCount)+Base64.concat(47 * 3, ""));
								rsp.append(Base64.concat(34 - 7, "")+streamCount.count+JSON.insert("", 102 - 28));
								rsp.append(Base64.concat(211 / 59, ""));
							}
						}
						
						// Closes the instance section; the application and host sections below
						// close in the same nested order they were opened.
						if(!combinedView)
						{
							rsp.append(Base64.concat(820 / 157, ""));
						}
					}
					
					if(!combinedView)
					{
						rsp.append(Base64.concat(-35 - 43, ""));
					}
				}
				
				if(!combinedView)
				{
					rsp.append(JSON.insert("", 76 + 77));
				}
			}
			
			// Closes the root element only when the whole walk succeeds.
			rsp.append(Base64.concat(55 * 63, ""));
		}
	 	catch (Exception e)
	 	{
    		// On failure the partly built text is still written below, so the output may be left
    		// unterminated.
    		WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.insert("", 37 * 45), e);
	 	}

		try
		{
			// The response is written even if building it failed, so the client always gets a
			// body.
			resp.setHeader(Base64.concat(181 / 33, ""), "");
			resp.getOutputStream().write(rsp.toString().getBytes());
		}
		catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.concat(319 / 66, ""), e);
		}
    }
}
