/*
 * Shows a list of installed apps inside a ViewGroup that the caller supplies, and turns row clicks
 * and gamepad keys into app launches or listener callbacks. The constructor loads an
 * ApplicationsFilter once. Each show() rebuilds the rows: it takes the InstalledApplicationsList
 * results, runs them through that filter, puts an About entry in front, and hands the rows to the
 * inner adapter. Row clicks and the host's key-ups both go through itemClick. Repeated calls to
 * show or hide without the other in between do nothing.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.smotreshka_launcher.R;

public class AllApplications implements AdapterView.OnItemClickListener {

    // Options reported through OnAllApplicationsOptionSelected
    public static final int OPTION_ABOUT = 1;

    /**
     * Callbacks to the host. Each one fires only when a listener was passed to show.
     * OnAllApplicationsLaunchApp fires after the launch call returns.
     */
    public interface AllApplicationsListener {
        void OnAllApplicationsExit();
        void OnAllApplicationsLaunchApp();
        void OnAllApplicationsOptionSelected(int option);
    }

    private Activity mActivity = null;
    /**
     * Guards show and hide, so mMainView is attached to mRoot at most once at a time.
     */
    private boolean mIsShown = false;

    private ViewGroup mRoot = null;
    private View mMainView = null;

    /**
     * loadFonts creates these once and keeps them for the life of this object: mFont from
     * Lato-Thin and mFontThin from Lato-Hairline.
     */
    Typeface mFont = null;
    Typeface mFontThin = null;

    private ListView mList = null;
    AllApplicationsAdapter mAdapter = null;

    AllApplicationsListener mListener = null;

    String mMediaAppPackageName;

    ApplicationsFilter mApplicationsFilter;

    public AllApplications(Activity activity, String mediaAppPackageName) {
        mActivity = activity;
        mMediaAppPackageName = mediaAppPackageName;
        // The app_filter.json kept by AppFilterController comes before the bundled one. If neither
        // can be read, the no-argument filter is used instead. It has empty lists and showOther
        // true, so every app with a package name passes.
        try (InputStream is = FileUtilities.fileExists(activity, AppFilterController.APP_FILTER_FILE)
                ? activity.openFileInput(AppFilterController.APP_FILTER_FILE)
                : activity.getAssets().open("app_filter.json")) {
            String appsFilterJson = FileUtilities.inputStreamToString(is);
            mApplicationsFilter = new ApplicationsFilter(appsFilterJson);
        } catch (IOException ignored) {
            mApplicationsFilter = new ApplicationsFilter();
        }

    }

    /**
     * The view is inflated only on first use and is kept across hide and show. prepare runs on
     * every call, so the list reflects apps installed or removed since the last showing. The root
     * and listener given on a later call replace the earlier ones.
     */
    public void show(ViewGroup root, AllApplicationsListener listener) {
        if (!mIsShown) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            if (mMainView == null) {
                mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_all_applications, null);
            }

            mRoot = root;
            mListener = listener;
            prepare();

            mRoot.addView(mMainView);

            mIsShown = true;
        }
    }

    /**
     * Detaches the view but keeps it, the list and the adapter, so the next show reuses them.
     */
    public void hide() {
        if (mIsShown) {
            mRoot.removeView(mMainView);

            mIsShown = false;
        }
    }

    /**
     * mList must exist, so show must have run at least once. Returns true only for the exit keys,
     * and only when a listener is set. The select keys act on the selected row but still return
     * false.
     */
    boolean processKeyUp(int keyCode) {
        boolean done = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                if (mListener != null) {
                    mListener.OnAllApplicationsExit();
                    done = true;
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                // with no selected row, as in touch mode, there is nothing to act on
                if (mList.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
                    itemClick(mList.getSelectedItemPosition());
                break;
        }

        return done;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemClick(position);
    }

    /**
     * position indexes the adapter's current list, where 0 is always the About row. For example,
     * position 3 launches the third filtered app, while position 0 only reports OPTION_ABOUT.
     */
    private void itemClick(int position) {
        ListItem item = mAdapter.listItems().get(position);
        if (item.isApplication()) {
            InstalledApplicationsList.launch(mActivity, item.packageName());
            if (mListener != null) {
                mListener.OnAllApplicationsLaunchApp();
            }
        } else if (mListener != null) {
            mListener.OnAllApplicationsOptionSelected(item.option());
        }
    }

    private void loadFonts() {
        if (mFont == null) {
            mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");
        }
        if (mFontThin == null) {
            mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Hairline.ttf");
        }
    }

    /**
     * The list view and adapter are created once and reused, but the row data is rebuilt from the
     * installed apps on every show.
     */
    private void prepare() {
        loadFonts();

        if (mList == null) {
            mList = (ListView)mMainView.findViewById(R.id.AllApplicationsList);
        }

        if (mAdapter == null) {
            mAdapter = new AllApplicationsAdapter(mActivity, mFont, mFontThin);
        }

        // Passes this launcher's own package name and the media app's package name to
        // InstalledApplicationsList.filter before the JSON filter runs.
        List<InstalledApplication> fullAppList = InstalledApplicationsList.filter(
                InstalledApplicationsList.listAll(mActivity, false),
                mActivity.getPackageName(), mMediaAppPackageName
        );

        List<InstalledApplication> filteredAppList = mApplicationsFilter.filter(
                fullAppList
        );

        mAdapter.updateList(makeList(filteredAppList));
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(this);

        // Selects row 1, the first app after the About entry, and places it 200 pixels from the
        // top of the list. requestFocus then lets key navigation start from that row.
        mList.setSelectionFromTop(1, 200);
        mList.requestFocus();
    }

    /**
     * Builds the rows in display order: About at index 0, then one ListItem per app in the order
     * the filter returned them. With no apps, the list holds only About.
     */
    private List<ListItem> makeList(List<InstalledApplication> installedApplications) {
        List<ListItem> result = new ArrayList<>();

        result.add(makeAboutListItem());

        for (InstalledApplication installedApplication : installedApplications) {
            result.add(ListItem.fromInstalledApplication(installedApplication));
        }

        return result;
    }

    private ListItem makeAboutListItem() {
        ListItem result = new ListItem();
        result.setLabel(mActivity.getString(R.string.about_service));
        result.setIcon(mActivity.getResources().getDrawable(R.drawable.ic_launcher));
        result.setIsApplication(false);
        result.setOption(OPTION_ABOUT);
        return result;
    }

    /**
     * Row model: an InstalledApplication plus a flag that tells itemClick whether to launch
     * packageName or report option. The defaults mark a row as an app, so only makeAboutListItem
     * changes the flag.
     */
    private static class ListItem extends InstalledApplication {
        private boolean mIsApplication = true;
        private int mOption = OPTION_ABOUT;

        public boolean isApplication() {
            return mIsApplication;
        }

        public void setIsApplication(boolean isApplication) {
            mIsApplication = isApplication;
        }

        public int option() {
            return mOption;
        }

        public void setOption(int option) {
            mOption = option;
        }

        /**
         * Copies package name, label, icon and version code into a new ListItem, so apps can share
         * one list with the About entry.
         */
        public static ListItem fromInstalledApplication(InstalledApplication installedApplication) {
            ListItem result = new ListItem();
            result.setPackageName(installedApplication.packageName());
            result.setLabel(installedApplication.label());
            result.setIcon(installedApplication.icon());
            result.setVersionCode(installedApplication.versionCode());
            return result;
        }
    }

    /**
     * Minimal ListAdapter over the ListItem rows. It has a single observer slot, so only the most
     * recently registered observer is notified.
     */
    private static class AllApplicationsAdapter implements ListAdapter {

        List<ListItem> mAllApplications;
        private DataSetObserver mDataObserver;
        private Typeface mApplicationFont = null;
        private Typeface mApplicationFontThin = null;
        private Activity mActivity;

        AllApplicationsAdapter(Activity activity, Typeface font, Typeface fontThin) {
            mApplicationFont = font;
            mApplicationFontThin = fontThin;

            mActivity = activity;
        }

        /**
         * Stores the list reference without copying it and notifies the registered observer. This
         * must run before the adapter is attached, because getCount reads the list.
         */
        public void updateList(List<ListItem> list) {
            mAllApplications = list;
            if (mDataObserver != null) {
                mDataObserver.onChanged();
            }
        }

        public List<ListItem> listItems() {
            return mAllApplications;
        }

        @Override
        public int getCount() {
            return mAllApplications.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllApplications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not hand these rows back
         * for reuse. getView still rebinds a non-null view if it gets one.
         */
        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates against parent to get layout params but does not attach, because ListView
            // adds the returned view itself.
            if (view == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_application_cell, parent, false);
            }

            ImageView imageView = view.findViewById(R.id.ApplicationIcon);
            imageView.setImageDrawable(mAllApplications.get(position).icon());

            TextView textView = view.findViewById(R.id.ApplicationName);
            textView.setText(mAllApplications.get(position).label());
            textView.setTypeface(mApplicationFont);

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataObserver = observer;
        }

        /**
         * Clears the slot whatever observer is passed, which matches the single-slot registration.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataObserver = null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

}
