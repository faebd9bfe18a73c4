/*
 * Publishes the current and offered versions of the settings app, the launcher, the media app and
 * the device firmware to a content provider, and keeps them up to date. The constructor inserts
 * one row per component with its current version, an empty new version and a false update flag.
 * observeChanges subscribes to each updater's result stream; for the three apps it also merges in
 * package-change events filtered by package id. Each event rewrites that component's row through
 * its own URI with a freshly read current version, the updater's offered version and a recomputed
 * update flag. stopObserveChanges disposes all four subscriptions at once.
 */
package tv.sybedor.mediaapp_launcher.updates_provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;

public class UpdatesProviderClient {

    /**
     * Marker value only: each source is mapped to it so streams of different element types can be
     * merged into one Observable, and subscribers never read it.
     */
    private final int UPDATE_EVENT = 0;

    private final String TAG = UpdatesProviderClient.class.getName();

    /**
     * Collects the four subscriptions made in observeChanges. By RxJava's rules, once disposed it
     * also disposes anything added later, so calling observeChanges after stopObserveChanges
     * leaves no live subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final Updater settingsUpdater;
    private final Updater launcherUpdater;
    private final Updater mediaAppUpdater;
    private final FirmwareUpdater firmwareUpdater;
    private final AppUpdateReceiver updateReceiver;

    private final ContentResolver contentResolver;
    private final PackageManager packageManager;
    private final LogCallback logger;



    /**
     * Takes every collaborator from the app object, then seeds the provider with one row per
     * component. The later update calls in observeChanges rewrite these rows through
     * component-specific URIs.
     */
    public UpdatesProviderClient(LauncherApp app) {
        settingsUpdater = app.getSettingsUpdater();
        launcherUpdater = app.getLauncherUpdater();
        mediaAppUpdater = app.getMediaappUpdater();
        firmwareUpdater = app.getFirmwareUpdater();
        updateReceiver = app.getAppUpdateReceiver();
        contentResolver = app.getContentResolver();
        packageManager = app.getPackageManager();
        // Routes every message to the Android debug log under this class's name.
        logger = (message) -> Log.d(TAG, message);

        insertLauncherCurVersion();
        insertMediaAppCurVersion();
        insertFirmwareCurVersion();
        insertSettingsCurVersion();
    }

