package tv.sybedor.mediaapp_launcher.firmware_updater.common;

/**
 * Has one abstract method, so a lambda or method reference can implement it.
 */
public interface LogCallback {
    /**
     * Called when a log entry is created.
     *
     * @param logEntry the log entry string
     */
    void onLog(String logEntry);
}
