/*
 * Builds the home screen and drives it from two self-reposting handler tasks. Every half second
 * one task advances the background, refreshes the about window when its update state changes, and
 * starts a firmware update once a running check ends with a newer version. Every hour the other
 * task asks the launcher, media app and firmware updaters to check. Two flags record whether the
 * applications list or the about window is shown; they decide where key-up events go and are
 * switched by the listener callbacks. Choosing the about option replaces the list with the about
 * window.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import tv.sybedor.mediaapp_launcher.app_updater.LauncherUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.MediaAppUpdaterHelper;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.smotreshka_launcher.BuildConfig;
import tv.sybedor.smotreshka_launcher.R;

/**
 * The home screen: the background slideshow with an Applications button, the applications list
 * and the about window over it, and the update checks of the launcher, the media app and the
 * firmware.
 */
public class MainActivity extends Activity implements AllApplications.AllApplicationsListener, About.AboutListener {
    /**
     * Half a second; periodicUpdate hands it to the background in seconds, 500 / 1000f = 0.5.
     */
    private static final long PERIODIC_UPDATE_MS = 500;
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms between update checks.
     */
    private static final long CHECK_UPDATES_MS = 60 * 60 * 1000;

    /**
     * Created while the activity is built on the main thread, so both runnables run on that thread
     * alongside the views.
     */
    private final Handler mHandler = new Handler();

    private ViewGroup mRoot = null;
    private Background mBackground = null;
    private AllApplications mAllApplications = null;
    private About mAbout = null;
    private boolean mIsAllApplicationsShown = false;
    private boolean mIsAboutShown = false;
    /**
     * The aboutState() string last shown in the about window, compared on each tick to detect a
     * change.
     */
    private String mAboutState = "";

    private Updater mLauncherUpdater = null;
    private Updater mMediaAppUpdater = null;
    private FirmwareUpdater mFirmwareUpdater = null;
    /**
     * Set when a firmware check starts; periodicUpdate polls isChecking until the check ends, then
     * clears it.
     */
    private boolean mIsFirmwareChecking = false;

    private final Runnable mPeriodicUpdate = new Runnable() {
        @Override
        public void run() {
            periodicUpdate();
            // Reposting after each run keeps the tick going until onDestroy removes it.
            mHandler.postDelayed(this, PERIODIC_UPDATE_MS);
        }
    };

