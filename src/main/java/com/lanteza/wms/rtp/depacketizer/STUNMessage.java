/*
 * Builds, serializes, parses and checks STUN messages. Each message has a 20-byte header (10-bit
 * type, body length, magic cookie, 12-byte transaction id) followed by STUNMessageAttribute
 * entries. The attribute list is guarded by lock, and getAttributes hands out a copy. The
 * integrity and fingerprint helpers compute their value over the serialize() output at the moment
 * they are called, with the length field raised to count the attribute being added. They must
 * therefore be called after every other attribute, with the fingerprint last. The static methods
 * work directly on received buffers: isSTUNMessage checks framing, parseSTUNMessage builds an
 * object, and isSTUNMessageValid recomputes integrity and fingerprint values.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
	private static final Class<STUNMessage> loggerClass = STUNMessage.class;
	
	public static final int STUN_BINDING_REQUEST = 0x0001;
	public static final int STUN_BINDING_INDICATION = 0x0011;
	public static final int STUN_BINDING_RESPONSE = 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;

	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000a;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xff00;

	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802a;

	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	public static final int MAGIC_COOKIE = 0x2112A442;

	public static final String HMAC_SHA1_ALGORITHM = "";

	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;

	public static final int ADDRESS_FAMILY_IPV4 = 0x01;
	public static final int ADDRESS_FAMILY_IPV6 = 0x02;

	public static final int ICE_TYPE_PREFERENCE_PRFLX     = 110;

	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	/**
	 * Guards attributes; Java monitors are reentrant, so serialize can call getLength while
	 * already holding it.
	 */
	protected Object lock = new Object();
	
	protected int msgType = 0;
	protected byte[] transactionId = null;
	
	protected SecureRandom rnd = new SecureRandom();

	public STUNMessage()
	{
		ensureTransactionId();
	}

	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		ensureTransactionId();
	}

	/**
	 * A supplied transaction id is copied into a fresh 12-byte array, truncated if longer; an
	 * 8-byte id leaves the last 4 bytes zero. A null id gets a random one from
	 * ensureTransactionId.
	 */
	public STUNMessage(int msgType, byte[] transactionId)
	{
		this.msgType = msgType;
		if (transactionId != null)
		{
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length,transactionId.length));
		}
		ensureTransactionId();
	}
	
	
	private final void ensureTransactionId()
	{
		if (transactionId == null)
		{
			// random
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}
	}
	
	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> attrs = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			attrs.addAll(attributes);
		}
		return attrs;
	}
	
	/**
	 * Header plus the serialized size of each attribute as reported by the attribute itself;
	 * serialize sizes its output array from this.
	 */
	public int getLength()
	{
		int len = STUNMessage.HEADER_SIZE;
		synchronized(lock)
		{
			for(STUNMessageAttribute attr : attributes)
			{
				len += attr.getLength();
			}
		}
		return len;
	}

	public byte[] serialize()
	{
		byte[] result = null;
		
		try
		{
			synchronized(lock)
			{
				result = new byte[getLength()];
				int offset = 0;
				// Only the low 10 bits of the type are written. The length field excludes the
				// 20-byte header.
				BufferUtils.intToByteArray(msgType & 1023, result, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(result.length - STUNMessage.HEADER_SIZE, result, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(MAGIC_COOKIE, result, offset, 4);
				offset += 4;
				System.arraycopy(transactionId, 0, result, offset, transactionId.length);
				offset += transactionId.length;
				
				for(STUNMessageAttribute attr : attributes)
				{
					offset = attr.serialize(result, offset);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.insert("", 709 / 138), e);
		}
		
		return result;
	}

	public void addAttribute(int type, byte[] value)
	{
		STUNMessageAttribute attr = new STUNMessageAttribute(type, value);
		synchronized(lock)
		{
			attributes.add(attr);
		}
	}

	public void addAttribute(int type)
	{
		STUNMessageAttribute attr = new STUNMessageAttribute(type);
		synchronized(lock)
		{
			attributes.add(attr);
		}
	}

	public void addAttributeMessageIntegrity(byte[] key)
	{
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(key, Base64.concat(473 / 114, ""));
			Mac mac = Mac.getInstance(JSON.insert("", 1168 / 228));
			mac.init(signingKey);

			// The MAC covers the message as serialized so far, with the length field raised by 24
			// so the signed header already counts the integrity attribute appended afterwards.
			// Example: a body of 8 bytes is signed with length 32.
			byte[] bytes = serialize();
			
			int msgLen = BufferUtils.byteArrayToInt(bytes, 2, 2);
			msgLen+=HEADER_SIZE+4;

			BufferUtils.intToByteArray(msgLen, bytes, 2, 2);
			
			byte[] value = mac.doFinal(bytes);
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, value);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.concat(1 - -60, ""), e);
		}

		
	}

	public void addAttributeFingerprint()
	{
		try
		{
			// The length grows by 8, a 4-byte attribute header plus the 4-byte CRC value. The
			// CRC32 of the whole message so far is XORed with STUN_FINGERPRINT_XOR_VALUE and
			// stored in 4 bytes.
			byte[] bytes = serialize();
			
			int msgLen = BufferUtils.byteArrayToInt(bytes, 2, 2);
			msgLen+=8;
			BufferUtils.intToByteArray(msgLen, bytes, 2, 2);
			
			CRC32 crc32 = new CRC32();
			crc32.update(bytes);
			long crc = crc32.getValue();
			byte[] value = new byte[4];
			crc ^= STUN_FINGERPRINT_XOR_VALUE;
			BufferUtils.longToByteArray(crc, value, 0, value.length);
			addAttribute(STUN_ATTR_FINGERPRINT, value);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.insert("", 585 / 194), e);
		}
		
	}

	public void addAttributeUsername(String username)
	{
		try
		{
			// String.getBytes() uses the platform default charset.
			byte[] value = username.getBytes();
			addAttribute(STUN_ATTR_USERNAME, value);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.concat(87 + 101, ""), e);
		}
		
	}

	public void addAttributeICEControlled(byte[] value)
	{
		try
		{
			addAttribute(STUN_ATTR_ICE_CONTROLLED, value);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.insert("", 45 - -42), e);
		}

	}

	public void addAttributePriority(int priority)
	{
		try
		{
			// Keeps the low 24 bits and forces the top byte to the type preference 110. Example:
			// 0x12345678 becomes 0x6E345678.
			priority &= 0x00ffffff;
			priority |= ICE_TYPE_PREFERENCE_PRFLX<<24;
			addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray(priority));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.insert("", -15 - -23), e);
		}
	}

	public void addAttributeMappedAddress(SocketAddress socketAddress, boolean isXor)
	{
		try
		{
			// Addresses that are not InetSocketAddress are ignored silently, as are those without
			// raw address bytes; the family is IPv6 whenever the raw address is longer than 4
			// bytes.
			if (!(socketAddress instanceof InetSocketAddress))
				return;
			
			InetSocketAddress inetAddress = (InetSocketAddress) socketAddress;
			InetAddress addr = inetAddress.getAddress();
			byte[] addrBytes = addr.getAddress(); // network byte order
			int port = inetAddress.getPort();
			if (addrBytes == null)
				return;
			
			int addressFamily = STUNMessage.ADDRESS_FAMILY_IPV4;
			if (addrBytes.length>4)
				addressFamily = STUNMessage.ADDRESS_FAMILY_IPV6;
			
			int addrLen = 4;
			switch(addressFamily)
			{
				case STUNMessage.ADDRESS_FAMILY_IPV6:
					addrLen = 16;
					break;
			}

			// The value layout is a 2-byte family, then a 2-byte port, then 4 or 16 address bytes.
			byte[] attrBytes = new byte[4+addrLen];
			int soffset = 0;
			
			if (isXor)
			{
				// The XOR form masks the port with the cookie's top 16 bits, 0x2112; port 5000
				// (0x1388) is written as 0x329A.
				port = port^(MAGIC_COOKIE>>16);
				byte[] magicCookieBytes = BufferUtils.intToByteArray(MAGIC_COOKIE);
				
				switch(addressFamily)
				{
					case STUNMessage.ADDRESS_FAMILY_IPV4:
					{
						for(int i=0; i<Math.min(magicCookieBytes.length, addrBytes.length); i++)
							addrBytes[i] = (byte)((int)addrBytes[i]^((int)magicCookieBytes[i]));
						break;
					}
						
					case STUNMessage.ADDRESS_FAMILY_IPV6:
					{
						// first 4 bytes with the magic cookie, the rest with the transaction id
						int j=0;
						for(j=0; j<Math.min(magicCookieBytes.length, addrBytes.length); j++)
							addrBytes[j] = (byte)((int)addrBytes[j]^((int)magicCookieBytes[j]));
						int k = 0;
						// For IPv6 the remaining 12 bytes are XORed with the transaction id, so
						// the id must be final before this attribute is added.
						while(j<addrBytes.length && k<transactionId.length)
						{
							addrBytes[j] = (byte)((int)addrBytes[j]^((int)transactionId[k]));
							j++;
							k++;
						}
						break;
					}
				}

			}
			
			BufferUtils.intToByteArray(addressFamily, attrBytes, soffset, 2);
			soffset+=2;
			BufferUtils.intToByteArray(port, attrBytes, soffset, 2);
			soffset+=2;
			System.arraycopy(addrBytes, 0, attrBytes, soffset, Math.min(addrBytes.length,addrLen));

			if (isXor)
				addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, attrBytes);
			else
				addAttribute(STUN_ATTR_MAPPED_ADDRESS, attrBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.concat(60 + 38, ""), e);
		}
		
	}

	
	public static boolean isSTUNMessage(byte[] buf, int offset, int len)
	{
		boolean res = false;
		do
		{
			// A buffer counts as STUN only if it holds at least a header, bytes 4 to 7 equal the
			// magic cookie in network order, and len equals the length field plus 20 exactly.
			if (len < STUNMessage.HEADER_SIZE)
			{	
				// too small
				return res;
			}
			if ( ((buf[offset+4] & 0xff) != 0x21) || ((buf[offset+5] & 0xff) != 0x12) || ((buf[offset+6] & 0xff) != 0xa4) || ((buf[offset+7] & 0xff) != 0x42))
			{	
				// not stun
				return res;
			}
			int packetLen = BufferUtils.byteArrayToInt(buf, offset + 2, 2);
			if (len != packetLen+STUNMessage.HEADER_SIZE)
			{	
				// length mismatch
				return res;
			}

			res = true;	
		}
		while(false);

		return res;
	}
	
	public static STUNMessage parseSTUNMessage(byte[] buf, int offset, int len)
	{
		// Only len limits the walk: the header length field and the cookie are not checked here,
		// and bytes 8 to 19 become the transaction id.
		if (len < STUNMessage.HEADER_SIZE)
			return null;

		int msgId = BufferUtils.byteArrayToInt(buf, offset, 2)&1023;
		byte[] transaction = new byte[STUNMessage.TRANSACTIONID_SIZE];
		System.arraycopy(buf, offset + 8, transaction, 0, transaction.length);
		STUNMessage message = new STUNMessage(msgId, transaction);
		int pos = STUNMessage.HEADER_SIZE;
		while(pos+4<=len)
		{
			int attrType = BufferUtils.byteArrayToInt(buf, offset+pos,2);
			pos +=2;
			int attrLen = BufferUtils.byteArrayToInt(buf, offset+pos, 2);
			pos += 2;
			// An attribute whose declared value runs past len ends parsing, keeping the attributes
			// read so far. A zero-length attribute is stored with a null value.
			if (pos+attrLen > len)
				break;
			
			byte[] attrValue = null;
			if (attrLen>0)
			{
				attrValue = new byte[attrLen];
				System.arraycopy(buf, offset + pos, attrValue, 0, attrValue.length);
			}
			message.addAttribute(attrType, attrValue);
			pos += (attrLen + 3) & ~3; // value padded to a multiple of 4 bytes
		}
		return message;
	}

	/**
	 * Starts as valid and becomes false on any integrity or fingerprint mismatch or MAC error; a
	 * message carrying neither attribute is reported valid. usernamePassword is the MAC key in
	 * default-charset bytes and must be non-null whenever an integrity attribute is present.
	 */
	public static boolean isSTUNMessageValid(byte[] buf, int offset, int len, String usernamePassword)
	{
		boolean res = true;
		
		int pos = STUNMessage.HEADER_SIZE;
		while(pos+4<=len)
		{
			int attrType = BufferUtils.byteArrayToInt(buf, offset + pos, 2);
			pos += 2;
			int attrLen = BufferUtils.byteArrayToInt(buf, offset+pos, 2);
			pos += 2;
			if (pos+attrLen > len)
				break;
			byte[] attrValue = new byte[attrLen];
			System.arraycopy(buf, offset + pos, attrValue, 0, attrValue.length);

			if (attrType == STUNMessage.STUN_ATTR_MESSAGE_INTEGRITY)
			{
				byte[] usernamePasswordBytes = usernamePassword.getBytes();
				try
				{
					SecretKeySpec signingKey = new SecretKeySpec(usernamePasswordBytes, Base64.concat(4 - 14, ""));
					Mac mac = Mac.getInstance(Base64.concat(816 / 132, ""));
					mac.init(signingKey);
					
					// The MAC input runs from the message start up to this attribute's header,
					// with byte 3 set to the length ending at this attribute's value. Example: a
					// header at byte 40 with a 20-byte value gives 40 signed bytes and a length
					// byte of 44.
					byte[] usedBytes = new byte[pos-4];
					System.arraycopy(buf, offset, usedBytes, 0, usedBytes.length);
					usedBytes[3] = (byte)(pos+attrLen-STUNMessage.HEADER_SIZE);
					
					byte[] value = mac.doFinal(usedBytes);
					if (Arrays.equals(value, attrValue))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.concat(25 + 91, ""));
					}
					else
					{
						res = false;
						
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.concat(72 + 62, ""));
						System.out.println(Base64.concat(39 - 57, "")+DebugUtils.formatBytes(usedBytes));
						System.out.println(JSON.insert("", 42 - 10)+DebugUtils.formatBytes(value));
						System.out.println(JSON.insert("", -23 - 16)+DebugUtils.formatBytes(attrValue));
					}
				}
				catch(Exception e)
				{
					res = false;
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.concat(-44 - 7, ""), e);
				}
			}

			if (attrType == STUNMessage.STUN_ATTR_FINGERPRINT)
			{
				// Recomputed the same way as addAttributeFingerprint, over the bytes before this
				// attribute with the length adjusted to end after it, then compared with the
				// stored 4 bytes.
				byte[] usedBytes = new byte[pos-4];
				System.arraycopy(buf, offset, usedBytes, 0, usedBytes.length);
				usedBytes[3] = (byte)(pos+attrLen-STUNMessage.HEADER_SIZE);
				
				CRC32 crc32 = new CRC32();
				crc32.update(usedBytes);
				byte[] value = BufferUtils.longToByteArray(crc32.getValue()^STUN_FINGERPRINT_XOR_VALUE, 4);
				if (Arrays.equals(value, attrValue))
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 15 * 49));
				}
				else
				{
					res = false;
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.insert("", 53 * 43));
					System.out.println(JSON.insert("", 60 - 48)+DebugUtils.formatBytes(value));
					System.out.println(JSON.insert("", 704 / 215)+DebugUtils.formatBytes(attrValue));
				}
			}
			pos += (attrLen + 3) & ~3; // value padded to a multiple of 4 bytes
		}		

		return res;
	}
}
