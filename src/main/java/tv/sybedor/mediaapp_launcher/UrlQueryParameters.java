package tv.sybedor.mediaapp_launcher;

import android.net.Uri;

import tv.sybedor.smotreshka_launcher.BuildConfig;

/**
 * Tells the update servers which launcher and box ask.
 */
public class UrlQueryParameters {
    public static String addQuery(String url) {
        return url + (url.contains("?") ? "&" : "?")
                + "version_code=" + BuildConfig.VERSION_CODE
                + "&box_model=" + Uri.encode(KnownDevices.getLifestreamDevicesName());
    }
}
