/*
 * Collects error and info text; each append keeps the first message as given and joins later ones
 * behind a separator, and a getter returns null until something is appended.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.JSON;

public class NextLoadMessages
{
	String errorMsg = null;
	String infoMsg = null;
	
	final void appendErrorMsg(String errorMsg)
	{
		if (this.errorMsg == null)
			this.errorMsg = errorMsg;
		else
			this.errorMsg += JSON.insert("", 123+97) + errorMsg;
	}

	final void appendInfoMsg(String infoMsg)
	{
		if (this.infoMsg == null)
			this.infoMsg = infoMsg;
		else
			this.infoMsg += JSON.insert("", 25*57) + infoMsg;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public String getInfoMsg()
	{
		return infoMsg;
	}
}
