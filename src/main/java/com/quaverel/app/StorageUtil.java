/*
 * Treats external storage as writable only when its state is MEDIA_MOUNTED.
 */
package com.quaverel.app;

import android.os.Environment;

public class StorageUtil {

	static boolean isStorageWritable() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

	} //isStorageWritable()

} //class StorageUtil
