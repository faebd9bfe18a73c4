/*
 * Checks two small value types. One is Filter's median over a fixed window of recent integers. The
 * other is UpdateInfo, which must survive a Bundle written to a Parcel and read back, and which
 * must also handle a null bundle.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.Filter;
import tv.sybedor.mediaapp_launcher.about.domain.update.UpdateInfo;

@RunWith(LauncherTestRunner.class)
public class FilterAndUpdateInfoTest {
    @Test
    public void filterGivesTheMedianOfTheLastValues() {
        Filter filter = new Filter(3);
        filter.addValue(9);
        // A single value in a window of three is not returned as the median: 0 is expected.
        assertEquals(0, filter.getMedianValue());
        filter.addValue(1);
        filter.addValue(5);
        // The window holds 9, 1 and 5, sorted 1, 5, 9, so the median is 5.
        assertEquals(5, filter.getMedianValue());
        // the oldest value, 9, is overwritten
        filter.addValue(2);
        // The window now holds 1, 5 and 2, sorted 1, 2, 5, so the median is 2.
        assertEquals(2, filter.getMedianValue());

        Filter even = new Filter(4);
        for (int value : new int[] {8, 1, 3, 5}) {
            even.addValue(value);
        }
        // An even count: sorted 1, 3, 5, 8, the middle pair 3 and 5 gives (3 + 5) / 2 = 4.
        assertEquals(4, even.getMedianValue());
    }

    @Test
    public void updateInfoSurvivesABundleRoundTrip() {
        UpdateInfo info = new UpdateInfo();
        info.setLauncherInfo(true, "2.13.0");
        info.setFirmwareInfo(true, "20180101");

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(info.toBundle());
        // Rewinds before reading, so the bundle is rebuilt from the written bytes rather than
        // reused as an object.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(UpdateInfo.class.getClassLoader());
        UpdateInfo read = UpdateInfo.createFromBundle(bundle);

        assertTrue(read.hasLauncherUpdate());
        assertEquals("2.13.0", read.getLauncherNextVersion());
        assertFalse(read.hasMediaAppUpdate());
        // Media app info that was never set reads back as false and null.
        assertNull(read.getMediaAppNextVersion());
        assertEquals("20180101", read.getFirmwareNextVersion());
        assertTrue(read.hasAnyUpdate());

        // A null bundle gives an info with no updates instead of throwing.
        assertFalse(UpdateInfo.createFromBundle(null).hasAnyUpdate());
    }
}
