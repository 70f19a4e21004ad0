/*
 * Collects the sample-table description of one track as it is parsed: the sample formats seen,
 * frame and audio parameters, codec configuration records for each sample description, the
 * encryption info atom, and the timing, size, chunk and sync tables held in fast buffers. Each
 * format string passed to addDataType is matched by lowercase substring against fixed lists, which
 * raises the video, audio or data flags and picks a data track type. setSinfAtom can later replace
 * the format list with the protected track's type. Codec records are kept by sample description
 * index and looked up with a fall-back to the nearest earlier entry, while most other members just
 * store values set by the parser.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
    public final static int DATATRACKTYPE_UNKNOWN = 0;
    public final static int DATATRACKTYPE_AMF = 1;
    public final static int DATATRACKTYPE_TEXT = 2;
    
    public final static int TIMETOSAMPLE_COUNT = 0;
    public final static int TIMETOSAMPLE_DURATION = 1;
    
    public final static int SAMPLETOCHUNK_FIRSTCHUNK = 0;
    public final static int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
    public final static int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
    
    public final static int CTTS_COUNT = 0;
    public final static int CTTS_DURATION = 1;

	public QTAtomstbl(String name, long size, long offset, long atomid)
    {
	    super(name, size, offset, atomid);
    }

	public QTAtomstbl(QTAtom qtatom)
	{
		super(qtatom);
	}

	// video/audio data types
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0;
	byte[] dac3Data = null;
	byte[] dec3Data = null;
	
	
	/**
	 * One entry per sample description, in the order added; the indexed lookups below skip null
	 * entries and fall back to earlier ones.
	 */
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	/**
	 * Stays null for unprotected tracks; getPlayReadyTrackInfo and isPlayReadyProtected read
	 * through it.
	 */
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Starts at 2 and changes only through setAacAOT.
	 */
	int aacAOT = 2;

	/**
	 * These flags are only ever set to true in this class, by addDataType or setSinfAtom, and
	 * never reset, so one matching format string is enough to keep a flag on.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	/**
	 * Each table stays null until its setter is called, and the getter hands back the same buffer
	 * object that was stored.
	 */
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	/**
	 * A single long value kept apart from the sampleSizes buffer; this class never derives one
	 * from the other.
	 */
	long sampleSize = 0;
	/**
	 * Changed only inside addDataType, and only when a data format string also matches the AMF or
	 * text test.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	QTTX3GData tx3gData = null;
	
	/**
	 * Lowercases the input and returns true if any one of five fixed substrings occurs anywhere in
	 * it; a null dataType throws NullPointerException from toLowerCase.
	 */
	private final boolean isAudioDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.insert("",2209)) >= 0 ||
				dataType.toLowerCase().indexOf(JSON.insert("",3)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(1275,"")) >= 0 ||
				dataType.toLowerCase().indexOf(JSON.insert("",2303)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(3,"")) >= 0 
				);
	}

	/**
	 * Same substring test as isAudioDataType, against three fixed substrings.
	 */
	private final boolean isVideoDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.insert("",145)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(1271,"")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(58,"")) >= 0 
				);
	}
	
	/**
	 * Same substring test, against three fixed substrings; its result decides whether addDataType
	 * goes on to set dataTrackType.
	 */
	private final boolean isDataFormat(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.insert("",-17)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(42,"")) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(1071,"")) >= 0 
				);
	}
	
	/**
	 * Returns true if either of two fixed substrings occurs in the lowercased input.
	 */
	private final boolean isAmfType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(JSON.insert("",5)) >= 0 ||
				dataType.toLowerCase().indexOf(Base64.concat(11,"")) >= 0 
				);
	}
	
	private final boolean isTextType(String dataType)
	{
		// A single substring test; it is only reached after isDataFormat and isAmfType have been
		// checked.
		return (dataType.toLowerCase().indexOf(Base64.concat(3,"")) >= 0);
	}

	/**
	 * The three tests are independent ifs, so one string can set the audio, video and data flags
	 * together.
	 */
	public void addDataType(String dataType)
	{
		if(isAudioDataType(dataType))
		{
			validAudioFormat = true;
		}
		
		if(isVideoDataType(dataType))
		{
			validVideoFormat = true;
		}

		if(isDataFormat(dataType))
		{
			validDataFormat = true;
			// AMF is tested before text; when neither matches, dataTrackType keeps whatever value
			// it had before.
			if(isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
				
		}

		// The string is appended even when it matched no test, and duplicates are kept.
		dataTypes.add(dataType);
	}

	/**
	 * Returns the live list, so changes made by callers alter this atom's state.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * Exact, case-sensitive equals on whole strings, unlike the lowercase substring tests used to
	 * classify formats.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	
	public int getFramesPerSample()
	{
		return framesPerSample;
	}
	
	public void setFramesPerSample(int framesPerPacket)
	{
		this.framesPerSample = framesPerPacket;
	}
	
	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer idList)
	{
		syncSamples = idList;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		// Joins labels from JSON.insert and Base64.concat with the type, size, offset, frame size,
		// frames per sample and the first data type, using another fixed label when no data type
		// was added.
		return  JSON.insert("",2035)+super.getType() +
				JSON.insert("",51)+ super.getSize() +
				JSON.insert("",178)+ super.getOffset() +
				Base64.concat(140,"") + frameWidth + JSON.insert("",-35) + frameHeight +
				JSON.insert("",6)+ framesPerSample + JSON.insert("",152)+ (dataTypes.size()>0?dataTypes.get(0):Base64.concat(1519,""))+""; 
	}

	public IFastIntBuffer getTimeToSample()
    {
    	return timeToSample;
    }

	public void setTimeToSample(IFastIntBuffer pairlist)
    {
    	timeToSample = pairlist;
    }

	public IFastIntBuffer getSampleToChunk()
    {
    	return sampleToChunk;
    }
	
	public void setSampleToChunk(IFastIntBuffer list)
	{
		sampleToChunk = list;
	}

	public IFastIntBuffer getCttsValues()
    {
    	return cttsValues;
    }

	public void setCttsValues(IFastIntBuffer pairlist)
    {
    	cttsValues = pairlist;
    }

	public boolean isValidDataFormat()
    {
    	return validDataFormat;
    }

	public boolean isValidVideoFormat()
    {
    	return validVideoFormat;
    }

	public boolean isValidAudioFormat()
    {
    	return validAudioFormat;
    }
	
	public void addAVCCData(AVCCData avccData)
    {
    	avccDataList.add(avccData);
    }

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks backward from the given index to 0 and returns the first non-null entry. Example: with
	 * two entries and index 5, positions 5 to 2 are skipped as out of range, then entry 1 is
	 * returned, or entry 0 if entry 1 is null. A negative index or an all-null list yields null.
	 */
	public AVCCData getAVCCData(int sampleDescriptionIndex)
    {
		AVCCData rtime = null;
		
		// find data at this index or the nearest one before this index
		for(int i=sampleDescriptionIndex; i>=0; i--)
		{
			if(i < avccDataList.size())
			{
				rtime = avccDataList.get(i);
				if(rtime != null)
					break;
			}
		}
    	return rtime;
    }

	/**
	 * The AVC list wins whenever it is non-empty, so HEVC data is consulted only when no AVC
	 * record exists; ESDS data is never returned here, and null comes back when both lists are
	 * empty.
	 */
	public IQTCodecData getCodecSpecificData(int sampleDescriptionIndex)
	{
		IQTCodecData rtime = null;
		
		if(avccDataList.size() > 0)
		{
			rtime = getAVCCData(sampleDescriptionIndex);
		}
		else if(hvccDataList.size() > 0)
		{
			rtime = getHVCCData(sampleDescriptionIndex);
		}
		
		return rtime;
	}

	public void addHVCCData(HVCCData avccData)
    {
    	hvccDataList.add(avccData);
    }

	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}
	
	/**
	 * Same backward search as getAVCCData, over the HEVC list.
	 */
	public HVCCData getHVCCData(int sampleDescriptionIndex)
    {
		HVCCData rtime = null;
		
		// find data at this index or the nearest one before this index
		for(int i=sampleDescriptionIndex; i>=0; i--)
		{
			if(i < hvccDataList.size())
			{
				rtime = hvccDataList.get(i);
				if(rtime != null)
					break;
			}
		}
    	return rtime;
    }
	
    public void addESDSData(ESDSData esdsData)
    {
    	esdsDataList.add(esdsData);
    }

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Same backward search as getAVCCData, over the ESDS list.
	 */
	public ESDSData getESDSData(int sampleDescriptionIndex)
    {
		ESDSData rtime = null;
		
		// find data at this index or the nearest one before this index
		for(int i=sampleDescriptionIndex; i>=0; i--)
		{
			if(i < esdsDataList.size())
			{
				rtime = esdsDataList.get(i);
				if(rtime != null)
					break;
			}
		}
    	return rtime;
    }

	/**
	 * These return the live lists rather than copies.
	 */
	public List<AVCCData> getAVCCDataList()
    {
    	return avccDataList;
    }

	public List<HVCCData> getHVCCDataList()
    {
        return hvccDataList;
    }
	
	public List<ESDSData> getESDSDataList()
    {
    	return esdsDataList;
    }

	/**
	 * The largest of the three list sizes; for example, 2 AVC, 1 ESDS and 0 HEVC records give 2,
	 * since one list normally covers all descriptions.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()), hvccDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo rval = null;
		if(sinfAtom != null)
			rval = sinfAtom.getPlayReadyTrackInfo();
		
		return rval;
	}
	
	public boolean isPlayReadyProtected()
	{
		// True only when a sinf atom is set and it reports PlayReady track info.
		return (getPlayReadyTrackInfo()!=null);
	}
	
	public QTAtomsinf getSinfAtom()
    {
    	return sinfAtom;
    }
 
	/**
	 * The atom is stored even when it carries no PlayReady info; only when it does, and its data
	 * type classifies as audio or video, are the flags and format list touched.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
    {
    	this.sinfAtom = sinfAtom;
    	if(sinfAtom != null)
    	{
    		PlayReadyTrackInfo prTrackInfo = sinfAtom.getPlayReadyTrackInfo();
    		if(prTrackInfo != null)
    		{
    			String dataType = prTrackInfo.getDataType();
    			boolean isValidType = false;
    			
    			// Audio is tested first and video only if audio failed, so a type matching both
    			// sets only the audio flag, unlike addDataType.
    			if(isAudioDataType(dataType))
    			{
    				validAudioFormat = true;
    				isValidType = true;
    			}
    			else if(isVideoDataType(dataType))
    			{
    				validVideoFormat = true;
    				isValidType = true;
    			}     			
    			
    			if(isValidType)
    			{
    				// Earlier format strings are dropped so the protected track's type becomes the
    				// only entry, but flags they raised stay set.
    				dataTypes.clear();
    				dataTypes.add(dataType);
    			}
    		}
    	}
    }
 
	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int xres)
	{
		this.horizontalResolution = xres;
	}
	
	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int yres)
	{
		this.verticalResolution = yres;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int width)
	{
		this.displayWidth = width;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int height)
	{
		this.displayHeight = height;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}
	
	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}
	
	public void setTX3GData(QTTX3GData tx3gData) {
		this.tx3gData = tx3gData;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data) {
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data() {
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data) {
		this.dec3Data = dec3Data;
	}
}
