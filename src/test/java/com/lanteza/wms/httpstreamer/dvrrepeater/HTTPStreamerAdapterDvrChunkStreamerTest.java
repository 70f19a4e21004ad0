package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.vhost.IVHost;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.HashMap;
import java.util.Map;
import org.apache.mina.common.IoSession;
import org.junit.Test;

// nDVR HTTP playback: a chunk request for an application the VHost doesn't run is answered 404
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void chunkOfUnknownApplicationIsNotFound() throws Exception
	{
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getApplicationLock", new WMSReadWriteLock());
		IVHost fakeVHost = HTTPStreamerTestKit.fake(IVHost.class, vhost);

		Map<String, Object> request = new HashMap<String, Object>();
		request.put("getHeader", "noapp/_definst_/myStream/dvrchunk_1.dvr");
		IHTTPRequest req = HTTPStreamerTestKit.fake(IHTTPRequest.class, request);
		final int[] code = {0};
		IHTTPResponse resp = (IHTTPResponse)java.lang.reflect.Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class<?>[] {IHTTPResponse.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("setResponseCode"))
				code[0] = (Integer)args[0];
			return method.getReturnType() == boolean.class ? Boolean.FALSE : (method.getReturnType() == int.class ? (Object)0 : null);
		});

		HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		adapter.setVHost(fakeVHost);
		adapter.onDvrChunk(System.currentTimeMillis(), HTTPStreamerTestKit.fake(IoSession.class, new HashMap<String, Object>()), fakeVHost, req, resp);
		assertEquals(404, code[0]);
	}
}
