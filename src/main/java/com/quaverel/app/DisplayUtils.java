package com.quaverel.app;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class DisplayUtils {

	// Whether the grid adds columns when it is wider than the display in portrait.
	static boolean usesAdaptiveColumns(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);

	} //usesAdaptiveColumns()

	// The display's width in portrait orientation.
	static int getDisplayWidth(Context context) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);

	} //getDisplayWidth()

} //class DisplayUtils