    /**
     * Each subscription uses empty error and completion handlers. An error ends that stream
     * silently, and after that the component's row is no longer refreshed.
     */
    public void observeChanges() {

        // Either a new settings updater result or an install/change event for the settings package
        // refreshes the settings row.
        final Disposable settingNewVerObserver = Observable.merge(
                settingsUpdater.getResult().map((r) -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter((c) -> "tv.sybedor.smotreshka.stb_settings".equals(c.packageId))
                        .map((c) -> UPDATE_EVENT))
                .subscribe((r) -> updateSettingsInfo(), (e) -> {}, () -> {});

        final Disposable launcherNewVerObserver = Observable.merge(
                launcherUpdater.getResult().map((r) -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter((c) -> "tv.sybedor.smotreshka_launcher".equals(c.packageId))
                        .map((c) -> UPDATE_EVENT))
                .subscribe((r) -> updateLauncherInfo(), (e) -> {}, () -> {});

        final Disposable mediaAppNewVerObserver = Observable.merge(
                mediaAppUpdater.getResult().map((r) -> UPDATE_EVENT),
                updateReceiver.getChanges()
                        .filter((c) -> MediaAppPackage.GetPackageName().equals(c.packageId))
                        .map((c) -> UPDATE_EVENT))
                .subscribe((r) -> updateMediaAppInfo(), (e) -> {}, () -> {});

        // Firmware has no package to watch, so only the updater's result stream triggers a
        // refresh.
        final Disposable firmwareNewVerObserver = firmwareUpdater
                .getResult().map((r) -> UPDATE_EVENT)
                .subscribe((num) -> updateFirmwareInfo(), (e) -> {}, () -> {});

        disposables.addAll(launcherNewVerObserver, mediaAppNewVerObserver,
                firmwareNewVerObserver, settingNewVerObserver);
    }

    public void stopObserveChanges() {
        disposables.dispose();
    }

    /**
     * The firmware version comes from the device, not from PackageManager, so this row is always
     * attempted. App rows are skipped when their package is missing. Exceptions outside the three
     * caught types propagate out of the constructor.
     */
    private void insertFirmwareCurVersion() {
        final String curVersion = KnownDevices.getFirmwareVersionStr();
        final ContentValues values = new ContentValues();
        values.put("name", "firmware");
        values.put("cur_version", curVersion);
        values.put("new_version", "");
        values.put("has_updates", false);

        try {
            logger.onLog("curVersion: " + curVersion);
            contentResolver.insert(UpdatesProviderContract.baseUri(), values);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        }
    }

    private void insertSettingsCurVersion() {
        insertCurVersion("settings",
                "tv.sybedor.smotreshka.stb_settings",
                UpdatesProviderContract.baseUri());
    }

    private void insertLauncherCurVersion() {
        insertCurVersion("launcher",
                "tv.sybedor.smotreshka_launcher",
                UpdatesProviderContract.baseUri());
    }

    private void insertMediaAppCurVersion() {
        insertCurVersion("mediaapp",
                MediaAppPackage.GetPackageName(),
                UpdatesProviderContract.baseUri());
    }

    /**
     * Returns an empty string for an empty package name or a package that is not installed, so
     * callers can write it to the provider without a null check.
     */
    private String getCurAppVersionName(String packageName) {

        if (TextUtils.isEmpty(packageName)) {
            return "";
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }

        if (packageInfo == null) {
            return "";
        }

        return packageInfo.versionName;
    }

    /**
     * Returns -1 as a sentinel for an empty name or a missing package. The canUpdate methods read
     * -1 as no update possible.
     */
    private int getCurAppVersionCode(String packageName) {

        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }

        if (packageInfo == null) {
            return -1;
        }

        return packageInfo.versionCode;
    }

    /**
     * Rewrites the row addressed by uri with null selection arguments, so the URI alone picks the
     * row. Calls with an empty appName are ignored. Unlike the inserts, this also catches any
     * other Exception, so a provider failure never escapes into the Rx subscriber.
     */
    private void updateProviderInfo(Uri uri, String appName, String curVer,
                                    String newVer, boolean needUpdate) {

        if (TextUtils.isEmpty(appName)) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("name", appName);
        values.put("cur_version", curVer);
        values.put("new_version", newVer);
        values.put("has_updates", needUpdate);

        logger.onLog("HAS_UPDATE" + needUpdate);

        try {
            contentResolver.update(uri, values, null, null);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        } catch (Exception e) {
            logger.onLog("contentResolver unknown exception: " + e);
        }
    }

    /**
     * Unlike the getters, this has no empty-name check. A package that is not installed only logs
     * and inserts no row, so later updates for that component find no seeded row.
     */
    private void insertCurVersion(String name, String packageName, Uri uri) {

        logger.onLog("updateCurVersions package: %s", packageName);

        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.onLog("exception: " + e);
        }

        if (packageInfo == null) {
            return;
        }

        final String curVersion = packageInfo.versionName;

        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("cur_version", curVersion);
        values.put("new_version", "");
        values.put("has_updates", false);

        try {
            logger.onLog("curVersion: " + curVersion);
            contentResolver.insert(uri, values);
        } catch (NullPointerException | UnsupportedOperationException | IllegalArgumentException e) {
            logger.onLog("contentResolver exception: " + e);
        }
    }

    /**
     * True only when the updater knows both a minimum supported and a current version, and the
     * installed code is valid and lower than the offered one. Example: installed 41, offered 42
     * gives true; installed 42 or not installed (-1) gives false.
     */
    private boolean canUpdateSettings() {
        if (!settingsUpdater.hasMinSupportedVersionCode() || !settingsUpdater.hasCurrentVersion()) {
            logger.onLog("not has min supported version code");
            return false;
        }

        final String PACKAGE_NAME = "tv.sybedor.smotreshka.stb_settings";
        final int appVersionCode = getCurAppVersionCode(PACKAGE_NAME);

        // The >= test means an equal or newer installed build never counts as an update.
        if (appVersionCode == -1 || appVersionCode >= settingsUpdater.currentVersionCode()) {
            logger.onLog("appVersionCode is not valid: " + appVersionCode);
            return false;
        }

        return true;
    }

