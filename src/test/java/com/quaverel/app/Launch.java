package com.quaverel.app;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app's services, with Robolectric as the host:
 * mvn -q test -Dtest=Launch -Dintents="INTENT INTENT ..." [-Dfiles=DIR]
 * Each INTENT, in Android's intent URI form, goes to its service in turn once the app is quiet.
 * Every local broadcast of the app is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Every matching broadcast since host(), in order of arrival. Tests clear it between steps.
	 */
	static final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * One controller per service class, as Android keeps one instance. Insertion order keeps
	 * creation order.
	 */
	static final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Start ids count from 1 per service. runUntilQuiet compares a service's stopSelf id with the
	 * last id here.
	 */
	private static final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<Class<?>, Integer>();
	static boolean print;

	@Test
	public void launch() throws Exception {

		print = true;
		Application app = host();
		// Without -Dfiles, both copies are skipped.
		File files = (System.getProperty("files") != null) ? new File(System.getProperty("files")) : null;
		copyFiles(files, app.getFilesDir());

		// An empty property splits into one empty string, which the length check skips.
		for (String uri : System.getProperty("intents", "").trim().split("\\s+")) {

			if (uri.length() > 0) {

				start(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME));
				runUntilQuiet();

			} //if (intent given)

		} //for (each intent)

		// Copies back, so the files the run wrote outlive it.
		copyFiles(app.getFilesDir(), files);

	} //launch()

	// Mounts external storage and listens to the app's local broadcasts.
	static Application host() {

		// These lists are static and outlive a test, so each host starts them empty.
		broadcasts.clear();
		live.clear();
		lastStartIds.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();

		// Each sender is combined with each name, so the filter lists 6 × 15 = 90 actions.
		for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater", "Audioplayer_1607065561_eb12825b12.PlaylistManager"}) {

			for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "DELETED", "ERROR",
				"PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {

				filter.addAction("com.quaverel.app." + sender + ".broadcast." + name);

			} //for (each name)

		} //for (each sender)

		// Every category of an intent must be in the filter, so this also matches broadcasts sent
		// with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				broadcasts.add(intent);

				if (print) {

					StringBuilder line = new StringBuilder(intent.getAction());

					// Sorted keys keep the printed lines in a stable order.
					for (String key : new TreeSet<String>(intent.getExtras().keySet())) {

						line.append(' ').append(key).append('=').append(intent.getExtras().get(key));

					} //for (each extra)

					System.out.println(line);

				} //if (printing)

			} //onReceive()

		}, filter);

		return app;

	} //host()

	// Delivers an intent to its service, created on its first intent, as Android does.
	@SuppressWarnings("unchecked")
	static <T extends Service> T start(Intent intent) throws ClassNotFoundException {

		// The intent must name its component; the class is found from that name.
		Class<T> serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ServiceController<T> controller = (ServiceController<T>) live.get(serviceClass);

		if (controller == null) {

			controller = Robolectric.buildService(serviceClass, intent).create();
			live.put(serviceClass, controller);
			lastStartIds.put(serviceClass, 0);

		} //if (not running)

		// Ids go 1, 2, 3, … for each service, restarting after it is stopped and created again.
		int startId = lastStartIds.get(serviceClass) + 1;
		lastStartIds.put(serviceClass, startId);
		controller.withIntent(intent).startCommand(0, startId);
		return controller.get();

	} //start()

	// Runs the main looper and the services that the app starts until the app is quiet.
	static void runUntilQuiet() throws Exception {

		long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
		int quietRounds = 0;

		// The app counts as quiet only after 20 rounds in a row without work, each round about 10
		// ms idle plus 10 ms sleep. The whole wait is capped at 60 seconds.
		while ((quietRounds < 20) && (System.nanoTime() < deadline)) {

			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Intent next;

			// Services that the app itself started are delivered here, as Android would deliver
			// them.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {

				start(next);
				busy = true;

			} //while (services started)

			for (Class<?> serviceClass : new ArrayList<Class<?>>(live.keySet())) {

				ServiceController<? extends Service> controller = live.get(serviceClass);

				// An IntentService counts as busy until it is destroyed. It is destroyed once it
				// has called stopSelf with the id of its last intent.
				if (controller.get() instanceof IntentService) {

					busy = true;

					if (shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(serviceClass)) {

						stop(serviceClass);

					} //if (stopped itself after its last intent)

				} //if (working through its intents)

			} //for (each live service)

			quietRounds = busy ? 0 : quietRounds + 1;
			Thread.sleep(10);

		} //while (not quiet)

	} //runUntilQuiet()

	static void stop(Class<?> serviceClass) {

		live.remove(serviceClass).destroy();

	} //stop()

	private static void copyFiles(File from, File to) throws Exception {

		// Either directory being null means nothing to copy. Only plain files are copied,
		// replacing files of the same name.
		File[] files = (from != null) && (to != null) ? from.listFiles() : null;

		for (int i = 0; (files != null) && (i < files.length); i++) {

			if (files[i].isFile()) {

				Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

			} //if (plain file)

		} //for (each file)

	} //copyFiles()

}
