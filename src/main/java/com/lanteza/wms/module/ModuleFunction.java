/*
 * Wraps one reflected handler Method and the object it runs on, so module code can be called
 * through typed invoke overloads. Each overload packs its arguments into an Object array in the
 * exact order of the handler's declared parameters and passes that array to Method.invoke, in all
 * but one case on the stored instance. Any exception from the reflective call is caught and logged
 * with functionName appended, and is never rethrown to the caller. This includes an exception
 * thrown inside the handler itself, which arrives wrapped in InvocationTargetException.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class moduleClass = null;
	Method method = null;
	/**
	 * Read only when building error log messages, so that a failing handler can be told apart from
	 * the others.
	 */
	String functionName = null;
	/**
	 * This is the receiver for every overload except the one that takes an explicit target. For a
	 * static method Method.invoke ignores it. For an instance method, a null here makes each call
	 * fail with a NullPointerException that is logged.
	 */
	Object instance = null;

	/**
	 * Module Function
	 * 
	 * Method constructor
	 * 
	 * @param moduleClass Module Class
	 * @param method Function method
	 * @param functionName Function name
	 * @param instance Interface instance
	 */
	public ModuleFunction(Class moduleClass, Method method, String functionName, Object instance)
	{
		// The references are stored as given. Nothing checks that method actually accepts the
		// argument types of whichever overload is called later.
		this.moduleClass = moduleClass;
		this.method = method;
		this.functionName = functionName;
		this.instance = instance;
	}

	/**
	 * The name goes first, then client, function and params. If the handler's parameter list
	 * differs in count or types, Method.invoke throws IllegalArgumentException, which is logged
	 * here rather than passed to the caller.
	 */
	public void invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(instance, new Object[] { name, client, function, params });
		}
		catch (Exception e)
		{
			// The exception object is handed to the logger, so the stack trace and the handler's
			// wrapped cause are both recorded.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(-29 - 34, "") + functionName + "", e);
		}
	}

	/**
	 * This overload runs the method on the supplied target rather than the stored instance, so one
	 * ModuleFunction can serve several receivers. A null target only works when the method is
	 * static.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object target)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 23 * 15) + functionName + "", e);
		}
	}

	/**
	 * The session, request and response are passed by reference. Any writes the handler makes to
	 * response are therefore visible to the caller once this returns.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			method.invoke(instance, new Object[] { session, request, response });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 548 / 180) + functionName + "", e);
		}
	}

	/**
	 * This matches the three-argument Cupertino overload with the byte array appended. The array
	 * itself is passed, not a copy, so the handler can change its contents in place.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest request, IHTTPResponse response, byte[] data)
	{
		try
		{
			method.invoke(instance, new Object[] { session, request, response, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 27 - -61) + functionName + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose session, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			method.invoke(instance, new Object[] { session, request, response });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(53 * 9, "") + functionName + "", e);
		}
	}

	/**
	 * Overloads are chosen at compile time from the declared types of the arguments. The session's
	 * static type therefore decides whether this variant or the SanJose byte-array variant is
	 * called.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, byte[] data)
	{
		try
		{
			method.invoke(instance, new Object[] { session, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(15 * 63, "") + functionName + "", e);
		}
	}

	/**
	 * longValue and intValue are autoboxed into Long and Integer to fit the Object array.
	 * Method.invoke unboxes them again for a handler declaring long and int parameters, and passes
	 * them boxed to one declaring Long and Integer.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo,
			long longValue, int intValue)
	{
		try
		{
			method.invoke(instance, new Object[] { session, index, encInfo, longValue, intValue });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 9 + 112) + functionName + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose session, byte[] data)
	{
		try
		{
			method.invoke(instance, new Object[] { session, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(37 * 45, "") + functionName + "", e);
		}
	}

	public void invoke(IApplicationInstance appInstance, String name, byte[] data)
	{
		try
		{
			method.invoke(instance, new Object[] { appInstance, name, data });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(91 + 93, "") + functionName + "", e);
		}
	}

	/**
	 * This is the packetizer counterpart of the Cupertino encryption overload, with the same
	 * boxing of the trailing long and int.
	 */
	public void invoke(ILiveStreamPacketizer packetizer, String name, CupertinoEncInfo encInfo, long longValue, int intValue)
	{
		try
		{
			method.invoke(instance, new Object[] { packetizer, name, encInfo, longValue, intValue });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 35 * 21) + functionName + "", e);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(instance, new Object[] { session, keyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 18 + 73) + functionName + "", e);
		}
	}

	/**
	 * The long is boxed for the array; for example, 5000L becomes a Long holding 5000. It is
	 * unboxed back if the handler's last parameter is a primitive long.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash session, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long longValue)
	{
		try
		{
			method.invoke(instance, new Object[] { session, index, cencInfo, longValue });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(37 * 7, "") + functionName + "", e);
		}
	}

	public void invoke(ILiveStreamPacketizer packetizer, String name, CencInfo cencInfo, long longValue)
	{
		try
		{
			method.invoke(instance, new Object[] { packetizer, name, cencInfo, longValue });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 23 * 51) + functionName + "", e);
		}
	}

	/**
	 * Unlike the other overloads, the name comes before the stream and push-publish session here,
	 * so the handler must declare its parameters in that order.
	 */
	public void invoke(String name, IMediaStream stream, IPushPublishSession session)
	{
		try
		{
			method.invoke(instance, new Object[] { name, stream, session });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(27 * 5, "") + functionName + "", e);
		}
	}

	public void invoke(IApplicationInstance appInstance, String name, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(instance, new Object[] { appInstance, name, keyInfo });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.concat(10 + 108, "") + functionName + "", e);
		}
	}

	/**
	 * This takes the same arguments as the four-argument client overload, but always runs on the
	 * stored instance.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(instance, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", -4 - -38) + functionName + "", e);
		}
	}

	/**
	 * The argument is wrapped in a one-element array explicitly. An array value therefore reaches
	 * the handler as a single parameter instead of being spread across varargs.
	 */
	public void invoke(Object argument)
	{
		try
		{
			method.invoke(instance, new Object[] { argument });
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 33 * 49) + functionName + "", e);
		}
	}
}
