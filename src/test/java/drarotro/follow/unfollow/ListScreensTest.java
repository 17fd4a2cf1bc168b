/*
 * Exercises the shared list screen, ActivityNonFollowers, in each of its modes: non-followers,
 * fans, mutual, copy-followers and whitelist. Each test signs in as alice through the base class,
 * opens a screen from Home and drives it with real taps, swipes, checkbox changes and searches. It
 * then reads back the laid-out rows, the quotas and whitelist stored in MyPreferences, and the
 * follow state held by standIn. Background work is always settled with waitFor or waitForTasks
 * before asserting. Several tests hold standIn's monitor so that taps land while earlier requests
 * are still pending.
 */
package drarotro.follow.unfollow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import drarotro.follow.unfollow.Pojo.WhiteList;
import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.util.MyPreferences;

public class ListScreensTest extends StandInTest {

    /**
     * The same singleton the app uses, so tests can seed quotas and the whitelist before a screen
     * opens and can read back what the app wrote.
     */
    private static MyPreferences prefs() {
        return MyPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ActivityNonFollowers nonFollowers(ActivityHome home) {
        // The non-followers rows arrive from background work, so this waits for at least one row;
        // for an account with none it would fail after waitFor's 20-second limit.
        ActivityNonFollowers screen = openScreen(home, R.id.btn_non_followers);
        waitFor(() -> !rows(screen).isEmpty());
        return screen;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The name on the row at the given place in the list, as laid out. */
    private static String nameAt(ActivityNonFollowers screen, int place) {
        // Called only for its side effects: it idles the main looper and lays the list out, so
        // getChildAt has children to return. Here place means layout order, not the sorted order
        // that rows gives.
        rows(screen);
        return text(((RecyclerView) screen.findViewById(R.id.listUser)).getChildAt(place), R.id.text1);
    }

    /** Taps the word on the first two rows while the stand-in holds every request back. */
    private void tapTheFirstTwoRows(ActivityNonFollowers screen, String word) {
        // Both names are read before either tap, while the list still shows both rows.
        String first = nameAt(screen, 0), second = nameAt(screen, 1);
        // Both taps are dispatched while the monitor is held, so neither request can finish
        // between them and the second tap meets the list as it was before the first removal.
        synchronized (standIn) {
            tapWord(screen, first, word);
            tapWord(screen, second, word);
        }
        // Runs after the block is left, because the queued requests can only complete once the
        // monitor is free; waiting inside would run to the timeout.
        waitForTasks();
    }

    @Test
    public void nonFollowersUnfollowOne() throws Exception {
        ActivityNonFollowers screen = nonFollowers(signIn("alice", "alice-password"));
        // alice's non-followers from the accounts file; rows returns them sorted.
        assertEquals(Arrays.asList("nora_nofollow", "victor_verified"), rows(screen));

        tapWord(screen, "nora_nofollow", "Remove");
        waitForTasks();
        assertEquals(Arrays.asList("victor_verified"), rows(screen));
        assertFalse(standIn.follows("alice", "nora_nofollow"));
        assertTrue(standIn.follows("alice", "victor_verified"));
    }

    @Test
    public void nonFollowersMassUnfollow() throws Exception {
        ActivityNonFollowers screen = nonFollowers(signIn("alice", "alice-password"));
        Button massUnfollow = screen.findViewById(R.id.btn_unfollow);
        // With 2 rows and an untouched quota, the button offers both rows.
        assertEquals("Unfollow 2 users", massUnfollow.getText().toString());

        massUnfollow.performClick();
        waitForTasks();
        assertEquals(Collections.emptyList(), rows(screen));
        assertFalse(standIn.follows("alice", "nora_nofollow"));
        assertFalse(standIn.follows("alice", "victor_verified"));
        // The per-account mass-unfollow quota is kept as a string; the fresh quota is 50, as the
        // reset test shows, so 50 - 2 = 48.
        assertEquals("48", prefs().getRemainingMassUnfollow("alice"));
    }

    @Test
    public void massUnfollowStopsAtTheQuotaAndCountsDown() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        // One unfollow left, with the reset time 1,200,000 ms (20 minutes) ahead, so the quota is
        // still spent when the test checks it.
        prefs().setRemainingMassUnfollow("alice", "1");
        prefs().setRemainingMassUnfollowTime("alice", System.currentTimeMillis() + 1200000L);
        ActivityNonFollowers screen = nonFollowers(home);
        Button massUnfollow = screen.findViewById(R.id.btn_unfollow);
        // Only 1 of the 2 rows is offered, because only one unfollow remains.
        assertEquals("Unfollow 1 users", massUnfollow.getText().toString());

        massUnfollow.performClick();
        waitForTasks();
        assertEquals(1, rows(screen).size());
        assertEquals("0", prefs().getRemainingMassUnfollow("alice"));
        // Once spent, the button shows the time left until reset; with about 20 minutes remaining
        // it reads 20:ss or 19:ss, depending on how long the test has run.
        assertTrue(massUnfollow.getText().toString(), massUnfollow.getText().toString().matches("(19|20):\\d\\d"));
        assertEquals("Limit reached", text(screen.getWindow().getDecorView(), R.id.btn_cancel));

        // A second click with no quota left must unfollow nobody, so one row is still shown.
        massUnfollow.performClick();
        waitForTasks();
        assertEquals(1, rows(screen).size());
    }

    @Test
    public void aUsedUpQuotaComesBackOnceItsTimeHasPassed() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        // Quota spent but reset time one second past, so opening the screen restores the quota to
        // 50 and both rows are offered again.
        prefs().setRemainingMassUnfollow("alice", "0");
        prefs().setRemainingMassUnfollowTime("alice", System.currentTimeMillis() - 1000);
        ActivityNonFollowers screen = nonFollowers(home);
        assertEquals("50", prefs().getRemainingMassUnfollow("alice"));
        assertEquals("Unfollow 2 users", text(screen.getWindow().getDecorView(), R.id.btn_unfollow));
    }

