/*
 * Returns the reader's first metadata buffer, as raw bytes or as Base64 text. Both methods return
 * null when the list is empty or when an exception is caught and logged.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
  public static String extractMetaDataString(IMediaReader mediaReader)
  {
    String metadataStr = null;
    List<ByteBuffer> metaDataList = mediaReader.getMetadata();
    try
    {
      if (metaDataList.size() > 0)
      {
        ByteBuffer metaDataBytes = metaDataList.get(0);
        // array() returns the whole backing array and ignores the buffer's position and limit.
        metadataStr = Base64.encodeBytes(metaDataBytes.array(), 8);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.insert("", 493), e);
    }
    return metadataStr;
  }
  
  public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
  {
    byte[] metadataBytes = null;
    List<ByteBuffer> metaDataList = mediaReader.getMetadata();
    try
    {
      if (metaDataList.size() > 0)
      {
        ByteBuffer metaDataBytesBuffer = metaDataList.get(0);
        // The bytes returned are that same array, with no copy made here.
        metadataBytes = metaDataBytesBuffer.array();
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.insert("", 1131), e);
    }
    return metadataBytes;
  }
}
