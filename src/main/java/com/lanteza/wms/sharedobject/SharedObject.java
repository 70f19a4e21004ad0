package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * A shared object. Changes are queued per client as RTMP shared object events and sent
 * with the client's next output (getClientUpdates) as a shared object message (type 19).
 */
public class SharedObject implements ISharedObject
{
	// shared object event types
	public static final int EVENT_USE = 1;
	public static final int EVENT_RELEASE = 2;
	public static final int EVENT_REQUEST_CHANGE = 3;
	public static final int EVENT_CHANGE = 4;
	public static final int EVENT_SUCCESS = 5;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_STATUS = 7;
	public static final int EVENT_CLEAR = 8;
	public static final int EVENT_REMOVE = 9;
	public static final int EVENT_REQUEST_REMOVE = 10;
	public static final int EVENT_USE_SUCCESS = 11;

	private String name;
	private boolean persistent;
	private String storageDir;
	private int version = 0;
	private SharedObjects parent = null;
	/**
	 * Insertion order is kept, so new clients and the stored file get slots in the order they were
	 * first set. slots, clients and version are guarded by this.
	 */
	private Map<String, SharedObjectSlot> slots = new LinkedHashMap<String, SharedObjectSlot>();
	private List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();

	/**
	 * Persistent objects load their file here, before the object is shared, so load takes no lock.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.name = name;
		this.persistent = persistent;
		this.storageDir = storageDir;
		if (persistent)
			load();
	}

	public String getName()
	{
		return name;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public synchronized int getVersion()
	{
		return version;
	}

	public void setParent(SharedObjects parent)
	{
		this.parent = parent;
	}

	public SharedObjects getParent()
	{
		return parent;
	}

	// {read, write}: each access list entry is a name prefix; an empty list (the default) allows all names
	public static boolean[] getAccess(IClient client, String name)
	{
		return new boolean[]{hasAccess(client.getSharedObjectReadAccess(), name), hasAccess(client.getSharedObjectWriteAccess(), name)};
	}

	private static boolean hasAccess(String list, String name)
	{
		// A null list denies every name.
		if (list == null)
			return false;
		if (list.isEmpty())
			return true;
		// Entries split on ';', ',' or '|'; blank entries are skipped. Example: "chat,game" allows
		// "chat/room1" and "game1" but not "lobby".
		for (String entry : list.split("[;,|]", -1))
		{
			entry = entry.trim();
			if (entry.equals("*") || (!entry.isEmpty() && name.startsWith(entry)))
				return true;
		}
		return false;
	}

	/**
	 * Two-byte big-endian length, then UTF-8 bytes; "ab" gives 00 02 61 62. Only the low 16 bits
	 * of the length are kept, so over 65535 bytes it wraps.
	 */
	private static byte[] utf(String str)
	{
		byte[] b = str.getBytes(StandardCharsets.UTF_8);
		byte[] r = new byte[b.length + 2];
		r[0] = (byte)(b.length >> 8);
		r[1] = (byte)b.length;
		System.arraycopy(b, 0, r, 2, b.length);
		return r;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Slot name, then the value as AMF with context 0. An IOException is rethrown unchecked.
	 */
	private static byte[] changeData(String slotName, AMFData value)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try
		{
			out.write(utf(slotName));
			AMFDataContextSerialize context = AMFData.createContextSerialize(0);
			value.serialize(out, context);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return bos.toByteArray();
	}

	// shared object message: name, version(4), flags(4, 2 when persistent), reserved(4), events
	public static byte[] createMessage(String name, int version, boolean persistent, byte[] events)
	{
		// Capacity is exact, so array() is the whole message. Name "so" with 5 event bytes gives
		// 2+2+12+5 = 21.
		ByteBuffer buf = ByteBuffer.allocate(2 + name.getBytes(StandardCharsets.UTF_8).length + 12 + events.length);
		buf.put(utf(name)).putInt(version).putInt(persistent ? 2 : 0).putInt(0).put(events);
		return buf.array();
	}

	/**
	 * Only queues a type 19 response on the client; it goes out with the client's next output.
	 */
	private static void sendMessage(IClient client, String name, int version, boolean persistent, byte[] events)
	{
		ResponseFunction resp = new ResponseFunction(client);
		resp.createBroadcastMessage(ByteBuffer.wrap(createMessage(name, version, persistent, events)));
		resp.setType(19);
		client.getRespFunctions().add(resp);
	}

	/**
	 * A client-less SharedObjectClient serves as encoder, so single events get the same framing as
	 * queued ones.
	 */
	private static byte[] event(int type, byte[] data)
	{
		SharedObjectClient tmp = new SharedObjectClient(null);
		tmp.addEvent(type, data);
		return tmp.takeEvents();
	}

	private static byte[] statusData(String code, String level)
	{
		return concat(utf(code), utf(level));
	}

	/**
	 * Sent with version 0. With clear, the clear event comes first, so the client empties its copy
	 * before seeing the status.
	 */
	public static void writeError(IClient client, String sharedObjectName, boolean persistent, String code, boolean clear)
	{
		byte[] events = event(EVENT_STATUS, statusData(code, "error"));
		if (clear)
			events = concat(event(EVENT_CLEAR, new byte[0]), events);
		sendMessage(client, sharedObjectName, 0, persistent, events);
	}

	/**
	 * slotName is not sent; the status holds only the code and "error", with the current version.
	 */
	public void writeSetValueError(IClient client, String sharedObjectName, boolean persistent, String slotName, String code)
	{
		sendMessage(client, sharedObjectName, getVersion(), persistent, event(EVENT_STATUS, statusData(code, "error")));
	}

	public void writeDeleteError(IClient client, String sharedObjectName, boolean persistent, String slotName, String code)
	{
		sendMessage(client, sharedObjectName, getVersion(), persistent, event(EVENT_STATUS, statusData(code, "error")));
	}

	private SharedObjectClient findClient(IClient client)
	{
		for (SharedObjectClient soClient : clients)
			if (soClient.getClient() == client)
				return soClient;
		return null;
	}

	/**
	 * A second add for the same client is ignored, and so are register and notify. A new client is
	 * queued use-success, clear, then one change per slot, rebuilding its copy from scratch.
	 * Register and notify run outside the lock.
	 */
	public void addClient(IClient client)
	{
		synchronized (this)
		{
			if (findClient(client) != null)
				return;
			SharedObjectClient soClient = new SharedObjectClient(client);
			soClient.addEvent(EVENT_USE_SUCCESS, new byte[0]);
			soClient.addEvent(EVENT_CLEAR, new byte[0]);
			for (SharedObjectSlot slot : slots.values())
				soClient.addEvent(EVENT_CHANGE, changeData(slot.getName(), slot.getData()));
			clients.add(soClient);
		}
		if (client instanceof Client)
			((Client)client).registerSharedObject(this);
		if (parent != null)
			parent.notifySharedObjectConnect(this, client);
	}

	public void removeClient(IClient client)
	{
		boolean removed;
		synchronized (this)
		{
			// remove(null) returns false for a client that is not attached. The last client
			// leaving flushes a persistent object.
			removed = clients.remove(findClient(client));
			if (removed && clients.isEmpty())
				flush();
		}
		if (client instanceof Client)
			((Client)client).unregisterSharedObject(this);
		if (removed && parent != null)
			parent.notifySharedObjectDisconnect(this, client);
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public synchronized List<SharedObjectClient> getClients()
	{
		return new ArrayList<SharedObjectClient>(clients);
	}

	public synchronized AMFData getProperty(String name)
	{
		SharedObjectSlot slot = slots.get(name);
		return slot == null ? null : slot.getData();
	}

	public synchronized List<String> getPropertyNames()
	{
		return new ArrayList<String>(slots.keySet());
	}

	// a change: success to the client that made it, change to the others
	private synchronized void changeSlot(IClient origin, String slotName, AMFData value)
	{
		SharedObjectSlot slot = slots.get(slotName);
		if (slot == null)
		{
			slot = new SharedObjectSlot(slotName);
			slots.put(slotName, slot);
		}
		slot.setData(value);
		// Every change bumps version, even with an unchanged value. Example: version 4 becomes 5,
		// the slot's so version is set to 5 and its own version rises by 1. With a null origin
		// every client gets a change event and none gets success.
		version++;
		slot.incSlotVersion();
		slot.setSoVersion(version);
		slot.setLastOperation(EVENT_CHANGE);
		if (origin != null)
			slot.setLastClientId(origin.getClientId());
		byte[] data = changeData(slotName, slot.getData());
		for (SharedObjectClient soClient : clients)
		{
			if (origin != null && soClient.getClient() == origin)
				soClient.addEvent(EVENT_SUCCESS, utf(slotName));
			else
				soClient.addEvent(EVENT_CHANGE, data);
		}
	}

	public void setProperty(String name, AMFData value)
	{
		// Null is stored as an empty AMFDataItem, so a slot never holds null and changeData can
		// always serialize it.
		changeSlot(null, name, value == null ? new AMFDataItem() : value);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize deserializeContext)
	{
		// Decoding happens in a scratch slot before changeSlot takes the lock.
		SharedObjectSlot tmp = new SharedObjectSlot(slotName);
		tmp.setData(data, deserializeContext);
		changeSlot(client, slotName, tmp.getData());
	}

	public synchronized void deleteSlot(IClient client, String slotName)
	{
		// Deleting a missing slot changes no version and queues no events.
		if (slots.remove(slotName) == null)
			return;
		version++;
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(EVENT_REMOVE, utf(slotName));
	}

	// send message: data is the handler name and its arguments (AMF)
	public synchronized void sendInternal(IClient client, String handlerName, byte[] data, AMFDataContextDeserialize deserializeContext)
	{
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(EVENT_SEND_MESSAGE, data);
	}

	// queues the client's pending events as one shared object message
	public void getClientUpdates(IClient client)
	{
		SharedObjectClient soClient;
		int v;
		synchronized (this)
		{
			soClient = findClient(client);
			// Version is read with the lookup, but events are taken after the lock is released.
			// Events queued in between can go out under the older version number.
			v = version;
		}
		if (soClient == null)
			return;
		byte[] events = soClient.takeEvents();
		// Nothing pending means no message at all, never an empty one.
		if (events != null)
			sendMessage(client, name, v, persistent, events);
	}

	private File getFile()
	{
		// Stored as <name>.fso in storageDir, or in the working directory when storageDir is null.
		return new File(storageDir == null ? "." : storageDir, name + ".fso");
	}

	/**
	 * Rewrites the whole file from the current slots; errors are logged, not thrown.
	 */
	public synchronized void flush()
	{
		if (!persistent)
			return;
		try
		{
			File file = getFile();
			file.getParentFile().mkdirs();
			PrintWriter bw = new PrintWriter(file, "UTF-8");
			bw.println("<SharedObject>");
			for (SharedObjectSlot slot : slots.values())
			{
				bw.println("\t<Slot>");
				slot.flush(bw, "\t\t");
				bw.println("\t</Slot>");
			}
			bw.println("</SharedObject>");
			bw.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("flush: " + name, e);
		}
	}

	/**
	 * A missing file leaves the object empty. Version becomes the highest stored so version, so
	 * new changes number above it. Slots that load as null are skipped, and a parse failure keeps
	 * the slots read so far.
	 */
	private void load()
	{
		File file = getFile();
		if (!file.isFile())
			return;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList list = doc.getDocumentElement().getElementsByTagName("Slot");
			for (int i = 0; i < list.getLength(); i++)
			{
				SharedObjectSlot slot = SharedObjectSlot.load((Element)list.item(i));
				if (slot != null)
				{
					slots.put(slot.getName(), slot);
					version = Math.max(version, slot.getSoVersion());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("load: " + name, e);
		}
	}
}
