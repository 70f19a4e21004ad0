/*
 * Dispatches the complete RequestFunctions of a connection by message type. Data messages of types
 * 18 and 15 go to the stream named by their source id. Command messages of types 20 and 17 are
 * decoded into an AMF list. If the list's first item is a string, it goes to the call-result
 * handler when it matches either of two names, and otherwise to the stream callback or the
 * connection's own callback. Any other type is logged as a hex dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
    @SuppressWarnings({ "rawtypes" })
    public static void processFunctions(INetConnection netconn,List functions)
    {
		MediaStreamMap mapStreams = netconn.getStreams();
    	int nnid = netconn.getNetConnectionId();
    	int clientId = netconn.getClientId();

    	int counter = 0;
    	Iterator i = functions.iterator();
    	while(i.hasNext())
    	{
    		counter++;
    		
    		RequestFunction function = (RequestFunction)i.next();
    		// Partial functions are skipped but left in the list, so the caller can complete them
    		// later.
    		if (function.isPartial())
    			continue;
    		
	    	if (function.getType() == 18 || function.getType() == 15)
	   		{
				int src = function.getSrc();
				// A source id of 0 or less means no stream, so the data message is ignored.
				if (src > 0)
				{
					IMediaStream stream = mapStreams.getStream(netconn, src);
					if (stream != null)
						stream.handleCallback(function);
				}
	   		}
			else if (function.getType() == 20 || function.getType() == 17)
			{
				AMFDataList message = function.getMessage();
				if (message != null)
				{
					AMFData item0 = message.get(0);
					// Only a first item of type 2, a string, names a function; any other command
					// is ignored.
					if (item0.getType() == 2)
					{
						String functionName = (String)item0.getValue();
						if (functionName.equals(Base64.concat(((30)+(20)),"")) || functionName.equals(Base64.concat(((-17)-(12)),"")))
						{
							netconn.getCallResults().handleResult(netconn, function, message);
						}
						else
						{
							int src = function.getSrc();
							// A nonzero source id sends the call to that stream, and otherwise the
							// connection handles it.
							if (src > 0)
							{
								IMediaStream stream = mapStreams.getStream(netconn, src);
								if (stream != null)
									stream.handleCallback(function);
							}
							else
							{
								// doCallback
								netconn.handleCallback(function);
							}
						}
					}
				}
			}
			else
	    	{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.insert("Ppwgiol*omyoT",((80)-(77)))+nnid+":"+clientId+Base64.concat(((-60)-(36)),"")+DebugUtils.formatBytes(function.getData())+"\n");
	    	}
    	}
    }
}
