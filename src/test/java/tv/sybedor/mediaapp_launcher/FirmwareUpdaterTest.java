/*
 * Drives FirmwareUpdater against a local served folder. Each test writes the server's version
 * files and image, runs a check until isChecking turns false, then inspects the internal update
 * file, the version file in external files and any started install intent. The cases cover a full
 * download and install start, no newer firmware, a missing version file, a wrong md5, and resuming
 * a partial download with a range request.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.sybedor.mediaapp_launcher.Fixtures.idleUntil;
import static tv.sybedor.mediaapp_launcher.Fixtures.md5;
import static tv.sybedor.mediaapp_launcher.Fixtures.read;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


@RunWith(LauncherTestRunner.class)
public class FirmwareUpdaterTest {
    /**
     * A path relative to the served root; updater passes getFirmwareServer("smbox213") and expects
     * the files to be found here.
     */
    private static final String FIRMWARE_SERVER = "firmware.tvservice.example/TvService/smbox213/";
    /**
     * The image contents; their md5 goes into the version file, so a matching download is
     * accepted.
     */
    private static final String FIRMWARE = "firmware 20180101 image";
    private static final String ACTION = "tv.sybedor.action.UPDATE_FIRMWARE";

    @Rule
    public Fixtures.ServedFolder served = new Fixtures.ServedFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Minimum supported version 20170101, which minSupportedVersion is asserted to return.
        served.put(FIRMWARE_SERVER + "Firmware_min_supported_version.txt", "20170101\n");
        served.put(FIRMWARE_SERVER + "update-20180101.zip", FIRMWARE);
        versionFile(md5(FIRMWARE));
    }

    private void versionFile(String md5) throws Exception {
        served.put(FIRMWARE_SERVER + "Firmware.version",
                "1\n20180101\nunused\nupdate-20180101.zip\n" + md5 + "\nupdate.zip\n" + ACTION + "\n");
    }

    private FirmwareUpdater updater(int installedVersion) {
        FirmwareUpdater updater = new FirmwareUpdater(app);
        updater.setUpdateUrl(MediaAppUpdateSettings.getFirmwareServer("smbox213"));
        updater.setInstalledVersion(installedVersion);
        updater.prepare();
        return updater;
    }

    private FirmwareUpdater check(int installedVersion) throws Exception {
        FirmwareUpdater updater = updater(installedVersion);
        assertTrue(updater.checkUpdate());
        // checkUpdate works in the background; this waits until the check is over before any file
        // is inspected.
        idleUntil(() -> !updater.isChecking());
        return updater;
    }

    @Test
    public void downloadsStartsAndClearsTheFirmware() throws Exception {
        // Installed 20170605 lies between the minimum 20170101 and the server's 20180101, so the
        // update is taken.
        FirmwareUpdater updater = check(20170605);

        assertEquals(20170101, updater.minSupportedVersion());
        assertEquals(20180101, updater.currentVersion());
        assertEquals(FIRMWARE, read(app.getFileStreamPath("update.zip")));
        // The version file lives in external files, while the image lives in internal files.
        assertTrue(new File(app.getExternalFilesDir(null), "Firmware.version").exists());
        // a new updater reads the kept version file
        assertEquals(20180101, updater(20170605).currentVersion());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        updater.startUpdate(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACTION, intent.getAction());
        // The install is started as an activity with the configured action, and its data is the
        // internal image's path.
        assertEquals(app.getFileStreamPath("update.zip").getPath(), intent.getData().getPath());

        // once that version is installed, the delete mark clears the version and its file
        assertFalse(updater(20180101).hasCurrentVersion());
        assertFalse(app.getFileStreamPath("update.zip").exists());
        assertFalse(new File(app.getExternalFilesDir(null), "Firmware.version").exists());
    }

    @Test
    public void keepsNothingWhenTheServerHasNoNewerFirmware() throws Exception {
        // With installed version -1, checkUpdate returns false and no check starts.
        assertFalse(updater(-1).checkUpdate());
        // An installed version equal to the server's leaves no current version and no file.
        assertFalse(check(20180101).hasCurrentVersion());
        assertFalse(app.getFileStreamPath("update.zip").exists());
    }

    @Test
    public void failuresKeepNoVersion() throws Exception {
        // With the server's version file gone, the check ends without a version.
        new File(served.getRoot(), FIRMWARE_SERVER + "Firmware.version").delete();
        assertFalse(check(20170605).hasCurrentVersion());

        // A wrong md5 makes the check keep neither the image nor its .tmp file.
        versionFile(md5("other image"));
        assertFalse(check(20170605).hasCurrentVersion());
        assertFalse(app.getFileStreamPath("update.zip").exists());
        assertFalse(app.getFileStreamPath("update.zip.tmp").exists());
    }

    @Test
    public void resumesAnInterruptedDownload() throws Exception {
        // Puts the server's version file as an unfinished .tmp copy and the image's first 8 bytes
        // as update.zip.tmp, as if a download had stopped partway.
        Fixtures.put(app.getExternalFilesDir(null), "Firmware.version.tmp",
                read(new File(served.getRoot(), FIRMWARE_SERVER + "Firmware.version")));
        Fixtures.put(app.getFilesDir(), "update.zip.tmp", FIRMWARE.substring(0, 8));

        // The check finishes from those partial files and the full image ends up in update.zip.
        assertEquals(20180101, check(20170605).currentVersion());
        assertEquals(FIRMWARE, read(app.getFileStreamPath("update.zip")));
        // Index 2 is the third request served, and it asks for a range from offset 8, the partial
        // file's length, so only the rest is fetched.
        assertTrue(served.server.requests().get(2).endsWith(" bytes=8-"));
    }
}
