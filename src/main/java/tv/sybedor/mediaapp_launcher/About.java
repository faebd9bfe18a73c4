/*
 * Builds and runs an overlay panel that shows the installed and next versions of two packages,
 * with an update button for each. show() inflates the layout if needed, stores the update flags,
 * fills the labels, picks the first focused button, attaches the view to the caller's ViewGroup
 * and starts the appear animation. update() refreshes the same state while shown and repairs
 * focus; hide() drops focus and plays the hide animation, and onAnimationEnd then detaches the
 * view unless show() has run again. Key presses reach processKeyUp, which moves mFocus between the
 * buttons and forwards choices to AboutListener.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.smotreshka_launcher.R;

/**
 * Listens to its own animations so the view can be detached after the hide animation ends, and
 * listens for clicks on both update buttons.
 */
public class About implements Animation.AnimationListener, View.OnClickListener {
	/**
	 * Callbacks fired from onClick and processKeyUp; each call is skipped while no listener has
	 * been passed to show().
	 */
	public interface AboutListener {
		/**
		 * Called when about window is closed
		 */
		void OnAboutExit();
		/**
		 * Launcher must be updated
		 */
		void OnAboutUpdateLauncher();
		/**
		 * MediaApp must be updated
		 */
		void OnAboutUpdateMediaApp();
	}
	
	// activity to show about window
	private Activity mActivity = null;
	
	/**
	 * Substituted for %VERSION% in the next-version labels, but only while the matching
	 * mHas...Update flag is true.
	 */
	private String mLauncherNextVersionString;
	private String mMediaAppNextVersionString;
	
	/**
	 * Looked up in InstalledApplicationsList on every label refresh, so the shown installed
	 * versions follow the device state at that moment.
	 */
	private String mLauncherPackageName;
	private String mMediaAppPackageName;
	
	/**
	 * mIsShown is the logical state and is cleared at the start of hide(); mIsAdded tracks whether
	 * mMainView is in mRoot and stays true until the hide animation finishes, so a show() during
	 * that animation does not add the view a second time.
	 */
	private boolean mIsShown = false;
	private boolean mIsAdded = false;
	
	// root layout to show and hide about window
	private ViewGroup mRoot = null;
	// about window itself
	private View mMainView = null;
	/**
	 * Loaded once and reused across show/hide cycles; the listener is set again before each start.
	 */
	private Animation mAppearAnimation = null;
	private Animation mHideAnimation = null;
	
	/**
	 * Created from assets on first use and kept for every later call.
	 */
	private Typeface mFont = null;
	private Typeface mFontThin = null;
	private Typeface mTitleFont = null;
	
	// labels
	private TextView mTitle = null;
	private TextView mCopyright = null;
	private TextView mDesc = null;
	
	// labels and controls for update launcher panel
	private TextView mLauncherVersion = null;
	private TextView mLauncherNextVersion = null;
	private Button mUpdateLauncherButton = null;
	
	/**
	 * Both launcher and media app pairs hold button_unfocus and button_unfocus_stay; switchFocus
	 * plays an unfocus animation on the button losing focus and a stay animation on the other
	 * visible button.
	 */
	private Animation mUpdateLauncherButtonUnfocusAnimation = null;
	private Animation mUpdateLauncherButtonUnfocusStayAnimation = null;
	
	// labels and controls for update mediaapp panel
	private TextView mMediaAppVersion = null;
	private TextView mMediaAppNextVersion = null;
	private Button mUpdateMediaAppButton = null;
	
	private Animation mUpdateMediaAppButtonUnfocusAnimation = null;
	private Animation mUpdateMediaAppButtonUnfocusStayAnimation = null;
	
	/**
	 * Decide which update buttons are visible and which focus states processKeyUp and update() can
	 * reach.
	 */
	private boolean mHasLauncherUpdate = false;
	private boolean mHasMediaAppUpdate = false;
	
	/**
	 * Nothing is in focus
	 */
	private static final int FOCUS_NO = 1;
	/**
	 * Update launcher button is focused in about window
	 */
	private static final int FOCUS_UPDATE_LAUNCHER = 2;
	/**
	 * Update mediaapp button is focused in about window
	 */
	private static final int FOCUS_UPDATE_MEDIAAPP = 3;
	/**
	 * Only switchFocus assigns this; hide() resets it to FOCUS_NO, so each show() starts from no
	 * focus.
	 */
	private int mFocus = FOCUS_NO;
	
