/*
 * Downloads the app filter JSON from the launcher update server, with the launcher's query
 * parameters added, and writes it to an internal file. The file's existence alone marks the filter
 * as initialized. update returns a deferred Completable whose volatile flag is true from
 * subscription until completion or failure. A non-200 status or a failed write surfaces as an
 * IOException error.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import io.reactivex.Completable;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.MediaAppUpdateSettings;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;

/**
 * Keeps the app filter fetched from the launcher update server as the internal file
 * app_filter.json, which the applications list reads before the bundled one.
 */
public class AppFilterController {
    public static final String APP_FILTER_FILE = "app_filter.json";

    private final Context mContext;
    private volatile boolean mIsUpdating = false;

    public AppFilterController(Context context) {
        mContext = context;
    }

    public boolean isInitialized() {
        return FileUtilities.fileExists(mContext, APP_FILTER_FILE);
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public Completable update(Context context) {
        // There is no subscribeOn here, so download runs on whichever thread subscribes unless the
        // caller adds a scheduler.
        return Completable.fromAction(() -> download(context))
                .doOnSubscribe(d -> mIsUpdating = true)
                .doFinally(() -> mIsUpdating = false);
    }

    private void download(Context context) throws IOException {
        // For example server + "/app_filter.json?version_code=…&box_model=…", since the base URL
        // has no "?".
        String url = UrlQueryParameters.addQuery(MediaAppUpdateSettings.LAUNCHER_UPDATE_SERVER + "/" + APP_FILTER_FILE);
        ScreenLog.message("AppFilterController", String.format("Downloading app filter: %s", url));
        AndroidHttpClient client = AndroidHttpClient.newInstance("mediavendor:android_stb_launcher");
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            // Only exactly 200 is accepted; for any other status nothing is written, so the
            // previous file stays as it was.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(String.format("Failed to download: %s", url));
            }
            String json = FileUtilities.inputStreamToString(response.getEntity().getContent());
            // saveFile writes with newFile true, so a successful download replaces the whole
            // previous file instead of appending to it.
            if (!FileUtilities.saveFile(context, APP_FILTER_FILE, json)) {
                throw new IOException(String.format("Failed to write %s", APP_FILTER_FILE));
            }
        } finally {
            client.close();
        }
    }
}
