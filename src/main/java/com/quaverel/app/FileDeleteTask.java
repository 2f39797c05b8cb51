/*
 * Deletes the given files on an AsyncTask worker and reports one success flag to the callback on
 * the main thread.
 */
package com.quaverel.app;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {

		void onDelete(boolean success);

	} //interface DeleteCallback

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {

		this.callback = callback;

	}

	@Override
	protected Boolean doInBackground(String... paths) {

		boolean success = true;

		for (String path : paths) {

			File file = new File(path);

			// A file already missing counts as deleted; only one still present after a failed
			// delete fails the whole result.
			if (!file.delete() && file.exists()) {

				success = false;

			} //if (file remains)

		} //for (each path)

		return success;

	} //doInBackground()

	@Override
	protected void onPostExecute(Boolean success) {

		callback.onDelete(success);

	} //onPostExecute()

} //class FileDeleteTask
