/*
 * Shows the signed-in user's fans as a searchable list and lets a row tap follow that person back
 * through Twitter4J, while loading interstitial and banner ads under a time throttle. The fan ids
 * in fansSet are looked up in myFans, and the result is copied into two lists: mUsersSpare holds
 * every fan, and mUsers is the filtered view that backs the adapter. The verified checkbox and the
 * search box both rebuild mUsers from mUsersSpare. A row tap stores the row in mCurrentUser and
 * starts an UnfollowUser task. After the call, that task removes the user from both lists on the
 * UI thread and writes the updated maps and fan count back to AnalyticsApplication.
 */
package drarotro.follow.unfollow.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.CheckNetwork;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.UnfollowCommons;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.adapter.AdapterListFans;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.util.MyLog;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class FragmentFns extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key in the "default" shared preferences that holds the epoch seconds of the last
     * interstitial shown; adRefresh reads only this key when deciding whether to show another ad.
     */
    private static final String PREF_AD_TIME = "PrefAdsTime";

    CheckBox isHideVerified;
    SearchView searchView;

    InterstitialAd mInterstitialAd;
    View.OnClickListener onRemoveListener, onOpenProfileListener;
    /**
     * Ids of the fans to list, taken from AnalyticsApplication; the order in which this set
     * iterates gives the order of the rows.
     */
    Set<String> fansSet;
    /**
     * Set by a failed UnfollowUser when the error text says a follow request is already pending,
     * and cleared in onPreExecute before each run.
     */
    boolean alread_requested = false;

    private AdView mAdView;
    /**
     * Fan summaries keyed by the user id as a string; UnfollowUser removes an entry after a
     * successful follow and saves the map back to AnalyticsApplication.
     */
    private Map<String, InstagramUserSummary> myFans;
    /**
     * Used as a set of followed ids, with each key mapped to itself; UnfollowUser adds the pk of
     * each newly followed user.
     */
    private Map<Long, Long> myFollowingAll;
    TextView tvEmpty1;

    public FragmentFns() {
    }

    Handler handler;
    List<Picture> mPictures;
    private SwipeRefreshLayout swipeView;
    private Thread mThread;
    private ProgressDialog pDialog;
    CardView wheel;
    LinearLayout adContainer;
    private View viewMass;
    private View viewAd;

    /**
     * Puts the token in the fragment arguments under the key AUTH_TOKEN.
     */
    public static Fragment newInstance(String token) {
        Fragment fragment = new FragmentFns();
        Bundle args = new Bundle();
        args.putString("AUTH_TOKEN", token);
        fragment.setArguments(args);
        return fragment;
    }

    private InstagramUserSummary mCurrentUser;
    /**
     * The rows currently shown, filtered by search and the verified checkbox; this list object is
     * the one the adapter holds.
     */
    private ArrayList<InstagramUserSummary> mUsers;
    private ArrayList<InstagramUserSummary> mUsersSearch;
    /**
     * Every fan loaded from fansSet, kept so that the filters can rebuild mUsers from it.
     */
    private ArrayList<InstagramUserSummary> mUsersSpare;
    private AdapterListFans mAdapter;

    private RecyclerView mListView;
    private View pBar;
    private ArrayList<String> selected_ids;

    String mAuthToken;
    Button _unfollowAllButton, _cancelUnfollowButton;
    private MyPreferences mPrefs;
    EditText mText;
    TextView tvEmpty;
    Long myuserid;
    private Context mContext;
    boolean refreshToggle;
    private Tracker mTracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        AppBrain.init(mContext);
        mPrefs = MyPreferences.getInstance(mContext);
        // The interstitial is created and loaded only when neither ads flag is set;
        // showInterstitial depends on that load having happened.
        if (!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {
            initStartApp(mContext);
        }
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getResources().getString(R.string.wait));
        // On first use, the last ad time is backdated by one gap so that an ad is allowed at once.
        // For example, with now = 5000 s and the default gap of 100, the stored value is 4900.
        if (mPrefs.getLastAdTime().equals("")) {
            Long tsLong = System.currentTimeMillis() / 1000;
            int timeGap = 100;
            try {
                // Reads the gap from the remote setting "ad_frequency_seconds"; a missing or
                // non-numeric value keeps 100.
                timeGap = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
            } catch (Exception ignored) {
            }
            mPrefs.setLastAdTime(String.valueOf(tsLong - timeGap));
        }
        AppBrain.init(mContext);
        refreshToggle = true;
        // These empty maps are replaced by the application's maps in createListeners, which
        // onCreateView calls.
        selected_ids = new ArrayList<>();
        myFollowingAll = new HashMap<>();
        myFans = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its lists across rotation, which is why onCreateView creates
        // the lists only when they are null and mRunnableSetData empties them before filling them
        // again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    boolean isUnfollowed = false;

    /**
     * The id is passed to the task, but doInBackground acts on the user the task captured from
     * mCurrentUser, so mCurrentUser must already point to the tapped row.
     */
    public void unfollowAPI(long userId) throws IOException {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            new UnfollowUser().execute(userId);
        } else {
            AnalyticsApplication.getInstance().showNoInternetToast(mContext);
        }
    }

    /**
     * Attaches a new adapter for a non-empty list. When the list is empty, it shows the no-fans
     * text instead and makes that text open the store page when tapped.
     */
    private void setData() {
        // pBar and wheel look up the same view id, so hiding it here also hides the wheel.
        pBar.setVisibility(View.GONE);
        if (mUsers != null && mUsers.size() > 0) {
            // Attach a new adapter holding the loaded users to the list.
            mAdapter = new AdapterListFans(this.mContext, mUsers, onRemoveListener, onOpenProfileListener);
            mListView.setAdapter(mAdapter);
            tvEmpty.setVisibility(View.GONE);
            tvEmpty1.setVisibility(View.GONE);
        } else {
            tvEmpty.setText(getString(R.string.no_fans_text));
            tvEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionRateUs();
                }
            });
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty1.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the logged-in user's pk when available; any exception, such as no logged-in user, falls
     * back to the id stored in preferences.
     */
    public void getSelf() {
        try {
            myuserid = AnalyticsApplication.getInstance().getLogged_in_user().pk;
        } catch (Exception e) {
            myuserid = mPrefs.getUserId();
        }
    }

    public void showWheel() {
        wheel.setVisibility(View.VISIBLE);
    }

    public void hideWheel() {
        wheel.setVisibility(View.GONE);
    }

    /**
     * Checks connectivity and shows a toast when there is none; unfollowAPI repeats the check.
     * Exceptions from starting the task are only printed.
     */
    private void unFollowUser(int index) {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            try {
                unfollowAPI(mUsers.get(index).pk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.c_action_fragment, container, false);
        mAdView = rootView.findViewById(R.id.adView);

        viewMass = rootView.findViewById(R.id.mass_unfollow_layout);
        viewAd = rootView.findViewById(R.id.ad_layout);
        wheel = rootView.findViewById(R.id.pBar);
        isHideVerified = rootView.findViewById(R.id.isVerifiedShow);
        isHideVerified.setVisibility(View.VISIBLE);

        searchView = rootView.findViewById(R.id.searchText);
        searchView.setVisibility(View.VISIBLE);

        getSelf();
        // Starts mRunnableSetData on a new thread, which posts its work to the UI thread. Because
        // this method runs on the UI thread, setData runs only after onCreateView returns, when
        // pBar and the row listeners have been set.
        createListeners();
        _unfollowAllButton = rootView.findViewById(R.id.btn_unfollow);
        _cancelUnfollowButton = rootView.findViewById(R.id.btn_cancel);
        tvEmpty = rootView.findViewById(R.id.no_users_test);
        tvEmpty1 = rootView.findViewById(R.id.no_users_test1);

        // Only hides the mass-action layout; no follow or unfollow request is made here.
        _unfollowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMass.setVisibility(View.GONE);
            }
        });
        _cancelUnfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectionMid();
            }
        });

        mListView = rootView.findViewById(R.id.listUser);
        mListView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(layoutManager);
        // A retained fragment may already hold filled lists, so they are created only when
        // missing.
        if (mUsers == null) {
            mUsers = new ArrayList<>();
        }
        if (mUsersSpare == null) {
            mUsersSpare = new ArrayList<>();
        }

        mAdapter = new AdapterListFans(this.mContext, mUsers, onRemoveListener, onOpenProfileListener);
        mListView.setAdapter(mAdapter);

        pBar = rootView.findViewById(R.id.pBar);

        // Sets the title on the activity and its action bar; a host without an action bar, or one
        // that is not ActivityNonFollowers, throws and is ignored.
        try {
            getActivity().setTitle(getResources().getString(R.string.fans));
            ((ActivityNonFollowers) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fans));

        } catch (Exception e) {
        }


        onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The row index is read from the tag stored under R.string.app_name and refers
                    // to a position in mUsers, the filtered list. The list must not have changed
                    // since the row was bound.
                    int index = Integer.valueOf(view.getTag(R.string.app_name).toString());
                    // UnfollowUser keeps mCurrentUser as its user when it is made, so this must be
                    // set before the task is made.
                    mCurrentUser = mUsers.get(index);
                    selected_ids.add(String.valueOf(mUsers.get(index).pk));
                    unFollowUser(index);
                } catch (Exception e) {
                    try {
                        Crashlytics.log(e.getMessage());
                    } catch (Exception ignored) {
                    }
                }
            }
        };

        onOpenProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same index lookup as above, but without a catch, so a bad tag throws here.
                int index = Integer.valueOf(view.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(index);
                UnfollowCommons.openInstagram(mCurrentUser.username, getActivity());
            }
        };

        // Casts mContext to ActivityNonFollowers, so this fragment must be hosted by that
        // activity.
        mTracker = ((AnalyticsApplication) ((ActivityNonFollowers) mContext).getApplication()).getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Fans Page v2");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .set("UsersPage", "Users Page")
                .build());
        MyLog.e("isAdsDisabled", String.valueOf(mPrefs.getIsAdsDisabled()));

        // The banner loads when both ads flags are clear and the remote "isAdsEnabled" setting is
        // absent or "true". If reading the settings throws, the banner still loads.
        if (!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled())
            try {
                if (AppBrain.getSettings().get("isAdsEnabled") == null
                        || "true".equals(AppBrain.getSettings().get("isAdsEnabled"))) {
                    initAds();
                }
            } catch (Exception e) {
                initAds();
            }
        // Hides the ad container when either flag is set, including when the banner was never
        // loaded.
        if (mPrefs.getIsOnlyAdsDisabled() || mPrefs.getIsAdsDisabled()) {
            viewAd.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void initAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("601AD9DDB3705FB49017290EAE8E3E6A")
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Returns the remote AppBrain setting for the key, or the default when that setting is null or
     * reading it throws.
     */
    private String returnFromAppbrain(String key, String defaultVal) {
        try {
            if (AppBrain.getSettings().get(key) != null) {
                return AppBrain.getSettings().get(key);
            } else {
                return defaultVal;
            }
        } catch (Exception e) {
            return defaultVal;
        }
    }


    private void createListeners() {
        // These maps come from AnalyticsApplication, and UnfollowUser stores the edited versions
        // back through the matching setters.
        myFollowingAll = AnalyticsApplication.getInstance().getMyFollowingAll();
        myFans = AnalyticsApplication.getInstance().getMyFans();
        fansSet = AnalyticsApplication.getInstance().getFansSet();

        mThread = new Thread(new mRunnableSetData());
        mThread.start();
        hideVerifiedListeners();
        searchViewInitAndListen();
    }

    /**
     * Rebuilds mUsers from the full list only: checked keeps unverified users, and unchecked
     * restores all of them. A search query typed earlier therefore no longer narrows the rows
     * after a toggle.
     */
    private void hideVerifiedListeners() {
        isHideVerified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mUsersSpare != null) {
                    if (mUsers == null) {
                        mUsers = new ArrayList<>();
                    }
                    // mUsers is cleared and filled in place instead of being replaced, because the
                    // adapter holds this same list object.
                    mUsers.clear();
                    if (isChecked) {
                        for (int i = 0; i < mUsersSpare.size(); i++) {
                            if (!mUsersSpare.get(i).is_verified) {
                                mUsers.add(mUsersSpare.get(i));
                            }
                        }
                    } else {
                        for (int i = 0; i < mUsersSpare.size(); i++) {
                            mUsers.add(mUsersSpare.get(i));
                        }
                    }
                    if (mUsers.size() > 0) {
                        tvEmpty.setVisibility(View.GONE);
                    } else {
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The submit and change handlers share the same logic. Each keeps the users whose username or
     * full name contains the query, ignoring case, and then drops verified users if the checkbox
     * is set. For example, the query "ann" matches the username "JoAnna". Returning false leaves
     * the SearchView's default handling in place.
     */
    private void searchViewInitAndListen() {
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mUsersSpare != null) {
                    // mUsersSearch is a new list of matches on every call; only mUsers is reused,
                    // so that the adapter sees the change.
                    mUsersSearch = new ArrayList<>();
                    for (int i = 0; i < mUsersSpare.size(); i++) {
                        if (mUsersSpare.get(i).username.toLowerCase().contains(query.toLowerCase())
                                || mUsersSpare.get(i).full_name.toLowerCase().contains(query.toLowerCase())) {
                            mUsersSearch.add(mUsersSpare.get(i));
                        }
                    }
                    if (mUsers == null) {
                        mUsers = new ArrayList<>();
                    }
                    mUsers.clear();
                    for (int i = 0; i < mUsersSearch.size(); i++) {

                        if (isHideVerified.isChecked()) {
                            if (!mUsersSearch.get(i).is_verified) {
                                mUsers.add(mUsersSearch.get(i));
                            }
                        } else {
                            mUsers.add(mUsersSearch.get(i));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (mUsersSpare != null) {
                    mUsersSearch = new ArrayList<>();
                    for (int i = 0; i < mUsersSpare.size(); i++) {
                        if (mUsersSpare.get(i).username.toLowerCase().contains(query.toLowerCase())
                                || mUsersSpare.get(i).full_name.toLowerCase().contains(query.toLowerCase())) {
                            mUsersSearch.add(mUsersSpare.get(i));
                        }
                    }
                    if (mUsers == null) {
                        mUsers = new ArrayList<>();
                    }
                    mUsers.clear();
                    for (int i = 0; i < mUsersSearch.size(); i++) {
                        if (isHideVerified.isChecked()) {
                            if (!mUsersSearch.get(i).is_verified) {
                                mUsers.add(mUsersSearch.get(i));
                            }
                        } else {
                            mUsers.add(mUsersSearch.get(i));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

    }

    private int getPosition(String value) {
        for (int i = 0; i < mUsers.size(); i++) {
            if (value.equals(mUsers.get(i).pk)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Clears the selection and refreshes the list. An empty list shows the no-followers text,
     * which links to the store page. When ads are allowed, it may also show a throttled
     * interstitial.
     */
    private void clearSelection() {
        selected_ids.clear();
        pBar.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        if (mUsers.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty1.setVisibility(View.GONE);

            tvEmpty.setText(getResources().getString(R.string.no_followers_text));
            tvEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionRateUs();
                }
            });
        } else {
            tvEmpty.setVisibility(View.GONE);
            tvEmpty1.setVisibility(View.GONE);
        }
        if (!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {
            adRefresh();
        }
    }

    /**
     * Appends the user to both the full list and the shown list without notifying the adapter, so
     * the caller must attach or refresh the adapter afterwards. A null user, such as an id missing
     * from myFans, is added as it is.
     */
    public void addNonFollower(InstagramUserSummary user) {
        if (mUsers == null) {
            mUsers = new ArrayList<>();
        }
        if (mUsersSpare == null) {
            mUsersSpare = new ArrayList<>();
        }
        mUsersSpare.add(user);
        mUsers.add(user);
    }

    /**
     * Empties both lists and refreshes the adapter if there is one. It relies on mUsersSpare
     * existing whenever mUsers does, as onCreateView and addNonFollower create them together.
     */
    public void removeAllChild() {
        if (mUsers != null) {
            mUsers.clear();
            mUsersSpare.clear();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Despite the class name, this task follows the user through createFriendship, looked up by
     * the username of the row tapped, which the task keeps when it is made: mCurrentUser moves on
     * with the next tap.
     */
    private class UnfollowUser extends AsyncTask<Long, Void, String> {
        private final InstagramUserSummary user = mCurrentUser;

        @Override
        protected String doInBackground(Long... id) {
            // Runs off the UI thread. A successful createFriendship sets isUnfollowed, which
            // onPostExecute uses to choose the success path.
            try {
                Twitter twitter = createService();
                twitter.createFriendship(user.username);
                isUnfollowed = true;

                // The shared state changes only while rows remain. The list removal runs first and
                // waits on the UI thread, so the adapter never reads the lists while they are
                // being changed.
                if (mUsers.size() > 0) {
                    removeFromLists(user);
                    myFans.remove(String.valueOf(user.pk));
                    fansSet.remove(String.valueOf(user.pk));
                    // Records the user as followed and drops them from both fan collections, so
                    // that other screens reading AnalyticsApplication see the change.
                    myFollowingAll.put(user.pk, user.pk);

                    // The fan count goes down by one for each successful follow; for example, 12
                    // becomes 11.
                    long count = AnalyticsApplication.getInstance().getFansCount() - 1;

                    AnalyticsApplication.getInstance().setMyFans(myFans);
                    AnalyticsApplication.getInstance().setFansSet(fansSet);
                    AnalyticsApplication.getInstance().setMyFollowingAll(myFollowingAll);
                    AnalyticsApplication.getInstance().setFansCount(count);
                }
            } catch (final TwitterException twe) {
                ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            giveAlert(twe.getErrorMessage());
                        } catch (Exception f) {
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // A pending-request error is recognised only by this text inside the exception
                // message.
                if (e.getMessage() != null && e.getMessage().contains("You've already requested to follow")) {
                    alread_requested = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread once the call is done. Success shows a toast with the user's
            // full name and may trigger a throttled interstitial. Either way, the wheel is hidden.
            if (isUnfollowed) {
                mAdapter.notifyDataSetChanged();
                AnalyticsApplication.getInstance().showShortToast(mContext, getString(R.string.followed_action) + user.full_name);
                if (!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {
                    adRefresh();
                }
            } else {
                if (alread_requested) {
                    AnalyticsApplication.getInstance().showShortToast(mContext, getString(R.string.already_req));
                } else {
                    AnalyticsApplication.getInstance().showShortToast(mContext, getString(R.string.something_wrong));
                }
            }
            hideWheel();
        }

        @Override
        protected void onPreExecute() {
            // Clears both outcome flags before each run, because they are fragment fields that
            // every task shares.
            isUnfollowed = false;
            alread_requested = false;
            showWheel();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Takes the user off the shown and full lists on the UI thread, where the list reads them, and
     * waits for it.
     */
    private void removeFromLists(final InstagramUserSummary user) {
        // Blocks the background thread until the UI thread has removed the user and refreshed the
        // adapter. Removal uses equals, so the same user object is removed from both lists.
        UnfollowCommons.runOnUiThreadAndWait((ActivityNonFollowers) mContext, new Runnable() {
            @Override
            public void run() {
                mUsers.remove(user);
                mUsersSpare.remove(user);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Dismisses the dialog only if it exists and is showing, so it is safe to call more than once.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Interrupts the loader thread before detaching. If mThread is null or anything throws, the
     * catch still dismisses the dialog and calls super, which Android requires.
     */
    @Override
    public void onDetach() {
        try {
            // Interrupting the thread does not cancel a runnable it has already posted to the UI
            // thread.
            mThread.interrupt();
            dismissProgressDialog();
            super.onDetach();
        } catch (Exception e) {
            dismissProgressDialog();
            super.onDetach();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            mThread.interrupt();
            dismissProgressDialog();
            super.onDestroyView();
        } catch (Exception e) {
            dismissProgressDialog();
            super.onDestroyView();
        }
    }

    /**
     * Opens this app's store listing through a market URI built from the package name.
     */
    private void actionRateUs() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // After one second, shows the refresh spinner and sends message 0 to the handler.
        swipeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeView.setRefreshing(true);
                handler.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * Builds the list from fansSet by looking up each id in myFans, on the UI thread, because the
     * lists back the list's adapter and setData touches views. A retained fragment keeps the lists
     * through a rotation, so they are emptied first.
     */
    class mRunnableSetData implements Runnable {

        @Override
        public void run() {
            // When fansSet is null, nothing is posted, so the list stays empty and the wheel stays
            // visible.
            if (fansSet != null) {
                ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeAllChild();
                        for (String userId :
                                fansSet) {
                            MyLog.e("Map A size:" + myFans.size());
                            addNonFollower(myFans.get(userId));
                        }
                        setData();
                    }
                });
            }
        }
    }

    /**
     * Builds a new Twitter client on each call, using the consumer key and secret from string
     * resources and the access token pair from preferences.
     */
    public Twitter createService() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
        cb.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
        String token = mPrefs.getAccessToken();
        String secret = mPrefs.getSecretAccessToken();
        AccessToken accessToken = new AccessToken(token, secret);
        TwitterFactory tf = new TwitterFactory(cb.build());
        return tf.getInstance(accessToken);
    }

    /**
     * Shows an interstitial only when more than the gap has passed since the time stored under
     * PREF_AD_TIME. For example, with last = 1000 and gap = 60, now = 1061 shows an ad, but 1060
     * does not. When nothing is stored, the default "1" lets the first check pass.
     */
    private void adRefresh() {
        Long tsLong = System.currentTimeMillis() / 1000;
        Long tsCompare = Long.parseLong(getLastAdTime());
        int timeGap = 60;
        try {
            // The gap falls back to 60 here when the remote setting is missing or not a number.
            timeGap = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
        } catch (Exception ignored) {
        }
        if (tsLong.compareTo(tsCompare + timeGap) > 0) {
            showInterstitial(mContext);
            // Stores the current epoch seconds, which starts a new gap.
            setLastAdTime(mContext, String.valueOf(System.currentTimeMillis() / 1000));
        }
    }

    /**
     * Reads and writes the last ad time as a string of epoch seconds in the "default" preferences;
     * the static setter needs only a Context.
     */
    public String getLastAdTime() {
        return mContext.getSharedPreferences("default", Context.MODE_PRIVATE).getString(PREF_AD_TIME, "1");
    }

    public static void setLastAdTime(Context context, String time) {
        context.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString(PREF_AD_TIME, time).apply();
    }

    /**
     * Creates and loads the interstitial, using the remote "ad_unit_int" setting if present or the
     * resource id otherwise. The ad is shown as soon as it loads, and the time is recorded through
     * mPrefs.
     */
    private void interstitialUtil() {
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(returnFromAppbrain("ad_unit_int", getResources().getString(R.string.interstitial_ad_unit_id)));

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("BFFE52DD6BC0D56F20D32267D2E876D3")
                .build();

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    String time = (System.currentTimeMillis() / 1000) + "";
                    mPrefs.setLastAdTime(time);
                    mInterstitialAd.show();
                }
            }
        });
    }


    private void initStartApp(Context context) {
        interstitialUtil();
    }

    /**
     * Shows mInterstitialAd, which exists only when onAttach found ads enabled; adRefresh calls
     * this method under the same two flags.
     */
    public void showInterstitial(Context context) {
        mInterstitialAd.show();
    }

    /**
     * Shows the error in an alert. On API 21 and above it uses the Material alert theme. Web URLs
     * in the text become tappable links, and the OK button only closes the dialog.
     */
    public void giveAlert(String errorMessage) {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(mContext);
        }
        final SpannableString s = new SpannableString(errorMessage); // msg should have url to enable clicking
        TextView tvMessage = new TextView(mContext);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tvMessage.setText(s);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance()); // without LinkMovementMethod, link can not click
        tvMessage.setTextColor(getResources().getColor(R.color.white));
        alertDialogBuilder
                .setTitle(getResources().getString(R.string.warning_strict_title))
                .setView(tvMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Restores every loaded fan to the shown list, clears the selection and hides the mass-action
     * layout. An empty result shows the no-fans text, which links to the store page.
     */
    private void clearSelectionMid() {
        MyLog.e("ClearMid", mUsers.size() + "--");
        if (mUsers == null) {
            mUsers = new ArrayList<>();
        }
        mUsers.clear();
        mAdapter.notifyDataSetChanged();
        // Refilling mUsers in place, instead of assigning a new list, keeps the adapter pointed at
        // the same list object.
        mUsers.addAll(mUsersSpare);
        mAdapter.notifyDataSetChanged();
        selected_ids.clear();
        viewMass.setVisibility(View.GONE);
        if (mUsers.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty1.setVisibility(View.GONE);

            tvEmpty.setText(getString(R.string.no_fans_text));
            tvEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionRateUs();
                }
            });
        } else {
            tvEmpty.setVisibility(View.GONE);
            tvEmpty1.setVisibility(View.GONE);
        }
        // Shows the ad container whenever getIsAdsDisabled is false; the only-ads flag is not
        // checked here.
        if (!mPrefs.getIsAdsDisabled()) {
            viewAd.setVisibility(View.VISIBLE);
        }
    }
}
