/*
 * Shows a rotating two-layer background whose images come either from images bundled in the app's
 * assets or from a remote list whose images are cached in the app's private files. periodicUpdate
 * drives all of it: it counts elapsed seconds to switch images, starts a list download now and
 * then, downloads missing images one at a time, and adopts a new list once one of its images is
 * cached and the list is saved to backgrounds.properties. After adopting a list it deletes cached
 * files the list does not name. Each kind of background task runs at most once at a time and is
 * polled for completion rather than reporting back. show() must run before the first image switch,
 * since prepare() looks up the image views and loads the animation.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import tv.sybedor.smotreshka_launcher.R;

/**
 * Listens to its own switch animation so the top image view can be hidden when the animation ends.
 */
public class Background implements Animation.AnimationListener
{
  private Activity mActivity = null;
  /**
   * Guards show() and hide() so the main view is added to or removed from the root only once per
   * pair of calls.
   */
  private boolean mIsShown = false;
  private ViewGroup mRoot = null;
  private View mMainView = null;
  /**
   * The bottom view holds the incoming image, and the top view holds the outgoing one while the
   * switch animation runs over it.
   */
  private ImageView mBgBottom = null;
  private ImageView mBgTop = null;
  private Animation mBgSwitchAnimation = null;
  
  /**
   * Seconds between image switches; it starts at the default and is replaced by the switch_period
   * of whichever list is in use.
   */
  private float mSwitchPeriod = SWITCH_PERIOD;
  /**
   * Seconds accumulated since the last switch.
   */
  private float mSwitchTime = 0;
  
  /**
   * Count and names of the images bundled under assets/backgrounds, used whenever no downloaded
   * list is current.
   */
  private int mNumBundleImages = 0;
  private List<String> mBundleImages = null;
  
  /**
   * The current downloaded list; while it is null, switchImage uses the bundled images.
   */
  private BackgroundsList mBackgroundsList = null;
  /**
   * Index into the current list or into the bundled names; -1 marks that no image of a newly
   * adopted list has been chosen yet.
   */
  private int mImageIndex = 0;
  /**
   * Drawable on the bottom view; startSwitchAnimation moves it to the top view before placing the
   * next one.
   */
  private Drawable mCurrentImage = null;
  
  /**
   * Seconds accumulated towards the next list download.
   */
  private float mListUpdateTime = 0;
  private UpdateBackgroundsTask mUpdateTask = null;
  /**
   * A downloaded list waiting to become current; while it is non-null, no new list download
   * starts.
   */
  private BackgroundsList mNextBackgroundsList = null;
  private String mBackgroundsUrl;
  
  private LoadBackgroundTask mLoadBackgroundTask = null;
  /**
   * Seconds left before another image download may start after a failure; 0 means none is pending.
   */
  private float mLoadBackgroundTaskErrorTimeout = 0;
  
  /**
   * Non-null while stale cached files are being deleted; list downloads wait for it to finish.
   */
  private ClearCacheTask mClearCacheTask = null;


  /**
   * Reads only the bundled list here; the downloaded list and the views are set up by show().
   */
  public Background(final Activity activity)
  {
    mActivity = activity;
    
    createBundleImagesList();
  }
  

  /**
   * Parses assets/backgrounds/backgrounds.properties with the same parser used for downloaded
   * lists and takes its switch period and file names. On any failure it logs the error and leaves
   * mNumBundleImages at 0, so no bundled image is ever shown.
   */
  private void createBundleImagesList()
  {
    BackgroundsList backgrounds = null;
    
    try
    
    {
      String backgroundsPropertiesAsset = "backgrounds/backgrounds.properties";
      
      InputStream is = mActivity.getAssets().open(backgroundsPropertiesAsset);
      
  		Properties properties = new Properties();
  		
  		properties.load(is);
  		is.close();
  		
  		backgrounds = new BackgroundsList();
  		
  		// The return value is ignored: on a bad switch_period the list still holds the defaults
  		// from clear(), so the period becomes 10 seconds and no names are taken.
  		backgrounds.loadFromProperties(properties);
    }
    catch (Exception ex) 
    {
      ScreenLog.message("Background", String.format("Something is wrong: %s",
          ex.getMessage()));
    }

    if (backgrounds != null)
    {
      mSwitchPeriod = backgrounds.switchPeriod();
      
      mNumBundleImages = backgrounds.numBackgrounds();
      
      // mBundleImages stays null for an empty list, so every read of it is guarded by a check on
      // mNumBundleImages.
      if (mNumBundleImages > 0)
      {
        mBundleImages = new ArrayList<String>();
        
        for (BackgroundFromInternet background : backgrounds.backgrounds())
        {
          mBundleImages.add(background.fileName());
        }
      }
    }
  }
  

