/*
 * Wraps one private SharedPreferences file as a singleton. It stores login tokens, ids, profile
 * details, feature flags, per-key action counts with their timestamps, and Gson-serialized account
 * and white lists. The SharedPreferences and its shared Editor live in static fields, so
 * getInstance or initPreference must run before any static getter or setter, or those fields are
 * still null. Every setter writes its value and calls commit, which saves to disk before
 * returning. Count and time entries append a caller-given key to a fixed prefix, so each key keeps
 * its own value.
 */
package drarotro.follow.unfollow.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Calendar;

import drarotro.follow.unfollow.Pojo.AccountList;
import drarotro.follow.unfollow.Pojo.WhiteList;

public class MyPreferences {
    private static final String PREFERENCES_NAME = "instapreferences";
    private static final String PREF_CACHE = "cacheoffline";
    private static final String PREF_ISLOGOUT = "islogout";
    private static final String PREF_ISADSDISABLED = "PrefAdsDisabled";
    private static final String PREF_ISONLYADSDISABLED ="PrefAdsOnlyDisabled";
    private static final String IS_FOLLOW_US ="is_follow_us";
    /**
     * Created on the first getInstance call; later calls return this object and ignore their
     * Context.
     */
    private static MyPreferences instance = null;
    private static SharedPreferences preferences;
    /**
     * One Editor shared by most setters; each one commits right after its own put, so no change
     * stays pending between calls.
     */
    private static SharedPreferences.Editor editor;


    private static final String PREF_MYSCREEN = "myscreen";

    private static final String PREF_USERID = "prefUserID";
    private static final String PREF_REM_MASS_UNFOLLOW = "remMassUnfollow";
    private static final String PREF_REM_MASS_UNFOLLOW_TIME = "remMassUnfollowTime";
    private static final String PREF_REM_COPY_FOLLOW_TIME = "remCopyFollowTime";
    private static final String PREF_REM_COPY_FOLLOW = "remCopyFollow";
    private static final String PREF_ACCESS_TOKEN = "aceess_token";
    private static final String PREF_ACCESS_TOKEN_SECRET = "aceess_token_secret";
    private static final String PREF_IS_LOGGED_IN = "aceess_token_secret";
    private static final String PREF_MYID = "myid";
    private static final String PREF_REM_MUTUAL_MASS_UNFOLLOW = "remMutualMassUnfollow";
    private static final String PREF_REM_MUTUAL_MASS_UNFOLLOW_TIME = "remMutualMassUnfollowTime";
    private static final String PREF_INSTACC = "insta_acc";
    private static final String PREF_INSTACLIENT = "insta_main";
    private static final String PREF_white_list = "WhiteList";

    private static final String USER_NAME = "user_name";

    private static final String USER_FULL_NAME = "user_full_name";

    private static final String USER_PROFILE_PIC_URL = "user_photo";

    private static final String PASSWORD = "password";

    private MyPreferences(Context context) {
        // Assigns the static field through this, so the singleton and the static methods read the
        // same file.
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }


