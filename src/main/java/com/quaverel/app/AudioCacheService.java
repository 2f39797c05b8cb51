/*
 * Keeps an in-memory map of audio items keyed by source URI and coordinates four worker services
 * through start intents and in-process broadcasts: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Commands arrive through onStartCommand or from bound
 * callers. A download starts FileDownloader and puts the service in the foreground. Nested
 * receivers turn worker results into item status changes and rebroadcast them under AudioCache
 * actions, and when the last counted download ends they save the map if it changed and leave the
 * foreground. The fields shared across these paths are the active map, currentFilename, the
 * pending URL set, the active download counter, the in-flight save and load names, and a static
 * filename-to-map registry. onCreate must run first, because it sets broadcastManager and
 * registers the receivers.
 */
package com.quaverel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the binder. Status changes are also forwarded to
 * one optional listener.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

	/**
	 * Given to every map this service creates and reattached to maps taken from the registry, so a
	 * file deleted by the map is reported. Success sends a DELETED broadcast with the key and
	 * path; failure sends an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {

		@Override
		public final void onFileDelete(String key, String path, boolean success) {

			if (success) {

				broadcastDeleted(key, path);
			} else {

				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

			} //if/else (success)
		} //onFileDelete()

	}; //mapListener

	/**
	 * Attached to the active map and called on every item status change. The timestamp is taken
	 * first, so needsSave() reports true from this point until a later save completes. The status
	 * goes out as the enum constant's name beside the item key, then to the bound listener if one
	 * is set.
	 */
	private StatusListener statusListener = new StatusListener() {

		@Override
		public final void onStatusChange(String key, CacheItem.Status status) {

			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.quaverel.app.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.quaverel.app.extra.STATUS", status.name());
			intent.putExtra("com.quaverel.app.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {

				listener.onStatusChange(key, status);

			} //if (listener present)


		} //onStatusChange()

	}; //statusListener

	/**
	 * Name of the file the active map belongs to. It is empty until selectCache sets it. Save and
	 * load commands fall back to it, and download results carrying a different name are treated as
	 * belonging to another map.
	 */
	String currentFilename = "";
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Built when the instance is created, which is why the size comes from a static method;
	 * onCreate builds it again if it was cleared or is the EMPTY sentinel.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/**
	 * A load deferred behind a running save. Each of the three saver outcomes starts it and then
	 * clears it.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Name of the save in progress. startSaver refuses a second save of the same name until a
	 * saver result for it arrives.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress. It blocks repeat loads of that name in the same way.
	 */
	private String loadingFilename;
	/**
	 * URLs whose download has started and not yet finished. It is null rather than empty when
	 * there are none, and addPending creates it again on demand.
	 */
	private Set<String> pendingDownloads;
	/**
	 * needsSave compares these two times. Both start at 0, so there is nothing to save until the
	 * first status change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * One count per showForeground call, decremented by each receiver branch that ends a counted
	 * download. When it falls to zero or below, it is reset to 0, the map is saved if needed and
	 * the notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Process-wide registry of maps by file name, created lazily as a ConcurrentHashMap and shared
	 * by every instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheListener.StatusListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static so the field initializer of cache can call it before the instance is fully built.
	 */
	static int getDefaultCacheSize() {

		return 1024;
	}

	/**
	 * Hands out the service itself so callers can use the public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		return true;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from API 26 on, and the builder posts to the "audio_cache"
		// id created here. The channel is low importance and hidden on the lock screen, with no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);

		} //if (api 26 or up)

		// Covers a map cleared by an earlier onDestroy, or the EMPTY sentinel left in the field.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {

			cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

		} //(no cache)

		// The constructor takes only the map listener, so the status listener has to be attached
		// separately.
		cache.statusListener = statusListener;

		// Each receiver is registered once and only while its field is null, which keeps a
		// repeated onCreate from registering duplicates. LocalBroadcastManager delivers only
		// broadcasts sent inside this process.
		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.quaverel.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.quaverel.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.quaverel.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.quaverel.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.quaverel.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);

		} //if (no downloaderReceiver)

		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter("com.quaverel.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.quaverel.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.quaverel.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Registration starts with no save in flight, so the first save of any name is
			// accepted.
			savingFilename = "";

		} //if (no saverReceiver)

		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.quaverel.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.quaverel.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.quaverel.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.quaverel.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";

		} //if (no loaderReceiver)

		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter("com.quaverel.app.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.quaverel.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.quaverel.app.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);

		} //if (no updaterReceiver)

	} //onCreate()

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);

	} //onTaskRemoved()

	@Override
	public void onLowMemory() {

		super.onLowMemory();

	} //onLowMemory()

	/**
	 * Dispatches on the intent's action. START and SET_ITEM only get the service running.
	 * START_NOT_STICKY means that if the process is killed, the system does not recreate the
	 * service to redeliver a command.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals("com.quaverel.app.AudioCache.action.START")) {

			//Do nothing.

		} else if (action.equals("com.quaverel.app.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

			// A missing or empty FILENAME falls back to currentFilename. If both are empty the
			// name stays unusable, and saveCache or startLoader then return without doing
			// anything.
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {

				filename = currentFilename;

			} //if (no filename)

			boolean onlyIfChanged = intent.getBooleanExtra("com.quaverel.app.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
			// the last completed save.
			if (!onlyIfChanged || needsSave()) {

				saveCache(filename);

			} //if (always save || save needed)

		} else if (action.equals("com.quaverel.app.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {

				filename = currentFilename;

			} //if (no filename)

			startLoader(filename);

		} else if (action.equals("com.quaverel.app.AudioCache.action.SET_ITEM")) {

			//Do nothing.

		} else if (action.equals("com.quaverel.app.AudioCache.action.DOWNLOAD")) {

			// OVERWRITE and AUTOPLAY default to false when absent. The autoplay PendingIntent may
			// be null.
			downloadFile(intent.getStringExtra("com.quaverel.app.extra.FROM_URI"), intent.getBooleanExtra("com.quaverel.app.extra.OVERWRITE", false), intent.getBooleanExtra("com.quaverel.app.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.quaverel.app.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.quaverel.app.AudioCache.action.DELETE")) {

			deleteCached(intent.getStringExtra("com.quaverel.app.extra.FROM_URI"));

		} //if/else (action)

		return START_NOT_STICKY;
	} //onStartCommand()

	/**
	 * The receivers are unregistered before the save, so no late worker result reaches a service
	 * that is shutting down.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {

			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;

		} //if (downloaderReceiver exists)

		if (saverReceiver != null) {

			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";

		} //if (saverReceiver exists)

		if (loaderReceiver != null) {

			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";

		} //if (loaderReceiver exists)

		if (updaterReceiver != null) {

			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;

		} //if (updaterReceiver exists)

		//Save the cache before it gets wiped
		saveIfChanged();

		// Detaching both listeners stops a map that stays in the static registry from calling back
		// into this destroyed instance.
		if (cache != null) {

			cache.statusListener = null;
			cache.mapListener = null;

		} //if (cache exists)

		// A save started just above already put this map in the registry under its file name, so
		// clearing the field does not drop it from there.
		cache = null;

		super.onDestroy();

	} //onDestroy()

	/**
	 * Every call counts one more active download. All calls share one notification id, so Android
	 * shows a single notification whose content is replaced each time.
	 */
	private void showForeground(Notification notification) {

		activeDownloads ++;
		startForeground(R.id.audio_download_notification, notification);

	} //showForeground()

	/**
	 * Saves to currentFilename only when needsSave() is true.
	 */
	private void saveIfChanged() {

		if (needsSave()) {

			startSaver(currentFilename, cache);

		} //if (needs save)

	} //saveIfChanged()

	/**
	 * Saves without checking needsSave(). A running save of the same name still blocks it.
	 */
	final void saveCache(String filename) {

		startSaver(filename, cache);

	} //saveCache()

	/**
	 * Ignores an empty name, a null map, or a name whose save is still running. The saver intent
	 * carries only the file name, so the map is published in the registry first. ContextCompat
	 * uses startForegroundService on API 26 and up, and startService below that.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {

		if ((filename == null) || (filename.length() <= 0) || (cache == null) || (filename.equals(savingFilename))) {

			return;

		} //if (bad info)

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra("com.quaverel.app.extra.FILENAME", filename);
		// Set before the start call, so a repeat request that arrives before the saver reports
		// back is refused.
		this.savingFilename = filename;
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);

	} //startSaver()

	/**
	 * Starts the loader for a file unless the name is empty or that load is already running. A
	 * queued load for the same name is cleared because this call now covers it.
	 */
	final void startLoader(String filename) {

		if ((filename == null) || (filename.length() <= 0) || (filename.equals(loadingFilename))) {

			return;

		} //if (bad info)

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.quaverel.app.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);

		if (filename.equals(queuedLoadFilename)) {

			queuedLoadFilename = "";

		} //if (same file)

	} //startLoader()

	/**
	 * Stores the map under the name, or removes the entry when the map is null; an empty name
	 * changes nothing. The registry is created on first use.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {

		if ((filename == null) || (filename.length() <= 0)) {

			return;

		} //if (bad info)

		if (cacheMaps == null) {

			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

		} //if (no maps)

		if (cacheMaps == null) {

			return;

		} //if (no maps)

		if (cache != null) {

			cacheMaps.put(filename, cache);

		} else {

			cacheMaps.remove(filename);

		} // if/else (cache present)

	} //registerCache()

	/**
	 * Returns null for an empty name, for a registry that was never created, or for a name with no
	 * entry.
	 */
	public static AudioCacheMap findCache(String filename) {

		return ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;

	} //findCache()

	/**
	 * Makes the map for filename the active one. With nothing registered, it creates an empty map,
	 * registers it and starts a load to fill it. Otherwise it reuses the registered map,
	 * reattaches both listeners and, when allowMerge is set and the two maps differ, merges the
	 * previous map into it. currentFilename is updated in both cases.
	 */
	final void selectCache(String filename, boolean allowMerge) {

		AudioCacheMap newCache = findCache(filename);

		if (newCache == null) {

			cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			startLoader(filename);

		} else {

			newCache.mapListener = mapListener;
			newCache.statusListener = statusListener;

			if (allowMerge && (cache != null) && (newCache != cache)) {

				newCache.merge(cache);

			} //if (mergable cache present)

			cache = newCache;

		} //if/else (cache to select exists)

		currentFilename = filename;

	} //selectCache()

	/**
	 * Folds the file's map into the active data and then retires that file. The current map is
	 * merged into the loaded one, which becomes the active map and is registered under
	 * currentFilename. The file is then deleted from app storage, flagged not found and dropped
	 * from the registry. Returns false, changing nothing, if the name is empty, equals
	 * currentFilename or has no registered map.
	 */
	private boolean mergeCache(String filename) {

		if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFilename)) {

			return false;

		} //if (bad info)

		AudioCacheMap loaded = findCache(filename);

		if (loaded == null) {

			return false;

		} //if (no loaded cache)

		if (loaded != null) {

			loaded.mapListener = mapListener;
			loaded.statusListener = statusListener;

			if ((loaded != cache) && (cache != null)) {

				loaded.merge(cache);

			} //if (mergable cache present)

			cache = loaded;
			registerCache(currentFilename, cache);

		} //if (loaded cache present)

		// getFileStreamPath resolves the name inside the app's private files directory. The delete
		// runs asynchronously and its result is ignored.
		File file = getFileStreamPath(filename);
		String absolutePath = file.getAbsolutePath();

		if (file.exists()) {

			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

				@Override
				public void onDelete(boolean success) {

				} //onDelete()

			}).execute(absolutePath);

		} //if (merged file exists)

		markNotFound(this, filename);

		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {

			cacheMaps.remove(filename);

		} //if (maps exist)

		return true;

	} //mergeCache()

	/**
	 * True when a status change came after the last completed save. For example, a change at 1000
	 * and a save at 1200 give false, and a new change at 1500 makes it true again.
	 */
	private boolean needsSave() {

		return (lastChangeTime > lastSaveTime);

	} //needsSave()

	/**
	 * The set stores a URL at most once, and downloadFile returns early for a pending URL, so each
	 * URL holds one counted download.
	 */
	private void addPending(String url) {

		if (pendingDownloads == null) {

			pendingDownloads = new android.support.v4.util.ArraySet<String>();

		} //if (no pending list)

		pendingDownloads.add(url);

	} //addPending()

	final boolean isPending(String url) {

		return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);

	} //isPending()

	/**
	 * A plain download that keeps an existing file and sets no autoplay.
	 */
	public final boolean download(String url) {

		return downloadFile(url, false, false, null);

	} //download() (1 arg)

	/**
	 * One builder is created lazily and reused. Progress updates change its text and bar in place,
	 * and the channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if (notificationBuilder == null) {

				notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		} //if (no builder)

			return notificationBuilder;

	} //getNotificationBuilder()

	/**
	 * Returns true when the URL is already pending, when a cached file exists and overwrite is off
	 * (after setting READY and broadcasting ALREADY_IN_CACHE), or when a new download was started.
	 * Returns false for a null map, an empty URI or storage that cannot be written. An item that
	 * is known but whose file is gone falls through and is downloaded again.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

		if (isPending(fromUri)) {

			return true;

		} //if (already pending)

		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {

			return false;

		} //if (bad info)

		if (!overwrite && cache.containsItem(fromUri)) {

			String path = cache.getPath(fromUri);
			File file = new File(path);

			if (file.exists()) {

				cache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyCached(fromUri, path);
				return true;

			} //if (file exists)

		} //if (already cached)

		if (!StorageUtil.isStorageWritable()) {

			return false;

		} //if (not writable)

		// The item gets a new path from the map before the downloader starts, and TO_PATH is read
		// back from the map after setPath.
		cache.setStatus(fromUri, CacheItem.Status.QUEUED);
		new File(cache.getDirectory()).mkdirs();
		String tempPath = cache.createPath(fromUri);
		cache.setPath(fromUri, tempPath);

		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.quaverel.app.extra.FROM_URI", fromUri);
		downloaderIntent.putExtra("com.quaverel.app.extra.TO_PATH", cache.getPath(fromUri));
		downloaderIntent.putExtra("com.quaverel.app.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.quaverel.app.extra.AUTOPLAY", autoPlay);
		// The name of the active map travels with the request. When the result arrives, the
		// receiver compares it with currentFilename to tell whether the download belongs to this
		// map or to one selected earlier.
		downloaderIntent.putExtra("com.quaverel.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloaderIntent.putExtra("com.quaverel.app.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoPlayIntent != null) {

			downloaderIntent.putExtra("com.quaverel.app.extra.AUTOPLAY_INTENT", autoPlayIntent);

		} //if (autoplay intent present)

		downloaderIntent.putExtra("com.quaverel.app.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html"); //HTML responses are rejected
		downloaderIntent.putStringArrayListExtra("com.quaverel.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		// The foreground count goes up here, before the downloader starts. The receivers decrement
		// it once for each counted result.
		showForeground(getNotificationBuilder().setContentText("").build());
		startService(downloaderIntent);
		addPending(fromUri);
		return true;

	} //downloadFile()

	/**
	 * Returns true whenever the map holds the item, even though the file is deleted asynchronously
	 * and that may fail. Returns false for a null map, an empty URI, storage that cannot be
	 * written or an unknown item. With a non-empty path and an existing file, the callback resets
	 * the item and broadcasts DELETED, or broadcasts ERROR. A missing file only resets the item,
	 * with no broadcast. An empty path changes nothing.
	 */
	public final boolean deleteCached(String fromUri) {

		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {

			return false;

		} //if (bad info)

		if (!StorageUtil.isStorageWritable()) {

			return false;

		} //if (not writable)
		boolean success = false;

		if (cache.containsItem(fromUri)) {

			final String path = cache.getPath(fromUri);
			final String url = fromUri;

			if ((path != null) && (path.length() > 0)) {

				File file = new File(path);

				if (file.exists()) {

					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public void onDelete(boolean success) {

							if (success) {

								cache.setDownloaded(url, false);
								cache.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);

							} else {

								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));

							} //if/else (success)

						} //onDelete()

					}).execute(path);

				} else {

					cache.setDownloaded(url, false);
					cache.setStatus(url, CacheItem.Status.READY);

				} //if/else (Does file exist?)

			} //if (path is good enough)

			success = true;

		} //if (already cached)

		return success;

	} //deleteCached()

	/**
	 * This getter and the ones below return neutral values when the map is null, such as after
	 * onDestroy: an empty string, CacheItem.empty(), false, or no change.
	 */
	public final String getCacheDirectory() {

		return (cache != null) ? cache.getDirectory() : "";

	} //getCacheDirectory()

	public final CacheItem getItem(String fromUri) {

		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();

	} //getItem()

	public final boolean isCached(String fromUri) {

		return (cache != null) && cache.isCached(fromUri);

	} //isCached()

	public final boolean containsItem(String fromUri) {

		return (cache != null) && cache.containsItem(fromUri);

	} //containsItem()

	public final void setFlag(String fromUri, boolean flag) {

		if (cache != null) {

			cache.setDownloaded(fromUri, flag);

		} //if (cache exists)

	} //setFlag()

	public final void setProgress(String fromUri, int progress) {

		if (cache != null) {

			cache.setProgress(fromUri, progress);

		} //if (cache exists)

	} //setProgress()

	public final void setStatus(String fromUri, CacheItem.Status status) {

		if (cache != null) {

			cache.setStatus(fromUri, status);

		} //if (cache exists)

	} //setStatus()

	public final void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {

		if (cache != null) {

			cache.setProgressStatus(fromUri, progress, status);

		} //if (cache exists)

	} //setProgressStatus()

	public final String getPath(String fromUri) {

		return (cache != null) ? cache.getPath(fromUri) : "";

	} //getPath()

	public final String getTempPath(String fromUri) {

		return (cache != null) ? cache.getTempPath(fromUri) : "";

	} //getTempPath()

	/**
	 * Reports a finished download of fromUri to toPath under the service's own DOWNLOADED action.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.quaverel.app.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);

	} //broadcastDownloaded()

	private void broadcastAlreadyCached(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.quaverel.app.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);

	} //broadcastAlreadyCached()

	final void broadcastLoaded(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);

	} //broadcastLoaded()

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);

	} //broadcastCancelled()

	final void broadcastDeleted(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.quaverel.app.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);

	} //broadcastDeleted()

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE extra.
	 */
	final void broadcastError() {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);

	} //broadcastError()

	final void broadcastErrorMessage(String file, String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("com.quaverel.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaverel.app.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.quaverel.app.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);

	} //broadcastErrorMessage()

	/**
	 * Records a boolean under "notfound_" plus the name, in private preferences named
	 * "AudioCacheService". apply() writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {

		if ((filename == null) || (filename.length() <= 0)) {

			return;

		} //if (no filename)

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

		if (prefs == null) {

			return;

		} //if (no preferences)

		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) {

			editor.putBoolean("notfound_" + filename, true);
			editor.apply();

		} //if (editor exists)

	} //markNotFound()

	/**
	 * Receives FileDownloader broadcasts. A result is acted on when its AUDIO_CACHE_FILENAME
	 * matches currentFilename, or when the active map reports the key as cached. Counted results
	 * end a foreground download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();
			String filename = intent.getStringExtra("com.quaverel.app.extra.AUDIO_CACHE_FILENAME");
			boolean filenameOk = (filename != null) && (filename.equals(currentFilename));

			if ("com.quaverel.app.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.FROM_URI");

				// A key is added back to the pending set here even if it is already there, because
				// a set keeps it once.
				if ((key != null) && (key.length() > 0) && (filenameOk || cache.isCached(key))) {

					String path = intent.getStringExtra("com.quaverel.app.extra.TO_PATH");
					cache.setStatus(key, CacheItem.Status.DOWNLOADING);
					addPending(key);

					Intent out = new Intent();
					out.setAction("com.quaverel.app.AudioCache.broadcast.DOWNLOADING");
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra("com.quaverel.app.extra.FROM_URI", key);
					out.putExtra("com.quaverel.app.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(out);

				} //if (key included)
			} //if (downloading broadcast)

			if ("com.quaverel.app.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.FROM_URI");

				if ((key != null) && (key.length() > 0)) {

					// A result for the active map's file always counts as pending, even if the URL
					// is no longer in the set.
					boolean pending = filenameOk;

					if (filenameOk || cache.isCached(key)) {

						String path = intent.getStringExtra("com.quaverel.app.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("com.quaverel.app.extra.AUTOPLAY", false)) {

							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quaverel.app.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {

								try {

									autoPlayIntent.send();

								} catch (PendingIntent.CanceledException x) {

									//Darn, just skip it.

								} // try/catch

							} //if (autoplay intent present)

						} //if (auto play requested)

						if (filenameOk || isPending(key)) {

							pending = true;

						} //if (in pending list)

						// The set is nulled once empty, which isPending reads as false and
						// addPending rebuilds.
						if (pendingDownloads != null) {

							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							} //if (no more pending downloads)

						} //if (has pending)

						broadcastDownloaded(key, path);

						// Only counted downloads lower the counter. Reaching zero saves the map if
						// it changed, and stopForeground(true) removes the notification.
						if (pending) {

							activeDownloads --;

							if (activeDownloads <= 0) {

								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);

							} //if (no remaining downloads)

						} //if (was a pending download)

					} //if (download is current cache filename or item is in the current cache)

					// A result for another cache file is handed to the updater service so that
					// file's map records it. When the key is also cached here, the branch above
					// has already updated the active map.
					if (!filenameOk) {

						String path = intent.getStringExtra("com.quaverel.app.extra.TO_PATH");
						safeUpdateCache(filename, key, path, intent);

					} //if (wrong filename)


				} //if (key included)
			} //if (downloaded broadcast)

			if ("com.quaverel.app.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.FROM_URI");

				if ((key != null) && (key.length() > 0) && (filenameOk || cache.isCached(key))) {

					long progressBytes = intent.getLongExtra("com.quaverel.app.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.quaverel.app.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.quaverel.app.extra.TO_PATH");
					String name = "";

					// The display name is the part after the last '/', or after the last '\' when
					// there is no '/'. For example, "/files/cache/song.mp3" becomes "song.mp3",
					// and a path with neither separator is shown whole.
					if (path != null) {

						int index = path.lastIndexOf('/');

						if (index < 0) {

							index = path.lastIndexOf('\\');

						} //if (backslash used)

						if (index >= 0) {

							name = path.substring(index + 1);

						} else {

							name = path;

						} //if/else (slash found)

					} //if (path present)

					// The byte counts are cast to int for the progress bar, and the notification
					// is posted under the foreground notification's id.
					Notification notification = getNotificationBuilder()
						.setContentText(name)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);

				} //if (key included)
			} //if (progress broadcast)

			if ("com.quaverel.app.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.FROM_URI");

				if ((key != null) && (key.length() > 0) && (filenameOk || cache.isCached(key))) {

					// A cancel lowers the counter only for a download that counts as pending,
					// whether through the matching file name or through the set.
					boolean pending = false;

					cache.setStatus(key, CacheItem.Status.CANCELLED);

					if (filenameOk || isPending(key)) {

						pending = true;

						if (pendingDownloads != null) {

							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							} //if (no more pending downloads)

						} //if (pendingDownloads list exists)

					} //if (in pending list)

					if (pending) {

						activeDownloads --;

						if (activeDownloads <= 0) {

							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);

						} //if (no more active downloads remaining)

					} //if (isPending)

				} //if (key included)
			} //if (cancelled broadcast)

			if ("com.quaverel.app.FileDownloader.broadcast.ERROR".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.FROM_URI");

				if ((key != null) && (key.length() > 0) && (filenameOk || cache.isCached(key))) {

					cache.setStatus(key, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.quaverel.app.extra.ERROR_MESSAGE");

					// A non-empty message goes out in the FILE extra of an ERROR broadcast.
					// Without one, the generic ERROR with an empty FILE is sent.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {

						Intent out = new Intent();
						out.setAction("com.quaverel.app.AudioCache.broadcast.ERROR");
						out.addCategory(Intent.CATEGORY_DEFAULT);
						out.putExtra("com.quaverel.app.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(out);

					} else {

						broadcastError();

					} //if/else (have error details)

					boolean pending = false;

					if (filenameOk || isPending(key)) {

						pending = true;

						if (pendingDownloads != null) {

							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							} //if (no more pending downloads)

						} //if (pendingDownloads list exists)

					} //if (in pending list)

					if (pending) {

						activeDownloads --;

						if (activeDownloads <= 0) {

							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);

						} //if (no more active downloads remaining)

					} //if (isPending)

				} //if (key included)
			} //if (error broadcast)
		} // onReceive()
	} //class FileDownloaderReceiver

	/**
	 * Does nothing unless file name, key and path are all non-empty. The downloader's extras,
	 * including AUTOPLAY and AUTOPLAY_INTENT, are copied first. The three explicit extras are then
	 * written over any copies, and the updater is started as a foreground service.
	 */
	private void safeUpdateCache(String filename, String key, String path, Intent intentCopy) {

		if ((filename == null) || filename.isEmpty() || (key == null) || key.isEmpty() || (path == null) || path.isEmpty() ) {

			return;

		} //if (missing info)

		Intent intent = new Intent("com.quaverel.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		if (intentCopy != null) {

			intent.putExtras(intentCopy.getExtras());

		} //if (original intent present)

		intent.putExtra("com.quaverel.app.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.quaverel.app.extra.KEY", key);
		intent.putExtra("com.quaverel.app.extra.PATH", path);
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);

	} //safeUpdateCache()

	/**
	 * Only outcomes for the save this service started are handled, matched by name against
	 * savingFilename. Each outcome clears that name and then starts a deferred load, so a load
	 * never overlaps the save it waited for.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if ("com.quaverel.app.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFilename)) {

					// Recording the save time makes needsSave() false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();

					Intent finished = new Intent();
					finished.setAction("com.quaverel.app.AudioCache.broadcast.SAVED");
					finished.addCategory(Intent.CATEGORY_DEFAULT);
					finished.putExtra("com.quaverel.app.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(finished);
					savingFilename = "";

					if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {

						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";

					} //if (queued)

				} //if (filename matches)

			} else if ("com.quaverel.app.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFilename)) {

					broadcastCancelled(filename);
					savingFilename = "";

					if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {

						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";

					} //if (queued)

				} //if (filename matches)

			} else if ("com.quaverel.app.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFilename)) {

					broadcastError();
					savingFilename = "";

					if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {

						startLoader(queuedLoadFilename);
						queuedLoadFilename = "";

					} //if (queued)

				} //if (filename matches)

			} //if/if/if...
		} // onReceive()
	} //class AudioCacheSaverReceiver

	/**
	 * Routes loader results. A merge load folds the file into the active map. A normal load is
	 * acted on only when its name equals currentFilename, and it selects that file's map with the
	 * old map merged in. Both set lastChangeTime, so the combined map counts as unsaved.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if ("com.quaverel.app.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				if ((filename != null) && (filename.length() > 0)) {

					if (intent.getBooleanExtra("com.quaverel.app.extra.MERGE_AND_DELETE", false)) {

						if (mergeCache(filename)) {

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);

						} //if (merged)

					} else if (filename.equals(currentFilename)) {

						selectCache(filename, true);

						if (filename.equals(queuedLoadFilename)) {

							queuedLoadFilename = "";

						} //if (queued)

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// loadingFilename is cleared only on this branch. A merge result or a
						// result for another name leaves it set.
						loadingFilename = "";

					} //if/else (merge or current file)

				} //if (filename included)

			} else if ("com.quaverel.app.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				if ((filename != null) && filename.equals(loadingFilename)) {

					broadcastCancelled(filename);
					loadingFilename = "";

				} //if (filename matches)

			} else if ("com.quaverel.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				// A missing file in a merge load is only flagged in preferences. A missing file in
				// the current load is reported as an error.
				if (intent.getBooleanExtra("com.quaverel.app.extra.MERGE_AND_DELETE", false)) {

					markNotFound(AudioCacheService.this, filename);

				} else if ((filename != null) && filename.equals(loadingFilename)) {

					broadcastError();
					loadingFilename = "";

				} //if (filename matches)

			} else if ("com.quaverel.app.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {

				String filename = intent.getStringExtra("com.quaverel.app.extra.FILENAME");

				// Errors in merge loads are not reported.
				if (!intent.getBooleanExtra("com.quaverel.app.extra.MERGE_AND_DELETE", false) && (filename != null) && filename.equals(loadingFilename)) {

					broadcastError();
					loadingFilename = "";

				} //if (filename matches)

			} //if/if/if...
		} // onReceive()
	} //class AudioCacheLoaderReceiver

	/**
	 * Handles results from the updater started by safeUpdateCache. On SAVED, a requested autoplay
	 * fires and DOWNLOADED is broadcast whether or not the key is pending. Only a pending key is
	 * removed from the set and lowers the counter. CANCELLED and ERROR act only on pending keys
	 * and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if ("com.quaverel.app.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.KEY");

				if ((key != null) && (key.length() > 0)) {

					String path = intent.getStringExtra("com.quaverel.app.extra.PATH");

					if (intent.getBooleanExtra("com.quaverel.app.extra.AUTOPLAY", false)) {

						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.quaverel.app.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null) {

							try {

								autoPlayIntent.send();

							} catch (PendingIntent.CanceledException x) {

								//Darn, just skip it.

							} // try/catch

						} //if (autoplay intent present)

					} //if (auto play requested)

					if (isPending(key)) {

						if (pendingDownloads != null) {

							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty()) {

								pendingDownloads = null;

							} //if (no more pending downloads)

						} //if (has pending)

						broadcastDownloaded(key, path);
						activeDownloads --;

						if (activeDownloads <= 0) {

							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);

						} //if (no remaining downloads)

					} else {

						broadcastDownloaded(key, path);

					} //if/else (key is pending)

				} //if (key included)

			} else if ("com.quaverel.app.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.KEY");

				if ((key != null) && (key.length() > 0) && (isPending(key))) {

					if (pendingDownloads != null) {

						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {

							pendingDownloads = null;

						} //if (no more pending downloads)

					} //if (pendingDownloads list exists)

					activeDownloads --;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);

					} //if (no more active downloads remaining)

				} //if (key included)

			} else if ("com.quaverel.app.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {

				String key = intent.getStringExtra("com.quaverel.app.extra.KEY");

				if ((key != null) && (key.length() > 0) && (isPending(key))) {

					if (pendingDownloads != null) {

						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty()) {

							pendingDownloads = null;

						} //if (no more pending downloads)

					} //if (pendingDownloads list exists)

					activeDownloads --;

					if (activeDownloads <= 0) {

						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);

					} //if (no more active downloads remaining)

				} //if (key included)

			} // if/if/if...
		} //onReceive()
	} //class AudioCacheUpdaterReceiver()
} // class
