package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/*
 * What an audio or video track of a transcoding session shares: the source packets waiting for the decoder, and the
 * decoder's ring of frame buffers. A frame buffer is taken when a frame is sent to the decoder (incDecoderSentFrames)
 * and given back when the frame is done (incDecoderCurrentFrame). A frame counted with addEncoderFrameCounter is done
 * when every encoder marked it done: then its buffer is given back (releaseFrames).
 */
public abstract class TranscoderSessionMediaBase extends TranscoderSessionData
{
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * Always at least one, so the ring always has a buffer. setDecoderTotalFrames keeps this true.
	 */
	private long decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int decoderFilter = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.poll();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only when a packet is queued and a buffer is free.
			return !packets.isEmpty() && getDecoderNextFrame() >= 0;
		}
	}

	// the next free decoder frame buffer, -1 while all are in use
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: with 4 buffers, 7 sent and current at 3, all 4 are in use, so this returns
			// -1. Once current reaches 4, it returns 7, a running count rather than an index into
			// the ring.
			return (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Never passes decoderSentFrames, so an extra release does nothing.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	// a decoded frame goes to this many encoders before its buffer is free again
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// put replaces any earlier counter for the same frame. A count of 0 or 1 means the
			// first done mark frees the buffer.
			encoderFrameCounters.put(frame, count);
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Integer count = encoderFrameCounters.get(frame);
			// A frame with no counter, or one already finished, is ignored.
			if (count == null)
				return;
			// The last encoder to finish removes the counter and frees one buffer: the oldest in
			// use, whichever frame just finished.
			if (count > 1)
				encoderFrameCounters.put(frame, count - 1);
			else
			{
				encoderFrameCounters.remove(frame);
				releaseFrames(false);
			}
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Drops every counter and frees all buffers in use.
			encoderFrameCounters.clear();
			releaseFrames(true);
		}
	}

	// the audio encoders count decoder frames: one (or all) of them is free again
	protected void releaseFrames(boolean all)
	{
		// Callers already hold lock. incDecoderCurrentFrame takes it again, which Java's reentrant
		// monitors allow.
		if (all)
			decoderCurrentFrame = decoderSentFrames;
		else
			incDecoderCurrentFrame();
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		// Zero or negative becomes 1. A total of 0 would make getDecoderNextFrame return -1
		// forever.
		this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}
}
