/*
 * Holds a package-name white list, a black list and a show_other flag read from JSON; filter
 * applies them to a list of installed apps. Whitelisted apps come first, then, when show_other is
 * true, every app on neither list, with each group kept in input order. Example: input [a, b, c],
 * white list [c], black list [b] and show_other true give [c, a]; with show_other false the result
 * is [c].
 */
package tv.sybedor.mediaapp_launcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;

public class ApplicationsFilter {
    private static final String WHITE_LIST_KEY = "white_list";
    private static final String BLACK_LIST_KEY = "black_list";
    private static final String SHOW_OTHER_KEY = "show_other";

    private final List<String> whiteList = new ArrayList<>();
    private final List<String> blackList = new ArrayList<>();
    private boolean showOther = true;

    public ApplicationsFilter() {
    }

    /**
     * In org.json, getJSONArray and getBoolean throw JSONException on a missing or mistyped key,
     * and parsing stops there. Entries already added stay and later fields keep their defaults, so
     * a file without black_list leaves show_other true.
     */
    public ApplicationsFilter(String appFilterJson) {
        try {
            JSONObject jsonObject = new JSONObject(appFilterJson);
            JSONArray jsonArray = jsonObject.getJSONArray(WHITE_LIST_KEY);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String appPackageId = jsonArray.getString(i);
                    whiteList.add(appPackageId);
                }
            }
            jsonArray = jsonObject.getJSONArray(BLACK_LIST_KEY);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String appPackageId = jsonArray.getString(i);
                    blackList.add(appPackageId);
                }
            }
            showOther = jsonObject.getBoolean(SHOW_OTHER_KEY);
        } catch (JSONException | NullPointerException ignored) {
        }
    }

    /**
     * Apps with a null package name never pass. Duplicate entries in the input each pass on their
     * own, and a null list gives an empty result.
     */
    public List<InstalledApplication> filter(List<InstalledApplication> list) {
        List<InstalledApplication> filteredList = new ArrayList<>();
        if (list == null) {
            return filteredList;
        }

        for (InstalledApplication app : list) {
            String packageName = app.packageName();
            if (packageName != null && whiteList.contains(packageName)) {
                filteredList.add(app);
            }
        }

        if (showOther) {
            for (InstalledApplication app : list) {
                String packageName = app.packageName();
                if (packageName != null && !whiteList.contains(packageName) && !blackList.contains(packageName)) {
                    filteredList.add(app);
                }
            }
        }

        return filteredList;
    }


    /**
     * Both getters return the internal lists themselves, so changes made by a caller affect later
     * filter calls.
     */
    public List<String> getWhiteList() {
        return whiteList;
    }

    public List<String> getBlackList() {
        return blackList;
    }

    public boolean showOther() {
        return showOther;
    }
}
