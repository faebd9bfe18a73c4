/*
 * Holds the fixed server addresses, remote path suffixes, local file names and build switches for
 * updating the launcher, its settings app, the media app and firmware, and builds firmware URLs in
 * getFirmwareServer. Every field is a static final compile-time constant, so other classes get
 * these values copied in when they are compiled and must be rebuilt after one changes.
 */
package tv.sybedor.mediaapp_launcher;

import android.text.TextUtils;

public class MediaAppUpdateSettings {
    public static final String BACKGROUNDS_URL = "http://updates.tvservice.example" + "/launcher/backgrounds";

    public static final String FRONTEND_SERVER = "https://fe.tvservice.example:8447";
    public static final String CONFIG_SERVER ="https://tvservice.stbconf-api.example/stbconf/v1/configuration" ;
    public static final String LAUNCHER_KEY = "default";

    public static final String FIRMWARE_UPDATE_SERVER = "http://firmware.tvservice.example/TvService";

    public static final String SIGNATURE_PUBLIC_KEY = "smotreshka_public.der";

    public static final String TIME_SERVER = "http://updates.tvservice.example";
    public static final String LAUNCHER_UPDATE_SERVER = "http://updates.tvservice.example" + "/launcher";
    public static final String SETTINGS_UPDATE_SERVER = "http://updates.tvservice.example" + "/launcher/AppSettings";
    public static final String MEDIAAPP_UPDATE_SERVER = "http://updates.tvservice.example" + "/stb-mediaapp";

    /**
     * Each *_VERSION_CODE_URL and *_MIN_SUPPORTED_VERSION_CODE_URL value begins with a slash while
     * the server bases above end without one, so a plain concatenation of the two has exactly one
     * separator; the *_TARGET_FILE values are bare file names with no slash.
     */
    public static final String LAUNCHER_VERSION_CODE_URL = "/MediaAppLauncher.apk.version";
    public static final String LAUNCHER_MIN_SUPPORTED_VERSION_CODE_URL = "/MediaAppLauncher_min_supported_version_code.txt";
    public static final String LAUNCHER_APK_TARGET_FILE = "MediaAppLauncher.apk";
    public static final String LAUNCHER_VERSION_CODE_TARGET_FILE = "MediaAppLauncher.apk.version";

    public static final String SETTINGS_VERSION_CODE_URL = "/MediaAppSettings.apk.version";
    public static final String SETTINGS_MIN_SUPPORTED_VERSION_CODE_URL = "/MediaAppSettings_min_supported_version_code.txt";
    public static final String SETTINGS_APK_TARGET_FILE = "MediaAppSettings.apk";
    public static final String SETTINGS_VERSION_CODE_TARGET_FILE = "MediaAppSettings.apk.version";

    public static final String MEDIAAPP_VERSION_CODE_URL = "/MediaApp_stb.apk.version";
    public static final String MEDIAAPP_MIN_SUPPORTED_VERSION_CODE_URL = "/MediaApp_stb_min_supported_version_code.txt";
    public static final String MEDIAAPP_APK_TARGET_FILE = "MediaApp_stb.apk";
    public static final String MEDIAAPP_VERSION_CODE_TARGET_FILE = "MediaApp_std.apk.version";

    public static final String BUILD_TYPE = "DISTR";

    public static final boolean HAS_SERVER = true;
    public static final boolean HAS_FIRMWARE_UPDATES = true;

    /**
     * Joins FIRMWARE_UPDATE_SERVER and urlPart with one slash, so urlPart "a.bin" gives the base
     * followed by "/a.bin"; a null or empty urlPart returns the base unchanged rather than a base
     * ending in a slash, because TextUtils.isEmpty is true for both.
     */
    public static String getFirmwareServer(String urlPart){
        return (!TextUtils.isEmpty(urlPart) && !TextUtils.isEmpty(FIRMWARE_UPDATE_SERVER)) ? FIRMWARE_UPDATE_SERVER+'/'+urlPart : FIRMWARE_UPDATE_SERVER;
    }
}