  /**
   * Base URL to which "/backgrounds.properties" and "/" plus each image file name are appended by
   * the download tasks.
   */
  public void setBackgroundsUrl(String url)
  {
    mBackgroundsUrl = url;
  }
  
  
  /**
   * Inflates the layout only once and reuses it, but runs prepare() on every show, so the cached
   * list is read back from backgrounds.properties each time.
   */
  public void show(ViewGroup root)
  {
    if (!mIsShown)
    {
      LayoutInflater inflater = mActivity.getLayoutInflater();
      
      if (mMainView == null)
      {
        // Inflated without a parent, so it can be attached to whichever root show() receives.
        mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_background, null);
      }
      
      mRoot = root;
      prepare();
      mRoot.addView(mMainView);
      mIsShown = true;
    }
  }
  
  
  public void hide()
  {
    if (mIsShown)
    {
      // Only detaches the view; timers, lists and running tasks keep their state, and the next
      // show() runs prepare() again.
      mRoot.removeView(mMainView);
      mIsShown = false;
    }
  }
  
  
  /**
   * Advances every timer by the elapsed seconds and polls each task, so all state changes happen
   * on the calling thread. Within one call the order is: image switch, list download start,
   * handling a finished list download, error countdown, start or completion of one image download,
   * and release of a finished cache task.
   */
  public void periodicUpdate(float secondsLastUpdateTook)
  {
    // With the default period of 10 s and one call per second, the switch happens on the 11th
    // call, because the test is strictly greater than the period.
    mSwitchTime += secondsLastUpdateTook;
    if (mSwitchTime > mSwitchPeriod)
    {
      switchImage();
      // Any excess over the period is discarded rather than carried into the next interval.
      mSwitchTime = 0;
    }
    
    // No new list is fetched while stale files are being deleted or while a downloaded list is
    // still pending.
    if ((mClearCacheTask == null) && (mNextBackgroundsList == null))
    {
      mListUpdateTime += secondsLastUpdateTook;
      if (mListUpdateTime > getListUpdatePeriod())
      {
        // At most one list download runs; if the last one is still running when the period elapses
        // again, only the timer restarts.
        if (mUpdateTask == null)
        {
          mUpdateTask = new UpdateBackgroundsTask(mActivity);
          mUpdateTask.execute(mBackgroundsUrl);
        }
        mListUpdateTime = 0;
      }
    }
    
    // get() does not block here because the task's status is already FINISHED.
    if ((mUpdateTask != null) && (mUpdateTask.getStatus() == AsyncTask.Status.FINISHED))
    {
      BackgroundsList backgrounds = null;
      
      try
      {
        // An exception from get() leaves backgrounds null, which is then handled like a failed
        // download.
        backgrounds = mUpdateTask.get();
      }
      catch (Exception ex) { }
      
      // A null result or a list with no file names is dropped, and the current list stays as it
      // is.
      if ((backgrounds != null) && (backgrounds.backgrounds() != null))
      {
        // The downloaded list becomes pending before the comparison, so list downloads stop until
        // it is either adopted or dropped below.
        mNextBackgroundsList = backgrounds;
        
        boolean needSwitchBackgroundsList = false;
        
        // If backgrounds were not set or they differ from next backgrounds list,
        // need to switch to next backgrounds list.
        if (mBackgroundsList == null)
        {
          needSwitchBackgroundsList = true;
        }
        
        if (!needSwitchBackgroundsList)
        {
          // Lists are compared by file names only, ignoring both order and switch period.
          if (!mBackgroundsList.cmpBackgrounds(mNextBackgroundsList))
          {
            needSwitchBackgroundsList = true;
          }
        }
        
        // If a switch is needed but none of the new images is cached yet, the list stays pending;
        // the download loop below targets it first, and the switch happens when its first image
        // completes.
        if (needSwitchBackgroundsList)
        {
          // If not loaded next backgrounds yet, not switching.
          if (mNextBackgroundsList.numLoadedBackgrounds() >= 1)
          {
            // Clear cache in a new task, once the switch is made
            if (switchToNewBackgroundsList())
            {
              // The cache task receives the list just adopted, so only stored files that this list
              // does not name are deleted.
              mClearCacheTask = new ClearCacheTask(mActivity, mBackgroundsList);
              mClearCacheTask.execute();
            }
          }
        }
        else
        {
          // Same file names but a different period: the current list takes the new period in place
          // and is rewritten to backgrounds.properties, so prepare() picks it up on the next show.
          if (mBackgroundsList.switchPeriod() != mNextBackgroundsList.switchPeriod())
          {
            mBackgroundsList.setSwitchPeriod(mNextBackgroundsList.switchPeriod());
            mSwitchPeriod = mBackgroundsList.switchPeriod();
            ScreenLog.message("Background", String.format("New background switch period: %f",
                mSwitchPeriod));
            try
            {
              Properties properties = mBackgroundsList.saveToProperties();
              OutputStream os = mActivity.openFileOutput("backgrounds.properties", Context.MODE_WORLD_READABLE);
              properties.store(os, null);
              os.close();
            }
            catch (Exception ex)
            {
              ScreenLog.message("Background", String.format("Something is wrong: %s",
                  ex.getMessage()));
            }
          }
          // The pending list is dropped because the current list already names the same files;
          // this lets list downloads resume.
          mNextBackgroundsList = null;
        }
      }
      
      // Cleared on every outcome so that a new list download can start after the next period.
      mUpdateTask = null;
    }
    
    // Count down the error timeout of LoadBackgroundTask
    if (mLoadBackgroundTaskErrorTimeout > 0)
    {
      mLoadBackgroundTaskErrorTimeout -= secondsLastUpdateTook;
      // Clamping to 0 matters because the start check below tests for exactly 0.
      if (mLoadBackgroundTaskErrorTimeout < 0)
      {
        mLoadBackgroundTaskErrorTimeout = 0;
      }
    }
    
    // At most one image download runs at a time.
    if (mLoadBackgroundTask == null)
    {
      // Create a new task only if no error timeout is active
      if (mLoadBackgroundTaskErrorTimeout == 0)
      {
        // First seek for next backgrounds list and try to find not loaded background
        if (mNextBackgroundsList != null)
        {
          // Images of the pending list are fetched before those of the current list so it can
          // become current; each call starts only the first missing image.
          for (int i = 0; i < mNextBackgroundsList.backgrounds().size(); i++)
          {
            BackgroundFromInternet background = mNextBackgroundsList.backgrounds().get(i);
            
            if (!background.isLoaded())
            {
              // The task keeps a reference to the list it fills, which later tells whether a
              // finished download belonged to the pending list.
              mLoadBackgroundTask = new LoadBackgroundTask(mActivity, mNextBackgroundsList,
                  mBackgroundsUrl);
              mLoadBackgroundTask.execute(i);
              break;
            }
          }
        }
        
        // If there is no next backgrounds list or we can not find any not loaded
        // background in it, seek not loaded background in current backgrounds list
        if (mLoadBackgroundTask == null)
        {
          if (mBackgroundsList != null)
          {
            if (mBackgroundsList.backgrounds() != null)
            {
              for (int i = 0; i < mBackgroundsList.backgrounds().size(); i++)
              {
                BackgroundFromInternet background = mBackgroundsList.backgrounds().get(i);
                
                if (!background.isLoaded())
                {
                  mLoadBackgroundTask = new LoadBackgroundTask(mActivity, mBackgroundsList,
                      mBackgroundsUrl);
                  mLoadBackgroundTask.execute(i);
                  break;
                }
              }
            }
          }
        }
      }
    }
    else if (mLoadBackgroundTask.getStatus() == AsyncTask.Status.FINISHED)
    {
      Boolean result = null;
      
      try
      {
        result = mLoadBackgroundTask.get();
      }
      catch (Exception ex) { }
        
      if (result)
      {
        // Set IsLoaded flag of the loaded background to true.
        int bi = mLoadBackgroundTask.backgroundIndex();
        // The task's own list and index are used because the pending and current lists may have
        // changed while the task ran.
        BackgroundFromInternet background = mLoadBackgroundTask.backgroundsList().backgrounds().get(bi);
        // A true result means the temporary file was already renamed to its stored name, so no
        // further file check is needed.
        background.setIsLoaded(true);

        // Update numLoadedBackgrounds field in loaded backgrounds list
        mLoadBackgroundTask.backgroundsList().updateNumLoadedBackgrounds();
        
        // If next backgrounds list is active one, check if we can switch to it
        if (mNextBackgroundsList == mLoadBackgroundTask.backgroundsList())
        {
          // The first cached image is enough for the pending list to be adopted.
          if (mNextBackgroundsList.numLoadedBackgrounds() >= 1)
          {
            // Clear cache in a new task, once the switch is made
            if (switchToNewBackgroundsList())
            {
              mClearCacheTask = new ClearCacheTask(mActivity, mBackgroundsList);
              mClearCacheTask.execute();
            }
          }
        }
      }
      else
      {
        // A failure does not mark the entry, so the same image is tried again once the pause is
        // over.
        ScreenLog.message("Background", "Loading background file failed");
        
        // If next backgrounds list is active and no backgrounds are loaded from it,
        // better to clean it instead of gradually trying to load all images. So after
        // some pause, we'll have a new chance to update the list.
        
        if (mNextBackgroundsList == mLoadBackgroundTask.backgroundsList())
        {
          // A pending list with at least one cached image is kept so it can still be adopted; one
          // with none is dropped, which allows a fresh list download after the next update period.
          if (mNextBackgroundsList.numLoadedBackgrounds() == 0)
          {
            ScreenLog.message("Background", "Cleaning next backgrounds list");
            mNextBackgroundsList = null;
          }
        }
        // Any failure, for either list, pauses all image downloads for 10 seconds.
        mLoadBackgroundTaskErrorTimeout = getBackgroundTaskErrorTimeout();
      }
      
      // Cleared on both outcomes so a later call can start another download, subject to the pause.
      mLoadBackgroundTask = null;
    }
    
    // Releasing the finished cache task lets list downloads resume.
    if ((mClearCacheTask != null) && (mClearCacheTask.getStatus() == AsyncTask.Status.FINISHED))
    {
      mClearCacheTask = null;
    }
  }
  
  
  /**
   * Returns a fixed 60 seconds between list downloads.
   */
  private float getListUpdatePeriod()
  {
    return LIST_UPDATE_PERIOD_DISTR;
  }
    
  
  /**
   * Returns a fixed 10-second pause after a failed image download.
   */
  private float getBackgroundTaskErrorTimeout()
  {
    return LOAD_BACKGROUND_TASK_ERROR_TIMEOUT_DISTR;
  }
  
  
  /**
   * Adopts the next list only after it has been written to backgrounds.properties, so the file
   * that prepare() reads back always describes the current list. If writing fails, the current
   * list stays as it was and the next list stays pending. Returns whether the switch was made.
   */
  private boolean switchToNewBackgroundsList()
  {
    boolean saved = false;
    
    try
    {
      Properties properties = mNextBackgroundsList.saveToProperties();
      OutputStream os = mActivity.openFileOutput("backgrounds.properties", Context.MODE_WORLD_READABLE);
      properties.store(os, null);
      os.close();
      saved = true;
    }
    catch (Exception ex)
    {
      ScreenLog.message("Background", String.format("Something is wrong: %s",
          ex.getMessage()));
    }
    
    if (saved)
    {
      // Adopting a list does not change the image on screen; the next switchImage picks a random
      // cached entry of the new list, and the index -1 means any entry is accepted even if it
      // matches the old index.
      mBackgroundsList = mNextBackgroundsList;
      mNextBackgroundsList = null;
      
      mSwitchPeriod = mBackgroundsList.switchPeriod();
      ScreenLog.message("Background", String.format("New background switch period: %f",
          mSwitchPeriod));
      
      // Signify that current image is none,
      // so the first switch image will be done
      mImageIndex = -1;
    }
    return saved;
  }
  
  
  /**
   * Looks up the two image views, loads the switch animation once, then restores the list from the
   * private backgrounds.properties and marks each entry whose stored file exists. If any entry is
   * cached, a random one is shown and the list's period is used; otherwise the list is dropped and
   * a random bundled image is shown instead.
   */
  private void prepare()
  {
    mBgBottom = (ImageView)mMainView.findViewById(R.id.BgBottom);
    mBgTop = (ImageView)mMainView.findViewById(R.id.BgTop);

    if (mBgSwitchAnimation == null)
    {
      mBgSwitchAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bg_switch);
    }

    try
    {
      InputStream is = mActivity.openFileInput("backgrounds.properties");
      Properties properties = new Properties();
      properties.load(is);
      is.close();
      BackgroundsList backgrounds = new BackgroundsList();
      // A file that fails to parse leaves mBackgroundsList unchanged, and it may still hold a list
      // adopted before.
      if (backgrounds.loadFromProperties(properties))
      {
        mBackgroundsList = backgrounds;
      }
    }
    catch (Exception ex)
    {
      ScreenLog.message("Background", String.format("Something is wrong: %s",
          ex.getMessage()));
    }
    
    if (mBackgroundsList != null)
    {
      if (mBackgroundsList.backgrounds() != null)
      {
        for (BackgroundFromInternet background : mBackgroundsList.backgrounds())
        {
          // Stored copies carry a prefix, so "a.jpg" is kept as "background-stored-a.jpg" in the
          // files directory.
          String storeFileName = backgroundFileNameToStoreFileName(background.fileName());
        
          if (testFileExists(mActivity, storeFileName))
          {
            background.setIsLoaded(true);
          }
        }
      }
      
      mBackgroundsList.updateNumLoadedBackgrounds();
      
      // -1 here means no entry of the list has a stored file.
      mImageIndex = mBackgroundsList.randLoadedBackgrounds();
      if (mImageIndex != -1)
      {
        String fileName = mBackgroundsList.backgrounds().get(mImageIndex).fileName();
        String storeFileName = backgroundFileNameToStoreFileName(fileName);
        // If decoding fails, mCurrentImage is null and the bundled fallback below runs.
        mCurrentImage = Drawable.createFromPath(mActivity.getFilesDir() + "/" + storeFileName);
        if (mCurrentImage != null)
        {
          mBgBottom.setImageDrawable(mCurrentImage);
        }
      }
      else
      {
        // Without any cached image the list is dropped, so switchImage uses bundled images until a
        // download completes and a new list is adopted.
        mBackgroundsList = null;
      }
      
      if (mBackgroundsList != null)
      {
        mSwitchPeriod = mBackgroundsList.switchPeriod();
        ScreenLog.message("Background", String.format("Background switch period: %f",
            mSwitchPeriod));
      }
    }
    
    // Bundled fallback: with a single bundled image the index stays 0, and with none nothing is
    // loaded.
    if (mCurrentImage == null)
    {
      mImageIndex = 0;
      
      if (mNumBundleImages > 1)
      {
        // randInt includes both ends, so with 3 images this picks 0, 1 or 2.
        mImageIndex = randInt(0, mNumBundleImages - 1);
      }
      
      if (mImageIndex < mNumBundleImages)
      {
        mCurrentImage = createDrawableFromAssets("backgrounds/" + mBundleImages.get(mImageIndex));
      }
      
      if (mCurrentImage != null)
      {
        mBgBottom.setImageDrawable(mCurrentImage);
      }
    }
  }
  
  
  /**
   * Picks the next image and starts the switch. With no current list it draws a random bundled
   * image and steps to the following one if the draw repeats; e.g. with 3 images and index 2 drawn
   * again, (2 + 1) % 3 gives 0. With a list it redraws among cached entries until the index
   * differs, but only when more than one is cached.
   */
  private void switchImage()
  {
    int prevImageIndex = mImageIndex;
    
    Drawable nextImage = null;
    
    int numImages = 0;
    
    if (mBackgroundsList == null)
    {
      if (mNumBundleImages > 0)
      {
        int nextImageIndex = randInt(0, mNumBundleImages - 1);
        if (nextImageIndex == mImageIndex)
        {
          nextImageIndex = (mImageIndex + 1) % mNumBundleImages;
        }
        
        numImages = mNumBundleImages;
        mImageIndex = nextImageIndex;
        nextImage = createDrawableFromAssets("backgrounds/" + mBundleImages.get(nextImageIndex));
      }
    }
    else
    {
      numImages = mBackgroundsList.numBackgrounds();
      
      // With exactly one cached entry the same index is reused; with none it becomes -1 and no new
      // image is loaded.
      int nextImageIndex = mBackgroundsList.randLoadedBackgrounds();
      
      // The redraw loop needs at least two cached entries, since with one it could never reach a
      // different index.
      if (mBackgroundsList.numLoadedBackgrounds() > 1)
      {
        while (nextImageIndex == mImageIndex)
        {
          nextImageIndex = mBackgroundsList.randLoadedBackgrounds();
        }
      }

      mImageIndex = nextImageIndex;
      
      if (mImageIndex != -1)
      {
        String fileName = mBackgroundsList.backgrounds().get(mImageIndex).fileName();
        String storeFileName = backgroundFileNameToStoreFileName(fileName);
        nextImage = Drawable.createFromPath(mActivity.getFilesDir() + "/" + storeFileName);
      }
    }
    
    // A null next image is only left out of the log; the animation still runs, and
    // startSwitchAnimation falls back to the drawable the top view held before.
    if (nextImage != null)
    {
      ScreenLog.message("Background", String.format("Background switching image %d -> %d of %d",
          prevImageIndex, mImageIndex, numImages));
    }
    startSwitchAnimation(nextImage);
  }
  
  
  /**
   * Puts the image now shown onto the top view and starts the switch animation on it, then places
   * the next image on the bottom view underneath. When the animation ends, onAnimationEnd makes
   * the top view transparent, leaving only the bottom image visible.
   */
  private void startSwitchAnimation(Drawable nextImage)
  {
    Drawable bottomImage = mBgBottom.getDrawable();
    Drawable topImage = mBgTop.getDrawable();
    
    // mCurrentImage is null when nothing has been loaded yet; in that case the bottom view's own
    // drawable is moved up instead.
    if (mCurrentImage != null)
    {
      mBgTop.setImageDrawable(mCurrentImage);
    }
    else
    {
      mBgTop.setImageDrawable(bottomImage);
    }
    
    mBgSwitchAnimation.reset();
    mBgSwitchAnimation.setAnimationListener(this);
    // Alpha is reset to opaque because onAnimationEnd left it at 0 after the previous switch.
    mBgTop.setAlpha(1.0f);
    mBgTop.startAnimation(mBgSwitchAnimation);

    if (nextImage != null)
    {
      mBgBottom.setImageDrawable(nextImage);
    }
    else
    {
      // Without a next image, the bottom view gets the drawable the top view held before this
      // call.
      mBgBottom.setImageDrawable(topImage);
      nextImage = topImage;
    }
    
    // mCurrentImage always tracks the bottom view, so the next switch moves it to the top.
    mCurrentImage = nextImage;
  }


  /**
   * Hides the top view once the switch animation ends; other animations are ignored.
   */
  @Override
  public void onAnimationEnd(Animation animation)
  {
    if (animation == mBgSwitchAnimation)
    {
      mBgTop.setAlpha(0.0f);
      mBgTop.clearAnimation();
    }
  }


  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }


  @Override
  public void onAnimationStart(Animation animation)
  {
  }
  
  
  /**
   * Returns null when the asset cannot be opened or decoded; such failures are not logged.
   */
  private Drawable createDrawableFromAssets(String asset)
  {
    Drawable drawable = null;
    
    try
    {
      InputStream is = mActivity.getAssets().open(asset);
      drawable = Drawable.createFromStream(is, null);
      is.close();
    }
    catch (Exception ex) { }
    
    return drawable;
  }
  
  
  /**
   * Both ends are included: randInt(0, 2) returns 0, 1 or 2. A new Random is created on every
   * call.
   */
  private static int randInt(int min, int max)
  {
    return new Random().nextInt((max - min) + 1) + min;
  }
  
  
  /**
   * Looks for a file by name in the app's private files directory.
   */
  private static boolean testFileExists(Context context, String fileName)
  {
    String filePath = context.getFilesDir().toString() + "/" + fileName;
    
    File file = new File(filePath);
    
    return file.exists();
  }
  
  
  /**
   * Maps a list file name to its stored name by adding the prefix, so "a.jpg" becomes
   * "background-stored-a.jpg".
   */
  private static String backgroundFileNameToStoreFileName(String fileName)
  {
    return BACKGROUND_STORE_PREFIX + fileName;
  }


  /**
   * Reverse of the mapping above; returns null for a name without the prefix.
   */
  private static String backgroundFileNameFromStoreFileName(
      String storeFileName)
  {
    String fileName = null;
    
    if (storeFileName.startsWith(BACKGROUND_STORE_PREFIX))
    {
      fileName = storeFileName.substring(BACKGROUND_STORE_PREFIX.length());
    }
    
    return fileName;
  }
  
  
  /**
   * Filters Context.fileList() by name prefix; temporary download files match too, because they
   * share the prefix.
   */
  private static List<String> listFilesWithPrefix(Context context, String prefix)
  {
    List<String> filesWithPrefix = new ArrayList<String>();
    
    String[] allFiles = context.fileList();
    
    for (int i = 0; i < allFiles.length; i++)
    {
      if (allFiles[i].startsWith(prefix))
      {
        filesWithPrefix.add(allFiles[i]);
      }
    }
    
    return filesWithPrefix;
  }
  
  
  /**
   * Both names resolve inside the private files directory; the result is that of File.renameTo.
   */
  private static boolean renameFile(Context context, String fromFileName, String toFileName)
  {
    File fromFile = context.getFileStreamPath(fromFileName);
    File toFile = context.getFileStreamPath(toFileName);
    return fromFile.renameTo(toFile);
  }
  
  
  /**
   * Copies the stream into a private file in 1 KB chunks and returns true only when every chunk
   * was written and the file was closed. The input stream is left open for the caller.
   */
  private static boolean inputStreamToFile(Context context, InputStream is, String fileName)
  {
    boolean ok = false;
    FileOutputStream os = null;
    
    try
    {
      os = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
      byte[] buf = new byte[1024];
      int l = 0, total = 0;
      while ((l = is.read(buf)) != -1)
      {
        total += l;
        os.write(buf, 0, l);
      }
      os.close();
      ok = true;
    }
    catch (Exception ex)
    {
      ScreenLog.message("Background", String.format("Something is wrong: %s",
          ex.getMessage()));
      // Errors while closing are ignored so that false is still returned.
      try { if (os != null) os.close(); } catch (Exception closeEx) { }
    }
    
    return ok;
  }


  /**
   * Downloads backgrounds.properties from the base URL given as the only parameter, parses it and
   * marks each entry whose stored file already exists. Returns null on any status other than 200,
   * a parse failure, an empty name list or any exception; periodicUpdate collects the result with
   * get().
   */
  private static class UpdateBackgroundsTask extends AsyncTask<String, Integer, BackgroundsList>
  {
    private Context mContext = null;

    UpdateBackgroundsTask(Context context)
    {
      mContext = context;
    }


    @Override
    protected BackgroundsList doInBackground(String... params)
    {
      ScreenLog.message("Background", "Starting updating backgrounds...");
      
      BackgroundsList backgrounds = new BackgroundsList();
      
      AndroidHttpClient httpClient = 
          AndroidHttpClient.newInstance("lifestream:android_stb_launcher");
      
      try
      {
        String backgroundsPropertiesUrl = UrlQueryParameters.addQuery(params[0] + "/backgrounds.properties");
        
        ScreenLog.message("Background", String.format("Downloading backgrounds list: %s",
            backgroundsPropertiesUrl));

        HttpGet get = new HttpGet(backgroundsPropertiesUrl);
        HttpResponse response = httpClient.execute(get);
        
        if (response.getStatusLine().getStatusCode() != 200)
        {
          ScreenLog.message("Background", String.format("Failed to download properties: %s", backgroundsPropertiesUrl));
          httpClient.close();
          return null;
        }
        
        InputStream is = response.getEntity().getContent();
        Properties properties = new Properties();
        properties.load(is);
        
        if (!backgrounds.loadFromProperties(properties))
        {
          httpClient.close();
          return null;
        }
        
        // Mark loaded files in the list
        List<BackgroundFromInternet> backgroundsList = backgrounds.backgrounds();
        // loadFromProperties returns true even when the backgrounds key is missing or blank and
        // leaves the list null, so that case is caught here.
        if (backgroundsList == null)
        {
          httpClient.close();
          return null;
        }
        
        for (BackgroundFromInternet background : backgroundsList)
        {
          String storeFileName = backgroundFileNameToStoreFileName(background.fileName());
          if (testFileExists(mContext, storeFileName))
          {
            background.setIsLoaded(true);
          }
        }
        
        // The count is refreshed after marking because periodicUpdate reads the stored count to
        // decide whether the list can be adopted.
        backgrounds.updateNumLoadedBackgrounds();
      }
      catch (Exception ex)
      {
        ScreenLog.message("Background", String.format("Something is wrong: %s",
            ex.getMessage()));
        httpClient.close();
        return null;
      }

      httpClient.close();
      return backgrounds;
    }
    

    /**
     * Only logs; periodicUpdate collects the result by polling.
     */
    @Override
    protected void onPostExecute(BackgroundsList backgrounds) {
      ScreenLog.message("Background", "Updating backgrounds finished");
    }
  }
  
  
  /**
   * Downloads one image, given by its index in the list, from the base URL plus "/" plus its file
   * name. The body is written to a ".tmp" file first and then renamed to the stored name, so a
   * stored file appears only after it has been fully written. The task does not set the loaded
   * flag; periodicUpdate does that once it sees true.
   */
  private static class LoadBackgroundTask extends AsyncTask<Integer, Integer, Boolean>
  {
    private Context mContext = null;
    private BackgroundsList mBackgroundsList = null;
    private int mBackgroundIndex = 0;
    private String mFileName;
    private String mBackgroundsUrl;

    LoadBackgroundTask(Context context, BackgroundsList backgrounds,
        String backgroundsUrl)
    {
      mContext = context;
      mBackgroundsList = backgrounds;
      mBackgroundsUrl = backgroundsUrl;
    }
    
    BackgroundsList backgroundsList()
    {
      return mBackgroundsList;
    }
    
    private int backgroundIndex()
    {
      return mBackgroundIndex;
    }


    @Override
    protected Boolean doInBackground(Integer... backgroundIndices)
    {
      // Written on the background thread and read by periodicUpdate through backgroundIndex() only
      // after the task has finished.
      mBackgroundIndex = backgroundIndices[0].intValue();

      BackgroundFromInternet background =
          mBackgroundsList.backgrounds().get(mBackgroundIndex);
      
      mFileName = background.fileName();
      
      ScreenLog.message("Background", String.format("Loading %s started...", mFileName));
      
      AndroidHttpClient httpClient = 
          AndroidHttpClient.newInstance("lifestream:android_stb_launcher");

      try
      {
        String backgroundUrl = UrlQueryParameters.addQuery(mBackgroundsUrl + "/" + mFileName);
        
        HttpGet get = new HttpGet(backgroundUrl);
        HttpResponse response = httpClient.execute(get);
        
        if (response.getStatusLine().getStatusCode() != 200)
        {
          ScreenLog.message("Background", String.format("Failed to download: %s",
              backgroundUrl));
          httpClient.close();
          return false;
        }
        
        InputStream is = response.getEntity().getContent();
        
        String storeFileName = backgroundFileNameToStoreFileName(mFileName);
        
        String tmpFileName = storeFileName + ".tmp";
        
        if (!inputStreamToFile(mContext, is, tmpFileName))
        {
          httpClient.close();
          return false;
        }
        
        if (!renameFile(mContext, tmpFileName, storeFileName))
        {
          httpClient.close();
          return false;
        }
      }
      catch (Exception ex)
      {
        ScreenLog.message("Background", String.format("Something is wrong: %s",
            ex.getMessage()));
        httpClient.close();
        return false;
      }

      httpClient.close();
      return true;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
      ScreenLog.message("Background", String.format("Loading %s finished", mFileName));
    }
  }
  
  
  /**
   * Deletes each prefixed file in the private files directory whose name, with the prefix removed,
   * is not in the given list. It logs every stored file, then each one it deletes, and finally the
   * number deleted; it always returns true.
   */
  private static class ClearCacheTask extends AsyncTask<Integer, Integer, Boolean>
  {
    private Context mContext = null;
    private BackgroundsList mBackgroundsList = null;
    private int mNumDeletedFiles = 0;
    
    ClearCacheTask(Context context, BackgroundsList backgroundsList)
    {
      mContext = context;
      mBackgroundsList = backgroundsList;
    }
    
    
    BackgroundsList backgroundsList()
    {
      return mBackgroundsList;
    }


    @Override
    protected Boolean doInBackground(Integer... params)
    {
      ScreenLog.message("Background", "Starting clearing cache...");
      
      List<String> storeFilesList = listFilesWithPrefix(mContext, BACKGROUND_STORE_PREFIX);
      
      for (String fileName : storeFilesList)
      {
        ScreenLog.message("Background", String.format(" %s", fileName));
      }
      
      ScreenLog.message("Background", "To delete:");
      
      mNumDeletedFiles = 0;
      
      for (String storeFileName : storeFilesList)
      {
        // A leftover temporary file such as "background-stored-a.jpg.tmp" maps to "a.jpg.tmp", so
        // it is deleted unless the list names that exact file.
        String fileName = backgroundFileNameFromStoreFileName(storeFileName);
        
        if (!mBackgroundsList.hasBackgroundWithFileName(fileName))
        {
          ScreenLog.message("Background", String.format(" %s", storeFileName));
          
          String filePath = mContext.getFilesDir().toString() + "/" + storeFileName;
          File file = new File(filePath);
          if (file.delete())
          {
            mNumDeletedFiles++;
          }
        }
      }
      
      return true;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
      ScreenLog.message("Background", String.format("Clearing cache finished, files deleted: %d",
          mNumDeletedFiles));
    }
    
  }
  
  
  /**
   * Holds one list's image file names, each with a loaded flag, plus its switch period and a
   * cached count of loaded entries. setIsLoaded does not update the count; callers must call
   * updateNumLoadedBackgrounds after changing flags.
   */
  private static class BackgroundsList
  {
    /**
     * Null when there are no names; loadFromProperties never stores an empty list.
     */
    List<BackgroundFromInternet> mBackgrounds;
    private float mSwitchPeriod = SWITCH_PERIOD;
    private int mNumLoadedBackgrounds = 0;


    public void setSwitchPeriod(float switchPeriod)
    {
      mSwitchPeriod = switchPeriod;
    }


    public float switchPeriod()
    {
      return mSwitchPeriod;
    }
    
    
    public void setBackgrounds(List<BackgroundFromInternet> backgrounds)
    {
      mBackgrounds = backgrounds;
    }


    public List<BackgroundFromInternet> backgrounds()
    {
      return mBackgrounds;
    }
    
    
    public int numBackgrounds()
    {
      return mBackgrounds == null ? 0 : mBackgrounds.size();
    }
    
    
    public void updateNumLoadedBackgrounds()
    {
      mNumLoadedBackgrounds = 0;
      
      if (mBackgrounds != null)
      {
        for (BackgroundFromInternet background : mBackgrounds)
        {
          if (background.isLoaded())
          {
            mNumLoadedBackgrounds++;
          }
        }
      }
    }
    
    
    public int numLoadedBackgrounds()
    {
      return mNumLoadedBackgrounds;
    }


    /**
     * Resets to defaults, then reads switch_period and backgrounds. Returns false only when
     * switch_period is present but not a float; a missing or blank backgrounds value still returns
     * true and leaves the list null.
     */
    public boolean loadFromProperties(Properties properties)
    {
      clear();
      
      // Read switch period
      
      String switchPeriodString = properties.getProperty("switch_period");
      if (switchPeriodString != null)
      {
        try
        {
          mSwitchPeriod = Float.parseFloat(switchPeriodString);
        }
        catch (Exception ex)
        {
          // The list is left cleared, with the default period and no names.
          return false;
        }
      }
      
      // Read list of background images
      
      String backgroundsString = properties.getProperty("backgrounds");
      if (backgroundsString != null)
      {
        List<BackgroundFromInternet> backgroundsList = new ArrayList<BackgroundFromInternet>();
        
        // "a.jpg, b.jpg" becomes "a.jpg" and "b.jpg" after trimming; an empty or blank entry
        // between two commas is skipped.
        String[] fileNames = backgroundsString.split(",");
        for (String fileName : fileNames)
        {
          if (!fileName.trim().equals(""))
          {
            BackgroundFromInternet background = new BackgroundFromInternet();
            background.setFileName(fileName.trim());
            backgroundsList.add(background);
          }
        }
        
        if (backgroundsList.size() > 0)
        {
          mBackgrounds = backgroundsList;
        }
      }
      
      return true;
    }


    /**
     * Writes the period and the names joined by ", "; e.g. period 15 with a.jpg and b.jpg gives
     * switch_period=15.0 and backgrounds=a.jpg, b.jpg, which loadFromProperties reads back to the
     * same names. Loaded flags are not saved; prepare() recomputes them from the files present.
     */
    public Properties saveToProperties()
    {
      Properties properties = new Properties();
      
      // Write switch period
      properties.setProperty("switch_period", Float.toString(mSwitchPeriod));
      
      // Write list of background images
      String backgroundsString = "";
      if (mBackgrounds != null)
      {
        for (int i = 0; i < mBackgrounds.size(); i++)
        {
          backgroundsString += mBackgrounds.get(i).fileName();
          if (i + 1 < mBackgrounds.size())
          {
            backgroundsString += ", ";
          }
        }
      }
      properties.setProperty("backgrounds", backgroundsString);
      
      return properties;
    }
    
    
    /**
     * Returns true when both lists hold the same file names in any order, so ["a", "b"] matches
     * ["b", "a"].
     */
    public boolean cmpBackgrounds(BackgroundsList other)
    {
      // Two null lists match each other, and a null list matches no non-null one.
      if ((mBackgrounds == null) && (other.backgrounds() == null))
        return true;
      
      if ((mBackgrounds != null) && (other.backgrounds() == null))
        return false;

      if ((mBackgrounds == null) && (other.backgrounds() != null))
        return false;
      
      // After the sizes are compared, every name must appear in the other list in both directions.
      if (mBackgrounds.size() != other.backgrounds().size())
        return false;
      
      for (BackgroundFromInternet background : mBackgrounds)
      {
        boolean hasBackground = false;
        
        for (BackgroundFromInternet otherBackground : other.backgrounds())
        {
          if (background.fileName().equals(otherBackground.fileName()))
          {
            hasBackground = true;
            break;
          }
        }
        
        if (!hasBackground) return false;
      }
      
      for (BackgroundFromInternet otherBackground : other.backgrounds())
      {
        boolean hasOtherBackground = false;
        
        for (BackgroundFromInternet background : mBackgrounds)
        {
          if (otherBackground.fileName().equals(background.fileName()))
          {
            hasOtherBackground = true;
            break;
          }
        }
        
        if (!hasOtherBackground) return false;
      }
      
      return true;
    }
    
    
    /**
     * Picks a random loaded entry and returns its index in the full list, or -1 when none is
     * loaded. E.g. flags [loaded, not, loaded] with count 2: a draw of 1 skips index 0 and lands
     * on index 2. The stored count must match the flags for every loaded entry to be reachable.
     */
    public int randLoadedBackgrounds()
    {
      int index = -1;
      
      if (mNumLoadedBackgrounds < 1) return index;
      if (mBackgrounds == null) return index;
      
      int loadedIndex = Background.randInt(0, mNumLoadedBackgrounds - 1);
      
      int loadedSoFar = 0;
      for (int i = 0; i < mBackgrounds.size(); i++)
      {
        BackgroundFromInternet background = mBackgrounds.get(i);
        if (background.isLoaded())
        {
          if (loadedIndex == loadedSoFar)
          {
            index = i;
            break;
          }
          else
          {
            loadedSoFar++;
          }
        }
      }
      
      return index;
    }
    
    
    /**
     * Exact, case-sensitive comparison; returns false when the list is null.
     */
    public boolean hasBackgroundWithFileName(String fileName)
    {
      boolean has = false;
      
      if (mBackgrounds == null) return has;
      
      for (BackgroundFromInternet background : mBackgrounds)
      {
        if (background.fileName().equals(fileName))
        {
          has = true;
          break;
        }
      }
      
      return has;
    }
    
    
    private void clear()
    {
      mSwitchPeriod = SWITCH_PERIOD;
      mBackgrounds = null;
      mNumLoadedBackgrounds = 0;
    }
  }
  
  
  /**
   * One list entry: a file name relative to the base URL and a flag telling whether its stored
   * copy exists locally.
   */
  static class BackgroundFromInternet
  {
    private String mFileName;
    private boolean mIsLoaded;


    public void setFileName(String fileName)
    {
      mFileName = fileName;
    }
    
    
    public String fileName()
    {
      return mFileName;
    }
    
    
    public void setIsLoaded(boolean isLoaded)
    {
      mIsLoaded = isLoaded;
    }
    
    
    public boolean isLoaded()
    {
      return mIsLoaded;
    }
  }


  /**
   * Default seconds between image switches when a list gives no switch_period.
   */
  private static final float SWITCH_PERIOD = 10f;
  /**
   * ClearCacheTask treats every file with this prefix as a cached image, including temporary
   * download files.
   */
  private static final String BACKGROUND_STORE_PREFIX = "background-stored-";
  /**
   * Seconds between list downloads, as returned by getListUpdatePeriod().
   */
  private static final float LIST_UPDATE_PERIOD_DISTR = 60f;
  private static final float LIST_UPDATE_PERIOD_DEV = 10f;
  private static final float LIST_UPDATE_PERIOD_RC = 10f;
  /**
   * Pause in seconds after a failed image download, as returned by
   * getBackgroundTaskErrorTimeout().
   */
  private static final float LOAD_BACKGROUND_TASK_ERROR_TIMEOUT_DISTR = 10f;
  private static final float LOAD_BACKGROUND_TASK_ERROR_TIMEOUT_DEV = 10f;
  private static final float LOAD_BACKGROUND_TASK_ERROR_TIMEOUT_RC = 10f;
}
