// Stands in for the support library's ContextCompat, which Maven Central doesn't serve.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

	public static void startForegroundService(Context context, Intent intent) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			context.startForegroundService(intent);

		} else {

			context.startService(intent);

		} //if/else (api 26 or up)

	} //startForegroundService()

}
