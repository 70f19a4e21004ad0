/*
 * Holds the movie atom's tracks in an ordered list and, separately, in a map by track ID, plus
 * user data and PlayReady information. Lookup by kind matches each track's minf type against the
 * audio, video or data type arrays and picks the n-th match in list order. The getter methods then
 * drop a track whose sample table reports an invalid format. putTrack and addTrak fill different
 * collections, so a track must be added to both to be found by index and by ID.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
    /**
     * Type strings that a track's minf type is compared with; a data track can match either of
     * two.
     */
    public static final String[] MINFTYPES_AUDIO = { JSON.insert(">#'4", 46 - -63) };
    public static final String[] MINFTYPES_VIDEO = { JSON.insert(": &+", 31 - -45) };
    public static final String[] MINFTYPES_DATA = { Base64.concat(57 * 27, "mimb"), JSON.insert("dimb", 120 / 33) };
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	/**
	 * Filled only by putTrack and keyed by the boxed ID, so lookups match by value.
	 */
	Map<Integer,QTAtomtrak> tracksById = new HashMap<Integer,QTAtomtrak>();
	QTAtomudta udtaAtom = null;

	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
	}

	public void putTrack(int trackID, QTAtomtrak trak)
	{
		tracksById.put(new Integer(trackID),trak);
	}
	
	public QTAtomtrak getTrackById(int trackID)
	{
		return tracksById.get(new Integer(trackID));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	/**
	 * Removes by list position, not by track ID, and shifts later tracks down; the ID map is left
	 * unchanged.
	 */
	public QTAtomtrak removeTrak(int trak)
	{
		return tracks.remove(trak);
	}
	
	public QTAtomtrak getTrak(int trak)
	{
		// An index past the end returns null, while a negative index makes the list throw.
		if (trak < tracks.size())
			return tracks.get(trak);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * num is zero-based among matching tracks; with tracks video, audio, audio, num 1 returns the
	 * second audio and num 5 the last audio, because rv keeps the latest match when the loop runs
	 * out, and no match gives null.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfs,int num)
	{
		int pos = 0;
		Set<String> typeSet = new HashSet<String>();
		for(int i=0;i<minfs.length;i++)
			typeSet.add(minfs[i]);
		QTAtomtrak rv = null;
		for(QTAtomtrak t : tracks)
		{
			if (t != null && typeSet.contains(t.getMinfType()))
			{
				rv = t;
				if (num == pos)
					break;
				pos++;
			}
		}
		return rv;
	}

	public int getTrackCountByMinf(String[] minfs)
	{
		int pos = 0;
		Set<String> typeSet = new HashSet<String>();
		for(int i=0;i<minfs.length;i++)
			typeSet.add(minfs[i]);
		for(QTAtomtrak t : tracks)
		{
			// Null entries in the list are skipped.
			if (t != null && typeSet.contains(t.getMinfType()))
				pos++;
		}
		return pos;
	}
	
	public int getVideoTrackCount()
	{
		return this.getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return this.getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return this.getTrackCountByMinf(MINFTYPES_DATA);
	}

	public String getAudioTrackLanguage(int audioTrack)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, audioTrack);
		try
		{
			// A null track leaves stblAtom null, and the exception this causes is caught with
			// track still null, so the result is the empty string.
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e)
		{
			// the track is kept when its format can't be checked
		}
		// Gives the empty string both when no track matches and when the matched track's format is
		// invalid.
		return track == null ? "" : track.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int dataTrack)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, dataTrack);
		try
		{
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch(Exception e)
		{
			// the track is kept when its format can't be checked
		}
		return track == null ? "" : track.getLanguageStr();
	}
	
	
	public QTAtomtrak getVideoTrack(int videoTrack)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, videoTrack);
		try
		{
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			// An invalid video format discards the track, and null is returned.
			if (!stblAtom.isValidVideoFormat())
				track = null;
		}
		catch(Exception e)
		{
			// the track is kept when its format can't be checked
		}
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int audioTrack)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, audioTrack);
		try
		{
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch(Exception e)
		{
			// the track is kept when its format can't be checked
		}
		return track;
	}

	public QTAtomtrak getDataTrack(int dataTrack)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, dataTrack);
		try
		{
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			// Same check as getDataTrackLanguage, but the track itself is returned.
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch(Exception e)
		{
			// the track is kept when its format can't be checked
		}
		return track;
	}	
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playreadyinfo)
	{
		this.playReadyInfo = playreadyinfo;
	}
}
