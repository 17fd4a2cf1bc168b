/*
 * Lists the accounts saved in MyPreferences so the user can switch to one, remove one or add
 * another. onAttach sets up the context, preferences, progress dialog and ad timestamp.
 * onCreateView then loads the stored AccountList, binds it to AdapterAccount and wires row
 * listeners that read the row position from each view's tag. Selecting an account copies its
 * details into preferences before opening ActivityHome. Removing one asks for confirmation first,
 * then writes the shortened list back to preferences; removing the last account sends the user to
 * the login screen.
 */
package drarotro.follow.unfollow.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.BuyActivity;
import drarotro.follow.unfollow.Pojo.AccountList;
import drarotro.follow.unfollow.Pojo.MyAccount;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.SwipeController;
import drarotro.follow.unfollow.TwitterMainActivity;
import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.adapter.AdapterAccount;
import drarotro.follow.unfollow.util.MyLog;
import drarotro.follow.unfollow.util.MyPreferences;

/**
 * Retained across configuration changes, so fields such as mUsers and myList survive activity
 * recreation while the views are rebuilt in onCreateView.
 */
public class FragmentAccountList extends Fragment {

    private Context mContext;
    private Thread mThread;
    private String mQuery;

    SwipeController swipeController = null;

    private ProgressDialog pDialog;
    private MyPreferences mPrefs;

    private ArrayList<String> selected_ids;
    boolean isUnfollowed = false;
    boolean refreshToggle;
    private SwipeRefreshLayout swipeView;
    View.OnClickListener onRemoveListener, onSelectListener;
    /**
     * Rows shown by the adapter; when a stored list exists this is the same object as list.
     */
    private ArrayList<MyAccount> mUsers;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private AdapterAccount mAdapter;
    private AlertDialog alertDialog;
    /**
     * Account whose row was tapped last; the remove dialog reads it when OK is pressed.
     */
    private MyAccount mCurrentUser;
    private Tracker mTracker;
    private int unfollowedCount = 0;

    private View viewAd, pBar, viewMass;
    private RecyclerView mListView;
    private LinearLayout mAdView;
    CardView wheel;
    List<MyAccount> list;
    AccountList myList;
    LinearLayout addAccView;
    TextView tvEmpty, tvEmpty1;

    /**
     * Puts the token into the argument bundle under "AUTH_TOKEN".
     */
    public static Fragment newInstance(String authToken) {
        Fragment f = new FragmentAccountList();
        Bundle b = new Bundle();
        b.putString("AUTH_TOKEN", authToken);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        // executed when Fragment first connected with its Activity.
        super.onAttach(activity);
        mContext = activity;
        AppBrain.init(mContext);

        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getResources().getString(R.string.wait));

        mPrefs = MyPreferences.getInstance(mContext);

        // Seed the last ad time one interval back so the first ad is already due
        if (mPrefs.getLastAdTime().equals("")) {
            // Seconds since the epoch, the unit the stored ad time uses.
            Long tsLong = System.currentTimeMillis()/1000;
            int freq = 60;

            // The remote AppBrain setting overrides the 60-second default; a missing or
            // non-numeric value throws, the exception is swallowed and 60 is kept.
            try {
                freq = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
            }
            catch (Exception e) {

            }
            // Example: now 1000000 and freq 60 store "999940", so the elapsed time already equals
            // one interval.
            String ts = Long.valueOf(tsLong-freq).toString();
            mPrefs.setLastAdTime(ts);
        }

        AppBrain.init(mContext);

        refreshToggle = true;
        selected_ids = new ArrayList<String>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // executed when the Fragment is created.
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so onAttach runs again with the new
        // activity but onCreate does not.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Falls back to the application context when onAttach has not set one.
        if(mContext == null )
            mContext = getActivity().getApplicationContext();

