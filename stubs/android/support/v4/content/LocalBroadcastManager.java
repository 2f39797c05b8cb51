// Stands in for the support library's LocalBroadcastManager, which Maven Central doesn't serve.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers an intent to each receiver of this process whose filter matches it, on the main looper.
 */
public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private final List<IntentFilter> filters = new ArrayList<IntentFilter>();

	private LocalBroadcastManager(Context appContext) {

		this.appContext = appContext;

	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {

		Context appContext = context.getApplicationContext();

		if ((instance == null) || (instance.appContext != appContext)) {

			instance = new LocalBroadcastManager(appContext);

		} //if (no instance for this application)

		return instance;

	} //getInstance()

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {

		receivers.add(receiver);
		filters.add(filter);

	} //registerReceiver()

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {

		for (int i = receivers.size() - 1; i >= 0; i--) {

			if (receivers.get(i) == receiver) {

				receivers.remove(i);
				filters.remove(i);

			} //if (same receiver)

		} //for (each registration)

	} //unregisterReceiver()

	public synchronized boolean sendBroadcast(final Intent intent) {

		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<BroadcastReceiver> matched = new ArrayList<BroadcastReceiver>();

		for (int i = 0; i < receivers.size(); i++) {

			if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {

				matched.add(receivers.get(i));

			} //if (filter matches)

		} //for (each registration)

		if (matched.isEmpty()) {

			return false;

		} //if (no receiver)

		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				for (BroadcastReceiver receiver : matched) {

					if (isRegistered(receiver)) {

						receiver.onReceive(appContext, intent);

					} //if (still registered)

				} //for (each matched receiver)

			} //run()

		});

		return true;

	} //sendBroadcast()

	private synchronized boolean isRegistered(BroadcastReceiver receiver) {

		return receivers.contains(receiver);

	} //isRegistered()

}
