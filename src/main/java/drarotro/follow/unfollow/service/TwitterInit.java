/*
 * Builds a twitter4j client for the stored user: the consumer key and secret come from string
 * resources, and the user's access token and secret come from MyPreferences. Each call makes a new
 * Twitter instance, and a user token must already be saved in MyPreferences for its requests to be
 * authorized.
 */
package drarotro.follow.unfollow.service;

import android.content.Context;

import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterInit {

    private static MyPreferences mPrefs;
    static Context mContext;
    private static final String PREF_NAME = "sample_twitter_pref";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
    public static Twitter createService(Context context){
        mContext=context;
        // Overwrites the static fields on every call; getInstance also sets up the preferences
        // that the static token getters below read.
        mPrefs=MyPreferences.getInstance(context);
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key));
        configurationBuilder.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
        AccessToken accessToken = new AccessToken(mPrefs.getAccessToken(),mPrefs.getSecretAccessToken());
        Twitter twitter = new TwitterFactory(configurationBuilder.build()).getInstance(accessToken);
        return twitter;
    }
}
