/*
 * Shows the mutual list that AnalyticsApplication holds and unfollows users from it. onCreateView
 * builds the rows from the shared mutual set and map, and wires two row listeners that find the
 * user by the row index tag. UnfollowUser unfollows on a background thread and, on success,
 * removes the user from the local list, the shared map and set, and the following map. setData
 * redraws after each change and switches the empty-list text on or off. Because the shared
 * collections are edited in place, Home's mutual count reflects unfollows made here.
 */
package drarotro.follow.unfollow.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.CheckNetwork;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.UnfollowCommons;
import drarotro.follow.unfollow.activity.ActivityNonFollowers;
import drarotro.follow.unfollow.adapter.AdapterList;
import drarotro.follow.unfollow.requests.payload.InstagramUserSummary;
import drarotro.follow.unfollow.service.TwitterInit;
import drarotro.follow.unfollow.util.MyPreferences;

import twitter4j.TwitterException;

/**
 * Lists the accounts that follow and are followed back, and unfollows one at a time.
 */
public class FragmentMutual extends Fragment {

    private Context mContext;
    private MyPreferences mPrefs;
    /**
     * Row order follows the iteration order of mutualSet, and the rows are rebuilt in each
     * onCreateView.
     */
    private ArrayList<InstagramUserSummary> mUsers = new ArrayList<>();
    /**
     * The same objects that AnalyticsApplication returns, so removals made here are seen by Home.
     */
    private Map<String, InstagramUserSummary> myMutual;
    private Set<String> mutualSet;
    private AdapterList mAdapter;
    private View pBar;
    private TextView tvEmpty;
    View.OnClickListener onRemoveListener, onOpenProfileListener;

    public static Fragment newInstance(String token) {
        Fragment fragment = new FragmentMutual();
        Bundle args = new Bundle();
        args.putString("AUTH_TOKEN", token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Stored on attach, so both are ready before onCreateView uses them.
        mPrefs = MyPreferences.getInstance(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.c_action_fragment, container, false);
        pBar = view.findViewById(R.id.pBar);
        tvEmpty = (TextView) view.findViewById(R.id.no_users_test);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.listUser);
        listView.setLayoutManager(new LinearLayoutManager(mContext));
        ((ActivityNonFollowers) getActivity()).getSupportActionBar().setTitle(getString(R.string.mutual_followers));

        onRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag stored under the app_name key is read as text and parsed into an index
                // into mUsers.
                InstagramUserSummary user = mUsers.get(Integer.valueOf(v.getTag(R.string.app_name).toString()));
                // When offline, a tap only shows a toast and the user stays in the list.
                if (CheckNetwork.isInternetAvailable(mContext)) {
                    new UnfollowUser().execute(user);
                } else {
                    AnalyticsApplication.showNoInternetToast(mContext);
                }
            }
        };
        onOpenProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstagramUserSummary user = mUsers.get(Integer.valueOf(v.getTag(R.string.app_name).toString()));
                UnfollowCommons.openInstagram(user.username, getActivity());
            }
        };

        myMutual = AnalyticsApplication.getMyMutual();
        mutualSet = AnalyticsApplication.getMutualSet();
        // Cleared because the field outlives the view, and onCreateView runs again each time the
        // view is recreated.
        mUsers.clear();
        // A null set, before Home has loaded, leaves the list empty and shows the empty text.
        if (mutualSet != null) {
            for (String id : mutualSet) mUsers.add(myMutual.get(id));
        }
        mAdapter = new AdapterList(mContext, mUsers, onRemoveListener, onOpenProfileListener);
        listView.setAdapter(mAdapter);
        setData();

        // Either ads flag hides the ad area; otherwise the banner is asked to load.
        if (mPrefs.getIsAdsDisabled() || mPrefs.getIsOnlyAdsDisabled()) {
            view.findViewById(R.id.ad_layout).setVisibility(View.GONE);
        } else {
            ((AdView) view.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        }
        return view;
    }

    private void setData() {
        // Hides the progress bar that onPreExecute showed, after every result, success or failure.
        pBar.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        tvEmpty.setText(getString(R.string.no_mutual_text));
        // The empty text shows only when no rows remain, such as after the last mutual follower is
        // unfollowed.
        tvEmpty.setVisibility(mUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unfollows the user; on success it leaves the list and the shared mutual and following lists.
     */
    private class UnfollowUser extends AsyncTask<InstagramUserSummary, Void, InstagramUserSummary> {
        @Override
        protected void onPreExecute() {
            pBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected InstagramUserSummary doInBackground(InstagramUserSummary... users) {
            try {
                // Unfollows by the numeric id, with a client that TwitterInit creates for each
                // call.
                TwitterInit.createService(mContext).destroyFriendship(users[0].pk);
                return users[0];
            } catch (TwitterException e) {
                e.printStackTrace();
                // Null tells onPostExecute to keep every list as it is and show an error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(InstagramUserSummary user) {
            if (user == null) {
                AnalyticsApplication.showShortToast(mContext, getString(R.string.something_wrong));
            } else {
                // Removed from the shared set and map as well as the local list, since the next
                // onCreateView rebuilds rows from the set; the following map loses the id because
                // this account no longer follows that user.
                mUsers.remove(user);
                myMutual.remove(String.valueOf(user.pk));
                mutualSet.remove(String.valueOf(user.pk));
                AnalyticsApplication.getMyFollowingAll().remove(user.pk);
                AnalyticsApplication.showShortToast(mContext, getString(R.string.unfollowed) + user.full_name);
            }
            setData();
        }
    }
}
