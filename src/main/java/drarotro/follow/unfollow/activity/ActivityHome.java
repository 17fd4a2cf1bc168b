/*
 * Runs LoadLists on start, unless Home was reopened with the back extra while the lists are still
 * held; in that case it only redraws the counts from AnalyticsApplication. LoadLists pages through
 * both id lists and looks up profiles in batches. It then splits them into three maps with their
 * key sets and counts, and publishes all of it to AnalyticsApplication before onPostExecute writes
 * the counts. Every button opens ActivityNonFollowers and names the screen to show in the screen
 * extra.
 */
package drarotro.follow.unfollow.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.service.TwitterInit;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Loads whom the signed-in account follows and who follows it, sorts them into non-followers,
 * fans and mutual followers for the screens, shows the counts and opens each screen. Coming
 * "back" from a screen keeps the lists as the screens left them.
 */
public class ActivityHome extends AppCompatActivity implements View.OnClickListener {

    /**
     * Batch size for each profile lookup call; 250 ids take three calls, for indexes 0 to 99, 100
     * to 199 and 200 to 249.
     */
    private static final int LOOKUP_SIZE = 100;

    private MyPreferences mPrefs;
    private TextView tvNonFollowers, tvFans, tvMutual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mPrefs = MyPreferences.getInstance(this);
        tvNonFollowers = (TextView) findViewById(R.id.non_followers_count);
        tvFans = (TextView) findViewById(R.id.fans_count);
        tvMutual = (TextView) findViewById(R.id.mutual_count);
        int[] buttons = {R.id.btn_non_followers, R.id.btn_fans, R.id.btn_mutual,
                R.id.btn_copy_followers, R.id.btn_whitelist, R.id.btn_myaccount};
        for (int id : buttons) findViewById(id).setOnClickListener(this);

        // The back extra skips the load only while a set exists; after a process restart the
        // statics are null and a full load runs.
        if (getIntent().hasExtra("back") && AnalyticsApplication.getNonFollowersSet() != null) {
            showCounts();
        } else {
            new LoadLists().execute();
        }
    }

    private void showCounts() {
        tvNonFollowers.setText(String.valueOf(AnalyticsApplication.getNonFollowersCount()));
        tvFans.setText(String.valueOf(AnalyticsApplication.getFansCount()));
        // Mutual has no stored count, so its size is read from the set, which shrinks as the
        // mutual screen unfollows users.
        tvMutual.setText(String.valueOf(AnalyticsApplication.getMutualSet().size()));
    }

    @Override
    public void onClick(View view) {
        int screen;
        // Any id not listed, including btn_myaccount, falls to the default and opens My Accounts.
        switch (view.getId()) {
            case R.id.btn_non_followers: screen = R.string.non_followers; break;
            case R.id.btn_fans: screen = R.string.fans; break;
            case R.id.btn_mutual: screen = R.string.mutual_followers; break;
            case R.id.btn_copy_followers: screen = R.string.copy_followers; break;
            case R.id.btn_whitelist: screen = R.string.whitelist; break;
            default: screen = R.string.myaccount;
        }
        Intent intent = new Intent(this, ActivityNonFollowers.class);
        intent.putExtra("screen", getString(screen));
        startActivity(intent);
    }

    private static Set<Long> getIds(Twitter twitter, long userId, boolean followers) throws TwitterException {
        Set<Long> ids = new HashSet<>();
        IDs page;
        // A cursor of -1 asks for the first page, and each page's next cursor fetches the
        // following one until hasNext reports no more. The ids go into a set, so an id repeated
        // across pages is counted once.
        long cursor = -1;
        do {
            page = followers ? twitter.getFollowersIDs(userId, cursor) : twitter.getFriendsIDs(userId, cursor);
            for (long id : page.getIDs()) ids.add(id);
            cursor = page.getNextCursor();
        } while (page.hasNext());
        return ids;
    }

    /**
     * Copies the fields the list screens use; a protected account maps to is_private.
     */
    private static InstagramUserSummary toSummary(User user) {
        InstagramUserSummary summary = new InstagramUserSummary();
        summary.pk = user.getId();
        summary.username = user.getScreenName();
        summary.full_name = user.getName();
        summary.profile_pic_url = user.getProfileImageURL();
        summary.is_verified = user.isVerified();
        summary.is_private = user.isProtected();
        return summary;
    }

    private class LoadLists extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Twitter twitter = TwitterInit.createService(ActivityHome.this);
                long me = mPrefs.getUserId();
                Set<Long> following = getIds(twitter, me, false);
                Set<Long> followers = getIds(twitter, me, true);

                // The union of both sets, so a user who is both followed and a follower is looked
                // up only once.
                Set<Long> all = new HashSet<>(following);
                all.addAll(followers);
                List<Long> ids = new ArrayList<>(all);
                Map<Long, InstagramUserSummary> users = new HashMap<>();
                for (int from = 0; from < ids.size(); from += LOOKUP_SIZE) {
                    // subList is a view; its ids are copied into the long array that the lookup
                    // takes.
                    List<Long> chunk = ids.subList(from, Math.min(from + LOOKUP_SIZE, ids.size()));
                    long[] lookup = new long[chunk.size()];
                    for (int i = 0; i < lookup.length; i++) lookup[i] = chunk.get(i);
                    // Users the lookup doesn't return get no entry, so they appear in no list and
                    // no count.
                    for (User user : twitter.lookupUsers(lookup)) users.put(user.getId(), toSummary(user));
                }

                Map<Long, Long> followingAll = new HashMap<>();
                Map<String, InstagramUserSummary> nonFollowers = new HashMap<>(), fans = new HashMap<>(), mutual = new HashMap<>();
                for (Map.Entry<Long, InstagramUserSummary> entry : users.entrySet()) {
                    long id = entry.getKey();
                    if (following.contains(id)) followingAll.put(id, id);
                    // Each looked-up id falls in exactly one list. An id that is not a follower is
                    // a non-follower, which happens only for followed ids since the union holds
                    // nothing else; a follower who is also followed is mutual; a follower only is
                    // a fan. Example: following {1,2} and followers {2,3} give non-follower 1,
                    // mutual 2 and fan 3, with followingAll {1,2}.
                    Map<String, InstagramUserSummary> target = !followers.contains(id) ? nonFollowers
                            : following.contains(id) ? mutual : fans;
                    target.put(String.valueOf(id), entry.getValue());
                }

                // If this call throws, nothing below is published and the lists from an earlier
                // load stay in place.
                AnalyticsApplication.setLogged_in_user(toSummary(twitter.verifyCredentials()));
                AnalyticsApplication.setMyFollowingAll(followingAll);
                AnalyticsApplication.setMyNonFollowers(nonFollowers);
                // The sets are copies of the key sets, so removing an id from a set leaves the
                // map's keys untouched, and the reverse.
                AnalyticsApplication.setNonFollowersSet(new HashSet<>(nonFollowers.keySet()));
                AnalyticsApplication.setNonFollowersCount(nonFollowers.size());
                AnalyticsApplication.setMyFans(fans);
                AnalyticsApplication.setFansSet(new HashSet<>(fans.keySet()));
                AnalyticsApplication.setFansCount(fans.size());
                AnalyticsApplication.setMyMutual(mutual);
                AnalyticsApplication.setMutualSet(new HashSet<>(mutual.keySet()));
                return true;
            } catch (TwitterException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded) {
                showCounts();
            } else {
                AnalyticsApplication.showShortToast(ActivityHome.this, getString(R.string.something_wrong));
            }
        }
    }
}
