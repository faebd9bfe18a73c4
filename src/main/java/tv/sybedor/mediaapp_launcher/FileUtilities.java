package tv.sybedor.mediaapp_launcher;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * File helpers of the updaters. A path that is absolute is used as it is; any other names a file
 * in the app's internal files.
 */
public class FileUtilities {

    public interface BytesLoadedListener {
        void OnBytesLoaded(int loadedBytes);
    }

    public static String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        copy(is, os, null, null);
        return os.toString(StandardCharsets.UTF_8.name());
    }

    public static boolean saveFile(Context context, String path, String text) {
        return inputStreamToFile(context, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                path, true, null, null);
    }

    /**
     * Returns "" when the file is missing or unreadable.
     */
    public static String loadFile(Context context, String path) {
        try (InputStream is = new FileInputStream(file(context, path))) {
            return inputStreamToString(is);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean deleteFile(Context context, String path) {
        return file(context, path).delete();
    }

    public static boolean fileExists(Context context, String path) {
        return file(context, path).exists();
    }

    /**
     * Returns -1 when the file is missing.
     */
    public static int fileSize(Context context, String path) {
        File file = file(context, path);
        return file.exists() ? (int)file.length() : -1;
    }

    /**
     * Writes the stream to the file, appending unless newFile. Internal files are world readable,
     * so pm and the package installer can read them. The listener gets the running total.
     *
     * @param buffer the copy buffer, or null for one of 8 KiB
     */
    public static boolean inputStreamToFile(Context context, InputStream is, String path, boolean newFile,
                                            byte[] buffer, BytesLoadedListener listener) {
        File file = new File(path);
        try (OutputStream os = file.isAbsolute() ? new FileOutputStream(file, !newFile)
                : context.openFileOutput(path, Context.MODE_WORLD_READABLE | (newFile ? 0 : Context.MODE_APPEND))) {
            copy(is, os, buffer, listener);
            return true;
        } catch (Exception e) {
            ScreenLog.message("FileUtilities", String.format("Failed to write %s: %s", path, e.getMessage()));
            return false;
        }
    }

    /**
     * Returns the lower-case hex md5 of the file, or "" when it cannot be read.
     */
    public static String calculateMd5Hex(Context context, String path) {
        try (InputStream is = new FileInputStream(file(context, path))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int l;
            while ((l = is.read(buffer)) != -1) {
                digest.update(buffer, 0, l);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static File file(Context context, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : context.getFileStreamPath(path);
    }

    private static void copy(InputStream is, OutputStream os, byte[] buffer, BytesLoadedListener listener)
            throws IOException {
        if (buffer == null) {
            buffer = new byte[8192];
        }
        int l, total = 0;
        while ((l = is.read(buffer)) != -1) {
            os.write(buffer, 0, l);
            total += l;
            if (listener != null) {
                listener.OnBytesLoaded(total);
            }
        }
    }
}
