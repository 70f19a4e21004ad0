package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import java.io.File;
import java.util.Locale;
import java.util.Map;

// HLS helpers: chunk names, durations, CODECS/RESOLUTION attribute values, chunk encryption, key files
public class LiveStreamPacketizerCupertinoUtils
{
	public static final int CODECSTRFORMAT_DECIMAL = 0;

	/**
	 * Parses the number between the last '_' and the last '.', so "media_12.ts" gives 12. Returns
	 * -1 if either mark is missing, they are out of order, or the text is not an int.
	 */
	public static int chunkFilenameToIndex(String fileName)
	{
		int idx = -1;
		int posS = fileName.lastIndexOf('_');
		int posE = fileName.lastIndexOf('.');
		if (posS >= 0 && posE > posS)
		{
			try
			{
				idx = Integer.parseInt(fileName.substring(posS + 1, posE));
			}
			catch (Exception e)
			{
			}
		}
		return idx;
	}

	/**
	 * Modes other than MP3, AAC and AC3 fall back to the TS extension.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return LiveStreamPacketizerCupertino.STREAMMODE_MP3_FILEEXTENSION;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return LiveStreamPacketizerCupertino.STREAMMODE_AAC_FILEEXTENSION;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				return LiveStreamPacketizerCupertino.STREAMMODE_AC3_FILEEXTENSION;
		}
		return LiveStreamPacketizerCupertino.STREAMMODE_TS_FILEEXTENSION;
	}

	/**
	 * Inverse of streamModeToFileExtension. It tries every mode from TS to AC3 inclusive, so new
	 * modes must lie in that range. No extension or an unknown one gives TS.
	 */
	public static int chunkFilenameToStreamMode(String fileName)
	{
		int pos = fileName.lastIndexOf('.');
		String ext = pos >= 0 ? fileName.substring(pos + 1) : "";
		for (int mode = LiveStreamPacketizerCupertino.STREAMMODE_TS; mode <= LiveStreamPacketizerCupertino.STREAMMODE_AC3; mode++)
		{
			if (ext.equals(streamModeToFileExtension(mode)))
				return mode;
		}
		return LiveStreamPacketizerCupertino.STREAMMODE_TS;
	}

	public static String millisToSecondsDuration(long millis)
	{
		// Locale.US keeps '.' as the decimal separator whatever the server locale is. 1500 ms
		// gives "1.500".
		return String.format(Locale.US, "%.3f", millis / 1000.0);
	}

	public static String millisToSecondsCeilDuration(long millis)
	{
		// Rounds up to whole seconds: 1000 ms gives "1", 1001 ms gives "2".
		return Long.toString((millis + 999) / 1000);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int formatId)
	{
		return codecInfoVideoToCodecsStr(codecInfo, formatId, false);
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfo, int formatId, boolean forceBaseline)
	{
		if (codecInfo == null)
			return null;
		// 66 is the H.264 baseline profile_idc. Forcing it keeps the codec's level.
		int profile = forceBaseline ? 66 : codecInfo.getVideoProfile();
		return codecInfoVideoToCodecsStr(codecInfo.getCodec(), profile, codecInfo.getVideoLevel(), formatId);
	}

	// avc1 value from profile and level: decimal "avc1.66.30" or hex "avc1.42001e"
	public static String codecInfoVideoToCodecsStr(int codec, int profile, int level, int formatId)
	{
		// Codec 12 returns a bare "hvc1" whatever the profile and level are.
		if (codec == 12)
			return "hvc1";
		// A missing or non-positive profile or level gives a bare "avc1".
		if (profile <= 0 || level <= 0)
			return "avc1";
		if (formatId == CODECSTRFORMAT_DECIMAL)
			return "avc1." + profile + "." + level;
		// The middle byte is always written as 00. Only the low 8 bits of profile and level are
		// used.
		return String.format("avc1.%02x00%02x", profile & 0xff, level & 0xff);
	}

