/*
 * Robolectric tests that drive AudioCacheService through its intents and methods against a
 * loopback HTTP server. They check the local broadcasts, the files in its cache directory and its
 * cache maps. Each test gets a fresh CacheTestSupport, which runs the services the code under test
 * starts and records broadcasts, and await pumps the main looper while it waits. Most tests
 * install their cache with useCache, so no load from disk is needed. tearDown stops the server and
 * destroys every service.
 */
package com.prilato.dragonball;

import static com.prilato.dragonball.CacheTestSupport.CACHE;
import static com.prilato.dragonball.CacheTestSupport.DOWNLOADER;
import static com.prilato.dragonball.CacheTestSupport.EXTRA;
import static com.prilato.dragonball.CacheTestSupport.action;
import static com.prilato.dragonball.CacheTestSupport.useCache;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private CacheTestSupport t;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// A new support object per test gives each test its own server port, broadcast record and
		// start ids.
		t = new CacheTestSupport();
		service = t.service();
	}

	@After
	public void tearDown()
	{
		t.stop();
	}

	@Test
	public void downloadStoresServedBytesThenReportsAlreadyInCache() throws Exception
	{
		String url = t.url("/song.mp3");
		// Registering the cache under a name lets the later overwrite download end with a SAVED
		// broadcast naming it.
		useCache(service, "download.cache", new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
		t.start(service, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));

		// The cache chooses TO_PATH. The test reads it from DOWNLOADED and checks that DOWNLOADING
		// carried the same path.
		String path = t.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertEquals(path, t.find(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		// progressText is captured when a FileDownloader PROGRESS arrives, so this shows that the
		// notification named the file during the download.
		assertEquals("song.mp3", String.valueOf(t.progressText));
		assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
		assertArrayEquals(CacheTestSupport.AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		// The status broadcasts for this URL must be exactly these three, in this order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), t.statuses(url));

		// A second request for a cached URL is answered with ALREADY_IN_CACHE at the same path,
		// and the service leaves the foreground.
		t.start(service, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		assertEquals(path, t.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// once no save runs, the next download that ends saves the cache again.
		t.waitUntil(() -> "".equals(ReflectionHelpers.getField(service, "savingFileName")), "no save running");
		// Clearing the record means the next awaits see only broadcasts from the overwrite
		// download.
		t.received.clear();
		t.start(service, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
		t.await(CACHE + "broadcast.DOWNLOADED");
		assertEquals("download.cache", t.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void cancelDownloadStopsASlowDownloadAndLeavesNoFile()
	{
		String url = t.url("/slow.mp3");
		t.start(service, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		String path = t.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");

		// cancelDownload is called directly while the slow body is still streaming.
		service.cancelDownload(url);

		// The reply awaited is FileDownloader's own CANCELLED, which is recorded because listen
		// adds that action to its filter.
		t.await(DOWNLOADER + "CANCELLED");
		// The server never reached its last chunk, which shows the download really stopped early.
		assertFalse(t.slowBodySent);
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		File file = cachedFile("song.mp3");
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		// A path plus a true flag is how these tests mark an item as cached, as cacheWith also
		// does.
		map.setItemPath("k", file.getPath());
		map.setItemFlag("k", true);
		useCache(service, "delete.cache", map);

		t.start(service, action("DELETE").putExtra(EXTRA + "FROM_URI", "k"));

		Intent deleted = t.await(CACHE + "broadcast.DELETED");
		assertEquals("k", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("k"));
	}

	@Test
	public void failuresAreReportedAsErrors() throws Exception
	{
		// an HTML page in place of audio is refused and leaves no file; so does a missing URL.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"})
		{
			t.received.clear();
			t.start(service, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", t.url(path)));
			t.await(CACHE + "broadcast.ERROR");
			assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(t.url(path)).status);
			// list() counts every entry. The folder case below is set up only after this loop, so
			// the directory is still empty here.
			assertEquals(0, new File(service.getCacheDirectory()).list().length);
		}

		t.received.clear();
		// A missing cache file also gives ERROR, with an empty FILE extra.
		t.start(service, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
		assertEquals("", t.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));

		// a non-empty folder in place of the cached file cannot be deleted.
		File folder = cachedFile("folder/inside.mp3").getParentFile();
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		// The item's path points at a folder that still holds inside.mp3.
		map.setItemPath("k", folder.getPath());
		map.setItemFlag("k", true);
		useCache(service, "undeletable.cache", map);
		t.received.clear();
		t.start(service, action("DELETE").putExtra(EXTRA + "FROM_URI", "k"));
		Intent error = t.await(CACHE + "broadcast.ERROR");
		assertEquals("k", error.getStringExtra(EXTRA + "FILE"));
		// The message must equal unable_to_delete_file formatted with the folder path.
		assertEquals(t.app.getString(R.string.unable_to_delete_file, folder.getPath()),
			error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(folder.exists());
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception
	{
		useCache(service, "saved.cache", cacheWith("k", "/cache/song.mp3"));
		t.start(service, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
		assertEquals("saved.cache", t.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		t.destroy(service);

		// a new process starts with an empty registry, so the new service reads the file.
		AudioCacheService.registerCacheMap("saved.cache", null);
		AudioCacheService loaded = t.service();
		// Setting the current file is enough to start the read, and LOADED confirms it finished.
		loaded.setCurrentFile("saved.cache");

		assertEquals("saved.cache", t.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(loaded.isCached("k"));
		assertEquals("/cache/song.mp3", loaded.getFilePath("k"));
	}

	@Test
	public void setCurrentFileToAnotherNameSavesTheOldCache() throws Exception
	{
		useCache(service, "old.cache", cacheWith("k", "/cache/song.mp3"));

		// Switching to another name must save the old map to old.cache and leave the service
		// without the old item.
		service.setCurrentFile("new.cache");

		assertEquals("old.cache", t.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// AudioCacheLoader.read reads the file from storage, which shows that the save wrote it.
		assertTrue(AudioCacheLoader.read(t.app, "old.cache").isCached("k"));
		assertFalse(service.hasItem("k"));
	}

	@Test
	public void preloadFileMergesTheOtherCacheAndDeletesItsFile() throws Exception
	{
		AudioCacheSaver.write(t.app, "other.cache", cacheWith("other", "/cache/other.mp3"));
		useCache(service, "main.cache", cacheWith("main", "/cache/main.mp3"));

		// The preloaded items join the current map, which keeps its own item, and the other file
		// is then removed.
		service.preloadFile("other.cache");

		assertEquals("other.cache", t.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("other"));
		assertTrue(service.isCached("main"));
		// The deletion can happen after LOADED, so the test polls for it instead of checking once.
		t.waitUntil(() -> !t.app.getFileStreamPath("other.cache").exists(), "other.cache deleted");
	}

	@Test
	public void downloadedReplyForAnotherCacheIsWrittenIntoThatCache() throws Exception
	{
		useCache(service, "current.cache", new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));

		// A DOWNLOADED reply is sent as if from FileDownloader, naming another cache file in
		// AUDIO_CACHE_FILENAME.
		LocalBroadcastManager.getInstance(t.app).sendBroadcast(
			new Intent(DOWNLOADER + "DOWNLOADED")
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache")
				.putExtra(EXTRA + "FROM_URI", "k")
				.putExtra(EXTRA + "TO_PATH", "/cache/song.mp3"));

		assertEquals("k", t.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap elsewhere = AudioCacheLoader.read(t.app, "elsewhere.cache");
		assertTrue(elsewhere.isCached("k"));
		assertEquals("/cache/song.mp3", elsewhere.getFilePath("k"));
		// The item is written to elsewhere.cache on storage, not into the current map.
		assertFalse(service.hasItem("k"));
	}

	@Test
	public void mapPastItsSizeDeletesTheOldestItemsFile() throws Exception
	{
		// With a map of size 2, setting three paths must evict the first key.
		AudioCacheMap map = new AudioCacheMap(2, null);
		useCache(service, "small.cache", map);
		File[] files = {cachedFile("1.mp3"), cachedFile("2.mp3"), cachedFile("3.mp3")};

		for (int i = 0; i < files.length; i++)
		{
			map.setItemPath("k" + i, files[i].getPath());
		}

		// The eviction is triggered by setItemPath alone, with no intent. It is reported as
		// DELETED for k0, and only k0's file is removed.
		Intent deleted = t.await(CACHE + "broadcast.DELETED");
		assertEquals("k0", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(files[0].getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(files[0].exists());
		assertTrue(files[1].exists() && files[2].exists());
		assertFalse(service.hasItem("k0"));
	}

	/**
	 * Writes AUDIO to a file under the cache directory, creating any parent folders first.
	 */
	private File cachedFile(String name) throws Exception
	{
		File file = new File(service.getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), CacheTestSupport.AUDIO);
		return file;
	}

	/**
	 * A new map of the default size holding one item that is marked cached.
	 */
	private static AudioCacheMap cacheWith(String key, String path)
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		map.setItemPath(key, path);
		map.setItemFlag(key, true);
		return map;
	}
}
