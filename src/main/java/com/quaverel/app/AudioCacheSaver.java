/*
 * Writes the AudioCacheMap registered under the FILENAME extra to the app-private file of that
 * name, replacing its content, while running in the foreground with a sync notification. A local
 * broadcast ending in SAVED or ERROR reports back with the filename. ERROR covers both a cache
 * that isn't registered and a failed write.
 */
package com.quaverel.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {

			return;

		} //if (no intent)

		// Goes foreground before any file work; write holds the map's lock, so setters on that
		// cache wait until saving ends.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());

		String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = "ERROR";

		if (cache != null) {

			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {

				cache.write(out);
				result = "SAVED";

			} catch (IOException x) {

				//Reported as an error.

			} //try/catch

		} //if (cache registered)

		Intent out = new Intent();
		out.setAction("com.quaverel.app.AudioCacheSaver.broadcast." + result);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra("com.quaverel.app.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(out);

	} //onHandleIntent()

} //class AudioCacheSaver
