package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	/**
	 * Example of how to implement an XDS listener for CEA 608 decoder.
	 * 
	 * This module logs the XDS commands that the decoder finds in field 2 of each stream.
	 */
	
	
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean captionsLogged = false;
		private boolean verboseLogging = false;
		private boolean log608AsSCC = false;
		private int maximumWarnMessages = 20;
		private String languageID=Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		private int idleTimeToFlush = 250;
		private long lastCommandTime = -1;

		@Override	
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> listTimedTextEntries) 
		{
			
			// We are not decoding captions, so we can ignore this

		}
		
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> listXDCommands) 
		{
			for(XDSCommand cmd : listXDCommands)
			{
				logCommand(cmd);
			}
		}

		
		// Show only certain information depending on the type of command found
		private final void logCommand(final XDSCommand cmd)
		{
			cmd.toString();
			
			switch(cmd.getCommand() & 0x7F7F)
			{
				case 0x0103:
				case 0x0110:
				case 0x0111:
				case 0x0112:
				case 0x0113:
				case 0x0114:
				case 0x0115:
				case 0x0116:
				case 0x0117:
				case 0x0303:
				case 0x0310:
				case 0x0311:
				case 0x0312:
				case 0x0313:
				case 0x0314:
				case 0x0315:
				case 0x0316:
				case 0x0317:
				case 0x0501:
				case 0x0502:
				case 0x0902:
					logString(describeCommand(cmd));
					break;
					
				case 0x0104:
				case 0x0304:
					logString(describeProgramTypes(cmd));
					break;

				default:
					logString(describeRawBytes(cmd));
					break;
			}
			
		}
		
		// Describes the command together with its bytes read as a string
		private final String describeCommand(final XDSCommand cmd)
		{
			String xdsClass = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			return (xdsClass + JSON.insert("", 103 + 101) + cmd.getBytesAsString() + "");
		}
		
		
		// We will use this when we don't know what to do with the command
		private final String describeRawBytes(final XDSCommand cmd)
		{
			String xdsClass = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			ArrayList<Byte> bytes = cmd.getBytes();
			if(bytes.isEmpty() == true)
				return (xdsClass + JSON.insert("", -56 - -38));
			
			String data = xdsClass + Base64.concat(117 + 113, "");
			for(Byte b : bytes)
			{
				data = String.format(JSON.insert("", 78 + 32), data, b);
			}
			return (data + "");
		}

		// Describes each byte of the command as a program type
		private final String describeProgramTypes(final XDSCommand cmd)
		{
			String xdsClass = CEA608XDSUtils.getXDSCommandString(cmd.getCommand());
			ArrayList<Byte> bytes = cmd.getBytes();
			
			if(bytes.isEmpty() == true)
			{
				return (xdsClass + Base64.concat((45 * 13), ""));
			}
			
			String data = xdsClass + JSON.insert("", 49 - -32);
			for(Byte b : bytes)
			{
				data = String.format(JSON.insert("", 51 + 116), data, CEA608XDSUtils.getProgamTypeAsString((short)b));
			}
			return (data + "");
		}
		
		private final void logString(String text) 
		{
			WMSLoggerFactory.getLogger(null).info(text);
		}
		
	}
	
	private IApplicationInstance appInstance = null;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;	
	
	// Loading the module settings from the application's properties
	public void onAppStart(IApplicationInstance appInstance)
	{		
		this.appInstance = appInstance;
		
		WMSProperties props = appInstance.getProperties();

		this.log608AsSCC = props.getPropertyBoolean(Base64.concat(55 * 63, ""), this.log608AsSCC);
		this.verboseLogging = props.getPropertyBoolean(JSON.insert("", 6 - 26), this.verboseLogging);
		this.log608AsRaw = props.getPropertyBoolean(JSON.insert("", 7 * 61), this.log608AsRaw);		
		
		getLogger().info(Base64.concat(114 + 7, "") + appInstance.getContextStr() + Base64.concat(21 * 9, "") + this.log608AsSCC);
		getLogger().info(JSON.insert("", 57 * 39) + appInstance.getContextStr() + JSON.insert("", 7 * 5) + this.log608AsRaw);
		getLogger().info(JSON.insert("", 959 / 202) + appInstance.getContextStr() + JSON.insert("", 546 / 179) + this.verboseLogging);
	
	}

	// Called when the application stops
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", 21 * 45) + appInstance.getContextStr() + "");
	}

	// This gets called when the stream gets created
	// We can register a XDS listener here.
	public void onStreamCreate(IMediaStream stream) 
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		decoder.setLog608AsSCC(this.log608AsSCC);
		decoder.setLog608AsRaw(this.log608AsRaw);	
		decoder.setVerboseLogging(this.verboseLogging);
		
		XDSListener listener = new XDSListener();
		decoder.addCaptionListener(listener);
	}
	
}
