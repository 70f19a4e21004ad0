package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedObjectsTest
{
	@Test
	public void setAndGetThroughSharedObjects()
	{
		final List<String> created = new ArrayList<String>();
		SharedObjects sharedObjects = new SharedObjects(false);
		sharedObjects.addSharedObjectListener(new ISharedObjectNotify()
		{
			public void onSharedObjectCreate(ISharedObject so)
			{
				created.add(so.getName());
			}

			public void onSharedObjectDestroy(ISharedObject so)
			{
				created.remove(so.getName());
			}

			public void onSharedObjectConnect(ISharedObject so, IClient client)
			{
			}

			public void onSharedObjectDisconnect(ISharedObject so, IClient client)
			{
			}
		});

		ISharedObject so = sharedObjects.getOrCreate("chat");
		assertSame(so, sharedObjects.get("chat"));
		sharedObjects.put("room", new SharedObject("room", false, null));
		assertEquals(1, created.size());
		assertEquals("room", created.get(0));

		AMFDataObj user = new AMFDataObj();
		user.put("name", "ann");
		so.setProperty("topic", new AMFDataItem("hello"));
		so.setProperty("user", user);
		so.setProperty("topic", new AMFDataItem("bye"));
		assertEquals("bye", so.getProperty("topic").toString());
		assertEquals("ann", ((AMFDataObj)so.getProperty("user")).getString("name"));
		assertEquals(3, so.getVersion());

		so.deleteSlot(null, "topic");
		assertNull(so.getProperty("topic"));
		assertEquals(1, so.getPropertyNames().size());

		sharedObjects.remove("room");
		assertTrue(created.isEmpty());
	}

	@Test
	public void messageLayout()
	{
		// name, version, flags (persistent), reserved, then the events
		byte[] msg = SharedObject.createMessage("so", 7, true, new byte[]{11, 0, 0, 0, 0});
		ByteBuffer b = ByteBuffer.wrap(msg);
		assertEquals(2, b.getShort());
		assertEquals('s', b.get());
		assertEquals('o', b.get());
		assertEquals(7, b.getInt());
		assertEquals(2, b.getInt());
		assertEquals(0, b.getInt());
		assertEquals(11, b.get());
		assertEquals(0, b.getInt());
		assertFalse(b.hasRemaining());
	}
}
