/*
 * Runs the two-step OAuth exchange on background tasks. GetRequestToken builds the client, fetches
 * a request token and sends the user to the browser; the callback URI, arriving in onCreate or
 * onNewIntent, then starts GetAccessToken with the verifier. Both tasks and handleCallback share
 * the static client and request token, so the callback step works only after a request token has
 * been obtained in the same process. A successful exchange writes the token, profile and account
 * list through saveAccount before Home opens.
 */
package drarotro.follow.unfollow;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.Iterator;

import drarotro.follow.unfollow.Pojo.AccountList;
import drarotro.follow.unfollow.Pojo.MyAccount;
import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The launcher and sign-in: gets a request token, opens the browser at the authentication page,
 * and on the callback trades the verifier for the access token, stores the account and opens Home.
 * A stored token that was not logged out goes straight to Home.
 */
public class TwitterMainActivity extends AppCompatActivity {

    /**
     * The request token is requested with this URI, and handleCallback ignores any intent whose
     * data doesn't start with it.
     */
    static final String CALLBACK_URL = "drarotro-unfollow://twitter-callback";

    // The browser round trip may reach a new instance, so the pending sign-in is kept here.
    private static Twitter twitter;
    /**
     * Null until a request token arrives, and cleared again once the access-token task finishes,
     * whether it succeeded or not; a callback that arrives while it is null counts as cancelled.
     */
    private static RequestToken requestToken;
    private MyPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_main);
        mPrefs = MyPreferences.getInstance(this);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckNetwork.isInternetAvailable(TwitterMainActivity.this)) {
                    new GetRequestToken().execute();
                } else {
                    AnalyticsApplication.showNoInternetToast(TwitterMainActivity.this);
                }
            }
        });

        // Only a state that is not logged out and has a non-empty stored token skips sign-in;
        // otherwise the launch intent itself may be the callback.
        if (!MyPreferences.getLoggedOut() && !MyPreferences.getAccessToken().isEmpty()) {
            openHome();
        } else {
            handleCallback(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallback(intent);
    }

    private void handleCallback(Intent intent) {
        Uri uri = intent.getData();
        // A plain launcher intent carries no data, so it returns here without a toast.
        if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) return;
        String verifier = uri.getQueryParameter("oauth_verifier");
        if (verifier == null || requestToken == null) {
            AnalyticsApplication.showShortToast(this, getString(R.string.login_cancelled));
        } else {
            new GetAccessToken().execute(verifier);
        }
    }

    private void openHome() {
        startActivity(new Intent(this, ActivityHome.class));
        // Finishing takes sign-in off the back stack, so pressing back in Home doesn't return
        // here.
        finish();
    }

    /**
     * Makes the current account of the token's user and adds it to My Accounts, replacing an
     * earlier entry of the same user.
     */
    private void saveAccount(AccessToken accessToken, User user) {
        MyPreferences.setAccessToken(accessToken.getToken());
        MyPreferences.setSecretAccessToken(accessToken.getTokenSecret());
        mPrefs.setPassword(accessToken.getToken());
        mPrefs.setUserName(user.getScreenName());
        mPrefs.setUserFullName(user.getName());
        mPrefs.setUserProfileImg(user.getProfileImageURL());
        mPrefs.setUserId(user.getId());
        MyPreferences.setLoggedOut(false);

        AccountList accounts = mPrefs.getAccList();
        // Null when nothing is stored yet; a fresh AccountList starts with an empty list.
        if (accounts == null) accounts = new AccountList();
        // Removes every entry with this user id before appending, so signing in again moves the
        // account to the end with fresh tokens instead of adding a duplicate.
        for (Iterator<MyAccount> it = accounts.getMyAccounts().iterator(); it.hasNext(); ) {
            if (it.next().getUserId() == user.getId()) it.remove();
        }
        accounts.getMyAccounts().add(new MyAccount(user.getScreenName(), user.getName(),
                user.getProfileImageURL(), accessToken.getToken(), accessToken.getTokenSecret(), user.getId()));
        mPrefs.setAccList(accounts);
    }

    private class GetRequestToken extends AsyncTask<Void, Void, RequestToken> {
        @Override
        protected RequestToken doInBackground(Void... params) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
            builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
            // Kept static because GetAccessToken later uses this same client, configured with the
            // consumer key and secret.
            twitter = new TwitterFactory(builder.build()).getInstance();
            try {
                return twitter.getOAuthRequestToken(CALLBACK_URL);
            } catch (TwitterException e) {
                e.printStackTrace();
                // A null token makes onPostExecute show the error toast instead of opening the
                // browser.
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestToken token) {
            // Stored even when null, so a token from an earlier attempt can't pair with a new
            // callback.
            requestToken = token;
            if (token == null) {
                AnalyticsApplication.showShortToast(TwitterMainActivity.this, getString(R.string.something_wrong));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthenticationURL())));
            }
        }
    }

    private class GetAccessToken extends AsyncTask<String, Void, User> {
        private AccessToken accessToken;

        @Override
        protected User doInBackground(String... verifier) {
            try {
                // The verifier pairs with the request token from the first step; verifyCredentials
                // then fetches the user with the access token the client now holds.
                accessToken = twitter.getOAuthAccessToken(requestToken, verifier[0]);
                return twitter.verifyCredentials();
            } catch (TwitterException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(User user) {
            // Cleared before the result is checked, so a second callback with the same verifier is
            // treated as cancelled.
            requestToken = null;
            if (user == null) {
                AnalyticsApplication.showShortToast(TwitterMainActivity.this, getString(R.string.something_wrong));
            } else {
                saveAccount(accessToken, user);
                openHome();
            }
        }
    }
}
