/*
 * Drives MainActivity as the home screen on a TV-sized landscape configuration, while a
 * ServedFolder rule serves files for the hosts the launcher fetches from. The tests cover the
 * bundled and downloaded backgrounds, the applications list with its filter file, and the About
 * screen's update buttons and key handling. They also cover a firmware update that starts from a
 * served version file. Helpers launch the activity through its lifecycle, read the bottom
 * background's pixel, register packages with the shadow package manager and send key-up events.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.sybedor.mediaapp_launcher.Fixtures.idleUntil;
import static tv.sybedor.mediaapp_launcher.Fixtures.md5;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.smotreshka_launcher.R;

@RunWith(LauncherTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MainActivityTest {
    /**
     * The rule starts a server over a fresh folder before each test and closes it afterwards, so
     * files put here answer the app's HTTP requests through the proxy.
     */
    @Rule
    public Fixtures.ServedFolder served = new Fixtures.ServedFolder();

    /**
     * Robolectric's application: its files dir takes the filter and stored backgrounds, and its
     * shadow records the activities that get started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static ActivityController<MainActivity> launch() {
        // A MAIN intent with the HOME category, as sent to a launcher; setup() carries the
        // activity through create, start and resume until it is visible.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        return Robolectric.buildActivity(MainActivity.class, home).setup();
    }

    private static MainActivity start() {
        return launch().get();
    }

    private static int backgroundColor(MainActivity activity) {
        // The top-left pixel of the bottom background image stands for the whole colour, because
        // the test images are each filled with a single colour.
        ImageView bottom = activity.findViewById(R.id.BgBottom);
        return ((BitmapDrawable)bottom.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private void installApp(String packageName, String label, int versionCode, String category) {
        // Builds the smallest PackageInfo the shadow package manager accepts; versionName mirrors
        // the code, so 1 becomes "1".
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = Integer.toString(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Each package gets one activity named package + ".Main", whose MAIN filter carries the
        // given category, so both launcher and leanback-launcher apps can be found.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static boolean keyUp(MainActivity activity, int keyCode) {
        // Only onKeyUp is called, and its return value tells whether the activity handled the key.
        return activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void startsWithABundledBackgroundAndTheApplicationsButton() {
        MainActivity activity = start();

        int color = backgroundColor(activity);
        // Either of two bundled background colours may show first, so the test accepts both.
        assertTrue(color == Color.rgb(0x0d, 0x2b, 0x4e) || color == Color.rgb(0x12, 0x3d, 0x2a));
        Button button = activity.findViewById(R.id.ApplicationsButton);
        assertEquals("Applications", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void backgroundSwitchesToTheDownloadedList() throws Exception {
        String backgrounds = "updates.tvservice.example/launcher/backgrounds/";
        // A list with switch_period=1 and a single image, served under the backgrounds path.
        served.put(backgrounds + "backgrounds.properties", "switch_period=1\nbackgrounds=red.png\n");
        Bitmap red = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream os = new FileOutputStream(new File(served.getRoot(), backgrounds + "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // A stored background that is not on the new list; it should be deleted once the list is
        // applied.
        Fixtures.put(app.getFilesDir(), "background-stored-old.png", "stale");

        ActivityController<MainActivity> first = launch();
        MainActivity activity = first.get();
        // First wait for the red image to show, then for the old stored file to go; the downloaded
        // image is kept as background-stored-red.png.
        idleUntil(() -> backgroundColor(activity) == Color.RED);
        idleUntil(() -> !app.getFileStreamPath("background-stored-old.png").exists());
        assertTrue(app.getFileStreamPath("background-stored-red.png").exists());

        // the list survives a restart
        first.pause().stop().destroy();
        // A fresh activity shows red straight away, from the saved list, with no waiting.
        assertEquals(Color.RED, backgroundColor(start()));

        // a next list that can't be saved is not switched to, and its downloaded image stays
        File saved = app.getFileStreamPath("backgrounds.properties");
        // Putting a directory where the saved list goes makes the next save fail with "(Is a
        // directory)", which shows up under the Background log tag.
        assertTrue(saved.delete() && saved.mkdir());
        served.put(backgrounds + "backgrounds.properties", "switch_period=1\nbackgrounds=blue.png\n");
        served.put(backgrounds + "blue.png", "blue");
        // After the failure is logged, the half second gives background work time to remove the
        // blue image if it were going to, so the existence check shows that it was kept.
        idleUntil(() -> ShadowLog.getLogsForTag("Background").stream().anyMatch(item -> item.msg.endsWith("(Is a directory)")));
        Thread.sleep(500);
        assertTrue(app.getFileStreamPath("background-stored-blue.png").exists());
    }

    @Test
    public void applicationsListLaunchesTheFilteredApps() throws Exception {
        // Four apps: a launcher app, a leanback app, one the filter blacklists, and the media
        // app's own package.
        installApp("com.example.tv", "Tv", 1, Intent.CATEGORY_LAUNCHER);
        installApp("com.example.games", "Games", 1, Intent.CATEGORY_LEANBACK_LAUNCHER);
        installApp("com.example.hidden", "Hidden", 1, Intent.CATEGORY_LAUNCHER);
        installApp(MediaAppPackage.GetPackageName(), "Media", 1, Intent.CATEGORY_LAUNCHER);
        // The filter file blacklists com.example.hidden; with show_other true, the other apps stay
        // on the list.
        Fixtures.put(app.getFilesDir(), AppFilterController.APP_FILTER_FILE,
                "{\"white_list\": [], \"black_list\": [\"com.example.hidden\"], \"show_other\": true}");
        MainActivity activity = start();

        activity.findViewById(R.id.ApplicationsButton).performClick();
        ListView list = activity.findViewById(R.id.AllApplicationsList);
        // Three rows: About first, then Games and Tv; the blacklisted app and the media app are
        // both left out.
        assertEquals(3, list.getAdapter().getCount());
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            labels[i] = ((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.ApplicationName))
                    .getText().toString();
        }
        assertEquals("About Games Tv", String.join(" ", labels));

        // Clicking row 2, Tv, starts com.example.tv and closes the list.
        list.performItemClick(null, 2, 0);
        assertEquals("com.example.tv", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(activity.findViewById(R.id.AllApplicationsList));

        activity.findViewById(R.id.ApplicationsButton).performClick();
        // the A button with no row selected launches nothing
        assertFalse(keyUp(activity, KeyEvent.KEYCODE_BUTTON_A));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Back is handled and removes the reopened list.
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_BACK));
        assertNull(activity.findViewById(R.id.AllApplicationsList));
    }

    @Test
    public void aboutShowsVersionsAndStartsUpdates() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.ApplicationsButton).performClick();
        ListView list = activity.findViewById(R.id.AllApplicationsList);
        // Row 0 is About, and opening it replaces the list.
        list.performItemClick(null, 0, 0);
        assertNull(activity.findViewById(R.id.AllApplicationsList));
        assertEquals("The launcher is up to date", text(activity, R.id.AboutLauncherNextVersionText));
        Button updateLauncher = activity.findViewById(R.id.AboutUpdateLauncherButton);
        Button updateMediaApp = activity.findViewById(R.id.AboutUpdateMediaAppButton);
        // The launcher update button is INVISIBLE while no update has been found.
        assertEquals(View.INVISIBLE, updateLauncher.getVisibility());

        // the hourly check finds both updates, and the shown About follows
        String launcherApk = "launcher apk";
        String launcher = "updates.mediaapp.example/launcher/";
        // Launcher update files: minimum supported code 1, then a version file of code, apk name,
        // version name and the md5 of the apk text.
        served.put(launcher + "MediaAppLauncher_min_supported_version_code.txt", "1");
        served.put(launcher + "MediaAppLauncher.apk.version",
                "21300\nMediaAppLauncher-21300.apk\n2.13.0\n" + md5(launcherApk) + "\n");
        served.put(launcher + "MediaAppLauncher-21300.apk", launcherApk);
        String mediaApp = "updates.mediaapp.example/stb-mediaapp/";
        served.put(mediaApp + "MediaApp_stb_min_supported_version_code.txt", "1");
        // The media app's version file has no md5 line, yet its update is still offered.
        served.put(mediaApp + "MediaApp_stb.apk.version", "500\nMediaApp-500.apk\n5.0\n");
        served.put(mediaApp + "MediaApp-500.apk", "media app apk");
        // Moving the looper clock forward one hour fires the hourly check; idleUntil then waits
        // until both downloads have shown their buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        idleUntil(() -> updateMediaApp.getVisibility() == View.VISIBLE && updateLauncher.getVisibility() == View.VISIBLE);

        assertEquals("Launcher version 2.12.27", text(activity, R.id.AboutLauncherVersionText));
        assertEquals("Version 2.13.0 is ready to install", text(activity, R.id.AboutLauncherNextVersionText));
        // With no media app installed, the text says so and the media app button reads Install
        // rather than an update label.
        assertEquals("The media app is not installed", text(activity, R.id.AboutMediaAppVersionText));
        assertEquals("Version 5.0 is ready to install", text(activity, R.id.AboutMediaAppNextVersionText));
        assertEquals("Install", text(activity, R.id.AboutUpdateMediaAppButton));
        // focus went to the first update found; right and left move between the two
        assertTrue(updateLauncher.isFocused() || updateMediaApp.isFocused());
        // Right moves focus to the media app button; a second right has nowhere to go and returns
        // false, and left behaves the same way at the launcher button.
        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(updateMediaApp.isFocused());
        assertFalse(keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(updateLauncher.isFocused());
        assertFalse(keyUp(activity, KeyEvent.KEYCODE_DPAD_LEFT));
        // Center on the focused launcher button starts an ACTION_VIEW on the downloaded
        // MediaAppLauncher.apk in the files dir.
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(app.getFileStreamPath("MediaAppLauncher.apk").getPath(), install.getData().getPath());

        // Right is handled again because focus sits on the launcher button; clicking the media app
        // button opens its own downloaded apk.
        assertTrue(keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
        updateMediaApp.performClick();
        assertEquals(app.getFileStreamPath("MediaApp_stb.apk").getPath(),
                shadowOf(app).getNextStartedActivity().getData().getPath());

        assertTrue(keyUp(activity, KeyEvent.KEYCODE_BACK));
        // The About views go away after a delay, so the test waits for them rather than checking
        // at once.
        idleUntil(() -> activity.findViewById(R.id.AboutLauncherVersionText) == null);
    }

    @Test
    public void startsTheDownloadedFirmware() throws Exception {
        // A known box is needed, because the firmware path on the server includes its name,
        // smbox213.
        Fixtures.box("Lifestream", "smbox213 sunchip 20170605");
        String firmware = "firmware image";
        String server = "firmware.tvservice.example/TvService/smbox213/";
        served.put(server + "Firmware_min_supported_version.txt", "1");
        // The version file offers firmware 20180101, above the box's 20170605, together with
        // update.zip, its md5 and the action to start.
        served.put(server + "Firmware.version",
                "1\n20180101\nunused\nupdate.zip\n" + md5(firmware) + "\nupdate.zip\ntv.sybedor.action.UPDATE\n");
        served.put(server + "update.zip", firmware);

        MainActivity activity = start();
        // No click is needed: after start the launcher downloads the firmware and starts the
        // update intent by itself.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals("tv.sybedor.action.UPDATE", update.getAction());
        assertEquals(app.getFileStreamPath("update.zip").getPath(), update.getData().getPath());
    }

    private static String text(MainActivity activity, int id) {
        // Returns the text shown by the TextView with the given id.
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
