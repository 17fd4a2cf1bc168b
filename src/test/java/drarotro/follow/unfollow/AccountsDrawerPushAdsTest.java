/*
 * Drives real activities through Robolectric to check the account list, the purchase screen, the
 * navigation drawer with logout and back, push notifications and the ad banner. The tests click
 * views and fire drawer items, then check the next started intent, the text of the count views and
 * values read back from MyPreferences. The helpers here read preferences from the test
 * application, read a count view's text and perform a drawer menu item by its id.
 */
package drarotro.follow.unfollow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.util.MyFirebaseMessagingService;
import drarotro.follow.unfollow.util.MyPreferences;

public class AccountsDrawerPushAdsTest extends StandInTest {

    private static MyPreferences prefs() {
        return MyPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String count(ActivityHome home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * performIdentifierAction runs the item's action as a tap would, without opening the drawer.
     */
    private static void selectInDrawer(ActivityNonFollowers screen, int item) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void myAccountsAddSwitchAndRemove() throws Exception {
        ActivityNonFollowers accounts = openScreen(signIn("alice", "alice-password"), R.id.btn_myaccount);
        accounts.findViewById(R.id.add_account).performClick();
        Intent addMore = nextStartedActivity();
        // The add button must start sign-in marked as add_more, and the second sign-in is driven
        // from that intent.
        assertEquals("add_more", addMore.getStringExtra("loginType"));
        signInFrom(Robolectric.buildActivity(TwitterMainActivity.class, addMore).setup(), "bob", "bob-password");
        ActivityHome home = home(nextStartedActivity());
        assertEquals("0", count(home, R.id.fans_count));

        accounts = openScreen(home, R.id.btn_myaccount);
        assertEquals(Arrays.asList("alice", "bob"), rows(accounts));
        // Selecting a row makes it the current account in preferences and reloads Home with
        // loginagain set; the first account's two fans then show instead of the second's zero.
        row(accounts, "alice").findViewById(R.id.select).performClick();
        assertEquals("alice", prefs().getUserName());
        assertEquals(100L, (long) prefs().getUserId());
        Intent loginAgain = nextStartedActivity();
        assertTrue(loginAgain.getBooleanExtra("loginagain", false));
        assertEquals("2", count(home(loginAgain), R.id.fans_count));

        // With two accounts stored, a further add goes to the purchase screen instead of sign-in.
        accounts.findViewById(R.id.add_account).performClick();
        assertEquals(BuyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Remove first asks for confirmation; the row stays until the dialog's OK is clicked, and
        // then the stored account list shrinks too.
        tapWord(accounts, "bob", "Remove");
        assertEquals(2, rows(accounts).size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOK).performClick();
        assertEquals(Arrays.asList("alice"), rows(accounts));
        assertEquals(1, prefs().getAccList().getMyAccounts().size());
    }

    @Test
    public void buyActivityOpensTheProAppsStorePage() {
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        buy.findViewById(R.id.btn_buy).performClick();
        // The store URI must carry the pro package name from the string resource.
        assertEquals("market://details?id=drarotro.follow.unfollow.pro", nextStartedActivity().getDataString());
    }

    @Test
    public void drawerItemsLogoutAndBack() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        ActivityNonFollowers screen = openScreen(home, R.id.btn_non_followers);
        // Each row names a drawer item id, the action it must start and the expected data string;
        // the share item carries no data.
        String[][] items = {{"nav_share", Intent.ACTION_SEND, null},
                {"nav_rate", Intent.ACTION_VIEW, "market://details?id=drarotro.follow.unfollow"},
                {"nav_in_app", Intent.ACTION_VIEW, "market://details?id=drarotro.follow.unfollow.pro"},
                {"nav_follow", Intent.ACTION_VIEW, "https://links.example/follow"},
                {"nav_hashtags", Intent.ACTION_VIEW, "https://links.example/hashtags"},
                {"nav_twitter", Intent.ACTION_VIEW, "market://details?id=drarotro.follow.other"}};
        for (String[] item : items) {
            // The ids are resolved by name at run time, so the table can hold plain strings.
            selectInDrawer(screen, screen.getResources().getIdentifier(item[0], "id", screen.getPackageName()));
            Intent started = nextStartedActivity();
            assertEquals(item[0], item[1], started.getAction());
            assertEquals(item[0], item[2], started.getDataString());
        }

        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        // Another item is checked first, so the home item becoming checked after one second of
        // idling shows that the drawer moves the selection.
        menu.findItem(R.id.nav_twitter).setChecked(true);
        assertFalse(menu.findItem(R.id.nav_home).isChecked());
        selectInDrawer(screen, R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.findItem(R.id.nav_home).isChecked());

        // Waits for the background load to fill the rows before one is removed.
        waitFor(() -> !rows(screen).isEmpty());
        tapWord(screen, "nora_nofollow", "Remove");
        waitForTasks();
        // Back reopens Home with the back extra, which reuses the shared lists, so the
        // non-follower count must reflect the removal made on this screen.
        screen.onBackPressed();
        Intent back = nextStartedActivity();
        assertEquals("back", back.getStringExtra("back"));
        assertEquals("1", count(home(back), R.id.non_followers_count));

        // Logout also asks for confirmation; on OK the token is blanked and the logged-out flag
        // set, so the relaunched sign-in screen stays open instead of moving on to Home.
        selectInDrawer(screen, R.id.nav_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOK).performClick();
        assertEquals("", MyPreferences.getAccessToken());
        assertTrue(MyPreferences.getLoggedOut());
        ActivityController<TwitterMainActivity> main = Robolectric.buildActivity(TwitterMainActivity.class, nextStartedActivity()).setup();
        assertFalse(main.get().isFinishing());
        // The relaunch started no activity, which shows that onCreate did not open Home.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheApp() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The posted notification must carry the message's title and body and open the sign-in
        // activity when tapped.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), new RemoteMessage.Notification("New list", "Check your fans")));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New list", shadowOf(notification).getContentTitle().toString());
        assertEquals("Check your fans", shadowOf(notification).getContentText().toString());
        assertEquals(TwitterMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 8 and later drop a notification without a channel from an app that targets 26 or later.
        assertTrue(notification.getChannelId() != null || service.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);

        // A message with no title is still posted, with the app's default title, at index 0 of the
        // posted notifications.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), new RemoteMessage.Notification(null, "Body")));
        assertEquals("Love Unfollow App?", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void bannerLoadsUnlessEitherAdsFlagIsSet() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        ActivityNonFollowers screen = openScreen(home, R.id.btn_fans);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_layout).getVisibility());
        // A load request is detected through log lines under the AdView tag.
        assertTrue(ShadowLog.getLogsForTag("AdView").size() > 0);

        // Each flag on its own hides the ad area on a newly opened screen; the other flag is reset
        // first, so only one is set at a time.
        prefs().setIsOnlyAdsDisabled(true);
        assertEquals(View.GONE, openScreen(home, R.id.btn_fans).findViewById(R.id.ad_layout).getVisibility());
        prefs().setIsOnlyAdsDisabled(false);
        prefs().setIsAdsDisabled(true);
        assertEquals(View.GONE, openScreen(home, R.id.btn_fans).findViewById(R.id.ad_layout).getVisibility());
    }
}
