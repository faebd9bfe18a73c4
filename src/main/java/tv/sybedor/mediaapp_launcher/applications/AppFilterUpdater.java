/*
 * Broadcast receiver that refreshes the application's app filter through its AppFilterController.
 * Updates arrive from a four-hour repeating alarm, from an immediate broadcast, or from
 * updateAtFirstTime, which sends that broadcast only while the controller is not initialized.
 * onReceive runs the update on an IO thread when a network is connected and no update is in
 * progress.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import io.reactivex.schedulers.Schedulers;

import tv.sybedor.mediaapp_launcher.LauncherApp;

public class AppFilterUpdater extends BroadcastReceiver {
	private final static String TAG = AppFilterUpdater.class.getName();

	private final static int REQUEST_CODE = 1;

	@SuppressWarnings("SameParameterValue")
	private static final long UPDATE_INTERVAL_MS = 4 * AlarmManager.INTERVAL_HOUR; // 4 hours

	public static void startPeriodicUpdate(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) return;

		Intent intent = new Intent(context, AppFilterUpdater.class);
		// This shares request code 1 with TestsUpdater, but the different intent component keeps
		// the two PendingIntents and their alarms separate.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), UPDATE_INTERVAL_MS, pendingIntent);
	}

	public static void startOneTimeUpdate(Context context) {
		Intent intent = new Intent(context, AppFilterUpdater.class);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Returns the initialized state read before any broadcast is sent. False therefore means an
	 * update was just requested, not that it has finished.
	 */
	public static boolean updateAtFirstTime(Context context) {
		boolean initialized =
			((LauncherApp) context.getApplicationContext())
			.getAppFilterController().isInitialized(); 			
		if (!initialized) {
			startOneTimeUpdate(context);
		}
		return initialized;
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

		AppFilterController filterController =
				((LauncherApp) context.getApplicationContext()).getAppFilterController();

		if (filterController.isUpdating()) {
			return;
		}

		// subscribeOn(Schedulers.io()) moves the update work off the thread onReceive runs on.
		// Completion and errors are ignored.
		filterController.update(context)
				.subscribeOn(Schedulers.io())
				.subscribe(() -> {}, e -> {});
	}
}
