/*
 * Holds the state that concrete caption decoders share: the converter that turns commands into
 * timed text, the registered listeners, the logging switches, and the idle-gap threshold with the
 * last caption DTS that subclasses compare against it. Subclasses feed packets to the converter
 * and pass its pending captions and XDS data to the notify methods, which fan them out to every
 * listener. The field, verbose and XDS switches only forward to the converter and act as no-ops,
 * or report false, when the converter is null.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608DecoderBase implements ICEA608Decoder
{
	private static final Class<?> thisClass = CEA608DecoderBase.class;
	
	protected boolean log608AsSCC = false;	
	protected boolean log608AsRaw = false;	
	protected int maximumWarnMessages = 20;	
	protected int numLogMessages = 0;
	/**
	 * Gap between caption-bearing DTS values after which a subclass flushes the converter, in the
	 * same units as the DTS it receives.
	 */
	protected int idleTimeToFlushDecoder = 250;
	/**
	 * Stays -1 until a first valid byte pair arrives; with the default gap of 250, any first
	 * packet at DTS 249 or later triggers a flush.
	 */
	protected long lastCaptionDTS = -1;
	protected IMediaStream stream = null; 
	 
	/**
	 * Guarded by synchronizing on the set itself; being a set, adding the same listener twice
	 * registers it once.
	 */
	private Set<ICEA608CaptionListener> captionListeners = new HashSet<ICEA608CaptionListener>();

	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	private SortedMap<Long,H264SEIMessages> seiMessages = new TreeMap<Long,H264SEIMessages>();
	
	public CEA608DecoderBase(IMediaStream stream){
		this.stream = stream;
	}
	
	public void addCaptionListener(ICEA608CaptionListener listener) {
		synchronized(captionListeners) {
			captionListeners.add(listener);
		}
	}

	public void removeCaptionListener(ICEA608CaptionListener listener) {
		synchronized(captionListeners) {
			captionListeners.remove(listener);
		}
	}

	/**
	 * Copies the listeners while holding the lock and calls them after releasing it, so a listener
	 * may add or remove listeners from inside its callback without a concurrent-modification
	 * failure and without blocking other threads.
	 */
	public void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions) {
		ArrayList<ICEA608CaptionListener> listeners = null;
		synchronized(captionListeners) {
			listeners = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener listener: listeners) {
			listener.onCaptionsAdded(this, captions);
		}
	}

	/**
	 * Same snapshot-then-call pattern as notifyCaptionsAdded, so XDS and caption callbacks see the
	 * same listener set rules.
	 */
	public void notifyXDSAdded(ArrayList<XDSCommand> xdsCommands) {
		ArrayList<ICEA608CaptionListener> listeners = null;
		synchronized(captionListeners) {
			listeners = new ArrayList<ICEA608CaptionListener>(captionListeners);
		}
		
		for(ICEA608CaptionListener listener: listeners) {
			listener.onXDSAdded(this, xdsCommands);
		}
	}

	public int getIdleTimeToFlushDecoder() {
		return idleTimeToFlushDecoder;
	}

	/**
	 * No range check; zero or a negative value makes every packet after the first valid one flush
	 * the converter.
	 */
	public void setIdleTimeToFlushDecoder(int millis) {
		idleTimeToFlushDecoder = millis;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages) {
		this.maximumWarnMessages = maximumWarnMessages;
	}

	public int getMaximumWarnMessages() {
		return maximumWarnMessages;
	}

	public boolean isLog608Raw() {
		return log608AsRaw;
	}

	public void setLog608AsRaw(boolean useRawCaptionLogs) {
		this.log608AsRaw = useRawCaptionLogs;
	}

	public boolean isLog608AsSCC() {
		return log608AsSCC;
	}

	public void setLog608AsSCC(boolean useSCCCaptionLogs) {
		this.log608AsSCC = useSCCCaptionLogs;
	}

	/**
	 * Field 1 maps to converter index 0 and field 2 to index 1, matching the zero-based field
	 * value that CEA608Command stores.
	 */
	public void setEnableField1(boolean flag) {
		if(this.parser == null) return;
		parser.setFieldEnabled((short) 0, flag);
	}

	public boolean isField1Enabled() {
		if(this.parser == null) return false;
		return parser.isFieldEnabled((short) 0);
	}

	public void setEnableField2(boolean flag) {
		if(this.parser == null) return;
		parser.setFieldEnabled((short) 1, flag);
	}

	public boolean isField2Enabled() {
		if(this.parser == null) return false;
		return parser.isFieldEnabled((short) 1);
	}

	public void setVerboseLogging(boolean flag) {
		if(this.parser == null) return;
		parser.setDebugVerboseParsing(flag);
	}

	public boolean isVerboseLogging() {
		if(this.parser == null) return false;
		return parser.isDebugVerboseParsing();
	}

	public void setXDSParsingEnabled(boolean flag) {
		if(this.parser == null) return;
		parser.setXDSParsingEnabled(flag);
	}

	public boolean isXDSParsingEnabled() {
		if(this.parser == null) return false;
		return parser.isXDSParsingEnabled();
	}
	
	public IMediaStream getStream() {
		return stream;
	}
		
}
