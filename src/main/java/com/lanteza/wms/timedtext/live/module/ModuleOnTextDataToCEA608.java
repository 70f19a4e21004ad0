/*
 * Converts caption text into CEA-608 closed caption commands and inserts them into H.264 video as
 * SEI messages. The text arrives either as stream data events or through direct calls. onAppStart
 * loads the settings, and onStreamCreate gives each new stream a ClosedCaptionStreamHandler that
 * is registered both as a data callback and as an SEI listener. Incoming text is queued under the
 * handler's lock. On each H.264 video packet the handler turns queued text into command sets and
 * sends up to commandsPerFrame commands of the oldest set. Once every set is sent and
 * maxDisplayTime has passed, it sends erase commands to clear the screen.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase
{
	private IApplicationInstance appInstance = null;

	/**
	 * These are module-wide values that onAppStart may override. onStreamCreate copies
	 * maxDisplayTime, commandsPerFrame, channel, color and characterSet into each new handler,
	 * while the three boolean flags below are read directly by every handler.
	 */
	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = Base64.concat(51 * 7, "");
	private boolean verboseLogging = false;
	private boolean processTranscodeResults = false;
	private boolean removeExistingCaptions = false;

	/**
	 * This is in milliseconds, because it is compared against differences of
	 * System.currentTimeMillis() in onVideoH264Packet.
	 */
	static public final int DEFAULT_MAXDISPLAYTIME = 10000;
	
	/**
	 * Holds one queued caption text before it is wrapped and converted into commands.
	 */
	class CCTextBlock
	{
		public String text = null;

		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}
	
	/**
	 * Holds a converted caption as 16-bit commands (high byte first, low byte second). cpos is the
	 * index of the next command not yet sent in a video packet.
	 */
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;
		
		/**
		 * The set is done once every command up to ccCommands.length has been sent.
		 */
		public boolean isEmpty()
		{
			if (cpos >= ccCommands.length)
				return true;
			return false;
		}
	}
	
	/**
	 * There is one handler per stream. lock guards both pending lists, because text can be added
	 * by data callbacks and addClosedCaptionText while onVideoH264Packet drains the lists.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		private List<CCTextBlock> pendingTextBlocks = new ArrayList<CCTextBlock>();
		private List<CCCommandSet> pendingCommandSets = new ArrayList<CCCommandSet>();
		/**
		 * The value -1 means not yet known; getPacketFrameType fills it on the first inter frame
		 * and keeps it for the life of the handler.
		 */
		private int nalLengthSize = -1;
		private Object lock = new Object();

		/**
		 * This is the time when the last pending command set finished, or -1 when no screen clear
		 * is due.
		 */
		private long lastEmptyTime = -1;

		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		private int commandsPerFrame = 31;
		/**
		 * H.264 defines SEI payload type 4 as registered ITU-T T.35 user data.
		 */
		private int payloadType = 4;
		private int channel = 0;
		/**
		 * This is the wrap width used by toCaptionLines, so each caption row holds at most 32
		 * characters.
		 */
		private int lineWidth = 32;
		private int color = 0;
		private String characterSet = Base64.concat(5 * 57, "");
		/**
		 * True means the transcode warning has not been logged yet, so the message is written only
		 * once per handler.
		 */
		private boolean transcodeWarningLogged = true;

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
        	// Packets from transcode results are dropped unless processTranscodeResults is set in
        	// onAppStart.
        	if (stream.isTranscodeResult() && !processTranscodeResults)
        	{
        		if (transcodeWarningLogged)
        		{
        			getLogger().info(JSON.insert("", -41 - -2) + stream.getContextStr() + Base64.concat(1333 / 212, ""));
        			transcodeWarningLogged = false;
        		}
        		return;
        	}

        	CCTextBlock textBlock = null;
    		// A null result, from fewer than two params or an unsupported type at index 1, queues
    		// nothing.
    		String commandText = extractCaptionText(params);
    		if (commandText != null)
				textBlock = new CCTextBlock(commandText);
    		
			if (textBlock != null)
			{
            	if (verboseLogging)
            		getLogger().info(Base64.concat(8 - 47, "") + stream.getContextStr() + Base64.concat(193 / 34, "") + textBlock.text);

				synchronized(lock)
				{
					pendingTextBlocks.add(textBlock);
				}
			}
		}

		public ClosedCaptionStreamHandler()
		{
		}

		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages seiMessages)
		{
			// The context may be null when the stream has no client or vhost, and it is passed on
			// unchanged to the character encoding.
			CEACaptionConversionContext cEACaptionConversionContext = getConversionContext(stream);
			int videoCodec = FLVUtils.getVideoCodec(videoPacket);

			// only H.264 video carries the SEI captions
			if (videoCodec != 7)
			{
				// Text queued while non-H.264 video flows is discarded rather than held until
				// H.264 video arrives.
				synchronized(lock)
				{
					pendingTextBlocks.clear();
				}
				return;
			}

			// Existing CEA-608 captions are stripped before any new ones are added, so only this
			// module's captions remain.
			if (removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
			
			List<CCTextBlock> textBlockList = null;
			// The queue is copied and cleared inside the lock, so conversion below runs without
			// holding it.
			synchronized(lock)
			{
				if (pendingTextBlocks.size() > 0)
				{
					textBlockList = new ArrayList<CCTextBlock>();
					textBlockList.addAll(pendingTextBlocks);
					pendingTextBlocks.clear();
				}
			}

			if (textBlockList != null)
			{
				for(CCTextBlock textBlock : textBlockList)
				{
					CCCommandSet cpkt = buildCommandSet(cEACaptionConversionContext, toCaptionLines(textBlock.text), characterSet, channel);
					// A null set stops the loop, and the remaining blocks of this batch are lost
					// because the queue was already cleared.
					if (cpkt == null)
						break;

					synchronized(lock)
					{
						pendingCommandSets.add(cpkt);
					}
				}
			}

			// Only the oldest command set is sent, so sets reach the viewer in queue order.
			CCCommandSet cpkt = null;
			synchronized (lock)
			{
				if (pendingCommandSets.size() > 0)
					cpkt = pendingCommandSets.get(0);
			}
			
			long nowTime = System.currentTimeMillis();
			
			if (cpkt != null)
			{
				// For example, a set of 40 commands with commandsPerFrame 31 is sent as 31
				// commands in one packet and 9 in the next.
				int frameType = getPacketFrameType(stream, videoPacket);
				
				// no caption commands on frame type 3
				if (frameType != 3)
				{
					// Sending resumes, so any clear that was scheduled earlier is cancelled.
					lastEmptyTime = -1;
					
					int processSize = cpkt.ccCommands.length - cpkt.cpos;
					if (processSize > commandsPerFrame)
						processSize = commandsPerFrame;

					byte[] seiContent = buildCea608SeiBytes(cpkt.ccCommands, cpkt.cpos, processSize);
					if (seiContent != null)
					{
						// The position advances only when bytes were built, so a failed build
						// retries the same commands on the next packet.
						cpkt.cpos += processSize;

						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(payloadType, seiContent, 0, seiContent.length));
					}
				}

				// This check also runs on frame type 3, where nothing is sent.
				if (cpkt.isEmpty())
				{
					synchronized (lock)
					{
						pendingCommandSets.remove(cpkt);
						// lastEmptyTime is set only when the last set finishes, so the display
						// timer starts after all queued captions are on screen.
						if (pendingCommandSets.size() <= 0)
							lastEmptyTime = nowTime;
					}
				}
			}
			
			// clear the displayed caption once it has been shown for maxDisplayTime
			if (this.maxDisplayTime > 0)
			{
				// For example, if the last set finished at 1000 and maxDisplayTime is 10000, a
				// packet at 11000 or later sends the ENM and EDM commands for the channel.
				// Resetting lastEmptyTime to -1 ensures the clear is sent only once.
				if (lastEmptyTime >= 0 && nowTime-lastEmptyTime >= this.maxDisplayTime)
				{
					lastEmptyTime = -1;
					short[] ccCommands = new short[] {ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel], ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]};

					byte[] seiContent = buildCea608SeiBytes(ccCommands, 0, ccCommands.length);
					if (seiContent != null)
					{
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(payloadType, seiContent, 0, seiContent.length));
					}
				}
			}
		}
		
		/**
		 * This returns null if the stream, its client or the vhost is missing.
		 */
		private final CEACaptionConversionContext getConversionContext(IMediaStream stream)
		{
			CEACaptionConversionContext cEACaptionConversionContext = null;
			if (stream != null)
			{
				IClient client = stream.getClient();
				if (client != null)
				{
					IVHost vhost = client.getVHost();
					if (vhost != null)
						cEACaptionConversionContext = vhost.getCEACaptionConversionContext();
				}
			}
			return cEACaptionConversionContext;
		}

		/**
		 * Queues text directly, bypassing the transcode check; it is logged every time regardless
		 * of verboseLogging.
		 */
		public void addClosedCaptionText(String captionText)
		{
			CCTextBlock textBlock = new CCTextBlock(captionText);
			getLogger().info(Base64.concat(40 - -25, "") + textBlock.text);

			synchronized(lock)
			{
				pendingTextBlocks.add(textBlock);
			}
		}
		
		/**
		 * Builds the SEI payload: start code, cc header byte 0x03, 0xC0 plus the command count,
		 * marker 0xFF, then per command 0xFC followed by the two parity-encoded bytes, and a
		 * trailing 0xFF.
		 */
		private final byte[] buildCea608SeiBytes(short[] ccCommands, int cpos, int clen)
		{
			// The size is the start code length plus 3 header bytes, 3 bytes per command, and 1
			// trailing byte. For example, 2 commands give SEI_STARTCODE.length + 10 bytes.
			byte[] seiByteContent = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length+3+clen*3+1];
			
			int pos = 0;

			System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, seiByteContent, pos, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
			pos += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
			
			seiByteContent[pos++] = 0x03;

			// 0xC0 marker plus the number of commands that follow
			seiByteContent[pos++] = (byte)( 0x00C0 | clen );

			// fixed marker bits
			seiByteContent[pos++] = (byte)0xFF;
			
			for(int i=0; i < clen; i++)
			{
				// CEA-608 data indicator
				seiByteContent[pos++] = (byte)0xfc;
				
				// both bytes of the command with parity applied
				seiByteContent[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)((ccCommands[cpos+i]>>8)&0xff));
				seiByteContent[pos++] = ClosedCaptionCEA608Utils.calcParity((byte)(ccCommands[cpos+i]&0xff));
			}

			seiByteContent[pos++] = (byte)0xff;
						
			return seiByteContent;
		}
		
		private final int getPacketFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			int videoFrameType = FLVUtils.getVideoFrameType(videoPacket);
			int frameType = videoFrameType;
			// FLV frame type 2 is an inter frame. Its real type is read from the H.264 data, which
			// starts after the 5-byte FLV AVC header: one byte for frame and codec, one byte for
			// packet type, and three bytes for composition time.
			if (videoFrameType == 2 && videoPacket.getSize() > 5)
			{
				byte[] videoPacketBuffer = videoPacket.getData();
				int videoPacketOffset = 5;
				int videoPacketLen = videoPacketBuffer.length - videoPacketOffset;

				if (nalLengthSize < 0)
					nalLengthSize = getNalUnitLength(stream, videoPacket.getAbsTimecode());

				frameType = H264Utils.extractFrameType(videoPacketBuffer, videoPacketOffset, videoPacketLen, nalLengthSize);
			}
		
			return frameType;
		}

		/**
		 * Defaults to 4-byte NAL length prefixes unless the codec config packet at this timecode
		 * decodes as AVCC.
		 */
		private final int getNalUnitLength(IMediaStream stream, long absTimecode)
		{
			int nalLengthSize = 4;
			AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
			if (videoConfigPacket != null)
			{
				byte[] videoConfigBuffer = videoConfigPacket.getData();
				int videoConfigSize = videoConfigPacket.getSize();
				if (videoConfigBuffer != null && videoConfigSize > 5)
				{
					// Offset 5 skips the same FLV AVC header that precedes the AVCC record.
					H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(videoConfigBuffer, 5);
					if (avccInfo != null)
						nalLengthSize = avccInfo.getNALUnitLen();
				}
			}
			return nalLengthSize;
		}
		
		/**
		 * Only the second parameter is inspected; the first is ignored.
		 */
		private final String extractCaptionText(AMFDataList params)
		{
			int bindexText = 1;
			String commandText = null;
			
			if (params.size() >= 2)
			{
				// AMF object (3) or ECMA array (8)
				if (params.getType(bindexText) == 3 || params.getType(bindexText) == 8)
					commandText = params.getObject(bindexText).getString(JSON.insert("", 53 - 9));
			}
			
			return commandText;
		}
		
		/**
		 * Each HTML line break starts a new row, and markup is removed before each piece is
		 * wrapped at lineWidth.
		 */
		private final List<String> toCaptionLines(String text)
		{
			List<String> cpktList = new ArrayList<String>();
			
			List<String> cpktStrList = TimedTextConversionUtils.breakOnHtmlBreaks(text);
			for(String cpktStr : cpktStrList)
			{
				cpktStr = TimedTextConversionUtils.removeHtml(cpktStr);
				
				List<String> cpktStrs = wrapText(cpktStr, lineWidth);
				cpktList.addAll(cpktStrs);
			}
			
			return cpktList;
		}
		
		
		/**
		 * For example, "hello world foo" with maxLength 8 gives "hello", "world", "foo". An empty
		 * or all-space input still yields one empty line, because the do loop runs once.
		 */
		private final List<String> wrapText(String str, int maxLength)
		{
			List<String> cpktStrs = new ArrayList<String>();

			str = str.trim();
			
			do
			{
				String cpktStr = str;
				
				if (cpktStr.length() > maxLength)
				{
					boolean foundSpace = false;
					// The search starts at index maxLength itself, so a space exactly there yields
					// a line of maxLength characters. A word with no space in range is cut hard at
					// maxLength.
					for(int i=maxLength; i>=0; i--)
					{
						if (Character.isWhitespace(str.charAt(i)))
						{
							foundSpace = true;
							cpktStr = str.substring(0, i);
							str = str.substring(i+1);
							break;
						}
					}
					
					if (!foundSpace)
					{
						cpktStr = str.substring(0, maxLength);
						str = str.substring(maxLength);
					}
				}
				else
				{
					str = "";
				}
				
				cpktStr = cpktStr.trim();
				cpktStrs.add(cpktStr);
				str = str.trim();
			}
			while(str.length() > 0);

			return cpktStrs;
		} 

		private final byte[] encodeCharToCea608(CEACaptionConversionContext cEACaptionConversionContext, String cpktStr, int pos, String characterSet, int channel)
		{
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(cEACaptionConversionContext, cpktStr, pos, characterSet, channel);
		}

		/**
		 * Counts the encoded bytes with the same pairing rules buildCommandSet uses, so the array
		 * is sized exactly. Each line is padded to an even count.
		 */
		private final int measureCommandLength(CEACaptionConversionContext cEACaptionConversionContext, List<String> cpktLines, String characterSet, int channel)
		{
			int clen = 0;
			
			for(String cpktStr : cpktLines)
			{
				int lineLen = 0;
				for(int i=0; i<cpktStr.length(); i++)
				{
					byte[] cpktBytes = encodeCharToCea608(cEACaptionConversionContext, cpktStr, i, characterSet, channel);
					for(int j=0; j<cpktBytes.length; j++)
					{
						// a control byte (below 32) always starts a new byte pair
						int cpktCharData = (int)cpktBytes[j] & 0xff;
						// For example, if "A" is followed by a character that encodes as a control
						// byte and a second byte, the count goes 1, then 2 (pad), 3, 4. That is
						// two commands.
						if (cpktCharData < 32 && lineLen%2>0)
							lineLen++;
						lineLen++;
					}
				}
				if (lineLen%2>0)
					lineLen++;

				clen += lineLen;
			}
			
			return clen;
		}
		
		/**
		 * For example, 2 lines of 4 bytes each give 2 + 1 + 4 + 8/2 + 2 = 13 commands.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext cEACaptionConversionContext, List<String> cpktLines, String characterSet, int channel)
		{
			CCCommandSet cpktNew = new CCCommandSet();
			
			int clen = 2;					// header ENM/RCL
			clen += 1;						// initial preamble address code
			clen += cpktLines.size() * 2; 	// preamble address code and basic attribute per text row
			clen += measureCommandLength(cEACaptionConversionContext, cpktLines, characterSet, channel)/2;	// character byte pairs
			clen += 2;						// footer EDM/EOC (thus terminating the caption)
			
			cpktNew.ccCommands = new short[clen];

			int cpos = 0;
			
			// erase non-displayed memory
			cpktNew.ccCommands[cpos] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
			cpos++;

			// resume caption loading
			cpktNew.ccCommands[cpos] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel];
			cpos++;
			
			// preamble address code for the first row with the configured color
			cpktNew.ccCommands[cpos] = (short) ((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0])|(ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]) );
			cpos++;

			// place the lines on the bottom rows
			int rowOffset = 15-cpktLines.size();
			if (rowOffset < 0)
				rowOffset = 0;

			// At most 15 rows are written, matching the 15-entry row range used by the offset.
			for(int i=0; i<Math.min(cpktLines.size(),15); i++)
			{
				cpktNew.ccCommands[cpos] = (short)(0xffff&((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][rowOffset+i])|(ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][rowOffset+i])));
				cpos++;
				// Each row's preamble is followed by a basic attribute command from entry 0 of
				// CONTROLCODES_BAS.
				cpktNew.ccCommands[cpos] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];	
				cpos++;

				String cpktStr = cpktLines.get(i);

				// pack the caption text two bytes per command
				int bpos = 0;

				for(int j=0; j<cpktStr.length(); j++)
				{
					byte[] cpktBytes = encodeCharToCea608(cEACaptionConversionContext, cpktStr, j, characterSet, channel);
					for(int k=0; k<cpktBytes.length; k++)
					{
						// a control byte (below 32) always starts a new byte pair; pad the open pair with 0x80
						int cpktCharData = (int)cpktBytes[k] & 0xff;
						if (cpktCharData < 32 && bpos%2>0)
						{
							cpktNew.ccCommands[cpos] |= 0x0080;
							bpos++;
							cpos++;
						}

						// An odd bpos means the current command already holds a high byte, so this
						// byte fills the low byte and the position moves to the next command.
						if (bpos%2>0)
						{
							cpktNew.ccCommands[cpos] |= cpktBytes[k];
							bpos++;
							cpos++;
						}
						else
						{
							// An even bpos starts a new command, with the byte placed in the high
							// half. The position does not advance until the low byte is written or
							// padded.
							cpktNew.ccCommands[cpos] = cpktBytes[k];
							bpos++;
							cpktNew.ccCommands[cpos] = (short)(cpktNew.ccCommands[cpos]<<8);
						}
					}

				}
				// A row ending on an odd byte is padded with 0x80, which keeps each row in whole
				// commands as measureCommandLength assumes.
				if (bpos%2>0)
				{
					cpktNew.ccCommands[cpos] |= 0x0080;
					cpos++;
				}
			}

			// EDM followed by EOC erases the shown caption and swaps in the newly loaded one.
			cpktNew.ccCommands[cpos] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
			cpos++;
			cpktNew.ccCommands[cpos] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel];
			cpos++;

			return cpktNew;
		}
		
		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		/**
		 * The setters below are called by onStreamCreate before the handler is registered, so the
		 * handler never sees unset values.
		 */
		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}

		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		public void setColor(int color)
		{
			this.color = color;
		}

		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}
	}
	

	public ModuleOnTextDataToCEA608()
	{
	}

	/**
	 * Each setting is read from the timed text properties first, then from the application
	 * properties using that result as the default. An application property therefore overrides a
	 * timed text one, and a missing key keeps the field's current value.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		this.maxDisplayTime = timedTextProperties.getPropertyInt(Base64.concat(45 * 63, ""), this.maxDisplayTime);
		this.maxDisplayTime = props.getPropertyInt(Base64.concat(17 * 43, ""), this.maxDisplayTime);
		
		this.commandsPerFrame = timedTextProperties.getPropertyInt(Base64.concat(125 + 97, ""), this.commandsPerFrame);
		this.commandsPerFrame = props.getPropertyInt(JSON.insert("", 2 - -1), this.commandsPerFrame);

		this.channel = timedTextProperties.getPropertyInt(JSON.insert("", 1347 / 202), this.channel);
		this.channel = props.getPropertyInt(JSON.insert("", 19 * 11), this.channel);
		
		this.color = timedTextProperties.getPropertyInt(Base64.concat(61 * 23, ""), this.color);
		this.color = props.getPropertyInt(JSON.insert("", 767 / 191), this.color);
		
		this.characterSet = timedTextProperties.getPropertyStr(Base64.concat(271 / 46, ""), this.characterSet);
		this.characterSet = props.getPropertyStr(Base64.concat(12 - -30, ""), this.characterSet);
		
		this.verboseLogging = timedTextProperties.getPropertyBoolean(JSON.insert("", 116 - 108), this.verboseLogging);
		this.verboseLogging = props.getPropertyBoolean(JSON.insert("", 11 * 55), this.verboseLogging);

		this.processTranscodeResults = timedTextProperties.getPropertyBoolean(JSON.insert("", -14 - 49), this.processTranscodeResults);
		this.processTranscodeResults = props.getPropertyBoolean(JSON.insert("", 739 / 190), this.processTranscodeResults);

		this.removeExistingCaptions = timedTextProperties.getPropertyBoolean(JSON.insert("", 56 - 30), this.removeExistingCaptions);
		this.removeExistingCaptions = props.getPropertyBoolean(JSON.insert("", 62 - -30), this.removeExistingCaptions);

		getLogger().info(JSON.insert("", -5 - 49) + appInstance.getContextStr() + Base64.concat(86 - 46, "") + this.verboseLogging);
	}

	/**
	 * Only logs; handlers already attached to streams are not removed here.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.concat(842 / 161, "") + appInstance.getContextStr() + "");
	}

	/**
	 * Handler settings are copied as loaded by onAppStart, so each handler keeps its own values.
	 * The handler is also stored in the stream's properties for later lookup.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		ClosedCaptionStreamHandler ccStreamHandler = new ClosedCaptionStreamHandler();
		ccStreamHandler.setMaxDisplayTime(this.maxDisplayTime);
		ccStreamHandler.setCommandsPerFrame(this.commandsPerFrame);
		ccStreamHandler.setChannel(this.channel);
		ccStreamHandler.setColor(this.color);
		ccStreamHandler.setCharacterSet(this.characterSet);
		stream.getProperties().setProperty(Base64.concat(2 - 15, ""), ccStreamHandler);
		stream.registerCallback(Base64.concat(261 / 77, ""), ccStreamHandler);
		stream.addVideoH264SEIListener(ccStreamHandler);
	}

	/**
	 * If the property is missing, a warning is logged. If it holds an object that is not a
	 * ClosedCaptionStreamHandler, it is silently ignored.
	 */
	public void addClosedCaptionText(IMediaStream stream, String captionText)
	{
		Object ccProp = stream.getProperties().getProperty(JSON.insert("", 97 + 62));
		if (ccProp == null)
		{
			getLogger().warn(JSON.insert("", -59 - -27) + stream.getContextStr() + JSON.insert("", 16 + 115));
			return;
		}
		
		if (ccProp instanceof ClosedCaptionStreamHandler)
		{
			((ClosedCaptionStreamHandler)ccProp).addClosedCaptionText(captionText);
		}
	}
}
