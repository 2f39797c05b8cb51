/*
 * Drives AudioCacheService as the app joins it: intents go through Launch.start, work runs until
 * Launch.runUntilQuiet finds the app quiet, and a bound instance takes direct calls. A local HTTP
 * server on a free port serves the downloads, and the service's local broadcasts, recorded by
 * Launch, are what most assertions check. Cache files are written and read in the app's private
 * storage with AudioCacheMap, so a test can see what the service saved or will load.
 */
package com.quaverel.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache's jobs, through AudioCacheService as the app joins it: started by intents and bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Every non-HTML response body is these 200000 bytes of value 7, so a downloaded file can be
	 * compared byte for byte.
	 */
	private static final byte[] AUDIO = new byte[200000];

	private Application app;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Counts the requests the server has answered, so a test can show a cached url was not fetched
	 * again.
	 */
	private int requests;

	@Before
	public void setUp() throws Exception {

		Arrays.fill(AUDIO, (byte) 7);
		// host() clears Launch's recorded broadcasts and live services, so each test starts with
		// none.
		app = Launch.host();
		// Port 0 lets the system pick a free port, which url() reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {

			requests++;
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html get an HTML body typed text/html, and paths starting with
			// /missing get status 404; these give the failing-download test its two cases.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();

		});
		server.start();
		// START creates the service through Launch, so the instance bound below is one Launch
		// tracks and tearDown destroys.
		Launch.start(cacheIntent("START"));
		service = ((ServiceBinder<AudioCacheService>) Launch.live.get(AudioCacheService.class).get().onBind(new Intent())).getService();

	} //setUp()

	@After
	public void tearDown() {

		server.stop(0);

		// The keys are copied first because stop removes entries from Launch.live.
		for (Class<?> serviceClass : new ArrayList<Class<?>>(Launch.live.keySet())) {

			Launch.stop(serviceClass);

		} //for (each live service)

	} //tearDown()

	private String url(String path) {

		return "http://127.0.0.1:" + server.getAddress().getPort() + path;

	} //url()

	private Intent cacheIntent(String action) {

		return new Intent(app, AudioCacheService.class).setAction("com.quaverel.app.AudioCache.action." + action);

	} //cacheIntent()

	private void run(String action, String extra, String value) throws Exception {

		// For example run("DOWNLOAD", "FROM_URI", u) sends the url under the FROM_URI extra, then
		// waits until the service and anything it started are done.
		Launch.start(cacheIntent(action).putExtra("com.quaverel.app.extra." + extra, value));
		Launch.runUntilQuiet();

	} //run()

	// The service's own broadcasts, as "NAME" or "STATUS_CHANGE STATUS".
	private List<String> cacheBroadcasts() {

		List<String> names = new ArrayList<String>();

		for (Intent intent : Launch.broadcasts) {

			// Other senders' actions, such as FileDownloader's, keep their full name after the
			// replace, and that is how the next check drops them.
			String name = intent.getAction().replace("com.quaverel.app.AudioCache.broadcast.", "");

			if (!name.equals(intent.getAction())) {

				// A STATUS_CHANGE carrying status DOWNLOADED is listed as "STATUS_CHANGE
				// DOWNLOADED".
				names.add(name.equals("STATUS_CHANGE") ? name + " " + intent.getStringExtra("com.quaverel.app.extra.STATUS") : name);

			} //if (the service's broadcast)

		} //for (each broadcast)

		return names;

	} //cacheBroadcasts()

	private Intent last(String name) {

		Intent found = null;

		// Every recorded broadcast is scanned, so the last one of that name wins; null is returned
		// when there is none.
		for (Intent intent : Launch.broadcasts) {

			if (intent.getAction().equals("com.quaverel.app.AudioCache.broadcast." + name)) {

				found = intent;

			} //if (same action)

		} //for (each broadcast)

		return found;

	} //last()

	private void writeCacheFile(String filename, String key) throws Exception {

		// A one-item map holding the key as READY, written as a cache file the service can later
		// load.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus(key, CacheItem.Status.READY);

		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {

			map.write(out);

		} //try (stream)

	} //writeCacheFile()

	private AudioCacheMap readCacheFile(String filename) throws Exception {

		AudioCacheMap map = new AudioCacheMap(10, null);

		try (InputStream in = app.openFileInput(filename)) {

			map.read(in);

		} //try (stream)

		return map;

	} //readCacheFile()

	@Test
	public void downloadFetchesANewUrlIntoTheCache() throws Exception {

		final List<Notification> shown = new ArrayList<Notification>();
		// Each FileDownloader PROGRESS broadcast captures the current download notification, so
		// the last one can be checked for the full byte count.
		IntentFilter filter = new IntentFilter("com.quaverel.app.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));

			} //onReceive()

		}, filter);

		run("DOWNLOAD", "FROM_URI", url("/a.mp3"));

		// Each status change comes before the broadcast of the same name, and DOWNLOADED comes
		// only after the download's status change.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), cacheBroadcasts());
		assertEquals(service.getPath(url("/a.mp3")), last("DOWNLOADED").getStringExtra("com.quaverel.app.extra.TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url("/a.mp3"))).toPath()));
		assertTrue(service.isCached(url("/a.mp3")));
		assertEquals(AUDIO.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
		// The service must have left the foreground once the download ended.
		assertTrue(shadowOf(service).isForegroundStopped());

	} //downloadFetchesANewUrlIntoTheCache()

	@Test
	public void downloadOfACachedUrlFetchesNothing() throws Exception {

		run("DOWNLOAD", "FROM_URI", url("/a.mp3"));
		Launch.broadcasts.clear();
		// Only the second download's broadcasts are checked: it must report READY and
		// ALREADY_IN_CACHE while the request count stays at 1.
		run("DOWNLOAD", "FROM_URI", url("/a.mp3"));

		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), cacheBroadcasts());
		assertEquals(1, requests);
		assertTrue(shadowOf(service).isForegroundStopped());

	} //downloadOfACachedUrlFetchesNothing()

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {

		// A 404 and an HTML page both count as failures, and each must leave the item in ERROR
		// with neither the final nor the temporary file on disk.
		for (String path : new String[] {"/missing.mp3", "/page.html"}) {

			Launch.broadcasts.clear();
			run("DOWNLOAD", "FROM_URI", url(path));

			assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
			assertTrue(cacheBroadcasts().contains("ERROR"));
			assertFalse(new File(service.getPath(url(path))).exists());
			assertFalse(new File(service.getTempPath(url(path))).exists());

		} //for (each failing download)

	} //failedDownloadsLeaveNoFile()

	@Test
	public void downloadEndingAfterACacheSwitchUpdatesTheOldFile() throws Exception {

		service.selectCache("first.cache", false);
		Launch.runUntilQuiet();
		// The download is started directly and the cache switched before anything runs, so it ends
		// after the switch; its result must go to first.cache and not to the newly selected cache.
		service.download(url("/a.mp3"));
		service.selectCache("second.cache", false);
		Launch.runUntilQuiet();

		assertTrue(readCacheFile("first.cache").isCached(url("/a.mp3")));
		assertFalse(service.isCached(url("/a.mp3")));
		assertEquals(url("/a.mp3"), last("DOWNLOADED").getStringExtra("com.quaverel.app.extra.FROM_URI"));

	} //downloadEndingAfterACacheSwitchUpdatesTheOldFile()

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {

		run("DOWNLOAD", "FROM_URI", url("/a.mp3"));
		String path = service.getPath(url("/a.mp3"));
		run("DELETE", "FROM_URI", url("/a.mp3"));

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url("/a.mp3")));
		// Deleting the file resets the item to READY instead of removing it.
		assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);
		assertEquals(url("/a.mp3"), last("DELETED").getStringExtra("com.quaverel.app.extra.FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra("com.quaverel.app.extra.TO_PATH"));

		// A file that is gone only has its flag cleared; an unknown url changes nothing.
		service.setFlag(url("/a.mp3"), true);
		Launch.broadcasts.clear();
		run("DELETE", "FROM_URI", url("/a.mp3"));
		run("DELETE", "FROM_URI", url("/unknown.mp3"));

		assertFalse(service.isCached(url("/a.mp3")));
		assertFalse(service.containsItem(url("/unknown.mp3")));
		// Neither of the two deletes may broadcast anything from the cache.
		assertEquals(new ArrayList<String>(), cacheBroadcasts());

	} //deleteRemovesTheDownloadedFile()

	@Test
	public void boundCallsChangeItemsAndBroadcastStatus() throws Exception {

		// Only setProgressStatus and setStatus add status broadcasts; setProgress and setFlag add
		// none, as the expected list of two shows.
		service.setProgressStatus("song", 40, CacheItem.Status.DOWNLOADING);
		service.setProgress("song", 50);
		service.setFlag("song", true);
		service.setStatus("song", CacheItem.Status.DOWNLOADED);
		Launch.runUntilQuiet();

		assertEquals(50, service.getItem("song").progress);
		assertTrue(service.isCached("song"));
		assertTrue(service.containsItem("song"));
		assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"), cacheBroadcasts());
		assertEquals("song", last("STATUS_CHANGE").getStringExtra("com.quaverel.app.extra.FILE"));

	} //boundCallsChangeItemsAndBroadcastStatus()

	@Test
	public void fullCacheDeletesItsOldestFile() throws Exception {

		run("DOWNLOAD", "FROM_URI", url("/a.mp3"));
		String path = service.getPath(url("/a.mp3"));

		// As many new items as the default cache size push the downloaded url out as least
		// recently used, and its eviction must delete its file and broadcast DELETED.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {

			service.setStatus("item" + i, CacheItem.Status.QUEUED);

		} //for (a full cache of newer items)

		Launch.runUntilQuiet();

		assertFalse(service.containsItem(url("/a.mp3")));
		assertFalse(new File(path).exists());
		assertEquals(path, last("DELETED").getStringExtra("com.quaverel.app.extra.TO_PATH"));

	} //fullCacheDeletesItsOldestFile()

	@Test
	public void saveCacheWritesEveryItem() throws Exception {

		service.setStatus("song", CacheItem.Status.QUEUED);
		run("SAVE_CACHE", "FILENAME", "saved.cache");

		assertEquals("saved.cache", last("SAVED").getStringExtra("com.quaverel.app.extra.FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, readCacheFile("saved.cache").getItem("song").status);

		// An unchanged cache is not written again.
		app.deleteFile("saved.cache");
		// With ONLY_IF_CHANGED and nothing changed since the last save, nothing is written, so the
		// deleted file stays gone.
		Launch.start(cacheIntent("SAVE_CACHE").putExtra("com.quaverel.app.extra.FILENAME", "saved.cache").putExtra("com.quaverel.app.extra.ONLY_IF_CHANGED", true));
		Launch.runUntilQuiet();

		assertFalse(app.getFileStreamPath("saved.cache").exists());

	} //saveCacheWritesEveryItem()

	@Test
	public void selectCacheReadsASavedFile() throws Exception {

		writeCacheFile("select.cache", "old");
		service.selectCache("select.cache", true);
		// The item added before the work runs must survive beside the loaded one, so the file's
		// items are taken in without replacing it.
		service.setStatus("new", CacheItem.Status.QUEUED);
		Launch.runUntilQuiet();

		assertEquals("select.cache", last("LOADED").getStringExtra("com.quaverel.app.extra.FILENAME"));
		assertTrue(service.containsItem("old") && service.containsItem("new"));

		// A file never saved leaves the new empty cache current.
		service.selectCache("never.cache", true);
		Launch.runUntilQuiet();

		assertTrue(cacheBroadcasts().contains("ERROR"));
		assertFalse(service.containsItem("old") || service.containsItem("new"));

	} //selectCacheReadsASavedFile()

	@Test
	public void loadCacheRereadsTheCurrentFileOrKeepsAnother() throws Exception {

		writeCacheFile("current.cache", "old");
		service.selectCache("current.cache", false);
		Launch.runUntilQuiet();
		service.setStatus("new", CacheItem.Status.QUEUED);
		writeCacheFile("current.cache", "other");
		writeCacheFile("later.cache", "later");
		// An empty FILENAME rereads the currently selected file, joining its new item with the one
		// added in memory.
		run("LOAD_CACHE", "FILENAME", "");

		assertTrue(service.containsItem("other") && service.containsItem("new"));

		// Naming another file loads it into a cache that findCache returns, while the current
		// cache is left without its items.
		run("LOAD_CACHE", "FILENAME", "later.cache");

		assertFalse(service.containsItem("later"));
		assertTrue(AudioCacheService.findCache("later.cache").containsItem("later"));

	} //loadCacheRereadsTheCurrentFileOrKeepsAnother()

	@Test
	public void mergeAndDeleteTakesInAFile() throws Exception {

		writeCacheFile("merge.cache", "old");
		service.setStatus("new", CacheItem.Status.QUEUED);
		// The intent goes to AudioCacheLoader directly; MERGE_AND_DELETE must fold merge.cache
		// into the current cache, delete the file and leave findCache without an entry for it.
		Launch.start(new Intent(app, AudioCacheLoader.class).putExtra("com.quaverel.app.extra.FILENAME", "merge.cache").putExtra("com.quaverel.app.extra.MERGE_AND_DELETE", true));
		Launch.runUntilQuiet();

		assertEquals("merge.cache", last("LOADED").getStringExtra("com.quaverel.app.extra.FILENAME"));
		assertTrue(service.containsItem("old") && service.containsItem("new"));
		assertFalse(app.getFileStreamPath("merge.cache").exists());
		assertNull(AudioCacheService.findCache("merge.cache"));

	} //mergeAndDeleteTakesInAFile()

	@Test
	public void destroySavesAChangedCache() throws Exception {

		service.selectCache("destroy.cache", false);
		Launch.runUntilQuiet();
		service.setStatus("song", CacheItem.Status.QUEUED);
		// Stopping the service destroys it, and destruction must write the changed cache to its
		// selected file.
		Launch.stop(AudioCacheService.class);
		Launch.runUntilQuiet();

		assertTrue(readCacheFile("destroy.cache").containsItem("song"));

	} //destroySavesAChangedCache()

}
