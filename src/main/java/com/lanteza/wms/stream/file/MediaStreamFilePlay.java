/*
 * Plays stored media files for one stream by turning each requested name into a playlist node and
 * handing playback control to a PlaylistPlayer that reads the same playlist. init must run first:
 * before it, and again after shutdown, the playlist and player are null, so most calls do nothing
 * and return 0, false or 0.0. setName checks that each name resolves inside the application
 * instance's storage folder and builds a file URL for it. It also starts the player when the first
 * node goes into an empty playlist. The throttled flag is only stored and returned here.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * The same instance is passed to playlistPlayer in init, so nodes that setName adds later are
	 * the ones the player works through.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;
	
	public MediaStreamFilePlay()
	{
		super();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap parentMap)
	{
		super.init(parent, parentMap);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public void switchName(String streamName, String publishedName, String streamFileExtension, String streamQueryStr, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(streamName, publishedName, streamFileExtension, streamQueryStr, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String publishedName, String streamFileExtension, String streamQueryStr, double playStart, double playLen, int playReset)
	{
	}

	public void setName(String streamName, String publishedName, String streamFileExtension, String streamQueryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			// Reset values 1 and 3 stop current play and empty the playlist before the new node is
			// added; any other value appends to the existing list.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode node = new PlaylistNode();
			node.setName(streamName);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamFileExtension);
			node.setQueryStr(streamQueryStr);
			
			// The folder comes from the parent stream's application instance, so this needs the
			// parent that init stored.
			String streamStoragePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			// The check uses the same name plus extension as the URL, e.g. a name of "../x" with
			// extension "mp4" resolves outside the folder, throws, and the node is never added.
			if (!isInsideFolder(streamStoragePath, streamName+"."+node.getStreamExt()))
				throw new IOException("Stream name resolves outside of storage path: "+streamName);
			String baseURL = URLUtils.pathToFileURL(streamStoragePath);
			URL url = new URL(baseURL+"/"+streamName+"."+node.getStreamExt());
			node.setURL(url);

			// Start is triggered only when the list is empty, which is the first node after a
			// clear or after init; later nodes queue behind it.
			if (playlist.size() == 0)
				playlistPlayer.playStart();

			playlist.add(node);
		}
		catch (Exception e)
		{
			// Every failure, including a rejected path or a malformed URL, is logged here and the
			// caller gets no signal.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.concat(41*29, ""), e);
		}
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before
	 * comparing; a null base is treated as the empty path, which canonicalizes to the working
	 * directory.
	 */
	private static boolean isInsideFolder(String basePath, String relPath) throws IOException
	{
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		String prefix = base.getPath();
		// The trailing separator stops a sibling such as "/media2/a" from matching base "/media",
		// and it makes the base folder itself fail the test.
		if (!prefix.endsWith(File.separator))
			prefix += File.separator;
		return target.getPath().startsWith(prefix);
	}

	public void seek(int offset)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(offset);
	}

	public void pause(int pauseState, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(pauseState, timecode);
	}

	public void pauseRaw(int pauseState, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(pauseState, timecode);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] packetsSentInfo)
	{
		// A closed parent yields 0 without touching the player.
		if (!super.parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(super.parent, out, audioObj, videoObj, dataObj, packetsSentInfo);

		return 0;
	}

	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;

		// True only when the parent is open and the player exists, meaning init has run and
		// shutdown has not.
		return playlistPlayer != null;
	}

	@Override
	public void setBufferTime(int time)
	{
		// The base class always gets the new time; the player gets it only when it exists.
		super.setBufferTime(time);

		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(time);
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void reset(boolean killAllPlay)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(killAllPlay);
	}

	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		// With both fields null, every delegating method turns into a no-op until init runs again.
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	public double length()
	{
		double length = 0;
        if(playlistPlayer != null)
        	length = playlistPlayer.length();
        
		return length;
	}

	public long size()
	{
		long size=0;
        if(playlistPlayer != null)
        	size = playlistPlayer.size();
        
		return size;
	}

}
