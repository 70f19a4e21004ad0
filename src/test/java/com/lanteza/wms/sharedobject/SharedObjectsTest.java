package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.response.ResponseFunctions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedObjectsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		// Only put reports the new object to listeners; the one getOrCreate made is not listed.
		assertEquals(1, created.size());
		assertEquals("room", created.get(0));

		AMFDataObj user = new AMFDataObj();
		user.put("name", "ann");
		so.setProperty("topic", new AMFDataItem("hello"));
		so.setProperty("user", user);
		so.setProperty("topic", new AMFDataItem("bye"));
		assertEquals("bye", so.getProperty("topic").toString());
		assertEquals("ann", ((AMFDataObj)so.getProperty("user")).getString("name"));
		// Each setProperty raises the version by one, an overwrite included: three sets give 3.
		assertEquals(3, so.getVersion());

		so.deleteSlot(null, "topic");
		assertNull(so.getProperty("topic"));
		// Only "user" is left after the delete.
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

	// an interface instance answering the named methods, zero values elsewhere
	private static Object fake(Class<?> type, final Object... answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// The answers alternate method name and value, and the first match wins; unmatched
				// methods get false, 0, 0L or null.
				for (int i = 0; i < answers.length; i += 2)
					if (method.getName().equals(answers[i]))
						return answers[i + 1];
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	@Test
	public void sharedObjectMessageFromClient() throws Exception
	{
		SharedObjects sharedObjects = new SharedObjects(false);
		IApplicationInstance appInstance = (IApplicationInstance)fake(IApplicationInstance.class, "getSharedObjects", sharedObjects);
		ResponseFunctions responses = new ResponseFunctions();
		// "*" grants read and write on every name.
		IClient client = (IClient)fake(IClient.class, "getAppInstance", appInstance, "getRespFunctions", responses,
			"getSharedObjectReadAccess", "*", "getSharedObjectWriteAccess", "*", "getClientId", 1);

		// RTMP shared object message: name, version, flags, reserved, then "use" and "request change" events
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		new AMFDataItem("hi").serialize(new DataOutputStream(value));
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(msg);
		out.writeUTF("chat");
		// Version 0, flags 0 (not persistent), reserved 0.
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		// The "use" event (type 1) with no data.
		out.write(1);
		out.writeInt(0);
		// The "request change" event (type 3).
		out.write(3);
		// Data length: a 2-byte UTF length and the 5 bytes of "topic", then the serialized value.
		out.writeInt(2 + 5 + value.size());
		out.writeUTF("topic");
		out.write(value.toByteArray());
		byte[] body = msg.toByteArray();
		RequestFunction function = new RequestFunction();
		// RTMP message type 19 is an AMF0 shared object message.
		function.setType(19);
		function.setSize(body.length);
		function.addData(body, 0, body.length);
		RequestProcessFunctions.processSharedObjectMessage(client, function);
		SharedObject so = (SharedObject)sharedObjects.get("chat");
		assertEquals("hi", so.getProperty("topic").toString());
		// The "use" event added the client to the object.
		assertEquals(1, so.getClients().size());

		// the client is sent: use success, clear, then success for its own change
		so.getClientUpdates(client);
		assertEquals(1, responses.size());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		responses.output(sent, 4096);
		byte[] b = sent.toByteArray();
		// With a 12-byte chunk header, byte 7 is the message type.
		assertEquals(19, b[7]);
		// Events follow the 12-byte header, "chat" as UTF (2 + 4 bytes) and 12 bytes of version,
		// flags and reserved: 30 bytes in all.
		ByteBuffer events = ByteBuffer.wrap(b, 12 + 2 + 4 + 12, b.length - 30);
		assertEquals(11, events.get());
		assertEquals(0, events.getInt());
		assertEquals(8, events.get());
		assertEquals(0, events.getInt());
		assertEquals(5, events.get());
	}

	@Test
	public void accessListEntriesArePrefixes()
	{
		// the instance's default, empty lists allow every name; an empty entry allows none
		IClient open = (IClient)fake(IClient.class, "getSharedObjectReadAccess", "", "getSharedObjectWriteAccess", "");
		// The result is {read, write}.
		assertArrayEquals(new boolean[]{true, true}, SharedObject.getAccess(open, "chat"));
		IClient some = (IClient)fake(IClient.class, "getSharedObjectReadAccess", "room;", "getSharedObjectWriteAccess", "lobby,");
		assertArrayEquals(new boolean[]{false, false}, SharedObject.getAccess(some, "chat"));
		// "room" is a prefix of "room1", so read is allowed; "lobby" is not, so write is refused.
		assertArrayEquals(new boolean[]{true, false}, SharedObject.getAccess(some, "room1"));
	}

	@Test
	public void persistentObjectsSavedInTheInstanceStorage() throws Exception
	{
		// The application path is the temp folder; the config file is never created.
		IApplication app = (IApplication)fake(IApplication.class, "getApplicationPath", tmp.getRoot().getPath(), "getConfigPath", tmp.getRoot().getPath() + "/none.xml");
		// The constructor is not public, so it is reached through reflection.
		Constructor<ApplicationInstance> create = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		create.setAccessible(true);
		ApplicationInstance appInstance = create.newInstance("inst", app);
		appInstance.init();
		File dir = new File(appInstance.getRsoStoragePath());
		IClient client = (IClient)fake(IClient.class, "getAppInstance", appInstance, "getRespFunctions", new ResponseFunctions(),
			"getSharedObjectReadAccess", "*", "getSharedObjectWriteAccess", "*");
		SharedObjectActions.connect(client, "chat", true);
		// "room" is created with no client, so no client release ever saves it.
		appInstance.getSharedObjects(true).getOrCreate("room").setProperty("topic", new AMFDataItem("hi"));

		// the last client's release saves "chat", the instance's shutdown saves "room" too
		appInstance.shutdownClient(client);
		assertTrue(new File(dir, "chat.fso").isFile());
		// "room" has no client to release, so only the shutdown writes it.
		assertFalse(new File(dir, "room.fso").isFile());
		appInstance.shutdown(false, false);
		assertTrue(new File(dir, "room.fso").isFile());
		// A new instance on the same paths loads both saved objects.
		ApplicationInstance next = create.newInstance("inst", app);
		next.init();
		assertEquals(2, next.getSharedObjects(true).size());
	}
}
