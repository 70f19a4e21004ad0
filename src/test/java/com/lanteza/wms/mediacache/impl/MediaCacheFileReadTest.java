package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import java.io.File;
import java.io.FileOutputStream;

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

	@Before
	public void setUp() throws Exception
	{
		File sourceDir = tmp.newFolder("source");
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
		storeItem.setMaxSize(100L * 1024 * 1024);
		MediaCacheStore store = new MediaCacheStore();
		storeItem.configureMediaCacheStore(store);
		store.initFolders();
		store.init();
		mediaCache.addStore(store);

		MediaCacheConfigSourceItem sourceItem = new MediaCacheConfigSourceItem();
		sourceItem.setName("files");
		sourceItem.setPrefix("files/");
		sourceItem.setBasePath(sourceDir.getPath() + File.separator);
		sourceItem.setBaseClass(MediaCacheItemFileImpl.class.getName());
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
}