    @Test
    public void cancelStopsTheQueuedUnfollows() throws Exception {
        ActivityNonFollowers screen = nonFollowers(signIn("alice", "alice-password"));
        // Cancel is clicked straight after the mass unfollow is queued, before any background work
        // is allowed to run.
        screen.findViewById(R.id.btn_unfollow).performClick();
        screen.findViewById(R.id.btn_cancel).performClick();
        waitForTasks();
        // The first task may have started before the cancel; the queued one makes no request.
        assertFalse(rows(screen).isEmpty());
        // At most one account can have been unfollowed, so at least one row remains and alice
        // still follows at least one of the two.
        assertTrue(standIn.follows("alice", "nora_nofollow") || standIn.follows("alice", "victor_verified"));
    }

    @Test
    public void hideVerifiedAndSearchNarrowTheNonFollowers() throws Exception {
        ActivityNonFollowers screen = nonFollowers(signIn("alice", "alice-password"));
        CheckBox hideVerified = screen.findViewById(R.id.isVerifiedShow);
        SearchView search = screen.findViewById(R.id.searchText);

        // Hiding verified accounts drops victor_verified.
        hideVerified.setChecked(true);
        assertEquals(Arrays.asList("nora_nofollow"), rows(screen));
        // Both names contain "o", so only the checkbox keeps victor out: the search and the
        // checkbox filter together.
        search.setQuery("o", false);
        assertEquals(Arrays.asList("nora_nofollow"), rows(screen));
        hideVerified.setChecked(false);
        // The search ignores case.
        search.setQuery("VICTOR", true);
        assertEquals(Arrays.asList("victor_verified"), rows(screen));
        // "Nora North" matches neither screen name, so this passes only because the search also
        // matches full names.
        search.setQuery("Nora North", false);
        assertEquals(Arrays.asList("nora_nofollow"), rows(screen));
    }

    @Test
    public void whitelistedAccountsStayOutOfTheNonFollowers() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        // Only pk is set, so the exclusion below works by matching pk alone; the whitelist is
        // stored under the signed-in user's full name.
        InstagramUserSummary victor = new InstagramUserSummary();
        victor.pk = 102;
        WhiteList whiteList = new WhiteList();
        whiteList.setiSummary(new ArrayList<>(Collections.singletonList(victor)));
        prefs().setWhiteList(whiteList, "Alice Adams");

