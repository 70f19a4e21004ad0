package com.lanteza.wms.timedtext.live.module;

import static com.lanteza.wms.httpstreamer.HTTPStreamerTestKit.fake;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ModuleCEA608ToOnTextDataTest
{
	@Test
	public void captionIsSentWithTheConfiguredTrackNumber()
	{
		// the module's property names are empty at run time, so this one value is also the track number
		WMSProperties props = new WMSProperties();
		props.put("", "7");
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getTimedTextProperties", props);
		app.put("getContextStr", "");
		ModuleCEA608ToOnTextData module = new ModuleCEA608ToOnTextData();
		module.onAppStart(fake(IApplicationInstance.class, app));

		// a stream that keeps its caption decoder and the data messages sent on it
		final List<CEA608LiveSEIMessageDecoder> decoders = new ArrayList<CEA608LiveSEIMessageDecoder>();
		final List<Object[]> sent = new ArrayList<Object[]>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("addVideoH264SEIListener"))
				decoders.add((CEA608LiveSEIMessageDecoder)args[0]);
			else if (method.getName().equals("sendDirect") && args.length == 2)
				sent.add((Object[])args[1]);
			return method.getName().equals("getContextStr") ? "" : null;
		});
		module.onStreamCreate(stream);

		ArrayList<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		captions.add(new TimedTextEntry(1000, 2000, "Hello"));
		decoders.get(0).notifyCaptionsAdded(captions);

		// the message's field names are empty at run time too, so it holds the last field written: the track number
		assertEquals(1, sent.size());
		assertEquals(7, ((AMFDataObj)sent.get(0)[0]).getInt(""));
	}
}
