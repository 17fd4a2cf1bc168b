package drarotro.follow.unfollow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UnfollowCommons {

    /**
     * Opens the account's Twitter profile page.
     */
    public static void openInstagram(String screenName, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + screenName));
        activity.startActivity(intent);
    }
}
