package tv.sybedor.mediaapp_launcher;

import android.util.Log;

/**
 * The launcher's log: every message goes to android.util.Log under its tag.
 */
public class ScreenLog {
    public static void message(String tag, String text) {
        Log.i(tag, text);
    }
}
