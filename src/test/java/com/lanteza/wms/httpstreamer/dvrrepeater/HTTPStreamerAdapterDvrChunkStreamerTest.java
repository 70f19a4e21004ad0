package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.vhost.IVHost;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.ByteArrayOutputStream;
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
		vhost.put("getApplicationLock", new WMSReentrantReadWriteLock());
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
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("getAttribute", null);
		adapter.onDvrChunk(System.currentTimeMillis(), HTTPStreamerTestKit.fake(IoSession.class, session), fakeVHost, req, resp);
		assertEquals(404, code[0]);
	}

	// the HLS key info kept with DVR chunks reads back as written
	@Test
	public void encryptionInfoStoredWithChunksReadsBack() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 11);
		CupertinoEncInfo encInfo = new CupertinoEncInfo((short)1, "00112233445566778899aabbccddeeff", key, "http://127.0.0.1/key", null, null, true);
		encInfo.setEncIVBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		byte[] stored = encInfo.serialize();
		assertEquals(encInfo.getSerializeSize(), stored.length);

		CupertinoEncInfo readBack = (CupertinoEncInfo)DvrEncryptionInfoFactory.deserialize(stored);
		assertEquals("00112233445566778899aabbccddeeff", readBack.getEncKey());
		assertEquals("http://127.0.0.1/key", readBack.getEncUrl());
		assertArrayEquals(key, readBack.getEncKeyBytes());
		assertArrayEquals(encInfo.getEncIVBytes(), readBack.getEncIVBytes());
	}

	// a repeater message past 0xffffff ms carries 0xffffff in its header and the full timecode as extended timestamp
	@Test
	public void longTimecodeGoesOutAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new DvrLiveRepeaterPlayer().packetOutput(out, new byte[] {7, 8}, 0, 2, new byte[0], 0, 0, 0x1000000L, 9, new AMFObj(5), new byte[64], 128);

		assertArrayEquals(new byte[] {5, -1, -1, -1, 0, 0, 2, 9, 1, 0, 0, 0, 1, 0, 0, 0, 7, 8}, out.toByteArray());
		assertEquals(out.size(), written);
	}

	// the chunks of a holder whose id is not plain ASCII read back
	@Test
	public void chunksWithANonAsciiIdReadBack()
	{
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		holder.addChunk(new DvrRawChunkBlock(9, 1, new DvrChunk()));
		DvrRawChunksHolder readBack = new DvrRawChunksHolder();
		readBack.deserialize(holder.serialize(null, null, "caf\u00e9"), null, null);

		assertEquals(1, readBack.getNumberChunks());
	}

	// an add-entries message without an origin repeater context still goes out and reads back
	@Test
	public void addEntriesWithoutOriginContextReadsBack()
	{
		DvrRepeaterHolderSerialized sent = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 3, "myStream", null, null).serialize(null, null, null);
		DvrRepeaterHolder readBack = DvrRepeaterHolder.deserialize(sent.getHeader(), sent.getHoffset(), sent.getHlen(), null, null);

		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, readBack.getRepeaterType());
	}
}
