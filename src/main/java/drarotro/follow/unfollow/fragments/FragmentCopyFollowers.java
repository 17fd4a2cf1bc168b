/*
 * Lets the signed-in user look up another Twitter account by screen name, list some of its
 * followers and follow them, one tapped row at a time or as a paced batch. Submitting a search
 * starts a chain of AsyncTasks. GetUser fetches and shows the profile, GetUsers pages follower ids
 * into myFollowingAll, and GetUsersDetailNonFollowers looks up at most 91 of them and fills the
 * RecyclerView through populateAdapter. Each follow runs in an UnfollowUser task that calls
 * createFriendship and removes the row. Batch follows draw on a per-account quota kept in
 * MyPreferences, with a reset time 20 minutes after the last batch follow that is shown as a
 * countdown on the button. The fields mUsers, remaining_users, isCancel and stopDueToAPI are
 * shared by the UI thread and the background tasks.
 */
package drarotro.follow.unfollow.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.CheckNetwork;
import drarotro.follow.unfollow.Pojo.AccountList;
import drarotro.follow.unfollow.Pojo.MyAccount;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.UnfollowCommons;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.adapter.AdapterListFans;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.service.TwitterInit;
import drarotro.follow.unfollow.util.MyLog;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fragment shown inside ActivityNonFollowers, whose casts appear throughout; onCreate retains the
 * instance, so its fields and running tasks outlive a configuration change while the views are
 * inflated again.
 */
public class FragmentCopyFollowers extends Fragment {


    View view;
    SearchView searchView;
    TextView tvFollowing, tvFollowers, tvName, tvEmpty, tvEmpty1;
    CircleImageView tvImage;
    LinearLayout foundLayout, addAccView, notFoundLayout;
    Button _unfollowAllButton, _cancelUnfollowButton;
    /**
     * Rows backing the adapter; after populateAdapter this is the same list object as
     * copyFollowerUsers, so removals from one show in the other.
     */
    private ArrayList<InstagramUserSummary> mUsers;
    private InstagramUserSummary mCurrentUser;
    private AdapterListFans mAdapter;
    private RecyclerView mListView;
    private ProgressDialog pDialog;
    /**
     * Follower ids of the searched account, each id mapped to itself so the map works as a set;
     * getUsers fills it and the search clears it.
     */
    private Map<Long, Long> myFollowingAll;
    private Map<Long, Long> myFollowersAll;
    boolean refreshToggle;
    List<MyAccount> list;
    private MyPreferences mPrefs;
    /**
     * Ids of tapped rows; the shown code only appends to it, and onAttach starts it over.
     */
    private ArrayList<String> selected_ids;
    private LinearLayout mAdView;
    private View pBar, viewAd;
    CardView wheel;
    private CheckBox isPrivateShow;
    /**
     * Key view of myNonFollowers, taken after each lookup, so it changes along with that map.
     */
    Set<String> nonFollowersSet;
    /**
     * Looked-up users by id as a string; setListeners makes it anew, and successive searches add
     * to it without clearing.
     */
    private Map<String, InstagramUserSummary> myNonFollowers;
    String myScreenName;
    /**
     * Set by an IndexOutOfBoundsException or a 403 during a follow; the batch loop and
     * unFollowUser stop queueing new tasks while it is true.
     */
    boolean stopDueToAPI = false;
    /**
     * Passed as the second AsyncTask parameter and compared with equals against the boxed value in
     * doInBackground.
     */
    Integer MODE_MASS_UNFOLLOW = 1;
    Integer MODE_NORMAL_UNFOLLOW = 0;
    /**
     * isCancel starts true and only the batch button sets it false, so a batch task that runs
     * after a cancel, or with no batch started, skips its follow. isUnfollowed tells onPostExecute
     * whether the task's follow went through.
     */
    boolean isCancel = true, isUnfollowed = false;
    private Tracker mTracker;
    View.OnClickListener onRemoveListener, onSelectListener, onOpenProfileListener;
    AccountList myList;
    private View viewMass;
    /**
     * Remaining batch quota as a decimal string, parsed and decremented by each batch follow and
     * saved under myScreenName.
     */
    String remaining_users;
    /**
     * Built by each lookup; handed to populateAdapter, which makes it the list behind the rows.
     */
    ArrayList<InstagramUserSummary> copyFollowerUsers = new ArrayList<>();
    List<User> followersOfUser = new ArrayList<User>();

    private Context mContext;


