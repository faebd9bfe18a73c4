/*
 * Downloads and installs packages the configuration asks for, and removes blacklisted ones.
 * InstallPackages keeps only packages that are missing or older, queues each with the system
 * DownloadManager and records the download id. The onCompleteDownload receiver runs on its own
 * HandlerThread and matches each finished id back to that shared list. It installs at once unless
 * the installed app is on screen; then the install is retried on a timer. RegisterReceiver must
 * run before InstallPackages, since it fetches the DownloadManager that enqueue and query use. The
 * atomic state goes back to idle once the pending list empties.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.smotreshka_launcher.R;

class ConfigurationHelper {
    private MainActivity            m_activity;
    private DownloadManager         m_downloadManager;
    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds this
     * helper; delayed installs run there, not on the receiver thread.
     */
    private final Handler           m_showUpdaterWindowHandler = new Handler();
    /**
     * Pending downloads, written by InstallPackages and drained by onCompleteDownload, which
     * removes one entry per finished download.
     */
    private ArrayList<AppConfiguration.PackageDownloadData>     m_downloadsList = new ArrayList<>();
    /**
     * Milliseconds between delayed-install checks, and the time each check adds to its timer.
     */
    private double                  m_delayTime = 0;
    /**
     * Total time, in milliseconds, a foreground app may defer its install before it is forced.
     */
    private double                  m_upperBoundTime = 0;
    /**
     * Atomic because callers and the receiver thread both read and write it.
     */
    private final AtomicInteger     m_state = new AtomicInteger(STATE_IDLE);
    private HandlerThread           m_receiverThread;

    // Значения для обычного отнимания времени
    private static final double    RELEASE_DELAY_TIME = 5 * 60 * 1000;									// 5 минут
    private static final double	   RELEASE_UPPER_BOUND_TIME = 24 * 60 * 60 * 1000;						// 24 часа

    // Значения для отладки
    private static final int        DEBUG_DELAY_TIME        = 5 * 60 * 1000;                            // 5 минут
    private static final int        DEBUG_UPPER_BOUND_TIME  = 15 * 60 * 1000;                           // 15 минут

    public static final int STATE_IDLE                      = 0;
    public static final int STATE_PROCESSING                = 1;


    public ConfigurationHelper() {
    }

    public void SetActivity(MainActivity activity) {
        m_activity = activity;
    }

    public void SetState(int state) {
        m_state.set(state);
    }

    public int GetState() { return m_state.get(); }

    /**
     * Receiving on a dedicated HandlerThread keeps the completion callback, with its cursor query
     * and install calls, off the activity's main thread.
     */
    public void RegisterReceiver() {
        m_downloadManager = (DownloadManager) m_activity.getSystemService(Context.DOWNLOAD_SERVICE);

        m_receiverThread = new HandlerThread("HandlerThread");
        m_receiverThread.start();
        Looper looper = m_receiverThread.getLooper();

        Handler handler = new Handler(looper);
        m_activity.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, handler);
    }

    /**
     * quitSafely lets messages already queued on the receiver thread finish before its looper
     * stops.
     */
    public void UnregisterReceiver() {
        m_activity.unregisterReceiver(onCompleteDownload);
        m_receiverThread.quitSafely();
    }

    /**
     * Filters out packages that are already up to date, so an empty result sets the state to idle
     * and queues nothing. The two timing arguments are stored as given and passed through
     * setTimings.
     */
    public void InstallPackages(ArrayList<AppConfiguration.PackageDownloadData> downloads, final double delayMinutes, final double upperBoundMinutes) {
        ArrayList<AppConfiguration.PackageDownloadData> packages = getAppsForInstall(downloads);
        if (packages.isEmpty()) {
            SetState(STATE_IDLE);
            return;
        }

        m_downloadsList = packages;
        m_delayTime = delayMinutes;
        m_upperBoundTime = upperBoundMinutes;
        setTimings();
        for(AppConfiguration.PackageDownloadData app : m_downloadsList) {
            // The local file name is the last path segment of the URL, for example "a/b/app.apk"
            // gives "app.apk"; two URLs ending in the same name target the same file.
            String fileName = app.url.substring(app.url.lastIndexOf('/') + 1);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.url));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // The returned id is what the completion receiver matches against.
            app.downloadId = m_downloadManager.enqueue(request);
        }
    }

    /**
     * Does nothing when the title view is missing, because the subtitle it saves must be restored
     * later.
     */
    public void UninstallPackages(ArrayList<AppConfiguration.PackageBlacklistData> applications) {
        if(applications == null)
            return;

        if (m_activity.getTitleView() == null)
            return;
        String oldSubtitle = m_activity.getTitleView().getSubTitle();

        boolean uninstallApp = false;
        // First pass: find the first blacklisted app that is on screen and is not the media app.
        // Show a removal notice on the UI thread, send an up key to the activity and uninstall it.
        // Only that one is handled here, because of the break.
        for (AppConfiguration.PackageBlacklistData application : applications) {
            InstalledApplication app = InstalledApplicationsList.app(m_activity, application.packageId);
            if (app == null)
                continue;
            if (PackageManagerHelper.IsAppOnForeground(m_activity, app.packageName())) {
                if (MediaAppPackage.GetPackageName().equals(app.packageName()))
                    continue;
                final String subTitle = m_activity.getString(R.string.subtitle_delete_app, app.label());
                // Если нужно очистить приложение, то в них нужно сообщить перед удалением
                m_activity.runOnUiThread(() -> {
                    m_activity.setSubTitle(subTitle);
                    m_activity.getTitleView().setIsNeedShowSubtitleAnimation(false);
                    m_activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, null);
                });

                uninstallApp = true;
                PackageManagerHelper.Uninstall(m_activity, application.packageId);
                break;
            }
        }

        // Second pass uninstalls every installed blacklisted package except the media app's own
        // package.
        for (AppConfiguration.PackageBlacklistData application : applications) {
            InstalledApplication app = InstalledApplicationsList.app(m_activity, application.packageId);
            if (app == null)
                continue;
            if (MediaAppPackage.GetPackageName().equals(app.packageName()))
                continue;
            PackageManagerHelper.Uninstall(m_activity, app.packageName());
        }

        // The notice from the first pass is replaced with the saved subtitle after 6 seconds on
        // the main looper.
        if (uninstallApp) {
            // Тут нужно сообщение убрать через n секунд
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                m_activity.setSubTitle(oldSubtitle);
                m_activity.getTitleView().setupTitleAnimation(true);
            }, 6000L);
        }
    }

    /**
     * Returns the local URI only when the download finished successfully. It returns an empty
     * string if the row is missing, the status is anything else, or RegisterReceiver has not run.
     */
    private String getDownloadedFileLocalURI(long downloadId) {
        if (m_downloadManager == null)
            return "";

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = m_downloadManager.query(query);
        try {
            // a failed download has no local file
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                int columnIndex = cursor
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                return cursor.getString(columnIndex);
            }
        } finally {
            cursor.close();
        }

        return "";
    }

    /**
     * Idle is only reached once every queued download has been handled, failed or not.
     */
    private void trySwitchToIDLEState() {
        if (m_downloadsList.isEmpty()) {
            SetState(STATE_IDLE);
        }
    }

    /**
     * A package is kept when it is not installed or its installed version is lower. For example,
     * installed 10 and offered 12 is kept; installed 12 and offered 12 is skipped.
     */
    private ArrayList<AppConfiguration.PackageDownloadData> getAppsForInstall(ArrayList<AppConfiguration.PackageDownloadData> downloadsData) {
        ArrayList<AppConfiguration.PackageDownloadData> downloads = new ArrayList<>();
        for (AppConfiguration.PackageDownloadData data : downloadsData) {
            InstalledApplication app = InstalledApplicationsList.app(m_activity, data.packageId);
            if (app == null) {
                downloads.add(data);
                continue;
            }

            if(app.versionCode() >= data.versionCode)
                continue;

            downloads.add(data);
        }
        return downloads;
    }

    /**
     * Handles only the first list entry whose id matches the broadcast; a missing extra gives -1,
     * and an id not in the list is ignored.
     */
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Iterator<AppConfiguration.PackageDownloadData> iterator = m_downloadsList.iterator();
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            while (iterator.hasNext()) {
                AppConfiguration.PackageDownloadData app = iterator.next();
                if (app.downloadId != downloadId)
                    continue;
                String downloadedURI = getDownloadedFileLocalURI(downloadId);
                if (downloadedURI.isEmpty()) {
                    // the download failed: nothing to install
                    iterator.remove();
                    trySwitchToIDLEState();
                    return;
                }
                String downloadedFileName = new File(downloadedURI).getName();

                // Records the file name for other code that tracks downloaded files, but only when
                // that shared list has been created.
                if (AppConfiguration.DOWNLOADED_FILE_NAMES != null)
                    AppConfiguration.DOWNLOADED_FILE_NAMES.add(downloadedFileName);

                InstalledApplication installedApplication = InstalledApplicationsList.app(m_activity, app.packageId);
                if (installedApplication != null) {
                    // An app that is not on screen is updated straight away; one that is on screen
                    // gets a DelayedInstall so it is not replaced while in use.
                    if (!PackageManagerHelper.IsAppOnForeground(m_activity, installedApplication.packageName())) {
                        PackageManagerHelper.Install(m_activity, downloadedFileName);
                    } else if (m_showUpdaterWindowHandler != null) {
                        // Runs every m_delayTime. If the app has left the screen it installs at
                        // once. If the app is still on screen, it keeps reposting itself until the
                        // summed delay reaches the upper bound, then installs and asks the
                        // launcher to show the installer. With the release values, 5 minutes and
                        // 24 hours, that is 288 runs, about a day after the download.
                        class DelayedInstall implements Runnable {
                            private long                           m_timer = 0;
                            private String                         m_downloadedFileName;
                            private InstalledApplication           m_installedApplication;

                            public void SetDownloadedFileName(String downloadedFileName) {
                                m_downloadedFileName = downloadedFileName;
                            }

                            public void SetInstalledApplication(InstalledApplication installedApplication) {
                                m_installedApplication = installedApplication;
                            }

                            @Override
                            public void run() {
                                // The timer grows before the check, so the first run already
                                // counts one full delay.
                                incrementTimer();
                                if (PackageManagerHelper.IsAppOnForeground(m_activity, m_installedApplication.packageName())) {
                                    if (isTimeForInstallPackage()) {
                                        PackageManagerHelper.Install(m_activity, m_downloadedFileName);
                                        // Просим лаунчер показать окно установки
                                        LauncherApp app = (LauncherApp) m_activity.getApplicationContext();
                                        app.getRouter().putCommand(Command.APP_INSTALLER);
                                    } else if (m_showUpdaterWindowHandler != null) {
                                        m_showUpdaterWindowHandler.postDelayed(this, (long) m_delayTime);
                                    }
                                } else {
                                    PackageManagerHelper.Install(m_activity, m_downloadedFileName);
                                }
                            }

                            private void incrementTimer() {
                                m_timer += m_delayTime;
                            }

                            private boolean isTimeForInstallPackage() {
                                return m_timer >= m_upperBoundTime;
                            }
                        }
                        DelayedInstall r = new DelayedInstall();
                        r.SetDownloadedFileName(downloadedFileName);
                        r.SetInstalledApplication(installedApplication);
                        m_showUpdaterWindowHandler.postDelayed(r, (long) m_delayTime);
                    }
                }

                // Apps not installed yet have no foreground check and are installed directly.
                if (installedApplication == null)
                    PackageManagerHelper.Install(m_activity, downloadedFileName);
                // The entry is removed right away, even when the install is deferred; the
                // DelayedInstall keeps its own copy of the file name.
                iterator.remove();
                trySwitchToIDLEState();
                return;
            }
        }
    };

    /**
     * Both values fall back to the release defaults when either is zero. For example, 5 and 0
     * become 5 minutes and 24 hours.
     */
    private void setTimings() {
        if (m_delayTime != 0 && m_upperBoundTime != 0)
            return;

        m_delayTime = RELEASE_DELAY_TIME;
        m_upperBoundTime = RELEASE_UPPER_BOUND_TIME;
    }


}
