/*
 * Moves decoded video frames from decoder buffer slots into encoder buffer slots on a worker
 * thread between the video decoder and the video encoders. addDecodedFrame and
 * markEncoderFrameDone update the shared TranscoderSessionVideo under its lock and schedule the
 * worker. Each pass of run() claims a free encoder slot and a decoded frame, then pushes pending
 * source and per-destination overlay, rectangle and padding changes into the native session. It
 * then has native code transfer the frame between the two slots and serves any pending frame
 * grabs. Finally it hands the frame to each encoder worker that is not pass-through and records
 * how many of them will consume that slot. The native work runs outside the lock; only claiming
 * and handing off are locked.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	/**
	 * Source of overlays and frame-grab requests that apply to the decoder buffer, before any
	 * per-destination processing.
	 */
	private TranscoderStreamSourceVideo	sourceVideo = null;			
	private TranscoderSessionVideo sessionVideo = null;
	
	/**
	 * Its current-frame counter is advanced once for each frame this worker transfers.
	 */
	private TranscoderWorkerVideoDecoder

	videoDecoderWorker = null;

	/**
	 * Every scaled frame is handed to each of these workers except the pass-through ones.
	 */
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public TranscoderWorkerVideoScaler()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		
		// Shares the session-video lock, so frame bookkeeping in TranscoderSessionVideo is
		// serialized with this worker's claim and hand-off steps.
		this.lock = this.sessionVideo.getLock();
		
		this.sourceVideo = sourceVideo;
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(this.lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			
			runIfNeeded();
		}		
	}
	
	/**
	 * Frees an encoder slot in sessionVideo, which lets a run that stopped on a negative
	 * getEncoderNextFrame proceed on its next start.
	 */
	public void markEncoderFrameDone(long encoderFrameIndex)
	{
		synchronized(this.lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrameIndex);
			
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (active == false)
				return false;
				
			// An inactive worker reports no work, whatever sessionVideo holds.
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	
	@Override
	public void run()
	{
		// Caps one run() at maxCycleCount + 1 frames, the same way TranscoderWorkerDataEncoder.run
		// does.
		int cycleCount = 0;			
		
		while (true)
		{
			try
			{
				TranscoderDecodedFrame nextDecodedFrame = null;
				long encoderNextFrame = -1;
				boolean shouldReturn = false;
				int encoderFrameCounter = 0;
				
				synchronized (lock)
				{
					shouldReturn = false;
					if (active == false || cycleCount > maxCycleCount)
					{
						shouldReturn = true;
					}
					else 
					{
						// A negative slot means no encoder slot is free; this is checked before
						// popping, so a decoded frame is never removed while there is nowhere to
						// put it.
						encoderNextFrame = sessionVideo.getEncoderNextFrame();
						if(encoderNextFrame < 0)
							shouldReturn = true;
						else
						{
							nextDecodedFrame = sessionVideo.popScalerDecodedFrame();
							if(nextDecodedFrame == null)
								shouldReturn = true;
							else
								cycleCount++;
						}
					}
												
					if (shouldReturn)
					{
						isRunning = false;
						// Clears isRunning before runIfNeeded so that work still waiting can start
						// a new run.
						runIfNeeded();
						return;
					}
				}
									
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

				if(sourceVideo.isOverlayAvailable())
				{
					// For each pending source overlay: a null entry passes null for that id;
					// disabled frames and frames whose a() is false are skipped; a transparent
					// frame passes null instead of its frame.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					for(Integer id : pendingOverlays.keySet())
					{
						int overlayId = id.intValue();
												
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(id);
						if(overlayFrame == null)
						{
	   			    		nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayId, (TranscoderNativeVideoFrame)null);	   			    		
						}
						else
						{
							if(!overlayFrame.isEnabled())
								continue;
	   			    		
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if(!videoFrame.a())
	   			    		   continue;
							
							// Every source and destination dimension must be at least 4; for
							// example, a 3x100 overlay is not applied, and a warning is logged
							// instead.
							if (videoFrame.getWidth() >= 4 && videoFrame.getDstWidth() >= 4 && videoFrame.getHeight() >= 4 && videoFrame.getDstHeight() >= 4)
							{
								boolean isTransparent = overlayFrame.isTransparent();
	   			    			nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayId, isTransparent ? null : videoFrame);
							}
							else
							{				
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 632 / 188) + getContextStr() + 
										"" + JSON.insert("", 55 - -17) + Base64.concat(12 + 78, "") + videoFrame.getWidth() + "" + videoFrame.getHeight() + Base64.concat(71 + 66, "") + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight());
								
							}
						}
					}
				}
				
				// update destination rects, padding and overlay frames in encoders
				for(TranscoderStreamDestination destination : this.liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					long encoderFrameSizeIndex = destinationVideo.getFrameSizeIndex();
					
					// A destination with a negative frame-size index gets no rect, padding or
					// overlay updates on this pass.
					if (encoderFrameSizeIndex < 0)
						continue;
										
					// The change flag is cleared as it is read, so the native call is made only
					// when the rect changed; a null rect is passed as a null array, and otherwise
					// the four ints are widened into a long array.
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						int[] dstRect = destinationVideo.getDstRect();
						long[] nativeDstRect = null;
						if(dstRect != null)
						{
							nativeDstRect = new long[4];
							for(int i=0; i<4; i++)
								nativeDstRect[i] = dstRect[i];
						}
		   			    nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderFrameSizeIndex, nativeDstRect);
					}
					
					// Same pattern as the destination rect, for padding.
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = destinationVideo.getPadding();
						long[] nativePadding = null;
						if(padding != null)
						{
							nativePadding = new long[4];
							for(int i=0; i<4; i++)
								nativePadding[i] = padding[i];							
						}
		   			    nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderFrameSizeIndex, nativePadding);
					}
					
					if(destinationVideo.isOverlayAvailable())
					{
						// Per-destination overlays follow the same rules as the source overlays
						// above, but target this destination's encoder buffer.
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
						for(Integer id : pendingOverlays.keySet())
						{
							int overlayId = id.intValue();
													
							TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(id);
							if(overlayFrame == null)
							{
		   			    		nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, overlayId, (TranscoderNativeVideoFrame)null);	   			    		
							}
							else
							{
								if(!overlayFrame.isEnabled())
	   			    				continue;
	   			    		
								TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
								if(!videoFrame.a())
	   			    		   continue;
								
								if (videoFrame.getWidth() >= 4 && videoFrame.getDstWidth() >= 4 && videoFrame.getHeight() >= 4 && videoFrame.getDstHeight() >= 4)
	   			    			{
									boolean isTransparent = overlayFrame.isTransparent();
		   			    			nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameSizeIndex, overlayId, isTransparent ? null : videoFrame);
								}
	   			    			else
	   			    			{				
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.insert("", 11 - -23) + getContextStr() + 
											Base64.concat(67 - 62, "") + videoFrame.getWidth() + "" + videoFrame.getHeight() + JSON.insert("", 120 - 52) + videoFrame.getDstWidth() + "" + videoFrame.getDstHeight());
	   				
	   			    			}
							}
						}
					}
				}
				
				// Scale the decoded frame
				try
				{
					// The modulo maps ever-increasing frame numbers onto buffer slots:
					// decoderNextFrame 10 with 4 decoder frames uses slot 2. If the transfer
					// fails, the error is logged and the frame is still passed on to the encoders.
					nativeSession.videoDecoderTransferFrame(nativeObj, nextDecodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.insert("", 23 + 11) + getContextStr() + Base64.concat(49 * 5, ""), e);
				}
			
				if(sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = sourceVideo.getAndClearPendingFrameGrabs();	
					for(TranscoderFrameGrabHolder holder : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
						frame.setWidth(holder.width);
						frame.setHeight(holder.height);
						
						// Grabs read from the same decoder slot after the transfer. A grab whose
						// frame bytes are still null is dropped; otherwise it is handled on the
						// vhost handler thread pool rather than on this worker.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, nextDecodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frame);
						if(frame.bytes != null)
						{
							TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(holder, frame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
						}
					}					
				}
				
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
				frameCount++;

				synchronized (lock)
				{
					// Advances the decoder and encoder counters under the lock, in the same block
					// as the hand-off to encoders.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					for(TranscoderWorkerVideoEncoder videoEncoder : videoEncoderWorkers)
					{
						if(videoEncoder.isPassThrough())
							continue;
						
						encoderFrameCounter++;
						
						// The same frame object goes to every encoder worker, stamped with the
						// encoder slot it was transferred into.
						nextDecodedFrame.encoderNextFrame = encoderNextFrame;
						videoEncoder.preprocessEncoderFrame(nextDecodedFrame);
						videoEncoder.addEncoderFrame(nextDecodedFrame);
					}
					
					// For example, with three encoder workers of which one is pass-through, 2 is
					// recorded for the slot; nothing is recorded when every encoder is
					// pass-through.
					if(encoderFrameCounter > 0)
					{
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderFrameCounter);
					}
				}
			}
			catch (Exception e)
			{
				// The error is logged and the loop continues with the next frame, keeping
				// cycleCount.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.concat(-47 - 40, "") + getContextStr() + JSON.insert("", -9 - 6), e);
			}
		}														
	}

}
