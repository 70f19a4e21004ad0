/*
 * Rebuilds an encryption description from its serialized bytes, read field by field from the
 * buffer's current position. A version byte and a type byte come first, then a 2-byte flags field
 * only when the version is 2 or higher. Type 1 yields a CupertinoEncInfo and type 2 a
 * PlayReadyKeyInfo. Any other type, or any exception while reading, gives null, and the exception
 * is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
 private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

 public static IDvrEncryptionInfo deserialize(byte[] encBytes)
 {
  return deserialize(ByteBuffer.wrap(encBytes));
 }

 public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
 {
  try
  {

   // deserialize the shared settings
   int version = bb.get();
   int type = bb.get();

   int flags = 0;
   // Version 1 data has no flags field, so reading one there would shift every later field by two
   // bytes.
   if (version >= 2)
    flags = bb.getShort();

   switch (type)
   {
    case 1: // Cupertino
    {
     byte[] temp = null;
     int size = 0;

     String encType = null;
     // Each variable field is a 2-byte signed length, read big-endian as ByteBuffer does by
     // default, followed by that many bytes. A length of zero or less reads nothing and leaves the
     // field null. Strings use the platform default charset.
     size = bb.getShort();
     if (size > 0)
     {
      temp = new byte[size];
      bb.get(temp, 0, size);
      encType = new String(temp);
     }

     String encKeyURL = null;
     size = bb.getShort();
     if (size > 0)
     {
      temp = new byte[size];
      bb.get(temp, 0, size);
      encKeyURL = new String(temp);
     }

     byte[] encKey = null;
     size = bb.getShort();
     if (size > 0)
     {
      encKey = new byte[size];
      bb.get(encKey, 0, size);
     }

     // Version 1 data ends after the type string, key URL and key, so the three-argument
     // constructor is used and nothing further is read.
     if (version < 2)
     {
      return new CupertinoEncInfo(encType, encKey, encKeyURL);
     }

     // Bit 0 of the flags marks the key as binary.
     boolean encKeyBinary = (flags & 1) == 1;

     short algorithm = bb.getShort();

     String licenseURL = null;
     size = bb.getShort();
     if (size > 0)
     {
      temp = new byte[size];
      bb.get(temp, 0, size);
      licenseURL = new String(temp);
     }

     String primaryURL = null;
     size = bb.getShort();
     if (size > 0)
     {
      temp = new byte[size];
      bb.get(temp, 0, size);
      primaryURL = new String(temp);
     }

     byte[] ivBytes = null;
     size = bb.getShort();
     if (size > 0)
     {
      ivBytes = new byte[size];
      bb.get(ivBytes, 0, size);
     }

     PlayReadyKeyInfo playReady = null;
     size = bb.getShort();
     if (size > 0)
     {
      byte[] prBytes = new byte[size];
      bb.get(prBytes, 0, size);

      // The embedded block is a complete serialized record read by a recursive call. It is kept
      // only when the call returns a PlayReadyKeyInfo, and a failure inside it yields null without
      // stopping the outer record.
      IDvrEncryptionInfo encInfo = deserialize(prBytes);
      if (encInfo != null && encInfo instanceof PlayReadyKeyInfo) playReady = (PlayReadyKeyInfo) encInfo;
     }

     CupertinoEncInfo settings = new CupertinoEncInfo(algorithm, encType, encKey, encKeyURL, licenseURL, primaryURL, encKeyBinary);
     if (playReady != null)
     {
      settings.setPlayReadyKeyInfo(playReady);
     }
     if (ivBytes != null)
     {
      settings.setEncIVBytes(ivBytes);
     }

     return settings;
    }
    case 2: // PlayReady
    {

     // PlayReadyKeyInfo
     PlayReadyKeyInfo playReady = new PlayReadyKeyInfo();

     byte[] temp = null;
     int size = 0;

     // PlayReady data starts with two 4-byte ints, the algorithm id and IV length, followed by key
     // id, seed, content key, checksum and license URL, each length-prefixed.
     int algorithmId = bb.getInt();
     int ivLen = bb.getInt();

     byte[] keyId = null;
     size = (int) bb.getShort();
     if (size > 0)
     {
      keyId = new byte[size];
      bb.get(keyId, 0, size);
     }

     byte[] seed = null;
     size = (int) bb.getShort();
     if (size > 0)
     {
      seed = new byte[size];
      bb.get(seed, 0, size);
     }

     byte[] contentKey = null;
     size = (int) bb.getShort();
     if (size > 0)
     {
      contentKey = new byte[size];
      bb.get(contentKey, 0, size);
     }

     byte[] checksum = null;
     size = (int) bb.getShort();
     if (size > 0)
     {
      checksum = new byte[size];
      bb.get(checksum, 0, size);
     }

     String licenseURL = null;
     size = (int) bb.getShort();
     if (size > 0)
     {
      temp = new byte[size];
      bb.get(temp, 0, size);
      licenseURL = new String(temp);
     }

     playReady.setAlgorithmId(algorithmId);
     playReady.setIvLen(ivLen);
     playReady.setKeyId(keyId);
     playReady.setSeed(seed);
     playReady.setContentKey(contentKey);
     playReady.setChecksum(checksum);
     playReady.setLicenseURL(licenseURL);

     return playReady;
    }
    default:
    {
     break;
    }
   }
  }
  catch (Exception e)
  {
   // Truncated input makes a get throw, which ends here: the error is logged and the method falls
   // through to return null.
   WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(-13 - -5, ""), e);
  }

  return null;
 }
}
