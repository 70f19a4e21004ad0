/*
 * Registers module callbacks (ModuleFunction objects) and sends server events and client calls to
 * them through three registries. Ordinary functions are kept per name in a list, so the newest one
 * answers a call and can hand it down to older ones through invokePrevious. Special hooks have
 * fixed names, set up by the constructor from SPECIALFUNCTIONS, and every handler registered for a
 * hook runs when its event fires. Components pair a class with named functions and with named
 * instances that are created the first time they are called. Each public on* method maps one event
 * to a hook name and a private helper, and that helper picks the matching ModuleFunction.invoke
 * overload.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ModuleFunctions
 * 
 * Keeps track of module functions on the server
 */
public class ModuleFunctions  {

	/**
	 * Names of the special hooks, each computed by a JSON.insert or Base64.concat call when the
	 * class loads. The constructor creates an empty handler list for each entry, and only these
	 * names are accepted by addSpecial or reported by isSpecial. If two entries yield the same
	 * string, the later put replaces the earlier empty list, leaving one key.
	 */
	public static final String SPECIALFUNCTIONS [] =
	{
		JSON.insert("", 514 / 117), JSON.insert("", 33 * 15), Base64.concat(-18 - 52, ""), Base64.concat(360 / 104, ""), Base64.concat(19 * 55, ""), Base64.concat(32 - 6, ""), JSON.insert("", -54 - 54), JSON.insert("", 942 / 252), JSON.insert("", 45 - 56), Base64.concat(-47 - -1, ""), Base64.concat(29 * 59, ""), Base64.concat(1103 / 212, ""), Base64.concat(37 * 61, ""), JSON.insert("", -64 - 8), JSON.insert("", 485 / 115), JSON.insert("", 45 * 61), JSON.insert("", 891 / 166), JSON.insert("", 188 / 39), Base64.concat(17 * 47, ""), JSON.insert("", 524 / 116), JSON.insert("", 198 / 44), JSON.insert("", 94 - 18), JSON.insert("", 13 * 15), JSON.insert("", 53 * 9), JSON.insert("", 114 - 4), JSON.insert("", 517 / 150), Base64.concat(319 / 46, ""), Base64.concat(44 - -10, ""), JSON.insert("", 46 + 53), Base64.concat(45 * 59, ""), Base64.concat(7 * 29, ""), Base64.concat(23 - -52, ""), Base64.concat(88 + 110, ""), Base64.concat(1366 / 198, ""), Base64.concat(-26 - 13, ""), JSON.insert("", 355 / 51), Base64.concat(84 + 101, ""), JSON.insert("", 776 / 117)};

	/**
	 * Ordinary functions per name, in registration order. A list is only created inside add, which
	 * appends to it at once, so a stored list is never empty.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Handler lists per hook name. Keys are only put by the constructor, so looking up a name
	 * outside SPECIALFUNCTIONS returns null.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	/**
	 * Raw map from component name to ComponentItem, filled by addComponentClass. Values are cast
	 * back to ComponentItem when read.
	 */
	private Map componentItems = new HashMap();

	
	/**
	 * Creates every hook's list up front, so addSpecial and the invokeSpecial helpers find a list
	 * for each known name.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<ModuleFunctions.SPECIALFUNCTIONS.length;i++)
			specialFunctions.put(ModuleFunctions.SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces, so registering a name twice keeps both functions. Example:
	 * add("x", A) then add("x", B) leaves [A, B]; get("x") returns B, and B can reach A through
	 * invokePrevious.
	 */
	public void add(String name, ModuleFunction function)
	{
		List<ModuleFunction> nameFunctions = functionsByName.get(name);
		if(nameFunctions==null)
		{
			nameFunctions = new ArrayList<ModuleFunction>();
			functionsByName.put(name, nameFunctions);
		}
		
		nameFunctions.add(function);
	}

