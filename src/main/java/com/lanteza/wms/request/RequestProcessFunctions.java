package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.List;

/*
 * Hands complete RTMP messages on: commands to connect or the application's module functions,
 * data messages to their stream, shared object messages to their shared object.
 */
public class RequestProcessFunctions
{
	/**
	 * Dispatches by RTMP message type: 18/15 data, 19/16 shared object, 20/17 command. The AMF0
	 * and AMF3 forms of each kind take the same path. Other types are ignored here.
	 */
	public static void processFunctions(IVHost vhost, Client client, List<RequestFunction> functions)
	{
		for (RequestFunction function : functions)
		{
			// A partial message is not fully assembled yet, so it is not handed on.
			if (function.isPartial())
				continue;

			int type = function.getType();
			if (type == 18 || type == 15)
			{
				IMediaStream stream = getStream(client, function.getSrc());
				// Data for stream id 0, or sent before an application instance exists, is dropped.
				if (stream != null)
					stream.handleCallback(function);
			}
			else if (type == 19 || type == 16)
				processSharedObjectMessage(client, function);
			else if (type == 20 || type == 17)
			{
				AMFDataList params = function.getMessage();
				// A command must begin with a string name; anything else is skipped without a
				// reply.
				if (params == null || params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
					continue;
				String name = params.getString(0);
				// connect goes to the connect module. _result and _error answer calls made to the
				// client, so they go to its pending call results rather than to module functions.
				if (name.equals("connect"))
					ModuleConnect.connect(vhost, client, function, params);
				else if (name.equals("_result") || name.equals("_error"))
					client.getCallResults().handleResult(client, function, params);
				else
				{
					IApplicationInstance appInstance = client.getAppInstance();
					// Until connect sets an application instance, every other command is dropped.
					if (appInstance != null)
						appInstance.getModFunctions().invoke(name, client, function, params);
				}
			}
		}
	}

	// name, version(4), flags(4), reserved(4), then events: type(1) length(4) data
	public static void processSharedObjectMessage(IClient client, RequestFunction function)
	{
		byte[] data = function.getData();
		ByteBuffer in = ByteBuffer.wrap(data);
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		// The AMF3 form carries one extra leading byte. The events after it are read with object
		// encoding 3.
		if (function.getType() == 16)
		{
			in.get();
			context.setObjectEncoding(3);
		}
		// The 16-bit length is masked so that names of 32768 bytes or more don't read as a
		// negative length.
		String name = AMFData.readUTF(in, in.getShort() & 0xFFFF);
		in.getInt();
		boolean persistent = in.getInt() != 0;
		in.getInt();
		// Five bytes is one event header: a type byte and a 4-byte length. Fewer trailing bytes
		// are ignored.
		while (in.remaining() >= 5)
		{
			int eventType = in.get() & 0xFF;
			int len = in.getInt();
			// Computed before the event is read, so the position reset below skips unknown event
			// types and any bytes a case left unread.
			int end = in.position() + len;
			switch (eventType)
			{
				case 1:
					SharedObjectActions.connect(client, name, persistent, context);
					break;
				case 2:
					SharedObjectActions.disconnect(client, name, persistent, context);
					break;
				case 3:
				{
					String slotName = AMFData.readUTF(in, in.getShort() & 0xFFFF);
					// The value is whatever follows the slot name, up to the event's end.
					byte[] value = new byte[end - in.position()];
					in.get(value);
					SharedObjectActions.setValue(client, name, persistent, slotName, value, context);
					break;
				}
				case 6:
				{
					byte[] message = new byte[len];
					in.get(message);
					AMFDataList list = new AMFDataList(message);
					// The handler name is the first item when the message has one.
					String handlerName = list.size() > 0 ? list.getString(0) : null;
					SharedObjectActions.send(client, name, persistent, handlerName, message, context);
					break;
				}
				case 10:
					SharedObjectActions.delete(client, name, persistent, AMFData.readUTF(in, in.getShort() & 0xFFFF), context);
					break;
			}
			in.position(end);
		}
	}

	/**
	 * Returns null for stream id 0 or below, when there is no application instance, or when there
	 * is no stream map.
	 */
	private static IMediaStream getStream(Client client, int src)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (src <= 0 || appInstance == null)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		return streams == null ? null : streams.getStream(client, src);
	}
}
