/*
 * Shows a single user-list screen inside a ViewPager, picking the fragment by matching the
 * "screen" intent extra against string resources, next to a navigation drawer whose header shows
 * the stored profile. onCreate sets up the toolbar, drawer and menu items, builds the pager
 * through setupViewPager, links the TabLayout to it and fills the header through refreshProfile.
 * Drawer taps go to onNavigationItemSelected, which routes to the logout dialog or to intents for
 * store pages, sharing and outside links. Several link targets come from AppBrain remote settings,
 * which fall back to string resources when a key is missing. Logout clears the stored access
 * token, marks the user as logged out and hands control to TwitterMainActivity.
 */
package drarotro.follow.unfollow.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import drarotro.follow.unfollow.AnalyticsApplication;
import drarotro.follow.unfollow.R;
import drarotro.follow.unfollow.TwitterMainActivity;
import drarotro.follow.unfollow.fragments.FragmentAccountList;
import drarotro.follow.unfollow.fragments.FragmentCopyFollowers;
import drarotro.follow.unfollow.fragments.FragmentFns;
import drarotro.follow.unfollow.fragments.FragmentMutual;
import drarotro.follow.unfollow.fragments.FragmentUnfollowers;
import drarotro.follow.unfollow.fragments.FragmentWhiteList;
import drarotro.follow.unfollow.util.MyPreferences;

