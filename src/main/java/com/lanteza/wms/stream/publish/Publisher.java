/*
 * Pushes media into the server from code rather than from a connected client. A factory registers
 * a Publisher with an application instance under the vhost's application write lock, and publish
 * creates a clientless stream and names it. The add and start methods then feed video, audio and
 * data packets into that stream, and unpublish and close end the publication. A private monitor
 * guards the stream and the timecode bookkeeping. Data packets can also be handed to the stream's
 * data callback, either whole or rebuilt from incremental chunks.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher {
	/**
	 * Publish overwrites this with the extension taken from each name, so the value carries over
	 * to the next publish call.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	/**
	 * Created by createStream on the first publish and kept across unpublish; close sets it to
	 * null, after which every packet method logs an error and returns.
	 */
	private IMediaStream stream = null;
	/**
	 * Read only when the stream is created, so setStreamType takes effect only before the first
	 * publish.
	 */
	private String streamType = Base64.concat(566 / 84, "");
	private IApplicationInstance appInstance = null;

	/**
	 * Monitor for stream state and the timecode fields; it is separate from the vhost application
	 * lock used for registration.
	 */
	private Object lock = new Object();
	/**
	 * Largest timecode seen across audio, video and data; it starts at 0, so negative timecodes
	 * never raise it.
	 */
	private long maxTimecode = 0;
	/**
	 * Stays -1 until the first audio packet; after that it holds the latest audio timecode, even
	 * if that is lower than an earlier one.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * When true, data packets are also passed to the stream's data callback through sendData.
	 */
	private boolean publishDataEvents = true;

	/**
	 * Rebuild state for incremental data packets: startDataData sizes dataBuffer, and
	 * addDataDataInc appends at dataBufferCount; a full buffer is sent with dataType and
	 * dataTimecode.
	 */
	private int dataBufferCount = 0;
	private int dataType = 18;
	private long dataTimecode = 0L;
	private byte[] dataBuffer = null;

	public static Publisher createInstance(IVHost vhost, String appName) {
		return createInstance(vhost, appName, Base64.concat(-5 + 111, ""));
	}

	/**
	 * Looks up the application and instance by name while holding the vhost write lock, then
	 * registers the new publisher with the instance. It returns null when the application or
	 * instance is missing, or when the lookup throws; the exception is logged and the lock is
	 * always released in finally.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName) {
		Publisher publisher = null;

		IApplication app = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
			app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.concat(16 - 15, "") + appName + JSON.insert("", 268 / 42));
			}
			if (appInstance != null) {
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(23 * 17, ""), e);
		} finally {
			lock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Returns null at once for a null instance; otherwise it registers a new publisher under the
	 * same vhost write lock as the name-based factory.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance) {
		Publisher publisher = null;
		if (appInstance == null)
			return publisher;
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			if (appInstance != null) {
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.concat(964 / 201, ""), e);
		} finally {
			lock.writeLock().unlock();
		}
		return publisher;
	}

	/**
	 * Private, so every instance comes from a factory and is registered with an application
	 * instance.
	 */
	private Publisher() {
	}

	public IMediaStream getStream() {
		synchronized (lock) {
			return stream;
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public void publish(String name) {
		publish(name, Base64.concat(-51 - 54, ""));
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; other streams keep their
	 * timecode state.
	 */
	private final void resetTimecodes() {
		if (stream instanceof IMediaStreamTimecodeControl) {
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.insert("", 25 * 37));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	/**
	 * A null name sends publish down its teardown branch; the stream object is kept, so a later
	 * publish reuses it.
	 */
	public void unpublish() {
		publish(null, null);
	}

	/**
	 * Creates the stream once, using the next free index and the configured stream type, marks it
	 * as a publisher stream and turns off merging on metadata; while a stream exists, further
	 * calls do nothing.
	 */
	public void createStream() {
		MediaStreamMap streams = appInstance.getStreams();
		if (stream == null) {
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, JSON.insert("", 9 * 17), "", 200, null);
		}
	}

	/**
	 * Runs wholly under the monitor. With a name, it strips the extension, applies the options,
	 * then names, opens and announces the stream; with null, it tears down the current
	 * publication. A missing application instance is only logged.
	 */
	public void publish(String streamname, String options) {
		synchronized (lock) {
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null) {
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.concat(66 - 18, ""));
			} else {
				MediaStreamMap streams = appInstance.getStreams();
				String queryStr = "";
				// Runs on both branches, so unpublishing before any publish still creates a stream
				// in order to close it.
				createStream();
				if (streamname == null) {
					// Order of teardown: close the stream and notify players, stop publishing,
					// free the name in the map so another stream can take it, fire the unpublish
					// actions with the stream's last record and append flags, then reset timecodes
					// so the next publish starts fresh.
					stream.close();
					streams.notifyPlayUnpublish(stream);
					stream.publish();
					stream.stopPublishing();
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord()) {
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.concat(1189 / 188, ""), "", 200, stream.getName());
					}
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.concat(-61 - -25, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					resetTimecodes();
				} else {
					// Index 0 holds the bare name and index 1 the extension, which replaces the
					// field.
					String[] fileParts = ModuleUtils.decodeStreamExtension(streamname, fileExtension);
					streamname = fileParts[0];
					fileExtension = fileParts[1];
					boolean isRecord = false;
					// Append starts from the stream's current flag, so it carries over from the
					// previous publish unless the options set it again.
					boolean isAppend = stream.isAppend();
					// When the name contains this marker string, the query split below is skipped
					// and the full name is kept.
					boolean disablePlaylistCache = streamname.indexOf(JSON.insert("", 125 + 4)) >= 0;

					int queryIdx = streamname.indexOf("");
					// Otherwise the text after the separator becomes the query string for
					// setQueryStr and is cut from the name.
					if (!disablePlaylistCache && queryIdx >= 0) {
						queryStr = streamname.substring(queryIdx + 1);
						streamname = streamname.substring(0, queryIdx);
					}

					// Whole option strings are compared case-insensitively: two values turn
					// recording on and a third turns append on. Null or any other value leaves
					// recording off and append as inherited.
					if (options != null) {
						if ((JSON.insert("", -4 - 61).compareToIgnoreCase(options) == 0) || (JSON.insert("", -14 + 59).compareToIgnoreCase(options) == 0))
							isRecord = true;
						if (Base64.concat(51 * 5, "").compareToIgnoreCase(options) == 0)
							isAppend = true;
					}
					// A stream already using this name only produces a warning; publishing goes
					// ahead.
					if (streams.getStream(streamname) != null)
						WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.concat(71 + 48, "") + streamname);
					// Flags, name, extension and query are set before startPublishing, so the
					// notifications that follow see the final values.
					stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(isRecord);
					stream.setAppend(isAppend);
					stream.setName(streamname);
					stream.setExt(fileExtension);
					stream.setQueryStr(queryStr);
					stream.startPublishing();
					streams.notifyPlayPublish(stream);
					stream.notifyActionPublish(streamname, isRecord, isAppend);
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.insert("", -58 - 20), "", 200, streamname);
					if (isRecord)
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.insert("", 13 - -32), "", 200, streamname);
				}
			}
		}
	}

	/**
	 * Convenience overloads pass offset 0 and either the whole array or the given size.
	 */
	public void addVideoData(byte[] data, long timecode) {
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int size, long timecode) {
		addVideoData(data, 0, size, timecode);
	}

	public void addVideoData(byte[] data, int start, int size, long timecode) {
		addVideoData(data, start, size, timecode, null);
	}

	/**
	 * Handles a complete video packet in one call: it sets the timecode and size, attaches any
	 * extra data, starts the packet, appends the bytes and counts them as incoming media.
	 */
	public void addVideoData(byte[] data, int start, int size, long timecode, Map<String, IAMFPacketExtraData> paExtraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.insert("", -9 - -43));
			return;
		}

		synchronized (lock) {
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			if (paExtraData != null)
				stream.addVideoExtraData(paExtraData);
			stream.startVideoPacket();
			stream.addVideoData(data, start, size);
			stream.incrementMediaInBytes(size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int size, long timecode) {
		startVideoData(size, timecode, null);
	}

	/**
	 * Opens a video packet header of size bytes without a payload; the bytes are then supplied
	 * through addVideoDataInc.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> paExtraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.insert("", 633 / 129));
			return;
		}

		synchronized (lock) {
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
			if (paExtraData != null)
				stream.addVideoExtraData(paExtraData);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet opened by startVideoData; it sets no timecode and leaves the
	 * timecode fields unchanged.
	 */
	public void addVideoDataInc(byte[] data, int start, int size) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.concat(9 - -1, ""));
			return;
		}
		synchronized (lock) {
			stream.addVideoData(data, start, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void startAudioData(int size, long timecode) {
		startAudioData(size, timecode, null);
	}

	/**
	 * Opens an audio packet header in the same way as the video variant; the payload follows
	 * through addAudioDataInc.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> paExtraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.concat(24 - 17, ""));
			return;
		}

		synchronized (lock) {
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			if (paExtraData != null)
				stream.addAudioExtraData(paExtraData);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addAudioDataInc(byte[] data, int start, int size) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.insert("", 26 - 63));
			return;
		}

		synchronized (lock) {
			stream.addAudioData(data, start, size);
			stream.incrementMediaInBytes(size);
		}
	}

	public void addAudioData(byte[] data, long timecode) {
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int size, long timecode) {
		addAudioData(data, 0, size, timecode);
	}

	public void addAudioData(byte[] data, int start, int size, long timecode) {
		addAudioData(data, start, size, timecode, null);
	}

	/**
	 * Updates timecodes per kind: video at 1000 followed by audio at 900 leaves maxTimecode at
	 * 1000 and lastAudioTimecode at 900.
	 */
	public void addAudioData(byte[] data, int start, int size, long timecode, Map<String, IAMFPacketExtraData> paExtraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.insert("", 51 * 25));
			return;
		}

		synchronized (lock) {
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
			if (paExtraData != null)
				stream.addAudioExtraData(paExtraData);
			stream.startAudioPacket();
			stream.addAudioData(data, start, size);
			stream.incrementMediaInBytes(size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode) {
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte[] data, int size, long timecode) {
		addDataData(data, 0, size, timecode);
	}

	/**
	 * The cast to MediaStream can throw for another stream class; that exception, like any
	 * callback failure, is caught and logged, and the packet already written to the stream is
	 * unaffected.
	 */
	private final void sendData(int dataType, long timecode, byte[] data, int start, int size) {
		try {
			((MediaStream) stream).sendDataToCallback(dataType, timecode, data, start, size);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.insert("", 127 - 10), e);
		}
	}

	public void addDataData(byte[] data, int start, int size, long timecode) {
		addDataData(data, start, size, timecode, null);
	}

	/**
	 * The local dataType hides the field, so every data packet uses 18. The callback runs after
	 * the monitor is released, so a slow callback does not hold up other packet methods.
	 */
	public void addDataData(byte[] data, int start, int size, long timecode, Map<String, IAMFPacketExtraData> paExtraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.concat(37 * 37, ""));
			return;
		}

		int dataType = 18;
		synchronized (lock) {
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			if (paExtraData != null)
				stream.addDataExtraData(paExtraData);
			stream.startDataPacket();
			stream.addDataData(data, start, size);
			stream.incrementMediaInBytes(size);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
			sendData(dataType, timecode, data, start, size);
	}

	public void startDataData(int size, long timecode) {
		startDataData(size, timecode, null);
	}

	/**
	 * Starts a new rebuild when publishDataEvents is on: any partly filled buffer from an earlier
	 * packet is dropped, and a fresh buffer of size bytes is allocated.
	 */
	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> paExtraData) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.insert("", -25 - -9));
			return;
		}

		int dataType = 18;
		synchronized (lock) {
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
			if (paExtraData != null)
				stream.addDataExtraData(paExtraData);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents) {
			dataBufferCount = 0;
			this.dataType = dataType;
			dataTimecode = timecode;
			dataBuffer = new byte[size];
		}
	}

	/**
	 * Chunks always go to the stream, but they are copied for the callback only if they fit. For
	 * example, with a 10-byte packet, chunks of 4 and 6 fill the buffer and send it; a chunk of 7
	 * after the 4 is not copied, and the buffer waits for chunks that fit.
	 */
	public void addDataDataInc(byte[] data, int start, int size) {
		if (stream == null) {
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.concat(208 / 49, ""));
			return;
		}

		synchronized (lock) {
			stream.addDataData(data, start, size);
			stream.incrementMediaInBytes(size);
		}

		if (publishDataEvents) {
			if (dataBuffer != null && dataBufferCount + size <= dataBuffer.length) {
				System.arraycopy(data, start, dataBuffer, dataBufferCount, size);
				dataBufferCount += size;
				// After sending, the buffer is cleared, so further chunks are ignored until the
				// next startDataData.
				if (dataBufferCount >= dataBuffer.length) {
					sendData(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
					dataBufferCount = 0;
					dataBuffer = null;
				}
			}
		}
	}

	/**
	 * Does nothing when no stream exists.
	 */
	public void flush() {
		synchronized (lock) {
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * Under the monitor, it removes the stream from the application's map by its source and sets
	 * the stream to null. It then unregisters this publisher under the vhost write lock; a failing
	 * removePublisher is logged, and the lock is always released.
	 */
	public void close() {
		synchronized (lock) {
			if (stream != null) {
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.removePublisher(this);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.insert("", 55 + 84), e);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Read under the monitor so that values written by packet methods on other threads are
	 * visible.
	 */
	public long getMaxTimecode() {
		synchronized (lock) {
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode() {
		synchronized (lock) {
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode() {
		synchronized (lock) {
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode() {
		synchronized (lock) {
			return lastDataTimecode;
		}
	}

	/**
	 * Checked on each data call, so a change applies from the next packet onward.
	 */
	public boolean isPublishDataEvents() {
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents) {
		this.publishDataEvents = publishDataEvents;
	}
}
