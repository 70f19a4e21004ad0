/*
 * Gives modules static helpers for reading the arguments of a client call, replying to it and
 * reporting errors. A call's AMFDataList holds the method name at index 0 and a callback handle at
 * index 1, and user arguments start at index 3. Each getParam helper reads one slot by index and
 * falls back to a default when the slot is past the end or of another type. The sendResult and
 * status helpers build a ResponseFunction and only append it to the client's response functions.
 * invokePrevious passes the same call on to the module chain, keyed by its method name.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Indexes into a call's parameter list: the method name sits at 0 and user arguments start at
	 * 3, so PARAMn is n + 2. Index 1 holds the callback handle that isSendResult and sendResult
	 * read.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	/**
	 * Indexes into a callback's parameter list, where arguments start right after index 0, so
	 * CALLBACK_PARAMn is simply n.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;
	
	/**
	 * Play transition codes; the values skip 4 to 9 and 11, so they cannot serve as a dense array
	 * index.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	/**
	 * Counts user arguments by dropping the three leading slots, so a list of 5 gives 2 (indexes 3
	 * and 4). A list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - 3;
	}
	
	/**
	 * Counts callback arguments by dropping only the slot at index 0, so a list of 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - 1;
	}
	
	/**
	 * Returns the slot's AMF type code, or 5 when the index is past the end or the slot holds a
	 * Java null.
	 */
	protected static int getParamType(AMFDataList params, int index)
	{
		int paramType = 5;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data!=null)
				paramType = data.getType();
		}
		return paramType;
	}
	
	/**
	 * Returns the raw slot with no type check, or null when the index is past the end.
	 */
	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData amfData = null;
		if (params.size() > index)
		{
			amfData = params.get(index);
		}
		return amfData;
	}
	
	/**
	 * Casts without checking the type, so a slot holding anything but a mixed array throws
	 * ClassCastException. An index past the end gives null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray amfData = null;
		if (params.size() > index)
		{
			amfData = (AMFDataMixedArray)params.get(index);
		}
		return amfData;
	}
	
	/**
	 * Works like getParamMixedArray but for an AMF object; a slot of another type throws
	 * ClassCastException.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj data = null;
		if (params.size() > index)
		{
			data = (AMFDataObj)params.get(index);
		}
		return data;
	}
	
	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}
	
    /**
     * A string slot yields its value, and an AMF null slot yields null even when defStrVal is set.
     * Any other type keeps the default, so a number at the index with default "x" returns "x".
     */
    protected static String getParamString(AMFDataList params, int index, String defStrVal)
    {
    	String str = defStrVal;
    	if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				str = (String)data.getValue();
			}
			else if (data.getType() == AMFData.DATA_TYPE_NULL)
			{
				str = null;
			}
		}
    	return str;
    }
    
    /**
     * Returns null, not a default, when the slot is missing or is not a date.
     */
    protected static Date getParamDate(AMFDataList params, int index)
    {
    	Date d = null;
    	if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_DATE)
			{
				d = (Date)data.getValue();
			}
		}
    	return d;
    }
    
    protected static int getParamInt(AMFDataList params, int index)
    {
    	return getParamInt(params, index, 0);
    }
    
    /**
     * AMF numbers arrive as Double and are narrowed with intValue. That truncates toward zero (3.9
     * gives 3, -2.7 gives -2) and clamps values beyond the int range. Slots that are not numbers
     * keep defVal.
     */
    protected static int getParamInt(AMFDataList params, int index, int defVal)
    {
    	int val = defVal;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double dv = (Double)data.getValue();
				val = dv.intValue();
			}
		}

    	return val;
    }

    protected static double getParamDouble(AMFDataList params, int index)
    {
    	return getParamDouble(params, index, 0);
    }
    
    /**
     * Only number slots are read; a string holding digits is not parsed and keeps defVal.
     */
    protected static double getParamDouble(AMFDataList params, int index, double defVal)
    {
    	double val = defVal;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				val = ((Double)data.getValue()).doubleValue();
			}
		}

    	return val;
    }
    
    protected static long getParamLong(AMFDataList params, int index)
    {
    	return getParamLong(params, index, 0);
    }
    
    /**
     * Narrows like getParamInt but to long, so 1e12 survives intact where getParamInt would clamp
     * it.
     */
    protected static long getParamLong(AMFDataList params, int index, long defVal)
    {
    	long val = defVal;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double dv = (Double)data.getValue();
				val = dv.longValue();
			}
		}

    	return val;
    }
    
    protected static boolean getParamBoolean(AMFDataList params, int index)
    {
    	return getParamBoolean(params, index, false);
    }
    
    /**
     * Accepts a real boolean or a string. A string gives true only if it equals, ignoring case,
     * one of two fixed strings. Any other text gives false, so defVal is not kept for an unmatched
     * string.
     */
    protected static boolean getParamBoolean(AMFDataList params, int index, boolean defVal)
    {
    	boolean val = defVal;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				val = ((Boolean)data.getValue()).booleanValue();
			}
			else if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				String str = (String)data.getValue();
				val = str.compareToIgnoreCase(Base64.concat(9 + 28, ""))==0 || str.compareToIgnoreCase(Base64.concat(-45 - -58, "")) == 0;
			}
		}

    	return val;
    }
    
    protected static IApplicationInstance getAppInstance(IClient client)
    {
    	return client.getAppInstance();
    }
    
    protected static IApplication getApplication(IClient client)
    {
    	return client.getAppInstance().getApplication();
    }
    
    /**
     * A callback handle above zero at index 1 means the caller expects a reply, and 0 or less
     * returns false. The slot must hold a number, or the cast throws.
     */
    protected static boolean isSendResult(AMFDataList params)
    {
    	AMFData data = params.get(1);
    	double callbackHandle = ((Double)data.getValue()).doubleValue();
    	if (callbackHandle > 0)
    		return true;
    	return false;
    }
   
    /**
     * Walks from the client to its application instance, then the application, then the virtual
     * host; a null at any step throws NullPointerException.
     */
    protected static IVHost getVHost(IClient client)
    {
    	return client.getAppInstance().getApplication().getVHost();
    }
    
    /**
     * Queues a reply carrying the string on the client's response functions, addressed by the
     * caller's callback handle. When the handle is not positive, the same test isSendResult makes,
     * it sends nothing and returns false.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, String strValue)
    {
    	AMFData data = params.get(1);
    	double callbackHandle = ((Double)data.getValue()).doubleValue();
    	if (callbackHandle > 0)
    	{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(JSON.insert("", 1525 / 244), callbackHandle);
			respFun.addBody(new AMFDataItem(strValue));	
			client.getRespFunctions().add(respFun);
			return true;
    	}
    	return false;
    }
    
    /**
     * Follows the same flow as the string overload, with a boolean body.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, boolean boolValue)
    {
    	AMFData data = params.get(1);
    	double callbackHandle = ((Double)data.getValue()).doubleValue();
    	if (callbackHandle > 0)
    	{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.concat(50 - -55, ""), callbackHandle);
			respFun.addBody(new AMFDataItem(boolValue));	
			client.getRespFunctions().add(respFun);
			return true;
    	}
    	return false;
    }
    
    /**
     * Widens to double so the reply goes out as an AMF number; 7 is sent as 7.0.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, int numValue)
    {
    	return sendResult(client, params, (double)numValue);
    }
    
    protected static boolean sendResult(IClient client, AMFDataList params, double numValue)
    {
    	AMFData data = params.get(1);
    	double callbackHandle = ((Double)data.getValue()).doubleValue();
    	if (callbackHandle > 0)
    	{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(JSON.insert("", 33 + 123), callbackHandle);
			respFun.addBody(new AMFDataItem(numValue));	
			client.getRespFunctions().add(respFun);
			return true;
    	}
    	return false;
    }
    
    /**
     * Adds amfData as the body exactly as given, so callers can reply with objects or arrays they
     * built themselves.
     */
    protected static boolean sendResult(IClient client, AMFDataList params, AMFData amfData)
    {
    	AMFData data = params.get(1);
    	double callbackHandle = ((Double)data.getValue()).doubleValue();
    	if (callbackHandle > 0)
    	{
			ResponseFunction respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(Base64.concat(31 * 27, ""), callbackHandle);
			respFun.addBody(amfData);	
			client.getRespFunctions().add(respFun);
			return true;
    	}
    	return false;
    }
    
    protected static WMSLogger getLogger()
    {
    	return WMSLoggerFactory.getLogger(null);
    }
    
	/**
	 * Looks up the stream the request targets by its source id. An id of 0 or less means the call
	 * is not bound to a stream and yields null.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
        int src = function.getSrc();
        if (src > 0)
        {
			return getAppInstance(client).getStreams().getStream(client, src);
		}
    	return null;
	}
	
	/**
	 * Passes this module as the caller so the chain continues from it.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Forwards the call to the previous handler of the same name, taken from PARAMMETHODNAME. It
	 * does nothing when the client, its application instance or the module function table is null.
	 */
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client == null)
			return;

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance != null)
		{
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			if (modFunctions != null)
				modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), module, client, function, params);
		}
	}
	
	/**
	 * Queues a status message for the client with handle 0.0, since no callback answers it. The
	 * body object carries a fixed string, the code, the description and the client id as a number.
	 * Any exception is logged and not rethrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			ResponseFunction respFun = null;
			respFun = new ResponseFunction(client);
			respFun.createDefaultMessage(JSON.insert("", 106 + 34), 0.0);
			AMFDataObj dataObj = null;
			dataObj = new AMFDataObj();
			dataObj.put(Base64.concat(716 / 189, ""), new AMFDataItem(JSON.insert("", 8 - 45)));
			dataObj.put(Base64.concat(1308 / 209, ""), new AMFDataItem(code));
			dataObj.put(JSON.insert("", 100 + 79), new AMFDataItem(description));
			dataObj.put(JSON.insert("", 46 - 51), new AMFDataItem((double)client.getClientId()));
			respFun.addBody(dataObj);
			client.getRespFunctions().add(respFun);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 113 + 72),e);
		}		
	}

	/**
	 * Works like sendClientOnStatusError but builds on the stream's response data object and tags
	 * the message with the stream's source id, so it is tied to that stream.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		// These reads happen before the try, so a null stream throws to the caller instead of
		// being logged.
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			ResponseFunction respFun = null;
			respFun = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFun.createDefaultMessage(Base64.concat(31 + 106, ""), 0.0);	
    		respFun.setSrc(stream.getSrc());
			AMFDataObj dataObj = null;
			dataObj = new AMFDataObj();
			dataObj.put(JSON.insert("", 17 - 20), new AMFDataItem(JSON.insert("", 47 - 26)));
			dataObj.put(Base64.concat(23 * 5, ""), new AMFDataItem(code));
			dataObj.put(JSON.insert("", 220 / 45), new AMFDataItem(description));
			dataObj.put(Base64.concat(-51 - 19, ""), new AMFDataItem((double)client.getClientId()));
			respFun.addBody(dataObj);
			client.getRespFunctions().add(respFun);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 35 * 17),e);
		}		
	}
}
