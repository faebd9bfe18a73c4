/*
 * Keeps track of which installed app acts as the launcher's default media app. SetDefaultApp reads
 * the package name and optional label from the saved file and publishes the package through
 * MediaAppPackage. It then switches the activity's default-app resources and title. The native
 * package id is a synchronized static that callers set; choosing it clears the label and resets
 * resources. Both public actions return early when the LauncherApp check at their top fails.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import java.util.ArrayList;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.smotreshka_launcher.R;

public class DefaultAppUpdater {
	private MainActivity			m_activity;
	private String					m_defaultAppLabel = "";
	private static String 			NATIVE_DEFAULT_APP_PACKAGE_ID = "";

	static public synchronized void SetNativeDefaultAppPackageId(final String packageId) {	NATIVE_DEFAULT_APP_PACKAGE_ID = packageId; }
	static public synchronized String GetNativeDefaultAppPackageId() { return NATIVE_DEFAULT_APP_PACKAGE_ID; }

	public DefaultAppUpdater() {
	}

	public void SetActivity(MainActivity activity) {
		m_activity = activity;
	}

	public String GetLabel() {
		return m_defaultAppLabel;
	}

	public void ResetToNativeLauncherPackageId() {
		if (!LauncherApp.isSmotreshka())
			return;
		m_defaultAppLabel = "";
		MediaAppPackage.SetPackageName(NATIVE_DEFAULT_APP_PACKAGE_ID);
		m_activity.getDefaultAppResourceCreator().ResetResources();
		m_activity.setNewTitle(m_activity.getString(R.string.title));
	}

	public void SetDefaultApp() {
		if (!LauncherApp.isSmotreshka())
			return;
		// The saved list holds the package name first and, when present, the label second; an
		// empty first entry leaves the current default unchanged.
		final ArrayList<String> packageNameAndLabel = DefaultAppData.readPackageNameAndLabelFromFile(m_activity);

		if (packageNameAndLabel.size() < 1 || packageNameAndLabel.get(0).isEmpty())
			return;

		final String packageName = packageNameAndLabel.get(0);

		MediaAppPackage.SetPackageName(packageName);

		if (packageName.equals(NATIVE_DEFAULT_APP_PACKAGE_ID)) {
			m_defaultAppLabel = "";
			m_activity.getDefaultAppResourceCreator().ResetResources();
		} else {
			// The label is taken only when exactly two entries were read; otherwise the previous
			// label stays.
			if (packageNameAndLabel.size() == 2)
				m_defaultAppLabel = packageNameAndLabel.get(1);
			m_activity.getDefaultAppResourceCreator().SetResources();
		}

		m_activity.setNewTitle(m_activity.getString(R.string.title));
	}

	/**
	 * Compares against the static id, so it gives false until SetNativeDefaultAppPackageId has set
	 * a matching value.
	 */
	static public synchronized boolean IsNativePackageDefaultApp() { return MediaAppPackage.GetPackageName().equals(NATIVE_DEFAULT_APP_PACKAGE_ID); }
}
