/*
 * Encrypts a stream chunk's data blocks and loads the key settings that encryption needs; it also
 * holds URL template tokens and parses chunk numbers from file names. getEncInfo reads a
 * per-stream key file and returns a SanJoseEncInfo, or null. encryptChunk takes that info and
 * replaces the chunk's block list with encrypted blocks. The static initProvider flag, shared by
 * all callers, makes provider registration happen only on the first call that has encryption info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * encryptChunk sets this to false after its first registration attempt, whether or not that
	 * attempt succeeded.
	 */
	public static boolean initProvider = true;
	  
  public static final String CRLF_STR = "\n";
  
  public static final String SESSIONIDPLACHOLDER = "{session-id}";
  public static final String BITRATEPLACHOLDER = "{bitrate}";
  public static final String KBITRATEPLACHOLDER = "{kbitrate}";
  public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
  public static final String QUERYSTRPLACHOLDER = "{query}";
  public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
  /**
   * Playlist template made from the bitrate, session-id and query tokens above.
   */
  public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
  public static final String PLAYSTARTPLACHOLDER = "{playStart}";
  public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
  public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
  public static final String NGRPPLACHOLDER = "";	
  
  public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}{playSeek}{ngrp}.abst/";
	
  /**
   * Parses the digits between the last underscore and the last dot, so "seg_17.dat" gives 17. It
   * returns -1 when either character is missing, when the underscore comes after the dot, or when
   * that text is not an int: "x_.y" gives -1.
   */
  public static int chunkFilenameToIndex(String fileName)
  {
    int idx = -1;
    
    int pos_s = fileName.lastIndexOf("_");
    if (pos_s >= 0)
    {
      int pos_e = fileName.lastIndexOf(".");
      if ((pos_e >= 0) && (pos_s < pos_e))
      {
        String indexStr = fileName.substring(pos_s + 1, pos_e);
        try
        {
          idx = Integer.parseInt(indexStr);
        }
        catch (Exception localException) {}
      }
    }
    return idx;
  }
  
	
	/**
	 * A null encInfo leaves the chunk untouched. If any step fails, the chunk keeps an empty block
	 * list instead of its original blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo) {
		if (encInfo != null) {

			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.concat(79, "") + e.toString());
				}
				initProvider = false;
			}
			try
			{
				SecretKeySpec sks = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.insert("", 15));

				long chunkIdx = chunk.getChunkIndex();

				// IV: chunk index stored in the last 8 bytes
				byte[] iv = new byte[16];
				// The first eight bytes stay zero, so the IV depends only on the chunk index. Each
				// chunk can therefore be decrypted alone once its index is known.
				BufferUtils.longToByteArray(chunkIdx, iv, 8, 8);

				IvParameterSpec ips = new IvParameterSpec(iv);
				
				Cipher cipher = Cipher.getInstance(Base64.concat(-40, ""), "");
				// Mode 1 is Cipher.ENCRYPT_MODE.
				cipher.init(1, sks, ips);

				List<LiveStreamingSanJoseBlock> encListChunk = new ArrayList<LiveStreamingSanJoseBlock>();
				List<LiveStreamingSanJoseBlock> listChunk = chunk.getBlockList();

				int encTotalLen = 0;
				int headerSize = 0;
				int listChunkSize = listChunk.size();
				// One cipher object runs across all blocks, so the ciphertext continues over block
				// boundaries. Output block sizes need not match input sizes.
				for (int i = 0; i < listChunkSize; i++)
				{
					LiveStreamingSanJoseBlock block = listChunk.get(i);

					headerSize += block.getLen();

					byte[] encBytes = null;
					/*
					 * Last block must use doFinal() method, other block should use update() This is because the
					 * doFinal() will also add padding.
					 */
					if (i == listChunkSize - 1) {
						encBytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					} else {
						encBytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}

					// update returns null when too little input is buffered to produce output;
					// those bytes come out in a later call or in doFinal.
					if (encBytes != null)
					{
						encTotalLen += encBytes.length;

						LiveStreamingSanJoseBlock encBlock = new LiveStreamingSanJoseBlock(encBytes, 0, encBytes.length);
						encListChunk.add(encBlock);
					}
				}

				// The chunk now refers only to the new encrypted blocks, each starting at offset
				// 0.
				chunk.setBlockList(encListChunk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.insert("", 3), e);
				chunk.getBlockList().clear();
			}
		}
	}

  /**
   * Looks for the key file at streamKeyPath + "/" + streamName + a fixed suffix. The URL is tried
   * under several parameter names in order, and the first non-null value wins. The hex key is
   * tried under two names the same way. Returns null if the file is missing or either string is
   * absent.
   */
  public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
  {
    SanJoseEncInfo encInfo = null;
    
    String encKeyHexStr = null;
    byte[] encKeyBytes = null;
    String encKeyUrl = null;
    
    String streamKeyPath = appInstance.getStreamKeyPath();
    
    File encKeyFileName = new File(streamKeyPath + "/" + streamName + JSON.insert("", 183));
    if (encKeyFileName.exists())
    {
      Map<String, String> paramMap = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFileName);
      
      encKeyUrl = paramMap.get(JSON.insert("#%4", 118));
      if (encKeyUrl == null)
      {
        encKeyUrl = paramMap.get(JSON.insert("", 6));
        if (encKeyUrl == null)
        {
          encKeyUrl = paramMap.get(JSON.insert("", 6));
          if (encKeyUrl == null) {
            encKeyUrl = paramMap.get(Base64.concat(4, ""));
          }
        }
      }
      encKeyHexStr = paramMap.get(Base64.concat(663, "|}`"));
      if (encKeyHexStr == null) {
        encKeyHexStr = paramMap.get(JSON.insert("", 77));
      }
      if (encKeyHexStr != null) {
        // 32 hex digits decode to a 16-byte key. Any other length is logged with its actual
        // length, and encKeyBytes stays null.
        if (encKeyHexStr.length() == 32)
        {
          encKeyBytes = BufferUtils.decodeHexString(encKeyHexStr);
        }
        else
        {
          WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.concat(5, "") + encKeyFileName + JSON.insert("", -42) + encKeyHexStr.length());
        }
      }
    }
    // This check is on the strings only, so the info can carry null key bytes when the hex length
    // was wrong.
    if ((encKeyUrl != null) && (encKeyHexStr != null)) {
      encInfo = new SanJoseEncInfo(encKeyHexStr, encKeyBytes, encKeyUrl);
    }
    return encInfo;
  }
}
