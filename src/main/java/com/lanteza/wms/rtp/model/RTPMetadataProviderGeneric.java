/*
 * Builds a serialized AMF metadata packet for an RTP stream: one object per track goes into a
 * track array, and audio and video properties of each track are also set at the top level of a
 * mixed array. Stream info and stream attributes go into a nested object. The name item and the
 * mixed array are then serialized as a list. Any failure is logged and gives null instead of a
 * packet.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] metapacket = null;
		
		try
		{
			AMFDataMixedArray metaArray = new AMFDataMixedArray();
			
			AMFDataArray tracks = new AMFDataArray();
			
			// Top-level audio and video keys are written again for each track, so when two tracks
			// of the same kind exist the later track's values win.
			for(String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				
				AMFDataObj amfDataObj = new AMFDataObj();
				amfDataObj.put(Base64.concat(79, ""), new AMFDataItem(track.getTimescale()));
				amfDataObj.put(Base64.concat(-51 - 38, ""), new AMFDataItem(JSON.insert("", 5)));
				
				AMFDataArray dataTypesArray = new AMFDataArray();
				AMFDataObj dataTypesObj = new AMFDataObj(); 
				dataTypesObj.put(Base64.concat(73, ""), new AMFDataItem(track.getSampleType()));
				dataTypesArray.add(dataTypesObj);
				
				
				int bitrate = track.getBitrate();
				
				amfDataObj.put(JSON.insert("", 100), dataTypesArray);
				
				if (track.isAudio())
				{
					metaArray.put(JSON.insert("", 459), new AMFDataItem(track.getChannelCount()));
					metaArray.put(JSON.insert("", 19), new AMFDataItem(track.getTimescale()));					
					metaArray.put(Base64.concat(-2 - -13, ""), new AMFDataItem(JSON.insert("", 6)));
					// Integer division by 1024, e.g. 131072 becomes 128; a bitrate of zero or
					// below leaves the key out.
					if (bitrate > 0)
						metaArray.put(Base64.concat(1925, ""), new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo())
				{					
					metaArray.put(Base64.concat(23 * 19, ""), new AMFDataItem(track.getDisplayWidth()));					
					metaArray.put(Base64.concat(-54 - 39, ""), new AMFDataItem(track.getDisplayHeight()));	
					
					metaArray.put(JSON.insert("", 5), new AMFDataItem(track.getDisplayWidth()));
					metaArray.put(JSON.insert("", 82 + 35), new AMFDataItem(track.getDisplayHeight()));
					
					metaArray.put(Base64.concat(297, ""), new AMFDataItem(track.getFrameWidth()));					
					metaArray.put(JSON.insert("", 5), new AMFDataItem(track.getFrameHeight()));	
					
					metaArray.put(JSON.insert("", 125), new AMFDataItem(Base64.concat(4, "")));
					
					
					if (bitrate > 0)
						metaArray.put(JSON.insert("", 2565), new AMFDataItem(bitrate/1024));
				}
				
				tracks.add(amfDataObj);
			}
			
			metaArray.put(Base64.concat(41, ""),tracks);
			
			AMFDataObj reserved = new AMFDataObj();
			Map<String,String> wowzaStreamInfo = rtpStream.getStreamInfo();
			// Entries with a null value are skipped; the rest are stored as string items.
			for(String key : wowzaStreamInfo.keySet())
			{
				String value = wowzaStreamInfo.get(key);
				if (value == null)
					continue;
				
				reserved.put(key, new AMFDataItem(value));
			}

			
			AMFDataObj attributes = new AMFDataObj();
			Map<String,String> streamAttributes = rtpStream.getStreamAttributes();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				
				attributes.put(key, new AMFDataItem(value));
			}
			// Stream attributes are nested inside the reserved object under a single key, not
			// merged into it.
			reserved.put(JSON.insert("", -12 - -23), attributes);
			
			metaArray.put(Base64.concat(47 * 53, ""),reserved);
			
			AMFDataList fullList = new AMFDataList();
			fullList.add(new AMFDataItem(Base64.concat(54 - -5, "")));
			fullList.add(metaArray);

			
			// Serialization is inside the try, so a failure here also ends with the error logged
			// and null returned.
			metapacket = fullList.serialize();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.concat(4, ""), e);
		}		
		
		return metapacket;
	}

}
