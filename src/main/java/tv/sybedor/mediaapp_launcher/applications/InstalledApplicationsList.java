/*
 * Wraps the package manager. app builds one InstalledApplication from a package's info. listAll
 * collects package names from the launcher and leanback-launcher activity queries, optionally adds
 * every installed package, turns each name into an app and sorts by label. filter drops the named
 * packages, and launch starts a package through its normal or leanback launch intent.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the installed apps from the package manager and launches them.
 */
public class InstalledApplicationsList {

    /**
     * Returns the installed app, or null when the package is not installed.
     */
    public static InstalledApplication app(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 ask only for the base info, which includes the version fields used below.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            InstalledApplication app = new InstalledApplication();
            app.setPackageName(info.packageName);
            app.setVersionCode(info.versionCode);
            app.setVersionName(info.versionName);
            // Without application info, label and icon stay null.
            if (info.applicationInfo != null) {
                app.setLabel(pm.getApplicationLabel(info.applicationInfo).toString());
                app.setIcon(pm.getApplicationIcon(info.applicationInfo));
            }
            return app;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The apps that have a launcher or leanback-launcher activity, sorted by label; with
     * withoutLauncherActivity also every other installed package.
     */
    public static List<InstalledApplication> listAll(Context context, boolean withoutLauncherActivity) {
        PackageManager pm = context.getPackageManager();
        // A set removes duplicates, so an app with both a launcher and a leanback activity, or
        // with several launcher activities, appears once; the linked order is kept for
        // tie-breaking.
        Set<String> packageNames = new LinkedHashSet<>();
        for (String category : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                packageNames.add(info.activityInfo.packageName);
            }
        }
        if (withoutLauncherActivity) {
            for (PackageInfo info : pm.getInstalledPackages(0)) {
                packageNames.add(info.packageName);
            }
        }

        List<InstalledApplication> result = new ArrayList<>();
        for (String packageName : packageNames) {
            InstalledApplication app = app(context, packageName);
            if (app != null) {
                result.add(app);
            }
        }
        // String.valueOf turns a null label into "null", so unlabelled apps sort under that word
        // instead of throwing; List.sort is stable, so equal labels keep set order.
        result.sort((a, b) -> String.valueOf(a.label()).compareToIgnoreCase(String.valueOf(b.label())));
        return result;
    }

    /**
     * Returns the list without the given packages.
     */
    public static List<InstalledApplication> filter(List<InstalledApplication> list, String... packageNames) {
        // contains uses equals, so an app with a null package name is kept unless null is also
        // among the excluded names.
        List<String> excluded = Arrays.asList(packageNames);
        List<InstalledApplication> result = new ArrayList<>();
        for (InstalledApplication app : list) {
            if (!excluded.contains(app.packageName())) {
                result.add(app);
            }
        }
        return result;
    }

    public static void launch(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Tries the regular launcher intent first, then the leanback one; a package with neither
        // is silently not started.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        }
        if (intent != null) {
            // Required when the context is not an activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
