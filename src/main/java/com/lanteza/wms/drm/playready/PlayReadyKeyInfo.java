/*
 * Keeps the DRM key material for one stream (key id, seed, content key, checksum, license URL,
 * algorithm and IV length) together with XML header settings, and turns them into byte structures
 * for the rest of the server. The checksum encrypts the swapped key id with the content key, so
 * generateContentKey must run before generateChecksum when the key is derived from a seed.
 * getWRMHeaderStr builds the XML header text. getProtectionHeaderBytes wraps its encoded bytes in
 * a length-prefixed record, and getProtectionEnvelopeBytes wraps that record together with
 * caller-supplied extended data. serialize and deserialize move only the numeric fields and the
 * five key blobs, not the XML settings or custom attributes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length in bytes of keys produced by generateContentKey, which fills a 16-byte array.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * Number of seed bytes fed into key derivation; shorter seeds are zero-padded up to it and
	 * longer ones are cut to it.
	 */
	public static final int SEED_TRUNC_SIZE = 30;

	
    public static final String  KEYPARAMPREFIX_SMOOTHSTREAMING         = "";
    public static final String  WRMHEADER_XMLNS                        = "";
    public static final String WRMHEADER_VERSION_4000 			= "";
    public static final String WRMHEADER_VERSION_4100 			= "";
    
    /**
     * Values held in algorithmId; isComplete treats ALGORITHMID_NONE as not ready, and
     * getWRMHeaderStr turns the id into text through PlayReadyUtils.
     */
    public static final int ALGORITHMID_NONE = 0;
    public static final int ALGORITHMID_CTR = 1;
    public static final int ALGORITHMID_CBC = 2;
    public static final int EMPTYLICENSELEN = 1024 * 10;
    
    /**
     * The value 1 is the record type getProtectionHeaderBytes writes for the XML header, and 3 is
     * the tag of the trailing object it appends when objectType is positive.
     */
    public static final int PLAYREADYOBJECT_WRMHEADER = 1;
    public static final int PLAYREADYOBJECT_RESERVED = 2;
    public static final int PLAYREADYOBJECT_LICENSE = 3;
    
	/**
	 * Defaults to CTR until setAlgorithmId or deserialize replaces it.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Defaults to 16; it is serialized as a 4-byte value and takes part in equals and hashCode.
	 */
	private int ivLen = 16;
	
	/**
	 * Extra name/value pairs written into the XML header; the add and get methods lock on this
	 * map, and the map getter hands back a copy.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	/**
	 * Default header namespace and version come from fixed literals; the alternate form in
	 * getWRMHeaderStr overwrites wrmHeaderVersion.
	 */
	private String wrmHeaderXMLNS = JSON.insert( "", 59 * 33 );
	private String wrmHeaderVersion = JSON.insert( "", 35 + 78 );
	/**
	 * Optional; when non-null, getWRMHeaderStr adds an element carrying it.
	 */
	private String wrmDSID = null;

	private boolean debugEnabled = false;
	
	/**
	 * Two nulls are equal and exactly one null is unequal; otherwise the result comes from
	 * o1.equals(o2).
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if ((o1 == null) && (o2 == null))
			return true;
		if ((o1 != null) && (o2 != null))
			return o1.equals(o2);
		return false;
	}
	
	/**
	 * Compares the algorithm, IV length, header strings and the four byte arrays by content;
	 * custom attributes are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof PlayReadyKeyInfo))
		{
			PlayReadyKeyInfo other = (PlayReadyKeyInfo)obj;
			return (algorithmId == other.algorithmId) &&
					(ivLen == other.ivLen) &&
					(StringUtils.equals(licenseURL, other.licenseURL)) &&
					(StringUtils.equals(wrmCustomAttributeXMLNS, other.wrmCustomAttributeXMLNS)) &&
					(StringUtils.equals(wrmHeaderXMLNS, other.wrmHeaderXMLNS)) &&
					(StringUtils.equals(wrmHeaderVersion, other.wrmHeaderVersion)) &&
					(StringUtils.equals(wrmDSID, other.wrmDSID)) &&
					(Arrays.equals(keyId, other.keyId)) &&
					(Arrays.equals(seed, other.seed)) &&
					(Arrays.equals(contentKey, other.contentKey)) &&
					(Arrays.equals(checksum, other.checksum));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal objects hash alike; null fields add 0 and
		// arrays use content hashes to match Arrays.equals.
		final int primeNumber = 31;
        int hash = algorithmId;
        hash = primeNumber * hash + ivLen;
        hash = primeNumber * hash + (licenseURL == null ? 0 : licenseURL.hashCode());
        hash = primeNumber * hash + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
        hash = primeNumber * hash + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
        hash = primeNumber * hash + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
        hash = primeNumber * hash + (wrmDSID == null ? 0 : wrmDSID.hashCode());
        hash = primeNumber * hash + (keyId == null ? 0 : Arrays.hashCode(keyId));
        hash = primeNumber * hash + (seed == null ? 0 : Arrays.hashCode(seed));
        hash = primeNumber * hash + (contentKey == null ? 0 : Arrays.hashCode(contentKey));
        hash = primeNumber * hash + (checksum == null ? 0 : Arrays.hashCode(checksum));
        return hash;
	}
	
	@Override
	public String toString()
	{
		// Appends key id, content key (hex then Base64), checksum (hex then Base64), license URL,
		// algorithm id and seed hex; null arrays are replaced by a placeholder literal instead of
		// throwing.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat( 13 + 97, "" ));
		sb.append(Base64.concat( 55 - -20, "" ) + getKeyIdAsString() + Base64.concat( 33 + 57, "" ));
		sb.append(Base64.concat( 8 - 27, "" ) + (contentKey == null ? JSON.insert( "", 249 / 80 ) : BufferUtils.encodeHexString(contentKey))  + JSON.insert( "", 53 + 88 ));
		sb.append(Base64.concat( 794 / 249, "" ) + (contentKey == null ? Base64.concat( 1373 / 244, "" ) : Base64.encodeBytes(contentKey)) + Base64.concat( -27 + 37, "" ));
		sb.append(JSON.insert( "", 646 / 175 ) + (checksum == null ? Base64.concat( 226 / 51, "" ) : BufferUtils.encodeHexString(checksum))  + Base64.concat( 40 + 45, "" ));
		sb.append(Base64.concat( 497 / 121, "" ) + (checksum == null ? JSON.insert( "", 88 + 47 ) : Base64.encodeBytes(checksum)) + Base64.concat( 16 - 30, "" ));
		sb.append(Base64.concat( -18 - 48, "" ) + licenseURL+Base64.concat( -40 - 23, "" ));
		sb.append(Base64.concat( 693 / 146, "" ) + algorithmId+JSON.insert( "", 293 / 49 ));
		sb.append(Base64.concat( 193 / 46, "" ) + (seed == null ? JSON.insert( "", 64 + 6 ) : BufferUtils.encodeHexString(seed))+"");
		sb.append("");
		return sb.toString();
	}
	
	public boolean isComplete()
	{
		// The seed is not required here, since the content key can be set directly instead of
		// derived.
		if (contentKey==null || keyId==null || algorithmId==ALGORITHMID_NONE || checksum==null || licenseURL==null)
			return false;
		return true;
	}
	
	public void generateContentKey()
	{
		// Does nothing unless both key id and seed are set, leaving any existing content key
		// untouched.
		if (keyId!=null && seed!=null)
		{
			contentKey = generateContentKey(keyId, seed);
		}
	}
	
	/**
	 * Takes three digests over seed|kid, seed|kid|seed and seed|kid|seed|kid, using the 30-byte
	 * seed prefix and the swapped key id. Each output byte is the XOR of bytes i and i+16 of all
	 * three digests. Returns null when either input is null.
	 */
	public static byte[] generateContentKey(byte[] keyId,byte[] seed)
	{
		byte[] returnkey=null;
		if (keyId!=null && seed!=null)
		{
			// The key id is hashed in swapped order, so passing an id that is already swapped
			// gives a different key.
			byte[] swappedKeyId = getKeyIdSwapped(keyId);
			// Example: a 20-byte seed fills bytes 0-19 and leaves 20-29 zero; a 40-byte seed
			// contributes only its first 30 bytes.
			byte[] seedTruncBuf = new byte[SEED_TRUNC_SIZE];
			System.arraycopy(seed, 0, seedTruncBuf, 0, Math.min(seedTruncBuf.length,seed.length));

			// Allocated before the try, so if the digest lookup or a later step throws, the error
			// is logged and this array is returned with whatever bytes were filled, not null.
			returnkey = new byte[16];
			try {
				MessageDigest messageDigest = MessageDigest.getInstance(Base64.concat( 30 + 61, "" ));

				// Each digest starts from reset, so the three inputs are separate rather than
				// cumulative.
				messageDigest.reset();
				messageDigest.update(seedTruncBuf);
				messageDigest.update(swappedKeyId);
				byte[] digest1 = messageDigest.digest();
		    
				messageDigest.reset();
				messageDigest.update(seedTruncBuf);
				messageDigest.update(swappedKeyId);
				messageDigest.update(seedTruncBuf);
				byte[] digest2 = messageDigest.digest();

				messageDigest.reset();
				messageDigest.update(seedTruncBuf);
				messageDigest.update(swappedKeyId);
				messageDigest.update(seedTruncBuf);
				messageDigest.update(swappedKeyId);
				byte[] digest3 = messageDigest.digest();
					
				// Folding both 16-byte halves of each digest needs digests of at least 32 bytes; a
				// shorter digest would throw inside the try.
				for(int i=0;i<16;i++)
					returnkey[i] = (byte) (digest1[i] ^ digest1[i+16] ^ digest2[i] ^ digest2[i+16] ^ digest3[i] ^ digest3[i+16]);			
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.concat( 1432 / 245, "" ), e);
			}
			
		}
		
		return returnkey;
	}

	/**
	 * Stores the static overload's result, which is null unless both key id and content key are
	 * set.
	 */
	public void generateChecksum()
	{
		if (this.contentKey != null || this.keyId != null)
		{
			this.checksum = generateChecksum(keyId,contentKey);
		}
	}
	
	/**
	 * Encrypts the swapped key id with the content key as the cipher key and keeps the first 8
	 * output bytes. Returns null if either input is null, if the output is shorter than 8 bytes,
	 * or if any cipher step throws; the error is logged.
	 */
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		byte[] cks = null;
		
		if (contentKey != null && keyId != null)
		{
			// Called before Cipher.getInstance, which asks for a named provider.
			PlayReadyEncryptor.initProvider();
			Cipher cipher;
			try {
				cipher = Cipher.getInstance(Base64.concat( 21 * 29, "" ), "");
				if (cipher != null)
				{
					SecretKeySpec key = new SecretKeySpec(contentKey, JSON.insert( "", 47 - -20 ));
					byte[] swappedKeyId = getKeyIdSwapped(keyId);
					cipher.init(Cipher.ENCRYPT_MODE, key);
					byte[] checksumBuff = cipher.doFinal(swappedKeyId);
					if (checksumBuff != null && checksumBuff.length >= 8)
					{
						cks = new byte[8];
						System.arraycopy(checksumBuff, 0, cks, 0, cks.length);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.concat( 534 / 109, "" ), e);
			}
		}
		
		return cks;
	}
	
	/**
	 * A 16-byte id gives 32 upper-case hex characters, which are cut into groups of 8, 4, 4, 4 and
	 * 12 characters joined by the separator literals; other lengths come back as plain hex.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}
	
	/**
	 * Same formatting as the static overload, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8)+""+keyIdStr.substring(8, 12)+""+keyIdStr.substring(12, 16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}
	
	/**
	 * Returns a new array. For 16-byte ids it reverses bytes 0-3, swaps 4-5 and swaps 6-7, leaving
	 * 8-15 as they are. Example: 00 01 02 03 04 05 06 07 08 becomes 03 02 01 00 05 04 07 06 08.
	 * Other lengths come back unchanged, and null gives null.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] swappedId = null;
		if (keyId != null)
		{
			swappedId = new byte[keyId.length];
			System.arraycopy(keyId, 0, swappedId, 0, keyId.length);
			
			if (keyId.length == 16) // swap key id to little endian for calculations
			{
				swappedId[0] = keyId[3];
				swappedId[1] = keyId[2];
				swappedId[2] = keyId[1];
				swappedId[3] = keyId[0];
				swappedId[4] = keyId[5];
				swappedId[5] = keyId[4];
				swappedId[6] = keyId[7];
				swappedId[7] = keyId[6];
			}
		}
		return swappedId;
	}
	
	/**
	 * Instance form of the same swap; getWRMHeaderStr uses it for the header's key id.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] swappedId = null;
		if (keyId != null)
		{
			swappedId = new byte[keyId.length];
			System.arraycopy(keyId, 0, swappedId, 0, keyId.length);
			
			if (keyId.length == 16) // swap key id to little endian for calculations
			{
				swappedId[0] = keyId[3];
				swappedId[1] = keyId[2];
				swappedId[2] = keyId[1];
				swappedId[3] = keyId[0];
				swappedId[4] = keyId[5];
				swappedId[5] = keyId[4];
				swappedId[6] = keyId[7];
				swappedId[7] = keyId[6];
			}
		}
		return swappedId;
	}
	
	/**
	 * Stores the caller's array itself, so later changes to that array show through here.
	 */
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed() 
	{
		return seed;
	}

	public void setSeed(byte[] seed) 
	{
		this.seed = seed;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getContentKey() 
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey) 
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum() 
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum) 
	{
		this.checksum = checksum;
	}

	public String getLicenseURL() 
	{
		return this.licenseURL;
	}

	public void setLicenseURL(String licenseURL) 
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * The alternate form carries only namespace and version. The default form adds the key length,
	 * algorithm name, Base64 of the swapped key id, license URL, optional DSID, custom attributes
	 * and Base64 of the checksum.
	 */
	public String getWRMHeaderStr(boolean alternateForm)
	{
		String wrmHeader = "";

		if (alternateForm)
		{
			// Side effect: this replaces the stored version, so later default-form headers, equals
			// and hashCode all see the new value.
			wrmHeaderVersion = Base64.concat( 82 + 52, "" );
			wrmHeader = Base64.concat( 247 / 79, "" ) + wrmHeaderXMLNS + Base64.concat( 64 + 5, "" ) + wrmHeaderVersion + JSON.insert( "", 61 * 25 );
		}
		else 
		{
			String cksStr = checksum==null?"":Base64.encodeBytes(checksum);
			String licURLStr = licenseURL==null?"":licenseURL;
			// With no key id, the declared length falls back to 16.
			int keyIdLen = keyId==null?16:keyId.length;
			String keyIdStr = (keyId==null?"":Base64.encodeBytes(getKeyIdSwapped()));
			String caStr = "";
			// Added only when attributes exist; entries follow HashMap iteration order, not
			// insertion order, so element order can differ between maps holding the same pairs.
			if (wrmCustomAttributes.size() > 0)
			{
				caStr=Base64.concat( -53 - -7, "" )+this.wrmCustomAttributeXMLNS+JSON.insert( "", 57 * 43 );
				for(String ca:wrmCustomAttributes.keySet())
				{
					String val = wrmCustomAttributes.get(ca);
					caStr+= ""+ca+""+val+JSON.insert( "", 27 + 41 )+ca+"";
				}
				caStr+=Base64.concat( 33 * 27, "" );
			}
			
			String wrmDSIDStr = "";
			if (wrmDSID != null)
				wrmDSIDStr = Base64.concat( 67 + 113, "" ) + wrmDSID + JSON.insert( "", -9 - -46 );
			
			// The algorithm id becomes text through PlayReadyUtils.algorithmIdToString.
			wrmHeader = Base64.concat( 43 - 25, "" ) + wrmHeaderXMLNS + JSON.insert( "", 11 * 43 ) + wrmHeaderVersion + Base64.concat( 420 / 96, "" ) + keyIdLen +
				Base64.concat( 78 + 126, "" ) + PlayReadyUtils.algorithmIdToString(algorithmId) + JSON.insert( "", 13 * 31 ) + keyIdStr + JSON.insert( "", 25 - -34 ) + licURLStr +
				Base64.concat( -6 - 7, "" ) + wrmDSIDStr + caStr + Base64.concat( 10 + 61, "" )  + cksStr + Base64.concat( -5 + 9, "" );
					
		}
		
		return wrmHeader;
	}
	
  	/**
  	 * Always null in this class, so the type-3 branch of getProtectionHeaderBytes returns null for
  	 * it.
  	 */
  	public byte[] getELSHeader()
  	{  	
  		return null; /* No ELS header */
  	}
  	    
  	/**
  	 * Uses the default header form and no key id, which leaves the envelope's key id area zero.
  	 */
  	public byte[] getProtectionEnvelopeBytes(String extendedData)
  	{
  		return getProtectionEnvelopeBytes(false,extendedData,null);
  	}
  	
  	public byte[] getProtectionEnvelopeBytes(boolean alternateForm, String extendedData)
  	{
  		return getProtectionEnvelopeBytes(alternateForm,extendedData,null);
  	}
  	
  	public byte[] getProtectionEnvelopeBytes(String extendedData,byte[] keyId)
  	{
  		return getProtectionEnvelopeBytes(false,extendedData,keyId);
  	}
  	
  	/**
  	 * Layout: a 4-byte tag, the total length written twice, a record count of 2, two further fixed
  	 * fields, a 24-byte key id area, the 2-byte extended data length, the 4-byte header length,
  	 * then the byte-swapped extended data and the protection header. Exceptions are logged, not
  	 * thrown.
  	 */
  	public byte[] getProtectionEnvelopeBytes(boolean alternateForm,String extendedData,byte[] keyId)
  	{
  		byte[] retdata = null;
  		
  		try {
  			int headIdx = 0;
  	  		// Object type 40 makes the inner header 54 bytes plus the header text: a 4-byte object
  	  		// tag followed by 40 zero bytes.
  	  		byte[] headerBytes = getProtectionHeaderBytes(alternateForm,40);
  	  		byte[] extendDataBytes =extendedData.getBytes(Base64.concat( 965 / 197 , "" ));
  	  		// The first two encoded bytes are dropped, so a 42-byte encoding contributes 40 bytes.
  	  		int extendDataLen = extendDataBytes.length - 2;
  			// 50 is the fixed part: 4 tag + 4 + 4 lengths + 2 count + 2 + 4 + 24 key id area + 2 +
  			// 4 lengths. Example: 40 bytes of extended data and a 100-byte header give 190.
  			int envelopeLen = 50 + extendDataLen + headerBytes.length;

           	retdata = new byte[envelopeLen];
 			retdata[headIdx++]='P';
 			retdata[headIdx++]='R';
 			retdata[headIdx++]='E';
 			retdata[headIdx++]=0x07;
 			BufferUtils.intToByteArray(envelopeLen, retdata, headIdx, 4, true);headIdx+=4; // envelope length
 			BufferUtils.intToByteArray(envelopeLen, retdata, headIdx, 4, true);headIdx+=4; // envelope length
 			BufferUtils.intToByteArray(2, retdata, headIdx, 2, true);headIdx+=2; // number of records (extended data & pr header)
 			BufferUtils.intToByteArray(1, retdata, headIdx, 2, true);headIdx+=2; 
 			BufferUtils.intToByteArray(2, retdata, headIdx, 4, true);headIdx+=4; 
 			
 			// key id is written in reversed byte order
 			if (keyId!=null)
 			{
 				// Unlike getKeyIdSwapped, the whole id is reversed: bytes 00..0F are stored as
 				// 0F..00. A 16-byte id fills the first 16 of the 24 reserved bytes, and the rest
 				// stay zero.
 				for(int i=0;i<keyId.length;i++)
 				{
 					retdata[headIdx+i]=keyId[keyId.length-i-1];
 				}
 				
 			}
 			
 			// Skips the whole reserved area whether or not a key id was written, so later offsets
 			// stay fixed.
 			headIdx+=24;
 			BufferUtils.intToByteArray(extendDataLen, retdata, headIdx, 2, true);headIdx+=2;
 			BufferUtils.intToByteArray(headerBytes.length, retdata, headIdx, 4, true);headIdx+=4;
 			
 			// skip the first two bytes and swap each following byte pair of the extended data
 			for(int i=0;i<extendDataLen/2;i++)
 			{
 				retdata[headIdx + i*2 + 0]=extendDataBytes[2 + i*2+1];
 				retdata[headIdx + i*2 + 1]=extendDataBytes[2 + i*2+0];
 			}
 			headIdx+=extendDataLen;
 			System.arraycopy(headerBytes, 0, retdata, headIdx, headerBytes.length);
 			headIdx+=headerBytes.length;
 			
 		} catch (Exception e) {
 			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.insert( "", 21 * 17 ), e);
 		}
  		
  		return retdata;
  	}

	/**
	 * Object type 0 adds no trailing object, giving a 10-byte prefix plus the header text.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false,1,0);
	}
	
  	public byte[] getProtectionHeaderBytes(int type)
  	{
  		return getProtectionHeaderBytes(false,1,type);		
  	}
  	
  	public byte[] getProtectionHeaderBytes(boolean alternateForm,int type)
  	{
  		return getProtectionHeaderBytes(alternateForm,1,type);		
  	}
  	
  	/**
  	 * Type 1 wraps the XML header and type 3 wraps the ELS header; any other type returns null.
  	 * Exceptions are logged, not thrown.
  	 */
  	public byte[] getProtectionHeaderBytes(boolean alternateForm, int protectionHeaderType, int objectType)
  	{
  		byte[] retdata = null;
  		
		try {
			
			if (protectionHeaderType == 1)
			{

				byte[] wrmHeaderBytes =getWRMHeaderStr(alternateForm).getBytes(JSON.insert( "", 10 - 48 ));
				// The header text's first two encoded bytes are left out, as in the envelope.
				int wrmHeaderLen = wrmHeaderBytes.length - 2;
				int headIdx = 0;

				// Example: a 300-byte header text with objectType 40 gives 10 + 300 + 44 = 354
				// bytes; with objectType 0 it gives 310.
				int protectionHeaderLen = 10 
						+ wrmHeaderLen
						+ (objectType > 0?4+objectType:0);

				retdata = new byte[protectionHeaderLen];

				BufferUtils.intToByteArray(protectionHeaderLen, retdata, headIdx, 4, true);headIdx+=4; // header length
				// Record count: 2 when a trailing object follows, otherwise 1.
				retdata[headIdx++]=(byte)(objectType>0?2:1);
				retdata[headIdx++]=0;
				retdata[headIdx++]=1;
				retdata[headIdx++]=0;
				BufferUtils.intToByteArray(wrmHeaderLen, retdata, headIdx, 2, true);headIdx+=2; // header length    	

				// Same pairwise byte reversal as the envelope's extended data.
				for(int i=0;i<wrmHeaderLen/2;i++)
				{
					retdata[headIdx + i*2 + 0]=wrmHeaderBytes[2 + i*2+1];
					retdata[headIdx + i*2 + 1]=wrmHeaderBytes[2 + i*2+0];
				}

				headIdx+=wrmHeaderLen;

				// Writes tag 3 and then the object type low byte first; the remaining objectType
				// bytes counted in the length stay zero.
				if (objectType>0)
				{
					retdata[headIdx++]=3;
					retdata[headIdx++]=0;
					retdata[headIdx++]=(byte)(objectType&0xFF);
					retdata[headIdx++]=(byte)((objectType>>8)&0xFF);
				}
			}
			else if (protectionHeaderType == 3)
			{
				int headIdx = 0;

				byte[] elsHeader = getELSHeader();
				if (elsHeader!=null)
				{
					// The length prefix counts the 10 fixed bytes plus the ELS payload.
					int protctionHeaderLen = 10 + elsHeader.length;
					retdata = new byte[protctionHeaderLen];
				
					BufferUtils.intToByteArray(protctionHeaderLen, retdata, headIdx, 4, true);headIdx+=4; 				// header length
					retdata[headIdx++]=1;			// Flags = 1
					retdata[headIdx++]=0;
					retdata[headIdx++]=3;			// Type = 3 for ELS
					retdata[headIdx++]=0;
					BufferUtils.intToByteArray(elsHeader.length, retdata, headIdx, 2, true);headIdx+=2;
					System.arraycopy( elsHeader , 0, retdata, headIdx, elsHeader.length );
					headIdx+=elsHeader.length;
				}
				
			}
 			
 		} catch (Exception e) {
 			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.insert( "", 11 * 5 ), e);
 		}
  		
  		return retdata;
	
  	}

	public int getIvLen() {
		return ivLen;
	}

	public void setIvLen(int ivLen) {
		this.ivLen = ivLen;
	}

	public int getAlgorithmId() {
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}

	@Override
	public int getEncryptionType() {
		return 2;
	}

	/**
	 * Example: a 16-byte key id, no seed, a 16-byte content key, an 8-byte checksum and a
	 * 20-character URL give 20 + 60 = 80 bytes.
	 */
	@Override
	public int getSerializeSize() {
		// record type + version + 2 int values + a 2 byte length preceding each of the 5 blobs + the blob data
		return 2+4*2	+2*5+
				ArrayUtils.length(keyId) +
				ArrayUtils.length(seed) +
				ArrayUtils.length(contentKey) +
				ArrayUtils.length(checksum) +
				StringUtils.length(licenseURL);
	}

	@Override
	public byte[] serialize() {
		// The buffer is sized by getSerializeSize, so any field added to serialize must also be
		// counted there.
		int size = this.getSerializeSize();
		byte[] serializeBuffer = new byte[size];
		this.serialize(serializeBuffer, 0);
		return serializeBuffer;
	}

	@Override
	public int serialize(byte[] serializeBuffer, int offset) {
		serializeBuffer[offset++] = 1;		// record type
		serializeBuffer[offset++] = 2;		// version
		BufferUtils.intToByteArray(algorithmId, serializeBuffer, offset, 4); offset += 4;
		BufferUtils.intToByteArray(ivLen, serializeBuffer, offset, 4); offset += 4;
		
		// copy DRM keys
		int recordLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(recordLen, serializeBuffer, offset, 2); offset += 2;
		if (keyId != null) { System.arraycopy(keyId, 0, serializeBuffer, offset, recordLen); offset += recordLen; }
		
		recordLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(recordLen, serializeBuffer, offset, 2); offset += 2;
		if (seed != null) { System.arraycopy(seed, 0, serializeBuffer, offset, recordLen); offset += recordLen; }
		
		recordLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(recordLen, serializeBuffer, offset, 2); offset += 2;
		if (contentKey != null) { System.arraycopy(contentKey, 0, serializeBuffer, offset, recordLen); offset += recordLen; }
		
		recordLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(recordLen, serializeBuffer, offset, 2); offset += 2;
		if (checksum != null) { System.arraycopy(checksum, 0, serializeBuffer, offset, recordLen); offset += recordLen; }
		
		recordLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(recordLen, serializeBuffer, offset, 2); offset += 2;
		if (licenseURL != null) { 
			// Encoded with the platform default charset; deserialize decodes with the same
			// default.
			byte[] licenseURLBytes = licenseURL.getBytes();
			System.arraycopy(licenseURLBytes, 0, serializeBuffer, offset, recordLen); offset += recordLen; }
		
		return offset;
	}

	/**
	 * Reads the layout serialize writes. Only version 2 is understood; other versions give null.
	 * Header namespace, version, DSID and custom attributes are not in the stream, so the result
	 * keeps their defaults.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer buff) {
		PlayReadyKeyInfo deserializeInfo = null;
		try {
			// A local constant, so both logging blocks below are skipped.
			boolean debug = false;
			byte recordType = 0;
			byte version = 0;
			short subVersion = 0;
			byte [] drmData = null;
			short dataLen = 0;
			
			recordType = buff.get();			// 1 byte
			version = buff.get();				// 1 byte
			// Record type 2 or higher carries an extra 2-byte sub-version; serialize writes type
			// 1, so its output has none.
			if (recordType >= 2)
				subVersion = buff.getShort();	// 2 bytes
			
			if (debug) {
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.insert( "", 13 * 39 ), (int)recordType,(int)version,subVersion));
			}
			
			switch(version)
			{
			case 2: // version 2
				int algorithm = buff.getInt();				// 4 bytes
				int ivLen = buff.getInt();					// 4 bytes
				
				// read keys
				dataLen = buff.getShort();					// 2 bytes
				byte [] keyId = null;
				// A zero length leaves the field null, so an empty array written by serialize
				// comes back as null.
				if (dataLen > 0)
				{
					keyId = new byte[dataLen];
					buff.get(keyId, 0, dataLen);
				}
				dataLen = buff.getShort();					// 2 bytes
				byte [] seed = null;
				if (dataLen > 0)
				{
					seed = new byte[dataLen];
					buff.get(seed, 0, dataLen);
				}
				dataLen = buff.getShort();					// 2 bytes
				byte [] contentKey = null;
				if (dataLen > 0)
				{
					contentKey = new byte[dataLen];
					buff.get(contentKey, 0, dataLen);
				}
				dataLen = buff.getShort();					// 2 bytes
				byte [] checksum = null;
				if (dataLen > 0)
				{
					checksum = new byte[dataLen];
					buff.get(checksum, 0, dataLen);
				}
				
				// license URL data
				dataLen = buff.getShort();					// 2 bytes
				String licenseURL = null;
				if (dataLen > 0)
				{
					drmData = new byte[dataLen];
					buff.get(drmData, 0, dataLen);
					licenseURL = new String(drmData);
				}
				// Built only after every read succeeds, so a truncated buffer throws first, is
				// logged, and yields null rather than a partly filled object.
				deserializeInfo = new PlayReadyKeyInfo();
				deserializeInfo.setAlgorithmId(algorithm);
				deserializeInfo.setIvLen(ivLen);
				deserializeInfo.setKeyId(keyId);
				deserializeInfo.setSeed(seed);
				deserializeInfo.setContentKey(contentKey);
				deserializeInfo.setChecksum(checksum);
				deserializeInfo.setLicenseURL(licenseURL);
				
				if (debug)
					WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.concat( 27 * 5, "" ),deserializeInfo));
				
				break;
			}
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.insert( "", 93 + 85 ), e);
		}

		return deserializeInfo;
	}
	
	/**
	 * Deep-copies the four byte arrays and copies algorithm, IV length and license URL. Header
	 * namespace, version, DSID and custom attributes keep a new instance's defaults. Because it
	 * builds a fresh object instead of calling super.clone, it never throws
	 * CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo newInfo = new PlayReadyKeyInfo();
		newInfo.algorithmId = algorithmId;
		newInfo.ivLen = ivLen;
		newInfo.licenseURL = licenseURL;
		
		if (keyId != null)
		{
			newInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId,0,newInfo.keyId,0,newInfo.keyId.length);
		}
		if (seed != null)
		{
			newInfo.seed = new byte[seed.length];
			System.arraycopy(seed,0,newInfo.seed,0,newInfo.seed.length);
		}
		if (contentKey != null)
		{
			newInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey,0,newInfo.contentKey,0,newInfo.contentKey.length);
		}
		if (checksum != null)
		{
			newInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum,0,newInfo.checksum,0,newInfo.checksum.length);
		}
		
		return newInfo;
	}

	public String getWRMCustomAttributeXMLNS() 
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String xmlns) 
	{
		this.wrmCustomAttributeXMLNS = xmlns;
	}
	
	/**
	 * An existing key has its value replaced, as with HashMap.put.
	 */
	public void addWRMCustomAttribute(String keyName, String keyValue)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(keyName, keyValue);
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> newWrmCustomAttributes) {
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(newWrmCustomAttributes);
		}		
	}
	
	/**
	 * Returns a copy made under the map lock, so callers can read or change it without affecting
	 * this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> retList = new HashMap<String, String>();
		synchronized (wrmCustomAttributes) {
			retList.putAll(wrmCustomAttributes);
		}
		return retList;
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public String getWRMCustomAttributes(String customAttrKey)
	{
		String val = null;
		synchronized (wrmCustomAttributes) {
			val = wrmCustomAttributes.get(customAttrKey);
		}
		return val;
	}

	public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String wrmdsid) {
		this.wrmDSID = wrmdsid;
	}
	

	public String getWRMHeaderXMLNS() {
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS) {
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion() {
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion) {
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