    private final Runnable mCheckUpdates = new Runnable() {
        @Override
        public void run() {
            checkUpdates();
            // The first check runs right away from onCreate; each later one comes an hour after
            // the previous one finished.
            mHandler.postDelayed(this, CHECK_UPDATES_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_sybedor_mediaapp_launcher_main);
        mRoot = (ViewGroup)findViewById(R.id.Root);

        mBackground = new Background(this);
        mBackground.setBackgroundsUrl(MediaAppUpdateSettings.BACKGROUNDS_URL);
        mBackground.show(mRoot);

        // The background is added over the layout's views, so the button is brought back on top.
        View applicationsButton = findViewById(R.id.ApplicationsButton);
        applicationsButton.bringToFront();
        applicationsButton.setOnClickListener(v -> showAllApplications());

        mAbout = new About(this, getPackageName(), MediaAppPackage.GetPackageName());

        mLauncherUpdater = LauncherUpdaterHelper.create(getApplicationContext());
        mMediaAppUpdater = MediaAppUpdaterHelper.create(getApplicationContext());

        if (MediaAppUpdateSettings.HAS_FIRMWARE_UPDATES) {
            mFirmwareUpdater = new FirmwareUpdater(getApplicationContext());
            mFirmwareUpdater.setUpdateUrl(MediaAppUpdateSettings.getFirmwareServer(
                    KnownDevices.changeMTSBoxModelIfNeeded(KnownDevices.getLifestreamDevicesName())));
            // Without an installed version the firmware is never checked.
            if (!KnownDevices.isUnknownModel()) {
                mFirmwareUpdater.setInstalledVersion(KnownDevices.getFirmwareVersion());
            }
            mFirmwareUpdater.prepare();
        }

        // Both run on a later loop pass, not inside onCreate; the update check was posted first,
        // so it runs before the first tick.
        mHandler.post(mCheckUpdates);
        mHandler.post(mPeriodicUpdate);
    }

    @Override
    protected void onDestroy() {
        // Removes both self-reposting runnables; otherwise the handler would keep running them,
        // and holding the activity, after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The about window gets keys before the list, and default handling runs only when no shown
        // window consumes the key.
        boolean isProcessed = false;
        if (mIsAboutShown) {
            isProcessed = mAbout.processKeyUp(keyCode);
        } else if (mIsAllApplicationsShown) {
            isProcessed = mAllApplications.processKeyUp(keyCode);
        }
        return isProcessed || super.onKeyUp(keyCode, event);
    }

    private void checkUpdates() {
        mLauncherUpdater.checkUpdate();
        mMediaAppUpdater.checkUpdate();
        // A true result means a check has started, which periodicUpdate then waits out.
        if (mFirmwareUpdater != null && mFirmwareUpdater.checkUpdate()) {
            mIsFirmwareChecking = true;
        }
    }

    private void periodicUpdate() {
        // Elapsed seconds per tick: 500 / 1000f = 0.5.
        mBackground.periodicUpdate(PERIODIC_UPDATE_MS / 1000f);

        // About is told only of changes: each update replays its button focus.
        if (mIsAboutShown && !aboutState().equals(mAboutState)) {
            mAboutState = aboutState();
            mAbout.update(hasLauncherUpdate(), mLauncherUpdater.currentVersionName(),
                    hasMediaAppUpdate(), mMediaAppUpdater.currentVersionName());
        }

        // A check that ends holding a firmware newer than the installed one starts its update.
        if (mIsFirmwareChecking && !mFirmwareUpdater.isChecking()) {
            mIsFirmwareChecking = false;
            if (mFirmwareUpdater.hasCurrentVersion()) {
                mFirmwareUpdater.startUpdate(this);
            }
        }
    }

    private boolean hasLauncherUpdate() {
        // An update is offered only when the server's version code is strictly above this build's;
        // an equal or lower code counts as none.
        return mLauncherUpdater.hasCurrentVersion() && mLauncherUpdater.currentVersionCode() > BuildConfig.VERSION_CODE;
    }

    private boolean hasMediaAppUpdate() {
        // A media app that is not installed (null) counts as needing the update; an installed one
        // needs it only when the server's code is strictly higher.
        InstalledApplication mediaApp = InstalledApplicationsList.app(this, MediaAppPackage.GetPackageName());
        return mMediaAppUpdater.hasCurrentVersion()
                && (mediaApp == null || mediaApp.versionCode() < mMediaAppUpdater.currentVersionCode());
    }

    private void showAllApplications() {
        if (!mIsAllApplicationsShown) {
            // Made anew on each show, so a refreshed app filter applies.
            mAllApplications = new AllApplications(this, MediaAppPackage.GetPackageName());
            mAllApplications.show(mRoot, this);
            mIsAllApplicationsShown = true;
        }
    }

    private void hideAllApplications() {
        // Reached only from the list's own callbacks, so showAllApplications has already set
        // mAllApplications.
        mAllApplications.hide();
        mIsAllApplicationsShown = false;
    }

    @Override
    public void OnAllApplicationsExit() {
        hideAllApplications();
    }

    @Override
    public void OnAllApplicationsLaunchApp() {
        hideAllApplications();
    }

    @Override
    public void OnAllApplicationsOptionSelected(int option) {
        // Any other option is ignored here and leaves the list open.
        if (option == AllApplications.OPTION_ABOUT) {
            hideAllApplications();
            mAbout.show(mRoot, this, hasLauncherUpdate(), mLauncherUpdater.currentVersionName(),
                    hasMediaAppUpdate(), mMediaAppUpdater.currentVersionName());
            // Records the state just shown, so the next tick does not send the same values again.
            mAboutState = aboutState();
            mIsAboutShown = true;
        }
    }

    private String aboutState() {
        // Joins four values into one string, for example "true" + "2.13.0" + "false" + "5.1" =
        // "true2.13.0false5.1", so a change in any flag or version name changes the string.
        return hasLauncherUpdate() + mLauncherUpdater.currentVersionName() + hasMediaAppUpdate()
                + mMediaAppUpdater.currentVersionName();
    }

    @Override
    public void OnAboutExit() {
        mAbout.hide();
        mIsAboutShown = false;
    }

    @Override
    public void OnAboutUpdateLauncher() {
        // The result is not awaited; the about window changes only when a later tick sees
        // aboutState differ.
        mLauncherUpdater.startUpdate();
    }

    @Override
    public void OnAboutUpdateMediaApp() {
        mMediaAppUpdater.startUpdate();
    }
}
