/*
 * Checks a server for a newer build of a configured package, downloads its apk, and then starts
 * installing it. A background AsyncTask works through these steps in order: it fetches a minimum
 * supported version code, downloads a version file to a temporary name and compares it with the
 * local copy and with the installed version code, and then downloads the apk to a temporary file,
 * resuming with an HTTP Range request when possible and verifying size and md5. On the UI thread,
 * onPostExecute renames the temporary files to their target names only when the result is
 * UPDATE_RESULT_NEW_VERSION. Callers set the URLs and target files, call prepare(), then
 * checkUpdate(), poll isChecking() and getLoadedPercent(), and finally call startUpdate().
 * Progress counters, state and the current version file are shared between threads under the
 * Updater's monitor.
 */
package tv.sybedor.mediaapp_launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Updater {

    /**
     * Placeholder in the apk URL that is replaced by the apk file name from the server's version
     * file, so ".../%APK_FILE%" with name "app.apk" becomes ".../app.apk".
     */
    public final static String APK_FILE_NAME_PARAMETER = "%APK_FILE%";

    /**
     * Result codes of the background check; only UPDATE_RESULT_NEW_VERSION makes onPostExecute
     * move the temporary files into place.
     */
    public final static int UPDATE_RESULT_SAME_VERSION = 1;
    public final static int UPDATE_RESULT_NEW_VERSION = 2;
    public final static int UPDATE_RESULT_INTERNET_FAILURE = 3;
    public final static int UPDATE_RESULT_NEWER_VERSION_INSTALLED = 4;

    /**
     * checkUpdate sets STATE_CHECKING, and onPostExecute or prepare sets it back to STATE_IDLE.
     */
    private final static int STATE_IDLE = 1;
    private final static int STATE_CHECKING = 2;

    private String mName = "";
    private String mPackage = "";
    /**
     * When true, the check first fetches a minimum supported version code and ends as an internet
     * failure if that fetch or its parsing fails.
     */
    private boolean mCheckMinSupportedVersionCode = true;

    private String mMinSupportedVersionCodeUrl;
    private String mApkUrl;
    private String mApkTargetFile;
    private String mApkTmpFile;
    private String mVersionCodeUrl;
    private String mVersionCodeTargetFile;
    private String mVersionCodeTmpFile;

    /**
     * Progress counters: mSavedBytes are bytes already on disk from an interrupted download,
     * mLoadedBytes are bytes received by the current request, and mTotalBytes is the expected full
     * size; getLoadedPercent combines them.
     */
    private int mState = STATE_IDLE;
    private boolean mIsFinishing = false;
    private int mTotalBytes = 0;
    private int mSavedBytes = 0;
    private int mLoadedBytes = 0;
    /**
     * -1 until a check parses a value; a later failed parse keeps the previous value.
     */
    private int mMinSupportedVersionCode = -1;
    /**
     * Stays null until prepare() runs; the getters, startUpdate and the check all dereference it.
     */
    private VersionFile mCurrentVersionFile = null;
    /**
     * -1 means unknown, and then the check skips the comparison with the installed version.
     */
    private int mInstalledVersionCode = -1;

    Context mContext = null;

    public Updater(Context context) {
        mContext = context;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setUpdatedPackage(String package_) {
        mPackage = package_;
    }

    public void setCheckMinSupportedVersionCode(boolean check) {
        mCheckMinSupportedVersionCode = check;
    }

    public void setMinSupportedVersionCodeUrl(String url) {
        mMinSupportedVersionCodeUrl = url;
    }

    public void setApkUrl(String url) {
        mApkUrl = url;
    }

    /**
     * Also derives the temporary download name by appending ".tmp", so "app.apk" gives
     * "app.apk.tmp"; data is written there and renamed only after a successful check.
     */
    public void setApkTargetFile(String file) {
        mApkTargetFile = file;
        mApkTmpFile = mApkTargetFile + ".tmp";
    }

    public void setVersionCodeUrl(String url) {
        mVersionCodeUrl = url;
    }

    /**
     * As with the apk, the version file is downloaded to the ".tmp" name and reaches the target
     * name only in onPostExecute.
     */
    public void setVersionCodeTargetFile(String file) {
        mVersionCodeTargetFile = file;
        mVersionCodeTmpFile = mVersionCodeTargetFile + ".tmp";
    }

    /**
     * Must run before checkUpdate, startUpdate or the version getters. A missing or unreadable
     * version file still yields a VersionFile whose version code is -1.
     */
    public void prepare() {
        mCurrentVersionFile = loadVersionFile(mVersionCodeTargetFile);
        mState = STATE_IDLE;
    }

    public void setInstalledVersionCode(int currentVersion) {
        mInstalledVersionCode = currentVersion;
    }

    public void clearInstalledVersionCode() {
        mInstalledVersionCode = -1;
	}
	
    /**
     * Returns whether a background check was started; a call made while a check is running returns
     * false. The counters are reset so that getLoadedPercent starts at 0 for the new check.
     */
    public boolean checkUpdate() {
        boolean res = false;
        int curState;
        synchronized (this) {
            curState = mState;
        }
        if (curState != STATE_CHECKING) {
            mTotalBytes = 0;
            mSavedBytes = 0;
            mLoadedBytes = 0;
            mState = STATE_CHECKING;
            new CheckUpdate(this).execute();
            res = true;
        }
        return res;
    }

    public boolean isChecking() {
        synchronized (this) {
            return (mState == STATE_CHECKING);
        }
    }

    public boolean isFinishing() {
        synchronized (this) {
            return mIsFinishing;
        }
    }

    /**
     * Counts resumed bytes as loaded: 400 saved plus 100 loaded out of 1000 gives 50.0. Returns 0
     * while the total is still 0 so there is no division by zero.
     */
    public float getLoadedPercent() {
        synchronized (this) {
            return mTotalBytes == 0 ? 0 : ((float)(mLoadedBytes + mSavedBytes) / mTotalBytes) * 100;
        }
    }

    /**
     * True once a version file with a parseable numeric first line has been loaded.
     */
    public boolean hasCurrentVersion() {
        synchronized (this) {
            return (mCurrentVersionFile.versionCode() != -1);
        }
    }

    public int currentVersionCode() {
        synchronized (this) {
            return mCurrentVersionFile.versionCode();
        }
    }

    public String currentVersionName() {
        synchronized (this) {
            return mCurrentVersionFile.versionName();
        }
    }

    /**
     * False until a check has parsed a value; the value then persists across later checks.
     */
    public boolean hasMinSupportedVersionCode() {
        return (mMinSupportedVersionCode != -1);
    }

    public int minSupportedVersionCode() {
        return mMinSupportedVersionCode;
    }

    /**
     * Installs the apk stored under mApkTargetFile by the method KnownDevices reports. Both pm
     * branches pass the file path and the current version code to PMInstallActivity, and the last
     * branch sends an ACTION_VIEW intent to a package installer. Call it only after a check has
     * produced a new version, so that the target file holds the verified apk.
     */
    public void startUpdate() {
        String name = mName;
        // Log prefix: a non-empty name gets a trailing space, and an empty name adds nothing.
        if (!name.equals("")) name += " ";

        KnownDevices.AppInstallMethod method = KnownDevices.getAppInstallMethod();
        if (method == KnownDevices.AppInstallMethod.PM_INSTALL_WITH_SU) {
            ScreenLog.message("Updater", name + "Using pm install with su...");
            Intent activity = new Intent(mContext, PMInstallActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.putExtra("tv.sybedor.mediaapp_launcher.install_method", method.toString());
            activity.putExtra("apkFilePath", mApkTargetFile);
            activity.putExtra("tv.sybedor.mediaapp_launcher.apk_version_code", mCurrentVersionFile.versionCode());
            mContext.startActivity(activity);
        } else if (method == KnownDevices.AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY) {
            ScreenLog.message("Updater", name + "Using pm install ...");
            Intent activity = new Intent(mContext, PMInstallActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.putExtra("tv.sybedor.mediaapp_launcher.install_method", method.toString());
            activity.putExtra("apkFilePath", mApkTargetFile);
            activity.putExtra("tv.sybedor.mediaapp_launcher.apk_version_code", mCurrentVersionFile.versionCode());
            mContext.startActivity(activity);
        } else {
            ScreenLog.message("Updater", name + "Using packageinstaller...");
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // getFileStreamPath resolves the name in the app's private files directory, the same
            // place openFileInput reads and the temp-file rename writes.
            installIntent.setDataAndType(Uri.fromFile(mContext.getFileStreamPath(mApkTargetFile)),
                                         "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // try AOSP packageinstaller
            installIntent.setPackage("com.android.packageinstaller");
            try {
                mContext.startActivity(installIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    // try Google packageinstaller
                    installIntent.setPackage("com.google.android.packageinstaller");
                    mContext.startActivity(installIntent);
                } catch (ActivityNotFoundException ee) {
                    ScreenLog.message("Updater", name + "No package installer found");
                }
            }
        }
    }

    /**
     * Runs the network steps off the UI thread and hands the result code to onPostExecute on the
     * UI thread; it also receives byte progress from FileUtilities as a BytesLoadedListener.
     */
    private class CheckUpdate extends AsyncTask<String, String, Integer> implements FileUtilities.BytesLoadedListener {

        private Updater mUpdater = null;

        public CheckUpdate(Updater updater) {
            mUpdater = updater;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Every early return closes the client and returns a failure or no-update code, so the
         * target files are never touched here; only the .tmp files change.
         */
        @Override
        protected Integer doInBackground(String... strings) {
            String name = mName;
            if (!name.equals("")) name += " ";

            Calendar calendar = Calendar.getInstance();
            // Seconds since the epoch, used only for the log line.
            long now = calendar.getTimeInMillis() / 1000;
            ScreenLog.message("Updater", name + String.format("Started update check at %d...", now));

            AndroidHttpClient client = AndroidHttpClient.newInstance("mediavendor:android_stb_launcher");

            // Stays true when the minimum-version check is disabled, so the gate after it passes.
            boolean loadedMinSupportedVersionCode = true;

            // 1. Load min supported version code
            if (mCheckMinSupportedVersionCode) {
                loadedMinSupportedVersionCode = false;
                try {
                    String minSupportedVersionCodeUrl = UrlQueryParameters.addQuery(mMinSupportedVersionCodeUrl);
                    HttpGet get = new HttpGet(minSupportedVersionCodeUrl);
                    HttpResponse r = client.execute(get);
                    if (r.getStatusLine().getStatusCode() != 200) {
                        ScreenLog.message("Updater", name + String.format("Failed to download: %s", minSupportedVersionCodeUrl));
                        client.close();
                        return UPDATE_RESULT_INTERNET_FAILURE;
                    }
                    HttpEntity e = r.getEntity();
                    String minSupportedVersionCode = FileUtilities.inputStreamToString(e.getContent());
                    // An empty or non-numeric body leaves loadedMinSupportedVersionCode false, so
                    // the check ends below as an internet failure while mMinSupportedVersionCode
                    // keeps its earlier value.
                    if (!minSupportedVersionCode.equals("")) {
                        try {
                            int prevMinSupportedVersionCode = mMinSupportedVersionCode;
                            mMinSupportedVersionCode = Integer.parseInt(minSupportedVersionCode.trim());
                            if (prevMinSupportedVersionCode != mMinSupportedVersionCode) {
                                ScreenLog.message("Updater", name + String.format("New min supported versionCode: %d", mMinSupportedVersionCode));
                            }
                            loadedMinSupportedVersionCode = true;
                        } catch (Exception e2) {}
                    }
                } catch (Exception e) {
                    ScreenLog.message("Updater", name + String.format("Something is wrong: %s", e.getMessage()));
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
            }

            if (!loadedMinSupportedVersionCode) {
                client.close();
                return UPDATE_RESULT_INTERNET_FAILURE;
            }

            // 2. Load version data from server and compare

            // version file of a previously interrupted download, if any
            VersionFile partialVersionFile = loadVersionFile(mVersionCodeTmpFile);
            VersionFile loadedVersionFile;

            // The partial version file has to be read before this download overwrites
            // mVersionCodeTmpFile. The fresh copy is then parsed, and a missing or non-numeric
            // version code counts as a failure.
            try {
                String versionCodeUrl = UrlQueryParameters.addQuery(mVersionCodeUrl);
                HttpGet get = new HttpGet(versionCodeUrl);
                HttpResponse r = client.execute(get);
                if (r.getStatusLine().getStatusCode() != 200) {
                    ScreenLog.message("Updater", String.format(name + "Failed to download: %s", versionCodeUrl));
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
                HttpEntity e = r.getEntity();
                if (!FileUtilities.inputStreamToFile(mContext, e.getContent(), mVersionCodeTmpFile, true, null, null)) {
                    ScreenLog.message("Updater", String.format(name + "Failed to download or write: %s", versionCodeUrl));
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
                loadedVersionFile = loadVersionFile(mVersionCodeTmpFile);
                int loadedVersionCode = loadedVersionFile.versionCode();
                if (loadedVersionCode == -1) {
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
            } catch (Exception e) {
                ScreenLog.message("Updater", name + String.format("Something is wrong: %s", e.getMessage()));
                client.close();
                return UPDATE_RESULT_INTERNET_FAILURE;
            }

            // With installed code 12, a server code of 12 or 11 returns NEWER_VERSION_INSTALLED
            // and 13 continues; the step is skipped while the installed code is -1.
            if (mInstalledVersionCode != -1 &&
                loadedVersionFile.versionCode() <= mInstalledVersionCode) {
                ScreenLog.message("Updater", name + String.format("Version on server is older or the same that installed"));
                client.close();
                return UPDATE_RESULT_NEWER_VERSION_INSTALLED;
            }

            // The check stops only when all four fields match the held version file; a difference
            // in the version name alone still goes on to the apk step.
            if (loadedVersionFile.cmp(mCurrentVersionFile)) {
                ScreenLog.message("Updater", name + String.format("Same version, nothing to do"));
                client.close();
                return UPDATE_RESULT_SAME_VERSION;
            }

            // we don't need to download apk file again if our current
            // apk file has the same name and md5 hash

            boolean sameFiles = mCurrentVersionFile.sameApkFile(loadedVersionFile);

            // sameApkFile ignores md5 when either side lacks one, so here the kept apk is hashed
            // to decide. With both names "a.apk", current md5 "" and server md5 "abc", the target
            // file counts as the same only if its md5 is "abc".
            if (sameFiles && 
                mCurrentVersionFile.apkFileMd5().equals("") && 
                !loadedVersionFile.apkFileMd5().equals("")) {
                String md5 = FileUtilities.calculateMd5Hex(mContext, mApkTargetFile);
                sameFiles = md5.equals(loadedVersionFile.apkFileMd5());
            }

            if (!sameFiles) {
                // 3. Download new apk file
                String loadedApkFileName = loadedVersionFile.apkFileName();
                String url = mApkUrl.replace(Updater.APK_FILE_NAME_PARAMETER, loadedApkFileName);
                url = UrlQueryParameters.addQuery(url);
                ScreenLog.message("Updater", String.format(name + "Loading new apk: %s", url));
                int savedBytes = -1;
                // Resumes only when the server's version file equals the one left by the
                // interrupted attempt; otherwise the bytes in the temp apk may belong to another
                // build. A savedBytes of -1 means a full download.
                if (loadedVersionFile.cmp(partialVersionFile)) {
                    savedBytes = FileUtilities.fileSize(mContext, mApkTmpFile);
                }
                int fullFileSize = -1;
                try {
                    HttpGet get = new HttpGet(url);
                    if (savedBytes != -1) {
                        ScreenLog.message("Updater", name + String.format("Continuing download from %d bytes", savedBytes));
                        // Requests everything from the saved offset onward, so 400 saved bytes
                        // give "bytes=400-".
                        get.addHeader("Range", String.format("bytes=%d-", savedBytes));
                    }
                    boolean finishedDownloading = false;
                    HttpResponse r = client.execute(get);
                    if (savedBytes != -1) {
                        // 206 means the resume works and 416 means the offset is at or past the
                        // end. Any other status triggers a second request without Range, and
                        // savedBytes is reset to -1 so that this body is written as a fresh file.
                        if (r.getStatusLine().getStatusCode() != 206 && //partial content
                            r.getStatusLine().getStatusCode() != 416) { //range not satisfable
                            ScreenLog.message("Updater", name + "Range is not supported, downloading whole file");
                            savedBytes = -1;
                            get = new HttpGet(url);
                            r = client.execute(get);
                            if (r.getStatusLine().getStatusCode() != 200) { 
                                ScreenLog.message("Updater", String.format(name + "Failed to download: %s", url));
                                client.close();
                                return UPDATE_RESULT_INTERNET_FAILURE;
                            }
                        } else {
                            if (r.getStatusLine().getStatusCode() == 416) {
                                // This might be the case if we've already completely downloaded apk file
                                // but for some reason didn't / couldn't install and continue to download
                                // If md5 is available, we will be able to figure this out
                                // at file checking stage
                                // If not, this update process will lead to updating version code while
                                // keeping old version of apk
                                // So just skip downloading
                                finishedDownloading = true;
                            }
                        }
                    } else if (r.getStatusLine().getStatusCode() != 200) {
                        ScreenLog.message("Updater", String.format(name + "Failed to download: %s", url));
                        client.close();
                        return UPDATE_RESULT_INTERNET_FAILURE;
                    }
                    if (!finishedDownloading) {
                        HttpEntity e = r.getEntity();
                        // Held under the Updater's monitor because getLoadedPercent reads these
                        // fields from another thread. The total is this response's length plus the
                        // saved bytes, so 600 remaining plus 400 saved gives 1000. An unknown
                        // length leaves fullFileSize at -1, which skips the size check.
                        synchronized (mUpdater) {
                            mSavedBytes = 0;
                            if (savedBytes != -1) {
                                mSavedBytes = savedBytes;
                            }
                            if (e.getContentLength() >= 0) {
                                mTotalBytes = (int)e.getContentLength() + mSavedBytes;
                            } else {
                                mTotalBytes = mSavedBytes;
                            }
                            if (e.getContentLength() >= 0) {
                                fullFileSize = mTotalBytes;
                            }
                        }
                        // The fourth argument of inputStreamToFile is true for a fresh download
                        // and false when resuming from savedBytes.
                        boolean newFile = true;
                        if (savedBytes != -1) {
                            newFile = false;
                        }
                        // Passing this as the listener lets OnBytesLoaded update mLoadedBytes
                        // during the transfer.
                        if (!FileUtilities.inputStreamToFile(mContext, e.getContent(), mApkTmpFile, newFile, null, this)) {
                            ScreenLog.message("Updater", String.format(name + "Failed to download or write: %s", url));
                            client.close();
                            return UPDATE_RESULT_INTERNET_FAILURE;
                        }
                        if (savedBytes != -1) {
                            ScreenLog.message("Updater", String.format(name + "Loaded apk file with resumed download and it's size: %d", FileUtilities.fileSize(mContext, mApkTmpFile)));
                        }
                    }
                } catch (Exception e) {
                    ScreenLog.message("Updater", name + String.format("Something is wrong: %s", e.getMessage()));
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }

                // check downloaded file size if we know it
                if (fullFileSize != -1) {
                    int dlApkSize = FileUtilities.fileSize(mContext, mApkTmpFile);
                    if (dlApkSize != fullFileSize) {
                        ScreenLog.message("Updater", String.format(name + "Wrong file size, desired: %d, actual: %d", fullFileSize, dlApkSize));
                        client.close();
                        return UPDATE_RESULT_INTERNET_FAILURE;
                    }
                }

                // validate md5 hash if we know it
                if (!loadedVersionFile.apkFileMd5().equals("")) {
                    String md5 = FileUtilities.calculateMd5Hex(mContext, mApkTmpFile);
                    if (!md5.equals(loadedVersionFile.apkFileMd5())) {
                        FileUtilities.deleteFile(mContext, mApkTmpFile);
                        ScreenLog.message("Updater", String.format(name + "Wrong md5 check sum for apk file"));
                        client.close();
                        return UPDATE_RESULT_INTERNET_FAILURE;
                    }
                }
            } else {
                // the apk is kept, so a partial one of an earlier download must not replace it
                FileUtilities.deleteFile(mContext, mApkTmpFile);
            }

            // Also reached when the existing apk was kept; then only the version file changes.
            client.close();

            return UPDATE_RESULT_NEW_VERSION;
        }
 
        @Override
        protected void onPostExecute(Integer result) {
            // On any result other than NEW_VERSION, the state goes back to idle and the .tmp files
            // stay on disk, where a later check can resume the apk from them.
            String name = mName;
            if (!name.equals("")) name += " ";
            ScreenLog.message("Updater", String.format(name + "Update check finished"));
            if (result.intValue() != UPDATE_RESULT_NEW_VERSION) {
                synchronized (mUpdater) {
                    mState = STATE_IDLE;
                    mIsFinishing = false;
                }
                return;
            }
            // mIsFinishing is true while the files are renamed, so isFinishing() reports that a
            // swap is under way.
            synchronized (mUpdater) {
                mIsFinishing = true;
            }
            // rename tmp files
            renameFile(mApkTmpFile, mApkTargetFile);
            renameFile(mVersionCodeTmpFile, mVersionCodeTargetFile);
            // load new version file values
            VersionFile vf = loadVersionFile(mVersionCodeTargetFile);
            int versionCode = vf.versionCode();
            String versionName = vf.versionName();
            synchronized (mUpdater) {
                mCurrentVersionFile = vf;
                mState = STATE_IDLE;
                mIsFinishing = false;
            }
            ScreenLog.message("Updater", String.format(name + "Loaded new version, versionCode: %d, versionName: %s", versionCode, versionName));
        }

        @Override
        public void OnBytesLoaded(int totalLoaded) {
            mLoadedBytes = totalLoaded;
        }

        /**
         * renameTo's boolean result is not checked.
         */
        private void renameFile(String fromFileName, String toFileName) {
            File from = mContext.getFileStreamPath(fromFileName);
            File to = mContext.getFileStreamPath(toFileName);
            from.renameTo(to);
        }
    }

    /**
     * Parses up to four meaningful lines in order (version code, apk name, version name, md5) and
     * skips lines starting with "//" or "#" and empty lines. A missing file or read error leaves
     * the remaining fields at their defaults, and the method never returns null. For example, "#
     * c", "42", "app.apk", "1.2" gives 42, "app.apk", "1.2" and an empty md5.
     */
    private VersionFile loadVersionFile(String fileName) {
        VersionFile res = new VersionFile();
        int lineIndex = 0;
        String line;
        int versionCode = -1;
        String apkFileName = "";
        String versionName = "";
        String apkFileMd5 = "";

        try {
            FileInputStream fis = mContext.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader r = new BufferedReader(isr);
            do {
                line = r.readLine();
                if (line == null) break;
                if (line.startsWith("//")) continue;
                if (line.startsWith("#")) continue;
                if (line.length() == 0) continue;
                // First version code line
                if (lineIndex == 0) {
                    // The line is not trimmed, so " 42" fails to parse and stays -1, and it still
                    // counts as the first line, which moves the next line to the apk name.
                    try { versionCode = Integer.parseInt(line); } catch (Exception e) {}
                } else if (lineIndex == 1) {
                    // Second apk file name
                    apkFileName = line.trim();
                } else if (lineIndex == 2) {
                    // Third version name
                    versionName = line.trim();
                } else if (lineIndex == 3) {
                    // Fourth apk file md5 digest
                    apkFileMd5 = line.trim();
                    // Reading stops after the md5 line, so any later lines are ignored.
                    break;
                }
                lineIndex ++;
            } while (line != null);
            r.close();
        } catch (Exception e) {}
        res.setVersionCode(versionCode);
        res.setApkFileName(apkFileName);
        res.setVersionName(versionName);
        res.setApkFileMd5(apkFileMd5);
        return res;
    }

    /**
     * Holds the values of one parsed version file; -1 and empty strings mean a field was absent.
     */
    private static class VersionFile {
        private int mVersionCode = -1;
        private String mApkFileName = "";
        private String mVersionName = "";
        private String mApkFileMd5 = "";

        public VersionFile() {}

        public void setVersionCode(int version) {
            mVersionCode = version;
        }

        public int versionCode() {
            return mVersionCode;
        }

        public void setApkFileName(String apkFileName) {
            mApkFileName = apkFileName;
        }

        public String apkFileName() {
            return mApkFileName;
        }

        public void setVersionName(String versionName) {
            mVersionName = versionName;
        }

        public String versionName() {
            return mVersionName;
        }

        public String apkFileMd5() {
            return mApkFileMd5;
        }

        public void setApkFileMd5(String md5) {
            mApkFileMd5 = md5;
        }

        /**
         * Compares all fields exactly, empty md5 included, so files that differ only by md5 ""
         * versus "abc" are unequal.
         */
        public boolean cmp(int versionCode, String apkFileName, String versionName, String apkFileMd5) {
            return (mVersionCode == versionCode &&
                    mApkFileName.equals(apkFileName) &&
                    mVersionName.equals(versionName) &&
                    mApkFileMd5.equals(apkFileMd5));
        }

        public boolean cmp(VersionFile vf) {
            return cmp(vf.versionCode(),
                       vf.apkFileName(),
                       vf.versionName(),
                       vf.apkFileMd5());
        }

        // file name and md5 hash comparison should be enough
        // provided md5 was set 
        public boolean sameApkFile(VersionFile vf) {
            // An md5 that is empty on either side is ignored: "a.apk" with "" and "a.apk" with
            // "abc" count as the same file, while two different non-empty hashes do not.
            if (!mApkFileName.equals(vf.apkFileName())) return false;
            if (!mApkFileMd5.equals("") &&
                !vf.apkFileMd5().equals("")) {
                return mApkFileMd5.equals(vf.apkFileMd5());
            }
            return true;
        }

        /**
         * Resets every field to the same defaults a new instance has.
         */
        public void clear() {
            mVersionCode = -1;
            mApkFileName = "";
            mVersionName = "";
            mApkFileMd5 = "";
        }
    }
}
