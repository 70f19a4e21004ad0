/*
 * Loads the transcoder's native libraries once, when the class initializes, and declares its
 * native methods. The static block reads a list file in the native library directory, then treats
 * matching extension files in that directory as further lists, loading entries with System.load.
 * It then calls nativeInitialize on a throwaway instance. Every native method except
 * nativeInitialize and createInstance takes a long session handle as its first argument. Besides
 * their long return values, some calls pass TranscoderLongByReference holders, lists or arrays.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Samples per buffer for each audio codec: AAC uses 1024, the others 2048.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;
	
	public static final long CODEC_IMPL_DEFAULT = 0;
	
	/**
	 * 1 and 2 occupy bits 0 and 1, and the rest continue at bits 2 through 6. All seven values are
	 * distinct bits, so they can be combined and tested with a bitwise AND.
	 */
	public static final long DECODERESULT_FRAMEDONE = 1;
	public static final long DECODERESULT_FRAMEREADY = 2;
	public static final long DECODERESULT_FRAMEVALID = (1L << 2);
	public static final long DECODERESULT_FRAMESKIP = (1L << 3);
	public static final long DECODERESULT_FRAMEERROR = (1L << 4);
	public static final long DECODERESULT_SEQHEADER = (1L << 5);
	public static final long DECODERESULT_ERROR = (1L << 6);
	
	/**
	 * Consecutive identifiers 0 to 26. H264_LAST_H264_TYPE is one past the last, 27, and works as
	 * an exclusive upper bound.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = H264_SILVERLIGHT + 1;
	/**
	 * Equals 64, outside the 0 to 27 range of the identifiers above.
	 */
	public static final long H264_HD_DVD_BD_MV = (1L << 6);
	
	/**
	 * Together with initLock, this lets the loading body run at most once.
	 */
	private static boolean initPending = true;
	
	private static Object initLock = new Object();

	static
	{
		synchronized(initLock)
		{
			if (initPending)
			{
				initPending = false;

				// Every list file and relative library entry below is resolved against this
				// directory.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				Object fileReader = null;
				
				try
				{		
					// If the main list file is missing, only a warning is logged, and the
					// extension scan below still runs.
					File transcoderListFile = new File(nativeLibPath + "" + JSON.insert("", 1029));
					if(!transcoderListFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn((JSON.insert("",4)) + nativeLibPath);
					}
					else
					{
						loadLibraries(nativeLibPath, transcoderListFile);
					}
					
					File extensionDir = new File(nativeLibPath);
					if(extensionDir.exists())
					{
						// Names are lowercased with Locale.ENGLISH so the suffix test does not
						// depend on the default locale. A name with the matching suffix is
						// accepted unless it equals the one excluded name.
						File[] soExtensionFiles = extensionDir.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								String fileName = name.toLowerCase(Locale.ENGLISH);
								return fileName.endsWith(Base64.concat(5, "")) && !fileName.equals(JSON.insert("", 19));
							}
						});
						for(File soFile : soExtensionFiles)
						{
							// Directories that pass the name filter are skipped. Each remaining
							// file is read as a list of libraries rather than loaded itself.
							if(!soFile.isDirectory())
								loadLibraries(nativeLibPath, soFile);
						}
					}

				}
				catch (Exception ioEx)
				{
					// An exception from the list file or the directory scan ends loading early,
					// but the nativeInitialize call below is still attempted.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error((JSON.insert("",2891)) + nativeLibPath);
				}

				// nativeInitialize is an instance method, so a throwaway instance exists only to
				// call it. If no loaded library binds it, the call throws UnsatisfiedLinkError.
				TranscoderSessionNative transcoderSession = new TranscoderSessionNative();
				try
				{
					transcoderSession.nativeInitialize();
				}
				catch (UnsatisfiedLinkError linkError)
				{
					// no native engine: the class still loads, its native methods stay unbound
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn("TranscoderSessionNative: no native engine: " + linkError.getMessage());
				}
			}
		}
	}
	
	/**
	 * Reads listFile line by line and loads each kept entry. An Exception from one load is logged
	 * and the loop goes on to the next line. A failure while reading the file ends the loop, and
	 * the reader is still closed afterwards.
	 */
	private static void loadLibraries(String nativeLibPath, File listFile)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info((JSON.insert("",6)) + listFile.getAbsolutePath());
		BufferedReader fileReader = null;
		try
		{		
			fileReader = new BufferedReader(new FileReader(listFile));
			String line = "";
			while ((line = fileReader.readLine()) != null)
			{
				String libPath = line.trim();
				// Blank lines are skipped, along with lines that pass this prefix check.
				if (libPath.startsWith("") || libPath.length() == 0)
					continue;
				String loadPath;
				// A kept line is either used as its own load path or appended to nativeLibPath,
				// depending on its prefix.
				if (libPath.startsWith(""))
					loadPath = libPath;
				else
					loadPath = nativeLibPath + "" + libPath;

				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug((JSON.insert("",148)) + loadPath);
				
				try
				{
					// System.load takes a full file path, which is why relative entries are joined
					// to nativeLibPath first.
					System.load(loadPath);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn((JSON.insert("",67)) + nativeLibPath + "" + libPath);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error((JSON.insert("",3)), ex);
		}
		// Closing sits outside the read try, so the reader is released whether the loop finished
		// or failed.
		try
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
		catch(Exception ioEx)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error((Base64.concat(6, "")), ioEx);
		}			
	}
	
	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	public native long nativeInitialize();

	public native long createInstance();

	public native long destroyInstance(long sessionPtr);

	/**
	 * Java passes longs by value, so a second result such as the license size needs a
	 * TranscoderLongByReference holder. The decode, sample-rate, channel and add calls below use
	 * the same pattern.
	 */
	public native long getLicenseChallenge(long sessionPtr, TranscoderLongByReference licenseSize);

	public native long setLicenseResponse(long sessionPtr, long licenseData);

	public native long setNativeLibPath(long sessionPtr, String nativeLibPath);

	public native long initInstance(long sessionPtr);

	/**
	 * Takes the settings object, an array of input packets and a caller-owned list for output
	 * frames.
	 */
	public native long vodTranscoderTranscodeFrames(long sessionPtr, TranscoderNativeVODTranscoderSettings vtSettings, TranscoderPacket[] packets, List<TranscoderPacket> nativeFrames);

	public native long vodTranscoderGetCodecConfig(long sessionPtr, TranscoderNativeVODTranscoderSettings vtSettings, TranscoderPacket audioPacket);

	public native long vodEncoderRun(long sessionPtr);

	/**
	 * Two overloads: this one also takes a GPU index, the next one omits it.
	 */
	public native long videoDecoderCreate(long sessionPtr, long codecType, long gpuNdx, long codecImplementation);

	public native long videoDecoderCreate(long sessionPtr, long codecType, long codecImplementation);
	
	public native long videoDecoderBuffersCreate(long sessionPtr, long bufferCount);

	public native long videoDecoderBufferGetVideoFrame(long sessionPtr, long bufferNdx, TranscoderNativeVideoFrame vf);

	public native long videoDecoderBufferSetOverlayVideoFrame(long sessionPtr, long bufferNdx, TranscoderNativeVideoFrame vf);
	
	public native long videoDecoderSetGPUID(long sessionPtr, long gpuIndex);

	public native long videoDecoderApplyParameters(long sessionPtr);

	public native long videoDecoderSetParameterValues(long sessionPtr, TranscoderNativeParameterValue[] parameterValues);

	public native long videoDecoderGetParameterValues(long sessionPtr, TranscoderNativeParameterValue[] parameterValues);

	public native long videoDecoderInitialize(long sessionPtr);

	public native long videoDecoderDecodeCodecConfig(long sessionPtr, byte[] data, long timecode, long codecConfigSize);

	public native long videoDecoderAddFrame(long sessionPtr, byte[] data, long dataSize, long timecode, long codecImplementationFormat, long flags);

	public native long videoDecoderDecode(long sessionPtr, long bufferSet, TranscoderLongByReference decodeResult, TranscoderLongByReference doneFrameCount);

	public native long videoDecoderTransferFrame(long sessionPtr, long bufferNdx, long doneFrameCount);

	public native long videoDecoderTransferFrameSingle(long sessionPtr, long bufferNdx, long flags, long doneFrameCount);	
	

	public native long videoEncoderBufferSetsCreate(long sessionPtr, long bufferSetCount);

	/**
	 * Overloaded with and without a surface format. The new buffer's index comes back through the
	 * bufferNdx holder.
	 */
	public native long videoEncoderBufferAdd(long sessionPtr, long bufferSetCount, long frameWidth, long frameHeight, long surfaceFormat, TranscoderLongByReference bufferNdx);

	public native long videoEncoderBufferAdd(long sessionPtr, long bufferSetCount, long frameWidth, long frameHeight, TranscoderLongByReference bufferNdx);

	public native long videoEncoderBufferGetVideoFrame(long sessionHandle, long bufferSet, long frameNdx, TranscoderNativeVideoFrame frame);

	public native long videoEncoderBufferSetOverlayVideoFrame(long sessionHandle, long bufferSet, long frameNdx, TranscoderNativeVideoFrame frame);
	
	/**
	 * The crop, source, padding and destination rectangles are each passed as a long array.
	 */
	public native long videoEncoderBufferSetCrop(long sessionHandle, long bufferSet, long[] pRect);
	
	public native long videoEncoderBufferSetSourceRect(long sessionHandle, long bufferSet, long[] pRect);
	
	public native long videoEncoderBufferSetPadding(long sessionHandle, long bufferSet, long[] pRect);
	
	public native long videoEncoderBufferSetDestinationRect(long sessionHandle, long bufferSet, long[] pRect);
	
	
	/**
	 * The encoderNdx returned here is the second argument of every videoEncoder call below, from
	 * SetDefaults through GetEncodedFrames.
	 */
	public native long videoEncoderAdd(long sessionPtr, long bufferSet, long codecImplementationFormat, TranscoderLongByReference encoderNdx);

	public native long videoEncoderSetDefaults(long sessionPtr, long encoderNdx, long bitrate, long frameRate);

	public native long videoEncoderSetBitrate(long sessionPtr, long encoderNdx, long bitrate);

	public native long videoEncoderSetFrameSize(long sessionPtr, long encoderNdx, long frameWidth, long frameHeight);

	public native long videoEncoderSetKeyFrameFollow(long sessionPtr, long encoderNdx, long frames);

	public native long videoEncoderSetFrameRate(long sessionPtr, long encoderNdx, double frameRate);

	public native long videoEncoderSetGPUID(long sessionPtr, long encoderNdx, long gpuIndex);

	public native long videoEncoderApplyParameters(long sessionPtr, long encoderNdx);

	public native long videoEncoderGetParameterValues(long sessionPtr, long encoderNdx, TranscoderNativeParameterValue[] parameterValues);

	public native long videoEncoderSetParameterValues(long sessionPtr, long encoderNdx, TranscoderNativeParameterValue[] parameterValues);

	public native long videoEncoderInitialize(long sessionPtr, long encoderNdx);

	public native long videoEncoderPreprocessFrame(long sessionPtr, long encoderNdx, long bufferSet, long bufferNdx);

	public native long videoEncoderAddFrame(long sessionPtr, long encoderNdx, long bufferSet, long flags, long timecode);

	public native long videoEncoderGetEncodedFrames(long sessionPtr, long encoderNdx, List<TranscoderPacket> nativeFrames);

	/**
	 * Overloaded with and without an audio channel offset.
	 */
	public native long audioDecoderCreate(long sessionPtr, long audioCodecType, long codecImplementation, long audioChannelOffset);

	public native long audioDecoderCreate(long sessionPtr, long audioCodecType, long codecImplementation);

	public native long audioDecoderApplyParameters(long sessionPtr);

	public native long audioDecoderSetParameterValues(long sessionPtr, TranscoderNativeParameterValue[] parameterValues);

	public native long audioDecoderGetParameterValues(long sessionPtr, TranscoderNativeParameterValue[] parameterValues);

	public native long audioDecoderInitialize(long sessionPtr);
	
	public native long audioDecoderDecodeCodecConfig(long sessionPtr, byte[] audioConfigData, long timecode, long audioConfigSize);
	
	public native long audioDecoderIsFirstFrameDecoded(long sessionPtr);
	
	public native long audioDecoderDecodeFirstFrame(long sessionPtr, byte[] audioFrameData, long timecode, long audioFrameSize);

	public native long audioDecoderDecodeFrame(long sessionPtr, byte[] audioFrameData, long timecode, long audioFrameSize, long dummy, long droppedSamples);

	public native long audioDecoderResetDecodedFrameState(long sessionPtr);

	public native long audioDecoderGetSampleRate(long sessionPtr, TranscoderLongByReference sampleRate);
		 
	public native long audioDecoderGetChannels(long sessionPtr, TranscoderLongByReference channels);

	public native long audioDecoderBuffersCreate(long sessionPtr, long bufferSetCount);

	public native long audioDecoderBuffersAllocate(long sessionPtr, long rawAudioBufferSize, long xCodeBufferCount, long dummy);

	/**
	 * The encoder index returned here is the second argument of each audioEncoder call from
	 * SetSampleRate through GetHeaders.
	 */
	public native long audioEncoderAdd(long sessionPtr, long audioCodecType, long bufferSet, TranscoderLongByReference encoderNdx);

	public native long audioEncoderSetSampleRate(long sessionPtr, long encoderNdx, long rate);

	public native long audioEncoderSetChannels(long sessionPtr, long encoderNdx, long channels);

	public native long audioEncoderSetQuality(long sessionPtr, long encoderNdx, double audioQuality);

	public native long audioEncoderSetBitrate(long sessionPtr, long encoderNdx, long bitrate);

	public native long audioEncoderApplyParameters(long sessionPtr, long encoderNdx);

	public native long audioEncoderSetParameterValues(long sessionPtr, long encoderNdx, TranscoderNativeParameterValue[] parameterValues);

	public native long audioEncoderGetParameterValues(long sessionPtr, long encoderNdx, TranscoderNativeParameterValue[] parameterValues);

	public native long audioEncoderInitialize(long sessionPtr, long encoderNdx);

	public native long audioEncoderGetHeaders(long sessionPtr, long encoderNdx, List<TranscoderPacket> nativeFrames);

	/**
	 * Unlike the other audio encoder calls, this takes no encoder index, only sizes and a list for
	 * output frames.
	 */
	public native long audioEncoderAddSampleBuffer(long sessionPtr, long sampleSize, long sampleCount, List<TranscoderPacket> nativeFrames);

	/**
	 * Passes a caller-owned list for the session's log statements.
	 */
	public native long getLogStatements(long sessionPtr, List<TranscoderLogStatement> statements);
}
