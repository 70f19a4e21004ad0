package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the VHost's stream recorders. A recording of a stream that is not published yet starts when it is published;
 * a recording whose stream is published again switches to the new stream.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private IVHost vhost = null;
	private Map<IApplicationInstance, Map<String, StreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, StreamRecorder>>();

	/**
	 * Registered once per application instance. It starts a waiting recording on its first publish
	 * and moves a running recording to a newly published stream of the same name.
	 */
	class PublishListener implements IMediaStreamNotify, IMediaStreamActionNotify
	{
		private IApplicationInstance appInstance = null;

		PublishListener(IApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onMediaStreamCreate(IMediaStream stream)
		{
			stream.addClientListener(this);
		}

		public void onMediaStreamDestroy(IMediaStream stream)
		{
			stream.removeClientListener(this);
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			StreamRecorder recorder = null;
			// Only the lookup is locked; starting or switching runs outside the lock.
			synchronized (recorders)
			{
				Map<String, StreamRecorder> appRecorders = recorders.get(appInstance);
				if (appRecorders != null)
					recorder = appRecorders.get(streamName);
			}
			// A repeated publish event for the stream already attached must not restart or switch
			// the recording.
			if (recorder == null || recorder.getStream() == stream)
				return;
			if (recorder.getStream() == null)
			{
				recorder.setStream(stream);
				recorder.startRecorder();
			}
			else
				recorder.switchRecorder(stream);
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
		{
		}

		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		public void onSeek(IMediaStream stream, double location)
		{
		}

		public void onStop(IMediaStream stream)
		{
		}
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Replaces any recording of the same name. Without a published stream the recorder is created
	 * but starts only on a later publish, and only when the application instance had streams when
	 * its listener was set up.
	 */
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		stopRecording(appInstance, streamName);

		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, recorderParams);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams == null ? null : streams.getStream(streamName);
		recorder.setStream(stream);
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, StreamRecorder>();
				recorders.put(appInstance, appRecorders);
				if (streams != null)
				{
					// Streams that already exist get no create event, so the listener is added to
					// them directly.
					PublishListener listener = new PublishListener(appInstance);
					streams.addMediaStreamListener(listener);
					for (IMediaStream s : streams.getStreams())
						s.addClientListener(listener);
				}
			}
			appRecorders.put(streamName, recorder);
		}
		// The recorder is created before it is started, so creation always comes first.
		recorder.createRecorder();
		if (stream != null)
			recorder.startRecorder();
	}

	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		StreamRecorder recorder = null;
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
				recorder = appRecorders.remove(streamName);
		}
		// A recorder that never had a stream was never started, so it is only removed. The
		// application's map stays behind even when empty, and so does its listener.
		if (recorder != null && recorder.getStream() != null)
			recorder.stopRecorder();
	}

	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			((StreamRecorder) recorder).splitRecorder();
	}

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appInstance);
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		// Returns a copy, so callers may iterate it without holding the lock.
		Map<String, IStreamRecorder> map = new HashMap<String, IStreamRecorder>();
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appInstance);
			if (appRecorders != null)
				map.putAll(appRecorders);
		}
		return map;
	}
}
