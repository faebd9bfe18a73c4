/*
 * Tests the launcher and media app Updaters against served files. A check fetches the minimum
 * supported code, the version file and the apk, verifies the apk's md5 and keeps it under a fixed
 * name in the files dir. Further tests cover installing in the box's way, repeat checks, failures,
 * and resuming partial .tmp downloads with a range request. check() is the shared entry point: it
 * starts a check, asserts that it began and waits for it to end.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.sybedor.mediaapp_launcher.Fixtures.idleUntil;
import static tv.sybedor.mediaapp_launcher.Fixtures.md5;
import static tv.sybedor.mediaapp_launcher.Fixtures.read;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import tv.sybedor.mediaapp_launcher.app_updater.LauncherUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.MediaAppUpdaterHelper;

@RunWith(LauncherTestRunner.class)
public class UpdaterTest {
    private static final String LAUNCHER = "updates.mediaapp.example/launcher/";
    /**
     * This text is the whole apk, and its md5 goes into the version file.
     */
    private static final String APK = "launcher 2.13.0 apk bytes";

    @Rule
    public Fixtures.ServedFolder served = new Fixtures.ServedFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Served before each test: minimum code 21000, the apk, and a version file whose md5
        // matches it.
        served.put(LAUNCHER + "MediaAppLauncher_min_supported_version_code.txt", "21000\n");
        served.put(LAUNCHER + "MediaAppLauncher-21300.apk", APK);
        versionFile(md5(APK));
    }

    private void versionFile(String md5) throws Exception {
        // The leading "# launcher" line is skipped; after it come the code, apk name, version name
        // and md5.
        served.put(LAUNCHER + "MediaAppLauncher.apk.version",
                "# launcher\n21300\nMediaAppLauncher-21300.apk\n2.13.0\n" + md5 + "\n");
    }

    private Updater check() throws Exception {
        Updater updater = LauncherUpdaterHelper.create(app);
        // checkUpdate returns true once a check has started; the wait then ends when isChecking
        // turns false.
        assertTrue(updater.checkUpdate());
        idleUntil(() -> !updater.isChecking());
        return updater;
    }

    @Test
    public void downloadsTheNewVersionAndInstallsItTheBoxsWay() throws Exception {
        Updater updater = check();

        assertEquals(21000, updater.minSupportedVersionCode());
        assertEquals(21300, updater.currentVersionCode());
        assertEquals("2.13.0", updater.currentVersionName());
        // The apk is kept as MediaAppLauncher.apk, not under the served name
        // MediaAppLauncher-21300.apk.
        assertEquals(APK, read(app.getFileStreamPath("MediaAppLauncher.apk")));
        // The first request is the minimum-version file over https; it carries version_code=21227
        // and an empty box_model on this unknown box.
        assertEquals("https://updates.mediaapp.example/launcher/MediaAppLauncher_min_supported_version_code.txt"
                + "?version_code=21227&box_model=", served.server.requests().get(0));

        // An unknown box installs through the package installer.
        updater.startUpdate();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file", install.getData().getScheme());
        assertEquals(app.getFileStreamPath("MediaAppLauncher.apk").getPath(), install.getData().getPath());

        // A box that installs with su hands the apk to the silent-install screen.
        Fixtures.box("Lifestream", "smbox213 sunchip 20170605");
        // On the su box, the same updater starts PMInstallActivity with the file name and
        // NEW_TASK, which is needed to start an activity from the application context.
        updater.startUpdate();
        Intent silent = shadowOf(app).getNextStartedActivity();
        assertEquals(PMInstallActivity.class.getName(), silent.getComponent().getClassName());
        assertEquals("MediaAppLauncher.apk", silent.getStringExtra("apkFilePath"));
        assertTrue((silent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The next check finds the same version and keeps it.
        Updater again = check();
        assertEquals(21300, again.currentVersionCode());

        // A new version of the same apk keeps the downloaded file, not a partial one left over.
        Fixtures.put(app.getFilesDir(), "MediaAppLauncher.apk.tmp", APK.substring(0, 10));
        served.put(LAUNCHER + "MediaAppLauncher.apk.version",
                "21301\nMediaAppLauncher-21300.apk\n2.13.1\n" + md5(APK) + "\n");
        assertEquals(21301, check().currentVersionCode());
        assertEquals(APK, read(app.getFileStreamPath("MediaAppLauncher.apk")));
    }

    @Test
    public void mediaAppUpdaterDownloadsFromItsOwnServer() throws Exception {
        String apk = "media app apk";
        String server = "updates.mediaapp.example/stb-mediaapp/";
        served.put(server + "MediaApp_stb_min_supported_version_code.txt", "1\n");
        served.put(server + "MediaApp_stb.apk.version", "500\nMediaApp-500.apk\n5.0\n" + md5(apk) + "\n");
        served.put(server + "MediaApp-500.apk", apk);

        // The media app updater uses its own path and file names, and keeps the apk as
        // MediaApp_stb.apk.
        Updater updater = MediaAppUpdaterHelper.create(app);
        updater.checkUpdate();
        idleUntil(() -> !updater.isChecking());

        assertEquals("5.0", updater.currentVersionName());
        assertEquals(apk, read(app.getFileStreamPath("MediaApp_stb.apk")));
    }

    @Test
    public void failuresKeepNoVersion() throws Exception {
        // 404 on the version file
        new File(served.getRoot(), LAUNCHER + "MediaAppLauncher.apk.version").delete();
        // A missing version file gives a 404, which leaves no current version.
        assertFalse(check().hasCurrentVersion());

        // an apk whose md5 differs from the version file's is dropped
        versionFile(md5("other bytes"));
        // With a mismatched md5, both the partial file and the final apk are deleted.
        assertFalse(check().hasCurrentVersion());
        assertFalse(app.getFileStreamPath("MediaAppLauncher.apk.tmp").exists());
        assertFalse(app.getFileStreamPath("MediaAppLauncher.apk").exists());
    }

    @Test
    public void resumesAnInterruptedDownload() throws Exception {
        // the version file and the first bytes of the apk from an earlier, interrupted check
        versionFile(md5(APK));
        // A copy of the version file in .version.tmp and 10 bytes in .apk.tmp, as a download
        // broken midway leaves them.
        Fixtures.put(app.getFilesDir(), "MediaAppLauncher.apk.version.tmp",
                read(new File(served.getRoot(), LAUNCHER + "MediaAppLauncher.apk.version")));
        Fixtures.put(app.getFilesDir(), "MediaAppLauncher.apk.tmp", APK.substring(0, 10));

        Updater updater = check();

        assertEquals(21300, updater.currentVersionCode());
        assertEquals(APK, read(app.getFileStreamPath("MediaAppLauncher.apk")));
        // Request 2, the apk, asks only for the bytes from offset 10 onward.
        assertTrue(served.server.requests().get(2).endsWith(" bytes=10-"));

        // a file already whole is answered 416 and kept
        app.getFileStreamPath("MediaAppLauncher.apk.version").delete();
        // With the whole apk already in .tmp, the range starts past its end, the server answers
        // 416, and the file counts as complete.
        Fixtures.put(app.getFilesDir(), "MediaAppLauncher.apk.version.tmp",
                read(new File(served.getRoot(), LAUNCHER + "MediaAppLauncher.apk.version")));
        Fixtures.put(app.getFilesDir(), "MediaAppLauncher.apk.tmp", APK);
        assertEquals(21300, check().currentVersionCode());
        assertEquals(APK, read(app.getFileStreamPath("MediaAppLauncher.apk")));
    }
}