    /**
     * Same rule as the settings check, without logging: a missing package (-1) or an installed
     * code at or above launcherUpdater.currentVersionCode() yields false.
     */
    private boolean canUpdateLauncher() {

        if (!launcherUpdater.hasMinSupportedVersionCode() || !launcherUpdater.hasCurrentVersion()) {
            return false;
        }

        final String PACKAGE_NAME = "tv.sybedor.smotreshka_launcher";
        final int appVersionCode = getCurAppVersionCode(PACKAGE_NAME);
        if (appVersionCode == -1) {
            return false;
        }

        return appVersionCode < launcherUpdater.currentVersionCode();
    }

    /**
     * Same rule again for the media app, whose package name comes from MediaAppPackage rather than
     * a literal.
     */
    private boolean canUpdateMediaApp() {

        if (!mediaAppUpdater.hasMinSupportedVersionCode() || !mediaAppUpdater.hasCurrentVersion()) {
            return false;
        }

        final String PACKAGE_NAME = MediaAppPackage.GetPackageName();
        final int appVersionCode = getCurAppVersionCode(PACKAGE_NAME);
        if (appVersionCode == -1) {
            return false;
        }

        return appVersionCode < mediaAppUpdater.currentVersionCode();
    }

    /**
     * All three firmware updater conditions must hold; while a check is in progress no update is
     * reported, even if one was ready before.
     */
    private boolean canUpdateFirmware() {
        return firmwareUpdater.isReadyToUpdate() && firmwareUpdater.hasUserDialog() && !firmwareUpdater.isChecking();
    }

    /**
     * The installed version is read again on every event, so after a package change the row shows
     * the newly installed version. The offered version comes straight from the updater.
     */
    private void updateSettingsInfo() {

        logger.onLog("update settings info");

        final String PACKAGE_NAME = "tv.sybedor.smotreshka.stb_settings";
        final String curSettsVersion = getCurAppVersionName(PACKAGE_NAME);
        final String newSettsVersion = settingsUpdater.currentVersionName();
        final boolean hasSettsUpdates = canUpdateSettings();

        updateProviderInfo(UpdatesProviderContract.settingsUri(),
                "settings", curSettsVersion, newSettsVersion, hasSettsUpdates);
    }

    /**
     * Builds the launcher row the same way: current name from PackageManager, offered name from
     * launcherUpdater, flag from canUpdateLauncher.
     */
    private void updateLauncherInfo() {

        logger.onLog("update launcher info");

        final String PACKAGE_NAME = "tv.sybedor.smotreshka_launcher";
        final String curLaunVersion = getCurAppVersionName(PACKAGE_NAME);
        final String newLaunVersion = launcherUpdater.currentVersionName();
        final boolean hasLaunUpdates = canUpdateLauncher();

        updateProviderInfo(UpdatesProviderContract.launcherUri(),
                "launcher", curLaunVersion, newLaunVersion, hasLaunUpdates);
    }

    /**
     * Same pattern for the media app, keyed by the package name MediaAppPackage returns.
     */
    private void updateMediaAppInfo() {

        logger.onLog("update mediaapp info");

        final String PACKAGE_NAME = MediaAppPackage.GetPackageName();
        final String curMaVersion = getCurAppVersionName(PACKAGE_NAME);
        final String newMaVersion = mediaAppUpdater.currentVersionName();
        final boolean hasMaUpdates = canUpdateMediaApp();

        updateProviderInfo(UpdatesProviderContract.mediaAppUri(),
                "mediaapp", curMaVersion, newMaVersion, hasMaUpdates);
    }

    private void updateFirmwareInfo() {

        logger.onLog("update firmware info");

        final String curFwVersion = KnownDevices.getFirmwareVersionStr();
        final long fwVersion = firmwareUpdater.getFirmwareVersion();
        // A value of -1 from the updater becomes an empty new_version. Any other value is written
        // as its decimal text, e.g. 1234 becomes "1234".
        final String newFwVersion = fwVersion == -1 ? "" : Long.toString(fwVersion);
        final boolean hasFwUpdate = canUpdateFirmware();

        updateProviderInfo(UpdatesProviderContract.firmwareUri(),
                "firmware", curFwVersion, newFwVersion, hasFwUpdate);
    }
}
