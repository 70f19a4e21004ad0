/*
 * Holds the encryption settings for one stream: the algorithm, the IV, either one key and key ID
 * or parallel lists of them, and a map of per-DRM info objects, and exposes them through
 * IEncryptionInfo. loadFromKeyFile reads a stream's key file and fills an instance through its
 * setters, then lets the PlayReady and VCAS info classes take their own entries. updateKey then
 * chooses the key for a timestamp, either from the loaded lists or from random key pairs made by
 * the DRM objects, and passes each change to every DRM. serialize writes a versioned binary layout
 * sized by getSerializeSize, and deserialize reads the same layout back through the same setters.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance counts as usable only when isValid holds: a known algorithm, a current key, a
 * current key ID and at least one complete DRM entry.
 */
public class CencInfo implements IEncryptionInfo
{
	/**
	 * Algorithm ids stored by setAlgorithm and written as a 4-byte field by serialize; NONE keeps
	 * isValid false.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	/**
	 * 128 bits equal the 16 bytes of the byte-length constant.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";

	private byte[] encIVBytes = null;
	/**
	 * When set, serialize leaves out every key byte field and deserialize expects none, so both
	 * sides must agree on whether it is present.
	 */
	private byte[] encRepeaterBytes = null;

	// single key
	private String encKeyString = null;
	/**
	 * The active key; with a key list it is the entry that setEncKeyBytesList or updateKey last
	 * picked.
	 */
	private byte[] encKeyBytes = null;
	private String kid = null;
	
	// multikey
	private List<String> encKeyStringList = null;
	/**
	 * Index-aligned with encKeyStringList and kidsList; updateKey reads all three at the same
	 * index.
	 */
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;
	
	private Map<String,CencDRMInfo> drms = new HashMap<String,CencDRMInfo>();
	
	private boolean isRotatingKeys = false;
	/**
	 * -1 means no index has been picked yet; setKIDsList sets 0, which is what lets the list
	 * branch of updateKey run.
	 */
	private int lastKeyIndex = -1;
	/**
	 * Divided by the timescale in updateKey to get the window length; -1 makes updateKey return at
	 * once.
	 */
	private int keyRotationInterval = -1;
	
	private boolean isRandomKeys = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Keyed by window index, so a timestamp that falls back into an earlier window reuses that
	 * window's key instead of making a new one.
	 */
	private Map<Integer, KeyPair> randomKeyPairs = new HashMap<Integer, KeyPair>();
	
	private List<KeyPair> keyPairList = new ArrayList<KeyPair>();
	
