/*
 * Checks sign-in from the launcher, TwitterMainActivity: the test posts the sign-in form as the
 * browser and feeds the callback back. It then checks the user and account saved in MyPreferences
 * and that a relaunch goes straight to Home. It also checks that a callback without a verifier
 * toasts and starts nothing, and that Home shows its counts and opens ActivityNonFollowers for
 * each button, with the title passed in the "screen" extra.
 */
package drarotro.follow.unfollow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import drarotro.follow.unfollow.Pojo.MyAccount;
import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.util.MyPreferences;

public class SignInAndHomeTest extends StandInTest {

    @Test
    public void signsInStoresTheAccountAndNextTimeGoesStraightHome() throws Exception {
        ActivityController<TwitterMainActivity> main = Robolectric.buildActivity(TwitterMainActivity.class).setup();
        // Delivering the callback through newIntent leads the launcher to start Home.
        signInFrom(main, "alice", "alice-password");
        Intent home = nextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());

        MyPreferences prefs = MyPreferences.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("alice", prefs.getUserName());
        assertEquals("Alice Adams", prefs.getUserFullName());
        assertEquals(100L, (long) prefs.getUserId());
        // The stored account keeps the access token in its password field.
        assertFalse(MyPreferences.getAccessToken().isEmpty());
        MyAccount account = prefs.getAccList().getMyAccounts().get(0);
        assertEquals("alice", account.getMyUserName());
        assertEquals(MyPreferences.getAccessToken(), account.getMyPassword());

        // A fresh launcher with a stored user starts Home at once, with no login click.
        Robolectric.buildActivity(TwitterMainActivity.class).setup();
        assertEquals(ActivityHome.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallbackWithoutVerifierSaysTheSignInWasCancelled() {
        ActivityController<TwitterMainActivity> main = Robolectric.buildActivity(TwitterMainActivity.class).setup();
        // The callback carries only a denied parameter and no verifier.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("drarotro-unfollow://twitter-callback?denied=x")));
        assertEquals("Sign-in was cancelled", ShadowToast.getTextOfLatestToast());
        // Uses getNextStartedActivity directly, because nextStartedActivity would wait for an
        // intent and time out.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void homeCountsTheListsAndOpensEachScreen() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        // alice has two accounts in each list.
        assertEquals("2", ((TextView) home.findViewById(R.id.non_followers_count)).getText().toString());
        assertEquals("2", ((TextView) home.findViewById(R.id.fans_count)).getText().toString());
        assertEquals("2", ((TextView) home.findViewById(R.id.mutual_count)).getText().toString());

        int[][] screens = {{R.id.btn_non_followers, R.string.non_followers}, {R.id.btn_fans, R.string.fans},
                {R.id.btn_mutual, R.string.mutual_followers}, {R.id.btn_copy_followers, R.string.copy_followers},
                {R.id.btn_whitelist, R.string.whitelist}, {R.id.btn_myaccount, R.string.myaccount}};
        for (int[] screen : screens) {
            // Whitelist and my-account open the same activity; only the "screen" extra differs,
            // and it also becomes the action bar title.
            ActivityNonFollowers activity = openScreen(home, screen[0]);
            String title = home.getString(screen[1]);
            assertEquals(title, activity.getIntent().getStringExtra("screen"));
            assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        }
    }
}
