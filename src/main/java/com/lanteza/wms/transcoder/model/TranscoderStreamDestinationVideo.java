/*
 * Holds the video encoding settings of one transcoder destination, and hands queued overlay and
 * frame-grab requests from other threads to whoever processes frames. The constructor stores the
 * destination. init then reads two boolean properties, using the field values as defaults, and
 * derives fourcc from the inherited codec and implementation. Requests are queued under lock with
 * addOverlay, clearOverlay or grabFrame, and a consumer drains them with the getAndClear methods.
 * The setters for padding and dstRect raise flags that the checkAndClear methods report and reset.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Rendered in toString through TranscoderStreamUtils.frameSizeFitModeToString.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and, unlike the other frame size fields, is read and written only under lock.
	 */
	private long frameSizeIndex = -1L;

	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = JSON.insert("", 43 * 11);

	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Same value as the default branch of encoderToFourcc, and init overwrites it.
	 */
	private int	fourcc = 842094169;
	private int skipFrameCount = 0;
	
	/**
	 * The crop, srcRect, padding and dstRect arrays are read at indexes 0 to 3 by toString, and
	 * null means the setting is absent. The setters keep the caller's array reference, so later
	 * changes to that array show through.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by setPadding and reset only by checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;

	public void addEncodingParameter(String key, String value){
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters(){
		return encodingParameters;
	}

	/**
	 * Plain HashMap with no lock, so adding a key twice keeps only the last value, and
	 * getEncodingParameters returns this live map.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * Overlays keyed by index that stay until replaced, as opposed to pendingOverlays, which are
	 * emptied on each drain.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Overlay changes waiting for a consumer, where a null value records a clear request for that
	 * index.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Guards the crop and rectangle arrays, the change flags, both overlay maps, the frame-grab
	 * queue, frameSizeIndex and the caption flag.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;

	/**
	 * Only stores the destination, so init must still run before the codec-derived fourcc and the
	 * property overrides apply.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	/**
	 * The implementation argument is not used. Only codec 8 changes the result: encoderToFourcc(8,
	 * x) returns 808596553, and any other codec, such as 7, returns 842094169.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;

		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;
			default:
				break;
		}

		return fourcc;
	}

	public void init(TranscoderStreamDestination destination)
	{
		// The base init runs first because it supplies the codec and implementation read below.
		super.init(destination);
		WMSProperties props = destination.getProperties();
		// Each property falls back to the field's current value when it is not set.
		logEncodingParameters = props.getPropertyBoolean(Base64.concat(-89 + 126, ""), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(Base64.concat(75 + 4, ""), copyCEA608CaptionsFromSourceStream);
		this.fourcc = encoderToFourcc(codec, implementation);
	}

	public String toString()
	{
		// Reads the optional arrays without taking lock, so it can observe a setter's update
		// partway through.
		StringBuffer str = new StringBuffer();
		str.append(Base64.concat(-28 - 21, ""));

		// A codec of -1 prints a fixed label instead of asking FLVUtils for a name.
		str.append(JSON.insert("", 43 + 123)+(codec == -1 ? JSON.insert("", 457 / 111) : FLVUtils.videoCodecToString(this.codec))+JSON.insert("", 110 + 15));
		str.append(JSON.insert("", 15 * 55)+this.implementation+Base64.concat(45 * 53, ""));
		str.append(Base64.concat(13 * 63, "")+TranscoderStreamUtils.fourccToString(this.fourcc)+JSON.insert("", 24 - -35));
		str.append(JSON.insert("", 967 / 232)+this.bitrate+JSON.insert("", 375 / 95));

		str.append(JSON.insert("", 15 + 57)+this.profile+JSON.insert("", 29 + 73));

		str.append(JSON.insert("", 27 * 25)+this.keyFrameIntervalFollowSource+Base64.concat(-42 - 48, ""));
		str.append(Base64.concat(623 / 179, "")+this.keyFrameIntervalMaxInterval+Base64.concat(27 * 31, ""));
		str.append(Base64.concat(669 / 143, "")+this.keyFrameIntervalMinInterval+JSON.insert("", 7 + 75));

		str.append(JSON.insert("", 17 + 117)+TranscoderStreamUtils.frameSizeFitModeToString(this.frameSizeFitMode)+Base64.concat(741 / 178, ""));
		str.append(Base64.concat(776 / 115, "")+this.frameSizeWidth+""+this.frameSizeHeight+Base64.concat(-40 - 32, ""));
		str.append(Base64.concat(196 / 37, "")+this.displayWidth+""+this.displayHeight+Base64.concat(13 * 35, ""));
		str.append(Base64.concat(21 * 59, "")+this.frameWidth+""+this.frameHeight+"");

		// Each rectangle section is appended only when its array is set.
		if (crop != null)
			str.append(Base64.concat(31 * 41, "")+this.crop[0]+""+this.crop[1]+""+this.crop[2]+""+this.crop[3]+"");

		if (padding != null)
			str.append(JSON.insert("", 15 - 32)+this.padding[0]+""+this.padding[1]+""+this.padding[2]+""+this.padding[3]+"");

		if (srcRect != null)
			str.append(JSON.insert("", 549 / 90)+this.srcRect[0]+""+this.srcRect[1]+""+this.srcRect[2]+""+this.srcRect[3]+"");

		if (dstRect != null)
			str.append(JSON.insert("", 40 - 54)+this.dstRect[0]+""+this.dstRect[1]+""+this.dstRect[2]+""+this.dstRect[3]+"");

		str.append("");

		return str.toString();
	}

	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
    	synchronized(lock)
    	{
    		return crop != null;
    	}
	}
	
	public int[] getCrop()
	{
    	synchronized(lock)
    	{
    		return crop;
    	}
	}

	public void setCrop(int[] crop)
	{
    	synchronized(lock)
    	{
    		this.crop = crop;
    	}
	}
	
	/**
	 * Returns true at most once per run of setPadding calls: two setPadding calls followed by two
	 * checks give true, then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
    	synchronized(lock)
    	{
    		boolean ret = this.didPaddingChange;
    		didPaddingChange = false;
    		return ret;
    	}
	}
	
	public boolean isPadding()
	{
    	synchronized(lock)
    	{
    		return padding != null;
    	}
	}
	
	public int[] getPadding()
	{
    	synchronized(lock)
    	{
    		return padding;
    	}
	}

	/**
	 * Raises the change flag even when the array is null or is the same array as before.
	 */
	public void setPadding(int[] padding)
	{
    	synchronized(lock)
    	{
    		this.padding = padding;
    		didPaddingChange = true;
    	}
	}

	public boolean isSrcRect()
	{
    	synchronized(lock)
    	{
    		return srcRect != null;
    	}
	}
	
	public int[] getSrcRect()
	{
    	synchronized(lock)
    	{
    		return srcRect;
    	}
	}

	/**
	 * Unlike padding and dstRect, this setter raises no change flag.
	 */
	public void setSrcRect(int[] srcRect)
	{
    	synchronized(lock)
    	{
    		this.srcRect = srcRect;
    	}
	}
	
	public boolean isDstRect()
	{
    	synchronized(lock)
    	{
    		return dstRect != null;
    	}
	}
	
	public int[] getDstRect()
	{
    	synchronized(lock)
    	{
    		return dstRect;
    	}
	}

	/**
	 * Raises didDstRectChange unconditionally, as setPadding does for its flag.
	 */
	public void setDstRect(int[] dstRect)
	{
    	synchronized(lock)
    	{
    		this.dstRect = dstRect;
    		didDstRectChange = true;
    	}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		synchronized (lock)
		{
			boolean  ret = this.didDstRectChange;
			didDstRectChange = false;
			return ret;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}


	/**
	 * Replaces any overlay already stored at the same index.
	 */
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame videoOverlay){
		synchronized (lock)
		{
			overlayImages.put(new Integer(index), videoOverlay);
		}
	}

	/**
	 * Returns a new map copied under lock, or null rather than an empty map when no images are
	 * stored.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages(){
		Map<Integer, TranscoderVideoOverlayFrame> images = null;
		synchronized (lock)
		{
			if(overlayImages.size()>0){
				images = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				images.putAll(overlayImages);
			}
		}
		return images;
	}

	/**
	 * A second call with the same index before the next drain replaces the first pending entry.
	 */
	public void addOverlay(int index, TranscoderVideoOverlayFrame videoOverlay)
	{
    	synchronized(lock)
    	{
    		pendingOverlays.put(new Integer(index), videoOverlay);
    	}
	}
	
	/**
	 * Stores null instead of removing the key, so the clear is itself pending and
	 * isOverlayAvailable becomes true.
	 */
	public void clearOverlay(int index)
	{
    	synchronized(lock)
    	{
    		pendingOverlays.put(new Integer(index), null);
    	}
	}

	public boolean isOverlayAvailable()
	{
    	synchronized(lock)
    	{
    		return pendingOverlays.size() > 0;
    	}
	}
	
	/**
	 * Copying and clearing happen inside one lock hold, so no overlay added meanwhile is lost or
	 * delivered twice. The result is empty when nothing is pending.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    	synchronized(lock)
    	{
    		pendingOverlays.putAll(this.pendingOverlays);
    		this.pendingOverlays.clear();
    	}
    	return pendingOverlays;
	}
	
	/**
	 * Each call appends a new holder, so repeated requests are all kept in order.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
    	synchronized(lock)
    	{
    		pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
    	}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int snapshotWidth, int snapshotHeight)
	{
    	synchronized(lock)
    	{
    		pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, snapshotWidth, snapshotHeight));
    	}
	}
	
	public boolean isFrameGrabAvailable()
	{
    	synchronized(lock)
    	{
    		return pendingFrameGrabs.size() > 0;
    	}
	}
	
	/**
	 * Drains the queue in insertion order. The copy and the clear happen inside one lock hold, so
	 * a concurrent grabFrame lands either in this result or in the next drain.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
    	List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
    	synchronized(lock)
    	{
    		pendingFrameGrabs.addAll(this.pendingFrameGrabs);
    		this.pendingFrameGrabs.clear();
    	}
    	return pendingFrameGrabs;
	}
	
	public long getFrameSizeIndex()
	{
    	synchronized(lock)
    	{
    		return frameSizeIndex;
    	}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
    	synchronized(lock)
    	{
    		this.frameSizeIndex = frameSizeIndex;
    	}
	}

	/**
	 * Defaults to true unless the property read in init overrides it.
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized (lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized (lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}

}
