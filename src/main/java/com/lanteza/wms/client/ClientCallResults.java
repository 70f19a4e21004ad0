/*
 * Hands out numeric IDs for outgoing module calls and sends each reply to the handler registered
 * under its ID. add stores the handler under the current counter value and advances the counter.
 * handleResult reads the ID from the reply, removes the matching handler so each ID is handled at
 * most once, and calls it outside the lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();
	/**
	 * Next ID to hand out. It starts at the value given to the constructor, or
	 * RESULTINDEX_SERVER2CLIENT by default.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int defaultIndex)
	{
		initResultIndex(defaultIndex);
	}

	private final void initResultIndex(int defaultIndex)
	{
		resultIndex = defaultIndex;
	}

	/**
	 * IDs go up by one per call, e.g. a fresh default instance returns 120781448 and then
	 * 120781449; the int counter wraps on overflow.
	 */
	public synchronized int add(IModuleCallResult handler)
	{
		int resultID = resultIndex;

		results.put(new Integer(resultID), handler);

		resultIndex++;

		return resultID;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		Integer resultID = null;
		IModuleCallResult handler = null;

		synchronized (this)
		{
			// The reply's second element carries the ID as a number decoded as Double, truncated
			// here to int to match the key that add used.
			resultID = new Integer(((Double) (params.get(1).getValue())).intValue());
			handler = (IModuleCallResult) results.get(resultID);
			if (handler != null)
				results.remove(resultID);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(JSON.insert("", 73 + 98) + resultID);
		}

		// The handler runs after the lock is released, so a slow handler does not hold up add or
		// other replies.
		if (handler != null)
			handler.onResult(client, function, params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Not synchronized; setting a value that is still pending makes the next add replace that
	 * handler in the map.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
