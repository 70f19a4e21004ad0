/*
 * Keeps an ordered list of DvrRawChunkBlock records under synchronized access and converts the
 * list to one framed byte stream. The stream holds version byte 2, a flags byte, an id in modified
 * UTF-8, the block count, and then each block's bytes with a length prefix. Reading appends blocks
 * to the current list and hands the header id to each block for its key derivation.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;

	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

	public DvrRawChunksHolder()
	{
	}

	public synchronized void addChunk(DvrRawChunkBlock block)
	{
		blocks.add(block);
	}
	
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public synchronized void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blocks = blockList;
	}
	
	public synchronized int getNumberChunks()
	{
		int ret = 0;
		
		if(blocks != null)
			ret = blocks.size();
		
		return ret;
	}
	
	public synchronized void serialize(DataOutputStream dos, String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		try
		{
			byte flags = (byte)(!StringUtils.isEmpty(repeaterSharedSecret)?1:0);
			if(blocks != null && !blocks.isEmpty())
			{
				byte versionSerialize = 2;
				dos.writeByte(versionSerialize);
				dos.writeByte(flags);
				// Writing a short 0 produces the same two bytes as writeUTF(""), so the reader
				// gets an empty id and turns it into null.
				if(StringUtils.isEmpty(id))
					dos.writeShort(0);
				else
				{
					dos.writeUTF(id);
				}
				dos.writeInt(blocks.size());
				
				for(DvrRawChunkBlock block : blocks)
				{
					byte tmpData[] = block.serialize(repeaterSharedSecret, wowzaSharedSecret, id);
					if(tmpData != null && tmpData.length > 0)
					{
						dos.writeInt(tmpData.length);
						dos.write(tmpData);
					}
					else
						dos.writeInt(0);
				}
			}
			else
			{
				// An empty or null list still gets a full header with count 0, so the reader sees
				// a valid empty holder.
				byte versionSerialize = 2;
				dos.writeByte(versionSerialize);
				dos.writeByte(flags);
				dos.writeUTF("");
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(7*9,"")+blocks);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(113 + 60,""), e);
		}
	}

	public byte[] serialize(String repeaterSharedSecret, String wowzaSharedSecret, String id)
	{
		ByteArrayOutputStream tmpOutput = new ByteArrayOutputStream();
		DataOutputStream tmpDataOutput = new DataOutputStream(tmpOutput);
		serialize(tmpDataOutput, repeaterSharedSecret, wowzaSharedSecret, id);
		return tmpOutput.toByteArray();
	}

	public void deserialize(byte[] holder, String repeaterSharedSecret, String wowzaSharedSecret)
	{
		ByteArrayInputStream tmpInput = new ByteArrayInputStream(holder);
		DataInputStream tmpDataInput = new DataInputStream(tmpInput);
		deserialize(tmpDataInput, repeaterSharedSecret, wowzaSharedSecret);
	}

	/**
	 * Appends to the existing list rather than replacing it. Entries of length 0 are skipped, so
	 * the block count can be smaller than size. Version 1 streams have no flags or id.
	 */
	public void deserialize(DataInputStream dis, String repeaterSharedSecret, String wowzaSharedSecret)
	{
		try
		{
			String id = null;
			
			boolean encrypted = false;
			int version = dis.readByte();	
			if(version > 1)
			{
				int flags = dis.readByte();
				encrypted = (flags & 0x1) == 1;
				
				id = dis.readUTF();
				if(id != null && id.length() <= 0)
					id = null;
			}
			
			int size = dis.readInt();
			if(size > 0)
			{
				for(int i=0;i<size;i++)
				{
					int dataSize = dis.readInt();
					if(dataSize > 0)
					{
						// An early end of input returns a shorter array. The block's own bounds
						// check then fails, and that block logs the error.
						byte[] holder = readBytes(dis, dataSize);
						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(holder, repeaterSharedSecret, wowzaSharedSecret, id);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(-30 - 4,"")+dis+"",e);
		}
	}

	/**
	 * Reads in pieces of at most 8192 bytes, so a length of 20000 is read as 8192, 8192 and 3616.
	 * Memory grows only with the bytes actually read, not with the claimed length.
	 */
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException
	{
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while(remaining > 0)
		{
			int read = dis.read(buf, 0, Math.min(buf.length, remaining));
			if(read < 0)
				break;
			out.write(buf, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
}
