/*
 * Packs a DVR repeater event into a length-prefixed byte record and parses such records back. An
 * event is a type code with timecode, sequence, stream name and one payload tied to the type.
 * serialize writes a 4-byte header (2-byte payload length, format version 2, and a flag byte whose
 * low bit marks a repeater key), then the payload. The whole payload is encrypted when a key is
 * given; without a key, manifest entries are instead encrypted one by one with the origin and
 * destination contexts. deserialize reverses this and picks the payload reader from the type byte,
 * sniffForEncryption peeks at the flag byte alone, and addEntriesToRepeaterHolders spreads large
 * entry lists over several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	/**
	 * Used only to pick the logger for the error paths below.
	 */
	private static final Class<DvrRepeaterHolder> ownerClass = DvrRepeaterHolder.class;

	// DVR Repeater Holder types
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	
	/**
	 * Message holders carry one extra string written with writeUTF and read with readUTF;
	 * createRepeaterMessage builds them.
	 */
	public static final int REPEATER_MSG = 100;	
	public static final String PING_MSG = "";	
	
	/**
	 * Written right after the type byte and restored by deserialize; no method in this class sets
	 * it otherwise, so locally built holders send 0.
	 */
	private long 										timecode = 0;
	private long 										sequence = 0;
	/**
	 * Chooses which payload serialize writes and which field deserialize fills; the default 0
	 * matches no case, so only the common fields travel.
	 */
	private int 										repeaterType = 0;
	private String 									repeaterMessage = null;
	
	/**
	 * Each type uses at most one of these payload fields: manifest, manifestEntries with
	 * originRepeaterContext, entryRanges, state or dvrWindow.
	 */
	private IDvrManifest 							manifest = null;
	/**
	 * Written with writeUTF, so it must not be null when serialize runs; a null here makes
	 * serialize log an error instead of building a header.
	 */
	private String 									versionedStreamName = "";
	private List<DvrManifestEntry> 				manifestEntries;
	private DvrManifestEntryRangeGroup 			entryRanges;
	private DvrStreamStoreState 					state;
	private int 										dvrWindow = 0;
	private String									originRepeaterContext;
	
	/**
	 * Used by deserialize and the createRepeaterMessage factories, which fill fields directly
	 * afterwards.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	/**
	 * Each of these constructors sets type, sequence and stream name plus the one payload field
	 * that serialize reads for that type, so the type passed must match the payload given.
	 */
	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * The list is kept by reference; addEntriesToRepeaterHolders passes subList views of a larger
	 * list here.
	 */
	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries, String originRepeaterContext)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
		this.originRepeaterContext = originRepeaterContext;
	}

	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, int dvrWindow)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.dvrWindow = dvrWindow;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	
	/**
	 * Reads only the flag byte at boffset + 3, the fourth header byte serialize writes, and
	 * reports its low bit, so a caller can tell a keyed record without decrypting it. Buffers
	 * under 4 bytes report false, and an index error is caught, logged and also reported as false.
	 */
	public static boolean sniffForEncryption(byte[] buf, int boffset, int blen)
	{
		boolean keyToUse = false;
		try
		{
			if (blen >= 4)
			{
				byte templen = buf[boffset + 3];
				
				// check for key bit
				if ((0x01 & templen) == 1)
					keyToUse = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 37 * 27), e);
			keyToUse = false;
		}

		return keyToUse;		
	}
	
	public static DvrRepeaterHolder deserialize(byte[] buf, int boffset, int blen, String repeaterKey, String originRepeaterContext)
	{
		// If blen is under 4 or the length prefix is too large, this default record (type 0) is
		// returned rather than null; any exception while parsing returns null instead.
		DvrRepeaterHolder record = new DvrRepeaterHolder();
		
		// hasKey reflects the key the caller supplies, not the flag in the record; below it
		// decides whether entries were encrypted one by one.
		boolean hasKey = !StringUtils.isEmpty(repeaterKey);
		
		boolean keyToUse = false;
		try
		{
			if (blen >= 4)
			{
				int pos = 0;

				// dataLen - 2 bytes!
				int dataLen = BufferUtils.byteArrayToInt(buf, boffset + pos, 2);
				pos+=2;				

				// A prefix claiming more bytes than remain is logged with both numbers and parsing
				// stops.
				if (dataLen > blen - pos)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 88 + 99) + dataLen + "" + blen);
				}
				else
				{
					// serialize always writes version 2; only versions above 1 carry the origin
					// context after entry lists.
					int version = BufferUtils.byteArrayToInt(buf, boffset + pos, 1);
					pos++;
					
					byte templen = buf[boffset + pos];
					pos++;
					
					// check for key bit
					if ((0x01 & templen) == 1)
						keyToUse = true;

					// 	copy over bytes
					byte[] nbuf = new byte[dataLen];
					// Copying exactly dataLen bytes gives the decrypter the payload alone; reading
					// past the end of buf throws and the record becomes null.
					System.arraycopy(buf, boffset + pos, nbuf, 0, dataLen);					

					// With an empty key the bytes pass through unchanged; otherwise the whole
					// payload is decrypted with repeaterKey.
					byte[] nbuf2 = decryptBytes(nbuf, repeaterKey);

					ByteArrayInputStream bais = new ByteArrayInputStream(nbuf2);
					DataInputStream bid = new DataInputStream(bais);

					// Common fields, read in the same order serialize writes them.
					record.repeaterType = bid.readByte();
					record.timecode = bid.readLong();
					record.sequence = bid.readLong();
					record.versionedStreamName = bid.readUTF();
					
					int templen2 = 0;

					// START, END, RESET, INITIAL_MANIFEST_END and REMOVE_DVR_STORE have no case,
					// so their records end after the common fields.
					switch(record.repeaterType)
					{
						case DvrRepeaterHolder.REPEATER_MSG:
							record.repeaterMessage = bid.readUTF();
							break;
						
						case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
							record.dvrWindow = bid.readInt();
							break;
							
						case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
							// readLength checks the length against the bytes left before
							// allocating, so a corrupt length throws EOFException instead of
							// allocating a huge array.
							templen2 = readLength(bid, 1);
							
							if (templen2 > 0)
							{
								// buf is reused as a scratch array; the caller's array itself is
								// not modified.
								buf = new byte[templen2];
								bid.read(buf);
								record.manifest = new DvrInternalManifest();
								record.manifest.deserialize(buf);
							}
							break;
							
						// Entry bytes are collected before parsing because the origin context
						// needed to decrypt them follows all entries in the stream.
						case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:					
							var buf2 = (byte[][])null;
							// Unit 4 because every entry carries at least a 4-byte length.
							// Example: with 40 bytes left, a count above 10 is rejected.
							var entryCount = readLength(bid, 4);
							
							if (entryCount > 0)
							{
								buf2 = new byte[entryCount][];
								
								for(int i = 0; i < entryCount; i++)
								{
									templen2 = readLength(bid, 1);
									
									// A zero length leaves that slot null, which is what serialize
									// writes for a null entry.
									if (templen2 > 0)
									{
										buf2[i] = new byte[templen2];
										bid.read(buf2[i]);
									}
								}
							}
							
							if (version > 1)
							{
								record.originRepeaterContext = bid.readUTF();

								if (record.originRepeaterContext != null && record.originRepeaterContext.length() <= 0)
									record.originRepeaterContext = null;
							}
							
							if (entryCount > 0)
							{
								record.manifestEntries = new ArrayList<DvrManifestEntry>();
							
								for(int i = 0; i < entryCount; i++)
								{
									// With a key the whole payload was already decrypted above, so
									// entries parse directly; without one, each entry is decrypted
									// using the caller's originRepeaterContext and the context
									// just read from the record.
									if (hasKey)
									{
										DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(buf2[i]);
										record.manifestEntries.add(entry);
									}
									else
									{
										DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(decryptBytesEx(buf2[i], originRepeaterContext, record.originRepeaterContext));
										record.manifestEntries.add(entry);									
									}
								}
							}
							break;
						
						case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
							templen2 = readLength(bid, 1);
							
							if (templen2 > 0)
							{
								buf = new byte[templen2];
								bid.read(buf);
								record.entryRanges = new DvrManifestEntryRangeGroup();
								record.entryRanges.deserialize(buf);
							}
							break;
							
						case DvrRepeaterHolder.REPEATER_STATE_INFO:
							templen2 = readLength(bid, 1);
							
							if (templen2 > 0)
							{
								buf = new byte[templen2];
								bid.read(buf);
								record.state = DvrStreamStoreState.deserialize(buf);
							}
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Parse failures are logged only when the key bit was not set; either way the caller
			// gets null.
			if (!keyToUse)
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.concat(3 * 13, ""), e);

			record = null;
		}				

		return record;
	}

	/**
	 * Leaves sequence at 0 and the stream name at its default.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder record = new DvrRepeaterHolder();
		record.setRepeaterType(REPEATER_MSG);
		record.setRepeaterMessage(msg);
		
		return record;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String msg)
	{
		DvrRepeaterHolder record = new DvrRepeaterHolder();
		record.setRepeaterType(REPEATER_MSG);
		record.setRepeaterMessage(msg);
		record.sequence = sequence;
		
		return record;
	}
	
	// split the entries into holders of at most 100 entries each
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entriesList, String originRepeaterContext)
	{
		if (entriesList == null || entriesList.isEmpty())
			return;
		
		int max = 100;
		int entryCount = entriesList.size();
		for(int i = 0; i < entryCount; i+=max)
		{
			int subMax = Math.min(i + max, entryCount);
			DvrRepeaterHolder rh = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entriesList.subList(i, subMax), originRepeaterContext);		
			repeaterHolders.add(rh);
		}
	}
	
	/**
	 * Builds the payload in baos, optionally encrypts it, then prefixes the 4-byte header that
	 * deserialize and sniffForEncryption read. holder.type becomes
	 * REPEATER_DVR_STORE_INITIAL_ATTRIBUTES for every listed type except RESET, which keeps its
	 * own type, as do unlisted types. On any exception the error is logged and the holder comes
	 * back without header fields assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey, String originRepeaterContext, String destRepeaterContext)
	{
		DvrRepeaterHolderSerialized holder = new DvrRepeaterHolderSerialized();
		boolean hasKey = !StringUtils.isEmpty(repeaterKey);
		holder.timecode = timecode;
		
		int original_type = repeaterType;
		holder.type = original_type;

		try
		{
			// key flag: 1 when a repeater key is given
			byte headerData = (byte) (hasKey ? 1 : 0);
			
			int newType = repeaterType;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream bos = new DataOutputStream(baos);
			
			// Written as one signed byte; all defined types, including 100, fit in it.
			bos.writeByte(newType);
			bos.writeLong(timecode);
			bos.writeLong(sequence);
			bos.writeUTF(versionedStreamName);
			
			switch(newType)
			{
				case DvrRepeaterHolder.REPEATER_START:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
				
				case DvrRepeaterHolder.REPEATER_END:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;

				case DvrRepeaterHolder.REPEATER_STATE_INFO:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// A null state writes nothing after the common fields.
					if (state != null)
					{
						byte[] buf = state.serialize();
						bos.writeInt(buf.length);
						bos.write(buf);					
					}
					break;

				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;

				case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					bos.writeInt(dvrWindow);
					break;
					
				case DvrRepeaterHolder.REPEATER_MSG:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					// A null message makes writeUTF throw, which the catch below logs.
					bos.writeUTF(repeaterMessage);
					break;

				case DvrRepeaterHolder.REPEATER_RESET:
					break;

				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				{
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifest == null)
					{
						// A 0 length tells deserialize to leave manifest null.
						bos.writeInt(0);
					}
					else
					{
						byte[] buf = manifest.serialize(true);
						bos.writeInt(buf.length);
						bos.write(buf);
					}
					break;
				}

				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				{
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						bos.writeInt(0);
					}
					else
					{
						bos.writeInt(manifestEntries.size());
						
						for(DvrManifestEntry entry:manifestEntries)
						{
							// Null entries are written as a 0 length, so the count written above
							// still matches the number of length-prefixed slots.
							if (entry == null)
							{
								bos.writeInt(0);
							}
							else
							{
								byte[] buf = entry.serialize();
								
								// With a key the whole payload is encrypted later by
								// encryptOutput, so entries go in plain here; without one, each
								// entry is encrypted alone with the origin and destination
								// contexts.
								if (hasKey)
								{
									bos.writeInt(buf.length);
									bos.write(buf);									
								}
								else
								{
									byte[] nbuf = encryptBytesEx(buf, originRepeaterContext, destRepeaterContext);
									bos.writeInt(nbuf.length);
									bos.write(nbuf);
								}
							}
						}
					}
					// The context trailer follows all entries; deserialize reads it only when the
					// version byte is above 1.
					bos.writeUTF(this.originRepeaterContext == null ? "" : this.originRepeaterContext);
					break;
				}
					
				case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					if (entryRanges == null)
					{
						bos.writeInt(0);
					}
					else
					{
						byte[] buf = entryRanges.serialize();
						bos.writeInt(buf.length);
						bos.write(buf);
					}
					break;

				case DvrRepeaterHolder.REPEATER_REMOVE_DVR_STORE:
					holder.type = DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
					break;
			}

			// Encryption happens after the whole payload is built, so the length prefix below
			// counts the bytes deserialize will copy.
			byte[] obuf = encryptOutput(baos, repeaterKey);

			int headerSize = obuf.length;			
			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			DataOutputStream bos2b = new DataOutputStream(bos2);
			// writeShort keeps only the low 16 bits, so the encrypted payload must stay under
			// 65536 bytes for the prefix to match.
			bos2b.writeShort(headerSize);
			// Format version 2, then the key flag byte, completing the 4-byte header before obuf.
			bos2b.writeByte(2);
			bos2b.writeByte(headerData);			
			bos2b.write(obuf);
			byte[] obuf2 = bos2.toByteArray();
			holder.header = obuf2;
			int icount = obuf2.length;
			holder.hoffset = 0;
			holder.hlen = icount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.insert("", 1173 / 239), e);
		}
		
		return holder;
	}
	
	/**
	 * Reads a 4-byte length and rejects it when it needs more than the bytes left at unitSize
	 * bytes per unit; for a ByteArrayInputStream, available() is the exact count remaining.
	 */
	private static int readLength(DataInputStream bid, int unitSize) throws IOException
	{
		int len = bid.readInt();
		if (len > bid.available() / unitSize)
			throw new EOFException();
		return len;
	}

	private static byte[] encryptOutput(ByteArrayOutputStream baos, String repeaterKey)
	{
		byte[] obuf = null;
		// Without a key the payload bytes are returned as they are.
		if (!StringUtils.isEmpty(repeaterKey))
			obuf = LiveRepeaterKey.repeaterKeyToEncryptionKey(baos.toByteArray(), repeaterKey);
		else
			obuf = baos.toByteArray();
		
		return obuf;
	}

	private static byte[] decryptBytes(byte[] buf, String repeaterKey)
	{
		byte[] nbuf = null;
		
		if (!StringUtils.isEmpty(repeaterKey))
			nbuf = LiveRepeaterKey.encryptionKeyToRepeaterKey(buf, repeaterKey);
		else
			nbuf = buf;

		return nbuf;
	}	

	private static byte[] decryptBytesEx(byte[] buf, String repeaterKey, String originRepeaterContext)
	{
		byte[] nbuf = null;
		// Unlike decryptBytes, this always transforms the bytes, whatever the strings passed in.
		nbuf = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(buf, repeaterKey, originRepeaterContext);
		return nbuf;
	}
	
	private static byte[] encryptBytesEx(byte[] buf, String repeaterKey, String destRepeaterContext)
	{
		byte[] nbuf = null;

		nbuf = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(buf, repeaterKey, destRepeaterContext);
		return nbuf;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	public int getDVRWindow()
	{
		return dvrWindow;
	}

	/**
	 * Maps each defined type to a log label; any other value gets the label assigned before the
	 * switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String strType = Base64.concat(27 + 79, "");
		switch(type)
		{
			case REPEATER_START:
				strType = JSON.insert("", -16 - 18);
				break;
				
			case REPEATER_END:
				strType = Base64.concat(33 - 59, "");
				break;
				
			case REPEATER_RESET:
				strType = Base64.concat(532 / 117, "");
				break;
			
			case REPEATER_INITIAL_MANIFEST:
				strType = JSON.insert("", 903 / 231);
				break;
				
			case REPEATER_ADD_MANIFEST_ENTRIES:
				strType = Base64.concat(64 + 9, "");
				break;
				
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				strType = JSON.insert("", 49 + 71);
				break;
			
			case REPEATER_STATE_INFO:
				strType = Base64.concat(951 / 145, "");
				break;
				
			case REPEATER_INITIAL_MANIFEST_END:
				strType = JSON.insert("", 652 / 95);
				break;
				
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				strType = Base64.concat(99 + 117, "");
				break;

			case REPEATER_REMOVE_DVR_STORE:
				strType = Base64.concat(102 - 74, "");
				break;
				
			case REPEATER_MSG:
				strType = Base64.concat(100 + 12, "");
				break;
		}
		
		return strType;
	}
	

	@Override
	public String toString()
	{
		// Reports the entry count rather than the entries themselves, 0 when the list is null.
		String str = String.format(Base64.concat(-14 - -47, ""), 
				sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries == null ? 0 : manifestEntries.size()), dvrWindow, originRepeaterContext);
		return str;
	}
	
}
