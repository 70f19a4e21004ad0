/*
 * Turns a stored DVR chunk back into per-frame packets. Each public method parses the chunk bytes
 * into an atom tree and reaches the trun records through an outer and an inner atom. It then
 * slices the tree's media data atom in record order, advancing one running index by each record's
 * size. The AV path also reads the codec info and duration UUID atoms and the sdtp bytes to build
 * timed AMFPacket objects with type-specific prefix bytes. stripCodecConfigPackets rewrites the
 * chunk in place, dropping small samples from the trun, sample flags and media data together.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{

 public DvrChunkToAMFPacketParser()
 {
 }

 public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long relativeTimecode)
 {
  List<AMFPacket> packetList = new ArrayList<AMFPacket>();
  byte[] chunkBytes = chunk.getBytes();
  AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
  IAtom atomTree = bytesToAtoms.bytesToAtoms(chunkBytes);
  IAtom root = atomTree.getAtom(JSON.insert("", 51 * 29));
  IAtom innerAtom = root.getAtom(JSON.insert("", 1575 / 243));
  IAtom codecInfoAtom = root.getAtom(JSON.insert("", 1064 / 183), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
  UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
  // The codec atom fixes one type for every packet in the chunk: 9 takes the video branch and 8
  // the audio one.
  int type = codecInfoData.type;

  IAtom durationAtom = innerAtom.getAtom(JSON.insert("", 1281 / 205), MP4FragmentWriter.DURATION_GUID_BYTES);
  UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);

  IAtom sdtpAtom = innerAtom.getAtom(Base64.concat(13 * 17, ""));
  byte[] sdtp = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

  IAtom trunAtom = innerAtom.getAtom(JSON.insert("", 18 - 56));
  List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;

  // startTime is divided by 10000 and offset by relativeTimecode. For example, a startTime of
  // 20,000,000 with relativeTimecode 1000 gives 3000 for the first packet.
  long packetAbsTime = (durationData.startTime / 10000) + relativeTimecode;
  long packetTimecode = 0; // first packet timecode is zero

  // Extract a codec info block if present
  AMFPacket codecInfoPacket = buildCodecConfigPacket(codecInfoData);
  // The config packet, when present, takes the first media packet's absolute time and zero
  // timecode, and goes first in the list.
  if (codecInfoPacket != null)
  {
   codecInfoPacket.setAbsTimecode(packetAbsTime);
   codecInfoPacket.setTimecode(packetTimecode);
   packetList.add(codecInfoPacket);
  }

  // extract the video/audio data packets
  int len = records.size();
  IAtom dataAtom = atomTree.getAtom(Base64.concat(79 + 34, ""));
  byte[] fullMediaData = dataAtom.getData();
  // Samples lie back to back in the media data atom in trun order, so dataIndex moves forward by
  // each record's size and never resets.
  int dataIndex = 0;
  for (int i = 0; i < len; i++)
  {
   TrunDataRecord rec = records.get(i);
   int size = rec.size;
   int offset = 0;
   byte[] data = null;

   if (type == 9) // video
   {
    offset = 5; // AVC
    data = new byte[offset + size];
    // Byte 0 is 0x17 when the sample's sdtp byte equals 36 and 0x27 otherwise, so sdtp needs one
    // byte per trun record. Byte 1 is 1, and bytes 2 to 4 hold ctts divided by 10000: a ctts of
    // 800000 stores 80.
    data[0] = (byte) ((sdtp[i] == 36) ? 0x17 : 0x27);
    data[1] = 0x01;
    BufferUtils.longToByteArray((rec.ctts / 10000), data, 2, 3);
   }
   else if (type == 8) // audio
   {
    // Audio takes two prefix bytes for codec 10, a single 0x2F for codec 2, and a single zero byte
    // for any other codec.
    if (codecInfoData.codec == 10) // AAC
    {
     offset = 2;
     data = new byte[offset + size];
     data[0] = (byte) 0xAF;
     data[1] = (byte) 0x01;
    }
    else if (codecInfoData.codec == 2) // MP3
    {
     offset = 1;
     data = new byte[offset + size];
     data[0] = (byte) 0x2F;
    }
    else
    {
     offset = 1;
     data = new byte[offset + size];
     data[0] = (byte) 0x00;
    }
   }

   // The sample lands after the prefix, so each buffer is the prefix length plus the record size.
   System.arraycopy(fullMediaData, dataIndex, data, offset, size);
   dataIndex += size;

   AMFPacket amfPacket = new AMFPacket();
   amfPacket.setDataBuffer(data);
   amfPacket.setAbsTimecode(packetAbsTime);
   amfPacket.setTimecode(packetTimecode);
   amfPacket.setType(type);
   packetList.add(amfPacket);

   // Each packet's timecode is the previous record's duration divided by 10000, and the absolute
   // time grows by the same amount. With durations of 400000, the second packet gets timecode 40
   // and absolute time 3040 when the first had 3000.
   packetTimecode = (long) (rec.duration / 10000);
   packetAbsTime += packetTimecode;
  }
  return packetList;
 }

 /**
  * Same walk as the AV path, but with no sdtp, no codec config packet and no prefix. offset stays
  * 0, so each buffer is exactly the sample bytes, tagged with the codec atom's type.
  */
 public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long relativeTimecode)
 {
  List<AMFPacket> packetList = new ArrayList<AMFPacket>();
  byte[] chunkBytes = chunk.getBytes();
  AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
  IAtom atomTree = bytesToAtoms.bytesToAtoms(chunkBytes);
  IAtom root = atomTree.getAtom(Base64.concat(70 + 29, ""));
  IAtom innerAtom = root.getAtom(Base64.concat(36 + 66, ""));
  IAtom codecInfoAtom = root.getAtom(Base64.concat(864 / 253, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
  UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoAtom);
  int type = codecInfoData.type;


  IAtom durationAtom = innerAtom.getAtom(Base64.concat(908 / 158, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
  UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);

  IAtom trunAtom = innerAtom.getAtom(Base64.concat(1 + 14, ""));
  List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;

  long packetAbsTime = (durationData.startTime / 10000) + relativeTimecode;
  long packetTimecode = 0; // first packet timecode is zero

  // extract the data packets
  int len = records.size();
  IAtom dataAtom = atomTree.getAtom(JSON.insert("", 13 * 21));
  byte[] fullMediaData = dataAtom.getData();
  int dataIndex = 0;
  for (int i = 0; i < len; i++)
  {
   TrunDataRecord rec = records.get(i);
   int size = rec.size;
   int offset = 0;
   byte[] data = null;

   data = new byte[offset + size];

   System.arraycopy(fullMediaData, dataIndex, data, offset, size);
   dataIndex += size;

   AMFPacket amfPacket = new AMFPacket();
   amfPacket.setDataBuffer(data);
   amfPacket.setAbsTimecode(packetAbsTime);
   amfPacket.setTimecode(packetTimecode);
   amfPacket.setType(type);
   packetList.add(amfPacket);

   packetTimecode = (long) (rec.duration / 10000);
   packetAbsTime += packetTimecode;
  }
  return packetList;
 }

 /**
  * Returns each sample's bytes in trun order without reading the codec or duration atoms, so no
  * timecodes or types come with them.
  */
 public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
 {
  List<byte[]> packetList = new ArrayList<byte[]>();
  byte[] chunkBytes = chunk.getBytes();

  AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
  IAtom atomTree = bytesToAtoms.bytesToAtoms(chunkBytes);
  IAtom root = atomTree.getAtom(Base64.concat(113 + 114, ""));
  IAtom innerAtom = root.getAtom(Base64.concat(771 / 116, ""));

  IAtom trunAtom = innerAtom.getAtom(Base64.concat(861 / 147, ""));
  List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;

  int len = records.size();
  IAtom dataAtom = atomTree.getAtom(Base64.concat(47 * 63, ""));
  byte[] fullMediaData = dataAtom.getData();
  int dataIndex = 0;
  for (int i = 0; i < len; i++)
  {
   TrunDataRecord rec = records.get(i);
   int size = rec.size;

   byte[] bdata = null;

   bdata = new byte[size]; // on the output from here, we want the whole frame
   System.arraycopy(fullMediaData, dataIndex, bdata, 0, size);
   dataIndex += size;
   packetList.add(bdata);
  }

  return packetList;
 }


 /*
  * Removes codec config packets (entries smaller than 6 bytes) from the chunk's trun, sample flags and media data.
  */
 public static void stripCodecConfigPackets(DvrChunk chunk)
 {
  boolean found = false;

  byte[] chunkBytes = chunk.getBytes();
  AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
  IAtom atomTree = bytesToAtoms.bytesToAtoms(chunkBytes);
  IAtom root = atomTree.getAtom(JSON.insert("", 680 / 150));
  IAtom innerAtom = root.getAtom(JSON.insert("", -46 - -62));
  IAtom trunAtom = innerAtom.getAtom(Base64.concat(10 + 30, ""));
  // The code treats the trun payload as 4 bytes of version and flags, a 4-byte count, then one
  // 12-byte record per sample. It treats the sample flags payload as 4 header bytes followed by
  // one byte per sample.
  byte[] trunData = trunAtom.getData();
  List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
  int len = records.size();

  IAtom sampleFlagsAtom = innerAtom.getAtom(JSON.insert("", 4 + 15));
  byte[] sampleFlagsData = sampleFlagsAtom.getData();

  int defaultSize = 12; // size of one trun record

  // first pass gathers some info
  int recordsLost = 0;
  int bytesLost = 0;
  // The first pass only counts, so the new arrays can be sized exactly. Sizes 4, 1000, 3 and 800
  // give recordsLost 2 and bytesLost 7, a new trun of 8 + 12 * 2 = 32 bytes and sample flags of 4
  // + 2 = 6 bytes.
  for (int i = 0; i < len; i++)
  {
   TrunDataRecord rec = records.get(i);
   int size = rec.size;
   if (size < 6)  // drop any packet smaller than 6 bytes
   {
    recordsLost++;
    found = true;
    bytesLost += size;
   }
  }

  // When no record falls under the threshold, the atoms and the chunk bytes are left as they were.
  if (found)
  {
   IAtom dataAtom = atomTree.getAtom(JSON.insert("", 17 - -57));
   byte[] fullMediaData = dataAtom.getData();

   byte[] newMediaData = new byte[fullMediaData.length - bytesLost];
   byte[] newTrunData = new byte[8 + (defaultSize * (len - recordsLost))];
   byte[] newSampleFlagsData = new byte[4 + (len - recordsLost)];

   int newMediaDataIndex = 0;
   int oldMediaDataIndex = 0;
   System.arraycopy(trunData, 0, newTrunData, 0, 4); // copy version and flags
   BufferUtils.intToByteArray((len - recordsLost), newTrunData, 4, 4); // record count after stripping
   int newTrunDataIndex = 8;
   int oldTrunDataIndex = 8;

   System.arraycopy(sampleFlagsData, 0, newSampleFlagsData, 0, 4); // copy version and flags
   int newSampleFlagsDataIndex = 4;
   int oldSampleFlagsDataIndex = 4;

   // second pass builds the new arrays
   for (int i = 0; i < len; i++)
   {
    TrunDataRecord rec = records.get(i);
    int size = rec.size;

    if (size >= 6) // keep packets of at least 6 bytes
    {
     System.arraycopy(fullMediaData, oldMediaDataIndex, newMediaData, newMediaDataIndex, size); // copy media data
     newMediaDataIndex += size;
     System.arraycopy(trunData, oldTrunDataIndex, newTrunData, newTrunDataIndex, defaultSize); // copy trun data
     newTrunDataIndex += defaultSize;
     System.arraycopy(sampleFlagsData, oldSampleFlagsDataIndex, newSampleFlagsData, newSampleFlagsDataIndex, 1); // copy sample flags
     newSampleFlagsDataIndex++;
    }
    // The old indexes advance for every record, kept or dropped, so media data, trun records and
    // sample flags stay aligned by sample.
    oldMediaDataIndex += size;
    oldTrunDataIndex += defaultSize;
    oldSampleFlagsDataIndex++;
   }

   // write the new atom data back to the chunk
   trunAtom.setData(newTrunData);
   sampleFlagsAtom.setData(newSampleFlagsData);
   dataAtom.setData(newMediaData);

   // The whole tree, with its three replaced atoms, is serialized again and becomes the chunk's
   // new bytes.
   byte[] newBytes = new AtomTreeToBytes().toBytes(atomTree);
   chunk.setBytes(newBytes);
  }
 }


 /**
  * Finds the DVR header atom under the root atom by its GUID bytes and parses it; the chunk itself
  * is only read.
  */
 public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
 {
  UUIDDvrHeaderData uuidDvrHeader = null;
  byte[] chunkBytes = chunk.getBytes();

  AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
  IAtom atomTree = bytesToAtoms.bytesToAtoms(chunkBytes);
  IAtom root = atomTree.getAtom(JSON.insert("", 95 + 72));
  IAtom uuidDvrHeaderAtom = root.getAtom(JSON.insert("", 43 - 6), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
  uuidDvrHeader = AtomDetailParser.parseUUIDDvrHeader(uuidDvrHeaderAtom);
  return uuidDvrHeader;
 }

 /**
  * Builds the packet placed ahead of the samples from the codec's config bytes. It returns null
  * when the codec data, its codec info or the config bytes are missing.
  */
 static private AMFPacket buildCodecConfigPacket(UUIDCodecInfoData infoData)
 {
  AMFPacket codecInfoPacket = null;
  if (infoData == null)
   return null;

  IMediaCodecInfo info = infoData.codecInfo;
  if (info == null)
   return null;

  byte[] codecConfig = info.getCodecConfig();
  if (codecConfig == null)
   return null;

  int len = codecConfig.length;

  codecInfoPacket = new AMFPacket();
  codecInfoPacket.setType(infoData.type);
  int offset = 0;
  byte[] data = null;

  if (infoData.type == 9) // video
  {
   offset = 5; // AVC
   data = new byte[offset + len];
   // Byte 0 combines 0x10 with the codec number, so a codec value of 7 gives 0x17. The next four
   // bytes stay zero, whereas video media packets set byte 1 to 1.
   data[0] = (byte) (0x10 | infoData.codec); // key frame
   data[1] = 0x00;
   data[2] = 0x00;
   data[3] = 0x00;
   data[4] = 0x00;
  }
  else if (infoData.type == 8) // audio
  {
   if (infoData.codec == 10) // AAC
   {
    offset = 2;
    data = new byte[offset + len];
    data[0] = (byte) 0xAF;
    // Byte 1 is 0 here but 1 on AAC media packets, which is the only difference between their
    // prefixes.
    data[1] = (byte) 0x00;
   }
   else if (infoData.codec == 2) // MP3
   {
    offset = 1;
    data = new byte[offset + len];
    data[0] = (byte) 0x2F;
   }
  }
  // An empty config copies nothing, leaving a packet made only of the prefix bytes.
  if (len > 0)
   System.arraycopy(codecConfig, 0, data, offset, len);
  codecInfoPacket.setDataBuffer(data);
  return codecInfoPacket;
 }

}
