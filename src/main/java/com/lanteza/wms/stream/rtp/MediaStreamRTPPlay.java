/*
 * Ties a live play object to an RTPPlayer built in its constructor, then forwards audio and video
 * target packet sequence numbers to that player.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamRTPPlay()
	{
		// Every cast below assumes player still holds this RTPPlayer.
		super.player = new RTPPlayer(this);
	}

	public void setRTPTargetAudioPacketSeq(long targetAudioPacketSeq)
	{
		((RTPPlayer)this.player).setRTPTargetAudioPacketSeq(targetAudioPacketSeq);
	}

	public void setRTPTargetVideoPacketSeq(long targetVideoPacketSeq)
	{
		((RTPPlayer)this.player).setRTPTargetVideoPacketSeq(targetVideoPacketSeq);
	}
	
	public RTPPlayer getInternalPlayer()
	{
		return ((RTPPlayer)this.player);
	}
}