    /**
     * Stores the token in the arguments Bundle under "AUTH_TOKEN", so it survives the fragment
     * being recreated.
     */
    public static Fragment newInstance(String authToken) {

        Fragment friendsFrag = new FragmentCopyFollowers();

        Bundle args = new Bundle();
        args.putString("AUTH_TOKEN", authToken);
        friendsFrag.setArguments(args);

        return friendsFrag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        AppBrain.init(mContext);

        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getResources().getString(R.string.wait));
        mPrefs = MyPreferences.getInstance(mContext);
        myScreenName = mPrefs.getUserName();


        // Seeds the last ad time only once, the first time it is empty, at one ad interval before
        // now.
        if (MyPreferences.getLastAdTime().equals("")) {
            // Seconds since the epoch, the unit in which the last ad time is stored.
            Long currentTime = System.currentTimeMillis() / 1000;
            int ad_interval_seconds = 60;  // default if remote config fetch fails
            try {
                // A missing or unparsable remote setting throws and is ignored, leaving the 60
                // second default; for example a setting of "90" with now at 1000 stores "910".
                ad_interval_seconds = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
            } catch (Exception e) {
            }

            // Set the last ad time as it hasn't been done before
            MyPreferences.setLastAdTime(Long.valueOf(currentTime - ad_interval_seconds).toString());
        }


        AppBrain.init(mContext);


