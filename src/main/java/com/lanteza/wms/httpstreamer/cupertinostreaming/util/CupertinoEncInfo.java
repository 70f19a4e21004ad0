package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import java.nio.ByteBuffer;

// HLS encryption settings of a stream or chunk: method, key, key URL, IV and DRM details
public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfo, Cloneable
{
	public static final int ENCMETHOD_NONE = 0;
	public static final int ENCMETHOD_AES128 = 1;
	public static final int ENCMETHOD_SAMPLEAES = 2;
	/**
	 * Values 100 and 101 still appear as SAMPLE-AES in a playlist, as encMethodToString shows.
	 */
	public static final int ENCMETHOD_SAMPLEAES_DRM = 100;
	public static final int ENCMETHOD_PLAYREADY = 101;

	/**
	 * Written as the second byte of the serialize output.
	 */
	public static final int ENCRYPTIONTYPE = 1;
	/**
	 * First byte of the serialize output. The reader must accept the same value and layout.
	 */
	private static final int SERIALIZE_VERSION = 2;

	private int encMethod = ENCMETHOD_NONE;
	private short algorithm = 0;
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private boolean encKeyBinary = false;
	private String encUrl = null;
	private String licenseUrl = null;
	private String primaryUrl = null;
	private byte[] encIVBytes = null;
	private byte[] encRepeaterBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private boolean internal = false;
	/**
	 * Not serialized and not shared by clone; each copy starts with empty properties.
	 */
	private WMSProperties properties = new WMSProperties();

	public CupertinoEncInfo()
	{
	}

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public CupertinoEncInfo(short algorithm, String encKey, byte[] encKeyBytes, String encUrl, String licenseUrl, String primaryUrl, boolean encKeyBinary)
	{
		this(encKey, encKeyBytes, encUrl);
		this.algorithm = algorithm;
		this.licenseUrl = licenseUrl;
		this.primaryUrl = primaryUrl;
		this.encKeyBinary = encKeyBinary;
	}

	/**
	 * Shallow copy. The key, IV and repeater arrays and playReadyKeyInfo are shared with the
	 * original; only properties is new.
	 */
	public CupertinoEncInfo clone()
	{
		try
		{
			CupertinoEncInfo copy = (CupertinoEncInfo)super.clone();
			copy.properties = new WMSProperties();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String encMethodToString(int encMethod)
	{
		switch (encMethod)
		{
			case ENCMETHOD_AES128:
				return "AES-128";
			case ENCMETHOD_SAMPLEAES:
			case ENCMETHOD_SAMPLEAES_DRM:
			case ENCMETHOD_PLAYREADY:
				return "SAMPLE-AES";
		}
		return "NONE";
	}

	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		return encMethod != ENCMETHOD_NONE;
	}

	/**
	 * PlayReady is reported with its own header instead, and NONE with neither.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		return encMethod == ENCMETHOD_AES128 || encMethod == ENCMETHOD_SAMPLEAES || encMethod == ENCMETHOD_SAMPLEAES_DRM;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return encMethod == ENCMETHOD_PLAYREADY;
	}

	// a key with somewhere to fetch it, or a DRM method that carries its own
	public boolean isValid()
	{
		if (this.encMethod == ENCMETHOD_SAMPLEAES_DRM || this.encMethod == ENCMETHOD_PLAYREADY)
			return true;
		// The encKey string is not checked; only the raw key bytes and the URL count.
		return this.encKeyBytes != null && this.encUrl != null;
	}

	public void setEncMethodIfNotSet()
	{
		if (this.encMethod == ENCMETHOD_NONE)
			this.encMethod = ENCMETHOD_AES128;
	}

	public int getEncryptionType()
	{
		return ENCRYPTIONTYPE;
	}

	/**
	 * A 2 byte length prefix plus the bytes in the platform default charset. putStr uses the same
	 * encoding, so the size and the content agree.
	 */
	private static int strSize(String str)
	{
		return 2 + (str == null ? 0 : str.getBytes().length);
	}

	private static void putStr(ByteBuffer bb, String str)
	{
		putBytes(bb, str == null ? null : str.getBytes());
	}

	/**
	 * Null and empty both write length 0, so a reader cannot tell them apart.
	 */
	private static void putBytes(ByteBuffer bb, byte[] data)
	{
		bb.putShort((short)(data == null ? 0 : data.length));
		if (data != null)
			bb.put(data);
	}

	/**
	 * Must match serialize field for field. The 4 covers the version byte, the type byte and the
	 * binary-flag short; each 2 is a length prefix or the algorithm short. With every field null
	 * the total is 20 bytes. encMethod, the repeater bytes, the key format fields, the PlayReady
	 * header and internal are not stored.
	 */
	public int getSerializeSize()
	{
		int size = 4 + strSize(this.encKey) + strSize(this.encUrl) + 2 + (this.encKeyBytes == null ? 0 : this.encKeyBytes.length);
		size += 2 + strSize(this.licenseUrl) + strSize(this.primaryUrl) + 2 + (this.encIVBytes == null ? 0 : this.encIVBytes.length);
		// playReadyKeyInfo.serialize() runs here and again in serialize(), and both calls must
		// give the same length.
		size += 2 + (this.playReadyKeyInfo == null ? 0 : this.playReadyKeyInfo.serialize().length);
		return size;
	}

	// layout read back by DvrEncryptionInfoFactory.deserialize
	public byte[] serialize()
	{
		// Sized exactly. A field written here but not counted in getSerializeSize makes put throw
		// BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(getSerializeSize());
		bb.put((byte)SERIALIZE_VERSION);
		bb.put((byte)ENCRYPTIONTYPE);
		bb.putShort((short)(this.encKeyBinary ? 1 : 0));
		putStr(bb, this.encKey);
		putStr(bb, this.encUrl);
		putBytes(bb, this.encKeyBytes);
		bb.putShort(this.algorithm);
		putStr(bb, this.licenseUrl);
		putStr(bb, this.primaryUrl);
		putBytes(bb, this.encIVBytes);
		putBytes(bb, this.playReadyKeyInfo == null ? null : this.playReadyKeyInfo.serialize());
		return bb.array();
	}

	public int getEncMethod()
	{
		return this.encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKey()
	{
		return this.encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return this.encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return this.encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return this.encPlayReadyHeader;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return this.playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public boolean isInternal()
	{
		return this.internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
