package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

public class H264CursorTest
{
	/**
	 * Builds the trak, mdia, minf and stbl chain with the given timescale and registers it under
	 * id. All atoms share one placeholder atom.
	 */
	private static QTAtomtrak track(QTAtommoov moov, int id, long timescale)
	{
		QTAtom atom = new QTAtom("trak", 0, 0, 8);
		QTAtomtrak trak = new QTAtomtrak(atom);
		QTAtommdia mdia = new QTAtommdia(atom);
		mdia.setTimescale(timescale);
		QTAtomminf minf = new QTAtomminf(atom);
		minf.setStblAtom(new QTAtomstbl(atom));
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		moov.putTrack(id, trak);
		return trak;
	}

	// one fragment run per track: sizes and durations as a track fragment's run lists them
	private static void run(QTFragmentTrakData data, int duration, int[] sizes, long offset, boolean firstIsSync)
	{
		// Every sample in the run gets the same duration, its own size and a zero composition
		// offset.
		for (int size : sizes)
		{
			data.addTimeToSample(duration);
			data.addSampleSize(size);
			data.addCTTS(0);
		}
		// Runs before incCurrentSample, so the sync sample recorded is the run's first sample.
		if (firstIsSync)
			data.addSyncSample(data.getCurrentSample());
		data.incCurrentSample(sizes.length);
		// The whole run is one chunk at offset, so sample locations are offset plus the sizes
		// before them: 1000, 1100, 1150.
		data.addChunk(sizes.length, 1);
		data.addChunkFileOffset(offset);
	}

	@Test
	public void walksFragmentSampleTablesInTimeOrder()
	{
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		QTAtomtrak video = track(moov, 1, 90000);
		QTAtomtrak audio = track(moov, 2, 44100);
		QTMediaContainer container = new QTMediaContainer("file", 0, 0, 0);
		container.setMoovAtom(moov);
		container.setFragmented(true);
		run(container.getFragmentTrakData(1), 3000, new int[] { 100, 50, 60 }, 1000, true);
		run(container.getFragmentTrakData(2), 1024, new int[] { 10, 11, 12 }, 2000, false);
		container.flush();
		// 3 samples of 3000 at 90 kHz, i.e. 100 ms.
		assertEquals(9000, video.getMdiaAtom().getDuration());

		H264Cursor cursor = new H264Cursor(video, audio, null);
		assertEquals(3, cursor.getVideoSampleCount());
		assertEquals(1, cursor.getVideoKeyFrameCount());
		int[] types = new int[6];
		long[] times = new long[6];
		long[] locs = new long[6];
		for (int i = 0; i < 6; i++)
		{
			types[i] = cursor.getCurrentType();
			times[i] = cursor.getTimeMillis();
			locs[i] = cursor.getFileLoc();
			// Step 1 is video sample 0, the only sync sample. Step 3 is video sample 1.
			if (i == 1)
				assertTrue(cursor.isKeyFrame());
			if (i == 3)
				assertFalse(cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		// Types 8 (audio) and 9 (video) interleave by time. Video steps are 3000/90000 s (0, 33,
		// 66 ms) and audio steps are 1024/44100 s (0, 23, 46 ms). At 0 the audio sample comes
		// first.
		assertEquals("[8, 9, 8, 9, 8, 9]", java.util.Arrays.toString(types));
		assertEquals("[0, 0, 23, 33, 46, 66]", java.util.Arrays.toString(times));
		assertEquals("[2000, 1000, 2010, 1100, 2021, 1150]", java.util.Arrays.toString(locs));

		// seeking: the video sample at 50 ms is sample 1, whose key frame is sample 0
		long sample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(50));
		assertEquals(1, sample);
		assertEquals(0, cursor.videoFindKeySample(sample, 1));
	}
}
