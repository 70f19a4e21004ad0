package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFRoundTripTest
{
	private static AMFDataList sample()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("level", "status");
		inner.put("count", 42);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(1.5));
		array.add(inner);
		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "stream1");
		obj.put("live", true);
		obj.put("items", array);
		obj.put("when", new Date(1234567890123L));
		obj.put("none", new AMFDataItem());

		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		list.add(7.0);
		list.add(obj);
		return list;
	}

	private static void check(AMFDataList back)
	{
		assertEquals(3, back.size());
		assertEquals("onStatus", back.getString(0));
		// 7.0 is written as an AMF number (a double) and read back as an int.
		assertEquals(7, back.getInt(1));
		AMFDataObj obj = back.getObject(2);
		// Keys must come back in the order they were put.
		assertEquals(Arrays.asList("name", "live", "items", "when", "none"), obj.getKeys());
		assertEquals("stream1", obj.getString("name"));
		assertTrue(obj.getBoolean("live"));
		assertEquals(new Date(1234567890123L), obj.getDate("when"));
		assertEquals(AMFData.DATA_TYPE_NULL, obj.get("none").getType());
		AMFDataArray array = obj.getArray("items");
		assertEquals(2, array.size());
		assertEquals(1.5, array.getDouble(0), 0);
		assertEquals("status", array.getObject(1).getString("level"));
		assertEquals(42, array.getObject(1).getInt("count"));
	}

	@Test
	public void amf0RoundTripThroughDataList()
	{
		byte[] bytes = sample().serialize();
		// command name as an AMF0 string, then a big-endian double
		assertArrayEquals(new byte[]{2, 0, 8, 'o', 'n', 'S', 't', 'a', 't', 'u', 's', 0, 0x40, 0x1C, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(bytes, 20));
		// the object ends with an empty key and the end marker
		assertArrayEquals(new byte[]{0, 0, 9}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
		check(new AMFDataList(bytes));
	}

	@Test
	public void amf3RoundTripWithSwitchMarker()
	{
		byte[] bytes = sample().serialize(3);
		// the object (third value) is sent behind the AMF3 switch marker, the simple values stay AMF0
		assertEquals(2, bytes[0]);
		// The string value takes 1 marker + 2 length + 8 chars = 11 bytes, and the number takes 1
		// marker + 8 = 9 bytes.
		int objStart = 11 + 9;
		// 0x11 switches to AMF3, and 0x0A is the AMF3 object marker.
		assertEquals(0x11, bytes[objStart]);
		assertEquals(0x0A, bytes[objStart + 1]);
		check(new AMFDataList(bytes));
	}

	@Test
	public void amf3ReferencesAndIntegers()
	{
		// AMF3: repeated strings go by reference; small whole numbers as U29 integers
		AMFDataObj obj = new AMFDataObj();
		obj.put("a", "same");
		obj.put("b", "same");
		// 300 is above 127, so it needs more than one U29 byte.
		obj.put("n", 300);
		obj.put("neg", -5);
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", new AMFDataItem("x"));
		mixed.put("key", new AMFDataItem(2));
		obj.put("mixed", mixed);
		AMFDataContextSerialize context = AMFData.createContextSerialize(3);
		context.setObjectEncoding(3);
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		obj.serialize(new java.io.DataOutputStream(bos), context);
		byte[] bytes = bos.toByteArray();

		AMFDataContextDeserialize in = AMFData.createContextDeserialize();
		in.setObjectEncoding(3);
		AMFDataObj back = (AMFDataObj)AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), in);
		assertEquals("same", back.getString("b"));
		assertEquals(300, back.getInt("n"));
		assertEquals(-5, back.getInt("neg"));
		AMFDataMixedArray mixedBack = (AMFDataMixedArray)back.get("mixed");
		assertEquals("x", mixedBack.getString("0"));
		assertEquals(2, mixedBack.getInt("key"));
		// "same" written once: the second is a 1 byte reference
		String s = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
		assertEquals(s.indexOf("same"), s.lastIndexOf("same"));
	}

	@Test
	public void chunkStreamReassemblesBody()
	{
		// a message split into chunks arrives piece by piece on its chunk stream
		AMFObj obj = new AMFObj(3, 0);
		// The size is set before the chunks, because fullness is measured against these 300 bytes.
		obj.setSize(300);
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		obj.addChunk(data, 0, 128);
		obj.incByteContainerLevel(128);
		assertFalse(obj.isByteContainerFull());
		obj.addChunk(data, 128, 172);
		obj.incByteContainerLevel(172);
		assertTrue(obj.isByteContainerFull());
		java.util.List<AMFObjChunk> chunks = obj.getChunks();
		// Clearing does not empty the list already returned: it still holds both chunks below.
		obj.clearByteContainer();
		assertEquals(2, chunks.size());
		assertEquals(172, chunks.get(1).len);
		// The second chunk starts at data offset 128, whose byte is (byte)128 = -128.
		assertEquals((byte)128, chunks.get(1).buffer[chunks.get(1).offset]);
		assertTrue(obj.isByteContainerEmpty());
	}
}
