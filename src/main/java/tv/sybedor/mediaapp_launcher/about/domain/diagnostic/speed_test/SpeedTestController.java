/*
 * Measures the front-end server on an io thread. Three rounds each time a DNS lookup of the URL's
 * host and a full download of the URL, feeding millisecond and kbit/s samples into two median
 * filters whose medians are only logged. A volatile flag is set on subscribe and cleared in
 * doFinally, so other threads can see whether a measurement is running.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.Filter;

/**
 * Measures the front-end server: its download speed and the DNS lookup time of its host, each
 * the median of a few samples.
 */
public class SpeedTestController {
    private static final String TAG = "SpeedTestController";
    /**
     * Each filter is sized to hold this many values, so its median covers every round.
     */
    private static final int SAMPLES = 3;

    private final String mUrl;
    /**
     * Volatile because it is written on the subscribing and finishing threads and read from
     * others.
     */
    private volatile boolean mIsUpdatingParameters = false;

    public SpeedTestController(String url) {
        mUrl = url;
    }

    public boolean isUpdatingParameters() {
        return mIsUpdatingParameters;
    }

    /**
     * Runs on the io scheduler; fails when the server cannot be reached.
     */
    public Completable updateParameters() {
        // fromAction defers measure until subscription, and any IOException it throws becomes the
        // Completable's error; doFinally clears the flag on completion, error or dispose.
        return Completable.fromAction(this::measure)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(d -> mIsUpdatingParameters = true)
                .doFinally(() -> mIsUpdatingParameters = false);
    }

    private void measure() throws IOException {
        ScreenLog.message(TAG, String.format("Measuring %s", mUrl));
        Filter speed = new Filter(SAMPLES);
        Filter dnsTime = new Filter(SAMPLES);
        String host = Uri.parse(mUrl).getHost();
        for (int i = 0; i < SAMPLES; i++) {
            long start = System.nanoTime();
            // The addresses are discarded and only the elapsed time counts; a failed lookup throws
            // UnknownHostException, an IOException, which ends the whole measurement.
            InetAddress.getAllByName(host);
            // Nanoseconds to whole milliseconds, truncated: 23,400,000 ns gives 23 ms.
            dnsTime.addValue((int)((System.nanoTime() - start) / 1000000));
            speed.addValue(downloadSpeed());
        }
        ScreenLog.message(TAG, String.format("Download speed: %d kbit/s", speed.getMedianValue()));
        ScreenLog.message(TAG, String.format("DNS lookup time: %d ms", dnsTime.getMedianValue()));
    }

    /**
     * Downloads the server's answer and returns its speed in kbit/s.
     */
    private int downloadSpeed() throws IOException {
        AndroidHttpClient client = AndroidHttpClient.newInstance("mediavendor:android_stb_launcher");
        try {
            long start = System.nanoTime();
            HttpResponse response = client.execute(new HttpGet(mUrl));
            long bytes = 0;
            try (InputStream is = response.getEntity().getContent()) {
                byte[] buffer = new byte[8192];
                int l;
                while ((l = is.read(buffer)) != -1) {
                    bytes += l;
                }
            }
            // Clamped to 1 µs so that a very fast read cannot divide by zero; the time covers the
            // request as well as the body.
            long micros = Math.max(1, (System.nanoTime() - start) / 1000);
            // Bits per microsecond times 1000 gives kbit/s: 1,000,000 bytes in 2,000,000 µs gives
            // 8,000,000 * 1000 / 2,000,000 = 4000 kbit/s.
            return (int)(bytes * 8 * 1000 / micros);
        } finally {
            // Closed in finally, so a failed request or read still releases the client.
            client.close();
        }
    }
}
