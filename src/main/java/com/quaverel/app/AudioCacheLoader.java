/*
 * Loads a saved audio cache from the app-private file named by the FILENAME extra and hands the
 * filled AudioCacheMap to AudioCacheService.registerCache. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, and it carries the filename and
 * the caller's MERGE_AND_DELETE flag back.
 */
package com.quaverel.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {

			return;

		} //if (no intent)

		String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");
		String result = "LOADED";

		try (InputStream in = openFileInput(filename)) {

			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cache.read(in);
			// Reached only when read succeeded; bad JSON becomes an IOException inside read, so a
			// broken file yields ERROR and registers nothing.
			AudioCacheService.registerCache(filename, cache);

		} catch (FileNotFoundException x) {

			result = "FILE_NOT_FOUND";

		} catch (IOException x) {

			result = "ERROR";

		} //try/catch

		Intent out = new Intent();
		out.setAction("com.quaverel.app.AudioCacheLoader.broadcast." + result);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra("com.quaverel.app.extra.FILENAME", filename);
		out.putExtra("com.quaverel.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.quaverel.app.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(out);

	} //onHandleIntent()

} //class AudioCacheLoader
