package tv.sybedor.mediaapp_launcher;

/**
 * The package of the media app that this launcher installs, updates and keeps out of its list.
 */
public class MediaAppPackage {
    private static final String PACKAGE_NAME = "tv.sybedor.smotreshka.stb";

    public static String GetPackageName() {
        return PACKAGE_NAME;
    }
}
