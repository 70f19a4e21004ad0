package com.lanteza.wms.protocol.wowz;

/*
 * Result of handling a message: action 0 continue, 2 close the connection.
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_CONTINUE = 0;
	public static final int ACTION_CLOSE = 2;

	/**
	 * Continue by default; the session sets description only when it closes.
	 */
	public int action = ACTION_CONTINUE;
	public String description = null;
}
