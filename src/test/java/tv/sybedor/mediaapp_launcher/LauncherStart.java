package tv.sybedor.mediaapp_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import update_server.UpdateServer;

/**
 * The launcher's start in its host, Robolectric, on a known box (smbox213): LauncherApp and
 * MainActivity come from the manifest, the update-server stand-in serves stubs/server-data as the
 * HTTP and HTTPS proxy (the HTTPS one for the app updates and the speed test's front-end server),
 * the main looper runs for
 * launcher.seconds simulated seconds (70 unless set), the log is printed and the home screen is
 * written to target/launcher-start.png. Not a test: run it as the README says.
 */
@RunWith(LauncherTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Fixtures.box("Lifestream", "smbox213 sunchip 20170605");
        int seconds = Integer.getInteger("launcher.seconds", 70);

        try (UpdateServer server = new UpdateServer(new File("stubs/server-data")).useAsProxy()) {
            // the alarms that LauncherApp set are due at once: the host fires them
            AlarmManager alarmManager = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                alarm.operation.send();
            }

            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
            for (int i = 0; i < seconds * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/launcher-start.png");
            try (FileOutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Home screen: " + png.getAbsolutePath());
        }
    }
}
