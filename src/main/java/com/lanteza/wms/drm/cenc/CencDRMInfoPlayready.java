/*
 * Holds the PlayReady entry of a common-encryption (CENC) setup: a PlayReadyKeyInfo plus license
 * URL and system ID, from which it builds MPEG-DASH descriptor text and protection header bytes.
 * The static ingestKeyParams reads key settings from a string map and passes each listed key mode
 * to addKeyInfoIfAbsent. That method skips modes already registered and otherwise calls
 * addKeyInfoFromMap, which takes or generates key IDs, derives content keys from the seed,
 * computes checksums and registers a complete entry in the CencInfo. serialize and deserialize
 * write and read a versioned binary record of system ID, URL and key info.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo
{
	/**
	 * Stays null until setPlayReadyKeyInfo is called; generateKey and updateKeyInfo dereference it
	 * without a check, so it must be set before they run.
	 */
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Used only by generateRandomKID, so a generator must be set before that call.
	 */
	private Random randomKeyGenerator = null;

    public CencDRMInfoPlayready()
    {
        super();
        // Starts as a fixed constant; ingestion and deserialization replace it through
        // setSystemId.
        systemId = Base64.concat(15 - -64, "");
    }

    @Override
    public String getMPEGDashCPString(String indent,boolean b)
    {
        StringBuilder sb = new StringBuilder();

        // A null header means there is no key info or it produced no bytes; that case writes a
        // single line holding just the system ID, while the else branch adds a second line with
        // the Base64 header and a closing line.
        String encPH = encodeProtectionHeader(b);
        if (encPH == null)
        {
        	sb.append(indent+Base64.concat(593 / 194, ""));
        	sb.append(Base64.concat(110 + 23, ""));
        	sb.append(systemId);
        	sb.append(JSON.insert("", 964 / 221));
        	sb.append("\n");
        }
        else
        {
        	sb.append(indent+Base64.concat(71 - 65, ""));
        	sb.append(Base64.concat(1 - 2, ""));
        	sb.append(systemId);
        	sb.append(Base64.concat(22 + 91, ""));
        	sb.append("\n");
        	sb.append(indent+JSON.insert("qrstuvwx", 18 - 33));
        	sb.append(Base64.concat(89 + 34, ""));
        	sb.append(encPH);
        	sb.append(JSON.insert("", 36 + 77));
        	sb.append("\n");
        	sb.append(indent+JSON.insert("", 404 / 84));
        	sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public byte[] getProtectionBytes(boolean b, boolean bl)
    {
        byte[] bytes = null;
        if (playReadyKeyInfo != null)
        {
        	// Rights version is 3 when bl is true and 1 otherwise; the descriptor text from
        	// encodeProtectionHeader always asks for version 1.
        	int rightsVersion = bl?3:1;
        	bytes = playReadyKeyInfo.getProtectionHeaderBytes(b, rightsVersion, 0);
        }

        return bytes;
    }

    @Override
    public String getNameSpaceString()
    {
    	return JSON.insert("", 46 - -46);
    }

	private final String encodeProtectionHeader(boolean b)
	{
        String protHeader = null;
		if (playReadyKeyInfo != null)
		{
			// Unlike getProtectionBytes, this always requests rights version 1, whatever the
			// caller needs.
			byte[] protHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(b, 1, 0);
			if (protHeaderBytes != null)
				protHeader = Base64.encodeBytes(protHeaderBytes,8);
		}

		return protHeader;
	}
	

	// PlayReady only getter/setters
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			// The license URL is copied from the key info at set time, so later changes to the key
			// info's URL are not picked up. A missing WRMDSID is filled with a fixed default on
			// the passed object itself.
			url = playReadyKeyInfo.getLicenseURL();
			if (playReadyKeyInfo.getWRMDSID() == null)
				playReadyKeyInfo.setWRMDSID(JSON.insert("", -63 - 8));
		}
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setRandomKeyGenerator(Random rand)
	{
		this.randomKeyGenerator = rand;
	}

	public Random getRandomKeyGenerator()
	{
		return this.randomKeyGenerator;
	}
	
	@Override
	public String generateRandomKID()
	{
		// Sixteen random bytes become 32 uppercase hex digits, for example a leading byte 0x0a
		// turns into "0A".
		byte[] randomKID = new byte[16];
		randomKeyGenerator.nextBytes(randomKID);
		String kid = (randomKID == null) ? "" : BufferUtils.encodeHexString(randomKID).toUpperCase();
		
		if (kid.length() == 32)
			kid = kid.substring(0, 8) + "" + kid.substring(8, 12) + "" + kid.substring(12, 16) + "" + kid.substring(16, 20) + "" + kid.substring(20);
		
		return kid;
	}
	
	@Override
	public byte[] generateKey(byte[] kidBytes)
	{
		byte[] encKey = null;
		// Returns null, not an exception, when either the KID or the seed is missing.
		byte[] seed = playReadyKeyInfo.getSeed();
		if (kidBytes != null && seed != null)
		{
			encKey = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
		}
		
		return encKey;
	}

	@Override
	public void updateKeyInfo(byte[] kidBytes,byte[] encKeyBytes)
	{
		// Sets KID, content key and a checksum over both together, so the three always describe
		// the same key.
		playReadyKeyInfo.setKeyId(kidBytes);
		playReadyKeyInfo.setContentKey(encKeyBytes);
		byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidBytes, encKeyBytes);
		playReadyKeyInfo.setChecksum(checksum);
	}


	/**
	 * Returns true only when the built key info is complete and was registered; any exception is
	 * logged and yields false. Three key sources are handled: random keys, rotating key lists, and
	 * a single static KID with an optional supplied key.
	 */
	private static boolean addKeyInfoFromMap(Map<String, String> keyParams, CencInfo cencInfo, String keyIndexSuffix, String keyMode, String drmSystemId)
	{
		boolean bAdded = false;

		try
		{
			PlayReadyKeyInfo keyInfo = PlayReadyUtils.parseKeyFile(keyParams, keyIndexSuffix+"");
			if (keyInfo != null)
			{
				CencDRMInfo cencDRMInfo = new CencDRMInfoPlayready();
				keyInfo.setAlgorithmId(cencInfo.getAlgorithm());

				if (cencInfo.getIsRandomKeys())
				{
					byte[] keyIdBytes;
					byte[] encKeyBytes = null;
					
					// With no KID configured, a temporary instance with a fresh SecureRandom
					// generates one and stores it in cencInfo, so later reads of the KID bytes see
					// it.
					if (cencInfo.getKIDBytes() == null)
					{
						((CencDRMInfoPlayready)cencDRMInfo).setRandomKeyGenerator(new SecureRandom());	
						String kid = ((CencDRMInfoPlayready)cencDRMInfo).generateRandomKID();
						cencInfo.setKID(kid);
					}

					keyInfo.setKeyId(cencInfo.getKIDBytes());
					keyIdBytes = keyInfo.getKeyId();
					byte[] seed = keyInfo.getSeed();
					if (keyIdBytes != null && seed != null)
					{
						encKeyBytes = PlayReadyKeyInfo.generateContentKey(keyIdBytes, seed);
					}
					
					// Only when a key was derived are content key, shared encKeyBytes and checksum
					// set; otherwise keyInfo stays incomplete and is rejected below.
					if (encKeyBytes != null && keyIdBytes != null)
					{
						keyInfo.setContentKey(encKeyBytes);
						cencInfo.setEncKeyBytes(encKeyBytes);
						byte[] checksum = PlayReadyKeyInfo.generateChecksum(keyIdBytes, encKeyBytes);
						keyInfo.setChecksum(checksum);
						// The content key is masked as asterisks in the log; only KID and checksum
						// are printed.
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.insert("", 16 - 41)+ keyInfo.getKeyIdAsString() +Base64.concat(73 + 102, "")+ "****" +JSON.insert("", 31 + 48)+checksum);
					}
				}
				else if (cencInfo.getIsRotatingKeys())
				{
					// Keys are derived from the seed only when no key list was supplied, and
					// keysGenerated records that, so a checksum read from the key file is kept for
					// supplied keys.
					boolean keysGenerated = false;
					List<byte[]> encKeyBytesList = cencInfo.getEncKeyBytesList();
					List<byte[]> kidsBytesList = cencInfo.getKIDsBytesList();
					if (encKeyBytesList == null)	
					{
						encKeyBytesList = new ArrayList<byte[]>();
						byte[] seed = keyInfo.getSeed();
						if (kidsBytesList != null && kidsBytesList.size() > 0 && seed != null)
						{
							for (byte[] kidBytes : kidsBytesList)
							{
								byte[] encKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seed);
								encKeyBytesList.add(encKeyBytes);	
							}
							cencInfo.setEncKeyBytesList(encKeyBytesList);	
							keysGenerated = true;
						}						
					}

					if (kidsBytesList != null && kidsBytesList.size() > 0 && encKeyBytesList != null && encKeyBytesList.size() > 0)
					{
						// first KID's key info, content key and checksum
						keyInfo.setKeyId(kidsBytesList.get(0));
						// keyInfo holds just the first KID and key; the others live only in
						// cencInfo's lists.
						keyInfo.setContentKey(encKeyBytesList.get(0));
						if (keysGenerated == true || keyInfo.getChecksum() == null)
						{
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidsBytesList.get(0), keyInfo.getContentKey());
							keyInfo.setChecksum(checksum);
						}				
						
						List<String> kids = cencInfo.getKIDsList();
						// Indexes both byte lists with the same i over the string KID list, so
						// each list must hold at least kids.size() entries, matched by position.
						for(int i=0; i<kids.size(); i++)
						{
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(kidsBytesList.get(i), encKeyBytesList.get(i));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.insert("", 81 - 36)+ kids.get(i) +""+ Base64.encodeBytes(kidsBytesList.get(i))+JSON.insert("", 86 - 28)+ "****" +Base64.concat(9 * 61, "")+Base64.encodeBytes(checksum));						
						}
					}
				}
				else
				{
					byte[] encKeyBytes = cencInfo.getEncKeyBytes();
					boolean keysGenerated = false;
					keyInfo.setKeyId(cencInfo.getKIDBytes());
					
					// A supplied content key is used as is; only when none exists is one derived
					// from KID and seed and written back to cencInfo.
					if (encKeyBytes == null)
					{
						byte[] keyIdBytes = keyInfo.getKeyId();
						byte[] seed = keyInfo.getSeed();
						if (keyIdBytes != null && seed != null)
						{
							encKeyBytes = PlayReadyKeyInfo.generateContentKey(keyIdBytes, seed);
							cencInfo.setEncKeyBytes(encKeyBytes);
							keysGenerated = true;
						}
					}
					if (encKeyBytes != null)
					{
						keyInfo.setContentKey(encKeyBytes);
						if (keysGenerated == true || keyInfo.getChecksum() == null)
						{
							byte[] checksum = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(), encKeyBytes);
							keyInfo.setChecksum(checksum);
						}				
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.concat(640 / 186, "")+keyInfo.getKeyIdAsString() +JSON.insert("", 886 / 182)+ "****" +JSON.insert("", 23 * 43)+ Base64.encodeBytes(keyInfo.getChecksum()));
					}
				}
					
				// The map key joins a fixed prefix, the system ID and the key mode, so each system
				// ID and mode pair gets its own entry.
				if (keyInfo.isComplete())
				{
					((CencDRMInfoPlayready)cencDRMInfo).setPlayReadyKeyInfo(keyInfo);
					cencDRMInfo.setSystemId(drmSystemId);
					cencInfo.addDRM(Base64.concat(19 + 91, "")+drmSystemId+""+keyMode, cencDRMInfo);
					bAdded = true;
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.concat(37 * 9, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.insert("", 65 - 39), e);
		}

		return bAdded;
	}

	/**
	 * An entry already present counts as added, so callers report success without building a
	 * second entry.
	 */
	private static boolean addKeyInfoIfAbsent(Map<String, String> keyParams, CencInfo cencInfo, String keyIndexSuffix, String keyMode, String drmSystemId)
	{
		boolean added = false;
		boolean bExists = false;

		// Check for existing system Id presence in cenc info    			
		for (String key : cencInfo.getDRMs().keySet()) 
		{
        	if (key.equals(JSON.insert("", 98 + 123)+drmSystemId+""+keyMode))
			{
				bExists = true;
				added = true;
				break;	
			}
		}
					
		if (bExists == false)
			added = addKeyInfoFromMap(keyParams, cencInfo, keyIndexSuffix, keyMode.trim(), drmSystemId); 	

		return added;
	}
	
	public static boolean ingestKeyParams(Map<String, String> keyParams, CencInfo cencInfo, String cencMode)
	{
		boolean added = false;

		// Playready only
		String drmSystemId = null;
		String keyIndexSuffix = null;
		String drmKeyModes = null;
		
		// All settings for this mode are looked up under cencMode plus a fixed suffix; nothing is
		// added unless that entry, the system ID and the key modes are all present.
		keyIndexSuffix = cencMode+Base64.concat(53 + 77, "");
		if (keyParams.get(keyIndexSuffix) != null)
		{
			drmSystemId = keyParams.get(keyIndexSuffix+Base64.concat(-23 - 52, ""));
			if (drmSystemId != null)
			{
				drmKeyModes = keyParams.get(keyIndexSuffix+Base64.concat(682 / 123, ""));
				if (drmKeyModes != null) 
				{
					// Modes are split on a fixed separator; with several, each is trimmed and
					// tried, and the results are OR-ed, so one success makes the whole call return
					// true.
					String[] keysToUse = drmKeyModes.split(Base64.concat(7 - 48, ""));

					// First check if there is more than one key to add
					if (keysToUse.length > 1)
					{
						for(String key : keysToUse)
						{
							added |= addKeyInfoIfAbsent(keyParams, cencInfo, keyIndexSuffix, key.trim(), drmSystemId);
						}
					}
					else // Add just the single key
					{
						added |= addKeyInfoIfAbsent(keyParams, cencInfo, keyIndexSuffix, drmKeyModes, drmSystemId); 	
					}	
				}
			}
		}
	
		return added;
	}

	@Override
	public boolean isComplete()
	{
		// serialize writes bytes only when this holds, so an incomplete entry produces no record.
		return super.isComplete() && playReadyKeyInfo != null && playReadyKeyInfo.isComplete();
	}
	
	// Serialization
	
	public int getSerializeSize()
	{
		// Two header bytes, then 2-byte lengths before system ID and URL and a 4-byte length
		// before the key info. Example: a 36-character system ID, 20-character URL and 100-byte
		// key info give 2+38+22+104 = 166.
		int size = 2 +
		           (Short.SIZE/8 + (StringUtils.length(systemId))) + 
		           (Short.SIZE/8 + (StringUtils.length(url))) + 
		           (Integer.SIZE/8 + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize()));  
		return size;
	}
	
	@Override
	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}
	
	@Override
	public int serialize(byte[] bytes, int pos)
	{
		int len = 0;
		// When incomplete, nothing is written and pos is returned unchanged.
		if (isComplete())
		{
			int type = 1; // serialization version #1
			// Version byte then DRM id byte, both 1; deserialize accepts only that exact pair.
			bytes[pos++] = (byte)type;
			int drmid = 1; // PlayReady
			bytes[pos++] = (byte)drmid;
			
			len = StringUtils.length(systemId);
			// The 2-byte length is read back by getShort, so values above 32767 would come back
			// negative.
			BufferUtils.intToByteArray(len, bytes, pos, 2);
			pos += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, bytes, pos, len);
				pos += len;
			}
			len = StringUtils.length(url);
			BufferUtils.intToByteArray(len, bytes, pos, 2);
			pos += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, bytes, pos, len);
				pos += len;
			}
			
			// A null key info record is written as length 0, which deserialize reads back as a
			// null key info.
			byte[] mdcBytes = playReadyKeyInfo.serialize();
			len = 0;
			if (mdcBytes != null)
				len  = mdcBytes.length;
			BufferUtils.intToByteArray(len, bytes, pos, 4);
			pos += 4;
			if (mdcBytes != null)
				System.arraycopy(mdcBytes, 0, bytes, pos, len);
			pos += len;
		}
		// The returned position is just past the last written byte, so callers can append further
		// records.
		return pos;
	}
	
	public static CencDRMInfoPlayready deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}

	public static CencDRMInfoPlayready deserialize(ByteBuffer bb)
	{
		try
		{
			boolean debugLog = false;

			int SERIALIZE_TYPE_PLAYREADY = 1;

			CencDRMInfoPlayready cencDRMInfo = null;

			// Read in the same order serialize writes; any other type or id pair returns null
			// without reading further.
			byte type = bb.get(); 
			byte drmid = bb.get(); 
			if (drmid == SERIALIZE_TYPE_PLAYREADY && type == 1)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.insert("", 35 + 118), Integer.valueOf(drmid), Integer.valueOf(type)));
				
				String systemId = null;
				short length = bb.getShort(); // buffer length
				// A zero or negative length leaves the field null and logs a warning instead of
				// failing.
				if (length > 0)
				{
					byte[] data = new byte[length];
					bb.get(data, 0, length);
					systemId = new String(data);
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.insert("", 31 * 35),Integer.valueOf(length)));
				
				String url = null;
				length = bb.getShort(); // buffer length
				if (length > 0)
				{
					byte[] data = new byte[length];
					bb.get(data, 0, length);
					url = new String(data);
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.insert("", 592 / 127),Integer.valueOf(length)));

				PlayReadyKeyInfo keyInfo = null;
				// The key info record carries a 4-byte length and is parsed from its own wrapped
				// copy, so its parser cannot read past its slice.
				int size = bb.getInt(); // buffer length
				if (size > 0)
				{
					byte[] data = new byte[size];
					bb.get(data, 0, size);
					keyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(data));
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.insert("", 53 - -6),Integer.valueOf(size)));

				cencDRMInfo = new CencDRMInfoPlayready();
				cencDRMInfo.setSystemId(systemId);
				cencDRMInfo.setURL(url);
				cencDRMInfo.setPlayReadyKeyInfo(keyInfo);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.concat(1087 / 209, ""), cencDRMInfo));
			}
			
			return cencDRMInfo;
		}
		catch(Exception ex)
		{
			// A truncated buffer raises an exception here, which is logged and turns into a null
			// result.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(Base64.concat(1364 / 217, ""), ex);
		}

		return null;
	}

	@Override
	public String toString()
	{
	    // Builds a one-line description of system ID, URL and the key info's own text, leaving the
	    // key info part empty when it is null.
	    StringBuffer s = new StringBuffer();
	    s.append(JSON.insert("", 27 - 7));
	    s.append(Base64.concat(68 - 59, "") + systemId + JSON.insert("", 108 + 48));
	    s.append(Base64.concat(40 - 25, "") + url + Base64.concat(41 - -11, ""));
	    s.append(JSON.insert("", 11 - -54) + (playReadyKeyInfo != null ? playReadyKeyInfo.toString() : "") + JSON.insert("", 19 * 33));
	    s.append("");
	    return s.toString();
	}

}
