package com.quaverel.app;

public interface AudioCacheListener {

	interface StatusListener {

		void onStatusChange(String key, CacheItem.Status status);

	} //interface StatusListener

} //interface AudioCacheListener