	// an "avc1.P.L" value in the asked format
	public static String codecInfoVideoToCodecsStr(String codecsStr, int formatId)
	{
		// Converts between the decimal and hex forms. Anything that does not start with "avc1.",
		// or does not parse, is returned unchanged.
		if (codecsStr == null || !codecsStr.startsWith("avc1."))
			return codecsStr;
		String[] parts = codecsStr.split("\\.");
		try
		{
			if (parts.length == 3)
				return codecInfoVideoToCodecsStr(7, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), formatId);
			// Hex form: the first two hex digits are the profile and the last two the level.
			// "avc1.42001e" gives 66 and 30.
			if (parts.length == 2 && parts[1].length() == 6)
				return codecInfoVideoToCodecsStr(7, Integer.parseInt(parts[1].substring(0, 2), 16), Integer.parseInt(parts[1].substring(4, 6), 16), formatId);
		}
		catch (NumberFormatException e)
		{
		}
		return codecsStr;
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo)
	{
		// The default format id 1 is not CODECSTRFORMAT_DECIMAL. The overload does not read the
		// format id for audio.
		return codecInfoAudioToCodecsStr(codecInfo, 1);
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfo, int formatId)
	{
		if (codecInfo == null)
			return null;
		// Codec 2 maps to a fixed mp4a value. Codec 10 uses the audio object type, or 2 when it is
		// unset. Every other codec id reports "ac-3".
		switch (codecInfo.getCodecId())
		{
			case 2:
				return "mp4a.40.34";
			case 10:
			{
				int objectType = codecInfo.getAudioObjectType() > 0 ? codecInfo.getAudioObjectType() : 2;
				return "mp4a.40." + objectType;
			}
		}
		return "ac-3";
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfo)
	{
		// Returns null unless both width and height are positive, so the caller can leave the
		// attribute out.
		if (codecInfo == null || codecInfo.getVideoWidth() <= 0 || codecInfo.getVideoHeight() <= 0)
			return null;
		return codecInfo.getVideoWidth() + "x" + codecInfo.getVideoHeight();
	}

	// whole chunk encryption: the blocks are replaced by one encrypted block
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		// Only chunk encryptors act here. Sample encryptors and null inputs leave the chunk
		// untouched.
		if (chunk == null || encryptor == null || !encryptor.isChunkEncryptor())
			return;
		// chunk.getSize() must equal the sum of the block lengths, or the copies below run past
		// the array.
		byte[] data = new byte[chunk.getSize()];
		int pos = 0;
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
		{
			System.arraycopy(block.getBuffer(), block.getOffset(), data, pos, block.getLen());
			pos += block.getLen();
		}
		// The whole chunk goes in one call, with doFinalize true so the cipher is finished there.
		byte[] encData = encryptor.encryptChunk(data, 0, data.length, true);
		// A null result keeps the plain blocks. They are cleared only after encryption returned
		// data.
		if (encData == null)
			return;
		chunk.getBlockList().clear();
		chunk.addBlock(encData, 0, encData.length);
	}

	// AES-128 settings from the stream's key file (a line ending in "url" and one ending in "key", hex)
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// Reads "<streamName>.key" under the stream key path. A missing file means no encryption.
		File keyFile = new File(appInstance.getStreamKeyPath(), streamName + ".key");
		if (!keyFile.exists())
			return null;
		Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		String keyUrl = null;
		String keyHex = null;
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			// Names are matched case-insensitively and by suffix. If several entries match, the
			// last one in map order wins.
			String name = entry.getKey().toLowerCase(Locale.US);
			if (name.endsWith("url"))
				keyUrl = entry.getValue();
			else if (name.endsWith("key"))
				keyHex = entry.getValue();
		}
		// The key must be exactly 32 hex characters, i.e. 16 bytes for AES-128. Otherwise null is
		// returned.
		if (keyUrl == null || keyHex == null || keyHex.length() != 32)
			return null;
		CupertinoEncInfo encInfo = new CupertinoEncInfo(keyHex, BufferUtils.decodeHexString(keyHex), keyUrl);
		// Key files always give whole-chunk AES-128.
		encInfo.setEncMethod(CupertinoEncInfo.ENCMETHOD_AES128);
		return encInfo;
	}
}
