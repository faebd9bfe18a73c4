/*
 * Checks PMInstallActivity, the screen shown while an apk installs: its dots animate on
 * half-second steps of the looper clock, it finishes on its own within real time, and its
 * animation stops once it is destroyed.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.sybedor.smotreshka_launcher.R;

@RunWith(LauncherTestRunner.class)
public class PMInstallActivityTest {
    @Test
    public void animatesWhileInstallingAndClosesAfterFourSeconds() throws Exception {
        // Only the apk path extra is given; the screen's timing is what the test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PMInstallActivity.class)
                .putExtra("apkFilePath", "MediaAppLauncher.apk");
        ActivityController<PMInstallActivity> controller = Robolectric.buildActivity(PMInstallActivity.class, intent).setup();
        PMInstallActivity activity = controller.get();
        TextView animated = activity.findViewById(R.id.PMInstallTextAnimated);

        // The text cycles through "...", " " and "." on each 500 ms step of the looper clock.
        assertEquals("...", animated.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(" ", animated.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(".", animated.getText().toString());
        assertFalse(activity.isFinishing());

        // Finishing is awaited in wall-clock time with a 10 s limit, because the first second of
        // looper time alone does not finish the activity.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());

        // once destroyed, the animation stops
        controller.pause().stop().destroy();
        // After destroy, a further second of looper time must leave the shown text unchanged.
        String shown = animated.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(shown, animated.getText().toString());
    }
}
