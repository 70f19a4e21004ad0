package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;
	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	public static final int[] INBAND_SKIP_TABLE = {};
	public static final int[] WB_SKIP_TABLE = {};
	public static final int[] NB_SKIP_TABLE = {};

	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;

	// Walks the next frame of a packet, stopping at the first error condition.
	public static int validateFrame(IBitReader bits)
	{
		int err = VALIDFRAMERESULT_OK;
		if (bits.remaining() < 5)
		{
			return VALIDFRAMERESULT_ERROR;
		}

		int frameCnt = 0;

		while (bits.remaining() >= 5)
		{
			int submode;

			// 1 bit in band
			int inband = 0;
			int fscale = 0;

			int inbandCnt = 0;
			while (bits.remaining() >= 4)
			{
				inband = bits.getInt(1);
				if (inband == 0)
				{
					break;
				}
				// what high band mode are we skipping?
				int bsubmode = bits.getInt(SB_SUBMODE_BITS);
				// skip high band?
				int skipLen = WB_SKIP_TABLE[bsubmode];
				if (skipLen < 0)
				{
					err = VALIDFRAMERESULT_ERROR;
					break;
				}
				else
				{
					// skipLen still includes the inband bit and the submode bits
					skipLen -= (1 + SB_SUBMODE_BITS);
					if (bits.remaining() < skipLen)
					{
						err = VALIDFRAMERESULT_ERROR;
						break;
					}
					bits.skip(skipLen);
					inbandCnt++;
					// only allowed to have 2 in bands to skip!
					if (inbandCnt > 2)
					{
						err = VALIDFRAMERESULT_ERROR;
						break;
					}
					// might not be a low band in this frame!
					if (bits.remaining() >= 1)
					{
						inband = bits.peekInt(1);
						// we have a low band
						if (inband == 0)
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}

			if (err != VALIDFRAMERESULT_OK)
			{
				break;
			}
			// good frame
			if (frameCnt > 0)
			{
				return VALIDFRAMERESULT_GOODFRAME;
			}
			// see if we have a frame
			if (bits.remaining() < 4)
			{
				err = VALIDFRAMERESULT_ERROR;
				break;
			}
			submode = bits.getInt(NB_SUBMODE_BITS);
			if (submode == 15)
			{
				// terminator
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if (submode == 14)
			{
				// skip inband
				// 4 bit mode
				if (bits.remaining() < 4)
				{
					err = VALIDFRAMERESULT_ERROR;
					break;
				}
				// lookup skip skipping current in band
				int islen = INBAND_SKIP_TABLE[bits.getInt(4)];
				if (bits.remaining() < islen)
				{
					err = VALIDFRAMERESULT_ERROR;
					break;
				}
				bits.skip(islen);

			}
			else if (submode == 13)
			{
				if (bits.remaining() < 5)
				{
					err = VALIDFRAMERESULT_ERROR;
					break;
				}
				// 5 bits give the length in bytes
				int skipLen = bits.getInt(5);
				skipLen = skipLen << 3;
				if (bits.remaining() < skipLen)
				{
					err = VALIDFRAMERESULT_ERROR;
					break;
				}
				bits.skip(skipLen);
			}
			else if (submode > 8)
			{
				err = VALIDFRAMERESULT_ERROR;
				break;
			}
			else
			{
				// speex frame
				int skipLen = NB_SKIP_TABLE[submode];
				// skipLen still has message header of 5 bits!
				skipLen -= (1 + NB_SUBMODE_BITS);
				if (bits.remaining() < skipLen)
				{
					err = VALIDFRAMERESULT_ERROR;
					break;
				}
				// submode bits already removed
				bits.skip(skipLen);
				frameCnt++;
				if (bits.remaining() < 1)
				{
					// no terminator
					return VALIDFRAMERESULT_GOODFRAME;
				}
				else
				{
					int term = bits.peekInt(1);
					// no terminator
					if (term == 0)
					{
						return VALIDFRAMERESULT_GOODFRAME;
					}
					// if term is 1 then we should have another inband bit we
					// can validate on the next go around
				}
			}
		}
		return err;
	}

	public static boolean validatePacket(byte[] buf, int offset, int len)
	{
		boolean valid = true;
		try
		{
			IBitReader bits = new BitReaderFast(buf, offset, len);
			// a frame has 5 bits 1 b inband flag, 4 b mode bits
			// and a terminator of mode == 15
			// do not know number of frames assume they are uniq
			int cnt = 0;
			boolean end = false;
			while (true)
			{
				if (bits.remaining() < 43)
				{
					// may be pad bits but should be less than a frame
					if (bits.remaining() > 8)
					{
						valid = false;
					}
					return valid;
				}
				int r = validateFrame(bits);
				if (r == VALIDFRAMERESULT_ERROR)
				{
					return false;
				}
				else if (r == VALIDFRAMERESULT_ENDSEQUENCE)
				{
					end = true;
					continue;
				}
				else if (r == VALIDFRAMERESULT_GOODFRAME)
				{
					cnt++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.concat(109 + 17, ""), e);
		}
		return valid;
	}
}