        // A fresh list each time the fragment attaches, so tapped ids don't carry over between
        // attachments.
        selected_ids = new ArrayList<>();
        refreshToggle = true;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);
        // Lets the fragment take part in the options menu; its menu methods only defer to the
        // superclass.
        setHasOptionsMenu(true);


        // Falls back to the application context if onAttach has not set one; casts to
        // ActivityNonFollowers elsewhere need the activity context that onAttach gives.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        // Only takes effect when mPrefs is already set, leaving a null mPrefs null.
        if (mPrefs != null) {
            mPrefs = MyPreferences.getInstance(mContext);
        }


    }

    /**
     * Shows the CardView found under R.id.pBar; pBar points at the same view, and setData hides it
     * through that field.
     */
    public void showWheel() {
        wheel.setVisibility(View.VISIBLE);
    }

    public void hideWheel() {
        wheel.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout and wires it up; getViews must run first, because setVisibility,
        // setListeners and massUnfollow all read the views it looks up.
        view = inflater.inflate(R.layout.fragment_copy_followers, container, false);
        mAdView = (LinearLayout) view.findViewById(R.id.ad_layout);
        viewAd = view.findViewById(R.id.ad_layout);
        wheel = (CardView) view.findViewById(R.id.pBar);
        pBar = view.findViewById(R.id.pBar);
        // Casts the context to ActivityNonFollowers to reach its application's tracker, so this
        // fragment needs that activity as its host.
        mTracker = ((AnalyticsApplication) ((ActivityNonFollowers) mContext).getApplication()).getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Copy Followers");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .set(this.getClass() + "", "WhiteList d")
                .build());

        MyLog.e("isAdsDisabled", String.valueOf(mPrefs.getIsAdsDisabled()));


        getViews();
        setVisibility();
        setListeners();
        massUnfollow();
        // Title setting is wrapped because the activity cast or its action bar may fail; any
        // exception just leaves the title unchanged.
        try {
            getActivity().setTitle(getResources().getString(R.string.copy_followers));

            ((ActivityNonFollowers) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.copy_followers));
        }catch (Exception ex){}


        return view;
    }

    /**
     * Loads this account's saved quota and reset time, then binds the batch and cancel buttons;
     * massUnfollow needs the buttons from getViews and mPrefs from onAttach.
     */
    private void massUnfollow() {
        viewMass = view.findViewById(R.id.mass_unfollow_layout);
        //Fetch the values from memory
        remaining_users = mPrefs.getRemainingCopyFollow(myScreenName);
        // If the saved reset time has passed, the quota is refilled before the user sees the
        // button.
        setTimerDefault(mPrefs.getRemainingCopyFollowTime(myScreenName));

        viewMass.setVisibility(View.VISIBLE);
        _unfollowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With quota left, queues up to min(rows, quota) follows, for example 8 rows and
                // "5" remaining queues 5 tasks; with none left it shows the warning instead.
                if (!remaining_users.equals("0")) {
                    isCancel = false;
                    stopDueToAPI = false;
                    for (int i = 0; i < Math.min(mUsers.size(), Integer.parseInt(remaining_users)); i++) {
                        // Every task is given index 0 because each successful or failed batch
                        // follow takes its user off the list, so the next task finds the next user
                        // at the top.
                        unFollowUser(0, MODE_MASS_UNFOLLOW);
                        // Only catches a stop flag already set when the loop runs; tasks run later
                        // on the background thread, so a stop that comes during the run is handled
                        // by isCancel inside the task.
                        if (stopDueToAPI)
                            break;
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
                // Acts only while a batch is running and the button is not showing the
                // quota-exhausted warning; setting isCancel makes every task still queued skip its
                // follow.
                if (!_cancelUnfollowButton.getText().equals(getResources().getString(R.string.warning_mass_unfollow)) && !isCancel) {
                    _cancelUnfollowButton.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    isCancel = true;

                    final ProgressDialog pd = new ProgressDialog(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    pd.setMessage(getResources().getString(R.string.cancelling));
                    pd.show();

                    // The dialog is dismissed after 1500 ms on a timer; it gives the user feedback
                    // and does not wait on the tasks.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            pd.dismiss();

                        }
                    }, 1500);

                }
            }
        });

    }

    /**
     * Shows the fixed warning about the batch quota; the OK button only closes the dialog. It uses
     * the Material alert theme on Lollipop and later.
     */
    public void giveAlert() {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mContext);
        }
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
     * Shows a server message with any web addresses in it turned into tappable links, used for
     * errors returned by a follow.
     */
    public void giveAlert(String message) {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mContext);
        }

        final SpannableString messageSpannable = new SpannableString(message);
        TextView textView = new TextView(mContext);
        // Linkify marks the URLs as spans and LinkMovementMethod makes them respond to taps inside
        // the custom TextView.
        Linkify.addLinks(messageSpannable, Linkify.WEB_URLS);
        textView.setText(messageSpannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextColor(getResources().getColor(R.color.white));


        builder.setTitle(getResources().getString(R.string.warning_strict_title))
                .setView(textView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Compares the saved reset time with now and, if it has passed, restores the full quota and
     * the normal button look; otherwise it leaves the state alone and starts no countdown.
     */
    private void setTimerDefault(Long milliseconds) {
        final Calendar cal = Calendar.getInstance();
        Long currentTimerMillis = cal.getTimeInMillis();
        MyLog.e("current timer:" + currentTimerMillis);

        MyLog.e("set  timer:" + milliseconds);
        // For example a saved time of 1,000 ms with now at 5,000 gives -4,000, which is negative
        // and so resets the quota.
        Long timer = milliseconds - currentTimerMillis;
        MyLog.e("timer:" + timer);

        if (timer < 0) {
            MyLog.e("timer if:" + timer);
            mPrefs.setRemainingCopyFollow(myScreenName, getResources().getString(R.string.unfollow_mass_number));
            remaining_users = getResources().getString(R.string.unfollow_mass_number);
            _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.primary));
            _cancelUnfollowButton.setText(getResources().getString(R.string.cancel_mass_unfollow));

        } else {
            return;
        }
    }

    /**
     * Like setTimerDefault, but when the reset time is still ahead it counts down on the batch
     * button and restores the quota when the countdown ends.
     */
    private void setTimer(Long milliseconds) {
        final Calendar cal = Calendar.getInstance();
        Long currentTimerMillis = cal.getTimeInMillis();
        MyLog.e("current timer:" + currentTimerMillis);

        MyLog.e("set  timer:" + milliseconds);
        Long timer = milliseconds - currentTimerMillis;
        MyLog.e("timer:" + timer);

        if (timer < 0) {
            MyLog.e("timer if:" + timer);
            mPrefs.setRemainingCopyFollow(myScreenName, getResources().getString(R.string.unfollow_mass_number));
            remaining_users = getResources().getString(R.string.unfollow_mass_number);
            _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.primary));
            _cancelUnfollowButton.setText(getResources().getString(R.string.cancel_mass_unfollow));
            // Refreshes the button label to the new quota against the current rows.
            updateMassNumber(mUsers);
        } else {
            // Ticks once a second for the time left until the saved reset time.
            new CountDownTimer(timer, 1000) {
                public void onTick(long millisUntilFinished) {

                    // For example 754,000 ms left gives 754 % 60 = 34 seconds and 12 minutes,
                    // shown as "12:34".
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);

                    // Pads each part to two digits by hand, so 65,000 ms shows "01:05".
                    if (seconds < 10 && minutes < 10) {
                        _unfollowAllButton.setText(String.format("0%d:0%d", minutes, seconds));
                    } else if (seconds < 10) {
                        _unfollowAllButton.setText(String.format("%d:0%d", minutes, seconds));
                    } else if (minutes < 10) {
                        _unfollowAllButton.setText(String.format("0%d:%d", minutes, seconds));
                    } else {
                        _unfollowAllButton.setText(String.format("%d:%d", minutes, seconds));
                    }
                    // Wrapped because the fragment may be detached while the timer still ticks,
                    // and getResources would then throw.
                    try {
                        _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.dark_yellow));
                    } catch (Exception ex) {
                    }
                }

                // Refills the quota when the countdown ends; each step is guarded separately so a
                // detached fragment or a lost preferences object skips only that step.
                public void onFinish() {
                    try {
                        mPrefs.setRemainingCopyFollow(myScreenName, getResources().getString(R.string.unfollow_mass_number));
                    } catch (Exception e) {
                        try {
                            mPrefs = MyPreferences.getInstance(mContext);
                            mPrefs.setRemainingCopyFollow(myScreenName, getResources().getString(R.string.unfollow_mass_number));
                        } catch (Exception ex) {
                        }
                    }


                    try {
                        remaining_users = getResources().getString(R.string.unfollow_mass_number);
                    } catch (Exception ex) {
                    }
                    try {
                        _unfollowAllButton.setBackgroundColor(getResources().getColor(R.color.primary));
                    } catch (Exception ex) {
                    }
                    try {
                        _cancelUnfollowButton.setText(getResources().getString(R.string.cancel_mass_unfollow));
                    } catch (Exception ex) {
                    }
                    try {
                        updateMassNumber(mUsers);
                    } catch (Exception ex) {
                    }

                }
            }.start();

            return;
        }
    }


    /**
     * Labels the batch button with how many follows a press would queue and shows the empty text
     * when there are no rows; a null list changes nothing.
     */
    private void updateMassNumber(ArrayList<InstagramUserSummary> myUsers) {
        if (myUsers == null)
            return;
        try {
            // The count is min(rows, quota), for example 30 rows and "50" remaining shows 30.
            _unfollowAllButton.setText(getResources().getString(R.string.follow_first_50_prefix) + " " + (Math.min(myUsers.size(), Integer.parseInt(mPrefs.getRemainingCopyFollow(myScreenName)))) + " " + getResources().getString(R.string.unfollow_first_50_suffix));

            if (myUsers.size() > 0) {
                tvEmpty.setVisibility(View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {

            // If the quota string fails to parse or a lookup throws, the raw stored value is shown
            // instead of the minimum.
            try {
                _unfollowAllButton.setText(getResources().getString(R.string.follow_first_50_prefix) + " " + mPrefs.getRemainingCopyFollow(myScreenName) + " " + getResources().getString(R.string.unfollow_first_50_suffix));

                if (myUsers.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
            } catch (Exception exx) {
            }
        }
    }

    /**
     * Starting state before any search: the not-found panel shows while the profile panel and
     * checkbox are hidden.
     */
    private void setVisibility() {

        notFoundLayout.setVisibility(View.VISIBLE);
        foundLayout.setVisibility(View.GONE);
        isPrivateShow.setVisibility(View.GONE);

    }

    /**
     * Looks up every view used later and starts an empty row list.
     */
    private void getViews() {
        searchView = (SearchView) view.findViewById(R.id.searchText);
        tvFollowing = (TextView) view.findViewById(R.id.found_following);
        tvFollowers = (TextView) view.findViewById(R.id.found_followers);
        tvName = (TextView) view.findViewById(R.id.found_name);
        foundLayout = (LinearLayout) view.findViewById(R.id.found_layout);
        notFoundLayout = (LinearLayout) view.findViewById(R.id.not_found_layout);
        tvImage = (CircleImageView) view.findViewById(R.id.image_found);
        _unfollowAllButton = (Button) view.findViewById(R.id.btn_unfollow);
        _cancelUnfollowButton = (Button) view.findViewById(R.id.btn_cancel);
        tvEmpty = (TextView) view.findViewById(R.id.no_users_test);
        tvEmpty1 = (TextView) view.findViewById(R.id.no_users_test1);
        isPrivateShow = (CheckBox) view.findViewById(R.id.isPrivateShow);

        mUsers = new ArrayList<>();
        // The maps are only created when null, so a retained fragment keeps its collected ids
        // across view recreation.
        if (myFollowingAll == null) {
            myFollowingAll = new HashMap<>();
        }
        if (myFollowersAll == null) {
            myFollowersAll = new HashMap<>();
        }

    }

    /**
     * Sets up the list, the search box and the row listeners; the listeners are passed to each new
     * adapter in setData and populateAdapter.
     */
    private void setListeners() {
        mListView = (RecyclerView) view.findViewById(R.id.listUser);
        mListView.setHasFixedSize(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {

                // Each submit first returns the screen to the empty state and drops the rows and
                // ids of the previous search.
                notFoundLayout.setVisibility(View.VISIBLE);
                foundLayout.setVisibility(View.GONE);
                isPrivateShow.setVisibility(View.GONE);
                mUsers.clear();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                // The follower ids of an earlier search must not be listed under this one.
                myFollowingAll.clear();
                AnalyticsApplication.showShortToast(mContext, searchView.getQuery().toString());
                // Starts the GetUser → GetUsers → GetUsersDetailNonFollowers chain, which fills
                // the list asynchronously.
                getFollowersForUser(searchView.getQuery().toString());
                viewMass.setVisibility(View.VISIBLE);

                // Shows the raw stored quota, because there are no rows yet to take a minimum
                // against.
                _unfollowAllButton.setText(getResources().getString(R.string.follow_first_50_prefix) + " " + mPrefs.getRemainingCopyFollow(myScreenName) + " " + getResources().getString(R.string.unfollow_first_50_suffix));

                // Returning false leaves the submit to SearchView's default handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        // Follows the tapped row's user right away, outside the batch quota.
        onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // The adapter stores the row index as the tag under R.string.app_name; a
                    // missing or non-numeric tag throws and is logged.
                    int unfollowIndex = Integer.valueOf(v.getTag(R.string.app_name).toString());
                    // mCurrentUser must be set before the task is made, because UnfollowUser
                    // copies it into its own field when constructed.
                    mCurrentUser = mUsers.get(unfollowIndex);
                    selected_ids.add(String.valueOf(mUsers.get(unfollowIndex).pk));

                    stopDueToAPI = false;
                    // Clears the stop flag so a single tap works again after a 403 stopped a
                    // batch.
                    unFollowUser(unfollowIndex, MODE_NORMAL_UNFOLLOW);


                } catch (Exception ex) {
                    try {
                        // Only the message goes to Crashlytics; a failure there is ignored too.
                        Crashlytics.log(ex.getMessage());
                    } catch (Exception exx) {
                    }
                }

            }
        };

        onOpenProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tapped row's profile by username; unlike a follow, this listener
                // catches no exceptions.
                int openProfileIndex = Integer.valueOf(v.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(openProfileIndex);
                UnfollowCommons.openInstagram(mCurrentUser.username, getActivity());

            }
        };

        // A fresh map each time the view is set up.
        myNonFollowers = new HashMap<>();

    }

    /**
     * Checks connectivity and the stop flag, then hands off to unfollowAPI; with no network it
     * only shows a toast.
     */
    private void unFollowUser(int idx, int actionType) {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            try {
                if (stopDueToAPI) {
                    return;
                }
                unfollowAPI(idx, actionType);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(mContext, getResources()
                    .getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Checks the network and the stop flag a second time, so a queued call made while offline
     * shows the no-internet toast instead.
     */
    public void unfollowAPI(final int idx, final int actionType) throws IOException {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            if (stopDueToAPI) {
                return;
            }

            // AsyncTask.execute runs tasks one after another on the serial executor, so batch
            // follows happen in order with their delays added up.
            new UnfollowUser().execute(idx, actionType);

        } else {
            AnalyticsApplication.showNoInternetToast(mContext);
        }
    }

    /**
     * Follows one user on a background thread and updates the rows and quota; the second parameter
     * picks batch or single mode.
     */
    private class UnfollowUser extends AsyncTask<Integer, Void, String> {

        /**
         * This task's user. A normal follow is for the row tapped, kept when the task is made: an
         * earlier task may move the rows up before this one runs, and mCurrentUser moves on with
         * the next tap.
         */
        private InstagramUserSummary user = mCurrentUser;

        /**
         * Twenty minutes in milliseconds: 20 × 60 × 1000.
         */
        Long millis20Min = 1200000L;

        @Override
        protected void onPreExecute() {
            // Resets the shared flag so onPostExecute does not report an earlier task's follow.
            isUnfollowed = false;
            showWheel();

        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Batch mode is read from the second parameter; the first is the row index.
                if (MODE_MASS_UNFOLLOW.equals(params[1])) {
                    // A cancel between queueing and running makes this task do nothing.
                    if (!isCancel) {
                        // random delay between mass follow requests
                        Integer millis = (new Random().nextInt(2000) + 1000);
                        // Waits 1,000 to 2,999 ms, since nextInt(2000) gives 0 to 1,999, to space
                        // out batch follows.
                        try {
                            Thread.sleep(millis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (stopDueToAPI && mUsers == null) {
                            return null;
                        }


                        // Takes the current top row, so the user is chosen when the task runs, not
                        // when it was queued; an empty list throws IndexOutOfBoundsException.
                        user = mUsers.get(params[0]);
                        Twitter twitter = createService();
                        // Follows by screen name using the signed-in user's token from
                        // createService.
                        twitter.createFriendship(user.username);

                        isUnfollowed = true;

                        // The row is only removed when the list still has entries.
                        if (mUsers.size() > 0) {
                            removeFromList(user);
                        }

                        MyLog.e("Size:" + String.valueOf(mUsers.size()));
                        // Once the last row is gone, setData switches the screen to the empty
                        // state.
                        if (mUsers.size() == 0) {
                            ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                                public void run() {
                                    setData();
                                }
                            });
                        }

                        // Uses up one quota unit per successful batch follow, for example "5"
                        // becomes "4", and saves it so it holds across restarts.
                        Integer remainingCount = (Integer.parseInt(remaining_users)) - 1;
                        remaining_users = String.valueOf(remainingCount);
                        mPrefs.setRemainingCopyFollow(myScreenName, remaining_users);
                        ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                try {

                                    // Each batch follow pushes the reset time to 20 minutes from
                                    // now, so the quota returns only 20 minutes after the latest
                                    // one.
                                    mPrefs.setRemainingCopyFollowTime(myScreenName, Calendar.getInstance().getTimeInMillis() + millis20Min);

                                    // At zero the user is warned, the cancel button shows the
                                    // warning text and the countdown to the reset time starts.
                                    if (remaining_users.equals("0")) {
                                        giveAlert();
                                        MyLog.e("inBack:" + Calendar.getInstance().getTimeInMillis() + millis20Min);
                                        _cancelUnfollowButton.setText(getResources().getString(R.string.warning_mass_unfollow));
                                        setTimer(mPrefs.getRemainingCopyFollowTime(myScreenName));
                                    }
                                    updateMassNumber(mUsers);
                                } catch (Exception ex) {
                                }
                            }
                        });

                    } else {
                        // Marks this task as not having followed, so onPostExecute shows no toast.
                        isUnfollowed = false;
                    }
                } else {
                    // Single mode uses the user captured when the task was made.
                    Twitter twitter = createService();
                    twitter.createFriendship(user.username);
                    isUnfollowed = true;

                    if (mUsers.size() > 0) {
                        removeFromList(user);
                        // The id is also dropped from the collected follower ids.
                        myFollowingAll.remove(user.pk);
                    }

                }

            } catch (IndexOutOfBoundsException e) {
                // Happens when a batch task finds no row at index 0; setting both flags stops
                // further queueing and makes queued tasks skip.
                stopDueToAPI = true;
                isCancel = true;
                e.printStackTrace();
            } catch (final TwitterException twitterError) {
                twitterError.printStackTrace();

                // Only a 403 stops further tasks. Any other failure in a mass run takes its user
                // off the list, as the next task takes the first row. Every TwitterException
                // still shows its message in the link-enabled alert.
                if (twitterError.getStatusCode() == 403) {
                    stopDueToAPI = true;
                    isCancel = true;
                } else if (MODE_MASS_UNFOLLOW.equals(params[1])) {
                    removeFromList(user);
                }

                ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            giveAlert(twitterError.getErrorMessage());
                        } catch (Exception ex) {
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Runs on the UI thread after each task, refreshing the rows whatever the outcome.
            mAdapter.notifyDataSetChanged();

            if (isUnfollowed) {
                try {
                    // The toast is guarded because the fragment may be detached or its user
                    // may not be set when the task finishes.
                    AnalyticsApplication.showShortToast(mContext, getResources().getString(R.string.follow_first_50_prefix) + user.full_name);
                } catch (Exception e) {
                }
                // Covers single follows too, which do not check for an empty list in
                // doInBackground.
                MyLog.e("Size:" + String.valueOf(mUsers.size()));
                if (mUsers.size() == 0) {
                    ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                setData();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }

            // Each task shows the wheel on start and hides it here.
            hideWheel();

        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Takes the user off the list on the UI thread, where the list reads it, and waits for it, so
     * that the next task of a mass run finds the next user first.
     */
    private void removeFromList(final InstagramUserSummary user) {
        UnfollowCommons.runOnUiThreadAndWait((ActivityNonFollowers) mContext, new Runnable() {
            @Override
            public void run() {
                mUsers.remove(user);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a new Twitter client on each call from the app's consumer key and secret and the
     * access token pair saved in MyPreferences.
     */
    public Twitter createService() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
        builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
        String access_token = MyPreferences.getAccessToken();
        String access_token_secret = MyPreferences.getSecretAccessToken();
        AccessToken accessToken = new AccessToken(access_token, access_token_secret);
        Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
        return twitter;
    }


    /**
     * Hides the progress view, then either binds a new adapter to the rows or shows the
     * no-followers text, which opens the rate-us page when tapped, and hides the batch panel.
     */
    private void setData() {
        MyLog.e("setData");
        pBar.setVisibility(View.GONE);
        if (mUsers != null && mUsers.size() > 0) {

            mAdapter = new AdapterListFans(mContext, mUsers, onRemoveListener, onOpenProfileListener);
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

            // With nothing to follow, the batch buttons are hidden.
            viewMass.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty1.setVisibility(View.GONE);
        }

    }

    /**
     * Opens this app's store page through the market: scheme, built from the package name.
     */
    private void actionRateUs() {
        Intent goRate = new Intent(Intent.ACTION_VIEW);
        goRate.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
        startActivity(goRate);
    }

    /**
     * Starts the search chain only when online; otherwise it shows the no-internet toast.
     */
    private void getFollowersForUser(String query) {
        if (CheckNetwork.isInternetAvailable(mContext)) {
            new GetUser().execute(query);

        } else {
            AnalyticsApplication.showNoInternetToast(mContext);
        }
    }

    // Collects at most 91 ids for a single lookup request
    private long[] getIdsFromMap(Map<Long, Long> myMap) {
        // Copies the keys so iteration does not depend on later changes to the map.
        Set<Long> keySet = new HashSet<Long>(myMap.keySet());
        // Fixed length of 91, enough for one lookup request.
        long[] ids = new long[91];
        Integer i = 0;
        for (long key : keySet) {
            ids[i] = key;
            i++;
            // Stops after index 90 is filled, that is after 91 ids; with fewer ids the loop ends
            // when the keys run out.
            if (i > 90)
                break;

        }
        return ids;
    }


    /**
     * Fetches the searched account's profile, shows its name, counts and picture, then starts
     * GetUsers when the lookup succeeds.
     */
    private class GetUser extends AsyncTask<String, Void, User> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected User doInBackground(String... params) {
            // Uses the client from TwitterInit, not this fragment's createService.
            Twitter twitter = TwitterInit.createService(mContext);
            try {
                // A TwitterException, for example an unknown screen name, returns null and ends
                // the chain.
                final User user = twitter.showUser(params[0]);
                ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cuts the name and screen name to 10 characters each, so "ABCDEFGHIJKL"
                        // shows as "ABCDEFGHIJ".
                        tvName.setText(user.getName().substring(0, Math.min(user.getName().length(), 10)) + " | " + user.getScreenName()
                                .substring(0, Math.min(user.getScreenName().length(), 10)));

                        tvFollowers.setText(String.valueOf(user.getFollowersCount()) + " followers.");
                        tvFollowing.setText(String.valueOf(user.getFriendsCount()) + " following.");
                        Picasso.with(mContext).load(user.getProfileImageURL()).resize(100, 100).placeholder(R.drawable.ic_placeholder).into(tvImage);
                        notFoundLayout.setVisibility(View.GONE);
                        foundLayout.setVisibility(View.VISIBLE);
                        isPrivateShow.setVisibility(View.VISIBLE);
                    }
                });

                return user;


            } catch (TwitterException e) {
                e.printStackTrace();
                return null;

            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(User user) {

            // Passes on the screen name the service returned, not the text that was typed.
            if (user != null) {
                new GetUsers().execute(user.getScreenName());
            }
        }
    }

    /**
     * Collects follower ids in the background and, once done, looks up their profiles.
     */
    private class GetUsers extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {


            try {
                // Cursor -1 asks for the first page of follower ids.
                getUsers(-1, params[0]);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String user) {
            // Runs even when collection failed part way; it looks up whatever ids were gathered.
            new GetUsersDetailNonFollowers().execute(getIdsFromMap(myFollowingAll));
        }

    }

    /**
     * Fetches follower ids one page at a time, recursing with each next cursor until there are no
     * more pages or the collected count is over 300.
     */
    private void getUsers(long cursor, String screenName) {
        // The check is made before a page is fetched, so the map can go past 300 by up to one
        // page.
        if (myFollowingAll.size() > 300)
            return;
        Twitter twitter = TwitterInit.createService(mContext);
        try {
            IDs followersIDs = twitter.getFollowersIDs(screenName, cursor);

            appendToFollowers(followersIDs);
            if (followersIDs.hasNext()) {
                // Recursion depth grows by one for each page; the 300 check stops it early.
                getUsers(followersIDs.getNextCursor(), screenName);
            }
        } catch (TwitterException e) {
            e.printStackTrace();
            // The error code is read on the background thread and only the int is passed to the UI
            // runnable.
            final int limitStatusCode = e.getErrorCode();
            // This runs on a background thread, so the toast and the wheel are posted to the UI
            // thread. The toast is guarded because the fragment may be detached by then.
            ((ActivityNonFollowers) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Error code 88 gets the R.string.limit message and every other error gets
                        // the generic one.
                        if (limitStatusCode == 88) {
                            Toast.makeText(mContext, getString(R.string.limit),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, getString(R.string.something_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                    }
                    hideWheel();
                }
            });
        }
    }


    /**
     * Adds every id from the page as its own key, so an id that appears twice is stored once.
     */
    private void appendToFollowers(IDs followers) {
        for (long id : followers.getIDs()) {
            myFollowingAll.put(id, id);
        }
    }

    /**
     * Looks up profiles for the collected ids and turns them into row objects for the list.
     */
    private class GetUsersDetailNonFollowers extends AsyncTask<long[], Void, ResponseList<User>> {


        @Override
        protected void onPreExecute() {

            showWheel();
            // Because mUsers may already be this same list object, clearing here also empties the
            // rows of the earlier result.
            copyFollowerUsers.clear();
        }

        @Override
        protected ResponseList<User> doInBackground(long[]... nonFollowers) {


            Twitter twitter = TwitterInit.createService(mContext);
            try {
                // One request for all ids in the array; a failure returns null and onPostExecute
                // shows the generic error toast.
                return twitter.lookupUsers(nonFollowers[0]);

            } catch (TwitterException e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ResponseList<User> list) {
            hideWheel();
            if (list != null) {
                // Copies name, id, picture URL, screen name and verified flag into each row
                // object.
                for (int i = 0; i < list.size(); i++) {
                    User userTemp = list.get(i);
                    InstagramUserSummary temp = new InstagramUserSummary();
                    temp.full_name = userTemp.getName();
                    temp.pk = userTemp.getId();
                    temp.profile_pic_url = userTemp.getProfileImageURL();
                    temp.username = userTemp.getScreenName();
                    temp.is_verified = userTemp.isVerified();
                    copyFollowerUsers.add(temp);
                    // The id is the key as a string, so looking up the same user again replaces
                    // the old entry.
                    myNonFollowers.put(String.valueOf(temp.pk), temp);
                }
                nonFollowersSet = myNonFollowers.keySet();
            } else {
                Toast.makeText(mContext, getString(R.string.something_wrong),
                        Toast.LENGTH_SHORT).show();
            }

            // An empty result leaves the adapter of the previous search, which the search emptied.
            if (copyFollowerUsers != null && copyFollowerUsers.size() > 0) {
                populateAdapter(copyFollowerUsers);
            }
        }
    }


    /**
     * Makes the given list the rows and binds a new adapter and layout manager to the
     * RecyclerView.
     */
    private void populateAdapter(ArrayList<InstagramUserSummary> user) {
        // Keeps the same list object, so later removals change the caller's list too.
        mUsers = user;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(linearLayoutManager);
        mAdapter = new AdapterListFans(mContext, mUsers, onRemoveListener, onOpenProfileListener);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Builds row objects from Twitter users with only name, screen name and picture URL; id and
     * verified flag stay at their defaults.
     */
    private ArrayList<InstagramUserSummary> convertAdapter(List<User> users) {
        ArrayList<InstagramUserSummary> summaries = new ArrayList<>();
        for (User userTemp : users) {
            InstagramUserSummary temp = new InstagramUserSummary();
            temp.full_name = userTemp.getName();
            temp.username = userTemp.getScreenName();
            temp.profile_pic_url = userTemp.getProfileImageURL();
            summaries.add(temp);
        }
        return summaries;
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
     * Dismisses the shared progress dialog only if it exists and is showing.
     */
    private void dismissProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }


}
