/*
 * Checks how KnownDevices reads the box from the manufacturer and Build.DISPLAY values that
 * Fixtures.box sets: the model, firmware number, device name, install method and operator checks.
 * Within each test every read follows the latest box call, so one test can walk through several
 * boxes in turn.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import tv.sybedor.mediaapp_launcher.KnownDevices.AppInstallMethod;
import tv.sybedor.mediaapp_launcher.KnownDevices.Model;

@RunWith(LauncherTestRunner.class)
public class KnownDevicesTest {
    @Test
    public void readsTheBoxFromBuildDisplay() {
        // From "smbox213 sunchip 20170605", the first word becomes the device name and the third
        // becomes the firmware number 20170605.
        Fixtures.box("Lifestream", "smbox213 sunchip 20170605");
        assertEquals(Model.BOX213, KnownDevices.getModel());
        assertEquals(AppInstallMethod.PM_INSTALL_WITH_SU, KnownDevices.getAppInstallMethod());
        assertEquals(20170605, KnownDevices.getFirmwareVersion());
        assertEquals("smbox213", KnownDevices.getLifestreamDevicesName());
        assertTrue(KnownDevices.isSmotreshkaBox());
        assertFalse(KnownDevices.isUnknownModel());
    }

    @Test
    public void installMethodFollowsTheHardwareFamily() {
        Fixtures.box("Lifestream", "ttkbox303NA sunchip 20180101");
        assertEquals(AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY, KnownDevices.getAppInstallMethod());
        assertTrue(KnownDevices.isTTKBox());

        // only one ttkbox214 firmware installs with su
        Fixtures.box("Lifestream", "ttkbox214 sunchip 20171026");
        // 20171026 installs with su, but the very next number, 20171027, already goes back to the
        // system key, so the boundary is exact.
        assertEquals(AppInstallMethod.PM_INSTALL_WITH_SU, KnownDevices.getAppInstallMethod());
        Fixtures.box("Lifestream", "ttkbox214 sunchip 20171027");
        assertEquals(AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY, KnownDevices.getAppInstallMethod());
    }

    @Test
    public void otherBoxesAreUnknown() {
        // A known display with another manufacturer still counts as unknown: it falls back to the
        // package installer and has an empty device name.
        Fixtures.box("Other", "smbox213 sunchip 20170605");
        assertTrue(KnownDevices.isUnknownModel());
        assertEquals(AppInstallMethod.PACKAGE_INSTALLER, KnownDevices.getAppInstallMethod());
        assertEquals("", KnownDevices.getLifestreamDevicesName());

        // Without the middle word the display no longer matches a known box, and the firmware
        // number reads as 0.
        Fixtures.box("Lifestream", "smbox213 20170605");
        assertTrue(KnownDevices.isUnknownModel());
        assertEquals(0, KnownDevices.getFirmwareVersion());
    }

    @Test
    public void unifiedNameBoxesTakeTheOperatorFromThisBuild() {
        // The unified name box316RA maps to BOX316RA, which counts as the operator's box here, not
        // the other operator's, and has an empty branded model.
        Fixtures.box("Lifestream", "box316RA sunchip 20190101");
        assertEquals(Model.BOX316RA, KnownDevices.getModel());
        assertTrue(KnownDevices.isSmotreshkaBox());
        assertFalse(KnownDevices.isMTSBox());
        assertEquals("", KnownDevices.getBrandedModel());

        Fixtures.box("Lifestream", "mtstvbox316RA sunchip 20190101");
        // The device name read from mtstvbox316RA comes back renamed to the 317RA model.
        assertEquals("mtstvbox317RA", KnownDevices.changeMTSBoxModelIfNeeded(KnownDevices.getLifestreamDevicesName()));
    }
}
