/*
 * Describes one destination of a stream name group and collects what its media list rendition
 * needs: codecs, bitrates, codec id strings and display size. getAudioCodec and geVideoCodec
 * resolve the codec for the destination named by name. checkRediness copies the same settings into
 * mediaListRendition and raises flags on a shared TranscoderStreamNameGroupRediness for anything
 * not yet known. Once one pass finds every piece, isAllReady latches and later checks return at
 * once. The lock object can be replaced through setLock, so several objects can synchronize on one
 * monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember 
{
	/**
	 * Guards name, isAllReady and the rendition reference. It can be replaced through setLock.
	 */
	protected Object lock = new Object();
	
	protected String name = ""; // not name of the stream just name of the destination. 
	/**
	 * checkRediness fills this in, and getMediaListRendition hands out this same instance.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * When false, the matching codec getter returns -1 and checkRediness skips that media type, so
	 * it never flags that type as missing.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once one pass found every detail and never reset here, so a ready member stops
	 * refreshing its rendition.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns -1 when audio is off, when the stream or the session has no destination under name,
	 * or when the destination has no audio settings. A destination codec of -1 is replaced by the
	 * session's source audio codec, which may itself be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		if(isAudio == true)
		{
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
			// Both destinations must exist, but only the stream destination is read from.
			if(transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				// audio
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if(transcoderStreamDestinationAudio != null)
				{
					audioCodec = transcoderStreamDestinationAudio.getCodec();
					if(audioCodec == -1)
						audioCodec = transcoderSession.getSourceAudioCodec();

				}
			}
		}
		return audioCodec;
	}
	
	/**
	 * Works like getAudioCodec, for video. It returns -1 when video is off or when the
	 * destinations or their video settings are absent, and a destination codec of -1 resolves to
	 * the session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		if(isVideo == true)
		{
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
			if(transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				// video
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if(transcoderStreamDestinationVideo != null)
				{
					videoCodec = transcoderStreamDestinationVideo.getCodec();
					if(videoCodec == -1)
						videoCodec = transcoderSession.getSourceVideoCodec();

				}
			}
		}
		return videoCodec;
	}
	
	/**
	 * If either destination for name is missing, nothing is updated or flagged. The member then
	 * neither becomes ready nor marks the rediness as missing anything.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			// The early return skips all work once a previous call found everything.
			if(isAllReady == true)
				return;
		}
		
		TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
		TranscoderSession transcoderSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
		if(transcoderStreamDestination != null && transcoderSessionDestination != null)
		{
			// The rendition name is the destination stream extension followed by its stream name,
			// with no separator between them.
			String rendName = transcoderSessionDestination.getDstStreamExt()+""+transcoderSessionDestination.getDstStreamName();
			mediaListRendition.setName(rendName);
			// These local flags start false and only turn true for a piece that could not be found
			// in this pass.
			boolean bitrateAudioMissing = false;
			boolean bitrateVideoMissing = false;
			boolean videoCodecIdMissing = false;
			boolean audioCodecIdMissing = false;
			boolean sizeMissing         = false;
			
			// audio
			if(transcoderStreamDestination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				// With no audio settings, nothing is flagged for audio, unlike the video section
				// below.
				if(transcoderStreamDestinationAudio == null)
				{
					bitrateAudioMissing = false;
					audioCodecIdMissing = false;
				}
				else
				{
					int audioCodec = transcoderStreamDestinationAudio.getCodec();
					// Codec -1 takes both the bitrate and the codec from the session's source.
					if(audioCodec == -1)
					{
						// bitrate audio
						if(transcoderSession.isSourceAudioBitrateAvailable()){
							mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
						}
						else
							bitrateAudioMissing = true;
						
						// codec audio
						int sourceAudioCodec = transcoderSession.getSourceAudioCodec();
						if(sourceAudioCodec != -1){
							// For source codecs 10 and 2, the codec id string comes from the
							// session's audio codec info and stays missing until that info exists.
							// Any other source codec is described from its id alone.
							if(sourceAudioCodec == 10)
							{
								MediaCodecInfoAudio mediaCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
								if(mediaCodecInfoAudio != null)
									mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
								else
									audioCodecIdMissing = true;
							}
							else
							if(sourceAudioCodec == 2)
							{
								MediaCodecInfoAudio mediaCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
								if(mediaCodecInfoAudio != null)
									mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
								else
									audioCodecIdMissing = true;
							}
							else
							{
								MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
								mediaCodecInfoAudio.setCodecId(sourceAudioCodec);
								mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							}
						}
						else
							audioCodecIdMissing = true;
					}
					else
					if(audioCodec == 10 || audioCodec == 9)
					{
						// bitrate audio
						int bitrateAudio = transcoderStreamDestinationAudio.getBitrate();
						// A configured bitrate of zero or less counts as not yet known. For
						// example, getBitrate() returning 0 sets bitrateAudioMissing.
						if(bitrateAudio > 0)
							mediaListRendition.setBitrateAudio(bitrateAudio);
						else
							bitrateAudioMissing = true;
						// For destination codecs 10 and 9, the codec id comes from the encoder the
						// session runs for name. It stays missing until that encoder exists and
						// reports codec info.
						MediaCodecInfoAudio mediaCodecInfoAudio = null;
						TranscoderSessionAudioEncode transcoderSessionAudioEncode =  transcoderSession.getSessionAudio().getEncode(name);
						if(transcoderSessionAudioEncode != null)
							mediaCodecInfoAudio = transcoderSessionAudioEncode.getCodecInfo();
						if(mediaCodecInfoAudio != null)
							mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
						else
							audioCodecIdMissing = true;
					}
					else
					{
						// bitrate audio
						int bitrateAudio = transcoderStreamDestinationAudio.getBitrate();
						if(bitrateAudio > 0)
							mediaListRendition.setBitrateAudio(bitrateAudio);
						else
							bitrateAudioMissing = true;
						
						// codec audio
						MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
						// Any other destination codec is described from its id alone, so its codec
						// id is never flagged missing.
						mediaCodecInfoAudio.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
					}
				}
			}
			
			// video
			if(transcoderStreamDestination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				// With no video settings, bitrate, codec id and size are all flagged missing, so
				// this member cannot become ready.
				if(transcoderStreamDestinationVideo == null)
				{
					bitrateVideoMissing = true;
					videoCodecIdMissing = true;
                    
                    sizeMissing = true;
				}
				else
				{
					int videoCodec = transcoderStreamDestinationVideo.getCodec();
					// Codec -1 takes both the bitrate and the codec from the session's source
					// video.
					if(videoCodec == -1)
					{
						// bitrate video
						if(transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int) transcoderSession.getSourceVideoBitrate());
						else
							bitrateVideoMissing = true;
						
						// codec video
						int sourceVideoCodec = transcoderSession.getSourceVideoCodec();
						if(sourceVideoCodec != -1){
							// Source codecs 7 and 12 take both the codec id and the display size
							// from the session's video codec info. Any other source codec gets an
							// id-only string, and its size is neither set nor flagged missing.
							if(sourceVideoCodec == 7 || sourceVideoCodec == 12)
							{
								MediaCodecInfoVideo mediaCodecInfoVideo = transcoderSession.getSessionVideo().getCodecInfo();
								if(mediaCodecInfoVideo != null)
                                {
                                    mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
                                    mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
                                }
								else
                                {
									videoCodecIdMissing = true;
                                    sizeMissing = true;
                                }
							}
							else
							{
								MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
								mediaCodecInfoVideo.setCodecId(sourceVideoCodec);
								mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
							}
						}
						else
                        {
							videoCodecIdMissing = true;
                            sizeMissing = true;
                        }
					}
					else
					if(videoCodec == 7 || videoCodec == 12 || videoCodec == 8)
					{
						// bitrate video
						int bitrateVideo = transcoderStreamDestinationVideo.getBitrate();
						if(bitrateVideo > 0)
							mediaListRendition.setBitrateVideo(bitrateVideo);
						else
							bitrateVideoMissing = true;
						
						// codec video
						MediaCodecInfoVideo mediaCodecInfoVideo = null;
						// Destination codecs 7, 12 and 8 take the codec id and the display size
						// from this destination's encoder in the session. Both stay flagged
						// missing until that encoder has codec info.
						TranscoderSessionVideoEncode transcoderSessionVideoEncode =  transcoderSession.getSessionVideo().getEncode(name);
						if(transcoderSessionVideoEncode != null)
							mediaCodecInfoVideo = transcoderSessionVideoEncode.getCodecInfo();
						if(mediaCodecInfoVideo != null)
                        {
                            mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
                            mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
                        }
						else
                        {
							videoCodecIdMissing = true;
                            sizeMissing = true;
                        }
					}
					else
					{
						// bitrate video
						int bitrateVideo = transcoderStreamDestinationVideo.getBitrate();
						if(bitrateVideo > 0)
							mediaListRendition.setBitrateVideo(bitrateVideo);
						else
							bitrateVideoMissing = true;
						
						// codec video
						MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
						// Other destination codecs get an id-only codec string and leave the size
						// unset without flagging it.
						mediaCodecInfoVideo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
					}
				}
			}
			
			// Flags on the shared rediness are only ever raised, never cleared, so one object can
			// collect the gaps of several members. Missing audio and video bitrates share a single
			// flag.
			if(bitrateAudioMissing || bitrateVideoMissing)
				rediness.bitrateMissing = true;
			
			if(audioCodecIdMissing == true)
				rediness.audioCodecIdMissing = true;
			
			if(videoCodecIdMissing == true)
				rediness.videoCodecIdMissing = true;
			
			if(sizeMissing == true)
				rediness.sizeMissing = true;
			
			synchronized(lock)
			{
				// Latches ready only when this pass found every piece. For example, a known
				// bitrate with no encoder codec info yet leaves isAllReady false, and the next
				// call tries again.
				if(bitrateAudioMissing == false && audioCodecIdMissing == false && bitrateVideoMissing == false && videoCodecIdMissing == false && sizeMissing == false)
					isAllReady = true;
			}
		}
		
	}

	/**
	 * Falls back to a prefix plus name when getName() is null. It then replaces every occurrence
	 * of the string from Base64.concat with playName.
	 */
	public String getName(String playName)
	{
		String nameGroupName = getName();
		if(nameGroupName == null)
			nameGroupName = JSON.insert("", 30 + 85)+name;
		nameGroupName = nameGroupName.replace(Base64.concat(75 + 7, ""), playName);
		return nameGroupName; 
	}
	
	/**
	 * Reads under the lock so a value written by setName on another thread is visible.
	 */
	public String getName()
	{
		String result = null;
		synchronized(lock)
		{
			result = name;
		}
		return result;
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the live rendition that checkRediness keeps writing, not a copy.
	 */
	public MediaListRendition getMediaListRendition()
	{
		MediaListRendition result = null;
		synchronized(lock)
		{
			result = mediaListRendition;
		}
		return result;
	}

}
