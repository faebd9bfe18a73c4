/*
 * Builds the two process-wide controllers once when the application starts, then passes the
 * application to TestsUpdater and AppFilterUpdater to start their periodic updates. Other code
 * reaches the controllers only through the two getters, which return the same instances for the
 * life of the process.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Application;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsUpdater;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.AppFilterUpdater;

public class LauncherApp extends Application {
    private SpeedTestController mSpeedTestController;
    private AppFilterController mAppFilterController;

    /**
     * True when this build is the default operator's.
     */
    public static boolean isSmotreshka() {
        // Compares only the build-wide app field, which starts at APPLICATION_DEFAULT; the result
        // changes only if some code assigns ApplicationConfig.app.
        return ApplicationConfig.app == ApplicationConfig.APPLICATION_DEFAULT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both controllers are created before either updater starts, so the getters already return
        // non-null values by then.
        mSpeedTestController = new SpeedTestController(MediaAppUpdateSettings.FRONTEND_SERVER);
        mAppFilterController = new AppFilterController(this);

        TestsUpdater.startPeriodicUpdate(this);
        AppFilterUpdater.startPeriodicUpdate(this);
    }

    public SpeedTestController getSpeedTestController() {
        return mSpeedTestController;
    }

    public AppFilterController getAppFilterController() {
        return mAppFilterController;
    }
}