	/**
	 * A hex key ID produced by a DRM together with the key that DRM derived from it.
	 */
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	/**
	 * Null is ignored. The key and its Base64 form are replaced only when the content differs, and
	 * a warning is logged when a key ID list exists but no single key ID is set.
	 */
	public void setEncKeyBytes(byte[] keyBytes)
	{
	    if (keyBytes != null)
        {
            if (kidsList != null && kid == null)
            {
                WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.insert("", 223 / 43));
            }
            if (!Arrays.equals(keyBytes, encKeyBytes))
            {
                encKeyBytes = keyBytes;
                encKeyString = Base64.encodeBytes(encKeyBytes);
            }
        }
	}
	
	/**
	 * Expects at least one entry: the first key becomes the current key and its Base64 string the
	 * current key string. List.equals compares byte arrays by reference, so a new list with equal
	 * contents is still taken and re-encoded.
	 */
	public void setEncKeyBytesList(List<byte[]> keyBytesList)
	{
	    if (keyBytesList != null)
        {
            if (kidsList == null && kid != null)
            {
                WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.concat(54 + 113, ""));
            }
            if (!keyBytesList.equals(encKeyBytesList))
            {
                encKeyBytesList = keyBytesList;
                encKeyBytes = encKeyBytesList.get(0);
                encKeyStringList = new ArrayList<String>();
                for (byte[] keyBytes : keyBytesList)
                {
                    encKeyStringList.add(Base64.encodeBytes(keyBytes));    
                }
                encKeyString = encKeyStringList.get(0);
            }
        }
	}
	
	public void setIsRotatingKeys(boolean isRotatingKeys)
	{
		this.isRotatingKeys = isRotatingKeys;
	}

	public boolean getIsRotatingKeys()
	{
		return this.isRotatingKeys;
	}

	public void setIsRandomKeys(boolean isRandomKeys)
	{
		this.isRandomKeys = isRandomKeys;
	}
	
	public boolean getIsRandomKeys()
	{
		return this.isRandomKeys;
	}
	
	/**
	 * Random branch example: interval 10000 and timescale 1000 give a 10-unit window, so timestamp
	 * 25 maps to (25 - 1) / 10 = 2. List branch example: three keys and the same window, timestamp
	 * 35 gives (34 / 10) % 3 = 0.
	 */
	public void updateKey(long timestamp, int timescale)
	{
		if (keyRotationInterval == -1)
			return;
		
		// Random keys need no lists; a key pair is created lazily per window the first time that
		// window is seen.
		if (isRandomKeys)
		{
			// index of key to use at the current timestamp
			int index = ((int) timestamp - 1) / (keyRotationInterval / timescale);
			// check if key index has changed since the last key update
			boolean isKeyChange = index != lastKeyIndex;
			// see if there is an existing key pair at the indicated index
			KeyPair keyPair = randomKeyPairs.get(index);
			// if there is no key pair at the indicated index, create one
			if (keyPair == null)
			{
				keyPair = new KeyPair();

				// generate a key pair with the first DRM that returns a KID
				for (CencDRMInfo cdi : drms.values())
				{
					// The first DRM that returns a key ID also derives the key from that ID's
					// bytes; if none does, the pair is still stored with empty fields.
					keyPair.keyString = cdi.generateRandomKID();
					if (keyPair.keyString != null)
					{
						keyPair.keyBytes = cdi.generateKey(hexToBytes(keyPair.keyString));
						break;
					}
				}
				
				// adding key pair at the desired index
				randomKeyPairs.put(index, keyPair);
			}
			// Fields and DRMs are updated only when the window changed, so repeated calls inside
			// one window cost just a map lookup.
			if (isKeyChange && keyPair != null)
			{
				encKeyBytes = keyPair.keyBytes;
				encKeyString = Base64.encodeBytes(keyPair.keyBytes);
				kid = keyPair.keyString;
				
				for (CencDRMInfo cdi : drms.values())
					cdi.updateKeyInfo(hexToBytes(keyPair.keyString), keyPair.keyBytes);
			}
			// Recorded on every call so the next call can tell whether the window moved.
			lastKeyIndex = index;
		}
		else
		{	
			// The list branch needs setKIDsList, which sets the index to 0, and
			// setEncKeyBytesList; without both it does nothing.
			if (lastKeyIndex == -1)
				return;
			if (encKeyBytesList == null || encKeyStringList == null)
				return;
			if (kidsList == null)
				return;
	
			int interval = keyRotationInterval / timescale;
	        int numKeys = encKeyBytesList.size();
	        int keyIndex = 0;
	
	        // A non-positive interval pins the index at 0; the modulo wraps past the last key back
	        // to the first.
	        if (keyRotationInterval > 0)
	            keyIndex = (((int) timestamp - 1) / interval) % numKeys;
	        
	        // Key bytes, key string and key ID move together to the new index before every DRM is
	        // told, keeping the three lists in step.
	        if (keyIndex != lastKeyIndex)
	        {
	            lastKeyIndex = keyIndex;
	            encKeyBytes = encKeyBytesList.get(lastKeyIndex);
	            encKeyString = encKeyStringList.get(lastKeyIndex);
	            kid = kidsList.get(lastKeyIndex);
	            
	            for (CencDRMInfo cdi : drms.values())
					cdi.updateKeyInfo(hexToBytes(kid), encKeyBytes);
	        }
		}
	}
	
	public void setKeyRotationInterval(int interval)
	{
		keyRotationInterval = interval;
	}
	
	@Override
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	
	/**
	 * Returns a new list holding the same arrays, or null when no list is set or it is empty.
	 */
	public List<byte[]> getEncKeyBytesList()
	{
		List<byte[]> rb = null;
		if(encKeyBytesList != null && encKeyBytesList.size() > 0)
		{
			rb = new ArrayList<byte[]>(encKeyBytesList.size());
			rb.addAll(encKeyBytesList);
		}
		return rb;
	}

	public String getEncKeyString()
	{
		return encKeyString;
	}

	public void setIVBytes(byte[] b)
	{
		encIVBytes = b;
	}
	
	@Override
	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	/**
	 * For 16-byte IDs, reverses the first four bytes and swaps each of the next two byte pairs,
	 * the little-endian GUID layout: 00 11 22 33 44 55 66 77 becomes 33 22 11 00 55 44 77 66.
	 * Other lengths are copied unchanged; null gives null.
	 */
	private final byte[] swapKidBytes(byte[] kidBytes)
	{
		byte[] b = null;

		if (kidBytes != null)
		{
			b = new byte[kidBytes.length];
			System.arraycopy(kidBytes, 0, b, 0, kidBytes.length);

			if (kidBytes.length == 16)
			{
				b[0] = kidBytes[3];
				b[1] = kidBytes[2];
				b[2] = kidBytes[1];
				b[3] = kidBytes[0];
				b[4] = kidBytes[5];
				b[5] = kidBytes[4];
				b[6] = kidBytes[7];
				b[7] = kidBytes[6];				
			}
		}

		return b;
	}
	

	/**
	 * Null in gives null out; otherwise the string is decoded as hex through BufferUtils.
	 */
	private final byte[] hexToBytes(String uuid)
	{
		if (uuid != null)
		{
			uuid = uuid.replace("", "");
			return BufferUtils.decodeHexString(uuid);
		}

		return null;
	}
	
	/**
	 * Null is ignored; a warning is logged when a key list is already set, since a single key ID
	 * then does not match it.
	 */
	public void setKID(String kid)
	{
	    if (kid != null)
        {
            if (encKeyBytesList != null)
            {
                WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.concat(904 / 254, ""));
            }
            this.kid = kid;
    	}
	}
	
	/**
	 * Null is ignored. Expects a non-empty list: the first ID becomes current, rotation is
	 * switched on and the index reset to 0, so the list branch of updateKey starts at the first
	 * key.
	 */
	public void setKIDsList(List<String> kidsList)
	{
	    if (kidsList != null)
        {
            if (encKeyBytes != null && encKeyBytesList == null)
            {
                WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.insert("", 1382 / 228));
            }
            this.kidsList = kidsList;
            this.kid = kidsList.get(0);
            isRotatingKeys = true;
            lastKeyIndex = 0;
        }
	}

	public String getKID()
	{
		return kid;
	}

	public byte[] getKIDBytes()
	{
		return hexToBytes(kid);
	}
	
	public byte[] getKIDBytesSwapped()
	{
		return swapKidBytes(hexToBytes(kid));
	}
	
	/**
	 * Returns a copy; kidsList must already be set, since its size is read without a null check.
	 */
	public List<String> getKIDsList()
	{
	    List<String> rlist = new ArrayList<String>(kidsList.size());
	    rlist.addAll(kidsList);
	    return rlist;
	}
	
	/**
	 * Unlike getKIDsList, returns null when no list is set or it is empty.
	 */
	public List<byte[]> getKIDsBytesList()
	{
	    List<byte[]> rlist = null;
	    if(this.kidsList != null && this.kidsList.size() > 0)
		{
		    rlist = new ArrayList<byte[]>(kidsList.size());
	        for (String kid : kidsList)
	        {
	            rlist.add(hexToBytes(kid));
	        }
	    }
	    return rlist;
	}
	
	public List<byte[]> getKIDsBytesListSwapped()
	{
	    List<byte[]> rlist = new ArrayList<byte[]>(kidsList.size());
        for (String kid : kidsList)
        {
            rlist.add(swapKidBytes(hexToBytes(kid)));
        }
        return rlist;
	}
	
	public int getAlgorithm()
	{
		return algorithm;
	}

	public String getAlgorithmString()
	{
		return algorithmString;
	}

	/**
	 * The string form is rebuilt on every call so it always matches the id; unknown ids get an
	 * empty string.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;

		if (this.algorithm == ALGORITHMID_CBC)
			algorithmString = Base64.concat(410 / 65, "");
		else if (this.algorithm == ALGORITHMID_CTR)
			algorithmString = JSON.insert("", 28 - 54);
		else
			algorithmString = "";
	}

	/**
	 * serialize writes nothing while this is false, so every field checked here must be set before
	 * serializing.
	 */
	public boolean isValid()
	{
		boolean isValid = false;

		// check if info for at least one DRM config is valid and complete
		boolean validDrm = false;
		for (CencDRMInfo cdi : drms.values())
		{
			if (cdi.isComplete())
			{
				validDrm = true;
				break;
			}
		}
		
		if (validDrm && algorithm != ALGORITHMID_NONE && encKeyBytes != null && kid != null)
			isValid = true;

		return isValid;
	}

	public String getNameSpaceString()
	{
		return Base64.concat(578 / 191, "");
	}

	public String getCencMp4ProtSchemeString()
	{
		return JSON.insert("", -19 - 59);
	}
	
	public String getCencMpegTsProtSchemeString()
	{
		return Base64.concat(21 * 17, "");
	}

	/**
	 * A repeated name replaces the earlier entry.
	 */
	public void addDRM(String drmName, CencDRMInfo cdi)
	{
		drms.put(drmName, cdi);
	}
	
	/**
	 * Returns a copy of the map, so callers cannot add or remove entries; the info objects
	 * themselves are shared.
	 */
	public Map<String,CencDRMInfo> getDRMs()
	{
		Map<String,CencDRMInfo> drms = new HashMap<String,CencDRMInfo>();
		drms.putAll(this.drms);
		return drms;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Returns true only when the file exists and yields a valid instance. Entry names are the
	 * specifier followed by a fixed suffix, so one file can hold several configurations.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String streamName, CencInfo cencInfo, long timecode, int timescale, String specifier)
	{
		boolean complete = false;
		String kidStr = null;
		String algoStr = null;
		byte[] encKeyBytes = null;
		List<byte[]> encKeyBytesList = null;
		List<String> kidList = null;
		int encAlgo = CencInfo.ALGORITHMID_NONE;
		boolean isRotating = false;
		int keyRotationInterval = -1;
		boolean isRandomKeys = false;

		Map<String, String> keyParamMap = null;
		String keyFilePath = appInstance.getStreamKeyPath() + "" + streamName + Base64.concat(17 - -32, "");
		File keyFilePathFile = new File(keyFilePath);
		// Clamped to at least 1 so the (timestamp - 1) in updateKey never goes negative.
		timecode = Math.max(timecode, 1);
		
		if (keyFilePathFile.exists())
		{
			// An instance that is already rotating is only advanced to the key for this timecode;
			// the file is not parsed again.
			if (cencInfo.getIsRotatingKeys())
			{
				cencInfo.updateKey(timecode, timescale);
				complete = true;
			}
			else
			{
				keyParamMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyFilePathFile);

				// check for key rotation entry
				String rotStr = keyParamMap.get(specifier + Base64.concat(570 / 116, ""));
				// A non-numeric value throws NumberFormatException out of this method; zero or
				// negative leaves rotation off.
				if (rotStr != null) {
					keyRotationInterval = Integer.parseInt(rotStr);
					if (keyRotationInterval > 0) {
						isRotating = true;
					}
				}

				// check if single or multi-key, load kids and data
				kidStr = keyParamMap.get(specifier + Base64.concat(43 * 45, ""));
				if (kidStr != null)
				{
					// One fixed key ID value selects random keys, in which case no key ID list or
					// key is read from the file.
					if (Base64.concat(85 - 74, "").equals(kidStr))
					{
						isRandomKeys = true;
					}
					else
					{
						String[] kidArray = kidStr.split(JSON.insert("", 39 * 35));
						// A list is built only for two or more IDs, so a single ID with rotation
						// passes null to setKIDsList, which ignores it.
						if (kidArray.length > 1)
						{
							kidList = new ArrayList<String>(kidArray.length);
							for (String kidStri : kidArray)
							{
								kidList.add(kidStri.trim());
							}
						}
						
						String encKeyStr = keyParamMap.get(specifier + Base64.concat(120 + 50, ""));
						if (encKeyStr != null)
						{
							// if iskey rotating, create encKeyBytesList from list of strings, else single key
							String encKeyStrArray[] = encKeyStr.split(JSON.insert("", 502 / 137)); 
							// The number of keys must match rotation: several keys need rotation,
							// one key forbids it; a mismatch logs an error and returns false.
							if (encKeyStrArray.length > 1 != isRotating)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.insert("", -8 - -62) + keyFilePathFile + JSON.insert("", 38 + 21) + encKeyStrArray.length + Base64.concat(38 + 57, "") + isRotating);
								return complete;
							}
							else
							{
								if (isRotating)
								{
									encKeyBytesList = new ArrayList<byte[]>(encKeyStrArray.length);
									for (String encKeyStri : encKeyStrArray)
									{
										encKeyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(encKeyStri.trim()));
									}
								}
								else
								{
									encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(encKeyStr);
								}
							}
						}
					}

					algoStr = keyParamMap.get(specifier + JSON.insert("", 9 * 43));
					if (algoStr != null)
					{
						// Matched case-insensitively as a substring, with CBC tested before CTR;
						// no match leaves NONE, which fails the check below.
						if (algoStr.toLowerCase().indexOf(Base64.concat(1011 / 187, "")) >= 0)
							encAlgo = CencInfo.ALGORITHMID_CBC;
						else if (algoStr.toLowerCase().indexOf(JSON.insert("", 557 / 84)) >= 0)
							encAlgo = CencInfo.ALGORITHMID_CTR;
					}

					if (kidStr != null && encAlgo != CencInfo.ALGORITHMID_NONE)
					{
						// Rotation is set first so that random keys still get their interval.
						if (isRotating)
						{
							cencInfo.setIsRotatingKeys(true);
							cencInfo.setKeyRotationInterval(keyRotationInterval);
						}
						
						if (isRandomKeys)
						{
							cencInfo.setIsRandomKeys(true);
						}
						else if (isRotating)
						{
							cencInfo.setIsRotatingKeys(true);
							// Key IDs are set before keys so setEncKeyBytesList sees a list and
							// does not log its mismatch warning.
							cencInfo.setKIDsList(kidList);
							if (encKeyBytesList != null)
							cencInfo.setEncKeyBytesList(encKeyBytesList);
						}
						else
						{
							cencInfo.setKID(kidStr);
							if (encKeyBytes != null)
								cencInfo.setEncKeyBytes(encKeyBytes);
						}
						
						cencInfo.setAlgorithm(encAlgo);
						
						String encSpecifier = specifier + JSON.insert("", -54 - 40);
						// True if either DRM class took its entries, but isValid has the final
						// say.
						complete |= CencDRMInfoPlayready.ingestKeyParams(keyParamMap, cencInfo, encSpecifier);
						complete |= CencDRMInfoVCAS.ingestKeyParams(keyParamMap, cencInfo, encSpecifier);
						if (!cencInfo.isValid())
							complete = false;
					}
				}
			}
		}
		
		return complete;
	}

	/**
	 * Must agree with serialize. Example: one 32-character key ID, a 16-byte key, no repeater
	 * bytes and no DRMs give 13 + 34 + 18 = 65. Each list entry is counted at the length of the
	 * current key ID and key, and each DRM is serialized here just to measure it.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		
		int numKeys = encKeyStringList != null ? encKeyStringList.size() : 1;
		
		int numDrms = drms.size();
		
		// Kept as one sum: 2 version, 4 algorithm, 1 rotation flag, 2 repeater length, 2 key ID
		// count, 2 DRM count.
		size += 13; // 2: version // 4: algorithm // 1: isrotating // 2: repeater length // 2: num kids // 2: num drms
		if (encRepeaterBytes != null)
			size += encRepeaterBytes.length;

		size += numKeys * (2 + kid.length()); 	// KID strings  2: kid length field
		if (encRepeaterBytes == null)
			size += numKeys * (2 + encKeyBytes.length);  // Key bytes  2: key length field

		for (Map.Entry<String, CencDRMInfo> drm : drms.entrySet())
		{
			size += 4; // 4: key string length
			size += 4; // 4: data length
			
			String key = drm.getKey();
			int keyLen = 0;
			if(key != null)
			{
				keyLen = StringUtils.length(key);
			}
			
			size += keyLen;	// key string
			
			CencDRMInfo cdi = drm.getValue();
			int dataLen = 0;
			byte [] data = cdi.serialize();
			if(data != null)
			{
				dataLen = data.length;
			}
			
			size += dataLen; // data
		}
		
		return size;
	}
	
	/**
	 * If isValid is false the sized array comes back with nothing written in it.
	 */
	public byte [] serialize()
	{
		byte[] rbytes = new byte[getSerializeSize()];
		
		serialize(rbytes, 0);
		
		return rbytes;
	}
	
	/**
	 * Returns the offset just past the last byte written, or the start offset when invalid.
	 * Layout: version 1,0; algorithm; rotation flag; repeater length and bytes; key ID count; each
	 * key ID with a 2-byte length; keys unless repeater bytes exist; DRM count; each DRM as 4-byte
	 * name length, 4-byte data length, name, data.
	 */
	public int serialize(byte [] rbytes, int offset)
	{
		if(this.isValid())
		{
			// header
			rbytes[offset++] = 1;
			rbytes[offset++] = 0;		// version no
			
			BufferUtils.intToByteArray(algorithm, rbytes, offset, 4);
			offset += 4;
			
			rbytes[offset++] = (byte) (this.isRotatingKeys ? 1 : 0);
			
			// Serialize encRepeaterBytes
			int encRepeaterBytesSize = 0;
			if(encRepeaterBytes != null)
				encRepeaterBytesSize = encRepeaterBytes.length;
			
			BufferUtils.intToByteArray(encRepeaterBytesSize, rbytes, offset, 2);
			offset += 2;
			if(encRepeaterBytesSize != 0)
			{
				System.arraycopy(encRepeaterBytes, 0, rbytes, offset, encRepeaterBytesSize);
				offset += encRepeaterBytesSize;
			}

			// serialize kids list
			int numKids = 1;
			// The count comes from the key string list but the IDs come from kidsList, so the two
			// lists must be the same length.
			if(encKeyStringList != null)
				numKids = encKeyStringList.size(); 

			BufferUtils.intToByteArray(numKids, rbytes, offset, 2);
			offset += 2;
			
			if(numKids == 1)
			{
				int kidLen = StringUtils.length(kid);
				BufferUtils.intToByteArray(kidLen, rbytes, offset, 2);
				offset += 2;
				
				if(kid != null)
				{
					System.arraycopy(kid.getBytes(), 0, rbytes, offset, kidLen);
					offset += kidLen;
				}
			}
			else
			{
				for(String kidi : kidsList)
				{
					int kidLen = StringUtils.length(kidi);
					BufferUtils.intToByteArray(kidLen, rbytes, offset, 2);
					offset += 2;
					
					if(kidi != null)
					{
						System.arraycopy(kidi.getBytes(), 0, rbytes, offset, kidLen);
						offset += kidLen;
					}
				}
			}
			
			// serialize key list
			if (encRepeaterBytes == null)
			{
				// A count of one writes the current key, which updateKey may have changed from the
				// first list entry.
				if(numKids == 1)
				{
				    // serialize single key entry
					int encKeyBytesLen = encKeyBytes.length;
					BufferUtils.intToByteArray(encKeyBytesLen, rbytes, offset, 2);
					offset += 2;
					
					System.arraycopy(encKeyBytes, 0, rbytes, offset, encKeyBytesLen);
					offset += encKeyBytesLen;
				}
				else
				{
					// serialize key list
					for(byte[] keyData : encKeyBytesList)
					{
						int keyDataLen = keyData.length;
						BufferUtils.intToByteArray(keyDataLen, rbytes, offset, 2);
						offset += 2;
						
						System.arraycopy(keyData, 0, rbytes, offset, keyDataLen);
						offset += keyDataLen;
					}
				}
			}
			
			// num drms
			BufferUtils.intToByteArray(drms.size(), rbytes, offset, 2);
			offset += 2;
			
			// serialize each drm
			for (Map.Entry<String, CencDRMInfo> drm : drms.entrySet())
			{
				// serialize drm key
				String key = drm.getKey();
				int keyLen = 0;
				if(key != null)
				{
					keyLen = StringUtils.length(key);
				}
				// Both lengths come before the name and data, the order deserialize reads them in.
				BufferUtils.intToByteArray(keyLen, rbytes, offset, 4);
				offset += 4;
				
				CencDRMInfo cdi = drm.getValue();
				int dataLen = 0;
				byte [] data = cdi.serialize();
				if(data != null)
				{
					dataLen = data.length;
				}
				BufferUtils.intToByteArray(dataLen, rbytes, offset, 4);
				offset += 4;

				if(key != null)
				{
					System.arraycopy(key.getBytes(), 0, rbytes, offset, keyLen);
				}
				offset += keyLen;
				
				// serialize drm object
				if(data != null)
				{
					System.arraycopy(data, 0, rbytes, offset, dataLen);
				}
				offset += dataLen;
			}
		}
		
		return offset;
	}
	
	public static CencInfo deserialize(byte [] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * A wrong version header returns null; any exception, such as running out of input, is logged
	 * and also gives null.
	 */
	public static CencInfo deserialize(ByteBuffer bb)
	{
		try
		{
			boolean debug = false;
			
			// header
			byte b1 = bb.get();
			byte b2 = bb.get();
			if(b1 != 1 || b2 != 0) // make sure we got the right format
				return null;
			
			if(debug)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.insert("", 937 / 216), b1, b2));
			
			CencInfo cencInfo = new CencInfo();
			
			// algorithm
			cencInfo.setAlgorithm(bb.getInt());
			
			// is rotating 
			cencInfo.setIsRotatingKeys(bb.get() == 1);

			//Deserialize repeater bytes
			short encRepeatBytesLen = bb.getShort();
			// Lengths are signed shorts, so values above 32767 read back negative and the field is
			// treated as absent.
			if(encRepeatBytesLen > 0)
			{
				byte [] encRepeatBytes = new byte[encRepeatBytesLen];
				bb.get(encRepeatBytes, 0, encRepeatBytesLen);
				cencInfo.setEncRepeaterBytes(encRepeatBytes);
			}

			// get num kids
			short numKids = bb.getShort();

			// A count of zero takes the list path with an empty list, and get(0) in setKIDsList
			// then throws, so the result is null.
			if (numKids == 1)
			{
				// Deserialize key id
				short kidDataLen = bb.getShort();
				if (kidDataLen > 0)
				{
					byte[] kidData = new byte[kidDataLen];
					bb.get(kidData, 0, kidDataLen);
					cencInfo.setKID(new String(kidData));
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.concat(43 * 5, ""), kidDataLen));
				}
			}
			else
			{
				List<String> kidList = new ArrayList<String>(numKids);

				for (int i = 0; i < numKids; i++)
				{
					// Deserialize key id
					short kidDataLen = bb.getShort();
					if (kidDataLen > 0)
					{
						byte[] kidData = new byte[kidDataLen];
						bb.get(kidData, 0, kidDataLen);
						kidList.add(new String(kidData));
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.insert("", 89 + 41), kidDataLen));
					}
				}
				// This switches rotation on whatever flag was read earlier.
				cencInfo.setKIDsList(kidList);
			}
			
			// The repeater field, read first, decides whether key bytes follow, as in serialize.
			if (cencInfo.getEncRepeaterBytes() == null)
			{
				if (numKids == 1)
				{
					// Deserialize key bytes
					short encKeyBytesLen = bb.getShort();
					if (encKeyBytesLen > 0)
					{
						byte[] encKeyBytes = new byte[encKeyBytesLen];
						bb.get(encKeyBytes, 0, encKeyBytesLen);
						cencInfo.setEncKeyBytes(encKeyBytes);
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.insert("", 8 - -29), encKeyBytesLen));
					}
				}
				else
				{
					List<byte[]> encKeyBytesList = new ArrayList<byte[]>(numKids);
					byte[] encKeyBytes = null;

					for (int i = 0; i < numKids; i++)
					{
						// Deserialize key bytes
						short encKeyBytesLen = bb.getShort();
						encKeyBytes = null;
						if (encKeyBytesLen > 0)
						{
							encKeyBytes = new byte[encKeyBytesLen];
							bb.get(encKeyBytes, 0, encKeyBytesLen);
							// Zero-length entries are skipped, so this list can end up shorter
							// than the key ID list.
							encKeyBytesList.add(encKeyBytes);
						}
						else
						{
							WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.concat(61 * 59, ""), encKeyBytesLen));
						}
					}
					cencInfo.setEncKeyBytesList(encKeyBytesList);
				}
			}

			// deserialize drms
			short numDrms = bb.getShort();
			
			for(int i = 0; i < numDrms; i++)
			{
				int keyLen = bb.getInt();
				int dataLen = bb.getInt();
				
				String key = null;
				// A zero name length leaves the name null, and the DRM is still stored under that
				// null key.
				if(keyLen > 0)
				{
					byte [] keyData = new byte[keyLen];
					bb.get(keyData, 0, keyLen);
					key = new String(keyData);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.insert("", 27 - 23));
				}
				
				if(dataLen > 0)
				{
					byte [] dataData = new byte[dataLen];
					bb.get(dataData, 0, dataLen);
					
					ByteBuffer bdata = ByteBuffer.wrap(dataData);
					
					// The type is read from the data bytes: 2 selects VCAS, 1 PlayReady; any other
					// type is logged and the entry dropped.
					int drmInfoType = CencDRMInfo.getDrmInfoType(dataData);
					if(drmInfoType == 2) // VCAS
					{
						cencInfo.addDRM(key, CencDRMInfoVCAS.deserialize(bdata));
					}
					else if(drmInfoType == 1) // PlayReady
					{
						cencInfo.addDRM(key, CencDRMInfoPlayready.deserialize(bdata));
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.insert("", 75 + 48));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.concat(794 / 171, ""));
				}
			}
			
			if(debug)
				WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.insert("", 1722 / 249), cencInfo));
			
			return cencInfo;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.insert("", 1061 / 156), e); 
		}
		
		return null;
	}
	
	@Override
	public String toString()
	{
		// Shows the key string and the IV in hex, or a fixed placeholder when there is no IV.
		return String.format(Base64.concat(118 - 15, ""), 
				encKeyString, encIVBytes == null ? Base64.concat(49 * 19, "") : BufferUtils.encodeHexString(encIVBytes));
	}
}
