package drarotro.follow.unfollow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import standin.TwitterStandIn;

/**
 * Runs the app against a fresh Twitter stand-in, signing in from the launcher as a user would;
 * the test plays the browser.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    // twitter4j keeps its first settings for the sign-in pages, so every test's stand-in takes the same port.
    private static int port;
    /**
     * A fresh instance per test; subclasses read its follow state and lock its monitor to keep
     * requests pending.
     */
    protected TwitterStandIn standIn;

    @Before
    public void startStandIn() throws IOException {
        // Loaded anew from the resource each test, so follows changed by one test never reach the
        // next.
        standIn = new TwitterStandIn(new InputStreamReader(
                StandInTest.class.getResourceAsStream("/accounts.txt"), StandardCharsets.UTF_8));
        // port starts at the int default of 0 and then keeps what start returned; it is passed
        // back so every later test uses the same port.
        port = standIn.start(port);
        System.getProperties().putAll(standIn.properties());
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /** Lets the main looper and the app's background work run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs main-looper messages that fall due within 10 ms of paused time. The condition
            // is checked after each idle, so results posted to the main thread are seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            // The deadline is wall-clock time, 20 seconds from the first check.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                // A real sleep lets the app's background threads make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the AsyncTasks queued so far have run, and their results reached the screen. */
    protected static void waitForTasks() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
        // task queued on it before; tasks sent to other executors are not awaited.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // Delivers the results the last tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen names of the rows a list screen shows, sorted. */
    protected static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.listUser);
        // Robolectric does no layout on its own, so the list is idled, then measured and laid out
        // at 480 by 1600. Only rows that fit in that size become children and are counted.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        // Sorted so assertions don't depend on adapter order.
        Collections.sort(names);
        return names;
    }

    /** The row that shows the given screen name. */
    protected static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.listUser);
        // Called to lay the list out before searching its children.
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Checks that a row's button shows the word on one line, then taps that word as a finger
     * would, from the list down: the tap must reach the button under the word.
     */
    protected static void tapWord(Activity activity, String name, String word) {
        View row = row(activity, name), list = activity.findViewById(R.id.listUser);
        // Assumes the label is the second child of the unfollow view's parent, the word shown on
        // that row's button.
        TextView label = (TextView) ((ViewGroup) row.findViewById(R.id.unfollow).getParent()).getChildAt(1);
        assertEquals(word, label.getText().toString());
        // A hidden or wrapped label would put the tap in a different place than a user's finger.
        assertTrue(label.isShown() && label.getLineCount() == 1);
        int[] listAt = new int[2], labelAt = new int[2];
        list.getLocationInWindow(listAt);
        label.getLocationInWindow(labelAt);
        // The label's centre in the list's coordinates, from the difference of window positions.
        // With the list at (0,100) and an 80 by 40 label at (300,260), x = 300 + 40 = 340 and y =
        // 160 + 20 = 180.
        float x = labelAt[0] - listAt[0] + label.getWidth() / 2f, y = labelAt[1] - listAt[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatched to the list rather than the button, so the list's own touch handling and
        // hit-testing must route the tap; the events are 50 ms apart, so this is a tap rather than
        // a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handling that the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStartedActivity() {
        // The array lets the lambda keep the intent; getNextStartedActivity removes it, so each
        // started intent is returned once.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Posts the stand-in's sign-in form and returns where it sends the browser back to. */
    protected static String postSignInForm(Uri authenticationUrl, String screenName, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(authenticationUrl.toString()).openConnection();
        // Redirects are not followed, so the 302's Location, the app's callback address, can be
        // read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        // Only the password is URL-encoded; the token and screen name go as given.
        String form = "oauth_token=" + authenticationUrl.getQueryParameter("oauth_token")
                + "&screen_name=" + screenName + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any response other than a 302 fails the test.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Taps sign-in on the given launcher, signs in in the browser and returns to the app. */
    protected static void signInFrom(ActivityController<TwitterMainActivity> main, String screenName, String password)
            throws IOException {
        // The login click starts a browser intent whose data is the authentication URL.
        main.get().findViewById(R.id.btn_login).performClick();
        Intent browser = nextStartedActivity();
        // Delivers the callback address to the launcher as a new intent, the way the system would
        // when the browser opens the app's link.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(postSignInForm(browser.getData(), screenName, password))));
    }

    /** Opens Home the way the app started it and waits for its counts. */
    protected static ActivityHome home(Intent intent) {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        // mutual_count shows "-" until Home's counts have loaded.
        waitFor(() -> !"-".equals(((TextView) home.findViewById(R.id.mutual_count)).getText().toString()));
        return home;
    }

    protected static ActivityHome signIn(String screenName, String password) throws IOException {
        // Each call builds a new launcher, and the Home intent it starts is then built into a real
        // activity.
        signInFrom(Robolectric.buildActivity(TwitterMainActivity.class).setup(), screenName, password);
        return home(nextStartedActivity());
    }

    /** Taps one of Home's screen buttons and opens the screen it starts. */
    protected static ActivityNonFollowers openScreen(ActivityHome home, int button) {
        home.findViewById(button).performClick();
        // Robolectric records started intents without launching them, so the screen is built from
        // the recorded intent and idled once.
        ActivityNonFollowers screen = Robolectric.buildActivity(ActivityNonFollowers.class, nextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
