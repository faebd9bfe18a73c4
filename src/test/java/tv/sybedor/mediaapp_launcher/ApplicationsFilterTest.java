/*
 * Checks ApplicationsFilter's ordering and exclusion rules on lists of bare apps built only from
 * package names. Each test feeds a JSON filter and compares the package names that come out, in
 * order.
 */
package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

public class ApplicationsFilterTest {
    private static List<InstalledApplication> apps(String... packageNames) {
        List<InstalledApplication> apps = new ArrayList<>();
        for (String packageName : packageNames) {
            InstalledApplication app = new InstalledApplication();
            app.setPackageName(packageName);
            apps.add(app);
        }
        return apps;
    }

    /**
     * Returns the surviving package names in output order, so each assertion checks order as well
     * as membership.
     */
    private static List<String> filter(String json, String... packageNames) {
        List<String> result = new ArrayList<>();
        for (InstalledApplication app : new ApplicationsFilter(json).filter(apps(packageNames))) {
            result.add(app.packageName());
        }
        return result;
    }

    @Test
    public void whiteListFirstThenOthersLessTheBlackList() {
        String json = "{\"white_list\": [\"c\"], \"black_list\": [\"b\"], \"show_other\": true}";
        // c leads as white-listed; a and d follow in input order, and black-listed b is gone.
        assertEquals(Arrays.asList("c", "a", "d"), filter(json, "a", "b", "c", "d"));
    }

    @Test
    public void withoutShowOtherOnlyTheWhiteList() {
        String json = "{\"white_list\": [\"c\", \"a\"], \"black_list\": [\"a\"], \"show_other\": false}";
        // Expected a then c: white-listed apps come out in input order, not list order, and a
        // stays though it is also black-listed; b is dropped because show_other is false.
        assertEquals(Arrays.asList("a", "c"), filter(json, "a", "b", "c"));
    }

    @Test
    public void aBrokenFilterShowsEveryApp() {
        // The null entry makes an app with a null package name, and it is expected to be dropped
        // while a and b stay.
        assertEquals(Arrays.asList("a", "b"), filter("not json", "a", "b", null));
        // parsing stops at the first missing key: the black list is skipped and others show
        assertEquals(Arrays.asList("b", "a"), filter("{\"white_list\": [\"b\"]}", "a", "b"));
    }
}
