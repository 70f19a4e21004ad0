package com.lanteza.wms.util;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.publish.StreamPlaylistTest;

import org.junit.Test;

/**
 * A media list reader gets its reader item's properties before init (the SMIL reader builds its file reader there).
 */
public class MediaListUtilsTest
{
	// open only when the item's properties were there at init
	public static class PropertiesAtInitReader extends MediaListReaderBase
	{
		private WMSProperties props = null;
		private boolean open = false;

		@Override
		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String appendToStreamName, String mediaName, IHTTPStreamerSession httpSession)
		{
			super.init(appInstance, stream, basePath, appendToStreamName, mediaName, httpSession);
			open = props != null && props.getPropertyBoolean("ready", false);
		}

		public void open(String extension, String mediaName) {}
		public void close() {}
		public boolean isOpen() { return open; }
		public void setProperties(WMSProperties props) { this.props = props; }
		public String getPath() { return null; }
		public MediaList getMediaList() { return null; }
	}

	@Test
	public void propertiesReachReaderBeforeInit()
	{
		StreamPlaylistTest.Host host = new StreamPlaylistTest.Host(System.getProperty("java.io.tmpdir"));
		try
		{
			MediaReaderItem item = new MediaReaderItem("smil", PropertiesAtInitReader.class.getName());
			item.getProperties().setProperty("ready", Boolean.TRUE);
			host.mediaReaders.getMediaReaderDefs().put("smil", item);
			assertTrue(MediaListUtils.doesMediaListExist(host.appInstance, "list.smil", "smil", null));
		}
		finally
		{
			host.shutdown();
		}
	}
}
