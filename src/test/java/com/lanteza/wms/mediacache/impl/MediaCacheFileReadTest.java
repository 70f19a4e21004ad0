package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file source read through the media cache, set up from store and source configuration items
 * the way the media cache server listener does it.
 */
public class MediaCacheFileReadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaCache mediaCache;
	private byte[] content;
	private File sourceDir;

	@Before
	public void setUp() throws Exception
	{
		sourceDir = tmp.newFolder("source");
		// The i >> 8 term keeps the pattern from repeating every 256 bytes, so data read from a
		// wrong offset that is a multiple of 256 still shows up as a mismatch.
		content = new byte[300000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)(i * 31 + (i >> 8));
		FileOutputStream out = new FileOutputStream(new File(sourceDir, "sample.mp4"));
		out.write(content);
		out.close();

		mediaCache = new MediaCache();
		mediaCache.init();

		MediaCacheConfigStoreItem storeItem = new MediaCacheConfigStoreItem();
		storeItem.setPath(tmp.newFolder("store").getPath());
		// 100 MB is far larger than the 300000-byte source file.
		storeItem.setMaxSize(100L * 1024 * 1024);
		MediaCacheStore store = new MediaCacheStore();
		storeItem.configureMediaCacheStore(store);
		// Folders are created before init, and the store is added to the cache only after both.
		store.initFolders();
		store.init();
		mediaCache.addStore(store);

		MediaCacheConfigSourceItem sourceItem = new MediaCacheConfigSourceItem();
		sourceItem.setName("files");
		// Only media names starting with "files/" reach this source. Any other prefix gets no
		// reader.
		sourceItem.setPrefix("files/");
		sourceItem.setBasePath(sourceDir.getPath() + File.separator);
		sourceItem.setBaseClass(MediaCacheItemFileImpl.class.getName());
		// With 64 KiB blocks, the 300000-byte file spans five blocks: four full blocks and 37856
		// bytes.
		sourceItem.setDefaultBlockSize(64 * 1024);
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		sourceItem.configureMediaCacheSource(source);
		mediaCache.addSource("files", source);
	}

	@After
	public void tearDown()
	{
		mediaCache.shutdown();
	}

	/**
	 * Reads loop because read may return fewer bytes than asked, and 0 or less stops the loop. The
	 * assert fails if fewer than len bytes came back.
	 */
	private byte[] readAll(IMediaCacheReader reader, long pos, int len)
	{
		byte[] buf = new byte[len];
		reader.seek(pos);
		int got = 0;
		while (got < len)
		{
			int r = reader.read(buf, got, len - got);
			if (r <= 0)
				break;
			got += r;
		}
		assertEquals(len, got);
		return buf;
	}

	@Test
	public void readsFileThroughCache()
	{
		IMediaCacheReader reader = mediaCache.acquireReader("files/sample.mp4");
		assertNotNull(reader);
		assertEquals(content.length, reader.length());

		assertArrayEquals(content, readAll(reader, 0, content.length));

		// a second pass across a block boundary reads the same bytes
		byte[] part = readAll(reader, 65536 - 100, 1000);
		for (int i = 0; i < part.length; i++)
			assertEquals(content[65536 - 100 + i], part[i]);

		mediaCache.releaseReader(reader);
	}

	@Test
	public void mediaNameWithoutSourceGetsNoReader()
	{
		assertNull(mediaCache.acquireReader("other/sample.mp4"));
	}

	@Test
	public void missingSourceFileIsNotCreated()
	{
		// The reader is not used. The test only checks that asking for a missing name leaves no
		// file in the source folder.
		mediaCache.acquireReader("files/missing.mp4");
		assertFalse(new File(sourceDir, "missing.mp4").exists());
	}

	@Test
	public void filterReaderTakesApplicationFilters() throws Exception
	{
		WMSProperties appProperties = new WMSProperties();
		appProperties.put("", mediaCache); // the application's media cache property name is a hidden string
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getProperties", appProperties);
		List<MediaCacheSourceFilter> filters = new ArrayList<MediaCacheSourceFilter>();
		filters.add(new MediaCacheSourceFilter("fil*"));
		Map<String, Object> appInstance = new HashMap<String, Object>();
		appInstance.put("getApplication", HTTPStreamerTestKit.fake(IApplication.class, app));
		appInstance.put("getMediaCacheFilters", filters);

		MediaCacheRandomAccessReaderFilter reader = new MediaCacheRandomAccessReaderFilter();
		reader.init(HTTPStreamerTestKit.fake(IApplicationInstance.class, appInstance), null, "", "files/sample.mp4", "mp4");
		reader.open();
		assertEquals(content.length, reader.length());
		reader.close();
	}
}
