/*
 * Builds TwitterMainActivity through Robolectric's create, start and resume, then checks that it
 * opens signed out: the sign-in button is visible with its label, and no other activity was
 * started.
 */
package drarotro.follow.unfollow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterMainActivityTest {

    @Test
    public void startsSignedOutOnTheSignInButton() {
        TwitterMainActivity activity = Robolectric.buildActivity(TwitterMainActivity.class).setup().get();
        Button signIn = activity.findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals("Sign in with Twitter", signIn.getText().toString());
        // Robolectric records every intent the app starts, so null here means setup launched no
        // other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