public class ActivityNonFollowers extends AppCompatActivity implements
	    NavigationView.OnNavigationItemSelectedListener {
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private Toolbar toolbar;
	/**
	 * Holds the "screen" extra read in onCreate; setupViewPager compares it with string resources
	 * to decide which fragment is shown.
	 */
	String screenType = "";
	private Context mContext;
	/**
	 * Drawer items kept so setMenuSelection can later put the checked state back on Home.
	 */
	private MenuItem menuHome,menuLogout,menuTwitter,menuUpgrade;
	private MyPreferences myPreferences;
	TextView tvUserEmail, tvUserName;
	ImageView ivUser;
	/**
	 * Kept in a field because the dialog's own button listeners are created before the dialog
	 * exists and must dismiss it when clicked.
	 */
	private AlertDialog alertDialog;
	/**
	 * Passed unchanged to whichever fragment factory setupViewPager calls.
	 */
	String mAuthToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.c_action_nav);
	    toolbar = (Toolbar) findViewById(R.id.toolbar);
	    // Must run before any getSupportActionBar call below and before the drawer toggle is
	    // attached to this toolbar.
	    setSupportActionBar(toolbar);

	    mContext = this;
		// Initialised before any drawer handler reads AppBrain.getSettings for remote link
		// overrides.
		AppBrain.init(mContext);
	    myPreferences = MyPreferences.getInstance(mContext);

	    screenType = getIntent().getStringExtra("screen");

	    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
	            this, drawer, toolbar, R.string.app_name, R.string.app_name);
	    drawer.setDrawerListener(toggle);
	    // Makes the toolbar's drawer icon match the drawer's current open or closed state.
	    toggle.syncState();

	    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
	    navigationView.setNavigationItemSelectedListener(this);

	    Menu menu = navigationView.getMenu();
	    menuHome = menu.findItem(R.id.nav_home);
	    menuLogout = menu.findItem(R.id.nav_logout);
	    menuTwitter = menu.findItem(R.id.nav_twitter);
		// This title is replaced almost at once by setTabIcons(0), which sets "Non Followers".
		getSupportActionBar().setTitle("Unfollowers");

	    viewPager = (ViewPager) findViewById(R.id.viewpager);
	    if (viewPager != null) {
	        setupViewPager(viewPager);
	    }

	    tabLayout = (TabLayout) findViewById(R.id.tabs);
	    // Creates one tab for each page the adapter holds, so tab 0 exists for setTabIcons once
	    // setupViewPager has added a fragment.
	    tabLayout.setupWithViewPager(viewPager);

	    // onPageSelected is not fired for the page shown first, so the initial title is set by
	    // hand.
	    setTabIcons(0);
	    // Only page selection matters here; it keeps the action bar title in step with the current
	    // page.
	    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	        }

	        @Override
	        public void onPageSelected(int position) {
	            setTabIcons(position);
	        }

	        @Override
	        public void onPageScrollStateChanged(int state) {
	        }
	    });

		View headerview =  navigationView.getHeaderView(0);

		tvUserEmail = (TextView) headerview.findViewById(R.id.tvUserEmail);
		tvUserName = (TextView) headerview.findViewById(R.id.tvUserName);
	    ivUser = (ImageView) headerview.findViewById(R.id.ivUser);
	    // Runs after the header views above are found, because refreshProfile writes straight into
	    // them.
	    refreshProfile();
	}

	/**
	 * Renames the first tab and hides the whole tab strip, since each screen holds one page.
	 * Position 0 sets the title "Non Followers" and 1 sets "Fans"; any other position keeps the
	 * current title.
	 */
	private void setTabIcons(int pos) {
		tabLayout.getTabAt(0).setText("Non Followers");
		tabLayout.setVisibility(View.GONE);
		if (pos==0)
			getSupportActionBar().setTitle("Non Followers");
		else if (pos==1)
			getSupportActionBar().setTitle("Fans");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds at most one fragment: the first branch whose string resource equals screenType wins,
	 * and if none matches, the adapter stays empty. Page titles are empty because the tab strip is
	 * hidden.
	 */
	private void setupViewPager(ViewPager viewPager) {
	    Adapter adapter = new Adapter(getSupportFragmentManager());

		if (screenType.equals(getResources().getString(R.string.non_followers))){
			adapter.addFragment(FragmentUnfollowers.newInstance(mAuthToken), "");
		}else if (screenType.equals(getResources().getString(R.string.mutual_followers))){
			adapter.addFragment(FragmentMutual.newInstance(mAuthToken), "");
		}else if (screenType.equals(getResources().getString(R.string.fans))){
			adapter.addFragment(FragmentFns.newInstance(mAuthToken), "");
		}else if (screenType.equals(getResources().getString(R.string.copy_followers))){
			adapter.addFragment(FragmentCopyFollowers.newInstance(mAuthToken), "");
		}else if (screenType.equals(getResources().getString(R.string.whitelist))){
			adapter.addFragment(FragmentWhiteList.newInstance(mAuthToken), "");
		}else if (screenType.equals(getResources().getString(R.string.myaccount))){
			adapter.addFragment(FragmentAccountList.newInstance(mAuthToken), "");
		}

		// Keeps up to three pages on each side of the current one alive instead of letting the
		// pager destroy them.
		viewPager.setOffscreenPageLimit(3);
	    viewPager.setAdapter(adapter);
	}

	/**
	 * Keeps two parallel lists in which index i of each belongs to the same page; addFragment
	 * appends to both so their lengths stay equal. setupViewPager adds every page before
	 * setAdapter, because getCount reads the list size.
	 */
	static class Adapter extends FragmentPagerAdapter {
	    private final List<Fragment> mFragments = new ArrayList<>();
	    private final List<String> mFragmentTitles = new ArrayList<>();

	    public Adapter(FragmentManager fm) {
	        super(fm);
	    }

	    public void addFragment(Fragment fragment, String title) {
	        mFragments.add(fragment);
	        mFragmentTitles.add(title);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Returns the instance built in setupViewPager; the pager asks for it only when no
	        // fragment for that position is already attached.
	        return mFragments.get(position);
	    }

	    @Override
	    public int getCount() {
	        return mFragments.size();
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return mFragmentTitles.get(position);
	    }
	}

	/**
	 * Method to refresh the User Profile
	 */
	private void refreshProfile(){
		// The full name goes into tvUserEmail and the user name into tvUserName.
		tvUserEmail.setText(myPreferences.getUserFullName());
		tvUserName.setText(myPreferences.getUserName());
		// Picasso loads the stored profile image in the background, scales it to 100x100 pixels
		// and shows the placeholder until it arrives.
		Picasso.with(this)
				.load(myPreferences.getUserProfileImg())
				.resize(100, 100)
				.placeholder(R.drawable.ic_placeholder)
				.into(ivUser);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Both Home and Logout call setMenuSelection, so Home is checked again even after the
		// logout dialog is opened.
		if (id == R.id.nav_home) {
			setMenuSelection();
		} else if (id == R.id.nav_logout) {
			setMenuSelection();
			alertLogout();
		}else if (id == R.id.nav_twitter) {
			actionTwitter();
		}
		else if (id == R.id.nav_hashtags) {
			actionHashtags();
		}else if (id == R.id.nav_share) {
			actionShareUs();
		}else if (id == R.id.nav_rate) {
			actionRateUs();
		}else if (id == R.id.nav_in_app) {
			actionBuyPro();
		}else if (id == R.id.nav_follow) {
			actionFollowUs();
		}
	
		// The drawer closes for every id, matched or not; returning true marks the tapped item as
		// selected, which setMenuSelection later overrides.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Posts the reset 1000 ms later so it runs after the navigation view has checked the tapped
	 * item, then checks Home and unchecks Logout and the Twitter item. The Handler is created on
	 * the UI thread, so the inner runOnUiThread runs its block right away.
	 */
	private void setMenuSelection(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						menuHome.setChecked(true);
						menuLogout.setChecked(false);
						menuTwitter.setChecked(false);
					}
				});
			}
		}, 1000);
	}

	/**
	 * alertLogout
	 */

	private void alertLogout() {
		// Builds a dialog from a custom layout with its own OK and Cancel buttons rather than
		// builder buttons, so each button has to dismiss the dialog through the field.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The cast holds because onCreate sets mContext to this activity.
		LayoutInflater li = ((Activity) mContext).getLayoutInflater();
		View dialogView = li.inflate(R.layout.util_dialog_logout, null);
		builder.setView(dialogView);
		Button btnOK = (Button) dialogView.findViewById(R.id.btnDialogOK);
		Button btnCancel = (Button) dialogView
				.findViewById(R.id.btnDialogCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
				// Clears the token and sets the logged-out flag before TwitterMainActivity starts
				// with the "isLogout" extra; finish then removes this screen from the back stack.
				MyPreferences.setAccessToken("");
				AnalyticsApplication.showShortToast(mContext,getResources().getString(R.string.logged_out_message));
				Intent intentMain = new Intent(ActivityNonFollowers.this,
						TwitterMainActivity.class);
				MyPreferences.setLoggedOut(true);
				intentMain.putExtra("isLogout",true);
				startActivity(intentMain);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel puts the drawer's checked state back on Home before closing.
				setMenuSelection();
				alertDialog.dismiss();
			}
		});

		// Assigned before show, and the button listeners read the field only on click, so it is
		// set by the time they use it.
		alertDialog = builder.create();
		alertDialog.show();

	}

	/**
	 * actionFollowUs
	 */
		private void actionFollowUs() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the "acc_follow" remote setting as a view intent, or the acc_follow string
		// resource when that key is absent.
		intent.setData(Uri.parse(returnFromAppbrain("acc_follow",getResources().getString(R.string.acc_follow))));
		startActivity(intent);
	}

	/**
	 * actionBuyPro
	 */
	private void actionBuyPro() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package id comes from the "pro_link" setting or the pro_package resource and is
		// appended to a Play Store market URI.
		intent.setData(Uri.parse("market://details?id=" +returnFromAppbrain("pro_link",getResources().getString(R.string.pro_package))));
		startActivity(intent);
	}

	/**
	 * actionRateUs
	 */
	private void actionRateUs() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens this app's own Play Store page, built from its package name.
		intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
		startActivity(intent);
	}
	/**
	 * actionTwitter
	 */
	private void actionTwitter() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the Play Store page of the package that getInstaAppLink returns.
		intent.setData(Uri.parse("market://details?id="+getInstaAppLink()));
		startActivity(intent);
	}

	/**
	 * Reads "insta_app_link" from the AppBrain settings and uses the app_link resource when it is
	 * null. Unlike returnFromAppbrain, any exception from the settings lookup also falls back to
	 * that resource.
	 */
	private String getInstaAppLink(){
		try {
			if(AppBrain.getSettings().get("insta_app_link")!=null)
				return AppBrain.getSettings().get("insta_app_link");
			else
				return getResources().getString(R.string.app_link);
		} catch (Exception e) {
			return getResources().getString(R.string.app_link);
		}
	}

	/**
	 * actionHashtags
	 */
	private void actionHashtags() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uses the "hashtag_link" setting when present, otherwise the hard-coded default address.
		intent.setData(Uri.parse(returnFromAppbrain("hashtag_link","https://links.example/hashtags")));
		startActivity(intent);
	}

	/**
	 * actionShareUs
	 */
	private void actionShareUs() {
		// Sends plain text with the app name as subject and this app's store listing as body; the
		// intent goes straight to startActivity without a chooser wrapper.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		String shareMessage = "http://play.google.com/store/apps/details?id="
				+ this.getPackageName();
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		startActivity(intent);
	}


	/**
	 * Returns the remote setting for keyName whenever it is non-null, otherwise strDef. For
	 * example, if "pro_link" is missing, get returns null and the caller receives the pro_package
	 * resource.
	 */
	private String returnFromAppbrain(String keyName,String strDef){
		if(AppBrain.getSettings().get(keyName)!=null)
			return AppBrain.getSettings().get(keyName);
		else
			return strDef;
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so this activity stays alive under a new ActivityHome started with
		// the extra "back" set to "back".
		Intent intent = new Intent(this, ActivityHome.class);
		intent.putExtra("back","back");
		startActivity(intent);
	}
}
