package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// The vhost's file transcoding encoders: given back when a session is done with one, shut down when they stop running.
public class TranscoderVODContext
{
	private IVHost vhost = null;
	private Object lock = new Object();
	private List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
	private List<TranscoderVODEncoder> freeEncoders = new ArrayList<TranscoderVODEncoder>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Hands out the most recently released encoder, or creates and registers a new one. It is
	 * activated each time it is handed out.
	 */
	public TranscoderVODEncoder getEncoder()
	{
		synchronized(lock)
		{
			TranscoderVODEncoder encoder = freeEncoders.isEmpty() ? null : freeEncoders.remove(freeEncoders.size() - 1);
			if (encoder == null)
			{
				encoder = new TranscoderVODEncoder(this);
				encoders.add(encoder);
			}
			encoder.activate();
			return encoder;
		}
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		synchronized(lock)
		{
			// An encoder dropped by the watchdog or by shutdown is no longer registered, so
			// releasing it is ignored. Releasing an encoder twice is also ignored.
			if (encoders.contains(encoder) && !freeEncoders.contains(encoder))
				freeEncoders.add(encoder);
		}
	}

	// drops the encoders that stopped running
	public void doWatchdog()
	{
		synchronized(lock)
		{
			// The loop runs over a copy because it removes from the list it would otherwise be
			// iterating.
			for (TranscoderVODEncoder encoder : new ArrayList<TranscoderVODEncoder>(encoders))
			{
				if (!encoder.isRunning())
				{
					encoders.remove(encoder);
					freeEncoders.remove(encoder);
				}
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			for (TranscoderVODEncoder encoder : encoders)
				encoder.shutdown();
			// Encoders still held by sessions are forgotten after this, and their later release is
			// ignored.
			encoders.clear();
			freeEncoders.clear();
		}
	}
}
