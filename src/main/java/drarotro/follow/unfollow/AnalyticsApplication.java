/*
 * Holds app-wide state for the process. onCreate records the single instance and initializes
 * MyPreferences before any activity runs, and getTracker builds one analytics tracker per
 * TrackerName on first request. The static fields carry the lists that Home loads and the list
 * screens read and change. Setters only swap references, so a screen that edits a map or set
 * returned by a getter changes what every other screen and Home see afterwards. Until Home's load
 * succeeds, the getters return null and the counts stay zero.
 */
package drarotro.follow.unfollow;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.util.MyPreferences;

/**
 * The application: opens the preferences, hands out the analytics tracker and keeps the lists
 * that Home loads and the screens read and change. Maps of users are keyed by the user id as a
 * string, and each set holds the keys of its map that the screen lists.
 */
public class AnalyticsApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set in onCreate; getInstance returns null before the Application object has been created.
     */
    private static AnalyticsApplication instance;
    /**
     * One tracker per name, filled on first request and guarded by getTracker being synchronized.
     */
    private final Map<TrackerName, Tracker> mTrackers = new HashMap<>();

    private static InstagramUserSummary logged_in_user;
    /**
     * Both key and value are the id of a followed user; FragmentMutual removes an id here after
     * unfollowing it.
     */
    private static Map<Long, Long> myFollowingAll;
    private static Map<String, InstagramUserSummary> myNonFollowers, myFans, myMutual;
    private static Set<String> nonFollowersSet, fansSet, mutualSet;
    /**
     * Kept apart from the sets, so the counts change only through their setters, not when an entry
     * is removed from a set or map.
     */
    private static long nonFollowersCount, fansCount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Application.onCreate runs before any activity is created, so MyPreferences calls made
        // from activities come after this one.
        MyPreferences.initPreference(this);
    }

    public static AnalyticsApplication getInstance() {
        return instance;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Checking and putting under the method's lock means concurrent callers get the same
        // tracker instead of each building one; the tracking id comes from a string resource.
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id)));
        }
        return mTrackers.get(trackerId);
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNoInternetToast(Context context) {
        showShortToast(context, context.getString(R.string.check_internet));
    }

    public static InstagramUserSummary getLogged_in_user() {
        return logged_in_user;
    }

    public static void setLogged_in_user(InstagramUserSummary user) {
        logged_in_user = user;
    }

    public static Map<Long, Long> getMyFollowingAll() {
        return myFollowingAll;
    }

    public static void setMyFollowingAll(Map<Long, Long> map) {
        myFollowingAll = map;
    }

    public static Map<String, InstagramUserSummary> getMyNonFollowers() {
        return myNonFollowers;
    }

    public static void setMyNonFollowers(Map<String, InstagramUserSummary> map) {
        myNonFollowers = map;
    }

    public static Map<String, InstagramUserSummary> getMyFans() {
        return myFans;
    }

    public static void setMyFans(Map<String, InstagramUserSummary> map) {
        myFans = map;
    }

    public static Map<String, InstagramUserSummary> getMyMutual() {
        return myMutual;
    }

    public static void setMyMutual(Map<String, InstagramUserSummary> map) {
        myMutual = map;
    }

    public static Set<String> getNonFollowersSet() {
        return nonFollowersSet;
    }

    public static void setNonFollowersSet(Set<String> set) {
        nonFollowersSet = set;
    }

    public static Set<String> getFansSet() {
        return fansSet;
    }

    public static void setFansSet(Set<String> set) {
        fansSet = set;
    }

    public static Set<String> getMutualSet() {
        return mutualSet;
    }

    public static void setMutualSet(Set<String> set) {
        mutualSet = set;
    }

    public static long getNonFollowersCount() {
        return nonFollowersCount;
    }

    public static void setNonFollowersCount(long count) {
        nonFollowersCount = count;
    }

    public static long getFansCount() {
        return fansCount;
    }

    public static void setFansCount(long count) {
        fansCount = count;
    }
}
