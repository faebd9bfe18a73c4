/*
 * Installs a downloaded ota.zip from the app's files directory through the platform UpdateEngine
 * and shows the progress in an updater view. onUpdate adds the view, resets the progress state
 * and, two seconds later, finds the uncompressed payload.bin inside the zip and passes its offset,
 * size and properties to the engine with post-install turned off. The engine callback puts
 * progress values into a queue that processProgressQueue moves into the view. Taking the value 100
 * from that queue leads to a reboot. Each failure code handled by the callback ends in a reboot, a
 * delayed BACK command, or deleting the firmware and its info file before going back. The Context
 * constructor sets only the file path, so that instance serves onPreLoad and onPostUpdate, but its
 * onUpdate returns at once.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.sybedor.smotreshka_launcher.R;

public class Box905W2Updater implements BoxUpdater {
    private static final String TAG = Box905W2Updater.class.getSimpleName();

    /**
     * Delays in milliseconds: 2 s from showing the view to reading the package, 3 s before
     * rebooting, 1 s between queue reads and 5 s before the BACK command.
     */
    private static final long UPDATE_DELAY = 2000;
    private static final long DELAY_MILLIS_REBOOT = 3000;
    private static final long OBTAIN_FROM_PROGRESS_QUEUE_DELAY = 1000;
    private static final long DELAY_MILLIS_REMOVE_VIEW = 5000;

    /**
     * Two things share this value: the top of the DOWNLOADING percent range and the
     * UPDATED_NEED_REBOOT marker in the queue.
     */
    private static final int PROGRESS_COMPLETE = 100;

    /**
     * Both constructors resolve this name inside getFilesDir, so every instance points at the same
     * package file.
     */
    private static final String OTA_NAME = "ota.zip";
    private static final String PAYLOAD_BINARY_FILE_NAME = "payload.bin";
    private static final String PAYLOAD_PROPERTIES_FILE_NAME = "payload_properties.txt";
    /**
     * Added after the properties read from the package, so the engine skips the post-install step.
     */
    private static final String PROPERTY_SKIP_POST_INSTALL = "RUN_POST_INSTALL=0";

    /**
     * Stays null for the Context constructor or a null activity, and most methods then return
     * early.
     */
    private MainActivity m_activity = null;
    private Box905W2UpdaterView m_box905W2UpdaterView;
    private UpdateEngine m_updateEngine = null;
    private File m_firmwareFile = null;
    /**
     * Filled by the engine callback and drained by processProgressQueue, one value per call;
     * onUpdate clears it so no values from an earlier run are shown.
     */
    private final BlockingQueue<Integer> m_progressQueue = new LinkedBlockingDeque<>();
    private boolean m_setIsNeedCloseAskUpdate = false;
    /**
     * Stays false until the first nonzero DOWNLOADING percent has been shown directly; after that,
     * every percent goes through the queue.
     */
    private boolean m_isNeedAddInQueue = false;

    public Box905W2Updater(MainActivity activity) {
        if (activity == null) {
            return;
        }
        m_activity = activity;
        // The engine instance comes from LauncherApp; this class binds its callback to it only
        // when a payload is applied.
        m_updateEngine = ((LauncherApp)m_activity.getApplicationContext()).getUpdateEngine();
        m_firmwareFile = new File(m_activity.getFilesDir() + File.separator + OTA_NAME);
    }

    public Box905W2Updater(Context context) {
        if (context != null) {
            m_firmwareFile = new File(context.getFilesDir() + File.separator + OTA_NAME);
        }
    }

    @Override
    public void onPreUpdate() {}

    @Override
    public Firmware onPreLoad(File modelFirmwareFile)
    {
        // The argument is ignored; both parts of the returned Firmware are the same ota.zip path.
        return new Firmware(m_firmwareFile, m_firmwareFile);
    }

    @Override
    public void onUpdate() {
        if (m_activity == null) {
            return;
        }
        // With the flag set, an AskUpdate view still on top is removed first, so the updater view
        // replaces it rather than stacking on it.
        if (m_setIsNeedCloseAskUpdate) {
            if (m_activity.isViewInTop(AskUpdate.class.getName())) {
                m_activity.removeView();
            }
        }
        m_box905W2UpdaterView = new Box905W2UpdaterView(m_activity, this);
        Box905W2UpdaterConfigLayersParser box905W2UpdaterConfigLayersParser = new Box905W2UpdaterConfigLayersParser(m_activity);
        List<Box905W2UpdaterConfigLayersParser.LayerParams> layerParamsList = box905W2UpdaterConfigLayersParser.getLayerParams();
        m_box905W2UpdaterView.setLayerParams(layerParamsList);
        m_activity.addView(m_box905W2UpdaterView);
        // Both resets are needed for a repeated run: otherwise the first percent of the new run
        // would go into the queue, and old values would be shown.
        m_isNeedAddInQueue = false;
        m_progressQueue.clear();
        // Handler() binds to the calling thread's looper, so onUpdate must run on a looper thread.
        // Only getPayload failures (no payload entry, compressed payload, I/O) reach this catch,
        // and they leave the view on screen.
        new Handler().postDelayed(() -> {
            try {
                updateEngineApplyPayload(getPayload());
            } catch (Exception ex) {
                ScreenLog.message("FirmwareUpdater", "install exception: " + ex.toString());
            }
        }, UPDATE_DELAY);
    }

    @Override
    public void onPostUpdate() {
        // Removes ota.zip; deleteFirmwareAndGoBack also calls this after the engine rejects the
        // package.
        if (m_firmwareFile != null) {
            if (m_firmwareFile.exists()) {
                m_firmwareFile.delete();
            }
        }
    }

    public void setIsNeedCloseAskUpdate(boolean isNeedCloseAskUpdate) {
        m_setIsNeedCloseAskUpdate = isNeedCloseAskUpdate;
    }

    /**
     * Each call takes at most one queued value, 1 second after the call; with none queued yet it
     * looks again a second later, without blocking the looper. Taking PROGRESS_COMPLETE schedules
     * the reboot; any other value is shown in the view.
     */
    public void processProgressQueue() {
        // Before onUpdate has created the view there is nothing to show progress in, so no polling
        // starts.
        if (m_box905W2UpdaterView == null) {
            return;
        }
        new Handler().postDelayed(() -> {
            try {
                Integer progress = m_progressQueue.poll();
                if (progress == null) {
                    // Empty queue: this schedules a fresh post rather than waiting on the queue,
                    // so the looper stays free.
                    processProgressQueue();
                } else if (progress == PROGRESS_COMPLETE) {
                    reboot();
                } else {
                    m_box905W2UpdaterView.setUpdateProgress(progress);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, OBTAIN_FROM_PROGRESS_QUEUE_DELAY);
    }

    /**
     * Finds payload.bin's raw bytes by walking the entries in order and adding up each local
     * header and data size. It also collects the lines of payload_properties.txt. Fails with
     * IOException if payload.bin is missing or compressed.
     */
    private PayloadSpec getPayload() throws IOException {
        long payloadOffset = 0;
        long payloadSize = 0;
        boolean foundPayloadBinaryFile = false;
        List<String> properties = new ArrayList<>();

        ZipFile zipFile = new ZipFile(m_firmwareFile);
        try {
            long offset = 0;
            // Look for the special file and get offset and size.
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();

                String fileName = entry.getName();
                long extraSizeBytes = entry.getExtra() == null ? 0 : entry.getExtra().length;
                // A local header is 30 fixed bytes plus the name and extra field. Example:
                // payload_properties.txt (22 chars, no extra, 200 bytes) then payload.bin (11
                // chars): 22+30=52, plus 200 gives 252, plus 11+30 gives 293, the payload offset.
                offset += entry.getName().length() + 30 + extraSizeBytes;

                // Directory entries add only their header to the offset.
                if (entry.isDirectory()) {
                    continue;
                }
                long fileSize = entry.getCompressedSize();
                if (PAYLOAD_BINARY_FILE_NAME.equals(fileName)) {
                    // The engine reads the bytes straight from the file at the computed offset, so
                    // payload.bin must be stored uncompressed.
                    if (entry.getMethod() != ZipEntry.STORED) {
                        throw new IOException("Invalid compression method.");
                    }
                    foundPayloadBinaryFile = true;
                    payloadOffset = offset;
                    payloadSize = fileSize;
                } else if (PAYLOAD_PROPERTIES_FILE_NAME.equals(fileName)) {
                    // Each line of the properties file becomes one string in the list passed to
                    // the engine.
                    InputStream propertiesFileStream = zipFile.getInputStream(entry);
                    if (propertiesFileStream != null) {
                        BufferedReader bufferedReader =
                                new BufferedReader(new InputStreamReader(propertiesFileStream));
                        String propertyString;
                        while ((propertyString = bufferedReader.readLine()) != null) {
                            properties.add(propertyString);
                        }
                    }
                }
                // Moves the offset past this entry's data, so the next entry's header begins
                // there.
                offset += fileSize;
            }
        } catch (Throwable e) {
            // Closes the zip on any failure, then rethrows the original error; a failing close is
            // ignored so it cannot replace that error.
            try {
                zipFile.close();
            } catch (Throwable closeException) { }
            throw e;
        }
        zipFile.close();
        if (!foundPayloadBinaryFile) {
            throw new IOException("Failed to find payload entry in the given package.");
        }
        // The engine gets a file URL built from the firmware path, plus the offset and size found
        // above.
        return PayloadSpec.newBuilder()
                .url("file:///" + m_firmwareFile.getPath())
                .offset(payloadOffset)
                .size(payloadSize)
                .properties(properties)
                .build();
    }

    private void updateEngineApplyPayload(PayloadSpec payloadSpec) {
        if (m_updateEngine == null || payloadSpec == null) {
            return;
        }
        // Works on a new list so the post-install flag is added without changing the spec's own
        // properties.
        final List<String> properties = new ArrayList<>(payloadSpec.getProperties());
        properties.add(PROPERTY_SKIP_POST_INSTALL);
        try {
            // Binding before applyPayload makes sure the status and completion events from this
            // run reach m_updateEngineCallback.
            m_updateEngine.bind(m_updateEngineCallback);
            m_updateEngine.applyPayload(payloadSpec.getUrl(), payloadSpec.getOffset(),
                    payloadSpec.getSize(), properties.toArray(new String[0]));
        } catch (Exception ex) {
            // If binding or applying throws, the view shows the general error and BACK follows
            // after 5 s; ota.zip is kept.
            ex.printStackTrace();
            setErrorText(R.string.system_software_error_general, UpdateEngine.ErrorCodeConstants.ERROR);
            goBack();
        }
    }

    private void reboot() {
        // Posts to the main looper whatever thread called it, and leaves the view's text on screen
        // for 3 s before the reboot.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (m_activity == null) {
                return;
            }
            PowerManager p = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
            if (p != null) {
                p.reboot(null);
            }
        }, DELAY_MILLIS_REBOOT);
    }

    private void deleteFirmwareAndGoBack() {
        // The firmware info is cleared and ota.zip deleted before any navigation, so the next
        // attempt starts with a new download.
        deleteFirmwareInfoFile();
        onPostUpdate();
        goBack();
        if (!m_setIsNeedCloseAskUpdate) {
            // This command is sent at once, so it comes before the BACK that goBack sends 5 s
            // later.
            reloadUpdatingFragment();
        }
    }

    private void goBack() {
        // The 5 s delay leaves the error text readable before the router's BACK command removes
        // the view.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (m_activity == null) {
                return;
            }
            ((LauncherApp)m_activity.getApplicationContext()).getRouter().putCommand(Command.BACK);
        }, DELAY_MILLIS_REMOVE_VIEW);
    }

    private void reloadUpdatingFragment() {
        if (m_activity == null) {
            return;
        }
        ((LauncherApp)m_activity.getApplicationContext()).getRouter().putCommand(Command.RELOAD_UPDATING_FRAGMENT);
    }

    private void setErrorText(int stringId, int errorCode) {
        if (m_box905W2UpdaterView == null) {
            return;
        }
        m_box905W2UpdaterView.setErrorText(stringId, errorCode);
    }

    /**
     * Besides deleting the info file, this puts FirmwareUpdater into its download-again state.
     */
    private void deleteFirmwareInfoFile() {
        if (m_activity == null) {
            return;
        }
        FirmwareUpdater firmwareUpdater = ((LauncherApp) m_activity.getApplicationContext()).getFirmwareUpdater();
        firmwareUpdater.deleteFirmwareInfoFile();
        firmwareUpdater.setDownloadAgainState();
    }

    /**
     * Turns engine events into view updates, queued progress values, reboots or navigation.
     */
    UpdateEngineCallback m_updateEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            if (m_activity == null || m_box905W2UpdaterView == null) {
                return;
            }
            Log.d(TAG, "onStatusUpdate status: " + status);
            int progress;
            switch (status) {
                // The view jumps to 100 at once, while the reboot waits until the queue reader
                // takes this 100.
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    progress = PROGRESS_COMPLETE;
                    m_progressQueue.add(progress);
                    m_box905W2UpdaterView.setUpdateProgress(progress);
                    break;
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    // percent runs from 0 to 1 and is truncated, so 0.437 becomes 43.
                    progress = (int) (percent * 100);
                    // The first nonzero value is shown directly and turns on queuing; zeros before
                    // it are dropped.
                    if (m_isNeedAddInQueue) {
                        m_progressQueue.add(progress);
                    } else if (progress > 0) {
                        m_box905W2UpdaterView.setUpdateProgress(progress);
                        m_isNeedAddInQueue = true;
                    }
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            switch(errorCode) {
                // Success only logs; the reboot comes from the UPDATED_NEED_REBOOT status going
                // through the queue.
                case UpdateEngine.ErrorCodeConstants.SUCCESS:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.SUCCESS");
                    break;
                // Device and filesystem errors show the restart text and reboot after 3 s, keeping
                // ota.zip.
                case UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR");
                    setErrorText(R.string.system_software_error_restart, errorCode);
                    reboot();
                    break;
                // Post-install and transfer errors show the general text and go back, keeping
                // ota.zip.
                case UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR");
                    setErrorText(R.string.system_software_error_general, errorCode);
                    goBack();
                    break;
                // Type, hash, size, verification and timestamp errors treat the package as bad:
                // delete text, then deletion and going back.
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR");
                    setErrorText(R.string.system_software_error_delete, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR");
                    setErrorText(R.string.system_software_error_restart, errorCode);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR");
                    setErrorText(R.string.system_software_error_restart, errorCode);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR");
                    setErrorText(R.string.system_software_error_general, errorCode);
                    goBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR");
                    setErrorText(R.string.system_software_error_delete, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR");
                    setErrorText(R.string.system_software_error_delete, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR");
                    setErrorText(R.string.system_software_error_delete, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                // The generic error also deletes the firmware, unlike the general-text cases
                // above.
                case UpdateEngine.ErrorCodeConstants.ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.ERROR");
                    setErrorText(R.string.system_software_error_general, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.NOT_ENOUGH_SPACE");
                    setErrorText(R.string.system_software_error_nospace, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.PAYLOAD_TIMESTAMP_ERROR");
                    setErrorText(R.string.system_software_error_delete, errorCode);
                    deleteFirmwareAndGoBack();
                    break;
                case UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE");
                    setErrorText(R.string.system_software_error_restart, errorCode);
                    reboot();
                    break;
                case UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED:
                    Log.d(TAG, "UpdateEngine.ErrorCodeConstants.DEVICE_CORRUPTED");
                    setErrorText(R.string.system_software_error_restart, errorCode);
                    reboot();
                    break;
                // Unlisted codes change nothing, so the view stays on screen.
                default:
                    break;
            }
        }
    };
}
