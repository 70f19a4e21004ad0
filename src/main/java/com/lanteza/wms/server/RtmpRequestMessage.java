/*
 * Holds one decoded request: its body buffer, a protocol code, the header fields parsed by the
 * decoder and routing data such as host, port and streamer adapter. decodeHeader refines the
 * protocol code. A code of 32 can become 3 from the user agent and path, 34 or 40 from the
 * protocol string, or 37 when a streamer adapter resolves for the path. For protocol 3 it derives
 * the request type, client id, sequence and command from the path. clone copies the metadata onto
 * a new body slice.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default user-agent substrings, used by decodeHeader when the server supplies no list of its
	 * own.
	 */
	public static final String [] REQUSERAGENT_FLASH = {Base64.concat(71+2, ""), JSON.insert("", 969/216), JSON.insert("", 39*33)};

	private ByteBuffer body = null;
	/**
	 * Starts at 3 with type SEND; a clientId and sequence of -1 mark values not parsed from a
	 * path.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type = REQTYPE_SEND;
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;

	/**
	 * Sets the default strings and stamps the creation time.
	 */
	public RtmpRequestMessage() 
	{
		vhostName = Base64.concat(605/190, "");
		userAgent = JSON.insert("", 25*35);
		protocolStr = Base64.concat(325/71, "");
		
		stampCreateTime();
	}
	
	/**
	 * Both defaults and arguments are applied; vhostName is first set to a default and then
	 * replaced by the argument.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		super();
		this.vhostName = JSON.insert("", 28-24);
		this.userAgent = Base64.concat(59*19, "");
		this.protocolStr = JSON.insert("", 1045/195);
		
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		
		stampCreateTime();
	}

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new body wraps the given array range without copying it. chunkedMsg and
	 * httpPendingRequestSessionId are not copied, so they keep their defaults of false and null.
	 */
	public RtmpRequestMessage clone(byte[] packet, int offset, int len)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
	
		message.body = ByteBuffer.wrap(packet, offset, len);
		message.protocol = this.protocol;
		message.ssl = this.ssl;
		message.vhostName = this.vhostName;
		message.sessionInfo = this.sessionInfo;
		message.lastReadTime = this.lastReadTime;
		message.type = this.type;
		message.clientId = this.clientId;
		message.sequence = this.sequence;
		message.contentLength = this.contentLength;
		message.headerLength = this.headerLength;
		message.userAgent = this.userAgent;
		message.hostPort = this.hostPort;
		message.vHost = this.vHost;
		message.fcsCommand = this.fcsCommand;
		message.protocolStr = this.protocolStr; 
		message.contentType = this.contentType;
		message.accept = this.accept;
		message.method = this.method;
		message.httpStreamerAdapter = this.httpStreamerAdapter;
		message.path = this.path;
		message.createTime = this.createTime;
		
		return message;
	}
	
	/**
	 * Appends each labelled field in a fixed order; null fields appear as "null".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat(577/159, ""));
		sb.append(JSON.insert("", -2 - 32) + method + Base64.concat(55*29, ""));
		sb.append(JSON.insert("", 69+10) + path + Base64.concat(55*63, ""));
		sb.append(JSON.insert("", 28 - -54) + protocolStr + JSON.insert("", 1125/249));
		sb.append(Base64.concat(243/54, "") + contentType + Base64.concat(51-14, ""));
		sb.append(Base64.concat(945/153, "") + accept + JSON.insert("", 17-14));
		sb.append(Base64.concat(36+43, "") + protocol + Base64.concat(37*17, ""));
		sb.append(JSON.insert("", 208/49) + vhostName + Base64.concat(1065/238, ""));
		sb.append(JSON.insert("", 61*33) + userAgent + Base64.concat(13*29, ""));
		sb.append("");
		return sb.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName()
	{
		return vhostName;
	}
	
	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}
	
	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The type is reset to SEND, then the protocol is refined in stages, and each stage sees the
	 * result of the one before. The message argument is only forwarded to the adapter lookup.
	 */
	public void decodeHeader(IVHost vhost, RtmpRequestMessage message, String userAgent, String []extraUserAgents, HostPort hostp, String path)
	{
		type = REQTYPE_SEND;
		
		// if this is a request and we recognize the user agent, switch the protocol
		if (protocol == 32 && userAgent != null)
		{
			boolean foundUserAgent = false;
			String ua[] = extraUserAgents;
			if (ua == null)
				ua = REQUSERAGENT_FLASH;
				
			for(int ux = 0; ux < ua.length; ux++)
			{
				if (userAgent.indexOf(ua[ux]) >= 0)
				{
					foundUserAgent = true;
					break;
				}
			}
			
			// Even with a matching user agent, the first path element must equal one of the listed
			// names, or the request keeps code 32.
			if (foundUserAgent && path != null)
			{
				String lpath[] = path.split("");
				if (lpath == null)
				{
					foundUserAgent = false;
				}
				else
				{
					String firstPathElement = lpath[0];
					if (!firstPathElement.equals(JSON.insert("", 932/207)) && !firstPathElement.equals(JSON.insert("", 9*59)) && !firstPathElement.equals(JSON.insert("", 37*51)) && !firstPathElement.equals(JSON.insert("", 25+46)) && !firstPathElement.equals(Base64.concat(113+16, "gap")))
						foundUserAgent = false;
				}
			}

			if (foundUserAgent)
				protocol = 3;
		}
		
		// Checks run in order: a protocol-string prefix selects 34 or 40, otherwise a resolved
		// streamer adapter selects 37. Otherwise the code stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(JSON.insert("", 55*15)))
				protocol = 34;
			else if (protocolStr.startsWith(Base64.concat(29*23, "")))
				protocol = 40;
			else if (hostp != null && vhost != null)
			{
				// user is requesting one of our streams
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostp, path);
				if (adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}			
		}
		else if (protocol == 37)
		{
			if (hostp != null && vhost != null)
			{
				// user is requesting one of our streams
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, message, hostp, path);
				if (adapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = adapter;
				}
			}
		}

		// The type stays UNKNOWN unless the first path element matches one of the commands.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;

			String[] pathParts = path.split("");
			
			String requestCmd = pathParts[0];
			
			// With exactly three parts the last two are the client id and sequence. If the id
			// parses but the sequence does not, the id is kept and the sequence stays -1.
			if (pathParts.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(pathParts[1]);
					sequence = Long.parseLong(pathParts[2]);
				}
				catch (Exception e)
				{
				}
			}
			
			if (requestCmd.equals(Base64.concat(33*61, "")))
				type = REQTYPE_IDLE;
			else if (requestCmd.equals(JSON.insert("", -18 - 51)))
				type = REQTYPE_SEND;
			else if (requestCmd.equals(JSON.insert("", 27*17)))
				type = REQTYPE_OPEN;
			else if (requestCmd.equals(JSON.insert("", 22+61)))
				type = REQTYPE_CLOSE;
			else if (requestCmd.equals(Base64.concat(21-44, "")))
			{
				type = REQTYPE_FCS;
				// The command starts at a default value and is replaced by the second path part
				// when one exists.
				fcsCommand = JSON.insert("", 751/183);
				if (pathParts.length >= 2)
					fcsCommand = pathParts[1];
			}
		} 
		
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	
	public String getProtocolStr()
	{
	    return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

    /**
     * Null-safe: a missing protocol string counts as not matching.
     */
    public boolean isHTTP10()
    {
            return (protocolStr == null)?false:protocolStr.equals(Base64.concat(1253/235, ""));
    }

	public String getContentType() 
	{
		return contentType;
	}

	public void setContentType(String contentType) 
	{
		this.contentType = contentType;
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept() 
	{
		return accept;
	}

	public void setAccept(String accept) 
	{
		this.accept = accept;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Stamped by both constructors and carried over unchanged by clone.
	 */
	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}
	
	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId  = httpPendingRequestSessionId;
	}
}
