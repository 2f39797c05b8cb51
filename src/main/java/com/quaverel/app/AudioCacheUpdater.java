/*
 * Marks one key as downloaded in a cache file and saves the file, handling only the SET_DOWNLOADED
 * action. It updates the cache registered under the AUDIO_CACHE_FILENAME extra. When none is
 * registered, it uses a private map read from that file, starting empty if the file doesn't exist
 * yet. The result is a local broadcast ending in SAVED, which passes on the path and the autoplay
 * extras, or in ERROR.
 */
package com.quaverel.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {

		super("AudioCacheUpdater");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if ((intent == null) || !"com.quaverel.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {

			return;

		} //if (no known action)

		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());

		String filename = intent.getStringExtra("com.quaverel.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.quaverel.app.extra.KEY");
		String path = intent.getStringExtra("com.quaverel.app.extra.PATH");

		Intent out = new Intent();
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra("com.quaverel.app.extra.KEY", key);

		try {

			AudioCacheMap cache = AudioCacheService.findCache(filename);

			if (cache == null) {

				// This map isn't registered and has no status listener, so the broadcast below is
				// the only notice of the change.
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

				try (InputStream in = openFileInput(filename)) {

					cache.read(in);

				} catch (FileNotFoundException x) {

					//Start a new cache file.

				} //try/catch

			} //if (cache not registered)

			// Status is set last, so a listener of a registered cache already sees the path and
			// downloaded in place when it hears DOWNLOADED.
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);

			// Rewrites the whole map, not just this key.
			try (OutputStream stream = openFileOutput(filename, Context.MODE_PRIVATE)) {

				cache.write(stream);

			} //try (stream)

			out.setAction("com.quaverel.app.AudioCacheUpdater.broadcast.SAVED");
			out.putExtra("com.quaverel.app.extra.PATH", path);
			out.putExtra("com.quaverel.app.extra.AUTOPLAY", intent.getBooleanExtra("com.quaverel.app.extra.AUTOPLAY", false));
			out.putExtra("com.quaverel.app.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.quaverel.app.extra.AUTOPLAY_INTENT"));

		} catch (IOException x) {

			out.setAction("com.quaverel.app.AudioCacheUpdater.broadcast.ERROR");

		} //try/catch

		LocalBroadcastManager.getInstance(this).sendBroadcast(out);

	} //onHandleIntent()

} //class AudioCacheUpdater