	/**
	 * Only names the constructor pre-created are accepted. Any other name is dropped without an
	 * error, so a misspelled hook name never fires.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);
		if(nameFunctions!=null)
			nameFunctions.add(function);
	}
	
	/**
	 * Counts distinct names, not functions: two functions under one name count as 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * Returns the last entry, which is the most recent registration and the one invoke runs.
	 * Because stored lists are never empty, size()-1 is at least 0; null means the name was never
	 * added.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> nameFunctions = functionsByName.get(name);
		
		if(nameFunctions!=null)
			return nameFunctions.get(nameFunctions.size()-1);
		else
			return null;
	}

	/**
	 * Index 0 is the first registration. An index outside the list makes ArrayList.get throw
	 * IndexOutOfBoundsException; null is returned only for an unknown name.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> nameFunctions = functionsByName.get(name);
		if(nameFunctions!=null)
			return nameFunctions.get(index);
		else
			return null;
	}

	/**
	 * Scans from the first registration for the function whose instance field is o by reference
	 * identity, not equals. Returns -1 if the name or the object is absent.
	 */
	public int getIndex(String name, Object o)
	{
		List<ModuleFunction> nameFunctions = functionsByName.get(name);
		
		if(nameFunctions!=null)
		{
			int len = nameFunctions.size();
			for(int i=0;i<len;i++)
			{
				ModuleFunction mf = nameFunctions.get(i);
				if(mf.instance==o)
					return i;
			}
		}

		return -1;
	}

	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}
	
	/**
	 * Lets a handler pass a call on to the function registered just before its own under the same
	 * name. Example: with list [A, B, C] and o being C's instance, getIndex gives 2, so B runs and
	 * true is returned. If o is A's instance (index 0) or is not found (-1), nothing runs and the
	 * result is false.
	 */
	public boolean invokePrevious(String name, Object o, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean foundFunction = false;

		int index = getIndex(name, o);
		// The test index>0 rules out both "not found" (-1) and "already first" (0), so the
		// decremented index always points into the list.
		if(index>0)
		{
			ModuleFunction mf = get(name, --index);
			if(mf!=null)
			{
				mf.invoke(client, function, params);
				foundFunction = true;
			}
		}

		return foundFunction;
	}
	
	/**
	 * Runs only the latest registration for the name; earlier ones run only if that handler calls
	 * invokePrevious. Returns false when the name has no functions.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean foundFunction = false;

		ModuleFunction mf = get(name);
		if(mf!=null)
		{
			mf.invoke(client, function, params);
			foundFunction = true;
		}

		return foundFunction;
	}
	
	/**
	 * Routes a call addressed as component, instance and function joined by a separator. The
	 * instance object is created on first use and kept in the ComponentItem, so later calls with
	 * the same instance name reuse the same object and its state. Returns true only when both the
	 * component and the function are registered; a wrong part count, an unknown component or an
	 * unknown function gives false.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats the separator as a regular expression and drops trailing empty
		// parts. So a name with an extra part, or one ending in the separator, fails the
		// three-part check below.
		String nameInfo[] = name.split(JSON.insert("", 116 + 70));
		if(nameInfo.length==3)
		{
			String componentName = nameInfo[0];
			String instanceName = nameInfo[1];
			String functionName = nameInfo[2];
			ComponentItem ci = (ComponentItem)componentItems.get(componentName);
			if(ci!=null)
			{
				ComponentInstance componentInstance = (ComponentInstance)ci.instances.get(instanceName);
				if (componentInstance == null)
				{
					try {
						// Class.forName loads the class given to addComponentClass, and
						// newInstance needs an accessible no-argument constructor. On failure the
						// error is logged and nothing is stored, so the next call for this
						// instance name tries again.
						Class<?> componentClass = Class.forName(ci.classStr);

						if (componentClass != null)
						{
							Object componentInstanceObj = componentClass.newInstance();

							componentInstance = new ComponentInstance(instanceName, componentInstanceObj);
							ci.instances.put(instanceName, componentInstance);
						}

					}
					catch (Exception e) {
						// The message puts the failing class name between two fixed strings and
						// passes the exception, so its stack trace is logged too.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.insert("", 568 / 168)+ci.classStr+JSON.insert("", -65 - 14) , e);
					}
				}
				// The function is found by the third part alone, not by instance name. So all
				// instances of a component share the same ModuleFunction objects and differ only
				// in the target object passed in.
				ModuleFunction fn = (ModuleFunction)ci.functions.get(functionName);
				if(fn!=null) 
				{
					fn.invoke(client, function, params, componentInstance.instance);

					// After this one function name runs, the instance is removed from the map, so
					// the next call with that instance name builds a fresh object.
					if(functionName.equals(Base64.concat(15 * 5, "")))
					{
						ci.instances.remove(instanceName);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Like every invokeSpecial helper below, runs each handler for the hook in registration order,
	 * skips null entries, and returns true if at least one ran. This variant also passes the
	 * called method's name first, for onCall.
	 */
	private final boolean invokeSpecialWithName(String name, String strName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(strName, client, function, params);
				foundFunction = true;
			}
		}
		return foundFunction;
	}
	
	/**
	 * Uses the same client, function and parameters overload as invoke, so a connect hook receives
	 * what an ordinary call receives.
	 */
	private final boolean invokeSpecialForClient(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(client, function, params);
				foundFunction = true;
			}
		}

		return foundFunction;
	}

	/**
	 * Passes the Cupertino session together with the HTTP request and response, so handlers can
	 * answer the key request themselves.
	 */
	private final boolean invokeSpecialCupertinoRequest(String name, HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(httpStreamerSession, req, resp);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * Same arguments as the request variant, plus the key bytes.
	 */
	private final boolean invokeSpecialCupertinoRequestData(String name, HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(httpStreamerSession, req, resp, data);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * San Jose counterpart of the Cupertino request helper, with the same argument order.
	 */
	private final boolean invokeSpecialSanJoseRequest(String name, HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(httpStreamerSession, req, resp);
				foundFunction = true;
			}
		}

		return foundFunction;
	}

	/**
	 * Session plus raw key bytes, used when a Cupertino VOD key is created.
	 */
	private final boolean invokeSpecialCupertinoData(String name, HTTPStreamerSessionCupertino httpStreamerSession, byte[] data)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(httpStreamerSession, data);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}
	
	/**
	 * Gives handlers the index, the encryption info, the chunk start in milliseconds and the chunk
	 * duration, so they can act on each VOD chunk.
	 */
	private final boolean invokeSpecialCupertinoChunk(String name, HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoEncInfo, long chunkStartMS, int chunkDuration)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(session, index, cupertinoEncInfo, chunkStartMS, chunkDuration);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * San Jose counterpart of the Cupertino data helper.
	 */
	private final boolean invokeSpecialSanJoseData(String name, HTTPStreamerSessionSanJose httpStreamerSession, byte[] data)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(httpStreamerSession, data);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * Shared by the Cupertino and San Jose live key hooks. Their arguments have the same types, so
	 * only the hook name tells handlers which protocol is involved.
	 */
	private final boolean invokeSpecialInstanceData(String name, IApplicationInstance appInstance, String streamExt, byte[] data)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(appInstance, streamExt, data);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}
	
	/**
	 * Live counterpart of the chunk helper: it passes the packetizer and key path where the VOD
	 * helper passes a session and index.
	 */
	private final boolean invokeSpecialPacketizerChunk(String name, ILiveStreamPacketizer liveStreamPacketizer, String keyPath, CupertinoEncInfo encInfo, long chunkStartMS, int chunkDuration)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(liveStreamPacketizer, keyPath, encInfo, chunkStartMS, chunkDuration);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}
	
	/**
	 * Passes the Smooth Streaming session with its PlayReady key info for VOD.
	 */
	private final boolean invokeSpecialSmoothPlayReady(String name, HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(session, keyInfo);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * DASH VOD chunk hook, carrying CENC info and the chunk start but no duration, unlike the
	 * Cupertino chunk helper.
	 */
	private final boolean invokeSpecialDashChunk(String name, HTTPStreamerSessionMPEGDash session, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkStartMS)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(session, index, cencInfo, chunkStartMS);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}
	
	/**
	 * Live DASH counterpart: packetizer and key path in place of session and index.
	 */
	private final boolean invokeSpecialPacketizerCenc(String name, ILiveStreamPacketizer liveStreamPacketizer, String keyPath, CencInfo encInfo, long chunkStartMS)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(liveStreamPacketizer, keyPath, encInfo, chunkStartMS);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * Live PlayReady key info is scoped to an application instance and stream extension rather
	 * than to a session.
	 */
	private final boolean invokeSpecialInstancePlayReady(String name, IApplicationInstance appInstance, String streamExt, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(appInstance, streamExt, playReadyKeyInfo);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}
	
	/**
	 * Passes the application name, the source stream and the push publish session in that order.
	 */
	private final boolean invokeSpecialPushPublish(String name, String appName, IMediaStream mediaStream, IPushPublishSession publisherSession)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(appName, mediaStream, publisherSession);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}  
	
	/**
	 * Used by the lifecycle hooks. The same invoke(Object) overload is used whatever the
	 * argument's type, so only the hook name tells handlers which event occurred.
	 */
	private final boolean invokeSpecialWithObject(String name, Object object)
	{
		boolean foundFunction = false;
		List<ModuleFunction> nameFunctions = specialFunctions.get(name);

		for(ModuleFunction mf : nameFunctions)
		{
			if(mf!=null)
			{
				mf.invoke(object);
				foundFunction = true;
			}
		}
		
		return foundFunction;
	}

	/**
	 * Each lifecycle method discards the found flag, so an event with no registered handlers does
	 * nothing.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.concat(128 / 32, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.concat(61 * 7, ""), appInstance);
	}

	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.insert("", -33 - 19), appInstance);
	}

	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.insert("", -57 - 50), appInstance);
	}

	/**
	 * Unlike the other connection events, connect also passes the request function and parameters,
	 * so handlers can read the connect arguments.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialForClient(JSON.insert("", -24 - -9), client, function, params);
	}

	/**
	 * Disconnect, accept and reject hooks get only the client.
	 */
	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(JSON.insert("", -4 - -15), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(Base64.concat(18 + 18, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(JSON.insert("", 484 / 129), client);
	}

	public void onStreamCreate(IMediaStream mediaStream)
	{
		invokeSpecialWithObject(Base64.concat(61 * 23, ""), mediaStream);
	}

	public void onStreamDestroy(IMediaStream mediaStream)
	{
		invokeSpecialWithObject(Base64.concat(12 + 51, ""), mediaStream);
	}

	/**
	 * The String parameter named appInstance is passed on as the application name.
	 */
	public void onPushPublishSessionCreate(String appInstance, IMediaStream mediaStream, IPushPublishSession publisherSession)
	{
		invokeSpecialPushPublish(JSON.insert("", 36 - 57), appInstance, mediaStream, publisherSession);
	}

	public void onPushPublishSessionDestroy(String appInstance, IMediaStream mediaStream, IPushPublishSession publisherSession)
	{
		invokeSpecialPushPublish(JSON.insert("", 1318 / 209), appInstance, mediaStream, publisherSession);
	}

	/**
	 * The generic HTTP session hooks are separate from the protocol-specific create and destroy
	 * hooks below; each fires only its own handlers.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecialWithObject(Base64.concat(22 + 94, ""), httpStreamerSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecialWithObject(Base64.concat(15 + 101, ""), httpStreamerSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpStreamerSession)
	{
		invokeSpecialWithObject(JSON.insert("", -59 - -3), httpStreamerSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpStreamerSession)
	{
		invokeSpecialWithObject(JSON.insert("", -40 - 44), httpStreamerSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpStreamerSession)
	{
		invokeSpecialWithObject(Base64.concat(215 / 31, ""), httpStreamerSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpStreamerSession)
	{
		invokeSpecialWithObject(JSON.insert("", 1087 / 174), httpStreamerSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpStreamerSession)
	{
		invokeSpecialWithObject(JSON.insert("", 1290 / 215), httpStreamerSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpStreamerSession)
	{
		invokeSpecialWithObject(JSON.insert("", 35 + 121), httpStreamerSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpStreamerSession)
	{
		invokeSpecialWithObject(Base64.concat(44 + 69, ""), httpStreamerSession);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpStreamerSession)
	{
		invokeSpecialWithObject(JSON.insert("", 537 / 84), httpStreamerSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession) {
		invokeSpecialWithObject(JSON.insert("", 8 + 37), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(JSON.insert("", 7 + 31), rtpSession);
	}

	/**
	 * Key request hooks receive the live request and response objects, not a prepared key.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(JSON.insert("", 288 / 80), httpStreamerSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(JSON.insert("", 117 + 95), httpStreamerSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(JSON.insert("", 50 - -64), httpStreamerSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpStreamerSession, byte[] data)
	{
		invokeSpecialCupertinoData(JSON.insert("", 56 + 17), httpStreamerSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoEncInfo, long chunkStartMS, int chunkDuration)
	{
		invokeSpecialCupertinoChunk(JSON.insert("", 203 / 38), session, index, cupertinoEncInfo, chunkStartMS, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpStreamerSession, byte[] data)
	{
		invokeSpecialSanJoseData(JSON.insert("", 47 * 31), httpStreamerSession, data);
	}

	/**
	 * Live key creation is keyed by application instance and stream extension rather than by
	 * session, since it uses invokeSpecialInstanceData.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamExt, byte[] data)
	{
		invokeSpecialInstanceData(JSON.insert("", 38 - -8), appInstance, streamExt, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String keyPath, CupertinoEncInfo encInfo, long chunkStartMS, int chunkDuration)
	{
		invokeSpecialPacketizerChunk(Base64.concat(29 * 49, ""), liveStreamPacketizer, keyPath, encInfo, chunkStartMS, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamExt, byte[] data)
	{
		invokeSpecialInstanceData(Base64.concat(-55 - -43, ""), appInstance, streamExt, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(JSON.insert("", 43 + 96), httpStreamerSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamExt, PlayReadyKeyInfo playReadyKeyInfo) {
		invokeSpecialInstancePlayReady(JSON.insert("", 9 * 55), appInstance, streamExt, playReadyKeyInfo);
	}
	
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash session, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkStartMS)
	{
		invokeSpecialDashChunk(JSON.insert("", 53 * 11), session, index, cencInfo, chunkStartMS);
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String keyPath, CencInfo encInfo, long chunkStartMS)
	{
		invokeSpecialPacketizerCenc(Base64.concat(58 + 99, ""), liveStreamPacketizer, keyPath, encInfo, chunkStartMS);
	}
	

	/**
	 * Fires the generic call hook with the called method's name. Unlike invoke, every handler
	 * registered for it runs.
	 */
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithName(Base64.concat(1064 / 220, ""), name, client, function, params);
	}
	
	/**
	 * True when at least one handler is registered for the call hook, so callers can check before
	 * calling onCall.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(JSON.insert("", 4 + 117)).size()>0;
	}

	/**
	 * Checks only that the name is a known hook, not that any handler is registered: a hook with
	 * an empty list still returns true.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}

	/**
	 * The component must already be declared with addComponentClass, or the function is dropped. A
	 * second function under the same strFn replaces the first, unlike add.
	 */
	public void addComponentFunction(String componentName, String strFn, ModuleFunction mf)
	{
		ComponentItem ci = (ComponentItem)componentItems.get(componentName);
		if(ci!=null)
			ci.functions.put(strFn, mf);
	}
	
	/**
	 * The first class registered under a name wins. Later calls with another class are ignored and
	 * leave the existing instances and functions in place.
	 */
	public void addComponentClass(String componentName, String componentClass)
	{
		ComponentItem ci = (ComponentItem)componentItems.get(componentName);
		if(ci==null) 
		{
			ci = new ComponentItem(componentName, componentClass);
			componentItems.put(componentName, ci);
		}
	}

	/**
	 * Pairs an instance name with the object created by reflection. That object is the target
	 * component functions receive when invoked.
	 */
	class ComponentInstance {
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Per-component state: the class name to instantiate, the functions by name, and the live
	 * instances by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}  
}
