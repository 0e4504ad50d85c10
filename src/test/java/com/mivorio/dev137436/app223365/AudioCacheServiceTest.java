/*
 * Runs AudioCacheService under Robolectric against a ServiceRunner that serves three HTTP paths
 * and collects the service's broadcasts by action. Each test starts the service with an action
 * intent and waits for the matching broadcast. It then checks the file on disk and the entry's
 * CacheState through the returned service instance. The cases cover a download, a repeat download
 * and a delete, a cancel mid-download, an HTML answer, and a save followed by a load into a fresh
 * instance.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev137436.app223365.";
	private final byte[] audio = new byte[100 * 1024];
	private ServiceRunner runner;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Byte i holds i modulo 256, so the byte-for-byte compare after the download catches a
		// truncated or shifted copy.
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
		// The runner is given every broadcast action the tests await.
		runner = new ServiceRunner(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
				P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR",
				P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
		runner.serve("/audio/track1.mp3", "audio/mpeg", audio, 0);
		runner.serve("/slow/track2.mp3", "audio/mpeg", audio, 50);
		// An HTML content type under an .mp3 path makes the service reject the answer, as
		// htmlAnswerIsAnError expects.
		runner.serve("/page.mp3", "text/html; charset=utf-8", "<html>login</html>".getBytes(), 0);
	}

	@After
	public void tearDown() {
		runner.stop();
	}

	/**
	 * Every command carries its URI in the FROM_URI extra, and the asserts query the returned
	 * service.
	 */
	private AudioCacheService send(String action, String uri) throws Exception {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, runner.app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		return runner.start(intent);
	}

	@Test
	public void downloadIsCachedThenAlreadyInCacheThenDeleted() throws Exception {
		String url = runner.url("/audio/track1.mp3");
		AudioCacheService service = send("DOWNLOAD", url);
		Intent downloaded = runner.await(P + "AudioCache.broadcast.DOWNLOADED");
		File file = new File(service.getPath(url));
		assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		// The file sits directly in the cache folder, not in a subfolder.
		assertEquals(new File(service.getCachePath()), file.getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertEquals(CacheState.DOWNLOADED, service.getItem(url).getStatus());

		send("DOWNLOAD", url);
		// A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE with the same path.
		assertEquals(file.getPath(), runner.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));

		send("DELETE", url);
		assertEquals(url, runner.await(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void cancelDuringDownloadLeavesNoFile() throws Exception {
		String url = runner.url("/slow/track2.mp3");
		AudioCacheService service = send("DOWNLOAD", url);
		runner.await(P + "AudioCache.broadcast.DOWNLOADING");
		service.cancelDownload(url);
		// About one second of pumping and sleeping gives the download time to notice the cancel
		// and remove its partial file.
		for (int i = 0; i < 100; i++) {
			runner.pump();
			Thread.sleep(10);
		}
		assertFalse(new File(service.getPath(url)).exists());
		assertEquals(CacheState.CANCELLED, service.getStatus(url));
	}

	@Test
	public void htmlAnswerIsAnError() throws Exception {
		String url = runner.url("/page.mp3");
		AudioCacheService service = send("DOWNLOAD", url);
		Intent error = runner.await(P + "AudioCache.broadcast.ERROR");
		// The error broadcast names the URI under FILE, not FROM_URI.
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(CacheState.ERROR, service.getStatus(url));
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void savedCacheLoadsBackTheSameEntries() throws Exception {
		AudioCacheService first = send("START", null);
		first.setItem("http://a/1.mp3", 1234, CacheState.DOWNLOADED);
		first.setPath("http://a/1.mp3", "/x/1.mp3");
		first.setCached("http://a/1.mp3", true);
		// Setting a status on an unknown URI creates an uncached entry, which the load below
		// brings back as QUEUED.
		first.setStatus("http://a/2.mp3", CacheState.QUEUED);
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, runner.app, AudioCacheService.class);
		runner.start(save.putExtra(P + "extra.FILENAME", "Radio13116_cache.dat"));
		runner.await(P + "AudioCache.broadcast.SAVED");
		// Removing and destroying the first instance makes the next START create a new one, and
		// the next assert checks that its map is empty.
		runner.services.remove(AudioCacheService.class.getName()).destroy();

		AudioCacheService second = send("START", null);
		assertFalse(second.containsItem("http://a/1.mp3"));
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, runner.app, AudioCacheService.class);
		runner.start(load.putExtra(P + "extra.FILENAME", "Radio13116_cache.dat"));
		runner.await(P + "AudioCache.broadcast.LOADED");
		assertTrue(second.isCached("http://a/1.mp3"));
		assertEquals("/x/1.mp3", second.getPath("http://a/1.mp3"));
		assertEquals(CacheState.DOWNLOADED, second.getStatus("http://a/1.mp3"));
		assertEquals(CacheState.QUEUED, second.getStatus("http://a/2.mp3"));
		assertFalse(second.isCached("http://a/2.mp3"));
	}
}
