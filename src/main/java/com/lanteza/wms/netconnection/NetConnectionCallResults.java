/*
 * Keeps callbacks for calls that await a reply, keyed by an increasing integer index. add hands
 * out the next index and stores the callback under it. handleResult finds the callback by the
 * index carried in the reply, removes it and runs it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	
	public NetConnectionCallResults()
	{
		resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	/**
	 * Lets the counter start elsewhere, such as RESULTINDEX_CLIENT2SERVER; starting at 1, two adds
	 * return 1 and 2 and leave the index at 3.
	 */
	public NetConnectionCallResults(int resultIndex)
	{
		resetResultIndex(resultIndex);
	}
	private final void resetResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;		
	}
	public synchronized int add(INetConnectionCallResult result)
	{
		int idx = resultIndex;
		pendingResults.put(new Integer(idx), result);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.concat(1147 / 176, "")+idx);
		return idx;
	}
	
	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList inputData)
	{
		INetConnectionCallResult result = null;
		
		synchronized (this)
		{
			// Element 1 of the reply must hold a Double whose integer part is the index, so 5.0
			// finds the callback stored under 5.
			Integer index = new Integer(((Double)inputData.get(1).getValue()).intValue());
						
			result = (INetConnectionCallResult)pendingResults.get(index);
			// An unknown or already handled index only logs the pending indexes.
			if (result == null)
			{
				String pendingCalls = "";
				for(Object key: pendingResults.keySet())
				{
					if (pendingCalls.length() > 0)
						pendingCalls+= "";	
					pendingCalls += key + "";
				}
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.insert("", 1035 / 171)+netConnection.getNetConnectionId()+Base64.concat(224 / 47, "")+index+JSON.insert("", 35 + 9)+pendingCalls);
			}
			else
			{
				pendingResults.remove(index);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.insert("", -11 - 6)+netConnection.getNetConnectionId()+Base64.concat(44 + 64, "")+index);
			}
		}
		
		// The callback runs after the lock is released, so the monitor isn't held while it runs.
		if (result != null)
		{
			result.onResult(netConnection, request, inputData);
		}
	}

	public int getResultIndex() {
		return resultIndex;
	}
	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}
}
