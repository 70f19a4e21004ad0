package com.lanteza.wms.sip;

import com.lanteza.wms.rtp.model.RTPRequestStatus;

/*
 * SIP status codes and their reason phrases.
 */
public class SIPStatics
{
	/**
	 * Each entry is a code and its reason phrase; lookup takes the first entry whose code matches.
	 */
	private static final String[][] statusCodes = {
		{"100", "Trying"}, {"180", "Ringing"}, {"183", "Session Progress"}, {"200", "OK"},
		{"301", "Moved Permanently"}, {"302", "Moved Temporarily"}, {"400", "Bad Request"}, {"401", "Unauthorized"},
		{"403", "Forbidden"}, {"404", "Not Found"}, {"405", "Method Not Allowed"}, {"407", "Proxy Authentication Required"},
		{"408", "Request Timeout"}, {"415", "Unsupported Media Type"}, {"481", "Call/Transaction Does Not Exist"},
		{"486", "Busy Here"}, {"487", "Request Terminated"}, {"488", "Not Acceptable Here"},
		{"500", "Server Internal Error"}, {"501", "Not Implemented"}, {"503", "Service Unavailable"}, {"603", "Decline"}};

	public static void setStatus(RTPRequestStatus status, int code)
	{
		setStatus(status, code, null);
	}

	/**
	 * A null text is looked up by the numeric code, and a code not in the table gets "Unknown".
	 * Non-null text is used as given, even for a known code.
	 */
	public static void setStatus(RTPRequestStatus status, int code, String text)
	{
		if (text == null)
		{
			for (String[] entry : statusCodes)
			{
				if (entry[0].equals(Integer.toString(code)))
				{
					text = entry[1];
					break;
				}
			}
			if (text == null)
				text = "Unknown";
		}
		status.setResponseCode(code);
		status.setResponseMessage(text);
	}
}