	private AboutListener mListener = null;
	
	/**
	 * Only stores references; no view work happens until loadViews() or show().
	 */
	public About(Activity activity, String launcherPackageName, String mediaAppPackageName) {
		mActivity = activity;
		
		mLauncherPackageName = launcherPackageName;
		mMediaAppPackageName = mediaAppPackageName;
	}
	
	/**
	 * Lets the caller inflate and wire the views ahead of time; show() repeats the same lazy
	 * steps, so calling this first is optional.
	 */
	public void loadViews(ViewGroup root) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		
		if (mMainView == null)
			mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
		
		loadViewsStateless();
	}
	
	/**
	 * Shows about view
	 * @return true successfully, false if already shown
	 */
	public boolean show(ViewGroup root, AboutListener listener, boolean hasLauncherUpdate, String launcherNextVersion, boolean hasMediaAppUpdate, String mediaAppNextVersion) {
		boolean result = true;
		
		// A second show() while shown returns false and keeps the earlier root, listener and
		// flags.
		if (mIsShown)
			result = false;
		else {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			
			if (mMainView == null)
				mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
			
			// Root and listener are replaced on each show; hide() and onAnimationEnd detach from
			// the root stored here.
			mRoot = root;
			mListener = listener;
			mHasLauncherUpdate = hasLauncherUpdate;
			mLauncherNextVersionString = launcherNextVersion;
			mHasMediaAppUpdate = hasMediaAppUpdate;
			mMediaAppNextVersionString = mediaAppNextVersion;
			
			// The flags must be stored first because prepare() reads them to fill labels and
			// choose focus.
			prepare();
			
			// Adding a view that already has a parent throws IllegalStateException, which is why a
			// view still attached from an unfinished hide animation is not added again.
			if (!mIsAdded) {
				mRoot.addView(mMainView);
				mIsAdded = true;
			}
			
			if (mAppearAnimation != null) {
				mAppearAnimation.setAnimationListener(this);
				mMainView.startAnimation(mAppearAnimation);
			}
			
			// Set last; update() and hide() do nothing until this is true.
			mIsShown = true;
		}
		
		return result;
	}
	
	/**
	 * Sets next version numbers and updates labels and button focus
	 * while the about view is shown
	 */
	public void update(boolean hasLauncherUpdate, String launcherNextVersion, boolean hasMediaAppUpdate, String mediaAppNextVersion) {
		// Calls made while hidden are ignored; the values arrive with the next show() instead.
		if (mIsShown) {
			mHasLauncherUpdate = hasLauncherUpdate;
			mLauncherNextVersionString = launcherNextVersion;
			mHasMediaAppUpdate = hasMediaAppUpdate;
			mMediaAppNextVersionString = mediaAppNextVersion;
			
			updateInternal();
			
			// Keeps focus on a button that is still visible. Example: focus is on the launcher
			// button and the new data has no launcher update but a media app update, so focus
			// moves to the media app button; with neither update it goes to FOCUS_NO. Re-applying
			// the same focus still runs switchFocus, which restarts the animations and requests
			// focus again.
			if (mFocus == FOCUS_NO) {
				if (mHasLauncherUpdate || mHasMediaAppUpdate)
					switchFocus(mHasMediaAppUpdate ? FOCUS_UPDATE_MEDIAAPP : FOCUS_UPDATE_LAUNCHER);
			} else if (mFocus == FOCUS_UPDATE_LAUNCHER) {
				if (!mHasLauncherUpdate) {
					if (mHasMediaAppUpdate)
						switchFocus(FOCUS_UPDATE_MEDIAAPP);
					else
						switchFocus(FOCUS_NO);
				} else
					switchFocus(FOCUS_UPDATE_LAUNCHER);
			} else if (mFocus == FOCUS_UPDATE_MEDIAAPP) {
				if (!mHasMediaAppUpdate) {
					if (mHasLauncherUpdate)
						switchFocus(FOCUS_UPDATE_LAUNCHER);
					else
						switchFocus(FOCUS_NO);
				} else
					switchFocus(FOCUS_UPDATE_MEDIAAPP);
			}
		}
	}
	
	public void hide() {
		if (mIsShown) {
			// Cleared before the animation starts so the deferred removal in onAnimationEnd can
			// tell whether show() was called in between.
			mIsShown = false;
			
			// Releases focus from both buttons so neither keeps it while the panel fades out.
			switchFocus(FOCUS_NO);
			
			if (mHideAnimation != null) {
				mHideAnimation.setAnimationListener(this);
				mMainView.startAnimation(mHideAnimation);
			} else {
				// Without a hide animation there is no end callback, so the view is detached at
				// once.
				mRoot.removeView(mMainView);
				mIsAdded = false;
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The appear animation shares this listener, and its end needs no action.
		if (animation == mHideAnimation) {
			// Removal is posted to run after the callback returns instead of changing the view
			// tree from inside the animation callback.
			mRoot.post(new Runnable() {
				@Override
				public void run() {
					// a show() since the hide keeps the view
					if (!mIsShown) {
						mRoot.removeView(mMainView);
						mIsAdded = false;
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		// Button clicks go to the same callbacks as the select keys in processKeyUp.
		if (v.getId() == R.id.AboutUpdateLauncherButton) {
			if (mListener != null)
				mListener.OnAboutUpdateLauncher();
		} else if (v.getId() == R.id.AboutUpdateMediaAppButton) {
			if (mListener != null)
				mListener.OnAboutUpdateMediaApp();
		}
	}
	
	/**
	 * Processes keyup event
	 * @param keyCode key code
	 * @return true if event was processed, false otherwise
	 */
	boolean processKeyUp(int keyCode) {
		// Package-private and does not check mIsShown; the caller decides when keys are routed
		// here.
		boolean isProcessed = false;
		
		// Back keys only notify the listener and do not hide the panel themselves; left and right
		// move between the two buttons only when the target has an update; select keys fire the
		// callback for the focused button. With FOCUS_NO, select returns false so the caller can
		// handle it.
		switch (keyCode) {
			// escape
			case KeyEvent.KEYCODE_BUTTON_B: 
        	case KeyEvent.KEYCODE_ESCAPE: 
        	case KeyEvent.KEYCODE_BACK:
        		if (mListener != null) {
        			mListener.OnAboutExit();
        			isProcessed = true;
        		}
        		
        		break;
        		
        	// left
        	case KeyEvent.KEYCODE_DPAD_LEFT: 
        		// Example: the media app button is focused and the launcher has an update, so LEFT
        		// moves focus to the launcher button; without a launcher update the key is
        		// reported as unhandled.
        		if (mFocus == FOCUS_UPDATE_MEDIAAPP && mHasLauncherUpdate) {
        			switchFocus(FOCUS_UPDATE_LAUNCHER);
        			isProcessed = true;
        		}
        		
        		break;
        		
        	// right
        	case KeyEvent.KEYCODE_DPAD_RIGHT: 
        		if (mFocus == FOCUS_UPDATE_LAUNCHER && mHasMediaAppUpdate) {
        			switchFocus(FOCUS_UPDATE_MEDIAAPP);
        			isProcessed = true;
        		}
        		
        		break;
        		
        	// select
        	case KeyEvent.KEYCODE_DPAD_CENTER: 
        	case KeyEvent.KEYCODE_BUTTON_A: 
        	case KeyEvent.KEYCODE_ENTER: 
        	case KeyEvent.KEYCODE_BUTTON_THUMBL: 
        	case KeyEvent.KEYCODE_BUTTON_THUMBR: 
        		if (mFocus == FOCUS_UPDATE_LAUNCHER) {
        			if (mListener != null) {
                		mListener.OnAboutUpdateLauncher();
                		isProcessed = true;
                	}
        		} else if (mFocus == FOCUS_UPDATE_MEDIAAPP) {
	            	if (mListener != null) {
	            		mListener.OnAboutUpdateMediaApp();
	            		isProcessed = true;
	            	}
        		}
        		
        		break;
		}
		
		return isProcessed;
	}
	
	/**
	 * Prepares about view
	 */
	private void prepare() {
		// Views must be resolved before updateInternal touches them, and visibility must be set
		// before focus is chosen.
		loadViewsStateless();
		
		updateInternal();
		
		// focuses to first update available button
		if (mHasLauncherUpdate || mHasMediaAppUpdate) {
			// The media app button wins when both have updates; with no update, focus stays at
			// FOCUS_NO as left by hide().
			int focus = mHasMediaAppUpdate ? FOCUS_UPDATE_MEDIAAPP : FOCUS_UPDATE_LAUNCHER;
			
			switchFocus(focus);
		}
	}
	
	/**
	 * Each font gets a default first; the ApplicationConfig check may replace it, and any failure
	 * in that replacement is swallowed, leaving the default. The title font falls back to mFont.
	 */
	private void loadFonts() {
		if (mFont == null) {
			mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Light.ttf");
			} catch (Exception e) {
			}
		}
		
		if (mFontThin == null) {
			mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Hairline.ttf");
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Light.ttf");
			} catch (Exception e) {
			}
		}
		
		if (mTitleFont == null) {
			mTitleFont = mFont;
			try {
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
					mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/truth_light.ttf");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Loads views
	 */
	private void loadViewsStateless() {
		// Every member is loaded only while still null, so repeated calls are cheap; mMainView
		// must already be inflated, because findViewById is called on it.
		loadFonts();
		
		if (mAppearAnimation == null)
			mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
		if (mHideAnimation == null)
			mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
		
		if (mTitle == null) {
			mTitle = (TextView)mMainView.findViewById(R.id.AboutTitleText);
			if (mTitleFont != null)
				mTitle.setTypeface(mTitleFont);
			else
				mTitle.setTypeface(mFont);
		}
		if (mCopyright == null) {
			mCopyright = (TextView)mMainView.findViewById(R.id.AboutCopyrightText);
			mCopyright.setTypeface(mFont);
			
			String copyrightText = mCopyright.getText().toString();
			// The placeholder is replaced only when the label is first found; later calls skip it
			// because mCopyright is no longer null. The year is raised to at least 2017, so a
			// device clock set to 2000 still shows 2017.
			if (copyrightText.indexOf("%CURRENT_YEAR%") != -1) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				if (year < 2017)
					year = 2017;
				
				String yearString = String.format("%d", year);
				String newCopyrightText = copyrightText.replace("%CURRENT_YEAR%", yearString);
				mCopyright.setText(newCopyrightText);
			}
		}
		if (mDesc == null) {
			mDesc = (TextView)mMainView.findViewById(R.id.AboutDescText);
			mDesc.setTypeface(mFont);
		}
		
		if (mLauncherVersion == null) {
			mLauncherVersion = (TextView)mMainView.findViewById(R.id.AboutLauncherVersionText);
			mLauncherVersion.setTypeface(mFont);
		}
		if (mLauncherNextVersion == null) {
			mLauncherNextVersion = (TextView)mMainView.findViewById(R.id.AboutLauncherNextVersionText);
			mLauncherNextVersion.setTypeface(mFont);
		}
		if (mUpdateLauncherButton == null) {
			mUpdateLauncherButton = (Button)mMainView.findViewById(R.id.AboutUpdateLauncherButton);
			mUpdateLauncherButton.setTypeface(mFont);
			mUpdateLauncherButton.setOnClickListener(this);
			// Tints the button background by multiplying it with the button_focus color.
			Drawable d = mUpdateLauncherButton.getBackground();
			d.setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
		}
		
		if (mMediaAppVersion == null) {
			mMediaAppVersion = (TextView)mMainView.findViewById(R.id.AboutMediaAppVersionText);
			mMediaAppVersion.setTypeface(mFont);
		}
		if (mMediaAppNextVersion == null) {
			mMediaAppNextVersion = (TextView)mMainView.findViewById(R.id.AboutMediaAppNextVersionText);
			mMediaAppNextVersion.setTypeface(mFont);
		}
		if (mUpdateMediaAppButton == null) {
			mUpdateMediaAppButton = (Button)mMainView.findViewById(R.id.AboutUpdateMediaAppButton);
			mUpdateMediaAppButton.setTypeface(mFont);
			mUpdateMediaAppButton.setOnClickListener(this);
			Drawable d = mUpdateMediaAppButton.getBackground();
			d.setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
		}
		
		// Each field gets its own loaded instance, so the two buttons do not share one Animation
		// object.
		if (mUpdateLauncherButtonUnfocusAnimation == null)
			mUpdateLauncherButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
		if (mUpdateLauncherButtonUnfocusStayAnimation == null)
			mUpdateLauncherButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
		
		if (mUpdateMediaAppButtonUnfocusAnimation == null)
			mUpdateMediaAppButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
		if (mUpdateMediaAppButtonUnfocusStayAnimation == null)
			mUpdateMediaAppButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
	}
	
	/**
	 * Updates labels for about panel
	 */
	private void updateInternal() {
		// shows update buttons only when updates are available
		if (mHasLauncherUpdate)
			mUpdateLauncherButton.setVisibility(View.VISIBLE);
		else
			mUpdateLauncherButton.setVisibility(View.INVISIBLE);
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// an update appears or disappears.
		if (mHasMediaAppUpdate)
			mUpdateMediaAppButton.setVisibility(View.VISIBLE);
		else
			mUpdateMediaAppButton.setVisibility(View.INVISIBLE);
		
		InstalledApplication launcherApp = InstalledApplicationsList.app(mActivity, mLauncherPackageName);
		// The installed version name replaces %VERSION% in the string resource template.
		String launcherVersionString = mActivity.getString(R.string.about_launcher_version).replace("%VERSION%", launcherApp.versionName());
		mLauncherVersion.setText(launcherVersionString);
		// With an update, the next version is shown in the update color and the button is labeled
		// about_update; otherwise a fixed current-version text is shown in the no-update color.
		if (mHasLauncherUpdate) {
			String nextVersionString = mActivity.getString(R.string.about_launcher_next_version).replace("%VERSION%", mLauncherNextVersionString);
			mLauncherNextVersion.setText(nextVersionString);
			mLauncherNextVersion.setTextColor(mActivity.getResources().getColor(R.color.about_update));
			
			mUpdateLauncherButton.setText(mActivity.getString(R.string.about_update));
		} else {
			mLauncherNextVersion.setText(mActivity.getString(R.string.about_launcher_current_version));
			mLauncherNextVersion.setTextColor(mActivity.getResources().getColor(R.color.about_no_update));
		}
		
		InstalledApplication mediaAppApp = InstalledApplicationsList.app(mActivity, mMediaAppPackageName);
		// The media app may be missing from InstalledApplicationsList; a null result shows the
		// no-version text instead of a version.
		if (mediaAppApp != null) {
			String mediaAppVersionString = mActivity.getString(R.string.about_mediaapp_version).replace("%VERSION%", mediaAppApp.versionName());
			mMediaAppVersion.setText(mediaAppVersionString);
		} else {
			String mediaAppVersionString = mActivity.getString(R.string.about_mediaapp_no_version);
			mMediaAppVersion.setText(mediaAppVersionString);
		}
		if (mHasMediaAppUpdate) {
			String nextVersionString = mActivity.getString(R.string.about_mediaapp_next_version).replace("%VERSION%", mMediaAppNextVersionString);
			mMediaAppNextVersion.setText(nextVersionString);
			mMediaAppNextVersion.setTextColor(mActivity.getResources().getColor(R.color.about_update));
			
			// Not installed but available turns the button into an install action; installed and
			// available keeps it as update.
			if (mediaAppApp == null)
				mUpdateMediaAppButton.setText(mActivity.getString(R.string.about_install));
			else
				mUpdateMediaAppButton.setText(mActivity.getString(R.string.about_update));
		} else {
			if (mediaAppApp != null) {
				mMediaAppNextVersion.setText(mActivity.getString(R.string.about_mediaapp_current_version));
				mMediaAppNextVersion.setTextColor(mActivity.getResources().getColor(R.color.about_no_update));
			} else {
				// With neither an install nor an update, the next-version line is emptied.
				mMediaAppNextVersion.setText("");
			}
		}
	}
	
	/**
	 * Switch focus among available buttons
	 * @param focus focus to switch
	 */
	private void switchFocus(int focus) {
		// Logs each transition, such as FOCUS_NO -> FOCUS_UPDATE_MEDIAAPP.
		ScreenLog.message("About", String.format("About switching focus %s -> %s", focusToString(mFocus), focusToString(focus)));
		
		// First releases the buttons that are visible under the current flags: the one that held
		// focus gets an unfocus animation, and the rest get the stay animation. Hidden buttons are
		// left untouched.
		if (mFocus == FOCUS_NO) {
			if (mHasLauncherUpdate) {
				mUpdateLauncherButton.setFocusable(false);
				mUpdateLauncherButton.setFocusableInTouchMode(false);
				mUpdateLauncherButton.clearFocus();
				mUpdateLauncherButton.startAnimation(mUpdateLauncherButtonUnfocusStayAnimation);
			}
			
			if (mHasMediaAppUpdate) {
				mUpdateMediaAppButton.setFocusable(false);
				mUpdateMediaAppButton.setFocusableInTouchMode(false);
				mUpdateMediaAppButton.clearFocus();
				mUpdateMediaAppButton.startAnimation(mUpdateMediaAppButtonUnfocusStayAnimation);
			}
		}
		
		if (mFocus == FOCUS_UPDATE_LAUNCHER) {
			if (mHasLauncherUpdate) {
				mUpdateLauncherButton.setFocusable(false);
				mUpdateLauncherButton.setFocusableInTouchMode(false);
				mUpdateLauncherButton.clearFocus();
				mUpdateLauncherButton.startAnimation(mUpdateMediaAppButtonUnfocusAnimation);
			}
			
			if (mHasMediaAppUpdate) {
				mUpdateMediaAppButton.setFocusable(false);
				mUpdateMediaAppButton.setFocusableInTouchMode(false);
				mUpdateMediaAppButton.clearFocus();
				mUpdateMediaAppButton.startAnimation(mUpdateMediaAppButtonUnfocusStayAnimation);
			}
		}
		
		if (mFocus == FOCUS_UPDATE_MEDIAAPP) {
			if (mHasLauncherUpdate) {
				mUpdateLauncherButton.setFocusable(false);
				mUpdateLauncherButton.setFocusableInTouchMode(false);
				mUpdateLauncherButton.clearFocus();
				mUpdateLauncherButton.startAnimation(mUpdateLauncherButtonUnfocusStayAnimation);
			}
			
			if (mHasMediaAppUpdate) {
				mUpdateMediaAppButton.setFocusable(false);
				mUpdateMediaAppButton.setFocusableInTouchMode(false);
				mUpdateMediaAppButton.clearFocus();
				mUpdateMediaAppButton.startAnimation(mUpdateLauncherButtonUnfocusAnimation);
			}
		}
		
		// The new state is stored before the target button is made focusable, so the blocks below
		// act on the new value.
		mFocus = focus;
		
		// Only the chosen button is made focusable before requestFocus, and clearAnimation drops
		// its unfocused look.
		if (mFocus == FOCUS_UPDATE_LAUNCHER) {
			mUpdateLauncherButton.setFocusable(true);
			mUpdateLauncherButton.setFocusableInTouchMode(true);
			mUpdateLauncherButton.requestFocus();
			mUpdateLauncherButton.clearAnimation();
		}
		
		if (mFocus == FOCUS_UPDATE_MEDIAAPP) {
			mUpdateMediaAppButton.setFocusable(true);
			mUpdateMediaAppButton.setFocusableInTouchMode(true);
			mUpdateMediaAppButton.requestFocus();
			mUpdateMediaAppButton.clearAnimation();
		}
	}
	
	/**
	 * Used only for the log line; an unknown value gives an empty string.
	 */
	private String focusToString(int focus) {
		String result = "";
		
		switch (focus) {
			case FOCUS_NO:
				result = "FOCUS_NO";
				break;
				
			case FOCUS_UPDATE_LAUNCHER:
				result = "FOCUS_UPDATE_LAUNCHER";
				break;
				
			case FOCUS_UPDATE_MEDIAAPP:
				result = "FOCUS_UPDATE_MEDIAAPP";
				break;
		}
		
		return result;
	}
}
