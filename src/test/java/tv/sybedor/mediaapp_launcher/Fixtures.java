package tv.sybedor.mediaapp_launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import update_server.UpdateServer;

/**
 * Shared steps of the tests: files for the update-server stand-in, the box's identity, and waiting
 * for background work while the main looper runs.
 */
final class Fixtures {
    private Fixtures() {
    }

    /**
     * A folder that the update-server stand-in serves, as the JVM's HTTP proxy, during one test.
     */
    static class ServedFolder extends TemporaryFolder {
        UpdateServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            server = new UpdateServer(getRoot()).useAsProxy();
        }

        @Override
        protected void after() {
            server.close();
            super.after();
        }

        void put(String hostAndPath, String text) throws IOException {
            Fixtures.put(getRoot(), hostAndPath, text);
        }
    }

    /**
     * Writes text as the file that the server stand-in serves for "host/path".
     */
    static void put(File folder, String hostAndPath, String text) throws IOException {
        File file = new File(folder, hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void box(String manufacturer, String display) {
        ShadowBuild.setManufacturer(manufacturer);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
    }

    /**
     * Runs the main looper, its clock 100 ms on each turn, until done holds; 30 s at most.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
