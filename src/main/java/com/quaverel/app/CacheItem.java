/*
 * Holds one cache entry: its final and partial paths, whether the file is complete, download
 * progress and Status.
 */
package com.quaverel.app;

public class CacheItem {

	public enum Status {

		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR

	} //enum Status

	static final String TEMP_SUFFIX = ".part";

	String path = "";
	String tempPath = "";
	boolean downloaded;
	int progress;
	Status status = Status.READY;

	static CacheItem empty() {

		return new CacheItem();

	} //empty()

} //class CacheItem
