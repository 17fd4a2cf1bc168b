/*
 * Small helpers for activities: one opens a profile page in whatever app handles the web link, and
 * the other runs a change on the UI thread and blocks the caller until it has run.
 */
package drarotro.follow.unfollow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.FutureTask;

public class UnfollowCommons {

    /**
     * Opens the account's Twitter profile page.
     */
    public static void openInstagram(String screenName, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + screenName));
        activity.startActivity(intent);
    }

    /**
     * Runs the change on the activity's UI thread, where the lists are read, and waits until it is
     * done.
     */
    public static void runOnUiThreadAndWait(Activity activity, Runnable change) {
        FutureTask<Void> task = new FutureTask<>(change, null);
        activity.runOnUiThread(task);
        try {
            // Blocks until the task has run; when called from the UI thread, runOnUiThread runs
            // the task at once, so get returns immediately. Exceptions from the change, or an
            // interrupt, are printed and swallowed.
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
