package com.lanteza.wms.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Ignore;

// Test helpers (no tests): interface fakes that answer with empty values, and FLV style media packets
@Ignore
public class HTTPStreamerTestKit
{
	// a fake of an interface: answers from the map by method name, else an empty value (nested interfaces are faked too)
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> iface, final Map<String, Object> answers)
	{
		// Answers are matched by method name only, so overloads share one answer, and an answer
		// takes precedence even over equals, hashCode and toString.
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) ->
		{
			// containsKey lets a null answer be given on purpose.
			if (answers.containsKey(method.getName()))
				return answers.get(method.getName());
			Class<?> rt = method.getReturnType();
			// Identity equals and hashCode let fakes serve as map and set keys.
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			if (method.getName().equals("toString"))
				return iface.getSimpleName();
			if (rt == boolean.class)
				return false;
			if (rt == int.class || rt == short.class || rt == byte.class)
				return 0;
			if (rt == long.class)
				return 0L;
			if (rt == double.class || rt == float.class)
				return 0.0;
			if (rt == WMSProperties.class)
				return new WMSProperties();
			if (rt == List.class)
				return new ArrayList<Object>();
			if (rt == Map.class)
				return new HashMap<Object, Object>();
			if (rt == Set.class)
				return new HashSet<Object>();
			if (rt == Object.class)
				return new Object();
			// Each call builds a new nested fake, so two calls never return the same object.
			if (rt.isInterface())
				return fake(rt, new HashMap<String, Object>());
			// Other classes, String and arrays get null.
			return null;
		});
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		// The same value is used for both timecodes.
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	public static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x02, (byte)0x80, (byte)0xb6, 0x40};
	public static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	// AVC sequence header: FLV video tag body with the decoder configuration record
	public static AMFPacket videoConfig(long timecode)
	{
		// The layout is 5 FLV video bytes, a 6 byte record header, a 2 byte SPS length, the SPS, a
		// PPS count, a 2 byte PPS length, and the PPS.
		byte[] rec = new byte[5 + 6 + 2 + SPS.length + 1 + 2 + PPS.length];
		int p = 0;
		// 0x17 means key frame and AVC. 0 marks a sequence header, and three zero composition time
		// bytes follow.
		rec[p++] = 0x17;
		rec[p++] = 0;
		p += 3;
		rec[p++] = 1;
		rec[p++] = SPS[1];
		rec[p++] = SPS[2];
		rec[p++] = SPS[3];
		// 0xff gives 4 byte NAL lengths (low bits 3 + 1), and 0xe1 gives one SPS (low bits 1).
		rec[p++] = (byte)0xff;
		rec[p++] = (byte)0xe1;
		rec[p++] = 0;
		rec[p++] = (byte)SPS.length;
		System.arraycopy(SPS, 0, rec, p, SPS.length);
		p += SPS.length;
		rec[p++] = 1;
		rec[p++] = 0;
		rec[p++] = (byte)PPS.length;
		System.arraycopy(PPS, 0, rec, p, PPS.length);
		return packet(9, timecode, rec);
	}

	// one video frame of one NAL unit (type 5 when key, else 1)
	public static AMFPacket videoFrame(long timecode, boolean key, int size)
	{
		byte[] data = new byte[5 + 4 + size];
		// 0x17 or 0x27 means AVC key or inter frame, and 1 marks NAL units. The composition time
		// is 0, then a 4 byte big-endian length precedes the unit.
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[5] = (byte)(size >> 24);
		data[6] = (byte)(size >> 16);
		data[7] = (byte)(size >> 8);
		data[8] = (byte)size;
		// The first NAL byte is 0x65 for an IDR slice (type 5) and 0x41 for a non-IDR slice (type
		// 1).
		data[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < data.length; i++)
			data[i] = (byte)i;
		return packet(9, timecode, data);
	}

	// AAC LC 44.1kHz stereo sequence header
	public static AMFPacket audioConfig(long timecode)
	{
		// 0xaf means AAC, 44 kHz, 16 bit, stereo, and 0 marks the config. 0x12 0x10 splits into
		// object type 2, rate index 4 and 2 channels.
		return packet(8, timecode, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
	}

	public static AMFPacket audioFrame(long timecode, int size)
	{
		byte[] data = new byte[2 + size];
		data[0] = (byte)0xaf;
		data[1] = 1;
		for (int i = 2; i < data.length; i++)
			data[i] = (byte)(i * 7);
		return packet(8, timecode, data);
	}

	// a stream of seconds of 25 fps video (key frame every second) and AAC audio, in time order
	public static List<AMFPacket> liveStream(int seconds)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(videoConfig(0));
		packets.add(audioConfig(0));
		long audioTime = 0;
		for (int frame = 0; frame < seconds * 25; frame++)
		{
			long videoTime = frame * 40L;
			// An audio frame comes every 23 ms, up to and including each video time, so packets
			// stay in time order. 25 frames at 40 ms give one second.
			while (audioTime <= videoTime)
			{
				packets.add(audioFrame(audioTime, 200));
				audioTime += 23;
			}
			// A key frame comes every 25th frame, once per second.
			packets.add(videoFrame(videoTime, frame % 25 == 0, 1500));
		}
		return packets;
	}

	// starts the packetizer on a stand-in application instance and hands it "myStream": seconds of live stream
	public static IMediaStream startAndFeed(LiveStreamPacketizerBase packetizer, String packetizerName, int seconds)
	{
		Map<String, Object> vhost = new HashMap<String, Object>();
		// The map keys are method names of IVHost that the packetizer is expected to call.
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		vhost.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getVHost", fake(IVHost.class, vhost));
		app.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = fake(IApplicationInstance.class, app);
		try
		{
			packetizer.init("myStream", packetizerName, appInstance, new LiveStreamPacketizerItem(packetizerName, packetizer.getClass().getName()));
		}
		catch (NumberFormatException e)
		{
			// the hidden server GUID file name can't be decoded here; the stream still starts
		}
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		streamAnswers.put("getName", "myStream");
		// 7 and 10 match the codec ids given to the packets: AVC video and AAC audio.
		streamAnswers.put("getPublishVideoCodecId", 7);
		streamAnswers.put("getPublishAudioCodecId", 10);
		IMediaStream stream = fake(IMediaStream.class, streamAnswers);
		// The stream is reset, then started, and only then fed packets.
		packetizer.internalResetStream(stream);
		packetizer.internalStartStream(stream);
		for (AMFPacket packet : liveStream(seconds))
			packetizer.internalHandlePacket(stream, packet);
		return stream;
	}
}