    /**
     * Rebuilds the static preferences and editor without creating the singleton, which is all the
     * static getters and setters need.
     */
    public static void initPreference(Context context){
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * synchronized so two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized MyPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new MyPreferences(context);
        }
        return instance;
    }

    /**
     * Stored under the PREF_CACHE key; returns "1" until a value has been set.
     */
    public static String getLastAdTime() {
        return preferences.getString(PREF_CACHE, "1");
    }

    public static void setLastAdTime(String lastAdTime) {
        editor.putString(PREF_CACHE, lastAdTime);
        editor.commit();
    }

    public static Boolean getLoggedOut() {
        return preferences.getBoolean(PREF_ISLOGOUT, false);
    }

    public static void setLoggedOut(Boolean aBoolean) {
        editor.putBoolean(PREF_ISLOGOUT, aBoolean);
        editor.commit();
    }

    public static String getAccessToken() {
        return preferences.getString(PREF_ACCESS_TOKEN, "");
    }

    public static void setAccessToken(String s) {
        editor.putString(PREF_ACCESS_TOKEN, s);
        editor.commit();
    }

    public static String getSecretAccessToken() {
        return preferences.getString(PREF_ACCESS_TOKEN_SECRET, "");
    }

    public static void setSecretAccessToken(String s) {
        editor.putString(PREF_ACCESS_TOKEN_SECRET, s);
        editor.commit();
    }

    /**
     * Defaults to 1 when no id has been saved, whereas getUserId below defaults to 0.
     */
    public static Long getmyId() {
        return preferences.getLong(PREF_MYID, 1);
    }

    public static void setmyId(long l) {
        editor.putLong(PREF_MYID, l);
        editor.commit();
    }


    public static String getmyScreen() {
        return preferences.getString(PREF_MYSCREEN, "");
    }

    public static void setmyScreen(String s) {
        editor.putString(PREF_MYSCREEN, s);
        editor.commit();
    }

    public AccountList getAccList() {
        Gson gsonobj = new Gson();
        // Reverses setAccList: the saved JSON is parsed into a new AccountList, so changes to the
        // returned object are not stored until setAccList is called again.
        return gsonobj.fromJson(preferences.getString(PREF_INSTACC, ""), AccountList.class);
    }

    public void setAccList(AccountList aAccList) {
        // Uses its own Editor rather than the shared static one; commit still writes the change
        // before returning.
        SharedPreferences.Editor editor = preferences.edit();
        Gson gsonObj = new Gson();
        editor.putString(PREF_INSTACC, gsonObj.toJson(aAccList));
        editor.commit();
    }

    /**
     * The caller's key is the whole preference name, not a suffix, so several white lists can sit
     * side by side; each is read back with the same key passed to setWhiteList.
     */
    public WhiteList getWhiteList(String key) {
        Gson gsonObj = new Gson();
        return gsonObj.fromJson(preferences.getString(key, ""), WhiteList.class);
    }

    public void setWhiteList(WhiteList aWhiteList, String key) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gsonObj = new Gson();
        editor.putString(key, gsonObj.toJson(aWhiteList));
        editor.commit();
    }


    public  boolean getIsWhiteList() {
        return preferences.getBoolean(PREF_white_list, false);
    }

    public  void setIsWhiteList(boolean aBoolean) {
        editor.putBoolean(PREF_white_list, aBoolean);
        editor.commit();
    }

    public  boolean getIsFollowUs() {
        return preferences.getBoolean(IS_FOLLOW_US, false);
    }

    public  void setIsFollowUs(boolean aBoolean) {
        editor.putBoolean(IS_FOLLOW_US, aBoolean);
        editor.commit();
    }

    public  String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public  void setUserName(String userName) {
        editor.putString(USER_NAME, userName);
        editor.commit();
    }

    public  String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public  void setPassword(String password) {
        editor.putString(PASSWORD, password);
        editor.commit();
    }

    public  String getUserFullName() {
        return preferences.getString(USER_FULL_NAME, "");
    }

    public  void setUserFullName(String fullName) {
        editor.putString(USER_FULL_NAME, fullName);
        editor.commit();
    }

    public  String getUserProfileImg() {
        // Falls back to a fixed placeholder image URL until a profile picture has been saved.
        return preferences.getString(USER_PROFILE_PIC_URL, "https://shop.okanjo.com/img/avatar-blank.jpg");
    }

    public  void setUserProfileImg(String url) {
        editor.putString(USER_PROFILE_PIC_URL, url);
        editor.commit();
    }


    /**
     * The count is stored as a string with default "50"; the key is appended to the prefix, so key
     * "123" reads "remMassUnfollow123" and each key keeps its own count.
     */
    public  String getRemainingMassUnfollow(String key) {
        return preferences.getString(PREF_REM_MASS_UNFOLLOW+key, "50");
    }

    public  void setRemainingMassUnfollow(String key, String remaining) {
        editor.putString(PREF_REM_MASS_UNFOLLOW+key, remaining);
        editor.commit();
    }

    public  String getRemainingCopyFollow(String key) {
        return preferences.getString(PREF_REM_COPY_FOLLOW+key, "50");
    }

    public   void setRemainingCopyFollow(String key, String remaining) {
        editor.putString(PREF_REM_COPY_FOLLOW+key, remaining);
        editor.commit();
    }

    public   Long getRemainingCopyFollowTime(String key) {
        // When no time has been saved for this key, returns the current time in milliseconds, so
        // an unseen key reads as "now".
        return preferences.getLong(PREF_REM_COPY_FOLLOW_TIME+key, Calendar.getInstance().getTimeInMillis());
    }

    public   void setRemainingCopyFollowTime(String key, Long time) {
        editor.putLong(PREF_REM_COPY_FOLLOW_TIME+key, time);
        editor.commit();
    }


    public   Long getRemainingMassUnfollowTime(String key) {
        return preferences.getLong(PREF_REM_MASS_UNFOLLOW_TIME+key, Calendar.getInstance().getTimeInMillis());
    }

    public   void setRemainingMassUnfollowTime(String key, Long time) {
        editor.putLong(PREF_REM_MASS_UNFOLLOW_TIME+key, time);
        editor.commit();
    }

    public   Long getUserId() {
        return preferences.getLong(PREF_USERID, 0);
    }

    /**
     * Takes a boxed Long, so passing null fails when it is unboxed for putLong; the time setters
     * behave the same way.
     */
    public   void setUserId(Long userId) {
        editor.putLong(PREF_USERID, userId);
        editor.commit();
    }


    /**
     * Unlike the mutual time entries, this count takes no key, so one value is shared by all keys.
     */
    public  String getRemainingMutualMassUnfollow() {
        return preferences.getString(PREF_REM_MUTUAL_MASS_UNFOLLOW, "50");
    }

    public   void setRemainingMutualMassUnfollow( String remaining) {
        editor.putString(PREF_REM_MUTUAL_MASS_UNFOLLOW, remaining);
        editor.commit();
    }

    /**
     * Takes the time before the key, the reverse of the other time setters, so arguments must be
     * passed in this order.
     */
    public   void setRemainingMutualMassUnfollowTime(Long time,String key) {
        editor.putLong(PREF_REM_MUTUAL_MASS_UNFOLLOW_TIME+key, time);
        editor.commit();
    }

    public   Long getRemainingMutualMassUnfollowTime(String key) {
        return preferences.getLong(PREF_REM_MUTUAL_MASS_UNFOLLOW_TIME+key, Calendar.getInstance().getTimeInMillis());
    }


    /**
     * PREF_ISADSDISABLED and PREF_ISONLYADSDISABLED are separate flags, both false by default, and
     * setting one leaves the other unchanged.
     */
    public boolean getIsAdsDisabled() {
        return preferences.getBoolean(PREF_ISADSDISABLED, false);
    }

    public void setIsOnlyAdsDisabled(boolean aAdDisabled) {
        editor.putBoolean(PREF_ISONLYADSDISABLED, aAdDisabled);
        editor.commit();
    }

    public boolean getIsOnlyAdsDisabled() {
        return preferences.getBoolean(PREF_ISONLYADSDISABLED, false);
    }

    public void setIsAdsDisabled(boolean aAdDisabled) {
        editor.putBoolean(PREF_ISADSDISABLED, aAdDisabled);
        editor.commit();
    }

}