        if(mPrefs != null)
            mPrefs = MyPreferences.getInstance(mContext);

    }

    /**
     * Only valid after onCreateView has assigned wheel.
     */
    public void showWheel(){
        wheel.setVisibility(View.VISIBLE);
    }
    public void hideWheel(){
        wheel.setVisibility(View.GONE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // executed when the Fragment is supposed to display its layout

        View layout = inflater.inflate(R.layout.fragment_myaccount, container,
                false);

        mAdView = (LinearLayout) layout.findViewById(R.id.ad_layout);
        viewAd = layout.findViewById(R.id.ad_layout);
        wheel = (CardView) layout.findViewById(R.id.pBar);
        pBar = layout.findViewById(R.id.pBar);

        addAccView = (LinearLayout) layout.findViewById(R.id.add_account);
        addAccView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // With all ads disabled, adding is always allowed. Otherwise it is allowed while no
            // list is stored or fewer than two accounts are saved; for example, one saved account
            // gives size 1 < 2 and opens login. With two or more saved, BuyActivity opens instead.
            if(mPrefs.getIsAdsDisabled())
                gotoMainActivity();
            else if (mPrefs.getAccList()!=null && (mPrefs.getAccList().getMyAccounts().size())<2 )
                gotoMainActivity();
            else if(mPrefs.getAccList() == null)
                gotoMainActivity();
            else{
                Intent i = new Intent(mContext, BuyActivity.class);
                startActivity(i);
            }
            }
        });

        // Must run after pBar is looked up, because it hides pBar, and before the adapter is
        // built, because it may replace mUsers.
        initAccList();

        // The cast throws when the host is not ActivityNonFollowers; the exception is swallowed,
        // so the title is just not set.
        try {
            getActivity().setTitle(getResources().getString(R.string.myaccount));
            ((ActivityNonFollowers) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.myaccount));
        }
        catch (Exception e) {

        }

        mListView = (RecyclerView) layout.findViewById(R.id.listUser);
        mListView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(llm);

        // No stored list leaves mUsers null on first creation; an empty list gives the adapter
        // something to hold.
        if (mUsers == null) {
            mUsers = new ArrayList<MyAccount>();
        }

        onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter stores each row's position as a tag keyed by R.string.app_name; it
                // is read back as text and parsed.
                int position = Integer.valueOf(view.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(position);
                alertRemove();
            }
        };

        onSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = Integer.valueOf(view.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(position);
                // Clears the logged-out flag before switching, since gotoMainActivity sets it.
                mPrefs.setLoggedOut(false);
                selectCurrentAccount(mCurrentUser);
            }
        };

        // The adapter holds the same mUsers list, so notifyDataSetChanged after a removal shows
        // the change.
        mAdapter = new AdapterAccount(mContext, mUsers, onRemoveListener, onSelectListener);

        mListView.setAdapter(mAdapter);

        // Either ad-disabling flag hides the ad container.
        if(mPrefs.getIsOnlyAdsDisabled() || mPrefs.getIsAdsDisabled()) {
            mAdView.setVisibility(View.GONE);
            viewAd.setVisibility(View.GONE);

        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) ((ActivityNonFollowers)mContext).getApplication();

        mTracker = application.getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);

        mTracker.setScreenName("My Accounts Page v2 app.follow");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        HitBuilders.ScreenViewBuilder logUnusualEventBuilder = new HitBuilders.ScreenViewBuilder()
                .set(this.getClass().toString(), "WhiteList d");

        mTracker.send(logUnusualEventBuilder.build());

        MyLog.e("isAdsDisabled", String.valueOf(mPrefs.getIsAdsDisabled()));

        return layout;
    }

    /**
     * Reuses the logout dialog layout, retitled for removal. alertDialog is assigned before
     * show(), so both button handlers can dismiss it. OK removes mCurrentUser, which the row
     * listener set.
     */
    private void alertRemove() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.extra_dialog_logout, null);
        builder.setView(promptView);

        Button dialogBtnCancel, dialogBtnOK;
        dialogBtnCancel = (Button) promptView.findViewById(R.id.btnDialogCancel);
        dialogBtnOK = (Button) promptView.findViewById(R.id.btnDialogOK);
        TextView title = (TextView) promptView.findViewById(R.id.titleText);
        TextView dialogDesc = (TextView) promptView
                .findViewById(R.id.logout_title);
        dialogDesc
                .setText(getResources().getString(R.string.remove_account_desc));
        title.setText(getResources().getString(R.string.remove_account_title));

        dialogBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                removeAccountList(mCurrentUser);
            }
        });

        dialogBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Writes the chosen account's tokens, user name, full name, picture URL and user id into
     * preferences. ActivityHome, started with "loginagain" set to true, then runs as that account.
     */
    private void selectCurrentAccount(MyAccount mAccount) {

        Intent i = new Intent(mContext, ActivityHome.class);
        i.putExtra("loginagain", true);

        mPrefs.setPassword(mAccount.getMyPassword());
        mPrefs.setAccessToken(mAccount.getMyPassword());
        mPrefs.setSecretAccessToken(mAccount.getMyPasswordSecret());
        mPrefs.setUserName(mAccount.getMyUserName());
        mPrefs.setUserFullName(mAccount.getMyFullName());
        mPrefs.setUserProfileImg(mAccount.getMyPicUrl());
        mPrefs.setUserId(mAccount.getUserId());

        startActivity(i);

    }

    /**
     * Removes the account from both the backing list and the displayed list, then refreshes the
     * view. startActivity does not return early, so the save below still runs even when the list
     * has just emptied.
     */
    private void removeAccountList(MyAccount mAccount) {

        list.remove(mAccount);
        mUsers.remove(mAccount);
        mAdapter.notifyDataSetChanged();

        if(mUsers.size()==0)
            gotoMainActivity();

        // Persists the shortened list so the removal survives restarts.
        myList.setMyAccounts(list);
        mPrefs.setAccList(myList);

        AnalyticsApplication.showShortToast(mContext, getResources().getString(R.string.remove_account) + " " + mAccount.getMyUserName());

    }

    /**
     * Marks the user logged out and opens TwitterMainActivity with "isLogout" and loginType
     * "add_more", taking the add-account path.
     */
    private void gotoMainActivity() {
        Intent i = new Intent(getActivity(), TwitterMainActivity.class);
        mPrefs.setLoggedOut(true);
        i.putExtra("isLogout", true);
        i.putExtra("loginType", "add_more");
        startActivity(i);
    }

    /**
     * With no stored list, creates an empty AccountList and list so removal and saving have
     * objects to work on. pBar is hidden only when a stored list exists, and then mUsers is
     * pointed at that list.
     */
    private void initAccList(){
        myList = mPrefs.getAccList();

        if(myList==null){
            myList = new AccountList();
            list = new ArrayList<>();

        }
        else{
            list = myList.getMyAccounts();
            mUsers = (ArrayList) list;
            pBar.setVisibility(View.GONE);
        }

    }

    private int getPosition(String pk) {
        for (int i = 0; i < mUsers.size(); i++) {
        }
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // executed when menu items are to be instantiated
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Defers to the default handling; setHasOptionsMenu(true) in onCreate enables these menu
     * callbacks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses only a dialog that exists and is showing.
     */
    private void dismissProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

}
