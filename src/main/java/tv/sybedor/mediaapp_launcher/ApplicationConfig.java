package tv.sybedor.mediaapp_launcher;

/**
 * Which operator's build this is. The operator checks compare app with the constants.
 */
public class ApplicationConfig {
    public static final int APPLICATION_DEFAULT = 1;
    public static final int APPLICATION_MTSTV = 2;
    public static final int APPLICATION_OTV = 3;
    public static final int APPLICATION_TTKTV = 4;
    public static final int APPLICATION_VIRGIN = 5;

    public static int app = APPLICATION_DEFAULT;
}
