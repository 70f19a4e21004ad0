package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts CEA-608 text, expressed as TimedTextCEA608 commands to TimedTextEntries
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler {
	private CEA608ToTimedTextSingleFieldConverter fieldConverters[];	
	private final static Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;
	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean debugVerbose = false;
	private boolean skipParity = false;
	/**
	 * Indexed by field; the setters and getters only reach indexes 0 and 1, since they check
	 * against fieldConverters.length.
	 */
	private boolean[] fieldEnabled = new boolean[4];

	/**
	 * Constructor
	 */
	public CEA608ToTimedTextConverter() {
		fieldEnabled[0] = true;
		fieldEnabled[1] = true;
		fieldEnabled[2] = false;
		fieldEnabled[3] = false;
		// One converter per field; each ignores commands whose field differs from its own index.
		fieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		fieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);		
		fieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);				
	}
		
	/**
	 * Sets whether a particular field will be processed
	 * @param field Field value
	 * @param enabled Enabled or disabled
	 */
	public void setFieldEnabled(short field, boolean enabled) {
		// Out-of-range fields are ignored without error.
		if (field < 0 || field > fieldConverters.length - 1)
			return;
		fieldEnabled[field] = enabled;
	}
	
	/**
	 * Returns whether a particular field will be processed
	 * @param field Field value
	 * @return Enabled or disabled
	 */
	public boolean isFieldEnabled(short field) {
		if (field < 0 || field > fieldConverters.length - 1)
			return false;
		return fieldEnabled[field];
	}

	/**
	 * Enables or disables XDS parsing
	 * @param enabled
	 */
	public void setXDSParsingEnabled(boolean enabled) {
		// XDS parsing is a setting of the second field converter only.
		this.fieldConverters[1].setXDSParsingEnabled(enabled);
	}

	/**
	 * Returns whether XDS parsing is enabled
	 */
	public boolean isXDSParsingEnabled() {
		return fieldConverters[1].isXDSParsingEnabled();
	}
	
	/**
	 * Return the handler for parser warnings and errors
	 */
	public ICEA608TimedTextParserErrorHandler getParserErrorHandler() {
		return errorHandler;
	}

	/**
	 * Sets the handler for parser warnings and errors
	 * @param errorHandler
	 */
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
	
	/**
	 * Get the verbose flag 
	 */
	public boolean isDebugVerboseParsing() {
		return debugVerbose;
	}
	
	/**
	 * Sets the verbose flag
	 * @param debugVerbose
	 */
	public void setDebugVerboseParsing(boolean debugVerbose) {
		this.debugVerbose = debugVerbose;
		fieldConverters[0].setDebugVerboseParsing(debugVerbose);
		fieldConverters[1].setDebugVerboseParsing(debugVerbose);
	}
	
	/**
	 * Returns if parity should be ignored
	 */
	public boolean isSkipParityWarnings() {
		return skipParity;
	}
	
	/**
	 * Sets if parity should be ignored
	 * @param skipParity True to ignore parity
	 */
	public void setSkipParityWarnings(boolean skipParity) {
		this.skipParity = skipParity;
		fieldConverters[0].setSkipParityWarnings(skipParity);
		fieldConverters[1].setSkipParityWarnings(skipParity);
	}
	
	/**
	 * Process the next input for each enabled field
	 * @param timedText CEA-608 command
	 */
	public void processNext(TimedTextCEA608 timedText) {
		// Both fields see the whole packet; each picks out its own commands.
		if (fieldEnabled[0])
			fieldConverters[0].processNext(timedText);
		if (fieldEnabled[1])
			fieldConverters[1].processNext(timedText);
	}

	/**
	 * Emit any caption text still held in memory
	 */
	public void flush() {
		// Flushes both fields regardless of whether they are enabled.
		fieldConverters[0].flush();
		fieldConverters[1].flush();
	}

	/**
	 *  Return whether a caption is pending
	 */
	public boolean hasPendingCaption() {
		// Locks on this object; each field converter also locks its own lists.
		synchronized(this) {
			return fieldConverters[0].hasPendingCaption() || fieldConverters[1].hasPendingCaption();
		}
	}

	/**
	 *  Return any pending captions
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions() {
		ArrayList<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		// Field 0 captions come before field 1 captions, and both queues are emptied.
		if (hasPendingCaption()) {
			synchronized(this) {
				entries.addAll(fieldConverters[0].getPendingCaptions());
				entries.addAll(fieldConverters[1].getPendingCaptions());
			}
		}
		return entries;
	}

	/**
	 *  Return whether XDS data is pending
	 */
	public boolean hasPendingXDSData() {
		synchronized(this) {
			return fieldConverters[0].hasPendingXDSData() || fieldConverters[1].hasPendingXDSData();
		}
	}

	/**
	 *  Return any pending XDS data
	 */
	public ArrayList<XDSCommand> getPendingXDSData() {
		ArrayList<XDSCommand> entries = new ArrayList<XDSCommand>();
		if (hasPendingXDSData()) {
			synchronized(this) {
				entries.addAll(fieldConverters[0].getPendingXDSData());
				entries.addAll(fieldConverters[1].getPendingXDSData());
			}
		}
		return entries;
	}

	/**
	 * Delegate a parser warning to the underlying error handler
	 * @param message
	 */
	public void notifyParserWarning(String message) {
		// A null handler silences all warnings and errors.
		if (errorHandler != null)
			errorHandler.handleParserWarning(this, message);
	}

	/**
	 * Delegate a parser error to the underlying error handler
	 * @param message
	 */
	public void notifyParserError(String message) {
		if (errorHandler != null)
			errorHandler.handleParserError(this, message);
	}

	/**
	 * Handle a parser warning by logging the message if warnings are enabled
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message) {
		if (warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(message);
	}

	/**
	 * Handle a parser error by logging the message if errors are enabled
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message) {
		// Errors are logged at warn level, like warnings.
		if (errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(message);
	}

	/**
	 * Converter for a single CEA-608 field
	 */
	class CEA608ToTimedTextSingleFieldConverter {
		private CEA608ToTimedTextConverter outerConverter;
		private short fieldIndex;
		
		private boolean verbose = false;
		private boolean skipParity = false;	
		
		private short previousCommand;		
		/* 0 none, 1 pop-on, 2-4 roll-up, 5 transcript, 6 text, 7 ITV, 8 XDS */
		private int captionMode;		
		private short ccChannel;
		
		/**
		 * -1 means no caption is open; the next processed packet sets it to that packet's time.
		 */
		protected long currentStartTime;
		protected long currentTime;
		private long lastDrawTime;
		private long lastEmitTime;		
		
		/**
		 * Indexed by CC channel 0 or 1. Outside roll-up modes characters go to displayMemories and
		 * EOC swaps the pair for a channel; in roll-up and transcript modes they go to
		 * nonDisplayedMemories.
		 */
		private CEA608DisplayMemory displayMemories[];
		private CEA608DisplayMemory nonDisplayedMemories[];
		private ArrayList<TimedTextEntry> pendingCaptions;
		private XDSCommand currentXDS;
		private ArrayList<XDSCommand> pendingXDS;
		
		/**
		 * Mode to restore when an XDS packet ends.
		 */
		private int savedMode;
		
		/**
		 * Open XDS packets by start code, so a continue code can resume a packet interrupted by
		 * other data.
		 */
		private HashMap<Short, XDSCommand> xdsCommands;
		private boolean xdsParsingEnabled;
		private boolean[] channelEnabled;
		private boolean[] channelOutput;
		/**
		 * Set after the first warning or error and cleared on each mode change, so only one
		 * message per mode is reported.
		 */
		private boolean inErrorNotification;
		
		/**
		 * Constructor
		 * @param fieldIndex Field to process
		 * @param outerConverter Parent converter
		 */
		public CEA608ToTimedTextSingleFieldConverter(short fieldIndex, CEA608ToTimedTextConverter outerConverter) {		
			this.pendingCaptions = new ArrayList<TimedTextEntry>();
			this.verbose = false;
			this.skipParity = false;
			
			this.previousCommand = 0;
			this.captionMode = 0;
			this.ccChannel = 0;
			
			this.currentStartTime = -1;
			this.currentTime = 0;
			this.lastDrawTime = -1;
			this.lastEmitTime = -1;
			this.currentXDS = null;
			this.pendingXDS = new ArrayList<XDSCommand>();
			this.savedMode = 0;
			this.xdsCommands = new HashMap<Short, XDSCommand>();
			this.xdsParsingEnabled = false;
			this.channelEnabled = new boolean[2];
			this.channelOutput = new boolean[2];
			this.channelEnabled[0] = true;
			this.channelEnabled[1] = true;
			this.channelOutput[0] = true;
			this.channelOutput[1] = true;			
			this.inErrorNotification = false;
			
			this.outerConverter = outerConverter;
			this.fieldIndex = fieldIndex;
			
			this.displayMemories = new CEA608DisplayMemory[2];
			this.displayMemories[0] = new CEA608DisplayMemory((short)0, this);
			this.displayMemories[1] = new CEA608DisplayMemory((short)1, this);

			this.nonDisplayedMemories = new CEA608DisplayMemory[2];
			this.nonDisplayedMemories[0] = new CEA608DisplayMemory((short)0, this);
			this.nonDisplayedMemories[1] = new CEA608DisplayMemory((short)1, this);							
		}
	
		/**
		 * Enables or disables XDS parsing
		 * @param enabled
		 */
		public void setXDSParsingEnabled(boolean enabled) {
			this.xdsParsingEnabled = enabled;
		}

		/**
		 * Returns whether XDS parsing is enabled
		 */
		public boolean isXDSParsingEnabled() {
			return xdsParsingEnabled;
		}
		
		/**
		 * Get the verbose flag 
		 */
		public boolean isDebugVerboseParsing() {
			return verbose;
		}
		
		/**
		 * Sets the verbose flag
		 * @param debugVerbose
		 */
		public void setDebugVerboseParsing(boolean debugVerbose) {
			this.verbose = debugVerbose;
		}
		
		/**
		 * Returns if parity should be ignored
		 */
		public boolean isSkipParityWarnings() {
			return skipParity;
		}
		
		/**
		 * Sets if parity should be ignored
		 * @param skipParity True to ignore parity
		 */
		public void setSkipParityWarnings(boolean skipParity) {
			this.skipParity = skipParity;
		}
		
		/**
		 * Process the next timed text command
		 * @param timedText
		 */
		public void processNext(TimedTextCEA608 timedText) {
			// Every command in the packet is stamped with the packet start time.
			currentTime = timedText.getStartTime();
			if (currentStartTime == -1)
				currentStartTime = currentTime;					
			for (CEA608Command command : timedText.ccCommands)
				if (command.field == fieldIndex)
					parseCommand(command);			
		}
		
	    /**
	     * Emit any caption text still held in memory
	     */
	    public void flush() {
	    	// Roll-up text lives in the non-displayed memory and is emitted directly; otherwise a
	    	// synthetic EOC per channel with text swaps the memories, emits only if already in
	    	// pop-on mode, and leaves the converter in pop-on mode.
	    	if (isRollUpMode()) {
	    		if (nonDisplayedMemories[0] != null && nonDisplayedMemories[0].hasCharacters())
	    			flushMemory((short)0);
	    		if (nonDisplayedMemories[1] != null && nonDisplayedMemories[1].hasCharacters())
	    			flushMemory((short)1);
	    	}
	    	else {
	    		if (displayMemories[0] != null && displayMemories[0].hasCharacters())
	    			handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
	    		if (displayMemories[1] != null && displayMemories[1].hasCharacters())
	    			handleControlCodeEOC(new CEA608Command(fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
	    	}	    		    	
	    }		

		/** 
		 * Return whether a caption is pending
		 */
		public boolean hasPendingCaption() {
			// Locks the list itself so draining and parsing do not interleave.
			synchronized (pendingCaptions) {
				if (pendingCaptions != null)
					return !pendingCaptions.isEmpty();
				else
					return false;
			}
		}

		/** 
		 * Return any pending captions
		 */		
		public ArrayList<TimedTextEntry> getPendingCaptions() {
			ArrayList<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
			if (hasPendingCaption()) {
				synchronized (pendingCaptions) {
					entries.addAll(pendingCaptions);
					// Copy and clear under one lock so no entry is lost or handed out twice.
					pendingCaptions.clear();
				}
			}
			return entries;
		}
		
		/** 
		 * Return whether pending XDS data is available
		 */
		public boolean hasPendingXDSData() {
			synchronized (pendingXDS) {
				if (pendingXDS != null)
					return !pendingXDS.isEmpty();
				else
					return false;
			}
		}

		/** 
		 * Return any pending XDS data
		 */		
		public ArrayList<XDSCommand> getPendingXDSData() {
			ArrayList<XDSCommand> entries = new ArrayList<XDSCommand>();
			if (hasPendingXDSData()) {
				synchronized (pendingXDS) {
					entries.addAll(pendingXDS);
					pendingXDS.clear();
				}
			}
			return entries;
		}

		/**
		 * Processes a captioning command, using the internal state machine
		 * We may skip the command because of parity errors
		 * @param command CEA-608 command
		 * @return False on a parity error, true otherwise
		 */
		protected boolean parseCommand(CEA608Command command) {
			short commandCode = command.command;	
			
			if (!verifyParity(command))
				return false;
			
			// Parity bits are dropped; e.g. 0x942C gives high byte 0x14 and low byte 0x2C.
			byte highByte = (byte)((commandCode & 0x7F00) >> 8);
			byte lowByte = (byte)(commandCode & 0x00007F);
			short field = command.field;
			
			// High bytes 0x01-0x0F are XDS control and 0x10-0x1F caption control; only other pairs
			// count as XDS payload while in XDS mode.
			if (isXDSCodeRange(highByte, lowByte)) {
				if (!parseXDSControlCode(command))
					notifyParserWarning(String.format(Base64.concat(63 + 16, ""), command));
			}
			else if (isControlCodeRange(highByte)) {
				// Control codes are sent twice; the identical copy is dropped and the cache
				// cleared, so a third copy is processed again.
				if (commandCode == previousCommand) {
					/* Duplicate command -- trash it and reset the cached value */
					previousCommand = (short)0;
					return true;
				}

				/* Cache the value */
				ccChannel = command.getCCChannel();
				previousCommand = commandCode;

				// The first parser that claims the code wins, so misc codes are tried before PACs,
				// midrow and extended characters.
				if (parseMiscControl(command))
					return true;
				
				if (parsePreambleControl(command))
					return true;
				
				if (parseMidrowControl(command))
					return true;
				
				if (parseExtendedCharacterControl(command))
					return true;
				
				if (parseNorpakControl(command))
					return true;
				
				if (parseControlCode(command))
					return true;
				
				/* Nothing known for this. Log it */
				handleUnhandledCommand(command);				
			}
			else if (captionMode == 8) {
				appendXDSBytes(command, highByte, lowByte);
			}
			else {
				// A 0x00 0x00 pair is padding and leaves the duplicate cache alone; a printable
				// pair clears it.
				if (highByte == 0 && lowByte == 0)
					handleExtendedNullPadding(command);
				else {
					previousCommand = 0;
					handleCharacterPair(command, highByte, lowByte);
				}
			}
			return true;
		}
				
		/**
		 * Decode a pair of characters, skipping commands that don't include chars
		 * @param command CEA-608 command that contains the characters
		 * @param highByte MSB of high byte
		 * @param lowByte Low byte
		 */
		private final void handleCharacterPair(CEA608Command command, byte highByte, byte lowByte) {
			Character highChar = null;
			Character lowChar = null;
			// Characters are drawn while decoding; the return values only feed the log line.
			if (!isExtendedByte(highByte))
				highChar = decodeCharacter(command, highByte);
			lowChar = decodeCharacter(command, lowByte);
			
			if (verbose)
				logCommand(command, String.format(JSON.insert("", 57 * 39), highByte, lowByte, highChar == null ? "" : highChar, lowChar == null ? "" : lowChar));						
		}
	
		/**
		 * Appends the bytes to the current XDS packet
		 * @param command CEA-608 command
		 * @param highByte MSB
		 * @param lowByte LSB
		 */
		private final void appendXDSBytes(CEA608Command command, byte highByte, byte lowByte) {
			if (verbose && xdsParsingEnabled)
				logCommand(command, String.format(JSON.insert("", 23 * 15), highByte, lowByte));
			
			// Payload bytes with no open packet are dropped.
			if (currentXDS == null)
				return;
			
			// Zero bytes are padding and are not stored.
			if (highByte != 0)
				currentXDS.add(highByte);
			if (lowByte != 0)
				currentXDS.add(lowByte);													
		}
				
		/**
		 * Decode a printable byte to a character
		 * @param command CEA-608 command
		 * @param charByte Byte to interpret as ASCII char
		 * @return null if the character is < 0x20 or > 0x7F, otherwise the character as UTF8
		 */
		private final Character decodeCharacter(CEA608Command command, byte charByte) {
			// Bytes below 0x20 are not printable and give no character.
			if (charByte < 0x20)
				return null;
			else if (charByte > 0x7F)
				return null;
			else
				return handleCharacter(command, charByte);			
		}

		/**
		 * Whether the high byte of a character pair is skipped; currently never
		 * @param highByte High byte
		 * @return Always false
		 */
		private final boolean isExtendedByte(byte highByte) {
			return false;
		}
		
		/**
		 * Decodes XDS control codes
		 * @param command CEA-608 command
		 * @return True if the command was handled
		 */
		protected boolean parseXDSControlCode(CEA608Command command) {
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();

			if (highByte == 0 && lowByte == 0) {
				handleExtendedNullPadding(command);
				return true;
			}
			else
				handleXDSData(command, highByte, lowByte);
			return true;
		}
		
		/**
		 * Decode NORPAK control codes
		 * @param command CEA-608 command
		 * @return Whether the command was handled
		 */
		protected boolean parseNorpakControl(CEA608Command command) {
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();
			// Clearing 0x08 folds 0x1F onto 0x17, so both high bytes match.
			highByte &= 0x77;
			
			if (highByte != 0x17)
				return false;
			else if (lowByte < 0x24 || lowByte > 0x2A)
				return false;
			else {
				handleNorpakCommand(command);
				return true;
			}		
		}

		/**
		 * Decode Extended Characters
		 * @param command CEA-608 command
		 * @return True if parsed and handled
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command command) {
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();
			// e.g. 0x19 & 0x77 = 0x11, so 0x19-0x1B match like 0x11-0x13.
			highByte &= 0x77; // Ignore parity code in high nibble
			if (highByte == 0x11 || highByte == 0x12 || highByte == 0x13) {
				handleExtendedCharacter(command, lowByte);
				return true;					
			}
			else
				return false;
		}
		
		/**
		 * Decode Mid-Row Control Codes
		 * @param command CEA-608 command
		 * @return True if the code was valid
		 */
		protected boolean parseMidrowControl(CEA608Command command) {
			boolean parsed = false;
			
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();
			
			// Only high bytes 0x11 and 0x19 with low bytes 0x20-0x2F are midrow codes.
			if (highByte != 0x11 && highByte != 0x19)
				return false;
			else if (lowByte < 0x20 || lowByte > 0x2F)
				return false;
			
			// Each even low byte gives a plain style and the next odd byte the same colour in
			// italics.
			switch(lowByte) {
			case 0x20:
				handleStyledForeground(command, -1, false, false, Base64.concat(3 * 17, "")); // FFFFFFFF
				parsed = true;
				break;
			case 0x21:
				handleStyledForeground(command, -1, true, false, JSON.insert("", 61 * 19)); // FFFFFFFF, italics
				parsed = true;
				break;
			case 0x22:
				handleStyledForeground(command, 0xFF00FF00, false, false, Base64.concat(30 + 115, "")); // opaque green
				parsed = true;
				break;
			case 0x23:
				handleStyledForeground(command, 0xFF00FF00, true, false, Base64.concat(-38 - 10, "")); // opaque green, italics
				parsed = true;
				break;
			case 0x24:
				handleStyledForeground(command, 0xFF0000FF, false, false, Base64.concat(467 / 104, "")); // opaque blue
				parsed = true;
				break;
			case 0x25:
				handleStyledForeground(command, 0xFF0000FF, true, false, JSON.insert("", -21 - -19)); // opaque blue, italics
				parsed = true;
				break;
			case 0x26:
				handleStyledForeground(command, 0xFF00FFFF, false, false, Base64.concat(289 / 57, "")); // opaque cyan
				parsed = true;
				break;
			case 0x27:
				handleStyledForeground(command, 0xFF00FFFF, true, false, Base64.concat(1633 / 251, "")); // opaque cyan, italics
				parsed = true;
				break;
			case 0x28:
				handleStyledForeground(command, 0xFFFF0000, false, false, Base64.concat(-54 - -17, "")); // opaque red
				parsed = true;
				break;
			case 0x29:
				handleStyledForeground(command, 0xFFFF0000, true, false, JSON.insert("", 957 / 233)); // opaque red, italics
				parsed = true;
				break;
			case 0x2A:
				handleStyledForeground(command, 0xFFFFFF00, false, false, JSON.insert("", 1074 / 186)); // opaque yellow
				parsed = true;
				break;
			case 0x2B:
				handleStyledForeground(command, 0xFFFFFF00, true, false, Base64.concat(48 + 74, "")); // opaque yellow, italics
				parsed = true;
				break;
			case 0x2C:
				handleStyledForeground(command, 0xFFFF00FF, false, false, Base64.concat(67 + 25, "")); // opaque magenta
				parsed = true;
				break;
			case 0x2D:
				handleStyledForeground(command, 0xFFFF00FF, true, false, JSON.insert("", 8 - 26));	// opaque magenta, italics		
				parsed = true;
				break;
			case 0x2E:
				handleUnderlinedForeground(command, false, true, JSON.insert("", 92 - 12)); // underline
				parsed = true;
				break;
			case 0x2F:
				handleUnderlinedForeground(command, true, true, Base64.concat(502 / 78, "")); // underline italics
				parsed = true;
				break;
			default:
				break;
			}
			
			return parsed;
		}
		
		/**
		 * Handle a Midrow foreground control command that affects color	
		 * @param command Command to handle
		 * @param color RGB color
		 * @param italics Italics
		 * @param underline Underline
		 * @param debugMsg Message to display in debugger        	
		 */
		private final void handleStyledForeground(CEA608Command command, long color, boolean italics, boolean underline,
				String debugMsg) {
			String msg = String.format(JSON.insert("", 63 * 41), debugMsg, color);
	        if (verbose)
	        	logCommand(command, msg);
			short channel = command.getCCChannel();
	        displayMemories[channel].handleForegroundControl(color, italics, underline);	      
	    }
		
		/**
		 * Handle a Midrow foreground control command that affects styling but not color	
		 * @param command Command to handle
		 * @param italics Italics
		 * @param underline Underline
		 * @param debugMsg Message to display in debugger        	
		 */
	    private final void handleUnderlinedForeground(CEA608Command command, boolean italics, boolean underline,
	    		String debugMsg) {
	    	if (verbose)
	    		logCommand(command, debugMsg);
			short channel = command.getCCChannel();
	        displayMemories[channel].handleForegroundControl(-1, italics, underline);	      
	    }
		
	    /**
	     * Decode miscellaneous control codes
	     * @param command CEA-608 command
	     * @return Whether the command was parsed and handled
	     */
		protected boolean parseMiscControl(CEA608Command command) {
			byte highByte = command.getHighByteNoParity();
			byte lowByte = command.getLowByteNoParity();
			
			// Misc codes use high bytes 0x14, 0x15, 0x1C or 0x1D with low bytes 0x20-0x2F.
			if (highByte == 0x14 || highByte == 0x15 || highByte == 0x1C || highByte == 0x1D) {			
				if (lowByte < 0x20 || lowByte > 0x2F)
					return false;
				else {				
					switch (lowByte) {
					case 0x20:
						handleControlCodeRCL(command);
						return true;						
					case 0x21:
						handleControlCodeBS(command);
						return true;
					case 0x22:
						handleControlCodeAOF(command);
						return true;
					case 0x23:
						handleControlCodeAON(command);
						return true;
					case 0x24:
						handleControlCodeDER(command);
						return true;
					case 0x25:
						handleControlCodeRU2(command);
						return true;
					case 0x26:
						handleControlCodeRU3(command);
						return true;
					case 0x27:
						handleControlCodeRU4(command);
						return true;
					case 0x28:
						handleControlCodeFON(command);
						return true;
					case 0x29:
						handleControlCodeRDC(command);
						return true;
					case 0x2A:
						handleControlCodeTR(command);
						return true;
					case 0x2B:
						handleControlCodeRTD(command);
						return true;
					case 0x2C:
						handleControlCodeEDM(command);
						return true;
					case 0x2D:
						handleControlCodeCR(command);
						return true;
					case 0x2E:
						handleControlCodeENM(command);
						return true;
					case 0x2F:
						handleControlCodeEOC(command);
						return true;
					}
					return false;
				}
			}
			
			else if ((highByte == 0x17) || (highByte == 0x1F)) {
				switch (lowByte) {
				case 0x21:
					handleControlCodeTO1(command);
					return true;
				case 0x22:
					handleControlCodeTO2(command);
					return true;
				case 0x23:
					handleControlCodeTO3(command);
					return true;
				}
				return false;
			}
			else
				return false;		
		}

		/**
		 * Check parity of command and log if requested
		 * @param command CEA-608 command
		 * @return True if the parity is valid or we are overriding, false otherwise
		 */
		protected boolean verifyParity(CEA608Command command) {
			short field = command.field;
			boolean doSkipParity = false;
			// Parity is not checked for fields 0 and 1 while in ITV or XDS mode, or when
			// skipParity is set.
			if ((field <= 1 && captionMode == 7) ||
				(field <= 1 && captionMode == 8) ||
				skipParity)
				doSkipParity = true;
			if (!doSkipParity) {
				boolean parityGood = ClosedCaptionCEA608Utils.checkParity(command.command);
				if (!parityGood) {
					notifyParserWarning(String.format(JSON.insert("", 42 + 77), command));
					// A command with bad parity is dropped before the duplicate cache is touched.
					return false;
				}
			}		
			return true;
		}
				
		/**
		 * Add an entry to the pending queue and set the start time for the next caption
		 * @param entry Entry to add
		 */
		private final void addPendingCaption(TimedTextEntry entry) {
			synchronized(pendingCaptions) {
				pendingCaptions.add(entry);
			}
			// The next caption starts where this one was queued.
			currentStartTime = currentTime;
		}
		
		/**
		 * Parses the command for standard control codes (but no preambles or miscellaneous)
		 * @param command CEA-608 command
		 * @return True if parsed
		 */
		protected boolean parseControlCode(CEA608Command command) {

			short command1 = command.getCommandNoParity();
			byte highByte = command.getHighByteNoParity();
			boolean parsed = true;
			// Bit 0x08 of the high byte picks the second entry of each two-entry table; e.g. 0x18
			// gives index 1, 0x10 index 0.
			int controlCodeIndex = (((int)highByte & 0x08) >> 3);
			if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[controlCodeIndex])
				handleBackgroundControlCode(command, -1, Base64.concat(92 + 86, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[controlCodeIndex]) 
				handleBackgroundControlCode(command, 0x88FFFFFF, JSON.insert("", -19 - -30));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[controlCodeIndex]) 
				handleBackgroundControlCode(command, 0xFF00FF00, Base64.concat(831 / 229, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[controlCodeIndex]) 
				handleBackgroundControlCode(command, 0x8800FF00, JSON.insert("", 35 + 66));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[controlCodeIndex]) 
				handleBackgroundControlCode(command, 0xFF0000FF, Base64.concat(45 * 41, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[controlCodeIndex]) 
				handleBackgroundControlCode(command, 0x880000FF, Base64.concat(47 * 3, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[controlCodeIndex]) 
				handleBackgroundControlCode(command, 0xFF00FFFF, JSON.insert("", 193 / 56));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[controlCodeIndex])
				handleBackgroundControlCode(command, 0x8800FFFF, Base64.concat(624 / 115, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[controlCodeIndex])
				handleBackgroundControlCode(command, 0xFFFF0000, JSON.insert("", 58 + 43));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[controlCodeIndex])
				handleBackgroundControlCode(command, 0x88FF0000, Base64.concat(-45 - 48, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[controlCodeIndex])
				handleBackgroundControlCode(command, 0xFFFFFF00, Base64.concat(533 / 82, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[controlCodeIndex])
				handleBackgroundControlCode(command, 0x88FFFF00, JSON.insert("", 1083 / 162));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[controlCodeIndex])
				handleBackgroundControlCode(command, 0xFFFF00FF, Base64.concat(-57 - 50, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[controlCodeIndex])
				handleBackgroundControlCode(command, 0x88FF00FF, Base64.concat(107 + 118, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[controlCodeIndex])
				handleBackgroundControlCode(command, 0xFF000000, JSON.insert("", -63 - 52));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[controlCodeIndex])
				handleBackgroundControlCode(command, 0x88000000, Base64.concat(9 * 51, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_BT[controlCodeIndex])
				handleBackgroundControlCode(command, 0x00FFFFFF, Base64.concat(562 / 101, ""));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_FA[controlCodeIndex])
				handleColorForeground(command, 			0xFF000000, false, JSON.insert("", 38 - -17));
			else if (command1 == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[controlCodeIndex]) {
				handleColorForeground(command, 			0xFF000000, true, Base64.concat(12 - 49, ""));
				handleControlCodeFAU(command);
			}
			else {
				// The cache is cleared so the next code is not treated as a repeat.
				previousCommand = 0;
				parsed = false;
			}
			return parsed;
		}		
						
		/**
		 * Handle a preamble address code/control code
		 * @param command PAC command
		 * @return True if the PAC was parsed, or false if not handled
		 */
		protected boolean parsePreambleControl(CEA608Command command) {
			PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(command);			
			if (pac == null)
				return false;
			else {
				handlePreambleControl(command, pac);
				return true;
			}
		}
		
		/**
		 * Detects the high byte as being part of the control code range
		 * @param highByte High byte
		 * @return True if we are in the 0x10-0x1F range
		 */
		private final boolean isControlCodeRange(byte highByte) {
			if (highByte < 0x10 || highByte > 0x1F)
				return false;
			else
				return true;
		}

		/**
		 * Detects the high byte as being part of an XDS Packet range
		 * @param highByte High byte
		 * @param lowByte Low byte
		 * @return True if we are in the 0x01-0x0F range
		 */		
		private final boolean isXDSCodeRange(byte highByte, byte lowByte) {
			// The low byte is not consulted.
			if (highByte < 0x01 || highByte > 0x0F)
				return false;
			else
				return true;
		}
		
		protected void handleUnhandledCommand(CEA608Command command) {
			notifyParserError(String.format(JSON.insert("", 17 - 22), command));
		}

		/**
		 * Padding pairs have no effect.
		 */
		protected void handleExtendedNullPadding(CEA608Command command) {
		}
				
        /**
         * Handle a FAU code that affects style
         * @param command Command to handle
         */
	    protected void handleControlCodeFAU(CEA608Command command) {
	    	String msg = Base64.concat(546 / 85, "");
	    	if (verbose)
	        	logCommand(command, msg);
			short channel = command.getCCChannel();
	        displayMemories[channel].handleForegroundControl(0xFF000000, true, false);
	    }

	    /**
         * Handle a background control code for various colors/opacities
         * @param command Command to handle
         * @param color Color
         * @param debugMsg Message to display in debugger        	
         */
	    protected void handleBackgroundControlCode(CEA608Command command, int color, String debugMsg) {
	    	String msg = String.format(JSON.insert("", 7 * 23), debugMsg, color);
	    	if (verbose)
	        	logCommand(command, msg);
			short channel = command.getCCChannel();
	        displayMemories[channel].handleBackgroundControl(color);
	    }

        /**
         * Handle a foreground control code that affects color
         * @param command Command to handle
         * @param color Color
         * @param undersline Style flag passed on to the display memory
         * @param debugMsg Message to display in debugger        	
         */
	    private final void handleColorForeground(CEA608Command command, 
	    		long color, boolean undersline, String debugMsg) {
	    	String msg = String.format(JSON.insert("", 796 / 216), debugMsg, color);
	    	if (verbose)
	        	logCommand(command, msg);
			short channel = command.getCCChannel();
	        displayMemories[channel].handleForegroundControl(color, undersline, false);	      
	    }

	    protected void handleControlCodeTO3(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 15 * 23));
	    	handleTabOffset(command, 3);
	    }

	    protected void handleControlCodeTO2(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 37 * 47));
	    	handleTabOffset(command, 2);
	    }

	    protected void handleControlCodeTO1(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 26 - 2));
	    	handleTabOffset(command, 1);		
	    }

	    /**
	     * EOC: Flip Memories
	     * @param command Command to handle
	     */
	    protected void handleControlCodeEOC(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, Base64.concat(112 - 7, ""));
			short channel = command.getCCChannel();

			// In roll-up modes the held text is emitted before switching to pop-on.
			if (isRollUpMode())
				flushMemory(command.getCCChannel());

			// After the swap the caption built so far sits in nonDisplayedMemories.
			CEA608DisplayMemory mem = displayMemories[channel];
			displayMemories[channel] = nonDisplayedMemories[channel];
			nonDisplayedMemories[channel] = mem;

			// Only an EOC already in pop-on mode emits a caption; start and end both equal the
			// current time, marking when it appears.
			if (captionMode == 1) {
				String text = nonDisplayedMemories[channel].getCaption();
				if (text == null)
					text = "";
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, text);
				// -1 means the bound is unset; only set bounds become properties.
				if (nonDisplayedMemories[channel].getMinRow() != -1)
					entry.getProperties().put(Base64.concat(925 / 141, ""), nonDisplayedMemories[channel].getMinRow());
				if (nonDisplayedMemories[channel].getMaxRow() != -1)
					entry.getProperties().put(JSON.insert("", -30 - -15), nonDisplayedMemories[channel].getMaxRow());
				if (nonDisplayedMemories[channel].getMinColumn() != -1)
					entry.getProperties().put(JSON.insert("", 40 - 13), nonDisplayedMemories[channel].getMinColumn());
				if (nonDisplayedMemories[channel].getMaxColumn() != -1)
					entry.getProperties().put(Base64.concat(23 * 17, ""), nonDisplayedMemories[channel].getMaxColumn());
				addPendingCaption(entry);
			}

			if (captionMode != 1)
				enterPopOnMode(command);
			captionMode = 1;
			inErrorNotification = false;
			// The next processed packet reopens the start time.
			currentStartTime = -1;
	    }

	    /**
	     * ENM: Clear Display Memory
	     * @param command Command to handle
	     */
	    protected void handleControlCodeENM(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, Base64.concat(5 * 19, ""));
			short channel = command.getCCChannel();
			displayMemories[channel].clearDisplay();
	    }
	    		    
	    /**
	     * CR: Roll captions up one row
	     * @param command Command to handle
	     */
	    protected void handleControlCodeCR(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, Base64.concat(19 * 27, ""));
			short channel = command.getCCChannel();
	    	CEA608DisplayMemory mem = nonDisplayedMemories[channel];
	    	// Report the CR as an entry if needed, then roll
			String text = mem.getCaption();
			// With no caption text nothing is reported and nothing rolls.
			if (text == null)
				return;
			if (text != null) {
				// The entry spans from the last emit or mode entry to now.
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, text);
				if (mem.getMinRow() != -1)
					entry.getProperties().put(JSON.insert("", 117 / 36), mem.getMinRow());
				if (mem.getMaxRow() != -1)
					entry.getProperties().put(Base64.concat(31 * 51, ""), mem.getMaxRow());
				if (mem.getMinColumn() != -1)
					entry.getProperties().put(JSON.insert("", -36 - -47), mem.getMinColumn());
				if (mem.getMaxColumn() != -1)
					entry.getProperties().put(JSON.insert("", 25 * 41), mem.getMaxColumn());
				addPendingCaption(entry);
			}
			// The row is cleared before the roll, so roll-up output is one entry per line.
			mem.clearDisplay();
			mem.doCR();
			currentStartTime = currentTime;
	    }

	    /**
	     * EDM: Clear Display Memory
	     * @param command Command to handle
	     */
	    protected void handleControlCodeEDM(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, Base64.concat(76 - 49, "") + captionMode);
			short channel = command.getCCChannel();
			boolean isNonEmptyNonDisplayedMemory = nonDisplayedMemories[channel].hasCharacters();

			/* In roll-up modes, emit any pending captions. With no mode or in pop-on mode, emit an
			 * empty entry to dismiss captions. Otherwise just clear */
			if (isRollUpMode()) {
				if (isNonEmptyNonDisplayedMemory)
					flushMemory(command.getCCChannel());
			}
			else {
				// The empty entry marks when the screen was cleared.
				if (captionMode == 0 ||
					(captionMode == 1 &&
					 isNonEmptyNonDisplayedMemory && !displayMemories[channel].hasCharacters()))
					 addPendingCaption(new TimedTextEntry(currentTime, currentTime, ""));
			}
			nonDisplayedMemories[channel].clearDisplay();
	    }

	    /**
	     * Enter Text Restart mode
	     * @param command Command to handle
	     */
	    protected void handleControlCodeRTD(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 13 * 29));

			// RTD on field 1 with cached channel 1 enters ITV mode 7; otherwise text mode 6 with
			// the cursor homed.
			if (fieldIndex == 1 && ccChannel == 1) {
				captionMode = 7;
				inErrorNotification = false;
			}
			else {
				captionMode = 6;
				inErrorNotification = false;
				short channel = command.getCCChannel();
				nonDisplayedMemories[channel].moveCursor(0, 0);
			}
	    }

	    /**
	     * Enter Text Resume Text Display mode
	     * @param command Command to handle
	     */
	    protected void handleControlCodeTR(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 23 + 61));
			// Unlike RTD, TR checks only the cached channel, not the field.
			if (ccChannel == 1) {
				captionMode = 7;
				inErrorNotification = false;
			}
			else {
				captionMode = 6;
				inErrorNotification = false;
				short channel = command.getCCChannel();
				nonDisplayedMemories[channel].moveCursor(0, 0);
			}
	    }

	    /**
	     * RDC: Roll-Up Captions Enter Transcript Mode
	     * @param command Command to handle
	     */
	    protected void handleControlCodeRDC(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 56 - 12));
			// Roll-up text is emitted before the mode changes.
			if (isRollUpMode())
				flushMemory(command.getCCChannel());
			captionMode = 5;
			inErrorNotification = false;
			short channel = command.getCCChannel();
			nonDisplayedMemories[channel].moveCursor(0, 0);
			/* Default colors for captioning in transcript */
			nonDisplayedMemories[channel].handleForegroundControl(0xFFFFFFFF, false, false);
			nonDisplayedMemories[channel].handleBackgroundControl(0xFF000000);
	    }

		/**
		 * Flushes the non-displayed memory; used in RollUp modes
		 * @param channel Channel to use
		 */
		private final void flushMemory(short channel) {
			CEA608DisplayMemory mem = nonDisplayedMemories[channel];
			String text = mem.getCaption();
			if (text != null) {
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, text);
				if (mem.getMinRow() != -1)
					entry.getProperties().put(Base64.concat(5 * 43, ""), mem.getMinRow());
				if (mem.getMaxRow() != -1)
					entry.getProperties().put(JSON.insert("", 69 + 103), mem.getMaxRow());
				if (mem.getMinColumn() != -1)
					entry.getProperties().put(JSON.insert("", 37 * 39), mem.getMinColumn());
				if (mem.getMaxColumn() != -1)
					entry.getProperties().put(Base64.concat(97 + 24, ""), mem.getMaxColumn());
				addPendingCaption(entry);
			}
			// The start time moves even when nothing was emitted, so the next caption starts here.
			currentStartTime = currentTime;
			mem.clearDisplay();
		}

		/**
		 * Returns whether we are in any RollUp mode 
		 * @return True if we are in modes 2, 3, 4 (roll-up) or 5 (transcript)
		 */
		private final boolean isRollUpMode() {
			return 	captionMode == 2 ||
					captionMode == 3 || 
					captionMode == 4 || 
					captionMode == 5;			
		}

		/**
		 * FON: Flash on (not currently supported) -- just logs the entry
		 * @param command Command to handle
		 */
		protected void handleControlCodeFON(CEA608Command command) {

	    	if (verbose)
	        	logCommand(command, Base64.concat(362 / 66, ""));
	    }

	    /**
	     * RU4: Roll-Up Captions Four Rows
	     * @param command Command to handle
	     */
	    protected void handleControlCodeRU4(CEA608Command command) {

	    	if (verbose)
	        	logCommand(command, Base64.concat(43 - -45, ""));
	    	captionMode = 4;
			inErrorNotification = false;
			short channel = command.getCCChannel();
			// Rows 12 to 15 make four rows; RU3 uses row 13 and RU2 row 14, so each window ends at
			// row 15.
			nonDisplayedMemories[channel].moveCursor(12, 0);
	    }

	    /**
	     * RU3: Roll-Up Captions Three Rows
	     * @param command Command to handle
	     */
	    protected void handleControlCodeRU3(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 33 + 28));
	    	captionMode = 3;
			inErrorNotification = false;
			short channel = command.getCCChannel();
			nonDisplayedMemories[channel].moveCursor(13, 0);
	    }

	    /**
	     * RU2: Roll-Up Captions Two Rows
	     * @param command Command to handle
	     */
	    protected void handleControlCodeRU2(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, Base64.concat(459 / 116, ""));
	    	captionMode = 2;
			inErrorNotification = false;
			short channel = command.getCCChannel();
			nonDisplayedMemories[channel].moveCursor(14, 0);
	    }

	    /**
	     * DER: Delete to End of Row
	     * @param command Command to handle
	     */
	    protected void handleControlCodeDER(CEA608Command command) {
			if (verbose)
	        	logCommand(command, JSON.insert("", 124 + 92));
			// DER only reports an error; no text is removed.
			reportError(JSON.insert("", 62 + 101));
	    }

	    /**
	     * AON: Text attribute on
	     * @param command Command to handle
	     */
	    protected void handleControlCodeAON(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 60 - -31));
	    }

	    /**
	     * AOF: Text attribute off
	     * @param command Command to handle
	     */
	    protected void handleControlCodeAOF(CEA608Command command) {
	    	if (verbose)
	        	logCommand(command, JSON.insert("", 708 / 109));
	    }

	    /**
	     * BS: Backspace
	     * @param command Command to handle
	     */
	    protected void handleControlCodeBS(CEA608Command command) {
			if (verbose)
	        	logCommand(command, Base64.concat(39 * 47, ""));
			drawBackspaceOnMemory(command);
		}

		/**
		 * RCL: Enters pop-on mode
		 * @param command Command to handle
		 */
		protected void handleControlCodeRCL(CEA608Command command) {
			if (verbose)
				logCommand(command, Base64.concat(35 * 11, ""));
			// Roll-up text is emitted before switching to pop-on.
			if (isRollUpMode())
				flushMemory(command.getCCChannel());
			enterPopOnMode(command);
		}

		/**
		 * Common entry point for pop-on modes
		 * @param command Command whose CC channel is configured
		 */
		private final void enterPopOnMode(CEA608Command command) {
			captionMode = 1;
			inErrorNotification = false;
			// An open start time is kept.
			if (currentStartTime == -1)
				currentStartTime = currentTime;
			short channel = command.getCCChannel();
			displayMemories[channel].moveCursor(15, 0);
		}

	    /**
	     * PAC: Configuration of styles, indents, and color in new captions
	     * @param command Command to handle
	     */
	    protected void handlePreambleControl(CEA608Command command, PreambleAddressCode pac) {
	    	if (verbose)
	        	logCommand(command,
	    				String.format(JSON.insert("", 37 * 29),
	    						pac.channel, pac.row, pac.column, pac.color, pac.underline, pac.italics));
			short channel = command.getCCChannel();
			// The PAC goes to the memory the current mode draws into.
			if (isRollUpMode())
				nonDisplayedMemories[channel].handlePreambleControl(pac);
			else
				displayMemories[channel].handlePreambleControl(pac);
	}

		/**
		 * Handle XDS data packets
		 * @param command
		 * @param highByte
		 * @param lowByte
		 */
		protected void handleXDSData(CEA608Command command, byte highByte, byte lowByte) {
			boolean start = false;
			boolean cont = false;
			boolean end = false;
			short commandIndex = command.getCommandNoParity();
			// High byte 0x0F ends a packet, an odd high byte starts one and an even one continues
			// it.
			if ((commandIndex & 0x00000F00) == 0x0F00)
				end = true;
			else if ((commandIndex & 0x00000100) == 0x0100) {
				start = true;
				// The mode is saved on start and continue so the end can restore it.
				savedMode = captionMode;
			}
			else {
				cont = true;
				savedMode = captionMode;
				/* Map a continue code to the matching start code */
				commandIndex = (short)((commandIndex & 0x0000FCFF) | 0x00000100);
			}			
			if (verbose && xdsParsingEnabled) {
				String msg = "";
				if (end)
					msg = String.format(Base64.concat(416 / 129, ""), command);
				else
					msg = String.format(JSON.insert("", 80 + 123),
						command, highByte, lowByte, start ? JSON.insert("", 23 + 20) : Base64.concat(288 / 74, ""), CEA608XDSUtils.getXDSCommandString(commandIndex));
				logCommand(command, msg);
			}
				
			if (end) {
				captionMode = savedMode;
				inErrorNotification = false;
				if (xdsParsingEnabled && currentXDS != null) {
					/* Remove the XDS item from storage and post to the pending list, since we're done */					
					XDSCommand removed = xdsCommands.remove(currentXDS.getCommand());
					pendingXDS.add(currentXDS);
				}
				currentXDS = null;
			}
			/* Only collect data for known XDS commands */
			else if (CEA608ToTimedTextConverter.this.isValidXDSCommand(commandIndex)) {
				if (cont)
					currentXDS = xdsCommands.get(commandIndex);
				// A continue with no stored packet opens a new one.
				if (start || (cont && currentXDS == null)) {
					currentXDS = new XDSCommand(commandIndex);
					xdsCommands.put(commandIndex, currentXDS);
				}
				captionMode = 8;
				inErrorNotification = false;
			}
		}

		/**
		 * NPAK commands
		 * @param command
		 */
		protected void handleNorpakCommand(CEA608Command command) {
			
			byte lowByte = command.getLowByteNoParity();
			if (verbose) {
				switch(lowByte) {
				case 0x24:
					logCommand(command, Base64.concat(506 / 137, ""));
					break;
				case 0x25:
					logCommand(command, JSON.insert("", -30 - -21));
					break;
				case 0x26:
					logCommand(command, JSON.insert("", -62 - 26));
					break;
				case 0x27:
					logCommand(command, JSON.insert("", 444 / 114));
					break;
				case 0x28:
					logCommand(command, JSON.insert("", 454 / 83));
					break;					
				case 0x29:
					logCommand(command, Base64.concat(115 + 115, ""));
					break;
				case 0x2A:
					logCommand(command, Base64.concat(17 * 3, ""));
					break;
				default:
					logCommand(command, Base64.concat(602 / 169, ""));
					break;
				}
			}
		}

		/**
		 * Handles extended NA characters
		 * @param command
		 * @param lowByte
		 */
		protected void handleExtendedCharacter(CEA608Command command, byte lowByte) {
			Character ch = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			if (verbose && ch != null)
				logCommand(command, String.format(JSON.insert("", 39 * 55), (int) ch.charValue()));
			if (ch != null) {
				// The standard character sent before an extended one is replaced, hence the
				// backspace.
				drawBackspaceOnMemory(command);
				drawCharacterToMemory(command, ch);
			}			
		}

		/**
		 * Handles a printable character command; called for either high or low
		 * @param command CEA-608 command
		 * @param charCode Character code 0x20-0x7F
		 */
		protected Character handleCharacter(CEA608Command command, byte charCode) {
	        Character o = null;
	        // Characters before any mode command are not drawn.
	        if (captionMode == 0)
	        	notifyParserWarning(Base64.concat(36 - 28, "") + command);
	        else if (captionMode == 7)
	        	o = handleITVCharacter(charCode);
	        else if (captionMode == 6)
	        	o = handleTextServiceCharacter(charCode);
	        else
	        	o = handleCaptionCharacter(command, charCode);
	        return o;		
		}

		/**
		 * Cea608 Closed Captioning (including Pop-on, Roll-Up and Transcript)
		 * @return Character to draw, or null for none
		 */
		protected Character handleCaptionCharacter(CEA608Command command, byte charCode) {
	        Character o = decodeCEA608Char(charCode);
	        if (o != null)
	        	drawCharacterToMemory(command, o);
	        return o;
		}

		/**
		 * Handle an ITV character. Default just decodes the character without drawing it
		 * @return Decoded character
		 */
		protected Character handleITVCharacter(byte charCode) {			
	        // Decoded but not drawn.
	        return decodeCEA608Char(charCode);
		}

		/**
		 * Text service character (only called when in text mode)
		 * @return Decoded character
		 */
		protected Character handleTextServiceCharacter(byte charCode) {
			return decodeCEA608Char(charCode);			
		}

		/**
		 * Draws a character to the memory used by the current mode
		 * @param command CEA-608 command
		 * @param charUTF UTF-8 representation of char
		 */
		private final void drawCharacterToMemory(CEA608Command command, Character charUTF) {
			if (isRollUpMode()) {
				lastDrawTime = currentTime;
				// Uses the cached ccChannel of the last control code, not the command's own
				// channel.
				nonDisplayedMemories[ccChannel].drawCharacter(charUTF);
			}
			else
				displayMemories[ccChannel].drawCharacter(charUTF);
		}

		/**
		 * Handles a tab offset control command
		 * @param command CEA-608 command
		 * @param offset Offset between 1 and 3         	
		 */
		private final void handleTabOffset(CEA608Command command, int offset) {
	        if (isRollUpMode()) {
	        	lastDrawTime = currentTime;
	        	nonDisplayedMemories[ccChannel].handleTab(offset);
	        }
	        else
	        	displayMemories[ccChannel].handleTab(offset);
		}

		/**
		 * Backspace handler on the memory used by the current mode
		 * @param command CEA-608 command
		 */
		private final void drawBackspaceOnMemory(CEA608Command command) {
			if (isRollUpMode()) {
				lastDrawTime = currentTime;
				nonDisplayedMemories[ccChannel].drawBackspace();
			}
			else
				displayMemories[ccChannel].drawBackspace();			
		}
		
		/**
		 * Decodes a CEA-608 character code to a UTF8 character
		 * @param charCode Character code
		 * @return Decoded character
		 */
		private final Character decodeCEA608Char(byte charCode) {
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)charCode);
		}
			    	

	    /**
	     * Debug verbose output
	     * @param command Command to log
	     * @param commandName Description to log
	     */
	    private final void logCommand(CEA608Command command, String commandName) {
	    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.insert("", -58 - -10),
	    			currentTime, ccChannel, command, commandName));
	    }

	    /**
	     * Debug verbose output for errors
	     * @param commandName Description to report
	     */
	    private final void reportError(String commandName) {
	    	notifyParserError(JSON.insert("", -24 - 24) + commandName);
	    }

	    /**
	     * Notify parser warning, but avoid flooding
	     * @param message Message to log
	     */
	    public void notifyParserWarning(String message) {
	    	// Only the first message until the next mode change is passed on.
	    	if (!inErrorNotification) {
	    		inErrorNotification = true;
	    		outerConverter.notifyParserWarning(message);
	    	}
	    }

	    /**
	     * Notify parser error, but avoid flooding
	     * @param message Message to log
	     */
	    public void notifyParserError(String message) {
	    	if (!inErrorNotification) {
	    		inErrorNotification = true;
	    		outerConverter.notifyParserError(message);
	    	}
	    }

	}

	public boolean isValidXDSCommand(short command) {
		// Validity depends only on the name getXDSCommandString returns.
		if (Base64.concat(3 - -8, "").equals(CEA608XDSUtils.getXDSCommandString(command)))
			return false;		
		else
			return true;
	}

}
