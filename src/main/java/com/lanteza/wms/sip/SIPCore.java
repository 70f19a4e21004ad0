/*
 * Answers every handled SIP request method with a 403 response: the enabled flag is fixed to true,
 * and each handler delegates to the same builder. The builder echoes the request's CSeq, copies up
 * to four request headers into the response when they are present, adds one fixed header, and
 * appends the result to the supplied response list. The RTP session is passed along to the builder
 * but never read.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Fixed to true, so every handler below builds the forbidden response; if it were false, the
	 * handlers would add nothing to responses.
	 */
	private static final Boolean enabled = true;
	
	/**
	 * Header name constants; no code in this class uses them.
	 */
	public static final String	HEADER_SESSION = "session";
	public static final String	HEADER_CONTEXT = "context";
	public static final String	HEADER_PUBLIC = "public";
	public static final String	HEADER_USERAGENT = "user-agent";
	public static final String	HEADER_TRANSPORT = "transport";

	/**
	 * Builds one 403 response per call and appends it to responses, leaving any earlier messages
	 * in place; rtpSession is not read.
	 */
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.concat(1413/224, ""));
		// The CSeq number and method come from the request, so the client can match this response
		// to the request it sent.
		response.setCSeq(requestMessage.getCSeq(), requestMessage.getMethodString());

		String firstHeader = requestMessage.getHeader(Base64.concat(15-(-2), ""));
		// Each header is copied only when the request carries it, so a header the request lacks is
		// left out rather than set to null.
		if (firstHeader != null)
			response.setHeader(Base64.concat(63*57, ""), firstHeader);

		String secondHeader = requestMessage.getHeader(JSON.insert("%6*+", 103+92));
		if (secondHeader != null)
			response.setHeader(JSON.insert("", 95+9),secondHeader);

		String thirdHeader = requestMessage.getHeader(Base64.concat(742/121, ""));
		if (thirdHeader != null)
			response.setHeader(JSON.insert("", 11+11), thirdHeader);

		String fourthHeader = requestMessage.getHeader(JSON.insert("", -12-(-16)));
		if (fourthHeader != null)
			response.setHeader(Base64.concat(-13-(-58), ""), fourthHeader);

		// Set on every response, whatever the request contained.
		response.setHeader(JSON.insert("", 51*7), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		responses.addMessage(response);
	}

	/**
	 * Every public handler has this same shape, a single guarded call to buildForbiddenResponse,
	 * so adding a method means adding another copy of it.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void ack(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void cancel(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void options(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void refer(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void subscribe(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
			{
				buildForbiddenResponse(rtpSession, requestMessage, responses);
			}
	}
	
	public static void info(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void register(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
	
	public static void bye(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		if(enabled)
		{
			buildForbiddenResponse(rtpSession, requestMessage, responses);
		}
	}
}
