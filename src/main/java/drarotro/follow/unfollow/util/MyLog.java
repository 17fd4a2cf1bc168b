/*
 * Logs at error level; the one-argument form uses the Unfollow tag, and String.valueOf turns a
 * null message into the text null.
 */
package drarotro.follow.unfollow.util;

import android.util.Log;

public class MyLog {

    private static final String TAG = "Unfollow";

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String message) {
        e(TAG, message);
    }
}
