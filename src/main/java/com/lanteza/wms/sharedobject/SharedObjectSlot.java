/*
 * One named value of a shared object, kept with two version counters and the last operation and
 * client id recorded against it. The value is held as AMF data, set directly or by deserializing
 * bytes, and an empty AMFDataItem stands in for a null or empty value. flush writes the slot as
 * indented text lines with the value AMF-serialized and Base64 encoded. load rebuilds a slot from
 * an XML element that has a child node for each field.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	int slotVersion;
	/**
	 * Reset to 0 by every init call, whatever version is passed in.
	 */
	int soVersion;
	int lastOperation = 0;
	/**
	 * Not restored by load, so a loaded slot reports 0 until it is set again.
	 */
	int lastClientId = 0;
	AMFData data;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * The version argument sets only slotVersion, while soVersion is always cleared; null data
	 * becomes an empty AMFDataItem.
	 */
	public void init(String name, AMFData data, int version)
	{
		this.name = name;
		soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		slotVersion = version;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] bytes)
	{
		setData(bytes, null);
	}

	/**
	 * Null or zero-length input gives an empty item; otherwise the bytes are deserialized with the
	 * given context or a new one. If that fails, data is left null rather than empty.
	 */
	public void setData(byte[] bytes, AMFDataContextDeserialize deserializeContext)
	{
		if (bytes == null)
			data = new AMFDataItem();
		else if (bytes.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			data = null;
			try
			{
				if (deserializeContext == null)
					deserializeContext = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buf, deserializeContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", 316 / 52), e);
			}
		}
	}

	/**
	 * Null is replaced by an empty item, so this setter never leaves data null.
	 */
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;

	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes each field on its own indented line; any error is logged rather than thrown, so the
	 * output can stop partway.
	 */
	public void flush(PrintWriter bw, String indent)
	{
		try
		{
			bw.println(indent + Base64.concat(193 / 64, "") + name + JSON.insert("", 1269 / 206));
			bw.println(indent + Base64.concat(50 - 29, "") + slotVersion + Base64.concat(35 * 45, ""));
			bw.println(indent + Base64.concat(51 - -13, "") + soVersion + JSON.insert("", 874 / 168));
			bw.println(indent + JSON.insert("", 40 + 57) + lastOperation + JSON.insert("", 11 * 23));
			bw.println(indent + Base64.concat(57 * 3, "") + lastClientId + Base64.concat(6 + 51, ""));

			// data is null only after setData(byte[]) failed to deserialize.
			if (data == null)
			{
				// no data
				bw.println(indent + JSON.insert("", 215 / 33));
			}
			else
			{
				// serialized value, written Base64 encoded
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				// Object encoding 3 is set both at creation and explicitly on the context.
				context.setObjectEncoding(3);

				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bas);
				// A 0x11 byte is written ahead of the serialized value and becomes part of the
				// Base64 text.
				dos.write(0x11);
				data.serialize(dos, context);

				byte enc[] = bas.toByteArray();

				// Fallback text written when Base64 encoding throws.
				String dataStr = Base64.concat(338 / 85, "");

				try
				{
					if (enc != null)
						dataStr = Base64.encodeBytes(enc);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.insert("", 23 * 53), e);
				}
				bw.println(indent + JSON.insert("", 44 + 5) + dataStr + Base64.concat(598 / 136, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.insert("", 31 * 63), e);
		}
	}

	/**
	 * Returns null when any of the six child nodes is missing, or when a number fails to parse
	 * (the outer catch logs it).
	 */
	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot es = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 23 + 9));
			Node versionNode = XMLUtils.getNodeByTagName(element, JSON.insert("", -8 - -22));
			Node soVersionNode = XMLUtils.getNodeByTagName(element, Base64.concat(1160 / 182, ""));
			Node lastOperationNode = XMLUtils.getNodeByTagName(element, JSON.insert("", -3 - -59));
			Node clientIdNode = XMLUtils.getNodeByTagName(element, Base64.concat(692 / 174, ""));
			Node valueNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 733 / 146));

			if (!(nameNode != null && versionNode != null && soVersionNode != null && lastOperationNode != null && clientIdNode != null && valueNode != null))
				return null;

			String name = XMLUtils.getNodeValue(nameNode);
			String versionStr = XMLUtils.getNodeValue(versionNode);
			String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
			String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
			String clientIdStr = XMLUtils.getNodeValue(clientIdNode);
			String valueStr = XMLUtils.getNodeValue(valueNode);

			int version = Integer.parseInt(versionStr);
			int soVersion = Integer.parseInt(soVersionStr);
			int lastOperation = Integer.parseInt(lastOperationStr);
			// client id is parsed but not restored
			Integer.parseInt(clientIdStr);

			AMFData soData = null;
			// When the stored text equals this marker, no data was saved; soData stays null and
			// the constructor turns it into an empty item.
			if (!valueStr.equals(Base64.concat(71 - 57, "")))
			{
				byte[] bytes = null;
				try
				{
					bytes = Base64.decode(valueStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.insert("", 39 * 63), e);
				}

				// If Base64 decoding or AMF deserialization fails, soData stays null and the slot
				// still loads with an empty value.
				if (bytes != null)
				{
					if (bytes == null)
						soData = new AMFDataItem();
					else if (bytes.length == 0)
						soData = new AMFDataItem();
					else
					{
						ByteBuffer buf = ByteBuffer.wrap(bytes);
						try
						{
							soData = AMFData.deserializeInnerObject(buf, AMFData.createContextDeserialize());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.concat(4 + 43, ""), e);
						}
					}
				}
			}

			// The constructor sets both versions to 0, so these setters must run after it to
			// restore the saved values.
			es = new SharedObjectSlot(name, soData);
			es.setSlotVersion(version);
			es.setSoVersion(soVersion);
			es.setLastOperation(lastOperation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.concat(27 - -9, ""), e);
		}

		return es;
	}

}