        ActivityNonFollowers screen = nonFollowers(home);
        assertEquals(Arrays.asList("nora_nofollow"), rows(screen));
        ((SearchView) screen.findViewById(R.id.searchText)).setQuery("vic", false);
        assertEquals(Collections.emptyList(), rows(screen));
        ((CheckBox) screen.findViewById(R.id.isVerifiedShow)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.isVerifiedShow)).setChecked(false);
        // Turning the checkbox on and off re-filters the list, and the whitelisted account must
        // still be left out.
        assertEquals(Arrays.asList("nora_nofollow"), rows(screen));
    }

    @Test
    public void swipingARowLeftWhitelistsIt() throws Exception {
        ActivityNonFollowers screen = nonFollowers(signIn("alice", "alice-password"));
        RecyclerView list = screen.findViewById(R.id.listUser);
        View row = row(screen, "nora_nofollow");
        // y is the row's vertical middle, and step is one twelfth of the list width. For width
        // 480, step is 40: the down event is at 470, ten moves reach 70, and the up event is at
        // 40, a leftward drag across most of the row.
        float y = row.getTop() + row.getHeight() / 2f, step = list.getWidth() / 12f;
        long start = SystemClock.uptimeMillis();
        // Events are 10 ms apart and the up event comes at 110 ms, so this reads as a drag rather
        // than a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, list.getWidth() - 10 - i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, step, y, 0));
        // The row leaves the list asynchronously.
        waitFor(() -> rows(screen).size() == 1);

        assertEquals(Arrays.asList("victor_verified"), rows(screen));
        // The swiped account is stored in the whitelist with its username.
        assertEquals("nora_nofollow", prefs().getWhiteList("Alice Adams").getiSummary().get(0).username);
        // Swiping only whitelists; alice still follows the account.
        assertTrue(standIn.follows("alice", "nora_nofollow"));
    }

    @Test
    public void whitelistListsAndRemoves() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        InstagramUserSummary nora = new InstagramUserSummary();
        nora.pk = 101;
        nora.username = "nora_nofollow";
        WhiteList whiteList = new WhiteList();
        whiteList.setiSummary(new ArrayList<>(Collections.singletonList(nora)));
        prefs().setWhiteList(whiteList, "Alice Adams");

        // The whitelist screen lists the stored entries without any wait.
        ActivityNonFollowers screen = openScreen(home, R.id.btn_whitelist);
        assertEquals(Arrays.asList("nora_nofollow"), rows(screen));
        // Removal here is immediate, with no waitForTasks, and saves an empty whitelist.
        tapWord(screen, "nora_nofollow", "Remove");
        assertEquals(Collections.emptyList(), rows(screen));
        assertTrue(prefs().getWhiteList("Alice Adams").getiSummary().isEmpty());
        // Removing an entry also starts an activity carrying the extra "back" set to "back".
        assertEquals("back", nextStartedActivity().getStringExtra("back"));
    }

    @Test
    public void fansFollowBackHideVerifiedAndSearch() throws Exception {
        ActivityNonFollowers screen = openScreen(signIn("alice", "alice-password"), R.id.btn_fans);
        waitFor(() -> !rows(screen).isEmpty());
        assertEquals(Arrays.asList("fred_fan", "vera_fan"), rows(screen));
        ((CheckBox) screen.findViewById(R.id.isVerifiedShow)).setChecked(true);
        // vera_fan is the verified fan, so hiding verified leaves fred_fan.
        assertEquals(Arrays.asList("fred_fan"), rows(screen));
        ((CheckBox) screen.findViewById(R.id.isVerifiedShow)).setChecked(false);
        ((SearchView) screen.findViewById(R.id.searchText)).setQuery("vera", false);
        assertEquals(Arrays.asList("vera_fan"), rows(screen));

        tapWord(screen, "vera_fan", "Follow");
        waitForTasks();
        // The list is empty because the "vera" search still applies: vera_fan left after being
        // followed, and fred_fan is filtered out but was not followed.
        assertEquals(Collections.emptyList(), rows(screen));
        assertTrue(standIn.follows("alice", "vera_fan"));
        assertFalse(standIn.follows("alice", "fred_fan"));
    }

    @Test
    public void mutualUnfollowOne() throws Exception {
        ActivityNonFollowers screen = openScreen(signIn("alice", "alice-password"), R.id.btn_mutual);
        // No waitFor: the mutual rows are expected after the single idle in openScreen.
        assertEquals(Arrays.asList("mark_mutual", "molly_mutual"), rows(screen));

        tapWord(screen, "molly_mutual", "Remove");
        waitForTasks();
        assertEquals(Arrays.asList("mark_mutual"), rows(screen));
        assertFalse(standIn.follows("alice", "molly_mutual"));
    }

    @Test
    public void copyFollowersSearchFollowOneThenTheRest() throws Exception {
        ActivityNonFollowers screen = openScreen(signIn("alice", "alice-password"), R.id.btn_copy_followers);
        View window = screen.getWindow().getDecorView();
        ((SearchView) screen.findViewById(R.id.searchText)).setQuery("carol", true);
        waitFor(() -> rows(screen).size() == 3);
        assertEquals(Arrays.asList("paul_copy", "rita_copy", "sam_copy"), rows(screen));
        // The header shows the found account's full name and screen name and its counts.
        assertEquals("Carol Clar | carol", text(window, R.id.found_name));
        assertEquals("3 followers.", text(window, R.id.found_followers));
        assertEquals("0 following.", text(window, R.id.found_following));

        tapWord(screen, "paul_copy", "Follow");
        waitForTasks();
        assertTrue(standIn.follows("alice", "paul_copy"));
        assertEquals(Arrays.asList("rita_copy", "sam_copy"), rows(screen));

        // On this screen btn_unfollow follows every remaining row.
        screen.findViewById(R.id.btn_unfollow).performClick();
        waitForTasks();
        assertTrue(standIn.follows("alice", "rita_copy"));
        assertTrue(standIn.follows("alice", "sam_copy"));
        // The copy-follow quota is separate from the unfollow quota: 50 - 2 = 48, and the single
        // follow of paul_copy was not counted.
        assertEquals("48", prefs().getRemainingCopyFollow("alice"));
    }

    @Test
    public void copyFollowersOfAnUnknownAccountListsNothing() throws Exception {
        ActivityNonFollowers screen = openScreen(signIn("alice", "alice-password"), R.id.btn_copy_followers);
        SearchView search = screen.findViewById(R.id.searchText);
        search.setQuery("nobody_here", true);
        waitForTasks();
        assertEquals(Collections.emptyList(), rows(screen));
        // An unknown account leaves the list empty and shows the not-found layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.not_found_layout).getVisibility());

        // A later valid search must still load, so the failed lookup leaves the screen usable.
        search.setQuery("carol", true);
        waitFor(() -> rows(screen).size() == 3);
    }

    @Test
    public void aSecondSearchListsOnlyTheSecondAccountsFollowers() throws Exception {
        ActivityNonFollowers screen = openScreen(signIn("alice", "alice-password"), R.id.btn_copy_followers);
        SearchView search = screen.findViewById(R.id.searchText);
        search.setQuery("carol", true);
        waitFor(() -> rows(screen).size() == 3);
        search.setQuery("molly_mutual", true);
        // The wait is for alice to appear, but the exact assertion then proves carol's three
        // followers were replaced, not added to.
        waitFor(() -> rows(screen).contains("alice"));
        assertEquals(Arrays.asList("alice"), rows(screen));
    }

    @Test
    public void tappingARowOpensTheProfile() throws Exception {
        ActivityNonFollowers screen = nonFollowers(signIn("alice", "alice-password"));
        // Tapping the row body, rather than its button, starts an ACTION_VIEW intent for the
        // account's profile page.
        row(screen, "victor_verified").performClick();
        Intent profile = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("https://twitter.com/victor_verified", profile.getDataString());
    }

    @Test
    public void twoQuickTapsActOnTheTwoRowsTapped() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        ActivityNonFollowers screen = nonFollowers(home);
        tapTheFirstTwoRows(screen, "Remove");
        assertEquals(Collections.emptyList(), rows(screen));
        assertFalse(standIn.follows("alice", "nora_nofollow") || standIn.follows("alice", "victor_verified"));

        ActivityNonFollowers fans = openScreen(home, R.id.btn_fans);
        waitFor(() -> !rows(fans).isEmpty());
        tapTheFirstTwoRows(fans, "Follow");
        assertEquals(Collections.emptyList(), rows(fans));
        assertTrue(standIn.follows("alice", "fred_fan") && standIn.follows("alice", "vera_fan"));

        ActivityNonFollowers copy = openScreen(home, R.id.btn_copy_followers);
        ((SearchView) copy.findViewById(R.id.searchText)).setQuery("carol", true);
        waitFor(() -> rows(copy).size() == 3);
        // The row at layout place 2 is the one tapTheFirstTwoRows leaves alone; it must stay
        // listed and unfollowed.
        String third = nameAt(copy, 2);
        tapTheFirstTwoRows(copy, "Follow");
        assertEquals(Arrays.asList(third), rows(copy));
        assertFalse(standIn.follows("alice", third));
    }

    @Test
    public void aTappedRowLeavesTheListOnlyWhenTheListIsTold() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        ActivityNonFollowers nonFollowers = nonFollowers(home);
        ActivityNonFollowers fans = openScreen(home, R.id.btn_fans);
        waitFor(() -> !rows(fans).isEmpty());
        ActivityNonFollowers copy = openScreen(home, R.id.btn_copy_followers);
        ((SearchView) copy.findViewById(R.id.searchText)).setQuery("carol", true);
        waitFor(() -> rows(copy).size() == 3);
        // Each entry holds the screen, the row, the button word and the follow state the request
        // should leave behind: false after a Remove, true after a Follow.
        Object[][] taps = {{nonFollowers, "nora_nofollow", "Remove", false}, {fans, "fred_fan", "Follow", true},
                {copy, "paul_copy", "Follow", true}};
        for (Object[] tap : taps) {
            ActivityNonFollowers screen = (ActivityNonFollowers) tap[0];
            RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.listUser)).getAdapter();
            int shown = adapter.getItemCount();
            // The monitor keeps the request from finishing while the tap is handled, so the
            // adapter count is read before any result.
            synchronized (standIn) {
                tapWord(screen, (String) tap[1], (String) tap[2]);
            }
            // Once the request is done, the list's adapter may change only when the UI thread runs.
            long end = System.currentTimeMillis() + 20000;
            // Polls the follow state held by standIn, without idling the main looper, until the
            // request has taken effect or 20 seconds pass.
            while (standIn.follows("alice", (String) tap[1]) != (Boolean) tap[3] && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // Gives background threads time to touch the adapter. The count must be unchanged,
            // because the row may only go when the main looper runs.
            Thread.sleep(300);
            assertEquals(shown, adapter.getItemCount());
            // Idling the looper through waitForTasks delivers the result, and exactly one row
            // goes.
            waitForTasks();
            assertEquals(shown - 1, rows(screen).size());
        }
    }

    @Test
    public void aMassUnfollowSkipsAnAccountThatCantBeUnfollowed() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        InstagramUserSummary gone = new InstagramUserSummary();
        gone.pk = 999;
        gone.username = "gone_account";
        gone.full_name = "Gone Account";
        // Puts pk 999 into the app's own non-follower map and first in the ordered id set, so it
        // is the first row and the first unfollow queued.
        AnalyticsApplication.getMyNonFollowers().put("999", gone);
        AnalyticsApplication.setNonFollowersSet(new LinkedHashSet<>(Arrays.asList("999", "101", "102")));
        ActivityNonFollowers screen = nonFollowers(home);
        assertEquals("gone_account", nameAt(screen, 0));

        screen.findViewById(R.id.btn_unfollow).performClick();
        waitForTasks();
        // The mass unfollow carried on past the first account, and every row, including 999, left
        // the list.
        assertFalse(standIn.follows("alice", "nora_nofollow") || standIn.follows("alice", "victor_verified"));
        assertEquals(Collections.emptyList(), rows(screen));
    }

    @Test
    public void aRecreatedScreenListsEachAccountOnce() throws Exception {
        ActivityHome home = signIn("alice", "alice-password");
        // Pairs of Home button id and expected title string.
        int[][] screens = {{R.id.btn_non_followers, R.string.non_followers}, {R.id.btn_fans, R.string.fans}};
        for (int[] button : screens) {
            // The screen is built from the intent the click started, through a controller so that
            // it can be recreated.
            home.findViewById(button[0]).performClick();
            ActivityController<ActivityNonFollowers> screen =
                    Robolectric.buildActivity(ActivityNonFollowers.class, nextStartedActivity()).setup();
            waitFor(() -> rows(screen.get()).size() == 2);
            // recreate destroys the activity and builds a new one, which loads its list again.
            screen.recreate();
            // pBar turning GONE marks the reload as finished; the list must then hold the 2
            // accounts once each, not 4, and keep its title.
            waitFor(() -> screen.get().findViewById(R.id.pBar).getVisibility() == View.GONE);
            assertEquals(2, rows(screen.get()).size());
            assertEquals(home.getString(button[1]), screen.get().getSupportActionBar().getTitle().toString());
        }
    }
}
