/*
 * Holds one DVR chunk with its index and type, and converts it to and from a length-prefixed
 * binary record. The written record is version byte 2, a flags byte whose bit 0 is set when a
 * repeater secret is present, index, type, payload length and then the payload transformed by
 * LiveRepeaterKey. The reader also accepts version 1 records, which have no flags byte. Both
 * directions use the repeater secret when it is non-empty, and otherwise the other secret combined
 * with id. DvrRawChunksHolder writes and reads lists of these records.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	/**
	 * The value -1 marks a block as unset. serialize writes nothing for a block unless index and
	 * type are at least 0 and chunk is non-null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	/**
	 * The header is 14 bytes (1 version, 1 flags, 4 index, 4 type, 4 length) followed by the
	 * payload. An empty chunk body writes length 0 and no payload. Errors are logged, which can
	 * leave a partly written record.
	 */
	public void serialize(DataOutputStream dos, String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		try
		{
			if(index >= 0 && type >= 0 && chunk != null)
			{
				byte versionSerialize = 2;
				dos.writeByte(versionSerialize);
				
				byte flags = (byte)(!StringUtils.isEmpty(repeaterSharedSecret)?1:0);
				dos.writeByte(flags);
				
				dos.writeInt(index);					
				dos.writeInt(type);
				
				byte holder[] = chunk.serialize(false);
				if(holder != null && holder.length > 0)
				{
					holder = encryptPayload(holder, repeaterSharedSecret, wowzaSharedSecret, id);
					
					dos.writeInt(holder.length);
					dos.write(holder);
				}
				else
					dos.writeInt(0);
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("",-36 - -9)+index+Base64.concat(468 / 127,"")+type+Base64.concat(720 / 184,"")+chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(77 + 48,""), e);
		}

	}

	/**
	 * Returns an empty array for an unset block, and DvrRawChunksHolder writes such a block as a
	 * zero-length entry.
	 */
	public byte[] serialize(String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		ByteArrayOutputStream tmpOutput = new ByteArrayOutputStream();
		DataOutputStream tmpDataOutput = new DataOutputStream(tmpOutput);
		serialize(tmpDataOutput, repeaterSharedSecret, wowzaSharedSecret, id);
		return tmpOutput.toByteArray();
	}
	
	public void deserialize(byte[] holder, String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		deserialize(ByteBuffer.wrap(holder), repeaterSharedSecret, wowzaSharedSecret, id);
	}
	
	public void deserialize(ByteBuffer dis, String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		try
		{
			boolean encrypted = false;
			short version = dis.get();	
			// Version 1 records carry no flags byte, so they are read as not encrypted.
			if(version > 1)
			{
				byte flags = dis.get();
				encrypted = (flags & 0x1) == 1;
			}
			
			index = dis.getInt();
			type = dis.getInt();
			int dataSize = dis.getInt();

			if(dataSize > 0)
			{
				// Rejects a length larger than the bytes left before allocating, so a corrupt
				// length fails fast.
				if(dataSize > dis.remaining())
					throw new BufferUnderflowException();
				byte[] holder = new byte[dataSize];
				dis.get(holder, 0, dataSize);

				// A mismatch between the sender's flag and the reader's secret is only logged.
				// Decryption is still attempted with whatever secret the reader holds.
				if(!StringUtils.isEmpty(repeaterSharedSecret) && !encrypted)
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(-41 - -12,""));
				else if(StringUtils.isEmpty(repeaterSharedSecret) && encrypted)
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(107 + 70,""));
				
				holder = decryptPayload(holder, repeaterSharedSecret, wowzaSharedSecret, id);
				
				// chunk is replaced only when a payload exists, so a zero-length record keeps the
				// previous chunk, which is null for a new block.
				chunk = new DvrChunk();
				chunk.deserialize(holder);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(78 + 110,"")+dis.capacity()+""+dis.position()+"",e);
		}
	}

	
	/**
	 * The choice of secret must match encryptPayload, or the payload comes back unreadable.
	 */
	private static byte[] decryptPayload(byte[] holder, String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		byte[] ret = null;
		
		if(!StringUtils.isEmpty(repeaterSharedSecret))
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKey(holder, repeaterSharedSecret);
		else
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(holder, wowzaSharedSecret, id);
		
		return ret;
	}

	private static byte[] encryptPayload(byte[] holder, String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		byte[] ret = null;
		
		if(!StringUtils.isEmpty(repeaterSharedSecret))
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKey(holder, repeaterSharedSecret);
		else
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(holder, wowzaSharedSecret, id);
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.insert("",53 * 35),index, type, chunk);	
	}
}
