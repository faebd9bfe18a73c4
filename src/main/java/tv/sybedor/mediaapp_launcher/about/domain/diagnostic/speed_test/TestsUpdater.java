/*
 * Broadcast receiver that refreshes the speed test parameters held by the application's speed test
 * controller. It is reached either through the repeating alarm set by startPeriodicUpdate or
 * through the immediate broadcast from startOneTimeUpdate. onReceive then starts the update only
 * when a network is connected and no update is already running.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import tv.sybedor.mediaapp_launcher.LauncherApp;

public class TestsUpdater extends BroadcastReceiver {
	private final static String TAG = TestsUpdater.class.getName();

	private final static int REQUEST_CODE = 1;

	@SuppressWarnings("SameParameterValue")
	private static final long UPDATE_INTERVAL_MS = 4 * AlarmManager.INTERVAL_HOUR; // 4 hours

	public static void startPeriodicUpdate(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) return;

		Intent intent = new Intent(context, TestsUpdater.class);
		// The same request code and intent yield the same PendingIntent, so calling this again
		// replaces the existing alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
		// The first delivery is immediate, and later ones follow every four hours.
		// ELAPSED_REALTIME alarms do not wake a sleeping device.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), UPDATE_INTERVAL_MS, pendingIntent);
	}

	public static void startOneTimeUpdate(Context context) {
		Intent intent = new Intent(context, TestsUpdater.class);
		context.sendBroadcast(intent);
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return;
		}

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return;
		}

		SpeedTestController controller =
				((LauncherApp) context.getApplicationContext()).getSpeedTestController();

		if (controller.isUpdatingParameters()) {
			return;
		}

		String url = "https://fe.provider.example:8447";
		if(TextUtils.isEmpty(url)){
			return;
		}

		// Completion and errors are both discarded, and the receiver returns without waiting for
		// the result.
		controller.updateParameters().subscribe(() -> {}, e -> {});
	}
}
