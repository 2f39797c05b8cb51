/*
 * Tracks per-key download state for cached audio as a least-recently-used map bounded by maxSize.
 * Going past that size drops the oldest entry and deletes its file in the background, reporting
 * the result to mapListener. Synchronized setters create missing items on demand and report status
 * changes to statusListener. The whole map round-trips through a JSON array via write and read.
 */
package com.quaverel.app;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap {

	public interface CacheMapListener {

		void onFileDelete(String key, String path, boolean success);

	} //interface CacheMapListener

	/**
	 * With maxSize 0, any item put here is evicted as soon as it lands.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are read once into a local, so a concurrent clear can't fall between the null
	 * check and the call.
	 */
	volatile AudioCacheListener.StatusListener statusListener;
	volatile CacheMapListener mapListener;

	private final int maxSize;

	//In access order: the least recently used item comes first.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

		// Runs after each put: with maxSize 2 holding a then b, getting a and then putting c
		// evicts b and deletes its file.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

			if (size() <= maxSize) {

				return false;

			} //if (room left)

			deleteFile(eldest.getKey(), eldest.getValue().path);
			return true;

		} //removeEldestEntry()

	}; //items

	public AudioCacheMap(int maxSize, CacheMapListener mapListener) {

		this.maxSize = maxSize;
		this.mapListener = mapListener;

	}

	/**
	 * Items without a path are skipped; the listener hears of the deletion later, from the
	 * AsyncTask's completion.
	 */
	private void deleteFile(final String key, final String path) {

		if ((path == null) || (path.length() <= 0)) {

			return;

		} //if (no file)

		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

			@Override
			public void onDelete(boolean success) {

				CacheMapListener listener = mapListener;

				if (listener != null) {

					listener.onFileDelete(key, path, success);

				} //if (listener present)

			} //onDelete()

		}).execute(path);

	} //deleteFile()

	/**
	 * Unsynchronized itself; every caller already holds the map's lock.
	 */
	private CacheItem obtainItem(String key) {

		CacheItem item = items.get(key);

		if (item == null) {

			item = new CacheItem();
			items.put(key, item);

		} //if (new key)

		return item;

	} //obtainItem()

	synchronized boolean containsItem(String key) {

		return items.containsKey(key);

	} //containsItem()

	synchronized boolean isCached(String key) {

		CacheItem item = items.get(key);
		return (item != null) && item.downloaded;

	} //isCached()

	/**
	 * A missing key yields a fresh detached item, so callers never get null, but writes to that
	 * item are lost.
	 */
	synchronized CacheItem getItem(String key) {

		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();

	} //getItem()

	synchronized String getPath(String key) {

		return getItem(key).path;

	} //getPath()

	synchronized String getTempPath(String key) {

		return getItem(key).tempPath;

	} //getTempPath()

	synchronized void setPath(String key, String path) {

		CacheItem item = obtainItem(key);
		item.path = path;
		item.tempPath = path + CacheItem.TEMP_SUFFIX;

	} //setPath()

	String getDirectory() {

		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();

	} //getDirectory()

	/**
	 * Only proposes a free path and doesn't claim it. A key ending in song.mp3 gets
	 * AudioCache/song.mp3, then 1_song.mp3, 2_song.mp3 and so on while another key holds the name.
	 */
	synchronized String createPath(String key) {

		String name = Uri.parse(key).getLastPathSegment();

		if ((name == null) || (name.length() <= 0)) {

			name = "audio";

		} //if (no name in the url)

		String path = new File(getDirectory(), name).getAbsolutePath();

		for (int i = 1; isPathUsed(key, path); i++) {

			path = new File(getDirectory(), i + "_" + name).getAbsolutePath();

		} //for (each taken path)

		return path;

	} //createPath()

	private boolean isPathUsed(String key, String path) {

		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

			if (path.equals(entry.getValue().path) && !entry.getKey().equals(key)) {

				return true;

			} //if (another item has the path)

		} //for (each item)

		return false;

	} //isPathUsed()

	/**
	 * The listener runs only on a real change, and with this map's lock held.
	 */
	synchronized void setStatus(String key, CacheItem.Status status) {

		CacheItem item = obtainItem(key);

		if (item.status != status) {

			item.status = status;
			AudioCacheListener.StatusListener listener = statusListener;

			if (listener != null) {

				listener.onStatusChange(key, status);

			} //if (listener present)

		} //if (status changed)

	} //setStatus()

	synchronized void setDownloaded(String key, boolean downloaded) {

		obtainItem(key).downloaded = downloaded;

	} //setDownloaded()

	synchronized void setProgress(String key, int progress) {

		obtainItem(key).progress = progress;

	} //setProgress()

	synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {

		setProgress(key, progress);
		setStatus(key, status);

	} //setProgressStatus()

	/**
	 * Snapshots the other map under its lock, then puts the copy here. Same keys are replaced, the
	 * copied items become the most recent, and overflow evicts as usual.
	 */
	synchronized void merge(AudioCacheMap other) {

		Map<String, CacheItem> otherItems;

		synchronized (other) {

			otherItems = new LinkedHashMap<String, CacheItem>(other.items);

		} //synchronized (other)

		items.putAll(otherItems);

	} //merge()

	/**
	 * Progress and tempPath aren't saved; entries go out least recently used first, so read
	 * rebuilds the same order.
	 */
	synchronized void write(OutputStream out) throws IOException {

		try {

			JSONArray array = new JSONArray();

			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("key", entry.getKey())
					.put("path", item.path)
					.put("downloaded", item.downloaded)
					.put("status", item.status.name()));

			} //for (each item)

			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();

		} catch (JSONException x) {

			throw new IOException(x);

		} //try/catch

	} //write()

	/**
	 * Reads the stream to its end without closing it. Items parsed before a bad entry stay, and an
	 * unknown status name is reported as IOException.
	 */
	synchronized void read(InputStream in) throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {

			bytes.write(buffer, 0, count);

		} //for (each block)

		try {

			JSONArray array = new JSONArray(bytes.toString("UTF-8"));

			for (int i = 0; i < array.length(); i++) {

				JSONObject object = array.getJSONObject(i);
				String key = object.getString("key");
				setPath(key, object.getString("path"));
				CacheItem item = obtainItem(key);
				item.downloaded = object.getBoolean("downloaded");
				item.status = CacheItem.Status.valueOf(object.getString("status"));

			} //for (each item)

		} catch (JSONException | IllegalArgumentException x) {

			throw new IOException(x);

		} //try/catch

	} //read()

} //class AudioCacheMap
