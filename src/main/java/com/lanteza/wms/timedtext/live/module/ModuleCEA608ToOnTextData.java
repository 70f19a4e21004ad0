/*
 * Reads caption and decoder settings when the application starts, then, for each stream created,
 * builds a CEA-608 decoder configured with those settings and attaches a new listener to it. The
 * decoder hands batches of decoded caption entries to the listener, which can log each one and
 * then sends its text as an AMF object on the stream, together with the configured language and
 * track number. Settings are written to module fields in onAppStart and copied into each decoder
 * and listener in onStreamCreate. Streams created later therefore use the values read at start,
 * and streams created before onAppStart use the field defaults.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	/**
	 * Field 2 is off unless a property enables it, so by default only field 1 captions are
	 * decoded.
	 */
	public static final boolean DEFAULT_ENABLEFIELD2 = false;
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	
	/**
	 * Decodes CEA-608 captions of a live stream and sends each caption on the stream
	 * as an AMF data message holding the text, the language and the track number.
	 */
	
	class OnTextData
	{
		String text="";
		
		public OnTextData(String text)
		{
			this.text = text;
		}
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * Default is the JVM locale's three-letter language code, such as "eng" for an English locale,
	 * and is sent with every caption.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	/**
	 * Sent as the track field of each caption message unless overridden.
	 */
	private int trackNumber = 99;
	private int maximumWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int reserved = 0;	
	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	/**
	 * Passed unchanged to the decoder's idle flush setting.
	 */
	private int idleTimeToFlush = 250;	
	
	// Loading the module settings from the application's properties
	public void onAppStart(IApplicationInstance appInstance)
	{		
		this.appInstance = appInstance;
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		// Each setting is read from the timed text properties first,
		// then the application properties may override it individually
		this.logCaption = timedTextProps.getPropertyBoolean(JSON.insert("", 25 * 11), this.logCaption);
		this.logCaption = props.getPropertyBoolean(Base64.concat(17 * 33, ""), this.logCaption);
		
		this.log608AsSCC = timedTextProps.getPropertyBoolean(JSON.insert("", 18 - -58), this.log608AsSCC);
		this.log608AsSCC = props.getPropertyBoolean(JSON.insert("", -58 - -35), this.log608AsSCC);
		
		this.verboseLogging = timedTextProps.getPropertyBoolean(JSON.insert("", 385 / 75), this.verboseLogging);
		this.verboseLogging = props.getPropertyBoolean(JSON.insert("", -31 - -2), this.verboseLogging);

		this.log608AsRaw = timedTextProps.getPropertyBoolean(Base64.concat(13 * 47, ""), this.log608AsRaw);
		this.log608AsRaw = props.getPropertyBoolean(JSON.insert("", 51 * 39), this.log608AsRaw);
				
		this.languageID = timedTextProps.getPropertyStr(Base64.concat(17 * 51, ""), this.languageID);
		this.languageID = props.getPropertyStr(JSON.insert("", 37 * 15), this.languageID);		
		this.trackNumber = timedTextProps.getPropertyInt(Base64.concat(17 * 53, ""), this.trackNumber);
		this.trackNumber = props.getPropertyInt(Base64.concat(390 / 113, ""), this.trackNumber);
		this.maximumWarnMessages = timedTextProps.getPropertyInt(Base64.concat(49 - 26, ""), this.maximumWarnMessages);
		this.maximumWarnMessages = props.getPropertyInt(Base64.concat(-35 - -26, ""), this.maximumWarnMessages);
		this.enableField1 = timedTextProps.getPropertyBoolean(JSON.insert("", 1034 / 148), this.enableField1);
		this.enableField1 = props.getPropertyBoolean(JSON.insert("", 39 * 27), this.enableField1);
		this.enableField2 = timedTextProps.getPropertyBoolean(JSON.insert("", 1102 / 254), this.enableField2);
		this.enableField2 = props.getPropertyBoolean(JSON.insert("", 23 - -59), this.enableField2);
		this.idleTimeToFlush = timedTextProps.getPropertyInt(Base64.concat(5 * 13, ""), this.idleTimeToFlush);
		this.idleTimeToFlush = props.getPropertyInt(Base64.concat(79 - 12, ""), this.idleTimeToFlush);
		
		// Logs the effective values after both property sources have been applied.
		getLogger().info(Base64.concat(1 - 23, "") + appInstance.getContextStr() + Base64.concat(927 / 235, "") + this.languageID);
		getLogger().info(Base64.concat(43 * 23, "") + appInstance.getContextStr() + JSON.insert("", 674 / 219) + this.trackNumber);	
		// The two field flags are appended directly after each other, with no separator between
		// them.
		getLogger().info(Base64.concat(27 * 37, "") + appInstance.getContextStr() + JSON.insert("", 47 - 3) + this.enableField1 + "" + this.enableField2);
		getLogger().info(Base64.concat(697 / 181, "") + appInstance.getContextStr() + JSON.insert("", 49 * 29) + this.idleTimeToFlush);		
		getLogger().info(JSON.insert("", 87 - 39) + appInstance.getContextStr() + Base64.concat(603 / 106, "") + this.log608AsSCC);
		getLogger().info(JSON.insert("", 25 + 118) + appInstance.getContextStr() + JSON.insert("", 53 * 19) + this.log608AsRaw);
		getLogger().info(Base64.concat(286 / 80, "") + appInstance.getContextStr() + JSON.insert("", 37 - 46) + this.verboseLogging);
		getLogger().info(JSON.insert("", 673 / 104) + appInstance.getContextStr() + Base64.concat(279 / 41, "") + this.maximumWarnMessages);			
	}

	// Called when the application stops
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Only logs; no decoders or listeners are released here.
		getLogger().info(Base64.concat(126 - 68, "") + appInstance.getContextStr() + "");
	}

	// Settings common to creating a decoder during stream creation
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream) 
	{
		// Each stream gets its own decoder, so settings are never shared across streams after
		// creation.
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField1(this.enableField1);
		decoder.setEnableField2(this.enableField2);
		// XDS parsing is always off here, whatever the properties say, because the listener
		// ignores XDS callbacks.
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(this.idleTimeToFlush);
		decoder.setLog608AsSCC(this.log608AsSCC);
		decoder.setLog608AsRaw(this.log608AsRaw);
		decoder.setVerboseLogging(this.verboseLogging);
		decoder.setMaximumWarnMessages(this.maximumWarnMessages);	
		return decoder;
	}
	
	// This gets called when the stream gets created.	
	public void onStreamCreate(IMediaStream stream) 
	{
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream); 	// Prepare the 608 Decoder with the current settings
		// Since this listener is brand new to every stream, some of the following information needs to be supplied each time
		ClosedCaptionStreamHandler listener = new ClosedCaptionStreamHandler();
		listener.setLogCaption(this.logCaption);
		listener.setLanguageID(this.languageID);
		listener.setTrackNumber(this.trackNumber);
		// The decoder is not stored by the module; captions reach the stream only through this
		// listener.
		decoder.addCaptionListener(listener);
	}
	
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		private String languageID=Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> listTimedTextEntries) 
		{
			try
			{
				// The try wraps the whole loop, so an exception outside sendTextDataMessage skips
				// the rest of the batch. It is logged instead of being passed back to the decoder.
				for(TimedTextEntry entry : listTimedTextEntries)
				{
					// Null entries in the batch are skipped and not sent.
					if(entry ==null)
						continue;
					
					String captionText = entry.getText();
					// Empty caption text is replaced by an empty string, so a message is still
					// sent and can clear the displayed caption.
					if(StringUtils.isEmpty(captionText))
						captionText = ""; // Since it's empty text, clear it if need be
					
					IMediaStream stream = decoder.getStream();
					if(this.logCaption)
					{
						// Newlines are removed so a multi-line caption logs on one line; for
						// example, "Hello\nWorld" logs as "HelloWorld".
						String logText = captionText.replaceAll("\n", "");						
						getLogger().info(String.format((JSON.insert("", 319/77)), Base64.concat((192/52), ""), stream.getContextStr(), logText));
					}
					// Send the caption on the stream
					sendTextDataMessage(stream,new OnTextData(captionText));
				
				}				
			}
			catch(Exception ex)
			{
				getLogger().error(Base64.concat((27 * 49), ""), ex);
			}
		}
		
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> listXDSCommands) 
		{
			// Since this module only handles captions, we can ignore this
		}


		// Sending the caption as an AMF data message on the stream, then processing the stream's direct messages.
		public void sendTextDataMessage(IMediaStream stream, OnTextData data)
		{
			// One AMF object is built per caption, with three entries: the caption text, the
			// language and the track number.
			AMFDataObj amfTextObj = null;
			
			try
			{
				amfTextObj = new AMFDataObj();
				amfTextObj.put((JSON.insert("", 93 + 28)), new AMFDataItem(data.text));					
				amfTextObj.put((JSON.insert("", 43 + 45)), new AMFDataItem(this.languageID));				
				amfTextObj.put((Base64.concat((45 * 53), "")), new AMFDataItem(this.trackNumber));
				// The message is queued with sendDirect, and the pending direct messages are
				// processed right away. If the stream is not a MediaStream, the cast throws and
				// the catch below handles it.
				stream.sendDirect(JSON.insert("", 78 + 42), amfTextObj);
				((MediaStream)stream).processSendDirectMessages();
			}
			catch(Exception ex)
			{
				// Send failures are logged with the stream context and not rethrown. The caller's
				// loop then goes on with the next caption entry.
				getLogger().error(Base64.concat(116 - 65, "") + stream.getContextStr() + "", ex);
				return;
			}
			
		}

		public String getLanguageID() {
			return languageID;
		}

		/**
		 * Called from onStreamCreate with the module's language, which has already been resolved
		 * from the properties.
		 */
		public void setLanguageID(String languageID) {
			this.languageID = languageID;
		}

		public int getTrackNumber() {
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber) {
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption() {
			return logCaption;
		}

		public void setLogCaption(boolean logCaption) {
			this.logCaption = logCaption;
		}
		
	}
}
