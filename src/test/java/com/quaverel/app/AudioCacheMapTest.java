/*
 * Checks AudioCacheMap on its own, without a service: which item is evicted once capacity is
 * reached, taking in another map's items, and writing a map out and reading it back through
 * streams. Every map here is built with a null second argument and driven only through its public
 * calls.
 */
package com.quaverel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The cache map's rules that the service's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void theLeastRecentlyUsedItemGoesFirst() {

		// With capacity 2, reading a after a and b are queued makes b the least recently used, so
		// adding c evicts b and keeps a.
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setStatus("b", CacheItem.Status.QUEUED);
		map.getItem("a");
		map.setStatus("c", CacheItem.Status.QUEUED);

		assertTrue(map.containsItem("a") && map.containsItem("c"));
		assertFalse(map.containsItem("b"));

	} //theLeastRecentlyUsedItemGoesFirst()

	@Test
	public void mergeTakesInTheOtherItemsAndPathsStayUnique() {

		AudioCacheMap map = new AudioCacheMap(10, null);
		// Both paths come from createPath on the first map and share the name song.mp3, so after
		// the merge the test expects them to differ and the merged one to sit under this map's
		// directory.
		map.setPath("http://one.example/x/song.mp3", map.createPath("http://one.example/x/song.mp3"));
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setPath("http://two.example/y/song.mp3", map.createPath("http://two.example/y/song.mp3"));
		other.setDownloaded("http://two.example/y/song.mp3", true);
		map.merge(other);

		assertTrue(map.isCached("http://two.example/y/song.mp3"));
		assertNotEquals(map.getPath("http://one.example/x/song.mp3"), map.getPath("http://two.example/y/song.mp3"));
		assertTrue(map.getPath("http://two.example/y/song.mp3").startsWith(map.getDirectory()));

	} //mergeTakesInTheOtherItemsAndPathsStayUnique()

	@Test
	public void theStreamKeepsEveryItem() throws IOException {

		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath("a", "/music/a.mp3");
		map.setDownloaded("a", true);
		map.setStatus("a", CacheItem.Status.DOWNLOADED);
		map.setStatus("b", CacheItem.Status.ERROR);
		// The map goes to memory and into a fresh map, so the path, the downloaded flag and each
		// status must survive the bytes, including b, which has only a status.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));

		assertEquals("/music/a.mp3", read.getPath("a"));
		assertTrue(read.isCached("a"));
		assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("a").status);
		assertEquals(CacheItem.Status.ERROR, read.getItem("b").status);

		// Bytes that were never written by a cache map must make read throw IOException.
		assertThrows(IOException.class, () -> read.read(new ByteArrayInputStream("not a cache".getBytes())));

	} //theStreamKeepsEveryItem()

}
