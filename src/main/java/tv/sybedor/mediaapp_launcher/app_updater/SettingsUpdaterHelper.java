/*
 * Builds the Updater for the separate settings app. It follows the same steps as the other updater
 * helpers. URLs are formed from one server base, target files get fixed names, minimum-version
 * checking is enabled and prepare() runs. The installed version code is supplied last, and only if
 * the settings package is installed.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class SettingsUpdaterHelper {
	private static final String UPDATE_SERVER = "https://updates.mediaapp.example/launcher/AppSettings";
    private static final String MIN_SUPPORTED_VERSION_CODE_URL = "/MediaAppSettings_min_supported_version_code.txt";
    private static final String APK_URL = "/%APK_FILE%";
	private static final String APK_TARGET_FILE = "MediaAppSettings.apk";
	private static final String VERSION_CODE_URL = "/MediaAppSettings.apk.version";
	private static final String VERSION_CODE_TARGET_FILE = "MediaAppSettings.apk.version";

	private static final String UPDATER_NAME = "SETTINGS_UPDATER";


	public static Updater create(Context appContext) {
		Updater updater = new Updater(appContext);
		updater.setName(UPDATER_NAME);
		// The same package literal is used again for the installed-version lookup; the two must
		// stay identical.
		updater.setUpdatedPackage("tv.sybedor.smotreshka.stb_settings");
        updater.setCheckMinSupportedVersionCode(true);
        updater.setMinSupportedVersionCodeUrl(UPDATE_SERVER + MIN_SUPPORTED_VERSION_CODE_URL);
        updater.setApkUrl(UPDATE_SERVER + APK_URL);
		updater.setApkTargetFile(APK_TARGET_FILE);
		updater.setVersionCodeUrl(UPDATE_SERVER + VERSION_CODE_URL);
		updater.setVersionCodeTargetFile(VERSION_CODE_TARGET_FILE);
		// All server and file settings must be in place before this call.
		updater.prepare();

		InstalledApplication app = InstalledApplicationsList.app(appContext, "tv.sybedor.smotreshka.stb_settings");
		// When the settings app is absent, no installed version code is set.
		if (app != null)
			updater.setInstalledVersionCode(app.versionCode());

		return updater;
	}
}
