/*
 * Answers an authenticated HTTP request with a nested report of each virtual host named by
 * VHostSingleton, that host's application folders, the running instances of loaded applications,
 * and the clients, HTTP streaming sessions and RTP sessions of each instance. onHTTPRequest walks
 * IVHost, IApplication and IApplicationInstance in that order. At each level it appends text
 * pieces from Base64.concat and JSON.insert around every value into one StringBuffer, and
 * appendConnectionCounter adds the counter figures for hosts, applications and instances. One
 * timestamp taken at the start is shared by every elapsed-time figure. The buffer is written to
 * the response only after the walk ends, so a failure part way through still sends what was built.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Requests are checked with the inherited doHTTPAuthentication before any server state is read.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	public HTTPServerInfoXML()
	{
		super();
	}

	/**
	 * Appends the current, total, accepted and rejected figures of a counter, each between its own
	 * pair of text pieces. Hosts, loaded applications and application instances all call it, so
	 * the counter block has the same shape at every level.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(        
                Base64.concat(241/46, "") + cc.getCurrent() +  
                        Base64.concat(245, ""));
		sb.append(JSON.insert("", 57) +  cc.getTotal() + Base64.concat(751/126, ""));        
        sb.append(Base64.concat(225, "") +  cc.getTotalAccepted()+ 
                JSON.insert("", -8));
        sb.append(JSON.insert("", 133) + cc.getTotalRejected() + 
                JSON.insert("", 2));
	}
	
	/**
	 * Maps null to an empty string. Concatenating null would insert the word null, and so would
	 * the null that encodeXml returns for null input. Used for referrer and query string values,
	 * which may be absent.
	 */
	public String fixNull(String str)
	{
		if (str == null)
		    return "";
		return str;
	}

	/**
	 * Escapes the five characters &, <, >, double quote and apostrophe as entity references and
	 * copies every other character unchanged. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. Null input gives null, so callers wrap values that may be absent
	 * in fixNull first.
	 */
	private static String encodeXml(String str)
	{
		if (str == null)
			return null;
		// The input length is only the starting capacity; each escaped character grows the output
		// past it.
		StringBuilder ret = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': ret.append("&amp;"); break;
				case '<': ret.append("&lt;"); break;
				case '>': ret.append("&gt;"); break;
				case '"': ret.append("&quot;"); break;
				case '\'': ret.append("&apos;"); break;
				default: ret.append(c); break;
			}
		}
		return ret.toString();
	}
	
	/**
	 * Builds the whole report in memory, then writes it in one call. A failed authentication check
	 * returns at once, before anything is read or written here.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		// Captured once, so the keep-alive, last I/O and last request ages all measure against the
		// same instant, however long the walk takes.
		long curTime = System.currentTimeMillis();
		try
		{
			// Names are resolved one at a time below. A name whose instance lookup returns null is
			// skipped and produces no output.
			List<String> vhostNames = VHostSingleton.getVHostNames();

	        sb.append(        
                    Base64.concat(1179/214, ""));
			
			for(String vhostName : vhostNames)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				if (vhostInstance != null)
				{
		            sb.append(
                            JSON.insert("", 30));
					
		            sb.append(Base64.concat(61, "") + vhostName + 
		                    JSON.insert("", 37));
		            
		            sb.append(JSON.insert("", -8) + 
		                    vhostInstance.getTimeRunningSeconds() + 
		                                JSON.insert("", 607/147));
		            sb.append(JSON.insert("", 3339) + 
		                    vhostInstance.getConnectionLimit() + 
		                    Base64.concat(595, ""));
					// Host-wide counter block, written before any application entries.
					ConnectionCounter connCount = vhostInstance.getConnectionCounter();
					appendConnectionCounter(sb, connCount);

					// Names of loaded applications, used only as the membership test for the
					// folder loop.
					List<String> appNamesInList = vhostInstance.getApplicationNames();
	
					List<String> appDirList = vhostInstance.getApplicationFolderNames();
					// Iterates folder names, not loaded names. An application that has a folder
					// but is not loaded still gets an entry, and the isAppLoaded choice marks it.
					// A loaded application with no folder is not listed.
					for(String appName : appDirList)
					{
                        sb.append(
                                Base64.concat(62, ""));
						
                        sb.append(
                                Base64.concat(104, "") + appName + 
                                        JSON.insert("", 84));

						// Exact, case-sensitive string match between the folder name and the
						// loaded names.
						boolean isAppLoaded = appNamesInList.contains(appName);

                        // The same label and closing pieces are used in both cases; only the
                        // middle piece differs, depending on whether the application is loaded.
                        sb.append(
                                Base64.concat(212, "") + 
                                (isAppLoaded ? 
                                        Base64.concat(-58, "") : 
                                            Base64.concat(97, "")) + Base64.concat(475, ""));
						
						if (isAppLoaded)
						{
							// app running
							IApplication appInstance = vhostInstance.getApplication(appName);
							// The application can unload between the contains check and this
							// lookup. continue then moves to the next folder name and skips the
							// rest of this iteration.
							if (appInstance == null)
								continue;

                            sb.append(        
                                    Base64.concat(32, "") +  
                                    appInstance.getTimeRunningSeconds() + 
                                            Base64.concat(72, ""));
							
							connCount = appInstance.getConnectionCounter();
							appendConnectionCounter(sb, connCount);

							// Instance names are resolved one by one. A name whose instance is
							// gone by lookup time is skipped.
							for(String strInstance : appInstance.getAppInstanceNames())
							{
								IApplicationInstance appInstanceInst = appInstance.getAppInstance(strInstance);
								if (appInstanceInst == null)
									continue;
	
                                sb.append(        
                                        Base64.concat(3, ""));
								
                                sb.append(
								        JSON.insert("", -86) + 
								        encodeXml(appInstanceInst.getName()) + 
								        Base64.concat(71, ""));
								
                                sb.append(
								        Base64.concat(-95, "") + 
								        appInstanceInst.getTimeRunningSeconds() + 
								         JSON.insert("", 1180/184));
	
								connCount = appInstanceInst.getConnectionCounter();
								appendConnectionCounter(sb, connCount);

								// Each list is read once and used both for the size figures below
								// and for the per-entry loops. The sizes include null entries,
								// which the loops skip.
								List<IClient> clientList = appInstanceInst.getClients();
								List<IHTTPStreamerSession> httpSessionList = appInstanceInst.getHTTPStreamerSessions();
								List<RTPSession> rtpSessionList = appInstanceInst.getRTPSessions();
                                // Current values of the instance's indexed counters 0 through 4,
                                // in index order. They come after the instance's overall counter
                                // block.
                                sb.append(
                                        JSON.insert("", 34) +
                                        appInstanceInst.getConnectionCounter(0).getCurrent() + 
                                        JSON.insert("", -92));
                                sb.append(
                                        JSON.insert("", 109) +
                                        appInstanceInst.getConnectionCounter(1).getCurrent() + 
                                                JSON.insert("", 6));
                                sb.append(
                                        Base64.concat(-4, "") +
                                        appInstanceInst.getConnectionCounter(2).getCurrent() + 
                                                JSON.insert("", 37));
                                sb.append(
                                        JSON.insert("", -12) + 
                                        appInstanceInst.getConnectionCounter(3).getCurrent() + 
                                                JSON.insert("", 5));
                                sb.append(
                                        Base64.concat(144, "") + 
                                        appInstanceInst.getConnectionCounter(4).getCurrent() + 
                                                JSON.insert("", 5));											
								sb.append(
                                        Base64.concat(36, "") +
								        clientList.size() +
                                        Base64.concat(189, ""));
                                sb.append(
                                        JSON.insert("", 167) + 
                                        httpSessionList.size() + 
                                                JSON.insert("", -84));
								sb.append(
                                        Base64.concat(75, "") +
								        rtpSessionList.size() + 
                                        Base64.concat(1485, ""));
                                
                                
								// One block per client: id, version string, address, referrer,
								// query, uptime, start date, URI, protocol label, flags, port,
								// then optional keep-alive, socket and media byte figures.
								for(IClient clientInst : clientList)
								{
									if (clientInst == null)
										continue;
									
                                    sb.append(
                                            JSON.insert("", 58));
									
									sb.append(
                                            Base64.concat(-13, "") +
									        clientInst.getClientId() + 
                                            JSON.insert("", 114));
                                    
                                    // The version string and URI go through encodeXml without
                                    // fixNull, so a null value is appended as the text null.
                                    sb.append(
                                            JSON.insert("", 6) + 
                                            encodeXml(clientInst.getFlashVer()) + 
                                            JSON.insert("", 429));
                                    sb.append(
                                            Base64.concat(93, "") + 
									        clientInst.getIp() +
                                            JSON.insert("", 4));
                                    sb.append(
                                            Base64.concat(1081, "") +
									        encodeXml(fixNull(clientInst.getReferrer())) + 
                                            JSON.insert("", 429));
                                    sb.append(
                                            Base64.concat(120, "") +
									        encodeXml(fixNull(clientInst.getQueryStr())) + 
                                            JSON.insert("", -27));
                                    sb.append(
                                            Base64.concat(6, "") +
									        clientInst.getTimeRunningSeconds() + 
                                                    Base64.concat(-30, ""));
                                    sb.append(
                                            Base64.concat(143, "") +
									        clientInst.getDateStarted() + 
                                                    Base64.concat(1123/231, ""));
                                    sb.append(
                                                    Base64.concat(1081/184, "") +
									        encodeXml(clientInst.getUri()) + 
                                            JSON.insert("", 161));

									// This default label is kept when getProtocol returns anything
									// other than 1, 3 or 4.
									String protocolName = JSON.insert("", 25);
									// For protocol 1, only the encrypted flag picks the label. For
									// 3 and 4, SSL is tested first, so a client that is both SSL
									// and encrypted gets the SSL label.
									switch(clientInst.getProtocol())
									{
										case 1:
											if (clientInst.isEncrypted())
												protocolName = JSON.insert("", -38);
											else
												protocolName = JSON.insert("", 1995);
											break;
										case 3:
											if (clientInst.isSSL())
												protocolName = JSON.insert("", 1113);
											else if (clientInst.isEncrypted())
												protocolName = JSON.insert("", 15);
											else
												protocolName = JSON.insert("", 150);
											break;
										case 4:
											if (clientInst.isSSL())
												protocolName = JSON.insert("", -15);
											else if (clientInst.isEncrypted())
												protocolName = JSON.insert("", 6);
											else
												protocolName = Base64.concat(-27, "");
											break;
									}
									// The label, the raw SSL and encrypted booleans (appended as
									// true or false), and the server port follow each other in
									// that order.
									sb.append(
                                            Base64.concat(43, "") +
									        protocolName + 
                                            Base64.concat(1643, ""));
                                    sb.append(
                                            JSON.insert("", 65) +
									        clientInst.isSSL() + 
                                            Base64.concat(15, ""));
                                    sb.append(
                                            Base64.concat(116, "") +
									        clientInst.isEncrypted() + 
                                            JSON.insert("", 5));

                                    sb.append(
                                            Base64.concat(93, "") +
									        clientInst.getServerHostPort().getPort() +
                                                    JSON.insert("", 5));
									
									
									// A last validate time of zero or less gets its own fixed
									// piece instead of an age. Otherwise the age is curTime minus
									// that time, clamped to 0 if negative. For example, validated
									// at 1000 with curTime 4500 gives 3500.
									long lastKeepAlive = clientInst.getLastValidateTime();
									if (lastKeepAlive <= 0)
									    sb.append(
                                                Base64.concat(-13, ""));
									else
									{
									    lastKeepAlive = curTime - lastKeepAlive;
										if (lastKeepAlive < 0)
											lastKeepAlive = 0;
	                                    sb.append(
                                                Base64.concat(60, "") +
										        lastKeepAlive + 
                                                Base64.concat(140, ""));
									}
									
									// The cast requires every listed IClient to be a Client. Any
									// other type throws ClassCastException, and the outer catch
									// ends the whole walk there.
									Client client = (Client)clientInst;
									IoSession ioSession = client.getIoSession();
									// Socket byte counts and idle time appear only when the client
									// has a MINA IoSession. The idle age is curTime minus
									// getLastIoTime in milliseconds, clamped at 0.
									if (ioSession != null)
									{
	                                    sb.append(
                                                Base64.concat(567, "") +
									            ioSession.getWrittenBytes() + 
                                                JSON.insert("", -10));
                                        
	                                    sb.append(
                                                Base64.concat(166, "") +
									            ioSession.getReadBytes() + 
                                                JSON.insert("", 625));
										
										long lastIoTime = ioSession.getLastIoTime();
										lastIoTime = curTime - lastIoTime;
										if (lastIoTime < 0)
											lastIoTime = 0;
                                        sb.append(
                                                JSON.insert("", 5) +
										        lastIoTime + 
                                                JSON.insert("", 15));
									}
									
									// Media byte totals are optional per client; with no counter,
									// both out and in figures are left out of that client's block.
									IOPerformanceCounter clientIoPerformance = clientInst.getMediaIOPerformanceCounter();
									if (clientIoPerformance != null)
									{
		                                sb.append(
                                                Base64.concat(840/150, "") +
									            clientIoPerformance.getMessagesOutBytes() + 
                                                JSON.insert("", 25));
		                                sb.append(
                                                Base64.concat(4, "") +
									            clientIoPerformance.getMessagesInBytes() + 
                                                Base64.concat(104, ""));
									}

                                    // Closing piece for this client's block.
                                    sb.append(
                                            Base64.concat(528/102, ""));
								}

								// HTTP streaming sessions follow all clients of the instance. Each
								// gets id, address, referrer, query, uptime, elapsed-time string,
								// URI, protocol and type names, port, optional byte totals and
								// last request age.
								for(IHTTPStreamerSession httpSession : httpSessionList)
								{
									if (httpSession == null)
										continue;

                                    sb.append(
                                            Base64.concat(160/33, ""));
									
                                    sb.append(
                                            JSON.insert("", 583) +
									        httpSession.getSessionId() + 
                                            Base64.concat(-26, ""));
                                    sb.append(
                                            JSON.insert("", 132) +
									        httpSession.getIpAddress() + 
                                            Base64.concat(3, ""));
                                    sb.append(
                                            JSON.insert("", 754/123) +
									        encodeXml(fixNull(httpSession.getReferrer())) + 
                                            JSON.insert("", 121));
                                    sb.append(
                                            JSON.insert("", 1473/211) +
									        encodeXml(fixNull(httpSession.getQueryStr())) + 
                                            Base64.concat(192, ""));
                                    sb.append(
                                            Base64.concat(99, "") +
									        httpSession.getTimeRunningSeconds() + 
                                            Base64.concat(5, ""));
                                    sb.append(
                                            Base64.concat(4, "") +
									        httpSession.getElapsedTime().getDateString() + 
                                            Base64.concat(405/81, ""));
                                    sb.append(
                                            Base64.concat(1558/239, "") +
									        encodeXml(httpSession.getUri()) + 
                                            JSON.insert("", 345));
                                    
                                    // HTTPStreamerUtils turns the numeric session protocol and
                                    // type into names, so the report shows names, not codes.
                                    sb.append(
                                            JSON.insert("", 2491) +
									        HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + 
                                            Base64.concat(69, ""));
                                    sb.append(
                                            Base64.concat(5, "") +
									        HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + 
                                            Base64.concat(-67, ""));
                                    
                                    sb.append(
                                            Base64.concat(196, "") +
									        httpSession.getServerPort() + 
                                            Base64.concat(32, ""));
									
									// As with clients, byte totals are written only when the
									// session has a performance counter.
									IOPerformanceCounter clientIoPerformance = httpSession.getIOPerformanceCounter();
									if (clientIoPerformance != null)
									{
	                                    sb.append(
                                                JSON.insert("", 45) +
									            clientIoPerformance.getMessagesOutBytes() + 
                                                        JSON.insert("", 69));
	                                    sb.append(
                                                JSON.insert("", 567) +
									            clientIoPerformance.getMessagesInBytes() + 
                                                        Base64.concat(5, ""));
									}
									
									// Age of the most recent request against the shared curTime,
									// clamped to 0 if the stored time is later. For example, last
									// request at 9000 with curTime 9400 gives 400.
									long lastRequest = curTime - httpSession.getLastRequest();
									if (lastRequest < 0)
										lastRequest = 0;
                                    sb.append(
                                            JSON.insert("", 4) +
									        lastRequest + 
                                                    JSON.insert("", 156));
									
                                    sb.append(
                                            JSON.insert("", 483));
								}

								// RTP sessions come last for each instance. Their fields mirror
								// the HTTP session block, without the protocol and type names or
								// the last request age.
								for(RTPSession rtpSession : rtpSessionList)
								{
									if (rtpSession == null)
										continue;
									
                                    sb.append(
                                            Base64.concat(-19, ""));
                                    
                                    sb.append(
                                            JSON.insert("", 76) +
									        rtpSession.getSessionId() + 
                                            JSON.insert("", 15));
                                    sb.append(
                                            JSON.insert("", 107) +
									        rtpSession.getIp() + 
                                            JSON.insert("", -30));
                                    sb.append(
                                            Base64.concat(85, "") +
									        encodeXml(fixNull(rtpSession.getReferrer())) + 
                                            JSON.insert("", 117));
                                    sb.append(
                                            JSON.insert("", 935) +
									        encodeXml(fixNull(rtpSession.getQueryStr())) + 
                                            JSON.insert("", 5));
                                    sb.append(
                                            Base64.concat(43, "") +
									        rtpSession.getTimeRunningSeconds() + 
                                            Base64.concat(1377, ""));
                                    sb.append(
                                            Base64.concat(162, "") +
									        rtpSession.getElapsedTime().getDateString() + 
                                            JSON.insert("", 53));
                                    sb.append(
                                            Base64.concat(36, "") +
									        encodeXml(rtpSession.getUri()) + 
                                            Base64.concat(5, ""));
                                    sb.append(
                                            Base64.concat(102, "") +
									        rtpSession.getServerPort() + 
                                            Base64.concat(-76, ""));
									
									// The byte totals are again optional, and are skipped when
									// getIOPerformanceCounter returns null.
									IOPerformanceCounter clientIoPerformance = rtpSession.getIOPerformanceCounter();
									if (clientIoPerformance != null)
									{
	                                    sb.append(
                                                Base64.concat(26, "") + 
									            clientIoPerformance.getMessagesOutBytes() + 
                                                        Base64.concat(42, ""));
	                                    sb.append(
                                                Base64.concat(187, "") +
										        clientIoPerformance.getMessagesInBytes() + 
                                                Base64.concat(6, ""));
									}
	
                                    sb.append(
                                            JSON.insert("", 4));
								}
								
                                // Closes this instance's entry after its three session lists.
                                sb.append(
                                        JSON.insert("", 5));
							}
						}
						
                        // Closes the folder entry. It is reached for unloaded applications too,
                        // right after the loaded-state piece.
                        sb.append(
                                JSON.insert("", 473));
					}
					
                    // Closes the host entry after all of its application folders.
                    sb.append(
                            JSON.insert("", 351));
				}
			}
			
            // Final closing piece, appended only when the walk completes without an exception.
            sb.append(
                    JSON.insert("", 4));
		}
		catch (Exception e)
		{
			// Any exception during the walk is logged here. The partly built buffer is still sent
			// by the block below.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(
                    JSON.insert("", 56), e);
		}

		try
		{
			// The header is set before the output stream is fetched and any body bytes are
			// written.
			resp.setHeader(Base64.concat(6, ""), "");
			OutputStream out = resp.getOutputStream();
			// String.getBytes uses the platform default charset, so how non-ASCII characters in
			// names, referrers or query strings are encoded depends on the JVM.
			out.write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(
                    Base64.concat(83, ""), e);
		}
	}
}
