package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Finds CEA-608 caption data in H.264 SEI messages (registered user data, ATSC A/53 "GA94" type 3).
 */
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USER_DATA_REGISTERED = 4;

	public static boolean isCEA608Caption(H264SEIMessage sei)
	{
		if (sei == null || sei.getPayloadType() != SEI_PAYLOADTYPE_USER_DATA_REGISTERED)
			return false;
		byte[] buf = sei.getPayloadBuffer();
		int off = sei.getPayloadOffset();
		byte[] start = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// The start code plus one type byte must fit in both the declared payload and the buffer.
		if (buf == null || sei.getPayloadLen() < start.length + 1 || off + start.length + 1 > buf.length)
			return false;
		for (int i = 0; i < start.length; i++)
		{
			if (buf[off + i] != start[i])
				return false;
		}
		return buf[off + start.length] == 0x03;
	}

	/**
	 * Removes the caption messages; marks the set modified when any were removed.
	 */
	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		if (messages == null)
			return;
		// Walks backwards so removing an index does not shift messages still to be checked.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
			{
				messages.removeMessage(i);
				messages.setModified(true);
			}
		}
	}
}
