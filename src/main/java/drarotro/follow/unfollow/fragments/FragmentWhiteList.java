/*
 * Shows the current user's whitelist, stored in MyPreferences under the user's full name, with
 * per-row buttons to remove an entry or open its Instagram profile. Banner and interstitial ads
 * run only while neither ad-disabling flag is set. onAttach starts loading an interstitial that
 * shows itself as soon as it loads and records the time in mPrefs. onCreateView loads the
 * whitelist, binds AdapterList and loads the banner according to the AppBrain "isAdsEnabled"
 * setting. A separate last-ad time kept in the "default" SharedPreferences drives adRefresh.
 */
package drarotro.follow.unfollow.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.Pojo.WhiteList;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.UnfollowCommons;
import drarotro.follow.unfollow.activity.ActivityHome;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.adapter.AdapterList;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.util.MyLog;
import drarotro.follow.unfollow.util.MyPreferences;

public class FragmentWhiteList extends Fragment {

    private Context mContext;

    private ProgressDialog pDialog;
    private MyPreferences mPrefs;

    boolean refreshToggle;
    View.OnClickListener onRemoveListener, onOpenProfileListener;
    private ArrayList<InstagramUserSummary> mUsers;
    private AdapterList mAdapter;
    private InstagramUserSummary mCurrentUser;
    private Tracker mTracker;

    private View viewAd, pBar;
    private RecyclerView mListView;

    CardView wheel;
    List<InstagramUserSummary> list;
    WhiteList myList;

    private AdView mAdView;
    /**
     * Key for the last-ad time that adRefresh reads from the "default" SharedPreferences, separate
     * from the time kept by mPrefs.
     */
    private static final String PREF_AD_TIME = "PrefAdsTime";
    /**
     * Created only by interstitialUtil, which runs only when ads are allowed.
     */
    InterstitialAd mInterstitialAd;

    LinearLayout  adContainer;


    public static Fragment newInstance(String authToken) {
        Fragment f = new FragmentWhiteList();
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

        mPrefs = MyPreferences.getInstance(mContext);

        // Starts the interstitial request right at attach, so it can show as soon as it loads.
        if(!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {
            initStartApp(mContext);
        }

        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getResources().getString(R.string.wait));

        // Seed the last ad time one interval back so the first ad is already due
        if (mPrefs.getLastAdTime().equals("")) {
            Long tsLong = System.currentTimeMillis()/1000;
            // The default here is 100 seconds, while adRefresh uses 60.
            int freq = 100;

            try {
                freq = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
            }
            catch (Exception e) {

            }
            String ts = Long.valueOf(tsLong-freq).toString();
            mPrefs.setLastAdTime(ts);
        }

        AppBrain.init(mContext);

        refreshToggle = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // executed when the Fragment is created.
        super.onCreate(savedInstanceState);
        // Keeps the instance and its fields across activity recreation; only the views are
        // rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

    }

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
        View layout = inflater.inflate(R.layout.c_action_fragment, container, false);

        mAdView = (AdView) layout.findViewById(R.id.adView);
        viewAd = layout.findViewById(R.id.ad_layout);
        wheel = (CardView) layout.findViewById(R.id.pBar);
        pBar = layout.findViewById(R.id.pBar);

        getSelf();
        // Must run after pBar is assigned, because it hides pBar, and before the adapter is built,
        // because it may replace mUsers.
        initWhiteList();

        mListView = (RecyclerView) layout.findViewById(R.id.listUser);
        mListView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(llm);

        if (mUsers == null) {
            mUsers = new ArrayList<InstagramUserSummary>();
        }

        onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row position comes from the tag the adapter stores under R.string.app_name.
                int position = Integer.valueOf(view.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(position);
                // Removal takes effect immediately, with no confirmation dialog.
                removeWhiteList(mCurrentUser);
            }
        };

        onOpenProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = Integer.valueOf(view.getTag(R.string.app_name).toString());
                mCurrentUser = mUsers.get(position);
                UnfollowCommons.openInstagram(mCurrentUser.username, getActivity());
            }
        };

        mAdapter = new AdapterList(mContext, mUsers, onRemoveListener, onOpenProfileListener);

        mListView.setAdapter(mAdapter);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) ((ActivityNonFollowers)mContext).getApplication();

        mTracker = application.getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);

        mTracker.setScreenName("WhiteList Page v2");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        HitBuilders.ScreenViewBuilder logUnusualEventBuilder = new HitBuilders.ScreenViewBuilder()
                .set(this.getClass().toString(), "WhiteList d");

        mTracker.send(logUnusualEventBuilder.build());

        try {
            getActivity().setTitle(getResources().getString(R.string.whitelist));
            ((ActivityNonFollowers) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.whitelist));
        }
        catch (Exception e) {

        }

        MyLog.e("isAdsDisabled", String.valueOf(mPrefs.getIsAdsDisabled()));

        // Banner loading is allowed only without either disabling flag. If "isAdsEnabled" is
        // absent, or reading it throws, the banner loads. If it is present, the banner loads only
        // for exactly "true", so "false" or "TRUE" gives no banner.
        if(!mPrefs.getIsAdsDisabled() && !mPrefs.getIsOnlyAdsDisabled()) {

            try {
                if (AppBrain.getSettings().get("isAdsEnabled") != null) {
                    if ("true".equals(AppBrain.getSettings().get("isAdsEnabled")))
                        initAds();
                }

                else {
                    initAds();
                }
            }
            catch (Exception e) {
                initAds();
            }

        }

        // Hides the banner container under the same flags that blocked loading.
        if(mPrefs.getIsOnlyAdsDisabled() || mPrefs.getIsAdsDisabled()) {
            viewAd.setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * Loads the banner into mAdView with a request that registers one test device.
     */
    private void initAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("601AD9DDB3705FB49017290EAE8E3E6A")
                .build();

        mAdView.loadAd(adRequest);
    }

    /**
     * The whitelist is looked up by the current user's full name, so each signed-in account sees
     * its own list. Both branches hide pBar. With a stored list, mUsers is pointed at that same
     * list.
     */
    private void initWhiteList(){
        myList = mPrefs.getWhiteList(mPrefs.getUserFullName());

        if(myList==null){
            myList = new WhiteList();
            list = new ArrayList<>();
            pBar.setVisibility(View.GONE);
        }
        else{
            list = myList.getiSummary();
            mUsers = (ArrayList) list;
            pBar.setVisibility(View.GONE);
        }

    }

    /**
     * Updates the backing list, the displayed list and the view. An emptied list returns to
     * ActivityHome with the "back" extra, and the save below still runs afterwards.
     */
    private void removeWhiteList(InstagramUserSummary user) {
        list.remove(user);
        mUsers.remove(user);
        mAdapter.notifyDataSetChanged();

        if(mUsers.size()==0){
            Intent intent = new Intent(getActivity(), ActivityHome.class);
            intent.putExtra("back", "back");
            startActivity(intent);
        }

        myList.setiSummary(list);
        // Saves under the same full-name key that initWhiteList reads.
        mPrefs.setWhiteList(myList, mPrefs.getUserFullName());

        // The message is the remove_whitelist string followed directly by the user's full name.
        AnalyticsApplication.showShortToast(mContext, getString(R.string.remove_whitelist) + user.full_name);
    }

    /**
     * Linear search by pk that returns the first matching index. A miss also returns 0, which
     * cannot be told apart from a match in the first row.
     */
    private int getPosition(String pk) {
        for (int i = 0; i < mUsers.size(); i++) {
            if (pk.equals(mUsers.get(i).pk))
                return i;
        }
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // executed when menu items are to be instantiated
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void dismissProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

    /**
     * Opens this app's store page via the market: scheme, using the package name.
     */
    private void actionRateUs(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
        startActivity(intent);
    }

    /**
     * Shows the interstitial once more than freq seconds have passed since the stored time.
     * Example: last 1000 and freq 60 give 1061 > 1060, so the ad shows and now is stored; at 1060
     * compareTo returns 0 and nothing happens.
     */
    private void adRefresh() {

        Long tsLong = System.currentTimeMillis()/1000;
        Long tLong = Long.parseLong(getLastAdTime());
        int freq = 60;

        try {
            freq = Integer.parseInt(AppBrain.getSettings().get("ad_frequency_seconds"));
        }
        catch (Exception e) {

        }

        if (tsLong.compareTo(tLong + freq) > 0) {
            showInterstitial(mContext);
            setLastAdTime(mContext, String.valueOf(System.currentTimeMillis() / 1000));

        }

    }

    public String getLastAdTime() {
        SharedPreferences prefs = mContext.getSharedPreferences("default", Context.MODE_PRIVATE);
        // An absent value returns "1", so the first check is treated as long overdue.
        return prefs.getString(PREF_AD_TIME, "1");
    }

    public static void setLastAdTime(Context mContext, String time) {
        SharedPreferences prefs = mContext.getSharedPreferences("default", Context.MODE_PRIVATE);
        // apply() writes asynchronously; the in-memory value updates at once.
        prefs.edit().putString(PREF_AD_TIME, time).apply();
    }

    /**
     * Takes the ad unit id from AppBrain "ad_unit_int", falling back to the resource id, then
     * requests an ad with one test device registered. When it loads, the listener records the
     * current time in mPrefs and shows it straight away.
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
            public void onAdLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    String ts = Long.valueOf(System.currentTimeMillis()/1000).toString();
                    mPrefs.setLastAdTime(ts);
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdClosed() {
            }
        });

    }

    private void initStartApp(Context activity) {
        interstitialUtil();
    }

    /**
     * Calls show() directly, without checking isLoaded.
     */
    public void showInterstitial(Context activity) {
        mInterstitialAd.show();

    }

    public void getSelf(){

    }

    /**
     * Returns the remote AppBrain value when it is non-null and otherwise returns returnStr. Any
     * exception from the settings lookup also leaves returnStr. Example: an absent "ad_unit_int"
     * yields the resource ad unit id.
     */
    private String returnFromAppbrain(String param, String returnStr) {

        try {
            if (AppBrain.getSettings().get(param) != null)
                returnStr = AppBrain.getSettings().get(param);
        }
        catch (Exception e) {

        }

        return returnStr;
    }

}
