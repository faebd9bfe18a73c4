/*
 * Exercises the background receivers that LauncherApp schedules. Each receiver is found among the
 * alarms by its component's class name, checked for a four-hour repeat and fired by hand. The
 * tests cover the app filter download, the filter's failure path, and the speed test against the
 * front-end server, which is read back from the log.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.sybedor.mediaapp_launcher.Fixtures.idleUntil;
import static tv.sybedor.mediaapp_launcher.Fixtures.read;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsUpdater;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.AppFilterUpdater;

@RunWith(LauncherTestRunner.class)
public class ReceiversTest {
    @Rule
    public Fixtures.ServedFolder served = new Fixtures.ServedFolder();

    /**
     * The cast holds because the runner builds the application as the manifest's LauncherApp.
     */
    private final LauncherApp app = (LauncherApp)RuntimeEnvironment.getApplication();

    /**
     * Fires the repeating alarm that LauncherApp scheduled for the receiver.
     */
    private void fireAlarm(Class<?> receiver) throws Exception {
        AlarmManager alarmManager = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The alarm is matched by the class name of its saved intent's component, and the
            // matching alarm must repeat every four hours.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                assertEquals(4 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
                alarm.operation.send();
                // Sending only queues the broadcast; idling the main looper delivers it to the
                // receiver.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(receiver.getName() + " is not scheduled");
    }

    @Test
    public void appFilterAlarmKeepsTheServersFilter() throws Exception {
        // The served JSON must come back byte for byte in the app's filter file.
        String json = "{\"white_list\": [], \"black_list\": [\"x\"], \"show_other\": true}";
        served.put("updates.tvservice.example/launcher/app_filter.json", json);
        AppFilterController controller = app.getAppFilterController();
        assertFalse(controller.isInitialized());

        fireAlarm(AppFilterUpdater.class);
        // Done means initialized and no longer updating, so the filter file has been written by
        // then.
        idleUntil(() -> controller.isInitialized() && !controller.isUpdating());
        assertEquals(json, read(app.getFileStreamPath(AppFilterController.APP_FILTER_FILE)));
    }

    @Test
    public void appFilterIsKeptOnlyWhenDownloaded() throws Exception {
        // With nothing served, update() produces an error instead of throwing; blockingGet waits
        // for it, and the controller stays uninitialized.
        Throwable error = app.getAppFilterController().update(app).blockingGet();
        assertTrue(error.getMessage().startsWith("Failed to download"));
        assertFalse(app.getAppFilterController().isInitialized());
    }

    @Test
    public void speedTestAlarmMeasuresTheFrontEnd() throws Exception {
        // A page of 100000 'x' characters, made by replacing the NUL chars of a fresh array, is
        // large enough to time a download.
        served.put("fe.tvservice.example/index.html", new String(new char[100000]).replace('\0', 'x'));
        fireAlarm(TestsUpdater.class);
        // The wait ends at three log lines with no parameter update running, and the server sees
        // exactly three requests.
        idleUntil(() -> log().size() == 3 && !app.getSpeedTestController().isUpdatingParameters());
        assertEquals(3, served.server.requests().size());
        assertEquals("Measuring " + MediaAppUpdateSettings.FRONTEND_SERVER, log().get(0));
        // The speed must be a whole number of at least 1 kbit/s, with no leading zero.
        assertTrue(log().get(1).matches("Download speed: [1-9]\\d* kbit/s"));
        assertTrue(log().get(2).matches("DNS lookup time: \\d+ ms"));
    }

    /**
     * The messages logged under the SpeedTestController tag, in order.
     */
    private static List<String> log() {
        return ShadowLog.getLogsForTag("SpeedTestController").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }
}
