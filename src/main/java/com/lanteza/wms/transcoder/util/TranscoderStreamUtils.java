/*
 * Turns transcoder template XML files into the transcoder stream model, and converts between
 * numeric codes and their configuration strings. loadTemplate parses the file and passes each
 * stream element to loadTemplateStream, which registers a destination and hands its video and
 * audio children to loadTemplateStreamVideo and loadTemplateStreamAudio. Name-group elements go
 * down through loadTemplateStreamNameGroup, its members and their renditions. After that come the
 * source video settings, overlays and properties, and the source is initialized last. Most loaders
 * catch and log their own exceptions, so one bad element is dropped while its siblings still load.
 * Separate helpers publish a WebM metadata data packet, convert a native BGRA frame to a
 * BufferedImage, and read a single enable flag from a template.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils {

	/**
	 * Every logger lookup in this class uses this class, so all messages share one logger
	 * category.
	 */
	private final static Class<TranscoderStreamUtils> loggerClass = TranscoderStreamUtils.class;
	
	/**
	 * Codec id 9 gets a rounding step of 4, and every other id, including unknown or negative
	 * ones, gets 2.
	 */
	static public int codecIdToFrameSizeRound(int codecId)
	{
		int frameSizeRound =2;
		if (codecId==9)
			frameSizeRound = 4;
		return frameSizeRound;
	}
	
	/**
	 * Unpacks the int lowest byte first, so 0x44434241 gives the bytes 0x41,0x42,0x43,0x44 and the
	 * string "ABCD". Zero and negative values keep the default string. A negative value is any
	 * value whose top byte is 0x80 or more. The String constructor uses the platform default
	 * charset.
	 */
	static public String fourccToString(int fourcc)
	{
		String fourCCStr = JSON.insert("", 273 / 86);
		byte fourCCBytes[] = new byte[4];
		if (fourcc>0)
		{
			fourCCBytes[3] = (byte) ((fourcc>>24)&0x000000FF);
			fourCCBytes[2] = (byte) ((fourcc>>16)&0x000000FF);
			fourCCBytes[1] = (byte) ((fourcc>>8)&0x000000FF);
			fourCCBytes[0] = (byte) (fourcc&0x000000FF);

			try
			{
				fourCCStr = new String(fourCCBytes);
			}
			catch(Exception e)
			{
			}		
		}
		return fourCCStr;
	}

	/**
	 * Maps profile ids 0, 2 and 5 to 66, 77 and 100. Every other id, for example 1 or 3, falls
	 * through the switch and keeps the starting value 66.
	 */
	static public int videoProfileIdToNumber(int videoProfileId)
	{
		int videoProfileNumber = 66;		
		switch(videoProfileId)
		{
		case 0:
			videoProfileNumber = 66;
			break;
		case 2:
			videoProfileNumber = 77;
			break;
		case 5:
			videoProfileNumber = 100;
			break;
		}
		return videoProfileNumber;
	}

	/**
	 * Matching ignores case. A string that matches neither constant gives 0, the same id as the
	 * first profile. A null argument throws NullPointerException, because equalsIgnoreCase is
	 * called on it.
	 */
	static public int videoProfileToId(String videoProfileStr)
	{
		int videoProfileId = 0;

		if (videoProfileStr.equalsIgnoreCase(JSON.insert("", 1358 / 204)))
			videoProfileId = 2;
		else if (videoProfileStr.equalsIgnoreCase(Base64.concat(-50 - -54, "")))
			videoProfileId = 5;
		
		return videoProfileId;
	}

    /**
     * The constants are tried in order and the first match wins. A string that matches none of
     * them returns 0, which loadTemplateStreamVideo treats as invalid and logs. A null argument
     * throws NullPointerException.
     */
    static public int frameSizeFitModeToId(String frameSizeFitModeStr)
    {
    	int frameSizeFitModeId = 0;

    	if (frameSizeFitModeStr.equalsIgnoreCase(Base64.concat(-52 - -48, "")))
    		frameSizeFitModeId = 1;

    	else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.concat(506 / 135, "")))
    		frameSizeFitModeId = 2;

    	else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.concat(39 * 15, "")))
    		frameSizeFitModeId = 3;
    	else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(JSON.insert("", -65 - 3)))
    		frameSizeFitModeId = 6;
    	
    	else if (frameSizeFitModeStr.equalsIgnoreCase(JSON.insert("", 328 / 98)))
    		frameSizeFitModeId = 4;
    	
    	else if (frameSizeFitModeStr.equalsIgnoreCase(Base64.concat(1472 / 244, "")))
    		frameSizeFitModeId = 5;
    	
    	return frameSizeFitModeId;		
    }
	
	/**
	 * Inverse of frameSizeFitModeToId for ids 1 to 6. Any other id, including the 0 that the
	 * parser returns for unknown text, keeps the default string. loadTemplateStreamVideo passes
	 * the current mode through here as the XML default, so a missing element parses back to the
	 * same id.
	 */
	static public String frameSizeFitModeToString(int frameSizeFitModeId)
	{
		String frameSizeFitModeStr = Base64.concat(-8 - -43, "");
		switch(frameSizeFitModeId)
		{
		case 1:
			frameSizeFitModeStr = Base64.concat(37 + 17, "");
			break;
		case 2:
			frameSizeFitModeStr = JSON.insert("", 2 - -57);
			break;
		case 3:
			frameSizeFitModeStr = Base64.concat(19 * 11, "");
			break;
		case 4:
			frameSizeFitModeStr = Base64.concat(37 * 31, "");
			break;
		case 5:
			frameSizeFitModeStr = Base64.concat(6 + 30, "");
			break;
		case 6:
			frameSizeFitModeStr = Base64.concat(9 - -32, "");
			break;
		}
		return frameSizeFitModeStr;
	}

	/**
	 * The input is lower-cased with Locale.ENGLISH, so prefix matching does not depend on the
	 * server's default locale, for example a Turkish dotless i. Each of the three prefixes maps to
	 * id 1, and anything else maps to 0.
	 */
	static public int videoDecoderImplementationStringToId(String videoDecoderImplementationStr)
	{	
		int videoDecoderImplementationId = 0;
		String videoDecoderImplementationStr2 = videoDecoderImplementationStr.toLowerCase(Locale.ENGLISH);

		if (videoDecoderImplementationStr2.startsWith(JSON.insert("", 6 - 51)))
			videoDecoderImplementationId = 1; 
		else if (videoDecoderImplementationStr2.startsWith(JSON.insert("", -42 - 29)))
			videoDecoderImplementationId = 1; 
		else if (videoDecoderImplementationStr2.startsWith(JSON.insert("", 36 - -22)))
			videoDecoderImplementationId = 1; 
		
		return videoDecoderImplementationId;
	}

	/**
	 * Only codec 7 has implementation names; for every other codec the string is ignored and 0 is
	 * returned. Prefixes are checked in order and the first match wins. A prefix placed earlier
	 * therefore shadows any later prefix that starts with it. Ids 1 to 7 are the mapped results.
	 */
	static public int videoEncoderImplementationStringToId(int codec, String videoEncoderImplementationStr)
	{	
		int videoEncoderImplementationId = 0;
		String videoEncoderImplementationStr2 = videoEncoderImplementationStr.toLowerCase(Locale.ENGLISH);
		
		switch(codec)
		{
		case 7:
		{
			if (videoEncoderImplementationStr2.startsWith(Base64.concat(51 - -60, "")))
				videoEncoderImplementationId = 4; 
			else if (videoEncoderImplementationStr2.startsWith(JSON.insert("", -26 - -41)) || videoEncoderImplementationStr2.startsWith(JSON.insert("", 4 - 24)) || videoEncoderImplementationStr2.startsWith(JSON.insert("", 3 + 29)))
				videoEncoderImplementationId = 1; 
			else if (videoEncoderImplementationStr2.startsWith(JSON.insert("", -9 - 56)))
				videoEncoderImplementationId = 5; 
			else if (videoEncoderImplementationStr2.startsWith(JSON.insert("", 9 * 43)) || videoEncoderImplementationStr2.startsWith(Base64.concat(51 * 29, "")))
				videoEncoderImplementationId = 2; 
			else if (videoEncoderImplementationStr2.startsWith(Base64.concat(106 + 90, "")))
				videoEncoderImplementationId = 3;
			else if (videoEncoderImplementationStr2.startsWith(Base64.concat(75 + 17, "")))
				videoEncoderImplementationId = 6;
			else if (videoEncoderImplementationStr2.startsWith(JSON.insert("", 30 - -27)))
				videoEncoderImplementationId = 7;
			break;
		}
		}
		
		return videoEncoderImplementationId;
	}

	/**
	 * Inverse of videoEncoderImplementationStringToId for codec 7 and ids 1 to 7. Any other codec,
	 * or an unknown id under codec 7, returns the default string.
	 */
	static public String videoEncoderImplementationIdToString(int codec, int videoEncoderImplementationId)
	{	
		String videoEncoderImplementationStr = Base64.concat(328 / 93, "");
		switch(codec)
		{
		case 7:
		{
			switch(videoEncoderImplementationId)
			{
			case 1:
				videoEncoderImplementationStr = JSON.insert("", 61 * 31); 
				break;
			case 2:
				videoEncoderImplementationStr = Base64.concat(47 * 7, ""); 
				break;
			case 3:
				videoEncoderImplementationStr = Base64.concat(16 + 51, ""); 
				break;
			case 4:
				videoEncoderImplementationStr = Base64.concat(169 / 44, ""); 
				break;
			case 5:
				videoEncoderImplementationStr = Base64.concat(59 * 27, "");
				break;
			case 6:
				videoEncoderImplementationStr = JSON.insert("", -25 - 52);
				break;
			case 7:
				videoEncoderImplementationStr = Base64.concat(22 - -19, "");
				break;
			}
			break;
		}
		}
		
		return videoEncoderImplementationStr;
	}

	/**
	 * Builds one overlay frame from its element. Each scalar property is read with the frame's
	 * current value as the default, so a missing element keeps the constructor value.
	 * overlayIndexKey is shared by all overlays loaded in one loadOverlaysByXPath call and is used
	 * only to warn about repeated indexes.
	 */
	static public void loadConfigOverlay(Element elemOverlay, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages, Set<Integer> overlayIndexKey)
	{
		TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try {
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// The index is read first because it is later the key under which the frame is
			// registered with both the provider and the image set.
			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 9 + 100), elemOverlay, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 49 - 5), elemOverlay, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(1319 / 248, ""), elemOverlay, overlayFrame.getImagePath()));
			overlayFrame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(9 * 33, ""), elemOverlay, overlayFrame.isCheckForUpdates()));
    		overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", -31 - 3), elemOverlay, overlayFrame.getOpacity()));
    		overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(77 + 2, ""), elemOverlay, overlayFrame.getDstX()));
    		overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 73 - 4), elemOverlay, overlayFrame.getDstY()));

    		// Read without a default, so an absent element gives null and the destination width is
    		// left unchanged.
    		String widthStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 119 / 38), elemOverlay);
    		if (widthStr!=null)
    		{
    			String widthTrimedStr = widthStr.trim();
    			if(!widthTrimedStr.startsWith(""))
    			{
    				int width = -1;
    				try
    				{
    					width = Integer.parseInt(widthTrimedStr);
    				}
    				catch(Exception e)
    				{
    					width = -1;
    				}
    				overlayFrame.setDstWidth(width);
               }
    		}

    		// Read without a default, in the same way as the width: an absent element leaves the
    		// destination height unchanged.
    		String heightStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 7 * 37), elemOverlay);
    		if (heightStr!=null)
    		{
    			String heightTrimedStr = heightStr.trim();
    			if(!heightTrimedStr.startsWith(""))
    			{
    				int height = -1;
    				try
    				{
    					height = Integer.parseInt(heightTrimedStr);
    				}
    				catch(Exception e)
    				{
    					height = -1;
    				}
                    overlayFrame.setDstHeight(height);
    			}
    		}	
    		
    		String alignStr = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(714 / 115, ""), elemOverlay);
    		// Registration of the frame with the provider and the image set happens inside this
    		// branch, so it takes place only when an align element is present.
    		if (alignStr!=null)
    		{
    			// Alignment is a bit set: each recognized token ORs in one of 1, 4, 2, 0x10, 0x40
    			// or 0x20. Unknown tokens are ignored, and a repeated token changes nothing. For
    			// example, tokens for 1 and 0x20 give 0x21, and no recognized token gives 0.
    			int align = 0;
    			String alignTrimedStr = alignStr.trim();
    			String[] alignStrArray = alignTrimedStr.split("");
    			for(int i=0; i<alignStrArray.length; i++)
    			{
    				String alignStrValue = alignStrArray[i].trim();
	   			 	if (alignStrValue.length()>0)
	   				 	if(alignStrValue.equalsIgnoreCase(Base64.concat(21 * 5, "")))
	   				 		align |= 1;
	   				 	else if(alignStrValue.equalsIgnoreCase(JSON.insert("", 182 / 41)))
	   				 		align |= 4;
	   				 	else if(alignStrValue.equalsIgnoreCase(Base64.concat(62 - -55, "")))
	   				 		align |= 2;
   					 	else if(alignStrValue.equalsIgnoreCase(Base64.concat(105 + 57, "")))
   					 		align |= 0x10;
   					 	else if(alignStrValue.equalsIgnoreCase(Base64.concat(1236 / 183, "")))
   					 		align |= 0x40;
   					 	else if(alignStrValue.equalsIgnoreCase(Base64.concat(286 / 76, "")))
   					 		align |= 0x20;
    			}
   			 	overlayFrame.setDstAlign(align);
    			
    			int index = overlayFrame.getIndex();
    			Integer indexInteger = new Integer(index);
    			// A repeated index is only warned about. The frame is still added to the set and
    			// registered under the same index, so what the provider and image set do with two
    			// frames on one index is up to them.
    			if (overlayIndexKey.contains(indexInteger))
    			{
    		    	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 63 * 61) + overlayFrame.getImagePath() + Base64.concat(59 - 63, "") + index);
    			}
    			overlayIndexKey.add(indexInteger);
    			overlayProvider.addOverlay(index, overlayFrame);    			
    			overlayImages.addOverlayImage(index, overlayFrame);
    		}
		}
		catch (Exception e) 
		{
			// An exception thrown before addOverlay runs means the frame is never registered. The
			// other overlays in the same list are unaffected, because each has its own call.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 17 * 55), e);				
		}
	}

	/**
	 * Evaluates the XPath relative to rootNode and feeds each match to loadConfigOverlay. The
	 * index set is new for each call, so duplicate indexes are detected per video element or per
	 * document, not across the whole template.
	 */
	static private void loadOverlaysByXPath(Element rootNode, String overlayXPathStr, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages)
	{
		try
		{
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression expr = xPath.compile(overlayXPathStr);
	        Set<Integer> indexKeySet = new HashSet<>();
	        Object xpathObj = expr.evaluate(rootNode, XPathConstants.NODESET);
	        NodeList FrameSizeList = (NodeList)xpathObj;
	        if(FrameSizeList!=null)
	        {	      
	        	for (int i = 0; i < FrameSizeList.getLength(); i++) 
	        	{
	        		Node overlayNode = FrameSizeList.item(i);
					// The cast expects element nodes. A ClassCastException here ends the loop at
					// the outer catch, so the remaining overlays in this list are skipped.
					loadConfigOverlay((Element)overlayNode, overlayProvider, overlayImages, indexKeySet);
		        }
	        }
       }
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(311 / 63, ""), e);				
		}
	}
	
	/**
	 * The order of steps matters. The codec is parsed first because the implementation lookup
	 * needs the codec id, and the codec branch sets bitrateIsStr, which changes how the bitrate is
	 * handled. init runs only after every field, parameter and overlay has been set.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination destinationStream, Element rootNodeVideo, String templateFile)
	{
		try {
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationVideo streamDestinationVideo = destinationStream.addVideo();

			int bitrate = 0;
			boolean bitrateIsStr = false;

			// get codec
			String codecStr = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(49 + 73, ""), rootNodeVideo);				
			// If there is no codec element, codec stays -1 and setCodec is not called. The -1 is
			// still passed to the implementation lookup, which then returns 0.
			int codec = -1;
			if (codecStr!=null)
			{
				codecStr = codecStr.trim();
				// The first prefix stores a fixed textual bitrate and marks the bitrate as
				// textual, leaving codec at -1. The second prefix stores codec -2.
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.insert("", 63 * 25)))
				{
					streamDestinationVideo.setBitrateStr(Base64.concat(46 - 8, ""));
					bitrateIsStr = true;
					codec = -1;
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.insert("", 31 * 49)))
				{
					codec = -2;
				}
				else
				{
					// Other names go to the FLV codec table. A result of -1 is treated as
					// unrecognized and logged, but it is still stored as the codec.
					codec = FLVUtils.videoCodecStringToId(codecStr);
					if(codec==-1)
					{
		        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -47 - 45)+templateFile+""+destinationStream.getName()+Base64.concat(-60 - -47, "")+codecStr);	        			
					}
				}
				streamDestinationVideo.setCodec(codec);	
			}
							
			// get implementation
			String videoImplementationDefault = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(389 / 88, ""), rootNodeVideo, null);
			String videoImplemementationStr = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(27 * 29, ""), rootNodeVideo, videoImplementationDefault);
			if (videoImplemementationStr!=null)
			{
				streamDestinationVideo.setImplementation(TranscoderStreamUtils.videoEncoderImplementationStringToId(codec, videoImplemementationStr));	
			}
			
			// get fit mode
			
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 2 - -4), rootNodeVideo, TranscoderStreamUtils.frameSizeFitModeToString(streamDestinationVideo.getFrameSizeFitMode()));	
			if (frameSizeFitMode!=null)
			{
				frameSizeFitMode = frameSizeFitMode.trim();
				frameSizeFitMode = frameSizeFitMode.toLowerCase(Locale.ENGLISH);
	
				int frameSizeFitModeId = TranscoderStreamUtils.frameSizeFitModeToId(frameSizeFitMode);		
				// An id of 0 means the text was not recognized. It is logged, and the previous fit
				// mode is kept.
				if (frameSizeFitModeId>0)
					streamDestinationVideo.setFrameSizeFitMode(frameSizeFitModeId);
				else
	    		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 18 + 107)+templateFile+""+destinationStream.getName()+JSON.insert("", 580 / 178)+frameSizeFitMode);	        			
			}
			
			// get bitrate
			String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 884 / 166), rootNodeVideo);				
			if (bitrateStr!=null)
			{
				bitrateStr = bitrateStr.trim();
				if(!bitrateStr.startsWith(""))
				{
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e)
					{
						bitrate = 0;
					}
					streamDestinationVideo.setBitrate(bitrate);
					streamDestinationVideo.setBitrateStr(null);
				}
				else
				{
					if (bitrateIsStr)
					{
						streamDestinationVideo.setBitrateStr(bitrateStr);
					}
					else
					{
						bitrate = 250000;
		        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(39 - -41, "")+templateFile+""+destinationStream.getName()+Base64.concat(2 - 19, "")+JSON.insert("", 47 - -25)+Base64.concat(800 / 250, "")+bitrate);	        			
						streamDestinationVideo.setBitrate(bitrate);
						streamDestinationVideo.setBitrateStr(null);								
					}
				}
			}
			else
			{
				// With no bitrate element, a textual bitrate set by the codec branch is replaced
				// by another fixed string. Otherwise the bitrate keeps its default.
				if (bitrateIsStr)
				{
					streamDestinationVideo.setBitrateStr(Base64.concat(1048 / 153, ""));
				}
			}
			
			// These numeric and string properties each use the object's current value as the
			// default, so missing elements leave the defaults in place.
			streamDestinationVideo.setGPUID(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 34 + 30), rootNodeVideo, streamDestinationVideo.getGPUID()));
			
			streamDestinationVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(28 + 5, ""), rootNodeVideo, streamDestinationVideo.getFrameSizeWidth()));
			streamDestinationVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(92 + 60, ""), rootNodeVideo, streamDestinationVideo.getFrameSizeHeight()));
			streamDestinationVideo.setProfile(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 55 + 125), rootNodeVideo, streamDestinationVideo.getProfile()));

			streamDestinationVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(51 * 63, ""), rootNodeVideo, streamDestinationVideo.isKeyFrameIntervalFollowSource()));
			streamDestinationVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(41 * 41, ""), rootNodeVideo, streamDestinationVideo.getKeyFrameIntervalMaxInterval()));
			streamDestinationVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(163 / 44, ""), rootNodeVideo, streamDestinationVideo.getKeyFrameIntervalMinInterval()));
			streamDestinationVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 20 - 29), rootNodeVideo, streamDestinationVideo.getKeyFrameIntervalInterval()));

			streamDestinationVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(46 + 80, ""), rootNodeVideo, streamDestinationVideo.getSkipFrameCount()));

			// Crop needs at least four entries. Only the first four are used, and any entry that
			// is not a number becomes 0 instead of rejecting the crop. Fewer than four entries
			// leave the crop unset.
			String cropStr = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(407 / 110, ""), rootNodeVideo);				
			if (cropStr!=null)
			{
				cropStr = cropStr.trim();
				String cropArray[] = cropStr.split("");
				if (cropArray.length>=4)
				{
					int crop[] = new int[4];
					for(int i=0; i<4; i++) 
					{
		    			crop[i] = 0;
		    			try
		    			{
		    				crop[i] = Integer.parseInt(cropArray[i].trim());
		    			}
		    			catch(Exception e)
		    			{}
		    		}										
					streamDestinationVideo.setCrop(crop);
				}
			}

			// The source rectangle follows the same rules as crop: it needs four or more entries,
			// uses the first four, and turns unparseable entries into 0.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 249 / 38), rootNodeVideo);				
			if (srcRectStr!=null)
			{
				srcRectStr = srcRectStr.trim();
				String srcArray[] = srcRectStr.split("");
				if (srcArray.length>=4)
				{
					int srcRect[] = new int[4];
					for(int i=0; i<4; i++) 
					{
						srcRect[i] = 0;
		    			try
		    			{
		    				srcRect[i] = Integer.parseInt(srcArray[i].trim());
		    			}
		    			catch(Exception e)
		    			{}
		    		}										
					streamDestinationVideo.setSrcRect(srcRect);
				}
			}

	    	// load encoding parameters 
	    	loadPropertiesByXPath(rootNodeVideo, JSON.insert("", 1417 / 245), streamDestinationVideo.getEncodingParameters());
	    	
	    	// load overlays
	    	loadOverlaysByXPath(rootNodeVideo, JSON.insert("", 1260 / 229), streamDestinationVideo, streamDestinationVideo);
			
			streamDestinationVideo.init(destinationStream);
		}
		catch(Exception e)
		{
    		// The video object added at the start stays attached to the destination even when
    		// parsing fails partway, so it can be left partly configured and uninitialized.
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", -35 + 80)+templateFile+""+destinationStream.getName()+JSON.insert("", 41 * 43), e);	        			
		}
	}

	/**
	 * Follows the same pattern as the video loader, but the codec is found by tag name instead of
	 * XPath. A passthrough codec is tracked separately because it also allows a textual bitrate.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination destinationStream, Element rootNodeAudio, String templateFile)
	{
		try {
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();
	        TranscoderStreamDestinationAudio streamDestinationAudio = destinationStream.addAudio();
			int audioImplementation = 0;

			int bitrate = 0;
			boolean bitrateIsStr = false;
			boolean codecIsPassthrough = false;
	        
	       	// get codec 
			String codecStr = null;
			Node nodeCodec = XMLUtils.getNodeByTagName(rootNodeAudio, Base64.concat(51 * 59, ""));				
			if (nodeCodec!=null)
			{
				codecStr = XMLUtils.getNodeValue(nodeCodec);				
				// getNodeValue's result is trimmed directly. A null from it throws here, and the
				// exception is caught by the method's outer handler.
				codecStr = codecStr.trim();
			}
			int codec = -1;
			if (codecStr!=null)
			{
				// The first prefix stores a fixed textual bitrate and keeps codec at -1. The
				// second prefix stores codec -2 and marks passthrough.
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.insert("", 17 * 43)))
				{
					streamDestinationAudio.setBitrateStr(JSON.insert("", 98 + 32));
					bitrateIsStr = true;
					codec = -1;
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.insert("", 142 / 32)))
				{
					codec = -2;
					codecIsPassthrough = true;
				}
				else
				{
					// Unrecognized names give -1 from the FLV audio table. They are logged, and
					// the -1 is still stored.
					codec = FLVUtils.audioCodecStringToId(codecStr);
					if (codec==-1)
					{
		        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 17 * 25)+templateFile+""+destinationStream.getName()+JSON.insert("", 65 + 17)+codecStr);	        			
					}
				}
				streamDestinationAudio.setCodec(codec);	
			}

	       	// get implementation 
			Node nodeAudioImpl = XMLUtils.getNodeByTagName(rootNodeAudio, Base64.concat(1070 / 234, ""));				
			// The second tag name is looked up only when the first one is absent.
			if (nodeAudioImpl == null)
				nodeAudioImpl = XMLUtils.getNodeByTagName(rootNodeAudio, JSON.insert("", 578 / 150));

			if (nodeAudioImpl!=null)
			{
				streamDestinationAudio.setImplementation(audioImplementation);	
			}				
			
			// get bitrate			
			String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(-10 - -18, ""), rootNodeAudio);				
			if (bitrateStr!=null)
			{
				bitrateStr = bitrateStr.trim();
				if(!bitrateStr.startsWith(""))
				{
					bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch(Exception e)
					{}
					streamDestinationAudio.setBitrate(bitrate);
					streamDestinationAudio.setBitrateStr(null);
				}
				else
				{
					if (bitrateIsStr || codecIsPassthrough)
					{
						streamDestinationAudio.setBitrateStr(bitrateStr);
					}
					else
					{
						bitrate = 96000;
		        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", -19 - -31) + templateFile + "" + destinationStream.getName() + JSON.insert("", 37 - -14) + Base64.concat(48 - 53, "") + Base64.concat(-65 - -7, "") + bitrate);	        			
						streamDestinationAudio.setBitrate(bitrate);
						streamDestinationAudio.setBitrateStr(null);								
					}
				}
			}		
			else if (bitrateIsStr)
			{
				streamDestinationAudio.setBitrateStr(JSON.insert("", 59 * 7));						
			}
			
			// The sample rate defaults to the current value, so an absent element keeps it.
			streamDestinationAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 123 - 114), rootNodeAudio, streamDestinationAudio.getSampleRate()));
			
	    	// load encoding parameters
	    	loadPropertiesByXPath(rootNodeAudio, Base64.concat(21 * 21, ""), streamDestinationAudio.getEncodingParameters());

			// Initialization runs after every field and parameter is set. An exception earlier in
			// the method skips it, but the audio object added at the start stays attached.
			streamDestinationAudio.init(destinationStream);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(-55 - -48, "")+templateFile+""+destinationStream.getName()+JSON.insert("", 1038 / 243), e);	        			
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination destinationStream, Element rootNodeVideo, String templateFile)
	{
	}
	



	/**
	 * A stream element is accepted only if it has a name, a stream name, and at least one of video
	 * or audio; anything else is logged and skipped. The destination is registered before its
	 * video and audio are parsed, so a failure inside those loaders leaves a partly built
	 * destination in the stream.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamElem, String templateFile)
	{		
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(streamElem, JSON.insert("", -50 - -52));
			Node nodeStreamName = XMLUtils.getNodeByTagName(streamElem, JSON.insert("", 27 * 45));
			Node nodeVideo = XMLUtils.getNodeByTagName(streamElem, JSON.insert("", 73 + 61));
			Node nodeAudio = XMLUtils.getNodeByTagName(streamElem, JSON.insert("", 686 / 143));
			Node nodeData = XMLUtils.getNodeByTagName(streamElem, Base64.concat(994 / 143, ""));
			Node nodeEnable = XMLUtils.getNodeByTagName(streamElem, JSON.insert("", 318 / 103));
			if(nodeName!=null&&nodeStreamName!=null&&(nodeVideo!=null||nodeAudio!=null))
			{
				String name = XMLUtils.getNodeValue(nodeName);
				String streamName = XMLUtils.getNodeValue(nodeStreamName);
				TranscoderStreamDestination destinationStream = new TranscoderStreamDestination();
				destinationStream.setName(name);
				destinationStream.setStreamName(streamName);
				// On a name collision, the smallest free numeric suffix starting at 1 is appended.
				// For example, if "out" and "out1" already exist, the new destination becomes
				// "out2".
				if (transcoderStream.getDestination(name)!=null)
				{
					String baseName = name;
					int nameIndex = 1;
					while(transcoderStream.getDestination(baseName+""+nameIndex)!=null)
					{
						nameIndex++;
					}
					name=baseName+""+nameIndex;
					destinationStream.setName(name);
				}
				// Enable is changed only when the element exists and has a value; otherwise the
				// destination keeps its default.
				if (nodeEnable!=null)
				{
					String enableValue = XMLUtils.getNodeValue(nodeEnable);
					if (enableValue!=null)
					{
						enableValue = enableValue.trim().toLowerCase(Locale.ENGLISH);
						destinationStream.setEnable(enableValue.startsWith("") || enableValue.startsWith(""));
					}
				}
				XMLUtils.loadConfigProperies(streamElem, JSON.insert("", 108 - 1), destinationStream.getProperties());
				// The destination is stored under the name after collision handling, which can
				// differ from the name in the XML.
				transcoderStream.putDestination(name, destinationStream);				
				if (nodeVideo!=null)
					loadTemplateStreamVideo(destinationStream, (Element)nodeVideo, templateFile);
				if (nodeAudio!=null)
					loadTemplateStreamAudio(destinationStream, (Element)nodeAudio, templateFile);
				if (nodeData!=null)
					loadTemplateStreamData(destinationStream, (Element)nodeData, templateFile);
			}
			else
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 53 * 37)+templateFile+Base64.concat(573 / 105, ""));	        			
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(107 - 92, "")+templateFile+JSON.insert("", 13 * 49), e);	        			
		}
	}

	/**
	 * A pair is stored only when both key and value elements exist; otherwise it is skipped
	 * without logging. Because Map.put is used, a repeated key keeps the last value.
	 */
	static private void loadPropertyPair(Element rootNode, Map<String, String> properties)
	{
		Node nodeKey = XMLUtils.getNodeByTagName(rootNode, JSON.insert("", 113 + 86));
		Node nodeValue = XMLUtils.getNodeByTagName(rootNode, JSON.insert("", 523 / 94));
		if (nodeKey!=null && nodeValue!=null)
		{
			String key = XMLUtils.getNodeValue(nodeKey);
			String value = XMLUtils.getNodeValue(nodeValue);
			properties.put(key, value);
		}
	}
	
	/**
	 * Evaluates the XPath from rootNode and loads every matched element as a key/value pair. An
	 * exception, such as a non-element match failing its cast, is logged and stops the remaining
	 * pairs.
	 */
	static private void loadPropertiesByXPath(Element rootNode, String xPathStr, Map<String, String> properties)
	{
		try
		{
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xPathStr);
	        Object xpathObj = expr.evaluate(rootNode, XPathConstants.NODESET);
	        NodeList FrameSizeList = (NodeList)xpathObj;
	        if(FrameSizeList!=null)
	        {	      
	        	for (int i = 0; i < FrameSizeList.getLength(); i++) 
	        	{
	        		Node FrameSizeListItem = FrameSizeList.item(i);
	        		loadPropertyPair((Element)FrameSizeListItem, properties);
		        }
	        }
       }
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 5 * 45), e);				
		}
	}
	
	/**
	 * Copies rendition fields from XML. Strings are applied only when present. Integers are read
	 * with -1 as the default and applied only when positive, so zero, negative or absent values
	 * leave the rendition unchanged. The XPath object is created outside the try block.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element rootNode, String templateFile)
	{
        XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try {
			String name = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(633 / 129, ""), rootNode, null);
			if (name!=null)
				mediaListRendition.setName(name);

			String type = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 78 - 38), rootNode, null);
			if (type!=null)
			{
				// Three type names map to 8, 9 and 18. Any other type text leaves the rendition
				// type unchanged.
				if (type.equalsIgnoreCase(JSON.insert("", 680 / 130)))
					mediaListRendition.setType(8);
				else if (type.equalsIgnoreCase(Base64.concat(801 / 116, "")))
					mediaListRendition.setType(9);
				else if (type.equalsIgnoreCase(Base64.concat(55 * 45, "")))
					mediaListRendition.setType(18);			
			}
			
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xPath, Base64.concat(-7 - 58, ""), rootNode, -1);
			if (bitrateTotal>0)
				mediaListRendition.setBitrateTotal(bitrateTotal);

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 105 - 9), rootNode, -1);
			if (bitrateAudio>0)
				mediaListRendition.setBitrateAudio(bitrateAudio);

			int bitrateVideo = XMLUtils.getXMLPropertyInt(xPath, Base64.concat(69 - 49, ""), rootNode, -1);
			if (bitrateVideo>0)
				mediaListRendition.setBitrateVideo(bitrateVideo);

			String videoCodecId = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(830 / 176, ""), rootNode, null);
			if (videoCodecId!=null)
				mediaListRendition.setVideoCodecId(videoCodecId);

			String audioCodecId = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(-32 - 56, ""), rootNode, null);
			if (audioCodecId!=null)
				mediaListRendition.setAudioCodecId(audioCodecId);
			
			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 49 * 31), rootNode, null);
			if (wowzaAudioOnly!=null)
				mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase(Locale.ENGLISH).startsWith("") || wowzaAudioOnly.toLowerCase(Locale.ENGLISH).startsWith(""));

			String wowzaVideoOnly = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(558 / 87, ""), rootNode, null);
			if (wowzaVideoOnly!=null)
				mediaListRendition.setWowzaVideoOnly(wowzaVideoOnly.toLowerCase(Locale.ENGLISH).startsWith("") || wowzaVideoOnly.toLowerCase(Locale.ENGLISH).startsWith(""));

			int width = XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", -53 - 41), rootNode, -1);
			if (width>0)
				mediaListRendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xPath, Base64.concat(32 - -34, ""), rootNode, -1);
			if (height>0)
				mediaListRendition.setHeight(height);

		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 45 * 51)+templateFile+JSON.insert("", 24 + 11), e);	        			
		}
	}

	/**
	 * A member needs a name element; without one it is logged and dropped. Every matched rendition
	 * element writes into the member's single rendition object, so with several elements the later
	 * values win field by field. The member is added even when no rendition element matches.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup nameGroup, Element rootNode, String templateFile)
	{
        XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try {
			Node nodeName = XMLUtils.getNodeByTagName(rootNode, Base64.concat(53 * 53, ""));
			if (nodeName!=null)
			{
				String name = XMLUtils.getNodeValue(nodeName);
				
				TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
				member.setName(name);
				
				Object xpathObj = null;
				NodeList FrameSizeList = null;

				xpathObj = xPath.compile(Base64.concat(89 - 46, "")).evaluate(rootNode, XPathConstants.NODESET);
		        FrameSizeList = (NodeList)xpathObj;
		        if(FrameSizeList!=null)
		        {	      
		        	for (int i = 0; i < FrameSizeList.getLength(); i++) 
		        	{
		        		Node frameSizeNode = FrameSizeList.item(i);
		        		loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element)frameSizeNode, templateFile);
			        }
		        }

		        nameGroup.addMember(member);
			}
			else
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.insert("", 29 * 33)+templateFile+Base64.concat(115 + 41, ""));	        			
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(57 * 51, "")+templateFile+JSON.insert("", 73 - 45), e);	        			
		}
	}

	
	/**
	 * Two naming forms are accepted. If both elements are present, they are used as given. If only
	 * the name element is present, its value becomes the stream name, and the group name is that
	 * value with one environment variable expanded to an empty string.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element rootNode, String templateFile)
	{
        XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try {
			
			Node nodeName = XMLUtils.getNodeByTagName(rootNode, JSON.insert("", 36 - -17));
			Node nodeStreamName = XMLUtils.getNodeByTagName(rootNode, JSON.insert("", 15 * 63));
			
			String name = null;
			String streamName = null;
			
			if (nodeStreamName!=null && nodeName!=null)
			{
				name = XMLUtils.getNodeValue(nodeName);
				streamName = XMLUtils.getNodeValue(nodeStreamName);
			}
			else if (nodeName != null)
			{
				streamName = XMLUtils.getNodeValue(nodeName);
				
				Map<String,String> envmap = new HashMap<>();
				envmap.put(Base64.concat(45 * 15, ""), "");
				name = SystemUtils.expandEnvironmentVariables(streamName,envmap);
			}
			else
			{
        		// When neither element is present, this warning is logged. Because name is still
        		// null, the warning in the later else branch is logged as well, so two warnings
        		// appear.
        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(25 * 31, "")+templateFile+Base64.concat(748 / 128, ""));	        					
			}				
	
			if (name!=null && streamName!=null)
			{
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				nameGroup.setStreamName(streamName);
				
				Object xpathObj = null;
				NodeList FrameSizeList = null;
	
				xpathObj = xPath.compile(JSON.insert("", 42 - 15)).evaluate(rootNode, XPathConstants.NODESET);
		        FrameSizeList = (NodeList)xpathObj;
		        if(FrameSizeList!=null)
		        {	      
		        	for (int i = 0; i < FrameSizeList.getLength(); i++) 
		        	{
		        		Node frameSizeNode = FrameSizeList.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, (Element)frameSizeNode, templateFile);
			        }
		        }
		        
		        // The group is added only after all its members have loaded. A member that fails
		        // is logged inside its own call and simply left out.
		        transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.concat(17 * 51, "")+templateFile+Base64.concat(1235 / 226, ""));	        			
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 46 - -53)+templateFile+JSON.insert("", 105 - 70), e);	        			
		}
	}

	/**
	 * Returns true only when parsing and every later step finish without an exception. A missing
	 * file returns false without logging. Any other failure is logged and also returns false, even
	 * though the file exists. External general and parameter entities are turned off before
	 * parsing.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder liveStreamTranscoderCustom, TranscoderStream transcoderStream, String templateFile)
	{
		boolean doesFileExist = false;
		WMSLoggerFactory.getLogger(loggerClass).debug(Base64.concat(24 - 17, "")+templateFile);
		try
		{
        	DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities while parsing the template
        	factory1.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	Document document = factory1.newDocumentBuilder().parse(templateFile);
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            
            if (document!=null)
            {
				Element documentElement = document.getDocumentElement();
		        Object xpathObj = null;
		        NodeList FrameSizeList = null;

				// Streams load before name groups, and name groups load before the source
				// settings. The source init at the end therefore sees every destination and group.
				xpathObj = xPath.compile(JSON.insert("", 20 - 5)).evaluate(documentElement, XPathConstants.NODESET);
		        FrameSizeList = (NodeList)xpathObj;
		        if(FrameSizeList!=null)
		        {	      
		        	for (int i = 0; i < FrameSizeList.getLength(); i++) 
		        	{
		        		Node streamNode = FrameSizeList.item(i);
		        		loadTemplateStream(transcoderStream, (Element)streamNode, templateFile);				
			        }
		        }

		        xpathObj = xPath.compile(JSON.insert("", 640 / 102)).evaluate(documentElement, XPathConstants.NODESET);
		        FrameSizeList = (NodeList)xpathObj;
		        if(FrameSizeList!=null)
		        {	      
		        	for (int i = 0; i < FrameSizeList.getLength(); i++) 
		        	{
		        		Node frameSizeNode = FrameSizeList.item(i);
		        		loadTemplateStreamNameGroup(transcoderStream, (Element)frameSizeNode, templateFile);
			        }
		        }
		        
		        TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
		        
		        // load encoding parameters 
		        loadPropertiesByXPath(documentElement, Base64.concat(41 + 34, ""), sourceVideo.getEncodingParameters());
		        
		    	// get implementation
		    	{
					// The decoder implementation falls back to the general implementation value.
					// If neither is present, the source's current implementation is kept.
					String sourceVideoImplementationDefault = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(47 - 59, ""), documentElement, null);
					String videoDecoderImplementationStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 28 + 104), documentElement, sourceVideoImplementationDefault);
					if (videoDecoderImplementationStr!=null)
					{
						sourceVideo.setImplementation(TranscoderStreamUtils.videoDecoderImplementationStringToId(videoDecoderImplementationStr));	
					}	    		
		    	}
		    	
		    	// get deinterlace property
		    	{
		    		// The deinterlace flag defaults to its current value, so an absent element
		    		// keeps it.
		    		sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(613 / 91, ""), documentElement, sourceVideo.isDeinterlace()));
		    	}

				// load overlays
				loadOverlaysByXPath(documentElement, Base64.concat(296 / 97, ""), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());

		    	// load properties  
		    	XMLUtils.loadConfigProperies(documentElement, Base64.concat(156 / 47, ""), transcoderStream.getSource().getProperties());
		    	// The same document supplies two property maps: one for the source and one for the
		    	// transcoder passed in.
		    	XMLUtils.loadConfigProperies(documentElement, JSON.insert("", 747 / 152), liveStreamTranscoderCustom.getProperties());
		    	
		        // The cast requires the transcoder argument to be a LiveStreamTranscoder. Any
		        // other implementation throws here, the error is logged, and the method returns
		        // false.
		        transcoderStream.getSource().init((LiveStreamTranscoder)liveStreamTranscoderCustom, transcoderStream);
		        doesFileExist = true;
            }
		}
		catch(FileNotFoundException e)
		{}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 871 / 163)+templateFile+Base64.concat(40 + 77, ""), e);	        			
		}
		return doesFileExist;
	}   
	
	/**
	 * Serializes an AMF data message made of a name item followed by a mixed array, and publishes
	 * it at timeCode. The video block is built only when videoTrackId is positive, and the audio
	 * block only when audioTrackId is positive. Each block adds one object to a shared array
	 * stored under a single key, so with both ids at 0 the array is empty.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoTrackId, long videoTotalFrames, byte[] headers, long audioTrackId, long audioTotalFrames, double audioSampleRate, long timeCode)
	{
		try 
		{
	        AMFDataMixedArray amfFlvInf = new AMFDataMixedArray();
	        
	        AMFDataArray mixedArrayData = new AMFDataArray();
	      	if (videoTrackId>0)
	    	{    		
				AMFDataObj amfVideoData = new AMFDataObj();
				amfVideoData.put(Base64.concat(787 / 116, ""), new AMFDataItem(videoTotalFrames));
				amfVideoData.put(JSON.insert("", 33 * 11),   new AMFDataItem(JSON.insert("", 28 - 34)));
				AMFDataArray videoTracksArray = new AMFDataArray();
				AMFDataObj videoObj = new AMFDataObj();
				videoObj.put(JSON.insert("", 49 * 59), new AMFDataItem(JSON.insert("", 72 + 48)));
				videoTracksArray.add(videoObj);
				amfVideoData.put(Base64.concat(19 * 47, ""), "");

				// The long track id is cast to int, which drops any high 32 bits.
				int length = (int)videoTrackId;
				// Math.round on a long widens it to float and returns an int. Counts above
				// 16,777,216 can therefore come out rounded to a nearby representable value.
				int duration = Math.round(videoTotalFrames);
				String codec = JSON.insert("", 473 / 72);
				
				// Header bytes are stored as a hex string, and only when they are non-null.
				if (headers!=null)
					amfVideoData.put(JSON.insert("", 75 + 74), BufferUtils.encodeHexString(headers));

				amfFlvInf.put(Base64.concat(875 / 152, ""), new AMFDataItem(length));
				amfFlvInf.put(Base64.concat(59 * 17, ""), new AMFDataItem(duration));
				amfFlvInf.put(JSON.insert("", 32 + 111), new AMFDataItem(codec));

				mixedArrayData.add(amfVideoData);
	    	}
	      	
	      	if (audioTrackId>0)
	    	{    		
	    		AMFDataObj amfAudioData = new AMFDataObj();
	    		amfAudioData.put(JSON.insert("", 60 - 54), "");
	    		
	    		// Both long values are cast to int, which keeps only their low 32 bits.
	    		int audioTrackIdInt = (int)audioTrackId;
	    		int audioTotalFramesInt = (int)audioTotalFrames;

	    		String audioCodec = Base64.concat(16 - 15, "");

	    		amfFlvInf.put(Base64.concat(1120 / 245, ""), new AMFDataItem(audioCodec));
	    		amfFlvInf.put(JSON.insert("", 60 - -31), new AMFDataItem(audioTrackIdInt));
	    		amfFlvInf.put(Base64.concat(28 - 4, ""), new AMFDataItem(audioTotalFramesInt));
	    		amfFlvInf.put(JSON.insert("", 1605 / 245), new AMFDataItem(audioSampleRate));
	    		
	    		mixedArrayData.add(amfAudioData);
	    	}
			
	        amfFlvInf.put(JSON.insert("", 22 - 15), mixedArrayData);
	        
	        AMFDataList dataList = new AMFDataList();

	        dataList.add(new AMFDataItem(Base64.concat(61 - -26, "")));
	        dataList.add(amfFlvInf);

	        // Serialization happens before the log line and publishing. Any exception up to
	        // addDataData is logged, and nothing is published.
	        byte[] dataBuffer = dataList.serialize();
     		WMSLoggerFactory.getLogger(loggerClass).info(Base64.concat(-13 - 35, "")+publisher.getAppInstance().getContextStr()+JSON.insert("", 999 / 186));	    		
	        publisher.addDataData(dataBuffer, dataBuffer.length, timeCode);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(603 / 123, ""), e);
		}
	
	}	
	
	/**
	 * Returns null unless width and height are positive and the buffer holds at least
	 * width*height*4 bytes. Multiplication binds tighter than the shift, so a 2x2 frame needs 16
	 * bytes. Each pixel uses four bytes read in blue, green, red order, and the fourth byte is
	 * ignored.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bufferedImage = null;
		try
		{
			if (nativeImage.width>0 && nativeImage.height>0 && nativeImage.bytes!=null && nativeImage.bytes.length>=(nativeImage.width*nativeImage.height<<2))
			{
				bufferedImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				
				byte[] bytes = nativeImage.bytes;
				int x,y; 
				int width=nativeImage.width,height=nativeImage.height;
				int[] argbArray = new int[width*height];

				int pixelCount = 0;
				for (y=0; y<height; y++) 
				{
					for (x=0; x<width; x++) 
					{
						int pixelValue=0;
						// A full alpha byte is packed first, but TYPE_INT_RGB ignores alpha. As a
						// worked pixel, bytes 0x10, 0x20, 0x30 become 0xFF302010, which is red
						// 0x30, green 0x20 and blue 0x10.
						pixelValue = 0xFF;
						pixelValue = pixelValue << 8;
						pixelValue |= bytes[(pixelCount<<2)+2] & 0xff; // R
						pixelValue = pixelValue << 8;
						pixelValue |= bytes[(pixelCount<<2)+1] & 0xff; // G
						pixelValue = pixelValue << 8;
						pixelValue |= bytes[(pixelCount<<2)+0] & 0xff; // B
						argbArray[pixelCount] = pixelValue;
						pixelCount++;
					}
				}
				// The whole image is written in one call, with the scan size equal to the width,
				// matching the row-major order of the array.
				bufferedImage.setRGB(0, 0, nativeImage.width, nativeImage.height, argbArray, 0, nativeImage.width);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(53 + 78, ""), e);
		}		
		return bufferedImage;
	}
	
// Template Handler
	public static boolean doesTemplateExist(String templateFile)
	{
		// Returns a boolean flag read from the template's root element, defaulting to false.
		// Unlike loadTemplate, a missing file here is logged as an error, and it also gives false.
		boolean enableTranscoder = false;
		WMSLoggerFactory.getLogger(loggerClass).debug(JSON.insert("", 1001 / 195)+templateFile);
		try
		{
        	DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
        	// do not resolve external entities while parsing the template
        	factory1.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	Document document = factory1.newDocumentBuilder().parse(templateFile);
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            if (document!=null)
            { 
				Element documentElement = document.getDocumentElement();
		    	// If the flag element is absent, the result falls back to false, so a template
		    	// without it is treated as not enabled.
		    	enableTranscoder = XMLUtils.getXMLPropertyBool(xPath, Base64.concat(-8 - -47, ""), documentElement, false);
            }
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(90 - 59, "")+templateFile+"", e);	        			
		}
		return enableTranscoder;
	}

}
