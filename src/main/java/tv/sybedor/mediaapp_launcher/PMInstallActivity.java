/*
 * Shows an installing screen while a background thread asks a root shell to run the package
 * manager's install with replace on an APK in the app's private files directory, named by the
 * "apkFilePath" intent extra. Meanwhile a main-thread Handler cycles the animated label through
 * four string resources every 500 ms. The worker closes the activity no sooner than 4 seconds
 * after it started, whatever the outcome, and onDestroy cancels the pending animation tick.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.util.Calendar;

import tv.sybedor.smotreshka_launcher.R;

public class PMInstallActivity extends Activity {
        
    /**
     * Runs on its own thread; it keeps the activity to resolve the file name to a full path and to
     * finish the screen once done.
     */
    static class Work implements Runnable {
                
        private Activity mActivity = null;
        private String mApkPath = "";
        
        public Work(Activity activity, String apkFilePath) {
            mActivity = activity;
            mApkPath = apkFilePath;
        }
        
        @Override
        public void run() {
            long startTime = Calendar.getInstance().getTimeInMillis();
            try {
                // Commands are written to the su process's standard input; waitFor blocks until
                // that shell exits.
                Process p = Runtime.getRuntime().exec("su");
                DataOutputStream outs = new DataOutputStream(p.getOutputStream());
                // quote the path so the root shell treats it as a single argument
                String path = mActivity.getFileStreamPath(mApkPath).toString();
                // Each single quote becomes '\'' (close quote, escaped quote, reopen), so a'b.apk
                // is sent as 'a'\''b.apk'.
                String cmd = "pm install -r '" + path.replace("'", "'\\''") + "'";
                outs.writeBytes(cmd + "\n");
                outs.flush();
                // Without "exit" the root shell would keep waiting for input and waitFor would not
                // return.
                outs.writeBytes("exit\n");
                outs.flush();
                p.waitFor();
            }
            catch (Exception e) {
                // Failures are only logged; the minimum wait and finish below still run.
                ScreenLog.message("PMInstallActivity",
                        String.format("PMInstallActivity error: %s", e.getMessage()));
            }
            // Minimum display time measured from startTime, e.g. an install taking 1500 ms spins
            // about 2500 ms more, while one taking over 4000 ms passes the check at once.
            long installTime = 4000;
            long currentTime;
            do {
                currentTime = Calendar.getInstance().getTimeInMillis();
            } while (currentTime < startTime + installTime);
            // Called from the worker thread, ending the screen after the wait.
            mActivity.finish();
        }        
    }
    
    private Typeface mFont = null;
    private Typeface mFontThin = null;
    private TextView mText = null;
    private TextView mAnimatedText = null;
    
    int mAnimatedStringIndex = 0;
    int mAnimatedStringId = 0;

    /**
     * Maps 0 to 3 to the animation strings; any other index falls back to pm_install_animated_1.
     */
    private static int animatedStringIndexToId(int index) {
        int id = R.string.pm_install_animated_1;
        if (index == 0) {
            id = R.string.pm_install_animated_0;
        }
        else if (index == 1) {
            // already set
        }
        else if (index == 2) {
            id = R.string.pm_install_animated_2;
        }
        else if (index == 3) {
            id = R.string.pm_install_animated_3;
        }
        return id;
    }
    
    Handler mPeriodicUpdateScheduler = null;
    Runnable mPeriodicUpdateRunnable = null;
    
    private void updateAnimatedText() {
        // Wraps with modulo 4, so successive ticks give 3, 0, 1, 2, 3.
        mAnimatedStringIndex++;
        mAnimatedStringIndex %= 4;
        mAnimatedStringId = animatedStringIndexToId(mAnimatedStringIndex);
        if (mAnimatedText != null) {
            mAnimatedText.setText(mAnimatedStringId);
         }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Every key-up is reported as handled, so keys released on this screen do nothing further.
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setup UI
        mFont = Typeface.createFromAsset(getAssets(), "fonts/Lato-Thin.ttf");
        mFontThin = Typeface.createFromAsset(getAssets(), "fonts/Lato-Hairline.ttf");
        setContentView(R.layout.tv_sybedor_mediaapp_launcher_pm_install);
        
        mText = (TextView) findViewById(R.id.PMInstallText);
        if (mText != null) {
            mText.setTypeface(mFont);
        }
        
        mAnimatedText = (TextView) findViewById(R.id.PMInstallTextAnimated);
        if (mAnimatedText != null) {
            mAnimatedText.setTypeface(mFont);
        }
        
        // setup parameters and launch working thread
        String apkFilePath = (String) getIntent().getSerializableExtra("apkFilePath");
        {
            Runnable w = new Work(this, apkFilePath);
            Thread thread = new Thread(w);
            thread.start();
        }
        
        // animation
        {
            // update animated text initially, after this will be updated periodically
            mAnimatedStringIndex = 3;
            // Starting at 3 means the first periodic tick wraps to index 0.
            mAnimatedStringId = animatedStringIndexToId(mAnimatedStringIndex);
            if (mAnimatedText != null) {
                mAnimatedText.setText(mAnimatedStringId);
             }
            
            mPeriodicUpdateScheduler = new Handler();
            mPeriodicUpdateRunnable = new Runnable() {
                            public void run() {
                                updateAnimatedText();
                                // Re-posts itself, so the text advances every 500 ms until the
                                // screen is destroyed.
                                mPeriodicUpdateScheduler.postDelayed(
                                        mPeriodicUpdateRunnable,
                                        500); // n millis
                            }
                        };
            // The first tick fires 500 ms after creation and each tick schedules the next.
            mPeriodicUpdateScheduler.postDelayed(mPeriodicUpdateRunnable,
                    500); // n millis
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the queued tick so the self-reposting runnable stops once the activity is gone.
        mPeriodicUpdateScheduler.removeCallbacks(mPeriodicUpdateRunnable);
        super.onDestroy();
    }
}
