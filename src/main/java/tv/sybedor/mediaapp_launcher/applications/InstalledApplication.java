/*
 * A mutable holder for one app's package name, label, icon and version. Values are filled by
 * setters after construction, by the package-list reader and by tests.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the launcher shows it.
 */
public class InstalledApplication {
    private String mPackageName;
    private String mLabel;
    private Drawable mIcon;
    /**
     * -1 here, and "" for the name, remain when the setters are never called.
     */
    private int mVersionCode = -1;
    private String mVersionName = "";

    public InstalledApplication() {
    }

    public String packageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    /**
     * Null when the package info had no application info; the list's sort turns it into "null"
     * through String.valueOf.
     */
    public String label() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public Drawable icon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public int versionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public String versionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }
}
