package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The file player's cursor and write control: an interrupt ends only a write pass that is running, a codec
 * config is sent again only when it changes, and the video filter passes the selected frame types.
 */
public class PlaylistCursorTest
{
	@Test
	public void interruptEndsRunningPassOnly()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// Set while no pass is running, the interrupt does not carry into the next pass.
		cursor.setInterruptPlay();
		cursor.enterReader();
		assertFalse(cursor.isBreakLoop());
		// Inside enterReader and leaveReader the interrupt breaks the loop; leaveReader clears it.
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigComparedWithLastSent()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		// False means the config differs from the last one sent and is stored; true means it
		// matches.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		// Forgets the last config, so the same one counts as new again.
		cursor.resetSampleDesc();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
	}

	@Test
	public void videoFilterSelectsFrameTypes()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setVideoFilter(1);	// key frames only
		// FLV video byte: high nibble is the frame type (1 key, 2 inter, 3 disposable inter), low
		// nibble the codec.
		assertTrue(control.testVideoFrame(0x17));
		assertFalse(control.testVideoFrame(0x27));
		// 7 passes all three frame types.
		control.setVideoFilter(7);
		assertTrue(control.testVideoFrame(0x27));
		assertTrue(control.testVideoFrame(0x37));
	}
}
