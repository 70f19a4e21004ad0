/*
 * Buffers RTP packets carrying MPEG-TS data, releases them one at a time in an order chosen by
 * following the 4-bit continuity counter across the 188-byte TS packets, and cuts each released
 * payload so the wrapped depacketizer only receives whole multiples of 188 bytes. Each call to
 * handleRTPPacket queues the packet and, once more than maxQueueSize are held, picks one to
 * release. It picks the packet that isNext matches against nextContinuity, or else the head of the
 * queue if isStart accepts it. Trailing bytes that do not fill a TS packet are held in
 * pendingChunk and completed from the front of the next released payload. Every other interface
 * method simply delegates, so setDePacketizer must be called before anything else.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * Where the next TS packet is expected: soffset is the byte offset inside the next payload at
	 * which it starts, and continuity is the counter value it should carry.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nc)
		{
			return soffset==nc.soffset && continuity==nc.continuity;
		}
	}		       
	
	/**
	 * A queued payload, held by array reference together with its offset and length; offset and
	 * len are shifted in place as bytes are handed on.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private IRTPDePacketizer dePacketizer = null;

	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private NextContinuity nextContinuity = null;
	/**
	 * Number of packets kept buffered; a packet is released only when a new arrival pushes the
	 * queue past this size, so output runs this many packets behind input.
	 */
	private int maxQueueSize = 40;
	
	/**
	 * Holds the first bytes of a TS packet that was cut at the end of the last released payload;
	 * pendingNeeded is how many bytes are still missing from it.
	 */
	private byte[] pendingChunk = null;
	private int pendingNeeded = 0;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(remoteAddress, track, data, offset, len);
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);		
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	/**
	 * Accepts a payload as a starting point when it holds at least one TS packet. An exact
	 * multiple of 188 passes without inspection; otherwise each whole 188-byte slot must begin
	 * with the sync byte 0x47.
	 */
	public boolean isStart(byte[] buf, int offset, int len)
	{
		if (len < 188)
			return false;
		
		if (len % 188 == 0)
			return true;
		
		if ((int)buf[offset] != 0x47)
			return false;

		int npkts = len/188;
		if (npkts == 0)
			return false;
		
		for(int i=0; i<npkts; i++)
		{
			if ((int)buf[offset+i*188] != 0x47)
				return false;
		}

		return true;
	}

	/**
	 * Checks that the payload starts a TS packet at soffset, beginning with 0x47, and that the low
	 * nibble of the fourth header byte matches the expected continuity.
	 */
	public boolean isNext(byte[] buf, int offset, int len, int soffset, int continuity)
	{
		// packet ends exactly where the next TS packet is expected to start
		if (len == soffset)
			return true;

		if (len < 188+soffset)
			return false;

		if ((int)buf[offset+soffset] != 0x47)
			return false;

		int lastLen = 188-soffset;
		
		if (lastLen>3)
		{
			if ((((int)buf[offset+soffset+3]) & 0x0f) != continuity)
				return false;
		}
		else if ((((int)buf[offset-lastLen+3]) & 0x0f) != continuity)
			return false;
		
		return true;
	}

	/**
	 * Works out where the following payload should pick up. Example: len 1400 and soffset 0 give 7
	 * whole packets and a 104-byte remainder, so the next TS packet starts 84 bytes into the next
	 * payload. Its expected counter is one more, modulo 16, than the counter in the partial
	 * packet's header at byte 1316. Returns null when the payload is shorter than soffset+188 and
	 * not exactly soffset long.
	 */
	public NextContinuity getNextContinuity(byte[] buf, int offset, int len, int soffset, int prevContinuity)
	{
		NextContinuity nc = null;
		
		if (len == soffset)
		{
			int continuity = (prevContinuity+1)%16;
			nc = new NextContinuity(0, continuity);
		}
		else if (len >= soffset+188)
		{
			int pkts = (len-soffset)/188;
			int rem = (len-soffset)%188;
			int x = 188-rem;
			int last = 0;
			if (rem>3)
				last = (((int)buf[offset+soffset+pkts*188+3]) & 0x0f);
			else
				last = (((int)buf[offset+soffset+((pkts-1)*188)+3]) & 0x0f);
			int continuity = (last+1)%16;
			nc = new NextContinuity(x, continuity);
		}

		return nc;		
	}
	
	/**
	 * Returns true when the payload ends with a TS header, at len-lastLen or one packet earlier
	 * when lastLen is 3 or less, whose counter is one behind the expected value. For example,
	 * continuity 0 looks for 15. The scan in handleRTPPacket uses this to stop searching.
	 */
	public boolean isLookingForSame(byte[] buf, int offset, int len, int soffset, int continuity)
	{
		int lastLen = 188-soffset;
		
		if (len < lastLen)
		{
			return false;
		}

		int lookContinuity = continuity - 1;
		if (lookContinuity<0)
			lookContinuity = 15;
		
		if (lastLen > 3)
		{
			if ((int)buf[offset+len-lastLen] != 0x47)
				return false;
			
			int tcon = (((int)buf[offset+len-lastLen+3]) & 0x0f);
			if (tcon == lookContinuity)
				return true;
		}
		else
		{
			if (len < lastLen+188)
				return false;

			if ((int)buf[offset+len-188-lastLen] != 0x47)				
					return false;

			int tcon = (((int)buf[offset+len-188-lastLen+3]) & 0x0f);
			if (tcon == lookContinuity)
				return true;
		}
		
				
		return false;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		// The caller's array is only referenced, so its contents must stay unchanged until this
		// packet is released, up to maxQueueSize calls later.
		packetQueue.add(new PacketHolder(data, offset, len));
		
		if (packetQueue.size()>maxQueueSize)
		{
			PacketHolder packetHolder = null;
			boolean needToAddStart = true;
			
			if (nextContinuity != null)
			{
				int idx = 0;
				int startIdx = -1;
				System.out.println(JSON.insert("", 54 + 86));
				for(PacketHolder ph : packetQueue)
				{
					// Scans in arrival order for the first payload that continues the stream; the
					// scan also ends early on a payload that isLookingForSame matches.
					boolean n = isNext(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(JSON.insert("", 1 - 24)+idx+""+n);					
					if (n)
					{
						startIdx = idx;
						break;
					}
					else if (isLookingForSame(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity))
					{
						break;
					}
					idx++;
				}
				if (startIdx >= 0)
				{
					packetHolder = packetQueue.remove(startIdx);
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, nextContinuity.soffset, nextContinuity.continuity);	
					needToAddStart = false;
				}
				else
				{
					// With no continuation found, tracking restarts from the head of the queue
					// below.
					nextContinuity = null;
				}
			}
			
			if (needToAddStart)
			{
				// The head is released only if it looks like a stream start. Otherwise it is
				// dropped along with any partial chunk, since that chunk could no longer be
				// completed by matching bytes.
				packetHolder = packetQueue.remove(0);

				if (isStart(packetHolder.bytes,packetHolder.offset,packetHolder.len))
				{
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, 0, 0);
				}
				else
				{
					System.out.println(Base64.concat(1087 / 243, ""));
					packetHolder = null;
					
					pendingChunk = null;
					pendingNeeded = 0;
				}
			}
			
			if (packetHolder != null)
			{
				if (pendingChunk != null)
				{
					// Completes the held TS packet with the first pendingNeeded bytes of this
					// payload, forwards those 188 bytes, then skips past them.
					System.arraycopy(packetHolder.bytes, packetHolder.offset, pendingChunk, pendingChunk.length-pendingNeeded, pendingNeeded);
					dePacketizer.handleRTPPacket(remoteAddress, track, pendingChunk, 0, pendingChunk.length);
					packetHolder.offset += pendingNeeded;
					packetHolder.len -= pendingNeeded;
					pendingChunk = null;
					pendingNeeded = 0;
				}
				
				if (packetHolder.len > 0)
				{
					// Example: 1400 bytes leave rem 104, so 104 bytes are saved, pendingNeeded
					// becomes 84, and 1316 bytes (7 packets) are forwarded.
					int rem = packetHolder.len%188;
					if (rem > 0)
					{
						pendingChunk = new byte[188];
						pendingNeeded = 188-rem;
						System.arraycopy(packetHolder.bytes, packetHolder.offset+packetHolder.len-rem, pendingChunk, 0, rem);
						packetHolder.len -= rem;
					}
					
					if (packetHolder.len > 0)
					{
						dePacketizer.handleRTPPacket(remoteAddress, track, packetHolder.bytes, packetHolder.offset, packetHolder.len);
					}
				}
			}
		}
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
