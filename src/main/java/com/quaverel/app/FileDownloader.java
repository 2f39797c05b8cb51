/*
 * Downloads one URI to a file on the service's worker thread, streaming into a .part file beside
 * the target and moving it into place only once the whole body has arrived. Each stage is reported
 * by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR. Each broadcast carries the
 * request's URI, target path and cache filename, so receivers can match it to their item.
 */
package com.quaverel.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class FileDownloader extends IntentService {

	public FileDownloader() {

		super("FileDownloader");

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {

			return;

		} //if (no intent)

		String fromUri = intent.getStringExtra("com.quaverel.app.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.quaverel.app.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.quaverel.app.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quaverel.app.extra.UNACCEPTABLE_MIME_TYPES");
		// Same name that CacheItem.setPath records as tempPath, so the cache and the downloader
		// agree on the partial file.
		File tempFile = new File(toPath + CacheItem.TEMP_SUFFIX);

		send(createBroadcast(intent, "DOWNLOADING"));

		try {

			URLConnection connection = new URL(fromUri).openConnection();

			// Request headers must be set before the connection is made, which the status or
			// content-type query below triggers.
			if (acceptHeader != null) {

				connection.setRequestProperty("Accept", acceptHeader);

			} //if (accept header present)

			// Non-HTTP connections skip the status check; for HTTP, any 4xx or 5xx fails the
			// download.
			if (connection instanceof HttpURLConnection) {

				int code = ((HttpURLConnection) connection).getResponseCode();

				if (code >= 400) {

					throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage());

				} //if (error status)

			} //if (http)

			String contentType = connection.getContentType();

			// Compares the bare media type, so Audio/MPEG; charset=x is checked as audio/mpeg, and
			// list entries need to be lowercase to match.
			if ((contentType != null) && (unacceptable != null) && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {

				throw new IOException("Unacceptable content type " + contentType);

			} //if (unacceptable content type)

			long totalBytes = connection.getContentLengthLong();
			// Reports about every tenth of the body, but no more often than every 64 KiB. A body
			// of 10,000,000 bytes gives a step of 1,000,000, while 200,000 bytes gives 65,536. An
			// unknown length of -1 gives 65,536 and never equals progressBytes, so no final report
			// is forced.
			long step = Math.max(totalBytes / 10, 65536);
			long progressBytes = 0;
			long reportedBytes = 0;
			byte[] buffer = new byte[8192];

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {

				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {

					out.write(buffer, 0, count);
					progressBytes += count;

					if ((progressBytes - reportedBytes >= step) || (progressBytes == totalBytes)) {

						reportedBytes = progressBytes;
						Intent progress = createBroadcast(intent, "PROGRESS");
						progress.putExtra("com.quaverel.app.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.quaverel.app.extra.TOTAL_BYTES", totalBytes);
						send(progress);

					} //if (enough new bytes to report)

				} //for (each block)

			} //try (streams)

			File file = new File(toPath);

			// If the plain rename fails, an existing target is deleted and the rename is tried
			// once more; if either fails, the download is an error.
			if (!tempFile.renameTo(file) && !(file.delete() && tempFile.renameTo(file))) {

				throw new IOException("Unable to move " + tempFile + " to " + file);

			} //if (not moved)

			Intent downloaded = createBroadcast(intent, "DOWNLOADED");
			downloaded.putExtra("com.quaverel.app.extra.AUTOPLAY", intent.getBooleanExtra("com.quaverel.app.extra.AUTOPLAY", false));
			downloaded.putExtra("com.quaverel.app.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.quaverel.app.extra.AUTOPLAY_INTENT"));
			send(downloaded);

		} catch (IOException x) {

			// Leaves no partial file behind, whatever stage failed.
			tempFile.delete();
			Intent error = createBroadcast(intent, "ERROR");
			error.putExtra("com.quaverel.app.extra.ERROR_MESSAGE", x.toString());
			send(error);

		} //try/catch

	} //onHandleIntent()

	private static Intent createBroadcast(Intent request, String name) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FROM_URI", request.getStringExtra("com.quaverel.app.extra.FROM_URI"));
		intent.putExtra("com.quaverel.app.extra.TO_PATH", request.getStringExtra("com.quaverel.app.extra.TO_PATH"));
		intent.putExtra("com.quaverel.app.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.quaverel.app.extra.AUDIO_CACHE_FILENAME"));
		return intent;

	} //createBroadcast()

	private void send(Intent intent) {

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	} //send()

} //class FileDownloader
