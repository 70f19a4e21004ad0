package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/*
 * One transcoding session's video track. Besides the decoder's ring it has the encoder's ring of scaled frame
 * buffers: the scaler takes one for each decoded frame (incEncoderSentFrames) and it is free again when every
 * encoder marked it done.
 */
public class TranscoderSessionVideo extends TranscoderSessionMediaBase
{
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Holds whichever of the H.264, MPEG-2 or MPEG-4 config types the overloaded setters were last
	 * given.
	 */
	private Object decoderConfigInfo = null;
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * The encoder ring always has at least one buffer: the count starts at 1 and
	 * setEncoderTotalFrames clamps to 1.
	 */
	private long encoderTotalFrames = 1;
	/**
	 * Sent and done are running counts that only grow. Sent minus done is the number of buffers in
	 * use, and done never passes sent.
	 */
	private long encoderSentFrames = 0;
	private long encoderDoneFrames = 0;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	/**
	 * Starts true so decoding begins on a key frame. The decoder's run() clears it at the first
	 * key frame it lets through.
	 */
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Set after a packet is handed to the native decoder and cleared when its decode loop ends.
	 * While it is set, run() pops no new packet and only drains output.
	 */
	private boolean packetInProcess = false;

	@Override
	protected TranscoderSessionDataEncode createEncode(String name)
	{
		return new TranscoderSessionVideoEncode(name);
	}

	@Override
	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		return (TranscoderSessionVideoEncode)super.addEncodeSession(name);
	}

	@Override
	public TranscoderSessionVideoEncode getEncode(String name)
	{
		return (TranscoderSessionVideoEncode)super.getEncode(name);
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> ret = new ArrayList<TranscoderSessionVideoEncode>();
		for (TranscoderSessionDataEncode encode : getEncodeList())
			ret.add((TranscoderSessionVideoEncode)encode);
		return ret;
	}

	/**
	 * Caller holds the lock. "all" catches done up to sent. Otherwise one buffer is freed, and
	 * never more than were sent.
	 */
	@Override
	protected void releaseFrames(boolean all)
	{
		if (all)
			encoderDoneFrames = encoderSentFrames;
		else if (encoderDoneFrames < encoderSentFrames)
			encoderDoneFrames++;
	}

	// the next free encoder frame buffer, -1 while all are in use
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// With total 3, sent 5 and done 2, three buffers are in use and this returns -1. Once
			// done is 3, it returns 5. The value is the running count, not a ring slot.
			return (encoderSentFrames - encoderDoneFrames) < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		// Zero or negative values become 1, so getEncoderNextFrame can still hand out a buffer.
		this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			// Returns null when the queue is empty.
			return scalerDecodedFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only when a decoded frame is queued and an encoder buffer is free. The
			// nested call takes the same lock again, which Java monitors allow.
			return !scalerDecodedFrames.isEmpty() && getEncoderNextFrame() >= 0;
		}
	}

	// destinations of the same frame size share one scaled frame
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Adding a size equal to one already listed does nothing, so each distinct size gets
			// one holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	/**
	 * Compares by value. Crop and source rectangles are compared by content, and two null arrays
	 * count as equal.
	 */
	private static boolean isSameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode()
			&& a.getFourcc() == b.getFourcc() && a.getRound() == b.getRound()
			&& Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding the lock while sizes are
			// added.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	// there are no frame listeners in this program: nothing to tell
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
