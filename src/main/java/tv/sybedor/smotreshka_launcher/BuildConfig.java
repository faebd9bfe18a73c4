package tv.sybedor.smotreshka_launcher;

public final class BuildConfig {
    public static final String APPLICATION_ID = "tv.sybedor.smotreshka_launcher";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.12.27";
    public static final int VERSION_CODE = 21227;
    public static final boolean IS_RELEASE = !DEBUG;
}
