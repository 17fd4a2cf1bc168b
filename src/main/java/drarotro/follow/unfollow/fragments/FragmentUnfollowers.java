/*
 * Shows the signed-in account's non-followers in a list and lets the user unfollow one by tapping
 * it, or many in a mass run limited by a quota. Rows can also be whitelisted by swiping, filtered
 * by a search box, and filtered by a hide-verified checkbox. A background thread posts to the UI
 * thread to fill mUsersSpare (every shown candidate) and mUsers (the filtered rows that back the
 * adapter) from collections held by AnalyticsApplication. Each unfollow runs an UnfollowUser task
 * that calls destroyFriendship through twitter4j, then drops the user from both lists and from the
 * shared collections. The mass quota and its reset time are stored per screen_name in
 * MyPreferences; when the quota reaches "0", a countdown runs on the button until the reset time.
 */
package drarotro.follow.unfollow.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.CheckNetwork;
import drarotro.follow.unfollow.Pojo.WhiteList;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.SwipeController;
import drarotro.follow.unfollow.SwipeControllerActions;
import drarotro.follow.unfollow.TwitterMainActivity;
import drarotro.follow.unfollow.UnfollowCommons;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.adapter.AdapterList;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.util.MyLog;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class FragmentUnfollowers extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {
    /**
     * Set in onAttach. It is cast to ActivityNonFollowers throughout, so the host must be that
     * activity or the casts throw ClassCastException.
     */
    private Context mContext;
    /**
     * The row last tapped for unfollow or for opening a profile; UnfollowUser copies it when the
     * task is constructed.
     */
    private InstagramUserSummary mCurrentUser;
    /**
     * mUsers is the filtered list the adapter shows; mUsersSpare holds every loaded
     * non-whitelisted non-follower and is the source for the search and checkbox filters;
     * mUsersSearch holds the latest search matches.
     */
    private ArrayList<InstagramUserSummary> mUsers, mUsersSearch, mUsersSpare;
    /**
     * Shared collections from AnalyticsApplication: following keyed by Long pk, and non-followers
     * keyed by pk as a String. Unfollows remove entries from them and write them back.
     */
    private Map<Long, Long> myFollowingAll;
    private Map<String, InstagramUserSummary> myNonFollowers;
    /**
     * The pk strings used to order the load in mRunnableSetData; null sends the user back to
     * TwitterMainActivity as logged out.
     */
    Set<String> nonFollowersSet;
    /**
     * Gets a pk string for each single-row tap; the shown code only adds to it.
     */
    private ArrayList<String> selected_ids;
    /**
     * Whitelisted users, read from myList; isNotWhiteList compares against it by pk.
     */
    List<InstagramUserSummary> list;
    private ProgressDialog pDialog;
    private MyPreferences mPrefs;
    CardView wheel;
    TextView tvEmpty, tvEmpty1;
    LinearLayout adContainer, whiteListHint;
    CheckBox isHideVerified;
    ImageView whiteListHintClose;
    SearchView searchView;
    private SwipeRefreshLayout swipeView;
    Button _unfollowAllButton, _cancelUnfollowButton;
    WhiteList myList;
    private RecyclerView mListView;
    private AdapterList mAdapter;
    /**
     * pBar and wheel are found by the same id, R.id.pBar.
     */
    private View  pBar, viewMass,viewAd;
    Handler handler;
    View.OnClickListener onRemoveListener;
    View.OnClickListener onOpenProfileListener;
    /**
     * isUnfollowed is shared by every UnfollowUser task; it is set in doInBackground and read in
     * onPostExecute.
     */
    boolean refreshToggle, isUnfollowed = false;
    SwipeController swipeController = null;
    /**
     * Remaining mass unfollows as a decimal string; "0" means the quota is used up and the
     * countdown is shown.
     */
    String remaining_users;
    InterstitialAd mInterstitialAd;
    private Tracker mTracker;
    /**
     * True stops mass tasks that are already queued. It is checked when each task runs, not when
     * it is queued.
     */
    boolean isCancel = true;
    /**
     * Added to the current time to set the quota reset time after each mass unfollow.
     */
    Long millis20Min = 1200000L;
    /**
     * Boxed Integers, compared with equals against the boxed AsyncTask params.
     */
    Integer MODE_MASS_UNFOLLOW = 1;
    Integer MODE_NORMAL_UNFOLLOW = 0;
    String screen_name = "";
    private AdView mAdView;
    /**
     * Key for the last interstitial time, in seconds, kept in the "default" SharedPreferences file
     * used by getLastAdTime and setLastAdTime.
     */
    private static final String PREF_AD_TIME = "PrefAdsTime";
    private Thread mThread;

    /**
     * Stores the token in the arguments bundle under "AUTH_TOKEN".
     */
    public static Fragment newInstance(String authToken) {
        Fragment myFragment = new FragmentUnfollowers();

        Bundle args = new Bundle();
        args.putString("AUTH_TOKEN", authToken);
        myFragment.setArguments(args);

        return myFragment;
    }


    /**
     * Runs before onCreateView, so mPrefs, pDialog and the maps exist when the view is built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        AppBrain.init(mContext);
        this.mPrefs = MyPreferences.getInstance(context);
        // The interstitial is loaded only when neither ad-disable flag is set. interstitialUtil
        // shows it as soon as it loads.
        if(!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) initStartApp(context);
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getResources().getString(R.string.wait));

        // Seeds the last ad time as now minus the frequency, both in seconds, so the first ad is
        // already due. For example, now 5000 and frequency 100 stores "4900".
        if(MyPreferences.getLastAdTime().equals("")) {
            int frequency = 100;
            try {
                // A missing or non-numeric setting makes parseInt throw, which keeps the default
                // of 100.
                frequency = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
            } catch (Exception e) {
            }
            Long time = Long.valueOf(System.currentTimeMillis() / 1000) - frequency;
            String str = time.toString();
            MyPreferences.setLastAdTime(str);
        }

        AppBrain.init(mContext);
        refreshToggle = true;
        selected_ids = new ArrayList<String>();
        myFollowingAll = new HashMap<>();
        myNonFollowers = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its lists and maps across configuration changes. This is why
        // the loader empties the lists before refilling them.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    /**
     * Each call queues a new AsyncTask. execute runs tasks one after another on a single
     * background thread, so the tasks of a mass run finish in the order they were queued.
     */
    public void unfollowAPI(int i, int iF) throws IOException {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            new UnfollowUser().execute(i, iF);
        } else {
            AnalyticsApplication.showNoInternetToast(mContext);
        }
    }

    /**
     * Builds a fresh adapter over mUsers with the listeners that exist at this time. An empty list
     * instead shows the empty-state text, which opens the store page when tapped, and hides the
     * mass unfollow bar.
     */
    private void setData() {
        MyLog.e("setData");
        pBar.setVisibility(View.GONE);
        if (mUsers != null && mUsers.size() > 0) {
            mAdapter = new AdapterList(mContext, mUsers,
                    onRemoveListener, onOpenProfileListener);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            tvEmpty.setVisibility(View.GONE);
            tvEmpty1.setVisibility(View.GONE);
        } else {
            tvEmpty.setText(getResources().getString(R.string.no_followers_text));
            tvEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionRateUs();
                }
            });
            viewMass.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty1.setVisibility(View.GONE);
        }
    }

    public void showWheel() {
        wheel.setVisibility(View.VISIBLE);
    }

    public void hideWheel() {
        wheel.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.c_action_fragment, container, false);
        mAdView = (AdView) rootView.findViewById(R.id.adView);
        viewMass = rootView.findViewById(R.id.mass_unfollow_layout);
        viewAd = rootView.findViewById(R.id.ad_layout);
        wheel = (CardView) rootView.findViewById(R.id.pBar);
        isHideVerified = (CheckBox) rootView.findViewById(R.id.isVerifiedShow);
        isHideVerified.setVisibility(View.VISIBLE);
        whiteListHint = (LinearLayout) rootView.findViewById(R.id.whitelistHint);
        whiteListHintClose = (ImageView) rootView.findViewById(R.id.whilelisthint_close);

        _unfollowAllButton = (Button) rootView.findViewById(R.id.btn_unfollow);
        _cancelUnfollowButton = (Button) rootView.findViewById(R.id.btn_cancel);
        tvEmpty = (TextView) rootView.findViewById(R.id.no_users_test);
        tvEmpty1 = (TextView) rootView.findViewById(R.id.no_users_test1);
        searchView = (SearchView) rootView.findViewById(R.id.searchText);
        searchView.setVisibility(View.VISIBLE);

        // If reading the stored user name fails, screen_name keeps its initial value and the quota
        // is read under that key.
        try {
            screen_name = mPrefs.getUserName();
        } catch (Exception e) {
        }
        // setTimerDefault resets the quota when the stored reset time has already passed, before
        // the check below decides whether to start the countdown.
        remaining_users = mPrefs.getRemainingMassUnfollow(screen_name);
        setTimerDefault(mPrefs.getRemainingMassUnfollowTime(screen_name));
        viewMass.setVisibility(View.VISIBLE);

        getSelf();
        initWhiteList();
        createListeners();
        whiteListHint();
        // The quota is still exhausted and the reset time lies ahead, so the countdown is started
        // on the unfollow-all button.
        if (remaining_users.equals("0")) setTimer(mPrefs.getRemainingMassUnfollowTime(screen_name));

        _cancelUnfollowButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));

        _unfollowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues min(rows, quota) tasks, each aimed at index 0. Every task removes its
                // user through removeFromLists before the next one runs, so index 0 is always the
                // next user. For example, 30 rows and a quota of "50" queue 30 tasks.
                if (!remaining_users.equals("0")) {
                    // Lets the queued tasks proceed; the cancel button sets the flag back to true.
                    isCancel = false;
                    for (int i = 0; i < Math.min(mUsers.size(), Integer.parseInt(remaining_users)); i++) {
                        unFollowUser(0, MODE_MASS_UNFOLLOW);
                    }
                    _cancelUnfollowButton.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    giveAlert();
                    _cancelUnfollowButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                }
            }
        });

        _cancelUnfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while a run is active and the button is not showing the
                // quota-exhausted warning. Tasks already queued still run, but each one sees
                // isCancel and skips its unfollow. The dialog is only shown for 1.5 seconds.
                if (!_cancelUnfollowButton.getText().equals(getResources().getString(R.string.warning_mass_unfollow)) && !isCancel) {
                    _cancelUnfollowButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    isCancel = true;
                    final ProgressDialog pd = new ProgressDialog(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    pd.setMessage(getResources().getString(R.string.cancelling));
                    pd.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                        }
                    }, 1500);
                }
            }
        });


        mListView = (RecyclerView) rootView.findViewById(R.id.listUser);
        mListView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(mLayoutManager);
        // The retained instance may already hold lists from before a rotation, so they are created
        // only when null.
        if (mUsers == null) mUsers = new ArrayList<InstagramUserSummary>();
        if (mUsersSpare == null) mUsersSpare = new ArrayList<InstagramUserSummary>();
        // The listeners are assigned further down, so this adapter gets their values as they stand
        // now. setData later builds a new adapter with the assigned listeners.
        mAdapter = new AdapterList(mContext, mUsers,
                onRemoveListener, onOpenProfileListener);
        mListView.setAdapter(mAdapter);

        // A right swipe saves the user to the stored whitelist, then removes the row from both
        // lists. This keeps the user out of later search and checkbox rebuilds.
        swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                Log.d("whitelist position:", String.valueOf(position));
                try {
                    addWhiteList(mUsers.get(position));
                } catch (Exception e) {
                    try {
                        AnalyticsApplication.showShortToast(mContext, getResources().getString(R.string.something_wrong));
                    } catch (Exception ex) {
                    }
                }
                AnalyticsApplication.showShortToast(mContext, getResources().getString(R.string.whitelisted) + mUsers.get(position).full_name);
                InstagramUserSummary whitelisted = mUsers.remove(position);
                mUsersSpare.remove(whitelisted);
                mAdapter.notifyDataSetChanged();
            }

        });

        // ItemTouchHelper feeds swipe gestures to swipeController. The decoration calls its onDraw
        // on every list redraw so the swipe buttons are painted.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(mListView);

        mListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });

        pBar = rootView.findViewById(R.id.pBar);

        if (!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {
            try {
                // Ads load when the remote setting is absent or exactly "true". If reading the
                // settings throws, ads load anyway.
                if (AppBrain.getSettings().get("isAdsEnabled") == null || "true".equals(AppBrain.getSettings().get("isAdsEnabled")))
                    initAds();
            } catch (Exception e) {
                initAds();
            }
        }

        // Hides the ad area when either disable flag is set.
        if(mPrefs.getIsOnlyAdsDisabled() || mPrefs.getIsAdsDisabled()) viewAd.setVisibility(View.GONE);

        // Each row's position is stored as a tag under R.string.app_name. mCurrentUser is set
        // before the task is built, because UnfollowUser copies it in its field initializer. Any
        // failure, such as a stale position, is only logged to Crashlytics.
        onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = 0;
                try {
                    position = Integer.valueOf(view.getTag(R.string.app_name).toString());
                    mCurrentUser = mUsers.get(position);
                    selected_ids.add(String.valueOf(mUsers.get(position).pk));
                    unFollowUser(position, MODE_NORMAL_UNFOLLOW);
                } catch (Exception e) {
                    try {
                        Crashlytics.log(e.getMessage());
                    } catch (Exception ex) {
                    }
                }
            }
        };

        // Opens the tapped user's profile through UnfollowCommons, using the same position tag.
        onOpenProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = Integer.valueOf(view.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(position);
                UnfollowCommons.openInstagram(mCurrentUser.username,
                        getActivity());
            }
        };

        // Sends two screen-view hits to the app tracker held by the application object.
        mTracker = ((AnalyticsApplication) ((ActivityNonFollowers) mContext).getApplication()).getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Non Followers Page v2");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.ScreenViewBuilder().set("UsersPage", "Users Page").build());

        MyLog.e("isAdsDisabled", String.valueOf(mPrefs.getIsAdsDisabled()));
        return rootView;
    }

    /**
     * Called from onCreateView only when neither ad-disable flag is set and the remote switch
     * allows it.
     */
    private void initAds() {
        // Create ad request. Check logcat output for the hashed device ID to get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("601AD9DDB3705FB49017290EAE8E3E6A")
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * isFromMass selects the task mode. An IOException declared by unfollowAPI is only printed.
     */
    private void unFollowUser(int position, int isFromMass) {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            try {
                unfollowAPI(position, isFromMass);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * absTime is the stored reset time in epoch milliseconds. For example, a reset time of
     * 1,000,000 and a current time of 1,200,000 give a timer of -200,000, so the quota is restored
     * to the R.string.unfollow_mass_number value. Unlike setTimer, it never starts a countdown or
     * updates the button count.
     */
    private void setTimerDefault(Long absTime) {
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        MyLog.e("current timer:" + nowTime);
        MyLog.e("set  timer:" + absTime);
        Long timer = absTime - nowTime;
        MyLog.e("timer:" + timer);
        if (timer < 0) {
            MyLog.e("timer if:" + timer);
            mPrefs.setRemainingMassUnfollow(screen_name, getResources().getString(R.string.unfollow_mass_number));
            remaining_users = getResources().getString(R.string.unfollow_mass_number);
            _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.primary));
            _cancelUnfollowButton.setText(getResources().getString(R.string.cancel_mass_unfollow));
        }
    }

    /**
     * When the reset time has passed, the quota is restored and the count refreshed at once.
     * Otherwise a CountDownTimer ticks every second until the reset time, then does the same
     * restore in onFinish.
     */
    private void setTimer(Long absTime) {
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        MyLog.e("current timer:" + nowTime);
        MyLog.e("set  timer:" + absTime);
        Long timer = absTime - nowTime;
        MyLog.e("timer:" + timer);
        if (timer < 0) {
            MyLog.e("timer if:" + timer);
            mPrefs.setRemainingMassUnfollow(screen_name, getResources().getString(R.string.unfollow_mass_number));
            remaining_users = getResources().getString(R.string.unfollow_mass_number);
            _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.primary));
            _cancelUnfollowButton.setText(getResources().getString(R.string.cancel_mass_unfollow));
            updateMassNumber(mUsers);
        } else {
            new CountDownTimer(timer, 1000) {

                public void onTick(long millisUntilFinished) {

                    // Splits the remaining milliseconds into minutes and seconds. For example,
                    // 754,000 ms gives 754 % 60 = 34 seconds and 12 minutes, shown as "12:34".
                    // 65,000 ms gives "01:05".
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                    // Each branch pads a value below 10 with a leading 0.
                    if (seconds < 10 && minutes < 10)
                        _unfollowAllButton.setText(String.format("0%d:0%d", minutes, seconds));
                    else if (seconds < 10)
                        _unfollowAllButton.setText(String.format("%d:0%d", minutes, seconds));
                    else if (minutes < 10)
                        _unfollowAllButton.setText(String.format("0%d:%d", minutes, seconds));
                    else
                        _unfollowAllButton.setText(String.format("%d:%d", minutes, seconds));
                    // Ticks can fire after the fragment is detached, when getResources throws
                    // IllegalStateException, so these calls are guarded.
                    try {
                        _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                    }catch (Exception e){

                    }
                }

                // Each step has its own try so one failure does not skip the rest. If the first
                // write fails, the preferences are fetched again from mContext.
                public void onFinish() {
                    try {
                        mPrefs.setRemainingMassUnfollow(screen_name, getResources().getString(R.string.unfollow_mass_number));
                    }catch (Exception e){
                        try {
                            mPrefs = MyPreferences.getInstance(mContext);
                            mPrefs.setRemainingMassUnfollow(screen_name, getResources().getString(R.string.unfollow_mass_number));
                        }catch (Exception ee){

                        }
                    }
                    try {
                        remaining_users = getResources().getString(R.string.unfollow_mass_number);
                    }catch (Exception e){

                    }
                    try {
                        _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.primary));
                    }catch (Exception e){

                    }
                    try {
                        _cancelUnfollowButton.setText(getResources().getString(R.string.cancel_mass_unfollow));
                    }catch (Exception e){

                    }
                    try {
                        updateMassNumber(mUsers);
                    }catch (Exception e){

                    }
                }
            }.start();
        }
    }

    /**
     * The whitelist hint is always hidden.
     */
    private void whiteListHint() {
        whiteListHint.setVisibility(View.GONE);
    }

    /**
     * Loads the whitelist stored under the user's full name, or starts an empty one. list ends up
     * as the stored summaries or an empty list, never null.
     */
    private void initWhiteList() {


        myList = mPrefs.getWhiteList(mPrefs.getUserFullName());
        if (myList == null) {
            myList = new WhiteList();
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        if (myList.getiSummary() != null) list = myList.getiSummary();
    }

    /**
     * Appends without a duplicate check and saves the whole whitelist under the same key
     * initWhiteList reads.
     */
    private void addWhiteList(InstagramUserSummary user) {
        list.add(user);
        myList.setiSummary(list);
        mPrefs.setWhiteList(myList, mPrefs.getUserFullName());

    }

    /**
     * Takes the shared collections, then either redirects to login or starts the loader thread.
     * Either way it wires the checkbox and the search box.
     */
    private void createListeners() {
        myFollowingAll = AnalyticsApplication.getMyFollowingAll();
        myNonFollowers = AnalyticsApplication.getMyNonFollowers();
        nonFollowersSet = AnalyticsApplication.getNonFollowersSet();
        if (nonFollowersSet == null) {
            Intent intent = new Intent(getActivity(), TwitterMainActivity.class);
            MyPreferences.setLoggedOut(true);
            intent.putExtra("isLogout", true);
            startActivity(intent);
        } else {
            mThread = new Thread(new mRunnableSetData());
            mThread.start();
        }


        // Each toggle rebuilds mUsers from mUsersSpare. Whitelisted users are always dropped, and
        // verified users are also dropped when the box is checked.
        isHideVerified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mUsersSpare != null) {
                    if (mUsers == null) {
                        mUsers = new ArrayList<InstagramUserSummary>();
                    }
                    mUsers.clear();
                    if (isChecked) {

                        for (int i = 0; i < mUsersSpare.size(); i++) {
                            if (!mUsersSpare.get(i).is_verified && isNotWhiteList(mUsersSpare.get(i))) {
                                mUsers.add(mUsersSpare.get(i));
                            }
                        }
                        updateMassNumber(mUsers);
                    } else {
                        for (int i = 0; i < mUsersSpare.size(); i++) {
                            if (isNotWhiteList(mUsersSpare.get(i))) {
                                mUsers.add(mUsersSpare.get(i));
                            }
                        }
                        updateMassNumber(mUsers);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        searchViewInitAndListen();

    }

    /**
     * Button text is the prefix, then min(rows, quota), then the suffix. For example, 12 rows and
     * a quota of "50" show 12. If the quota is not numeric, parseInt throws and the raw stored
     * string is shown instead. The empty-state text follows whether any rows remain.
     */
    private void updateMassNumber(ArrayList<InstagramUserSummary> users) {
        if (users == null) return;

        try {
            _unfollowAllButton.setText(getResources().getString(R.string.unfollow_first_50_prefix)
                    + " " + Math.min(users.size(), Integer.parseInt(mPrefs.getRemainingMassUnfollow(screen_name)))
                    + " " + getResources().getString(R.string.unfollow_first_50_suffix));
            if (users.size() > 0) tvEmpty.setVisibility(View.GONE);
            else tvEmpty.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            try {
                _unfollowAllButton.setText(getResources().getString(R.string.unfollow_first_50_prefix)
                        + " " + mPrefs.getRemainingMassUnfollow(screen_name)
                        + " " + getResources().getString(R.string.unfollow_first_50_suffix));
                if (users.size() > 0) tvEmpty.setVisibility(View.GONE);
                else tvEmpty.setVisibility(View.VISIBLE);
            } catch (Exception ee) {
            }
        }

    }

    /**
     * Submit and text change run the same filter. Each is a case-insensitive substring match on
     * username or full_name over mUsersSpare, followed by the checkbox and whitelist filters. An
     * empty query matches every row. Returning false leaves the SearchView's default handling in
     * place.
     */
    private void searchViewInitAndListen() {
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mUsersSpare != null) {
                    mUsersSearch = new ArrayList<InstagramUserSummary>();

                    for (int i = 0; i < mUsersSpare.size(); i++) {
                        if (mUsersSpare.get(i).username.toLowerCase().contains(query.toLowerCase()) ||
                                mUsersSpare.get(i).full_name.toLowerCase().contains(query.toLowerCase())) {
                            mUsersSearch.add(mUsersSpare.get(i));
                        }
                    }
                    if (mUsers == null) {
                        mUsers = new ArrayList<InstagramUserSummary>();
                    }
                    mUsers.clear();
                    for (int i = 0; i < mUsersSearch.size(); i++) {
                        if (isHideVerified.isChecked()) {
                            if (!mUsersSearch.get(i).is_verified && isNotWhiteList(mUsersSearch.get(i))) {
                                mUsers.add(mUsersSearch.get(i));
                            }
                        } else {
                            if (isNotWhiteList(mUsersSearch.get(i)))
                                mUsers.add(mUsersSearch.get(i));
                        }
                    }
                    updateMassNumber(mUsers);
                    mAdapter.notifyDataSetChanged();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mUsersSpare != null) {
                    mUsersSearch = new ArrayList<InstagramUserSummary>();

                    for (int i = 0; i < mUsersSpare.size(); i++) {
                        if (mUsersSpare.get(i).username.toLowerCase().contains(newText.toLowerCase()) ||
                                mUsersSpare.get(i).full_name.toLowerCase().contains(newText.toLowerCase())) {
                            mUsersSearch.add(mUsersSpare.get(i));
                        }
                    }
                    if (mUsers == null) {
                        mUsers = new ArrayList<InstagramUserSummary>();
                    }
                    mUsers.clear();
                    for (int i = 0; i < mUsersSearch.size(); i++) {
                        if (isHideVerified.isChecked()) {
                            if (!mUsersSearch.get(i).is_verified && isNotWhiteList(mUsersSearch.get(i))) {
                                mUsers.add(mUsersSearch.get(i));
                            }
                        } else {
                            if (isNotWhiteList(mUsersSearch.get(i)))
                                mUsers.add(mUsersSearch.get(i));
                        }
                    }
                    updateMassNumber(mUsers);
                    mAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

    }

    /**
     * Scans mUsers linearly; 0 is returned both for a match at the first row and when nothing
     * matches.
     */
    private int getPosition(String uid) {
        for (int i = 0; i < mUsers.size(); i++) {
            if (uid.equals(mUsers.get(i).pk))
                return i;
        }

        return 0;
    }

    /**
     * Adds the user to both the full and the shown list, unless the user is whitelisted or has one
     * fixed pk.
     */
    public void addNonFollower(InstagramUserSummary user) {
        if (mUsers == null) mUsers = new ArrayList<InstagramUserSummary>();
        if (mUsersSpare == null) mUsersSpare = new ArrayList<InstagramUserSummary>();
        if(user.pk != 3687519097L && isNotWhiteList(user)) {
            mUsersSpare.add(user);
            mUsers.add(user);
        }
    }

    /**
     * Compares numeric pks against the whitelist. If the scan throws, for example on a null user,
     * the user counts as not whitelisted.
     */
    private boolean isNotWhiteList(InstagramUserSummary user) {
        boolean flag = true;
        try {
            for (InstagramUserSummary u : list) {
                if (u.pk == user.pk) {
                    return false;
                }
            }
        } catch (Exception e) {
            flag = true;
        }
        return flag;


    }

    /**
     * Relies on both lists being created together, so mUsersSpare is non-null whenever mUsers is.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Stops the loader thread and closes the progress dialog. If mThread was never started, the
     * NullPointerException is caught and the dialog is still dismissed.
     */
    @Override
    public void onDetach() {
        try {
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

    /**
     * Waits one second, shows the refresh spinner, then sends message 0 to handler.
     */
    @Override
    public void onRefresh() {
        swipeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeView.setRefreshing(true);
                handler.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * Warns that the mass quota is used up. The Material alert theme is used on Lollipop and
     * later.
     */
    public void giveAlert() {
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert)
                : new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.warning_strict_title))
                .setMessage(getResources().getString(R.string.warning_strict_mass_unfollow))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Builds a new twitter4j client on every call from the consumer key and secret resources and
     * the stored access token pair. Each unfollow therefore uses a fresh client.
     */
    public Twitter createService() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
        builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
        String token = MyPreferences.getAccessToken();
        String secret = MyPreferences.getSecretAccessToken();
        AccessToken accessToken = new AccessToken(token, secret);
        return new TwitterFactory(builder.build()).getInstance(accessToken);
    }

    /**
     * All times are in seconds. An interstitial is shown only when now is later than the last ad
     * time plus the frequency, which defaults to 60. For example, last 1000, frequency 60 and now
     * 1061 shows an ad and stores 1061. This reads the local "default" file, not MyPreferences.
     */
    private void adRefresh() {
        Long nowTime = System.currentTimeMillis() / 1000;
        Long setTime = Long.parseLong(getLastAdTime());
        int frequency = 60;
        try {
            frequency = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
        } catch (Exception e) {
        }
        setTime += frequency;
        if (nowTime.compareTo(setTime) > 0) {
            showInterstitial(mContext);
            String str = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            setLastAdTime(mContext, str);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. A missing value reads as "1", so the first check is against a time
     * near the epoch.
     */
    public String getLastAdTime() {
        SharedPreferences settings = mContext.getSharedPreferences("default", 0);
        return settings.getString(PREF_AD_TIME, "1");
    }

    public static void setLastAdTime(Context ctx, String str) {
        SharedPreferences settings = ctx.getSharedPreferences("default", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_AD_TIME, str).apply();
    }

    /**
     * The ad unit comes from the remote setting or the string resource. Once loaded, the ad is
     * shown at once and its time is stored through MyPreferences.
     */
    private void interstitialUtil() {
        // Create the interstitial.
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(returnFromAppbrain("ad_unit_int", getResources().getString(R.string.interstitial_ad_unit_id)));
        // Creating ad request. Logcat will have the hashed device ID printed to get test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("BFFE52DD6BC0D56F20D32267D2E876D3")
                .build();


        // Start loading the interstitial ad in the background.
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    String str = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                    MyPreferences.setLastAdTime(str);
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
            }
        });

    }


    private void initStartApp(Context context) {
        interstitialUtil();
    }


    /**
     * mInterstitialAd exists only when onAttach ran interstitialUtil. adRefresh is called under
     * the same ad-flag check.
     */
    public void showInterstitial(Context mContext) {
        mInterstitialAd.show();
    }


    /**
     * Returns the remote setting when it is present. A missing key or any exception reading the
     * settings gives defValue.
     */
    private String returnFromAppbrain(String key, String defValue) {
        try {
            if (AppBrain.getSettings().get(key) != null) {
                return AppBrain.getSettings().get(key);
            } else return defValue;
        } catch (Exception e) {
            return defValue;
        }

    }

    /**
     * Shows an error text with web addresses made clickable through Linkify and
     * LinkMovementMethod, in white text.
     */
    public void giveAlert(String errorMessage) {
        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert)
                : new AlertDialog.Builder(mContext);
        final SpannableString s =
                new SpannableString(errorMessage);

        final TextView tvMessage = new TextView(mContext);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tvMessage.setText(s);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setTextColor(getResources().getColor(R.color.white));
        builder.setTitle(getResources().getString(R.string.warning_strict_title))
                .setView(tvMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Unfollows one user. params[0] is an index into mUsers, and params[1] is the mode:
     * MODE_MASS_UNFOLLOW means a mass unfollow with quota and delay, anything else a single
     * unfollow. A single unfollow takes the row tapped, kept when the task is made: an earlier
     * task may move the rows up before this one runs. The task keeps its user to itself, as
     * mCurrentUser moves on with the next tap. The result is always null.
     */
    private class UnfollowUser extends AsyncTask<Integer, Void, String> {
        private InstagramUserSummary user = mCurrentUser;

        @Override
        protected String doInBackground(Integer... params) {

            try {
                // params[1] is boxed, so the mode is compared with equals rather than ==.
                if (MODE_MASS_UNFOLLOW.equals(params[1])) {
                    if (!isCancel) {
                        // random delay between mass unfollow requests
                        Integer random = new Random().nextInt(2000) + 100;
                        try {
                            // nextInt(2000) gives 0 to 1999, so each mass request waits 100 to
                            // 2099 ms.
                            Thread.sleep(random);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // A mass task reads the row at run time, always index 0 from the click
                        // loop, replacing the user copied at construction.
                        user = mUsers.get(params[0]);
                        createService().destroyFriendship(user.username);
                        isUnfollowed = true;
                        // removeFromLists waits for the UI thread, so the row is gone before the
                        // next queued task reads index 0. The shared collections lose the pk, the
                        // count drops by one, and all are written back to AnalyticsApplication.
                        if (mUsers.size() > 0) {
                            removeFromLists(user);
                            myFollowingAll.remove(user.pk);
                            myNonFollowers.remove(String.valueOf(user.pk));
                            nonFollowersSet.remove(String.valueOf(user.pk));
                            long count = AnalyticsApplication.getNonFollowersCount() - 1;
                            AnalyticsApplication.setMyNonFollowers(myNonFollowers);
                            AnalyticsApplication.setNonFollowersSet(nonFollowersSet);
                            AnalyticsApplication.setMyFollowingAll(myFollowingAll);
                            AnalyticsApplication.setNonFollowersCount(count);
                        }
                        MyLog.e("Size:" + String.valueOf(mUsers.size()));
                        // When the last row goes, setData switches to the empty state on the UI
                        // thread.
                        if (mUsers.size() == 0) {

                            ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setData();
                                }
                            });
                        }

                        // The quota drops by one for each successful mass unfollow and is stored
                        // at once. For example, "50" becomes "49".
                        Integer users = Integer.parseInt(remaining_users) - 1;
                        remaining_users = String.valueOf(users);
                        mPrefs.setRemainingMassUnfollow(screen_name, remaining_users);
                        ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // After every mass unfollow the reset time is pushed to now
                                    // plus millis20Min, so the wait is measured from the last
                                    // unfollow. 1,200,000 ms is 20 minutes.
                                    mPrefs.setRemainingMassUnfollowTime(screen_name, (Calendar.getInstance()).getTimeInMillis() + millis20Min);
                                    // At zero, the alert is shown, the cancel button shows the
                                    // warning text the cancel click checks for, and the countdown
                                    // starts toward the new reset time.
                                    if (remaining_users.equals("0")) {
                                        giveAlert();
                                        MyLog.e("inBack:" + (Calendar.getInstance()).getTimeInMillis() + millis20Min);
                                        _cancelUnfollowButton.setText(getResources().getString(R.string.warning_mass_unfollow));
                                        setTimer(mPrefs.getRemainingMassUnfollowTime(screen_name));
                                    }
                                    updateMassNumber(mUsers);
                                }catch (Exception e){

                                }
                            }
                        });
                    } else {
                        // A cancelled task leaves isUnfollowed false, so onPostExecute shows no
                        // toast and no ad.
                        isUnfollowed = false;
                    }
                } else {
                    // A single unfollow uses the user copied from mCurrentUser when the task was
                    // built.
                    createService().destroyFriendship(user.username);
                    isUnfollowed = true;

                    if (mUsers.size() > 0) {
                        removeFromLists(user);
                        myFollowingAll.remove(user.pk);
                        myNonFollowers.remove(String.valueOf(user.pk));
                        nonFollowersSet.remove(String.valueOf(user.pk));

                        long count = AnalyticsApplication.getNonFollowersCount() - 1;
                        AnalyticsApplication.setMyNonFollowers(myNonFollowers);
                        AnalyticsApplication.setNonFollowersSet(nonFollowersSet);
                        AnalyticsApplication.setMyFollowingAll(myFollowingAll);
                        AnalyticsApplication.setNonFollowersCount(count);
                    }
                }
            } catch (TwitterException ee) {
                // The next task of a mass run takes the first row, so a row that failed makes way.
                if (MODE_MASS_UNFOLLOW.equals(params[1])) removeFromLists(user);
                ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            giveAlert(ee.getErrorMessage());
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // The adapter is refreshed for every task. Only a successful unfollow shows the toast,
            // may show an ad, and checks for the empty state.
            mAdapter.notifyDataSetChanged();
            if (isUnfollowed) {
                try {
                    AnalyticsApplication.showShortToast(mContext, getResources().getString(R.string.unfollowed) + user.full_name);
                } catch (Exception e) {
                }
                if (!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {
                    adRefresh();
                }

                MyLog.e("Size:" + String.valueOf(mUsers.size()));
                if (mUsers.size() == 0) {

                    ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setData();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
            hideWheel();
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread at execute time. In a mass run, every task's
            // reset and showWheel therefore happen inside the click loop.
            isUnfollowed = false;
            showWheel();
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Takes the user off the shown and full lists on the UI thread, where the list reads them, and
     * waits for it, so that the next task of a mass run finds the next user first.
     */
    private void removeFromLists(final InstagramUserSummary user) {
        UnfollowCommons.runOnUiThreadAndWait((ActivityNonFollowers) mContext, new Runnable() {
            @Override
            public void run() {
                // Removal uses object equality, so the same instance must be in both lists, as
                // addNonFollower puts it.
                mUsers.remove(user);
                mUsersSpare.remove(user);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public void getSelf() {
    }

    class mRunnableSetData implements  Runnable{
        @Override
        public void run() {
            // The lists back the list's adapter, so they are filled on the UI thread. A retained
            // fragment keeps them through a rotation, so they are emptied first.
            ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeAllChild();
                    // Each pk string is looked up in myNonFollowers. A pk with no entry gives
                    // null, so addNonFollower throws; the loop logs that and goes on. After the
                    // loop, the adapter is rebuilt and the button count refreshed.
                    for (String u : nonFollowersSet) {
                        try {
                            addNonFollower(myNonFollowers.get(u));
                        } catch (Exception e) {
                            Crashlytics.log(e.getMessage());
                        }
                    }
                    setData();
                    updateMassNumber(mUsers);
                }
            });
        }
    }

}
